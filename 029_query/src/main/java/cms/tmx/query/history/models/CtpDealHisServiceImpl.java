/*
 * Loads historical CTP executions and execution summaries into query pages. The deal factory picks
 * the concrete deal type for each server record, and the deal is then updated from that same
 * record. A deal is kept only if it is the type the page holds, and it passes through the query
 * model's afterUpdate first. getAllCtpData and getAllCtpSumData each run their query once with a
 * one-row page to learn the size. When more than one page exists, they run it again with the total
 * count as the page size.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.trade.IDealHisQueryApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.factory.DealFactory;
import cms.tmx.entity.trade.CtpDeal;
import cms.tmx.entity.trade.CtpDealSum;
import cms.tmx.entity.trade.Deal;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.query.history.ICtpDealHisService;
import cms.tmx.query.utils.QueryModel;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CtpDealHisServiceImpl implements ICtpDealHisService {
    @Inject
    private DealFactory dealFactory;
    /**
     * The same API interface is injected twice with different type arguments: one instance for
     * executions, one for summaries.
     */
    @Inject
    protected IDealHisQueryApi<CtpDeal> dealHisQueryApi;
    @Inject
    protected IDealHisQueryApi<CtpDealSum> dealSumHisQueryApi;

    @Inject
    protected QueryModel model;

    @Override
    public void query(HisQueryPage<CtpDeal> queryPage) throws MException {

        // Clear list.
        queryPage.getDataList().clear();
        List<CtpDeal> list = new LinkedList<CtpDeal>();

        /*-- Query data from server. --*/
        List<POrderService.Execution> orderList = dealHisQueryApi.queryHisDeals(queryPage, 0);

        orderList.forEach(item->{
            // The factory picks the subtype from the record, and update then fills the deal's
            // fields from that same record.
            Deal deal = dealFactory.create(item);
            deal.update(item);

            // Executions not built as CtpDeal are dropped, so the page may hold fewer rows than
            // the server returned.
            if (deal instanceof CtpDeal) {
                CtpDeal ctpDeal = CtpDeal.class.cast(deal);
                model.afterUpdate(ctpDeal);
                list.add(ctpDeal);
            }
        });

        /*-- Update data to view. --*/
        queryPage.updateData(list);
    }

    @Override
    public void queryDealSum(HisQueryPage<CtpDealSum> queryPage) throws MException {
        List<CtpDealSum> list = new LinkedList<CtpDealSum>();

        List<PAssetService.ExecutionsCollect> listInfo = dealSumHisQueryApi.queryHisDealsSum(queryPage, 0);

        // Summaries go through the same steps as executions: build, update, type check,
        // afterUpdate, add.
        for (PAssetService.ExecutionsCollect info : listInfo) {
            Deal deal = dealFactory.create(info);
            deal.update(info);

            // Summaries the factory did not build as CtpDealSum are skipped.
            if (deal instanceof CtpDealSum) {
                CtpDealSum ctpDeal = CtpDealSum.class.cast(deal);
                model.afterUpdate(ctpDeal);

                list.add(ctpDeal);
            }
        }

        /*-- Update data to view. --*/
        queryPage.updateData(list);
    }

    /**
     * 获取CTP成交数据
     * @param pageCtp 查询条件
     * @return 查询结果
     * @throws MException
     */
    @Override
    public HisQueryPage<CtpDeal> getAllCtpData(HisQueryPage<CtpDeal> pageCtp) throws MException {
        HisQueryPage<CtpDeal> page = new HisQueryPage<>();
        page.setCurrentPage(1);
        // A page size of 1 makes this first query a probe for the page and total counts.
        page.setPageSize(1);

        page.setBeginDate(pageCtp.getBeginDate());
        page.setEndDate(pageCtp.getEndDate());
        page.setExtAccntIdList(pageCtp.getExtAccntIdList());
        page.setMarketGrp(pageCtp.getMarketGrp());
        page.setDimension(pageCtp.getDimension());
        page.setSubAccntIdList(pageCtp.getSubAccntIdList());
        page.setSecurityId(pageCtp.getSecurityId());
        query(page);

        // 如果查询结果中有超过1页，则全部获取
        int pageCount = page.getPageCount();
        // Example: a probe reporting 300 deals over more than one page sets the size to 300 and
        // fetches page 1 again with every deal.
        if(pageCount > 1){
            page.setPageSize(page.getTotalCount());
            page.setDefaultQuerySize(200);
            page.setCurrentPage(1);
            query(page);
        }

        return page;
    }

    @Override
    public HisQueryPage<CtpDealSum> getAllCtpSumData(HisQueryPage<CtpDealSum> pageCtp) throws MException {
        HisQueryPage<CtpDealSum> page = new HisQueryPage<>();
        page.setCurrentPage(1);
        page.setPageSize(1);

        page.setBeginDate(pageCtp.getBeginDate());
        page.setEndDate(pageCtp.getEndDate());
        page.setExtAccntIdList(pageCtp.getExtAccntIdList());
        page.setMarketGrp(pageCtp.getMarketGrp());
        page.setDimension(pageCtp.getDimension());
        page.setSubAccntIdList(pageCtp.getSubAccntIdList());
        page.setSecurityId(pageCtp.getSecurityId());
        // Calls queryDealSum rather than query, so both the probe and the full fetch read
        // summaries.
        queryDealSum(page);

        // 如果查询结果中有超过1页，则全部获取
        int pageCount = page.getPageCount();
        if(pageCount > 1){
            page.setPageSize(page.getTotalCount());
            page.setDefaultQuerySize(200);
            page.setCurrentPage(1);
            queryDealSum(page);
        }

        return page;
    }
}
