package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.entity.SubFundAccount;

import java.util.List;

/**
 * 子资金账户管理接口
 */
public interface ISubFundAccountMngSerivce {

    /**
     * 新建子资金账户
     *
     * @param subfundaccnt  子资金账户对象
     * @throws MException 异常
     * @return 子资金账户id
     */
    String newSubFundAccnt(SubFundAccount subfundaccnt, String accntId)throws MException;

    /**
     * 更新子资金账户
     *
     * @param subfundaccnt  子资金账户对象
     * @throws MException 异常
     */
    void updateSubFundAccnt(SubFundAccount subfundaccnt, String accntId)throws MException;

    /**
     * 查找子账户下的子资金账户
     */
    List<SubFundAccount> getSubFundAccountList(String subAccntId, SubFundAccount accnt) throws MException;
}
