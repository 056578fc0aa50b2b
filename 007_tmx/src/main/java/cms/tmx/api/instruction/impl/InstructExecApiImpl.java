/*
 * Collects resource detail responses for one resource, market group and trading day, one response
 * per page. It calls queryExecutionByPage recursively, starting from the default page from
 * baseApi, until the reported total row count is covered. Each response is appended whole to a
 * shared list, so the caller receives the pages in request order.
 */
package cms.tmx.api.instruction.impl;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.instruction.IInstructExecApi;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.trade.PResourceService;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class InstructExecApiImpl extends CallApi implements IInstructExecApi
{
 @Inject
 private BaseApiImpl baseApi;
 
 @Inject
 private TradeServiceDefines.ResourceServiceDefine resourceService; 
 
 @Override
 public List<PResourceService.GetResourceDetailsResp> getInstructExec(String resourceId, String marketGrp, String tradeDay, int type) throws MException
 { 
  List<PResourceService.GetResourceDetailsResp> instExecList = new LinkedList<PResourceService.GetResourceDetailsResp>();
  
  PBase.Page defPage = baseApi.getDefPage(); 
  queryExecutionByPage(resourceId, marketGrp, tradeDay, instExecList, defPage, 0, type); 
  
  return instExecList;
 }
 
 
 /**
  * Here i counts the pages already fetched, and instExecList is filled in place. Each recursive
  * call passes a page rebuilt from defPage with only the start row changed.
  */
 private void queryExecutionByPage(String resourceId, String marketGrp, String tradeDay, List<PResourceService.GetResourceDetailsResp> instExecList, PBase.Page defPage, int i, int type) throws MException
 { 
  MEvent event = new MEvent();
  
  PResourceService.GetResourceDetailsReq.Builder builder = PResourceService.GetResourceDetailsReq.newBuilder();
  
  builder.setOpUser(baseApi.getOpUser());
  builder.setResourceId(resourceId);
  builder.setMarketGrp(marketGrp); 
  builder.setPage(defPage);
  builder.setDetailsTypeValue(type); 
  builder.setTradingDay(tradeDay);
  
  event.setObj(builder.build());
  
  action(this.resourceService, "375", event);
  
  PResourceService.GetResourceDetailsResp resp = event.getObj(PResourceService.GetResourceDetailsResp.class);
  
  checkStatus(resp.getStatus()); 
  
  instExecList.add(resp); 
  
  // fetch the next page while more rows remain
  if(resp.getPage().getTotalRow() > defPage.getPageSize() * (++i))
  {
   // Worked example with page size 100 and 250 total rows: i becomes 1 and row 101 is requested,
   // then i becomes 2 and row 201 is requested. Then 250 is not above 300, so recursion stops
   // after three responses.
   PBase.Page.Builder pageBuilder = defPage.toBuilder();
   pageBuilder.setStartRow(defPage.getPageSize() * i + 1);
      
   queryExecutionByPage(resourceId, marketGrp, tradeDay, instExecList, pageBuilder.build(), i, type);
  }
 } 
}
