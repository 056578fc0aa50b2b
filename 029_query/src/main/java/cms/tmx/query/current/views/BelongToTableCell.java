/*
 * Table cell whose tooltip shows the source held in the belongTo property of the object returned
 * by getValue(); each constructor sets one owner and leaves the other null.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;

class BelongToTableCell<S> extends TooltipTableCell<S, String> {

	final FairTradeDialog outerDialog;

	final HKInstructionQueryPart owner;

	BelongToTableCell(FairTradeDialog dialog) {
		outerDialog = dialog;
		owner = null;
	}

	BelongToTableCell(HKInstructionQueryPart part) {
		outerDialog = null;
		owner = part;
	}

	// tooltip显示指令来源
	public String tooltip() {
		Object value = getValue();
		// A null value gives an empty tooltip; any value that is not an ObSimpleInstruction is
		// cast to Instruction.
		if (value == null) {
			return "";
		}
		if (value instanceof ObSimpleInstruction) {
			return ((ObSimpleInstruction) value).belongToProperty().get();
		}
		return ((Instruction) value).belongToProperty().get();
	}

}
