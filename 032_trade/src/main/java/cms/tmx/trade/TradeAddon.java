/*
 * Ties the trade module to the event service. On construction it subscribes handlers for login,
 * dialog requests, position transfers, server pushes and table-column menus, and only then calls
 * loadDone. A login event hands account, portfolio, margin, basket and position queries to the
 * injected executor, and only then adds the close-position handlers, so close requests are handled
 * only after a login. Dialog requests carry the name of a public method of this class, which is
 * found by reflection and called with the object and dialog factories. Both close handlers copy
 * the posted list while holding its lock, submit the items, and write the results back into the
 * same event.
 */
package cms.tmx.trade;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.dialog.TableMenuBarDialog;
import cms.tmx.control.dialog.TreeTableMenuBarDialog;
import cms.tmx.core.MAddon;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.Party;
import cms.tmx.entity.notice.MarketStatusReport;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.CtpPosition;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.http.query.sge.ObSgePosition;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.margin.models.ContractModel;
import cms.tmx.query.margin.models.MarginPositionModel;
import cms.tmx.trade.crontab.CrontabFlowsMngService;
import cms.tmx.trade.crontab.CrontabMngService;
import cms.tmx.trade.entrust.BatchEntrust;
import cms.tmx.trade.entrust.CcsCancelAndOrder;
import cms.tmx.trade.entrust.CcsCancelOrder;
import cms.tmx.trade.entrust.CcsCloseEntrust;
import cms.tmx.trade.entrust.CcsPortfCloseEntrust;
import cms.tmx.trade.entrust.FutureCloseEntrust;
import cms.tmx.trade.entrust.SgeCloseEntrust;
import cms.tmx.trade.message.MessagePromptMng;
import cms.tmx.trade.models.SubMng;
import cms.tmx.trade.models.basket.BasketCancelOrder;
import cms.tmx.trade.models.basket.BasketCancelReplace;
import cms.tmx.trade.models.basket.BasketMngModel;
import cms.tmx.trade.views.BankStockTransferDialog;
import cms.tmx.trade.views.CcsTradeDialog;
import cms.tmx.trade.views.PositionOtcTransferDialog;
import cms.tmx.trade.views.PositionTransferDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableView;
import javafx.stage.Modality;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TradeAddon extends MAddon {

  private static final Logger logger = LogManager.getLogger(TradeAddon.class);

  @Inject
  private MEventService es;

  @Inject
  private IFundAccountService fundMng;

  @Inject
  private CcsCancelAndOrder ccsReplace;

  @Inject
  private CcsCancelOrder ccsCancel;

  @Inject
  private BasketCancelReplace bskReplace;

  @Inject
  private BasketCancelOrder bskCancel;

  @Inject
  private DialogFactory df;

  @Inject
  private MObjFactory of;

  @Inject
  private ISecAccountService secAccMng;

  @Inject
  private PortfolioAccountModel portfolioAccntModel;
  @Inject
  private OtcPortfolioAccountModel otcPortfolioAccntModel;
  @Inject
  private InstructionAccountModel instructionAccntModel;
  @Inject
  private BasketMngModel basketMng;
  @Inject
  private CcsPositionModel posiModel;
  @Inject
  private ContractModel marginContradeModel;
  @Inject
  private MarginPositionModel marginPositionModel;
  @Inject
  private cms.tmx.query.margin.models.xt.ContractModel xtContractModel;
  @Inject
  private cms.tmx.query.margin.models.xt.MarginPositionModel xtPositionModel;
  @Inject
  private CrontabMngService crontabMngService;
  @Inject
  private CrontabFlowsMngService crontabFlowsMngService;

  @Inject
  private MessagePromptMng msgMng;

  @Inject
  private SubMng subMng;

  /**
   * Every subscription is registered before loadDone, so the handlers are in place by the time the
   * addon reports itself loaded.
   */
  @PostConstruct
  public void init() {
    es.subscribe(MxTopic.STAGE_PRE_LOGIN, event -> onLogin(event));
    // Each cancel and cancel-replace helper registers its own subscriptions.
    ccsReplace.subscribe();
    ccsCancel.subscribe();
    bskReplace.subscribe();
    bskCancel.subscribe();
    // 按事件中的方法名弹出对应对话框
    es.subscribe(MxDict.DIALOG_EVENT, hSetCode);

    // These two topics are plain string literals, so a sender must post under exactly the same
    // text.
    es.subscribe("positionTransferEvent", event -> transfer(event));
    es.subscribe("positionOtcTransferEvent", event -> otcTransfer(event));
    es.subscribe(MxTopic.TOPIC_SERVER_SUB, e -> onPush(e));

    es.subscribe(MxTopic.CHANGE_TABLE_COLUMN, e -> select(e));
    es.subscribe(MxTopic.CHANGE_TREE_TABLE_COLUMN, e -> selectTree(e));

    super.loadDone();
  }


  /**
   * The event's "data" entry is expected to be a TableView: any other type throws
   * ClassCastException, and a null entry passes the cast unchanged.
   */
  public void select(MEvent event) {
    Object object = event.get("data");
    TableView table = TableView.class.cast(object);
    TableMenuBarDialog obj = of.create(TableMenuBarDialog.class);
    obj.setTableSource(table);
    // The dialog is created with an empty title.
    MxDialog dialog = df.create(obj, "");
    dialog.launch();
  }

  public void selectTree(MEvent event) {
    Object object = event.get("data");
    TreeTableView table = TreeTableView.class.cast(object);
    TreeTableMenuBarDialog obj = of.create(TreeTableMenuBarDialog.class);
    obj.setTreeTableSource(table);
    MxDialog dialog = df.create(obj, "");
    dialog.launch();
  }

  protected void onPush(MEvent event) {
    if (event.getObj() instanceof MarketStatusReport) {
      MarketStatusReport cast = MarketStatusReport.class.cast(event.getObj());
      int counterStatus = cast.getReport().getCounterStatus();
      // Only counter status 2 or 3 is forwarded, as the same event on "marketStatus" with
      // market_status set to true or false. For example a report with status 2 yields
      // market_status true, and status 1 or 4 posts nothing.
      if (2 == counterStatus) {
        event.put("market_status", true);
        es.postEvent("marketStatus", event);
      } else if (3 == counterStatus) {
        event.put("market_status", false);
        es.postEvent("marketStatus", event);
      }
    }
  }

  /**
   * 登录后查询资金及证券账号, 并初始化组合、持仓等数据
   * @param event MEvent instance
   */
  private void onLogin(MEvent event) {
    // Each task is submitted on its own and none waits for another, so the account lists may not
    // be loaded yet when the portfolio, margin or basket queries run.
    exe.execute(() -> {
      try {
        fundMng.getFundAccountList();
        secAccMng.getSecAccountMap();
      } catch (MException e) {
        logger.error("登录后查询资金账号及证券账号失败：", e);
      }
    });
    exe.execute(() -> {
      portfolioAccntModel.getPortfolios();
    });
    exe.execute(() -> {
      instructionAccntModel.createAccMap();
      otcPortfolioAccntModel.getPortfolios();
      marginContradeModel.query();
      marginPositionModel.query();
      // This nested task is submitted only after the margin queries in its parent task return. It
      // then sleeps 15 seconds before initQuery, and if the sleep is interrupted it logs the error
      // and runs initQuery at once.
      exe.execute(() -> {
        try {
          Thread.sleep(15000);// 延迟后再初始化持仓查询
        } catch (InterruptedException e) {
          logger.error("登录后自动查询持仓失败", e);
        }
        posiModel.initQuery();
      });
    });
    exe.execute(() -> {
      xtContractModel.query();
      xtPositionModel.query();
    });

    exe.execute(() -> {
      // A failed basket query is logged here and does not affect the other login tasks.
      try {
        basketMng.query();
      } catch (MException e) {
        logger.error("portfolio account init failed", e);
      }
    });

    // These handlers are subscribed inside the login handler rather than in init, so close
    // requests that arrive before a login event are not handled.
    es.subscribe(MxTopic.TRADE_CLOSE_POSITION, hClosePosition);
    es.subscribe(MxTopic.TRADE_CLOSE_BASKET_POSITION, hCloseBasketPosition);
  }

  private void otcTransfer(MEvent event) {
    PositionOtcTransferDialog obj = of.create(PositionOtcTransferDialog.class);
    // N.场外基金弹出框初始化
    Party party = (Party) event.getObj();
    if (party != null) {
      obj.setParty(party);
    }
    // The dialog is created and launched on the JavaFX application thread, whatever thread posted
    // the event.
    Platform.runLater(() -> {
      MxDialog dialog = df.create(obj, "场外基金");
      dialog.launch();
    });
  }

  private void transfer(MEvent event) {
    PositionTransferDialog obj = of.create(PositionTransferDialog.class);
    // N.投组证券划转弹出框初始化
    Party party = (Party) event.getObj();
    if (party != null) {
      obj.setParty(party);
    }
    Platform.runLater(() -> {
      MxDialog dialog = df.create(obj, "投组证券划转");
      dialog.launch();
    });
  }

  /**
   * J.按事件中的方法名调用本类对应的弹框方法
   */
  private MEventHandler hSetCode = event -> {
    // getMethods includes inherited public methods, so any public method whose name equals
    // MethodName is invoked with (of, df). For example "doubleFastTrade" matches that method. Each
    // match runs on a fresh instance from newInstance, not on this injected one, so the target
    // must rely only on its two arguments.
    Method[] methods = this.getClass().getMethods();
    for (Method method : methods) {
      if (event.getStr("MethodName").equals(method.getName())) {
        try {
          method.invoke(this.getClass().newInstance(), of, df);
        } catch (IllegalAccessException | IllegalArgumentException
            | InvocationTargetException | InstantiationException e) {
          // Reflection errors, such as a matching method with other parameters, are only logged.
          // When no method matches, nothing happens.
          logger.error(e, e);
        }
      }
    }
  };

  /**
   * Runs the login queries; one of its tasks submits a further task to this same executor.
   */
  @Inject
  private ExecutorService exe;

  /**
   * # 弹出双向快捷交易窗口
   */
  public void doubleFastTrade(MObjFactory mobj, DialogFactory dfa) {
    CcsTradeDialog obj = mobj.create(CcsTradeDialog.class);
    MxDialog dialog = dfa.create(obj, "双向快捷交易");
    // The content receives the dialog's controller, and modality NONE keeps other windows usable
    // while the trade window is open.
    obj.setCtrl(dialog.getCtrl());
    dialog.initModality(Modality.NONE);
    dialog.launch();
  }

  public void bankStockTransfer(MObjFactory mobj, DialogFactory dfa) {
    BankStockTransferDialog obj =
        mobj.create(BankStockTransferDialog.class);
    MxDialog dialog = dfa.create(obj, "银证转账");
    // Both standard buttons are hidden, so the dialog offers only the controls of
    // BankStockTransferDialog itself.
    dialog.getButton(ButtonType.OK).setVisible(false);
    dialog.getButton(ButtonType.CANCEL).setVisible(false);
    dialog.launch();
  }

  /**
   * # 持仓平仓
   */
  @SuppressWarnings("unchecked")
  private MEventHandler hClosePosition = event -> {
    // An event whose object is not a List returns at once and gets no counts.
    Object obj = event.getObj();
    if (!(obj instanceof List)) {
      return;
    }

    int countSuc = 0;
    int countFailed = 0;
    List<Object> tmp = (List<Object>) obj, list = new ArrayList<>();
    // The list is copied while holding its monitor, so the slow submit loop runs without the lock
    // and is not affected by later changes. This holds only against writers that synchronize on
    // the same list.
    synchronized (tmp) {
      for (Object po : tmp) {
        list.add(po);
      }
    }
    for (Object po : list) {
      String secId = "";
      try {
        // CcsPortfPosition is tested before CcsPosition, so an object that is both takes the
        // portfolio close path.
        if (po instanceof CcsPortfPosition) {
          CcsPortfPosition pos = CcsPortfPosition.class.cast(po);
          secId = pos.getSecId();
          CcsPortfCloseEntrust entrust =
              of.create(CcsPortfCloseEntrust.class);
          entrust.setPosition(pos);
          entrust.submit();
        } else if (po instanceof CcsPosition) {
          CcsPosition pos = CcsPosition.class.cast(po);
          secId = pos.getSecId();
          CcsCloseEntrust entrust =
              of.create(CcsCloseEntrust.class);
          entrust.setPosition(pos);
          entrust.submit();
        } else if (po instanceof CtpPosition) {
          CtpPosition pos = CtpPosition.class.cast(po);
          secId = pos.getSecId();
          FutureCloseEntrust entrust =
              of.create(FutureCloseEntrust.class);
          entrust.setPosition(pos);
          entrust.submit();
        } else if (po instanceof ObSgePosition) {
          ObSgePosition pos = ObSgePosition.class.cast(po);
          secId = pos.getInstrument().getSecId();
          SgeCloseEntrust entrust = of.create(SgeCloseEntrust.class);
          entrust.setPosition(pos);
          entrust.submit();
        } else {
          // Items of any other type are skipped and counted neither as success nor as failure.
          continue;
        }

        // An item counts as a success only if submit returns without MException. Any other
        // exception leaves the loop, and the counts below are never written.
        countSuc++;
      } catch (MException e) {
        logger.error("submit position close entrust failed: " + secId, e);
        // Each failure overwrites the description, so after the loop it holds the message of the
        // last failed item.
        event.setDesc(e.getMessage());
        countFailed++;
      }
    }
    // For example, three positions with one failed submit leave SUC_COUNT 2 and FAIL_COUNT 1 in
    // the event.
    event.put(MxDict.SUC_COUNT, countSuc);
    event.put(MxDict.FAIL_COUNT, countFailed);
  };

  @Inject
  private BatchEntrust batchEntrust;

  /**
   * # 篮子持仓平仓
   */
  private MEventHandler hCloseBasketPosition = event -> {
    Object obj = event.getObj();
    // isPortfolio is read before the type check and is passed unchanged to the batch call.
    boolean isPortfolio = event.getBool("isPortfolio");
    if (!(obj instanceof List)) {
      return;
    }

    List<?> tmp = (List<?>) obj;
    List<BasketTradeItem> list = new ArrayList<>();
    synchronized (tmp) {
      for (Object o : tmp) {
        // Only BasketTradeItem elements are kept, and others are dropped without notice.
        if (o instanceof BasketTradeItem) {
          list.add((BasketTradeItem) o);
        }
      }
    }

    try {
      // The whole filtered list goes out in one batch call, even when it is empty. On MException
      // "clear.basket" is never set, so readers of the event find no result.
      BasketSubmitResult result = batchEntrust.entrust(list, isPortfolio);
      event.put("clear.basket", result);
    } catch (MException e) {
      logger.error("清仓持仓数据 " + e.getMessage(), e);
    }
  };
}
