package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.user.PUser;

import java.util.List;

/**
 * @Desc： 白名单模块
 */
public interface IBlacklistApi {
    /**
     * 获取白名单列表
     *
     * @param type 1--user; 2--cif
     * @return List<BlackList>
     */
    List<PUser.BlackList> getBlacklist(int type) throws MException;

    /**
     * 添加
     *
     * @param list 用户名，ip，mac
     * @param type 1--user; 2--cif
     */
    void addBlacklist(PUser.BlackList list, int type) throws MException;

    /**
     * 更新
     *
     * @param list BlackList
     * @param type 1--user; 2--cif
     */
    void updateBlacklist(PUser.BlackList list, int type) throws MException;
    /**
     * 删除
     *
     * @param ids 列表
     * @param type 1--user; 2--cif
     */
    void delBlacklist(PUser.BlackList ids, int type) throws MException;

    /**
     * 配置白名单
     *
     * @param list ids 列表
     * @param type 1--user; 2--cif
     */
    void enableBlacklist(PUser.BlackList list, int type) throws MException;

}
