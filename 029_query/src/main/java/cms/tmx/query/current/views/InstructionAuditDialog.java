/*
 * Shows an audit dialog for one instruction. Its own pass, detail and cancel buttons only fire the
 * ok and cancel buttons handed in through setOk and setCancel, so the dialog closes through the
 * host's buttons and their result. Those two setters and setInstruction must be called before any
 * of the three buttons is clicked. Detail picks an approval part from the instruction's raw type,
 * shows it, and publishes the instruction to it as an event. getPostil returns the comment typed
 * in the text area.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.WorkflowTemplete;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.utils.StringUtils;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;

import javax.inject.Inject;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * 审核对话框
 *
 */
public class InstructionAuditDialog extends DialogObj {

  @FXML private Button passBtn;

  @FXML private Button detailBtn;

  @FXML private Button cancelBtn;

  @FXML private TextArea textPostil;

  @Inject private EPartService eps;

  @Inject private MEventService es;

  private Instruction instruction;

  @Inject protected InstructionModel model;

  /** 审批属性 */
  private Button ok;

  /**
   * Host dialog button that cancel() and detail() fire; it stays null until setCancel is called.
   */
  private Button cancel;

  @FXML
  public void initialize() {
    initialValues();
  }

  /**
   * Every button type is accepted, so the dialog never refuses to close.
   */
  protected boolean isOK(ButtonType bt) {
    return true;
  }

  private void initialValues() {
    passBtn.setOnAction(event -> pass());
    detailBtn.setOnAction(event -> detail());
    cancelBtn.setOnAction(event -> cancel());
    // The focus request is queued with runLater, so it runs on the FX thread after initialize has
    // returned rather than during FXML loading.
    Platform.runLater(passBtn::requestFocus);
  }

  private void cancel() {
    cancel.fire();
  }

  private void detail() {
    // The event is sent before the dialog closes, so the detail action ends as a cancel while the
    // approval part opens.
    this.sendEvent(instruction);
    cancel.fire();
  }

  private void pass() {
    ok.fire();
  }

  /** 根据条件来确定发送的内容 */
  private void sendEvent(Instruction instruction) {
    MEvent eCall = new MEvent();
    // A finished instruction returns here, so no part is shown and no event is sent; detail()
    // still fires cancel afterwards.
    if (instruction.isFinished()) {
      return;
    } else {
      MPart newPart = null;

      // The raw type code alone decides which approval part opens and whether item lists are
      // loaded first.
      String type = instruction.getType().getRaw();
      // For type "3", the mail check comes before the OIS check. A mail instruction in market SZSC
      // opens the hkwolun mail part. A non-mail OIS instruction outside SHSC or SZSC opens the new
      // stock part. Any other case keeps the default portfolio approve part.
      if ("3".equals(type)) {
        boolean isHk = "SHSC".equals(instruction.getOrderAdvice().getMarket());
        isHk |= "SZSC".equals(instruction.getOrderAdvice().getMarket());

        boolean isOIS = "OIS".equals(instruction.getSecurityType());

        boolean isMail = (instruction.getDescId() == WorkflowTemplete.MAIL.getId());

        String partId = "cms.tmx.instructions.part.portfolio.approve";
        if (isMail && !isHk) {
          partId = "cms.tmx.instructions.part.portfolio.approve.mail";
        } else if (isMail && isHk) {
          partId = "cms.tmx.instructions.part.portfolio.hkwolun.approve.mail";
        } else if (isHk) {
          partId = "cms.tmx.instructions.part.portfolio.hkwolun.approve";
        } else if (isOIS) {
          partId = "cms.tmx.portfolio.newstock.part.instruction.approve";
        }

        newPart = eps.findPart(partId);
      } else if ("2".equals(type)) {
        // For type "2", OIS security type is tested before the market, so an OIS instruction never
        // reaches the hkwolun check.
        if (instruction.getSecurityType().equals("OIS")) {
          newPart = eps.findPart(MxConf.NEWSTOCK_INSTRUCTION_APPROVE_PART);
        } else {
          boolean isHk = "SHSC".equals(instruction.getOrderAdvice().getMarket());
          isHk |= "SZSC".equals(instruction.getOrderAdvice().getMarket());

          String partId = "cms.tmx.instructions.part.regular.approve";
          if (isHk) {
            partId = "cms.tmx.instructions.part.hkwolun.approve";
          }

          newPart = eps.findPart(partId);
        }
      } else if (StringUtils.belongto(type, new String[] {"5", "13"})) {
        boolean isMail = (instruction.getDescId() == WorkflowTemplete.MAIL.getId());
        if (isMail) {
          newPart = eps.findPart(MxConf.PTFBASKET_INSTRUCTION_APPROVE_MAIL_PART);
        } else {
          newPart = eps.findPart(MxConf.PTFBASKET_INSTRUCTION_APPROVE_PART);
        }

        // For basket types, the item list is reloaded from the model by instruction id before the
        // event is sent, so the receiving part gets the items with the instruction.
        instruction.getBasketOrderAdvice().setItemList(model.getInsBasketItems(instruction.getId()));
      } else if (StringUtils.belongto(type, new String[] {"4", "12"})) {
        newPart = eps.findPart(MxConf.BASKET_INSTRUCTION_APPROVE_PART);

        instruction.getBasketOrderAdvice().setItemList(model.getInsBasketItems(instruction.getId()));
      } else if ("9".equals(type)) {
        newPart = eps.findPart(MxConf.PORTFOLIO_INSTRUCTION_APPROVE_PART);
      } else if ("8".equals(type)) {
        newPart = eps.findPart(MxConf.REGULAR_INSTRUCTION_APPROVE_PART);
      } else if ("16".equals(type)) {
        newPart = eps.findPart(MxConf.ADJUST_INSTRUCTION_APPROVE_PART);
        // Adjust types "16" and "17" load their adjust items the same way before the event goes
        // out.
        instruction.getAdjustPosAdvice().setItems(model.getInsAdjItems(instruction.getId()));
      } else if ("17".equals(type)) {
        newPart = eps.findPart(MxConf.PTFADJUST_INSTRUCTION_APPROVE_PART);
        instruction.getAdjustPosAdvice().setItems(model.getInsAdjItems(instruction.getId()));
      } else if ("32".equals(type)) {
        newPart = eps.findPart(MxConf.BLOCK_INSTRUCTION_APPROVE_PART);
      }  else if ("34".equals(type)) {
        newPart = eps.findPart(MxConf.FIXED_INCOME_INSTRUCTION_APPROVE_PART);
      } else if ("64".equals(type)) {
          newPart = eps.findPart(MxConf.FUTURE_INSTRUCTIONS_PART_APPROVE);
      }
        // When the type matches no branch, newPart stays null and no part is shown, but the event
        // below is still sent.
        if (newPart != null) {
        eps.showPart(newPart, EPartService.PartState.ACTIVATE);
      }
      // Receivers read the instruction under the key "instruction" of the INSTRUCTION_SET_ON_PANEL
      // event.
      eCall.put("instruction", instruction);
      es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, eCall);
    }
  }

  public Button getOk() {
    return ok;
  }

  public void setOk(Button ok) {
    this.ok = ok;
  }

  public Button getCancel() {
    return cancel;
  }

  /**
   * Reads the text area at call time, so callers get whatever text is there when they ask.
   */
  public String getPostil() {
    return textPostil.getText();
  }

  public void setCancel(Button cancel) {
    this.cancel = cancel;
  }

  public Instruction getInstruction() {
    return instruction;
  }

  public void setInstruction(Instruction instruction) {
    this.instruction = instruction;
  }
}
