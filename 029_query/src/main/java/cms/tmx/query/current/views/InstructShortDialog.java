/*
 * Shows one instruction's orders and execution breakdown in a close-only dialog, building on
 * InstructDialog's tables and models. On each model change it copies the execution or order list
 * while holding that list's lock, then updates labels, tables and totals on the JavaFX thread via
 * Platform.runLater. The Cancel button or the W key cancels an order only when type is 1 and the
 * selected order reports isCanCancel. CcsOrder and CtpOrder cancels go to their matching
 * unfinished-order model. The selection listener is added in listener and removed in onDlgClosed.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.NumberTableCell;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

public class InstructShortDialog
  extends InstructDialog
{
  @FXML
  private Button cancel;
  /**
   * When true, lstnOrder keeps only cancellable orders and initValue relabels the order tab.
   */
  private boolean showCancel;
  @FXML
  private Label lbNum;
  @FXML
  private Label lbRate;
  @FXML
  private Label lbInsAmt;
  @FXML
  private Label lbInsBuyAmt;
  @FXML
  private Label lbInsSellAmt;
  @FXML
  private Label lbCumAmt;
  @FXML
  private Label lbCumBuyAmt;
  @FXML
  private Label lbCumSellAmt;
  @FXML
  private Label txtInstQty;
  @FXML
  private Label txtRate;
  @FXML
  private HBox hBoxVisible;
  @FXML
  private HBox hBoxCumVisible;
  
  public void setShowCancel(boolean showCancel)
  {
    this.showCancel = showCancel;
  }
  
  /**
   * Enables Cancel only while type is 1 and the newly selected order is non-null and cancellable;
   * a cleared selection or any other type disables it.
   */
  private ChangeListener<Order> selectTable = (ChangeListener)(ob, old, now) -> {
    if (1 == this.type) {
      if ((now != null) && (((Order)now).isCanCancel())) {
        this.cancel.setDisable(false);
      } else {
        this.cancel.setDisable(true);
      }
    } else {
      this.cancel.setDisable(true);
    }
  };
  
  @FXML
  protected Tab tabUnfinished;
  @FXML
  private TableColumn<InstructionExec, Number> coleOrderQty;
  @FXML
  private TableColumn<InstructionExec, MxNode> coleSide;
  
  @FXML
  public void initialize()
  {
    super.initialize();
    // Starts disabled; the selection listener and lstnOrder enable it once a cancellable order is
    // selected.
    this.cancel.setDisable(true);
    refreshExec();
    // Every change of the execution model runs lstnProgressModel, which rebuilds the summary text,
    // the execution table and the totals.
    this.executionModel.changedProperty().addListener(this.lstnProgressModel);
    createExecutionTable();
    this.tabPaneIns.getTabs().remove(this.tabUnfinished);
  }
  
  protected void initValue()
  {
    super.initValue();
    if (this.showCancel) {
      this.tabOrder.setText("未完成委托明细");
    }
  }
  
  public void onDlgClosed()
  {
    super.onDlgClosed();
    // Detaches the selection listener added in listener, so the closed dialog's Cancel button no
    // longer follows table selection.
    this.tableOrder.getSelectionModel().selectedItemProperty().removeListener(this.selectTable);
  }
  
  protected void listener()
  {
    super.listener();
    this.tableOrder.getSelectionModel().selectedItemProperty().addListener(this.selectTable);
    // W on the order table asks for confirmation first, and only for type 1 with a cancellable
    // order selected.
    this.tableOrder.setOnKeyPressed((event) -> {
      Order order = this.tableOrder.getSelectionModel().getSelectedItem();
      KeyCode code = event.getCode();
      if ((KeyCode.W == code) && 
        (1 == this.type))
      {
        if ((order != null) && (order.isCanCancel())) {
          if (this.alert.alert(Alert.AlertType.CONFIRMATION, "是否撤单")) {
            orderCancel();
          }
        }
      }
    });
    // Unlike the table shortcut, W or Enter on the focused Cancel button calls orderCancel
    // directly, with no confirmation and no isCanCancel check here.
    this.cancel.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
      if ((KeyCode.W == event.getCode()) || (KeyCode.ENTER == event.getCode())) {
        orderCancel();
      }
    });
  }
  
  /**
   * Copies the list under its lock so the FX-thread code works on a stable snapshot, and qty and
   * amount are summed again from zero on each change. For example, two executions expecting 100
   * and 300 with amounts 1000.0 and 2500.5 give 2 stocks, quantity 400 and amount 3500.5,
   * formatted to two decimals.
   */
  private InvalidationListener lstnProgressModel = (ob) -> {
    List<InstructionExec> list = new ArrayList();
    synchronized (this.executionModel.getList()) {
      list.addAll(this.executionModel.getList());
    }
    Platform.runLater(() -> {
      int size = list.size();
      this.qty = 0L;
      this.amount = 0.0D;
      list.forEach((each) -> {
        this.qty += each.getExpectQty();
        this.amount += each.getOrderAmount();
      });
      StringBuilder string = new StringBuilder();
      // With no executions the label gets an empty string, clearing any earlier summary.
      if (size > 0) {
        string.append("共计").append(size).append("只成分股，总委托数量").append(StringUtils.toThousands(Long.valueOf(this.qty))).append("，总预估委托金额为").append(StringUtils.toThousands(Double.valueOf(this.amount), 2));
      }
      this.labExecution.setText(string.toString());
      this.execuMxList.update(list);
      // sumNum runs after the table list is updated, so the buy and sell totals come from the same
      // snapshot.
      sumNum(this.execuMxList);
      this.tableExecution.sort();
    });
  };
  
  protected void lstnOrder()
  {
    // With showCancel set, only cancellable orders are copied.
    List<Order> newList = Collections.synchronizedList(new ArrayList());
    synchronized (this.orderModel.getList()) {
      if (this.showCancel)
      {
        for (Order order : this.orderModel.getList()) {
          if (order.isCanCancel()) {
            newList.add(order);
          }
        }
      }
      else {
        newList.addAll(this.orderModel.getList());
      }
    }
    Platform.runLater(() -> {
      // count is rebuilt from zero as the number of cancellable orders in the snapshot. The
      // manual-cancel notice appears only for type 1, a cancelled instruction and a count above
      // zero; otherwise the label is cleared.
      this.count = 0;
      for (Order order : newList) {
        if (order.isCanCancel()) {
          this.count += 1;
        }
      }
      StringBuilder string = new StringBuilder();
      // status "61": instruction cancelled
      if ((1 == this.type) && ("61".equals(this.instruction.getResource().getStatus())) && (this.count != 0)) {
        string.append("指令已撤销，还有").append(this.count).append("笔需要手工撤单。");
      }
      this.labCount.setText(string.toString());
      this.orderMxList.update(newList);
      // Puts the newest order first by order time, then asks the table to reapply its own sort
      // order.
      Collections.sort(this.orderMxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
      this.tableOrder.sort();
      this.tableOrder.refresh();
      // With nothing selected after the refresh, the first row is focused and selected, so the
      // button state reflects a real row; an empty list leaves the selection null and the button
      // disabled.
      Order order = this.tableOrder.getSelectionModel().getSelectedItem();
      if (order == null) {
        this.tableOrder.requestFocus();
        this.tableOrder.getSelectionModel().selectFirst();
        order = this.tableOrder.getSelectionModel().getSelectedItem();
      }
      if ((1 == this.type) && (order != null) && (order.isCanCancel())) {
        this.cancel.setDisable(false);
      } else {
        this.cancel.setDisable(true);
      }
    });
  }
  
  @FXML
  public void orderCancel()
  {
    // Type 2 never cancels. A null selection matches neither order class, so event stays null and
    // no message appears; other Order subclasses are skipped the same way.
    if (2 == this.type) {
      return;
    }
    Order order = this.tableOrder.getSelectionModel().getSelectedItem();
    MEvent event = null;
    if ((order instanceof CcsOrder))
    {
      List<CcsOrder> list = Arrays.asList(new CcsOrder[] { CcsOrder.class.cast(order) });
      // Each cancel call receives a one-element list, and the returned event carries the success
      // and failure counts shown below.
      event = this.ccsUnfinishedOodel.cancel(list);
    }
    else if ((order instanceof CtpOrder))
    {
      List<CtpOrder> list = Arrays.asList(new CtpOrder[] { CtpOrder.class.cast(order) });
      event = this.ctpUnfinishedOodel.cancel(list);
    }
    if (event != null) {
      this.alert.alert(Alert.AlertType.INFORMATION, "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
    }
  }
  
  public void createExecutionTable()
  {
    super.createExecutionTable();
    this.coleOrderQty.setCellValueFactory((data) -> {
      return data.getValue().orderQtyProperty();
    });
    this.coleOrderQty.setCellFactory((cell) -> {
      return new NumberTableCell();
    });
    this.coleSide.setCellValueFactory((data) -> {
      return data.getValue().sideProperty();
    });
    // Removes the base class's amount and rate columns from this dialog's execution table.
    this.tableExecution.getColumns().remove(this.coleOrdAmount);
    this.tableExecution.getColumns().remove(this.coleOrdRate);
  }
  
  public ButtonType[] getTypes()
  {
    // Only a Close button, so the dialog offers no OK or Cancel outcome.
    ButtonType[] sBts = new ButtonType[1];
    sBts[0] = ButtonType.CLOSE;
    return sBts;
  }
  
  InstructShortDialog()
  {
    // Loads the FXML named after this class instead of InstructDialog's, so the extra labels,
    // boxes and Cancel button can be injected.
    this.fxml = (InstructShortDialog.class.getSimpleName() + ".fxml");
  }
  
  public boolean isShowCancel()
  {
    return this.showCancel;
  }
  
  public void refreshExec()
  {
    // Skips the execution query when the instruction id is the empty string.
    if ("".equals(this.instruction.getResource().getId())) {
      return;
    }
    this.executionModel.query();
  }
  
  public void sumNum(MxList<InstructionExec> execuMxList)
  {
    double insAmt = 0.0D;
    double insBuyAmt = 0.0D;
    double insSellAmt = 0.0D;
    double cumAmt = 0.0D;
    double cumBuyAmt = 0.0D;
    double cumSellAmt = 0.0D;
    // Only the first execution's instruction type decides whether the summary shows. If the list
    // is empty or that type is none of 4, 5, 12 or 13, every summary label and box is hidden and
    // no totals are computed.
    if (execuMxList.getList().isEmpty() ||
      ((!"4".equals(execuMxList.getList().get(0).getInstructionType().getRaw())) && 
      (!"5".equals(execuMxList.getList().get(0).getInstructionType().getRaw())) && 
      (!"12".equals(execuMxList.getList().get(0).getInstructionType().getRaw())) && 
      (!"13".equals(execuMxList.getList().get(0).getInstructionType().getRaw()))))
    {

      this.lbNum.setVisible(false);
      this.lbInsAmt.setVisible(false);
      this.lbCumAmt.setVisible(false);
      this.lbInsBuyAmt.setVisible(false);
      this.lbInsSellAmt.setVisible(false);
      this.lbCumBuyAmt.setVisible(false);
      this.lbCumSellAmt.setVisible(false);
      this.lbRate.setVisible(false);
      this.hBoxVisible.setVisible(false);
      this.hBoxCumVisible.setVisible(false);
      this.txtRate.setVisible(false);
      this.txtInstQty.setVisible(false);
      return;
    }
    // Every execution adds to the overall totals, while buy and sell totals take only rows with a
    // matching side; a row with another side counts only in the overall figures.
    for (InstructionExec exec : execuMxList.getList())
    {
      insAmt += exec.getOrderAmount();
      cumAmt += exec.getCumAmount();
      // side "49": buy
      if ("49".equals(exec.getSide().getRaw()))
      {
        insBuyAmt += exec.getOrderAmount();
        cumBuyAmt += exec.getCumAmount();
      }
      // side "50": sell
      if ("50".equals(exec.getSide().getRaw()))
      {
        insSellAmt += exec.getOrderAmount();
        cumSellAmt += exec.getCumAmount();
      }
    }
    this.lbNum.setText(StringUtils.toThousands(Integer.valueOf(execuMxList.getList().size())));
    this.lbInsAmt.setText(StringUtils.toThousands(Double.valueOf(insAmt), 2));
    this.lbCumAmt.setText(StringUtils.toThousands(Double.valueOf(cumAmt), 2));
    this.lbInsBuyAmt.setText(StringUtils.toThousands(Double.valueOf(insBuyAmt), 2));
    this.lbInsSellAmt.setText(StringUtils.toThousands(Double.valueOf(insSellAmt), 2));
    this.lbCumBuyAmt.setText(StringUtils.toThousands(Double.valueOf(cumBuyAmt), 2));
    this.lbCumSellAmt.setText(StringUtils.toThousands(Double.valueOf(cumSellAmt), 2));
    // Fill rate is executed amount as a percentage of ordered amount, and 0 when nothing was
    // ordered; for example, cumAmt 250.0 over insAmt 1000.0 gives 25.0.
    this.lbRate.setText(StringUtils.toThousands(Double.valueOf(insAmt == 0.0D ? 0.0D : cumAmt / insAmt * 100.0D)));
    // Makes all of them visible again, undoing any hiding left by an earlier call.
    Arrays.asList(this.lbNum, this.lbInsAmt, this.lbCumAmt, this.lbInsBuyAmt, this.lbInsSellAmt, this.lbCumBuyAmt,
      this.lbCumSellAmt, this.lbRate, this.hBoxVisible, this.hBoxCumVisible, this.txtRate, this.txtInstQty).forEach((each) -> each.setVisible(true));
  }
}
