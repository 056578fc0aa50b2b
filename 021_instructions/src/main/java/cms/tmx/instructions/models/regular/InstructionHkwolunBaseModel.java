/*
 * Backs an order-instruction form. It keeps security, side, price, count, money, percentage and
 * several option nodes as JavaFX properties, and keeps an injected account-distribution tree model
 * in step with them. init binds some of these properties into the tree model and adds listeners,
 * so changes to side, options, count, price or money recompute each account's can-buy and can-sell
 * figures and its distributed quantity. onSecChange refreshes the market item, options, unit and
 * price after the security changes. From the selected fund and security accounts in the tree, the
 * class builds single entrusts for submit, or one OrderAdvice per fund account for submitAdvice
 * and submitApprove. riskRangeCheck and buildTraderSetting use the same tree and workflow data to
 * call the risk and post services.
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
import cms.tmx.entity.Result;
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
import cms.tmx.javafx.utils.MxNodeFactory;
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

@Creatable
public class InstructionHkwolunBaseModel implements ITradeModel {

	/**
	 * Gates onCountChange and onPriceChange, which do nothing while it is false. init also binds
	 * it into the tree model's normal property.
	 */
	public BooleanProperty normal = new SimpleBooleanProperty(true);

	private StringProperty security = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	public BooleanProperty buy = new SimpleBooleanProperty(true);

	private DoubleProperty price = new SimpleDoubleProperty();

	/**
	 * Replaces price whenever isStar and isMktPrice are both true. This covers the price given to
	 * the tree model, the money-to-count division and setMktPrice.
	 */
	private DoubleProperty priceProtected = new SimpleDoubleProperty();

	private LongProperty count = new SimpleLongProperty();

	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();

	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>();

	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();

	private ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<>();

	/**
	 * Holds a percentage. init binds the tree model's percent to 0.01 times this value, so 25
	 * reaches the model as 0.25.
	 */
	private DoubleProperty countPer = new SimpleDoubleProperty(); // 按比例下单

	private DoubleProperty money = new SimpleDoubleProperty(); // 按金额下单

	// 拆单-扩展资源参数
	private BooleanProperty autoSlice = new SimpleBooleanProperty(false);
	private LongProperty sliceSize = new SimpleLongProperty();

	/**
	 * Starts as an empty Instruction rather than null. calCountDistribution reads its canModify
	 * flag, and submit reads its id.
	 */
	private ObjectProperty<Instruction> instruction = new SimpleObjectProperty<>(new Instruction());
	
	// 价格方式-限价
	private ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<>();
	
	// 价格方式-当前市价计价方式
	private ObjectProperty<MxNode> priceTypeMktStg = new SimpleObjectProperty<>();
	
	// 价格方式-盘口
	private ObjectProperty<MxNode> priceTypeBidAskStg = new SimpleObjectProperty<>();
	
	// 价格方式-盘后
	private ObjectProperty<MxNode> priceTypeAfterHours = new SimpleObjectProperty<>();
	
	// 价格档位
	private ObjectProperty<MxNode> offerWay = new SimpleObjectProperty<>();
	
	/**
	 * Only getOrderAdvices reads this flag, and only for instruction types "1" and "2".
	 */
	private SimpleBooleanProperty canModify = new SimpleBooleanProperty(false);

	/**
	 * Copied unchanged into every OrderAdvice that getOrderAdvices builds.
	 */
	private String postil = "";
	

	/**
	 * Quantity unit handed to the tree model when there is no valid ref item.
	 */
	private final int INIT_UNIT = 100;
	private static final Logger logger = LogManager.getLogger(InstructionHkwolunBaseModel.class);

	@Inject
	private MObjFactory of;

	/**
	 * Created in init before any listener that reads it is added. isValidRef, isStar and the price
	 * setters all read its ref item or prices.
	 */
	protected MarketItem mktItem;

	@Inject
	private IMarketDataMng mktMng;

	@Inject
	private MessagePromptMng mpMng;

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
	private InstructionModel instructionModel;

	@Inject
	protected ResourceModel resModel;

	@Inject
	private IBaseApi baseApi;

	@Inject
	private IRiskCheckApi riskApi;

	@Inject
	private PostMngServiceImpl postMng;

	/**
	 * Both maps are keyed by fund account and read once per selected account in getOrderAdvices. A
	 * missing entry leaves the trader ids unset and sets the expiry date to null.
	 */
	protected Map<FundAccount, AppointedTraderSetting> fundTraderMap = new HashMap<>();
	protected Map<FundAccount, String> insExpiredMap = new HashMap<FundAccount, String>();
	/**
	 * The order in init matters. mktItem is created before any listener that calls isValidRef. The
	 * countStg, distStg and accFilterStg listeners are added before their first set, so the
	 * initial value already reaches the tree model. priceStg is set before its listener is added,
	 * so start-up does not reset price through onPriceStgChange.
	 */
	@PostConstruct
	public void init() {
		// 初始化账户树模型
		getAccDisModel().setHkwolun(true);
		getAccDisModel().securityProperty().bind(security);
		mktItem = mktMng.createItem(10);
		getAccDisModel().normalProperty().bind(normal);
		getAccDisModel().buyProperty().bind(buy);
		// Each side change rebuilds the count, limit, distribution and offer-way options for the
		// new side.
		buy.addListener(ob-> onBsChange());
		
		// 买卖价格方式
		MxNode node = MxNodeFactory.createNew("hkwolun_offer_way", "0");
		// The form starts on the buy side, so option "2" is removed from the offer way.
		initOfferWay(node, true);
		setOfferWay(node);
		
		// 买入下单数量方式
		node = of.create(MxNode.class).load("trade_count_stg", "1");
		// Added before countStgBuy, so the set inside it pushes the count strategy to the tree
		// model and runs the first distribution.
		countStg.addListener(ob -> onCountStgChange());
		countStgBuy(node);

		// 买分配方式 和 卖分配方式
		node = of.create(MxNode.class).load("acc_dist_mode", "1");
		distStgBuy(node);
		// distStgBuy only edits the node. The listener then fires on the setDistStg call just
		// below.
		distStg.addListener(ob -> onDistStgChange());
		setDistStg(node);

		// 初始价格方式
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE, "50");
		setPriceStg(node);
		// Added after the initial set, so the start-up value of price strategy "50" does not pass
		// through onPriceStgChange.
		priceStg.addListener((ob) -> onPriceStgChange());

		// 限价方式
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_LIMITED, "1");
		setPriceTypeLimitedStg(node);
		limitStgBuy(getPriceTypeLimitedStg());
		
		// 盘口价格方式
		node = of.create(MxNode.class).load("instr_handicap", "-1");
		initPriceGear(node);
		setPriceTypeBidAskStg(node);
		// A change of bid/ask level reuses the price-strategy handler, so the order-book price is
		// read again.
		priceTypeBidAskStg.addListener((ob) -> onPriceStgChange());
		
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_MKT, "0");
		initMarketType(node);
		setPriceTypeMktStg(node);
		
		// 盘后价格方式
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_AFTER_HOURS, "1");
		// initAfterHoursType only stores the node. No listener is attached to the after-hours
		// property.
		initAfterHoursType(node);

		// 账户过滤
		node = of.create(MxNode.class).load("acc_count_filter", "1");
		// Added before setAccFilterStg, so the initial filter is pushed to the tree model with its
		// effective security-account count.
		accFilterStg.addListener(ob -> onAccFilterStgChange());

		setAccFilterStg(node);

		// 数量、价格、金额、比例变化的侦听
		count.addListener(ob -> onCountChange());
		price.addListener((ob) -> onPriceChange());
		priceProtected.addListener((ob) -> onPriceChange());
		
		getAccDisModel().moneyProperty().bind(money);
		money.addListener(ob -> onMoneyChange());
		getAccDisModel().percentProperty().bind(Bindings.multiply(0.01, countPer));
		countPer.addListener(ob -> onCountPerChange());

		// Any change the tree model reports triggers a new distribution of counts.
		getAccDisModel().changedProperty().addListener(ob -> calCountDistribution());
	}

	private void initAfterHoursType(MxNode node) {
		// 初始化盘后价格方式
		setPriceTypeAfterHours(node);
	}

	public void onSecChange() {
		// Reverse-repo status and the market item are refreshed first because every later step
		// reads them. changePriceStg runs before the three price setters, which branch on the
		// reconciled strategy. changeQuantityUnit comes before setMktPrice so unit and cvt are
		// current when the price listener recomputes counts. Each price setter returns early
		// unless its own strategy is active.
		getAccDisModel().setRepo(isReverseRepo());
		mktMng.dye(mktItem);
		// The name is copied only when the stop flag is false. Otherwise the previous name stays.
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

	private void onDistStgChange() {
		// Passes the raw option value to the tree model before redistributing, so allocation uses
		// the new mode.
		getAccDisModel().setDistStg(getDistStg().getRaw());
		calCountDistribution();
	}

	private void onCountStgChange() {
		getAccDisModel().setCountStg(getCountStg().getRaw());
		// Strategy "5" derives the count from money. Example with money 10000, price 3.3, unit 100
		// and cvt 1: 10000/3.3 = 3030.3, cast to 3030, then 3030/100 = 30, times 100 = 3000,
		// divided by 1 = 3000. With cvt 10 the result is 300. A zero price gives a count of 0.
		if (getCountStg().getRaw().equals("5")) {
			if(isStar() && isMktPrice()) {
				setCount(getPriceProtected() != 0 ? (long) (getMoney() / getPriceProtected()) / getUnit() * getUnit() / getCvt() : 0);
			}else {
				setCount(getPrice() != 0 ? (long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt() : 0);
			}
		} else {
			calCountDistribution();
		}
	}

	private void onCountChange() {
		if (isNormal()) {
			// The root node carries the total count. A zero count clears every account's count
			// instead of distributing.
			getAccDisModel().getRoot().getValue().setCount(getCount());
			if (getCount() == 0) {
				getAccDisModel().clearCount(getAccDisModel().getRoot());
			} else {
				calCountDistribution();
				// calCountDistribution returns early when the tree is inactive and the instruction
				// cannot be modified. For instruction type "4" the allocation is therefore run
				// directly here.
				if (!getAccDisModel().isActive() && getAccDisModel().getInstructType().equals("4")) {
					getAccDisModel().allocateCount();
				}
			}
		}
	}
	
	// 盘后价格
	private void setAfterHoursPrice() {
		if(!isAfterHoursPrice()) {
			return;
		}
		// Uses the close price when the now price is 0.
		double price = mktItem.getNowPrice()==0?mktItem.getClosePrice():mktItem.getNowPrice();
		setPrice(price);
	}
	
	// 盘口价格
	public void setBidAskPrice() {
		if(!isBidAskPrice()) {
			return;
		}
		// A positive level n reads buy levels n-1 down to 0, and a negative level -n reads sell
		// levels n-1 down to 0. It stops at the first positive price, so -3 tries getSellPrice(2),
		// then (1), then (0). Level 0, or a level beyond ±10, skips both loops. If no positive
		// price is found, the now price is used, or the close price when the now price is 0.
		int raw = Integer.parseInt(getPriceTypeBidAskStg().getRaw());
		double price = 0;
		if(raw>0)
			while(price<=0 && raw>0 && raw<=10) {
				price = mktItem.getBuyPrice(raw-1);
				raw--;
			}
		if(raw<0) {
			raw = Math.abs(raw);
			while(price<=0 && raw>0 && raw<=10) {
				price = mktItem.getSellPrice(raw-1);
				raw--;
			}
		}
		if(price<=0)
			price = mktItem.getNowPrice()==0?mktItem.getClosePrice():mktItem.getNowPrice();
		setPrice(price);
	}
	
	// 市价类型下的数据更新
	public void setMktPrice() {
		if(isMktPrice() && isValidRef()) {
			// In market mode a buy takes the up-limit price and a sell takes the down-limit price.
			setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
		}
		// For a star security in market mode, the protected price overwrites the limit price set
		// just above.
		if (isStar() && isMktPrice()) {
			setPrice(getPriceProtected());
		}
	}
	
	private void onPriceStgChange() {
		// Pushes the count strategy again, then picks the price source. Any strategy other than
		// market, bid/ask or after-hours (for example "50") resets the price to 0.
		getAccDisModel().setCountStg(getCountStg().getRaw());
		if(isMktPrice() && isValidRef()) {
			setMktPrice();
		}else if (isBidAskPrice()) {
			setBidAskPrice();
		}else if (isAfterHoursPrice()){
			setAfterHoursPrice();
		}else {
			setPrice(0);
		}
	}

	public void onPriceChange() {
		// Deferred with Platform.runLater, so the body runs on the FX thread after the caller's
		// remaining steps. For example, in onSecChange it runs after unit and cvt are already set.
		Platform.runLater(() -> {
			if (isNormal()) {
				if (isStar() && isMktPrice()) {
					getAccDisModel().setPrice(getPriceProtected());
				} else {
					getAccDisModel().setPrice(getPrice());
				}
				filterAcc();
				// Count strategies "1" and "4" only refresh can-buy. The other strategies clear
				// counts or recompute them.
				if (isCountOrSell()) {
					getAccDisModel().calCanBuy();
				} else {
					boolean clear = false;
					if (isStar() && isMktPrice()) {
						clear = getPriceProtected() == 0;
					} else {
						// A zero price clears counts unless the limited strategy is "3"
						// (isUnlimited), where a zero price is allowed.
						clear = (getPrice() == 0 && !isUnlimited());
					}
					if (clear) {
						getAccDisModel().clearCount(getAccDisModel().getRoot());
						getAccDisModel().clearCanBuy(getAccDisModel().getRoot());
					} else if (getCountStg().getRaw().equals("5")) {
						// Divides by the tree model's price, which was just set to either the
						// protected price or the plain price.
						setCount(getAccDisModel().getPrice() != 0 ? (long) (getMoney() / getAccDisModel().getPrice()) / getUnit() * getUnit() / getCvt() : 0);
					} else {
						calCountDistribution();
					}
				}
			}
		});
	}

	private void onMoneyChange() {
		if (isStar() && isMktPrice()) {
			if (getPriceProtected() != 0) {
				// Uses the same formula as onCountStgChange. Here, though, a zero price leaves the
				// count unchanged instead of setting it to 0.
				setCount((long) (getMoney() / getPriceProtected()) / getUnit() * getUnit() / getCvt());
			}
		} else if(getPrice() != 0){
			setCount((long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt());
		}
	}

	private void onCountPerChange() {
		calCountDistribution();
	}

	private void onAccFilterStgChange() {
		getAccDisModel().setAccFilterStg(getAccFilterStg().getRaw());
		// After a filter change, the custom security-account count is reset to the effective count
		// the tree model now reports.
		getAccDisModel().setCustomSecAccCount(getAccDisModel().getEffectiveSecAccCount());
	}

	protected void calCountDistribution() {
		// With no valid ref, every count is cleared and nothing is allocated.
		if (!isValidRef()) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
			return;
		}
		if (!getAccDisModel().isActive() && !instruction.get().isCanModify()) {
			return;
		}

		// allocateCount spreads the count across the selected accounts and returns their total.
		// Only strategies "2", "3" and "4" write that total back to count. The write re-enters
		// through onCountChange. The loop settles once allocateCount returns the same total,
		// because a JavaFX property set to its current value does not notify.
		long total = getAccDisModel().allocateCount();
		if (setCaledCount()) {
			setCount(total);
		}
	}

	public void filterAcc() {
		if (!isValidRef()) {
			// Without a valid ref the tree still filters, after its ref item is cleared and
			// can-buy/can-sell are emptied.
			getAccDisModel().setRefItem(null);
			getAccDisModel().clearCanBuySell(getAccDisModel().getRoot());
			getAccDisModel().filterAcc();
			return;
		}

		getAccDisModel().setRefItem(getValidRef());
		// Can-buy and can-sell are computed before filterAcc, so the filter works on fresh
		// figures.
		getAccDisModel().calAccountCanBuy();
		getAccDisModel().calAccountCanSell();
		getAccDisModel().filterAcc();
	}

	protected void changeQuantityUnit() {
		if (isValidRef()) {
			// cvt is updated only for a valid ref. With no valid ref, only the unit resets to
			// INIT_UNIT.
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

	// <<<<<<<<<<<<<<<<<<<<<<<< 批量下单 >>>>>>>>>>>>>>>>>>>>>>>>

	public synchronized ObservableList<Boolean> submit(TreeItem<CcsAccountDistribution> root) {
		// Returns one flag per entrust, in the order of getEntrustList. Auto-sliced entrusts
		// therefore each get their own flag. The method is synchronized, so two calls on the same
		// model do not interleave.
		ObservableList<Boolean> returnList = FxUtils.newList();

		for (CcsSingleEntrust en : getEntrustList(true)) {
			try {
				if (instruction.get() != null) {
					en.setInstructionId(instruction.get().getId());
					// An instruction with a non-empty id needs a Resource. If none is found, false
					// is recorded and that entrust is not submitted.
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

	public synchronized ObservableList<Boolean> submitAdvice() throws MException {
		// getOrderAdvices can throw before anything is submitted. Per advice, both success and
		// failure are reported through mpMng.regularInst with the tree's instruction type, then
		// recorded as true or false.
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

	public final ObjectProperty<MxNode> distStgProperty() {
		return distStg;
	}

	public final MxNode getDistStg() {
		return distStgProperty().get();
	}

	public final void setDistStg(MxNode distStg) {
		distStgProperty().set(distStg);
	}

	// <<<<<<<<<<<<<<<<<<<<<<<< 条件判断 >>>>>>>>>>>>>>>>>>>>>>>>
	public String getDirection() {
		return isBuy() ? "买入" : "卖出";
	}

	public boolean isLimitPrice() {
		if (getPriceStg() == null) {
			return false;
		}
		// Price strategy "50" is what isUnlimited, isSpecify, isUpLimit and isDownLimit all
		// require.
		return getPriceStg().is(Integer.toString(50));
	}

	protected void changeMarketPriceType() {
		MxNode node = getPriceTypeMktStg();
		if(node == null) {
			return;
		}
		// XSHG gets the SH options and XSHE gets the SZ options. Any other market is reduced to
		// the single option "0".
		if (mktItem.getRefItem().getMarket().equals("XSHG")) {
			shMarket(node);
		} else if (mktItem.getRefItem().getMarket().equals("XSHE")) {
			szMarket(node);
		} else {
			initMarketType(node);
		}
	}

	private void changePriceStg() {
		MxNode node = getPriceStg();
		if( node == null) {
			return;
		}
		// The old raw is kept so that a strategy which gets removed can fall back to "50". A bond
		// in market mode is cut down to "50" plus "0", with raw "50". Any other bond, REPO
		// included, loses "49" and "99". A non-bond always offers "49" but offers "99" only when
		// isStar is true.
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
			if (!isStar()) {
				node.removeNode("99");
				if (old.equals("99")) {
					node.setRaw("50");
				}
			} else {
				node.addNode("99");
			}
		}
		setPriceStg(node);
	}

	public boolean isStar() {
		if (mktItem.isValidRef() && mktItem.getRefItem().getCode().startsWith("688")) {
			return true;
		}
		return false;
	}

	// <<<<<<<<<<<<<<<<<<<<<<<< 属性修改 >>>>>>>>>>>>>>>>>>>>>>>>

	protected void countStgBuy(MxNode node) {
		if(node == null) {
			return;
		}
		// Builds the buy options "1", "3", "5" and "2". "4" exists only in the sell list, so a raw
		// of "4" becomes "3"; any other raw is kept.
		String oldNodeRaw = node.getRaw();
		node.removeOthers("1");
		node.addNode("3");
		node.addNode("5");
		node.addNode("2");
		node.setRaw(oldNodeRaw.equals("4") ? "3" : oldNodeRaw);
		setCountStg(node);
	}

	protected void countStgSell(MxNode node) {
		if(node == null) {
			return;
		}
		// Mirrors countStgBuy with "4" in place of "3". A raw of "3" becomes "4", so a count
		// strategy survives a side change.
		String oldNodeRaw = node.getRaw();
		node.removeOthers("1");
		node.addNode("4");
		node.addNode("5");
		node.addNode("2");
		node.setRaw(oldNodeRaw.equals("3") ? "4" : oldNodeRaw);
		setCountStg(node);
	}

	protected void distStgBuy(MxNode node) {
		// On the buy side a raw of "3" rebuilds the options around "1"; otherwise only option "3"
		// is dropped.
		if (node.getRaw().equals("3")) {
			node.removeOthers("1");
		} else {
			node.removeNode("3");
		}
	}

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

	public boolean isValidRef() {
		// A missing ref item, or one with an empty type, counts as invalid. Every type predicate
		// below checks this first.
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
		// The 10 for a Shanghai bond is the divisor in the money-to-count formula, so 3000 becomes
		// 300.
		getAccDisModel().setUnitConvert(isSHbond() ? 10 : 1);
	}

	public boolean isSHbond() {
		if (!isValidRef()) {
			return false;
		}
		if (isBond() && mktItem.getRefItem().getMarket().equals("XSHG")) {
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

	public boolean isBond() {
		if (!isValidRef()) {
			return false;
		}
		// REPO also counts as a bond, so reverse repos follow the bond price-option rules and the
		// cvt of 10 on XSHG.
		if (getValidRef().getType().equals("BOND") || getValidRef().getType().equals("REPO")) {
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
		// With strategies "2", "3" and "4", count takes the tree's allocated total. Strategies "1"
		// and "5" set count themselves.
		if (getCountStg().getRaw().equals("4")
				|| getCountStg().getRaw().equals("3")
				|| getCountStg().getRaw().equals("2")) {
			return true;
		}
		return false;
	}

	protected boolean isCountOrSell() {
		// With strategies "1" and "4", onPriceChange only refreshes can-buy instead of recomputing
		// counts.
		if (getCountStg().getRaw().equals("4")
				|| getCountStg().getRaw().equals("1")) {
			return true;
		}
		return false;
	}

	// <<<<<<<<<<<<<<<<<<<<<<<< 组件获得事件 >>>>>>>>>>>>>>>>>>>>>>>>
	/**
	 * 侦听买卖方向的变化事件
	 */
	protected void onBsChange() {
		// The current option nodes are edited in place for the new side, then the offer way and
		// the market price follow.
		MxNode nodeCountStg = getCountStg();
		MxNode nodeDistStg = getDistStg();
		if (isBuy()) {
			countStgBuy(nodeCountStg);
			limitStgBuy(getPriceTypeLimitedStg());
			distStgBuy(nodeDistStg);
		} else {
			countStgSell(nodeCountStg);
			limitStgSell(getPriceTypeLimitedStg());
			distStgSell(nodeDistStg);
		}
		initOfferWay(getOfferWay(), isBuy());
		// Applies the same rule as setMktPrice: up-limit for a buy, down-limit for a sell, and the
		// protected price for a star security.
		if (isMktPrice() && isValidRef()) {
			setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
		}
		if (isStar() && isMktPrice()) {
			setPrice(getPriceProtected());
		}

		// Accounts are re-filtered on a side change only while the tree is active.
		if (getAccDisModel().isActive()) {
			filterAcc();
		}
	}

	@Override
	public CcsSingleEntrust createEntrust(String acc, String secAcc) {
		return ef.createCcsSingle(acc, secAcc);
	}

	/**
	 * 获取账户分配模型
	 * 
	 * @return
	 */
	public InstrCcsAccountDistributionModel getAccDisModel() {
		return accTreeModel;
	}

	/**
	 * 证券属性
	 * 
	 * @return
	 */
	public final StringProperty securityProperty() {
		return security;
	}

	public final String getSecurity() {
		return securityProperty().get();
	}

	public final void setSecurity(String security) {
		securityProperty().set(security);
	}

	/**
	 * 名称属性
	 * 
	 * @return
	 */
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

	// <<<<<<<<<<<<<<<<<<<<<<<< 组件事件监听 >>>>>>>>>>>>>>>>>>>>>>>>
	/**
	 * 设置股东账户，清除原有选中后选中指定账户
	 * 
	 * @param secAcc
	 */
	public void setPstAcct(String secAcc, String mkt) {
		// The selection is cleared first, so only the given security account remains selected.
		getAccDisModel().clearSelect();
		getAccDisModel().selectSecAcc(secAcc, mkt);
	}

	/**
	 * 预设账户，在原有选中基础上选中指定账户
	 * 
	 * @param secAcc 股东账户
	 * @param mkt    市场
	 */
	public void setPresetPstAcct(String secAcc, String mkt) {
		getAccDisModel().selectSecAcc(secAcc, mkt);
	}

	protected void setAccDistModel(InstrCcsAccountDistributionModel accDistModel) {
		// init made its bindings on the model present at that time. A model set here later does
		// not receive those bindings.
		this.accTreeModel = accDistModel;
	}

	// <<<<<<<<<<<<<<<<<<<<<<<< 提供下单信息 >>>>>>>>>>>>>>>>>>>>>>>>
	public List<CcsSingleEntrust> getEntrustList(boolean isOrder) {
		// Creates one entrust per selected security account with a non-zero count under each
		// selected fund account. When auto-slicing is on, that entrust is split into several.
		List<CcsSingleEntrust> enList = new LinkedList<>();

		for (TreeItem<CcsAccountDistribution> acc : getAccDisModel().getRoot().getChildren()
				.filtered(ad -> ad.getValue().isSelected())) {
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(
					(TreeItem<CcsAccountDistribution> ad) -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
				CcsSingleEntrust en = createEntrust(acc.getValue().getAcc().getExtAccntId(),
						secAcc.getValue().getSecAcc().getExtSecAccntId());
				en.setFundAccount(acc.getValue().getAcc());
				en.setSecAccount(secAcc.getValue().getSecAcc());

				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());
				if(isReverseRepo()) {
					// Sides are 71/70 for a reverse repo and 49/50 otherwise. getOrderAdvices and
					// riskRangeCheck use the same mapping.
					en.setSide(buy.get() ? 71 : 70);
				}else {
					en.setSide(buy.get() ? 49 : 50);
				}

				long count = secAcc.getValue().getCount();
				en.setQuantity(count);
				en.setCanSell(secAcc.getValue().getCanSell());

				en.setMarket(mktItem.getRefItem().getMarket());
				en.setSecType(mktItem.getRefItem().getType());
				String applId = "HKN";
				// Offer way "2" gives HKO and anything else gives HKN. The raw is also parsed as
				// maxLevels, so offer-way values must be integers.
				if (getOfferWay().getRaw().equals("2")) {
					applId = "HKO";
				}
				en.setAppID(applId);
				en.setOrderType(50);
				en.setMaxLevels(Integer.parseInt(getOfferWay().getRaw()));
				double price = this.getPrice();
				// A zero price is replaced by the now price only when the limited strategy is "3".
				// Otherwise zero is sent.
				if(0D == price ) {
					if("3".equals(getPriceTypeLimitedStg().getRaw()))
						price = mktItem.getNowPrice();
				}
				en.setPrice(price);

				en.setSec(mktItem.getRefItem().getCode());
				en.setSecName(mktItem.getRefItem().getName());

				if (isAutoSlice()) {
					// The ref item is given to entrustSplit just before split, which then uses
					// sliceSize.
					entrustSplit.setRefItem(getValidRef());
					List<CcsSingleEntrust> splitList = entrustSplit.split(en, getSliceSize());
					enList.addAll(splitList);
				} else {
					enList.add(en);
				}
			}
		}
		return enList;
	}

	public List<OrderAdvice> getOrderAdvices() throws MException {
		List<OrderAdvice> adviceList = new LinkedList<>();
		// Builds one advice per selected fund account. Only security accounts that are selected
		// and have a non-zero count go into it.
		for(TreeItem<CcsAccountDistribution> acc:getAccDisModel().getRoot().getChildren().filtered(ad->ad.getValue().isSelected())) {
			OrderAdvice oa = of.create(OrderAdvice.class);
			AppointedTraderSetting traderSetting = fundTraderMap.get(acc.getValue().getAcc());
			String expiredDate = insExpiredMap.get(acc.getValue().getAcc());
			if(traderSetting != null){
				oa.setTraderUserIds(traderSetting.getAppointedTraderIds());
			}
			oa.setInsExpiredDate(expiredDate);
			// For types "1" and "2", an advice is modifiable only if canModify is set and the
			// limited strategy is "3", "1" or "4" under price strategy "50". Strategy "2" never
			// qualifies.
			if(getAccDisModel().getInstructType().equals("1") || getAccDisModel().getInstructType().equals("2")) {
				oa.setCanModify(isCanModify() && (isUnlimited() || isUpLimit() || isDownLimit()));
			}else {
				// 其他指令类型，沿用指令自身的可修改标志
				oa.setCanModify(instruction.getValue().isCanModify());
			}
			oa.setInstructionPanelType(getAccDisModel().getInstructType());
			
			if(isReverseRepo()) {
				oa.setSide(buy.get() ? 71 : 70);
			}else {
				oa.setSide(buy.get() ? 49 : 50);
			}
			
			oa.setAccntLevel(0);
			oa.setMarket(mktItem.getRefItem().getMarket());
			oa.setSec(mktItem.getRefItem().getCode());
			oa.setSecType(mktItem.getRefItem().getType());
			oa.setSecName(mktItem.getRefItem().getName());
			// The product id comes from the cached parent account, and the workflow is looked up
			// with the same parent id.
			oa.setProductId(accountService.getAccountFromCache(acc.getValue().getAcc().getParentId()).getProductId());
			List<AccntStepAttribute> stepList = instrAccModel.getWorkflow(acc.getValue().getAcc().getParentId()).getSteps();
			if(stepList != null && !stepList.isEmpty()){
				for(AccntStepAttribute step: stepList){
					// The first step whose id is 1 supplies the flow and step attribute ids. If no
					// such step exists, both stay unset.
					if(1 == step.getStepId()){
						oa.setFlowAttriId(step.getFlowAttriId());
						oa.setStepAttrId(step.getStepAttriId());
						break;
					}
				}
			}
			oa.setInstructionType(2);
			oa.setStar(isStar());
			String applId = "HKN";
			if (getOfferWay().getRaw().equals("2")) {
				applId = "HKO";
			}
			oa.setAppID(applId);
			oa.setOrdType(50);
			// Integer.valueOf is applied to the limited raw, so that option value must be numeric.
			oa.setPriceLimit(Integer.valueOf(getPriceTypeLimitedStg().getRaw()));
			oa.setMaxLevels(Integer.parseInt(getOfferWay().getRaw()));
			double price = this.getPrice();
			if(0D == price ) {
				if("3".equals(getPriceTypeLimitedStg().getRaw()))
					price = mktItem.getNowPrice();
			}
			oa.setPrice(price);
			
			List<AccntSecInfo> accntSecList = new ArrayList<>();
			// orderQty sums the included counts, so 300 and 200 give 500.
			long orderQty = 0;
			for(TreeItem<CcsAccountDistribution> secAcc:acc.getChildren().filtered(ad->ad.getValue().isSelected()&&ad.getValue().getCount()!=0)) {
				AccntSecInfo accntSec = new AccntSecInfo();
				accntSec.setAccntId(acc.getValue().getAcc().getExtAccntId());
				accntSec.setInvestorId(acc.getValue().getAcc().getInvestId());
				accntSec.setSecAccntId(secAcc.getValue().getSecAcc().getExtSecAccntId());
				accntSec.setParentId(acc.getValue().getAcc().getParentId());
				accntSec.setOrderQty(secAcc.getValue().getCount());
				accntSec.setMarket(mktItem.getRefItem().getMarket());
				accntSec.setOrderQty(secAcc.getValue().getCount());
				orderQty+=secAcc.getValue().getCount();
				accntSecList.add(accntSec);
			}
			oa.setAccSecInfoList(accntSecList);
			oa.setOrderQty(orderQty);
			oa.setPostil(this.postil);
			// Computed last, because getMoney reads the advice's side, market, security type,
			// price and quantity.
			oa.setAmount(getMoney(oa));
			// A fund account with no qualifying security account produces no advice.
			if(!accntSecList.isEmpty()) {
				adviceList.add(oa);
			}
		}
		return adviceList;
	}
	
	private static int PAR_VALUE = 100;
	
	private int getParValue(OrderAdvice item) {
		// XSHG uses ten times the base par value (1000); every other market uses 100.
		return item.getMarket().equals("XSHG") ? 10*PAR_VALUE:PAR_VALUE;
	}
	
	private double getMoney(OrderAdvice item) {
		switch(item.getSide()) {
		// 逆回购按面值计算金额
		case 71:
		case 70:
			// For example, quantity 10 on XSHG gives 10000; elsewhere it gives 1000.
			return item.getOrderQty()*getParValue(item);
		default:
			if("XSHG".equals(item.getMarket())&&"BOND".equals(item.getSecType())) {
				// A Shanghai bond multiplies by 10, so quantity 50 at price 101.5 gives 50750.
				return item.getOrderQty()*item.getPrice()*10;
			}else {
				// A star security under price strategy "49" is valued at the protected limit price
				// instead of the plain price.
				if(isStar() && "49".equals(priceStg.getValue().getRaw())) {
					return item.getOrderQty()*item.getProtectedLimitPrice();
				}
				return item.getOrderQty()*item.getPrice();
			}
		}
	}

	/**
	 * 根据资金账户，获取对应的指令工作流
	 * 
	 * @param fundAcc
	 * @return
	 */
	public WorkFlowDescriptor getWorkFlowByFundAccount(FundAccount fundAcc) {
		return instrAccModel.getWorkflow(fundAcc.getParentId());
	}

	// 判断是否拆单
	public BooleanProperty autoSliceProperty() {
		return autoSlice;
	}

	public boolean isAutoSlice() {
		return autoSliceProperty().get();
	}

	public void setAutoSlice(boolean autoSlice) {
		autoSliceProperty().set(autoSlice);
	}

	// 每次拆单数量
	public LongProperty sliceSizeProperty() {
		return sliceSize;
	}

	public long getSliceSize() {
		return sliceSizeProperty().get();
	}

	public void setSliceSize(long sliceSize) {
		sliceSizeProperty().set(sliceSize);
	}

	/**
	 * 返回指定节点下，账户树选中的节点
	 * @param tree
	 * @return
	 */
	public List<TreeItem<CcsAccountDistribution>> getSelectedItems(TreeItem<CcsAccountDistribution> tree){
		// The result is a FilteredList view over the children. It follows later changes to them
		// and is not a copy.
		return tree.getChildren().filtered((TreeItem<CcsAccountDistribution> ad) -> ad.getValue().isSelected());
	}
	
	/**
	 * 返回指定节点下，账户树选中 且下单量不为0的节点
	 * @param tree
	 * @return
	 */
	public List<TreeItem<CcsAccountDistribution>> getNoZeroItems(TreeItem<CcsAccountDistribution> tree){
		return tree.getChildren().filtered((TreeItem<CcsAccountDistribution> ad) -> ad.getValue().isSelected() && ad.getValue().getCount()!=0);
	}
	
	/**
	 * 初始化 账户信息
	 * @param instructType 指令类型
	 */
	public void create(String instructType) {
		// The panel type is set before create is called. Errors from create are only logged, so
		// the caller sees no failure.
		this.getAccDisModel().setInstructPanelType(instructType);
		try {
			this.getAccDisModel().create();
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
	
	/**
	 * 限价方式：1-上边界，2-指定，3-不限，4-下边界
	 * @return
	 */
	public boolean isUnlimited() {
		// All four limited-strategy predicates return false unless the price strategy is "50".
		if(getPriceTypeLimitedStg() == null || !isLimitPrice()) {
			return false;
		}
		return getPriceTypeLimitedStg().is("3");
	}
	
	public boolean isSpecify() {
		if(getPriceTypeLimitedStg() == null || !isLimitPrice()) {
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
	
	public boolean isUpLimit() {
		if(getPriceTypeLimitedStg() == null || !isLimitPrice()) {
			return false;
		}
		return getPriceTypeLimitedStg().is("1");
	}
	
	public boolean isDownLimit() {
		if(getPriceTypeLimitedStg() == null || !isLimitPrice()) {
			return false;
		}
		return getPriceTypeLimitedStg().is("4");
	}
	
	private void limitStgBuy(MxNode node) {
		if( node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();
		// Builds the buy options "2", "1" and "3". A sell-side raw of "4" becomes "1".
		node.removeOthers("2");
		node.addNode("1");
		node.addNode("3");
		
		node.setRaw(oldNodeRaw.equals("4") ? "1" : oldNodeRaw);
		setPriceTypeLimitedStg(node);
	}
	
	/**
	 * 卖出限价方式
	 */
	private void limitStgSell(MxNode node) {
		if( node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();
		// Builds the sell options "2", "4" and "3". A buy-side raw of "1" becomes "4".
		node.removeOthers("2");
		node.addNode("4");
		node.addNode("3");
		
		node.setRaw(oldNodeRaw.equals("1") ? "4" : oldNodeRaw);
		setPriceTypeLimitedStg(node);
	}
	
	/**
	 * 初始化盘口价格方式
	 */
	private void initPriceGear(MxNode node){
		// Offers levels -10 to 10. The sign chooses buy or sell levels in setBidAskPrice, and 0
		// falls back to the now or close price.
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
	 * 初始化申报档位
	 */
	private void initOfferWay(MxNode node, boolean isBuy) {
		if(isBuy) {
			// Option "2", which the entrust and advice builders map to HKO, is offered only when
			// selling.
			node.removeNode("2");
		}else {
			node.addNode("2");
		}
	}
	
	/**
	 * 初始化默认市价类型
	 */ 
	private MxNode initMarketType(MxNode node) {
		// "0" is added first so that removeOthers has it to keep, leaving "0" as the single option
		// and the raw value.
		node.addNode("0");
		node.removeOthers("0");
		node.setRaw("0");
		setPriceTypeMktStg(node);
		return node;
	}
	
	/**
	 * 上海市场
	 */
	private MxNode shMarket(MxNode node) {
		// "0" serves as a temporary anchor. It is removed after the SH options are added, and the
		// raw is set to SH1. Star securities also get SH3 and SH4.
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
	
	/**
	 * 深圳市场
	 */
	private MxNode szMarket(MxNode node) {
		// Uses the same anchor steps as shMarket, with SZ1 to SZ5 and SZ1 selected.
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
	 * 是否为市价模式
	 * @return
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

	public ObservableList<Boolean> submitApprove(Instruction instruction) throws MException {
		// Calls approve once per advice that getOrderAdvices builds. Each call passes the given
		// instruction, WORKFLOW_APPROVE and the instruction's postil. One flag is returned per
		// call, and only MException becomes false.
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

	public Result riskRangeCheck() {
		Result res = new Result();
		
		for (TreeItem<CcsAccountDistribution> acc : getAccDisModel().getRoot().getChildren()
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
				int side;
				if(isReverseRepo()) {
					side = buy.get() ? 71 : 70;
				}else {
					side = buy.get() ? 49 : 50;
				}
				
				infoB.setSideValue(side);
				insB.setOpUser(baseApi.getOpUser());
				insB.addInstrInfo(infoB.build());
				PUnifyRiskService.InstructionRiskCheckResp resp = riskApi.riskRangeCheck(insB.build());
				// Only RISK_ACTION_UNDEFINED counts as a pass. Any other action appends the
				// investor id and each check remark, one per line.
				if (PRiskConstants.Risk_Action.RISK_ACTION_UNDEFINED.equals(resp.getRiskAction())) {
					res.operate(true);
				} else {
					res.operate(false);
					res.getReason().append(acc.getValue().getAcc().getInvestId() + "风控校验失败");
					for (PUnifyRiskService.InstructionRiskCheckResult checkRes : resp.getCheckResultList()) {
						for (PUnifyRiskService.RiskCheckResult check : checkRes.getRiskcheckresultList()) {
							res.getReason().append(check.getRemark()).append("\n");
						}
					}
				}
			} catch (Exception | MException e) {
				res.operate(false);
				res.getReason().append(acc.getValue().getAcc().getInvestId()).append("调用风控校验出错").append(e.getMessage()).append("\n");
			}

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
		this.normalProperty().set(normal);
	}

	public final SimpleBooleanProperty canModifyProperty() {
		return canModify;
	}

	public final boolean isCanModify() {
		return canModifyProperty().get();
	}
	
	public final void setCanModify(boolean canModify) {
		this.canModifyProperty().set(canModify);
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
		priceTypeAfterHoursProperty().set(priceTypeAfterHours);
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
		this.offerWayProperty().set(offerWay);
	}

	public AppointedTraderSetting buildTraderSetting(WorkFlowDescriptor workFlow){
		AppointedTraderSetting traderSettings = new AppointedTraderSetting();
		// The post ids come from the last workflow step. An empty steps list makes get throw
		// IndexOutOfBoundsException.
		List<String> postIds = workFlow.getSteps().get(workFlow.getSteps().size()-1).getObjIds();
		if(postIds == null || postIds.isEmpty()){
			return traderSettings;
		}
		List<User> users = null;
		try {
			users = postMng.getUserList(postIds, baseApi.getPartyId(), true);
		} catch (MException e) {
			logger.error("根据职位id，查询其所有用户出错：",e);
		}
		if(users == null || users.isEmpty()){
			return traderSettings;
		}
		
		traderSettings.setUsers(users);
		for(User user:users){
			// The ids are appended to the list the new settings object already holds.
			traderSettings.getAppointedTraderIds().add(user.getId());
		}
		return traderSettings;
	}
	
}
