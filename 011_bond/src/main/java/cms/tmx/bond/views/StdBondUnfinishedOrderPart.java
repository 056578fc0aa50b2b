/*
 * Lists bond-forward orders that can be cancelled and lets the user cancel them. refresh runs
 * model.query on the executor. When the model's changed property fires, refreshList copies the
 * model list under its lock and then, on the FX thread, updates mxList with the predicate pd. pd
 * keeps only orders whose status is in CAN_CANCEL_STATUS and whose security id contains the search
 * text. The cancel actions wrap the selected orders, or all shown orders, in an MEvent on
 * STDBOND_CANCEL_ORDER and then report the counts that the handlers write back into it.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.StdBondForwardOrderModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.utils.SideCell;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StdBondUnfinishedOrderPart extends MxPart {

	private final Logger logger = LogManager.getLogger(StdBondUnfinishedOrderPart.class);

	/**
	 * Filtered view that backs the table, rebuilt from model.getList() by refreshList and by the
	 * search listener.
	 */
	protected MxList<SingleOrder> mxList = new MxList<>();

	@FXML
	private TableView<SingleOrder> tableStdOrder;
	@FXML
	private TableColumn<SingleOrder, Boolean> selected;
	@FXML
	private TableColumn<SingleOrder, Number> contextId;
	@FXML
	private TableColumn<SingleOrder, String> code;
	@FXML
	private TableColumn<SingleOrder, Number> price;
	@FXML
	private TableColumn<SingleOrder, MxNode> side;
	@FXML
	private TableColumn<SingleOrder, Number> leavesQty;
	@FXML
	private TableColumn<SingleOrder, Number> orderQty;
	@FXML
	private TableColumn<SingleOrder, MxNode> status;
	@FXML
	private TableColumn<SingleOrder, MxNode> type;
	@FXML
	private TableColumn<SingleOrder, String> id;
	@FXML
	private TableColumn<SingleOrder, String> ordTime;
	@FXML
	private TableColumn<SingleOrder, String> info;

	@FXML
	private Button btnAllOrderCancel;

	@FXML
	private TextField searchText;

	@Inject
	private StdBondForwardOrderModel model;
	@Inject
	private MxAlert alert;

	/**
	 * Order status values that count as cancelable. pd rejects orders with any other status.
	 */
	private static final List<String> CAN_CANCEL_STATUS = Arrays.asList("48", "49", "90", "54");

	/**
	 * Matches case-insensitively on the security id, using the trimmed search text, after the
	 * status check. An empty search box matches every order that passes the status check.
	 */
	private Predicate<SingleOrder> pd = (t) -> {
		String text = searchText.getText().trim().toUpperCase();
		String code = t.getInstrument().getSecurityId().toUpperCase();
		if (!CAN_CANCEL_STATUS.contains(t.getOrdStatus().getValue())) {
			return false;
		}
		if (code.contains(text)) {
			return true;
		}
		return false;
	};

	/**
	 * Kept in a field because the model receives only a WeakInvalidationListener wrapper. Without
	 * this strong reference the listener could be garbage-collected, and model changes would stop
	 * reaching the table.
	 */
	private InvalidationListener lstnModel = (ob) -> {
		refreshList();
	};

	private InvalidationListener listenerSearch = (ob) -> {
		// Filters under the same model-list lock that refreshList uses. The table is refreshed
		// afterwards so that rows which stay in the list are redrawn.
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
		}
		tableStdOrder.refresh();
	};

	protected CheckBox checkBox = new CheckBox();
	public final static String TIP = "请选择要进行操作的记录";

	@Inject
	private UserPreOrderTips setTips;

	@Inject
	private MEventService es;

	protected void refreshList() {
		List<SingleOrder> newList = new ArrayList<>();
		// Copies the list under the lock on the calling thread and then hands the snapshot to the
		// FX thread, so mxList is updated there without reading the model list again.
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		Platform.runLater(() -> {
			mxList.update(newList, pd);
		});
	}

	@FXML
	private void initialize() {
		long start = System.currentTimeMillis();
		searchText.textProperty().addListener(listenerSearch);
		model.changedProperty().addListener(new WeakInvalidationListener(lstnModel));

		createTableView();
		refresh();

		// Header check box: toggling it sets the selected flag of every row currently in mxList,
		// under that list's lock.
		checkBox.selectedProperty().addListener((obv, old, now) -> {
			synchronized (mxList.getList()) {
				mxList.getList().forEach(e -> {
					e.setSelected(now);
				});
			}
		});
		
		System.err.println("order part init" + (System.currentTimeMillis() - start));
	}

	@FXML
	private void orderCancel() {
		// A live filtered view of mxList that holds only the ticked rows, so only those orders are
		// sent.
		ObservableList<SingleOrder> list = mxList.getList().filtered(p -> p.isSelected());
		// alert.check receives whether anything is selected, together with the TIP text. When it
		// returns false, nothing is sent.
		if (!alert.check(!list.isEmpty(), Alert.AlertType.INFORMATION, TIP)) {
			return;
		}
		if (list.size() < 1) {
			alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		}
		MEvent event = new MEvent();
		event.setObj(list);
		es.sendEvent(MxTopic.STDBOND_CANCEL_ORDER, event);
		Alert.AlertType type = Alert.AlertType.INFORMATION;
		// The counts are read from the same event after sendEvent returns, so they hold whatever
		// the topic's handlers stored in it. One failure or more turns the summary into an error
		// alert.
		if (event.getInt(MxDict.FAIL_COUNT) > 0) {
			type = Alert.AlertType.ERROR;
		}
		alert.check(!setTips.getCancelOrderTips(), type, "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔" + "\n" + event.get(MxDict.FAIL_MESSAGE));
	}

	@FXML
	private void allOrderCancel() {
		// Unlike orderCancel, this sends every order currently shown, ticked or not, so the search
		// filter limits what is cancelled.
		ObservableList<SingleOrder> list = mxList.getList();
		if (!alert.check(!list.isEmpty(), Alert.AlertType.INFORMATION, TIP)) {
			return;
		}
		if (list.size() < 1) {
			alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		}
		MEvent event = new MEvent();
		event.setObj(list);
		es.sendEvent(MxTopic.STDBOND_CANCEL_ORDER, event);
		Alert.AlertType type = Alert.AlertType.INFORMATION;
		if (event.getInt(MxDict.FAIL_COUNT) > 0) {
			type = Alert.AlertType.ERROR;
		}
		alert.check(!setTips.getCancelOrderTips(), type, "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔" + "\n" + event.get(MxDict.FAIL_MESSAGE));
	}

	private void createTableView() {
		TableUtils.isCheckBox(selected);
		selected.setCellValueFactory(cell -> {
			return cell.getValue().selectedProperty();
		});
		selected.setGraphic(checkBox);
		selected.setSortable(false);
		// Shows the exec mode's emId through IdCell, which displays zero as blank.
		contextId.setCellValueFactory(cell -> {
			return new SimpleIntegerProperty(cell.getValue().getExecMode().getEmId());
		});
		contextId.setCellFactory(cell -> new IdCell<SingleOrder>());

		code.setCellValueFactory(cell -> {
			return new SimpleStringProperty(cell.getValue().getInstrument().getSecurityId());
		});

		side.setCellValueFactory(cell -> {
			return new SimpleObjectProperty<MxNode>(new MxNode().load("side", cell.getValue().getSide().getValue()));
		});

		side.setCellFactory(cell -> new SideCell());

		status.setCellValueFactory(cell -> {
			return new SimpleObjectProperty<MxNode>(new MxNode().load("ord_status", cell.getValue().getOrdStatus().getValue()));
		});

		type.setCellValueFactory(cell -> {
			return new SimpleObjectProperty<MxNode>(new MxNode().load("price_type", cell.getValue().getOrdType().getValue()));
		});

		price.setCellValueFactory(cell -> {
		    // Rounds the price to at most four decimals and parses it back. For example, 101.23456
		    // becomes 101.2346, while 100.5 stays 100.5.
		    DecimalFormat df = new DecimalFormat("#.####"); 
		    String price = df.format(cell.getValue().getPrice()); 
			return new SimpleDoubleProperty(Double.valueOf(price));
		});

		// 数量以千万为单位显示
		leavesQty.setCellValueFactory(cell -> {
			// Raw quantities are divided by 1E07 for display, so 50,000,000 shows as 5.0. orderQty
			// below is scaled the same way.
			return new SimpleDoubleProperty(cell.getValue().getLeavesQty() / 1E07);
		});

		orderQty.setCellValueFactory(cell -> {
			return new SimpleDoubleProperty(cell.getValue().getOrderQty() / 1E07);
		});

		id.setCellValueFactory(cell -> {
			return new SimpleStringProperty(cell.getValue().getOrderId());
		});

		info.setCellValueFactory(cell -> {
			return new SimpleStringProperty(cell.getValue().getErrInfo());
		});

		ordTime.setCellValueFactory(cell -> {
			return new SimpleStringProperty(cell.getValue().getOrdTime());
		});

		tableStdOrder.setPlaceholder(new Label());

		// Sorts the current items by their order-time string, latest first, before the list
		// becomes the table's items. String order matches time order only when all times share one
		// format.
		mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));

		tableStdOrder.setItems(mxList.getList());
	}

	@FXML
	private void refresh() {
		// Queries off the FX thread. A failure is shown through Platform.runLater so the alert
		// opens on the FX thread, and it is also logged.
		exe.execute(() -> {
			try {
				model.query();
			} catch (IOException | MException e) {
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
				e.printStackTrace();
				logger.error(e.getMessage(), e);
			}
		});
	}

	/**
	 * Cell for the context id column. Null or empty rows show nothing, zero shows an empty label,
	 * and any other value shows its toString. The one Label is reused across updates.
	 */
	public class IdCell<T> extends TableCell<T, Number> {

		private Label label = new Label();

		@Override
		public void updateItem(Number value, boolean empty) {
			try {
				if ((value == null) || empty) {
					setGraphic(null);
					return;
				}
				if (value.longValue() == 0) {
					label.setText("");
				} else {
					label.setText(value.toString());
				}
				setGraphic(label);
			} catch (Exception e) {
				logger.info(e.getMessage(), e);
			}
		}
	}

}
