/*
 * Dialog that shows one instruction in three panes: orders, execution progress and approval log.
 * Each pane hosts one injected part. initialize gives each part the instruction, adds its content
 * at a fixed width of 1000, and refreshes it. When the dialog finishes, each part is closed so its
 * model listener is removed.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.AnchorPane;

import javax.inject.Inject;

public class InstructionNeeqDialog extends DialogObj{

	@FXML
	protected AnchorPane paneOrder;
	@FXML
	protected AnchorPane paneDeal;
	@FXML
	protected AnchorPane paneLog;
	
	@Inject
	private InstructionHisNewOrderPart orderPart;
	
	@Inject
	private InstructionNeeqDealPart dealPart;
	
	@Inject
	private InstructionNeeqLogPart logPart;
	
	@Inject
	protected MxAlert alert;
	
	protected ObSimpleInstruction instruction;
	
	/**
	 * Preferred width given to the content of each of the three parts.
	 */
	private static final double WIDTH = 1000;
	
	
	/**
	 * Each part added a listener to its model; closing them here removes those listeners.
	 */
	@Override
	public void onFinished(ButtonType bt) {
		// 销毁监听
		orderPart.close();
		dealPart.close();
		logPart.close();
	}

	@FXML
	public void initialize() {	
		initValue();
	}
	
	/**
	 * Each part gets its instruction before its refresh call, because every refresh returns early
	 * while the instruction is null.
	 */
	protected void initValue(){
		orderPart.setInstruction(instruction);
		// The part's content must be an AnchorPane, since limitWidth casts it to one.
		paneOrder.getChildren().add(limitWidth(orderPart.getContent()));
		orderPart.refreshOrder();
		
		dealPart.setInstruction(instruction);
		paneDeal.getChildren().add(limitWidth(dealPart.getContent()));
		dealPart.refreshExecution();
		
		logPart.setInstruction(instruction);
		paneLog.getChildren().add(limitWidth(logPart.getContent()));
		logPart.refreshLog();
		
	}
	
	/**
	 * 用于控制内容的宽度
	 * 固定为WIDTH
	 * @param content 需要限制的
	 * @return 已经限制了宽度的
	 */
	protected Parent limitWidth(Parent content){
		((AnchorPane)content).setPrefWidth(WIDTH);
		return content;
	}



	@Override
	public ButtonType[] getTypes() {
		// An empty array gives the dialog no buttons.
		return new ButtonType[] {};
	}


	public ObSimpleInstruction getInstruction() {
		return instruction;
	}



	public void setInstruction(ObSimpleInstruction instruction) {
		this.instruction = instruction;
	}
}
