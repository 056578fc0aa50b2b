package cms.tmx.instructions;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.IUIService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.datatype.proto.workflow.PInstructionManagement.NewInstructionReq;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.login.LoginModel;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

import stubs.host.Launcher;
import stubs.http.RestServer;
import stubs.market.FrontServer;
import stubs.market.MarketServer;
import stubs.market.MarketUapBook;
import stubs.uap.UapGateway;

/**
 * The program as the user starts it (needs a display, e.g. xvfb-run): the workbench in a folder
 * with its settings, pointing at the gateway stand-in with the given records beside its seed, and
 * signed in as the seeded user. The REST services take no part (their settings point at a closed
 * port) unless the REST stand-in is asked for: then, as run.sh starts them, behind the front that
 * also serves the push websockets (quotes still). A new instruction is kept under a new id and entry id, its submit logged as the
 * gateway logs it, and the id is answered in the status data, where InstructionApiImpl.newInstruction reads it.
 */
public class WorkbenchFixture {
	/** The requests the gateway got. */
	public final List<Message> asked = new CopyOnWriteArrayList<>();
	private final AtomicInteger instructions = new AtomicInteger();
	public final MarketUapBook book;
	public final IEclipseContext ctx;
	public final UapGateway gateway;
	/** The REST and web API stand-in, where asked for. */
	public final RestServer rest;
	private MarketServer pushes;
	private FrontServer front;
	private final String userDir = System.getProperty("user.dir");

	public interface Step<T> {
		T run() throws Throwable;
	}

	public WorkbenchFixture(Message... records) throws Throwable {
		this(false, records);
	}

	public WorkbenchFixture(boolean withRest, Message... records) throws Throwable {
		book = new MarketUapBook() {
			@Override
			public Message answer(Message req) throws Exception {
				asked.add(req);
				if (req instanceof NewInstructionReq) { // numbered apart from the asked requests, which tests clear
					int n = instructions.incrementAndGet();
					String id = "INS" + n;
					keep(((NewInstructionReq) req).getInstruction().toBuilder().setInstructionId(id)
							.setEntryId(n).build());
					submitted((NewInstructionReq) req, id);
					return PBase.OpStatus.newBuilder().setStatus(OK).setData(id).build();
				}
				return super.answer(req);
			}
		};
		for (Message m : records) {
			book.keep(m);
		}
		gateway = new UapGateway(book);
		int port = gateway.start(0);
		rest = withRest ? RestServer.start(0, book.getMarket()) : null;
		int restPort;
		try (ServerSocket s = new ServerSocket(0)) {
			restPort = s.getLocalPort();
		}
		if (withRest) {
			pushes = MarketServer.start(book.getMarket(), 0, Long.MAX_VALUE / 2);
			front = FrontServer.start(0, pushes.getPort(), rest.getPort());
			rest.getBook().pushed = pushes::event; // as FrontServer's main wires them
			restPort = front.getPort();
		}
		System.setProperty("user.dir", conf(port, restPort).toString());
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		Platform.setImplicitExit(false);
		ctx = fx(Launcher::startWorkbench).getContext();
		fx(() -> {
			ContextInjectionFactory.make(LoginModel.class, ctx).login(book.get("username"), book.get("password"));
			return null;
		});
	}

	/**
	 * A new folder holding the program's conf/ (the shipped settings and log set-up), pointing at the
	 * gateway's port and the REST services' port.
	 */
	public static Path conf(int uapPort, int restPort) throws Exception {
		Path conf = Files.createDirectories(Files.createTempDirectory("tmx").resolve("conf"));
		for (String f : new String[] { "client.properties", "log4j2.xml", "user.properties" }) {
			try (InputStream in = WorkbenchFixture.class.getResourceAsStream("/conf/" + f)) {
				String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				Files.writeString(conf.resolve(f), s.replaceAll("uap.server.port=\\d+", "uap.server.port=" + uapPort)
						.replace("127.0.0.1:18080", "127.0.0.1:" + restPort));
			}
		}
		return conf.getParent();
	}

	/** A record of the given type from its fields in protobuf text format. */
	public static Message record(Message.Builder b, String text) throws Exception {
		TextFormat.merge(text, b);
		return b.build();
	}

	/** Runs on the JavaFX thread, as the screens do. */
	public static <T> T fx(Step<T> s) throws Throwable {
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				f.complete(s.run());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		return f.get(60, TimeUnit.SECONDS);
	}

	/** Waits (up to 30 s, as a loaded machine may take) for what a callback or push brings. */
	public static void waitFor(Step<Boolean> done) throws Throwable {
		for (int i = 0; i < 300 && !done.run(); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * The control pressed (on the JavaFX thread, not waiting for it), then OK in the confirmation it
	 * opens (up to 30 s), as the user does.
	 */
	public static void pressAndConfirm(Step<?> press) throws Throwable {
		Platform.runLater(() -> {
			try {
				press.run();
			} catch (Throwable t) {
				throw new IllegalStateException(t);
			}
		});
		Button[] ok = new Button[1];
		waitFor(() -> (ok[0] = fx(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
				.filter(DialogPane.class::isInstance).map(p -> (Button) ((DialogPane) p).lookupButton(ButtonType.OK))
				.filter(b -> b != null).findFirst().orElse(null))) != null);
		fx(() -> {
			ok[0].fire();
			return null;
		});
	}

	/** Ticks the fund account of the tree and its security accounts, as the account's check box does. */
	public static void choose(TreeItem<CcsAccountDistribution> root, String fundAccount) {
		root.getChildren().filtered(a -> a.getValue().getAcc().getExtAccntId().equals(fundAccount)).forEach(a -> {
			a.getValue().setSelected(true);
			a.getChildren().forEach(sec -> sec.getValue().setSelected(true));
		});
	}

	/**
	 * A basket panel's 选择证券账号 dialog (its tree made by create, on the JavaFX thread), shown with its
	 * chosen rows expanded; the check box cell of a row showing a chosen security account, that row then
	 * reused for the tree's first fund account or portfolio with rows under it, as scrolling reuses rows,
	 * and the security account then unticked (and ticked again). Gives whether the cell was disabled on
	 * the security account, whether it is on the fund account or portfolio, and whether the box it showed
	 * before kept its tick.
	 */
	@SuppressWarnings("unchecked")
	public List<Boolean> reuseAChosenSecurityAccountRow(DialogObj obj, Step<Void> create) throws Throwable {
		return fx(() -> {
			MxDialog dlg = ContextInjectionFactory.make(MObjFactory.class, ctx).create(DialogFactory.class).create(obj, "选择证券账号");
			create.run();
			TreeTableView<CcsAccountDistribution> tree = (TreeTableView<CcsAccountDistribution>) dlg.getDialogPane()
					.lookup(".tree-table-view");
			for (List<TreeItem<CcsAccountDistribution>> level = List.of(tree.getRoot()); !level.isEmpty();) {
				level.forEach(item -> item.setExpanded(true));
				level = level.stream().flatMap(item -> item.getChildren().stream()).filter(item -> item.getValue().isSelected())
						.collect(Collectors.toList());
			}
			dlg.show();
			dlg.getDialogPane().layout();
			TreeTableRow<CcsAccountDistribution> row = tree.lookupAll(".tree-table-row-cell").stream()
					.map(n -> (TreeTableRow<CcsAccountDistribution>) n)
					.filter(r -> r.getTreeItem() != null && r.getTreeItem().isLeaf() && r.getItem().isSelected()).findFirst().get();
			CcsAccountDistribution sec = row.getItem();
			TreeTableCell<?, ?> cell = (TreeTableCell<?, ?>) row.lookup(".tree-table-cell"); // the check box column's
			CheckBox before = (CheckBox) cell.getGraphic();
			boolean disabledThere = cell.isDisable();
			row.updateIndex(tree.getRow(tree.getRoot().getChildren().filtered(item -> !item.isLeaf()).get(0)));
			boolean disabledHere = cell.isDisable();
			sec.setSelected(false);
			List<Boolean> seen = List.of(disabledThere, disabledHere, before.isSelected());
			sec.setSelected(true); // ticked again, as the dialog's create left it
			dlg.setResult(ButtonType.CANCEL);
			dlg.close();
			return seen;
		});
	}

	/** The menu's function opened (its part id and name), once its view is loaded into its window. */
	@SuppressWarnings("unchecked")
	public <T extends MxPart> T open(String id, String name) throws Throwable {
		T part = fx(() -> {
			MEvent open = new MEvent();
			open.put("id", id);
			open.put(MxDict.PART_NAME, name);
			ctx.get(IUIService.class).navigate(open);
			return (T) ctx.get(EPartService.class).findPart(id).getObject();
		});
		for (int i = 0; i < 100 && fx(() -> part.getContent() == null || part.getContent().getScene() == null); i++) {
			Thread.sleep(100);
		}
		fx(() -> {
			part.getContent().applyCss(); // a control's children (a scroll pane's content) come with its skin
			return null;
		});
		return part;
	}

	/**
	 * Presses the 详情 button of the first row that the test accepts in the query part's table (its
	 * cell in the column colInsDetail, shown on the screen), as the user does, and gives the root of
	 * the dialog window that it opens (null if none opens); the dialog stays open until closed.
	 */
	public static Parent detail(MxPart part, String table, Predicate<Object> row) throws Throwable {
		int before = fx(() -> Window.getWindows().size());
		Button btn = null;
		for (int i = 0; i < 100 && btn == null; i++) {
			Thread.sleep(100);
			btn = fx(() -> {
				for (Node n : part.getContent().lookup("#" + table).lookupAll(".table-cell")) {
					TableCell<?, ?> c = (TableCell<?, ?>) n;
					Node g = c.getGraphic() instanceof Parent && !(c.getGraphic() instanceof Button)
							? ((Parent) c.getGraphic()).getChildrenUnmodifiable().stream().findFirst().orElse(null) : c.getGraphic();
					if ("colInsDetail".equals(c.getTableColumn().getId()) && g instanceof Button && c.getTableRow().getItem() != null
							&& row.test(c.getTableRow().getItem())) {
						return (Button) g;
					}
				}
				return null;
			});
		}
		Platform.runLater(btn::fire); // the dialog waits for the user inside
		for (int i = 0; i < 100 && fx(() -> Window.getWindows().size()) == before; i++) {
			Thread.sleep(100);
		}
		return fx(() -> Window.getWindows().size() == before ? null : Window.getWindows().get(before).getScene().getRoot());
	}

	/** Closes the dialog with its escape key. */
	public static void close(Parent dialog) throws Throwable {
		fx(() -> {
			dialog.lookup(".dialog-pane").fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
			return null;
		});
	}

	public <T extends Message> List<T> asked(Class<T> type) {
		return asked.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	/**
	 * The screens' messages noted in the list, and confirmed, instead of waiting for the user; a
	 * check that fails notes its message and fails.
	 */
	public void noteAlerts(List<String> shown) {
		ctx.set(MxAlert.class, new MxAlert() {
			@Override
			public boolean alert(AlertType type, String info) {
				shown.add(info);
				return true;
			}

			@Override // the check's message, shown with a title
			public boolean check(boolean ok, AlertType type, String info) {
				if (!ok) {
					shown.add(info);
				}
				return ok;
			}
		});
	}

	public void stop() {
		gateway.stop();
		if (rest != null) {
			rest.stop();
			try {
				front.stop();
				pushes.stop(1000);
			} catch (java.nio.channels.ClosedSelectorException closed) {
				// the push server's own thread closed its selector first, under load: it is stopped
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("user.dir", userDir);
	}
}
