/*
 * Gathers relative web paths for web UI pages and API calls, plus one page key. Each path begins
 * with a slash and carries no host, so it has to be joined to a base address before use. As
 * compile-time constants they are inlined into callers, so a changed path needs those callers
 * recompiled.
 */
package cms.tmx.define;

/**********************************************************************************/
//                            统一管理项目中所有 的 web-url 以便于使用
/**********************************************************************************/
public class MxWebUrl {


    /**
     * The only value without a leading slash. Joining it to a base address would not give a route
     * the way the path constants do.
     */
    public static final String READY_TAB_BROWSER = "ready_tab_browser";




    /***************************** 以下API为加载web页面UI的URL********************************/
    public static final String USER_SETTINGS_PAGE = "/setting-global";//跳转到 用户设置web页面；




    /***********************************  以下是API列表 **********************************/
    public static final String GET_SETTINGS_DETAIL_URL = "/settings/detail";//获取所有的设置明细数据；
    public static final String GET_SETTINGS_UPDATING_URL = "/settings/updating";//设置listener监听设置信息更新；
    
    public static final String GET_ARBITRAGE_URL = "/custom-contract";//获取品种数据；
    
    
    /**
     * Shares its note with GET_SETTINGS_DETAIL_URL but points elsewhere: /settings/all-detail
     * against /settings/detail.
     */
    public static final String GET_ALL_SETTINGS_DETAIL_URL = "/settings/all-detail";//获取所有的设置明细数据；
    public static final String REFRESH_ROLE_URL = "/auth/refresh-role"; //刷新权限
    public static final String REFRESH_CACHE_URL = "/auth/refresh-cache"; //刷新缓存

    public static final String HEART_BEAT = "/check/status";// 心跳
    public static final String REFDATA_PREFERENCE = "/bond-classify/queryList";// 债券偏好分组
    public static final String REFDATA_PREFERENCE_LIST = "/bond-classify/query";// 债券偏好分组列表

    public static final String GET_WORKFLOW_TEMPLATE = "/workflow/instance/model"; //查询工作流模板

    public static final String GET_WORKFLOW_CURRENT_TASKS = "/workflow/inner/currenttasks"; //查询工作流当前任务
    public static final String WORKFLOW_COMPLATE_TASK = "/workflow/inner/completetask"; //完成任务
    public static final String WORKFLOW_CANCEL = "/workflow/inner/cancel"; //取消任务

    public static final String WORKFLOW_TASKLOG = "/workflow/inner/tasklog"; //任务日志查询
    /**
     * 重新定义工作流
     */
    public static final String GET_WORKFLOW_CURRENT_TASKS_NEW = "/workflows/tasks/actions/query"; //查询工作流当前任务
    public static final String WORKFLOW_CANCEL_NEW = "/workflows/finishTasks"; //取消工作流
    public static final String WORKFLOW_COMPLATE_TASK_NEW = "/workflows/completeTasks"; //完成任务

    public static final String WORKFLOW_TASKLOG_NEW = "/workflows/tasks/logs"; //任务日志查询



    public static final String GET_WORKFLOW_LOG = "/workflow/inner/workflowlog"; //查询工作流日志


    public static final String GET_ACCOUNTSTAT_URL = "/accountStat/info"; // 账户净值报表

    /**
     * Account and portfolio detail also have two forms: these paths and the /reportapi/assets/
     * pair just below.
     */
    public static final String GET_ACCOUNT_DETAIL_URL = "/account/getAccountAssetList";
    public static final String GET_PORTFOLIO_DETAIL_URL = "/portfolio/getDetailContainZero";

    public static final String GET_NEW_ACCOUNT_DETAIL_URL = "/reportapi/assets/query-accnt";
    public static final String GET_NEW_PORTFOLIO_DETAIL_URL = "/reportapi/assets/query";

    public static final String GET_SEC_CLASSIFY_URL = "/risk/secClassifyDetails"; // 持仓集中度


    
    // 发送人管理
    public static final String SEND_LIST_URL="/send/list";
    public static final String SEND_SAVEORUPDATE_URL="/send/saveOrUpdate";
    // 邮件上传
    public static final String MAIL_UPLOAD_URL="/mail/upload";

}
