/*
 * Declares the account operations used by the client layer: account lookups by party, post or
 * product, create, update and enable, password check, login and logout requests, login status,
 * commissions and change history. Every method except getAccountList declares MException.
 */
package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.Account;
import cms.tmx.entity.AccountChangeRecord;
import cms.tmx.entity.AccountStatus;
import cms.tmx.entity.CcsCommission;

import java.util.List;

import javafx.collections.ObservableList;

/**
 * 账户管理
 */
public interface IAccountService {

    /**
     * 根据主体id查询交易账号
     * @param party 主体id
     * @param type 业务范围
     * @return 交易账号列表
     */

    ObservableList<Account> getAccountListByParty(String party, PCommon.AssignType type, PHierarchy.GetExtAccntIdsViaPartyReq.Option option) throws MException;

    ObservableList<Account> getAccountListByPost(String post) throws MException;

    /**
     * Takes a list of product ids, so one call can cover several products.
     */
    ObservableList<Account> getAccountListByProduct(List<String> productIds) throws  MException;

    /**
     * 新建账户
     */
    String addAccount(Account account)throws MException;

    /**
     * 修改账户信息
     */
    void updateAccount(Account account) throws  MException;

    /**
     * 校验账号密码
     */
    int checkAccontPwd(String accountId, Account account) throws MException;

    /**
     * 激活或冻结账户
     */
    int enableAccount(Boolean enable, String accountId)throws MException;

    /**
     * 获取账户列表
     */
    ObservableList<Account> getAccountList();

    /**
     * 账户登录请求
     */
    void loginAccntReq(Account account, String partyId) throws MException;

    /**
     * Counterpart of loginAccntReq, and it takes the same account and party id arguments.
     */
    void logOutAccntReq(Account account, String partyId) throws MException;

    /**
     * 查询交易员账户登录状态
     */
    ObservableList<AccountStatus> getLoginStatus(String userId, List<String> accountLoginIds) throws MException;

    /**
     * 根据id获取账号对象
     */
    Account getAccountById(String accountId) throws MException;

    /**
     * Cache-backed counterpart of getAccountById; it takes the same account id and can still throw
     * MException.
     */
    Account getAccountFromCache(String accountId) throws MException;

    /**
     * 查询手续费，佣金等状态
     */
    List<CcsCommission> getCommissions(List<CcsCommission> dbComm, String accntId) throws MException;

    /**
     * Adds the given commission entries to the account named by accntId; delCommissions below
     * takes the same arguments to remove entries.
     */
    void addCommissions(List<CcsCommission> newComm, String accntId) throws MException;

    void delCommissions(List<CcsCommission> delComm, String accntId) throws MException;

    /**
     * Like getAccountListByPost, but its name says it also carries login status; the element type
     * is still Account, not AccountStatus.
     */
    ObservableList<Account> getAccountListByPostWithLoginStatus(String postId)throws MException;

    void alertAccountTradeElement(Account account) throws MException;

    /**
     * Returns the change records for one account id as an observable list.
     */
    ObservableList<AccountChangeRecord> getAccountChangeHistory(String accountId) throws MException;
}
