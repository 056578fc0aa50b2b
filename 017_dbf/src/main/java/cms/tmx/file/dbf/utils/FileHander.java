/*
 * Both modes end in entrust. The poller calls handleNewRows each second, and a scan calls
 * readOrders and then entrust once per file. entrust announces a record row and passes the orders
 * with a fresh uuid to TradeApi. Execution reports from two topics are filtered by client order id
 * and appended to DBF files, and export rewrites the fund and position files. readRows and
 * scanOrders are concurrent collections because the poller thread, scans and push handlers all
 * reach them. The static append is synchronized on the class, so two writers never add rows at the
 * same time.
 */
package cms.tmx.file.dbf.utils;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.file.dbf.api.PositionApi;
import cms.tmx.file.dbf.api.TradeApi;
import cms.tmx.file.dbf.define.FileOrderTopic;
import cms.tmx.file.dbf.entity.DbfOrder;
import cms.tmx.file.dbf.entity.FileInfo;
import cms.tmx.file.dbf.model.ScanFileOrderParamSetModel;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.utils.DateTimeUtils;

import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFRow;
import com.linuxense.javadbf.DBFUtils;
import com.linuxense.javadbf.DBFWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * DBF file orders: reads the rows of a request file (order.dbf) into orders and hands them to
 * TradeApi, writes the execution reports of those orders to orderstatus.dbf and deal.dbf, and on
 * "dbf.export" writes fund.dbf and position.dbf in the monitor mode's response folder; the reports of
 * a scan's orders go to the scan mode's response folder.
 */
@Creatable
@Singleton
public class FileHander {
	private static final Logger logger = LogManager.getLogger(FileHander.class);
	/** GB2312 text: GBK, its superset, is the form a DBF header names (code page 936) */
	public static final Charset CHARSET = Charset.forName("GBK");
	/** set while the monitor mode runs: only then are the reports of its orders written */
	private static final AtomicBoolean hasSub = new AtomicBoolean(false);

	@Inject
	private MEventService es;
	@Inject
	private TradeApi tradeApi;
	@Inject
	private PositionApi positionApi;
	@Inject
	private CcsAccountMap accountMap;
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	private volatile boolean firstStart = true;
	/** rows of each request file already entrusted, by path */
	private final Map<String, Integer> readRows = new ConcurrentHashMap<>();
	/** client order ids ("file|investId|clientId") of the orders a scan entrusted */
	private final Set<String> scanOrders = ConcurrentHashMap.newKeySet();

	@PostConstruct
	public void init() {
		// the order reports as the program gets them (the gateway pushes a notice that carries the report)
		es.subscribe("server.sub", this::onPush);
		es.subscribe("uap.push.ExecutionReport", this::onPush);
		es.subscribe(MxTopic.DBF_EXPORT, e -> export());
	}

	public static AtomicBoolean getHasSub() {
		return hasSub;
	}

	public boolean isFirstStart() {
		return firstStart;
	}

	public void setFirstStart(boolean firstStart) {
		this.firstStart = firstStart;
	}

	/**
	 * The rows of a request file in file order; a blank column reads as "".
	 */
	public static List<DbfOrder> readOrders(File file) throws IOException {
		List<DbfOrder> orders = new ArrayList<>();
		try (InputStream in = new FileInputStream(file)) {
			// Text columns are decoded with CHARSET, the same charset append writes with.
			DBFReader reader = new DBFReader(in, CHARSET);
			try {
				DBFRow row;
				while ((row = reader.nextRow()) != null) {
					DbfOrder order = new DbfOrder();
					order.setType(str(row, "type"));
					order.setInvestId(str(row, "invest_id"));
					order.setSysOrdId(str(row, "order_no"));
					order.setSecurity(str(row, "symbol"));
					order.setMarket(str(row, "market"));
					order.setPrice(str(row, "price"));
					order.setSide(str(row, "bs"));
					order.setQuantity(str(row, "quantity"));
					order.setInvestorSecId(str(row, "stock_hold"));
					order.setClOrdId(str(row, "client_id"));
					orders.add(order);
				}
			} finally {
				// Closes the reader even when a row fails to read; the try-with-resources then
				// closes the stream.
				DBFUtils.close(reader);
			}
		}
		return orders;
	}

	private static String str(DBFRow row, String column) {
		String value = row.getString(column);
		// Values are trimmed because DBF pads character columns with spaces; an absent value
		// becomes "".
		return value == null ? "" : value.trim();
	}

	/**
	 * Monitor mode: entrusts the rows added to the file since the last call. A file shorter than
	 * what was read (replaced) is read from its first row.
	 */
	public synchronized int handleNewRows(File file, String workMode) throws IOException, MException {
		// A missing file sends nothing and keeps its count. If it reappears with the same rows,
		// they are not sent again.
		if (!file.exists()) {
			return 0;
		}
		List<DbfOrder> all = readOrders(file);
		int done = readRows.getOrDefault(file.getAbsolutePath(), 0);
		// Example: 5 rows were sent before. A file now holding 8 rows sends rows 6 to 8, while a
		// file holding 3 rows is taken as replaced and sends all 3.
		if (all.size() < done) {
			done = 0;
		}
		// The count is stored before entrust runs, so rows whose entrust throws are not read again
		// on the next poll.
		readRows.put(file.getAbsolutePath(), all.size());
		// Copied out of subList, so the batch doesn't stay a view into all.
		List<DbfOrder> orders = new ArrayList<>(all.subList(done, all.size()));
		if (!orders.isEmpty()) {
			entrust(file.getName(), orders, workMode);
		}
		return orders.size();
	}

	/**
	 * Shows one record row for the orders of a file, then hands the orders to TradeApi, whose
	 * updates count them under the record's uuid.
	 */
	public void entrust(String fileName, List<DbfOrder> orders, String workMode) throws MException {
		// A fresh uuid per call ties this batch's record row to the counts TradeApi later reports
		// for it.
		String uuid = UUID.randomUUID().toString();
		MEvent record = new MEvent();
		record.put("work.mode", workMode);
		record.put("file.name", fileName);
		record.put("file.manipulate.record.uuid", uuid);
		// The start time is in epoch milliseconds.
		record.put("file.manipulate.record.start.time", System.currentTimeMillis());
		es.sendEvent(FileOrderTopic.DBF_FILE_REQUEST_RECORD, record);
		logger.info("dbf文件单 " + fileName + " 委托" + orders.size() + "笔, uuid:" + uuid);
		if (ScanFileOrderParamSetModel.WORK_MODE.equals(workMode)) {
			// The keys match the client order ids the reports carry, so onPush can tell a scan's
			// orders from the monitor's. Nothing in this class ever removes an entry.
			orders.forEach(o -> scanOrders.add("file|" + o.getInvestId() + "|" + o.getClOrdId()));
		}
		tradeApi.batchEntrust(orders, uuid);
	}

	/**
	 * Reports of file orders (client order id "file|investId|clientId") go to orderstatus.dbf;
	 * those with a fill also to deal.dbf: a scan's orders in the scan's response folder, the others
	 * in the monitor's while it runs.
	 */
	private void onPush(MEvent event) {
		if (!(event.getObj() instanceof ExecutionReport)) {
			return;
		}
		PMessage.ExecutionReport r = ((ExecutionReport) event.getObj()).getReport();
		// Example: file|880001|C01 splits into file, the investor id 880001 and the client id C01,
		// which are written as ids[1] and ids[2].
		String[] ids = r.getClOrdId().split("\\|");
		boolean scan = scanOrders.contains(r.getClOrdId());
		// Drops ids not made of exactly three parts led by file. It also drops monitor orders
		// while the monitor isn't running; a scan's orders always pass.
		if (ids.length != 3 || !"file".equals(ids[0]) || !scan && !hasSub.get()) {
			return;
		}
		String folder = eCore.getStr(scan ? "dbf.scan.res.req.folder" : "dbf.monitor.res.req.folder");
		String now = DateTimeUtils.getTimeStamp();
		String symbol = r.getInstrument().getSecurityId();
		String bs = String.valueOf(r.getSideValue());
		try {
			// The column order must follow FileInfo's orderstatus.dbf layout; the blank entry is a
			// column the report has no value for.
			append(new File(folder, "orderstatus.dbf"), new Object[] { r.getOrderId(), ids[2],
					String.valueOf(r.getOrdStatusValue()), ids[1], symbol, bs, String.valueOf(r.getOrderQty()),
					String.valueOf(r.getPrice()), "", String.valueOf(r.getExecTypeValue()),
					String.valueOf(r.getLastQty()), String.valueOf(r.getLastPx()), String.valueOf(r.getCxlQty()),
					r.getTransactTime(), r.getOrdRejReason(), r.getRejMsg(), now });
			// Only a report with a fill quantity above zero also adds a deal row.
			if (r.getLastQty() > 0) {
				append(new File(folder, "deal.dbf"), new Object[] { r.getOrderId(), ids[2], ids[1], symbol, "",
						r.getInstrument().getMarket(), bs, String.valueOf(r.getTradeAmount()),
						String.valueOf(r.getLastPx()), r.getTransactTime(), String.valueOf(r.getLastQty()), "" });
			}
		} catch (Exception e) {
			logger.error("dbf回报写入失败", e);
		}
	}

	/**
	 * Rewrites fund.dbf and position.dbf with the funds and positions of the signed-in user's
	 * accounts.
	 */
	public void export() {
		String folder = eCore.getStr("dbf.monitor.res.req.folder");
		// Without a monitor response folder, nothing is exported.
		if (folder.isEmpty()) {
			return;
		}
		File fundFile = new File(folder, "fund.dbf");
		File positionFile = new File(folder, "position.dbf");
		// Both files are deleted first, so append creates each one afresh with its header instead
		// of adding to earlier rows.
		fundFile.delete();
		positionFile.delete();
		try {
			List<Object[]> funds = new ArrayList<>();
			List<Object[]> positions = new ArrayList<>();
			for (CcsFundAccount fund : accountMap.getCcsAccountMap().values()) {
				funds.add(new Object[] { fund.getInvestId(), fund.getCurrency(), String.valueOf(fund.getPreBalance()),
						String.valueOf(fund.getAvailable()), String.valueOf(fund.getFrozenAmount()) });
				for (Position p : positionApi.queryPositions(fund)) {
					// Columns that only a CcsPosition has are written as "" for any other
					// Position; a missing market also becomes "".
					CcsPosition c = p instanceof CcsPosition ? (CcsPosition) p : null;
					positions.add(new Object[] { p.getInvestorId(), p.getInverstorSecId(), p.getMarket() == null ? "" : p.getMarket().getRaw(),
							p.getSecId(), p.getSecName(), p.getSecType(), c == null ? "" : String.valueOf(c.getSellOut()),
							c == null ? "" : String.valueOf(c.getBuyIn()), c == null ? "" : String.valueOf(c.getSellOutFrozen()),
							c == null ? "" : String.valueOf(c.getCost()) });
				}
			}
			// Writing starts only after both lists are built, so a failed query leaves the two
			// files deleted rather than half written.
			append(fundFile, funds.toArray(new Object[0][]));
			append(positionFile, positions.toArray(new Object[0][]));
		} catch (Exception | MException e) {
			logger.error("dbf导出失败", e);
		}
	}

	/**
	 * Adds rows to a DBF file, creating it with its FileInfo layout when missing.
	 */
	public static synchronized void append(File file, Object[]... rows) {
		// A zero-length file counts as missing, so it also gets a header.
		boolean exists = file.exists() && file.length() > 0;
		DBFWriter writer = new DBFWriter(file, CHARSET);
		try {
			if (!exists) {
				// Field names, types and lengths come from FileInfo by file name; each Object[]
				// row must list its values in that same order.
				List<FileInfo.FiledInfo> infos = FileInfo.getFileds(file.getName());
				DBFField[] fields = new DBFField[infos.size()];
				for (int i = 0; i < fields.length; i++) {
					fields[i] = new DBFField(infos.get(i).getFiledName(), infos.get(i).getFiledType(),
							infos.get(i).getFiledLength());
				}
				writer.setFields(fields);
			}
			for (Object[] row : rows) {
				writer.addRecord(row);
			}
		} finally {
			// Closed in finally, so the file is released even when adding a row fails.
			writer.close();
		}
	}
}
