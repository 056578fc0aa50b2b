/*
 * Runs as a scheduled job that reads one export settings record and writes each chosen report as
 * an .xls workbook into a configured directory. The Quartz trigger calls execute, which hands
 * doExport to the injected executor. doExport loads the settings and rebuilds the shared id and
 * column lists through parseSettings when the settings are not yet cached. It then fixes the query
 * date and file-name stamp and submits one executor task per report. Each report method queries
 * accounts, portfolios or security classes for that date, reshapes the rows, and passes them with
 * a parallel title list and getter list to collectField, whose workbook saveXLSFile writes to
 * disk.
 */
package cms.tmx.trade.crontab;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecClassifyDetails;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.CcsDealSum;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.ClearRecord;
import cms.tmx.entity.trade.Deal;
import cms.tmx.entity.trade.ExtAccntDetail;
import cms.tmx.entity.trade.ExtTransRecord;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.PortfolioDetail;
import cms.tmx.entity.trade.ReconcileInfo;
import cms.tmx.entity.trade.SecTransRecord;
import cms.tmx.entity.trade.TradeRecord;
import cms.tmx.entity.web.settings.AutoExportSettings;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.ClearingModel;
import cms.tmx.notification.IMessage;
import cms.tmx.notification.INotifyService;
import cms.tmx.query.current.models.CcsDealModel;
import cms.tmx.query.current.models.CcsOrderModel;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.history.IAccountDetailService;
import cms.tmx.query.history.IAccountStatService;
import cms.tmx.query.history.ICcsDealHisService;
import cms.tmx.query.history.ICcsPositionHisService;
import cms.tmx.query.history.IPortfolioDetailService;
import cms.tmx.query.history.ISecClassifyService;
import cms.tmx.query.history.ITradeRecordHisService;
import cms.tmx.query.history.models.CcsOrderHisServiceImpl;
import cms.tmx.query.history.models.ClearRecordHisServiceImpl;
import cms.tmx.query.history.models.TransferQueryModel;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.service.IUserSettingsService;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * One instance keeps all state between runs. The lists filled by parseSettings and the date, path
 * and stamp strings set by doExport are instance fields. The export tasks read them while they
 * run, so each task sees the values current when it reads them, not when it was queued.
 */
@Creatable
@Singleton
@SuppressWarnings(value = { "unused", "restriction" })
public class AutoExportJob implements Job {
	// Errors from every task and from the two static helpers go to this logger; each task's catch
	// also passes a short message to record.
	private static final Logger logger = LogManager.getLogger(AutoExportJob.class);
	private static final String FILE_TYPE_XLS = ".xls";
	// The getSelected value that marks an account, portfolio, class or column as chosen.
	// parseSettings compares against this value only, so entries marked SELECTED_DEFAULT are not
	// picked up there.
	public static final int SELECTED = 1;
	public static final int SELECTED_DEFAULT = 2;

	// Paging strings used only by exportAccDetail, which resets them to "1" and "200" on each
	// call. The other paged exports declare locals with the same names, which hide these fields.
	private String pageNum = "1";
	private String pageSize = "1000";

	// Runs doExport and every report task. Several tasks from one run can therefore run at the
	// same time and read the fields below together.
	@Inject
	private ExecutorService exe;

	@Inject
	private IUserSettingsService setService;
	// Reloaded at the start of every doExport. Its cached flag decides whether parseSettings
	// rebuilds the lists or the previous lists are reused.
	private AutoExportSettings settings;

	@Inject
	private IFundAccountService fundAccndService;

	@Inject
	private IAccountStatService accountStatService;

	@Inject
	private IAccountDetailService accountDetailService;

	@Inject
	private IPortfolioDetailService portfDetailService;

	@Inject
	private ISecClassifyService secClassifyService;

	@Inject
	private TransferQueryModel transRecordModel;

	@Inject
	private CcsOrderModel ccsOrderModel;

	@Inject
	private CcsDealModel ccsDealModel;

	@Inject
	private CcsPositionModel ccsPositionModel;

	@Inject
	private ITradeRecordHisService tradeRecordService;

	@Inject
	private CcsOrderHisServiceImpl orderHisService;

	@Inject
	private ICcsDealHisService dealHisService;

	@Inject
	private ICcsPositionHisService positionHisService;

	@Inject
	private ClearRecordHisServiceImpl clearRecordService;

	@Inject
	private PortfolioAccountModel portfAccntModel;

	@Inject
	private ClearingModel clearingModel;

	@Inject
	private IRefDataMng refMng;

	@Inject
	private IMarketDataMng mktMng;

	@Inject
	private IBaseApi baseApi;

	// Accounts and portfolios whose ids were selected, filled by parseSettings from the full lists
	// held by the account service and the portfolio model. Copy-on-write lists let the tasks
	// iterate over them while another thread changes them.
	private List<FundAccount> fundAccounts = new CopyOnWriteArrayList<>();
	private List<Portfolio> portfolios = new CopyOnWriteArrayList<>();

	// Export directory taken from the settings; every file of a run is written here.
	private String path = "";
	// Day the queries ask for, formatted yyyyMMdd. It is today's date or the last trading day,
	// depending on the timeliness setting.
	private String currentDate = "";
	// Today's date, formatted yyyyMMdd. The position exports use it to choose which rows get live
	// prices, whatever currentDate holds.
	private String dateString = "";
	// Stamp appended to every file name before ".xls". It stays empty unless the file-name
	// timestamp flag is 1.
	private String fileTime = "";

	// Selected external account ids, used by the queries with dimension "1". Portfolio ids and the
	// sub-account ids found under those portfolios are used by the queries with dimension "2".
	private List<String> extAccntIds = new CopyOnWriteArrayList<>();
	private List<String> portfolioIds = new CopyOnWriteArrayList<>();
	private List<String> subAccntIds = new CopyOnWriteArrayList<>();

	// Each Desc/Field pair is parallel by index. Desc holds the header text for column j, and
	// Field holds the getter suffix that collectField calls for that column, so both must be
	// filled and cleared together. If either list of a pair is empty, doExport skips that report;
	// the order pair is the exception, and exportCcsOrder checks it itself.
	private List<String> accDesc = new CopyOnWriteArrayList<>();
	private List<String> accField = new CopyOnWriteArrayList<>();

	private List<String> orderDesc = new CopyOnWriteArrayList<>();
	private List<String> orderField = new CopyOnWriteArrayList<>();

	private List<String> dealDesc = new CopyOnWriteArrayList<>();
	private List<String> dealField = new CopyOnWriteArrayList<>();

	private List<String> positionDesc = new CopyOnWriteArrayList<>();
	private List<String> positionField = new CopyOnWriteArrayList<>();

	private List<String> unfinishedDesc = new CopyOnWriteArrayList<>();
	private List<String> unfinishedField = new CopyOnWriteArrayList<>();

	private List<String> tradeRecordDesc = new CopyOnWriteArrayList<>();
	private List<String> tradeRecordField = new CopyOnWriteArrayList<>();

	private List<String> dealSumDesc = new CopyOnWriteArrayList<>();
	private List<String> dealSumField = new CopyOnWriteArrayList<>();

	private List<String> statementsDesc = new CopyOnWriteArrayList<>();
	private List<String> statementsField = new CopyOnWriteArrayList<>();

	private List<String> accDetailDesc = new CopyOnWriteArrayList<>();
	private List<String> accDetailField = new CopyOnWriteArrayList<>();

	private List<String> portfEntrustDesc = new CopyOnWriteArrayList<>();
	private List<String> portfEntrustField = new CopyOnWriteArrayList<>();

	private List<String> portfDealDesc = new CopyOnWriteArrayList<>();
	private List<String> portfDealField = new CopyOnWriteArrayList<>();

	private List<String> portfPositionDesc = new CopyOnWriteArrayList<>();
	private List<String> portfPositionField = new CopyOnWriteArrayList<>();

	private List<String> portfDealSumDesc = new CopyOnWriteArrayList<>();
	private List<String> portfDealSumField = new CopyOnWriteArrayList<>();

	private List<String> portfDetailDesc = new CopyOnWriteArrayList<>();
	private List<String> portfDetailField = new CopyOnWriteArrayList<>();

	private List<String> portfCashTransferDesc = new CopyOnWriteArrayList<>();
	private List<String> portfCashTransferField = new CopyOnWriteArrayList<>();

	private List<String> portfPosiTransferDesc = new CopyOnWriteArrayList<>();
	private List<String> portfPosiTransferField = new CopyOnWriteArrayList<>();

	private List<String> portfClearRecordDesc = new CopyOnWriteArrayList<>();
	private List<String> portfClearRecordField = new CopyOnWriteArrayList<>();

	// Four-character prefixes of the selected classification ids, deduplicated. exportSecClassList
	// queries once per entry.
	private List<String> secClassifyIds = new CopyOnWriteArrayList<>();
	private List<String> secClassifyDesc = new CopyOnWriteArrayList<>();
	private List<String> secClassifyField = new CopyOnWriteArrayList<>();

	// Receives the failure notices that record builds.
	@Inject
	private INotifyService ntService;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// Returns as soon as doExport is queued, so the Quartz worker thread is not held while the
		// files are produced.
		logger.info("开始执行自动导出定时任务：");
		exe.execute(() -> doExport());
	}

	@PostConstruct
	private void init() {
		// Prints this instance's identity hash to standard error after injection. More than one
		// distinct number in the log means more than one instance was created despite @Singleton.
		System.err.println(new StringBuilder().append("init:").append(System.identityHashCode(this)).toString());
	}

	private void doExport() {

		// Settings must be loaded and parsed, and the dates fixed, before any task is queued,
		// because every task reads those values from fields. A null settings record or a settings
		// failure ends the run quietly, with no files written.
		try {
			// Loads the settings stored under keys "0" and "000003". A null result ends the run
			// with no files written.
			settings = (AutoExportSettings) setService.getSettingsDetail("0", "000003");

			if (settings == null) {
				return;
			}

			// Parsing runs only when the settings object is not marked cached. parseSettings marks
			// it cached at its end, so when a cached object comes back, the lists from the earlier
			// parse are reused unchanged.
			if (!settings.isCached()) {
				parseSettings(settings);
			}

			// Both strings start as today's date. dateString keeps that value, while currentDate
			// may be replaced below.
			Date date = new Date();
			SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd");
			currentDate = simpleFormat.format(date);
			dateString = simpleFormat.format(date);

			// Timeliness 1 makes every query ask for the last trading day reported by
			// clearingModel. With 2 or any other value, currentDate ends as today's date, because
			// the second branch assigns only when today already equals that day.
			if (settings.getDataTimeliness().intValue() == 1) {
				currentDate = clearingModel.getLastTradingDay();
			} else if (settings.getDataTimeliness().intValue() == 2 && currentDate.equals(clearingModel.getLastTradingDay())) {
				currentDate = clearingModel.getLastTradingDay();
			}

			// With flag 1 the stamp follows the pattern yyyy-MM-dd HH-mm-ss, with hyphens in the
			// time part as well. With any other flag fileTime is not assigned here and keeps its
			// earlier value, which is empty after parseSettings cleared it.
			if (settings.getFileNameTimestamp().intValue() == 1) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
				fileTime = sdf.format(date);
			}

		} catch (MException e) {
			// Only settings loading, parsing and date setup are inside this try. A MException here
			// logs and ends the run before any task is queued.
			logger.error("执行自动导出定时任务时获取设置失败", e);
			return;
		}
		// These lines log the state this run will use. An empty Desc or Field list here explains
		// why a report's file is missing.
		logger.info(new StringBuilder().append("auto export begin, path :").append(path).toString());
		logger.info(new StringBuilder().append("fundAccounts :").append(fundAccounts).toString());
		logger.info(new StringBuilder().append("portfolios :").append(portfolios).toString());
		logger.info(new StringBuilder().append("secClassifyIds :").append(secClassifyIds).toString());
		logger.info(new StringBuilder().append("accDesc :").append(accDesc).toString());
		logger.info(new StringBuilder().append("accField :").append(accField).toString());
		logger.info(new StringBuilder().append("orderDesc :").append(orderDesc).toString());
		logger.info(new StringBuilder().append("orderField :").append(orderField).toString());
		logger.info(new StringBuilder().append("unfinishedDesc :").append(unfinishedDesc).toString());
		logger.info(new StringBuilder().append("unfinishedField :").append(unfinishedField).toString());
		logger.info(new StringBuilder().append("dealDesc :").append(dealDesc).toString());
		logger.info(new StringBuilder().append("dealField :").append(dealField).toString());
		logger.info(new StringBuilder().append("positionDesc :").append(positionDesc).toString());
		logger.info(new StringBuilder().append("positionField :").append(positionField).toString());
		logger.info(new StringBuilder().append("tradeRecordDesc :").append(tradeRecordDesc).toString());
		logger.info(new StringBuilder().append("tradeRecordField :").append(tradeRecordField).toString());
		logger.info(new StringBuilder().append("dealSumDesc :").append(dealSumDesc).toString());
		logger.info(new StringBuilder().append("dealSumField :").append(dealSumField).toString());
		logger.info(new StringBuilder().append("statementsDesc :").append(statementsDesc).toString());
		logger.info(new StringBuilder().append("statementsField :").append(statementsField).toString());
		logger.info(new StringBuilder().append("accDetailDesc :").append(accDetailDesc).toString());
		logger.info(new StringBuilder().append("accDetailField :").append(accDetailField).toString());
		logger.info(new StringBuilder().append("portfEntrustDesc :").append(portfEntrustDesc).toString());
		logger.info(new StringBuilder().append("portfEntrustField :").append(portfEntrustField).toString());
		logger.info(new StringBuilder().append("portfPositionDesc :").append(portfPositionDesc).toString());
		logger.info(new StringBuilder().append("portfPositionField :").append(portfPositionField).toString());
		logger.info(new StringBuilder().append("portfDealDesc :").append(portfDealDesc).toString());
		logger.info(new StringBuilder().append("portfDealField :").append(portfDealField).toString());
		logger.info(new StringBuilder().append("portfDealSumDesc :").append(portfDealSumDesc).toString());
		logger.info(new StringBuilder().append("portfDealSumField :").append(portfDealSumField).toString());
		logger.info(new StringBuilder().append("portfDetailDesc :").append(portfDetailDesc).toString());
		logger.info(new StringBuilder().append("portfDetailField :").append(portfDetailField).toString());
		logger.info(new StringBuilder().append("portfCashTransferDesc :").append(portfCashTransferDesc).toString());
		logger.info(new StringBuilder().append("portfCashTransferField :").append(portfCashTransferField).toString());
		logger.info(new StringBuilder().append("portfPosiTransferDesc :").append(portfPosiTransferDesc).toString());
		logger.info(new StringBuilder().append("portfPosiTransferField :").append(portfPosiTransferField).toString());
		logger.info(new StringBuilder().append("portfClearRecordDesc :").append(portfClearRecordDesc).toString());
		logger.info(new StringBuilder().append("portfClearRecordField :").append(portfClearRecordField).toString());
		logger.info(new StringBuilder().append("secClassifyDesc :").append(secClassifyDesc).toString());
		logger.info(new StringBuilder().append("secClassifyField :").append(secClassifyField).toString());

		// The run stops here when nothing is selected. The check reads fundAccounts rather than
		// extAccntIds, so selected account ids that the account service does not return count as
		// none.
		if (fundAccounts.isEmpty() && portfolios.isEmpty() && secClassifyIds.isEmpty()) {
			return;
		}

		// Each report runs as its own executor task with its own catch. Reports can therefore run
		// in parallel, and a failure in one is logged and shown as a notification without stopping
		// the rest. The message joins fixed text with e.getMessage(); when that is null,
		// StringBuilder appends the word "null".
		exe.execute(() -> {

			try {
				if ((!accDesc.isEmpty()) && (!accField.isEmpty())) {
					exportFundAccounts();
				}
			} catch (Exception e) {
				logger.error("export fundAccounts error", e);
				record(new StringBuilder().append("自动导出账号信息失败").append(e.getMessage()).toString());
			}

		});

		// The order task is queued without a column check here. exportCcsOrder decides by itself
		// whether to write the full order file, the unfinished-order file, both or neither.
		exe.execute(() -> {

			try {
				exportCcsOrder();
			} catch (MException | Exception e) {
				logger.error("export ccsOrder error", e);
				record(new StringBuilder().append("自动导出委托或未完成委托记录失败").append(e.getMessage()).toString());
			}

		});

		exe.execute(() -> {

			try {
				if ((!dealDesc.isEmpty()) && (!dealField.isEmpty())) {
					exportCcsDeal();
				}
			} catch (MException | Exception e) {
				logger.error("export ccsDeal error", e);
				record(new StringBuilder().append("自动导出现货成交记录失败").append(e.getMessage()).toString());
			}

		});

		exe.execute(() -> {

			try {

				if ((!positionDesc.isEmpty()) && (!positionField.isEmpty())) {
					exportCcsPosition();
				}
			} catch (MException | Exception e) {
				logger.error("export ccsPosition error", e);
				record(new StringBuilder().append("自动导出现货持仓记录失败").append(e.getMessage()).toString());
			}

		});

		exe.execute(() -> {

			try {
				if ((!tradeRecordDesc.isEmpty()) && (!tradeRecordField.isEmpty())) {
					exportTradeRecord();
				}
			} catch (MException | Exception e) {
				logger.error("export ccsTradeRecord error", e);
				record(new StringBuilder().append("自动导出资券流水记录失败").append(e.getMessage()).toString());
			}
		});

		exe.execute(() -> {

			try {
				if ((!dealSumDesc.isEmpty()) && (!dealSumField.isEmpty())) {
					exportAccDealSum();
				}
			} catch (MException | Exception e) {
				logger.error("export AccDealSum error", e);
				record(new StringBuilder().append("自动导出账号成交汇总记录失败").append(e.getMessage()).toString());
			}

		});

		exe.execute(() -> {

			try {
				if ((!statementsDesc.isEmpty()) && (!statementsField.isEmpty())) {
					exportAccStatement();
				}
			} catch (MException | Exception e) {
				logger.error("export accStatement error", e);
				record(new StringBuilder().append("自动导出对账单记录失败").append(e.getMessage()).toString());
			}
		});

		// Only Exception is caught here, since exportAccDetail declares no checked exception.
		// Number-parsing failures from its rounding step also land here and are shown as a
		// notification.
		exe.execute(() -> {

			try {
				if ((!accDetailDesc.isEmpty()) && (!accDetailField.isEmpty())) {
					exportAccDetail();
				}
			} catch (Exception e) {
				logger.error("export accDetail error", e);
				record(new StringBuilder().append("自动导出账号资产记录失败").append(e.getMessage()).toString());
			}
		});

		exe.execute(() -> {

			try {
				if ((!portfDetailDesc.isEmpty()) && (!portfDetailField.isEmpty())) {
					exportPortfDetail();
				}
			} catch (MException | Exception e) {
				logger.error("export portfDetail error", e);
				record(new StringBuilder().append("自动导出投组资产记录失败").append(e.getMessage()).toString());
			}
		});

		exe.execute(() -> {

			try {
				if ((!portfEntrustDesc.isEmpty()) && (!portfEntrustField.isEmpty())) {
					exportPortfCcsOrder();
				}
			} catch (MException | Exception e) {
				logger.error("export portfCcsOrder error", e);
				record(new StringBuilder().append("自动导出投组委托或未完成委托记录失败").append(e.getMessage()).toString());
			}

		});

		exe.execute(() -> {

			try {
				if ((!portfDealDesc.isEmpty()) && (!portfDealField.isEmpty())) {
					exportPortfCcsDeal();
				}
			} catch (MException | Exception e) {
				logger.error("export portfCcsDeal error", e);
				record(new StringBuilder().append("自动导出投组现货成交记录失败").append(e.getMessage()).toString());
			}
		});

		exe.execute(() -> {

			try {
				if ((!portfPositionDesc.isEmpty()) && (!portfPositionField.isEmpty())) {
					exportPortfCcsPosition();
				}
			} catch (MException | Exception e) {
				logger.error("export portfCcsPosition error", e);
				record(new StringBuilder().append("自动导出投组现货持仓记录失败").append(e.getMessage()).toString());
			}

		});

		exe.execute(() -> {

			try {
				if ((!portfDealSumDesc.isEmpty()) && (!portfDealSumField.isEmpty())) {
					exportPortfDealSum();
				}
			} catch (MException | Exception e) {
				logger.error("export portfDealSum error", e);
				record(new StringBuilder().append("自动导出投组成交汇总记录失败").append(e.getMessage()).toString());
			}
		});

		exe.execute(() -> {

			try {
				if ((!portfCashTransferDesc.isEmpty()) && (!portfCashTransferField.isEmpty())) {
					exportPortfCashTransfer();
				}
			} catch (MException | Exception e) {
				logger.error("export portfCashTransfer error", e);
				record(new StringBuilder().append("自动导出投组资金划转记录失败").append(e.getMessage()).toString());
			}
		});

		exe.execute(() -> {

			try {
				if ((!portfPosiTransferDesc.isEmpty()) && (!portfPosiTransferField.isEmpty())) {
					exportPortfPosiTransfer();
				}
			} catch (MException | Exception e) {
				logger.error("export portfPosiTransfer error", e);
				record(new StringBuilder().append("自动导出投组证券划转记录失败").append(e.getMessage()).toString());
			}
		});

		exe.execute(() -> {

			try {
				if ((!portfClearRecordDesc.isEmpty()) && (!portfClearRecordField.isEmpty())) {
					exportPortfClearRecord();
				}
			} catch (MException | Exception e) {
				logger.error("export ClearRecord error", e);
				record(new StringBuilder().append("自动导出日终流水失败").append(e.getMessage()).toString());
			}
		});

		exe.execute(() -> {

			try {
				if ((!secClassifyDesc.isEmpty()) && (!secClassifyField.isEmpty())) {
					exportSecClassList();
				}
			} catch (MException | Exception e) {
				logger.error("export secClassList error", e);
				record(new StringBuilder().append("自动导出证券分类失败").append(e.getMessage()).toString());
			}
		});

	}

	// 证券分类
	private void exportSecClassList() throws MException {

		// Returns here only when both lists are empty. With just one of them empty, doExport has
		// already skipped the call.
		if (secClassifyDesc.isEmpty() && secClassifyField.isEmpty()) {
			return;
		}

		// Drops repeated titles and repeated getter names from each list separately, then replaces
		// both fields with the new lists.
		secClassifyDesc = secClassifyDesc.stream().distinct().collect(Collectors.toList());
		secClassifyField = secClassifyField.stream().distinct().collect(Collectors.toList());

		List<SecClassifyDetails> SecClassify = new LinkedList<>();
		List<SecClassifyDetails> SecClassifyAll = new LinkedList<>();

		// Each selected class is read in pages of 100, starting at page 1, and the loop continues
		// while a page comes back full. For example, 250 rows arrive as 100, 100 and 50. Exactly
		// 200 rows cost a third request that returns nothing. Rows for all classes go into one
		// sheet.
		String pageSize = "100";
		for (String secClassifyId : secClassifyIds) {
			int i = 1;
			String pageNum = "1";
			do {
				SecClassify = secClassifyService.query(baseApi.getPartyId(), secClassifyId, pageNum, pageSize);
				SecClassifyAll.addAll(SecClassify);
				pageNum = String.valueOf(++i);
			} while (SecClassify.size() == 100);
		}

		if (SecClassifyAll.isEmpty()) {
			return;
		}

		// Copies the single market value into both the code and the name properties, so either
		// column chosen in the settings shows it.
		for (SecClassifyDetails detail : SecClassifyAll) {

			detail.setMarketCode(detail.getMarket());
			detail.setMarketName(detail.getMarket());
		}

		StringBuilder sb = new StringBuilder();

		HSSFWorkbook book = collectField(sb, SecClassifyAll, SecClassifyDetails.class, secClassifyDesc, secClassifyField, null);
		// Writes "证券分类" plus the stamp plus ".xls" into the export directory. An existing file
		// with that name is replaced, because FileOutputStream truncates it.
		saveXLSFile(book, path, new StringBuilder().append("证券分类").append(fileTime).append(FILE_TYPE_XLS).toString());

	}

	private void record(String content) {

		// Wraps the text in an IMessage of type "系统异常 ", including the trailing space, with an
		// empty account, and passes it to recordShow. Every report task's catch reports through
		// here.
		ntService.recordShow(new IMessage() {
			@Override
			public String getType() {
				return "系统异常 ";
			}

			@Override
			public String getCont() {
				return content;
			}

			@Override
			public String getAccount() {
				return "";
			}
		});
	}

	// 投组日终流水
	private void exportPortfClearRecord() throws MException {

		List<ClearRecord> records = new LinkedList<>();
		HisQueryPage<ClearRecord> pages = new HisQueryPage<>();
		HisQueryPage<ClearRecord> page = new HisQueryPage<>();

		// A single getAllCcsData call with currentDate as both begin and end, market group "CCS",
		// dimension "2" and the selected portfolio ids. The rows come from the data list of the
		// returned page.
		page.setBeginDate(currentDate);
		page.setEndDate(currentDate);
		page.setMarketGrp("CCS");
		page.setDimension("2");
		page.setPortfolioIdList(portfolioIds);

		pages = clearRecordService.getAllCcsData(page);
		records.addAll(pages.getDataList());
		if (records.isEmpty()) {
			return;
		}

		// Repeats the column check that doExport makes before calling; the query above has already
		// run by this point.
		if (portfClearRecordDesc.isEmpty() || portfClearRecordField.isEmpty()) {
			return;
		}

		StringBuilder sb = new StringBuilder();

		HSSFWorkbook book = collectField(sb, records, ClearRecord.class, portfClearRecordDesc, portfClearRecordField, null);
		saveXLSFile(book, path, new StringBuilder().append("日终流水").append(fileTime).append(FILE_TYPE_XLS).toString());
	}

	// 投组资金划转
	private void exportPortfCashTransfer() throws MException {
		List<ExtTransRecord> records = new LinkedList<>();

		// Cash transfers for currentDate and the selected portfolios come from transRecordModel.
		// The returned list replaces the empty LinkedList, and no rows means no file.
		records = transRecordModel.getExtTransfer(currentDate, currentDate, portfolioIds);
		if (records.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();

		HSSFWorkbook book = collectField(sb, records, ExtTransRecord.class, portfCashTransferDesc, portfCashTransferField, null);
		saveXLSFile(book, path, new StringBuilder().append("投组资金划转").append(fileTime).append(FILE_TYPE_XLS).toString());

	}

	// 投组证券划转
	private void exportPortfPosiTransfer() throws MException {

		List<SecTransRecord> records = new LinkedList<>();

		// Security transfers, queried the same way as cash transfers but through getSecTransfer.
		// An empty result writes no file.
		records = transRecordModel.getSecTransfer(currentDate, currentDate, portfolioIds);
		if (records.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();

		HSSFWorkbook book = collectField(sb, records, SecTransRecord.class, portfPosiTransferDesc, portfPosiTransferField, null);
		saveXLSFile(book, path, new StringBuilder().append("投组证券划转").append(fileTime).append(FILE_TYPE_XLS).toString());

	}

	// 账号资产
	private void exportAccDetail() {

		// nowDate is today's date. Comparing it with currentDate decides which form of the query
		// runs below.
		Date date = new Date();
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd");
		String nowDate = simpleFormat.format(date);

		// Writes the instance paging fields, not locals. The loops read 200-row pages until one
		// comes back with fewer rows.
		int i = 1;
		pageNum = "1";
		pageSize = "200";
		List<ExtAccntDetail> accDetail = new LinkedList<>();
		List<ExtAccntDetail> accDetailAll = new LinkedList<>();
		List<ExtAccntDetail> accDetails = new LinkedList<>();
		// 当天
		if (currentDate.equals(nowDate)) {
			// When the query day is today, empty begin and end dates are passed. Otherwise
			// currentDate is used for both. For example, timeliness 1 on a day after the last
			// trading day takes the history branch.
			do {
				accDetail = accountDetailService.query(baseApi.getPartyId(), "", "", pageNum, pageSize);
				accDetailAll.addAll(accDetail);
				pageNum = String.valueOf(++i);
			} while (accDetail.size() == 200);
		} else { // 历史
			do {
				accDetail = accountDetailService.query(baseApi.getPartyId(), currentDate, currentDate, pageNum, pageSize);
				accDetailAll.addAll(accDetail);
				pageNum = String.valueOf(++i);
			} while (accDetail.size() == 200);
		}

		if (!accDetailAll.isEmpty()) {

			// Keeps rows with a non-empty investor id that occurs in the text of fundAccounts.
			// That text joins each FundAccount's toString output, so the match is a substring
			// search over whatever those strings print. Status "1" becomes "启用" for the sheet;
			// every other status is left as it is.
			for (ExtAccntDetail detail : accDetailAll) {
				if (!StringUtils.isEmpty(detail.getInvestorId()))
					if (fundAccounts.toString().contains(detail.getInvestorId())) {

						if ("1".equals(detail.getStatus())) {
							detail.setStatus("启用");
						}
						accDetails.add(detail);
					}
			}
		}

		if (accDetails.isEmpty()) {
			return;
		}

		// Rounds each amount to 4 places, half up; for example, 12.34565 becomes 12.3457. The
		// three string amounts are parsed first. A null or non-numeric value throws, the doExport
		// task records the failure, and no file is written.
		for (ExtAccntDetail detail : accDetails) {
			detail.setTotalAsset(BigDecimal.valueOf(detail.getTotalAsset()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());
			detail.setNetValue(BigDecimal.valueOf(detail.getNetValue()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());
			detail.setBalance(BigDecimal.valueOf(detail.getBalance()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());
			detail.setWithdrawQuota(BigDecimal.valueOf(detail.getWithdrawQuota()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());
			detail.setCapitalization(BigDecimal.valueOf(detail.getCapitalization()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());
			detail.setStockAsset(BigDecimal.valueOf(detail.getStockAsset()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());
			detail.setFundAsset(BigDecimal.valueOf(detail.getFundAsset()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());
			detail.setFuturesAsset(String.valueOf(BigDecimal.valueOf(Double.parseDouble(detail.getFuturesAsset())).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue()));
			detail.setRepurchaseAsset(String.valueOf(BigDecimal.valueOf(Double.parseDouble(detail.getRepurchaseAsset())).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue()));
			detail.setOptionsAsset(String.valueOf(BigDecimal.valueOf(Double.parseDouble(detail.getOptionsAsset())).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue()));
		}

		StringBuilder sb = new StringBuilder();

		HSSFWorkbook book = collectField(sb, accDetails, ExtAccntDetail.class, accDetailDesc, accDetailField, null);
		saveXLSFile(book, path, new StringBuilder().append("账号资产").append(fileTime).append(FILE_TYPE_XLS).toString());
	}

	// 投组资产
	private void exportPortfDetail() throws MException {

		// Uses the same today/history split as exportAccDetail, but with local paging strings, so
		// the instance paging fields stay unchanged.
		Date date = new Date();
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd");
		String nowDate = simpleFormat.format(date);

		int i = 1;
		String pageNum = "1";
		String pageSize = "200";
		List<PortfolioDetail> portfDetail = new LinkedList<>();
		List<PortfolioDetail> portfDetailAll = new LinkedList<>();
		List<PortfolioDetail> portfDetails = new LinkedList<>();
		if (currentDate.equals(nowDate)) { // 当天
			do {
				portfDetail = portfDetailService.query(baseApi.getPartyId(), "", "", pageNum, pageSize);
				portfDetailAll.addAll(portfDetail);
				pageNum = String.valueOf(++i);
			} while (portfDetail.size() == 200);
		} else { // 历史
			do {
				portfDetail = portfDetailService.query(baseApi.getPartyId(), currentDate, currentDate, pageNum, pageSize);
				portfDetailAll.addAll(portfDetail);
				pageNum = String.valueOf(++i);
			} while (portfDetail.size() == 200);
		}

		if (!portfDetailAll.isEmpty()) {

			for (PortfolioDetail detail : portfDetailAll) {
				// Keeps rows whose portfolio id occurs anywhere in the text form of portfolioIds.
				// This is a substring search over the joined list, not an equality check.
				if (!StringUtils.isEmpty(detail.getPortfolioId()))
					if (portfolioIds.toString().contains(detail.getPortfolioId())) {
						portfDetails.add(detail);
					}
			}
		}

		if (portfDetails.isEmpty()) {
			return;
		}

		StringBuilder sb = new StringBuilder();

		HSSFWorkbook book = collectField(sb, portfDetails, PortfolioDetail.class, portfDetailDesc, portfDetailField, null);
		saveXLSFile(book, path, new StringBuilder().append("投组资产").append(fileTime).append(FILE_TYPE_XLS).toString());

	}

	// 对账单
	private void exportAccStatement() throws MException {

		// Queries once per selected fund account, by invest id and currentDate, in 200-row pages.
		// Paging restarts at page 1 for each account, and all accounts' rows go into one sheet.
		List<ReconcileInfo> reconcileInfo = new LinkedList<>();
		List<ReconcileInfo> reconcileInfos = new LinkedList<>();
		int i = 1;
		String pageNum = "1";
		String pageSize = "200";

		for (FundAccount fundAccnt : fundAccounts) {
			i = 1;
			pageNum = "1";
			do {
				reconcileInfo = accountStatService.query(fundAccnt.getInvestId(), currentDate, pageNum, pageSize);
				reconcileInfos.addAll(reconcileInfo);
				pageNum = String.valueOf(++i);
			} while (reconcileInfo.size() == 200);
		}

		if (reconcileInfos.isEmpty()) {
			return;
		}

		StringBuilder sb = new StringBuilder();

		HSSFWorkbook book = collectField(sb, reconcileInfos, ReconcileInfo.class, statementsDesc, statementsField, null);
		saveXLSFile(book, path, new StringBuilder().append("对账单").append(fileTime).append(FILE_TYPE_XLS).toString());

	}

	// 资券流水
	private void exportTradeRecord() throws MException {

		List<TradeRecord> tradeRecords = new LinkedList<>();
		HisQueryPage<TradeRecord> page = new HisQueryPage<>();
		Date date = new Date();
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd");
		// This local, built from today's clock, hides the currentDate field. This report therefore
		// always covers today, whatever the timeliness setting says.
		String currentDate = simpleFormat.format(date);

		// The first query asks for one row per page only to learn how many pages there are, and
		// the service fills page in place. More than one page therefore means more than one row.
		page.setCurrentPage(1);
		page.setPageSize(1);
		page.setBeginDate(currentDate);
		page.setEndDate(currentDate);
		page.setExtAccntIdList(extAccntIds);
		page.setMarketGrp("CCS");

		tradeRecordService.query(page);
		int pageCount = page.getPageCount();

		if (pageCount > 1) {
			// The second query sets the page size to the total count, so page 1 holds every row.
			// It also sets a default query size of 100 for the service.
			page.setPageSize(page.getTotalCount());
			page.setDefaultQuerySize(100);
			page.setCurrentPage(1);
			tradeRecordService.query(page);
		}
		// With a single page, the one-row result of the first query is used as it is.
		tradeRecords.addAll(page.getDataList());
		StringBuilder sb = new StringBuilder();

		if (tradeRecords.isEmpty()) {
			return;
		}

		HSSFWorkbook book = collectField(sb, tradeRecords, TradeRecord.class, tradeRecordDesc, tradeRecordField, null);
		saveXLSFile(book, path, new StringBuilder().append("资券流水").append(fileTime).append(FILE_TYPE_XLS).toString());

	}

	// 账号信息
	private void exportFundAccounts() {

		StringBuilder sb = new StringBuilder();

		// Writes fundAccounts exactly as parseSettings loaded them, with no further query: one row
		// per selected account.
		HSSFWorkbook book = collectField(sb, fundAccounts, FundAccount.class, accDesc, accField, null);
		saveXLSFile(book, path, new StringBuilder().append("账号").append(fileTime).append(FILE_TYPE_XLS).toString());
	}

	// 现货委托和未完成委托
	private void exportCcsOrder() throws MException {
		// Returns only when all four order lists are empty. Otherwise one query runs, and each of
		// the two files below is decided separately.
		if (orderDesc.isEmpty() && orderField.isEmpty() && unfinishedDesc.isEmpty() && unfinishedField.isEmpty()) {
			return;
		}
		List<Order> orders = new LinkedList<>();
		HisQueryPage<CcsOrder> pages = new HisQueryPage<>();
		HisQueryPage<CcsOrder> page = new HisQueryPage<>();

		// Orders for currentDate on the selected external accounts, market group "CCS", dimension
		// "1".
		page.setBeginDate(currentDate);
		page.setEndDate(currentDate);
		page.setExtAccntIdList(extAccntIds);
		page.setMarketGrp("CCS");
		page.setDimension("1");

		pages = orderHisService.getAllCcsData(page);
		orders.addAll(pages.getDataList());
		if (orders.isEmpty()) {
			return;
		}

		// The full file and the unfinished file each convert the raw orders through updateOrder
		// separately. The unfinished file keeps only orders whose isCanCancel is true.
		if ((!orderDesc.isEmpty()) && !orderField.isEmpty()) {
			StringBuilder sb = new StringBuilder();

			List<CcsOrder> ccsOrders = ccsOrderModel.updateOrder(orders);

			HSSFWorkbook book = collectField(sb, ccsOrders, CcsOrder.class, orderDesc, orderField, null);
			saveXLSFile(book, path, new StringBuilder().append("委托").append(fileTime).append(FILE_TYPE_XLS).toString());
		}

		if ((!unfinishedDesc.isEmpty()) && !unfinishedField.isEmpty()) {
			StringBuilder unSb = new StringBuilder();

			List<CcsOrder> ccsOrders = ccsOrderModel.updateOrder(orders);
			List<CcsOrder> unfinished = ccsOrders.stream().filter(item -> item.isCanCancel()).collect(Collectors.toList());
			// This return ends the method after the full order file has already been written.
			if (unfinished.isEmpty()) {
				return;
			}
			HSSFWorkbook book = collectField(unSb, unfinished, CcsOrder.class, unfinishedDesc, unfinishedField, null);
			saveXLSFile(book, path, new StringBuilder().append("未完成委托").append(fileTime).append(FILE_TYPE_XLS).toString());
		}

	}

	// 投组委托
	private void exportPortfCcsOrder() throws MException {
		// Returns only when both portfolio order lists are empty. The query below uses dimension
		// "2" and the sub-account ids gathered from the selected portfolios.
		if (portfEntrustDesc.isEmpty() && portfEntrustField.isEmpty()) {
			return;
		}

		List<Order> orders = new LinkedList<>();
		HisQueryPage<CcsOrder> pages = new HisQueryPage<>();
		HisQueryPage<CcsOrder> page = new HisQueryPage<>();

		page.setBeginDate(currentDate);
		page.setEndDate(currentDate);
		page.setMarketGrp("CCS");
		page.setDimension("2");
		page.setSubAccntIdList(subAccntIds);

		pages = orderHisService.getAllCcsData(page);
		orders.addAll(pages.getDataList());
		if (orders.isEmpty()) {
			return;
		}

		if ((!portfEntrustDesc.isEmpty()) && !portfEntrustField.isEmpty()) {
			StringBuilder sb = new StringBuilder();

			List<CcsOrder> ccsOrders = ccsOrderModel.updateOrder(orders);
			HSSFWorkbook book = collectField(sb, ccsOrders, CcsOrder.class, portfEntrustDesc, portfEntrustField, null);
			saveXLSFile(book, path, new StringBuilder().append("投组委托").append(fileTime).append(FILE_TYPE_XLS).toString());
		}

		// A second file of cancellable orders only, taken from a fresh updateOrder conversion of
		// the same raw orders.
		if ((!unfinishedDesc.isEmpty()) && !unfinishedField.isEmpty()) {
			StringBuilder unSb = new StringBuilder();

			List<CcsOrder> ccsOrders = ccsOrderModel.updateOrder(orders);
			List<CcsOrder> unfinished = ccsOrders.stream().filter(item -> item.isCanCancel()).collect(Collectors.toList());
			if (unfinished.isEmpty()) {
				return;
			}
			HSSFWorkbook book = collectField(unSb, unfinished, CcsOrder.class, unfinishedDesc, unfinishedField, null);
			saveXLSFile(book, path, new StringBuilder().append("投组未完成委托").append(fileTime).append(FILE_TYPE_XLS).toString());
		}

	}

	// 现货明细成交
	private void exportCcsDeal() throws MException {

		List<Deal> deals = new LinkedList<>();
		HisQueryPage<CcsDeal> page = new HisQueryPage<>();

		// Deals for currentDate on the selected external accounts, dimension "1". They are
		// converted through updateDeal before the sheet is built.
		page.setBeginDate(currentDate);
		page.setEndDate(currentDate);
		page.setExtAccntIdList(extAccntIds);
		page.setMarketGrp("CCS");
		page.setDimension("1");

		HisQueryPage<CcsDeal> pages = dealHisService.getAllCcsData(page);
		deals.addAll(pages.getDataList());

		if (deals.isEmpty()) {
			return;
		}

		StringBuilder sb = new StringBuilder();

		List<CcsDeal> ccsDeals = ccsDealModel.updateDeal(deals);
		HSSFWorkbook book = collectField(sb, ccsDeals, CcsDeal.class, dealDesc, dealField, null);
		saveXLSFile(book, path, new StringBuilder().append("成交").append(fileTime).append(FILE_TYPE_XLS).toString());
	}

	// 投组现货成交记录
	private void exportPortfCcsDeal() throws MException {

		List<Deal> deals = new LinkedList<>();
		HisQueryPage<CcsDeal> page = new HisQueryPage<>();

		// Portfolio deals use dimension "2" and the selected portfolios' sub-account ids.
		// Conversion and sheet building are the same as in exportCcsDeal.
		page.setBeginDate(currentDate);
		page.setEndDate(currentDate);
		page.setMarketGrp("CCS");
		page.setDimension("2");
		page.setSubAccntIdList(subAccntIds);

		HisQueryPage<CcsDeal> pages = dealHisService.getAllCcsData(page);
		deals.addAll(pages.getDataList());

		if (deals.isEmpty()) {
			return;
		}

		StringBuilder sb = new StringBuilder();

		List<CcsDeal> ccsDeals = ccsDealModel.updateDeal(deals);
		HSSFWorkbook book = collectField(sb, ccsDeals, CcsDeal.class, portfDealDesc, portfDealField, null);
		saveXLSFile(book, path, new StringBuilder().append("投组成交").append(fileTime).append(FILE_TYPE_XLS).toString());

	}

	// 现货持仓
	private void exportCcsPosition() throws MException {
		// Only open positions are requested (containsClose false) for currentDate on the selected
		// external accounts.
		List<CcsPosition> positions = new LinkedList<>();
		HisQueryPage<CcsPosition> page = new HisQueryPage<>();
		page.setBeginDate(currentDate);
		page.setEndDate(currentDate);
		page.setExtAccntIdList(extAccntIds);
		page.setMarketGrp("CCS");
		page.setDimension("1");
		page.setContainsClose(false);

		HisQueryPage<CcsPosition> pages = positionHisService.getAllCcsData(page);
		positions.addAll(pages.getDataList());

		if (positions.isEmpty()) {
			return;
		}

		// Live prices are requested on every position export.
		List<RefItem> listItem = new LinkedList<>();

		// Only positions whose trading day equals today's dateString are looked up. Positions from
		// other days keep the price they arrived with.
		for (CcsPosition t : positions) {
			if (!dateString.equals(t.getTradingDay())) {
				continue;
			}
			RefItem item = refMng.getItem(t.getSecType(), t.getMarket().getRaw(), t.getSecId());
			if (item != null) {
				listItem.add(item);
			}
		}

		Gears gears = new Gears();
		gears.setBuy(new int[] { 0 });
		// The market snapshot request is sent only when at least one reference item was found.
		if (!listItem.isEmpty()) {
			mktMng.query(listItem, gears);
		}

		// The second pass reads the snapshots. It uses the current price, or the close price when
		// the current price is exactly 0. Today's positions without a reference item get percent
		// and yield of 0 and skip the arithmetic. Positions from other days go straight to the
		// arithmetic.
		for (CcsPosition posi : positions) {
			if (dateString.equals(posi.getTradingDay())) {
				RefItem refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecId());
				if (refItem != null) {
					MarketItem marketItem = mktMng.getInfo(refItem);
					if (marketItem != null) {
						if (marketItem.getNowPrice() == 0.0D) {
							posi.setNowPrice(marketItem.getClosePrice());
						} else {
							posi.setNowPrice(marketItem.getNowPrice());
						}
					}
				} else {
					posi.setPercent(0.0D);
					posi.setYield(0.0D);
					continue;
				}
			}

			// Cost is rounded to 4 places from the exact binary value of the double. A zero cost
			// or STD_BOND gives 0 instead of a division by zero. For example, cost 8.0 and price
			// 10.0 give (10 - 8) * 100 / 8 = 25.0.
			BigDecimal b = new BigDecimal(posi.getCost());
			double cost = b.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			if ((cost == 0.0D) || ("STD_BOND".equals(posi.getSecType()))) {
				posi.setPercent(0.0D);
			} else {

				double percent = (posi.getNowPrice() - cost) * 100.0D / cost;
				// StringUtils.toStr formats the value to 2 places. Any commas are stripped so
				// Double.parseDouble accepts the text.
				posi.setPercent(Double.parseDouble(StringUtils.toStr(percent, 2).replaceAll(",", "")));
			}

			// Yield follows the same rules against buy cost. For example, buy cost 12.5 and price
			// 10.0 give (10 - 12.5) * 100 / 12.5 = -20.0.
			BigDecimal buy = new BigDecimal(posi.getBuyCost());
			double buyCost = buy.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			if ((buyCost == 0.0D) || ("STD_BOND".equals(posi.getSecType()))) {
				posi.setYield(0.0D);
			} else {

				double yield = (posi.getNowPrice() - buyCost) * 100.0D / buyCost;
				posi.setYield(Double.parseDouble(StringUtils.toStr(yield, 2).replaceAll(",", "")));
			}
		}

		StringBuilder sb = new StringBuilder();

		// The conversion runs after the prices and percentages are set on the raw positions.
		List<CcsPosition> ccsPositions = ccsPositionModel.updateCcsPosition(positions);
		HSSFWorkbook book = collectField(sb, ccsPositions, CcsPosition.class, positionDesc, positionField, null);
		saveXLSFile(book, path, new StringBuilder().append("持仓").append(fileTime).append(FILE_TYPE_XLS).toString());

	}

	// 投组现货持仓
	private void exportPortfCcsPosition() throws MException {

		// Portfolio positions use dimension "2" and the selected portfolios' sub-account ids. The
		// pricing and percentage rules are the same as in exportCcsPosition.
		List<CcsPosition> positions = new LinkedList<>();
		HisQueryPage<CcsPosition> page = new HisQueryPage<>();

		page.setBeginDate(currentDate);
		page.setEndDate(currentDate);
		page.setMarketGrp("CCS");
		page.setDimension("2");
		page.setSubAccntIdList(subAccntIds);
		page.setContainsClose(false);

		HisQueryPage<CcsPosition> pages = positionHisService.getAllCcsData(page);
		positions.addAll(pages.getDataList());

		if (positions.isEmpty()) {
			return;
		}

		List<RefItem> listItem = new LinkedList<>();

		for (CcsPosition t : positions) {
			if (!dateString.equals(t.getTradingDay())) {
				continue;
			}
			RefItem item = refMng.getItem(t.getSecType(), t.getMarket().getRaw(), t.getSecId());
			if (item != null) {
				listItem.add(item);
			}
		}

		Gears gears = new Gears();
		gears.setBuy(new int[] { 0 });
		if (!listItem.isEmpty()) {
			mktMng.query(listItem, gears);
		}

		for (CcsPosition posi : positions) {
			if (dateString.equals(posi.getTradingDay())) {
				RefItem refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecId());
				if (refItem != null) {
					MarketItem marketItem = mktMng.getInfo(refItem);
					if (marketItem != null) {
						if (marketItem.getNowPrice() == 0.0D) {
							posi.setNowPrice(marketItem.getClosePrice());
						} else {
							posi.setNowPrice(marketItem.getNowPrice());
						}
					}
				} else {
					posi.setPercent(0.0D);
					posi.setYield(0.0D);
					continue;
				}
			}

			BigDecimal b = new BigDecimal(posi.getCost());
			double cost = b.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			if ((cost == 0.0D) || ("STD_BOND".equals(posi.getSecType()))) {
				posi.setPercent(0.0D);
			} else {
				double percent = (posi.getNowPrice() - cost) * 100.0D / cost;
				posi.setPercent(Double.parseDouble(StringUtils.toStr(percent, 2).replaceAll(",", "")));
			}

			BigDecimal buy = new BigDecimal(posi.getBuyCost());
			double buyCost = buy.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			if ((buyCost == 0.0D) || ("STD_BOND".equals(posi.getSecType()))) {
				posi.setYield(0.0D);
			} else {

				double yield = (posi.getNowPrice() - buyCost) * 100.0D / buyCost;
				posi.setYield(Double.parseDouble(StringUtils.toStr(yield, 2).replaceAll(",", "")));
			}
		}

		StringBuilder sb = new StringBuilder();

		List<CcsPosition> ccsPositions = ccsPositionModel.updateCcsPosition(positions);
		HSSFWorkbook book = collectField(sb, ccsPositions, CcsPosition.class, portfPositionDesc, portfPositionField, null);
		saveXLSFile(book, path, new StringBuilder().append("投组持仓").append(fileTime).append(FILE_TYPE_XLS).toString());
	}

	// 账号成交汇总
	private void exportAccDealSum() throws MException {
		// Summary rows for currentDate on the selected external accounts, dimension "1", fetched
		// through getAllCcsSumData.
		List<Deal> deals = new LinkedList<>();
		HisQueryPage<CcsDealSum> page = new HisQueryPage<>();

		page.setBeginDate(currentDate);
		page.setEndDate(currentDate);
		page.setExtAccntIdList(extAccntIds);
		page.setMarketGrp("CCS");
		page.setDimension("1");

		HisQueryPage<CcsDealSum> pages = dealHisService.getAllCcsSumData(page);
		deals.addAll(pages.getDataList());

		if (deals.isEmpty()) {
			return;
		}

		// Rounds price, real fee and commission to 4 places and the execution fee to 3. It also
		// collects only the reference items that have no snapshot yet, so the query asks just for
		// missing prices. mktMng.query runs even when that list is empty.
		List<RefItem> refList = new ArrayList<>();
		for (Deal deal : deals) {
			deal.setLastPx(BigDecimal.valueOf(deal.getLastPx()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());
			deal.setExecFee(BigDecimal.valueOf(deal.getExecFee()).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue());
			deal.setRealFee(BigDecimal.valueOf(deal.getRealFee()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());
			deal.setCommision(BigDecimal.valueOf(deal.getCommision()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());

			RefItem refItem = refMng.getItem(deal.getInstrument().getSecType(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());
			if (refItem == null || mktMng.getInfo(refItem) != null) {
				continue;
			}

			refList.add(refItem);
		}
		mktMng.query(refList, new Gears());

		// lastAmount is reset to 0 first. It is set to -1000 when there is no reference item, no
		// snapshot, or the type is "PLEDGE", and those deals get no nowPrice. A deal with lastPx 0
		// gets its nowPrice but keeps lastAmount 0.
		for (Deal deal : deals) {
			deal.setLastAmount(00d);
			RefItem refItem = refMng.getItem(deal.getInstrument().getSecType(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());

			if (refItem == null) {
				deal.setLastAmount(-1000.d);
				continue;
			}

			if (mktMng.getInfo(refItem) == null || refItem.getType().equals("PLEDGE")) {
				deal.setLastAmount(-1000.d);
				continue;
			}

			deal.setNowPrice(mktMng.getInfo(refItem).getNowPrice());
			if (mktMng.getInfo(refItem).getNowPrice() == 0.0d) {
				deal.setNowPrice(mktMng.getInfo(refItem).getClosePrice());
			}

			if (deal.getLastPx() == 0.0D) {
				continue;
			}

			// For example, with side 49, lastPx 10.00 and price 10.50, the result is (10.50 -
			// 10.00) * 100 / 10.00 = 5.0; side 50 gives -5.0. Any side outside the four codes gets
			// -1000.
			double percent = 0;
			// side codes 49 / 71: gain when the price rises
			if (deal.getSide().getRaw().equals(String.valueOf(49))
					|| deal.getSide().getRaw().equals(String.valueOf(71))) {
				percent = ((deal.getNowPrice() - deal.getLastPx()) * 100.D / deal.getLastPx());

			// side codes 50 / 70: gain when the price falls
			} else if (deal.getSide().getRaw().equals(String.valueOf(50))
					|| deal.getSide().getRaw().equals(String.valueOf(70))) {
				percent = ((deal.getLastPx() - deal.getNowPrice()) * 100.d / deal.getLastPx());
			} else {
				percent = -1000.d;
			}
			// The percentage is turned to text and passed through StringUtils.parseDouble with 2
			// before it is stored.
			deal.setLastAmount(StringUtils.parseDouble(String.valueOf(percent), 2));
		}

		StringBuilder sb = new StringBuilder();

		// Converted with updateDealWithoutPrice, while the portfolio summary below uses
		// updateDeal.
		List<CcsDeal> ccsDeals = ccsDealModel.updateDealWithoutPrice(deals);
		HSSFWorkbook book = collectField(sb, ccsDeals, CcsDeal.class, dealSumDesc, dealSumField, null);
		saveXLSFile(book, path, new StringBuilder().append("成交汇总").append(fileTime).append(FILE_TYPE_XLS).toString());

	}

	// 投组成交汇总
	private void exportPortfDealSum() throws MException {

		// Filters by both portfolio ids and sub-account ids, with dimension "2". Unlike the
		// account summary, it does not round price or fees first.
		List<Deal> deals = new LinkedList<>();
		HisQueryPage<CcsDealSum> page = new HisQueryPage<>();

		page.setBeginDate(currentDate);
		page.setEndDate(currentDate);
		page.setMarketGrp("CCS");
		page.setDimension("2");
		page.setPortfolioIdList(portfolioIds);
		page.setSubAccntIdList(subAccntIds);

		HisQueryPage<CcsDealSum> pages = dealHisService.getAllCcsSumData(page);
		deals.addAll(pages.getDataList());

		if (deals.isEmpty()) {
			return;
		}

		// Collects only reference items that have no snapshot yet, then requests them in one call,
		// even when the list is empty.
		List<RefItem> refList = new ArrayList<>();
		for (Deal deal : deals) {
			RefItem refItem = refMng.getItem(deal.getInstrument().getSecType(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());
			if (refItem == null || mktMng.getInfo(refItem) != null) {
				continue;
			}

			refList.add(refItem);
		}

		mktMng.query(refList, new Gears());

		// Uses the same marking as the account summary: 0 by default, -1000 for a missing item, a
		// missing snapshot or "PLEDGE", and the close price when the current price is 0.
		for (Deal deal : deals) {
			deal.setLastAmount(00d);

			RefItem refItem = refMng.getItem(deal.getInstrument().getSecType(), deal.getInstrument().getMarket().getRaw(), deal.getInstrument().getSecId());

			if (refItem == null) {
				deal.setLastAmount(-1000.d);
				continue;
			}
			if (mktMng.getInfo(refItem) == null || refItem.getType().equals("PLEDGE")) {
				deal.setLastAmount(-1000.d);
				continue;
			}

			deal.setNowPrice(mktMng.getInfo(refItem).getNowPrice());
			if (mktMng.getInfo(refItem).getNowPrice() == 0.0d) {
				deal.setNowPrice(mktMng.getInfo(refItem).getClosePrice());
			}

			if (deal.getLastPx() == 0.0D) {
				continue;
			}

			// For example, with side 71, lastPx 20.00 and price 19.00, the result is (19 - 20) *
			// 100 / 20 = -5.0; side 70 gives 5.0.
			double percent = 0;

			// side codes 49 / 71: gain when the price rises
			if (deal.getSide().getRaw().equals(String.valueOf(49))
					|| deal.getSide().getRaw().equals(String.valueOf(71))) {
				percent = ((deal.getNowPrice() - deal.getLastPx()) * 100.D / deal.getLastPx());
			// side codes 50 / 70: gain when the price falls
			} else if (deal.getSide().getRaw().equals(String.valueOf(50))
					|| deal.getSide().getRaw().equals(String.valueOf(70))) {
				percent = ((deal.getLastPx() - deal.getNowPrice()) * 100.d / deal.getLastPx());
			} else {
				percent = -1000.d;
			}

			deal.setLastAmount(StringUtils.parseDouble(String.valueOf(percent), 2));
		}

		StringBuilder sb = new StringBuilder();

		List<CcsDeal> ccsDeals = ccsDealModel.updateDeal(deals);
		HSSFWorkbook book = collectField(sb, ccsDeals, CcsDeal.class, portfDealSumDesc, portfDealSumField, null);
		saveXLSFile(book, path, new StringBuilder().append("投组成交汇总").append(fileTime).append(FILE_TYPE_XLS).toString());

	}

	// Builds one sheet. Row 0 holds descs as headers, and row i holds object i-1, with column j
	// taken from the public no-arg getter "get" + fields[j]; for example, field "SecId" calls
	// getSecId. Titles and values are matched only by position, so a value lands under whichever
	// title shares its index. The method is static and depends only on its arguments.
	public static HSSFWorkbook collectField(StringBuilder sb, List<?> objs, Class<?> clazz, List<String> descs, List<String> fields, String pd) {
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet spreadsheet = workbook.createSheet();
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		HSSFDataFormat df = workbook.createDataFormat();

		// Every value cell gets text format "@" and string type, so numbers go in as their text
		// form rather than as numeric cells.
		cellStyle.setDataFormat(df.getFormat("@"));
		HSSFRow row = spreadsheet.createRow(0);
		for (int j = 0; j < descs.size(); j++) {
			row.createCell(j).setCellValue(descs.get(j));
		}

		// A null entry leaves its row empty, so later rows still sit at index + 1.
		for (int i = 1; i < objs.size() + 1; i++) {
			row = spreadsheet.createRow(i);
			Object obj = objs.get(i - 1);
			if (obj == null) {
				continue;
			}

			for (int j = 0; j < fields.size(); j++) {
				Object content = null;

				try {

					// A getter that is missing or that throws is logged for that cell, and the row
					// continues. When the getter is missing, no cell is created for that column.
					Method method = clazz.getMethod(new StringBuilder().append("get").append(fields.get(j)).toString());
					content = method.invoke(obj);
					HSSFCell cell = row.createCell(j);
					cell.setCellStyle(cellStyle);

					cell.setCellType(CellType.STRING);

					if (content == null) {
						cell.setCellValue("");

					} else if ((content instanceof Number)) {
						// Only positive infinity passes the MAX_VALUE test and is written with
						// toString. Other numbers go through BigDecimal text; for example, Double
						// 12.5 becomes "12.5". NaN and negative infinity make the BigDecimal
						// constructor throw, and the styled cell already created is left with no
						// value.
						Number num = (Number) content;
						if (num.doubleValue() > Double.MAX_VALUE) {
							cell.setCellValue(content.toString());
						} else {
							BigDecimal decimal = new BigDecimal(String.valueOf(content));
							cell.setCellValue(decimal.toString());
						}
					} else {
						cell.setCellValue(content.toString());
					}

				} catch (Exception e) {
					logger.error(new StringBuilder().append("获取字段信息出错: field: ").append(fields.get(j)).toString(), e);
				}
			}
		}

		return workbook;
	}

	private void parseSettings(AutoExportSettings settings) throws MException {
		// Clears everything first, then keeps only SELECTED entries. Ids are filled before
		// fundAccounts and portfolios, because those two are filtered by the ids.
		clearData();
		settings.getSecurityData().getAccounts().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				extAccntIds.add(item.getExtAccntId());
			}
		});

		// The return inside the lambda skips only a portfolio with an empty id. portfolioIds is
		// replaced by a deduplicated list after each add. Sub-account ids come from the keys of
		// getMap that are CcsSubFundAccount, other key types are ignored, and duplicates are kept.
		settings.getPortfolioData().getTitles().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				if (item.getPortfolioId().isEmpty()) {
					return;
				}
				portfolioIds.add(item.getPortfolioId());
				portfolioIds = portfolioIds.stream().distinct().collect(Collectors.toList());
				for (CcsFundAccount fundAccnt : portfAccntModel.getMap(item.getPortfolioId()).keySet()) {
					if ((fundAccnt instanceof CcsSubFundAccount)) {
						CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(fundAccnt);
						subAccntIds.add(subFundAccnt.getSubAccntId());
					}
				}

			}
		});

		settings.getSecurityClassifyData().getSecurityClassify().stream().forEach(item -> {

			if (item.getSelected() == SELECTED) {
				// Keeps the first four characters of each selected class id. An id shorter than
				// four characters throws StringIndexOutOfBoundsException, which is not a
				// MException and so is not caught by doExport's catch.
				secClassifyIds.add(item.getSecClassifyId().substring(0, 4));
			}
		});

		secClassifyIds = secClassifyIds.stream().distinct().collect(Collectors.toList());

		// Keeps the service's accounts whose external id was selected. A selected id that the
		// service does not return adds nothing.
		fundAccounts.addAll(fundAccndService.getFundAccountList().stream().filter(item -> extAccntIds.contains(item.getExtAccntId())).collect(Collectors.toList()));

		// Keeps the model's portfolios whose id is in the deduplicated portfolioIds.
		portfolios.addAll(portfAccntModel.getPortfolios().stream().filter(item -> portfolioIds.contains(item.getId())).collect(Collectors.toList()));

		// Each selected column adds its title and getter name at the same index, in settings
		// order. That order becomes the column order of the sheet.
		settings.getSecurityData().getAct().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				accDesc.add(item.getDescription());
				accField.add(item.getField());
			}
		});

		settings.getSecurityData().getDeal().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				dealDesc.add(item.getDescription());
				dealField.add(item.getField());
			}
		});

		settings.getSecurityData().getEntrust().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				orderDesc.add(item.getDescription());
				orderField.add(item.getField());
			}
		});

		settings.getSecurityData().getPosition().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				positionDesc.add(item.getDescription());
				positionField.add(item.getField());
			}
		});

		settings.getSecurityData().getUnfinished().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				unfinishedDesc.add(item.getDescription());
				unfinishedField.add(item.getField());
			}
		});

		settings.getSecurityData().getTradeRecord().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				tradeRecordDesc.add(item.getDescription());
				tradeRecordField.add(item.getField());
			}
		});

		settings.getSecurityData().getDealCount().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				dealSumDesc.add(item.getDescription());
				dealSumField.add(item.getField());
			}
		});

		settings.getSecurityData().getStatements().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				statementsDesc.add(item.getDescription());
				statementsField.add(item.getField());
			}
		});

		settings.getSecurityData().getExtAccntDetail().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				accDetailDesc.add(item.getDescription());
				accDetailField.add(item.getField());
			}
		});

		settings.getPortfolioData().getEntrust().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				portfEntrustDesc.add(item.getDescription());
				portfEntrustField.add(item.getField());
			}
		});

		settings.getPortfolioData().getPosition().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				portfPositionDesc.add(item.getDescription());
				portfPositionField.add(item.getField());
			}
		});

		settings.getPortfolioData().getDeal().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				portfDealDesc.add(item.getDescription());
				portfDealField.add(item.getField());
			}
		});

		settings.getPortfolioData().getDealCount().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				portfDealSumDesc.add(item.getDescription());
				portfDealSumField.add(item.getField());
			}
		});

		settings.getPortfolioData().getPortfolioDetail().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				portfDetailDesc.add(item.getDescription());
				portfDetailField.add(item.getField());
			}
		});

		settings.getPortfolioData().getClearRecord().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				portfClearRecordDesc.add(item.getDescription());
				portfClearRecordField.add(item.getField());
			}
		});

		settings.getPortfolioData().getExtTransRecord().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				portfCashTransferDesc.add(item.getDescription());
				portfCashTransferField.add(item.getField());
			}
		});

		settings.getPortfolioData().getSecTransRecord().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				portfPosiTransferDesc.add(item.getDescription());
				portfPosiTransferField.add(item.getField());
			}
		});

		settings.getSecurityClassifyData().getSecurityClassifies().stream().forEach(item -> {
			if (item.getSelected() == SELECTED) {
				secClassifyDesc.add(item.getDescription());
				secClassifyField.add(item.getField());
			}
		});

		// Every file of later runs goes to this directory until the settings are parsed again.
		path = settings.getExportDirectory();

		// Marks the settings object as cached. While it stays cached, doExport reuses these lists
		// instead of parsing again.
		settings.setCached(true);
	}

	public static void saveXLSFile(HSSFWorkbook book, String path, String fileName) {
		logger.info(new StringBuilder().append("write ").append(fileName).append(" begin: ").toString());
		long begin = System.currentTimeMillis();
		OutputStream os = null;
		try {
			File tempFile = new File(path);
			// mkdirs also creates missing parent directories. Its result is not checked, so a
			// failure shows up as the FileOutputStream error below.
			if (!tempFile.exists()) {
				tempFile.mkdirs();
			}
			// The full name is directory, platform separator and file name. An existing file with
			// that name is overwritten.
			os = new FileOutputStream(new StringBuilder().append(tempFile.getPath()).append(File.separator).append(fileName).toString());
			book.write(os);

			// Logs the elapsed milliseconds for opening the file and writing the workbook.
			logger.info(new StringBuilder().append(fileName).append(" take time: ").append(System.currentTimeMillis() - begin).toString());
		} catch (Exception e) {
			// Errors are logged here and not rethrown, so the calling task's catch and record
			// never see a write failure.
			logger.error("自动导出输出csv文件出错", e);
		} finally {
			// Closes the workbook and then the stream, each in its own try, so a failure closing
			// one still lets the other close. The workbook is closed even after a successful
			// write, so the caller cannot reuse it.
			try {
				if (book != null) {
					book.close();
				}
			} catch (IOException e) {
				logger.error("自动导出关闭输出流出错", e);
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				logger.error("自动导出关闭输出流出错", e);
			}
		}
	}

	private void clearData() {

		// Resets the path, date and stamp strings and every id and column list before
		// parseSettings refills them. dateString is not reset here, because doExport sets it on
		// every run.
		path = "";
		currentDate = "";
		fileTime = "";

		extAccntIds.clear();
		subAccntIds.clear();
		fundAccounts.clear();

		portfolioIds.clear();

		accDesc.clear();
		accField.clear();

		orderDesc.clear();
		orderField.clear();

		dealDesc.clear();
		dealField.clear();

		positionDesc.clear();
		positionField.clear();

		unfinishedDesc.clear();
		unfinishedField.clear();

		tradeRecordDesc.clear();
		tradeRecordField.clear();

		dealSumDesc.clear();
		dealSumField.clear();

		statementsDesc.clear();
		statementsField.clear();

		accDetailDesc.clear();
		accDetailField.clear();

		portfDetailDesc.clear();
		portfDetailField.clear();

		portfEntrustDesc.clear();
		portfEntrustField.clear();

		portfPositionDesc.clear();
		portfPositionField.clear();

		portfDealDesc.clear();
		portfDealField.clear();

		portfDealSumDesc.clear();
		portfDealSumField.clear();

		portfCashTransferDesc.clear();
		portfCashTransferField.clear();

		portfPosiTransferDesc.clear();
		portfPosiTransferField.clear();

		portfClearRecordDesc.clear();
		portfClearRecordField.clear();

		secClassifyIds.clear();
		secClassifyDesc.clear();
		secClassifyField.clear();

	}

}
