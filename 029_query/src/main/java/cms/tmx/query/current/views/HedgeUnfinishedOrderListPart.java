/*
 * Controller for a JavaFX table of unfinished hedge orders, where checked rows can be marked as
 * hedged or re-sent as orders. When the model signals a change, the model listener copies the
 * model's list on the FX thread, filters it with the search predicate, sorts it and loads it into
 * the list that backs the table. The search box refilters from the model list. Both batch actions
 * build confirmation entries priced by the model and with a margin from getAmt, launch a dialog,
 * then submit row by row. Editing a price cell and leaving it sends a single order.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.TableUtils;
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
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.FutureCancelEntrust;
import cms.tmx.query.current.models.FutureCancelFactory;
import cms.tmx.query.current.models.HedgeUnfinishedOrderListModel;
import cms.tmx.query.history.views.TypeCell;
import cms.tmx.query.utils.SideCell;
import cms.tmx.rights.IUiRightService;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IContractService;
import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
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

public class HedgeUnfinishedOrderListPart extends MxPart {
	private static final Logger logger = LogManager.getLogger(HedgeUnfinishedOrderListPart.class); // 打印日志
	/**
	 * Read by handler to reselect rows whose parent id matches. It is static, so every instance of
	 * this part shares it, and an empty value makes handler do nothing.
	 */
	public static String parentID = "";/* 新建窗口或分屏后的父容器ID */


	@FXML protected TableView<CtpOrder> tableCtpUnOrder;
	@FXML private TableColumn<CtpOrder, Boolean> selected;
	@FXML private TableColumn<CtpOrder, String> colParentId;
	@FXML private TableColumn<CtpOrder, String> colSource;
	@FXML private TableColumn<CtpOrder, String> colContId;
	@FXML private TableColumn<CtpOrder, String> colContName;
	@FXML private TableColumn<CtpOrder, MxNode> colMarket;
	@FXML private TableColumn<CtpOrder, MxNode> colSecSide;
	@FXML private TableColumn<CtpOrder, MxNode> colOC;
	@FXML private TableColumn<CtpOrder, MxNode> colSH;
	@FXML private TableColumn<CtpOrder, MxNode> colOrdStatus;
	@FXML private TableColumn<CtpOrder, String> colAccId;
	@FXML private TableColumn<CtpOrder, String> colSecAcc;
	@FXML private TableColumn<CtpOrder, Number> colUnfinishedQty;
	@FXML private TableColumn<CtpOrder, Number> colPrice;
	@FXML private TableColumn<CtpOrder, String> colInfo;
	@FXML private TableColumn<CtpOrder, String> colType;
	@FXML private TextField searchText;
	@FXML private ComboBox<MxNode> cmbPriceTp;
	@FXML private Spinner<Double> spnPriceFlP;
	@FXML private Spinner<Double> spnPriceFlU;
	@FXML private Label labFloatU;
	@FXML private Button btnOrder;
	/**
	 * Enabled after a mouse click on the table only if at least one row is checked.
	 */
	@FXML protected MenuItem miHedged;

	@Inject private HedgeUnfinishedOrderListModel model;
	@Inject private MxAlert alert;
	@Inject private IRefDataMng refMng;
	@Inject private IUiRightService rightsModel;
	@Inject private UserPreOrderTips setTips;
	/**
	 * Used as the header graphic of the selected column, and toggling it sets the selected flag on
	 * every row currently in the table.
	 */
	protected CheckBox checkBox = new CheckBox();/* 全选的 */

	@Inject private IContractService contractService;

	private MxGroup group = new MxGroup();
	/**
	 * Backs the table items. lstnModel and lstnSearch replace its contents from the model list.
	 */
	private MxList<CtpOrder> mxList = new MxList<>(); // 未完成对冲单的实体

	public static final String TIP = "请选择要进行操作的记录";
	@Inject private FutureCancelFactory cf;
	@Inject private MObjFactory of;
	@Inject private DialogFactory df;
	/**
	 * Clears the table selection and selects every row whose parent id equals parentID. It runs on
	 * the subscribed event and once during initialize.
	 */
	protected MEventHandler handler = e -> {
		if (parentID.isEmpty()) return;
		tableCtpUnOrder.getSelectionModel().clearSelection();
		tableCtpUnOrder.getItems().forEach(item ->{
			if (item.getParentId().equals(parentID)){
				tableCtpUnOrder.getSelectionModel().select(item);
			}
		});
	};

	/**
	 * Keeps a row only if its cumulative quantity is positive and the trimmed, upper-cased search
	 * text occurs in its security id, symbol, user id or user name. For example, text "ab" matches
	 * security id "XAB1". An empty search matches every row with a positive quantity, because
	 * contains("") is true.
	 */
	private Predicate<CtpOrder> pd = en -> {

		if (en.getCumQty() <= 0)
			return false;
		String text = searchText.getText().toUpperCase().trim();
		if (!(en.getInstrument().getSecId().toUpperCase().contains(text)
				|| en.getInstrument().getSymbol().toUpperCase().contains(text)
				|| en.getUserId().toUpperCase().contains(text) || en.getUserName().toUpperCase().contains(text))) {
			return false;
		}
		return true;
	};
	/**
	 * Works on the FX thread via runLater. It copies the model list inside a lock on that list so
	 * the copy is consistent, then filters it into mxList.
	 */
	private InvalidationListener lstnModel = ob -> {
		Platform.runLater(() -> {
			synchronized (model.getList()) {
				List<CtpOrder> newList = new ArrayList<>();
				newList.addAll(model.getList());
				mxList.update(newList, pd);
			}
			// The default order is by lower-cased security id. tableCtpUnOrder.sort() then
			// reapplies any column sort the user chose, and refresh redraws the cells.
			Collections.sort(mxList.getList(), (o1, o2) -> o1.getSecId().toLowerCase().compareTo(o2.getSecId().toLowerCase()));
			tableCtpUnOrder.sort();
			tableCtpUnOrder.refresh();
		});
	};
	/**
	 * Filters straight from the live model list, without the copy, lock or default sort used by
	 * lstnModel.
	 */
	protected InvalidationListener lstnSearch = ob -> {
		mxList.filter(model.getList(), pd);
	};

	/**
	 * bind runs after initValues. bindBidirectional first copies the argument's value into the
	 * property it is called on, so the model's float and unit properties start from the editor and
	 * label texts set there. The two listeners are registered as weak wrappers, and the fields
	 * holding them keep them alive as long as this part lives.
	 */
	@FXML
	public void initialize() {
		initValues();
		createTableView();
		bind();

		// 增加搜索事件
		searchText.textProperty().addListener(new WeakInvalidationListener(lstnSearch));

		// 绑定数据
		model.changedProperty().addListener(new WeakInvalidationListener(lstnModel));

		// 全选
		checkBox.selectedProperty().addListener((obv, old, now) -> tableCtpUnOrder.getItems().forEach(item -> { item.setSelected(now); }));
		// Queries the model. The resulting change notification reaches lstnModel, which fills the
		// table.
		refresh();
		// 控制按钮权限
		checkRights();

		isPop();

		// 设置多选
		tableCtpUnOrder.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		// 选中联动事件
		es.subscribe("future.cross.order.select.changed", handler);
		// 默认主动触发一下数据回显
		handler.onEvent(null);

		// 监听选中，支持可与现货股指交易面板通信
		tableCtpUnOrder.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			// Posts the selected security id only when the grandparent container id, with hyphens
			// turned into dots, equals "cms.tmx.future.part.unorder".
			if(now != null && p.getParent().getParent().getId().replaceAll("-",".").equals("cms.tmx.future.part.unorder")){
				MEvent event = new MEvent();
				event.put("code", now.getSecId());
				es.postEvent(MxTopic.INPUT_CTP_FUTURE_TRADE, event);
			}
		});

		// Runs on every click. It first recomputes whether miHedged is enabled, then, if a row is
		// selected, posts its security id and raw side value.
		tableCtpUnOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
			// 判断置为已对冲是否可用
			miHedged.setDisable(true);
			tableCtpUnOrder.getItems().forEach(item -> {
				if(item.isSelected()){
					miHedged.setDisable(false);
				}
			});
			CtpOrder order = tableCtpUnOrder.getSelectionModel().getSelectedItem();
			if (order == null) return;

			MEvent event = new MEvent();
			event.put(MxDict.SEC_CODE, order.getInstrument().getSecId());
			event.put(MxDict.SIDE_SELL, order.getSide().getRaw());

			es.postEvent(MxDict.INPUT_FUTURES_TRADE_MARKET, event);

		});

	}

	@PreDestroy
	private void close(){
		// Stops the handler from receiving selection events after this part is destroyed.
		es.unSubscribe("future.cross.order.select.changed", handler);
	}

	private void checkRights() {
		// Only the strategy hedge-list container maps to a right key. Any other container id
		// registers btnOrder with an empty key.
		String parentId = p.getParent().getParent().getId().toUpperCase();
		String order = "";

		switch (parentId) {

			case "CMS-TMX-FUTURES-PART-STRATEGY-UNFINISHED-HEDGE_LIST":
				order = "cms.tmx.futures.part.strategy.unfinished.hedge_list_order";
				break;
		}
		rightsModel.registerCheck(btnOrder,order);
	}

	protected void isPop() {
		// Only the unorder container sets a type filter on the model, and doSet is called in every
		// case.
		String parentId = p.getParent().getParent().getId().toUpperCase();

		switch (parentId) {

			case "CMS-TMX-FUTURE-PART-UNORDER":
				model.setType("5", "200005002");
				break;
		}
		model.doSet();
	}

	private void initValues() {
		// The label starts with the value of the first adjust unit node. changePriceUnit then
		// toggles it between "%" and "元".
		MxNode node = MxNodeFactory.create("price_adjust_unit", "1");
		labFloatU.textProperty().setValue(node.getValue());
		labFloatU.setOnMouseClicked(event -> changePriceUnit());

		// Both spinners share one group so that only one is visible at a time, and the percent
		// spinner spnPriceFlP is shown first.
		group.add(spnPriceFlU, spnPriceFlP).setVisible(spnPriceFlP);

		spnPriceFlU.getEditor().setText("0.000");
		spnPriceFlP.getEditor().setText("0.00");

		SpinnerUtils.arrowsStyle(spnPriceFlP);
		SpinnerUtils.arrowsStyle(spnPriceFlU);

		// The two spinners get different controllers: the unit spinner shows three decimals and
		// the percent spinner two, matching the initial texts "0.000" and "0.00".
		new DoubleSpinnerCtrl(false, 3, 3, 1000.).ctrl(spnPriceFlU);
		new DoubleSpinnerCtrl(false, 2, 2, 100.).ctrl(spnPriceFlP);
	}

	private void bind() {
		// The combo box takes the model's current price type, because bindBidirectional is called
		// on the combo's property with the model's property as argument.
		cmbPriceTp.setItems(model.getPriceType().getNodes());
		model.priceFloatProperty().bindBidirectional(spnPriceFlP.getEditor().textProperty());
		model.floatUnitProperty().bindBidirectional(labFloatU.textProperty());
		cmbPriceTp.valueProperty().bindBidirectional(model.priceTypeProperty());
	}

	/**
	 * When the label is "%", a click sets "元", shows spnPriceFlU and rebinds the model's price
	 * float from the percent editor to the unit editor. Otherwise the reverse happens. The label
	 * is bound to the model's unit, so the model follows each toggle.
	 */
	private void changePriceUnit() {
		if ("%".equals(labFloatU.getText())) {
			labFloatU.setText("元");
			group.setVisible(spnPriceFlU);
			MxBindings.bindBidirectional(model.priceFloatProperty(), spnPriceFlP.getEditor().textProperty(),
					spnPriceFlU.getEditor().textProperty());
		} else {
			labFloatU.setText("%");
			group.setVisible(spnPriceFlP);
			MxBindings.bindBidirectional(model.priceFloatProperty(), spnPriceFlU.getEditor().textProperty(),
					spnPriceFlP.getEditor().textProperty());
		}
	}

	private void createTableView() {
		TableUtils.isCheckBox(selected);
		selected.setCellValueFactory(data -> {
			return data.getValue().selectedProperty();
		});
		selected.setGraphic(checkBox);
		selected.setSortable(false);
		// Most columns wrap a getter in a new property, so they show the value at the time the
		// cell was built. Only the selected flag and the instrument columns track their source
		// properties.
		colParentId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getAttachment()));
		colSource.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSource()));
		colContId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colContName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		colSecSide.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getSide()));
		colSecSide.setCellFactory(cell -> {
			return new SideCell<>();
		});
		colOC.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getOcFlag()));
		colSH.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getShFlag()));
		colOrdStatus.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getOrdStatus()));
		// The unfinished column shows the cumulative quantity, the same value pd requires to be
		// positive.
		colUnfinishedQty.setCellValueFactory(
				data -> new SimpleIntegerProperty(data.getValue().getCumQty()));
		colPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPrice()));
		colAccId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
		colSecAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));
		colInfo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getErrInfo()));
		colInfo.setCellFactory(data -> new HedgeUnfinishedOrderListPartErrInfoCell(this));
		colType.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getExecType()));
		colType.setCellFactory(cell -> {return new TypeCell<CtpOrder>();});
		// 导入委托价格输入框，失去焦点直接下单
		colPrice.setCellFactory(t -> {return new PriceTableCell();});
		tableCtpUnOrder.setItems(mxList.getList());
		tableCtpUnOrder.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableCtpUnOrder);
	}

	@FXML public void copy() { TableUtils.copyContentWithHead(tableCtpUnOrder, 1, 0); }

	@FXML
	public void hedged() {
		// A filtered view of mxList, so it changes if the table contents are replaced while the
		// dialog is open.
		ObservableList<CtpOrder> list = mxList.getList().filtered(p -> p.isSelected());
		if (!alert.check(!list.isEmpty(), AlertType.INFORMATION, TIP))
			return;

		HedgeListConfirmDialog obj = of.create(HedgeListConfirmDialog.class);
		List<FutureCancelEntrust> enList = new LinkedList<>();
		// Called before the loop, ahead of each getNewPrice call.
		model.queryMarketItem(list);
		for (CtpOrder or : list) {

			FutureCancelEntrust en = cf.createSingle(or.getExtAccntId(), or.getExtSecAccntId());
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
			// 设置对冲价格
			en.setPrice(model.getNewPrice(or));
			// The price is also stored on the row. The check before hedging reads this stored
			// value, not the price edited in the dialog.
			or.setNewPrice(en.getPrice());
			en.setAmt(getAmt(or, or.getOcFlag().getRaw(), en.getPrice(), en.getQuantity()));
			// The tip is null when the order id is an empty string.
			en.setTip("".equals(or.getOrderId()) ? null : "委托编号：" + or.getOrderId());
			en.setReference(or.getClOrdId());

			enList.add(en);
		}

		obj.setList(enList);
		obj.setDialogType("下单");
		MxDialog dialog = df.create(obj,"置为已对冲确认");
		ButtonType type = dialog.launch();
		if (type != ButtonType.OK) {
			return;
		}

		// Copies the quantity and price possibly edited in the dialog back onto each row, matching
		// rows to entries by client order id stored as the entry reference.
		for (CtpOrder order : list) {
			for (FutureCancelEntrust entrust : enList) {
				if (order.getClOrdId().equals(entrust.getReference())) {
					order.setOrderQty((int)entrust.getQuantity());
					order.setPrice(entrust.getPrice());

				}
			}
		}
		if (list.size() < 1) {
			alert.alert(AlertType.WARNING, "订单状态已改变，无法提交！" );
			return;
		}

		int successed = 0;
		int failed = 0;
		// A row whose stored new price is zero or negative is counted as a failure without calling
		// the model. Each failure is logged and the loop goes on, so one failure does not stop the
		// rest.
		for (CtpOrder o : list) {
			try {
				if (o.getNewPrice() <= 0) {
					throw new MException(999997, o.getSecId() + "动态行情为空, 对冲失败");
				}
				model.hedge(o); // 设为已对冲
				successed++;
			} catch (MException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
				failed++;
			}
		}
		// Queried again so the table reflects the rows marked as hedged.
		refresh();
		alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
				"置为已对冲提交成功：" + successed + "笔\n" + "失败：" + failed + "笔");
	}

	@FXML
	public void exportExcel() {
		// Any failure of the export is logged and shown in an error alert.
		try {
			ExcelUtils.writeExcel(tableCtpUnOrder, "未完成对冲单查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	@FXML
	private void refresh() {
		// Query errors are only logged, so a failed refresh leaves the table as it was.
		try {
			model.query();
		} catch (MException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
	}

	@FXML
	private void order() {
		ObservableList<CtpOrder> list = mxList.getList().filtered(p -> p.isSelected());
		if (!alert.check(!list.isEmpty(), AlertType.INFORMATION, TIP))
			return;

		HedgeOrderListConfirmDialog obj = of.create(HedgeOrderListConfirmDialog.class);
		List<FutureCancelEntrust> enList = new LinkedList<>();
		model.queryMarketItem(list);
		for (CtpOrder or : list) {

			FutureCancelEntrust en = cf.createSingle(or.getExtAccntId(), or.getExtSecAccntId());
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
			en.setPrice(model.getNewPrice(or));
			or.setNewPrice(en.getPrice());
			en.setAmt(getAmt(or, or.getOcFlag().getRaw(), en.getPrice(), en.getQuantity()));
			en.setTip("".equals(or.getOrderId()) ? null : "委托编号：" + or.getOrderId());
			en.setReference(or.getClOrdId());

			enList.add(en);
		}

		obj.setList(enList);
		obj.setDialogType("下单");
		MxDialog dialog = df.create(obj,"下单确认");
		ButtonType type = dialog.launch();
		if (type != ButtonType.OK) {
			return;
		}

		for (CtpOrder order : list) {
			for (FutureCancelEntrust entrust : enList) {
				if (order.getClOrdId().equals(entrust.getReference())) {
					order.setOrderQty((int)entrust.getQuantity());
					order.setPrice(entrust.getPrice());
				}
			}
		}
		if (list.size() < 1) {
			alert.alert(AlertType.WARNING, "订单状态已改变，无法下单！" );
			return;
		}

		int successed = 0;
		int failed = 0;
		for (CtpOrder o : list) {
			try {
				if (o.getNewPrice() <= 0) {
					throw new MException(999997, o.getSecId() + "动态行情为空, 对冲失败");
				}
				model.order(o);
				successed++;
			} catch (MException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
				failed++;
			}
		}

		alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
				"下单提交成功：" + successed + "笔\n" + "失败：" + failed + "笔");
	}

	/**
	 * 计算保证金
	 */
	private double getAmt(Order or, String offsetFlag, double price, long quantity) {
		// Fetched before the contract check. Its scale sets the rounding of the result.
		CtpRefItem refItem = (CtpRefItem) refMng.getItem(or.getInstrument().getMarket().getRaw(), or.getInstrument().getSecId());
		// Without a contract the margin is 0, and the confirmation entry then shows that amount.
		CtpContract con = contractService.getContract("FUTURES", or.getInstrument().getMarket().getRaw(), or.getInstrument().getSecId(),
				or.getBrokerId(), or.getInvestorId());
		if (con == null) {
			return 0.;
		}

		// Offset flag 79 uses the long margin ratio for a buy and the short one for a sell, flags 67
		// and 84 use the short one, and any other flag gives 0. Example: price 4000, quantity 2,
		// both multiples 1, ratio 0.1 gives 800, rounded half-up to the item's scale.
		if ("79".equals(offsetFlag)) {
			// Margin is price times quantity times underlying multiple times ratio times volume
			// multiple. A raw side value of "2" selects the short ratio and any other side the
			// long one.
			BigDecimal amt = new BigDecimal(price).multiply(new BigDecimal(quantity))
					.multiply(new BigDecimal((con.getUnderlyingMultiple()).doubleValue()))
					.multiply(new BigDecimal("2".equals(or.getSide().getRaw()) ? con.getShortMarginRatio() : con.getLongMarginRatio()))
					.multiply(new BigDecimal(con.getVolumeMultiple().doubleValue()))
					.setScale(refItem.getScale(), RoundingMode.HALF_UP);
			return amt.doubleValue();
		} else if ("67".equals(offsetFlag) || "84".equals(offsetFlag)) {
			BigDecimal amt = new BigDecimal(price).multiply(new BigDecimal(quantity))
					.multiply(new BigDecimal((con.getUnderlyingMultiple()).doubleValue()))
					.multiply(new BigDecimal(con.getShortMarginRatio()))
					.multiply(new BigDecimal(con.getVolumeMultiple().doubleValue()))
					.setScale(refItem.getScale(), RoundingMode.HALF_UP);
			return amt.doubleValue();
		}
		return 0.;
	}

	/**
	 * Snapshots the row when editing starts and compares it with the row when focus leaves. An
	 * order is sent only if the price changed. While editing, it keeps the model's static
	 * isEditting flag set, and the flag is cleared on every exit path of loseFocus.
	 */
	private class Edit extends EditTableCell<CtpOrder> {
		protected CtpOrder beforeModify = new CtpOrder();

		Edit() {
			super(3);
			setFormat("%.3f");
		}

		@Override
		public void startEdit() {
			super.startEdit();
			getTextField().getText();
			HedgeUnfinishedOrderListModel.isEditting.set(true);
			beforeModify.update(getTableRow().getItem());
		}

		protected boolean modified(CtpOrder order) {
			// The comparison is an exact double comparison. For example, 3500.000 before and
			// 3500.000 after sends nothing, while 3501.000 sends an order.
			if (beforeModify.getPrice() != order.getPrice()) {
				return true;
			}
			return false;
		}

		@Override
		protected void loseFocus() {
			super.loseFocus();
			CtpOrder orderRow = getTableRow().getItem();
			// The row's order quantity is set to its unfinished quantity before the copy, so the
			// submitted order covers the whole remaining amount.
			orderRow.setOrderQty(orderRow.getCumQty());

			CtpOrder order = new CtpOrder();
			// A copy is submitted, so what the model does to the order does not touch the table
			// row directly.
			order.update(orderRow);
			if (!modified(order)) {
				HedgeUnfinishedOrderListModel.isEditting.set(false);
				return;
			}
			try {
				model.order(order);
				HedgeUnfinishedOrderListModel.isEditting.set(false);
				// After a successful order, the alert and the refresh are deferred to a later FX
				// pulse. After a failure, both run at once and an error alert is shown.
				Platform.runLater(() -> {
					alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION, "下单提交成功!");
					refresh();
				});
			} catch (MException e) {
				HedgeUnfinishedOrderListModel.isEditting.set(false);
				e.printStackTrace();
				logger.error(e.getMessage());
				refresh();
				alert.alert(AlertType.ERROR, e.getMessage());
			}
		}
	}

	/**
	 * Price column cell that writes each displayed value back into its row and submits an order
	 * when a changed price loses focus.
	 */
	private class PriceTableCell extends Edit {
		PriceTableCell() {
			super();
			setFormat("%.3f");
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			// Empty cells and cells not yet attached to a row with an item are left as the
			// superclass drew them.
			if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
				CtpOrder order = getTableRow().getItem();
				order.setPrice(item.doubleValue());
				// Replaces the text set by the superclass with String.valueOf of the price, so
				// 3500.5 is shown as "3500.5".
				setText(String.valueOf((order.getPrice())));
			}
		}
	}
}
