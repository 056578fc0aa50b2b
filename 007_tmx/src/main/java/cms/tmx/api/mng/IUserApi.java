package cms.tmx.api.mng;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.user.PUser;
import cms.tmx.datatype.proto.user.PUserControl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * @Desc： 用户管理服务
 */
public interface IUserApi {
    /**
     * 用户登录,这里的用户是指用户ID
     * @param cellphone 此入参是用户id值
     * @param password  加密后密码
     */
    MEvent userLogin(String cellphone, String password) throws MException;


    /**
     * @desc 获取用户Id
     */
    String getIdByName(String username) throws MException;

    /**
     * @desc 获取当前登录用户数据
     */
    PUser.User getActiveUser() throws MException;

    /**
     * 获取用户详情
     *
     * @param id userid
     */
    PUser.User getUserDetail(String id) throws MException;

    /**
     * 获取用户信息
     *
     * @param id user_id
     * @return List<User>
     */
    List<PUser.User> getUserList(List<String> id) throws MException;

    /**
     * 添加用户
     */
    String addUser(PUser.User user) throws MException;

    /**
     * 修改用户
     */
    void updateUser(PUser.User user) throws MException;

    /**
     * 分配用户给机构
     * @param party_id 对应机构ID
     * @param userid 所要分配的用户ID
     */
    void assignUserToParty(String userid, String party_id) throws MException;

    /**
     * 根据party_id获取用户信息
     * @param party_id 对应机构ID
     */
    List<String> getUserIds(String party_id) throws MException;

    /**
     * Same as getUserIds(party_id) but narrowed by the given option.
     */
    List<String> getUserIds(String party_id, PHierarchy.GetUserIdsViaPartyReq.GetOption option) throws MException;
    /**
     *  重置用户密码
     */
    void resetPwd(String id, String new_pwd) throws MException;

    /**
     * 将用户分配给岗位
     * @param post_id 对应岗位ID
     * @param user_id 所要分配的用户ID
     */
    void assignUserToPost(String post_id, Collection<String> user_id) throws MException;

    /**
     * 验证用户密码有效性
     * @param user_id 用户id
     * @param password 密文
     * @return 密码是否有效
     */
    boolean VerifyUserPassword(String user_id, String password) throws MException;

    /**
     * 添加或者更新用户账户控制
     * @param params
     * @throws MException
     */
    void updateUserControl(PUserControl.UpdateUserControlReq params) throws MException;

    /**
     * 获取用户账户控制参数
     * @param id
     * @return
     * @throws MException
     */
    HashMap<String,Object> getUserControl(String id) throws MException;
    /**
     * 查询用户账户锁列表
     * @param pager
     * @return 用户账户锁信息
     * @throws MException
     */
    PUser.GetUserLockInfoResp getUserLockInfo(PBase.Pager pager) throws MException;

    /**
     * 设置用户锁的运行时间
     * @param option
     * @param locktime
     * @param timezone
     * @param user_id_list
     * @throws MException
     */
    void setUserLockInfo(PUser.SetUserLockInfoReq.Option option, long locktime, int timezone , List<String> user_id_list) throws MException;
    /**
     * 获取用户操作日志
     *
     * @return 用户操作日志
     */
    PMisc.GetUserLogResp getUserLogReq(PMisc.GetUserLogReq Req) throws MException;

    /**
     * 添加用户意见
     * @param req
     * @throws MException
     */
    void setOpinionsReq(PMisc.SetOpinionsReq req) throws MException;

    /**
     *
     * @param cellphone
     * @param password
     * @param b
     * @return
     * @throws MException
     */
    MEvent personalUserLogin(String cellphone, String password, String b) throws MException;

    /**
     * 用户登出
     * @throws MException
     */
    void userLogout() throws MException;

    /**
     * 登出
     * @throws MException
     */
    void personalUserLogout() throws MException;

    /**
     * 获取用户评论
     * @return
     * @throws MException
     */
    PMisc.GetOpinionsResp GetOpinionsReq(PMisc.GetOpinionsReq req) throws MException;

    /**
     * 用户注册
     * @param req
     * @return
     * @throws MException
     */
    String userRegister(PUser.UserRegisterReq req) throws MException;
}
