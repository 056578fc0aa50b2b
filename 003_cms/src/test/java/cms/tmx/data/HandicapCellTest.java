/*
 * Subscribes XSHG 600000 through MarketDataMngImpl, shows the bid levels of its market item in a
 * two-column JavaFX table, and checks the first row against the market book at tick 0. The JavaFX
 * toolkit is started once per JVM, and every use of the table runs on the FX thread through onFx.
 * Because the depth arrives asynchronously after dye, the test polls the first row's count cell
 * before asserting.
 */
package cms.tmx.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.data.impl.MarketDataMngImpl;
import cms.tmx.data.impl.RefDataMngImpl;
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.data.utils.PriceCell;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;

import cmx.tmx.data.IRefDataMng;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.market.MarketBook;

/**
 * The trade screens' bid table: a market item made and dyed as the screens do
 * (MarketDataMngImpl.createItem, dye), shown with PriceCell and HandicapCountCell.
 */
class HandicapCellTest {
	@TempDir
	Path dir;
	private DataFixture f;

	@BeforeAll
	static void fx() {
		try {
			// The toolkit can be started only once per JVM, so a call made after another test
			// class has started it lands in the catch below.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
	}

	@BeforeEach
	void start() throws Exception {
		f = new DataFixture(dir);
	}

	@AfterEach
	void stop() {
		f.stop();
	}

	private static <T> T onFx(Callable<T> call) throws Exception {
		// Waits at most 30 seconds; an exception thrown on the FX thread comes back wrapped in an
		// ExecutionException.
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	/** The text of the cell of that class in the first row. */
	private static String firstRow(TableView<HandicapInfo> table, Class<?> type) throws Exception {
		return onFx(() -> {
			// Without a CSS pass and a layout the table has not created its cells yet, so
			// lookupAll would find none.
			table.applyCss();
			table.layout();
			for (Node n : table.lookupAll(".table-cell")) {
				// Index 0 is the first row; the method returns null when no cell of that class is
				// showing it.
				if (type.isInstance(n) && ((TableCell<?, ?>) n).getIndex() == 0) {
					return ((TableCell<?, ?>) n).getText();
				}
			}
			return null;
		});
	}

	@Test
	void bidCellsShowTheSubscribedDepthInLots() throws Exception {
		RefDataMngImpl refMng = f.make(RefDataMngImpl.class);
		// The reference data must be loaded before getItem can find 600000.
		assertTrue(refMng.loadRefData(IRefDataMng.REQ_TYPE_ALL, "CCS", "", ""));
		MarketDataMngImpl mktMng = f.make(MarketDataMngImpl.class);
		RefItem ref = refMng.getItem("XSHG", "600000");
		MarketBook.Security s = f.market.find("XSHG", "600000");

		MarketItem item = mktMng.createItem(10);
		item.setRefItem(ref);
		mktMng.dye(item);
		TableView<HandicapInfo> table = onFx(() -> {
			TableColumn<HandicapInfo, String> price = new TableColumn<>();
			price.setCellFactory(c -> new PriceCell<>(item));
			price.setCellValueFactory(c -> c.getValue().priceStrProperty());
			TableColumn<HandicapInfo, Number> count = new TableColumn<>();
			count.setCellFactory(c -> new HandicapCountCell<>(item));
			count.setCellValueFactory(c -> c.getValue().countProperty());
			TableView<HandicapInfo> t = new TableView<>(item.getListBuyHandicap());
			t.getColumns().add(price);
			t.getColumns().add(count);
			// The table needs a scene before CSS and layout can create its cells.
			new Scene(t, 400, 300);
			return t;
		});

		// The expected count is the book's level-0 depth at tick 0 divided by the security's buy
		// unit, so the cell must show lots and not shares.
		String lots = String.valueOf(f.market.depthSize(s, 0, 0) / s.buyUnit);
		// Polls for up to 100 × 100 ms = 10 seconds while the subscription reply fills the item.
		for (int i = 0; i < 100 && !lots.equals(firstRow(table, HandicapCountCell.class)); i++) {
			Thread.sleep(100);
		}
		assertEquals(lots, firstRow(table, HandicapCountCell.class));
		// The price is expected as the book's best bid at tick 0, formatted with two decimals.
		assertEquals(String.format("%.2f", f.market.depthPx(s, 0, MarketBook.BUY, 0)), firstRow(table, PriceCell.class));
	}
}
