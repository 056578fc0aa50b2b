/*
 * Receives callbacks from the native algorithm API, which is handed this object through
 * RegisterSpi. Insert, cancel and algo-order query replies are posted to the event service as an
 * MEvent holding only the reply text under rspInfo; the other order callbacks, run info and
 * connect events are only logged.
 */
package ObteNo;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ObteNoCallback implements ObteNoCallbackInterface{

	private static final Logger logger = LogManager.getLogger(ObteNoCallback.class);
	
	/**
	 * Set by the container; the posting handlers dereference it, so instances must come from
	 * injection rather than plain construction.
	 */
	@Inject
	protected MEventService es;
	
	@Override
	public void OnShowRunInfo(int logLevel, String msg) {
		logger.info(new StringBuilder("logLevel:").append(logLevel).append(", msg: ").append(msg).append("\n").toString());
	}

	@Override
	public void OnConnectEvent(int eventId, String msg) {
		logger.info(new StringBuilder("eventId: ").append(eventId).append(", msg: ").append(msg).append("\n").toString());
	}

	@Override
	public void OnInsertAlgoOrder(String engineName, String algoType, int reqId, String rspInfo) {
		// Only rspInfo reaches subscribers; the engine name, the second argument and reqId are
		// dropped, and unlike the other posting handlers this one writes no log line.
		MEvent event = new MEvent();
		event.put("rspInfo", rspInfo);
		es.postEvent(MxTopic.CALLBACK_INSERT_ALGO_ORDER, event);
	}

	@Override
	public void OnCancelAlgoOrder(String engineName, String algoOrderId, int reqId, String rspInfo) {
		MEvent event = new MEvent();
		event.put("rspInfo", rspInfo);
		es.postEvent(MxTopic.CALLBACK_CANCLE_ALGO_ORDER, event);
		ShowInfo("OnCancelAlgoOrder",engineName, algoOrderId, reqId, rspInfo);
	}

	@Override
	public void OnModifyAlgoOrder(String engineName, String algoOrderId, int reqId, String rspInfo) {
		ShowInfo("OnModifyAlgoOrder",engineName, algoOrderId, reqId, rspInfo);
	}

	@Override
	public void OnPauseAlgoOrder(String engineName, String algoOrderId, int reqId, String rspInfo) {
		ShowInfo("OnPauseAlgoOrder",engineName, algoOrderId, reqId, rspInfo);
	}

	@Override
	public void OnQueryAlgoOrder(String engineName, String algoOrderId, int reqId, String rspInfo) {
		MEvent event = new MEvent();
		event.put("rspInfo", rspInfo);
		es.postEvent(MxTopic.CALLBACK_QUERY_ALGO_ORDER, event);
		ShowInfo("OnQueryAlgoOrder",engineName, algoOrderId, reqId, rspInfo);
	}

	@Override
	public void OnQueryEntrust(String engineName, String algoOrderId, int reqId, String rspInfo) {
		ShowInfo("OnQueryEntrust",engineName, algoOrderId, reqId, rspInfo);
	}

	@Override
	public void OnQueryRealdone(String engineName, String algoOrderId, int reqId, String rspInfo) {
		ShowInfo("OnQueryRealdone",engineName, algoOrderId, reqId, rspInfo);
	}
	
	/**
	 * Formats one log line as the function name followed by labelled engineName, algoOrderId,
	 * reqId and rspInfo values; null strings appear as "null" through StringBuilder.
	 */
	private void ShowInfo(String func,String engineName, String algoOrderId, int reqId, String rspInfo) {
		logger.info(
				new StringBuilder(func)
				  .append("  engineName:  ").append(engineName)
				  .append(" algoOrderId: ").append(algoOrderId)
				  .append("  reqId: ").append(reqId)
				  .append("  rspInfo: ").append(rspInfo).toString()
		);
	}
}
