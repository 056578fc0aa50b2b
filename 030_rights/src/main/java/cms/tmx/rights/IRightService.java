package cms.tmx.rights;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.entity.FuncModule;

import java.util.List;

/**
 * <strong>功能描述: </strong><br>
 * RightService
 */
public interface IRightService {
    
   
	/**
	 * 获取所有的PartId
	 * @return
	 */
    List<String> getPartIdList();
    

    /**
     * 根据patrId获取PartIdentify
     * @param partId
     * @return
     */
    String getPartIdentify(String partId);
	
	/**
	 * 根据岗位id 加载对应的授权菜单,当岗位失效时,抛出异常
	 * @param postId
	 * @return
	 */
	List<FuncModule> getEnableFuncListByUserPost(String postId)throws MException;
	
	/**
	 * 根据岗位id 加载对应的授权菜单，当岗位失效时，载入默认岗位权限
	 * @param postId
	 * @return
	 */
	List<FuncModule> getFuncListByUserPost(String postId)throws MException;
	
	  /**
     * 根据Identify获取Part的配置
     * @return
     */
    MEvent getPartConf(String modelId);
    
    /**
     * 获取当前岗位权限菜单
     * @return
     */
    List<FuncModule> getUserFuncList();
    
    /**
     * 判断当前用户是否有该权限
     * @param id
     * @return
     */
    boolean hasRight(String id);
        
	/**
	 * 镜像版本
	 * 根据岗位id 加载对应的授权菜单 岗位失效时：不过滤
	 * @return
	 */
	List<FuncModule> getEnableUserCollectFuncListByUserPost()throws MException;

	/**
	 * 根据摇岗后的bar动态加载树节点
	 */			
	List<String> getUserCollectMenus();

	
	/**
	 * Maps a module identify to its module id.
	 */
	String getModuleIdByIdentify(String moduleIdentify);
	

	/**
	 * Maps a part id to the id of the module that holds it.
	 */
	String getModuleIdByPartId(String partId);
}
