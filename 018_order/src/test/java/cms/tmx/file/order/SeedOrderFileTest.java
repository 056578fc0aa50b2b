/*
 * Builds one fixture with the seeded accounts and only the monitor's entrust right, then runs the
 * file monitor twice, each time on its own folder tree ("mono", "multi") under the temporary
 * folder. startMonitor sets the record and response folders in the core event, re-checks rights,
 * answers the monitor's confirm requests, starts the model and sends the subscribe event the
 * screen would send. Each test stops its model in finally. Results are read from the order book,
 * the fixture's message list and the joined text of the response files.
 */
package cms.tmx.file.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.control.FxTest;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.file.dbf.FileOrderFixture;
import cms.tmx.file.order.entity.DocOrderParamSet;
import cms.tmx.file.order.model.DocOrderParamSetModel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 文件单监控 on the seeded account as run.sh starts it (A0005: fund account 880005, holders
 * A000000005 and 0000000005), with the account map the program builds from it: a text order file
 * of two orders that fill (their confirmations and deals written back), a file with a wrong line,
 * and a fund query file (the orders kept with their account); in 多回报文件 mode, each report in a file of its own, whatever 扫单下单's mode.
 */
class SeedOrderFileTest {
	@TempDir
	static Path dir;
	static FileOrderFixture fo;

	@BeforeAll
	static void start() throws Throwable {
		// The seed is loaded before the text order parts are set up with the one monitor right.
		fo = new FileOrderFixture(dir);
		fo.seedAccounts();
		fo.textOrderParts(Set.of("cms.tmx.file.order.part.monitorFilePart_entrust"));
	}

	@AfterAll
	static void stop() {
		fo.fx.stop();
	}

	/**
	 * 文件单监控 started on the folders under the given name, answering in one file of each kind (the
	 * screen's 单回报文件) or a file for each report (多回报文件).
	 */
	private static DocOrderParamSetModel startMonitor(String name, boolean monofile) throws Throwable {
		MEvent eCore = (MEvent) fo.fx.ctxt.get(MxDict.CORE_EVENT);
		// Folders sit under the given name, so the two tests never read each other's answers.
		eCore.put("monitor.rec.req.folder", Files.createDirectories(dir.resolve(name).resolve("record")).toString());
		eCore.put("monitor.res.req.folder", Files.createDirectories(dir.resolve(name).resolve("response")).toString());
		// Makes the listeners read the rights again now that the parts exist.
		fo.fx.ctxt.get(MEventService.class).sendEvent(MxTopic.CHECK_RIGHTS, new MEvent());
		// the user confirms the orders of the account when the monitor asks, as its dialog's OK does
		fo.fx.ctxt.get(MEventService.class).subscribe("file/order/request/confirm", e -> {
			// The flag is set and notifyAll called while holding the event's monitor, so a thread
			// waiting on that same MEvent wakes up and sees the confirmation.
			synchronized (e) {
				e.put("user.confirm", true);
				e.notifyAll();
			}
		});
		DocOrderParamSet param = new DocOrderParamSet();
		param.setEntrustDir(Files.createDirectories(dir.resolve(name).resolve("request")).toString());
		// true answers in one file of each kind; false writes a file for each report.
		param.setResponseModel(monofile);
		DocOrderParamSetModel model = fo.fx.make(DocOrderParamSetModel.class);
		model.start(param);
		MEvent subscribe = new MEvent(); // the screen's start also subscribes the monitor to the reports
		// The status true and the work mode "monitor.work.mode" route the reports to the monitor.
		subscribe.put("monitor_subscribe_status", true);
		subscribe.put("work.mode", "monitor.work.mode");
		fo.fx.ctxt.get(MEventService.class).sendEvent("subscribe/res/info", subscribe);
		return model;
	}

	@Test
	void theMonitorTakesTheOrdersOfTheSeededAccountAndAnswersItsFundQuery() throws Throwable {
		DocOrderParamSetModel model = startMonitor("mono", true);
		Path request = dir.resolve("mono").resolve("request");
		Path response = dir.resolve("mono").resolve("response");
		try {
			// The trailing "" makes join end with CRLF: three elements give "a\r\nb\r\n".
			Files.write(request.resolve("req.multifile.order.1.csv"), String.join("\r\n",
					"620001,880005,1,A000000005,8.25,01,100,600000,s1,", "620001,880005,2,0000000005,10.08,02,200,000001,s2,", "")
					.getBytes(StandardCharsets.UTF_8));
			String type = POrderService.SingleOrder.getDescriptor().getFullName();
			assertTrue(FxTest.await(() -> fo.fx.book.list(type).size() >= 2, 10000));
			// each with its account as 当日委托 reads it (CcsOrder, from the order's extra)
			List<String> orders = fo.fx.book.list(type).stream().map(o -> (POrderService.SingleOrder) o)
					.map(o -> o.getClOrdId() + " " + account(o) + " " + o.getExtSecAccntId() + " " + o.getInstrument().getSecurityId())
					.collect(Collectors.toList());
			// Each entry is "<clOrdId> <account> <holder> <code>"; accounts carry a currency
			// suffix, so 880005 becomes 880005_CNY.
			assertEquals(List.of("file|880005|s1 880005_CNY A000000005_CNY 600000", "file|880005|s2 880005_CNY 0000000005_CNY 000001"), orders);
			// both cross the quote (a buy at the up limit, a sell at the down limit): their confirmations
			// and deals are written back in the answer folder, with the holder of each
			assertTrue(FxTest.await(() -> answers(response).matches("(?s).*entrust_confirm,880005,,01,1,100,8.25,A000000005,600000.*")
					&& answers(response).matches("(?s).*entrust_done,880005,,02,2,\\d+,200\\.000,.*,0000000005,000001,.*"), 10000), answers(response));
			// a file with a wrong line (market 3) is refused whole, with the part's message
			Files.write(request.resolve("req.multifile.order.3.csv"), "620001,880005,3,A000000005,10.5,01,100,600000,s3,\r\n"
					.getBytes(StandardCharsets.UTF_8));
			assertTrue(FxTest.await(() -> fo.messages.stream().anyMatch(m -> m.contains("文件单格式校验错误") && m.contains("MARKET")), 5000),
					fo.messages.toString());

			// A query file holding 630002 and the fund account; the answer is only checked to
			// mention 880005.
			Files.write(request.resolve("req.multifile.query.2.csv"), "630002,880005,\r\n".getBytes(StandardCharsets.UTF_8));
			assertTrue(FxTest.await(() -> answers(response).contains("880005"), 10000), answers(response));
		} finally {
			model.stop();
		}
	}

	@Test
	void inMultifileModeEachReportIsAFileOfItsOwn() throws Throwable {
		// 扫单下单 opened, on its 单回报文件 as it starts (its mode is published as it opens)
		((MEvent) fo.fx.ctxt.get(MxDict.CORE_EVENT)).put("scan.response.model", "monofile");
		DocOrderParamSetModel model = startMonitor("multi", false);
		Path response = dir.resolve("multi").resolve("response");
		try {
			Files.write(dir.resolve("multi").resolve("request").resolve("req.multifile.order.1.csv"), String.join("\r\n",
					"620001,880005,1,A000000005,8.25,01,100,600000,m1,", "620001,880005,1,A000000005,8.25,01,300,600000,m2,", "")
					.getBytes(StandardCharsets.UTF_8));
			// both orders' confirmations are left, each in a report file of its own
			assertTrue(FxTest.await(() -> answers(response).matches("(?s).*entrust_confirm,880005,,01,1,100,8.25,A000000005,600000.*")
					&& answers(response).matches("(?s).*entrust_confirm,880005,,01,1,300,8.25,A000000005,600000.*"), 10000), answers(response));
		} finally {
			model.stop();
		}
	}

	/**
	 * Goes through CcsOrder.update, so the account id is read the way the day's order screen reads
	 * it.
	 */
	private static String account(POrderService.SingleOrder o) {
		CcsOrder order = new CcsOrder();
		order.update(o);
		return order.getExtAccntId();
	}

	/** The text of the answer files written so far. */
	private static String answers(Path folder) throws Exception {
		// try-with-resources closes the directory stream; the listing is not recursive.
		try (Stream<Path> files = Files.list(folder)) {
			StringBuilder all = new StringBuilder();
			for (Path f : files.collect(Collectors.toList())) {
				// Each file's text is prefixed with its name, so failure messages show which file
				// held what; an empty folder gives "".
				all.append(f.getFileName()).append(": ").append(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
			}
			return all.toString();
		}
	}
}
