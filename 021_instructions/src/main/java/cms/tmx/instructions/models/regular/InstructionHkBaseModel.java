/*
 * Holds the state of a Hong Kong order-entry panel as JavaFX properties and turns it into direct
 * orders, instructions or instruction tasks for the accounts selected in an account tree. init()
 * builds the option nodes for side, offer way, time in force and the count, distribution and price
 * strategies. It then wires listeners so that changes to side, price, count, money or percentage
 * flow into the injected HKCcsAccountDistributionModel, which allocates quantities over that tree.
 * onSecChange() runs after a security is chosen and refreshes the shared market item, its
 * generated price ladder, the name, the account filter and the price. The submit methods,
 * getOrderAdvices and riskRangeCheck read the selected tree nodes; getOrderAdvices finds a
 * template per investor only after setWorkFlow has filled workFlowAccountMap.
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
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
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
import cms.tmx.http.api.strategy.api.TradeServiceNewApi;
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
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.entrust.SingleEntrust;
import cms.tmx.trade.message.MessagePromptMng;
import cms.tmx.trade.models.CcsEntrustSplitModel;
import cms.tmx.utils.MarketUtils;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import cmx.tmx.data.INewRefMng;

import java.util.ArrayList;
import java.util.HashMap;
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

@Creatable
public class InstructionHkBaseModel implements ITradeModel {
	
	/**
	 * Gates onCountChange and onPriceChange, so neither does anything while this is false; init()
	 * also binds the account model's normal flag to it.
	 */
	public  BooleanProperty normal = new SimpleBooleanProperty(true);
	
	private StringProperty security = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	/**
	 * Side code read as an int: 49 is treated as buy (isBuy, getOrderAdvices, setWorkFlow), 50 as
	 * sell and 53 as short sell in getOrderAdvices; every change runs onBsChange.
	 */
	public IntegerProperty buy = new SimpleIntegerProperty();
	/**
	 * Plain price used for count and order building, except when isStar() and market pricing are
	 * both true; then priceProtected is used instead.
	 */
	private DoubleProperty price = new SimpleDoubleProperty();
	/**
	 * Used in place of price when the code starts with 688 and the market price strategy is
	 * chosen; a change to it runs onPriceChange just as price does.
	 */
	private DoubleProperty priceProtected = new SimpleDoubleProperty();
	/**
	 * Total quantity for all accounts; it is written by the money formula or by
	 * calCountDistribution, and each change runs onCountChange.
	 */
	private LongProperty count = new SimpleLongProperty();
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> sideNode = new SimpleObjectProperty<>();
	/**
	 * Percentage as typed, e.g. 30; init() binds the account model's percent to 0.01 times it, so
	 * the model sees 0.3.
	 */
	private DoubleProperty countPer = new SimpleDoubleProperty();
	/**
	 * Bound into the account model in init(); each change runs onMoneyChange, which turns the
	 * amount into a count.
	 */
	private DoubleProperty money = new SimpleDoubleProperty();
	private BooleanProperty autoSlice = new SimpleBooleanProperty(false);
	private LongProperty sliceSize = new SimpleLongProperty();
	/**
	 * Starts with an empty ObSimpleInstruction rather than null, so the null check in
	 * submit(TreeItem) passes unless a caller sets this property to null.
	 */
	private ObjectProperty<ObSimpleInstruction> instruction = new SimpleObjectProperty<>(new ObSimpleInstruction());
	/** 限定价格类型 */
	private ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<>();
	/** 市价价格类型 */
	private ObjectProperty<MxNode> priceTypeMktStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> priceTypeBidAskStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> priceTypeAfterHours = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> offerWay = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> tif = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> market = new SimpleObjectProperty<>();
	/**
	 * Bound into the account model's market property in init(), so the model's market always
	 * follows this string.
	 */
	private StringProperty marketStr = new SimpleStringProperty("");
	private SimpleBooleanProperty canModify = new SimpleBooleanProperty(false);
	
	private String postil = "";
	
	private final int INIT_UNIT = 100;
	
	private static final Logger logger = LogManager.getLogger(InstructionHkBaseModel.class);
    
    @Inject
    private MObjFactory of;
    @Inject
    private TradeServiceNewApi api;
	
	/**
	 * Created in init() with mdModel.createItem(10) and shared by every price, ladder and
	 * order-building method; its ref item decides isValidRef().
	 */
	protected MarketItem mktItem;
	@Inject
    protected INewRefMng refMng;
	@Inject
	private MarketDataModel mdModel;
	@Inject
	private MessagePromptMng mpMng;
	/**
	 * Account tree model that owns allocation, can-buy and can-sell; it is also returned by
	 * getAccDisModel() and replaced by setAccDistModel().
	 */
	@Inject
    protected HKCcsAccountDistributionModel accTreeModel;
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
	private HttpBaseApi baseHttpApi;
    @Inject
    private IRiskCheckApi riskApi;
    @Inject
    private InstructionServiceApi insApi;
    @Inject
	private WorkflowTemplateApi workflowApi;
    /**
     * Keyed by investor id and filled by setWorkFlow; getOrderAdvices skips any selected account
     * whose investor id has no entry here.
     */
    private Map<String,WorkflowTemplate> workFlowAccountMap = new HashMap<>();
    /** 常规资金账号-预设交易席位 Map */
    protected Map<FundAccount, AppointedTraderSetting> fundTraderMap = new HashMap<>();
    /** 常规账号有有效期的指令Map */
    protected Map<FundAccount, String> insExpiredMap = new HashMap<>();

	/**
	 * Used for the template queries in setWorkFlow; task logs in submit(ObSimpleInstruction) go
	 * through workflowApi.
	 */
	@Inject
	private WorkflowTemplateApi workflowTemplateApi;
	@Inject
	protected MxAlert alert;
	@Inject
    protected DialogFactory df;
    
    /**
     * The order of steps matters: mktItem is created before any listener is added, because several
     * handlers read it, and each listener is added either before or after the first value is set,
     * depending on whether that first value should reach the account model.
     */
    @PostConstruct
    public void init() {
		// The XHKG child becomes the panel market; getEntrustList falls back to its raw value when
		// the security's market is empty.
		MxNode nodeMarket = MxNodeFactory.create("hk_market_code", "XHKG");
		market.set(nodeMarket.getNode("XHKG"));
		// getDirection later looks up a child of this node by the current buy code, e.g. "49".
		MxNode nodeSide = MxNodeFactory.create("side","买");
		sideNode.set(nodeSide.getNode("买"));

        getAccDisModel().setHkwolun(true);
    	getAccDisModel().setHk(true);
        // One-way bindings make the account model's security and market follow this model; while
        // bound, those model properties cannot be set directly.
        getAccDisModel().securityProperty().bind(security);
        getAccDisModel().marketProperty().bind(marketStr);
        
        // Must exist before the count strategy listener below can fire, because onCountStgChange
        // reaches calCountDistribution, which reads mktItem.
        mktItem = mdModel.createItem(10);
        getAccDisModel().normalProperty().bind(normal);
        
        // buy
        buy.addListener(ob -> onBsChange());
        
        MxNode node = MxNodeFactory.createNew("hkwolun_offer_way", "0");
        // Passing true removes option "2" at start; onBsChange later adds it back or removes it
        // again as the side changes.
        initOfferWay(node, true);
        setOfferWay(node);

        // Its raw value is parsed with Integer.valueOf in hkOrder and getOrderAdvices, so it must
        // stay numeric.
        MxNode tif = MxNodeFactory.createNew("tif_undefined_str", "48");
        setTif(tif);

        // count stg
        node = this.of.create(MxNode.class).load("trade_count_stg", "1");
		// The listener goes on before countStgBuy sets the first node, so that first value also
		// reaches the account model through onCountStgChange.
		countStg.addListener(ob -> onCountStgChange());
		countStgBuy(node);
        
        // dist stg
        node = this.of.create(MxNode.class).load("acc_dist_mode", "1");
		// Options are trimmed before the listener exists; setDistStg then fires onDistStgChange
		// once with the trimmed node.
		distStgBuy(node);
		distStg.addListener(ob -> onDistStgChange());
		setDistStg(node);
        
        // price stg
        node = MxNodeFactory.createNew(MxDict.CSTR_PRICE_TYPE, "50");
		// Set before the listener is attached, so the first price strategy does not run
		// onPriceStgChange; changePriceStg then limits the options to 49 and 50.
		setPriceStg(node);
		changePriceStg();
        priceStg.addListener(ob -> onPriceStgChange());
        
        // 限定价格类型
        node = this.of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_LIMITED, "1");
        setPriceTypeLimitedStg(node);
        // limitStgBuy always leaves the raw value at "2" after it adds option "1".
        limitStgBuy(node);
		
		// 买卖档价格类型
        node = this.of.create(MxNode.class).load("instr_handicap", "-1");
        // Gear options run from -10 to 10; the listener shares onPriceStgChange, so changing the
        // gear re-reads the bid or ask price when that strategy is active.
        initPriceGear(node);
        setPriceTypeBidAskStg(node);
        priceTypeBidAskStg.addListener(ob -> onPriceStgChange());
        
        // 沪深市场价格类型
        node = this.of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_MKT, "0");
        // Starts with the single option "0"; onSecChange swaps in Shanghai or Shenzhen options
        // through changeMarketPriceType.
        initMarketType(node);
        setPriceTypeMktStg(node);
        
        // SH, SZ after hours
        node = this.of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_AFTER_HOURS, "1");
        initAfterHoursType(node);
        
        // acc filter
        node = this.of.create(MxNode.class).load("acc_count_filter", "1");
		// The listener is added before the first set, so the initial filter also reaches the
		// account model.
		accFilterStg.addListener(ob -> onAccFilterStgChange());
		setAccFilterStg(node);

        // count
		count.addListener(ob -> onCountChange());
        
        // price
        price.addListener(ob -> onPriceChange());
        // Both price fields share one handler, which picks the protected or the plain price from
        // the current strategy and security.
        priceProtected.addListener(ob -> onPriceChange());

        // money
        getAccDisModel().moneyProperty().bind(money);
        money.addListener(ob -> onMoneyChange());

        // countPer
        getAccDisModel().percentProperty().bind(Bindings.multiply(0.01, countPer));
        countPer.addListener(ob -> onCountPerChange());
        
        // acc list
        getAccDisModel().changedProperty().addListener(ob -> calCountDistribution());
    }
    
    @PreDestroy
    private void preDestroy() {
    }
    
    private void initAfterHoursType(MxNode node) {
		setPriceTypeAfterHours(node);
	}
	
	/**
	 * Refreshes everything that depends on the security: repo flag, market item and ladder, name,
	 * account filter, price strategy options, market price types, quantity unit and the price for
	 * the current strategy. Quantity unit is set before the prices, so count handlers triggered by
	 * setPrice use the new unit.
	 */
	public void onSecChange() {
		getAccDisModel().setRepo(isReverseRepo());
        
		if (getValidRef() != null) {
			RefItem validRef = getValidRef();
			
			mdModel.dye(mktItem);
			
			// Key is the market followed by the code with no separator, e.g. market "XHKG" and
			// code "123" give "XHKG123"; it selects the quote inside the map stored for this ref.
			String mKey = new StringBuilder().append(validRef.getMarket()).append(validRef.getCode()).toString();
			MarketItem item = mdModel.getMapInfo().get(validRef).get(mKey);
			mktItem.setRefItem(validRef);
			mktItem.update(item);
			// The ladder needs non-empty buy and sell lists, because initHKInfoList reads index 0
			// of each.
			updateHandicapInfoList(mktItem);
			setName(validRef.getName());
        
        } else {
        	setName("");
        }
        // Runs before the price is set so the filter sees the new ref item; setPrice later
        // schedules onPriceChange, which filters again with the new price.
        filterAcc();
		
		// 设置价格策略
		changePriceStg();
        // 沪深价格策略变化
		changeMarketPriceType();
		
        changeQuantityUnit();
        // 设置市价
        setMktPrice();
        // 设置买卖档
        setBidAskPrice();
        // 设置竞价
        setAfterHoursPrice();
    }

    /**
     * 港股，计算盘口
     * @param mkt
     */
    public void updateHandicapInfoList(MarketItem mkt) {        // 构造D档价格排队列表
        initHKInfoList(mkt);
        updateSellInfoList(mkt);
        updateBuyInfoList(mkt);
    }

	/**
	 * Matches each ladder entry against the quote's sell levels and copies the first level with an
	 * equal price; entries without a match keep the count of 0 set by initHKInfoList.
	 */
	private void updateSellInfoList(MarketItem mkt){
		// 填充当前卖一开始的卖档列表
		ObservableList<HandicapInfo> sellInfos = mkt.getListSellHandicap();
		for(HandicapInfo info : mkt.getListHKSellHandicap()){
			for(HandicapInfo sell : sellInfos){
				// Both prices are rounded to three decimals before comparing, so 1.2300000001 and
				// 1.23 both become 1.23 and match.
				double infoPrice = Math.round(info.getPrice() *1000)/1000.0;
				double sellPrice = Math.round(sell.getPrice() *1000)/1000.0;
				if(infoPrice==sellPrice){
					info.update(sell);
					break;
				}
			}
			info.update(info);
			System.out.println();
		}
	}

	/**
	 * Same matching as the sell side, done against the quote's buy levels.
	 */
	private void updateBuyInfoList(MarketItem mkt){
		// 填充当前买一开始的买档列表
		ObservableList<HandicapInfo> buyInfos = mkt.getListBuyHandicap();
		for(HandicapInfo info : mkt.getListHKBuyHandicap()){
			for(HandicapInfo buy : buyInfos){
				double infoPrice = Math.round(info.getPrice() *1000)/1000.0;
				double buyPrice = Math.round(buy.getPrice() *1000)/1000.0;
				if(infoPrice==buyPrice){
					info.update(buy);
					break;
				}
			}
			info.update(info);
		}
	}

	/**
	 * Clears both ladders and rebuilds them from the best sell upward and the best buy downward,
	 * stepping by the tick from priceUnit. Example: best sell 10.02 and last sell 10.20 give a
	 * tick of 0.02 and getTik 9, so i runs 0 to 9 and gives ten levels, 10.02, 10.04 up to 10.20.
	 */
	private void initHKInfoList(MarketItem mkt){
		ObservableList<HandicapInfo> sellInfo = mkt.getListSellHandicap();
		ObservableList<HandicapInfo> buyInfo = mkt.getListBuyHandicap();

		mkt.getListHKSellHandicap().clear();
		mkt.getListHKBuyHandicap().clear();

		//构造卖档D档价格排队
		double sellPrice = sellInfo.get(0).getPrice(); // 最低卖价
		double sellTik = priceUnit(sellPrice+"");      			 // 最小报价单位

		//构造买档D档价格排队
		double buyPrice = buyInfo.get(0).getPrice();		// 最高买价
		double buyTik = priceUnit(buyPrice+"");		    // 最小报价单位

		// i is compared with a double, so a fractional tick count such as 8.5 stops the loop at i
		// = 8.
		for(int i = 0; i<=getTik(mkt.getListSellHandicap()); i ++){
			HandicapInfo infoSell = new HandicapInfo();
			infoSell.setIndex(i+1);
			infoSell.setPrice(sellPrice+ sellTik *i);
			infoSell.setPriceStr(sellPrice+ sellTik *i+"");
			infoSell.setCount(0);
			mkt.getListHKSellHandicap().add(infoSell);
		}
		for(int i = 0; i <=getTik(mkt.getListBuyHandicap()); i++){
			HandicapInfo infoBuy = new HandicapInfo();
			infoBuy.setIndex(i+1);
			infoBuy.setPrice(buyPrice-buyTik*i);
			infoBuy.setPriceStr(buyPrice-buyTik*i+"");
			infoBuy.setCount(0);
			mkt.getListHKBuyHandicap().add(infoBuy);
		}

	}

	/**
	 * Returns how many ticks lie between the first and last entries, using the tick of the first
	 * entry only; the gap is rounded to three decimals first, e.g. |10.02 - 10.20| = 0.18 and 0.18
	 * / 0.02 = 9.
	 */
	private double getTik(ObservableList<HandicapInfo> sellInfos){
		HandicapInfo handicapInfo = sellInfos.get(0);
		double tik = priceUnit(handicapInfo.getPrice()+"");
		double abs = Math.abs(Math.round((handicapInfo.getPrice() - sellInfos.get(sellInfos.size()-1).getPrice())*1000)/1000.0);
		return abs/tik;
	}

	/**
     * 获取行情信息
     * @return 行情信息
     */
    public final MarketItem getMI() {
        return this.mktItem;
    }
    
    /**
     * Pushes the new strategy's raw value into the account model and reallocates counts with it.
     */
    private void onDistStgChange() {
        getAccDisModel().setDistStg(getDistStg().getRaw());
        calCountDistribution();
    }

	/**
	 * Strategy "5" turns money into a count: floor(money / price), rounded down to the unit, then
	 * divided by the convert factor. Example: money 10000, price 3.3, unit 100, convert 1 give
	 * 3030, then 3000, then 3000. A zero price gives a count of 0. Every other strategy
	 * reallocates.
	 */
	private void onCountStgChange() {
        getAccDisModel().setCountStg(getCountStg().getRaw());
        if (getCountStg().getRaw().equals("5")){
			if(isStar() && isMktPrice()) {
				setCount(getPriceProtected() != 0 ? (long) (getMoney() / getPriceProtected()) / getUnit() * getUnit() / getCvt() : 0);
			}else {
				setCount(getPrice() != 0 ? (long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt() : 0);
			}
		}else {
			calCountDistribution();
		}
    }
    
    /**
     * Writes the total onto the tree root; zero clears every account count, and any other value
     * reallocates. When the model is inactive and the instruction type is "3", allocateCount runs
     * a second time.
     */
    private void onCountChange() {
    	if ( isNormal() ) {
	        this.getAccDisModel().getRoot().getValue().setCount(getCount());
	        if (getCount() == 0) {
	        	getAccDisModel().clearCount(getAccDisModel().getRoot());
	        } else {
	        	calCountDistribution();
	        	if ( ! getAccDisModel().isActive() && getAccDisModel().getInstructType().equals("3")) {
					getAccDisModel().allocateCount();
	        	}
	        }
    	}
    }

    /**
     * Only acts under strategy "99"; it takes the last price and falls back to the close price
     * when the last price is 0.
     */
    private void setAfterHoursPrice() {
		if (!isAfterHoursPrice()) {
			return;
		}
		double price = mktItem.getNowPrice() == 0?mktItem.getClosePrice():mktItem.getNowPrice();
		setPrice(price);
	}
    
    /**
     * Raw n > 0 reads buy level n-1 and raw n < 0 reads sell level |n|-1; while the price read is
     * not positive it steps one level toward level 1. Example: raw 3 tries buy index 2, then 1,
     * then 0. Raw 0, values beyond ±10, or no positive level fall back to the last price, or to
     * the close price when the last price is 0.
     */
    public void setBidAskPrice() {
    	if ( !isBidAskPrice() ) return;
    	
    	// The gear node's raw value must parse as an int; Integer.parseInt throws
    	// NumberFormatException otherwise.
    	int raw = Integer.parseInt(getPriceTypeBidAskStg().getRaw());
    	double price = 0;
    	if (raw > 0) {
			while (price <= 0 && raw > 0 && raw <= 10) {
				//buy
				price = mktItem.getBuyPrice(raw - 1);
				raw--;
			}
		}
    	if (raw < 0) {
			raw = Math.abs(raw);
			while (price <= 0 && raw > 0 && raw <= 10) {
				//sell
				price = mktItem.getSellPrice(raw - 1);
				raw--;
			}
    	}
		if (price <= 0) {
			price = mktItem.getNowPrice() == 0?mktItem.getClosePrice():mktItem.getNowPrice();
		}
    	setPrice(price);
    }
    
    /**
     * With a valid ref, market pricing uses the up limit for buys (49) and the down limit for any
     * other side; when the code starts with 688, the protected price replaces it.
     */
    public void setMktPrice() {
    	if ( isMktPrice() && isValidRef() ) {
    		setPrice(49 == getBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
    	}
    	if (isStar() && isMktPrice()){
			setPrice(getPriceProtected());
		}
    }
    
    /**
     * Chooses the price source in a fixed order: market, then bid/ask, then strategy "99"; any
     * other strategy, such as limit "50", resets the price to 0.
     */
    private void onPriceStgChange() {
    	getAccDisModel().setCountStg(getCountStg().getRaw());
		if (isMktPrice() && isValidRef()) {
			setMktPrice();
		} else if (isBidAskPrice()) {
			setBidAskPrice();
		} else if (isAfterHoursPrice()) {
			setAfterHoursPrice();
		}else {
			setPrice(0);
		}
    }
    
    /**
     * The work is scheduled with Platform.runLater, so it runs on the JavaFX application thread
     * and reads the property values present at that time, not at the moment of the change.
     */
    public void onPriceChange() {
    		Platform.runLater(() -> {
    			if ( isNormal() ) {
					if(isStar() && isMktPrice()) {
						getAccDisModel().setPrice(getPriceProtected());
					}else {
						getAccDisModel().setPrice(getPrice());
					}
					filterAcc();
					
					// For count strategies "4" and "1" the count is kept and only the buyable
					// amounts are recomputed.
					if (isCountOrSell()) { 
						getAccDisModel().calCanBuy();
						return;
					}
					
					// A zero price clears the counts and buyable amounts, except when limit type
					// "3" is active with a plain price.
					boolean clear = false;
					if(isStar() && isMktPrice()) {
						clear = getPriceProtected() == 0;
					}else {
						clear = (getPrice() == 0 && !isUnlimited());
					}
					if ( clear ) {
						getAccDisModel().clearCount(getAccDisModel().getRoot());
						getAccDisModel().clearCanBuy(getAccDisModel().getRoot());
					} else {
						if (getCountStg().getRaw().equals("5")){
							// This divides by the price already pushed to the account model, which
							// is the protected price in protected market mode. A zero price reaches
							// here only under limit type "3" and gives a count of 0.
							setCount(getAccDisModel().getPrice() != 0 ? (long) (getMoney() / getAccDisModel().getPrice()) / getUnit() * getUnit() / getCvt() : 0);
						}else {
							calCountDistribution();
						}
					}
				}
    		});
    }
    
    /**
     * Same money-to-count formula as strategy "5" in onCountStgChange; when the price used is 0,
     * the count keeps its old value.
     */
    private void onMoneyChange() {
		if(isStar() && isMktPrice()) {
			if (getPriceProtected() != 0)
				setCount((long)(getMoney() / getPriceProtected()) / getUnit() * getUnit() / getCvt());
		} else {
			if(getPrice() != 0)
				setCount((long)(getMoney() / getPrice()) / getUnit() * getUnit() / getCvt());
		}
    }

    private void onCountPerChange() {
        calCountDistribution();
    }
    
    /**
     * Copies the model's effective security account count into its custom count after the filter
     * changes.
     */
    private void onAccFilterStgChange() {
        getAccDisModel().setAccFilterStg(getAccFilterStg().getRaw());
        getAccDisModel().setCustomSecAccCount(getAccDisModel().getEffectiveSecAccCount());
    }
    
    /**
     * Without a valid ref, counts are cleared and an error is logged. Otherwise the allocated
     * total is written back to count only for strategies 2, 3 and 4. That write runs
     * onCountChange, which allocates again; the loop ends once the total stops changing, because a
     * long property fires only on a new value.
     */
    protected void calCountDistribution() {
    	if( !isValidRef() ) {
    		getAccDisModel().clearCount(getAccDisModel().getRoot());
    		logger.error("港股取不到静态行情");
    		return ;
    	}
		long total = getAccDisModel().allocateCount();
        if ( setCaledCount() ) setCount(total);
    }
    
    /** 
     * 选择标的物、或买卖方向、限价变化时：<br>
     * 	重新计算可买可卖并筛选账号
     * */
    public void filterAcc() {
        // Without a valid ref, the ref is cleared and the buy and sell amounts are reset, but the
        // filter still runs so the tree reflects the empty state.
        if ( !isValidRef() ) {
        	getAccDisModel().setRefItem(null);
        	getAccDisModel().clearCanBuySell(getAccDisModel().getRoot());
        	getAccDisModel().filterAcc();
        	return ;
        }
        getAccDisModel().setRefItem(getValidRef());
        
        // Buy and sell amounts are recomputed before filtering, so the filter works on values for
        // the current ref and price.
        getAccDisModel().calAccountCanBuy();
        getAccDisModel().calAccountCanSell();
        getAccDisModel().filterAcc();
    }
    
    /**
     * 修改数量单位；<br>
     * 沪市债券的数量换算比例为 10，其余为 1
     */
    protected void changeQuantityUnit() {
        // Without a valid ref, the unit falls back to 100 and the convert factor is left as it
        // was.
        if ( isValidRef() ) {
        	getAccDisModel().setUnit(mktItem.getRefItem().getBuyUnit());
        	setCvt();
        } else {
        	getAccDisModel().setUnit(100);
        }
    }
    
    public IntegerProperty buyProperty() {
		return this.buy;
	}
    
	public int getBuy() {
		return buyProperty().get();
	}
	
	public void setBuy(int buy) {
		buyProperty().set(buy);
	}
	
	public ObjectProperty<MxNode> countStgProperty() {
		return this.countStg;
	}
	
	public MxNode getCountStg() {
		return countStgProperty().get();
	}
	
	public void setCountStg(MxNode countStg) {
		countStgProperty().set(countStg);
	}

    
	/**
	 * 逐笔提交港股委托
	 */
	public synchronized Result submit(TreeItem<CcsAccountDistribution> root) {
		Result result = new Result();
		for (NewCcsSingleEntrust en: this.getEntrustList(true)) {
			try {
				// Orders are sent only while the instruction property holds a value; with null,
				// every entrust is skipped and nothing is recorded for it.
				if(instruction.get()!=null){
					hkOrder(en);
					result.operate(true);
				}
			} catch (MException e) {
				result.operate(false);
				result.getReason().append("\n提交错误：").append(e.getCode()).append("：").append(e.getMessage());
				logger.error("港股委托提交出错" + e.getCode() + e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * For each entrust, sends one execute-task request with a single TaskArgument that carries the
	 * cash and security account ids, the instrument, quantity, price and side. It then records a
	 * task log against the workflow, using the first task node whose name contains 执行 and which
	 * permits the execute action.
	 */
	public synchronized Result submit(ObSimpleInstruction ins) {
		Result result = new Result();
		for (NewCcsSingleEntrust en: this.getEntrustList(true)) {
			try {
				ExecuteTaskReq req = new ExecuteTaskReq();
				req.setInstructionId(ins.getId());
				ExecTask execTask = new ExecTask();
				req.setInstructionId(ins.getId());
				execTask.setInstructionId(ins.getId());

				// The ref item key is the instruction's security type followed by its market;
				// market and code are passed as well.
				RefItem refItem = refMng.getItem(instruction.get().getSecType()+instruction.get().getSecMarket(),
						instruction.get().getSecMarket(),instruction.get().getSecurityCode());
				TaskArgument taskArg = new TaskArgument();
				taskArg.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
				taskArg.setType("type.googleapis.com/proto.instruction.TaskArgument");
				AccountId accountId = new AccountId();
				accountId.setCashAccntId(en.getAcc());
				accountId.setSecAccntId(en.getSecAcc());
				taskArg.setAccountId(accountId);

				// applId, market indicator, security group and sub type are set on the instrument
				// taken from the instruction's order detail before it is attached to the argument.
				Instrument instrument = ins.getOrderDetail().getInstrument();
				instrument.setApplId("910");
				instrument.setMarketIndicator("COMMON_STOCK");
				instrument.setSecurityGroup(refItem.getLevelInfo());
				instrument.setSecuritySubType(refItem.getSubSecurityType());
				taskArg.setInstrument(instrument);
				// Match type is looked up from the ref item's transfer method code.
				taskArg.setMatchType(MatchType.getMatchTypeByRefKey(refItem.getTransferMethodCode()).getValue());
				taskArg.setOrderQty(en.getQuantity());
				taskArg.setPrice(en.getPrice());
				List<TaskArgument> args = new ArrayList<>(4);
				args.add(taskArg);
				execTask.setArgument(args);
				// The side comes from the instruction held in this model, not from the panel's buy
				// property.
				taskArg.setSide(Side.get(instruction.get().getSide()));
				req.getTask().add(execTask);
				insApi.execInstructionTask(req);

				result.operate(true);

				// The log is built only after execInstructionTask returns; when that call throws,
				// no log is written and the failure is recorded instead.
				TaskLog log = new TaskLog();
				log.setWorkflowId(instruction.get().getEntryId());
				log.setOpUser(baseHttpApi.getBaseApi().getUserId());
				log.setOperate(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId);
				List<WorkflowTask> workflowTasks = instruction.get().getWorkflowTasks();
				// When no node matches, the log is recorded without a node id or name.
				for(WorkflowTask workflowTask : workflowTasks){
					Node node = workflowTask.getNode();
					if(node.getNodeName().contains("执行") &&
							node.getPermissibleList().contains(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId)){
						log.setNodeId(node.getNodeId());
						log.setNodeName(node.getNodeName());
						break;
					}
				}
				//记录执行日志
				workflowApi.recordTaskLog(log);

			} catch (MException e) {
				result.operate(false);
				result.getReason().append("\n执行错误：").append(e.getCode()).append("：").append(e.getMessage());
				logger.error("港股指令执行出错" + e.getCode() + e.getMessage(), e);
			}
		}
		return result;
	}


	/**
	 * Maps one entrust to a NewOrdersSingle. Instrument fields are filled only when a valid ref
	 * exists; the side comes from the panel's buy code; time in force comes from the tif node's
	 * raw value; account is the fund account's parent id; and the trade platform is its counter
	 * id.
	 */
	private void hkOrder(NewCcsSingleEntrust en) throws MException {
		NewOrdersSingle order = new NewOrdersSingle();
		order.setOpUser(baseHttpApi.getHttpOpUser());
		Instrument inst = new Instrument();
		if(this.getValidRef() != null){
			inst.setSecurityId(en.getSec());
			inst.setMarket(this.getValidRef().getMarket());
			inst.setMarketGroup(MarketUtils.getMarketGroup(this.getValidRef().getMarket()));
			inst.setSecurityType(en.getSecType());
			inst.setSymbol(this.getValidRef().getName());
		}
		order.setExtCashAccntId(en.getAcc());
		order.setExtSecAccntId(en.getSecAcc());
		order.setInvestorId(en.getInvestorId());
		order.setAccount(en.getFundAccount().getParentId());
		order.setInstrument(inst);
		order.setSide(this.getBuy());
		order.setOrderQty(en.getQuantity());
		order.setOrdType(en.getOrderType()+"");
		order.setPrice(en.getPrice());
		order.setTif(Integer.valueOf(this.getTif().getRaw()));
		order.setTradePlatformId(en.getFundAccount().getCounterId());
		this.api.newOrdersSingle(order);
	}

	public synchronized ObservableList<Boolean> newSubmit(TreeItem<CcsAccountDistribution> root) {
		return FxUtils.newList();
	}
    
    private void hkNewOrder(CcsSingleEntrust en) throws MException {
        NewOrdersSingle order = new NewOrdersSingle();
        this.api.newOrdersSingle(order);
    }

	/**
	 * 指令提交接口
	 * @return
	 * @throws MException
	 */
	public synchronized Result submitAdvice() throws MException {
		final Result result = new Result();
		for (NewInstructionReq req : this.getOrderAdvices()) {
			try {
				OpStatus status = this.insApi.newInstruction(req);
				InstructionSubmitResult submitResult = new InstructionSubmitResult();
				submitResult.setInstructionId(status.getData());
				submitResult.setReason(status.getReason());

				result.operate(true);
			} catch (MException e) {
				result.operate(false);
				result.getReason().append("\n提交错误：").append(e.getCode()).append("：").append(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 生成委托指令
	 * @return
	 */
	public List<NewInstructionReq> getOrderAdvices() throws MException{
		final List<NewInstructionReq> adviceList  = new LinkedList<>();
		for (TreeItem<CcsAccountDistribution> acc : this.accTreeModel.getRoot().getChildren().filtered(ad ->ad.getValue().isSelected())) {
			WorkflowTemplate workflowTemplate = workFlowAccountMap.get(acc.getValue().getAcc().getInvestId());
			if(workflowTemplate ==null){
				continue ;
			}
			NewInstructionReq req = new NewInstructionReq();
			Instruction<SimpleDetail> ins = new Instruction<>();
			//指令基本信息
			Instrument instrument = new Instrument();
			SimpleDetail detail = new SimpleDetail();

			ins.setName(mktItem.getRefItem().getName());
			ins.setType("SimpleDetail");
			//流程模板信息
			ins.setFlowAttrId(workflowTemplate.getInstanceId());
			//产品id
			ins.setProductId(acc.getValue().getAcc().getProductId());

			// A template node flag counts as set only when its value is exactly "1".
			if ("1".equals(workflowTemplate.getNode().getFrozenCapital())) {
				ins.setDoFreezeCash();
			}

			if ("1".equals(workflowTemplate.getNode().getFrozenVouchers())) {
				ins.setDoFreezeSec();
			}

			if ("1".equals(workflowTemplate.getNode().getFastApprove())) {
				ins.setDoAutoApprove();
			}

			ins.setDoRiskCheck();

			detail.setType("type.googleapis.com/proto.instruction.SimpleDetail");
			detail.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
			detail.setTif(TimeInForce.getValue(Integer.valueOf(this.getTif().getRaw())));
			
			instrument.setSecurityId(mktItem.getRefItem().getCode());
			instrument.setSymbol(mktItem.getRefItem().getName());

			instrument.setMarketGroup(MarketUtils.findMarketGrp(mktItem.getRefItem().getMarket()));
			instrument.setMarket(mktItem.getRefItem().getMarket());
			instrument.setApplId("910");

			instrument.setSecurityType(mktItem.getRefItem().getType());
			instrument.setCurrencyId("HKD"); //港股以港币计价
			instrument.setSecurityGroup(mktItem.getRefItem().getLevelInfo());
			instrument.setSecuritySubType(mktItem.getRefItem().getSubSecurityType());
			detail.setInstrument(instrument);
			// Sides 49, 50 and 53 map to buy, sell and short sell; any other code leaves the side
			// unset.
			if(this.buy.get() == 49){
				detail.setSide(Side.SIDE_BUY);
			}else if(this.buy.get() == 50){
				detail.setSide(Side.SIDE_SELL);
			}else if(this.buy.get() == 53)
			{detail.setSide(Side.SIDE_SELL_SHORT);}

			// Limit orders ("50") use the panel price with the limited type as restriction; type
			// "3" replaces that price with the up limit for buys or the down limit otherwise.
			// Market orders ("49") carry the last price.
			if ("50".equals(getPriceStg().getRaw())) {
				detail.setOrdType(OrdType.ORD_TYPE_LIMIT);
				detail.setPriceRestriction(Integer.valueOf(this.getPriceTypeLimitedStg().getRaw()));
				detail.setPrice(this.getPrice());

				if ("3".equals(this.getPriceTypeLimitedStg().getRaw())) {
					detail.setPrice(this.isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
				}
			} else if ("49".equals(getPriceStg().getRaw())) {
				detail.setOrdType(OrdType.ORD_TYPE_MARKET);
				detail.setPrice(mktItem.getNowPrice());
			}
			
			//添加账号信息
			List<AccntSecInfo> list = new ArrayList<>();
			// Children with a zero count are left out, so an account whose children all have zero
			// counts still gets a request, with an empty account list.
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount()!=0)) {
				AccntSecInfo accntSecInfo = new AccntSecInfo();
				AccountId accountID = new AccountId();
				accountID.setCashAccntId(acc.getValue().getAcc().getNewCashAccntId());
				accountID.setSecAccntId(secAcc.getValue().getSecAcc().getExtSecAccntId());
				accntSecInfo.setAccountId(accountID);
				accntSecInfo.setOrderQty(secAcc.getValue().getCount());
				// Amount is count times the detail price, e.g. 2000 shares at 3.5 give 7000.
				accntSecInfo.setOrderAmount(secAcc.getValue().getCount() * detail.getPrice());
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
	 * True only for code 49; 50 and 53 both count as not buying.
	 */
	private boolean isBuy(){
		if (buy.get() == 49){
			return true;
		}
		return false;
	}
    
    public final ObjectProperty<MxNode> distStgProperty() {
        return this.distStg;
    }
    
    public final MxNode getDistStg() {
        return distStgProperty().get();
    }
    
    public final void setDistStg(final MxNode distStg) {
        distStgProperty().set(distStg);
    }

    /**
     * Looks up the side node's child keyed by the buy code as a string, e.g. "49", and returns
     * that child's raw value.
     */
    public String getDirection() {
		return sideNode.get().getNode(getBuy()+"").getRaw();
    }

	/**
	 * Limit pricing is strategy "50".
	 */
	public boolean isLimitPrice() {
		if (getPriceStg() == null) return false;
		return getPriceStg().is(Integer.toString(50));
    }
	
	/**
	 * Shanghai (XSHG) and Shenzhen (XSHE) securities get their own market price options; with no
	 * valid ref, or any other market such as XHKG, the node falls back to the single option "0".
	 */
	protected void changeMarketPriceType() {
		
		MxNode node = getPriceTypeMktStg();
		if (node == null) return;
		
		if (!isValidRef()) {
			initMarketType(node);
		} else if (mktItem.getRefItem().getMarket().equals("XSHG")) {
			shMarket(node);
		} else if (mktItem.getRefItem().getMarket().equals("XSHE")) {
			szMarket(node);
		} else {
			initMarketType(node);
		}
		
	}
	
	/**
	 * Rebuilds the options to exactly "49" and "50". Setting the same node object back does not
	 * notify priceStg listeners, because the property fires only when the reference changes.
	 */
	private void changePriceStg() {
		MxNode node = getPriceStg();
		if (node == null) return;
		node.getNodes().clear();
		node.addNode("49");
		node.addNode("50");
		setPriceStg(node);
	}
	
	/**
	 * True only when mktItem has a valid ref and its code starts with 688; this switches pricing
	 * to the protected price.
	 */
	public boolean isStar() {
		if (mktItem.isValidRef() && mktItem.getRefItem().getCode().startsWith("688")) {
			return true;
		}
		return false;
	}

	/**
	 * Raw "4" becomes "3" and other raw values are kept. In onBsChange the same node object is set
	 * back, so the countStg listener does not fire from this call.
	 */
	protected void countStgBuy(final MxNode node) {
		if (node == null) return;
		String oldNodeRaw = node.getRaw();
		node.removeOthers("1");
		node.setRaw(oldNodeRaw.equals("4") ? "3" : oldNodeRaw);
		setCountStg(node);
	}
	
	/**
	 * Mirror of countStgBuy: raw "3" becomes "4" and other raw values are kept.
	 */
	protected void countStgSell(MxNode node) {
		if (node == null) return;
		String oldNodeRaw = node.getRaw();
		node.removeOthers("1");
		node.setRaw(oldNodeRaw.equals("3") ? "4" : oldNodeRaw);
		setCountStg(node);
	}
	
	/**
	 * When the raw value is "3", the node goes through removeOthers("1"); otherwise option "3" is
	 * removed.
	 */
	protected void distStgBuy(MxNode node) {
		if (node.getRaw().equals("3")) {
			node.removeOthers("1");
		} else {
			node.removeNode("3");
		}
	}
	
	/**
	 * Leaves the distribution node as it is for non-buy sides.
	 */
	protected void distStgSell(MxNode node) {
		return;
	}
	
	public DoubleProperty countPerProperty() {
		return this.countPer;
	}
	
	public double getCountPer() {
		return countPerProperty().get();
	}
	
	public void setCountPer(double countPer) {
		countPerProperty().set(countPer);
	}
	
	public DoubleProperty moneyProperty() {
		return this.money;
	}
	
	public double getMoney() {
		return moneyProperty().get();
	}
	
	public void setMoney(double money) {
		moneyProperty().set(money);
	}
	
	/**
	 * A ref counts as valid only when it exists and its type is non-empty; most price, count and
	 * order paths check this first.
	 */
	public boolean isValidRef() {
		if ( mktItem.getRefItem() == null ) return false;
		if ( mktItem.getRefItem().getType().isEmpty() ) return false;
		return true;
	}
	
	/**
	 * Same rule as isValidRef, returning the ref itself or null.
	 */
	public RefItem getValidRef() {
		RefItem item = mktItem.getRefItem();
		if ( item != null && ! item.getType().isEmpty() ) {
			return item;
		}
		return null;
	}
	
	/**
	 * Unit comes from the account model; changeQuantityUnit sets it from the ref's buy unit or
	 * from 100.
	 */
	private int getUnit() {
		return getAccDisModel().getUnit();
	}
	
	protected int getCvt() {
		return getAccDisModel().getUnitConvert();
	}
	
	/**
	 * Factor 10 for Shanghai bonds and repos, 1 otherwise; count formulas divide by it.
	 */
	private void setCvt() {
		getAccDisModel().setUnitConvert(isSHbond() ? 10 : 1);
	}
	
	/**
	 * 判断是否为沪市债券（含回购）
	 * @return true or false
	 */
	public boolean isSHbond() {
		if ( ! isValidRef() ) {
			return false;
		}
		if ( isBond() && mktItem.getRefItem().getMarket().equals("XSHG")) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断当前标的是否为质押式回购
	 * @return true or false
	 */
	public boolean isReverseRepo() {
		if ( ! isValidRef() ) {
			return false;
		}
		if ( getValidRef().getType().equals("REPO") ) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断当前标的为债券
	 * @return true or false 
	 */
	public boolean isBond() {
		if ( ! isValidRef() ) {
			return false;
		}
		if ( getValidRef().getType().equals("BOND") || getValidRef().getType().equals("REPO") ) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断当前标的为股票
	 * @return true or false
	 */
	public boolean isStock() {
		if ( ! isValidRef() ) {
			return false;
		}
		if ( getValidRef().getType().equals("STOCK") ) {
			return true;
		}
		return false;
	}

	/**
	 * 判断当前标的是否为基金
	 * @return true or false
	 */
	public boolean isFund() {
		if ( ! isValidRef() ) {
			return false;
		}
		if ( getValidRef().getType().equals("FUND") ) {
			return true;
		}
		return false;
	}

	/**
	 * True for count strategies "2", "3" and "4"; only these let calCountDistribution write the
	 * allocated total back to count.
	 */
	private boolean setCaledCount() {
		if ( ! ( getCountStg().getRaw().equals("4") || getCountStg().getRaw().equals("3") || getCountStg().getRaw().equals("2")) ) return false;
		return true;
	}

	/**
	 * 判断数量策略是否为 4 或 1
	 * @return true or false
	 */
	protected boolean isCountOrSell() {
		if ( ! ( getCountStg().getRaw().equals("4") || getCountStg().getRaw().equals("1")) ) return false;
		return true;
	}

	/**
	 * On a buy (49), count, limit and distribution nodes take their buy forms; any other side
	 * takes the sell forms. The offer way options are then adjusted, market or protected prices
	 * re-read for the new side, and accounts filtered only while the model is active.
	 */
	protected void onBsChange() {
		MxNode nodeCountStg = getCountStg();
		MxNode nodeDistStg = getDistStg();
		if (49 == getBuy()) {
			countStgBuy(nodeCountStg);
			limitStgBuy(getPriceTypeLimitedStg());
			distStgBuy(nodeDistStg);
		} else {
			countStgSell(nodeCountStg);
			limitStgSell(getPriceTypeLimitedStg());
			distStgSell(nodeDistStg);
		}
		initOfferWay(getOfferWay(),49 == getBuy());
		if (isMktPrice() && isValidRef()) {
			setPrice(49 == getBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
		}
		if (isStar() && isMktPrice()){
			setPrice(getPriceProtected());
		}
		if ( getAccDisModel().isActive() ) {
			filterAcc();
		}
	}

	/**
	 * Delegates to the entrust factory with the cash and security account ids.
	 */
	public NewCcsSingleEntrust createNewCcsSingle(String acc, String secAcc) {
		return ef.createNewCcsSingle(acc,secAcc);
	}

	public HKCcsAccountDistributionModel getAccDisModel(){
		return this.accTreeModel;
	}
    
    public final StringProperty securityProperty() {
		return this.security;
	}
	
	public final String getSecurity() {
		return securityProperty().get();
	}
	
	public final void setSecurity(final String security) {
		securityProperty().set(security);
	}

	
	// 绑定到委托面板-名称
	public final StringProperty nameProperty() {
		return this.name;
	}
	
	public final String getName() {
		return nameProperty().get();
	}
	
	public final void setName(final String name) {
		nameProperty().set(name);
	}
    
	public DoubleProperty priceProperty() {
        return this.price;
    }
    
    public double getPrice() {
        return priceProperty().get();
    }
    
    public void setPrice(double price) {
        priceProperty().set(price);
    }
    
    public ObjectProperty<MxNode> priceStgProperty() {
		return this.priceStg;
	}
    
	public MxNode getPriceStg() {
		return priceStgProperty().get();
	}
	
	public void setPriceStg(MxNode priceStg) {
		priceStgProperty().set(priceStg);
	}
	
	public LongProperty countProperty() {
		return this.count;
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
    
    public void setPstAcct(String secAcc, String mkt) {
        getAccDisModel().clearSelect();
        getAccDisModel().selectSecAcc(secAcc, mkt);
    }
    
    public void setPresetPstAcct(String secAcc, String mkt) {
        getAccDisModel().selectSecAcc(secAcc, mkt);
    }
    
    /**
     * Replaces the tree model; bindings and listeners made in init() stay on the previous model.
     */
    protected void setAccDistModel(HKCcsAccountDistributionModel accDistModel) {
    	this.accTreeModel = accDistModel;
    }
	
    /**
     * Makes one entrust per selected security account with a non-zero count under each selected
     * fund account, filled from the tree node, the ref item and the panel. Requires mktItem to
     * hold a ref, since ref fields are read without a check.
     */
    public List<NewCcsSingleEntrust> getEntrustList(boolean isOrder) {
        List<NewCcsSingleEntrust> enList = new LinkedList<>();
    	for (TreeItem<CcsAccountDistribution> acc : getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
    		for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount()!=0)) {
				// Created with the external account id; the cash account is later replaced by the
				// new cash account id from the same fund account.
				NewCcsSingleEntrust en = createNewCcsSingle(acc.getValue().getAcc().getExtAccntId(),secAcc.getValue().getSecAcc().getExtSecAccntId());
				//资金账号
				en.setFundAccount(acc.getValue().getAcc());
				//股东账号
				en.setSecAccount(secAcc.getValue().getSecAcc());
				//投资者
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				//投资者股东信息
				en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());
				//数量
				en.setQuantity(secAcc.getValue().getCount());
				//账户可售
				en.setCanSell(secAcc.getValue().getCanSell());
				//基金账号
				en.setFundAccount(acc.getValue().getAcc());

				en.setLevelInfo(mktItem.getRefItem().getLevelInfo());
				en.setMatchType(mktItem.getRefItem().getTransferMethodCode());
				en.setSecSubType(mktItem.getRefItem().getSubSecurityType());

				if (acc.getValue().getAcc() == null) {
					en.setInvestorId("");
					en.getFundAccount().setParentId("");
				}
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.getFundAccount().setParentId(acc.getValue().getAcc().getParentId());
				// 详单，入账资金账号
				en.setAcc(acc.getValue().getAcc().getNewCashAccntId());
				// 详单，市场类型
				en.setMarketIndicate("COMMON_STOCK");

				// 详单，应用编号
				en.setApplId("800");

				// Side is the buy code as text, e.g. "49".
				en.setSide(buy.get()+"");

				//详单，数量
				long count = secAcc.getValue().getCount();
				en.setQuantity(count);
				en.setCanSell(secAcc.getValue().getCanSell());

				// 详单，市场信息
				if ("".equals(mktItem.getRefItem().getMarket())) {
					en.setMarket(this.getMarket().getRaw());
				}else {
					en.setMarket(mktItem.getRefItem().getMarket());
				}
				en.setSecType(mktItem.getRefItem().getType());

				// 详单，价格方式
				en.setOrderType(50);
				// Only limit orders carry the panel price; any other strategy sends order type 49
				// with no price set here.
				if ("50".equals(getPriceStg().getRaw())) {
					en.setOrderType(50);
					en.setPrice(getPrice());
				}else{
					en.setOrderType(49);
				}
				if ("".equals(mktItem.getRefItem().getCode())) {	// 单独询价 时
					en.setSec(getSecurity());
				} else {	// 正常委托时
					en.setSec(mktItem.getRefItem().getCode());
				}
				en.setSecName(mktItem.getRefItem().getName());

				enList.add(en);
    		} 
    	} 
        return enList;
    }

	/**
	 * 设置工作流模板
	 * 每个账户设置一个模板
	 */
	public Boolean setWorkFlow() {
		NeeqSelectWorkflowDialog workflowObj = null;
		boolean hasWorkflow = false;
		if (!"1".equals(this.getAccDisModel().getInstructType()) &&
				!"0".equals(this.getAccDisModel().getInstructType())) {
			return true;
		}

		for (TreeItem<CcsAccountDistribution> acc : this.getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
			GetWorkflowTemplateReq getWorkflowReq = new GetWorkflowTemplateReq();
			getWorkflowReq.setOrg(this.baseApi.getPartyId());
			getWorkflowReq.setUserId(this.baseApi.getUserId());
			getWorkflowReq.setPostId(this.baseApi.getPostId());
			getWorkflowReq.setObjType("2");
			getWorkflowReq.setObjId(acc.getValue().getAcc().getProductId());
			getWorkflowReq.setAccntId(acc.getValue().getAcc().getParentId());
			//资产类别
			getWorkflowReq.setAssetClass("1");
			getWorkflowReq.setMarket(this.mktItem.getRefItem().getMarket());
			getWorkflowReq.setSecurityId(this.mktItem.getRefItem().getCode());
			getWorkflowReq.setSecurityType(this.mktItem.getRefItem().getType());
			// Only code 49 asks for buy templates; 50 and 53 both ask for sell templates.
			getWorkflowReq.setBusinessType(this.buy.get() == 49 ? WorkflowBusinessType.TYPE_BUY.getCode() : WorkflowBusinessType.TYPE_SELL.getCode());
			try {
				GetWorkflowTemplateResp getWorkflowResp = this.workflowTemplateApi.getWorkflowTemplate(getWorkflowReq);

				if (getWorkflowResp.getList() == null || getWorkflowResp.getList().size() == 0) {
					continue;
				}
				//按照指令类型筛选模板
				List<WorkflowTemplate> pick = getWorkflowResp.getList().stream().filter(
								item -> this.getAccDisModel().getInstructType().equals(item.getNode().getOrderType()))
						.collect(Collectors.toList());
				// An account whose templates do not match the instruction type is skipped. For an
				// account that does match, only the matching templates are stored.
				if (pick.size() == 0) {
					continue;
				}
				// The dialog object is created on the first match and used as the collector even
				// when it is never shown.
				if(workflowObj ==null ){
					hasWorkflow = true;
					workflowObj = this.of.create(NeeqSelectWorkflowDialog.class);
				}
				workflowObj.getMap().put(acc.getValue().getAcc().getInvestId(),pick);
			} catch (MException e) {
				this.alert.alert(Alert.AlertType.ERROR, "查询 指令流模板失败" + e.getMessage());
				return false;
			}


		}
		if(!hasWorkflow){
			this.alert.alert(Alert.AlertType.ERROR, "请您重新设置指令流,无符合条件的指令流");
			return false ;
		}

		//如果只有一个，则不弹框
		if (workflowObj.getMap().size() != 1) {
			// The dialog is created and initialised before launch; OK replaces workFlowAccountMap
			// with its choices, and any other button returns false.
			MxDialog workflowDialog = this.df.create(workflowObj, "已匹配指令流选择");
			workflowObj.init(this.getAccDisModel().getInstructType());
			if (workflowDialog.launch() == ButtonType.OK) {
				Map<String, WorkflowTemplate> orderMap = workflowObj.getOrderMap();
				setWorkFlowAccountMap(orderMap);
			} else {
				return false;
			}
		} else {
			try {
				// With one investor, that investor's first matching template is used without
				// asking.
				String key = String.class.cast(workflowObj.getMap().keySet().toArray()[0]);
				Map<String, WorkflowTemplate> orderMap = new HashMap<>();
				orderMap.put(key, workflowObj.getMap().get(key).get(0));
				setWorkFlowAccountMap(orderMap);
			} catch (Exception e) {
				this.alert.alert(Alert.AlertType.ERROR,"指令流设置错误");
				return false;
			}
		}
		return true;
	}

	/**
     * 账户绑定的指令流指定
     * @param fundAcc
     * @return
     */
    public WorkFlowDescriptor getWorkFlowByFundAccount(FundAccount fundAcc){
		return this.instrAccModel.getWorkflow(fundAcc.getParentId());
    }

	/**
	 * 是否自动拆单
	 * @return
	 */
	public BooleanProperty autoSliceProperty() {
		return this.autoSlice;
	}
	
	public boolean isAutoSlice() {
		return autoSliceProperty().get();
	}
	
	public void setAutoSlice(boolean autoSlice) {
		autoSliceProperty().set(autoSlice);
	}
	
	/**
	 * 拆单数量
	 * @return
	 */
	public LongProperty sliceSizeProperty() {
		return this.sliceSize;
	}
	
	public long getSliceSize() {
		return sliceSizeProperty().get();
	}
	
	public void setSliceSize(long sliceSize) {
		sliceSizeProperty().set(sliceSize);
	}
	
	/**
	 * filtered returns a live FilteredList view over the children, so later selection changes show
	 * up in the returned list.
	 */
	public List<TreeItem<CcsAccountDistribution>> getSelectedItems(TreeItem<CcsAccountDistribution> tree) {
		return tree.getChildren().filtered(ad -> ad.getValue().isSelected());
	}

	/**
	 * Same live view, keeping only selected children with a non-zero count.
	 */
	public List<TreeItem<CcsAccountDistribution>> getNoZeroItems(TreeItem<CcsAccountDistribution> tree) {
		return tree.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount()!=0);
	}
	
	/**
	 * Tree build errors are logged and swallowed, so the caller gets no signal that the tree is
	 * missing.
	 */
	public void create(String instructType) {
		getAccDisModel().setInstructPanelType(instructType);
 		try {
			getAccDisModel().create();
		} catch (MException | Exception e) {
			logger.error("创建账号树出错", e);
		}
	}
	
	public ObjectProperty<MxNode> priceTypeLimitedStgProperty() {
    	return this.priceTypeLimitedStg;
    }
    
    public MxNode getPriceTypeLimitedStg() {
    	return priceTypeLimitedStgProperty().get();
    }
    
    public void setPriceTypeLimitedStg(MxNode priceTypeLimitedStg) {
    	priceTypeLimitedStgProperty().set(priceTypeLimitedStg);
    }
    
    public ObjectProperty<MxNode> priceTypeMktStgProperty() {
    	return this.priceTypeMktStg;
    }
    
    public MxNode getPriceTypeMktStg() {
    	return priceTypeMktStgProperty().get();
    }
    
    public void setPriceTypeMktStg(MxNode priceTypeMktStg) {
    	priceTypeMktStgProperty().set(priceTypeMktStg);
    }
    
    public ObjectProperty<MxNode> priceTypeBidAskStgProperty() {
		return this.priceTypeBidAskStg;
	}
    
    public MxNode getPriceTypeBidAskStg() {
		return priceTypeBidAskStgProperty().get();
	}
    
    public void setPriceTypeBidAskStg(MxNode priceTypeBidAskStg) {
    	priceTypeBidAskStgProperty().set(priceTypeBidAskStg);
    }
    
    /**
     * True only for limited type "3" under limit pricing; onPriceChange then accepts a zero price
     * without clearing counts.
     */
    public boolean isUnlimited() {
    	if ( getPriceTypeLimitedStg() == null || ! isLimitPrice() ) return false;
    	return getPriceTypeLimitedStg().is("3");
    }
    
    public boolean isSpecify() {
    	if ( getPriceTypeLimitedStg() == null || ! isLimitPrice() ) return false;
    	return getPriceTypeLimitedStg().is("2");
    }
    
    public boolean isAfterHours() {
		if (getPriceStg() == null) return false;
		return getPriceStg().is("99");
	}
    
    public boolean isUpLimit() {
    	if ( getPriceTypeLimitedStg() == null || ! isLimitPrice() ) return false;
    	return getPriceTypeLimitedStg().is("1");
    }
    
    public boolean isDownLimit() {
    	if ( getPriceTypeLimitedStg() == null || ! isLimitPrice() ) return false;
    	return getPriceTypeLimitedStg().is("4");
    }
    
    /**
     * Adds option "1" for buys and always leaves the raw value at "2".
     */
    private void limitStgBuy(MxNode node) {
		if (node == null) return;

		String oldNodeRaw = node.getRaw();
		node.removeOthers("2");
		node.addNode("1");
		node.setRaw(oldNodeRaw.equals("4") ? "1" : oldNodeRaw);
		node.setRaw("2");
		setPriceTypeLimitedStg(node);
	}
	
	/**
	 * Adds option "4" for sells and always leaves the raw value at "2".
	 */
	private void limitStgSell(MxNode node) {
		if (node == null) return;
		String oldNodeRaw = node.getRaw();
		node.removeOthers("2");
		node.addNode("4");
		node.setRaw(oldNodeRaw.equals("1") ? "4" : oldNodeRaw);
		node.setRaw("2");
		setPriceTypeLimitedStg(node);
	}
	
	/**
	 * Positive gears read buy levels and negative gears read sell levels in setBidAskPrice; gear 0
	 * reads no level and falls back to the last or close price.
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
	 * Buys lose option "2" and other sides get it back.
	 */
	private void initOfferWay(MxNode node, boolean isBuy) {
		if (isBuy) {
			node.removeNode("2");
		}else {
			node.addNode("2");
		}
	}
	
	/**
	 * Leaves the single option "0" selected.
	 */
	private MxNode initMarketType(MxNode node) {
    	node.addNode("0");
		node.removeOthers("0");
		node.setRaw("0");
		setPriceTypeMktStg(node);
		return node;
	}
	
	/**
	 * Shanghai options are SH1 and SH2, plus SH3 and SH4 for codes starting with 688; SH1 is
	 * selected.
	 */
	private MxNode shMarket(MxNode node) {
		node.addNode("0");			// 特殊
		node.removeOthers("0");
		node.addNode("SH1");
		node.addNode("SH2");
		if(isStar()){
			node.addNode("SH3");
			node.addNode("SH4");
		}
		node.removeNode("0");		// 特殊
		node.setRaw("SH1");
		setPriceTypeMktStg(node);
		return node;
	}
	
	/**
	 * Shenzhen options are SZ1 to SZ5, with SZ1 selected.
	 */
	private MxNode szMarket(MxNode node) {
		node.addNode("0");			// 特殊
		node.removeOthers("0");
		node.addNode("SZ1");
		node.addNode("SZ2");
		node.addNode("SZ3");
		node.addNode("SZ4");
		node.addNode("SZ5");
		node.removeNode("0");		// 特殊
		node.setRaw("SZ1");
		setPriceTypeMktStg(node);
		return node;
	}
	
	/**
	 * Price strategy tests: "49" is market pricing here, "0" reads bid or ask levels and "99"
	 * takes the last or close price.
	 */
	public boolean isMktPrice() {
    	if ( getPriceStg() == null) return false;
    	return getPriceStg().is("49");
    }
    
    public boolean isBidAskPrice() {
    	if ( getPriceStg() == null) return false;
    	return getPriceStg().is("0");
    }
    
    public boolean isAfterHoursPrice() {
    	if ( getPriceStg() == null) return false;
    	return getPriceStg().is("99");
	}

    /**
	 * 提交审批
	 * @param instruction
	 * @return
	 * @throws MException
	 */
	public ObservableList<Boolean> submitApprove(cms.tmx.entity.trade.instruction.Instruction instruction) throws MException {
		return FxUtils.newList();
    }
	
	/**
	 * 指令的执行接口
	 * @param instruction
	 * @throws MException
	 */
	public void execute(cms.tmx.entity.trade.instruction.Instruction instruction) throws MException {
        // Passes the instruction's own postil, not the postil field of this model.
        instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
    }
	
	/**
	 * Sends one risk range request per selected account. An account passes only when the action is
	 * RISK_ACTION_UNDEFINED; otherwise its investor id and every check remark are appended. Any
	 * exception also fails that account and the loop continues.
	 */
	public Result riskRangeCheck() {
		Result res = new Result();
		for (TreeItem<CcsAccountDistribution> acc : this.getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
			try {
				PUnifyRiskService.InstructionRiskCheckReq.Builder insB = PUnifyRiskService.InstructionRiskCheckReq.newBuilder();
				PUnifyRiskService.InstructionRiskCheckInfo.Builder infoB = PUnifyRiskService.InstructionRiskCheckInfo.newBuilder();
				infoB.setPartyId(this.baseApi.getPartyId());
				infoB.setProductId(acc.getValue().getAcc().getProductId());
				infoB.setExtAccntId(acc.getValue().getAcc().getParentId());
				infoB.setSecurityType(this.mktItem.getRefItem().getType());
				infoB.setMarket(this.mktItem.getRefItem().getMarket());
				infoB.setSecurityId(this.mktItem.getRefItem().getCode());
				//买为49，卖为50
				int side = this.buy.get();
				infoB.setSideValue(side);
				insB.setOpUser(this.baseApi.getOpUser());
				insB.addInstrInfo(infoB.build());
				PUnifyRiskService.InstructionRiskCheckResp resp = this.riskApi.riskRangeCheck(insB.build());
				if (PRiskConstants.Risk_Action.RISK_ACTION_UNDEFINED.equals(resp.getRiskAction())) {
					res.operate(true);
				} else {
					res.operate(false);
					res.getReason().append(acc.getValue().getAcc().getInvestId()).append("风控校验失败");
					for (PUnifyRiskService.InstructionRiskCheckResult checkRes: resp.getCheckResultList()) {
						for (PUnifyRiskService.RiskCheckResult check: checkRes.getRiskcheckresultList()) {
							res.getReason().append(check.getRemark()).append("\n");
						}
					}
				}
			} catch (Exception | MException e) {
				res.operate(false);
				res.getReason().append(acc.getValue().getAcc().getInvestId()).append("调用风控校验出错").append(e.getMessage())
						.append("\n");
			}
		}
		return res;
	}
    
	/**
	 * Tick size by price tier, with each upper bound inclusive: "0.5" gives 0.005, "10.02" gives
	 * 0.02 and "150" gives 0.1. An empty string gives 0.001, and non-numeric text throws
	 * NumberFormatException from Double.valueOf.
	 */
	public double priceUnit(String newV){
		if (("").equals(newV)) {
			return 0.001d;
		} else {
			Double p = Double.valueOf(newV);
			if(p <= 0.25){//0.001
				return 0.001d;
			}else if(0.25 < p && p <= 0.5){// 0.005
				return 0.005d;
			}else if (0.5 < p && p <= 10){// 0.010
				return 0.01d;
			}else if (10 < p && p <= 20){// 0.020
				return 0.02d;
			}else if (20 < p && p <= 100){// 0.050
				return 0.05d;
			}else if (100 < p && p <= 200){//0.100
				return 0.1d;
			}else if (200 < p && p <= 500){// 0.200
				return 0.2d;
			}else if (500 < p && p <= 1000){//0.500
				return 0.5d;
			}else if (1000 < p && p <= 2000){//1.000
				return 1d;
			}else if (2000 < p && p <= 5000){//2.000
				return 2d;
			}else if (5000 < p){//5.000
				return 5d;
			}
			return 0.0d;
		}
	}
	
	public ObjectProperty<ObSimpleInstruction> instructionProperty(){
		return this.instruction;
	}

	public ObSimpleInstruction getInstruction(){
		return instructionProperty().get();
	}

	public void setInstruction(ObSimpleInstruction instruction) {
		instructionProperty().set(instruction);
	}
	    
    public final BooleanProperty normalProperty() {
        return this.normal;
    }
    
    public final boolean isNormal() {
        return normalProperty().get();
    }
    
    public final void setNormal(final boolean normal) {
        normalProperty().set(normal);
    }
    
    public final SimpleBooleanProperty canModifyProperty() {
		return this.canModify;
	}
	
	public final boolean isCanModify() {
		return canModifyProperty().get();
	}
	
	public final void setCanModify(final boolean canModify) {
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
		priceTypeAfterHoursProperty().set(priceTypeAfterHours);
	}

	public DoubleProperty priceProtectedProperty() {
		return this.priceProtected;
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
		return this.offerWay;
	}

	public final MxNode getOfferWay() {
		return this.offerWayProperty().get();
	}

	public final void setOfferWay(final MxNode offerWay) {
		this.offerWayProperty().set(offerWay);
	}

	public final ObjectProperty<MxNode> tifProperty() {
		return this.tif;
	}

	public final MxNode getTif() {
		return this.tifProperty().get();
	}

	public final void setTif(final MxNode tif) {
		this.tifProperty().set(tif);
	}

	public final ObjectProperty<MxNode> marketProperty() {
		return this.market;
	}

	public final MxNode getMarket() {
		return this.marketProperty().get();
	}

	public final void setMarket(final MxNode market) {
		this.marketProperty().set(market);
	}

	public final StringProperty marketStrProperty() {
		return this.marketStr;
	}

	public final String getMarketStr() {
		return this.marketStrProperty().get();
	}

	public final void setMarketStr(final String marketStr) {
		this.marketStrProperty().set(marketStr);
	}

	public Map<String, WorkflowTemplate> getWorkFlowAccountMap() {
		return workFlowAccountMap;
	}

	/**
	 * Replaces the whole map, so templates chosen in an earlier setWorkFlow call are dropped.
	 */
	public void setWorkFlowAccountMap(Map<String, WorkflowTemplate> workFlowAccountMap) {
		this.workFlowAccountMap = workFlowAccountMap;
	}

	@Override
	public SingleEntrust createEntrust(String acc, String secAcc) {
		return null;
	}
}
