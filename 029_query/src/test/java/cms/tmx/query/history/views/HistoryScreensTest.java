/*
 * Opens the order and deal history screens and checks that each of their spot, futures and block
 * export menu items has an action handler. It then opens the OTC transfer screen beside them,
 * checks that its table has a placeholder, and runs its query. Alerts and uncaught exceptions from
 * any thread are gathered into one list, which must stay empty.
 */
package cms.tmx.query.history.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cms.tmx.instructions.WorkbenchFixture;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/** The history query screens in the started program (one workbench a JVM: a class of its own). */
class HistoryScreensTest {
	/**
	 * 历史委托查询 and 历史成交查询 start each export (spot, futures, block) from their ▾ menu's item
	 * (the file is the user's choice in the save dialog); and 场外转账查询, opened while they are open,
	 * sets up its table (the page sizes they share are sorted on the FX thread) and queries.
	 */
	@Test
	void theExportsStartFromTheMenuAndTheTransferQueryOpensBesideThem() throws Throwable {
		WorkbenchFixture wb = new WorkbenchFixture(true);
		try {
			List<String> shown = new ArrayList<>();
			wb.noteAlerts(shown);
			// what the screens throw (on the program's threads, to the handler the program installs)
			Thread.UncaughtExceptionHandler logged = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
				shown.add(e.toString());
				logged.uncaughtException(t, e);
			});
			for (String[] screen : new String[][] { { "cms.tmx.query.part.OrderHisQueryPart", "历史委托查询" },
					{ "cms.tmx.query.part.DealHisQueryPart", "历史成交查询" } }) {
				Object part = wb.open(screen[0], screen[1]);
				for (String item : new String[] { "ccs", "ctp", "block" }) {
					// The field names ccsExcel, ctpExcel and blockExcel are built by
					// concatenation; only the presence of a handler is checked, since running it
					// would open the save dialog.
					Field f = part.getClass().getDeclaredField(item + "Excel");
					f.setAccessible(true);
					assertNotNull(((MenuItem) f.get(part)).getOnAction(), screen[1] + " " + item);
				}
			}
			OtcTransferQueryPart transfers = wb.open("cms.tmx.query.part.OtcTransferQueryPart", "场外转账查询");
			Field table = OtcTransferQueryPart.class.getDeclaredField("tablePosi");
			table.setAccessible(true);
			// The table is read on the FX thread, where the screen sets it up.
			assertNotNull(fx(() -> ((TableView<?>) table.get(transfers)).getPlaceholder()));
			Method query = OtcTransferQueryPart.class.getDeclaredMethod("query");
			query.setAccessible(true);
			fx(() -> query.invoke(transfers)); // its 查询 button
			// The fixed two-second pause is the window in which exceptions from the background
			// query can reach shown.
			Thread.sleep(2000); // the query runs in the background
			// shown holds alerts and uncaught exceptions alike, so an empty list means neither
			// occurred.
			assertEquals(List.of(), shown);
		} finally {
			wb.stop();
		}
	}
}
