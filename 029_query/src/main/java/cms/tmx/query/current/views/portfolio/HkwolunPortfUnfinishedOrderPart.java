/*
 * Shows unfinished orders with their portfolio, filters them, and cancels or cancels-and-replaces
 * them. Model changes reach the table through lstnModel, which copies the order list and rebuilds
 * mxList on the JavaFX thread. The search box and the four filter check lists feed lstnSearch, and
 * premise tests each order against the filter type chosen in cmbFilter. Each check list keeps an
 * All entry at index 0 in step with the rest, with one flag per list so its listeners ignore their
 * own changes. The cancel actions build confirmation entries from the chosen rows, pass the orders
 * to the model and report its success and failure counts.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.javafx.MxGroup;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.models.portfolio.HkwolunPortfUnfinOrderModel;
import cms.tmx.query.current.views.CcsCancelConfirmDialog;
import cms.tmx.query.current.views.CcsReplaceConfirmDialog;
import cms.tmx.query.current.views.HkwolunUnfinishedOrderPart;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class HkwolunPortfUnfinishedOrderPart
  extends HkwolunUnfinishedOrderPart
{
  @FXML
  private TableColumn<CcsOrder, String> colPortfolioId;
  @FXML
  private TableColumn<CcsOrder, String> colPortfolioName;
  @FXML
  private ComboBox<MxNode> cmbPriceTp;
  @FXML
  private Spinner<Double> spnPriceFlP;
  @FXML
  private Spinner<Double> spnPriceFlU;
  @FXML
  private Label labFloatU;
  @FXML
  private Button btnAllOrderCancel;
  @FXML
  protected CheckComboBox<String> ccmbPort;
  @FXML
  private Label lbPort;
  
  @FXML
  public void initialize()
  {
    // The superclass setup runs first, then listener() hooks the model, the search text and the
    // select-all box. close() removes the same three listeners, so any listener added there also
    // needs removing there.
    super.initialize();
    listener();
  }
  
  /**
   * Re-entrance guard for the portfolio check listeners. It starts false, so the checkAll calls
   * inside initFilterPort skip the per-item and All listener bodies; initCheckComboBox sets it
   * true once every filter is built.
   */
  protected boolean portFalg = false;
  /**
   * Portfolio ids taken from the checked portfolio entries, with "全部" kept as is. premise lets
   * every order through while this set holds "全部".
   */
  protected Set<String> portIds = new HashSet();
  @Inject
  protected HkwolunPortfUnfinOrderModel model;
  @Inject
  protected PortfolioAccountModel subAccMng;
  @Inject
  private UserPreOrderTips setTips;
  /**
   * Holds both price float spinners; initValues and changePriceUnit name which one of them is
   * shown.
   */
  private MxGroup group = new MxGroup();
  /**
   * Backs the table: createTableView sets its list as the table items, lstnModel and lstnSearch
   * rebuild it, and the cancel actions read rows from it.
   */
  private MxList<CcsOrder> mxList = new MxList();
  private static final Logger logger = LogManager.getLogger(HkwolunPortfUnfinishedOrderPart.class);
  
  protected void listener()
  {
    this.model.changedProperty().addListener(this.lstnModel);
    this.searchText.textProperty().addListener(this.lstnSearch);
    this.checkBox.selectedProperty().addListener(this.lstnCheckBox);
  }
  
  @PreDestroy
  protected void close()
  {
    this.model.changedProperty().removeListener(this.lstnModel);
    this.searchText.textProperty().removeListener(this.lstnSearch);
    this.checkBox.selectedProperty().removeListener(this.lstnCheckBox);
  }
  
  protected void addTableHandler()
  {
    // A filter on the click event runs before the table's own handlers, and focus is requested
    // first so the table holds keyboard focus.
    this.tableUnOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
      this.tableUnOrder.requestFocus();
      // Only a single click on a selected row acts: its security id and raw market code go into an
      // event sent under INPUT_PORTFOILIO_TRADE. Other click counts do nothing here.
      if (event.getClickCount() == 1)
      {
        CcsOrder order = this.tableUnOrder.getSelectionModel().getSelectedItem();
        if (order != null)
        {
          MEvent e = new MEvent();
          e.put(MxDict.SEC_CODE, order.getSecId());
          e.put(MxDict.T_MARKET, order.getInstrument().getMarket().getRaw());
          
          this.es.postEvent(MxDict.INPUT_PORTFOILIO_TRADE, e);
        }
        return;
      }
    });
  }
  
  protected void createTableView()
  {
    super.createTableView();
    
    // The portfolio columns are set after super.createTableView. Each cell wraps the value read at
    // cell update in a new property, which is why lstnModel calls refresh after rebuilding the
    // rows.
    this.colPortfolioId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioId()));
    
    this.colPortfolioName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));
    
    this.tableUnOrder.setItems(this.mxList.getList());
  }
  
  protected InvalidationListener lstnModel = ob -> {
    // Nothing is done while the view is hidden; onVisit calls this listener directly, so the table
    // catches up when it is shown again.
    if (!isVisible()) {
      return;
    }
    // The model list is copied while holding its monitor, so a writer that locks the same list
    // cannot change it mid-copy, and only the copy crosses to the FX thread.
    List<CcsOrder> newList = Collections.synchronizedList(new ArrayList());
    synchronized (this.model.getList())
    {
      newList.addAll(this.model.getList());
    }
    // The rebuild goes through Platform.runLater because JavaFX nodes must be changed on the
    // application thread.
    Platform.runLater(() -> {
      this.mxList.update(newList, this.pd);
      // Rows are ordered newest first by order time: an order timed later sorts before an earlier
      // one. tableUnOrder.sort() then reapplies any column sort order set on the table.
      Collections.sort(this.mxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
      this.tableUnOrder.sort();
      this.tableUnOrder.refresh();
    });
  };
  protected InvalidationListener lstnSearch = ob -> {
    // The shown rows are rebuilt from the full model list rather than from the current rows, so
    // loosening a filter brings back rows hidden before.
    this.mxList.filter(this.model.getList(), this.pd);
  };
  protected ChangeListener<Boolean> lstnCheckBox = (obv, old, now) -> {
    // Sets each shown row's selected flag to the select-all box state while holding the shown
    // list's monitor. Orders outside that list keep their flags.
    synchronized (this.mxList.getList())
    {
      this.mxList.getList().forEach(e -> {
        e.setSelected(now.booleanValue());
      });
    }
  };
  
  public void onVisit()
  {
    // Runs the model listener by hand so rows skipped while the view was hidden are loaded now.
    this.lstnModel.invalidated(null);
  }
  
  protected void bind()
  {
    // The price type choices come from the model's price type node, and the selected value is kept
    // in the model both ways.
    this.cmbPriceTp.setItems(this.model.getPriceType().getNodes());
    
    // The model's price float text starts tied both ways to the percent spinner's editor, matching
    // initValues, which shows that spinner first. changePriceUnit moves this tie when the unit
    // flips.
    this.model.priceFloatProperty().bindBidirectional(this.spnPriceFlP.getEditor().textProperty());
    this.model.floatUnitProperty().bindBidirectional(this.labFloatU.textProperty());
    
    this.cmbPriceTp.valueProperty().bindBidirectional(this.model.priceTypeProperty());
  }
  
  protected void initValues()
  {
    // The unit label starts with the value of the "price_adjust_unit" node created with raw "1".
    // Clicking the label calls changePriceUnit.
    MxNode node = MxNodeFactory.create("price_adjust_unit", "1");
    this.labFloatU.textProperty().setValue(node.getValue());
    
    this.labFloatU.setOnMouseClicked(event -> changePriceUnit());
    
    this.labFloatU.getStyleClass().add("lbPercentYuan");
    
    // Both spinners join the group, and only spnPriceFlP is shown at the start.
    this.group.add(new Control[] { this.spnPriceFlU, this.spnPriceFlP }).setVisible(new Control[] { this.spnPriceFlP });
    
    this.spnPriceFlU.getEditor().setText("0.000");
    this.spnPriceFlP.getEditor().setText("0.00");
    
    SpinnerUtils.arrowsStyle(this.spnPriceFlP);
    SpinnerUtils.arrowsStyle(this.spnPriceFlU);
    
    new DoubleSpinnerCtrl(false, 3, 3, 1000.0D).ctrl(this.spnPriceFlU);
    
    new DoubleSpinnerCtrl(false, 2, 2, 100.0D).ctrl(this.spnPriceFlP);
  }
  
  protected void changePriceUnit()
  {
    // The label text itself holds the state: "%" flips to "元" and shows spnPriceFlU, and anything
    // else flips to "%" and shows spnPriceFlP. Each branch then hands MxBindings the model's price
    // float property, followed by the editor being hidden and then the editor being shown.
    if ("%".equals(this.labFloatU.getText()))
    {
      this.labFloatU.setText("元");
      this.group.setVisible(new Control[] { this.spnPriceFlU });
      
      MxBindings.bindBidirectional(this.model.priceFloatProperty(), this.spnPriceFlP.getEditor().textProperty(), this.spnPriceFlU.getEditor().textProperty());
    }
    else
    {
      this.labFloatU.setText("%");
      this.group.setVisible(new Control[] { this.spnPriceFlP });
      
      MxBindings.bindBidirectional(this.model.priceFloatProperty(), this.spnPriceFlU.getEditor().textProperty(), this.spnPriceFlP.getEditor().textProperty());
    }
  }
  
  @FXML
  public void refresh()
  {
    // Nothing here touches the table; rows change only through the listeners on the model and on
    // the filters.
    this.model.query();
  }
  
  protected void orderCancelOne(CcsOrder order)
  {
    // The single order is wrapped in a list so it takes the same dialog and model.cancel path as
    // bulk cancels.
    ObservableList<CcsOrder> list = FxUtils.newList();
    list.add(order);
    if (list.size() < 1) {
      return;
    }
    // When the model asks for a prompt before cancelling and createDialog returns true, the user
    // did not press OK, so nothing is sent.
    if ((this.model.isPopBeforeCancel()) && 
      (createDialog(list))) {
      return;
    }
    MEvent event = this.model.cancel(list);
    // The summary goes through alert.check, with the negated cancel-tips setting as its condition.
    // The counts come from the SUC_COUNT and FAIL_COUNT entries of the returned event.
    this.alert.check(!this.setTips.getCancelOrderTips(), Alert.AlertType.INFORMATION, "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
  }
  
  private boolean createDialog(List<CcsOrder> list)
  {
    // Builds one cancel entry per order. Returns true when the dialog ends with anything other
    // than OK, so callers read true as abort.
    CcsCancelConfirmDialog obj = this.of.create(CcsCancelConfirmDialog.class);
    List<CcsCancelEntrust> enList = new LinkedList();
    for (CcsOrder or : list)
    {
      CcsCancelEntrust en = this.ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
      en.setSec(or.getInstrument().getSecId());
      en.setSecName(or.getInstrument().getSymbol());
      en.setAcc(or.getInvestorId());
      en.setSecAcc(or.getInverstorSecId());
      en.setSecType(or.getInstrument().getSecType());
      en.setMarket(or.getInstrument().getMarket().getRaw());
      en.setOrderType(or.getOrdType());
      en.setSide(or.getSide());
      // The quantity is what is still open: 1000 ordered with 300 filled gives 700.
      en.setQuantity(or.getOrderQty() - or.getCumQty());
      en.setPrice(or.getPrice());
      // The amount is quantity times price, times 10 more for BOND securities on XSHG: 700 at 10.5
      // gives 7350, or 73500 for such a bond.
      if (("XSHG".equals(or.getInstrument().getMarket().getRaw())) && ("BOND".equals(or.getInstrument().getSecType()))) {
        en.setAmt(en.getQuantity() * en.getPrice() * 10.0D);
      } else {
        en.setAmt(en.getQuantity() * en.getPrice());
      }
      // An empty order id leaves the tip null; otherwise the tip shows the order id after a fixed
      // label.
      en.setTip("".equals(or.getOrderId()) ? null : new StringBuilder().append("委托编号：").append(or.getOrderId()).toString());
      en.setPortfolioName(or.getPortfolioName());
      enList.add(en);
    }
    obj.setList(enList);
    obj.setDialogType("撤单");
    obj.setHkd(true);
    MxDialog dialog = this.df.create(obj, "撤单确认");
    if (dialog.launch() != ButtonType.OK) {
      return true;
    }
    return false;
  }
  
  @FXML
  protected void orderCancel()
  {
    // filtered gives a live view of the shown rows whose selected flag is set. When that view is
    // empty, alert.check returns false and the method stops here.
    ObservableList<CcsOrder> list = (ObservableList)this.mxList.getList().filtered(p -> p.isSelected());
    if (!this.alert.check(!list.isEmpty(), Alert.AlertType.INFORMATION, "请选择要进行操作的记录")) {
      return;
    }
    if ((this.model.isPopBeforeCancel()) && 
      (createDialog(list))) {
      return;
    }
    if (list.size() < 1)
    {
      this.alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单！");
      return;
    }
    MEvent event = this.model.cancel(list);
    this.alert.check(!this.setTips.getCancelOrderTips(), Alert.AlertType.INFORMATION, "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
  }
  
  @FXML
  protected void allOrderCancel()
  {
    // Takes every shown row whatever its selected flag, so the active filters alone decide what
    // this cancel covers.
    ObservableList<CcsOrder> list = this.mxList.getList();
    if (!this.alert.check(!list.isEmpty(), Alert.AlertType.INFORMATION, "请选择要进行操作的记录")) {
      return;
    }
    if ((this.model.isPopBeforeCancel()) && 
      (createDialog(list))) {
      return;
    }
    if (list.size() < 1)
    {
      this.alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单！");
      return;
    }
    MEvent event = this.model.cancel(list);
    this.alert.check(!this.setTips.getCancelOrderTips(), Alert.AlertType.INFORMATION, "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
  }
  
  @FXML
  private void cancelAndOrder()
  {
    // Only selected rows are used. Empty selection stops here, like orderCancel.
    ObservableList<CcsOrder> list = (ObservableList)this.mxList.getList().filtered(p -> p.isSelected());
    if (!this.alert.check(!list.isEmpty(), Alert.AlertType.INFORMATION, "请选择要进行操作的记录")) {
      return;
    }
    // STAR Market (688) orders of type 49 without an instruction reference
    boolean containsSAT = false;
    // The scan stops at the first match. containsSAT only drives the confirmation below; the
    // matching entries themselves are collected in the main loop.
    for (CcsOrder ccsOrder : list) {
      if ((!StringUtils.isEmpty(ccsOrder.getInstrument().getSecId())) && (StringUtils.isEmpty(ccsOrder.getReference())) && 
        (ccsOrder.getInstrument().getSecId().startsWith("688")) && (ccsOrder.getOrdType() == 49)) {
        containsSAT = true;
        break;
      }
    }
    CcsReplaceConfirmDialog obj = this.of.create(CcsReplaceConfirmDialog.class);
    List<CcsCancelEntrust> enList = new LinkedList();
    
    // satEnOrMap pairs entries for 688 orders of type 49 with their orders, enOrMap pairs every
    // entry with its order, and referenceIds gathers each non-empty reference. Map keys are the
    // entry objects themselves.
    Map<CcsCancelEntrust, CcsOrder> satEnOrMap = new HashMap();
    Map<CcsCancelEntrust, CcsOrder> enOrMap = new HashMap();
    List<String> referenceIds = new ArrayList();
    
    // queryMarketItem runs on the whole selection before any new price is computed in the loop.
    this.model.queryMarketItem(list);
    for (CcsOrder or : list)
    {
      CcsCancelEntrust en = this.ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
      en.setSec(or.getInstrument().getSecId());
      en.setSecName(or.getInstrument().getSymbol());
      en.setAcc(or.getInvestorId());
      en.setSecAcc(or.getInverstorSecId());
      en.setSecType(or.getInstrument().getSecType());
      en.setMarket(or.getInstrument().getMarket().getRaw());
      en.setOrderType(or.getOrdType());
      // Only type 99 gets an explicit type label here.
      if (or.getOrdType() == 99) {
        en.setOrderTypeStr("盘后固定价");
      }
      en.setOrderId(or.getOrderId());
      en.setQuantity(or.getOrderQty() - or.getCumQty());
      en.setSide(or.getSide());
      // The proposed price comes from model.getNewPrice, using the order, the price type's raw
      // code parsed as an int, and the float unit and amount held by the bound controls.
      en.setPrice(this.model.getNewPrice(or, StringUtils.parseInt(this.model.getPriceType().getRaw()), this.model.getFloatUnit(), this.model.getPriceFloat()));
      if (!StringUtils.isEmpty(or.getReference()))
      {
        en.setReference(or.getReference());
        referenceIds.add(or.getReference());
      }
      // The new price is also stored on the order so the comparison below can read it back from
      // the order.
      or.setNewPrice(en.getPrice());
      if (("XSHG".equals(or.getInstrument().getMarket().getRaw())) && ("BOND".equals(or.getInstrument().getSecType()))) {
        en.setAmt(en.getQuantity() * en.getPrice() * 10.0D);
      } else {
        en.setAmt(en.getQuantity() * en.getPrice());
      }
      // An order with no reference, of type 50, whose new price equals its price bit for bit, is
      // marked not replaceable and flagged modified; sort puts such entries first. For example,
      // 10.00 against 10.00 matches, but 10.00 against 10.01 does not. doubleToLongBits compares
      // exact bits, so 0.0 and -0.0 count as different.
      if ((StringUtils.isEmpty(or.getReference())) && (50 == or.getOrdType()) && 
        (Double.doubleToLongBits(or.getNewPrice()) == Double.doubleToLongBits(or.getPrice())))
      {
        en.setTip("".equals(or.getOrderId()) ? null : 
          new StringBuilder().append("与原委托价格相同，无需撤单重下。委托编号：").append(or.getOrderId()).toString());
        
        or.setCanCancelReplace(false);
        en.setIsModified(true);
      }
      else
      {
        or.setCanCancelReplace(true);
        en.setTip("".equals(or.getOrderId()) ? null : new StringBuilder().append("委托编号：").append(or.getOrderId()).toString());
      }
      en.setPortfolioName(or.getPortfolioName());
      enList.add(en);
      enOrMap.put(en, or);
      // Same 688 and type 49 test as the scan above, with a null check in place of the empty
      // check, used here to fill satEnOrMap.
      if ((or.getInstrument().getSecId() != null) && (or.getInstrument().getSecId().startsWith("688")) && 
        (or.getOrdType() == 49)) {
        satEnOrMap.put(en, or);
      }
    }
    if (containsSAT)
    {
      // Declining this confirmation returns before any dialog or cancel. Accepting lets
      // model.checkSATPrice work on the collected entries.
      if (!this.alert.alert(Alert.AlertType.CONFIRMATION, "您选中的项目包含非指令科创板市价单，撤单重下后变成限价单", "撤单重下提醒")) {
        return;
      }
      this.model.checkSATPrice(satEnOrMap);
    }
    // Instruction prices are checked only when some order has a reference. An MException shows an
    // error, is logged, and stops the whole action.
    if (referenceIds.size() > 0) {
      try
      {
        this.model.checkInstructionPrice(enOrMap, referenceIds);
      }
      catch (MException e)
      {
        this.alert.alert(Alert.AlertType.ERROR, "获取指令信息失败");
        logger.error("get instruction failed : " + e.getMessage());
        return;
      }
    }
    // Sorting comes after the price checks, so the dialog lists the flagged entries first.
    sort(enList);
    obj.setList(enList);
    obj.setDialogType("撤单重下");
    obj.setHkd(true);
    MxDialog dialog = this.df.create(obj, "撤单重下确认");
    if (dialog.launch() != ButtonType.OK) {
      return;
    }
    if (list.size() < 1)
    {
      this.alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单重下！");
      return;
    }
    // Only orders still marked replaceable are sent. If the unchanged-price rule excluded all of
    // them, a warning is shown instead of a submit.
    List<CcsOrder> filteredList = list.filtered(or -> {
      return or.isCanCancelReplace();
    });
    if (filteredList.size() < 1)
    {
      this.alert.alert(Alert.AlertType.WARNING, "订单不符合撤单重下条件。");
      return;
    }
    MEvent event = this.model.cancelAndOrder(filteredList);
    this.alert.check(!this.setTips.getCancelOrderTips(), Alert.AlertType.INFORMATION, "撤单重下提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
  }
  
  private void sort(List<CcsCancelEntrust> enList)
  {
    // Moves entries with isModified set ahead of the rest. Collections.sort is stable, so entries
    // with equal flags keep their loop order, which follows the selection.
    Collections.sort(enList, new Comparator<CcsCancelEntrust>()
    {
      public int compare(CcsCancelEntrust o1, CcsCancelEntrust o2)
      {
        if ((o2.isIsModified()) && (!o1.isIsModified())) {
          return 1;
        }
        if ((o1.isIsModified()) && (!o2.isIsModified())) {
          return -1;
        }
        return 0;
      }
    });
  }
  
  protected void isPop()
  {
    try
    {
      // Sets the model's setting type and key, then applies it with doSet. A failure is only
      // logged and not shown to the user.
      this.model.setType("6", "200052");
      
      this.model.doSet();
    }
    catch (MException e)
    {
      logger.error("加载用户设置数据失败");
    }
  }
  
  protected void initCheckComboBox()
  {
    // The four filter lists are built before the filter type listener exists. cmbFilter's choices
    // come from the "port_pos_filter_type" node.
    initFilterAcc();
    initFilterSecAcc();
    initFilterMarket();
    initFilterPort();
    MxNode filterTypeNode = MxNodeFactory.createNew("port_pos_filter_type");
    
    this.cmbFilter.getItems().addAll(filterTypeNode.getNodes());
    this.cmbFilter.valueProperty().addListener((ob, oldV, newV) -> {
      // A cleared choice sets filterType to empty, which premise treats as pass-all. Otherwise
      // only the combo and label for the chosen filter are shown; an unknown code changes no
      // visibility, and premise lets every order pass for it.
      if (newV == null)
      {
        this.filterType = "";
        
        return;
      }
      this.filterType = newV.getRaw();
      switch (newV.getRaw())
      {
      case "1": 
        this.ccmbAccnt.setVisible(true);
        this.lbAccnt.setVisible(true);
        this.ccmbSecAcc.setVisible(false);
        this.lbSecAcc.setVisible(false);
        this.ccmbMarket.setVisible(false);
        this.lbMarket.setVisible(false);
        this.ccmbPort.setVisible(false);
        this.lbPort.setVisible(false);
        break;
      
      case "2": 
        this.ccmbAccnt.setVisible(false);
        this.lbAccnt.setVisible(false);
        this.ccmbSecAcc.setVisible(true);
        this.lbSecAcc.setVisible(true);
        this.ccmbMarket.setVisible(false);
        this.lbMarket.setVisible(false);
        this.ccmbPort.setVisible(false);
        this.lbPort.setVisible(false);
        break;
      case "3": 
        this.ccmbAccnt.setVisible(false);
        this.lbAccnt.setVisible(false);
        this.ccmbSecAcc.setVisible(false);
        this.lbSecAcc.setVisible(false);
        this.ccmbMarket.setVisible(true);
        this.lbMarket.setVisible(true);
        this.ccmbPort.setVisible(false);
        this.lbPort.setVisible(false);
        break;
      
      case "4": 
        this.ccmbAccnt.setVisible(false);
        this.lbAccnt.setVisible(false);
        this.ccmbSecAcc.setVisible(false);
        this.lbSecAcc.setVisible(false);
        this.ccmbMarket.setVisible(false);
        this.lbMarket.setVisible(false);
        this.ccmbPort.setVisible(true);
        this.lbPort.setVisible(true);
      }
      this.lstnSearch.invalidated(null);
    });
    // Selecting the first choice fires the listener above, which sets filterType and visibility;
    // lstnSearch then applies the filter.
    this.cmbFilter.getSelectionModel().select(0);
    
    this.lstnSearch.invalidated(null);
    
    // The guards are turned on last, so the checks made while building the lists did not run the
    // item and All listener bodies; portFalg, at least, starts false.
    this.accFalg = true;
    this.marketFalg = true;
    this.secAccFalg = true;
    this.portFalg = true;
  }
  
  protected boolean premise(CcsOrder order)
  {
    // Types 1, 2 and 4 pass an order when their id set holds "全部" or the order's matching id; for
    // example, under type 4 an order in portfolio P01 passes when portIds holds P01. Type 3 reads
    // the checked markets directly: any checked node with raw code "HALL" passes every order,
    // otherwise the raw market codes must match, and nothing checked fails all orders.
    if ("".equals(this.filterType)) {
      return true;
    }
    switch (this.filterType)
    {
    case "1": 
      if ((!this.accIds.contains("全部")) && (!this.accIds.contains(order.getInvestorId()))) {
        return false;
      }
      return true;
    case "2": 
      
      if ((!this.secIds.contains("全部")) && (!this.secIds.contains(order.getInverstorSecId()))) {
        return false;
      }
      return true;
    case "3": 
      
      List<MxNode> listMarket = this.ccmbMarket.getCheckModel().getCheckedItems();
      for (MxNode mxNode : listMarket) {
        if ("HALL".equals(mxNode.getRaw())) {
          return true;
        }
      }
      for (MxNode mktNode : listMarket) {
        if (mktNode.getRaw().equals(order.getInstrument().getMarket().getRaw())) {
          return true;
        }
      }
      return false;
    case "4": 
      
      if ((!this.portIds.contains("全部")) && (!this.portIds.contains(order.getPortfolioId()))) {
        return false;
      }
      return true;
    }
    return true;
  }
  
  protected void initFilterMarket()
  {
    // Node 0 of "hkwolun_market_query_code" is treated as the All entry; the listeners from index
    // 1 on keep it in step.
    MxNode marketNode = MxNodeFactory.createNew("hkwolun_market_query_code");
    this.ccmbMarket.getItems().addAll(marketNode.getNodes());
    this.ccmbMarket.getCheckModel().checkAll();
    final MxNode nodeAll = marketNode.getNodes().get(0);
    for (int i = 1; i < marketNode.getNodes().size(); i++) {
      // Unchecking any market clears All. Checking one when all items but one are checked also
      // checks All: with All, X and Y listed and X and Y checked, 3 - 2 = 1. The guard stops the
      // All listener from acting on that change.
      this.ccmbMarket.getItemBooleanProperty(i).addListener((ob, old, now) -> {
        if (this.marketFalg)
        {
          this.marketFalg = false;
          if ((!now.booleanValue()) && (this.ccmbMarket.getItemBooleanProperty(0).get()))
          {
            this.ccmbMarket.getItemBooleanProperty(0).set(false);
          }
          else if ((now.booleanValue()) && (this.ccmbMarket.getItems().size() - this.ccmbMarket.getCheckModel().getCheckedItems().size() == 1))
          {
            this.ccmbMarket.getItemBooleanProperty(0).set(true);
          }
          this.lstnSearch.invalidated(null);
          this.marketFalg = true;
        }
      });
    }
    // Checking or unchecking All itself checks or clears every item, under the same guard, so the
    // item listeners do not fight back.
    this.ccmbMarket.getItemBooleanProperty(0).addListener((ob, old, now) -> {
      if (now == null) {
        return;
      }
      if (this.marketFalg)
      {
        this.marketFalg = false;
        if (now.booleanValue()) {
          this.ccmbMarket.getCheckModel().checkAll();
        } else {
          this.ccmbMarket.getCheckModel().clearChecks();
        }
        this.lstnSearch.invalidated(null);
        this.marketFalg = true;
      }
    });
    // The label shows "全部" while the All node is checked; otherwise it shows the checked list's
    // text with its brackets cut, so "[X, Y]" becomes "X, Y".
    this.ccmbMarket.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
      List<MxNode> listItem = this.ccmbMarket.getCheckModel().getCheckedItems();
      String accStr = "全部";
      if (!listItem.contains(nodeAll)) {
        accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
      }
      this.lbMarket.setText(accStr);
      this.lbMarket.setTooltip(new Tooltip(this.lbMarket.getText()));
    });
    // Checked again so the label listener, which did not exist during the first checkAll, fills
    // the label.
    this.ccmbMarket.getCheckModel().checkAll();
  }
  
  protected void initFilterAcc()
  {
    // Investor ids are deduplicated through a HashSet, so their order in the list is not fixed.
    // "全部" goes first so index 0 is always the All entry.
    Set<String> listAccount = new HashSet();
    this.subAccMng.getFundAccounts().forEach(fund -> {
      listAccount.add(fund.getInvestId());
    });
    List<String> listAll = new LinkedList();
    listAll.add("全部");
    listAll.addAll(listAccount);
    this.ccmbAccnt.getItems().addAll(listAll);
    this.ccmbAccnt.getCheckModel().checkAll();
    for (int i = 1; i < listAll.size(); i++) {
      this.ccmbAccnt.getItemBooleanProperty(i).addListener((ob, old, now) -> {
        if (this.accFalg)
        {
          this.accFalg = false;
          if ((!now.booleanValue()) && (this.ccmbAccnt.getItemBooleanProperty(0).get()))
          {
            this.ccmbAccnt.getItemBooleanProperty(0).set(false);
          }
          else if ((now.booleanValue()) && (this.ccmbAccnt.getItems().size() - this.ccmbAccnt.getCheckModel().getCheckedItems().size() == 1))
          {
            this.ccmbAccnt.getItemBooleanProperty(0).set(true);
          }
          this.lstnSearch.invalidated(null);
          this.accFalg = true;
        }
      });
    }
    this.ccmbAccnt.getItemBooleanProperty(0).addListener((ob, old, now) -> {
      if (now == null) {
        return;
      }
      if (this.accFalg)
      {
        this.accFalg = false;
        if (now.booleanValue()) {
          this.ccmbAccnt.getCheckModel().checkAll();
        } else {
          this.ccmbAccnt.getCheckModel().clearChecks();
        }
        this.lstnSearch.invalidated(null);
        this.accFalg = true;
      }
    });
    // Rewrites the label and accIds from the checked items each time the checked list changes, so
    // premise reads the current choice.
    this.ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
      List<String> listItem = this.ccmbAccnt.getCheckModel().getCheckedItems();
      String accStr = "全部";
      if (!listItem.contains("全部")) {
        accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
      }
      this.lbAccnt.setText(accStr);
      this.lbAccnt.setTooltip(new Tooltip(this.lbAccnt.getText()));
      
      this.accIds.clear();
      for (String id : this.ccmbAccnt.getCheckModel().getCheckedItems()) {
        this.accIds.add(id);
      }
    });
    // Checked again so the listener above, added after the first checkAll, fills the label and
    // accIds.
    this.ccmbAccnt.getCheckModel().checkAll();
  }
  
  protected void initFilterPort()
  {
    List<String> listPort = new LinkedList();
    listPort.add("全部");
    // A portfolio is listed once, as id, "__", name, only if its account map holds at least one
    // CcsSubFundAccount key. A portfolio with no map is logged and skipped.
    this.subAccMng.getPortfolios().forEach(port -> {
      if (this.subAccMng.getMap(port) == null)
      {
        logger.error(new StringBuilder().append("投组下未缓存到二级资金账号").append(port.getId()).toString());
        return;
      }
      Set<CcsFundAccount> fundList = this.subAccMng.getMap(port).keySet();
      for (CcsFundAccount fund : fundList) {
        if ((fund instanceof CcsSubFundAccount))
        {
          listPort.add(new StringBuilder().append(port.getId()).append("__").append(port.getName()).toString());
          break;
        }
      }
    });
    this.ccmbPort.getItems().addAll(listPort);
    this.ccmbPort.getCheckModel().checkAll();
    for (int i = 1; i < listPort.size(); i++) {
      this.ccmbPort.getItemBooleanProperty(i).addListener((ob, old, now) -> {
        if (this.portFalg)
        {
          this.portFalg = false;
          if ((!now.booleanValue()) && (this.ccmbPort.getItemBooleanProperty(0).get()))
          {
            this.ccmbPort.getItemBooleanProperty(0).set(false);
          }
          else if ((now.booleanValue()) && (this.ccmbPort.getItems().size() - this.ccmbPort.getCheckModel().getCheckedItems().size() == 1))
          {
            this.ccmbPort.getItemBooleanProperty(0).set(true);
          }
          this.lstnSearch.invalidated(null);
          this.portFalg = true;
        }
      });
    }
    this.ccmbPort.getItemBooleanProperty(0).addListener((ob, old, now) -> {
      if (now == null) {
        return;
      }
      if (this.portFalg)
      {
        this.portFalg = false;
        if (now.booleanValue()) {
          this.ccmbPort.getCheckModel().checkAll();
        } else {
          this.ccmbPort.getCheckModel().clearChecks();
        }
        this.lstnSearch.invalidated(null);
        this.portFalg = true;
      }
    });
    this.ccmbPort.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
      List<String> listItem = this.ccmbPort.getCheckModel().getCheckedItems();
      String portStr = "全部";
      if (!listItem.contains("全部")) {
        portStr = listItem.toString().substring(1, listItem.toString().length() - 1);
      }
      this.lbPort.setText(portStr);
      this.lbPort.setTooltip(new Tooltip(this.lbPort.getText()));
      
      this.portIds.clear();
      for (String id : this.ccmbPort.getCheckModel().getCheckedItems()) {
        // Keeps the part before "__" as the id, so "P01__Alpha" gives "P01". "全部" has no separator
        // and is kept whole, which premise reads as pass-all.
        this.portIds.add(id.split("__")[0]);
      }
    });
    this.ccmbPort.getCheckModel().checkAll();
  }
  
  protected void initFilterSecAcc()
  {
    // Unlike the other lists, the label and secIds are filled by hand here, because the only
    // checkAll runs before the checked-items listener is attached.
    List<String> listSecAccnt = new LinkedList();
    listSecAccnt.add("全部");
    listSecAccnt.addAll(this.model.getInvestorSecIds());
    this.ccmbSecAcc.getItems().addAll(listSecAccnt);
    this.ccmbSecAcc.getCheckModel().checkAll();
    this.lbSecAcc.setText("全部");
    this.lbSecAcc.setTooltip(new Tooltip(this.lbSecAcc.getText()));
    this.secIds.clear();
    for (String secAccount : listSecAccnt) {
      this.secIds.add(secAccount);
    }
    for (int i = 1; i < listSecAccnt.size(); i++) {
      this.ccmbSecAcc.getItemBooleanProperty(i).addListener((ob, old, now) -> {
        if (this.secAccFalg)
        {
          this.secAccFalg = false;
          if ((!now.booleanValue()) && (this.ccmbSecAcc.getItemBooleanProperty(0).get()))
          {
            this.ccmbSecAcc.getItemBooleanProperty(0).set(false);
          }
          else if ((now.booleanValue()) && (this.ccmbSecAcc.getItems().size() - this.ccmbSecAcc.getCheckModel().getCheckedItems().size() == 1))
          {
            this.ccmbSecAcc.getItemBooleanProperty(0).set(true);
          }
          this.lstnSearch.invalidated(null);
          this.secAccFalg = true;
        }
      });
    }
    this.ccmbSecAcc.getItemBooleanProperty(0).addListener((ob, old, now) -> {
      if (now == null) {
        return;
      }
      if (this.secAccFalg)
      {
        this.secAccFalg = false;
        if (now.booleanValue()) {
          this.ccmbSecAcc.getCheckModel().checkAll();
        } else {
          this.ccmbSecAcc.getCheckModel().clearChecks();
        }
        this.lstnSearch.invalidated(null);
        this.secAccFalg = true;
      }
    });
    this.ccmbSecAcc.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
      List<String> listItem = this.ccmbSecAcc.getCheckModel().getCheckedItems();
      String accStr = "全部";
      if (!listItem.contains("全部")) {
        accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
      }
      this.lbSecAcc.setText(accStr);
      this.lbSecAcc.setTooltip(new Tooltip(this.lbSecAcc.getText()));
      
      this.secIds.clear();
      this.secIds.addAll(this.ccmbSecAcc.getCheckModel().getCheckedItems());
    });
  }
}
