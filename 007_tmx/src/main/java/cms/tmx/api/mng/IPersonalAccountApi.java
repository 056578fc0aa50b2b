package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.account.PPersonalAccnt;

import java.util.List;

/**
 *  用于区分个人交易账户
 */
public interface IPersonalAccountApi {
    /**
     * 查询个人账户
     * @param account_ids
     * @param user_id
     * @param post_id
     * @param party_id
     * @return
     * @throws MException
     */
    List<PPersonalAccnt.PersonalAccntDetail> queryPersonalAccount(List<String> account_ids, String user_id, String post_id, String party_id) throws MException;

    /**
     * 新增个人账户
     * @param newPersonalAccnt
     * @return
     * @throws MException
     */
    String addPersonalAccount(PPersonalAccnt.NewPersonalAccnt newPersonalAccnt) throws MException;

    /**
     * 更新个人账户
     * @param personalAccnt
     * @return
     * @throws MException
     */
    String updatePersonalAccount(PPersonalAccnt.UpdatePersonalAccnt personalAccnt) throws MException;

    /**
     * 停启用账户
     * @param account_id
     * @param enabled
     * @return
     * @throws MException
     */
    String enablePersonalAccount(String account_id, boolean enabled) throws MException;
}
