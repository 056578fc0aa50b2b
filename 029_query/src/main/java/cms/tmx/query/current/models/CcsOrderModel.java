/*
 * Order query model for the CCS market group, limited to Shenzhen and Shanghai orders. New orders
 * are filtered, post-processed and priced, then merged with the current list contents before the
 * list is updated and a change notice is sent.
 */
package cms.tmx.query.current.models;

import cms.tmx.datatype.message.PMessage;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.Order;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class CcsOrderModel extends OrderQueryModel<CcsOrder> {
	public static String baseId = "";
	public static boolean isNormal = false;

	@Override
	@PostConstruct
	public void init() {
		this.setMarketGrp("CCS");
		super.init();
	}

	@Override
	protected void update(List<Order> listOrder) {
		List<CcsOrder> listCcsOrder = this.updateOrder(listOrder);
		synchronized (list.getList()) {
			listCcsOrder.addAll(list.getList());
		}
		list.update(listCcsOrder);
		changed();
	}

	/**
	 * For each kept order afterUpdate runs before getOrderPrice, which is the reverse of the deal
	 * model's order.
	 */
	public List<CcsOrder> updateOrder(List<Order> listOrder) {
		List<CcsOrder> list = new LinkedList<CcsOrder>();
		for (Order order : listOrder) {
			if ("XSHG".equals(order.getInstrument().getMarket().getRaw()) || "XSHE".equals(order.getInstrument().getMarket().getRaw())) {
				if (order instanceof CcsOrder) {
					CcsOrder ccs = CcsOrder.class.cast(order);
					queryModel.afterUpdate(ccs);
					queryModel.getOrderPrice(ccs);
					list.add(ccs);
				}
			}
		}
		return list;
	}

	@Override
	protected boolean careReport(PMessage.ExecutionReport report) {
		if (!report.hasSingleOrder()) {
			return false;
		}
		if (!"XSHG".equals(report.getInstrument().getMarket()) && !"XSHE".equals(report.getInstrument().getMarket())) {
			return false;
		}
		return true;
	}
}
