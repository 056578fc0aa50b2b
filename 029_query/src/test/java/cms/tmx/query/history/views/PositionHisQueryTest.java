/*
 * Opens the position history screen and waits for its position table to appear once the tab skin
 * is built. It then polls until rows have loaded and the count label is no longer "0". The count
 * must match the rows, and four total labels must match sums computed from the rows in the same
 * format. Finally the client log must not contain the net-value lookup failure message.
 */
package cms.tmx.query.history.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.utils.StringUtils;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/** 历史持仓查询 in the started program (one workbench a JVM: a class of its own). */
class PositionHisQueryTest {
	/**
	 * Opened, it lists the seeded position of the user's accounts, counts it as listed, totals its rows
	 * (quantity, available, market value, yesterday's market value), and looks up the accounts' net
	 * values (查询净值) for it without failing.
	 */
	@Test
	void theListedPositionsAreCountedAndTheirNetValuesLookedUp() throws Throwable {
		WorkbenchFixture wb = new WorkbenchFixture(true);
		try {
			PositionHisQueryPart part = wb.open("cms.tmx.query.part.PositionHisQueryPart", "历史持仓查询");
			Node root = fx(part::getContent);
			// the tabs' tables are in the tree once the shown TabPane has made its skin
			WorkbenchFixture.waitFor(() -> fx(() -> root.lookup("#ccsTablePosition")) != null);
			TableView<?> table = (TableView<?>) root.lookup("#ccsTablePosition");
			Label count = (Label) root.lookup("#ccsTotalCount");
			// The polling lasts at most 300 rounds of 100 ms (about 30 seconds) and then ends
			// quietly, leaving the assertions to report the failure.
			for (int i = 0; i < 300 && fx(() -> table.getItems().isEmpty() || "0".equals(count.getText())); i++) {
				Thread.sleep(100); // the query runs in the background once the accounts have loaded
			}
			// The count label must show the row count as plain text, e.g. "5" for five rows.
			assertEquals(String.valueOf(fx(() -> table.getItems().size())), fx(count::getText));
			List<ToDoubleFunction<CcsPosition>> columns = List.of(CcsPosition::getTotalVol, CcsPosition::getAvail,
					CcsPosition::getCapitalization, CcsPosition::getPreCapitalization);
			// Each column is summed as a double, scaled to three places with rounding mode 4 (half
			// up, so 0.0005 becomes 0.001), and grouped by StringUtils.toThousands with three
			// decimals, as the labels are expected to show them.
			List<String> sums = fx(() -> columns.stream().map(c -> StringUtils.toThousands(BigDecimal.valueOf(table.getItems().stream()
					.map(CcsPosition.class::cast).mapToDouble(c).sum()).setScale(3, 4), 3)).collect(Collectors.toList()));
			// The labels are read inside a Step so that each poll rereads them.
			WorkbenchFixture.Step<List<String>> totals = () -> fx(() -> Stream.of("#labelTotal", "#labelAvail", "#labelCapital", "#labelPreCatital")
					.map(id -> ((Label) root.lookup(id)).getText()).collect(Collectors.toList()));
			// The labels are set only after the query's answer is read, so they are polled until
			// they match.
			WorkbenchFixture.waitFor(() -> sums.equals(totals.run())); // set once the query's answer is read
			assertEquals(sums, totals.run());
			// the net values are looked up before the rows are shown
			assertFalse(Files.readString(Paths.get(System.getProperty("user.dir"), "log", "client.log")).contains("查询净值失败"),
					"查询净值失败 logged");
		} finally {
			wb.stop();
		}
	}
}
