/*
 * Drives the algorithmic-order panel for hkwolun instructions. It pairs the injected algo model
 * with a newly created base model and tracks the chosen security to set units and price scales.
 * order() runs a fixed chain of checks, stores the parameters on the model, fills per-account
 * trader settings and shows a confirmation dialog. It then dispatches on instructionType: "0" and
 * "4" submit on the executor and report back on the FX thread, while "1", "2" and "3" submit
 * synchronously. getAlgos narrows the algorithm list for modifiable instructions.
 */
package cms.tmx.instructions.viewers.hkwolun;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MException;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.WorkflowTemplete;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.entity.trade.instruction.RespResult;
import cms.tmx.instructions.models.regular.InstructionHkwolunAlgoModel;
import cms.tmx.instructions.models.regular.InstructionHkwolunBaseModel;
import cms.tmx.instructions.viewers.portfolio.hkwolun.AlgoNodeHkwolun;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.util.List;
import java.util.ListIterator;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AlgoNodeHkwolunInstruction extends AlgoNodeHkwolun {
	@Inject
	public InstructionHkwolunAlgoModel model;

	@Inject
    private UserPreOrderTips setTips;

	@FXML
	public void initialize() {
		// Created here so the later steps have a base model to work with; setBaseModel can replace
		// it later and re-runs model.initAlgo.
		model.baseModel = of.create(InstructionHkwolunBaseModel.class);
		initAlgo();
		initControl();
		checks();
	}

	@Override
	/**
	 * 初始化控制，包括绑定、过滤等
	 * 
	 */
	public void initControl() {
		super.initControl();
		MxBindings.bindSI(spnQty.getEditor().textProperty(), model.countAlgoProperty());
		// The engine combo is forced to the Mise engine and disabled, so the user cannot switch
		// engines on this panel.
		cmbEngine.setValue("Mise引擎");
		cmbEngine.setDisable(true);
	}

	/**
	 * 证券变化或拨出
	 */
	public void onSecurityChange(TextField txtCode) {
		// refItem stays null when the field's user data is not a RefItem, and doChange then only
		// clears the name tooltip.
		RefItem refItem = null;
		Object userData = txtCode.getUserData();
		if (userData instanceof RefItem) {
			refItem = RefItem.class.cast(userData);
		}
		doChange(refItem);
	}

	/**
	 * 证券变化或拨出
	 * 
	 * @param refItem
	 *            证券投资品
	 */
	public void doChange(RefItem refItem) {
		// The name label is refreshed from the base model even when refItem is null, because this
		// runs before the early return.
		lbName.setText(model.baseModel.getName());
		txtCode.selectEnd();
		txtCode.deselect();

		this.refItem = refItem;

		// On null the units, price scales and custom state keep their earlier values; only the
		// tooltip is dropped.
		if (refItem == null) {
			lbName.setTooltip(null);
			return;
		}

		int scale = 0;
		String unit = "";
		if (refItem != null) {
			// 证券类型
			String type = refItem.getType();
			// 交易市场代码
			String market = refItem.getMarket();
			// 投资品单位
			unit = QueryUtils.getUnit(type, market);

			// The security's scale becomes the minimum tick of the three price controls, and both
			// quantity controls step by its buy unit.
			scale = refItem.getScale();
			ctrlCount.setUnit(refItem.getBuyUnit());
			ctrlExposedCount.setUnit(refItem.getBuyUnit());
		}
		lbUnit.setText(unit);
		lbExpUnit.setText(unit);

		// 设置最小刻度
		ctrlPriceLow.setScale(scale);
		ctrlPriceUp.setScale(scale);
		ctrlPriceMost.setScale(scale);

		// 清空自定义变量
		clear(false);
	}

	/**
	 * 下单按钮
	 */
	public void order() {
		txtCode.requestFocus();
		// A null algorithm counts as non-Mise. For example, a non-Mise algorithm with code 688001
		// is stopped with an error before any other check.
		boolean isMise = cmbAlgo.getValue() == null ? false
				: AlgoMiseMng.isMise(cmbAlgo.getValue().getType() + "");
		// 科创板仅支持Mise算法
		if (!isMise && refItem != null && refItem.getCode().startsWith("688")) {
			alert.alert(AlertType.ERROR, "科创板暂不支持apama算法交易！");
			return;
		}

		// 判断行情是否已加载
		if (model.baseModel.getMI() == null) {
			alert.alert(AlertType.WARNING, "未获取到行情");
			return;
		}

		// 校验参数
		if (!valid()) {
			alert.alert(AlertType.WARNING, "参数设置错误！");
			return;
		}

		// 判断证券是否停牌
		if (model.baseModel.getMI() != null
				&& model.baseModel.getMI().getStop().getValue()) {
			alert.alert(AlertType.WARNING, "证券停牌");
			return;
		}

		// The order stops unless at least one account is selected in the account model.
		String tip4 = "未选择证券账号";
		// 判断证券账号是否已经选择
		if (!alert
				.check(model.baseModel.getAccDisModel().getSelectedNum() >= 1,
						AlertType.WARNING, tip4)) {
			return;
		}

		// 参数提交
		submitParam();

		// 清空个股效期、账号指定交易员
		model.baseModel.getInsExpiredMap().clear();

		// Both maps are emptied before each order so that entries from an earlier order are not
		// passed to the dialog.
		model.baseModel.getFundTraderMap().clear();

		try {
			List<CcsSingleEntrust> entrusts = model.getEntrustList();

			// Only instruct types "1" and "2" get appointed-trader settings. Each is built only
			// for accounts whose workflow is the two-step instruction or three-step risk template,
			// and it is keyed by fund account.
			if ("2".equals(model.baseModel.getAccDisModel().getInstructType())
					|| "1".equals(model.baseModel
							.getAccDisModel().getInstructType())) {
				for (CcsSingleEntrust en : entrusts) {
					WorkFlowDescriptor workFlow = model.baseModel
							.getWorkFlowByFundAccount(en.getFundAccount());

					if (workFlow != null
							&& (WorkflowTemplete.TWO_STEP_INST.getId() == workFlow
									.getId() || WorkflowTemplete.THREE_STEP_RISK
									.getId() == workFlow.getId())) {
						AppointedTraderSetting traderSetting = model.baseModel
								.buildTraderSetting(workFlow);

						traderSetting.setWt(WorkflowTemplete
								.getWorkflowTemplete(workFlow.getId()));

						model.baseModel.getFundTraderMap().put(
								en.getFundAccount(), traderSetting);
					}
				}
			}

		} catch (MException e) {
			// A failure while building the entrust list is shown but does not stop the order; the
			// dialog is still prepared below.
			alert.alert(AlertType.ERROR, e.getMessage());
		}

		// 新建一个对话框
		CcsEntrustConfirmDialog confirmDialog = of.create(CcsEntrustConfirmDialog.class);

		// 判断指令类型
		if ("0".equals(model.baseModel.getAccDisModel().getInstructType())
				|| "4".equals(model.baseModel.getAccDisModel().getInstructType())) {
			// 执行指令
			confirmDialog.setExecution(true);
		} else {
			// 创建指令
			confirmDialog.setIsInstruction(true);
		}

		// 显示指令警告
		if (model.baseModel.getInstruction() != null) {
			// The warning is shown only for an instruction that is not frozen; with no instruction
			// the dialog keeps its default.
			confirmDialog.setShowWarning(!model.baseModel.getInstruction().isFrozen());
		}

		// 设置指令面板类型
		confirmDialog.setInstructionPanelType(model.baseModel.getAccDisModel().getInstructType());

		// 设置买卖方向
		confirmDialog.setBuySymbol(btnOrder.getText());
		// 设置买卖方向
		confirmDialog.setSellSymbol(btnOrder.getText());

		// order() has already returned when getMI() is null.
		confirmDialog.setRefItem(model.baseModel.getMI().getRefItem());

		// 设置限价策略
		confirmDialog.setPriceStg(model.baseModel.getPriceStg());

		// 通道
		confirmDialog.setType("ALGO");
		confirmDialog.setCustom(cmbAlgo.getValue().getName());
		confirmDialog.setUnit(lbUnit.getText());

		// 个股效期字段
		confirmDialog.setInsExpiredMap(model.baseModel.getInsExpiredMap());

		// 设置账号所指定的交易员
		confirmDialog.setFundTraderMap(model.baseModel.getFundTraderMap());

		try {
			// The entrust list is fetched again for the dialog, after submitParam has stored the
			// current parameters.
			confirmDialog.setList(model.getEntrustList());
		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
		}

		// 调用新创建的对话框
		MxDialog dialog = df.create(confirmDialog, "下单确认");
		ButtonType buttonType = dialog.launch();
		// Any button other than OK cancels. The parameters stay on the model, but nothing is
		// submitted.
		if (buttonType != ButtonType.OK) {
			return;
		}

		// The postil entered in the dialog is copied to both the instruction and the template
		// parameters before submission.
		if (instruction != null) {
			instruction.setPostil(confirmDialog.getPostil());
		}
		// 设置模版参数复核说明
		model.getParam().setPostil(confirmDialog.getPostil());

		RespResult result = null;
		String operation = "";
		try {
			// Dispatch uses instructionType, not the account model's instruct type that set up the
			// dialog above.
			switch (instructionType) {
			case "0":// 下单
				// Submission runs on the executor so the FX thread is not blocked. The result
				// alert is posted back with Platform.runLater because it touches controls.
				exe.execute(() -> {
					RespResult respOrder = model.submitOrder("", "");
					Platform.runLater(() -> {
						respResultAlert(respOrder, "下单提交", "cms.tmx.instructions.part.hkwolun.algo.query");
					});
				});
				return;
			case "1":// 提交指令
				result = model.submitAdvice();
				operation = "指令提交";
				break;
			case "2":// 建议
				result = model.submitAdvice();
				operation = "建议提交";
				break;
			case "3":// 审批通过
				result = model.submitApprove(instruction);
				operation = "审批提交";
				// After approval, disable is called with false flags for the instruction's
				// algorithm type, and the panel is reset to a new empty Instruction.
				disable(instruction.getAlgoParam().getAlgorithm().getType(), false, false);
				clearPanel();
				break;
			case "4":// 执行
				String status = instruction.getResource().getStatus();
				// Instructions with status "61" or "4" are rejected before model.execute runs, so
				// nothing is sent for them.
				if ("61".equals(status)) {
					alert.alert(AlertType.ERROR, "指令已撤销，执行失败");
					return;
				}
				if ("4".equals(status)) {
					alert.alert(AlertType.ERROR, "指令已完成，执行失败");
					return;
				}
				model.execute(instruction);
				exe.execute(() -> {
					RespResult respOrder = model.submitOrder(instruction.getId(), instruction.getResource().getId());
					Platform.runLater(() -> {
						disable(cmbAlgo.getSelectionModel().getSelectedItem().getType(), false, true);
						clearPanel();
						respResultAlert(respOrder, "下单提交", "cms.tmx.instructions.part.hkwolun.algo.query");
					});
				});
				return;
			}
			// Reached only by the synchronous cases "1", "2" and "3", which open the instruction
			// query part rather than the algo query part.
			respResultAlert(result, operation, "cms.tmx.instructions.part.hkwolun.instruction.query");
		} catch (MException e) {
			// Model errors go through the same order-tips check as results, while any other
			// exception always alerts; both are logged.
			alert.check(!setTips.getOrderTips(), AlertType.ERROR, e.getMessage());
			logger.error("算法指令下达失败", e);
		} catch (Exception e) {
			alert.alert(AlertType.ERROR, e.toString());
			logger.error("算法指令下达失败", e);
		}
	}

	/**
	 * Opens the given query part and clears the panel with clear(true). It then reports a failed
	 * result as an error and a successful one as information, subject to the user's order-tips
	 * setting.
	 */
	private void respResultAlert(RespResult respResult, String operation, String part) {
		// 切换到对应的查询窗口
		uiService.showPart(part);

		clear(true);

		// 设置提示信息
		Alert.AlertType aType = respResult.hasFailed() ? AlertType.ERROR : AlertType.INFORMATION;

		// 按下单提示设置显示结果
		alert.check(!setTips.getOrderTips(), aType, respResult.getDesc(operation));
	}

	/**
	 * Removes the account tree selection and reactivates the account model. It also replaces the
	 * base model's instruction with an empty one so the next order starts fresh.
	 */
	private void clearPanel() {
		// 清空所选中的树
		model.baseModel.getAccDisModel().removeTree();

		model.baseModel.getAccDisModel().setActive(true);

		model.baseModel.setInstruction(new Instruction());
	}

	protected void loseFocus(Boolean val) {
		// Shows the market status in place of the name only when focus is lost, the code has six
		// characters and the security is suspended.
		if (!val && txtCode.getText().length() == 6 && model.baseModel.getMI().getStop().getValue()) {
			lbName.setText(model.baseModel.getMI().getStatus());
		}
	}

	protected void submitParam() {
		// Parameters come from the market item's RefItem, not the field's refItem. They are stored
		// on the model, where getEntrustList and the submit calls use them.
		RefItem refItem = model.baseModel.getMI().getRefItem();
		model.setParam(super.submitParam(refItem));
	}

	/**
	 * @param ccsModel
	 *            the ccsModel to set
	 */
	public void setBaseModel(InstructionHkwolunBaseModel ccsModel) {
		model.baseModel = ccsModel;
		model.initAlgo();
	}

	public List<Algorithm> getAlgos(String engine, Boolean isBuy) {
		List<Algorithm> list = algoFunc.getRegularHkwolunAlgo(engine, isBuy);

		// Filtering applies only when the instruction can be modified and its price limit is 1 or
		// 4, and removal goes through the iterator. For example, with "Mise引擎" and price limit 4
		// only types 19 and 15 remain, while any other engine name keeps every algorithm.
		for (ListIterator<Algorithm> iterator = list.listIterator(); iterator.hasNext();) {
			Algorithm algo = iterator.next();
			int type = algo.getType();

			// 可修改的指令，按限价方式和引擎过滤掉算法
			if (instruction != null && instruction.isCanModify()) {
				OrderAdvice advice = instruction.getOrderAdvice();
				if (1 == advice.getPriceLimit() || 4 == advice.getPriceLimit()) {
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
		}
		return list;
	}

	@Override
	public IntegerProperty minuteProperty() {
		// Delegates to the algo model so the base node reads and binds the model's minute value.
		return model.minuteProperty();
	}
}
