/*
 * Fetches historical positions from the position history API and keeps those the factory builds as
 * CtpPosition. query clears the page's current rows, loads one page, filters and post-processes
 * each entity, and stores the result. getAllCtpData first queries a one-row copy of the caller's
 * filters to learn the totals. If there is more than one page, it queries again with the page size
 * set to the total count.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.ExtPositionsHisResp;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.trade.CtpPosition;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.Position;
import cms.tmx.query.history.ICtpPositionHisService;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * CTP历史持仓查询
 */
@Creatable
public class CtpPositionHisServiceImpl extends PositionHisModel<CtpPosition> implements ICtpPositionHisService {

  @Inject
  protected PositionFactory factory;


  /**
   * synchronized serialises calls on one instance, so two queries cannot interleave the clear and
   * the refill of a page's data list.
   */
  @Override
  public synchronized void query(HisQueryPage<CtpPosition> queryPage) throws MException {
    List<CtpPosition> list = new LinkedList<>();
    // Old rows are removed before the request, so if the API call throws, the page is left empty
    // rather than stale.
    queryPage.getDataList().clear();
    ExtPositionsHisResp hisResp = positionHisQueryApi.queryHisPositions(queryPage);
    List<PPositionService.ExtPosition> listInfo = hisResp.getList();
    for (PPositionService.ExtPosition info : listInfo) {
      Position positioon = factory.create(info);
      // Entities of any other position type are skipped, so they reach neither afterUpdate nor the
      // result list.
      if (positioon instanceof CtpPosition) {
        model.afterUpdate(positioon);
        list.add(CtpPosition.class.cast(positioon));
      }
    }
    queryPage.updateData(list);
  }

  /*
   * 从前置获取数据
   */
  @Override
  public HisQueryPage<CtpPosition> getAllCtpData(HisQueryPage<CtpPosition> pageCtp) throws MException {
    HisQueryPage<CtpPosition> page = new HisQueryPage<>();
    page.setCurrentPage(1);
    page.setPageSize(1);
    page.setBeginDate(pageCtp.getBeginDate());
    page.setEndDate(pageCtp.getEndDate());
    page.setExtAccntIdList(pageCtp.getExtAccntIdList());
    page.setMarketGrp(pageCtp.getMarketGrp());
    page.setDimension(pageCtp.getDimension());
    page.setSubAccntIdList(pageCtp.getSubAccntIdList());
    page.setSecurityId(pageCtp.getSecurityId());
    query(page);
    // A probe of size one yields a page count above one only when several rows exist. Only then is
    // the full result requested in 200-row chunks.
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
