/*
 * Concrete Hong Kong connect algorithm panel for portfolio instructions, backed by
 * InstructionPortfHkAlgoModel. initialize sets the base model and then runs initAlgo, initControl
 * and checks in that order. A security choice flows through onSecurityChange and doChange, which
 * set the name, unit, lot size and price scale. order() validates the form, builds the parameters,
 * shows a confirm dialog and then submits according to instructionType. Direct orders ("0") and
 * executions ("4") run on a background executor and report back on the FX thread, while
 * instruction, advice and approval submissions run in place. respResultAlert then opens the
 * matching query part and clears the form.
 */
package cms.tmx.instructions.viewers.portfolio.hkwolun;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.entity.trade.instruction.RespResult;
import cms.tmx.instructions.models.portfolio.InstructionPortfHkAlgoModel;
import cms.tmx.instructions.models.portfolio.InstructionPortfHkBaseModel;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.util.List;
import java.util.ListIterator;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 港股通算法下单
 */
@Creatable
public class AlgoNodeHkwolunInstructionPortf extends AlgoNodeHkwolun {

	@Inject
	public InstructionPortfHkAlgoModel model;

	@Inject
	private UserPreOrderTips setTips;

	/**
	 * When set, this flag swaps the button labels for the repo pair and sends results to the repo
	 * query part.
	 */
	private boolean isRepo = false;// 正回购

	@FXML
	public void initialize() {
		// The base model must be set before the shared setup runs.
		model.baseModel = of.create(InstructionPortfHkBaseModel.class);

		initAlgo();
		initControl();
		checks();
	}

	@Override
	public void initControl() {
		super.initControl();
		MxBindings.bindSI(spnQty.getEditor().textProperty(), model.countAlgoProperty());

		// The engine is fixed and cannot be changed on this panel.
		cmbEngine.setValue("Mise引擎");
		cmbEngine.setDisable(true);
	}

	public void onSecurityChange(TextField txtCode) {
		RefItem refItem = null;

		// User data of any type other than RefItem is treated as no security.
		Object userData = txtCode.getUserData();
		if (userData instanceof RefItem) {
			refItem = RefItem.class.cast(userData);
		}

		doChange(refItem);
	}

	public void doChange(RefItem refItem) {
		lbName.setText(model.baseModel.getName());
		txtCode.selectEnd();
		txtCode.deselect();

		this.refItem = refItem;

		// With no security, only the name and the stored item are updated. The unit and scales
		// keep their previous values.
		if (refItem == null)
			return;

		String unit = "";
		int scale = 0;
		if (refItem != null) {
			String type = refItem.getType();
			String market = refItem.getMarket();
			unit = QueryUtils.getUnit(type, market);
			scale = refItem.getScale();

			ctrlCount.setUnit(refItem.getBuyUnit());
		}

		lbUnit.setText(unit);
		ctrlPriceLow.setScale(scale);
		ctrlPriceUp.setScale(scale);
		ctrlPriceMost.setScale(scale);

		clear(false);
	}

	public void order() {
		txtCode.requestFocus();

		// refItem must already have been set by doChange. Codes starting with 688 are rejected
		// before any other check.
		if (refItem.getCode().startsWith("688")) {
			alert.alert(Alert.AlertType.ERROR, "科创板暂不支持算法交易！");
			return;
		}

		// For REPO items the order continues only when the buy side is not selected.
		if (refItem.getType().equals("REPO")) {
			String tip7 = "投组不支持正回购业务";
			if (!alert.check(!buyRadio.isSelected(), Alert.AlertType.WARNING, tip7))
				return;
		}


		if (!valid()) {
			alert.alert(Alert.AlertType.WARNING, "参数设置错误！");
			return;
		}

		if (model.baseModel.getMI() != null && model.baseModel.getMI().getStop().getValue()) {
			alert.alert(Alert.AlertType.WARNING, "证券停牌");
			return;
		}

		String tip4 = "未选择证券账号";
		if (!alert.check(model.baseModel.SelectedNumValid(), Alert.AlertType.WARNING, tip4))
			return;

		// This must run before getEntrustList, which builds the confirm list from the parameters.
		submitParam();// 数据部分生成

		// The map is emptied before the dialog receives it, so it only holds entries from this
		// submission.
		model.baseModel.getInsExpiredMap().clear();
		CcsEntrustConfirmDialog confirmDialog = of.create(CcsEntrustConfirmDialog.class);

		// Any instruct type other than "0" or "4" opens the dialog in instruction mode, and those
		// two open it in execution mode.
		if (!"0".equals(model.baseModel.getAccDisModel().getInstructType()) && !"4".equals(model.baseModel.getAccDisModel().getInstructType()))
			confirmDialog.setIsInstruction(true);
		else
			confirmDialog.setExecution(true);

		if (model.baseModel.getInstruction() != null)
			confirmDialog.setShowWarning(!model.baseModel.getInstruction().isFrozen());
		confirmDialog.setInstructionPanelType(model.baseModel.getAccDisModel().getInstructType());

		confirmDialog.setBuySymbol(btnOrder.getText());
		confirmDialog.setSellSymbol(btnOrder.getText());
		confirmDialog.setRefItem(model.baseModel.getMI().getRefItem());
		confirmDialog.setPriceStg(model.baseModel.getPriceStg());
		confirmDialog.setType("ALGO");
		confirmDialog.setCustom(cmbAlgo.getValue().getName());
		confirmDialog.setUnit(lbUnit.getText());
		confirmDialog.setInsExpiredMap(model.baseModel.getInsExpiredMap());

		// If the list fails, the error is shown and the dialog still opens.
		try {
			confirmDialog.setList(model.getEntrustList());
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}

		MxDialog dialog = df.create(confirmDialog, "下单确认");

		// Any answer other than OK leaves without submitting anything.
		if (dialog.launch() != ButtonType.OK)
			return;

		if (model.baseModel.getInstruction() != null)
			model.baseModel.getInstruction().setPostil(confirmDialog.getPostil());
		model.getParam().setPostil(confirmDialog.getPostil());

		RespResult result = null;
		String operation = "";
		try {
			// The "0" and "4" branches return immediately and handle their own errors inside the
			// task, so their results reach respResultAlert only through runLater.
			switch (instructionType) {
				case "0":
					exe.execute(() -> {
						try {
							RespResult respOrder = model.submitOrder("", "");
							Platform.runLater(() -> respResultAlert(respOrder, "下单提交", "cms.tmx.instructions.part.portfolio.hkwolun.algo.query"));
						} catch (MException mException) {
							alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, mException.getMessage());
							logger.error("算法下单失败", mException);
						} catch (Exception exception) {
							alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, exception.toString());
							logger.error("算法下单失败", exception);
						}
					});
					return;
				case "1":
					result = model.submitInstruction();
					operation = "指令提交";
					break;
				case "2":
					result = model.submitInstruction();
					operation = "建议提交";
					break;
				// After an approval, the panel is unlocked for the instruction's algorithm type
				// and the account tree is reset.
				case "3":
					result = model.submitApprove(instruction);
					operation = "审批提交";
					disable(instruction.getAlgoParam().getAlgorithm().getType(), false, false);
					clearPanel();
					break;
				case "4":// 执行前校验指令状态
					// Two resource statuses stop execution with an error before anything is sent.
					if ("61".equals(instruction.getResource().getStatus())) {
						alert.alert(Alert.AlertType.ERROR, "指令已撤销，执行失败");
						return;
					}
					if ("4".equals(instruction.getResource().getStatus())) {
						alert.alert(Alert.AlertType.ERROR, "指令已完成，执行失败");
						return;
					}
					// The instruction is passed to model.execute on this thread before the
					// background submit begins.
					model.execute(instruction);
					exe.execute(() -> {
						try {
							RespResult respOrder = model.submitOrder(instruction.getId(), instruction.getResource().getId());
							Platform.runLater(() -> {
								disable(cmbAlgo.getSelectionModel().getSelectedItem().getType(), false, true);
								clearPanel();
								respResultAlert(respOrder, "下单提交", "cms.tmx.instructions.part.portfolio.hkwolun.algo.query");
							});
						} catch (MException mException) {
							alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, mException.getMessage());
							logger.error("算法下单失败", mException);
						} catch (Exception exception) {
							alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, exception.toString());
							logger.error("算法下单失败", exception);
						}
					});
					return;
				default:
					break;
			}

			// Only the synchronous branches reach this call.
			respResultAlert(result, operation, "cms.tmx.instructions.part.portfolio.hkwolun.instruction.query");
		} catch (MException e) {
			alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, e.getMessage());
			logger.error("算法指令下达失败", e);
		} catch (Exception e) {
			alert.alert(Alert.AlertType.ERROR, e.toString());
			logger.error("算法指令下达失败", e);
		}
	}

	/**
	 * 指令提交和执行后要清空数据
	 */
	private void respResultAlert(RespResult respResult, String type, String part) {
		// The repo flag overrides whichever query part the caller passed.
		if (isRepo)
			part = "cms.tmx.instructions.part.portfolio.repo.algo.query";
		uiService.showPart(part);
		clear(true);

		Alert.AlertType aType = respResult.hasFailed() ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION;

		alert.check(!setTips.getOrderTips(), aType, respResult.getDesc(type));
	}

	/**
	 * Removes the account tree, reactivates account selection and replaces the instruction with an
	 * empty one.
	 */
	private void clearPanel() {
		model.baseModel.getAccDisModel().removeTree();
		model.baseModel.getAccDisModel().setActive(true);
		model.baseModel.setInstruction(new Instruction());
	}

	protected void loseFocus(Boolean val) {
		// After focus leaves a six-character code for a suspended security, the name label shows
		// the market status.
		if (!val && 6 == txtCode.getText().length() && model.baseModel.getMI().getStop().getValue()) {
			lbName.setText(model.baseModel.getMI().getStatus());
		}
	}

	protected void submitParam() {
		RefItem refItem = model.baseModel.getMI().getRefItem();
		model.setParam(super.submitParam(refItem));
	}

	/**
	 * Replacing the base model also re-runs the model's algorithm setup.
	 */
	public void setBaseModel(InstructionPortfHkBaseModel baseModel) {
		model.baseModel = baseModel;
		model.initAlgo();
	}

	/**
	 * 可修改的指令按价格类型和引擎限定可选算法
	 */
	public List<Algorithm> getAlgos(String engine, Boolean isBuy) {
		// Filtering applies only to a modifiable instruction whose advice price limit is 1 or 4.
		// The Apama engine then keeps types 12 and 13, and the Mise engine keeps types 19 and 15.
		// Other engines and other instructions get the list unchanged.
		List<Algorithm> list = algoFunc.getPortfolioHkwolunAlgo(engine, isBuy);
		ListIterator<Algorithm> iterator = list.listIterator();
		while (iterator.hasNext()) {
			Algorithm algo = iterator.next();
			int type = algo.getType();
			if (instruction != null && instruction.isCanModify()) {
				OrderAdvice advice = instruction.getOrderAdvice();
				if (1 != advice.getPriceLimit() && 4 != advice.getPriceLimit()) {
					continue;
				}
				if ("Apama引擎".equals(engine)) {
					if (type != 12 && type != 13) {
						iterator.remove();
					}
				} else if ("Mise引擎".equals(engine)) {
					if (type != 19 && type != 15) {
						iterator.remove();
					}
				}
			}
		}
		return list;
	}

	@Override
	protected void resetBtnText(Boolean now) {
		String textBuy = "";
		String textSell = "";
		switch (instructionType) {
			case "0":
			case "4":
				if (isRepo) {
					textBuy = "正回购";
					textSell = "逆回购";
				} else {
					textBuy = "买入";
					textSell = "卖出";
				}
				break;
			case "1":// 指令
				textBuy = "指令买入";
				textSell = "指令卖出";
				break;
			case "2":// 建议
				textBuy = "建议买入";
				textSell = "建议卖出";
				break;
			case "3"://审批
				textBuy = "审批通过";
				textSell = "审批通过";
				break;
			default:
				break;
		}
		btnOrder.setText((now) ? textBuy : textSell);
	}

	@Override
	public IntegerProperty minuteProperty() {
		return model.minuteProperty();
	}

	public boolean isRepo() {
		return isRepo;
	}

	public void setRepo(boolean isRepo) {
		this.isRepo = isRepo;
	}

}
