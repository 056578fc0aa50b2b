/*
 * Shows a confirmation table of single entrust orders before they are sent, with total quantity
 * and amount, per-row shortfall tips, a summary tip and a mode-specific notice. FXML injection
 * fills the controls, then initialize builds the columns, computes totals and tips, and writes
 * them to the labels, in that order. Because initialize reads list, type, buy, isIssue, isInquiry,
 * hk and showWarning, the setters must run before the FXML is loaded. The cell classes read the
 * price-strategy nodes, refItem and the instruction or execution flags each time a row repaints.
 */
package cms.tmx.neeq.view;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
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
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

public class NeeqEntrustConfirmDialog extends DialogObj {
	@FXML
	private VBox vBox;

	@FXML
	private TableView<NewCcsSingleEntrust> tableItems;

	@FXML
	private TableColumn<NewCcsSingleEntrust, String> index;

	@FXML
	private TableColumn<NewCcsSingleEntrust, String> colCode;

	@FXML
	private TableColumn<NewCcsSingleEntrust, String> colName;

	@FXML
	private TableColumn<NewCcsSingleEntrust, String> colMkt;

	@FXML
	private TableColumn<NewCcsSingleEntrust, String> colDirection;

	@FXML
	private TableColumn<NewCcsSingleEntrust, Number> colCount;

	@FXML
	private TableColumn<NewCcsSingleEntrust, String> colUnit;

	@FXML
	private TableColumn<NewCcsSingleEntrust, Number> colPrice;

	@FXML
	private TableColumn<NewCcsSingleEntrust, Number> colAmt;

	@FXML
	private TableColumn<NewCcsSingleEntrust, String> colAcc;

	@FXML
	private TableColumn<NewCcsSingleEntrust, String> colSecAcc;

	@FXML
	private TableColumn<NewCcsSingleEntrust, String> colTip;
	
	@FXML
	private TableColumn<NewCcsSingleEntrust, String> colInstrument;

	@FXML
	private Label lbTotalCount;

	@FXML
	private Label lbTotalAmt;

	@FXML
	private Label totalTip;

	@FXML
	private Tooltip tpTip;

	@FXML
	private Label labInfo;

	@FXML
	private GridPane gdPane;

	@Inject
	protected MxAlert alert;

	/**
	 * Backing list of the table; setList replaces its contents so the items binding made in
	 * createTable stays valid.
	 */
	private ObservableList<NewCcsSingleEntrust> list = FxUtils.newList();

	/**
	 * Sum of buy amounts for each fund account, so several buys that each fit the available funds
	 * can still be flagged together.
	 */
	private Map<FundAccount, Double> accBuyMap = new HashMap<>();
	/**
	 * Filled by calTotalInfo from zero; it is zero when the first row is a Hong Kong order,
	 * because that method returns before summing.
	 */
	public long totalCount = 0; // 明细集合中的总委托数量

	private double totalAmt = 0; // 明细集合中的总委托金额
	private String strTip = ""; // 汇总提示信息
	/**
	 * Set when any row fails checkSufficient while showWarning is on; it replaces the per-account
	 * summary with a generic tip.
	 */
	public boolean triggered = false;
	private RefItem refItem;
	private MxNode priceStg;
	private String type = "";
	private String custom = "";
	private MxNode priceTypeLimitedStg; // 限价
	private MxNode priceTypeMktStg; // 市价
	private MxNode priceTypeBidAskStg; // 盘口
	private String buySymbol = "买入";
	private String sellSymbol = "卖出";
	private String issueSymbol = "申购";
	private String inquirySymbol = "询价";
	private String sellShortSymbol = "卖空";
	private String unit = "";
	private boolean showWarning = true; // 指定是否显示警示信息
	private boolean buy;
	private boolean hk = false;

	private static final String BUY_INFO = "连续竞价阶段，若您买入的挂牌公司股票的委托价格高于基准价格105%或买入基准价格0.1元以上（以孰高为准），可能成为无效申报，请注意查看委托记录。";

	private static final String SELL_INFO = "连续竞价阶段，若您卖出的挂牌公司股票的委托价格低于基准价格95%或卖出基准价格0.1元以下（以孰低为准），可能成为无效申报，请注意查看委托记录。";

	private static final String ISSUE_INFO = "1.如果您存在有效的询价申报，则必须按时履行申购义务！2.申报询价以第一笔有效申报为准";

	private static final String INQUIRY_INFO = "1.投资者参与询价即视为授权全国股转公司向本次发行股票的发行人和相应主承销商提供其报价信息及必要的身份信息；2.投资者可以多次参与询价，询价以最后一笔有效申报为准；3.投资者参与询价申报，且询价有效，则必须按时履行申购义务！";

	private boolean isInstruction = false; // 是否指令面板
	private String instructionPanelType = ""; // 指令面板类型
	private boolean isExecution = false; // 是否指定执行

	private boolean isIssue = false; // 是否发行申报（申购）
	private boolean isInquiry = false; // 是否询价申报

	/**
	 * Bound to labInfo visibility in buy and sell modes, so the price-band notice appears only
	 * when at least one row matched in calTotalInfo.
	 */
	private BooleanProperty isLimitJXC = new SimpleBooleanProperty(false); // 是否含有精选层信息

	MxDialog mxDialog; // 对话框

	/**
	 * The order matters: calTotalInfo writes each row's tip after the tip column is bound, and
	 * initControl reads totalCount, totalAmt and strTip that calTotalInfo produces.
	 */
	@FXML
	public void initialize() {
		createTable();
		calTotalInfo();
		initControl();
		if (!isIssue) {
		}
	}

	protected void initControl() {
		// A zero total shows an empty label rather than "0".
		lbTotalCount.setText(totalCount == 0 ? "" : StringUtils.toThousands(String.valueOf(totalCount)));
		// For the PLEDGE type the amount label is left untouched, matching the amount column that
		// createTable leaves unbound.
		if (!AmtIsEmpty()) {
			lbTotalAmt.setText(totalAmt == 0 ? "" : StringUtils.toPriceStr(totalAmt, 2));
		}

		// 作为标签
		totalTip.getStyleClass().add("priceTag");
		totalTip.setText(strTip);
		// 突出显示
		CssUtils.makeRise(totalTip);

		tpTip.setText(strTip);
		// Buy is checked first, so a dialog flagged both buy and issue shows the buy notice and
		// keeps the instrument column hidden. Issue and inquiry notices are always visible; the
		// buy and sell notices depend on isLimitJXC.
		if (buy) {
			labInfo.setText(BUY_INFO);
			labInfo.visibleProperty().bind(isLimitJXC);
		} else if (isIssue) {
			labInfo.setText(ISSUE_INFO);
			colInstrument.setVisible(true);
		} else if (isInquiry) {
			labInfo.setText(INQUIRY_INFO);
			colInstrument.setVisible(true);
		} else {
			labInfo.setText(SELL_INFO);
			labInfo.visibleProperty().bind(isLimitJXC);
		}

		if (priceStg != null) {
			// When the price strategy raw code is "49" the price column header changes; the cells
			// themselves are formatted by ItemPriceCell.
			if ("49".equals(priceStg.getRaw())) {
				colPrice.setText("保护价格");
			}
		}

		// 港股市场的委托不显示总合计信息
		if (isHk()) {
			// The grid holding the totals is hidden in Hong Kong mode, where calTotalInfo also
			// skips the totals.
			gdPane.setVisible(false);
		} else {
			gdPane.setVisible(true);
		}
	}

	// 计算总数
	private void calTotalInfo() {

		// 港股的委托，无需计算总数和总金额
		if (list.get(0) != null) {
			// Only the first row's market is checked, so a list that starts with an XHKG order
			// skips totals, tips and notices for every row. The list must not be empty here,
			// because get(0) throws on an empty list.
			if (list.get(0).getMarket().equals("XHKG")) {
				return;
			}
		}

		for (NewCcsSingleEntrust item : list) {
			// Every side counts toward totalCount and totalAmt, but only side "49" adds to the
			// per-account buy sum.
			double money = getMoney(item);
			if (isBuy(item)) {
				Double num = accBuyMap.get(item.getFundAccount());
				accBuyMap.put(item.getFundAccount(), num == null ? money : money + num.doubleValue());
			}
			totalCount += item.getQuantity();
			totalAmt += money;

			// With warnings off no row is checked, triggered stays false and isLimitJXC keeps its
			// last value.
			if (showWarning) {
				if (checkSufficient(item)) {
					triggered = true;
				}

				if (!isLimitJXC.get()) {
					// Once one row matches, the guard above stops later rows from resetting the
					// flag to false.
					isLimitJXC.set(50 == item.getOrderType() && "精选层".equals(item.getLevelInfo()));
				}
			}
		}

		if (triggered) {
			strTip = "请注意备注信息提示\n";
		} else {
			// Example: an account with 400 available and two buys of 250 and 200 passes both row
			// checks, but the summed 450 exceeds 400, so the tip names that account's investId.
			StringBuilder bld = new StringBuilder();
			if (!showWarning) {
				// Returning leaves strTip empty, so the tip label and tooltip show nothing.
				return;
			}
			for (FundAccount acc : accBuyMap.keySet()) {
				if (acc.getAvailable() < accBuyMap.get(acc).doubleValue()) {
					bld.append(acc.getInvestId());
					bld.append("账号可用资金不足\t");
				}
			}
			strTip = bld.toString();
		}
	}

	// 检查可用资金和可用数量
	private boolean checkSufficient(final NewCcsSingleEntrust item) {
		// Side "49" compares one order's amount with the account's available funds; side "50"
		// compares quantity with the sellable quantity. Any other side leaves the row's existing
		// flag and tip unchanged, and the return value echoes that flag.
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

	@SuppressWarnings("unchecked")
	protected void createTable() {
		// Maps each row's market code to its display text for the market column.
		MxNode node = MxNodeFactory.create("market_code", "");

		// Row numbers are the 1-based position of the item in the table's current items.
		index.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(
				String.valueOf(cellData.getTableView().getItems().indexOf(cellData.getValue()) + 1)));

		colCode.setCellValueFactory(cellData -> cellData.getValue().secProperty());

		colName.setCellValueFactory(cellData -> cellData.getValue().secNameProperty());

		colMkt.setCellValueFactory(
				cellData -> new SimpleStringProperty(node.getNode(cellData.getValue().getMarket()).getValue()));

		// The instrument column gets values only in issue or inquiry mode; initControl makes it
		// visible in those same modes.
		if (isIssue || isInquiry) {
			colInstrument.setCellValueFactory(cellData -> cellData.getValue().secInstrumentProperty());
		}
		colDirection.setCellFactory(column -> new SideCell());
		colDirection.setCellValueFactory(cellData -> cellData.getValue().sideProperty());

		// 数量
		colCount.setCellValueFactory(cellData -> cellData.getValue().quantityProperty());
		colCount.setCellFactory(column -> new NumberTableCell());

		// 单位
		colUnit.setCellValueFactory(cellData -> {
			// Each time the cell value is requested, the dialog's unit is written into the row, so
			// all rows show the same unit.
			cellData.getValue().setUnit(unit);
			return cellData.getValue().unitProperty();
		});

		// In ALGO mode every row's price cell shows the custom string instead of a price; in
		// PLEDGE mode the price column keeps no factories.
		if (isAlgo()) {
			// 算法名称
			colPrice.setCellValueFactory(cellData -> new SimpleObjectProperty(custom));
			colPrice.setText("算法名称");
		} else if (!priceIsEmpty()) {
			colPrice.setCellFactory(column -> new ItemPriceCell());
			colPrice.setCellValueFactory(cellData -> cellData.getValue().priceProperty());
		}

		if (!AmtIsEmpty()) {
			colAmt.setCellFactory(column -> new AmtDoubleTableCell<NewCcsSingleEntrust>());
			// The amount is recomputed from quantity times price, not read from a stored row
			// field.
			colAmt.setCellValueFactory(
					cellData -> new SimpleDoubleProperty(getMoney(cellData.getValue())));
		}

		// 账号
		colAcc.setCellValueFactory(cellData -> cellData.getValue().investorIdProperty());

		colSecAcc.setCellValueFactory(cellData -> cellData.getValue().investorSecIdProperty());

		colTip.setCellFactory(column -> new TipCell());
		colTip.setCellValueFactory(cellData -> cellData.getValue().tipProperty());

		if (isHk()) {
			// Hong Kong mode removes these five columns from the table rather than hiding them, so
			// later visibility changes on them have no effect.
			tableItems.getColumns().remove(colUnit);
			tableItems.getColumns().remove(colAmt);
			tableItems.getColumns().remove(colSecAcc);
			tableItems.getColumns().remove(colTip);
			tableItems.getColumns().remove(colInstrument);
		}

		tableItems.setItems(list);
	}

	// 是否为买入委托
	private boolean isBuy(NewCcsSingleEntrust item) {
		// 仅买入
		if ("49".equals(item.getSide())) {
			return true;
		}
		return false;
	}

	// 委托金额：数量 × 价格
	private double getMoney(NewCcsSingleEntrust item) {
		// Example: 1000 shares at 3.25 give 3250.0; for a market order this uses whatever price
		// the row carries.
		return item.getQuantity() * item.getPrice();
	}

	/**
	 * 设置价格精度参数
	 * 
	 * @param refItem
	 */
	public void setRefItem(RefItem refItem) {
		this.refItem = refItem;
	}

	/**
	 * @return the refItem
	 */
	private RefItem getRefItem() {
		return refItem;
	}

	/**
	 * @param priceStg
	 *            the priceStg to set
	 */
	public void setPriceStg(MxNode priceStg) {
		this.priceStg = priceStg;
	}

	/**
	 * @return the priceStg
	 */
	private MxNode getPriceStg() {
		return priceStg;
	}

	public void setList(List<NewCcsSingleEntrust> list) {
		// setAll keeps the same observable list instance that the table is bound to.
		this.list.setAll(list);
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	/**
	 * True only for the PLEDGE type, which leaves the price column without a value factory.
	 */
	public boolean priceIsEmpty() {
		switch (this.type) {
		case "PLEDGE":
			return true;
		}

		return false;
	}

	/**
	 * True only for PLEDGE, which leaves both the amount column and the total amount label empty.
	 */
	public boolean AmtIsEmpty() {
		switch (this.type) {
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

	/**
	 * @return the buySymbol
	 */
	public String getBuySymbol() {
		return buySymbol;
	}

	/**
	 * @param buySymbol
	 *            the buySymbol to set
	 */
	public void setBuySymbol(String buySymbol) {
		this.buySymbol = buySymbol;
	}

	/**
	 * @return the sellSymbol
	 */
	public String getSellSymbol() {
		return sellSymbol;
	}

	/**
	 * @param sellSymbol
	 *            the sellSymbol to set
	 */
	public void setSellSymbol(String sellSymbol) {
		this.sellSymbol = sellSymbol;
	}

	/**
	 * @return the priceTypeLimitedStg
	 */
	public MxNode getPriceTypeLimitedStg() {
		return priceTypeLimitedStg;
	}

	/**
	 * @param priceTypeLimitedStg
	 *            the priceTypeLimitedStg to set
	 */
	public void setPriceTypeLimitedStg(MxNode priceTypeLimitedStg) {
		this.priceTypeLimitedStg = priceTypeLimitedStg;
	}

	/**
	 * @return the priceTypeMktStg
	 */
	public MxNode getPriceTypeMktStg() {
		return priceTypeMktStg;
	}

	/**
	 * @param priceTypeMktStg
	 *            the priceTypeMktStg to set
	 */
	public void setPriceTypeMktStg(MxNode priceTypeMktStg) {
		this.priceTypeMktStg = priceTypeMktStg;
	}

	/**
	 * @return the priceTypeBidAskStg
	 */
	public MxNode getPriceTypeBidAskStg() {
		return priceTypeBidAskStg;
	}

	/**
	 * @param priceTypeBidAskStg
	 *            the priceTypeBidAskStg to set
	 */
	public void setPriceTypeBidAskStg(MxNode priceTypeBidAskStg) {
		this.priceTypeBidAskStg = priceTypeBidAskStg;
	}

	/**
	 * @return the showWarning
	 */
	public boolean isShowWarning() {
		return showWarning;
	}

	/**
	 * @param showWarning
	 *            the showWarning to set
	 */
	public void setShowWarning(boolean showWarning) {
		this.showWarning = showWarning;
	}

	/**
	 * @param unit
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * @return the buy
	 */
	public boolean isBuy() {
		return buy;
	}

	/**
	 * @param buy
	 *            the buy to set
	 */
	public void setBuy(boolean buy) {
		this.buy = buy;
	}

	/**
	 * @return the isInstruction
	 */
	public boolean isInstruction() {
		return isInstruction;
	}

	/**
	 * @param isInstruction
	 *            the isInstruction to set
	 */
	public void setInstruction(boolean isInstruction) {
		this.isInstruction = isInstruction;
	}

	/**
	 * @return the instructionPanelType
	 */
	public String getInstructionPanelType() {
		return instructionPanelType;
	}

	/**
	 * 设置指令面板类型
	 * 
	 * @param instructionPanelType
	 */
	public void setInstructionPanelType(String instructionPanelType) {
		this.instructionPanelType = instructionPanelType;
	}

	/**
	 * @return the isExecution
	 */
	public boolean isExecution() {
		return isExecution;
	}

	/**
	 * @param isExecution
	 *            the isExecution to set
	 */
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
	 * @return the hk
	 */
	public boolean isHk() {
		return hk;
	}

	/**
	 * @param hk
	 *            the hk to set
	 */
	public void setHk(boolean hk) {
		this.hk = hk;
	}

	/**
	 * 设置对话框对象
	 * 
	 * @param mxDialog
	 */
	public void setDialog(MxDialog mxDialog) {
		this.mxDialog = mxDialog;
		// The size caps apply only after a dialog is attached; the FXML controls must already be
		// injected, because vBox and tableItems are used directly.
		dialogHeightChanged();
	}

	/**
	 * 对话框大小改变
	 */
	private void dialogHeightChanged() {
		if (mxDialog == null) {
			return;
		}
		vBox.setMaxHeight(200);
		vBox.setMaxWidth(650);
		tableItems.setMaxHeight(150);
		tableItems.setMaxWidth(650);

	}

	/**
	 * 显示委托方向标签的单元格
	 */
	private class SideCell extends TableCell<NewCcsSingleEntrust, String> {
		private Label label = new Label();

		private SideCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(final String value, final boolean empty) {
			super.updateItem(value, empty);
			if (empty) {
				setGraphic(null);
				return;
			}
			// Buy, issue and inquiry codes get the rise style; sell, sell-short and unknown codes
			// get the fall style. The label is created once per cell and reused when the cell is
			// recycled.
			switch (value) {
			case "49":
				label.setText(buySymbol);
				CssUtils.makeRise(label);
				break;
			case "201":
				label.setText(issueSymbol);
				CssUtils.makeRise(label);
				break;
			case "50":
				label.setText(sellSymbol);
				CssUtils.makeFall(label);
				break;
			case "53":
				label.setText(sellShortSymbol);
				CssUtils.makeFall(label);
				break;
			case "80":
				label.setText(inquirySymbol);
				CssUtils.makeRise(label);
				break;
			default:
				CssUtils.makeFall(label);
			}

			setGraphic(label);
		}
	}

	/**
	 * 显示备注提示标签的单元格
	 */
	private class TipCell extends TableCell<NewCcsSingleEntrust, String> {
		private Label label = new Label();

		/**
		 * The style is fixed at construction, so every tip uses the rise style whatever its text.
		 */
		private TipCell() {
			label.getStyleClass().add("priceTag");
			CssUtils.makeRise(label);
		}

		@Override
		public void updateItem(final String value, final boolean empty) {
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
	 * The return Cell for Item price
	 */
	private class ItemPriceCell extends TableCell<NewCcsSingleEntrust, Number> {
		private final PseudoClass MARKET_PRICE = PseudoClass.getPseudoClass("marketPrice");

		public ItemPriceCell() {
		}

		@Override
		public void updateItem(final Number value, final boolean empty) {
			super.updateItem(value, empty);
			if (empty) {
				setText(null);
				return;
			}

			// The order type and market are read from the row item because the cell value holds
			// only the price.
			final NewCcsSingleEntrust item = NewCcsSingleEntrust.class.cast(getTableRow().getItem());
			if (item == null) {
				setText(null);
				return;
			}

			// Instruction panels split prices by order type: 49 is market, 50 with no plate levels
			// is limit, 50 with plate levels is bid/ask, and any other type shows the plain price.
			if (isInstruction) {
				if (item.getOrderType() == 49) {
					// The text depends on priceStg being set, but the shown value comes from
					// priceTypeMktStg.
					setText(getPriceStg() != null ? "市价-" + priceTypeMktStg.getValue() : "");
					pseudoClassStateChanged(MARKET_PRICE, true);
				} else if (item.getOrderType() == 50 && item.getPlateLevels() == 0) {
					pseudoClassStateChanged(MARKET_PRICE, false);
					// Without a RefItem the price unit falls back to 0.01, as on the
					// non-instruction path below.
					double unit = getRefItem() != null ? getRefItem().getPriceUnit() : 0.01;
					if (item.getMarket().equals("XHKG")) {
						unit = 0.001;
					}
					String text = "";
					if (value.doubleValue() != 0) {
						// With a limit strategy, a non-zero price is shown as the strategy text, a
						// dash and the price; a zero price shows the strategy text alone.
						if(priceTypeLimitedStg != null)
						text = "-";
						text = text + StringUtils.toPriceStr(value.doubleValue(), unit);
					}

					// When the limit strategy's raw code is "3", the price part is dropped and
					// only the strategy text remains.
					text = priceTypeLimitedStg != null && "3".equals(priceTypeLimitedStg.getRaw()) ? "" : text;

					setText((priceTypeLimitedStg != null ? priceTypeLimitedStg.getValue() : "") + text);
				} else if (item.getOrderType() == 50 && item.getPlateLevels() != 0) {
					setText(priceTypeBidAskStg != null ? "盘口-" + priceTypeBidAskStg.getValue() : "");
					pseudoClassStateChanged(MARKET_PRICE, true);
				} else {
					pseudoClassStateChanged(MARKET_PRICE, false);
					// Unlike the limit branch, this path keeps the refItem unit even for Hong Kong
					// rows.
					double unit = (getRefItem() != null) ? getRefItem().getPriceUnit() : 0.01;
					String text = StringUtils.toPriceStr(value.doubleValue(), unit);
					setText(text);
				}
			} else {
				if (item.getOrderType() == 49) {// 市价委托
					// In execution mode the market-price text comes from priceTypeMktStg instead
					// of priceStg; either way it is empty when priceStg is null.
					if (isExecution) {
						setText(getPriceStg() != null ? "市价-" + priceTypeMktStg.getValue() : "");
						pseudoClassStateChanged(MARKET_PRICE, true);
					} else {
						setText(getPriceStg() != null ? "市价-" + priceStg.getValue() : "");
						pseudoClassStateChanged(MARKET_PRICE, true);
					}
				} else {
					pseudoClassStateChanged(MARKET_PRICE, false);
					// Non-market orders are formatted with the refItem price unit, or 0.01 without
					// one, and 0.001 for XHKG rows.
					double unit = (getRefItem() != null) ? getRefItem().getPriceUnit() : 0.01;
					if (item.getMarket().equals("XHKG")) {
						unit = 0.001;
					}
					String text = StringUtils.toPriceStr(value.doubleValue(), unit);
					setText(text);
				}
			}
		}

	}

	/**
	 * 以千分位两位小数显示金额的单元格，金额为0时不显示
	 */
	public class AmtDoubleTableCell<S> extends TableCell<S, Number> {
		/**
		 * The pattern groups thousands and keeps two decimals, so 3250.0 is shown as "3,250.00".
		 */
		private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");

		@Override
		public void updateItem(final Number item, final boolean empty) {
			super.updateItem(item, empty);

			if (!empty) {
				// A zero or null amount leaves the cell blank, as for an empty row.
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

}
