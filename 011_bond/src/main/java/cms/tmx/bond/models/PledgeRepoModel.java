/*
 * Adapts the CcsTradeModel trade screen to repo orders, using a RepoAccountDistributionModel as
 * its account tree. init sets the trade type to "REPO" before the base initialisation. It then
 * installs repo count and distribution options and binds the tree root's maximum number to maxNum.
 * Security and direction changes first tell the tree whether the current item is a reverse repo.
 * After each base allocation, the tree's maximum is recomputed and, under distribution option "6",
 * published into maxNum. Orders are built one per selected, non-zero security account and
 * submitted one by one, with each outcome tallied.
 */
package cms.tmx.bond.models;

import cms.tmx.core.MException;
import cms.tmx.entity.Result;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.models.CcsTradeModel;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PledgeRepoModel extends CcsTradeModel {
	@Inject
	private RepoAccountDistributionModel repoAccTreeModel;
	private DoubleProperty maxNum = new SimpleDoubleProperty(0);
	
	@Override
	@PostConstruct
	public void init() {
		// Set before super.init() so the type is already in place while the base initialisation
		// runs.
		setTradeType("REPO");
		super.init();
		
		MxNode node = MxNodeFactory.create("repo_count_stg", "1");
		countStgBuy(node);
		setCountStg(node);
		
		node = MxNodeFactory.createNew("acc_dist_mode_repo", "1");
		distStgBuy(node);
		setDistStg(node);
		
		// The root's maximum number follows maxNum one way, so it is updated through setMaxNum.
		this.getAccDisModel().getRoot().getValue().maxNumberProperty().bind(maxNum);
	}
	
	protected void countStgBuy(MxNode node){
		removeOthers(node, "1");
		node.addNode("3");	//指定数量
	}
	
	protected void countStgSell(MxNode node){
		removeOthers(node, "1");
		node.addNode("4");
	}
	
	protected void distStgBuy(MxNode node){
		// Distribution choices are left untouched when the count option is "3" or "4", or when no
		// count option exists yet.
		if (distStgIsDisable()){
			return;
		}
		
		// Options "1", "2" and "3" are offered, with "1" selected.
		removeOthers(node, "1");
		node.addNode("2");	//按比例
		node.addNode("3");	//均摊数量
		node.setRaw("1");
		setDistStg(node);
	}
	
	protected void distStgSell(MxNode node){
		if (distStgIsDisable()){
			return;
		}
		
		// Options "6", "1" and "2" are offered, with "6" selected, the mode under which
		// calCountDistribution publishes maxNum.
		node.removeOthersAndAddThis("6");
		node.addNode("1");	//账户最大库存
		node.addNode("2");	//循环使用
		node.setRaw("6");
		setDistStg(node);

	}
	
	protected void changeMarketPriceType(){}
	
	protected void filterAcc(){
		// With no valid item, the tree's reference and can-buy/sell values are cleared before
		// filtering, so stale amounts are not shown.
		if (!isValidRef()){
			this.getAccDisModel().setRefItem(null);
			this.getAccDisModel().clearCanBuySell(getAccDisModel().getRoot());
			this.getAccDisModel().filterAcc();
			return;
		}
		
		this.getAccDisModel().setRefItem(getValidRef());
		// A valid item gets its standard amounts computed before the accounts are filtered.
		this.getAccDisModel().calAccountCanStandard();
		this.getAccDisModel().filterAcc();
	}
	
	@Override
	public RepoAccountDistributionModel getAccDisModel(){
		return repoAccTreeModel;
	}
	
	
	public boolean distStgIsDisable(){
		if (getCountStg() == null)	return true;
		if ("3".equals(getCountStg().getRaw()))	return true;
		if ("4".equals(getCountStg().getRaw()))	return true;
		return false;
	}
	
	@Override
	public void onSecChange(){
		// The repo flag is updated before the base handler runs, so the tree already holds it
		// during the reload.
		this.getAccDisModel().setRepo(isReverseRepo());
		super.onSecChange();
	}
	
	@Override
	public void onBsChange(){
		this.getAccDisModel().setRepo(isReverseRepo());
		super.onBsChange();
	}
	
	/**
	 * 当前有效品种类型为回购时视为逆回购
	 */
	public boolean isReverseRepo(){
		// True only for a valid item whose type is "REPO"; an invalid item is never treated as a
		// reverse repo.
		if (!isValidRef()){
			return false;
		}
		
		if (getValidRef().getType().equals("REPO")){
			return true;
		}
		return false;
	}
	
	@Override
	public List<CcsSingleEntrust> getEntrustList() {
		List<CcsSingleEntrust> list = new LinkedList<>();
		for (TreeItem<CcsAccountDistribution> fundItem : getSelectedItems(getAccDisModel().getRoot())){
			for (TreeItem<CcsAccountDistribution> secItem : getNoZeroItems(fundItem)) {
				String fundAcc = fundItem.getValue().getAcc().getExtAccntId();
				String secAcc = secItem.getValue().getSecAcc().getExtSecAccntId();
				
				CcsSingleEntrust en = createEntrust(fundAcc, secAcc);
				en.setFundAccount(fundItem.getValue().getAcc());
				en.setSecAccount(secItem.getValue().getSecAcc());
				en.setInvestorId(fundItem.getValue().getAcc().getInvestId());
				en.setInvestorSecId(secItem.getValue().getSecAcc().getInverstorSecId());
				en.setSec(mktItem.getRefItem().getCode());
				en.setSecName(this.mktItem.getRefItem().getName());
				en.setCanBuy(secItem.getValue().getCanBuy());
				en.setSide(isBuy() ? 71 : 70);
				en.setQuantity(secItem.getValue().getCount());
				en.setMarket(mktItem.getRefItem().getMarket());
				en.setSecType(mktItem.getRefItem().getType());
				en.setOrderType(50);
				en.setPrice(this.getPrice());
				en.setSec(mktItem.getRefItem().getCode());
				en.setAppID("110");
				list.add(en);
			}
		}
		return list;
	}
	
	public synchronized String submit() throws MException {
		// A failure on one order does not stop the rest. The Result description summarises all
		// outcomes.
		Result result = new Result();
		for (CcsSingleEntrust en : getEntrustList()) {
			try {
				en.submit();
				result.operate(true);
			} catch (MException e) {
				result.operate(false);
			}
		}
		return result.getDesc();
	}
	
	public String getDirection(){
		return isBuy()? "正回购" : "逆回购";
	}
	
	@Override
	protected void calCountDistribution(){
		super.calCountDistribution();
		// The tree's maximum is recomputed after every allocation but copied into maxNum only
		// under distribution option "6"; under other options, maxNum keeps its last value.
		this.getAccDisModel().calMaxNum();
		long total = this.getAccDisModel().getMaxNum();
		if (getDistStg().getRaw().equals("6")){
			setMaxNum(total);
		}
	}
	
	public final DoubleProperty maxNumProperty() {
		return maxNum;
	}
	public final double getMaxNum() {
		return maxNumProperty().get();
	}
	public final void setMaxNum(double maxNum) {
		maxNumProperty().set(maxNum);
	}
}
