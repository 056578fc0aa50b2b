package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PFundAccntService;

import java.util.ArrayList;
import java.util.List;

/**
 * FundAccounts service: 设计用于帮助客户管理扩展资金账号、证券账号。
 */
public interface IFundAccountApi {
    /**
     * 新增资金账户
     * @param fAccount
     * @param id
     * @return int
     * @throws MException
     */
    int addFundAccount(PAccount.ExtFundAccnt fAccount, String id) throws MException;
    /**
     * 修改资金账户
     * @param fAccount
     * @param id
     * @return int 0--成功；-1--失败；-2--存在相同提名户和币种
     * @throws MException
     */
    int updateFundAccount(PAccount.ExtFundAccnt fAccount, String id) throws MException;
    /**
     * 获取资金账户列表
     * @param party_id
     * @param post_id
     * @return
     * @throws MException
     */
    List<PAccount.ExtFundAccnt> getFundAccountList(String party_id, String post_id) throws MException;
    /**
     * 根据id，获取资金账户信息
     * @param req
     * @return ExtFundAccnt
     * @throws MException
     */
    PAccount.ExtFundAccnt getFundAccount(PAccount.ExtFundAccnt req) throws MException;
    /**根据关联单位，获取对应的子资金账户列表
     * @param accountid
     * @param req
     * @return List<SubFundAccnt>
     * @throws MException
     */
    List<PAccount.SubFundAccnt> getSubFundAccountList(String accountid, PAccount.SubFundAccnt req) throws MException;
    /**
     *  fundaccount_id （非空）   currency 币种(USD、HKD、CNY等)   product_id （非空）
     */
    PAccount.ExtFundAccnt getFundAccount(String product_id, String account_id, String currency) throws MException;
    /**
     * 修改账户和产品对应关系
     * @param req
     * @param id
     * @return int
     * @throws MException
     */
    int updateFundAccount(ArrayList<PFundAccntService.AccntToProduct> req, String id) throws MException;
}
