/*
 * Builds a confirmation dialog that lists futures order entrusts in a table, totals their quantity
 * and amount, and flags orders whose funds or closable positions fall short. initialize runs
 * createTable, then calTotalInfo, then initControl: the table is bound to the shared list, the
 * totals and per-account open amounts are summed from that list, and the labels show the results.
 * Totals, tips and the sge column layout are worked out only inside initialize, so list, refItem,
 * sge and showWarning must already be set when it runs. The inner cell classes render side, price,
 * tip and amount from the dialog's instruction flags and label texts.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.entrust.FutureSingleEntrust;
import cms.tmx.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

public class FuturesEntrustConfirmDialog extends DialogObj
{
	@FXML private TableView<FutureSingleEntrust> tableItems;	
	@FXML private TableColumn<FutureSingleEntrust, String> index;
	@FXML private TableColumn<FutureSingleEntrust, String> colCode;
	@FXML private TableColumn<FutureSingleEntrust, String> colName;
	@FXML private TableColumn<FutureSingleEntrust, String> colMkt;
	@FXML private TableColumn<FutureSingleEntrust, Number> colDirection;
	@FXML private TableColumn<FutureSingleEntrust, MxNode> colOcFlag;
	@FXML private TableColumn<FutureSingleEntrust, Number> colCount;
	@FXML private TableColumn<FutureSingleEntrust, Number> colPrice;
	@FXML private TableColumn<FutureSingleEntrust, Number> colAmt;
	@FXML private TableColumn<FutureSingleEntrust, String> colAcc;
	@FXML private TableColumn<FutureSingleEntrust, String> colSecAcc;
	@FXML private TableColumn<FutureSingleEntrust, String> colTip;
	@FXML private Label lbTotalCount;
	@FXML private Label lbTotalAmt;
	@FXML private Label totalTip;
	@FXML private Tooltip tpTip;
	/**
	 * Bound to tableItems in createTable; setList replaces its contents in place, so the table
	 * keeps showing this same list.
	 */
	private ObservableList<FutureSingleEntrust>  list = FxUtils.newList();//source data
	/**
	 * Filled by calTotalInfo with the summed amount of each account's open ("79") orders, then
	 * compared with that account's available funds.
	 */
	private Map<FundAccount, Double> accBuyMap = new HashMap<>();//account buy info map
	private long totalCount = 0;
	private double totalAmt = 0;
	private String strTip = "";
	/**
	 * Set once any row fails checkSufficient; it replaces the per-account shortfall text with a
	 * generic notice.
	 */
	private boolean triggered = false;
	
	private RefItem refItem;
	/**
	 * Switches SideCell and ItemPriceCell to instruction rendering.
	 */
	private boolean isInstruction = false;
	private String instructionType = "";
	private boolean isExecution = false;
	
	/**
	 * Labels that SideCell shows in instruction mode for side 49 and 50; approveSymbol is used
	 * when instructionType is "3" and the side is neither.
	 */
	private String buySymbol  = "买入";
	private String sellSymbol = "卖出";
	private String approveSymbol = "审批通过";
	
	private MxNode priceStg;
	// 委托类型
	private MxNode priceTypeLimitedStg;
	// 委托类型
	private MxNode priceTypeBidAskStg;

	// 是否显示提示
	private boolean showWarning = true;

	/**
	 * When true, createTable drops the amount column, drops the open/close column unless refItem
	 * is delayed delivery, and relabels the name and code columns.
	 */
	private boolean sge = false;
	
	@FXML
	public void initialize()
	{
		// initControl must run after calTotalInfo because it reads totalCount, totalAmt and
		// strTip, which calTotalInfo fills.
		createTable();
		calTotalInfo();
		initControl();
	}

	private void initControl()
	{
		// Zero totals show as empty text rather than a zero.
		lbTotalCount.setText(totalCount==0? "":StringUtils.toThousands(String.valueOf(totalCount)));
		lbTotalAmt.setText(totalAmt==0? "":StringUtils.toPriceStr(totalAmt,3));
		totalTip.getStyleClass().add("priceTag");
		totalTip.setText(strTip);
		CssUtils.makeRise(totalTip);
		tpTip.setText(strTip);
	}

	/**
	 * Sums every row into the totals, runs the row checks, then builds strTip. Example: account A
	 * has 5000 available and two open orders of 3000 and 2500; neither row alone exceeds 5000, so
	 * no row is flagged, but the map holds 5500 for A, so strTip names A's invest id as short of
	 * funds.
	 */
	private void calTotalInfo()
	{
		for(FutureSingleEntrust item : list)
		{
			double money = item.getAmt();
			// Only open orders add to the per-account buy map; close orders still count toward the
			// quantity and amount totals.
			if(isOpen(item))
			{
				Double num = accBuyMap.get(item.getFundAccount());
				accBuyMap.put(item.getFundAccount(), num==null? money:num+money);
			}
			totalCount += item.getQuantity();
			totalAmt  += money;

			// With warnings off, checkSufficient never runs, triggered stays false and strTip
			// stays empty.
			if (!showWarning) continue;
			if(checkSufficient(item)) triggered = true;
		}
		// A flagged row takes precedence: the per-account messages are not built.
		if(triggered)
		{
			strTip = "请注意备注信息提示\n";
			return;
		}

		if (!showWarning) return;
		StringBuilder bld = new StringBuilder();
		// Each account whose available funds are below its summed open amount adds one
		// tab-separated message.
		for(FundAccount acc : accBuyMap.keySet())
		{
			if(acc.getAvailable() < accBuyMap.get(acc))
			{
				bld.append(acc.getInvestId());
				bld.append("账号可用资金不足");
				bld.append("\t");
			}
		}
		strTip = bld.toString();
	}

	/**
	 * Sets the item's insufficient flag and tip by its offset flag and returns the flag. For an
	 * offset flag other than 79, 67 or 84, a hidden close tip, or a side other than 49 or 50, the
	 * item is left as is and its existing flag is returned.
	 */
	private boolean checkSufficient(FutureSingleEntrust item)
	{
		switch(item.getOffsetFlag().getRaw())
		{
		case "79"://开仓
			item.setInsufficient(item.getAmt() > item.getFundAccount().getAvailable());//资金是否足够
			item.setTip(item.isInsufficient()? "可用资金不足":"");
			break;
		case "67"://平仓
			if(!item.isShowCloseTip()) break;
			switch(item.getSide())
			{
			case 49://平空
				// XSGE and XINE compare against yesterday's closable quantity, other markets
				// against the total closable quantity. Example: quantity 5 with canCloseYdShort 3
				// marks the row short.
				if ("XSGE".equals(item.getMarket()) || "XINE".equals(item.getMarket())){
					item.setInsufficient(item.getQuantity() > item.getCanCloseYdShort());
					item.setTip(item.isInsufficient()? "可平昨空不足":"");
				}else {
					item.setInsufficient(item.getQuantity() > item.getCanCloseShort());
					item.setTip(item.isInsufficient()? "可平空不足":"");
				}
				break;
			case 50://平多
				if ("XSGE".equals(item.getMarket()) || "XINE".equals(item.getMarket())){
					item.setInsufficient(item.getQuantity() > item.getCanCloseYdLong());
					item.setTip(item.isInsufficient()? "可平昨多不足":"");
				}else {
					item.setInsufficient(item.getQuantity() > item.getCanCloseLong());
					item.setTip(item.isInsufficient()? "可平多不足":"");
				}
				break;
			}
			break;
		case "84"://平今
			if(!item.isShowCloseTip()) break;
			switch(item.getSide())
			{
			case 49://平空
				// For close-today, XSGE and XINE compare against today's closable quantity; other
				// markets use the same total closable quantity as a plain close.
				if ("XSGE".equals(item.getMarket()) || "XINE".equals(item.getMarket())){
					item.setInsufficient(item.getQuantity() > item.getCanCloseTdShort());
					item.setTip(item.isInsufficient()? "可平今空不足":"");
			}else {
					item.setInsufficient(item.getQuantity() > item.getCanCloseShort());
					item.setTip(item.isInsufficient()? "可平空不足":"");
				}
				break;
			case 50://平多
				if ("XSGE".equals(item.getMarket()) || "XINE".equals(item.getMarket())){
					item.setInsufficient(item.getQuantity() > item.getCanCloseTdLong());
					item.setTip(item.isInsufficient()? "可平今多不足":"");
				}else {
					item.setInsufficient(item.getQuantity() > item.getCanCloseLong());
					item.setTip(item.isInsufficient()? "可平多不足":"");
				}
				break;
			}
			break;
		}
		return item.isInsufficient();
	}

	private void createTable()
	{
		// Market-code lookup created once and shared by every row of the market column.
		final MxNode node = MxNodeFactory.create("market_code", "");
		TableUtils.isAuto(index);
		colCode.setCellValueFactory(m -> m.getValue().secProperty());

		colName.setCellValueFactory(m -> m.getValue().secNameProperty());

		colMkt.setCellValueFactory(m -> new SimpleStringProperty(node.getNode(m.getValue().getMarket()).getValue()));

		colDirection.setCellFactory(cell -> new SideCell());
		colDirection.setCellValueFactory(m -> m.getValue().sideProperty());
		
		colOcFlag.setCellValueFactory(m -> m.getValue().offsetFlagProperty());

		colCount.setCellValueFactory(m -> m.getValue().quantityProperty());
		colCount.setCellFactory(cell -> new NumberTableCell());

		colPrice.setCellFactory(cell -> new ItemPriceCell());
		colPrice.setCellValueFactory(m -> m.getValue().priceProperty());

		colAmt.setCellFactory(cell -> new AmtDoubleTableCell<>());
		colAmt.setCellValueFactory(m -> m.getValue().amtProperty());

		colAcc.setCellValueFactory(m -> m.getValue().investorIdProperty());
		colSecAcc.setCellValueFactory(m -> m.getValue().investorSecIdProperty());

		// refItem must be set before initialize when sge is true, since isDelayedDelivery is
		// called on it here.
		if(isSge()){
			tableItems.getColumns().remove(colAmt);
			if(!refItem.isDelayedDelivery()){
				tableItems.getColumns().remove(colOcFlag);
			}
			colName.setText("合约名称");
			colCode.setText("合约代码");
		}
		colTip.setCellFactory(cell -> new TipCell());
		colTip.setCellValueFactory(m -> m.getValue().tipProperty());

		// An empty label replaces the table's default placeholder text when there are no rows.
		tableItems.setPlaceholder(new Label());
		tableItems.setItems(list);
	}

	private boolean isOpen(FutureSingleEntrust item)
	{
		if("79".equals(item.getOffsetFlag().getRaw()))
			return true;
		return false;
	}

	public void setRefItem(RefItem refItem){
		this.refItem = refItem;
	}

	private RefItem getRefItem(){
		return refItem;
	}

	/**
	 * Only replaces the rows; totals and tips are not recomputed, as calTotalInfo runs only from
	 * initialize.
	 */
	public void setList(List<FutureSingleEntrust> list){
		this.list.setAll(list);
	}

	public List<FutureSingleEntrust> getList(){
		return this.list;
	}

	public boolean isInstruction(){
		return isInstruction;
	}

	public void setInstruction(boolean isInstruction){
		this.isInstruction = isInstruction;
	}

	public String getInstructionType(){return instructionType;}

	public void setInstructionType(String instructionType){this.instructionType = instructionType;}

	public boolean isExecution(){
		return isExecution;
	}

	public void setExecution(boolean isExecution){
		this.isExecution = isExecution;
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

	public String getApproveSymbol() {
		return approveSymbol;
	}

	public void setApproveSymbol(String approveSymbol) {
		this.approveSymbol = approveSymbol;
	}

	public MxNode getPriceStg() {
		return priceStg;
	}

	public void setPriceStg(MxNode priceStg) {
		this.priceStg = priceStg;
	}

	public MxNode getPriceTypeLimitedStg() {
		return priceTypeLimitedStg;
	}

	public void setPriceTypeLimitedStg(MxNode priceTypeLimitedStg) {
		this.priceTypeLimitedStg = priceTypeLimitedStg;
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

	public boolean isSge() {
		return sge;
	}

	public void setSge(boolean sge) {
		this.sge = sge;
	}

	/**
	 * Shows the side as a styled label, using the dialog's symbols in instruction mode and the
	 * side dictionary otherwise.
	 */
	private class SideCell extends TableCell<FutureSingleEntrust, Number>
	{
		private Label label = new Label();
		private MxNode sideNode;
		private SideCell()
		{
			label.getStyleClass().add("priceTag");
			sideNode = MxNodeFactory.create("side", "");
		}
		
		@Override
		public void updateItem(Number value, boolean empty)
		{
			if (empty)
			{
				setGraphic(null);
			}
			else
			{
				int side = value.intValue();
				FutureSingleEntrust entrust = FutureSingleEntrust.class.cast(getTableRow().getItem()) ;
				// In instruction mode, sides 49 and 50 use the configurable symbols and
				// instructionType "3" gives the approve label; any other case falls back to the
				// side dictionary.
				if (isInstruction)
				{
					// 49: 买入, 50: 卖出
					if (49 == side)
					{
						label.setText(buySymbol);
					}
					else if (50 == side)
					{
						label.setText(sellSymbol);
					}
					else if ("3".equals(instructionType)){
						label.setText(approveSymbol);
					}
					else
					{
						label.setText(sideNode.getNode(String.valueOf(side)).getValue());
					}
				}
				else
				{
					label.setText(sideNode.getNode(String.valueOf(side)).getValue());	
				}
				
				// Only side 49 gets the rise style; every other side, 50 included, gets the fall
				// style.
				switch (side)
				{
					case 49:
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
	 * 价格渲染
	 */
	private class ItemPriceCell extends TableCell<FutureSingleEntrust, Number>
	{
		/**
		 * Pseudo-class toggled on each update so CSS can style bid/ask market-price rows apart
		 * from priced ones.
		 */
		private final PseudoClass MARKET_PRICE = PseudoClass.getPseudoClass("marketPrice");

		public ItemPriceCell() {}

		@Override
		public void updateItem(Number value, boolean empty)
		{
			if (empty)
			{
				setText(null);
				return;
			}
			FutureSingleEntrust item = FutureSingleEntrust.class.cast(getTableRow().getItem());

			// The row item can be null while the cell is not empty, so the cell is cleared.
			if (item == null)
			{
				setText(null);
				return;
			}
			if (isInstruction)
			{
				// Order type 50 shows the limited price-type label, then "-" and the price with
				// priceUnit decimals (2 when refItem is unset); a zero price shows only the label,
				// and raw type "3" drops the price.
				if (item.getOrderType() == 50)
				{
					pseudoClassStateChanged(MARKET_PRICE, false);
					double unit = getRefItem() != null ? FuturesEntrustConfirmDialog.this.getRefItem().getPriceUnit() : 2;
					String text = "";
					if(value.doubleValue() != 0)
						text = (getPriceTypeLimitedStg()!=null ? "-" : "")
								+ StringUtils.toPriceStr(value.doubleValue(), unit);
					if(getPriceTypeLimitedStg() != null && "3".equals(getPriceTypeLimitedStg().getRaw()))
						text = "";
							setText((getPriceTypeLimitedStg() !=null ? getPriceTypeLimitedStg().getValue() : "") + text);
				}
				else if (item.getOrderType() == 0)
				{
					setText(getPriceTypeBidAskStg()!=null ? "盘口-" + getPriceTypeBidAskStg().getValue() : "");
					pseudoClassStateChanged(MARKET_PRICE, true);
				}
				else
				{
					pseudoClassStateChanged(MARKET_PRICE, false);
					// Any other order type, and every non-instruction row, shows the price with
					// refItem's scale, or 3 decimals when refItem is unset.
					int scale = getRefItem() != null ? getRefItem().getScale() : 3;
					String text = StringUtils.toPriceStr(value.doubleValue(), scale);
					setText(text);
				}
			}
			else
			{
				pseudoClassStateChanged(MARKET_PRICE, false);
				int scale = getRefItem() != null ? getRefItem().getScale() : 3;
				String text = StringUtils.toPriceStr(value.doubleValue(), scale);
				setText(text);
			}
		}
	}
	
	/**
	 * Shows the row's tip in a label styled once, in the constructor, as rising.
	 */
	private class TipCell extends TableCell<FutureSingleEntrust, String>
	{
		private Label label = new Label();
		private TipCell()
		{
			label.getStyleClass().add("priceTag");
			CssUtils.makeRise(label);
		}

		@Override
		public void updateItem(String value, boolean empty)
		{
			if (empty)
			{
				setGraphic(null);
			}
			else
			{
				label.setText(value);
				setGraphic(label);
			}
		}
	}

	/**
	 * Formats amounts with thousands grouping and two decimals, e.g. 1234567.891 becomes
	 * "1,234,567.89"; null or zero shows blank.
	 */
	public class AmtDoubleTableCell<S> extends TableCell<S, Number>
	{
		private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");

		@Override
		public void updateItem(Number item, boolean empty)
		{
			// Calling super keeps the cell's item and empty state in step before the text is set.
			super.updateItem(item, empty);

			if (!empty)
			{
				if (item != null && !(item.doubleValue() == 0))
				{
					setText(sDFPrice.format(item));
				} else
				{
					setText(null);
				}
			} else
			{
				setText(null);
			}
		}
	}
}
