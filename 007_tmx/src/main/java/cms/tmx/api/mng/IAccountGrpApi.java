package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.datatype.proto.common.PCommon;

import java.util.Collection;
import java.util.List;

/**
 * Account group management. An account group belongs to a party, so addAccountGrp takes party_id
 * next to the group. AssignAccountsToGroup adds or removes accounts in one call according to the
 * PCommon.Operation code, tagged with a gateway id. GetAccountGroupDetails returns only the
 * account ids in a group, not group details.
 */
public interface IAccountGrpApi {

    /**
     *01、 根据机构ID查询账号组
     * @param partyId
     * @return
     */
    List<String> getAccountGrpByPartyId(String partyId) throws MException;

    /**
     * 获取账号组
     * @param accntGrpId
     * @return
     */
    List<PExtAccnt.AccountGroupDetails> getAccountGrpList(List<String> accntGrpId) throws MException;

    /**
     * 添加账号组
     * @param addGroup
     * @return
     */
    String addAccountGrp(PExtAccnt.AccountGroup addGroup,String party_id) throws MException;

    /**
     * 修改账号组
     * @param updateGroup
     */
    void updateAccountGrp( PExtAccnt.AccountGroup updateGroup) throws MException;

    /**
     * 删除账号组
     * @param accntGrpId
     */
    void deleteAccountGrp(String accntGrpId) throws MException;

    /**
     * 获取账号组中所有账号
     * @param accntGrpId
     * @return
     */
    List<String> GetAccountGroupDetails(String accntGrpId) throws MException;

    /**
     * 往账号组中添加账号
     * @param accntGrpId
     * @param gateway_id
     * @param acctidlay
     * @param op_code
     */
    void AssignAccountsToGroup(String accntGrpId, int gateway_id, Collection<PExtAccnt.AssignedAccountDetails> acctidlay, PCommon.Operation op_code) throws MException;


}
