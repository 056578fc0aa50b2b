/*
 * Shows orders from the model in a paged table, newest order time first, filtered by the main,
 * strategy and trader search boxes. initialize and refresh both set the model's unfinished-order
 * flag to false before a query. Column cells format sides, integer quantities, three-decimal
 * prices and error-info tooltips. Copy and Excel export act on the single table. When the base
 * class finds no FXML, the file named after the superclass is loaded instead.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XswapBondForwardOrderModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.trade.ObSingleOrderXswapBond;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import java.net.URL;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 订单查询
 */
public class XswapBondForwardOrderPart extends MxPagePart<Order, ObSingleOrderXswapBond> {

	/** 日志处理 */
	private static final Logger logger = LogManager.getLogger(XswapBondForwardOrderPart.class);

	@FXML
	protected TableView <ObSingleOrderXswapBond> tableView;

	/**
	 * Only side, the two quantities, price and errInfo get cell factories in this class; the other
	 * columns get none here.
	 */
	@FXML
	private TableColumn<ObSingleOrderXswapBond, String> securityId;
	@FXML
	private TableColumn <ObSingleOrderXswapBond, MxNode> side;
	@FXML
	private TableColumn <ObSingleOrderXswapBond, Number> leavesQty;
	@FXML
	private TableColumn <ObSingleOrderXswapBond, Number> orderQty;
	@FXML
	private TableColumn <ObSingleOrderXswapBond, Number> price;
	@FXML
	private TableColumn<ObSingleOrderXswapBond, String> ocFlag;
	@FXML
	private TableColumn <ObSingleOrderXswapBond, MxNode> ordType;
	@FXML
	private TableColumn<ObSingleOrderXswapBond, String> ordTime;
	@FXML
	private TableColumn<ObSingleOrderXswapBond, String> effTime;
	@FXML
	private TableColumn<ObSingleOrderXswapBond, String> orderId;
	@FXML
	private TableColumn<ObSingleOrderXswapBond, String> traderId;
	@FXML
	private TableColumn<ObSingleOrderXswapBond, String> userName;
	@FXML
	private TableColumn <ObSingleOrderXswapBond, MxNode> ordStatus;
	@FXML
	private TableColumn<ObSingleOrderXswapBond, String> errInfo;
	@FXML
	private TableColumn<ObSingleOrderXswapBond, String> extOrderId;

	/** 策略类型 */
	@FXML
	protected TextField searchTextStrategy;
	/** 交易员 */
	@FXML
	protected TextField searchTextTrader;

	/**
	 * Supplies both the raw order list and the ob list, and runs the query.
	 */
	@Inject
	private XswapBondForwardOrderModel model;

	@Inject
	private MxAlert alert;

	/**
	 * Unlike the deal page, base initialization runs before the search listeners are attached.
	 */
	@Override
	@FXML
	public void initialize() {
		super.initialize();
		// 执行策略文本框的监听模式
		searchTextStrategy.textProperty().addListener(listenerSearch);
		searchTextTrader.textProperty().addListener(listenerSearch);
		createTableView();
		model.setUnfinishedOrder(false);
		refresh();
	}

	/**
	 * Detaches the model change listener and both search listeners.
	 */
	@PreDestroy
	protected void close() {
		model.changedProperty().removeListener(lstnModel);
		searchTextStrategy.textProperty().removeListener(listenerSearch);
		searchTextTrader.textProperty().removeListener(listenerSearch);
	}

	/**
	 * Falls back to an FXML resource named after the superclass, resolved relative to the runtime
	 * class. Example: a subclass of XswapBondForwardOrderPart loads
	 * XswapBondForwardOrderPart.fxml.
	 */
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = getClass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

	protected List<ObSingleOrderXswapBond> getObList() {
		return model.getObList().getList();
	}

	/**
	 * The flag is reset before every query, so a value set elsewhere never carries into this one.
	 */
	@FXML
	protected void refresh() {
		model.setUnfinishedOrder(false);
		model.query();
	}

	@Override
	protected MxModel getModel() {
		return model;
	}

	protected void createTableView() {
		// 初始化列和表，行的数据关联
		TableUtils.initValueFactory(tableView);
		side.setCellFactory(column -> new SideCell());
		leavesQty.setCellFactory(column -> new CountCell<>());
		orderQty.setCellFactory(column -> new CountCell<>());
		price.setCellFactory(column -> new ObPriceCell());
		// The tooltip shows the row item's full errInfo, or "" when the cell has no item.
		errInfo.setCellFactory(data -> new TooltipTableCell<ObSingleOrderXswapBond, String>() {
			@Override
			public String tooltip() {
				return getValue() == null ? "" : getValue().getErrInfo();
			}
		});

		// 设置表格的空白内容
		tableView.setPlaceholder(new Label());
		// 设置表格数据的显示列表，按下单时间倒序
		mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
		// The newest-first sort applies to what mxList holds when the table is built; defaultSort
		// repeats the same ordering.
		tableView.setItems(mxList.getPageList());

	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableView);
	}

	@FXML
	public void exportExcel() {
		try {
			// Unlike copy, this passes mxList's full list to the writer along with the table.
			ExcelUtils.writeExcel(tableView, mxList.getList(), "订单查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * 按证券代码、名称、订单号、策略和交易员过滤订单
	 * 
	 * @param data 订单
	 * @return 是否满足条件
	 */
	@Override
	protected boolean predicate(Order data) {
		// Unlike the execution filter, strategy text may also match the order's source. Empty
		// strategy and trader boxes pass only because contains of "" is true. Example: strategy
		// "12" and emId 123 give "123", which contains "12", so the order passes.
		String text = searchText.getText().trim().toUpperCase();
		String code = data.getInstrument().getSecurityId().toUpperCase();
		String name = data.getInstrument().getSymbol().toUpperCase();
		String orderId = data.getOrderId();
		boolean bTxt = code.contains(text) || orderId.contains(text) || name.contains(text);

		// 判断策略类型栏
		String txtStrategy = searchTextStrategy.getText().trim().toUpperCase();
		String sourceId = "";
		if (data.getExecMode() != null) {
			sourceId = String.valueOf(data.getExecMode().getEmId()).toUpperCase();
		}
		String source = data.getSource().trim().toUpperCase();
		boolean bStrategy = sourceId.contains(txtStrategy) || source.contains(txtStrategy);

		// 判断交易员栏
		String txtTrader = searchTextTrader.getText().trim().toUpperCase();
		String traderId = data.getTraderId().toUpperCase();
		boolean bTrader = traderId.contains(txtTrader);

		if (bTxt && bStrategy && bTrader) {
			return true;
		}

		return false;
	}

	/**
	 * Raw orders are read from the model's order list, not from the ob list that getObList
	 * returns.
	 */
	protected List<Order> getList() {
		return model.getOrdList().getList();
	}

	/**
	 * Compares o2 to o1, so the later order time sorts first.
	 */
	public void defaultSort() {
		mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
	}

	/**
	 * A zero value is shown blank; other values are cast to Double, so a non-Double Number throws,
	 * is caught, and is logged at info.
	 */
	public class IdCell<T> extends TableCell<T, Number> {

		private Label label = new Label();

		@Override
		public void updateItem(Number value, boolean empty) {
			try {
				if (value == null || empty) {
					setGraphic(null);
					return;
				}
				if (value.longValue() == 0) {
					label.setText("");
				} else {
					label.setText(StringUtils.toStr((Double) value, 0));
				}
				setGraphic(label);
			} catch (Exception e) {
				logger.info(e.getMessage(), e);
			}
		}
	}

	/** 自定义cellFactory 价格显示三位小数 */
	protected class ObPriceCell extends DoubleTableCell<ObSingleOrderXswapBond> {
		/**
		 * Same three-decimal formatting as in the deal page, applied only to non-empty cells whose
		 * row has an item.
		 */
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				setText(StringUtils.toStr(item.doubleValue(), 3));
			}
		}
	}

	/** 自定义cellFactory 判断null置空，其余按整数显示 */
	public class CountCell<T> extends TableCell<T, Number> {
		private Label label = new Label();

		/**
		 * Truncates through longValue to an int, so 2000.9 shows as 2000; null or empty cells
		 * clear the graphic.
		 */
		@Override
		public void updateItem(Number value, boolean empty) {
			try {
				if (value == null || empty) {
					setGraphic(null);
					return;
				}
				int i = (int) value.longValue();
				label.setText(StringUtils.toStr(i, 0));
				setGraphic(label);
			} catch (Exception e) {
				logger.info(e.getMessage(), e);
			}
		}

	}

}
