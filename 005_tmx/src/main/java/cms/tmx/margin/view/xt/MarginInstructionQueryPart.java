/*
 * Margin version of the instruction query view. It keeps the inherited table, shows the market
 * indicator in the side column, removes two columns after restore and drives refresh through an
 * injected scheduler. Double-clicking an XSHE or XSHG instruction that is in an order or approval
 * step first updates that instruction's available order quantity through the model. For
 * "SimpleDetail" instructions it then activates the execute or approve part, and it always posts
 * the instruction under the key "instruction" on the margin panel event. Other markets and other
 * steps are ignored or answered with a warning.
 */
package cms.tmx.margin.view.xt;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.margin.model.xt.MarginInstructionQueryModel;
import cms.tmx.query.current.views.NeeqInstructionQueryPart;
import cms.tmx.query.history.views.InstructionSideCell;

import javafx.scene.control.Alert;

import javax.inject.Inject;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class MarginInstructionQueryPart extends NeeqInstructionQueryPart {

	@Inject
	protected MScheduler mScheduler;
	@Inject
	private MarginInstructionQueryModel model;

	/**
	 * Yields true only when the market indicator is not "COMMON_STOCK"; every "COMMON_STOCK"
	 * instruction yields false, whatever its market.
	 */
	public boolean premise(ObSimpleInstruction order) {
		if (!"COMMON_STOCK".equals(order.getMarketIndicate())) {
			return true;
		}
		if ("NEEQ".equals(order.getMarket().getRaw())) {
			return false;
		}
		return false;
	}

	@Override
	public void initialize() {
		super.initialize();
		// The interval is set once here, before any onVisit call schedules refresh through the
		// scheduler.
		mScheduler.setInterval(1 * 1000);
	}

	public void onVisit() {
		mScheduler.schedule(e -> refresh());
	}

	@Override
	protected void createTable() {
		super.createTable();

		colSide.setCellValueFactory(data -> data.getValue().marketIndicateProperty());
		colSide.setCellFactory(column -> new InstructionSideCell());

	}

	@Override
	protected void afterTableRestore() {
		super.afterTableRestore();
		tableNewInstruction.getColumns().remove(colSecuritySubType);
		tableNewInstruction.getColumns().remove(colLevelInfo);
	}

	@Override
	public MarginInstructionQueryModel getModel() {
		return model;
	}

	protected void sendEvent(ObSimpleInstruction instruction) {
		// Null instructions and those outside XSHE and XSHG are ignored with no message.
		if (instruction == null || !("XSHE".equals(instruction.getSecMarket())
				|| "XSHG".equals(instruction.getSecMarket()))) {
			return;
		}
		if (!instruction.getIsOrderStep() && !instruction.isIsApproveStep()) {
			alert.alert(Alert.AlertType.WARNING, "双击操作无效，请确认指令状态");
			return;
		} else if (instruction.getIsOrderStep() || instruction.isIsApproveStep()) {
			// If updating the available quantity fails, the user gets an error alert and no part
			// is opened and no event is sent.
			try {
				// 只按照下面的逻辑更新一下资源详情对象
				model.udpateAvailableOrderQty(instruction);
			} catch (MException e) {
				alert.alert(Alert.AlertType.ERROR, "更新资源详情出错");
				logger.error("更新资源详情出错", e);
				return;
			}
		}
		MEvent eCall = new MEvent();

		// Only "SimpleDetail" instructions bring a part forward: the execute part for an order
		// step, otherwise the approve part. Other types still get the event below.
		if ("SimpleDetail".equals(instruction.getType())) {
			MPart newPart = null;
			if (instruction.getIsOrderStep()) {
				newPart = eps.findPart(MxConf.NEW_INSTRUCTION_MARGIN_EXECUTE_PART);
			} else if (instruction.isIsApproveStep()) {
				newPart = eps.findPart(MxConf.NEW_INSTRUCTION_MARGIN_APPROVE_PART);
			} else {
				return;
			}
			eps.showPart(newPart, EPartService.PartState.ACTIVATE);
		}
		eCall.put("instruction", instruction);
		es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL_MARGIN, eCall);
	}

	protected void showDetail(ObSimpleInstruction instruction) {
		// The row is selected first so the table matches the dialog; the dialog title appends the
		// instruction id to the detail label.
		selectRow(instruction);
		InstructionMarginDialog obj = of
				.create(InstructionMarginDialog.class);
		obj.setInstruction(instruction);
		MxDialog dialog = df.create(obj, "指令详情" + instruction.getId());
		dialog.launch();
	}
}
