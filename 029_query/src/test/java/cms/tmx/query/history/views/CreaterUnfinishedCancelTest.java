/*
 * Places the day's orders twice so that two orders stay open, and opens the creator
 * unfinished-order screen. It refreshes the screen and unticks price summing so that single orders
 * are listed. It then cancels the ticked row with 撤单 and the rest with 全部撤单, confirming each
 * dialog, and checks the cancel requests the fixture recorded and the messages shown. All UI work
 * runs through fx, and the test waits on the table size after each step.
 */
package cms.tmx.query.history.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.pressAndConfirm;
import static cms.tmx.instructions.WorkbenchFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.datatype.message.PMessage.OrderCancelRequest;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.instructions.WorkbenchFixture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/**
 * 创建人未完成委托 in the started program, after a day's orders on A0005 placed twice (two buys stay
 * open): with 按价格汇总 unticked it lists the two; 撤单 cancels the ticked one and 全部撤单 the other,
 * each once confirmed in its 撤单确认 dialog, and the list empties (the screen's messages noted).
 */
class CreaterUnfinishedCancelTest {
	@Test
	void theTickedOrderThenTheRestAreCancelled() throws Throwable {
		WorkbenchFixture wb = new WorkbenchFixture();
		// CopyOnWriteArrayList lets entries be appended from another thread while this thread
		// compares the list at the end.
		List<String> shown = new CopyOnWriteArrayList<>();
		wb.noteAlerts(shown);
		try {
			// Each call leaves one buy open and fills the other two, so two calls give exactly two
			// unfinished rows.
			OrderHisExportTest.placeDaysOrders(wb);
			OrderHisExportTest.placeDaysOrders(wb);
			ScrollPane pane = (ScrollPane) wb.open("cms.tmx.instructions.part.regular.ccsunfinishedorder.creater.query.zy", "创建人未完成委托")
					.getContent();
			Parent view = (Parent) pane.getContent();
			// its refresh, as the user presses it where the list stays empty: the screen drops the answer of the query that its
			// loading sent where it comes before the view is loaded (CcsUnfinishedOrderCreaterPart.lstnModel, MxPart.isVisible)
			fx(() -> {
				// The refresh button is found by its text among all .button nodes; get() throws if
				// none matches.
				view.lookupAll(".button").stream().map(ButtonBase.class::cast).filter(b -> "refresh".equals(b.getText())).findFirst().get().fire();
				return null;
			});
			// Firing a check box toggles it, turning price summing off so that each order gets its
			// own row.
			fx(() -> press(view, "#cbSumByPrice"));
			@SuppressWarnings("unchecked")
			TableView<CcsOrder> rows = (TableView<CcsOrder>) view.lookup("#tableUnOrder");
			waitFor(() -> fx(() -> rows.getItems().size() == 2));
			// The ids are taken in list order before anything is cancelled, so the recorded
			// requests can be compared in the same order.
			List<String> ids = fx(() -> rows.getItems().stream().map(CcsOrder::getOrderId).toList());

			fx(() -> {
				rows.getItems().get(0).setSelected(true); // its box ticked
				return null;
			});
			// pressAndConfirm presses the button and answers the 撤单确认 dialog.
			pressAndConfirm(() -> press(view, "#btnOrderCancel"));
			waitFor(() -> fx(() -> rows.getItems().size() == 1));
			pressAndConfirm(() -> press(view, "#btnAllOrderCancel"));
			waitFor(() -> fx(() -> rows.getItems().isEmpty()));
			// Row 0 is cancelled first through 撤单 and the other row through 全部撤单, so the requests
			// must name the ids in exactly this order.
			assertEquals(ids, wb.asked(OrderCancelRequest.class).stream().map(OrderCancelRequest::getOrderId).toList());
			// Each cancel submits one order, so each message reports one success and no failures.
			assertEquals(List.of("撤单提交成功：1笔\n失败：0笔", "撤单提交成功：1笔\n失败：0笔"), shown);
		} finally {
			wb.stop();
		}
	}

	/** The button (or check box) of that id pressed. */
	private static Object press(Parent view, String id) {
		((ButtonBase) view.lookup(id)).fire();
		// Returns null so that it can serve as a value-returning lambda for fx and
		// pressAndConfirm.
		return null;
	}
}
