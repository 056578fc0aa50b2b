/*
 * Turns CSV order files into per-line request events and turns response events back into CSV
 * report text, all driven by event-bus topics that init subscribes to. Parsing splits the file
 * bytes into lines, builds one child event per line through the builder matching its six-digit
 * function code, and rejects the file when the current work mode lacks the permission for that
 * code. Format checking runs each line through the matching regex check and stops at the first bad
 * line, recording the error. Packing walks either a basket-order map or the child events and joins
 * one report line per item, summing withdrawal counts. The six permission flags are shared state:
 * checkRight writes them, parse reads them, and they stay false until a rights-check event
 * arrives.
 */
package cms.tmx.file.order.utils;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.basket.BasketCcsOrder;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.pares.BasketAdvice;
import cms.tmx.file.order.pares.BatchCancelByBatchNo;
import cms.tmx.file.order.pares.BatchCancelByContractNo;
import cms.tmx.file.order.pares.BatchEntrust;
import cms.tmx.file.order.pares.BatchEntrustMargin;
import cms.tmx.file.order.pares.BatchOrder;
import cms.tmx.file.order.pares.CapitalTransfer;
import cms.tmx.file.order.pares.FastSingleAdvice;
import cms.tmx.file.order.pares.InstructionCancel;
import cms.tmx.file.order.pares.InstructionQuery;
import cms.tmx.file.order.pares.LightingInstructionCancel;
import cms.tmx.file.order.pares.LightingSingleAdvice;
import cms.tmx.file.order.pares.LimitSellQuery;
import cms.tmx.file.order.pares.MarginBatchCancelByBatchNo;
import cms.tmx.file.order.pares.MarginTransfer;
import cms.tmx.file.order.pares.MarginTransferCancel;
import cms.tmx.file.order.pares.QueryCapital;
import cms.tmx.file.order.pares.QueryContract;
import cms.tmx.file.order.pares.QueryDeal;
import cms.tmx.file.order.pares.QueryEntrust;
import cms.tmx.file.order.pares.QueryMarginCapital;
import cms.tmx.file.order.pares.QueryMarginDeal;
import cms.tmx.file.order.pares.QueryMarginEntrust;
import cms.tmx.file.order.pares.QueryMarginPosition;
import cms.tmx.file.order.pares.QueryMarginRate;
import cms.tmx.file.order.pares.QueryPledgeSecurity;
import cms.tmx.file.order.pares.QueryStock;
import cms.tmx.file.order.pares.QueryTransfer;
import cms.tmx.file.order.pares.QueryUnderlyingSecurity;
import cms.tmx.file.order.pares.Report;
import cms.tmx.file.order.pares.SingleAdvice;
import cms.tmx.file.order.pares.SingleCancelEntrust;
import cms.tmx.file.order.pares.SingleCancelEntrustMargin;
import cms.tmx.file.order.pares.SingleEntrust;
import cms.tmx.file.order.pares.SingleEntrustMargin;
import cms.tmx.file.order.pares.StockTransfer;
import cms.tmx.file.order.pares.TopSpeedInstructionCancel;
import cms.tmx.javafx.LoggerInterface;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * A single instance is created by the DI container, so the permission flags below are shared by
 * every file handled, whichever topic triggered the work.
 */
@Creatable
@Singleton
public class CSVParser extends LoggerInterface {

    /**
     * Used both to register the topic handlers in init and to publish the record event when a
     * format check fails.
     */
    @Inject
    protected MEventService es;
    /**
     * Answers the permission lookups in checkRight; its results are cached in the flags rather
     * than queried per line.
     */
    @Inject
    private IUiRightService service;
    /**
     * Core session event; checkFormat reads the user id from it and passes it to every line check.
     */
    @Inject
    @Named(MxDict.CORE_EVENT)
    private MEvent eCore;
    @Inject
    @Named(MxDict.FIXED_FILEORDER_POOL)
    protected ExecutorService fixedPool;

    // 扫单权限标识
    private volatile boolean scanCanEntrust = false;// 下单委托
    /**
     * All six flags start false and are only written by checkRight, so before the first
     * rights-check event every order, instruction or margin line is refused in scan and monitor
     * modes; volatile makes those writes visible to whichever thread runs parse.
     */
    private volatile boolean scanCanEntrustMargin = false;// 融资融券下单委托
    private volatile boolean scanCanIntrustction = false;// 下单指令
    // 监听权限标识
    private volatile boolean monitorCanEntrust = false;// 下单委托
    private volatile boolean monitorCanEntrustMargin = false;// 融资融券下单委托
    private volatile boolean monitorCanIntrustction = false;// 下单指令

    /**
     * Runs once after injection; the four subscriptions route parsing, packing, format checking
     * and permission refresh to this class for the CSV file type.
     */
    @PostConstruct
    public void init() {
        logger.error("CSV PARSER 初始化 ===============");
        // Each handler receives the request event and returns the same event with its result code,
        // description and output keys filled in.
        es.subscribe("file/parsing/request/csv", e -> parse(e));
        es.subscribe("file/pack/request/csv", e -> pack(e));
        es.subscribe("file/check/format/request/csv", e -> checkFormat(e));
        es.subscribe(MxTopic.CHECK_RIGHTS, e -> checkRight(e));
    }

    /**
     * 检查权限
     */
    private void checkRight(MEvent event) {
        // 扫单权限标识
        scanCanEntrust = service.registerCheck(new String[] { "cms.tmx.file.order.part.scanFilePart_entrust" });// 下单委托
        // Each flag comes from one permission key; scan and monitor use separate keys, so a user
        // can be allowed to write orders in one mode and refused in the other.
        scanCanEntrustMargin = service.registerCheck(new String[] { "cms.tmx.file.order.part.scanFilePart_entrustMargin" });// 融资融券下单委托
        scanCanIntrustction = service.registerCheck(new String[] { "cms.tmx.file.order.part.scanFilePart_instruction" });// 下单指令

        // 监听权限标识
        monitorCanEntrust = service.registerCheck(new String[] { "cms.tmx.file.order.part.monitorFilePart_entrust" });// 下单委托
        monitorCanEntrustMargin = service.registerCheck(new String[] { "cms.tmx.file.order.part.monitorFilePart_entrustMargin" });// 融资融券下单委托
        monitorCanIntrustction = service.registerCheck(new String[] { "cms.tmx.file.order.part.monitorFilePart_instruction" });// 下单指令
    }

    /**
     * pack batch order response into line string
     *
     * @param event batch order response containing orders
     * @return the event carrying the packed lines for each order answer
     */
    private MEvent pack(MEvent event) {
        // Any exception during packing ends up in the catch below, which marks the event with code
        // 999981 instead of letting the handler throw.
        try {
            // Running total of the per-line withdrawal counts, written to the parent event once
            // all lines are packed.
            int withDrawCount = 0;
            String uuid = event.getStr("file.manipulate.record.uuid");
            // The batch id reported by the caller is copied unchanged into every basket-leg report
            // line.
            String clListId = event.getStr("cl_list_id");// 上报的报单批量标识

            StringBuilder builder = new StringBuilder();
            logger.info("[" + uuid + "]" + "对收到的内容按回报文件上接口文档定义的格式打包，以便写入回报文件   响应包个数：" + event.children.size());
            Object orders = event.get("basket_orders");
            // Basket responses arrive as a ConcurrentHashMap of basket to leg orders; any other
            // type, or no value, falls through to the child-event path further down.
            if (orders != null && orders instanceof ConcurrentHashMap) {
                // The parent is switched to the report code so that, when the map is empty,
                // Report.packLine formats the parent itself as the only line.
                event.setFunctionCode(TranCode.REPORT);
                Map<BasketCcsOrder, List<BasketCcsOrder>> map = (Map<BasketCcsOrder, List<BasketCcsOrder>>) orders;
                if (map.isEmpty()) {
                    String line = Report.packLine(event);
                    logger.info("[" + uuid + "]" + " 响应信息打包完成，响应内容为：" + line);
                    // A blank report line aborts packing: the event is returned without setOK and
                    // without the result text, leaving its code as it was.
                    if (line.trim().equals("")) {
                        // 当前单笔事务转换成回报失败
                        logger.error("[" + uuid + "] pack line failed" + event);
                        return event;
                    }
                    builder.append(line);
                    builder.append('\n');
                }

                // Legs do not carry the portfolio id, so the parent's value is copied into each
                // leg's report event.
                String portfolioId = event.getStr("portfolio_id");
                Iterator<Entry<BasketCcsOrder, List<BasketCcsOrder>>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<BasketCcsOrder, List<BasketCcsOrder>> listOrder = iterator.next();
                    List<BasketCcsOrder> value = listOrder.getValue();
                    Iterator<BasketCcsOrder> iterator2 = value.iterator();
                    while (iterator2.hasNext()) {
                        BasketCcsOrder order = iterator2.next();
                        MEvent ev = new MEvent(8);
                        ev.put("list_id", order.getListId());
                        ev.put("list_leg_id", order.getLegId());
                        ev.put("invest_id", order.getInvestorId());
                        ev.put("portfolio_id", portfolioId);
                        ev.put("sec_code", order.getInstrument().getSecId());
                        ev.put("cl_list_id", clListId);
                        // Every leg is reported with the fixed success code "1" and message; no
                        // per-leg status is read from the order.
                        ev.put("error_code", "1");
                        ev.put("erroe_msg", "请求成功");
                        String clOrderId = order.getClOrderId();
                        // A client order id of the form "a|b|c" is reported as "c"; ids with no
                        // pipe, or with a pipe but not exactly three parts, are reported whole.
                        if(!StringUtils.isEmpty(clOrderId) && clOrderId.contains("|")) {
                            String[] split = clOrderId.split("\\|");
                            if(split.length == 3) {
                                clOrderId = split[2];
                            }else {
                                clOrderId = order.getClOrderId();
                            }
                        }
                        ev.put("cl_order_id", clOrderId);
                        ev.put("topic", "response_batch_entrust_confirm");

                        // Each leg's event goes straight to Report.packLine, not through packLine,
                        // so its function code is never consulted.
                        String line = Report.packLine(ev);
                        logger.info("[" + uuid + "]" + " 响应信息打包完成，响应内容为：" + line);
                        // Unlike the child-event path below, one failed leg stops the whole
                        // basket, dropping lines already built.
                        if (line.trim().equals("")) {
                            // 当前单笔事务转换成回报失败
                            logger.error("[" + uuid + "] pack line failed" + ev);
                            return event;
                        }
                        withDrawCount += ev.getInt("file.manipulate.record.withdraw.count");
                        builder.append(line);
                        builder.append('\n');
                    }
                }
                logger.info("[" + uuid + "] 打包完成！ ");
                event.put("res_file.steam", builder.toString());
                event.put("file.manipulate.record.withdraw.count", withDrawCount);
                // The basket path returns here, so child events of a basket response are never
                // packed.
                event.setOK();
                return event;
            }
            // For a basket-instruction response the parent is packed first as a report line; if
            // that fails it is only logged and the children are still packed.
            if(event.getFunctionCode()==TranCode.BASKET_ADVICE) {
                event.setFunctionCode(TranCode.REPORT);
                String line = Report.packLine(event);
                logger.info("[" + uuid + "]" + " 响应信息打包完成，响应内容为：" + line);
                if (!line.trim().equals("")) {
                    withDrawCount += event.getInt("file.manipulate.record.withdraw.count");
                    builder.append(line);
                    builder.append('\n');
                } else {
                    logger.error("[" + uuid + "] pack line failed" + event);
                }
            }
            for (MEvent sub : event.children) {
                int function = sub.getFunctionCode();
                // Responses with these codes are rewritten to the report code so packLine formats
                // them as report lines; 620001 is written as a literal here and in the switches
                // below.
                if (function == TranCode.BATCH_ORDER || function == TranCode.FAST_SINGLE_ADVICE || function == TranCode.LIGHTING_SINGLE_ADVICE || function == TranCode.LIGHTING_INSTRUCTION_REVOKE || function == 620001
                        || function == TranCode.SINGLE_ENTRUST_CANCEL || function == TranCode.BATCH_ENTRUST || function == TranCode.BATCH_CANCEL_BY_BATCH_NO || function == TranCode.SINGLE_ADVICE || function == TranCode.INSTRUCTION_REVOKE || function == TranCode.SINGLE_ENTRUST_MARGIN
                        || function == TranCode.SINGLE_ENTRUST_CANCEL_MARGIN || function == TranCode.MARGIN_TRANSFER || function == TranCode.BATCH_ENTRUST_MARGIN || function == TranCode.MARGIN_BATCH_CANCEL_BY_BATCH_NO || function == TranCode.MARGIN_TRANSFER_CANCEL || function == TranCode.TOP_SPEED_INSTRUCTION_REVOKE) {
                    String clOrderId = sub.getStr("cl_order_id");
                    // Same rule as for basket legs: "a|b|c" becomes "c" and is written back into
                    // the child so the report line uses the short id; other shapes are left in
                    // place.
                    if(!StringUtils.isEmpty(clOrderId) && clOrderId.contains("|")) {
                        String[] split = clOrderId.split("\\|");
                        if(split.length == 3) {
                            clOrderId = split[2];
                            sub.put("cl_order_id", clOrderId);
                        }
                    }
                    String clListIdBatch = sub.getStr("cl_list_id");
                    // The batch id is shortened by the same three-part rule.
                    if(!StringUtils.isEmpty(clListIdBatch) && clListIdBatch.contains("|")) {
                        String[] split = clListIdBatch.split("\\|");
                        if(split.length == 3) {
                            clListIdBatch = split[2];
                            sub.put("cl_list_id", clListIdBatch);
                        }
                    }
                    sub.setFunctionCode(TranCode.REPORT);
                } else {
                    // Any other response gets code 0, which matches no case in packLine and so
                    // yields an empty line that is logged and skipped below.
                    sub.setFunctionCode(0);
                }
                String line = packLine(sub);
                logger.info("[" + uuid + "]" + " 响应信息打包完成，响应内容为：" + line);
                // Here a failed line is skipped and packing continues, so the result can hold
                // fewer lines than there are children.
                if (!line.trim().equals("")) {
                    withDrawCount += sub.getInt("file.manipulate.record.withdraw.count");
                    builder.append(line);
                    builder.append('\n');
                    continue;
                }

                // 当前单笔事务转换成回报失败
                logger.error("[" + uuid + "] pack line failed" + sub);
            }
            // 所有回报内容组装完成
            logger.info("[" + uuid + "] 打包完成！ ");
            // The joined report text, one line per packed item each ending in a newline, goes
            // under "res_file.steam" for the writer of the report file.
            event.put("res_file.steam", builder.toString());
            event.put("file.manipulate.record.withdraw.count", withDrawCount);
            event.setOK();
            return event;
        } catch (Exception e) {
            // The exception text goes into the description and 999981 into the code so the caller
            // sees why no report text was produced.
            logger.error("  pack line failed", e);
            event.setDesc("pack line failed:" + e.toString());
            event.setCode(999981);
            return event;
        }

    }

    /**
     * 格式效验
     */
    private MEvent checkFormat(MEvent event) {
        try {
            // The logged-in user id doubles as the fund account recorded on the event and as the
            // extra value handed to each line's format check.
            String userId = eCore.getStr(MxDict.USER_ID);
            String uuid = event.getStr("file.manipulate.record.uuid");
            byte[] stream = (byte[]) event.get("file.steam");
            // Bytes are decoded with the platform default charset, the same way parse decodes
            // them.
            String content = new String(stream);
            LoggerUtils.asyncLogger("uuid[" + uuid + "] 待格式效验前内容：" + content);
            // The pattern matches only a CR LF pair, so a file using bare LF line ends is checked
            // as a single line; parse, by contrast, also splits on bare LF.
            String[] lines = content.split("\\" + "\r" + "\\" + "\n");
            event.put("fund_acct", userId);
            // The index is zero-based and is passed to the line check as its position; log
            // messages add one to show a one-based line number.
            for (int i = 0; i < lines.length; i++) {
                if(lines[i].isEmpty() || lines[i].trim().equals("")) {
                    continue;
                }
                MEvent sub = checkFormatLine(lines[i], i, userId);
                // The parent's function code is overwritten by every checked line, so after a
                // successful check it holds the code of the last non-blank line.
                event.setFunctionCode(sub.getInt("func_no"));
                // Checking stops at the first bad line; later lines are not examined.
                if (sub.getCode() != MEvent.OK) {
                    logger.error("[" + uuid + "]" + "当前格式效验，读取内容的第[" + (i + 1) + "]行内容错误：" + lines[i] + "，错误信息：" + sub.getDesc());
                    event.setCode(sub.getCode());
                    event.setDesc(sub.getDesc());
                    boolean containsKey = event.containsKey("file.manipulate.record.error.count");
                    // The error count grows by the total number of split lines, blanks included,
                    // not by one: with 5 lines and an existing count of 2 it becomes 7.
                    if (containsKey) {
                        event.replace("file.manipulate.record.error.count", (event.getInt("file.manipulate.record.error.count") + lines.length));
                    } else {
                        event.put("file.manipulate.record.error.count", lines.length);
                    }
                    // The failure is published for recording before the event is returned, so a
                    // record is written even if the caller ignores the returned code.
                    es.sendEvent("file/request/record", event);
                    return event;
                }
            }
            LoggerUtils.asyncLogger("uuid[" + uuid + "] 效验格式成功：");
            event.setOK();
            return event;
        } catch (Exception e) {
            // Any exception, such as the stream key holding something other than a byte array,
            // leaves code 999981 with no description set here.
            logger.error(" ", e);
            event.setCode(999981);
            return event;
        }
    }

    /** 委托请求 */
    private final String[] entrustArray = { "620001", "620002", "620003", "620021", "620022", "620023", "654106","654112" };
    /** 下单指令 */
    private final String[] instructionArray = { "620004", "620005", "620006", "620007", "620008", "620009", "600013" };
    /** 融资融券委托 */
    private final String[] entrustMarginArray = { "620041", "620042", "620043", "620051", "620050", "620060" };

    /**
     * 将请求文件内容逐行解析为子事务，并按工作模式校验下单权限
     */
    private MEvent parse(MEvent event) {

        // The lookup lists are fixed-size views over the arrays, rebuilt on each call.
        List<String> entrustList = Arrays.asList(entrustArray);
        List<String> instructionList = Arrays.asList(instructionArray);
        List<String> entrustListMargin = Arrays.asList(entrustMarginArray);
        // Collects the distinct function codes seen, only for the summary log line.
        Set<Integer> fundCodeSet = new HashSet<>();
        boolean isContainEntrust = false;
        int batchCount = 0;
        // A null work mode makes the string switch below throw NullPointerException, which the
        // catch returns with the event code unchanged.
        String workModel = event.getStr("work.mode");

        try {
            String uuid = event.getStr("file.manipulate.record.uuid");
            LoggerUtils.asyncLogger("uuid[" + uuid + "] 对请求文件中的请求按接口文档的格式进行解析，写入对象,  event：" + event.entrySet());
            byte[] stream = (byte[]) event.get("file.steam");
            String content = new String(stream);
            LoggerUtils.asyncLogger("uuid[" + uuid + "] 待解析前内容：" + content);
            // Splits on either a bare LF or a CR LF pair, so both line-ending styles give the same
            // lines; a lone CR is not treated as a line end.
            String[] lines = content.split("\\" + "\n" + "|\\" + "\r" + "\\" + "\n");
            // The counter runs from one and counts blank lines too, so error messages match line
            // numbers in the file.
            int i = 0;
            for (String line : lines) {
                i++;
                LoggerUtils.asyncLogger("uuid[" + uuid + "] 解析行位置为读取内容的第[" + i + "] ,解析后内容[" + line + "]");
                if(line.isEmpty() || line.trim().equals("")) {
                    continue;
                }
                // A first field that is empty or not numeric makes parseLine throw, which the
                // catch handles; an unknown numeric code returns a failure event instead.
                MEvent sub = parseLine(line);
                if (sub.getCode() != MEvent.OK) {
                    String log = String.format("uuid[%s]为读取内容的第[ %d]行 解析错误【%s】", uuid, i, sub.getDesc());
                    logger.error(log);
                    // A bad line fails the whole file with 999989; children added for earlier
                    // lines stay on the event.
                    event.setCode(999989);
                    event.setDesc(log);
                    return event;
                }
                // 写入文件权限判断
                String functionCode = String.valueOf(sub.getFunctionCode());
                // Only the scan and monitor modes check permissions; any other mode accepts every
                // parsed line.
                switch (workModel) {
                case "scan.work.mode":
                    // 扫单权限判断
                    if (entrustList.contains(functionCode)) {
                        // One permitted order, instruction or margin line is enough to mark the
                        // file as containing entrustments.
                        if (this.scanCanEntrust) {
                            isContainEntrust = true;
                        } else {
                            event.setCode(999989);
                            event.setDesc("扫单模式无下单委托权限");
                            return event;
                        }
                    } else if (instructionList.contains(functionCode)) {
                        if (this.scanCanIntrustction) {
                            isContainEntrust = true;
                        } else {
                            event.setCode(999989);
                            event.setDesc("扫单模式无下单指令权限");
                            return event;
                        }
                    } else if (entrustListMargin.contains(functionCode)) {
                        if (this.scanCanEntrustMargin) {
                            isContainEntrust = true;
                        } else {
                            event.setCode(999989);
                            event.setDesc("扫单模式无下达融资融券委托权限");
                            return event;
                        }
                    }
                    break;
                case "monitor.work.mode":
                    // 监听权限判断
                    if (entrustList.contains(functionCode)) {
                        if (this.monitorCanEntrust) {
                            isContainEntrust = true;
                        } else {
                            event.setCode(999989);
                            event.setDesc("监听模式无下单委托权限");
                            return event;
                        }
                    } else if (instructionList.contains(functionCode)) {
                        if (this.monitorCanIntrustction) {
                            isContainEntrust = true;
                        } else {
                            event.setCode(999989);
                            event.setDesc("监听模式无下单指令权限");
                            return event;
                        }
                    } else if (entrustListMargin.contains(functionCode)) {
                        if (this.monitorCanEntrustMargin) {
                            isContainEntrust = true;
                        } else {
                            event.setCode(999989);
                            event.setDesc("监听模式无下达融资融券委托权限");
                            return event;
                        }
                    }
                    break;
                default:
                    break;
                }
                fundCodeSet.add(sub.getFunctionCode());
                // 是否是批量委托
                if ((TranCode.BATCH_ENTRUST == sub.getFunctionCode() || TranCode.BATCH_ENTRUST_MARGIN == sub.getFunctionCode() || TranCode.BATCH_ORDER == sub.getFunctionCode())) {
                    batchCount++;
                }
                // Each child carries the file's start time, copied from the parent.
                sub.put("file.manipulate.record.start.time", event.getLong("file.manipulate.record.start.time"));
                // Children are appended in file order, and pack later emits report lines in this
                // same order.
                event.children.add(sub);
            }
            LoggerUtils.asyncLogger("uuid[" + uuid + "]  文件中包含批量委托总行数 【" + batchCount + "】，批量委托总笔数【" + (batchCount > 0 ? 1 : 0) + "】，总委托笔数【" + event.children.size() + "】");
            LoggerUtils.asyncLogger("uuid[" + uuid + "]  文件中包含：" + fundCodeSet + " 【" + fundCodeSet.size() + "】种类型的【" + event.children.size() + "】笔委托");
            LoggerUtils.asyncLogger("uuid[" + uuid + "]  解析OK");
            // The batch-line count and the contains-entrust flag are the only results besides the
            // children and the OK code.
            event.put("batch_count", batchCount);
            event.put("is_contain_cntrust", isContainEntrust); // 标识请求文件中是否包含委托事务
            event.setOK();
            return event;
        } catch (Exception e) {
            logger.error("对请求文件中的请求按接口文档的格式进行解析，写入对象失败", e);
            return event;
        }
    }

    /**
     * pack line string from event
     *
     * @param event event
     * @return line string in orders
     */
    private String packLine(MEvent event) {
        // By the time pack calls this, it has set the code to the report code or to 0, so most
        // responses reach the report case.
        int function = event.getFunctionCode();
        // Codes with no case below, including 0, fall to default and return this empty string,
        // which pack treats as a failed line.
        String line = "";
        String uuid = event.getStr("file.manipulate.record.uuid");
        logger.debug("[" + uuid + "]" + "打包请求[" + function + "] 的响应  e=" + event.entrySet());
        switch (function) {
        case TranCode.REPORT:// 回报.
            line = Report.packLine(event);
            break;
        case 620001:
            line = SingleEntrust.packLine(event); // 620001 单笔委托
            break;
        case TranCode.SINGLE_ENTRUST_MARGIN:
            line = SingleEntrustMargin.packLine(event); // 620041 融资融券单笔委托
            break;
        case TranCode.SINGLE_ENTRUST_CANCEL_MARGIN:
            line = SingleCancelEntrustMargin.packLine(event); // 620042 融资融券单笔撤单
            break;
        case TranCode.BATCH_ENTRUST_MARGIN:
            line = BatchEntrustMargin.packLine(event); // 620043融资融券批量委托
            break;
        case TranCode.BATCH_ENTRUST:
            line = BatchEntrust.packLine(event); // 620002 批量委托，通过定投组合编号
            break;

        case TranCode.BATCH_ORDER:
            line = BatchOrder.packLine(event); // 620003 批量委托，通过下单清单
            break;
        case TranCode.SINGLE_ADVICE:
            line = SingleAdvice.packLine(event); // 620004 单笔委托指令
            break;
        case TranCode.BASKET_ADVICE:
            line = BasketAdvice.packLine(event); // 620005 批量委托指令
            break;
        case TranCode.SINGLE_ENTRUST_CANCEL:
            line = SingleCancelEntrust.packLine(event); // 620021 单笔撤单指令
            // Marks this line as one withdrawal under the key that pack adds to its total.
            event.put("file.manipulate.record.withdraw.count", 1); // 委托撤单成功数量
            break;
        case TranCode.BATCH_CANCEL_BY_BATCH_NO:
            line = BatchCancelByBatchNo.packLine(event); // 620022 批量撤单指令 ,通过 批号
            event.put("file.manipulate.record.withdraw.count", 1); // 委托撤单成功数量
            break;
        case TranCode.BATCH_CANCEL_BY_CONTRACT_NO:
            line = BatchCancelByContractNo.packLine(event);// 620023 批量撤单指令： 通过合同序列号
            event.put("file.manipulate.record.withdraw.count", 1); // 委托撤单成功数量
            break;

        case TranCode.CAPITAL_INFO_QUERY:
            line = QueryCapital.packLine(event); // 630002 资金查询
            break;
        case TranCode.MARGIN_CAPITAL_INFO_QUERY:
            line = QueryMarginCapital.packLine(event); // 640002 融资融券往来资金查询
            break;
        case TranCode.ACC_POSITION_QUERY:
            line = QueryStock.packLine(event); // 630004 持仓查询
            break;
        case TranCode.MARGIN_POSITION_QUERY:
            line = QueryMarginPosition.packLine(event); // 640004 融资融券持仓查询
            break;
        case TranCode.CUR_DAY_ENTRUST_QUERY:
            line = QueryEntrust.packLine(event); // 630005 委托查询
            break;
        case TranCode.MARGIN_ENTRUST_QUERY:
            line = QueryMarginEntrust.packLine(event); // 640005 融资融券委托查询
            break;
        case TranCode.TRADER_DEAL_QUERY:
            line = QueryDeal.packLine(event); // 630006 成交查询
            break;
        case TranCode.MARGIN_DEAL_QUERY:
            line = QueryMarginDeal.packLine(event); // 640006 融资融券成交查询
            break;
        case TranCode.PLEDGE_SECURITY_QUERY:
            line = QueryPledgeSecurity.packLine(event); // 640007 担保证券查询
            break;
        case TranCode.UNDERLYING_SECURITY_QUERY:
            line = QueryUnderlyingSecurity.packLine(event); // 640008标的证券查询
            break;

        case TranCode.LIMIT_SELL_QUERY:
            line = LimitSellQuery.packLine(event); // 620011 可流通额度查询
            break;
        case TranCode.CAPITAL_TRANSFER:
            line = CapitalTransfer.packLine(event); // 654106 投组划转
            break;
        case 654112:
            line = StockTransfer.packLine(event); // 654112 投组划转
            break;
        default:
            break;
        }
        return line;
    }

    /**
     * parse single line string into event
     *
     * @param line csv line
     * @return parsed event
     */
    private MEvent parseLine(String line) {
        MEvent e = null;
        // The limit of -1 keeps trailing empty fields, so "620001,a,," gives four values and
        // builders can rely on field positions.
        String[] values = line.split(",", -1);
        String code = values[0].trim();
        if (code.length() != 6) {
            // An empty first field, as in a line starting with a comma, makes charAt throw;
            // parse's catch handles it.
            if (code.charAt(0) == '\uFEFF') {
                code = code.substring(1);
            }
        }
        // Integer.valueOf throws NumberFormatException on a non-numeric code; no default case is
        // reached for such input.
        int functioncode = Integer.valueOf(code);
        switch (functioncode) {

        case 620001:
            e = SingleEntrust.build(values); // 620001 单笔委托
            break;
        case TranCode.BATCH_ENTRUST:
            e = BatchEntrust.build(values); // 620002 批量委托，通过定投组合编号
            break;
        case TranCode.BATCH_ORDER:
            e = BatchOrder.build(values); // 620003 批量委托，通过下单清单
            break;
        case TranCode.SINGLE_ADVICE:
            e = SingleAdvice.build(values); // 620004 单笔委托指令
            break;
        case TranCode.BASKET_ADVICE:
            e = BasketAdvice.build(values); // 620005 批量委托指令
            break;
        case TranCode.FAST_SINGLE_ADVICE:
            e = FastSingleAdvice.build(values); // 620006 极速单笔委托指令
            break;
        case TranCode.TOP_SPEED_INSTRUCTION_REVOKE:
            e = TopSpeedInstructionCancel.build(values); // 620007 极速撤单指令
            break;
        case TranCode.LIGHTING_SINGLE_ADVICE:
            e = LightingSingleAdvice.build(values); // 620008 同步极速委托指令
            break;
        case TranCode.LIGHTING_INSTRUCTION_REVOKE:
            e = LightingInstructionCancel.build(values); // 620009 同步极速撤单指令
            break;
        case TranCode.LIMIT_SELL_QUERY:
            e = LimitSellQuery.build(values); // 620011 可流通额度
            break;
        case TranCode.SINGLE_ENTRUST_CANCEL:
            e = SingleCancelEntrust.build(values); // 620021 单笔撤单指令
            break;
        case TranCode.BATCH_CANCEL_BY_BATCH_NO:
            e = BatchCancelByBatchNo.build(values); // 620022 批量撤单指令 ,通过 批号
            break;
        case TranCode.BATCH_CANCEL_BY_CONTRACT_NO:
            e = BatchCancelByContractNo.build(values);// 620023 批量撤单指令： 通过合同序列号
            break;

        case TranCode.SINGLE_ENTRUST_MARGIN:
            e = SingleEntrustMargin.build(values); // 620041 融资融券单笔委托
            break;
        case TranCode.SINGLE_ENTRUST_CANCEL_MARGIN:
            e = SingleCancelEntrustMargin.build(values); // 620042 融资融券单笔撤单
            break;
        case TranCode.BATCH_ENTRUST_MARGIN:
            e = BatchEntrustMargin.build(values); // 620043融资融券批量委托
            break;
        case TranCode.MARGIN_BATCH_CANCEL_BY_BATCH_NO:
            e = MarginBatchCancelByBatchNo.build(values); // 620051融资融券批量撤单
            break;
        case TranCode.MARGIN_TRANSFER:
            e = MarginTransfer.build(values); // 620050 融资融券证券直接还券
            break;
        case TranCode.MARGIN_TRANSFER_CANCEL:
            e = MarginTransferCancel.build(values);// 620060 融资融券直接还券撤单
            break;

        case TranCode.CAPITAL_INFO_QUERY:
            e = QueryCapital.build(values); // 630002 资金查询
            break;
        case TranCode.MARGIN_CAPITAL_INFO_QUERY:
            e = QueryMarginCapital.build(values); // 640002 融资融券往来资金查询
            break;
        case TranCode.ACC_POSITION_QUERY:
            e = QueryStock.build(values); // 630004 持仓查询
            break;
        case TranCode.MARGIN_POSITION_QUERY:
            e = QueryMarginPosition.build(values); // 640004
            // 融资融券持仓查询
            break;
        case TranCode.CUR_DAY_ENTRUST_QUERY:
            e = QueryEntrust.build(values); // 630005 委托查询
            break;
        case TranCode.MARGIN_ENTRUST_QUERY:
            e = QueryMarginEntrust.build(values); // 640005
            // 融资融券委托查询
            break;
        case TranCode.TRADER_DEAL_QUERY:
            e = QueryDeal.build(values); // 630006 成交查询
            break;
        case TranCode.MARGIN_DEAL_QUERY:
            e = QueryMarginDeal.build(values); // 640006 融资融券成交查询
            break;
        case TranCode.TRANSFER_QUERY:
            e = QueryTransfer.build(values); // 630007 投组剂划查询
            break;
        case TranCode.PLEDGE_SECURITY_QUERY:
            e = QueryPledgeSecurity.build(values); // 640007 担保证券查询
            break;
        case TranCode.UNDERLYING_SECURITY_QUERY:
            e = QueryUnderlyingSecurity.build(values);// 640008标的证券查询
            break;
        case TranCode.CONTRACT_QUERY:
            e = QueryContract.build(values); // 640009 合约查询
            break;
        case TranCode.MARGIN_RATE_QUERY:
            e = QueryMarginRate.build(values);// 640010年利率查询
            break;

        case TranCode.CUR_DAY_INSTRUCTION_QUERY:
            e = InstructionQuery.build(values); // 500011 指令查询
            break;
        case TranCode.INSTRUCTION_REVOKE:
            e = InstructionCancel.build(values); // 600013 指令撤单
            break;

        case TranCode.CAPITAL_TRANSFER:
            e = CapitalTransfer.build(values); // 654106 资金调拨
            break;
        case 654112:
            e = StockTransfer.build(values); // 654112 证券调拨
            break;

        default:
            // Unknown numeric codes produce a failure event with 999996 that quotes the raw first
            // field, mark and spaces included, so parse rejects the file.
            e = new MEvent();
            e.setCode(999996);
            e.setDesc(String.format("unknown transaction: %s", values[0]));
            break;
        }
        return e;
    }

    /**
     * check the format of a single line
     *
     * @param line csv line
     * @param pos line index
     * @param remark extra values passed to the format check
     * @return check result event
     */
    private MEvent checkFormatLine(String line, int pos, String... remark) {
        // Mirrors parseLine's code handling but calls each type's regex check instead of its
        // builder; the position and extra values are passed through unchanged.
        MEvent e = null;
        // Same split and byte-order-mark handling as parseLine, so both passes see identical
        // fields for a given line.
        String[] values = line.split(",", -1);
        String code = values[0].trim();
        if (code.length() != 6) {
            if (code.charAt(0) == '\uFEFF') {
                code = code.substring(1);
            }
        }
        // Unlike parseLine, the code is converted through StringUtils.parseInt rather than
        // Integer.valueOf.
        int functioncode = StringUtils.parseInt(code);
        switch (functioncode) {

        case 620001:
            logger.info(" 格式效验单笔委托：" + line);
            e = SingleEntrust.regexMatchLine(values, pos, remark); // 620001
            // 单笔委托
            break;
        case TranCode.BATCH_ENTRUST:
            e = BatchEntrust.regexMatchLine(values, pos, remark); // 620002
            // 批量委托，通过定投组合编号
            break;
        case TranCode.BATCH_ORDER:
            e = BatchOrder.regexMatchLine(values, pos, remark); // 620003
            // 批量委托，通过下单清单
            break;
        case TranCode.SINGLE_ADVICE:
            e = SingleAdvice.regexMatchLine(values, pos, remark); // 620004
            // 单笔委托指令
            break;
        case TranCode.BASKET_ADVICE:
            e = BasketAdvice.regexMatchLine(values, pos, remark); // 620005
            // 批量委托指令
            break;
        case TranCode.FAST_SINGLE_ADVICE:
            e = FastSingleAdvice.regexMatchLine(values, pos, remark); // 620006
            // 极速单笔委托指令
            break;
        case TranCode.TOP_SPEED_INSTRUCTION_REVOKE:
            e = TopSpeedInstructionCancel.regexMatchLine(values, pos, remark); // 620007
            // 极速撤单指令
            break;
        case TranCode.LIGHTING_SINGLE_ADVICE:
            e = LightingSingleAdvice.regexMatchLine(values, pos, remark); // 620008
            // 同步极速委托指令
            break;
        case TranCode.LIGHTING_INSTRUCTION_REVOKE:
            e = LightingInstructionCancel.regexMatchLine(values, pos, remark); // 620009
            // 同步极速撤单指令
            break;
        case TranCode.LIMIT_SELL_QUERY:
            e = LimitSellQuery.regexMatchLine(values, pos, remark); // 620011
            // 可流通额度
            break;
        case TranCode.SINGLE_ENTRUST_CANCEL:
            e = SingleCancelEntrust.regexMatchLine(values, pos, remark); // 620021
            // 单笔撤单指令
            break;
        case TranCode.BATCH_CANCEL_BY_BATCH_NO:
            e = BatchCancelByBatchNo.regexMatchLine(values, pos, remark); // 620022
            // 批量撤单指令 ,通过 批号
            break;
        case TranCode.BATCH_CANCEL_BY_CONTRACT_NO:
            e = BatchCancelByContractNo.regexMatchLine(values, pos, remark);// 620023 批量撤单指令： 通过合同序列号
            break;

        case TranCode.SINGLE_ENTRUST_MARGIN:
            e = SingleEntrustMargin.regexMatchLine(values, pos, remark); // 620041 融资融券单笔委托
            break;
        case TranCode.SINGLE_ENTRUST_CANCEL_MARGIN:
            e = SingleCancelEntrustMargin.regexMatchLine(values, pos, remark); // 620042
            // 融资融券单笔撤单
            break;
        case TranCode.BATCH_ENTRUST_MARGIN:
            logger.info("融资融券批量下单" + line);
            e = BatchEntrustMargin.regexMatchLine(values, pos, remark); // 620043融资融券批量委托
            break;
        case TranCode.MARGIN_TRANSFER:
            logger.info("融资融券还券还款" + line);
            e = MarginTransfer.regexMatchLine(values, pos, remark); // 620050 融资融券证券直接还券
            break;
        case TranCode.MARGIN_BATCH_CANCEL_BY_BATCH_NO:
            logger.info("融资融券批量撤单" + line);
            e = MarginBatchCancelByBatchNo.regexMatchLine(values, pos, remark); // 620051融资融券批量撤单
            break;
        case TranCode.MARGIN_TRANSFER_CANCEL:
            logger.info("融资融券直接还券撤单" + line);
            e = MarginTransferCancel.regexMatchLine(values, pos, remark);// 620060
            // 融资融券直接还券撤单
            break;

        case TranCode.CAPITAL_INFO_QUERY:
            logger.info(" 格式效验资金查询：" + line);
            e = QueryCapital.regexMatchLine(values, pos, remark); // 630002
            // 资金查询
            break;
        case TranCode.MARGIN_CAPITAL_INFO_QUERY:
            e = QueryMarginCapital.regexMatchLine(values, pos, remark); // 640002
            // 融资融券往来资金查询
            break;
        case TranCode.ACC_POSITION_QUERY:
            logger.info(" 格式效验持仓查询：" + line);
            e = QueryStock.regexMatchLine(values, pos, remark); // 630004
            // 持仓查询
            break;
        case TranCode.MARGIN_POSITION_QUERY:
            logger.info(" 格式效验融资融券持仓查询：" + line);
            e = QueryMarginPosition.regexMatchLine(values, pos, remark); // 640004
            // 融资融券持仓查询
            break;
        case TranCode.CUR_DAY_ENTRUST_QUERY:
            logger.info(" 格式效验委托查询：" + line);
            e = QueryEntrust.regexMatchLine(values, pos, remark); // 630005
            // 委托查询
            break;
        case TranCode.MARGIN_ENTRUST_QUERY:
            logger.info(" 格式效验融资融券委托查询：" + line);
            e = QueryMarginEntrust.regexMatchLine(values, pos, remark); // 640005
            // 融资融券委托查询
            break;
        case TranCode.TRADER_DEAL_QUERY:
            logger.info(" 格式效验成交查询：" + line);
            e = QueryDeal.regexMatchLine(values, pos, remark); // 630006
            // 成交查询
            break;
        case TranCode.MARGIN_DEAL_QUERY:
            logger.info(" 格式效验融资融券成交查询：" + line);
            e = QueryMarginDeal.regexMatchLine(values, pos, remark); // 640006
            // 融资融券成交查询
            break;
        case TranCode.TRANSFER_QUERY:
            logger.info(" 格式效验投组划转查询：" + line);
            e = QueryTransfer.regexMatchLine(values, pos, remark); // 630007
            // 投组剂划查询
            break;
        case TranCode.PLEDGE_SECURITY_QUERY:
            logger.info("格式效验担保证券查询" + line);
            e = QueryPledgeSecurity.regexMatchLine(values, pos, remark); // 640007
            // 担保证券查询
            break;
        case TranCode.UNDERLYING_SECURITY_QUERY:
            logger.info("格式效验标的证券查询" + line);
            e = QueryUnderlyingSecurity.regexMatchLine(values, pos, remark);// 640008标的证券查询
            break;
        case TranCode.CONTRACT_QUERY:
            logger.info("合约查询" + line);
            e = QueryContract.regexMatchLine(values, pos, remark); // 640009
            // 合约查询
            break;
        case TranCode.MARGIN_RATE_QUERY:
            logger.info("年利率查询" + line);
            e = QueryMarginRate.regexMatchLine(values, pos, remark);// 640010年利率查询
            break;

        case TranCode.CUR_DAY_INSTRUCTION_QUERY:
            e = InstructionQuery.regexMatchLine(values, pos, remark); // 500011 指令查询
            break;
        case TranCode.INSTRUCTION_REVOKE:
            e = InstructionCancel.regexMatchLine(values, pos, remark); // 600013 指令撤单
            break;

        case TranCode.CAPITAL_TRANSFER:
            e = CapitalTransfer.regexMatchLine(values, pos, remark); // 654106
            // 投组划转
            break;
        case 654112:
            e = StockTransfer.regexMatchLine(values, pos, remark); // 654112
            // 投组划转
            break;

        default:
            // Unknown codes return 999996 with a message quoting the raw first field, which
            // checkFormat copies onto the parent event and records.
            e = new MEvent();
            e.setCode(999996);
            e.setDesc(String.format("未知功能号[%s]", values[0]));
            break;
        }
        return e;
    }
}
