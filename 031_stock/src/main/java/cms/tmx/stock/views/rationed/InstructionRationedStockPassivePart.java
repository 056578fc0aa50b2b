/*
 * Base for panels that fill themselves from an instruction received by event. hSetCode runs on the
 * FX thread and keeps the instruction only if it is an Instruction that the subclass's
 * validOrderFill accepts; doSetCode then loads the order advice, looks up the security and fills
 * quantity and accounts. doSetCode does nothing until a subclass sets initFinished, so an
 * instruction stored earlier is applied by that subclass's deferred call.
 */
package cms.tmx.stock.views.rationed;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.RationedStock;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.stock.models.RightsIssueModel;

import java.net.URL;
import java.util.Map;

import javafx.application.Platform;

import javax.inject.Inject;

/**
 * 被动指令申购
 * 
 *
 */
public class InstructionRationedStockPassivePart extends InstructionRationedStockBasePart {

	@Inject
	private RightsIssueModel rightsModel;

	protected MEvent instructEvent = new MEvent();

	protected OrderAdvice advice;

	protected Instruction instruction;

	protected boolean initFinished = false;

	/**
	 * instructEvent is assigned before validOrderFill because subclasses read the instruction from
	 * it; instruction changes only when the event is accepted.
	 */
	protected MEventHandler hSetCode = event -> Platform.runLater(() -> {
		instructEvent = event;
		if (instructEvent.get("instruction") == null || !(instructEvent.get("instruction") instanceof Instruction)) {
			return;
		}
		if (!validOrderFill()) {
			return;
		}
		instruction = Instruction.class.cast(instructEvent.get("instruction"));
		doSetCode();
	});

	@Inject
	private LoadPartModel load;

	protected void doSetCode() {
		if (!initFinished || instruction == null) {
			return;
		}
		if (instruction.getType().getRaw().equals("2")) { // 建议申购
			advice = instruction.getOrderAdvice();
			model.setInstruction(instruction);
			if (advice == null) {
				return;
			}
			// The key is security type, market and code concatenated; a missing entry passes a
			// null refItem to onSecurityChange.
			RefItem refItem = getRefMap()
					.get(new StringBuilder().append(advice.getSecType()).append(advice.getMarket()).append(advice.getSec()).toString());
			doSecurityChange(refItem, advice.getSec());
		}
	}

	private void doSecurityChange(RefItem refItem, String secCode) {
		super.onSecurityChange(refItem);
		doOrderFill();
	}

	private void doOrderFill() {
		// At the order step the available quantity is used, otherwise the advised order quantity.
		long effectiveQuantity = instruction.getIsOrderStep() ? advice.getOrderAvailableQuantity() : advice.getOrderQty();
		if (quantitySpn == null) {
			System.out.println("quantitySpn == null");
		}
		if (quantitySpn.getEditor() == null) {
			System.out.println("quantitySpn.getEditor() == null");
		}
		quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
		model.getAccDisModel().fillAccount(instruction);
	}

	/**
	 * The default rejects every event, so nothing is filled unless a subclass overrides this.
	 */
	protected boolean validOrderFill() {
		return false;
	}

	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			// Falls back to an FXML named after the runtime class's grandparent, resolved next to
			// LoadPartModel; for the approval panel this is InstructionRationedStockBasePart.fxml.
			url = load.getClass().getResource(new StringBuilder().append(this.getClass().getSuperclass().getSuperclass().getSimpleName())
					.append(".fxml").toString());
		}
		return url;
	}

	private Map<String, RationedStock> getRefMap() {
		return rightsModel.mapRef;
	}
}
