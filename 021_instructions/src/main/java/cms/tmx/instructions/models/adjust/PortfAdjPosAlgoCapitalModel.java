/*
 * Builds the tree of portfolios, funds and securities accounts used to pick the accounts for a
 * portfolio rebalancing, and keeps one selected portfolio, fund and securities account per
 * exchange. init loads the tree from the distribution model, drops portfolios without children and
 * indexes every node by its portfolio, fund or securities account. The selection comes from
 * selectedPortf or selectedCapital, and reset copies it onto the nodes' selected flags.
 * getSelectedSec answers only for XSHG and XSHE.
 */
package cms.tmx.instructions.models.adjust;

import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.instructions.models.portfolio.basket.InstrPortfoBsktDistributionModel;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.PortfolioAccountModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 多标的组合投资经理调仓-资金账号账号模型
 */
@Creatable
public class PortfAdjPosAlgoCapitalModel implements IAdjPosAlgoCapitalModel{
	private static final Logger logger = LogManager
			.getLogger(PortfAdjPosAlgoCapitalModel.class);
	
	@Inject
	private InstrPortfoBsktDistributionModel portfDistModel;
	@Inject
	private PortfolioAccountModel portfMng;
	
	protected MxTreeList<PortfolioAccountDistribution> accMxList;
	protected Map<String, MxTreeList<PortfolioAccountDistribution>> mapSecDisMxList;
	
	private Portfolio selectedPortf;
	private CcsFundAccount selectedFund;
	private SecAccount secXshg;
	private SecAccount secXshe;
	
	/**
	 * Tree root; initPortf reads its children as portfolios, their children as funds and theirs as
	 * securities accounts.
	 */
	protected TreeItem<PortfolioAccountDistribution> root;
	
	private ObservableList<Portfolio> listPortf = FxUtils.newList();
	/**
	 * Node indexes that initPortf fills and reset walks; lookups depend on the keys' equals and
	 * hashCode.
	 */
	private Map<Portfolio,PortfolioAccountDistribution> mapPortf = new HashMap<>();
	private Map<CcsFundAccount,PortfolioAccountDistribution> mapFund = new HashMap<>();
	private Map<SecAccount,PortfolioAccountDistribution> mapSec = new HashMap<>();
	
	/**
	 * A failure while building the tree is logged and not rethrown, so the tree and indexes keep
	 * only what was filled before it.
	 */
	@Override
	public void init(String type){
		try {
			initPortf(type);
		} catch (MException e) {
			logger.error("初始化投组账号树失败", e);
		}
	}
	
	/**
	 * 初始化投组账户树
	 */
	private void initPortf(String type) throws MException{
		getPortfDistModel().setInstructType(type);
		root = getPortfDistModel().create();
		filterEmptyPortfolio();
		
		List<TreeItem<PortfolioAccountDistribution>> list = root.getChildren();
		// An empty tree leaves the portfolio list and the indexes unchanged.
		if(list == null || list.isEmpty()) 
			return;
		
		Iterator<TreeItem<PortfolioAccountDistribution>> iterator = root.getChildren().iterator();
		while(iterator.hasNext()){
			TreeItem<PortfolioAccountDistribution> portfItem = iterator.next();
			if(portfItem.getChildren().size() == 0){
				iterator.remove();
				continue;
			}
			listPortf.add(portfItem.getValue().getPortfolio());
			mapPortf.put(portfItem.getValue().getPortfolio(), portfItem.getValue());
			for(TreeItem<PortfolioAccountDistribution> fundItem : portfItem.getChildren()){
				mapFund.put(fundItem.getValue().getAcc(), fundItem.getValue());
				for(TreeItem<PortfolioAccountDistribution> secItem : fundItem.getChildren()){
					mapSec.put(secItem.getValue().getSecAcc(), secItem.getValue());
				}
			}
		}
	}
	
	/**
	 * 过滤掉没有账户的投组账户
	 */
	private void filterEmptyPortfolio(){
		Iterator<TreeItem<PortfolioAccountDistribution>> iterator = root.getChildren().iterator();
		while (iterator.hasNext()) {
			TreeItem<PortfolioAccountDistribution> next = iterator.next();
			if(next.getChildren().size() == 0){
				iterator.remove();
			}
		}
	}
	
	/**
	 * Ignores null and the already selected instance, compared by reference; otherwise it takes
	 * the first fund key of the portfolio's account map, so which fund is picked follows that
	 * map's iteration order.
	 */
	public void selectedPortf(Portfolio portf){
		if(portf == null || selectedPortf == portf) return;
		selectedPortf = portf;
		Map<CcsFundAccount, List<SecAccount>> map = portfMng.getMap(portf);
		selectedFund = map.keySet().iterator().next();
		
		// Both markets are cleared first so a previous portfolio's accounts cannot stay selected.
		secXshg = null;
		secXshe = null;
		boolean xshg = true;
		boolean xshe = true;
		// Keeps the first securities account found for each exchange. A market with no account
		// is left unset.
		for(SecAccount sec : map.get(selectedFund)){
			String market = sec.getExchange().getRaw();
			if(xshg && "XSHG".equals(market)){
				secXshg = sec;
				xshg = false;
			}
			if(xshe && "XSHE".equals(market)){
				secXshe = sec;
				xshe = false;
			}
		}
		
		// Brings the tree's selected flags in line with the new selection.
		reset();
	}
	
	/**
	 * Sets the selection directly without calling reset, so the tree flags keep their old state
	 * until reset runs.
	 */
	public void selectedCapital(Portfolio portf, CcsFundAccount fund, SecAccount xshg, SecAccount xshe) {
		selectedPortf = portf;
		selectedFund = fund;
		secXshg = xshg;
		secXshe = xshe;
	}
	
	@Override
	public void reset(){
		// Marks the nodes matching the current selection and clears all the others; a securities
		// account node counts as selected when it equals either exchange's account.
		for(PortfolioAccountDistribution dist : mapPortf.values()){
			boolean selected = dist.getPortfolio().equals(selectedPortf);
			dist.setSelected(selected);
		}
		for(PortfolioAccountDistribution dist : mapFund.values()){
			boolean selected = dist.getAcc().equals(selectedFund);
			dist.setSelected(selected);
		}
		for(PortfolioAccountDistribution dist : mapSec.values()){
			SecAccount sec = dist.getSecAcc();
			boolean selected = sec.equals(secXshe) || dist.getSecAcc().equals(secXshg);
			dist.setSelected(selected);
		}
	}
	
	/**
	 * True only when the available funds strictly exceed money; e.g. 1000 available against 1000
	 * requested gives false.
	 */
	public boolean checkCapital(double money){
		double available = this.selectedFund.getAvailable();
		if(available > money) 
			return true;
		else 
			return false;
	}
	
	public TreeItem<PortfolioAccountDistribution> getRoot(){
		return root;
	}
	
	public List<Portfolio> getListPortf(){
		return listPortf;
	}
	
	public Portfolio getSelectedPortf(){
		return selectedPortf;
	}
	
	@Override
	public CcsFundAccount getSelectedFund(){
		return selectedFund;
	}
	
	@Override
	public SecAccount getSelectedSec(String market){
		if("XSHG".equals(market)){
			return secXshg;
		}
		if("XSHE".equals(market)){
			return secXshe;
		}
		// Any other market code gets null.
		return null;
	}

	public InstrPortfoBsktDistributionModel getPortfDistModel() {
		return portfDistModel;
	}
}
