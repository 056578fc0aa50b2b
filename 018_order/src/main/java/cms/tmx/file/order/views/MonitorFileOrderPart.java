/*
 * Runs the "monitor mode" file-order screen. The user picks a request folder and a response
 * folder, and the screen starts or stops a model that handles order files. Folder choices are
 * saved in a properties file kept per user and per post. They are also published into the shared
 * core event eCore under the keys monitor.req.req.folder, monitor.res.req.folder and
 * monitor.rec.req.folder. initialize loads the properties, wires the listeners and bindings to
 * DocOrderParamSet, then fills in either default or saved folders. Stopping happens from the
 * button, a trading lock, a STOP_FILE_MONITOR event or disposal. Confirmation requests from
 * elsewhere arrive as events; the answer is written back into the same event object, and any
 * waiters on it are woken.
 */
package cms.tmx.file.order.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MProps;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.file.order.entity.DocOrderParamSet;
import cms.tmx.file.order.entity.DocScanAndOrderRecord;
import cms.tmx.file.order.model.DocOrderParamSetModel;
import cms.tmx.file.order.model.DocScanAndOrderRecordModel;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.LockModel;
import cms.tmx.notification.MessagePromptTabContent;
import cms.tmx.utils.DateTimeUtils;

import com.teamdev.jxbrowser.chromium.internal.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.stage.DirectoryChooser;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * logger, es and stage are used here without being declared, so they are inherited from MxPart.
 */
public class MonitorFileOrderPart extends MxPart {
	@FXML private ComboBox<String> cmbRequestDir;
	@FXML private Button btnEntrustDir;

	@FXML private ComboBox<String> cmbResponseDir;
	@FXML private Button btnResDir;

	@FXML private RadioButton rdoResSingleFile;
	@FXML private RadioButton rdoResMultiFile;
	
	@FXML private CheckBox cboxContentMoney;
	@FXML private CheckBox cboxContentPosition;
	@FXML private CheckBox cboxContentEntrust;
	@FXML private CheckBox cboxContentDeal;

	@FXML private Button btnStartOrStop;

	@FXML private TableView<DocScanAndOrderRecord> tableDoc;
	@FXML private TableColumn<DocScanAndOrderRecord, String> fileName;
	@FXML private TableColumn<DocScanAndOrderRecord, String> startTime;
	@FXML private TableColumn<DocScanAndOrderRecord, String> endTime;

	@FXML private Tab tabAlert;

	/**
	 * Makes the single-file and multi-file radios mutually exclusive once initValue joins them.
	 * Only the single-file radio is bound to param, so selecting multi-file sets responseModel to
	 * false through this group.
	 */
	private final ToggleGroup resGroup = new ToggleGroup();
	/**
	 * Shared settings object. Its folder and responseModel properties mirror the controls through
	 * initBind, and its started flag decides what startOrStop does.
	 */
	@Inject private DocOrderParamSet param;
	@Inject private DocOrderParamSetModel setModel;
	@Inject private MxAlert alert;
	@Inject private DocScanAndOrderRecordModel docScanAndOrderRecordModel;
	@Inject @Named(MxDict.CORE_EVENT) private MEvent eCore;
	@Inject @Named("base.path") private String pathBase;
	@Inject private IBaseApi iba;
	@Inject private LockModel lockModel;

	/**
	 * The request.saved.dirs and response.saved.dirs keys hold folder lists with each entry ended
	 * by '|'. The request.saved.dir and response.saved.dir keys hold the current choice.
	 */
	private MProps props = new MProps();
	/**
	 * Only loadProps sets this, and initValue reads it, so loadProps must run first.
	 */
	private boolean isNew = false; // 判断是否为第一次进入配置页面

	@Inject private MObjFactory of;
	/** the part's own context: the prompt tab takes its window (Scene, Stage) from it */
	@Inject private IEclipseContext ctx;

	/**
	 * Order matters here. Listeners are added before bindBidirectional and initValue, so the
	 * values pushed by binding and by setting defaults reach the handlers that publish paths and
	 * update props. If loading props fails, the error is only logged and setup continues.
	 */
	@FXML
	public void initialize() {
		try {
			loadProps();
		} catch (IOException e) {
			this.logger.error("加载扫单模式配置失败", e);
		}
		this.initListenner();
		this.initBind();
		this.initValue();
		this.createDocTable();
		this.docScanAndOrderRecordModel.setWorkMode("monitor.work.mode");
		
		// Publishes the starting response mode so readers see it before any toggle. Example:
		// responseModel true gives "monofile", false gives "multifile"; onParamResponseModelChange
		// keeps it current.
		eCore.put("monitor.response.model" , param.isResponseModel() ? "monofile" : "multifile");
		// 初始化提示框内容
		MessagePromptTabContent content = ContextInjectionFactory.make(MessagePromptTabContent.class, ctx);
		this.tabAlert.setContent(content.getContent());

		// stop() itself moves onto the JavaFX thread, so the event may arrive on any thread.
		this.es.subscribe(MxTopic.STOP_FILE_MONITOR, event -> this.stop());
		this.es.subscribe("file/order/request/confirm",orderConfirmHandler );
	}
	/**
	 * The handler hands the work to the JavaFX thread because orderConfirm shows a dialog. It is a
	 * field so that destroy can pass the same instance to unSubscribe.
	 */
	private MEventHandler orderConfirmHandler = e->Platform.runLater(()->orderConfirm(e));
	/**
	 * Holds the event's monitor while asking the user, sets the result code, then calls notifyAll
	 * on the event so that any thread waiting on it continues. If the dialog step throws, the code
	 * and user.confirm stay unset, but notifyAll still runs. The returned event is not used by the
	 * handler.
	 */
	private MEvent orderConfirm(MEvent e){
		synchronized(e){
			String uuid = e.getStr("file.manipulate.record.uuid");
			String name = e.getStr("file.name");
			// The child events are the requests in the file. Example: 3 children show as "[3]笔请求"
			// in the prompt.
			int realReqSum = e.children.size();
			try {
				// The window is set maximized if it is iconified, maximized or full screen. A
				// window in none of these states gets setMaximized(false) and keeps its size.
				boolean maximized = ((stage.isIconified()) || (stage.isMaximized()) || (stage.isFullScreen()));
				stage.setMaximized(maximized);
				logger.info(new StringBuilder("ThreadID[").append(Thread.currentThread().getId()).append("]," ).append("uid[").append(uuid).append("] 界面alert提示框确认").toString());
				boolean isOK = alert.alert(Alert.AlertType.CONFIRMATION, new StringBuilder("当前文件:").append(name).append(" 中包含[").append(realReqSum).append("]笔请求，是否继续执行？").toString());
				//通知阻塞队列继续处理
				if(isOK){//忽略并下单
					// MEvent.OK means the user confirmed, and -1 means cancelled.
					e.setCode(MEvent.OK);
					logger.info(new StringBuilder("[").append(uuid).append("] 按钮确认下单").toString());
				} else {
					e.setCode(-1);
					logger.info(new StringBuilder("[").append(uuid).append("] 按钮取消下单").toString());
				}
				// Set after either answer, but not when the dialog step threw.
				e.put("user.confirm", true);
			} catch (Exception e1) {
				logger.error(e1);
			} 
			try {
				e.notifyAll();
			} catch (IllegalMonitorStateException e1) {
				logger.error(new StringBuilder("[").append(uuid).append("]下单通知失败").toString(), e1);
				return e ;
			}
			logger.info(new StringBuilder("[").append(uuid).append("] 通知继续处理下单").toString());
			return e;
		}
	}

	/**
	 * Stops a running order on the JavaFX thread after the part goes away. Any failure is only
	 * logged.
	 */
	@PreDestroy
	public void destroy(){
		this.es.unSubscribe("file/order/request/confirm", orderConfirmHandler);
		if(param.isStarted()){
			Platform.runLater(()->{
				try {
					logger.info("界面销毁，文件单关闭。。。");
					MonitorFileOrderPart.this.stopOrder();
				}catch(Exception e){
					logger.error(e);
				}
			});
		}
	}

	public void loadProps() throws IOException {
		Path dataPath = Paths.get(new StringBuilder().append(this.pathBase).append(File.separator).append("data").append(File.separator)
				.append(this.eCore.getStr(MxDict.USER_ID))
				.toString(),new StringBuilder().append(this.iba.getPostId()).append("_MonitorFile.properties").toString());
		File file = dataPath.toFile();
		File parentFile = file.getParentFile();
		if(!parentFile.exists())parentFile.mkdirs(); //如果父目录不存在情况创建父该目录
		if (!file.exists()) {
			// Creates the empty file at the same path computed above.
			new File(new StringBuilder().append(this.pathBase).append(File.separator).append("data").append(File.separator)
					.append(this.eCore.getStr(MxDict.USER_ID)).toString(), new StringBuilder().append(this.iba.getPostId()).append("_MonitorFile.properties").toString()).createNewFile();
			this.isNew = true;
			this.logger.info(new StringBuilder("props file is not exists, create props file:").append(file).toString());
		}
		this.props.load(file);
		this.logger.info(new StringBuilder("loading props file:").append(file).toString());
	}

	/**
	 * Binding copies param's current values into the controls, which fires the combo listeners.
	 * From then on, edits on either side update the other.
	 */
	private void initBind() {
		this.cmbRequestDir.valueProperty().bindBidirectional(this.param.entrustDirProperty());
		this.cmbResponseDir.valueProperty().bindBidirectional(this.param.responseDirProperty());
		this.rdoResSingleFile.selectedProperty().bindBidirectional(this.param.responseModelProperty());
	}

	/**
	 * Focus listeners act only when focus is lost. Value and text listeners validate only while
	 * the combo is not focused, so typing is checked once the user leaves the field.
	 */
	private ChangeListener<Boolean> requestDirFocused = (ob,old,now)->onEntrustDirFocused(now);
	private ChangeListener<String> requestDirChange = (ob, old, now) -> onReqDirChange(ob,old,now);
	private ChangeListener<Boolean> responseDirFocused = (ob,old,now)->onResponseDirFocused(now);
	private ChangeListener<String> responseDirChange = (ob,old,now)->onResDirChange(ob,old,now);

	private ChangeListener<String> paramEntruDirListener = (ob,old,now)->onParamEntruDirChange(now);
	private ChangeListener<String> paramResDirListener = (ob,old,now)->onParamResDirChange(now);
	private ChangeListener<Boolean> paramResponseModelListener = (ob, old, now) -> onParamResponseModelChange(now);
	private ChangeListener<Boolean> lockListener = (ob,old,now)->isLocked(now);

	/**
	 * Each combo sends both the selected value and the editor text through one handler, so chosen
	 * and typed paths follow the same checks.
	 */
	private void initListenner() {
		this.cmbRequestDir.focusedProperty().addListener(this.requestDirFocused);
		this.cmbRequestDir.valueProperty().addListener(this.requestDirChange);
		this.cmbRequestDir.getEditor().textProperty().addListener(this.requestDirChange);

		this.cmbResponseDir.focusedProperty().addListener(this.responseDirFocused);
		this.cmbResponseDir.valueProperty().addListener(this.responseDirChange);
		this.cmbResponseDir.getEditor().textProperty().addListener(this.responseDirChange);

		this.param.responseModelProperty().addListener(paramResponseModelListener);
		this.param.entrustDirProperty().addListener(this.paramEntruDirListener);
		this.param.responseDirProperty().addListener(this.paramResDirListener);
		this.lockModel.isLockedProperty().addListener(lockListener);
	}
	
	/**
	 * A lock calls stopOrder even when nothing was started. That still resets the button text and
	 * re-enables the inputs.
	 */
	private void isLocked(Boolean locked){
		if(locked){
			try {
				logger.info("交易锁定，文件单停止...");
				stopOrder();
			} catch (Exception  e) {
				logger.error(new StringBuilder("交易锁定，文件单停止失败：").append(e.getMessage()).toString());
			} 
		}
	}
	
	/**
	 * The log message is posted only if stopOrder returns normally.
	 */
	private void stop(){
		Platform.runLater(()->{
			try {
				this.logger.info("盘后关闭文件单。。。");
				this.stopOrder();
				MEvent event = new MEvent();
				event.setDesc("盘后自动关闭正在进行的文件单(监听模式)");
				es.postEvent(MxTopic.MESSAGE_LOG, event);
			}catch(Exception e){
				logger.error("stopOrder:",e);
			}
		});
	}

	/**
	 * The listener runs after the property has changed, so reading param gives the new mode.
	 */
	private void onParamResponseModelChange(Boolean now){
		this.logger.info(new StringBuilder("switch 回报文件的模式 to:").append(this.param.isResponseModel()).toString());
		this.eCore.remove("monitor.response.model");
		this.eCore.put("monitor.response.model", this.param.isResponseModel() ? "monofile" : "multifile");
	}

	/**
	 * A folder not yet among the combo items is appended once to the saved list. Example: "a|"
	 * plus b gives "a|b|". The current-folder key is updated on every change.
	 */
	private void onParamResDirChange(String dir)
	{
		boolean isContains = this.cmbResponseDir.getItems().contains(dir);
		if (!isContains) {
			this.props.setValue("response.saved.dirs", new StringBuilder().append(this.props.get("response.saved.dirs")).append(dir).append("|").toString());
			this.cmbResponseDir.getItems().add(dir);
		}
		this.props.setValue("response.saved.dir", dir);
	}

	/**
	 * Same rule as the response side: the combo items, not the props string, decide whether the
	 * folder is new.
	 */
	private void onParamEntruDirChange(String dir)
	{
		boolean isContains = this.cmbRequestDir.getItems().contains(dir);
		if (!isContains) {
			this.cmbRequestDir.getItems().add(dir);
			this.props.setValue("request.saved.dirs", new StringBuilder().append(this.props.get("request.saved.dirs")).append(dir).append("|").toString());
		}
		this.props.setValue("request.saved.dir", dir);
	}

	/**
	 * Rejects a response folder that matches any of the scan-mode request, record or response
	 * folders, or the monitor request or record folder. A rejected value is put back to old, which
	 * runs this handler again with old. An accepted folder is published and created.
	 */
	private void onResDirChange(ObservableValue<? extends String> ob, String old, String folder){
		boolean isFocused = this.cmbResponseDir.isFocused();
		if ((!isFocused) && (!"".equals(folder.trim()))) {

			String scanReqPath = this.eCore.getStr("scan.req.req.folder");
			String scanRecPath = this.eCore.getStr("scan.rec.req.folder");
			String scanResPath = this.eCore.getStr("scan.res.req.folder");
			
			String monitorReqPath = this.eCore.getStr("monitor.req.req.folder");
			String monitorRecPath = this.eCore.getStr("monitor.rec.req.folder");

			this.logger.info(new StringBuilder("监听模式下响应文件路径更改：").append("请求文件路径——folder:").append(folder).append(", scanResPath:").append(scanResPath).append(", scanReqPath:").append(scanReqPath).append(", scanRecPath:").append(scanRecPath).append(",monitorReqPath:").append(monitorReqPath).append(", monitorRecPath:").append(monitorRecPath).toString());
			
			
			if(folder.equals(scanReqPath) || folder.equals(scanRecPath) || folder.equals(scanResPath) || folder.equals(monitorReqPath) || folder.equals(monitorRecPath)){
				this.logger.error("文件单(监听模式)和文件单(扫单模式)下的目录必须都不相同，请重新设置！");
				// The error dialog is queued rather than shown inside the listener.
				Platform.runLater(() ->this.alert.alert(Alert.AlertType.ERROR, "文件单(监听模式)和文件单(扫单模式)下设置的目录不能相同，请重新设置！"));
				this.cmbResponseDir.setValue(old);
				return;
			}
			
			this.eCore.remove("monitor.res.req.folder");
			this.eCore.put("monitor.res.req.folder", folder);
			File resFile = new File(folder);
			if (!resFile.exists()) {
				resFile.mkdirs();
			}
		}
	}

	/**
	 * Checks the request folder only against the three scan-mode folders. An accepted folder is
	 * published and created. Its parent is then used to default the response folder and to set the
	 * dated record folder. Example: D:\orders\req gives D:\orders\record\<today>, and
	 * D:\orders\response if no response folder is set.
	 */
	private void onReqDirChange(ObservableValue<? extends String> ob, String old, String folder){
		boolean isFocused = this.cmbRequestDir.isFocused();
		if ((!isFocused) && (!"".equals(folder.trim())))	{
			
			String scanReqPath = this.eCore.getStr("scan.req.req.folder");
			String scanRecPath = this.eCore.getStr("scan.rec.req.folder");
			String scanResPath = this.eCore.getStr("scan.res.req.folder");
			
			this.logger.info(new StringBuilder("监听模式下 请求文件路径更改：请求文件路径——folder:").append(folder).append(", scanReqPath:").append(scanReqPath).append(", scanRecPath:").append(scanRecPath).append(", scanResPath:").append(scanResPath).toString());
			if(folder.equals(scanReqPath) || folder.equals(scanRecPath) || folder.equals(scanResPath)){
				this.logger.error("文件单(监听模式)和文件单(扫单模式)下的请求目录不能相同，请重新设置！");
				Platform.runLater(() ->this.alert.alert(Alert.AlertType.ERROR, "文件单(监听模式)和文件单(扫单模式)下设置的目录不能相同，请重新设置！"));
				this.cmbRequestDir.setValue(old);
				return;
			}
			
			File reqFile = new File(folder);
			this.eCore.remove("monitor.req.req.folder");
			this.eCore.put("monitor.req.req.folder", reqFile.getPath());
			if (!reqFile.exists()) {
				reqFile.mkdirs();
			}
			String parentPath = reqFile.getParent();
			this.onRequestDirChange(parentPath);
			this.createCopyDir(parentPath);
		}
	}

	/**
	 * Publishes the response combo's value when it loses focus, without the folder checks made in
	 * onResDirChange.
	 */
	private void onResponseDirFocused(boolean isFocused){
		if (isFocused){
			return;
		}
		String newPath = this.cmbResponseDir.getValue();
		this.eCore.remove("monitor.res.req.folder");
		this.eCore.put("monitor.res.req.folder", newPath);
	}

	/**
	 * Record and response folders are derived only when the path is an existing directory.
	 */
	private void onEntrustDirFocused(boolean isFocused){
		if (isFocused) {
			return;
		}
		String newPath = this.cmbRequestDir.getValue();
		this.eCore.remove("monitor.req.req.folder");
		this.eCore.put("monitor.req.req.folder", newPath);
		File file = new File(newPath);
		if (file.isDirectory()) {
			this.onRequestDirChange(file.getParent());
			this.createCopyDir(file.getParent());
		}
	}

	/**
	 * A null or empty parent returns without changing the published record folder.
	 */
	private void createCopyDir(String newPath) {
		if ((newPath == null) || ("".equals(newPath))) {
			return;
		}
		// The record folder is <parent>\record\<today>. "\\record" is hard-coded with a backslash
		// while the date part uses File.separator; <parent>\record is made with today's folder.
		File recFile = new File(new StringBuilder(newPath).append("\\record").append(File.separator).append(DateTimeUtils.getDate()).toString());
		if (!recFile.exists()) {
			recFile.mkdirs();
		}
		this.logger.info(new StringBuilder("扫单 新的工作文件路径——").append(recFile.getPath()).toString());
		this.eCore.remove("monitor.rec.req.folder");
		this.eCore.put("monitor.rec.req.folder", recFile.getPath());
		// Prunes the record root for this parent, keeping recent date folders.
		this.clearExpiredFile(new StringBuilder(newPath).append("\\record").toString());
	}

	/**
	 * On a first run, defaults go under <pathBase>/users/<USER_ID>/<postId>\docOrder\monitor. The
	 * response combo is set before the request combo, so the request listener's onRequestDirChange
	 * finds a response folder and keeps the default. The default paths are added to the items
	 * before setValue, so the param listeners find them present and store only the current-folder
	 * keys, not the saved lists.
	 */
	private void initValue() {
		this.rdoResSingleFile.setToggleGroup(this.resGroup);
		this.rdoResMultiFile.setToggleGroup(this.resGroup);

		if (this.isNew) {
			String requestPath = new StringBuilder().append(this.pathBase).append(File.separator).append("users").append(File.separator).append(this.eCore.getStr(MxDict.USER_ID)).append(File.separator).append(this.iba.getPostId()).append("\\docOrder\\monitor\\request").toString();
			String responsePath = new StringBuilder().append(this.pathBase).append(File.separator).append("users").append(File.separator).append(this.eCore.getStr(MxDict.USER_ID)).append(File.separator).append(this.iba.getPostId()).append("\\docOrder\\monitor\\response").toString();
			String recordPath = new StringBuilder().append(this.pathBase).append(File.separator).append("users").append(File.separator).append(this.eCore.getStr(MxDict.USER_ID)).append(File.separator).append(this.iba.getPostId()).append("\\docOrder\\monitor\\record").toString();

			this.eCore.put("monitor.req.req.folder", requestPath);
			this.eCore.put("monitor.res.req.folder", responsePath);
			this.eCore.put("monitor.rec.req.folder", new StringBuilder(recordPath).append(File.separator).append(DateTimeUtils.getDate()).toString());
			// On a first run the record root does not exist yet, so this returns at once.
			this.clearExpiredFile(recordPath);

			this.logger.info("第一次打开当前part monitorpart");
			this.cmbRequestDir.getItems().add(requestPath);
			this.cmbResponseDir.getItems().add(responsePath);
			this.cmbResponseDir.setValue(responsePath);
			this.cmbRequestDir.setValue(requestPath);
			this.createDefaultDir(requestPath, responsePath, recordPath);
		} else {
			this.readSetConf();
		}
	}

	// 删除记录目录下的散落文件及七天前的日期目录
	private void clearExpiredFile(String recordPath) {
		File file = new File(recordPath);
		if ((!file.exists()) || (!file.isDirectory()))
			return;
		// Calendar field 5 is DAY_OF_MONTH, so the cutoff is this moment minus seven days. A
		// folder named for the day seven days ago parses to midnight, which is before the cutoff,
		// so it is deleted. One named six days ago is kept. A folder whose name does not parse
		// throws, is logged and is kept.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Calendar calendar = Calendar.getInstance();
		calendar.add(5, -7);
		Date date = calendar.getTime();
		File[] listFiles;
		int length = (listFiles = file.listFiles()).length;
		for (int i = 0; i < length; i++) {
			File f = listFiles[i];
			try {
				if (!f.isDirectory()) {
					f.delete();
				} else if (sdf.parse(f.getName()).before(date)) {
					FileUtil.deleteDir(f);
				}
			} catch (Exception e) {
				this.logger.error(new StringBuilder("定期清理日志文件夹出错").append(f.getName()).toString(), e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void readSetConf() {
		ObservableList<String> resDirList = FxUtils.newList();
		resDirList.addAll(this.props.getValues("response.saved.dirs"));
		String resSavedDir = this.props.get("response.saved.dir");
		this.cmbResponseDir.setItems(resDirList);
		this.cmbResponseDir.getSelectionModel().select(resSavedDir);

		ObservableList<String> reqDirList = FxUtils.newList();
		reqDirList.addAll(this.props.getValues("request.saved.dirs"));
		String reqSavedDir = this.props.get("request.saved.dir");
		this.cmbRequestDir.setItems(reqDirList);
		this.cmbRequestDir.getSelectionModel().select(reqSavedDir);

		this.eCore.put("monitor.req.req.folder", reqSavedDir);
		this.eCore.put("monitor.res.req.folder", resSavedDir);

		File reqFile = new File(reqSavedDir);
		this.createCopyDir(reqFile.getParent());
	}

	/**
	 * Creates each folder that is missing, with any missing parents.
	 */
	private void createDefaultDir(String requestPath, String responsePath, String recordPath) {
		File reqFile = new File(requestPath);
		File resFile = new File(responsePath);
		File recFile = new File(recordPath);
		if (!reqFile.exists()) {
			reqFile.mkdirs();
		}
		if (!resFile.exists()) {
			resFile.mkdirs();
		}
		if (!recFile.exists())
			recFile.mkdirs();
	}

	/**
	 * Acts only when the response combo is empty. It then creates <parent>\response and selects
	 * and publishes it. mkdir makes just the last level, which works here because the parent holds
	 * the request folder.
	 */
	private void onRequestDirChange(String newPath) {
		if ((newPath == null) || ("".equals(newPath))) {
			return;
		}
		String resDir = this.cmbResponseDir.getValue();
		if ((resDir != null) && (!"".equals(resDir))) {
			return;
		}
		File resFile = new File(new StringBuilder(newPath).append("\\response").toString());
		if (!resFile.exists()) {
			resFile.mkdir();
		}
		this.logger.info(new StringBuilder("扫单 保存新的回报目录").append(newPath).toString());
		this.cmbResponseDir.getItems().add(resFile.getPath());
		this.cmbResponseDir.setValue(resFile.getPath());
		this.eCore.remove("monitor.res.req.folder");
		this.eCore.put("monitor.res.req.folder", resFile.getPath());
	}

	/**
	 * Opens the chooser at the current request folder if that folder exists. Selecting the result
	 * fires the combo listeners; afterwards the response and record folders are derived from its
	 * parent directly.
	 */
	@FXML
	public void onEntrustDirChange() {
		DirectoryChooser dirChooser = new DirectoryChooser();
		if (!this.cmbRequestDir.getSelectionModel().getSelectedItem().isEmpty()) {
			File file = new File(this.cmbRequestDir.getSelectionModel().getSelectedItem());
			if (file.exists())
				dirChooser.setInitialDirectory(file);
		}
		File file = dirChooser.showDialog(this.stage);
		if (file == null) {
			return;
		}
		String path = file.getPath();
		String parentPath = file.getParent();
		if (!this.cmbRequestDir.getItems().contains(path)) {
			this.cmbRequestDir.getItems().add(path);
		}
		this.cmbRequestDir.getSelectionModel().select(path);
		this.onRequestDirChange(parentPath);
		this.createCopyDir(parentPath);
	}

	@FXML
	public void onResDirChange() {
		DirectoryChooser dirChooser = new DirectoryChooser();
		if (!this.cmbResponseDir.getSelectionModel().getSelectedItem().isEmpty()) {
			File file = new File(this.cmbResponseDir.getSelectionModel().getSelectedItem());
			if (file.exists())
				dirChooser.setInitialDirectory(file);
		}
		File file = dirChooser.showDialog(this.stage);
		if (file == null) {
			return;
		}
		String path = file.getPath();
		String requestPath = this.cmbRequestDir.getValue();
		if (path.equals(requestPath)) {
			this.alert.alert(Alert.AlertType.ERROR, "回报文件目录不可与请求文件目录相同，请重新选定！");
			return;
		}
		String monitorRecPath = this.eCore.getStr("monitor.rec.req.folder");
		String monitorReqPath = this.eCore.getStr("monitor.req.req.folder");
		String scanRecPath = this.eCore.getStr("scan.rec.req.folder");
		String scanrReqPath = this.eCore.getStr("scan.req.req.folder");
		String scanResPath = this.eCore.getStr("scan.res.req.folder");
		if(path.equals(scanResPath) || path.equals(monitorRecPath) || path.equals(monitorReqPath) || path.equals(scanRecPath) || path.equals(scanrReqPath)) {
			this.logger.error("文件单(监听模式)和文件单(扫单模式)下的目录不能相同，请重新设置！");
			Platform.runLater(() ->this.alert.alert(Alert.AlertType.ERROR, "文件单(监听模式)和文件单(扫单模式)下设置的目录不能相同，请重新设置！"));
			return;
		}
		this.logger.error(new StringBuilder("监听 设置回报目录为[").append(path).append("]").toString());
		if (!this.cmbResponseDir.getItems().contains(path)) {
			this.cmbResponseDir.getItems().add(path);
		}
		this.cmbResponseDir.getSelectionModel().select(path);
		this.eCore.remove("monitor.res.req.folder");
		this.eCore.put("monitor.res.req.folder", path);
	}

	@FXML
	public void startOrStop() {
		boolean isStarted = this.param.isStarted();
		if (isStarted){
			try {
				this.logger.info("文件单 主动停止。。。");
				stopOrder();
			} catch (Exception e) {
				this.logger.error("停止失败：", e);
				this.alert.alert(Alert.AlertType.ERROR, new StringBuilder("停止失败：").append(e.getMessage()).toString());
			} 
		}else {
			try {
				startOrder();
			} catch (Exception e) {
				this.logger.error("启动失败：", e);
				this.alert.alert(Alert.AlertType.ERROR, new StringBuilder("启动失败：").append(e.getMessage()).toString());
			} 
		}
	}
	
	private void startOrder() throws Exception{
		this.logger.info("界面 启动文件单");
		// The order matters: folders are made to exist, inputs are locked, the model starts, the
		// subscription turns on, and only then is the state marked started. If start throws, the
		// inputs are unlocked again and the state stays stopped.
		theFileExists();
		lockInDoc(true);
		try {
			this.setModel.start(this.param);
		} catch (Exception e) {
			lockInDoc(false);
			throw e;
		}
		setSubscribe(true);
		this.param.setStarted(true);
		this.btnStartOrStop.setText("停止");
		this.logger.info("文件单已开始");
	}
	
	/**
	 * Sent with the same work mode string that initialize gave to the record model. The status is
	 * true on start and false on stop.
	 */
	private void setSubscribe(boolean status){
		logger.info(new StringBuilder("监听， 启动用户订阅").append(", status:").append(status).toString());
		MEvent event = new MEvent();
		event.put("monitor_subscribe_status", status);
		event.put("work.mode", "monitor.work.mode");
		this.es.sendEvent("subscribe/res/info", event);
	}
	
	/**
	 * Disables or re-enables the two browse buttons, the two radios and the two combos. The
	 * content checkboxes and the start/stop button are left alone.
	 */
	private void lockInDoc(boolean isLock){
		this.btnEntrustDir.setDisable(isLock);
		this.btnResDir.setDisable(isLock);
		this.rdoResSingleFile.setDisable(isLock);
		this.rdoResMultiFile.setDisable(isLock);
		this.cmbRequestDir.setDisable(isLock);
		this.cmbResponseDir.setDisable(isLock);
	}
	
	/**
	 * The stopped state and the unlocked inputs are set before the unsubscribe and the model stop.
	 * If setModel.stop throws, the screen already shows stopped.
	 */
	private void stopOrder() throws Exception{
		this.logger.info("界面 关闭文件单");
		this.param.setStarted(false);
		this.btnStartOrStop.setText("开始");
		lockInDoc(false);
		setSubscribe(false);
		this.setModel.stop();
		this.logger.info("文件单已停止");
	}
	
	/**
	 * A missing request or response folder is logged as an error and then created, and starting
	 * carries on.
	 */
	private void theFileExists(){
		// 文件是否存在
		String entrustDir = this.param.getEntrustDir();
		String resDir = this.param.getResponseDir();
		File entrustFile = new File(entrustDir);
		File resFile = new File(resDir);
		boolean isExistsEntru = entrustFile.exists();
		boolean isExistsRes = resFile.exists();
		if(!isExistsEntru){
			logger.error("请求文件目录不存在！");
			entrustFile.mkdirs();
		}
		if(!isExistsRes){
			logger.error("回报文件目录不存在！");
			resFile.mkdirs();
		}
	}

	/**
	 * The table shows the record model's list directly and sorts it by the start time column,
	 * newest first. Because the column holds strings, the sort compares text.
	 */
	private void createDocTable()
	{
		TableUtils.initValueFactory(this.tableDoc);
		this.tableDoc.setPlaceholder(new Label());
		this.tableDoc.setItems(this.docScanAndOrderRecordModel.getList());

		this.startTime.setSortType(TableColumn.SortType.DESCENDING);
		this.tableDoc.getSortOrder().add(this.startTime);
	}
	
	/**
	 * Copies the bundled help/file_order_template.rar through ExcelUtils.saveFile under the given
	 * file name. MException is caught separately and logged as a cancelled download.
	 */
	@FXML
	private void download(){
		InputStream fis = this.getClass().getClassLoader().getResourceAsStream("help/file_order_template.rar");
		try { ExcelUtils.saveFile(fis, "交易大师文件单材料包.rar");
		} catch (Exception e) {
			this.logger.error(e,e);
		} catch (MException e) {
			this.logger.error("取消下载");
		}
	}
}
