/*
 * History progress view that reuses EntrustDetailPart and loads its FXML after injection. Instead
 * of the parent's setup, initialize builds the table, lets the unfinished-only checkbox notify
 * instModel, and subscribes to history base order change events. Each event either loads that base
 * order's details or clears the list.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.entity.trade.AlgoBaseOrder;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
class ProgressHisPart extends EntrustDetailPart {
	@PostConstruct
	public void init() {
		try {
			loadFXML();
		} catch (IOException e) {
		}
	}

	@Override
	public void initialize() {
		creatTable();
		unfinishedOnly.selectedProperty().addListener(instModel);
		// An event that carries an AlgoBaseOrder selects it and refreshes. Any other payload, such
		// as a cleared selection, empties the list.
		es.subscribe("his.basket.base.order.change.his", evt -> {
			if (evt.getObj() instanceof AlgoBaseOrder) {
				setBaseOrder((AlgoBaseOrder) evt.getObj());
				refresh();
			} else {
				mxList.clear();
			}
		});
	}
}
