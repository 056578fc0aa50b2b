/*
 * A JavaFX order-entry panel that fills the security code and side from two subscribed events,
 * strips unused account columns, shows clickable low, high, open and close prices, and submits
 * orders after per-account risk checks. init() subscribes the fullCode and fillCode handlers and
 * close() unsubscribes the same field instances. Position events are stored in pos and applied by
 * doSetCode only once initialize() has set initFinished. submitOrder() runs the risk pass, then
 * doAction(), reports the result counts and resets the form through clearCountCheck().
 */
package cms.tmx.instructions.viewers.regular;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.RiskCheckResult;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.trade.utils.TradeBindings;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class InstructionCcsExecutionAutotrophyPart extends InstructionCcsInstructPart {

  @FXML
  protected TreeTableView<CcsAccountDistribution> acctTreeTable;

  @FXML
  private Label LbLowPrice;

  @FXML
  private Label LbHighPrice;

  @FXML
  private Label LbOpenPrice;

  @FXML
  private Label LbClosePrice;

  @Inject
  public AlgoNodeInstructionCcsZY algoNodeZY;

  /**
   * Guards doSetCode: a position event can arrive before FXML injection, and writing to the
   * controls then would fail, so the work waits until initialize() has run.
   */
  protected boolean initFinished = false;

  @Override
  protected boolean isAutotrophy() {
    return true;
  }

  @PostConstruct
  @Override
  public void init() {
    // Assigned before super.init() so that the parent's initialization already sees algoNodeZY in
    // algoNode.
    algoNode = algoNodeZY;
    super.init();
    // Both handlers wrap their work in Platform.runLater, so events published from any thread
    // change controls only on the FX thread.
    es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL_AUTOTROPHY, fullCode);
    es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL_ZY, fillCode);
  }

  @FXML
  @Override
  public void initialize() {
    super.initialize();
    initFinished = true;
    // List.remove on a column that is not in the table leaves the list unchanged; columns not
    // named here stay visible.
    acctTreeTable.getColumns().remove(assetCol);
    acctTreeTable.getColumns().remove(buyCostCol);
    acctTreeTable.getColumns().remove(posiCapitalCol);
    acctTreeTable.getColumns().remove(floatPlCol);
    acctTreeTable.getColumns().remove(realPlCol);
    acctTreeTable.getColumns().remove(totalPlCol);
    acctTreeTable.getColumns().remove(weightCol);
    acctTreeTable.getColumns().remove(amountCol);
    acctTreeTable.getColumns().remove(canBuyCol);
    acctTreeTable.getColumns().remove(canSellCol);
    acctTreeTable.getColumns().remove(productCol);
    // Catches up on a position that arrived before initialization, when doSetCode skipped its work
    // because initFinished was still false.
    Platform.runLater(() -> doSetCode());
  }

  /**
   * Keeps the last received position so later doSetCode calls, such as the deferred one in
   * initialize(), can apply it again.
   */
  CcsPosition pos;
  private MEventHandler fullCode = event -> Platform.runLater(() -> {
    CcsPosition pos = event.getObj(CcsPosition.class);
    this.pos = pos;
    doSetCode();
  });

  /**
   * Does nothing until both initialized and a position exist. It switches to the normal tab, looks
   * up the RefItem by security type, raw market and security id, stores it as txtCode user data
   * with the code text, refreshes auto-completion and sets the side radios from isSell.
   */
  protected void doSetCode() {
    if (initFinished && pos != null) {
      String secCode = pos.getSecId();
      tabNormal.getTabPane().getSelectionModel().select(tabNormal);
      RefItem refItem = refMng.getItem(pos.getSecType(), pos.getMarket().getRaw(), pos.getSecId());
      txtCode.setUserData(refItem);
      txtCode.setText(secCode);
      // 合同 名称不赋值啦~
      autoCompletionNormal.setChange(txtCode.getText());
      sellRadio.setSelected(pos.isSell());
      buyRadio.setSelected(!pos.isSell());
    }
  }

  /**
   * Regular instructions select the normal tab and algo instructions the algo tab; any other
   * instruction returns before any field changes. The code and RefItem go into both the normal and
   * the algo inputs, so either tab is ready.
   */
  private MEventHandler fillCode = event -> Platform.runLater(() -> {
    Instruction ins = event.getObj(Instruction.class);
    if (ins.isRegular()) {
      tabNormal.getTabPane().getSelectionModel().select(tabNormal);
    } else if (ins.isAlgo()) {
      tabNormal.getTabPane().getSelectionModel().select(tabAlgo);
    } else
      return;
    String secCode = ins.getSecurityCode();
    RefItem refItem = refMng.getItem(ins.getSecurityType(), ins.getMarket(), ins.getSecurityCode());
    txtCode.setUserData(refItem);
    txtCode.setText(secCode);
    algoNode.txtCode.setUserData(refItem);
    algoNode.txtCode.setText(secCode);
    autoCompletionNormal.setChange(secCode);
    autoCompletionAlgo.setChange(secCode);
    // SELL and SIDE_LEND both select sell; every other side selects buy.
    if (ins.getOrderAdvice().getSide() == BsDict.SELL || ins.getOrderAdvice().getSide() == BsDict.SIDE_LEND)
      sellRadio.setSelected(true);
    else
      buyRadio.setSelected(true);
  });

  @PreDestroy
  @Override
  public void close() {
    super.close();
    es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL_AUTOTROPHY, fullCode);
    es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL_ZY, fillCode);
  }

  @Override
  protected void createMarketTable() {
    super.createMarketTable();
    LbLowPrice.setOnMouseClicked(event -> setPrice(mktItem.getLowPrice()));
    LbHighPrice.setOnMouseClicked(event -> setPrice(mktItem.getHighPrice()));
    LbOpenPrice.setOnMouseClicked(event -> setPrice(mktItem.getOpenPrice()));
    LbClosePrice.setOnMouseClicked(event -> setPrice(mktItem.getClosePrice()));

    // Each visibility is recomputed whenever changedProperty fires: a label is hidden while its
    // price is 0 or the item is cleared, for example a low price of 0 hides the low label.
    LbLowPrice.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getLowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
    LbHighPrice.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getHighPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
    LbOpenPrice.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getOpenPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
    LbClosePrice.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getClosePrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
    // On every pct change, each label is styled by comparing its price with the close price; the
    // close label is compared with itself.
    mktItem.pctProperty().addListener(obs -> {
      CssUtils.checkPrice(LbLowPrice, mktItem.getClosePrice(), mktItem.getLowPrice());
      CssUtils.checkPrice(LbHighPrice, mktItem.getClosePrice(), mktItem.getHighPrice());
      CssUtils.checkPrice(LbOpenPrice, mktItem.getClosePrice(), mktItem.getOpenPrice());
      CssUtils.checkPrice(LbClosePrice, mktItem.getClosePrice(), mktItem.getClosePrice());
    });
  }

  @Override
  protected void onRefChange() {
    // Price text bindings need the RefItem's price unit, so they are made only when one is
    // present; super.onRefChange() runs either way.
    if (mktItem.getRefItem() != null) {
      TradeBindings.priceBinding(LbLowPrice.textProperty(), mktItem.lowPriceProperty(), mktItem.getRefItem().priceUnitProperty());
      TradeBindings.priceBinding(LbHighPrice.textProperty(), mktItem.highPriceProperty(), mktItem.getRefItem().priceUnitProperty());
      TradeBindings.priceBinding(LbOpenPrice.textProperty(), mktItem.openPriceProperty(), mktItem.getRefItem().priceUnitProperty());
      TradeBindings.priceBinding(LbClosePrice.textProperty(), mktItem.closePriceProperty(), mktItem.getRefItem().priceUnitProperty());
    }
    super.onRefChange();
  }

  @Override
  protected void submitOrder() {
    List<RiskCheckResult> warns = new ArrayList<RiskCheckResult>();
    List<RiskCheckResult> forbids = new ArrayList<RiskCheckResult>();
    // Each selected account first has its forbid flag reset, so flags from an earlier submit do
    // not carry over; one result can land in both lists.
    for (TreeItem<CcsAccountDistribution> acc : ccsModel.getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
      acc.getValue().setRiskForbid(false);
      RiskCheckResult res = ccsModel.riskRangeCheck(acc);
      if (res.warn > 0)
        warns.add(res);
      if (res.forbid > 0)
        forbids.add(res);
    }
    for (RiskCheckResult riskCheckResult : warns) {
      // One confirmation per warned account; declining marks only that account as forbidden.
      if (!alert.alert(Alert.AlertType.CONFIRMATION, "当前证券 " + txtCode.getText() + lbName.getText() + " 不属于优选备选池，是否要继续交易?"))
        riskCheckResult.getAcc().getValue().setRiskForbid(true);
    }
    for (RiskCheckResult riskCheckResult : forbids) {
      // Forbidden accounts are always blocked after the warning, even if a warning for the same
      // account was confirmed above.
      alert.alert(Alert.AlertType.WARNING, "当前证券 " + txtCode.getText() + lbName.getText() + " 属于禁止池，禁止交易");
      riskCheckResult.getAcc().getValue().setRiskForbid(true);
    }
    // When no selected account is left unforbidden, the method returns before doAction and
    // clearCountCheck, so the form keeps its input.
    if (ccsModel.getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected() && !ad.getValue().isRiskForbid()).size() == 0)
      return;
    try {
      ObservableList<Boolean> listCont = doAction();
      // listCont holds one Boolean per submission; any false selects the ERROR type. For example,
      // [true, false, true] reports 2 successes and 1 failure as an error.
      if (listCont.filtered(each -> !each).size() > 0)
        alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, confirmSymbol + "提交成功" + listCont.filtered(each -> each).size() + "笔" + " " + "失败" + listCont.filtered(each -> !each).size() + "笔");
      else
        alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION, confirmSymbol + "提交成功" + listCont.filtered(each -> each).size() + "笔" + " " + "失败" + listCont.filtered(each -> !each).size() + "笔");
    } catch (MException e) {
      alert.alert(Alert.AlertType.ERROR, e.getMessage());
      logger.error("下达指令失败", e);
    } catch (Exception e) {
      alert.alert(Alert.AlertType.ERROR, "下达指令失败" + e.toString());
      logger.error("下达指令失败", e);
    }
    // Reached after a normal submit and after either caught exception, so the form is reset in
    // both cases.
    clearCountCheck();
  }

  @Override
  protected ObservableList<Boolean> doAction() throws MException {
    // The query part is opened before submitting, so it is shown even when submitAdvice throws.
    if (preModel.isUnfinishedAfterOrder())
      uiService.showPart(MxConf.CCS_TRADE_INSTRUCTION_QUERY_PART_ZY);
    return ccsModel.submitAdvice(true);
  }

  @Override
  protected URL getFXMLLocation() {
    URL url = super.getFXMLLocation();
    if (url == null)// 回退到以本类简单类名命名的 fxml
      url = load.getClass().getResource(this.getClass().getSimpleName() + ".fxml");
    return url;
  }

  @Override
  public void controlFix() {
    // 数量输入框点击不做任何处理
    quantitySpn.getEditor().setOnMouseClicked(event -> {
    });
  }

  @Override
  protected void clearCountCheck() {
    // Resets code, name and both buy radios before the parent's own reset.
    txtCode.requestFocus();
    txtCode.clear();
    lbName.setText("");
    buyRadio.setSelected(true);
    algoNode.buyRadio.setSelected(true);
    super.clearCountCheck();
  }
}
