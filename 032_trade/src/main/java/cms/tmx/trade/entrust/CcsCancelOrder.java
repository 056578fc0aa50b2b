/*
 * Handles the CCS_CANCEL_ORDER event once subscribe has been called. It cancels each CCS order in
 * the event's list and writes the success and failure counts back to the event.
 */
package cms.tmx.trade.entrust;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsOrder;

import java.util.List;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CcsCancelOrder extends CancelOrder {

	@Inject
	private MEventService es;

	/** 日志 */
	private static final Logger logger = LogManager.getLogger(CcsCancelOrder.class);

	public void subscribe() {
		this.es.subscribe(MxDict.CCS_CANCEL_ORDER, cancelOrder);
	}

	/**
	 *
	 * 撤单
	 */
	private MEventHandler cancelOrder = event -> {

		Object object = event.getObj();

		// The force flag is copied to the base before the payload check, so even an ignored event
		// changes force for later cancels.
		boolean force = event.getBool("ccs.cancel.force");

		super.force = force;

		if (!(object instanceof List<?>))
			return;

		List<?> list = (List<?>) event.getObj();

		int countSuc = 0;
		int countFailed = 0;

		// Elements that are not CcsOrder are skipped without being counted.
		for (Object obj : list) {

			try {
				if (obj instanceof CcsOrder) {
					CcsOrder ccsOrder = CcsOrder.class.cast(obj);

					// Every order gets a fresh, empty CCS cancel extra, so the base always packs
					// an extra message for these cancels.
					PCcsExtra.CcsOrderCancelRequestExtra.Builder ccs = PCcsExtra.CcsOrderCancelRequestExtra.newBuilder();
					super.message = ccs.build();
					super.inst.setApplId(ccsOrder.getApplId());
					super.submit(ccsOrder);
					countSuc++;
				}
			} catch (MException e) {
				countFailed++;
				logger.error("撤单提交失败" + e);
			}
		}

		event.put(MxDict.SUC_COUNT, countSuc);
		event.put(MxDict.FAIL_COUNT, countFailed);
	};

}
