/*
 * Lets the user choose a request folder and a response folder, pick single-file or multi-file
 * responses, and start a scan through setModel. The combo boxes are bound two-way to param.
 * Listeners on both sides check each new folder against the monitor.* folders in eCore, publish
 * the accepted folder under a scan.*.req.folder key, create it on disk and save it to props. The
 * parent of a request folder gets a response folder when none is set, plus a dated record folder
 * whose old siblings are pruned. loadProps must run before initValue, because the isNew flag it
 * sets decides between default and saved folders.
 */
package cms.tmx.file.order.views;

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
import cms.tmx.file.order.entity.DocOrderParamSet;
import cms.tmx.file.order.entity.DocScanAndOrderRecord;
import cms.tmx.file.order.model.DocScanAndOrderRecordModel;
import cms.tmx.file.order.model.ScanFileOrderParamSetModel;
import cms.tmx.file.order.utils.ScanModeGlobalKeyListener;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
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
	// 委托目录
	@FXML
	private ComboBox<String> cmbRequestDir;
	// 选择委托目录
	@FXML
	private Button btnEntrustDir;
	// 回报目录
	@FXML
	private ComboBox<String> cmbResponseDir;
	// 选择回报目录
	@FXML
	private Button btnResDir;
	// 回报目录生成模式
	@FXML
	private RadioButton rdoResSingleFile;
	/**
	 * Joined with rdoResSingleFile in resGroup by initValue; only the single-file button is bound
	 * to param, so selecting this one turns responseModel false.
	 */
	@FXML
	private RadioButton rdoResMultiFile;
	// 回报文件内容设置
	@FXML
	private CheckBox cboxContentMoney;
	@FXML
	private CheckBox cboxContentPosition;
	@FXML
	private CheckBox cboxContentEntrust;
	@FXML
	private CheckBox cboxContentDeal;
	// 开始扫单
	@FXML
	private Button btnStartOrStop;
	/**
	 * Shows the list held by docScanAndOrderRecordModel, newest start time first; see
	 * createDocTable.
	 */
	@FXML
	private TableView<DocScanAndOrderRecord> tableDoc;
	@FXML
	private TableColumn<DocScanAndOrderRecord, String> fileName;
	@FXML
	private TableColumn<DocScanAndOrderRecord, String> startTime;
	@FXML
	private TableColumn<DocScanAndOrderRecord, String> endTime;
	@FXML
	private Tab tabAlert;

	/**
	 * Makes the two response-mode radio buttons mutually exclusive once initValue assigns them to
	 * it.
	 */
	private final ToggleGroup resGroup = new ToggleGroup();

	// 参数配置
	@Inject
	private DocOrderParamSet param;
	// 业务模型
	@Inject
	private ScanFileOrderParamSetModel setModel;
	@Inject
	private MxAlert alert;

	@Inject
	private DocScanAndOrderRecordModel docScanAndOrderRecordModel;

	/***
	 *  基础消息传递
	 */
	@Inject @Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	
	@Inject @Named("base.path")
	private String pathBase;
	
	@Inject
	private IBaseApi iba;
	
	/**
	 * Holds the saved folder settings: loadProps fills it from the properties file, and the param
	 * listeners update the request and response keys.
	 */
	private MProps props = new MProps();
	
	/**
	 * Set by loadProps only when it had to create the properties file; initValue then sets up
	 * default folders instead of reading saved ones.
	 */
	private boolean isNew = false;

	@Inject
	private MObjFactory of;
	/** the part's own context: the prompt tab takes its window (Scene, Stage) from it */
	@Inject private IEclipseContext ctx;
	// 是否正在运行
	private volatile boolean isScanning = false;

	/**
	 * Stays null until the hotkey setup in addHotKey succeeds; destroy detaches it from
	 * GlobalScreen only when it is set.
	 */
	private ScanModeGlobalKeyListener listener = null;

	// 监听委托目录
	private ChangeListener<Boolean> requestDirFocused = (ob, old, now) -> {
		// Losing focus commits whatever the request combo holds; see onEntrustDirFocused.
		onEntrustDirFocused(now);
	};

	private ChangeListener<String> requestDirChange = (ob, old, now) -> {
		// Attached to both the combo value and its editor text, so typed text reaches
		// onReqDirChange too, which acts only while the combo is not focused.
		onReqDirChange(ob, old, now);
	};

	// 回报目录
	private ChangeListener<Boolean> responseDirFocused = (ob, old, now) -> {
		onResponseDirFocused(now);
	};

	private ChangeListener<String> responseDirChange = (ob, old, now) -> {
		onResDirChange(ob, old, now);
	};
	private ChangeListener<String> paramEntruDirListener = (ob, old, now) -> {
		// Fires on every change of param's request folder, including changes that come through the
		// two-way binding with cmbRequestDir, and records the folder in the items and props.
		onParamEntruDirChange(now);
	};

	private ChangeListener<String> paramResDirListener = (ob, old, now) -> {
		onParamResDirChange(now);
	};
	// 响应文件模式监听器：监听是单文件还是多文件
	private ChangeListener<Boolean> paramResponseModelListener = (ob, old, now) -> onParamResponseModelChange(now);
	/**
	 * Order matters: loadProps sets isNew before initValue reads it, and the listeners are
	 * attached before initBind and initValue, so applying default or saved folders already runs
	 * them.
	 */
	@FXML
	public void initialize() {
		try {
			// A failed load leaves isNew false, so initValue falls back to readSetConf.
			loadProps();
		} catch (IOException e) {
			logger.error("\u52a0\u8f7d\u626b\u5355\u6a21\u5f0f\u914d\u7f6e\u5931\u8d25",e);
		}
		initListenner();
		initBind();
		initValue();
		createDocTable();
		addHotKey();
		setSubscribe(true);
		docScanAndOrderRecordModel.setWorkMode("scan.work.mode");

		// The responseModel listener fires only on later changes, so the current mode is published
		// here: true (single-file radio selected) gives monofile, false gives multifile.
		eCore.put("scan.response.model", param.isResponseModel()?"monofile":"multifile");

		MessagePromptTabContent content = ContextInjectionFactory.make(MessagePromptTabContent.class, ctx);
		tabAlert.setContent(content.getContent());
		
	}

	/**
	 * Sends an event on topic subscribe/res/info carrying the given status and the scan work mode;
	 * initialize passes true and destroy passes false.
	 */
	private void setSubscribe(boolean status) {
		logger.error("\u626b\u5355\uff0c \u542f\u52a8\u7528\u6237\u8ba2\u9605, status:"+status);
		MEvent event = new MEvent();
		event.put("scan_subscribe_status", status);
		event.put("work.mode", "scan.work.mode");
		es.sendEvent("subscribe/res/info", event);
	}

	/***
	 * 在FX线程中异步注册全局快捷键
	 */
	private void addHotKey() {
		// Runs later on the FX thread, so a failure here cannot abort initialize; it is logged and
		// reported as a MESSAGE_LOG event instead.
		Platform.runLater(() -> {
			try {
				GlobalScreen.registerNativeHook();
				logger.error("\u5168\u5c40\u5feb\u6377\u952e\u6ce8\u518c...");
				listener = of.create(ScanModeGlobalKeyListener.class);
				listener.setHotKeyField(btnStartOrStop);
				// 只保留 jnativehook 的警告及以上日志
				java.util.logging.LogManager.getLogManager().reset();
				java.util.logging.Logger guiLogger = java.util.logging.Logger.getLogger(GlobalScreen.class.getPackage().getName());
				guiLogger.setLevel(Level.WARNING);
				// setHotKeyField has already handed the listener btnStartOrStop before it starts
				// receiving native key events.
				GlobalScreen.addNativeKeyListener(listener);
			} catch (Exception e) {
				logger.error("\u5168\u5c40\u5feb\u6377\u952e\u6ce8\u518c\u5931\u8d25", e);
				MEvent event = new MEvent();
				event.setDesc("\u6587\u4ef6\u5355\u7684\u5168\u5c40\u5feb\u6377\u952e\u6ce8\u518c\u5931\u8d25\uff01");
				es.postEvent(MxTopic.MESSAGE_LOG,event);
			}
		});
	}
	
	
	/**
	 * Builds pathBase/data/<userId>/<postId>_ScanFile.properties, creating the folder and an empty
	 * file when they are missing, then loads it into props. An IOException from createNewFile goes
	 * to initialize.
	 */
	public void loadProps() throws IOException {
		Path propPath = Paths.get(pathBase+File.separator+"data"+File.separator+eCore.getStr(MxDict.USER_ID),
				new StringBuilder().append(iba.getPostId()).append("_ScanFile.properties").toString());
		File file = propPath.toFile();
		File parentFile = file.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		// Only a newly created file sets isNew; an existing empty file is still read as saved
		// settings.
		if (!file.exists()) {
			File f = new File(pathBase+File.separator+"data"+File.separator+eCore.getStr(MxDict.USER_ID),
					new StringBuilder().append(iba.getPostId()).append("_ScanFile.properties").toString());
			f.createNewFile();
			isNew = true;
			logger.info(new StringBuilder().append("props file is not exists, create props file:").append(file).toString());
		}
		props.load(file);
		logger.info(new StringBuilder().append("loading props file:").append(file).toString());
	}
	
	/**
	 * A combo change updates param and fires the param listeners, and a param change updates the
	 * combo. Only rdoResSingleFile is bound; resGroup keeps rdoResMultiFile opposite to it.
	 */
	private void initBind() {
		cmbRequestDir.valueProperty().bindBidirectional(param.entrustDirProperty());
		cmbResponseDir.valueProperty().bindBidirectional(param.responseDirProperty());
		rdoResSingleFile.selectedProperty().bindBidirectional(param.responseModelProperty());
	}

	private void initListenner() {
		cmbRequestDir.focusedProperty().addListener(requestDirFocused);
		cmbRequestDir.valueProperty().addListener(requestDirChange);
		cmbRequestDir.getEditor().textProperty().addListener(requestDirChange);

		cmbResponseDir.focusedProperty().addListener(responseDirFocused);
		cmbResponseDir.valueProperty().addListener(responseDirChange);
		cmbResponseDir.getEditor().textProperty().addListener(responseDirChange);

		// 本地model监听器
		param.responseModelProperty().addListener(paramResponseModelListener);
		param.entrustDirProperty().addListener(paramEntruDirListener);
		param.responseDirProperty().addListener(paramResDirListener);
	}

	/***
	 * 回报文件模式更改
	 * @param now
	 */
	private void onParamResponseModelChange(Boolean now) {
		// Reads param rather than now, then republishes scan.response.model with the same monofile
		// or multifile mapping as initialize.
		logger.info("switch \u56de\u62a5\u6587\u4ef6\u7684\u6a21\u5f0f to:"+param.isResponseModel());
		// 重新设置回报文件的模式 eCore
		eCore.remove("scan.response.model");
		eCore.put("scan.response.model",param.isResponseModel()?"monofile":"multifile");
	}

	// 销毁
	@PreDestroy
	public void destroy(){
		// Sends the unsubscribe event and detaches the hotkey listener when addHotKey created one.
		logger.info("\u626b\u5355\u9875\u7b7e\u5173\u95ed\uff01");
		setSubscribe(false);		
		if (listener!=null) {
			GlobalScreen.removeNativeKeyListener(listener);
		}
	}
	
	private void onParamResDirChange(String now) {
		// A folder not yet in the items is appended to the stored response.saved.dirs string with
		// a trailing '|' and added to the combo. For example, stored "A|" plus folder B gives
		// "A|B|". The current folder is always stored as response.saved.dir.
		boolean isContains = cmbResponseDir.getItems().contains(now);
		
		if (!isContains) {
			props.setValue("response.saved.dirs", new StringBuilder()
					.append(props.get("response.saved.dirs")).append(now).append("|").toString());
			cmbResponseDir.getItems().add(now);
		}
		props.setValue("response.saved.dir", now);
	}

	private void onParamEntruDirChange(String now) {
		// Same bookkeeping as onParamResDirChange, using the request.saved.dirs and
		// request.saved.dir keys.
		boolean isContains = cmbRequestDir.getItems().contains(now);
		
		if (!isContains) {
			cmbRequestDir.getItems().add(now);
			props.setValue("request.saved.dirs", new StringBuilder()
					.append(props.get("request.saved.dirs")).append(now).append("|").toString());
		}
		props.setValue("request.saved.dir", now);
	}

	private void onResDirChange(ObservableValue<? extends String> ob, String old, String folder) {
		// Skipped while the combo has focus, so typing does nothing until focus leaves; blank
		// values are ignored as well.
		boolean isFocused = cmbResponseDir.isFocused();
		
		if (!isFocused) {
			if (!"".equals(folder.trim())) {
				String scanReqPath = eCore.getStr("scan.req.req.folder");
				String scanRecPath = eCore.getStr("scan.rec.req.folder");
				String monitorResPath = eCore.getStr("monitor.res.req.folder");
				String monitorReqPath = eCore.getStr("monitor.req.req.folder");
				String monitorRecPath = eCore.getStr("monitor.rec.req.folder");
				logger.info(new StringBuilder().append("\u626b\u5355\u6a21\u5f0f\u4e0b\u8bf7\u6c42\u6587\u4ef6\u8def\u5f84\u66f4\u6539\uff1a"
						+ "\u8bf7\u6c42\u6587\u4ef6\u8def\u5f84\u2014\u2014folder:").append(folder).append(", "
								+ "scanResPath:")
								.append(monitorResPath).append(", "
										+ "scanReqPath:")
								.append(scanReqPath).append(", "
										+ "scanRecPath:")
								.append(scanRecPath).append(","
										+ "monitorReqPath:")
								.append(monitorReqPath).append(", "
										+ "monitorRecPath:").append(monitorRecPath).toString());
				
				// The response folder may not equal any monitor.* folder or the scan request or
				// record folder. On a clash, the error alert is queued on the FX thread and the
				// previous value is restored, which runs this listener again with old as the new
				// value.
				if (folder.equals(monitorResPath) || folder.equals(scanReqPath) || folder.equals(scanRecPath)
						|| folder.equals(monitorReqPath) || folder.equals(monitorRecPath)) {
					logger.error("\u6587\u4ef6\u5355(\u76d1\u542c\u6a21\u5f0f)\u548c\u6587\u4ef6\u5355(\u626b\u5355\u6a21\u5f0f)\u4e0b\u7684\u76ee\u5f55\u5fc5\u987b\u90fd\u4e0d\u76f8\u540c\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\uff01");
					
					Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, "\u6587\u4ef6\u5355(\u76d1\u542c\u6a21\u5f0f)\u548c\u6587\u4ef6\u5355(\u626b\u5355\u6a21\u5f0f)\u4e0b\u7684\u8bf7\u6c42\u76ee\u5f55\u4e0d\u80fd\u76f8\u540c\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\uff01"));
					cmbResponseDir.setValue(old);
					return;
				}
				
				// An accepted folder is published under scan.res.req.folder and created on disk if
				// it is missing.
				eCore.remove("scan.res.req.folder");
				eCore.put("scan.res.req.folder", folder);
				File resFile = new File(folder);
				if (!resFile.exists()) {
					resFile.mkdirs();
				}
			}
		}
	}

	/**
	 * Same focus and blank guards as onResDirChange, but the request folder is checked only
	 * against the three monitor.* folders.
	 */
	private void onReqDirChange(ObservableValue<? extends String> ob, String old, String folder) {
		boolean isFocused = cmbRequestDir.isFocused();
		if (!isFocused) {
			if (!"".equals(folder.trim())) {
				String monitorResPath = eCore.getStr("monitor.res.req.folder");
				String monitorReqPath = eCore.getStr("monitor.req.req.folder");
				String monitorRecPath = eCore.getStr("monitor.rec.req.folder");
				logger.info(new StringBuilder().append("\u626b\u5355\u6a21\u5f0f\u4e0b "
						+ "\u8bf7\u6c42\u6587\u4ef6\u8def\u5f84\u66f4\u6539\uff1a"
						+ "\u8bf7\u6c42\u6587\u4ef6\u8def\u5f84\u2014\u2014folder:").append(folder)
						.append(", monitorResPath:").append(monitorResPath)
						.append(", monitorReqPath:").append(monitorReqPath)
						.append(", monitorRecPath:").append(monitorRecPath).toString());
				if (folder.equals(monitorRecPath) || folder.equals(monitorReqPath) || folder.equals(monitorResPath)) {
					logger.error("\u6587\u4ef6\u5355(\u76d1\u542c\u6a21\u5f0f)\u548c\u6587\u4ef6\u5355(\u626b\u5355\u6a21\u5f0f)\u4e0b\u7684\u8bf7\u6c42\u76ee\u5f55\u4e0d\u80fd\u76f8\u540c\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\uff01");
					Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, "\u6587\u4ef6\u5355(\u76d1\u542c\u6a21\u5f0f)\u548c\u6587\u4ef6\u5355(\u626b\u5355\u6a21\u5f0f)\u4e0b\u7684\u8bf7\u6c42\u76ee\u5f55\u4e0d\u80fd\u76f8\u540c\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\uff01"));
					cmbRequestDir.setValue(old);
					return;
				}
				
				File reqFile = new File(folder);
				eCore.remove("scan.req.req.folder");
				eCore.put("scan.req.req.folder", reqFile.getPath());
				if (!reqFile.exists()) {
					reqFile.mkdirs();
				}
				
				// Example: a request folder ...\work\request has the parent ...\work. That gives
				// ...\work\response when no response folder is chosen yet, and
				// ...\work\record\<date> for records.
				String parentPath = reqFile.getParent();
				onRequestDirChange(parentPath);
				createCopyDir(parentPath);
			}
		}
	}

	/***
	 * 回报目录切换聚焦框
	 * @param isFocused
	 */
	private void onResponseDirFocused(boolean isFocused) {
		// On focus loss the combo value is published as it is, without the checks that
		// onResDirChange makes.
		if (isFocused) {
			return;
		} else {
			String newPath = cmbResponseDir.getValue();
			eCore.remove("scan.res.req.folder");
			eCore.put("scan.res.req.folder", newPath);
		}
	}

	/***
	 * 请求文件目录切换聚焦框
	 * @param isFucesd
	 */
	private void onEntrustDirFocused(boolean isFucesd) {
		// On focus loss the value is published unchecked; response and record folders are derived
		// only when the path is an existing directory.
		if (isFucesd) {
			return;
		} else {
			String newPath = cmbRequestDir.getValue();
			eCore.remove("scan.req.req.folder");
			eCore.put("scan.req.req.folder", newPath);
			File file = new File(newPath);
			if (file.isDirectory()) {
				onRequestDirChange(file.getParent());
				createCopyDir(file.getParent());
			}
				
		}
	}

	/***
	 * 根据请求文件目录创建当天的记录文件夹"\\record"，并清理过期记录
	 * @param newPath
	 */
	private void createCopyDir(String newPath) {
		// A null or empty parent does nothing; File.getParent returns null for a root folder.
		if (newPath == null || "".equals(newPath))
			return;

		// The record folder is "<parent>\record\<date>" under the parent of the request directory;
		// mkdirs creates "record" as well when it does not exist yet.
		File recFile = new File(newPath + "\\record" + File.separator + DateTimeUtils.getDate());
		if (!recFile.exists())
			recFile.mkdirs();

		// The dated folder is published as scan.rec.req.folder; record folders under
		// newPath\record older than seven days are then pruned.
		logger.info("\u626b\u5355 \u65b0\u7684\u5de5\u4f5c\u6587\u4ef6\u8def\u5f84\u2014\u2014" + recFile.getPath());
		eCore.remove("scan.rec.req.folder");
		eCore.put("scan.rec.req.folder", recFile.getPath());
		clearExpiredFile(newPath+"\\record");
	}

	private void initValue() {
		rdoResSingleFile.setToggleGroup(resGroup);
		rdoResMultiFile.setToggleGroup(resGroup);
		
		if (isNew) {
			String requestPath = pathBase+File.separator+"users"+File.separator+eCore.getStr(MxDict.USER_ID)+File.separator+iba.getPostId()+"\\docOrder\\scan\\request";
			String responsePath = pathBase+File.separator+"users"+File.separator+eCore.getStr(MxDict.USER_ID)+File.separator+iba.getPostId()+"\\docOrder\\scan\\response";
			String recordPath = pathBase+File.separator+"users"+File.separator+eCore.getStr(MxDict.USER_ID)+File.separator+iba.getPostId()+"\\docOrder\\scan\\record";
			eCore.put("scan.req.req.folder", requestPath);
			eCore.put("scan.res.req.folder", responsePath);
			eCore.put("scan.rec.req.folder", recordPath+File.separator+ DateTimeUtils.getDate());
			clearExpiredFile(recordPath);
			logger.info("\u7b2c\u4e00\u6b21\u6253\u5f00\u5f53\u524dpart scanpart");
			// The items are added before setValue, so the param listeners find them already
			// present and store them only as the saved dir, not in the saved list.
			cmbRequestDir.getItems().add(requestPath);
			cmbResponseDir.getItems().add(responsePath);
			// The response value is set first, so when the request value triggers
			// onRequestDirChange the response combo is already filled and no extra response folder
			// is made.
			cmbResponseDir.setValue(responsePath);
			cmbRequestDir.setValue(requestPath);
			
			createDefaultDir(requestPath, responsePath, recordPath);
		} else {
			readSetConf();
		}
	}

	/**
	 * Every plain file directly in recordPath is deleted. A subfolder is removed when its name
	 * parses as yyyyMMdd to a time before the cutoff, which is now minus seven days. The cutoff
	 * keeps the current time of day, so the folder for seven days back (parsed to midnight) is
	 * removed and the one for six days back is kept. A name that fails to parse, or a delete that
	 * throws, is logged and the loop goes on. A missing or non-folder path does nothing.
	 */
	private void clearExpiredFile(String recordPath) {
		File file = new File(recordPath);
		if(!file.exists()||!file.isDirectory()) {
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Calendar calendar = Calendar.getInstance();  
		calendar.add(Calendar.DAY_OF_MONTH, -7);
		Date date = calendar.getTime();
		for (File f:file.listFiles()) {
			try {
				if(!f.isDirectory()) {
					f.delete();
				}else if(sdf.parse(f.getName()).before(date)) {
					FileUtil.deleteDir(f);
				}
			} catch (Exception e) {
				logger.error("\u5b9a\u671f\u6e05\u7406\u65e5\u5fd7\u6587\u4ef6\u5939\u51fa\u9519"+f.getName(),e);
			}
		}
	}

	/**
	 * Restores both combos from props: the saved lists become the items and the saved dir is
	 * selected. The selection updates param through the bindings and runs the value listeners. The
	 * keys are then set directly, and the record folder is derived from the request folder's
	 * parent.
	 */
	private void readSetConf() {
		ObservableList<String> resDirList = FxUtils.newList();
		resDirList.addAll(props.getValues("response.saved.dirs"));
		String resSavedDir = props.get("response.saved.dir");
		cmbResponseDir.setItems(resDirList);
		cmbResponseDir.getSelectionModel().select(resSavedDir);
		
		ObservableList<String> reqDirList = FxUtils.newList();
		reqDirList.addAll(props.getValues("request.saved.dirs"));
		String reqSavedDir = props.get("request.saved.dir");
		cmbRequestDir.setItems(reqDirList);
		cmbRequestDir.getSelectionModel().select(reqSavedDir);
		
		eCore.put("scan.req.req.folder", reqSavedDir);
		eCore.put("scan.res.req.folder", resSavedDir);
		
		File reqFile = new File(reqSavedDir);
		createCopyDir(reqFile.getParent());
	}

	/**
	 * Creates each missing default folder together with its parents.
	 */
	private void createDefaultDir(String requestPath, String responsePath, String recordPath) {
		File reqFile = new File(requestPath);
		File resFile = new File(responsePath);
		File recFile = new File(recordPath);
		if (!reqFile.exists())
			reqFile.mkdirs();
		
		if (!resFile.exists())
			resFile.mkdirs();

		if (!recFile.exists())
			recFile.mkdirs();
	}

	/***
	 * 更改委托目录及创建回报目录文件夹"\\response"
	 * 
	 * @param newPath
	 */
	private void onRequestDirChange(String newPath) {
		// Acts only when no response folder is chosen. It then creates newPath\response and makes
		// it the selected, published response folder. mkdir does not create parents, so newPath
		// must already exist.
		if (newPath == null || "".equals(newPath))
			return;

		String resDir = cmbResponseDir.getValue();
		if (resDir == null || "".equals(resDir)) {
			File resFile = new File(newPath + "\\response");
			if (!resFile.exists())
				resFile.mkdir();

			logger.info("\u626b\u5355 \u4fdd\u5b58\u65b0\u7684\u56de\u62a5\u76ee\u5f55" + newPath);
			cmbResponseDir.getItems().add(resFile.getPath());
			cmbResponseDir.setValue(resFile.getPath());
			eCore.remove("scan.res.req.folder");
			eCore.put("scan.res.req.folder", resFile.getPath());
		}
	}

	@FXML
	public void onEntrustDirChange() {
		// The chooser starts at the selected folder when it exists; cancelling returns with
		// nothing changed.
		DirectoryChooser dirChooser = new DirectoryChooser();
		String selectedDir = cmbRequestDir.getSelectionModel().getSelectedItem();
		if (selectedDir != null && !selectedDir.isEmpty()) {
			File file = new File(selectedDir);
			if (file.exists()) {
				dirChooser.setInitialDirectory(file);
			}
		}
		File file = dirChooser.showDialog(stage);
		if (file == null)
			return;

		String path = file.getPath();
		String parentPath = file.getParent();

		if (!cmbRequestDir.getItems().contains(path))
			cmbRequestDir.getItems().add(path);

		// Selecting the path updates param through the binding and fires the value listeners; the
		// response and record folders are then derived from the parent directly.
		cmbRequestDir.getSelectionModel().select(path);
		onRequestDirChange(parentPath);
		createCopyDir(parentPath);
	}

	/***
	 * 回报目录更改
	 */
	@FXML
	public void onResDirChange() {
		DirectoryChooser dirChooser = new DirectoryChooser();
		String selectedDir = cmbResponseDir.getSelectionModel().getSelectedItem();
		if (selectedDir != null && !selectedDir.isEmpty()) {
			File file = new File(selectedDir);
			if (file.exists()) {
				dirChooser.setInitialDirectory(file);
			}
		}
		File file = dirChooser.showDialog(stage);
		if (file == null)
			return;

		String path = file.getPath();
		String requestPath = cmbRequestDir.getValue();
		
		// The chosen folder must differ from the request folder, and below, from the monitor.*
		// folders and the published scan record and request folders; on any clash nothing changes.
		if (path.equals(requestPath)) {
			alert.alert(Alert.AlertType.ERROR, "\u56de\u62a5\u6587\u4ef6\u76ee\u5f55\u4e0d\u53ef\u4e0e\u8bf7\u6c42\u6587\u4ef6\u76ee\u5f55\u76f8\u540c\uff0c\u8bf7\u91cd\u65b0\u9009\u5b9a\uff01");
			return;
		}
		
		String monitorResPath = eCore.getStr("monitor.res.req.folder");
		String monitorRecPath = eCore.getStr("monitor.rec.req.folder");
		String monitorReqPath = eCore.getStr("monitor.req.req.folder");
		String scanRecPath = eCore.getStr("scan.rec.req.folder");
		String scanrReqPath = eCore.getStr("scan.req.req.folder");
        
		if (path.equals(monitorResPath) || path.equals(monitorRecPath) || path.equals(monitorReqPath)
				|| path.equals(scanRecPath) || path.equals(scanrReqPath)) {
			logger.error("\u6587\u4ef6\u5355(\u76d1\u542c\u6a21\u5f0f)\u548c\u6587\u4ef6\u5355(\u626b\u5355\u6a21\u5f0f)\u4e0b\u7684\u76ee\u5f55\u4e0d\u80fd\u76f8\u540c\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\uff01");
			Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, "\u6587\u4ef6\u5355(\u76d1\u542c\u6a21\u5f0f)\u548c\u6587\u4ef6\u5355(\u626b\u5355\u6a21\u5f0f)\u4e0b\u7684\u8bf7\u6c42\u76ee\u5f55\u4e0d\u80fd\u76f8\u540c\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\uff01"));
			return;
		}
		
		logger.error("\u626b\u5355 \u8bbe\u7f6e\u56de\u62a5\u76ee\u5f55\u4e3a[" + path+"]");
		if (!cmbResponseDir.getItems().contains(path))
			cmbResponseDir.getItems().add(path);

		cmbResponseDir.getSelectionModel().select(path);
		eCore.remove("scan.res.req.folder");
		eCore.put("scan.res.req.folder", path);
	}

	// ===================开始或取消扫单=================
	@FXML
	public void startOrStop() {
		// startOrder runs inside the lock, so overlapping presses are handled one at a time; the
		// else branch only logs.
		try {

			synchronized (this) {

				if (!isScanning) {
					startOrder();
				} else {
					logger.info("\u6b63\u5728\u626b\u5355\u671f\u95f4\u3002\u3002\u3002");
				}
			}

		} catch (Exception e) {

			// On any failure the flag is cleared and the controls locked by startOrder are
			// unlocked, so the next press can start again.
			isScanning = false;
			lockInDoc(false);

			logger.error("\u542f\u52a8\u5931\u8d25\uff1a", e);
			Platform.runLater(
					() -> alert.alert(Alert.AlertType.ERROR, new StringBuilder().append("\u542f\u52a8\u5931\u8d25").append(e.getMessage()).toString()));
		}
	}

	/***
	 * 点击扫单 其他按钮全关锁
	 * 点击停止扫单 其他按钮开锁
	 */
	private void lockInDoc(boolean isLock) {
		// btnStartOrStop is disabled as well, so a locked view cannot start another scan from its
		// own button.
		btnEntrustDir.setDisable(isLock);
		btnResDir.setDisable(isLock);
		// 回报目录生成模式
		rdoResSingleFile.setDisable(isLock);
		rdoResMultiFile.setDisable(isLock);

		cmbRequestDir.setDisable(isLock);
		cmbResponseDir.setDisable(isLock);
		btnStartOrStop.setDisable(isLock);
	}

	/**
	 * Missing folders are created first, then the controls are locked and the flag is set around
	 * setModel.scan. Afterwards the flag is cleared: controls unlock if scan returns true and stay
	 * locked if it returns false. Exceptions are left to the catch in startOrStop.
	 */
	private void startOrder() throws Exception {
		logger.info("\u754c\u9762 \u542f\u52a8\u6587\u4ef6\u5355\uff08\u626b\u5355\uff09");
		theFileExists();
		lockInDoc(true);
		isScanning = true;
		// 文件单（扫单）
		boolean isFinished = setModel.scan(param);
		isScanning = false;
		
		logger.info("\u6587\u4ef6\u5355\uff08\u626b\u5355\uff09\u5df2\u5f00\u59cb");
		lockInDoc(!isFinished);
	}

	/***
	 * 判断请求和回报目录是否存在
	 */
	private void theFileExists() {
		// Missing request or response folders are logged and created rather than failing the
		// start; a null folder string throws from new File and reaches the catch in startOrStop.
		String entrustDir = param.getEntrustDir();
		String resDir = param.getResponseDir();
		
		File entrustFile = new File(entrustDir);
		File resFile = new File(resDir);
		boolean isExistsEntru = entrustFile.exists();
		boolean isExistsRes = resFile.exists();
		
		if (!isExistsEntru) { logger.error("\u8bf7\u6c42\u6587\u4ef6\u76ee\u5f55\u4e0d\u5b58\u5728\uff01"); entrustFile.mkdirs();}
		if (!isExistsRes) {logger.error("\u56de\u62a5\u6587\u4ef6\u76ee\u5f55\u4e0d\u5b58\u5728\uff01"); resFile.mkdirs();}
	}
	
	// 操作结果表
	private void createDocTable() {
		// TableUtils统一绑定value
		TableUtils.initValueFactory(tableDoc);
		// An empty label replaces the default placeholder text shown when there are no records.
		tableDoc.setPlaceholder(new Label());
		/** 设置数据源 */
		tableDoc.setItems(docScanAndOrderRecordModel.getList());
		// startTime is placed in the sort order as descending, so the newest records come first.
		startTime.setSortType(TableColumn.SortType.DESCENDING);
		tableDoc.getSortOrder().add(startTime);
	}
	
	// ===================下载文件单模板=================
	@FXML
	private void download() {
		// Copies the bundled template archive out through ExcelUtils.saveFile; an MException is
		// logged without a stack trace, and any other exception with one.
		InputStream fis = this.getClass().getClassLoader().getResourceAsStream("help/file_order_template.rar");
		try {

			ExcelUtils.saveFile(fis, "\u4ea4\u6613\u5927\u5e08\u6587\u4ef6\u5355\u6750\u6599\u5305.rar");

		} catch (MException e) {

			logger.error("\u53d6\u6d88\u4e0b\u8f7d");
		} catch (Exception e) {

			logger.error(e,e);
		}
	}
}
