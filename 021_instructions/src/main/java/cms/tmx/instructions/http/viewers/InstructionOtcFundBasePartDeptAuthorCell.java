/*
 * Table cell for RiskMonitor rows whose tooltip reads the dept author from the row object returned
 * by getValue, not from the String the cell displays.
 */
package cms.tmx.instructions.http.viewers;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.RiskMonitor;

class InstructionOtcFundBasePartDeptAuthorCell extends TooltipTableCell<RiskMonitor, String> {
	final InstructionOtcFundBasePart part;

	/**
	 * Only stores the part; the cell adds no listeners or styling of its own.
	 */
	InstructionOtcFundBasePartDeptAuthorCell(InstructionOtcFundBasePart part) {
		super();
		this.part = part;
	}

	@Override
	public String tooltip() {
		// Shows no tooltip for an empty cell. Otherwise the tooltip is the row object's
		// getDeptAuthor, whatever text the cell displays.
		return this.getValue() == null ?  null : this.getValue().getDeptAuthor();
	}

}
