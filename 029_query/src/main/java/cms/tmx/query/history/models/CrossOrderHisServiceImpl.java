/*
 * Loads historical cross orders for a query page through the inherited order query API and turns
 * each record into an entity, then passes it through the inherited model's afterUpdate. Records
 * are kept only when the page's market group is "CCS". getAllCrossOrderData probes with a one-row
 * page and, if more than one page exists, queries again with the total count as the page size.
 */
package cms.tmx.query.history.models;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.factory.CrossOrderFactory;
import cms.tmx.entity.trade.CrossOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.query.history.ICrossOrderHisService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CrossOrderHisServiceImpl extends OrderHisModel<CrossOrder> implements ICrossOrderHisService {
    @Inject
    private CrossOrderFactory crossOrderFactory;

    @Override
    public void query(HisQueryPage<CrossOrder> orderPage) throws MException {

        // Clear list.
        orderPage.getDataList().clear();
        List<CrossOrder> list = new ArrayList<CrossOrder>();

        /*-- Query data from server. --*/
        List<POrderService.CrossOrder> orderList = orderHisQuery.queryEtfHisOrders(orderPage, 0);

        orderList.forEach(item->{
            // The market group comes from the page, not the record, so this check keeps either
            // every order or none; for any group other than "CCS" the page gets an empty list.
            String marketGrp = orderPage.getMarketGrp();
            if(marketGrp.equals("CCS")) {
                CrossOrder order = crossOrderFactory.create();
                order.update(item);
                model.afterUpdate(order);
                list.add(order);
            }
        });

        /*-- Update data to view. --*/
        orderPage.updateData(list);
    }

    /**
     * 获取CCS报单数据
     * @param pageCcs 查询条件
     * @return 查询结果
     * @throws MException
     */
    @Override
    public HisQueryPage<CrossOrder> getAllCrossOrderData(HisQueryPage<CrossOrder> pageCcs) throws MException {
        HisQueryPage<CrossOrder> page = new HisQueryPage<>();
        page.setCurrentPage(1);
        // A page size of 1 makes this first query a probe for the page and total counts.
        page.setPageSize(1);

        page.setBeginDate(pageCcs.getBeginDate());
        page.setEndDate(pageCcs.getEndDate());
        page.setExtAccntIdList(pageCcs.getExtAccntIdList());
        page.setMarketGrp(pageCcs.getMarketGrp());
        page.setDimension(pageCcs.getDimension());
        page.setSubAccntIdList(pageCcs.getSubAccntIdList());
        page.setSecurityId(pageCcs.getSecurityId());
        query(page);

        // 如果报单查询结果中有超过1页，则全部获取
        int pageCount = page.getPageCount();
        // Example: a probe reporting 120 orders over more than one page sets the size to 120 and
        // fetches page 1 again with every order.
        if(pageCount > 1){
            page.setPageSize(page.getTotalCount());
            page.setDefaultQuerySize(200);
            page.setCurrentPage(1);
            query(page);
        }

        return page;
    }

}
