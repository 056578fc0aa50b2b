/*
 * Reuses the parent's FXML by pointing path at CcsUnfinishedOrderPart.fxml.
 */
package cms.tmx.query.current.views;

public class StockPnlUnfinishedOrderPart extends CcsUnfinishedOrderPart {

	public StockPnlUnfinishedOrderPart() {
		super();
		path = CcsUnfinishedOrderPart.class.getSimpleName() + ".fxml";
	}

	@Override
	protected void isPop() {
		super.isPop();
	}

}
