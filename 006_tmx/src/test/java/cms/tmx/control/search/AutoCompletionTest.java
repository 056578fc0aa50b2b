/*
 * Drives auto-completion on a real TextField shown in a stage. It feeds input directly through
 * setUserInput and waits for the published text, then for the completed field. Both the partial
 * input and the unique match are checked on the FX thread.
 */
package cms.tmx.control.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.control.FxTest;

import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutoCompletionTest {

	@BeforeAll
	static void setUp() {
		FxTest.start();
	}

	@Test
	void typedTextCompletesToTheOnlyMatch() throws Exception {
		// The field is placed in a shown stage so it belongs to a live scene while suggestions are
		// handled.
		TextField txtCode = FxTest.onFx(() -> {
			TextField field = new TextField();
			Stage stage = new Stage();
			stage.setScene(new Scene(new StackPane(field), 200, 60));
			stage.show();
			return field;
		});
		AutoCompletion<String> ac = FxTest.onFx(() -> Search.bindAutoCompletion(txtCode, "600000", "600519", "000001"));

		// two codes start with 600: nothing is chosen yet, the typed text is published
		FxTest.onFx(() -> {
			ac.setUserInput("600");
			return null;
		});
		// Polled with await because the published text may arrive after onFx returns.
		assertTrue(FxTest.await(() -> "600".equals(ac.changedProperty().get()), 5000));
		// With two matches nothing is chosen, so the field's user data stays unset.
		assertNull(txtCode.getUserData());

		// the full code matches one entry only, which completes the input
		FxTest.onFx(() -> {
			ac.setUserInput("600519");
			return null;
		});
		assertTrue(FxTest.await(() -> "600519".equals(txtCode.getUserData()), 5000));
		// The text is read through onFx so it is taken on the FX thread after the completion is
		// written.
		assertEquals("600519", FxTest.onFx(txtCode::getText));
	}
}
