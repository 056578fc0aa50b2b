/*
 * Builds dialogs with a DialogFactory injected from the shared test context on the FX thread. It
 * checks that a confirm alert gets its text, title, OK, Cancel and close controls from its view.
 * It also checks that a view name that cannot be loaded gives null.
 */
package cms.tmx.control.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import cms.tmx.control.FxTest;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DialogFactoryTest {

	static DialogFactory df;

	@BeforeAll
	static void setUp() throws Exception {
		// Made from the shared context so the factory can inject the event and config services and
		// the Stage.
		df = ContextInjectionFactory.make(DialogFactory.class, FxTest.context());
	}

	@Test
	void alertDialogIsBuiltFromItsViews() throws Exception {
		MxAlertObj obj = new MxConfirmAlertObj();
		obj.setText("确认下单?");
		// Built through onFx, since dialog nodes must be created on the FX thread.
		MxDialog dlg = FxTest.onFx(() -> df.create(obj, "提示"));

		assertNotNull(dlg);
		assertEquals("确认下单?", obj.getLbAlertContent().getText());
		// The title label is found by its id in the dialog pane.
		assertEquals("提示", ((Label) dlg.getDialogPane().lookup("#lbTitle")).getText());
		assertNotNull(dlg.getButton(ButtonType.OK));
		assertNotNull(dlg.getButton(ButtonType.CANCEL));
		assertNotNull(dlg.getDialogPane().lookup("#btnClose"));
	}

	@Test
	void missingViewGivesNoDialog() throws Exception {
		DialogObj noView = new DialogObj("NoSuchView.fxml");
		// A view with no FXML resource is expected to make create return null rather than throw.
		assertNull(FxTest.onFx(() -> df.create(noView, "x")));
	}
}
