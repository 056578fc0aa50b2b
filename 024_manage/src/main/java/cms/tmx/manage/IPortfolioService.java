package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.entity.Account;
import cms.tmx.entity.Benchmark;
import cms.tmx.entity.Portfolio;

import java.util.List;

import javafx.collections.ObservableList;

/**
 * 组合业务逻辑接口
 */
public interface IPortfolioService {
    /**
     * 获取主体下的组合列表
     *
     * @param partyId     主体id
     * @throws MException 异常
     * @return 组合列表
     */
    List<Portfolio> getPortfoliosByParty(String partyId)throws MException;

    /**
     * 根据组合id获取组合对象
     *
     * @param portId      组合id
     * @throws MException 异常
     * @return 组合
     */
    Portfolio getPortfolioById(String portId)throws MException;

    /**
     * 根据组合id获取组合中的账户分配信息
     *
     * @param portId      组合id
     * @throws MException 异常
     * @return 组合中的账户列表
     */
    List<PPortfolio.PortAccntAssignDetails> getAccntIdoByPortfolio(String portId)throws MException;

    /**
     * 账户组合分配
     * @param portId 组合id
     * @param account 账户
     * @param ops 分配、取消分配操作
     * @throws MException 异常
     */
    void AssignAccntToPortfolio(String portId, Account account, PCommon.Operation ops)throws MException;

    /**
     * 账户组合分配
     * @param portId 组合id
     * @param account 账户
     * @param ops 分配、取消分配操作
     * @param productId 产品ID
     * @throws MException 异常
     */
    void AssignAccntToPortfolio(String portId, Account account, String productId, PCommon.Operation ops)throws MException;

    /**
     * 新建子账户
     *
     * @param accntId  账户id
     * @param securityType 证券类型
     * @throws MException 异常
     * @return 子账户id
     */
    String addSubAccnt(String accntId, int securityType)throws MException;

    /**
     * 添加子资金账户
     * @param subAccntId 子账户id
     * @param party 主体
     * @param product 产品
     * @param accntName 子账户名称
     * @param accntNo 子账户编号
     * @param userId 操作用户id
     * @throws MException 异常
     */
    String addSubFundAccnt(String subAccntId, String party, String product, String accntName, String thirdPartySubId, String accntNo, String userId, int type)throws MException;

    /**
     * 子资金账户修改
     * @param subFundAccnt 子资金账号
     * @param accntName 账号名称
     * @param status 审核状态
     * @throws MException 异常
     */
    void updateSubFundAccnt(PAccount.SubFundAccnt subFundAccnt, String accntName, int status, int no)throws MException;

    /**
     * 子证券账户分配
     * @param subAccnt 子账户
     * @param ExtSecAccnts 品种列表
     * @param party 主体
     * @param secAccntId 创建子证券账户所需的外部资金账户id
     * @param secAccntNo 证券账户名称
     * @param ops 分配、取消分配操作
     * @throws MException 异常
     */
    void addSubSecAccnt(Account subAccnt, List<PAccount.ExtSecAccnt> ExtSecAccnts, String party, String secAccntId, String secAccntNo, int ops, int status)throws MException;

    /**
     * 子证券账户修改
     * @param subSecAccnts 子证券账户
     * @param status 审核状态
     * @param ops 操作类型
     * @param subAccntNo 子账户编号
     * @throws MException 异常
     */
    void updateSubSecAccnts(List<PAccount.SubSecAccnt> subSecAccnts, int status, int ops, String subAccntNo)throws MException;

    /**
     * 获取交易基准列表
     *
     * @throws MException 异常
     * @return 基准列表
     */
    ObservableList<Benchmark> getBenchmarkList(int filterOp) throws MException;
}
