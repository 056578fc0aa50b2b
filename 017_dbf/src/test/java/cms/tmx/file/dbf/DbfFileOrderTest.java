/*
 * Checks the DBF order models with the trade layer replaced by a recorder. The monitor model
 * entrusts a request file's rows, and after that only the rows appended to it. The scan model
 * entrusts a file once and moves it away. The file handler turns pushed execution reports into
 * response files. setUp builds one child context that every test shares, so models made with
 * ContextInjectionFactory get the recording TradeApi and the shared eCore; entrusting and table
 * updates happen on other threads, so tests clear batches first and then poll with FxTest.await.
 */
package cms.tmx.file.dbf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.control.FxTest;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.define.MxDict;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.file.dbf.api.PositionApi;
import cms.tmx.file.dbf.api.TradeApi;
import cms.tmx.file.dbf.entity.DbfOrder;
import cms.tmx.file.dbf.entity.DocOrderParamSet;
import cms.tmx.file.dbf.entity.RecordUpdateEvent;
import cms.tmx.file.dbf.model.DocOrderParamSetModel;
import cms.tmx.file.dbf.model.DocScanAndOrderRecordModel;
import cms.tmx.file.dbf.model.ScanFileOrderParamSetModel;
import cms.tmx.file.dbf.utils.FileHander;
import cms.tmx.query.current.models.CcsAccountMap;

import com.google.protobuf.Any;
import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFRow;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DbfFileOrderTest {
	/** The orders handed to the trade layer, one list per batch, with the batch's record uuid. */
	static final List<List<DbfOrder>> batches = new CopyOnWriteArrayList<>();
	/**
	 * Filled in step with batches by batchEntrust but never cleared, so it grows over all tests; a
	 * test reads its last entry to get the uuid of the batch recorded most recently.
	 */
	static final List<String> uuids = new CopyOnWriteArrayList<>();
	static IEclipseContext ctxt;
	/**
	 * Bound as MxDict.CORE_EVENT; tests put their folder settings into it, and those settings stay
	 * in place for later tests.
	 */
	static MEvent eCore = new MEvent();

	/**
	 * Bound as the TradeApi in setUp, so every model made in ctxt entrusts into batches and uuids
	 * instead of sending orders.
	 */
	public static class RecordingTradeApi extends TradeApi {
		@Override
		public void batchEntrust(List<DbfOrder> orders, String uuid) {
			// The list is copied so that later changes the caller makes to it don't alter the
			// recorded batch.
			batches.add(new ArrayList<>(orders));
			uuids.add(uuid);
		}
	}

	@BeforeAll
	static void setUp() throws Exception {
		ctxt = FxTest.context().createChild();
		ctxt.set(MxDict.CORE_EVENT, eCore);
		ctxt.set(TradeApi.class, new RecordingTradeApi());
		ctxt.set(PositionApi.class, new PositionApi());
		ctxt.set(CcsAccountMap.class, new CcsAccountMap());
	}

	/**
	 * Builds a record in the column order type, invest_id, order_no, symbol, market, price, bs,
	 * bs_type, quantity, stock_hold, client_id; price 10.5 and holder A123456789 are fixed, and
	 * the first test reads them back through getPrice and getInvestorSecId.
	 */
	private static Object[] row(String type, String invest, String symbol, String qty, String client) {
		return new Object[] { type, invest, "", symbol, "XSHG", "10.5", "49", "", qty, "A123456789", client };
	}

	/**
	 * One record table per work mode; the monitor test makes one of each and expects only the
	 * monitor one to fill.
	 */
	private static DocScanAndOrderRecordModel records(String workMode) {
		DocScanAndOrderRecordModel model = ContextInjectionFactory.make(DocScanAndOrderRecordModel.class, ctxt);
		model.setWorkMode(workMode);
		return model;
	}

	@Test
	void monitorEntrustsTheRowsAddedToTheRequestFile() throws Exception {
		File dir = Files.createTempDirectory("monitor").toFile();
		File orderFile = new File(dir, "order.dbf");
		// Written before start, so both rows, an order and a cancel with quantity 0, are expected
		// together in the first batch.
		FileHander.append(orderFile, row("order", "1001", "600000", "100", "c1"), row("cancel", "1001", "600000", "0", "c0"));
		DocScanAndOrderRecordModel monitorRecords = records("dbf.monitor.work.mode");
		DocScanAndOrderRecordModel scanRecords = records("scan.work.mode");
		DocOrderParamSet param = new DocOrderParamSet();
		param.setEntrustDir(dir.getPath());
		DocOrderParamSetModel model = ContextInjectionFactory.make(DocOrderParamSetModel.class, ctxt);
		batches.clear();
		model.start(param);
		try {
			assertTrue(FxTest.await(() -> batches.size() == 1, 5000));
			// The columns map to DbfOrder as invest_id to investId, symbol to security, stock_hold
			// to investorSecId and client_id to clOrdId.
			DbfOrder first = batches.get(0).get(0);
			assertEquals("order", first.getType());
			assertEquals("1001", first.getInvestId());
			assertEquals("600000", first.getSecurity());
			assertEquals("10.5", first.getPrice());
			assertEquals("100", first.getQuantity());
			assertEquals("A123456789", first.getInvestorSecId());
			assertEquals("c1", first.getClOrdId());
			assertEquals(2, batches.get(0).size());

			// only the row added afterwards is entrusted again
			FileHander.append(orderFile, row("order", "1002", "000001", "200", "c2"));
			// Batch two holds one row, not three, which shows the model keeps track of how far it
			// has read the file.
			assertTrue(FxTest.await(() -> batches.size() == 2, 5000));
			assertEquals(1, batches.get(1).size());
			assertEquals("000001", batches.get(1).get(0).getSecurity());
		} finally {
			// Stopped in finally so the watch does not outlive a failed test.
			model.stop();
		}
		// the monitor part's table shows one row per batch, the scan part's none
		assertTrue(FxTest.await(() -> monitorRecords.getList().size() == 2, 5000));
		assertEquals("order.dbf", FxTest.onFx(() -> monitorRecords.getList().get(0).getFileName()));
		assertTrue(FxTest.onFx(() -> scanRecords.getList().isEmpty()));

		// the trade layer's updates count up the row of their uuid
		RecordUpdateEvent update = new RecordUpdateEvent();
		// The last uuid belongs to the second batch, and the row read is index 0, so that row is
		// expected at the top of the table.
		update.setUuid(uuids.get(uuids.size() - 1));
		update.setUpdateType(RecordUpdateEvent.UpdateType.SUCCESS);
		update.setCount(1);
		MEvent e = new MEvent();
		e.setObj(update);
		ctxt.get(MEventService.class).sendEvent("dbf/file/request/update", e);
		assertTrue(FxTest.await(() -> monitorRecords.getList().get(0).getSucCount() == 1, 5000));
	}

	@Test
	void scanEntrustsEachFileAndMovesItToTheRecordFolder() throws Exception {
		File dir = Files.createTempDirectory("scan").toFile();
		File rec = new File(dir, "record");
		// Scan moves the file into this record folder once its rows are entrusted.
		eCore.put("dbf.scan.rec.req.folder", rec.getPath());
		FileHander.append(new File(dir, "order.dbf"), row("order", "1001", "600000", "300", "s1"));
		DocScanAndOrderRecordModel scanRecords = records("scan.work.mode");
		DocOrderParamSet param = new DocOrderParamSet();
		param.setEntrustDir(dir.getPath());
		batches.clear();

		// scan runs synchronously, so batches is checked at once; the record table is updated
		// later and is awaited.
		assertTrue(ContextInjectionFactory.make(ScanFileOrderParamSetModel.class, ctxt).scan(param));

		assertEquals(1, batches.size());
		assertEquals("300", batches.get(0).get(0).getQuantity());
		assertFalse(new File(dir, "order.dbf").exists());
		String[] moved = rec.list();
		assertEquals(1, moved.length);
		// Only the start and the end of the moved name are fixed; the text between them is not
		// checked.
		assertTrue(moved[0].startsWith("order") && moved[0].endsWith(".dbf"));
		assertTrue(FxTest.await(() -> scanRecords.getList().size() == 1, 5000));
	}

	/**
	 * Posts an execution report the way a push arrives: the protobuf report is packed into a
	 * Notice, loaded into an ExecutionReport entity and sent on server.sub. tradeAmount is lastQty
	 * times 10.5, so lastQty 100 gives the 1050.0 checked in deal.dbf.
	 */
	private static void push(String clOrdId, double lastQty) throws Exception {
		PMessage.ExecutionReport report = PMessage.ExecutionReport.newBuilder().setClOrdId(clOrdId).setOrderId("O1")
				.setInstrument(PComponent.Instrument.newBuilder().setSecurityId("600000").setMarket("XSHG"))
				.setOrderQty(100).setPrice(10.5).setLastQty(lastQty).setLastPx(10.5).setTradeAmount(lastQty * 10.5)
				.build();
		ExecutionReport notice = new ExecutionReport();
		notice.update(PMisc.Notice.newBuilder().setObject(Any.pack(report)).build());
		MEvent e = new MEvent();
		e.setObj(notice);
		ctxt.get(MEventService.class).sendEvent("server.sub", e); // as the program posts a pushed report
	}

	private static List<DBFRow> rows(File file) throws Exception {
		List<DBFRow> rows = new ArrayList<>();
		try (FileInputStream in = new FileInputStream(file)) {
			DBFReader reader = new DBFReader(in, FileHander.CHARSET);
			DBFRow row;
			while ((row = reader.nextRow()) != null) {
				rows.add(row);
			}
		}
		return rows;
	}

	@Test
	void reportsOfFileOrdersAreWrittenToTheResponseFiles() throws Exception {
		File res = Files.createTempDirectory("response").toFile();
		eCore.put("dbf.monitor.res.req.folder", res.getPath());
		// the models' file handler (a singleton) listens for the reports
		ContextInjectionFactory.make(DocOrderParamSetModel.class, ctxt);

		// With hasSub false, the report of a file order is ignored and no status file is made.
		FileHander.getHasSub().set(false);
		push("file|1001|c1", 0);
		assertFalse(new File(res, "orderstatus.dbf").exists());

		FileHander.getHasSub().set(true);
		// A clOrdId without the file| form is not written. Both file reports give a status row,
		// and only the one with lastQty 100 gives a deal row.
		push("manual-order", 0);
		push("file|1001|c1", 0);
		push("file|1001|c1", 100);
		List<DBFRow> status = rows(new File(res, "orderstatus.dbf"));
		assertEquals(2, status.size());
		// client_id and invest_id come from the parts of file|1001|c1; values are trimmed because
		// DBF character columns are padded.
		assertEquals("c1", status.get(0).getString("client_id").trim());
		assertEquals("1001", status.get(0).getString("invest_id").trim());
		List<DBFRow> deals = rows(new File(res, "deal.dbf"));
		assertEquals(1, deals.size());
		assertEquals("1050.0", deals.get(0).getString("amount").trim());
		// hasSub is static, so it is reset for the other tests.
		FileHander.getHasSub().set(false);
	}
}
