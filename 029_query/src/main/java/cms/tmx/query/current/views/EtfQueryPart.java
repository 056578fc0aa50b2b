/*
 * Shows ETF market-making cross orders in a filterable, sortable table, with cancelling and a
 * context menu for copy, refresh and Excel export. initialize registers listModel on the manager's
 * change property and starts an async query; each change copies the manager's order list into
 * mList through the search predicate and re-sorts it. Cancelling runs a status check, an optional
 * confirmation dialog, then one cancel request per order, and the results are summed up in
 * returnList. The same path is used for a double-clicked row and for the rows ticked with the
 * checkboxes. close removes the listener again.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.MxCheckBoxTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CrossOrder;
import cms.tmx.entity.trade.EtfStrategy;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.mng.EtfManualMng;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.models.EtfRefreshModel;
import cms.tmx.rights.IUiRightService;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ETF做市单查询
 */
public class EtfQueryPart extends MxPart {

	@FXML
	private TableView<CrossOrder> tableCOrder;

	@Inject
	private MObjFactory of;

	@FXML
	private TableColumn<CrossOrder, Boolean> checkBoxCol;

	@FXML
	TableColumn<CrossOrder, String> id;

	@FXML
	// 策略编号
	TableColumn<CrossOrder, String> source;

	@FXML
	TableColumn<CrossOrder, String> ordTime;

	@FXML
	TableColumn<CrossOrder, String> code;

	@FXML
	TableColumn<CrossOrder, String> instName;

	@FXML
	TableColumn<CrossOrder, String> user;

	@FXML
	TableColumn<CrossOrder, Number> ordStatus;

	@FXML
	TableColumn<CrossOrder, String> secAccntId;

	@FXML
	TableColumn<CrossOrder, String> legStatus;

	@FXML
	TableColumn<CrossOrder, String> accntId;

	@FXML
	private TableColumn<CrossOrder, Boolean> selected;

	/**
	 * Backing list of the table; createCrossTable binds it with setItems, and both listeners
	 * refill it from the manager's order list.
	 */
	private MxList<CrossOrder> mList = new MxList<>();

	@Inject
	private EtfManualMng etfMng;
	@Inject
	private EtfRefreshModel refreshMng;

	@FXML
	private Button btnRefresh;
	@FXML
	private Button btnCancel;

	@Inject
	private MxAlert alert;

	/**
	 * Reused holder for the single double-clicked order, so the list-based checks can serve one
	 * row; it is cleared on every double-click.
	 */
	private ObservableList<CrossOrder> selectList = FxUtils.newList();

	@FXML
	private TextField txtSearch;

	private static final int CLICKNUM = 2;

	@Inject
	private ExecutorService exe;

	@Inject
	private UserPreOrderTips setTips;

	@Inject
	protected IUiRightService rightsModel;

	/**
	 * One entry per order processed in the last cancel run: true when the cancel call returned 1,
	 * false otherwise; it is used only to count the summary.
	 */
	private ObservableList<Boolean> returnList = FxUtils.newList();

	private static final Logger logger = LogManager.getLogger(EtfQueryPart.class);
	/**
	 * Shared code-to-text node, created in initialize, that getOrderText drives by setting a raw
	 * value and reading its label.
	 */
	private MxNode node;

	/**
	 * Row filter handed to mList.update and mList.filter; it keeps an order exactly when check
	 * matches the current search text.
	 */
	private Predicate<CrossOrder> pd = cross -> {
		if (check(cross)) {
			return true;
		}

		return false;
	};

	/**
	 * Matches when any of id, code, name, fund account, securities account or source contains the
	 * trimmed search text; an empty box matches every order because contains("") is true.
	 */
	private boolean check(CrossOrder cross) {
		// 按搜索框内容进行过滤
		String text = txtSearch.getText().trim();

		boolean flag = cross.getId().contains(text)// 做市单编号
				|| cross.getCode().contains(text)// 合约代码
				|| cross.getInstName().contains(text)// 合约名称
				|| cross.getAccntId().contains(text)// 客户账号(资金账号)
				|| cross.getSecAccntId().contains(text) || cross.getSource().contains(text);
		// 所属策略

		return flag;
	}

	/**
	 * 按编号倒序排列，再按默认顺序排序并应用表格列排序
	 */
	private void sort() {
		// The first pass orders by id descending; the second sort is stable, so orders with equal
		// natural order keep that id-descending order, e.g. ids "3","2","1" stay in that order
		// when compareTo ties. tableCOrder.sort then reapplies any column sort the user chose.
		mList.getList().sort((o1, o2) -> o2.getId().compareTo(o1.getId()));
		Collections.sort(mList.getList(), (o1, o2) -> o1.compareTo(o2));
		tableCOrder.sort();
	}

	@FXML
	public void initialize() {

		// listModel is a field built at construction, so it exists here; the query started next
		// runs on the executor and fills the table through this listener.
		etfMng.changedProperty().addListener(listModel);
		node = MxNodeFactory.create("etf_order_status", "");
		// 查询做市单
		query();
		// 绑定UI元素
		bingUI();
		// 创建做市单表格
		createCrossTable();
		// 创建右键菜单
		buildeCtxtMenu();
		// 判断此用户是否需要弹出撤单弹框确认
		isPop();
		// The double-click cancel shortcut is installed only when the rights check on the cancel
		// button returns true.
		if (rightsModel.registerCheck(btnCancel, new String[] { "cms.tmx.fund.part.query.cross.order_cancel" })) {
			TableUtils.doubleClicked(tableCOrder, item -> {
				clickOrder();
				return true;
			});
		}
	}

	@PreDestroy
	private void close() {

		// Removing the listener keeps the manager from updating this view after it is destroyed.
		etfMng.changedProperty().removeListener(listModel);
	}

	/**
	 * 判断当前用户是否在查询做市单界面开启撤单弹框
	 */
	private void isPop() {
		// Selects the setting that isPopBeforeCancel later reads; the arguments are passed as
		// given.
		refreshMng.setType("2", "200006");

		try {
			// 加载当前用户的设置
			refreshMng.doSet();
		} catch (MException e) {
			// A failed load is only logged, so valid then relies on whatever refreshMng already
			// holds.
			logger.error("加载用户设置数据失败");
		}
	}

	/**
	 * 用于双击事件触发后调用的方法
	 */
	private void clickOrder() {

		// Starts from an empty holder so checkOneStatus, which reads index 0, sees only the newly
		// selected row.
		selectList.clear();

		CrossOrder cs = tableCOrder.getSelectionModel().getSelectedItem();

		if (cs == null) {
			return;
		}

		selectList.add(cs);

		// 校验当前选中做市单是否可以撤单
		if (!checkOneStatus(selectList)) {
			return;
		}

		// valid returns false only when the confirmation dialog is shown and not accepted.
		if (valid(selectList)) {
			// 判断是否允许撤单后，确认撤销
			confirmCancelOrder(selectList);
		}

	}

	/**
	 * 校验所选做市单关联的自动策略是否仍处于运行或暂停状态
	 * 
	 * @param list
	 *            待撤做市单列表
	 * @return 是否可以继续撤单
	 */
	private boolean checkAutoStatus(ObservableList<CrossOrder> list) {

		es.sendEvent(MxDict.ETF_AUTO_QUERY, null);

		List<Integer> filterList = new ArrayList<>();

		for (EtfStrategy varS : etfMng.getAutoList()) {

			for (CrossOrder varCo : list) {

				if (Integer.parseInt(varS.getContextId()) == varCo.getModeAutoId()) {

					filterList.add(varCo.getModeAutoId());

				}

			}
		}

		if (filterList.size() > 0 && list.filtered(each -> !each.getModeType().equals("EXEC_MODE_TYPE_MANUAL")).size() > 0) {

			alert.alert(AlertType.WARNING, "有策略处于运行或暂停状态，请先停止策略");

			return false;

		}

		return true;

	}

	/**
	 * 操作-确认撤单
	 * 
	 * @param list
	 *            list
	 */
	private void confirmCancelOrder(List<CrossOrder> list) {
		// 统计撤单成功和失败的笔数
		returnList.clear();
		// 根据list执行撤单操作
		try {
			// Each order gets exactly one entry in returnList; orders whose legs are not
			// cancellable are counted as failures without a request. The summary passed to
			// alert.check reads, for 2 successes and 1 failure, "撤单提交成功:2笔\n失败:1笔".
			for (CrossOrder cs : list) {
				// 判断是否可撤
				if (canBeCancel(cs.getOrdStatus())) {
					int status = etfMng.cancelOrder(cs.getAccntId(), // 资金账号
							cs.getSecAccntId(), // 股东账号
							0, // ctx
							cs.getCode(), // 合约代码
							cs.getMarket(), // 市场
							cs.getType(),
							cs);
					if (status == 1) {
						returnList.add(true);
					} else {
						returnList.add(false);

					}
				} else {
					returnList.add(false);

				}
			}
		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
			// An exception stops the loop, so no summary is shown and any requests already sent
			// are not counted.
			return;
		}

		// 根据用户设置决定撤单后是否弹出撤单提交成功信息框
		alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION, new StringBuilder("撤单提交成功:") //
				.append(returnList.filtered(each -> each).size()).append("笔") //
				.append("\n").append("失败:").append(returnList.filtered(each -> !each).size()).append("笔").toString());
	}

	private void bingUI() {

		// The pattern admits ASCII letters, digits, underscore, hyphen and the CJK range 一-龥; each
		// text change then triggers lstnSearch.
		txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9_一-龥\\-]*", 32));
		txtSearch.textProperty().addListener(lstnSearch);
	}

	/**
	 * 根据委托状态判断是否可撤单
	 * 
	 * @param crossOrderStatus
	 *            el_status
	 * @return boolean
	 */
	private boolean canBeCancel(int crossOrderStatus) {
		if (check(crossOrderStatus)) {
			return true;
		}
		return false;
	}

	/**
	 * 任一腿可撤即可撤单
	 * 
	 * @param crossOrderStatus
	 *            crossOrderStatus
	 * @return boolean
	 */
	private boolean check(int crossOrderStatus) {

		// The two legs are packed as two-digit codes: e.g. 4849 gives first leg 48 and second leg
		// 49, and the order can be cancelled if either leg can.
		int firstLegStatus = getFirstLeg(crossOrderStatus);
		int secondLegStatus = getSecondLeg(crossOrderStatus);

		if (legCanBeCancel(firstLegStatus) || legCanBeCancel(secondLegStatus)) {
			return true;
		}

		return false;
	}

	/**
	 * 单腿状态为48或49时可撤
	 * 
	 * @param legOrderStatus
	 *            legOrderStatus
	 * @return boolean
	 */
	private boolean legCanBeCancel(int legOrderStatus) {

		// Integer.valueOf unboxes here, so this is a plain int comparison against 48 and 49.
		if (legOrderStatus != Integer.valueOf("48") && legOrderStatus != Integer.valueOf("49")) {
			return false;
		}
		return true;
	}

	private int getFirstLeg(int ordStatus) {
		// For 4849 this gives 48; getSecondLeg gives 49 through the remainder.
		return ordStatus / 100;
	}

	private int getSecondLeg(int ordStatus) {
		return ordStatus % 100;
	}

	private void createCrossTable() {
		CheckBox checkBox = new CheckBox();

		// Ticking the header box sets the flag on every row in mList, including rows the search
		// filter has hidden; the lock is the list itself.
		checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (obv, old, now) -> {

			synchronized (mList.getList()) {
				// 修改表格中所有item的勾选状态为当前表格头的勾选状态
				mList.getList().stream().forEach(item -> item.setSelected(now));
			}
		});

		selected.setGraphic(checkBox);
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());

		selected.setCellFactory(column -> new MxCheckBoxTableCell());
		selected.setSortable(false);// 不支持排序
		// The table must be editable or the checkbox cells could not change an order's selected
		// flag.
		selected.getTableView().setEditable(true);
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());
		id.setCellValueFactory(data -> data.getValue().idProperty());

		source.setCellValueFactory(data -> data.getValue().sourceProperty());

		ordTime.setCellValueFactory(data -> data.getValue().ordTimeProperty());

		code.setCellValueFactory(data -> data.getValue().codeProperty());

		instName.setCellValueFactory(data -> data.getValue().instNameProperty());

		user.setCellValueFactory(data -> data.getValue().userProperty());

		legStatus.setCellFactory(column -> new LegCell<CrossOrder, String>());

		legStatus.setCellValueFactory(data -> data.getValue().legStatusProperty());

		ordStatus.setCellFactory(column -> new AutoTableCell<CrossOrder, Number>());

		ordStatus.setCellValueFactory(data -> data.getValue().ordStatusProperty());

		secAccntId.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());

		accntId.setCellValueFactory(data -> data.getValue().investorIdProperty());

		tableCOrder.setPlaceholder(new Label());
		// Binding mList's list means refills by the listeners show up in the table directly.
		tableCOrder.setItems(mList.getList());

		// A null new selection, as after the items change, leaves the last parent id in place.
		tableCOrder.getSelectionModel().selectedItemProperty().addListener((ChangeListener<CrossOrder>) (ob, old, now) -> {
			if (now != null) {
				// 选中行改变时，更新父编号
				refreshMng.setParentId(now.toString());
			}

		});
	}

	/**
	 * Query.
	 */
	private void query() {

		// Runs off the UI thread; the table is filled later by listModel, not by this call.
		exe.execute(() -> queryCrossOrder(true));
	}

	/**
	 * 校验选中的单个做市单是否可撤
	 * 
	 * @param list
	 *            list
	 * @return boolean
	 */
	private boolean checkOneStatus(List<CrossOrder> list) {

		// Precondition: the list is non-empty, as clickOrder ensures; only its first order is
		// checked.
		boolean flag = alert.check(canBeCancel(list.get(0).getOrdStatus()), AlertType.INFORMATION, "所选列表存在无法撤单的做市单,请重新选择");

		return flag;
	}

	/**
	 * 校验勾选的做市单是否可撤
	 * 
	 * @param list
	 *            list
	 * @return boolean
	 */
	private boolean checkMoreStatus(ObservableList<CrossOrder> list) {

		// Keeps the ticked orders that have at least one leg at 48 or 49, using the same rule as
		// canBeCancel.
		ObservableList<CrossOrder> filterList = list.filtered(each -> {

			return getFirstLeg(each.getOrdStatus()) == Integer.valueOf("48")//
					|| getFirstLeg(each.getOrdStatus()) == Integer.valueOf("49") //
					|| getSecondLeg(each.getOrdStatus()) == Integer.valueOf("48") //
					|| getSecondLeg(each.getOrdStatus()) == Integer.valueOf("49");

		});

		// The && makes the second alert show only when something is ticked. The check passes when
		// at least one ticked order is cancellable; the others are later counted as failures in
		// confirmCancelOrder.
		boolean flag = alert.check(!list.isEmpty(), AlertType.INFORMATION, "请勾选待撤做市单")//
				// 有勾选时才进入下一个校验
				&& alert.check(!filterList.isEmpty(), AlertType.INFORMATION, "所选列表存在无法撤单的做市单,请重新选择");

		return flag;
	}

	/**
	 * 操作-是否需要撤单弹框校验
	 * 
	 * @param list
	 *            list
	 * @return boolean
	 */
	private boolean valid(List<CrossOrder> list) {

		// 判断是否需要弹框，如果需要，弹出确认框
		if (refreshMng.isPopBeforeCancel()) {
			// Returns true only if the user confirms the dialog built from the list.
			if (check(list)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * 操作-是否需要撤单弹框校验
	 * 
	 * @param list
	 *            list
	 * @return boolean
	 */
	private boolean check(List<CrossOrder> list) {

		// One CcsCancelEntrust per order is shown in the dialog, each tagged with its order id as
		// the tip.
		CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<>();

		for (CrossOrder or : list) {
			CcsCancelEntrust en = ccf.createCcsSingle(or.getAccntId(), or.getSecAccntId());

			en.setSec(or.getCode());
			en.setSecName(or.getInstName());
			en.setAcc(or.getInvestorId());// 客户账号
			en.setSecAcc(or.getInverstorSecId());// 股东账号
			en.setMarket(or.getMarket());
			en.setOrderType(or.getOrdType());
			en.setTip(new StringBuilder("做市单编号：").append(or.getId()).toString());

			enList.add(en);

		}

		obj.setList(enList);
		obj.setDialogType("撤单");
		MxDialog dialog = df.create(obj, "撤单确认");

		// 判断弹框返回的方向，如果方向为确认，继续发起撤单请求
		if (dialog.launch() != ButtonType.OK) {
			// Any button other than OK, including closing the dialog, aborts the cancel.
			return false;
		}
		return true;
	}

	/**
	 * 调用撤单接口进行批量撤单
	 */
	@FXML
	public void cancelOrder() {
		// Only the rows currently in mList are considered, so ticked rows hidden by the search are
		// skipped.
		ObservableList<CrossOrder> list = mList.getList().filtered(p -> p.isSelected());

		if (!checkMoreStatus(list)) {
			return;
		}

		// The list is refreshed after a valid run whether or not the dialog was confirmed; a
		// failed status check returns early and skips the refresh.
		if (valid(list)) {
			// 判断是否允许撤单后，确认撤销
			confirmCancelOrder(list);
		}
		// 执行结束后刷新列表
		refreshOrder();
	}

	private void queryCrossOrder(boolean flag) {
		try {

			// On success the current table list is handed to refreshMng and tableChange is raised;
			// an MException is only logged.
			etfMng.queryOrder(flag);
			if (mList.getList() != null) {
				// 当存在的时候，将查询到的结果，存储
				refreshMng.setOrderList(mList.getList());
				// 通知表格已变化
				refreshMng.tableChange();
			}
		} catch (MException e) {
			logger.error(e, e);
		}
	}

	@FXML
	public void refreshOrder() {
		ObservableList<CrossOrder> list = FxUtils.newList();
		// Copies the ticked orders first so their ids can be matched after the query is submitted.
		for (CrossOrder selectedOrder : mList.getList().filtered(p -> p.isSelected())) {
			list.add(selectedOrder);
		}
		exe.execute(() -> queryCrossOrder(true));
		// 将原选中值变为false
		for (CrossOrder newOrder : mList.getList()) {
			// Runs right after the query is submitted, on whatever mList holds at that moment, and
			// unticks each row whose id matches a previously ticked order.
			for (CrossOrder oldOrder : list) {
				if (newOrder.getId().equals(oldOrder.getId())) {
					newOrder.setSelected(false);
				}
			}
		}
	}

	/**
	 * 将需要展示的数据添加到右键菜单中（包括复制，刷新，导出EXCEL）.
	 */
	private void buildeCtxtMenu() {
		final MenuItem itemCopy = new MenuItem("复制");
		final MenuItem itemRef = new MenuItem("刷新");
		final MenuItem itemExport = new MenuItem("导出EXCEL");

		itemRef.setOnAction(event -> {
			refreshOrder();
		});
		itemCopy.setOnAction(event -> {
			copy();
		});
		itemExport.setOnAction(event -> {
			export();
		});
		// Menu order is copy, refresh, export; each item simply forwards to its method.
		ContextMenu cxt = new ContextMenu(itemCopy, itemRef, itemExport);
		tableCOrder.setContextMenu(cxt);
	}

	/**
	 * 右键菜单复制.
	 */
	private void copy() {
		// The 1 and 0 arguments are passed as given to the table copy helper, which copies with
		// the header row.
		TableUtils.copyContentWithHead(tableCOrder, 1, 0);
	}

	/**
	 * 右键菜单导出Excel.
	 */
	private void export() {
		try {
			// Any failure, not only I/O, is logged and shown to the user in an error alert.
			ExcelUtils.writeExcel(tableCOrder, "ETF做市单查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}

	}

	/**
	 * 拼接买单、卖单两腿的状态文字
	 * 
	 * @param ordStatus
	 *            ordStatus
	 * @return String
	 */
	private String getOrderText(int ordStatus) {
		// The shared node is read straight after each setRaw: e.g. 4849 yields "买单" plus the label
		// for "48", then ",卖单" plus the label for "49".
		node.setRaw(Integer.toString(ordStatus / 100));
		String groupStatus = new StringBuilder("买单").append(node.getValue()).toString();
		node.setRaw(Integer.toString(ordStatus % 100));
		groupStatus = new StringBuilder(groupStatus).append(",卖单").append(node.getValue()).toString();
		return groupStatus;
	}

	/**
	 * Renders the order-status column from the row's CrossOrder rather than the cell item, and
	 * toggles the "etfCrossOrder" style on the whole row.
	 */
	public class AutoTableCell<S, T> extends TableCell<CrossOrder, T> {

		private AutoTableCell() {
		}

		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);

			if (getTableRow() != null) {
				CrossOrder orderExtra = getTableRow().getItem();
				// Clears the text of a row with no order, so text from a reused cell does not
				// remain.
				if (orderExtra == null) {
					setText(null);
					return;
				}

				int ordStatus = orderExtra.getOrdStatus();

				setText(getOrderText(ordStatus));

				int firstLegStatus = getFirstLeg(ordStatus);

				int secondLegStatus = getSecondLeg(ordStatus);

				// The row style is on when either leg is 49 or 50 and is turned off otherwise, so
				// reused rows do not keep it.
				if (firstLegStatus == Integer.valueOf("49") || firstLegStatus == Integer.valueOf("50") || secondLegStatus == Integer.valueOf("49")
						|| secondLegStatus == Integer.valueOf("50")) {

					FxUtils.makePC(getTableRow(), "etfCrossOrder", true);
				} else {
					FxUtils.makePC(getTableRow(), "etfCrossOrder", false);
				}

				switch (firstLegStatus) {
				case 49:
					break;
				case 53:
					break;
				case 54:
					break;
				case 65:
					break;
				case 98:
					break;
				case 99:
					break;

				}
				switch (secondLegStatus) {
				case 49:
					break;
				case 53:
					break;
				case 54:
					break;
				case 65:
					break;
				case 98:
					break;
				case 99:
					break;
				}
			}
		}
	}

	/**
	 * Shows the order's leg status, turning the two known codes into their display text; any other
	 * value is shown as it is.
	 */
	public class LegCell<S, T> extends TableCell<CrossOrder, T> {

		private LegCell() {
		}

		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);

			if (getTableRow() != null) {
				CrossOrder orderExtra = getTableRow().getItem();
				if (orderExtra == null) {
					setText(null);
					return;
				}

				String legStr = orderExtra.getLegStatus();

				if (legStr.equals("leg_pending")) {
					legStr = "有效状态";
				} else if (legStr.equals("leg_over")) {
					legStr = "完结状态";
				}
				setText(legStr);

			}
		}
	}

	/**
	 * Refills mList from the manager's current list through pd and re-sorts; a null list leaves
	 * the table as it is.
	 */
	private InvalidationListener listModel = ob -> {
		if (etfMng.getOrderList() != null) {
			mList.update(etfMng.getOrderList(), pd);
			sort();

		}
	};

	/**
	 * Re-applies pd to the manager's list when the search text changes, then re-sorts, so results
	 * follow each keystroke.
	 */
	private InvalidationListener lstnSearch = ob -> {
		// 搜索内容变化时重新过滤
		if (etfMng.getOrderList() != null) {
			mList.filter(etfMng.getOrderList(), pd);
			sort();

		}
	};

	@Inject
	protected MEventService es;
	private static final String VALIDCHOOSE = "请勾选待撤做市单";
	private static final String VALIDENOCANCEL = "所选列表存在无法撤单的做市单,请重新选择";

	@Inject
	private CcsCancelFactory ccf;
	@Inject
	private DialogFactory df;

}
