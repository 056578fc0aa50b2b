package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.entity.Role;

import java.util.List;

/**
 * 角色业务逻辑接口
 */
public interface IRoleService {
    /**
     * 获取主体下的角色列表
     *
     * @param partyId     主体id
     * @throws MException 异常
     * @return 角色列表
     */
    List<Role> getRoleListByParty(String partyId)throws MException;

    /**
     * 根据岗位获取角色
     *
     * @param posts 岗位id
     * @throws MException 异常
     * @return 角色id列表
     */
    List<String> getRoleIdListByPost(String posts)throws MException;

    /**
     * 获取指定角色详情
     *
     * @param roleId 角色id
     * @throws MException 异常
     * @return 角色实例
     */
    Role getRoleDetail(String roleId)throws  MException;
}
