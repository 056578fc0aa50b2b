/*
 * Backs a margin-trading order panel: JavaFX properties hold the security, price, count and amount
 * plus option nodes for business type, count strategy, price mode and market-order type, and
 * listeners set up in init turn each edit into updates of the injected account distribution model
 * (accTreeModel). A security change (onSecChange) refreshes the market item, rebuilds the price
 * options and fills in the price. Price, count, money and percent edits re-run the per-account
 * allocation, whose total may be written back into count or price. Orders leave in three ways:
 * direct entrusts (submit), execution tasks on an existing instruction (submit with an
 * instruction), or new instruction requests built per investor workflow template (submitAdvice).
 * The business type decides the side, the account checks run in filterAcc and the option sets
 * offered for count and limit strategies.
 */
package cms.tmx.margin.model.xt;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Result;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.MarginAccountDistribution;
import cms.tmx.entity.trade.MarginSingleEntrust;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.entity.trade.TransferAccountDTO;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.Node;
import cms.tmx.entity.web.workflow.WorkflowOptEnum;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.entity.web.workflow.WorkflowTemplate;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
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
import cms.tmx.manage.IAccountService;
import cms.tmx.margin.api.ITradeModel;
import cms.tmx.margin.factory.MarginSingleEntrustFactory;
import cms.tmx.utils.MarketUtils;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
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

import org.eclipse.e4.core.di.annotations.Creatable;

@SuppressWarnings("restriction")
@Creatable
public class InstructionMarginBaseModel extends MxModel implements ITradeModel{
	// 证券编码
	private StringProperty security = new SimpleStringProperty("");
	// 证券名称
	private StringProperty name = new SimpleStringProperty("");
	// 价格
	private DoubleProperty price = new SimpleDoubleProperty();
	// 数量
	private LongProperty count = new SimpleLongProperty();
	//保护限价
	private DoubleProperty priceProtected = new SimpleDoubleProperty();
	// 报价
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<MxNode>();
	/**
	 * Count strategy options; raw "5" means amount buying, where count is derived from money. The
	 * options are rebuilt on every business-type change, and the raw value decides in
	 * setCaledCount and setCaledPrice where an allocation total goes.
	 */
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<MxNode>();
	/**
	 * Account distribution mode; only its raw value is forwarded to the distribution model, which
	 * then reallocates.
	 */
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<MxNode>();
	// 账户过滤
	private ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<MxNode>();
	/**
	 * Percentage entered by the user; its listener only triggers reallocation, while the model
	 * reads it through a binding.
	 */
	private DoubleProperty countPer = new SimpleDoubleProperty();
	/**
	 * Amount to trade; bound into the distribution model and, under amount buying, divided by the
	 * price to derive count.
	 */
	private DoubleProperty money = new SimpleDoubleProperty();
	// 拆分
	private BooleanProperty autoSlice = new SimpleBooleanProperty(false);
	// 拆分数量
	private LongProperty sliceSize = new SimpleLongProperty();
	// 限价类型
	private ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<MxNode>();
	// 市价类型
	private ObjectProperty<MxNode> priceTypeMktStg = new SimpleObjectProperty<MxNode>();
	// 档位行情类型 
	private ObjectProperty<MxNode> priceTypeBidAskStg = new SimpleObjectProperty<MxNode>();
	//盘后定价类型
	private ObjectProperty<MxNode> priceTypeAfterHours = new SimpleObjectProperty<MxNode>();
	//交易品种
	private ObjectProperty<MxNode> businessType = new SimpleObjectProperty<MxNode>();
	@Inject
	private MObjFactory of;
	@Inject
	private IMarketDataMng mktMng;
	@Inject
	protected InstructionMarginAccountDistributionModel accTreeModel;
	@Inject
	protected MarginSingleEntrustFactory ef;
	@Inject
	protected IAccountService accountService;
	@Inject
	protected IRefDataMng refMng;
	@Inject
	private WorkflowTemplateApi workflowApi;
	@Inject
	private WorkflowServiceApi api;
	@Inject
	private InstructionServiceApi insApi;
	@Inject
	private HttpBaseApi baseApi;
	//指令
	private ObSimpleInstruction instruction = new ObSimpleInstruction();
	//按投资者编号保存的工作流模板
	private Map<String, WorkflowTemplate> workFlowAccountMap = new HashMap<>();
	/**
	 * Market snapshot for the current security, created in init and refreshed in onSecChange; most
	 * checks read its reference item, which may be null or have an empty type before a security is
	 * loaded.
	 */
	protected MarketItem mktItem;
	/**
	 * Transfer target ids; both are serialized together as a TransferAccountDTO JSON string into
	 * each entrust and into the attachment of instructions for business types 10 and 11.
	 */
	protected String transferFundAccountId = "";
	protected String transferSecAccountId = "";
	
	/**
	 * Quantity unit used when no valid reference item exists; otherwise changeQuantityUnit takes
	 * the security's buy unit.
	 */
	protected final int INIT_UNIT = 100;
	/** 初始化处理逻辑 */
	@PostConstruct
	public void init() {
		// Binding first makes the distribution model follow every security code change. The order
		// of the steps below matters: a listener added before its setter reacts to the initial
		// value, one added after it does not.
		getAccDisModel().securityProperty().bind(security);
		this.mktItem = mktMng.createItem(10);
		
		
		//初始化数量策略
		MxNode node = of.create(MxNode.class).load("margin_trade_count_stg",
				String.valueOf(1));
		// Added before countStgBuy, so the initial setCountStg already forwards the count strategy
		// to the distribution model.
		countStg.addListener((InvalidationListener) ob -> onCountStgChange());
		countStgBuy(node);

		//账户分派方式
		node = of.create(MxNode.class).load("acc_dist_mode",
				String.valueOf(1));
		// distStgBuy only prunes options; the later setDistStg, after the listener is attached, is
		// what pushes the mode to the distribution model.
		distStgBuy(node);
		distStg.addListener((InvalidationListener) ob -> onDistStgChange());
		setDistStg(node);
		
		//报价类型（限价、市价）
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE,
				String.valueOf(50));
		// Set before its listener is added, so the initial limit mode does not run
		// onPriceStgChange.
		setPriceStg(node);
		priceStg.addListener((InvalidationListener) ob -> onPriceStgChange());
		
		// 限价报价方式
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_LIMITED,
				String.valueOf(1));
		setPriceTypeLimitedStg(node);
		limitStgBuy(node);
		
		// 档位行情方式
		node = of.create(MxNode.class).load("instr_handicap",
				String.valueOf(-1));
		// Fills the level options before the node is installed; in setBidAskPrice positive levels
		// read getBuyPrice and negative levels read getSellPrice.
		initPriceGear(node);
		setPriceTypeBidAskStg(node);
		// Changing the level re-prices through onPriceStgChange, the same path as switching the
		// price mode.
		priceTypeBidAskStg.addListener((InvalidationListener) ob -> onPriceStgChange());

		// 市价报价方式
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_MKT,
				String.valueOf(0));
		// Until a security is loaded the market-order node offers only option 0;
		// changeMarketPriceType later replaces it per exchange.
		initMarketType(node);
		setPriceTypeMktStg(node);
		
		// 盘后定价报价方式
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_AFTER_HOURS,
				String.valueOf(1));
		initAfterHoursType(node);
		
		// 账户过滤
		node = of.create(MxNode.class).load("acc_count_filter",
				String.valueOf(1));
		// Attached before the setter, so the initial filter reaches the distribution model.
		accFilterStg.addListener((InvalidationListener) ob -> onAccFilterStgChange());
		setAccFilterStg(node);
		
		// 初始化交易品种
		node = of.create(MxNode.class).load("margin_trade_strategy",
				String.valueOf(1));
		// The margin type is seeded directly because the businessType listener is added only after
		// setBusinessType, so onBusinessChange does not run for the initial value.
		getAccDisModel().setMarginType("1");
		setBusinessType(node);
		businessType.addListener((InvalidationListener) ob -> onBusinessChange());
		
		//监听价格和数量变化
		count.addListener(ob -> onCountChange());
		// Both the entered price and the protection price feed onPriceChange, because STAR market
		// orders are priced from the protection price.
		price.addListener((InvalidationListener) ob -> onPriceChange());
		priceProtected.addListener((InvalidationListener) ob -> onPriceChange());
		
		// Money and security are bound into the distribution model, so those model properties
		// cannot be set directly while the bindings hold.
		getAccDisModel().moneyProperty().bind(money);
		money.addListener((InvalidationListener) ob -> onMoneyChange());

		// The model receives the percentage as a fraction, e.g. countPer 50 becomes 0.5.
		getAccDisModel().percentProperty().bind(Bindings.multiply(0.01, countPer));
		countPer.addListener((InvalidationListener) ob -> onCountPerChange());
		// Any change the distribution model reports triggers a new allocation, which may in turn
		// write count or price back into this model.
		getAccDisModel().changedProperty()
				.addListener((InvalidationListener) ob -> calCountDistribution());
	}


	private void initAfterHoursType(MxNode node) {
		setPriceTypeAfterHours(node);
	}


	/**
	 * Delegates to the distribution model; this model's own properties keep their values.
	 */
	public void clearAll() {
		accTreeModel.clearAll();
	}
	/**
	 * 代码变化
	 */
	public void onSecChange() {
		// dyeSyc refreshes mktItem for the new code before anything reads it; the name is only
		// taken while the item is not stopped.
		mktMng.dyeSyc(mktItem);
		if (!mktItem.getStop().getValue()) {
			setName(mktItem.getRefItem().getName());
		}
		// The order matters: accounts are filtered and the price and market-order options rebuilt
		// for the new security type, then unit and conversion factor are set, and only then is the
		// price refilled; each of the three price setters returns at once unless its mode is the
		// selected one.
		filterAcc();
		changePriceStg();
		changeMarketPriceType();
		changeQuantityUnit();
		setMktPrice();
		setBidAskPrice();
		setAfterHoursPrice();
	}

	public final MarketItem getMI() {
		return mktItem;
	}

	/**
	 * 调节分配策略
	 */
	private void onDistStgChange() {
		// Forwards the raw mode and reallocates with it.
		getAccDisModel().setDistStg(getDistStg().getRaw());
		calCountDistribution();
	}

	/**
	 * 调节数量策略
	 */
	private void onCountStgChange() {
		if (getCountStg() == null) {
			return;
		}
		getAccDisModel().setCountStg(getCountStg().getRaw());
		// Amount buying turns money into a count rounded down to whole units and then divided by
		// the conversion factor, e.g. 10000 at 12.3 with unit 100 and factor 1 gives 813, then 813
		// / 100 * 100 = 800. STAR market orders divide by the protection price instead, and a zero
		// divisor gives count 0.
		if (getCountStg().getRaw().equals("5")) {// 金额买入
			if (isStar() && isMktPrice()) {
				setCount(getPriceProtected() != 0d
						? (long) (getMoney() / getPriceProtected())
								/ getUnit() * getUnit() / getCvt()
						: 0);
			} else {
				setCount(getPrice() != 0d
						? (long) (getMoney() / getPrice()) / getUnit()
								* getUnit() / getCvt()
						: 0);
			}
		} else {
			// Every other strategy lets the distribution model allocate and write its total back.
			calCountDistribution();
		}
	}

	/**
	 * 修改数量
	 */
	private void onCountChange() {
		// The root node of the distribution tree carries the total count; a zero count clears all
		// per-account counts instead of allocating.
		getAccDisModel().getRoot().getValue()
				.setCount(getCount());
		if (getCount() == 0) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
		} else {
			calCountDistribution();
			// For an inactive model on panel type "3", allocateCount is also called directly, and
			// it runs even when calCountDistribution returned early on an invalid reference.
			if (!getAccDisModel().isActive()
					&& getAccDisModel().getInstructPanelType().equals("3")) {
				getAccDisModel().allocateCount();
			}
		}
	}

	/**
	 * 盘后定价：取最新价，无最新价时取昨收
	 */
	private void setAfterHoursPrice() {
		if(!isAfterHoursPrice()) {
			return;
		}
		double price = mktItem.getNowPrice() == 0 ? mktItem.getClosePrice() : mktItem.getNowPrice();
		setPrice(price);
	}


	/**
	 * 档位行情
	 */
	public void setBidAskPrice() {
		if(!isBidAskPrice()) {
			return;
		}
		// A positive level walks bid prices from that level toward the best one until a positive
		// price turns up, e.g. level 3 tries getBuyPrice(2), then 1, then 0.
		int raw = Integer.parseInt(getPriceTypeBidAskStg().getRaw());
		double price = 0d;
		if(raw > 0) {
			while (price <= 0d && raw > 0 && raw <= 10) {
				price = mktItem.getBuyPrice(raw - 1);
				raw--;
			}
		}
		// A negative level does the same on the ask side: -2 tries getSellPrice(1), then
		// getSellPrice(0). Level 0, or a level beyond 10 either way, reads no book price and drops
		// to the fallback below.
		if(raw < 0) {
			raw = Math.abs(raw);
			while (price <= 0d && raw > 0 && raw <= 10) {
				price = mktItem.getSellPrice(raw - 1);
				raw--;
			}
		}
		// 无档位价格时设置为最新价或昨收
		if (price <= 0d) {
			price = mktItem.getNowPrice() == 0 ? mktItem.getClosePrice() : mktItem.getNowPrice();
		}
		setPrice(price);
	}

	/**
	 * 设置市价委托价格
	 */
	public void setMktPrice() {
		// Runs only in market mode with a valid reference. Later steps override earlier ones: the
		// daily limit by business type, then the STAR protection price, then 0 for a security in
		// its early listing days.
		if(isMktPrice() && isValidRef()) {
			MxNode type = getBusinessType();
			if (type == null) {
				return;
			}
			// Business types not listed keep whatever price is already set.
			switch (type.getRaw()) {
			case "1":
			case "3":
			case "8":// 买入方向取涨停价
				setPrice(mktItem.getUpLimitPrice());
				break;
			case "2":
			case "5":// 卖出方向取跌停价
				setPrice(mktItem.getDownLimitPrice());
				break;
			default:
				break;
			}
			if (isStar() && isMktPrice()) {
				setPrice(getPriceProtected());
			}
			if (isGemFirst()) {// 上市初期或首日不设价格
				setPrice(0d);
			}
		}
	}
	
	/**
	 *  是否处于上市初期或上市首日
	 */
	public boolean isGemFirst() {
		// A missing status counts as outside the listing period.
		if(mktItem.getRefItem().getStatus() == null) {
			return false;
		}
		if(mktItem.getRefItem().getStatus().contains("上市初期")
				|| mktItem.getRefItem().getStatus().contains("上市首日")) {
			return true;
		}
		return false;
	}

	/**
	 * 调节报价方式
	 */
	private void onPriceStgChange() {
		// Needs the count strategy to be set, which init does first. Only one price setter runs
		// for the selected mode; limit mode, and market mode without a valid reference, reset the
		// price to 0.
		getAccDisModel().setCountStg(getCountStg().getRaw());
		if (isMktPrice() && isValidRef()) {
			setMktPrice();
		} else if(isBidAskPrice()) {
			setBidAskPrice();
		}else if(isAfterHoursPrice()) {
			setAfterHoursPrice();
		}else{
			setPrice(0d);
		}
	}


	/**
	 * 报价修改，筛选可用账户，修改模型价格，分配数量，使用金额
	 */
	public void onPriceChange() {
		// The work is queued with Platform.runLater, so it runs later on the JavaFX application
		// thread; count and allocation are not yet updated when setPrice returns.
		Platform.runLater(() -> {
			if (isStar() && isMktPrice()) {
				getAccDisModel().setPrice(getPriceProtected());
			} else {
				getAccDisModel().setPrice(getPrice());
			}

			filterAcc();

			// The price counts as missing when a STAR market order has no protection price, or
			// when any other mode has price 0 outside the unlimited limit type, which
			// getOrderAdvices prices from the daily limits. A missing price clears counts and
			// buyable amounts unless the security is in its early listing days, where setMktPrice
			// sets 0.
			boolean clear = false;
			if (isStar() && isMktPrice()) {
				clear = getPriceProtected() == 0;
			} else {
				clear = getPrice() == 0 && !isUnlimited();
			}

			if (clear && !isGemFirst()) {
				getAccDisModel().clearCount(getAccDisModel().getRoot());
				getAccDisModel()
						.clearCanBuy(getAccDisModel().getRoot());
			} else {
				// With a usable price, amount buying recomputes count from the distribution
				// model's price, which already holds the protection price for STAR market orders;
				// business type 14 skips reallocation here.
				if (getCountStg().getRaw().equals("5")) {// 金额买入
					setCount(getAccDisModel().getPrice() != 0d
							? (long) (getMoney()
							/ getAccDisModel().getPrice()) / getUnit()
							* getUnit() / getCvt()
							: 0);
				} else {
					if(!"14".equals(getBusinessType().getRaw()))calCountDistribution();
				}
			}
		});
	}

	private void onMoneyChange() {
		// Converts money to count rounded down to whole units as in onCountStgChange, e.g. 5000 at
		// 9.8 with unit 100 gives 510, then 500. A zero price leaves count unchanged, except under
		// business type 13, which divides by the last price without unit rounding.
		if (isStar() && isMktPrice()) {
			if (getPriceProtected() != 0) {
				setCount((long) (getMoney() / getPriceProtected())
						/ getUnit() * getUnit() / getCvt());
			}
		} else {
			if (getPrice() != 0) {
				setCount((long) (getMoney() / getPrice()) / getUnit()
						* getUnit() / getCvt());
			}else if("13".equals(getBusinessType().getRaw()) 
					&& mktItem != null && mktItem.getNowPrice() != 0) {
				setCount((long) (getMoney() / mktItem.getNowPrice()));
			}
		}
		// Under business type 14 the money itself becomes the distribution model's price before
		// allocation.
		if("14".equals(getBusinessType().getRaw())){
			getAccDisModel().setPrice(getMoney());
		}
		calCountDistribution();
	}

	private void onCountPerChange() {
		calCountDistribution();
	}

	private void onAccFilterStgChange() {
		// After a filter change, the custom sub-account count is reset to the count the model
		// reports as effective under the new filter.
		getAccDisModel().setAccFilterStg(getAccFilterStg().getRaw());
		getAccDisModel().setCustomSecAccCount(getAccDisModel().getEffectiveSecAccCount());
	}

	protected void calCountDistribution() {
		// Without a valid reference counts are cleared, except under business type 14 or when no
		// business type is set; those still allocate.
		if (!isValidRef() && getBusinessType() != null && !"14".equals(getBusinessType().getRaw())) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
			return;
		}

		// allocateCount returns the allocation total, and the count strategy decides whether it
		// becomes the order count or, failing that, the price: e.g. strategy 2 writes it into
		// count, but under business 14 into price.
		Number total = getAccDisModel().allocateCount();

		if (setCaledCount()) {
			setCount(total.longValue());
		} else if (setCaledPrice()) {
			setPrice(total.doubleValue());
		}

	}

	/**
	 * 筛选账户
	 */
	public void filterAcc() {
		// Without a valid reference the model's reference is cleared along with the can-buy and
		// can-sell figures; only the direct repayment cash figure is recomputed, for type 14.
		if (!isValidRef()) {
			getAccDisModel().setRefItem(null);
			getAccDisModel().clearCanBuySell(getAccDisModel().getRoot());
			getAccDisModel().filterAcc();
			if("14".equals(getCurrentTradeType())) {
				getAccDisModel().calAccountnotRetrunCashMoney();
			}
			return;
		}

		getAccDisModel().setRefItem(getValidRef());
		
		// Each trade type recomputes its own per-account figures before filtering; types not
		// listed only filter. Types 5, 8 and 13 need two figures each, while types 3 and 6 share
		// one calculation.
		switch (getCurrentTradeType()) {
		case "1":
			getAccDisModel().calAccountCanBuy();
			break;
		case "2":
			getAccDisModel().calAccountCanSell();
			break;
		case "3":
		case "6":
			getAccDisModel().calAccountCanMetal();
			break;
		case "5":
			getAccDisModel().calAccountCanRetrunQuant();
			getAccDisModel().calAccountnotRetrunMoney();
			break;
		case "8":
			getAccDisModel().calAccountCanBuy();
			getAccDisModel().calAccountnotRetrunQuant();
			break;
		case "13":
			getAccDisModel().calAccountCanRetrunQuant();
			getAccDisModel().calAccountnotRetrunQuant();
			break;
		case "14":
			getAccDisModel().calAccountnotRetrunCashMoney();
			break;
		default:
			break;
		}
		
		getAccDisModel().filterAcc();
	}

	protected void changeQuantityUnit() {
		if (isValidRef()) {
			// The unit comes from the security's buy unit and the conversion factor is set with
			// it, so for a Shanghai bond a rounded quantity of 800 becomes a count of 80. Without
			// a reference only the unit falls back to 100.
			getAccDisModel().setUnit(mktItem.getRefItem().getBuyUnit());
			setCvt();
		} else {
			getAccDisModel().setUnit(INIT_UNIT);
		}
	}

	public ObjectProperty<MxNode> countStgProperty() {
		return this.countStg;
	}

	public MxNode getCountStg() {
		return this.countStgProperty().get();
	}

	public void setCountStg(MxNode countStg) {
		this.countStgProperty().set(countStg);
	}
	
	/**
	 * 提交交易指令
	 * @param root 分仓后界面树结构
	 */
	public synchronized Result submit(TreeItem<MarginAccountDistribution> root) {
		// Each entrust is sent on its own: a failure adds its code and description to the result
		// reason and is logged, and the loop goes on with the next one.
		Result result = new Result();

		for (MarginSingleEntrust en : getEntrustList(true)) {
			try {
				// Voucher and cash payoffs go through newTransPosXt; every other entrust is tagged
				// with the CCS market group before newOrderSingleXt.
				if(!"VOUCHER_PAYOFF".equals(en.getMarketIndicate()) && !"CASH_PAYOFF".equals(en.getMarketIndicate())) {
					en.setApplId("760");//两融市场标识默认为“760”
					en.setMarketGroup("CCS");
					en.newOrderSingleXt();
				} else {
					en.newTransPosXt();
				}
				result.operate(true);
			} catch (MException e) {
				result.operate(false);
				result.getReason().append("\n提交错误：" + e.getCode() + "：" + e.getDesc());
				logger.error("二融委托提交出错" + e.getCode() + e.getDesc(), e);
			}
		}

		return result;
	}

	/**
	 * 提交融合指令
	 * @param root 分仓后界面树结构
	 */
	@SuppressWarnings("unchecked")
	public synchronized Result submit(TreeItem<MarginAccountDistribution> root, ObSimpleInstruction ins) {
		Result result = new Result();
		// The unchecked cast holds only if createEntrust returns NewCcsSingleEntrust objects;
		// otherwise the loop throws ClassCastException, which the MException handler does not
		// catch.
		for (NewCcsSingleEntrust en : (List<NewCcsSingleEntrust>) (List<?>) getEntrustList(true)) {
			try {

				// One execution request per entrust, each with a single task argument carrying
				// that entrust's cash and sub-account ids, quantity and price.
				ExecuteTaskReq req = new ExecuteTaskReq();
				req.setInstructionId(ins.getId());
				ExecTask execTask = new ExecTask();
				req.setInstructionId(ins.getId());
				execTask.setInstructionId(ins.getId());
				TaskArgument taskArg = new TaskArgument();

				taskArg.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
				taskArg.setType("type.googleapis.com/proto.instruction.TaskArgument");

				AccountId accountId = new AccountId();
				accountId.setCashAccntId(en.getAcc());
				accountId.setSecAccntId(en.getSecAcc());
				taskArg.setAccountId(accountId);

				// The instrument is taken from ins and changed in place, so every iteration reuses
				// and updates the same object, and its market indicator follows the current trade
				// type.
				Instrument instrument = ins.getOrderDetail().getInstrument();
				instrument.setApplId("760");//两融市场标识默认为“760”
				instrument.setMarketIndicator(MarketIndicator.getValue(getCurrentTradeType()));
				
				taskArg.setInstrument(instrument);
				taskArg.setOrderQty(en.getQuantity());
				taskArg.setPrice(en.getPrice());
				
				
				execTask.setArgument(Arrays.asList(taskArg));
				
				// Setting the side after the argument was wrapped into the list still takes
				// effect, because the list holds the same object. The side, like the workflow id
				// below, comes from the instruction field, not from ins.
				taskArg.setSide(Side.get(instruction.getSide()));
				req.getTask().add(execTask);
				insApi.execInstructionTask(req);
				
				result.operate(true);
				// After a successful execution a task log is recorded against the first workflow
				// task whose permissions include the execute action; if none does, node id and
				// name stay unset.
				TaskLog log = new TaskLog();
				log.setWorkflowId(instruction.getEntryId());
				log.setOpUser(baseApi.getBaseApi().getUserId());
				log.setOperate(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId);
				List<WorkflowTask> workflowTasks = instruction.getWorkflowTasks();
				for(WorkflowTask workflowTask :workflowTasks){
					Node node = workflowTask.getNode();
					if(workflowTask.getPermissibleList().contains(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId)){
						log.setNodeId(node.getNodeId());
						log.setNodeName(node.getNodeName());
						break;
					}
				}
				
				api.recordTaskLog(log);
			} catch (MException e) {
				result.operate(false);
				result.getReason().append("\n执行错误：" + e.getCode() + "：" + e.getMessage());
				logger.error("二融指令执行出错" + e.getCode() + e.getMessage(), e);
			} 
		}
		return result;
	}
	/**
	 * 提交新建指令
	 */
	public synchronized Result submitAdvice() throws MException{
		// Sends one request per selected fund account that has a workflow template, collecting
		// failures in the result. The template map is cleared afterwards unless getOrderAdvices
		// threw, so templates must be supplied again before the next submission.
		Result result = new Result();
		for (NewInstructionReq req : getOrderAdvices()) {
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
		workFlowAccountMap.clear();
		
		return result;
	}

	public final ObjectProperty<MxNode> distStgProperty() {
		return this.distStg;
	}

	public final MxNode getDistStg() {
		return this.distStgProperty().get();
	}
	public final void setDistStg(MxNode distStg) {
		this.distStgProperty().set(distStg);
	}
	/**
	 * Price mode raw values: 50 limit, 49 market, 0 bid/ask level, 99 after-hours pricing; each
	 * mode test returns false while no mode node is set.
	 */
	public boolean isLimitPrice(){
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is(Integer.toString(50));
	}
	protected void changeMarketPriceType() {
		MxNode node = getPriceTypeMktStg();
		if(node == null) {
			return;
		}
		// Shanghai (XSHG) and Shenzhen (XSHE) get their own market-order option sets, and any
		// other market keeps only option 0; the reference item must exist here.
		if (mktItem.getRefItem().getMarket().equals("XSHG")) {
			shMarket(node);
		} else if (mktItem.getRefItem().getMarket().equals("XSHE")) {
			szMarket(node);
		} else {
			initMarketType(node);
		}
	}

	/**
	 * 根据证券类型和交易品种调整报价方式
	 */
	private void changePriceStg() {
		MxNode node = getPriceStg();
		if(node == null) {
			return;
		}
		// The old raw value is kept so that a removed option can fall back to limit (50). Bonds in
		// market mode are reduced to limit and bid/ask; other bonds lose market and after-hours;
		// non-bonds offer market, and after-hours only for GEM or STAR under business types 1 and
		// 2.
		String old = node.getRaw();
		if (isBond() && isMktPrice()) {
			node.removeOthers("50");
			node.addNode("0");
			node.setRaw("50");
		} else if (isBond()) {
			node.removeNode("49");
			node.removeNode("99");
			if (old.equals("49") || old.equals("99")) {
				node.setRaw("50");
			}
		} else {
			getPriceStg().addNode("49");
			if (isGem() || isStar()) {
				if (getBusinessType() != null) {
					if("1".equals(getBusinessType().getRaw()) || "2".equals(getBusinessType().getRaw())) {
						node.addNode("99");  //仅买卖有盘后定价
					}else {
						node.removeNode("99");
						if (old.equals("99")) {
							node.setRaw("50");
						}
					}
				}
			} else {
				node.removeNode("99");
				if (old.equals("99")) {
					node.setRaw("50");
				}
			}
		}
		// Business type 6 then removes market orders again, falling back to limit if market was
		// chosen; for other types non-bonds keep market offered.
		if (getBusinessType() != null) {
			if("6".equals(getBusinessType().getRaw())) {
				if (node.constains("49")) {
					node.removeNode("49");
					if (old.equals("49")) {
						node.setRaw("50");
					}
				}
			}else if(!isBond()) {
				node.addNode("49");
			}
		}
		setPriceStg(node);
	}
	
	/**
	 * 是否科创板
	 */
	public boolean isStar() {
		// Codes starting with 688 count as STAR; an invalid reference gives false.
		if (mktItem.isValidRef() && mktItem.getRefItem().getCode().startsWith("688")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 是否创业板
	 */
	public boolean isGem() {
		if (mktItem.isValidRef() && mktItem.getRefItem().isGem()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 买入数量策略
	 */
	protected void countStgBuy(MxNode node) {
		if (node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();
		
		// removeOthers keeps only option 1, then amount buying (5), 3 and 2 are added. The
		// previous choice is restored, with 4 mapped to 3.
		node.removeOthers("1");
		node.addNode("5");//金额买入
		node.addNode("3");
		node.addNode("2");
		node.setRaw(oldNodeRaw.equals("4")?"3":oldNodeRaw);
		setCountStg(node);
	}

	/**
	 * 买入分配别
	 */
	protected void distStgBuy(MxNode node) {
		// Buying offers no distribution modes 3 and 4; distStgSell adds 3 back.
		node.removeNode("3");
		node.removeNode("4");
	}
	
	protected void distStgSell(MxNode node) {
		node.addNode("3");
	}

	public DoubleProperty countPerProperty() {
		return this.countPer;
	}

	public double getCountPer() {
		return this.countPerProperty().get();
	}

	public void setCountPer(double countPer) {
		this.countPerProperty().set(countPer);
	}

	public DoubleProperty moneyProperty() {
		return this.money;
	}

	public double getMoney() {
		return this.moneyProperty().get();
	}

	public void setMoney(double money) {
		this.moneyProperty().set(money);
	}

	public boolean isValidRef() {
		// Valid means the reference exists and carries a non-empty type; getValidRef applies the
		// same test and returns null otherwise, which filterAcc passes straight to the
		// distribution model.
		if (mktItem.getRefItem() == null) {
			return false;
		}
		if (mktItem.getRefItem().getType().isEmpty()) {
			return false;
		}
		return true;
	}

	public RefItem getValidRef() {
		RefItem item = mktItem.getRefItem();

		if (item == null || item.getType().isEmpty()) {
			return null;
		}

		return item;
	}

	private int getUnit() {
		return getAccDisModel().getUnit();
	}

	protected int getCvt() {
		return getAccDisModel().getUnitConvert();
	}

	private void setCvt() {
		// Shanghai bonds, which through isBond include repos, use factor 10; all other securities
		// use 1.
		getAccDisModel().setUnitConvert(isSHbond() ? 10 : 1);
	}

	public boolean isSHbond() {
		if (!isValidRef()) {
			return false;
		}
		if (isBond()
				&& mktItem.getRefItem().getMarket().equals("XSHG")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 是否逆回购
	 */
	public boolean isReverseRepo() {
		if (!isValidRef()) {
			return false;
		}
		if((getValidRef().getType().equals("REPO"))){
			return true;
		}

		return false;
	}

	public boolean isBond() {
		if (!isValidRef()) {
			return false;
		}
		if ((getValidRef().getType().equals("BOND"))
				|| getValidRef().getType().equals("REPO")) {
			return true;
		}

		return false;
	}
	
	/**
	 * 是否股票
	 */
	public boolean isStock() {
		if (!isValidRef()) {
			return false;
		}
		if (getValidRef().getType().equals("STOCK")) {
			return true;
		}
		return false;
	}
	
	public boolean isFund() {
		if (!isValidRef()) {
			return false;
		}
		if((getValidRef().getType().equals("FUND"))){
			return true;
		}
		
		return false;
	}

	private boolean setCaledCount() {
		// An allocation total is a count for strategies 4, 3, 9 and 8, for 2 except under business
		// 14, and for 6 only under business 5, 8 or 13.
		if (getCountStg().getRaw().equals("4")
				|| getCountStg().getRaw().equals("3")
				|| getCountStg().getRaw().equals("9")
				||getCountStg().getRaw().equals("8")
				|| (getCountStg().getRaw().equals("2") && getBusinessType() != null && !"14".equals(getBusinessType().getRaw()))) {
			return true;
		} else if (getCountStg().getRaw().equals("6")) {
			if (getBusinessType() != null && ("5".equals(getBusinessType().getRaw())||"8".equals(getBusinessType().getRaw()) 
					|| "13".equals(getBusinessType().getRaw()))) {
				return true;
			}
		} 

		return false;
	}

	private boolean setCaledPrice() {
		// Consulted only when setCaledCount is false: strategies 6, 7 and 2, or amount buying
		// under business 14, put the total into price, e.g. strategy 6 under business 1 ends up
		// here.
		if (getCountStg().getRaw().equals("6")
				|| getCountStg().getRaw().equals("7")
				|| getCountStg().getRaw().equals("2")
				|| (getCountStg().getRaw().equals("5") && getBusinessType() != null && "14".equals(getBusinessType().getRaw()))) {
			return true;
		} else {
			return false;
		}
	}
	
	protected boolean isCountOrSell() {
		if (getCountStg().getRaw().equals("4")
				|| getCountStg().getRaw().equals("1")) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * 融资融券业务（交易品种）变化
	 */
	protected void onBusinessChange() {
		// Does nothing until both business type and count strategy exist. The margin type is
		// stored first, because limitStgBuy, limitStgSell and filterAcc read it through
		// getCurrentTradeType.
		MxNode type = getBusinessType();
		MxNode node = getCountStg();
		if (type == null || node == null) {
			return;
		}
		String newType = type.getRaw();
		getAccDisModel().setMarginType(newType);
		switch (newType) {
		case "1":// 融资买入
			// Each case first adds 1 and removes all others, so the list is exactly option 1 with
			// raw 1, then appends the options for that business; direct repayment (14) uses 5 as
			// its base instead.
			node.addNode("1");
			node.removeOthers("1");
			node.setRaw("1");
			setCountStg(node);
			node.addNode("5");
			node.addNode("3");
			node.addNode("2");
			setCountStg(node);
			limitStgBuy(getPriceTypeLimitedStg());
			break;
		case "2":
			node.addNode("1");
			node.removeOthers("1");
			node.setRaw("1");
			setCountStg(node);
			node.addNode("5");
			node.addNode("4");
			node.addNode("2");
			setCountStg(node);
			limitStgSell(getPriceTypeLimitedStg());
			break;
		case "3":// 担保物买入
			node.addNode("1");
			node.removeOthers("1");
			node.setRaw("1");
			setCountStg(node);
			node.addNode("5");
			node.addNode("8");
			node.addNode("2");
			setCountStg(node);
			limitStgBuy(getPriceTypeLimitedStg());
			break;
		case "5":// 卖券还款
			node.addNode("1");
			node.removeOthers("1");
			node.setRaw("1");
			setCountStg(node);
			node.addNode("5");
			node.addNode("4");
			node.addNode("2");
			node.addNode("6");
			setCountStg(node);
			limitStgSell(getPriceTypeLimitedStg());
			break;
		case "6":// 现券还券
			node.addNode("1");
			node.removeOthers("1");
			node.setRaw("1");
			setCountStg(node);
			node.addNode("5");
			node.addNode("9");
			node.addNode("2");
			setCountStg(node);
			limitStgSell(getPriceTypeLimitedStg());
			break;
		case "8":
			node.addNode("1");
			node.removeOthers("1");
			node.setRaw("1");
			setCountStg(node);
			node.addNode("5");
			node.addNode("3");
			node.addNode("2");
			node.addNode("6");
			setCountStg(node);

			limitStgBuy(getPriceTypeLimitedStg());
			break;
		case "10":
			node.addNode("1");
			node.removeOthers("1");
			node.setRaw("1");
			setCountStg(node);
			node.addNode("5");
			node.addNode("3");
			node.addNode("2");
			setCountStg(node);
			limitStgBuy(getPriceTypeLimitedStg());
			break;
		case "11":
			node.addNode("1");
			node.removeOthers("1");
			node.setRaw("1");
			setCountStg(node);
			node.addNode("5");
			node.addNode("3");
			node.addNode("2");
			setCountStg(node);
			limitStgBuy(getPriceTypeLimitedStg());
			break;
		case "13":
			node.addNode("1");
			node.removeOthers("1");
			node.setRaw("1");
			setCountStg(node);
			node.addNode("5");
			node.addNode("2");
			node.addNode("4");
			node.addNode("6");
			setCountStg(node);
			limitStgBuy(getPriceTypeLimitedStg());
			break;
		case "14":// 直接还款
			node.addNode("5");
			node.removeOthers("5");
			node.setRaw("5");
			setCountStg(node);
			node.addNode("2");
			node.addNode("7");
			node.addNode("6");
			setCountStg(node);
			limitStgBuy(getPriceTypeLimitedStg());
			break;
		default:
			break;
		}
		// Once the option sets change, the accounts are re-split and re-filtered, price modes
		// rebuilt and counts reallocated; the price is then zeroed and, in market mode with a
		// valid reference, recomputed for the new direction.
		changed();// 业务类型改变,重新分仓接口
		filterAcc();// 重新筛选
		changePriceStg();
		calCountDistribution();

		setPrice(0d);// 交易品种切换置报价为0
		// 市价时按交易品种重新设置价格
		if (isMktPrice() && isValidRef()) {
			setMktPrice();
		} 
	}

	@Override
	public MarginSingleEntrust createEntrust(String acc,
			String secAcc) {
		// Called by getEntrustList for every sub-account; submit with an instruction relies on the
		// concrete type returned here.
		return ef.createCcsSingle(acc, secAcc);
	}

	@Override
	public final StringProperty securityProperty() {
		return this.security;
	}

	@Override
	public final String getSecurity() {
		return this.securityProperty().get();
	}

	@Override
	public final void setSecurity(String security) {
		this.securityProperty().set(security);
	}

	@Override
	public final StringProperty nameProperty() {
		return this.name;
	}

	@Override
	public final String getName() {
		return this.nameProperty().get();
	}

	@Override
	public final void setName(String name) {
		this.nameProperty().set(name);
	}

	@Override
	public DoubleProperty priceProperty() {
		return this.price;
	}

	@Override
	public double getPrice() {
		return this.priceProperty().get();
	}

	@Override
	public void setPrice(double price) {
		this.priceProperty().set(price);
	}

	@Override
	public ObjectProperty<MxNode> priceStgProperty() {
		return this.priceStg;
	}

	@Override
	public MxNode getPriceStg() {
		return this.priceStgProperty().get();
	}

	@Override
	public void setPriceStg(MxNode priceStg) {
		this.priceStgProperty().set(priceStg);
	}

	@Override
	public LongProperty countProperty() {
		return count;
	}

	@Override
	public long getCount() {
		return this.countProperty().get();
	}

	@Override
	public void setCount(long count) {
		this.countProperty().set(count);
	}


	public final ObjectProperty<MxNode> accFilterStgProperty() {
		return this.accFilterStg;
	}

	public final MxNode getAccFilterStg() {
		return this.accFilterStgProperty().get();
	}

	public final void setAccFilterStg(MxNode accFilterStg) {
		this.accFilterStgProperty().set(accFilterStg);
	}

	public void setPstAcct(String secAcc, String mkt) {

	}

	public void setPresetPstAcct(String secAcc, String mkt) {
	}

	/**
	 * Walks selected fund accounts and, under each, selected sub-accounts, building one entrust
	 * per pair with the sub-account's count as quantity; without a business type the list comes
	 * back empty.
	 */
	public List<MarginSingleEntrust> getEntrustList(boolean isOrder) {
		List<MarginSingleEntrust> enList = new LinkedList<>();
		MxNode type = getBusinessType();
		if (type == null) {
			return enList;
		}
		String typeValue = type.getRaw();
		for (TreeItem<MarginAccountDistribution> acc : getAccDisModel().getRoot()
				.getChildren().filtered(ad -> ad.getValue().isSelected())) {

			for (TreeItem<MarginAccountDistribution> secAcc : acc
					.getChildren().filtered(ad -> ad.getValue().isSelected())) {
				// A fund account with count 0 contributes no entrusts, except under business 14.
				if (acc.getValue().getCount() == 0 && !"14".equals(typeValue)) {
					break;
				}

				// The cash id is the new cash account id and the sub-account id the external one,
				// the same pair getOrderAdvices uses.
				MarginSingleEntrust en = createEntrust(
						acc.getValue().getAcc().getNewCashAccntId(), secAcc
								.getValue().getSecAcc().getExtSecAccntId());
				en.setFundAccount(acc.getValue().getAcc());
				en.setSecAccount(secAcc.getValue().getSecAcc());
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.setInvestorSecId(
						secAcc.getValue().getSecAcc().getInverstorSecId());
				// The market indicator and its shown label both come from the business type.
				en.setMarketIndicate(MarketIndicator.getValue(getBusinessType().getRaw()));
				en.setMarketIndicateShow(getBusinessType().getValue());
				en.setTransferSecAccountId(gson.toJson(new TransferAccountDTO(getTransferFundAccountId(), getTransferSecAccountId())));
				//设置券商代码
				en.setBrokerId(acc.getValue().getAcc().getBrokerId());
				en.setQuantity(secAcc.getValue().getCount());
				en.setCanSell(secAcc.getValue().getCanSell());
				en.setCanReturnCount(secAcc.getValue().getCanReturnCount());
				// Market, type, code and name fall back to empty strings when there is no
				// reference item.
				en.setMarket(mktItem.getRefItem() == null ? "" : mktItem.getRefItem().getMarket());
				en.setSecType(mktItem.getRefItem() == null ? "" : mktItem.getRefItem().getType());
				en.setPrice(getPrice());
				// The order type follows the price mode: limit 50, bid/ask 0, after hours 80,
				// anything else market 49, with levels and a time-in-force code set case for case
				// like the TimeInForce settings in getOrderAdvices.
				int orderType = 0; 
				if ("50".equals(getPriceStg().getRaw())) { // limit
					orderType = 50;
					en.setOrderType(orderType);
					en.setPrice(getPrice());
				} else if ("0".equals(getPriceStg().getRaw())) { // bidask
					orderType = 0;
					en.setOrderType(orderType);
					en.setPrice(getPrice());
				} else if ("99".equals(getPriceStg().getRaw())) { // 盘后定价
					orderType = 80;
					en.setOrderType(orderType);
					en.setPrice(getPrice());
				} else{ // Market
					orderType = 49;
					en.setOrderType(orderType);//委托类型，市价
					switch (getPriceTypeMktStg().getRaw()) {
						case "SH1":
							en.setMaxLevels(5);
							en.setTif(48);
							break;
						case "SH2":
							en.setTif(51);
							en.setMaxLevels(5);
							break;
						case "SH3":
							en.setMaxLevels(1);
							en.setTif(48);
							break;
						case "SH4":
							en.setMaxLevels(0);
							en.setTif(48);
							break;
						case "SZ1":
							en.setTif(48);
							en.setMaxLevels(1);
							break;
						case "SZ2":
							en.setTif(48);
							en.setMaxLevels(0);
							break;
						case "SZ3":
							en.setTif(51);
							en.setMaxLevels(0);
							break;
						case "SZ4":
							en.setTif(51);
							en.setMaxLevels(5);
							break;
						case "SZ5":
							en.setTif(52);
							en.setMaxLevels(0);
							break;
					}
					// STAR market orders are priced at the protection price.
					if(isStar()) en.setPrice(getPriceProtected());
				}
				
				en.setSec(mktItem.getRefItem() == null ? "" : mktItem.getRefItem().getCode());
				en.setSecName(mktItem.getRefItem() == null ? "" : mktItem.getRefItem().getName());
				// Business types 13, 10 and 11 always use the last price, overriding the
				// mode-based price.
				if("13".equals(typeValue) || "10".equals(typeValue) || "11".equals(typeValue)){
					en.setPrice(mktItem.getNowPrice());//设置最新价
				}
				enList.add(en);
				
				// Under business 14 only the first selected sub-account of each fund account gets
				// an entrust.
				if("14".equals(typeValue))break;
			}
		}

		return enList;
	}

	/**
	 * 以请求的方式创建指令
	 */
	public List<NewInstructionReq> getOrderAdvices() throws MException{

		// Builds one request per selected fund account; accounts whose investor id has no template
		// in workFlowAccountMap are skipped. The reference item is read directly, so a security
		// must be loaded.
		List<NewInstructionReq> adviceList = new LinkedList<>();
		for (TreeItem<MarginAccountDistribution> acc : accTreeModel.getRoot()
				.getChildren().filtered(ad -> ad.getValue().isSelected())) {
			
			WorkflowTemplate workflowTemplate = workFlowAccountMap.get(acc.getValue().getAcc().getInvestId());
		
			if(workflowTemplate == null) continue;
			
			NewInstructionReq req = new NewInstructionReq();
			Instruction<SimpleDetail> ins = new Instruction<>();
			Instrument instrument = new Instrument();
			SimpleDetail detail = new SimpleDetail();
			
			ins.setSourceId("MARGIN");
			ins.setName(mktItem.getRefItem().getName());
			ins.setType("SimpleDetail");
			ins.setFlowAttrId(workflowTemplate.getInstanceId());
			ins.setProductId(acc.getValue().getAcc().getProductId());
			
			// The template node's flags turn on cash freezing, security freezing and auto approval
			// when set to "1".
			if("1".equals(workflowTemplate.getNode().getFrozenCapital())) {
				ins.setDoFreezeCash();
			}
			
			if("1".equals(workflowTemplate.getNode().getFrozenVouchers())) {
				ins.setDoFreezeSec();
			}
			
			if("1".equals(workflowTemplate.getNode().getFastApprove())) {
				ins.setDoAutoApprove();
			}
			
			detail.setType("type.googleapis.com/proto.instruction.SimpleDetail");
			detail.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
			
			instrument.setSecurityId(mktItem.getRefItem().getCode());
			instrument.setSymbol(mktItem.getRefItem().getName());
			instrument.setMarketGroup(MarketUtils.findMarketGrp(mktItem.getRefItem().getMarket()));
			instrument.setMarket(mktItem.getRefItem().getMarket());
			instrument.setApplId("760");
			instrument.setMarketIndicator(MarketIndicator.getValue(getCurrentTradeType()));
			instrument.setSecurityType(mktItem.getRefItem().getType());
			instrument.setCurrencyId("CNY");
			instrument.setSecurityGroup(mktItem.getRefItem().getLevelInfo());
			
		
			detail.setInstrument(instrument);
			detail.setSide(getSide());
			detail.setPrice(getPrice());
			
			// For the unlimited limit type (3) the price is replaced by the up limit when buying
			// and the down limit when selling.
			if ("50".equals(getPriceStg().getRaw())) { // limit
				detail.setOrdType(OrdType.ORD_TYPE_LIMIT);
				detail.setPriceRestriction(Integer.valueOf(getPriceTypeLimitedStg().getRaw()));
				detail.setPrice(getPrice());
				if("3".equals(getPriceTypeLimitedStg().getRaw()) && isValidRef()) {
					detail.setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
				}
			}else if ("0".equals(getPriceStg().getRaw())) { // bidask
				detail.setOrdType(OrdType.ORD_TYPE_LIMIT);
				detail.setPlateLevels(Integer.valueOf(getPriceTypeBidAskStg().getRaw()) + 11);//-10~10映射到1~21
				detail.setPrice(getPrice());
			}else if ("99".equals(getPriceStg().getRaw())) { // 盘后定价
				detail.setPriceRestriction(Integer.valueOf(getPriceTypeAfterHours().getRaw()));
				detail.setOrdType(OrdType.ORD_TYPE_PEGGED);
				detail.setPrice(getPrice());
			}else{ // Market
				detail.setOrdType(OrdType.ORD_TYPE_MARKET);
				// Market orders carry the protection price as both price and stop price when it is
				// positive; otherwise only the stop price is set, to the entered price.
				if(getPriceProtected() > 0) {
					detail.setPrice(getPriceProtected());
					detail.setStopPrice(getPriceProtected());
				}else {
					detail.setStopPrice(getPrice());
				}
				
				switch (getPriceTypeMktStg().getRaw()) {
					case "SH1":
						detail.setMaxPriceLevels(5);
						detail.setTif(TimeInForce.TIF_DAY);
						break;
					case "SH2":
						detail.setTif(TimeInForce.TIF_IOC);
						detail.setMaxPriceLevels(5);
						break;
					case "SH3":
						detail.setMaxPriceLevels(1);
						detail.setTif(TimeInForce.TIF_DAY);
						break;
					case "SH4":
						detail.setMaxPriceLevels(0);
						detail.setTif(TimeInForce.TIF_DAY);
						break;
					case "SZ1":
						detail.setTif(TimeInForce.TIF_DAY);
						detail.setMaxPriceLevels(1);
						break;
					case "SZ2":
						detail.setTif(TimeInForce.TIF_DAY);
						detail.setMaxPriceLevels(0);
						break;
					case "SZ3":
						detail.setTif(TimeInForce.TIF_IOC);
						detail.setMaxPriceLevels(0);
						break;
					case "SZ4":
						detail.setTif(TimeInForce.TIF_IOC);
						detail.setMaxPriceLevels(5);
						break;
					case "SZ5":
						detail.setTif(TimeInForce.TIF_FOK);
						detail.setMaxPriceLevels(0);
						break;
				} 
			}
			
			// One entry per selected sub-account with a non-zero count; the amount uses the detail
			// price as set so far, e.g. 500 at 10.5 gives 5250, before the type-specific overrides
			// below change the price.
			List<AccntSecInfo> list = new ArrayList<>(); 
			long orderQty = 0;
			for (TreeItem<MarginAccountDistribution> secAcc : acc
					.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
				AccntSecInfo accntSecInfo = new AccntSecInfo();
				AccountId accountID = new AccountId();
				accountID.setCashAccntId(acc.getValue().getAcc().getNewCashAccntId());
				accountID.setSecAccntId(secAcc.getValue().getSecAcc().getExtSecAccntId());
				orderQty = secAcc.getValue().getCount();
				accntSecInfo.setAccountId(accountID);
				accntSecInfo.setOrderQty(orderQty);
				accntSecInfo.setOrderAmount(orderQty * detail.getPrice());
				list.add(accntSecInfo);
			}
			// Under business 14 each selected sub-account also gets an entry with quantity 1 and,
			// as amount, the price field, which setCaledPrice filled with the allocation total;
			// the detail price is then fixed at 1.
			if(Objects.equals("14", getCurrentTradeType())){
				for (TreeItem<MarginAccountDistribution> secAcc : acc
						.getChildren().filtered(ad -> ad.getValue().isSelected())) {
					AccntSecInfo accntSecInfo = new AccntSecInfo();
					AccountId accountID = new AccountId();
					accountID.setCashAccntId(acc.getValue().getAcc().getNewCashAccntId());
					accountID.setSecAccntId(secAcc.getValue().getSecAcc().getExtSecAccntId());
					accntSecInfo.setAccountId(accountID);
					accntSecInfo.setOrderAmount(getPrice());
					accntSecInfo.setOrderQty(1);
					list.add(accntSecInfo);
				}
				detail.setPrice(1);//还款没有价格
			}
			
			if (Objects.equals("13", getCurrentTradeType())) {
				detail.setPrice(mktItem.getNowPrice());
			}
			// Types 10 and 11 use the last price, or 1 when it is 0, and carry the transfer ids as
			// attachment.
			if(Objects.equals("10", getCurrentTradeType()) || Objects.equals("11", getCurrentTradeType())){
				detail.setPrice(mktItem.getNowPrice() == 0 ? 1 : mktItem.getNowPrice());
				//扩展字段
				detail.setAttachment(gson.toJson(new TransferAccountDTO(getTransferFundAccountId(), getTransferSecAccountId())));
			}
			detail.setAccntSecInfo(list);
			ins.setDetail(detail);
			req.setInstruction(ins);
			adviceList.add(req);
		}
		return adviceList;
	}
	/**
	 * Shared Gson instance for the TransferAccountDTO JSON used in entrusts and instruction
	 * attachments.
	 */
	Gson gson = new Gson();
	
	
	public BooleanProperty autoSliceProperty() {
		return this.autoSlice;
	}

	public boolean isAutoSlice() {
		return this.autoSliceProperty().get();
	}

	public void setAutoSlice(boolean autoSlice) {
		this.autoSliceProperty().set(autoSlice);
	}

	public LongProperty sliceSizeProperty() {
		return this.sliceSize;
	}

	public long getSliceSize() {
		return this.sliceSizeProperty().get();
	}

	public void setSliceSize(long sliceSize) {
		this.sliceSizeProperty().set(sliceSize);
	}

	public List<TreeItem<MarginAccountDistribution>> getSelectedItems(
			TreeItem<MarginAccountDistribution> tree) {
		// filtered returns a live FilteredList view of the children, so later selection changes
		// show through.
		return tree.getChildren()
				.filtered(ad -> ad.getValue().isSelected());
	}

	public List<TreeItem<MarginAccountDistribution>> getNoZeroItems(
			TreeItem<MarginAccountDistribution> tree) {
		// Same live view, further limited to entries with a non-zero count.
		return tree.getChildren().filtered(
				ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0);
	}

	/** 创建树结构 */
	public void create(String instructType) {
		// The panel type must be stored before create runs; an MException is logged, not rethrown.
		getAccDisModel().setInstructPanelType(instructType);
		try {
			getAccDisModel().create();
		} catch (MException e) {
			logger.error(e.getMessage());
		}
	}

	
	// 限价类型
	public ObjectProperty<MxNode> priceTypeLimitedStgProperty() {
		return this.priceTypeLimitedStg;
	}

	public MxNode getPriceTypeLimitedStg() {
		return this.priceTypeLimitedStgProperty().get();
	}

	public void setPriceTypeLimitedStg(MxNode priceTypeLimitedStg) {
		this.priceTypeLimitedStgProperty().set(priceTypeLimitedStg);
	}

	public ObjectProperty<MxNode> priceTypeMktStgProperty() {
		return this.priceTypeMktStg;
	}

	public MxNode getPriceTypeMktStg() {
		return this.priceTypeMktStgProperty().get();
	}

	public void setPriceTypeMktStg(MxNode priceTypeMktStg) {
		this.priceTypeMktStgProperty().set(priceTypeMktStg);
	}

	public ObjectProperty<MxNode> priceTypeBidAskStgProperty() {
		return this.priceTypeBidAskStg;
	}

	public MxNode getPriceTypeBidAskStg() {
		return this.priceTypeBidAskStgProperty().get();
	}

	public void setPriceTypeBidAskStg(MxNode priceTypeBidAskStg) {
		this.priceTypeBidAskStgProperty().set(priceTypeBidAskStg);
	}

	public boolean isUnlimited() {
		// Limit-type tests hold only in limit mode: 3 unlimited, 2 specify, 1 up limit, 4 down
		// limit.
		if (getPriceTypeLimitedStg() == null || !isLimitPrice()) {
			return false;
		}
		return getPriceTypeLimitedStg().is("3");
	}

	public boolean isSpecify() {
		if (getPriceTypeLimitedStg() == null || !isLimitPrice()) {
			return false;
		}
		return getPriceTypeLimitedStg().is("2");
	}
	
	public boolean isAfterHours() {
		if(getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("99");
	}
	
	// 包涨
	public boolean isUpLimit() {
		if (getPriceTypeLimitedStg() == null || !isLimitPrice()) {
			return false;
		}
		return getPriceTypeLimitedStg().is("1");
	}
	
	// 包跌
	public boolean isDownLimit() {
		if (getPriceTypeLimitedStg() == null || !isLimitPrice()) {
			return false;
		}
		return getPriceTypeLimitedStg().is("4");
	}

	/**
	 * 买入限价隐藏限制选项
	 */
	private void limitStgBuy(MxNode node) {
		if (node == null) {
			return;
		}
		// Resets the limit options to 2 and 3; trade types 1, 2, 3, 5, 6 and 8 also get option 1,
		// selected when the previous raw was 4 (else 2), e.g. switching from a sell with 4 gives
		// 1. Other types always select 2.
		String oldNodeRaw = node.getRaw();
		node.removeOthers("2");
		node.addNode("3");
		String currentTradeType = getCurrentTradeType();
		if("1".equals(currentTradeType) || "2".equals(currentTradeType) || "3".equals(currentTradeType)|| "6".equals(currentTradeType) ||
				"5".equals(currentTradeType) || "8".equals(currentTradeType)) {
			node.addNode("1");
			node.setRaw(oldNodeRaw.equals("4") ? "1" : "2");
		}else {
			node.setRaw("2");
		}
		setPriceTypeLimitedStg(node);
	}

	/**
	 * 卖出限价隐藏限制选项
	 */
	private void limitStgSell(MxNode node) {
		if (node == null) {
			return;
		}
		// Same reset, but the extra option is 4: a previous 1 maps to 4 and any other raw is kept;
		// other types select 2.
		String oldNodeRaw = node.getRaw();
		node.removeOthers("2");
		node.addNode("3");
		String currentTradeType = getCurrentTradeType();
		if("1".equals(currentTradeType) || "2".equals(currentTradeType) || "3".equals(currentTradeType) || "6".equals(currentTradeType) ||
				"5".equals(currentTradeType) || "8".equals(currentTradeType)) {
			node.addNode("4");
			node.setRaw(oldNodeRaw.equals("1") ? "4" : oldNodeRaw);
		}else {
			node.setRaw("2");
		}
		setPriceTypeLimitedStg(node);
	}

	/**初始化买卖十档
	 */
	private void initPriceGear(MxNode node) {
		// removeOthers leaves only -10, then -9 through 10 are added in order, giving 21 options.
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
	private MxNode initMarketType(MxNode node) {
		// Adding 0 before removeOthers makes sure 0 exists, so the node ends with exactly option
		// 0, selected.
		node.addNode("0");
		node.removeOthers("0");
		node.setRaw("0");
		setPriceTypeMktStg(node);
		return node;
	}
	
	private MxNode shMarket(MxNode node) {
		// Same reset, then 0 itself is removed: the list becomes SH1 and SH2, plus SH3 and SH4 for
		// STAR, with SH1 selected.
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
		// Shenzhen gets SZ1 to SZ5 with SZ1 selected, using the same reset.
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

	public boolean isMktPrice() {
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("49");
	}

	public boolean isBidAskPrice() {
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("0");
	}
	
	public boolean isAfterHoursPrice() {
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("99");
	}
	
	/**盘后定价
	 */
	public ObjectProperty<MxNode> priceTypeAfterHoursProperty() {
		return this.priceTypeAfterHours;
	}

	public MxNode getPriceTypeAfterHours() {
		return this.priceTypeAfterHoursProperty().get();
	}

	public void setPriceTypeAfterHours(MxNode priceTypeAfterHours) {
		this.priceTypeAfterHoursProperty().set(priceTypeAfterHours);
	}


	/**
	 * @return businessType
	 */
	public final ObjectProperty<MxNode> businessTypeProperty() {
		return this.businessType;
	}



	/**
	 * @return the businessType
	 */
	public final MxNode getBusinessType() {
		return this.businessTypeProperty().get();
	}



	/**
	 * @param businessType the businessType to set
	 */
	public final void setBusinessType(MxNode businessType) {
		this.businessTypeProperty().set(businessType);
	}

	/**	账户模型
	 */
	public InstructionMarginAccountDistributionModel getAccDisModel() {
		return accTreeModel;
	}

	/**
	 * @return the priceProtected
	 */
	public final DoubleProperty priceProtectedProperty() {
		return this.priceProtected;
	}



	/**
	 * @return the priceProtected
	 */
	public final double getPriceProtected() {
		return this.priceProtectedProperty().get();
	}



	/**
	 * @param priceProtected the priceProtected to set
	 */
	public final void setPriceProtected(double priceProtected) {
		this.priceProtectedProperty().set(priceProtected);
	}
	
	public String getTransferSecAccountId() {
		return transferSecAccountId;
	}


	public void setTransferSecAccountId(String transferSecAccountId) {
		this.transferSecAccountId = transferSecAccountId;
	}
	
	public String getCurrentTradeType() {
		// An empty margin type in the distribution model counts as "1".
		return getAccDisModel().getMarginType().isEmpty() ? "1" : getAccDisModel().getMarginType();
	}
	/**
	 * The map is handed out and replaced by reference; submitAdvice clears whichever map is
	 * current.
	 */
	public Map<String, WorkflowTemplate> getWorkFlowAccountMap() {
		return workFlowAccountMap;
	}

	public void setWorkFlowAccountMap(Map<String, WorkflowTemplate> workFlowAccountMap) {
		this.workFlowAccountMap = workFlowAccountMap;
	}
	public Side getSide() {
		// Types 1, 3, 8, 10 and 14 buy; 2, 5, 6, 11 and 13 sell; unknown types default to buy.
		switch (getCurrentTradeType()) {
		case "1":
			return Side.SIDE_BUY;
		case "2":
			return Side.SIDE_SELL;
		case "3":
			return Side.SIDE_BUY;
		case "6":
			return Side.SIDE_SELL;
		case "5":
			return Side.SIDE_SELL;
		case "8":
			return Side.SIDE_BUY;
		case "10":
			return Side.SIDE_BUY;
		case "11":
			return Side.SIDE_SELL;
		case "13":
			return Side.SIDE_SELL;
		case "14":
			return Side.SIDE_BUY;
		default:
			break;
		}
		return Side.SIDE_BUY;
	}
	  public boolean isBuy()
	  {
	    if (Side.SIDE_BUY == getSide()) {
	      return true;
	    }
	    return false;
	  }
	public ObSimpleInstruction getInstruction() {
		return instruction;
	}

	/**
	 * This instruction supplies the side and workflow data used by submit with an instruction.
	 */
	public void setInstruction(ObSimpleInstruction instruction) {
		this.instruction = instruction;
	}

	public String getTransferFundAccountId() {
		return transferFundAccountId;
	}

	public void setTransferFundAccountId(String transferFundAccountId) {
		this.transferFundAccountId = transferFundAccountId;
	}
	
	
}
