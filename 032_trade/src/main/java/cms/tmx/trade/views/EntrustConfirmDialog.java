/*
 * Shows a table of orders for the user to confirm, with per-row direction, price, amount and a
 * shortage tip, plus total quantity, total amount and a warning line. Callers fill the list, type,
 * price nodes, ref item and mode flags; initialize then builds the column factories, computes
 * totals and shortages once, and fills the labels. Shortage checks write the insufficient flag and
 * tip onto each order, and the tip column shows them. The cell classes read isInstruction,
 * isExecution and instructionType when they render, so changes to these flags affect later
 * repaints. Orders added after initialize appear in the table, because it is bound to the same
 * list, but they are not counted in the totals.
 */
package cms.tmx.trade.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.BsDict;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.trade.entrust.SingleEntrust;
import cms.tmx.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

public class EntrustConfirmDialog<T extends SingleEntrust> extends DialogObj {

	@FXML
	private TableView<T> tableItems;
	@FXML
	private TableColumn<T, String> index;
	@FXML
	private TableColumn<T, String> colCode;
	@FXML
	private TableColumn<T, String> colName;
	@FXML
	private TableColumn<T, String> colMkt;
	@FXML
	private TableColumn<T, Number> colDirection;
	@FXML
	private TableColumn<T, Number> colCount;
	@FXML
	private TableColumn<T, Number> colPrice;
	@FXML
	private TableColumn<T, Number> colAmt;
	@FXML
	private TableColumn<T, String> colAcc;
	@FXML
	private TableColumn<T, String> colSecAcc;
	@FXML
	private TableColumn<T, String> colPorfolio;
	@FXML
	private TableColumn<T, String> colTip;
	@FXML
	private Label lbTotalCount;
	@FXML
	private Label lbTotalAmt;
	@FXML
	private Label totalTip;
	@FXML
	private Tooltip tpTip;

	@Inject
	private MObjFactory of;

	/**
	 * Bound to the table in createTable; setList replaces its contents rather than the reference,
	 * so the binding holds.
	 */
	private ObservableList<T> list = FxUtils.newList();
	/** 买入资金账户对应买入总金额 */
	private Map<FundAccount, Double> accBuyMap = new HashMap<>();
	/**
	 * Running sums built by calTotalInfo over every order; a zero total leaves its label blank.
	 */
	private long totalCount = 0;
	private double totalAmt = 0.0d;
	private String strTip = "";
	/**
	 * Set when any order is short; calTotalInfo then uses a generic note in place of the
	 * per-account funds check.
	 */
	private boolean triggered = false;
	private RefItem refItem;
	private MxNode priceStg;
	/**
	 * "PLEDGE" hides the price and amount columns and "ALGO" shows custom text as the price; type
	 * must not be null, because it is switched on and compared with equals.
	 */
	private String type = "";
	private String custom = "";

	private MxNode priceTypeLimitedStg;
	private MxNode priceTypeMktStg;
	private MxNode priceTypeBidAskStg;

	/**
	 * Face value per unit for sides 70 and 71, multiplied by 10 on XSHG by getParValue.
	 */
	private static int PAR_VALUE = 100;

	private boolean isInstruction = false;

	/**
	 * When non-empty, side 71 orders are never flagged as short; the value "3" makes SideCell show
	 * approveSymbol for sides other than 49 and 50.
	 */
	private String instructionType = "";
	
	private boolean isExecution = false;

	private String buySymbol = "买入";
	private String sellSymbol = "卖出";
	private String approveSymbol = "审批通过";

	@FXML
	public void initialize() {
		// createTable first, so the columns exist. calTotalInfo must run before initControl,
		// because the labels read totalCount, totalAmt and strTip.
		createTable();
		calTotalInfo();
		initControl();
	}

	private void initControl() {
		// 委托总数量、金额
		lbTotalCount.setText(totalCount == 0 ? "" : StringUtils.toThousands(String.valueOf(totalCount)));
		// For PLEDGE the amount label is left untouched, in line with the hidden amount column.
		if (!AmtIsEmpty()) {
			lbTotalAmt.setText(totalAmt == 0.0 ? "" : StringUtils.toPriceStr(totalAmt, 2));
		}
		// 提示信息
		totalTip.getStyleClass().add("priceTag");
		totalTip.setText(strTip);
		CssUtils.makeRise(totalTip);
		tpTip.setText(strTip);
	}

	/**
	 * Example: two buys (side 49) on one account, 100 at 10.0 and 200 at 5.0, give totalCount 300
	 * and accBuyMap 2000.0. With 1500 available, and neither order short on its own, strTip gets
	 * that account's investId followed by 账号可用资金不足 and a tab.
	 */
	private void calTotalInfo() {
		for (T item : list) {
			double money = getMoney(item);
			// 买入才需要计算需要金额
			if (isBuy(item)) {
				// The map merges amounts by FundAccount equals and hashCode, so orders on the same
				// account add together.
				Double num = accBuyMap.get(item.getFundAccount());
				accBuyMap.put(item.getFundAccount(), num == null ? money : (num + money));
			}
			// 总数量、总金额
			totalCount = totalCount + item.getQuantity();
			totalAmt = totalAmt + money;

			// 判断该委托的资金或数量是否不足
			if (checkSufficient(item))
				triggered = true;
		}
		if (triggered) {
			// Replaces any account message; the return skips the per-account loop, so only row
			// tips explain the shortage.
			strTip = "请注意备注信息提示\n";
			return;
		}

		// 判断资金账户资金是否充足，若不充足则拼接提示信息
		for (FundAccount acc : accBuyMap.keySet()) {
			// Compares each account's summed buy amount with its available funds, so several
			// orders that each fit can still together exceed the balance.
			if (acc.getAvailable() < accBuyMap.get(acc)) {
				strTip = strTip + acc.getInvestId() + "账号可用资金不足\t";
			}
		}
	}

	/**
	 * Updates the order's insufficient flag and tip as a side effect. Sides not listed keep
	 * whatever flag they already had, and that flag is returned. Example: side 50 with quantity
	 * 500 and canSell 300 sets insufficient with tip 可卖数不足.
	 */
	private boolean checkSufficient(T item) {
		switch (item.getSide()) {
		case 49:
		case 70:
			// Sides 49 and 70 compare money with the account's available funds; side 71 is
			// excluded here and in isBuy.
			item.setInsufficient(getMoney(item) > item.getFundAccount().getAvailable());
			item.setTip(item.isInsufficient() ? "可用资金不足" : "");
			break;

		case 50:
			item.setInsufficient(item.getQuantity() > item.getCanSell());
			item.setTip(item.isInsufficient() ? "可卖数不足" : "");
			break;
		case 71:
			item.setInsufficient(item.getQuantity() > item.getCanBuy());
			item.setTip(item.isInsufficient() ? "标准券不足" : "");
			
			// Runs after the check, so in instruction mode it overrides any shortage found just
			// above.
			if(!instructionType.isEmpty()) {
				item.setInsufficient(false);
				item.setTip("");
			}
			
			break;
		case 82:
			item.setInsufficient(item.getQuantity() > item.getCanBuy());
			item.setTip(item.isInsufficient() ? "可入库数量不足" : "");
			break;
		case 83:
			item.setInsufficient(item.getQuantity() > item.getCanSell());
			item.setTip(item.isInsufficient() ? "可出库数量不足" : "");
			break;
		default:
			break;
		}

		return item.isInsufficient();
	}

	private void createTable() {
		// Maps market codes to display text and is loaded once for the whole column.
		MxNode node = of.create(MxNode.class).load("market_code", "");
		// Numbers rows by indexOf, which returns the first equal element, so equal orders show the
		// same number.
		index.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(String.valueOf(
			cellData.getTableView().getItems().indexOf(cellData.getValue()) + 1
		)));

		colCode.setCellValueFactory(cellData -> cellData.getValue().secProperty());
		colName.setCellValueFactory(cellData -> cellData.getValue().secNameProperty());
		colMkt.setCellValueFactory(cellData ->
			new SimpleStringProperty(node.getNode(cellData.getValue().getMarket()).getValue())
		);
		colDirection.setCellFactory(column -> new SideCell());
		colDirection.setCellValueFactory(cellData -> cellData.getValue().sideProperty());
		colCount.setCellValueFactory(cellData -> cellData.getValue().quantityProperty());
		colCount.setCellFactory(column -> new NumberTableCell());
		// ALGO shows the same custom text in every price cell. PLEDGE sets no factories, so the
		// price column stays blank.
		if (isAlgo()){
			colPrice.setCellValueFactory(cellData -> new SimpleObjectProperty(custom));
			colPrice.setText("算法名称");
		} else if (!priceIsEmpty()) {
			colPrice.setCellFactory(column -> new ItemPriceCell());
			colPrice.setCellValueFactory(cellData -> cellData.getValue().priceProperty());
		}
		if (!AmtIsEmpty()) {
			colAmt.setCellFactory(column -> new AmtDoubleTableCell<T>());
			// Uses getMoney, the same figure that feeds totalAmt, so row amounts add up to the
			// total.
			colAmt.setCellValueFactory(cellData -> new SimpleDoubleProperty(getMoney(cellData.getValue())));
		}

		colAcc.setCellValueFactory(cellData -> cellData.getValue().investorIdProperty());
		colSecAcc.setCellValueFactory(cellData -> cellData.getValue().investorSecIdProperty());
		colPorfolio.setCellValueFactory(cellData -> cellData.getValue().portfolioNameProperty());
		colTip.setCellFactory(column -> new TipCell());
		colTip.setCellValueFactory(cellData -> cellData.getValue().tipProperty());

		tableItems.setItems(list);
	}

	private boolean isBuy(T item) {
		// Only sides 49 and 70 count toward the per-account buy totals.
		if (item.getSide() != BsDict.BUY && item.getSide() != BsDict.SIDE_LEND)
			return false;
		else
			return true;
	}

	private boolean isSell(T item) {
		if (item.getSide() == BsDict.SELL)
			return true;
		else
			return false;
	}

	/**
	 * Precondition: market must be non-null. XSHG gives 1000 and other markets give 100.
	 */
	private int getParValue(T item) {
		// 上海市场面额为其他市场的10倍
		return item.getMarket().equals("XSHG")?10*PAR_VALUE:PAR_VALUE;
	}

	/**
	 * Sides 70 and 71 ignore price: quantity 5 on XSHG gives 5000.0. Other sides use quantity
	 * times price, with an extra factor of 10 for XSHG bonds: quantity 10 at 100.5 gives 10050.0.
	 */
	private double getMoney(T item) {
		switch (item.getSide()) {
		case 70:
		case 71:
			return item.getQuantity() * getParValue(item);
		default:
			if("XSHG".equals(item.getMarket()) && "BOND".equals(item.getSecType()))
				return item.getQuantity() * item.getPrice()*10;
			return item.getQuantity() * item.getPrice();
		}
	}

	/**
	 * 设置证券配置信息节点
	 */
	public void setRefItem(RefItem refItem) {
		this.refItem = refItem;
	}

	/**
	 * 证券配置信息节点
	 */
	private RefItem getRefItem() {
		return this.refItem;
	}

	/**
	 * 设置委托价格节点
	 */
	public void setPriceStg(MxNode priceStg) {
		this.priceStg = priceStg;
	}

	/**
	 * 委托价格节点
	 */
	private MxNode getPriceStg() {
		return this.priceStg;
	}

	/** 展示委托集合 */
	public void setList(List<T> list) {
		// Copies the elements into the existing observable list; the caller's list is not kept.
		this.list.setAll(list);
	}

	public EntrustConfirmDialog() {
		// Sets the inherited fxml field to name the layout this dialog loads.
		fxml = "CcsEntrustConfirmDialog.fxml";
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	/**
	 * True only for type "PLEDGE"; createTable uses it to leave the price column unset.
	 */
	public boolean priceIsEmpty() {
		switch (type) {
		case "PLEDGE":
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * True only for "PLEDGE"; it gates both the amount column and the total amount label.
	 */
	public boolean AmtIsEmpty() {
		switch (type) {
		case "PLEDGE":
			return true;
		default:
			break;
		}
		return false;
	}

	/** 质押委托 */
	public boolean isPlegde() {
		return type.equals("PLEDGE");
	}
	/** 算法委托 */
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

	public boolean isInstruction() {
		return isInstruction;
	}

	public void setIsInstruction(boolean isInstruction) {
		this.isInstruction = isInstruction;
	}

	public MxNode getPriceTypeLimitedStg() {
		return priceTypeLimitedStg;
	}

	public void setPriceTypeLimitedStg(MxNode priceTypeLimitedStg) {
		this.priceTypeLimitedStg = priceTypeLimitedStg;
	}

	public MxNode getPriceTypeMktStg() {
		return priceTypeMktStg;
	}

	public void setPriceTypeMktStg(MxNode priceTypeMktStg) {
		this.priceTypeMktStg = priceTypeMktStg;
	}

	public MxNode getPriceTypeBidAskStg() {
		return priceTypeBidAskStg;
	}

	public void setPriceTypeBidAskStg(MxNode priceTypeBidAskStg) {
		this.priceTypeBidAskStg = priceTypeBidAskStg;
	}

	public boolean isExecution() {
		return isExecution;
	}

	public void setExecution(boolean isExecution) {
		this.isExecution = isExecution;
	}

	public void setInstructionType(String instructionType) {
		this.instructionType = instructionType;
	}

	/** 表格中（成交）委托价格 */
	private class ItemPriceCell extends TableCell<T, Number> {
		/**
		 * A CSS pseudo-class that is switched on for market and bid/ask order types, so they can
		 * be styled apart from plain prices.
		 */
		private final PseudoClass MARKET_PRICE = PseudoClass.getPseudoClass("marketPrice");

		public ItemPriceCell() {
		}

		@Override
		public void updateItem(final Number value, boolean empty) {
			super.updateItem(value, empty);
			if (empty) {
				setText(null);
			} else {
				// The order type comes from the row's item, not the cell value, so a row without
				// an item shows nothing.
				T item = getTableRow().getItem();
				if (item == null) {
					setText(null);
					return;
				}

				// In instruction mode, order type 49 shows a market label, 50 shows the limited
				// node value with an optional price suffix, 0 shows a bid/ask label, and any other
				// type shows the formatted price.
				if (isInstruction) {
					if (item.getOrderType() == 49) {
						setText(getPriceTypeMktStg() != null ? "市价-" + getPriceTypeMktStg().getValue() : "");
						pseudoClassStateChanged(MARKET_PRICE, true);
					} else if (item.getOrderType() == 50) {
						pseudoClassStateChanged(MARKET_PRICE, false);
						// Without a ref item the unit is 0.01, in instruction mode as otherwise.
						double unit = getRefItem() != null ? getRefItem().getPriceUnit() : 0.01;
						String text = "";
						// A zero limit price shows only the node value, with no "-price" suffix.
						if (value.doubleValue() != 0.0)
							text = "-" + StringUtils.toPriceStr(value.doubleValue(), unit);
						setText((getPriceTypeLimitedStg() != null ? getPriceTypeLimitedStg().getValue() : "") + text);
					} else if (item.getOrderType() == 0) {
						setText(getPriceTypeBidAskStg() != null ? "盘口-" + getPriceTypeBidAskStg().getValue() : "");
						pseudoClassStateChanged(MARKET_PRICE, true);
					} else {
						pseudoClassStateChanged(MARKET_PRICE, false);
						double unit = getRefItem() != null ? getRefItem().getPriceUnit() : 0.01;
						String text = StringUtils.toPriceStr(value.doubleValue(), unit);
						setText(text);
					}
				} else {
					if (item.getOrderType() == 49) {
						// Execution dialogs take the market text from priceTypeMktStg; others take
						// it from priceStg.
						if (isExecution) {
							setText(getPriceTypeMktStg() != null ? "市价-" + getPriceTypeMktStg().getValue() : "");
							pseudoClassStateChanged(MARKET_PRICE, true);
						} else {
							setText(getPriceStg() != null ? "市价-" + getPriceStg().getValue() : "");
							pseudoClassStateChanged(MARKET_PRICE, true);
						}
					} else {
						pseudoClassStateChanged(MARKET_PRICE, false);
						double unit = getRefItem() != null ? getRefItem().getPriceUnit() : 0.01;
						String text = StringUtils.toPriceStr(value.doubleValue(), unit);
						setText(text);
					}
				}
			}
		}
	}


	/** 表格中（委托）金额 */
	public class AmtDoubleTableCell<S> extends TableCell<S, Number> {
		/**
		 * The pattern ",##0.00" renders 12345.6 as "12,345.60"; null or zero leaves the cell
		 * blank.
		 */
		private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (item != null && item.doubleValue() != 0.0) {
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
	 * 表格中（委托）方向
	 */
	private class SideCell extends TableCell<T, Number> {
		/**
		 * Each cell reuses one label and loads its own side dictionary when it is created.
		 */
		private Label label = new Label();
		private MxNode sideNode;

		private SideCell() {
			label.getStyleClass().add("priceTag");
			sideNode = of.create(MxNode.class).load("side", "");
		}

		@Override
		public void updateItem(Number value, boolean empty) {
			super.updateItem(value, empty);

			if (empty) {
				setGraphic(null);

			} else {

				int side = value.intValue();
				// In instruction mode, sides 49 and 50 use the settable buy and sell symbols.
				// Other sides show approveSymbol when instructionType is "3" and the dictionary
				// text otherwise.
				if (isInstruction) {
					if (49 == side) {
						label.setText(buySymbol);
					} else if (50 == side) {
						label.setText(sellSymbol);
					} else if("3".equals(instructionType)) {
						label.setText(approveSymbol);
					} else {
						label.setText(sideNode.getNode(String.valueOf(side)).getValue());
					}
				} else {
					label.setText(sideNode.getNode(String.valueOf(side)).getValue());
				}

				// Sides 49, 71 and 201 get the rise style; every other side, 50 included, gets the
				// fall style.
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

	/**
	 * 表格中（委托）提示
	 */
	private class TipCell extends TableCell<T, String> {
		/**
		 * Always styled as rise, so every tip shows in the same emphasis; an empty tip still shows
		 * the label with no text.
		 */
		private Label label = new Label();

		private TipCell() {
			label.getStyleClass().add("priceTag");
			CssUtils.makeRise(label);
		}

		@Override
		public void updateItem(String value, boolean empty) {
			super.updateItem(value, empty);

			if (empty) {
				setGraphic(null);

			} else {
				label.setText(value);
				setGraphic(label);
			}

		}

	}

}
