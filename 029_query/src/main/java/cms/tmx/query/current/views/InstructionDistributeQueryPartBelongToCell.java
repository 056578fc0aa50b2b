/*
 * Tooltip cell for the Instruction rows of InstructionDistributeQueryPart: tooltip() overrides
 * TooltipTableCell's and reads belongToProperty().get(), the property's current value, from
 * getValue().
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.Instruction;

/** 指令分发-归属列提示单元格 */
class InstructionDistributeQueryPartBelongToCell extends TooltipTableCell<Instruction, String> {

  /**
   * Held but never read by the tooltip.
   */
  final InstructionDistributeQueryPart owner;

  InstructionDistributeQueryPartBelongToCell(InstructionDistributeQueryPart part) {
    super();
    this.owner = part;
  }

  @Override
  public String tooltip() {
    // Empty string for rows without an instruction, so no null reaches the tooltip.
    return getValue() == null ? "" : getValue().belongToProperty().get();
  }
}
