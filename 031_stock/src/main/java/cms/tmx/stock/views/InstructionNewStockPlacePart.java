/*
 * Plain subscription form that creates the model with code "0" before the base setup.
 */
package cms.tmx.stock.views;

public class InstructionNewStockPlacePart extends InstructionNewStockBasePart {
	@Override
	public void initialize() {
		model.create("0");
		super.initialize();
	}
}
