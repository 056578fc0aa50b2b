/*
 * Hosts a submit tab and a query tab whose contents come from factory-made FeedBackSubBasic and
 * FeedBackQueryBasic objects.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

public class FeedBackDialog extends DialogObj {
	@FXML
	private TabPane tabPane;
	@FXML
	private Tab tabSub;
	@FXML
	private Tab tabQuery;
	@Inject
	private MObjFactory of;

	@FXML
	public void initialize() {
		FeedBackSubBasic basicSub = of.create(FeedBackSubBasic.class);
		tabSub.setContent(basicSub.content);

		FeedBackQueryBasic basicQuery = of.create(FeedBackQueryBasic.class);
		tabQuery.setContent(basicQuery.content);

		// The query runs each time the query tab is selected; switching to the submit tab does
		// nothing.
		tabPane.getSelectionModel().selectedItemProperty().addListener((ChangeListener<? super Tab>) (ob, old, now) -> {
			if (now.equals(tabQuery)) {
				basicQuery.query();
			}
		});
	}
}
