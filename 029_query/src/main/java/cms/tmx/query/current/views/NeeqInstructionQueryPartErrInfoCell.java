/*
 * Tooltip cell for NeeqInstructionQueryPart's ObSimpleInstruction rows: the constructor keeps the
 * part passed in, and tooltip() overrides TooltipTableCell's to return getErrInfo() of getValue().
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;

/**
 * Tooltip shows the row's error info; empty rows get no tooltip.
 */
class NeeqInstructionQueryPartErrInfoCell extends TooltipTableCell<ObSimpleInstruction, String> {
	final NeeqInstructionQueryPart part;

	NeeqInstructionQueryPartErrInfoCell(final NeeqInstructionQueryPart part) {
		super();
		this.part = part;
	}

	@Override
	public String tooltip() {
		// Row item check guards the cast and call against empty rows.
		return getTableRow().getItem() != null ? this.getValue().getErrInfo() : null;
	}
}
