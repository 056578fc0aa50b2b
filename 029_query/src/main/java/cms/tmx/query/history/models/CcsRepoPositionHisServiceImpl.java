/*
 * Loads historical repo positions for a query page and hands them back to the page. A dimension of
 * "1" fetches external-account positions and builds each one with the page's position type,
 * keeping only repo positions; any other dimension fetches portfolio sub-positions built as
 * portfolio repo positions. Every built position goes through the inherited model's afterUpdate
 * before the list replaces the page data. getAllCcsRepoData runs query once with a one-row page to
 * learn the size, then again to pull every row.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.ExtPositionsHisResp;
import cms.tmx.api.SubPositionsHisResp;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.trade.CcsRepoPortfPosition;
import cms.tmx.entity.trade.CcsRepoPosition;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.Position;
import cms.tmx.query.history.ICcsRepoPositionHisService;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CcsRepoPositionHisServiceImpl extends PositionHisModel<CcsRepoPosition> implements ICcsRepoPositionHisService {
    @Inject
    protected PositionFactory factory;

    @Override
    synchronized public void query (HisQueryPage<CcsRepoPosition> queryPage) throws MException {
        List<CcsRepoPosition> list = new LinkedList<>();
        // Clear list.
        queryPage.getDataList().clear();

        // Any value other than "1", including an unexpected one, takes the portfolio branch.
        if (queryPage.getDimension().equals("1")){
            /*-- Query data from server. --*/
            ExtPositionsHisResp hisResp = positionHisQueryApi.queryHisPositions(queryPage);

            List<PPositionService.ExtPosition> listInfo = hisResp.getList();
            for (PPositionService.ExtPosition info : listInfo) {
                // The factory picks the concrete type from the record and the page's position
                // type; getAllCcsRepoData sets that type to "REPO".
                Position posi = factory.create(info, queryPage.getPositionType());
                model.afterUpdate(posi);

                // Records the factory did not build as repo positions are dropped here, so the
                // list can be shorter than the server reply.
                if (posi instanceof CcsRepoPosition) {
                    list.add(CcsRepoPosition.class.cast(posi));
                }
            }
        }else {
            /*-- Query data from server. --*/
            SubPositionsHisResp hisResp = positionHisQueryApi.queryHisPosiPort(queryPage);

            List<PPositionService.SubPosition> listInfo = hisResp.getList();
            for (PPositionService.SubPosition info : listInfo)
            {
                // createRepo returns the portfolio repo type directly, so this branch keeps every
                // record without a type check.
                CcsRepoPortfPosition position = factory.createRepo(info);
                model.afterUpdate(position);

                // Portfolio positions are stored in the same result list via a raw view.
                ((List) list).add(position);
            }
        }

        /*-- Update data to view. --*/
        queryPage.updateData(list);
    }

    /**
     * 获取CCS持仓数据
     * @param pageCtp 查询条件
     * @return 查询结果
     * @throws MException
     */
    @Override
    public HisQueryPage<CcsRepoPosition> getAllCcsRepoData(HisQueryPage<CcsRepoPosition> pageCtp) throws MException {
        HisQueryPage<CcsRepoPosition> page = new HisQueryPage<>();
        // A page size of 1 makes this first call a small probe whose main result is the page and
        // total counts it reports.
        page.setCurrentPage(1);
        page.setPageSize(1);

        page.setBeginDate(pageCtp.getBeginDate());
        page.setEndDate(pageCtp.getEndDate());
        page.setExtAccntIdList(pageCtp.getExtAccntIdList());
        page.setMarketGrp(pageCtp.getMarketGrp());
        page.setDimension(pageCtp.getDimension());
        page.setSubAccntIdList(pageCtp.getSubAccntIdList());
        page.setSecurityId(pageCtp.getSecurityId());
        // Forced to REPO whatever the caller's page holds, so the dimension-"1" branch builds repo
        // positions.
        page.setPositionType("REPO");
        query(page);

        // 如果查询结果中有超过1页，则全部获取
        int pageCount = page.getPageCount();
        // Example: if the probe reports 350 records over more than one page, the size becomes 350
        // and page 1 is fetched again with all rows; with a single page the probe result is
        // returned as is.
        if(pageCount > 1){
            page.setPageSize(page.getTotalCount());
            page.setDefaultQuerySize(200);
            page.setCurrentPage(1);
            query(page);
        }

        return page;
    }
}
