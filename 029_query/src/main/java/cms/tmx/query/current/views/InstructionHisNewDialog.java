/*
 * Read-only dialog with no buttons that embeds order, execution and log parts for one instruction,
 * each in its own anchor pane. setInstruction must be called before FXML initialize runs, because
 * initValue passes the field on to every part. onFinished closes all three parts when the dialog
 * ends.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.AnchorPane;

import javax.inject.Inject;

/** 指令查看历史新三板对话框 */
public class InstructionHisNewDialog extends DialogObj {

  protected ObSimpleInstruction instruction;

  @FXML protected AnchorPane paneOrder;
  @FXML protected AnchorPane paneDeal;
  @FXML protected AnchorPane paneLog;

  @Inject private InstructionHisNewOrderPart orderPart;
  @Inject private InstructionHisNewDealPart dealPart;
  @Inject private InstructionNeeqLogPart logPart;

  @Inject protected MxAlert alert;

  private static final double WIDTH = 1000;

  public ButtonType[] getTypes() {
    // An empty array means the dialog adds no buttons of its own.
    return new ButtonType[0];
  }

  public void onFinished(ButtonType bt) {

    orderPart.close();
    dealPart.close();
    logPart.close();
  }

  @FXML
  public void initialize() {
    initValue();
  }

  /**
   * For each part, the instruction is set before refresh is called, because both history parts
   * return early when their instruction is null.
   */
  protected void initValue() {
    // 委托
    orderPart.setInstruction(instruction);
    paneOrder.getChildren().add(limitWidth(orderPart.getContent()));
    orderPart.refreshOrder();

    // 成交
    dealPart.setInstruction(instruction);
    paneDeal.getChildren().add(limitWidth(dealPart.getContent()));
    dealPart.refreshExecution();

    // 日志
    logPart.setInstruction(instruction);
    paneLog.getChildren().add(limitWidth(logPart.getContent()));
    logPart.refreshLog();
  }

  protected Parent limitWidth(Parent content) {
    ((AnchorPane) content).setPrefWidth(WIDTH);
    return content;
  }

  public ObSimpleInstruction getInstruction() {
    return instruction;
  }

  public void setInstruction(ObSimpleInstruction instruction) {
    this.instruction = instruction;
  }

}
