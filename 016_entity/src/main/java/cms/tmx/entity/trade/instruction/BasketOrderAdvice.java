/*
 * Holds a basket order instruction as JavaFX properties and converts it to and from the protobuf
 * messages used by the instruction API. submit() splits itemList into packs of at most 150
 * securities and builds and sends one PInstruction.Instruction per pack on the injected
 * ExecutorService. It then polls shared counters until every pack is confirmed, a worker records
 * an error, or ten seconds pass, and finally submits the last returned instruction id. Building
 * goes through buildAny, which calls buildBasketOrderAdvice or builderBasketAlgoOrderAdvice, with
 * packPriceType and packAlgoParam encoding fields. update(Object) reverses this through
 * parsePriceType and parseAlgoParam, or copies another BasketOrderAdvice.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.javafx.MxModel;
import cms.tmx.utils.DateTimeUtils;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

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

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 篮子委托
 * 
 * 价格调整方式：
 * 1.固定下浮{@linkplain BasketOrderAdvice#getFloatPrice()}<br>
 * 2.按比例下浮{@linkplain BasketOrderAdvice#getFloatPercent()}<br> 
 * 3.按盘口加档{@linkplain BasketOrderAdvice#getStrategyType()},{@linkplain BasketOrderAdvice#getStrategyValue()}<br>
 * 
 */
@Creatable
public class BasketOrderAdvice  extends MxModel {
    private StringProperty basketId = new SimpleStringProperty("");//篮子编号
    private StringProperty basketName = new SimpleStringProperty("");//篮子名称
    private IntegerProperty side = new SimpleIntegerProperty();//买卖标识
    /**
     * Stored in the UI numbering shown here; packPriceType shifts it into the protocol numbering
     * and parsePriceType shifts it back.
     */
    private IntegerProperty priceType = new SimpleIntegerProperty();//1参考市价(对方最优)，2本方最优，3最新成交价，4收盘价，-1我方最优
    private DoubleProperty floatPrice = new SimpleDoubleProperty();//篮子按固定金额下浮价格
    private DoubleProperty floatPercent = new SimpleDoubleProperty();//篮子按比例下浮
    private IntegerProperty strategyType = new SimpleIntegerProperty();//0无(不在枚举中，因为此枚举目前仅用于策略执行需要，且此时策略价格无效)，1，2，3，4价格合并，5价集中
    private DoubleProperty strategyValue = new SimpleDoubleProperty();//策略档位
    private BooleanProperty usePosition = new SimpleBooleanProperty(false);//使用持仓
    private BooleanProperty autoSell = new SimpleBooleanProperty(false);//自动卖出
    private StringProperty portfolioId = new SimpleStringProperty("");//投资组合Id
    private StringProperty portfolioName = new SimpleStringProperty("");//投资组合名称
    private StringProperty productId = new SimpleStringProperty("");//产品Id
    private StringProperty productName = new SimpleStringProperty("");//产品名称
    private StringProperty investorId = new SimpleStringProperty("");//客户Id
    private List<BasketSecurityInst> itemList = new LinkedList<>();//证券列表
    private List<InstructionExec> exeList = new LinkedList<>();//指令执行情况
    private StringProperty flowAttriId = new SimpleStringProperty("");//流程属性Id
    private StringProperty stepAttrId = new SimpleStringProperty("");//步骤属性Id

    /**
     * buildAny picks the payload from this value: 4 and 5 build a plain basket advice, 12 and 13
     * build an algorithmic one.
     */
    private IntegerProperty instructionType = new SimpleIntegerProperty();//（4.普通篮子委托，12.算法篮子委托，13.极限参与篮子委托）

    private StringProperty instructionPanelType = new SimpleStringProperty("");//指令面板类型（1.详情页下达指令,2.执行面板下达指令）

    private LongProperty orderQty = new SimpleLongProperty();//预计委托总数量
    
    /**
     * Sent as EstimatedOrderAmount on every pack, so each pack carries the whole basket's estimate
     * rather than its own share.
     */
    private double amount;//预估总金额


	private String postil = "";//附言
    
    /**
     * Milliseconds that submit keeps polling, counted from just before the first pack is
     * dispatched.
     */
    private static final int maxWaitTime= 10*1000;//10s   

    //算法
    private IntegerProperty algoTypeBuy = new SimpleIntegerProperty();//买算法类型
    private IntegerProperty algoTypeSell = new SimpleIntegerProperty();//卖算法类型
    /**
     * update(BasketOrderAdvice) mutates these AlgoParam objects in place, while
     * update(BasketAlgoOrderAdvice) replaces them with new objects.
     */
    private ObjectProperty<AlgoParam> algoParamBuy = new SimpleObjectProperty<AlgoParam>(new AlgoParam());//买
    private ObjectProperty<AlgoParam> algoParamSell = new SimpleObjectProperty<AlgoParam>(new AlgoParam());//卖

    private String clListId = "";//最终输出的clListId

    /**
     * When empty, each pack is built with DateTimeUtils.getDate() as its expire date.
     */
    private String insExpiredDate = "";//指令有效期
    
  	@Inject
  	private IInstructionApi insApi;
  	
  	@Inject
  	private ExecutorService exe;
  	
  	@Inject
  	private IBaseApi baseApi;
    
    /**
     * Incremented by a worker thread only after newInstruction returns; submit compares it with
     * the fragment count to detect completion.
     */
    private AtomicInteger cfmPacks = new AtomicInteger(0);//已确认包数
    /**
     * One-based index of the next pack to dispatch; it drives the slicing loop in submit and is
     * reset by initParam.
     */
    private AtomicInteger packIndex = new AtomicInteger(1);//包索引
    
    /**
     * Written by worker threads when a pack fails; if several packs fail, a later failure replaces
     * an earlier one.
     */
    private MException exception = null;
    
    /**
     * Regenerated on every submit and passed with every pack of that submit to newInstruction.
     */
    private String  uuid= "";
    
    /**
     * Overwritten by every pack's newInstruction result, so submit sees whichever pack finished
     * last.
     */
    private String instructionId = "";	//指令编号
    
    /**
     * Held as text but parsed with Integer.valueOf while building, so it must contain an integer;
     * the default empty string throws NumberFormatException.
     */
    private String fixedPriceLimit = "";//限制固定金额
    
    private boolean canModify = false;//指令面板是否可以修改
    
    /**
     * Sent as the authorizer list on every pack.
     */
    private List<String> traderUserIds=new ArrayList<>();
    
    
    /**
     * Returns an empty result without any API call when itemList is null or empty. Otherwise it
     * returns only after all packs are confirmed, and throws the first error it observes or a
     * timeout.
     */
    public  InstructionSubmitResult submit() throws MException{
    	InstructionSubmitResult result = new InstructionSubmitResult();
    	// Resets the counters, the error and the uuid so that a second submit on the same object
    	// starts its own batch.
    	initParam();
    	if(itemList!=null&&!itemList.isEmpty()){
    		long startTime = System.currentTimeMillis();
    		int basketItemTotal = itemList.size();
    		
    		// The slicing below uses totalDataNum as the end bound, so the fragment must not
    		// report more rows than itemList holds.
    		PBase.Fragment frag = baseApi.getFragment(basketItemTotal);
    		int start = 0;
    		//每包最多150条
    		while(packIndex.intValue()<=frag.getTotalFragNum())
    		{
    			// Example: 320 items in 3 fragments give slices 0..149, 150..299 and then
    			// 300..319, because the third end bound is clipped to 320 - 1.
    			int endIndex = start+150 - 1;
    			if(start+150>frag.getTotalDataNum())
    			{
    				endIndex = frag.getTotalDataNum()-1;
    			}
    			
    			// subList returns a view backed by itemList, so itemList must not be structurally
    			// changed until the workers have built their messages.
    			List<BasketSecurityInst> fragOrderList = itemList.subList(start, endIndex+1);
    			
    			// Each pack is built and sent on its own pool thread. Failures are not thrown
    			// here: they are stored in exception, and runtime errors are wrapped with code -1.
    			exe.execute(() ->{
    				try {
    					fragmentSubmit(fragOrderList, frag);
    				} catch (MException e) {
    					exception = e;
    				} catch (RuntimeException e) {
    					exception = new MException(-1, String.valueOf(e));
    				}
    			});
    			
    			start+=150;
    			packIndex.getAndIncrement();
    		}
    		
    		// Busy-polls without sleeping until one of the three exits below is taken.
    		while(true){
    			// Completion is checked before errors, so once every pack is confirmed, any stored
    			// exception is ignored.
    			if(cfmPacks.intValue()>=frag.getTotalFragNum()){
    				String reason = "";
    				// If the instruction id is empty, the final submitInstruction call is skipped
    				// and the reason stays empty.
    				if(!StringUtils.isEmpty(instructionId)){
    					reason = insApi.submitInstruction(instructionId,getPostil());
    				}
    				result.setInstructionId(instructionId);
    				result.setReason(reason);
    				return result;
    			}else{
    				if(exception !=null){
    					throw exception;
    				}
    			}
    			// On timeout, the packs still running are not cancelled; they may later update
    			// instructionId and cfmPacks.
    			if(System.currentTimeMillis() - startTime>maxWaitTime){
    				throw new MException(-1,"超时");
    			}
    		} 

    	}
    	return result;
    }
    
    private void initParam(){
    	this.uuid = UUID.randomUUID().toString();
		this.packIndex = new AtomicInteger(1);
		this.cfmPacks = new AtomicInteger(0);
		this.exception = null;
    }
    
    /**
     * Runs on a worker thread. It wraps one slice in an Instruction envelope carrying the
     * basket-level fields and sends it. cfmPacks is counted only if newInstruction returns without
     * throwing.
     */
    private void fragmentSubmit(List<BasketSecurityInst> fragOrderList,PBase.Fragment fragment) throws MException{
    	Any any = this.buildAny(fragOrderList);
    	PInstruction.Instruction.Builder insb = PInstruction.Instruction.newBuilder();
    	insb.setName(this.getBasketName());
    	insb.setPortfolioId(this.portfolioId.get());
    	insb.setProductId(this.productId.get());
    	insb.setStepAttrId(this.getStepAttrId());
    	insb.setFlowAttrId(this.getFlowAttriId());
    	insb.setDetails(any);
    	insb.setHasExecSwitchPermit(this.isCanModify());
    	insb.setType(this.getInstructionType());
    	insb.setClInstructionId(this.getClListId());
    	insb.setEstimatedOrderAmount(this.getAmount());
    	insb.addAllAuthorizer(this.getTraderUserIds());
    	// An empty expiry falls back to DateTimeUtils.getDate() at build time.
    	if(StringUtils.isEmpty(this.getInsExpiredDate())){
    		insb.setExpireDate(DateTimeUtils.getDate());
    	}else{
    		insb.setExpireDate(this.getInsExpiredDate());
    	}
    	
    	// Panel type "2" sends action 20, "1" sends 21, and any other value, including the default
    	// empty string, sends 0.
    	int actionId = 0;
		if("2".equals(this.instructionPanelType.get())){
			actionId = 20;
		}else if("1".equals(this.instructionPanelType.get())){
			actionId = 21;
		}
		
    	
    	// Every pack of one submit passes the same uuid and fragment descriptor, and the returned
    	// id replaces instructionId.
    	instructionId = insApi.newInstruction(insb.build(), fragment,uuid,actionId);
    	cfmPacks.getAndIncrement();
    }
    /**
     * Instruction types 4 and 5 share the plain builder, and 12 and 13 share the algorithmic one.
     * Any other type returns null, and setDetails(null) then throws NullPointerException inside
     * the worker.
     */
    public  Any buildAny(List<BasketSecurityInst> fragOrderList){
    	Any any = null;
		switch(this.instructionType.get()){
			case 4:
				any=this.buildBasketOrderAdvice(fragOrderList);
				break;
				
			case 5:
				any=this.buildBasketOrderAdvice(fragOrderList);
				break;
				
			case 12:
			case 13:
				any=this.builderBasketAlgoOrderAdvice(fragOrderList);
				break;
				
		}
		return any;
    }
    
    /**
     * Copies the basket-level settings and then appends only this slice's securities.
     * totalExpectationQty still carries the whole basket's orderQty.
     */
    private Any buildBasketOrderAdvice(List<BasketSecurityInst> fragOrderList){

		PInstruction.BasketOrderAdvice.Builder bsoa = PInstruction.BasketOrderAdvice.newBuilder();
		
		bsoa.setBasketId(this.basketId.get());
		bsoa.setBasketName(this.basketName.get());
		bsoa.setSide(PInstruction.BasketSide.forNumber(this.side.get()));
		bsoa.setPriceTypeValue(packPriceType());
		bsoa.setFloatPrice(this.floatPrice.get());
		bsoa.setFloatPercent(this.floatPercent.get());
		// Converts the text field to the protocol enum; non-numeric text throws
		// NumberFormatException here.
		bsoa.setFixedPriceLimit(PInstruction.FixedPriceLimit.forNumber(Integer.valueOf(this.fixedPriceLimit)));
		bsoa.setStrategyType(PInstruction.BasketStrategyType.forNumber(this.strategyType.get()));
		bsoa.setStrategyValue(this.strategyValue.get());
		bsoa.setUsePosition(this.usePosition.get());
		bsoa.setAutoSell(this.autoSell.get());
		bsoa.setTotalExpectationQty(this.orderQty.get());
		bsoa.setInvestorId(this.investorId.get());
		for(BasketSecurityInst bsktInst : fragOrderList){
			// Before each item is built, its builder receives the item's own order amount as its
			// estimate.
			PInstruction.BasketSecurityInst.Builder bsktInstBuilder = bsktInst.getBuilder();
			bsktInstBuilder.setEstimatedOrderAmount(bsktInst.getOrderAmount());
			bsoa.addBasketSecurityInst(bsktInstBuilder.build());
		}
		return Any.pack(bsoa.build());
    }
    
    
    /**
     * Builds the same fields as buildBasketOrderAdvice, plus the buy and sell algorithm types and
     * their parameter payloads.
     */
    private Any builderBasketAlgoOrderAdvice(List<BasketSecurityInst> fragOrderList){
    	PInstruction.BasketAlgoOrderAdvice.Builder builder = PInstruction.BasketAlgoOrderAdvice.newBuilder();

		builder.setBasketId(this.basketId.get());
		builder.setBasketName(this.basketName.get());
		builder.setSide(PInstruction.BasketSide.forNumber(this.side.get()));
		builder.setPriceTypeValue(packPriceType());
		builder.setFloatPrice(this.floatPrice.get());
		builder.setFloatPercent(this.floatPercent.get());
		builder.setFixedPriceLimit(PInstruction.FixedPriceLimit.forNumber(Integer.valueOf(this.fixedPriceLimit)));
		builder.setStrategyType(PInstruction.BasketStrategyType.forNumber(this.strategyType.get()));
		builder.setStrategyValue(this.strategyValue.get());
		builder.setUsePosition(this.usePosition.get());
		builder.setAutoSell(this.autoSell.get());
		builder.setTotalExpectationQty(this.orderQty.get());
		builder.setInvestorId(this.investorId.get());
		
		builder.setBuyAlgorithmTypeValue(this.getAlgoTypeBuy());
		builder.setSellAlgorithmTypeValue(this.getAlgoTypeSell());
		// Buy and sell parameters are each encoded according to their own algorithm type, so the
		// two sides may carry different message types.
		builder.setBuyAlgorithmParam(packAlgoParam(this.getAlgoTypeBuy(), this.algoParamBuy.getValue()));
		builder.setSellAlgorithmParam(packAlgoParam(this.getAlgoTypeSell(), this.algoParamSell.getValue()));

		
		for(BasketSecurityInst bsktInst : fragOrderList){
			PInstruction.BasketSecurityInst.Builder bsktInstBuilder = bsktInst.getBuilder();
			bsktInstBuilder.setEstimatedOrderAmount(bsktInst.getOrderAmount());
			builder.addBasketSecurityInst(bsktInstBuilder.build());
		}
		return Any.pack(builder.build());
    }
    
    
    //将priceType转换为协议中的值
    private int packPriceType(){
    	// Adds 11 to ordinary values, e.g. 1 becomes 12 and -1 becomes 10. The special value 100
    	// passes through unchanged and -100 becomes 99.
    	int pType = this.getPriceType();
		switch(pType){
			case 100:
				return pType;
			case -100:
				return 99;
			default:
				return 10 + 1 + pType;
		}
    }
    
    //将协议中的priceType还原
    private int parsePriceType(int priceType){
		// Undoes packPriceType: 12 becomes 1, 10 becomes -1, 99 becomes -100, and 100 stays 100.
		switch(priceType){
			case 100:
				return priceType;
			case 99:
				return -100;
			default:
				return priceType - 10 - 1;
		}
    }
    
    //按算法类型打包算法参数
    private Any packAlgoParam(int type ,AlgoParam algoParam){
    	Any any = null;
    	// Type 14 packs BasketTradingParam and types 15 and 16 pack WapAlgoParam. Every other
    	// type, including the default 0, packs HighLowLimitWapParam.
    	switch(type){
			case 14:
				PAlgorithmTrade.BasketTradingParam.Builder bskBuy = PAlgorithmTrade.BasketTradingParam.newBuilder();
				// The raw price and volume terms are text parsed with Integer.valueOf, so they
				// must contain integers.
				bskBuy.setMisePriceTypeValue(Integer.valueOf(algoParam.getPriceterms().getRaw()));
				bskBuy.setAbovePriceRate(algoParam.getExceedPrice());
				bskBuy.setMiseVolTypeValue(Integer.valueOf(algoParam.getDatumQty().getRaw())); 
				bskBuy.setBaseVolRate(algoParam.getDatumPercent()); 
				bskBuy.setEntrustInterval(algoParam.getOrderIntevel());
				bskBuy.setWithdrawInterval(algoParam.getCancelIntevel());
				bskBuy.setAbovePriceIndex(algoParam.getMinitabQty());
				bskBuy.setPriceLimitRange(algoParam.getWaveRang());
				bskBuy.setMinOrderVol(algoParam.getMinQty());
				bskBuy.setMaxOrderVol(algoParam.getMaxQty());
				bskBuy.setStartHour(algoParam.getStartHour());
				bskBuy.setEndHour(algoParam.getEndHour());
				bskBuy.setStartMinute(algoParam.getStartMinute());
				bskBuy.setEndMinute(algoParam.getEndMinute());
				bskBuy.setMaxEntrustNum(algoParam.getOrderTime());
				any = Any.pack(bskBuy.build());
				break;
			case 15:
			case 16:
				PAlgorithmTrade.WapAlgoParam.Builder wapBuy = PAlgorithmTrade.WapAlgoParam.newBuilder();
				wapBuy.setStartHour(algoParam.getStartHour());
				wapBuy.setEndHour(algoParam.getEndHour());
				wapBuy.setStartMinute(algoParam.getStartMinute());
				wapBuy.setEndMinute(algoParam.getEndMinute());
				wapBuy.setAlgoBehaviorLevelValue(algoParam.getAggress());
				wapBuy.setTimeSliceCount(algoParam.getSlice());
				any = Any.pack(wapBuy.build());
				break;
			default:
				PAlgorithmTrade.HighLowLimitWapParam.Builder limit = PAlgorithmTrade.HighLowLimitWapParam.newBuilder();
				limit.setStartHour(algoParam.getStartHour());
				limit.setEndHour(algoParam.getEndHour());
				limit.setStartMinute(algoParam.getStartMinute());
				limit.setEndMinute(algoParam.getEndMinute());
				limit.setAlgoBehaviorLevelValue(algoParam.getAggress());
				limit.setTimeSliceCount(algoParam.getSlice());
				any=Any.pack(limit.build());
    	}
		return any;
    }

	/**
	 * Dispatches on the runtime type of obj; any other type leaves this object unchanged.
	 */
	public void update(Object obj) {
		if(obj instanceof PInstruction.BasketOrderAdvice){
			update(PInstruction.BasketOrderAdvice.class.cast(obj));
		}else if(obj instanceof BasketOrderAdvice){
			update(BasketOrderAdvice.class.cast(obj));
		}else if(obj instanceof PInstruction.BasketAlgoOrderAdvice){
			try {
				update(PInstruction.BasketAlgoOrderAdvice.class.cast(obj));
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Copies the basket settings, the portfolio, product and flow ids, and the amounts. It does
	 * not copy instructionPanelType, exeList, clListId, postil, insExpiredDate, canModify or
	 * traderUserIds.
	 */
	private void update(BasketOrderAdvice boa){
		this.setBasketId(boa.getBasketId());
		this.setBasketName(boa.getBasketName());
		this.setSide(boa.getSide());
		this.setPriceType(boa.getPriceType());
		this.setFloatPrice(boa.getFloatPrice());
		this.setFloatPercent(boa.getFloatPercent());
		this.setStrategyType(boa.getStrategyType());
		this.setStrategyValue(boa.getStrategyValue());
		this.setUsePosition(boa.isUsePosition());
		this.setAutoSell(boa.isAutoSell());
		this.setFlowAttriId(boa.getFlowAttriId());
		this.setStepAttrId(boa.getStepAttrId());
		this.setInstructionType(boa.getInstructionType());
		this.setPortfolioId(boa.getPortfolioId());
		this.setPortfolioName(boa.getPortfolioName());
		this.setProductId(boa.getProductId());
		this.setProductName(boa.getProductName());
		this.setInvestorId(boa.getInvestorId());
		this.setOrderQty(boa.getOrderQty());
		this.setAmount(boa.getAmount());
		this.setAlgoTypeBuy(boa.getAlgoTypeBuy());
		this.setAlgoTypeSell(boa.getAlgoTypeSell());
		this.setFixedPriceLimit(boa.getFixedPriceLimit());
		// Updates the existing AlgoParam objects in place, so anything holding references to them
		// sees the new values.
		this.getAlgoParamBuy().update(boa.getAlgoParamBuy());
		this.getAlgoParamSell().update(boa.getAlgoParamSell());

		
		// Keeps the current items when both objects share one list, which also avoids clearing the
		// source before reading it. An empty source list also leaves the current items in place.
		if(this.getItemList()==boa.getItemList()||boa.getItemList().isEmpty()){
			return;
		}
		
		// Replaces the items with fresh copies, so later edits to either object's items do not
		// affect the other.
		this.getItemList().clear();
		for(BasketSecurityInst basketSecurityInst : boa.getItemList()){
			BasketSecurityInst basketInst = new BasketSecurityInst();
			basketInst.update(basketSecurityInst);
			this.getItemList().add(basketInst);
		}
	}
	
	
	/**
	 * Reads only the basket-level fields. Portfolio, product, flow ids, items and algorithm
	 * settings keep their current values.
	 */
	private void update(PInstruction.BasketOrderAdvice boa){
		this.setBasketId(boa.getBasketId());
		this.setBasketName(boa.getBasketName());
		this.setSide(boa.getSideValue());
		this.setPriceType(parsePriceType(boa.getPriceTypeValue()));
		this.setFloatPrice(boa.getFloatPrice());
		this.setFloatPercent(boa.getFloatPercent());
		this.setStrategyType(boa.getStrategyTypeValue());
		this.setStrategyValue(boa.getStrategyValue());
		this.setUsePosition(boa.getUsePosition());
		this.setAutoSell(boa.getAutoSell());
		// The protocol quantity is converted through Double to long, which drops any fractional
		// part.
		this.setOrderQty(Double.valueOf(boa.getTotalExpectationQty()).longValue());
		this.setInvestorId(boa.getInvestorId());
		// fixedPriceLimit is stored as the enum's number in text form, so the build methods can
		// parse it back with Integer.valueOf.
		this.setFixedPriceLimit(String.valueOf(boa.getFixedPriceLimit().getNumber()));
	}
	
	
	private void update(PInstruction.BasketAlgoOrderAdvice boa) throws InvalidProtocolBufferException{
		this.setBasketId(boa.getBasketId());
		this.setBasketName(boa.getBasketName());
		this.setSide(boa.getSideValue());
		this.setPriceType(parsePriceType(boa.getPriceTypeValue()));
		this.setFloatPrice(boa.getFloatPrice());
		this.setFloatPercent(boa.getFloatPercent());
		this.setStrategyType(boa.getStrategyTypeValue());
		this.setStrategyValue(boa.getStrategyValue());
		this.setUsePosition(boa.getUsePosition());
		this.setAutoSell(boa.getAutoSell());
		this.setOrderQty(Double.valueOf(boa.getTotalExpectationQty()).longValue());
		this.setInvestorId(boa.getInvestorId());
		
		this.setAlgoTypeBuy(boa.getBuyAlgorithmTypeValue());
		this.setAlgoTypeSell(boa.getSellAlgorithmTypeValue());
		// parseAlgoParam also writes algoParamSell, so the buy call briefly sets the sell side
		// too. The next line then decides the final sell value.
		this.setAlgoParamBuy(parseAlgoParam(boa.getBuyAlgorithmParam()));
		this.setAlgoParamSell(parseAlgoParam(boa.getSellAlgorithmParam()));
		this.setFixedPriceLimit(String.valueOf(boa.getFixedPriceLimit().getNumber()));
	}
	
	/**
	 * Picks the branch by the message type packed in the Any. An unrecognised type returns an
	 * AlgoParam with default values.
	 */
	private AlgoParam parseAlgoParam(Any any) throws InvalidProtocolBufferException{
		AlgoParam param = new AlgoParam();
		if(any.is(PAlgorithmTrade.BasketTradingParam.class)){
			PAlgorithmTrade.BasketTradingParam bt=any.unpack(PAlgorithmTrade.BasketTradingParam.class);			
			// The enum numbers are stored as text, which is the form packAlgoParam reads back with
			// Integer.valueOf.
			param.getPriceterms().setRaw(String.valueOf(bt.getMisePriceTypeValue()));
			param.setExceedPrice(bt.getAbovePriceRate());
			param.getDatumQty().setRaw(String.valueOf(bt.getMiseVolTypeValue()));
			param.setDatumPercent(bt.getBaseVolRate());;
			param.setOrderIntevel(bt.getEntrustInterval());
			param.setCancelIntevel(bt.getWithdrawInterval());
			param.setMinitabQty(bt.getAbovePriceIndex());
			param.setWaveRang(bt.getPriceLimitRange());
			param.setMinQty(bt.getMinOrderVol());
			param.setMaxQty(bt.getMaxOrderVol());
			param.setStartHour(bt.getStartHour());
			param.setStartMinute(bt.getStartMinute());
			param.setEndHour(bt.getEndHour());
			param.setEndMinute(bt.getEndMinute());
			param.setOrderTime(bt.getMaxEntrustNum());
			
			// Each matched branch also stores the result as algoParamSell before returning it.
			this.setAlgoParamSell(param);
		}else if(any.is(PAlgorithmTrade.WapAlgoParam.class)){
			PAlgorithmTrade.WapAlgoParam bt=any.unpack(PAlgorithmTrade.WapAlgoParam.class);
			param.setStartHour(bt.getStartHour());
			param.setStartMinute(bt.getStartMinute());
			param.setEndHour(bt.getEndHour());
			param.setEndMinute(bt.getEndMinute());
			param.setSlice(bt.getTimeSliceCount());
			param.setAggress(bt.getAlgoBehaviorLevelValue());
			
			this.setAlgoParamSell(param);
		}else if(any.is(PAlgorithmTrade.HighLowLimitWapParam.class)){
			PAlgorithmTrade.HighLowLimitWapParam bt=any.unpack(PAlgorithmTrade.HighLowLimitWapParam.class);
			param.setStartHour(bt.getStartHour());
			param.setStartMinute(bt.getStartMinute());
			param.setEndHour(bt.getEndHour());
			param.setEndMinute(bt.getEndMinute());
			param.setSlice(bt.getTimeSliceCount());
			param.setAggress(bt.getAlgoBehaviorLevelValue());
			
			this.setAlgoParamSell(param);
		}
		return param;
	}
	
    public StringProperty basketIdProperty() {
		return basketId;
	}

	public String getBasketId() {
		return basketIdProperty().get();
	}

	public void setBasketId(String basketId) {
		basketIdProperty().set(basketId);
	}

	public StringProperty basketNameProperty() {
		return basketName;
	}

	public String getBasketName() {
		return basketNameProperty().get();
	}

	public void setBasketName(String basketName) {
		this.basketNameProperty().set(basketName);
	}

	public IntegerProperty sideProperty() {
		return side;
	}

	public int getSide() {
		return sideProperty().get();
	}

	public void setSide(int side) {
		sideProperty().set(side);
	}

	public IntegerProperty priceTypeProperty() {
		return priceType;
	}

	public int getPriceType() {
		return priceTypeProperty().get();
	}

	public void setPriceType(int priceType) {
		priceTypeProperty().set(priceType);
	}

	public DoubleProperty floatPriceProperty() {
		return floatPrice;
	}

	public double getFloatPrice() {
		return floatPriceProperty().get();
	}

	public void setFloatPrice(double floatPrice) {
		floatPriceProperty().set(floatPrice);;
	}

	public DoubleProperty floatPercentProperty() {
		return floatPercent;
	}

	public double getFloatPercent() {
		return floatPercentProperty().get();
	}

	public void setFloatPercent(double floatPercent) {
		this.floatPercentProperty().set(floatPercent);
	}


	public IntegerProperty strategyTypeProperty() {
		return strategyType;
	}

	public int getStrategyType() {
		return strategyTypeProperty().get();
	}

	public void setStrategyType(int strategyType) {
		this.strategyTypeProperty().set(strategyType);;
	}

	public DoubleProperty strategyValueProperty() {
		return strategyValue;
	}

	public double getStrategyValue() {
		return strategyValueProperty().get();
	}

	public void setStrategyValue(double strategyValue) {
		this.strategyValueProperty().set(strategyValue);
	}

	public BooleanProperty usePositionProperty() {
		return usePosition;
	}

	public boolean isUsePosition() {
		return usePositionProperty().get();
	}

	public void setUsePosition(boolean usePosition) {
		this.usePositionProperty().set(usePosition);
	}

	public BooleanProperty autoSellProperty() {
		return autoSell;
	}

	public boolean isAutoSell() {
		return autoSellProperty().get();
	}

	public void setAutoSell(boolean autoSell) {
		this.autoSellProperty().set(autoSell);
	}

	public StringProperty portfolioIdProperty() {
		return portfolioId;
	}

	public String getPortfolioId() {
		return portfolioIdProperty().get();
	}

	public void setPortfolioId(String portfolioId) {
		this.portfolioIdProperty().set(portfolioId);
	}

	public StringProperty portfolioNameProperty() {
		return portfolioName;
	}

	public String getPortfolioName() {
		return portfolioNameProperty().get();
	}

	public void setPortfolioName(String portfolioName) {
		this.portfolioNameProperty().set(portfolioName);;
	}

	public StringProperty productIdProperty() {
		return productId;
	}

	public String getProductId() {
		return productIdProperty().get();
	}

	public void setProductId(String productId) {
		this.productIdProperty().set(productId);
	}

	public StringProperty productNameProperty() {
		return productName;
	}

	public String getProductName() {
		return productNameProperty().get();
	}

	public void setProductName(String productName) {
		this.productNameProperty().set(productName);
	}


	public StringProperty flowAttriIdProperty() {
		return flowAttriId;
	}

	public String getFlowAttriId() {
		return flowAttriIdProperty().get();
	}

	public void setFlowAttriId(String flowAttriId) {
		this.flowAttriIdProperty().set(flowAttriId);;
	}

	public StringProperty stepAttrIdProperty() {
		return stepAttrId;
	}

	public String getStepAttrId() {
		return stepAttrIdProperty().get();
	}

	public void setStepAttrId(String stepAttrId) {
		this.stepAttrIdProperty().set(stepAttrId);
	}


	public IntegerProperty instructionTypeProperty() {
		return instructionType;
	}

	public int getInstructionType() {
		return instructionTypeProperty().get();
	}

	public void setInstructionType(int instructionType) {
		this.instructionTypeProperty().set(instructionType);;
	}

	/**
	 * Returns the live list, so changes to it change what submit slices and sends.
	 */
	public List<BasketSecurityInst> getItemList() {
		return itemList;
	}

	/**
	 * Replaces the list reference. update(BasketOrderAdvice) skips copying when two objects share
	 * the same list.
	 */
	public void setItemList(List<BasketSecurityInst> itemList) {
		this.itemList = itemList;
	}

	public LongProperty orderQtyProperty() {
		return orderQty;
	}

	public long getOrderQty() {
		return orderQtyProperty().get();
	}

	public void setOrderQty(long orderQty) {
		this.orderQtyProperty().set(orderQty);;
	}

	public StringProperty instructionPanelTypeProperty() {
		return instructionPanelType;
	}

	public String getInstructionPanelType() {
		return instructionPanelTypeProperty().get();
	}

	public void setInstructionPanelType(String instructionPanelType) {
		this.instructionPanelTypeProperty().set(instructionPanelType);;
	}

	public StringProperty investorIdProperty() {
		return investorId;
	}

	public String getInvestorId() {
		return investorIdProperty().get();
	}

	public void setInvestorId(String investorId) {
		this.investorIdProperty().set(investorId);
	}
	public final IntegerProperty algoTypeBuyProperty() {
		return this.algoTypeBuy;
	}
	
	public final int getAlgoTypeBuy() {
		return this.algoTypeBuyProperty().get();
	}
	
	public final void setAlgoTypeBuy(final int algoTypeBuy) {
		this.algoTypeBuyProperty().set(algoTypeBuy);
	}
	
	public final IntegerProperty algoTypeSellProperty() {
		return this.algoTypeSell;
	}
	
	public final int getAlgoTypeSell() {
		return this.algoTypeSellProperty().get();
	}
	
	public final void setAlgoTypeSell(final int algoTypeSell) {
		this.algoTypeSellProperty().set(algoTypeSell);
	}
	
	public final ObjectProperty<AlgoParam> algoParamBuyProperty() {
		return this.algoParamBuy;
	}
	
	/**
	 * Returns the live object, which update(BasketOrderAdvice) mutates in place.
	 */
	public final AlgoParam getAlgoParamBuy() {
		return this.algoParamBuyProperty().get();
	}
	
	public final void setAlgoParamBuy(final AlgoParam algoParamBuy) {
		this.algoParamBuyProperty().set(algoParamBuy);
	}
	
	public final ObjectProperty<AlgoParam> algoParamSellProperty() {
		return this.algoParamSell;
	}
	
	public final AlgoParam getAlgoParamSell() {
		return this.algoParamSellProperty().get();
	}
	
	/**
	 * Replacing the object fires the property's listeners, unlike the in-place update used by
	 * update(BasketOrderAdvice).
	 */
	public final void setAlgoParamSell(final AlgoParam algoParamSell) {
		this.algoParamSellProperty().set(algoParamSell);
	}

	public List<InstructionExec> getExeList() {
		return exeList;
	}

	public void setExeList(List<InstructionExec> exeList) {
		this.exeList = exeList;
	}

	public String getClListId() {
		return clListId;
	}

	public void setClListId(String clListId) {
		this.clListId = clListId;
	}
	

	public String getPostil() {
		return postil;
	}

	public void setPostil(String postil) {
		this.postil = postil;
	}

	/**
	 * Set only by update(BasketOrderAdvice) or by callers; the protobuf update paths leave it
	 * unchanged.
	 */
	public final double getAmount() {
		return amount;
	}

	public final void setAmount(double amount) {
		this.amount = amount;
	}
	
	public String getInsExpiredDate() {
		return insExpiredDate;
	}

	public void setInsExpiredDate(String insExpiredDate) {
		this.insExpiredDate = insExpiredDate;
	}
	

	public String getFixedPriceLimit() {
		return fixedPriceLimit;
	}

	/**
	 * Must be integer text before submit, because both build methods parse it.
	 */
	public void setFixedPriceLimit(String fixedPriceLimit) {
		this.fixedPriceLimit = fixedPriceLimit;
	}
	

	public boolean isCanModify() {
		return canModify;
	}

	public void setCanModify(boolean canModify) {
		this.canModify = canModify;
	}

	/**
	 * Returns the live list, which every pack adds in full as authorizers.
	 */
	public List<String> getTraderUserIds() {
		return traderUserIds;
	}

	public void setTraderUserIds(List<String> traderUserIds) {
		this.traderUserIds = traderUserIds;
	}
	
    
}
