/*
 * Client side of algorithmic trading and follow-up orders. Every service call puts a request
 * message in a new MEvent and hands it to action with a service define and a three-digit code. It
 * then reads the reply back from the same event and passes the reply status to checkStatus before
 * any reply data is used. Plain algorithm orders go through define, and follow-up orders go
 * through fDefine. The list queries repeat the request page by page, carrying the pagination from
 * each reply into the next request until the reply reports no more rows. Algorithm-specific
 * parameters come from pack, chosen by algorithm type, and are attached as a protobuf Any to
 * submit and update requests.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IAlgoParam;
import cms.tmx.api.trade.IAlgorithmTradeApi;
import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.datatype.proto.strategy.PFollowUp;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.Any;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 算法交易
 */
@Singleton
@Creatable
public class AlgorithmTradeApiImpl extends CallApi implements IAlgorithmTradeApi {

	/**
	 * Supplies the operator set on the requests built here. The two cancel methods send the
	 * caller's message without it, and both submit paths for single orders copy and adjust it
	 * first.
	 */
	@Inject
	private IBaseApi iba;

	/**
	 * Target of the plain algorithm calls: codes 040, 041, 042, 043 and 044 are all sent here.
	 */
	@Inject
	private TradeServiceDefines.AlgorithmServiceDefine define;

	/**
	 * Target of the follow-up order calls: codes 011, 012 and 013 are sent here instead of define.
	 */
	@Inject
	private TradeServiceDefines.AlgoFollowUpServiceDefine fDefine;

	/**
	 * Only queryHisAlgo logs, writing each request and reply.
	 */
	private static final Logger logger = LogManager.getLogger(AlgorithmTradeApiImpl.class);

	/**
	 * A single request carrying only the operator; the algorithm list is taken from the reply once
	 * checkStatus has seen its status.
	 */
	@Override
	public List<PAlgorithmTrade.AlgorithmInfo> getAlgoList() throws MException {
		MEvent event = new MEvent();
		PAlgorithmTrade.AlgoLists.Builder builder = PAlgorithmTrade.AlgoLists.newBuilder();
		builder.setOpUser(iba.getOpUser());
		event.setObj(builder.build());
		action(define, "040", event);
		PAlgorithmTrade.AlgoListsResp resp = event.getObj(PAlgorithmTrade.AlgoListsResp.class);
		this.checkStatus(resp.getOpStatus());
		return resp.getAlgoInfoList();
	}

	/**
	 * Collects every base order between begin and end. isPortfolio decides whether listFund is
	 * read as sub-account ids under the portfolio dimension or as external account ids under the
	 * external-account dimension.
	 */
	@Override
	public List<PAlgorithmTrade.BaseOrderInfomation> getBaseOrderList(String begin, String end, List<String> listFund, boolean isPortfolio) throws MException {
		PAlgorithmTrade.AlgoBaseOrderInfos.Builder builder = PAlgorithmTrade.AlgoBaseOrderInfos.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setStartDate(begin);
		builder.setEndDate(end);
		if (isPortfolio) {
			builder.addAllSubAccntId(listFund);
			builder.setQueryDimensions(PAlgorithmTrade.QueryDimensions.QD_PORTFOLIO);
		} else {
			builder.addAllExtAccntId(listFund);
			builder.setQueryDimensions(PAlgorithmTrade.QueryDimensions.QD_EXT_ACCNT);
		}

		// Every request starts at row 0 with page size Integer.MAX_VALUE, so later pages are
		// reached only through the nextId cursor.
		PBase.Pager.Builder pagerBuilder = PBase.Pager.newBuilder();
		pagerBuilder.setStartRow(0);
		pagerBuilder.setPageSize(Integer.MAX_VALUE);

		String index = "1";

		PAlgorithmTrade.AlgoBaseOrderInfosResp resp = null;
		List<PAlgorithmTrade.BaseOrderInfomation> list = new LinkedList<PAlgorithmTrade.BaseOrderInfomation>();
		// Example: the first request carries nextId "1". If its reply has hasMore true and a
		// nextId such as "p2", the second request carries "p2". Rows from each reply are appended
		// in arrival order until a reply reports hasMore false.
		do {
			pagerBuilder.setNextId(index);
			builder.setPager(pagerBuilder.build());
			MEvent event = new MEvent();
			event.setObj(builder.build());
			action(define, "043", event);
			resp = event.takeObj(PAlgorithmTrade.AlgoBaseOrderInfosResp.class);
			this.checkStatus(resp.getOpStatus());
			index = resp.getPagination().getNextId();
			list.addAll(resp.getBaseOrdeList());
		}while(resp != null && resp.getPagination().getHasMore());
		return list;
	}

	/**
	 * Uses the same 043 query as the list methods, narrowed to one algorithm type and system order
	 * id; returns the first row, or null when the reply has none.
	 */
	@Override
	public PAlgorithmTrade.BaseOrderInfomation getOrderDetails(int type, String orderId) throws MException {
		PAlgorithmTrade.AlgoBaseOrderInfos.Builder builder = PAlgorithmTrade.AlgoBaseOrderInfos.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setAlgoTypeValue(type);
		builder.setAlgoSysOrderId(orderId);
		MEvent event = new MEvent();
		event.setObj(builder.build());
		action(define, "043", event);
		PAlgorithmTrade.AlgoBaseOrderInfosResp resp = event.takeObj(PAlgorithmTrade.AlgoBaseOrderInfosResp.class);
		this.checkStatus(resp.getOpStatus());
		List<PAlgorithmTrade.BaseOrderInfomation> list = resp.getBaseOrdeList();
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Builds a new algorithm order from algo, sends it as code 041 and returns the system order id
	 * from the reply.
	 */
	@Override
	public String submit(IAlgoParam algo) throws MException {
		PAlgorithmTrade.AlgoBaseOrderEntrust.Builder builder = PAlgorithmTrade.AlgoBaseOrderEntrust.newBuilder();
		// Works on a copy built from iba's operator, so the message iba holds is left unchanged.
		PBase.OpUser.Builder opUser = PBase.OpUser.newBuilder(this.iba.getOpUser());
		// Commas in pi become '#', so "a,b" is sent as "a#b", and an empty pi is sent as "".
		// Double quotes in text are escaped with a backslash.
		opUser.setPi(StringUtils.isEmpty(opUser.getPi()) ? "" : opUser.getPi().replaceAll(",", "#"));
		opUser.setText(opUser.getText().replace("\"", "\\\""));
		builder.setOpUser(opUser.build());
		builder.setExtAccntId(algo.getFundAccId());
		builder.setExtSecAccntId(algo.getSecAccId());
		String portfolio = algo.getPortfolio();
		// Portfolio and sub-account ids are sent only when a portfolio is given; with a null
		// portfolio only the external accounts are set.
		if (portfolio != null) {
			builder.setPortfolioId(portfolio);
			builder.setSubAccntId(algo.getSubFundId());
			builder.setSubSecAccntId(algo.getSubSecId());
		}
		PAlgorithmTrade.Instrument.Builder instrument = PAlgorithmTrade.Instrument.newBuilder();
		instrument.setSecurityId(algo.getCode());
		instrument.setSymbol(algo.getName());
		instrument.setMarket(algo.getMarket());
		instrument.setSecurityType(algo.getType());
		// getType must not be null, since equals is called on it. REPO instruments get application
		// id "110" and every other type gets "010".
		instrument.setApplId(algo.getType().equals("REPO") ? "110" : "010");
		builder.setInstrument(instrument.build());
		// For REPO the buy flag maps to borrow and its absence to lend; every other type maps to
		// buy or sell.
		if (algo.getType().equals("REPO")) {
			builder.setSide(algo.isBuy() ? PAlgorithmTrade.Side.SIDE_BORROW : PAlgorithmTrade.Side.SIDE_LEND);
		} else {
			builder.setSide(algo.isBuy() ? PAlgorithmTrade.Side.SIDE_BUY : PAlgorithmTrade.Side.SIDE_SELL);
		}
		// The order quantity and the quantity capacity both take the same count.
		builder.setOrderQty(algo.getCount());
		builder.setAlgorithmTypeValue(algo.getAlgoType());
		builder.setResourceId(algo.getResourceId());
		builder.setReference(algo.getReference());
		builder.setOrderQtyCapacity(algo.getCount());
		// For a type pack has no case for, it returns null and the request goes out without an
		// object.
		Any any = pack(algo);
		if (any != null) {
			builder.setObject(any);
		}
		MEvent event = new MEvent();
		event.setObj(builder.build());
		action(define, "041", event);
		PAlgorithmTrade.AlgoBaseOrderEntrustResp resp = event.getObj(PAlgorithmTrade.AlgoBaseOrderEntrustResp.class);
		this.checkStatus(resp.getOpStatus());

		return resp.getAlgoSysOrderId();
	}

	/**
	 * Builds the same request as submit, adds getSysId as the order to replace, and sends it as a
	 * cancel-replace under code 044.
	 */
	@Override
	public void update(IAlgoParam algo) throws MException {
		PAlgorithmTrade.AlgoBaseOrderCancelReplaceRequest.Builder builder = PAlgorithmTrade.AlgoBaseOrderCancelReplaceRequest.newBuilder();
		PBase.OpUser.Builder opUser = PBase.OpUser.newBuilder(this.iba.getOpUser());
		opUser.setPi(StringUtils.isEmpty(opUser.getPi()) ? "" : opUser.getPi().replaceAll(",", "#"));
		opUser.setText(opUser.getText().replace("\"", "\\\""));
		builder.setOpUser(opUser.build());
		builder.setExtAccntId(algo.getFundAccId());
		builder.setExtSecAccntId(algo.getSecAccId());
		String portfolio = algo.getPortfolio();
		if (portfolio != null) {
			builder.setPortfolioId(portfolio);
			builder.setSubAccntId(algo.getSubFundId());
			builder.setSubSecAccntId(algo.getSubSecId());
		}
		PAlgorithmTrade.Instrument.Builder instrument = PAlgorithmTrade.Instrument.newBuilder();
		instrument.setSecurityId(algo.getCode());
		instrument.setSymbol(algo.getName());
		instrument.setMarket(algo.getMarket());
		instrument.setSecurityType(algo.getType());
		instrument.setApplId(algo.getType().equals("REPO") ? "110" : "010");
		builder.setInstrument(instrument.build());
		if (algo.getType().equals("REPO")) {
			builder.setSide(algo.isBuy() ? PAlgorithmTrade.Side.SIDE_BORROW : PAlgorithmTrade.Side.SIDE_LEND);
		} else {
			builder.setSide(algo.isBuy() ? PAlgorithmTrade.Side.SIDE_BUY : PAlgorithmTrade.Side.SIDE_SELL);
		}
		builder.setOrderQty(algo.getCount());
		builder.setAlgoTypeValue(algo.getAlgoType());
		builder.setResourceId(algo.getResourceId());
		builder.setReference(algo.getReference());
		builder.setOrderQtyCapacity(algo.getCount());
		builder.setOrigAlgoSysOrderId(algo.getSysId());
		Any any = pack(algo);
		if (any != null) {
			builder.setObject(any);
		}
		MEvent event = new MEvent();
		event.setObj(builder.build());
		action(define, "044", event);
		PAlgorithmTrade.AlgoBaseOrderCancelReplaceResp resp = event.getObj(PAlgorithmTrade.AlgoBaseOrderCancelReplaceResp.class);
		this.checkStatus(resp.getOpStatus());
	}

	/**
	 * Picks the parameter message by algorithm type. Types 5, 6, 15 and 16 get a time window,
	 * behaviour level and slice count. Type 7 gets price limits, depth and slice. Types 10 and 11
	 * get price, percentages, depth, withdraw interval and base price type. Types 12, 13, 19 and
	 * 20 get both price limits and the time window. Any other type returns null.
	 */
	@Override
	public Any pack(IAlgoParam algo) {
		switch (algo.getAlgoType()) {
		case 5:
		case 6:
		case 15:
		case 16:
			PAlgorithmTrade.WapAlgoParam.Builder wap = PAlgorithmTrade.WapAlgoParam.newBuilder();
			wap.setStartHour(algo.getStartHour());
			wap.setStartMinute(algo.getStartMinute());
			wap.setEndHour(algo.getEndHour());
			wap.setEndMinute(algo.getEndMinute());
			wap.setAlgoBehaviorLevelValue(algo.getAggress());
			wap.setTimeSliceCount(algo.getSlice());
			return Any.pack(wap.build());
		case 7:
			PAlgorithmTrade.BlockTradingParam.Builder block = PAlgorithmTrade.BlockTradingParam.newBuilder();
			block.setPriceUpperLimit(algo.getPriceUp());
			block.setPriceLowerLimit(algo.getPriceLow());
			block.setOrderDepthValue(algo.getDepth());
			// Here getSlice fills timeSlice, while the two time-window branches put it in
			// timeSliceCount.
			block.setTimeSlice(algo.getSlice());
			return Any.pack(block.build());
		case 10:
		case 11:
			PAlgorithmTrade.EnhancedLiquidityParam.Builder liquidity = PAlgorithmTrade.EnhancedLiquidityParam.newBuilder();
			liquidity.setMostPrice(algo.getPriceMost());
			liquidity.setCalcBasePricePercent(algo.getPercentRise());
			liquidity.setOrderDepthValue(algo.getDepth());
			liquidity.setOrderQtyPercent(algo.getPercentDepth());
			liquidity.setWithdrawInterval(algo.getDelay());
			liquidity.setBasePriceTypeValue(algo.getBasePrice());
			return Any.pack(liquidity.build());
		case 12:
		case 13:
		case 19:
		case 20:
			PAlgorithmTrade.HighLowLimitWapParam.Builder limit = PAlgorithmTrade.HighLowLimitWapParam.newBuilder();
			limit.setPriceUpperLimit(algo.getPriceUp());
			limit.setPriceLowerLimit(algo.getPriceLow());
			limit.setStartHour(algo.getStartHour());
			limit.setStartMinute(algo.getStartMinute());
			limit.setEndHour(algo.getEndHour());
			limit.setEndMinute(algo.getEndMinute());
			limit.setAlgoBehaviorLevelValue(algo.getAggress());
			limit.setTimeSliceCount(algo.getSlice());
			return Any.pack(limit.build());
		default:
		}
		return null;
	}

	/**
	 * Sends the caller's cancel message exactly as given under code 042.
	 */
	@Override
	public void cancel(PAlgorithmTrade.AlgoBaseOrderCancel order) throws MException {
		MEvent event = new MEvent();
		event.setObj(order);
		action(define, "042", event);
		PAlgorithmTrade.AlgoBaseOrderCancleResp resp = event.getObj(PAlgorithmTrade.AlgoBaseOrderCancleResp.class);
		this.checkStatus(resp.getOpStatus());
	}

	/**
	 * Pages through historical algorithm orders, with the paging position kept by param rather
	 * than a nextId cursor.
	 */
	@Override
	public List<PAlgorithmTrade.BaseOrderInfomation> queryHisAlgo(IHisQueryPageInfo<?> param) throws MException {
		PAlgorithmTrade.AlgoBaseOrderInfos.Builder builder = PAlgorithmTrade.AlgoBaseOrderInfos.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setStartDate(param.getBeginDate());
		builder.setEndDate(param.getEndDate());
		builder.setSecurityId(param.getSecurityId());
		// A dimension of "1" queries by external account ids; any other value queries by
		// sub-account ids under the portfolio dimension.
		if (param.getDimension().equals("1")) {
			builder.addAllExtAccntId(param.getExtAccntIdList());
			builder.setQueryDimensions(PAlgorithmTrade.QueryDimensions.QD_EXT_ACCNT);
		} else {
			builder.addAllSubAccntId(param.getSubAccntIdList());
			builder.setQueryDimensions(PAlgorithmTrade.QueryDimensions.QD_PORTFOLIO);
		}
		PBase.Pager.Builder pagerBuilder = PBase.Pager.newBuilder();
		PAlgorithmTrade.AlgoBaseOrderInfosResp resp = null;
		List<PAlgorithmTrade.BaseOrderInfomation> list = new LinkedList<PAlgorithmTrade.BaseOrderInfomation>();
		// initParam runs once before the loop. In each pass updatePager writes the next position
		// into the shared pager builder before the request is rebuilt.
		param.initParam();
		do {
			param.updatePager(pagerBuilder);
			builder.setPager(pagerBuilder.build());
			MEvent event = new MEvent();
			event.setObj(builder.build());
			logger.info("查询历史算法" + builder.build());
			action(define, "043", event);
            resp = event.takeObj(PAlgorithmTrade.AlgoBaseOrderInfosResp.class);
			logger.info("查询历史算法响应" + resp);
			this.checkStatus(resp.getOpStatus());
			list.addAll(resp.getBaseOrdeList());
		} while (param.hasNext(resp.getPagination().getTotalRows()) && resp.getPagination().getHasMore());
		return list;
	}

	/***
	 * 跟踪下单
	 */
	@Override
	public String submit(List<IAlgoParam> algos, int totalNum) throws MException {
		// An empty list returns "" without sending anything. Otherwise the first element alone
		// supplies the instrument, side, algorithm type and follow-up settings, and totalNum, not
		// the sum of counts, becomes the order quantity.
		if (algos.isEmpty()) {
			return "";
		}
		IAlgoParam algo = algos.get(0);
		PStrategy.BaseOrderNewReq.Builder builder = PStrategy.BaseOrderNewReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		PComponent.Instrument.Builder instrument = PComponent.Instrument.newBuilder();
		instrument.setSecurityId(algo.getCode());
		instrument.setSymbol(algo.getName());
		instrument.setMarket(algo.getMarket());
		instrument.setSecurityType(algo.getType());
		instrument.setApplId(algo.getType().equals("REPO") ? "110" : "010");
		builder.setInstrument(instrument.build());

		if (algo.getType().equals("REPO")) {
			builder.setSide(algo.isBuy() ? PField.Side.SIDE_BORROW : PField.Side.SIDE_LEND);
		} else {
			builder.setSide(algo.isBuy() ? PField.Side.SIDE_BUY : PField.Side.SIDE_SELL);
		}
		builder.setOrderQty(totalNum);
		builder.setAlgorithmTypeValue(algo.getAlgoType());
		builder.setExecModeType(PField.ExecModeType.EXEC_MODE_TYPE_ALGOORDER);

		PFollowUp.FollowUpParam.Builder paramBuild = PFollowUp.FollowUpParam.newBuilder();
		paramBuild.setPriceLimit(algo.getPriceMost());
		paramBuild.setRefPriceTypeValue(algo.getBasePrice());
		paramBuild.setPriceAdjustTypeValue(algo.getFloatWay());
		// floatWay 1 sends a rate from floatPercent, 2 sends a fixed value from floatNum, and any
		// other value sends neither.
		if (algo.getFloatWay() == 1) {
			paramBuild.setPriceAdjustRate(algo.getFloatPercent());
		} else if (algo.getFloatWay() == 2) {
			paramBuild.setPriceAdjustValue(algo.getFloatNum());
		}

		// The quantity codes run the other way from price: diskWay 2 sends a rate from
		// diskPercent, 1 sends a fixed value from diskNum, and any other value sends neither.
		paramBuild.setQtyAdjustTypeValue(algo.getDiskWay());
		if (algo.getDiskWay() == 2) {
			paramBuild.setQtyAdjustRate(algo.getDiskPercent());
		} else if (algo.getDiskWay() == 1) {
			paramBuild.setQtyAdjustValue(algo.getDiskNum());
		}

		paramBuild.setCancelTimeout(algo.getDelay());

		// Groups the items by fund account id. For example, (F1,S1,100), (F2,S2,50) and (F1,S3,30)
		// give F1 -> [S1 100, S3 30] and F2 -> [S2 50], keeping input order within each group.
		Map<String, List<IAlgoParam>> map = new HashMap<String, List<IAlgoParam>>();
		for (IAlgoParam item : algos) {
			if (map.get(item.getFundAccId()) == null) {
				List<IAlgoParam> list = new LinkedList<IAlgoParam>();
				list.add(item);
				map.put(item.getFundAccId(), list);
			} else {
				map.get(item.getFundAccId()).add(item);
			}
		}

		PFollowUp.FundAccountSetting.Builder fb;
		PFollowUp.SecAccountSetting.Builder secb;
		// Fund account settings follow HashMap key order, not input order; each one lists its
		// security accounts with their own quantities.
		for (String accntId : map.keySet()) {
			fb = PFollowUp.FundAccountSetting.newBuilder();
			fb.setExtFundAccntId(accntId);
			for (IAlgoParam item : map.get(accntId)) {
				secb = PFollowUp.SecAccountSetting.newBuilder();
				secb.setExtSecAccntId(item.getSecAccId());
				secb.setQty(item.getCount());
				fb.addSecAccountSettings(secb.build());
			}
			paramBuild.addFundAccountSettings(fb.build());
		}

		Any any = Any.pack(paramBuild.build());
		if (any != null) {
			builder.setObject(any);
		}

		MEvent event = new MEvent();
		event.setObj(builder.build());
		// Sent through fDefine as code 011; the system order id from the reply is returned.
		action(fDefine, "011", event);
		PStrategy.BaseOrderNewResp resp = event.getObj(PStrategy.BaseOrderNewResp.class);
		this.checkStatus(resp.getOpStatus());
		return resp.getSysOrderId();
	}

	/**
	 * Follows the same nextId cursor paging as the other getBaseOrderList, but over follow-up
	 * orders. Algorithm type is fixed at 18, exec mode is algo order, results are filtered by
	 * external account ids only, and requests go as code 013.
	 */
	@Override
	public List<PStrategy.BaseOrderInfo> getBaseOrderList(String begin, String end, List<String> listFund) throws MException {
		PStrategy.BaseOrderQueryReq.Builder builder = PStrategy.BaseOrderQueryReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setStartDate(begin);
		builder.setEndDate(end);
		builder.addAllExtAccntId(listFund);
		builder.setAlgorithmTypeValue(18);
		builder.setExecModeType(PField.ExecModeType.EXEC_MODE_TYPE_ALGOORDER);

		PBase.Pager.Builder pagerBuilder = PBase.Pager.newBuilder();
		pagerBuilder.setStartRow(0);
		pagerBuilder.setPageSize(Integer.MAX_VALUE);

		String index = "1";

		PStrategy.BaseOrderQueryResp resp = null;
		List<PStrategy.BaseOrderInfo> list = new LinkedList<PStrategy.BaseOrderInfo>();
		do {
			pagerBuilder.setNextId(index);
			builder.setPager(pagerBuilder.build());
			MEvent event = new MEvent();
			event.setObj(builder.build());
			action(fDefine, "013", event);
			resp = event.takeObj(PStrategy.BaseOrderQueryResp.class);
			this.checkStatus(resp.getOpStatus());
			index = resp.getPagination().getNextId();
			list.addAll(resp.getBaseOrderList());
		}while(resp != null && resp.getPagination().getHasMore());

		return list;
	}

	/**
	 * Queries one follow-up order by type and system order id under code 013; returns the first
	 * row, or null when the reply has none.
	 */
	@Override
	public PStrategy.BaseOrderInfo getFollowUpOrderDetails(int type, String orderId) throws MException {
		PStrategy.BaseOrderQueryReq.Builder builder = PStrategy.BaseOrderQueryReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setAlgorithmTypeValue(type);
		builder.setSysOrderId(orderId);
		builder.setExecModeType(PField.ExecModeType.EXEC_MODE_TYPE_ALGOORDER);
		MEvent event = new MEvent();
		event.setObj(builder.build());
		action(fDefine, "013", event);
		PStrategy.BaseOrderQueryResp resp = event.takeObj(PStrategy.BaseOrderQueryResp.class);
		this.checkStatus(resp.getOpStatus());
		List<PStrategy.BaseOrderInfo> list = resp.getBaseOrderList();
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Sends the caller's follow-up cancel message as given, through fDefine under code 012.
	 */
	@Override
	public void cancel(PStrategy.BaseOrderCancelReq order) throws MException {
		MEvent event = new MEvent();
		event.setObj(order);
		action(fDefine, "012", event);
		PStrategy.BaseOrderCancelResp resp = event.getObj(PStrategy.BaseOrderCancelResp.class);
		this.checkStatus(resp.getOpStatus());
	}
}
