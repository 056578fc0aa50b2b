/*
 * Holds the state behind an order entry panel as JavaFX properties: security, side, price, count,
 * money, percentage and a set of MxNode choice lists. It keeps an injected account distribution
 * tree (accTreeModel) in step with that state. init binds several of these properties into the
 * tree model and attaches listeners, so edits to price, count, money, percentage or a strategy
 * recompute the price or spread the quantity across the selected fund and security accounts.
 * onSecChange must be called after each security change; it re-points the shared quote item
 * mktItem and refreshes accounts, choice lists, unit and price. Three paths read the tree:
 * submit(root) sends one direct order per allocated security account, submit(ins) runs instruction
 * tasks and logs a workflow step, and submitAdvice creates instructions, which needs setWorkFlow
 * to have filled workFlowAccountMap first because accounts without a template there are skipped.
 */
package cms.tmx.instructions.models.regular;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.risk.IRiskCheckApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.datatype.proto.unify_risk.PRiskConstants;
import cms.tmx.datatype.proto.unify_risk.PUnifyRiskService;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateReq;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateResp;
import cms.tmx.entity.web.workflow.Node;
import cms.tmx.entity.web.workflow.TaskLog;
import cms.tmx.entity.web.workflow.WorkflowBusinessType;
import cms.tmx.entity.web.workflow.WorkflowOptEnum;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.entity.web.workflow.WorkflowTemplate;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.strategy.api.AbroadFutServiceApi;
import cms.tmx.http.api.strategy.dto.MatchType;
import cms.tmx.http.api.strategy.dto.NewOrdersSingle;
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
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.neeq.view.NeeqSelectWorkflowDialog;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.ResourceModel;
import cms.tmx.trade.api.ITradeModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.SingleEntrust;
import cms.tmx.trade.message.MessagePromptMng;
import cms.tmx.trade.models.CcsEntrustSplitModel;
import cms.tmx.utils.MarketUtils;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import cmx.tmx.data.INewRefMng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 *   (ABROAD FUTURES ACCOUNT INSTRUCTIONS' BASE CLASS)
 *
 */
@Creatable
public class InstAbroadFutBaseModel  implements ITradeModel{

	/**
	 * Bound into the distribution model's normal property in init; onCountChange and onPriceChange
	 * skip all their work while this is false.
	 */
	public BooleanProperty normal = new SimpleBooleanProperty(true);
	// 证券代码
	private StringProperty security = new SimpleStringProperty("");
	// 证券名称
	private StringProperty name = new SimpleStringProperty("");
	// 买卖
	public IntegerProperty buy = new SimpleIntegerProperty();
	// 价格
	private DoubleProperty price = new SimpleDoubleProperty();
	// 市价保护价
	private DoubleProperty priceProtected = new SimpleDoubleProperty();
	// 买卖数量
	private LongProperty count = new SimpleLongProperty();
	// 委托价格
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<MxNode>();
	// 委托数量
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<MxNode>();
	// 分单策略
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<MxNode>();
	// 账户筛选
	private ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<MxNode>();
	// 方向
	private ObjectProperty<MxNode> sideNode = new SimpleObjectProperty<MxNode>();
	// 资金比例
	private DoubleProperty countPer = new SimpleDoubleProperty();
	// 资金
	private DoubleProperty money = new SimpleDoubleProperty();
	private BooleanProperty autoSlice = new SimpleBooleanProperty(false);
	private LongProperty sliceSize = new SimpleLongProperty();
	// 组合条件的指令
	private ObjectProperty<ObSimpleInstruction> instruction = new SimpleObjectProperty<>(new ObSimpleInstruction());

	// 委托类型[股票]
	private ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<MxNode>();
	/**
	 * Choice list for market-price order types; changeMarketPriceType rebuilds its choices from
	 * the security's market on each security change.
	 */
	private ObjectProperty<MxNode> priceTypeMktStg = new SimpleObjectProperty<MxNode>();
	private ObjectProperty<MxNode> priceTypeBidAskStg = new SimpleObjectProperty<MxNode>();
	/**
	 * Set once in init through initAfterHoursType.
	 */
	private ObjectProperty<MxNode> priceTypeAfterHours = new SimpleObjectProperty<MxNode>();

	// 报价
	private ObjectProperty<MxNode> offerWay = new SimpleObjectProperty<MxNode>();
	// 有效期限
	private ObjectProperty<MxNode> tif = new SimpleObjectProperty<MxNode>();
	// 证券市场
	private ObjectProperty<MxNode> market = new SimpleObjectProperty<MxNode>();
	/**
	 * Bound one way into the distribution model's market property, so that model always sees the
	 * market text set here.
	 */
	private StringProperty marketStr = new SimpleStringProperty("");
	// 是否可编辑
	private SimpleBooleanProperty canModify = new SimpleBooleanProperty(false);

	// 委托备注
	private String postil = "";
	// 初始化数量单位
	private final int INIT_UNIT = 100;

	private static final Logger logger = LogManager.getLogger(InstAbroadFutBaseModel.class);

	/**
	 * Factory for the MxNode choice lists built in init and for the workflow selection dialog
	 * created in setWorkFlow.
	 */
	@Inject
	private MObjFactory of;

	/**
	 * Receives each direct order built by hkOrder.
	 */
	@Inject
	private AbroadFutServiceApi api;

	// 当前证券市场信息
	protected MarketItem mktItem;
	/**
	 * Resolves the RefItem for the instruction executed in submit(ins), keyed by security type
	 * followed by market.
	 */
	@Inject
	protected INewRefMng refMng;
	/**
	 * Source of the live quote item mktItem and of the snapshot map that onSecChange reads the
	 * latest quote from.
	 */
	@Inject
	private MarketDataModel mdModel;
	// 消息提示管理 成交 撤单 部成 满足条件提示
	@Inject
	private MessagePromptMng mpMng;
	// 分单模型
	@Inject
	protected HKCcsAccountDistributionModel accTreeModel;
	/**
	 * Builds the bare entrust objects that createNewCcsSingle hands to getEntrustList.
	 */
	@Inject
	protected CcsEntrustFactory ef;
	@Inject
	protected CcsEntrustSplitModel entrustSplit;
	@Inject
	protected IAccountService accountService;
	/**
	 * Answers getWorkFlowByFundAccount by the fund account's parent id.
	 */
	@Inject
	protected InstructionAccountModel instrAccModel;
	/**
	 * Carries out single instruction execution in execute.
	 */
	@Inject
	private InstructionModel instructionModel;
	@Inject
	protected ResourceModel resModel;

	/**
	 * Supplies the party, user and post ids for workflow template queries, and the party id and
	 * operator for risk checks.
	 */
	@Inject
	private IBaseApi baseApi;

	/**
	 * Supplies the operating user for direct orders and for the task log written after instruction
	 * execution.
	 */
	@Inject
	private HttpBaseApi baseHttpApi;

	/**
	 * Target of the per-account range checks in riskRangeCheck.
	 */
	@Inject
	private IRiskCheckApi riskApi;
	/**
	 * Creates instructions in submitAdvice and runs instruction tasks in submit(ins).
	 */
	@Inject
	private InstructionServiceApi insApi;

	/**
	 * Records the task log after execution in submit(ins); template queries in setWorkFlow go
	 * through workflowTemplateApi instead.
	 */
	@Inject
	private WorkflowTemplateApi workflowApi;
	/**
	 * Maps investor id to the chosen workflow template. setWorkFlow replaces the whole map, and
	 * getOrderAdvices builds a request only for the accounts found in it.
	 */
	private Map<String, WorkflowTemplate> workFlowAccountMap = new HashMap<>();

	// 部门交易员
	protected Map<FundAccount, AppointedTraderSetting> fundTraderMap = new HashMap<>();
	// 指令到期 判断
	protected Map<FundAccount, String> insExpiredMap = new HashMap<>();

    @Inject
    private WorkflowTemplateApi workflowTemplateApi;

    /**
     * Shows the error messages raised by setWorkFlow.
     */
    @Inject
	protected MxAlert alert;

	/**
	 * Wraps the workflow selection dialog when more than one account matched templates.
	 */
	@Inject
	protected DialogFactory df;

	/**
	 * Dependencies arrive by injection, and all wiring happens in init.
	 */
	public InstAbroadFutBaseModel() {
	}

	/**
	 * Runs once after injection, and the order of steps matters. The quote item must exist before
	 * any listener that reads it fires. The countStg, distStg and accFilterStg listeners are
	 * attached before their defaults are set, so each handler runs once. priceStg gets its default
	 * and its choices before its listener, so no price reset happens at startup. With no security
	 * chosen yet, the first calCountDistribution reached from here finds no valid reference,
	 * clears the counts and logs an error.
	 */
	@PostConstruct
	public void init() {
		// 市场
		MxNode nodeMarket = MxNodeFactory.create("hk_market_code", "XHKG");
		// Selects the child keyed by "XHKG" as the default market.
		market.set(nodeMarket.getNode("XHKG"));
		// 方向
		MxNode nodeSide = MxNodeFactory.create("side", "买");
		sideNode.set(nodeSide.getNode("买"));

		getAccDisModel().setHkwolun(true);
		getAccDisModel().setHk(true);
		// 证券代码
		getAccDisModel().securityProperty().bind(security);

		// 证券市场
		getAccDisModel().marketProperty().bind(marketStr);

		// 实时动态行情
		mktItem = mdModel.createItem(10);

		// 普通委托
		getAccDisModel().normalProperty().bind(normal);

		// 买卖
		buy.addListener(ob -> onBsChange());

		// 报价
		MxNode node = MxNodeFactory.createNew("hkwolun_offer_way", "0");
		// Buy is the default side, so choice "2" is dropped from the offer way list; onBsChange
		// adds it back when the side turns to sell.
		initOfferWay(node, true);
		setOfferWay(node);
		// 默认为当日有效
		MxNode tif = MxNodeFactory.createNew("tif_undefined_str", "48");
		setTif(tif);
		// 委托数量
		node = of.create(MxNode.class).load("trade_count_stg", "1");
		// Attached before countStgBuy, so the default count strategy is pushed into the
		// distribution model through onCountStgChange.
		countStg.addListener((ob) -> onCountStgChange());
		countStgBuy(node);


		// 数量分配
		node = of.create(MxNode.class).load("acc_dist_mode", "1");
		distStgBuy(node);
		// Attached before setDistStg, so the default distribution mode also reaches the model
		// through onDistStgChange.
		distStg.addListener((ob) -> onDistStgChange());
		setDistStg(node);
		// 指令默认价格为限价
		node = MxNodeFactory.createNew(MxDict.CSTR_PRICE_TYPE, "50");
		setPriceStg(node);
		// Narrows the price strategy to choices 49 and 50 before the listener below exists, so
		// setting the default never fires onPriceStgChange and never zeroes the price.
		changePriceStg();
		priceStg.addListener((ob) -> onPriceStgChange());
		// 委托类型-限价
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_LIMITED, "1");
		setPriceTypeLimitedStg(node);
		// Leaves the limited-price choice list holding 2 and 1, with 2 selected.
		limitStgBuy(node);
		// 委托类型-买卖
		node = of.create(MxNode.class).load("instr_handicap", "-1");
		// Fills the gear list with -10 through 10. In setBidAskPrice, positive gears read buy
		// levels, negative gears read sell levels, and the size gives the starting depth.
		initPriceGear(node);
		setPriceTypeBidAskStg(node);
		// A gear change re-enters onPriceStgChange, which, under book-level pricing, refreshes the
		// price from the chosen level.
		priceTypeBidAskStg.addListener((ob) -> onPriceStgChange());

		// 委托类型-市价
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_MKT, "0");
		// Starts with the single market-price choice "0"; changeMarketPriceType replaces it per
		// market later.
		initMarketType(node);
		setPriceTypeMktStg(node);

		// 委托类型-盘后
		node =  of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_AFTER_HOURS, "1");
		// Only stores the node; its choices are kept as loaded.
		initAfterHoursType(node);

		// 账户筛选
		node = of.create(MxNode.class).load("acc_count_filter", "1");
		// Attached before setAccFilterStg, so the default filter is pushed to the model and the
		// effective account count is refreshed once.
		accFilterStg.addListener((ob) -> onAccFilterStgChange());
		setAccFilterStg(node);

		count.addListener((ob) -> onCountChange());

		// Both the plain price and the protective price feed onPriceChange, because for
		// 688-prefixed codes at market price the protective price is the one used.
		price.addListener((ob) -> onPriceChange());
		priceProtected.addListener((ob) -> onPriceChange());

		// Money flows one way into the model; onMoneyChange then derives the count from it.
		getAccDisModel().moneyProperty().bind(money);
		money.addListener((ob) -> onMoneyChange());

		// The model receives a fraction: for example, countPer 25 is seen there as 0.25.
		getAccDisModel().percentProperty().bind(Bindings.multiply(0.01, countPer));
		countPer.addListener((ob) -> onCountPerChange());

		// 监听股份变动,用于更新股份分布和计算数据
		getAccDisModel().changedProperty().addListener((ob) -> calCountDistribution());
	}

	/**
	 * Releases nothing.
	 */
	@PreDestroy
	private void preDestroy() {
	}

	// 盘后交易用固定价
	private void initAfterHoursType(MxNode node) {
        setPriceTypeAfterHours(node);
    }

	/**
	 * Refreshes everything that depends on the security, and it must follow each security change.
	 * It pushes the repo flag, then swaps mktItem onto the new reference and its latest quote.
	 * After that it refilters accounts, rebuilds the choice lists and the quantity unit, and
	 * finally calls the three price setters. Their price changes fire onPriceChange, which
	 * recomputes counts with the new unit.
	 */
	public void onSecChange() {
		// 判断是否是逆回购
		getAccDisModel().setRepo(isReverseRepo());
		// 更新名称
		if(null != getValidRef()){
			RefItem validRef = getValidRef();
			// 置换行情项状态
			mdModel.dye(mktItem);

			//更新mktItem
			String mKey = validRef.getMarket() + validRef.getCode();
			// The snapshot map is keyed first by the reference item and then by market followed by
			// code; for example, market "M" with code "123" gives key "M123". mktItem itself is
			// kept, and only its reference and values are replaced.
			MarketItem item = mdModel.getMapInfo().get(validRef).get(mKey);
			mktItem.setRefItem(validRef);
			mktItem.update(item);

			setName(validRef.getName());
		} else {
			// An invalid or missing reference clears the name, but the rest of the refresh below
			// still runs.
			setName("");
		}
		filterAcc();
		changePriceStg();
		changeMarketPriceType();
		changeQuantityUnit();
		setMktPrice();
		setBidAskPrice();
		setAfterHoursPrice();
	}

	/**
	 * Exposes the shared quote item that the price setters read.
	 */
	public final MarketItem getMI() {
		return mktItem;
	}

	/**
	 * Pushes the new distribution mode into the model, then reallocates the count with it.
	 */
	private void onDistStgChange() {
		getAccDisModel().setDistStg(getDistStg().getRaw());
		calCountDistribution();
	}

	/**
	 * For count strategy "5", the count is derived from money and price instead of being
	 * reallocated, and the new count reaches the tree through onCountChange.
	 */
	private void onCountStgChange() {
		getAccDisModel().setCountStg(getCountStg().getRaw());
		if (getCountStg().getRaw().equals("5")) {
			if (isStar() && isMktPrice()) {
				// Integer division keeps whole trade units before the conversion. Example: money
				// 10000, price 3.3, unit 100, conversion 1 gives (long)3030.3 = 3030, then
				// 3030/100 = 30 and 30*100 = 3000; with conversion 10 the count is 300. A zero
				// price sets the count to 0.
				setCount(getPriceProtected() != 0.0 ? (((long) (getMoney() / getPriceProtected())) / getUnit() * getUnit() / getCvt()) : 0);
			} else {
				setCount(getPrice() != 0.0 ? (((long) (getMoney() / getPrice())) / getUnit() * getUnit() / getCvt()) : 0);
			}
		} else {
			calCountDistribution();
		}
	}

	/**
	 * Writes the new total to the tree root. A count of 0 clears every allocation; any other count
	 * is reallocated.
	 */
	private void onCountChange() {
		if (isNormal()) {
			getAccDisModel().getRoot().getValue().setCount(getCount());
			if (getCount() == 0) {
				getAccDisModel().clearCount(getAccDisModel().getRoot());
			} else {
				calCountDistribution();
				// 账户明细复制模式
				if (!getAccDisModel().isActive() && getAccDisModel().getInstructType().equals("3")) {
					// In this mode, with the model inactive, the count is allocated a second time
					// after calCountDistribution.
					getAccDisModel().allocateCount();
				}
			}
		}
	}
	/**
	 * Does nothing unless the price strategy is "99". It uses the last price, or the close when
	 * the last price is 0.
	 */
	private void setAfterHoursPrice() {
		if(!isAfterHoursPrice()) {
			return;
		}
		double price = mktItem.getNowPrice() == 0? mktItem.getClosePrice() : mktItem.getNowPrice();
		setPrice(price);
	}
	/**
	 * Does nothing unless the price strategy is "0". It walks from the chosen depth toward level 1
	 * until it finds a positive price. Example: gear -3 with sell level 3 at 0 and sell level 2 at
	 * 10.5 gives 10.5.
	 */
	public void setBidAskPrice() {
		if(!isBidAskPrice()) {
			return;
		}
		// Integer.parseInt throws NumberFormatException if the selected gear is not an integer
		// string.
		int raw = Integer.parseInt(getPriceTypeBidAskStg().getRaw());

		double price = 0.0;
		// 正数为买
		if (raw > 0) {
			while(price <= 0.0 && raw > 0 && raw <= 10) {
				price = mktItem.getBuyPrice(raw - 1);
				raw--;
			}
		}
		if (raw < 0) {
			raw = Math.abs(raw);
			while (price <= 0.0 && raw > 0 && raw <= 10) {
				price = mktItem.getSellPrice(raw - 1);
				raw--;
			}
		}
		//价格不满足最低要求
		if(price <= 0.0){
			// Reached for gear 0, for a gear beyond ±10, or when every level walked was empty; it
			// falls back to the last price, or to the close when that is 0.
			price = mktItem.getNowPrice() == 0 ? mktItem.getClosePrice(): mktItem.getNowPrice();
		}
		setPrice(price);
	}

	/**
	 * Market price on a valid reference takes the up-limit price for side 49 and the down-limit
	 * price otherwise.
	 */
	public void setMktPrice() {
		if (isMktPrice() && isValidRef()) {
			setPrice(49 == getBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
		}
		// 科创板,市价申报不是直接生成委托价格，而是生成保护限价
		if (isStar() && isMktPrice()) {
			// Runs after the limit-price assignment, so for 688-prefixed codes the protective
			// price wins.
			setPrice(getPriceProtected());
		}
	}

	private void onPriceStgChange() {
		// Re-sends the current count strategy to the model before the price is recomputed.
		getAccDisModel().setCountStg(getCountStg().getRaw());
		// Picks one price source in this order: market limit price, book level, after-hours price,
		// and otherwise 0. A market strategy without a valid reference falls through to 0.
		if (isMktPrice() && isValidRef()) {
			setMktPrice();
		}
		else if(isBidAskPrice()){
			setBidAskPrice();
		}
		else if(isAfterHoursPrice()) {
			setAfterHoursPrice();
		}
		else {
			setPrice(0);
		}
	}

	/**
	 * The work is deferred with Platform.runLater, so it reads the values current when it runs,
	 * not when the change fired, and several quick changes each queue a run. It pushes the
	 * effective price to the model and refilters accounts. Then it refreshes can-buy only, clears
	 * allocations for a zero price, or recomputes the count.
	 */
	public void onPriceChange() {
		Platform.runLater(() -> {
			if (isNormal()) {
				// 科创板
				if (isStar() && isMktPrice()) {
					getAccDisModel().setPrice(getPriceProtected());
				} else {
					getAccDisModel().setPrice(getPrice());
				}
				this.filterAcc();
				// 按数量和固定比例时，金额策略下 按金额计算和可卖数为0时，不用重算数量和金额
				if (isCountOrSell()) {
					getAccDisModel().calCanBuy();
				} else {
					// 现价为0时，清除已分配
					boolean clear = false;
					if (isStar() && isMktPrice()) {
						clear = getPriceProtected() == 0;
					} else {
						// A limited order with restriction "3" keeps its allocation even at price
						// 0.
						clear = getPrice() == 0 && !isUnlimited();
					}
					if (clear == true) {
						getAccDisModel().clearCount(getAccDisModel().getRoot());
						getAccDisModel().clearCanBuy(getAccDisModel().getRoot());
					} else {
						if (getCountStg().getRaw().equals("5")) {
							// Reads the model's price, which is the protective price for
							// 688-prefixed codes at market price, and floors to whole units as
							// onCountStgChange does.
							double countDouble = getAccDisModel().getPrice() != 0 ? (getMoney() / getAccDisModel().getPrice()) : 0;
							long count = (((long) countDouble) / getUnit() * getUnit() / getCvt());
							setCount(count);
						} else {
							calCountDistribution();
						}
					}
				}
			}
		});
	}

	/**
	 * Uses the same money-to-count rule as onCountStgChange, with the protective price for
	 * 688-prefixed codes at market price. Unlike there, a zero price leaves the count unchanged.
	 */
	private void onMoneyChange() {
		if (isStar() && isMktPrice()) {
			if (getPriceProtected() != 0) {
				setCount((long) (getMoney() / getPriceProtected()) / getUnit() * getUnit() / getCvt());
			}
		} else {
			if (getPrice() != 0) {
				setCount((long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt());
			}
		}
	}

	/**
	 * Any percentage change reallocates the count; the model already sees the new fraction through
	 * the binding.
	 */
	private void onCountPerChange() {
		calCountDistribution();
	}

	private void onAccFilterStgChange() {
		// Pushes the filter choice, then stores the number of security accounts effective under it
		// as the custom count.
		getAccDisModel().setAccFilterStg(getAccFilterStg().getRaw());
		// 更新当前筛选条件下账户数量
		getAccDisModel().setCustomSecAccCount(getAccDisModel().getEffectiveSecAccCount());
	}

	/**
	 * Without a valid reference, all allocations are cleared. Otherwise the model allocates and
	 * returns the total, which is written back to count only for count strategies "2", "3" and
	 * "4". That write runs onCountChange, which allocates again; once the total stops changing,
	 * setCount fires no listener and the cycle ends.
	 */
	protected void calCountDistribution() {

		if (!this.isValidRef()) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
			logger.error("境外期货交易取不到静态行情");
			return;
		}

		long total = getAccDisModel().allocateCount();

		if (this.setCaledCount()) {
			this.setCount(total);
		}

	}

	/**
	 * 按当前证券代码和市场筛选账户
	 */
	public void filterAcc() {
		// Without a valid reference, the model's reference and its can-buy and can-sell figures
		// are cleared before refiltering. Otherwise can-buy and can-sell are computed for the new
		// reference before the filter runs.
		if (!this.isValidRef()) {
			// 可买为0
			getAccDisModel().setRefItem(null);
			getAccDisModel().clearCanBuySell(getAccDisModel().getRoot());
			getAccDisModel().filterAcc();
			return;
		}

		// 筛选证券账户
		getAccDisModel().setRefItem(this.getValidRef());
		// 可买可卖数
		getAccDisModel().calAccountCanBuy();
		getAccDisModel().calAccountCanSell();
		getAccDisModel().filterAcc();
	}

	/**
	 * Takes the buy unit from the reference and sets the conversion. Without a reference the unit
	 * falls back to INIT_UNIT (100) and the conversion stays as it was.
	 */
	protected void changeQuantityUnit() {
		if (isValidRef()) {
			getAccDisModel().setUnit(mktItem.getRefItem().getBuyUnit());
			this.setCvt();
		} else {
			getAccDisModel().setUnit(INIT_UNIT);
		}
	}
	public IntegerProperty buyProperty() {
		return buy;
	}

	public int getBuy() {
		return buyProperty().get();
	}

	public void setBuy(int buy) {
		buyProperty().set(buy);
	}

	public ObjectProperty<MxNode> countStgProperty() {
		return countStg;
	}

	public MxNode getCountStg() {
		return countStgProperty().get();
	}

	public void setCountStg(MxNode countStg) {
		countStgProperty().set(countStg);
	}

	/**
	 * Sends one direct order per allocated security account from getEntrustList. An order goes out
	 * only while the instruction property is non-null. A failing order is logged and its code and
	 * message are appended to the reason, then the loop continues, so one Result can record both
	 * outcomes.
	 */
	public synchronized Result submit(TreeItem<CcsAccountDistribution> root) {
		Result result = new Result();
		for (NewCcsSingleEntrust en : this.getEntrustList(true)) {
			try {
				if(instruction.get() != null) {
					hkOrder(en);
					result.operate(true);
				}
			} catch (MException e) {
				result.operate(false);
				result.getReason().append("\n提交错误：" + e.getCode() + "：" + e.getMessage());
				logger.error("港股委托提交出错" + e.getCode() + e.getMessage(), e);
			}
		}
		return result;
	}

	// 执行指令
	public synchronized Result submit(ObSimpleInstruction ins){
		// Executes ins once per allocated security account. Each round sends one task with one
		// argument carrying the account pair, the quantity, the price, the side and an instrument
		// enriched from the reference item, then records an execute entry in the workflow log. The
		// reference and the side come from the instruction property, not from ins. An MException
		// from either remote call marks that round failed and the loop goes on. If only the log
		// call fails, the round has already been counted as a success too.
		Result result = new Result();
		for (NewCcsSingleEntrust en : this.getEntrustList(true)) {
			try {
				//生成参数
				ExecuteTaskReq req = new ExecuteTaskReq();
				req.setInstructionId(ins.getId());
				ExecTask execTask = new ExecTask();
				req.setInstructionId(ins.getId());
				execTask.setInstructionId(ins.getId());

				//生成 refItem
				RefItem refItem = refMng.getItem(instruction.get().getSecType() + instruction.get().getSecMarket(),instruction.get().getSecMarket(),instruction.get().getSecurityCode());

				TaskArgument taskArg = new TaskArgument();
				taskArg.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
				// Type URL in the protobuf Any format, naming the message type of the argument.
				taskArg.setType("type.googleapis.com/proto.instruction.TaskArgument");

				AccountId accountId = new AccountId();
				accountId.setCashAccntId(en.getAcc());
				accountId.setSecAccntId(en.getSecAcc());
				taskArg.setAccountId(accountId);
				Instrument instrument = ins.getOrderDetail().getInstrument();
				// The instrument from ins's order detail gets a fixed application id and market
				// indicator, plus the group and sub-type of the reference.
				instrument.setApplId("910");
				instrument.setMarketIndicator("COMMON_STOCK");
				instrument.setSecurityGroup(refItem.getLevelInfo());
				instrument.setSecuritySubType(refItem.getSubSecurityType());
				taskArg.setInstrument(instrument);

				// The match type comes from the reference's transfer method code.
				taskArg.setMatchType(MatchType.getMatchTypeByRefKey(refItem.getTransferMethodCode()).getValue());//强弱
				taskArg.setOrderQty(en.getQuantity());
				taskArg.setPrice(en.getPrice());
				List<TaskArgument> args = new ArrayList<>(4);
				args.add(taskArg);
				execTask.setArgument(args);
				// The side is set after the argument is added to the list; it is the same object,
				// so the request still carries it.
				taskArg.setSide(Side.get(instruction.get().getSide()));
				req.getTask().add(execTask);
				insApi.execInstructionTask(req);
				result.operate(true);

				//执行操作到工作流中
				TaskLog log = new TaskLog();
				// The log entry is tied to the instruction property's workflow id and the current
				// user.
				log.setWorkflowId(instruction.get().getEntryId());
				log.setOpUser(baseHttpApi.getBaseApi().getUserId());
				log.setOperate(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId);
				List<WorkflowTask> workflowTasks = instruction.get().getWorkflowTasks();
				// Picks the first task whose node name contains "执行" and allows the execute
				// action. If none matches, the log is sent without a node id and name.
				for (WorkflowTask workflowTask : workflowTasks) {
					Node node = workflowTask.getNode();
					if (node.getNodeName().contains("执行") && node.getPermissibleList()
							.contains(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId)) {
						log.setNodeId(node.getNodeId());
						log.setNodeName(node.getNodeName());
						break;
					}
				}
				workflowApi.recordTaskLog(log);

			} catch (MException e) {
				result.operate(false);
				result.getReason().append("\n执行错误：" + e.getCode() + "：" + e.getMessage());
				logger.error("港股指令执行出错" + e.getCode() + e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Builds one new order for one entrust, and the instrument is filled only when a valid
	 * reference exists. Side 49 maps to buy and any other code to sell. The order type is the raw
	 * price strategy text, and the time in force is the parsed TIF choice, which throws
	 * NumberFormatException when it is not numeric. The account field is the fund account's parent
	 * id, and the platform is its counter id.
	 */
	private void hkOrder(NewCcsSingleEntrust en) throws MException{
		NewOrdersSingle order = new NewOrdersSingle();
		order.setOpUser(baseHttpApi.getHttpOpUser());
		// 合约
		Instrument inst = new Instrument();
		if (getValidRef() != null) {
			inst.setSecurityId(en.getSec());
			inst.setMarket(getValidRef().getMarket());
			inst.setMarketGroup(MarketUtils.getMarketGroup(getValidRef().getMarket()));
			inst.setSecurityType(en.getSecType());
			inst.setSymbol(getValidRef().getName());
		}
		order.setExtCashAccntId(en.getAcc());
		order.setExtSecAccntId(en.getSecAcc());
		order.setInvestorId(en.getInvestorId());
		order.setAccount(en.getFundAccount().getParentId());
		order.setInstrument(inst);
		order.setSide(49 == getBuy() ? "SIDE_BUY" : "SIDE_SELL");
		order.setOrderQty(en.getQuantity());
		order.setOrdType(getPriceStg().getRaw());
		order.setPrice(en.getPrice());
		order.setTif(Integer.valueOf(getTif().getRaw()));
		order.setTradePlatformId(en.getFundAccount().getCounterId());
		api.newOrdersSingle(order);
	}

	/**
	 * Creates one instruction per request from getOrderAdvices. An MException from newInstruction
	 * is caught per request, with its error appended, and the loop continues; the declared
	 * MException comes from getOrderAdvices.
	 */
	public synchronized Result submitAdvice() throws MException {
		Result result = new Result();
		for (NewInstructionReq req : this.getOrderAdvices()) {
			try {
				OpStatus status = insApi.newInstruction(req);
				InstructionSubmitResult submitResult = new InstructionSubmitResult();
				submitResult.setInstructionId(status.getData());
				submitResult.setReason(status.getReason());
				result.operate(true);
			} catch (MException e) {
				result.operate(false);
				result.getReason().append("\n提交错误：" + e.getCode() + "：" + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Builds one request per selected fund account that has a template in workFlowAccountMap,
	 * keyed by investor id. The detail carries the reference item's instrument, the side, the
	 * order type and price, and one entry per selected security account with a non-zero count.
	 * Side codes 49, 50 and 53 map to buy, sell and short sell; any other code leaves the side
	 * unset.
	 */
	public List<NewInstructionReq> getOrderAdvices() throws MException {
		List<NewInstructionReq> adviceList = new LinkedList<>();
		for (TreeItem<CcsAccountDistribution> acc : accTreeModel.getRoot().getChildren()
				.filtered(ad -> ad.getValue().isSelected())) {
			// 工作流匹配
			WorkflowTemplate workflowTemplate = workFlowAccountMap.get(acc.getValue().getAcc().getInvestId());
			// Accounts without a chosen template are left out, so an empty map yields an empty
			// list.
			if (null == workflowTemplate) {
				continue;
			}
			NewInstructionReq req = new NewInstructionReq();
			Instruction<SimpleDetail> ins = new Instruction<SimpleDetail>();
			Instrument instrument = new Instrument();
			SimpleDetail detail = new SimpleDetail();

			ins.setName(mktItem.getRefItem().getName());
			ins.setType("SimpleDetail");
			ins.setFlowAttrId(workflowTemplate.getInstanceId());
			ins.setProductId(acc.getValue().getAcc().getProductId());
			// 优先级默认为0
			ins.setFlags(0);

			// Uses the same Any-style type URL convention as the task argument in submit(ins).
			detail.setType("type.googleapis.com/proto.instruction.SimpleDetail");
			detail.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
			detail.setTif(TimeInForce.getValue(Integer.valueOf(getTif().getRaw())));
			instrument.setSecurityId(mktItem.getRefItem().getCode());
			instrument.setSymbol(mktItem.getRefItem().getName());
			// The market group, the application id and the currency are fixed for every
			// instruction built here.
			instrument.setMarketGroup("OTC");
			instrument.setMarket(mktItem.getRefItem().getMarket());
			instrument.setApplId("920");
			instrument.setSecurityType(mktItem.getRefItem().getType());
			instrument.setCurrencyId("CNY");
			instrument.setSecurityGroup(mktItem.getRefItem().getLevelInfo());
			instrument.setSecuritySubType(mktItem.getRefItem().getSubSecurityType());
			detail.setInstrument(instrument);

			if (buy.get() == 49) {
				detail.setSide(Side.SIDE_BUY);
			} else if (buy.get() == 50) {
				detail.setSide(Side.SIDE_SELL);
			} else if (buy.get() == 53) {
				detail.setSide(Side.SIDE_SELL_SHORT);
			}

			// Limit orders ("50") take their restriction from the limited-price choice and use the
			// entered price. Market orders ("49") use the last price. Any other strategy sets
			// neither the order type nor the price.
			if ("50".equals(this.getPriceStg().getRaw())) {
				detail.setOrdType(OrdType.ORD_TYPE_LIMIT);
				detail.setPriceRestriction(Integer.valueOf(this.getPriceTypeLimitedStg().getRaw()));
				detail.setPrice(this.getPrice());

				// 不限价时按涨跌停价
				if ("3".equals(this.getPriceTypeLimitedStg().getRaw())) {
					// Restriction "3" replaces the entered price with the up-limit for buys and
					// the down-limit otherwise.
					detail.setPrice(this.isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
				}
			} else {
				if ("49".equals(this.getPriceStg().getRaw())) {
					detail.setOrdType(OrdType.ORD_TYPE_MARKET);
					detail.setPrice(mktItem.getNowPrice());
				}
			}

			List<AccntSecInfo> list = new ArrayList<>();
			long orderQty = 0;
			// orderQty is reset for each security account, so each entry carries its own count.
			// Example: counts 300 and 200 give entries of 300 and 200.
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(
					ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
				AccntSecInfo accntSecInfo = new AccntSecInfo();
				AccountId accountID = new AccountId();

				accountID.setCashAccntId(acc.getValue().getAcc().getNewCashAccntId());
				accountID.setSecAccntId(secAcc.getValue().getSecAcc().getExtSecAccntId());
				orderQty = secAcc.getValue().getCount();
				accntSecInfo.setAccountId(accountID);
				accntSecInfo.setOrderQty(orderQty);
				// The amount is quantity times the detail price; for example, 300 at 12.5 gives
				// 3750.0.
				accntSecInfo.setOrderAmount(orderQty * detail.getPrice());
				list.add(accntSecInfo);
			}
			detail.setAccntSecInfo(list);
			ins.setDetail(detail);
			req.setInstruction(ins);
			adviceList.add(req);
		}
		return adviceList;
	}

	/**
	 * Only side code 49 counts as buy.
	 */
	protected boolean isBuy() {
		if(buy.get() == 49)
			return true;
		else
			return false;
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

	/**
	 * Looks up the side list child whose key is the buy code as text, and returns its raw value.
	 */
	public String getDirection() {
		return sideNode.get().getNode(String.valueOf(getBuy())).getRaw();
	}
	// 是否限价
	public boolean isLimitPrice() {
		if(getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is(Integer.toString(50));
	}

	/**
	 * The market-price choices depend on the market. "XSHG" gets shMarket and "XSHE" gets
	 * szMarket; any other market, or no valid reference, gets the single choice "0".
	 */
	protected void changeMarketPriceType() {
		MxNode node = getPriceTypeMktStg();
		if(node == null) {
			return;
		}
		if(isValidRef() && mktItem.getRefItem().getMarket().equals("XSHG")) {
			shMarket(node);
		}
		else if(isValidRef() && mktItem.getRefItem().getMarket().equals("XSHE")) {
			szMarket(node);
		}
		else {
			initMarketType(node);
		}
	}

	/**
	 * Resets the price strategy choices to 49 and 50 on the same node. Setting the same node back
	 * fires no change listener, so onPriceStgChange is not triggered from here.
	 */
	private void changePriceStg() {

		MxNode node = getPriceStg();
		if(node == null) {
			return;
		}
		node.getNodes().clear();// 清空以前的
		node.addNode("49");
		node.addNode("50");

		setPriceStg(node);
	}

	/**
	 * True for codes that start with "688"; it uses mktItem's own validity check rather than
	 * isValidRef.
	 */
	public boolean isStar() {
		if(mktItem.isValidRef() && mktItem.getRefItem().getCode().startsWith("688"))
			return true;
		return false;
	}
	/**
	 * Applies removeOthers("1"), then maps a previous "4" to "3". countStgSell maps "3" back to
	 * "4", so switching sides swaps those two strategies and leaves the others as they were. In
	 * onBsChange the same node is set back, so the countStg listener does not fire.
	 */
	protected void countStgBuy(MxNode node) {
		if(node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();
		node.removeOthers("1");
		node.setRaw(oldNodeRaw.equals("4") ? "3" : oldNodeRaw);
		setCountStg(node);
	}

	protected void countStgSell(MxNode node) {
		if(node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();
		node.removeOthers("1");
		node.setRaw(oldNodeRaw.equals("3") ? "4" : oldNodeRaw);
		setCountStg(node);
	}

	/**
	 * When the current mode is "3", removeOthers("1") is applied; otherwise choice "3" is removed.
	 */
	protected void distStgBuy(MxNode node) {
		if (node.getRaw().equals("3")) {
			node.removeOthers("1");
		} else {
			node.removeNode("3");
		}
	}
	/**
	 * Leaves the node unchanged for the sell side.
	 */
	protected void distStgSell(MxNode node) {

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
	 * A reference counts as valid only if it exists and its type is non-empty. getValidRef applies
	 * the same test and returns null where this returns false.
	 */
	public boolean isValidRef() {
		if (mktItem.getRefItem() == null) {
			return false;
		}

		if(mktItem.getRefItem().getType().isEmpty()){
			return false;
		}
		return true;
	}

	public RefItem getValidRef(){
		RefItem item = mktItem.getRefItem();

		if(item == null || item.getType().isEmpty()){
			return null;
		}

		return item;
	}

	private int getUnit() {
		return getAccDisModel().getUnit();
	}

	/**
	 * The conversion factor from the model; the count formulas divide by it after flooring to
	 * whole units.
	 */
	protected  int getCvt() {
		return getAccDisModel().getUnitConvert();
	}

	/**
	 * 10 for bonds on "XSHG", and 1 otherwise; because isBond also accepts "REPO", repos on "XSHG"
	 * get 10 as well.
	 */
	private void setCvt() {
		getAccDisModel().setUnitConvert(isSHbond()? 10 : 1);
	}
	public boolean isSHbond(){
		if(!isValidRef()){
			return false;
		}
		if(isBond() && mktItem.getRefItem().getMarket().equals("XSHG")){
			return true;
		}
		else{
			return false;
		}
	}

	public boolean isReverseRepo() {
		if(!isValidRef()){
			return false;
		}
		if(this.getValidRef().getType().equals("REPO")){
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Both "BOND" and "REPO" count as bonds.
	 */
	public boolean isBond() {
		if(!isValidRef()){
			return false;
		}
		if(this.getValidRef().getType().equals("BOND") || this.getValidRef().getType().equals("REPO")){
			return true;
		} else {
			return false;
		}
	}
	public boolean isStock() {
		if(!isValidRef()){
			return false;
		}
		if(this.getValidRef().getType().equals("STOCK")){
			return true;
		} else {
			return false;
		}
	}
	public boolean isFund() {
		if(!isValidRef()){
			return false;
		}
		if(this.getValidRef().getType().equals("FUND")){
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 是否需要重新设数量
	 */
	private boolean setCaledCount() {
		// Count strategies "4", "3" and "2" let the allocated total overwrite count.
		if (getCountStg().getRaw().equals("4") || getCountStg().getRaw().equals("3") || getCountStg().getRaw().equals("2")) {
			return true;
		}
		return false;

	}
	protected boolean isCountOrSell() {
		// Count strategies "4" and "1" skip reallocation on price changes.
		if(getCountStg().getRaw().equals("4") || getCountStg().getRaw().equals("1")) {
			return true;
		}
		return false;
	}
	/**
	 * Runs on each side change. It adapts the count, limited-price and distribution choices and
	 * the offer way to the side. It refreshes a market price to the matching limit, or to the
	 * protective price for 688-prefixed codes. It refilters accounts only while the model is
	 * active.
	 */
	protected void onBsChange() {
		MxNode nodeCountStg = getCountStg();
		MxNode nodeDistStg =  getDistStg();
		if (49 == getBuy()) {
			countStgBuy(nodeCountStg);
			limitStgBuy(getPriceTypeLimitedStg());
			distStgBuy(nodeDistStg);
		} else{
			countStgSell(nodeCountStg);
			limitStgSell(getPriceTypeLimitedStg());
			distStgSell(nodeDistStg);
		}
		initOfferWay(getOfferWay(), (49 == getBuy()));
		// 刷新价格
		if (isMktPrice() && isValidRef()) {
			setPrice( 49 == getBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
		}
		// 科创板
		if (isStar() && isMktPrice()) {
			setPrice(getPriceProtected());
		}
		// 刷新账户
		if (getAccDisModel().isActive()) {
			filterAcc();
		}
	}

	/**
	 * 创建新的普通委托
	 * @param - acc 资金
	 * @param - secAcc 证券账号
	 */
	public NewCcsSingleEntrust createNewCcsSingle(String acc, String secAcc) {
		// Delegates to the entrust factory; getEntrustList fills in everything else.
		return ef.createNewCcsSingle(acc, secAcc);
	}

	public HKCcsAccountDistributionModel getAccDisModel() {
		return accTreeModel;
	}
	public final StringProperty securityProperty() {
		return security;
	}

	public final String getSecurity() {
		return securityProperty().get();
	}

	public final void setSecurity(String security) {
		securityProperty().set(security);
	}

	public final StringProperty nameProperty() {
		return name;
	}

	public final String getName() {
		return nameProperty().get();
	}

	public final void setName(String name) {
		nameProperty().set(name);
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
		return accFilterStg;
	}

	public final MxNode getAccFilterStg() {
		return accFilterStgProperty().get();
	}

	public final void setAccFilterStg(MxNode accFilterStg) {
		accFilterStgProperty().set(accFilterStg);
	}


	/**
	 * Clears the current selection first; setPresetPstAcct adds to the selection instead.
	 */
	public void setPstAcct(String secAcc, String mkt) {
		getAccDisModel().clearSelect();
		getAccDisModel().selectSecAcc(secAcc, mkt);
	}

	/**
	 * 前期外部设的分配数
	 * @param secAcc
	 * @param mkt
	 */
	public void setPresetPstAcct(String secAcc, String mkt) {
		getAccDisModel().selectSecAcc(secAcc, mkt);
	}

	/**
	 * Replacing the model after init leaves the bindings and listeners made in init on the
	 * previous model.
	 */
	protected void setAccDistModel(HKCcsAccountDistributionModel accDistModel) {
		this.accTreeModel = accDistModel;
	}

	// 生成委托参数
	public List<NewCcsSingleEntrust> getEntrustList(boolean isOrder) {
		// Creates one entrust per selected security account with a non-zero count under each
		// selected fund account. It needs mktItem to hold a reference item, which every entrust
		// reads. The price is set only for limit strategy "50"; any other strategy gives order
		// type 49 and leaves the price as the entrust had it.
		List<NewCcsSingleEntrust> enList = new LinkedList<NewCcsSingleEntrust>();
		for (TreeItem<CcsAccountDistribution> acc : this.getAccDisModel().getRoot()
				.getChildren().filtered(ad -> ad.getValue().isSelected())) {// 只取被选中的资金账户
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered( // 从一级节点到二级节点
					ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {// 被选中且数量不为0

				// The factory receives the external cash account id and the external security
				// account id.
				NewCcsSingleEntrust en = this.createNewCcsSingle(acc.getValue().getAcc().getExtAccntId(),
						secAcc.getValue().getSecAcc().getExtSecAccntId());
				// 分成多ManAccount的情况
				en.setFundAccount(acc.getValue().getAcc());
				en.setSecAccount(secAcc.getValue().getSecAcc());
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());
				// 设置 成交数量
				en.setQuantity(secAcc.getValue().getCount());
				// 用于显示实际可卖数量，提交时显示 可卖数
				en.setCanSell(secAcc.getValue().getCanSell());
				// 分账户委托 获取手续费和税
				en.setFundAccount(acc.getValue().getAcc());
				// 结构属性
				en.setLevelInfo(mktItem.getRefItem().getLevelInfo()); // 结构信息
				// The match type and the sub-type are copied from the reference item onto each
				// entrust.
				en.setMatchType(mktItem.getRefItem().getTransferMethodCode()); // 证券的成交方式
				en.setSecSubType(mktItem.getRefItem().getSubSecurityType()); // 证券细分类型

				if (acc.getValue().getAcc() == null) {
					en.setInvestorId("");
					en.getFundAccount().setParentId("");
				}
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.getFundAccount().setParentId(acc.getValue().getAcc().getParentId());

				// The declared account becomes the new cash account id, replacing the id the
				// factory was given.
				en.setAcc(acc.getValue().getAcc().getNewCashAccntId()); // 申报资金账号
				// 委托的创建 只用准备好即可
				en.setMarketIndicate("COMMON_STOCK");
				en.setApplId("800");
				// 委托买卖方向
				en.setSide(String.valueOf(buy.get()));
				// 委托数量
				long count = secAcc.getValue().getCount();
				en.setQuantity(count);
				en.setCanSell(secAcc.getValue().getCanSell());
				// 证券市场
				if ("".equals(mktItem.getRefItem().getMarket())) {
					// An empty market on the reference falls back to the market choice, whose
					// default is "XHKG".
					en.setMarket(getMarket().getRaw());
				} else {
					en.setMarket(mktItem.getRefItem().getMarket());
				}
				// 证券类型
				en.setSecType(mktItem.getRefItem().getType());
				// 委托价格类型
				en.setOrderType(50); // 默认为限价
				if ("50".equals(this.getPriceStg().getRaw())) {
					en.setOrderType(50);
					en.setPrice(this.getPrice());
				} else
					en.setOrderType(49);
				// 组合条件证券代码处理
				if ("".equals(mktItem.getRefItem().getCode())) {

					// An empty code on the reference falls back to the typed security text.
					en.setSec(getSecurity());
				} else {
					en.setSec(mktItem.getRefItem().getCode());
				}
				// 证券名称
				en.setSecName(mktItem.getRefItem().getName());

				enList.add(en);
			}
		}
		return enList;
	}

	/**
	 * Only instruct types "1" and "0" need a template; any other type returns true at once. Each
	 * selected fund account is queried with the user's party, user and post, the account's product
	 * and parent id, the security and a buy or sell business type. Templates whose node order type
	 * equals the instruct type are kept per investor id. A query error alerts and returns false at
	 * once, as does finding no template at all.
	 */
	public Boolean setWorkFlow() {
		NeeqSelectWorkflowDialog workflowObj = null;
		boolean hasWorkflow = false;

		if (!"1".equals(this.getAccDisModel().getInstructType()) && !"0".equals(this.getAccDisModel().getInstructType())) {
			return true;
		}

		Iterator<TreeItem<CcsAccountDistribution>> iterator = this.getAccDisModel().getRoot().getChildren()
				.filtered(ad -> ad.getValue().isSelected()).iterator();
		while (iterator.hasNext()) {
			TreeItem<CcsAccountDistribution> acc = iterator.next();

			GetWorkflowTemplateReq getWorkflowReq = new GetWorkflowTemplateReq();
			getWorkflowReq.setOrg(baseApi.getPartyId());
			getWorkflowReq.setUserId(baseApi.getUserId());
			getWorkflowReq.setPostId(baseApi.getPostId());
			getWorkflowReq.setObjType("2");
			getWorkflowReq.setObjId(acc.getValue().getAcc().getProductId());
			getWorkflowReq.setAccntId(acc.getValue().getAcc().getParentId());
			getWorkflowReq.setAssetClass("1");
			getWorkflowReq.setMarket(this.mktItem.getRefItem().getMarket());
			getWorkflowReq.setSecurityId(this.mktItem.getRefItem().getCode());
			getWorkflowReq.setSecurityType(this.mktItem.getRefItem().getType());
			// Side 49 queries buy templates; every other code queries sell templates.
			getWorkflowReq.setBusinessType(
					this.getBuy() == 49 ? WorkflowBusinessType.TYPE_BUY.getCode() : WorkflowBusinessType.TYPE_SELL.getCode());
			try {
				GetWorkflowTemplateResp getWorkflowResp = this.workflowTemplateApi.getWorkflowTemplate(getWorkflowReq);
				// A template list counts as a match only if it has a template whose node order
				// type equals the instruct type. Only the matching templates are stored for the dialog.
				if (null != getWorkflowResp.getList() && getWorkflowResp.getList().size() != 0) {
					// Filters against the current instruct type, so the same response can match
					// differently under another panel type.
					List<WorkflowTemplate> pick = getWorkflowResp.getList().stream()
							.filter(item -> this.getAccDisModel().getInstructType().equals(item.getNode().getOrderType()))
							.collect(Collectors.toList());
					if (pick.size() != 0) {
						// The dialog is created on the first match only, so a non-null dialog and
						// a true hasWorkflow always come together.
						if (null == workflowObj) {
							hasWorkflow = true;
							workflowObj = of.create(NeeqSelectWorkflowDialog.class);
						}
						workflowObj.getMap().put(acc.getValue().getAcc().getInvestId(), pick);
					}
				}
			} catch (MException e) {
				this.alert.alert(Alert.AlertType.ERROR, "查询 指令流模板失败" + e.getMessage());
				return false;
			}
		}


		if (!hasWorkflow) {
			this.alert.alert(Alert.AlertType.ERROR, "请您重新设置指令流,无符合条件的指令流");
			return false;
		}

		// The size counts accounts, not templates: one account with three matching templates takes
		// the first one without showing the dialog.
		if (workflowObj.getMap().size() == 1) {
			try {
				// The keys are the investor ids put there above; any failure in this block alerts
				// and returns false.
				String key  =  String.class.cast(workflowObj.getMap().keySet().toArray()[0]);
                Map<String, WorkflowTemplate> orderMap = new HashMap<>();
                orderMap.put(key, workflowObj.getMap().get(key).get(0));
                setWorkFlowAccountMap(orderMap);
                return true;
			} catch (Exception e) {
				this.alert.alert(Alert.AlertType.ERROR, "指令流设置错误");
				return false;
			}
		} else {
			MxDialog workflowDialog = df.create(workflowObj, "已匹配指令流选择");
            // The dialog is initialised with the instruct type after it is wrapped and before it
            // is launched.
            workflowObj.init(this.getAccDisModel().getInstructType());
			// Only OK stores the dialog's choice; closing it any other way returns false and keeps
			// the previous map.
			if (workflowDialog.launch() == ButtonType.OK) {
				Map<String, WorkflowTemplate> orderMap = workflowObj.getOrderMap();
				setWorkFlowAccountMap(orderMap);
				return true;
			}
			return false;
		}
	}
	/**
	 * Base par value; getParValue multiplies it by 10 for "XSHG", giving 1000 there and 100
	 * elsewhere.
	 */
	private static int PAR_VALUE = 100;
	// 获取面值
	private int getParValue(OrderAdvice item) {
		return item.getMarket().equals("XSHG") ? PAR_VALUE * 10 : PAR_VALUE;
	}
	// 获取金额
	private double getMoney(OrderAdvice item) {
		// Sides 70 and 71 are valued at par: for example, 5 on "XSHG" gives 5 × 1000 = 5000.
		// Otherwise "XSHG" bonds use quantity × price × 10, 688-prefixed codes at market price use
		// the protective limit price, and everything else uses quantity × price.
		switch (item.getSide()) {
		case 70:
		case 71:
			return item.getOrderQty() * getParValue(item);
		default:
			if ("XSHG".equals(item.getMarket()) && "BOND".equals(item.getSecType()))
				return item.getOrderQty() * item.getPrice() * 10;
			// 市价策略
			if (isStar() && "49".equals(priceStg.getValue().getRaw())) {
				return item.getOrderQty() * item.getProtectedLimitPrice();
			}
			return item.getOrderQty() * item.getPrice();
		}
	}
    public WorkFlowDescriptor getWorkFlowByFundAccount(FundAccount fundAcc) {
        // Workflow descriptors are looked up by the fund account's parent id.
        return instrAccModel.getWorkflow(fundAcc.getParentId());
    }

    public BooleanProperty autoSliceProperty() {
        return autoSlice;
    }

    public boolean isAutoSlice() {
        return autoSliceProperty().get();
    }

    public void setAutoSlice(boolean autoSlice) {
        autoSliceProperty().set(autoSlice);
    }

    public LongProperty sliceSizeProperty() {
        return sliceSize;
    }

    public long getSliceSize() {
        return sliceSizeProperty().get();
    }

    public void setSliceSize(long sliceSize) {
        sliceSizeProperty().set(sliceSize);
    }
    public List<TreeItem<CcsAccountDistribution>> getSelectedItems(TreeItem<CcsAccountDistribution> tree){
        // Returns a filtered live view of the children, not a copy.
        return tree.getChildren().filtered(ad -> ad.getValue().isSelected());
    }

    // 将被选中的且不为零的cas 的treeItem
    public List<TreeItem<CcsAccountDistribution>> getNoZeroItems(TreeItem<CcsAccountDistribution> tree) {
        // Uses the same test as getEntrustList: selected and count not zero.
        return tree.getChildren().filtered(
                ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0);
    }


    /**
     * Errors from building the tree are logged and not rethrown, so callers get no signal of
     * failure.
     */
    public void create(String instructType) {
        getAccDisModel().setInstructPanelType(instructType);
        try {
            getAccDisModel().create();
        } catch (MException | Exception e) {
            logger.error("创建账号树出错",e);
        }
    }
	public ObjectProperty<MxNode> priceTypeLimitedStgProperty() {
		return priceTypeLimitedStg;
	}

	public MxNode getPriceTypeLimitedStg() {
		return priceTypeLimitedStgProperty().get();
	}

	public void setPriceTypeLimitedStg(MxNode priceTypeLimitedStg) {
		priceTypeLimitedStgProperty().set(priceTypeLimitedStg);
	}

	public ObjectProperty<MxNode> priceTypeMktStgProperty() {
		return priceTypeMktStg;
	}

	public MxNode getPriceTypeMktStg() {
		return priceTypeMktStgProperty().get();
	}

	public void setPriceTypeMktStg(MxNode priceTypeMktStg) {
		priceTypeMktStgProperty().set(priceTypeMktStg);
	}


	public ObjectProperty<MxNode> priceTypeBidAskStgProperty() {
		return priceTypeBidAskStg;
	}

	public MxNode getPriceTypeBidAskStg() {
		return priceTypeBidAskStgProperty().get();
	}

	public void setPriceTypeBidAskStg(MxNode priceTypeBidAskStg) {
		priceTypeBidAskStgProperty().set(priceTypeBidAskStg);
	}

	/**
	 * The restriction checks apply only under limit pricing: isUnlimited, isSpecify, isUpLimit and
	 * isDownLimit test "3", "2", "1" and "4".
	 */
	public boolean isUnlimited() {
		if(getPriceTypeLimitedStg() != null && isLimitPrice())
			return getPriceTypeLimitedStg().is("3");
		return false;
	}
	public boolean isSpecify() {
		if(getPriceTypeLimitedStg() != null && isLimitPrice())
			return getPriceTypeLimitedStg().is("2");
		return false;
	}
	/**
	 * Same test as isAfterHoursPrice.
	 */
	public boolean isAfterHours() {
		if(getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("99");
	}

	public boolean isUpLimit() {
		if(getPriceTypeLimitedStg() != null && isLimitPrice())
			return getPriceTypeLimitedStg().is("1");

		return false;
	}
	public boolean isDownLimit() {
		if(getPriceTypeLimitedStg() != null && isLimitPrice())
			return getPriceTypeLimitedStg().is("4");
		return false;
	}
	/**
	 * Applies removeOthers("2") and adds "1", ending with raw "2"; limitStgSell does the same but
	 * adds "4".
	 */
	private void limitStgBuy(MxNode node) {
		if(node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();
		node.removeOthers("2");
		node.addNode("1");
		node.setRaw(oldNodeRaw.equals("4") ? "1" : oldNodeRaw );
		node.setRaw("2");
		setPriceTypeLimitedStg(node);
	}
	private void limitStgSell(MxNode node) {
		if(node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();
		node.removeOthers("2");
		node.addNode("4");
		node.setRaw(oldNodeRaw.equals("1") ? "4" : oldNodeRaw );
		node.setRaw("2");
		setPriceTypeLimitedStg(node);
	}
	/**
	 * removeOthers("-10") anchors the list, then the other twenty gears are appended in order,
	 * giving 21 choices from -10 to 10.
	 */
	private void initPriceGear(MxNode node) {
		node.removeOthers("-10");
		node.addNode("-9");
		node.addNode("-8");
		node.addNode("-7");
		node.addNode("-6");
		node.addNode("-5");
		node.addNode("-4");
		node.addNode("-3");
		node.addNode("-2");
		node.addNode("-1");
		node.addNode("0");
		node.addNode("1");
		node.addNode("2");
		node.addNode("3");
		node.addNode("4");
		node.addNode("5");
		node.addNode("6");
		node.addNode("7");
		node.addNode("8");
		node.addNode("9");
		node.addNode("10");
	}
	/**
	 * Choice "2" is present only on the sell side.
	 */
	private void initOfferWay(MxNode node, boolean isBuy) {
		if(isBuy) {
			node.removeNode("2");
		}
		else {
			node.addNode("2");
		}
	}
	/**
	 * Applies the same side rule as initOfferWay to a time-in-force node.
	 */
	private  void initTif(MxNode node, boolean isBuy) {
		if(isBuy) {
			node.removeNode("2");
		}
		else {
			node.addNode("2");
		}
	}
	/**
	 * Adding "0" before removeOthers("0") makes sure "0" is present when the others are removed.
	 * The result is the single choice "0", selected.
	 */
	private MxNode initMarketType(MxNode node) {
		node.addNode("0");
		node.removeOthers("0");
		node.setRaw("0");
		setPriceTypeMktStg(node);
		return node;
	}
	/**
	 * "0" is added as an anchor for removeOthers, then removed once SH1 and SH2 are in (plus SH3
	 * and SH4 for 688-prefixed codes), with SH1 selected. szMarket does the same with SZ1 to SZ5.
	 */
	private MxNode shMarket(MxNode node) {
		node.addNode("0");
		node.removeOthers("0");
		node.addNode("SH1");
		node.addNode("SH2");
		if(isStar()) {
			node.addNode("SH3");
			node.addNode("SH4");
		}
		node.removeNode("0");
		node.setRaw("SH1");
		setPriceTypeMktStg(node);
		return node;
	}
	private MxNode szMarket(MxNode node) {
		node.addNode("0");
		node.removeOthers("0");
		node.addNode("SZ1");
		node.addNode("SZ2");
		node.addNode("SZ3");
		node.addNode("SZ4");
		node.addNode("SZ5");
		node.removeNode("0");
		node.setRaw("SZ1");
		setPriceTypeMktStg(node);
		return node;
	}
	/**
	 * Market price is price strategy "49", book-level price is "0", and after-hours price is "99".
	 */
	public boolean isMktPrice() {
		if(getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("49");
	}
	public boolean isBidAskPrice() {
		if(getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("0");
	}
	public boolean isAfterHoursPrice() {
		if(getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("99");
	}

	/**
	 * Returns a new empty list without contacting any service.
	 */
	public ObservableList<Boolean> submitApprove(cms.tmx.entity.trade.instruction.Instruction instruction) throws MException {
		return FxUtils.newList();
	}

	// 单指令执行
	public void execute(cms.tmx.entity.trade.instruction.Instruction instruction) throws MException {
		// Uses the instruction's own postil, not the one stored by setPostil.
		instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
	}

	/**
	 * Runs one range check per selected fund account, each with a single entry for the current
	 * security and side. A RISK_ACTION_UNDEFINED reply counts as a pass; any other action appends
	 * the investor id and every check remark. Call errors are caught per account, so the remaining
	 * accounts are still checked.
	 */
	public Result riskRangeCheck() {
		Result res = new Result();
		// 风控校验
		for (TreeItem<CcsAccountDistribution> acc : this.getAccDisModel().getRoot().getChildren()
				.filtered(ad -> ad.getValue().isSelected())) {

			try {
				PUnifyRiskService.InstructionRiskCheckReq.Builder insB = PUnifyRiskService.InstructionRiskCheckReq.newBuilder();
				PUnifyRiskService.InstructionRiskCheckInfo.Builder infoB = PUnifyRiskService.InstructionRiskCheckInfo.newBuilder();
				infoB.setPartyId(baseApi.getPartyId());
				infoB.setProductId(acc.getValue().getAcc().getProductId());
				infoB.setExtAccntId(acc.getValue().getAcc().getParentId());
				infoB.setSecurityType(mktItem.getRefItem().getType());
				infoB.setMarket(mktItem.getRefItem().getMarket());
				infoB.setSecurityId(mktItem.getRefItem().getCode());
				int side = buy.get();
				// The side code is sent as its numeric value; for example, 49 is sent as 49.
				infoB.setSideValue(side);
				// 初始化 构造者
				insB.setOpUser(baseApi.getOpUser());
				insB.addInstrInfo(infoB.build());

				PUnifyRiskService.InstructionRiskCheckResp resp = riskApi.riskRangeCheck(insB.build());
				if (PRiskConstants.Risk_Action.RISK_ACTION_UNDEFINED.equals(resp.getRiskAction())) {
					res.operate(true);// 成功
				} else {
					res.operate(false);// 失败
					res.getReason().append(acc.getValue().getAcc().getInvestId() + "风控校验失败");
					for (PUnifyRiskService.InstructionRiskCheckResult checkRes : resp.getCheckResultList()) {
						for (PUnifyRiskService.RiskCheckResult check : checkRes.getRiskcheckresultList()) {
							res.getReason().append(check.getRemark()).append("\n");
						}
					}
				}
			} catch (Exception | MException e) {
				res.operate(false);
				res.getReason().append(acc.getValue().getAcc().getInvestId()).append("调用风控校验出错")
						.append(e.getMessage()).append("\n");
			}
		}

		return res;
	}

    /**
     * Starts as an empty ObSimpleInstruction, so submit(root) sends orders until this is set to
     * null.
     */
    public ObjectProperty<ObSimpleInstruction> instructionProperty() {
        return instruction;
    }

    public ObSimpleInstruction getInstruction() {
        return instructionProperty().get();
    }

    public void setInstruction(ObSimpleInstruction instruction) {
        instructionProperty().set(instruction);
    }

	public final BooleanProperty normalProperty() {
		return normal;
	}

	public final boolean isNormal() {
		return normalProperty().get();
	}

	public final void setNormal(boolean normal) {
		normalProperty().set(normal);
	}

	public final SimpleBooleanProperty canModifyProperty() {
		return canModify;
	}

	public final boolean isCanModify() {
		return canModifyProperty().get();
	}

	public final void setCanModify(boolean canModify) {
		canModifyProperty().set(canModify);
	}

	public InstructionAccountModel getInstrAccModel() {
		return instrAccModel;
	}

	public void setInstrAccModel(InstructionAccountModel instrAccModel) {
		this.instrAccModel = instrAccModel;
	}

	public InstructionModel getInstructionModel() {
		return instructionModel;
	}

	public ObjectProperty<MxNode> priceTypeAfterHoursProperty() {
		return priceTypeAfterHours;
	}

	public MxNode getPriceTypeAfterHours() {
		return priceTypeAfterHoursProperty().get();
	}

	public void setPriceTypeAfterHours(MxNode priceTypeAfterHours) {
		this.priceTypeAfterHoursProperty().set(priceTypeAfterHours);
	}

	public DoubleProperty priceProtectedProperty() {
		return priceProtected;
	}

	public double getPriceProtected() {
		return priceProtectedProperty().get();
	}

	public void setPriceProtected(double priceProtected) {
		priceProtectedProperty().set(priceProtected);
	}

    public void setPostil(String postil) {
        this.postil = postil;
    }

	public Map<FundAccount, AppointedTraderSetting> getFundTraderMap() {
		return fundTraderMap;
	}

	public void setFundTraderMap(Map<FundAccount, AppointedTraderSetting> fundTraderMap) {
		this.fundTraderMap = fundTraderMap;
	}

	public Map<FundAccount, String> getInsExpiredMap() {
		return insExpiredMap;
	}

	public void setInsExpiredMap(Map<FundAccount, String> insExpiredMap) {
		this.insExpiredMap = insExpiredMap;
	}

	public final ObjectProperty<MxNode> offerWayProperty() {
		return offerWay;
	}

	public final MxNode getOfferWay() {
		return offerWayProperty().get();
	}

	public final void setOfferWay(MxNode offerWay) {
		offerWayProperty().set(offerWay);
	}

	public final ObjectProperty<MxNode> tifProperty() {
		return tif;
	}

	public final MxNode getTif() {
		return tifProperty().get();
	}

	public final void setTif(MxNode tif) {
		tifProperty().set(tif);
	}

	public final ObjectProperty<MxNode> marketProperty() {
		return market;
	}

	public final MxNode getMarket() {
		return marketProperty().get();
	}

	public final void setMarket(MxNode market) {
		marketProperty().set(market);
	}

	public final StringProperty marketStrProperty() {
		return marketStr;
	}

	public final String getMarketStr() {
		return marketStrProperty().get();
	}

	public final void setMarketStr(String marketStr) {
		marketStrProperty().set(marketStr);
	}

    public Map<String, WorkflowTemplate> getWorkFlowAccountMap() {
        return workFlowAccountMap;
    }

    /**
     * Replaces the whole map; setWorkFlow passes a fresh map each time.
     */
    public void setWorkFlowAccountMap(Map<String, WorkflowTemplate> workFlowAccountMap) {
        this.workFlowAccountMap = workFlowAccountMap;
    }

    @Override
    public SingleEntrust createEntrust(String acc, String secAcc) {
        // Returns null for any account pair; entrusts here are built through createNewCcsSingle.
        return null;
    }
}
