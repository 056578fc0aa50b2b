/*
 * A basket distribution model that reuses the CCS account distribution model and adds one position
 * listener field.
 */
package cms.tmx.instructions.models.basket;

import cms.tmx.instructions.models.regular.InstrCcsAccountDistributionModel;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionBasketDistributionModel extends InstrCcsAccountDistributionModel {

	/**
	 * Each invalidation queues an empty task on the JavaFX thread, so it changes no state.
	 */
	protected InvalidationListener lstPosition = e -> Platform.runLater(() -> {

	});

}
