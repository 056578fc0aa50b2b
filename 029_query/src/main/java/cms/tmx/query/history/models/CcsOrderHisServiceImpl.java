/*
 * Converts historical order records from the order history query into order entities. Each
 * SingleOrder goes through the injected OrderFactory and is updated from the record; most paths
 * then enrich it through the inherited model. query and queryAlgoOrder replace a page's data,
 * queryOneCcsOrder fills only its detail list, queryInstuctionOrder returns a set, and
 * getAllCcsData reruns query to gather every row into one page.
 */
package cms.tmx.query.history.models;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.POrderService.SingleOrder;
import cms.tmx.entity.factory.OrderFactory;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.query.history.ICcsOrderHisService;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@SuppressWarnings("unchecked")
public class CcsOrderHisServiceImpl extends OrderHisModel<CcsOrder>
		implements ICcsOrderHisService {

	@Inject
	private OrderFactory factory;

	@Override
	public void query(HisQueryPage<CcsOrder> orderPage) throws MException {
		List<CcsOrder> list = new LinkedList<>();
		List<SingleOrder> listInfo = orderHisQuery.queryHisOrders(orderPage, 0);

		for (SingleOrder pOrder : listInfo) {
			CcsOrder order = factory.createCcsOrder();
			order.update(pOrder);
			order.setWthUserName(getWthUserName(pOrder));
			order.setErrInfo(order.transferErrInfo());
			model.afterUpdate(order);
			model.getOrderPrice(order);
			list.add(CcsOrder.class.cast(order));
		}
		orderPage.updateData(list);
	}

	@Override
	public Set<Order> queryInstuctionOrder(List<String> accId, String dimension, Instruction instr, String beginDate,
			String endDate) throws MException {
		Set<Order> setOrder = new HashSet<>();

		List<SingleOrder> orderList = null;
		orderList = orderHisQuery.queryHisInstructionOrders(accId, dimension, instr.getMarketGrp(),
				instr.getResource().getId(), instr.getId(), beginDate, endDate);

		for (SingleOrder pOrder : orderList) {
			Order order = factory.create(pOrder);
			order.update(pOrder);
			order.setWthUserName(getWthUserName(pOrder));
			order.setErrInfo(order.transferErrInfo());
			setOrder.add(order);

		}
		return setOrder;
	}

	@Override
	public void queryAlgoOrder(HisQueryPage<CcsOrder> orderPage) throws MException {
		List<CcsOrder> list = new LinkedList<>();
		List<SingleOrder> listInfo = orderHisQuery.queryAlgoOrders(orderPage);

		for (SingleOrder info : listInfo) {
			CcsOrder order = factory.createCcsOrder();
			order.update(info);
			model.afterUpdate(order);
			list.add(CcsOrder.class.cast(order));
		}
		orderPage.updateData(list);
	}

	@Override
	public void queryOneCcsOrder(HisQueryPage<CcsOrder> orderPage, String parentId) throws MException {
		// Both lists are cleared first, so the data list stays empty and the detail list holds
		// only the orders found for this parent id.
		orderPage.getDataList().clear();
		orderPage.getDetailList().clear();
		List<SingleOrder> orderList = orderHisQuery.queryOneHisOrders(orderPage, parentId);
		orderList.forEach(item -> {
			Order order = factory.create(item);
			// Records the factory does not turn into a CcsOrder are dropped.
			if (order instanceof CcsOrder) {
			CcsOrder ccsOrder = (CcsOrder) order;
			model.afterUpdate(ccsOrder);
			orderPage.getDetailList().add(ccsOrder);
			}
		});
	}

	@Override
	public HisQueryPage<CcsOrder> getAllCcsData(HisQueryPage<CcsOrder> pageCcs)
			throws MException {

		HisQueryPage<CcsOrder> page = new HisQueryPage<>();
		page.setCurrentPage(1);
		page.setPageSize(1);
		page.setBeginDate(pageCcs.getBeginDate());
		page.setEndDate(pageCcs.getEndDate());
		page.setExtAccntIdList(pageCcs.getExtAccntIdList());
		page.setMarketGrp(pageCcs.getMarketGrp());
		page.setDimension(pageCcs.getDimension());
		page.setSubAccntIdList(pageCcs.getSubAccntIdList());
		page.setAssetGrpIdList(pageCcs.getAssetGrpIdList());
		page.setAssetsGrpIdList(pageCcs.getAssetsGrpIdList());
		page.setSecurityId(pageCcs.getSecurityId());
		query(page);
		int pageCount = page.getPageCount();
		if (pageCount > 1) {
			page.setPageSize(page.getTotalCount());
			page.setDefaultQuerySize(200);
			page.setCurrentPage(1);
			query(page);
		}
		return page;
	}

}
