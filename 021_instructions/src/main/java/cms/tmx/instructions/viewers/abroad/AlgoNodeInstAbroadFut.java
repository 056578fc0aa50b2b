/*
 * Drives an algorithmic order entry view. initialize attaches a new base model and then calls
 * initAlgo, initControl and checks in that order. A security change refreshes the name, unit, lot
 * size and price scale. order checks the security, parameters, halt status, account selection and
 * workflow, then shows a confirmation dialog and submits according to instructionType. Types "3"
 * and "4" run on the executor and report back through Platform.runLater. The others submit on the
 * calling thread and report through respResultAlert, which clears the form and shows the outcome
 * through alert.check under the user's order-tip setting.
 */
package cms.tmx.instructions.viewers.abroad;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.instruction.RespResult;
import cms.tmx.instructions.models.regular.InstAbroadFutBaseModel;
import cms.tmx.instructions.models.regular.InstructionHkAlgoModel;
import cms.tmx.instructions.models.regular.InstructionHkBaseModel;
import cms.tmx.instructions.viewers.hk.AlgoNodeInstruction;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.neeq.view.NeeqEntrustConfirmDialog;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AlgoNodeInstAbroadFut extends AlgoNodeInstruction {
	@Inject
	public InstructionHkAlgoModel model;

	@Inject
	private UserPreOrderTips setTips;

	@FXML
	public void initialize() {
		// The base model must exist before any security change or order, since doChange and order
		// read model.baseModel.
		model.baseModel = of.create(InstructionHkBaseModel.class);
		initAlgo();
		initControl();
		checks();
	}

	@Override
	public void initControl() {
		super.initControl();
		MxBindings.bindSI(spnQty.getEditor().textProperty(), model.countAlgoProperty());
	}

	public void onSecurityChange(final TextField txtCode) {
		RefItem refItem = null;
		// The chosen security travels as the field's user data. Null or any non-RefItem value is
		// passed on as no selection.
		final Object obj = txtCode.getUserData();
		if (obj instanceof RefItem) {
			refItem = RefItem.class.cast(obj);
		}
		doChange(refItem);
	}

	public void doChange(final RefItem refItem) {
		lbName.setText(model.baseModel.getName());
		// selectEnd followed by deselect leaves the caret at the end of the code with nothing
		// highlighted.
		txtCode.selectEnd();
		txtCode.deselect();
		// The field is stored even when null, so after a cleared security order stops with the
		// select-a-security warning.
		this.refItem = refItem;
		if (refItem == null)
			return;
		int scale = 0;
		String unit = "";
		if (refItem != null) {
			unit = QueryUtils.getUnit(refItem.getType(), refItem.getMarket());
			scale = refItem.getScale();
			ctrlCount.setUnit(refItem.getBuyUnit());
		}
		lbUnit.setText(unit);
		ctrlPrice.setScale(scale);
		clear(false);
	}

	/**
	 * Prefix for the confirmation dialog title. When empty, a generic confirmation title is used;
	 * otherwise the prefix is followed by the confirm suffix.
	 */
	protected String confirmSymbol = "";

	/**
	 * 下单
	 */
	public void order() {
		txtCode.requestFocus();
		if (refItem == null) {
			alert.alert(Alert.AlertType.WARNING, "请选择证券！");
			return;
		}
		// Codes starting with 688 are refused with an error before any parameter validation.
		if (refItem.getCode().startsWith("688")) {
			alert.alert(Alert.AlertType.ERROR, "科创板暂不支持算法交易！");
			return;
		}
		if (!valid()) {
			alert.alert(Alert.AlertType.WARNING, "参数设置错误！");
			return;
		}
		// The halt check only runs once market info is loaded; a null getMI skips it.
		if (model.baseModel.getMI() != null && model.baseModel.getMI().getStop().getValue()) {
			alert.alert(Alert.AlertType.WARNING, "证券停牌");
			return;
		}
		if (!alert.check(model.baseModel.getAccDisModel().getSelectedNum() >= 1, Alert.AlertType.WARNING, "未选择证券账号"))
			return;
		// A false result from setWorkFlow ends the order here with no further message.
		if (!model.baseModel.setWorkFlow())
			return;
		// Parameters are stored on the model before the dialog is built and before any submit call
		// reads them.
		submitParam();
		model.baseModel.getInsExpiredMap().clear();
		final NeeqEntrustConfirmDialog obj = of.create(NeeqEntrustConfirmDialog.class);

		if ("0".equals(model.baseModel.getAccDisModel().getInstructType())
				|| "4".equals(model.baseModel.getAccDisModel().getInstructType())) {// 指令直接执行
			obj.setExecution(true);
		}
		obj.setBuySymbol(this.buySymbol);
		obj.setSellSymbol(this.sellSymbol);
		obj.setUnit(lbUnit.getText());
		obj.setBuy(buyRadio.isSelected());
		obj.setHk(true);
		obj.setList(model.getEntrustList());
		final MxDialog dialog = df.create(obj,
				StringUtils.isEmpty(confirmSymbol) ? "下单确认" : confirmSymbol + "确认");
		obj.setDialog(dialog);
		// Any result other than OK, including closing the dialog, cancels without submitting.
		if (dialog.launch() != ButtonType.OK)
			return;
		RespResult result = null;
		String operation = "";
		try {
			// Cases "0" and "1" both call submitAdvice and differ only in the operation label used
			// in the message. Case "2" approves the loaded instruction and resets the account
			// tree.
			switch (instructionType) {
				case "0":
					result = model.submitAdvice();
					operation = "指令提交";
					break;
				case "1":
					result = model.submitAdvice();
					operation = "建议提交";
					break;
				case "2":
					result = model.submitApprove(instruction);
					operation = "审批提交";
					clearPanel();
					break;
				case "3":
					String status = instruction.getStatus();
					// Instructions with status "61" or "4" are refused with their own error
					// message before anything is executed.
					if ("61".equals(status)) {
						alert.alert(Alert.AlertType.ERROR, "指令已撤销，执行失败");
						return;
					} else if ("4".equals(status)) {
						alert.alert(Alert.AlertType.ERROR, "指令已完成，执行失败");
						return;
					}
					// Execution runs on the executor thread and hands UI work back to the FX
					// thread. The early return skips the shared respResultAlert below, because the
					// result is reported inside runLater.
					exe.execute(() -> {
						final RespResult respOrder = model.execute(instruction);
						Platform.runLater(() -> {
							clearPanel();
							respResultAlert(respOrder, "下单提交", "cms.tmx.instructions.part.regular.algo.query");
						});
					});
					return;
				case "4":
					exe.execute(() -> {
						final RespResult respOrder = model.submitOrder();
						Platform.runLater(() -> {
							respResultAlert(respOrder, "下单提交", "cms.tmx.stock.cp.hk.order");
						});
					});
					return;
			}
			respResultAlert(result, operation, "cms.tmx.instructions.part.regular.instruct.query");
		} catch (final MException e) {
			alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, e.getMessage());
			logger.error("算法指令下达失败", e);
		} catch (final Exception e) {
			alert.alert(Alert.AlertType.ERROR, e.toString());
			logger.error("算法指令下达失败", e);
		}
	}

	private void respResultAlert(final RespResult respResult, final String operation, final String part) {
		clear(true);
		// The form is cleared first. A result that reports failure gives an ERROR alert, and
		// anything else gives INFORMATION, with text from the result's description for the
		// operation label.
		Alert.AlertType aType = respResult.hasFailed() ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION;
		alert.check(!setTips.getOrderTips(), aType, respResult.getDesc(operation));
	}

	private void clearPanel() {
		model.baseModel.getAccDisModel().removeTree();
		model.baseModel.getAccDisModel().setActive(true);
	}

	/**
	 * Runs on focus change. Nothing happens while the field is focused or when the code is not six
	 * characters long. Otherwise a halted security shows its status in place of the name.
	 */
	protected void loseFocus(final Boolean val) {
		if (val)
			return;
		if (txtCode.getText().length() != 6)
			return;
		if (model.baseModel.getMI().getStop().getValue()) {// 停牌
			lbName.setText(model.baseModel.getMI().getStatus());
		}
	}

	protected void submitParam() {
		// Prefers the security from loaded market info and falls back to the one chosen in the
		// field. The inherited submitParam builds the parameters stored on the model.
		final RefItem refItem = model.baseModel.getMI() != null ? model.baseModel.getMI().getRefItem() : this.refItem;
		model.setParam(super.submitParam(refItem));
	}

	public void setBaseModel(InstAbroadFutBaseModel baseModel) {
	}

	@Override
	public IntegerProperty minuteProperty() {
		return model.minuteProperty();
	}

	public List<Algorithm> getAlgos(String engine, Boolean isBuy) {
		return null;
	}

}
