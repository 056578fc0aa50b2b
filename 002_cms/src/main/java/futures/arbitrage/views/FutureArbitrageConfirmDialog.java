/*
 * Shows futures arbitrage orders in a read-only table for confirmation, with code, name, side,
 * quantity and price for each entry. The FXML loader injects the columns and calls initialize,
 * which binds each column to a property of the entrust and attaches custom cells. The table is
 * backed by one observable list that setList refills. Price cells use the scale of the stored
 * reference item, or 3 decimals when none is set, and side cells show the configurable buy or sell
 * text styled as rise or fall.
 */
package futures.arbitrage.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.entrust.FutureArbitrageEntrust;
import cms.tmx.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

public class FutureArbitrageConfirmDialog extends DialogObj {
	@FXML
	private TableView<FutureArbitrageEntrust> tableItems;
	@FXML
	private TableColumn<FutureArbitrageEntrust, String> index;
	@FXML
	private TableColumn<FutureArbitrageEntrust, String> colCode;
	@FXML
	private TableColumn<FutureArbitrageEntrust, String> colName;
	@FXML
	private TableColumn<FutureArbitrageEntrust, Number> colDirection;
	@FXML
	private TableColumn<FutureArbitrageEntrust, Number> colCount;
	@FXML
	private TableColumn<FutureArbitrageEntrust, Number> colPrice;

	@FXML
	private Label lbTotalCount;
	@FXML
	private Label lbTotalAmt;
	@FXML
	private Label totalTip;
	@FXML
	private Tooltip tpTip;

	/**
	 * Backing list for the table. It is created once and refilled in place, so the binding made in
	 * createTable stays valid.
	 */
	private ObservableList<FutureArbitrageEntrust> list = FxUtils.newList();
	private RefItem refItem;

	/**
	 * SideCell reads these texts each time it renders, so a change through the setters only shows
	 * on cells updated afterwards.
	 */
	private String buySymbol = "买入";
	private String sellSymbol = "卖出";
	private MxNode priceStg;

	@FXML
	public void initialize() {
		createTable();
	}

	private void createTable() {
		TableUtils.isAuto(index);
		colCode.setCellValueFactory(cellData -> cellData.getValue().secProperty());
		colName.setCellValueFactory(cellData -> cellData.getValue().secNameProperty());
		// The side and price columns get custom cells, and the count column uses a number cell.
		colDirection.setCellFactory(column -> new SideCell());
		colDirection.setCellValueFactory(cellData -> cellData.getValue().sideProperty());
		colCount.setCellValueFactory(cellData -> cellData.getValue().quantityProperty());
		colCount.setCellFactory(column -> new NumberTableCell());
		colPrice.setCellFactory(column -> new ItemPriceCell());
		colPrice.setCellValueFactory(cellData -> cellData.getValue().priceProperty());
		tableItems.setPlaceholder(new Label());
		tableItems.setItems(list);
	}


	public void setRefItem(RefItem refItem) {
		this.refItem = refItem;
	}

	private RefItem getRefItem() {
		return refItem;
	}

	public void setList(List<FutureArbitrageEntrust> list) {
		// setAll replaces the contents instead of swapping the list, so the table keeps observing
		// the same instance and redraws.
		this.list.setAll(list);
	}

	public List<FutureArbitrageEntrust> getList() {
		return list;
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

	public MxNode getPriceStg() {
		return priceStg;
	}

	public void setPriceStg(MxNode priceStg) {
		this.priceStg = priceStg;
	}

	/**
	 * Formats amounts with grouping and two decimals, so 1234.5 shows as 1,234.50. A null or zero
	 * value shows as blank text.
	 */
	public class AmtDoubleTableCell<S> extends TableCell<S, Number> {
		private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (item == null || item.doubleValue() == 0) {
					setText(null);
				} else {
					setText(sDFPrice.format(item));
				}
			} else {
				setText(null);
			}
		}
	}

	private class ItemPriceCell extends TableCell<FutureArbitrageEntrust, Number> {

		private final PseudoClass MARKET_PRICE = PseudoClass.getPseudoClass("marketPrice");

		public ItemPriceCell() {
		}

		@Override
		public void updateItem(Number value, boolean empty) {
			if (empty) {
				setText(null);
				return;
			}

			// The row's entrust is only checked for null here; the displayed text comes from the
			// cell value.
			FutureArbitrageEntrust item = FutureArbitrageEntrust.class.cast(getTableRow().getItem());
			if (item == null) {
				setText(null);
				return;
			}

			// Cleared on every update so a reused cell never keeps the marketPrice state from an
			// earlier row.
			pseudoClassStateChanged(MARKET_PRICE, false);
			// Decimal places come from the reference item when one is set. Rows rendered before
			// setRefItem is called use 3.
			int scale = getRefItem() != null ? getRefItem().getScale() : 3;
			String text = StringUtils.toPriceStr(value.doubleValue(), scale);
			setText(text);
		}
	}

	private class SideCell extends TableCell<FutureArbitrageEntrust, Number> {
		/**
		 * One label per cell, reused across updates and shown as the graphic rather than as plain
		 * text.
		 */
		private Label label = new Label();
		private MxNode sideNode;

		private SideCell() {
			this.label.getStyleClass().add("priceTag");
			sideNode = MxNodeFactory.create("side", "");
		}

		@Override
		public void updateItem(Number value, boolean empty) {
			if (empty) {
				setGraphic(null);
				return;
			}
			final int side = value.intValue();
			// 49('1') 买入, 50('2') 卖出
			if (49 == side) {
				label.setText(buySymbol);
			} else if (50 == side) {
				label.setText(sellSymbol);
			}
			// Only side 49 gets the rise style; 50 and any other code get the fall style.
			switch (side) {
			case 49:
				CssUtils.makeRise(label);
				break;
			default:
				CssUtils.makeFall(label);
			}

			setGraphic(label);
		}
	}

}
