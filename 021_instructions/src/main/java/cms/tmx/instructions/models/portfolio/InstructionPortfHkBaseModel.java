/*
 * Model for a portfolio trading panel. It holds the security, side, price, quantity, money,
 * percentage and several MxNode option lists as JavaFX properties, and feeds them to the injected
 * InstrPortfoDistributionModel, which spreads a total quantity over a tree of portfolios, then
 * fund accounts, then security accounts. init wires listeners so that any change to these inputs
 * recomputes prices, counts and the distribution, often deferred through Platform.runLater.
 * onSecChange refreshes market data and rebuilds the security-dependent options. Submission walks
 * the selected tree nodes to build OrderAdvice objects (instructions) or CcsSingleEntrust objects
 * (orders), and tallies the outcomes in a Result summary.
 */
package cms.tmx.instructions.models.portfolio;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.entity.trade.instruction.Resource;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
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
 * 组合交易的模型类
 */

@Creatable
public class InstructionPortfHkBaseModel implements ITradeModel{

	/**
	 * Holds the distribution tree that almost every handler reads or writes through
	 * getAccDisModel(). init binds its normal, buy, money and percent properties, and those
	 * bindings stay on the instance present at that time even if setDistModel later swaps it.
	 */
	@Inject
	private InstrPortfoDistributionModel distModel;
	@Inject
	public InstructionAccountModel instrAccModel;
	@Inject
	private PortfolioAccountModel portfModel;
	// UI是否为正常指令(除正常状态之外的批量执行、批量审批等都是非正常状态)
	public BooleanProperty normal = new SimpleBooleanProperty(true);
	private StringProperty security = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	private BooleanProperty buy = new SimpleBooleanProperty(true);
	/**
	 * Limit or derived order price; when isStar and isMktPrice are both true, priceProtected takes
	 * its place in the money-to-count formulas.
	 */
	private DoubleProperty price = new SimpleDoubleProperty();
	/**
	 * Changes here also fire onPriceChange, so the distribution model is repriced whichever of the
	 * two prices moves.
	 */
	private DoubleProperty priceProtected = new SimpleDoubleProperty();
	/**
	 * Total quantity; each write fires onCountChange, which pushes the value onto the tree root
	 * and redistributes it.
	 */
	private LongProperty count = new SimpleLongProperty();
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<MxNode>();
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<MxNode>();
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<MxNode>();
	private ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<MxNode>();
	private ObjectProperty<MxNode> priceTypeMktStg = new SimpleObjectProperty<MxNode>();
	private ObjectProperty<MxNode> priceTypeBidAskStg = new SimpleObjectProperty<MxNode>();
	private ObjectProperty<MxNode> priceTypeAfterHours = new SimpleObjectProperty<MxNode>();
	/**
	 * Its raw value chooses the agent id ("HKN" or "HKO" for "2") and is parsed as the max levels
	 * of every advice and entrust.
	 */
	private ObjectProperty<MxNode> offerWay = new SimpleObjectProperty<MxNode>();
	
	/**
	 * Read only by getOrderAdvice for instruct types "1" and "2", where it is combined with the
	 * limited price sub-strategy.
	 */
	private SimpleBooleanProperty canModify = new SimpleBooleanProperty(false);
		
	// 按数量或资金比例
	private DoubleProperty countPer = new SimpleDoubleProperty();
	
	// 按金额
	private DoubleProperty money = new SimpleDoubleProperty();
	
	// 是否自动拆单
	private boolean autoSlice = false;
	// 单笔委托大小
	private long sliceSize;

	/**
	 * Starts as a fresh Instruction, so get() is non-null unless replaced; its isCanModify gates
	 * calCountDistribution, and a non-empty id makes submitOrder request a resource.
	 */
	private ObjectProperty<Instruction> instruction = new SimpleObjectProperty<Instruction>(new Instruction());
	private StringProperty tradeType = new SimpleStringProperty();

	/**
	 * Trading unit used when no valid security is loaded.
	 */
	private final int INIT_UNIT = 100;

	/**
	 * Log lines from this class appear under the logger name of PortfolioTradeModel.
	 */
	private static final Logger logger = LogManager.getLogger(PortfolioTradeModel.class);

	/**
	 * Reset by validSecAcc and set false there when the selected security accounts' counts add up
	 * to zero.
	 */
	private boolean countValid = true;//主要由卖的时候，可卖数量为0处理

	private String postil = "";
	
	@Inject
	private MObjFactory of;

	/**
	 * Created in init; isStar, isValidRef and the price setters all read it, so none of them may
	 * run before init.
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
	 * Workflow step id whose flow and step attribute ids are copied into each OrderAdvice.
	 */
	public static final int FIRST_SETP_ID = 1;	
	@Inject
	private ResourceModel resModel;
	
	@Inject
	private MessagePromptMng mpMng;
	
	private UserPrePortfolioCtrlHkwolun preModel;
	
	/**
	 * Keyed by fund account; getOrderAdvice takes the expiry date from the first selected fund
	 * account that yields a non-empty value.
	 */
	protected Map<FundAccount, String> insExpiredMap = new HashMap<>();

	/**
	 * Order matters: the countStg and distStg listeners are added before their first set so
	 * onCountStgChange and onDistStgChange run once, while priceStg and the bid-ask level are set
	 * before their listeners so the first set triggers no reprice.
	 */
	@PostConstruct
	public void init() {
		setTradeType("CCS");
		
		getAccDisModel().setHkwolun(true);
		
		//行情服务
		mktItem = mktMng.createItem(10);
		// These one-way bindings make the distribution model follow this class, so callers must
		// change normal, buy, money and percent here; setting a bound JavaFX property throws.
		getAccDisModel().getAllocateModel().normalProperty().bind(normal);
		getAccDisModel().buyProperty().bind(buy);
		// A side change rebuilds the count, limit, distribution and offer-way options and reprices
		// a market order.
		buy.addListener(ob -> onBsChange());
		
		// 报价方式
		MxNode node = MxNodeFactory.createNew("hkwolun_offer_way", "0");
		// The default side is buy, so option "2" is removed at start, matching what onBsChange
		// does on later buy switches.
		initOfferWay(node, true);
		setOfferWay(node);
		
		//委托批量类型
		node = of.create(MxNode.class).load("trade_count_stg", "1");
		countStg.addListener(ob -> onCountStgChange());
		countStgBuy(node);
		
		// 分配方式
		node = of.create(MxNode.class).load("acc_dist_mode", "2");//按持仓比例
		// Leaves only option "2" in the distribution list.
		distStgInit(node);
		distStg.addListener(ob -> onDistStgChange());
		setDistStg(node);
		
		//价格策略
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE, "50");//限价
		setPriceStg(node);
		priceStg.addListener(ob -> onPriceStgChange());
		
		// 设置限价
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_LIMITED, "1");
		setPriceTypeLimitedStg(node);
		// Leaves options "2", "1" and "3" and keeps the loaded raw "1".
		limitStgBuy(node);

		// 盘口档位
		node = of.create(MxNode.class).load("instr_handicap","-1");
		// Fills the bid-ask level list with "-10" to "10" before it is published.
		initPriceGear(node);
		setPriceTypeBidAskStg(node);
		priceTypeBidAskStg.addListener(ob -> onPriceStgChange());
		
		//设置市价
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_MKT,"0");
		// initMarketType already publishes the node, so the next line sets the same reference
		// again.
		initMarketType(node);
		setPriceTypeMktStg(node);
		
		//设置盘后
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_AFTER_HOURS,"1");
		setPriceTypeAfterHours(node);
		// 监听委托数量
		count.addListener(ob -> onCountChange());
		// 监听委托价格
		price.addListener(ob -> onPriceChange());
		priceProtected.addListener(ob -> onPriceChange());
		//监听金额
		getAccDisModel().moneyProperty().bind(money);
		money.addListener(ob -> onMoneyChange());
		
		//监听百分比
		getAccDisModel().percentProperty().bind(countPer.multiply(0.01));
		// The distribution model sees the percentage as a fraction, e.g. countPer 30 becomes 0.3.
		countPer.addListener(ob -> onCountPerChange());

		// 监听分配
		getAccDisModel().changedProperty().addListener(ob -> calCountDistribution());

	}

	/**
	 * An MException from create is only logged, so the caller gets no sign of failure.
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
	 * Order matters: the repo flag and the account filter must reflect the new security before the
	 * price options and units are rebuilt, and the unit must be set before any count is derived.
	 * The three price setters each return early unless their own strategy is selected, so at most
	 * one of them writes the price.
	 */
	public void onSecChange() {
		getAccDisModel().setRepo(isReverseRepo()); 
		mktMng.dye(mktItem);

		// When the stop value is true, the name property keeps the previous security's name.
		if (!mktItem.getStop().getValue())
			setName(mktItem.getRefItem().getName());
		filterAcc();

		changePriceStg();

		changeMarketPriceType();
		changeQuantityUnit();
		setMktPrice();
		setBidAskPrice();
		setAfterHoursPrice();

	}

	final public MarketItem getMI() {
		return mktItem;
	}

	private void onDistStgChange() {//分配策略变化
		getAccDisModel().setDistStg(getDistStg().getRaw());
		calCountDistribution();
	}

	/**
	 * Raw "5" derives the count from money: cast after dividing by price, integer-divide by the
	 * unit to whole lots, then divide by the unit conversion. E.g. money 10000, price 3.3, unit
	 * 100, cvt 1 gives 3030 / 100 * 100 = 3000; with cvt 10 it gives 300. A zero price yields
	 * count 0.
	 */
	private void onCountStgChange() { //委托策略变化，更换数量
		getAccDisModel().setCountStg(getCountStg().getRaw());
		if (getCountStg().getRaw().equals("5")) {//指定金额买入
			if (isStar() && isMktPrice())  {
				//科创板市价
				setCount(getPriceProtected() != 0 ? (long) (getMoney() / getPriceProtected())/ getUnit() * getUnit() / getCvt() : 0);
			} else {
				setCount(getPrice() != 0 ? (long) (getMoney() / getPrice())/ getUnit() * getUnit() / getCvt() : 0);
			}
		} else {
			calCountDistribution();

		}

	}

	/**
	 * Does nothing when normal is false. A zero count clears every allocation and stops; otherwise
	 * the total is redistributed, and for instruct type "4" with an inactive distribution model
	 * the allocate model also allocates.
	 */
	private void onCountChange() {
		if (isNormal()) {
			getAccDisModel().getRoot().getValue().setCount(getCount());
			if (getCount() == 0) {
				getAccDisModel().clearCount(getAccDisModel().getRoot());
				return;
			}
			
			calCountDistribution();
			if (!getAccDisModel().isActive() && getAccDisModel().getInstructType().equals("4"))
				getAccDisModel().getAllocateModel().allocateCount();
		}
	}

	/**
	 * Picks the price source from the new strategy. Any strategy without its own setter, such as
	 * limit, resets the price to 0, so a limit price must be entered again.
	 */
	private void onPriceStgChange() {//价格策略变化
		getAccDisModel().setCountStg(getCountStg().getRaw());
		if (isMktPrice() && isValidRef())
			setMktPrice();
		else if (isBidAskPrice())
			setBidAskPrice();
		else if(isAfterHoursPrice())
			setAfterHoursPrice();
		else {
			setPrice(0);
		}
	}

	/**
	 * Buy takes the up-limit price and sell the down-limit price; for a star-board code the
	 * protected price then overwrites it.
	 */
	public void setMktPrice() {
		if (isMktPrice() && isValidRef())
			setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
		if(isStar() && isMktPrice()){
			setPrice(getPriceProtected());
		}
	}

	/**
	 * A positive level n tries buy levels n-1 down to 0 until a positive price is found; a
	 * negative level does the same on sell levels. E.g. "-3" tries getSellPrice(2), then 1, then
	 * 0. Level "0" skips both loops and falls through to the last or close price.
	 */
	public void setBidAskPrice() {
		if (!isBidAskPrice())
			return;
		int raw = Integer.parseInt(getPriceTypeBidAskStg().getRaw());
		double price = 0; 
		if (raw > 0) {
			// 买n档行情
			while ((price <= 0) && (raw > 0) && (raw <= 10)) {
				price = mktItem.getBuyPrice(raw - 1);
				raw -= 1;
			}
		}
		if (raw < 0) {
			// 卖n档行情
			raw = Math.abs(raw);
			while ((price <= 0) && (raw > 0) && (raw <= 10)) {
				price = mktItem.getSellPrice(raw - 1);
				raw -= 1;
			}
		}
		// 若买卖n档行情无价格则取最新价，无最新价则取昨收盘
		if (price <= 0)
			price = mktItem.getNowPrice() == 0.0 ? mktItem.getClosePrice() : mktItem.getNowPrice();
			// Runs whichever branch was taken, so a selected bid-ask strategy always writes a
			// price here.
			setPrice(price);
	}
	
	//盘后定价
	private void setAfterHoursPrice() {
		if(!isAfterHoursPrice())
			return;
		double price = mktItem.getNowPrice() == 0.0 ? mktItem.getClosePrice() : mktItem.getNowPrice();
		setPrice(price);
	}

	/**
	 * Deferred to the FX thread, so the lambda reads the property values current when it runs, not
	 * when the change fired. Count and sell strategies only refresh can-buy and can-sell figures,
	 * a zero price clears the tree, money mode recomputes the count, and the rest redistribute.
	 */
	public void onPriceChange() {
		Platform.runLater(() -> {
			if (isNormal()) {
				if(isStar() && isMktPrice()){
					getAccDisModel().setPrice(getPriceProtected());
				}else{
					getAccDisModel().setPrice(getPrice());
				}

				if (isCountOrSell()) {
					// 按数量
					getAccDisModel().fundCanBuy();
					getAccDisModel().calCanBuySell();
					return;
				}
				boolean clear = false;
				if(isStar() && isMktPrice()){
					clear = getPriceProtected() == 0.0;
				}else{
					// Price 0 is allowed under limited sub-strategy "3" because submission
					// substitutes the last price for it.
					clear = getPrice() == 0 && !isUnlimited();
				}
				if (clear) {
					getAccDisModel().clearCount(getAccDisModel().getRoot());
					getAccDisModel().clearCanBuy(getAccDisModel().getRoot());
					return;
				}
				
				// Uses the distribution model's price, which was just set from either price or
				// priceProtected, so one formula covers both cases.
				if (getCountStg().getRaw().equals("5")) {
					// 按金额
					setCount(getAccDisModel().getPrice() != 0 ?
							(long) (getMoney() / getAccDisModel().getPrice()) / getUnit() * getUnit() / getCvt() : 0);
					return;
				}

				calCountDistribution();
			}
		});
	}

	/**
	 * Same lot formula as onCountStgChange; when the relevant price is 0 the count is left
	 * unchanged rather than zeroed.
	 */
	private void onMoneyChange() {
		if(isStar() && isMktPrice()){
			if(getPriceProtected() != 0){
				setCount((long) (getMoney() / getPriceProtected()) / getUnit() * getUnit() / getCvt());
			}
		}else{
			if(getPrice() != 0){
				setCount((long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt());
			}
		}
	}

	private void onCountPerChange() {
		calCountDistribution();
	}

	/**
	 * With no valid security everything is cleared. When the distribution model is inactive and
	 * the instruction is not modifiable, nothing is recomputed. Otherwise allocation runs later on
	 * the FX thread, and its total is written back to count only for count strategies "2", "3" and
	 * "4".
	 */
	public void calCountDistribution() {
		if (!isValidRef()) {
			getAccDisModel().clearAll();
			return;
		}
		if (!getAccDisModel().isActive() && !instruction.get().isCanModify())
			return;
		Platform.runLater(() -> {//分配时更新可买可卖资金相关信息
			long totalcount = getAccDisModel().allocateCount();
			if (setCaledCount())
				setCount(totalcount);
		});
	}

	/**
	 * With a valid security, the tree is first filtered with no ref and its can-buy and can-sell
	 * values cleared, then filtered again with the ref. With no valid security only the second
	 * pass runs, with a null ref.
	 */
	public void filterAcc() {
		if (getValidRef() != null) {
			getAccDisModel().setRefItem(null);
			getAccDisModel().clearCanBuySell( getAccDisModel().getRoot());
			getAccDisModel().filterAcc();
		}
		getAccDisModel().setRefItem(getValidRef());
		getAccDisModel().filterAcc();
	}

	/**
	 * The unit conversion is only updated for a valid security; otherwise the unit falls back to
	 * 100 and the old conversion remains.
	 */
	private void changeQuantityUnit() {
		if (isValidRef()) {
			getAccDisModel().setUnit(mktItem.getRefItem().getBuyUnit());
			setCvt();
		} else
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
	 * Returns a live filtered view of direct children only, not deeper levels.
	 */
	public List<TreeItem<PortfolioAccountDistribution>> getSelectedItems(TreeItem<PortfolioAccountDistribution> tree) {
		return tree.getChildren().filtered(ad -> ad.getValue().isSelected());
	}

	/**
	 * Like getSelectedItems but also drops children whose count is 0.
	 */
	public List<TreeItem<PortfolioAccountDistribution>> getNoZeroItems(TreeItem<PortfolioAccountDistribution> tree) {
		return tree.getChildren()
				.filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0);
	}

	/**
	 * Each advice is submitted on its own, so one failure neither stops the rest nor rolls back
	 * earlier ones. An MException thrown while building the advice list propagates before anything
	 * is submitted.
	 */
	public synchronized String submitInstruction() throws MException {
		Result result = new Result();
		for (OrderAdvice ad : getOrderAdvice())
			try {
				InstructionSubmitResult submitResult = ad.submit();
				result.success++;
				mpMng.regularInst(ad, getAccDisModel().getInstructType(), submitResult.getInstructionId(), submitResult.getReason());
			} catch (MException e) {
				result.failed++;
				mpMng.regularInst(ad, getAccDisModel().getInstructType(), e, "");
			}
		return result.getDesc("指令");
	}
	
	/**
	 * Calls approve on the passed instruction once per advice built from the current selection,
	 * counting each call's outcome.
	 */
	public String submitApprove(Instruction instruction)throws MException{
		Result result = new Result();
		for(OrderAdvice ad : getOrderAdvice()){
			try {
				instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE, instruction.getPostil());	
				result.success++;
			} catch (MException e) {
				result.failed++;			
			}			
		}
		return result.getDesc("审批");
	}
	
	/**
	 * An exception from execute propagates, so any returned summary reports one success and zero
	 * failures.
	 */
	public String execute(Instruction instruction)throws MException{
		instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
		Result result = new Result();
    	result.success++;
		return result.getDesc("下单");
	}

	/**
	 * For an instruction with a non-empty id, each entrust first needs a resource; a null resource
	 * counts as a failure and the entrust is skipped without submitting.
	 */
	public synchronized String submitOrder() throws MException {
		Result result = new Result();
		for (CcsSingleEntrust en : getEntrustList(true)) {
			try {
				if (instruction.get()!= null) {
					en.setInstructionId(instruction.get().getId());
					if (!instruction.get().getId().isEmpty()) {
						Resource resource = resModel.getResource(instruction.get());
						if (resource == null) {
							// 申请资源失败，无法提交委托
							result.failed++;
							continue;
						}

						en.setResourceId(resource.getId());
						en.setOrdQuantityCapacity(instruction.get().getOrderAdvice().getOrderQty());
					}
				}

				// 提交委托
				en.submit();
				result.success++;
			} catch (MException e) {
				result.failed++;
			}
		}

		return result.getDesc("下单");
	}

	/**
	 * Builds one advice per selected portfolio, collecting its selected fund accounts and their
	 * non-zero security accounts. A portfolio with no such security account is dropped. A fund or
	 * security account of the wrong type aborts the whole list with an MException.
	 */
	public List<OrderAdvice> getOrderAdvice() throws MException {
		List<OrderAdvice> adviceList = new LinkedList<>();
		for (TreeItem<PortfolioAccountDistribution> portfo : getSelectedItems(getAccDisModel().getRoot())) {
			OrderAdvice orderAdvice = of.create(OrderAdvice.class);
			orderAdvice.setMarket(mktItem.getRefItem().getMarket());//市场
			orderAdvice.setSecType(mktItem.getRefItem().getType());//证券种类
			// 指令类型
			orderAdvice.setInstructionType(3);//普通资产
			orderAdvice.setInstructionPanelType(getAccDisModel().getInstructType());
			orderAdvice.setStar(isStar());//是否科创板
			// Instruct types "1" and "2" allow modification only when canModify is set and the
			// limited sub-strategy is "3", "1" or "4" under a limit strategy; other types copy the
			// flag from the current instruction.
			if(getAccDisModel().getInstructType().equals("1") || getAccDisModel().getInstructType().equals("2")){
				orderAdvice.setCanModify(isCanModify() && (isUnlimited() || isUpLimit() || isDownLimit()));
			}else{
				orderAdvice.setCanModify(instruction.getValue().isCanModify());
			}
						
			if (isReverseRepo()) 
				orderAdvice.setSide(buy.get() ? 'G' : 'F');
			else
				orderAdvice.setSide(buy.get() ? '1' : '2');
			
			// 交易代理商
			String applId = "HKN";
			// Offer way "2" switches the agent id; it is only offered while selling, since
			// initOfferWay removes it for buy.
			if (getOfferWay().getRaw().equals("2"))
				applId = "HKO";
			orderAdvice.setAppID(applId);

			// 委托价格
			orderAdvice.setOrdType(50);
			orderAdvice.setPriceLimit(Integer.valueOf(getPriceTypeLimitedStg().getRaw()));
			orderAdvice.setMaxLevels(Integer.parseInt(getOfferWay().getRaw()));

			double price = getPrice();
			// Same last-price fallback as getEntrustList, so the two must be kept in step.
			if (0 == price && "3".equals(getPriceTypeLimitedStg().getRaw())) {
				price = mktItem.getNowPrice();
			}
			orderAdvice.setPrice(price);

			// 证券编号
			orderAdvice.setSec(mktItem.getRefItem().getCode());
			orderAdvice.setSecType(mktItem.getRefItem().getType());
			orderAdvice.setSecName(mktItem.getRefItem().getName());

			// 投资组合
			orderAdvice.setPortfolioId(portfo.getValue().getPortfolio().getId());
			orderAdvice.setPortfolioName(portfo.getValue().getPortfolio().getName());
			
			// 资金账户数与工作流步骤数
			orderAdvice.setAccntLevel(1);//组合级别委托
	        // When no step has id 1, the flow and step attribute ids stay unset on the advice.
	        List<AccntStepAttribute> stepList = instrAccModel.getWorkflow(portfo.getValue().getPortfolio().getId()).getSteps();//方案的步骤模型
	        //暂设定委托的步骤ID为首步
	        if (stepList != null && !stepList.isEmpty())
			for (AccntStepAttribute step : stepList) {
				if (FIRST_SETP_ID == step.getStepId()) {
					orderAdvice.setFlowAttriId(step.getFlowAttriId());
					orderAdvice.setStepAttrId(step.getStepAttriId());
					break;
				}
			}
	        
			// 证券账户
			List<AccntSecInfo> accntSecList = new ArrayList<>();
			//总数为资金账户下的所有证券账号委托数量之和
			long orderQty = 0;
			for (TreeItem<PortfolioAccountDistribution> acc : getSelectedItems(portfo)) {
				if(!(acc.getValue().getAcc() instanceof CcsSubFundAccount))
					throw new MException(1, "资金账号错误");
				CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(acc.getValue().getAcc());
				
				// The date is taken once: later fund accounts are consulted only while the date is
				// still empty.
				if(StringUtils.isEmpty(orderAdvice.getInsExpiredDate())){
					orderAdvice.setInsExpiredDate(insExpiredMap.get(subFundAcc));
				}
				
				for (TreeItem<PortfolioAccountDistribution> secAcc : getNoZeroItems(acc)) {
					if(!(secAcc.getValue().getSecAcc() instanceof CcsSubSecAccount))
						throw new MException(1, "证券账号错误");
					AccntSecInfo accntSec = new AccntSecInfo();
					accntSec.setAccntId(subFundAcc.getSubAccntId());
					accntSec.setInvestorId(subFundAcc.getInvestId());
					accntSec.setParentId(subFundAcc.getParentId());
					accntSec.setSubParentId(subFundAcc.getParentSubAccntId());
					CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast(secAcc.getValue().getSecAcc());
					accntSec.setSecAccntId(subSecAcc.getSubSecAccntId());
					accntSec.setOrderQty(secAcc.getValue().getCount());
					// The advice quantity is the sum over its security accounts, e.g. 300 and 500
					// give 800.
					orderQty += secAcc.getValue().getCount();
					accntSec.setMarket(subSecAcc.getExchange().getRaw());
					accntSecList.add(accntSec);		
				}				
			}
			//无委托数量的预分配直接抛弃
			if (accntSecList.isEmpty())
				continue;
			orderAdvice.setOrderQty(orderQty);
			orderAdvice.setAccSecInfoList(accntSecList);		
			orderAdvice.setPostil(getPostil());	
			// Computed after side, market, type, price and quantity are set, because getMoney
			// reads all of them.
			orderAdvice.setAmount(getMoney(orderAdvice));
			adviceList.add(orderAdvice);
					
		}
		return adviceList;
	}

	/**
	 * XSHG advices use ten times this value as par, other markets use it as is.
	 */
	private static int PAR_VALUE = 100;

	private int getParValue(OrderAdvice item) {
		return item.getMarket().equals("XSHG") ? 10* PAR_VALUE:PAR_VALUE;
	}
	
	/**
	 * Repo sides 'F' and 'G' use quantity times par, e.g. 50 on XSHG gives 50 * 1000 = 50000. XSHG
	 * bonds use quantity times price times 10, e.g. 30 at 100.5 gives 30150. A star-board market
	 * order uses the advice's protected limit price; everything else uses quantity times price.
	 */
	private double getMoney(OrderAdvice item){
		switch(item.getSide()){
		case 'F':
		case 'G':
			return item.getOrderQty() * getParValue(item);
		default:
			if ("XSHG".equals(item.getMarket()) && "BOND".equals(item.getSecType())) {
				return item.getOrderQty() * item.getPrice() * 10;
			} else if(isStar() && "49".equals(priceStg.getValue().getRaw())){
				return item.getOrderQty() * item.getProtectedLimitPrice();
			} else {
				return item.getOrderQty() * item.getPrice();
			}									
		}					
	}


	
	// 获取各个组合下所有需要提交的委托的列表
	public List<CcsSingleEntrust> getEntrustList(boolean isOrder) throws MException {
		// Builds one entrust per selected fund account and non-zero security account. With auto
		// slicing each entrust is replaced by the pieces entrustSplit returns for sliceSize. A
		// wrong account type throws and abandons the whole list.
		List<CcsSingleEntrust> enList = new LinkedList<>();
		for (TreeItem<PortfolioAccountDistribution> portfo : getSelectedItems(getAccDisModel().getRoot())) {
			for (TreeItem<PortfolioAccountDistribution> acc : getSelectedItems(portfo)) {
				for (TreeItem<PortfolioAccountDistribution> secAcc : getNoZeroItems(acc)) {
					// 新建委托
					String fundAccId = acc.getValue().getAcc().getExtAccntId();
					String secAccId = secAcc.getValue().getSecAcc().getExtSecAccntId();
					CcsSingleEntrust en = createEntrust(fundAccId, secAccId);
					if (isReverseRepo()) 
						en.setSide(buy.get() ? 'G' : 'F');
					else
						en.setSide(buy.get() ? '1' : '2');
					en.setFundAccount(acc.getValue().getAcc());
					en.setSecAccount(secAcc.getValue().getSecAcc());
					en.setInvestorId(acc.getValue().getAcc().getInvestId());
					en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());
					en.setQuantity(secAcc.getValue().getCount());
					en.setMarket(mktItem.getRefItem().getMarket());
					en.setSecType(mktItem.getRefItem().getType());
					en.setCanSell(secAcc.getValue().getCanSell());
					en.setPrice(getPrice());
					// 交易代理商
					String applId = "HKN";
					if (getOfferWay().getRaw().equals("2"))
						applId = "HKO";

					en.setAppID(applId);
		
					// 最高报价档位
					en.setOrderType(50);// 委托类型限价
					en.setMaxLevels(Integer.parseInt(getOfferWay().getRaw()));// 报价方式

					// Final price of the entrust, with the same last-price fallback for
					// sub-strategy "3" as getOrderAdvice.
					double price = getPrice();
					if (0 == price && "3".equals(getPriceTypeLimitedStg().getRaw())) {
						price = mktItem.getNowPrice();
					}

					en.setPrice(price);

					en.setSec(mktItem.getRefItem().getCode());
					en.setSecName(mktItem.getRefItem().getName());

					if (!(acc.getValue().getAcc() instanceof CcsSubFundAccount) ||
							!(secAcc.getValue().getSecAcc() instanceof CcsSubSecAccount)) {
						throw new MException(1, "账号错误");
					}
					CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(acc.getValue().getAcc());
					CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast(secAcc.getValue().getSecAcc());
					en.setPortfolioId(portfo.getValue().getPortfolio().getId());
					en.setPortfolioName(portfo.getValue().getPortfolio().getName());
					en.setSubAccntId(subFundAcc.getSubAccntId());
					en.setSubSecAccntId(subSecAcc.getSubSecAccntId());
					if (isAutoSlice()) {
						entrustSplit.setRefItem(getValidRef());
						List<CcsSingleEntrust> splitList = entrustSplit.split(en, getSliceSize());
						enList.addAll(splitList);
					} else {
						enList.add(en);
					}
				}
			}
		}
		return enList;
	}

	/**
	 * Tallies successes and failures for one submission. For example, type "下单" with 3 successes
	 * and 1 failure gives "下单提交成功3笔 失败1笔".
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
	 * This and the following predicates test raw codes of the strategy nodes and return false when
	 * the node is unset.
	 */
	public boolean isLimitPrice() {
		if (getPriceStg() == null)
			return false;
		return getPriceStg().is("50");
	}

	/**
	 * The limited sub-strategy predicates ("3" here, "2", "1" and "4" below) hold only while the
	 * main strategy is "50", so a stale sub-strategy is ignored under other strategies.
	 */
	public boolean isUnlimited() {
		if (getPriceTypeLimitedStg() == null)
			return false;
		if (isLimitPrice())
			return getPriceTypeLimitedStg().is("3");
		else
			return false;
	}
	
	public boolean isSpecify(){
		if(getPriceTypeLimitedStg() == null)
			return false;
		if(isLimitPrice()){
			return getPriceTypeLimitedStg().is("2");
		}
		else
			return false;
	}
	
	/**
	 * Tests the same code, "99", as isAfterHoursPrice.
	 */
	public boolean isAfterHours(){
		if (getPriceStg() == null)
			return false;
		return getPriceStg().is("99");
	}

	public boolean isUpLimit() {
		if (getPriceTypeLimitedStg() == null)
			return false;
		if (isLimitPrice())
			return getPriceTypeLimitedStg().is("1");
		else
			return false;
				
	}

	public boolean isDownLimit() {
		if (getPriceTypeLimitedStg() == null)
			return false;
		if (isLimitPrice())
			return getPriceTypeLimitedStg().is("4");
		else
			return false;
	}

	public boolean isMktPrice() {
		if (getPriceStg() == null)
			return false;
		return getPriceStg().is("49");
	}

	public boolean isBidAskPrice() {
		if (getPriceStg() == null)
			return false;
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

	
	// 根据市场，初始化市价的具体操作类型
	private void changeMarketPriceType() {
		// Rebuilds the market-order options for the security's exchange: SH codes for XSHG, SZ
		// codes for XSHE, and only "0" for any other exchange.
		MxNode node = getPriceTypeMktStg();
		if (node == null)
			return;
		if (mktItem.getRefItem().getMarket().equals("XSHG")) {
			// 上海
			shMarket(node);
		} else if (mktItem.getRefItem().getMarket().equals("XSHE")) {
			// 深圳
			szMarket(node);
		} else
			initMarketType(node);
	}
	
	/**
	 * The node is changed in place and set again as the same reference, which the property does
	 * not report as a change, so onPriceStgChange does not run here; onSecChange applies the
	 * prices itself afterwards.
	 */
	private void changePriceStg() { //切换证券先调
		MxNode node = getPriceStg();
		
		if (node == null)
			return;
		String old = node.getRaw();
		// A bond under a market strategy is reduced to options "50" and "0" and forced back to
		// "50".
		if(isBond() && isMktPrice()){
			node.removeOthers("50");
			node.addNode("0");
			node.setRaw("50"); //限价
		}
		else if (isBond()) {//国债的盘后和市价不可选
			node.removeNode("49");// "市价grey"
			node.removeNode("99");// "盘后grey"
			// When the removed option was the selected one, selection falls back to "50".
			if (old.equals("49") || old.equals("99")) {
				node.setRaw("50");
			}
		}
		else {
			//与国债策略相反
			getPriceStg().addNode("49");
			// Non-star securities lose option "99" (falling back to "50" if it was selected),
			// while star securities gain it.
			if(!isStar()){
				node.removeNode("99");// "盘后grey"
				if(old.equals("99")){
					node.setRaw("50");
				}
			}else{
				node.addNode("99");// "盘后"
			}
		}
		setPriceStg(node);
	}

	/**
	 * Only the option list changes; the selected raw is left as it is.
	 */
	private void initOfferWay(MxNode node, boolean isBuy){
		if(isBuy)
			node.removeNode("2");
		else
			node.addNode("2");
	}
	
	/**
	 * Adding "0" before removeOthers guarantees exactly one option, "0", which is then selected.
	 */
	private MxNode initMarketType(MxNode node) {
		node.addNode("0");
		// "其他grey"
		removeOthers(node, "0");
		node.setRaw("0");
		setPriceTypeMktStg(node);
		return node;
	}

	/**
	 * "0" is added only so removeOthers has a known survivor to clear the rest; it is removed once
	 * the SH codes are in, and star securities get two extra codes.
	 */
	private MxNode shMarket(MxNode node) {
		node.addNode("0");// 其他grey
		removeOthers(node, "0");
		// 符合条件限价转入
		node.addNode("SH1");
		// 市价剩余转限价
		node.addNode("SH2");
		if(isStar()){
			//最优五档即时成交剩余撤销
			node.addNode("SH3");
			//最优五档即时成交剩余转限价
			node.addNode("SH4");	
		}
		node.removeNode("0");// 其他
		// 针对上海，默认符合条件限价转入
		node.setRaw("SH1");
		setPriceTypeMktStg(node);
		return node;
	}

	/**
	 * Same pattern as shMarket, leaving five SZ codes with "SZ1" selected.
	 */
	private MxNode szMarket(MxNode node) {
		node.addNode("0");// 其他grey
		removeOthers(node, "0");
		// 对手方最优价格
		node.addNode("SZ1");
		// 本方最优价格
		node.addNode("SZ2");
		// 即时成交剩余撤销
		node.addNode("SZ3");
		// 最优五档即时成交剩余撤销
		node.addNode("SZ4");
		// 全额成交或撤销
		node.addNode("SZ5");
		node.removeNode("0");// 其他
		// 针对深圳，默认对手方最优价格
		node.setRaw("SZ1");
		setPriceTypeMktStg(node);
		return node;
	}

	// 判断盘后定价
	public boolean isAfterHoursPrice(){
		if(getPriceStg() == null)
			return false;
		return getPriceStg().is("99");		
	}
	
	/**
	 * Keeps "1" and offers "3", "5" and "2"; a sell-only selection "4" becomes "3", other
	 * selections are kept. Reusing the same node does not fire onCountStgChange when called from
	 * onBsChange.
	 */
	private void countStgBuy(MxNode node) {
		if (node == null)
			return;
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "1");
		node.addNode("3");
		node.addNode("5"); //指定金额
		node.addNode("2");
		node.setRaw(oldNodeRaw.equals("4")?"3":oldNodeRaw);
		setCountStg(node);
	}

	/**
	 * Sell mirror of countStgBuy: "3" is swapped for "4", and a selected "3" becomes "4".
	 */
	private void countStgSell(MxNode node) {
		if (node == null)
			return;
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "1");
		node.addNode("4");
		node.addNode("5"); //指定金额
		node.addNode("2");
		node.setRaw(oldNodeRaw.equals("3")?"4":oldNodeRaw);
		setCountStg(node);
	}

	/**
	 * Keeps "2" and offers "1" and "3"; a sell-only selection "4" becomes "1".
	 */
	private void limitStgBuy(MxNode node) {
		if (node == null)
			return;
		
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "2");
		node.addNode("1");
		node.addNode("3");// 最新价
		node.setRaw(oldNodeRaw.equals("4")?"1":oldNodeRaw);
		setPriceTypeLimitedStg(node);
	}

	/**
	 * Sell mirror of limitStgBuy: "1" is swapped for "4", and a selected "1" becomes "4".
	 */
	private void limitStgSell(MxNode node) {
		if (node == null)
			return;
		
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "2");
		node.addNode("4");
		node.addNode("3");// 最新价
		node.setRaw(oldNodeRaw.equals("1")?"4":oldNodeRaw);
		setPriceTypeLimitedStg(node);
	}

	/**
	 * Both branches leave only option "2" in the list, and the selected raw is not changed.
	 */
	private void distStgInit(MxNode node) {
		if (node == null)
			return;
		if(node.getRaw().equals("3")){
			//按资金
			removeOthers(node, "2");
		}
		else
			removeOthers(node, "2");
	}

	/**
	 * Needs a valid ref, so with no security loaded this is false.
	 */
	public boolean isStar() {
		// 科创板证券代码以688开头
		if(mktItem.isValidRef() && mktItem.getRefItem().getCode().startsWith("688")){
			return true;
		}
		return false;
	}
	
	/**
	 * Empty in this class; onBsChange calls it on sell, and being protected it can be overridden.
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

	// 根据tradeType判断证券是否需要显示在证券锁定列表中
	public boolean isValidRef() {
		// A missing ref or empty type is invalid; trade type "CCS", set by init, accepts any type,
		// while any other trade type requires an exact type match.
		if(mktItem.getRefItem() == null)
			return false;
		if (mktItem.getRefItem().getType().isEmpty())
			return false;
		if (getTradeType().equals("CCS"))
			return true;
		if (!mktItem.getRefItem().getType().equals(getTradeType()))
			return false;
		return true;
	}

	// 获取合法的参考证券用于交易
	public RefItem getValidRef() {
		// Applies the same rule as isValidRef but returns the ref itself, or null.
		RefItem item = mktItem.getRefItem();
		if (item == null || item.getType().isEmpty())
			return null;
		if (getTradeType().equals("CCS"))
			return item;
		if (item.getType().equals(getTradeType()))
			return item;
		return null;
			
	}

	// 获取交易单元
	private int getUnit() {
		return getAccDisModel().getUnit();
	}

	// 获取交易单位换算
	private int getCvt() {
		return getAccDisModel().getUnitConvert();
	}

	/**
	 * The conversion is the last divisor in the money-to-count formulas, so XSHG bonds get one
	 * tenth of the lots.
	 */
	private void setCvt() {
		getAccDisModel().setUnitConvert(isSHbond() ? 10 : 1);
	}

	public boolean isSHbond() {
		if (!isValidRef())
			return false;
		if (isBond() && mktItem.getRefItem().getMarket().equals("XSHG") ) {
			return true;
		}
		return false;
	}

	public boolean isBond() {
		if (!isValidRef())
			return false;
		// REPO counts as a bond too, so isSHbond and the bond price-option rules also cover XSHG
		// repos.
		if (getValidRef().getType().equals("BOND") || getValidRef().getType().equals("REPO")) {
			return true;
		}
		return false;
	}

	public boolean isReverseRepo(){
		if (!isValidRef())
			return false;
		if (getValidRef().getType().equals("REPO")) {
			return true;
		}
		return false;
	}

	public boolean isStock() {
		if (!isValidRef())
			return false;
		if (getValidRef().getType().equals("STOCK")) {
			return true;
		}
		return false;
	}

	/*
	 * 基金类型
	 */
	public boolean isFund() {
		if (!isValidRef())
			return false;
		if (getValidRef().getType().equals("FUND")) {
			return true;
		}
		return false;
	}

	/**
	 * True only for count strategies "2", "3" and "4", the ones whose total comes from the
	 * allocation rather than from the user.
	 */
	private boolean setCaledCount() {
		//金额 && 百分比
		if (!getCountStg().getRaw().equals("4") && !getCountStg().getRaw().equals("3") && !getCountStg().getRaw().equals("2"))
			return false;
		return true;
	}
	
	
	/**
	 * 判断是否为卖出指令或者按数量下单
	 * @return boolean
	 */
	protected boolean isCountOrSell(){
		// True for count strategies "4" and "1".
		if (!getCountStg().getRaw().equals("4") && !getCountStg().getRaw().equals("1")){//指令委托类型
			return false;
		}
		return true;
	}
	
	/**
	 * Option lists are rebuilt first so the price and account filter see the new side. The nodes
	 * are reused, so their change listeners do not fire.
	 */
	private void onBsChange() {
		// 买卖切换需更换委托、分配、限价模型
		if (isBuy()) { // 买入
			countStgBuy(getCountStg());
			limitStgBuy(getPriceTypeLimitedStg());
			distStgInit(getDistStg());
		} else { // 卖出
			countStgSell(getCountStg());
			limitStgSell(getPriceTypeLimitedStg());
			distStgSell(getDistStg());
		}
		
		initOfferWay(getOfferWay(), isBuy());
		
		if (isMktPrice() && isValidRef())
			setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
		if(isStar() && isMktPrice()){
			setPrice(getPriceProtected());
		}
		
		// 买卖变化后重新过滤证券账号
		filterAcc();
	}

	/**
	 * Adds raw first so that option survives even when absent, then removes every other option
	 * through the iterator; the list must therefore support iterator removal.
	 */
	public void removeOthers(MxNode rowNode, String raw) {
		rowNode.addNode(raw);
		Iterator<MxNode> it = rowNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw))
				it.remove();
		}
	}

	public void refreshAvailable() {
		portfModel.refreshExtAvailable();
	}

	/**
	 * Delegates to the injected factory.
	 */
	@Override
	public CcsSingleEntrust createEntrust(String acc, String secAcc) {
		return ef.createCcsSingle(acc, secAcc);
	}

	public InstrPortfoDistributionModel getAccDisModel() {
		return distModel;
	}
	
	public void setDistModel(InstrPortfoDistributionModel distModel){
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

	// 外部控件修改属性，例如选择回车或鼠标点击证券代码
	public void setPstAcct(String portfId, String AccId, String secAcc, String mkt) {
		// Clears any previous selection before selecting the given security account;
		// setPresetPstAcct adds to the selection without clearing.
		getAccDisModel().clearSelect();
		getAccDisModel().selectSecAcc(portfId, AccId, secAcc, mkt);
	}

	public void setPresetPstAcct(String portfId, String AccId, String secAcc, String mkt) {
		getAccDisModel().selectSecAcc(portfId, AccId, secAcc, mkt);
	}
	
	/**
	 * Zeroes only the parent's children and grandchildren; deeper levels are left as they are.
	 */
	public void clearCount(TreeItem<PortfolioAccountDistribution> parent) {
		parent.getChildren().forEach(each -> {
			each.getValue().setCount(0);
			for (TreeItem<PortfolioAccountDistribution> sub : each.getChildren()) {
				if (sub != null)
					sub.getValue().setCount(0);
			}
		});
	}

	public Boolean isCountValid() {
		return countValid;
	}

	/**
	 * True as soon as one selected security account sits under a selected fund account and a
	 * selected portfolio; counts are not checked.
	 */
	public boolean SelectedNumValid() {
		for (TreeItem<PortfolioAccountDistribution> item : getAccDisModel().getRoot().getChildren()
				.filtered(ad -> ad.getValue().isSelected()))
			for (TreeItem<PortfolioAccountDistribution> subItem : item.getChildren()
					.filtered(pd -> pd.getValue().isSelected()))
				for (TreeItem<PortfolioAccountDistribution> secItem : subItem.getChildren())
					if (secItem.getValue().isSelected())
						return true;
		return false;
	}
	
	// 根据组合下可用的证券账号生成列表
	public List<PortfolioAccountDistribution> validSecAcc() {
		// Collects the selected non-zero security accounts at the third level and, as a side
		// effect, sets countValid from their total.
		List<PortfolioAccountDistribution> list = new LinkedList<>();
		int totalcount = 0 ;
		countValid = true ;
		for (TreeItem<PortfolioAccountDistribution> portfo : getAccDisModel().getRoot().getChildren()
				.filtered(ad -> ad.getValue().isSelected())) {			
			for (TreeItem<PortfolioAccountDistribution> acc : portfo.getChildren()
					.filtered(ad -> ad.getValue().isSelected())) {			
				for (TreeItem<PortfolioAccountDistribution> sec : acc.getChildren()
						.filtered(ad -> ad.getValue().isSelected())) {
					if(sec.getValue().getCount() != 0)
					{
						list.add(sec.getValue());
						totalcount += sec.getValue().getCount() ;
					}
				}
			}
		}
		if(totalcount == 0)
			countValid = false ;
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
		
	/**
	 * Negative codes select sell levels and positive codes select buy levels in setBidAskPrice,
	 * while "0" means last or close price.
	 */
	private void initPriceGear(MxNode node){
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

	public void setPreModel(UserPrePortfolioCtrlHkwolun preModel) {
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
	
	public String getPostil() {
		return postil;
	}
	
	public Map<FundAccount, String> getInsExpiredMap() {
		return insExpiredMap;
	}
	
	/**
	 * Replaces the map that getOrderAdvice reads for expiry dates.
	 */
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
	
}
