package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.datatype.proto.trade.PCashService;

import java.util.List;

/**
 * Portfolio  投资组合接口
 */
public interface IPortfolioApi {
    /**
     * 添加投资组合
     * @return
     * @throws MException
     */
    String addPortfolio(PPortfolio.Portfolio portfolio, String party_id) throws MException;

    /**
     * 修改投资组合
     * @throws MException
     */
    void updatePortfolio(PPortfolio.Portfolio portfolio, String party_id) throws MException;

    /**
     * 停启用
     * @param portfolioId
     */
    void enablePortfolio(String portfolioId, boolean enable) throws MException;

    /**
     * 获取投资组合ID，根据party
     * @return
     * @throws MException
     */
    List<String> getPortfolioIdsByParty(String party_id) throws MException;

    /**
     *  获取投资组合，根据party
     * @return
     * @throws MException
     */
    List<PPortfolio.PortfolioDetails> getPortfoliosByParty(String party_id) throws MException;

    /**
     * 获取投资组合，根据portfolio_id
     * @return
     * @throws MException
     */
    List<PPortfolio.PortfolioDetails> getPortfoliosByIds(List<String> portfolio_ids) throws MException;

    /**
     * 获取投资组合ID，根据POST
     * @return
     */
    List<String> getPortfolioIdsByPost(String post_id) throws MException;

    /**
     *  获取投资组合，根据POST
     * @return
     */
    List<PPortfolio.PortfolioDetails> getPortfoliosByPost(String post_id) throws MException;

    /**
     * 获取资金账户ID列表，根据投资组合
     * @return
     * @throws MException
     */
    List<PPortfolio.PortAccntAssignDetails> getAccntsByPortfolioIds(String portfolio_ids) throws MException;

    /**
     *  分配资金账户到投资组合
     * @param assignReq
     * @throws MException
     */
    void AssignAccntToPortfolio(PPortfolio.AssignAccntToPortfolioReq.Builder assignReq) throws MException;

    /**
     * 获取投资组合ID，根据资金账户
     * @return
     * @throws MException
     */
    List<PPortfolio.PortAccntAssignDetails> getPortfolioIdsByAccntId(String account_id) throws MException;

    /**
     *  划拨资金
     * @param market PortMarket
     * @param out_acntid
     * @param in_acntid
     * @param out_portid
     * @param in_portid
     * @param quantity
     * @throws MException
     */
    void TransferCash(int market, String out_acntid, String in_acntid, String out_portid, String in_portid, double quantity) throws MException;

    /**
     * 划拨持仓
     * @param market
     * @param out_acntid
     * @param in_acntid
     * @param out_portid
     * @param in_portid
     * @param major_func
     * @param element
     * @throws MException
     */
    void TransferPosition(int market, String out_acntid, String in_acntid, String out_portid, String in_portid, String major_func, PCashService.TransPositionElem element) throws MException;

    /**
     * 获取资金划拨记录
     * @param account_id
     * @param portfolio_id
     * @param ids
     * @return
     * @throws MException
     */
    List<PCashService.CashTransRecord> getCashTransfer(String account_id, String portfolio_id, List<String> ids) throws MException;

    /**
     * 获取持仓划拨记录
     * @param account_id
     * @param portfolio_id
     * @param ids
     * @return
     * @throws MException
     */
    List<PCashService.PosTransRecord> getPosTransfer(String account_id, String portfolio_id, List<String> ids) throws MException;

    /**
     *获取资金划拨记录，HK_ETS_DMA
     * @param account_id
     * @param portfolio_id
     * @param ids
     * @return
     * @throws MException
     */
    List<PCashService.CashTransRecord> getExtTransfer(String account_id, String portfolio_id, List<String> ids) throws MException;

    /**
     * 获取持仓划拨记录，HK_ETS_DMA
     * @param account_id
     * @param portfolio_id
     * @param ids
     * @return
     * @throws MException
     */
    List<PCashService.PosTransRecord> getSecTransfer(String account_id, String portfolio_id, List<String> ids) throws MException;

    /**
     * 获取算法基准指数
     * @param prodid
     * @return
     * @throws MException
     */
    List<PPortfolio.Benchmark> getBenchmarkList(int prodid) throws MException;
}
