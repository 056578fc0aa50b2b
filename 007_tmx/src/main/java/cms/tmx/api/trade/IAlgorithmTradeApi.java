/*
 * Two families of types coexist here. The PAlgorithmTrade calls are the isPortfolio
 * getBaseOrderList, getOrderDetails and the AlgoBaseOrderCancel cancel. The PStrategy calls are
 * the three-argument getBaseOrderList, getFollowUpOrderDetails and the BaseOrderCancelReq cancel.
 * The overloads differ only in their arguments, so the argument types decide which family a call
 * uses.
 */
package cms.tmx.api.trade;

import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.datatype.proto.strategy.PStrategy;

import com.google.protobuf.Any;

import java.util.List;

/**
 * Remote calls implemented by AlgorithmTradeApiImpl.
 */
public interface IAlgorithmTradeApi {
	List<PAlgorithmTrade.AlgorithmInfo> getAlgoList() throws MException;

	List<PAlgorithmTrade.BaseOrderInfomation> getBaseOrderList(String begin, String end, List<String> listFund, boolean isPortfolio) throws MException;

	PAlgorithmTrade.BaseOrderInfomation getOrderDetails(int type, String orderId) throws MException;

	String submit(IAlgoParam algo) throws MException;

	void update(IAlgoParam algo) throws MException;

	/**
	 * Returns the order wrapped in a protobuf Any, and declares no MException, unlike the other
	 * calls.
	 */
	Any pack(IAlgoParam algo);

	void cancel(PAlgorithmTrade.AlgoBaseOrderCancel order) throws MException;

	List<PAlgorithmTrade.BaseOrderInfomation> queryHisAlgo(IHisQueryPageInfo<?> param) throws MException;

	/**
	 * Sends several algorithm orders in one call, together with a totalNum.
	 */
	String submit(List<IAlgoParam> algos, int totalNum) throws MException;

	List<PStrategy.BaseOrderInfo> getBaseOrderList(String begin, String end, List<String> listFund) throws MException;

	PStrategy.BaseOrderInfo getFollowUpOrderDetails(int type, String orderId) throws MException;

	void cancel(PStrategy.BaseOrderCancelReq order) throws MException;
}
