/*
 * Reuses the layout of CcsUnfinishedOrderPart by setting path to that class's .fxml name, and
 * isPop simply defers to the parent.
 */
package cms.tmx.query.current.views;

public class BondPnlUnfinishedOrderPart extends CcsUnfinishedOrderPart {
	
	public BondPnlUnfinishedOrderPart() {
		this.path = new StringBuilder().append(CcsUnfinishedOrderPart.class.getSimpleName()).append(".fxml").toString();
	}

	@Override
	protected void isPop() {
		super.isPop();
	}

}
