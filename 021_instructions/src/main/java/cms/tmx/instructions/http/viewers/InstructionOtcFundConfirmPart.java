/*
 * A JavaFX panel where a user confirms (books) an over-the-counter fund instruction. An
 * instruction arrives through the INSTRUCTION_SET_ON_PANEL event, is checked by validOrderFill and
 * is filled into the form on the FX thread once initialize has finished. The cmbSide choice sets
 * panelType, and panelType selects which confirm rows are shown, how the amount is recalculated,
 * which checks check() applies and which Execution fields getExecution sends. On confirm, the code
 * validates the form, asks again in a dialog, posts the execution, writes a task log, advances the
 * workflow and then clears the form.
 */
package cms.tmx.instructions.http.viewers;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.DateStrConverter;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.DoubleStrConverter;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.entity.web.workflow.TaskLog;
import cms.tmx.entity.web.workflow.WorkflowAttachment;
import cms.tmx.entity.web.workflow.WorkflowOptEnum;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.instruction.dto.ConfirmExecutionReq;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.NewInstructionModel;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends the OTC fund base part. It reuses the inherited instruction, panelType, attachmentList,
 * alert and gson fields and many inherited controls, and adds the confirm-side fields and date
 * pickers.
 */
public class InstructionOtcFundConfirmPart extends InstructionOtcFundBasePart {

  /**
   * Logs a failure only when a booking or workflow step throws; the user sees a message through
   * the alert instead.
   */
  private static final Logger logger = LogManager
      .getLogger(InstructionOtcFundConfirmPart.class);

  /**
   * Each hBox field below is one label-and-input row of the confirm section. initComponentMap
   * groups these rows per panelType, and only one group is shown at a time.
   */
  @FXML
  private HBox hBoxUnitCost;

  @FXML
  private HBox hBoxConfirmQty;

  @FXML
  private HBox hBoxConfirmAmt;

  @FXML
  private HBox hBoxConfirmFee;

  @FXML
  private HBox hBoxQtyConfirmDate;

  @FXML
  private HBox hBoxRedeemConfirmDate;

  @FXML
  private HBox hBoxConfirmBonusAmt;

  @FXML
  private HBox hBoxConfirmBonusQty;

  @FXML
  private HBox hBoxBonusConfirmDate;

  @FXML
  private HBox hBoxConfirmProvistonQty;

  @FXML
  private HBox hBoxProvistonConfirmDate;

  /**
   * These are the confirm inputs. Their text is parsed with StringUtils.parseDouble in calAmount,
   * check and getExecution, so their formatters decide what text can reach those parsers.
   */
  @FXML
  private TextField txtUnitCost;

  @FXML
  private TextField txtConfirmQty;

  @FXML
  private TextField txtConfirmAmt;

  @FXML
  private TextField txtConfirmFee;

  @FXML
  private TextField txtConfirmBonusAmt;

  @FXML
  private TextField txtConfirmBonusQty;

  /**
   * Confirm-date pickers. Their LocalDate values are turned into dash-free strings before they are
   * compared with the trade date or sent in the Execution.
   */
  @FXML
  private DatePicker qtyConfirmDate;

  @FXML
  private DatePicker redeemConfirmDate;

  @FXML
  private DatePicker bonusConfirmDate;

  @FXML
  private DatePicker provistonConfirmDate;

  @FXML
  private Button btnConfirm;

  /**
   * These labels show the magnitude of the matching text field. controlComponent links each pair
   * through TextFieldUtils.showMagnitude.
   */
  @FXML
  private Label txtConfirmAmtMag;

  @FXML
  private Label txtConfirmQtyMag;

  @FXML
  private Label txtConfirmFeeMag;

  @FXML
  private Label txtConfirmBonusAmtMag;

  @FXML
  private Label txtConfirmBonusQtyMag;


  /**
   * Model used to post the execution (confirmExecution) and to move the instruction through the
   * workflow (confirm).
   */
  @Inject
  private NewInstructionModel insModel;

  @Inject
  private MObjFactory of;

  @Inject
  private DialogFactory df;

  /**
   * Supplies the current user id written into the task log.
   */
  @Inject
  private IBaseApi baseApi;

  /**
   * Workflow API used only to record the task log in recordLog.
   */
  @Inject
  private WorkflowTemplateApi workflowApi;


  /**
   * Maps a panelType to the confirm rows shown for it. TRANSFER has no entry, so reloadComponent
   * falls back to an empty list for it.
   */
  protected Map<String, List<Node>> confirmPanelMap = new HashMap<String, List<Node>>();

  @Override
  @PostConstruct
  public void init() {
    // The base init runs first because the es event service used below comes from the parent.
    super.init();

    // Marks this part as the confirm variant of the shared OTC fund base.
    partType = "PART_TYPE_CONFIRM";

    // Starts with no instruction, so doFill and confirm do nothing until an event supplies one.
    instruction = null;

    /* 订阅订单面板上设置指令事件，传递 ObInstruction 类型的JAVABEAN */
    es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
  }

  @Override
  public void initialize() {
    // initialize reorders the three column containers so the confirm column sits between the
    // instruction column and the upload column.
    CssUtils.addStyleClass(btnConfirm, "btnRed");
    hBoxOtcTradePart.getChildren().clear();
    hBoxOtcTradePart.getChildren().add(vBoxInsPart);
    hBoxOtcTradePart.getChildren().add(vBoxConfirmPart);
    hBoxOtcTradePart.getChildren().add(vBoxUploadPart);

    /* 初始化面板Map */
    initComponentMap();

    // confirmPanelMap is filled before the base initialize runs, so the map is already populated
    // when anything later switches the confirm rows.
    super.initialize();

    /* 控件初始化控制 */
    controlComponent();

    /* 控制初始化完成 */
//    初始化不需要数据，通过doFill进入到界面
    initFinished.set(true);

    // txtInterest gets a two-decimal formatter here rather than in controlComponent. SUBSCRIBE_BUY
    // writes interest back into it with toStr(..., 2).
    txtInterest
        .setTextFormatter(new TextFormatter<Double>(new DoubleStrConverter(2), null, new DoubleFilter(true, 12, 2)));

    // Covers the case where an instruction event came in before initialization. hSetCodeApp stored
    // the instruction, but its doFill did nothing because initFinished was still false, so this
    // call fills it now.
    doFill();
  }


  /**
   * 从界面的 指令面板 传过来的事件
   */
  protected MEventHandler hSetCodeApp = event -> {
    // Ignores events whose payload is missing or is not an ObInstruction, so a malformed event
    // leaves the current form untouched.
    if (event.get("instruction") == null || !(event.get("instruction") instanceof ObInstruction)) {
      return;
    }
    ObInstruction ins = ObInstruction.class.cast(event.get("instruction"));
    // Only instructions that validOrderFill accepts are taken; any other instruction is dropped
    // silently.
    if (!validOrderFill(ins)) {
      return;
    }

    // The old form is cleared before the new instruction is assigned. clearInfo sets instruction
    // to null, so running it after the assignment would wipe out the instruction just received.
    if (initFinished.get()) {
      //传过来有可能已经改过指令了，
      clearInfo();
    }

    /* 订阅的事件中取指令 */
    instruction = ins;

    /* 回填操作 */
    doFill();
  };

  /**
   * 在JavaFX应用线程中回填指令
   */
  private void doFill() {

    // Runs on the FX application thread because the event may be delivered on another thread and
    // the code below touches controls. initFinished is read when the task runs, not when it is
    // queued.
    Platform.runLater(() -> {
      if (initFinished.get()) {
        if (instruction != null) {
          try {
            fillInstruction();
            // The confirm button is enabled only after a fill succeeds. clearInfo disables it
            // again.
            btnConfirm.setDisable(false);
          } catch (MException e) {
            this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
          }
        }
      }

    });

  }

  /**
   * Left empty: this panel books through confirm(), and controlComponent hides btnOrder.
   */
  @Override
  protected void submitOrder() {
  }

  @Override
  @FXML
  protected void confirm() {
    // Does nothing when no instruction is loaded, which also protects getExecution from
    // dereferencing a null instruction.
    if (instruction == null) {
      return;
    }

    try {
      // check() runs before confirmAgain because getExecution reads the confirm date pickers'
      // values, and check() makes sure those values are not null.
      check();
    } catch (MException e) {
      this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
      return;
    }

    // The user can cancel in the second-confirmation dialog; nothing has been sent at that point.
    if (!confirmAgain()) {
      return;
    }

    // confirmTrade and recordLog share one try block. If confirmTrade throws, recordLog is
    // skipped.
    try {
      confirmTrade();
      recordLog();
    } catch (MException e) {
      // Error code 100071 from either call is not treated as a failure. The workflow is still
      // advanced and the result is reported as a success.
      if (e.getCode() == 100071) {
        /* 错误码100071时仍继续提交指令流转 */
        try {
          // Here the booking counts as done, so a failure at this step is reported as a
          // workflow-only failure and the form is kept.
          confirmWorkflow();
        } catch (MException me) {
          logger.error("簿记确认已提交，但指令流转失败", me);
          this.alert.alert(Alert.AlertType.ERROR, "簿记确认已提交，但指令流转失败");
          return;
        }

        clearInfo();

        this.alert.alert(Alert.AlertType.INFORMATION, "簿记确认成功");

        return;
      }

      // Any other error code stops the process before the workflow step, so the workflow is not
      // moved when booking fails.
      logger.error("簿记确认提交失败", e);
      this.alert.alert(Alert.AlertType.ERROR, "簿记确认提交失败 " + e.getMessage());
      return;
    }

    try {
      confirmWorkflow();
    } catch (MException e) {
      logger.error("簿记确认提交指令流失败", e);
      this.alert.alert(Alert.AlertType.ERROR, "簿记确认提交指令流失败 " + e.getMessage());
      return;
    }

    // The form is cleared only after both booking and workflow succeed. Every failure path returns
    // earlier and keeps the entered values.
    clearInfo();

    this.alert.alert(Alert.AlertType.INFORMATION, "簿记确认成功");
  }

  /**
   * 记录日志
   *
   * @throws MException
   */
  private void recordLog() throws MException {
    // The log's node id and name come from the first workflow task.
    TaskLog log = new TaskLog();
    List<WorkflowTask> workflowTasks = instruction.getWorkflowTasks();

    // Only the first task is checked. It either makes recordLog return without writing a log (when
    // the first node lacks execute permission) or sets the node and breaks. When the task list is
    // empty, the log is written without node fields.
    for (WorkflowTask workflowTask : workflowTasks) {
      cms.tmx.entity.web.workflow.Node node = workflowTask.getNode();
      if (!node.getPermissibleList().contains(WorkflowOptEnum.NEW_WORKFLOW_EXECUTE.actionId)) {
        //首个任务节点没有执行权限时，不记录日志
        return;
      } else {
        log.setNodeId(node.getNodeId());
        log.setNodeName(node.getNodeName());
        break;
      }
    }

    // The workflow id is the instruction's entry id, and the operate code is the same execute
    // action id that was checked above.
    log.setWorkflowId(instruction.getEntryId());
    log.setOpUser(baseApi.getUserId());
    log.setOperate(WorkflowOptEnum.NEW_WORKFLOW_EXECUTE.actionId);
    workflowApi.recordTaskLog(log);
  }

  /**
   * 再次确认面版
   */
  private boolean confirmAgain() {
    // Builds the read-only summary shown in the "再次确认" dialog from the same Execution that
    // confirmTrade will send.
    InstructionOtcFundConfirmDialog obj = of
        .create(InstructionOtcFundConfirmDialog.class);
    Execution execution = getExecution();
    // For the three purchase and redeem types, the dialog shows the amount as entered, not the net
    // or gross value getExecution derived. Example: amount 1055.00 with fee 5.00 for SUBSCRIBE_BUY
    // shows 1055.00, while the request carries 1050.00.
    switch (panelType) {
      case "SUBSCRIBE_BUY":
      case "REDEEM":
      case "CREATION_BUY":

        execution.setLastAmount(StringUtils.parseDouble(txtConfirmAmt.getText(), 2));

        break;

      default:
        break;
    }

    // Translates the Side enum name into a display label through BsDict.NEW_INSTRUCTION_SIDE_MAP.
    obj.setSide(BsDict.NEW_INSTRUCTION_SIDE_MAP.get(execution.getSide().name()));
    // Unit cost is formatted to four decimals, matching the four-decimal converter on txtUnitCost.
    // The other amounts use two decimals.
    obj.setUnitCost(StringUtils.toStr(execution.getLastPx(), 4));
    obj.setConfirmAmt(StringUtils.toStr(execution.getLastAmount(), 2));
    obj.setConfirmFee(StringUtils.toStr(execution.getExecFee(), 2));
    obj.setConfirmQty(StringUtils.toStr(execution.getLastQty(), 2));
    obj.setConfirmDate(execution.getExecDate());

    MxDialog dialog = df.create(obj, "再次确认");
    ButtonType launch = dialog.launch();
    // Only OK counts as confirmation. Any other button, including closing the dialog, returns
    // false.
    if (launch.equals(ButtonType.OK)) {
      return true;
    }

    return false;
  }

  /**
   * 提交簿记
   *
   * @throws MException
   */
  private void confirmTrade() throws MException {
    // Every booking from this panel is sent with market group "OTC".
    ConfirmExecutionReq confirmReq = new ConfirmExecutionReq();

    confirmReq.setMarketGroup("OTC");

    // getExecution is called again here, so the request carries the derived amounts, not the
    // dialog's display override.
    Execution execution = getExecution();
    List<WorkflowAttachment> confirmAttachments = new ArrayList<>();
    // Only attachments typed "confirmation" are sent. check() requires at least one of these for
    // subscribe and creation.
    for (WorkflowAttachment workflowAttachment : attachmentList) {
      if ("confirmation".equals(workflowAttachment.getType())) {
        confirmAttachments.add(workflowAttachment);
      }
    }
    // The filtered attachments are stored on the execution as a JSON string made by the inherited
    // gson.
    execution.setAttachment(gson.toJson(confirmAttachments));

    confirmReq.setExecution(execution);

    insModel.confirmExecution(confirmReq);
  }

  /**
   * 初始化Execution
   */
  private Execution getExecution() {
    // Builds a fresh Execution from the current form each call. Any type not handled below, such
    // as TRANSFER, yields an execution that carries only the instruction id.
    Execution execution = new Execution();

    execution.setInstructionId(instruction.getId()); // 保存指令ID

    switch (panelType) {
      case "SUBSCRIBE_BUY":
        execution.setSide(Side.SIDE_SUBSCRIBE); // 认购
        // Purchase and redeem rows are read from the entered unit cost and quantity.
        execution.setLastPx(StringUtils.parseDouble(txtUnitCost.getText()));
        execution.setLastQty(StringUtils.parseDouble(txtConfirmQty.getText()));
        // Subscription books the amount net of fee. Example: amount 1055.00 minus fee 5.00 gives
        // lastAmount 1050.00.
        execution.setLastAmount(
                StringUtils.parseDouble(txtConfirmAmt.getText()) - StringUtils.parseDouble(txtConfirmFee.getText()));
        execution.setExecFee(StringUtils.parseDouble(txtConfirmFee.getText()));
        // LocalDate.toString gives yyyy-MM-dd; removing the dashes gives the yyyyMMdd string used
        // for the execution date. check() has already ensured that the picker is not empty.
        execution.setExecDate(qtyConfirmDate.getValue().toString().replaceAll("-", ""));
        // Interest is sent only for SUBSCRIBE_BUY, the only type where calAmount and calOthers
        // maintain it.
        execution.setInterest(StringUtils.parseDouble(txtInterest.getText()));
        break;
      case "CREATION_BUY":
        execution.setSide(Side.SIDE_CREATION); // 申购
        execution.setLastPx(StringUtils.parseDouble(txtUnitCost.getText()));
        execution.setLastQty(StringUtils.parseDouble(txtConfirmQty.getText()));
        execution.setLastAmount(
                StringUtils.parseDouble(txtConfirmAmt.getText()) - StringUtils.parseDouble(txtConfirmFee.getText()));
        execution.setExecFee(StringUtils.parseDouble(txtConfirmFee.getText()));
        execution.setExecDate(qtyConfirmDate.getValue().toString().replaceAll("-", ""));
        break;
      case "REDEEM":
        execution.setSide(Side.SIDE_REDEEM); // 赎回
        execution.setLastPx(StringUtils.parseDouble(txtUnitCost.getText()));
        execution.setLastQty(StringUtils.parseDouble(txtConfirmQty.getText()));
        // Redemption adds the fee back. Example: calAmount turns quantity 1000 at 1.0500 with fee
        // 5.00 into an amount of 1045.00, and lastAmount becomes 1045.00 + 5.00 = 1050.00.
        execution.setLastAmount(
                StringUtils.parseDouble(txtConfirmAmt.getText()) + StringUtils.parseDouble(txtConfirmFee.getText()));
        execution.setExecFee(StringUtils.parseDouble(txtConfirmFee.getText()));
        execution.setExecDate(redeemConfirmDate.getValue().toString().replaceAll("-", ""));
        break;
      case "PROVISTON":
        execution.setSide(Side.SIDE_PROVISTON); // 提取
        // PROVISTON and both bonus types take the price from the instruction's order detail,
        // because their panels have no unit-cost row.
        execution.setLastPx(instruction.getOtcOrderDetail().getPrice());
        execution.setLastQty(StringUtils.parseDouble(txtConfirmProvistonQty.getText()));
        execution.setExecDate(provistonConfirmDate.getValue().toString().replaceAll("-", ""));
        break;

      // Cash dividends send an amount but no quantity. Reinvested dividends send a quantity but no
      // amount.
      case "BONUS_CASH":
        execution.setSide(Side.SIDE_CASH_DIVIDEND); // 分红-现金
        execution.setLastPx(instruction.getOtcOrderDetail().getPrice());
        execution.setLastAmount(StringUtils.parseDouble(txtConfirmBonusAmt.getText()));
        execution.setExecDate(bonusConfirmDate.getValue().toString().replaceAll("-", ""));
        break;
      case "BONUS_INVEST":
        execution.setSide(Side.SIDE_DIVIDEND_REINVEST); // 分红-再投
        execution.setLastPx(instruction.getOtcOrderDetail().getPrice());
        execution.setLastQty(StringUtils.parseDouble(txtConfirmBonusQty.getText()));
        execution.setExecDate(bonusConfirmDate.getValue().toString().replaceAll("-", ""));
        break;
    }

    return execution;
  }

  /**
   * Advances the instruction through the workflow with the action "4". The task passed is the last
   * workflow task whose permissible list contains "4"; if no task has it, task stays null and null
   * is passed.
   */
  private void confirmWorkflow() throws MException {
    WorkflowTask task = null;
    List<WorkflowTask> workflowTasks = instruction.getWorkflowTasks();
    for (WorkflowTask workflowTask : workflowTasks) {
      if (workflowTask.getPermissibleList().contains("4")) {
        task = workflowTask;
      }
    }
    // The full attachment list is passed here, not just the confirmation-typed subset that
    // confirmTrade sends.
    insModel.confirm(instruction, "4", task, attachmentList);
  }

  /**
   * 事件绑定:数量、单位净值或费用改变时，重新计算金额
   */
  private void calAmount(String ol, String newV) {
    // Listeners fire on every set, including programmatic ones; equal old and new text is ignored
    // to avoid a needless recompute. ol may be null after clearInfo sets text to null.
    if (Objects.equals(ol, newV)) {
      return;
    }

    // Amount is quantity × unit cost, adjusted by fee according to the panel type. Types with no
    // branch here leave the amount as typed.
    switch (panelType) {
      // Subscription amount includes the fee. Example: 1000.00 × 1.0500 + 5.00 = 1055.00. With a
      // confirmed buy amount of 1000.00, interest then becomes 1055.00 − 1000.00 − 5.00 = 50.00.
      case "SUBSCRIBE_BUY":
        /* 重新计算认购金额 */
        txtConfirmAmt.setText(
                StringUtils.toStr(
                        StringUtils.parseDouble(txtConfirmQty.getText(), 2)
                                * StringUtils.parseDouble(txtUnitCost.getText(), 4) + StringUtils
                                .parseDouble(txtConfirmFee.getText(), 2),
                        2));
        /* 利息 = 本次金额 - 认购金额 - 本次费用 */
        txtInterest.setText(StringUtils.toStr(
                StringUtils.parseDouble(txtConfirmAmt.getText(), 2) - StringUtils.parseDouble(confirmedBuyAmt.getText(), 2)
                        - StringUtils.parseDouble(txtConfirmFee.getText(), 2), 2));

        break;

      case "CREATION_BUY":
        /* 重新计算申购金额 */
        txtConfirmAmt.setText(
                StringUtils.toStr(
                        StringUtils.parseDouble(txtConfirmQty.getText(), 2)
                                * StringUtils.parseDouble(txtUnitCost.getText(), 4) + StringUtils
                                .parseDouble(txtConfirmFee.getText(), 2),
                        2));

        break;

      // Redemption subtracts the fee. Example: 1000.00 × 1.0500 − 5.00 = 1045.00.
      case "REDEEM":
        /* 重新计算赎回金额 */
        txtConfirmAmt.setText(
                StringUtils.toStr(
                        StringUtils.parseDouble(txtConfirmQty.getText(), 2)
                                * StringUtils.parseDouble(txtUnitCost.getText(), 4) - StringUtils
                                .parseDouble(txtConfirmFee.getText(), 2),
                        2));

        break;

      // Both bonus types compute quantity × unit cost with no fee, reading txtConfirmQty and
      // txtUnitCost rather than the bonus fields.
      case "BONUS_CASH":
      case "BONUS_INVEST":
        /* 重新计算再投资金额 */
        txtConfirmAmt.setText(
                StringUtils.toStr(
                        StringUtils.parseDouble(txtConfirmQty.getText(), 2) * StringUtils.parseDouble(txtUnitCost.getText(), 4),
                        2));

        break;

      default:
        break;
    }

  }

  /**
   * Fired by txtConfirmAmt's listener, so interest also follows amounts typed by hand. It repeats
   * the interest formula from calAmount, and it changes only SUBSCRIBE_BUY.
   */
  private void calOthers() {
    switch (panelType) {
      case "SUBSCRIBE_BUY":
        txtInterest.setText(StringUtils.toStr(
                StringUtils.parseDouble(txtConfirmAmt.getText(), 2) - StringUtils.parseDouble(confirmedBuyAmt.getText(), 2)
                        - StringUtils.parseDouble(txtConfirmFee.getText(), 2), 2));
        break;
      default:
        break;
    }

  }

  /**
   * 校验
   *
   * @throws MException
   */
  @Override
  protected void check() throws MException {
    // check() runs the checks in order and stops at the first one that fails. Every failure throws
    // an MException with code 1, and confirm() shows its message.
    if (instruction == null) {
      throw new MException(1, "请回填指令");
    }

    // A confirmation attachment is required only for subscription and creation, not for redemption
    // or the other types.
    if ("SUBSCRIBE_BUY".equals(panelType)
            || "CREATION_BUY".equals(panelType)) {
      List<WorkflowAttachment> confirmAttachments = new ArrayList<>();
      for (WorkflowAttachment workflowAttachment : attachmentList) {
        if ("confirmation".equals(workflowAttachment.getType())) {
          confirmAttachments.add(workflowAttachment);
        }
      }

      if (confirmAttachments.size() == 0) {
        throw new MException(1, "请上传份额确认书");
      }
    }

    // TRANSFER and any type without a case pass with no field checks.
    switch (panelType) {
      // Unit cost, quantity and amount must be strictly positive; a fee of zero is allowed.
      case "SUBSCRIBE_BUY":

        if (StringUtils.parseDouble(txtUnitCost.getText()) <= 0) {
          throw new MException(1, "请输入单位净值");
        }

        if (StringUtils.parseDouble(txtConfirmQty.getText()) <= 0) {
          throw new MException(1, "请输入份额");
        }
        if (StringUtils.parseDouble(txtConfirmAmt.getText()) <= 0) {
          throw new MException(1, "请输入金额");
        }

        if (StringUtils.parseDouble(txtConfirmFee.getText()) < 0) {
          throw new MException(1, "费用不可为负");
        }

        if (qtyConfirmDate.getValue() == null) {
          throw new MException(1, "请选择份额确认日");
        }

        // Amount minus fee minus interest must not exceed the instruction's order amount.
        if (StringUtils.parseDouble(txtConfirmAmt.getText()) - StringUtils.parseDouble(txtConfirmFee.getText())
            - StringUtils.parseDouble(txtInterest.getText()) > instruction
                .getOtcOrderDetail().getOrderAmount()) {
          throw new MException(1, "金额不能大于指令申购/认购金额");
        }

        // The dash-free date is compared with the trade date as a string. This follows calendar
        // order when both sides are eight-digit yyyyMMdd strings.
        if (qtyConfirmDate.getValue().toString().replaceAll("-", "").compareTo(instruction.getOtcOrderDetail().getTradeDate()) < 0) {
          throw new MException(1, "份额确认日不得早于交易日期");
        }

        // Example: amount 5.00 with fee 5.00 gives 0 and is rejected; amount 1055.00 with fee 5.00
        // passes.
        if (StringUtils.parseDouble(txtConfirmAmt.getText()) - StringUtils.parseDouble(txtConfirmFee.getText()) <= 0) {
          throw new MException(1, "认购的簿记金额 需要 大于 费用");
        }

        // Requires confirmed buy amount + interest + fee ≥ entered amount.
        if (StringUtils.parseDouble(confirmedBuyAmt.getText()) + StringUtils.parseDouble(txtInterest.getText())
            + StringUtils.parseDouble(txtConfirmFee.getText()) - StringUtils
            .parseDouble(txtConfirmAmt.getText()) < 0) {
          // When txtInterest holds the value calAmount derived, confirmed + interest + fee −
          // amount is exactly 0 and this passes. It fails only when interest is below that derived
          // value.
          throw new MException(1, "认购金额+利息-费用需要不小于 金额");
        }

        break;

      case "CREATION_BUY":

        if (StringUtils.parseDouble(txtUnitCost.getText()) <= 0) {
          throw new MException(1, "请输入单位净值");
        }

        if (StringUtils.parseDouble(txtConfirmQty.getText()) <= 0) {
          throw new MException(1, "请输入份额");
        }
        if (StringUtils.parseDouble(txtConfirmAmt.getText()) <= 0) {
          throw new MException(1, "请输入金额");
        }

        if (StringUtils.parseDouble(txtConfirmFee.getText()) < 0) {
          throw new MException(1, "费用不可为负");
        }

        if (qtyConfirmDate.getValue() == null) {
          throw new MException(1, "请选择份额确认日");
        }

        // For creation, the amount minus interest, with no fee deducted, must not exceed the order
        // amount.
        if (StringUtils.parseDouble(txtConfirmAmt.getText()) - StringUtils.parseDouble(txtInterest.getText()) > instruction
                .getOtcOrderDetail().getOrderAmount()) {
          throw new MException(1, "金额不能大于指令申购/认购金额");
        }

        if (qtyConfirmDate.getValue().toString().replaceAll("-", "").compareTo(instruction.getOtcOrderDetail().getTradeDate()) < 0) {
          throw new MException(1, "份额确认日不得早于交易日期");
        }

        if (StringUtils.parseDouble(txtConfirmAmt.getText()) - StringUtils.parseDouble(txtConfirmFee.getText()) <= 0) {
          throw new MException(1, "申购的簿记金额 需要 大于 费用");
        }

        break;

      case "REDEEM":
        if (StringUtils.parseDouble(txtUnitCost.getText()) <= 0) {
          throw new MException(1, "请输入单位净值");
        }

        if (StringUtils.parseDouble(txtConfirmQty.getText()) <= 0) {
          throw new MException(1, "请输入份额");
        }
        if (StringUtils.parseDouble(txtConfirmAmt.getText()) <= 0) {
          throw new MException(1, "请输入金额");
        }

        if (StringUtils.parseDouble(txtConfirmFee.getText()) < 0) {
          throw new MException(1, "费用不可为负");
        }

        if (redeemConfirmDate.getValue() == null) {
          throw new MException(1, "请选择赎回确认日");
        }

        // Redemption is limited by order quantity, not by amount.
        if (StringUtils.parseDouble(txtConfirmQty.getText()) > instruction.getOtcOrderDetail().getOrderQty()) {
          throw new MException(1, "份额不能大于指令赎回份额");
        }

        if (redeemConfirmDate.getValue().toString().replaceAll("-", "").compareTo(instruction.getOtcOrderDetail().getTradeDate()) < 0) {
          throw new MException(1, "赎回确认日不得早于交易日期");
        }
        break;

      // Kept as an explicit case so TRANSFER skips the checks, like any type without a case.
      case "TRANSFER":

        break;

      case "PROVISTON":
        if (StringUtils.parseDouble(txtConfirmProvistonQty.getText()) <= 0) {
          throw new MException(1, "请输入提取份额");
        }
        if (provistonConfirmDate.getValue() == null) {
          throw new MException(1, "请选择取确认日");
        }

        if (StringUtils.parseDouble(txtConfirmProvistonQty.getText()) > instruction.getOtcOrderDetail().getOrderQty()) {
          throw new MException(1, "份额不能大于指令提取份额");
        }

        if (provistonConfirmDate.getValue().toString().replaceAll("-", "").compareTo(instruction.getOtcOrderDetail().getTradeDate()) < 0) {
          // PROVISTON reuses the dividend-date message text, but the check compares the provision
          // confirm date.
          throw new MException(1, "分红确认日不得早于分红日期");
        }
        break;

      case "BONUS_CASH":

        if (StringUtils.parseDouble(txtConfirmBonusAmt.getText()) <= 0) {
          throw new MException(1, "请输入分红金额");
        }
        if (bonusConfirmDate.getValue() == null) {
          throw new MException(1, "请选择分红确认日");
        }

        // Cash dividends are limited by order amount. Reinvested dividends and provisions are
        // limited by order quantity.
        if (StringUtils.parseDouble(txtConfirmBonusAmt.getText()) > instruction.getOtcOrderDetail().getOrderAmount()) {
          throw new MException(1, "金额不能大于指令分红金额");
        }

        if (bonusConfirmDate.getValue().toString().replaceAll("-", "").compareTo(instruction.getOtcOrderDetail().getTradeDate()) < 0) {
          throw new MException(1, "分红确认日不得早于分红日期");
        }
        break;

      case "BONUS_INVEST":
        if (StringUtils.parseDouble(txtConfirmBonusQty.getText()) <= 0) {
          throw new MException(1, "请输入分红份额");
        }
        if (bonusConfirmDate.getValue() == null) {
          throw new MException(1, "请选择分红确认日");
        }

        if (StringUtils.parseDouble(txtConfirmBonusQty.getText()) > instruction.getOtcOrderDetail().getOrderQty()) {
          throw new MException(1, "份额不能大于指令分红份额");
        }

        if (bonusConfirmDate.getValue().toString().replaceAll("-", "").compareTo(instruction.getOtcOrderDetail().getTradeDate()) < 0) {
          throw new MException(1, "分红确认日不得早于分红日期");
        }
        break;
    }
  }

  /**
   * 清空所有
   */
  @Override
  protected void clearInfo() {
    // The base clear runs first; after it, the confirm-side fields are reset and the button is
    // disabled until the next doFill succeeds.
    super.clearInfo();
    instruction = null;
    btnConfirm.setDisable(true);

    // Each picker's editor text is cleared as well as its value, so no stale text stays in the
    // editor.
    tradeDate.getEditor().setText("");
    tradeDate.setValue(null);

    bonusDate.getEditor().setText("");
    bonusDate.setValue(null);

    // Clearing unit cost, quantity and fee each fires calAmount, which may rewrite txtConfirmAmt.
    // The amount is cleared after those three inputs so it ends up empty.
    txtUnitCost.setText(null);

    txtConfirmQty.setText(null);

    txtConfirmFee.setText(null);

    txtConfirmAmt.setText(null);

    txtConfirmBonusAmt.setText(null);

    txtConfirmBonusQty.setText(null);

    qtyConfirmDate.getEditor().setText("");
    qtyConfirmDate.setValue(null);

    redeemConfirmDate.getEditor().setText("");
    redeemConfirmDate.setValue(null);

    bonusConfirmDate.getEditor().setText("");
    bonusConfirmDate.setValue(null);

  }

  /**
   * 初始化并装填confirmPanelMap
   */
  private void initComponentMap() {
    // The subscription rows are the only set that includes the interest row, hBoxInterest.
    List<Node> confirmedBuyHBoxs = Arrays
            .asList(hBoxUnitCost, hBoxConfirmQty, hBoxConfirmAmt, hBoxInterest, hBoxConfirmFee, hBoxQtyConfirmDate, btnConfirm);

    List<Node> creationBuyhboxs = Arrays
        .asList(hBoxUnitCost, hBoxConfirmQty, hBoxConfirmAmt, hBoxConfirmFee, hBoxQtyConfirmDate, btnConfirm);

    List<Node> redeemHBoxs = Arrays
        .asList(hBoxUnitCost, hBoxConfirmQty, hBoxConfirmAmt, hBoxConfirmFee, hBoxRedeemConfirmDate, btnConfirm);

    // Bonus and PROVISTON panels show just a quantity or amount row, a date row and the button.
    // This matches the smaller field set that getExecution reads for them.
    List<Node> bonusCashHBoxs = Arrays.asList(hBoxConfirmBonusAmt, hBoxBonusConfirmDate, btnConfirm);

    List<Node> bonusInvestHBoxs = Arrays.asList(hBoxConfirmBonusQty, hBoxBonusConfirmDate, btnConfirm);

    List<Node> provistonBoxs = Arrays.asList(hBoxConfirmProvistonQty, hBoxProvistonConfirmDate, btnConfirm);

    // Keys must match the panelType strings assigned in reloadComponent. A missing key, such as
    // TRANSFER, shows no confirm rows.
    confirmPanelMap.put("SUBSCRIBE_BUY", confirmedBuyHBoxs);
    confirmPanelMap.put("CREATION_BUY", creationBuyhboxs);
    confirmPanelMap.put("REDEEM", redeemHBoxs);
    confirmPanelMap.put("BONUS_CASH", bonusCashHBoxs);
    confirmPanelMap.put("BONUS_INVEST", bonusInvestHBoxs);
    confirmPanelMap.put("PROVISTON", provistonBoxs);

    // The subscription layout is shown by default until reloadComponent picks a layout from
    // cmbSide.
    vBoxConfirmPart.getChildren().setAll(confirmedBuyHBoxs);
  }

  private void controlComponent() {
    // Each numeric input gets a converter and a filter. The filter restricts what can be typed,
    // which bounds the text that StringUtils.parseDouble later sees.
    txtUnitCost
        .setTextFormatter(new TextFormatter<Double>(new DoubleStrConverter(4), null, new DoubleFilter(true, 3, 4)));
    txtConfirmQty.setTextFormatter(
        new TextFormatter<Double>(new DoubleStrConverter(), null, new DoubleFilter(true, 11, 2)));
    txtConfirmAmt.setTextFormatter(
        new TextFormatter<Double>(new DoubleStrConverter(2), null, new DoubleFilter(true, 12, 2)));
    txtConfirmFee.setTextFormatter(
        new TextFormatter<Double>(new DoubleStrConverter(2), null, new DoubleFilter(true, 12, 2)));
    txtConfirmBonusAmt.setTextFormatter(
        new TextFormatter<Double>(new DoubleStrConverter(2), null, new DoubleFilter(true, 12, 2)));
    txtConfirmBonusQty.setTextFormatter(
        new TextFormatter<Double>(new DoubleStrConverter(), null, new DoubleFilter(true, 11, 2)));
    txtConfirmProvistonQty.setTextFormatter(
        new TextFormatter<Double>(new DoubleStrConverter(), null, new DoubleFilter(true, 11, 2)));

    // Each magnitude label follows its text field, so large confirm figures are easier to read.
    TextFieldUtils.showMagnitude(txtConfirmAmtMag, txtConfirmAmt);
    TextFieldUtils.showMagnitude(txtConfirmQtyMag, txtConfirmQty);
    TextFieldUtils.showMagnitude(txtConfirmFeeMag, txtConfirmFee);
    TextFieldUtils.showMagnitude(txtConfirmBonusAmtMag, txtConfirmBonusAmt);
    TextFieldUtils.showMagnitude(txtConfirmBonusQtyMag, txtConfirmBonusQty);

    // All four pickers use the yyyyMMdd converter, the same shape getExecution builds by removing
    // dashes.
    qtyConfirmDate.setConverter(new DateStrConverter("yyyyMMdd"));
    redeemConfirmDate.setConverter(new DateStrConverter("yyyyMMdd"));
    bonusConfirmDate.setConverter(new DateStrConverter("yyyyMMdd"));
    provistonConfirmDate.setConverter(new DateStrConverter("yyyyMMdd"));
    // The pickers are not editable, so dates can be chosen only from the calendar and getValue
    // never lags behind half-typed editor text.
    qtyConfirmDate.setEditable(false);
    redeemConfirmDate.setEditable(false);
    bonusConfirmDate.setEditable(false);
    provistonConfirmDate.setEditable(false);

    // The instruction-side controls are locked because they only display the loaded instruction
    // here; this part never places orders.
    btnOrder.setVisible(false);
    cmbPortfolio.setDisable(true);
    txtCode.setDisable(true);
    lbName.setDisable(true);
    confirmedBuyAmt.setDisable(true);
    appliedBuyAmt.setDisable(true);
    redeemQty.setDisable(true);
    bonusAmt.setDisable(true);
    bonusQty.setDisable(true);
    tradeDate.setDisable(true);
    redeemDate.setDisable(true);
    bonusDate.setDisable(true);
    cmbSide.setDisable(true);
    cmbBonusType.setDisable(true);
    cmbCounterParty.setDisable(true);
    lbBankAcc.setDisable(true);
    lbSetAcc.setDisable(true);
    cmbTradePlatform.setDisable(true);
    lbConfirmation.setVisible(true);
    hbConfirmation.setVisible(true);
    // The binding is removed first because JavaFX throws when a bound property is set directly.
    personCode.disableProperty().unbind();
    personCode.setDisable(true);
    txtTargetCode.setDisable(true);
    // This single-argument lambda is an InvalidationListener, so calOthers runs on each change to
    // the amount, including those made by calAmount.
    txtConfirmAmt.textProperty().addListener(ob -> {
      calOthers();
    });

    // These three ChangeListeners pass old and new text, which lets calAmount skip calls where the
    // text did not change.
    txtUnitCost.textProperty().addListener((ob, ol, newv) -> {
      calAmount(ol, newv);
    });

    txtConfirmQty.textProperty().addListener((ob, ol, newv) -> {
      calAmount(ol, newv);
    });

    txtConfirmFee.textProperty().addListener((ob, ol, newv) -> {
      calAmount(ol, newv);
    });
  }

  /**
   * 重新加载面板数据
   */
  @Override
  protected void reloadComponent() {

    // With no side selected, the current layout is kept unchanged.
    if (cmbSide.getValue() == null) {
      return;
    }
    // The raw side code selects panelType. The cases "0" through "5" map to CREATION_BUY,
    // SUBSCRIBE_BUY, REDEEM, a bonus type, TRANSFER and PROVISTON.
    switch (cmbSide.getValue().getRaw()) {

      case "0":
        panelType = "CREATION_BUY";
        canBuyCol.setVisible(true);
        canSellCol.setVisible(false);
        if (vBoxInsPart.getChildren().contains(targetCodeHbox)) {
          vBoxInsPart.getChildren().remove(targetCodeHbox);
        }

        if (vBoxInsPart.getChildren().contains(targetNameHbox)) {
          vBoxInsPart.getChildren().remove(targetNameHbox);
        }
        break;

      case "1":
        panelType = "SUBSCRIBE_BUY";
        canBuyCol.setVisible(false);
        canSellCol.setVisible(false);
        if (vBoxInsPart.getChildren().contains(targetCodeHbox)) {
          vBoxInsPart.getChildren().remove(targetCodeHbox);
        }

        if (vBoxInsPart.getChildren().contains(targetNameHbox)) {
          vBoxInsPart.getChildren().remove(targetNameHbox);
        }
        break;

      case "2":
        panelType = "REDEEM";
        lbQty.setText("赎回份额");
        if (vBoxInsPart.getChildren().contains(targetCodeHbox)) {
          vBoxInsPart.getChildren().remove(targetCodeHbox);
        }

        if (vBoxInsPart.getChildren().contains(targetNameHbox)) {
          vBoxInsPart.getChildren().remove(targetNameHbox);
        }
        canBuyCol.setVisible(false);
        canSellCol.setVisible(true);
        break;
      case "3":
        // When no bonus type is chosen, the first item is selected, so the getRaw call that
        // follows reads a value. Raw "0" means cash; any other value means reinvest.
        if (cmbBonusType.getValue() == null) {
          cmbBonusType.getSelectionModel().select(0);
        }
        if ("0".equals(cmbBonusType.getValue().getRaw())) {
          panelType = "BONUS_CASH";
        } else {
          panelType = "BONUS_INVEST";
        }
        canBuyCol.setVisible(false);
        canSellCol.setVisible(false);
        if (vBoxInsPart.getChildren().contains(targetCodeHbox)) {
          vBoxInsPart.getChildren().remove(targetCodeHbox);
        }

        if (vBoxInsPart.getChildren().contains(targetNameHbox)) {
          vBoxInsPart.getChildren().remove(targetNameHbox);
        }

        break;
      case "4":
        panelType = "TRANSFER";
        lbQty.setText("转换份额");
        canBuyCol.setVisible(false);
        canSellCol.setVisible(true);
        // The target rows are inserted at positions 4 and 5, so vBoxInsPart must already hold at
        // least four children. The contains checks keep repeated reloads from adding them twice.
        if (!vBoxInsPart.getChildren().contains(targetCodeHbox)) {
          vBoxInsPart.getChildren().add(4, targetCodeHbox);
        }

        if (!vBoxInsPart.getChildren().contains(targetNameHbox)) {
          vBoxInsPart.getChildren().add(5, targetNameHbox);
        }
        break;
      case "5":
        panelType = "PROVISTON";
        btnOrder.setText("业绩计提");
        canBuyCol.setVisible(false);
        canSellCol.setVisible(false);
        if (vBoxInsPart.getChildren().contains(targetCodeHbox)) {
          vBoxInsPart.getChildren().remove(targetCodeHbox);
        }

        if (vBoxInsPart.getChildren().contains(targetNameHbox)) {
          vBoxInsPart.getChildren().remove(targetNameHbox);
        }

        // PROVISTON also removes the counterparty row from componentBox.
        if (componentBox.getChildren().contains(hBoxCounterParty)) {
          componentBox.getChildren().remove(hBoxCounterParty);
        }
        break;
      default:
        break;
    }

    // panelMap must have an entry for the panelType; TRANSFER has none in confirmPanelMap, so its
    // confirm panel is left empty.
    componentBox.getChildren().setAll(panelMap.get(panelType));

    // getOrDefault supplies an empty list for TRANSFER, so setAll empties the confirm column
    // instead of receiving null.
    vBoxConfirmPart.getChildren().setAll(confirmPanelMap.getOrDefault(panelType, Collections.emptyList()));

    layout();

    changeTable();

    // Focus and the platform-dependent reload are deferred to a later FX pulse, after the new rows
    // have been laid out.
    Platform.runLater(() -> {
      componentBox.requestFocus();
      vBoxConfirmPart.requestFocus();

      if (cmbTradePlatform.getSelectionModel().getSelectedItem() != null) {
        reloadByTradeCouter(cmbTradePlatform.getSelectionModel().getSelectedItem());
      }
    });
  }

  /**
   * 是否可以回填初始化
   */
  private boolean validOrderFill(ObInstruction ins) {
    // An instruction is accepted only when its type is "FundDetail" and its isOrderStep flag is
    // true.
    if (!StringUtils.belongto(ins.getType(), new String[]{"FundDetail"}) || !ins.getIsOrderStep()) {
      return false;
    }

    return true;
  }

}
