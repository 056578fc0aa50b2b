/*
 * Places a day's three orders, then opens the creator history screens for orders and deals and
 * polls each table until it holds three and two rows. The day's creator order and deal pages are
 * checked for the same counts, the deal page after an explicit refresh. Finally the order screen
 * is queried again with its sell box unticked. The field helper reads private controls by
 * reflection, falling back to the shared HisQueryPart base class.
 */
package cms.tmx.query.history.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.query.current.views.CcsDealCreaterPagePart;

import java.lang.reflect.Field;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/**
 * 创建人历史委托 and 创建人历史成交 in the started program: after a day's orders on A0005 (a buy and a
 * sell that cross the seeded quote and fill, a buy that stays open), each screen lists them as it
 * opens (its market and side boxes ticked); 委托's sell box unticked and 查询 pressed again keeps the
 * buys alone. The day's creator screens list them too.
 */
class CreaterHisQueryTest {
	@Test
	void theCreatorHistoriesListTodaysOrdersAndDealsAndFilterBySide() throws Throwable {
		WorkbenchFixture wb = new WorkbenchFixture();
		try {
			// Three orders are placed, two of which fill, which is where the expected counts of 3
			// orders and 2 deals come from.
			OrderHisExportTest.placeDaysOrders(wb);
			OrderHisCreaterQueryPart orders = wb.open("cms.tmx.query.part.OrderHisCreaterQueryPart", "创建人历史委托");
			@SuppressWarnings("unchecked")
			TableView<CcsOrder> orderRows = (TableView<CcsOrder>) field(orders, "ccsTableOrder");
			// The table fills in the background after the screen opens, so its size is polled on
			// the FX thread before the assertion.
			waitFor(() -> fx(() -> orderRows.getItems().size() == 3));
			assertEquals(3, fx(() -> orderRows.getItems().size()));

			DealHisCreaterQueryPart deals = wb.open("cms.tmx.query.part.DealHisCreaterQueryPart", "创建人历史成交");
			TableView<?> dealRows = (TableView<?>) field(deals, "ccsTableDeal");
			waitFor(() -> fx(() -> dealRows.getItems().size() == 2));
			assertEquals(2, fx(() -> dealRows.getItems().size()));

			// the day's creator screens (创建人委托查询; 创建人成交查询 after its refresh) list them too
			TableView<?> today = (TableView<?>) field(wb.open("cms.tmx.query.part.CcsOrderPageCreaterPart", "创建人委托查询"), "tableOrder");
			CcsDealCreaterPagePart dealsToday = wb.open("cms.tmx.query.part.CcsDealCreaterPagePart", "创建人成交查询");
			TableView<?> todayDeals = (TableView<?>) field(dealsToday, "tableDeal");
			// The deal page is refreshed explicitly on the FX thread before its rows are waited
			// for.
			fx(() -> {
				dealsToday.refresh();
				return null;
			});
			waitFor(() -> fx(() -> today.getItems().size() == 3 && todayDeals.getItems().size() == 2));
			assertEquals(List.of(3, 2), fx(() -> List.of(today.getItems().size(), todayDeals.getItems().size())));

			// Unticking cbSell and firing btnSearch reruns the query without sells.
			fx(() -> {
				((CheckBox) field(orders, "cbSell")).setSelected(false);
				((Button) field(orders, "btnSearch")).fire();
				return null;
			});
			waitFor(() -> fx(() -> orderRows.getItems().size() == 2));
			// Both remaining rows must carry the raw side "49", the side code the two
			// open-or-filled buys were placed with.
			assertEquals(List.of("49", "49"), fx(() -> orderRows.getItems().stream().map(r -> r.getSide().getRaw()).toList()));
		} finally {
			wb.stop();
		}
	}

	/** The part's field of that name, declared by its class or by HisQueryPart. */
	private static Object field(Object part, String name) throws Exception {
		Field f;
		try {
			// getDeclaredField sees only the class's own fields, so controls inherited from
			// HisQueryPart are looked up there instead; if neither class has the name,
			// NoSuchFieldException propagates.
			f = part.getClass().getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			f = HisQueryPart.class.getDeclaredField(name);
		}
		f.setAccessible(true);
		return f.get(part);
	}
}
