package cms.tmx.query.history.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cms.tmx.instructions.WorkbenchFixture;

import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/** 历史持仓查询 in the started program (one workbench a JVM: a class of its own). */
class PositionHisQueryTest {
	/**
	 * Opened, it lists the seeded position of the user's accounts, counts it as listed, and looks up
	 * the accounts' net values (查询净值) for it without failing.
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
			for (int i = 0; i < 300 && fx(() -> table.getItems().isEmpty() || "0".equals(count.getText())); i++) {
				Thread.sleep(100); // the query runs in the background once the accounts have loaded
			}
			assertEquals(String.valueOf(fx(() -> table.getItems().size())), fx(count::getText));
			// the net values are looked up before the rows are shown
			assertFalse(Files.readString(Paths.get(System.getProperty("user.dir"), "log", "client.log")).contains("查询净值失败"),
					"查询净值失败 logged");
		} finally {
			wb.stop();
		}
	}
}
