/*
 * Hooks trading work onto application events. After login, and 30 seconds after a requery event, a
 * background task checks whether the user holds the purchase function. If so, it warns once when a
 * successful inquiry result has no matching effective order. Two cancel events hand a list of
 * orders to eachOrder, which sends one cancel or cancel-replace request per order and writes the
 * counts and failure text back into the same event. The rights service and the three models are
 * created lazily on the first background run and reused by later runs.
 */
package cms.tmx.neeq.addon;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MAddon;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FuncModule;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.OrderCancelReplaceRequest;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.data.IssueInfo;
import cms.tmx.http.neeq.RfqResult;
import cms.tmx.neeq.model.NeeqRfqResultModel;
import cms.tmx.neeq.model.distribution.business.NeeqApplicationOrderModel;
import cms.tmx.neeq.model.distribution.business.NeeqIssueInfoPurchaseModel;
import cms.tmx.rights.IRightService;
import cms.tmx.rights.imp.RightServiceImpl;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class NeeqAddon extends MAddon {

  @Inject
  private MEventService es;

  @Inject
  private ExecutorService exe;

  @Inject
  protected ScheduledExecutorService ses;

  @Inject
  private MObjFactory of;

  /**
   * Created on the first background run that passes the rights check, then kept for later runs.
   */
  private NeeqApplicationOrderModel orderModel;
  private NeeqIssueInfoPurchaseModel purchaseModel;
  private NeeqRfqResultModel rfqModel;

  /**
   * Created on the first background run and reused afterwards.
   */
  private IRightService irs;

  @Inject
  private MxAlert alert;

  @Inject
  private TradeServiceApi tradeApi;

  @Inject
  private HttpBaseApi baseApi;

  // 申购总入口，用于权限的控制
  private static final String ID = "cms.tmx.neeq.part.application.purchase";

  @PostConstruct
  public void init() {
    // 登陆后加载控制
    es.subscribe(MxTopic.STAGE_PRE_LOGIN, event -> onLogin());
    // 收到重新查询事件后，延迟 30 秒重新刷新
    es.subscribe(MxTopic.REQUERY_DATA, event -> {
      // Each requery event schedules its own run, so several events within 30 seconds lead to
      // several separate checks.
      ses.schedule(() -> {
        onLogin();
      }, 30, TimeUnit.SECONDS);
    });
    // 未完成委托撤单: 逐笔撤单，成功、失败笔数及失败原因写回事件
    es.subscribe(MxTopic.NEEQ_CANCEL_ORDER, event -> eachOrder(event, order -> {
      OrderCancelRequest req = new OrderCancelRequest();
      req.setOpUser(baseApi.getHttpOpUser());
      req.setInstrument(order.getInstrument());
      req.setOrderId(order.getOrderId());
      req.setExtCashAccntId(order.getExtCashAccntId());
      req.setExtSecAccntId(order.getExtSecAccntId());
      tradeApi.orderCancel(req);
      // Returning true makes eachOrder count a success; if the request throws MException,
      // eachOrder counts a failure instead.
      return true;
    }));
    // 撤单重下: 可撤单重下的委托按新价格逐笔撤单重下
    es.subscribe(MxTopic.NEEQ_CANCEL_AND_ORDER, event -> eachOrder(event, order -> {
      // Orders not flagged for cancel-replace are skipped, and returning false counts them in
      // neither total.
      if (!order.isCanCancelReplace())
        return false;
      OrderCancelReplaceRequest req = new OrderCancelReplaceRequest();
      req.setOpUser(baseApi.getHttpOpUser());
      req.setInstrument(order.getInstrument());
      req.setOrderId(order.getOrderId());
      req.setExtCashAccntId(order.getExtCashAccntId());
      req.setExtSecAccntId(order.getExtSecAccntId());
      req.setOrdType(order.getOrdType());
      // The replacement keeps the order's type and takes its new price.
      req.setPrice(order.getNewPrice());
      tradeApi.orderCancelReplace(req);
      return true;
    }));
  }

  /**
   * Per-order action for eachOrder: true counts a success, false skips the order, and a thrown
   * MException counts a failure.
   */
  private interface OrderCall {
    /** false where the order is passed over */
    boolean run(SingleOrder order) throws MException;
  }

  /** Runs the call on each order of the event, writing back the success and failure counts and the failures' reasons. */
  private void eachOrder(MEvent event, OrderCall call) {
    int suc = 0;
    int fail = 0;
    StringBuilder msg = new StringBuilder();
    // The event object must be a list whose items are all SingleOrder, or the casts fail. Example:
    // with three orders where the first returns true, the second false and the third throws, the
    // result is suc 1, fail 1 and one message line for the third order.
    for (Object obj : (List<?>) event.getObj()) {
      SingleOrder order = (SingleOrder) obj;
      try {
        suc += call.run(order) ? 1 : 0;
      } catch (MException e) {
        fail++;
        // Each failure adds a line holding the order id followed directly by the exception
        // message.
        msg.append(order.getOrderId()).append(e.getMessage()).append("\n");
        logger.error("新三板撤单失败", e);
      }
    }
    event.put(MxDict.SUC_COUNT, suc);
    event.put(MxDict.FAIL_COUNT, fail);
    event.put(MxDict.FAIL_MESSAGE, msg);
  }

  private void onLogin() {
    exe.execute(() -> {

      try {
        // Waits five seconds before checking; an interrupt ends the task through the general
        // Exception catch below.
        Thread.sleep(5000);

        // 检查权限

        if (irs == null) {
          irs = of.create(RightServiceImpl.class);
        }

        boolean hasRight = false;
        List<FuncModule> userFuncList = irs.getUserFuncList();
        for (FuncModule funcModule : userFuncList) {

          // A module without a control id is skipped; only an exact match of its raw value with ID
          // grants the right.
          if (funcModule.getControlId() != null && NeeqAddon.ID.equals(funcModule.getControlId().getRaw())) {

            hasRight = true;
            break;
          }

        }

        if (hasRight == false) { // 不具备 purchease 权限，就不弹框了。
          // Without that function the task ends before any model is created or queried.
          return;
        }

        if (orderModel == null) {
          orderModel = of.create(NeeqApplicationOrderModel.class);
        }

        if (purchaseModel == null) {
          purchaseModel = of.create(NeeqIssueInfoPurchaseModel.class);
        }

        if (rfqModel == null) {
          rfqModel = of.create(NeeqRfqResultModel.class);
        }

        // 公告列表
        List<IssueInfo> list = purchaseModel.getList();

        // purchase model 没加载出来的话，获取一次。
        if (list.size() == 0) {
          purchaseModel.query();
          list = purchaseModel.getList();
        }

        for (IssueInfo issueInfo : list) {

          // 成功的询价结果
          List<RfqResult> successList = rfqModel.getSuccessList(issueInfo.getSecurity().getInstrument().getSecurityId());

          if (!successList.isEmpty()) { // 如果有成功的询价结果

            for (RfqResult rfq : successList) {

              // Looks up an effective order for the inquiry's security, investor and investor
              // securities account.
              boolean hasEffectiveOrder = orderModel.hasEffectiveOrder(rfq.getInstrument().getSecurityId(), rfq.getInvestorId(), rfq.getInvestorSecId());

              if (hasEffectiveOrder == false) {
                // Alerts must be shown on the JavaFX application thread, so the dialog is queued
                // there.
                Platform.runLater(() -> {
                  this.alert.alert(Alert.AlertType.WARNING, "您存在有效询价，按照股转要求，必须参与申购，请前往挂牌股票发行-申购页面完成申购");
                });

                // Returning ends the whole task, so at most one warning is shown per run.
                return;
              }

            } // end for peek rfqresult

          }

        } // end for peek issue info

      } catch (MException e) {
        logger.error(e, e);
      } catch (Exception e) {
        logger.error(e, e);
      }
    });
  }

}
