/*
 * Shows a confirmation table of entrust items, works out totals and warns when funds or sellable
 * quantity fall short. `initialize` binds the columns to `list`, runs `calTotalInfo` once over its
 * rows and then copies the totals and tip into the labels. `calTotalInfo` runs only from
 * `initialize`, so the list, `type` and `showWarning` must be set before it runs for the totals
 * and tip to reflect them. `checkSufficient` also writes an insufficiency flag and a tip back onto
 * each item, and the public `triggered` flag reports whether any item failed.
 */
package cms.tmx.neeq.view;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

/**
 * Controller for the confirm dialog; its state is filled by the setters and then read once by
 * `initialize`.
 */
public class NeeqEntrustInquiryConfirmDialog extends DialogObj {

	@FXML
	private TableView<NewCcsSingleEntrust> tableItems;
	@FXML
	private TableColumn<NewCcsSingleEntrust, String> index;
	@FXML
	private TableColumn<NewCcsSingleEntrust, String> issueId;
	@FXML
	private TableColumn<NewCcsSingleEntrust, String> securityId;
	@FXML
	private TableColumn<NewCcsSingleEntrust, String> securityName;
	@FXML
	private TableColumn<NewCcsSingleEntrust, String> effectivePrice;// 有效申购或参考价格区间
	@FXML
	private TableColumn<NewCcsSingleEntrust, String> qtyRange;// 有效申购或参考数量区间
	@FXML
	private TableColumn<NewCcsSingleEntrust, String> tradeStatus;// 交易状态
	@FXML
	private TableColumn<NewCcsSingleEntrust, String> startEndDate;// 起止日期
	@FXML
	private TableColumn<NewCcsSingleEntrust, Number> price;
	@FXML
	private TableColumn<NewCcsSingleEntrust, Number> qty;
	@FXML
	private TableColumn<NewCcsSingleEntrust, Number> outstandingShare;
	@FXML
	private TableColumn<NewCcsSingleEntrust, String> accnt;
	@FXML
	private TableColumn<NewCcsSingleEntrust, String> secAccnt;

	@FXML
	private Label lbTotalCount;
	@FXML
	private Label lbTotalAmt;
	@FXML
	private Label totalTip;

	@FXML
	private Tooltip tpTip;

	/**
	 * Backing list handed to the table in `createTable`; `setList` replaces its contents rather
	 * than the list object, so the table binding survives.
	 */
	private ObservableList<NewCcsSingleEntrust> list = FxUtils.newList();
	/**
	 * Running buy amount per fund account, matched by `FundAccount` equals and hashCode, so one
	 * account's buys are compared with its available funds as a sum.
	 */
	private Map<FundAccount, Double> accBuyMap = new HashMap<>();

	/**
	 * Summed over every row in `calTotalInfo`, whatever the side.
	 */
	public long totalCount = 0;
	private double totalAmt = 0;

	private String strTip = "";
	/**
	 * Set when any row fails `checkSufficient`; once set, the per-account summary is replaced by a
	 * single notice.
	 */
	public boolean triggered = false;

	private RefItem refItem; //价格单位来自这里
	private MxNode priceStg; //委托价格格式来自这里
	private String type = "";// 如 PLEDGE、ALGO

	private String custom = "";

	private MxNode priceTypeLimitedStg; //限价  价格类型
	private MxNode priceTypeMktStg; //市价  价格类型
	private MxNode priceTypeBidAskStg; //盘口  价格类型

	private String buySymbol = "买入";
	private String sellSymbol = "卖出";
	private String issueSymbol = "申购";
	private String inquirySymbol = "询价";

	private String unit = "";

	private boolean showWarning = true;

	private boolean buy;

	private static final String BUY_INFO = "连续竞价阶段，若您买入的挂牌公司股票的委托价格高于基准价格105%或买入基准价格0.1元以上（以孰高为准），可能成为无效申报，请注意查看委托记录。";
	private static final String SELL_INFO = "连续竞价阶段，若您卖出的挂牌公司股票的委托价格低于基准价格95%或卖出基准价格0.1元以下（以孰低为准），可能成为无效申报，请注意查看委托记录。";
	private static final String ISSUE_INFO = "1.如果您存在有效的询价申报，则必须按时履行申购义务！2.申报询价以第一笔有效申报为准";
	private static final String INQUIRY_INFO = "1.投资者参与询价即视为授权全国股转公司向本次发行股票的发行人和相应主承销商提供其报价信息及必要的身份信息；"
			+ "2.投资者可以多次参与询价，询价以最后一笔有效申报为准；"
			+ "3.投资者参与询价申报，且询价有效，则必须按时履行申购义务！";

	private boolean isInstruction = false;
	private String instructionPanelType = "";
	private boolean isExecution = false;

	private boolean isIssue = false;
	private boolean isInquiry = false; // 询价标记
	/**
	 * Latched: after one matching row sets it, later rows no longer change it.
	 */
	private BooleanProperty isLimitJXC = new SimpleBooleanProperty(false);

	/**
	 * Order matters: the table is bound first, totals and `strTip` are computed next, and
	 * `initControl` then only displays what `calTotalInfo` produced.
	 */
	@FXML
	public void initialize() {
		createTable();
		calTotalInfo();
		initControl();
		if (isIssue) {
		}
	}

	protected void initControl() {
		// A zero count shows an empty label instead of "0".
		lbTotalCount.setText(this.totalCount == 0 ? ""
				: StringUtils.toThousands(String.valueOf(this.totalCount)));
		// For `PLEDGE` type the amount label is left untouched.
		if (!AmtIsEmpty()) {
			lbTotalAmt.setText(this.totalAmt == 0 ? ""
					: StringUtils.toPriceStr(this.totalAmt, 2));
		}
		totalTip.getStyleClass().add("priceTag");
		totalTip.setText(strTip);
		CssUtils.makeRise(totalTip);
		tpTip.setText(strTip);
	}

	/**
	 * Example: two side "49" rows on one account, 100 × 5.00 and 200 × 2.50, each cost 500 and
	 * pass `checkSufficient` against 800 available, but `accBuyMap` sums them to 1000, so the
	 * account loop still adds the shortfall text.
	 */
	private void calTotalInfo() {
		for (NewCcsSingleEntrust item : list) {

			double money = getMoney(item);
			// Only side "49" rows count toward per-account spending, while `totalAmt` also adds
			// the money of every other row.
			if (isBuy(item)) {
				Double num = accBuyMap.get(item.getFundAccount());
				accBuyMap.put(item.getFundAccount(),
						(num == null) ? money : (num.doubleValue() + money));
			}
			totalCount += item.getQuantity();
			totalAmt += money;

			// With warnings off, totals are still summed but no row is checked or flagged.
			if (!showWarning)
				continue;

			if (checkSufficient(item)) {
				triggered = true;
			}

			if (!isLimitJXC.get()) {
				isLimitJXC.set(50 == item.getOrderType() && "精选层".equals(item.getLevelInfo()));
			}

		}

		// A per-row shortfall wins: the return skips the per-account summary entirely.
		if (triggered) {
			strTip = "请注意备注信息提示\n";
			return;
		}

		StringBuilder bld = new StringBuilder();

		// With warnings off, `strTip` keeps its previous value.
		if (!showWarning)
			return;

		// Each account whose summed buys exceed its available funds adds its invest id and a
		// shortfall phrase, separated by tabs.
		for (FundAccount acc : accBuyMap.keySet()) {
			if (acc.getAvailable() < accBuyMap.get(acc).doubleValue()) {
				bld.append(acc.getInvestId());
				bld.append("账号可用资金不足\t");
			}
		}
		strTip = bld.toString();
	}

	/**
	 * Side "49" compares quantity × price with the account's available funds, and side "50"
	 * compares quantity with the sellable count. Any other side leaves the item's existing flag
	 * and tip as they were and returns that flag.
	 */
	private boolean checkSufficient(NewCcsSingleEntrust item) {
		switch (item.getSide()) {
		case "49":
			item.setInsufficient(getMoney(item) > item.getFundAccount().getAvailable());
			item.setTip(item.isInsufficient() ? "可用资金不足" : "");
			break;
		case "50":
			item.setInsufficient(item.getQuantity() > item.getCanSell());
			item.setTip(item.isInsufficient() ? "可卖数不足" : "");
			break;
		}
		return item.isInsufficient();
	}

	protected void createTable() {
		// The row number comes from the item's position in the table's items plus one, so it
		// follows the list order rather than a stored field.
		index.setCellValueFactory(data -> new ReadOnlyStringWrapper(
				String.valueOf(data.getTableView().getItems().indexOf(data.getValue()) + 1)));
		issueId.setCellValueFactory(data -> data.getValue().issueIdProperty());
		securityId.setCellValueFactory(data -> data.getValue().secProperty());
		securityName.setCellValueFactory(data -> data.getValue().secNameProperty());
		effectivePrice.setCellValueFactory(data -> data.getValue().effectivePriceProperty());
		qtyRange.setCellValueFactory(data -> data.getValue().qtyRangeProperty());
		price.setCellValueFactory(data -> data.getValue().priceProperty());
		qty.setCellValueFactory(data -> data.getValue().quantityProperty());
		outstandingShare.setCellValueFactory(data -> data.getValue().outstandingShareProperty());
		tradeStatus.setCellValueFactory(data -> data.getValue().tradeStatusProperty());
		startEndDate.setCellValueFactory(data -> data.getValue().startEndDateProperty());
		accnt.setCellValueFactory(data -> data.getValue().investorIdProperty());
		secAccnt.setCellValueFactory(data -> data.getValue().investorSecIdProperty());

		price.setCellFactory(data -> new DoubleTableCell<>(2));
		qty.setCellFactory(data -> new DoubleTableCell<>(1));
		outstandingShare.setCellFactory(data -> new DoubleTableCell<>(2));

		// The same observable list is shared, so a later `setList` refreshes the rows without
		// rebinding.
		tableItems.setItems(list);

	}

	/**
	 * Formats nonzero numbers with grouping and two decimals, for example 1234567.8 becomes
	 * "1,234,567.80"; zero, null and empty cells show no text.
	 */
	public class AmtDoubleTableCell<S> extends TableCell<S, Number> {
		private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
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
	 * Side "49" is the only side treated as a buy.
	 */
	private boolean isBuy(NewCcsSingleEntrust item) {
		if ("49".equals(item.getSide()))
			return true;
		else
			return false;
	}

	/**
	 * Example: quantity 300 at price 2.5 gives 750.0.
	 */
	private double getMoney(NewCcsSingleEntrust item) {
		return item.getQuantity() * item.getPrice();
	}

	public void setRefItem(RefItem refItem) {
		this.refItem = refItem;
	}

	private RefItem getRefItem() {
		return refItem;
	}

	public void setPriceStg(MxNode priceStg) {
		this.priceStg = priceStg;
	}

	private MxNode getPriceStg() {
		return priceStg;
	}

	/**
	 * Copies the given rows into the bound list; totals are not recalculated here.
	 */
	public void setList(List<NewCcsSingleEntrust> list) {
		this.list.setAll(list);
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	/**
	 * True only for type `PLEDGE`; a null `type` would make the switch throw NullPointerException.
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

	/**
	 * Calls equals on `type` itself, so a null `type` throws here as well.
	 */
	public boolean isPlegde() {
		return this.type.equals("PLEDGE");
	}

	public boolean isAlgo() {
		return this.type.equals("ALGO");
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

	public boolean isShowWarning() {
		return showWarning;
	}

	public void setShowWarning(boolean showWarning) {
		this.showWarning = showWarning;
	}

	/**
	 * Renders a side code as a styled label: "49", "50", "201" and "80" take the buy, sell, issue
	 * and inquiry texts; "49", "80" and "201" use the rise style and every other code the fall
	 * style.
	 */
	private class SideCell extends TableCell<NewCcsSingleEntrust, String> {

		/**
		 * One label is kept per cell and reused across `updateItem` calls.
		 */
		private Label label = new Label();

		private SideCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(String value, boolean empty) {
			super.updateItem(value, empty);
			if (empty) {
				setGraphic(null);
				return;
			}

			if ("49".equals(value)) {
				label.setText(buySymbol);
			} else if ("50".equals(value)) {
				label.setText(sellSymbol);
			} else if ("201".equals(value)) {
				label.setText(issueSymbol);
			}else if ("80".equals(value)) {
				label.setText(inquirySymbol);
			}

			switch (value) {
			case "49":
			case "80":
			case "201":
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
	 * Shows the row's tip text in a label that is always in the rise style, matching the total
	 * tip.
	 */
	private class TipCell extends TableCell<NewCcsSingleEntrust, String> {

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

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public boolean isBuy() {
		return buy;
	}

	public void setBuy(boolean buy) {
		this.buy = buy;
	}

	public boolean isInstruction() {
		return isInstruction;
	}

	public void setInstruction(boolean isInstruction) {
		this.isInstruction = isInstruction;
	}

	public String getInstructionPanelType() {
		return instructionPanelType;
	}

	public void setInstructionPanelType(String instructionPanelType) {
		this.instructionPanelType = instructionPanelType;
	}

	public boolean isExecution() {
		return isExecution;
	}

	public void setExecution(boolean isExecution) {
		this.isExecution = isExecution;
	}

	public boolean isIssue() {
		return isIssue;
	}

	public void setIssue(boolean isIssue) {
		this.isIssue = isIssue;
	}

	public void setInquiry(boolean isInquiry) {
		this.isInquiry = isInquiry;
	}

	/**
	 * 价格列
	 */
	private class ItemPriceCell extends TableCell<NewCcsSingleEntrust, Number> {

		/**
		 * Toggled on market-style rows so CSS can style them apart from plain prices.
		 */
		private final PseudoClass MARKET_PRICE = PseudoClass.getPseudoClass("marketPrice");

		public ItemPriceCell() {
		}

		@Override
		public void updateItem(Number value, boolean empty) {
			super.updateItem(value, empty);

			if (empty) {
				// value可能为null
				setText(null);
				return;
			}
			
			// The format depends on the row's order type, not just the price value, so the row
			// item is read as well.
			final NewCcsSingleEntrust item = NewCcsSingleEntrust.class.cast(getTableRow().getItem());

			if (item == null) {
				setText(null);
				return;
			}
			// In instruction mode the text is built from the market, limited or bid-ask strategy
			// chosen by the order type.
			if (isInstruction) {
				if (item.getOrderType() == '1') {
					// Reads priceTypeMktStg, which is checked for null first.
					setText(getPriceTypeMktStg() != null ? "市价-" + getPriceTypeMktStg().getValue() : "");
					pseudoClassStateChanged(MARKET_PRICE, true);
				} else if (item.getOrderType() == '2') {
					pseudoClassStateChanged(MARKET_PRICE, false);
					// When there is no RefItem, the price unit falls back to 0.01, in instruction
					// mode as otherwise.
					double unit = (getRefItem() != null ? getRefItem().getPriceUnit() : 0.01);
					String text = "";
					// A zero price adds no number; a nonzero price is joined to the limited
					// strategy's value by "-" when that strategy exists.
					if (value.doubleValue() != 0) {
						if (getPriceTypeLimitedStg() != null)
							text = "-";
						text = text + StringUtils.toPriceStr(value.doubleValue(), unit);
					}
					// Raw value "3" on the limited strategy drops the price, leaving only the
					// strategy value.
					if (getPriceTypeLimitedStg() != null && "3".equals(getPriceTypeLimitedStg().getRaw())) {
						text = "";
					}
					setText((getPriceTypeLimitedStg() != null ? getPriceTypeLimitedStg().getValue() : "") + text);
				} else if (item.getOrderType() == 0) {
					setText(getPriceTypeBidAskStg() != null ? "盘口-" + getPriceTypeBidAskStg().getValue() : "");
					pseudoClassStateChanged(MARKET_PRICE, true);
				} else {
					pseudoClassStateChanged(MARKET_PRICE, false);
					double unit = (getRefItem() != null ? getRefItem().getPriceUnit() : 0.01);
					String text = StringUtils.toPriceStr(value.doubleValue(), unit);
					setText(text);
				}
			} else {
				// Outside instruction mode, market rows take their label from the market strategy
				// in execution mode and from `priceStg` otherwise.
				if (item.getOrderType() == '1') {
					if (isExecution) {
						setText(getPriceTypeMktStg() != null ? "市价-" + getPriceTypeMktStg().getValue() : "");
						pseudoClassStateChanged(MARKET_PRICE, true);
					} else {
						setText(getPriceStg() != null ? "市价-" + getPriceStg().getValue() : "");
						pseudoClassStateChanged(MARKET_PRICE, true);
					}
				} else {
					// Every other order type shows the price rounded to the price unit, 0.01 when
					// there is no `RefItem`.
					pseudoClassStateChanged(MARKET_PRICE, false);
					double unit = (getRefItem() != null ? getRefItem().getPriceUnit() : 0.01);
					String text = StringUtils.toPriceStr(value.doubleValue(), unit);
					setText(text);
				}
			}
		}
	}

}
