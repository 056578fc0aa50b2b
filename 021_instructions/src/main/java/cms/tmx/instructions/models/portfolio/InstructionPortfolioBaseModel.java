/*
 * Drives a JavaFX order-entry panel for one security that is traded across a tree of portfolios,
 * fund accounts and security accounts, and turns the panel into instructions or direct orders.
 * init connects the panel's properties to listeners: side, price, protected price, count, money
 * and percentage, plus the option nodes for the count, distribution and price strategies. Those
 * listeners push values into the injected distribution model and recompute counts. onSecChange
 * must run after the security in mktItem changes, so that prices, option lists, units and accounts
 * follow the new reference data. Several recalculations are deferred with Platform.runLater, so
 * they run later on the FX thread. The selected tree is read by getOrderAdvice for instruction
 * submission and by getEntrustList for direct orders, and each submit method counts its outcomes
 * in a Result.
 */
package cms.tmx.instructions.models.portfolio;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.User;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.entity.trade.instruction.Resource;
import cms.tmx.javafx.MxNode;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.portfolio.models.PortfolioTradeModel;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.models.ResourceModel;
import cms.tmx.trade.api.ITradeModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.message.MessagePromptMng;
import cms.tmx.trade.models.CcsEntrustSplitModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Account-tree state lives in distModel; this model holds the user-facing inputs and keeps the two
 * in step through the bindings and listeners set up in init.
 */
@Creatable
public class InstructionPortfolioBaseModel implements ITradeModel {
	@Inject
	private InstrPortfoDistributionModel distModel;
	@Inject
	public InstructionAccountModel instrAccModel;

	/**
	 * Bound into the allocate model in init; onCountChange and onPriceChange do nothing while it
	 * is false.
	 */
	public BooleanProperty normal = new SimpleBooleanProperty(true);
	private StringProperty security = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	private BooleanProperty buy = new SimpleBooleanProperty(true);
	private DoubleProperty price = new SimpleDoubleProperty();
	private DoubleProperty priceProtected = new SimpleDoubleProperty();
	private LongProperty count = new SimpleLongProperty();
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> priceTypeMktStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> priceTypeBidAskStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> priceTypeAfterHours = new SimpleObjectProperty<>();

	/**
	 * Consulted only by getOrderAdvice for instruct types "1" and "2", and there only together
	 * with the unlimited, up-limit or down-limit sub-types.
	 */
	private SimpleBooleanProperty canModify = new SimpleBooleanProperty(false);

	/**
	 * Percentage input; init binds the distribution model's percent to countPer times 0.01, so an
	 * entry of 25 reaches it as 0.25.
	 */
	private DoubleProperty countPer = new SimpleDoubleProperty();
	/**
	 * Amount input; under count strategy "5" the count is derived from it and the current price.
	 */
	private DoubleProperty money = new SimpleDoubleProperty();
	// auto slice properties
	private boolean autoSlice = false;
	// the count of one slice
	private long sliceSize;
	/**
	 * Starts as an empty Instruction, so calCountDistribution and getOrderAdvice can call
	 * isCanModify before a real instruction is set; submitOrder copies its id onto each order.
	 */
	private ObjectProperty<Instruction> instruction = new SimpleObjectProperty<>(new Instruction());

	private StringProperty tradeType = new SimpleStringProperty();
	/**
	 * Trading unit handed to the distribution model when no valid reference item is loaded.
	 */
	private final int INIT_UNIT = 100;

	private static final Logger logger = LogManager.getLogger(PortfolioTradeModel.class);

	/**
	 * Recomputed by validSecAcc; it stays as last set until that method runs again.
	 */
	private boolean countValid = true;

	// 审批时的意见
	private String postil = "";

	@Inject
	private MObjFactory of;

	/**
	 * Created in init; every price, market, type and code lookup in this class reads this item, so
	 * the security must be loaded into it before onSecChange.
	 */
	private MarketItem mktItem;
	@Inject
	private IMarketDataMng mktMng;

	@Inject
	private CcsEntrustFactory ef;
	@Inject
	private CcsEntrustSplitModel entrustSplit;

	@Inject
	private InstructionModel instructionModel;
	/**
	 * Step id whose flow and step attribute ids are copied onto each OrderAdvice.
	 */
	public static final int FIRST_SETP_ID = 1;

	@Inject
	private ResourceModel resModel;
	@Inject
	private MessagePromptMng mpMng;
	@Inject
	private PostMngServiceImpl postMng;
	@Inject
	private IBaseApi baseApi;

	@Inject
	private PortfolioAccountModel portfModel;

	private UserPrePortfolioCtrl preModel;

	/**
	 * Runs once after injection. The count and distribution strategy listeners are attached before
	 * their nodes are set, so the first set already pushes the raw values into the distribution
	 * model. The price strategy node is set before its listener exists, so no price reset runs at
	 * start-up.
	 */
	@PostConstruct
	public void init() {
		setTradeType("CCS");
		mktItem = mktMng.createItem(10);
		// The binding runs one way; once bound, the allocate model's property throws if written
		// directly, so changes must go through setNormal here.
		getAccDisModel().getAllocateModel().normalProperty().bind(normal);

		getAccDisModel().buyProperty().bind(buy);
		buy.addListener((InvalidationListener) ob -> onBsChange());

		// Count strategy starts at raw "1"; countStgBuy trims the options to the buy set and keeps
		// that raw.
		MxNode node = of.create(MxNode.class).load("trade_count_stg", "1");
		countStg.addListener((InvalidationListener) ob -> onCountStgChange());
		countStgBuy(node);

		node = of.create(MxNode.class).load("acc_dist_mode", "2");
		distStgInit(node);
		distStg.addListener((InvalidationListener) ob -> onDistStgChange());
		setDistStg(node);

		// "50" is the code isLimitPrice checks for, so the panel starts on limit pricing.
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE, "50"); // limited
		setPriceStg(node);
		priceStg.addListener((InvalidationListener) ob -> onPriceStgChange());

		// Raw "1" is what isUpLimit matches, under limit pricing.
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_LIMITED, "1");
		setPriceTypeLimitedStg(node);
		limitStgBuy(node);

		// setBidAskPrice reads negative gear values as sell levels, so "-1" picks the first sell
		// quote.
		node = of.create(MxNode.class).load("instr_handicap", "-1"); // sell1 of the bid/ask panel
		initPriceGear(node);
		setPriceTypeBidAskStg(node);
		priceTypeBidAskStg.addListener((InvalidationListener) ob -> onPriceStgChange());

		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_MKT, "0");
		initMarketType(node);
		setPriceTypeMktStg(node);

		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_AFTER_HOURS, "1");
		setPriceTypeAfterHours(node);

		count.addListener((InvalidationListener) ob -> onCountChange());
		// Price and protected price both route to onPriceChange, because star-market market orders
		// are priced from the protected value.
		price.addListener((InvalidationListener) ob -> onPriceChange());
		priceProtected.addListener((InvalidationListener) ob -> onPriceChange());

		getAccDisModel().moneyProperty().bind(money);
		money.addListener((InvalidationListener) ob -> onMoneyChange());
		getAccDisModel().percentProperty().bind(Bindings.multiply(0.01, countPer));
		countPer.addListener((InvalidationListener) ob -> onCountPerChange());

		// Any change flagged by the distribution model runs the allocation again, feeding account
		// edits back into the total count.
		getAccDisModel().changedProperty().addListener((InvalidationListener) ob -> calCountDistribution());

	}

	/**
	 * Hands the instruct type to the distribution model before building it; an MException from
	 * create is logged and not rethrown.
	 */
	public void create(String instructType) {

		getAccDisModel().setInstructType(instructType);
		try {
			getAccDisModel().create();
		} catch (MException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Call after the security in mktItem changes. The name updates only when the item is not
	 * stopped. changePriceStg runs before the price setters because each setter checks the current
	 * price strategy. changeQuantityUnit sets the unit and conversion before the prices move, so
	 * the deferred count recalculation uses the new unit.
	 */
	public void onSecChange() {
		getAccDisModel().setRepo(isReverseRepo());

		mktMng.dye(mktItem);
		if (!mktItem.getStop().getValue()) {
			setName(mktItem.getRefItem().getName());
		}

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
	 * Forwards the new distribution strategy, then spreads the current count again with it.
	 */
	private void onDistStgChange() {
		getAccDisModel().setDistStg(getDistStg().getRaw());
		calCountDistribution();
	}

	/**
	 * Forwards the new count strategy. Under strategy "5" the count is rebuilt from money and no
	 * redistribution runs here; any other strategy runs the allocation again.
	 */
	private void onCountStgChange() {
		getAccDisModel().setCountStg(getCountStg().getRaw());

		// if money
		if (getCountStg().getRaw().equals("5")) {
			if (isStar() && isMktPrice()) {
				// Example: money 10000, price 9.87, unit 100, cvt 1 gives (long)1013.17 = 1013,
				// then 1013/100 = 10, then 10*100 = 1000, then 1000/1 = 1000 shares. A zero price
				// gives 0.
				setCount(getPriceProtected() != 0 ? (long) (getMoney() / getPriceProtected()) / getUnit() * getUnit() / getCvt()
						: 0);
			} else {
				setCount(getPrice() != 0 ? (long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt() : 0);
			}
			return;
		}
		calCountDistribution();
	}

	private void onCountChange() {
		// Only acts while normal is true. The new total is written to the root node before any
		// allocation, so the distribution model spreads this value.
		if (isNormal()) {
			PortfolioAccountDistribution pstFolio = getAccDisModel().getRoot()
					.getValue();
			pstFolio.setCount(getCount());
			if (getCount() == 0) {
				// A zero count wipes every account count below the root and skips allocation.
				getAccDisModel().clearCount(getAccDisModel().getRoot());
				return;
			}
			calCountDistribution();
			// For instruct type "4" with an inactive distribution model, the allocate model also
			// runs its own allocation after the normal one.
			if (!getAccDisModel().isActive() && getAccDisModel().getInstructType().equals("4")) {
				getAccDisModel().getAllocateModel().allocateCount();
			}
		}
	}

	/**
	 * priceStg change called,
	 */
	private void onPriceStgChange() {
		// Pushes the count strategy again, then picks a price source. Limit pricing, and market
		// pricing without a valid reference, fall through to a price of 0.
		getAccDisModel().setCountStg(getCountStg().getRaw());
		if (isMktPrice() && isValidRef()) {
			setMktPrice();
		} else if (isBidAskPrice()) {
			setBidAskPrice();
		} else if (isAfterHoursPrice()) {
			setAfterHoursPrice();
		} else {
			setPrice(0);
		}
	}

	public void setMktPrice() {
		// The three checks run in turn and later ones win. Buy takes the up-limit price and sell
		// the down-limit price. Star market orders take the protected price. A security for which
		// isGemFirst is true gets 0 under any price strategy.
		if (isMktPrice() && isValidRef()) {
			setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());

		}

		if (isStar() && isMktPrice()) {
			setPrice(getPriceProtected());
		}
		if (isGemFirst()) {
			setPrice(0);
		}

	}

	public boolean isGemFirst() {
		// True when the reference status text contains either of the two phrases checked here; a
		// null status counts as false.
		if (mktItem.getRefItem().getStatus() == null) {
			return false;
		}
		if (mktItem.getRefItem().getStatus().contains("上市初期") || mktItem.getRefItem().getStatus().contains("上市首日")) {
			return true;
		}
		return false;
	}

	public void setBidAskPrice() {
		if (!isBidAskPrice()) {
			return;
		}

		// The gear raw is a signed level: positive values read buy levels 1 to 10, negative values
		// read sell levels. parseInt throws on a non-numeric raw.
		int raw = Integer.parseInt(getPriceTypeBidAskStg().getRaw());
		double price = 0;
		// buy row ge 1-10
		if (raw > 0) {
			// Walks toward level 1 until it finds a positive quote. Example: raw 3 tries buy index
			// 2, then 1, then 0, and stops at the first price above 0.
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = mktItem.getBuyPrice(raw - 1);
				raw--;
			}
		}
		// A positive start leaves raw at 0 or above after its loop, so this branch runs only when
		// the gear started negative.
		if (raw < 0) {
			raw = Math.abs(raw);
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = mktItem.getSellPrice(raw - 1);
				raw--;
			}

		}
		// Raw 0, levels beyond 10 or an empty book fall back to the last price, or to the close
		// price when the last price is 0.
		if (price <= 0) {
			price = mktItem.getNowPrice() == 0 ? mktItem.getClosePrice() : mktItem.getNowPrice();
		}

		setPrice(price);
	}

	// 收盘价[当前价]
	private void setAfterHoursPrice() {
		// Uses the last price, or the close price when the last price is 0, and only under
		// after-hours pricing.
		if (!isAfterHoursPrice()) {
			return;
		}
		double price = mktItem.getNowPrice() == 0 ? mktItem.getClosePrice() : mktItem.getNowPrice();
		setPrice(price);
	}

	// onPriceChange called
	public void onPriceChange() {
		// Deferred to the FX thread, so it sees property values as they stand when it runs, not
		// when it was queued. The distribution model gets the protected price for star market
		// orders and the entered price otherwise.
		Platform.runLater(() -> {
			if (isNormal()) {
				if (isStar() && isMktPrice()) {
					getAccDisModel().setPrice(getPriceProtected());
				} else {
					getAccDisModel().setPrice(getPrice());
				}
				// Count strategies "4" and "1" only refresh the fund can-buy figure and the
				// can-buy/sell figures; account counts are left as they are.
				if (isCountOrSell()) {

					getAccDisModel().fundCanBuy();
					getAccDisModel().calCanBuySell();
					return;
				}
				// A zero price wipes counts and can-buy figures, except under the unlimited limit
				// sub-type, where orders take the last price instead.
				boolean clear = false;
				if (isStar() && isMktPrice()) {
					clear = (getPriceProtected() == 0);
				} else {
					clear = (getPrice() == 0) && !isUnlimited();
				}
				if (clear) {
					getAccDisModel().clearCount(getAccDisModel().getRoot());
					getAccDisModel().clearCanBuy(getAccDisModel().getRoot());
					return;
				}

				// The money strategy divides by the distribution model's price that was just set,
				// so star market orders use the protected price here too.
				if (getCountStg().getRaw().equals("5")) {
					setCount(getAccDisModel().getPrice() != 0
							? (long) (getMoney() / getAccDisModel().getPrice()) / getUnit() * getUnit() / getCvt()
							: 0);
					return;
				}
				calCountDistribution();
			}
		});
	}

	/**
	 * called when onMoneyChange
	 */
	private void onMoneyChange() {
		// Star market orders divide by the protected price, others by the entered price; a zero
		// divisor leaves the count unchanged. Example for a Shanghai bond with unit 10 and cvt 10:
		// money 10000 at 101.5 gives 98, then 9, then 90, then a count of 9.
		if (isStar() && isMktPrice()) {
			if (getPriceProtected() != 0) {
				setCount((long) (getMoney() / getPriceProtected()) / getUnit() * getUnit() / getCvt());
			}
			return;
		}
		if (getPrice() != 0) {
			setCount((long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt());
		}
	}

	private void onCountPerChange() {
		calCountDistribution();
	}

	public void calCountDistribution() {
		// Without a valid reference, the whole distribution is cleared and nothing is allocated.
		if (!isValidRef()) {
			getAccDisModel().clearAll();
			return;
		}

		// Skips when the distribution model is inactive and the current instruction does not allow
		// modification.
		if (!getAccDisModel().isActive() && !instruction.get().isCanModify()) {
			return;
		}

		// allocateCount returns the total spread over the accounts. That total becomes the panel
		// count only for strategies "2", "3" and "4", the set checked by setCaledCount.
		Platform.runLater(() -> {
			long total = getAccDisModel().allocateCount();
			// count valid only setCaledCount
			if (setCaledCount()) {
				setCount(total);
			}
		});

	}

	public void filterAcc() {
		// With a valid reference, can-buy/sell values are first cleared and the accounts filtered
		// with a null reference, then filtered again with the reference. Without one, only the
		// null-reference pass runs.
		if (getValidRef() != null) {
			getAccDisModel().setRefItem(null);
			getAccDisModel().clearCanBuySell(getAccDisModel().getRoot());
			getAccDisModel().filterAcc();
		}
		getAccDisModel().setRefItem(getValidRef());
		getAccDisModel().filterAcc();
	}

	private void changeQuantityUnit() {
		// Takes the reference's buy unit and sets the conversion factor; without a valid reference
		// it falls back to INIT_UNIT and leaves the conversion as it was.
		if (isValidRef()) {
			getAccDisModel().setUnit(mktItem.getRefItem().getBuyUnit());
			setCvt();
		} else {
			getAccDisModel().setUnit(INIT_UNIT);
		}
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

	public ObjectProperty<MxNode> countStgProperty() {
		return countStg;
	}

	public MxNode getCountStg() {
		return countStgProperty().get();
	}

	public void setCountStg(MxNode countStg) {
		countStgProperty().set(countStg);
	}

	public List<TreeItem<PortfolioAccountDistribution>> getSelectedItems(
			TreeItem<PortfolioAccountDistribution> tree) {
		// Returns a filtered view of the direct children whose value is selected, not a copy; it
		// follows later changes to the children.
		return tree.getChildren().filtered(ad -> ad.getValue().isSelected());
	}

	public List<TreeItem<PortfolioAccountDistribution>> getNoZeroItems(TreeItem<PortfolioAccountDistribution> tree) {
		// Like getSelectedItems, but it also drops children whose count is 0, so zero-count
		// accounts produce no order lines.
		return tree.getChildren()
				.filtered(ad -> ad.getValue().isSelected()
						&& ad.getValue().getCount() != 0);
	}

	/**
	 * 提交指令
	 *
	 * @throws MException
	 */
	public synchronized String submitInstruction() throws MException {
		// Builds one OrderAdvice per selected portfolio and submits each one. A failed submit is
		// counted and still raises a message prompt, so one failure does not stop the rest. An
		// MException thrown while building the list escapes before anything is submitted.
		Result result = new Result();
		for (OrderAdvice ad : getOrderAdvice()) {
			try {
				InstructionSubmitResult submitResult = ad.submit();
				result.success++;
				// 消息提醒生成流程
				mpMng.regularInst(ad, getAccDisModel().getInstructType(), submitResult.getInstructionId(),
						submitResult.getReason());
			} catch (MException e) {
				result.failed++;
				// 消息提醒生成流程
				mpMng.regularInst(ad, getAccDisModel().getInstructType(), e, "");
			}

		}
		return result.getDesc("指令");
	}

	public String submitApprove(Instruction instruction) throws MException {
		// Approves the given instruction once for each OrderAdvice the current selection yields,
		// counting successes and failures; a selection that yields no advice approves nothing.
		Result result = new Result();
		// 流程处理
		for (OrderAdvice ad : getOrderAdvice()) {
			try {
				instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE, instruction.getPostil());
				result.success++;
			} catch (MException e) {
				result.failed++;
			}
		}
		return result.getDesc("审批");

	}

	public String execute(Instruction instruction) throws MException {
		// An MException here propagates before the Result is built, so a returned description
		// always reports one success.
		instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
		Result result = new Result();
		result.success++;
		return result.getDesc("下单");
	}

	/**
	 * 下委托单
	 *
	 * @throws MException
	 */
	public synchronized String submitOrder() throws MException {
		// One entrust is submitted per entry from getEntrustList(true); each failure is counted
		// and the loop continues.
		Result result = new Result();
		for (CcsSingleEntrust en : getEntrustList(true)) {
			try {
				if (instruction.get() != null) {
					en.setInstructionId(instruction.get().getId());
					// With a non-empty instruction id, a resource is required; a missing resource
					// counts as a failure and skips that order. The order's quantity capacity
					// comes from the instruction's own order advice.
					if (!instruction.get().getId().isEmpty()) {
						Resource resource = resModel.getResource(instruction.get());
						if (resource == null) {
							result.failed++;
							continue;
						}
						en.setResourceId(resource.getId());
						en.setOrdQuantityCapacity(instruction.get().getOrderAdvice().getOrderQty());
					}
				}
				en.submit();
				result.success++;
			} catch (MException e) {
				result.failed++;
			}
		}
		return result.getDesc("下单");
	}

	public List<OrderAdvice> getOrderAdvice() throws MException {
		// Each selected portfolio yields at most one OrderAdvice, covering all its non-zero
		// selected security accounts. An account of the wrong type throws and discards the whole
		// list.
		List<OrderAdvice> adviceList = new LinkedList<>();

		for (TreeItem<PortfolioAccountDistribution> portfo : getSelectedItems(getAccDisModel().getRoot())) {
			OrderAdvice orderAdvice = of.create(OrderAdvice.class);
			orderAdvice.setMarket(mktItem.getRefItem().getMarket());
			orderAdvice.setSecType(mktItem.getRefItem().getType());
			orderAdvice.setInstructionType(3);
			orderAdvice.setInstructionPanelType(getAccDisModel().getInstructType());

			orderAdvice.setStar(isStar());
			// For instruct types "1" and "2", modification needs the panel flag plus one of the
			// unlimited, up-limit or down-limit sub-types; other types copy the flag from the
			// current instruction.
			if (getAccDisModel().getInstructType().equals("1")
					|| getAccDisModel().getInstructType().equals("2")) {
				orderAdvice.setCanModify(isCanModify() && (isUnlimited() || (isUpLimit() || isDownLimit())));
			} else {
				orderAdvice.setCanModify(instruction.getValue().isCanModify());
			}
			// Reverse repo uses side codes 'G' and 'F'; everything else uses '1' and '2'. getMoney
			// relies on the repo codes.
			if (isReverseRepo()) {
				orderAdvice.setSide(buy.get() ? 'G' : 'F');
			} else {
				orderAdvice.setSide(buy.get() ? '1' : '2');
			}

			// The order type follows the price strategy: "50" limit, "0" bid/ask, "99" after
			// hours, anything else market. Under the unlimited sub-type "3" with a valid
			// reference, the last price replaces the entered one.
			if ("50".equals(getPriceStg().getRaw())) {
				orderAdvice.setOrdType('2');
				orderAdvice.setPriceLimit(Integer.valueOf(getPriceTypeLimitedStg().getRaw()));
				orderAdvice.setPrice(getPrice());
				// 最新价

				if ("3".equals(getPriceTypeLimitedStg().getRaw()) && isValidRef()) {
					orderAdvice.setPrice(mktItem.getNowPrice());
				}
			} else if ("0".equals(getPriceStg().getRaw())) {
				orderAdvice.setOrdType(0);
				orderAdvice.setPriceTypeBidAsk(Integer.valueOf(getPriceTypeBidAskStg().getRaw()));
				orderAdvice.setPrice(getPrice());
			} else if ("99".equals(getPriceStg().getRaw())) {
				orderAdvice.setOrdType('c');
				orderAdvice.setPriceLimit(Integer.valueOf(getPriceTypeAfterHours().getRaw()));
				orderAdvice.setPrice(getPrice());
			} else {
				// Market orders carry the market sub-type code plus a max-levels and time-in-force
				// pair chosen per code; an unknown code leaves both as OrderAdvice set them.
				orderAdvice.setOrdType('1');
				// sh and sz market price type diffrent...
				orderAdvice.setMarketPriceLimit(getPriceTypeMktStg().getRaw());
				orderAdvice.setPrice(getPrice()); // last PRICE

				switch (getPriceTypeMktStg().getRaw()) {
				case "SH1": // sh
					// o : 5 tif : 0
					orderAdvice.setMaxLevels(5);
					orderAdvice.setTif('0');
					break;
				case "SH2": // sh
					// o : 5 tif:3
					orderAdvice.setTif('3');
					orderAdvice.setMaxLevels(5);
					break;
				case "SH3": // sh
					// o: 1, tif 0
					orderAdvice.setMaxLevels(1);
					orderAdvice.setTif('0');
					break;
				case "SH4": // sh
					// o : 0, tif 0
					orderAdvice.setMaxLevels(0);
					orderAdvice.setTif('0');
					break;
				case "SZ1":// sz // first
					// tif : 0 o : 1
					orderAdvice.setTif('0');
					orderAdvice.setMaxLevels(1);
					break;
				case "SZ2":// sz second
					// o : 0, tif 0
					orderAdvice.setTif('0');
					orderAdvice.setMaxLevels(0);
					break;
				case "SZ3": // sz third
					orderAdvice.setTif('3');
					orderAdvice.setMaxLevels(0);
					break;
				case "SZ4": // sz four
					// o: 5, tif 3
					orderAdvice.setTif('3');
					orderAdvice.setMaxLevels(5);
					break;
				case "SZ5":// sz fifth
					// o : 0 tif: 4
					orderAdvice.setTif('4');
					orderAdvice.setMaxLevels(0);
					break;
				default:
					break;
				}

				// protected price
				if (isStar()) {
					orderAdvice.setProtectedLimitPrice(getPriceProtected());
				}
			}

			orderAdvice.setSec(mktItem.getRefItem().getCode());
			orderAdvice.setSecType(mktItem.getRefItem().getType());
			orderAdvice.setSecName(mktItem.getRefItem().getName());
			orderAdvice.setAppID(isReverseRepo() ? "110" : "010");

			// 主表交易单元
			orderAdvice.setPortfolioId(portfo.getValue().getPortfolio().getId());
			orderAdvice.setPortfolioName(portfo.getValue().getPortfolio().getName());
			// 流程层级
			orderAdvice.setAccntLevel(1);

			// The portfolio's workflow supplies the flow and step attribute ids from the step
			// whose id equals FIRST_SETP_ID; if no step matches, both stay unset.
			WorkFlowDescriptor workFlow = instrAccModel.getWorkflow(portfo.getValue().getPortfolio().getId());

			// 取流程中第一个步骤的 flowAttriId，stepAttrId
			List<AccntStepAttribute> stepList = workFlow.getSteps();
			if (stepList != null && !stepList.isEmpty()) {
				for (AccntStepAttribute step : stepList) {
					if (FIRST_SETP_ID == step.getStepId()) {
						orderAdvice.setFlowAttriId(step.getFlowAttriId());
						orderAdvice.setStepAttrId(step.getStepAttriId());
						break;
					}
				}
			}

			List<AccntSecInfo> accntSecList = new ArrayList<>();
			long orderQty = 0;
			for (TreeItem<PortfolioAccountDistribution> acc : getSelectedItems(portfo)) {
				if (!(acc.getValue().getAcc() instanceof CcsSubFundAccount)) {
					throw new MException(1, "资金账号错误");
				}
				CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast((acc.getValue().getAcc()));
				// The expiry date comes from the first fund account that has an entry in
				// insExpiredMap. Trader ids are overwritten by each later account that has a
				// setting, so the last one wins.
				if (StringUtils.isEmpty(orderAdvice.getInsExpiredDate())) {
					orderAdvice.setInsExpiredDate(insExpiredMap.get(subFundAcc));
				}
				AppointedTraderSetting traderSetting = fundTraderMap.get(subFundAcc);
				if (traderSetting != null) {
					orderAdvice.setTraderUserIds(traderSetting.getAppointedTraderIds());
				}

				// One AccntSecInfo per non-zero selected security account, and orderQty sums them.
				// Example: lines of 300 and 200 give an advice quantity of 500.
				for (TreeItem<PortfolioAccountDistribution> secAcc : getNoZeroItems(acc)) {
					if (!(secAcc.getValue().getSecAcc() instanceof CcsSubSecAccount)) {
						throw new MException(1, "证券账号错误");
					}
					AccntSecInfo accntSec = new AccntSecInfo();
					accntSec.setAccntId(subFundAcc.getSubAccntId());
					accntSec.setInvestorId(subFundAcc.getInvestId());
					accntSec.setParentId(subFundAcc.getParentId());
					accntSec.setSubParentId(subFundAcc.getParentSubAccntId());

					CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast((secAcc.getValue().getSecAcc()));
					accntSec.setSecAccntId(subSecAcc.getSubSecAccntId());
					accntSec.setOrderQty(secAcc.getValue().getCount());
					orderQty += secAcc.getValue().getCount();
					accntSec.setMarket(subSecAcc.getExchange().getRaw());
					accntSecList.add(accntSec);

				}

			}
			// A portfolio whose selected accounts produced no lines is dropped from the result.
			if (!accntSecList.isEmpty()) {
				orderAdvice.setOrderQty(orderQty);
				orderAdvice.setAccSecInfoList(accntSecList);
				orderAdvice.setPostil(getPostil());
				// 委托金额
				orderAdvice.setAmount(getMoney(orderAdvice));
				adviceList.add(orderAdvice);

			}

		}
		return adviceList;
	}

	private static int PAR_VALUE = 100;

	/**
	 * The XSHG market uses 10 times PAR_VALUE, 1000; every other market uses 100.
	 */
	private int getParValue(OrderAdvice item) {
		return item.getMarket().equals("XSHG") ? 10 * PAR_VALUE : PAR_VALUE;
	}

	/**
	 * 委托金额：逆回购为 委托数量*面值；上海债券为 委托数量*委托价格*10；
	 * 科创板市价委托为 委托数量*保护限价；其他为 委托数量*委托价格
	 *
	 * @param item
	 * @return
	 */
	private double getMoney(OrderAdvice item) {

		// Repo sides use quantity times par value: 50 on XSHG gives 50000, and 5000 elsewhere. A
		// Shanghai BOND uses quantity times price times 10, so 20 at 101.5 gives 20300. Star
		// market orders use the protected limit price; all others use quantity times price.
		switch (item.getSide()) {
		case 'F':
		case 'G':
			// 逆回购面值
			return item.getOrderQty() * getParValue(item);
		default:
			//上海债券
			if ("XSHG".equals(item.getMarket()) && "BOND".equals(item.getSecType()) ) {
				return item.getOrderQty() * item.getPrice() * 10;
			}else if (isStar() && "49".equals(priceStg.getValue().getRaw())) {
				return item.getOrderQty() * item.getProtectedLimitPrice();
			} else {
				return item.getOrderQty() * item.getPrice();
			}
		}
	}

	/**
	 * 获取委托单列表，自动拆单时拆成多个子委托单
	 *
	 * @throws MException
	 */
	public List<CcsSingleEntrust> getEntrustList(boolean isOrder) throws MException {
		// Nests portfolio, fund account and non-zero security account, and creates one entrust per
		// leaf, or its slices when auto slicing is on. An account pair that is not the sub-account
		// types throws and discards everything built so far.
		List<CcsSingleEntrust> enList = new LinkedList<>();

		// for allteams
		for (TreeItem<PortfolioAccountDistribution> portfo : getSelectedItems(getAccDisModel().getRoot())) {
			// for each funds
			for (TreeItem<PortfolioAccountDistribution> acc : getSelectedItems(portfo)) {
				for (TreeItem<PortfolioAccountDistribution> secAcc : getNoZeroItems(acc)) {
					String fundAccId = acc.getValue().getAcc().getExtAccntId();
					String secAccId = secAcc.getValue().getSecAcc().getExtSecAccntId();
					CcsSingleEntrust en = createEntrust(fundAccId, secAccId);
					if (isReverseRepo()) {
						en.setSide(buy.get() ? 'G' : 'F');
					} else {
						en.setSide(buy.get() ? '1' : '2');
					}
					en.setFundAccount(acc.getValue().getAcc());
					en.setSecAccount(secAcc.getValue().getSecAcc());
					en.setInvestorId(acc.getValue().getAcc().getInvestId());
					en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());

					en.setQuantity(secAcc.getValue().getCount());
					en.setMarket(mktItem.getRefItem().getMarket());
					en.setSecType(mktItem.getRefItem().getType());
					en.setCanSell(secAcc.getValue().getCanSell());
					en.setPrice(getPrice());
					en.setAppID(isReverseRepo() ? "110" : "010");

					// Limit orders take the last price only when the entered price is 0, the
					// sub-type is unlimited and the reference is valid.
					if ("50".equals(getPriceStg().getRaw())) {
						en.setOrderType('2');
						en.setPrice(getPrice());
						// 限价不限，最新价
						if (0 == getPrice() && "3".equals(getPriceTypeLimitedStg().getRaw())
								&& isValidRef()) {
							en.setPrice(mktItem.getNowPrice());
						}

					} else if ("0".equals(getPriceStg().getRaw())) {
						en.setOrderType(0);
						en.setPrice(getPrice());
					} else if ("99".equals(getPriceStg().getRaw())) {
						en.setOrderType('c');
						en.setPrice(getPrice());
					} else {
						// Market orders get the max-levels and time-in-force pair per sub-type
						// code; star-market orders are then priced at the protected price.
						en.setOrderType('1');
						// sh and sz market price type diffrent...

						switch (getPriceTypeMktStg().getRaw()) {
						case "SH1": // sh
							// o : 5 tif : 0
							en.setMaxLevels(5);
							en.setTif('0');
							break;
						case "SH2": // sh
							// o : 5 tif:3
							en.setTif('3');
							en.setMaxLevels(5);
							break;
						case "SH3": // sh
							// o: 1, tif 0
							en.setMaxLevels(1);
							en.setTif('0');
							break;
						case "SH4": // sh
							// o : 0, tif 0
							en.setMaxLevels(0);
							en.setTif('0');
							break;
						case "SZ1":// first
							// tif : 0 o : 1
							en.setTif('0');
							en.setMaxLevels(1);
							break;
						case "SZ2":// second
							// o : 0, tif 0
							en.setTif('0');
							en.setMaxLevels(0);
							break;
						case "SZ3": // third
							en.setTif('3');
							en.setMaxLevels(0);
							break;
						case "SZ4": // four
							// o: 5, tif 3
							en.setTif('3');
							en.setMaxLevels(5);
							break;
						case "SZ5":// fifth
							// o : 0 tif: 4
							en.setTif('4');
							en.setMaxLevels(0);
							break;
						default:
							break;
						}

						// protected price
						if (isStar()) {
							en.setPrice(getPriceProtected());
						}

					}
					// The app id is overridden in order: star gives "700", then a GEM reference
					// gives "GEM", so GEM wins when both hold.
					if (isStar()) {
						en.setAppID("700");
					}
					if (mktItem.getRefItem().isGem()) {
						en.setAppID("GEM");
					}

					en.setSec(mktItem.getRefItem().getCode());
					en.setSecName(mktItem.getRefItem().getName());
					// sub accounts
					if (acc.getValue().getAcc() instanceof CcsSubFundAccount
							&& secAcc.getValue().getSecAcc() instanceof CcsSubSecAccount) {
						CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(acc.getValue().getAcc());
						CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast(secAcc.getValue().getSecAcc());
						en.setPortfolioId(portfo.getValue().getPortfolio().getId());
						en.setPortfolioName(portfo.getValue().getPortfolio().getName());
						en.setSubAccntId(subFundAcc.getSubAccntId());
						en.setSubSecAccntId(subSecAcc.getSubSecAccntId());

						// The splitter gets the current reference item first, then cuts the
						// entrust by sliceSize and adds the pieces in place of the whole.
						if (isAutoSlice()) {
							entrustSplit.setRefItem(getValidRef());
							List<CcsSingleEntrust> splitList = entrustSplit.split(en, getSliceSize());
							enList.addAll(splitList);
						} else {
							enList.add(en);
						}

					} else {
						throw new MException(1, "账号错误");
					}
				}
			}
		}

		return enList;
	}

	/**
	 * Tallies outcomes for one submit call; getDesc joins the type label with the success and
	 * failure counts in fixed text, such as 3 successes and 1 failure in a single line.
	 */
	public class Result {
		int success;
		int failed;

		public String getDesc(String type) {
			return new StringBuilder(String.valueOf(type)).append("提交成功").append(success).append("笔").append(" ").append("失败")
					.append(failed).append("笔").toString();
		}
	}

	public void getSelectedSecAcc() {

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

	public String getDirection() {
		return isBuy() ? "买入" : "卖出";
	}

	/**
	 * Price strategy codes checked by the predicates below: "50" limit, "49" market, "0" bid/ask,
	 * "99" after hours. Each returns false when no node is set.
	 */
	public boolean isLimitPrice() {
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("50");
	}

	public boolean isUnlimited() {
		// The limited sub-type predicates hold only under limit pricing: "3" unlimited, "2"
		// specify, "1" up limit, "4" down limit.
		if (getPriceTypeLimitedStg() == null) {
			return false;
		}
		if (isLimitPrice()) {
			return getPriceTypeLimitedStg().is("3");
		}
		return false;
	}

	public boolean isSpecify() {
		if (getPriceTypeLimitedStg() == null) {
			return false;
		}
		if (isLimitPrice()) {
			return getPriceTypeLimitedStg().is("2");
		}
		return false;
	}

	public boolean isAfterHours() {
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("99");
	}

	public boolean isUpLimit() {
		if (getPriceTypeLimitedStg() == null) {
			return false;
		}
		if (isLimitPrice()) {
			return getPriceTypeLimitedStg().is("1");
		}
		return false;
	}

	public boolean isDownLimit() {
		if (getPriceTypeLimitedStg() == null) {
			return false;
		}
		if (isLimitPrice()) {
			return getPriceTypeLimitedStg().is("4");
		}
		return false;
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

	public final StringProperty tradeTypeProperty() {
		return tradeType;
	}

	public final String getTradeType() {
		return tradeTypeProperty().get();
	}

	public final void setTradeType(String tradeType) {
		tradeTypeProperty().set(tradeType);
	}

	/**
	 * call when security changed, switch market price types by market
	 */
	private void changeMarketPriceType() {
		// Swaps the market sub-type options by exchange: XSHG gets the SH set, XSHE the SZ set,
		// and any other market only "0". The nodes are edited in place and the selection is reset.
		MxNode node = getPriceTypeMktStg();
		if (node == null) {
			return;
		}

		if (mktItem.getRefItem().getMarket().equals("XSHG")) {
			shMarket(node);
		} else if (mktItem.getRefItem().getMarket().equals("XSHE")) {
			szMarket(node);
		} else {
			initMarketType(node);
		}

	}

	/**
	 * call when security changed, adjust price stg by security type
	 */
	private void changePriceStg() {
		// Option rules by security type. Because the same node object is set back, the property
		// sees no new value and its listeners do not fire, so these edits take effect without a
		// price reset.
		MxNode node = getPriceStg();
		if (node == null) {
			return;
		}
		String old = node.getRaw();
		// For a bond under market pricing, the options shrink to "50" and "0" and the choice moves
		// to "50".
		if (isBond() && isMktPrice()) {
			node.removeOthers("50");
			node.addNode("0");
			node.setRaw("50");
		} else if (isBond()) {

			// For other bonds, the market and after-hours options are removed; a choice of either
			// is moved to "50".
			node.removeNode("49");
			node.removeNode("99");
			if (old.equals("49") || old.equals("99")) {
				node.setRaw("50");
			}
		} else {
			// Non-bonds always get market pricing back; after-hours is offered only for star and
			// GEM securities, and a stale "99" choice falls back to "50".
			getPriceStg().addNode("49");
			if (isStar() || isGem()) {
				node.addNode("99");
			} else {
				node.removeNode("99");
				if (old.equals("99")) {
					node.setRaw("50");
				}

			}
		}
		setPriceStg(node);
	}

	private MxNode initMarketType(MxNode node) {

		// Leaves "0" as the only option and selects it.
		node.addNode("0");
		removeOthers(node, "0");
		node.setRaw("0");
		setPriceTypeMktStg(node);
		return node;
	}

	/**
	 * 上海
	 *
	 * @param node
	 */
	private MxNode shMarket(MxNode node) {
		// Adding "0" and calling removeOthers empties the list down to "0", the SH codes are
		// added, then "0" is removed, so only SH codes remain. SH3 and SH4 are star-only; the
		// default is SH1.
		node.addNode("0");
		removeOthers(node, "0");
		node.addNode("SH1");
		node.addNode("SH2");
		if (isStar()) {
			node.addNode("SH3");
			node.addNode("SH4");
		}
		node.removeNode("0");
		node.setRaw("SH1");
		setPriceTypeMktStg(node);
		return node;
	}

	private MxNode szMarket(MxNode node) {
		// Same clearing trick as shMarket, leaving SZ1 to SZ5 with SZ1 selected.
		node.addNode("0");
		removeOthers(node, "0");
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

	public boolean isAfterHoursPrice() {
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("99");
	}

	/**
	 * countStg,set stringproperty of the stg
	 *
	 * @param node
	 */
	private void countStgBuy(MxNode node) {
		// The buy option set is "1", "3", "5" and "2". A prior "4", which exists only for sell,
		// maps to "3"; any other raw is kept.
		if (node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();

		removeOthers(node, "1");
		node.addNode("3");
		node.addNode("5"); // money
		node.addNode("2");
		node.setRaw(oldNodeRaw.equals("4") ? "3" : oldNodeRaw);
		setCountStg(node);
	}

	private void countStgSell(MxNode node) {
		// The sell option set swaps "3" for "4", and a prior "3" maps to "4", mirroring
		// countStgBuy.
		if (node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "1");
		// not suit for buy
		node.addNode("4");
		node.addNode("5");
		node.addNode("2");
		node.setRaw(oldNodeRaw.equals("3") ? "4" : oldNodeRaw);

		setCountStg(node);
	}

	private void limitStgBuy(MxNode node) {
		// The buy sub-types are "2", "1" and "3"; a prior "4" (down limit) maps to "1" (up limit).
		if (node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "2");
		node.addNode("1");
		node.addNode("3");
		node.setRaw(oldNodeRaw.equals("4") ? "1" : oldNodeRaw);
		setPriceTypeLimitedStg(node);

	}

	private void limitStgSell(MxNode node) {
		// The sell sub-types are "2", "4" and "3"; a prior "1" maps to "4".
		if (node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "2");
		// not suit for buy
		node.addNode("4");
		node.addNode("3");
		node.setRaw(oldNodeRaw.equals("1") ? "4" : oldNodeRaw);
		setPriceTypeLimitedStg(node);

	}

	private void distStgInit(MxNode node) {
		// Both branches leave "2" as the only distribution option, which also undoes the "3" that
		// distStgSell adds.
		if (node == null) {
			return;
		}
		if (node.getRaw().equals("3")) {
			removeOthers(node, "2");
		} else {
			removeOthers(node, "2");
		}
	}

	public boolean isStar() {
		// Star is decided only by a code prefix of "688" on a valid reference.
		if (mktItem.isValidRef() && mktItem.getRefItem().getCode().startsWith("688")) {
			return true;
		}
		return false;
	}

	public boolean isGem() {
		if (mktItem.isValidRef() && mktItem.getRefItem().isGem()) {
			return true;
		}
		return false;
	}

	/**
	 * call when bs change to sell
	 * change dist stg
	 *
	 * @param node
	 */
	protected void distStgSell(MxNode node) {
		// Selling adds "3" to the distribution options; the buy path removes it again through
		// distStgInit.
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

	public boolean isValidRef() {
		// A reference needs a non-empty type. Trade type "CCS", set in init, accepts any type; any
		// other trade type must equal the reference type.
		if (mktItem.getRefItem() == null) {
			return false;
		}
		if (mktItem.getRefItem().getType().isEmpty()) {
			return false;
		}
		if (getTradeType().equals("CCS")) {
			return true;
		}
		if (!mktItem.getRefItem().getType().equals(getTradeType())) {
			return false;
		}
		return true;
	}

	public RefItem getValidRef() {
		// Applies the same rules as isValidRef, but returns the item, or null when it fails.
		RefItem item = mktItem.getRefItem();
		if (item == null || item.getType().isEmpty()) {
			return null;
		}
		if (getTradeType().equals("CCS")) {
			return item;
		}
		if (!item.getType().equals(getTradeType())) {
			return null;
		}
		return item;
	}

	private int getUnit() {
		return getAccDisModel().getUnit();
	}

	private int getCvt() {
		return getAccDisModel().getUnitConvert();
	}

	private void setCvt() {
		// Shanghai bonds convert by 10 and everything else by 1; this factor divides every count
		// derived from money.
		getAccDisModel().setUnitConvert(isSHbond() ? 10 : 1);
	}

	public boolean isSHbond() {
		// True only for BOND or REPO types on XSHG, because isBond counts both.
		if (!isValidRef()) {
			return false;
		}
		if (isBond() && mktItem.getRefItem().getMarket().equals("XSHG")) {
			return true;
		}
		return false;
	}

	public boolean isBond() {
		if (!isValidRef()) {
			return false;
		}
		if (getValidRef().getType().equals("BOND") || getValidRef().getType().equals("REPO")) {
			return true;
		}
		return false;
	}

	public boolean isReverseRepo() {
		if (!isValidRef()) {
			return false;
		}
		if (getValidRef().getType().equals("REPO")) {
			return true;
		}
		return false;
	}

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
		if (getValidRef().getType().equals("FUND")) {
			return true;
		}
		return false;
	}

	private boolean setCaledCount() {
		// The strategies whose allocated total is written back into the panel count by
		// calCountDistribution.
		if (getCountStg().getRaw().equals("4") || getCountStg().getRaw().equals("3")
				|| getCountStg().getRaw().equals("2")) {
			return true;
		}
		return false;
	}

	protected boolean isCountOrSell() {
		// The strategies for which onPriceChange only refreshes can-buy and can-buy/sell figures.
		if (getCountStg().getRaw().equals("4") || getCountStg().getRaw().equals("1")) {
			return true;
		}
		return false;
	}

	private void onBsChange() {
		// Swaps the count, limit and distribution option sets for the new side, resets market and
		// star prices the same way setMktPrice does, then filters accounts again for the new side.
		if (isBuy()) {
			countStgBuy(getCountStg());
			limitStgBuy(getPriceTypeLimitedStg());
			distStgInit(getDistStg());
		} else {
			countStgSell(getCountStg());
			limitStgSell(getPriceTypeLimitedStg());
			distStgSell(getDistStg());
		}
		if (isMktPrice() && isValidRef()) {
			setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
		}

		if (isStar() && isMktPrice()) {
			setPrice(getPriceProtected());
		}
		filterAcc();
	}

	/**
	 * @param rowNode
	 * @param raw  MxDict str
	 */
	public void removeOthers(MxNode rowNode, String raw) {
		// Ensures raw is present, then removes every other child through the iterator, so getNodes
		// must return a list that allows removal. With a single value raw, the node offers only
		// that option afterwards.
		rowNode.addNode(raw);
		Iterator<MxNode> it = rowNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw)) {
				it.remove();
			}
		}
	}

	/**
	 * Delegates to the entrust factory with the external fund and security account ids.
	 */
	@Override
	public CcsSingleEntrust createEntrust(String acc, String secAcc) {
		return ef.createCcsSingle(acc, secAcc);
	}

	public InstrPortfoDistributionModel getAccDisModel() {
		return distModel;
	}

	public void setDistModel(InstrPortfoDistributionModel distModel) {
		this.distModel = distModel;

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

	public boolean isAutoSlice() {
		return autoSlice;
	}

	public void setAutoSlice(boolean autoSlice) {
		this.autoSlice = autoSlice;
	}

	public long getSliceSize() {
		return sliceSize;
	}

	public void setSliceSize(long sliceSize) {
		this.sliceSize = sliceSize;
	}

	public void setPstAcct(String portfId, String AccId, String secAcc, String mkt) {
		// Clears any previous selection before selecting the given account; setPresetPstAcct adds
		// to the current selection instead.
		getAccDisModel().clearSelect();
		getAccDisModel().selectSecAcc(portfId, AccId, secAcc, mkt);
	}

	public void setPresetPstAcct(String portfId, String AccId, String secAcc, String mkt) {
		getAccDisModel().selectSecAcc(portfId, AccId, secAcc, mkt);
	}

	public void clearCount(TreeItem<PortfolioAccountDistribution> parent) {
		// Zeroes the counts two levels below parent; null grandchildren are skipped.
		parent.getChildren().forEach(each -> {
			each.getValue().setCount(0L);
			for (TreeItem<PortfolioAccountDistribution> sub : each.getChildren()) {
				if (sub != null) {
					sub.getValue().setCount(0L);
				}
			}
		});
	}

	public Boolean isCountValid() {
		return countValid;
	}

	public boolean SelectedNumValid() {

		// True as soon as one selected security account sits under a selected fund account of a
		// selected portfolio.
		for (TreeItem<PortfolioAccountDistribution> item : getAccDisModel().getRoot().getChildren()
				.filtered(ad -> ad.getValue().isSelected())) {
			for (TreeItem<PortfolioAccountDistribution> subItem : item.getChildren()
					.filtered(pd -> pd.getValue().isSelected())) {
				for (TreeItem<PortfolioAccountDistribution> secItem : subItem.getChildren()) {
					if (secItem.getValue().isSelected()) {
						return true;
					}
				}
			}
		}
		return false;

	}

	public List<PortfolioAccountDistribution> validSecAcc() {
		// Collects non-zero selected security accounts along fully selected paths and sets
		// countValid false when their total is 0.
		List<PortfolioAccountDistribution> list = new LinkedList<>();
		int totalcount = 0;
		countValid = true;
		for (TreeItem<PortfolioAccountDistribution> portfo : getAccDisModel().getRoot().getChildren()
				.filtered(ad -> ad.getValue().isSelected())) {
			for (TreeItem<PortfolioAccountDistribution> acc : portfo.getChildren()
					.filtered(ad -> ad.getValue().isSelected())) {
				for (TreeItem<PortfolioAccountDistribution> sec : acc.getChildren()
						.filtered(ad -> ad.getValue().isSelected())) {
					if (sec.getValue().getCount() != 0) {
						list.add(sec.getValue());
						totalcount += sec.getValue().getCount();
					}
				}
			}
		}
		if (totalcount == 0) {
			countValid = false;
		}
		return list;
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

	private void initPriceGear(MxNode node) {
		// removeOthers leaves only "-10", then levels "-9" to "10" are added in ascending order.
		removeOthers(node, "-10");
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

	public final BooleanProperty normalProperty() {
		return normal;
	}

	public final boolean isNormal() {
		return normalProperty().get();
	}

	public final void setNormal(boolean normal) {
		normalProperty().set(normal);
	}

	public ObjectProperty<Instruction> instructionProperty() {
		return instruction;
	}

	public Instruction getInstruction() {
		return instructionProperty().get();
	}

	public void setInstruction(Instruction instruction) {
		instructionProperty().set(instruction);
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

	public InstructionModel getInstructionModel() {
		return instructionModel;
	}

	public void setPreModel(UserPrePortfolioCtrl preModel) {
		this.preModel = preModel;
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
		this.priceProtectedProperty().set(priceProtected);
	}

	public void setPostil(String postil) {
		this.postil = postil;
	}

	public String getPostil() {
		return postil;
	}

	/**
	 * getOrderAdvice looks entries up with the sub fund account object, so its keys must match
	 * those objects.
	 */
	protected Map<FundAccount, String> insExpiredMap = new HashMap<>();

	public Map<FundAccount, String> getInsExpiredMap() {
		return insExpiredMap;
	}

	public void setInsExpiredMap(Map<FundAccount, String> insExpiredMap) {
		this.insExpiredMap = insExpiredMap;
	}

	/**
	 * Looked up per sub fund account in getOrderAdvice; later accounts' trader ids replace earlier
	 * ones.
	 */
	protected Map<FundAccount, AppointedTraderSetting> fundTraderMap = new HashMap<>();

	public Map<FundAccount, AppointedTraderSetting> getFundTraderMap() {
		return fundTraderMap;
	}

	public void setFundTraderMap(Map<FundAccount, AppointedTraderSetting> fundTraderMap) {
		this.fundTraderMap = fundTraderMap;
	}

	/**
	 * 查询对应的流程
	 *
	 * @param portfolioId
	 * @return
	 */
	public WorkFlowDescriptor getWorkFlowByPortfolioId(String portfolioId) {
		return instrAccModel.getWorkflow(portfolioId);
	}

	public AppointedTraderSetting buildTraderSetting(WorkFlowDescriptor workFlow) {
		// Precondition: the workflow has at least one step, since the last step's object ids are
		// read as post ids. No posts, a lookup failure (logged) or no users all return an empty
		// setting; otherwise the setting holds each user and their id.
		AppointedTraderSetting traderSettings = new AppointedTraderSetting();
		// 获取交易员职位
		List<String> postIds = workFlow.getSteps().get(workFlow.getSteps().size() - 1).getObjIds();
		// 职位为空，则不指定交易员
		if (postIds == null || postIds.isEmpty()) {
			return traderSettings;
		}
		List<User> users = null;
		try {
			users = postMng.getUserList(postIds, baseApi.getPartyId(), true);
		} catch (MException e) {
			logger.error("根据职位id，查询其所有用户出错：", e);
		}
		if (users == null || users.isEmpty()) {
			return traderSettings;
		}

		traderSettings.setUsers(users);
		for (User user : users) {
			traderSettings.getAppointedTraderIds().add(user.getId());
		}
		return traderSettings;
	}

	public void refreshAvailable() {
		portfModel.refreshExtAvailable();
	}

}
