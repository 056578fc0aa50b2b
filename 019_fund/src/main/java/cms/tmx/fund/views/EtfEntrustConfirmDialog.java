/*
 * Shows the ETF order legs passed in through setParamList as a read-only table and warns before
 * confirmation when buy cost or sell volume looks too high. initialize fills the table first and
 * then runs the checks, which set the buyTriggered and sellTriggered flags. The tip column cells
 * read those flags, so every buy row or every sell row gets the warning text once its flag is set.
 * Buy legs are checked against the available funds of the first row's account, and sell legs
 * against the sellable volume of the position found in CcsPositionModel.
 */
package cms.tmx.fund.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.fund.models.EtfEntrustConfirmParam;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.CcsPositionModel;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;

import javax.inject.Inject;

/**
 * Confirmation dialog listing ETF order legs; flags buy legs whose combined cost exceeds available
 * funds and sell legs exceeding sellable volume before the user confirms.
 */
public class EtfEntrustConfirmDialog extends DialogObj {

	@FXML
	private TableView<EtfEntrustConfirmParam> tableItems;
	@FXML
	private TableColumn<EtfEntrustConfirmParam, String> index;
	@FXML
	private TableColumn<EtfEntrustConfirmParam, String> colCode;
	@FXML
	private TableColumn<EtfEntrustConfirmParam, String> colName;
	@FXML
	private TableColumn<EtfEntrustConfirmParam, String> colMkt;
	@FXML
	private TableColumn<EtfEntrustConfirmParam, String> colDirection;// 方向
	@FXML
	private TableColumn<EtfEntrustConfirmParam, String> colCount;// 数量
	@FXML
	private TableColumn<EtfEntrustConfirmParam, String> colPrice;// 价格
	@FXML
	private TableColumn<EtfEntrustConfirmParam, String> colAmt;// 金额
	@FXML
	private TableColumn<EtfEntrustConfirmParam, String> colAcc;// 资金账户
	@FXML
	private TableColumn<EtfEntrustConfirmParam, String> colSecAcc;// 证券账户
	@FXML
	private TableColumn<EtfEntrustConfirmParam, String> colPorfolio;// 账户组合
	@FXML
	private TableColumn<EtfEntrustConfirmParam, String> colTip;// 提示信息

	@Inject
	private IFundAccountService fundService;

	@FXML
	private GridPane gridPaneAmt;
	@FXML
	private Label totalTip;

	@FXML
	private Tooltip tpTip;

	@Inject
	protected CcsAccountMap ccsAccSecMap;

	/**
	 * Set by calTotalInfo and never cleared, so once any check fails, every row of that side shows
	 * the warning.
	 */
	private boolean buyTriggered = false;
	private boolean sellTriggered = false;

	@Inject
	private MObjFactory of;

	private List<EtfEntrustConfirmParam> paramList = new ArrayList<>();// 股票信息列表

	private ObservableList<EtfEntrustConfirmParam> itemList = FxUtils.newList();

	/**
	 * Header warning text, filled only when either flag is set.
	 */
	private String strTip = "";

	private String type = "";

	/**
	 * Separator used to build position keys: an account without it becomes account + "_" + "CNY"
	 * before the position lookup.
	 */
	private String symbol = "_";

	private String currency = "CNY";


	@FXML
	public void initialize() {
		// createTable must run first because it copies paramList into itemList, which the checks
		// then read. A list set after initialize is never shown.
		createTable();
		calTotalInfo();
	}

	/**
	 * Walks the rows once, adding up the buy cost and checking each sell leg on its own. It then
	 * adds the red priceTag style to the header label when either check failed.
	 */
	private void calTotalInfo() {

		if (itemList != null) {
			double buyNum = 0;
			for (int i = 0; i < itemList.size(); i++) {
				EtfEntrustConfirmParam item = itemList.get(i);
				if (item.getSide() == '1') {
					// Buy cost is count times price, e.g. 1000 shares at 1.234 gives 1234.0, summed
					// over the buy rows so far and compared to the available funds of the first
					// row's account.
					buyNum += item.getBuyCount() * item.getBuyPrice();
					FundAccount fund = getTipFundAcount();
					// No fund account at all counts as no funds available.
					if (fund == null || buyNum > fund.getAvailable()) {
						buyTriggered = true;
					}
				}
				if (item.getSide() == '2') {
					String secId = "";
					if (item.getSecAccnt().contains(symbol)) {
						secId = item.getSecAccnt();
					} else {
						secId = item.getSecAccnt() + symbol + currency;
					}
					// A missing position counts as nothing sellable.
					CcsPosition position = model.getPosition(secId, item.getTxtcode());
					if (position == null) {
						sellTriggered = true;
					} else {
						// The requested volume must not exceed the position's sellable volume. For
						// example, selling 500 against 300 sellable sets the flag.
						if (item.getSellCount() > Double.valueOf(position.getCanVol())) {
							sellTriggered = true;
						}

					}

				}
			}
		}

		if (buyTriggered || sellTriggered) {
			strTip = "请注意备注信息提示\n";
			totalTip.getStyleClass().add("priceTag");
			totalTip.setText(strTip);
			CssUtils.makeRise(totalTip);
		}
	}

	@Inject
	private CcsPositionModel model;

	private void createTable() {
		MxNode node = MxNodeFactory.create("market_code", "");

		index.setCellValueFactory(
				data -> new ReadOnlyStringWrapper(String.valueOf(data.getTableView().getItems().indexOf(data.getValue()) + 1)));
		colCode.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getTxtcode()));
		colName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getLbName()));
		// Translates the market code through the market_code dictionary node for display.
		colMkt.setCellValueFactory(data -> new SimpleStringProperty(node.getNode(data.getValue().getMarket()).getValue()));
		// 设置方向
		colDirection.setCellFactory(cell -> new DirectTableCell<>());

		colAmt.setCellValueFactory(data -> {
			if (data.getValue().getSide() == '1') {
				Double amt = (data.getValue().getBuyPrice()) * (data.getValue().getBuyCount());
				// Rounds half up to three decimals, so price 2.5 and count 100 give "250.000". A
				// side other than '1' or '2' gives no value.
				BigDecimal bigAmt = BigDecimal.valueOf(amt.doubleValue()).setScale(3, BigDecimal.ROUND_HALF_UP);
				return new SimpleStringProperty(bigAmt.toPlainString());
			}

			if (data.getValue().getSide() == '2') {
				Double amt = (data.getValue().getSellPrice()) * (data.getValue().getSellCount());
				BigDecimal bigAmt = BigDecimal.valueOf(amt.doubleValue()).setScale(3, BigDecimal.ROUND_HALF_UP);
				return new SimpleStringProperty(bigAmt.toPlainString());
			}
			return null;
		});
		colCount.setCellValueFactory(data -> {
			if (data.getValue().getSide() == '1') {
				double buyCount = data.getValue().getBuyCount();
				// BigDecimal.valueOf on a double keeps its decimal form, so a count of 1000 shows
				// as "1000.0".
				BigDecimal count = BigDecimal.valueOf(buyCount);
				return new SimpleStringProperty(count.toPlainString());
			}
			if (data.getValue().getSide() == '2') {
				double sellCount = data.getValue().getSellCount();
				BigDecimal count = BigDecimal.valueOf(sellCount);
				return new SimpleStringProperty(count.toPlainString());
			}
			return null;
		});
		colPrice.setCellValueFactory(data -> {

			// Always shows three decimals, so 1.2 shows as "1.200".
			DecimalFormat df = new DecimalFormat("0.000");
			if (data.getValue().getSide() == '1') {

				String str = df.format(data.getValue().getBuyPrice());
				return new SimpleStringProperty(str);
			}
			if (data.getValue().getSide() == '2') {

				String str = df.format(data.getValue().getSellPrice());
				return new SimpleStringProperty(str);
			}
			return null;
		});
		colAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getAccnt()));
		colSecAcc.setCellValueFactory(data -> {

			// Displays the investor security account in place of composite keys.
			String secId = afterUpdate(data.getValue().getSecAccnt());
			return new SimpleStringProperty(secId);
		});
		colTip.setCellFactory(column -> new TipTableCell<>());

		itemList.addAll(getParamList());

		tableItems.setItems(itemList);
	}

	/**
	 * An id containing the separator is treated as a key in the CCS security account map and
	 * swapped for that entry's investor security id. Any other id is returned unchanged.
	 */
	private String afterUpdate(String secId) {

		if (secId.contains(symbol)) {
			final String sec = ccsAccSecMap.getCcsSecAccountMap().get(secId).getInverstorSecId();
			return sec;
		} else {
			return secId;
		}
	}

	/**
	 * Finds the CCS fund account whose invest id matches the account of the first row. If there
	 * are several matches the first one is used, and null means none matched. Callers reach this
	 * only from a buy row, so itemList is not empty.
	 */
	private FundAccount getTipFundAcount() {
		List<FundAccount> fundList = fundService.getFundAccountList("CCS").stream()
				.filter(e -> e.getInvestId().equals(itemList.get(0).getAccnt())).collect(Collectors.toList());

		if (!fundList.isEmpty()) {
			return fundList.get(0);
		}
		return null;
	}

	private class TipCell extends TableCell<EtfEntrustConfirmParam, String> {
		private Label label = new Label();

		private TipCell() {
			label.getStyleClass().add("priceTag");
			CssUtils.makeRise(label);
		}

		@Override
		public void updateItem(String value, boolean empty) {
			if (empty) {
				setGraphic(null);
				return;
			}

			label.setText(value);
			setGraphic(label);
		}
	}

	/**
	 * Shows the side as text and colour: buy in red, sell in green.
	 */
	public class DirectTableCell<S, T> extends javafx.scene.control.TableCell<S, T> {

		EtfEntrustConfirmParam orderExtra;

		private DirectTableCell() {
		}

		@Override
		protected void updateItem(T item, boolean empty) {

			super.updateItem(item, empty);
			if (getTableRow() != null) {

				// The side comes from the row's item rather than the cell value, because the
				// column has no value factory.
				orderExtra = EtfEntrustConfirmParam.class.cast(getTableRow().getItem());
				if (orderExtra == null)
					return;
				if (orderExtra.getSide() == '1') {
					setText("买入");
					setStyle("-fx-text-fill:red");
				} else if (orderExtra.getSide() == '2') {
					setText("卖出");
					setStyle("-fx-text-fill:#2EC87B");
				}

			}
		}
	}

	/**
	 * Puts the red warning text on rows of whichever side failed its check in calTotalInfo.
	 */
	public class TipTableCell<S, T> extends javafx.scene.control.TableCell<S, T> {

		EtfEntrustConfirmParam orderExtra;

		private TipTableCell() {
		}

		@Override
		protected void updateItem(T item, boolean empty) {

			super.updateItem(item, empty);
			if (getTableRow() != null) {

				orderExtra = EtfEntrustConfirmParam.class.cast(getTableRow().getItem());
				if (orderExtra == null)
					return;

				if (orderExtra.getSide() == '1' && buyTriggered) {
					setText("可用资金不足");
					setStyle("-fx-text-fill:red");
				}

				if (orderExtra.getSide() == '2' && sellTriggered) {
					setText("可卖数量不足");
					setStyle("-fx-text-fill:red");
				}

			}
		}
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * True only when the type set through setType is "PLEDGE". The default empty type gives false.
	 */
	public boolean priceIsEmpty() {
		switch (type) {
		case "PLEDGE":
			return true;
		}
		return false;
	}

	public List<EtfEntrustConfirmParam> getParamList() {
		return paramList;
	}

	public void setParamList(List<EtfEntrustConfirmParam> paramList) {
		this.paramList = paramList;
	}

}
