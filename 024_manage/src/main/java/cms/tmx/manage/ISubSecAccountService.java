package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.entity.SubSecAccount;

/**
 * 子证券账户业务逻辑接口
 */
public interface ISubSecAccountService {

    /**
     * 新建子证券账户
     *
     * @param subSecAccount 子证券账户对象
     * @throws MException 异常

     */
    void newSubSecAccnt(SubSecAccount subSecAccount, String partyId, String fundAccountId)throws MException;
}
