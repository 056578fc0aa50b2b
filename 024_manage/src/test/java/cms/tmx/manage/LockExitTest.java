/*
 * Runs the whole program in a child JVM whose main class is the nested User, which drives the UI
 * from its own thread while the test watches from outside. The test starts a UapGateway on a free
 * port, with a book that records every request, prepares the working directory's settings for that
 * port, and waits for the child to exit by itself. It passes only if the child exits within 120
 * seconds, exits with code 0, and a LogoutReq is among the recorded requests.
 */
package cms.tmx.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.datatype.proto.user.PUser;
import cms.tmx.instructions.WorkbenchFixture;

import com.google.protobuf.Message;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import stubs.host.Launcher;
import stubs.market.MarketUapBook;
import stubs.uap.UapGateway;

/**
 * 锁定系统, then the 系统解锁 dialog closed without unlocking (needs a display, e.g. xvfb-run): the
 * program, started as run.sh starts it (its own JVM, since it ends it), signs out and ends.
 */
class LockExitTest {

	@Test
	void closingTheUnlockDialogSignsOutAndEndsTheProgram() throws Exception {
		// Copy-on-write because the gateway records requests on its own threads while the test
		// thread reads them at the end.
		List<Message> asked = new CopyOnWriteArrayList<>();
		UapGateway gateway = new UapGateway(new MarketUapBook() {
			@Override
			public Message answer(Message req) throws Exception {
				asked.add(req);
				return super.answer(req);
			}
		});
		// Port 0 lets the gateway pick a free port, which it returns.
		int port = gateway.start(0);
		try {
			Path dir = WorkbenchFixture.conf(port, 1); // the REST services at a closed port
			File out = dir.resolve("out.txt").toFile();
			// The child uses the same java executable and classpath as the test, with
			// java.lang.reflect opened to unnamed modules. It runs in the prepared directory, and
			// both its output streams go to out.txt for the failure message.
			Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
					"--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
					User.class.getName()).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
			boolean ended = p.waitFor(120, TimeUnit.SECONDS);
			// Kills a child that is still running so it cannot outlive the test; after a normal
			// exit this does nothing.
			p.destroyForcibly();
			assertTrue(ended, "the program still runs (its output: " + out + ")");
			// exitValue throws IllegalThreadStateException if the process has not ended, but the
			// assertTrue above already fails first in that case.
			assertEquals(0, p.exitValue());
			assertTrue(asked.stream().anyMatch(PUser.LogoutReq.class::isInstance), "no LogoutReq");
		} finally {
			gateway.stop();
		}
	}

	/** The program (stubs.host.Launcher), and its user: signs in, locks it and closes the unlock dialog. */
	public static class User {
		public static void main(String[] args) throws Exception {
			// Launcher.main gets its own thread so that this main can keep polling the UI it
			// builds.
			new Thread(() -> Launcher.main(args)).start();
			// Waits for the sign-in button; its scene's root is then used to find the name and
			// password fields.
			Node login = shown(() -> lookup("#btnLogin"));
			fx(() -> {
				Node root = login.getScene().getRoot();
				((ComboBox<?>) root.lookup("#combUserID")).getEditor().setText("admin");
				((PasswordField) root.lookup("#txtPwd")).setText("admin123");
				((Button) login).fire(); // signs in on the FX thread, through stage.after.login
				return null;
			});
			// Searches the menu buttons of every window for the item whose text is 锁定系统, returning
			// null until it exists so that shown keeps polling.
			MenuItem lock = shown(() -> Window.getWindows().stream().flatMap(w -> w.getScene().getRoot().lookupAll(".menu-button").stream())
					.flatMap(b -> ((MenuButton) b).getItems().stream()).filter(i -> "锁定系统".equals(i.getText())).findFirst().orElse(null));
			fx(() -> {
				lock.fire();
				return null;
			});
			Button close = (Button) shown(() -> lookup("#btnClose"));
			// runLater rather than fx: firing may end the program, so this thread does not wait
			// for a result.
			Platform.runLater(close::fire); // the dialog's ×
		}

		private static Node lookup(String selector) {
			// Returns the first match across all windows; windows that have no scene yet are
			// skipped.
			return Window.getWindows().stream().map(w -> w.getScene() == null ? null : w.getScene().getRoot().lookup(selector))
					.filter(Objects::nonNull).findFirst().orElse(null);
		}

		/** What the program's windows show, once they show it (up to 60 s). */
		private static <T> T shown(Callable<T> c) throws Exception {
			// 600 tries 100 ms apart, so about 60 s plus the time each fx call takes.
			for (int i = 0; i < 600; i++) {
				T t = fx(c);
				if (t != null) {
					return t;
				}
				Thread.sleep(100);
			}
			throw new IllegalStateException("not shown");
		}

		private static <T> T fx(Callable<T> c) throws Exception {
			// Platform.runLater throws IllegalStateException until the toolkit is initialized, and
			// that case is retried every 100 ms. A failure inside c comes back from get as
			// ExecutionException and is not retried; get waits at most 60 s.
			for (int i = 0; i < 600; i++) { // the toolkit starts with the program
				try {
					FutureTask<T> t = new FutureTask<>(c);
					Platform.runLater(t);
					return t.get(60, TimeUnit.SECONDS);
				} catch (IllegalStateException notYet) {
					Thread.sleep(100);
				}
			}
			throw new IllegalStateException("no toolkit");
		}
	}
}
