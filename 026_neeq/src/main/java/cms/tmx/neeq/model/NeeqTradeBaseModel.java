/*
 * Drives the NEEQ trade panel. In init, JavaFX properties for security, side, price, count, money
 * and the chosen strategy nodes are wired to listeners, and each change is pushed into the
 * injected account tree (accTreeModel) and the prices and per-account counts are worked out again.
 * Prices come from mktItem, which mktMng fills, and the price mode picks which quote is used.
 * Counts come from the count field, or, for the proportional strategies, from the total that the
 * tree's allocation returns. The selected tree nodes then become single entrusts (submit),
 * execution tasks on an existing instruction (submit with an instruction), or new-instruction
 * requests tied to the workflow template chosen per investor (submitAdvice). init must run before
 * any setter and create builds the tree; nothing here listens to the security property itself, so
 * onSecChange must be called after the security changes.
 */
package cms.tmx.neeq.model;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Result;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.WorkflowOptEnum;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.entity.web.workflow.WorkflowTemplate;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.base.AccountId;
import cms.tmx.http.instruction.api.InstructionServiceApi;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.http.instruction.dto.ExecTask;
import cms.tmx.http.instruction.dto.ExecuteTaskReq;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.http.instruction.dto.NewInstructionReq;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.instruction.dto.TaskArgument;
import cms.tmx.http.query.TimeInForce;
import cms.tmx.http.workflow.api.WorkflowServiceApi;
import cms.tmx.http.workflow.dto.TaskLog;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.neeq.factory.NeeqSingleEntrustFactory;
import cms.tmx.utils.MarketUtils;

import cmx.tmx.data.IMarketDataMng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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

/**
 * 新三板交易面板模型（下单、指令、建议、审批、执行共用）.
 * Holds the panel's security, side, price modes and count modes, keeps the account tree
 * (NeeqAccountDistributionModel) in step with them, and turns the selected accounts into orders
 * (place panel), instruction tasks (execute panel) or new instructions (instruction and advice
 * panels). Price modes (cstr_price_type): 50 limit, 49 market (sent with the protected price), 0 a
 * bid/ask level (instr_handicap, -10 sell ten to 10 buy ten), 99 after hours.
 */
@Creatable
public class NeeqTradeBaseModel extends MxModel {

	private static final Logger logger = LogManager.getLogger(NeeqTradeBaseModel.class);

	/**
	 * getValidRef accepts only a ref item whose market equals this value.
	 */
	private static final String MARKET = "NEEQ";

	/** 新三板委托的渠道与市场指标（当日委托查询按此取回） */
	private static final String APPL_ID = "800";

	private final StringProperty security = new SimpleStringProperty("");
	private final StringProperty name = new SimpleStringProperty("");
	private final BooleanProperty buy = new SimpleBooleanProperty(true);
	private final DoubleProperty price = new SimpleDoubleProperty();
	/**
	 * In market mode this value, not price, is the order price for the tree, the money-to-count
	 * step, entrusts and order amounts.
	 */
	private final DoubleProperty priceProtected = new SimpleDoubleProperty();
	private final LongProperty count = new SimpleLongProperty();
	/**
	 * A percentage; init binds it times 0.01 into the tree's percent property, so 50 reaches the
	 * tree as 0.5.
	 */
	private final DoubleProperty countPer = new SimpleDoubleProperty();
	private final DoubleProperty money = new SimpleDoubleProperty();
	private final ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();
	private final ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>();
	private final ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();
	private final ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<>();
	private final ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<>();
	private final ObjectProperty<MxNode> priceTypeMktStg = new SimpleObjectProperty<>();
	private final ObjectProperty<MxNode> priceTypeBidAskStg = new SimpleObjectProperty<>();
	private final ObjectProperty<MxNode> priceTypeAfterHours = new SimpleObjectProperty<>();
	private final BooleanProperty autoSlice = new SimpleBooleanProperty(false);
	private final LongProperty sliceSize = new SimpleLongProperty();

	/**
	 * Creates the MxNode strategy nodes in load.
	 */
	@Inject
	private MObjFactory of;
	@Inject
	private IMarketDataMng mktMng;
	@Inject
	protected NeeqAccountDistributionModel accTreeModel;
	@Inject
	protected NeeqSingleEntrustFactory ef;
	@Inject
	private InstructionServiceApi insApi;
	@Inject
	private WorkflowServiceApi workflowApi;
	@Inject
	private HttpBaseApi baseApi;

	/**
	 * Filled for the current security by mktMng.dye in onSecChange; supplies the ref item, limit
	 * prices, quotes and last/close prices.
	 */
	protected MarketItem mktItem;

	/** 配单指令 */
	private ObSimpleInstruction instruction = new ObSimpleInstruction();

	/** 按投资者编号选定的指令流模板 */
	private Map<String, WorkflowTemplate> workFlowAccountMap = new HashMap<>();

	@PostConstruct
	public void init() {
		mktItem = mktMng.createItem(10);
		// Binding makes the tree's security and side follow this model; after this the tree's own
		// properties can't be set directly.
		accTreeModel.securityProperty().bind(security);
		accTreeModel.buyProperty().bind(buy);
		buy.addListener(ob -> onBsChange());

		// Each listener is attached before the first value is set, so the tree gets every
		// initial strategy.
		countStg.addListener(ob -> onCountStgChange());
		// Reshapes the loaded count node's options to the initial side (buy) and sets it, which
		// already fires onCountStgChange.
		countStgBuy(load("trade_count_stg", "1"));
		MxNode node = load("acc_dist_mode", "1");
		// buy starts true and distribution option 3 exists only for selling; onBsChange adds it
		// back for sells.
		node.removeNode("3");
		distStg.addListener(ob -> {
			accTreeModel.setDistStg(getDistStg().getRaw());
			calCountDistribution();
		});
		setDistStg(node);
		// 账户过滤改变时自定义账户个数重置为有效账户个数
		accFilterStg.addListener(ob -> {
			accTreeModel.setAccFilterStg(getAccFilterStg().getRaw());
			// A new account filter resets the custom security-account count to the tree's
			// effective count.
			accTreeModel.setCustomSecAccCount(accTreeModel.getEffectiveSecAccCount());
		});
		setAccFilterStg(load("acc_count_filter", "1"));

		setPriceStg(load(MxDict.CSTR_PRICE_TYPE, "50"));
		// This listener is attached after the saved mode is set, so loading a limit mode doesn't
		// zero the price through onPriceStgChange.
		priceStg.addListener(ob -> onPriceStgChange());
		setPriceTypeLimitedStg(load(MxDict.CSTR_PRICE_TYPE_LIMITED, "1"));
		// Trims the limited-price options to the buy side before the node is used.
		limitStgSide();
		setPriceTypeBidAskStg(load("instr_handicap", "-1"));
		priceTypeBidAskStg.addListener(ob -> onPriceStgChange());
		// 新三板市价: SH1 至 SH4 (see MarketUtils.getNeeqMarketPriceType)
		node = load(MxDict.CSTR_PRICE_TYPE_MKT, "SH1");
		// Whatever was stored, the market node ends up with exactly SH1 to SH4 as options.
		node.removeOthers("SH1");
		node.addNode("SH2");
		node.addNode("SH3");
		node.addNode("SH4");
		setPriceTypeMktStg(node);
		setPriceTypeAfterHours(load(MxDict.CSTR_PRICE_TYPE_AFTER_HOURS, "1"));

		count.addListener(ob -> onCountChange());
		price.addListener(ob -> onPriceChange());
		priceProtected.addListener(ob -> onPriceChange());
		accTreeModel.moneyProperty().bind(money);
		money.addListener(ob -> onMoneyChange());
		accTreeModel.percentProperty().bind(Bindings.multiply(0.01, countPer));
		countPer.addListener(ob -> calCountDistribution());
		// Any change reported by the tree (selection, filter, custom counts) reruns the
		// allocation.
		accTreeModel.changedProperty().addListener(ob -> calCountDistribution());
	}

	/**
	 * Each strategy node comes from the factory, loaded by its settings key with raw as the
	 * default choice.
	 */
	private MxNode load(String key, String raw) {
		return of.create(MxNode.class).load(key, raw);
	}

	/**
	 * 创建账户树（面板类型：0 指令，1 建议，2 审批，3 执行，4 下单）. A failure is logged and the
	 * tree stays as it was.
	 */
	public void create(String instructType) {
		accTreeModel.setInstructType(instructType);
		try {
			accTreeModel.create();
		} catch (MException | Exception e) {
			logger.error("创建新三板账户树出错", e);
		}
	}

	/** 证券改变后调用: 行情、名称、账户过滤、交易单位和按报价方式取价 */
	public void onSecChange() {
		mktMng.dye(mktItem);
		// The name changes only for a valid security that isn't stopped; otherwise the old name
		// stays.
		if (isValidRef() && !mktItem.getStop().getValue()) {
			setName(mktItem.getRefItem().getName());
		}
		filterAcc();
		// Trading unit is the ref's buy unit, or 100 when there is no valid NEEQ ref.
		accTreeModel.setUnit(isValidRef() ? getValidRef().getBuyUnit() : 100);
		accTreeModel.setUnitConvert(1);
		// Limit mode keeps its price; the other modes fetch a fresh quote for the new security.
		setModePrice();
	}

	/** 过滤账户: 无效证券时清空可买可卖 */
	public void filterAcc() {
		// A null ref is passed when the security isn't valid, so the tree drops the old one.
		accTreeModel.setRefItem(getValidRef());
		if (isValidRef()) {
			accTreeModel.calAccountCanBuy();
			accTreeModel.calAccountCanSell();
		} else {
			accTreeModel.clearCanBuySell(accTreeModel.getRoot());
		}
		// The tree's own filter runs in both branches, after can-buy/can-sell are worked out or
		// cleared.
		accTreeModel.filterAcc();
	}

	private void onBsChange() {
		countStgBuy(getCountStg());
		// the same node with another raw fires no change
		onCountStgChange();
		if (isBuy()) {
			// Mutating the distribution node fires no distStg listener; it only changes which
			// options the view offers.
			getDistStg().removeNode("3");
		} else {
			getDistStg().addNode("3");
		}
		limitStgSide();
		// Switching side moves a market price between the up-limit and down-limit price.
		setMktPrice();
		filterAcc();
	}

	/** 买入: 按数量、按资产比例、按可买比例、按金额；卖出以按可卖比例代替按可买比例 */
	private void countStgBuy(MxNode node) {
		String old = node.getRaw();
		node.removeOthers("1");
		node.addNode(isBuy() ? "3" : "4");
		node.addNode("5");
		node.addNode("2");
		// Only the side-bound choice is carried over: raw "3" on a switch to sell becomes "4";
		// raws "1", "2" and "5" stay as they were.
		node.setRaw("3".equals(old) || "4".equals(old) ? (isBuy() ? "3" : "4") : old);
		setCountStg(node);
	}

	/** 限价方式: 买入可选上限价，卖出可选下限价；指定价与不限价两边都有 */
	private void limitStgSide() {
		MxNode node = getPriceTypeLimitedStg();
		String old = node.getRaw();
		node.removeOthers("2");
		node.addNode(isBuy() ? "1" : "4");
		node.addNode("3");
		// Example: up limit "1" becomes down limit "4" when switching to sell; specify "2" and
		// unlimited "3" are kept.
		node.setRaw("1".equals(old) || "4".equals(old) ? (isBuy() ? "1" : "4") : old);
		setPriceTypeLimitedStg(node);
	}

	private void onCountStgChange() {
		accTreeModel.setCountStg(getCountStg().getRaw());
		// The by-money strategy gets its count from money, and that count then reaches the tree
		// through the count listener.
		if (getCountStg().is("5")) {
			onMoneyChange();
		} else {
			calCountDistribution();
		}
	}

	private void onCountChange() {
		// The root node's count is updated even when it is zero, before the early return.
		accTreeModel.getRoot().getValue().setCount(getCount());
		// Zero clears every account's count and skips allocation.
		if (getCount() == 0) {
			accTreeModel.clearCount(accTreeModel.getRoot());
			return;
		}
		calCountDistribution();
		// 执行面板的账户树按指令填充（非活动），数量仍需分配
		if (!accTreeModel.isActive() && "3".equals(accTreeModel.getInstructType())) {
			accTreeModel.allocateCount();
		}
	}

	private void onPriceStgChange() {
		// The count strategy raw is pushed again so the tree's calculations match the new price
		// mode.
		accTreeModel.setCountStg(getCountStg().getRaw());
		if (isLimitPrice()) {
			// Entering limit mode clears the price so the user enters one; the other modes take a
			// quote.
			setPrice(0d);
		} else {
			setModePrice();
		}
	}

	/** 按报价方式取价（市价、盘口价、盘后定价；限价不变） */
	private void setModePrice() {
		// Each setter acts only in its own mode, so at most one of them changes the price.
		setMktPrice();
		setBidAskPrice();
		setAfterHoursPrice();
	}

	/** 价格或保护价改变: 账户树按委托价（市价为保护价）重算可买与数量 */
	private void onPriceChange() {
		accTreeModel.setPrice(getOrderPrice());
		filterAcc();
		// Strategies "1" and "4" keep their counts on a price change; only the can-buy amounts are
		// worked out again.
		if (getCountStg().is("1") || getCountStg().is("4")) {
			accTreeModel.calCanBuy();
			return;
		}
		// A zero order price clears counts and can-buy, except in limit mode with the unlimited
		// type, where no price is needed.
		if (getOrderPrice() == 0d && !isUnlimited()) {
			accTreeModel.clearCount(accTreeModel.getRoot());
			accTreeModel.clearCanBuy(accTreeModel.getRoot());
			return;
		}
		if (getCountStg().is("5")) {
			onMoneyChange();
		} else {
			calCountDistribution();
		}
	}

	/** 按金额: 数量为金额除以委托价，向下取整到交易单位 */
	private void onMoneyChange() {
		if (!getCountStg().is("5")) {
			return;
		}
		int unit = accTreeModel.getUnit();
		// Count is money divided by order price, rounded down to whole units. Example: money
		// 10000, price 3.3, unit 100 gives 3030.3, then 3030, then 30 units, so 3000. A zero price
		// or unit gives 0.
		setCount(getOrderPrice() > 0d && unit > 0 ? (long) (getMoney() / getOrderPrice()) / unit * unit : 0L);
	}

	protected void calCountDistribution() {
		if (!isValidRef()) {
			// Without a valid NEEQ security no account keeps a count.
			accTreeModel.clearCount(accTreeModel.getRoot());
			return;
		}
		long total = accTreeModel.allocateCount();
		// 按比例的策略由分配结果得出总数量
		if (getCountStg().is("2") || getCountStg().is("3") || getCountStg().is("4")) {
			// A changed total fires onCountChange, which allocates again; setting the same total
			// again fires no change, so that pass ends the chain.
			setCount(total);
		}
	}

	/** 市价: 买入取涨停价，卖出取跌停价 */
	public void setMktPrice() {
		// Without a valid ref, or in another mode, the price is left as it is.
		if (isMktPrice() && isValidRef()) {
			setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
		}
	}

	/**
	 * 盘口价: the quote at the chosen level (positive: bids, negative: asks), walking toward level
	 * one until a price turns up; else the latest price, or the close when there is none.
	 */
	public void setBidAskPrice() {
		if (!isBidAskPrice()) {
			return;
		}
		// Throws NumberFormatException if the level node's raw isn't an integer.
		int raw = Integer.parseInt(getPriceTypeBidAskStg().getRaw());
		double p = 0d;
		// Example: raw -3 tries sell levels 3, 2 and 1 (indexes 2, 1, 0) until one is above zero.
		// Raw 0, or a level beyond ±10, skips the loop and uses lastPrice.
		for (int i = Math.abs(raw); p <= 0d && i > 0 && i <= 10; i--) {
			p = raw > 0 ? mktItem.getBuyPrice(i - 1) : mktItem.getSellPrice(i - 1);
		}
		setPrice(p > 0d ? p : lastPrice());
	}

	/** 盘后定价: 最新价，无最新价时取昨收 */
	private void setAfterHoursPrice() {
		if (isAfterHoursPrice()) {
			setPrice(lastPrice());
		}
	}

	private double lastPrice() {
		// Uses the close price when there is no latest price (zero).
		return mktItem.getNowPrice() == 0d ? mktItem.getClosePrice() : mktItem.getNowPrice();
	}

	/** 委托价: 市价委托为保护价，其余为价格 */
	private double getOrderPrice() {
		return isMktPrice() ? getPriceProtected() : getPrice();
	}

	public void setPstAcct(String secAcc, String mkt) {
		// The previous selection is cleared, so only the given security account stays selected.
		accTreeModel.clearSelect();
		accTreeModel.selectSecAcc(secAcc, mkt);
	}

	/**
	 * One entrust per selected security account with a count, under a selected fund account:
	 * side 49 buy / 50 sell, order type from the price mode (a bid/ask level is a limit order
	 * with its level in plateLevels), market orders with the protected price and the NEEQ market
	 * type's time in force and levels. isOrder is not read.
	 */
	public List<NewCcsSingleEntrust> getEntrustList(boolean isOrder) {
		List<NewCcsSingleEntrust> list = new LinkedList<>();
		RefItem ref = getValidRef();
		// Without a valid ref no entrust is built, whatever is selected in the tree.
		if (ref == null) {
			return list;
		}
		// Only selected fund accounts, and beneath them only selected security accounts with a
		// non-zero count, produce entrusts.
		for (TreeItem<CcsAccountDistribution> acc : accTreeModel.getRoot().getChildren()
				.filtered(ad -> ad.getValue().isSelected())) {
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren()
					.filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
				// The factory is given the fund account's new cash id and the security account's
				// external id; the other fields are filled in below.
				NewCcsSingleEntrust en = ef.createNewCcsSingle(acc.getValue().getAcc().getNewCashAccntId(),
						secAcc.getValue().getSecAcc().getExtSecAccntId());
				en.setFundAccount(acc.getValue().getAcc());
				en.setSecAccount(secAcc.getValue().getSecAcc());
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());
				en.setSide(getSide().getValue());
				en.setQuantity(secAcc.getValue().getCount());
				en.setCanSell(secAcc.getValue().getCanSell());
				en.setSec(ref.getCode());
				en.setSecName(ref.getName());
				en.setMarket(ref.getMarket());
				en.setSecType(ref.getType());
				en.setLevelInfo(ref.getLevelInfo());
				en.setMatchType(ref.getTransferMethodCode());
				en.setApplId(APPL_ID);
				en.setMarketIndicate(BsDict.COMMON_STOCK);
				en.setMarketGroup(MarketUtils.findMarketGrp(ref.getMarket()));
				// The protected price in market mode, otherwise the panel price.
				en.setPrice(getOrderPrice());
				// Example: bid/ask level -3 is sent as order type 50 with plateLevels -3; market
				// mode sends 49 and after hours 99, taken straight from the price node's raw.
				if (isBidAskPrice()) {
					en.setOrderType(50);
					en.setPlateLevels(Integer.parseInt(getPriceTypeBidAskStg().getRaw()));
				} else {
					en.setOrderType(Integer.parseInt(getPriceStg().getRaw()));
				}
				// Time in force and max levels are set only for market orders, from the SH1 to SH4
				// choice.
				if (isMktPrice()) {
					en.setTif(getMktTif().getValue());
					en.setMaxLevels(getMktLevels());
				}
				list.add(en);
			}
		}
		return list;
	}

	/** 下单: 每笔委托单独提交，失败记入结果后继续 */
	public synchronized Result submit(TreeItem<CcsAccountDistribution> root) {
		Result result = new Result();
		// Every entrust is sent on its own; one failure is recorded in the result and the loop
		// goes on to the next.
		for (NewCcsSingleEntrust en : getEntrustList(true)) {
			try {
				en.newOrderSingle();
				result.operate(true);
			} catch (MException e) {
				fail(result, "提交错误", e.getCode() + "：" + e.getMessage(), e);
			} catch (Exception e) {
				fail(result, "提交错误", e.getMessage(), e);
			}
		}
		return result;
	}

	/** 执行: 每笔委托作为指令的执行任务提交，并记入指令流日志 */
	public synchronized Result submit(TreeItem<CcsAccountDistribution> root, ObSimpleInstruction ins) {
		Result result = new Result();
		// One ExecuteTaskReq per entrust, each holding a single task with a single argument for
		// that account pair.
		for (NewCcsSingleEntrust en : getEntrustList(true)) {
			try {
				AccountId accountId = new AccountId();
				accountId.setCashAccntId(en.getAcc());
				accountId.setSecAccntId(en.getSecAcc());
				TaskArgument arg = new TaskArgument();
				arg.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
				arg.setType("type.googleapis.com/proto.instruction.TaskArgument");
				arg.setAccountId(accountId);
				// The instrument comes from the instruction's order detail, not from the panel's
				// ref item.
				arg.setInstrument(ins.getOrderDetail().getInstrument());
				arg.setSide(getSide());
				arg.setOrderQty(en.getQuantity());
				// The entrust price, so in market mode this is the protected price.
				arg.setPrice(en.getPrice());
				ExecTask task = new ExecTask();
				task.setInstructionId(ins.getId());
				task.setArgument(Arrays.asList(arg));
				ExecuteTaskReq req = new ExecuteTaskReq();
				req.setInstructionId(ins.getId());
				req.getTask().add(task);
				insApi.execInstructionTask(req);
				result.operate(true);
				// The workflow log is written only after a successful execution; logExecution
				// handles its own failure.
				logExecution(ins);
			} catch (MException e) {
				fail(result, "执行错误", e.getCode() + "：" + e.getMessage(), e);
			}
		}
		return result;
	}

	/** 记入指令流日志（执行节点）；记录失败只写日志，不改变执行结果 */
	private void logExecution(ObSimpleInstruction ins) {
		TaskLog log = new TaskLog();
		// The instruction's entry id serves as the workflow id of the log.
		log.setWorkflowId(ins.getEntryId());
		log.setOpUser(baseApi.getBaseApi().getUserId());
		log.setOperate(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId);
		// The node is taken from the first task that allows the common execute action; if there is
		// none, node id and name stay unset.
		for (WorkflowTask task : ins.getWorkflowTasks()) {
			if (task.getPermissibleList().contains(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId)) {
				log.setNodeId(task.getNode().getNodeId());
				log.setNodeName(task.getNode().getNodeName());
				break;
			}
		}
		try {
			workflowApi.recordTaskLog(log);
		} catch (MException e) {
			logger.error("新三板指令执行日志记录失败", e);
		}
	}

	private static void fail(Result result, String what, String reason, Throwable e) {
		result.operate(false);
		// Example: "\n提交错误：<code>：<message>" is added to the reason, so a result with several
		// failures lists one per line.
		result.getReason().append("\n").append(what).append("：").append(reason);
		logger.error("新三板" + what + reason, e);
	}

	/** 指令/建议: 每个选中且选定了指令流的资金账户一条指令；提交后清空所选指令流 */
	public synchronized Result submitAdvice() throws MException {
		Result result = new Result();
		// One request per fund account with a chosen template; each is sent on its own, and a
		// failure doesn't stop the rest.
		for (NewInstructionReq req : getOrderAdvices()) {
			try {
				insApi.newInstruction(req);
				result.operate(true);
			} catch (MException e) {
				fail(result, "提交错误", e.getCode() + "：" + e.getMessage(), e);
			}
		}
		// The map is cleared even when some requests failed, so templates must be chosen again
		// before the next submit.
		workFlowAccountMap.clear();
		return result;
	}

	/**
	 * The new-instruction requests: the order detail in the form the instruction panels read back
	 * (ordType from the price mode, priceRestriction the limit or after-hours type, plateLevels
	 * the bid/ask level, tif and levels of a market order) and one AccntSecInfo per security
	 * account with a count.
	 */
	public List<NewInstructionReq> getOrderAdvices() {
		List<NewInstructionReq> reqs = new LinkedList<>();
		RefItem ref = getValidRef();
		if (ref == null) {
			return reqs;
		}
		for (TreeItem<CcsAccountDistribution> acc : accTreeModel.getRoot().getChildren()
				.filtered(ad -> ad.getValue().isSelected())) {
			// Templates are found by investor id; a selected fund account without one is skipped.
			WorkflowTemplate flow = workFlowAccountMap.get(acc.getValue().getAcc().getInvestId());
			if (flow == null) {
				continue;
			}
			Instruction<SimpleDetail> ins = new Instruction<>();
			ins.setName(ref.getName());
			ins.setType("SimpleDetail");
			ins.setFlowAttrId(flow.getInstanceId());
			ins.setProductId(acc.getValue().getAcc().getProductId());
			// Each freeze or auto-approve flag is set only when the template node's value is
			// exactly "1".
			if ("1".equals(flow.getNode().getFrozenCapital())) {
				ins.setDoFreezeCash();
			}
			if ("1".equals(flow.getNode().getFrozenVouchers())) {
				ins.setDoFreezeSec();
			}
			if ("1".equals(flow.getNode().getFastApprove())) {
				ins.setDoAutoApprove();
			}
			Instrument instrument = new Instrument();
			instrument.setSecurityId(ref.getCode());
			instrument.setSymbol(ref.getName());
			instrument.setMarket(ref.getMarket());
			instrument.setMarketGroup(MarketUtils.findMarketGrp(ref.getMarket()));
			instrument.setApplId(APPL_ID);
			instrument.setMarketIndicator(BsDict.COMMON_STOCK);
			instrument.setSecurityType(ref.getType());
			instrument.setSecurityGroup(ref.getLevelInfo());
			instrument.setCurrencyId("CNY");

			SimpleDetail detail = new SimpleDetail();
			detail.setType(ObSimpleInstruction.TYPE);
			detail.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
			detail.setInstrument(instrument);
			detail.setSide(getSide());
			// The order type comes straight from the price mode raw (50, 49, 0 or 99).
			detail.setOrdType(OrdType.get(getPriceStg().getRaw()));
			// Always the panel price; in market mode the protected price goes into stopPrice
			// instead.
			detail.setPrice(getPrice());
			if (isLimitPrice()) {
				detail.setPriceRestriction(Integer.valueOf(getPriceTypeLimitedStg().getRaw()));
			} else if (isBidAskPrice()) {
				detail.setPlateLevels(Integer.valueOf(getPriceTypeBidAskStg().getRaw()));
			} else if (isAfterHoursPrice()) {
				detail.setPriceRestriction(Integer.valueOf(getPriceTypeAfterHours().getRaw()));
			} else {
				detail.setStopPrice(getPriceProtected());
				detail.setTif(getMktTif());
				detail.setMaxPriceLevels(getMktLevels());
			}
			List<AccntSecInfo> infos = new ArrayList<>();
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren()
					.filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
				AccountId accountId = new AccountId();
				accountId.setCashAccntId(acc.getValue().getAcc().getNewCashAccntId());
				accountId.setSecAccntId(secAcc.getValue().getSecAcc().getExtSecAccntId());
				AccntSecInfo info = new AccntSecInfo();
				info.setAccountId(accountId);
				info.setOrderQty(secAcc.getValue().getCount());
				// Amount uses the order price. Example: 1000 shares at a protected price of 2.5 in
				// market mode give 2500.
				info.setOrderAmount(secAcc.getValue().getCount() * getOrderPrice());
				infos.add(info);
			}
			detail.setAccntSecInfo(infos);
			ins.setDetail(detail);
			NewInstructionReq req = new NewInstructionReq();
			req.setInstruction(ins);
			reqs.add(req);
		}
		return reqs;
	}

	/** 新三板市价类型的有效期: SH1 66, SH2 51, SH3/SH4 48 (MarketUtils.getNeeqMarketPriceType) */
	private TimeInForce getMktTif() {
		switch (getPriceTypeMktStg().getRaw()) {
			case "SH1":
				return TimeInForce.TIF_GFD;
			case "SH2":
				return TimeInForce.TIF_IOC;
			default:
				return TimeInForce.TIF_DAY;
		}
	}

	/** 新三板市价类型的档位: SH1/SH2 五档, SH3 一档, SH4 零档 */
	private int getMktLevels() {
		switch (getPriceTypeMktStg().getRaw()) {
			case "SH3":
				return 1;
			case "SH4":
				return 0;
			default:
				return 5;
		}
	}

	public Side getSide() {
		return isBuy() ? Side.SIDE_BUY : Side.SIDE_SELL;
	}

	public final MarketItem getMI() {
		return mktItem;
	}

	/** 有效证券: 有类型的新三板挂牌证券 */
	public boolean isValidRef() {
		return getValidRef() != null;
	}

	public RefItem getValidRef() {
		RefItem item = mktItem.getRefItem();
		// Null for no ref, a ref with an empty type, or a ref outside the NEEQ market.
		if (item == null || item.getType().isEmpty() || !MARKET.equals(item.getMarket())) {
			return null;
		}
		return item;
	}

	private boolean isType(String type) {
		// False whenever there is no valid ref, so these type checks never see a foreign security.
		return isValidRef() && type.equals(getValidRef().getType());
	}

	public boolean isBond() {
		return isType("BOND");
	}

	/** 新三板没有上交所债券 */
	public boolean isSHbond() {
		return false;
	}

	public boolean isStock() {
		return isType("STOCK");
	}

	public boolean isFund() {
		return isType("FUND");
	}

	private boolean isPriceStg(String raw) {
		// The null check guards calls made before init has set a price mode.
		return getPriceStg() != null && getPriceStg().is(raw);
	}

	public boolean isLimitPrice() {
		return isPriceStg("50");
	}

	public boolean isMktPrice() {
		return isPriceStg("49");
	}

	public boolean isBidAskPrice() {
		return isPriceStg("0");
	}

	public boolean isAfterHoursPrice() {
		return isPriceStg("99");
	}

	private boolean isLimited(String raw) {
		// The limited types apply only in limit mode; in any other mode all four checks are false.
		return isLimitPrice() && getPriceTypeLimitedStg() != null && getPriceTypeLimitedStg().is(raw);
	}

	/** 上限价 */
	public boolean isUpLimit() {
		return isLimited("1");
	}

	/** 指定价 */
	public boolean isSpecify() {
		return isLimited("2");
	}

	/** 不限价 */
	public boolean isUnlimited() {
		return isLimited("3");
	}

	/** 下限价 */
	public boolean isDownLimit() {
		return isLimited("4");
	}

	public NeeqAccountDistributionModel getAccDisModel() {
		return accTreeModel;
	}

	public ObSimpleInstruction getInstruction() {
		return instruction;
	}

	public void setInstruction(ObSimpleInstruction instruction) {
		this.instruction = instruction;
	}

	/**
	 * Returns the live map, which submitAdvice clears after sending.
	 */
	public Map<String, WorkflowTemplate> getWorkFlowAccountMap() {
		return workFlowAccountMap;
	}

	public void setWorkFlowAccountMap(Map<String, WorkflowTemplate> workFlowAccountMap) {
		this.workFlowAccountMap = workFlowAccountMap;
	}

	// properties

	public final StringProperty securityProperty() { return security; }
	public final String getSecurity() { return security.get(); }
	public final void setSecurity(String value) { security.set(value); }

	public final StringProperty nameProperty() { return name; }
	public final String getName() { return name.get(); }
	public final void setName(String value) { name.set(value); }

	public final BooleanProperty buyProperty() { return buy; }
	public final boolean isBuy() { return buy.get(); }
	public final void setBuy(boolean value) { buy.set(value); }

	public final DoubleProperty priceProperty() { return price; }
	public final double getPrice() { return price.get(); }
	public final void setPrice(double value) { price.set(value); }

	public final DoubleProperty priceProtectedProperty() { return priceProtected; }
	public final double getPriceProtected() { return priceProtected.get(); }
	public final void setPriceProtected(double value) { priceProtected.set(value); }

	public final LongProperty countProperty() { return count; }
	public final long getCount() { return count.get(); }
	public final void setCount(long value) { count.set(value); }

	public final DoubleProperty countPerProperty() { return countPer; }
	public final double getCountPer() { return countPer.get(); }
	public final void setCountPer(double value) { countPer.set(value); }

	public final DoubleProperty moneyProperty() { return money; }
	public final double getMoney() { return money.get(); }
	public final void setMoney(double value) { money.set(value); }

	public final ObjectProperty<MxNode> priceStgProperty() { return priceStg; }
	public final MxNode getPriceStg() { return priceStg.get(); }
	public final void setPriceStg(MxNode value) { priceStg.set(value); }

	public final ObjectProperty<MxNode> countStgProperty() { return countStg; }
	public final MxNode getCountStg() { return countStg.get(); }
	public final void setCountStg(MxNode value) { countStg.set(value); }

	public final ObjectProperty<MxNode> distStgProperty() { return distStg; }
	public final MxNode getDistStg() { return distStg.get(); }
	public final void setDistStg(MxNode value) { distStg.set(value); }

	public final ObjectProperty<MxNode> accFilterStgProperty() { return accFilterStg; }
	public final MxNode getAccFilterStg() { return accFilterStg.get(); }
	public final void setAccFilterStg(MxNode value) { accFilterStg.set(value); }

	public final ObjectProperty<MxNode> priceTypeLimitedStgProperty() { return priceTypeLimitedStg; }
	public final MxNode getPriceTypeLimitedStg() { return priceTypeLimitedStg.get(); }
	public final void setPriceTypeLimitedStg(MxNode value) { priceTypeLimitedStg.set(value); }

	public final ObjectProperty<MxNode> priceTypeMktStgProperty() { return priceTypeMktStg; }
	public final MxNode getPriceTypeMktStg() { return priceTypeMktStg.get(); }
	public final void setPriceTypeMktStg(MxNode value) { priceTypeMktStg.set(value); }

	public final ObjectProperty<MxNode> priceTypeBidAskStgProperty() { return priceTypeBidAskStg; }
	public final MxNode getPriceTypeBidAskStg() { return priceTypeBidAskStg.get(); }
	public final void setPriceTypeBidAskStg(MxNode value) { priceTypeBidAskStg.set(value); }

	public final ObjectProperty<MxNode> priceTypeAfterHoursProperty() { return priceTypeAfterHours; }
	public final MxNode getPriceTypeAfterHours() { return priceTypeAfterHours.get(); }
	public final void setPriceTypeAfterHours(MxNode value) { priceTypeAfterHours.set(value); }

	public final BooleanProperty autoSliceProperty() { return autoSlice; }
	public final boolean isAutoSlice() { return autoSlice.get(); }
	public final void setAutoSlice(boolean value) { autoSlice.set(value); }

	public final LongProperty sliceSizeProperty() { return sliceSize; }
	public final long getSliceSize() { return sliceSize.get(); }
	public final void setSliceSize(long value) { sliceSize.set(value); }
}
