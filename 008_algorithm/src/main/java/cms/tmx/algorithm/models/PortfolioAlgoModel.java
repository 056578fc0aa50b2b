/*
 * Turns a portfolio distribution tree (root, then portfolios, then fund accounts, then securities
 * accounts) into algorithmic orders. Each walk takes the selected portfolio nodes, their selected
 * fund nodes and the nodes getNoZeroItems returns under each fund. getEntrustList builds one
 * CcsSingleEntrust per securities node. submit builds one AlgoParam per node as a copy of the
 * injected AlgoModel with account fields filled in, then sends each through AlgoTradeModel. valid
 * and checkOrderQty walk the same tree to check an order before it is sent. A fund and securities
 * pair that is not a sub-account pair throws MException with code 1 and aborts the whole build.
 */
package cms.tmx.algorithm.models;

import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.portfolio.models.PortfolioTradeModel;
import cms.tmx.query.current.views.portfolio.AlgoQueryPart;
import cms.tmx.trade.entrust.CcsSingleEntrust;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PortfolioAlgoModel extends PortfolioTradeModel{
	public BooleanProperty changed = new SimpleBooleanProperty();
	@Inject
	private AlgoModel param;
	@Inject
	private AlgoTradeModel tradeModel;
	@Inject
	private MEventService es;
	
	@Override
	@PostConstruct
	public void init() {
		super.init();
	}
	
	/**
	 * 生成组合交易算法订单集合
	 * @return List<CcsSingleEntrust>
	 * @throws MException
	 */
	public List<CcsSingleEntrust> getEntrustList() throws MException{
		List<CcsSingleEntrust> enList = new LinkedList<>();
		for (final TreeItem<PortfolioAccountDistribution> portItem : getSelectedItems(getAccDisModel().getRoot())) {
			for (TreeItem<PortfolioAccountDistribution> fundItem : getSelectedItems(portItem)) {
				for (TreeItem<PortfolioAccountDistribution> secItem : getNoZeroItems(fundItem)) {
					Portfolio protfolio = portItem.getValue().getPortfolio();
					CcsFundAccount fundAcc = fundItem.getValue().getAcc();
					SecAccount secAcc = secItem.getValue().getSecAcc();
					String fundAccId = fundAcc.getExtAccntId();
					String secAccId = secAcc.getExtSecAccntId();

					CcsSingleEntrust en = createEntrust(fundAccId, secAccId);
					// The side code is '1' when the shared param says buy and '2' otherwise.
					en.setSide(param.isBuy() ? '1' : '2');
					en.setFundAccount(fundAcc);
					en.setSecAccount(secAcc);
					en.setInvestorId(fundAcc.getInvestId());
					en.setInvestorSecId(secAcc.getInverstorSecId());
					
					// The quantity comes from the securities node's own count, not from the shared
					// param.
					en.setQuantity(secItem.getValue().getCount());
					en.setSec(param.getCode());
					en.setSecName(param.getName());
					en.setMarket(param.getMarket());
					en.setSecType(param.getType());
					en.setPrice(getPrice());
					en.setCanSell(secItem.getValue().getCanSell());
					en.setOrderType('2');
					
					// The application id is "110" when isReverseRepo() is true and "010"
					// otherwise.
					en.setAppID(isReverseRepo() ? "110" : "010");
					
					// On a mismatch the exception propagates and the entries already built are
					// discarded, so the caller never gets a partial list.
					if ((fundAcc instanceof CcsSubFundAccount) && (secAcc instanceof CcsSubSecAccount)) {
						CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(fundAcc);
						CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast(secAcc);
						en.setPortfolioId(protfolio.getId());
						en.setPortfolioName(protfolio.getName());
						en.setSubAccntId(subFundAcc.getSubAccntId());
						en.setSubSecAccntId(subSecAcc.getSubSecAccntId());
					} else {
						throw new MException(1, "账号错误");
					}
					enList.add(en);
				}
			}
		}
		return enList;
	}
	
    /**
     * Synchronized so concurrent calls do not interleave their submissions or the changed toggle.
     */
    public synchronized String submit() throws MException {
    	ObservableList<AlgoParam> list = FxUtils.newList();
		for (final TreeItem<PortfolioAccountDistribution> portItem : getSelectedItems(getAccDisModel().getRoot())) {
			for (TreeItem<PortfolioAccountDistribution> fundItem : getSelectedItems(portItem)) {
				for (TreeItem<PortfolioAccountDistribution> secItem : getNoZeroItems(fundItem)) {
					// This local name shadows the injected field. update copies the shared
					// settings, and the account-specific setters below then overwrite the
					// per-account values.
					AlgoParam param = new AlgoParam();
					param.update(this.param);
					Portfolio protfolio = portItem.getValue().getPortfolio();
					CcsFundAccount fundAcc = fundItem.getValue().getAcc();
					SecAccount secAcc = secItem.getValue().getSecAcc();	
					// Every AlgoParam is built before any submission, so an account-type error
					// throws before anything is sent.
					if ((fundAcc instanceof CcsSubFundAccount) && (secAcc instanceof CcsSubSecAccount)) {
						CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(fundAcc);
						CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast(secAcc);
						param.setPortfolio(protfolio.getId());
						param.setPortfolioName(protfolio.getName());
						param.setFundAccId(fundAcc.getExtAccntId());
						param.setSecAccId(secAcc.getExtSecAccntId());
						param.setSubFundId(subFundAcc.getSubAccntId());
						param.setSubSecId(subSecAcc.getSubSecAccntId());
						param.setCount((int)secItem.getValue().getCount()); 
						list.add(param);
					} else {
						throw new MException(1, "账号错误");
					}
					
				}
			}
		}

		Result result = new Result();
		// A submission that throws MException is only counted as failed, so the remaining params
		// are still sent.
		for (AlgoParam param : list) {
			try {
				tradeModel.submit(param);
				result.success++;
			} catch (MException e) {
				result.failed++;
			}

		}
		// Toggles the changed flag and sends an event to the algorithm query view, with a null
		// payload, so listeners refresh after the batch.
		changed();
		es.sendEvent(AlgoQueryPart.class.getName(), null);
        return result.getDesc();
    }
    
    /**
     * 根据委托字段判断委托是否有效
     * @return
     */
    public boolean valid() {
		for (final TreeItem<PortfolioAccountDistribution> portItem : getSelectedItems(getAccDisModel().getRoot())) {
			for (TreeItem<PortfolioAccountDistribution> fundItem : getSelectedItems(portItem)) {
				// Returns true as soon as one selected fund node has at least one item from
				// getNoZeroItems.
				if (!getNoZeroItems(fundItem).isEmpty()) {
					return true;
				}
			}
		}
		return false;
    }
    
    /**
     * 委托数量是否不大于可买或可卖股数
     * @param isBuy 是否是买
     * @param quantity 委托股数
     * @return boolean
     */
    public boolean checkOrderQty(boolean isBuy, int quantity){
    	int can = 0;
		for (final TreeItem<PortfolioAccountDistribution> portItem : getSelectedItems(getAccDisModel().getRoot())) {
			for (TreeItem<PortfolioAccountDistribution> fundItem : getSelectedItems(portItem)) {
				// A buy sums canBuy on fund nodes; a sell sums canSell on the securities nodes
				// under them. For example, selected funds with canBuy 300 and 500 accept a buy of
				// 800 but reject 801.
				if (isBuy) {
					can += fundItem.getValue().getCanBuy();
					continue;
				}
				for (TreeItem<PortfolioAccountDistribution> secItem : getNoZeroItems(fundItem)) {
					can += secItem.getValue().getCanSell();
				}
			}
		}
		if (quantity <= can) {
			return true;
		}
    	return false;
    }
    
	public void setParam(AlgoParam param) {
		// The shared param's market item takes this model's reference item before the other fields
		// are copied from the given param.
		this.param.getMI().setRefItem(getMI().getRefItem());
		this.param.update(param);
	}
	
	/* ----- 分钟数property ----- */
	public IntegerProperty minuteProperty() {
		return param.minuteProperty();
	}
	
	/* ----- 改变属性 ------ */
	public BooleanProperty changedProperty() {
		return changed;
	}

	public void changed() {
		// Flipping the value invalidates the property on every call, so listeners fire even when
		// nothing else changed.
		changed.set(!changed.get());
	}
	
	
}
