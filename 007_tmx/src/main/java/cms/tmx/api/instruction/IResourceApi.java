package cms.tmx.api.instruction;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PResource;

import java.util.List;
import java.util.Map;

/**
 * Create, query and cancel resources such as securities accounts (20) and fund accounts (21).
 */
public interface IResourceApi
{
 /**
  * 创建资源
  * @param resourceId 资源id
  * @param resourseType 资源类型
  * @param fundAccid 资金账户id
  * @param resourseStatus 资源状态
  * @return 资源
  * @throws MException
  */
  PResource.Resource createResource(String resourceId, int resourseType, String fundAccid, long resourseStatus) throws MException;
 
 /**
  * 查询资源
  * @param resourceId  资源ID
  * @param resourceType 资源类型   20:证券账户  21:资金账户 
  * @param resourceStatus 资源状态
  * @param marketGrp  市场组
  * @param tradingDay  交易日
  * @return 资源明细       
  * @throws MException
  */
 List<PResource.Resource> getResource(String resourceId, int resourceType, String resourceStatus, String marketGrp, String tradingDay) throws MException;
 
 /**
  * 查询资源
  * @param resourceIds  资源IDs
  * @return 资源列表       
  * @throws MException
  */
 List<PResource.Resource> getResource(List<String> resourceIds) throws MException;
 
 /**
  * 
  * @param resourceTypeNum  对应数量的资源  如传入  20  1
  * 					   21  1
  * 查询该数量以上的指令列表,如果有返回,则可以从以上指令尝试生成该有的指令
  * instructionTypeTemplate 指令模版类型 oms TMX_RAW_INS_BASKET_ID_TYPE
  * @return
  * @throws MException
  */
 List<PResource.Resource> getResource(Map<String,Integer> resourceTypeNum, String instructionTypeTemplate,String productGrp) throws MException;
 
 /**
  * 
  * @param resourceId  资源ID
  * @param reason 撤销原因
  * @throws MException
  */
 void cancelResource(String resourceId, String reason) throws MException;
}
