package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.entity.Account;
import cms.tmx.entity.AccountGroup;

import java.util.Collection;
import java.util.List;

/**
 * 账号组管理
 */
public interface IAccountGrpService {

    /**
     * 获取账号分组
     */
    List<AccountGroup> getAccountGrpListByParty(String partyId) throws MException;

    /**
     * 新建账号分组
     */
    String addAccountGrp(AccountGroup accountGroup) throws MException;

    /**
     * 删除账号分组
     */
    int deleteAccountGrp(String accountGrpId) throws MException;

    /**
     * 获取账号分组中的账号列表
     */
    List<Account> GetAccountGroupDetails(String accountGroupId) throws MException;

    /**
     * 分配、取消分配账号
     */
    void AssignAccountsToGroup(String accountGrpId, String partyId, Collection<Account> accounts, PCommon.Operation op) throws MException;

    /**
     * 修改账号分组
     */
    int updateAccountGrp(AccountGroup accountGroup) throws MException;
}
