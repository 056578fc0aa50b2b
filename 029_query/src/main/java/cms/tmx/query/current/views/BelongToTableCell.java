package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.Instruction;

/**
 * Column cell whose tooltip shows the instruction source.
 */
class BelongToTableCell extends TooltipTableCell<Instruction, String> {

	final FairTradeDialog outerDialog;

	BelongToTableCell(FairTradeDialog dialog) {
		outerDialog = dialog;
	}

	// tooltip显示指令来源
	public String tooltip() {
		// An empty row gives an empty tooltip instead of failing.
		return getValue() == null ? "" : ((Instruction) getValue()).belongToProperty().get();
	}

}
