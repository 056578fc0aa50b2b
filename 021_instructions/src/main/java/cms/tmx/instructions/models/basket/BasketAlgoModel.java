/*
 * Builds and sends basket algorithmic order requests. It holds a buy and a sell algorithm type
 * node plus a buy and a sell settings model. getMiseRequest reads entrust items from the basket
 * trade model given to setBasketTradeModel and keeps those matching the side and the account's
 * investor. It turns each selected item with a positive quantity into a basket row, fills the
 * algorithm parameters from the settings model for that side, and wraps everything in a
 * MiseRequset. submit then forwards that request to the algo API. canStart marks the five type
 * codes that getMiseRequest maps to algorithm names.
 */
package cms.tmx.instructions.models.basket;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IAlgoMiseTradeApi;
import cms.tmx.api.trade.info.MiseBasketInfo;
import cms.tmx.api.trade.info.MiseExtraFields;
import cms.tmx.api.trade.info.MiseGatewayData;
import cms.tmx.api.trade.info.MiseParam;
import cms.tmx.api.trade.info.MiseRemark;
import cms.tmx.api.trade.info.MiseRequset;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.BsDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBsktTradeModel;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 篮子算法交易
 *
 */
@Creatable
public class BasketAlgoModel extends MxModel  {
	/**
	 * 买入算法类型
	 */
	private ObjectProperty<MxNode> algoTypeBuy = new SimpleObjectProperty<MxNode>(new MxNode());
	
	/**
	 * 抛出算法类型
	 */
	private ObjectProperty<MxNode> algoTypeSell = new SimpleObjectProperty<MxNode>( new MxNode());
	
	/** 买入算法设置model **/
	@Inject
	private AlgoModel algoBuy;
	
	/** 抛出算法设置model **/
	@Inject
	private AlgoModel algoSell;
	
	//篮子算法下单的Api
	@Inject
	private IAlgoMiseTradeApi algoApi;
	
	@Inject
	protected IBaseApi baseApi;
	
	/**
	 * Basket trade model that getMiseRequest casts and reads entrust items from; it must be set
	 * through setBasketTradeModel before a request is built, otherwise the cast yields null and
	 * the getEntrustList call throws NullPointerException.
	 */
	private MxModel model;
	@Inject
	private MObjFactory of;
	
	public BasketAlgoModel() {
		
	}
	
	@PostConstruct
	private void init() {
		// The buy and sell type properties are both given this same node instance; replacing one
		// through its setter leaves the other on the shared node.
		MxNode node = MxNodeFactory.create("basket_algorithm_type","");
		this.algoTypeBuyProperty().set(node);
		this.algoTypeSellProperty().set(node);
	}
	
	/**
	 * For a CcsSubFundAccount, getMiseRequest casts this model to InstructionPortfBsktTradeModel,
	 * otherwise to InstructionBasketTradeModel, so the wrong kind for the account makes the cast
	 * throw ClassCastException.
	 */
	public void setBasketTradeModel(MxModel model) {
		this.model = model;
	}
	
	public AlgoModel getAlgoBuy() {
		return algoBuy;
	}

	public AlgoModel getAlgoSell() {
		return algoSell;
	}

	public void setAlgoBuy(AlgoModel model) {
		algoBuy = model;
	}
	
	public void setAlgoSell(AlgoModel model) {
		algoSell = model;
	}

	/**
	 * 下单
	 * @throws MException 
	 */
	public void submit(MiseRequset request) throws MException {
		// Forwards the request unchanged to the basket algo API; any MException it raises reaches
		// the caller.
		algoApi.miseOrder(request);
	}
	
	/**
	 * 获取篮子算法 RPC请求
	 * @param basket
	 * @param accnt
	 * @return
	 * @throws MException 
	 */
	public MiseRequset getMiseRequest(Basket basket,CcsFundAccount accnt,boolean isBuy,String algoType,String instructionId,String resourceId) throws MException {
		// Builds a request for one side only: rows come from selected items of that side and
		// investor with a positive count, and algorithm settings come from algoBuy or algoSell.
		// Throws MException with code 0 when the filtered list is empty or its total quantity is
		// not positive.
		String id = basket.getId();
		String name = basket.getName();
		
		MiseParam para = new MiseParam();
		
		boolean isPort = false;
		CcsSubFundAccount sf = null;
		
		// 获取成分股信息
		InstructionBasketTradeModel modelRegular = of.create(InstructionBasketTradeModel.class);
		InstructionPortfBsktTradeModel modelPortf = of.create(InstructionPortfBsktTradeModel.class);
		
		ObservableList<BasketTradeItem> listItem = null;
		String portfolioId = "";
		String investorId= accnt.getInvestId();
		
		// The same flag is passed as both arguments of getEntrustList; it is true only for the
		// five codes that the switch below maps to a name.
		boolean canStar = canStart(algoType);	//篮子算法允许开始
		// A sub-fund account marks a portfolio order: the business account is the sub-account id,
		// holder numbers come from sub security accounts, and the portfolio id goes into gateway
		// data. Otherwise the investor id is the business account and portfolioId stays empty.
		if(accnt instanceof CcsSubFundAccount){//组合
			isPort = true;
			sf =(CcsSubFundAccount) accnt;
			para.setBiz_acct(sf.getSubAccntId());
			modelPortf = InstructionPortfBsktTradeModel.class.cast(model);
			
			listItem = modelPortf.getEntrustList(canStar,canStar);
			portfolioId = sf.getPortfolioId();
		}else {//普通
			para.setBiz_acct(accnt.getInvestId());
			modelRegular = InstructionBasketTradeModel.class.cast(model);
			listItem = modelRegular.getEntrustList(canStar,canStar);
		}
		
		//过滤股票
		listItem = listItem.filtered(item -> item.getBsTrade().getRaw().equals("49") == isBuy && 
				item.getAcc().getInvestId().equals(accnt.getInvestId()));
		// The filter above keeps an item only when its side raw value equals "49" for buys or
		// differs from it for sells, and its account's investor id equals accnt's.
		if(listItem.isEmpty()) {
			throw new MException(0,(isBuy?"买入":"卖出") +"算法成份股为空");
		}
		// Only selected items with a positive count add to the total, the same rule the loop below
		// uses to skip items; e.g. selected counts 300 and 0 plus an unselected 500 give 300,
		// while an all-unselected list gives 0 and throws.
		Long sum = listItem.stream().filter(t->t.isSelected() && t.getCount(isBuy) > 0).collect(Collectors.summingLong(t->t.getCount(isBuy)));
		if(sum<=0) {
			throw new MException(0,(isBuy?"买入":"卖出") +"算法成份股数量不合法");
		}
		String type = "";
		// Codes other than these five leave type empty; canStart returns true for exactly this
		// set, so an empty type always comes with a false canStar.
		switch (algoType) {
		case "14":
			type = "BasketTrade";
			break;
		case "15":
			type = "TWAPBasketTrade";
			break;
		case "16":
			type = "VWAPBasketTrade";
			break;
		case "19":
			type = "HighLowLimitTWAP";
			break;
		case "20":
			type = "HighLowLimitVWAP";
			break;
		default:
			break;
		}
		para.setAlgo_type(type);
		
		/** 设置固定数据 -- Start **/
		para.setBranch_code("");
		para.setOpUser(baseApi.getOpUser());
		para.setProduct_id(""); 
		para.setBroker_id("");
		//篮子算法RPC 固定数据
		para.setCounter_id("1"); 
		para.setOrder_flag("1"); 
		para.setGateway_id("0"); 
		/** 设置固定数据 -- End **/
		
		//设置算法篮子数据
		ArrayList<Object[]> basketArr = new ArrayList<Object[]>();
		
		logger.info("basket algo submit have item:" + listItem.size());
		
		// Each kept item adds one row to basketArr, so the count logged after the loop can be
		// lower than the one logged before it.
		for(BasketTradeItem tradeItem:listItem) {
			if(tradeItem.getCount(isBuy) <= 0 || !tradeItem.isSelected()) {
				continue;
			}
			
			BasketItem item = tradeItem.getItem();
			
			 MiseBasketInfo arr = new MiseBasketInfo();
			 // Only an XSHG market gives code 1; every other market, XSHE included, gives 2.
			 arr.setMarketCode("XSHG".equals(item.getMarket().getRaw())?"1":"2"); //市场代码
			 arr.setSecCode(item.getSecurityId()); //证券代码
			 
			 SecAccount sec = tradeItem.getSecAcc();
			 CcsSubSecAccount subSecAccnt = null;
			 // In a portfolio order the item's security account must be a CcsSubSecAccount or the
			 // cast throws; subSecAccnt stays null for regular orders and is read only when isPort
			 // is true.
			 if(isPort) {
				 subSecAccnt = (CcsSubSecAccount)sec;
				 arr.setHolderAccNo(subSecAccnt.getSubSecAccntId()); //股东代码
			 }else {
				 arr.setHolderAccNo(tradeItem.getSecAcc().getInverstorSecId()); // 组合为子证券账号，普通为主证券账号
			 }
			 tradeItem.getSecAcc().getExtSecAccntId();
			 
			 arr.setCount(tradeItem.getCount(isBuy)); //委托股数
			 arr.setSide(tradeItem.getBsTrade().getRaw().equals("49") ? "01" : "02");		/*买卖方向:01－买入；02－卖出*/
			 arr.setSampleVol(1); //样本股成交股数
			 arr.setWeight(0); //成分股权重股数
			 
			 String reserved1 = "";
			 if("HighLowLimitTWAP".equals(type) || "HighLowLimitVWAP".equals(type)) {//价格区间，格式为：涨跌上限#涨跌下限，买入只填上限，卖出只填下限
				 double limitUp = tradeItem.getUpperLimitPrice();
				 double limitLow = tradeItem.getLowerLimitPrice();
				 
				 // E.g. a buy with upper limit 10.5 gives "10.5#" and a sell with lower limit 9.2
				 // gives "#9.2"; other algorithm types leave reserved1 empty.
				 reserved1 = isBuy ? (limitUp+"#") : ("#"+limitLow);
			 }
			 arr.setReserved1(reserved1); //保留字段1
			 
			/** 申报类型：回购110，688开头700，其他010 */
			 String applId = item.getSecurityType().equals("REPO")?"110":"010";
			 // The 688 prefix check runs after the REPO check, so it wins: a REPO security whose
			 // id starts with 688 still gets 700.
			 if(item.getSecurityId().startsWith("688")) {
				applId = "700";	
			 }
			 // E.g. type REPO with an id not starting with 688 gives "REPO#110"; in a portfolio
			 // order "#" and the sub security account's investor security id are appended.
			 String reserved2 = item.getSecurityType()+"#"+applId;
			 if(isPort) {
				 reserved2 += "#" + subSecAccnt.getInverstorSecId();   // 添加证券账号，以#分割
			}
			 arr.setReserved2(reserved2); 
			 
			 basketArr.add(arr.getBasketInfo());
		}
		logger.info("basket algo submit reality item:" + basketArr.size());
		
		MiseExtraFields extraFields = new MiseExtraFields();
		extraFields.setBasket(basketArr); //篮子数据
		
		/** 设置算法EXTRA_FIELDS的买入参数信息*/
		 if(isBuy){
			 // The price terms and datum quantity raw values are parsed with Integer.parseInt, so
			 // a non-numeric value throws NumberFormatException; the sell branch sets the same
			 // fields in the same way from algoSell.
			 extraFields.setBase_price_type(Integer.parseInt(algoBuy.getPriceterms().getRaw())); 	//价格指示
			 extraFields.setAbove_price_rate(algoBuy.getExceedPrice()); //超价百分比
			 extraFields.setBase_vol_type(Integer.parseInt(algoBuy.getDatumQty().getRaw())); //基准数量类型
			 extraFields.setBase_vol_rate(algoBuy.getDatumPercent()); //基准量 base_vol_rate
			 extraFields.setEntrust_interval(algoBuy.getOrderIntevel()); //委托间隔
			 extraFields.setWithdraw_interval(algoBuy.getCancelIntevel()); //撤单间隔
			 extraFields.setAbove_price_index(algoBuy.getMinitabQty()); // 最小价位 above_price_index
			 extraFields.setPrice_limit_range(algoBuy.getWaveRang()); //波动范围 price_limit_range
			 extraFields.setMin_order_vol(algoBuy.getMinQty());	//最小数量
			 extraFields.setMax_order_vol(algoBuy.getMaxQty()); //最大数量
			 // Times are HHMMSS with seconds fixed at 00: start hour 9 and minute 30 give "09",
			 // "30" and "00", i.e. "093000".
			 String startTime = complement(algoBuy.getStartHour()) +complement(algoBuy.getStartMinute()) +"00";
			 extraFields.setStart_time(startTime);	//开始时间
			 String endTime = complement(algoBuy.getEndHour()) +complement(algoBuy.getEndMinute())+"00";
			 extraFields.setEnd_time(endTime);	//结束时间
			 extraFields.setMax_entrust_num(algoBuy.getOrderTime());	//最大委托数
			 extraFields.setLast_entrust_vol_rate(100);	//最后委托数量比例
			 extraFields.setAggressiveLevel(algoBuy.getAggress());	//追涨程度
			 extraFields.setNumSlice(algoBuy.getSlice());	//切片
		 }/**抛出**/
		 else{
			 extraFields.setBase_price_type(Integer.parseInt(algoSell.getPriceterms().getRaw())); 	//价格指示
			 extraFields.setAbove_price_rate(algoSell.getExceedPrice()); //超价百分比
			 extraFields.setBase_vol_type(Integer.parseInt(algoSell.getDatumQty().getRaw())); //基准数量类型
			 extraFields.setBase_vol_rate(algoSell.getDatumPercent()); //基准量 base_vol_rate
			 extraFields.setEntrust_interval(algoSell.getOrderIntevel()); //委托间隔
			 extraFields.setWithdraw_interval(algoSell.getCancelIntevel()); //撤单间隔
			 extraFields.setAbove_price_index(algoSell.getMinitabQty()); // 最小价位 above_price_index
			 extraFields.setPrice_limit_range(algoSell.getWaveRang()); //波动范围 price_limit_range
			 extraFields.setMin_order_vol(algoSell.getMinQty());	//最小数量
			 extraFields.setMax_order_vol(algoSell.getMaxQty()); //最大数量
			 String startTime = complement(algoSell.getStartHour()) +complement(algoSell.getStartMinute()) +"00";
			 extraFields.setStart_time(startTime);	//开始时间
			 String endTime = complement(algoSell.getEndHour()) +complement(algoSell.getEndMinute())+"00";
			 extraFields.setEnd_time(endTime);	//结束时间
			 extraFields.setMax_entrust_num(algoSell.getOrderTime());	//最大委托数
			 extraFields.setLast_entrust_vol_rate(100);	//最后委托数量比例
			 extraFields.setAggressiveLevel(algoSell.getAggress());	//追涨程度
			 extraFields.setNumSlice(algoSell.getSlice());	//切片
		 }
		
		/** 设置算法EXTRA_FIELDS的remark字段信息-- Start */
		MiseRemark remark = new MiseRemark();
		remark.setBasket_id(id); //篮子文件ID
		remark.setBasket_name(name); //篮子名称
		if(isBuy){
			remark.setSide(BsDict.BUY);
		}else{
			remark.setSide(BsDict.SELL);
		}
		// sf is non-null only in this branch, having been set under the same instanceof test
		// above; regular accounts leave portfolio name and investor id unset in the remark.
		if(accnt instanceof CcsSubFundAccount){
			
			remark.setPortfolio_name(sf.getPortfolioName()); //策略组名称
			remark.setInvestorId(sf.getInvestId());//投资人ID,投资者ID
		}
		remark.setEvaluation_version("2"); //算法评价模块版本号
		extraFields.setRemark(remark.toString());
		/** 设置算法EXTRA_FIELDS的remark字段信息-- end */
		
		/** 设置算法EXTRA_FIELDS的GATEWAY_DATA字段信息-- Start */
		String currId = accnt.getCurrencyId();
		PBase.OpUser user = baseApi.getOpUser();
		// portfolioId is the sub-account's portfolio id for portfolio orders and empty otherwise.
		MiseGatewayData gateway = new MiseGatewayData(user,currId,portfolioId,investorId,resourceId,instructionId);
		extraFields.setGateway_data(gateway.toString());
		/** 设置算法EXTRA_FIELDS的GATEWAY_DATA字段信息-- end */
		
		extraFields.setTrade_platform_id(accnt.getCounterId());
		
		// Remark, gateway data and the whole extra fields object are each stored as their toString
		// output, so the nested data reaches the parameters as strings.
		para.setExtra_fields(extraFields.toString());
		
		MiseRequset request = new MiseRequset();
		
		request.setPARA(para);

		return request;
	}

	/**
	 * 补0 空串或一位数字前补0
	 * @param obj
	 * @return
	 */
	public String complement(Object obj) {
		// obj must be non-null or toString throws; only a value matching the pattern gets a
		// leading zero, so 5 becomes "05" while 12 stays "12".
		String str = obj.toString();
		if(StringUtils.patternCheck("[0-9]?", str)) {
			str = "0"+str;
		}
		return str;
	}
	
	/**
	 * 获取买入算法类型
	 */
	public final ObjectProperty<MxNode> algoTypeBuyProperty() {
		return this.algoTypeBuy;
	}
	
	public final cms.tmx.javafx.MxNode getAlgoTypeBuy() {
		return this.algoTypeBuyProperty().get();
	}
	
	public final void setAlgoTypeBuy(final cms.tmx.javafx.MxNode algoTypeBuy) {
		this.algoTypeBuyProperty().set(algoTypeBuy);
	}
	
	/**
	 * 获取抛出算法类型
	 */
	public final ObjectProperty<MxNode> algoTypeSellProperty() {
		return this.algoTypeSell;
	}
	
	public final cms.tmx.javafx.MxNode getAlgoTypeSell() {
		return this.algoTypeSellProperty().get();
	}
	
	public final void setAlgoTypeSell(final cms.tmx.javafx.MxNode algoTypeSell) {
		this.algoTypeSellProperty().set(algoTypeSell);
	}

	/**
	 * Returns true for exactly the codes 14, 15, 16, 19 and 20; a null code throws
	 * NullPointerException from the string switch.
	 */
	public static boolean canStart(String algoType) {
		switch (algoType) {
		case "14":
		case "15":
		case "16":
		case "19":
		case "20":
			return true;
		default:
			return false;
		}
	}
	
	/** 是否允许开始 买入*/
	public boolean canStarBuy() {
		// Uses the raw code of whatever node the buy type property holds at the time of the call;
		// canStarSell does the same with the sell property.
		return canStart(getAlgoTypeBuy().getRaw());
	}

	/** 是否允许开始 抛出*/
	public boolean canStarSell() {
		return canStart(getAlgoTypeSell().getRaw());
	}
}
