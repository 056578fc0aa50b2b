package cms.tmx.api.instruction;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.trade.PResourceService;

import java.util.List;

/**
 * Query for resource details by resource, market group and trading day.
 */
public interface IInstructExecApi
{	 
 /**
  * 
  * @param resourceId  资源ID
  * @param marketGrp  市场组
  * @param tradeDay   交易日
  * @return 成交单列表      
  * @throws MException
  */
 List<PResourceService.GetResourceDetailsResp> getInstructExec(String resourceId, String marketGrp, String tradeDay, int type) throws MException;
 
}
