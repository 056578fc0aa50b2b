/*
 * Sets path to the parent class's simple name plus ".fxml", i.e. CcsUnfinishedOrderPart.fxml;
 * isPop simply defers to the parent.
 */
package cms.tmx.query.current.views;

public class FundPnlUnfinishedOrderPart extends CcsUnfinishedOrderPart {
    public FundPnlUnfinishedOrderPart(){
        this.path = CcsUnfinishedOrderPart.class.getSimpleName() + ".fxml";
    }

    @Override
    protected void isPop(){
    	super.isPop();
    }
}
