/*
 * Turns instructions held by the instruction API into display-ready Instruction entities for a
 * query view. Each query path fetches protobuf instructions, batch-queries their resources through
 * ResourceModel, then walks the instructions one by one: each attaches its resource and runs
 * transferField. transferField derives status, amounts, ratios, price text, owner text and the
 * allowed actions. Notices and newly created instructions add ids to a lock-guarded pending map,
 * which queryToBeQuery drains and reloads in one batch. User and post details are cached lazily in
 * per-instance maps.
 */
package cms.tmx.query.current.mng;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.define.IDictMap;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Post;
import cms.tmx.entity.User;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.notice.InstructionReport;
import cms.tmx.entity.notice.MxNotice;
import cms.tmx.entity.notice.ResourceReport;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.WorkflowTemplete;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.entity.trade.instruction.ActionInfo;
import cms.tmx.entity.trade.instruction.BasketSecurityInst;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IPostService;
import cms.tmx.manage.IProductService;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.AlgoStrategyQueryModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.models.ResourceModel;
import cms.tmx.query.utils.FundAccName;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.DateTimeUtils;
import cms.tmx.utils.ListUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 专门处理指令相关
 */
@Creatable
@Singleton
public class InstructionMng
{

   /**
    * Instruction API that supplies the protobuf instructions and takes updates, basket-item
    * queries and position checks; loop variables named ins inside the query methods hide this
    * field there.
    */
   @Inject
   private IInstructionApi<Instruction> ins;

   /**
    * Used only by fillBelongTo to turn a portfolio id into its display name.
    */
   @Inject
   private PortfolioAccountModel protfAccntModel;

   @Inject
   private IProductService productService;

   /**
    * Batch-queries resources for a map of instruction id to type, then hands each Instruction its
    * own resource through getResource or getHisResource.
    */
   @Inject
   private ResourceModel resourceModel;

   @Inject
   private IPostService postService;

   /**
    * Source of the current user id and post id, compared against an instruction's authorizers,
    * first one and last one when deciding which actions to offer.
    */
   @Inject
   private IBaseApi baseApi;

   /**
    * Reference-data lookup used by caculateCumData; when it finds no item, no amounts are derived.
    */
   @Inject
   private IRefDataMng refMng;

   @Inject
   private IUserService userService;

   /**
    * Maps an investor id to a fund name for the belongTo text.
    */
   @Inject
   private FundAccName fundName;

   /**
    * Translates coded fields such as side, price limit and handicap into display text, keyed by a
    * dictionary name and the code.
    */
   @Inject
   private IDictMap dictMap;

   @Inject
   private AlgoStrategyQueryModel adjQueryModel;

   /**
    * Step id passed to every getInstructions call in this class.
    */
   public static final int FIRST_SETP_ID = 1;

   /**
    * Action ids that transferField strips from every instruction before re-adding them only where
    * still allowed: 8 by checkTradeCancel, 9 by setCanExecute and 22 when quantity is left.
    */
   private static final Set<Integer> actionIds = new HashSet<Integer>(Arrays.asList(8, 9, 22));

   /**
    * Lazy cache of user details keyed by user id; an id whose entry is absent or null is fetched
    * again on the next lookup.
    */
   private Map<String, User> userMap = FxUtils.newMap();

   /**
    * Lazy cache of post details keyed by post id, filled by getPost in the same way as userMap.
    */
   private Map<String, Post> postMap = FxUtils.newMap();

   private static final Logger logger = LogManager.getLogger(InstructionMng.class);

   /**
    * A begin time such as "yyyyMMdd HH:mm:ss" text parsed with this pattern into a LocalDate keeps
    * only its date part.
    */
   private static final String FORMAT_HOUR = "yyyyMMdd HH:mm:ss";

   private static DateTimeFormatter formatHour = DateTimeFormatter.ofPattern(FORMAT_HOUR);

   /**
    * Shared field reassigned for each instruction in query(HisQueryPage), so it holds only the
    * date last parsed.
    */
   private LocalDate beginTime = null;

   private StringBuilder beginDate = new StringBuilder("");

   /**
    * Uses the step-1 listing only to collect ids; the full load, resource lookup and derivation
    * happen in query(List), which fetches the instructions again by those ids.
    */
   public List<Instruction> query() throws MException
   {
      List<cms.tmx.datatype.message.PInstruction.Instruction> instructions = ins.getInstructions(FIRST_SETP_ID);
      List<String> ids = new ArrayList<String>();
      for (PInstruction.Instruction ins : instructions)
      {
         ids.add(ins.getInstructionId());
      }
      return query(ids);
   }

   /**
    * Loads one history page: it sorts instructions into history and current sets, queries
    * resources for both, builds each entity with the date range that fits, then stores the list
    * back into queryPage.
    */
   public void query(HisQueryPage<Instruction> queryPage) throws MException
   {
      List<Instruction> instructionList = new ArrayList<Instruction>();
      List<PInstruction.Instruction> instructions = ins.queryHisInstructions(queryPage, 2, 0);
      Map<String, Integer> mapHis = new HashMap<String, Integer>();
      Map<String, Integer> mapToday = new HashMap<String, Integer>();
      for (PInstruction.Instruction instr : instructions)
      {
         // A begin time that does not match FORMAT_HOUR throws out of this loop, before any
         // resource query, and ends the whole page load.
         beginTime = LocalDate.parse(instr.getBeginTime(), formatHour);

         // History-only needs both conditions: a begin date other than today, and
         // DateTimeUtils.getDate() comparing greater than the expire date string. Anything else
         // goes into both maps, so mapHis always holds every instruction on the page.
         if (!beginTime.isEqual(LocalDate.now())
               && (DateTimeUtils.getDate().compareTo(instr.getExpireDate()) > 0))
         {
            mapHis.put(instr.getInstructionId(), instr.getType());
         }
         else
         {
            mapToday.put(instr.getInstructionId(), instr.getType());
            mapHis.put(instr.getInstructionId(), instr.getType());
         }
      }
      // 一次性查询所有当前交易的资源
      if (mapToday.size() > 0)
      {
         // Empty date bounds ask for current-day resources; the call is skipped when no
         // instruction qualifies as current.
         resourceModel.query(mapToday, "", "");
      }
      // 查询在那个日期范围的历史资源
      resourceModel.query(mapHis, queryPage.getBeginDate(), queryPage.getEndDate());
      for (PInstruction.Instruction instruction : instructions)
      {
         Instruction ins = new Instruction();
         ins.update(instruction);
         try
         {
            // transferField runs twice for each instruction here: once before the resource lookup
            // and once inside getHisResource after resourceModel.getHisResource.
            transferField(ins);

            beginTime = LocalDate.parse(ins.getBeginTime(), formatHour);
            // Instructions that began today read current-day resources; older ones are bounded to
            // their own begin date on both ends.
            if (beginTime.isEqual(LocalDate.now()))
            {
               getHisResource(ins, "", "");
            }
            else
            {
               // beginDate is built as zero-padded yyyyMMdd, e.g. "20240305" for 2024-03-05; the
               // buffer is also a shared field, reused and cleared on each pass.
               beginDate.delete(0, beginDate.length());
               beginDate.append(String.format("%04d%02d%02d", beginTime.getYear(), beginTime.getMonthValue(),
                     beginTime.getDayOfMonth()));
               getHisResource(ins, beginDate.toString(), beginDate.toString());
            }
            // Inside the try, so an instruction whose conversion threw gets no operator or status
            // text.
            setOprAndStatus(instruction, ins);
         }
         catch (Exception e)
         {
            logger.error(e.getMessage(), e);
         }
         // The entity is added even when conversion failed, carrying only what update and the
         // steps before the failure filled in.
         instructionList.add(ins);
      }
      // Hands the full converted list back to the page object the caller passed in.
      queryPage.updateData(instructionList);
   }

   //用于导出指令信息
   public List<Instruction> exportIns(HisQueryPage<Instruction> pageCcs) throws MException
   {
      // Runs a first query with page size 1 only to learn the page count and total count from the
      // server.
      HisQueryPage<Instruction> page = new HisQueryPage<Instruction>();
      page.setCurrentPage(1);
      page.setPageSize(1);
      page.setBeginDate(pageCcs.getBeginDate());
      page.setEndDate(pageCcs.getEndDate());
      page.setAccountIdList(pageCcs.getAccountIdList());
      page.setMarketGrp(pageCcs.getMarketGrp());
      page.setDimension(pageCcs.getDimension());
      page.setPortfolioIdList(pageCcs.getPortfolioIdList());
      query(page);
      int pageCount = page.getPageCount();
      // With more than one page, the page size is raised to the total count so a second query
      // returns every row at once. For example, a total of 450 gives page size 450 and page 1.
      // With one page or none, the single-row result is returned.
      if (pageCount > 1)
      {
         page.setPageSize(page.getTotalCount());
         page.setDefaultQuerySize(200);
         page.setCurrentPage(1);
         query(page);
      }
      return page.getDataList();
   }

   /**
    * 设置当前处理人员和指令状态的显示文本
    * 
    * @param instruction
    * @param ins
    */
   private void setOprAndStatus(PInstruction.Instruction instruction, Instruction ins)
   {
      if (!StringUtils.isEmpty(ins.getStatus().getValue()))
      {
         // Operator names are shown when descId is 7, when status value is 7, or when the raw
         // status is neither 61 nor 4, the two resource statuses transferField treats as trade
         // done.
         StringBuilder operator = new StringBuilder();
         // 如果指令状态不是结束则显示当前处理人员
         if (instruction.getDescId() == 7 || "7".equals(String.valueOf(instruction.getStatusValue()))
               || (!"61".equals(ins.getStatus().getRaw()) && !"4".equals(ins.getStatus().getRaw())))
         {
            if (!instruction.getCurrentUserIdsList().isEmpty())
            {
               for (String userId : instruction.getCurrentUserIdsList())
               {
                  // getUser returns null when the user lookup failed; the raw ID is shown then.
                  User user = getUser(userId);
                  // Names are comma-joined and the trailing comma becomes "-". For example, ids u1
                  // and u2 give "NameA,NameB-", followed by the status text below.
                  operator.append(user != null ? user.getName() : userId).append(",");
               }
            }
            if (!operator.toString().isEmpty())
            {
               operator.replace(operator.length() - 1, operator.length(), "-");
            }
         }
         // descId 8 with status value 7 or 61 and a current step of at least 3 shows "撤销已发送" after
         // the operators instead of the status text.
         if (instruction.getDescId() == 8 && ("7".equals(String.valueOf(instruction.getStatusValue()))
               || "61".equals(String.valueOf(instruction.getStatusValue())))
               && instruction.getTransferInfo().getCurrentStepId() >= 3)
         {
            ins.setOprAndStatus(operator.append("撤销已发送").toString());
         }
         else
         {
            ins.setOprAndStatus(operator.append(ins.getStatus().getValue()).toString());
         }
      }
   }

   /**
    * On MException the error is logged and the map is read anyway, so the result is null when this
    * user was never cached.
    */
   private User getUser(String userId)
   {
      try
      {
         if (userMap.get(userId) == null)
         {
            userMap.put(userId, userService.getUserDetail(userId));
         }
      }
      catch (MException e)
      {
         logger.error("获取用户失败", e);
      }
      return userMap.get(userId);
   }

   /**
    * Same lazy cache as getUser, for posts; a failed fetch logs and returns the cached value or
    * null.
    */
   private Post getPost(String postId)
   {
      try
      {
         if (postMap.get(postId) == null)
         {
            postMap.put(postId, postService.getPostDetail(postId));
         }
      }
      catch (MException e)
      {
         logger.error("获取职位失败", e);
      }
      return postMap.get(postId);
   }

   /**
    * Keys are the pending instruction ids; a later notice for the same id replaces the earlier
    * one, and only the keys are read when draining. Every access goes through lockTobeQuery.
    */
   private Map<String, MxNotice> mapToBeQuery = new HashMap<String, MxNotice>(); // 消息或者事务产生后，需要
   // 查询的指令ID列表
   private ReentrantLock lockTobeQuery = new ReentrantLock();

   @Inject
   private PortfolioAccountModel portfModel;

   @Inject
   private QueryModel queryModel;

   public void addToBeQuery(MxNotice report)
   {
      lockTobeQuery.lock();
      try
      {
         // An instruction report queues every instruction id it carries. Execution and resource
         // reports queue their reference field. Notices of any other type add nothing.
         if (report instanceof InstructionReport)
         {
            InstructionReport instReport = InstructionReport.class.cast(report);
            instReport.getReport().getInstructionList().forEach(each -> {
               String id = each.getInstructionId();
               mapToBeQuery.put(id, report);
            });
         }
         if (report instanceof ExecutionReport)
         {
            ExecutionReport exeReport = ExecutionReport.class.cast(report);
            String id = exeReport.getReport().getReference();
            mapToBeQuery.put(id, report);
         }
         if (report instanceof ResourceReport)
         {
            ResourceReport resReport = ResourceReport.class.cast(report);
            String id = resReport.getReport().getReference();
            mapToBeQuery.put(id, resReport);
         }

      }
      finally
      {
         lockTobeQuery.unlock();
      }
   }

   /**
    * 新生成了指令编号，需要加入待查询缓存
    * @param instruction
    */
   public void addToBeQuery(Instruction instruction)
   {
      lockTobeQuery.lock();
      try
      {
         // An empty InstructionReport is only a placeholder value, since queryToBeQuery reads the
         // keys alone.
         mapToBeQuery.put(instruction.getId(), new InstructionReport());
      }
      finally
      {
         lockTobeQuery.unlock();
      }
   }

   public List<Instruction> queryToBeQuery() throws MException
   {
      List<String> listIDs = null;
      lockTobeQuery.lock();
      try
      {
         // Snapshot and clear happen together under the lock, so ids queued while the query below
         // runs go into the next batch instead of being lost.
         listIDs = new LinkedList<String>(mapToBeQuery.keySet());
         mapToBeQuery.clear();
      }
      finally
      {
         lockTobeQuery.unlock();
      }

      // An empty snapshot returns a new empty list without calling the API.
      if (listIDs.isEmpty())
         return new ArrayList<Instruction>();
      else
         return query(listIDs);

   }

   /**
    * Fetches by instruction id (the second id list is null), loads current-day resources in one
    * batch, then converts each instruction. Conversion errors are logged per instruction and the
    * entity is still returned.
    */
   public List<Instruction> query(List<String> ids) throws MException
   {
      List<Instruction> instructionList = new ArrayList<Instruction>();
      List<PInstruction.Instruction> instructions = ins.getInstructions(FIRST_SETP_ID, ids, null);
      Map<String, Integer> mapPara = new HashMap<String, Integer>();
      for (PInstruction.Instruction instr : instructions)
      {
         mapPara.put(instr.getInstructionId(), instr.getType());
      }
      // 查询在那个日期范围的历史资源 空字符串代表当天资源
      resourceModel.query(mapPara, "", "");
      for (PInstruction.Instruction instruction : instructions)
      {
         Instruction ins = new Instruction();
         ins.update(instruction);
         try
         {
            getResource(ins);
         }
         catch (Exception e)
         {
            logger.error(ins.getId() + "指令信息转换出错(包括获取资源):", e);
         }
         // Outside the try, so operator and status text are set even when resource loading or
         // transferField threw.
         setOprAndStatus(instruction, ins);
         instructionList.add(ins);
      }
      return instructionList;
   }

   /**
    * 根据时客指令ID批量查询
    * @param clIds
    * @return
    * @throws MException 
    */
   public List<Instruction> queryByClInsIds(List<String> clIds) throws MException
   {
      // Same flow as query(List) but matches on the second id list, and it never calls
      // setOprAndStatus, so oprAndStatus stays unset on these entities.
      List<Instruction> instructionList = new ArrayList<Instruction>();
      List<PInstruction.Instruction> instructions = ins.getInstructions(FIRST_SETP_ID, null, clIds);
      Map<String, Integer> mapPara = new HashMap<String, Integer>();
      for (PInstruction.Instruction instr : instructions)
      {
         mapPara.put(instr.getInstructionId(), instr.getType());
      }
      // 查询在那个日期范围的历史资源 空字符串代表当天资源
      resourceModel.query(mapPara, "", "");
      for (PInstruction.Instruction instruction : instructions)
      {
         Instruction ins = new Instruction();
         ins.update(instruction);
         try
         {
            getResource(ins);
         }
         catch (Exception e)
         {
            logger.error(ins.getId() + "指令信息转换出错(包括获取资源):", e);
         }
         instructionList.add(ins);
      }
      return instructionList;

   }

   /**
    * Attaches the current-day resource, then derives all display fields from it.
    */
   private void getResource(Instruction ins) throws MException
   {
      resourceModel.getResource(ins);
      transferField(ins);
   }

   /**
    * Attaches the resource for the given date range; empty bounds are used for instructions that
    * began today.
    */
   private void getHisResource(Instruction ins, String beginDate, String endDate) throws MException
   {
      resourceModel.getHisResource(ins, beginDate, endDate);
      transferField(ins);
   }

   /**
    * A basket advice with strategyType 1 shows "份数", any other value "金额". An adjust-position
    * advice is checked afterwards and so decides the text when both are present.
    */
   private void setStrategy(Instruction ins)
   {
      if (ins.getBasketOrderAdvice() != null)
      {
         if (ins.getBasketOrderAdvice().getStrategyType() == 1)
         {
            ins.setStrategyString("份数");
         }
         else
         {
            ins.setStrategyString("金额");
         }
      }

      if (ins.getAdjustPosAdvice() != null)
      {
         // The raw adjust way is parsed with Integer.valueOf, so non-numeric text throws
         // NumberFormatException out through transferField.
         if (Integer.valueOf(ins.getAdjustPosAdvice().getAdjWay().getRaw()) == 1)
         {
            ins.setStrategyString("份数");
         }
         else
         {
            ins.setStrategyString("金额");
         }
      }

   }

   /**
    * 根据指令ID缓存来获取资源，并初始化属性
    * 
    */
   public void transferField(Instruction ins) throws MException
   {
      // The instruction's lock is held for the whole derivation, so the action list and counters
      // change as one step for other users of that lock.
      ins.getLock().lock();
      try
      {

         // Actions 8, 9 and 22 are removed so that the checks below can re-add them only if they
         // still apply. Type "2" with side 72 also loses action 4. Because 4 is not in actionIds,
         // remove runs at most once per element; a second remove would throw
         // IllegalStateException.
         Iterator<ActionInfo> iterator = ins.getTransferInfo().getActionInfoList().iterator();
         while (iterator.hasNext())
         {
            ActionInfo actionInfo = iterator.next();
            if (actionIds.contains(actionInfo.getActionId()))
            {
               iterator.remove();
            }
            if (ins.getType().getRaw().equals("2") && ins.getOrderAdvice().getSide() == 72
                  && 4 == actionInfo.getActionId())
            {
               iterator.remove();
            }
         }

         // Resource figures are copied only when a resource exists and either the workflow is done
         // or the raw status is "7".
         if (ins.getResource() != null && (ins.isWorkFlowDone() || "7".equals(ins.getStatus().getRaw())))
         {
            if (!"16".equals(ins.getStatus().getRaw())) // 16为上一指令，这里不能清除
            {
               ins.getStatus().setRaw(ins.getResource().getStatus());
            }
            // Resource status 61 or 4 marks the trade done and clears every pending action. Any
            // other status re-adds execute, forward, cancel and modify as their checks allow.
            if ("61".equals(ins.getResource().getStatus()) || "4".equals(ins.getResource().getStatus()))
            {
               ins.getStatus().setRaw(ins.getResource().getStatus());
               ins.setTradeDone(true); // 交易完成，不再刷新
               ins.getTransferInfo().getActionInfoList().clear(); // 清楚所有待执行项
            }
            else
            {
               checkTradeOrder(ins);
               checkDistribute(ins);
               // Cancel is not offered for descId 1 or 2.
               if (!(1 == (ins.getDescId()) || 2 == (ins.getDescId())))
               { // 非系统指令和研究指令
                  checkTradeCancel(ins);
               }

               checkUpdateInst(ins);
            }
            ins.setInsEndTime(ins.getResource().getEndTime()); // 指令完成时间
            ins.setLeavesAmt(ins.getResource().getLeavesAmt());
            // This runs after the clear above, so an instruction whose trade is done can still get
            // action 22 "全部撤单" back whenever its resource reports leaves quantity above zero.
            // contains relies on ActionInfo.equals to avoid duplicates.
            if (ins.getResource().getLeavesQty() > 0)
            {
               ActionInfo tradeCancelOrder = new ActionInfo();
               tradeCancelOrder.setActionId(22);
               tradeCancelOrder.setActionName("全部撤单");
               if (!ins.getTransferInfo().getActionInfoList().contains(tradeCancelOrder))
               {
                  ins.getTransferInfo().getActionInfoList().add(tradeCancelOrder);
               }
            }
            long cumQty = ins.getResource().getCumQty();
            ins.setCumQty(cumQty); // 成交数量
            ins.setRatio(ins.getResource().getRatio()); // 成交比率
            if (ins.getResource().getAvailOrderQty() != 0)
            {
               // The order ratio is a percentage of the orderable quantity. For example, 300
               // ordered of 1200 available gives 25.0; the multiplication by 1.0 forces
               // floating-point division. With nothing available it is 0.
               ins.setOrdRatio(ins.getResource().getOrderQty() * 1.0 / ins.getResource().getAvailOrderQty() * 100); // 委托比率
            }
            else
            {
               ins.setOrdRatio(0);
            }
            long leavesQty = ins.getResource().getLeavesQty();
            ins.setLeavesQty(leavesQty); // 未成交数量
            ins.setTradeAmount(ins.getResource().getTradeAmount()); // 成交金额
            ins.setCumAmount(ins.getResource().getTradeAmount()); // 成交金额
         }
         else if (!ins.isWorkFlowDone() && !"6".equals(ins.getStatus().getRaw())
               && !"7".equals(ins.getStatus().getRaw()))
         {
            // Without resource figures, an unfinished instruction whose raw status is neither "6"
            // nor "7" can still get the modify action.
            checkUpdateInst(ins);
         }

         if (ins.getResource() != null)
         {
            ins.setAvailOrderQty(ins.getResource().getAvailOrderQty()); // 设置可委托数量
         }
         // Types not listed in the switch below leave item null, investorId empty and the side,
         // unit and price text untouched.
         RefItem item = null;
         String investorId = "";

         if (ins.getResource() != null && ins.getTotalExpectationQty() != 0)
         {
            // When an expected quantity exists, this overwrites the ratio above with orderQty over
            // totalExpectationQty. For example, 250 of 1000 gives 25.0. Several cases below
            // overwrite it again using effectOrderQty.
            ins.setOrdRatio((ins.getResource().getOrderQty() * 1.0)
                  / (ins.getTotalExpectationQty() * 1.0) * 100); // 委托比率
            // Order amount is the leaves amount plus the traded amount, with an empty leaves
            // amount read as 0. For example, "1500.5" and 2000 give 3500.5; any other non-numeric
            // text throws NumberFormatException.
            ins.getResource().setOrdAmt(
                  Double.valueOf("".equals(ins.getResource().getLeavesAmt()) ? "0" : ins.getResource().getLeavesAmt())
                        + ins.getResource().getTradeAmount()); // 设置委托金额
         }

         // Expects a non-null authorizer list, since getUsersName calls isEmpty on it directly.
         ins.setAuthorizers(getUsersName(ins.getAuthorizer()));

         getLastCaller(ins);

         // 根据不同的指令类型
         switch (ins.getType().getRaw())
         {
         // get(0) on the account list throws when the advice carries no accounts. The same holds
         // in the other cases that read the first investor.
         case "64": // 期货指令
            ins.setProductName(productService.getProductDetailFromCache(ins.getProductId()).getName());
            investorId = ins.getOrderAdvice().getAccSecInfoList().get(0).getInvestorId();
            ins.setBelongTo(ins.getProductName() + "(" + investorId + " "
                  + fundName.getFundName(investorId) + ")"); // 所属
            // Futures side text joins the side and open/close dictionary texts with no separator.
            ins.setSide(dictMap.get("side", ins.getOrderAdvice().getSide())
                  + dictMap.get("oc_flag", ins.getOrderAdvice().getOcFlag()));
            item = caculateCumData(ins);
            transferFuturesPrice(ins);
            // For futures, the ratio is recomputed from the effective order quantity and the order
            // amount is forced to 0, replacing the amount set above.
            if (ins.getResource() != null && ins.getTotalExpectationQty() != 0)
            {
               ins.setOrdRatio((ins.getEffectOrderQty() * 1.0)
                     / (ins.getTotalExpectationQty() * 1.0) * 100); // 委托比率
               ins.getResource().setOrdAmt(0);
            }
            break;
         case "2":
            ins.setProductName(productService.getProductDetailFromCache(ins.getProductId()).getName());
            investorId = ins.getOrderAdvice().getAccSecInfoList().get(0).getInvestorId();
            ins.setBelongTo(ins.getProductName() + "(" + investorId + " "
                  + fundName.getFundName(investorId) + ")"); // 所属
            ins.setSide(dictMap.get("side", ins.getOrderAdvice().getSide()));
            ins.setUnit(QueryUtils.getUnit(ins.getOrderAdvice().getSecType(), ins.getOrderAdvice().getMarket()));
            transferCommonPrice(ins);
            item = caculateCumData(ins);
            // Side 201 zeroes the trade ratio and order amount after caculateCumData has filled
            // them.
            if (ins.getResource() != null && 201 == ins.getOrderAdvice().getSide())
            {
               ins.setRatio(0);
               ins.getResource().setOrdAmt(0);
            }
            break;
         case "3":
            // Types 3, 5, 13, 9 and 17 show the portfolio name as belongTo and leave investorId
            // empty.
            fillBelongTo(ins);
            ins.setSide(dictMap.get("side", ins.getOrderAdvice().getSide()));
            ins.setUnit(QueryUtils.getUnit(ins.getOrderAdvice().getSecType(), ins.getOrderAdvice().getMarket()));
            transferCommonPrice(ins);
            item = caculateCumData(ins);
            if (ins.getResource() != null && ins.getTotalExpectationQty() != 0)
            {
               ins.setOrdRatio((ins.getEffectOrderQty() * 1.0)
                     / (ins.getTotalExpectationQty() * 1.0) * 100); // 委托比率
            }
            // descId 8 relabels the type as a mail instruction; the basket case below does the
            // same with its own label.
            if (ins.getDescId() == 8)
            {
               ins.setExType("邮件指令");
            }
            break;
         case "5": // 篮子交易指令
         case "13":
            setStrategy(ins);
            fillBelongTo(ins);
            // Basket sides use the basket_side dictionary, not the side dictionary used by
            // single-security instructions.
            ins.setSide(dictMap.get("basket_side", ins.getBasketOrderAdvice().getSide()));
            transferBasketPrice(ins);

            //确保不空指针
            if (ins.getResource() != null && ins.getTotalExpectationQty() != 0)
            {
               ins.setOrdRatio((ins.getEffectOrderQty() * 1.0)
                     / (ins.getTotalExpectationQty() * 1.0) * 100); // 委托比率
            }

            if (ins.getDescId() == 8)
            {
               ins.setExType("篮子邮件指令");
            }
            break;
         case "8": // 算法交易指令
            // belongTo is filled only when the product id is non-empty, and investorId stays empty
            // otherwise.
            if (!ins.getProductId().isEmpty())
            {
               ins.setProductName(productService.getProductDetailFromCache(ins.getProductId()).getName());
               investorId = ins.getAlgoParam().getAccSecInfoList().get(0).getInvestorId();
               ins.setBelongTo(ins.getProductName() + "("
                     + investorId + " " + fundName.getFundName(investorId) + ")");
            }
            // 交易指令
            ins.setSide(dictMap.get("side", ins.getAlgoParam().getSide()));

            // The unit lookup takes the algo parameter's type where other cases pass a security
            // type.
            ins.setUnit(QueryUtils
                  .getUnit(ins.getAlgoParam().getType(), ins.getAlgoParam().getMarket()));
            if (ins.getResource() != null && ins.getTotalExpectationQty() != 0)
            {
               ins.setOrdRatio((ins.getEffectOrderQty() * 1.0)
                     / (ins.getTotalExpectationQty() * 1.0) * 100); // 委托比率
            }
            item = caculateCumData(ins);
            break;
         case "9": // 算法篮子交易指令
            fillBelongTo(ins);
            ins.setSide(dictMap.get("side", ins.getAlgoParam().getSide()));

            ins.setUnit(QueryUtils
                  .getUnit(ins.getAlgoParam().getType(), ins.getAlgoParam().getMarket()));
            if (ins.getResource() != null && ins.getTotalExpectationQty() != 0)
            {
               ins.setOrdRatio((ins.getEffectOrderQty() * 1.0)
                     / (ins.getTotalExpectationQty() * 1.0) * 100); // 委托比率
            }
            item = caculateCumData(ins);
            break;
         case "32":
         case "34":
            ins.setProductName(productService.getProductDetailFromCache(ins.getProductId()).getName());
            investorId = ins.getTrdCtrRptAdvice().getAccSecInfoList().get(0).getInvestorId();
            ins.setBelongTo(ins.getProductName() + "(" + investorId + " "
                  + fundName.getFundName(investorId) + ")"); // 所属
            ins.setSide(dictMap.get("side", ins.getTrdCtrRptAdvice().getSide()));
            int scale = 2;
            item = caculateCumData(ins);
            if (item != null)
            {
               scale = item.getScale();
            }
            scale = 3;

            // The advice price is rounded half-up to the final scale and printed without exponent.
            // For example, 5.25 at scale 3 shows as "5.250".
            ins.setInsPrice(new BigDecimal(ins.getTrdCtrRptAdvice().getPrice())
                  .setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString());

            // applType 3 or 4 rewrites the raw type to "34" and uses its display value as exType,
            // so the type is changed on the entity itself.
            if ("3".equals(String.valueOf(ins.getTrdCtrRptAdvice().getApplType())) // 查询指令
                  || "4".equals(String.valueOf(ins.getTrdCtrRptAdvice().getApplType()))) // 撤销指令
            {
               ins.getType().setRaw("34");
               ins.setExType(ins.getType().getValue());
            }

            if (ins.getResource() != null && ins.getTotalExpectationQty() != 0)
            {
               // Uses the orderAmt that caculateCumData computed for this instruction.
               ins.getResource().setOrdAmt(ins.getResource().getOrderAmt()); // 设置委托金额
            }
            break;
         case "4":
         case "12":
            setStrategy(ins);
            ins.setProductName(productService.getProductDetailFromCache(ins.getProductId()).getName());
            // For types 4 and 12 the investor comes from the basket advice itself, not from an
            // account list.
            investorId = ins.getBasketOrderAdvice().getInvestorId();
            ins.setBelongTo(ins.getProductName() + "(" + investorId + " "
                  + fundName.getFundName(investorId) + ")"); // 所属
            ins.setSide(dictMap.get("basket_side", ins.getBasketOrderAdvice().getSide()));
            //确保不空指针
            if (ins.getResource() != null && ins.getTotalExpectationQty() != 0)
            {
               ins.setOrdRatio((ins.getEffectOrderQty() * 1.0)
                     / (ins.getTotalExpectationQty() * 1.0) * 100); // 委托比率
            }
            transferBasketPrice(ins);
            break;
         case "16": // 调仓指令
            setStrategy(ins);
            ins.setProductName(productService.getProductDetailFromCache(ins.getProductId()).getName());
            // For type 16, belongTo uses the product and the adjust advice's investor. Type 17
            // below shows the portfolio instead, and both show the side as "买卖".
            investorId = ins.getAdjustPosAdvice().getInvestorId();
            ins.setBelongTo(ins.getProductName() + "(" + investorId + " "
                  + fundName.getFundName(investorId) + ")"); // 所属
            ins.setSide("买卖");
            if (ins.getResource() != null && ins.getTotalExpectationQty() != 0)
            {
               ins.setOrdRatio((ins.getEffectOrderQty() * 1.0)
                     / (ins.getTotalExpectationQty() * 1.0) * 100); // 委托比率
            }
            break;
         case "17":
            setStrategy(ins);
            fillBelongTo(ins);
            ins.setSide("买卖");
            if (ins.getResource() != null && ins.getTotalExpectationQty() != 0)
            {
               ins.setOrdRatio((ins.getEffectOrderQty() * 1.0)
                     / (ins.getTotalExpectationQty() * 1.0) * 100); // 委托比率
            }
            break;
         }
         // Stays empty for types that show a portfolio, for algo instructions without a product,
         // and for unlisted types.
         ins.setInvestId(investorId);
         ins.setCreator(ins.getCreator());
         ins.setCreatorName(userService.getUserName(ins.getCreator()).get()); // 设置创建人员
         List<ActionInfo> actions = new ArrayList<ActionInfo>(ins.getTransferInfo().getActionInfoList());
         // The action list is replaced only when ListUtils.checkDiffrent(current, actions) returns
         // false or the new list is empty. Otherwise the existing list object is kept, and it is a
         // separate copy from the transfer info's list.
         if (!(ListUtils.checkDiffrent(ins.getActionList(), actions)) || actions.isEmpty())
         {
            ins.setActionList(actions); // 设置能做的操作
         }
         ins.setStatusName(ins.getStatus().getValue());
         ins.setAvailOrderAmt(ins.getAvailOrderAmt()); // 可委托金额
         ins.setAvailOrderNum(ins.getAvailOrderNum()); // 可委托份数
      }
      finally
      {
         ins.getLock().unlock();
      }
   }

   /**
    * 当前真正在执行该指令的人员
    * @param ins
    */
   private void getLastCaller(Instruction ins)
   {
      // For the listed raw statuses, the last caller id is replaced by the user's name, or kept as
      // is when the name comes back "". Every other status clears it. A null last caller is left
      // null.
      if ("9".equals(ins.getStatus().getRaw())
            || "2".equals(ins.getStatus().getRaw())
            || "4".equals(ins.getStatus().getRaw())
            || "60".equals(ins.getStatus().getRaw())
            || "61".equals(ins.getStatus().getRaw())
            || "7".equals(ins.getStatus().getRaw())
            || "3".equals(ins.getStatus().getRaw()))
      {
         if (ins.getLastCaller() != null) // 当前用户名
         {
            System.err.println("12名称" + ins.getLastCaller() + "状态" + ins.getStatus().getRaw());
            ins.setLastCaller("".equals(userService.getUserName(ins.getLastCaller()).get()) ? ins.getLastCaller()
                  : userService.getUserName(ins.getLastCaller()).get());
         }
      }
      else
      {
         ins.setLastCaller("");
      }
   }

   private String getUsersName(List<String> authorizer)
   {
      String authors = "";
      if (!authorizer.isEmpty())
      {
         // Names are comma-joined with no trailing comma. For example, ids u1, u2 and u3 give
         // "NameA,NameB,NameC"; an empty list gives "".
         for (int i = 0; i < authorizer.size(); i++)
         {
            authors += (i == authorizer.size() - 1) ? userService.getUserName(authorizer.get(i)).get()
                  : (userService.getUserName(authorizer.get(i)).get() + ",");
         }
      }
      return "".equals(authors) ? "" : authors;
   }

   private void checkDistribute(Instruction ins)
   {
      // Offers forward (action 16) only when an end time is set, the resource status is not 60 and
      // descId equals the DISTRIBUTE template id. The resource must be non-null, which holds in
      // transferField's resource branch.
      if (!StringUtils.isEmpty(ins.getEndTime()) && !"60".equals(ins.getResource().getStatus())
            && (WorkflowTemplete.DISTRIBUTE.getId() == ins.getDescId()))
      {
         ins.getLock().lock();
         try
         {
            ActionInfo tradeDistributeAction = new ActionInfo();
            tradeDistributeAction.setActionId(16);
            tradeDistributeAction.setActionName("转发");
            if (!ins.getTransferInfo().getActionInfoList().contains(tradeDistributeAction))
            {
               ins.getTransferInfo().getActionInfoList().add(tradeDistributeAction);
            }
         }
         finally
         {
            ins.getLock().unlock();
         }
      }
   }

   // 计算成交金额和委托金额
   private RefItem caculateCumData(Instruction ins)
   {
      String secCode = ins.getSecurityCode();
      String secType = ins.getSecurityType();
      String market = ins.getMarket();
      //区分沪港通 深港通
      if ("SHSC".equals(market) || "SZSC".equals(market))
      {
         // For SHSC and SZSC the market is appended to the type, so a type T becomes T followed by
         // the market. Those instructions never match REPO, FUT or BOND below and use multiplier
         // 1.
         secType += market;
      }

      RefItem item = refMng.getItem(secType, market, secCode);

      // Without a reference item or a resource, nothing is computed and the possibly null item is
      // returned.
      if (item != null && ins.getResource() != null)
      {
         // Average price is rounded to 4 decimals. For example, 12.345678 becomes 12.3457.
         ins.setAvgPx(Math.round(ins.getResource().getAvgPx() * 10000) / 10000.0);
         // Repo amounts use quantity only, times 1000 on XSHG and 100 on XSHE. Repos on other
         // markets get no amounts here.
         if ("REPO".equals(secType))
         {
            if ("XSHG".equals(market))
            {
               ins.setCumAmount(ins.getResource().getCumQty() * 1000); // 成交金额
               ins.getResource().setOrderAmt(ins.getResource().getOrderQty() * 1000); // 委托金额
            }
            else if ("XSHE".equals(market))
            {
               ins.setCumAmount(ins.getResource().getCumQty() * 100); // 成交金额
               ins.getResource().setOrderAmt(ins.getResource().getOrderQty() * 100); // 委托金额
            }
         }
         else if ("FUT".equals(secType))
         {
            // Futures amounts are average price times quantity times 10, and the order side uses
            // the order average price.
            ins.setCumAmount(ins.getResource().getAvgPx() * ins.getResource().getCumQty() * 10); // 成交金额
            ins.getResource().setOrderAmt(ins.getResource().getOrderAvg() * ins.getResource().getOrderQty() * 10); // 委托金额
         }
         else
         {
            // XSHG bonds use multiplier 10, everything else 1. For example, average price 101.5
            // and quantity 20 give 20300 for an XSHG bond and 2030 otherwise.
            int i = ("XSHG".equals(market) && "BOND".equals(secType)) ? 10 : 1;
            ins.setCumAmount(ins.getResource().getAvgPx() * ins.getResource().getCumQty() * i); // 成交金额
            ins.getResource().setOrderAmt(ins.getResource().getOrderAvg() * ins.getResource().getOrderQty() * i); // 委托金额
         }

         // Types 32 and 34 also get the same traded amount as tradeAmount, which transferField's
         // resource branch otherwise copies from the resource.
         if ("32".equals(ins.getType().getRaw()) || "34".equals(ins.getType().getRaw()))
         {
            int i = ("XSHG".equals(market) && "BOND".equals(secType)) ? 10 : 1;
            ins.setTradeAmount(ins.getResource().getAvgPx() * ins.getResource().getCumQty() * i); // 成交金额                  
         }
      }
      return item;
   }

   private void transferCommonPrice(Instruction ins)
   {
      // Order type 49 (market per its comment) shows "市价-" plus the market price-limit text. Types
      // 50, 0 and 99 are handled below, and any other order type leaves the price fields
      // unchanged.
      if (ins.getOrderAdvice().getOrdType() == 49) //市价
      {
         ins.setInsPrice(
               "市价-" + dictMap.get(MxDict.CSTR_PRICE_TYPE_MKT, ins.getOrderAdvice().getMarketPriceLimit()));
         ins.setPriceType("市价");
         ins.setPriceLimit(dictMap.get(MxDict.CSTR_PRICE_TYPE_MKT, ins.getOrderAdvice().getMarketPriceLimit()));
      }
      else if (ins.getOrderAdvice().getOrdType() == 50) //限价        
      {
         // A positive price with a price limit other than 3 shows "<limit text>-<price>";
         // otherwise only the limit text is shown.
         if (ins.getOrderAdvice().getPrice() > 0
               && !("3".equals(Integer.toString(ins.getOrderAdvice().getPriceLimit()))))
         {
            // Going through BigDecimal of the double's string keeps the plain digits. For example,
            // 0.0001 prints as "0.0001" instead of "1.0E-4".
            ins.setInsPrice(dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED,
                  ins.getOrderAdvice().getPriceLimit()) + "-"
                  + new BigDecimal(String.valueOf(ins.getOrderAdvice().getPrice())).toPlainString());
            ins.setPriceLimit(
                  dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED, ins.getOrderAdvice().getPriceLimit()));
         }
         else
         {
            ins.setInsPrice(
                  dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED, ins.getOrderAdvice().getPriceLimit()));
            ins.setPriceLimit(
                  dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED, ins.getOrderAdvice().getPriceLimit()));
         }
         // Both limit branches set the same price type text.
         ins.setPriceType("限价委托");
      }
      else if (ins.getOrderAdvice().getOrdType() == 0) //盘口价
      {
         ins.setInsPrice(
               "盘口-" + dictMap.get("instr_handicap", ins.getOrderAdvice().getPriceTypeBidAsk()));
         ins.setPriceType("盘口价");
         ins.setPriceLimit(dictMap.get("instr_handicap", ins.getOrderAdvice().getPriceTypeBidAsk()));
      }
      else if (ins.getOrderAdvice().getOrdType() == 99) //盘后固定价
      {
         // The raw double is appended as is, so it can print in exponent form.
         ins.setInsPrice("盘后固定价-" + ins.getOrderAdvice().getPrice());
         ins.setPriceType("盘后固定价");
         ins.setPriceLimit("限定");
      }
   }

   /**
    * 针对期货的指令处理(期货的指令显示形式和一般指令差异比较大,单独处理)
    * @param ins
    */
   private void transferFuturesPrice(Instruction ins)
   {
      // Futures fill only insPrice, never priceType or priceLimit. Order types other than 50 and 0
      // leave insPrice unchanged.
      if (ins.getOrderAdvice().getOrdType() == 50) //限价        
      {
         if (ins.getOrderAdvice().getPrice() > 0
               && !("3".equals(Integer.toString(ins.getOrderAdvice().getPriceLimit()))))
         {
            ins.setInsPrice(dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED,
                  ins.getOrderAdvice().getPriceLimit()) + "-"
                  + new BigDecimal(String.valueOf(ins.getOrderAdvice().getPrice())).toPlainString());
         }
         else
         {
            ins.setInsPrice(
                  dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED, ins.getOrderAdvice().getPriceLimit()));
         }
      }
      else if (ins.getOrderAdvice().getOrdType() == 0) //盘口价
      {
         ins.setInsPrice("盘口-" + dictMap.get("instr_handicap", ins.getOrderAdvice().getPriceTypeBidAsk()));
      }
   }

   private void transferBasketPrice(Instruction ins)
   {
      StringBuilder preText = new StringBuilder();
      // The text is built as "<fixed limit text>-" plus "盘口-" for price types from -10 to 10
      // inclusive, then the handicap text and any positive floats. For example, price type 3 with
      // float price 0.05 ends "...盘口-<text>浮动0.05元".
      preText.append(dictMap.get("basket_price_type", ins.getBasketOrderAdvice().getFixedPriceLimit()))
            .append("-");
      if (ins.getBasketOrderAdvice().getPriceType() <= 10 && ins.getBasketOrderAdvice().getPriceType() >= -10)
      {
         preText.append("盘口-");
      }
      preText.append(dictMap.get("bsk_handicap", ins.getBasketOrderAdvice().getPriceType()));
      if (ins.getBasketOrderAdvice().getFloatPrice() > 0)
      {
         preText.append("浮动").append(ins.getBasketOrderAdvice().getFloatPrice()).append("元");
      }
      if (ins.getBasketOrderAdvice().getFloatPercent() > 0)
      {
         preText.append("浮动").append(ins.getBasketOrderAdvice().getFloatPercent()).append("%");
      }
      ins.setInsPrice(preText.toString());
   }

   /**
    * Shows the portfolio name both as portfolioName and as belongTo.
    */
   private void fillBelongTo(Instruction ins)
   {
      ins.setPortfolioName(protfAccntModel.getPortfolioNameById(ins.getPortfolioId()));
      ins.setBelongTo(ins.getPortfolioName());
   }

   private void checkUpdateInst(Instruction ins)
   {
      // Offers modify (action 999) only to the post that equals the instruction's first one.
      if (baseApi.getPostId().equals(ins.getFirstOne()))
      {
         ActionInfo tradeCancelAction = new ActionInfo();
         tradeCancelAction.setActionId(999);
         tradeCancelAction.setActionName("修改");
         ins.getLock().lock();
         try
         {
            if (!ins.getTransferInfo().getActionInfoList().contains(tradeCancelAction))
            {
               ins.getTransferInfo().getActionInfoList().add(tradeCancelAction);
            }
         }
         finally
         {
            ins.getLock().unlock();
         }
      }
   }

   /**
    * 检查是否可以进行撤销操作
    * @param ins
    */
   private void checkTradeCancel(Instruction ins)
   {
      // OIS 无可委托数量时不做撤销
      if ("2".equals(ins.getType().getRaw())
            && ins.getSecurityType().equals("OIS")
            && ins.getResource().getAvailOrderQty() == 0)
      {
         // Type "2" OIS instructions with nothing left to order get no cancel action.
         return;
      }

      // Cancel needs the current post to equal the first one and expected quantity above filled
      // quantity. For example, 1000 expected with 400 filled leaves 600, so cancel is offered.
      if (baseApi.getPostId().equals(ins.getFirstOne())
            && (ins.getResource().getTotalExpectationQty() - ins.getResource().getCumQty()) > 0)
      {
         ActionInfo tradeCancelAction = new ActionInfo();
         tradeCancelAction.setActionId(8);
         tradeCancelAction.setActionName("撤销");
         ins.getLock().lock();
         try
         {
            if (!ins.getTransferInfo().getActionInfoList().contains(tradeCancelAction))
            {
               ins.getTransferInfo().getActionInfoList().add(tradeCancelAction);
            }
            // Nothing in this class sets these flags back to false.
            ins.setCancelSelected(true);
            ins.setCanCancel(true);
         }
         finally
         {
            ins.getLock().unlock();
         }
      }
   }

   private void checkTradeOrder(Instruction ins)
   {
      // For descId 7, execute needs an end time, a resource status other than 60, orderable
      // quantity above zero, the current user among the authorizers and the current post among the
      // flow's trader posts. The method returns without trying the general rule.
      if (ins.getDescId() == 7)
      {
         if (!StringUtils.isEmpty(ins.getEndTime()) && !"60".equals(ins.getResource().getStatus())
               && ins.getResource().getAvailOrderQty() > 0
               && ins.getAuthorizer() != null
               && ins.getAuthorizer().contains(baseApi.getUserId()))
         {
            Set<String> traderPostIds = portfModel.getTradersByWorkflowId(ins.getFlowAttrId());
            if ((traderPostIds != null) && traderPostIds.contains(baseApi.getPostId()))
            {
               setCanExecute(ins);
            }
         }

         return;
      }

      // The general rule needs the same end time, status and quantity conditions. The three-step
      // risk template then checks trader posts; any other template needs the current post to equal
      // the last one.
      if (!StringUtils.isEmpty(ins.getEndTime()) && !"60".equals(ins.getResource().getStatus())
            && ins.getResource().getAvailOrderQty() > 0)
      {
         if (WorkflowTemplete.THREE_STEP_RISK.getId() == ins.getDescId())
         {
            Set<String> traderPostIds = portfModel.getTradersByWorkflowId(ins.getFlowAttrId());
            if ((traderPostIds != null) && traderPostIds.contains(baseApi.getPostId()))
            {
               setCanExecute(ins);
            }
         }
         else if (baseApi.getPostId().equals(ins.getLastOne()))
         {
            setCanExecute(ins);
         }
      }
   }

   private void setCanExecute(Instruction ins)
   {
      ActionInfo tradeExecuteAction = new ActionInfo();
      tradeExecuteAction.setActionId(9);
      tradeExecuteAction.setActionName("执行");
      ins.getLock().lock();
      try
      {
         if (!ins.getTransferInfo().getActionInfoList().contains(tradeExecuteAction))
         {
            ins.getTransferInfo().getActionInfoList().add(tradeExecuteAction);
         }
         // Marks the entity as being at its order step in addition to offering action 9.
         ins.setIsOrderStep(true);
      }
      finally
      {
         ins.getLock().unlock();
      }
   }

   public void updateInstruction(Instruction instruction, int action) throws MException
   {
      // Sends the entity's protobuf form and the caller's action code straight to the API.
      ins.updateInstruction(instruction.getPbInstruction(), action);
   }

   public List<BasketSecurityInst> getInsBasketItems(String instructionId, int type) throws MException
   {
      List<BasketSecurityInst> basketItems = new ArrayList<>();
      List<PInstructionManagement.GetInsBasketAdviceResp> listResp = ins.queryInsBasketItems(instructionId,
            type);
      // Flattens the basket security items of every response into one list, in response order.
      listResp.forEach(val -> {
         for (PInstruction.BasketSecurityInst item : val.getBasketSecurityInstList())
         {
            BasketSecurityInst bsItem = new BasketSecurityInst();
            bsItem.update(item);
            basketItems.add(bsItem);
         }
      });

      return basketItems;
   }

   public List<BasketAlgoItem> getInsAdjuctItems(String instructionId, int type) throws MException
   {
      List<BasketAlgoItem> list = new ArrayList<>();
      List<PInstructionManagement.GetInsBasketAdviceResp> listResp = ins.queryInsBasketItems(instructionId,
            type);
      listResp.forEach(val -> {
         for (PInstruction.AdjustPosSecInst inst : val.getAdjustPosInstList())
         {
            BasketAlgoItem adj = new BasketAlgoItem();
            adj.update(inst);
            // Each adjust-position item gets the query model's afterUpdate right after its own
            // update, before it is added.
            queryModel.afterUpdate(adj, inst);
            list.add(adj);
         }
      });
      return list;
   }

   public List<PInstructionManagement.CheckResult> checkAvalidPosition(String portfolioId, String extAccntId,
         String subAccntId, List<PInstructionManagement.CheckItem> items) throws MException
   {
      // Builds one request carrying every check item plus the portfolio and account ids, and
      // returns the API's results unchanged.
      PInstructionManagement.CheckAvalidPositionReq.Builder builder = PInstructionManagement.CheckAvalidPositionReq
            .newBuilder();
      builder.addAllCheckItem(items);
      builder.setExtAccntId(extAccntId);
      builder.setSubAccntId(subAccntId);
      builder.setPortfolioId(portfolioId);
      List<PInstructionManagement.CheckResult> listResp = ins.checkAvalidPosition(builder);
      return listResp;
   }

}
