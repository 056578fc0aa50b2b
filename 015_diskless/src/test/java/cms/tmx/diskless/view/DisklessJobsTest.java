/*
 * Drives the diskless screens end to end through a WorkbenchFixture. start seeds the fixture's
 * account records and narrows the account map. It replaces the alert and dialog services with
 * versions that record and confirm. It then opens the host part by navigating to its id. The tests
 * choose screens with digit keys through press, type orders through order, and read back both the
 * requests the fixture recorded and the rows the order table lists. Both tests share one host and
 * one shown list, and order clears that list before each submission.
 */
package cms.tmx.diskless.view;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.IUIService;
import cms.tmx.core.MEvent;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.define.MxDict;
import cms.tmx.diskless.ContentInterface;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.query.current.models.CcsAccountMap;

import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The diskless screens in the started program, signed in against the gateway stand-in (needs a
 * display, e.g. xvfb-run): the menu's function opens the full-screen host with its selection menu,
 * the digit keys bring in each screen; a buy and a sell typed into the trade screens go out as
 * orders and the order screen lists them; an order without a quantity is stopped with the screen's
 * message.
 */
class DisklessJobsTest {
	/** The messages the screens showed. */
	private static final List<String> shown = new CopyOnWriteArrayList<>();
	private static WorkbenchFixture wb;
	/**
	 * The host part found after navigation; press sends keys to it and reads its partMap.
	 */
	private static DiskLessModelPart host;
	/**
	 * The host's BorderPane, taken from the part's context; the chosen screen's content becomes
	 * its center.
	 */
	private static BorderPane pane;

	@BeforeAll
	static void start() throws Throwable {
		// the account A0001 with its fund account and a Shanghai and a Shenzhen security account
		wb = new WorkbenchFixture(
				record(PExtAccnt.ExtAccntDetails.newBuilder(), "party_id: 'D0001' product_id: 'PD1' ext_accnt {"
						+ " accnt_id: 'A0001' investor_id: 'I0001' broker_id: '99999' sec_exchange: 'XSHG' status: 1 }"),
				record(PAccount.ExtFundAccnt.newBuilder(), "ext_accnt_id: 'F0001' parent_accnt_id: 'A0001'"
						+ " market_grp: 'CCS' investor_id: 'I0001' broker_id: '99999' status: 1 risk_agreement: 1"),
				record(PAccount.ExtSecAccnt.newBuilder(), "ext_sec_accnt_id: 'S0001' investor_sec_id: 'S0001'"
						+ " ext_accnt_id: 'F0001' market: 'XSHG' market_grp: 'CCS' sub_market: 'A' investor_id: 'I0001'"),
				record(PAccount.ExtSecAccnt.newBuilder(), "ext_sec_accnt_id: 'S0002' investor_sec_id: 'S0002'"
						+ " ext_accnt_id: 'F0001' market: 'XSHE' market_grp: 'CCS' sub_market: 'A' investor_id: 'I0001'"));
		// the trade screens take an account of the post with both markets: here A0001 only
		ContextInjectionFactory.make(CcsAccountMap.class, wb.ctx).getAccountMap().keySet()
				.removeIf(f -> !f.getExtAccntId().equals("F0001"));
		// the screens' messages are noted and the order confirmation is accepted instead of waiting
		// for the user
		wb.ctx.set(MxAlert.class, new MxAlert() {
			@Override
			public boolean alert(AlertType type, String info) {
				shown.add(info);
				// Returning true makes every alert count as accepted.
				return true;
			}
		});
		wb.ctx.set(DialogFactory.class, new DialogFactory() {
			@Override
			public MxDialog create(DialogObj obj, String title) {
				return new MxDialog(obj) {
					@Override
					public ButtonType launch() {
						// Every dialog made through this factory returns OK from launch, whatever
						// it contains.
						return ButtonType.OK;
					}
				};
			}
		});
		// The same id is used to open the part and, afterwards, to find it in the part service.
		String id = "cms.tmx.diskless.part.disklessModelPart";
		// Navigation and the part lookup run inside fx, which hands back whatever the lambda
		// returns.
		MPart part = fx(() -> {
			MEvent open = new MEvent(); // the menu's function opened
			open.put("id", id);
			open.put(MxDict.PART_NAME, "无盘交易");
			wb.ctx.get(IUIService.class).navigate(open);
			return wb.ctx.get(EPartService.class).findPart(id);
		});
		// The part's object is cast to DiskLessModelPart so the tests can call selectCodeKeyPress
		// on it directly.
		host = (DiskLessModelPart) part.getObject();
		pane = part.getContext().get(BorderPane.class);
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	/** The screen that the key brings in, once it is shown in the host's pane. */
	@SuppressWarnings("unchecked")
	private static <T extends ContentInterface> T press(KeyCode key, Class<T> screen) throws Throwable {
		fx(() -> {
			// Calls the host's key handler directly with a synthetic key press instead of sending
			// it through the scene.
			host.selectCodeKeyPress(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false));
			return null;
		});
		// An empty fx round before the check gives work queued by the key handler a turn to run.
		fx(() -> null);
		// partMap is private, so reflection reads it. It maps each screen class to the instance
		// the host made, and the cast to T depends on that.
		Field f = DiskLessModelPart.class.getDeclaredField("partMap");
		f.setAccessible(true);
		T shownScreen = (T) ((Map<?, ?>) f.get(host)).get(screen);
		// assertSame shows that the key put this particular screen's content into the pane's
		// center, not just any screen's.
		assertSame(shownScreen.getContent(), fx(pane::getCenter));
		return shownScreen;
	}

	/** Types the order into the trade screen and presses Enter in the quantity field. */
	private static void order(DisklessTradePart screen, String code, String price, String qty) throws Throwable {
		Node root = screen.getContent();
		fx(() -> {
			// The code is looked up only in XSHG reference data, so the tests must use Shanghai
			// securities.
			screen.doChange(wb.ctx.get(IRefDataMng.class).getItem("XSHG", code), code);
			return null;
		});
		Thread.sleep(500); // the quote is queried in the background
		fx(() -> null);
		// Clearing the list after the quote has settled leaves only the messages that the
		// submission itself shows.
		shown.clear();
		fx(() -> {
			((Spinner<?>) root.lookup("#price")).getEditor().setText(price);
			TextField ordQty = (TextField) root.lookup("#ordQty");
			ordQty.setText(qty);
			// Enter in the quantity field (its own handler: the field's skin keeps Enter for itself)
			ordQty.getOnKeyPressed().handle(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
	}

	@Test
	void aBuyAndASellOfTheTradeScreensAreListedByTheOrderScreen() throws Throwable {
		assertNotNull(fx(pane::getCenter)); // the selection menu
		order(press(KeyCode.DIGIT1, DisklessTradeBuyPart.class), "600000", "7.50", "1000");
		// The list holds exactly this submission's message, because order cleared it before
		// typing.
		assertEquals(List.of("提交成功1笔 失败0笔"), shown);
		order(press(KeyCode.DIGIT2, DisklessTradeSellPart.class), "600000", "7.60", "300");
		assertEquals(List.of("提交成功1笔 失败0笔"), shown);

		// The fixture recorded both orders in the order they were sent: the buy from key 1 first,
		// then the sell from key 2.
		List<PMessage.NewOrderSingle> sent = wb.asked(PMessage.NewOrderSingle.class);
		assertEquals(2, sent.size());
		// S0001 is F0001's XSHG security account, which matches the Shanghai code being ordered.
		assertEquals("S0001", sent.get(0).getExtSecAccntId());
		// The buy screen sends side 49 and the sell screen sends side 50.
		assertEquals(49, sent.get(0).getSideValue());
		assertEquals(50, sent.get(1).getSideValue());

		DisklessOrderPart orders = press(KeyCode.DIGIT4, DisklessOrderPart.class);
		@SuppressWarnings("unchecked")
		TableView<CcsOrder> table = (TableView<CcsOrder>) orders.getContent().lookup("#tableOrder");
		fx(() -> {
			orders.refresh();
			return null;
		});
		// Rows arrive after refresh at some later point, so this polls every 100 ms for up to 60
		// tries, six seconds in all. The assertions below report any rows still missing.
		for (int i = 0; i < 60 && fx(() -> table.getItems().size()) < 2; i++) {
			Thread.sleep(100);
		}
		List<CcsOrder> rows = fx(() -> List.copyOf(table.getItems()));
		assertEquals(2, rows.size());
		// A buy of 1000 plus a sell of 300 gives 1300, whatever order the rows come in.
		assertEquals(1300, rows.stream().mapToInt(CcsOrder::getOrderQty).sum());
		// the other screens of the menu come in as well
		press(KeyCode.DIGIT3, DisklessUnfinishedOrderPart.class);
		press(KeyCode.DIGIT5, DisklessPositionPart.class);
		press(KeyCode.DIGIT6, DisklessDealPart.class);
	}

	@Test
	void anOrderWithoutQuantityIsStoppedWithTheScreensMessage() throws Throwable {
		// asked is shared with the other test, whose order of running is not fixed, so it is
		// cleared to count only this test's orders.
		wb.asked.clear();
		order(press(KeyCode.DIGIT1, DisklessTradeBuyPart.class), "600000", "7.50", "");
		assertEquals(List.of("无效数量"), shown);
		// No NewOrderSingle was sent, so the empty quantity stopped the order before it was sent.
		assertEquals(List.of(), wb.asked(PMessage.NewOrderSingle.class));
	}
}
