package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.LoggerMessage;
import cms.tmx.entity.LoggerMsgPage;
import cms.tmx.entity.Opinions;
import cms.tmx.entity.PwdExpiredCtrl;
import cms.tmx.entity.User;

import java.io.File;
import java.util.List;

import javafx.beans.property.StringProperty;

/**
 * 用户管理模块业务接口
 */
public interface IUserService  {
    /**
     * The user currently logged in.
     */
    public User getActiveUser()throws MException;

    /**
     *根据用户id获取用户实例详情信息
     *
     * @param userId 用户id
     * @throws MException 异常
     * @return 用户实例
     */
    User getUserDetail(String userId)throws MException;

    /**
     * User details for a list of user ids.
     */
    List<User> getUserList(List<String> userIds)throws MException;

    /**
     *获取主体下的用户id列表
     *
     * @param partyId 主体id
     * @throws MException 异常
     * @return 用户id列表
     */
    List<String> getUserIds(String partyId, PHierarchy.GetUserIdsViaPartyReq.GetOption option)throws MException;

    /**
     *获取主体下的用户id列表
     *
     * @param partyId 主体id
     * @throws MException 异常
     * @return 用户id列表
     */
    List<String> getUserIds(String partyId)throws MException;

    /**
     * 获取用户姓名
     */
    StringProperty getUserName(String userId);

    /**
     * Display name of a credit user, as a bindable property.
     */
    StringProperty getCreditUserName(String userId);

    /**
     * Fills the given page object with log messages.
     */
    void query(LoggerMsgPage<LoggerMessage> page) throws MException;

    /**
     * 查询用户姓名
     */
    void queryUserNameMap(List<String> userIds)throws MException;

    /**
     * User details read from the cache that queryUserNameMap and other lookups fill.
     */
    User getCachedUser(String userId)throws MException;

    /**
     * 提交意见
     */
    void setOpinion(String operatorId, File file) throws MException;

    /**
     * 获取用户密码控制策略
     *
     * @throws MException 异常
     * @return 密码控制策略
     */
    PwdExpiredCtrl getPwdCtrl()throws MException;

    /**
     * 修改用户密码控制策略
     *
     * @param ctrl        密码控制策略
     * @throws MException 异常
     */
    void updatePwdCtrl(PwdExpiredCtrl ctrl)throws MException;

    /**
     * Opinions submitted under a party and user.
     */
    List<Opinions> queryOpinion(String partyId, String userId) throws MException;
}
