/*
 * Order part that loads historical orders for one instruction, and reuses its parent's FXML layout
 * when it has none of its own.
 */
package cms.tmx.query.current.views;

import cms.tmx.core.MException;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXML;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionHisNewOrderPart extends InstructionNeeqOrderPart {

  @Override
  @FXML
  public void refreshOrder() {
    if (instruction == null) {
      return;
    }
    orderModel.setInstruction(instruction);

    try {
      // 检查指令ID状态
      if ("".equals(instruction.getId())) {
        throw new MException(999997, instruction.getId() + "指令ID为空");
      }

      // This history query is given the instruction directly, besides the model already holding
      // it.
      orderModel.queryHis(instruction);
    } catch (MException | IOException e) {
      logger.error(e.getMessage(), e);
    }
  }

  @Override
  protected URL getFXMLLocation() {
    URL url = super.getFXMLLocation();
    // Falls back to a layout file named after the superclass, looked up next to this class.
    if (url == null) {
      url = InstructionHisNewOrderPart.class.getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
    }
    return url;
  }

}
