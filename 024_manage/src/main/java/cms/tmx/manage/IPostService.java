package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.entity.Post;
import cms.tmx.entity.User;

import java.util.List;

/**
 * 岗位业务逻辑接口
 */
public interface IPostService {

    /**
     * 获取主体下的岗位列表
     *
     * @param partyId     主体id
     * @throws MException 异常
     * @return 岗位列表
     */
    List<Post> getPostDetailList(String partyId)throws MException;

    /**
     * 级联获取主体下的岗位列表
     *
     * @param partyId     主体id
     * @param filterOp    条件筛选类型
     * @throws MException 异常
     * @return 岗位列表
     */
    List<Post> getPostList(String partyId, Boolean filterOp)throws MException;

    /**
     * 获取岗位详情
     *
     * @param postId      岗位id
     * @throws MException 异常
     * @return 岗位
     */
    Post getPostDetail(String postId)throws MException;

    /**
     * 获取用户的岗位
     *
     * @throws MException 异常
     * @return 岗位
     */
    Post getUserPost()throws MException;

    /**
     * 获取用户拥有的岗位列表
     *
     * @param userIds 用户id
     * @throws MException 异常
     * @return 岗位列表
     */
    List<String> getPostIdsByUser(String userIds)throws MException;

    /**
     * Lists users for the given user ids under a party; filterOp narrows the result as in
     * getPostList.
     */
    List<User> getUserList(List<String> users, String partyId, boolean filterOp) throws MException;
}
