/*
 * Quartz job that exports evaluation flows to an .xls file. execute hands doExport to the injected
 * executor, so the scheduler thread returns at once. doExport reads the export settings and stores
 * the portfolio id list, target directory and file timestamp in instance fields, then submits a
 * second executor task. That task fetches the flows over HTTP, builds a workbook with
 * AutoExportJob.collectField and saves it with AutoExportJob.saveXLSFile. The class is a
 * singleton, so every run shares those fields, and the second task reads them after doExport has
 * returned.
 */
package cms.tmx.trade.crontab;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.entity.web.settings.AutoExportFLowsSettings;
import cms.tmx.web.api.core.HttpClientService;
import cms.tmx.web.service.IUserSettingsService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@Creatable
@Singleton
public class AutoExportFlowsJob implements Job {
	
	private static final Logger logger = LogManager.getLogger(AutoExportFlowsJob.class);
	private static final String FILE_TYPE_XLS = ".xls";
	
	public static final int SELECTED = 1;
	public static final int SELECTED_DEFAULT = 2;
	
	@Inject
	private ExecutorService exe;
	
	@Inject
	private HttpClientService httpClient;
	
	private AutoExportFLowsSettings settings;
	
	@Inject
	private IUserSettingsService setService;
	
	/**
	 * These fields carry values from the settings step into the export task; if settings could not
	 * be read, the run ends before the export task starts.
	 */
	private String path = "";// 文件路径
	private String fileTime = "";// 文件时间戳
	private String portfIds = "";// 组合ID列表
	
	private List<String> portfolioIds = new CopyOnWriteArrayList<>();
	
	@Inject
	private IBaseApi baseApi;
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("开始执行自动导出定时任务：(国新估值流水)");
		exe.execute(() -> {
			doExport();
		});
	}

	private void doExport() {
		try {
			settings = (AutoExportFLowsSettings) setService.getSettingsDetail("0", "000005");
			
			// When no settings come back, nothing is exported and the shared fields keep the
			// values from the previous run.
			if (settings == null) {
				return;
			}
			// The list is rebuilt on every run and keeps only SELECTED entries with a non-empty
			// portfolio id, deduplicated after each add; selected ids A, B, A give portfIds "A,B".
			portfolioIds.clear();
			// 获取组合列表，去重
			settings.getPortfolioData().getTitles().stream().forEach(item -> {
				if (item.getSelected() == SELECTED) {
					if (item.getPortfolioId().isEmpty()) {
						return;
					}
					portfolioIds.add(item.getPortfolioId());
					portfolioIds = portfolioIds.stream().distinct().collect(Collectors.toList());
				}
			});
			
			portfIds = String.join(",", portfolioIds);
			
			path = settings.getExportDirectory();
			Date date = new Date();
			
			// The stamp separates the time parts with hyphens rather than colons, which keeps it
			// usable in a file name; with the option off, the name has no stamp.
			if (settings.getFileNameTimestamp() == SELECTED) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
				fileTime = sdf.format(date);
			} else {
				fileTime = "";
			}
			
		} catch (MException e) {
			logger.error("执行自动导出定时任务时获取设置失败", e);
			return;
		}
		
		Gson gson = new Gson();
		
		exe.execute(() -> {
			HashMap<String, String> paramMap2 = new HashMap<>();
			paramMap2.put("postId", baseApi.getPostId());
			paramMap2.put("portfolioIds", portfIds);
			List<GXFlows> list = new ArrayList<>();
			
			try {
				// On an MException the stack trace is printed and list stays empty, so the export
				// still goes on with no rows.
				String json = httpClient.doGet("/db/gx/evaluation-flow/listAll", paramMap2, true);
				list = gson.fromJson(json, new TypeToken<ArrayList<GXFlows>>() {
				}.getType());
				System.out.println();
			} catch (MException e1) {
				e1.printStackTrace();
			}
			
			StringBuilder sb = new StringBuilder();
			List<String> desc = new ArrayList<>();
			List<String> field = new ArrayList<>();
			// desc and field each hold ten entries in matching order and are passed to
			// collectField together.
			desc.add("l_workgid3");
			desc.add("Vc_stoc9");
			desc.add("L_workg7");
			desc.add("L_seria3");
			desc.add("L_seria4");
			desc.add("C_exch25");
			desc.add("Vc_cjrq");
			desc.add("Vc_cjbh");
			desc.add("Vc_jycw");
			desc.add("Vc_tzfl");
			
			field.add("EXT_PORTFOLIO_ID");
			field.add("INVESTOR_SEC_ID");
			field.add("INVESTOR_ID");
			field.add("ORDER_ID");
			field.add("RPT_ORDER_ID");
			field.add("MARKET");
			field.add("EXEC_DATE");
			field.add("EXEC_NO");
			field.add("TRADE_SEAT");
			field.add("INVEST_TYPE");
			
			HSSFWorkbook xlsWorkbook = AutoExportJob.collectField(sb, list, GXFlows.class, desc, field, null);
			// 如果没有设置导出文件路径，默认保存到d盘根目录下
			if (path.isEmpty()) {
				path = "D:\\";
			}
			// The name is the fixed prefix, then fileTime, then .xls, so without a timestamp every
			// run uses the same file name.
			AutoExportJob.saveXLSFile(xlsWorkbook, path, "估值流水" + fileTime + FILE_TYPE_XLS);
			
		});
		
	}
	
}
