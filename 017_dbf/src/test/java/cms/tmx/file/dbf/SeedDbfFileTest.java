/*
 * Runs the DBF models end to end on the seeded account after seedAccounts signs in, with the
 * market book filling crossing orders. The monitor test starts DocOrderParamSetModel on a request
 * folder, appends three rows and reads the deal and status files in the response folder. The scan
 * test keeps hasSub false and checks that only the scan response folder is written. Both tests
 * share one fixture and the core event's folder settings, and hasSub, which is static, is reset in
 * stop. The files are read while still being written, so every check polls rows until its row
 * count is reached.
 */
package cms.tmx.file.dbf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.control.FxTest;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.dbf.entity.DocOrderParamSet;
import cms.tmx.file.dbf.model.DocOrderParamSetModel;
import cms.tmx.file.dbf.model.ScanFileOrderParamSetModel;
import cms.tmx.file.dbf.utils.FileHander;

import com.linuxense.javadbf.DBFException;
import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFRow;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DBF文件监控 on the seeded account as run.sh starts it (A0005: fund account 880005, holders
 * A000000005 and 0000000005) and the seeded market: the two orders of a file that cross the quote
 * fill, and their states and deals are written to orderstatus.dbf and deal.dbf of the answer folder;
 * the row of a holder the user doesn't have gets the part's message. DBF扫单's orders report to the
 * scan's answer folder, with the monitor stopped.
 */
class SeedDbfFileTest {
	@TempDir
	static Path dir;
	static FileOrderFixture fo;

	@BeforeAll
	static void start() throws Throwable {
		fo = new FileOrderFixture(dir);
		fo.seedAccounts();
	}

	@AfterAll
	static void stop() {
		FileHander.getHasSub().set(false);
		fo.fx.stop();
	}

	/**
	 * The rows of a DBF file as "column=value" texts of the named columns. A file that the handler is
	 * still writing ends early: it gives the rows complete so far.
	 */
	private static List<String> rows(File file, String... columns) throws Exception {
		// Gives an empty list for a missing file, so a poll can start before the handler makes the
		// file. Each row becomes its named columns as c=v joined by spaces, e.g. "client_id=d1
		// ord_status=48", with values trimmed of DBF padding.
		List<String> rows = new ArrayList<>();
		if (!file.exists()) {
			return rows;
		}
		try (FileInputStream in = new FileInputStream(file)) {
			DBFReader reader = new DBFReader(in, FileHander.CHARSET);
			DBFRow row;
			while ((row = reader.nextRow()) != null) {
				StringBuilder text = new StringBuilder();
				for (String c : columns) {
					text.append(c).append('=').append(row.getString(c).trim()).append(' ');
				}
				rows.add(text.toString().trim());
			}
		} catch (DBFException e) {
			// read while being written
		}
		return rows;
	}

	@Test
	void theMonitorFillsTheOrdersOfTheSeededAccountAndWritesTheirStatesAndDeals() throws Throwable {
		// The response folder is set in the core event before the model starts.
		File response = Files.createDirectories(dir.resolve("response")).toFile();
		((MEvent) fo.fx.ctxt.get(MxDict.CORE_EVENT)).put("dbf.monitor.res.req.folder", response.getPath());
		File request = Files.createDirectories(dir.resolve("request")).toFile();
		DocOrderParamSet param = new DocOrderParamSet();
		param.setEntrustDir(request.getPath());
		DocOrderParamSetModel model = fo.fx.make(DocOrderParamSetModel.class);
		FileHander.getHasSub().set(true); // as the screen's start does
		model.start(param);
		try {
			// a buy of 600000 at its up limit, a sell of 000001 at its down limit, and a holder not seeded
			FileHander.append(new File(request, "order.dbf"),
					new Object[] { "order", "880005", "", "600000", "XSHG", "8.25", "49", "", "100", "A000000005", "d1" },
					new Object[] { "order", "880005", "", "000001", "XSHE", "10.08", "50", "", "200", "0000000005", "d2" },
					new Object[] { "order", "880005", "", "600000", "XSHG", "8.25", "49", "", "100", "0000000009", "d3" });

			File deal = new File(response, "deal.dbf");
			// Expects two deals, d1 and d2; if the wait runs out, the message shows the rows found
			// so far.
			assertTrue(FxTest.await(() -> rows(deal, "client_id").size() == 2, 10000), rows(deal, "client_id").toString());
			// Sorted because the fills arrive in any order; quantity reads back as 100.0.
			assertEquals(List.of("client_id=d1 invest_id=880005 symbol=600000 bs=49 quantity=100.0",
					"client_id=d2 invest_id=880005 symbol=000001 bs=50 quantity=200.0"),
					rows(deal, "client_id", "invest_id", "symbol", "bs", "quantity").stream().sorted().collect(Collectors.toList()));
			// each order's state: new (48), then filled (50); the reports come on several threads
			File status = new File(response, "orderstatus.dbf");
			// Four status rows, two for each filled order; d3 gives none.
			assertTrue(FxTest.await(() -> rows(status, "client_id").size() == 4, 5000), rows(status, "client_id").toString());
			assertEquals(List.of("client_id=d1 ord_status=48", "client_id=d1 ord_status=50", "client_id=d2 ord_status=48",
					"client_id=d2 ord_status=50"), rows(status, "client_id", "ord_status").stream().sorted()
							.collect(Collectors.toList()));
			// Holder 0000000009 is not among the seeded accounts, so d3 produces only this
			// message.
			assertTrue(FxTest.await(() -> fo.messages.contains("证券账户:0000000009 无权限"), 5000), fo.messages.toString());
		} finally {
			// Stopped in finally so the monitor does not keep watching after a failure.
			model.stop();
		}
	}

	@Test
	void aScanWithTheMonitorStoppedWritesItsStatesAndDealsToTheScanAnswerFolder() throws Throwable {
		MEvent eCore = (MEvent) fo.fx.ctxt.get(MxDict.CORE_EVENT);
		File response = Files.createDirectories(dir.resolve("scan-response")).toFile();
		// A monitor response folder is set too, so the test can show that it stays empty.
		File monitorResponse = Files.createDirectories(dir.resolve("monitor-response")).toFile();
		eCore.put("dbf.scan.res.req.folder", response.getPath());
		eCore.put("dbf.monitor.res.req.folder", monitorResponse.getPath());
		// Scan moves the request file into this record folder.
		eCore.put("dbf.scan.rec.req.folder", dir.resolve("scan-record").toString());
		File request = Files.createDirectories(dir.resolve("scan-request")).toFile();
		FileHander.getHasSub().set(false); // DBF文件监控 not started
		// a buy of 600000 at its up limit
		FileHander.append(new File(request, "order.dbf"),
				new Object[] { "order", "880005", "", "600000", "XSHG", "8.25", "49", "", "100", "A000000005", "s1" });
		DocOrderParamSet param = new DocOrderParamSet();
		param.setEntrustDir(request.getPath());
		// scan returns once the orders are entrusted, and the reports arrive later, so the files
		// are awaited.
		assertTrue(fo.fx.make(ScanFileOrderParamSetModel.class).scan(param)); // 扫单

		File deal = new File(response, "deal.dbf");
		assertTrue(FxTest.await(() -> rows(deal, "client_id").size() == 1, 10000), rows(deal, "client_id").toString());
		File status = new File(response, "orderstatus.dbf");
		assertTrue(FxTest.await(() -> rows(status, "client_id").size() == 2, 5000), rows(status, "client_id").toString());
		assertEquals(List.of("client_id=s1 ord_status=48", "client_id=s1 ord_status=50"),
				rows(status, "client_id", "ord_status").stream().sorted().collect(Collectors.toList()));
		// With hasSub false, nothing is written to the monitor's folder.
		assertFalse(new File(monitorResponse, "orderstatus.dbf").exists());
	}
}
