/*
 * Loads all security-account positions in market group IB for the current operator, page by page,
 * into one list. It then converts each position's quantities with transformQty and notifies
 * listeners.
 */
package cms.tmx.bond.models;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.PositionServiceApi;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.GetExtPositionsResp;
import cms.tmx.http.api.strategy.dto.GetPositionsReq;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.javafx.MxModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class StdBondForwardPositionModel extends MxModel { 
  
  @Inject private PositionServiceApi api;
  
  @Inject private HttpBaseApi baseApi;

  private List<Position> list = new ArrayList<>();
  
  public List<Position> getList() {
    return list;
  }

  public void query() throws IOException, MException {
    
    GetPositionsReq req = new GetPositionsReq();

    req.setOpUser(baseApi.getHttpOpUser());
    req.setMarketGroup("IB");
    req.setAccntType(AccntType.ACCNT_TYPE_SEC);
    
    Page pageReq = baseApi.getHttpDefPage();
    req.setPage(pageReq);
    GetExtPositionsResp resp = api.getPositions(req);

    // The list is cleared only after the first request returns, so a failing first request leaves
    // the previous positions in place.
    list.clear();
    
    Page pageResp = resp.getPage();
    list.addAll(resp.getRealPosition());

    // For example, 45 rows at page size 20 give 3 pages; the first is already loaded, so two more
    // requests follow, each moving startRow on by one page.
    int queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / pageReq.getPageSize());
    
    while(--queryTimes > 0) {
      pageReq.setStartRow(pageReq.getPageSize() + pageReq.getStartRow());
      
      req.setPage(pageReq);
      GetExtPositionsResp res = api.getPositions(req);
      list.addAll(res.getRealPosition());
    }
    
    for (Position position : list) {
      position.transformQty();
    }
    
    changed();
  }
}
