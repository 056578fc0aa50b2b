/*
 * Tooltip cell for NeeqInstructionQueryPart's ObSimpleInstruction rows; the constructor runs the
 * superclass setup before storing the part, and tooltip() overrides TooltipTableCell's to read
 * belongToProperty().
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;

/**
 * Tooltip shows the instruction's belongTo property, or empty text for a null value.
 */
class NeeqInstructionQueryPartBelongToCell extends TooltipTableCell<ObSimpleInstruction, String> {
	final NeeqInstructionQueryPart part;

	NeeqInstructionQueryPartBelongToCell(final NeeqInstructionQueryPart part) {
		super();
		this.part = part;
	}

	@Override
	public String tooltip() {
		return this.getValue() == null ? "" : this.getValue().belongToProperty().get();
	}
}
