/*
 * Shows orders from XRepoOrderModel in a paged table that can be filtered, copied and exported,
 * and lets the user cancel a single order from the context menu. initialize calls super first,
 * then adds the search listener to the strategy and trader fields; preDestroy removes it. Before
 * each row click, a hook enables or disables the cancel item based on the clicked row's status,
 * and rightCancel sends the cancel through the model.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XRepoOrderModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.trade.ObSingleOrderXRepo;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.utils.RespResult;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.utils.SideCell;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class XRepoOrderPart extends MxPagePart<Order, ObSingleOrderXRepo> {

	@FXML
	protected TextField searchTextStrategy;

	@FXML
	protected TextField searchTextTrader;

	@FXML
	private TableColumn<ObSingleOrderXRepo, String> ordCategory;

	@FXML
	private TableColumn<ObSingleOrderXRepo, MxNode> side;

	@FXML
	private TableColumn<ObSingleOrderXRepo, Number> orderQty;
	@FXML
	private TableColumn<ObSingleOrderXRepo, Number> cumQty;
	@FXML
	private TableColumn<ObSingleOrderXRepo, Number> leavesQty;

	@FXML
	private TableColumn<ObSingleOrderXRepo, String> errInfo;

	@FXML
	private MenuItem miCancel;

	@Inject
	private XRepoOrderModel model;

	@Inject
	private MxAlert alert;

	@Inject
	private UserPreOrderTips setTips;

	/**
	 * The raw order status codes for which the cancel menu item is enabled.
	 */
	public static List<String> ORDER_STATUS = Arrays.asList("48", "49", "54");

	public static final String TIP = "请选择要进行操作的记录";

	@Override
	protected boolean predicate(Order data) {

		String txt = searchText.getText().trim().toUpperCase();
		String code = data.getInstrument().getSecurityId().toUpperCase();
		String name = data.getInstrument().getSymbol().toUpperCase();
		String orderId = data.getOrderId();

		// An empty search field matches everything here, because contains("") is true.
		boolean bTxt = code.contains(txt) || orderId.contains(txt) || name.contains(txt);

		// 策略
		String txtStrategy = searchTextStrategy.getText().trim().toUpperCase();
		// Stays empty when there is no exec mode, so only the source can match a non-empty
		// strategy filter.
		String sourceId = "";
		if (data.getExecMode() != null) {
			sourceId = String.valueOf(data.getExecMode().getEmId()).toUpperCase();
		}
		String source = data.getSource().trim().toUpperCase();
		boolean bStrategy = sourceId.contains(txtStrategy) || source.contains(txtStrategy);
		// 交易员
		String txtTrader = searchTextTrader.getText().trim().toUpperCase();
		String traderId = data.getTraderId().toUpperCase();
		// The trader filter is checked against the order's own trader id; all three checks must
		// pass.
		boolean bTrader = traderId.contains(txtTrader);
		if (bTxt && bStrategy && bTrader) {
			return true;
		}
		return false;
	}

	@Override
	@PreDestroy
	protected void preDestroy() {
		super.preDestroy();
		searchTextStrategy.textProperty().removeListener(listenerSearch);
		searchTextTrader.textProperty().removeListener(listenerSearch);
	}

	@Override
	@FXML
	protected void initialize() {
		super.initialize();
		searchTextStrategy.textProperty().addListener(listenerSearch);
		searchTextTrader.textProperty().addListener(listenerSearch);
	}

	@FXML
	protected void refresh() {
		mxList.setBeginIndex(0);
		model.query();
	}

	protected List<Order> getList() {
		return model.getList();
	}

	@Override
	protected MxModel getModel() {
		return model;
	}

	protected void createTableView() {
		TableUtils.initValueFactory(tableView);
		ordCategory.setCellFactory(cell -> new XBondTypeCell<>());
		side.setCellFactory(cell -> new SideCell());
		orderQty.setCellFactory(cell -> new DoubleTableCell<>(1));
		cumQty.setCellFactory(cell -> new DoubleTableCell<>(1));
		leavesQty.setCellFactory(cell -> new DoubleTableCell<>(1));
		// The tooltip shows the row's full error text, and no tooltip when the cell has no row
		// value.
		errInfo.setCellFactory(cell -> new TooltipTableCell<ObSingleOrderXRepo, String>() {
			@Override
			public String tooltip() {
				return getValue() == null ? null : getValue().getErrInfo();
			}
		});
		tableView.setPlaceholder(new Label());
		mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
		tableView.setItems(mxList.getPageList());
		// The row item is checked before the click is handled: cancel is enabled only for a
		// non-null item whose raw status is in ORDER_STATUS.
		TableUtils.beforeClick(tableView, (row) -> {
			ObSingleOrderXRepo item = row;
			boolean cancel = item != null && ORDER_STATUS.contains(item.getOrdStatus().getRaw());
			miCancel.setDisable(item == null || !cancel);
			return true;
		});
	}

	@FXML
	private void rightCancel() {
		ObSingleOrderXRepo selectedItem = tableView.getSelectionModel().getSelectedItem();
		// Every order in mxList whose order id equals the selected row's id is cancelled on its
		// own call and gets its own alert.
		for (Order order : mxList.getList()) {
			if (order.getOrderId().equals(selectedItem.getOrderId())) {
				RespResult result = model.orderCancel(Arrays.asList(order));
				// Failed results show as an error alert and others as information; the first
				// argument to check is the negation of the user's order-tips setting.
				Alert.AlertType aType = result.hasFailed() ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION;
				alert.check(!setTips.getOrderTips(), aType, result.getDesc("撤单提交"));
			}
		}
	}

	@FXML
	public void exportExcel() {
		List<Order> listOrder = new ArrayList<>();
		// Copied under the list's lock so the background export does not see later changes.
		synchronized (mxList.getList()) {
			listOrder.addAll(mxList.getList());// 将待导出的委托数据拷贝过来
		}
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listOrder, "订单查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}

	@FXML
	protected void copy() {
		TableUtils.copyContentWithHead(tableView, mxList.getList());
	}

	public void defaultSort() {
		// Newest order time first, the same order createTableView applies.
		mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
	}

}
