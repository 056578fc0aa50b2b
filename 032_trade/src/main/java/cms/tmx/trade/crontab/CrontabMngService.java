/*
 * Schedules the application's recurring jobs through the cron service. init sets a few fixed-time
 * jobs at once and subscribes the rest to events: most heartbeat and refresh jobs start only when
 * the after-login stage event fires, auto export is rebuilt on each settings refresh, and DBF
 * export is rebuilt from each DBF begin event. Each helper passes a job class plus a job name and
 * a trigger name. It gives either a Quartz-style cron string (seconds minutes hours day month
 * weekday) with interval 0, or an empty cron with a nonzero interval.
 */
package cms.tmx.trade.crontab;

import cms.tmx.core.MConfService;
import cms.tmx.core.MCrontabService;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.web.settings.AutoExportSettings;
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
 * 定时任务管理
 */
@Creatable
@Singleton
public class CrontabMngService{
	private static final Logger logger = LogManager.getLogger(CrontabMngService.class);
    
    /**
     * Value of ExportMethod.getSelected() that marks an export method as active; autoExport skips
     * every other value.
     */
    public final static int SELECTED = 1;
    private final static int UNSELECTED = 0;
    
    @Inject
    private MEventService es;
    @Inject
    private IUserSettingsService setService;
    @Inject
    private MCrontabService cronService;
    
    @Inject
    private MConfService cs;
    
    /**
     * Runs once after injection. The requery, supervise registration, market resubscription and
     * stop-monitor jobs are scheduled here straight away; the others wait for their topic. Each
     * time a topic fires, its job is set again under the same job and trigger names.
     */
    @PostConstruct
    private void init() {
    	//注册事件服务
        es.subscribe(MxDict.SETTINGS_REFRESH, (event) -> {autoExport();});
        autoRequeryData();//自动重新下载数据
        autoRegistDeepSupervise();//自动注册神算监控服务
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, (event) -> {webHeartBeat();//web心跳
        });
        marketItemRefresh();//重新订阅盯市品种
        stopMonitorFile();//停止昨日文件的监控
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, (event) -> {positionMarketDataQuery();//持仓查询任务
        });
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, (event) -> {manageHeartbeat();});//manage心跳
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, (event) -> {newPricesQuery();});
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, (event) -> {newPricesOrderQuery();});
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, (event) -> {newFrameAccntAssets();});
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, (event) -> {ccsMdHeartbeat();});
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, (event) -> {ctpMdHeartbeat();});
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, (event) -> {creditLogin();});//authsvr心跳
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, (event) -> {refdataRefresh();});//刷新保证金预估参数
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, (event) -> {algoRefresh();});//刷新自动报价设置
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, (event) -> {apamaAlgoRefresh();});//刷新窗口算法设置
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, (event) -> {queryRefresh();});//刷新查询窗口
        // dbfHandler is a field initialised in the constructor, so it already holds its handler
        // when this post-construct subscription reads it.
        es.subscribe(MxTopic.DBF_BEGIN, dbfHandler);//dbf自动下载
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, (event) -> {marginAlgoQuery();});//发起保证金询价
    }
    
    /**
     * Rebuilds the DBF export job from the event: export_type 0 removes it, 1 turns set_time into
     * a daily cron, and any other value schedules by auto_interval.
     */
    private MEventHandler dbfHandler = (event) -> {
    	int type = event.getInt("export_type");
    	String cron = event.getStr("set_time");
    	int interval = event.getInt("auto_interval");
    	if(type == 0) {//正常手动
    		cronService.removeJob(MxConf.DBF_EXPORT_JOB);
		}else if(type == 1){//按时间
			String[] time = cron.split(":");
	        if(time.length != 3) return;
	        // Reorders hours:minutes:seconds into cron field order, so "15:30:00" becomes "00 30
	        // 15 * * ?" and fires daily at 15:30:00; a time without exactly three parts returns
	        // above and leaves the job as it was.
	        cron = time[2]+" "+time[1]+" "+time[0]+" * * ?";
			cronService.resetJob(DbfExportJob.class, cron, 0, MxConf.DBF_EXPORT_JOB, MxConf.DBF_EXPORT_TRIGGER);
		}else{//按时间间隔
			cronService.resetJob(DbfExportJob.class, "", interval, MxConf.DBF_EXPORT_JOB, MxConf.DBF_EXPORT_TRIGGER);
		}
    };
    
    /**
     * 自动导出
     */
    private void autoExport(){
    	// Auto export runs only when data.export is present and parses as true; Boolean.valueOf
    	// treats anything but a case-insensitive "true" as false.
    	String dataExport = cs.getValue("data.export");
        if(StringUtils.isEmpty(dataExport) || !Boolean.valueOf(dataExport)) return;
        try{
        	BaseSettings settings = setService.getSettingsDetail("0", "000003");
        	// A null or differently typed result fails instanceof, so nothing is scheduled or
        	// removed.
        	if(!(settings instanceof AutoExportSettings)){
				logger.error("获取自动导出设置失败");
				return;
			}
        	AutoExportSettings autoExportSettings = AutoExportSettings.class.cast(settings);//自动导出设置
			List<ExportMethod> exportMethods = autoExportSettings.getExportMethods();//获取所有自动导出方法设置
			// Any enabled value other than 1 removes the export job and stops.
			if(autoExportSettings.getEnabled().intValue() != 1){
				cronService.removeJob(MxConf.AUTO_EXPORT_JOB);
				return;
			}
			String cron = "";
			List<String> crons = new ArrayList<String>();
			int interval = 0;
			// cron, crons and interval live outside the loop, so values carry from earlier
			// selected methods into later ones: crons collects the times of every time-based
			// method seen so far, and a later interval method reuses the last cron built.
			for(ExportMethod exportMethod : exportMethods){
				if(exportMethod.getSelected() != SELECTED) continue;
				if(exportMethod.getMethod() == 1){//表示是按时间
					for(String value : exportMethod.getValue()){
						String[] time = value.split(":");
				        // Entries that do not split into exactly three parts are skipped; the
				        // others become a daily cron in the same way as in dbfHandler.
				        if(time.length != 3) continue;
				        cron = time[2]+" "+time[1]+" "+time[0]+" * * ?";
				        crons.add(cron);
					}
					// All collected times are scheduled as one job group with the interval reached
					// so far, which is 0 unless an interval method came first.
					cronService.resetJobGroup(AutoExportJob.class, crons, interval, MxConf.AUTO_EXPORT_JOB, MxConf.AUTO_EXPORT_TRIGGER);//添加定时任务
				}else if(exportMethod.getMethod() == 2){//按时间间隔
					for(String value : exportMethod.getValue()){
						// Integer.valueOf throws on non-numeric text; the catch below logs it, and
						// the remaining methods are not processed. Each value makes its own
						// resetJob call under the same names.
						interval = Integer.valueOf(value);
						cronService.resetJob(AutoExportJob.class, cron, interval, MxConf.AUTO_EXPORT_JOB, MxConf.AUTO_EXPORT_TRIGGER);//添加定时任务
					}
				}
			}
        }catch(Exception | MException e){
			logger.error("获取自动导出设置信息失败", e);
		}
    }
    /**
     * 自动重新加载保证金参数文件
     */
    private void autoLoadRefData(){
    	// Fires every 30 seconds from 09:20:00 to 09:59:30.
    	String cron = "0/30 20-59 9 * * ?";//cron表达式
        cronService.resetJob(ReloadRefDataJob.class, cron, 0, MxConf.RELOAD_REFDATA_JOB, MxConf.RELOAD_REFDATA_TRIGGER);//添加定时任务
    }
    /**
     * 自动重新拉取盘后结算文件
     */
    private void autoRequeryData(){
    	// Daily at 09:00:00.
    	String cron = "0 0 9 * * ?";//cron表达式
        cronService.resetJob(RequeryDataJob.class, cron, 0, MxConf.REQUERY_DATA_JOB, MxConf.REQUERY_DATA_TRIGGER);//添加定时任务
    }
    /**
     * web心跳
     */
    private void webHeartBeat(){
    	// No cron; the job repeats on an interval of 10.
    	cronService.resetJob(WebHeartBeatJob.class, "", 10, MxConf.WEB_HEART_JOB, MxConf.WEB_HEART_TRIGGER);
    }
    /**
     *重新订阅盯市品种
     */
    private void marketItemRefresh(){
    	// Every two minutes, on the minute, from 09:00 to 16:58.
    	String cron = "0 0/2 9-16 * * ?";//cron表达式
        cronService.resetJob(ReSubMarketJob.class, cron, 0, MxConf.RE_SUB_MARKET_JOB, MxConf.RE_SUB_MARKET_TRIGGER);//添加定时任务
    }
    /**
     * 自动注册神算系统监控服务
     */
    private void autoRegistDeepSupervise(){
    	// Daily at 09:15:00.
    	String cron = "0 15 9 * * ?";//cron表达式
        cronService.resetJob(RegistDeepSuperviseJob.class, cron, 0, MxConf.REGIST_DEEPSUPERVISE_JOB, MxConf.REGIST_DEEPSUPERVISE_TRIGGER);//添加定时任务
    }
    /**停止昨日文件的监控
     * 
     */
    private void stopMonitorFile(){
    	// Daily at 15:30:00.
    	String cron = "0 30 15 * * ?";//cron表达式
        cronService.resetJob(StopMonitorFileJob.class, cron, 0, MxConf.STOP_MONITOR_JOB, MxConf.STOR_MONITOR_TRIGGER);//添加定时任务
    }
    /**
     * 查询持仓行情任务
     */
    private void positionMarketDataQuery(){
    	// Every five seconds from 09:00:00 to 16:59:55; newPricesQuery and newPricesOrderQuery use
    	// the same schedule.
    	String cron = "0/5 * 9-16 * * ?";//cron表达式
        cronService.resetJob(PositionMDQueryJob.class, cron, 0, MxConf.POS_MD_QUERY_JOB, MxConf.POS_MD_QUERY_TRIGGER);//添加定时任务
    }
    
    private void newPricesQuery(){
    	String cron = "0/5 * 9-16 * * ?";//cron表达式
        cronService.resetJob(NewPriceQueryJob.class, cron, 0, MxConf.INS_MD_QUERY_JOB, MxConf.INS_MD_QUERY_TRIGGER);//添加定时任务
    }
    
    private void newPricesOrderQuery(){
    	String cron = "0/5 * 9-16 * * ?";//cron表达式
        cronService.resetJob(NewPriceOrderQueryJob.class, cron, 0, MxConf.ORD_MD_QUERY_JOB, MxConf.ORD_MD_QUERY_TRIGGER);//添加定时任务
    }
    /**
     * manage心跳
     */
    private void manageHeartbeat(){
    	// Every ten seconds at all hours; the margin algo query and both market heartbeats share
    	// this cron.
    	String cron = "0/10 * * * * ?";//cron表达式
        cronService.resetJob(ManageHeartBeatJob.class, cron, 0, MxConf.MANAGE_HEART_JOB, MxConf.MANAGE_HEART_TRIGGER);//添加定时任务
    }
    /**
     * 报价算法
     */
    private void marginAlgoQuery(){
        String cron = "0/10 * * * * ?";//cron表达式
        cronService.resetJob(MarginAlgoQueryJob.class, cron, 0, MxConf.MARING_ALGO_QUERY_JOB, MxConf.MARING_ALGO_QUERY_TRIGGER);//添加定时任务
    }
    /**
     * 获取资产信息
     */
    private void newFrameAccntAssets(){
    	// Interval-based like the web heartbeat, with an interval of 30; credit login and ref data
    	// refresh use the same value.
    	cronService.resetJob(AccntAssetJob.class, "", 30, MxConf.ACCNT_ASSET_JOB, MxConf.ACCNT_ASSET_TRIGGER);
    }
    /**
     * ccs心跳
     */
    private void ccsMdHeartbeat(){
    	String cron = "0/10 * * * * ?";//cron表达式
        cronService.resetJob(CcsMdHeartBeatJob.class, cron, 0, MxConf.CCSMD_HEART_JOB, MxConf.CCSMD_HEART_TRIGGER);//添加定时任务
    }
    /**
     * ctp心跳
     */
    private void ctpMdHeartbeat(){
    	String cron = "0/10 * * * * ?";//cron表达式
        cronService.resetJob(CtpMdHeartBeatJob.class, cron, 0, MxConf.CTPMD_HEART_JOB, MxConf.CTPMD_HEART_TRIGGER);//添加定时任务
    }
    /**
     * credit心跳
     */
    private void creditLogin(){
    	cronService.resetJob(CreditLoginJob.class, "", 30, MxConf.CREDIT_LOGIN_JOB, MxConf.CREDIT_LOGIN_TRIGGER);
    }
    
    private void refdataRefresh(){
    	cronService.resetJob(RefDataRefreshJob.class, "", 30, MxConf.REF_DATA_REFRESH_JOB, MxConf.REF_DATA_REFRESH_TRIGGER);
    }
    
    private void algoRefresh(){
    	// Interval 10, the same as apamaAlgoRefresh; queryRefresh uses 5.
    	cronService.resetJob(AlgoRefreshJob.class, "", 10, MxConf.ALGO_REFRESH_JOB, MxConf.ALGO_REFRESH_TRIGGER);
    }
    
    private void apamaAlgoRefresh(){
    	cronService.resetJob(ApamaAlgoRefreshJob.class, "", 10, MxConf.APAMA_ALGO_REFRESH_JOB, MxConf.APAMA_ALGO_REFRESH_TRIGGER);
    }
    
    private void queryRefresh(){
    	cronService.resetJob(QueryRefreshJob.class, "", 5, MxConf.QUERY_REFRESH_JOB, MxConf.QUERY_REFRESH_TRIGGER);
    }
    /**
     * dbf定时导出任务
     */
    private void dbfExport(){
    	// Interval-based DBF export with an interval of 600, under the same job and trigger names
    	// that dbfHandler sets.
    	cronService.resetJob(DbfExportJob.class, "", 600, MxConf.DBF_EXPORT_JOB, MxConf.DBF_EXPORT_TRIGGER);
    }
}
