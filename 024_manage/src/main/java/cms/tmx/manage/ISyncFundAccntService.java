package cms.tmx.manage;

import cms.tmx.core.MException;

/**
 * 查询外部账户及信息
 */
public interface ISyncFundAccntService {

    /**
     * 同步账号到本地数据库
     * @param accntName 账号名
     * @param partyId 主体名
     * @param type 类型
     * @throws MException 异常
     */
    void syncExtFundAccnt(String accntName, String partyId, int type)throws MException;

    /**
     * Syncs one securities account and returns a Double value for it, which may be null.
     */
    Double syncAccount(String securityAccnt, String partyId, String product, String accntId) throws MException;
}
