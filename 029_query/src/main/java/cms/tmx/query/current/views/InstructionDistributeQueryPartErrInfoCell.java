/*
 * Tooltip cell for the Instruction rows of InstructionDistributeQueryPart; the constructor runs
 * the superclass setup and then records the part in owner, and tooltip() answers with the
 * instruction's getErrInfo().
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.entity.trade.instruction.Instruction;

/** 指令分发-错误信息列表 */
class InstructionDistributeQueryPartErrInfoCell extends TooltipTableCell<Instruction, String> {

  final InstructionDistributeQueryPart owner;

  InstructionDistributeQueryPartErrInfoCell(InstructionDistributeQueryPart part) {
    super();
    this.owner = part;
  }

  @Override
  public String tooltip() {
    // Guards on the row item but then reads getValue; an empty row yields null, meaning no tooltip
    // text.
    if (this.getTableRow().getItem() != null) {
      return this.getValue().getErrInfo();
    } else {
      return null;
    }
  }
}
