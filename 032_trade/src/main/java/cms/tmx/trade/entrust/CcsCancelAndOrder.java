/*
 * Handles the CCS_REPLACE_ORDER event once subscribe has been called. Each CCS order in the
 * event's list is either replaced on its own or, when its leg mode is 2, collected by basket id
 * and replaced together with its basket. Success and failure counts are written back to the event.
 */
package cms.tmx.trade.entrust;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CcsCancelAndOrder extends CancelAndOrder {

	@Inject
	private MEventService es;

	/** 日志 */
	private static final Logger logger = LogManager.getLogger(CcsCancelAndOrder.class);

	public void subscribe() {
		this.es.subscribe(MxDict.CCS_REPLACE_ORDER, replaceOrder);
	}

	/**
	 *
	 * 改价重下订单
	 */
	private MEventHandler replaceOrder = event -> {

		Object object = event.getObj();

		// A payload that is not a List is ignored, and the event gets no counts.
		if (!(object instanceof List<?>))
			return;

		List<?> list = (List<?>) event.getObj();
		Map<String, List<Order>> basketMap = new HashMap<String, List<Order>>();

		int countSuc = 0;
		int countFailed = 0;

		// Elements that are not CcsOrder are counted as neither success nor failure.
		for (Object obj : list) {

			try {
				if (obj instanceof CcsOrder) {
					CcsOrder ccsOrder = CcsOrder.class.cast(obj);
					// 动态行情为空,跳出
					if (ccsOrder.getNewPrice() <= 0.0 && ccsOrder.getOrdType() == 50) {
						throw new MException(999997, "动态行情为空");
					}
					super.inst.setApplId(ccsOrder.getApplId());

					// Orders with leg mode 2 are held back and sent per basket after the loop.
					// Orders with any other mode are sent one at a time right away.
					if ("2".equals(ccsOrder.getLegMode().getRaw())) {

						// 改价+篮子
						String key = ccsOrder.getBasketId();

						if (basketMap.containsKey(key)) {
							basketMap.get(key).add(ccsOrder);
						} else {
							List<Order> basketList = new ArrayList<Order>();
							basketList.add(ccsOrder);
							basketMap.put(key, basketList);
						}
						continue;
					}

					super.submit(ccsOrder);
					countSuc++;
				}
			} catch (MException e) {
				countFailed++;
				logger.error("撤单重下提交失败" + e, e);
			}
		}

		// A basket batch succeeds or fails as a whole, so each outcome adds its full order count;
		// for example, a failed basket of 4 adds 4 failures.
		for (List<Order> orderList : basketMap.values()) {

			try {
				super.submitBasket(orderList);

				countSuc = countSuc + orderList.size();
			} catch (MException e) {
				countFailed = countFailed + orderList.size();
				logger.error("撤单重下提交失败" + e, e);
			}
		}

		event.put(MxDict.SUC_COUNT, countSuc);
		event.put(MxDict.FAIL_COUNT, countFailed);

	};

}
