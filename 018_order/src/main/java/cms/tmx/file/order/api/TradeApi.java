/*
 * Turns rows parsed from order files into calls on the trading and instruction back ends: single
 * orders and their cancels, batch and basket orders, single and basket instructions, fast and
 * lighting instructions, and instruction cancels. Each row arrives as an MEvent of string fields
 * such as fund_acct, holder_acc_no, sec_code, market_code, Bsflag, price and count. Each public
 * method checks the row against reference data and against accounts, using the CcsAccountMap or,
 * when portfolio_id is set, the portfolio's sub-account map. It then sends the resolved account on
 * SAVE_ORDER_FUNDID, builds the request and submits it. Results are written back into the same
 * event as reply fields (error_code, erroe_msg, topic, ids), and error text is also posted to
 * MESSAGE_LOG. Client ids take the form file|investorId|seq throughout, and the multi-row methods
 * add to counters on a shared parent event under synchronized blocks.
 */
package cms.tmx.file.order.api;

import cms.tmx.api.basket.IBasketCancelOrderApi;
import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.ICancelOrderApi;
import cms.tmx.api.trade.INewOrderSingleApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.define.BsDict;
import cms.tmx.define.IDictMap;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketCcsOrder;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.BasketOrderAdvice;
import cms.tmx.entity.trade.instruction.BasketSecurityInst;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionCancelResult;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.entity.OrderRecord;
import cms.tmx.file.order.utils.ConvertUtils;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.trade.dto.Trade;
import cms.tmx.http.instruction.api.LightingInstructionApi;
import cms.tmx.http.instruction.dto.LightingInstruction;
import cms.tmx.http.instruction.dto.LightingInstructionBatch;
import cms.tmx.http.instruction.dto.LightingOrderCancel;
import cms.tmx.manage.IAccountService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.models.basket.BasketCcsOrderModel;
import cms.tmx.trade.entrust.BatchEntrust;
import cms.tmx.utils.ListUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import cn.hutool.core.lang.UUID;

import com.google.protobuf.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Singleton built by the e4 DI container; every collaborator is field-injected, so its methods
 * depend on injection having run. The instance holds three pieces of mutable state shared by all
 * callers: extAccProductMap, fileorderMap and the count counter used by batchOrderByPage.
 */
@Creatable
@Singleton
public class TradeApi {
    /**
     * Supplies the op user set on every order, batch and cancel request built here.
     */
    @Inject
    private IBaseApi apiBase;
    /**
     * Reference data looked up by market and security code; a null item rejects the row in every
     * order and instruction path.
     */
    @Inject
    protected IRefDataMng refMng;
    @Inject
    private INewOrderSingleApi apiOrder;
    /**
     * Submits the single cancel requests built by cancelOrderSingle.
     */
    @Inject
    private ICancelOrderApi cancelApi;
    /**
     * Account lookup for rows without a portfolio: fund account by investor id, securities account
     * by holder id plus market.
     */
    @Inject
    private CcsAccountMap map;
    /**
     * Event bus: sendEvent is used for SAVE_ORDER_FUNDID and the basket leg cancel, postEvent for
     * MESSAGE_LOG entries.
     */
    @Inject
    private MEventService es;
    /**
     * Submits the basket built by batchEntrust and returns the list ids that succeeded.
     */
    @Inject
    private BatchEntrust batchEn;
    @Inject
    private MObjFactory of;
    /**
     * Cancels a whole basket list in batchCancelByBatchNo when no leg or client order id is given.
     */
    @Inject
    private IBasketCancelOrderApi bsktCancelApi;
    /**
     * Dictionary used in topSpeedInstructionCancel to turn a non-1 cancel status into text through
     * its error_code map.
     */
    @Inject
    private static IDictMap dmap;
    @Inject
    protected IAccountService accountService;
    /**
     * Queried after batchEntrust to load the basket orders created for the successful list ids.
     */
    @Inject
    private BasketCcsOrderModel bsktOrderModel;
    /**
     * Source of workflow descriptors, keyed by portfolio id or by a fund account's parent id;
     * their step 1 and step 2 attributes feed the instructions.
     */
    @Inject
    protected InstructionAccountModel instrAccModel;
    /**
     * Resolves a portfolio under group CCS and its map from fund sub-accounts to securities
     * sub-accounts.
     */
    @Inject
    protected PortfolioAccountModel portfolioAccountModel;
    /**
     * Configuration read for the lighting keys lighting.accntid and lighting.secaccntid.
     */
    @Inject
    private MConfService  mConf;
    /**
     * Cache from external account id to product id, filled lazily by basketAdvice from
     * accountService and never cleared in this class; it is a plain HashMap held by the singleton.
     */
    private Map<String, String> extAccProductMap = new HashMap<>();
    /**
     * Sends fast instruction batches and fast cancels, returning one result per instruction.
     */
    @Inject
    private IInstructionApi  insApi;

    /**
     * Sends both lighting instruction batches and lighting order cancels through the same
     * newLightingInstruction call.
     */
    @Inject
    private LightingInstructionApi lightingInsApi;

    /**
     * Cancels a single instruction either by back-end id or by prefixed client instruction id.
     */
    @Inject
    private InstructionModel insModel;

    /**
     * Pool that runs the 30-row page tasks of batchOrder.
     */
    @Inject
    @Named(MxDict.FIXED_FILEORDER_POOL)
    protected ExecutorService fixedPool;

    /**
     * Core event on which newFastInstruction publishes fileorderMap under the key fileorderMap on
     * first use.
     */
    @Inject
    @Named(MxDict.CORE_EVENT)
    private MEvent eCore;

    /**
     * Keyed by the raw client_seq of each fast-instruction row and holding an OrderRecord with
     * that batch's start time; entries are added in newFastInstruction and not removed in this
     * class.
     */
    private ConcurrentHashMap<String, OrderRecord> fileorderMap = new ConcurrentHashMap<>();

    private static final Logger logger =  LogManager.getLogger(TradeApi.class);

    //100面值
    private static int PAR_VALUE = 100;

    /**
     * Face value per unit used for REPO amounts: 10 times PAR_VALUE (1000) on XSHG, PAR_VALUE
     * (100) on any other market. Example: 5 units on XSHG give an amount of 5 * 1000 = 5000. A
     * null market throws NullPointerException, since equals is called on it.
     */
    private int getParValue(String market) {
        return market.equals("XSHG") ? 10 * PAR_VALUE : PAR_VALUE;
    }

    /**
     * 文件下单
     *
     * @param e
     * @throws MException
     */
    public void newOrderSingle(MEvent e) throws MException {
        // The row's fields are read first: Bsflag goes through ConvertUtils.getBsFlag to become
        // the side value, and market_code through ConvertUtils.getMarket to become the market used
        // for lookups and on the instrument.
        String uuid = e.getStr("file.manipulate.record.uuid");
        String investorId = e.getStr("fund_acct");
        String market = ConvertUtils.getMarket(e.getStr("market_code"));
        String investorSecId = e.getStr("holder_acc_no");
        double price = e.getDouble("price");
        int bstype = ConvertUtils.getBsFlag(e.getStr("Bsflag"));

        String sec_code = e.getStr("sec_code");
        int count = e.getInt("count");
        String client_seq = e.getStr("client_seq");
        // The reference item must exist for this market and code; otherwise the row fails through
        // checkSingleOrderError before any account lookup or persistence event.
        RefItem item = refMng.getItem(market, sec_code);
        if (item == null) {
            checkSingleOrderError(e, investorId, sec_code, e.getStr("portfolio_id"), "securityId:" + sec_code + ",market:" + market
                    + ",未获取到静态行情", "单笔委托失败");
            return;
        }

        PComponent.Instrument.Builder builderI = PComponent.Instrument.newBuilder();
        builderI.setSecurityId(sec_code);
        builderI.setMarket(market);
        // After the early return item is never null here, so the security type is always copied.
        if(item != null)
            builderI.setSecurityType(item.getType());
        // Codes starting with 688 on XSHG get application id 700; every other code, including 688
        // codes on other markets, gets 010.
        if("XSHG".equals(market)&&sec_code.startsWith("688")) {
            builderI.setApplId("700");
        } else {
            builderI.setApplId("010");
        }
        builderI.setMarketGroup("CCS");
        PComponent.Instrument instrument = builderI.build();

        PMessage.NewOrderSingle.Builder builderO = PMessage.NewOrderSingle.newBuilder();
        builderO.setOpUser(apiBase.getOpUser());
        builderO.setInstrument(instrument);
        builderO.setOrdTypeValue(50);
        builderO.setSideValue(bstype);
        builderO.setOrderQty(count);
        builderO.setPrice(price);

        // The client order id becomes file|investorId|client_seq, the same shape cancelOrderSingle
        // rebuilds as the original id, so both must keep this format. Example: fund_acct A1 and
        // client_seq 7 give file|A1|7.
        client_seq = "file|" + investorId + "|" + client_seq;
        builderO.setClOrdId(client_seq);

        // With a portfolio id the accounts come from the portfolio's sub-account map; without one
        // they come from the CcsAccountMap by investor id and by holder id plus market.
        String portfolioId = e.getStr("portfolio_id");
        if (!StringUtils.isEmpty(portfolioId)) {
            // The portfolio must resolve under group CCS; a null result is reported as missing
            // permission for that portfolio.
            Portfolio portfolio = this.portfolioAccountModel.getPortfolio(portfolioId, "CCS");
            if (portfolio == null) {
                checkSingleOrderError(e, investorId, sec_code, portfolioId, "该投组:" + portfolioId + " 无权限", "单笔委托失败");
                return;
            }
            // The portfolio is stored under FUND_ACCOUNT and the row event is sent on
            // SAVE_ORDER_FUNDID before the sub-accounts are checked, so a row that fails below has
            // still been sent for persistence.
            e.put(MxDict.FUND_ACCOUNT, portfolio);
            //发送持久化事件给fundid
            es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, e);

            CcsSubFundAccount subAccount = null;
            CcsSubSecAccount subSecAccount = null;

            Map<CcsFundAccount, List<SecAccount>> portfolioAccountMap = this
                    .portfolioAccountModel
                    .getMap(portfolio);

            if (portfolioAccountMap == null) {
                checkSingleOrderError(e, investorId, sec_code, portfolioId, "使用投组:" + portfolioId + " 下单,未找到投组下账号", "单笔委托失败");
                return;
            }

            // Takes the first fund account in the portfolio map whose invest id equals fund_acct
            // and casts it to CcsSubFundAccount; Class.cast throws ClassCastException if the entry
            // is another CcsFundAccount type.
            for (CcsFundAccount ccsFundAccount : portfolioAccountMap.keySet()) {
                if (investorId.equals(ccsFundAccount.getInvestId())) {
                    subAccount = CcsSubFundAccount.class.cast(ccsFundAccount);
                    break;
                }
            }

            if (subAccount != null) {
                // Inside that sub-account's list, the first securities account whose
                // getInverstorSecId equals holder_acc_no is taken; a null list leaves
                // subSecAccount null.
                List<SecAccount> list = portfolioAccountMap.get(subAccount);
                if (list != null) {
                    for (SecAccount sa : list) {
                        if (investorSecId.equals(sa.getInverstorSecId())) {
                            subSecAccount = CcsSubSecAccount.class.cast(sa);
                            break;
                        }
                    }
                }
            }

            // Both levels must be found; a fund sub-account without a matching securities
            // sub-account fails with the second-level account message.
            if (subAccount == null
                    || subSecAccount == null) {
                checkSingleOrderError(e, investorId, sec_code, portfolioId, "使用投组:" + portfolioId + " 下单,未找到投组下二级账号", "单笔委托失败");
                return;
            }
            // Portfolio orders carry the portfolio id, both sub-account ids and both external ids
            // taken from the matched sub-accounts.
            builderO.setPortfolioId(portfolioId);
            builderO.setSubAccntId(subSecAccount.getSubAccntId());
            builderO.setSubSecAccntId(subSecAccount.getSubSecAccntId());
            builderO.setExtSecAccntId(subSecAccount.getExtSecAccntId());
            builderO.setExtAccntId(subAccount.getExtAccntId());
        } else {
            // Both accounts are fetched first but the fund account is tested first, so when both
            // are missing only the fund account error is reported.
            CcsFundAccount fundAcc = map.getFundAcc(investorId);
            SecAccount secAcc = map.getSecAcc(investorSecId, market);
            if (fundAcc == null) {
                checkSingleOrderError(e, investorId, sec_code, "", "资金账户:" + investorId + " 无权限或者登录失败", "单笔委托失败");
                return;
            }
            builderO.setExtAccntId(fundAcc.getExtAccntId());
            // Persistence is sent after the fund account check but before the securities account
            // check, so a row with an unknown holder id has still been sent.
            e.put(MxDict.FUND_ACCOUNT, fundAcc);
            //发送持久化事件给fundid
            es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, e);

            if (secAcc == null) {
                checkSingleOrderError(e, investorId, sec_code, "", "证券券账户:" + investorSecId + " 无权限或者登录失败", "单笔委托失败");
                return;
            }
            builderO.setExtSecAccntId(secAcc.getExtSecAccntId());

        }
        PMessage.NewOrderSingle order = builderO.build();

        logger.info("[" + uuid + "]" + "开始调用后台接口，下单笔委托: " + e.entrySet());
        // Elapsed time from file.manipulate.record.start.time to this point is logged with the
        // record uuid for timing only.
        long startTime =  e.getLong("file.manipulate.record.start.time");
        logger.info("[" + uuid + "]" + "从开始到下单耗时: " + (System.currentTimeMillis() - startTime));

        String orderId = "";
        // On MException the reply carries the exception's code and message with the failure tip in
        // order_id; the method then returns without setCode(-1) or setOK(), whereas validation
        // failures set -1 through checkSingleOrderError.
        try {
            orderId = apiOrder.submit(order);
        } catch (MException e2) {
            //设置发送给前端的数据
            e.put("order_id", "单笔委托失败");
            e.put("error_code", String.valueOf(e2.getCode()));
            e.put("erroe_msg", e2.getMessage());
            e.put("invest_id", investorId);
            e.put("market_code", sec_code);
            e.put("portfolio_id", portfolioId);
            e.put("topic", "response_entrust_confirm");
            return;
        }
        //设置发送给前端的数据
        e.put("error_code", "1");
        e.put("erroe_msg", "单笔委托成功");
        e.put("order_id", orderId);
        e.put("invest_id", investorId);
        e.put("market_code", sec_code);
        e.put("portfolio_id", portfolioId);
        e.put("topic", "response_entrust_confirm");
        e.setOK();
    }

    /**
     * 下达单笔委托校验出错信息设置
     * @param e
     * @param investorId
     * @param sec_code
     * @param portfolioId
     * @param errorMsg
     * @param tipMsg
     */
    private void checkSingleOrderError(MEvent e, String investorId, String sec_code, String portfolioId, String errorMsg, String tipMsg) {
        // Marks the event failed with code -1 and fills the response_entrust_confirm reply,
        // putting errorMsg in erroe_msg and the short tipMsg in order_id. It also posts a separate
        // MESSAGE_LOG event with errorMsg as its description. Every caller returns right after
        // calling it.
        e.setCode(-1);
        //设置发送给前端的数据
        e.put("error_code", "-1");
        e.put("erroe_msg", errorMsg);
        e.put("order_id", tipMsg);
        e.put("invest_id", investorId);
        e.put("portfolio_id", portfolioId);
        e.put("market_code", sec_code);
        e.put("topic", "response_entrust_confirm");

        MEvent event = new MEvent();
        event.setDesc(errorMsg);
        es.postEvent(MxTopic.MESSAGE_LOG, event);
    }

    /**
     * 文件下达单笔委托指令
     * @param e
     * @throws MException
     */
    public void newInstruction(MEvent e) throws MException {
        // Builds and submits one instruction (OrderAdvice) from a row. The raw client_seq is kept
        // for the reply while the prefixed form becomes the client instruction id.
        String uuid = e.getStr("file.manipulate.record.uuid");
        String investorId = e.getStr("fund_acct");
        String market = ConvertUtils.getMarket(e.getStr("market_code"));
        String investorSecId = e.getStr("holder_acc_no");
        double price = e.getDouble("price");
        String ordType = e.getStr("Bsflag");
        String sec_code = e.getStr("sec_code");
        int count = e.getInt("count");
        String oriClientSeq = e.getStr("client_seq");
        String clientSeq = "file|" + investorId + "|" + oriClientSeq;
        String portfolioId = e.getStr("portfolio_id");
        // A missing reference item fails the row before any account work.
        RefItem item = refMng.getItem(market, sec_code);
        if (item == null) {
            addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "securityId:" + sec_code + ",market:" + market + ",未获取到静态行情");
            return;
        }

        // A found item whose market differs from the requested market is also rejected.
        if (!item.getMarket().equals(market)) {
            addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "securityId:" + sec_code + ",market:" + market + ",合约代码未在对应市场找到");
            return;
        }

        // The advice is created through MObjFactory, and its own submit() sends it near the end of
        // this method.
        OrderAdvice oa = this.of.create(OrderAdvice.class);
        // Defaults are account level 0 and instruction type 2; a row with a portfolio switches
        // them to 1 and 3.
        oa.setCanModify(false);
        oa.setAccntLevel(0);
        oa.setInstructionType(2);
        if (!StringUtils.isEmpty(portfolioId)) {
            oa.setAccntLevel(1);
            oa.setInstructionType(3);
        }
        oa.setMarket(item.getMarket());
        oa.setSec(item.getCode());
        oa.setSecType(item.getType());
        oa.setSecName(item.getName());
        oa.setClInstructionId(clientSeq);
        //判断是否为科创板 判断条件为合约代码是否科创板
        boolean isStar = sec_code.startsWith("688");
        oa.setStar(isStar);
        //非科创板代码选择了科创板独有的市价策略
        if (!isStar && checkMarketType(ordType)) {
            addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "非科创板代码选择了科创板独有的市价策略");
            return;
        }
        // Bsflag must belong to the buy or the sell type set in BsDict; otherwise the row fails
        // with the unsupported business type message.
        if (!BsDict.FILE_INSTRUCTION_BUY_TYPES.contains(ordType) && !BsDict.FILE_INSTRUCTION_SELL_TYPES.contains(ordType)) {
            addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "指令不支持的业务类别：" + ordType);
            return;
        }
        // REPO items take side 71 for buy types and 70 otherwise; every other type takes 49 for
        // buy types and 50 otherwise.
        if (item.getType().equals("REPO")) {
            oa.setSide(BsDict.FILE_INSTRUCTION_BUY_TYPES.contains(ordType) ? 71 : 70);
        } else {
            oa.setSide(BsDict.FILE_INSTRUCTION_BUY_TYPES.contains(ordType) ? 49 : 50);
        }
        // buildPriceType fills order type, price limit and price, or the market-order fields, from
        // Bsflag.
        buildPriceType(price, ordType, oa);

        //科创板时可能设置保护限价市价委托
        if (isStar && BsDict.FILE_INSTRUCTION_MARKET_TYPES.contains(ordType)) {
            if (price <= 0 || price >= 10000)  {
                addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "科创板市价指令，保护价格需大于0，小于10000");
                return;
            }
            oa.setProtectedLimitPrice(price);
        }

        // One AccntSecInfo is built for the single account leg of this instruction.
        List<AccntSecInfo> accntSecList = new ArrayList<>();
        AccntSecInfo accntSec = new AccntSecInfo();
        WorkFlowDescriptor workflow = null;
        if (!StringUtils.isEmpty(portfolioId)) {
            Portfolio portfolio = this.portfolioAccountModel
                    .getPortfolio(portfolioId, "CCS");
            if (portfolio == null) {
                addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "该投组:" + portfolioId + " 无权限");
                return;
            }
            // Portfolio id and name go on the advice before the sub-accounts are matched.
            oa.setPortfolioId(portfolioId);
            oa.setPortfolioName(portfolio.getName());

            // The portfolio is persisted before the sub-account checks, so a later failure still
            // leaves this event sent.
            e.put(MxDict.FUND_ACCOUNT, portfolio);
            //发送持久化事件给fundid
            es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, e);

            CcsSubFundAccount subAccount = null;
            CcsSubSecAccount subSecAccount = null;

            Map<CcsFundAccount, List<SecAccount>> portfolioAccountMap = this
                    .portfolioAccountModel
                    .getMap(portfolio);

            // A portfolio without an account map fails the row.
            if (portfolioAccountMap == null) {
                addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "使用投组:" + portfolio + " 下单,未找到投组下账号");
                return;
            }

            // Same first-match rule as newOrderSingle: first fund sub-account whose invest id
            // equals fund_acct.
            for (CcsFundAccount ccsFundAccount : portfolioAccountMap.keySet()) {
                if (investorId.equals(ccsFundAccount.getInvestId())) {
                    subAccount = CcsSubFundAccount.class.cast(ccsFundAccount);
                    break;
                }
            }

            if (subAccount != null) {
                List<SecAccount> list = portfolioAccountMap.get(subAccount);
                if (list != null) {
                    for (SecAccount sa : list) {
                        if (investorSecId.equals(sa.getInverstorSecId())) {
                            subSecAccount = CcsSubSecAccount.class.cast(sa);
                            break;
                        }
                    }
                }
            }

            // Both the fund sub-account and its securities sub-account are required.
            if (subAccount == null
                    || subSecAccount == null) {
                addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "使用投组:" + portfolioId + " 下单,未找到投组下二级账号");
                return;
            }

            // The leg carries the sub-account id, investor, parent and parent sub-account ids and
            // the securities sub-account id; the workflow is looked up by portfolio id.
            accntSec.setAccntId(subAccount.getSubAccntId());
            accntSec.setInvestorId(subAccount.getInvestId());
            accntSec.setParentId(subAccount.getParentId());
            accntSec.setSubParentId(subAccount.getParentSubAccntId());
            accntSec.setSecAccntId(subSecAccount.getSubSecAccntId());
            workflow = this.instrAccModel.getWorkflow(portfolioId);
        } else {
            CcsFundAccount fundAcc = this.map.getFundAcc(investorId);
            SecAccount secAcc = this.map.getSecAcc(investorSecId, market);

            if (fundAcc == null) {
                // addSingleAdviceCheckErrMsg does not set the event code, so -1 is set here before
                // calling it.
                e.setCode(-1);
                addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "资金账户:" + investorId + " 无权限或者登录失败");
                return;
            }
            // Without a portfolio the leg's account id is the fund account's external id and no
            // sub-parent id is set.
            accntSec.setAccntId(fundAcc.getExtAccntId());
            accntSec.setInvestorId(fundAcc.getInvestId());
            accntSec.setParentId(fundAcc.getParentId());
            e.put(MxDict.FUND_ACCOUNT, fundAcc);
            //发送持久化事件给fundid
            es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, e);

            if (secAcc == null) {
                e.setCode(-1);
                addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "证券账户:" + investorSecId + " 无权限");
                return;
            }
            accntSec.setSecAccntId(secAcc.getExtSecAccntId());
            // Product id comes from the cached account of the fund account's parent, and the
            // workflow is looked up by that parent id.
            oa.setProductId(this.accountService.getAccountFromCache(fundAcc.getParentId()).getProductId());
            workflow = this.instrAccModel.getWorkflow(fundAcc.getParentId());
        }

        this.instrAccModel.getActiveAccMap("");
        // No workflow for the portfolio or parent means the row fails before the workflow steps
        // are read.
        if (workflow == null) {
            addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "此账号没有配置指令流模板");
            return;
        }
        List<AccntStepAttribute> stepList = workflow.getSteps();

        // Only the step with id 1 is used: its instruct type raw value 2 or 1 becomes the panel
        // type, any other value leaves it unset, and its flow and step attribute ids are copied.
        if (stepList != null && !stepList.isEmpty()) {
            for (AccntStepAttribute step : stepList) {
                if (1 == step.getStepId()) {
                    if ("2".equals(step.getInstructType().getRaw())) {
                        oa.setInstructionPanelType("2");
                    } else if ("1".equals(step.getInstructType().getRaw())) {
                        oa.setInstructionPanelType("1");
                    }
                    oa.setFlowAttriId(step.getFlowAttriId());
                    oa.setStepAttrId(step.getStepAttriId());
                    break;
                }
            }
        }
        // The same quantity goes on the account leg and on the advice.
        accntSec.setOrderQty(count);
        accntSec.setMarket(item.getMarket());
        accntSecList.add(accntSec);
        oa.setAccSecInfoList(accntSecList);
        oa.setOrderQty(count);
        //债券金额单位调整
        if (item.getType().equals("REPO")) {
            oa.setAmount(count * getParValue(item.getMarket()));
        } else {
            int convert = 1;
            if("XSHG".equals(item.getMarket()) && "BOND".equals(item.getType())) {
                convert = 10;
            }
            oa.setAmount(price * count * convert);
        }

        logger.info("[" + uuid + "]" + "开始调用后台接口，下单笔委托: " + e.entrySet());
        long startTime =  e.getLong("file.manipulate.record.start.time");
        logger.info("[" + uuid + "]" + "从开始到下单耗时: " + (System.currentTimeMillis() - startTime));
        InstructionSubmitResult submit = null;
        String instructionId = "";
        // submit() returns the instruction id. On MException the reply is filled with the failure
        // text and an empty INSTRUCTION_ID, since the assignment was not reached, and the
        // exception is rethrown to the caller.
        try {
            submit = oa.submit();
            instructionId = submit.getInstructionId();
        } catch (MException me) {
            //设置发送给前端的数据
            e.put("topic", "response_new_single_advice");
            e.put("error_code", "-1");
            e.put("erroe_msg", "下达单笔指令失败");
            e.put("INSTRUCTION_ID", instructionId);
            e.put("invest_id", investorId);
            e.put("client_seq", oriClientSeq);
            throw me;
        }
        logger.info("文件单指令下达完成，id：" + submit.getInstructionId());

        //设置发送给前端的数据
        e.put("error_code", "1");
        e.put("erroe_msg", "下达单笔指令成功");
        e.put("INSTRUCTION_ID", instructionId);
        e.put("invest_id", investorId);
        e.put("client_seq", oriClientSeq);
        e.put("topic", "response_new_single_advice");
        e.setOK();
    }

    /**
     * 下达单笔指令校验出错信息设置
     * @param e
     * @param investorId
     * @param client_seq
     * @param errMsg
     */
    private void addSingleAdviceCheckErrMsg(MEvent e, String investorId, String client_seq, String errMsg) {
        //设置发送给前端的数据
        e.put("error_code", "-1");
        // Fills the response_new_single_advice reply with error_code -1 and errMsg, and logs the
        // same text with code -1 through sendErrMsgLog. It leaves the event's own code unchanged,
        // so callers that need a failed code set it themselves.
        e.put("erroe_msg", errMsg);
        e.put("invest_id", investorId);
        e.put("client_seq", client_seq);
        e.put("topic", "response_new_single_advice");

        sendErrMsgLog(-1, errMsg);
    }

    /**
     * 下达批量指令校验出错信息设置
     * @param e
     * @param investorId
     * @param clListId
     * @param errMsg
     */
    private void addBasketAdviceCheckErrMsg(MEvent e, String investorId, String clListId, String errMsg) {
        //设置发送给前端的数据
        e.put("error_code", "-1");
        // Basket counterpart of addSingleAdviceCheckErrMsg: same -1 code and log, but it carries
        // cl_list_id and the response_new_basket_advice topic, and it also leaves the event code
        // unchanged.
        e.put("erroe_msg", errMsg);
        e.put("invest_id", investorId);
        e.put("cl_list_id", clListId);
        e.put("topic", "response_new_basket_advice");

        sendErrMsgLog(-1, errMsg);
    }

    /**
     * 各市场各交易业务类型的价格类型转换
     * @param price
     * @param ordType
     * @param oa
     */
    private void buildPriceType(double price, String ordType, OrderAdvice oa) {
        // Maps Bsflag to order fields. 01/02 use order type 50 with price limit 2, 0C/0D price
        // limit 3, 0E 4, 0F 1, and 0A/0B use order type 99 with price limit 1; all of these carry
        // the file price. The remaining cases use order type 49 with a market price limit code,
        // max levels and tif, and set no price. An unlisted code leaves the advice unchanged.
        switch (ordType) {
            case "01":
            case "02":
                oa.setOrdType(50);
                oa.setPriceLimit(Integer.valueOf("2"));
                oa.setPrice(price);
                break;
            case "0A":
            case "0B":
                oa.setOrdType(99);
                oa.setPriceLimit(Integer.valueOf("1"));
                oa.setPrice(price);
                break;
            case "0C":
            case "0D":
                oa.setOrdType(50);
                oa.setPriceLimit(Integer.valueOf("3"));
                oa.setPrice(price);
                break;
            case "0E":
                oa.setOrdType(50);
                oa.setPriceLimit(Integer.valueOf("4"));
                oa.setPrice(price);
                break;
            case "0F":
                oa.setOrdType(50);
                oa.setPriceLimit(Integer.valueOf("1"));
                oa.setPrice(price);
                break;
            // These two pairs are the four codes in STAR_SPEC_MARKET_TYPE, so newInstruction
            // reaches them only for 688 codes.
            case "0u":
            case "0w":
                oa.setOrdType(49);
                oa.setMarketPriceLimit("SH4");
                oa.setMaxLevels(0);
                oa.setTif(48);
                break;
            case "0t":
            case "0v":
                oa.setOrdType(49);
                oa.setMarketPriceLimit("SH3");
                oa.setMaxLevels(1);
                oa.setTif(48);
                break;
            // The remaining market cases differ only in their limit code, max levels and tif
            // values.
            case "0i":
            case "0l":
                oa.setOrdType(49);
                oa.setMarketPriceLimit("SZ5");
                oa.setMaxLevels(0);
                oa.setTif(52);
                break;
            case "0h":
            case "0k":
                oa.setOrdType(49);
                oa.setMarketPriceLimit("SZ3");
                oa.setMaxLevels(0);
                oa.setTif(51);
                break;
            case "0g":
            case "0j":
                oa.setOrdType(49);
                oa.setMarketPriceLimit("SZ4");
                oa.setMaxLevels(5);
                oa.setTif(51);
                break;
            case "0X":
            case "0Z":
                oa.setOrdType(49);
                oa.setMarketPriceLimit("SZ1");
                oa.setMaxLevels(1);
                oa.setTif(48);
                break;
            case "0U":
            case "0W":
                oa.setOrdType(49);
                oa.setMarketPriceLimit("SH1");
                oa.setMaxLevels(5);
                oa.setTif(48);
                break;
            case "0T":
            case "0V":
                oa.setOrdType(49);
                oa.setMarketPriceLimit("SH2");
                oa.setMaxLevels(5);
                oa.setTif(51);
                break;
            case "0@":
            case "0Y":
                oa.setOrdType(49);
                oa.setMarketPriceLimit("SZ2");
                oa.setMaxLevels(0);
                oa.setTif(48);
                break;
        }
    }

    /**
     * 科创板独有的市价类型.
     */
    private final Set<String> STAR_SPEC_MARKET_TYPE = new HashSet<String>() {
        {
            // Double-brace initialisation: an anonymous HashSet subclass filled in its instance
            // initialiser with the four codes that checkMarketType tests.
            add("0t");
            add("0v");
            add("0u");
            add("0w");
        }
    };

    /**
     * 是否为科创板独有的市价类型.
     *
     * @param ordType
     * @return
     */
    private boolean checkMarketType(final String ordType) {
        // True only for the four STAR-only codes; HashSet.contains accepts null and returns false
        // for it.
        return STAR_SPEC_MARKET_TYPE.contains(ordType);
    }

    protected Message message = null;
    /**
     * Instrument builder kept on the singleton and reused by cancelOrderSingle. Each cancel sets
     * applId, market group and market on this same builder before attaching it to its request.
     */
    protected PComponent.Instrument.Builder inst = PComponent.Instrument.newBuilder();

    /**
     * Standalone entry point: turns a string of backslash-plus-three-octal-digit escapes back into
     * bytes, then prints them decoded as UTF-8.
     */
    public static void main(String[] args) {
        String ss = "\\347\\263\\273\\347\\273\\237\\346\\255\\243\\345\\234\\250\\346\\270\\205\\347\\256\\227!";
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(ss.getBytes());
        int read = -1;
        byte[] byte3 = new byte[3];
        // Byte 92 is the backslash; the three bytes after it are read as one octal number and
        // written as a single byte, while every other byte is copied unchanged.
        while ((read = inputStream.read()) > -1) {
            if (read == 92) {
                try {
                    inputStream.read(byte3);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outputStream.write(Integer.parseInt(new String(byte3), 8));
            } else {
                outputStream.write(read);
            }
        }
        String decodeMessage = null;
        try {
            // The collected bytes are decoded as UTF-8; the checked exception path leaves the
            // printed value null.
            decodeMessage = new String(outputStream.toByteArray(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            decodeMessage = null;
        }
        System.out.println(decodeMessage);
    }

    /**
     * 文件撤单.
     *
     * @param e
     * @throws MException
     */
    public void cancelOrderSingle(MEvent e) throws MException {
        // entrust_no is the back-end order id to cancel, and client_seq is the file's own id for
        // the original order.
        String investorId = e.getStr("fund_acct");
        String orderId = e.getStr("entrust_no");
        String client_seq = e.getStr("client_seq");
        PMessage.OrderCancelRequest.Builder builder = PMessage.OrderCancelRequest.newBuilder();
        builder.setOpUser(apiBase.getOpUser());
        builder.setOrderId(orderId);
        // Both the original and the new client id are set to file|investorId|client_seq, matching
        // the id newOrderSingle submitted.
        client_seq = "file|" + investorId + "|" + client_seq;
        builder.setOrigClOrdId(client_seq);
        builder.setClOrdId(client_seq);
        // The shared inst builder gets application id 010 and group CCS; the market defaults to
        // XSHG when the mapped market is empty.
        inst.setApplId("010");
        inst.setMarketGroup("CCS");
        String market = ConvertUtils.getMarket(e.getStr("market_code"));
        inst.setMarket(StringUtils.isEmpty(market) ? "XSHG" : market);

        // The portfolio branch only resolves the fund sub-account; a cancel needs no securities
        // account.
        String portfolioId = e.getStr("portfolio_id");
        if (!StringUtils.isEmpty(portfolioId)) {
            Portfolio portfolio = this
                    .portfolioAccountModel
                    .getPortfolio(portfolioId, "CCS");
            // Each validation failure here logs to MESSAGE_LOG, sets code -1 and fills the
            // response_entrust_cancel_confirm reply itself rather than through a helper.
            if (portfolio == null) {
                MEvent event = new MEvent();
                event.setDesc("投资组合:" + portfolioId + " 未获取到");
                es.postEvent(MxTopic.MESSAGE_LOG, event);

                e.setCode(-1);
                //设置发送给前端的数据
                e.put("error_code", "-1");
                e.put("erroe_msg", "投资组合:" + portfolio + " 未获取到");
                e.put("invest_id", investorId);
                e.put("order_id", orderId);
                e.put("topic", "response_entrust_cancel_confirm");
                return;
            }
            // The portfolio is persisted before the sub-account checks.
            e.put(MxDict.FUND_ACCOUNT, portfolio);
            //发送持久化事件给fundid
            es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, e);

            CcsSubFundAccount subAccount = null;

            Map<CcsFundAccount, List<SecAccount>> portfolioAccountMap = this
                    .portfolioAccountModel
                    .getMap(portfolio);

            if (portfolioAccountMap == null) {
                MEvent event = new MEvent();
                event.setDesc("投资组合:" + portfolioId + " 下未获取到账号");
                es.postEvent(MxTopic.MESSAGE_LOG, event);

                e.setCode(-1);
                //设置发送给前端的数据
                e.put("error_code", "-1");
                e.put("erroe_msg", "投资组合:" + portfolio + " 下未获取到账号");
                e.put("invest_id", investorId);
                e.put("order_id", orderId);
                e.put("topic", "response_entrust_cancel_confirm");
                return;
            }

            // The first fund sub-account whose invest id equals fund_acct supplies the external
            // account id for the cancel.
            for (CcsFundAccount ccsFundAccount : portfolioAccountMap.keySet()) {
                if (investorId.equals(ccsFundAccount.getInvestId())) {
                    subAccount = CcsSubFundAccount.class.cast(ccsFundAccount);
                    break;
                }
            }

            if (subAccount == null) {
                MEvent event = new MEvent();
                event.setDesc("资金账号:" + investorId + " 未关联该投组");
                es.postEvent(MxTopic.MESSAGE_LOG, event);

                e.setCode(-1);
                //设置发送给前端的数据
                e.put("error_code", "-1");
                e.put("erroe_msg", "资金账号:" + investorId + " 未关联该投组");
                e.put("invest_id", investorId);
                e.put("order_id", orderId);
                e.put("topic", "response_entrust_cancel_confirm");
                return;
            }


            builder.setExtAccntId(subAccount.getExtAccntId());
        } else {
            // Without a portfolio the fund account from the account map must exist; its external
            // id goes on the request.
            CcsFundAccount fundAcc = map.getFundAcc(investorId);
            if (fundAcc == null) {
                e.setCode(-1);
                //设置发送给前端的数据
                e.put("error_code", "-1");
                e.put("erroe_msg", "资金账户:" + investorId + " 无权限");
                e.put("invest_id", investorId);
                e.put("order_id", orderId);
                e.put("topic", "response_entrust_cancel_confirm");

                MEvent event = new MEvent();
                event.setDesc("资金账户:" + investorId + " 无权限");
                es.postEvent(MxTopic.MESSAGE_LOG, event);
                return;
            }
            builder.setExtAccntId(fundAcc.getExtAccntId());
        }

        // Passing a builder makes protobuf build the instrument at this point, so the cancel
        // copies whatever inst holds now.
        builder.setInstrument(inst);
        // On MException the reply carries the exception's code and message; on success error_code
        // is 1. Neither path calls setOK or setCode.
        try {
            cancelApi.submit(builder.build());
        } catch (MException e2) {
            //设置发送给前端的数据
            e.put("error_code", String.valueOf(e2.getCode()));
            e.put("erroe_msg", e2.getMessage());
            e.put("invest_id", investorId);
            e.put("order_id", orderId);
            e.put("topic", "response_entrust_cancel_confirm");
            return;
        }
        //设置发送给前端的数据
        e.put("error_code", "1");
        e.put("erroe_msg", "请求成功");
        e.put("invest_id", investorId);
        e.put("order_id", orderId);
        e.put("topic", "response_entrust_cancel_confirm");

    }

    /**
     * 文件批量委托.
     *
     * @param event
     * @throws MException
     */
    @SuppressWarnings("unchecked")
    public void batchEntrust(MEvent event) throws MException {
        //获取批量委托的事件，区别于批量指令
        List<MEvent> batchlist = event.children.stream().filter(val -> val.getFunctionCode() == TranCode.BATCH_ENTRUST).collect(Collectors.toList());
        // These sets enforce one cl_list_id, one portfolio value and, for rows without a
        // portfolio, one fund account per file. Each rule is checked as rows are added, so the
        // first row that breaks a rule stops the whole file.
        HashSet<String> clListIds = new HashSet<>();
        HashSet<String> accounts = new HashSet<>();
        HashSet<String> portfolioIds = new HashSet<>();

        // After the loop clistId holds the last row's prefixed list id, which is passed to
        // batchEn.submit.
        String clistId = "";
        String uuid = event.getStr("file.manipulate.record.uuid");
        logger.error("批量下单开始,size:" + batchlist.size() + " uuid:" + uuid);

        List<BasketTradeItem> tradeItems = new ArrayList<>();
        for (MEvent mEvent : batchlist) {
            // Each child row is marked -1; nothing later in this method sets a child's code to OK.
            mEvent.setCode(-1);
            String investorId = mEvent.getStr("fund_acct");
            String investorSecId = mEvent.getStr("holder_acc_no");
            String clOrderId = mEvent.getStr("cl_order_id");

            // The raw cl_list_id is copied onto the parent for the reply, then prefixed for
            // comparison and submission.
            clistId = mEvent.getStr("cl_list_id");
            event.put("cl_list_id", new String(clistId));
            clistId = "file|" + investorId + "|" + clistId;

            clListIds.add(clistId);
            //一个批量单文件只允许下一个自定义批次号的批量单
            if (clListIds.size() > 1) {
                // Prefixed ids differ when either the list id or the investor differs. Example:
                // rows (A1, L1) and (A1, L2) give file|A1|L1 and file|A1|L2, so the set reaches
                // size 2 and the second row fails the file.
                this.checkBatchEntrustError(event, investorId,
                        "批量委托失败  一个批量单文件只允许下一个自定义批次号的批量单");
                this.sendErrMsgLog(-1, "一个批量单文件只允许下一个自定义批次号的批量单");
                return;
            }

            String market = ConvertUtils.getMarket(mEvent.getStr("market_code"));
            String securityId = mEvent.getStr("sec_code");
            // A row whose security has no reference item fails the whole file.
            RefItem refItem = this.refMng.getItem(market, securityId);
            if (refItem == null) {
                this.checkBatchEntrustError(event, investorId, "批量委托失败:securityId:" + securityId + ",market:" + market + ",未获取到静态行情");
                this.sendErrMsgLog(-1, "批量委托失败:securityId:" + securityId + ",market:" + market + ",未获取到静态行情");
                return;
            }

            String portfolio = mEvent.getStr("portfolio_id");
            // The portfolio value is added even when it is empty, so a file mixing rows with and
            // without a portfolio counts two values and fails.
            portfolioIds.add(portfolio);
            //一个批量单文件只允许下一个投组的批量单
            if (portfolioIds.size() > 1) {
                this.checkBatchEntrustError(event, investorId, "批量委托失败  一个批量单文件只允许下一个投组的批量单");
                this.sendErrMsgLog(-1, "一个批量单文件只允许下一个投组的批量单");
                return;
            }


            BasketTradeItem item = new BasketTradeItem();
            BasketItem bi = new BasketItem();
            bi.setSecurityId(securityId);
            bi.setSecurityName(refItem.getName());
            bi.getMarket().setRaw(market);
            bi.setSecurityType(refItem.getType());
            bi.setRefItem(refItem);
            item.setItem(bi);
            clOrderId = "file|" + investorId + "|" + clOrderId;
            item.setClOrderId(clOrderId);
            // Bsflag 01 fills the buy price and count with trade flag 49, and 02 fills the sell
            // side with 50. Any other value leaves both unset, yet the item is still added with
            // its target count.
            if (mEvent.getStr("Bsflag", "").equals("01")) {
                item.getBsTrade().setRaw("49");
                item.setBuyPrice(mEvent.getDouble("price"));
                item.setBuyCount(mEvent.getInt("count"));
            } else if (mEvent.getStr("Bsflag", "").equals("02")) {
                item.getBsTrade().setRaw("50");
                item.setSellPrice(mEvent.getDouble("price"));
                item.setSellCount(mEvent.getInt("count"));
            }

            item.setTargetCount(mEvent.getLong("count"));


            // Portfolio rows store the portfolio on the parent event and send that parent on
            // SAVE_ORDER_FUNDID once per row.
            if (!StringUtils.isEmpty(portfolio)) {
                Portfolio p = this.portfolioAccountModel.getPortfolio(portfolio, "CCS");
                if (p == null) {
                    this.checkBatchEntrustError(event, "", "该投组:" + portfolio + " 无权限");
                    this.sendErrMsgLog(-1, "该投组:" + portfolio + " 无权限");
                    return;
                }
                event.put(MxDict.FUND_ACCOUNT, p);
                //发送持久化事件给fundid
                es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, event);
                CcsSubFundAccount subAccount = null;
                CcsSubSecAccount subSecAccount = null;

                Map<CcsFundAccount, List<SecAccount>> portfolioAccountMap = this
                        .portfolioAccountModel
                        .getMap(portfolio);

                if (portfolioAccountMap == null) {
                    this.checkBatchEntrustError(event, "", "使用投组:" + portfolio + " 下单,未找到投组下账号");
                    this.sendErrMsgLog(-1, "使用投组:" + portfolio + " 下单,未找到投组下账号");
                    return;
                }

                // Same first-match rules as the single-order path: fund sub-account by invest id,
                // then securities sub-account by holder id.
                for (CcsFundAccount ccsFundAccount : portfolioAccountMap.keySet()) {

                    if (investorId.equals(ccsFundAccount.getInvestId())) {
                        subAccount = CcsSubFundAccount.class.cast(ccsFundAccount);
                        break;
                    }

                }

                if (subAccount != null) {
                    List<SecAccount> list = portfolioAccountMap.get(subAccount);
                    if (list != null) {
                        for (SecAccount sa : list) {

                            if (investorSecId.equals(sa.getInverstorSecId())) {
                                subSecAccount = CcsSubSecAccount.class.cast(sa);
                                break;
                            }
                        }
                    }
                }

                if (subAccount == null
                        || subSecAccount == null) {
                    this.checkBatchEntrustError(event, "", "使用投组:" + portfolio + " 下单,未找到投组下二级账号");
                    this.sendErrMsgLog(-1, "使用投组:" + portfolio + " 下单,未找到投组下二级账号");
                    return;
                }
                // Portfolio items carry the matched sub-accounts as their fund and securities
                // accounts.
                item.setAcc(subAccount);
                item.setSecAcc(subSecAccount);
            } else {
                // Rows without a portfolio use the account map; a missing fund account fails the
                // file.
                CcsFundAccount fundAcc = this.map.getFundAcc(investorId);
                SecAccount secAcc = this.map.getSecAcc(investorSecId, market);
                if (fundAcc == null) {
                    this.checkBatchEntrustError(event, investorId, "资金账户:" + investorId + " 无权限或者登录失败");
                    this.sendErrMsgLog(-1, "资金账户:" + investorId + " 无权限或者登录失败");
                    return;
                }
                item.setAcc(fundAcc);

                // The fund account is persisted on a fresh event before the one-account rule is
                // checked, so a second account is sent before the file is rejected.
                accounts.add(investorId);
                MEvent eventAcc = new MEvent();
                eventAcc.put(MxDict.FUND_ACCOUNT, fundAcc);
                //发送持久化事件给fundid
                es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, eventAcc);
                //一个批量单文件只允许下一个资金账号的批量单
                if (accounts.size() > 1) {
                    this.checkBatchEntrustError(event, investorId, "一个批量单文件只允许下一个资金账号的批量单");
                    this.sendErrMsgLog(-1, "一个批量单文件只允许下一个资金账号的批量单");
                    return;
                }

                if (secAcc == null) {
                    this.checkBatchEntrustError(event, investorId, "证券账户:" + investorSecId + " 无权限");
                    this.sendErrMsgLog(-1, "证券账户:" + investorSecId + " 无权限");
                    return;
                }
                item.setSecAcc(secAcc);
            }
            tradeItems.add(item);
        }
        // Every failing row returns from the method, so this empty case arises only when no
        // BATCH_ENTRUST children were found.
        if (tradeItems.size() == 0) {
            this.checkBatchEntrustError(event, "", "无校验通过的批量单");
            this.sendErrMsgLog(-1, "无校验通过的批量单");
            return;
        }
        Basket basket = new Basket();
        basket.setName("文件批量单");
        // The basket is submitted with a null first argument, the collected items, a basket named
        // for file batches and the last prefixed list id. setOK follows as soon as submit returns,
        // whatever ids succeeded; an exception from submit propagates.
        BasketSubmitResult submit = this.batchEn.submit(null, tradeItems, basket, clistId);
        logger.info("批量下单完成,笔数：" + tradeItems.size());
        event.setOK();

        List<String> successedIds = submit.getSuccessedIds();
        // With no successful list ids the reply is a failure with an empty basket_orders map;
        // otherwise the created basket orders are queried by list id and returned under
        // basket_orders.
        if (successedIds.isEmpty()) {
            //设置发送给前端的数据
            event.put("list_id", "");
            event.put("list_leg_id", "");
            event.put("invest_id", "");
            event.put("sec_code", "");
            event.put("cl_list_id", "");
            event.put("error_code", "-1");
            event.put("erroe_msg", "批量委托失败");
            event.put("cl_order_id", "");
            event.put("topic", "response_batch_entrust_confirm");
            ConcurrentHashMap<BasketCcsOrder, List<BasketCcsOrder>> concurrentHashMap = new ConcurrentHashMap<>();
            event.put("basket_orders", concurrentHashMap);
        } else {
            Map<BasketCcsOrder, List<BasketCcsOrder>> map = this.bsktOrderModel.synQueryByListIds(successedIds);
            event.put("basket_orders", map);
            // The set holds at most one value here, since a second value returns earlier, so this
            // loop puts that single portfolio value, which may be empty.
            if(!portfolioIds.isEmpty())
                for (String pId: portfolioIds)
                {
                    event.put("portfolio_id", pId);
                }
        }
    }

    /**
     * 文件批量单委托.
     *
     * @param event
     * @throws MException
     */
    @SuppressWarnings("unchecked")
    public void batchOrder(MEvent event) throws MException {
        //获取批量单的事件，区别于批量指令
        List<MEvent> batchlist = event.children.stream().
                filter(val -> val.getFunctionCode() == TranCode.BATCH_ORDER).collect(Collectors.toList());
        // The first pass only checks rules across the file: one prefixed cl_list_id, one portfolio
        // among rows that name one, and one fund account among rows that do not. Unlike
        // batchEntrust, an empty portfolio_id is not counted as a portfolio value here.
        HashSet<String> clListIds = new HashSet<>();
        HashSet<String> accounts = new HashSet<>();
        HashSet<String> portfolioIds = new HashSet<>();

        String clistId = "";
        String uuid = event.getStr("file.manipulate.record.uuid");


        // investId ends as the last row's fund_acct and is returned in the reply.
        String investId = "";
        for (MEvent mEvent : batchlist) {
            // Each child row is marked -1 up front; rows are not marked OK later in this class.
            mEvent.setCode(-1);
            String investorId = mEvent.getStr("fund_acct");
            investId = investorId;
            clistId = mEvent.getStr("cl_list_id");
            event.put("cl_list_id", new String(clistId));
            clistId = "file|" + investorId + "|" + clistId;

            clListIds.add(clistId);

            String portfolio = mEvent.getStr("portfolio_id");
            if (!StringUtils.isEmpty(portfolio)) {
                portfolioIds.add(portfolio);
            } else {
                accounts.add(investorId);
            }

            //一个批量单文件只允许下一个自定义批次号的批量单
            if (clListIds.size() > 1) {
                this.checkBatchOrderError(event, investorId, "批量委托失败  一个批量单文件只允许下一个自定义批次号的批量单");
                this.sendErrMsgLog(-1, "一个批量单文件只允许下一个自定义批次号的批量单");
                return;
            }


            //一个批量单文件只允许下一个投组的批量单
            if (portfolioIds.size() > 1) {
                this.checkBatchOrderError(event, investorId, "批量委托失败  一个批量单文件只允许下一个投组的批量单");
                this.sendErrMsgLog(-1, "一个批量单文件只允许下一个投组的批量单");
                return;
            }

            if (accounts.size() > 1) {
                this.checkBatchOrderError(event, investorId, "一个批量单文件只允许下一个资金账号的批量单");
                this.sendErrMsgLog(-1, "一个批量单文件只允许下一个资金账号的批量单");
                return;
            }
        }

        // An empty file is rejected only after the loop, which did nothing for it.
        if (batchlist.size() == 0) {
            this.checkBatchOrderError(event, "", "无校验通过的批量单");
            this.sendErrMsgLog(-1, "无校验通过的批量单");
            return;
        }

        logger.error("批量委托下单开始,size:" + batchlist.size() + " uuid:" + uuid);
        // The rows are split into pages by ListUtils.split with size 30, and the latch is sized to
        // the page count so await returns once every page task has finished.
        List<List<MEvent>>  pageList= ListUtils.split(batchlist, 30);
        CountDownLatch cdl = new CountDownLatch(pageList.size());
        AtomicInteger successCount = new AtomicInteger(0);
        AtomicInteger failedCount = new AtomicInteger(0);
        for (List<MEvent> inse : pageList) {
            // Each page task adds its full page size to successCount when batchOrderByPage returns
            // and to failedCount when it throws. A page that skips rows, or returns early after
            // recording an error on the parent event, still counts as success.
            fixedPool.execute(() -> {
                try {
                    this.batchOrderByPage(event, inse);
                    successCount.getAndAdd(inse.size());
                } catch (MException | Exception ee) {
                    failedCount.getAndAdd(inse.size());
                    logger.error("新批量委托出错", ee);
                } finally {
                    cdl.countDown();
                }
            });
        }
        try {
            // An interrupt restores the thread's interrupt flag and the reply is built without
            // waiting for the remaining pages.
            cdl.await();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        logger.info("新批量委托下单完成~~~~~~~~~~~~~");
        // setOK is called whatever happened; failure shows only in error_code and erroe_msg, which
        // report the rows in pages that threw, e.g. one failed page of 30 rows gives 30.
        event.setOK();
        event.put("topic", "response_batch_order_confirm");
        if (failedCount.get() > 0) {
            //设置发送给前端的数据
            event.put("list_id", "");
            event.put("list_leg_id", "");
            event.put("invest_id", investId);
            event.put("sec_code", "");
            event.put("cl_list_id", "");
            event.put("error_code", "-1");
            event.put("erroe_msg", "批量委托失败" + failedCount.get() + "笔");
            event.put("cl_order_id", "");
            event.put("topic", "response_batch_order_confirm");
            ConcurrentHashMap<BasketCcsOrder, List<BasketCcsOrder>> concurrentHashMap = new ConcurrentHashMap<>();
            event.put("basket_orders", concurrentHashMap);
        } else {
            // The success reply carries an empty basket_orders map, since the batch path does not
            // query created orders.
            ConcurrentHashMap<BasketCcsOrder, List<BasketCcsOrder>> concurrentHashMap = new ConcurrentHashMap<>();
            event.put("basket_orders", concurrentHashMap);
            event.put("error_code", "1");
            event.put("invest_id", investId);
            event.put("erroe_msg", "批量委托提交成功");
        }
    }

    /**
     * Counter shared across pages; each batch request takes the next value as its extAccntId
     * string, so the first request sends 1 and the second 2.
     */
    private AtomicInteger count = new AtomicInteger(0);

    /**
     * Builds one NewOrderBatchRequest from a page and submits it with apiOrder.batchSubmit. Rows
     * without a reference item, or whose securities account belongs to another fund account, are
     * skipped with a log message. A portfolio or account failure writes a batch error onto the
     * parent event and returns without submitting any row of the page.
     */
    void batchOrderByPage(MEvent  event,  List<MEvent> orders) throws MException {
        PMessage.NewOrderBatchRequest.Builder nob = PMessage.NewOrderBatchRequest.newBuilder();
        PComponent.Instrument.Builder pi = PComponent.Instrument.newBuilder();
        // One random UUID per page, set as the batch id on every order in that page.
        String reqUuid = UUID.randomUUID().toString();
        // The request-level instrument carries only the market group CCS.
        pi.setMarketGroup("CCS");
        nob.setInstrument(pi.build());
        nob.setExtAccntId(String.valueOf(this.count.incrementAndGet()));
        nob.setOpUser(apiBase.getOpUser());
        for (MEvent mEvent : orders) {
            mEvent.setCode(-1);
            String investorId = mEvent.getStr("fund_acct");
            String investorSecId = mEvent.getStr("holder_acc_no");
            String clOrderId = mEvent.getStr("cl_order_id");
            String market = ConvertUtils.getMarket(mEvent.getStr("market_code"));
            double price = mEvent.getDouble("price");
            int count = mEvent.getInt("count");
            int bstype = ConvertUtils.getBsFlag(mEvent.getStr("Bsflag"));
            String secCode = mEvent.getStr("sec_code");
            RefItem refItem = this.refMng.getItem(market, secCode);
            // A missing reference item skips just this row; the rest of the page continues.
            if (refItem == null) {
                this.sendErrMsgLog(-1, "批量委托失败:securityId:" + secCode + ",market:" + market + ",未获取到静态行情");
                continue;
            }
            String portfolio = mEvent.getStr("portfolio_id");
            clOrderId = "file|" + investorId + "|" + clOrderId;

            CcsFundAccount fundAcc = null;
            SecAccount secAcc = null;

            CcsSubFundAccount subAccount = null;
            CcsSubSecAccount subSecAccount = null;

            // Portfolio rows store the portfolio on the parent event and send that parent on
            // SAVE_ORDER_FUNDID for each row.
            if (!StringUtils.isEmpty(portfolio)) {
                Portfolio p = this.portfolioAccountModel.getPortfolio(portfolio, "CCS");
                if (p == null) {
                    this.checkBatchOrderError(event, "", "该投组:" + portfolio + " 无权限");
                    this.sendErrMsgLog(-1, "该投组:" + portfolio + " 无权限");
                    return;
                }
                event.put(MxDict.FUND_ACCOUNT, p);
                //发送持久化事件给fundid
                es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, event);

                Map<CcsFundAccount, List<SecAccount>> portfolioAccountMap = this
                        .portfolioAccountModel
                        .getMap(portfolio);

                if (portfolioAccountMap == null) {
                    this.checkBatchOrderError(event, "", "使用投组:" + portfolio + " 下单,未找到投组下账号");
                    this.sendErrMsgLog(-1, "使用投组:" + portfolio + " 下单,未找到投组下账号");
                    return;
                }

                for (CcsFundAccount ccsFundAccount : portfolioAccountMap.keySet()) {
                    if (investorId.equals(ccsFundAccount.getInvestId())) {
                        subAccount = CcsSubFundAccount.class.cast(ccsFundAccount);
                        break;
                    }
                }

                if (subAccount != null) {
                    List<SecAccount> list = portfolioAccountMap.get(subAccount);
                    if (list != null) {
                        for (SecAccount sa : list) {

                            if (investorSecId.equals(sa.getInverstorSecId())) {
                                subSecAccount = CcsSubSecAccount.class.cast(sa);
                                break;
                            }
                        }
                    }
                }

                // Both sub-account levels must match, or the whole page stops with a batch error
                // on the parent.
                if (subAccount == null
                        || subSecAccount == null) {
                    this.checkBatchOrderError(event, "", "使用投组:" + portfolio + " 下单,未找到投组下二级账号");
                    this.sendErrMsgLog(-1, "使用投组:" + portfolio + " 下单,未找到投组下二级账号");
                    return;
                }

            } else {
                // Rows without a portfolio need both accounts from the map; the fund account is
                // persisted on its own event before the securities account is checked.
                fundAcc = this.map.getFundAcc(investorId);
                secAcc = this.map.getSecAcc(investorSecId, market);
                if (fundAcc == null) {
                    this.checkBatchOrderError(event, investorId, "资金账户:" + investorId + " 无权限或者登录失败");
                    this.sendErrMsgLog(-1, "资金账户:" + investorId + " 无权限或者登录失败");
                    return;
                }

                MEvent eventAcc = new MEvent();
                eventAcc.put(MxDict.FUND_ACCOUNT, fundAcc);
                //发送持久化事件给fundid
                es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, eventAcc);

                if (secAcc == null) {
                    this.checkBatchOrderError(event, investorId, "证券账户:" + investorSecId + " 无权限");
                    this.sendErrMsgLog(-1, "证券账户:" + investorSecId + " 无权限");
                    return;
                }
            }

            PComponent.Instrument.Builder builderI = PComponent.Instrument.newBuilder();
            builderI.setSecurityId(secCode);
            builderI.setMarket(market);
            if(refItem != null)
                builderI.setSecurityType(refItem.getType());
            // 688 codes on XSHG get application id 700, items flagged by refItem.isGem() get GEM,
            // and all others get 010.
            if("XSHG".equals(market) && secCode.startsWith("688")) {
                builderI.setApplId("700");
            } else if(refItem != null && refItem.isGem()) {
                builderI.setApplId("GEM");
            } else {
                builderI.setApplId("010");
            }
            builderI.setMarketGroup("CCS");
            PComponent.Instrument instrument = builderI.build();

            PMessage.NewOrderSingle.Builder builderO = PMessage.NewOrderSingle.newBuilder();
            builderO.setInstrument(instrument);
            // Each order is a fixed type 50 order with the mapped side, quantity, price and the op
            // user.
            builderO.setOrdTypeValue(50);
            builderO.setSideValue(bstype);
            builderO.setOpUser(apiBase.getOpUser());
            builderO.setOrderQty(count);
            builderO.setPrice(price);

            // Every order in a batch carries an execution mode with id 999.
            PComponent.ExecMode.Builder eb = PComponent.ExecMode.newBuilder();
            eb.setEmId(999);
            builderO.setExecMode(eb.build());

            // The order's client id is file|investorId|cl_order_id, built above.
            builderO.setClOrdId(clOrderId);

            // Portfolio rows carry the portfolio id and both sub-account ids; other rows carry the
            // fund and securities external ids.
            if (!StringUtils.isEmpty(portfolio)) {
                builderO.setSubAccntId(subAccount.getSubAccntId());
                builderO.setSubSecAccntId(subSecAccount.getSubSecAccntId());

                builderO.setPortfolioId(portfolio);

            } else {
                builderO.setExtAccntId(fundAcc.getExtAccntId());
                builderO.setExtSecAccntId(secAcc.getExtSecAccntId());
            }




            // For rows without a portfolio the securities account's external account id must equal
            // the fund account's; a mismatch skips the row after it has been built.
            if (StringUtils.isEmpty(portfolio) && !secAcc.getExtAccntId().equals(fundAcc.getExtAccntId())) {
                this.sendErrMsgLog(-1, "证券账户:" + investorSecId + "与资金账号:" +investorId+"不匹配");
                continue;
            }

            builderO.setBatchId(reqUuid);
            PMessage.NewOrderSingle newOrd = builderO.build();
            nob.addOrders(newOrd);
        }
        // If every row was skipped nothing is submitted and only a log message is posted.
        if (!nob.getOrdersList().isEmpty()) {
            this.apiOrder.batchSubmit(nob.build());
        } else {
            this.sendErrMsgLog(-1, "没有符合条件的订单委托");
        }
    }

    /**
     * 批量单校验出错信息设置
     * @param event
     * @param investorId
     * @param errorMsg
     */
    private void checkBatchEntrustError(MEvent event, String investorId, String errorMsg) {
        //设置发送给前端的数据
        event.put("list_id", "");
        // Fills the full response_batch_entrust_confirm reply with empty ids, the given investor
        // and message, and an empty basket_orders map, then sets code 999981 and the message as
        // description.
        event.put("list_leg_id", "");
        event.put("invest_id", investorId);
        event.put("sec_code", "");
        event.put("cl_list_id", "");
        event.put("error_code", "-1");
        event.put("erroe_msg", errorMsg);
        event.put("cl_order_id", "");
        event.put("topic", "response_batch_entrust_confirm");
        ConcurrentHashMap<BasketCcsOrder, List<BasketCcsOrder>> concurrentHashMap = new ConcurrentHashMap<>();
        event.put("basket_orders", concurrentHashMap);

        event.setCode(999981);
        event.setDesc(errorMsg);
    }

    /**
     * 批量单校验出错信息设置
     * @param event
     * @param investorId
     * @param errorMsg
     */
    private void checkBatchOrderError(MEvent event, String investorId, String errorMsg) {
        //设置发送给前端的数据
        event.put("invest_id", investorId);
        // Fills the shorter response_batch_order_confirm reply: investor, -1, the message and an
        // empty basket_orders map, with code 999981 and the message as description.
        // batchOrderByPage calls it from pool threads on the shared parent event.
        event.put("error_code", "-1");
        event.put("erroe_msg", errorMsg);
        event.put("topic", "response_batch_order_confirm");
        ConcurrentHashMap<BasketCcsOrder, List<BasketCcsOrder>> concurrentHashMap = new ConcurrentHashMap<>();
        event.put("basket_orders", concurrentHashMap);

        event.setCode(999981);
        event.setDesc(errorMsg);
    }

    /**
     * 文件批量单指令通过批次号整批撤单.
     * @param e
     */
    public void batchCancelByBatchNo(MEvent e) {
        // batch_sno is the list id and batch_leg_sno the leg id; the cancel targets a whole list
        // or a single leg.
        String investorId = e.getStr("fund_acct");
        String uuid = e.getStr("file.manipulate.record.uuid");
        String listId = e.getStr("batch_sno");
        String legId = e.getStr("batch_leg_sno");
        logger.info("[" + uuid + "]" + "开始批次号批量撤单，listId: " + listId + ", legId:" + legId);

        String clOrderId = e.getStr("cl_order_id");
        String clListId = e.getStr("cl_list_id");
        // Only non-empty client ids get the file|investor| prefix, so an absent id stays empty and
        // can select the whole-list path below.
        if (!clOrderId.isEmpty())
            clOrderId = "file|" + investorId + "|" + clOrderId;
        if (!clListId.isEmpty())
            clListId = "file|" + investorId + "|" + clListId;

        // A known fund account is required before any cancel is sent; failure fills the reply and
        // logs to MESSAGE_LOG.
        CcsFundAccount fundAcc = map.getFundAcc(investorId);
        if (fundAcc == null) {
            //设置发送给前端的数据
            e.put("error_code", "-1");
            e.put("erroe_msg", "资金账户:" + investorId + " 无权限或者登录失败");
            e.put("batch_leg_sno", "");
            e.put("batch_sno", listId);
            e.put("cl_order_id", "");
            e.put("topic", "response_batch_entrust__cancel_confirm");

            MEvent me = new MEvent();
            me.setDesc("资金账户:" + investorId + " 无权限或者登录失败");
            es.postEvent(MxTopic.MESSAGE_LOG, me);
            return;
        }

        // The fund account is persisted on a fresh event before the cancel is sent.
        MEvent eventAcc = new MEvent();
        eventAcc.put(MxDict.FUND_ACCOUNT, fundAcc);
        //发送持久化事件给fundid
        es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, eventAcc);

        // With neither a leg id nor a client order id the whole list is cancelled through
        // bsktCancelApi with group CCS and the prefixed client list id; any other combination goes
        // to the leg cancel below.
        if (StringUtils.isEmpty(legId) && StringUtils.isEmpty(clOrderId)) {
            try {
                this.bsktCancelApi
                        .cancelSingleOrder(listId,
                                "CCS",
                                clListId);
            } catch (MException e1) {
                // A failed list cancel returns the exception's code and message and does not call
                // setOK.
                logger.error("批量单撤单失败，batchId:" + listId, e1);
                //设置发送给前端的数据
                e.put("error_code", String.valueOf(e1.getCode()));
                e.put("erroe_msg", e1.getMessage());
                e.put("batch_leg_sno", legId);
                e.put("batch_sno", listId);
                e.put("topic", "response_batch_entrust__cancel_confirm");
                return;
            }

            //设置发送给前端的数据
            e.put("error_code", "1");
            e.put("erroe_msg", "批量撤单请求成功");
            e.put("batch_leg_sno", legId);
            e.put("batch_sno", listId);
            e.put("topic", "response_batch_entrust__cancel_confirm");
            e.setOK();
            return;
        }
        // When only a leg id is given, the list id is its first 12 characters if it is longer than
        // 12, e.g. ABCDEFGHIJKL0001 gives ABCDEFGHIJKL. A leg id of 12 characters or fewer leaves
        // the list id empty.
        if (StringUtils.isEmpty(listId)) {
            if (legId.length() > 12) {
                listId = legId.substring(0, 12);
            }
        }

        // The leg cancel goes out as a one-element list set as the object of a new event on
        // BASKET_CANCEL_ORDER.
        MEvent ev = new MEvent();
        BasketCcsOrder basketCcsOrder = new BasketCcsOrder();
        basketCcsOrder.setListId(listId);
        basketCcsOrder.setLegId(legId);
        basketCcsOrder.setClOrderId(clOrderId);
        basketCcsOrder.setClListId(clListId);
        List<Object> legOrders = new ArrayList<>();
        legOrders.add(basketCcsOrder);

        ev.setObj(legOrders);
        es.sendEvent(MxDict.BASKET_CANCEL_ORDER, ev);
        // Right after sendEvent the data key is read: null is reported as success, otherwise the
        // value is cast to MException for its code and message.
        if (ev.get("data") == null) {
            //设置发送给前端的数据
            e.put("error_code", "1");
            e.put("erroe_msg", "批量撤单撤腿单请求成功");
            e.put("batch_leg_sno", legId);
            e.put("batch_sno", listId);
            e.put("topic", "response_batch_entrust__cancel_confirm");
        } else {
            MException cast = MException.class.cast(ev.get("data"));
            //设置发送给前端的数据
            e.put("error_code", String.valueOf(cast.getCode()));
            e.put("erroe_msg", cast.getMessage());
            e.put("batch_leg_sno", legId);
            e.put("batch_sno", listId);
            e.put("topic", "response_batch_entrust__cancel_confirm");
        }
        // setOK runs in both branches, so the event is OK even when data held an error.
        e.setOK();
        logger.info("[" + uuid + "]" + "批次号批量撤单请求已发送 ");
    }

    /**
     * 指令撤销.
     * @param e
     */
    public void instructionCancel(MEvent e) {
        // This path reads the investor from invest_id, not fund_acct as the order paths do.
        String uuid = e.getStr("file.manipulate.record.uuid");
        String investorId = e.getStr("invest_id");
        String instructionId = e.getStr("INSTRUCTION_ID");
        String clInstructionId = e.getStr("cl_instruction_id");
        logger.info("[" + uuid + "]" + "开始指令撤销，instructionId: " + instructionId + ", investorId:" + investorId);

        CcsFundAccount fundAcc = map.getFundAcc(investorId);
        // Only a known fund account proceeds; the account is persisted before the cancel.
        if (fundAcc != null) {
            MEvent eventAcc = new MEvent();
            eventAcc.put(MxDict.FUND_ACCOUNT, fundAcc);
            //发送持久化事件给fundid
            es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, eventAcc);

            // A back-end instruction id takes priority over cl_instruction_id.
            if (!StringUtils.isEmpty(instructionId)) {
                // 通过指令id撤销单个指令
                Instruction instruction = null;
                try {
                    // After a cancel by id, the reply's client_seq comes from the instruction's
                    // stored client id when that has three |-separated parts, e.g. file|A1|77
                    // gives 77, which removes the file prefix.
                    instruction = insModel.instructionCancelById(instructionId);
                    if (!StringUtils.isEmpty(instruction.getClInstructionId())
                            && instruction.getClInstructionId().contains("|")) {
                        String[] split = instruction.getClInstructionId().split("\\|");
                        if (split.length == 3) {
                            clInstructionId = split[2];
                        }
                    }
                } catch (MException e1) {
                    MEvent me = new MEvent();
                    me.setDesc("文件单撤销指令失败，指令id：" + instructionId);
                    es.postEvent(MxTopic.MESSAGE_LOG, me);
                    logger.error("文件单撤销指令失败，指令id：" + instructionId, e1);
                    // On failure the reply carries the exception's code and message, and the error
                    // is also logged and posted to MESSAGE_LOG.
                    this.addInstructionCancelErrMsg(e, String.valueOf(e1.getCode()), "撤销指令失败，" + e1.getMessage(), investorId, instructionId, clInstructionId);
                    return;
                }
                // Success is written through the same helper with code 1, then setOK.
                this.addInstructionCancelErrMsg(e, "1", "撤销指令成功", investorId, instructionId, clInstructionId);
                e.setOK();
            } else {
                // 通过自定义指令id撤销单个指令
                InstructionCancelResult insRes = new InstructionCancelResult();
                // With neither id the row fails with -1 and no cancel is sent.
                if (StringUtils.isEmpty(clInstructionId)) {
                    this.addInstructionCancelErrMsg(e, String.valueOf("-1"), "指令id及前端流水号均为空，撤销失败", investorId, instructionId, clInstructionId);
                    return;
                }
                try {
                    // The client id is prefixed the same way newInstruction built it, so only
                    // instructions created from files by this investor match.
                    insRes = insModel.instructionCancelByClId("file|" + investorId + "|" + clInstructionId);
                } catch (MException e1) {
                    this.sendErrMsgLog(999981, "文件单撤销指令异常，指令前端流水号：" + clInstructionId);
                    logger.error("文件单撤销指令异常，指令前端流水号：" + clInstructionId, e1);

                    this.addInstructionCancelErrMsg(e, String.valueOf(e1.getCode()), e1.getMessage(), investorId, instructionId, clInstructionId);
                    return;
                }
                // The reply takes the result's own code and message, plus the id and client id of
                // its last instruction, or empty strings when there is none.
                this.addInstructionCancelErrMsg(e, insRes.getCode(), insRes.getErrMsg(), investorId, insRes.getLastOne() == null ? "" : insRes.getLastOne().getId(), insRes.getLastOne() == null ? "" : insRes.getLastOne().getClInstructionId());
                e.setOK();
            }
            logger.info("[" + uuid + "]" + "批次号批量撤单请求已发送 ");
            return;
        }

        // Without a fund account the reply goes through the single-advice helper, so its topic is
        // response_new_single_advice; the code is then set to -1 and the text logged.
        this.addSingleAdviceCheckErrMsg(e, investorId, "", "资金账户:" + investorId + " 无权限或者登录失败");
        e.setCode(-1);
        MEvent me = new MEvent();
        me.setDesc("资金账户:" + investorId + " 无权限或者登录失败");
        es.postEvent(MxTopic.MESSAGE_LOG, me);

    }

    /**
     * 发送错误信息到后台日志.
     * @param code
     * @param message
     */
    private void sendErrMsgLog(int code, String message) {
        // Posts a new event carrying only the code and message to MESSAGE_LOG; the validation
        // paths use it for their log text.
        MEvent me = new MEvent();
        me.setCode(code);
        me.setDesc(message);
        es.postEvent(MxTopic.MESSAGE_LOG, me);
    }

    /**
     * 指令撤单错误信息设置.
     * @param e
     * @param errCode
     * @param errMsg
     * @param instructionId
     * @param clInstructionId
     * @param investorId
     */
    private void addInstructionCancelErrMsg(MEvent e, String errCode, String errMsg, String investorId, String instructionId, String clInstructionId) {
        // Used for success and failure alike; writes the response_instruction_revoke reply. Its
        // parameters come in the order code, message, investor, instruction id, client id.
        e.put("topic", "response_instruction_revoke");
        e.put("error_code", errCode);
        e.put("erroe_msg", errMsg);
        e.put("INSTRUCTION_ID", instructionId);
        e.put("invest_id", investorId);
        e.put("client_seq", clInstructionId);
    }

    /**
     * 文件篮子单下达一二级指令
     * @param event
     * @throws MException
     */
    @SuppressWarnings("unchecked")
    public void basketAdvice(MEvent event) throws MException {

        //获取批量指令的事件
        List<MEvent> batchlist = event.children.stream().filter(val -> val.getFunctionCode() == TranCode.BASKET_ADVICE).collect(Collectors.toList());
        // Only BASKET_ADVICE children are used; none at all fails the file at once.
        if (batchlist.size() == 0) {
            this.addBasketAdviceCheckErrMsg(event, "", "", "无有效的批量指令单");
            return;
        }
        HashSet<String> clListIds = new HashSet<>();
        HashSet<String> accounts = new HashSet<>();
        HashSet<String> portfolioIds = new HashSet<>();
        HashSet<String> sides = new HashSet<>();
        HashSet<String> secs = new HashSet<>();

        String clListId = "";
        String uuid = event.getStr("file.manipulate.record.uuid");
        logger.error("批量下单开始,size:" + batchlist.size() + " uuid:" + uuid);


        String investorId = "";
        // The first pass collects fund accounts, security codes, Bsflag values and non-empty
        // portfolio ids from all rows. investorId and clListId keep the last row's values and are
        // used for every reply and account lookup.
        for (MEvent mEvent : batchlist) {
            investorId = mEvent.getStr("fund_acct");
            clListId = mEvent.getStr("cl_list_id");
            accounts.add(investorId);
            secs.add(mEvent.getStr("sec_code"));
            sides.add(mEvent.getStr("Bsflag", ""));
            if (!mEvent.getStr("portfolio_id").isEmpty()) {
                portfolioIds.add(mEvent.getStr("portfolio_id"));
            }
        }
        //一个批量单文件只允许下一个资金账号的批量单
        if (accounts.size() > 1) {
            this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "一个批量单文件只允许下一个资金账号的批量单");
            return;
        }
        //一个批量单文件只允许下一个投组的批量单
        if (portfolioIds.size() > 1) {
            this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "一个批量单文件只允许下一个投组的批量单");
            return;
        }
        //一个批量单文件不允许包含相同的成分股
        if (secs.size() < batchlist.size()) {
            this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "一个批量单文件不允许包含相同的成分股");
            return;
        }

        // The basket side is 1 when every Bsflag is 01, 2 when every one is 02 and 3 for any mix;
        // a single other value leaves 0 and is rejected. A mix counts as 3 even if it contains
        // values outside 01 and 02.
        int side = 0;
        if (sides.size() > 1) {
            side = 3;
        } else if (sides.size() == 1) {
            String s = sides.iterator().next();
            if ("01".equals(s)) {
                side = 1;
            } else if ("02".equals(s)) {
                side = 2;
            }
        }
        if (side == 0) {
            this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "无效的买卖方向");
            return;
        }

        // The basket advice comes from the object factory; its submit() sends the instruction at
        // the end.
        BasketOrderAdvice boa = this.of.create(BasketOrderAdvice.class);
        CcsFundAccount fundAcc = null;

        CcsSubFundAccount subAccount = null;
        Map<CcsFundAccount, List<SecAccount>> portfolioAccountMap = null;
        String portfolioId = "";

        // A fund account is required even for portfolio files, since its invest id is used in
        // client order ids and the reply.
        fundAcc = this.map.getFundAcc(investorId);

        if (fundAcc == null) {
            this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "资金账户:" + investorId + " 无权限或者登录失败");
            return;
        } else {
            // For a portfolio file the portfolio is resolved and persisted, the advice is built as
            // a portfolio basket, a workflow for the portfolio is required, and the fund
            // sub-account is matched by investor id.
            if (!portfolioIds.isEmpty()) {
                portfolioId = portfolioIds.iterator().next();
                Portfolio portfolio = this.portfolioAccountModel.getPortfolio(portfolioId, "CCS");
                if (portfolio == null) {
                    this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "该投组:" + portfolioId + " 无权限");
                    return;
                }
                MEvent eventPor = new MEvent();
                eventPor.put(MxDict.FUND_ACCOUNT, portfolio);
                //发送持久化事件给fundid
                es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, eventPor);

                // buildBasketOrderAdvice runs before the workflow check and tolerates a missing
                // workflow, so the check that follows still catches that case.
                this.buildBasketOrderAdvice("", fundAcc, boa, portfolioId);
                if (this.instrAccModel.getWorkflow(portfolioId) == null) {
                    this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "此账号没有配置指令流模板");
                    return;
                }
                portfolioAccountMap = this
                        .portfolioAccountModel
                        .getMap(portfolio);
                if (portfolioAccountMap == null) {
                    this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "使用投组:" + portfolioId + " 下单,未找到投组下账号");
                    return;
                }
                for (CcsFundAccount ccsFundAccount : portfolioAccountMap.keySet()) {
                    if (investorId.equals(ccsFundAccount.getInvestId())) {
                        subAccount = CcsSubFundAccount.class.cast(ccsFundAccount);
                        break;
                    }
                }
                if (subAccount == null) {
                    this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "使用投组:" + portfolioId + " 下单,未找到投组下二级账号");
                    return;
                }
            } else {
                MEvent eventAcc = new MEvent();
                eventAcc.put(MxDict.FUND_ACCOUNT, fundAcc);
                //发送持久化事件给fundid
                es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, eventAcc);

                String productId = "";
                // Product id is cached per external account id; the first use fills it from the
                // cached parent account, and later calls reuse it.
                if (StringUtils.isEmpty(this.extAccProductMap.get(fundAcc.getExtAccntId()))) {
                    this.extAccProductMap.put(fundAcc.getExtAccntId(), this.accountService.getAccountFromCache(fundAcc.getParentId()).getProductId());
                }
                productId = this.extAccProductMap.get(fundAcc.getExtAccntId());
                this.buildBasketOrderAdvice(productId, fundAcc, boa, "");
                // The workflow check runs only when a product id was found. With an empty product
                // id buildBasketOrderAdvice sets neither instruction type nor product, and no
                // workflow check runs.
                if (!StringUtils.isEmpty(productId) && this.instrAccModel.getWorkflow(fundAcc.getParentId()) == null) {
                    this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "此账号没有配置指令流模板");
                    return;
                }
            }
        }
        long orderQty = 0;
        double totalAmount = 0;
        for (MEvent mEvent : batchlist) {

            // Each row is marked -1; rows are not marked OK later.
            mEvent.setCode(-1);
            BasketSecurityInst bs = new BasketSecurityInst();

            String investorSecId = mEvent.getStr("holder_acc_no");
            clListId = mEvent.getStr("cl_list_id");
            int count = mEvent.getInt("count");

            event.put("cl_list_id", new String(clListId));
            double price = mEvent.getDouble("price");
            String client_seq = mEvent.getStr("client_seq");
            // Each row's list id is prefixed and added; a second distinct value fails the file
            // with the rows already added left unsent.
            clListId = "file|" + investorId + "|" + clListId;
            clListIds.add(clListId);

            //一个批量单文件只允许下一个自定义批次号的批量单
            if (clListIds.size() > 1) {
                this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "一个批量单文件只允许下一个自定义批次号的批量单");
                return;
            }
            String market = ConvertUtils.getMarket(mEvent.getStr("market_code"));
            String securityId = mEvent.getStr("sec_code");
            RefItem refItem = this.refMng.getItem(market, securityId);
            // A missing reference item fails the whole file.
            if (refItem == null) {
                this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "securityId:" + securityId + ",market:" + market + ",未获取到静态行情");
                return;
            }

            if (!refItem.getMarket().equals(market)) {
                this.addSingleAdviceCheckErrMsg(event, investorId, client_seq, "securityId:" + securityId + ",market:" + market + ",合约代码未在对应市场找到");
                return;
            }

            bs.setSecurityId(securityId);
            bs.setSymbol(refItem.getName());
            bs.setMarket(market);
            bs.setSecurityType(refItem.getType());
            // Row side is 49 for 01 and 50 for 02; any other Bsflag leaves the row's side unset
            // while the basket side above is 3.
            if (mEvent.getStr("Bsflag", "").equals("01")) {
                bs.setSide(Integer.valueOf("49"));
            } else if (mEvent.getStr("Bsflag", "").equals("02")) {
                bs.setSide(Integer.valueOf("50"));
            }
            bs.setOrderPrice(price);
            bs.setOrderQty(count);
            //债券金额单位调整
            if (refItem.getType().equals("REPO")) {
                bs.setOrderAmount(count * getParValue(refItem.getMarket()));
            } else {
                int convert = 1;
                if("XSHG".equals(refItem.getMarket()) && "BOND".equals(refItem.getType())) {
                    convert = 10;
                }
                bs.setOrderAmount(price * count * convert);
            }
            totalAmount += bs.getOrderAmount();
            // Client order ids use the fund account's invest id and the row's raw client_seq; the
            // prefixed list id is set on the basket again for every row.
            bs.setClOrderId("file|" + fundAcc.getInvestId() + "|" + client_seq);
            boa.setClListId(clListId);
            // Without a portfolio each row needs its own securities account from the map, and the
            // basket investor is taken from the first row.
            if (portfolioId.isEmpty()) {
                SecAccount secAcc = this.map.getSecAcc(investorSecId, market);
                if (secAcc == null) {
                    this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "证券账户:" + investorSecId + " 无权限");
                    return;
                }
                bs.setParentId(fundAcc.getParentId());
                bs.setExtAccntId(fundAcc.getExtAccntId());
                bs.setExtSecAccntId(secAcc.getExtSecAccntId());
                bs.setInvestorId(fundAcc.getInvestId());
                if (StringUtils.isEmpty(boa.getInvestorId())) {
                    boa.setInvestorId(fundAcc.getInvestId());
                }
            } else {
                // With a portfolio each row's holder id must match a securities sub-account under
                // the fund sub-account found earlier.
                CcsSubSecAccount subSecAccount = null;
                if (subAccount != null) {
                    List<SecAccount> list = portfolioAccountMap.get(subAccount);
                    if (list != null) {
                        for (SecAccount sa : list) {
                            if (investorSecId.equals(sa.getInverstorSecId())) {
                                subSecAccount = CcsSubSecAccount.class.cast(sa);
                                break;
                            }
                        }
                    }
                }
                if (subAccount == null
                        || subSecAccount == null) {
                    this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "使用投组:" + portfolioId + " 下单,未找到投组下二级账号");
                    return;
                }

                bs.setParentId(subAccount.getParentId());
                bs.setSubParentId(subAccount.getParentSubAccntId());
                bs.setExtAccntId(subAccount.getExtAccntId());
                bs.setExtSecAccntId(subSecAccount.getExtSecAccntId());
                bs.setInvestorId(subAccount.getInvestId());
                bs.setSubAccntId(subAccount.getSubAccntId());
                bs.setSubSecAccntId(subSecAccount.getSubSecAccntId());
            }
            // Each row is marked selected, with its quantity as sample quantity and its price as
            // fixed price.
            bs.setSelected(true);
            bs.setSampleQty(count);
            bs.setFixedPrice(price);
            orderQty += bs.getOrderQty();
            boa.getItemList().add(bs);
        }
        if (boa.getItemList().size() == 0) {
            this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "无校验通过的批量单");

            event.setCode(999981);
            event.setDesc("无校验通过的批量单");
            return;
        }
        // The summed quantity must be positive, e.g. counts 5 and -5 sum to 0 and fail with code
        // 999981.
        if (orderQty <= 0) {
            this.addBasketAdviceCheckErrMsg(event, investorId, clListId, "非法数量");

            event.setCode(999981);
            event.setDesc("非法数量");
            return;
        }
        // The basket carries the summed quantity and amount, fixed price limit 2, the computed
        // side and strategy value 1.0.
        boa.setOrderQty(orderQty);
        boa.setAmount(totalAmount);
        boa.setFixedPriceLimit("2");
        boa.setSide(side);
        boa.setStrategyValue(1.0);
        String instructionId = "";
        try {
            // A non-empty reason in the submit result is posted to MESSAGE_LOG with the
            // instruction id, and the event is marked OK before the reply fields are written.
            InstructionSubmitResult submitResult = boa.submit();
            instructionId = submitResult.getInstructionId();
            if (!StringUtils.isEmpty(submitResult.getReason())) {
                MEvent e = new MEvent();
                e.setDesc("指令" + instructionId + "," + submitResult.getReason());
                es.postEvent(MxTopic.MESSAGE_LOG, e);
            }
            event.setOK();
        } catch (MException e) {
            logger.error("文件单批量指令下达建议失败", e);
            es.postEvent(MxTopic.MESSAGE_LOG, e.event);
            event.put("error_code", "-1");
            event.put("erroe_msg", "下达指令失败");
            event.put("INSTRUCTION_ID", instructionId);
            event.put("invest_id", fundAcc.getInvestId());
            event.put("cl_list_id", clListId);
            event.put("portfolio_id", portfolioId);
            event.put("topic", "response_new_basket_advice");
            return;
        }

        //设置发送给前端的数据
        event.put("error_code", "1");
        event.put("erroe_msg", "下达指令成功");
        event.put("INSTRUCTION_ID", instructionId);
        event.put("invest_id", fundAcc.getInvestId());
        event.put("portfolio_id", portfolioId);
        event.put("cl_list_id", clListId);
        event.put("topic", "response_new_basket_advice");
    }

    /**
     * 构建批量指令信息.
     * @param productId
     * @param acc
     * @param boa
     * @param portfolioId
     */
    private void buildBasketOrderAdvice(String productId, CcsFundAccount acc, BasketOrderAdvice boa, String portfolioId) {
        // A product id without a portfolio gives instruction type 4, and a portfolio without a
        // product gives type 5; when both or neither are set, no type, id or basket name is set.
        // Step 1 of the chosen workflow, if any, supplies the flow and step attribute ids.
        List<AccntStepAttribute> stepList = null;
        if (portfolioId.isEmpty() && !productId.isEmpty()) {
            boa.setInstructionType(4);
            boa.setProductId(productId);
            boa.setBasketName("文件批量指令");
            this.instrAccModel.getActiveAccMap("");
            WorkFlowDescriptor workflow = this.instrAccModel.getWorkflow(acc.getParentId());
            stepList = workflow == null ? null : workflow.getSteps();
        } else if (productId.isEmpty() && !portfolioId.isEmpty()) {
            boa.setInstructionType(5);
            boa.setPortfolioId(portfolioId);
            boa.setBasketName("文件投组批量指令");
            this.instrAccModel.getActiveAccMap("");
            WorkFlowDescriptor workflow = this.instrAccModel.getWorkflow(portfolioId);
            stepList = workflow == null ? null : workflow.getSteps();
        }
        // Fixed basket defaults: no auto sell, no position use, basket id file_basket, price type
        // 11 and strategy type 1.
        boa.setAutoSell(false);
        boa.setUsePosition(false);

        boa.setBasketId("file_basket");
        boa.setPriceType(Integer.valueOf("11"));
        boa.setStrategyType(Integer.valueOf("1"));

        if (stepList != null && !stepList.isEmpty()) {
            for (AccntStepAttribute step : stepList) {
                if (1 == step.getStepId()) {
                    boa.setFlowAttriId(step.getFlowAttriId());
                    boa.setStepAttrId(step.getStepAttriId());
                    break;
                }
            }
        }
    }

    /**
     * 快速金别文件单下单。
     * @param pe: 父event文件
     * @param inse: 文件单入参.
     * @throws MException
     */
    public void newFastInstruction(MEvent pe, List<MEvent> inse) throws MException {
        // Publishes this instance's fileorderMap on the core event once, under the key
        // fileorderMap, so it can be read from eCore.
        if (eCore.get("fileorderMap") == null) {
            eCore.put("fileorderMap", this.fileorderMap);
        }

        // One start time shared by every row of this call, stored with each row in fileorderMap.
        long beginTime = System.currentTimeMillis();
        int successSize = 0;
        System.nanoTime();
        List<MEvent> passed = new ArrayList<>();
        List<MEvent> checkFailed = new ArrayList<>();
        Set<String> postIds = new HashSet<>();
        String workflowAttrId = "";
        int descId = 0;
        CcsFundAccount fundAcc = null;
        boolean beforeChcek = true;
        String reason = "";
        String investorId = "";
        String flowAttriId = "";
        String stepAttriId = "";

        // investorId ends as the last row's fund_acct; the set must hold exactly one value, so an
        // empty row list also fails this check.
        Set<String> investorIds = new HashSet<>();
        for (MEvent e : inse) {
            investorId = e.getStr("fund_acct");
            investorIds.add(investorId);
        }

        //业务校验
        if (investorIds.size() != 1) {
            beforeChcek = false;
            reason = "同一文件请使用单一资金账号下单";
        }

        if (beforeChcek) {
            // The single fund account must exist and is persisted once for the whole list.
            fundAcc = this.map.getFundAcc(investorId);
            if (fundAcc == null) {
                beforeChcek = false;
                reason = "资金账户:" + investorId + " 无权限或者登录失败";
            } else {

                MEvent eventAcc = new MEvent();
                eventAcc.put(MxDict.FUND_ACCOUNT, fundAcc);
                //发送持久化事件给fundid
                es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, eventAcc);
            }
        }

        // The parent's workflow must exist and have id 1, so descId is always 1 when the request
        // is built.
        if (beforeChcek) {
            WorkFlowDescriptor workflow = this.instrAccModel.getWorkflow(fundAcc.getParentId());
            this.instrAccModel.getActiveAccMap("");
            if (workflow == null || workflow.getId() != 1) {
                beforeChcek = false;
                reason = "此账号没有配置二节点建议流模板";
            } else {
                workflowAttrId = workflow.getWorkflowAttrId();
                descId = workflow.getId();
                List<AccntStepAttribute> stepList = workflow.getSteps();

                // Step 1 supplies the flow and step attribute ids and step 2's object ids become
                // the request's post ids; the loop does not stop at step 1.
                if (stepList != null && !stepList.isEmpty()) {
                    for (AccntStepAttribute step : stepList) {
                        if (1 == step.getStepId()) {
                            flowAttriId = step.getFlowAttriId();
                            stepAttriId = step.getStepAttriId();
                        } else if (2 == step.getStepId()) {
                            postIds.addAll(step.getObjIds());
                        }
                    }
                }
            }
        }
        // When a check above fails, every row gets the reason and the parent's fail count grows by
        // the row count; the lock on pe keeps concurrent calls sharing the parent from losing
        // updates.
        if (!beforeChcek) {
            for (MEvent be : inse) {
                this.addSingleAdviceCheckErrMsg(be, be.getStr("fund_acct"), be.getStr("client_seq"), reason);
            }
            synchronized (pe) {
                pe.put("file.manipulate.record.fail.count", pe.getInt("file.manipulate.record.fail.count") + inse.size());
            }
            return;
        }
        /*
         * 缓存订单的发送时间及流水号用于响应时与收到时间比较。
         */


        for (MEvent e : inse) {
            e.getStr("file.manipulate.record.uuid");
            String market = ConvertUtils.getMarket(e.getStr("market_code"));
            String investorSecId = e.getStr("holder_acc_no");
            double price = e.getDouble("price");
            String ordType = e.getStr("Bsflag");
            String sec_code = e.getStr("sec_code");
            int count = e.getInt("count");
            String oriClientSeq = e.getStr("client_seq");
            // Every row, including ones that fail below, is recorded in fileorderMap under its raw
            // client_seq with the shared start time; a repeated client_seq replaces the earlier
            // record.
            this.fileorderMap.put(oriClientSeq, new OrderRecord(oriClientSeq, beginTime));
            String clientSeq = "file|" + investorId + "|" + oriClientSeq;
            RefItem item = this.refMng.getItem(market, sec_code);

            if (item == null) {
                this.addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "securityId:" + sec_code + ",market:" + market + ",未获取到静态行情");
                checkFailed.add(e);
                continue;
            }

            if (!item.getMarket().equals(market)) {
                this.addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "securityId:" + sec_code + ",market:" + market + ",合约代码未在对应市场找到");
                checkFailed.add(e);
                continue;
            }

            // Unlike newInstruction, the advice is created with new, and it is never submitted on
            // its own; only its fast form is sent.
            OrderAdvice oa = new OrderAdvice();
            oa.setCanModify(false);
            oa.setAccntLevel(0);
            oa.setInstructionType(2);
            oa.setMarket(item.getMarket());
            oa.setSec(item.getCode());
            oa.setSecType(item.getType());
            oa.setSecName(item.getName());
            oa.setClInstructionId(clientSeq);
            //判断是否为科创板 判断条件为合约代码是否科创板
            boolean isStar = sec_code.startsWith("688");
            oa.setStar(isStar);
            //非科创板代码选择了科创板独有的市价策略
            if (!isStar && this.checkMarketType(ordType)) {
                this.addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "非科创板代码选择了科创板独有的市价策略");
                checkFailed.add(e);
                continue;
            }
            if (!BsDict.FILE_INSTRUCTION_BUY_TYPES.contains(ordType) && !BsDict.FILE_INSTRUCTION_SELL_TYPES.contains(ordType)) {
                this.addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "指令不支持的业务类别：" + ordType);
                checkFailed.add(e);
                continue;
            }

            // Only 01 and 02 are accepted here, both as type 50 orders with price limit 2, the
            // same fields buildPriceType gives those codes; REPO items take sides 71 and 70,
            // others 49 and 50.
            if ("01".equals(ordType) || "02".equals(ordType)) {
                if (item.getType().equals("REPO")) {
                    oa.setSide(BsDict.FILE_INSTRUCTION_BUY_TYPES.contains(ordType) ? 71 : 70);
                } else {
                    oa.setSide(BsDict.FILE_INSTRUCTION_BUY_TYPES.contains(ordType) ? 49 : 50);
                }
            } else {
                this.addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "指令不支持的业务类别：" + ordType);
                checkFailed.add(e);
                continue;
            }
            oa.setOrdType(50);
            oa.setPriceLimit(Integer.valueOf("2"));
            oa.setPrice(price);

            List<AccntSecInfo> accntSecList = new ArrayList<>();
            AccntSecInfo accntSec = new AccntSecInfo();

            // The securities account is looked up per row, while the fund account fields come from
            // the single account found above.
            SecAccount secAcc = this.map.getSecAcc(investorSecId, market);
            accntSec.setAccntId(fundAcc.getExtAccntId());
            accntSec.setInvestorId(fundAcc.getInvestId());
            accntSec.setParentId(fundAcc.getParentId());
            // Each row event is stored with the fund account and sent on SAVE_ORDER_FUNDID before
            // its securities account is checked.
            e.put(MxDict.FUND_ACCOUNT, fundAcc);
            //发送持久化事件给fundid
            es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, e);

            if (secAcc != null) {
                accntSec.setSecAccntId(secAcc.getExtSecAccntId());
                // Rows with a securities account get the product id, panel type 2 and the step 1
                // ids found earlier.
                oa.setProductId(this.accountService.getAccountFromCache(fundAcc.getParentId()).getProductId());
                oa.setInstructionPanelType("2");
                oa.setFlowAttriId(flowAttriId);
                oa.setStepAttrId(stepAttriId);
            } else {
                e.setCode(-1);
                this.addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "证券账户:" + investorSecId + " 无权限");
                checkFailed.add(e);
                continue;
            }

            accntSec.setOrderQty(count);
            accntSec.setMarket(item.getMarket());
            accntSecList.add(accntSec);
            oa.setAccSecInfoList(accntSecList);
            oa.setOrderQty(count);

            // Same amount rules as newInstruction: REPO is count times par value, XSHG BOND price
            // * count * 10, others price * count.
            if (item.getType().equals("REPO")) {
                oa.setAmount(count * getParValue(item.getMarket()));
            } else {
                int convert = 1;
                if("XSHG".equals(item.getMarket()) && "BOND".equals(item.getType())) {
                    convert = 10;
                }
                oa.setAmount(price * count * convert);
            }

            //设置发送给前端的数据
            e.put("single_advice", oa);
            passed.add(e);
        }

        // The request header carries the step 2 post ids, the workflow attribute id and the
        // descriptor id.
        PInstructionManagement.NewFastInstructionReq.Builder newInsB = PInstructionManagement.NewFastInstructionReq.newBuilder();
        newInsB.addAllPostId(postIds);
        newInsB.setFlowAttrId(workflowAttrId);
        newInsB.setDescId(descId);

        Map<String, MEvent> eventMap = new HashMap<>();
        logger.info("开始调用后台接口，下单笔数: " + passed.size());
        // A row with an empty client_seq gets file|investor| plus a random number below 1000000 as
        // its client instruction id. The map is keyed by client instruction id, so two rows with
        // the same id keep only the later event.
        for (MEvent me : passed) {
            OrderAdvice orderAdvice = me.get(OrderAdvice.class, "single_advice");
            if (orderAdvice == null) {
                continue;
            }
            if (StringUtils.isEmpty(me.getStr("client_seq"))) {
                String clientSeq = "file|" + investorId + "|" +
                        ((int) (Math.random() * 1000000));
                orderAdvice.setClInstructionId(clientSeq);
            }
            eventMap.put(orderAdvice.getClInstructionId(), me);
            newInsB.addInstruction(orderAdvice.buildFastInstruction());
        }
        try {
            List<PInstructionManagement.NewFastInstructionResult> fastInstructions = this.insApi
                    .fastInstructions(newInsB);
            // Results are matched back to rows by serial id. Status 1 adds to successSize and sets
            // the success text; each matched row gets the status as error_code plus the
            // instruction id.
            for (PInstructionManagement.NewFastInstructionResult newFastInstructionResult : fastInstructions) {
                MEvent me = eventMap.get(newFastInstructionResult.getSerialId());
                if (newFastInstructionResult.getStatus().getStatus() == 1) {
                    successSize += 1;
                    me.put("erroe_msg", "下达单笔指令成功");
                }

                if (me != null) {
                    me.put("error_code", String.valueOf(newFastInstructionResult.getStatus().getStatus()));
                    me.put("INSTRUCTION_ID", newFastInstructionResult.getInstructionId());
                    me.put("invest_id", me.getStr("fund_acct"));
                    me.put("client_seq", me.getStr("client_seq"));
                    me.put("topic", "response_new_single_advice");
                }
            }
        } catch (Exception | MException e) {
            for (MEvent me : passed) {
                this.addSingleAdviceCheckErrMsg(me, me.getStr("fund_acct"),
                        me.getStr("client_seq"), e.getMessage());
            }
        }

        // Fail count grows by rows minus successes and success count by successes, e.g. 10 rows
        // with 7 status-1 results add 3 and 7; rows that failed validation fall inside the fail
        // figure.
        synchronized (pe) {
            pe.put("file.manipulate.record.fail.count", (pe.getInt("file.manipulate.record.fail.count") + inse.size() - successSize));
            pe.put("file.manipulate.record.succ.count", (pe.getInt("file.manipulate.record.succ.count") + successSize));
        }
    }


    /**
     * 闪电指令文件单下单。
     * @param pe: 父event文件
     * @param inse: 文件单入参.
     * @throws MException
     */
    public void lightingInstruction(MEvent pe, List<MEvent> inse) throws MException {
        // Same single-investor and fund account checks as newFastInstruction, without the workflow
        // requirement; failure marks every row and adds the row count to the fail counter.
        List<MEvent> passed = new ArrayList<>();
        List<MEvent> checkFailed = new ArrayList<>();
        CcsFundAccount fundAcc = null;
        boolean beforeChcek = true;
        String reason = "";
        String investorId = "";

        Set<String> investorIds = new HashSet<>();
        for (MEvent e : inse) {
            investorId = e.getStr("fund_acct");
            investorIds.add(investorId);
        }

        //业务校验
        if (investorIds.size() != 1) {
            beforeChcek = false;
            reason = "同一文件请使用单一资金账号下单";
        }

        if (beforeChcek) {
            fundAcc = this.map.getFundAcc(investorId);
            if (fundAcc == null) {
                beforeChcek = false;
                reason = "资金账户:" + investorId + " 无权限或者登录失败";
            } else {

                MEvent eventAcc = new MEvent();
                eventAcc.put(MxDict.FUND_ACCOUNT, fundAcc);
                //发送持久化事件给fundid
                es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, eventAcc);
            }
        }

        if (!beforeChcek) {
            for (MEvent be : inse) {
                this.addSingleAdviceCheckErrMsg(be, be.getStr("fund_acct"), be.getStr("client_seq"), reason);
            }
            synchronized (pe) {
                pe.put("file.manipulate.record.fail.count", pe.getInt("file.manipulate.record.fail.count") + inse.size());
            }
            return;
        }

        LightingInstruction lightingIns = new LightingInstruction();
        LightingInstructionBatch  batch = new LightingInstructionBatch();
        lightingIns.setBatch(batch);
        lightingIns.setAccountId("");
        String basket_no = "";
        String clientInsSeq;
        // One six-character UUID prefix is shared by the call. Every leg's client order id is
        // file|investor|uuid, and the instruction id is file|investor|basket_no followed by uuid
        // using the last row's basket_no, e.g. B9 and ab12cd give file|A1|B9ab12cd.
        String uuid = UUID.randomUUID().toString().substring(0, 6);
        for (MEvent e : inse) {
            String market = ConvertUtils.getMarket(e.getStr("market_code"));
            String investorSecId = e.getStr("holder_acc_no");
            double price = e.getDouble("price");
            String ordType = e.getStr("Bsflag");
            String sec_code = e.getStr("sec_code");
            int count = e.getInt("count");
            basket_no = e.getStr("basket_no");
            String oriClientSeq = e.getStr("client_seq");
            String clientSeq = "file|" + investorId + "|" + uuid;
            RefItem item = this.refMng.getItem(market, sec_code);
            // Each row is persisted with the fund account before its checks, which run in the
            // order securities account, reference item, market.
            SecAccount secAcc = this.map.getSecAcc(investorSecId, market);

            e.put(MxDict.FUND_ACCOUNT, fundAcc);
            //发送持久化事件给fundid
            es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, e);

            if (secAcc == null) {
                e.setCode(-1);
                this.addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "证券账户:" + investorSecId + " 无权限");
                checkFailed.add(e);
                continue;
            }

            if (item == null) {
                this.addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "securityId:" + sec_code + ",market:" + market + ",未获取到静态行情");
                checkFailed.add(e);
                continue;
            }

            if (!item.getMarket().equals(market)) {
                this.addSingleAdviceCheckErrMsg(e, investorId, oriClientSeq, "securityId:" + sec_code + ",market:" + market + ",合约代码未在对应市场找到");
                checkFailed.add(e);
                continue;
            }

            Trade leg = new Trade();
            leg.setClOrdId(clientSeq);
            leg.setMarket(market);
            // The instruction's account id comes from configuration key lighting.accntid and is
            // set again for each passed row.
            lightingIns.setAccountId(mConf.getValue("lighting.accntid"));
            leg.setApplId("010");
            // The leg ends with the configured lighting.secaccntid as its securities account id,
            // since that set follows the one from the holder's account.
            leg.setSecAccntId(secAcc.getExtSecAccntId());
            leg.setSecAccntId(mConf.getValue("lighting.secaccntid"));
            leg.setOrderQty(count);
            leg.setSecurityType(item.getType());
            leg.setOrdType(OrdType.ORD_TYPE_LIMIT);
            leg.setPrice(price);
            leg.setSecurityId(sec_code);
            // REPO items borrow for buy types and lend otherwise; other items buy or sell.
            if (item.getType().equals("REPO")) {
                leg.setSide(BsDict.FILE_INSTRUCTION_BUY_TYPES.contains(ordType) ? Side.SIDE_BORROW : Side.SIDE_LEND);
            } else {
                leg.setSide(BsDict.FILE_INSTRUCTION_BUY_TYPES.contains(ordType) ? Side.SIDE_BUY : Side.SIDE_SELL);
            }

            batch.getLeg().add(leg);
            passed.add(e);
        }
        // Built after the loop from the last row's basket_no, so every leg shares one instruction
        // id.
        clientInsSeq = "file|" + investorId + "|" + basket_no + (uuid);
        lightingIns.setClInsId(clientInsSeq);

        logger.info("开始调用后台接口，下单笔数: " + passed.size());
        try {
            // The batch takes the instruction's account id; if no row passed, that is still the
            // empty string set before the loop.
            lightingIns.getBatch().setAccountId(lightingIns.getAccountId());
            this.lightingInsApi.newLightingInstruction(lightingIns);
        } catch (Exception | MException e) {

            for (MEvent me : passed) {
                this.addSingleAdviceCheckErrMsg(me, me.getStr("fund_acct"),
                        me.getStr("client_seq"), e.getMessage());
            }

        }
        // The counters change by a fixed 0 failures and 1 success for the whole call, however many
        // rows passed or failed.
        synchronized (pe) {
            pe.put("file.manipulate.record.fail.count", pe.getInt("file.manipulate.record.fail.count") + 0);
            pe.put("file.manipulate.record.succ.count", pe.getInt("file.manipulate.record.succ.count") + 1);
        }
    }

    /**
     * 快速文件单指令撤销。
     * @param pe: 父event文件
     * @param inse: 文件单入参.
     */
    public void topSpeedInstructionCancel(MEvent pe, List<MEvent> inse) {
        // Cancels fast instructions in one request: rows are keyed by instruction id or by
        // prefixed client instruction id, and the answers are mapped back to those rows.
        String uuid = pe.getStr("file.manipulate.record.uuid");
        boolean beforeChcek = true;
        String reason = "";
        String investorId = "";
        CcsFundAccount fundAcc = null;

        Set<String> investorIds = new HashSet<>();
        Set<String> postIds = new HashSet<>();

        // The investor comes from invest_id. Only more than one distinct value fails here, so an
        // empty list passes this check.
        for (MEvent e : inse) {
            investorId = e.getStr("invest_id");
            investorIds.add(investorId);
        }

        //业务校验
        if (investorIds.size() > 1) {
            beforeChcek = false;
            reason = "同一文件请使用单一资金账号下单";
        }

        // A missing fund account fails every row here with the single-account message.
        if (beforeChcek) {
            fundAcc = this.map.getFundAcc(investorId);
            if (fundAcc != null) {
                MEvent eventAcc = new MEvent();
                eventAcc.put(MxDict.FUND_ACCOUNT, fundAcc);
                //发送持久化事件给fundid
                es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, eventAcc);
            } else {
                beforeChcek = false;
                reason = "同一文件请使用单一资金账号下单";
            }
        }

        if (beforeChcek) {
            fundAcc = this.map.getFundAcc(investorId);
            if (fundAcc == null) {
                beforeChcek = false;
                reason = "资金账户:" + investorId + " 无权限或者登录失败";
            } else {
                MEvent eventAcc = new MEvent();
                eventAcc.put(MxDict.FUND_ACCOUNT, fundAcc);
                //发送持久化事件给fundid
                es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, eventAcc);
            }
        }
        // The workflow must exist and have id 1; only step 2's object ids are used, as post ids,
        // and the loop stops at that step.
        if (beforeChcek) {
            WorkFlowDescriptor workflow = this.instrAccModel.getWorkflow(fundAcc.getParentId());
            this.instrAccModel.getActiveAccMap("");
            if (workflow == null || workflow.getId() != 1) {
                beforeChcek = false;
                reason = "此账号没有配置二节点建议流模板";
            } else {
                List<AccntStepAttribute> stepList = workflow.getSteps();

                if (stepList != null && !stepList.isEmpty()) {
                    for (AccntStepAttribute step : stepList) {
                        if (2 == step.getStepId()) {
                            postIds.addAll(step.getObjIds());
                            break;
                        }
                    }
                }
            }
        }
        // Pre-check failures use the single-advice helper, so these replies carry the
        // response_new_single_advice topic and the fail counter grows by the row count.
        if (!beforeChcek) {
            for (MEvent be : inse) {
                this.addSingleAdviceCheckErrMsg(be, be.getStr("fund_acct"), be.getStr("client_seq"), reason);
            }
            synchronized (pe) {
                pe.put("file.manipulate.record.fail.count", pe.getInt("file.manipulate.record.fail.count") + inse.size());
            }
            return;
        }

        List<MEvent> passed = new ArrayList<>();
        List<MEvent> failed = new ArrayList<>();
        Map<String, MEvent> idMap = new HashMap<>();
        Map<String, MEvent> clIdMap = new HashMap<>();


        Set<String> instructionIds = new HashSet<>();
        Set<String> clInstructionIds = new HashSet<>();
        // Rows with INSTRUCTION_ID are cancelled by id, otherwise by
        // file|investor|cl_instruction_id; rows with neither are failed. A repeated id keeps the
        // later row in the map.
        for (MEvent e : inse) {
            String instructionId = e.getStr("INSTRUCTION_ID");
            String clInstructionId = e.getStr("cl_instruction_id");
            if (!StringUtils.isEmpty(instructionId)) {
                idMap.put(instructionId, e);
                instructionIds.add(instructionId);
                passed.add(e);
            } else if (!StringUtils.isEmpty(clInstructionId)) {
                clIdMap.put("file|" + investorId + "|" + clInstructionId,
                        e);
                clInstructionIds.add("file|" + investorId + "|" + clInstructionId);
                passed.add(e);
            } else {
                failed.add(e);
            }
        }
        int successSize = 0;
        if (passed.size() > 0) {
            // One request carries both id lists and the post ids.
            PInstructionManagement.CancelFastInstructionReq.Builder cb = PInstructionManagement.CancelFastInstructionReq.newBuilder();

            cb.addAllInstructionId(instructionIds);
            cb.addAllClInstructionId(clInstructionIds);
            cb.addAllPostId(postIds);

            try {
                List<PInstructionManagement.CancelResult> cancelResults = this.insApi
                        .cancelFastInstruction(cb);
                // Each result is matched first by instruction id, then by prefixed client id. Any
                // matched result adds to successSize whatever its status, and a non-1 status takes
                // its text from the error_code dictionary.
                for (PInstructionManagement.CancelResult cancelResult : cancelResults) {
                    if (idMap.get(cancelResult.getInstructionId()) != null) {
                        MEvent re = idMap.get(cancelResult.getInstructionId());
                        this.addInstructionCancelErrMsg(re, String.valueOf(cancelResult.getStatus().getStatus()),
                                cancelResult.getStatus().getStatus() == 1 ? "撤销指令成功" : dmap.get("error_code").get(String.valueOf(cancelResult.getStatus().getStatus())),
                                investorId, cancelResult.getInstructionId(),
                                re.getStr("cl_instruction_id"));
                        successSize += 1;
                    } else if (clIdMap.get(cancelResult.getClInstructionId()) != null) {
                        MEvent re = clIdMap.get(cancelResult.getClInstructionId());

                        this.addInstructionCancelErrMsg(re, String.valueOf(cancelResult.getStatus().getStatus()),
                                cancelResult.getStatus().getStatus() == 1 ? "撤销指令成功" : dmap.get("error_code").get(String.valueOf(cancelResult.getStatus().getStatus())),
                                investorId, cancelResult.getInstructionId(),
                                re.getStr("cl_instruction_id"));
                        successSize += 1;
                    }
                }
            } catch (MException | Exception e) {
                for (MEvent me : passed) {
                    this.addInstructionCancelErrMsg(me, "-1", "撤销指令失败" + e.getMessage(), investorId, me.getStr("INSTRUCTION_ID"), me.getStr("cl_instruction_id"));
                }
            }
        }

        // Rows with neither id get -1 after the request, whatever it returned.
        for (MEvent me : failed) {
            this.addInstructionCancelErrMsg(me, "-1", "指令id，前端流水号不可同时为空", investorId, me.getStr("INSTRUCTION_ID"), me.getStr("cl_instruction_id"));
        }


        // Fail count grows by rows minus matched results, e.g. 5 rows with 4 matched results add 1
        // to fail and 4 to success.
        synchronized (pe) {
            pe.put("file.manipulate.record.fail.count", (pe.getInt("file.manipulate.record.fail.count") + inse.size() - successSize));
            pe.put("file.manipulate.record.succ.count", (pe.getInt("file.manipulate.record.succ.count") + successSize));
        }
        logger.info("[" + uuid + "]" + "开始指令撤销,校验通过: " + passed.size() +
                ", 校验不通过:" + failed.size());

    }

    /**
     * 指令撤销.
     * @param e
     */
    public void lightingInstructionCancel(MEvent e) {
        // Cancels one lighting order: the original client order id is rebuilt as
        // file|investor|cl_order_id and sent with order_id through the same newLightingInstruction
        // call used to place lighting instructions.
        String uuid = e.getStr("file.manipulate.record.uuid");
        String investorId = e.getStr("invest_id");
        String instructionId = e.getStr("INSTRUCTION_ID");
        String clInstructionId = e.getStr("cl_instruction_id");
        String orderId = e.getStr("order_id");
        String clOrderId = e.getStr("cl_order_id");
        logger.info("[" + uuid + "]" + "开始指令撤销，instructionId: " + instructionId + ", investorId:" + investorId);

        // Only a known fund account proceeds; it is persisted before the cancel.
        CcsFundAccount fundAcc = map.getFundAcc(investorId);
        if (fundAcc != null) {
            MEvent eventAcc = new MEvent();
            eventAcc.put(MxDict.FUND_ACCOUNT, fundAcc);
            //发送持久化事件给fundid
            es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, eventAcc);
            try {
                LightingInstruction req = new LightingInstruction();
                // The account id comes from configuration key lighting.accntid and is copied onto
                // the cancel.
                req.setAccountId(mConf.getValue("lighting.accntid"));
                LightingOrderCancel orderCancel = new LightingOrderCancel();
                orderCancel.setAccountId(req.getAccountId());
                orderCancel.setOrigClOrdId("file|" + investorId +"|" + clOrderId);
                orderCancel.setOrderId(orderId);
                req.setOrderCancel(orderCancel);
                this.lightingInsApi.newLightingInstruction(req);
            } catch (MException e1) {
                MEvent me = new MEvent();
                me.setDesc("文件单撤销指令失败，指令id：" + instructionId);
                es.postEvent(MxTopic.MESSAGE_LOG, me);
                logger.error("文件单撤销指令失败，指令id：" + instructionId, e1);
                this.addInstructionCancelErrMsg(e, String.valueOf(e1.getCode()), "撤销指令失败，" + e1.getMessage(), investorId, instructionId, clInstructionId);
                return;
            }
            // Success is reported as soon as the request returns, with the row's instruction ids
            // echoed back, then setOK.
            this.addInstructionCancelErrMsg(e, "1", "撤销指令成功", investorId, instructionId, clInstructionId);
            e.setOK();
            logger.info("[" + uuid + "]" + "批次号批量撤单请求已发送 ");
            return;
        }

        // Without a fund account the reply goes through the single-advice helper, the code is set
        // to -1 and the text is posted to MESSAGE_LOG.
        this.addSingleAdviceCheckErrMsg(e, investorId, "", "资金账户:" + investorId + " 无权限或者登录失败");
        e.setCode(-1);
        MEvent me = new MEvent();
        me.setDesc("资金账户:" + investorId + " 无权限或者登录失败");
        es.postEvent(MxTopic.MESSAGE_LOG, me);

    }
}
