/*
 * Holds the live list of lighting instructions and keeps it current in two ways: pushed
 * instruction events are merged into it one at a time, and full queries through insMng replace its
 * contents, each followed by a change notification. Full queries run on sdFullQuery, and a
 * REQUERY_DATA event schedules one after a fixed delay on ses. Instructions are executed by id on
 * fixedPool through insApi, and executedIds ensures each id is submitted at most once per model.
 * Two further paths build trading messages directly: orderCancel sends a cancel request keyed by
 * the client instruction id, and batchOrderByPage turns each instruction's order advice into one
 * single order per account, all within one batch request.
 */
package cms.tmx.instructions.models.lighting;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.ICancelOrderApi;
import cms.tmx.api.trade.INewOrderSingleApi;
import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.OrderFactory;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.ObLightingInstruction;
import cms.tmx.http.instruction.api.LightingInstructionApi;
import cms.tmx.http.instruction.dto.LightingInstruction;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.mng.LightingInstructionMng;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LightingInstructionModel extends MxModel {

  @Inject
  protected MScheduler                sdFullQuery;
  @Inject
  protected MScheduler                sdChanged;
  @Inject
  private IRefDataMng                 refMng;
  /**
   * Running counter whose next value becomes the batch request's ExtAccntId on each
   * batchOrderByPage call.
   */
  private AtomicInteger               count                = new AtomicInteger(0);
  @Inject
  private IBaseApi                    baseApi;
  @Inject
  private INewOrderSingleApi          orderApi;
  @Inject
  private IQueryOrderApi              apiOrderQuery;
  @Inject
  private LightingInstructionMng      insMng;
  @Inject
  private LightingInstructionApi      insApi;

  @Inject
  private ICancelOrderApi             cancelApi;

  @Inject
  private IBaseApi                    apiBase;
  @Inject
  private MObjFactory                 of;

  /**
   * 已经执行过的指令id
   */
  private Set<String>                 executedIds          = new HashSet<>();
  /**
   * 已经手动撤回的指令id（错单下撤）
   */
  private Set<String>                 canceledIds          = new HashSet<>();
  private MxList<ObLightingInstruction> list = new MxList<>();
  private static final int FULL_QUERY_INTERVAL = 3000;
  private static final int CHANGE_INTERVAL     = 20;
  @Inject
  protected MEventService             es;
  @Inject
  private ScheduledExecutorService    ses;

  @Inject
  protected OrderFactory              ftOrder;
  @Inject
  @Named(MxDict.FIXED_FILEORDER_POOL)
  protected ExecutorService           fixedPool;
  /**
   * Kept in a field so the same handler instance is subscribed to the push topic.
   */
  private MEventHandler               handler              = event -> {
    onPush(event);
  };
  private Gson                        gson                 = new Gson();

  @PostConstruct
  public void init() {
    // Both schedulers are injected separately and given their own intervals: one for full queries
    // and one for change notifications.
    sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
    sdChanged.setInterval(CHANGE_INTERVAL);
    es.subscribe("uap.push.InstructionEvent", handler);
    // A REQUERY_DATA event does not query at once; it schedules query() 240 seconds later on ses.
    es.subscribe(MxTopic.REQUERY_DATA,
        event -> ses.schedule(() -> query(), 240, TimeUnit.SECONDS));
  }

  private void onPush(MEvent event) {
    JsonPrimitive pushMsg = event.getObj(JsonPrimitive.class);
    logger.info("lighting instruction push :" + pushMsg.toString());
    // The payload's toString is a quoted JSON string with escaped quotes. Dropping backslashes and
    // then the first and last characters leaves the bare object, so "{\"id\":\"A1\"}" in quotes
    // becomes {"id":"A1"}.
    String pushMsgJson = pushMsg.toString().replace("\\", "");
    pushMsgJson = pushMsgJson.substring(1, pushMsgJson.length() - 1);
    LightingInstruction lightIns = gson.fromJson(pushMsgJson, LightingInstruction.class);
    ObLightingInstruction obTopIns = new ObLightingInstruction();
    logger.info(new StringBuilder("lighting instruction push id:") //
        .append(lightIns.getId()).append("|")//
        .append(lightIns.getAction().getValue()).toString());
    obTopIns.setId(lightIns.getId());
    // A probe that holds only the id is used to look up the existing entry. An unknown id is added
    // as a new instruction; a known one is updated in place, so views holding that object see the
    // change.
    ObLightingInstruction existingIns = list.get(obTopIns);
    if (existingIns == null) {
      obTopIns.update(lightIns);
      insMng.transferField(obTopIns);
      list.add(obTopIns);
    } else {
      existingIns.update(lightIns);
      insMng.transferField(existingIns);
    }
    // Notification goes through sdChanged rather than calling changed() directly.
    change();
  }

  private void change() {
    sdChanged.schedule(event -> changed());
  }

  public void query() {
    // Any failure is logged inside the scheduled task, so one bad query does not reach the
    // scheduler.
    sdFullQuery.schedule(event -> {
      try {
        fullQuery();
      } catch (MException | Exception e) {
        logger.error("instruction query failed", e);
      }
    });
  }

  private void fullQuery() throws MException {
    // Replaces the list contents with insMng's current result, then notifies listeners.
    list.update(insMng.query());
    changed();
  }

  public MxList<ObLightingInstruction> getList() {
    return list;
  }

  /**
   * 点击批量执行
   */
  public void batchLightingExe(List<ObLightingInstruction> exeList) {
    PInstructionManagement.ExecuteActionReq.newBuilder();
    List<ObLightingInstruction> ordList = new ArrayList<>();
    for (ObLightingInstruction obLightingInstruction : exeList) {
      // An id is recorded before it is submitted, so a later call with the same id is skipped
      // whatever the outcome of the first execution.
      if (executedIds.contains(obLightingInstruction.getId())) {
        continue;
      }
      ordList.add(obLightingInstruction);
      executedIds.add(obLightingInstruction.getId());
    }
    newOrder(ordList);
  }

  /**
   * 执行指令
   */
  void newOrder(List<ObLightingInstruction> ordList) {
    // An empty list, such as a batch made only of ids already executed, ends here without touching
    // the pool.
    if (ordList.size() == 0) {
      return;
    }

    try {
      newOrderBatch(ordList);
    } catch (Exception e) {
      logger.error("极速指令快捷执行失败", e);
    }
  }

  private void cancelResourceAndOrder(ObLightingInstruction instruction) {
    fixedPool.execute(() -> {

    });
    fixedPool.execute(() -> {

    });
  }

  public void orderCancel(ObLightingInstruction instruction) throws MException {
    // Without a client instruction id there is nothing to cancel against, so the call returns
    // quietly.
    if (StringUtils.isEmpty(instruction.getClInstructionId())) {
      return;
    }
    PComponent.Instrument.Builder inst = PComponent.Instrument.newBuilder();
    String clInstructionId = instruction.getClInstructionId();
    PMessage.OrderCancelRequest.Builder builder = PMessage.OrderCancelRequest.newBuilder();
    builder.setOpUser(apiBase.getOpUser());
    // The client instruction id serves as both the original and the new client order id.
    builder.setOrigClOrdId(clInstructionId);
    builder.setClOrdId(clInstructionId);
    inst.setApplId("010");
    inst.setMarketGroup("CCS");
    inst.setMarket("XSHG");
    // The account comes from the first entry of the order advice's account list, which must
    // therefore be non-empty.
    builder.setExtAccntId(instruction.getOrderAdvice().getAccSecInfoList().get(0).getAccntId());
    builder.setInstrument(inst);
    try {
      cancelApi.submit(builder.build());
    } catch (MException e) {
      logger.error("根据前端流水号撤指令单失败");
    }

  }

  private void newOrderBatch(List<ObLightingInstruction> instructions) {
    // Each instruction is its own pool task carrying only its id, so one failed execution is
    // logged without stopping the others.
    for (ObLightingInstruction ins : instructions) {
      fixedPool.execute(() -> {
        LightingInstruction lighting = new LightingInstruction();
        lighting.setId(ins.getId());
        logger.info(new StringBuilder("指令执行id").append(ins.getId()).toString());
        try {
          insApi.executeLightingInstruction(lighting);
        } catch (MException | Exception e) {
          logger.error("指令执行失败", e);
        }
      });
    }
  }

  void batchOrderByPage(String accountId, List<ObLightingInstruction> instructions)
      throws MException {
    // Builds one batch request per call; its ExtAccntId is the counter value, not an account id.
    PMessage.NewOrderBatchRequest.Builder nob = PMessage.NewOrderBatchRequest.newBuilder();
    PComponent.Instrument.Builder pi = PComponent.Instrument.newBuilder();
    pi.setMarketGroup("CCS");
    nob.setInstrument(pi.build());
    nob.setExtAccntId(String.valueOf(count.incrementAndGet()));
    nob.setOpUser(baseApi.getOpUser());
    for (ObLightingInstruction instruction : instructions) {
      List<AccntSecInfo> accSecInfoList = instruction.getOrderAdvice().getAccSecInfoList();
      for (AccntSecInfo accntSecInfo : accSecInfoList) {
        String market = instruction.getOrderAdvice().getMarket();
        double price = instruction.getOrderAdvice().getPrice();
        int bstype = instruction.getOrderAdvice().getSide();
        String sec_code = instruction.getOrderAdvice().getSec();
        long count = accntSecInfo.getOrderQty();
        // Accounts with a zero or negative quantity get no order.
        if (count <= 0) {
          continue;
        }
        // The security type is set only when refMng knows the instrument; when it does not, the
        // order is still built without it.
        RefItem item = refMng.getItem(market, sec_code);
        PComponent.Instrument.Builder builderI = PComponent.Instrument.newBuilder();
        PComponent.Instrument instrument;
        builderI.setSecurityId(sec_code);
        builderI.setMarket(market);
        if (item != null) {
          builderI.setSecurityType(item.getType());
        }
        // ApplId is "700" for XSHG codes starting with "688", otherwise "GEM" for items flagged as
        // GEM, and "010" in all other cases, including unknown items.
        if ("XSHG".equals(market) && sec_code.startsWith("688")) {
          builderI.setApplId("700");
        } else {
          if (item != null && item.isGem()) {
            builderI.setApplId("GEM");
          } else {
            builderI.setApplId("010");
          }
        }
        builderI.setMarketGroup("CCS");
        instrument = builderI.build();
        PMessage.NewOrderSingle.Builder builderO = PMessage.NewOrderSingle.newBuilder();
        PMessage.NewOrderSingle order;
        builderO.setInstrument(instrument);
        // 限价单
        builderO.setOrdTypeValue(50);
        // Side and price come from the instruction's order advice, so every account's order for
        // one instruction shares them; only quantity and accounts differ.
        builderO.setSideValue(bstype);
        builderO.setOpUser(apiBase.getOpUser());
        builderO.setOrderQty(count);
        builderO.setPrice(price);
        // All orders built from one instruction share its client instruction id as ClOrdId and its
        // id as both instruction id and reference.
        builderO.setClOrdId(instruction.getClInstructionId());
        builderO.setExtAccntId(accntSecInfo.getAccntId());
        builderO.setExtSecAccntId(accntSecInfo.getSecAccntId());
        builderO.setInstructionId(instruction.getId());
        builderO.setReference(instruction.getId());
        builderO.setResourceId(instruction.getResourceId());
        order = builderO.build();
        nob.addOrders(order);
      }
    }
    // Every order built across all instructions goes out in this single batch submission.
    orderApi.batchSubmit(nob.build());
  }
}
