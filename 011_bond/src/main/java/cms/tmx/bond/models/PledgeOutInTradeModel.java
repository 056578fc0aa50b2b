/*
 * Keeps the on-screen state of a pledge in/out order (pledge item, direction, count, percentage
 * and three option nodes) as JavaFX properties. It drives an injected account-distribution tree
 * model. init wires the properties to that model: direction, count and percentage are bound into
 * it, and each option change pushes its raw code into it and re-runs the allocation. After
 * setPledge, onSecChange reloads the tree for the new item. getEntrustList turns selected fund
 * accounts and their selected non-zero security accounts into orders, which submit sends one by
 * one.
 */
package cms.tmx.bond.models;

import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.PledgeAcctDist;
import cms.tmx.entity.trade.PledgeInfo;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PledgeOutInTradeModel {
	private StringProperty security = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	private BooleanProperty out = new SimpleBooleanProperty(false);
	private BooleanProperty auto = new SimpleBooleanProperty(false);
	private LongProperty count = new SimpleLongProperty();
	private LongProperty singleCount = new SimpleLongProperty();
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<MxNode>();
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<MxNode>();
	private ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<MxNode>();
	private DoubleProperty countPer = new SimpleDoubleProperty();
	private StringProperty tradeType = new SimpleStringProperty();
	
	private static final Logger logger = LogManager.getLogger(PledgeOutInTradeModel.class);
	
	@Inject
	protected PledgeAcctDistModel accTreeModel;

	@Inject
	protected CcsEntrustFactory ef;
	
	private PledgeInfo pledge;
	
	/**
	 * The cast fails with a ClassCastException if the item is not a PledgeInfo; callers must pass
	 * a pledge item.
	 */
	public void setPledge(RefItem item){
		pledge = (PledgeInfo) item;
	}
	
	public PledgeInfo getPledge(){
		return pledge;
	}

	
	@PostConstruct
	public void init() {
		// Must come first: isValidRef compares the pledge type with this value, so every later
		// validity check depends on it.
		setTradeType("PLEDGE");
		
		try {
			// A failed create is only logged, and init goes on wiring listeners against the
			// model's current state.
			getAccDisModel().create();
		} catch (MException e) {
			logger.error(e.getMessage());
		}
		
		//合并方向
		getAccDisModel().outProperty().bind(out);
		// These are invalidation listeners. JavaFX notifies again only after the value has been
		// read, and each handler re-arms its listener by reading the property.
		out.addListener(ob -> onBsChange());
		
		//合并计数方式
		MxNode node = MxNodeFactory.create("pledge_count_stg", "1");
		// The options are trimmed before the listener exists, so this edit triggers nothing. The
		// listener is registered before the set below, so the initial value already reaches the
		// tree model.
		countStgSell(node);
		countStg.addListener(ob -> onCountStgChange());
		setCountStg(node);
		
		//合并账户分配方式
		node = MxNodeFactory.create("acc_dist_mode_repo", "1");
		// This set happens before the listener is added, so the raw code is pushed by hand on the
		// next line.
		setDistStg(node);
		accTreeModel.setDistStg(getDistStg().getRaw());
		distStg.addListener(ob -> onDistStgChange());
		
		//合并账户选择模式
		node = MxNodeFactory.create("acc_count_filter", "1");
		// The listener is attached first so that the initial filter value is forwarded to the tree
		// model.
		accFilterStg.addListener(ob -> onAccFilterStgChange());
		setAccFilterStg(node);
			
		//合并数量
		count.addListener(ob -> onCountChange());
		// The tree root's count follows this count one way; edits go here, not on the root.
		accTreeModel.getRoot().getValue().countProperty().bind(count);
		
		//合并比例
		accTreeModel.percentProperty().bind(Bindings.multiply(0.01, countPer));
		countPer.addListener(ob -> onCountPerChange());
		
		//未稳定合并数量
		accTreeModel.changedProperty().addListener(ob -> calCountDistribution());	
	}
	
	public void onSecChange(){
		// getValidRef returns the pledge even when its type fails isValidRef, so the tree may be
		// given an item of another type.
		pledge = (PledgeInfo) getValidRef();
		if (pledge != null){
			accTreeModel.setSecurity(pledge.getSecCode());
			accTreeModel.setCode(pledge.getCode());
			this.setName(pledge.getName());
		}
		
		// Resetting to 0 runs onCountChange, which clears the old counts instead of allocating
		// them to the new item.
		setCount(0);
		accTreeModel.setRefItem(getValidRef());
		calAccountCanInOut();
		accTreeModel.filterAcc();
	}
	
	/**
	 * The option node is edited in place and not replaced, so onCountStgChange does not fire here.
	 * Outgoing orders offer "3" (specified quantity); incoming orders offer "2" (cyclic use).
	 */
	private void onBsChange(){
		MxNode nodeCountStg = getCountStg();
		if (isOut()){
			countStgBuy(nodeCountStg);
		} else {
			countStgSell(nodeCountStg);
		}
		accTreeModel.filterAcc();
	}
	
	private void onDistStgChange(){
		accTreeModel.setDistStg(getDistStg().getRaw());
		calCountDistribution();
	}
	
	private void onCountStgChange(){
		this.accTreeModel.setCountStg(getCountStg().getRaw());
		calCountDistribution();
	}
	
	/**
	 * A zero count clears every account count instead of allocating zero.
	 */
	private void onCountChange(){
		if (getCount() == 0){
			accTreeModel.clearCount(accTreeModel.getRoot());
		} else{
			calCountDistribution();
		}
	}
	
	private void onCountPerChange(){
		calCountDistribution();
	}
	
	private void onAccFilterStgChange(){
		accTreeModel.setAccFilterStg(getAccFilterStg().getRaw());
		// Changing the filter mode resets the custom security-account count to the model's
		// effective count.
		accTreeModel.setCustomSecAccCount(accTreeModel.getEffectiveSecAccCount());
	}
	
	/**
	 * 委托分布初步计算
	 */
	private void calCountDistribution(){
		// Without a pledge of the matching type, all counts are cleared and no allocation is
		// attempted.
		if (!isValidRef()){
			accTreeModel.clearCount(accTreeModel.getRoot());
			return;
		}
		
		// When the total is written back, onCountChange allocates again. The chain stops once the
		// total stays the same, because a property set to an equal value does not notify.
		long total = accTreeModel.allocateCount();
		// The allocated total replaces the entered count only under option "2" or "3". Under "1",
		// the count the user typed stays.
		if (setCaledCount()){
			setCount(total);
		}	
	}
	
	protected void calAccountCanInOut(){
		if (isValidRef() == false){
			accTreeModel.clearCanBuySell(accTreeModel.getRoot());
			return;
		}
		
		// Can-in and can-out are computed before the total.
		accTreeModel.calAccountCanIn();
		accTreeModel.calAccountCanOut();
		accTreeModel.calAccountTotal();
	}
	
	/**
	 * 出入库
	 */
	public BooleanProperty outProperty() {
		return out;
	}
	public boolean isOut(){
		return outProperty().get();
	}
	public void setOut(boolean out){
		outProperty().set(out);
	}
	
	/**
	 * 委托拆分方式
	 */
	public ObjectProperty<MxNode> countStgProperty(){
		return countStg;
	}
	public MxNode getCountStg(){
		return countStgProperty().get();
	}
	public void setCountStg(MxNode countStg){
		countStgProperty().set(countStg);
	}
	
	/**
	 * 提交委托
	 * @return 提交结果描述
	 */
	public synchronized String submit() {	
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
	
	public List<CcsSingleEntrust> getEntrustList() {
		PledgeInfo pledge = (PledgeInfo) getValidRef();
		List<CcsSingleEntrust> list = new LinkedList<>();
		for (TreeItem<PledgeAcctDist> fundItem : getSelectedItems(getAccDisModel().getRoot())){
			// Only selected accounts with a non-zero count are used. A negative count passes this
			// filter but produces no order, because the loop needs a quantity above 0.
			for (TreeItem<PledgeAcctDist> secItem : getNoZeroItems(fundItem)) {
				long quantity = secItem.getValue().getCount();
				
				//支持单笔委托超量拆分
				while(quantity > 0){
					CcsFundAccount fundAcc = fundItem.getValue().getAcc();
					SecAccount secAcc = secItem.getValue().getSecAcc();
					
					CcsSingleEntrust en = createEntrust(fundAcc.getExtAccntId(), secAcc.getExtSecAccntId());
					en.setFundAccount(fundAcc);
					en.setSecAccount(secAcc);
					en.setInvestorId(fundAcc.getInvestId());
					en.setInvestorSecId(secAcc.getInverstorSecId());
					en.setSec(getSecurity());
					en.setSecName(getName());
					en.setCanBuy(secItem.getValue().getCanIn());
					en.setCanSell(secItem.getValue().getCanOut());
					// The side code and, below, the app ID are both chosen by the direction flag.
					en.setSide(out.get() ? 83 : 82);
					
					if (quantity >  ((long) 1e6)){
						en.setQuantity((long) 1e6);
						quantity -= 1e6;
					}
					else{
						en.setQuantity(quantity);
						quantity = 0;
					}
					
					en.setMarket(pledge.getMarket());
					en.setSecType(pledge.getType());
					en.setOrderType(50);
					en.setSec(pledge.getCode());
					en.setUnderlyingId(pledge.getSecCode());
					en.setUnderlyingName(pledge.getSecName());
					en.setUnderlyingMkt(pledge.getMarket());
					en.setAppID(out.get() ? "191" : "190");
					list.add(en);
				}
			}
		}
		
		return list;
	}
	
	public final ObjectProperty<MxNode> distStgProperty() {
		return distStg;
	}
	public final MxNode getDistStg() {
		return distStgProperty().get();
	}
	public final void setDistStg(MxNode distStg) {
		distStgProperty().set(distStg);
	}
	
	public String getDirection(){
		return isOut() ? "出库" : "入库";
	}
	
	public final StringProperty tradeTypeProperty(){
		return tradeType;
	}
	public final String getTradeType(){
		return tradeTypeProperty().get();
	}
	public final void setTradeType(String tradeType){
		tradeTypeProperty().set(tradeType);
	}
	
	private void countStgBuy(MxNode node){
		// Only option "1" is kept, then the direction-specific option is added.
		removeOthers(node, "1");
		node.addNode("3");	//指定数量
	}
	
	private void countStgSell(MxNode node){
		removeOthers(node, "1");
		node.addNode("2");	//循环使用
	}
	
	public DoubleProperty countPerProperty(){
		return countPer;
	}
	public double getCountPer(){
		return countPerProperty().get();
	}
	public void setCountPer(double countPer){
		countPerProperty().set(countPer);
	}
	
	public boolean isValidRef() {
		// A null pledge counts as invalid, so callers need no separate null check.
		if (pledge == null){
			return false;
		}
		if (!pledge.getType().equals(this.getTradeType())){
			return false;
		}
		return true;
	}
	
	public RefItem getValidRef(){
		if (pledge != null){
			return pledge;
		}
		return null;
	}
	
	private boolean setCaledCount(){
		// Only options "2" and "3" let the allocated total overwrite the count.
		if (getCountStg().getRaw().equals("2") || getCountStg().getRaw().equals("3")){
			return true;
		}
		return false;
	}
	
	public void removeOthers(MxNode rowNode, String raw){
		// Removal goes through the iterator so the list can be pruned while it is walked. Every
		// node whose raw code differs from raw is dropped.
		Iterator<MxNode> it = rowNode.getNodes().iterator();
		while(it.hasNext()){
			MxNode node = it.next();
			if (!node.getRaw().equals(raw)){
				it.remove();
			}
		}
	}
	
	public CcsSingleEntrust createEntrust(String acc, String secAcc){
		return ef.createCcsSingle(acc, secAcc);
	}
	
	public PledgeAcctDistModel getAccDisModel(){
		return accTreeModel;
	}
	
	public final StringProperty securityProperty() {
		return security;
	}
	public final String getSecurity() {
		return securityProperty().get();
	}
	public final void setSecurity(String item) {
		securityProperty().set(item);
	}
	public final StringProperty nameProperty() {
		return name;
	}
	public final String getName() {
		return nameProperty().get();
	}
	public final void setName(String item) {
		nameProperty().set(item);
	}
	
	public LongProperty countProperty() {
		return count;
	}
	
	public long getCount() {
		return countProperty().get();
	}
	
	public void setCount(long count) {
		countProperty().set(count);
	}
	
	public final ObjectProperty<MxNode> accFilterStgProperty(){
		return accFilterStg;
	}
	public final MxNode getAccFilterStg(){
		return accFilterStgProperty().get();
	}
	public final void setAccFilterStg(MxNode accFilterStg){
		accFilterStgProperty().set(accFilterStg);
	}
	
	public void setPstAcct(String secAcc, String mkt){
		// The selection is cleared first, so that earlier selections do not stay next to the
		// chosen account.
		accTreeModel.clearSelect();
		accTreeModel.selectSecAcc(secAcc, mkt);
	}
	
	public final BooleanProperty autoProperty() {
		return auto;
	}
	public final boolean isAuto() {
		return autoProperty().get();
	}
	public final void setAuto(boolean auto) {
		autoProperty().set(auto);
	}
	
	public final LongProperty singleCountProperty() {
		return singleCount;
	}
	public final long getSingleCount() {
		return singleCountProperty().get();
	}
	public final void setSingleCount(long count) {
		singleCountProperty().set(count);
	}
	
	public List<TreeItem<PledgeAcctDist>> getSelectedItems(TreeItem<PledgeAcctDist> tree) {
		// Returns a filtered view over the root's children that keeps only selected fund accounts.
		return tree.getChildren().filtered(ad -> ad.getValue().isSelected());
	}
	
	public List<TreeItem<PledgeAcctDist>> getNoZeroItems(TreeItem<PledgeAcctDist> tree) {
		// The selection is rechecked here, so an unselected security account under a selected fund
		// is skipped even if it has a count.
		return tree.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0);
	}
}
