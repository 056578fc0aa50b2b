/*
 * Declares lookups of SecAccount lists, either for one FundAccount or as maps from each
 * FundAccount to its list. It also declares add and delete calls that return a PBase.OpStatus.
 */
package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.entity.Account;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;

import java.util.List;
import java.util.Map;

/**
 * 外部证券账户业务逻辑接口
 */
public interface ISecAccountService {

    List<SecAccount> querySecAccountList(FundAccount fundAccount) throws MException;
    //根据共有证券外部资金账号，查找内部系统中产品-证券账号列表
    Map<FundAccount, List<SecAccount>> getSecAccountMap() throws MException;
    //查找外部系统中产品-证券账号列表
    Map<FundAccount, List<SecAccount>> getAllSecAccountMap() throws MException;
    //私有证券账号
    Map<FundAccount, List<SecAccount>> getMarginSecAccountMap() throws MException;

    /**
     * Takes both the security account and an Account; delSecAccount takes the same pair.
     */
    PBase.OpStatus addSecAccount(SecAccount secAccount, Account account) throws MException;
    //删除账号
    PBase.OpStatus delSecAccount(SecAccount secAccount,Account account) throws MException;

}
