/*
 * Keeps the Quartz schedule of AutoExportFlowsJob in step with the user's auto-export settings. On
 * creation the class subscribes to SETTINGS_REFRESH, and each refresh runs autoExport. autoExport
 * checks the data.export config flag, reads the settings, and then either removes the job or
 * reschedules it by time of day or by frequency.
 */
package cms.tmx.trade.crontab;

import cms.tmx.core.MConfService;
import cms.tmx.core.MCrontabService;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.web.settings.AutoExportFLowsSettings;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.ExportMethod;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.service.IUserSettingsService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 定时导出流水服务类，订阅setting变化
 */
@Creatable
@Singleton
public class CrontabFlowsMngService {

	private static final Logger logger = LogManager.getLogger(CrontabFlowsMngService.class);

	public static final int SELECTED = 1;
	private static final int UNSELECTED = 0;

	@Inject
	private MEventService es;

	@Inject
	private IUserSettingsService setService;

	@Inject
	private MCrontabService cronService;

	@Inject
	private MConfService cs;

	@Inject
	private AutoExportFlowsJob job;

	@PostConstruct
	private void init() {
		es.subscribe(MxDict.SETTINGS_REFRESH, event -> {
			autoExport();
		});
	}

	private void autoExport() {
		String dataExport = cs.getValue("data.export");
		// Boolean.valueOf is true only for "true", ignoring case, so any other value leaves the
		// schedule untouched.
		if (StringUtils.isEmpty(dataExport) || !Boolean.valueOf(dataExport)) {
			return;
		}

		try {
			BaseSettings settings = setService.getSettingsDetail("0", "000005");
			// A null result also fails this check, so missing settings are logged and skipped.
			if (!(settings instanceof AutoExportFLowsSettings)) {
				logger.error("获取自动导出设置失败");
				return;
			}

			AutoExportFLowsSettings autoExportSettings = AutoExportFLowsSettings.class.cast(settings);
			List<ExportMethod> exportMethods = autoExportSettings.getExportMethods();

			if (autoExportSettings.getEnabled() != SELECTED) {
				cronService.removeJob(MxConf.AUTO_EXPORT_FLOWS_JOB);
				return;
			}
			String cron = "";

			// 导出方式：
			// 1：按时间;
			// 2：按频率;
			List<String> crons = new ArrayList<>();
			int interval = 0;
			for (ExportMethod exportMethod : exportMethods) {
				if (exportMethod.getSelected() == SELECTED) {
					int method = exportMethod.getMethod();
					if (method == 1) {
						// Each "HH:mm:ss" value becomes a daily cron with its fields reversed,
						// e.g. "09:30:00" gives "00 30 09 * * ?"; values that do not split into
						// three parts are skipped.
						for (String value : exportMethod.getValue()) {
							String[] time = value.split(":");
							if (time.length == 3) {
								cron = new StringBuilder(time[2]).append(" ").append(time[1]).append(" ").append(time[0])
										.append(" * * ?").toString();
								crons.add(cron);
							}
						}

						// crons accumulates across every selected time-based method, and interval
						// is 0 unless an earlier frequency method has set it.
						cronService.resetJobGroup(AutoExportFlowsJob.class, crons, interval,
								MxConf.AUTO_EXPORT_FLOWS_JOB,
								MxConf.AUTO_EXPORT_FLOWS_TRIGGER);

					} else if (method == 2) {
						for (String value : exportMethod.getValue()) {
							// A non-numeric value throws here and is caught below, which ends the
							// whole update; each value calls resetJob with the last cron built so
							// far, or "" if none was built.
							interval = Integer.valueOf(value);

							cronService.resetJob(AutoExportFlowsJob.class, cron, interval,
									MxConf.AUTO_EXPORT_FLOWS_JOB,
									MxConf.AUTO_EXPORT_FLOWS_TRIGGER);
						}

					}

				}
			}

		} catch (Exception | MException e) {
			logger.error("获取自动导出设置信息失败", e);
		}
	}
}
