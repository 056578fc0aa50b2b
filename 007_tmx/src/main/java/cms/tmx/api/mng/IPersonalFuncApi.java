package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PRbac;

import java.util.List;

/**
 * Per user and per post menu favourites and role menu permissions. getAffectedUsersReq lists the
 * users that a role change would reach, so call it before assigning or unassigning menus through
 * roles. The assign and unassign calls take the same three arguments and reverse each other.
 */
public interface IPersonalFuncApi {

    /**
     * 个人收藏功能模块列表
     * @param user_id
     * @param post_id
     * @param menu_ids
     */
    void addStatisticMenuReq(String user_id, String post_id,List<String> menu_ids) throws MException;

    /**
     * 获取个人收藏列表
     * @param user_id
     * @param post_id
     * @return
     * @throws MException
     */
    PRbac.GetStatisticMenuResp getStatisticMenuReq(String user_id , String post_id) throws MException;

    /**
     * 查询个人权限列表
     * @param post_id
     * @param menu_ids
     * @return
     * @throws MException
     */
    PRbac.GetMenuPermisionResp getMenuPermisionReq(String post_id , List<String> menu_ids) throws MException;

    /**
     *获取受角色配置影响的用户列表
     * @param role_ids
     * @return
     * @throws MException
     */
    List<String> getAffectedUsersReq(List<String> role_ids) throws MException;

    /**
     *角色的功能模块配置
     * @param user_id
     * @param role_ids
     * @param menu_ids
     * @throws MException
     */
    void assignMenuViaRolesReq(String user_id, List<String> role_ids, List<String> menu_ids) throws MException;

    /**
     * 11. 角色的功能模块配置取消
     * @param user_id
     * @param role_ids
     * @param menu_ids
     * @throws MException
     */
    void unassignMenuViaRolesReq(String user_id, List<String> role_ids, List<String> menu_ids) throws MException;
}
