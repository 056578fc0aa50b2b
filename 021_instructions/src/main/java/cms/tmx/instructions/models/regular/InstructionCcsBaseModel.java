/*
 * Backs a regular-instruction trading panel: JavaFX properties hold the security, side, price,
 * protected price, count, money and the strategy option nodes, and listeners added in init keep
 * them in step with the injected account distribution tree. When the security changes, onSecChange
 * refreshes the quote item, option lists, lot unit and price. Price, count, money and percentage
 * edits are pushed into the tree, which allocates quantities over the selected fund and securities
 * accounts. create binds the tree to these properties and primes it. Submission reads the tree:
 * getEntrustList and submit produce one entrust per selected non-zero securities account, while
 * getOrderAdviceListByRiskCheck and submitAdvice produce one order advice per selected fund
 * account, supported by riskRangeCheck and buildTraderSetting.
 */
package cms.tmx.instructions.models.regular;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.risk.IRiskCheckApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.unify_risk.PRiskConstants;
import cms.tmx.datatype.proto.unify_risk.PUnifyRiskService;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.RiskCheckResult;
import cms.tmx.entity.User;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.entity.trade.instruction.Resource;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.ResourceModel;
import cms.tmx.trade.api.ITradeModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.message.MessagePromptMng;
import cms.tmx.trade.models.CcsEntrustSplitModel;

import cmx.tmx.data.IMarketDataMng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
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
 * 普通指令执行模块基础模型
 */
@Creatable
public class InstructionCcsBaseModel implements ITradeModel{
	
	/**
	 * Gates onCountChange and onPriceChange: when false, both return at once, so count and price
	 * edits no longer drive the distribution tree; create binds the tree's own normal flag to this
	 * one.
	 */
	public BooleanProperty normal = new SimpleBooleanProperty(true);
	
	// 证券
	private StringProperty security = new SimpleStringProperty("");

	// 证券名称
	private StringProperty name = new SimpleStringProperty("");

	// 方向
	public BooleanProperty buy = new SimpleBooleanProperty(true);

	// 价格
	private DoubleProperty price = new SimpleDoubleProperty();

	// 保护限价
	private DoubleProperty priceProtected = new SimpleDoubleProperty();

	// 数量
	private LongProperty count = new SimpleLongProperty();

	// 价格策略
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();

	// 数量策略
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>();

	// 账户分配策略
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();

	// 账户预过滤策略
	private ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<>();

	// 数量百分比
	private DoubleProperty countPer = new SimpleDoubleProperty();

	// 金额
	private DoubleProperty money = new SimpleDoubleProperty();
	
	// 自动拆分
	private BooleanProperty autoSlice = new SimpleBooleanProperty(false);

	// 拆分战术大小
	private LongProperty sliceSize = new SimpleLongProperty();

	// 指令信息
	private ObjectProperty<Instruction> instruction = new SimpleObjectProperty<>(
			new Instruction());
	/**
	 * Sub-mode used under limit pricing. The buy side offers 2, 1 and 3 and the sell side 2, 4 and
	 * 3 (see limitStgBuy and limitStgSell); with 3 the order takes the current price.
	 */
	private ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<>();
	/**
	 * Routing choice for market-price orders. changeMarketPriceType fills it with SH or SZ entries
	 * by market, or leaves only 0, and getEntrustList maps each entry to setMaxLevels and setTif
	 * values.
	 */
	private ObjectProperty<MxNode> priceTypeMktStg = new SimpleObjectProperty<>();
	/**
	 * Order-book gear from -10 to 10 used under price strategy 0; setBidAskPrice reads positive
	 * gears from the buy side and negative gears from the sell side.
	 */
	private ObjectProperty<MxNode> priceTypeBidAskStg = new SimpleObjectProperty<>();

	/**
	 * After-hours sub-mode; its raw value becomes the advice's price limit when the price strategy
	 * is 99.
	 */
	private ObjectProperty<MxNode> priceTypeAfterHours = new SimpleObjectProperty<>();

	private SimpleBooleanProperty canModify = new SimpleBooleanProperty(false);// 是否允许盘中调整:默认不允许调整
	
	/**
	 * Remark copied into every order advice built by getOrderAdviceListByRiskCheck; it stays empty
	 * unless setPostil is called.
	 */
	private String postil = "";

	/**
	 * Fallback lot size handed to the tree while no valid reference item is loaded.
	 */
	private final int INIT_UNIT = 100;

	private static final Logger logger = LogManager
			.getLogger(InstructionCcsBaseModel.class);

	@Inject
	private MObjFactory of;

	/**
	 * Quote item read by most methods here. It is created in init and refilled by mktMng.dye in
	 * onSecChange, so its reference item describes the security currently entered.
	 */
	protected MarketItem mktItem;

	@Inject
	private IMarketDataMng mktMng;

	@Inject
	private MessagePromptMng mpMng;

	/**
	 * Tree of selected fund accounts and their securities accounts with allocated counts. Every
	 * calculation here reaches it through getAccDisModel, and setAccDistModel can swap it.
	 */
	@Inject
	protected InstrCcsAccountDistributionModel accTreeModel;
	@Inject
	protected CcsEntrustFactory ef;
	@Inject
	protected CcsEntrustSplitModel entrustSplit;

	@Inject
	protected IAccountService accountService;
	
	@Inject
	protected InstructionAccountModel instrAccModel;
	
	@Inject
	private InstructionModel	instructionModel;
	
	@Inject
	private ResourceModel resModel;
	
	private UserPreCtrl preModel;

	@Inject
	private IBaseApi baseApi;
	
	@Inject
    private IRiskCheckApi riskApi;
    
	@Inject
	private PostMngServiceImpl postMng;
	
	/**
	 * Per fund account trader settings and expiry dates, read when advices are built. An account
	 * with no entry yields null, so its advice gets no trader ids and a null expiry. Keys match by
	 * FundAccount equals and hashCode.
	 */
	protected Map<FundAccount, AppointedTraderSetting> fundTraderMap = new HashMap<>();
	
	protected Map< FundAccount, String > insExpiredMap = new HashMap<>();
	
	/**
	 * Order matters because an invalidation listener only reacts to sets made after it is added.
	 * mktItem is created first because handlers fired during setup read it. countStg, distStg and
	 * accFilterStg are each set after their listener, so their handlers run once here. priceStg is
	 * set before its listener, so no price recalculation happens during setup.
	 */
	@PostConstruct
	public void init() {
		mktItem = mktMng.createItem(10);
		buy.addListener(ob -> onBsChange());
		MxNode node = of.create(MxNode.class).load("trade_count_stg", "1");
		countStg.addListener(ob -> onCountStgChange());
		countStgBuy(node);
		node = of.create(MxNode.class).load("acc_dist_mode", "1");
		distStgBuy(node);
		distStg.addListener(ob -> onDistStgChange());
		setDistStg(node);
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE, "50"); // 限价方式50
		setPriceStg(node);
		priceStg.addListener(ob -> onPriceStgChange());
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_LIMITED, "1"); // 限价方式下的买卖限价1
		setPriceTypeLimitedStg(node);
		limitStgBuy(node);

		/** 自动报价 */
		node = of.create(MxNode.class).load("instr_handicap", "-1"); // 盘口价
		initPriceGear(node);
		setPriceTypeBidAskStg(node);
		priceTypeBidAskStg.addListener(ob -> onPriceStgChange());
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_MKT, "0"); // 市场相关的属性
		initMarketType(node);
		setPriceTypeMktStg(node);

		// 盘后定价
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_AFTER_HOURS, "1");
		initAfterHoursType(node);

		node = of.create(MxNode.class).load("acc_count_filter", "1");
		accFilterStg.addListener(ob -> onAccFilterStgChange());
		setAccFilterStg(node);
		// Value listeners come last, so the strategy setup above cannot trigger count, price or
		// money recalculation.
		count.addListener(ob -> onCountChange());
		price.addListener(ob -> onPriceChange());
		priceProtected.addListener(ob -> onPriceChange());
		money.addListener(ob -> onMoneyChange());
		countPer.addListener(ob -> onCountPerChange());
	}

	private void initAfterHoursType(MxNode node) {
		setPriceTypeAfterHours(node);
	}

	/**
	 * dye refreshes mktItem first because every later step reads its reference item, and the name
	 * is copied only when the item is not stopped. Strategy options, market routes and the lot
	 * unit are updated before the three price setters, so those setters act on the adjusted price
	 * strategy.
	 */
	public void onSecChange() {
		// The tree learns whether the security is a reverse repo (type REPO) before accounts are
		// refiltered.
		getAccDisModel().setRepo(isReverseRepo());
		mktMng.dye(mktItem);
		if (!mktItem.getStop().getValue())
			setName(mktItem.getRefItem().getName());
		filterAcc();
		changePriceStg();
		changeMarketPriceType();
		changeQuantityUnit();
		setMktPrice();
		setBidAskPrice();
		// 盘后处理
		setAfterHoursPrice();
	}

	public final MarketItem getMI() {
		return mktItem;
	}

	private void onDistStgChange() {
		// Hands the new distribution mode to the tree, then reallocates with it.
		getAccDisModel().setDistStg(getDistStg().getRaw());
		calCountDistribution();
	}

	private void onCountStgChange() {
		getAccDisModel().setCountStg(getCountStg().getRaw());
		// Under count strategy 5, count comes from money: money divided by price, truncated,
		// rounded down to a whole lot, then divided by the unit conversion. Example: money 10000,
		// price 3.3, unit 100 and conversion 1 give 3030, then 3000; with conversion 10 the result
		// is 300. For 688 codes at market price the protected price is the divisor, and a zero
		// divisor yields 0.
		if (getCountStg().getRaw().equals("5"))
			if (isStar() && isMktPrice())
				setCount(getPriceProtected() != 0 ? ((long) (getMoney() / getPriceProtected()) / getUnit()
						* getUnit()) / getCvt() : 0);
			else
				setCount(getPrice() != 0 ? ((long) (getMoney() / getPrice()) / getUnit()
						* getUnit()) / getCvt() : 0);
		else
			calCountDistribution();
	}
	
	private void onCountChange() {
		if(!isNormal()) {//如果不是普通风格的模块，不执行
			return;
		}
		// The typed total goes onto the tree root. A zero count clears every allocated count and
		// stops there.
		getAccDisModel().getRoot().getValue()
				.setCount(getCount());
		if (getCount() == 0) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
			return;
		}
		calCountDistribution();
		// calCountDistribution returns early for an inactive tree unless the instruction allows
		// modification, so for instruction type 4 allocateCount is run directly.
		if (!getAccDisModel().isActive()
				&& getAccDisModel().getInstructType().equals("4")) {
			getAccDisModel().allocateCount();
		}
	}

	private void setAfterHoursPrice() {
		if (!isAfterHoursPrice()) {
			return;
		}
		
		// Used only under strategy 99: the last price is taken, or the close price when the last
		// price is 0.
		double price = mktItem.getNowPrice() == 0 ? mktItem
				.getClosePrice() : mktItem.getNowPrice();
		setPrice(price);
	}

	public void setBidAskPrice() {
		if (!isBidAskPrice()) {
			return;
		}
		
		// The raw value must be an integer string; initPriceGear offers only -10 to 10.
		int raw = Integer.parseInt(getPriceTypeBidAskStg().getRaw());
		double price = 0;
		// The search walks toward the top of the book until a positive price appears. Gear 3 tries
		// buy levels 2, 1 and 0 (zero-based), and gear -2 tries sell levels 1 and 0. The first
		// loop never takes raw below 0, so the sell block runs only for a negative gear.
		if (raw > 0) {
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = mktItem.getBuyPrice(raw - 1);
				raw--;
			}
		}
		if (raw < 0) {
			raw = Math.abs(raw);
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = mktItem.getSellPrice(raw - 1);
				raw--;
			}
		}
		// Gear 0, or no positive level, falls back to the last price, then to the close price.
		if (price <= 0) {
			price = mktItem.getNowPrice() == 0 ? mktItem
					.getClosePrice() : mktItem.getNowPrice();
		}
		setPrice(price);
	}

	public void setMktPrice() {
		// Later checks override earlier ones. Market price on a valid ref takes the up limit for
		// buys and the down limit for sells. For 688 codes at market price the protected price
		// then replaces it, and a status matched by isGemFirst forces 0 whatever came before.
		if (isMktPrice() && isValidRef())
			setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem
					.getDownLimitPrice());
		if (isStar() && isMktPrice())
			setPrice(getPriceProtected());
		if (isGemFirst()) {
			setPrice(0);
		}
	}

	private void onPriceStgChange() {
		getAccDisModel().setCountStg(getCountStg().getRaw());
		// Market price needs a valid ref; without one it falls through to the last branch. Limit
		// pricing, and any strategy not matched above, resets the price to 0.
		if (isMktPrice() && isValidRef()) {
			setMktPrice();
		} else if (isBidAskPrice()) {
			setBidAskPrice();
		} else if (isAfterHoursPrice()) {
			setAfterHoursPrice();
		} else {
			setPrice(0.0);
		}
	}

	public void onPriceChange() {
		// The body runs later on the FX application thread, so it reads price, strategies and
		// counts as they stand then, not at the moment of the change.
		Platform.runLater(() -> {
			if(!isNormal()) {//如果不是普通风格的模块，不执行
				return;
			}
			// For 688 codes at market price the tree is priced with the protected price;
			// everywhere else it uses the entered price.
			if (isStar() && isMktPrice())
				getAccDisModel().setPrice(getPriceProtected());
			else
				getAccDisModel().setPrice(getPrice());
			filterAcc();
			// Count strategies 4 and 1 only need fresh buyable amounts, so no counts are
			// recomputed.
			if (isCountOrSell()) {
				getAccDisModel().calCanBuy();
				return;
			}
			boolean clear = false;
			// A missing price empties counts and buyable amounts. A zero limit price is accepted
			// only in sub-mode 3 (isUnlimited), where the current price is used at order time.
			if (isStar() && isMktPrice())
				clear = getPriceProtected() == 0;
			else
				clear = getPrice() == 0 && !isUnlimited();
			if (clear) {
				getAccDisModel().clearCount(getAccDisModel().getRoot());
				getAccDisModel().clearCanBuy(getAccDisModel().getRoot());
				return;
			}
			// Same money-to-count rule as onCountStgChange, using the price now held by the tree.
			if (getCountStg().getRaw().equals("5"))
				setCount(getAccDisModel().getPrice() != 0 ? ((long) (getMoney() / getAccDisModel().getPrice()) / getUnit()
						* getUnit()) / getCvt() : 0);
			else
				calCountDistribution();
		});
	}

	private void onMoneyChange() {
		// Money edits recompute count only when a price is present; with a zero price the count is
		// left as it is. Example: money 5000, price 12.5, unit 100 and conversion 1 give 400,
		// already a whole lot.
		if (isStar() && isMktPrice()) {
			if (getPriceProtected() != 0)
				setCount(((long) (getMoney() / getPriceProtected()) / getUnit()
						* getUnit()) / getCvt());

		} else if (getPrice() != 0)
			setCount(((long) (getMoney() / getPrice()) / getUnit() * getUnit())
					/ getCvt());
	}

	private void onCountPerChange() {
		calCountDistribution();
	}

	private void onAccFilterStgChange() {
		// After the filter changes, the custom securities-account count is reset to the count the
		// tree reports as effective.
		getAccDisModel().setAccFilterStg(getAccFilterStg().getRaw());
		getAccDisModel().setCustomSecAccCount(getAccDisModel().getEffectiveSecAccCount());
	}

	protected void calCountDistribution() {
		// Without a valid ref, counts are cleared. An inactive tree is left alone unless the
		// loaded instruction allows modification.
		if (!isValidRef()) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
			return;
		}

		if (!getAccDisModel().isActive() && !instruction.get().isCanModify()) {
			return;
		}
		
		long total = getAccDisModel().allocateCount();
		// Only count strategies 2, 3 and 4 write the allocated total back. That setCount re-enters
		// onCountChange whenever the total differs from the current count, since a LongProperty
		// invalidates only on a changed value.
		if (setCaledCount()) {
			setCount(total);
		}
	}

	public void filterAcc() {
		// Without a ref, the tree gets a null ref item and its buyable and sellable amounts are
		// cleared before filtering.
		if (!isValidRef()) {
			getAccDisModel().setRefItem(null);
			getAccDisModel().clearCanBuySell(getAccDisModel().getRoot());
			getAccDisModel().filterAcc();
			return;
		}
		// Buyable and sellable amounts are recomputed before filterAcc, so the filter sees figures
		// for the current ref.
		getAccDisModel().setRefItem(getValidRef());
		getAccDisModel().calAccountCanBuy();
		getAccDisModel().calAccountCanSell();
		getAccDisModel().filterAcc();
	}

	protected void changeQuantityUnit() {
		// Lot size comes from the ref's buy unit, and the conversion factor is set with it.
		// Without a ref only the unit falls back; the conversion keeps its old value.
		if (isValidRef()) {
			getAccDisModel().setUnit(mktItem.getRefItem().getBuyUnit());
			setCvt();
		} else
			getAccDisModel().setUnit(INIT_UNIT);
	}

	// getter and setter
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

	/**
	 * Submits one entrust per selected non-zero securities account (several after slicing) and
	 * returns one flag per entrust in build order. When the current instruction has a non-empty
	 * id, each entrust is tied to that instruction and its resource. A missing resource marks that
	 * entrust false without submitting it, and an MException from submit also yields false without
	 * stopping the loop.
	 */
	public synchronized ObservableList<Boolean> submit(
			TreeItem<CcsAccountDistribution> root) {
		ObservableList<Boolean> returnList = FxUtils.newList();
		for (CcsSingleEntrust en : getEntrustList(true)) {
			try {
				if (instruction.get() != null) {
					en.setInstructionId(instruction.get().getId());
					if(!instruction.get().getId().isEmpty()) {
						Resource resource = resModel.getResource(instruction.get());
						if(null == resource) {
							returnList.add(false);
							continue;
						}
						en.setResourceId(resource.getId());
						//设置有效数量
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
	 * Each advice is submitted and reported to the prompt manager, with the instruction id and
	 * reason on success or with the exception on failure. The flags follow advice order. An
	 * MException while building the advices is thrown before anything is submitted.
	 */
	public synchronized ObservableList<Boolean> submitAdvice() throws MException {
		ObservableList<Boolean> returnList = FxUtils.newList();
		for (OrderAdvice oa : getOrderAdvices()) {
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
	 * Same as submitAdvice, except that when riskCheck is true, accounts the tree flags as
	 * risk-forbidden are left out of the advices.
	 */
	public synchronized ObservableList<Boolean> submitAdvice(boolean riskCheck) throws MException {
		ObservableList<Boolean> returnList = FxUtils.newList();
		for (OrderAdvice oa : getOrderAdvices(riskCheck)) {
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

	public boolean isLimitPrice() {
		// A null strategy node counts as no limit pricing; the same guard appears in the other
		// price-strategy checks.
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("50");
	}

	protected void changeMarketPriceType() {
		// Rebuilds the market-price routes from the ref's market: XSHG gets SH entries, XSHE gets
		// SZ entries, and any other market keeps only 0.
		MxNode node = getPriceTypeMktStg();
		if (node == null) {
			return;
		}
		if (mktItem.getRefItem().getMarket().equals("XSHG"))
			shMarket(node);
		else if (mktItem.getRefItem().getMarket().equals("XSHE"))
			szMarket(node);
		else
			initMarketType(node);
	}

	private void changePriceStg() {
		MxNode node = getPriceStg();
		if (node == null) {
			return;
		}
		// 先记录老值
		String old = node.getRaw();
		if (isBond() && isMktPrice()) {
			node.removeOthers("50");
			node.addNode("0");
			node.setRaw("50");
		} else if (isBond()) {
			node.removeNode("49");
			node.removeNode("99");
			if (old.equals("49") || old.equals("99"))
				node.setRaw("50");
		} else {
			getPriceStg().addNode("49");
			if (isStar() || isGem()) {
				node.addNode("99");
			} else {
				node.removeNode("99");
				if (old.equals("99"))
					node.setRaw("50");
			}
		}
		setPriceStg(node);
	}

	public boolean isStar() {
		// True only for a valid ref whose code starts with 688.
		if (mktItem.isValidRef()
				&& mktItem.getRefItem().getCode().startsWith("688"))
			return true;
		return false;
	}

	public boolean isGem() {
		if (mktItem.isValidRef() && mktItem.getRefItem().isGem())
			return true;
		return false;
	}
	
	//是否为创业板首日竞价
	public boolean isGemFirst(){
		// Matches on the ref's status text; a null status gives false.
		if(mktItem.getRefItem().getStatus() == null){
			return false;
		}else if(mktItem.getRefItem().getStatus().contains("上市初期")
				|| mktItem.getRefItem().getStatus().contains("上市首日")){
			return true;
		}
		return false;
	}

	protected void countStgBuy(MxNode node) {
		if (node == null) {
			return;
		}
		// Rebuilds the buying count options as 1, 3, 5 and 2 and keeps the previous choice. A
		// previous 4, which buying does not offer, becomes 3.
		String oldNodeRaw = node.getRaw();
		node.removeOthers("1");
		node.addNode("3");
		node.addNode("5");
		node.addNode("2");
		node.setRaw(oldNodeRaw.equals("4") ? "3" : oldNodeRaw);
		setCountStg(node);
	}

	protected void countStgSell(MxNode node) {
		if (node == null) {
			return;
		}
		// Selling count options are 1, 4, 5 and 2; a previous 3, which is not offered here,
		// becomes 4.
		String oldNodeRaw = node.getRaw();
		node.removeOthers("1");
		node.addNode("4");
		node.addNode("5");
		node.addNode("2");
		node.setRaw(oldNodeRaw.equals("3") ? "4" : oldNodeRaw);
		setCountStg(node);
	}

	protected void distStgBuy(MxNode node) {
		// When the current mode is 3, the options are cut back to 1 and 2; otherwise 3 is only
		// removed. distStgSell adds 3 back.
		if (node.getRaw().equals("3")) {
			node.removeOthers("1");
			node.addNode("2");
		} else
			node.removeNode("3");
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

	public boolean isValidRef() {
		// A ref counts as valid only when it is present and its type is non-empty. getValidRef
		// applies the same test and returns null otherwise, and the type checks below start from
		// this test.
		if (mktItem.getRefItem() == null)
			return false;
		if (mktItem.getRefItem().getType().isEmpty())
			return false;
		return true;
	}

	public RefItem getValidRef() {
		RefItem item = mktItem.getRefItem();
		if (item == null || item.getType().isEmpty())
			return null;
		return item;
	}

	private int getUnit() {
		return getAccDisModel().getUnit();
	}


	protected int getCvt() {
		// The conversion factor held by the tree is 10 for Shanghai bonds and 1 otherwise, as set
		// by setCvt in changeQuantityUnit.
		return getAccDisModel().getUnitConvert();
	}

	private void setCvt() {
		getAccDisModel().setUnitConvert(isSHbond() ? 10 : 1);
	}

	// 买卖最小单位数量*10 仅针对上海债券类型
	public boolean isSHbond() {
		if (!isValidRef())
			return false;
		if (isBond() && mktItem.getRefItem().getMarket().equals("XSHG"))
			return true;
		return false;
	}

	public boolean isReverseRepo() {
		if (!isValidRef())
			return false;
		if (getValidRef().getType().equals("REPO"))
			return true;
		return false;
	}

	public boolean isBond() {
		if (!isValidRef())
			return false;
		// REPO counts as a bond too, so reverse repos get the bond price options and the factor of
		// 10 on XSHG.
		if (getValidRef().getType().equals("BOND")
				|| getValidRef().getType().equals("REPO"))
			return true;
		return false;
	}

	public boolean isStock() {
		if (!isValidRef())
			return false;
		if (getValidRef().getType().equals("STOCK"))
			return true;
		return false;
	}

	public boolean isFund() {
		if (!isValidRef())
			return false;
		if (getValidRef().getType().equals("FUND"))
			return true;
		return false;
	}

	private boolean setCaledCount() {
		// True for count strategies 4, 3 and 2, the ones whose allocated total is written back to
		// count.
		if (!getCountStg().getRaw().equals("4")
				&& !getCountStg().getRaw().equals("3")
				&& !getCountStg().getRaw().equals("2"))
			return false;
		return true;
	}

	protected boolean isCountOrSell() {
		// True for count strategies 4 and 1; onPriceChange then only refreshes buyable amounts.
		if (!getCountStg().getRaw().equals("4")
				&& !getCountStg().getRaw().equals("1"))
			return false;
		return true;
	}

	protected void onBsChange() {
		MxNode nodeCountStg = getCountStg();
		MxNode nodeDistStg = getDistStg();

		// The count, limit and distribution option sets are rebuilt for the new side. Market price
		// is re-taken from the matching limit price, or from the protected price for 688 codes,
		// and accounts are refiltered only while the tree is active.
		if (isBuy()) {
			countStgBuy(nodeCountStg);
			limitStgBuy(getPriceTypeLimitedStg());
			distStgBuy(nodeDistStg);
		} else {
			countStgSell(nodeCountStg);
			limitStgSell(getPriceTypeLimitedStg());
			distStgSell(nodeDistStg);
		}
		if (isMktPrice() && isValidRef())
			setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem
					.getDownLimitPrice());
		if (isStar() && isMktPrice())
			setPrice(getPriceProtected());
		if (getAccDisModel().isActive())
			filterAcc();
	}

	@Override
	public CcsSingleEntrust createEntrust(String acc, String secAcc) {
		// ITradeModel hook: entrusts come from the factory, keyed by external fund and securities
		// account ids.
		return ef.createCcsSingle(acc, secAcc);
	}

	public InstrCcsAccountDistributionModel getAccDisModel() {
		return accTreeModel;
	}

	public final StringProperty securityProperty() {
		return this.security;
	}

	public final String getSecurity() {
		return this.securityProperty().get();
	}

	public final void setSecurity(String security) {
		this.securityProperty().set(security);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(String name) {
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
		return accFilterStg;
	}

	public final MxNode getAccFilterStg() {
		return accFilterStgProperty().get();
	}

	public final void setAccFilterStg(MxNode accFilterStg) {
		accFilterStgProperty().set(accFilterStg);
	}

	public void setPstAcct(String secAcc, String mkt) {
		// Clears the current selection before selecting the given securities account;
		// setPresetPstAcct adds to the existing selection instead.
		getAccDisModel().clearSelect();
		getAccDisModel().selectSecAcc(secAcc, mkt);
	}

	public void setPresetPstAcct(String secAcc, String mkt) {
		getAccDisModel().selectSecAcc(secAcc, mkt);
	}

	public void setAccDistModel(InstrCcsAccountDistributionModel accDistModel) {
		accTreeModel = accDistModel;
	}

	public List<CcsSingleEntrust> getEntrustList(boolean isOrder) {
		List<CcsSingleEntrust> enList = new LinkedList<>();
		// Goes over every selected fund account, then every selected securities account under it
		// with a non-zero count. Each entrust carries the accounts, investor ids, side code (70/71
		// for reverse repo, 49/50 otherwise, picked by the buy flag), count, sellable amount and
		// security fields.
		for (TreeItem<CcsAccountDistribution> acc : getAccDisModel().getRoot()
				.getChildren()
				.filtered(ad -> ad.getValue().isSelected())) {
			for (TreeItem<CcsAccountDistribution> secAcc : acc
					.getChildren()
					.filtered(
							ad -> ad.getValue().isSelected()
									&& ad.getValue().getCount() != 0)) {
				CcsSingleEntrust en = createEntrust(
						acc.getValue().getAcc().getExtAccntId(),
						secAcc.getValue().getSecAcc().getExtSecAccntId());
				en.setFundAccount(acc.getValue().getAcc());
				en.setSecAccount(secAcc.getValue().getSecAcc());
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.setInvestorSecId(secAcc.getValue().getSecAcc()
						.getInverstorSecId());
				if (isReverseRepo()) {
					en.setSide(buy.get() ? 71 : 70);
				} else {
					en.setSide(buy.get() ? 49 : 50);
				}
				en.setQuantity(secAcc.getValue().getCount());
				en.setCanSell(secAcc.getValue().getCanSell());
				en.setMarket(mktItem.getRefItem().getMarket());
				en.setSecType(mktItem.getRefItem().getType());
				en.setPrice(getPrice());
				en.setAppID(isReverseRepo() ? "110" : "010");
				// Under limit pricing, a zero price in sub-mode 3 is replaced by the last price
				// when a valid ref exists.
				if ("50".equals(getPriceStg().getRaw())) {
					en.setOrderType(50);
					en.setPrice(getPrice());
					if (0 == getPrice()
							&& "3".equals(getPriceTypeLimitedStg().getRaw())
							&& isValidRef())
						en.setPrice(mktItem.getNowPrice());
				} else if ("0"
						.equals(getPriceStg().getRaw())) {
					en.setOrderType(0);
					en.setPrice(getPrice());
				} else if ("99"
						.equals(getPriceStg().getRaw())) {
					en.setOrderType(99);
					en.setPrice(getPrice());

				} else {
					// Any other strategy is sent as market price. The routing entry sets levels
					// and tif, and an entry not listed, such as 0, leaves both unset. For 688
					// codes the protected price replaces the price.
					en.setOrderType(49);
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
					if (isStar())
						en.setPrice(getPriceProtected());
				}
				// The app id starts as 110 for reverse repo and 010 otherwise. 688 codes switch it
				// to 700 and GEM items to GEM, and the GEM check wins when both hold.
				if (isStar())
					en.setAppID("700");
				if (mktItem.getRefItem().isGem())
					en.setAppID("GEM");
				en.setSec(mktItem.getRefItem().getCode());
				en.setSecName(mktItem.getRefItem().getName());
				// 对委托按战术大小分割
				if (isAutoSlice()) {
					entrustSplit.setRefItem(getValidRef());
					List<CcsSingleEntrust> splitList = entrustSplit.split(en,
							getSliceSize());
					enList.addAll(splitList);
				} else {
					enList.add(en);
				}
			}
		}
		return enList;
	}

	
	public List<OrderAdvice> getOrderAdvices(boolean riskChcek) throws MException {
		return getOrderAdviceListByRiskCheck(riskChcek);
	}
	
	public List<OrderAdvice> getOrderAdvices() throws MException {
		return getOrderAdviceListByRiskCheck(false);
	}

	private List<OrderAdvice> getOrderAdviceListByRiskCheck(boolean riskChcek) throws MException {
		// Builds one order advice per selected fund account, minus risk-forbidden ones when
		// riskChcek is true. Each advice covers all of that account's selected non-zero securities
		// accounts. Advices whose account contributes none of them are dropped at the end.
		List<OrderAdvice> adviceList = new LinkedList<>();    	
    	List<TreeItem<CcsAccountDistribution>> accTreeItems = null;
    	if(riskChcek) {
    		accTreeItems = getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected() && !ad.getValue().isRiskForbid());
    	} else {
			accTreeItems = getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected());
    	}
		for (TreeItem<CcsAccountDistribution> acc : accTreeItems) 
		{
			OrderAdvice oa = of.create(OrderAdvice.class);
			AppointedTraderSetting traderSetting = fundTraderMap.get(acc.getValue().getAcc());
			String expiredDate = insExpiredMap.get(acc.getValue().getAcc());
			if(traderSetting != null) {
				oa.setTraderUserIds(traderSetting.getAppointedTraderIds());
			}
			oa.setInsExpiredDate(expiredDate);
			// Types 1 and 2 allow in-session modification only when the panel's canModify flag is
			// set and limit pricing uses sub-mode 3, 1 or 4; other types follow the loaded
			// instruction's flag.
			if(getAccDisModel().getInstructType().equals("1") 
					|| getAccDisModel().getInstructType().equals("2")) {
				oa.setCanModify(this.isCanModify() && (this.isUnlimited() || this.isUpLimit() || this.isDownLimit()));
			} else {
				oa.setCanModify(this.instruction.getValue().isCanModify());
			}
			oa.setInstructionPanelType(getAccDisModel().getInstructType());
			if (isReverseRepo()) 
			{
				oa.setSide(buy.get() ? 71 : 70);
			} 
			else 
			{
				oa.setSide(buy.get() ? 49 : 50);
			}
			oa.setAccntLevel(0);
			oa.setMarket(mktItem.getRefItem().getMarket());
			oa.setSec(mktItem.getRefItem().getCode());
			oa.setSecType(mktItem.getRefItem().getType());
			oa.setSecName(mktItem.getRefItem().getName());
			// 查询产品id
			oa.setProductId(accountService.getAccountFromCache(acc.getValue().getAcc().getParentId()).getProductId());
			// Only the workflow step with id 1 supplies the flow and step attribute ids; if there
			// is none, both stay unset.
			List<AccntStepAttribute> stepList = instrAccModel.getWorkflow(acc.getValue().getAcc().getParentId()).getSteps();
			if(stepList != null && !stepList.isEmpty()) 
			{
				for(AccntStepAttribute step : stepList) 
				{
					if(1 == step.getStepId()) 
					{
						oa.setFlowAttriId(step.getFlowAttriId());
						oa.setStepAttrId(step.getStepAttriId());
						break;		// 第一步即为录入指令的步骤
					}
				}
			}
			oa.setInstructionType(2);		// 2为普通
			oa.setStar(isStar());
			// Price fields by strategy. Limit sends the sub-mode as the price limit and, for
			// sub-mode 3, the last price. 0 sends the gear, and 99 sends the after-hours sub-mode.
			// Anything else is sent as market price with the routing entry, plus the protected
			// price for 688 codes. The raw values passed to Integer.valueOf must be numeric.
			if ("50".equals(getPriceStg().getRaw())) 
			{
				oa.setOrdType(50);
				oa.setPriceLimit(Integer.valueOf(getPriceTypeLimitedStg().getRaw()));
				oa.setPrice(getPrice());
				if ("3".equals(getPriceTypeLimitedStg().getRaw()) && isValidRef())
				{
					oa.setPrice(mktItem.getNowPrice());
				}
			} 
			else if ("0".equals(getPriceStg().getRaw())) 
			{
				oa.setOrdType(0);
				oa.setPriceTypeBidAsk(Integer.valueOf(getPriceTypeBidAskStg().getRaw()));
				oa.setPrice(getPrice());
			}
			else if ("99".equals(getPriceStg().getRaw())) 
			{
				oa.setOrdType(99);
				oa.setPriceLimit(Integer.valueOf(getPriceTypeAfterHours().getRaw()));
				oa.setPrice(getPrice());
			} 
			else 
			{
				oa.setOrdType(49);
				oa.setMarketPriceLimit(getPriceTypeMktStg().getRaw());
				oa.setPrice(getPrice());
				switch (getPriceTypeMktStg().getRaw()) 
				{
					case "SH1":
						oa.setMaxLevels(5);
						oa.setTif(48);
						break;
					case "SH2":
						oa.setTif(51);
						oa.setMaxLevels(5);
						break;
					case "SH3":
						oa.setMaxLevels(1);
						oa.setTif(48);
						break;
					case "SH4":
						oa.setMaxLevels(0);
						oa.setTif(48);
						break;
					case "SZ1":
						oa.setTif(48);
						oa.setMaxLevels(1);
						break;
					case "SZ2":
						oa.setTif(48);
						oa.setMaxLevels(0);
						break;
					case "SZ3":
						oa.setTif(51);
						oa.setMaxLevels(0);
						break;
					case "SZ4":
						oa.setTif(51);
						oa.setMaxLevels(5);
						break;
					case "SZ5":
						oa.setTif(52);
						oa.setMaxLevels(0);
						break;
				}
				if (isStar())
					oa.setProtectedLimitPrice(getPriceProtected());
			}
			// 账号单独处理
			List<AccntSecInfo> accntSecList = new ArrayList<>();
			// Sums the counts of the included securities accounts; for example, 300 and 200 give
			// 500.
			long orderQty = 0;
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected() 
					&& ad.getValue().getCount() != 0)) 
			{
				AccntSecInfo accntSec = new AccntSecInfo();
				accntSec.setAccntId(acc.getValue().getAcc().getExtAccntId());
				accntSec.setInvestorId(acc.getValue().getAcc().getInvestId());
				accntSec.setSecAccntId(secAcc.getValue().getSecAcc().getExtSecAccntId());
				accntSec.setParentId(acc.getValue().getAcc().getParentId());			// 赋值parentid
				accntSec.setOrderQty(secAcc.getValue().getCount());
				accntSec.setMarket(mktItem.getRefItem().getMarket());
				accntSec.setOrderQty(secAcc.getValue().getCount());
				orderQty += secAcc.getValue().getCount();
				accntSecList.add(accntSec);
			}
			// 每个账号使用一个指令传送
			oa.setAccSecInfoList(accntSecList);
			oa.setOrderQty(orderQty);
			oa.setPostil(this.postil);
			// getMoney reads side, market, type, quantity and prices from the advice, so it must
			// run after all of them are set.
			oa.setAmount(getMoney(oa));
			if(!accntSecList.isEmpty()) {
				adviceList.add(oa);
			}
		}
		return adviceList;
	}
	
	// 逆回购按面值计算金额
	private static int PAR_VALUE = 100;
	 
	 /**
	  * Par value per unit for reverse repos: 1000 on XSHG (10 × 100) and 100 elsewhere.
	  */
	 private int getParValue(OrderAdvice item) {
		 return item.getMarket().equals("XSHG") == true ? 10 * PAR_VALUE : PAR_VALUE;
	 }
	 
	 private double getMoney(OrderAdvice item) {

		 double amount;

		 // Reverse repo sides 70 and 71 are valued at par, so 50 units on XSHG give 50 × 1000 =
		 // 50000. Shanghai bonds multiply quantity by price by 10, so 20 × 100.5 × 10 = 20100. 688
		 // codes at market price use the protected limit price, and everything else is quantity ×
		 // price.
		 switch (item.getSide()) {

		 case 70:
		 case 71:
			 amount = item.getOrderQty() * getParValue(item);
			 break;

		 default:
			 if("XSHG".equals(item.getMarket()) && "BOND".equals(item.getSecType())) {
				 amount = item.getOrderQty() * item.getPrice() * 10;
			 }else if(isStar() && "49".equals(priceStg.getValue().getRaw())) {
				 amount = item.getOrderQty() * item.getProtectedLimitPrice();
			 }else {
				 amount = item.getOrderQty() * item.getPrice();
			 }
			 break;
		 }
		 return amount;
	 }
	 
	public WorkFlowDescriptor getWorkFlowByFundAccount(FundAccount fundAcc) 
	{
		// The workflow is looked up by the account's parent id, the same key the advice builder
		// uses.
		return instrAccModel.getWorkflow(fundAcc.getParentId());
	}
	
	// 自动拆分
		public BooleanProperty autoSliceProperty() {
			return autoSlice;
		}

		public boolean isAutoSlice() {
			return autoSliceProperty().get();
		}

		public void setAutoSlice(boolean autoSlice) {
			autoSliceProperty().set(autoSlice);
		}

		// 拆分战术大小
		public LongProperty sliceSizeProperty() {
			return sliceSize;
		}

		public long getSliceSize() {
			return sliceSizeProperty().get();
		}

		public void setSliceSize(long sliceSize) {
			sliceSizeProperty().set(sliceSize);
		}
	
		// 获取勾选的账号
		public List<TreeItem<CcsAccountDistribution>> getSelectedItems(TreeItem<CcsAccountDistribution> tree){
			// Returns a live filtered view of the direct children, not a copy, so later selection
			// changes show through.
			return tree.getChildren().filtered(ad -> ad.getValue().isSelected());
		}
		// 获取勾选且数量不为0的账号
		public List<TreeItem<CcsAccountDistribution>> getNoZeroItems(TreeItem<CcsAccountDistribution> tree){
			// Also a live view, narrowed further to children with a non-zero count.
			return tree.getChildren()
					.filtered(
							ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0);
		}

	public void create(String instructType) {
		// Security, normal, side and money are bound one way into the tree, so the tree's copies
		// follow these and can no longer be set directly. Percent is countPer scaled by 0.01, so
		// 25 becomes 0.25. Any tree change re-runs calCountDistribution. After the tree is built,
		// the strategy handlers run so it picks up the current choices, and errors are logged
		// rather than thrown.
		getAccDisModel().setInstructPanelType(instructType);
		try {
			getAccDisModel().securityProperty().bind(security);
			getAccDisModel().normalProperty().bind(normal);
			getAccDisModel().buyProperty().bind(buy);
			getAccDisModel().moneyProperty().bind(money);
			getAccDisModel().percentProperty().bind(
					Bindings.multiply(0.01, countPer));
			getAccDisModel().changedProperty().addListener(
					i -> calCountDistribution());
			getAccDisModel().create();
			onCountStgChange();
			onDistStgChange();
			onPriceStgChange();
			onPriceStgChange();
			onAccFilterStgChange();
		} catch (Exception | MException e) {
			logger.error("创建账号树出错", e);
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

	public boolean isUnlimited() {
		// The limit sub-mode checks return false unless limit pricing (50) is selected. 3 is the
		// sub-mode whose zero price is later replaced by the last price.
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
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("99");
	}

	public boolean isUpLimit() {
		if (getPriceTypeLimitedStg() == null || !isLimitPrice()) {
			return false;
		}
		return getPriceTypeLimitedStg().is("1");
	}

	public boolean isDownLimit() {
		if (getPriceTypeLimitedStg() == null || !isLimitPrice()) {
			return false;
		}
		return getPriceTypeLimitedStg().is("4");
	}

	/**
	 * 买策略下限价
	 * 
	 * @param node
	 */
	private void limitStgBuy(MxNode node) {
		// Buying limit options are 2, 1 and 3; a previous 4, which buying does not offer, becomes
		// 1.
		if (node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();
		node.removeOthers("2");
		node.addNode("1");
		node.addNode("3");
		node.setRaw(oldNodeRaw.equals("4") ? "1" : oldNodeRaw);
		setPriceTypeLimitedStg(node);
	}

	/**
	 * 卖策略下限价
	 * 
	 * @param node
	 */
	private void limitStgSell(MxNode node) {
		// Selling limit options are 2, 4 and 3; a previous 1 becomes 4.
		if (node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();
		node.removeOthers("2");
		node.addNode("4");
		node.addNode("3");
		node.setRaw(oldNodeRaw.equals("1") ? "4" : oldNodeRaw);
		setPriceTypeLimitedStg(node);
	}

	private void initPriceGear(MxNode node) {
		// Offers gears -10 to 10 in ascending order; init loads the node with default -1 before
		// this call.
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
	 * 初始化市场相关的状态
	 * 
	 * @param node
	 * @return
	 */
	private MxNode initMarketType(MxNode node) {
		// 0 is added before removeOthers, so it ends up as the single option and the choice; this
		// is used for markets with no specific routes.
		node.addNode("0");
		node.removeOthers("0");
		node.setRaw("0");
		setPriceTypeMktStg(node);
		return node;
	}

	/**
	 * 上海市场路由选择
	 * 
	 * @param node
	 * @return
	 */
	private MxNode shMarket(MxNode node) {
		// 0 serves as an anchor: it is added, used to clear everything else, then removed, leaving
		// only the SH routes with SH1 chosen. SH3 and SH4 are offered only for 688 codes.
		node.addNode("0");
		node.removeOthers("0");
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

	/**
	 * 深A市场路由选择
	 * 
	 * @param node
	 * @return
	 */
	private MxNode szMarket(MxNode node) {
		// Same anchor pattern as shMarket, leaving SZ1 to SZ5 with SZ1 chosen.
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
	 * 市价
	 * 
	 * @return
	 */
	public boolean isMktPrice() {
		// Strategy 49; the entrust and advice builders also treat any strategy other than 50, 0
		// and 99 as market price.
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("49");
	}

	/**
	 * 盘口价
	 * 
	 * @return
	 */
	public boolean isBidAskPrice() {
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("0");
	}

	/**
	 * 盘后定价
	 * 
	 * @return
	 */
	public boolean isAfterHoursPrice() {
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("99");
	}
	
	/**
	 * 提交审批
	 * @param instruction
	 * @return
	 * @throws MException
	 */
	public ObservableList<Boolean> submitApprove(Instruction instruction) throws MException {
		// Calls approve on the given instruction with its own postil once for every advice that
		// getOrderAdvices builds, adding one flag per call.
		ObservableList<Boolean> returnList = FxUtils.newList();
		for (OrderAdvice advice : getOrderAdvices()) {
			try {
				instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE, instruction.getPostil());
				returnList.add(true);
			} catch (MException e) {
				returnList.add(false);
			}
		}
		return returnList;
	}
	
	public void execute(Instruction instruction) throws MException {
		instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
	}
	
    private boolean enabled = true;
    
    /** 风控校验 */
    public RiskCheckResult riskRangeCheck(TreeItem<CcsAccountDistribution> acc) {
        // Sends a single-entry range check for one fund account with the current security and
        // side. A warn or forbid action fills the reason with the investor id and every remark
        // line. Any other action returns PASSED with no reason. An exception during the call is
        // reported as warn with its message, not as forbid.
        RiskCheckResult res = new RiskCheckResult();
        res.setAcc(acc);
        try {
            PUnifyRiskService.InstructionRiskCheckReq.Builder insB = PUnifyRiskService.InstructionRiskCheckReq.newBuilder();
            PUnifyRiskService.InstructionRiskCheckInfo.Builder infoB = PUnifyRiskService.InstructionRiskCheckInfo.newBuilder();
            infoB.setPartyId(baseApi.getPartyId());
            infoB.setProductId(acc.getValue().getAcc().getProductId());
            infoB.setExtAccntId(acc.getValue().getAcc().getParentId());
            infoB.setSecurityType(mktItem.getRefItem().getType());
            infoB.setMarket(mktItem.getRefItem().getMarket());
            infoB.setSecurityId(mktItem.getRefItem().getCode());
            int side = 0;
            if (isReverseRepo()) {
                side = buy.get() ? 71 : 70;
            } else {
                side = buy.get() ? 49 : 50;
            }
            infoB.setSideValue(side);
            insB.setOpUser(baseApi.getOpUser());
            insB.addInstrInfo(infoB.build());
            PUnifyRiskService.InstructionRiskCheckResp resp = riskApi.riskRangeCheck(insB.build());
            if(PRiskConstants.Risk_Action.RISK_ACTION_WARN.equals(resp.getRiskAction())) {
                res.operate("warn");
            } else  if (PRiskConstants.Risk_Action.RISK_ACTION_FORBID.equals(resp.getRiskAction())) {
                res.operate("forbid");
            } else {
                res.operate("PASSED");
                return res;
            }
            res.getReason().append(acc.getValue().getAcc().getInvestId()+ "风控校验失败");
            for(PUnifyRiskService.InstructionRiskCheckResult checkRes : resp.getCheckResultList()) {
                for(PUnifyRiskService.RiskCheckResult check : checkRes.getRiskcheckresultList()) {
                    res.getReason().append(check.getRemark()).append("\n");
                }
            }
        } catch (Exception | MException e) {
            res.operate("warn");
            res.getReason().append(acc.getValue().getAcc().getInvestId()).append("调用风控校验出错").append(e.getMessage()).append("\n");
        }
        return res;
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

    public void setPreModel(UserPreCtrl preModel) {
        this.preModel = preModel;
    }

    public ObjectProperty<MxNode> priceTypeAfterHoursProperty() {
        return priceTypeAfterHours;
    }

    public MxNode getPriceTypeAfterHours() {
        return priceTypeAfterHoursProperty().get();
    }

    public void setPriceTypeAfterHours(MxNode priceTypeAfterHours) {
        priceTypeAfterHoursProperty().set(priceTypeAfterHours);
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

    public AppointedTraderSetting buildTraderSetting(WorkFlowDescriptor workFlow) {
        AppointedTraderSetting traderSettings = new AppointedTraderSetting();
        // Takes the post ids of the workflow's last step and collects every user in those posts as
        // appointed traders. At least one step must exist for get(size - 1). No post ids, a failed
        // query (logged) or no users each give an empty setting, not null.
        List<String> postIds = workFlow.getSteps().get(workFlow.getSteps().size()-1).getObjIds();
        if(postIds==null || postIds.isEmpty()) {
            return traderSettings;
        }
        List<User> users = null;
        try {
            users = postMng.getUserList(postIds, baseApi.getPartyId(), true);
        } catch (MException e) {
            logger.error("根据职位id，查询其所有用户出错：", e);
        }
        if(users==null || users.isEmpty()) {
            return traderSettings;
        }
        traderSettings.setUsers(users);
        for(User user : users) {
            traderSettings.getAppointedTraderIds().add(user.getId());
        }
        return traderSettings;
    }
    
	
}
