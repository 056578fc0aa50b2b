/*
 * Instruction query view limited to mail instructions. premise keeps only descId 8, and the
 * approval list takes mail items that are selected and at an approval step. The layout falls back
 * to the parent's FXML.
 */
package cms.tmx.query.current.views;

import cms.tmx.entity.trade.instruction.Instruction;

import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

/** 邮件指令 */
public class InstructionMailQueryPart extends InstructionQueryPart {

  @Override
  public boolean premise(Instruction ins) {
    // Any other descId is left out of this view.
    if (ins.getDescId() == 8) { // $NON-NLS-1
      return true;
    }
    return false;
  }

  @Override
  protected List<Instruction> getApproveList() {
    // A row goes into the approval batch only when all three flags are true.
    return model
        .getList()
        .getList()
        .stream()
        .filter(item -> item.isIsApproveStep() && item.isSelected() && item.isMail())
        .collect(Collectors.toList());
  }

  protected URL getFXMLLocation() {
    URL url = super.getFXMLLocation();
    if (url == null) {
      url = getClass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
    }
    return url;
  }
}
