/*
 * An execution-type instruction panel that fixes model and algo type to "4", prefills a bid/ask or
 * market price once per code and enables the normal or algo tab from the loaded instruction's
 * type. Validation accepts only instruction types "2" and "8" and requires a price unless market
 * pricing is used. doAction executes the instruction through the model before the parent's
 * submission.
 */
package cms.tmx.instructions.viewers.regular;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.Instruction;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * 执行类指令生成器
 */
public class InstructionCcsExecutionPart extends InstructionCcsPassivePart {

  @Override
  protected void setPrePrice() {
    if (ccsModel.isBidAskPrice() && !priceSettle) {
      ccsModel.setBidAskPrice();
      if (ccsModel.getPrice() > 0)
        priceSettle = true;
    } else if (ccsModel.isMktPrice() && !priceSettle) {
      ccsModel.setMktPrice();
      if (ccsModel.getPrice() > 0)
        priceSettle = true;
    }
  }

  @Inject
  public InstructionCcsExecutionPart() {
  }

  @PostConstruct
  @Override
  public void init() {
    super.init();
    es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
  }

  @FXML
  @Override
  public void initialize() {
    // Model and algo types are set before super.initialize() so the parent builds its controls for
    // this type.
    ccsModel.create("4");
    algoNode.instructionType = "4";
    setBuySymbol("买入");
    setSellSymbol("卖出");
    super.initialize();
    mktItem.changedProperty().addListener(ob -> setPrePrice());
  }

  @PreDestroy
  public void destroy() {
    es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
  }

  @Override
  protected boolean validOrderFill() {
    Instruction eventInstr = Instruction.class.cast(instructEvent.get("instruction"));
    // Fills only for type "2" or "8", a side other than "新股申购", and an instruction marked as an
    // order step.
    if (!("2".equals(eventInstr.getType().getRaw()) || "8".equals(eventInstr.getType().getRaw())) || eventInstr.getSide().equals("新股申购") || !eventInstr.getIsOrderStep()) {
      return false;
    }
    return true;
  }

  @Override
  protected boolean priceValid() {
    String tip3 = "未输入价格";
    // A price is required only for non-market pricing; market orders pass even at 0.
    if (!alert.check(ccsModel.isMktPrice() || ccsModel.getPrice() > 0, Alert.AlertType.WARNING, tip3))
      return false;
    return true;
  }

  @Override
  public void setPrice(double price) {
    // Clicked prices apply only under limit or after-hours pricing, when the price is not
    // specified and is positive; the spinner is then focused with its text selected for editing.
    if ((ccsModel.isLimitPrice() || ccsModel.isAfterHoursPrice()) && !ccsModel.isSpecify() && price > 0) {
      ccsModel.setPrice(price);
      priceSpn.getValueFactory().setValue(price);
      priceSpn.getEditor().requestFocus();
      priceSpn.getEditor().selectAll();
    }
  }

  @Override
  protected ObservableList<Boolean> doAction() throws MException {
    // If execute throws, neither the query part nor the parent submission runs.
    ccsModel.execute(instruction);
    if (preModel.isUnfinishedAfterOrder())
      uiService.showPart(MxConf.CCS_TRADE_UNFINISHED_QUERY_PART);
    return super.doAction();
  }

  @Override
  protected void disable(boolean disable) {
    algoNode.disable(instruction.getAlgoParam().getAlgorithm().getType(), disable, true);
  }

  @Override
  protected void priceDisableBind() {
    // Disabled unless limit pricing applies, and also when the price is specified or account
    // distribution is active.
    priceSpn.disableProperty().bind(Bindings.createBooleanBinding(() -> !(ccsModel.isLimitPrice()) || ccsModel.isSpecify() || ccsModel.getAccDisModel().isActive(), ccsModel.priceStgProperty(),
        ccsModel.priceTypeLimitedStgProperty(), ccsModel.getAccDisModel().activeProperty()));
  }

  @Override
  protected void doSetCode() {
    super.doSetCode();
    if (initFinished && instruction != null) {
      // Modifiable instructions leave the tab states and layout untouched.
      if (instruction.isCanModify())
        return;// 不从当前指令设置TAB
      if (instruction.getType().getRaw().equals("2")) {
        tabNormal.setDisable(false);
        tabAlgo.setDisable(true);
      } else if (instruction.getType().getRaw().equals("8")) {
        tabNormal.setDisable(true);
        tabAlgo.setDisable(false);
      }
      layout();
    }
  }
}
