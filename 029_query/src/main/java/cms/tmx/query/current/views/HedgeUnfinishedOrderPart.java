/*
 * Shows the unfinished orders kept by the injected model as a filtered, checkable table, and lets
 * the user re-submit the checked rows at a new price after a confirmation dialog. The model's
 * change property and the search field both rebuild obList through the predicate pd, and obList is
 * the table's item list. initialize wires listeners, loads data through refresh, and then sets the
 * model type through isPop. Selecting or clicking a row posts its contract to other parts over the
 * event service. order builds one entrust per checked row, shows them in HedgeOrderConfirmDialog,
 * copies the confirmed quantity and price back, and sends each order through the model.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.CtpContract;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.javafx.MxGroup;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.FutureCancelEntrust;
import cms.tmx.query.current.models.FutureCancelFactory;
import cms.tmx.query.current.models.HedgeUnfinishedOrderModel;
import cms.tmx.query.history.views.TypeCell;
import cms.tmx.query.utils.SideCell;
import cms.tmx.rights.IUiRightService;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IContractService;
import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HedgeUnfinishedOrderPart extends MxPart{

	private final static Logger logger = LogManager.getLogger(HedgeUnfinishedOrderPart.class);
	
	/**
	 * Static, so every instance shares it; the handler selects the rows whose parent id equals it,
	 * and an empty value leaves the selection untouched.
	 */
	public static String parentID = "";
	
	
	@FXML protected TableView<CtpOrder> tableCtpUnOrder;
	@FXML private TableColumn<CtpOrder, Boolean> selected;
	@FXML private TableColumn<CtpOrder, String> colParentId;
	@FXML private TableColumn<CtpOrder, String> colSource;
	@FXML private TableColumn<CtpOrder,  String> colContId;
	@FXML private TableColumn<CtpOrder,  String> colContName;
	@FXML private TableColumn<CtpOrder, MxNode> colMarket;
	@FXML private TableColumn<CtpOrder, MxNode> colSecSide;
	@FXML private TableColumn<CtpOrder, MxNode> colOC;
	@FXML private TableColumn<CtpOrder, MxNode> colSH;
	@FXML private TableColumn<CtpOrder, MxNode> colOrdStatus;
	@FXML private TableColumn<CtpOrder, String> colAccId;
	@FXML private TableColumn<CtpOrder, String> colSecAcc;
	@FXML private TableColumn<CtpOrder, Number> colUnfinishedQty;
	@FXML private TableColumn<CtpOrder, String> colInfo;
	@FXML private TableColumn<CtpOrder, String> colType;
	@FXML private TextField searchText;
	
	@FXML private ComboBox<MxNode>  cmbPriceTp;
	@FXML private Spinner<Double> spnPriceFlP;
	@FXML private Spinner<Double> spnPriceFlU;
	
	@FXML private Label labFloatU;
	@FXML private Button btnOrder;
	
	
	@Inject private HedgeUnfinishedOrderModel model;
	@Inject private MxAlert alert;
	@Inject private IRefDataMng refMng;
	
	@Inject private IUiRightService rightsModel;
	@Inject private UserPreOrderTips setTips;

	protected CheckBox checkBox = new CheckBox();
	
	@Inject private IContractService contractService;
	
	private MxGroup group=new MxGroup();
	
	
	/**
	 * Backs the table; only lstnModel and lstnSearch refill it, and only with rows that pass pd.
	 */
	private ObservableList<CtpOrder> obList = FxUtils.newList();
	
	public static final String TIP = "请选择要进行操作的记录";
	public static final String CONFIRM_CANCEL = "确认撤掉指定委托？委托编号 ";
	public static final String CANCEL_SELECTED = "确认撤掉已勾选委托？";
	public static final String REPLACE_SELECTED = "是否撤单重下？";
	@Inject private FutureCancelFactory cf;
	@Inject private MObjFactory of;
	@Inject private DialogFactory df;
	
	
	/**
	 * The event argument is never read, so initialize can call this with null to apply the current
	 * parentID once; multiple selection must already be on for several matching rows to stay
	 * selected.
	 */
	protected MEventHandler  handler = e->{
		if(parentID.isEmpty()) return ;
		tableCtpUnOrder.getSelectionModel().clearSelection();
		tableCtpUnOrder.getItems().forEach(item->{
			if(item.getParentId().equals(parentID))
			tableCtpUnOrder.getSelectionModel().select(item);
		});
	};
	
	
	/**
	 * Rows with zero or negative getCumQty are always hidden. The search text is upper-cased, and
	 * the id, symbol, user id and name are matched against it case-insensitively.
	 */
	private Predicate<CtpOrder> pd = en -> {
		if(en.getCumQty()<=0) {
			return false;
		}
		String text = searchText.getText().toUpperCase().trim();
		if (!en.getInstrument().getSecId().toUpperCase().contains(text) &&
				!en.getInstrument().getSymbol().toUpperCase().contains(text) &&
				!en.getUserId().toUpperCase().contains(text) && 
				!en.getUserName().toUpperCase().contains(text)) {
			return false;
		}
		return true;
	};
	
	/**
	 * Model changes are handled later on the FX thread through runLater; the view is then sorted
	 * newest first by order time, after which the table reapplies any column sort the user chose.
	 */
	private InvalidationListener lstnModel = ob -> Platform.runLater(() -> {
		obList.clear();
		for (CtpOrder e : model.getList()) {
			if (pd.test(e)) obList.add(e);
		}
		Collections.sort(obList,(o1,o2)->{
			return ((Order)o2).getOrdTime().compareTo(((Order)o1).getOrdTime());
		});
		tableCtpUnOrder.sort();
	});
	
	/**
	 * Runs directly on each keystroke and keeps the model's order, without the time sort that
	 * lstnModel applies.
	 */
	protected InvalidationListener lstnSearch = ob -> {
		obList.clear();
		for (CtpOrder e : model.getList()) {
			if (pd.test(e)) obList.add(e);
		}
	};
	
	
	@FXML
	public void initialize() {
		initValues();
		createTableView();
		bind();
		// Both listeners sit in fields, so the weak wrappers stay alive as long as this part does,
		// yet the model and text field do not keep the part reachable.
		searchText.textProperty().addListener(new WeakInvalidationListener(lstnSearch));
		model.changedProperty().addListener(new WeakInvalidationListener(lstnModel));
		// The header check box checks or unchecks only the rows currently visible in obList, not
		// hidden model rows.
		checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (obv,old,now) ->{
			synchronized(obList){
				obList.forEach(e->e.setSelected(now));
			}
		});
		refresh();
		checkRights();
		isPop();
		tableCtpUnOrder.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		es.subscribe("future.cross.order.select.changed",handler);
		handler.onEvent(null);
		tableCtpUnOrder.getSelectionModel().selectedItemProperty().addListener((ChangeListener<CtpOrder>) (ob,old,now) ->{
			// The code event is posted only when the grandparent node's id, with dashes turned
			// into dots, equals the literal shown.
			if(now != null && p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.future.part.unorder")){
				MEvent event = new MEvent();
				event.put("code", now.getSecId());
				es.postEvent(MxTopic.INPUT_CTP_FUTURE_TRADE, event);
			}
		});
		tableCtpUnOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event ->{
			CtpOrder order = tableCtpUnOrder.getSelectionModel().getSelectedItem();
			if(order == null) return;
			MEvent e = new MEvent();
	  		e.put(MxDict.SEC_CODE, order.getInstrument().getSecId());
	  		e.put(MxDict.SIDE_SELL, order.getSide().getRaw());
	  		es.postEvent(MxDict.INPUT_FUTURES_TRADE_MARKET, e);
		});
	}
	
	@PreDestroy
	private void close(){
		es.unSubscribe("future.cross.order.select.changed",handler);
	}
	
	/**
	 * Only the listed parent id maps to a right name; for any other parent an empty name is
	 * registered against the order button.
	 */
	private void checkRights() {
		String parentId = p.getParent().getParent().getId().toUpperCase();
		String order = "";
		switch(parentId) {
		case "CMS-TMX-FUTURES-PART-STRATEGY-UNFINISHED-HEDGE":
			order = "cms.tmx.futures.part.strategy.unfinished.hedge_order";
			break;
		default:
			break;
		}
		rightsModel.registerCheck(btnOrder, order);
	}
	
	/**
	 * setType is applied only for the listed parent id, while doSet runs in every case.
	 */
	protected void isPop() {
		String parentId = p.getParent().getParent().getId().toUpperCase();
		switch(parentId) {
		case "CMS-TMX-FUTURE-PART-UNORDER":
			model.setType("5","200005002");
			break;
		default:
			break;
		}
		model.doSet();
	}
	
	private void initValues() {
		// The label starts with the node's value, and the percent spinner is the one first shown
		// in the group.
		MxNode node = MxNodeFactory.create("price_adjust_unit", "1");
		labFloatU.textProperty().setValue(node.getValue());
		labFloatU.setOnMouseClicked(event -> changePriceUnit());
		 group.add(spnPriceFlU,spnPriceFlP).setVisible(spnPriceFlP);
		spnPriceFlU.getEditor().setText("0.000");
		spnPriceFlP.getEditor().setText("0.00");
		
		SpinnerUtils.arrowsStyle(spnPriceFlP);
		SpinnerUtils.arrowsStyle(spnPriceFlU);
		
		new DoubleSpinnerCtrl(false, 3, 3, 1000d).ctrl(spnPriceFlU);
		new DoubleSpinnerCtrl(false, 2, 2, 100d).ctrl(spnPriceFlP);

	}
	
	private void bind() {
		cmbPriceTp.setItems(model.getPriceType().getNodes());
		// The model's float value follows the percent spinner's editor text, and its unit follows
		// the label text, so toggling the label also changes the unit the model sees.
		model.priceFloatProperty().bindBidirectional(spnPriceFlP.getEditor().textProperty());
		model.floatUnitProperty().bindBidirectional(labFloatU.textProperty());
		cmbPriceTp.valueProperty().bindBidirectional(model.priceTypeProperty());
	}
	
	/**
	 * Toggles between "%" and "元": with "%" showing, a click sets "元" and shows the unit spinner,
	 * and the next click goes back; the two editors are passed to MxBindings in swapped order each
	 * time.
	 */
	private void changePriceUnit() {
		if("%".equals(labFloatU.getText())) {
			labFloatU.setText("元");
			group.setVisible(spnPriceFlU);
			MxBindings.bindBidirectional(model.priceFloatProperty(),spnPriceFlP.getEditor().textProperty(),spnPriceFlU.getEditor().textProperty());
		}else {
			labFloatU.setText("%");
			group.setVisible(spnPriceFlP);
			MxBindings.bindBidirectional(model.priceFloatProperty(),spnPriceFlU.getEditor().textProperty(),spnPriceFlP.getEditor().textProperty());
		}
	}
	
	private void createTableView() {
		
		TableUtils.isCheckBox(selected);
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());
		selected.setGraphic(checkBox);
		selected.setSortable(false);
		// Columns built with new Simple*Property hold a copy of the value at cell creation, so
		// later changes on the order are not observed; the instrument columns use the instrument's
		// own properties instead.
		colParentId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getAttachment()));
		
		colSource.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSource()));
		
		colContId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colContName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		
		colSecSide.setCellValueFactory(data -> new SimpleObjectProperty(data.getValue().getSide()));
		colSecSide.setCellFactory(cell -> new SideCell<CtpOrder>());
		
		colOC.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getOcFlag()));
		
		colSH.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getShFlag()));
		
		colOrdStatus.setCellValueFactory(data -> new SimpleObjectProperty(data.getValue().getOrdStatus()));
		
		// Shows getCumQty, the same value pd uses to hide rows with zero or less.
		colUnfinishedQty.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getCumQty()));

		colAccId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
		
		colSecAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));
		
		
		colInfo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getErrInfo()));
		colInfo.setCellFactory(column -> new TooltipTableCell<CtpOrder, String>() {
            @Override
            public String tooltip() {
            	// Empty rows get no tooltip; filled rows show the order's error text.
            	if (this.getTableRow().getItem() != null) {
            		return this.getValue().getErrInfo();
            	} else {
            		return null;
            	}
            }
        });
		
		colType.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExecType()));
		colType.setCellFactory(cell -> new TypeCell<>());
		tableCtpUnOrder.setItems(obList);
        tableCtpUnOrder.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableCtpUnOrder);
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableCtpUnOrder, 1,0);
	}
	
	@FXML
	public void exportExcel() {
		// A failed export is logged and its message shown in an error alert.
		try {
			ExcelUtils.writeExcel(tableCtpUnOrder, "未完成对冲查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常",e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
	
		}
	}
	
	@FXML
	private void refresh() {
		// A failed query is only logged; the table keeps its previous contents.
		try {
			model.query();
		} catch (MException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
	}
	
	@FXML
	private void order() {	
		
		// A filtered view of obList, so only checked rows that currently pass the search are sent.
		ObservableList<CtpOrder> list = (ObservableList<CtpOrder>) obList.filtered(p->p.isSelected());
		// alert.check shows the tip and returns false when the condition fails, which ends the
		// method before any dialog opens.
		if (!alert.check(!list.isEmpty(), Alert.AlertType.INFORMATION, TIP)) return;
		HedgeOrderConfirmDialog obj = of.create(HedgeOrderConfirmDialog.class);
		List<FutureCancelEntrust> enList = new LinkedList<>();
		
		model.queryMarketItem(list); //先查询市价行情
		for(CtpOrder or : list) {
			FutureCancelEntrust en = cf.createSingle(or.getExtAccntId(),or.getExtSecAccntId());
			en.setSec(or.getInstrument().getSecId());
			en.setSecName(or.getInstrument().getSymbol());
			en.setAcc(or.getInvestorId());
			en.setSecAcc(or.getInverstorSecId());
			en.setSecType(or.getInstrument().getSecType());
			en.setMarket(or.getInstrument().getMarket().getRaw());
			en.setOrderType(or.getOrdType());
			en.setOrderId(or.getOrderId());
			en.setQuantity(or.getCumQty());
			en.quantityCopy = or.getCumQty();
			en.setSide(or.getSide());
			// The price comes from the model and is also stored on the order as its new price; the
			// loop below later tests that value.
			en.setPrice(model.getNewPrice(or));
			or.setNewPrice(en.getPrice());
			en.setAmt(getAmt(or, or.getOcFlag().getRaw(), en.getPrice(),en.getQuantity()));
			en.setTip("".equals(or.getOrderId())?null:"委托编号："+or.getOrderId());
			// The order's client id is kept as the reference, so after the dialog each entrust can
			// be matched back to its order.
			en.setReference(or.getClOrdId());
			enList.add(en);
		}
		obj.setList(enList);
		obj.setDialogType("下单");
		MxDialog dialog = df.create(obj, "下单确认");
		if (dialog.launch() != ButtonType.OK) return;
		// After OK, the quantity and price each entrust holds are written onto the order with the
		// same reference; an order with no match keeps its old values.
		for(CtpOrder order:list) {
			for(FutureCancelEntrust entrust:enList){
				if(order.getClOrdId().equals(entrust.getReference())){
					order.setOrderQty((int)entrust.getQuantity());
					order.setPrice(entrust.getPrice());
					
				}
			}
		}
		
		if(list.size()<1) {
			alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法下单！");
			return;
		}
		int successed = 0;
		int failed = 0;
		// An order whose new price is zero or less counts as failed without reaching model.order;
		// for example, three checked rows with one zero price and two accepted sends give 2
		// succeeded and 1 failed.
		for(CtpOrder o : list) {
			try {
				if(o.getNewPrice()<=0) {
					throw new MException(999997,o.getSecId()+"动态行情为空, 对冲失败");
				}
				model.order(o);
				successed ++;
			} catch (MException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
				failed ++;
			}
		}
		// Under the same check pattern, the summary appears only when the tips setting returns
		// true.
		alert.check(!setTips.getCancelOrderTips(), Alert.AlertType.INFORMATION, "下单提交成功："+successed+"笔\n失败："+failed+"笔");
	
	}
	
	/**
	 * Multiplies price, quantity, underlying multiple, margin ratio and volume multiple, then
	 * rounds HALF_UP to the reference item's scale; for example, 4000 × 2 × 1 × 0.1 × 10 gives
	 * 8000.00 at scale 2. Returns 0 when no contract is found or the offset flag is none of the
	 * three handled values.
	 */
	private double getAmt(Order or, String offsetFlag, double price, long quantity) {
		//计算预估金额
		CtpRefItem refItem = (CtpRefItem) refMng.getItem(or.getInstrument().getMarket().getRaw(),or.getInstrument().getSecId());
		CtpContract con = contractService.getContract("FUTURES",or.getInstrument().getMarket().getRaw(),or.getInstrument().getSecId(), or.getBrokerId(), or.getInvestorId());
		if(con == null) return 0.00;
		if( "79".equals(offsetFlag) ) {//开仓，买按多头、卖按空头保证金率
			// new BigDecimal(double) keeps the full binary value of each factor, such as 0.1, and
			// setScale removes the excess digits; a side raw of "2" selects the short ratio.
			BigDecimal amt = new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(new BigDecimal(con.getUnderlyingMultiple().doubleValue())).multiply(new BigDecimal("2".equals(or.getSide().getRaw()) ? con.getShortMarginRatio() : con.getLongMarginRatio())).multiply(new BigDecimal(con.getVolumeMultiple().doubleValue())).setScale(refItem.getScale(), RoundingMode.HALF_UP);
			return amt.doubleValue();
		} else if( "67".equals(offsetFlag) || "84".equals(offsetFlag)) {//平仓，按空头保证金率
			BigDecimal amt = new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(new BigDecimal(con.getUnderlyingMultiple().doubleValue())).multiply(new BigDecimal(con.getShortMarginRatio())).multiply(new BigDecimal(con.getVolumeMultiple().doubleValue())).setScale(refItem.getScale(), RoundingMode.HALF_UP);
			return amt.doubleValue();
		}
		return 0.00;
	}
}
