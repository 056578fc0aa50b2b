/*
 * Runs the scan model against FileOrderFixture, so the rows of a DBF request file go through the
 * part's trade layer to the market book. It checks what the order query then lists, the message
 * for a row of an unknown account, the failed count for a row with a text price, and that both
 * parts build a view. One fixture serves every test and is stopped after all of them; each test
 * writes its own request folder, but all tests share the record folder.
 */
package cms.tmx.file.dbf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.control.FxTest;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.define.MxDict;
import cms.tmx.file.dbf.entity.DocOrderParamSet;
import cms.tmx.file.dbf.entity.RecordUpdateEvent;
import cms.tmx.file.dbf.model.ScanFileOrderParamSetModel;
import cms.tmx.file.dbf.utils.FileHander;
import cms.tmx.file.dbf.views.MonitorFileOrderPart;
import cms.tmx.file.dbf.views.ScanFileOrderPart;

import com.google.protobuf.Message;
import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A DBF order file that a user's program writes, read by the scan model and sent through the part's
 * own trade layer to the gateway stand-in; and the two screens opening on their views.
 */
class DbfGatewayTest {
	@TempDir
	static Path dir;
	static FileOrderFixture fo;

	@BeforeAll
	static void start() throws Throwable {
		fo = new FileOrderFixture(dir);
	}

	@AfterAll
	static void stop() {
		fo.fx.stop();
	}

	/** An order file as a user's program writes it with javadbf: one row per order. */
	private static void orderFile(File folder, Object[]... rows) throws Exception {
		DBFWriter writer = new DBFWriter(new File(folder, "order.dbf"), FileHander.CHARSET);
		String[] names = { "type", "invest_id", "order_no", "symbol", "market", "price", "bs", "bs_type", "quantity",
				"stock_hold", "client_id" };
		DBFField[] fields = new DBFField[names.length];
		for (int i = 0; i < names.length; i++) {
			// Every column is text of width 32, so price and quantity are written as strings, just
			// as the rows pass them.
			fields[i] = new DBFField(names[i], DBFDataType.CHARACTER, 32);
		}
		writer.setFields(fields);
		for (Object[] row : rows) {
			writer.addRecord(row);
		}
		// The file is complete only after close, so scan is called after this returns.
		writer.close();
	}

	@Test
	void theRowsOfAScannedOrderFileReachTheGatewayAndABadAccountIsReported() throws Throwable {
		File folder = Files.createDirectories(dir.resolve("request")).toFile();
		((MEvent) fo.fx.ctxt.get(MxDict.CORE_EVENT)).put("dbf.scan.rec.req.folder", dir.resolve("record").toString());
		// Fund account 1001 is known to the fixture's Accounts map and 9999 is not, so only the
		// first row becomes an order.
		orderFile(folder, new Object[] { "order", "1001", "", "600000", "XSHG", "10.5", "1", "", "300", "A123456789", "d1" },
				new Object[] { "order", "9999", "", "600001", "XSHG", "9.5", "1", "", "100", "A123456789", "d2" });
		DocOrderParamSet param = new DocOrderParamSet();
		param.setEntrustDir(folder.getPath());

		// scan returns true even though one row fails.
		assertTrue(fo.fx.make(ScanFileOrderParamSetModel.class).scan(param));

		// the good row is an order that the order query lists
		assertEquals(1, fo.atGateway(POrderService.SingleOrder.getDescriptor().getFullName(), 1).size());
		// A0001 is the external fund account that Accounts gives for 1001.
		List<POrderService.SingleOrder> orders = fo.fx.ctxt.get(IQueryOrderApi.class).queryOrders("CCS", "A0001", "", "", "");
		assertEquals(1, orders.size());
		POrderService.SingleOrder o = orders.get(0);
		assertEquals("600000", o.getInstrument().getSecurityId());
		assertEquals(300, o.getOrderQty());
		assertEquals(10.5, o.getPrice());
		// S1 is the external security account that Accounts gives for holder A123456789.
		assertEquals("S1", o.getExtSecAccntId());
		// The clOrdId joins file, invest_id and client_id with |.
		assertEquals("file|1001|d1", o.getClOrdId());
		// the row of an account the user does not hold gets the part's own message
		assertTrue(FxTest.await(() -> fo.messages.contains("资金账户:9999 无权限或者登录失败"), 5000), fo.messages.toString());
	}

	@Test
	void aRowWithATextPriceIsReportedAsAFailedRecord() throws Throwable {
		File folder = Files.createDirectories(dir.resolve("request-text-price")).toFile();
		((MEvent) fo.fx.ctxt.get(MxDict.CORE_EVENT)).put("dbf.scan.rec.req.folder", dir.resolve("record").toString());
		// Subscribed before the scan so no update is missed; the list is copy-on-write because
		// events are added on other threads.
		List<RecordUpdateEvent> updates = new CopyOnWriteArrayList<>();
		fo.fx.ctxt.get(MEventService.class).subscribe("dbf/file/request/update",
				e -> updates.add(e.getObj(RecordUpdateEvent.class)));
		// A price of "ten" can't be read as a number.
		orderFile(folder, new Object[] { "order", "1001", "", "600000", "XSHG", "ten", "1", "", "300", "A123456789", "d3" });
		DocOrderParamSet param = new DocOrderParamSet();
		param.setEntrustDir(folder.getPath());

		assertTrue(fo.fx.make(ScanFileOrderParamSetModel.class).scan(param));

		// the row's chunk is counted as failed, so the file's record can complete
		assertTrue(FxTest.await(() -> updates.stream().anyMatch(u -> u.getUpdateType() == RecordUpdateEvent.UpdateType.FAILED
				&& u.getFailedCount() == 1), 5000), updates.toString());
	}

	@Test
	void theScreensOpenOnTheirViews() throws Exception {
		// A non-null center means the part has put its view into the pane that open waits on.
		assertNotNull(FxTest.onFx(fo.open(ScanFileOrderPart.class)::getCenter));
		assertNotNull(FxTest.onFx(fo.open(MonitorFileOrderPart.class)::getCenter));
	}
}
