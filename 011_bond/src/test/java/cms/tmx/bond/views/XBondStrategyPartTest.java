/*
 * Drives the X-Bond strategy part in a started workbench. The part's add is queued, the open
 * windows are polled for the one holding #cmbType, the type is switched to raw "11", and the test
 * waits for a settled height of 600 before checking the dialog's bottom edge.
 */
package cms.tmx.bond.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.javafx.MxNode;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.stage.Screen;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * X-Bond策略 in the started program (needs a display, e.g. xvfb-run): its 新增 dialog opens on the
 * type 自定义 and takes the height its code sets once another type is chosen.
 */
class XBondStrategyPartTest {

	@Test
	@SuppressWarnings("unchecked")
	void choosingActiveDealAfterCustomKeepsTheDialogsButtonsOnTheScreen() throws Throwable {
		WorkbenchFixture wb = new WorkbenchFixture(true);
		try {
			XBondStrategyPart part = wb.open("cms.tmx.bond.views.part.XBondStrategyPart", "X-Bond策略");
			// Queued with runLater rather than called here, so the test thread is not the one that
			// waits on the dialog.
			Platform.runLater(part::add); // its 新增 opens the dialog and waits
			// A one-slot array, because the lambda below cannot assign a local variable but can
			// fill the slot with the window it finds.
			Window[] dialog = new Window[1];
			WorkbenchFixture.waitFor(() -> (dialog[0] = fx(() -> Window.getWindows().stream()
					.filter(w -> w.getScene().getRoot().lookup("#cmbType") != null).findFirst().orElse(null))) != null);
			ComboBox<MxNode> type = fx(() -> (ComboBox<MxNode>) dialog[0].getScene().getRoot().lookup("#cmbType"));
			assertEquals("161718", fx(() -> type.getValue().getRaw())); // 自定义
			fx(() -> {
				type.getSelectionModel().select(type.getItems().stream().filter(n -> n.getRaw().equals("11")).findFirst().get()); // 主动成交
				return null;
			});
			// the height as the window last reports it: a move reported after the new height carries the size before it
			WorkbenchFixture.waitFor(() -> {
				boolean set = fx(() -> dialog[0].getHeight() == 600);
				Thread.sleep(500);
				return set && fx(() -> dialog[0].getHeight() == 600);
			});
			assertEquals(600, fx(dialog[0]::getHeight));
			// The dialog's y plus its height must not pass the primary screen's maxY, so its
			// lowest controls stay on screen.
			assertTrue(fx(() -> dialog[0].getY() + dialog[0].getHeight() <= Screen.getPrimary().getBounds().getMaxY()));
			WorkbenchFixture.close(dialog[0].getScene().getRoot());
		} finally {
			// In finally, so a failed assertion still stops the workbench.
			wb.stop();
		}
	}
}
