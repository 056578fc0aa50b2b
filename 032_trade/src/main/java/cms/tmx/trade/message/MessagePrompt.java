/*
 * Turns one trading event or request reply into a single on-screen notice, held as account, type
 * label, content text, audio cue and a check flag. Callers hand a message to update(Object), which
 * picks the matching overload by runtime type; the panel methods updateBasketInst,
 * updateRegularInst, updateAlgoInst, updateMise, updateMiseOrder, updateMiseCancel and
 * updateBlockTrade are called directly instead. For request messages, the reply must first be
 * stored with setOpStatus, because the result word and cause text are both read from it. Static
 * dictionary nodes, shared by every instance, turn raw codes into display names, and pack joins
 * the pieces into the content text. CheckExceptionTip can then be run on the finished content to
 * raise the exception type, sound and check flag.
 */
package cms.tmx.trade.message;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.PResource;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.datatype.proto.unify_risk.PRiskSyncService;
import cms.tmx.datatype.proto.unify_risk.PUnifyRiskService;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.define.BsDict;
import cms.tmx.define.IErrorMsg;
import cms.tmx.entity.BlockTradeParam;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.notice.AlgorithmStatusNoticeReport;
import cms.tmx.entity.notice.CancelRejectReport;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.notice.InstructionReport;
import cms.tmx.entity.notice.ListExecuteReport;
import cms.tmx.entity.notice.ResourceReport;
import cms.tmx.entity.notice.RiskMonitorReport;
import cms.tmx.entity.notice.StrategyNoticeReport;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.instruction.AdjustPosAdvice;
import cms.tmx.entity.trade.instruction.BasketOrderAdvice;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.entity.web.settings.OrderTipsSettings;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.ContextSettings;
import cms.tmx.http.api.strategy.dto.CustomContextSettings;
import cms.tmx.http.api.strategy.dto.EntrustAction;
import cms.tmx.http.api.strategy.dto.HedgeTaskInfo;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.OrderCancelReject;
import cms.tmx.http.api.strategy.dto.RiskResult;
import cms.tmx.http.api.strategy.dto.RiskRetCode;
import cms.tmx.http.api.strategy.dto.TransPosReport;
import cms.tmx.http.api.strategy.dto.XbondContextSettings;
import cms.tmx.http.workflow.dto.ExecJob;
import cms.tmx.http.workflow.dto.HttpInsPushMessage;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.notification.IMessage;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.service.IUserSettingsService;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MessagePrompt implements IMessage
{
    /**
     * Display account for the notice. Order handlers strip a trailing run of underscores and
     * capitals from the external account id, while portfolio-based handlers store "id(name)"
     * instead.
     */
    private String        account    = "";
    /**
     * Label shown with the notice. Some handlers set labels with a trailing space, such as "指令下达
     * ", and CheckExceptionTip compares against "系统异常 " exactly, so that space matters.
     */
    private String        type       = "";
    /**
     * Text built by pack. CheckExceptionTip checks its first characters, so the leading result
     * word that each handler passes to pack decides whether the notice counts as an exception.
     */
    private String        content    = "";
    /**
     * Set only to the string "true", and only when an exception prompt is wanted; otherwise it
     * stays empty.
     */
    private String        checkType  = "";

    /**
     * Stays null unless an exception case sets it to SoundControl.Audio.ERROR.
     */
    private SoundControl.Audio audio;
    
    /**
     * Only stored and returned by isPark and setPark; nothing else in this class reads it.
     */
    private boolean park;

    /**
     * Reply to the request being described; it must be set before update. A null value counts as
     * failed, and checkCause then reports "超时" as the cause.
     */
    private PBase.OpStatus opStatus;

    // 各字典数据
    private static MxNode node;
    /**
     * Like node above, these dictionary nodes are static, so all instances share them. Each lookup
     * sets the raw code and reads the value right away, because another lookup can overwrite the
     * raw code in between. node and marketNode both load the market_code dictionary.
     */
    private static MxNode side;
    private static MxNode algo;
    private static MxNode basketPrice;
    private static MxNode basketStg;
    private static MxNode basketSide;
    private static MxNode marketNode;
    private static MxNode blockType;
    private static MxNode execType;
    private static MxNode ordStatus;
    private static MxNode riskType;
    private static MxNode riskAction;
    private static MxNode strategyType;
    private static MxNode positionEffect;
    private static MxNode instructionType;
    private static MxNode algoStatus;


    /**
     * Maps a status code to message text; checkCause uses it first and falls back to the reason
     * stored in the status.
     */
    @Inject
    private IErrorMsg                        error;
    /**
     * Reference data lookup by security type, market and code; it supplies the security name and
     * the price scale, and may return null.
     */
    @Inject
    private IRefDataMng                      refMng;
    /**
     * Resolves a portfolio id to its name for the "id(name)" account text of new instruction
     * requests.
     */
    @Inject
    private PortfolioAccountModel            modPort;
    /**
     * Finds an instruction by workflow entry id so that action replies can show the instruction
     * id.
     */
    @Inject
    private InstructionModel                 modInst;
    /**
     * Source of the exception-prompt setting that getExceptionTip reads.
     */
    @Inject
    private IUserSettingsService             userSet;
    /**
     * Looks up fund accounts and investor ids by external account id for reject and strategy
     * notices.
     */
    @Inject
    private IFundAccountService              fundService;
    private static final Logger              logger     = LogManager.getLogger(MessagePrompt.class);

    /**
     * Operation codes of a list execution report; checkListReport maps 1, 2 and 3 to display
     * words.
     */
    private static final int                 LT_NEW_TASK   = 1;
    private static final int                 LT_CANCEL_TASK   = 2;
    private static final int                 LT_REPLACE_TASK   = 3;
    /**
     * Operation codes used by checkReport: 1 order, 2 cancel, 3 replace; any other value falls
     * back to the strategy wording.
     */
    private static final int                 ORDER      = 1;
    private static final int                 CANCEL     = 2;
    private static final int                 REPLACE    = 3;

    /**
     * Instance field rather than a local because the forEach lambdas in the instruction handler
     * have to add to it, and Java lambdas cannot assign locals; it is reset to 0 before each sum.
     */
    private double                           count;
    /**
     * Holds the same text that checkReport returns for unknown operation codes.
     */
    private static final String              STRATEGY   = "策略执行,";
    
   

    /**
     * Starts false, so exception prompts stay off until getExceptionTip loads the setting.
     * excTipFlag below makes that load happen at most once per instance.
     */
    private volatile boolean                 excTip = false;              // 异常
                                                                           // true
                                                                           // :
                                                                           // 需提示，
                                                                           // false
                                                                           // :不提示
    private volatile boolean                 excTipFlag = true;

    /**
     * Runs after injection and repeats the constructor's lazy node setup. Each node is created
     * only while it is still null, so whichever of the two runs first builds it and later calls
     * keep that instance.
     */
    @PostConstruct
    public void init()
    {
        if (node == null) node = MxNodeFactory.create("market_code", "");
        if (side == null) side = MxNodeFactory.create("side", "");
        if (algo == null) algo = MxNodeFactory.create("algo_name", "");
        if (basketPrice == null) basketPrice = MxNodeFactory.create("bsk_handicap", "");
        if (basketStg == null) basketStg = MxNodeFactory.create("basket_strategy_type", "");
        if (basketSide == null) basketSide = MxNodeFactory.create("basket_side", "");
        if (marketNode == null) marketNode = MxNodeFactory.create("market_code", "");
        if (blockType == null) blockType = MxNodeFactory.create("block_fixed_ord_type", "");
        if (execType == null) execType = MxNodeFactory.create("execution_type", "");
        if (ordStatus == null) ordStatus = MxNodeFactory.create("ord_status");
        if (riskType == null) riskType = MxNodeFactory.create("risk_type");
        if (riskAction == null) riskAction = MxNodeFactory.create("risk_action");
        if (strategyType == null) strategyType = MxNodeFactory.create("future_strategy_type");
        if (positionEffect == null) positionEffect = MxNodeFactory.create("position_effect");
        if (instructionType == null) instructionType = MxNodeFactory.create("instruction_status");
        if (algoStatus == null) algoStatus = MxNodeFactory.create("algo_status");
    }

    /**
     * Also fills the static nodes, which is what lets instances made with new, such as those from
     * clone, still translate codes even though they have no injected services.
     */
    public MessagePrompt()
    {
        if (node == null) node = MxNodeFactory.create("market_code", "");
        if (side == null) side = MxNodeFactory.create("side", "");
        if (algo == null) algo = MxNodeFactory.create("algo_name", "");
        if (basketPrice == null) basketPrice = MxNodeFactory.create("bsk_handicap", "");
        if (basketStg == null) basketStg = MxNodeFactory.create("basket_strategy_type", "");
        if (basketSide == null) basketSide = MxNodeFactory.create("basket_side", "");
        if (marketNode == null) marketNode = MxNodeFactory.create("market_code", "");
        if (blockType == null) blockType = MxNodeFactory.create("block_fixed_ord_type", "");
        if (execType == null) execType = MxNodeFactory.create("execution_type", "");
        if (ordStatus == null) ordStatus = MxNodeFactory.create("ord_status");
        if (riskType == null) riskType = MxNodeFactory.create("risk_type");
        if (riskAction == null) riskAction = MxNodeFactory.create("risk_action");
        if (strategyType == null) strategyType = MxNodeFactory.create("future_strategy_type");
        if (positionEffect == null) positionEffect = MxNodeFactory.create("position_effect");
        if (instructionType == null) instructionType = MxNodeFactory.create("instruction_status");
        if (algoStatus == null) algoStatus = MxNodeFactory.create("algo_status");
    }

    /**
     * Dispatches on the runtime type of obj to the matching overload. Each branch fills this
     * instance's fields, and the caller reads them afterwards. Types not listed here leave the
     * instance unchanged.
     */
    public MessagePrompt update(Object obj)
    {
        if (obj instanceof PMessage.NewOrderSingle)
        {
            update(PMessage.NewOrderSingle.class.cast(obj));
        }
        else if (obj instanceof PMessage.NewOrderCross)
        {
            // The only branch that returns a value: a successful cross order produces a second
            // notice for its other side.
            return update(PMessage.NewOrderCross.class.cast(obj));
        }
        else if (obj instanceof PMessage.OrderCancelRequest)
        {
            update(PMessage.OrderCancelRequest.class.cast(obj));
        }
        else if (obj instanceof PMessage.OrderCancelReplaceRequest)
        {
            update(PMessage.OrderCancelReplaceRequest.class.cast(obj));
        }
        else if (obj instanceof ListExecuteReport)
        {
            update(ListExecuteReport.class.cast(obj));
        }
        else if (obj instanceof PAlgorithmTrade.AlgoBaseOrderEntrust)
        {
            update(PAlgorithmTrade.AlgoBaseOrderEntrust.class.cast(obj));
        }
        else if (obj instanceof PAlgorithmTrade.AlgoBaseOrderCancel)
        {
            update(PAlgorithmTrade.AlgoBaseOrderCancel.class.cast(obj));
        }
        else if (obj instanceof PAlgorithmTrade.AlgoBaseOrderCancelReplaceRequest)
        {
            update(PAlgorithmTrade.AlgoBaseOrderCancelReplaceRequest.class.cast(obj));
        }
        else if (obj instanceof AlgorithmStatusNoticeReport)
        {
            update(AlgorithmStatusNoticeReport.class.cast(obj));
        }
        else if (obj instanceof PInstructionManagement.NewInstructionReq)
        {
            // Unpacking the Any details can throw InvalidProtocolBufferException. The error is
            // logged and the notice keeps whatever content it had before.
            try
            {
                update(PInstructionManagement.NewInstructionReq.class.cast(obj));
            }
            catch (InvalidProtocolBufferException e)
            {
                logger.error("InvalidProtocolBufferException", e);
            }
        }
        else if (obj instanceof PWorkflow.DoActionReq)
        {
            update(PWorkflow.DoActionReq.class.cast(obj));
        }
        else if (obj instanceof ExecutionReport)
        {
            update(ExecutionReport.class.cast(obj));
        }
        else if (obj instanceof CancelRejectReport)
        {
            update(CancelRejectReport.class.cast(obj));
        }
        else if (obj instanceof PPostTrade.TradeCaptureReport)
        {
            update(PPostTrade.TradeCaptureReport.class.cast(obj));
        }
        else if (obj instanceof RiskMonitorReport)
        {
            update(RiskMonitorReport.class.cast(obj));
        }
        else if (obj instanceof StrategyNoticeReport)
        {
            update(StrategyNoticeReport.class.cast(obj));
        }
        else if (obj instanceof InstructionReport)
        {
            update(InstructionReport.class.cast(obj));
        }
        else if (obj instanceof cms.tmx.http.api.strategy.dto.ExecutionReport)
        {
            update(cms.tmx.http.api.strategy.dto.ExecutionReport.class.cast(obj));
        }
        else if (obj instanceof TransPosReport)
        {
            update(TransPosReport.class.cast(obj));
        }
        else if (obj instanceof ResourceReport)
        {
            update(ResourceReport.class.cast(obj));
        }
        else if (obj instanceof RiskResult)
        {
            update(RiskResult.class.cast(obj));
        }
        else if (obj instanceof HttpInsPushMessage)
        {
            update(HttpInsPushMessage.class.cast(obj));
        }
        else if (obj instanceof ContextSettings)
        {
            update(ContextSettings.class.cast(obj));
        }
        else if (obj instanceof HedgeTaskInfo)
        {
            update(HedgeTaskInfo.class.cast(obj));
        }
        else if (obj instanceof OrderCancelReject)
        {
            update(OrderCancelReject.class.cast(obj));
        }
        
        // Every branch except the cross order ends here, so a null result does not mean failure.
        return null;
    }

    /** 新单 */
    public void update(PMessage.NewOrderSingle order)
    {
        // Strips a trailing run of underscores and capital letters, for example "880012_AB"
        // becomes "880012", so the account matches the plain account id.
        setAccount(order.getExtAccntId().replaceAll("[_A-Z]*$", ""));
        // With the prompt setting on, a failed order is flagged right away; the exception type and
        // sound still come from CheckExceptionTip.
        String result = checkStatus(opStatus);
        if ("下单失败,".equals(result) && getExceptionTip())
        {
            setCheckType("true");
        }
        PComponent.Instrument inst = order.getInstrument();
        String type = inst.getSecurityType();
        String secCode = inst.getSecurityId();
        node.setRaw(inst.getMarket());
        String market = node.getValue();
        RefItem refItem = refMng.getItem(type, inst.getMarket(), secCode);
        String secName = refItem == null ? "" : refItem.getName();
        String bs = checkSide(order.getSide(), order.getPositionEffect());
        int ordType = order.getOrdTypeValue();
        String price;
        // Order type 49 carries no price, so the price is left empty and pack drops it from the
        // text.
        if (49 == ordType)
        {
            price = "";
        }
        else
        {
            // Uses the security's scale for decimals, or 3 when reference data has no entry for
            // it.
            price = StringUtils.toStr(order.getPrice(), refItem == null ? 3 : refItem.getScale());
        }
        // The quantity is cast to int, which drops any fractional part.
        int count = (int) order.getOrderQty();
        String cause = checkCause(opStatus);
        String content = pack(result, secCode, market, secName, bs, price, count, cause);
        setContent(content);
    }

    /** 双边单 */
    public MessagePrompt update(PMessage.NewOrderCross order)
    {
        // A cross order is shown as one notice per side: side 0 fills this instance and side 1
        // goes into a returned copy.
        setAccount(order.getExtAccntId().replaceAll("[_A-Z]*$", ""));
        String result = checkStatus(opStatus);
        PComponent.Instrument inst = order.getInstrument();
        String type = inst.getSecurityType();
        String secCode = inst.getSecurityId();
        node.setRaw(inst.getMarket());
        String market = node.getValue();
        RefItem refItem = refMng.getItem(type, inst.getMarket(), secCode);
        String secName = refItem.getName();
        String cause = checkCause(opStatus);
        // On failure, or when there is no reply, the content gets the fixed "双边单下单失败," prefix and
        // no side details, and null is returned so no second notice appears.
        if (opStatus == null || opStatus.getStatus() != 1)
        {
            String content = pack("双边单下单失败,", secCode, market, secName, cause);
            setContent(content);
            return null;
        }
        PComponent.SideCrossOrdMod ordMod1 = order.getModSide(0);
        String bs = checkSide(ordMod1.getSideValue());
        String price = StringUtils.toStr(ordMod1.getPrice(), refItem.getScale());
        int count = (int) ordMod1.getOrderQty();
        String content = pack(result, secCode, market, secName, bs, price, count, cause);
        setContent(content);
        // clone copies only account and type, so the returned notice has no opStatus, audio or
        // check flag.
        PComponent.SideCrossOrdMod ordMod2 = order.getModSide(1);
        MessagePrompt msg = clone(this);
        bs = checkSide(ordMod2.getSideValue());
        price = StringUtils.toStr(ordMod2.getPrice(), refItem.getScale());
        count = (int) ordMod2.getOrderQty();
        content = pack(result, secCode, market, secName, bs, price, count, cause);
        msg.setContent(content);
        return msg;
    }

    /** 撤单 */
    public void update(PMessage.OrderCancelRequest order)
    {
        // Cancel requests word their result with checkResult, so CheckExceptionTip later matches
        // the "撤单失败" prefix.
        setAccount(order.getExtAccntId().replaceAll("[_A-Z]*$", ""));
        String result = checkResult(opStatus);
        if ("撤单失败,".equals(result) && getExceptionTip())
        {
            setCheckType("true");
        }
        PComponent.Instrument inst = order.getInstrument();
        String type = inst.getSecurityType();
        // An empty security type in the FUTURES market group is looked up as "FUT"; the execution
        // and cancel-reject handlers apply the same rule.
        if(type.isEmpty() && inst.getMarketGroup().equals("FUTURES")){
            type = "FUT";
        }
        String secCode = inst.getSecurityId();
        node.setRaw(inst.getMarket());
        String market = node.getValue();
        RefItem refItem = refMng.getItem(type, inst.getMarket(), secCode);
        String secName = refItem == null ? "" : refItem.getName();
        String cause = checkCause(opStatus);
        // A cancel notice shows no side, price or quantity, only the security and the cause.
        String content = pack(result, secCode, market, secName, cause);
        setContent(content);
    }

    /** 撤单被拒 */
    public void update(OrderCancelReject rej)
    {
    	// The account is replaced only when the fund service finds a non-empty investor id;
    	// otherwise the previous value stays.
    	String invesId = fundService.getCcsInvesId(rej.getExtAccntId());
    	if(!StringUtils.isEmpty(invesId)){
            setAccount(invesId);
    	}
        
       
        
        String id = rej.getOrderId();
        String text = rej.getRejMsg();
        // Prefers the reject message and falls back to the cancel-reject reason when the message
        // is empty.
        if (StringUtils.isEmpty(text))
        {
            text = rej.getCxlRejReason();
        }
        String securitId = "";
        String market = "";
        // The instrument may be missing; the security id and market then stay empty, and pack
        // leaves them out.
        if (rej.getInstrument() != null)
        {
            securitId = rej.getInstrument().getSecurityId();
            marketNode.setRaw(rej.getInstrument().getMarket());
            market = marketNode.getValue();
        }
        
        // The order id comes first, before the "撤单被拒,原因:" label and the reason text.
        String content = pack(id, securitId, market, "撤单被拒,原因:", text);
        setContent(content);
    }

    /** 改单 */
    public void update(PMessage.OrderCancelReplaceRequest order)
    {
        setAccount(order.getExtAccntId().replaceAll("[_A-Z]*$", ""));
        // checkReplace words the result as cancel-and-replace; only the new price is shown, not
        // the side or quantity.
        String result = checkReplace(opStatus);
        PComponent.Instrument inst = order.getInstrument();
        String type = inst.getSecurityType();
        if(type.isEmpty() && inst.getMarketGroup().equals("FUTURES")){
            type = "FUT";
        }
        String secCode = inst.getSecurityId();
        node.setRaw(inst.getMarket());
        String market = node.getValue();
        RefItem refItem = refMng.getItem(type, inst.getMarket(), secCode);
        String secName = refItem == null ? "" : refItem.getName();
        String cause = checkCause(opStatus);
        int ordType = order.getOrdTypeValue();
        String price;
        if (49 == ordType)
        {
            price = "";
        }
        else
        {
            price = StringUtils.toStr(order.getPrice(), refItem == null ? 3 : refItem.getScale());
        }
        String content = pack(result, secCode, market, secName, price, cause);
        setContent(content);
    }

    /** 批次委托回报 */
    public void update(ListExecuteReport report)
    {
        // Example: list "L1" with exec type 1, 3 successes and 1 failure gives type "下单" and
        // content "下单提交,  批次号L1  成功3笔  失败1笔  请查看委托详情".
        POrderService.ListExecuteReport re = report.getReport();
        String listId = re.getListId();
        setAccount(re.getExtAccntId().replaceAll("[_A-Z]*$", ""));
        String type = checkListReport(re.getListExecType());
        setType(type);
        int succNum = re.getSuccessNum();
        int failNum = re.getFailNum();
        String content = pack(type + "提交,", "批次号" + listId, "成功" + succNum + "笔", "失败" + failNum + "笔");
        if (failNum > 0)
        {
            content += "请查看委托详情";
        }
        setContent(content);
    }

    /**
     * Any code other than 1, 2 or 3 gives "未定义".
     */
    private String checkListReport(int op)
    {
        logger.debug("op: " + op);
        if (op == LT_NEW_TASK)
        {
            return "下单";
        }
        else if (op == LT_CANCEL_TASK)
        {
            return "撤单";
        }
        else if (op == LT_REPLACE_TASK)
        {
            return "撤单重下";
        }
        return "未定义";
    }

    /**
     * Builds a fresh notice that carries only account and type; content is set later by the
     * caller.
     */
    private MessagePrompt clone(MessagePrompt msg)
    {
        MessagePrompt mp = new MessagePrompt();
        mp.setAccount(msg.getAccount());
        mp.setType(msg.getType());
        return mp;
    }

    /**
     * The security name comes from the instrument symbol, not from reference data, and the price
     * is always empty, so pack leaves it out.
     */
    private void update(PAlgorithmTrade.AlgoBaseOrderEntrust algo)
    {
        final String fundAcc = algo.getExtAccntId();
        setAccount(fundAcc.replaceAll("[_A-Z]*$", ""));
        String result = checkStatus(opStatus);
        PAlgorithmTrade.Instrument inst = algo.getInstrument();
        String secCode = inst.getSecurityId();
        String secName = inst.getSymbol();
        node.setRaw(inst.getMarket());
        String market = node.getValue();
        String bs = checkAlgo(algo.getSideValue(), algo.getAlgorithmTypeValue());
        String price = "";
        int count = algo.getOrderQty();
        String cause = checkCause(opStatus);
        String content = pack(result, secCode, market, secName, bs, price, count, cause);
        setContent(content);
    }

    /**
     * The algo dictionary names the algorithm by its type value; the notice shows that name and
     * the algo system order id.
     */
    private void update(PAlgorithmTrade.AlgoBaseOrderCancel order)
    {
        int algoType = order.getAlgoTypeValue();
        algo.setRaw(String.valueOf(algoType));
        String algoName = algo.getValue();
        String id = order.getAlgoSysOrderId();
        String result = checkResult(opStatus);
        String cause = checkCause(opStatus);
        String content = pack(result, algoName, id, cause);
        setContent(content);
    }

    /**
     * Shows the original algo order id, the one being replaced.
     */
    private void update(PAlgorithmTrade.AlgoBaseOrderCancelReplaceRequest order)
    {
        int algoType = order.getAlgoTypeValue();
        algo.setRaw(String.valueOf(algoType));
        String algoName = algo.getValue();
        String id = order.getOrigAlgoSysOrderId();
        String result = checkReplace(opStatus);
        String cause = checkCause(opStatus);
        String content = pack(result, algoName, id, cause);
        setContent(content);
    }

    /**
     * The account starts as "portfolioId(portfolioName)" and may be replaced below. The action
     * name comes from BsDict by action id, with "下达建议" when there is no entry. Details that match
     * none of the three advice types leave the content unchanged.
     */
    private void update(PInstructionManagement.NewInstructionReq req) throws InvalidProtocolBufferException
    {
        PInstruction.Instruction instruction = req.getInstruction();
        String portId = instruction.getPortfolioId();
        String portName = modPort.getPortfolioNameById(portId);
        setAccount(portId + "(" + portName + ")");
        int actionId = req.getContext().getActionId();
        String action = BsDict.INSTRUCTION_TYPE_MAP.get(String.valueOf(actionId));
        Any any = instruction.getDetails();
        if (action == null)
        {
            action = "下达建议";
        }
        if (any.is(PInstruction.AlgorithmOrderAdvice.class))
        {
            PInstruction.AlgorithmOrderAdvice advice = any.unpack(PInstruction.AlgorithmOrderAdvice.class);
            String result = checkInst(opStatus, action);
            PComponent.Instrument inst = advice.getInstrument();
            String secCode = inst.getSecurityId();
            String secName = inst.getSymbol();
            node.setRaw(inst.getMarket());
            String market = node.getValue();
            String bs = checkAlgo(advice.getSideValue(), advice.getAlgorithmTypeValue());
            String price = "";
            // Resets the shared accumulator before summing the quantities of each account entry.
            count = 0;
            List<PInstruction.AccntSecInfo> list = advice.getAccntSecInfoList();
            // Instruction type 8 shows the first account entry's investor id instead of the
            // portfolio, which needs at least one entry in the list.
            if (8 == instruction.getType())
            {
                setAccount(list.get(0).getInvestorId());
            }
            // Adds every account entry's quantity, for example 100 + 200 gives count 300.0.
            list.forEach(info -> count += info.getOrderQty());
            String cause = checkCause(opStatus);
            String content = pack(result, secCode, market, secName, bs, price, count, cause);
            setContent(content);
        }
        else if (any.is(PInstruction.SingleOrderAdvice.class))
        {
            PInstruction.SingleOrderAdvice advice = any.unpack(PInstruction.SingleOrderAdvice.class);
            String result = checkInst(opStatus, action);
            String secCode = advice.getSecurityId();
            RefItem refItem = refMng.getItem(advice.getSecurityType(), advice.getMarket(), secCode);
            String secName = refItem.getName();
            node.setRaw(advice.getMarket());
            String market = node.getValue();
            String bs = checkSide(advice.getSide());
            double price = advice.getPrice();
            count = 0;
            List<PInstruction.AccntSecInfo> list = advice.getAccntSecInfoList();
            // Same account rule for type 2 single-order advice.
            if (2 == instruction.getType())
            {
                setAccount(list.get(0).getInvestorId());
            }
            list.forEach(info -> count += info.getOrderQty());
            String cause = checkCause(opStatus);
            // price and count are doubles here, so pack prints them as Java does, for example
            // 300.0 rather than 300.
            String content = pack(result, secCode, market, secName, bs, price, count, cause);
            setContent(content);
        }
        else if (any.is(PInstruction.AdjustPosAlgoOrderAdvice.class))
        {
            PInstruction.AdjustPosAlgoOrderAdvice advice = any.unpack(PInstruction.AdjustPosAlgoOrderAdvice.class);
            String result = checkInst(opStatus, action);
            String cause = checkCause(opStatus);
            String accountId = advice.getInvestorId();
            String basketName = advice.getBasketName();
            // Replaces the portfolio account only when the advice names an investor.
            if (!accountId.isEmpty())
            {
                setAccount(accountId);
            }
            String content = pack(result, "调仓目标篮子:" + basketName, " " + cause);
            setContent(content);
        }
    }

    private void update(PWorkflow.DoActionReq req)
    {
        // Sends the workflow action reply: instruction id from the model, action name from BsDict,
        // and result and cause from opStatus.
        long entryId = req.getEntryId();
        int actionId = req.getActionId(); // 操作(删除/确认等)
        String id = modInst.getInstByEntryId(entryId).getId();
        String action = BsDict.INSTRUCTION_TYPE_MAP.get(String.valueOf(actionId)); // 获取操作名称
        String result = checkInst(opStatus, action);
        String cause = checkCause(opStatus);
        String content = pack(result, id, cause);
        setContent(content);
    }

    /**
     * Only cancel trade reports produce content; other report types leave the notice unchanged.
     */
    private void update(PPostTrade.TradeCaptureReport trade)
    {
        PField.TradeReportType reportType = trade.getTradeReportType();
        if (PField.TradeReportType.TRADE_REPORT_TYPE_CANCEL.equals(reportType))
        {
            String id = trade.getTradeReportId();
            String result = checkResult(opStatus);
            String cause = checkCause(opStatus);
            String content = pack(result, id, cause);
            setContent(content);
        }
    }

    /** 篮子指令 */
    public void updateBasketInst(BasketOrderAdvice advice, String panelType, Object obj, String risk)
    {
        String action = "2".equals(panelType) ? "下达建议" : "下达指令";
        String result;
        String cause;
        if (obj instanceof String)
        {
            result = action + "提交,";
            cause = "操作成功";
        }
        else
        {
            String msg = MException.class.cast(obj).getMessage();
            result = action + "失败,";
            cause = msg;
        }
        // A null risk text becomes empty so that pack leaves it out.
        if (risk == null)
        {
            risk = "";
        }
        String content;
        if (advice != null)
        {
            // Defaults to the first item's investor id, which needs a non-empty item list; a
            // non-empty portfolio id replaces it with "id(name)".
            String account = advice.getItemList().get(0).getInvestorId();
            String portId = advice.getPortfolioId();
            if (!portId.isEmpty())
            {
                account = portId + "(" + advice.getPortfolioName() + ")";
            }
            String basketName = advice.getBasketName();
            basketSide.setRaw(String.valueOf(advice.getSide()));
            String bs = basketSide.getValue();
            basketPrice.setRaw(String.valueOf(advice.getPriceType()));
            String priceType = basketPrice.getValue();
            String percent = advice.getFloatPercent() + "%";
            basketStg.setRaw(String.valueOf(advice.getStrategyType()));
            String strateType = basketStg.getValue();
            double strate = advice.getStrategyValue();
            int instType = advice.getInstructionType();
            // Instruction types 12 and 13 omit the price type and float percent from the text.
            if (instType == 12 || instType == 13)
            {
                content = pack(result, basketName, bs, strateType, strate, cause, risk);
            }
            else
            {
                content = pack(result, basketName, bs, priceType, percent, strateType, strate, cause, risk);
            }
            setAccount(account);
        }
        else
        {
            // Without advice only the result and the cause are shown, and the account is left
            // unchanged.
            content = pack(result, cause);
        }
        setType("指令下达 ");
        setContent(content);
    }

    /** 普通单指令 */
    public void updateRegularInst(OrderAdvice advice, String panelType, Object obj, String risk)
    {
        String action = "2".equals(panelType) ? "下达建议" : "下达指令";
        String result = "";
        String cause = "";
        String reference = "";
        if (obj instanceof String)
        {
            String id = String.valueOf(obj);
            result = action + "提交,";
            cause = "操作成功";
            reference = "(" + id + ")";
        }
        else
        {
            String msg = MException.class.cast(obj).getMessage();
            result = action + "失败,";
            cause = msg;
        }
        if (risk == null)
        {
            risk = "";
        }
        String content;
        if (advice != null)
        {
            // Uses the same account rule as the basket method: first entry's investor unless a
            // portfolio id is present.
            String account = advice.getAccSecInfoList().get(0).getInvestorId();
            String portId = advice.getPortfolioId();
            if (!portId.isEmpty())
            {
                account = portId + "(" + advice.getPortfolioName() + ")";
            }
            side.setRaw(String.valueOf(advice.getSide()));
            String bs = side.getValue();
            int ordType = advice.getOrdType();
            String price;
            // Order type 49 again leaves the price out; otherwise the scale comes from reference
            // data, or 3 when there is no entry.
            if (49 == ordType)
            {
                price = "";
            }
            else
            {
                RefItem refItem = refMng.getItem(advice.getSecType(), advice.getMarket(), advice.getSec());
                price = StringUtils.toStr(advice.getPrice(), refItem == null ? 3 : refItem.getScale());
            }
            long qty = advice.getOrderQty();
            String secId = advice.getSec();
            String secName = advice.getSecName();
            marketNode.setRaw(advice.getMarket());
            String market = marketNode.getValue();
            content = pack(result, secId, market, secName, bs, price, qty, cause, reference, risk);
            setAccount(account);
        }
        else
        {
            content = pack(result, cause);
        }
        setType("指令下达 ");
        setContent(content);
    }

    /** 委托下达 */
    public void updateMiseOrder(MEvent event, Object obj)
    {
        String action = "下单提交";
        String cause = "";
        String id = "";
        String result;

        if (obj instanceof String)
        {
            id = String.valueOf(obj);
            result = action + ",";
            cause = "操作成功";
        }
        else
        {
            String msg = MException.class.cast(obj).getMessage();
            result = action + "失败,";
            cause = msg;
        }
        String content;
        if (event != null)
        {
            // Reads the account and basket name from the event under the keys "inst_id" and
            // "bask_name".
            String accountId = event.getStr("inst_id");
            String baskName = event.getStr("bask_name");
            setAccount(accountId);
            content = pack(result, "目标篮子:" + baskName, cause + "(" + id + ")");
        }
        else
        {
            content = pack(result, cause);
        }
        setType("委托下达 ");
        setContent(content);
    }

    /** 委托撤单 */
    public void updateMiseCancel(MEvent event)
    {
        String action = "撤单提交";
        String cause = "操作成功";
        String content;
        if (event.getObj() instanceof MException)
        {
            String msg = MException.class.cast(event.getObj()).getMessage();
            String result = action + "失败,";
            cause = msg;
            String order = event.getStr("order_id");
            content = pack(result, cause + "(" + order + ")");
        }
        else
        {
            String order = event.getStr("order_id");
            content = pack(action, cause + "(" + order + ")");
        }
        String accountId = event.getStr("inst_id");
        setAccount(accountId);
        setType("撤单");
        setContent(content);

    }

    /** 大宗交易 */
    public void updateBlockTrade(MEvent event)
    {
        String action = "";
        String cause = "操作成功";
        String msg = "";
        Object param = event.get("block_param");
        if (param instanceof BlockTradeParam)
        {
            BlockTradeParam blockParam = BlockTradeParam.class.cast(param);
            action = blockParam.getAction();
            blockType.setRaw(String.valueOf(blockParam.getApplType()));
            // Joins security id, market, symbol, block order type name, price with 3 decimals and
            // quantity, each followed by a space.
            msg = blockParam.getInstrument().getSecId() + " " + blockParam.getInstrument().getMarket().getValue() + " "
                    + blockParam.getInstrument().getSymbol() + " " + blockType.getValue() + " "
                    + StringUtils.toStr(blockParam.getPrice(), 3) + " " + blockParam.getOrderQty() + " ";

            setAccount(blockParam.getInvestorId());
        }
        String content;
        if (event.getObj() instanceof MException)
        {
            // 操作失败
            cause = MException.class.cast(event.getObj()).getMessage();
            String result = "大宗交易提交失败,";
            content = pack(result, msg, cause);
        }
        else
        {
            // 操作成功
            content = pack(action, msg, cause);
        }
        setContent(content);
    }

    /** 账户调仓目标篮子 */
    public void updateMise(AdjustPosAdvice adj, String panelType, Object obj)
    {
        String action = "2".equals(panelType) ? "下达建议" : "下达指令";
        String result;
        String cause = "";
        String id = "";
        if (obj instanceof String)
        {
            id = String.valueOf(obj);
            result = action + ",";
            cause = "操作成功";
        }
        else
        {
            String msg = MException.class.cast(obj).getMessage();
            result = action + "失败,";
            cause = msg;
        }
        String content;
        if (adj != null)
        {
            String accountId = adj.getInvestorId();
            String portId = adj.getPortfolioId();
            String portName = adj.getPortfolioName();

            String basketName = "";
            if (adj.getBasket() != null)
            {
                // Adds the basket label only when the advice has a basket; otherwise the empty
                // string is skipped by pack.
                basketName = basketName + "调仓目标篮子:" + adj.getBasket().getName();
            }
            setAccount(accountId);
            if (!portId.isEmpty())
            {
                setAccount(portId + "(" + portName + ")");
            }

            content = pack(result, basketName, cause, id);
        }
        else
        {
            content = pack(result, cause);
        }
        setType("指令下达 ");
        setContent(content);
    }

    /** 综合算法报盘 */
    public void updateAlgoInst(AlgoParam advice, String panelType, Object obj, String risk)
    {
        String action = "2".equals(panelType) ? "下达建议" : "下达指令";
        String result = "";
        String cause = "";
        String reference = "";
        String price = "";
        if (obj instanceof String)
        {
            // 下达成功
            String id = String.valueOf(obj);
            result = action + "提交,";
            cause = "操作成功";
            reference = "(" + id + ")";
        }
        else
        {
            // 操作失败
            String msg = MException.class.cast(obj).getMessage();
            result = action + "失败,";
            cause = msg;
        }
        if (risk == null)
        {
            risk = "";
        }
        String content;
        if (advice != null)
        {
            String account = advice.getAccSecInfoList().get(0).getInvestorId();
            String portId = advice.getPortfolio();
            if (!portId.isEmpty())
            {
                account = portId + "(" + advice.getPortfolioName() + ")";
            }
            // Buy maps to raw side code 49 and anything else to 50 before the side dictionary
            // lookup.
            side.setRaw(advice.isBuy() ? Integer.toString(49) : Integer.toString(50));
            String bs = "算法" + side.getValue();
            int type = advice.getAlgoType();
            // Types 15, 16, 19 and 20 are multiplied by ten before the algo dictionary lookup, for
            // example 16 is looked up as 160; all other types are used as they are.
            switch (type)
            {
                case 15:
                case 16:
                case 19:
                case 20:
                    type *= 10;
                    break;

                default:
                    break;
            }

            algo.setRaw(String.valueOf(type));
            String algoType = "(" + algo.getValue() + ")";
            long qty = advice.getCount();
            String secId = advice.getCode();
            String secName = advice.getName();
            marketNode.setRaw(advice.getMarket());
            String market = marketNode.getValue();
            content = pack(result, secId, market, secName, bs, algoType, price, qty, cause, reference, risk);
            setAccount(account);
        }
        else
        {
            content = pack(result, cause);
        }
        setType("指令下达 ");
        setContent(content);

    }

    /**
     * The result word is the execution type name and the status is the order status name, both
     * read from the dictionaries. The name and price appear only when reference data knows the
     * security.
     */
    private void update(ExecutionReport mxReport)
    {
        PMessage.ExecutionReport report = mxReport.getReport();
        setAccount(report.getExtAccntId().replaceAll("[_A-Z]*$", ""));
        execType.setRaw(String.valueOf(report.getExecTypeValue()));
        String result = execType.getValue();
        // The order id is trimmed so surrounding spaces do not reach the text.
        String orderId = report.getSingleOrder().getOrderId().trim();
        PComponent.Instrument inst = report.getInstrument();
        String type = inst.getSecurityType();
        if(type.isEmpty() && inst.getMarketGroup().equals("FUTURES")){
            type = "FUT";
        }
        String secCode = inst.getSecurityId();
        node.setRaw(inst.getMarket());
        String market = node.getValue();
        RefItem refItem = refMng.getItem(type, inst.getMarket(), secCode);
        String secName = "";
        String price = "";
        if (refItem != null)
        {
            secName = refItem.getName();
            price = StringUtils.toStr(report.getPrice(), refItem.getScale());
        }
        String bs = checkSide(report.getSideValue());
        int count = (int) report.getOrderQty();
        String cause = report.getRejMsg();
        ordStatus.setRaw(String.valueOf(report.getOrdStatusValue()));
        String status = ordStatus.getValue();
        String content = pack(result, orderId, secCode, market, secName, bs, price, count, status, cause);
        setContent(content);

    }

    /**
     * The result still comes from opStatus, so setOpStatus must be called first. The cause shown
     * is the reject message from the report.
     */
    private void update(CancelRejectReport report)
    {
        PMessage.OrderCancelReject cancel = report.getReport();
        setAccount(cancel.getExtAccntId().replaceAll("[_A-Z]*$", ""));
        String result = checkResult(opStatus);
        if ("撤单失败,".equals(result) && getExceptionTip())
        {
            setCheckType("true");
        }
        String orderId = cancel.getSingleOrder().getOrderId().trim();
        PComponent.Instrument inst = cancel.getInstrument();
        String type = inst.getSecurityType();
        if(type.isEmpty() && inst.getMarketGroup().equals("FUTURES")){
            type = "FUT";
        }

        String secCode = inst.getSecurityId();
        node.setRaw(inst.getMarket());
        String market = node.getValue();
        RefItem refItem = refMng.getItem(type, inst.getMarket(), secCode);
        String secName = refItem == null ? "" : refItem.getName();
        String cause = cancel.getRejMsg();
        String content = pack(result, orderId, secCode, market, secName, cause);
        setContent(content);
    }

    /**
     * Action and risk level stay empty for values not handled here, and pack then leaves them out.
     */
    private void update(RiskResult report)
    {
        String orderType = "";
        if (report.getEntrustAction() == EntrustAction.EN_ACTION_NEW_ORDER)
        {
            orderType = "委托";
        }
        else if (report.getEntrustAction() == EntrustAction.EN_ACTION_CANCEL_ORDER)
        {
            orderType = "撤单";
        }
 
        String riskType = "";
        if (report.getRiskCode() == RiskRetCode.RISK_RET_CODE_WARN)
        {
            riskType = "风控预警";
        }
        else if (report.getRiskCode() == RiskRetCode.RISK_RET_CODE_FORBID)
        {
            riskType = "风控禁止";
        }
        String orderId = report.getOrderId();
        Instrument inst = report.getInstrument();
        String secCode = "";
        String secName = "";
        String market = "";
        // Without an instrument the security fields stay empty and are dropped from the text.
        if (inst != null)
        {
            secCode = inst.getSecurityId();
            node.setRaw(inst.getMarket());
            market = node.getValue();
            RefItem refItem = refMng.getItem(inst.getSecurityType(), inst.getMarket(), secCode);
            if (refItem != null)
            {
                secName = refItem.getName();
            }
        }
        String riskInfo = report.getRiskInfo();
        String content = pack(orderType, riskType, orderId, secCode, market, secName, riskInfo);
        setContent(content);

    }

    /** 风控监控指标 */
    public void update(RiskMonitorReport report)
    {
        PUnifyRiskService.RiskMonitorResp risk = report.getReport();
        setType("风险监控 ");
        risk.getRiskQuotaId();
        risk.getRiskTimestamp();
        String objName = risk.getObjectName();
        String riskName = risk.getRiskName();
        String indexName = risk.getRiskQuotaName();
        riskType.setRaw(String.valueOf(risk.getRiskType()));
        double curVal = risk.getValue();
        riskAction.setRaw(String.valueOf(risk.getRiskActionValue()));
        String setVal = risk.getSetValue();
        PRiskSyncService.Instrument inst = risk.getInstrument();
        String secCode = inst.getSecurityId();
        String content = "";
        if (secCode.isEmpty())
        {
            content = pack(objName, riskName, indexName, riskType, curVal, riskAction, setVal);
        }
        else
        {
            String secName = "";
            RefItem refItem = refMng.getItem(inst.getSecurityType(), inst.getMarket(), secCode);
            if (refItem != null)
            {
                secName = refItem.getName();
            }
            content = pack(objName, riskName, indexName, secCode, secName, riskType, curVal, riskAction, setVal);
        }
        setContent(content);

    }

    /** 策略执行异常提示 */
    private void update(StrategyNoticeReport report)
    {
        PStrategy.StrategyNotice strategy = report.getReport();
        String account = strategy.getExtFundAccntId();
        setAccount(account);
        String strategyName = strategy.getName();
        String cause = strategy.getErrorMsg();
        String content = pack(strategyName, "异常停止", "原因", cause);
        String id = strategy.getContextId();
        if (id.contains("|"))
        {
            content = pack(strategyName, "对冲任务" + id, "异常停止", "原因", cause);
        }
        setContent(content);
    }

    private void update(ContextSettings context)
    {
        Gson gson = new Gson();
        String json = gson.toJson(context.getDetails());
        JsonObject jo = gson.fromJson(json, JsonObject.class);
        String extFundId = "";
        if(jo.get("@type").getAsString().contains("XbondContextSettings")){
            XbondContextSettings xbond = gson.fromJson(jo, XbondContextSettings.class);
            extFundId = xbond.getAccount().getExtFundAccntId();
        } else if(jo.get("@type").getAsString().contains("CustomContextSettings")){
            CustomContextSettings custom = gson.fromJson(jo, CustomContextSettings.class);
            extFundId = custom.getAccount().getExtFundAccntId();
        }
        // Fund accounts are looked up with the "IB" argument; when none is found the account stays
        // unchanged.
        FundAccount fund = fundService.getFundAccountNew(extFundId, "IB");
        if(fund != null){
            setAccount(fund.getInvestId());
        }
        String strategyName = context.getName();
        String cause = context.getText();
        String content = pack(strategyName, "异常停止", "原因", cause);
        setContent(content);
    }
    
    /**
     * Same account lookup as the context settings handler, with the task id shown under the "对冲任务"
     * label.
     */
    private void update(HedgeTaskInfo task)
    {
        String extFundId = task.getAccount().getExtFundAccntId();
        FundAccount fund = fundService.getFundAccountNew(extFundId, "IB");
        if(fund != null){
            setAccount(fund.getInvestId());
        }
        String strategyName = task.getOrigAlgoName();
        String cause = task.getText();
        String id = task.getTaskId();
        content = pack(strategyName, "对冲任务" + id, "异常停止", "原因", cause);
        setContent(content);
    }

    /** 算法状态变化推送 */
    private void update(AlgorithmStatusNoticeReport algoStatu)
    {
        PAlgorithmTrade.AlgorithmStatusNotice notice = algoStatu.getReport();
        setAccount(notice.getExtAccntId());
        String id = notice.getAlgoSysOrderId();
        String algoName = notice.getExtAccntId();
        String text = notice.getText().replace("remark", "");
        algoStatus.setRaw(String.valueOf(notice.getBaseOrderStatusValue()));
        String status = algoStatus.getValue();
        String content = pack(id, algoName, status, text);
        PAlgorithmTrade.Instrument inst = notice.getInstrument();
        if(inst != null && !inst.getSecurityId().isEmpty()){
            String secInfo = inst.getSecurityId();
            content = pack(id, algoName, secInfo, status, text);
        }
        setContent(content);
    }

    /** 指令异常提示 */
    private void update(InstructionReport report)
    {
        PInstructionManagement.InstructionReport pReport = report.getReport();
        setType("指令下达 ");
        PInstruction.Instruction pInst = pReport.getInstruction(0);
        String id = pInst.getInstructionId();
        instructionType.setRaw(String.valueOf(pInst.getStatusValue()));
        String instType = instructionType.getValue();
        Instruction inst = new Instruction();
        inst.update(pInst);
        String orderObj = inst.getOrderObj();
        String errInfo = pReport.getInstruction(0).getErrInfo();
        // A non-empty error turns the label into "指令异常 " and selects the error sound.
        if (!errInfo.isEmpty())
        {
            setType("指令异常 ");
            setAudio(SoundControl.Audio.ERROR);
        }
        String content = pack(id, instType, orderObj, errInfo);
        setContent(content);
    }

    /** 指令异常提示 */
    private void update(HttpInsPushMessage cast)
    {
        cms.tmx.http.instruction.dto.Instruction instruction = cast.getInstruction();
        ObInstruction obIns = new ObInstruction();
        obIns.update(instruction);
        setType("指令下达 ");
        List<ExecJob> job = cast.getJob();
        String errInfo = "";
        if (job != null && job.size() > 0)
        {
            errInfo = job.get(0).getRiskCheckInfo() + " " + job.get(0).getErrInfo();
        }
        String content = pack(obIns.getId(), obIns.getInsStatus(), obIns.getSecurityCode(), obIns.getSecurityName(),
                obIns.getTypeName(), obIns.getStatusName(), errInfo);
        if (!obIns.getErrInfo().trim().isEmpty())
        {
            setType("指令异常 ");
            setAudio(SoundControl.Audio.ERROR);
        }
        setContent(content);
    }

    /** 新的委托执行回报通知 */
    private void update(cms.tmx.http.api.strategy.dto.ExecutionReport report)
    {
        setAccount("");
        if (report.getInvestorId() != null)
        {
            setAccount(report.getInvestorId());
        }
        if (report.getExecType() != null)
        {
            execType.setRaw(String.valueOf(report.getExecType().getValue()));
        }
        String result = execType.getValue();
        String orderId = report.getOrderId();
        // For market "XHKG" the counter order id is shown instead of the order id.
        if (report.getInstrument() != null && "XHKG".equals(report.getInstrument().getMarket()))
        {
            orderId = report.getCounterOrdId();
        }

        Instrument inst = report.getInstrument();
        // A cash payoff shows the amount with 2 decimals and no security details, then returns
        // early.
        if ("CASH_PAYOFF".equals(inst.getMarketIndicator()))
        {
            String cause = "";
            if (report.getRejMsg() != null)
            {
                cause = report.getRejMsg();
            }
            String status = report.getOrdStatus().toString();
            String amount = StringUtils.toStr(report.getOrderAmount(), 2);
            String content = pack(result, orderId, "直接还款", amount, status, cause);
            setContent(content);
            return;
        }

        String type = inst.getSecurityType();
        if (type != null && type.isEmpty() && inst.getMarketGroup().equals("FUTURES"))
        {
            type = "FUT";
        }
        String secCode = inst.getSecurityId();
        node.setRaw(inst.getMarket());
        String market = node.getValue();
        RefItem refItem = null;
        if (type != null)
        {
            refItem = refMng.getItem(type, inst.getMarket(), secCode);
        }

        String secName = "";
        String price = "";
        if (refItem != null)
        {
            secName = refItem.getName();
            price = StringUtils.toStr(report.getPrice(), refItem.getScale());
        }
        // The side text starts from the side enum and is overridden by the market indicator: issue
        // and voucher payoff get fixed words, and any other indicator with a non-empty description
        // uses that description.
        String bs = report.getSide() == null ? "" : report.getSide().toString();
        if ("COMMON_ISSUE".equals(inst.getMarketIndicator()))
        {
            bs = "询价申报";
        }
        else if ("VOUCHER_PAYOFF".equals(inst.getMarketIndicator()))
        {
            bs = "现券还券";
        }
        else
        {
            String desc = MarketIndicator.getDesc(inst.getMarketIndicator());
            if (!desc.isEmpty())
            {
                bs = desc;
            }
        }
        int count = (int) report.getOrderQty();
        String cause = "";
        if (report.getRejMsg() != null)
        {
            cause = report.getRejMsg();
        }
        String status = "";
        // A status is shown only for inactive reports whose status value is "48" or "49", and then
        // it is the description of code "73".
        if (report.getOrdStatus() != null && report.isInactive() && ("48".equals(report.getOrdStatus().getValue())
                || "49".equals(report.getOrdStatus().getValue())))
        {
            status = OrdStatus.getDes("73");
        }

        String content = pack(result, orderId, secCode, market, secName, bs, price, count, status, cause);
        setContent(content);
    }

    /** 资金站下单提示 */
    private void update(ResourceReport report)
    {
        PResource.Resource pReport = report.getReport();
        setType("指令下达 ");

        String orderObj = pReport.getReferenceName();
        String id = pReport.getReference();
        instructionType.setRaw(String.valueOf(pReport.getStatusValue()));
        String instType = instructionType.getValue();
        String errInfo = pReport.getErrInfo();
        String content = pack(id, instType, orderObj, errInfo);
        setContent(content);
    }

    /** 头寸回报 */
    private void update(TransPosReport report)
    {
        setAccount(report.getSrc().getInvestorId());
        execType.setRaw(String.valueOf(report.getExecType().getValue()));
        String result = execType.getValue();
        String orderId = report.getTransSeq();
        Instrument inst = report.getInstrument();
        RefItem refItem = null;
        String secCode = "";
        if (inst != null)
        {
            String type = inst.getSecurityType();
            secCode = inst.getSecurityId();
            if (type != null)
            {
                refItem = refMng.getItem(type, inst.getMarket(), secCode);
            }
        }

        String market = "";
        if (inst != null)
        {
            node.setRaw(inst.getMarket());
            market = node.getValue();
        }
        String secName = "";
        String price = "";
        if (refItem != null)
        {
            secName = refItem.getName();
            price = StringUtils.toStr(report.getConfirmPrice(), refItem.getScale());
        }
        else
        {
            price = StringUtils.toStr(report.getConfirmAmount(), 3);
        }

        // The side column shows the market indicator's value, or stays empty without an
        // instrument.
        String bs = inst == null ? "" : MarketIndicator.getValue(report.getInstrument().getMarketIndicator());

        int count = report.getConfirmQty();
        String cause = "";
        if (report.getRejMsg() != null)
        {
            cause = report.getRejMsg();
        }
        String status = report.getTransStatus().toString();
        String content = pack(result, orderId, secCode, market, secName, bs, price, count, status, cause);
        setContent(content);
    }

    /**
     * Builds "算法" plus the side name plus the algo name in parentheses, for example "算法" + "买" +
     * "(" + name + ")".
     */
    private String checkAlgo(int s, int type)
    {
        String side = checkSide(s);
        algo.setRaw(String.valueOf(type));
        return "算法" + side + "(" + algo.getValue() + ")";
    }

    // ===================================================== get && set =====
    public PBase.OpStatus getOpStatus()
    {
        return opStatus;
    }

    public void setOpStatus(PBase.OpStatus opStatus)
    {
        this.opStatus = opStatus;
    }

    /**
     * Appends each argument's string form followed by two spaces and skips arguments whose form is
     * empty. For example pack("a", "", 5) gives "a  5  ". A null argument prints as "null".
     */
    public static String pack(Object... objs)
    {
        StringBuilder content = new StringBuilder();
        for (Object obj : objs)
        {
            if (!String.valueOf(obj).isEmpty())
            {
                content.append(String.valueOf(obj) + "  ");
            }
        }
        return content.toString();
    }

    /**
     * Status code 1 means submitted; any other code, or no reply at all, means failed.
     */
    private String checkStatus(PBase.OpStatus status)
    {
        if (status == null) return "下单失败,";
        int code = status.getStatus();
        if (code == 1)
        {
            return "下单提交,";
        }
        else
        {
            return "下单失败,";
        }
    }

    private String checkResult(PBase.OpStatus status)
    {
        if (status == null) return "撤单失败,";
        int code = status.getStatus();
        if (code == 1)
        {
            return "撤单提交,";
        }
        else
        {
            return "撤单失败,";
        }
    }

    private String checkReplace(PBase.OpStatus status)
    {
        if (status == null) return "撤单重下失败,";
        int code = status.getStatus();
        if (code == 1)
        {
            return "撤单重下提交,";
        }
        else
        {
            return "撤单重下失败,";
        }
    }

    private String checkInst(PBase.OpStatus status, String action)
    {
        if (status == null) return action + "失败,";
        int code = status.getStatus();
        if (code == 1)
        {
            return action + "提交,";
        }
        else
        {
            return action + "失败,";
        }
    }

    /**
     * Prefers the error table's text for the code and otherwise uses the reply's reason. In both
     * cases non-empty data is appended in parentheses, for example a reason "x" with data "7"
     * gives "x(7)".
     */
    private String checkCause(PBase.OpStatus status)
    {
        if (status == null) return "超时";
        String reason = error.getMsg(status.getStatus());
        if (reason == null)
        {
            reason = status.getReason();
            if (!status.getData().isEmpty())
            {
                reason += "(" + status.getData() + ")";
            }
        }
        else
        {
            if (!status.getData().isEmpty())
            {
                reason += "(" + status.getData() + ")";
            }
        }
        return reason;
    }

    /**
     * Codes 1, 2 and 3 give order, cancel and replace wording; any other code gives the strategy
     * wording.
     */
    private String checkReport(int op)
    {
        logger.info("op: " + op);
        if (op == ORDER)
        {
            return "下单提交,";
        }
        else if (op == CANCEL)
        {
            return "撤单提交,";
        }
        else if (op == REPLACE)
        {
            return "改单提交,";
        }
        return "策略执行,";
    }

    /**
     * When a position effect is given, the text is "买" for a buy side or "卖" for any other side,
     * plus an effect suffix; for example buy with PE_CLOSE_TODAY gives "买平今". An unlisted effect
     * leaves only the prefix, and PE_UNDEFINED falls back to the side dictionary.
     */
    private String checkSide(PField.Side side, PField.PositionEffect posi)
    {
        if (posi != PField.PositionEffect.PE_UNDEFINED)
        {
            String strPre = (side == PField.Side.SIDE_BUY) ? "买" : "卖";
            String strAft = "";
            switch (posi)
            {
                case PE_FIFO:
                {
                    strAft = "自动";
                } break;
                case PE_CLOSE:
                {
                    strAft = "平";
                } break;
                case PE_OPEN:
                {
                    strAft = "开";
                } break;
                case PE_CLOSE_TODAY:
                {
                    strAft = "平今";
                } break;
                default:
                {
                } break;
            }
            return strPre + strAft;
        }
        return checkSide(side.getNumber());
    }

    private String checkSide(int s)
    {
        // Uses the shared side dictionary, so the raw code is set right before the value is read.
        String raw = String.valueOf(s);
        side.setRaw(raw);
        return side.getValue();
    }

    /**
     * Call this after content and type are set. Failure and reject prefixes get the "委托异常 " label,
     * the error sound and the flag; a "系统异常 " type gets only the flag. Both depend on the prompt
     * setting being on.
     */
    public void CheckExceptionTip()
    {
        if (content.startsWith("下单失败") || content.startsWith("下单被拒")
                || content.startsWith("撤单失败") || content.startsWith("撤单被拒")
                || content.startsWith("委托被拒"))
        {
            if (getExceptionTip())
            {
                setType("委托异常 ");
                setAudio(SoundControl.Audio.ERROR);
                setCheckType("true");
            }
        }
        else if ("系统异常 ".equals(type))
        {
            if (getExceptionTip())
            {
                setCheckType("true");
            }
        }
    }

    /**
     * Loads the setting only on the first call. The flag is cleared before reading, so a failed
     * load is logged and not retried, and excTip stays false for this instance.
     */
    public boolean getExceptionTip()
    {
        if (excTipFlag)
        {
            excTipFlag = false;
            try
            {
                // Settings are read under the fixed keys shown and cast to OrderTipsSettings.
                OrderTipsSettings tipSet = (OrderTipsSettings) userSet.getSettingsDetail("0", "000001");
                return excTip = tipSet.getExceptionTip();
            }
            catch (Exception | MException e)
            {
                logger.error("获取异常提示设置失败", e);
            }
        }
        return excTip;
    }

    // ====================================================================
    // getter setter
    // ====================================================================
    public String getAccount()
    {
        return account;
    }

    public void setAccount(String account)
    {
        this.account = account;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getCont()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    /**
     * @return the checkType
     */
    public String getCheckType()
    {
        return checkType;
    }

    /**
     * @param checkType
     *            the checkType to set
     */
    public void setCheckType(String checkType)
    {
        this.checkType = checkType;
    }
    
    public SoundControl.Audio getAudio()
    {
        return audio;
    }

    public void setAudio(SoundControl.Audio audio)
    {
        this.audio = audio;
    }

    public MxNode getAlgoStatus()
    {
        return algoStatus;
    }

    /**
     * Writes the static node, so the change applies to every instance.
     */
    public void setAlgoStatus(MxNode algoStatus)
    {
        MessagePrompt.algoStatus = algoStatus;
    }

    public IErrorMsg getError()
    {
        return error;
    }

    public IRefDataMng getRefMng()
    {
        return refMng;
    }

    public PortfolioAccountModel getModPort()
    {
        return modPort;
    }

    public InstructionModel getModInst()
    {
        return modInst;
    }

    public IUserSettingsService getUserSet()
    {
        return userSet;
    }

    public void setError(IErrorMsg error)
    {
        this.error = error;
    }

    public void setRefMng(IRefDataMng refMng)
    {
        this.refMng = refMng;
    }

    public void setModPort(PortfolioAccountModel modPort)
    {
        this.modPort = modPort;
    }

    public void setModInst(InstructionModel modInst)
    {
        this.modInst = modInst;
    }

    public void setUserSet(IUserSettingsService userSet)
    {
        this.userSet = userSet;
    }

	public boolean isPark() {
		return park;
	}

	public void setPark(boolean park) {
		this.park = park;
	}

}
