package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.entity.FuncModule;

import java.util.List;

/**
 * Permission function service; the lookups here work on function and role ids.
 */
public interface IFuncService {

    /**
     * 获取系统中所有权限功能
     * @return 权限功能列表
     */
    List<FuncModule> getAllFunc() throws MException;

    /**
     * 获取拥有某种功能的所有角色
     * @param option
     * @param funcId 功能ID
     * @return 角色列表
     */
    List<FuncModule> getFuncDetails(PRbac.GetFuncModulesReq.Option option, String funcId) throws MException;

    /**
     * 获取该角色对应的所有权限ID值
     * @param roleId 角色ID
     * @return 权限功能ID列表
     */
    public List<String> getFuncByRole(String roleId) throws MException;
}
