/*
 * Base for parts that are filled from an instruction event rather than by the user. hSetCode
 * stores the event on the FX thread and drops it unless it holds an Instruction that
 * validOrderFill accepts, then calls doSetCode. doSetCode does nothing until initFinished is set
 * and an instruction is present. For type "3" it passes the instruction to the model and fills the
 * security and quantity from its advice.
 */
package cms.tmx.stock.views.portfolio;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;

import java.net.URL;

import javafx.application.Platform;

public class InstructionPortfolioNewStockPassivePart extends InstructionPortfolioNewStockBasePart {
	protected MEvent instructEvent = new MEvent();
	protected OrderAdvice advice;
	protected Instruction instruction;
	/**
	 * Subclasses set this at the end of initialize; an instruction stored before that is filled by
	 * their posted doSetCode call.
	 */
	protected boolean initFinished = false;
	
	protected MEventHandler hSetCode = event ->{
		Platform.runLater(() -> {
			/** 设置参数 */
			this.instructEvent = event;
			if(this.instructEvent.get("instruction") == null || !(this.instructEvent.get("instruction") instanceof Instruction)){
				return;
			}
			/** 可以进行填充 */
			if(!validOrderFill()){
				return;
			}
			instruction = Instruction.class.cast(this.instructEvent.get("instruction"));
			/** 设置初始的标识 */ 
			doSetCode();
		});
	};
	
	/**
	 * 设置 标识
	 */
	protected void doSetCode() {
		if(!initFinished || instruction == null)return;
		
		/** 如果类型为3 */
		if(instruction.getType().getRaw().equals("3")){
			advice = instruction.getOrderAdvice();
			model.setInstruction(instruction);
			/** 填充数据 */
			if(advice == null){
				return;
			}
			RefItem refItem = refMng.getItem(advice.getSecType(), advice.getMarket(), advice.getSec());
			doSecurityChange(refItem, advice.getSec());
		}
	}

	
	private void doSecurityChange(RefItem refItem, String secCode){
		/** 填充标的数据、可申购数量、可申购金额 */
		super.onSecurityChange(refItem);
		/** 填充数量 */
		doOrderFill();		
	}
	
	/** 
	 * 根据规则 填充数量 
	 */
	private void doOrderFill(){
		/** 根据类型填充交易数量 */
		long effectiveQuantity = instruction.getIsOrderStep()?advice.getOrderAvailableQuantity():advice.getOrderQty();
		
		if(quantitySpn == null){
			System.out.println("quantitySpn == null");
		}
		
		if(quantitySpn.getEditor() == null){
			System.out.println("quantitySpn.getEditor() == null");
		}
		
		quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
		/** 根据交割单 的账户填充持仓 */
		model.getAccDisModel().fillPorfolio(instruction);
	}
	
	/**
	 * By default every event is rejected, and subclasses override this to accept their own kind of
	 * instruction.
	 */
	protected boolean validOrderFill() {
		return false;
	}
	
	@Override
	protected URL getFXMLLocation(){
		URL url = super.getFXMLLocation();
		if(url == null){
			// With no FXML file for the concrete class, the grandparent class's simple name plus
			// ".fxml" is looked up beside the concrete class.
			url = getClass().getResource(getClass().getSuperclass().getSuperclass().getSimpleName()+".fxml");
		}
		return url;
	}
}
