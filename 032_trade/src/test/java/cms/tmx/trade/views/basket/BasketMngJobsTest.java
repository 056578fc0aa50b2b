/*
 * Drives the basket part through its controls in the order a user would: import with no basket
 * chosen, a new basket, one security added, export before saving, then save. Every alert the part
 * shows goes into one list, so each assertion checks the whole alert sequence so far. The saved
 * request is read back from the requests the workbench recorded.
 */
package cms.tmx.trade.views.basket;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.datatype.message.PBasketService.UpdateBasketSecListReq;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.instructions.WorkbenchFixture;

import cmx.tmx.data.IRefDataMng;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

/**
 * 篮子管理 on the seed as run.sh starts it (needs a display, e.g. xvfb-run), through its own buttons:
 * impBaskt asks for a basket while none is chosen, expBaskt for a save while the chosen one has
 * unsaved securities, and btnSave saves them.
 */
class BasketMngJobsTest {
	@Test
	@SuppressWarnings("unchecked")
	void theImportExportAndSaveButtonsOfABasketDoTheirWork() throws Throwable {
		WorkbenchFixture wb = new WorkbenchFixture();
		try {
			List<String> shown = new CopyOnWriteArrayList<>();
			// The list is copy-on-write because alerts may be added from a thread other than the
			// test's while the test reads it.
			wb.noteAlerts(shown);
			BasketMngPart part = wb.open("cms.tmx.trade.part.BasketMngPart", "篮子管理");
			Node view = fx(part::getContent);
			fx(() -> {
				((Button) view.lookup("#impBaskt")).fire();
				return null;
			});
			// Only one alert so far: import with nothing chosen is refused before anything is
			// read.
			assertEquals(List.of("请选择篮子"), shown);

			// a new basket, chosen once its (empty) securities are read, and 600000 added to it
			fx(() -> {
				part.newBasket();
				return null;
			});
			Label name = (Label) view.lookup("#labSelectedBskName");
			// The new basket is chosen only after its securities are read, so the test waits for
			// its name instead of asserting at once.
			waitFor(() -> fx(() -> "自定义篮子1".equals(name.getText())));
			TextField code = (TextField) view.lookup("#txtCode");
			IRefDataMng refs = wb.ctx.get(IRefDataMng.class);
			// The security must be in the reference data before it can be set on the field, or the
			// entered code would resolve to nothing.
			waitFor(() -> refs.getItem("XSHG", "600000") != null);
			fx(() -> { // the code typed and chosen from the suggestions, then entered
				code.setText("600000");
				code.setUserData(refs.getItem("XSHG", "600000"));
				code.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
				return null;
			});
			// The alerts gathered so far serve as the failure message, so a refused add shows why.
			assertEquals(List.of("600000 浦发银行"), fx(() -> ((TableView<BasketItem>) view.lookup("#tableSecurity")).getItems().stream()
					.map(i -> i.getSecurityId() + " " + i.getSecurityName()).collect(Collectors.toList())), shown::toString);
			fx(() -> {
				((Button) view.lookup("#expBaskt")).fire();
				return null;
			});
			// Export on a basket with unsaved securities adds a second alert and keeps the first.
			assertEquals(List.of("请选择篮子", "请先保存篮子"), shown);

			Button save = (Button) view.lookup("#btnSave");
			fx(() -> {
				save.fire();
				return null;
			});
			// The save request is sent asynchronously, so the test waits until at least one has
			// been recorded.
			waitFor(() -> !wb.asked(UpdateBasketSecListReq.class).isEmpty());
			assertEquals(List.of("600000 XSHG 100"), wb.asked(UpdateBasketSecListReq.class).get(0).getSecurityList().stream()
					.map(s -> s.getSecurityId() + " " + s.getMarket() + " " + s.getSampleQty()).collect(Collectors.toList()));
			// With nothing left unsaved, the save button ends up disabled.
			assertTrue(fx(save::isDisabled));
		} finally {
			// Stopped in finally so the workbench shuts down even when an assertion fails.
			wb.stop();
		}
	}
}
