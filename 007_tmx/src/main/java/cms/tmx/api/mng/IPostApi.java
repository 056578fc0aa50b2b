package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PPost;

import java.util.List;

/**
 * Post management. A post groups users and has accounts, roles, portfolios and products bound to
 * it; each assign method adds or removes that binding according to its PCommon.Operation value.
 * getPostList(post_id, get_parent) returns the post together with its user data, optionally
 * including the parent posts. IP and MAC controls are managed per post through operatePostControl
 * and updatePostControl. checkPostIpAndMac checks the logged-in post and signals a mismatch only
 * by throwing MException. Menu favourites here take the menu ids as a single string.
 */
public interface IPostApi {

    /**
     * 获取当前登录用户的岗位信息
     * @return
     */
    PPost.Post getUserPost() throws MException;
    /**
     *根据party_id 获取对应post_id列表
     * @param partId
     * @return
     */
    List<String> getPostIdList(String partId) throws MException;

    /**
     *获取岗位列表
     * @param party_id
     * @return
     * @throws MException
     */
    List<PPost.Post> getPostList(String party_id) throws MException;

    /**
     * 获取岗位详情
     * @param post_id
     * @return
     */
    PPost.Post getPostDetail(String post_id) throws MException;

    /**
     * 获取岗位和用户数据信息
     * @param post_id
     * @param get_parent
     * @return
     * @throws MException
     */
    List<PPost.PostWithUser> getPostList(String post_id, Boolean get_parent) throws MException;

    /**
     *
     * 添加岗位，返回post_id
     * @param addPost
     * @return
     * @throws MException
     */
    String addPost(PPost.Post addPost) throws MException;

    /**
     *
     * 修改岗位
     * @param updatePost
     * @throws MException
     */
    void updatePost(PPost.Post updatePost) throws MException;

    /**
     * 分配账户给岗位
     * @param account_id
     * @param post_id
     * @param op
     * @throws MException
     */
    void assignAccountToPost(String account_id, String post_id, PCommon.Operation op) throws MException;

    /**
     * 角色分配给岗位
     * @param role_id
     * @param post_id
     * @param op
     * @throws MException
     */
    void assignRoleToPost(String role_id, String post_id, PCommon.Operation op) throws MException;

    /**
     * 分配投资组合给岗位
     * @param portfolio_id
     * @param post_id
     * @param op
     * @throws MException
     */
    void assignPortfolioToPost(String portfolio_id, String post_id, PCommon.Operation op) throws MException;

    /**
     * 分配产品给岗位
     * @param product_id
     * @param post_id
     * @param op
     * @throws MException
     */
    void assignProductToPost(String product_id, String post_id, PCommon.Operation op) throws MException;

    /**
     * 根据投资组合获取对应的岗位ID
     * @param portfolio_id
     * @return
     * @throws MException
     */
    List<String> getPostIdViaPortfolio(String portfolio_id) throws MException;

    /**
     * 根据账户获取对应的岗位ID
     * @param ext_accnt_id
     * @return
     * @throws MException
     */
    List<String> getPostIdViaExtAccnt(String ext_accnt_id) throws MException;

    /**
     * 岗位列表
     * @param postIds
     * @return
     * @throws MException
     */
    List<PPost.Post> getPosts(List<String> postIds) throws MException;

    /**
     *  岗位增加或修改IP&MAC
     *  增加或修改
     * @param postid
     * @throws MException
     */
    void operatePostControl(PPost.PostControl postid, int type, String config, String currency, boolean groups, boolean order) throws MException;

    /**
     * 获取岗位 ip 地址
     * @param config
     * @return
     * @throws MException
     */
    List<PPost.PostControl> getPostControl(String config) throws MException;

    /**
     *  更新岗位操作控制，include IP
     * @param config
     * @param enable
     * @param postid
     * @param currency
     * @param groups
     * @param order
     * @throws MException
     */
    void updatePostControl(List<PPost.PostControl> config, int enable, String postid, String currency, boolean groups, boolean order) throws MException;

    /**
     * 10、岗位IP&MAC验证
     *
     * @param ip
     * @param mac
     */
    void checkPostIpAndMac(String ip, String mac) throws MException;

    /**
     * 菜单收藏
     * @param menuids
     * @throws MException
     */
    void userCollectMenus(String menuids) throws MException;

    /**
     * 取消收藏
     * @param menuids
     * @throws MException
     */
    void userUnCollectMenus(String menuids) throws MException;

    /**
     * 获取菜单收藏列表
     * @return
     * @throws MException
     */
    List<String> getUserCollectionMenus() throws MException;

    /**
     * 根据post_Id获取用户列表
     * @param post_id
     * @return
     * @throws MException
     */
    List<String> getUserIdsViaPostId(String post_id) throws MException;
}
