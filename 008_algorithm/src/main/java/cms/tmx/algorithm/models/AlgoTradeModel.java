/*
 * Sends algorithm orders and cancellations to the trading APIs. Cancels, plain submits, updates
 * and follow-up batches go straight to IAlgorithmTradeApi. submitMise converts one AlgoParam into
 * a Mise basket request for IAlgoMiseTradeApi. It resolves investor and security accounts through
 * CcsAccountMap and switches to the sub-accounts when a portfolio or sub security id is present.
 * It then packs market code, side, limits, times and gateway data into the request's string
 * fields.
 */
package cms.tmx.algorithm.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IAlgoMiseTradeApi;
import cms.tmx.api.trade.IAlgoParam;
import cms.tmx.api.trade.IAlgorithmTradeApi;
import cms.tmx.api.trade.info.MiseBasketInfo;
import cms.tmx.api.trade.info.MiseEf;
import cms.tmx.api.trade.info.MiseExtraFields;
import cms.tmx.api.trade.info.MiseGatewayData;
import cms.tmx.api.trade.info.MiseParam;
import cms.tmx.api.trade.info.MiseRemark;
import cms.tmx.api.trade.info.MiseRequset;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class AlgoTradeModel extends MxModel {

	@Inject
	private IAlgorithmTradeApi api;

	@Inject
	private IAlgoMiseTradeApi algoApi;

	@Inject
	protected IBaseApi baseApi;

	@Inject
	private IBaseApi iba;

	@Inject
	private CcsAccountMap map;

	@PostConstruct
	public void init() {
	}

	/**
	 * The algorithm type is sent as the integer parsed from the order type's raw string, together
	 * with the system order id and the current operator.
	 */
	public void cancelOrder(AlgoBaseOrder order) throws MException {
		PAlgorithmTrade.AlgoBaseOrderCancel.Builder builder = PAlgorithmTrade.AlgoBaseOrderCancel.newBuilder();
		builder.setAlgoTypeValue(Integer.parseInt(order.getType().getRaw()));
		builder.setAlgoSysOrderId(order.getId());
		builder.setOpUser(iba.getOpUser());
		api.cancel(builder.build());
	}

	/**
	 * Follow-up orders are cancelled with a strategy cancel request that carries only the order id
	 * and operator, not an algorithm type.
	 */
	public void cancelFollowUpOrder(AlgoBaseOrder order) throws MException {
		PStrategy.BaseOrderCancelReq.Builder builder = PStrategy.BaseOrderCancelReq.newBuilder();
		builder.setSysOrderId(order.getId());
		builder.setOpUser(iba.getOpUser());
		api.cancel(builder.build());
	}

	public String submit(AlgoParam algo) throws MException {
		return api.submit(algo);
	}
	
	/**
	 * Types 15, 16 and 19–23 map to Mise algorithm names; any other type leaves the name empty.
	 * The request is sent with a single basket entry, and the method returns an empty string.
	 */
	public String submitMise(AlgoParam algo) throws MException {
		String type = "";
		switch (algo.getAlgorithm().getType()) {
		case 15: // twap edit
			type = "TWAPBasketTrade";
			break;
		case 16:// vwap edit
			type = "VWAPBasketTrade";
			break;
		case 19:// 限价TWAP
			type = "HighLowLimitTWAP";
			break;
		case 20:// 限价VWAP
			type = "HighLowLimitVWAP";
			break;
		case 21://TWAPOV
			type = "TWAPOV";
			break;
		case 22://极速冰山
			type = "ICEBERG";
			break;
		case 23://TWAPOV限价
			type="HighLowLimitTWAPOV";
			break;
		default:
			break;
		}
		String investorId = map.getCcsInvestId(algo.getFundAccId());
		 // CCS 账户ID
		String bizAcct = investorId;
		 // 获取账户归属
		CcsFundAccount accnt = map.getFundAcc(investorId);
		String currId = getCurrency(algo.getMarket());
		boolean isPort = false;
		// For a portfolio order the business account becomes the sub-fund id, and the investor
		// security id is later appended to reserved2.
		if (!algo.getPortfolio().isEmpty()) {
			isPort = true;
			bizAcct = algo.getSubFundId();
		}
		String investorSecId =  map.getCcsInverstorSecId(algo.getSecAccId());
		String holderAcc = investorSecId;
		if(!algo.getSubSecId().isEmpty()) {
			holderAcc =algo.getSubSecId();
		}
		MiseParam para = new MiseParam();
		para.setAlgo_type(type);
		para.setBiz_acct(bizAcct);
		para.setBranch_code("");
		para.setOpUser(baseApi.getOpUser());
		para.setProduct_id("");
		para.setBroker_id("");
		para.setCounter_id("1");
		para.setOrder_flag("1");
		para.setGateway_id("0"); // <! 网关id
		ArrayList<Object[]> basketArr = new ArrayList<Object[]>();
		MiseBasketInfo arr = new MiseBasketInfo();
		arr.setMarketCode(getMarketCode(algo.getMarket()));
		arr.setSecCode(algo.getCode());
		arr.setHolderAccNo(holderAcc);
		arr.setCount((long) algo.getCount());
		// Basket side is "01" for buy and "02" for sell. The remark below carries the numeric side
		// instead.
		arr.setSide(algo.isBuy() ? "01" : "02");
		arr.setSampleVol(1);
		arr.setWeight(0);
		/**
		* 保留字段1
		* 限价twap/限价vwap：买为 上限价#，卖为 #下限价
		* TWAPOV/限价TWAPOV：MiseEf 扩展参数
		* 极速冰山：不填，限价写入 limitPrice
		*/
		String  reserved1 ="";
		double  limitPrice =0;

		if ("HighLowLimitTWAP".equals(type) || "HighLowLimitVWAP".equals(type)) {
			double limitUp = algo.getPriceUp();
			double limitLow = algo.getPriceLow();
			 // Example: a buy with priceUp 10.5 gives "10.5#", and a sell with priceLow 9.8 gives
			 // "#9.8".
			 reserved1 =algo.isBuy()? limitUp+"#":"#"+limitLow;

		}else if ("TWAPOV".equals(type) || "HighLowLimitTWAPOV".equals(type)) {
			MiseEf ef =new MiseEf(algo.getSumMinute(),algo.getMarketPercent(),algo.getPriceUp(),algo.getPriceLow());
			reserved1 =ef.toString();

		}else if ("ICEBERG".equals(type)) {
			double limitUp = algo.getPriceUp();
			double limitLow = algo.getPriceLow();
			 // Iceberg orders carry their limit in limitPrice, which stays 0 for every other type.
			 limitPrice =algo.isBuy()? limitUp:limitLow;

		}
		arr.setReserved1(reserved1);
		String applId = getApplId(algo);
		 // applId 市场ID
		 // 保留字段2段
		String reserved2 = new StringBuilder().append(algo.getType()).append("#").append(applId).toString();
		if (isPort) {
			reserved2 =new StringBuilder().append(reserved2).append("#").append(map.getCcsInverstorSecId(algo.getSecAccId())).toString();
		}
		arr.setReserved2(reserved2);
		basketArr.add(arr.getBasketInfo());
		MiseExtraFields extraFields = new MiseExtraFields();
		extraFields.setBasket(basketArr);
		MiseRemark remark = new MiseRemark();
		// REPO orders use sides 71/70, and other orders use 49/50, for buy and sell.
		if(algo.getType().equals("REPO")){
			remark.setSide(algo.isBuy() ? 71 : 70);
		}else {
			remark.setSide(algo.isBuy() ? 49 : 50);
		}
		remark.setType(algo.getType());
		remark.setCode(algo.getCode());
		remark.setMarket(algo.getMarket());
		remark.setName(algo.getName());
		remark.setInvestorId(investorId);
		remark.setInvestorSecId(investorSecId);
		remark.setSumMinute(algo.getSumMinute());
		remark.setMarketPercent(algo.getMarketPercent());
		if (isPort) {
			remark.setPortfolio_name(algo.getPortfolioName());
		}
		remark.setEvaluation_version("2");
		extraFields.setRemark(remark.toString());
		String resourceId = algo.getResourceId();
		String instructionId =algo.getReference();
		String portfolioId = "";
		if (isPort) {
			portfolioId = algo.getPortfolio();
		}
		PBase.OpUser user =baseApi.getOpUser();
		MiseGatewayData gateway =new MiseGatewayData(user,currId,portfolioId,investorId,resourceId,instructionId);
		// 附加字段-网关数据
		extraFields.setGateway_data(gateway.toString());
		// 投资者算法交易平台ID
		extraFields.setTrade_platform_id(accnt.getCounterId());
		// Times are HHmmss, with seconds fixed at "00". Start 9:05 becomes "090500".
		String startTime = new StringBuilder(complement(algo.getStartHour())).append(complement(algo.getStartMinute())).append("00").toString();
		extraFields.setStart_time(startTime); // 委托开始时间
		String endTime = new StringBuilder(complement(algo.getEndHour())).append(complement(algo.getEndMinute())).append("00").toString();
		extraFields.setEnd_time(endTime); // 委托结束时间
		// Iceberg requests omit aggressiveness and slice count; every other type sends both.
		if(!"ICEBERG".equals(type)) {
		 extraFields.setAggressiveLevel(algo.getAggress());
		 extraFields.setNumSlice(algo.getSlice());  // 条数
		}
		extraFields.setPrice_type(algo.getPriceType()); // 价格类型
		extraFields.setQty_exposed(algo.getQtyExposed()); // 单次委托最大数量
		extraFields.setLimit_price(limitPrice); //单价【冰山单限价】
		para.setExtra_fields(extraFields.toString());  
		MiseRequset request = new MiseRequset();
		request.setPARA(para);
		algoApi.miseOrder(request);
		return "";
	}

	public String complement(final Object obj) {
		String str = obj.toString();
		if (StringUtils.patternCheck("[0-9]?", str)) {
			return new StringBuilder("0").append(str).toString();
		} else {
			return str;
		}
	}
	public void update(AlgoParam algo) throws MException {
		api.update(algo);
	}

	/**
	 * The parameters are copied into a list of IAlgoParam so that the whole batch is submitted in
	 * one call with the total count.
	 */
	public String submitFollowUpOrder(List<AlgoParam> algos, int totalNum) throws MException {
		List<IAlgoParam> list = new LinkedList<>();
		list.addAll(algos);
		return api.submit(list, totalNum);
	}

	/**
	 * XSHE maps to "2", XSHG to "1", SHSC to "5" and SZSC to "A". Any other market yields an empty
	 * code.
	 */
	private String getMarketCode(String market) {
		String code = "";
		switch (market) {
			case "XSHE":
				code = "2";
				break;
			case "XSHG":
				code = "1";
				break;
			case "SHSC":
				code = "5";
				break;
			case "SZSC":
				code = "A";
				break;
			default:
		}
		return code;
	}

	/**
	 * Checks run in order, so SHSC/SZSC give "HKN" even for REPO, REPO gives "110", codes starting
	 * with 688 give "700", and everything else gives "010".
	 */
	private String getApplId(AlgoParam algo) {
		String applId = "010";
		if (algo.getMarket().equals("SHSC") || algo.getMarket().equals("SZSC")) {
			applId = "HKN";
		} else if (algo.getType().equals("REPO")) {
			applId = "110";
		} else if (algo.getCode().startsWith("688")) {
			applId = "700";
		}
		return applId;
	}
	
	/**
	 * Only the SHSC and SZSC markets settle in HKD; any other market is CNY.
	 */
	private String getCurrency(String market) {
		String currId ="CNY";
		if(market.equals("SHSC") || market.equals("SZSC")) {
			currId ="HKD";
		}
		return currId;
	}
}
