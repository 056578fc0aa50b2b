/*
 * Backs a JavaFX panel that places rationed-security subscription instructions or orders across
 * many fund and securities accounts. The chosen security, price, quantity, money and percentage
 * live in properties that init binds into the injected account-distribution tree model. Listeners
 * re-run the per-account allocation whenever one of them changes. Selecting a security runs
 * onSecChange, which resets quantity and price, refilters accounts and sets the quantity unit and
 * conversion factor. Selected tree rows with a nonzero count are then turned into OrderAdvice
 * instructions (getOrderAdvices, submitAdvice) or into single entrusts (getEntrustList, submit),
 * and each submit call returns one success flag per item, in order.
 */
package cms.tmx.stock.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.RationedStock;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.entity.trade.instruction.Resource;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.ResourceModel;
import cms.tmx.stock.entrust.StockEntrustFactory;
import cms.tmx.stock.entrust.StockSingleEntrust;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.message.MessagePromptMng;
import cms.tmx.trade.models.CcsTradeModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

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
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Created by the Eclipse DI container, so the injected fields below are filled before init runs.
 */
@Creatable
public class InstructionRationedStockModel extends MxModel {
	
	private StringProperty security = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	private BooleanProperty buy = new SimpleBooleanProperty(true);
	private DoubleProperty price = new SimpleDoubleProperty();
	private LongProperty count = new SimpleLongProperty();
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<>();
	//分配比例
	private DoubleProperty countPer = new SimpleDoubleProperty();
	//金额
	protected DoubleProperty money = new SimpleDoubleProperty();
	private StringProperty tradeType = new SimpleStringProperty();
	/**
	 * Quantity unit put into the tree when no valid security is selected.
	 */
	private final int INIT_UNIT = 100;
	
	/**
	 * Logs under the CcsTradeModel category, not under this class.
	 */
	protected final static Logger logger = LogManager.getLogger(CcsTradeModel.class);
	
	/**
	 * Currently selected security; resetForNewRef replaces it with getValidRef(), so an unusable
	 * entry is stored as null.
	 */
	protected RefItem refItem;
	
	
	/**
	 * Sets the trade type to OIS first, so later validity checks accept any non-empty security
	 * type, then wires this model's properties into accTreeModel.
	 */
	@PostConstruct
	public void init(){
		setTradeType("OIS");
		accTreeModel.securityProperty().bind(security);
		accTreeModel.buyProperty().bind(buy);
		accTreeModel.setCountStg("1");
		MxNode node = MxNodeFactory.createNew("acc_dist_mode", "1");
		setDistStg(node);
		accTreeModel.setDistStg("1");
		
		node = MxNodeFactory.create("price_type", "50");
		
		// Trims the price-type node to its "50" child, the only price strategy that the order
		// builders below check for.
		initPriceType(node);
		setPriceStg(node);
		
		node = MxNodeFactory.create("acc_count_filter", "1");
		// The listener is attached before the first set, so the initial filter node reaches the
		// tree together with its effective securities-account count.
		accFilterStg.addListener(ob -> onAccFilterStgChange());
		setAccFilterStg(node);
		
		count.addListener(ob -> onCountChange());
		// The tree root's count follows this model's count one way; changes go through setCount,
		// and onCountChange then clears or reallocates.
		accTreeModel.getRoot().getValue().countProperty().bind(count);
		
		price.addListener(ob -> onPriceChange());
		accTreeModel.priceProperty().bind(price);
		
		accTreeModel.moneyProperty().bind(money);
		money.addListener(ob -> onMoneyChange());
		// The tree receives the percentage as a fraction: a countPer of 25 becomes 0.25.
		accTreeModel.percentProperty().bind(Bindings.multiply(0.01, countPer));
		countPer.addListener(ob -> onCountPerChange());		
		// Any change that the tree reports reruns the allocation.
		accTreeModel.changedProperty().addListener(ob -> calCountDistribution());
	}
	
	public RefItem getRefItem() {
		return refItem;
	}

	public void setRefItem(RefItem refItem) {
		this.refItem = refItem;
	}

	//证券改变
	public void resetForNewRef(){
		
		//证券改变时，数量，价格，资金账户都要清空
		setCount(0);
		// Zeroing count above has already cleared the tree's allocations through onCountChange.
		// The new ref goes through getValidRef, so every later step sees either a usable security
		// or null.
		setPrice(0);
		setRefItem(getValidRef());
		//证券改变时，根据标的更新可买可卖，并重新筛选账号
		filterAcc();
		//判断报价，确认价格类型
		changeMarketPriceType();
		//若证券改变，则数量单位也要改变
		changeQuantityUnit();

	}

	//数量为0时清空分配，否则重新分配
	private void onCountChange(){
		// A zero count clears every row's count from the root down instead of allocating nothing.
		if(getCount()==0){
			getAccDisModel().clearCount(getAccDisModel().getRoot());
		}
		else {
			calCountDistribution();
		}
	}
	
	//按金额和价格换算数量
	private void onMoneyChange(){
		if(getPrice()!=0){
			// Money becomes whole units, then is divided by the conversion factor. For example,
			// money 10050, price 10, unit 100 and cvt 1 give 1005 / 100 * 100 = 1000, and a
			// Shanghai bond cvt of 10 gives 100. Every step after the cast is long division, so
			// remainders are dropped. A zero price skips the update and leaves count unchanged.
			setCount((long)(getMoney()/getPrice()) / getUnit() * getUnit() / getCvt());
		}
	}
	
	private void onCountPerChange(){
		calCountDistribution();
	}
	
	private void onAccFilterStgChange(){
		// Passes the raw filter value to the tree, then resets the custom securities-account count
		// to the effective count under that filter.
		getAccDisModel().setAccFilterStg(getAccFilterStg().getRaw());
		getAccDisModel().setCustomSecAccCount(getAccDisModel().getEffectiveSecAccCount());
	}
	
	protected void calCountDistribution() {
		// Without a valid security there is nothing to allocate, so the counts are cleared.
		if (!isValidRef()) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
			return;
		}
		// allocateCount spreads the quantity over the tree and returns the total. setCaledCount
		// returns false, so the total is not written back into count; writing it back would fire
		// onCountChange again.
		long total = getAccDisModel().allocateCount();
		if (setCaledCount()) {
			setCount(total);
		}
	}
	
	/**
	 * 根据标的修改数量单位
	 */
	protected void changeQuantityUnit(){
		if(isValidRef()){
			// The unit comes from the security's buy unit, and the conversion factor is refreshed
			// in the same step, so onMoneyChange uses matching values.
			getAccDisModel().setUnit(getRefItem().getBuyUnit());
			//标的变动后也要实时更新转换系数
			setCvt();
		}
		else
			getAccDisModel().setUnit(INIT_UNIT); 
	}
	
	public BooleanProperty buyProperty() {
		return buy;
	}
	
	public boolean isBuy() {
		return buyProperty().get();
	}
	
	public void setBuy(boolean buy) {
		buyProperty().set(buy);
	}
	
	public final ObjectProperty<MxNode> distStgProperty() {
		return this.distStg;
	}
	
	
	public final MxNode getDistStg() {
		return this.distStgProperty().get();
	}
	
	
	public final void setDistStg(final MxNode distStg) {
		this.distStgProperty().set(distStg);
	}
	
	public String getDirection(){
		// Chinese labels for buy and sell, chosen from the buy property.
		return isBuy()?"买入":"卖出";
	}
	
	public String getLimitOrMarket(){
		// isLimitPrice returns false, so this yields the market-price label.
		return isLimitPrice()?"限价":"市价";
	}
	
	public final StringProperty tradeTypeProperty() {
		return this.tradeType;
	}
	
	
	public final String getTradeType() {
		return this.tradeTypeProperty().get();
	}
	
	public final void setTradeType(final String tradeType) {
		this.tradeTypeProperty().set(tradeType);
	}


	private void initPriceType(MxNode node) {
		MxNode temp = null;
		// temp is the same node, so the node passed in is changed in place.
		temp = node;
		removeOthers(temp, "50");
	}
	
	protected void distStgBuy(MxNode node) {
		MxNode temp = node;
		// A distribution node whose raw value is "3" is cut down to child "1" and then gets child
		// "2"; any other node only loses child "3". distStgSell adds child "3" again.
		if (temp.getRaw().equals("3")) {
			removeOthers(temp, "1");
			temp.addNode("2");
		}
		else {
			node.removeNode("3");
		}
	}
	
	protected void distStgSell(MxNode node) {
		node.addNode("3");
	}
	
	public DoubleProperty countPerProperty() {
		return countPer;
	}

	public double getCountPer() {
		return countPerProperty().get();
	}

	public void setCountPer(double countPer) {
		countPerProperty().set(countPer);
	}

	public DoubleProperty moneyProperty() {
		return money;
	}

	public double getMoney() {
		return moneyProperty().get();
	}

	public void setMoney(double money) {
		moneyProperty().set(money);
	}

	/**
	 * Same checks as isValidRef, but with CCS as the wildcard trade type. Under the OIS trade type
	 * set in init, only a ref whose type is exactly OIS passes.
	 */
	public boolean isValidRefForCcs() {
		if(getRefItem()==null)
			return false;
		if(getRefItem().getType().isEmpty())
			return false;
		if(getTradeType().equals("CCS"))
			return true;
		if (!getRefItem().getType().equals(getTradeType())) {
			return false;
		}
		return true;
	}
	
	private int getUnit() {
		return getAccDisModel().getUnit();
	}
	
	/**
	 * 数量转换系数
	 */
	
	protected int getCvt(){
		// The conversion factor is kept in the tree; setCvt and changeSHBondCvt make it 10 for a
		// valid Shanghai bond and 1 otherwise.
		return getAccDisModel().getUnitConvert();
	}
	
	private void setCvt(){
		getAccDisModel().setUnitConvert(isSHbond()?10:1);
	}
	
	public boolean isSHbondOfValidRef(){
		if(!isValidRef())
			return false;
		// isValidRef has already passed, so both getValidRef and getRefItem are non-null here.
		if(getValidRef().getType().equals("BOND")
				&& getRefItem().getMarket().equals("XSHG"))
			return true;
		else
			return false;
	}
	
	public boolean isBond(){
		if(!isValidRef())
			return false;
		if(getValidRef().getType().equals("BOND"))
			return true;
		else
			return false;
	}
	
	public boolean isStock(){
		if(!isValidRef())
			return false;
		if(getValidRef().getType().equals("STOCK"))
			return true;
		else
			return false;
	}
	
	public boolean isFund(){
		if(!isValidRef())
			return false;
		if(getValidRef().getType().equals("FUND"))
			return true;
		else
			return false;
	}
	
	
	//是否设置了计算出的数量
	private boolean setCaledCount(){
		return false;
	}
	
	protected boolean isCountOrSell(){
		// Returning true sends onPriceChange straight to calCanBuy.
		return true;
	}
	
	/**
	 * 移除除指定值外的全部子节点
	 */
	public void removeOthers(MxNode rowNode, String raw) {
		// Removes through the iterator, so the child list is not modified behind the running loop.
		Iterator<MxNode> it = rowNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw)) {
				it.remove();
			}
		}
	}
	
	
	public final StringProperty securityProperty() {
		return this.security;
	}
	
	
	public final String getSecurity() {
		return this.securityProperty().get();
	}
	
	
	public final void setSecurity(final String security) {
		this.securityProperty().set(security);
	}
	
	public final StringProperty nameProperty() {
		return this.name;
	}
	
	
	public final String getName() {
		return this.nameProperty().get();
	}
	
	
	public final void setName(final String name) {
		this.nameProperty().set(name);
	}
	
	public DoubleProperty priceProperty() {
		return price;
	}

	public double getPrice() {
		return priceProperty().get();
	}

	public void setPrice(double price) {
		priceProperty().set(price);
	}
	public ObjectProperty<MxNode> priceStgProperty() {
		return priceStg;
	}

	public MxNode getPriceStg() {
		return priceStgProperty().get();
	}

	public void setPriceStg(MxNode priceStg) {
		priceStgProperty().set(priceStg);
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
	
	public final ObjectProperty<MxNode> accFilterStgProperty() {
		return this.accFilterStg;
	}
	
	public final MxNode getAccFilterStg() {
		return this.accFilterStgProperty().get();
	}
	
	public final void setAccFilterStg(final MxNode accFilterStg) {
		this.accFilterStgProperty().set(accFilterStg);
	}

	/**
	 * Starts as an empty Instruction rather than null; submit(root) copies its id, resource and
	 * quantity capacity onto each entrust.
	 */
	private ObjectProperty<Instruction> instruction = new SimpleObjectProperty<Instruction>(new Instruction());
	/**
	 * Remark copied into every OrderAdvice built by getOrderAdvices; submitApprove and execute use
	 * the instruction's own postil instead.
	 */
	private String postil = "";
	
	@Inject protected StockEntrustFactory ef;
	@Inject protected RationedStockAcctDistModel accTreeModel;
	@Inject private ExecutorService exe;
	@Inject private InstructionModel instructionModel;
	@Inject private MessagePromptMng mpMng;
	@Inject private MObjFactory of;

	public RationedStockAcctDistModel getAccDisModel() {
		return this.accTreeModel;
	}
	
	public void create(String instructType) {
		// The panel type must be set before the tree is built. A failure during the build is only
		// logged, and the tree stays as it was.
		getAccDisModel().setInstructPanelType(instructType);
		try {
			getAccDisModel().create();
		} catch (Exception | MException e) {
			logger.error("创建账号树出错", e);
		}
	}

	protected void onPriceChange(){
		// While isCountOrSell is true, a price change only recalculates buyable amounts. Otherwise
		// a zero price clears both counts and buyable amounts, and a nonzero price redistributes
		// the quantity.
		if(isCountOrSell()){
			getAccDisModel().calCanBuy();
			return;
		}
		//价格为0时清空数量和可买
		if(getPrice()==0){
			getAccDisModel().clearCount(getAccDisModel().getRoot());
			getAccDisModel().clearCanBuy(getAccDisModel().getRoot());
		}
		else{
			//价格改变时重算数量分配
			calCountDistribution();
		}
	}
	
	protected void filterAcc(){
		// With no valid security, the tree loses its ref and its buy/sell amounts before accounts
		// are refiltered.
		if(!isValidRef()){
			getAccDisModel().setRefItem(null);
			getAccDisModel().clearCanBuySell(getAccDisModel().getRoot());
			getAccDisModel().filterAcc();
			changed();
			return;
		}
		getAccDisModel().setRefItem(getValidRef());
		// Buyable amounts and filtering run on the calling thread, while sellable amounts are
		// computed on the injected executor, so they can arrive after this method returns.
		getAccDisModel().calAccountCanBuy();
		getAccDisModel().filterAcc();	
		exe.execute(() -> 
			getAccDisModel().calAccountCanSell()
		);
	}
	
	public void onSecChange() {
		
		// The valid ref is treated as a RationedStock to read its market and name. With no valid
		// ref the name is cleared and the tree's market is left unchanged.
		RationedStock bond = (RationedStock) (Object) getValidRef();
		if (bond != null) {
			getAccDisModel().setMarket(bond.getMarket());
			setName(bond.getName());
		} else {
			setName("");
		}
		
		//标的改变事件
		resetForNewRef();
		
		//上海市场需设置数量转换系数
		changeSHBondCvt();
	}
	
	//判断债券报价类型
	protected void changeMarketPriceType(){
	}
	
	//切换上海债券转换系数
	private void changeSHBondCvt(){
		// Only valid XSHG bonds get a factor of 10.
		accTreeModel.setUnitConvert(isSHbond()?10:1);
	}

	/**
	 * Like isSHbondOfValidRef and getMoney, this checks both the market and the security type.
	 */
	public boolean isSHbond(){
		if(!isValidRef())
			return false;
		if(getRefItem().getType().equals("BOND")
				&& getRefItem().getMarket().equals("XSHG"))
			return true;
		else
			return false;
	}
	
	/**
	 * Submits each entrust in list order. A failing entrust records false and the loop continues,
	 * so flag i belongs to entrust i. Being synchronized, this call runs one at a time with the
	 * other synchronized submit methods of the same model.
	 */
	public synchronized ObservableList<Boolean> submit(List<CcsSingleEntrust> list){
		ObservableList<Boolean> returnList = FxUtils.newList();
		
		for(CcsSingleEntrust en : list){
			try {
				en.submit();
				returnList.add(true);
			} catch (MException e) {
				returnList.add(false);
			}
		}
		
		return returnList;
	}

	/**
	 * Builds the advices first, so an MException from getOrderAdvices escapes before anything is
	 * sent. Each outcome is passed to mpMng with the panel's instruct type: on success the new
	 * instruction id and reason, on failure the exception.
	 */
	public synchronized ObservableList<Boolean> submitAdvice() throws MException{
		ObservableList<Boolean> returnList = FxUtils.newList();
		
		for(OrderAdvice oa : getOrderAdvices()){
			try {
				InstructionSubmitResult submitResult = oa.submit();
				mpMng.regularInst(oa, getAccDisModel().getInstructType(), submitResult.getInstructionId(), submitResult.getReason());
				returnList.add(true);
			} catch (MException e) {
				mpMng.regularInst(oa, getAccDisModel().getInstructType(), e, "");
				returnList.add(false);
			}
		}
		
		return returnList;
	}

	/**
	 * Approves one instruction and returns a one-element list: true on success, false if approve
	 * threw MException.
	 */
	public ObservableList<Boolean> submitApprove(Instruction instruction) throws MException{
		ObservableList<Boolean> returnList = FxUtils.newList();

			try {
				instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE, instruction.getPostil());
				returnList.add(true);
			} catch (MException e) {
				returnList.add(false);
			}

		return returnList;
	}

	public void execute(Instruction instruction) throws MException {

		// Unlike submitApprove, a failure here propagates to the caller.
		instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());

	}

	/**
	 * Appointed traders per fund account, read by getOrderAdvices; an account with no entry gets
	 * no trader ids.
	 */
	protected Map<FundAccount, AppointedTraderSetting> fundTraderMap = new HashMap<>();

	/**
	 * Expiry date per fund account; a missing entry leaves a null expiry on the advice.
	 */
	protected Map<FundAccount, String> insExpiredMap = new HashMap<>();
	
	@Inject protected IAccountService accountService;
	@Inject protected InstructionAccountModel instrAccModel;
	@Inject private ResourceModel resModel;
	
	public List<OrderAdvice> getOrderAdvices() throws MException {
		List<OrderAdvice> adviceList = new LinkedList<>();

		// Builds one advice per selected fund account directly under the root.
		for (TreeItem<CcsAccountDistribution> acc : getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
			OrderAdvice oa = of.create(OrderAdvice.class);

			AppointedTraderSetting traderSetting = fundTraderMap.get(acc.getValue().getAcc());
			String expiredDate = insExpiredMap.get(acc.getValue().getAcc());

			if (traderSetting != null) {
				oa.setTraderUserIds(traderSetting.getAppointedTraderIds());
			}
			oa.setInsExpiredDate(expiredDate);
			oa.setInstructionPanelType(getAccDisModel().getInstructType());
			// Side 84, account level 0 and sub-type RATIONED are the same for every advice. The
			// security fields come from refItem, which must be non-null here.
			oa.setSide(84);
			oa.setAccntLevel(0);
			oa.setMarket(getRefItem().getMarket());
			oa.setSec(getRefItem().getCode());
			oa.setSecType(getRefItem().getType());
			oa.setSubSecType("RATIONED");
			oa.setSecName(getRefItem().getName());
			// 填充关联字段：产品id、流程id、环节id
			oa.setProductId(accountService.getAccountById(acc.getValue().getAcc().getParentId()).getProductId());

			// The workflow of the account's parent supplies the flow and step attribute ids from
			// the first step whose id is 1. If no step has that id, both stay unset.
			List<AccntStepAttribute> stepList = instrAccModel.getWorkflow(acc.getValue().getAcc().getParentId()).getSteps();
			if (stepList != null && !stepList.isEmpty()) {
				for (AccntStepAttribute step : stepList) {
					if (1 == step.getStepId()) {
						oa.setFlowAttriId(step.getFlowAttriId());
						oa.setStepAttrId(step.getStepAttriId());
						break;
					}
				}
			}
			oa.setInstructionType(2);
			// Only price strategy "50", the one init keeps, sets the order type, price limit and
			// price.
			if ("50".equals(getPriceStg().getRaw())) {
				oa.setOrdType(50);
				oa.setPriceLimit(2);
				oa.setPrice(getPrice());
			}

			List<AccntSecInfo> accntSecList = new ArrayList<>();
			long orderQty = 0;
			// Only selected securities accounts with a nonzero count become entries, and their
			// counts add up to the advice quantity: counts 300 and 200 give 500.
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(
					ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
				AccntSecInfo accntSec = new AccntSecInfo();
				accntSec.setAccntId(acc.getValue().getAcc().getExtAccntId());
				accntSec.setInvestorId(acc.getValue().getAcc().getInvestId());
				accntSec.setSecAccntId(secAcc.getValue().getSecAcc().getExtSecAccntId());
				accntSec.setParentId(acc.getValue().getAcc().getParentId());
				accntSec.setOrderQty(secAcc.getValue().getCount());

				accntSec.setMarket(getRefItem().getMarket());
				accntSec.setOrderQty(secAcc.getValue().getCount());
				orderQty += secAcc.getValue().getCount();
				accntSecList.add(accntSec);
			}

			oa.setAccSecInfoList(accntSecList);
			oa.setOrderQty(orderQty);
			oa.setPostil(postil);
			// Uses the quantity just summed, multiplied by the price and by 10 more for Shanghai
			// bonds.
			oa.setAmount(getMoney(oa)); // 加上金额

			// An account whose securities accounts all have zero count yields no advice.
			if (!accntSecList.isEmpty()) {
				adviceList.add(oa);
			}
		}
		return adviceList;
	}
	
	private double getMoney(OrderAdvice item) {
		if ("XSHG".equals(item.getMarket()) && "BOND".equals(item.getSecType())) {
			// Example: 50 units at 100.0 give 50000 for a Shanghai bond and 5000 otherwise.
			return item.getOrderQty() * item.getPrice() * 10;
		} else {
			return item.getOrderQty() * item.getPrice();
		}
	}
	
	/**
	 * Walks the tree passed in, which need not be accTreeModel's root. It builds one entrust, with
	 * app id "131", per selected securities account with a nonzero count.
	 */
	public synchronized ObservableList<Boolean> submit(TreeItem<CcsAccountDistribution> root){
		ObservableList<Boolean> returnList = FxUtils.newList();
		List<CcsSingleEntrust> enList = new LinkedList<>();
		for (TreeItem<CcsAccountDistribution> acc : root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(
					ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
				CcsSingleEntrust en = createEntrust(acc.getValue().getAcc().getExtAccntId(), secAcc.getValue().getSecAcc().getExtSecAccntId());
				en.setSide(84);
				en.setQuantity(secAcc.getValue().getCount());
				en.setMarket(getRefItem().getMarket());
				en.setSecType(getRefItem().getType());
				en.setSubSecType("RATIONED");
				en.setOrderType(50);
				en.setPrice(getPrice());				
				en.setSec(getRefItem().getCode());
				en.setAppID("131");
				enList.add(en);

			}
		}

		for(CcsSingleEntrust en : enList){
			try {
				// When the instruction has a non-empty id, each entrust needs a resource from
				// resModel. Without one, that entrust is marked false and is not sent. Its
				// quantity capacity comes from the instruction's order advice.
				if (instruction.get() != null) {
					en.setInstructionId(instruction.get().getId());
					if (!instruction.get().getId().isEmpty()) {
						Resource resource = resModel.getResource(instruction.get());
						if (resource == null) {
							returnList.add(false);
							continue;
						}
						en.setResourceId(resource.getId());
						en.setOrdQuantityCapacity(instruction.get().getOrderAdvice().getOrderQty());
					}
				}
				en.submit();
				returnList.add(true);
			} catch (MException e) {
				returnList.add(false);
			}
		}

		return returnList;
	}

	/**
	 * Set by getEntrustList when any entrust's count exceeds that account's sellable amount, and
	 * reset at the start of each call.
	 */
	public boolean overLimit = false;
	
	/**
	 * Builds entrusts for the selected rows, carrying the account objects, investor ids and
	 * sellable amounts, with app id "010". Unlike submit(root), it attaches no instruction or
	 * resource.
	 */
	public List<CcsSingleEntrust> getEntrustList() {
		overLimit = false;
		List<CcsSingleEntrust> enList = new LinkedList<>();
		for (TreeItem<CcsAccountDistribution> acc : getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
				CcsSingleEntrust en = createEntrust(acc.getValue().getAcc().getExtAccntId(), secAcc.getValue().getSecAcc().getExtSecAccntId());
				en.setFundAccount(acc.getValue().getAcc());
				en.setSecAccount(secAcc.getValue().getSecAcc());
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());
				en.setSide(84);
				en.setQuantity(secAcc.getValue().getCount());
				en.setCanSell(secAcc.getValue().getCanSell());
				en.setMarket(getRefItem().getMarket());
				en.setSecType(getRefItem().getType());
				en.setPrice(getPrice());
				// A count above canSell sets overLimit for any panel type. The
				// exceeds-subscription-quota tip is added only for instruct types 0, 1 and 2.
				if (secAcc.getValue().getCount() > secAcc.getValue().getCanSell()) {
					if ("1".equals(getAccDisModel().getInstructType()) 
							|| "2".equals(getAccDisModel().getInstructType())
							|| "0".equals(getAccDisModel().getInstructType())) {
						en.setTip("超过可申购额度");
					}
					overLimit = true;
				}
				// The order type is set only under price strategy "50".
				if (getPriceStg().getRaw().equals("50")) {
					en.setOrderType(50);
				}
				en.setSec(getRefItem().getCode());
				en.setSecName(getRefItem().getName());
				en.setAppID("010");
				enList.add(en);
			}
			

		}
		return enList;
	}
		
	public StockSingleEntrust createEntrust(String acc, String secAcc){
		return ef.createStockSingle(acc, secAcc);
	}
	

	
	/**
	 * 判断输入标的字段是否为有效标的
	 */
	public boolean isValidRef() {
		// A ref needs a non-empty type. Under trade type OIS any such type is valid; otherwise the
		// type must equal the trade type.
		if(getRefItem()==null)
			return false;
		if(getRefItem().getType().isEmpty())
			return false;
		if(getTradeType().equals("OIS"))
			return true;
		if (!getRefItem().getType().equals(getTradeType())) {
			return false;
		}
		return true;
	}
	
	/**
	 * 获取有效标的
	 */
	public RefItem getValidRef(){
		// Returns refItem exactly when isValidRef would be true, and null otherwise.
		RefItem item =getRefItem();
		if(item==null || item.getType().isEmpty()){
			return null;
		}
		if(getTradeType().equals("OIS"))
			return item;
		if (!item.getType().equals(getTradeType())) {
			return null;
		}
		return item;
	}
	/**
	 * 判断是不是限价
	 */
	public boolean isLimitPrice(){
		return false;
	}

	public final ObjectProperty<Instruction> instructionProperty() {
		return this.instruction;
	}
	
	
	public final Instruction getInstruction() {
		return this.instructionProperty().get();
	}
	
	
	public final void setInstruction(final Instruction instruction) {
		this.instructionProperty().set(instruction);
	}

	public String getPostil(){
		return postil;
	}
	
	public void setPostil(String postil){
		this.postil = postil;
	}
	
}
