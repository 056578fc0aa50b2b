/*
 * Checks the update management screen end to end: it opens the part, presses its add button and
 * finds the version dialog among the open windows. It then types a version, clicks save and closes
 * the dialog with Escape. Finally it waits for the table to list that version. The alerts the
 * program shows are collected into a thread-safe list, so the test can assert on them from its own
 * thread.
 */
package cms.tmx.manage.parts;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.entity.UpdateInfo;
import cms.tmx.instructions.WorkbenchFixture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * 更新管理 in the started program with the REST stand-in (needs a display, e.g. xvfb-run, and
 * java.lang.reflect opened for JFoenix's time picker, as run.sh and the build open it).
 */
class UpdateMngJobTest {

	/** 新增 opens the version dialog (its time picker drawn); the version saved there is listed once the dialog is closed. */
	@Test
	void versionAddedInItsDialogIsListed() throws Throwable {
		WorkbenchFixture wb = new WorkbenchFixture(true);
		List<String> shown = new CopyOnWriteArrayList<>();
		wb.noteAlerts(shown);
		UpdateMngPart part = wb.open("cms.tmx.manage.part.UpdateMngPart", "更新管理");
		Button add = fx(() -> (Button) part.getContent().lookup("#btnAdd"));
		Platform.runLater(add::fire); // the dialog waits for the user, as its screen opens it
		Window dlg = null;
		// Up to 100 checks, 100 ms apart (about 10 s in all), for a showing window whose scene
		// holds #txtVersion; if none appears, dlg stays null and the lookup below throws.
		for (int i = 0; i < 100 && dlg == null; i++) {
			Thread.sleep(100);
			dlg = fx(() -> Window.getWindows().stream()
					.filter(w -> w.isShowing() && w.getScene().lookup("#txtVersion") != null)
					.findFirst().orElse(null));
		}
		Node version = dlg.getScene().lookup("#txtVersion");
		Node save = dlg.getScene().lookup("#btnSave");
		fx(() -> {
			((TextField) version).setText("V2.0.1");
			// The click is fired straight at the save node inside this fx call, so the save
			// handler and its alert have run by the time the next line asserts.
			Event.fireEvent(save, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false,
					false, false, true, false, false, true, false, true, null));
			return null;
		});
		assertEquals(List.of("保存成功"), shown);
		fx(() -> {
			// Escape is sent to the text field while the dialog has it, which closes the dialog;
			// the table is read only after that.
			Event.fireEvent(version, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
			return null;
		});

		@SuppressWarnings("unchecked")
		TableView<UpdateInfo> table = (TableView<UpdateInfo>) part.getContent().lookup("#tableUpdate");
		// The table fills after the dialog is closed, so it is polled until it is non-empty, again
		// up to about 10 s.
		for (int i = 0; i < 100 && fx(() -> table.getItems().isEmpty()); i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of("V2.0.1"),
				fx(() -> table.getItems().stream().map(UpdateInfo::getCurVersion).collect(Collectors.toList())));
		wb.stop();
	}
}
