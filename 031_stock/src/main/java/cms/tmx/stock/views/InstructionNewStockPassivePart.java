/*
 * Base for forms driven by instructions chosen on other panels. hSetCode stores the incoming
 * event, lets the subclass filter it through validOrderFill, and keeps the instruction. Once
 * initFinished is set, doSetCode loads the advice's security and fills the quantity and split
 * accounts. The default filter returns false, so only subclasses that override it react to events.
 */
package cms.tmx.stock.views;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;

import java.net.URL;

import javafx.application.Platform;

import javax.inject.Inject;

/**
 * 被动响应其他页面发送的消息，如选中的指令
 *
 */
public class InstructionNewStockPassivePart extends InstructionNewStockBasePart {

	// 当前代码相关的事件
	protected MEvent instructEvent = new MEvent();

	protected OrderAdvice advice; // 申报提示
	 // 指令
	protected Instruction instruction;
	// 初始化完成标志
	protected boolean initFinished = false;
	
	// 综合查询，激活对应的债券
	protected MEventHandler hSetCode = event -> {
		// Deferred with runLater so the stored state and control updates happen on the JavaFX
		// application thread.
		Platform.runLater(() -> {
			// Stored before filtering because validOrderFill reads the instruction from
			// instructEvent.
			this.instructEvent = event;
			if (this.instructEvent.get("instruction") != null
					&& this.instructEvent.get("instruction") instanceof Instruction) {
				if (!validOrderFill()) {
					return;
				}
				// 执行子类，指定指令
				instruction = Instruction.class.cast(this.instructEvent.get("instruction"));	
				doSetCode();
			}
		});
	};

	@Inject
	private LoadPartModel load;
	
	protected void doSetCode() {
		if (!this.initFinished) {
			return;
		}
		
		Instruction instruction = this.instruction;
		if (instruction == null) {
			return;
		}
		
		// Only type "2" instructions are loaded. The model receives the instruction even without
		// an advice, but then no security or quantity is filled.
		if (instruction.getType().getRaw().equals("2")) {
			advice = instruction.getOrderAdvice();
			model.setInstruction(instruction);
			if (advice == null) {
				return;
			}

			RefItem refItem = refMng.getItem(advice.getSecType(), advice.getMarket(), advice.getSec());
			doSecurityChange(refItem,advice.getSec());
		}	
	}
	
	// 加载指令
	private void doSecurityChange(RefItem refItem,String secCode) {
		
		super.onSecurityChange(refItem);
		doOrderFill();
	}
	
	private void doOrderFill() {
		// At the order step the advice's available quantity is used, otherwise its ordered
		// quantity.
		long effectiveQuantity = instruction.getIsOrderStep()?advice.getOrderAvailableQuantity():advice.getOrderQty();
		if (this.quantitySpn == null) {
			System.out.println("quantitySpn == null");
		}
		
		if (this.quantitySpn.getEditor() == null) {
			System.out.println("quantitySpn.getEditor() == null");
		}
		// 填充申购数目
		this.quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
		// 设置分账单账户
		model.getAccDisModel().fillAccount(instruction);
		
	}

	// 过滤申购，请注意这个类不处理除申购以外的其他指令
	protected boolean validOrderFill() {
		return false;
	}
	
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			// Falls back to an FXML named after the grandparent class, looked up relative to
			// LoadPartModel's class. For example, InstructionNewStockApprovePart resolves to
			// InstructionNewStockBasePart.fxml.
			url = load.getClass().getResource(this.getClass().getSuperclass().getSuperclass().getSimpleName()+".fxml");
		}
		
		return url;
	}
}
