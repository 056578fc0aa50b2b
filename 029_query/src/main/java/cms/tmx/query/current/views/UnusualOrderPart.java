/*
 * Shows a JavaFX table of orders from an injected order model and lets the user cancel selected
 * orders, or a single order, after a confirmation dialog. A query dimension picks between accounts
 * and portfolios, and the items checked in that dimension decide which fund or sub-fund accounts
 * the model queries on refresh. When the model's changed property fires, the part copies the model
 * list, rebuilds the visible list through the filter predicate on the FX thread, and sorts it
 * newest first by order time. initialize sets up values, columns, listeners and the first query,
 * in that order, and close detaches the same listener instances.
 */
package cms.tmx.query.current.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.models.portfolio.UnusualOrderModel;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.SortType;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class UnusualOrderPart extends MxPart {
	private static final Logger logger = LogManager.getLogger(UnusualOrderPart.class);
	@FXML
	protected TableView<CcsOrder> tableUnOrder;
	@FXML
	protected TableColumn<CcsOrder, Boolean> selected;
	@FXML
	private TableColumn<CcsOrder, String> colSecId;
	@FXML
	private TableColumn<CcsOrder, String> colSecName;
	@FXML
	private TableColumn<CcsOrder, MxNode> colSecSide;
	@FXML
	private TableColumn<CcsOrder, String> colOrdTime;
	@FXML
	private TableColumn<CcsOrder, MxNode> colOrdStatus;
	@FXML
	private TableColumn<CcsOrder, MxNode> colMarket;
	@FXML
	private TableColumn<CcsOrder, String> colUnit;
	@FXML
	private TableColumn<CcsOrder, String> colOrderId;
	@FXML
	private TableColumn<CcsOrder, String> colAccId;
	@FXML
	private TableColumn<CcsOrder, String> colSecAcc;
	@FXML
	private TableColumn<CcsOrder, Number> colPrice;
	@FXML
	private TableColumn<CcsOrder, Number> colOrderQty;
	@FXML
	private TableColumn<CcsOrder, Number> colOrderAmt;
	@FXML
	private TableColumn<CcsOrder, Number> colFrozenAmt;
	@FXML
	private TableColumn<CcsOrder, Number> colDoneVol;
	@FXML
	private TableColumn<CcsOrder, Number> colPercent;
	@FXML
	private TableColumn<CcsOrder, Number> colAvgPrice;
	@FXML
	private TableColumn<CcsOrder, String> colBaseId;
	@FXML
	private TableColumn<CcsOrder, String> colType;
	@FXML
	private TableColumn<CcsOrder, String> colInfo;
	@FXML
	private TableColumn<CcsOrder, String> colUser;
	@FXML
	protected TableColumn<CcsOrder, String> colReference;
	@FXML
	private TableColumn<CcsOrder, Label> colCancel;
	@FXML
	protected TextField searchText;
	@FXML
	protected CheckBox cbxShowAll;
	@FXML
	private ComboBox<MxNode> btnDimension;
	@FXML
	private CheckComboBox<Account> ccmbAccnt;
	@FXML
	private CheckComboBox<Portfolio> ccmbPort;
	@FXML
	private Label lbAccnt;
	@FXML
	private Label lbPort;
	@FXML
	private GridPane gridDimen;
	@FXML
	private GridPane gridAcct;
	@FXML
	private GridPane gridPort;
	@Inject
	private IAccountService accntService;
	@Inject
	private IBaseApi iba;
	@Inject
	private PortfolioAccountModel subAccMng;
	@Inject
	private IFundAccountService fundService;
	@Inject
	protected UnusualOrderModel orderModel;
	@Inject
	private IRefDataMng refMng;
	@Inject
	protected MxAlert alert;
	@Inject
	protected MObjFactory of;
	@Inject
	protected IUiRightService rightsModel;
	public static final String PRICE_ADJUST_UNIT = "price_adjust_unit";
	public static final String PRICE_ADJUST_UNIT_PERCENT = "1";
	public static final String TIP = "请选择要进行操作的记录";
	/**
	 * Backing list for the table: createTableView sets its inner list as the table items, so every
	 * update or filter done through mxList shows directly in the table.
	 */
	protected MxList<CcsOrder> mxList = new MxList<>();
	@Inject
	private UserPreOrderTips setTips;
	/**
	 * Header checkbox placed as the graphic of the selected column; toggling it runs lstnCheckBox
	 * over the visible rows.
	 */
	protected CheckBox checkBox = new CheckBox();
	/**
	 * Row filter used by every rebuild. A row must first pass premise, then match the trimmed
	 * search text as a substring of security id, symbol, order id, user id or user name, or pass
	 * extend. An empty search matches every row that passes premise, because contains("") is true.
	 * For example, the text "600" keeps an order whose security id is "600000".
	 */
	protected Predicate<CcsOrder> pd = en -> {
		String text = searchText.getText().trim();
		if (!premise(en)) {
			return false;
		} else if (en.getInstrument().getSecId().contains(text)) {
			return true;
		} else if (en.getInstrument().getSymbol().contains(text)) {
			return true;
		} else if (en.getOrderId().contains(text)) {
			return true;
		} else if (en.getUserId().contains(text)) {
			return true;
		} else if (en.getUserName().contains(text)) {
			return true;
		} else if (extend(en)) {
			return true;
		} else {
			return false;
		}
	};
	/**
	 * Renders an account as "investorId-name", or as the name alone when the investor id is empty,
	 * which is how the select-all placeholder shows. fromString returns null, so this converter is
	 * only used for display.
	 */
	private StringConverter<Account> converter = new StringConverter<Account>() {
		@Override
		public String toString(Account accnt) {
			if (accnt.getInvestorId().isEmpty()) {
				return accnt.getName();
			}
			return new StringBuilder().append(accnt.getInvestorId()).append("-").append(accnt.getName()).toString();
		}

		@Override
		public Account fromString(String string) {
			return null;
		}

	};
	/**
	 * Does nothing while the part is hidden; onVisit calls it with null to catch up. The model
	 * list is copied while holding that list's lock, so the copy is not taken in the middle of a
	 * change. The rebuild, the descending sort on the order-time string and the table re-sort are
	 * then deferred to the FX thread with Platform.runLater.
	 */
	protected InvalidationListener lstnModel = ob -> {
		if (!isVisible()) {
			return;
		}
		List<CcsOrder> newList = Collections.synchronizedList(new ArrayList<>());
		synchronized (orderModel.getList()) {
			newList.addAll(orderModel.getList());
		}
		Platform.runLater(() -> {
			mxList.update(newList, pd);
			Collections.sort(mxList.getList(), (o1, o2) -> {
				return o2.getOrdTime().compareTo(o1.getOrdTime());
			});
			tableUnOrder.sort();
			tableUnOrder.refresh();
		});
	};
	/**
	 * Re-filters on every change of the search text, reading the model list under its lock. Unlike
	 * lstnModel, it has no visibility check and runs on the calling thread.
	 */
	protected InvalidationListener lstnSearch = ob -> {
		synchronized (orderModel.getList()) {
			mxList.filter(orderModel.getList(), pd);
		}

	};
	/**
	 * Selectable rows take the header checkbox's new value, and rows that cannot be selected are
	 * forced to false, so a header toggle leaves them out of a batch cancel.
	 */
	protected ChangeListener<Boolean> lstnCheckBox = (obv, old, now) -> {
		synchronized (mxList.getList()) {
			mxList.getList().forEach(e -> {
				if (e.isCanSelect()) {
					e.setSelected(now);
				} else {
					e.setSelected(false);
				}
			});
		}
	};
	/**
	 * Re-filters when show-all is toggled, because premise reads cbxShowAll on every test.
	 */
	protected ChangeListener<Boolean> lstnCheckShowBox = (obv, old, now) -> {
		synchronized (orderModel.getList()) {
			mxList.filter(orderModel.getList(), pd);
		}
	};
	/**
	 * Raw value of the chosen dimension node, read on each refresh; "1" selects the account branch
	 * in rebuildPagi, and any other value selects the portfolio branch.
	 */
	private String dimension;
	@Inject
	protected CcsCancelFactory ccf;
	@Inject
	protected DialogFactory df;
	@Inject
	private LoadPartModel load;

	@FXML
	public void initialize() {
		// Order matters: initValue sets the dimension value and fills the account label, which
		// refresh reads. createTableView binds the table before listeners begin filling the list.
		initValue();
		createTableView();
		listener();
		refresh();
		/**
		 * 点击订单时，若位于固收未完成订单视图，则发送债券交易输入事件
		 */
		this.tableUnOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, (event) -> {
			// A click that leaves no row selected, such as a click on empty space, has nothing to
			// send.
			CcsOrder order = this.tableUnOrder.getSelectionModel().getSelectedItem();
			if (order == null) {
				return;
			}
			// The grandparent container's id, with dashes replaced by dots, is compared with a
			// fixed id. Only on a match is an INPUT_BOND_TRADE event posted with the security code
			// and raw market value.
			boolean isBond = "cms.tmx.bond.part.unfinishedorder"
					.equals(this.p.getParent().getParent().getId().replaceAll("-", "."));
			if (isBond) {
				MEvent e = new MEvent();
				e.put(MxDict.SEC_CODE, order.getSecId());
				e.put(MxDict.T_MARKET, order.getInstrument().getMarket().getRaw());
				this.es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
			}
		});
	}

	/**
	 * close removes these exact listener objects, so the listener fields must keep referring to
	 * the same instances for removal to work.
	 */
	protected void listener() {
		searchText.textProperty().addListener(lstnSearch);
		orderModel.changedProperty().addListener(lstnModel);
		checkBox.selectedProperty().addListener(lstnCheckBox);
		cbxShowAll.selectedProperty().addListener(lstnCheckShowBox);
	}

	@PreDestroy
	protected void close() {
		// Called before the part is destroyed, so the long-lived model no longer calls back into
		// this part.
		orderModel.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
		checkBox.selectedProperty().removeListener(lstnCheckBox);
		cbxShowAll.selectedProperty().removeListener(lstnCheckShowBox);
	}

	/**
	 * Dimension choices come from the node factory folder "query_dimension". The selection
	 * listener swaps gridDimen's content: a raw value of "1" shows the account grid, and any other
	 * value shows the portfolio grid.
	 */
	private void initValue() {
		String folder = "query_dimension";
		MxNode node = MxNodeFactory.create(folder, "1");
		btnDimension.setItems(node.getNodes());

		gridDimen.getChildren().clear();
		btnDimension.getSelectionModel().selectedItemProperty().addListener((ChangeListener<MxNode>) (ob, old, now) -> {
			if (now.getRaw().equals("1")) {
				gridDimen.getChildren().setAll(gridAcct);
			} else {
				gridDimen.getChildren().setAll(gridPort);
			}
		});
		// The listener is registered before this setValue, so the first value already fills the
		// cleared gridDimen.
		btnDimension.setValue(node);
		initCheckBoxAcc();
		initCheckBoxPort();

	}

	/**
	 * 初始化CheckBox-账户
	 */
	private void initCheckBoxAcc() {
		List<Account> listAcc;
		try {
			listAcc = accntService.getAccountListByPost(iba.getPostId());
			Account account = new Account();
			account.setInvestorId("");
			account.setName("全选");
			ccmbAccnt.getItems().add(account);
			for (Account acc : listAcc) {
				if (!acc.isExternalAsset()) {
					ccmbAccnt.getItems().add(acc);
				}
			}
			ccmbAccnt.setConverter(converter);

		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
		}
		CheckComboBoxModel<Account> checkComboBoxModel = new CheckComboBoxModel<Account>(ccmbAccnt);
		checkComboBoxModel.init();
		ccmbAccnt.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
			ObservableList<Account> checkedItems = ccmbAccnt.getCheckModel().getCheckedItems();
			List<String> checkedIds = FxUtils.newList();
			for (Account account : checkedItems) {
				if (!account.getInvestorId().isEmpty()) {
					checkedIds.add(account.getInvestorId());
				}
			}
			// The list's toString without its brackets gives a comma-separated label. For example,
			// checked ids [A1, B2] give "[A1, B2]", which becomes "A1, B2"; an empty list gives
			// "[]", which becomes "". The placeholder's empty id is skipped.
			String accStr = checkedIds.toString();
			lbAccnt.setText(accStr.substring(1, accStr.length() - 1));
			lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
		});
		// Checking all fires the listener, so the label starts with every investor id; rebuildPagi
		// reads this label text, not the check model.
		ccmbAccnt.getCheckModel().checkAll();
	}

	/**
	 * 初始化CheckBox-组合
	 */
	private void initCheckBoxPort() {
		List<Portfolio> listPort = subAccMng.getPortfolios();
		Portfolio portfolio = new Portfolio();
		portfolio.setId("");
		portfolio.setName("全选");
		ccmbPort.getItems().add(portfolio);
		ccmbPort.getItems().addAll(listPort);
		CheckComboBoxModel<Portfolio> checkComboBoxModel = new CheckComboBoxModel<Portfolio>(ccmbPort);
		checkComboBoxModel.init();
		ccmbPort.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
			ObservableList<Portfolio> checkedItems = ccmbPort.getCheckModel().getCheckedItems();
			List<String> listAcc = FxUtils.newList();
			for (Portfolio account : checkedItems) {
				if (!account.getId().isEmpty()) {
					listAcc.add(account.getName());
				}
			}
			String accStr = listAcc.toString();
			lbPort.setText(accStr.substring(1, accStr.length() - 1));
			lbPort.setTooltip(new Tooltip(lbPort.getText()));
		});
		ccmbPort.getCheckModel().checkAll();
	}

	/**
	 * Pushes the current selection into the order model and returns whether there is anything to
	 * query. In the portfolio dimension, it collects the CcsSubFundAccount keys of each checked
	 * real portfolio's map, skipping the placeholder and portfolios with no map. In the account
	 * dimension, it keeps fund accounts in market group "CCS" whose investId appears as a
	 * substring of the account label text; for example, label "A1, B2" keeps investId "B2".
	 */
	private boolean rebuildPagi() {
		List<FundAccount> fundAcc = new LinkedList<>();
		List<CcsSubFundAccount> subFund = new LinkedList<>();
		if (!dimension.equals("1")) {
			CcsSubFundAccount subFundAccnt;
			for (Portfolio portfolio : ccmbPort.getCheckModel().getCheckedItems()) {
				if (portfolio.getId().isEmpty()) {
					continue;
				}
				if (subAccMng.getMap(portfolio) == null) {
					continue;
				}
				for (CcsFundAccount fundAccnt : subAccMng.getMap(portfolio).keySet()) {
					if (fundAccnt instanceof CcsSubFundAccount) {
						subFundAccnt = CcsSubFundAccount.class.cast(fundAccnt);
						subFund.add(subFundAccnt);
					}
				}
			}
			// The model receives the collected list even when it is empty, before the empty check
			// returns false.
			orderModel.setSubList(subFund);
			if (subFund.isEmpty()) {
				return false;
			}
		} else {
			fundService.getAllFundAccountList().forEach(item -> {
				if (lbAccnt.getText().contains(item.getInvestId())) {
					if ("CCS".equals(item.getMarketGrp())) {
						fundAcc.add(item);
					}
				}
			});
			orderModel.setExtList(fundAcc);
			if (fundAcc.isEmpty()) {
				return false;
			}
		}
		// Re-checks the lists as stored in the model, read back through its getters.
		if ("1".equals(dimension)) {
			if (orderModel.getExtList().isEmpty()) {
				return false;
			}
		} else if (orderModel.getSubList().isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Hides orders that cannot be selected unless show-all is ticked; pd applies this test before
	 * any text matching.
	 */
	protected boolean premise(CcsOrder or) {
		if (!cbxShowAll.isSelected() && !or.isCanSelect()) {
			return false;
		}
		return true;
	}

	/**
	 * The listener ignores its argument, so passing null is enough to force a rebuild when the
	 * part becomes visible.
	 */
	public void onVisit() {
		lstnModel.invalidated(null);
	}

	/**
	 * 创建TableView表格
	 */
	protected void createTableView() {
		selected.setGraphic(checkBox);
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());

		selected.setCellFactory(
				new Callback<TableColumn<CcsOrder, Boolean>, TableCell<CcsOrder, Boolean>>() {
					@Override
					public TableCell<CcsOrder, Boolean> call(TableColumn<CcsOrder, Boolean> param) {
						return new MxCheckBoxTableCellIns();
					}
				});
		selected.setSortable(false);

		/* 设置可编辑性 */
		selected.getTableView().setEditable(true);
		colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());

		colSecSide.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getSide()));
		colSecSide.setCellFactory(cell -> new SideCell());

		colPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPrice()));
		colPrice.setCellFactory(column -> new PriceCell());

		colOrderQty.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getOrderQty()));
		colOrderQty.setCellFactory(cell -> new NumberTableCell());

		colOrderAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getOrderAmt()));
		colOrderAmt.setCellFactory(column -> new PriceCell());

		colFrozenAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getFrozenMargin()));
		colFrozenAmt.setCellFactory(column -> new PriceCell());

		colDoneVol.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getCumQty()));
		colDoneVol.setCellFactory(cell -> new NumberTableCell());

		colPercent.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getDonePercent()));
		colPercent.setCellFactory(column -> new DoubleTableCell());

		colAvgPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getAvgPx()));
		colAvgPrice.setCellFactory(column -> new AvgPriceCell());

		colType.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTypeDesc()));
		colBaseId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getBaseId()));
		colOrdTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTime()));
		colOrdStatus.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getOrdStatus()));
		colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		colUnit.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUnit()));
		colOrderId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrderId()));
		colAccId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
		colSecAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));

		colInfo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getErrInfo()));
		colInfo.setCellFactory(column -> new UnusualOrderPartErrInfoCell(this));
		colUser.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUserId()));
		colReference.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getReference()));
		colCancel.setCellValueFactory(data -> deleteBasket(data));
		tableUnOrder.setItems(mxList.getList());
		tableUnOrder.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableUnOrder);
		colOrdTime.setSortType(SortType.DESCENDING);
		tableUnOrder.getSortOrder().add(colOrdTime);
	}

	/**
	 * 手工撤单
	 */
	private ReadOnlyObjectWrapper<Label> deleteBasket(CellDataFeatures<CcsOrder, Label> basketData) {
		Label delBskBtn = new Label();
		delBskBtn.setText("手工撤单");
		delBskBtn.setStyle("-fx-cursor:hand;");
		delBskBtn.getStyleClass().add("text-blue");
		CcsOrder order = CcsOrder.class.cast(basketData.getValue());
		if (!order.isCanSelect()) {
			delBskBtn.setDisable(true);
		}
		delBskBtn.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				orderCancelOne(order);
			}
		});
		return new ReadOnlyObjectWrapper<>(delBskBtn);
	}

	/**
	 * 单笔撤单粗略用法。
	 */
	protected void orderCancelOne(CcsOrder order) {
		ObservableList<CcsOrder> list = FxUtils.newList();
		list.add(order);
		if (list.size() < 1) {
			return;
		} else if (createDialog(list, "撤单确认", false)) {
			return;
		}
		MEvent event = orderModel.cancel(list);
		alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
				"撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n" + "失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
	}

	/**
	 * 将表格内容连同表头复制为文本。
	 */
	@FXML
	public void copy() {
		// Copies the table together with its header row.
		TableUtils.copyContentWithHead(tableUnOrder, 1, 0);
	}

	/**
	 * 将列表输出为Excel文件。
	 */
	@FXML
	public void exportExcel() {
		try {
			// Any exception from writing the file is logged and shown as an error alert rather
			// than propagated.
			ExcelUtils.writeExcel(tableUnOrder, "异常订单处理", 1, tableUnOrder.getColumns().size() - 1);
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	/* 刷新 */
	@FXML
	protected void refresh() {
		// The dimension is read from the combo box each time, so a change takes effect at the next
		// refresh. No query runs when rebuildPagi finds no accounts.
		this.dimension = this.btnDimension.getValue().getRaw();
		if (!rebuildPagi()) {
			return;
		}
		this.orderModel.setDimension(this.dimension);
		this.orderModel.query();
	}

	/**
	 * 批量撤单，选中为true的所有订单.
	 */
	@FXML
	protected void orderCancel() {
		// Takes a filtered view of the visible list, so only rows that pass the current filter and
		// are ticked are cancelled.
		ObservableList<CcsOrder> list = mxList.getList().filtered(p -> p.isSelected());
		ordersCancel(list, "撤单确认", false);
	}

	protected void ordersCancel(List<CcsOrder> list, String dialogName, boolean isDiskless) {
		// An empty list shows the select-a-record tip as an error and stops. A dialog that is not
		// confirmed also stops.
		if (!alert.check(!list.isEmpty(), AlertType.ERROR, TIP)) {
			return;
		} else if (createDialog(list, dialogName, isDiskless)) {
			return;
		} else if (list.size() < 1) {
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		}
		MEvent event = orderModel.cancel(list);
		alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
				"撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n" + "失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
	}

	/**
	 * Returns true when the dialog closes with anything but OK, so callers treat true as abort.
	 * Each order becomes one entrust with the remaining quantity (orderQty minus cumQty) and the
	 * amount quantity times price, multiplied by 10 for BOND on XSHG. For example, 100 remaining
	 * at 101.5 gives 101500 for an XSHG bond and 10150 otherwise. The tip is left null when the
	 * order id is empty, and the reference is copied only when it is non-empty.
	 */
	private boolean createDialog(List<CcsOrder> list, String dialogName, boolean isDiskless) {
		CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<>();
		for (CcsOrder or : list) {
			CcsCancelEntrust en = ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
			en.setSec(or.getInstrument().getSecId());
			en.setOrderId(or.getOrderId());
			if (!StringUtils.isEmpty(or.getReference())) {
				en.setReference(or.getReference());
			}
			en.setSecName(or.getInstrument().getSymbol());
			en.setAcc(or.getInvestorId());
			en.setSecAcc(or.getInverstorSecId());
			en.setSecType(or.getInstrument().getSecType());
			en.setMarket(or.getInstrument().getMarket().getRaw());
			en.setOrderType(or.getOrdType());
			en.setSide(or.getSide());
			en.setTip("".equals(or.getOrderId()) ? null : "委托编号：" + or.getOrderId());
			en.setQuantity(or.getOrderQty() - or.getCumQty());
			en.setPrice(or.getPrice());
			if ("XSHG".equals(or.getInstrument().getMarket().getRaw())) {
				if ("BOND".equals(or.getInstrument().getSecType())) {
					en.setAmt(en.getQuantity() * en.getPrice() * 10);
				} else {
					en.setAmt(en.getQuantity() * en.getPrice());
				}
			} else {
				en.setAmt(en.getQuantity() * en.getPrice());
			}
			en.setPortfolioName(or.getPortfolioName());
			enList.add(en);
		}
		obj.setList(enList);
		obj.setDialogType("撤单");
		obj.setIsDiskless(isDiskless);
		MxDialog dialog = df.create(obj, dialogName);
		ButtonType bt = dialog.launch();
		if (bt != ButtonType.OK) {
			return true;
		}
		return false;
	}

	/**
	 * Puts modified entrusts before unmodified ones. Collections.sort is stable, so entries within
	 * each group keep their order; for example, [plain A, modified B, plain C] becomes [B, A, C].
	 */
	private void sort(List<CcsCancelEntrust> enList) {
		Collections.sort(enList, new Comparator<CcsCancelEntrust>() {

			@Override
			public int compare(CcsCancelEntrust o1, CcsCancelEntrust o2) {
				if (o2.isIsModified() && !o1.isIsModified()) {
					return 1;
				} else if (o1.isIsModified() && !o2.isIsModified()) {
					return -1;
				}
				return 0;
			}
		});
	}

	// 为扩展数据源做的验证方法。
	public boolean extend(CcsOrder en) {
		return false;
	}

	/**
	 * 找不到当前类的FXML时，使用父类同名的FXML。
	 */
	@Override
	protected URL getFXMLLocation() {
		// The fallback name is resolved relative to the package of the injected LoadPartModel's
		// class, using the superclass's simple name.
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = load.getClass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

	/**
	 * Reaches CheckBoxTableCell's private checkBox field by reflection. A "mselected" entry in the
	 * checkbox properties ensures the row pseudo-class listener is added once per checkbox even
	 * when cells are reused. The cell's disable state is bound to the row order's canSelect, and
	 * any reflection error is printed and ignored.
	 */
	private class MxCheckBoxTableCellIns extends CheckBoxTableCell<CcsOrder, Boolean> {
		private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");
		private CheckBox checkbox;

		@Override
		public void updateItem(Boolean item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				try {
					Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					this.checkbox = (CheckBox) field.get(this);
					if (this.checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
						this.checkbox.selectedProperty().addListener((obv, o, n) -> {
							getTableRow().pseudoClassStateChanged(MXSELECTED, n);
						});
					}
					// Until the cell is attached to a row that holds an order, there is no order
					// to bind to, so the binding waits for a later update.
					if (getTableRow() == null || getTableRow().getItem() == null) {
						return;
					}
					CcsOrder ins = CcsOrder.class.cast(getTableRow().getItem());
					disableProperty().bind(ins.canSelectProperty().not());
					getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				setText(null);
				setGraphic(null);
			}
		}
	}

	/**
	 * Formats the value with the instrument's scale from reference data, looked up by security
	 * type, raw market and security id. The scale starts at 3, which is used when no reference
	 * item has been found.
	 */
	private class PriceCell extends DoubleTableCell<CcsOrder> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				CcsOrder order = CcsOrder.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(order.getInstrument().getSecType(),
						order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
				if (refItem != null) {
					scale = refItem.getScale();
				}
				this.setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Uses one more decimal place than the instrument's reference scale, so a reference scale of 2
	 * formats the average price with 3.
	 */
	private class AvgPriceCell extends DoubleTableCell<CcsOrder> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				CcsOrder order = CcsOrder.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(order.getInstrument().getSecType(),
						order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
				if (refItem != null) {
					scale = refItem.getScale() + 1;
				}
				this.setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Reuses a single label per cell. The raw side is parsed as an integer: 49, 71 and 201 get the
	 * rise style, and every other value, including one that fails to parse into those three, gets
	 * the fall style.
	 */
	private class SideCell extends TableCell<CcsOrder, MxNode> {
		private Label label = new Label();

		private SideCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(MxNode value, boolean empty) {
			if (empty) {
				setGraphic(null);
			} else {
				int side = StringUtils.parseInt(value.getRaw());
				label.setText(value.getValue());
				switch (side) {
				case 49:
				case 71:
				case 201:
					CssUtils.makeRise(label);
					break;
				default:
					CssUtils.makeFall(label);
					break;
				}
				setGraphic(label);
			}
		}
	}
}
