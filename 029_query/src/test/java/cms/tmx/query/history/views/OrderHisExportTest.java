/*
 * Places a day's orders, queries today's range on the order history screen, and writes the export
 * with ExcelUtils.writeExcel using the part's table, reactMap and the full result list from the
 * history service for the part's pageCcs. It reads the sheet back with POI and compares it, line
 * by line, with the header and cell text of the table's non-numeric columns. It then places one
 * more order on another account and requeries with only that account ticked. placeDaysOrders and
 * place are shared with the creator-screen tests in this package.
 */
package cms.tmx.query.history.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.query.current.mng.QueryJobsTest;
import cms.tmx.query.history.ICcsOrderHisService;
import cms.tmx.trade.entrust.CcsEntrustFactory;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 历史委托查询's export in the started program: after a day's orders on A0005 (two that cross the
 * seeded quote and fill, one that stays open), today's range is queried and the spot export writes
 * what the table shows: its columns' headers, and row by row the text of each of its text columns
 * (code, name, side, state, user, date, time ...). The file is written as the export's task writes
 * it once a file is chosen (the save dialog is the user's). With one account ticked, only its orders are listed.
 */
class OrderHisExportTest {
	@Test
	void theExportWritesTheRowsTheTableShows(@TempDir Path dir) throws Throwable {
		WorkbenchFixture wb = new WorkbenchFixture();
		try {
			placeDaysOrders(wb);
			OrderHisQueryPart part = wb.open("cms.tmx.query.part.OrderHisQueryPart", "历史委托查询");
			// An empty account name ticks every account, as the screen opens.
			TableView<CcsOrder> table = today(part, "");
			assertEquals(3, fx(() -> table.getItems().size()));

			File file = dir.resolve("orders.xls").toFile();
			@SuppressWarnings("unchecked")
			Map<String, String> reactMap = (Map<String, String>) field(part, "reactMap");
			List<CcsOrder> all = wb.ctx.get(ICcsOrderHisService.class).getAllCcsData(part.pageCcs).getDataList();
			ExcelUtils.writeExcel(table, all, reactMap, file);

			List<String> shown = fx(() -> {
				List<String> rows = new ArrayList<>();
				// Starting at -1 puts the header line first, matching the sheet's first row.
				for (int i = -1; i < table.getItems().size(); i++) {
					rows.add(textColumns(table, i));
				}
				return rows;
			});
			List<String> written = new ArrayList<>();
			try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(file))) {
				// The sheet's row 0 is the header, so getRowNum() - 1 maps sheet rows to table
				// rows, and the header becomes -1.
				for (Row r : book.getSheetAt(0)) {
					StringBuilder line = new StringBuilder();
					for (int j = 0; j < table.getColumns().size(); j++) {
						// Only text columns are compared, since numbers are formatted by the
						// table's cells and the sheet in their own ways.
						if (isText(table, j, r.getRowNum() - 1)) {
							// DataFormatter returns the cell as displayed text; it is trimmed and
							// joined with '|' exactly as textColumns does.
							line.append(new DataFormatter().formatCellValue(r.getCell(j)).trim()).append('|');
						}
					}
					written.add(line.toString());
				}
			}
			// Equal lists mean the same number of rows and the same text in every text column, in
			// the same order.
			assertEquals(shown, written);

			// with one account ticked (880072, whose fund account 880072_CNY has an order too), only its orders
			place(wb, "880072_CNY", 49, 6.75, 100);
			TableView<CcsOrder> one = today(part, "A0072");
			assertEquals(List.of("880072_CNY"), fx(() -> one.getItems().stream().map(CcsOrder::getExtAccntId).collect(Collectors.toList())));
		} finally {
			wb.stop();
		}
	}

	/** Today's orders as 查询 lists them, of the account ticked alone in the account box (all, as it opens, for ""). */
	@SuppressWarnings("unchecked")
	private static TableView<CcsOrder> today(OrderHisQueryPart part, String account) throws Throwable {
		return fx(() -> {
			// Both ends of the range are today, so only the orders just placed are queried.
			part.beginDateText.setValue(LocalDate.now());
			part.endDateText.setValue(LocalDate.now());
			// With an empty name every item is ticked; otherwise only the item whose id equals the
			// name, e.g. "A0072".
			part.ccmbAccnt.getItems().forEach(a -> a.setSelected(account.isEmpty() || account.equals(a.getId())));
			// btnSearch is declared in HisQueryPart, so it is looked up there rather than on
			// OrderHisQueryPart.
			Field search = HisQueryPart.class.getDeclaredField("btnSearch");
			search.setAccessible(true);
			((Button) search.get(part)).fire(); // 查询
			return (TableView<CcsOrder>) field(part, "ccsTableOrder");
		});
	}

	/** The header (row -1) or the row's text of the table's text columns, as the cells show them. */
	private static String textColumns(TableView<CcsOrder> table, int row) {
		StringBuilder line = new StringBuilder();
		for (int j = 0; j < table.getColumns().size(); j++) {
			if (isText(table, j, row)) {
				TableColumn<CcsOrder, ?> c = table.getColumns().get(j);
				// For row -1 this takes the header text, otherwise the cell's value; null becomes
				// "" to match an empty cell in the sheet.
				Object v = row < 0 ? c.getText() : c.getCellObservableValue(row).getValue();
				line.append(v == null ? "" : v.toString().trim()).append('|');
			}
		}
		return line.toString();
	}

	/** Columns of text (strings and dictionary values) only: the numbers are formatted by their cells. */
	private static boolean isText(TableView<CcsOrder> table, int col, int row) {
		// The kind of each column is judged by its value in the given row, with -1 clamped to row
		// 0, so the header keeps the same columns as the first row.
		Object v = table.getColumns().get(col).getCellObservableValue(Math.max(row, 0)).getValue();
		return !(v instanceof Number);
	}

	/** A day's orders on A0005's 880005 (600000): a buy and a sell that cross the seeded quote and fill, a buy that stays open. */
	static void placeDaysOrders(WorkbenchFixture wb) throws Throwable {
		// Each triple is {side, price, quantity}, cast to int and long for place.
		for (double[] o : new double[][] { { 49, 8.25, 1000 }, { 50, 6.75, 500 }, { 49, 6.75, 500 } }) {
			place(wb, "880005_CNY", (int) o[0], o[1], (long) o[2]);
		}
	}

	/** A limit order of 600000 on the fund account's Shanghai account, as the trade panel's entrust submits it. */
	private static void place(WorkbenchFixture wb, String fund, int side, double price, long qty) throws Throwable {
		// The entrust factory is made through the workbench's context so that it is injected with
		// the started program's services, and the Shanghai account is resolved from the fixture's
		// book.
		QueryJobsTest.place(ContextInjectionFactory.make(CcsEntrustFactory.class, wb.ctx), fund, QueryJobsTest.shanghaiAccount(wb.book, fund), "600000", side, price, qty);
	}

	private static Object field(Object part, String name) throws Exception {
		// Only fields declared by OrderHisQueryPart itself are found here; inherited controls such
		// as btnSearch are fetched separately.
		Field f = OrderHisQueryPart.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(part);
	}
}
