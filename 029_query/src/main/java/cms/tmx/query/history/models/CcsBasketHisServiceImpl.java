/*
 * Reads historical CCS basket orders. query loads batch rows for a page, queryDetail loads the
 * legs of one selected batch, and getAllCcsData pulls every batch row through two calls to query.
 * Batch rows get account names, basket price and portfolio names. Leg rows get security names,
 * basket price and a merged error text. Results go back through the updateData and updateDetail
 * methods of the page object rather than as return values.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.trade.IBasketHisQueryApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.factory.BasketCcsOrderFactory;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.basket.BasketCcsOrder;
import cms.tmx.query.history.ICcsBasketHisService;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CcsBasketHisServiceImpl implements ICcsBasketHisService {

	@Inject
	protected BasketCcsOrderFactory bskOrderFactory;
	
	@Inject
	private QueryModel updateModel;
	
	@Inject
	private IBasketHisQueryApi<BasketCcsOrder> basketHisQuery;
	
	@Override
	public void query(HisQueryPage<BasketCcsOrder> orderPage) throws MException {
		List<BasketCcsOrder> list = new LinkedList<BasketCcsOrder>();
		List<POrderService.ListOrder> listInfo = basketHisQuery.queryHisListOrders(orderPage, 0);
		
		for (POrderService.ListOrder info : listInfo) {
			BasketCcsOrder order = bskOrderFactory.create();
			order.update(info);
			// Only batch-level enrichment runs here; legs go through transferLegField in
			// queryDetail.
			transferBatchField(order);
			list.add(BasketCcsOrder.class.cast(order));
		}
		orderPage.updateData(list);
	}
	/**
	 * 篮子批次返回转译
	 */
	private void transferBatchField(BasketCcsOrder batchOrder) {
		
		//更新账户名称
		this.afterUpdateAcc(batchOrder);
		//更新组合名称
		updateModel.afterUpdatePort(batchOrder);
	}
	
	/**
	 * 篮子腿返回转译
	 */
	private void transferLegField(BasketCcsOrder legOrder) {
		//更新证券名称
		this.afterUpdateSec(legOrder);
		// Joins the order error, cancel error and risk detail in that order, each with its label.
		// E.g. only an order error "E1" gives "下单错误（E1）", and no errors give an empty string.
		String errorInfo = "";
		
		if (!StringUtils.isEmpty(legOrder.getErrorInfo())) {
			errorInfo += "下单错误（" + legOrder.getErrorInfo() +"）";
		}
		
		if (!StringUtils.isEmpty(legOrder.getWthErrInfo())) {
			errorInfo += "撤单错误（" + legOrder.getWthErrInfo() +"）";
		}
		
		if (!StringUtils.isEmpty(legOrder.getRiskDetail())) {
			errorInfo += "风控信息（" + legOrder.getRiskDetail() +"）";
		}

		legOrder.setErrorInfo(errorInfo);
	}

	/**
	 * 更新账户
	 */
	private synchronized void afterUpdateAcc(BasketCcsOrder order) {
		// This method and afterUpdateSec are both synchronized on the service, so enrichment calls
		// made through one instance never interleave across threads.
		updateModel.afterUpdateAcc(order);
		updateModel.getBasketPrice(order);
	}
	
	/**
	 * ======= 证券(腿) =======
	 */
	private synchronized void afterUpdateSec(BasketCcsOrder order) {
		updateModel.afterUpdateSec(order);
		updateModel.getBasketPrice(order);
	}

	@Override
	public void queryDetail(HisQueryPage<BasketCcsOrder> orderPage) throws MException {
		// Legs are cached per query order in the page's detail map. A cached non-empty list is
		// shown without a remote call, while an empty or missing entry is fetched again.
		List<BasketCcsOrder> detailList = orderPage.getMapDetailList().get(orderPage.getQuery());
		if (detailList != null && !detailList.isEmpty()) {
			orderPage.updateDetail(detailList);
			return;
		}
		
		List<BasketCcsOrder> list = new LinkedList<BasketCcsOrder>();
		List<POrderService.ListOrderLeg> listInfo = basketHisQuery.queryHisLegOrders(orderPage.getQuery().getListId(), orderPage.getQuery().getOrdDate(), null);
		
		for (POrderService.ListOrderLeg info : listInfo) {
			BasketCcsOrder order = bskOrderFactory.create();
			order.update(info);
			transferLegField(order);
			list.add(BasketCcsOrder.class.cast(order));
		}
		// Stored before updateDetail, so the next selection of the same batch hits the cache.
		orderPage.getMapDetailList().put(orderPage.getQuery(), list);
		orderPage.updateDetail(list);
	}
	
	/**
	 * 根据条件查询全部数据
	 * @param pageCcs
	 */
	@Override
	public HisQueryPage<BasketCcsOrder> getAllCcsData(HisQueryPage<BasketCcsOrder> pageCcs) throws MException{
		// The one-row first query learns the totals. Above one page, the page size becomes the
		// total count and page one is read again, so the returned page holds every row.
		HisQueryPage<BasketCcsOrder> page = new HisQueryPage<BasketCcsOrder>() ;
		page.setCurrentPage(1);
		page.setPageSize(1);
		page.setBeginDate(pageCcs.getBeginDate());
    	page.setEndDate(pageCcs.getEndDate());
    	page.setExtAccntIdList(pageCcs.getExtAccntIdList());
    	page.setMarketGrp(pageCcs.getMarketGrp());
    	page.setDimension(pageCcs.getDimension());
    	page.setSubAccntIdList(pageCcs.getSubAccntIdList());
		page.setSecurityId(pageCcs.getSecurityId());
		this.query(page);
		int pageCount = page.getPageCount();
		if(pageCount > 1) {

			page.setPageSize(page.getTotalCount());
			
			page.setDefaultQuerySize(200);
			
			page.setCurrentPage(1);
			
			this.query(page);
			
		}
		
		return page;
	}

}
