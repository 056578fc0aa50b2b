/*
 * Keeps the futures-group order list in sync with incoming order updates and loads the group's
 * fund accounts once at startup. Each update first keeps only the CtpOrder entries and prepares
 * them through queryModel. A full update then merges them with the current list, while a dirty
 * update patches only the changed entries. Both paths call changed() afterwards.
 */
package cms.tmx.query.current.models;

import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.Order;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
@SuppressWarnings("all")
public class CtpOrderModel extends OrderQueryModel<CtpOrder> {

	private List<FundAccount> fundsList = new ArrayList<>();

	/**
	 * Initializes the services after their injection.
	 */
	@PostConstruct
	@Override
	public void init() {
		// Set first, so the group is already in place when super.init() runs and when the fund
		// lookup below reads marketGroup.
		setMarketGrp("FUTURES");
		super.init();
		fundsList.addAll(faccService.getFundAccountList(marketGroup));
	}

	@Override
	protected synchronized void update(List<Order> listOrder) {
		// The incoming orders come first and the existing entries are appended after them, copied
		// while holding the list's lock.
		List<CtpOrder> listCtpOrder = updateOrder(listOrder);
		synchronized (list.getList()) {
			listCtpOrder.addAll(list.getList());
		}
		list.update(listCtpOrder);
		changed();
	}

	@Override
	protected synchronized void updateDirty(List<Order> listOrder) {
		List<CtpOrder> listCtpOrder = updateOrder(listOrder);
		list.updatePart(listCtpOrder);
		changed();
	}

	/**
	 * Any order that is not a CtpOrder is dropped, so an empty or all-other input gives an empty
	 * list.
	 */
	protected List<CtpOrder> updateOrder(List<Order> listOrder) {
		List<CtpOrder> list = new LinkedList<>();
		for (Order order : listOrder) {
			if (order instanceof CtpOrder) {
				CtpOrder ctp = CtpOrder.class.cast(order);
				queryModel.afterUpdate(ctp);
				queryModel.getOrderPrice(order);
				list.add(ctp);
			}
		}
		return list;
	}

	/**
	 * Returns the live list filled in init, not a copy.
	 */
	public List<FundAccount> getFundList() {
		return this.fundsList;
	}
}
