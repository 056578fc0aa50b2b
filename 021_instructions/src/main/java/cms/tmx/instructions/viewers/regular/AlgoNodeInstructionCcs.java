/*
 * Controls the algorithmic order node of the instruction panels. It binds the quantity spinner to
 * the model, and when the security changes it refreshes the name label, tooltip, units and price
 * scales. order() validates the input, records trader settings per account, shows a confirmation
 * dialog and then submits according to instructionType, which the owning part sets to a value from
 * "0" to "4". The same instructionType also decides which algorithms getAlgos keeps. Types "0" and
 * "4" submit on the executor and report back through Platform.runLater, while the other types
 * submit on the calling thread.
 */
package cms.tmx.instructions.viewers.regular;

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
import cms.tmx.instructions.models.regular.InstructionCcsAlgoModel;
import cms.tmx.instructions.models.regular.InstructionCcsBaseModel;
import cms.tmx.instructions.viewers.portfolio.AlgoNodeInstruction;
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
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AlgoNodeInstructionCcs extends AlgoNodeInstruction {

	@Inject
	public InstructionCcsAlgoModel model;

	@Inject
	private UserPreOrderTips setTips;

	@FXML
	public void initialize() {
		// The base model is created before the init calls so that model.baseModel is non-null
		// while they run. setBaseModel can later replace it.
		model.baseModel = of.create(InstructionCcsBaseModel.class);
		initAlgo();
		initControl();
		checks();
	}

	@Override
	public void initControl() {
		super.initControl();
		// Links the spinner editor's text with the model's algorithm count property, so the
		// quantity entered in the editor is held in the model.
		MxBindings.bindSI(spnQty.getEditor().textProperty(), model.countAlgoProperty());
	}

	/**
	 * Only a RefItem stored as user data on the code field counts as a security. Any other value,
	 * including null, is passed on as no security.
	 */
	public void onSecurityChange(final TextField txtCode) {
		RefItem refItem = null;
		Object obj = txtCode.getUserData();
		if (obj instanceof RefItem) {
			refItem = RefItem.class.cast(obj);
		}
		doChange(refItem);
	}

	public void doChange(RefItem refItem) {
		// The name is reset from the base model first. The branches below may append a marker to
		// it or replace it.
		lbName.setText(model.baseModel.getName());
		txtCode.selectEnd();
		txtCode.deselect();
		this.refItem = refItem;

		// With no security the tooltip is cleared and the method returns early, so units, scales
		// and clear(false) are all skipped.
		if (refItem == null) {
			lbName.setTooltip(null);
			return;
		} else if (refItem.isGem()) { // 科创板显示加tooltip和special tag
			// The status text is searched for either of two listing-stage phrases. A match appends
			// a short marker to the name.
			if (refItem.getStatus().contains("上市初期") || refItem.getStatus().contains("上市首日")) {
				lbName.setText(model.baseModel.getName() + " " + "初");
			}

			Tooltip tooltip = new Tooltip();
			StringBuilder builder = new StringBuilder();
			// For each of the four flags, 0 selects the first wording and any other value selects
			// the second. The four lines are joined with CRLF in a single tooltip.
			builder.append(refItem.getNoProfit() == 0 ? "已盈利" : "未盈利").append("\r\n");
			builder.append(refItem.getWeightedVotingRights() == 0 ? "投票权不存在差异" : "投票权存在差异").append("\r\n");
			builder.append(refItem.getIsRegistration() == 0 ? "非注册制" : "注册制").append("\r\n");
			builder.append(refItem.getIsVIE() == 0 ? "不具有协议控制框架" : "具有协议控制框架").append("\r\n");
			tooltip.setText(builder.toString());
			lbName.setTooltip(tooltip);
			lbName.setStyle("-fx-font-size: 12;");

		} else if ("FUND".equals(refItem.getType())) {
			// Both rates are parsed from strings, and the label is marked when either equals 0.2
			// as a double. For example "0.20" matches but "0.1" does not. A fund with other rates
			// keeps its current style and tooltip.
			BigDecimal limitDownRate = new BigDecimal(refItem.getLimitDownRate());
			BigDecimal limitUpRate = new BigDecimal(refItem.getLimitUpRate());
			if (limitDownRate.doubleValue() == 0.2 || limitUpRate.doubleValue() == 0.2) {
				lbName.setText(refItem.getName() + "(涨跌20%)");
				Tooltip tooltip = new Tooltip();
				tooltip.setText(refItem.getName() + "(涨跌20%)");
				lbName.setTooltip(tooltip);
				lbName.setStyle("-fx-font-size: 10;");
			}
		} else {
			lbName.setStyle("-fx-font-size: 12;"); // 非科创板复原成原字体大小
			lbName.setTooltip(null);
		}

		int scale = 0;
		String unit = "";
		if (refItem != null) {
			String refType = refItem.getType();
			String market = refItem.getMarket();
			// The unit text comes from QueryUtils by security type and market. The security's
			// scale sets the number of decimal places for the three price controls below.
			unit = QueryUtils.getUnit(refType, market);
			scale = refItem.getScale();

			// The buy unit of the security becomes the unit of both count controls.
			ctrlCount.setUnit(refItem.getBuyUnit());
			ctrlExposedCount.setUnit(refItem.getBuyUnit());
			checkRadioName();
		}
		lbUnit.setText(unit);
		lbExpUnit.setText(unit);

		ctrlPriceLow.setScale(scale);
		ctrlPriceUp.setScale(scale);
		ctrlPriceMost.setScale(scale);
		// Entered values are reset after every security change that reaches this point.
		clear(false);
	}

	public void order() {
		txtCode.requestFocus();
		Algorithm algo = cmbAlgo.getValue();
		// isMise is true only when an algorithm is selected and AlgoMiseMng reports its type as
		// Mise. Codes starting with 688 are refused for any other algorithm.
		boolean isMise = null != algo && AlgoMiseMng.isMise(String.valueOf(algo.getType()));
		if (!isMise && refItem.getCode().startsWith("688")) {
			alert.alert(Alert.AlertType.ERROR, "科创板暂不支持apama算法交易！");
			return;
		}
		// The checks run in this order: parameters, trading halt, then at least one selected
		// account. Each one returns before anything is submitted.
		if (!valid()) {
			alert.alert(Alert.AlertType.WARNING, "参数设置错误！");
			return;
		}
		if (model.baseModel.getMI() != null && model.baseModel.getMI().getStop().getValue()) {
			alert.alert(Alert.AlertType.WARNING, "证券停牌");
			return;
		}
		String tip4 = "未选择证券账号";
		if (!alert.check(model.baseModel.getAccDisModel().getSelectedNum() >= 1, Alert.AlertType.WARNING, tip4)) {
			return;
		}

		// The algorithm parameters are built from the current market item before the entrust list
		// is read.
		submitParam();
		// 清空特殊账号信息
		model.baseModel.getInsExpiredMap().clear();
		// Both maps are emptied on every order so that settings from a previous order are not sent
		// with this one.
		model.baseModel.getFundTraderMap().clear();
		// 设置指令账号-基金交易员信息
		// 仅指令或建议类型且账号为二级指令流程或三级风控流程时设置
		try {
			// Trader settings are keyed by fund account, so if two entrusts share an account, the
			// later one overwrites the setting.
			List<CcsSingleEntrust> list = model.getEntrustList();
			if ("2".equals(model.baseModel.getAccDisModel().getInstructType())
					|| "1".equals(model.baseModel.getAccDisModel().getInstructType())) {
				for (CcsSingleEntrust entrust : list) {
					WorkFlowDescriptor wfd = model.baseModel.getWorkFlowByFundAccount(entrust.getFundAccount());
					if (wfd != null && (WorkflowTemplete.TWO_STEP_INST.getId() == wfd.getId()
							|| WorkflowTemplete.THREE_STEP_RISK.getId() == wfd.getId())) {
						AppointedTraderSetting ats = model.baseModel.buildTraderSetting(wfd);
						ats.setWt(WorkflowTemplete.getWorkflowTemplete(wfd.getId()));
						model.baseModel.getFundTraderMap().put(entrust.getFundAccount(), ats);
					}
				}
			}
		} catch (MException e) {
			// An MException here only shows an alert. The flow still goes on to the confirmation
			// dialog with any settings added before the failure.
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}

		CcsEntrustConfirmDialog node = of.create(CcsEntrustConfirmDialog.class);
		// Types "0" and "4" open the dialog in execution mode, and every other type opens it in
		// instruction mode.
		if ("0".equals(model.baseModel.getAccDisModel().getInstructType())
				|| "4".equals(model.baseModel.getAccDisModel().getInstructType())) {
			node.setExecution(true);
		} else {
			node.setIsInstruction(true);
		}
		if (model.baseModel.getInstruction() != null) {
			// The warning flag is set only when an instruction exists, and it is true when that
			// instruction is not frozen.
			node.setShowWarning(!model.baseModel.getInstruction().isFrozen());
		}
		node.setInstructionPanelType(model.baseModel.getAccDisModel().getInstructType());
		// Buy and sell symbols both take the order button's current text.
		node.setBuySymbol(btnOrder.getText());
		node.setSellSymbol(btnOrder.getText());
		node.setRefItem(model.baseModel.getMI().getRefItem());
		node.setPriceStg(model.baseModel.getPriceStg());
		node.setType("ALGO");
		node.setCustom(cmbAlgo.getValue().getName());
		node.setUnit(lbUnit.getText());

		node.setInsExpiredMap(model.baseModel.getInsExpiredMap());
		node.setFundTraderMap(model.baseModel.getFundTraderMap());

		try {
			// The entrust list is read again for the dialog. A failure leaves the dialog without a
			// list but still shows it.
			node.setList(model.getEntrustList());
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
		MxDialog mxd = df.create(node, "下单确认");
		ButtonType rsp = mxd.launch();
		// Any response other than OK cancels without submitting.
		if (rsp != ButtonType.OK)
			return;

		if (null != instruction) {
			// The annotation entered in the dialog is copied to both the instruction, when
			// present, and the parameters before submission.
			instruction.setPostil(node.getPostil());
		}
		model.getParam().setPostil(node.getPostil());

		RespResult respResult = null;
		String part = "";
		try {
			switch (instructionType) {
			case "0":
				// Type "0" submits a new order with empty ids on the executor. The result alert is
				// posted back to the FX thread with Platform.runLater.
				exe.execute(() -> {
					RespResult respOrder = model.submitOrder("", "");
					Platform.runLater(() -> {
						respResultAlert(respOrder, "下单提交", "cms.tmx.instructions.part.regular.algo.query");
					});
				});
				// The method returns here so that the shared alert after the switch does not run
				// with a null result.
				return;
			// Types "1" and "2" both call submitAdvice. Only the operation label shown in the
			// result differs.
			case "1":
				part = "指令提交";
				respResult = model.submitAdvice();
				break;
			case "2":
				part = "建议提交";
				respResult = model.submitAdvice();
				break;
			case "3":
				part = "审批提交";
				// After approval the node is re-enabled for the instruction's algorithm type and
				// the panel is reset.
				respResult = model.submitApprove(instruction);
				disable(instruction.getAlgoParam().getAlgorithm().getType(), false, false);
				clearPanel();
				break;
			case "4":
				// Two resource statuses end the execution with an error alert before anything is
				// sent.
				String stauts = instruction.getResource().getStatus();
				if ("61".equals(stauts)) {
					alert.alert(Alert.AlertType.ERROR, "指令已撤销，执行失败");
					return;
				} else if ("4".equals(stauts)) {
					alert.alert(Alert.AlertType.ERROR, "指令已完成，执行失败");
					return;
				}
				// model.execute runs first on this thread. The order is then submitted in the
				// background with the instruction id and the resource id.
				model.execute(instruction);
				exe.execute(() -> {
					RespResult respOrder = model.submitOrder(instruction.getId(), instruction.getResource().getId());
					Platform.runLater(() -> {
						// The node is re-enabled and the panel reset only after the background
						// submit returns, on the FX thread.
						disable(cmbAlgo.getSelectionModel().getSelectedItem().getType(), false, true);
						clearPanel();
						respResultAlert(respOrder, "下单提交", "cms.tmx.instructions.part.regular.algo.query");
					});
				});
				return;
			default:
				break;

			}
			// This result alert is shared by types "1" to "3" and opens the instruction query
			// part.
			respResultAlert(respResult, part, "cms.tmx.instructions.part.regular.instruct.query");
		} catch (MException e) {
			// Whether this alert appears depends on alert.check with the negated order-tips
			// setting. The error is always logged.
			alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, e.getMessage());
			logger.error("算法指令下达失败", e);
		} catch (Exception e) {
			alert.alert(Alert.AlertType.ERROR, e.toString());
			logger.error("算法指令下达失败", e);
		}
	}

	/**
	 * 下单返回结果告警提示
	 *
	 * @param respResult
	 *              收到返回结果
	 * @param part
	 *              操作名称
	 * @param name
	 *              要显示的面板
	 */
	private void respResultAlert(RespResult respResult, String part,String name) {
		// The named part is shown and the inputs are cleared before the result is reported. A
		// failed result gives an error alert, and any other result gives an information alert.
		uiService.showPart(name);
		clear(true);
		Alert.AlertType aType = respResult.hasFailed() ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION;
		alert.check(!setTips.getOrderTips(), aType, respResult.getDesc(part));
	}

	private void clearPanel() {
		// Removes the account tree, reactivates account selection and swaps in an empty
		// Instruction, so later orders do not reuse the one just handled.
		model.baseModel.getAccDisModel().removeTree();
		model.baseModel.getAccDisModel().setActive(true);
		model.baseModel.setInstruction(new Instruction());
	}

	protected void loseFocus(Boolean val) {
		// Runs only when focus is lost. If the code has six characters and the security is halted,
		// the label shows the market status instead of the name.
		if (!val) {
			if (txtCode.getText().length() == 6 && model.baseModel.getMI().getStop().getValue()) {
				lbName.setText(model.baseModel.getMI().getStatus());
			}
		}
	}

	protected void submitParam() {
		// The parameters are built from the market item's RefItem, not from the refItem field set
		// in doChange.
		RefItem refItem = model.baseModel.getMI().getRefItem();
		model.setParam(super.submitParam(refItem));
	}

	public void setBaseModel(InstructionCcsBaseModel baseModel) {
		// Replaces the base model and reruns the model's algorithm setup so that it follows the
		// new base model.
		model.baseModel = baseModel;
		model.initAlgo();
	}

	public List<Algorithm> getAlgos(String type, Boolean isBuy) {
		// The list returned by algoFunc is pruned in place through the iterator, and that same
		// list is returned.
		List<Algorithm> algos = algoFunc.getRegularAlgo(type, isBuy);
		ListIterator<Algorithm> algoList = algos.listIterator();
		while (algoList.hasNext()) {
			Algorithm algorithm = algoList.next();
			int algoType = algorithm.getType();
			// For a modifiable instruction with price limit 1 or 4, the Apama engine keeps only
			// types 12 and 13, and the Mise engine keeps only types 19 and 20. Other engine names
			// keep all types. For example, Apama with types 12, 13 and 21 ends with 12 and 13. The
			// continue skips temporatyCheck.
			if (instruction != null && instruction.isCanModify()) {
				// 可修改的限价类指令，只保留引擎下指定的算法
				OrderAdvice advice = instruction.getOrderAdvice();
				if (1 == advice.getPriceLimit() || 4 == advice.getPriceLimit()) {
					if ("Apama引擎".equals(type)) {
						if (algoType != 12 && algoType != 13) {
							algoList.remove();
						}
					} else if ("Mise引擎".equals(type)) {
						if (algoType != 19 && algoType != 20) {
							algoList.remove();
						}
					}
					continue;
				}
			}
			temporatyCheck(algoList, algoType);
		}
		return algos;
	}

	/**
	 * 暂时控制的
	 * 
	 * @param algoList
	 * @param algoType
	 */
	protected void temporatyCheck(ListIterator<Algorithm> algoList, int algoType) {
		// Type "0" keeps every algorithm. Types "1" to "4" drop algorithm types 21, 22 and 23, and
		// any other instructionType keeps all of them.
		switch (instructionType) {
		case "0":
			break;

		case "1":
		case "2":
		case "3":
		case "4":
			if (algoType == 21 || algoType == 22 || algoType == 23) {
				algoList.remove();
			}
			break;
		}
	}

	@Override
	public IntegerProperty minuteProperty() {
		// The minute value is held in the model, so the node and the model share a single
		// property.
		return model.minuteProperty();
	}
}
