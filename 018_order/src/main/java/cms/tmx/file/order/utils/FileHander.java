/*
 * Bridges the event bus and a file-based order interface in both directions. Request files from
 * "multifile/input" are moved into a record folder, read, checked and parsed through
 * format-specific bus topics, then handed on as trades. Server pushes (execution, cancel-reject,
 * instruction and basket reports) and paged query results are packed into CSV lines by
 * Report.packLine. receiveCallBack stamps each outgoing event with file-naming keys and queues one
 * copy per subscribed work mode, and two long-running loops drain those queues into response
 * files. Static maps hold known accounts and per-file offsets, and most push handlers do nothing
 * until hasSub turns true.
 */
package cms.tmx.file.order.utils;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.notice.CancelRejectReport;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.notice.InstructionReport;
import cms.tmx.entity.notice.ListExecuteReport;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.entity.trade.TransRecord;
import cms.tmx.entity.trade.basket.BasketCcsOrder;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionFlowRecord;
import cms.tmx.file.order.entity.OrderRecord;
import cms.tmx.file.order.pares.Report;
import cms.tmx.http.api.strategy.dto.CancelRejectReportNew;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.query.CreditDirect;
import cms.tmx.http.query.LifeStatus;
import cms.tmx.http.query.OrderExtra;
import cms.tmx.http.query.PledgeSecurity;
import cms.tmx.http.query.Sofp;
import cms.tmx.http.query.UnderlyingSecurity;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.models.basket.BasketCcsOrderModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.FileUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The DI container creates one shared instance. Queues, flags and buffers belong to the instance,
 * while the offset maps, orderHis and hasSub are static, so any second instance would share that
 * state.
 */
@Creatable
@Singleton
public class FileHander {

	/**
	 * Event bus for subscriptions and output. handleEvent reads the event's code right after
	 * sendEvent, so those stages rely on the handlers having run before sendEvent returns.
	 * postEvent appears only where nothing is read back.
	 */
	@Inject
	protected MEventService es;

	/**
	 * Runs the two queue-draining loops started in init, which leave their loops on interruption,
	 * plus one processing task per moved request file.
	 */
	@Inject
	private ExecutorService exe;

	/**
	 * Runs the deferred flush of collected instruction records that recordInstructionPush
	 * schedules.
	 */
	@Inject
	private MScheduler ms;

	/**
	 * Gives the legs of a basket list id when a basket report has failures.
	 */
	@Inject
	private BasketCcsOrderModel bsktOrderModel;

	/**
	 * Maps cash or account ids to investor ids in the margin and contract query rows.
	 */
	@Inject
	private FundAccountMngServiceImpl fundMng;
	
	@Inject 
	private MarginAccountMap accountMap;
	
	@Inject
	private PortfolioAccountModel portAccModel;

	/**
	 * Core configuration event. It supplies the request and response folder paths and the response
	 * model for each work mode, plus the shared fileorderMap used for latency timing.
	 */
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	private static final Logger logger = LogManager.getLogger(FileHander.class);

	/**
	 * Read offset of a monofile request, keyed by file name. Here it is only written, after a
	 * failed check or parse, to set it back to the offset saved in the event as
	 * "monofile.last.read.pos", so the same content is read again.
	 */
	private static volatile Map<String, Long> monoFileReadPos = new HashMap<String, Long>();

	/**
	 * End offset of the last write per monofile response file, keyed by file name followed by work
	 * mode, e.g. "report.monofile.entrust_done.0.csvscan.work.mode". Both writers read it as the
	 * start position and store the file length after writing.
	 */
	private static volatile Map<String, Long> monoResFileWritePos = new HashMap<String, Long>();
	
	/**
	 * Accounts and portfolios seen in SAVE_ORDER_FUNDID events, keyed by investor id or portfolio
	 * id. Execution reports are dropped before any file is written unless their account, or for
	 * the protobuf form their portfolio, is in this map.
	 */
	private static volatile Map<String, Object> orderHis = new ConcurrentHashMap<>();
	
	/**
	 * Set when the first CcsFundAccount or Portfolio is recorded and never cleared in this class.
	 * Until then onPush, onInstructionPush and both execution-report handlers return at once.
	 */
	private static volatile AtomicBoolean hasSub = new AtomicBoolean(false);

	// 回报发送队列, 监听模式
	private LinkedBlockingQueue<MEvent> monitorQueue = new LinkedBlockingQueue<MEvent>();

	// 回报发送队列，扫单模式使用
	private LinkedBlockingQueue<MEvent> scanQueue = new LinkedBlockingQueue<MEvent>();
	
	/**
	 * Written by setSubscribeHandler and read by receiveCallBack and the monitor loop. It is
	 * volatile so a loop on another thread sees the change on its next pass.
	 */
	private volatile boolean isMonitorSubscribe = false;

	/**
	 * Plays the same role for the scan work mode, its queue and its loop.
	 */
	private volatile boolean isScanSubscribe = false;

	//ccs指令锁
	private static final ReentrantLock INS_LOCK = new ReentrantLock();

	//ccs指令集
	private List<InstructionFlowRecord> recordList = new ArrayList<InstructionFlowRecord>();

	/**
	 * Batch buffer used only by the scan loop. It is cleared before each drain, so a batch never
	 * carries events written in the previous one.
	 */
	private List<MEvent> recordToWrite = new ArrayList<MEvent>();
	
	/**
	 * Groups a scan batch's text by target file name, so several events bound for one file become
	 * one write. threadPush clears it together with recordToWrite.
	 */
	private Map<String, StringBuilder>recordToWriteMap = new HashMap<String, StringBuilder>(32);

	@Inject
	protected IRefDataMng refMng;

	@Inject
	protected IMarketDataMng marketMng;

	/**
	 * Handles of the two loops started in init, kept so close can cancel them.
	 */
	private Future<?> future;

	private Future<?> futureMonitor;
	
	/**
	 * Function codes whose monofile response file is deleted and recreated before writing, so the
	 * file holds only the newest content instead of growing. The query builders below pass codes
	 * from this list, for example 630005 for orders and 630006 for deals. Push reports use 630952,
	 * which is not in the list, so they append.
	 */
	private List<Integer> list = Arrays.asList(630006,630005,630004,630002,500011,640006,640005,640004,640007,640008,640009,640010,640002,630007);

	/**
	 * Cancels both loops with interruption, and they end as their interrupt handling describes. A
	 * null future means init never submitted that loop.
	 */
	@PreDestroy
	private void close() {
		if (future != null) {
			future.cancel(true);
			logger.error("文件单写文件线程关闭");
		}
		if (futureMonitor != null) {
			futureMonitor.cancel(true);
			logger.error("文件单监听模式写文件线程关闭");
		}
	}

	/**
	 * Registers every bus handler, then starts the scan and monitor loops. Until a
	 * "subscribe/res/info" event switches a mode on, receiveCallBack queues nothing for it, and
	 * its loop only sleeps and rechecks each second.
	 */
	@PostConstruct
	public void init() {
		logger.info("=======FileHandler模块初始化");
		// 文件单接口
		es.subscribe("multifile/input", e -> onMultiFileInput(e));
		es.subscribe("monofile/input", e -> onMonoFileInput(e));
		// 推送接口
		es.subscribe("server.sub", e -> onPush(e));
		es.subscribe("uap.push.ExecutionReport", e -> onPush(e));
		es.subscribe("uap.push.OrderCancelReject", e -> onCancelReject(e));
		
		//第一次委托订阅
		es.subscribe(MxTopic.SAVE_ORDER_FUNDID, e -> buildFundMap(e));
		
		es.subscribe("subscribe/res/info", setSubscribeHandler);

		future = exe.submit(() -> {
			threadPush();
		});
		futureMonitor = exe.submit(() -> {
			threadPushMonitor();
		});
	}
	
	
	/**
	 * Switches queueing for one work mode. For example, work.mode "scan.work.mode" with
	 * scan_subscribe_status true makes receiveCallBack queue scan copies, and the scan loop starts
	 * taking them after its current one-second sleep. A false value stops new copies but leaves
	 * queued ones in place.
	 */
	private MEventHandler setSubscribeHandler = e -> {
		String workMode = e.getStr("work.mode");
		if (workMode.equals("monitor.work.mode")) {
			this.isMonitorSubscribe = e.getBool("monitor_subscribe_status");
			logger.info(new StringBuilder("设置isMonitorSubscribe:").append(isMonitorSubscribe).toString());
		} else if (workMode.equals("scan.work.mode")) {
			this.isScanSubscribe = e.getBool("scan_subscribe_status");
			logger.info(new StringBuilder("设置isScanSubscribe:").append(isScanSubscribe).toString());
		} else {
			logger.error("未识别的工作模式对应的状态！");
		}
	};
	
	/**
	 * Records the account or portfolio of a first order, so later reports for it pass the orderHis
	 * filter. A CcsFundAccount is keyed by its investor id and a Portfolio by its id. Any other
	 * payload is ignored and leaves hasSub untouched.
	 */
	private void buildFundMap(MEvent e) {
		Object object = e.get(MxDict.FUND_ACCOUNT);
		if(object instanceof CcsFundAccount) {
			CcsFundAccount cast = CcsFundAccount.class.cast(object);
			orderHis.put(cast.getInvestId(), cast);
			if(!hasSub.get()) {
				hasSub.compareAndSet(false, true);
			}
			return;
		}
		if(object instanceof Portfolio) {
			Portfolio cast = Portfolio.class.cast(object);
			orderHis.put(cast.getId(), cast);
			if(!hasSub.get()) {
				hasSub.compareAndSet(false, true);
			}
			return;
		}
	}

	// 文件操作时间，这个可以结合发送出去的事件（事件携带有这个时间对象）而被通知到
	private void onFileOperationEnd(MEvent e) {
		// Completes the request record started in onMultiFileInput by stamping the end time and
		// sending the event to "file/request/record" again.
		String uuid = e.getStr("file.manipulate.record.uuid");
		long endTime = System.currentTimeMillis();
		e.put("file.manipulate.record.end.time", endTime);
		es.sendEvent("file/request/record", e);
		logger.info(new StringBuilder().append("[").append(uuid).append("]")
				.append("此次文件改变的下单请求完成！ ").toString());
	}
	
	//消息界面告警
	private void onMessageTip(MEvent e, int code, String desc) {
		// Stamps the end time and sets the given code and description on the request event itself,
		// then posts it to the message log, so the record carries the failure reason.
		String uuid = e.getStr("file.manipulate.record.uuid");
		long endTime = System.currentTimeMillis();
		e.put("file.manipulate.record.end.time", endTime);
		e.setCode(code);
		e.setDesc(desc);
		es.postEvent(MxTopic.MESSAGE_LOG, e);
		logger.info(new StringBuilder().append("[").append(uuid).append("] desc[").append(desc).append("]")
				.append("上报消息界面！ ").toString());
	}
	
	private void onMonoFileInput(MEvent e) {
	}
	/*
	 * 多文件接口处理
	 */
	private void onMultiFileInput(final MEvent e) {
		// Handles one request file dropped into the monitored or scanned folder. The record folder
		// comes from the work mode's config key: scan.rec.req.folder for scan,
		// monitor.rec.req.folder otherwise. The file is moved there under its own name, replacing
		// any earlier file of that name, and all later reading uses the moved copy. Processing
		// then continues on the executor, so the bus thread returns at once.
		String uuid = e.getStr("file.manipulate.record.uuid");
		logger.info(new StringBuilder().append("[").append(uuid).append("]").append(" 开始处理此文件==============").toString());
		String srcFile = "";
		try {
			String workMode = e.getStr("work.mode");
			// 获取请求目录路径
			String respath = workMode.equals("scan.work.mode") ? eCore.getStr("scan.rec.req.folder")
					: eCore.getStr("monitor.rec.req.folder");
			File recReqFolder = new File(respath);
			final File file = (File) e.get("file");
			srcFile = file.toPath().toString();
			// the file is read where it is moved to: record folder/file name
			final Path dst = Paths.get(recReqFolder.getAbsolutePath(), file.getName());
			File dstFile = dst.toFile();
			// A failed move throws and is reported from the catch below. A source file held open
			// elsewhere surfaces there as FileSystemException.
			logger.info(new StringBuilder().append("[").append(uuid).append("]")
					.append(" 工作模式[").append(workMode).append("] 多文件模式  准备移动文件到工作备份目录: ")
					.append(dstFile.getAbsolutePath()).toString());
			// 移动
			if (Files.move(file.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING) == null) {
				String msg = new StringBuilder().append("[").append(uuid).append("] 工作模式[").append(workMode).append("]")
						.append("移动").append(file).append("到 ").append(dstFile).append(" fail").toString();
				logger.error(msg);
				onMessageTip(e, 999982, msg);
				return;
			}
			logger.info(new StringBuilder().append("[").append(uuid).append("]").append(" 工作模式[").append(workMode)
					.append("] 多文件模式 移动文件到工作目录: ").append(dstFile.getAbsolutePath()).append("成功").toString());
			// Posted before processing starts. onFileOperationEnd sends the same event again with
			// an end time, so the record gets both ends.
			es.postEvent("file/request/record", e);
			exe.execute(new Runnable() {
				@Override
				public void run() {
					try {
						handleMultiFile(dst, e);
						// The check and parse stages in handleEvent put any failure into the
						// event's code. A failed file gets a message-log entry and no response
						// file, and the finally block still closes its record.
						if (e.getCode() != MEvent.OK) {
							logger.error(new StringBuilder().append("[").append(uuid).append("]").append(file.getName())
									.append(", ").append(e.getDesc()).toString());
							MEvent event = new MEvent();
							event.setDesc(file.getName() + ",文件处理失败，原因：" + e.getDesc());
							es.postEvent(MxTopic.MESSAGE_LOG, event);
							return;
						}
						LoggerUtils.asyncLogger(new StringBuilder().append("[").append(uuid).append("]")
								.append("请求响应完成， 并发事件到界面 : ").append(e.entrySet()).toString());
						// isRes true makes onFileOutput write the event's "res_file.steam" text as
						// it is. The event keeps prefix "res" plus the model, type and guid taken
						// from the request name, with the request's extension as format. So a
						// request x.multifile.order.7.csv is answered by
						// res.multifile.order.7.csv.
						onFileOutput(e, true);
					} catch (IOException ioe) {
						logger.error(new StringBuilder().append("[").append(uuid).append("]").toString(), ioe);
					} finally {
						// Runs on success, failure and exception alike, so every request record
						// gets its end time.
						onFileOperationEnd(e);
						
					}
				}
			});
		} catch (Exception ex) {
			logger.error(new StringBuilder().append("[").append(uuid).append("]").toString(), ex);
			String msg = ex.getMessage();
			// A locked source file surfaces as FileSystemException. Its message is replaced by a
			// readable one naming the source path before the tip is posted with code 999979.
			if (ex instanceof FileSystemException) {
				msg = new StringBuilder().append("另一个程序正在使用此文件").append(srcFile).append("，进程无法访问。").toString();
			}
			onMessageTip(e, 999979, msg);
		}
	}

	/**
	 * Decodes JsonElement payloads into the strategy DTOs by re-serialising them to a string
	 * first.
	 */
	private Gson gson = new Gson();
	
	/**
	 * 服务端撤单拒绝推送
	 * 
	 * @param event
	 */
	private void onCancelReject(MEvent event) {
		// Handles cancel rejects pushed as JSON. Unlike onPush, it runs without the hasSub or
		// orderHis checks, so every such push is reported. An id in the form "a|b|c" keeps only
		// its third part, an id with "|" but another number of parts sets no key, and an id
		// without "|" is used unchanged.
		JsonElement cast = JsonElement.class.cast(event.getObj());
		CancelRejectReportNew report = gson.fromJson(cast.toString(), CancelRejectReportNew.class);
		String clOrderId = report.getClOrdId();
		String clListId = report.getClListId();
		if (!StringUtils.isEmpty(clOrderId)) {
			if (clOrderId.contains("|")) {
				String[] split = clOrderId.split("\\|");
				if (split.length == 3) {
					event.put("client_seq", split[2]);
				}
			} else {
				event.put("client_seq", clOrderId);
			}
		}
		if (!StringUtils.isEmpty(clListId)) {
			if (clListId.contains("|")) {
				String[] splitList = clListId.split("\\|");
				if (splitList.length == 3) {
					event.put("cl_list_id", splitList[2]);
				}
			} else {
				event.put("cl_list_id", clListId);
			}
		}
		event.put("topic", "cancel_reject");
		event.put("cust_no", report.getInvestorId());
		event.put("entrust_no", report.getOrderId());
		event.put("exchange_err_code", report.getCxlRejReason());
		event.put("err_msg", report.getRejMsg());
		this.receiveCallBack(event, 630952, "cancel_reject");

	}

	/**
	 * server推送信息
	 * 
	 * @param event
	 */

	protected void onPush(MEvent event) {
		// Entry point for server pushes. Non-report payloads are ignored. The event is cloned
		// before dispatch, so the report handlers add their keys to a private copy instead of the
		// shared bus event.
		if (!hasSub.get()) {
			return;
		}
		Object evObj = event.getObj();
		if (!this.careRepart(evObj)) {
			return;
		}
		MEvent newEvent = this.clone(3, event);
		if (newEvent == null) {
			logger.error(new StringBuilder("推送信息clone失败，").append(event).toString());
			return;
		}
		// 报盘回报
		if (newEvent.getObj() instanceof ExecutionReport) {
			onExecutionReport(newEvent);
		} else if (newEvent.getObj() instanceof JsonElement) {
			onExecutionReportNew(newEvent);
		} else if (newEvent.getObj() instanceof InstructionReport) {
			onInstructionPush(newEvent);
		} else if (newEvent.getObj() instanceof CancelRejectReport) {
			onOrderCancelPush(newEvent);
		} else if (newEvent.getObj() instanceof ListExecuteReport) {
			onListReport(newEvent);
		}
	}

	/**
	 * Tries event.clone() up to i times. The first attempt is immediate and each retry waits 10 ms
	 * first. With i = 3, attempts run at j = 3, 2 and 1, and null comes back after the third
	 * failure. An interrupted sleep is caught like a clone failure and uses up one attempt.
	 */
	private MEvent clone(int i, MEvent event) {
		int j = i;
		while (j > 0) {
			try {
				if (j != i) {
					logger.info(new StringBuilder("开始尝试clone").append(j).toString());
					Thread.sleep(10);
				}
				return event.clone();
			} catch (Exception e) {
				logger.error(new StringBuilder("clone失败").append(j).toString(), e);
				j--;
			}
		}
		return null;
	}

	/**
	 * Accepts exactly the payload types onPush can dispatch, so other pushes on "server.sub" are
	 * dropped before cloning.
	 */
	private boolean careRepart(Object obj) {
		if (obj instanceof ExecutionReport || obj instanceof JsonElement || obj instanceof InstructionReport
				|| obj instanceof CancelRejectReport || obj instanceof ListExecuteReport) {
			return true;
		}
		return false;
	}

	/**
	 * ccs撤单拒绝
	 * 
	 * @param event
	 */
	private void onOrderCancelPush(MEvent event) {
		// Protobuf form of the cancel reject. cust_no is the part of extAccntId before the first
		// "_", e.g. "A_B" gives "A". extAccntId must therefore contain "_", or substring throws.
		// This form also carries batch_id and portfolio_id, which the JSON form in onCancelReject
		// does not.
		CancelRejectReport report = CancelRejectReport.class.cast(event.getObj());
		String clOrderId = report.getReport().getClOrdId();
		String clListId = report.getReport().getClListId();
		if (!StringUtils.isEmpty(clOrderId)) {
			if (clOrderId.contains("|")) {
				String[] split = clOrderId.split("\\|");
				if (split.length == 3) {
					event.put("client_seq", split[2]);
				}
			} else {
				event.put("client_seq", clOrderId);
			}
		}
		if (!StringUtils.isEmpty(clListId)) {
			if (clListId.contains("|")) {
				String[] splitList = clListId.split("\\|");
				if (splitList.length == 3) {
					event.put("cl_list_id", splitList[2]);
				}
			} else {
				event.put("cl_list_id", clListId);
			}
		}
		event.put("topic", "cancel_reject");
		event.put("cust_no", report.getReport().getExtAccntId().substring(0, report.getReport().getExtAccntId().indexOf("_")));
		event.put("entrust_no", report.getReport().getOrderId());
		event.put("exchange_err_code", report.getReport().getCxlRejReason());
		event.put("err_msg", report.getReport().getRejMsg());
		event.put("batch_id", report.getReport().getListId());
		event.put("portfolio_id", report.getReport().getPortfolioId());
		
		this.receiveCallBack(event, 630952, "cancel_reject");

	}


	
	/**
	 * 接收ccs指令推送
	 * 
	 * @param event
	 */
	private void onInstructionPush(MEvent event) {
		// Collects instruction updates. Each instruction becomes an InstructionFlowRecord, and one
		// already waiting in recordList (by equals) is not added twice. INS_LOCK guards the list
		// against the scheduled flush.
		if (!hasSub.get()) {
			return;
		}
		InstructionReport report = InstructionReport.class.cast(event.getObj());
		INS_LOCK.lock();
		try {
			report.getReport().getInstructionList().forEach(each->{
				InstructionFlowRecord record = new InstructionFlowRecord();
				record.update(each);
				if (!recordList.contains(record)) {
					recordList.add(record);
				}
			});
		} finally {
			INS_LOCK.unlock();
		}
		// Every push schedules a flush. A flush drains all waiting records, so a later flush may
		// find the list empty and write nothing.
		this.recordInstructionPush();
	}

	/**
	 * 指令记录加入推送队列
	 * 
	 */
	private void recordInstructionPush() {
		// Copies and clears the list under the lock, so records arriving during the flush wait for
		// the next one. Each copied record becomes one instruction_flow report.
		ms.schedule(event -> {
			INS_LOCK.lock();
			try {
				List<InstructionFlowRecord> records = new ArrayList<InstructionFlowRecord>(recordList);
				recordList.clear();
				for (InstructionFlowRecord re : records) {
					buildInstructionRecord(re);
				}
			} finally {
				INS_LOCK.unlock();
			}
		}, true);
	}
	
	/**
	 * ccs篮子推送信息
	 * 
	 * @param event
	 */
	private void onListReport(MEvent event) {
		// Reports failed basket legs. Only push type "124" with a non-zero failNum is handled. The
		// legs of the list id are fetched, and those whose status raw value is "56" become one
		// packed line each. The lines are joined with newlines into "res_file.steam" with isRes
		// true, so the writer copies the block instead of packing the parent event.
		String type = event.getStr(MxDict.PUSH_TYPE);
		if (!type.equals("124")) {
			return;
		}
		ListExecuteReport report = ListExecuteReport.class.cast(event.getObj());
		// 失败笔数为0不上报
		int failNum = report.getReport().getFailNum();
		if (failNum == 0) {
			return;
		}
		MEvent parent = new MEvent(8);
		StringBuilder builder = new StringBuilder();
		List<BasketCcsOrder> queryListOrder;
		try {
			queryListOrder = bsktOrderModel.queryListOrder(report.getReport().getListId());
			for (BasketCcsOrder order : queryListOrder) {
				String value = order.getOrdStatus().getRaw();
				if (!"56".equals(value)) {
					continue;
				}
				MEvent ev = new MEvent(8);
				ev.put("list_id", order.getListId());
				ev.put("list_leg_id", order.getLegId());
				// As with the other account ids, the investor id is the extAccntId part before the
				// first "_".
				ev.put("invest_id", order.getExtAccntId().substring(0, order.getExtAccntId().indexOf("_")));
				ev.put("portfolio_id", order.getPortfolioId());
				ev.put("sec_code", order.getInstrument().getSecId());
				ev.put("error_code", order.getErrorCode());
				ev.put("erroe_msg", order.getErrorInfo());
				String clOrderId = order.getClOrderId();
				// A three-part id "a|b|c" is cut to "c". Other ids are kept whole, including ones
				// that contain "|".
				if (!StringUtils.isEmpty(clOrderId) && clOrderId.contains("|")) {
					String[] split = clOrderId.split("\\|");
					if (split.length == 3) {
						clOrderId = split[2];
					}
				}
				String clListId = order.getClListId();
				if (!StringUtils.isEmpty(clListId) && clListId.contains("|")) {
					String[] split = clListId.split("\\|");
					if (split.length == 3) {
						clListId = split[2];
					}
				}
				ev.put("cl_order_id", clOrderId);
				ev.put("cl_list_id", clListId);
				ev.put("topic", "response_batch_entrust_confirm");
				String line = Report.packLine(ev);
				// A blank packed line ends the method, so none of the lines gathered so far are
				// reported for this push.
				if (line.trim().equals("")) {
					return;
				}
				builder.append(line);
				builder.append('\n');
			}
			parent.put("res_file.steam", builder.toString());
			parent.put("isRes", true);
			// Function code 0 is not in the truncation list, so in monofile mode each failure
			// block is appended to the file of type batch_entrust_fail.
			this.receiveCallBack(parent, 0, "batch_entrust_fail");
		} catch (MException e) {
			logger.error("根据批次号查询篮子单失败", e);
		}
	}
	
	
	
	/**
	 * JSON form of an execution report. The market indicator code and the trimmed client and list
	 * ids are added before the account check. Only reports whose investor id is in orderHis reach
	 * a builder. The exec type value picks the builder: "48" confirm, "52" cancel, "56" reject,
	 * "70" done. Any other value writes nothing.
	 */
	private void onExecutionReportNew(MEvent event) {
		JsonElement cast = JsonElement.class.cast(event.getObj());
		cms.tmx.http.api.strategy.dto.ExecutionReport report = gson.fromJson(cast.toString(),
				cms.tmx.http.api.strategy.dto.ExecutionReport.class);
		if (!hasSub.get()) {
			return;
		}
		String account = report.getInvestorId();
		String clOrderId = report.getClOrdId();
		String clListId = report.getListId();
		String code = MarketIndicator.getCode(report.getInstrument().getMarketIndicator());
		event.put("market_indicator",code);
		if (!StringUtils.isEmpty(clOrderId)) {
			if (clOrderId.contains("|")) {
				String[] split = clOrderId.split("\\|");
				if (split.length == 3) {
					event.put("client_seq", split[2]);
				}
			} else {
				event.put("client_seq", clOrderId);
			}
		}

		if (!StringUtils.isEmpty(clListId)) {
			if (clListId.contains("|")) {
				String[] splitList = clListId.split("\\|");
				if (splitList.length == 3) {
					event.put("cl_list_id", splitList[2]);
				}
			} else {
				event.put("cl_list_id", clListId);
			}
		}
		
		// Only the investor id is checked here, whereas the protobuf path also accepts a known
		// portfolio id.
		if(!orderHis.containsKey(account)) {
			return;
		}

		String type = report.getExecType().getValue();
		switch (type) {
		case "48":
			this.buildEntrustConfirmReportNew(event, report);
			break;
		case "52":
			this.buildEntrustCancelReportNew(event, report);
			break;
		case "56":
			this.buildEntrustRejectReportNew(event, report);
			break;
		case "70":
			this.buildEntrustDoneReportNew(event, report);
			break;
		default:
			break;
		}
	}
	

	/**
	 * Builds an entrust_done row from the JSON report. Side and order status are parsed as
	 * integers before conversion, so their values must be numeric. The account fills both cust_no
	 * and fund_acc_no, and contract_no stays blank.
	 */
	private void buildEntrustDoneReportNew(MEvent event, cms.tmx.http.api.strategy.dto.ExecutionReport report) {
		event.put("topic", "entrust_done");
		event.put("cust_no", report.getAccount());
		event.put("contract_no", "");
		event.put("bs", ConvertUtils.getBsFlag(Integer.parseInt(report.getSide().getValue())));
		event.put("market_code", ConvertUtils.getMarketInt(report.getInstrument().getMarket()));
		event.put("done_no", report.getExecId());
		event.put("done_vol", report.getLastQty());
		event.put("done_time", report.getTransactTime());
		event.put("done_price", report.getLastPx());
		event.put("done_amt", report.getTradeAmount());
		event.put("done_status", report.getOrdStatus().getValue());
		event.put("fund_acc_no", report.getAccount());
		event.put("holder_acc_no", report.getInvestorSecId());
		event.put("sec_code", report.getInstrument().getSecurityId());
		event.put("entrust_status", ConvertUtils.getOrderStatus(Integer.parseInt(report.getOrdStatus().getValue())));
		event.put("org_contract_no", report.getOrderId());
		event.put("rpt_contract_no",report.getReportOrdId());
		event.put("amount", report.getOrderAmount());
		this.receiveCallBack(event, 630952, "entrust_done");
	}

	/**
	 * entrust_status is the raw status value here, not converted through ConvertUtils as in the
	 * done row.
	 */
	private void buildEntrustCancelReportNew(MEvent event, cms.tmx.http.api.strategy.dto.ExecutionReport report) {
		event.put("topic", "entrust_cancel");
		event.put("cust_no", report.getAccount());
		event.put("entrust_no", report.getOrderId());
		event.put("entrust_status", report.getOrdStatus().getValue());
		event.put("cancel_vol", report.getCxlQty());
		this.receiveCallBack(event, 630952, "entrust_cancel");
	}

	/**
	 * Reject row with the order id and the rejection reason and message.
	 */
	private void buildEntrustRejectReportNew(MEvent event, cms.tmx.http.api.strategy.dto.ExecutionReport report) {
		event.put("topic", "entrust_reject");
		event.put("cust_no", report.getAccount());
		event.put("entrust_no", report.getOrderId());
		event.put("exchange_err_code", report.getOrdRejReason());
		event.put("err_msg", report.getRejMsg());
		this.receiveCallBack(event, 630952, "entrust_reject");
	}

	/**
	 * Confirm row with order quantity, price, ids and confirm time. contract_no is left blank, as
	 * in the done row.
	 */
	private void buildEntrustConfirmReportNew(MEvent event, cms.tmx.http.api.strategy.dto.ExecutionReport report) {
		event.put("topic", "entrust_confirm");
		event.put("cust_no", report.getAccount());
		event.put("contract_no", "");
		event.put("bs", ConvertUtils.getBsFlag(Integer.parseInt(report.getSide().getValue())));
		event.put("market_code", ConvertUtils.getMarketInt(report.getInstrument().getMarket()));
		event.put("entrust_vol", report.getOrderQty());
		event.put("price", report.getPrice());
		event.put("holder_acc_no", report.getInvestorSecId());
		event.put("sec_code", report.getInstrument().getSecurityId());
		event.put("rpt_contract_no", report.getReportOrdId());
		event.put("org_contract_no", report.getOrderId());
		event.put("amount", report.getOrderAmount());
		event.put("confirm_time", report.getTransactTime());
		this.receiveCallBack(event, 630952, "entrust_confirm");
	}

	/**
	 * Guid counter shared by every outgoing report across all topics, starting at 0. The first
	 * report gets "0" and the next "1", whatever their topics.
	 */
	private final AtomicInteger scan_guid = new AtomicInteger();

	/**
	 * Fetched lazily from eCore on the first execution report. While eCore has none, it stays
	 * null, the lookup is retried on each report, and timing is skipped.
	 */
	private ConcurrentHashMap<String, OrderRecord> fileorderMap;

	/**
	 * 接收ccs委托推送
	 * 
	 * @param event
	 */
	private void onExecutionReport(MEvent event) {
		// Protobuf form of an execution report. Besides trimming the ids, it measures order
		// latency. For a three-part client order id found in fileorderMap, the first report stamps
		// the record's end time, and later reports leave it because it is no longer 0. The report
		// goes on only if its portfolio or its account is known in orderHis.
		if (!hasSub.get()) {
			return;
		}
		if (fileorderMap == null) {
			fileorderMap = (ConcurrentHashMap<String, OrderRecord>) this.eCore.get("fileorderMap");
		}
		ExecutionReport report = ExecutionReport.class.cast(event.getObj());
		String account = report.getReport().getExtAccntId().substring(0, report.getReport().getExtAccntId().indexOf("_"));
		String portfolioId = report.getReport().getPortfolioId();
		String clOrderId = report.getReport().getClOrdId();
		String clListId = report.getReport().getClListId();
		if (!StringUtils.isEmpty(clOrderId)) {
			if (clOrderId.contains("|")) {
				String[] split = clOrderId.split("\\|");
				if (split.length == 3) {
					event.put("client_seq", split[2]);
					String clOrdId = split[2];
					if (fileorderMap == null || fileorderMap.get(clOrdId) == null) {
						//stop calc
					} else {
						OrderRecord record = fileorderMap.get(clOrdId);
						if (record.getEndTime() == 0) {
							record.setEndTime(System.currentTimeMillis());
							logger.error(new StringBuilder("fileorder test,").append(report.getReport().getReportOrdId()).append(record.getClOrderId()).append(",").append(record.getTimeCost()).toString());
						}
					}
				}
			} else {
				event.put("client_seq", clOrderId);
			}
		}
		if (!StringUtils.isEmpty(clListId)) {
			if (clListId.contains("|")) {
				String[] splitList = clListId.split("\\|");
				if (splitList.length == 3) {
					event.put("cl_list_id", splitList[2]);
				}
			} else {
				event.put("cl_list_id", clListId);
			}
		}
		
		if(!orderHis.containsKey(portfolioId) && !orderHis.containsKey(account)) {
			return;
		}

		// The numeric exec type becomes its decimal string, so the same case labels as the JSON
		// path apply.
		String type = Integer.toString(report.getType());
		switch (type) {
		case "48":
			this.buildEntrustConfirmReport(event, report);
			break;
		case "52":
			this.buildEntrustCancelReport(event, report);
			break;
		case "56":
			this.buildEntrustRejectReport(event, report);
			break;
		case "70":
			this.buildEntrustDoneReport(event, report);
			break;
		default:
			break;
		}
	}

	/**
	 * Common exit for every outgoing report. It stamps the file-naming keys (prefix "report",
	 * format csv, type equal to topic), then queues one clone per subscribed work mode. Each clone
	 * gets its own file.model from that mode's response.model setting and its own work.mode. With
	 * neither mode subscribed the event is dropped, though the guid counter still advances.
	 */
	private void receiveCallBack(MEvent event, int FunctionCode, String topic) {
		String uuid = UUID.randomUUID().toString();
		// In multifile mode each report takes the next number, a file of its own; a monofile mode's
		// clone takes 0, so every report of a topic goes to one fixed file name,
		// "report.monofile.<topic>.0.csv" (each mode by its own setting).
		event.put("file.manipulate.record.uuid", uuid);
		event.setFunctionCode(FunctionCode);
		event.put("file.format", "csv");
		event.put("file.guid", String.valueOf(scan_guid.getAndIncrement()));
		event.put("file.type", topic);
		event.put("file.prefix", "report");
		event.put("topic", topic);
		try {
			if (this.isMonitorSubscribe) {
				// Cloned per mode because the two copies differ in file.model, guid and work.mode
				// and are written by different loops.
				MEvent clone = event.clone();
				clone.setFunctionCode(FunctionCode);
				clone.put("file.model", eCore.getStr("monitor.response.model"));
				clone.put("file.guid", clone.getStr("file.model").equals("monofile") ? "0" : event.getStr("file.guid"));
				clone.put("work.mode", "monitor.work.mode");
				this.monitorQueue.put(clone);
				logger.info(new StringBuilder("监听模式推送事件放入消息队列，事件UUID： ").append(uuid).append(" 当前排队数量：")
						.append(this.monitorQueue.size()).toString());
			}
			if (this.isScanSubscribe) {
				MEvent clone = event.clone();
				clone.setFunctionCode(FunctionCode);
				clone.put("file.model", eCore.getStr("scan.response.model"));
				clone.put("file.guid", clone.getStr("file.model").equals("monofile") ? "0" : event.getStr("file.guid"));
				clone.put("work.mode", "scan.work.mode");
				this.scanQueue.put(clone);
			}
		} catch (InterruptedException e) {
			logger.error(new StringBuilder("filehandler enqueue failed: ").append(Thread.currentThread()).toString(), e);
		}
	}

	/**
	 * Scan-mode writer loop. While scan is off, it sleeps a second and checks again. With more
	 * than five events waiting, it drains up to 30 into one batch for the list writer; otherwise
	 * it blocks on take for a single event. For example, 40 waiting events go out as a batch of 30
	 * and then a batch of the remaining 10.
	 */
	private void threadPush() {
		while (true) {
			MEvent ePush = null;
			if (!this.isScanSubscribe) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					logger.error("文件单推送线程中断", e);
					Thread.currentThread().interrupt();
					return;
				}
			}
			try {
				if (this.isScanSubscribe) {
					// The batch path through the list overload always writes into the scan
					// response folder. It appends to the file named from each event's keys,
					// without the multifile temp-and-move step or the truncation list.
					if (scanQueue.size() > 5) {
						recordToWrite.clear();
						recordToWriteMap.clear();
						scanQueue.drainTo(recordToWrite, 30);
						logger.info(new StringBuilder("扫单队列取出消息事件，size： ").append(recordToWrite.size()).append(" 当前队列剩余数量：")
								.append(this.scanQueue.size()).toString());
						onFileOutput(recordToWrite, false);
					} else {
						ePush = this.scanQueue.take();
						String UUID = ePush.getStr("file.manipulate.record.uuid");
						logger.info(new StringBuilder("扫单队列取出消息事件，事件UUID： ").append(UUID).append(" 当前队列剩余数量：")
								.append(this.scanQueue.size()).toString());
						onFileOutput(ePush, false);
					}
				}
			} catch (InterruptedException e) {
				logger.error(new StringBuilder("[push manager] dequeue failed: ").append(Thread.currentThread())
						.toString(), e);
				// Interruption restores the interrupt flag and ends the loop by throwing (an
				// interrupted sleep returns instead), which is how close() stops this thread through
				// future.cancel(true). Any other exception
				// is logged, and the loop keeps serving the queue.
				Thread.currentThread().interrupt();
				throw new RuntimeException();
			} catch (Exception e) {
				logger.error(new StringBuilder("single push failed: ").append(Thread.currentThread())
						.append(ePush == null ? "" : ePush.get(MxDict.METHOD_CODE)).toString(), e);
			}
		}
	}

	/**
	 * Monitor-mode writer loop. While monitor is off, it sleeps a second. Once on, it takes one
	 * event at a time and writes it through the single-event writer, with no batching.
	 */
	private void threadPushMonitor() {
		while (true) {
			MEvent ePush = null;
			if (!this.isMonitorSubscribe) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					logger.error("文件单监听推送线程中断", e);
					Thread.currentThread().interrupt();
					return;
				}
			}
			try {
				if (this.isMonitorSubscribe) {
					ePush = this.monitorQueue.take();
					String UUID = ePush.getStr("file.manipulate.record.uuid");
					logger.info(new StringBuilder("监听队列取出消息事件，事件UUID： ").append(UUID).append(" 当前队列剩余数量：")
							.append(this.monitorQueue.size()).toString());
					onFileOutput(ePush, false);
				}
			} catch (InterruptedException e) {
				logger.error(new StringBuilder("[push manager] dequeue failed: ").append(Thread.currentThread())
						.toString(), e);
				Thread.currentThread().interrupt();
				// Throwing here ends the monitor loop while it is subscribed (an interrupted sleep
				// returns); cancel(true) in close() relies on both.
				throw new RuntimeException();
			} catch (Exception e) {
				logger.error(new StringBuilder("single push failed: ").append(Thread.currentThread())
						.append(ePush == null ? "" : ePush.get(MxDict.METHOD_CODE)).toString(), e);
			}
		}
	}

	/* 处理多文件模式 的消息事件 */
	private void handleMultiFile(final Path dst, MEvent e) throws IOException {
		String uuid = e.getStr("file.manipulate.record.uuid");

		// 获取此次事件的列表请求的 文件名称， 文件类别， 文件guid...
		String filename = FileUtils.getName(dst.toString());
		// The request name is split on dots, and its second, third and fourth parts become
		// file.model, file.type and file.guid. For example, x.multifile.order.7.csv gives
		// multifile, order and 7, and the extension gives file.format. Names need at least four
		// dot-separated parts.
		String[] fields = filename.split("\\.");
		logger.info(new StringBuilder().append("[").append(uuid).append("]").append(" 多文件模式  ")
				.append("receving filename: ").append(filename).toString());
		e.put("file.name", filename);
		e.put("file.type", fields[2]);
		e.put("file.guid", fields[3]);
		e.put("file.model", fields[1]);
		String format = FileUtils.getFileExt(dst.toString());
		e.put("file.format", format);
		// The whole file is read into memory and passed on as bytes under "file.steam" for the
		// check and parse stages.
		byte[] bytes = Files.readAllBytes(dst);
		logger.info(new StringBuilder().append("[").append(uuid).append("]")
				.append(" receving content[").append(new String(bytes)).append("]").toString());
		e.put("file.steam", bytes);
		handleEvent(e);
	}

	/**
	 * Runs the request through format-specific bus stages, e.g. "file/check/format/request/csv"
	 * and then "file/parsing/request/csv". A failed stage posts a message, and a parse failure
	 * also raises the record's error count. A file with no parsed trades stops here; otherwise the
	 * event goes to "tran/file".
	 */
	private void handleEvent(MEvent e) {
		String uuid = e.getStr("file.manipulate.record.uuid");
		String format = e.getStr("file.format");
		e.put("file.prefix", "res");
		logger.info(new StringBuilder().append("[").append(uuid).append("]")
				.append("  开始格式校验  event:").append(e.entrySet()).toString());
		es.sendEvent(new StringBuilder().append("file/check/format/request/").append(format).toString(), e);

		if (e.getCode() != MEvent.OK) {
			logger.error(new StringBuilder().append("[").append(uuid).append("]").append(" 格式校验错误:  ")
					.append(e.getDesc()).toString());
			File file = (File) e.get("file");
			// For a monofile request, the offset saved before this read is put back, so its next
			// read starts at the same content again.
			if (e.getStr("file.model").equals("monofile")) {
				long readPos = e.getLong("monofile.last.read.pos");
				logger.info(new StringBuilder().append("[").append(uuid).append("]")
						.append("  格式校验不对  回滚阅读位置到上次结束位置[").append(readPos).append("]").toString());
				monoFileReadPos.put(file.getName(), readPos);
			}
			MEvent event = new MEvent();
			event.setDesc(file.getName() + "，文件单格式校验错误,  " + e.getDesc());
			es.postEvent(MxTopic.MESSAGE_LOG, event);
			return;
		}

		logger.info(new StringBuilder().append("[").append(uuid).append("]")
				.append("  开始解析字段").toString());
		es.sendEvent(new StringBuilder().append("file/parsing/request/").append(format).toString(), e);
		if (e.getCode() != MEvent.OK) {
			logger.error(new StringBuilder().append("[").append(uuid).append("]")
					.append(" parsing error,  ").append(e.getDesc()).toString());
			File file = (File) e.get("file");
			if (e.getStr("file.model").equals("monofile")) {
				long readPos = e.getLong("monofile.last.read.pos");
				logger.info(new StringBuilder().append("[").append(uuid).append("]")
						.append("  解析字段错误  回滚阅读位置到上次结束位置[").append(readPos).append("]").toString());
				monoFileReadPos.put(file.getName(), readPos);
			}

			// The error count starts at 1 and grows by one per failed parse of the same event:
			// absent becomes 1, then 1 becomes 2.
			boolean containsKey = e.containsKey("file.manipulate.record.error.count");
			if (containsKey) {
				e.replace("file.manipulate.record.error.count",
						e.getInt("file.manipulate.record.error.count") + 1);
			} else {
				e.put("file.manipulate.record.error.count", 1);
			}
			es.postEvent("file/request/record", e);
			es.postEvent(MxTopic.MESSAGE_LOG, e);
			return;
		}

		// The parse stage puts one child event per trade into children. A file that parses to zero
		// children ends here without placing orders.
		int count = e.children.size();
		logger.error(new StringBuilder().append("[").append(uuid).append("]")
				.append(" 解析成功, 总共[").append(count).append("]笔交易").toString());
		if (count == 0) {
			return;
		}

		logger.info(new StringBuilder().append("[").append(uuid).append("]").append(" 开始处理下单").toString());
		es.sendEvent("tran/file", e);

	}

	/**
	 * Retry counter for monofile writes that fail to open the file. It is reset after each
	 * successful write.
	 */
	private int times = 0;

	/**
	 * Writes one event's content to its response file. This method and its list overload are
	 * synchronized on this instance, so the two loops and the request tasks never write at the
	 * same time. The response folder comes from the work mode's res.req.folder key, and a missing
	 * folder is reported and skips the write. Multifile writes go to the record folder first and
	 * are then moved; monofile writes are appended at a tracked offset.
	 */
	private synchronized void onFileOutput(MEvent e, boolean isRes) {
		long start = System.nanoTime();
		String uuid = e.getStr("file.manipulate.record.uuid");
		LoggerUtils.asyncLogger(new StringBuilder().append("[").append(uuid).append("]").append("开始处理").toString());
		try {
			long begin = System.nanoTime();
			String workMode = e.getStr("work.mode");
			// 获取请求目录路径
			String respath = workMode.equals("scan.work.mode") ? eCore.getStr("scan.res.req.folder")
					: eCore.getStr("monitor.res.req.folder");
			File resFolder = new File(respath);
			logger.info(new StringBuilder().append("[").append(uuid).append("] ").append("事件的工作模式[")
					.append(workMode).append("]，开始处理写入文件    : ").append(resFolder.getPath()).toString());
			if (!resFolder.exists()) {
				logger.error(new StringBuilder().append("[").append(uuid).append("]").append(" 回报目录未创建  ！")
						.toString());
				this.reportMessage(new StringBuilder().append("不存在的回报目录[").append(resFolder.getPath()).append("]")
						.toString());
				return;
			}

			String format = e.getStr("file.format");
			String type = e.getStr("file.type");
			String guid = e.getStr("file.guid");
			boolean bool = e.getBool("isRes");
			String stream = null;
			// Push reports are packed into one CSV line plus "\n". Query results and request
			// replies carry isRes, as argument or event key, and write their prepared
			// "res_file.steam" text; empty text is skipped.
			if(!(isRes || bool)) {
				stream = Report.packLine(e);
				stream += "\n";
			} else {
				stream = e.getStr("res_file.steam");
				if(stream.isEmpty()) {
					return;
				}
			}

			logger.info(new StringBuilder().append("[").append(uuid).append("]").append("事件的工作模式[")
					.append(workMode).append("] 打包耗时[").append(System.currentTimeMillis() - start).append("]")
					.append("发送事件去处理打包需要写入的内容 , 内容个数：").append(e.children.size()).append(",format[").append(format)
					.append("], type[").append(type).append("]").append(e).toString());
			String model = e.getStr("file.model");
			String file_prefix = e.getStr("file.prefix");
			String recpath = workMode.equals("scan.work.mode") ? eCore.getStr("scan.rec.req.folder")
					: eCore.getStr("monitor.rec.req.folder");
			File recResFolder = new File(recpath);

			// The file name is prefix.model.type.guid.format. For example, report, monofile,
			// entrust_done, 0 and csv give "report.monofile.entrust_done.0.csv".
			String name = String.format("%s.%s.%s.%s.%s", file_prefix, model, type, guid, format);
			Path resPath = Paths.get(resFolder.getAbsolutePath(), name);
			logger.info(new StringBuilder().append("[").append(uuid).append("]").append("打包内容 [").append(stream)
					.append("], 文件前缀[").append(file_prefix).append("], 文件模式[").append(model).append("] 文件名[")
					.append(name).append("] 工作路径[").append(recResFolder).append("]").toString());

			if (stream.isEmpty()) {
				logger.info(new StringBuilder().append("[").append(uuid).append("]").append("内容为空忽略")
						.toString());
				return;
			}

			// The file is assembled in the record folder and moved into the response folder only
			// after its content is written, replacing any file of that name.
			if (model.equals("multifile")) {
				logger.info(new StringBuilder().append("[").append(uuid).append("]")
						.append("多文件模式下 工作目录中 先写入 临时文件 ").toString());
				Path recordPath = Paths.get(recResFolder.getAbsolutePath(), name);
				File recordFile = recordPath.toFile();

				start = System.currentTimeMillis();
				if (!recordFile.exists()) {
					logger.info(new StringBuilder().append("[").append(uuid).append("]")
							.append("多文件模式下 创建工作目录中的 临时文件 : ").append(recordFile.getPath()).toString());
					recordFile.createNewFile();
				}
				// Appending lets the pages of one full query collect in the same record file. With
				// query_all set, each page that is not the last returns after writing and leaves
				// the file in the record folder. The page with query_all_end appends and then
				// moves it. For three pages, pages 1 and 2 only append, and page 3 appends and
				// moves.
				FileOutputStream fos = new FileOutputStream(recordFile, true);
				// 全量查询
				if (e.getBool("query_all")) {
					fos.write(stream.getBytes());
					fos.close();
					if(!e.getBool("query_all_end")) {
						logger.info(new StringBuilder("全量查询分页写 [").append(uuid).append("] 写文件耗时[")
								.append(System.currentTimeMillis() - start).append("], pageIndex[")
								.append(e.getInt("query_all_page_index")).append("]").append("当前不是最后一页").toString());
						return;
					}
					logger.info(new StringBuilder(" [").append(uuid).append("],")
							.append("全量查询分页写, 最后一页, pageIndex[")
							.append(e.getInt("query_all_page_index")).append("] ").toString());
				} else {
					fos.write(stream.getBytes());
					fos.close();
					logger.info(new StringBuilder().append("[").append(uuid).append("]")
							.append(" 标准请求， 写文件耗时[").append(System.currentTimeMillis() - start).append("]").toString());
				}
				
				logger.info("[" + uuid + "]" + "多文件模式下 最后移动到回报目录: " + resPath.toFile().getPath());
				if (Files.move(recordPath, resPath, StandardCopyOption.REPLACE_EXISTING) != null)
					logger.info("[" + uuid + "]" + "多文件模式下 移动到回报目录下成功 ");
				else {
					logger.info("[" + uuid + "]" + "多文件模式下 移动到回报目录下失败 ");
					this.reportMessage(new StringBuilder().append("多文件模式下 移动到[").append(resPath.toFile().getPath())
							.append("]失败").toString());
				}
			} else {// 单文件模式
				LoggerUtils.asyncLogger(new StringBuilder().append("[").append(uuid).append("]")
						.append("单文件模式下 工作目录中 直接追加内容  ").toString());
				RandomAccessFile randomResFile = null;

				try {
					// The start offset is the saved end of the last write for this name and mode.
					// A newly created file starts at 0. A file whose length differs from the saved
					// offset, because it was emptied or extended outside this class, starts at its
					// real length, so writing always begins at the current end. For example, a
					// saved offset of 500 with the file emptied to 0 gives 0.
					long WritePos = 0;

					if (monoResFileWritePos.containsKey(name + workMode))
						WritePos = monoResFileWritePos.get(name + workMode);

					logger.info(new StringBuilder().append("[").append(uuid).append("]").append("单文件模式下最后追加内容[").append(stream)
							.append("]").append("到回报目录: ").append(resPath.toFile().getPath()).append(", 保存的开始写位置[")
							.append(WritePos).append("]").toString());

					if (!resPath.toFile().exists()) {
						resPath.toFile().createNewFile();
						WritePos = 0;
					}

					if (resPath.toFile().isFile())
						if (resPath.toFile().length() != WritePos)
							WritePos = resPath.toFile().length();
					
					// For a code in the truncation list, the file is replaced by an empty one
					// first, so after the write it holds exactly this response.
					if (list.contains(e.getFunctionCode()) && resPath.toFile().exists()) {
						resPath.toFile().delete();
						resPath.toFile().createNewFile();
						WritePos = 0;
					}

					LoggerUtils.asyncLogger(
							new StringBuilder().append("[").append(uuid).append("]").append("单文件模式下最后追加内容到回报目录: ")
									.append(resPath.toFile().getPath()).append(", 调整后的开始写位置[").append(WritePos).append("]").toString());

					// 写文件
					randomResFile = new RandomAccessFile(resPath.toFile(), "rw");
					randomResFile.seek(WritePos);
					randomResFile.write(stream.getBytes());
					WritePos = randomResFile.length();

					// The new length becomes the next start offset for this name and mode.
					monoResFileWritePos.put(name + workMode, WritePos);
					LoggerUtils.asyncLogger(new StringBuilder().append("[").append(uuid).append("]")
							.append("单文件模式下最后追加内容到文件[").append(name + workMode).append("]  结束写位置[").append(WritePos).append("]")
							.append("耗时").append(System.nanoTime() - begin).toString());
					times = 0;
				} catch (FileNotFoundException fnfe) {
					logger.error(new StringBuilder().append("[").append(uuid).append("]").toString(), fnfe);
					times++;
					if (times < 3) {
						logger.info(new StringBuilder("文件被占用 开始重试 次数 ").append(times).toString());
						onFileOutput(e, isRes);
					}
				} catch (Exception ex) {
					logger.error(new StringBuilder().append("[").append(uuid).append("]").toString(), ex);
					this.reportMessage(new StringBuilder().append("单文件模式下 追加内容到文件[").append(name + workMode)
							.append("]失败， 拒绝访问！").toString());
				} finally {
					// Closing in finally releases the handle on every outcome, including after a
					// retry.
					if (randomResFile != null)
						try {
							randomResFile.close();
						} catch (IOException closeEx) {
							logger.error(new StringBuilder().append("[").append(uuid).append("]").toString(),
									closeEx);
							this.reportMessage("单文件模式下  关闭文件失败");
						}
				}
			}

		} catch (Exception ex) {
			logger.error(new StringBuilder().append("[").append(uuid).append("]").toString(), ex);
			this.reportMessage(new StringBuilder(" 写回报文件失败，").append(ex.getMessage()).toString());
		}
	}
	
	
	/**
	 * Batch writer for the scan loop. Each event's text is appended to a StringBuilder per target
	 * file name, then each file gets one write at its offset. It uses the same offset rules as the
	 * single-event monofile path, but without the truncation list or retries. For example, eight
	 * entrust_done events in monofile mode share "report.monofile.entrust_done.0.csv" and become
	 * one write.
	 */
	private synchronized void onFileOutput(List<MEvent> events, boolean isRes) {
		String workMode = "scan.work.mode";
		String respath = eCore.getStr("scan.res.req.folder");
		// 获取请求目录路径
		File resFolder = new File(respath);
		logger.info(new StringBuilder("扫单事件开始批量处理写入文件    : ").append(resFolder.getPath()).toString());
		if (!resFolder.exists()) {
			logger.error(new StringBuilder("回报目录未创建  ！").append(resFolder.getPath()).toString());
			this.reportMessage(new StringBuilder("不存在的回报目录[").append(resFolder.getPath()).append("]").toString());
			return;
		}
		
		for (MEvent e : events) {
			String uuid = e.getStr("file.manipulate.record.uuid");
			try {
				String format = e.getStr("file.format");
				String type = e.getStr("file.type");
				String guid = e.getStr("file.guid");
				boolean bool = e.getBool("isRes");
				String model = e.getStr("file.model");
				String file_prefix = e.getStr("file.prefix");
				String name = String.format("%s.%s.%s.%s.%s", file_prefix, model, type, guid, format);
				// The entry is created before the text is known. An event with empty or failing
				// text can leave an empty entry, whose write adds nothing and only records the
				// offset.
				StringBuilder sb = recordToWriteMap.get(name);
				if (sb == null) {
					sb = new StringBuilder();
					recordToWriteMap.put(name, sb);
				}
				String stream = null;
				if(!(isRes || bool)) {
					stream = Report.packLine(e);
					stream += "\n";
				} else {
					stream = e.getStr("res_file.steam");
					if(stream.isEmpty()) {
						continue;
					}
				}
				sb.append(stream);
			} catch (Exception ex) {
				logger.error(new StringBuilder().append("[").append(uuid).append("]").toString(), ex);
				this.reportMessage(new StringBuilder(" 写回报文件失败，").append(ex.getMessage()).toString());
			}
		}
		logger.info("单文件模式下 工作目录中 直接追加内容  ");
		// Entries are written in HashMap order. A failure on one file is reported, and the other
		// files are still written.
		for (Map.Entry<String, StringBuilder> entry : recordToWriteMap.entrySet()) {
			long begin = System.nanoTime();
			RandomAccessFile randomResFile = null;
			try {
				long WritePos = 0;
				if (monoResFileWritePos.containsKey(entry.getKey() + workMode))
					WritePos = monoResFileWritePos.get(entry.getKey() + workMode);
				// create file
				Path resPath = Paths.get(resFolder.getAbsolutePath(), entry.getKey());
				logger.info(new StringBuilder("单文件模式下最后追加内容[").append(entry.getValue()).append("]").append("到回报目录: ")
						.append(resPath.toFile().getPath()).append(", 保存的开始写位置[").append(WritePos).append("]")
						.toString());
				if (!resPath.toFile().exists()) {
					resPath.toFile().createNewFile();
					WritePos = 0;
				}

				if (resPath.toFile().isFile())
					if (resPath.toFile().length() != WritePos)
						WritePos = resPath.toFile().length();
				// 写文件
				randomResFile = new RandomAccessFile(resPath.toFile(), "rw");
				randomResFile.seek(WritePos);
				randomResFile.write(entry.getValue().toString().getBytes());
				WritePos = randomResFile.length();

				monoResFileWritePos.put(entry.getKey() + workMode, WritePos);
				logger.info(new StringBuilder("单文件模式下最后追加内容到文件[").append(entry.getKey()).append(workMode).append("]  结束写位置[")
						.append(WritePos).append("]").append("耗时").append(System.nanoTime() - begin).toString());
			} catch (Exception ex) {
				logger.error("[批量写回报文件出错]", ex);
				this.reportMessage(new StringBuilder("单文件模式下 追加内容到文件[").append(entry.getKey()).append(workMode)
						.append("]失败， 拒绝访问！").toString());
			} finally {
				if (randomResFile != null)
					try {
						randomResFile.close();
					} catch (IOException closeEx) {
						logger.error("[批量写回报文件出错]", closeEx);
						this.reportMessage("单文件模式下  关闭文件失败");
					}
			}
		}
	}

	private void reportMessage(String content) {
		// 推送到界面
		MEvent event = new MEvent();
		event.setDesc(content);
		es.postEvent(MxTopic.MESSAGE_LOG, event);
	}

	/**
	 * 发送ccs指令流水记录
	 * 
	 * @param re
	 */
	private void buildInstructionRecord(InstructionFlowRecord re) {
		// A three-part id "a|b|c" gives "c", an id with "|" but another number of parts gives "",
		// and an id without "|" is used as it is.
		String clInstructionId = "";
		if(!StringUtils.isEmpty(re.getClInstructionId()) && re.getClInstructionId().contains("|")){
			String[] split = re.getClInstructionId().split("\\|");
			if (split.length == 3) {
				clInstructionId = split[2];
			}
		} else {
			clInstructionId = re.getClInstructionId();
		}
		MEvent event = new MEvent(); // 创建报文头
		event.put("topic", "instruction_flow");
		event.put("INSTRUCTION_ID", re.getInstructionId());
		event.put("cl_instruction_id", clInstructionId);
		event.put("INSTRUCTION_STATUS_CODE", re.getInstructionStatusCode());
		event.put("INSTRUCTION_STATUS", re.getInstructionStatus().getValue());
		event.put("INSTRUCTION_REMARK", re.getRemark());
		this.receiveCallBack(event, 630952, "instruction_flow");
	}

	/**
	 * The account fields take the extAccntId part before the first "_", e.g. "A_B" gives "A", as
	 * in the other protobuf builders.
	 */
	private void buildEntrustCancelReport(MEvent event, ExecutionReport report) {
		event.put("topic", "entrust_cancel");
		event.put("cust_no", report.getReport().getExtAccntId().substring(0, report.getReport().getExtAccntId().indexOf("_")));
		event.put("entrust_no", report.getReport().getOrderId());
		event.put("batch_id", report.getReport().getListId());
		event.put("entrust_status", report.getReport().getOrdStatusValue());
		event.put("cancel_vol", report.getReport().getCxlQty());
		event.put("portfolio_id", report.getReport().getPortfolioId());
		this.receiveCallBack(event, 630952, "entrust_cancel");
	}

	private void buildEntrustRejectReport(MEvent event, ExecutionReport report) {
		event.put("topic", "entrust_reject");
		event.put("cust_no", report.getReport().getExtAccntId().substring(0, report.getReport().getExtAccntId().indexOf("_")));
		event.put("entrust_no", report.getReport().getOrderId());
		event.put("exchange_err_code", report.getReport().getOrdRejReason());
		event.put("err_msg", report.getReport().getRejMsg());
		event.put("batch_id", report.getReport().getListId());
		event.put("portfolio_id", report.getReport().getPortfolioId());
		this.receiveCallBack(event, 630952, "entrust_reject");
	}

	private void buildEntrustConfirmReport(MEvent event, ExecutionReport report) {
		event.put("topic", "entrust_confirm");
		event.put("cust_no", report.getReport().getExtAccntId().substring(0, report.getReport().getExtAccntId().indexOf("_")));
		event.put("contract_no", "");
		event.put("bs", ConvertUtils.getBsFlag(report.getReport().getSideValue()));
		event.put("market_code", ConvertUtils.getMarketInt(report.getReport().getInstrument().getMarket()));
		event.put("entrust_vol", report.getReport().getOrderQty());
		event.put("price", report.getReport().getPrice());
		event.put("holder_acc_no", report.getReport().getExtSecAccntId().substring(0, report.getReport().getExtSecAccntId().indexOf("_")));
		event.put("sec_code", report.getReport().getInstrument().getSecurityId());
		event.put("rpt_contract_no", report.getReport().getReportOrdId());
		event.put("org_contract_no", report.getReport().getOrderId());
		event.put("batch_id", report.getReport().getListId());
		event.put("portfolio_id", report.getReport().getPortfolioId());
		event.put("confirm_time", report.getReport().getTransactTime());
		String clOrdLinkId = report.getReport().getClOrdLinkId();
		// list_leg_id is filled only from a link id without "|"; ids containing "|" are left out
		// of the row.
		if(!StringUtils.isEmpty(clOrdLinkId) && !clOrdLinkId.contains("|")) {
			event.put("list_leg_id", clOrdLinkId);
		}
		this.receiveCallBack(event, 630952, "entrust_confirm");
	}

	private void buildEntrustDoneReport(MEvent event, ExecutionReport report) {
		event.put("topic", "entrust_done");
		event.put("cust_no", report.getReport().getExtAccntId().substring(0, report.getReport().getExtAccntId().indexOf("_")));
		event.put("contract_no", "");
		event.put("bs", ConvertUtils.getBsFlag(report.getReport().getSideValue()));
		event.put("market_code", ConvertUtils.getMarketInt(report.getReport().getInstrument().getMarket()));
		event.put("done_no", report.getReport().getExecId());
		event.put("done_vol", report.getReport().getLastQty());
		event.put("done_time", report.getReport().getTransactTime());
		event.put("done_price", report.getReport().getLastPx());
		event.put("done_amt", report.getReport().getTradeAmount());
		event.put("done_status", report.getReport().getOrdStatusValue());
		// The currency comes from the part after the first "_" of extAccntId, so "A_B" passes "B"
		// to ConvertUtils.getCurrency.
		event.put("currency_type", ConvertUtils.getCurrency(report.getReport().getExtAccntId().substring(
				report.getReport().getExtAccntId().indexOf("_") + 1)));
		event.put("fund_acc_no", report.getReport().getExtAccntId().substring(0, report.getReport().getExtAccntId().indexOf("_")));
		event.put("holder_acc_no", report.getReport().getExtSecAccntId().substring(0, report.getReport().getExtSecAccntId().indexOf("_")));
		event.put("sec_code", report.getReport().getInstrument().getSecurityId());
		event.put("portfolio_id", report.getReport().getPortfolioId());
		event.put("entrust_status", ConvertUtils.getOrderStatus(report.getReport().getOrdStatusValue()));
		event.put("org_contract_no", report.getReport().getOrderId());
		event.put("rpt_contract_no",report.getReport().getReportOrdId());
		event.put("batch_id", report.getReport().getListId());
		this.receiveCallBack(event, 630952, "entrust_done");
	}

	/**
	 * Builds the order query response. Each page's rows are appended to the parent event's
	 * "stream_query" text. On the page marked is_last, the whole text is sent once with isRes and
	 * code 630005, which is in the truncation list, so a monofile response is rewritten rather
	 * than extended. An empty page adds one placeholder row with blank or zero fields that still
	 * carries the return code and message. Only the "res_file.steam" text of the sent event
	 * reaches the file, so the fields left in that event do not matter.
	 */
	public void buildOrderQuery(List<POrderService.SingleOrder> orderList, MEvent e, MEvent parent) {

		MEvent event = new MEvent();
		StringBuilder str = new StringBuilder();
		if (orderList.isEmpty()) {
			event.put("topic", "order_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", "");
			event.put("batch_sno", "");
			event.put("query_index","");
			event.put("contract_no", "");
			event.put("currency_type", "");
			event.put("entrust_price", 0);
			event.put("bs", "");
			event.put("count", 0);
			event.put("holder_acc_no", "");
			event.put("market_code", "");
			event.put("sec_code", "");
			event.put("sec_name", "");
			event.put("order_time", "");
			event.put("entrust_status", "");
			event.put("withdraw_flag", "");
			event.put("entrust_date", "");
			event.put("org_contract_no", "");
			event.put("done_vol", 0);
			event.put("done_price", 0);
			event.put("withdraw_vol", 0);
			event.put("rpt_contract_no", "");
			event.put("basket_no", "");
			event.put("client_seq", "");
			event.put("portfolio_id", "");
			event.put("portfolio_name", "");
			String order = Report.packLine(event);
			str.append(order).append("\n");
			parent.put("stream_query", parent.getStr("stream_query") + str.toString());
			if (e.getBool("is_last")) {
				event.put("isRes", true);
				event.put("res_file.steam", parent.getStr("stream_query"));
				receiveCallBack(event, 630005, "order_query");
			}
			return;
		}
		for (POrderService.SingleOrder en : orderList) {
			try {
				event = new MEvent();
				// An order whose extra object fails to unpack is logged and left out of the rows.
				PCcsExtra.CcsSingleOrderExtra ccs = en.getObject().unpack(PCcsExtra.CcsSingleOrderExtra.class);
				event.put("topic", "order_query");
				event.put("return_code", e.getCode());
				event.put("return_message", e.getDesc());
				event.put("cust_no", ccs.getExtAccntId().substring(0, ccs.getExtAccntId().indexOf("_")));
				event.put("batch_sno", "");
				event.put("query_index","");
				event.put("contract_no", en.getOrderId());
				event.put("currency_type",
						ConvertUtils.getCurrency(ccs.getExtAccntId().substring(ccs.getExtAccntId().indexOf("_") + 1)));
				event.put("entrust_price", en.getPrice());
				event.put("bs", ConvertUtils.getBsFlag(en.getSideValue()));
				event.put("count", en.getOrderQty());
				event.put("holder_acc_no", en.getExtSecAccntId().substring(0, en.getExtSecAccntId().indexOf("_")));
				event.put("market_code", ConvertUtils.getMarketInt(en.getInstrument().getMarket()));
				event.put("sec_code", en.getInstrument().getSecurityId());
				event.put("sec_name", en.getInstrument().getSymbol());
				event.put("order_time", en.getOrdTime());
				event.put("entrust_status", ConvertUtils.getOrderStatus(en.getOrdStatusValue()));
				event.put("withdraw_flag", "");
				event.put("entrust_date", en.getOrdDate());
				event.put("org_contract_no", en.getSysOrderId());
				event.put("done_vol", en.getCumQty());
				event.put("done_price", en.getAvgPx());
				event.put("withdraw_vol", ccs.getWthQty());
				event.put("rpt_contract_no", "");
				event.put("basket_no", "");
				// For leg mode value 2, the client sequence comes from the attachment; otherwise
				// it comes from the client order id. In both cases it is the text after the last
				// "|": "a|b|c" gives "c", and "abc", where lastIndexOf is -1, gives "abc".
				if ("2".equals(Integer.toString(ccs.getLegModeValue()))) {
					event.put("client_seq", en.getAttachment().substring(en.getAttachment().lastIndexOf("|") + 1));
				} else {
					event.put("client_seq", en.getClOrdId().substring(en.getClOrdId().lastIndexOf("|") + 1));
				}
				event.put("portfolio_id", ccs.getPortfolioId());
				if(!StringUtils.isEmpty(ccs.getPortfolioId())) {
					String name = portAccModel.getPortfolioNameById(ccs.getPortfolioId());
					event.put("portfolio_name", name);
				}
				String order = Report.packLine(event);
				str.append(order).append("\n");
			} catch (InvalidProtocolBufferException pbe) {
				logger.error(pbe.getMessage());
			}
		}
		parent.put("stream_query", parent.getStr("stream_query") + str.toString());
		if (e.getBool("is_last")) {
			event.put("isRes", true);
			event.put("res_file.steam", parent.getStr("stream_query"));
			receiveCallBack(event, 630005, "order_query");
		}
	}

	/**
	 * Uses the same paging scheme as the order query, with code 630006. An execution whose extra
	 * object fails to unpack still gets its row, just without the portfolio fields.
	 */
	public void buildDealQuery(List<POrderService.Execution> dealList, MEvent e, MEvent parent) {

		MEvent event = new MEvent();
		StringBuilder str = new StringBuilder();
		if (dealList.isEmpty()) {
			event.put("topic", "deal_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", "");
			event.put("query_index","");
			event.put("contract_no", "");
			event.put("currency_type", "");
			event.put("bs", "");
			event.put("done_no", "");
			event.put("client_seq", "");
			event.put("done_amt", 0);
			event.put("done_price", 0);
			event.put("done_time", "");
			event.put("deal_count", 0);
			event.put("market_code", "");
			event.put("sec_code", "");
			event.put("sec_name", "");
			event.put("org_contract_no", "");
			event.put("withdraw_flag", "");
			event.put("done_status", "");
			event.put("trade_fee", 0);
			event.put("rpt_contract_no", "");
			event.put("basket_no", "");
			event.put("error_no", "");
			event.put("error_info", "");
			event.put("portfolio_id", "");
			event.put("portfolio_name", "");
			String order = Report.packLine(event);
			str.append(order).append("\n");
			parent.put("stream_query", parent.getStr("stream_query") + str.toString());
			if (e.getBool("is_last")) {
				event.put("isRes", true);
				event.put("res_file.steam", parent.getStr("stream_query"));
				receiveCallBack(event, 630006, "deal_query");
			}
			return;
		}

		for (POrderService.Execution deal : dealList) {
			event = new MEvent();
			event.put("topic", "deal_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", deal.getExtAccntId().substring(0, deal.getExtAccntId().indexOf("_")));
			event.put("query_index","");
			event.put("contract_no", deal.getOrderId());
			event.put("currency_type",
					ConvertUtils.getCurrency(deal.getExtAccntId().substring(deal.getExtAccntId().indexOf("_") + 1)));
			event.put("bs", ConvertUtils.getBsFlag(deal.getSideValue()));
			event.put("done_no", deal.getExecId());
			event.put("client_seq", deal.getClOrdId().substring(deal.getClOrdId().lastIndexOf("|") + 1));
			event.put("done_amt", deal.getLastAmount());
			event.put("done_price", deal.getLastPx());
			event.put("done_time", deal.getExecTime());
			event.put("deal_count", deal.getLastQty());
			event.put("market_code", ConvertUtils.getMarketInt(deal.getInstrument().getMarket()));
			event.put("sec_code", deal.getInstrument().getSecurityId());
			event.put("sec_name", deal.getInstrument().getSymbol());
			event.put("org_contract_no", deal.getSysOrderId());
			event.put("withdraw_flag", "");
			event.put("done_status", "");
			event.put("trade_fee", 0);
			event.put("rpt_contract_no", "");
			event.put("basket_no", "");
			event.put("error_no", "");
			event.put("error_info", "");
			try {
				PCcsExtra.CcsExecutionExtra ccsDeal = deal.getObject().unpack(PCcsExtra.CcsExecutionExtra.class);
				event.put("portfolio_id", ccsDeal.getPortfolioId());
				if(!StringUtils.isEmpty(ccsDeal.getPortfolioId())) {
					String name = portAccModel.getPortfolioNameById(ccsDeal.getPortfolioId());
					event.put("portfolio_name", name);
				}
			} catch (InvalidProtocolBufferException pbe) {
				logger.error(pbe.getMessage(), pbe);
			}
			String order = Report.packLine(event);
			str.append(order).append("\n");
		}
		parent.put("stream_query", parent.getStr("stream_query") + str.toString());
		if (e.getBool("is_last")) {
			event.put("isRes", true);
			event.put("res_file.steam", parent.getStr("stream_query"));
			receiveCallBack(event, 630006, "deal_query");
		}
	}

	/**
	 * Uses the same paging scheme with code 630004. Each Position must be a CcsPosition. The
	 * portfolio id and name come from the request's portfolio_id and are the same on every row.
	 */
	public void buildPositionQuery(Set<Position> list, MEvent e, MEvent parent) {
		MEvent event = new MEvent();
		StringBuilder str = new StringBuilder();

		if (list.isEmpty()) {
			event.put("topic", "position_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", "");
			event.put("query_index","");
			event.put("total_vol", 0);
			event.put("sec_day_start", 0);
			event.put("sec_avl", 0);
			event.put("sec_trans_avl", 0);
			event.put("cur_sell_vol", 0);
			event.put("cur_buy_vol", 0);
			event.put("holder_acc_no", "");
			event.put("market_code", "");
			event.put("sec_code", "");
			event.put("sec_name", "");
			event.put("sec_type", "");
			event.put("sell_frozen_vol", 0);
			event.put("manual_frozen_vol", 0);
			event.put("manual_unfrozen_vol", 0);
			event.put("transfer_in_vol", 0);
			event.put("transfer_out_vol", 0);
			event.put("cost_price", 0);
			event.put("profit", 0);
			event.put("portfolio_id", "");
			event.put("portfolio_name", "");
			String order = Report.packLine(event);
			str.append(order).append("\n");
			parent.put("stream_query", parent.getStr("stream_query") + str.toString());
			if (e.getBool("is_last")) {
				event.put("isRes", true);
				event.put("res_file.steam", parent.getStr("stream_query"));
				receiveCallBack(event, 630004, "position_query");
			}
			return;
		}
		for (Position po : list) {
			event = new MEvent();
			CcsPosition ccs = CcsPosition.class.cast(po);
			event.put("topic", "position_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", po.getExtAccId().substring(0, po.getExtAccId().indexOf("_")));
			event.put("query_index","");
			event.put("total_vol", ccs.getTotalVol());
			event.put("sec_day_start", 0);
			event.put("sec_avl", ccs.getCanVol());
			event.put("sec_trans_avl", 0);
			event.put("cur_sell_vol", 0);
			event.put("cur_buy_vol", 0);
			event.put("holder_acc_no", po.getExtSecAccId().substring(0, po.getExtSecAccId().indexOf("_")));
			event.put("market_code", ConvertUtils.getMarketInt(po.getMarket().getRaw()));
			event.put("sec_code", po.getSecId());
			event.put("sec_name", po.getSecName());
			event.put("sec_type", po.getSecType());
			event.put("sell_frozen_vol", ccs.getSellOutFrozen());
			event.put("manual_frozen_vol", ccs.getManualFrozen());
			event.put("manual_unfrozen_vol", ccs.getManualUnfrozen());
			event.put("transfer_in_vol", ccs.getTransferIn());
			event.put("transfer_out_vol", ccs.getTransferOut());
			event.put("cost_price", ccs.getCost());
			event.put("profit", ccs.getProfit());
			if(!StringUtils.isEmpty(e.getStr("portfolio_id"))) {
				String portfolioId = e.getStr("portfolio_id");
				event.put("portfolio_id", portfolioId);
				String name = portAccModel.getPortfolioNameById(portfolioId);
				event.put("portfolio_name", name);
			}
			String order = Report.packLine(event);
			str.append(order).append("\n");
		}
		parent.put("stream_query", parent.getStr("stream_query") + str.toString());
		if (e.getBool("is_last")) {
			event.put("isRes", true);
			event.put("res_file.steam", parent.getStr("stream_query"));
			receiveCallBack(event, 630004, "position_query");
		}

	}

	/**
	 * Uses the same paging scheme with code 630002. When the request names a portfolio, each
	 * account must also be a CcsSubFundAccount. Its portfolio id, portfolio name and sub-account
	 * frozen amount then replace the account-level frozen balance.
	 */
	public void buildAccountQuery(List<FundAccount> list, MEvent e, MEvent parent) {
		MEvent event = new MEvent();
		StringBuilder str = new StringBuilder();
		if (list.isEmpty()) {
			event.put("topic", "account_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", "");
			event.put("currency_type", "");
			event.put("fund_day_start", 0);
			event.put("balance", 0);
			event.put("fund_acct", "");
			event.put("frozen_balance", 0);
			event.put("transfer_in_amt", 0);
			event.put("transfer_out_amt", 0);
			event.put("portfolio_id", "");
			event.put("portfolio_name", "");
			String order = Report.packLine(event);
			str.append(order).append("\n");
			parent.put("stream_query", parent.getStr("stream_query") + str.toString());
			if (e.getBool("is_last")) {
				event.put("isRes", true);
				event.put("res_file.steam", parent.getStr("stream_query"));
				receiveCallBack(event, 630002, "account_query");
			}
			return;
		}
		for (FundAccount account : list) {
			event = new MEvent();
			CcsFundAccount ccs = CcsFundAccount.class.cast(account);
			event.put("topic", "account_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", ccs.getInvestId());
			event.put("currency_type", ConvertUtils.getCurrency(ccs.getCurrency()));
			event.put("fund_day_start", ccs.getPreBalance());
			event.put("balance", ccs.getAvailable());
			event.put("fund_acct", ccs.getExtAccntId());
			event.put("frozen_balance", ccs.getFrozenAmount());
			event.put("transfer_in_amt", 0);
			event.put("transfer_out_amt", 0);
			if(!StringUtils.isEmpty(e.getStr("portfolio_id"))) {
				CcsSubFundAccount sub = CcsSubFundAccount.class.cast(account);
				event.put("portfolio_id", sub.getPortfolioId());
				String name = portAccModel.getPortfolioNameById(sub.getPortfolioId());
				event.put("portfolio_name", name);
				event.put("frozen_balance", sub.getSubFrozenAmount());
			}
			String order = Report.packLine(event);
			str.append(order).append("\n");
		}
		parent.put("stream_query", parent.getStr("stream_query") + str.toString());
		if (e.getBool("is_last")) {
			event.put("isRes", true);
			event.put("res_file.steam", parent.getStr("stream_query"));
			receiveCallBack(event, 630002, "account_query");
		}
	}

	/**
	 * Uses the same paging scheme with code 630007. transfer_type is copied from the request onto
	 * every row, and an empty transfer amount becomes 0.
	 */
	public void buildTransferQuery(List<TransRecord> list, MEvent e, MEvent parent) {
		MEvent event = new MEvent();
		StringBuilder str = new StringBuilder();
		if (list.isEmpty()) {
			event.put("topic", "transfer_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("transfer_type", e.getStr("transfer_type"));
			event.put("cust_no", "");
			event.put("holder_acc_no", "");
			event.put("source", "");
			event.put("target", "");
			event.put("transfer_amt", 0);
			event.put("currency_type", "");
			event.put("sec_code", "");
			event.put("sec_name", "");
			event.put("transfer_qty", 0);
			event.put("transfer_price", 0);
			event.put("oper_date", "");
			event.put("oper_time", "");
			event.put(MxDict.USER_ID, "");
			event.put("party_Id", "");
			String order = Report.packLine(event);
			str.append(order).append("\n");
			parent.put("stream_query", parent.getStr("stream_query") + str.toString());
			if (e.getBool("is_last")) {
				event.put("isRes", true);
				event.put("res_file.steam", parent.getStr("stream_query"));
				receiveCallBack(event, 630007, "transfer_query");
			}
			return;
		}
		for (TransRecord trans : list) {
			event = new MEvent();
			event.put("topic", "transfer_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("transfer_type", e.getStr("transfer_type"));
			event.put("cust_no", trans.getFundAccId());
			event.put("holder_acc_no", trans.getSecAccId());
			event.put("source", trans.getMasterPortId());
			event.put("target", trans.getSlavePortId());
			event.put("transfer_amt", StringUtils.isEmpty(trans.getTransAmt())? 0 : trans.getTransAmt());
			event.put("currency_type", trans.getCurrency());
			event.put("sec_code", trans.getCode());
			event.put("sec_name", trans.getName());
			event.put("transfer_qty", trans.getCount());
			event.put("transfer_price", trans.getPrice());
			event.put("oper_date", trans.getOperDate());
			event.put("oper_time", trans.getOperTime());
			event.put(MxDict.USER_ID, trans.getUserId());
			event.put("party_Id", trans.getPartyId());
			String order = Report.packLine(event);
			str.append(order).append("\n");
		}
		parent.put("stream_query", parent.getStr("stream_query") + str.toString());
		if (e.getBool("is_last")) {
			event.put("isRes", true);
			event.put("res_file.steam", parent.getStr("stream_query"));
			receiveCallBack(event, 630007, "transfer_query");
		}
	}

	/**
	 * Writes only instructions whose type raw value is "2". The placeholder row appears only when
	 * the input list is empty, so a list with no type-2 items adds no rows. Every row reuses one
	 * event object and overwrites its keys, and the return code and message stay blank. The reply
	 * uses code 500011.
	 */
	public void buildInstructionQuery(List<Instruction> list, MEvent e, MEvent parent) {
		List<Instruction> commonIns = list.stream().filter(item -> "2".equals(item.getType().getRaw()))
				.collect(Collectors.toList());
		MEvent event = new MEvent();
		StringBuilder str = new StringBuilder();
		if (list.isEmpty()) {
			event.put("topic", "instruction_query");
			event.put("return_code", "");
			event.put("return_message", "");
			event.put("INSTRUCTION_ID", "");
			event.put("INSTRUCTION_BELONG_TO", "");
			event.put("INSTRUCTION_TYPE", "");
			event.put("INSTRUCTION_TARGET_NAME", "");
			event.put("INSTRUCTION_COUNT", 0);
			event.put("INSTRUCTION_PRICE", 0);
			event.put("INSTRUCTION_SIDE", "");
			event.put("INSTRUCTION_PROGRESS", 0);
			event.put("INSTRUCTION_CUM_AMOUNT", 0);
			event.put("INSTRUCTION_AVG_PRICE", 0);
			event.put("INSTRUCTION_STATUS", "");
			event.put("INSTRUCTION_BEGIN", "");
			event.put("INSTRUCTION_END", "");
			event.put("INSTRUCTION_REMARK", "");
			String order = Report.packLine(event);
			str.append(order).append("\n");
			parent.put("stream_query", parent.getStr("stream_query") + str.toString());
			if (e.getBool("is_last")) {
				event.put("isRes", true);
				event.put("res_file.steam", parent.getStr("stream_query"));
				receiveCallBack(event, 500011, "instruction_query");
			}
			return;
		}
		for (Instruction ins : commonIns) {
			event.put("topic", "instruction_query");
			event.put("return_code", "");
			event.put("return_message", "");
			event.put("INSTRUCTION_ID", ins.getId());
			event.put("INSTRUCTION_BELONG_TO", ins.getBelongTo());
			event.put("INSTRUCTION_TYPE", ins.getType().getValue());
			event.put("INSTRUCTION_TARGET_NAME", ins.getOrderObj());
			event.put("INSTRUCTION_COUNT", ins.getTotalExpectationQty());
			event.put("INSTRUCTION_PRICE", ins.getInsPrice());
			event.put("INSTRUCTION_SIDE", ins.getSide());
			event.put("INSTRUCTION_PROGRESS", ins.getResource().getRatio());
			event.put("INSTRUCTION_CUM_AMOUNT", ins.getCumAmount());
			event.put("INSTRUCTION_AVG_PRICE", ins.getAvgPx());
			event.put("INSTRUCTION_STATUS", ins.getStatus().getValue());
			event.put("INSTRUCTION_BEGIN", ins.getBeginTime());
			event.put("INSTRUCTION_END", ins.getEndTime());
			event.put("INSTRUCTION_REMARK", ins.getErrInfo());
			String order = Report.packLine(event);
			str.append(order).append("\n");
		}
		parent.put("stream_query", parent.getStr("stream_query") + str.toString());
		if (e.getBool("is_last")) {
			event.put("isRes", true);
			event.put("res_file.steam", parent.getStr("stream_query"));
			receiveCallBack(event, 500011, "instruction_query");
		}
	}

	/**
	 * Writes one row from the Sofp, and a null Sofp gives the placeholder row. It uses code
	 * 630002, the same as the account query, so both rewrite their monofile file.
	 */
	public void buildMarginAccountQuery(Sofp sofp, MEvent e, MEvent parent) {
		MEvent event = new MEvent();
		StringBuilder str = new StringBuilder();
		if (sofp == null) {
			event.put("topic", "margin_account_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("fund_acct", "");
			event.put("current_balance", 0);
			event.put("balance", 0);
			event.put("enable_bail_balance", 0);
			event.put("FCREDIT_AVL", 0);
			event.put("DCREDIT_AVL", 0);
			event.put("FTOTAL_DEBTS", 0);
			event.put("DTOTAL_DEBTS", 0);
			String order = Report.packLine(event);
			str.append(order).append("\n");
			parent.put("stream_query", parent.getStr("stream_query") + str.toString());
			if (e.getBool("is_last")) {
				event.put("isRes", true);
				event.put("res_file.steam", parent.getStr("stream_query"));
				receiveCallBack(event, 630002, "margin_account_query");
			}
			return;
		}
		event.put("topic", "margin_account_query");
		event.put("return_code", e.getCode());
		event.put("return_message", e.getDesc());
		// fund_acct is the investor id that fundMng maps from the cash account id.
		event.put("fund_acct", fundMng.getCcsInvestorId(sofp.getCashAccntId()));
		event.put("current_balance", sofp.getBalance());
		event.put("balance", sofp.getAvailable());
		event.put("enable_bail_balance", sofp.getMarginAvl());
		event.put("FCREDIT_AVL", sofp.getFcreditAvl());
		event.put("DCREDIT_AVL", sofp.getDcreditAvl());
		event.put("FTOTAL_DEBTS", sofp.getFtotalDebts());
		event.put("DTOTAL_DEBTS", sofp.getDtotalDebts());
		String order = Report.packLine(event);
		str.append(order).append("\n");
		parent.put("stream_query", parent.getStr("stream_query") + str.toString());
		if (e.getBool("is_last")) {
			event.put("isRes", true);
			event.put("res_file.steam", parent.getStr("stream_query"));
			receiveCallBack(event, 630002, "margin_account_query");
		}
	}

	/**
	 * Uses the same paging scheme with code 640005. Side and status values are parsed as integers.
	 * withdraw_vol is 0 when the order has no extra object, and batch_id is the part of the parent
	 * id after its last "|".
	 */
	public void buildMarginOrderQuery(List<SingleOrder> list, MEvent e, MEvent parent) {
		MEvent event = new MEvent();
		StringBuilder str = new StringBuilder();
		if (list.isEmpty()) {
			event.put("topic", "margin_order_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", "");
			event.put("contract_no", "");
			event.put("entrust_price", 0);
			event.put("bs", "");
			event.put("market_indicator","");
			event.put("count", 0);
			event.put("holder_acc_no", "");
			event.put("market_code", "");
			event.put("sec_code", "");
			event.put("sec_name", "");
			event.put("order_time", "");
			event.put("entrust_status", "");
			event.put("entrust_date", "");
			event.put("done_vol", 0);
			event.put("done_price", 0);
			event.put("withdraw_vol", 0);
			event.put("rpt_contract_no", "");
			event.put("basket_no", "");
			event.put("client_seq", "");
			event.put("batch_sno", "");
			event.put("query_index", "");
			event.put("currency_type", "");
			event.put("org_contract_no", "");
			event.put("batch_id", "");
			String order = Report.packLine(event);
			str.append(order).append("\n");
			parent.put("stream_query", parent.getStr("stream_query") + str.toString());
			if (e.getBool("is_last")) {
				event.put("isRes", true);
				event.put("res_file.steam", parent.getStr("stream_query"));
				receiveCallBack(event, 640005, "margin_order_query");
			}
			return;
		}
		for (SingleOrder en : list) {
			event = new MEvent();
			event.put("topic", "margin_order_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", en.getInvestorId());
			event.put("contract_no", en.getExtOrderId());
			event.put("entrust_price", en.getPrice());
			event.put("bs", ConvertUtils.getBsFlag(Integer.parseInt(en.getSide().getValue())));
			event.put("market_indicator",MarketIndicator.getCode(en.getInstrument().getMarketIndicator()));
			event.put("count", en.getOrderQty());
			event.put("holder_acc_no", en.getInvestorSecId());
			event.put("market_code", ConvertUtils.getMarketInt(en.getInstrument().getMarket()));
			event.put("sec_code", en.getInstrument().getSecurityId());
			event.put("sec_name", en.getInstrument().getSymbol());
			event.put("order_time", en.getOrdTime());
			event.put("entrust_status", ConvertUtils.getOrderStatus(Integer.parseInt(en.getOrdStatus().getValue())));
			event.put("entrust_date", en.getOrdDate());
			event.put("done_vol", en.getCumQty());
			event.put("done_price", en.getAvgPx());
			event.put("withdraw_vol", en.getObject() == null? 0 : en.getObject().getWthQty());
			event.put("rpt_contract_no", "");
			event.put("basket_no", "");
			event.put("client_seq", en.getClOrdId().substring(en.getClOrdId().lastIndexOf("|") + 1));
			event.put("batch_sno", "");
			event.put("query_index", "");
			event.put("currency_type", "");
			event.put("org_contract_no", "");
			event.put("batch_id", en.getParentId().substring(en.getParentId().lastIndexOf("|") + 1));
			String order = Report.packLine(event);
			str.append(order).append("\n");
		}
		parent.put("stream_query", parent.getStr("stream_query") + str.toString());
		if (e.getBool("is_last")) {
			event.put("isRes", true);
			event.put("res_file.steam", parent.getStr("stream_query"));
			receiveCallBack(event, 640005, "margin_order_query");
		}
	}

	/**
	 * Uses the same paging scheme with code 640006. client_seq is always blank here, and the
	 * currency comes from the instrument's currency id.
	 */
	public void buildMarginDealQuery(List<Execution> list, MEvent e, MEvent parent) {
		MEvent event = new MEvent();
		StringBuilder str = new StringBuilder();
		if (list.isEmpty()) {
			event.put("topic", "margin_deal_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", "");
			event.put("contract_no", "");
			event.put("bs", "");
			event.put("market_indicator", "");
			event.put("done_no", "");
			event.put("done_amt", 0);
			event.put("done_price", 0);
			event.put("done_time", "");
			event.put("deal_count", 0);
			event.put("market_code", "");
			event.put("sec_code", "");
			event.put("sec_name", "");
			event.put("withdraw_flag","");
			event.put("done_status", "");
			event.put("trade_fee", 0);
			event.put("rpt_contract_no", "");
			event.put("basket_no", "");
			event.put("client_seq", "");
			event.put("query_index", "");
			event.put("currency_type", "");
			String order = Report.packLine(event);
			str.append(order).append("\n");
			parent.put("stream_query", parent.getStr("stream_query") + str.toString());
			if (e.getBool("is_last")) {
				event.put("isRes", true);
				event.put("res_file.steam", parent.getStr("stream_query"));
				receiveCallBack(event, 640006, "margin_deal_query");
			}
			return;
		}
		for (Execution deal : list) {
			event = new MEvent();
			event.put("topic", "margin_deal_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", deal.getInvestorId());
			event.put("contract_no", deal.getOrderId());
			event.put("bs", ConvertUtils.getBsFlag(Integer.parseInt(deal.getSide().getValue())));
			event.put("market_indicator", MarketIndicator.getCode(deal.getInstrument().getMarketIndicator()));
			event.put("done_no", deal.getExecId());
			event.put("done_amt", deal.getLastAmount());
			event.put("done_price", deal.getLastPx());
			event.put("done_time", deal.getExecTime());
			event.put("deal_count", deal.getLastQty());
			event.put("market_code", ConvertUtils.getMarketInt(deal.getInstrument().getMarket()));
			event.put("sec_code", deal.getInstrument().getSecurityId());
			event.put("sec_name", deal.getInstrument().getSymbol());
			event.put("withdraw_flag", "");
			event.put("done_status", "");
			event.put("trade_fee", 0);
			event.put("rpt_contract_no", "");
			event.put("basket_no", "");
			event.put("client_seq", "");
			event.put("query_index", "");
			event.put("currency_type", ConvertUtils.getCurrency(deal.getInstrument().getCurrencyId()));
			String order = Report.packLine(event);
			str.append(order).append("\n");
		}
		parent.put("stream_query", parent.getStr("stream_query") + str.toString());
		if (e.getBool("is_last")) {
			event.put("isRes", true);
			event.put("res_file.steam", parent.getStr("stream_query"));
			receiveCallBack(event, 640006, "margin_deal_query");
		}
	}

	/**
	 * Uses the same paging scheme with code 640004 and adds a market value per position. The price
	 * is the live price, or the close price when the live price is 0. Without static data, a
	 * STD_BOND is valued at a price of 100.0 and any other type gets value 0.
	 */
	public void buildMarginPositionQuery(List<cms.tmx.http.api.strategy.dto.Position> list, MEvent e, MEvent parent) {
		MEvent event = new MEvent();
		StringBuilder str = new StringBuilder();
		if (list.isEmpty()) {
			event.put("topic", "margin_position_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", "");
			event.put("holder_acc_no", "");
			event.put("market_code", "");
			event.put("cur_sell_vol", 0);
			event.put("cost_price", 0);
			event.put("avg_price", 0);
			event.put("market_value", 0);
			event.put("sec_code", "");
			event.put("sec_name", "");
			event.put("total_vol", 0);
			event.put("sec_avl", 0);
			event.put("cur_buy_vol", 0);
			String order = Report.packLine(event);
			str.append(order).append("\n");
			parent.put("stream_query", parent.getStr("stream_query") + str.toString());
			if (e.getBool("is_last")) {
				event.put("isRes", true);
				event.put("res_file.steam", parent.getStr("stream_query"));
				receiveCallBack(event, 640004, "margin_position_query");
			}
			return;
		}

		for (cms.tmx.http.api.strategy.dto.Position po : list) {
			event = new MEvent();
			// transformQty is called before any quantity of the position is read.
			po.transformQty();
			String type = po.getInstrument().getSecurityType();
			String market = po.getInstrument().getMarket();
			String secId = po.getInstrument().getSecurityId();
			RefItem refItem = refMng.getItem(type, market, secId);
			double nowPrice = 0.0;
			double marketValue = 0.0;
			if (refItem == null) {
				logger.error(new StringBuilder(String.valueOf(secId)).append("没有获取到静态行情").toString());
				if ("STD_BOND".equals(type)) {
					nowPrice = 100.0;
					marketValue = QueryUtils.calAmountByMarketAndSecType(market, type, (long) po.getSecBalance(),
							nowPrice);
				}
			} else {
				MarketItem marketItem = marketMng.getInfo(refItem);
				if (marketItem != null) {
					nowPrice = marketItem.getClosePrice();
					if (marketItem.getNowPrice() != 0.0) {
						nowPrice = marketItem.getNowPrice();
					}
				} else {
					logger.error(new StringBuilder(String.valueOf(secId)).append("没有获取到动态行情").toString());
				}
			}

			// The value is recomputed only with static data and a non-zero price. So the STD_BOND
			// fallback value stays, and a missing market item leaves the value at 0.
			if (refItem == null || nowPrice == 0.0) {
			} else {
				marketValue = QueryUtils.calAmountByMarketAndSecType(market, type, (long) po.getSecBalance(), nowPrice);
			}

			event.put("topic", "margin_position_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", fundMng.getCcsAccntIdToInvestorId(po.getPosAccnt().getAccntId()));
			event.put("holder_acc_no", accountMap.getMarginInvestorSec(po.getPosAccnt().getSecAccntId()));
			event.put("market_code", ConvertUtils.getMarketInt(po.getInstrument().getMarket()));
			event.put("cur_sell_vol", po.getPosStatistic().getSellOutQty());
			event.put("cost_price", po.getPosStatistic().getCost());
			event.put("avg_price", po.getPosStatistic().getAvgPrice());
			// The value is rounded to two decimals: 1234.5678 becomes Math.round(123456.78) =
			// 123457, then 1234.57.
			event.put("market_value", Math.round(marketValue * 100) / 100.00);
			event.put("sec_code", po.getInstrument().getSecurityId());
			event.put("sec_name", po.getInstrument().getSymbol());
			event.put("total_vol", po.getSecBalance());
			event.put("sec_avl", po.getSecAvail());
			event.put("cur_buy_vol", po.getPosStatistic().getBuyInQty());
			String order = Report.packLine(event);
			str.append(order).append("\n");
		}
		parent.put("stream_query", parent.getStr("stream_query") + str.toString());
		if (e.getBool("is_last")) {
			event.put("isRes", true);
			event.put("res_file.steam", parent.getStr("stream_query"));
			receiveCallBack(event, 640004, "margin_position_query");
		}

	}

	/**
	 * Uses the same paging scheme with code 640007, writing one row per pledge security with
	 * market, code, name and pledge rate.
	 */
	public void buildPledgeSecurityQuery(List<PledgeSecurity> list, MEvent e, MEvent parent) {
		MEvent event = new MEvent();
		StringBuilder str = new StringBuilder();
		if (list.isEmpty()) {
			event.put("topic", "pledge_security_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("market_code", "");
			event.put("sec_code", "");
			event.put("sec_name", "");
			event.put("PLEDGE_RATE", 0);
			String order = Report.packLine(event);
			str.append(order).append("\n");
			parent.put("stream_query", parent.getStr("stream_query") + str.toString());
			if (e.getBool("is_last")) {
				event.put("isRes", true);
				event.put("res_file.steam", parent.getStr("stream_query"));
				receiveCallBack(event, 640007, "pledge_security_query");
			}
			return;
		}

		for (PledgeSecurity pl : list) {
			event = new MEvent();
			event.put("topic", "pledge_security_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("market_code", ConvertUtils.getMarketInt(pl.getMarket()));
			event.put("sec_code", pl.getSecurityId());
			event.put("sec_name", pl.getSecurityName());
			event.put("PLEDGE_RATE", pl.getPledgeRate());
			String order = Report.packLine(event);
			str.append(order).append("\n");
		}
		parent.put("stream_query", parent.getStr("stream_query") + str.toString());
		if (e.getBool("is_last")) {
			event.put("isRes", true);
			event.put("res_file.steam", parent.getStr("stream_query"));
			receiveCallBack(event, 640007, "pledge_security_query");
		}
	}

	/**
	 * Uses the same paging scheme with code 640008, writing one row per underlying security with
	 * its control flags and margin rates.
	 */
	public void buildUnderlyingSecurityQuery(List<UnderlyingSecurity> list, MEvent e, MEvent parent) {
		MEvent event = new MEvent();
		StringBuilder str = new StringBuilder();
		if (list.isEmpty()) {
			event.put("topic", "underlying_security_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("market_code", "");
			event.put("sec_code", "");
			event.put("sec_name", "");
			event.put("CREDIT_SEC_CTRL", "");
			event.put("CREDIT_FUND_CTRL", "");
			event.put("MARGIN_RATE_FUND", 0);
			event.put("MARGIN_RATE_SEC", 0);
			String order = Report.packLine(event);
			str.append(order).append("\n");
			parent.put("stream_query", parent.getStr("stream_query") + str.toString());
			if (e.getBool("is_last")) {
				event.put("isRes", true);
				event.put("res_file.steam", parent.getStr("stream_query"));
				receiveCallBack(event, 640008, "underlying_security_query");
			}
			return;
		}
		for (UnderlyingSecurity un : list) {
			event = new MEvent();
			event.put("topic", "underlying_security_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("market_code", ConvertUtils.getMarketInt(un.getMarket()));
			event.put("sec_code", un.getSecurityId());
			event.put("sec_name", un.getSecurityName());
			event.put("CREDIT_SEC_CTRL", un.getCreditSecCtrl());
			event.put("CREDIT_FUND_CTRL", un.getCreditFundCtrl());
			event.put("MARGIN_RATE_FUND", un.getMarginRateFund());
			event.put("MARGIN_RATE_SEC", un.getMarginRateSec());
			String order = Report.packLine(event);
			str.append(order).append("\n");
		}
		parent.put("stream_query", parent.getStr("stream_query") + str.toString());
		if (e.getBool("is_last")) {
			event.put("isRes", true);
			event.put("res_file.steam", parent.getStr("stream_query"));
			receiveCallBack(event, 640008, "underlying_security_query");
		}
	}

	/**
	 * Uses the same paging scheme with code 640009 for credit contracts. cust_no is mapped from
	 * the cash account id by fundMng, and holder_acc_no is mapped through accountMap.
	 */
	public void buildContractQuery(List<cms.tmx.http.query.OrderRecord> list, MEvent e, MEvent parent) {
		MEvent event = new MEvent();
		StringBuilder str = new StringBuilder();
		if (list.isEmpty()) {
			event.put("topic", "contract_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", "");
			event.put("market_code", "");
			event.put("SNO", "");
			event.put("sec_code", "");
			event.put("sec_name", "");
			event.put("CREDIT_DIRECT", "");
			event.put("LIFE_STATUS", "");
			event.put("count", 0);
			event.put("deal_count", 0);
			event.put("entrust_balance", 0);
			event.put("done_amt", 0);
			event.put("trade_fee", 0);
			event.put("DEBT_END_DATE", "");
			event.put("RATE", 0);
			event.put("BAIL_RATIO", 0);
			event.put("REPAY_AMOUNT", 0);
			event.put("UN_REPAY_AMOUNT", 0);
			event.put("REPAY_QTY", 0);
			event.put("UN_REPAY_QTY", 0);
			event.put("FEE_REPAY", 0);
			event.put("OVERDUE_FEE", 0);
			event.put("PUNI_FEE_REPAY", 0);
			event.put("UN_PUNI_FEE_REPAY", 0);
			event.put("CLOSE_DATE", "");
			event.put("holder_acc_no", "");
			String order = Report.packLine(event);
			str.append(order).append("\n");
			parent.put("stream_query", parent.getStr("stream_query") + str.toString());
			if (e.getBool("is_last")) {
				event.put("isRes", true);
				event.put("res_file.steam", parent.getStr("stream_query"));
				receiveCallBack(event, 640009, "contract_query");
			}
			return;
		}
		for (cms.tmx.http.query.OrderRecord or : list) {
			event = new MEvent();
			OrderExtra obj = or.getObject();
			event.put("topic", "contract_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", fundMng.getCcsInvestorId(or.getExtCashAccntId()));
			event.put("market_code", ConvertUtils.getMarketInt(or.getInstrument().getMarket()));
			event.put("SNO", obj.getSno());
			event.put("sec_code", or.getInstrument().getSecurityId());
			event.put("sec_name", or.getInstrument().getSymbol());
			event.put("CREDIT_DIRECT", CreditDirect.getDesc(obj.getCreditDirect()));
			event.put("LIFE_STATUS", LifeStatus.getDesc(obj.getLifeStatus()));
			event.put("count", or.getOrderQty());
			event.put("deal_count", or.getLastQty());
			event.put("entrust_balance", or.getOrderAmount());
			event.put("done_amt", or.getTradeAmount());
			event.put("trade_fee", or.getFee());
			event.put("DEBT_END_DATE", obj.getEndDate());
			event.put("RATE", obj.getAnnualInterestRate());
			event.put("BAIL_RATIO", obj.getMarginRate());
			// The repayment columns depend on the credit direction. Stock contracts report
			// quantities with zero amounts: repaid is repaid plus unfrozen, and outstanding is the
			// remainder. Cash contracts report amounts, with the outstanding amount floored at 0.
			// Other directions leave all four keys unset.
			if (CreditDirect.CREDIT_DIRECT_STK.getCode().equals(obj.getCreditDirect())) {
				event.put("REPAY_AMOUNT", 0);
				event.put("UN_REPAY_AMOUNT", 0);
				event.put("UN_REPAY_QTY", obj.getStkRemain());
				event.put("REPAY_QTY", obj.getStkRepay() + obj.getStkRepayUnfrz());
			} else if (CreditDirect.CREDIT_DIRECT_CASH.getCode().equals(obj.getCreditDirect())) {
				event.put("REPAY_AMOUNT", obj.getCreditRepay() + obj.getCreditRepayUnfrz());
				event.put("UN_REPAY_AMOUNT", obj.getFundRemain() < 0 ? 0 : obj.getFundRemain());
				event.put("UN_REPAY_QTY", 0);
				event.put("REPAY_QTY", 0);
			}
			// FEE_REPAY sums the four penalty repayments, and OVERDUE_FEE is the total penalty
			// minus that sum. Debts 10 and rights 5 with repayments 3, 1, 2 and 0 give 6 and 9.
			double feeRepay = obj.getPuniDebtsRepay() + obj.getPuniDebtsUnfrz() + obj.getPuniRightsRepay()
					+ obj.getPuniRightsUnfrz();
			event.put("FEE_REPAY", feeRepay);
			event.put("OVERDUE_FEE", obj.getPuniDebts() + obj.getPuniRights() - feeRepay);
			event.put("PUNI_FEE_REPAY", obj.getFeeSettRepay() + obj.getFeeUnfrz());
			event.put("UN_PUNI_FEE_REPAY", obj.getFeeSum());
			event.put("CLOSE_DATE", obj.getCloseDate());
			event.put("holder_acc_no", accountMap.getMarginInvestorSec(or.getExtSecAccntId()));
			String order = Report.packLine(event);
			str.append(order).append("\n");
		}
		parent.put("stream_query", parent.getStr("stream_query") + str.toString());
		if (e.getBool("is_last")) {
			event.put("isRes", true);
			event.put("res_file.steam", parent.getStr("stream_query"));
			receiveCallBack(event, 640009, "contract_query");
		}
	}

	/**
	 * Rate query built from the Sofp with code 640010; a null Sofp gives one placeholder row.
	 */
	public void buildMarginRateQuery(Sofp sofp, MEvent e, MEvent parent) {
		MEvent event = new MEvent();
		StringBuilder str = new StringBuilder();
		if (sofp == null) {
			event.put("topic", "rate_query");
			event.put("return_code", e.getCode());
			event.put("return_message", e.getDesc());
			event.put("cust_no", "");
			event.put("CASH_INTRRATE", 0);
			event.put("STK_INTRRATE", 0);
			String order = Report.packLine(event);
			str.append(order).append("\n");
			parent.put("stream_query", parent.getStr("stream_query") + str.toString());
			if (e.getBool("is_last")) {
				event.put("isRes", true);
				event.put("res_file.steam", parent.getStr("stream_query"));
				receiveCallBack(event, 640010, "rate_query");
			}
			return;
		}
		event.put("topic", "rate_query");
		event.put("return_code", e.getCode());
		event.put("return_message", e.getDesc());
		event.put("cust_no", fundMng.getCcsInvestorId(sofp.getCashAccntId()));
		event.put("CASH_INTRRATE", sofp.getCashIntrrate());
		event.put("STK_INTRRATE", sofp.getStkIntrrate());
		String order = Report.packLine(event);
		str.append(order).append("\n");
		parent.put("stream_query", parent.getStr("stream_query") + str.toString());
		if (e.getBool("is_last")) {
			event.put("isRes", true);
			event.put("res_file.steam", parent.getStr("stream_query"));
			receiveCallBack(event, 640010, "rate_query");
		}
	}

}
