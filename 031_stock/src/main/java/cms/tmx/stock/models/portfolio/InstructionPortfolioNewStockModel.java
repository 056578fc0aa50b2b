/*
 * Backs a portfolio instruction entry screen: it holds the security, direction, price, quantity,
 * money and strategy choices as JavaFX properties and binds them one way into the injected account
 * distribution tree. Listeners on count, price, money, percent and the tree's changed flag
 * redistribute quantities across the tree's selected accounts. The submit methods walk the tree,
 * which runs portfolio, then fund account, then security account. They build either one
 * OrderAdvice per selected portfolio or one entrust per selected non-zero security account, submit
 * them, and report one Boolean per item. refItem must be set before onSecChange, which validates
 * it against tradeType and refreshes the tree.
 */
package cms.tmx.stock.models.portfolio;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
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
import cms.tmx.utils.StringUtils;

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
 * @function: 下指令界面 投资组合通用model
 */
@Creatable
public class InstructionPortfolioNewStockModel extends MxModel {

	// =========================属性=============================
	private StringProperty security = new SimpleStringProperty("");
	/**
	 * Display name; onSecChange fills it from the valid security, or empties it when there is
	 * none.
	 */
	private StringProperty name = new SimpleStringProperty("");
	/**
	 * Bound into the tree's buy flag in init, so the tree always follows this value.
	 */
	private BooleanProperty buy = new SimpleBooleanProperty(true);// 默认为买入
	/**
	 * Bound into the tree's price; its listener runs onPriceChange.
	 */
	private DoubleProperty price = new SimpleDoubleProperty();
	// 数量
	private LongProperty count = new SimpleLongProperty();
	/**
	 * Set in init to a price_type node trimmed to the single option "50". getOrderAdvices and
	 * getEntrustList set order type 50 only when this node's raw value is "50".
	 */
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();// 价格策略
	/**
	 * Set in init to acc_dist_mode "1", matching the tree's own distribution strategy set on the
	 * next lines.
	 */
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();// 分配策略
	/**
	 * Account percentage in whole numbers; init binds the tree's percent to 0.01 times this, so 50
	 * becomes 0.5.
	 */
	private DoubleProperty countPer = new SimpleDoubleProperty();
	/**
	 * Entered money; its listener converts it into a count at the current price.
	 */
	protected DoubleProperty money = new SimpleDoubleProperty();
	/**
	 * Security type filter. "OIS", set in init, accepts any non-empty security type; any other
	 * value must equal the security's type for isValidRef and getValidRef to accept it.
	 */
	private StringProperty tradeType = new SimpleStringProperty();

	// 默认最小单位
	private final int INIT_UNIT = 100;

	// =========================执行model================================
	protected static final Logger logger = LogManager.getLogger(CcsTradeModel.class);

	/**
	 * 证券信息
	 */
	protected RefItem refItem;

	/**
	 * Shared account tree; every builder and validator below reads its selection flags and
	 * per-account counts.
	 */
	@Inject
	protected PortfolioNewStockAcctDistModel accTreeModel;// 账户树
	/**
	 * Supplies the per-portfolio workflow whose first step ids go into each OrderAdvice.
	 */
	@Inject
	protected InstructionAccountModel instrAccModel;// 账户权限
	/**
	 * Carries out approve and execute for an existing instruction.
	 */
	@Inject
	private InstructionModel instructionModel;// 执行下指令相关操作的model

	/**
	 * Runs after injection. Tree properties are bound to this model's properties, so they follow
	 * every change made here and cannot be set directly on the tree while bound. Listeners are
	 * attached after the initial strategy values are set, so those settings trigger no
	 * redistribution.
	 */
	@PostConstruct
	public void init() {
		// With "OIS", any security with a non-empty type counts as valid.
		setTradeType("OIS");
		accTreeModel.securityProperty().bind(security);
		accTreeModel.buyProperty().bind(buy);
		accTreeModel.setCountStg("1");
		MxNode node = MxNodeFactory.createNew("acc_dist_mode", "1");
		setDistStg(node);
		accTreeModel.setDistStg("1");
		// initPriceType strips every child except "50" before the node is stored, so only that
		// option is offered.
		node = MxNodeFactory.create("price_type", "50");
		initPriceType(node);
		setPriceStg(node);
		count.addListener(ob -> onCountChange());
		// The tree root's count mirrors the entered total; the listener on the line above
		// redistributes it or clears it.
		accTreeModel.getRoot().getValue().countProperty().bind(count);
		price.addListener(ob -> onPriceChange());
		accTreeModel.priceProperty().bind(price);
		accTreeModel.moneyProperty().bind(money);
		money.addListener(ob -> onMoneyChange());
		// Percent is derived, not stored: for example countPer 30 gives 0.3 in the tree.
		accTreeModel.percentProperty().bind(Bindings.multiply(0.01, countPer));
		countPer.addListener(ob -> onCountPerChange());
		// Any change reported by the tree reruns the distribution against the current count.
		accTreeModel.changedProperty().addListener(ob -> calCountDistribution());
	}

	public RefItem getRefItem() {
		return this.refItem;
	}

	/**
	 * Only stores the item; no listener fires, so callers follow up with onSecChange or
	 * resetForNewRef.
	 */
	public void setRefItem(RefItem refItem) {
		this.refItem = refItem;
	}

	/**
	 * 证券切换
	 */
	public void resetForNewRef() {
		// 1.更新数量、价格
		setCount(0);
		// Count is zeroed first, so its listener clears old per-account counts before the security
		// and accounts are recomputed.
		setPrice(0.0);
		// 2.计算证券对象
		setRefItem(getValidRef());
		// 3.过滤账户
		filterAcc();
		// A no-op here; subclasses can hook market-specific price types into the security switch.
		changeMarketPriceType();
		changeQuantityUnit();
	}

	/**
	 * 数量变化 为零时清空分配数量
	 */
	private void onCountChange() {
		// Zero wipes counts across the whole tree from the root; any other value is spread out
		// again.
		if (getCount() == 0) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
		} else {
			calCountDistribution();
		}
	}

	/**
	 * 金额调整
	 */
	private void onMoneyChange() {
		if (getPrice() != 0) {
			// Money becomes whole lots. With money 10000, price 9.8, unit 100 and convert 1: 10000
			// / 9.8 = 1020.4, cast to 1020, then 1020 / 100 * 100 = 1000, then / 1 = 1000. The new
			// count fires onCountChange. A zero price skips this step.
			setCount((long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt());
		}
	}

	// 账户比例调整
	private void onCountPerChange() {
		calCountDistribution();
	}

	/**
	 * 数量分配
	 */
	protected void calCountDistribution() {
		// Without a valid security nothing can be allocated, so all counts are cleared.
		if (!isValidRef()) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
		} else {
			// 分配数量
			long total = getAccDisModel().allocateCount();
			// setCaledCount returns false in this class, so the tree's allocated total is not
			// copied back into count. Copying it would fire onCountChange again whenever it
			// differed.
			if (setCaledCount()) {
				setCount(total);
			}
		}
	}

	/**
	 * A valid security supplies the lot size from its buy unit and resets the convert rate.
	 * Otherwise the unit falls back to 100 and the convert rate is left as it was.
	 */
	protected void changeQuantityUnit() {
		if (isValidRef()) {
			getAccDisModel().setUnit(getRefItem().getBuyUnit());
			setCvt();
		} else {
			getAccDisModel().setUnit(100);
		}
	}

	// =============================属性s=====================================

	/**
	 * 买卖方向
	 */
	public BooleanProperty buyProperty() {
		return buy;
	}

	public boolean isBuy() {
		return buyProperty().get();
	}

	public void setBuy(boolean buy) {
		buyProperty().set(buy);
	}

	/**
	 * 数量分配
	 */
	public final ObjectProperty<MxNode> distStgProperty() {
		return distStg;
	}

	public final MxNode getDistStg() {
		return distStgProperty().get();
	}

	public final void setDistStg(MxNode distStg) {
		distStgProperty().set(distStg);
	}

	/**
	 * 买入/卖出
	 * 
	 * @return
	 */
	public String getDirection() {
		// Label used for display: 买入 when buy is set, otherwise 卖出.
		return isBuy() ? "买入" : "卖出";
	}

	/**
	 * 是否限价
	 * 
	 * @return
	 */
	public String getLimitOrMarket() {
		// isLimitPrice returns false in this class, so this yields 市价 unless a subclass overrides
		// it.
		return isLimitPrice() ? "限价" : "市价";
	}

	// 交易类型
	public final StringProperty tradeTypeProperty() {
		return this.tradeType;
	}

	public final String getTradeType() {
		return this.tradeTypeProperty().get();
	}

	public final void setTradeType(final String tradeType) {
		this.tradeTypeProperty().set(tradeType);
	}

	// ================protected scope===========================

	/**
	 * 价格策略
	 * 
	 * @param node
	 */
	private void initPriceType(MxNode node) {
		// Keeps only the child whose raw value is "50".
		removeOthers(node, "50");
	}

	/**
	 * 买入设置
	 * 
	 * @param node
	 */
	protected void distStgBuy(MxNode node) {
		// When the node's raw value is "3", it keeps only option "1" and then adds "2". Otherwise
		// it only drops option "3".
		if (node.getRaw().equals("3")) {
			removeOthers(node, "1");
			node.addNode("2");
		} else {
			node.removeNode("3");
		}
	}

	/**
	 * 卖出设置
	 * 
	 * @param node
	 */
	protected void distStgSell(MxNode node) {
		// Adds option "3" to the distribution node.
		node.addNode("3");
	}

	/**
	 * 账户比例
	 * 
	 * @return
	 */
	public DoubleProperty countPerProperty() {
		return countPer;
	}

	public double getCountPer() {
		return countPerProperty().get();
	}

	public void setCountPer(double countPer) {
		countPerProperty().set(countPer);
	}

	/**
	 * 买入金额
	 * 
	 * @return
	 */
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
	 * 证券有效
	 * 
	 * @return
	 */
	public boolean isValidRefForCcs() {
		// Same checks as isValidRef, except "CCS" is the type-agnostic trade type. With tradeType
		// "STOCK" and security type "BOND" it returns false.
		if (getRefItem() == null)
			return false;
		if (getRefItem().getType().isEmpty())
			return false;
		if (getTradeType().equals("CCS"))
			return true;
		else if (!getRefItem().getType().equals(getTradeType()))
			return false;

		return true;
	}

	/**
	 * 申购的最小单位
	 * 
	 * @return
	 */
	private int getUnit() {
		// Lot size is owned by the tree, set through changeQuantityUnit.
		return this.getAccDisModel().getUnit();
	}

	/**
	 * 转债的转换率
	 * 
	 * @return
	 */
	protected int getCvt() {
		// Convert rate is also owned by the tree; onMoneyChange divides by it.
		return this.getAccDisModel().getUnitConvert();
	}

	/**
	 * 转债变化
	 */
	private void setCvt() {
		// 10 for bonds on XSHG, otherwise 1.
		this.getAccDisModel().setUnitConvert(isSHbond() ? 10 : 1);
	}

	/**
	 * 上海债
	 * 
	 * @return
	 */
	public boolean isSHbondOfValidRef() {
		if (!isValidRef())
			return false;
		else {
			// getValidRef cannot be null here, because isValidRef passed and both apply the same
			// conditions.
			if (getValidRef().getType().equals("BOND") && getRefItem().getMarket().equals("XSHG"))
				return true;
		}
		return false;
	}

	public boolean isBond() {
		if (!isValidRef())
			return false;
		else {
			// Same guard-then-type pattern as isStock and isFund, each matching one type string on
			// the valid security.
			if (getValidRef().getType().equals("BOND"))
				return true;
		}
		return false;
	}

	public boolean isStock() {
		if (!isValidRef())
			return false;
		else {
			if (getValidRef().getType().equals("STOCK"))
				return true;
		}
		return false;
	}

	public boolean isFund() {
		if (!isValidRef())
			return false;
		else {
			if (getValidRef().getType().equals("FUND"))
				return true;
		}
		return false;
	}

	/**
	 * 是否回写分配后的总数量
	 * 
	 * @return
	 */
	private boolean setCaledCount() {

		// Fixed false, so calCountDistribution never writes the allocated total back into count.
		return false;
	}

	/**
	 * 是数量调整还是可卖出资产设置 账户树可卖出不会清空 子类重写
	 * 
	 * @return
	 */
	protected boolean isCountOrSell() {
		// True here, so onPriceChange only refreshes the can-buy figures and keeps the allocated
		// counts.
		return true;
	}

	// =========================public scope===========================

	public void removeOthers(MxNode rowNode, String raw) {
		// Removes through the iterator so the child list can shrink while it is being walked.
		Iterator<MxNode> it = rowNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw)) {
				it.remove();
			}
		}
	}

	// 证券
	public final StringProperty securityProperty() {
		return this.security;
	}

	public final String getSecurity() {
		return this.securityProperty().get();
	}

	public final void setSecurity(final String security) {
		this.securityProperty().set(security);
	}

	// 证券名称
	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	// 价格
	public DoubleProperty priceProperty() {
		return price;
	}

	public double getPrice() {
		return priceProperty().get();
	}

	public void setPrice(double price) {
		priceProperty().set(price);
	}

	// 价格策略
	public ObjectProperty<MxNode> priceStgProperty() {
		return priceStg;
	}

	public MxNode getPriceStg() {
		return priceStgProperty().get();
	}

	public void setPriceStg(MxNode priceStg) {
		priceStgProperty().set(priceStg);
	}

	/**
	 * 数量调整
	 */
	public LongProperty countProperty() {
		return count;
	}

	public long getCount() {
		return countProperty().get();
	}

	public void setCount(long count) {
		countProperty().set(count);
	}

	/**
	 * 所选择的指令
	 */
	private ObjectProperty<Instruction> instruction = new SimpleObjectProperty<>(new Instruction());

	@Inject
	protected StockEntrustFactory ef;
	@Inject
	private ExecutorService exe;
	@Inject
	private MessagePromptMng mpMng;
	@Inject
	private MObjFactory of;

	/**
	 * Same tree instance as the injected accTreeModel.
	 */
	public PortfolioNewStockAcctDistModel getAccDisModel() {
		return this.accTreeModel;
	}

	/**
	 * 创建账户树
	 */
	public void create(String instructType) {
		// The panel type is stored before the tree is built. Any failure in create is logged and
		// swallowed, so callers get no error.
		getAccDisModel().setInstructPanelType(instructType);
		try {
			getAccDisModel().create();
		} catch (MException | Exception e) {
			logger.error("创建账号树出错", e);
		}
	}

	/**
	 * 价格变化 数量 证券 不清除已经分配的数量 1.非数量调整界面 数量和买入卖出界面不会清除 2.数量调整界面，能触发该事件的都是用户手动触发的
	 */
	protected void onPriceChange() {
		// Only a subclass that returns false from isCountOrSell reaches the clearing and
		// redistribution branch.
		if (isCountOrSell())
			getAccDisModel().showCanBuy();
		else {
			// 价格可交易变化
			if (getPrice() == 0) {
				// A zero price means nothing can be valued, so both the counts and the can-buy
				// figures are cleared.
				getAccDisModel().clearCount(getAccDisModel().getRoot());
				getAccDisModel().clearCanBuy(getAccDisModel().getRoot());
			} else {
				// 可交易变量
				calCountDistribution();
			}
		}

	}

	/**
	 * 过滤账户
	 */
	protected void filterAcc() {
		// Invalid security: the tree forgets it, clears can-buy/can-sell, and refilters accounts.
		// Valid security: the tree gets it, computes can-buy/can-sell, filters, and then computes
		// distributable sell amounts on the injected executor, off the calling thread.
		if (!isValidRef()) {
			// 清空可买可卖
			getAccDisModel().setRefItem(null);
			getAccDisModel().clearCanBuySell(getAccDisModel().getRoot());
			getAccDisModel().filterAcc();
			changed();
		} else {
			getAccDisModel().setRefItem(getValidRef());
			getAccDisModel().calCanBuySell();
			getAccDisModel().filterAcc();

			exe.execute(() -> {
				getAccDisModel().calDistCanSell();
			});
		}
	}

	/**
	 * 证券切换
	 */
	public void onSecChange() {

		// The valid security of any type, or null when the security is not valid.
		RefItem bond = getValidRef();
		// Market and name come from the valid security; an invalid one only blanks the name.
		if (bond != null) {
			getAccDisModel().setMarket(bond.getMarket());
			setName(bond.getName());
		} else {
			setName("");
		}
		// resetForNewRef already sets the convert rate through changeQuantityUnit when the security
		// is valid. changeSHBondCvt runs afterwards, so its 10 or 1 result is the one that stays.
		resetForNewRef();

		// 转债变化
		changeSHBondCvt();
	}

	/**
	 * 市场改变 价格类型改变
	 */
	protected void changeMarketPriceType() {
	}

	/**
	 * Writes straight into the tree, with the same 10-or-1 rule as setCvt.
	 */
	private void changeSHBondCvt() {
		accTreeModel.setUnitConvert(isSHbond() ? 10 : 1);
	}

	// ====================instruction===============================

	/**
	 * 上海债
	 * 
	 * @return
	 */
	public boolean isSHbond() {
		if (!isValidRef())
			return false;
		else {
			// Only valid bonds on market XSHG count here. This unit conversion and the tree
			// convert rate therefore use 10 for XSHG bonds only.
			if (getValidRef().getType().equals("BOND") && getRefItem().getMarket().equals("XSHG"))
				return true;
		}
		return false;
	}

	/**
	 * 委托提交
	 * 
	 * @param list
	 * @return
	 */
	public synchronized ObservableList<Boolean> submit(List<CcsSingleEntrust> list) {
		// Submits in list order, one Boolean per entrust at the same index. An MException marks
		// that entrust false and the loop goes on. Methods marked synchronized on this model never
		// run at the same time.
		ObservableList<Boolean> returnList = FxUtils.newList();
		for (CcsSingleEntrust en : list) {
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
	 * 需审批，提交指令
	 * 
	 * @return
	 * @throws MException
	 */
	public synchronized ObservableList<Boolean> submitAdvice() throws MException {
		// The advices are built before any is submitted, so an MException raised while building
		// aborts the call without submitting anything. Each result, success or exception, is
		// passed to the prompt manager.
		ObservableList<Boolean> returnList = FxUtils.newList();
		List<OrderAdvice> oaList = getOrderAdvices();
		for (OrderAdvice oa : oaList) {
			try {
				InstructionSubmitResult submitResult = oa.submit();
				mpMng.regularInst(oa, getAccDisModel().getInstructType(), submitResult.getInstructionId(),
						submitResult.getReason());
				returnList.add(true);
			} catch (MException e) {
				mpMng.regularInst(oa, getAccDisModel().getInstructType(), e, "");
				returnList.add(false);
			}
		}
		return returnList;
	}


	/**
	 * Returns a single-element list: true if approval passed, false on MException.
	 */
	public ObservableList<Boolean> submitApprove(Instruction instruction) throws MException {
		ObservableList<Boolean> returnList = FxUtils.newList();
		try {
			instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE, instruction.getPostil());
			returnList.add(true);
		} catch (MException e) {
			returnList.add(false);
		}
		return returnList;
	}
	/**
	 * 执行指令
	 * @param instruction
	 * @throws MException
	 */
	public void execute(Instruction instruction) throws MException {
		// Unlike the submit methods, this lets an MException reach the caller.
		instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
	}
	// 固定账户的指定交易员
	protected Map<FundAccount, AppointedTraderSetting> fundTraderMap = new HashMap<>();
	// 固定组合的插入到期日
	protected Map<FundAccount, String> insExpiredMap = new HashMap<>();
	@Inject
	protected IAccountService accountService;
	/**
	 * Looks up the resource tied to the current instruction in submit(root).
	 */
	@Inject
	private ResourceModel resModel;

	/**
	 * 获取指令列表
	 * 
	 * @return
	 * @throws MException
	 */
	public List<OrderAdvice> getOrderAdvices() throws MException {
		// One advice per selected portfolio, carrying the security from refItem and one
		// AccntSecInfo per selected non-zero security account.
		List<OrderAdvice> adviceList = new LinkedList<>();

		// 遍历投资组合
		for (TreeItem<PortfolioAccountDistribution> portf : getSelectedItems(getAccDisModel().getRoot())) {
			OrderAdvice oa = of.create(OrderAdvice.class);
			oa.setInstructionPanelType(getAccDisModel().getInstructType());
			oa.setSide(201);
			oa.setAccntLevel(1);
			oa.setPortfolioId(portf.getValue().getPortfolio().getId());
			oa.setPortfolioName(portf.getValue().getPortfolio().getName());
			oa.setMarket(getRefItem().getMarket());
			oa.setSec(getRefItem().getCode());
			oa.setSecType(getRefItem().getType());
			oa.setSecName(getRefItem().getName());
			// Only the workflow step with id 1 supplies the flow and step attribute ids. With no
			// steps, or no step 1, they stay unset.
			List<AccntStepAttribute> stepList = this.instrAccModel
					.getWorkflow(portf.getValue().getPortfolio().getId()).getSteps();
			if (stepList != null && !stepList.isEmpty()) {
				for (AccntStepAttribute step : stepList) {
					// 第一个步骤
					if (1 == step.getStepId()) {
						oa.setFlowAttriId(step.getFlowAttriId());
						oa.setStepAttrId(step.getStepAttriId());
						break;
					}
				}
			}
			oa.setInstructionType(3);
			// 价格策略
			if ("50".equals(getPriceStg().getRaw())) {// 限价
				oa.setOrdType(50);
				oa.setPriceLimit(2);
				oa.setPrice(getPrice());
			}

			// 账户证券明细
			List<AccntSecInfo> accntSecList = new ArrayList<>();
			long orderQty = 0;
			// 遍历资金账户
			for (TreeItem<PortfolioAccountDistribution> acc : getSelectedItems(portf)) {
				if (!(acc.getValue().getAcc() instanceof CcsSubFundAccount))
					throw new MException(1, "资金账号错误");
				CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(acc.getValue().getAcc());
				// 插入到期日
				if (StringUtils.isEmpty(oa.getInsExpiredDate()))
					oa.setInsExpiredDate(this.insExpiredMap.get(subFundAcc));
				// 指定交易主体
				AppointedTraderSetting traderSetting = this.fundTraderMap.get(subFundAcc);
				if (traderSetting != null)
					oa.setTraderUserIds(traderSetting.getAppointedTraderIds());
				// 选择的证券账户
				for (TreeItem<PortfolioAccountDistribution> secAcc : getNoZeroItems(acc)) {
					if (!(secAcc.getValue().getSecAcc() instanceof CcsSubSecAccount))
						throw new MException(1, "证券账号错误");
					AccntSecInfo accntSec = new AccntSecInfo();
					accntSec.setAccntId(subFundAcc.getSubAccntId());
					accntSec.setInvestorId(subFundAcc.getInvestId());
					accntSec.setParentId(subFundAcc.getParentId());
					accntSec.setSubParentId(subFundAcc.getParentSubAccntId());
					// 子证券账户
					CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast(secAcc.getValue().getSecAcc());
					accntSec.setSecAccntId(subSecAcc.getSubSecAccntId());
					accntSec.setOrderQty(secAcc.getValue().getCount());
					accntSec.setMarket(subSecAcc.getExchange().getRaw());
					orderQty += secAcc.getValue().getCount();
					accntSecList.add(accntSec);
				}
			}
			// 判断是否有证券明细
			if (!accntSecList.isEmpty()) {
				oa.setAccSecInfoList(accntSecList);
				oa.setOrderQty(orderQty);
				oa.setPostil(this.postil);
				// Amount is computed from the orderQty and price just set on the advice.
				oa.setAmount(getMoney(oa));
				if (accntSecList.isEmpty())
					continue;
				adviceList.add(oa);
			}
		}
		return adviceList;
	}

	/**
	 * 获取选中的account
	 * 
	 * @param tree
	 * @return
	 */
	public List<TreeItem<PortfolioAccountDistribution>> getSelectedItems(
			TreeItem<PortfolioAccountDistribution> tree) {
		// Returns a filtered view over the children that are marked selected.
		return tree.getChildren().filtered(ad -> ad.getValue().isSelected());
	}

	/**
	 * 获取选中且数量非零的account
	 * 
	 * @param tree
	 * @return
	 */
	public List<TreeItem<PortfolioAccountDistribution>> getNoZeroItems(
			TreeItem<PortfolioAccountDistribution> tree) {
		// Like getSelectedItems, but also drops children whose count is 0.
		return tree.getChildren()
				.filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0);
	}

	/**
	 * 获取金额
	 * 
	 * @param item
	 * @return
	 */
	private double getMoney(OrderAdvice item) {
		// XSHG bonds are scaled by 10: quantity 100 at price 101.5 gives 101500, while the same
		// figures on another market give 10150.
		if ("XSHG".equals(item.getMarket()) && "BOND".equals(item.getSecType()))
			return item.getOrderQty() * item.getPrice() * 10;
		return item.getOrderQty() * item.getPrice();
	}

	/**
	 * Builds every entrust under the given root before submitting any. An account type error
	 * therefore throws before anything is sent.
	 */
	public synchronized ObservableList<Boolean> submit(TreeItem<PortfolioAccountDistribution> root)
			throws MException {
		ObservableList<Boolean> returnList = FxUtils.newList();
		List<CcsSingleEntrust> enList = new LinkedList<>();
		// 遍历选中的account
		for (TreeItem<PortfolioAccountDistribution> portf : getSelectedItems(root)) {
			for (TreeItem<PortfolioAccountDistribution> acc : getSelectedItems(portf)) {
				for (TreeItem<PortfolioAccountDistribution> secAcc : getNoZeroItems(acc)) {
					// 创建委托
					CcsSingleEntrust en = createEntrust(acc.getValue().getAcc().getExtAccntId(),
							secAcc.getValue().getSecAcc().getExtSecAccntId());
					en.setFundAccount(acc.getValue().getAcc());
					en.setSecAccount(secAcc.getValue().getSecAcc());
					en.setInvestorId(acc.getValue().getAcc().getInvestId());
					en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());// 投资者证券账户ID
					en.setSide(201);// 买
					en.setQuantity(secAcc.getValue().getCount());
					en.setMarket(getRefItem().getMarket());
					en.setSecType(getRefItem().getType());
					en.setOrderType(50);// 限价
					en.setPrice(getPrice());
					// 账户
					if (!(acc.getValue().getAcc() instanceof CcsSubFundAccount)
							|| !(secAcc.getValue().getSecAcc() instanceof CcsSubSecAccount))
						throw new MException(1, "账号错误");
					CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(acc.getValue().getAcc());
					CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast(secAcc.getValue().getSecAcc());
					en.setPortfolioId(portf.getValue().getPortfolio().getId());
					en.setPortfolioName(portf.getValue().getPortfolio().getName());
					en.setSubAccntId(subFundAcc.getSubAccntId());
					en.setSubSecAccntId(subSecAcc.getSubSecAccntId());
					// 证券
					en.setSec(getRefItem().getCode());
					en.setAppID("130");
					enList.add(en);
				}
			}
		}

		// 成功失败
		for (CcsSingleEntrust en : enList) {
			try {
				// If an instruction is set, its id is attached to each entrust. A non-empty id
				// also requires a resource; when none is found, that entrust is marked false and
				// is not submitted.
				if (instruction.get() != null) {
					en.setInstructionId(instruction.get().getId());
					if (!instruction.get().getId().isEmpty()) {
						// 资源
						Resource resource = resModel.getResource(instruction.get());
						if (resource == null) {
							returnList.add(false);
							continue;
						}
						en.setResourceId(resource.getId());
						// Capacity comes from the instruction's advice total, not from this
						// entrust's quantity.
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

	// 是否可卖过限
	public boolean overLimit = false;

	/**
	 * 账户树提交
	 * 
	 * @throws MException
	 */
	public List<CcsSingleEntrust> getEntrustList() throws MException {
		// 可卖过限 提示
		overLimit = false;

		// overLimit was just reset, so after this returns it reports whether any entrust's count
		// exceeds its can-sell amount. The entrusts are built only, not submitted.
		List<CcsSingleEntrust> enList = new LinkedList<>();
		// 遍历选中的account
		for (TreeItem<PortfolioAccountDistribution> portf : getSelectedItems(getAccDisModel().getRoot())) {
			for (TreeItem<PortfolioAccountDistribution> acc : getSelectedItems(portf)) {
				for (TreeItem<PortfolioAccountDistribution> secAcc : getNoZeroItems(acc)) {
					// 创建委托
					CcsSingleEntrust en = createEntrust(acc.getValue().getAcc().getExtAccntId(),
							secAcc.getValue().getSecAcc().getExtSecAccntId());
					en.setFundAccount(acc.getValue().getAcc());
					en.setSecAccount(secAcc.getValue().getSecAcc());
					en.setInvestorId(acc.getValue().getAcc().getInvestId());
					en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());// 投资者证券账户ID
					en.setSide(201);// 买
					en.setQuantity(secAcc.getValue().getCount());
					en.setCanSell(secAcc.getValue().getCanSell());
					en.setMarket(getRefItem().getMarket());
					en.setSecType(getRefItem().getType());
					en.setPrice(getPrice());
					// For example count 1000 against canSell 800 sets overLimit. The tip text is
					// added only for instruct types "0", "1" and "2".
					if (secAcc.getValue().getCount() > secAcc.getValue().getCanSell()) {
						if ("1".equals(getAccDisModel().getInstructType())
								|| "2".equals(getAccDisModel().getInstructType())
								|| "0".equals(getAccDisModel().getInstructType())) {
							// 可卖过限 卖出 赎回
							en.setTip("超过可申购额度");
						}
						overLimit = true;
					}
					// 价格策略
					if (getPriceStg().getRaw().equals("50")) {
						en.setOrderType(50);// 限价
					}
					// 证券
					en.setSec(getRefItem().getCode());
					en.setSecName(getRefItem().getName());
					en.setAppID("130");
					// 账户
					if (!(acc.getValue().getAcc() instanceof CcsSubFundAccount)
							|| !(secAcc.getValue().getSecAcc() instanceof CcsSubSecAccount))
						throw new MException(1, "账号错误");
					CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(acc.getValue().getAcc());
					CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast(secAcc.getValue().getSecAcc());
					en.setPortfolioId(portf.getValue().getPortfolio().getId());
					en.setPortfolioName(portf.getValue().getPortfolio().getName());
					en.setSubAccntId(subFundAcc.getSubAccntId());
					en.setSubSecAccntId(subSecAcc.getSubSecAccntId());
					enList.add(en);
				}
			}
		}
		return enList;
	}

	/**
	 * 创建委托
	 * 
	 * @param acc 资金账户ID
	 * @param secAcc 证券账户ID
	 * @return
	 */
	public StockSingleEntrust createEntrust(String acc, String secAcc) {
		// All entrusts built in this class come from the injected stock entrust factory.
		return ef.createStockSingle(acc, secAcc);
	}

	/**
	 * 存在选中的证券账户
	 * 
	 * @return
	 */
	public boolean selectedNumValid() {
		// True as soon as any selected security account sits under a selected fund account and
		// portfolio; counts are ignored here.
		for (TreeItem<PortfolioAccountDistribution> item : getSelectedItems(getAccDisModel().getRoot())) {
			for (TreeItem<PortfolioAccountDistribution> subItem : getSelectedItems(item)) {
				for (TreeItem<PortfolioAccountDistribution> secItem : subItem.getChildren()) {
					if (secItem.getValue().isSelected())
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * 证券有效 买入卖出、资金申购不考虑证券类型
	 * 
	 * @return
	 */
	public boolean isValidRef() {
		// With tradeType "OIS" any non-empty security type passes. Otherwise the type must equal
		// tradeType, so "STOCK" accepts only STOCK securities.
		if (getRefItem() == null)
			return false;
		// 有类型
		if (getRefItem().getType().isEmpty())
			return false;

		// 买入，卖出，指令执行不考虑证券类型
		if (getTradeType().equals("OIS"))
			return true;
		// 判断是否是搜索的证券
		else if (!getRefItem().getType().equals(getTradeType()))
			return false;

		return true;
	}

	/**
	 * 获得有效的证券
	 * 
	 * @return
	 */
	public RefItem getValidRef() {
		// Returns refItem itself under exactly the conditions where isValidRef is true, otherwise
		// null.
		RefItem item = getRefItem();
		if (item == null || item.getType().isEmpty())
			return null;
		if (getTradeType().equals("OIS"))
			return item;
		else if (item.getType().equals(getTradeType()))
			return item;
		return null;
	}

	/**
	 * 获取数量非零的证券账户，并校验总数量
	 * 
	 * @return
	 */
	public List<PortfolioAccountDistribution> validSecAcc() {
		// Collects selected non-zero security accounts and sets countValid from their sum. Counts
		// 300 and 0 give one entry, a total of 300 and countValid true; an empty selection gives
		// countValid false.
		List<PortfolioAccountDistribution> list = new LinkedList<>();
		// 遍历投资组合
		int totalcount = 0;
		countValid = true;
		for (TreeItem<PortfolioAccountDistribution> portfo : getSelectedItems(getAccDisModel().getRoot())) {
			// 资金账户
			for (TreeItem<PortfolioAccountDistribution> acc : getSelectedItems(portfo)) {
				// 证券账号
				for (TreeItem<PortfolioAccountDistribution> sec : getSelectedItems(acc)) {
					// 数量非0的账户
					if (sec.getValue().getCount() != 0) {
						list.add(sec.getValue());
						totalcount += sec.getValue().getCount();
					}
				}
			}
		}
		if (totalcount == 0)
			countValid = false;

		return list;
	}

	/*
	 * 指令批注
	 */
	private String postil = "";

	/**
	 * 是否是限价
	 * 
	 * @return
	 */
	public boolean isLimitPrice() {
		// Fixed false here; getLimitOrMarket depends on it.
		return false;
	}

	/**
	 * Starts as a new Instruction, so submit(root) sees a non-null value unless null is set
	 * explicitly.
	 */
	public final ObjectProperty<Instruction> instructionProperty() {
		return this.instruction;
	}

	public final Instruction getInstruction() {
		return this.instructionProperty().get();
	}

	public final void setInstruction(final Instruction instruction) {
		this.instructionProperty().set(instruction);
	}

	/**
	 * Copied into every OrderAdvice built by getOrderAdvices.
	 */
	public String getPostil() {
		return postil;
	}

	public void setPostil(String postil) {
		this.postil = postil;
	}

	/**
	 * Starts true and changes only when validSecAcc runs.
	 */
	private boolean countValid = true;

	public Boolean isCountValid() {
		return countValid;
	}
}
