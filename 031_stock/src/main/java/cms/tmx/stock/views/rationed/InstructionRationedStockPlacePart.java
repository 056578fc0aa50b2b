/*
 * Order-entry panel that creates the model with code "0" before the base initialization.
 */
package cms.tmx.stock.views.rationed;

/**
 * 填制配股指令
 * 
 *
 */
public class InstructionRationedStockPlacePart extends InstructionRationedStockBasePart {

	@Override
	public void initialize() {
		model.create("0");
		super.initialize();
	}

}
