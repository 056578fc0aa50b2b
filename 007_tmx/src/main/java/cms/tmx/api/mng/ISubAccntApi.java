package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.proto.account.PSubAccnt;

import java.util.List;

/**
 * Sub-accounts derived from external fund and securities accounts, always scoped by party_id.
 * Securities sub-accounts are created and updated as lists but deleted one at a time, with the
 * parent account id given separately.
 */
public interface ISubAccntApi {
    /**
     * 新增子账户
     * @param newSubAccntReq
     * @return
     * @throws MException
     */
    String newSubAccnt(PSubAccnt.SubAccnt newSubAccntReq) throws MException;

    /**新增子扩展资金账户
     *
     * @param subFundAccnt
     * @param party_id
     * @return  string sub_fundaccount_id
     * @throws MException
     */
    String newSubFundAccnt(PAccount.SubFundAccnt subFundAccnt, String party_id) throws MException;

    /**
     *
     * @param subFundAccnt
     * @param party_id
     * @throws MException
     */
    void updateSubFundAccnt(PAccount.SubFundAccnt subFundAccnt, String party_id) throws MException;

    /**
     *
     * @param subFundAccnt
     * @param party_id
     * @throws MException
     */
    void deleteSubFundAccnt(PAccount.SubFundAccnt subFundAccnt, String party_id) throws MException;

    /**
     *
     * @param subSecAccnt
     * @param party_id
     * @throws MException
     */
    void newSubSecAccnt(List<PAccount.SubSecAccnt> subSecAccnt, String party_id) throws MException;

    /**
     *
     * @param subSecAccnt
     * @param party_id
     * @throws MException
     */
    void updateSubSecAccnt(List<PAccount.SubSecAccnt> subSecAccnt, String party_id) throws MException;

    /**
     *
     * @param subSecAccnt
     * @param party_id
     * @param accntid
     * @throws MException
     */
    void deleteSubSecAccnt(PAccount.SubSecAccnt subSecAccnt, String party_id, String accntid) throws MException;

    /**
     *
     * @param subAccntReq
     * @param party_id
     * @return
     * @throws MException
     */
    PSubAccnt.SubAccnt GetSubAccntIdsViaExtAccnt(int subAccntReq, String party_id) throws MException;
}
