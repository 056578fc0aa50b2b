/*
 * Handles the CTP replace-order event: each CtpOrder in the event's list is resubmitted through
 * the inherited submit, and the success and failure counts are written back into the event.
 * subscribe must run first to register the handler; a payload that is not a List is ignored.
 */
package cms.tmx.futures.entrust;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.trade.entrust.CancelAndOrder;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class CtpCancelAndOrder extends CancelAndOrder {

	@Inject
	private MEventService es;

	private static final Logger logger = LogManager.getLogger(CtpCancelAndOrder.class);

	@Override
	public void subscribe() {
		es.subscribe(MxDict.CTP_REPLACE_ORDER, replaceOrder);
	}

	private MEventHandler replaceOrder = (event) -> {
		Object object = event.getObj();
		if (!(object instanceof List<?>)) {
			return;
		}

		List<?> list = (List<?>) event.getObj();
		int countSuc = 0;
		int countFailed = 0;

		// Elements that are not CtpOrder are skipped and counted in neither total.
		for (Object obj : list) {
			try {
				if (obj instanceof CtpOrder) {
					CtpOrder ctpOrder = CtpOrder.class.cast(obj);

					// An order with a new price of zero or below counts as a failure and is never
					// submitted.
					if (ctpOrder.getNewPrice() <= 0) {
						throw new MException(999997, "动态行情为空");
					}

					super.submit(ctpOrder);
					countSuc++;
				}
			} catch (MException e) {
				countFailed++;
				logger.error("撤单重下失败", e);
			}
		}

		event.put(MxDict.SUC_COUNT, countSuc);
		event.put(MxDict.FAIL_COUNT, countFailed);
	};
}
