/*
 * Handles the CTP cancel-order event by passing each CtpOrder in the event's list to the inherited
 * CancelOrder.submit, after preparing the inherited message and inst for that order. subscribe
 * registers the handler; a non-List payload is ignored, non-CtpOrder elements are skipped, and
 * each MException is logged and counted as a failure.
 */
package cms.tmx.futures.entrust;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PCtpExtra;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.trade.entrust.CancelOrder;
import cms.tmx.utils.MarketUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class CtpCancelOrder extends CancelOrder {
	@Inject
	private MEventService es;

	private static final Logger logger = LogManager.getLogger(CtpCancelOrder.class);

	@Override
	public void subscribe() {
		es.subscribe(MxDict.CTP_CANCEL_ORDER, cancelOrder);
	}

	private MEventHandler cancelOrder = (event) -> {
		Object object = event.getObj();
		if (!(object instanceof List<?>)) {
			return;
		}

		List<?> list = (List<?>) event.getObj();
		int countSuc = 0;
		int countFailed = 0;

		for (Object obj : list) {
			try {
				if (obj instanceof CtpOrder) {
					CtpOrder ctpOrder = CtpOrder.class.cast(obj);

					PCtpExtra.CTPCancelOrderSingleExtra.Builder ctp = PCtpExtra.CTPCancelOrderSingleExtra
							.newBuilder();
					// message and inst are inherited state shared by every call, so they are set
					// again for each order before submit runs; the market group comes from the raw
					// market of the order's instrument.
					super.message = ctp.build();
					super.inst.setApplId("010");
					super.inst.setMarketGroup(MarketUtils.getMarketGroup(ctpOrder.getInstrument().getMarket().getRaw()));

					super.submit(ctpOrder);
					countSuc++;
				}
			} catch (MException e) {
				countFailed++;
				logger.error("撤单失败", e);
			}

			// The running counts are written after every element, so the last write holds the
			// totals; an empty list writes no counts at all.
			event.put(MxDict.SUC_COUNT, countSuc);
			event.put(MxDict.FAIL_COUNT, countFailed);
		}
	};
}
