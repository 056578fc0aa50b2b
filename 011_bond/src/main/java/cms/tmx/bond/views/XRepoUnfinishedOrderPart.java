/*
 * Lists the model's unfinished orders, keeping only those whose status allows cancelling and that
 * match three search fields, newest first. The user can cancel the checked orders or every listed
 * order, after confirming in a dialog built from the orders, and can export the table to Excel or
 * copy it. On a model change, refreshList copies the model list under its lock on the calling
 * thread, then rebuilds and re-sorts mxList on the FX thread. A search edit re-filters mxList
 * straight from the model list while holding the same lock. preDestroy removes the listeners added
 * in initialize.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XRepoUnfinishedOrderModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MObjFactory;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.utils.RespResult;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.views.CcsCancelConfirmDialog;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XRepoUnfinishedOrderPart extends MxPart {
	private final Logger logger = LogManager.getLogger(XBondUnfinishedOrderPart.class);
	@FXML private TableView<Order> tableXBondUnfinished;
	@FXML private TableColumn<Order, String> ordCategory;
	@FXML private TableColumn<Order, MxNode> settlType;//结算速度
	@FXML private TableColumn<Order, MxNode> side;//方向
	@FXML private TableColumn<Order, Number> orderQty;//委托数量
	@FXML private TableColumn<Order, Number> cumQty;//成交数量
	@FXML private TableColumn<Order, Number> leavesQty;//剩余数量
	@FXML private TableColumn<Order, String> errInfo;//错误信息
	@FXML private CheckBox cbxAll;//全选
	@FXML private TextField searchText;//左查询
	@FXML protected TextField searchTextStrategy;// 策略查询
	@FXML protected TextField searchTextTrader;// 交易员
	@FXML private Button btnAllOrderCancel;//一拖到底撤单操作
	@Inject private XRepoUnfinishedOrderModel model;
	@Inject private MxAlert alert;
	@Inject private MObjFactory of;
	@Inject private DialogFactory df;
	@Inject
	protected CcsCancelFactory ccf;
	@Inject private UserPreOrderTips setTips;


	/**
	 * Backing list of the table: createTableView passes mxList.getList() to setItems, so filtering
	 * and updates here change the rows directly.
	 */
	protected MxList<Order> mxList = new MxList<>();

	//左过滤条件
	private Predicate<Order> pd= t -> {
		//左过滤
		String text = searchText.getText().trim().toUpperCase();
		String code = t.getInstrument().getSecurityId().toUpperCase();
		String name = t.getInstrument().getSymbol().toUpperCase();
		String orderId = t.getOrderId();
		// Orders whose status is outside SingleOrder.CAN_CANCEL_STATUS are dropped before any
		// search text is checked, so non-cancellable orders never show however the fields are set.
		if (!SingleOrder.CAN_CANCEL_STATUS.contains(t.getOrdStatus().getValue())) {
			//只保留可撤单状态的订单
			return false;
		}
		boolean bTxt = code.contains(text) || orderId.contains(text)||name.contains(text);
		String txtStrategy = searchTextStrategy.getText().trim().toUpperCase();
		// The strategy filter matches either the exec mode id, converted to text, or the source.
		// With no exec mode, sourceId stays empty and only source is tested.
		String sourceId = "";
		if (t.getExecMode() != null) {
			sourceId = String.valueOf(t.getExecMode().getEmId()).toUpperCase();
		}
		String source = t.getSource().trim().toUpperCase();// 策略名称
		boolean bStrategy = sourceId.contains(txtStrategy) || source.contains(txtStrategy);
		String txtTrader = searchTextTrader.getText().trim().toUpperCase();
		String traderId = t.getTraderId().toUpperCase();
		boolean bTrader = traderId.contains(txtTrader);
		if  (!bTxt||!bStrategy||!bTrader) {
			return false;
		}
		return true;
	};

	private InvalidationListener lstnModel = ob -> refreshList();

	//过滤方法
	private InvalidationListener lstnSearch = ob -> {
		synchronized (model.getList()) {
			mxList.filter(model.getList(),pd);
		}
		tableXBondUnfinished.refresh();
	};


	/**
	 * 刷新表格
	 * */
	protected void refreshList() {
		// The snapshot is taken before runLater, so the FX task works on its own copy and never on
		// the model's list.
		List<Order> newList = new ArrayList<>();
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		Platform.runLater(() -> {
			mxList.update(newList,pd);
			// Newest first: an order at 10:05 sorts above one at 10:00, because o2 is compared
			// with o1.
			mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
			tableXBondUnfinished.refresh();
		});
	}

	@FXML
	private void initialize() {
		long start = System.currentTimeMillis();
		//左查询
		searchText.textProperty().addListener(lstnSearch);
		searchTextStrategy.textProperty().addListener(lstnSearch);
		searchTextTrader.textProperty().addListener(lstnSearch);
		//刷新
		model.changedProperty().addListener(lstnModel);
		//创建表格
		createTableView();
		refresh();
		//全选
		cbxAll.selectedProperty().addListener((obv,old,now) -> {synchronized (mxList.getList()) {							mxList.getList().forEach(e -> e.setSelected(now));}});
		System.err.println(new StringBuilder().append("order part init").append(System.currentTimeMillis() - start).toString());
	}

	@PreDestroy
	protected void preDestroy() {
		searchText.textProperty().removeListener(lstnSearch);
		searchTextStrategy.textProperty().removeListener(lstnSearch);
		searchTextTrader.textProperty().removeListener(lstnSearch);
		model.changedProperty().removeListener(lstnModel);
	}

	/**
	 * 撤单
	 */
	@FXML
	private void orderCancel() {
		// filtered() gives a live view of the checked rows, not a copy, so its content can change
		// while the confirmation dialog is open.
		ObservableList<Order> list = (ObservableList<Order>) mxList.getList().filtered(p -> p.isSelected());
		if (!alert.check(!list.isEmpty(), AlertType.WARNING, "请选择要进行操作的记录")) {
			return;
		}
		// createDialog returns true when the user did not confirm, so the request is dropped.
		if (createDialog(list, "撤单确认")) {return;}
		// Checked again after the dialog, because a model refresh during the dialog can empty the
		// live selection view.
		if(list.size() < 1){
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		}
		RespResult result = model.orderCancel(list);
		// The alert type is error if any cancel in the batch failed, and information otherwise.
		Alert.AlertType aType = result.hasFailed()?AlertType.ERROR:AlertType.INFORMATION;
		alert.check(!setTips.getOrderTips(), aType, result.getDesc("撤单提交"));
	}

	/**
	 * 一拖到底撤单
	 */
	@FXML
	private void allOrderCancel() {
		// Uses every order now listed, that is, every order that passes the filter, whether
		// checked or not.
		ObservableList<Order> list = mxList.getList();
		if (!alert.check(!list.isEmpty(), AlertType.WARNING, "请选择要进行操作的记录")) {
			return;
		}
		if (createDialog(list, "撤单确认")) {return;}
		if(list.size() < 1){
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		}
		RespResult result = model.orderCancel(list);
		Alert.AlertType aType = result.hasFailed()?AlertType.ERROR:AlertType.INFORMATION;
		alert.check(!setTips.getOrderTips(), aType, result.getDesc("撤单提交"));
	}

	/**
	 * 弹窗信息确定
	 * */
	private boolean createDialog(List<Order> list, String dialogName) {
		// Builds one confirmation entry per order. Quantity is the unfilled remainder, truncated
		// to long, and amount is quantity × price. Example: orderQty 1000, cumQty 300 and price
		// 100.5 give quantity 700 and amount 70350.
		CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<>();
		for (Order or : list) {
			CcsCancelEntrust en = ccf.createCcsSingle("","");
			en.setSec(or.getInstrument().getSecurityId());
			en.setSecName(or.getInstrument().getSymbol());
			en.setAcc(or.getInvestorId());
			en.setSecAcc(or.getInvestorSecId());
			en.setSecType(or.getInstrument().getSecurityType());
			en.setMarket(or.getInstrument().getMarket());
			en.setOrderType(Integer.valueOf(or.getOrdType().getValue()));
			en.setSide(new MxNode().load("side",or.getSide().getValue()));
			// No tip is set when the order id is empty.
			en.setTip("".equals(or.getOrderId())?null:new StringBuilder().append("委托编号：").append(or.getOrderId()).toString());
			en.setQuantity((long) (or.getOrderQty()-or.getCumQty()));
			en.setPrice(or.getPrice());
			en.setAmt(en.getQuantity() * en.getPrice());
			enList.add(en);
		}
		obj.setList(enList);
		obj.setDialogType("撤单");
		MxDialog dialog = df.create(obj, dialogName);
		// Any result other than OK, including closing the dialog, counts as not confirmed.
		if (dialog.launch() != ButtonType.OK) {
			return true;
		}
		return false;
	}

	/**
	 * 表格初始化
	 * */
	private void createTableView() {
		//init cell value handler
		TableUtils.initValueFactory(tableXBondUnfinished);
		//配置结算速度
		settlType.setCellValueFactory(cell -> {
			// With no settlement type the raw key stays "2"; otherwise the enum's ordinal, as
			// text, is looked up in the "settl_type" dictionary.
			String raw = "2";
			if (cell.getValue().getSettlType()!= null) {
				raw = String.valueOf(cell.getValue().getSettlType().ordinal());
			}
			return new SimpleObjectProperty<>(new MxNode().load("settl_type",raw));
		});
		//配置方向
		side.setCellValueFactory(cell -> new SimpleObjectProperty(new MxNode().load("side",cell.getValue().getSide().getValue())));
		//配置数量
		orderQty.setCellFactory(column -> new DoubleTableCell(1));
		cumQty.setCellFactory(column -> new DoubleTableCell(1));
		leavesQty.setCellFactory(column -> new DoubleTableCell(1));
		//配置错误信息
		errInfo.setCellFactory(column -> new TooltipTableCell<Order,String>(){
			//悬浮显示详细信息
			@Override
			public String tooltip() {
				// The tooltip shows the row's error info; empty rows have no value and get no
				// tooltip.
				return getValue() == null ?  null : getValue().getErrInfo();
			}
		});
		tableXBondUnfinished.setPlaceholder(new Label());
		mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
		tableXBondUnfinished.setItems(mxList.getList());
	}

	/**
	 * 刷新方法
	 * */
	@FXML
	private void refresh() {
		model.query();
	}

	/**
	 * excel导出方法
	 * */
	@FXML
	public void exportExcel() {
		try {
			// Export failures are logged and also shown to the user as an error alert instead of
			// being thrown.
			ExcelUtils.writeExcel(tableXBondUnfinished,"未完成订单管理",1,tableXBondUnfinished.getColumns().size() - 1);
		} catch (Exception e) {
			logger.error("导出EXCEL异常",e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}


	/**
	 *复制
	 */
	@FXML
	protected void copy() {
		TableUtils.copyContentWithHead(tableXBondUnfinished,1, 0);
	}

}
