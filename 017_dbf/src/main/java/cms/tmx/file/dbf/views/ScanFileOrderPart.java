/*
 * Drives the scan-mode file order screen. The user picks a request directory, a response directory
 * and a single- or multi-file response mode. The start button, or a global hotkey, then hands the
 * bound parameter set to the scan model. Each chosen directory is mirrored into the combo boxes,
 * into the injected parameter set through bidirectional bindings, and as a folder key in the
 * shared core event store, where the record folder is derived as a sibling named record. Directory
 * history lives in a per-user, per-post properties file, and initialize must load it first because
 * whether it existed decides between default and saved paths.
 */
package cms.tmx.file.dbf.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MProps;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.file.dbf.entity.DocOrderParamSet;
import cms.tmx.file.dbf.entity.DocScanAndOrderRecord;
import cms.tmx.file.dbf.model.DocScanAndOrderRecordModel;
import cms.tmx.file.dbf.model.ScanFileOrderParamSetModel;
import cms.tmx.file.order.utils.ScanModeGlobalKeyListener;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.notification.MessagePromptTabContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jnativehook.GlobalScreen;

public class ScanFileOrderPart extends MxPart {

	private static Logger logger = LogManager.getLogger(ScanFileOrderPart.class);
	@FXML
	private ComboBox<String> cmbRequestDir;
	@FXML
	private Button btnEntrustDir;
	@FXML
	private ComboBox<String> cmbResponseDir;
	@FXML
	private Button btnResDir;
	@FXML
	private RadioButton rdoResSingleFile, rdoResMultiFile;
	@FXML
	private CheckBox cboxContentMoney, cboxContentPosition, cboxContentEntrust, cboxContentDeal;
	@FXML
	private Button btnStartOrStop;
	@FXML
	private TableView<DocScanAndOrderRecord> tableDoc;
	@FXML
	private TableColumn<DocScanAndOrderRecord, String> fileName, startTime, endTime;
	@FXML
	private Tab tabAlert;
	/**
	 * Groups the two response radio buttons so only one is selected; only the single-file button
	 * is bound to the parameter, so choosing the multi-file one turns the bound flag false.
	 */
	private final ToggleGroup resGroup = new ToggleGroup();
	@Inject
	private DocOrderParamSet param;
	@Inject
	private ScanFileOrderParamSetModel setModel;
	@Inject
	private MxAlert alert;
	@Inject
	private DocScanAndOrderRecordModel docScanAndOrderRecordModel;
	
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	@Inject
	@Named("base.path")
	private String pathBase;
	
	@Inject
	private IBaseApi iba;
	/**
	 * Holds the scan directory history read by loadProps; the param-side listeners write the
	 * current and saved directories back into it.
	 */
	private MProps props = new MProps();
	
	/**
	 * Set by loadProps when the properties file had to be created; initValue then uses built-in
	 * default paths instead of readSetConf.
	 */
	private boolean isNew = false;
	@Inject
	private MObjFactory of;
	/** the part's own context: the prompt tab takes its window (Scene, Stage) from it */
	@Inject private IEclipseContext ctx;
	
	
	/** 是否正在扫描 */
	private volatile boolean isScanning = false;
	
	/**
	 * Created later on the FX thread by addHotKey, so it stays null if hook registration fails;
	 * destroy checks for that.
	 */
	private ScanModeGlobalKeyListener listener = null;
	
	/** 委托文件目录监听 */
	private ChangeListener<Boolean> requestDirFocused = (ob, old, now) -> onEntrustDirFocused(now);
	/** 委托目录改变监听 */
	private ChangeListener<String> requestDirChange = (ob, old, now) -> onReqDirChange(ob, old, now);
	
	/** 保存文件目录监听 */
	private ChangeListener<Boolean> responseDirFocused = (ob, old, now) -> onResponseDirFocused(now);
	/** 回报目录改变监听 */
	private ChangeListener<String> responseDirChange = (ob, old, now) -> onResDirChange(ob, old, now);
	/**参数 委托文件目录监听 */
	private ChangeListener<String> paramEntruDirListener = (ob,old,now)-> onParamEntruDirChange(now);
	/**参数 保存文件目录监听 */
	private ChangeListener<String> paramResDirListener = (ob,old,now)-> onParamResDirChange(now);
	/**参数 回复文件模式监听 */
	private ChangeListener<Boolean> paramResponseModelListener = (ob,old,now)-> onParamResponseModelChange(now);
	

	@FXML
	public void initialize() 
	{
		// loadProps must run before initValue because it sets isNew; a failure is only logged and
		// initialization carries on.
		try {
			loadProps();
		} catch (IOException e) {
			logger.error("加载扫单模式配置失败",e);
		}
		// 初始化
		initListenner();
		// 绑定
		initBind();
		// Listeners and bindings are already installed, so the values set here flow on into param,
		// the properties and the core folder keys.
		initValue();
		createDocTable();
		
		addHotKey();
	
		setSubscribe(true);
		
		docScanAndOrderRecordModel.setWorkMode("scan.work.mode");
		// Publishes the initial response mode, mapping true from the single-file radio to monofile
		// and false to multifile, the same mapping onParamResponseModelChange keeps up later.
		eCore.put("dbf.scan.response.model", param.isResponseModel() ? "monofile" : "multifile");
		// The prompt content is built through injection with this part's context, and its node
		// becomes the alert tab's content.
		MessagePromptTabContent content = ContextInjectionFactory.make(MessagePromptTabContent.class, ctx);
		tabAlert.setContent(content.getContent());
		
	}

	/**
	 * 扫单
	 * 记录用户订阅状态
	 * @param status 订阅状态
	 */
	private void setSubscribe(boolean status) {
		
		// Only logs the status; nothing else is recorded here.
		logger.error("扫单， 启动用户订阅, status:"+status);
	}

	/**
	 * 注册全局快捷键
	 */
	private void addHotKey()
	{
		// Registration runs later on the FX thread, after initialize; a failure is logged and
		// posted as a MESSAGE_LOG event instead of stopping the part.
		Platform.runLater(()->{
			try {
				   GlobalScreen.registerNativeHook();
				   logger.error("全局快捷键注册...");
				   listener = of.create(ScanModeGlobalKeyListener.class);
				   // The listener is given the start button as its hot key target.
				   listener.setHotKeyField(btnStartOrStop);
				   // Resetting the JDK log manager drops the handlers of every java.util.logging
				   // logger in the process; the native hook library's package logger is then
				   // limited to warnings.
				   java.util.logging.LogManager.getLogManager().reset();
				   java.util.logging.Logger l = java.util.logging.Logger.getLogger(GlobalScreen.class.getPackage().getName());
		           l.setLevel(Level.WARNING);
				   GlobalScreen.addNativeKeyListener(listener);
			} catch (Exception e) {
				   logger.error("全局快捷键注册失败",e);
				   MEvent event = new MEvent();
				   event.setDesc("文件单的全局快捷键注册失败！");
				   es.postEvent(MxTopic.MESSAGE_LOG,event);
			}
		});
		
	}
	
	
	public void loadProps() throws IOException {
		// The file sits at pathBase/data/<user id>/<post id>_ScanFile.properties; for user u1 and
		// post 7 that is data/u1/7_ScanFile.properties under the base path.
		Path dataPath = Paths.get(pathBase + File.separator + "data" + File.separator + eCore.getStr(MxDict.USER_ID), iba.getPostId() + "_ScanFile.properties");
		File file = dataPath.toFile();
		File parentFile = file.getParentFile();
		if(!parentFile.exists()){
			parentFile.mkdirs();
		}
		// A missing file is created empty and flagged as new, so the load below reads an empty
		// file.
		if(!file.exists()){
			new File(pathBase + File.separator + "data" + File.separator + eCore.getStr(MxDict.USER_ID), iba.getPostId() + "_ScanFile.properties").createNewFile();
			isNew = true;
			logger.info("props file is not exists, create props file:"+file);
		}
		props.load(file);
		logger.info("loading props file:"+file);
	}

	private void initBind() {
		// bindBidirectional first copies param's value into the control, so the controls start
		// from param's state; after that, changes propagate both ways.
		cmbRequestDir.valueProperty().bindBidirectional(param.entrustDirProperty());
		cmbResponseDir.valueProperty().bindBidirectional(param.responseDirProperty());
		rdoResSingleFile.selectedProperty().bindBidirectional(param.responseModelProperty());
	}

	private void initListenner() 
	{
		// Each combo watches focus, its committed value and its editor text. The text listener
		// fires on every keystroke, but the change handlers skip their work while the combo has
		// focus, so a typed path is only checked once focus leaves.
		cmbRequestDir.focusedProperty().addListener(requestDirFocused);
		cmbRequestDir.valueProperty().addListener(requestDirChange);
		cmbRequestDir.getEditor().textProperty().addListener(requestDirChange);
		
		cmbResponseDir.focusedProperty().addListener(responseDirFocused);
		cmbResponseDir.valueProperty().addListener(responseDirChange);
		cmbResponseDir.getEditor().textProperty().addListener(responseDirChange);
		
		/*回报文件模式监听*/
		param.responseModelProperty().addListener(paramResponseModelListener);
		
		// These keep the saved-directory history in props in step with whatever reaches param,
		// whether from the controls or from elsewhere.
		param.entrustDirProperty().addListener(paramEntruDirListener);
		param.responseDirProperty().addListener(paramResDirListener);
	}
	
	private void onParamResponseModelChange(Boolean now) 
	{
		logger.info("switch 回报文件的模式 to:"+param.isResponseModel());
		eCore.remove("dbf.scan.response.model");
		//true>>>单，false>>>多
		eCore.put("dbf.scan.response.model", param.isResponseModel()?"monofile":"multifile");
	}
	
	/**
	 * 清理资源
	 */
	@PreDestroy
	public void destroy() 
	{
		logger.info("扫单页签关闭！");
		setSubscribe(false);
		// listener is null if hook registration failed or has not run yet.
		if(listener!=null) {
			GlobalScreen.removeNativeKeyListener(listener);
		}
	}

	private void onParamResDirChange(String dir) 
	{
		// A directory not yet in the combo list is added to the list and appended to the
		// saved-dirs string followed by '|', so a stored 'D:\r1|' becomes 'D:\r1|D:\r2|'; the
		// current directory is stored either way.
		boolean isContains = cmbResponseDir.getItems().contains(dir);
		if (!isContains) {
			props.setValue("response.saved.dirs",props.get("response.saved.dirs")+dir+"|");
			cmbResponseDir.getItems().add(dir);
		}
		props.setValue("response.saved.dir", dir);
	}
	
	private void onParamEntruDirChange(String dir) 
	{
		// Same bookkeeping as onParamResDirChange, applied to the request keys.
		boolean isContains = cmbRequestDir.getItems().contains(dir);
		if (!isContains) {
			cmbRequestDir.getItems().add(dir);
			props.setValue("request.saved.dirs", props.get("request.saved.dirs")+dir+"|");
		}
		props.setValue("request.saved.dir", dir);
	}

	private void onResDirChange(ObservableValue<? extends String> ob, String old, String folder)
	{
		// Runs for both committed values and editor text; nothing happens while the combo is
		// focused or the text is blank.
		boolean isFocused = cmbResponseDir.isFocused();
		if (!isFocused && !"".equals(folder.trim())) 
		{
			String scanReqPath = eCore.getStr("dbf.scan.req.req.folder");
			String scanRecPath = eCore.getStr("dbf.scan.rec.req.folder");
			String monitorResPath = eCore.getStr("dbf.monitor.res.req.folder");
			String monitorReqPath = eCore.getStr("dbf.monitor.req.req.folder");
			String monitorRecPath = eCore.getStr("dbf.monitor.rec.req.folder");
			
			logger.info("扫单模式下请求文件路径更改：请求文件路径——folder:"+folder+", scanResPath:"+monitorResPath
					+", scanReqPath:"+scanReqPath+", scanRecPath:"+scanRecPath
					+",monitorReqPath:"+monitorReqPath+", monitorRecPath:"+monitorRecPath);
			// The response folder must differ from all three monitor-mode folders and from the
			// scan request and record folders. On a clash the alert is queued and the combo
			// reverts to the old value, which through the binding also restores param.
			if(folder.equals(monitorResPath)
					||folder.equals(scanReqPath)
					||folder.equals(scanRecPath)
					||folder.equals(monitorReqPath)
					||folder.equals(monitorRecPath))
			{
				logger.error("文件单(监听模式)和文件单(扫单模式)下的目录必须都不相同，请重新设置！");
				Platform.runLater(()->this.alert.alert(Alert.AlertType.ERROR, "文件单(监听模式)和文件单(扫单模式)下的请求目录不能相同，请重新设置！"));
				cmbResponseDir.setValue(old);
				return;
			}
			
			// Only an accepted folder is published as the scan response folder and created on
			// disk, together with any missing parents.
			eCore.remove("dbf.scan.res.req.folder");
			eCore.put("dbf.scan.res.req.folder", folder);
			File resFile = new File(folder);
			if (!resFile.exists()) {
				resFile.mkdirs();
			}
		}
	}

	private void onReqDirChange(ObservableValue<? extends String> ob, String old, String folder)
	{
		boolean isFocused = cmbRequestDir.isFocused();
		if (!isFocused && !"".equals(folder.trim())) 
		{
			String monitorResPath = eCore.getStr("dbf.monitor.res.req.folder");
			String monitorReqPath = eCore.getStr("dbf.monitor.req.req.folder");
			String monitorRecPath = eCore.getStr("dbf.monitor.rec.req.folder");
			
			logger.info("扫单模式下 请求文件路径更改：请求文件路径——folder:"+folder+", monitorResPath:"+monitorResPath
					+", monitorReqPath:"+monitorReqPath+", monitorRecPath:"+monitorRecPath);
			// Only the three monitor-mode folders are checked here; on a clash the combo reverts
			// to the previous value.
			if(folder.equals(monitorRecPath)
					||folder.equals(monitorReqPath)
					||folder.equals(monitorResPath))
			{
				logger.error("文件单(监听模式)和文件单(扫单模式)下的请求目录不能相同，请重新设置！");
				Platform.runLater(()->this.alert.alert(Alert.AlertType.ERROR, "文件单(监听模式)和文件单(扫单模式)下的请求目录不能相同，请重新设置！"));
				cmbRequestDir.setValue(old);
				return;
			}
			
			File reqFile = new File(folder);
			eCore.remove("dbf.scan.req.req.folder");
			eCore.put("dbf.scan.req.req.folder", reqFile.getPath());
			if (!reqFile.exists()) {
				reqFile.mkdirs();
			}
			// The parent becomes the working root: for folder C:\w\scan\request it is C:\w\scan,
			// which gives C:\w\scan\record, and also C:\w\scan\response if no response folder is
			// chosen yet.
			String parentPath = reqFile.getParent();
			onRequestDirChange(parentPath);
			createCopyDir(parentPath);
		}
	}

	/**
	 * 保存目录选项框  失去焦点
	 */
	private void onResponseDirFocused(boolean isFocused) 
	{
		if (isFocused) 
		{
			return;
		}
		// On focus loss the combo value is published without the clash checks done by
		// onResDirChange.
		String newPath = cmbResponseDir.getValue();
		eCore.remove("dbf.scan.res.req.folder");
		eCore.put("dbf.scan.res.req.folder", newPath);
	}
	
	/**
	 * 委托文件目录选择器 失去焦点
	 */
	private void onEntrustDirFocused(boolean isFocused) 
	{
		if (isFocused) 
		{
			return;
		}
		// Published unchecked; the response and record folders are derived only when the path
		// names an existing directory.
		String newPath = cmbRequestDir.getValue();
		eCore.remove("dbf.scan.req.req.folder");
		eCore.put("dbf.scan.req.req.folder", newPath);
		File file = new File(newPath);
		if (file.isDirectory()) 
		{
			onRequestDirChange(file.getParent());
			createCopyDir(file.getParent());
		}
	}

	/**
	 * @param newPath 选择的
	 */
	private void createCopyDir(String newPath)
	{
		// A null or empty parent, as for a folder directly under a drive root, leaves the record
		// key unchanged.
		if (null == newPath || "".equals(newPath)) {
			return;
		}
		//创建 record
		File recFile = new File(newPath + "\\record");
		if (!recFile.exists()) {
			recFile.mkdir();
		}
		logger.info("扫单 新的工作文件路径——" + recFile.getPath());
		eCore.remove("dbf.scan.rec.req.folder");
		eCore.put("dbf.scan.rec.req.folder", recFile.getPath());

	}

	// 初始值
	private void initValue() 
	{
		rdoResSingleFile.setToggleGroup(resGroup);
		rdoResMultiFile.setToggleGroup(resGroup);
		
		// On first use each folder gets a default under pathBase/users/<user id>/<post id>, such
		// as ...\dbfOrder\scan\request, with response and record as siblings.
		if(isNew){
			String requestPath =pathBase + File.separator + "users" + File.separator+eCore.getStr(MxDict.USER_ID)+ File.separator
					+iba.getPostId()+"\\dbfOrder\\scan\\request";
			String responsePath = pathBase + File.separator + "users" + File.separator+eCore.getStr(MxDict.USER_ID)+ File.separator
					+iba.getPostId()+"\\dbfOrder\\scan\\response";
			String recordPath = pathBase + File.separator + "users" + File.separator+eCore.getStr(MxDict.USER_ID)+ File.separator
					+iba.getPostId()+"\\dbfOrder\\scan\\record";
			
			eCore.put("dbf.scan.req.req.folder", requestPath);
			eCore.put("dbf.scan.res.req.folder", responsePath);
			eCore.put("dbf.scan.rec.req.folder", recordPath);
			logger.info("第一次打开当前part scanpart");
			
			cmbRequestDir.getItems().add(requestPath);
			cmbResponseDir.getItems().add(responsePath);

			// The response value is set before the request value, so when the request listener
			// reaches onRequestDirChange a response folder is already chosen and is kept.
			cmbResponseDir.setValue(responsePath);
			cmbRequestDir.setValue(requestPath);
			
			// These folders are created with all missing parents, unlike the single-level mkdir in
			// createCopyDir.
			createDefaultDir(requestPath, responsePath, recordPath);
		}else{
			readSetConf();
		}
		
		
	}
	
	private void readSetConf() {
		//设置Response目录
		ObservableList<String> resDirList = FxUtils.newList();
		resDirList.addAll(props.getValues("response.saved.dirs"));
		String resSavedDir = props.get("response.saved.dir");
		cmbResponseDir.setItems(resDirList);
		cmbResponseDir.getSelectionModel().select(resSavedDir);
		
		//设置Request目录(entrust)
		ObservableList<String> reqDirList = FxUtils.newList();
		reqDirList.addAll(props.getValues("request.saved.dirs"));
		String reqSavedDir = props.get("request.saved.dir");
		cmbRequestDir.setItems(reqDirList);
		cmbRequestDir.getSelectionModel().select(reqSavedDir);
		
		eCore.put("dbf.scan.req.req.folder", reqSavedDir);
		eCore.put("dbf.scan.res.req.folder", resSavedDir);
		
		File reqFile = new File(reqSavedDir);
		createCopyDir(reqFile.getParent());
	}
	
	private void createDefaultDir(String requestPath,String responsePath,String recordPath) {
		File reqFile = new File(requestPath);
		File resFile = new File(responsePath);
		File recFile = new File(recordPath);
		
		if(!reqFile.exists()){
			reqFile.mkdirs();
		}
		if(!resFile.exists()){
			resFile.mkdirs();
		}
		if(!recFile.exists()){
			recFile.mkdirs();
		}
		
	}

	private void onRequestDirChange(String newPath)
	{
		// Only fills in a response folder when none is chosen: for parent C:\w it creates
		// C:\w\response (one level only), adds and selects it and publishes it. An existing choice
		// is never replaced.
		if (null == newPath || "".equals(newPath)) 
		{
			return;
		}
		String resDir = cmbResponseDir.getValue();
		if (null == resDir || "".equals(resDir)) 
		{
			File resFile = new File(newPath + "\\response");
			if (!resFile.exists()) {
				resFile.mkdir();
			}
			logger.info("扫单 保存新的回报目录" + newPath);
			cmbResponseDir.getItems().add(resFile.getPath());
			cmbResponseDir.setValue(resFile.getPath());
			eCore.remove("dbf.scan.res.req.folder");
			eCore.put("dbf.scan.res.req.folder", resFile.getPath());
		}
	}

	@FXML
	public void onEntrustDirChange() {
		// 委托文件目录改变
		DirectoryChooser dirChooser = new DirectoryChooser();
		// 设置初始目录
		if (cmbRequestDir.getSelectionModel().getSelectedItem() != null
				&& !cmbRequestDir.getSelectionModel().getSelectedItem().isEmpty()) {
			File file = new File(cmbRequestDir.getSelectionModel().getSelectedItem());
			if (file.exists()) {
				dirChooser.setInitialDirectory(file);
			}
		}
		// showDialog blocks until the user picks a folder or cancels; a cancel returns null and
		// changes nothing.
		File file = dirChooser.showDialog(stage);
		if (null == file) 
		{
			return;
		}
		String path = file.getPath();
		// 获取父 目录
		String parentPath = file.getParent();

		//同托文件目录选择器
		if (!cmbRequestDir.getItems().contains(path)) {
			cmbRequestDir.getItems().add(path);
		}
		// Selecting updates the combo value, which fires the value listener and its clash check
		// before the parent-based folders below are derived.
		cmbRequestDir.getSelectionModel().select(path);
		onRequestDirChange(parentPath);
		createCopyDir(parentPath);
	}

	@FXML
	public void onResDirChange()
	{
		// 回报目录改变
		DirectoryChooser dirChooser = new DirectoryChooser();
		// 设置初始目录
		if (cmbResponseDir.getSelectionModel().getSelectedItem() != null
				&& !cmbResponseDir.getSelectionModel().getSelectedItem().isEmpty()) {
			File file = new File(cmbResponseDir.getSelectionModel().getSelectedItem());
			if (file.exists()) {
				dirChooser.setInitialDirectory(file);
			}
		}
		File file = dirChooser.showDialog(stage);
		if (null == file) {
			return;
		}
		String path = file.getPath();
		String requestPath = cmbRequestDir.getValue();
		
		// The picked folder is compared first with the request folder, then with the monitor-mode
		// folders and the scan record and request folders; any match leaves the selection as it
		// was.
		if(path.equals(requestPath)) {
			alert.alert(Alert.AlertType.ERROR, "回报文件目录不可与请求文件目录相同，请重新选定！");
			return;
		}
		
		String monitorResPath = eCore.getStr("dbf.monitor.res.req.folder");
		String monitorRecPath = eCore.getStr("dbf.monitor.rec.req.folder");
		String monitorReqPath = eCore.getStr("dbf.monitor.req.req.folder");
		String scanRecPath = eCore.getStr("dbf.scan.rec.req.folder");
		String scanrReqPath = eCore.getStr("dbf.scan.req.req.folder");

		if(path.equals(monitorResPath)
				||path.equals(monitorRecPath)
				||path.equals(monitorReqPath)
				||path.equals(scanRecPath)
				||path.equals(scanrReqPath)) {
			logger.error("文件单(监听模式)和文件单(扫单模式)下的目录不能相同，请重新设置！");
			Platform.runLater(()->this.alert.alert(Alert.AlertType.ERROR, "文件单(监听模式)和文件单(扫单模式)下的请求目录不能相同，请重新设置！"));
			return;
		}

		logger.error("扫单 设置回报目录为["+path+"]");
		
		if (!cmbResponseDir.getItems().contains(path)) {
			cmbResponseDir.getItems().add(path);
		}

		

		// Selecting also fires the value listener, which repeats the clash check and creates the
		// folder if it is missing.
		cmbResponseDir.getSelectionModel().select(path);
		eCore.remove("dbf.scan.res.req.folder");
		eCore.put("dbf.scan.res.req.folder", path);
	}

	
	@FXML
	public void startOrStop() {
		try {
			// The flag is tested under this part's monitor, so a second trigger during a scan only
			// logs instead of starting another one.
			synchronized (this) {
				if (!isScanning) {
					startOrder();
				} else {
					logger.info("正在扫单期间。。。");
				}
			}
		} catch (Exception e) {
			isScanning = false;// 防止下一次启动失败
			logger.error("启动失败：", e);
			// Controls are unlocked and the error is shown on the FX thread, whichever thread the
			// failure came from.
			Platform.runLater(()-> {
				lockInDoc(false);
				alert.alert(Alert.AlertType.ERROR, "启动失败"+e.getMessage());
			});
		}
	}

	/**
	 * Disables or enables all directory controls and the start button together.
	 */
	private void lockInDoc(boolean isLock)
	{
		btnEntrustDir.setDisable(isLock);
		btnResDir.setDisable(isLock);
		rdoResSingleFile.setDisable(isLock);
		rdoResMultiFile.setDisable(isLock);
		cmbRequestDir.setDisable(isLock);
		cmbResponseDir.setDisable(isLock);
		
		btnStartOrStop.setDisable(isLock);
	}

	private void startOrder() throws Exception
	{
		logger.info("界面 启动文件单（扫单）");
		// Missing directories are created before the controls are locked; a null directory in
		// param makes new File throw, and startOrStop reports it.
		theFileExists();		
		lockInDoc(true);
		isScanning = true;
		// scan runs on the calling thread while the controls are locked; they are unlocked only if
		// it returns true and otherwise stay disabled.
		boolean isFinished = setModel.scan(param);
		isScanning = false;
		logger.info("文件单（扫单）已开始");
		lockInDoc(!isFinished);
	}

	private void theFileExists()
	{
		String entrustDir = param.getEntrustDir();
		String resDir = param.getResponseDir();
		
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
	 * 初始化文件单列表
	 */
	private void createDocTable() 
	{
		// Rows come straight from the record model's list, sorted on startTime in descending
		// order; an empty table shows a blank label instead of the default placeholder text.
		TableUtils.initValueFactory(tableDoc);
		tableDoc.setPlaceholder(new Label());
		tableDoc.setItems(docScanAndOrderRecordModel.getList());
		 startTime.setSortType(TableColumn.SortType.DESCENDING);
		 tableDoc.getSortOrder().add(startTime);
	}
	
	@FXML
	private void download() 
	{
		// The template archive is read from the classpath and offered for saving; an MException is
		// treated as a cancelled download and only logged.
		InputStream fis = this.getClass().getClassLoader().getResourceAsStream("help/file_order_template.rar");
		try {
			ExcelUtils.saveFile(fis,"交易大师文件单材料包.rar");
		} catch (MException e) {
			logger.error("取消下载");
		} catch (Exception e) {
			logger.error(e,e);
		}
	}
}
