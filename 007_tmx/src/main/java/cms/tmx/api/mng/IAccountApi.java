package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.message.PMarketService;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;

import java.util.List;

/**
 * Management calls for external accounts, keyed by ids from the party, post and product hierarchy;
 * every call reports failure by throwing MException rather than returning null. The int results
 * use negative codes: checkAccontPwd returns 0 when valid, -1 when not found, -10 when disabled
 * and -21 when that account type cannot log in; enableAccount returns 0 on success and -1 on an
 * unknown failure. An empty id list passed to getAccountList means all accounts. addAccount and
 * updateAccount take the linked fund account id separately, and sub-account names under a cascaded
 * fund account must not clash, so prefix them with the linked fund account code. alertAccount
 * needs exactly one account_id, and addCommissions expects the caller to check first whether the
 * rate already exists and to update it instead.
 */
public interface IAccountApi {

    /**
     * 根据 party_id 获取账号ID列表
     * @param party_id
     * @param type
     * @param option
     * @return
     * @throws MException
     */
    List<String> getAccountIdListByPartyId(String party_id, PCommon.AssignType type, PHierarchy.GetExtAccntIdsViaPartyReq.Option option) throws MException;

    /**
     * 根据岗位ID获取账号ID列表
     * @param post_id
     * @return
     * @throws MException
     */
    List<String> getAccountIdListByPostId(String post_id) throws MException;

    /**
     * 根据 product_id 获取账号ID列表
     * @param product_id
     * @return
     * @throws MException
     */
    List<String> getAccountIdListByProductId(List<String> product_id) throws MException;

    /**
     * 添加资金账户
     * 注意：添加级联资金账户对应的子账户不能重名，为了避免同名，请在子账户名称前增加关联资金账户代码
     * @param addAccount
     * @param ref_fa_id 关联资金账户ID
     * @return account_id 资金账户ID
     * @throws MException
     */
    String addAccount(PExtAccnt.ExtAccnt addAccount, String ref_fa_id) throws MException;

    /**
     *  修改扩展账户
     *  注意：修改级联资金账户对应的子账户，子账户名称请参考新增资金账户时说明
     * @param updateAccount
     * @param ref_fa_id 关联资金账户ID
     * @throws MException
     */
    void updateAccount(PExtAccnt.ExtAccnt updateAccount, String ref_fa_id) throws MException;

    /**
     * 验证账号密码有效性
     * ret 0表示正常。-1 未找到，-10 账号已禁用 ，-21 不支持该类账号登录
     * @param account_id 扩展账号
     * @param pwd 密码（MD5后）
     * @return ret
     * @throws MException
     */
    int checkAccontPwd(String account_id, String pwd) throws MException;

    /**
     * 启/停用账号
     * ret 操作结果
     * -1 ：未知失败
     *  0 ：成功
     * @param is_enabled 是否启用
     * @param account_id 账号ID
     * @return ret
     * @throws MException
     */
    int enableAccount(Boolean is_enabled, String account_id) throws MException;

    /**
     * 获取账号列表
     * user_id 账号名称
     * account_type 对应类型
     * flags 账号的flag定义。具体参见 cms.tmx.datatype.proto.account.PExtAccnt.ExtAccnt 参数
     * pwd 账号的密码
     * pwd_expired_date 密码过期时间
     * is_sync 是否需要同步账号（true需要，false不需要）
     * enabled 1--启用；0--停用
     * @param account_ids 账号ID列表(为空，则表示所有账号)
     * @return
     * @throws MException
     */
    List<PExtAccnt.ExtAccntDetails> getAccountList(List<String> account_ids) throws MException;

    /**
     * 提交登入请求
     * user_id 账号名称
     * account_type 对应类型
     * flags 账号的flag定义。具体参见 cms.tmx.datatype.proto.account.PExtAccnt.ExtAccnt 参数
     * pwd 账号的密码
     * pwd_expired_date 密码过期时间
     * is_sync 是否需要同步账号（true需要，false不需要）
     * enabled 1--启用；0--停用
     * @param extAccnt  id,client_id,ip,mac必填
     * @param opuser 可不传
     * @throws MException
     */
    void loginAccntReq(PExtAccnt.ExtAccnt extAccnt, String opuser) throws MException;

    /**
     * 获取登入参考数据
     * user_id 账号名称
     * account_type 对应类型
     * flags 账号的flag定义。具体参见 cms.tmx.datatype.proto.account.PExtAccnt.ExtAccnt 参数
     * pwd 账号的密码
     * pwd_expired_date 密码过期时间
     * is_sync 是否需要同步账号（true需要，false不需要）
     * enabled 1--启用；0--停用
     * @param extAccnt  id,client_id,ip,mac,allow_partial是必填
     * @param opuser 可不传
     * @throws MException
     */
    void loginAccntRefDataReq(PExtAccnt.ExtAccnt extAccnt, String opuser) throws MException;

    /**
     * 登出账号
     * user_id 账号名称
     * account_type 对应类型
     * flags 账号的flag定义。具体参见 cms.tmx.datatype.proto.account.PExtAccnt.ExtAccnt 参数
     * pwd 账号的密码
     * pwd_expired_date 密码过期时间
     * is_sync 是否需要同步账号（true需要，false不需要）
     * enabled 1--启用；0--停用
     * @param extAccnt  必填项id
     * @param opuser 可不传
     * @throws MException
     */
    void logoutAccntReq(PExtAccnt.ExtAccnt extAccnt, String opuser) throws MException;

    /**
     * 查询账号登录状态
     * post_id 岗位ID
     * account_id 账号ID
     * is_online, ip, mac
     * @param post_id
     * @param account_ids
     * @return
     * @throws MException
     */
    List<PMainTenance.AccntStatus> getLoginStatus(String post_id, List<String> account_ids) throws MException;

    /**
     * 根据账号获取收费信息
     * account_id 账号ID
     * post_id 岗位ID
     * market_services 账号服务个数价格列表
     * market 场内
     * sec_type 服务类型
     * exch_code 交易所
     * stock_type 股票类型
     * fee_mode 计息模式
     * rate 万分利率
     * min_fee 最小费用
     * service 账号对应服务
     * @return
     * @throws MException
     */
    List<PMarketService.Commission> getCommissions(PMarketService.Commissions reqCommissions) throws MException;

    /**
     * 添加账号收费
     * 注意：添加前要确认费率是否存在，存在则需要更新修改而不是新增
     * @param reqCommissions
     * @throws MException
     */
    void addCommissions(PMarketService.Commissions reqCommissions) throws MException;

    /**
     * 删除账号个数对应收费（必填：id,market,本api只支持修改一条账号对应服务，不需要传参数服务）
     * @param reqCommissions
     * @throws MException
     */
    void delCommissions(PMarketService.Commissions reqCommissions) throws MException;

    /**
     * 重置账号密码
     * @param pwdRequest
     * @throws MException
     */
    void resetAccontPwd(PMainTenance.ModifyPasswdRequest.Builder pwdRequest) throws MException;

    /**
     * 获取资产状态列表，包含所有账号、证券账号。
     * @param type 获取状态对应类型
     * @return
     * @throws MException
     */
    List<PHierarchy.ExternalAsset> getExternalAssets(PHierarchy.ExtAssetType type) throws MException;

    /**
     * 条件提交到柜台修改账号
     * 注意：上述account_id必须且只能输入一个参数，其它选填
     * @param alterAccntElementsReq
     * @throws MException
     */
    void alertAccount(PExtAccnt.AlterAccntTradeElementsReq.Builder alterAccntElementsReq) throws MException;

    /**
     * 查询条件下的变更结果
     * @param reqRecord
     * @return
     * @throws MException
     */
    PExtAccnt.GetAlterAccntTradeElementsResp getAlterRecord(PExtAccnt.GetAlterAccntTradeElementsReq.Builder reqRecord) throws MException;
}
