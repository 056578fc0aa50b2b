/*
 * All tests share one fixture built from a temporary folder and one mutable rights set. drop()
 * resets the folders and the rights before each file, but the order book and query results carry
 * over between tests. Folders are named after the mode: "<mode>-request", "<mode>-record", and one
 * common "response" folder. Asynchronous handling is awaited with FxTest.await and a time limit
 * rather than fixed sleeps.
 */
package cms.tmx.file.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.control.FxTest;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.file.dbf.FileOrderFixture;
import cms.tmx.file.order.entity.DocOrderParamSet;
import cms.tmx.file.order.model.DocOrderParamSetModel;
import cms.tmx.file.order.model.ScanFileOrderParamSetModel;
import cms.tmx.file.order.views.MonitorFileOrderPart;
import cms.tmx.file.order.views.ScanFileOrderPart;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A CSV order file that a user's program drops in the scan folder, read by the scan model and the
 * file order handlers, sent to the gateway stand-in and shown by the order query; the rows the
 * parsers refuse and a user without the scan right get the part's own messages.
 */
class OrderFileGatewayTest {
	@TempDir
	static Path dir;
	static FileOrderFixture fo;
	/** the rights of the signed-in user */
	static final Set<String> rights = new CopyOnWriteArraySet<>();

	@BeforeAll
	static void start() throws Throwable {
		fo = new FileOrderFixture(dir);
		// The parts get the rights set itself, which drop() later clears and refills for each
		// file.
		fo.textOrderParts(rights);
	}

	@AfterAll
	static void stop() {
		// Stops the fixture's FX side once all tests are done.
		fo.fx.stop();
	}

	/** Grants the right as sign-in does and writes the file in the request folder of the mode. */
	private static Path drop(String mode, String right, String name, String... lines) throws Exception {
		// the record and answer folders (the screens set them)
		MEvent eCore = (MEvent) fo.fx.ctxt.get(MxDict.CORE_EVENT);
		// For example, mode "scan" gives key "scan.rec.req.folder" pointing at dir/scan-record.
		// Every mode answers into the same response folder.
		eCore.put(mode + ".rec.req.folder", Files.createDirectories(dir.resolve(mode + "-record")).toString());
		eCore.put(mode + ".res.req.folder", Files.createDirectories(dir.resolve("response")).toString());
		// Clearing first leaves exactly one right. CopyOnWriteArraySet lets other threads iterate
		// over a snapshot while the set is being changed.
		rights.clear();
		rights.add(right);
		// An empty CHECK_RIGHTS event makes its listeners read the rights again.
		fo.fx.ctxt.get(MEventService.class).sendEvent(MxTopic.CHECK_RIGHTS, new MEvent());
		Path request = Files.createDirectories(dir.resolve(mode + "-request"));
		// Every line is followed by CRLF, including the last: lines "a" and "b" become
		// "a\r\nb\r\n", in UTF-8.
		Files.write(request.resolve(name), (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8));
		return request;
	}

	/** Drops the file in the scan folder and scans it. */
	private static void scan(String right, String name, String... lines) throws Exception {
		DocOrderParamSet param = new DocOrderParamSet();
		param.setEntrustDir(drop("scan", right, name, lines).toString());
		// scan returns true even for files that are later refused, as the bad-row test shows, so
		// true alone does not mean the rows were valid.
		assertTrue(fo.fx.make(ScanFileOrderParamSetModel.class).scan(param));
	}

	@Test
	void aFileWrittenInTheMonitoredFolderBecomesAnOrder() throws Throwable {
		DocOrderParamSet param = new DocOrderParamSet();
		param.setEntrustDir(Files.createDirectories(dir.resolve("monitor-request")).toString());
		DocOrderParamSetModel model = fo.fx.make(DocOrderParamSetModel.class);
		// The model is started before the file is written, so the file appears in a folder already
		// being watched.
		model.start(param);
		try {
			drop("monitor", "cms.tmx.file.order.part.monitorFilePart_entrust", "req.multifile.order.9.csv",
					"620001,1001,1,A123456789,11.2,02,400,600009,m1,");
			// The client order id joins "file", the fund account and the client sequence field:
			// the line "620001,1001,...,m1" gives "file|1001|m1".
			assertTrue(FxTest.await(() -> fo.fx.book.list(POrderService.SingleOrder.getDescriptor().getFullName()).stream()
					.anyMatch(o -> ((POrderService.SingleOrder) o).getClOrdId().equals("file|1001|m1")), 10000));
		} finally {
			// Stopped in finally, so the watcher does not outlive a failing test.
			model.stop();
		}
	}

	@Test
	void theOrdersOfAScannedFileAreShownByTheOrderQueryAndAnswered() throws Throwable {
		scan("cms.tmx.file.order.part.scanFilePart_entrust", "req.multifile.order.1.csv",
				"620001,1001,1,A123456789,10.5,01,100,600000,c1,", "620001,9999,1,A123456789,9.5,01,200,600001,c2,");

		String type = POrderService.SingleOrder.getDescriptor().getFullName();
		// Waits until at least one c-order is in the book before querying, because the file is
		// processed asynchronously.
		assertTrue(FxTest.await(() -> fo.fx.book.list(type).stream()
				.anyMatch(o -> ((POrderService.SingleOrder) o).getClOrdId().startsWith("file|1001|c")), 5000));
		// Lists the orders of fund account A0001 under "CCS"; the row for 9999 gets no order here.
		List<POrderService.SingleOrder> orders = fo.fx.ctxt.get(IQueryOrderApi.class).queryOrders("CCS", "A0001", "", "", "");
		// the row of the account the user does not hold is not ordered
		assertTrue(orders.stream().noneMatch(o -> o.getClOrdId().endsWith("|c2")));
		POrderService.SingleOrder o = orders.stream().filter(x -> x.getClOrdId().endsWith("|c1")).findFirst().orElseThrow();
		assertEquals("600000", o.getInstrument().getSecurityId());
		assertEquals(100, o.getOrderQty());
		assertEquals(10.5, o.getPrice());
		// The line carries holder A123456789 but the order holds S1, so the securities account is
		// mapped, not copied from the line.
		assertEquals("S1", o.getExtSecAccntId());
		// the answer file: one line per request line, the refused account with the part's reason
		Path res = dir.resolve("response").resolve("res.multifile.order.1.csv");
		assertTrue(FxTest.await(() -> Files.exists(res), 5000));
		String answer = new String(Files.readAllBytes(res), StandardCharsets.UTF_8);
		// The second argument prints the whole answer file if the check fails.
		assertTrue(answer.contains("资金账户:9999 无权限或者登录失败"), answer);
	}

	@Test
	void aBadRowOrAMissingScanRightStopsTheFileWithThePartsMessage() throws Throwable {
		// Cleared so that messages left by earlier tests cannot satisfy the waits below.
		fo.messages.clear();
		// The third field holds "3", which the market check refuses.
		scan("cms.tmx.file.order.part.scanFilePart_entrust", "req.multifile.order.2.csv",
				"620001,1001,3,A123456789,10.5,01,100,600000,c3,");
		assertTrue(FxTest.await(() -> fo.messages.stream().anyMatch(m -> m.contains("文件单格式校验错误") && m.contains("MARKET")), 5000),
				fo.messages.toString());

		// The instruction right replaces the entrust right, because drop() clears the set first.
		scan("cms.tmx.file.order.part.scanFilePart_instruction", "req.multifile.order.3.csv",
				"620001,1001,1,A123456789,10.5,01,100,600000,c4,");
		assertTrue(FxTest.await(() -> fo.messages.stream().anyMatch(m -> m.contains("扫单模式无下单委托权限")), 5000),
				fo.messages.toString());
		// Neither c3 nor c4 may have reached the order query.
		assertTrue(fo.fx.ctxt.get(IQueryOrderApi.class).queryOrders("CCS", "A0001", "", "", "").stream()
				.noneMatch(o -> o.getClOrdId().endsWith("|c3") || o.getClOrdId().endsWith("|c4")));
	}

	@Test
	void theScreensOpenOnTheirViews() throws Exception {
		// The view is read on the FX thread; a non-null center means the part loaded its view.
		assertNotNull(FxTest.onFx(fo.open(ScanFileOrderPart.class)::getCenter));
		assertNotNull(FxTest.onFx(fo.open(MonitorFileOrderPart.class)::getCenter));
	}
}
