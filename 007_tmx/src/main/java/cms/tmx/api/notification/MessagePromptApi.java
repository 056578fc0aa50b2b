/*
 * Each code is built on demand by joining an injected define's server code with a fixed method
 * number. The five defines are injected once into this single shared instance. Every getter only
 * reads them, so the codes stay the same for the life of the application.
 */
package cms.tmx.api.notification;

import cms.tmx.api.IServiceDefine;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.TradeServiceDefines;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The method codes ("method_code" of a call: server code and method) of the trade calls whose
 * results are shown as prompts: the same define and method that the api classes send with.
 */
@Creatable
@Singleton
public class MessagePromptApi {
	/**
	 * Only the server code of each define is read here.
	 */
	@Inject
	private TradeServiceDefines.OrderServiceDefine order;
	@Inject
	private TradeServiceDefines.EtfTradeServiceDefine etf;
	@Inject
	private TradeServiceDefines.AlgorithmServiceDefine algo;
	@Inject
	private TradeServiceDefines.PostServiceDefine post;
	@Inject
	private MngServiceDefines.WorkFlowServiceDefine workFlow;

	/**
	 * Plain string concatenation with no separator and no parsing, so a method number keeps its
	 * leading zero, as in "041".
	 */
	private static String code(IServiceDefine sd, String method) {
		return sd.getServerCode() + method;
	}

	/** NewOrderSingleApiImpl.submit */
	public String getNewOrderSingleMethodCode() {
		return code(order, "210");
	}

	/** NewOrderSingleApiImpl.newFutureOrder(NewOrderCross) */
	public String getNewOrderCrossMethodCode() {
		// Uses the ETF define, not the order define, even though the method belongs to
		// NewOrderSingleApiImpl.
		return code(etf, "220");
	}

	/** CancelOrderApiImpl.submit */
	public String getOrderCancelMethodCode() {
		return code(order, "211");
	}

	/** OrderCancelReplaceApiImpl.submit */
	public String getOrderCancelReplaceMethodCode() {
		return code(order, "212");
	}

	/** AlgorithmTradeApiImpl.submit */
	public String getAlgoOrderEntrustMethodCode() {
		return code(algo, "041");
	}

	/** AlgorithmTradeApiImpl.cancel */
	public String getAlgoOrderCancelMethodCode() {
		return code(algo, "042");
	}

	/** AlgorithmTradeApiImpl.update */
	public String getAlgoOrderCancelReplaceMethodCode() {
		return code(algo, "044");
	}

	/** WorkFlowApiImpl.doAction */
	public String getWorkFlowDoActionMethodCode() {
		return code(workFlow, "784");
	}

	/** BlockTradeApiImpl.submitOrder (a cancel is a trade capture report of type cancel) */
	public String getBlockOrderCancelMethodCode() {
		// Uses the post define, unlike the single-order cancel above, which uses the order define.
		return code(post, "213");
	}
}
