/*
 * Places new-stock portfolio orders, creating the model with type "0" first.
 */
package cms.tmx.stock.views.portfolio;

public class InstructionPortfolioNewStockPlacePart extends InstructionPortfolioNewStockBasePart {
	
	@Override
	public void initialize() {
		/** 交易模型 */
		model.create("0");
		super.initialize();
	}
}
