/*
 * Loads historical cross-period orders and keeps them only when the page's market group is
 * FUTURES. Each kept order is filled from its message and given the CTP investor id looked up from
 * its account id. getAllCrossOrderData copies the caller's filters and sum flag into a fresh page
 * and queries one row. When more than one page exists, it queries again with the page size set to
 * the total count.
 */
package cms.tmx.query.history.models;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.trade.FutureCrossOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.query.current.models.CtpAccountMap;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/*
 * 跨期历史委托查询
 */
@Creatable
public class FutureCrossOrderHisServiceImpl extends OrderHisModel<FutureCrossOrder> {
  @Inject
  private CtpAccountMap accountMap;

  @Override
  public void query(HisQueryPage<FutureCrossOrder> orderPage) throws MException {
    // The page's rows are cleared before the request, so a failed request leaves it empty.
    orderPage.getDataList().clear();
    List<FutureCrossOrder> list = new ArrayList<>();
    List<POrderService.CrossOrder> orderList = orderHisQuery.queryEtfHisOrders(orderPage, 0);
    orderList.forEach(item -> {
      String marketGrp = orderPage.getMarketGrp();
      // The market group is checked once per item, but it is the page's value, not the item's. Any
      // other group yields an empty list for every item.
      if (marketGrp.equals("FUTURES")) { // 期货的跨期
        FutureCrossOrder order = new FutureCrossOrder();
        order.update(item);
        // The investor id is looked up from the account id that update has just set, so the order
        // of these two calls matters.
        order.setInvestorId(accountMap.getCtpInvestId(order.getAccntId()));
        list.add(order);
      }
    });
    orderPage.updateData(list);
  }

  /**
   * 
   * 前端获取所有数据
   */
  public HisQueryPage<FutureCrossOrder> getAllCrossOrderData(HisQueryPage<FutureCrossOrder> pageCcs)
      throws MException {
    HisQueryPage<FutureCrossOrder> page = new HisQueryPage<>();
    page.setCurrentPage(1); // 默认从1查询
    page.setPageSize(1);
    page.setBeginDate(pageCcs.getBeginDate());
    page.setEndDate(pageCcs.getEndDate());
    page.setExtAccntIdList(pageCcs.getExtAccntIdList());
    page.setMarketGrp(pageCcs.getMarketGrp());
    page.setDimension(pageCcs.getDimension());
    page.setSubAccntIdList(pageCcs.getSubAccntIdList());
    page.setSecurityId(pageCcs.getSecurityId());
    // The sum flag is copied along with the filters. The first query size of one only serves to
    // learn the totals.
    page.setSum(pageCcs.isSum()); // 是否汇总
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
