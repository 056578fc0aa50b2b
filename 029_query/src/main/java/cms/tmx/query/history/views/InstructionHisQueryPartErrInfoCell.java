/*
 * Tooltip cell for the Instruction rows of InstructionHisQueryPart in the history views; the
 * constructor keeps that part, and the tooltip() override reads getErrInfo() from getValue().
 */
package cms.tmx.query.history.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.Instruction;

/**
 * 显示指令错误信息提示的单元格
 */
class InstructionHisQueryPartErrInfoCell extends TooltipTableCell<Instruction, String> {
  final InstructionHisQueryPart part;

  InstructionHisQueryPartErrInfoCell(InstructionHisQueryPart part) {
    this.part = part;
  }

  @Override
  public String tooltip() {
    // The tooltip is only produced for cells whose row holds an item, and empty rows give null,
    // which shows no tooltip.
    if (this.getTableRow().getItem() != null) {
      return this.getValue().getErrInfo();
    }
    return null;
  }
}
