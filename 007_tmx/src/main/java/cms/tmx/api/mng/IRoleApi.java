package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PRbac;

import java.util.List;

/**
 * Roles are defined per party and linked to posts, and function modules are attached to roles with
 * assignFuncToRole. getRoleListByPost and getRoleListByPostId have the same signature, so check
 * which one a caller actually relies on before changing either.
 */
public interface IRoleApi {
    /**
     * 添加角色
     * @param addRole
     * @return
     * @throws MException
     */
    String addRole(PRbac.Role addRole) throws MException;

    /**
     * 修改角色
     * @param updateRole
     * @throws MException
     */
    void updateRole(PRbac.Role updateRole) throws MException;

    /**
     * 获取角色详情
     * @param id
     * @return
     * @throws MException
     */
    PRbac.Role getRoleDetail(String id) throws MException;

    /**
     * param role_id
     * Role ID
     * param data_privilege
     * 非空细分角色权限
     * param enabled
     * 是否启用
     * @param partyId
     * @return
     */
    List<PRbac.RoleWithPost> getRoleListByParty(String partyId) throws MException;
    /**
     * 根据岗位ID获取角色列表
     *
     * @param post_id 对应岗位ID
     * @return List<Role>  对应岗位ID的角色列表
     */
    List<PRbac.Role> getRoleListByPost(String post_id) throws MException;

    /**
     * 根据岗位ID获取角色ID列表
     * @param post_id
     * @return
     * @throws MException
     */
    List<String> getRoleIdListByPost(String post_id) throws MException;

    /**
     * 将功能模块分配给角色
     * @param role_id
     * @param func_module_ids
     */
    void assignFuncToRole(String role_id, List<String> func_module_ids) throws MException;

    /**
     * 获取角色列表
     * @param post_id
     * @return
     * @throws MException
     */
    List<PRbac.Role> getRoleListByPostId(String post_id) throws MException;
}
