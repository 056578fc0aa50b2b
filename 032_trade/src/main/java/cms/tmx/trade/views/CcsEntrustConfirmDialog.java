/*
 * Shows a batch of CcsSingleEntrust rows in a confirmation table, totals their quantity and
 * amount, and marks rows or accounts that lack funds or holdings. Callers fill the list, type,
 * flags and maps through the setters; initialize then runs once to wire cell factories, compute
 * totals and warnings, and set labels and column visibility. Totals and tips are computed only in
 * initialize, so later setter calls do not update them. Trader choices and expiry dates picked in
 * the table are written into fundTraderMap and insExpiredMap. isOK checks those maps, and callers
 * read them back through the getters.
 */
package cms.tmx.trade.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.DateStrConverter;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.define.BsDict;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.User;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.WorkflowTemplete;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.utils.StringUtils;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableObjectValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.controlsfx.control.CheckComboBox;

public class CcsEntrustConfirmDialog extends DialogObj {
	public CcsEntrustConfirmDialog() {
	}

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
	private TableColumn<CcsSingleEntrust, Object> colTrader;

	@FXML
	private TableColumn<CcsSingleEntrust, Object> colExpiredDate;

	@FXML
	private TableColumn<CcsSingleEntrust, String> colPorfolio;
	@FXML
	private TableColumn<CcsSingleEntrust, String> colTip;
	@FXML
	private Label lbTotalCount;
	@FXML
	private Label lbTotalAmt;
	@FXML
	private Label lbRmbAmt;
	@FXML
	private Label totalTip;
	@FXML
	private Tooltip tpTip;
	@FXML
	private HBox hboxPostil;
	@FXML
	private TextArea txtaPostil;
	@FXML
	private Label labInfo;
	@Inject
	private MxAlert alert;

	/**
	 * The table is bound to this observable list in createTable, so setList only replaces its
	 * contents and never rebinds it.
	 */
	private ObservableList<CcsSingleEntrust> list = FxUtils.newList();
	/**
	 * Holds the sum of buy-side row amounts for each fund account, filled by calTotalInfo and used
	 * for the account-level funds check.
	 */
	private Map<FundAccount, Double> accBuyMap = new HashMap<>();
	/**
	 * Accumulated by calTotalInfo, so a second call would double the totals.
	 */
	public long totalCount = 0;
	private double totalAmt = 0;
	private String strTip = "";
	/**
	 * Set when any row is found short by checkSufficient. It then replaces the account-level
	 * summary with a generic notice.
	 */
	public boolean triggered = false;// 信息提示是否触发
	private RefItem refItem;
	private MxNode priceStg;
	private String type = "";
	private String custom = "";
	private MxNode priceTypeLimitedStg;
	private MxNode priceTypeMktStg;
	private MxNode priceTypeBidAskStg;
	/**
	 * Base unit for getParValue: XSHG rows use 10 times this value, and other markets use it as it
	 * is.
	 */
	private static int PAR_VALUE = 100;
	private boolean isInstruction = false;
	private String instructionPanelType = "";
	private boolean isExecution = false;
	private boolean isHkwolun = false;
	private boolean isHk = false;
	private boolean isBuy = false;
	private boolean isBlock = false;
	private String buySymbol = "买入";
	private String sellSymbol = "卖出";
	private String approveSymbol = "审批通过";
	private String unit = "";
	private boolean showWarning = true;// 是否显示可用不足
	private boolean mail = false;

	private Map<FundAccount, AppointedTraderSetting> fundTraderMap = new HashMap<>();
	/**
	 * Maps each fund account to an expiry date in yyyyMMdd form, or "" once a picker is cleared.
	 * Written by the date pickers and checked in isOK.
	 */
	private Map<FundAccount, String> insExpiredMap = new HashMap<>();

	@FXML
	public void initialize() {
		createTable();
		calTotalInfo();
		initControl();
		showGemTip();
	}

	private static final String GEM_BUY_TIP = "连续竞价阶段，您的买入申报若价格高于基准价的102%,将会被暂存,当股价进入有效竞价范围方可参与竞价，请注意查看委托状态.";
	private static final String GEM_SELL_TIP = "连续竞价阶段，您的卖出申报若价格低于基准价的98%,将会被暂存,当股价进入有效竞价范围方可参与竞价，请注意查看委托状态.";

	/**
	 * Execution mode only. The first row whose code starts with "30" on XSHE and whose side counts
	 * as buy or sell decides the message; rows that are neither are skipped.
	 */
	private void showGemTip() {
		for (CcsSingleEntrust ccsSingleEntrust : list) {
			if (!isGem(ccsSingleEntrust)) {
				continue;
			}
			if (!isExecution()) {
				continue;
			}
			if (isBuy(ccsSingleEntrust)) {
				labInfo.setText(GEM_BUY_TIP);
				break;
			} else if (isSell(ccsSingleEntrust)) {
				labInfo.setText(GEM_SELL_TIP);
				break;
			}
		}
	}

	protected void initControl() {
		// A zero total shows as blank instead of "0".
		lbTotalCount.setText(totalCount == 0 ? "" : StringUtils.toThousands(String.valueOf(totalCount)));
		if (!AmtIsEmpty()) {
			lbTotalAmt.setText(totalAmt == 0 ? "" : StringUtils.toPriceStr(totalAmt, 2));
			if (isHkwolun && totalAmt != 0) {
				// The rate depends on the dialog-wide isBuy flag, not on each row, and an empty
				// rate counts as 1. For example totalAmt 10000 at rate "0.9" shows 9000.00(RMB).
				String rate = isBuy ? RefItem.getAskRate() : RefItem.getBidRate();
				double rmb = totalAmt * (rate.isEmpty() ? 1 : Double.parseDouble(rate));
				lbRmbAmt.setText(StringUtils.toPriceStr(rmb, 2) + "(RMB)");
			}
		}
		totalTip.getStyleClass().add("priceTag");
		totalTip.setText(strTip);
		CssUtils.makeRise(totalTip);
		tpTip.setText(strTip);
		// The postil box shows for any panel type except "0", and its formatter pattern accepts
		// any characters, newlines included.
		if (!"0".equals(instructionPanelType)) {
			hboxPostil.setVisible(true);
			txtaPostil.setTextFormatter(new MxFormatter("[\\s\\S]*", 100));
		}
		if (fundTraderMap == null || fundTraderMap.isEmpty()) {
			colTrader.setVisible(false);
		}
		// The expiry column stays visible only for panel types "1" and "2" and not in mail mode.
		// Type "30" removes the column from the table altogether.
		if (!"2".equals(instructionPanelType) && !"1".equals(instructionPanelType)) {
			colExpiredDate.setVisible(false);
		}
		if (isMail()) {
			colExpiredDate.setVisible(false);
		}
		if ("30".equals(instructionPanelType)) {
			tableItems.getColumns().remove(colExpiredDate);
		}
		if(isHk) {
			lbRmbAmt.setVisible(false);
		}
	}

	/**
	 * Only buy-side rows feed accBuyMap, but every row adds to totalCount and totalAmt. Because of
	 * the && short-circuit, checkSufficient (and so each row's tip) runs only when showWarning is
	 * true.
	 */
	private void calTotalInfo() {
		for (CcsSingleEntrust item : list) {
			double money = getMoney(item);
			if (isBuy(item)) {
				Double num = accBuyMap.get(item.getFundAccount());
				accBuyMap.put(item.getFundAccount(), num == null ? money : num.doubleValue() + money);
			}
			totalCount += item.getQuantity();
			totalAmt += money;
			if (showWarning && checkSufficient(item)) {
				triggered = true;
			}
		}
		// When any row is short, the per-account summary is skipped and strTip becomes only the
		// generic notice.
		if (triggered) {
			strTip = "请注意备注信息提示\n";
			return;
		}
		StringBuilder bld = new StringBuilder();
		// With warnings off, strTip stays "".
		if (!showWarning) {
			return;
		}
		// Each account's summed buys are converted with the ask rate in Hong Kong mode and then
		// compared with available funds. Example: buys of 3000 and 4000 against 5000 available
		// give 7000 > 5000, so the account id is appended. A short account whose markets include
		// XHKG ends the scan, and accounts not yet visited are not reported.
		for (FundAccount acc : accBuyMap.keySet()) {
			double money = accBuyMap.get(acc);
			money = isHkwolun ? getRmbBuyMoneyByHK(money) : money;
			if (acc.getAvailable() < money) {
				if (acc.getInvestmarkets().contains("XHKG")) {
					break;
				}
				bld.append(acc.getInvestId()).append("账号可用资金不足").append('\t');
			}
		}
		strTip = bld.toString();
	}

	/**
	 * HK/USA market rows keep the flag already on the item. Side codes 49, 70 and 84 compare the
	 * row amount with the account's available funds. Codes 50 and 83 compare quantity with
	 * canSell, and 71 and 82 compare it with canBuy. Other codes return the existing flag
	 * unchanged. Example: side 50, quantity 500, canSell 300 gives insufficient with its tip.
	 */
	private boolean checkSufficient(CcsSingleEntrust item) {
		if (BsDict.HKUSA_MARKET.contains(item.getMarket())) {
			return item.isInsufficient();
		}
		switch (item.getSide()) {
		case 49:
		case 70:
		case 84:
			double money = getMoney(item);
			money = isHkwolun ? getRmbBuyMoneyByHK(money) : money;
			item.setInsufficient(money > item.getFundAccount().getAvailable());
			item.setTip(item.isInsufficient() ? "可用资金不足" : "");
			break;
		case 50:
			item.setInsufficient(item.getQuantity() > item.getCanSell());
			item.setTip(item.isInsufficient() ? "可卖数不足" : "");
			break;
		case 71:
			item.setInsufficient(item.getQuantity() > item.getCanBuy());
			item.setTip(item.isInsufficient() ? "标准券不足" : "");
			// In any instruction panel, code 71 rows are never flagged, whatever the canBuy
			// result.
			if (!instructionPanelType.isEmpty()) {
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

	protected void createTable() {
		MxNode node = MxNodeFactory.create("market_code", "");
		// The row number comes from indexOf, so two rows that compare equal both show the first
		// one's position.
		index.setCellValueFactory(features -> new ReadOnlyStringWrapper(
				String.valueOf(features.getTableView().getItems().indexOf(features.getValue()) + 1)));
		colCode.setCellValueFactory(features -> features.getValue().secProperty());
		colName.setCellValueFactory(features -> features.getValue().secNameProperty());
		colMkt.setCellValueFactory(features -> new SimpleStringProperty(
				node.getNode(features.getValue().getMarket()).getValue()));
		colDirection.setCellFactory(column -> new SideCell());
		colDirection.setCellValueFactory(features -> features.getValue().sideProperty());
		colCount.setCellValueFactory(features -> features.getValue().quantityProperty());
		colCount.setCellFactory(column -> new NumberTableCell());
		// Copies the dialog-wide unit into each row as its cell is rendered, so setUnit must come
		// before the table shows.
		colUnit.setCellValueFactory(features -> {
			features.getValue().setUnit(unit);
			return features.getValue().unitProperty();
		});
		if (isAlgo()) {
			// the price column shows the algorithm name instead of a price
			colPrice.setCellValueFactory(features -> new SimpleObjectProperty(custom));
			colPrice.setText("算法名称");
		} else {
			// PLEDGE leaves price and amount without a value factory, so those columns stay empty.
			if (!priceIsEmpty()) {
				colPrice.setCellFactory(column -> new ItemPriceCell());
				colPrice.setCellValueFactory(features -> features.getValue().priceProperty());
			}
		}
		if (!AmtIsEmpty()) {
			colAmt.setCellFactory(column -> new AmtDoubleTableCell<CcsSingleEntrust>());
			colAmt.setCellValueFactory(features -> new SimpleDoubleProperty(getMoney(features.getValue())));
		}
		// The suffix is added to the current header text, which is the algorithm header when type
		// is ALGO.
		if (isHkwolun) {
			colPrice.setText(colPrice.getText() + "(HKD)");
			colAmt.setText(colAmt.getText() + "(HKD)");
		}
		// Replaces the ItemPriceCell and AmtDoubleTableCell factories set above with three-decimal
		// cells for both columns.
		if(isHk) {
			colPrice.setCellFactory(column-> new DoubleTableCell<>());
			colAmt.setCellFactory(column-> new DoubleTableCell<>());
		}
		colAcc.setCellValueFactory(features -> features.getValue().investorIdProperty());
		colSecAcc.setCellValueFactory(features -> features.getValue().investorSecIdProperty());
		colPorfolio.setCellValueFactory(features -> features.getValue().portfolioNameProperty());
		colTip.setCellFactory(column -> new TipCell());
		colTip.setCellValueFactory(features -> features.getValue().tipProperty());
		colTrader.setCellValueFactory(features -> setTraderChooser(features));
		colExpiredDate.setCellValueFactory(features -> setExpiredDateChooser(features));
		tableItems.setItems(list);
	}

	/**
	 * Returns null, giving an empty cell, when the row, its account or that account's setting is
	 * missing. Each call builds a new combo box with every user checked. The listener is attached
	 * after checkAll, so the initial check does not write appointedTraderIds. Every later check
	 * change rebuilds the setting's id list from the checked users, which isOK then reads.
	 */
	private ObservableObjectValue<Object> setTraderChooser(TableColumn.CellDataFeatures<CcsSingleEntrust, Object> features) {
		CcsSingleEntrust en = features.getValue();
		if (en == null || en.getFundAccount() == null) {
			return null;
		}
		AppointedTraderSetting setting = fundTraderMap.get(en.getFundAccount());
		if (setting == null) {
			return null;
		}
		HBox box = new HBox();
		CheckComboBox<User> comboBox = new CheckComboBox<>();
		comboBox.getItems().setAll(setting.getUsers());
		comboBox.getCheckModel().checkAll();
		ListChangeListener<? super User> tradersLis = ob -> {
			setting.getAppointedTraderIds().clear();
			ObservableList<User> checkedItems = comboBox.getCheckModel().getCheckedItems();
			for (User checkUser : checkedItems) {
				setting.getAppointedTraderIds().add(checkUser.getId());
			}
		};
		comboBox.getCheckModel().getCheckedItems().addListener(tradersLis);
		box.setSpacing(10);
		box.setAlignment(Pos.CENTER);
		box.getChildren().add(comboBox);
		return new ReadOnlyObjectWrapper<>(box);
	}

	/**
	 * Each call builds a fresh picker limited by setDaysLaterLimit to 30 days. The listener is
	 * added before setValue, so on the first build today's date lands in insExpiredMap keyed by
	 * fund account; a rebuilt picker shows the date already stored for that account.
	 * Rows that share an account overwrite each other's entry, and the last one written wins.
	 */
	private ObservableObjectValue<Object> setExpiredDateChooser(TableColumn.CellDataFeatures<CcsSingleEntrust, Object> features) {
		HBox box = new HBox();
		DatePicker dp = new DatePicker();
		DatePickerUtils.setDaysLaterLimit(dp, 30);
		dp.setEditable(false);
		// Shows dates as yyyyMMdd.
		dp.setConverter((StringConverter) new DateStrConverter("yyyyMMdd"));
		dp.valueProperty().addListener((ChangeListener<LocalDate>) (ob, oldV, newV) -> {
			// A cleared picker blanks both the row's date and the account's entry. A chosen date
			// is stored only in the map, with its ISO dashes removed (yyyy-MM-dd becomes
			// yyyyMMdd).
			if (newV == null || StringUtils.isEmpty(newV.toString())) {
				features.getValue().setInsExpiredDate("");
				insExpiredMap.put(features.getValue().getFundAccount(), "");
				return;
			}
			insExpiredMap.put(features.getValue().getFundAccount(), newV.toString().replace("-", ""));
		});
		box.setSpacing(10);
		// A rebuilt picker shows the date already stored for the account instead of today's.
		String stored = insExpiredMap.get(features.getValue().getFundAccount());
		if (stored == null) {
			dp.setValue(LocalDate.now());
		} else if (!stored.isEmpty()) {
			dp.setValue(LocalDate.parse(stored, DateTimeFormatter.BASIC_ISO_DATE));
		}
		box.setAlignment(Pos.CENTER);
		box.getChildren().add(dp);
		return new ReadOnlyObjectWrapper<>(box);
	}

	/**
	 * In instruction mode, codes 49 and 201 show buySymbol and 50 shows sellSymbol. Under panel
	 * type "3", every other code shows approveSymbol; otherwise the text comes from the "side"
	 * dictionary node. Codes 49, 201 and 71 get the rise style, and all others get the fall style.
	 */
	private class SideCell extends TableCell<CcsSingleEntrust, Number> {
		private Label label = new Label();
		private MxNode sideNode;

		private SideCell() {
			label.getStyleClass().add("priceTag");
			sideNode = MxNodeFactory.create("side", "");
		}

		@Override
		public void updateItem(Number value, boolean empty) {
			super.updateItem(value, empty);
			if (empty) {
				setGraphic(null);
				return;
			}
			// value is assumed non-null whenever the cell is not empty.
			int side = value.intValue();
			if (isInstruction) {
				if (49 == side || 201 == side) {
					label.setText(buySymbol);
				} else if (50 == side) {
					label.setText(sellSymbol);
				} else if ("3".equals(instructionPanelType)) {
					label.setText(approveSymbol);
				} else {
					label.setText(sideNode.getNode(String.valueOf(side)).getValue());
				}
			} else {
				label.setText(sideNode.getNode(String.valueOf(side)).getValue());
			}

			switch (side) {
			case 49:
			case 201:
			case 71:
				CssUtils.makeRise(label);
				break;
			default:
				CssUtils.makeFall(label);
				break;
			}
			setGraphic(label);
		}
	}

	/**
	 * Tips always use the rise style, whatever their text.
	 */
	private class TipCell extends TableCell<CcsSingleEntrust, String> {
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
				return;
			}
			label.setText(value);
			setGraphic(label);
		}
	}

	/**
	 * The order type lives on the row item, not in the price value, so the cell reads the row to
	 * choose between a strategy label and a formatted price.
	 */
	private class ItemPriceCell extends TableCell<CcsSingleEntrust, Number> {
		private final PseudoClass MARKET_PRICE = PseudoClass.getPseudoClass("marketPrice");

		public ItemPriceCell() {
		}

		@Override
		public void updateItem(Number value, boolean empty) {
			super.updateItem(value, empty);
			if (empty) {
				setText(null);
				return;
			}
			CcsSingleEntrust item = CcsSingleEntrust.class.cast(getTableRow().getItem());
			if (item == null) {
				setText(null);
				return;
			}
			if (isInstruction) {
				if ((item.getOrderType() == 49)) {
					// The value comes from priceTypeMktStg, which is checked for null first.
					setText(getPriceTypeMktStg() != null ? "市价-" + getPriceTypeMktStg().getValue() : "");
					pseudoClassStateChanged(MARKET_PRICE, true);
				} else if (item.getOrderType() == 50) {
					pseudoClassStateChanged(MARKET_PRICE, false);
					String text = "";
					if (value.doubleValue() != 0) {
						text = getPriceTypeLimitedStg() != null ? "-" : "";
						text = text + StringUtils.toStr(value.doubleValue(), getRefScale());
					}
					if (getPriceTypeLimitedStg() != null && "3".equals(getPriceTypeLimitedStg().getRaw())) {
						text = "";
					}
					setText((getPriceTypeLimitedStg() != null ? getPriceTypeLimitedStg().getValue() : "") + text);
				} else if (item.getOrderType() == 0) {
					setText(getPriceTypeBidAskStg() != null ? "盘口-" + getPriceTypeBidAskStg().getValue() : "");
					pseudoClassStateChanged(MARKET_PRICE, true);
				} else {
					pseudoClassStateChanged(MARKET_PRICE, false);
					String text = StringUtils.toStr(value.doubleValue(), getRefScale());
					setText(text);
				}
			} else {
				if (item.getOrderType() == 49) {
					if (isExecution) {
						setText(getPriceTypeMktStg() != null ? "市价-" + getPriceTypeMktStg().getValue() : "");
						pseudoClassStateChanged(MARKET_PRICE, true);
					} else {
						setText(getPriceStg() != null ? "市价-" + getPriceStg().getValue() : "");
						pseudoClassStateChanged(MARKET_PRICE, true);
					}

				} else {
					// refItem is dereferenced whenever the sec type is not SBFWD, so setRefItem
					// must be called before such rows render. Forward and HK/USA prices use three
					// decimals; other prices use getRefScale.
					if (item.getSecType().equals("SBFWD") || (refItem.getType().equals("FORWARD"))) {
						String text = StringUtils.toStr(value.doubleValue(), 3);
						setText(text);
					} else {
						if (BsDict.HKUSA_MARKET.contains(item.getMarket())) {
							String text = StringUtils.toStr(value.doubleValue(), 3);
							setText(text);
						} else {
							pseudoClassStateChanged(MARKET_PRICE, false);
							String text = StringUtils.toStr(value.doubleValue(), getRefScale());
							setText(text);
						}
					}
				}
			}
		}
	}

	/**
	 * Formats with thousands grouping at the given scale, three by default.
	 */
	public class DoubleTableCell<S> extends TableCell<S, Number> {
		private int scale = 3;

		public DoubleTableCell() {

		}

		public DoubleTableCell(int scale) {
			this.scale = scale;
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (item != null) {
					setText(StringUtils.toThousands(String.valueOf(item), scale));
				}
			} else {
				setText(null);
			}
		}

	}

	/**
	 * Zero amounts show blank. The pattern groups thousands with two decimals, so 1234567.891
	 * shows 1,234,567.89.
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

	/**
	 * Codes 70 and 71 ignore price and use quantity times par value, so 5 on XSHG gives 5000. XSHG
	 * bonds and convertible subscriptions multiply by 10, so 10 at 100.5 gives 10050. FORWARD
	 * divides by 100. Other branches truncate quantity to a long first.
	 */
	private double getMoney(CcsSingleEntrust item) {
		switch (item.getSide()) {
		case 70:
		case 71:
			return item.getQuantity() * getParValue(item);
		default:
			if ("XSHG".equals(item.getMarket())
					&& ("BOND".equals(item.getSecType()) || "可转债申购".equals(item.getSubSecType()))) {
				return item.getQuantity().longValue() * item.getPrice() * 10;
			} else if ("FORWARD".equals(item.getSecType())) {
				return item.getQuantity().longValue() * item.getPrice() / 100;
			}
			return item.getQuantity().longValue() * item.getPrice();
		}
	}

	private int getParValue(CcsSingleEntrust item) {
		return item.getMarket().equals("XSHG") ? 10 * PAR_VALUE : PAR_VALUE;
	}

	/**
	 * Block mode always uses three decimals. Otherwise the refItem's scale is used, 2 when no
	 * refItem is set, and a scale of 0 is treated as 3.
	 */
	private int getRefScale() {
		if (isBlock) {
			return 3;
		}
		int scale = getRefItem() != null ? getRefItem().getScale() : 2;
		return scale == 0 ? 3 : scale;

	}

	/**
	 * Counts BsDict.BUY, BsDict.SIDE_BORROW and code 84 as buys; these rows go into accBuyMap.
	 */
	private boolean isBuy(CcsSingleEntrust item) {
		if (item.getSide() == BsDict.BUY || item.getSide() == BsDict.SIDE_BORROW
				|| item.getSide() == 84) {
			return true;
		}
		return false;
	}

	private boolean isSell(CcsSingleEntrust item) {
		if (item.getSide() == BsDict.SELL) {
			return true;
		}
		return false;
	}

	private boolean isGem(CcsSingleEntrust item) {
		if (item.getSec().startsWith("30") && "XSHE".equals(item.getMarket())) {
			return true;
		}
		return false;
	}

	/**
	 * Dates are grouped by portfolio for sub-fund accounts: a non-empty date differing from the
	 * value already stored for that portfolio fails. A cleared date stored first still counts as
	 * different for a later non-empty one, while an empty value never fails but overwrites the
	 * stored one. The first key that is not a CcsSubFundAccount ends this scan. A THREE_STEP_RISK
	 * setting with no trader ids also fails. Each failure shows an error alert and returns false.
	 */
	protected boolean isOK(ButtonType bt) {
		HashMap<String, String> hashMap = new HashMap<>();
		for (Map.Entry<FundAccount, String> entry : insExpiredMap.entrySet()) {
			if (entry.getKey() instanceof CcsSubFundAccount) {
				CcsSubFundAccount subFund = CcsSubFundAccount.class.cast(entry.getKey());
				if (!StringUtils.isEmpty(entry.getValue()) && hashMap.get(subFund.getPortfolioId()) != null
						&& (!entry.getValue().equals(hashMap.get(subFund.getPortfolioId())))) {
					alert.alert(Alert.AlertType.ERROR, "同一个投组，请选择相同的指令终止日期。");
					return false;
				}
				hashMap.put(subFund.getPortfolioId(), entry.getValue());
			} else {
				break;
			}
		}

		for (AppointedTraderSetting entry : fundTraderMap.values()) {
			if (WorkflowTemplete.THREE_STEP_RISK == entry.getWt() && entry.getAppointedTraderIds().isEmpty()) {
				alert.alert(Alert.AlertType.ERROR, "三节点风控指令，请指定交易员");
				return false;
			}
		}
		return true;
	}

	/**
	 * Always uses the ask rate, and an empty rate leaves the amount unchanged.
	 */
	private double getRmbBuyMoneyByHK(double money) {
		String rate = RefItem.getAskRate();
		money *= rate.isEmpty() ? 1 : Double.parseDouble(rate);
		return money;
	}

	public void setRefItem(RefItem refItem) {
		this.refItem = refItem;
	}

	/**
	 * @return the refItem
	 */
	private RefItem getRefItem() {
		return refItem;
	}

	public void setPriceStg(MxNode priceStg) {
		this.priceStg = priceStg;
	}

	/**
	 * @return the priceStg
	 */
	private MxNode getPriceStg() {
		return priceStg;
	}

	/**
	 * Copies the entries into the bound list, so later changes to the caller's list are not seen.
	 */
	public void setList(List<CcsSingleEntrust> list) {
		this.list.setAll(list);
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	/**
	 * 股票质押式回购成交价为空
	 */
	public boolean priceIsEmpty() {
		switch (this.type) {
		case "PLEDGE":
			return true;
		case "ALGO":
		default:
			return false;
		}
	}

	/**
	 * 股票质押式回购成交额为空
	 */
	public boolean AmtIsEmpty() {
		switch (this.type) {
		case "PLEDGE":
			return true;
		case "ALGO":
		default:
			return false;
		}
	}

	/**
	 * Only createTable reads type, through isAlgo, priceIsEmpty and AmtIsEmpty, so setType must
	 * come before initialize.
	 */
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

	public void setInstructionPanelType(String instructionType) {
		this.instructionPanelType = instructionType;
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

	/**
	 * Reads the text area even when the postil box stayed hidden for panel type "0".
	 */
	public String getPostil() {
		return txtaPostil.getText();
	}

	public Map<FundAccount, AppointedTraderSetting> getFundTraderMap() {
		return fundTraderMap;
	}

	/**
	 * Replaces the map that the trader column, initControl and isOK read. The combo boxes edit the
	 * settings inside it in place.
	 */
	public void setFundTraderMap(Map<FundAccount, AppointedTraderSetting> fundTraderMap) {
		this.fundTraderMap = fundTraderMap;
	}

	public Map<FundAccount, String> getInsExpiredMap() {
		return insExpiredMap;
	}

	/**
	 * The date pickers and isOK use whichever map is set when they run, so a map set before
	 * rendering also supplies each picker's starting date.
	 */
	public void setInsExpiredMap(Map<FundAccount, String> insExpiredMap) {
		this.insExpiredMap = insExpiredMap;
	}

	/**
	 * Hong Kong mode converts buy totals with the ask rate for the funds check and adds (HKD) to
	 * the price and amount headers.
	 */
	public void setHkwolun(boolean isHkwolun) {
		this.isHkwolun = isHkwolun;
	}

	/**
	 * Hides the RMB label and swaps in three-decimal price and amount cells.
	 */
	public void setHk(boolean isHk) {
		this.isHk = isHk;
	}

	/**
	 * @return the isBuy
	 */
	public boolean isBuy() {
		return isBuy;
	}

	/**
	 * @param isBuy the isBuy to set
	 */
	public void setBuy(boolean isBuy) {
		this.isBuy = isBuy;
	}

	/**
	 * @return the isBlock
	 */
	public boolean isBlock() {
		return isBlock;
	}

	/**
	 * @param isBlock the isBlock to set
	 */
	public void setBlock(boolean isBlock) {
		this.isBlock = isBlock;
	}

	public boolean isMail() {
		return mail;
	}

	/**
	 * Mail mode hides the expiry-date column whatever the panel type.
	 */
	public void setMail(boolean mail) {
		this.mail = mail;
	}

}
