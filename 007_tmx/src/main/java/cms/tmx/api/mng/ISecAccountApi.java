package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.proto.PBase;

import java.util.List;

/**
 * Securities accounts hang under a fund account; getSecAccountList takes the whole ExtFundAccnt
 * message, not just its id. For syncExtsecAccnts, type 1 syncs level permissions and type 2 syncs
 * market permissions.
 */
public interface ISecAccountApi {

    /**
     * 根据资金账户获取证券账户列表
     * @param account_id
     * @return
     * @throws MException
     */
    List<PAccount.ExtSecAccnt> getSecAccountList(PAccount.ExtFundAccnt account_id) throws MException;

    /**
     *  证券账户
     * @param sec_account_id
     * @param ref_account
     * @return
     * @throws MException
     */
    PBase.OpStatus addSecAccount(PAccount.ExtSecAccnt sec_account_id,String ref_account,String userid) throws MException;

    /**
     * secaccount_id 证券账户ID
     * @param account_id 对应资金账户ID
     */
    PBase.OpStatus delSecAccount(PAccount.ExtSecAccnt account_id) throws MException;

    /**
     * 根据关联单位，获取对应的子证券账户列表
     * @param account_id
     * @param party_id 非空
     * @return
     * @throws MException
     */
    List<PAccount.SubSecAccnt> getSubSecAccounts(String account_id, PAccount.SubSecAccnt party_id) throws MException;

    /**
     *   同步证券账户
     * @param account_id
     * @param secaccount_id
     * @param type 1--等级权限；2--市场权限
     * @throws MException
     *
     */
    PBase.OpStatus syncExtsecAccnts(String account_id, String secaccount_id, int type) throws MException;
}
