/*
 * Loads historical orders and turns each returned message into a CtpOrder. query fills one page:
 * it builds an entity through the order factory, keeps only CtpOrder results, decorates them, then
 * hands the list to the page. getAllCcsData copies the caller's filters into a fresh page and runs
 * a one-row query to learn the totals. When there is more than one page, it widens the page to the
 * total count and queries again.
 */
package cms.tmx.query.history.models;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.factory.OrderFactory;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.Order;
import cms.tmx.query.history.ICtpOrderHisService;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/*
 * ctp历史委托
 */
@Creatable
public class CtpOrderHisServiceImpl extends OrderHisModel<CtpOrder> implements ICtpOrderHisService {

  @Inject
  private OrderFactory fOrder;


  @Override
  public void query(HisQueryPage<CtpOrder> orderPage) throws MException {
    List<CtpOrder> list = new LinkedList<>();
    List<POrderService.SingleOrder> orderList = orderHisQuery.queryHisOrders(orderPage, 0);
    for (POrderService.SingleOrder item : orderList) {
      Order order = fOrder.create(item);
      order.update(item);
      // Orders the factory builds as any other type are dropped, so the page can receive fewer
      // rows than the response held.
      if (order instanceof CtpOrder) {
        CtpOrder ctpOrder = CtpOrder.class.cast(order);
        order.setWthUserName(getWthUserName(item));
        // The error text is derived by the order itself from the fields that update just filled,
        // so update must run first.
        order.setErrInfo(order.transferErrInfo());
        model.afterUpdate(ctpOrder);
        list.add(ctpOrder);
      }
    }
    // The page receives only the filtered list; its totals come from whatever the history query
    // set on it.
    orderPage.updateData(list);
  }

  /*
   * 从前置获取数据
   */
  @Override
  public HisQueryPage<CtpOrder> getAllCcsData(HisQueryPage<CtpOrder> pageCtp) throws MException {
    HisQueryPage<CtpOrder> page = new HisQueryPage<>();
    page.setCurrentPage(1);
    page.setPageSize(1);
    page.setBeginDate(pageCtp.getBeginDate());
    page.setEndDate(pageCtp.getEndDate());
    page.setExtAccntIdList(pageCtp.getExtAccntIdList());
    page.setMarketGrp(pageCtp.getMarketGrp());
    page.setDimension(pageCtp.getDimension());
    page.setSubAccntIdList(pageCtp.getSubAccntIdList());
    page.setSecurityId(pageCtp.getSecurityId());
    long a = System.currentTimeMillis();
    query(page);
    long b = System.currentTimeMillis();
    logger.info(b - a + "第一页花了");
    // With a page size of one, more than one page means more than one row. The second query then
    // asks for all rows at once, fetched in chunks of 200.
    int pageCount = page.getPageCount();
    if (pageCount > 1) {
      page.setPageSize(page.getTotalCount());
      page.setDefaultQuerySize(200);
      page.setCurrentPage(1);
      query(page);
      logger.info((System.currentTimeMillis() - b) + "一页后花了");
    }
    return page;
  }
}
