/*
 * Account distribution model for baskets; its position listener only queues an empty task on the
 * JavaFX thread.
 */
package cms.tmx.margin.models.basket;

import cms.tmx.margin.model.xt.InstructionMarginAccountDistributionModel;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MarginBasketDistributionModel extends InstructionMarginAccountDistributionModel{
	
	protected InvalidationListener lstPosition = ob -> Platform.runLater(() -> {});
	
	

}
