/*
 * Sets up the portfolio panel that sends mail instructions (type "1") and submits them.
 * Initialization removes the buy, sell and asset columns, flags the distribution model as mail,
 * shows the portfolio's extended available figure in the available column and drops the algo tab.
 * On submit, sells are first checked against available positions. Any shortfall leads either to a
 * confirmation or, if a portfolio refuses ordering, to an error that stops the submit. The submit
 * then goes through doAction, after which a mail position refresh event is posted. Copy exports
 * the three-level distribution tree as tab-separated text.
 */
package cms.tmx.instructions.viewers.portfolio.hkwolun;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import cn.hutool.core.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import javax.inject.Inject;

public class InstructionPortfHkMailInstructPart extends InstructionPortfHkBasePart {

	@Inject
	public InstructionPortfHkMailInstructPart() {}

	@Override
	@FXML
	public void initialize() {

		// 去除组合下达指令可用显示
		portfolioTreeTable.getColumns().remove(canBuyCol);
		portfolioTreeTable.getColumns().remove(canSellCol);
		portfolioTreeTable.getColumns().remove(assetCol);

		// The mail flags are set before model.create and before the base class initializes, so
		// they are in place when those calls run.
		model.getAccDisModel().setHkwolun(true);
		model.getAccDisModel().setMail(true);
		model.create("1");
		algoNode.instructionType = "1";
		setBuySymbol("下达邮件指令");
		setSellSymbol("下达邮件指令");
		setDialogSymbol("下达邮件指令确认");

		super.initialize();

		// Each invalidation of the market item reloads the preset price.
		mktItem.changedProperty().addListener((InvalidationListener) ob -> {
			setPrePrice();
		});

		// The modify checkbox is forced on and then hidden, so the user cannot clear it.
		checkBoxModify.setSelected(true);
		checkBoxModify.setVisible(false);
		// Only portfolio-level rows (isPortDist) show the portfolio's extended available property.
		// Account and securities-account rows get a new property holding 0.
		availableCol.setCellValueFactory(data -> {
			if (data.getValue().getValue().isPortDist())
				return data.getValue().getValue().getPortfolio().hkExtAvailableProperty();
			else
				return new SimpleDoubleProperty(0);
		});

		tabAlgo.getTabPane().getTabs().remove(tabAlgo);

		// Available figures load once at the end of initialization, after all bindings are in
		// place.
		refresh();

	}

	@Override
	protected void submitOrder() {
		// This outer catch handles an MException thrown by the position check. Failures of the
		// submit itself are caught separately by the inner try.
		try {

			List<OrderAdvice> orderAdvices = model.getOrderAdvice();

			// Only sells are checked. Buys go straight to submission.
			if (!model.isBuy()) {
				List<String> portfolioIds = new ArrayList<String>();
				List<PInstructionManagement.CheckResult> checkRes = new ArrayList<PInstructionManagement.CheckResult>();
				// 检查卖出数量是否超过当前持仓量(委托指令持仓)
				for (OrderAdvice advice : orderAdvices) {
					portfolioIds.add(advice.getPortfolioId());
					// Each advice gives one check item per securities-account row. Market,
					// quantity and sub-account come from the row, while security id and type come
					// from the advice.
					List<PInstructionManagement.CheckItem> items = new ArrayList<PInstructionManagement.CheckItem>();
					List<AccntSecInfo> accSecInfoList = advice.getAccSecInfoList();
					for (AccntSecInfo accSecInfo : accSecInfoList) {
						PInstructionManagement.CheckItem.Builder newBuilder = PInstructionManagement.CheckItem.newBuilder();
						newBuilder.setMarket(accSecInfo.getMarket());
						newBuilder.setOrderQty(accSecInfo.getOrderQty());
						newBuilder.setSecurityId(advice.getSec());
						newBuilder.setSecurityType(advice.getSecType());
						newBuilder.setSubSecAccntId(accSecInfo.getSecAccntId());
						items.add(newBuilder.build());
					}
					// Results from every portfolio are collected together. Any result returned is
					// reported below as insufficient available quantity.
					checkRes.addAll(model.getInstructionModel().checkAvalidPosition(advice.getPortfolioId(), "", "", items));
				}
				if (!CollectionUtil.isEmpty(checkRes)) {
					boolean permitOrder = true;
					// Portfolios are queried in order until the first refusal. For example, with
					// ids A, B, C where B is refused, C is never queried.
					for (String portfolioId : portfolioIds) {
						if (permitOrder)
							permitOrder = model.getInstructionModel().permitOrder(portfolioId);
					}
					if (permitOrder) {
						StringBuilder sb = new StringBuilder("");
						// Each line has the security id padded to 6, the market item's name (or
						// empty when there is no reference item) padded to 4, then the sell
						// quantity and the available quantity.
						checkRes.stream().forEach(
								item -> sb.append(StringUtils.rightPad(item.getSecurityId(), 6)).append(StringUtils.rightPad(mktItem.getRefItem() != null ? mktItem.getRefItem().getName() : "", 4))
										.append(" 卖出：").append(item.getOrderQty()).append(" 可用：").append(item.getAvalidPos()).append("\r\n"));
						// If the user declines the confirmation, the method returns before
						// anything is submitted.
						if (!alert.alert(Alert.AlertType.CONFIRMATION, "指令的可用数量不足，是否继续下单？\r\n" + sb.toString())) {
							return;
						}
					} else {
						StringBuilder sb = new StringBuilder("");
						checkRes.stream().forEach(
								item -> sb.append(StringUtils.rightPad(item.getSecurityId(), 6)).append(StringUtils.rightPad(mktItem.getRefItem() != null ? mktItem.getRefItem().getName() : "", 4))
										.append(" 卖出：").append(item.getOrderQty()).append(" 可用：").append(item.getAvalidPos()).append("\r\n"));
						// At least one portfolio refused ordering, so the shortfall is shown as an
						// error and nothing is submitted.
						alert.alert(Alert.AlertType.ERROR, "指令的可用数量不足\r\n" + sb.toString());
						return;
					}
				}
			}

			try {
				String result = doAction();

				// The refresh event is posted only when doAction returned without throwing.
				es.postEvent(MxTopic.REFRESH_MAIL_POSITION, null);
				// The result message goes through alert.check, gated by the order-tips setting.
				alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION, result);
			} catch (MException e) {
				{
					alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, e.getMessage());
					logger.error("投组下达指令失败", e);
				}
			} catch (Exception e) {
				alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, "投组下达指令失败" + e.toString());
				logger.error("投组下达指令失败", e);
			}
			// Count checks are cleared after both a successful and a failed submission. The outer
			// catch clears them too.
			clearCountCheck();
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error("投组下达指令失败", e);
			clearCountCheck();
		}
	}

	@Override
	protected String doAction() throws MException {
		// The mail query part opens before submitting, so it appears even if submitInstruction
		// then throws.
		if (preModel.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.CCS_PORTF_TRADE_INSTRUCTION_QUERY_MAIL_PART);
		}	
		return model.submitInstruction();
	}

	@Override
	protected boolean priceValid() {
		String tip3 = "未输入价格";
		// A limit price needs a positive price unless it is unlimited. For example, a limit order
		// with price 0 that is not unlimited gives a warning and returns false.
		if (!alert.check(!model.isLimitPrice() || model.isUnlimited() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
			return false;
		}
		// Bid/ask pricing always needs a positive price.
		if (model.isBidAskPrice()) {
			if (!alert.check(model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPriceTypeLimitedChange(MxNode newV) {
		// countStg is re-enabled before the base handler runs, so leaving type "3" undoes the lock
		// applied below.
		countStg.setDisable(false);
		checkBoxModify.setVisible(false);
		super.onPriceTypeLimitedChange(newV);
		if (newV.is("3")) {
			countStg.getSelectionModel().select(0);
			countStg.setDisable(true);
		}
	}

	@Override
	protected void onPriceTypeChange() {
		super.onPriceTypeChange();

		// countStg is locked to its first option only when price type is "50" and the limited type
		// is "3". Any other pair re-enables it.
		boolean isDisable = cmbPriceType.getValue().is("50") && cmbPriceTypeLimited.getValue().is("3");
		countStg.setDisable(isDisable);
		if (isDisable) {
			countStg.getSelectionModel().select(0);
		}
	}

	@Override
	protected void copy() {

		StringBuilder clipboardString = new StringBuilder();

		// Header row of six column titles. Every row ends with a tab before the newline.
		clipboardString
				.append(portfolioCol.getText() + "\t" + accountCol.getText() + "\t" + secAcctCol.getText() + "\t" + availableCol.getText() + "\t" + weightCol.getText() + "\t" + amountCol.getText()
						+ "\t" + '\n');

		for (TreeItem<PortfolioAccountDistribution> item : model.getAccDisModel().getRoot().getChildren()) {
			PortfolioAccountDistribution portfDis = item.getValue();
			// Portfolio rows leave the account and securities-account columns empty.
			clipboardString.append(portfDis.getPortfolio() + "\t" + "\t" + "\t" + portfDis.getPortfolio().getHkExtAvailable() + "\t"
					+ portfDis.getWeight() + "\t" + portfDis.getCount() + "\t" + '\n');
			for (TreeItem<PortfolioAccountDistribution> subItem : item.getChildren()) {
				PortfolioAccountDistribution accDis = subItem.getValue();
				// Account and securities-account rows leave the available column empty and show a
				// weight of 0 as blank.
				clipboardString.append("\t" + accDis.getAcc() + "\t" + "\t" + "\t" + (accDis.getWeight() == 0 ? "" : accDis.getWeight()) + "\t"
						+ accDis.getCount() + "\t" + '\n');
				for (TreeItem<PortfolioAccountDistribution> secItem : subItem.getChildren()) {
					PortfolioAccountDistribution secAccDis = secItem.getValue();
					clipboardString.append("\t" + "\t" + secAccDis.getSecAcc() + "\t" + "\t" + (secAccDis.getWeight() == 0 ? "" : secAccDis.getWeight())
							+ "\t" + secAccDis.getCount() + "\t" + '\n');
				}
			}
		}
		ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		// Replaces whatever is on the system clipboard.
		Clipboard.getSystemClipboard().setContent(content);
	}

	@Override
	protected void refresh() {
		model.refreshAvailable();
	}

}
