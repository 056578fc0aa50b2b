/*
 * Places convertible-bond orders for the accounts the user has ticked in a two-level account tree.
 * submit builds one entrust per selected securities account through the injected
 * BondEntrustFactory and fills it from the current market reference item and price strategy. It
 * submits all of them only after every entrust has been built. init assigns the trade type before
 * running the inherited initialisation. On a security change, the account tree's unit conversion
 * factor is switched to 10 for XSHG references and 1 for anything else.
 */
package cms.tmx.bond.models;

import cms.tmx.bond.entrust.BondEntrustFactory;
import cms.tmx.bond.entrust.BondSingleEntrust;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.models.CcsTradeModel;

import java.util.LinkedList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 可转债下单
 */
@Creatable
public class ConvertibleBondTradeModel extends CcsTradeModel {
	@Inject
	protected BondEntrustFactory ef;
	

	@Override
	@PostConstruct
	public void init() {
		// The trade type is assigned before super.init() so it is already in place when the
		// inherited initialisation runs.
		this.setTradeType("OIS");
		super.init();
	}
	
	@Override
	public void onSecChange() {
		super.onSecChange();
		// Runs after the inherited security-change handling, so the conversion factor always
		// matches the newly selected security.
		changeSHBondCvt();
	}
	
	protected void changeMarketPriceType() {
	}

	private void changeSHBondCvt() {
		// Example: a reference in market XSHG gives factor 10; any other market, or no valid
		// reference, gives 1.
		accTreeModel.setUnitConvert(isSHbond()?10:1);
	}

	public boolean isSHbond(){
		// Guards against reading mktItem's reference when it is not valid, so onSecChange falls
		// back to factor 1.
		if (!isValidRef()){
			return false;
		}
		if (mktItem.getRefItem().getMarket().equals("XSHG")){
			return true;
		}
		return false;
	}

	/**
	 * 委托提交。
	 */
	public synchronized ObservableList<Boolean> submit(TreeItem<CcsAccountDistribution> root) {
		// Holds one Boolean per entrust, in submission order, reporting whether its submit call
		// completed without MException.
		ObservableList<Boolean> returnList = FxUtils.newList();
		List<CcsSingleEntrust> enList = new LinkedList<>();
		for (TreeItem<CcsAccountDistribution> acc : root.getChildren().filtered(ad -> ad.getValue().isSelected())) { // 资金账户级
			// Securities accounts with a count of zero are skipped even when selected, so they
			// never produce an entrust.
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {// 证券账户级
				CcsSingleEntrust en = createEntrust(acc.getValue().getAcc().getExtAccntId(),
						secAcc.getValue().getSecAcc().getExtSecAccntId());//外部代码
				en.setSide(200);
				en.setQuantity(secAcc.getValue().getCount());
				en.setMarket(mktItem.getRefItem().getMarket());
				en.setSecType(mktItem.getRefItem().getType());
				if (getPriceStg().getRaw().equals("50")) {// 限价单
					en.setOrderType(50);
					en.setPrice(getPrice());
				} else {//市价单
					en.setOrderType(49);
					// A raw strategy value that matches no case leaves the time-in-force and
					// max-levels unset on the entrust.
					switch (getPriceStg().getRaw()) {
					case "SH1": {
						en.setMaxLevels(5);
						en.setTif(48);
						break;
					}
					case "SH2": {
						en.setTif(51);
						en.setMaxLevels(5);
						break;
					}
					case "SH3": {
						en.setMaxLevels(1);
						en.setTif(48);
						break;
					}
					case "SH4": {
						en.setMaxLevels(0);
						en.setTif(48);
						break;
					}
					case "SZ1": {
						en.setTif(48);
						en.setMaxLevels(1);
						break;
					}
					case "SZ2": {
						en.setTif(48);
						en.setMaxLevels(0);
						break;
					}
					case "SZ3": {
						en.setTif(51);
						en.setMaxLevels(0);
						break;
					}case "SZ4": {
						en.setTif(51);
						en.setMaxLevels(5);
						break;
					}case "SZ5": {
						en.setTif(52);
						en.setMaxLevels(0);
						break;
					}
				
					}
					
				}
				en.setSec(mktItem.getRefItem().getCode());
				en.setAppID("130");
				enList.add(en);
			}
		}
		// Building finishes before any submission, so an exception while building sends nothing; a
		// failed submit is recorded as false and the remaining entrusts are still sent.
		for (CcsSingleEntrust en : enList) {
			try {
				en.submit();
				returnList.add(true);
			} catch (MException e) {
				returnList.add(false);
			}
		}
		return returnList;
	}

	@Override
	public BondSingleEntrust createEntrust(String acc, String secAcc) {
		// Overrides the inherited factory hook so the entrusts built in submit are bond entrusts.
		return ef.createBondSingle(acc, secAcc);
	}

}
