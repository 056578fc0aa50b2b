package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.entity.SubAccount;

/**
 * 子账户业务逻辑接口
 */
public interface ISubAccountService {


    /**
     * 新建子账户
     *
     * @param subacct  子账户对象
     * @throws MException 异常
     * @return 子账户id
     */
    String newSubAccount(SubAccount subacct)throws MException;
}
