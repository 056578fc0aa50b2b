/*
 * Builds the table for a trade confirmation dialog that lists the entrusts given through setList.
 * createTable runs from initialize and gives each column its cell value and cell factories. The
 * market and side columns show text looked up in MxNode tables, and the amount column is computed
 * by getMoney from par value or price. The type set with setType decides whether the price and
 * amount columns get factories, so it has to be set before initialize runs.
 */
package cms.tmx.bond.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * 交易确认对话框
 */
public class XBondConfirmDialog extends DialogObj {

	@FXML
	private TableView<CcsSingleEntrust> tableItems;
	@FXML
	private TableColumn<CcsSingleEntrust, String> index;
	@FXML
	private TableColumn<CcsSingleEntrust, String> colCode;
	@FXML
	private TableColumn<CcsSingleEntrust, String> colName;
	@FXML
	private TableColumn<CcsSingleEntrust, String> colMkt;
	@FXML
	private TableColumn<CcsSingleEntrust, Number> colDirection;
	@FXML
	private TableColumn<CcsSingleEntrust, Number> colCount;
	@FXML
	private TableColumn<CcsSingleEntrust, String> colUnit;
	@FXML
	private TableColumn<CcsSingleEntrust, Number> colPrice;
	@FXML
	private TableColumn<CcsSingleEntrust, Number> colAmt;
	@FXML
	private TableColumn<CcsSingleEntrust, String> colAcc;
	@FXML
	private TableColumn<CcsSingleEntrust, String> colSecAcc;
	@FXML
	private TableColumn<CcsSingleEntrust, String> colMatchType;
	@FXML
	private TableColumn<CcsSingleEntrust, String> colSettlType;
	@FXML
	private TableColumn<CcsSingleEntrust, String> colYield;

	/**
	 * The table is bound to this list once, in createTable. setList replaces its contents with
	 * setAll, so new rows appear without binding again.
	 */
	private ObservableList<CcsSingleEntrust> list = FxUtils.newList();

	public long totalCount = 0;

	public boolean triggered = false;

	private RefItem refItem;

	private String type = "";
	/**
	 * 面值 100
	 */
	private static int PAR_VALUE = 100;

	/**
	 * 买入
	 */
	private String buySymbol = "买入";

	/**
	 * 卖出
	 */
	private String sellSymbol = "卖出";

	/**
	 * 单位
	 */
	private String unit = "";
	/**
	 * 显示警告信息
	 */
	private boolean showWarning = true;

	@FXML
	public void initialize() {
		createTable();
	}

	@SuppressWarnings("unchecked")
	protected void createTable() {
		// One market lookup is created for the whole column. Each row's market code is looked up
		// in it to get the text the cell shows.
		MxNode node = MxNodeFactory.create("market_code", "");
		// The row number is the entrust's 1-based position in the table's current items, computed
		// again each time the cell asks for its value.
		index.setCellValueFactory(data -> {
			return new ReadOnlyStringWrapper(String.valueOf(data.getTableView().getItems()
					.indexOf(data.getValue()) + 1));
		});
		colCode.setCellValueFactory(data -> data.getValue().secProperty());
		colName.setCellValueFactory(data -> data.getValue().secNameProperty());
		colMkt.setCellValueFactory(data -> new SimpleStringProperty(node.getNode(
				data.getValue().getMarket()).getValue()));

		colDirection.setCellFactory(cell -> new SideCell());
		colDirection.setCellValueFactory(data -> data.getValue().sideProperty());
		colCount.setCellValueFactory(data -> data.getValue().quantityProperty());
		colCount.setCellFactory(cell -> (TableCell<CcsSingleEntrust, Number>) new NumberTableCell());
		// Reading the value also writes the dialog's unit into the entrust, so setUnit should be
		// called before the rows are shown.
		colUnit.setCellValueFactory(data -> {
			data.getValue().setUnit(unit);
			return data.getValue().unitProperty();
		});

		// type is still empty unless setType("PLEDGE") came before initialize, and with an empty
		// type both checks return false, so both factories are installed.
		if (!priceIsEmpty()) {
			colPrice.setCellFactory(cell -> new ItemPriceCell());
			colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
		}

		if (!AmtIsEmpty()) {
			colAmt.setCellFactory(cell -> new AmtDoubleTableCell<CcsSingleEntrust>());
			colAmt.setCellValueFactory(data -> new SimpleDoubleProperty(getMoney(data.getValue())));
		}

		colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colSecAcc.setCellValueFactory(data -> data.getValue().investorSecIdProperty());
		colMatchType.setCellValueFactory(data -> data.getValue().instructionIdProperty());
		colSettlType.setCellValueFactory(data -> data.getValue().resourceIdProperty());
		colYield.setCellValueFactory(data -> data.getValue().tipProperty());
		// The unit column is taken off the table here, after its factory has been set.
		tableItems.getColumns().remove(colUnit);
		tableItems.setItems(list);

	}

	/**
	 * A market of XSHG gives 100 * 10 = 1000; any other market gives 100. A null market throws,
	 * because equals is called on it.
	 */
	private int getParValue(CcsSingleEntrust item) {
		return item.getMarket().equals("XSHG") ? PAR_VALUE * 10 : PAR_VALUE;
	}

	/**
	 * For sides 70 and 71, a quantity of 5 in XSHG gives 5 * 1000 = 5000. For any other side, 5
	 * XSHG BOND at price 101.5 gives 5 * 101.5 * 10 * 100 = 507500, and in other cases 5 * 101.5 *
	 * 100 = 50750.
	 */
	private double getMoney(CcsSingleEntrust item) {
		switch (item.getSide()) {
		case 70:
		case 71:
			// 按面值计算金额
			return item.getQuantity() * getParValue(item);
		default:
			if ("XSHG".equals(item.getMarket()) && "BOND".equals(item.getSecType()))
				return item.getQuantity().longValue() * item.getPrice() * 10 * 100;
			return item.getQuantity().longValue() * item.getPrice() * 100;
		}
	}

	public class AmtDoubleTableCell<S> extends TableCell<S, Number> {
		private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");

		public AmtDoubleTableCell() {
		}

		/**
		 * Shows two decimals with grouping, so 507500 becomes "507,500.00". A value that is null
		 * or exactly zero leaves the cell blank.
		 */
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if ((item != null) && (item.doubleValue() != 0)) {
					setText(sDFPrice.format(item));
				} else
					setText(null);
			} else {
				setText(null);
			}
		}
	}

	private class SideCell extends TableCell<CcsSingleEntrust, Number> {
		private Label label = new Label();
		private MxNode sideNode;

		private SideCell() {
			label.getStyleClass().add("priceTag");
			sideNode = MxNodeFactory.create("side", "");
		}

		@Override
		public void updateItem(Number value, boolean empty) {
			if (empty) {
				setGraphic(null);
				return;
			}

			int side = value.intValue();

			label.setText(sideNode.getNode(String.valueOf(side)).getValue());
			switch (side) {
			case 49:
			case 71:
			case 201:
				CssUtils.makeRise(label);
				break;
			default:
				CssUtils.makeFall(label);
			}
			setGraphic(label);
		}
	}

	/***
	 * 自定义单元格。
	 * 
	 */
	private class ItemPriceCell extends TableCell<CcsSingleEntrust, Number> {

		private final PseudoClass MARKET_PRICE = PseudoClass.getPseudoClass("marketPrice");

		public ItemPriceCell() {
		}

		@Override
		public void updateItem(Number value, boolean empty) {
			if (empty) {
				setText(null);
				return;
			}

			// The price is formatted only when the row has an entrust. A cell that is reused while
			// its row has no item is cleared.
			CcsSingleEntrust item = CcsSingleEntrust.class.cast(getTableRow().getItem());
			if (item == null) {
				setText(null);
				return;
			}

			pseudoClassStateChanged(MARKET_PRICE, false);

			// The dialog's RefItem supplies the price step. Without one, 0.01 is used, so each row
			// is formatted with the same step.
			double unit = getRefItem() != null ? getRefItem().getPriceUnit() :0.01;

			String text = StringUtils.toPriceStr(value.doubleValue(), unit);
			setText(text);
		}
	}

	public void setRefItem(RefItem refItem) {
		this.refItem = refItem;
	}

	private RefItem getRefItem() {
		return refItem;
	}

	public void setList(List<CcsSingleEntrust> list) {
		this.list.setAll(list);
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * This and AmtIsEmpty give the same answer: true only for the "PLEDGE" type.
	 */
	public boolean priceIsEmpty() {
		switch (type) {
		case "PLEDGE":
			return true;
		}
		return false;
	}

	public boolean AmtIsEmpty() {
		switch (type) {
		case "PLEDGE":
			return true;
		}
		return false;
	}

	public boolean isPlegde() {
		return type.equals("PLEDGE");
	}

	public boolean isAlgo() {
		return type.equals("ALGO");
	}

	public String getBuySymbol() {
		return buySymbol;
	}

	public void setBuySymbol(String buySymbol) {
		this.buySymbol = buySymbol;
	}

	public String getSellSymbol() {
		return sellSymbol;
	}

	public void setSellSymbol(String sellSymbol) {
		this.sellSymbol = sellSymbol;
	}

	public boolean isShowWarning() {
		return showWarning;
	}

	public void setShowWarning(boolean showWarning) {
		this.showWarning = showWarning;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
