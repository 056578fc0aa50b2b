/*
 * Fills in the display fields of loaded query records such as orders, deals, positions, basket
 * orders, conditions and trade records. It maps their external fund and security account ids to
 * internal investor ids, and adds portfolio names, account short names, counterparty names, trader
 * names and quantity units. CCS records are looked up first in the shared CCS maps and then in the
 * portfolio model, and fall back to the external id itself; CTP records use the CTP account map.
 * The get*Price methods round numeric fields HALF_UP to the instrument's reference-data scale, or
 * to 3 places when it has none. Name lookups key on the investor id, so each afterUpdate sets that
 * id before reading names.
 */
package cms.tmx.query.utils;

import cms.tmx.datatype.message.PInstruction;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.BlockDeal;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.CcsRepoPortfPosition;
import cms.tmx.entity.trade.Condition;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.entity.trade.CrossOrder;
import cms.tmx.entity.trade.CtpDeal;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.CtpPosition;
import cms.tmx.entity.trade.Deal;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.Position;
import cms.tmx.entity.trade.SubResult;
import cms.tmx.entity.trade.TradeRecord;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.entity.trade.basket.BasketCcsOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 查询模块的Model
 */
@Singleton
@Creatable
public class QueryModel extends MxModel {
    /**
     * Shared CCS fund and security account maps keyed by external id; every non-portfolio lookup
     * and the trade-record update read through it.
     */
    @Inject
    protected CcsAccountMap ccsAccSecMap;

    /**
     * CTP fund and security account maps keyed by external id, read only by the getCtp* lookups.
     */
    @Inject
    protected CtpAccountMap ctpAccountMap;

    /**
     * 组合产品和递归账户
     */
    @Inject
    private PortfolioAccountModel portAccModel;

    /**
     * A second injected portfolio model, read only by afterUpdateSum for the portfolio name.
     */
    @Inject
    private PortfolioAccountModel subAccMng;

    /**
     * Supplies the trader name set on CCS and CTP orders and on CCS deals.
     */
    @Inject
    private IUserService userService;

    /**
     * Reference data gives the OIS subtype in getUnit and the decimal scale used by every rounding
     * method.
     */
    @Inject
    private IRefDataMng refMng;

    /**
     * 默认精度
     */
    private static final int DEFAULT_SCALE = 3;

    // 账户简称和交易对手名称
    @Inject
    private FundAccName fundAccName;

    /**
     * 根据CcsAccountMap 获取投资者Id.
     *
     * @param extAccntId 外部account
     * @return 投资者Id
     */
    public String getInvestId(String extAccntId) {
        // Delegates entirely to the CCS map, so what an unknown id yields depends on that map.
        return ccsAccSecMap.getAllCcsInvestId(extAccntId);
    }

    /**
     * Keyed by the internal investor id, so afterUpdate(Position) calls it only after the investor
     * id is resolved.
     */
    public String getExtAccntName(String investorid) {
        return ccsAccSecMap.getCcsExtAccntName(investorid);
    }


    /**
     * 根据CcsAccountMap 获取证券帐户Id.
     *
     * @param extSecAccntId 外部证券账户
     * @return 证券账户Id
     */
    public String getInverstorSecId(String extSecAccntId) {
        // Security-account counterpart of getInvestId, also delegated to the CCS map.
        return ccsAccSecMap.getAllCcsInverstorSecId(extSecAccntId);
    }

    /**
     * 获取CTP的投资者帐户Id.
     *
     * @param extAccntId 外部帐户
     * @return 投资者帐户
     */
    public String getCtpInvestId(String extAccntId) {
        // Returns the mapped investor id only when the account exists and its investor id is
        // non-empty.
        CtpFundAccount account = ctpAccountMap.getCtpAccountMap().get(extAccntId);

        if (account != null) {
            if (!account.getInvestId().isEmpty()) {
                return account.getInvestId();
            }
        }

        // Unknown account or empty investor id: the external id itself is returned, so the record
        // still shows a value.
        return extAccntId;
    }

    /**
     * 获取CTP的brokerId帐户Id.
     *
     * @param extAccntId 外部帐户
     * @return BrokerId
     */
    public String getCtpBrokerId(String extAccntId) {
        CtpFundAccount account = ctpAccountMap.getCtpAccountMap().get(extAccntId);

        if (account != null) {
            // Whether the account is usable is judged by its investor id, not by its broker id.
            if (!account.getInvestId().isEmpty()) {
                return account.getBrokerId();
            }
        }

        // Unlike the investor lookup, a miss gives an empty string instead of the external id.
        return "";
    }

    /**
     * 获取CTP的股东编号.
     *
     * @param extSecAccntId 外部股东编号
     * @return 投资者股东编号
     */
    public String getCtpInverstorSecId(String extSecAccntId) {
        // Same pattern as getCtpInvestId, applied to the CTP security account map.
        SecAccount account = ctpAccountMap.getCtpSecAccountMap().get(extSecAccntId);

        if (account != null) {
            if (!account.getInverstorSecId().isEmpty()) {
                return account.getInverstorSecId();
            }
        }

        // A miss or empty mapped id returns the external security id unchanged.
        return extSecAccntId;
    }

    /**
     * 根据组合产品Id和外部账户Id，寻找对应的递归账户InvestId，
     * 当两者都不存在时，返回extAccntId.
     *
     * @param extAccntId  外部账户
     * @param portfolioId 产品
     * @return 递归投资者Id
     */
    public String getSubInvestId(String extAccntId, String portfolioId) {
        // 先通过EXT_ID从公共map获取InvestId
        CcsFundAccount account = ccsAccSecMap
                .getAllCcsAccountMap().get(extAccntId);

        // A match in the shared CCS map wins even when a portfolio id is given; portfolioId is
        // used only on a miss.
        if (account != null) {
            return account.getInvestId();
        }

        // 从产品管理中查找
        account = portAccModel.getSubFundAccountByExtIdAndPortId(extAccntId,
                portfolioId);

        // Second source: the portfolio model's sub-account registered under this external id and
        // portfolio.
        if (account != null) {
            return account.getInvestId();
        }

        // Neither source matched, so the external id is returned unchanged: ext "X" missing from
        // both yields "X".
        return extAccntId;
    }

    /**
     * 根据组合扩展Id，获取遞歸證券賬戶.
     *
     * @param extSecId    扩展证券账户
     * @param market      市场
     * @param portfolioId 组合产品Id
     * @return 递归证券账户
     */
    public String getSubInverstorSecId(String extSecId, String market,
                                       String portfolioId) {
        // 从普通账户查找
        SecAccount account = ccsAccSecMap.getAllCcsSecAccountMap()
                .get(extSecId);

        // Plain CCS security accounts take priority, and the market plays no part in this first
        // lookup.
        if (account != null) {
            return account.getInverstorSecId();
        }

        // 组合产品递归账户
        account = portAccModel.getSubSecAccountByExtIdAndMarketAndPortId(extSecId, market, portfolioId);

        // The portfolio lookup also needs the market, because the same external security id is
        // looked up per market here.
        if (account != null) {
            return account.getInverstorSecId();
        }

        // Both lookups missed, so the external security id is returned as is.
        return extSecId;
    }

    /**
     * 根据递归账户Id获取组合产品递归账户Id.
     *
     * @param extAccntId 外部递归账户
     * @param subAccntId 递归账户Id
     * @return 递归账户Id
     */
    public String getSubInvestIdBySub(String extAccntId, String subAccntId) {
        // 根据递归Id，查找递归account
        CcsFundAccount account = portAccModel.getSubFundAccountById(subAccntId);

        // Only the sub-account id drives the lookup; extAccntId is used only in the fallbacks.
        if (account != null) {
            return account.getInvestId();
        } else if (account == null && extAccntId != null && extAccntId.contains("_CNY")) {
            // With no sub account, a "_CNY" marker is removed: "F001_CNY" becomes "F001". replace
            // removes every occurrence, not only a trailing one.
            return extAccntId.replace("_CNY", "");
        }

        return extAccntId;
    }

    /**
     * 根据组合产品股东账户和股东账户，获取对应的递归股东账户Id.
     *
     * @param extSecId    扩展证券账户
     * @param subSecId    递归证券账户Id
     * @param secMarketId 市场
     * @return 递归证券Id
     */
    public String getSubInverstorSecIdBySub(String extSecId, String subSecId,
                                            String secMarketId) {
        // Looked up by sub security id and market together; extSecId is only the fallback.
        SecAccount account = portAccModel
                .getSubSecAccountByIdAndMarket(subSecId, secMarketId);

        if (account != null) {
            return account.getInverstorSecId();
        }

        // Unlike the fund-account variant, no marker is stripped on a miss.
        return extSecId;
    }

    /**
     * 获取单位.
     *
     * @param inst 交易品种
     * @return 单位
     */
    public String getUnit(Instrument inst) {
        // type starts as the raw security type and is rewritten only for OIS instruments whose
        // reference item is a ConvertibleBond.
        String type = inst.getSecType();

        if (inst.getSecType().equals("OIS")) {
            // OIS类型按申购子类型区分单位
            RefItem refItem = refMng.getItem(inst.getSecType(), inst.getMarket().getRaw(),
                    inst.getSecId());

            // A null or non-bond reference item leaves type as OIS, which QueryUtils.getUnit maps
            // to the share unit.
            if ((Object) refItem instanceof ConvertibleBond) {
                ConvertibleBond bond = (ConvertibleBond) (Object) refItem;

                // Subtype labels pick the unit type: the stock-subscription label gives STOCK, the
                // convertible-subscription label gives BOND, and any other subtype gives FUND.
                if ("新股申购".equals(bond.getSubType())) {
                    type = "STOCK";
                } else if ("可转债申购".equals(bond.getSubType())) {
                    type = "BOND";
                } else {
                    // FUND maps to the fund-share unit in every market, while BOND depends on the
                    // market: XSHG gives 手 and XSHE gives 张.
                    type = "FUND";
                }
            }
        }

        // The raw market code goes to QueryUtils.getUnit; a type and market pair it does not list
        // yields an empty unit.
        String market = inst.getMarket().getRaw();
        String unit = QueryUtils.getUnit(type, market);

        return unit;
    }

    /**
     * 设置投资者账户和投资者ID.
     *
     * @param order 订单信息
     */
    public void afterUpdate(CcsOrder order) {
        // The unit does not depend on account resolution, so it is set before the branch.
        order.setUnit(this.getUnit(order.getInstrument()));

        // 组合产品账户
        String portId = order.getPortfolioId();

        // A non-empty portfolio id routes through the portfolio-aware lookups; portId is
        // dereferenced, so it must not be null.
        if (!(portId.isEmpty())) {
            String name = portAccModel.getPortfolioNameById(portId);
            String market = order.getInstrument().getMarket().getRaw();

            order.setPortfolioName(name);
            // Investor id is set before the account short name and counterparty name below, which
            // are both looked up by it.
            order.setInvestorId(getSubInvestId(order.getExtAccntId(),
                    order.getPortfolioId()));
            // The portfolio security lookup needs the instrument's raw market read above.
            order.setInverstorSecId(getSubInverstorSecId(
                    order.getExtSecAccntId(), market, order.getPortfolioId()));

            // 获取账户简称和 交易对手名称
            order.setAccName(fundAccName.getFundName(order.getInvestorId()));
            order.setCounterName(fundAccName.getCounterName(order.getInvestorId()));
        } else {
            // Without a portfolio, ids come only from the shared CCS maps.
            order.setInvestorId(getInvestId(order.getExtAccntId()));
            order.setInverstorSecId(getInverstorSecId(order.getExtSecAccntId()));

            // 获取账户简称和 交易对手名称
            order.setAccName(fundAccName.getFundName(order.getInvestorId()));
            order.setCounterName(fundAccName.getCounterName(order.getInvestorId()));
        }

        // 交易员
        order.setUserName(userService.getUserName(order.getUserId()).getValue());
    }

    /**
     * 獲取CTP中所需要的數據.
     *
     * @param order CTP挂单信息
     */
    public void afterUpdate(CtpOrder order) {
        // CTP orders skip portfolio handling; investor, broker and security ids all come from the
        // CTP maps, and the account name is read after the investor id is set.
        order.setUnit(this.getUnit(order.getInstrument()));
        order.setInvestorId(getCtpInvestId(order.getExtAccntId()));
        order.setBrokerId(getCtpBrokerId(order.getExtAccntId()));
        order.setInverstorSecId(getCtpInverstorSecId(order.getExtSecAccntId()));

        // 交易员
        order.setUserName(userService.getUserName(order.getUserId()).getValue());

        // 设置账户简称
        order.setAccName(fundAccName.getFundName(order.getInvestorId()));
    }

    /**
     * 设置成交投资者帐号和投资者股东帐号.
     *
     * @param deal 成交信息
     */
    public void afterUpdate(CcsDeal deal) {
        // Same routing as the CcsOrder version, but the account short name goes into investorName
        // after the branch has set investorId.
        deal.setUnit(this.getUnit(deal.getInstrument()));

        // 组合产品账户
        String portId = deal.getPortfolioId();

        if (!(portId.isEmpty())) {
            String name = portAccModel.getPortfolioNameById(portId);
            String market = deal.getInstrument().getMarket().getRaw();

            deal.setPortfolioName(name);
            deal.setInvestorId(getSubInvestId(deal.getExtAccntId(), deal
                    .getPortfolioId()));
            deal.setInverstorSecId(getSubInverstorSecId(deal.getExtSecAccntId(),
                    market, deal.getPortfolioId()));

            // Counterparty name is keyed by the investor id resolved just above.
            deal.setCounterName(fundAccName.getCounterName(deal.getInvestorId()));
        } else {
            deal.setInvestorId(getInvestId(deal.getExtAccntId()));
            deal.setInverstorSecId(getInverstorSecId(deal.getExtSecAccntId()));

            deal.setCounterName(fundAccName.getCounterName(deal.getInvestorId()));
        }

        // 交易员
        deal.setUserName(userService.getUserName(deal.getUserId()).getValue());

        // 账户简称
        deal.setInvestorName(fundAccName.getFundName(deal.getInvestorId()));
    }

    /**
     * 从公共map中获取InvestId.
     *
     * @param deal 成交信息
     */
    public void afterUpdate(CtpDeal deal) {
        // Unlike the CtpOrder version, no broker id or trader name is set here.
        deal.setUnit(this.getUnit(deal.getInstrument()));
        deal.setInvestorId(getCtpInvestId(deal.getExtAccntId()));
        deal.setInverstorSecId(getCtpInverstorSecId(deal.getExtSecAccntId()));

        // 获取账户简称
        deal.setInvestorName(fundAccName.getFundName(deal.getInvestorId()));
    }

    /**
     * 设置汇总成交信息.
     *
     * @param deal 成交信息
     */
    public void afterUpdateSum(CcsDeal deal) {
        // Ids resolve only through the shared CCS maps, whether or not the deal carries a
        // portfolio id.
        deal.setUnit(this.getUnit(deal.getInstrument()));
        deal.setInvestorId(getInvestId(deal.getExtAccntId()));
        deal.setInverstorSecId(getInverstorSecId(deal.getExtSecAccntId()));

        // 增加组合产品
        String subAcct = deal.getExtSecAccntId();

        if (!subAcct.isEmpty()) {
            // The external security account id is the key passed to subAccMng for the portfolio
            // name.
            deal.setPortfolioName(subAccMng.getPortfolioNameById(subAcct));
        }

        // 获取账户简称
        deal.setInvestorName(fundAccName.getFundName(deal.getInvestorId()));
    }

    /**
     * 设置剩余订单信息.
     *
     * @param croos ccsCrossDeal信息
     */
    public void afterUpdate(CrossOrder croos) {
        // Cross orders are read through getAccntId and getSecAccntId, and no unit or names are
        // set.
        croos.setInvestorId(getInvestId(croos.getAccntId()));
        croos.setInverstorSecId(getInverstorSecId(croos.getSecAccntId()));
    }

    /**
     * 持仓信息中的额外处理.
     *
     * @param posi 持仓信息
     */
    public void afterUpdate(Position posi) {
        // 获取单位
        String type = posi.getSecType();
        // The unit comes from the position's own secType and market, without the OIS subtype
        // lookup that getUnit(Instrument) performs.
        String market = posi.getMarket().getRaw();
        String unit = QueryUtils.getUnit(type, market);
        posi.setUnit(unit);

        // Branches are tested in order and only the first match runs, so a position matching two
        // of these types takes the earlier branch.
        if (posi instanceof CtpPosition) {
            // Ctp账户
            posi.setInvestorId(getCtpInvestId(posi.getExtAccId()));
            posi.setInverstorSecId(getCtpInverstorSecId(posi.getExtSecAccId()));
            posi.setBrokerId(getCtpBrokerId(posi.getExtAccId()));
        } else if (posi instanceof CcsRepoPortfPosition) {
            // 回购递归账户
            CcsRepoPortfPosition portPosi = (CcsRepoPortfPosition) posi;
            // Portfolio id and name are copied only when the sub fund account is found; otherwise
            // they keep their loaded values.
            CcsSubFundAccount fund = portAccModel
                    .getSubFundAccountById(portPosi.getSubAccntId());

            if (fund != null) {
                portPosi.setPortfolioId(fund.getPortfolioId());
                portPosi.setPortfolioName(fund.getPortfolioName());
            }

            // The security lookup receives the position's raw market code read at the top of the
            // method.
            portPosi.setInvestorId(getSubInvestIdBySub(portPosi.getExtAccId(),
                    portPosi.getSubAccntId()));
            portPosi.setInverstorSecId(getSubInverstorSecIdBySub(
                    portPosi.getExtSecAccId(), portPosi.getSubSecAccntId(),
                    market));
        } else if (posi instanceof CcsPortfPosition) {
            // 递归账户
            CcsPortfPosition portPosi = (CcsPortfPosition) posi;
            CcsSubFundAccount fund = portAccModel
                    .getSubFundAccountById(portPosi.getSubAccntId());

            if (fund != null) {
                portPosi.setPortfolioId(fund.getPortfolioId());
                portPosi.setPortfolioName(fund.getPortfolioName());
            }

            portPosi.setInvestorId(getSubInvestIdBySub(portPosi.getExtAccId(),
                    portPosi.getSubAccntId()));
            portPosi.setInverstorSecId(getSubInverstorSecIdBySub(
                    portPosi.getExtSecAccId(), portPosi.getSubSecAccntId(),
                    market));
            // This branch and the plain-account branch set a counterparty name; the repo branch
            // does not.
            portPosi.setCounterName(fundAccName.getCounterName(portPosi.getInvestorId()));
        } else {
            // 普通账户
            posi.setInvestorId(getInvestId(posi.getExtAccId())); // 通过普通id获得InvestId
            posi.setInverstorSecId(getInverstorSecId(posi.getExtSecAccId()));
            // The external account name is looked up by the investor id resolved on the line
            // above.
            posi.setExtAccntName(getExtAccntName(posi.getInvestorId()));
            posi.setCounterName(fundAccName.getCounterName(posi.getInvestorId()));
        }

        // 获取账户简称---所有类型的持仓信息都有InvestorID字段
        posi.setInvestorName(fundAccName.getFundName(posi.getInvestorId()));
    }

    /**
     * A non-empty sub-account id picks the sub-account lookup, else the shared CCS map; the
     * sub-account id is dereferenced, so it must not be null.
     */
    public void afterUpdateAcc(BasketCcsOrder order) {
        String subExtId = order.getSubAccntId();

        if (!(subExtId.isEmpty())) {
            order.setInvestorId(getSubInvestIdBySub(order.getExtAccntId(),
                    subExtId));
        } else {
            order.setInvestorId(getInvestId(order.getExtAccntId()));
        }
    }

    public void afterUpdateSec(BasketCcsOrder order) {
        // Runs the account step first, so a single afterUpdateSec call sets both investor id and
        // security id.
        this.afterUpdateAcc(order);

        String subSecId = order.getSubSecAccntId();

        // The sub security lookup needs the instrument's raw market, so it is read only in this
        // branch.
        if (!(subSecId.isEmpty())) {
            String market = order.getInstrument().getMarket().getRaw();
            order.setInverstorSecId(getSubInverstorSecIdBySub(
                    order.getExtSecAccntId(), subSecId, market));
        } else {
            order.setInverstorSecId(getInverstorSecId(order.getExtSecAccntId()));
        }
    }

    /**
     * Sets only the portfolio name, and only when a portfolio id is present.
     */
    public void afterUpdatePort(BasketCcsOrder order) {
        String portId = order.getPortfolioId();

        if (!(portId.isEmpty())) {
            String name = portAccModel.getPortfolioNameById(portId);
            order.setPortfolioName(name);
        }
    }

    /**
     * 市值统计增强.
     *
     * @param result 需要增强的数据
     */
    public void afterUpdate(SubResult result) {
        // Plain ids are set unconditionally and then overwritten by the portfolio-aware lookups
        // when a portfolio id is present.
        result.setInvestorId(getInvestId(result.getFundAcct()));
        result.setInverstorSecId(getInverstorSecId(result.getSecAcct()));

        String portId = result.getPortfolioId();

        if (!(StringUtils.isEmpty(portId))) {
            String market = result.getMarket().getRaw();
            result.setInvestorId(getSubInvestId(result.getFundAcct(),
                    result.getPortfolioId()));
            result.setInverstorSecId(getSubInverstorSecId(result.getSecAcct(),
                    market, result.getPortfolioId()));
        }
    }

    /**
     * 现金日志增强.
     *
     * @param result 需要增强的数据
     */
    public void afterUpdate(TradeRecord result) {
        // Reads the CCS map directly, the same lookups getInvestId and getInverstorSecId perform.
        result.setInvestorId(ccsAccSecMap.getAllCcsInvestId(result.getExtAccntId()));
        result.setInverstorSecId(ccsAccSecMap.getAllCcsInverstorSecId(result.getExtSecAccntId()));
    }

    /**
     * 获取带有精度的成本价和现价.
     *
     * @param posi 持仓记录
     */
    public void getPositionPrice(CcsPosition posi) {
        // A lookup miss uses the default precision of 3.
        int scale = DEFAULT_SCALE;
        if (posi instanceof CcsPosition) {
            RefItem refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecId());

            if (refItem != null) {
                // Positions keep one decimal more than the instrument's scale: a scale of 2 rounds
                // cost 10.12345 to 10.123.
                scale = refItem.getScale() + 1;
            }

            // BigDecimal.valueOf uses the double's string form, so rounding works on the printed
            // decimal before converting back to double.
            posi.setCost(BigDecimal.valueOf(posi.getCost()).setScale(scale,
                    BigDecimal.ROUND_HALF_UP).doubleValue());
            posi.setCostAmt(BigDecimal.valueOf(posi.getCostAmt()).setScale(scale,
                    BigDecimal.ROUND_HALF_UP).doubleValue());
            posi.setCapitalization(BigDecimal.valueOf(posi.getCapitalization()).setScale(scale,
                    BigDecimal.ROUND_HALF_UP).doubleValue());
            posi.setCarryBuyCost(BigDecimal.valueOf(posi.getCarryBuyCost()).setScale(scale,
                    BigDecimal.ROUND_HALF_UP).doubleValue());
            posi.setCarryBuyCostAmt(BigDecimal.valueOf(posi.getCarryBuyCostAmt()).setScale(scale,
                    BigDecimal.ROUND_HALF_UP).doubleValue());
        }
    }

    /**
     * 获取带有精度的的下单价和冻结保证金(保留scale位).
     *
     * @param order 委托记录
     */
    public void getOrderPrice(Order order) {
        // Rounding happens only for CcsOrder instances; any other order is left untouched.
        int scale = DEFAULT_SCALE;
        if (order instanceof CcsOrder) {
            RefItem refItem = refMng.getItem(order.getInstrument().getSecType(),
                    order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
            if (refItem != null) {
                // Orders use the instrument scale as is, unlike positions, which add one.
                scale = refItem.getScale();
            }

            order.setPrice(BigDecimal.valueOf(order.getPrice()).setScale(scale,
                    BigDecimal.ROUND_HALF_UP).doubleValue());
            order.setFrozenMargin(BigDecimal.valueOf(order.getFrozenMargin())
                    .setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue());
            order.setOrderAmt(BigDecimal.valueOf(order.getOrderAmt()).setScale(
                    scale, BigDecimal.ROUND_HALF_UP).doubleValue());
            // Average price keeps one extra decimal: with scale 2, avgPx 12.3456 becomes 12.346
            // while price 10.125 becomes 10.13.
            order.setAvgPx(BigDecimal.valueOf(order.getAvgPx()).setScale(
                    scale + 1, BigDecimal.ROUND_HALF_UP).doubleValue());
        }
    }

    /**
     * 获取带有精度的的成交价格和成交金额.
     *
     * @param deal 成交记录
     */
    public void getDealPrice(Deal deal) {
        int scale = DEFAULT_SCALE;
        if (deal instanceof CcsDeal) {
            RefItem refItem = refMng.getItem(deal.getInstrument().getSecType(),
                    deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());

            if (refItem != null) {
                // The scale set here applies to this call only.
                scale = refItem.getScale();
            }

            // Price and amount share one scale: with scale 2, lastPx 9.876 becomes 9.88.
            deal.setLastPx(BigDecimal.valueOf(deal.getLastPx()).setScale(scale,
                    BigDecimal.ROUND_HALF_UP).doubleValue());
            deal.setLastAmount(BigDecimal.valueOf(deal.getLastAmount()).setScale(scale,
                    BigDecimal.ROUND_HALF_UP).doubleValue());
        }
    }

    /**
     * 获取带有精度的的篮子下单价和金额.
     *
     * @param order 委托记录
     */
    public void getBasketPrice(BasketCcsOrder order) {
        int scale = DEFAULT_SCALE;
        if (order instanceof BasketCcsOrder) {
            RefItem refItem = refMng.getItem(order.getInstrument().getSecType(),
                    order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());

            if (refItem != null) {
                scale = refItem.getScale();
            }

            // The four basket values are rounded to the same instrument scale.
            order.setPrice(BigDecimal.valueOf(order.getPrice()).setScale(scale,
                    BigDecimal.ROUND_HALF_UP).doubleValue());
            order.setTradeAmount(BigDecimal.valueOf(order.getTradeAmount()).setScale(
                    scale, BigDecimal.ROUND_HALF_UP).doubleValue());
            order.setCxlAmount(BigDecimal.valueOf(order.getCxlAmount()).setScale(
                    scale, BigDecimal.ROUND_HALF_UP).doubleValue());
            order.setOrderAmount(BigDecimal.valueOf(order.getOrderAmount()).setScale(
                    scale, BigDecimal.ROUND_HALF_UP).doubleValue());
        }
    }

    /**
     * 基本篮子算法信息增加.
     *
     * @param item 篮子算法数据
     * @param inst 调仓明细
     */
    public void afterUpdate(BasketAlgoItem item, PInstruction.AdjustPosSecInst inst) {
        // 更新市场
        MxNode node = MxNodeFactory.create("market_code", inst.getMarket());
        // The market is replaced by a node built from the instruction's market before the unit is
        // derived, because the unit reads item.getMarket().
        item.setMarket(node);

        // The unit uses the item's own type, without the OIS subtype lookup.
        String unit = QueryUtils.getUnit(item.getType(), item.getMarket()
                .getRaw()); // 份or股
        item.setUnit(unit);
        // Ids resolve only through the shared CCS maps; basket algo items have no portfolio path
        // here.
        item.setInvestorId(getInvestId(item.getExtAccntId()));
        item.setInvestorSecId(getInverstorSecId(item.getExtSecAccntId()));
    }

    /**
     * 现金日志和仓位变动的精度处理 (依据是按照证券的精度保留)
     *
     * @param item 现金日志
     */
    public void setTradeRecordPrice(TradeRecord item) {
        // This scale applies only to price and amount; the cash fields below always use two
        // decimals.
        int scale = DEFAULT_SCALE;
        RefItem refItem = refMng.getItem(item.getInstrument().getSecType(), item.getInstrument().getMarket().getRaw(),
                item.getInstrument().getSecId());

        if (refItem != null) {
            scale = refItem.getScale();
        }

        // When amounts are shown, the five cash fields are parsed from strings, formatted to two
        // decimals and stored back as strings.
        if (item.isShowAmt()) { // 资金流水的金额保留2位小数
            item.setBeginAmt(StringUtils.toPriceStr(StringUtils.parseDouble(item.getBeginAmt()), 2));
            item.setOccurAmt(StringUtils.toPriceStr(StringUtils.parseDouble(item.getOccurAmt()), 2));
            item.setBalance(StringUtils.toPriceStr(StringUtils.parseDouble(item.getBalance()), 2));
            item.setAvail(StringUtils.toPriceStr(StringUtils.parseDouble(item.getAvail()), 2));
            item.setAdvisable(StringUtils.toPriceStr(StringUtils.parseDouble(item.getAdvisable()), 2));
        }

        // Price and amount are rounded whether or not amounts are shown.
        item.setPrice(BigDecimal.valueOf(item.getPrice()).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue());
        item.setAmount(BigDecimal.valueOf(item.getAmount()).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue());
    }

    /**
     * 大宗交易-交易登记(加入账户ID).
     *
     * @param order 大宗交易-交易登记
     */
    public void afterUpdate(BlockOrder order) {
        // The security id is read through getSecAccntId, not an external-prefixed getter.
        order.setInvestorId(getInvestId(order.getExtAccntId()));
        order.setInverstorSecId(getInverstorSecId(order.getSecAccntId()));

        String type = order.getInstrument().getSecType();
        String market = order.getInstrument().getMarket().getRaw();
        // The unit takes the instrument's raw security type, with no OIS subtype lookup.
        String unit = QueryUtils.getUnit(type, market);

        // 获取账户简称
        order.setInvestorName(fundAccName.getFundName(order.getInvestorId()));
        // The unit is set after the name lookup; their order does not matter because neither reads
        // the other.
        order.setUnit(unit);
    }

    /**
     * 大宗交易-成交登记(加入账户ID).
     *
     * @param deal 大宗交易-成交登记
     */
    public void afterUpdate(BlockDeal deal) {
        // Same mapping as the block order, through the shared CCS maps only.
        deal.setInvestorId(getInvestId(deal.getExtAccntId()));
        deal.setInverstorSecId(getInverstorSecId(deal.getSecAccntId()));

        String type = deal.getInstrument().getSecType();
        String market = deal.getInstrument().getMarket().getRaw();
        String unit = QueryUtils.getUnit(type, market);
        deal.setUnit(unit);

        // 获取账户简称
        deal.setInvestorName(fundAccName.getFundName(deal.getInvestorId()));
    }

    /**
     * 设置组合名称.
     *
     * @param algo 算法组合
     */
    public void afterUpdate(AlgoBaseOrder algo) {
        // 组合产品
        String portId = algo.getPortfolioId();

        // An existing portfolio name is kept; the lookup runs only when an id is set and the name
        // is still empty.
        if (!(portId.isEmpty()) && algo.getPortfolioName().isEmpty()) {
            String name = portAccModel.getPortfolioNameById(portId);
            algo.setPortfolioName(name);
        }
    }

    /**
     * 转换扩展id为ccsId 条件单只保存了外部id.
     *
     * @param cond 条件单
     */
    public void afterUpdate(Condition cond) {
        // Conditions hold only external ids, which are mapped through the shared CCS maps.
        cond.setInvestorId(getInvestId(cond.getExtAccntId()));
        cond.setInvestorSecId(getInverstorSecId(cond.getExtSecAccntId()));
        // The condition's own secType and market go straight to QueryUtils.getUnit.
        cond.setUnit(QueryUtils.getUnit(cond.getSecType(), cond.getMarket()));
    }
}
