/*
 * Extends IModelService with fund account access: a query step, list getters, a lookup of one fund
 * account by account id and fund account id, and a map from String to Account. Adding and updating
 * take an Account or a PersonalAccount and can throw MException. The getters declare no checked
 * exception.
 */
package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.entity.Account;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.PersonalAccount;
import cms.tmx.javafx.IModelService;

import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;

public interface IFundAccountService extends IModelService{

    void queryFundAccountList();

    List<FundAccount> getFundAccountList(String accountId);

    ObservableList<FundAccount> getFundAccountList();

    ObservableList<FundAccount> getAllFundAccountList();

    void addFundAccount(Account account) throws MException;

    void updateFundAccount(Account account) throws MException;

    FundAccount getFundAccount(String accountId, String fundAccountId);

    /**
     * Takes the same two ids as getFundAccount.
     */
    FundAccount getFundAccountNew(String accountId, String fundAccountId);

    boolean isFundAccountLogin(String accountId, String fundAccountId);

    void updateFundAccountProduct(List<Account> accounts) throws MException;

    /**
     * Overload of addFundAccount that takes a PersonalAccount instead of an Account.
     */
    void addFundAccount(PersonalAccount personalAccount) throws MException;

    //获取信用资金账号列表
    List<FundAccount> getMarginFundAccountList();

    List<FundAccount> getNeeqFundAccountList();

    Map<String, Account> getAccountMap();

    ObservableList<FundAccount> getExtAssetFundAccs();

    ObservableList<FundAccount> getListNewAccnt();

    String getCcsInvesId(String accntId);
}
