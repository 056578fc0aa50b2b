/*
 * Displays one or more repo entrust rows in a read-only confirmation table and exposes flags
 * derived from a type string. The FXML loader calls initialize, which builds the columns, so
 * setRefItem must already have been called: createTable reads refItem to pick the amount unit.
 * Rows go in through setList or setEntrust, which replace the contents of the list bound to the
 * table. The type-check methods only compare the type set by setType.
 */
package cms.tmx.bond.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.XRepConfirmEntrust;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class XRepoConfirmDialog extends DialogObj {

	@FXML
	private TableView<XRepConfirmEntrust> tableItems;

	@FXML
	private TableColumn<XRepConfirmEntrust, String> index;

	@FXML
	private TableColumn<XRepConfirmEntrust, String> market;

	@FXML
	private TableColumn<XRepConfirmEntrust, Number> side;

	@FXML
	private TableColumn<XRepConfirmEntrust, Number> count;

	@FXML
	private TableColumn<XRepConfirmEntrust, String> colUnit;

	@FXML
	private TableColumn<XRepConfirmEntrust, Number> price;

	@FXML
	private TableColumn<XRepConfirmEntrust, String> colAcc;
	@FXML
	private TableColumn<XRepConfirmEntrust, String> colSecAcc;
	@FXML
	private TableColumn<XRepConfirmEntrust, String> colMatchType;

	@FXML
	private TableColumn<XRepConfirmEntrust, String> colSettlType;

	@FXML
	private TableColumn<XRepConfirmEntrust, String> colYield;

	/**
	 * Bound to the table once in createTable, so setList and setEntrust only need to replace its
	 * contents for the table to refresh.
	 */
	private ObservableList<XRepConfirmEntrust> list = FxUtils.newList();

	public long totalCount = 0;
	public boolean triggered = false;
	private RefItem refItem;
	/**
	 * Starts empty, so every type check below returns false until setType is called.
	 */
	private String type = "";

	private boolean showWarning = true;

	@FXML
	public void initialize() {
		createTable();
	}

	protected void createTable() {

		MxNode node = MxNodeFactory.create("market_code", "");
		// The row number is the item's position in the table's items plus one, so the first row
		// shows "1"; indexOf finds the first equal item, so equal items show the same number.
		index.setCellValueFactory(
				data -> new ReadOnlyStringWrapper(String.valueOf(data.getTableView().getItems().indexOf(data.getValue()) + 1)));
		TableUtils.initValueFactory(tableItems);
		// The market code of each row is turned into display text through the "market_code" node
		// tree, which is created once per table build.
		market.setCellValueFactory(m -> new SimpleStringProperty(node.getNode(m.getValue().getMarket()).getValue()));
		side.setCellFactory(cell -> new SideCell());
		price.setCellFactory(cell -> new ItemPriceCell());
		String priceName = "交易金额";
		// The header unit depends on the ref item code: a code containing "mini" gives "交易金额(千万)",
		// any other code gives "交易金额(亿)".
		priceName += refItem.getCode().contains("mini") ? "(千万)" : "(亿)";
		count.setText(priceName);
		count.setCellFactory(cell -> new NumberTableCell<>());
		tableItems.getColumns().remove(colUnit);
		tableItems.setItems(list);

	}

	public void setRefItem(RefItem refItem) {
		this.refItem = refItem;
	}

	public void setList(List<XRepConfirmEntrust> list) {
		this.list.setAll(list);
	}

	public void setEntrust(XRepConfirmEntrust entrust) {
		this.list.setAll(Arrays.asList(entrust));
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Both this method and AmtIsEmpty return true only when the type is exactly "PLEDGE".
	 */
	public boolean priceIsEmpty() {
		switch (type) {
		case "PLEDGE":
			return true;
		default:
			return false;
		}
	}

	public boolean AmtIsEmpty() {
		switch (type) {
		case "PLEDGE":
			return true;
		default:
			return false;
		}
	}

	public boolean isPlegde() {
		return type.equals("PLEDGE");
	}

	public boolean isAlgo() {
		return type.equals("ALGO");
	}

	public boolean isShowWarning() {
		return showWarning;
	}

	public void setShowWarning(boolean showWarning) {
		this.showWarning = showWarning;
	}

	// 显示两位小数的表格
	public class AmtDoubleTableCell<S> extends TableCell<S, Number> {
		// 千分位
		private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// Null and zero both render as blank; any other value gets grouping and two
				// decimals, so 1234.5 shows as "1,234.50".
				if (item != null && item.doubleValue() != 0) {
					setText(sDFPrice.format(item));
				} else {
					setText(null);
				}
			} else {
				setText(null);
			}
		}
	}

	/**
	 * 价格 单元格
	 */
	private class ItemPriceCell extends TableCell<XRepConfirmEntrust, Number> {

		private final PseudoClass MARKET_PRICE = PseudoClass.getPseudoClass("marketPrice");

		public ItemPriceCell() {
		}

		@Override
		public void updateItem(Number value, boolean empty) {
			if (empty) {
				setText(null);
				return;
			}

			// A cell can be non-empty while its row has no item yet, for example during cell
			// reuse, so that case is also shown as blank.
			XRepConfirmEntrust item = XRepConfirmEntrust.class.cast(getTableRow().getItem());
			if (item == null) {
				setText(null);
				return;
			}

			// Clears the marketPrice style on every update, so a reused cell never keeps it from
			// an earlier row.
			pseudoClassStateChanged(MARKET_PRICE, false);

			String text = StringUtils.toPriceStr(value.doubleValue(), 2);
			setText(text);
		}
	}

	/**
	 * 买卖方向
	 */
	private class SideCell extends TableCell<XRepConfirmEntrust, Number> {
		private Label label = new Label();
		private MxNode sideNode;

		private SideCell() {
			label.getStyleClass().add("priceTag");
			// Each cell builds its own "xrepo_side" lookup once, and updateItem reuses it together
			// with the label.
			sideNode = MxNodeFactory.create("xrepo_side", "");

		}

		@Override
		public void updateItem(Number value, boolean empty) {
			if (empty) {
				setGraphic(null);
				return;
			}

			int side = value.intValue();
			// The numeric side code is turned into a string key for the node lookup.
			label.setText(sideNode.getNode(String.valueOf(side)).getValue());
			// Codes 49, 71 and 201 get the rise style; every other code gets the fall style.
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

}
