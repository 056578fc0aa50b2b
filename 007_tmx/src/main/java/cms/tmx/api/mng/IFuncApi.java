package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PRbac;

import java.util.Collection;
import java.util.List;

/**
 * Function modules and the posts and roles they are assigned to. getEnableFuncListByUserPost
 * returns only modules in the enabled state for the post.
 */
public interface IFuncApi {
    /**
     * 获取岗位被分配对应某个功能模块的权限列表
     * @param post_id
     * @return
     * @throws MException
     */
    List<PRbac.FuncModule> getFuncListByUserPost(String post_id) throws MException;

    /**
     *  01、岗位被分配启用状态的某个功能模块的权限列表
     * @param post_id
     * @return
     */
    List<PRbac.FuncModule> getEnableFuncListByUserPost(String post_id) throws MException;

    /**
     * 添加功能模块
     * @param addFuncList
     * @return
     * @throws MException
     */
    String addFunc(PRbac.FuncModule addFuncList) throws MException;

    /**
     * 删除功能模块
     * @param func_module_id
     * @throws MException
     */
    void delFuc(String func_module_id) throws MException;

    /**
     * 修改功能模块
     * @param updateFunc
     * @throws MException
     */
    void updateFunc(PRbac.FuncModule updateFunc) throws MException;

    /**
     * 获取功能模块列表
     * @param option
     * @param funcids
     * @throws MException
     */
    List<PRbac.FuncModule> getFuncs(PRbac.GetFuncModulesReq.Option option,Collection<String> funcids) throws MException;

    /**
     * 根据角色查询关联的功能模块
     * @param role_id
     * @return
     * @throws MException
     */
    List<String> getFuncByRole(String role_id) throws MException;
}
