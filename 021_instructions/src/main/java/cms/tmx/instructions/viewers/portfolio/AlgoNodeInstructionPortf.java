/*
 * Runs the algorithm-order panel for portfolio instructions, on top of the base algorithm node.
 * initialize creates a base model and binds the quantity spinner to the model's algorithm count.
 * doChange refreshes the name label, units and price scales whenever the security changes. order()
 * validates the input, builds per-fund trader settings from workflows and shows a confirm dialog.
 * It then dispatches on instructionType: types "0" and "4" submit on the executor and report back
 * on the FX thread, while "1", "2" and "3" submit inline. isRepo switches the algorithm source,
 * the button labels and the result query part.
 */
package cms.tmx.instructions.viewers.portfolio;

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
import cms.tmx.instructions.models.portfolio.InstructionPortfolioAlgoModel;
import cms.tmx.instructions.models.portfolio.InstructionPortfolioBaseModel;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.math.BigDecimal;
import java.util.List;
import java.util.ListIterator;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/** 
 * @function 组合指令的算法部分
 */
@Creatable
public class AlgoNodeInstructionPortf extends AlgoNodeInstruction {

	/**
	 * Its baseModel is replaced in initialize and again by setBaseModel, so other code must read
	 * it through this field rather than keep a copy.
	 */
	@Inject
	public InstructionPortfolioAlgoModel model;
	/**
	 * getOrderTips() is passed negated as the condition of alert.check for every order result and
	 * order error message.
	 */
	@Inject
	private UserPreOrderTips setTips;

	/** 是否回购 */
	private boolean isRepo = false;

	@FXML
	public void initialize() {
		// A fresh base model is created before the init calls; setBaseModel can later swap it and
		// reload the algorithms.
		model.baseModel = of.create(InstructionPortfolioBaseModel.class);

		initAlgo();
		initControl();
		checks();
	}

	@Override
	public void initControl() {
		super.initControl();

		cmbAlgo.getSelectionModel().select(0);
		MxBindings.bindSI(spnQty.getEditor().textProperty(), model.countAlgoProperty());

		// The engine is chosen by its display text, the same string getAlgos compares to keep only
		// types 12 and 13.
		cmbEngine.getSelectionModel().select("Apama引擎");
	}

	/**
	 * Only a RefItem stored as the field's user data is used; any other object or null becomes
	 * null, which makes doChange clear the tooltip and return early.
	 */
	public void onSecurityChange(TextField txtCode) {
		RefItem refItem = null;
		Object obj = txtCode.getUserData();
		if (obj instanceof RefItem) {
			refItem = RefItem.class.cast(obj);
		}
		this.doChange(refItem);
	}

	public void doChange(RefItem refItem) {
		lbName.setText(model.baseModel.getName());
		txtCode.selectEnd();
		txtCode.deselect();

		// On null the method returns here, so the units and price scales keep their old values and
		// clear(false) is not called.
		this.refItem = refItem;
		if (refItem == null) {
			lbName.setTooltip(null);
			return;
		}

		// Each flag picks its first wording when it equals 0, e.g. getNoProfit() == 0 gives "已盈利";
		// the four lines together form the tooltip.
		if (refItem.isGem()) {
			Tooltip tooltip = new Tooltip();
			StringBuilder builder = new StringBuilder();
			builder.append(refItem.getNoProfit() == 0 ? "已盈利" : "未盈利");
			builder.append("\r\n");
			builder.append(refItem.getWeightedVotingRights() == 0 ? "投票权不存在差异" : "投票权存在差异");
			builder.append("\r\n");
			builder.append(refItem.getIsRegistration() == 0 ? "非注册制" : "注册制");
			builder.append("\r\n");
			builder.append(refItem.getIsVIE() == 0 ? "不具有协议控制框架" : "具有协议控制框架");
			builder.append("\r\n");
			tooltip.setText(builder.toString());
			lbName.setTooltip(tooltip);
			lbName.setStyle("-fx-font-size: 12;");
		} else if ("FUND".equals(refItem.getType())) {
			// If either limit rate equals 0.2 as a double, the label gets the "(涨跌20%)" suffix, a
			// matching tooltip and a smaller font; any other fund keeps its current tooltip and
			// style.
			BigDecimal down = new BigDecimal(refItem.getLimitDownRate());
			BigDecimal up = new BigDecimal(refItem.getLimitUpRate());
			if (down.doubleValue() == 0.2 || up.doubleValue() == 0.2) {
				lbName.setText(refItem.getName() + "(涨跌20%)");
				Tooltip tooltip = new Tooltip();
				tooltip.setText(refItem.getName() + "(涨跌20%)");
				lbName.setTooltip(tooltip);
				lbName.setStyle("-fx-font-size: 10;");
			}
		} else {
			lbName.setTooltip(null);
			lbName.setStyle("-fx-font-size: 12;");
		}

		// The unit comes from QueryUtils by type and market, the three price controls take the
		// security's scale, and both count controls take its buy unit.
		String unit = "";
		int scale = 0;
		if (refItem != null) {
			String type = refItem.getType();
			String market = refItem.getMarket();
			unit = QueryUtils.getUnit(type, market);
			scale = refItem.getScale();
			ctrlCount.setUnit(refItem.getBuyUnit());
			ctrlExposedCount.setUnit(refItem.getBuyUnit());
			checkRadioName();
		}
		lbUnit.setText(unit);
		lbExpUnit.setText(unit);
		ctrlPriceLow.setScale(scale);
		ctrlPriceUp.setScale(scale);
		ctrlPriceMost.setScale(scale);
		// Inputs are reset after every non-null security change.
		clear(false);
	}

	public void order() {
		txtCode.requestFocus();

		Algorithm algo = cmbAlgo.getValue();
		// isMise is false when no algorithm is selected; any non-Mise algorithm rejects codes
		// starting with "688".
		boolean isMise = algo == null ? false : AlgoMiseMng.isMise(String.valueOf(algo.getType()));
		if (!isMise) {
			if (refItem.getCode().startsWith("688")) {
				alert.alert(AlertType.ERROR, "科创板暂不支持apama算法交易！");
				return;
			}
		}

		// For REPO securities a selected buy radio aborts with the warning.
		if (refItem.getType().equals("REPO")) {
			String tip7 = "投组不支持正回购业务";
			if (!alert.check(!buyRadio.isSelected(), AlertType.WARNING, tip7)) {
				return;
			}
		}

		if (!valid()) {
			alert.alert(AlertType.WARNING, "参数设置错误！");
			return;
		}

		if (model.baseModel.getMI() != null && model.baseModel.getMI().getStop().getValue()) {
			alert.alert(AlertType.WARNING, "证券停牌");
			return;
		}

		String tip4 = "未选择证券账号";
		if (!alert.check(model.baseModel.SelectedNumValid(), AlertType.WARNING, tip4)) {
			return;
		}

		// The parameters are stored in the model before the entrust list is read and the dialog is
		// filled.
		submitParam();

		// 初始化数据
		model.baseModel.getInsExpiredMap().clear();
		// Both maps are cleared on every order so settings from a previous order are not shown;
		// the trader map is refilled below and handed to the dialog.
		model.baseModel.getFundTraderMap().clear();

		// 判断审批去向，获取流程设置
		try {
			List<CcsSingleEntrust> entrusts = model.getEntrustList();
			// Only for instruct types "1" and "2", each entrust whose portfolio workflow is the
			// two-step or three-step-risk template gets a trader setting keyed by fund account,
			// with a later entrust overwriting an earlier one. An MException only raises an alert,
			// and the flow still goes on to the dialog.
			if ("2".equals(model.baseModel.getAccDisModel().getInstructType())
					|| "1".equals(model.baseModel.getAccDisModel().getInstructType())) {
				for (CcsSingleEntrust en : entrusts) {
					WorkFlowDescriptor workFlow = model.baseModel.getWorkFlowByPortfolioId(en.getPortfolioId());
					if (workFlow != null && (WorkflowTemplete.TWO_STEP_INST.getId() == workFlow.getId()
							|| WorkflowTemplete.THREE_STEP_RISK.getId() == workFlow.getId())) {
						AppointedTraderSetting traderSetting = model.baseModel.buildTraderSetting(workFlow);
						traderSetting.setWt(WorkflowTemplete.getWorkflowTemplete(workFlow.getId()));
						model.baseModel.getFundTraderMap().put(en.getFundAccount(), traderSetting);
					}
				}
			}
		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
		}

		CcsEntrustConfirmDialog confirmDialog = of.create(CcsEntrustConfirmDialog.class);

		// Instruct types other than "0" and "4" mark the dialog as an instruction; "0" and "4"
		// mark it as an execution.
		if (!"0".equals(model.baseModel.getAccDisModel().getInstructType())
				&& !"4".equals(model.baseModel.getAccDisModel().getInstructType())) {
			confirmDialog.setIsInstruction(true);
		} else {
			confirmDialog.setExecution(true);
		}

		if (model.baseModel.getInstruction() != null) {
			confirmDialog.setShowWarning(!model.baseModel.getInstruction().isFrozen());
		}
		confirmDialog.setInstructionPanelType(model.baseModel.getAccDisModel().getInstructType());
		confirmDialog.setBuySymbol(btnOrder.getText());
		confirmDialog.setSellSymbol(btnOrder.getText());
		confirmDialog.setRefItem(model.baseModel.getMI().getRefItem());
		confirmDialog.setPriceStg(model.baseModel.getPriceStg());
		confirmDialog.setType("ALGO");
		confirmDialog.setCustom(cmbAlgo.getValue().getName());
		confirmDialog.setUnit(lbUnit.getText());
		confirmDialog.setInsExpiredMap(model.baseModel.getInsExpiredMap());
		confirmDialog.setFundTraderMap(model.baseModel.getFundTraderMap());
		try {
			confirmDialog.setList(model.getEntrustList());
		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
		}

		MxDialog dialog = df.create(confirmDialog, "下单确认");
		// Any result other than OK, including closing the dialog, aborts without submitting.
		if (dialog.launch() != ButtonType.OK) {
			return;
		}

		if (model.baseModel.getInstruction() != null) {
			model.baseModel.getInstruction().setPostil(confirmDialog.getPostil());
		}

		// The dialog's postil is copied to both the instruction, when there is one, and the submit
		// parameters.
		model.getParam().setPostil(confirmDialog.getPostil());

		RespResult result = null;
		String operation = "";
		try {
			// The switch uses this node's instructionType, not the account model's instruct type
			// checked above.
			switch (instructionType) {
			case "0": // 直接下单
				// Submission runs on the executor so the UI stays responsive; the result alert
				// goes back to the FX thread through Platform.runLater, and the return skips the
				// shared result alert below.
				exe.execute(() -> {
					RespResult respOrder;
					try {
						respOrder = model.submitOrder("", "");
						Platform.runLater(() -> respResultAlert(respOrder, "下单提交", "cms.tmx.instructions.part.portfolio.algo.query"));
					} catch (MException e1) {
						alert.check(!setTips.getOrderTips(), AlertType.ERROR, e1.getMessage());
						logger.error("算法下单失败", e1);
					} catch (Exception e1) {
						alert.check(!setTips.getOrderTips(), AlertType.ERROR, e1.toString());
						logger.error("算法下单失败", e1);
					}
				});
				return; // 需要显示下单结果
			case "1": // 指令
				result = model.submitInstruction();
				operation = "指令提交";
				break;
			case "2": // 建议
				result = model.submitInstruction();
				operation = "建议提交";
				break;
			case "3": // 审批
				// After approval the algorithm controls are disabled and the panel is reset to a
				// new empty Instruction.
				result = model.submitApprove(instruction);
				operation = "审批提交";
				// 禁用按钮并清空面板
				disable(instruction.getAlgoParam().getAlgorithm().getType(), false, false);
				this.clearPanel();
				break;
			case "4": // 执行指令
				// Status "61" and status "4" stop execution with the revoked and completed
				// messages. Otherwise the model executes the instruction, and the order is
				// submitted in the background with the instruction and resource ids.
				if ("61".equals(instruction.getResource().getStatus())) {
					alert.alert(AlertType.ERROR, "指令已撤销，执行失败");
					return;
				}
				if ("4".equals(instruction.getResource().getStatus())) {
					alert.alert(AlertType.ERROR, "指令已完成，执行失败");
					return;
				}
				model.execute(instruction);
				exe.execute(() -> {
					RespResult respOrder;
					try {
						respOrder = model.submitOrder(instruction.getId(), instruction.getResource().getId());
						Platform.runLater(() -> {
							disable(cmbAlgo.getSelectionModel().getSelectedItem().getType(), false, true);
							this.clearPanel();
							respResultAlert(respOrder, "下单提交", "cms.tmx.instructions.part.portfolio.algo.query");
						});
					} catch (MException e1) {
						alert.check(!setTips.getOrderTips(), AlertType.ERROR, e1.getMessage());
						logger.error("算法下单失败", e1);
					} catch (Exception e1) {
						alert.check(!setTips.getOrderTips(), AlertType.ERROR, e1.toString());
						logger.error("算法下单失败", e1);
					}
				});
				return; // 需要显示下单结果
			default:
				break;
			}
			// Types "1", "2" and "3" report here with the instruction query part.
			this.respResultAlert(result, operation, "cms.tmx.instructions.part.portfolio.instruct.query");
		} catch (MException e) {
			alert.check(!setTips.getOrderTips(), AlertType.ERROR, e.getMessage());
			logger.error("算法指令下达失败", e);
		} catch (Exception e) {
			alert.alert(AlertType.ERROR, e.toString());
			logger.error("算法指令下达失败", e);
		}
	}

	/**
	 * The repo part replaces whatever part is passed in. The part is shown before the inputs are
	 * cleared with clear(true), and a failed result switches the alert to ERROR.
	 */
	private void respResultAlert(RespResult respResult, String type, String part) {
		String p = part;
		if (isRepo) {
			p = "cms.tmx.instructions.part.portfolio.repo.algo.query";
		}
		uiService.showPart(p);

		this.clear(true);
		AlertType aType = respResult.hasFailed() ? AlertType.ERROR : AlertType.INFORMATION;
		alert.check(!setTips.getOrderTips(), aType, respResult.getDesc(type));
	}

	/**
	 * Removes the account tree, reactivates account selection and installs an empty Instruction so
	 * the panel no longer refers to the processed one.
	 */
	private void clearPanel() {
		model.baseModel.getAccDisModel().removeTree();
		model.baseModel.getAccDisModel().setActive(true);
		model.baseModel.setInstruction(new Instruction());
	}

	/**
	 * Acts only when focus is lost with exactly six characters entered, showing the market status
	 * text in place of the name for a suspended security.
	 */
	protected void loseFocus(Boolean val) {
		if (!val && txtCode.getText().length() == 6) {
			if (model.baseModel.getMI().getStop().getValue()) {
				lbName.setText(model.baseModel.getMI().getStatus());
			}
		}
	}

	/**
	 * The RefItem comes from the base model's market info, not from the refItem field set in
	 * doChange.
	 */
	protected void submitParam() {
		RefItem refItem = model.baseModel.getMI().getRefItem();
		model.setParam(super.submitParam(refItem));
	}

	/**
	 * Algorithms are reloaded because they depend on the new base model.
	 */
	public void setBaseModel(InstructionPortfolioBaseModel baseModel) {
		model.baseModel = baseModel;
		model.initAlgo();
	}

	/**
	 * Entries are removed in place through the ListIterator, so the returned list is the one from
	 * algoFunc. For a modifiable instruction with price limit 1 or 4, Apama keeps only types 12
	 * and 13, Mise keeps only 19 and 20, and any other engine keeps all; every other case goes
	 * through temporatyCheck.
	 */
	public List<Algorithm> getAlgos(String engine, Boolean isBuy) {
		List<Algorithm> list;
		if (isRepo) {
			list = algoFunc.getPortfolioRepoAlgo(engine, isBuy);
		} else {
			list = algoFunc.getPortfolioAlgo(engine, isBuy);
		}

		ListIterator<Algorithm> iterator = list.listIterator();
		while (iterator.hasNext()) {
			Algorithm algo = iterator.next();
			int type = algo.getType();

			if (this.instruction != null && this.instruction.isCanModify()) {
				OrderAdvice advice = this.instruction.getOrderAdvice();
				if (1 == advice.getPriceLimit() || 4 == advice.getPriceLimit()) {
					// 该类指令按引擎只保留指定的算法类型
					if ("Apama引擎".equals(engine)) {
						if (type != 12 && type != 13) {
							iterator.remove();
						}
					} else if ("Mise引擎".equals(engine)) {
						if (type != 19 && type != 20) {
							iterator.remove();
						}
					}
				} else {
					this.temporatyCheck(iterator, type);
				}
			} else {
				this.temporatyCheck(iterator, type);
			}
		}
		return list;
	}

	/**
	 * Panel types "1" to "4" drop algorithm types 21, 22 and 23; for example, type 22 stays in
	 * panel "0" but is removed in panel "2".
	 */
	private void temporatyCheck(ListIterator<Algorithm> iterator, int type) {
		switch (instructionType) {
		case "1":
		case "2":
		case "3":
		case "4":
			// 指令类面板不允许选择以下算法类型
			if (type == 21 || type == 22 || type == 23) {
				iterator.remove();
			}
			break;
		}
	}

	@Override
	protected void resetBtnText(Boolean now) {
		String textBuy = "";
		String textSell = "";
		switch (instructionType) {
		case "0":
			if (isRepo) {
				textBuy = "正回购";
				textSell = "逆回购";
			} else {
				textBuy = "买入";
				textSell = "卖出";
			}
			break;
		case "1":
			textBuy = "指令买入";
			textSell = "指令卖出";
			break;
		case "2":
			textBuy = "建议买入";
			textSell = "建议卖出";
			break;
		case "3":
			textBuy = "审批通过";
			textSell = "审批通过";
			break;
		case "4":
			if (isRepo) {
				textBuy = "正回购";
				textSell = "逆回购";
			} else {
				textBuy = "买入";
				textSell = "卖出";
			}
			break;
		}
		btnOrder.setText(now ? textBuy : textSell);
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
