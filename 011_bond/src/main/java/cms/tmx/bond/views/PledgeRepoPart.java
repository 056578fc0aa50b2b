/*
 * Runs the pledged-repo order panel on top of the generic trade part. It relabels the buy/sell
 * controls as the two repo directions and rearranges the account tree columns. An extra max-number
 * column is shown only while the distribution combo holds the node whose raw value is "6". On a
 * security change it picks the count and price steps by market, and getOrderInfo reuses those
 * steps to build per-account lines plus deduplicated warnings. createModel must run before
 * acctTreeSupplement, because it is the only place repoModel is assigned.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.PledgeRepoModel;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.EditTreeTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.trade.models.CcsTradeModel;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.trade.views.CcsTradePart;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import javax.annotation.PreDestroy;

public class PledgeRepoPart extends CcsTradePart {
	
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> maxNumberCol;

	private PledgeRepoModel repoModel;
	/**
	 * Stops distChange from inserting maxNumberCol a second time when "6" is chosen again; it is
	 * reset whenever any other value is selected.
	 */
	private volatile Boolean addColumns = false;
	/**
	 * Listens on the combo's valueProperty, so the observable received is that property and its
	 * value is the selected MxNode (possibly null).
	 */
	private	InvalidationListener distChange = ob -> {
		if (ob instanceof ObjectProperty) {
			@SuppressWarnings("unchecked")
			ObjectProperty<MxNode> node = ObjectProperty.class.cast(ob);
			MxNode cast = MxNode.class.cast(node.getValue());
			if (cast != null && "6".equals(cast.getRaw())) {
				if(false == addColumns){
					addColumns = true;
					// Index 6 is the slot right after canBuyCol, which acctTreeSupplement puts at
					// 5; the list must already hold at least six columns or add throws
					// IndexOutOfBoundsException.
					acctTreeTable.getColumns().add(6, maxNumberCol);
				}
			} else {
				addColumns = false;
				// List.remove just returns false when the column is not present, so this runs
				// harmlessly on every non-"6" selection.
				acctTreeTable.getColumns().remove(maxNumberCol);
			}
		}
	};

	/**
	 * Per-order count caps compared against each account's raw count in countCheck: 10000 for
	 * XSHG, 1000000 for other markets.
	 */
	private static final int COUNT_MAX_SH = 10000;
	private static final int COUNT_MAX_SZ = 1000000;
	
	@Override
	@FXML
	public void initialize() {
		super.initialize();
		lbSide.setText("方向");
		buyRadio.setText("正回购");
		sellRadio.setText("逆回购");
		lbUpLimit.setVisible(false);
		lbDownLimit.setVisible(false);
		// Registered here and detached in close, so the listener lives only as long as the part.
		cmbDist.valueProperty().addListener(distChange);
	}

	protected void acctTreeSupplement(){
		ctrlCount.setUnit(1);
		// Dereferences repoModel, which is null until createModel has run.
		countStg.setItems(repoModel.getCountStg().getNodes());
		countStg.setPrefWidth(135);

		// Removing and re-adding moves the column to index 4; canBuyCol is moved the same way to
		// index 5.
		acctTreeTable.getColumns().remove(availableCol);
		acctTreeTable.getColumns().add(4, availableCol);
		canBuyCol.setText("可用标准券");					//canBuyCol表示可用标准券
		acctTreeTable.getColumns().remove(canBuyCol);
		acctTreeTable.getColumns().add(5, canBuyCol);
		acctTreeTable.getColumns().remove(canSellCol);
		
		TableUtils.orgnizeClmWidth(acctTreeTable);

		//初始化最大数量列
		acctTreeTable.getColumns().remove(maxNumberCol);
		maxNumberCol.setCellValueFactory(cellData -> cellData.getValue().getValue().maxNumberProperty());
		maxNumberCol.setCellFactory(column -> new MoneyCell(2));

		// When the count strategy changes and the model reports distribution as disabled, node "4"
		// is added through the current combo value, the last entry is selected and the combo is
		// locked; otherwise the model recomputes via onBsChange and the combo is unlocked.
		repoModel.countStgProperty().addListener((InvalidationListener) ob -> {
			if (repoModel.distStgIsDisable()) {
				cmbDist.getValue().addNode("4");
				cmbDist.getSelectionModel().selectLast();
				cmbDist.setDisable(true);
			} else {
				repoModel.onBsChange();;
				cmbDist.setDisable(false);
			}
		});
	}


	/**
	 * now is unboxed, so it must not be null; true gives the red forward-repo button and labels,
	 * false the reverse-repo ones.
	 */
	protected void onBSChange(Boolean old, Boolean now) {
		if (now) {
			btnOrder.setText("正回购");
			lbCan.setText("可正回购数");
			CssUtils.addStyleClass(btnOrder, "btnRed");
		} else {
			btnOrder.setText("逆回购");
			lbCan.setText("可逆回购数");
			CssUtils.removeStyleClass(btnOrder, "btnRed");
		}
	}
	
	@Override
	protected void onSecurityChange(String newText) {
		// The whole body, including the base handling, is deferred to the FX thread, so the
		// market-specific steps are applied after super has updated mktItem.
		Platform.runLater(() -> {
			super.onSecurityChange(newText);
			if (repoModel.isValidRef()) {
				// XSHG uses a count step of 100 and price step 0.005; any other market uses 10 and
				// 0.001. lbUnit is later passed to the confirmation dialog.
				if (mktItem.getRefItem().getMarket().equals("XSHG")) {
					lbUnit.setText("手");
					ctrlCount.setUnit(100);
					ctrlPrice.getVF().setUnit(0.005);
				} else {
					lbUnit.setText("张");
					ctrlCount.setUnit(10);
					ctrlPrice.getVF().setUnit(0.001);
				}
			}
		});
	}
	
	
	@Override
	public CcsTradeModel createModel() {
		repoModel = of.create(PledgeRepoModel.class);
		return repoModel;
	}
	
	/**
	 * Builds the confirmation text with all warnings first, followed by one line per valid
	 * security account with its id and order count.
	 */
	protected String getOrderInfo() {
		StringBuilder info = new StringBuilder("");
		StringBuilder warn = new StringBuilder("");
		for (CcsAccountDistribution acc : ccsModel.getAccDisModel().getValidSecAcc()) {
			info.append("\n账号   ").append(acc.getSecAcc().getInverstorSecId()).append(" 委托数量   ").append(acc.getCount());
			String str = countCheck(acc.getCount());
			// Skips a warning already collected, so two accounts each violating the same rule
			// produce it once; an empty check result is always contained and adds nothing.
			if (!warn.toString().contains(str)) {
				warn.append(str);
			}
		}
		priceCheck(warn);
		// priceCheck has already prefixed any warnings with a "警告" header, and the whole block is
		// placed before the account lines.
		return info.insert(0, warn).toString();
	}
	
	/**
	 * Uses the step from ctrlCount's value formatter; for example, with a step of 100, a count of
	 * 250 leaves remainder 50 and gets the multiple warning, and 20000 also exceeds COUNT_MAX_SH.
	 */
	private String countCheck(double count) {
		StringBuilder warn = new StringBuilder();
		if (mktItem.getRefItem().getMarket().equals("XSHG")) {
			if (count % ctrlCount.getVF().getUnit() != 0) {
				warn.append("交易数量应为100手的整数倍\n");
			}
			if (count > COUNT_MAX_SH) {
				warn.append("单笔申报应不超过1万手\n");
			}
		} else {
			if (count % ctrlCount.getVF().getUnit() != 0) {
				warn.append("交易数量应为10张的整数倍\n");
			}
			if (count > COUNT_MAX_SZ) {
				warn.append("单笔申报应不超过100万张\n");
			}
		}
		return warn.toString();
	}
	
	private void priceCheck(StringBuilder warn) {
		// Strips thousands separators before parsing; editor text that is not numeric makes
		// Double.parseDouble throw NumberFormatException.
		String price = priceSpn.getEditor().getText().replaceAll(",", "");
		BigDecimal bigPrice = BigDecimal.valueOf(Double.parseDouble(price));
		double unit = ctrlPrice.getVF().getUnit();
		BigDecimal bigUnit = BigDecimal.valueOf(unit); 
		// BigDecimal avoids binary rounding in the remainder: 1.235 / 0.005 leaves 0, while 1.237
		// leaves 0.002 and triggers the warning.
		BigDecimal[] result = bigPrice.divideAndRemainder(bigUnit);
		// The tick check is skipped entirely when the price step is 0.001.
		if (unit != 0.001 && result[1].doubleValue() != 0.0d) {
			warn.append("最小变动单位为0.005元或其整数倍\n");
		}
		// The header is added when either count or price warnings were collected, so it appears at
		// most once.
		if (!warn.toString().isEmpty()) {
			warn.insert(0, "\n警告: ");
		}
	}	
	
	@FXML
	@Override
	public void order() {
		ccsModel.getAccDisModel().getValidSecAcc();
		// valid() is the base-class check; the confirmation dialog appears only when the
		// preference asks for it.
		if (valid()) {
			if (preModel.isPopBeforeOrder()) {
				CcsEntrustConfirmDialog obj = of.create(CcsEntrustConfirmDialog.class);
				obj.setRefItem(mktItem.getRefItem());
				obj.setPriceStg(ccsModel.getPriceStg());
				obj.setUnit(lbUnit.getText());
				obj.setList(ccsModel.getEntrustList());
				MxDialog dialog = df.create(obj, "下单确认");
				// Any result other than OK, such as closing the dialog, drops the order without
				// submitting.
				if (dialog.launch() == ButtonType.OK) {
					submitOrder();
				}
			} else {
				submitOrder();
			}
		}
	}

	@Override
	@PreDestroy
	protected void close() {
		super.close();
		cmbDist.valueProperty().removeListener(distChange);
	}

	
	/**
	 * Shows the model's result or the exception message through alert.check, gated by the negated
	 * order-tips setting; clearCountCheck runs on both paths.
	 */
	public void submitOrder() {
		try {
			String result = repoModel.submit();
			alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION, result);
		} catch (MException e) {
			alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, e.getMessage());
		}
		clearCountCheck();
	}
	
	
	/**
	 * Copies the account tree as tab-separated text: a header row, then each account row followed
	 * by its security-account child rows. Child rows leave blanks so values line up under the
	 * header, and the max-number field appears only for the reverse-repo "6" case.
	 */
	protected void copy() {
		StringBuilder clipboardString = new StringBuilder();
		clipboardString.append(this.accountCol.getText()).append("\t");
		clipboardString.append(this.accNameCol.getText()).append("\t");
		clipboardString.append(this.secAcctCol.getText()).append("\t");
		clipboardString.append(this.availableCol.getText()).append("\t");
		if (sellRadio.isSelected() && "6".equals(cmbDist.getValue().getRaw())) {//质押逆回购
			clipboardString.append(this.maxNumberCol.getText()).append("\t");
		}
		clipboardString.append(this.assetCol.getText()).append("\t");
		clipboardString.append(this.weightCol.getText()).append("\t");
		clipboardString.append(this.amountCol.getText()).append("\t");
		clipboardString.append(this.canBuyCol.getText()).append("\t");
		clipboardString.append(this.canSellCol.getText()).append("\t");
		clipboardString.append(this.productCol.getText()).append("\n");
		for (final TreeItem<CcsAccountDistribution> item : ccsModel.getAccDisModel().getRoot().getChildren()) {
			final CcsAccountDistribution accDis = item.getValue();
			clipboardString.append(accDis.getAcc()).append("\t");
			clipboardString.append(accDis.getAccntName()).append("\t");
			clipboardString.append("\t");
			clipboardString.append(accDis.getAcc().getAvailable()).append("\t");
			if (sellRadio.isSelected() && "6".equals(cmbDist.getValue().getRaw())) {//质押逆回购
				clipboardString.append(accDis.getMaxNumber()).append("\t");
			}
			clipboardString.append(accDis.getAcc().getAssetAmt()).append("\t");
			clipboardString.append(accDis.getWeight()).append("\t");
			clipboardString.append(accDis.getCount()).append("\t");
			clipboardString.append(accDis.getCanBuy()).append("\t");
			clipboardString.append(accDis.getCanSell()).append("\t");
			clipboardString.append(accDis.getAcc().getProductName()).append("\n");
			for (final TreeItem<CcsAccountDistribution> subItem : item.getChildren()) {
				final CcsAccountDistribution secAccDis = subItem.getValue();
				clipboardString.append("\t");
				clipboardString.append("\t");
				clipboardString.append(secAccDis.getSecAcc()).append("\t");
				clipboardString.append("\t");
				if (sellRadio.isSelected() && "6".equals(cmbDist.getValue().getRaw())) {//质押逆回购
					clipboardString.append(secAccDis.getMaxNumber()).append("\t");
				}
				clipboardString.append("\t");
				clipboardString.append(secAccDis.getWeight()).append("\t");
				clipboardString.append(secAccDis.getCount()).append("\t");
				clipboardString.append("\t");
				clipboardString.append(secAccDis.getCanSell()).append("\t");
				clipboardString.append("\n");
			}
		}
		final ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		Clipboard.getSystemClipboard().setContent(content);
	}

	/**
	 * Cell for maxNumberCol, formatted with the given number of decimals; on security-account rows
	 * the text is blanked, so only account rows show the value.
	 */
	private class MoneyCell extends EditTreeTableCell<CcsAccountDistribution> {

		MoneyCell(int decimals) {
			super(decimals);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			CcsAccountDistribution accItem = this.getTreeTableRow().getItem();
			if (!empty && accItem != null && accItem.isIsSecAcc()) {
				setText("");
			}
		}
	}

}
