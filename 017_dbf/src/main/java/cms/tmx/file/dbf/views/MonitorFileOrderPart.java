/*
 * Runs the monitor mode of DBF file orders. The user picks a request folder, a response folder, a
 * single- or multi-file response mode and a fixed-time or interval export. The controls are bound
 * both ways to the injected DocOrderParamSet, and listeners on that object save chosen folders
 * into a per-user, per-post properties file. The chosen folders are published into eCore under the
 * dbf.monitor.*.req.folder keys; the record folder is always the "record" child of the request
 * folder's parent. Start checks the time, prepares folders and DBF files, locks the controls,
 * starts setModel and sends DBF_BEGIN; stop, a trade lock or STOP_FILE_MONITOR reverse this.
 */
package cms.tmx.file.dbf.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MProps;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.file.dbf.entity.DocOrderParamSet;
import cms.tmx.file.dbf.entity.DocScanAndOrderRecord;
import cms.tmx.file.dbf.entity.FileInfo;
import cms.tmx.file.dbf.model.DocOrderParamSetModel;
import cms.tmx.file.dbf.model.DocScanAndOrderRecordModel;
import cms.tmx.file.dbf.utils.FileHander;
import cms.tmx.file.order.utils.RegexUtils;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.manage.models.LockModel;
import cms.tmx.notification.MessagePromptTabContent;
import cms.tmx.utils.DateTimeUtils;

import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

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
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.DirectoryChooser;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

public class MonitorFileOrderPart extends MxPart {
    @FXML
    private ComboBox<String> cmbRequestDir;
    @FXML
    private Button btnEntrustDir;
    @FXML
    private ComboBox<String> cmbResponseDir;
    @FXML
    private Button btnResDir;
    @FXML
    private RadioButton rdoResSingleFile;
    @FXML
    private RadioButton rdoResMultiFile;
    @FXML
    private CheckBox cboxContentMoney;
    @FXML
    private CheckBox cboxContentPosition;
    @FXML
    private CheckBox cboxContentEntrust;
    @FXML
    private CheckBox cboxContentDeal;
    @FXML
    private Button btnStartOrStop;
    @FXML
    private RadioButton rdoSetTime;
    @FXML
    private RadioButton rdoAutoTime;
    @FXML
    private TextField txtTime;
    @FXML
    private Spinner<Integer> spnSecond;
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
    @FXML
    private Label lbTimeErr;
    /**
     * Groups the two response-mode radios so exactly one is selected; only rdoResSingleFile is
     * bound, so single-file maps to responseModel true and multi-file to false.
     */
    private final ToggleGroup resGroup = new ToggleGroup();
    /**
     * Groups the fixed-time and interval radios; only rdoSetTime is bound, so fixed-time mode is
     * timeModel true.
     */
    private final ToggleGroup expGroup = new ToggleGroup();
    @Inject
    private DocOrderParamSet param;
    @Inject
    private DocOrderParamSetModel setModel;
    @Inject
    private MxAlert alert;
    @Inject
    private DocScanAndOrderRecordModel docScanAndOrderRecordModel;
    @Inject @Named(MxDict.CORE_EVENT)
    private MEvent eCore;
    @Inject @Named("base.path")
    private String pathBase;
    @Inject private IBaseApi iba;
    @Inject private LockModel lockModel;

    /**
     * Holds the saved folder lists and last chosen folders; filled by loadProps and updated by the
     * param listeners.
     */
    private MProps props = new MProps();
    /**
     * Set by loadProps when the properties file had to be created, so that initValue uses default
     * folders instead of saved ones.
     */
    private boolean isNew = false;

    @Inject private MObjFactory of;
    /** the part's own context: the prompt tab takes its window (Scene, Stage) from it */
    @Inject private IEclipseContext ctx;
    @Inject private FileHander fileHander;
    /**
     * 监听模式下 是否选择了xx内容
     */
    public static final int UNSELECTED = 0;
    public static final int SELECTED = 1;
    public static final int ATUOSELECTED = 2;
    /**
     * Default export time written into txtTime, and through the binding into param.time, by
     * initControls.
     */
    public static final String defTime = "15:00:00";
    public static final String defSecond = "30";
    private IntSpinnerCtrl ctrlSecond = new IntSpinnerCtrl(true, 9, 1);

    /**
     * Registered in initListenner. The combo box focus and value listeners check folders and
     * publish them into eCore, while the param listeners save them into props.
     */
    private ChangeListener<Boolean> requestDirFocused = (ob, old, now)->onEntrustDirFocused(now);
    private ChangeListener<String> requestDirChange = (ob, old, now)->onReqDirChange(ob, old, now);
    private ChangeListener<Boolean> responseDirFocused = (ob, old, now)->onResponseDirFocused(now);
    private ChangeListener<String> responseDirChange = (ob, old, now)->onResDirChange(ob, old, now);
    private ChangeListener<String> paramEntruDirListener = (ob, old, now)->onParamEntruDirChange(now);
    private ChangeListener<String> paramResDirListener = (ob, old, now)->onParamResDirChange(now);
    private ChangeListener<Boolean> paramResponseModelListener = (ob, old, now)->onParamResponseModelChange(now);
    private ChangeListener<Boolean> lockListener = (ob, old, now)->isLocked(now);

    @FXML
    public void initialize(){
        try {
            // Must run first: it fills props and sets isNew, which initValue and readSetConf read.
            loadProps();
        } catch (IOException e) {
            // On failure the error is only logged and setup goes on with whatever props holds.
            logger.error("加载监听模式配置失败", e);
        }
        initListenner();
        // Runs after initListenner, so when binding copies param values into the controls those
        // copies already pass through the listeners.
        initBind();
        initControls();
        initValue();
        createDocTable();

        docScanAndOrderRecordModel.setWorkMode("dbf.monitor.work.mode");
        // Publishes the initial response mode ("monofile" for single file) before any change;
        // onParamResponseModelChange keeps it current afterwards.
        this.eCore.put("dbf.monitor.response.model", param.isResponseModel()?"monofile":"multifile");

        // The prompt tab content is built inside this part's context, so it takes its window from
        // it.
        MessagePromptTabContent content = ContextInjectionFactory.make(MessagePromptTabContent.class, ctx);
        tabAlert.setContent(content.getContent());

        // A STOP_FILE_MONITOR event stops a running monitor through stop(), which moves the work
        // onto the FX thread.
        es.subscribe(MxTopic.STOP_FILE_MONITOR, event -> stop());
    }

    @PreDestroy
    public void destroy() {
    }

    public void loadProps() throws IOException {
        // Resolves to <base>/data/<userId>/<postId>_DbfMonitorFile.properties; for user u1 and
        // post 7 that is <base>/data/u1/7_DbfMonitorFile.properties.
        Path dataPath = Paths.get(pathBase+ File.separator+"data"+File.separator+eCore.getStr(MxDict.USER_ID),iba.getPostId()+"_DbfMonitorFile.properties");
        //如果文件夹不存在,新建立文件夹
        File file = dataPath.toFile();
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            // Creates the per-user data folder first, since createNewFile fails when its parent is
            // missing.
            parentFile.mkdirs();
        }
        if (!file.exists()) {
            // Creates an empty properties file and marks this as a first opening, so initValue
            // installs defaults.
            new File(pathBase+ File.separator+"data"+File.separator+eCore.getStr(MxDict.USER_ID),
                    iba.getPostId()+"_DbfMonitorFile.properties").createNewFile();
            isNew = true;
            logger.info("props file is not exists, create props file:"+file);
        }
        props.load(file);
        logger.info("loading props file:"+file);
    }


    private void initBind(){
        cmbRequestDir.valueProperty().bindBidirectional(param.entrustDirProperty());
        cmbResponseDir.valueProperty().bindBidirectional(param.responseDirProperty());
        rdoResSingleFile.selectedProperty().bindBidirectional(param.responseModelProperty());
        rdoSetTime.selectedProperty().bindBidirectional(param.timeModelProperty());
        txtTime.textProperty().bindBidirectional(param.timeProperty());
        MxBindings.bindSI(spnSecond.getEditor().textProperty(), param.secondProperty());
    }

    private void initControls(){
        ctrlSecond.ctrl(spnSecond);
        // Set after binding, so param.time becomes "15:00:00" and param.second gets "30" through
        // the spinner editor text.
        txtTime.setText(defTime);
        spnSecond.getEditor().setText(defSecond);
        // On focus loss the entered time is checked against RegexUtils.isTIME.
        txtTime.focusedProperty().addListener((ob, old, now)->timeLoseFocus(now));
    }

    /**
     * Returns true only when called with false (no focus) and the text matches the time pattern;
     * startOrder calls it with false to check regardless of focus.
     */
    private boolean timeLoseFocus(Boolean flag){
        boolean isTime = false;
        if(!flag){
            String time = txtTime.getText();
            isTime = RegexUtils.isTIME(time);
        }
        return isTime;
    }

    private void initListenner(){
        //请求文件目录listenner
        cmbRequestDir.focusedProperty().addListener(requestDirFocused);
        // Both the selected value and the typed editor text go to the same handler, which ignores
        // changes while the combo box has focus; typed text is therefore handled when focus
        // leaves.
        cmbRequestDir.valueProperty().addListener(requestDirChange);
        cmbRequestDir.getEditor().textProperty().addListener(requestDirChange);

        //回报文件目录listenner
        cmbResponseDir.focusedProperty().addListener(responseDirFocused);
        cmbResponseDir.valueProperty().addListener(responseDirChange);
        cmbResponseDir.getEditor().textProperty().addListener(responseDirChange);

        //监听模式(监听回报模式或者多回报模式)
        param.responseModelProperty().addListener(paramResponseModelListener);

        //监听请求文件目录
        param.entrustDirProperty().addListener(paramEntruDirListener);

        //监听回报文件目录
        param.responseDirProperty().addListener(paramResDirListener);

        //监听交易锁定事件
        lockModel.isLockedProperty().addListener(lockListener);
    }

    /**
     * On a trade lock a running monitor is stopped; a failure is only logged and shown to no one.
     */
    private void isLocked(Boolean locked){
        if(locked){
            try {
                logger.info("交易锁定，文件单停止...");
                stopOrder();
            } catch (Exception e) {
                logger.error("交易锁定，文件单停止失败："+e.getMessage());
            }
        }
    }

    /**
     * 收到 stop_file_monitor 事件时停止文件单
     */
    private void  stop(){
        // Deferred to the FX application thread because stopOrder changes button text and control
        // state.
        Platform.runLater(()->{
            try {
                logger.info("盘后关闭文件单。。。");
                stopOrder();

                //日志
                MEvent event = new MEvent();
                event.setDesc("盘后自动关闭正在进行的文件单(监听模式)");
                // Records the automatic after-hours stop in the message log.
                es.postEvent(MxTopic.MESSAGE_LOG, event);

            } catch (Exception e) {
                logger.error("stopOrder:",e);
            }
        });
    }

    private void onParamResponseModelChange(Boolean now){
        logger.info("switch 回报文件的模式 to:"+param.isResponseModel());
        // Republishes the response mode whenever the bound radio changes it: true gives
        // "monofile", false "multifile".
        this.eCore.remove("dbf.monitor.response.model");
        this.eCore.put("dbf.monitor.response.model", param.isResponseModel()?"monofile":"multifile");
    }

    private void onParamResDirChange(String dir){
        //当添加新的目录的时候，监听在props保存
        boolean isContains = this.cmbResponseDir.getItems().contains(dir);
        // A folder not yet in the list is appended to the saved list with a "|" separator; saved
        // "D:\a|" plus "D:\b" becomes "D:\a|D:\b|".
        if(!isContains){
            props.setValue("response.saved.dirs",props.get("response.saved.dirs")+dir+"|");
            cmbResponseDir.getItems().add(dir);
        }
        // Always remembers the last chosen folder; readSetConf selects it on the next opening.
        props.setValue("response.saved.dir",dir);
    }

    private void onParamEntruDirChange(String dir){
        //当添加新的目录的时候，监听在props保存
        boolean isContains = this.cmbRequestDir.getItems().contains(dir);
        if(!isContains){
            cmbRequestDir.getItems().add(dir);
            props.setValue("request.saved.dirs",props.get("request.saved.dirs")+dir+"|");
        }
        // Same saving rule as the response folder, under the request keys.
        props.setValue("request.saved.dir",dir);
    }

    /**
     * 当下拉框中的回报目录改变时，记录回报目录，目录不存在则创建
     * @param ob
     * @param old
     * @param folder
     */
    private void onResDirChange(ObservableValue<? extends String> ob, String old, String folder){
        boolean isFocused = cmbResponseDir.isFocused();
        // Skipped while the combo box has focus, so typing does not create a folder per keystroke;
        // blank text is ignored.
        if(!isFocused && !"".equals(folder.trim())){
            this.eCore.remove("dbf.monitor.res.req.folder");
            this.eCore.put("dbf.monitor.res.req.folder", folder);
            File resFile = new File(folder);
            //如果没有原本的目录，就创建
            if(!resFile.exists()){
                // A missing response folder is created at once with all its parents.
                resFile.mkdirs();
            }
        }
    }

    /**
     * 当下拉框中的请求目录改变时，记录请求目录，并更新回报目录和record目录
     * 如果和扫单模式的目录相同，就报错并恢复原来的目录
     *
     * @param ob
     * @param old
     * @param folder
     */
    private void onReqDirChange(ObservableValue<? extends String> ob, String old, String folder){
        boolean isFocused = cmbRequestDir.isFocused();

        // Skipped while focused or blank, as for the response folder.
        if(!isFocused && !"".equals(folder.trim())){
            String scanReqPath = this.eCore.getStr("dbf.scan.req.req.folder");
            String scanRecPath = this.eCore.getStr("dbf.scan.rec.req.folder");
            String scanResPath = this.eCore.getStr("dbf.scan.res.req.folder");
            logger.info("监听模式下 请求文件路径更改：请求文件路径——folder:"+folder+", scanReqPath:"+ scanReqPath +
                    ", scanRecPath:"+scanRecPath+", scanResPath:"+scanResPath);
            //请求文件路径
            if(!folder.equals(scanReqPath) && !folder.equals(scanRecPath) && !folder.equals(scanResPath)){
                //路径没有碰撞
                File reqFile = new File(folder);
                this.eCore.remove("dbf.monitor.req.req.folder");
                this.eCore.put("dbf.monitor.req.req.folder", reqFile.getPath());

                //当请求目录不存在的时候，就创建此目录
                if(!reqFile.exists()){
                    reqFile.mkdirs();
                }
                //记录父目录的路径
                String parentPath = reqFile.getParent();
                //记录一下点击修改的目录,需要用此来修改record目录
                onRequestDirChange(parentPath);

                //创建record目录
                createCopyDir(parentPath);
            }else{
                logger.error("文件单(监听模式)和文件单(扫单模式)下的请求目录不能相同，请重新设置！");
                Platform.runLater(()->this.alert.alert(Alert.AlertType.ERROR, "文件单(监听模式)和文件单(扫单模式)下设置的目录不能相同，请重新设置！"));
                // Restores the previous folder; this change fires the handler again with the old
                // value, which then passes the check.
                cmbRequestDir.setValue(old);
            }
        }
    }

    /**
     *  当回报目录改变的时候，
     *  回报目录记录在eCore中
     * @param isFocused 焦点是否在 文本框中
     */
    private void onResponseDirFocused(boolean isFocused){
        // Publishes the response folder when focus leaves, without creating it; creation happens
        // in onResDirChange.
        if(isFocused){
            return;
        }

        final String newPath = cmbResponseDir.getValue();
        this.eCore.remove("dbf.monitor.res.req.folder");
        this.eCore.put("dbf.monitor.res.req.folder", newPath);

    }

    /**
     *  当请求目录改变的时候，
     *  请求目录记录在eCore中, 是目录时更新回报目录和record目录
     * @param isFocused 焦点是否在 文本框中
     */
    private void onEntrustDirFocused(boolean isFocused){
        if(isFocused){
            return;
        }

        final String newPath = cmbRequestDir.getValue();
        this.eCore.remove("dbf.monitor.req.req.folder");
        this.eCore.put("dbf.monitor.req.req.folder", newPath);

        File file = new File(newPath);
        // Response and record folders are derived only when the request path is already a
        // directory; a new path is created by onReqDirChange when the value commits.
        if(file.isDirectory()){
            onRequestDirChange(file.getParent());
            createCopyDir(file.getParent());
        }
    }

    /**
     * Does nothing for a null or empty parent, which is what File.getParent gives for a bare
     * folder name.
     */
    private void createCopyDir(String newPath){
        if(newPath==null || "".equals(newPath)){
            return;
        }
        // Joined with a backslash and created with mkdir, so the parent must already exist; the
        // record folder is then published into eCore.
        File recFile = new File(newPath+"\\record");
        if(!recFile.exists()){
            recFile.mkdir();
        }
        logger.info("扫单 新的工作文件路径——"+recFile.getPath());
        this.eCore.remove("dbf.monitor.rec.req.folder");
        this.eCore.put("dbf.monitor.rec.req.folder", recFile.getPath());

    }

    /**
     * 初始化控件和目录配置
     * 第一次打开时使用默认目录，否则读取保存的配置
     */
    private void initValue(){

        rdoResSingleFile.setToggleGroup(resGroup);
        rdoResMultiFile.setToggleGroup(resGroup);

        rdoSetTime.setToggleGroup(expGroup);
        rdoAutoTime.setToggleGroup(expGroup);

        // New openings start in fixed-time mode at 15:00:00.
        rdoSetTime.setSelected(true);
        txtTime.setText("15:00:00");

        if(isNew){
            // Defaults sit under <base>/users/<userId>/<postId>\dbfOrder\monitor with request,
            // response and record children, so the record default matches the rule used by
            // createCopyDir.
            String requestPath = pathBase+File.separator
                    +"users"+File.separator+eCore.getStr(MxDict.USER_ID)+File.separator+iba.getPostId()+"\\"+"dbfOrder\\monitor\\request";
            String responsePath = pathBase+File.separator
                    +"users"+File.separator+eCore.getStr(MxDict.USER_ID)+File.separator+iba.getPostId()+"\\"+"dbfOrder\\monitor\\response";
            String recordPath = pathBase+File.separator
                    +"users"+File.separator+eCore.getStr(MxDict.USER_ID)+File.separator+iba.getPostId()+"\\"+"dbfOrder\\monitor\\record";
            this.eCore.put("dbf.monitor.req.req.folder", requestPath);
            this.eCore.put("dbf.monitor.res.req.folder", responsePath);
            this.eCore.put("dbf.monitor.rec.req.folder", recordPath);

            logger.info("第一次打开当前part monitorpart");
            cmbRequestDir.getItems().add(requestPath);
            cmbResponseDir.getItems().add(responsePath);

            // The response folder is set before the request folder, so when the request handler
            // runs the response combo already has a value and onRequestDirChange does not create a
            // second one.
            cmbResponseDir.setValue(responsePath);
            cmbRequestDir.setValue(requestPath);

            // Creates all three default folders even if the listeners already made some of them.
            createDefaultDir(requestPath,responsePath,recordPath);
        }else {
            readSetConf();
        }

    }

    /**
     * Restores both combo lists from the saved "|" lists, selects the last chosen folders and
     * publishes them into eCore; selecting fires the value listeners and, through binding, updates
     * param.
     */
    private void readSetConf(){
        //读取回报文件配置
        ObservableList<String> resDirList = FxUtils.newList();
        resDirList.addAll(props.getValues("response.saved.dirs"));
        String resSavedDir = props.get("response.saved.dir");

        this.cmbResponseDir.setItems(resDirList);
        this.cmbResponseDir.getSelectionModel().select(resSavedDir);

        //读取请求文件配置
        ObservableList<String> reqDirList = FxUtils.newList();
        reqDirList.addAll(props.getValues("request.saved.dirs"));
        String reqSavedDir = props.get("request.saved.dir");

        this.cmbRequestDir.setItems(reqDirList);
        this.cmbRequestDir.getSelectionModel().select(reqSavedDir);

        this.eCore.put("dbf.monitor.req.req.folder", reqSavedDir);
        this.eCore.put("dbf.monitor.res.req.folder", resSavedDir);

        File reqFile = new File(reqSavedDir);
        //创建record目录
        createCopyDir(reqFile.getParent());
    }


    /**
     * Creates each missing default folder with its parents.
     */
    private void createDefaultDir(String requestPath, String responsePath, String recordPath){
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

    /**
     *  回报目录未设置时，在父目录下创建response目录作为回报目录
     * @param newPath
     */
    private void onRequestDirChange(String newPath){
        if(newPath==null || "".equals(newPath)){
            return;
        }

        String resDir = cmbResponseDir.getValue();
        if(resDir==null || "".equals(resDir)){
            // Created with mkdir under the request folder's parent, then added to the list,
            // selected and published.
            File resFile = new File(newPath+"\\response");
            if(!resFile.exists()){
                resFile.mkdir();
            }
            logger.info("扫单 保存新的回报目录"+newPath);
            cmbResponseDir.getItems().add(resFile.getPath());
            cmbResponseDir.setValue(resFile.getPath());

            this.eCore.remove("dbf.monitor.res.req.folder");
            this.eCore.put("dbf.monitor.res.req.folder", resFile.getPath());

        }
    }

    /**
     * 选择请求文件目录
     */
    @FXML
    public void onEntrustDirChange(){
        DirectoryChooser dirChooser = new DirectoryChooser();
        // The chooser opens at the current request folder only when that folder exists.
        String selected = cmbRequestDir.getSelectionModel().getSelectedItem();
        if(selected != null && !selected.isEmpty()) {
            File file = new File(selected);
            if(file.exists()){
                dirChooser.setInitialDirectory(file);
            }
        }

        File file = dirChooser.showDialog(this.stage);
        // Nothing changes when the dialog is cancelled.
        if(file==null)return;

        final String path = file.getPath();
        final String parentPath = file.getParent();

        if(!cmbRequestDir.getItems().contains(path)){
            cmbRequestDir.getItems().add(path);
        }
        // Selecting updates param through the binding and runs the value listeners; the parent
        // then drives the response and record folders.
        cmbRequestDir.getSelectionModel().select(path);

        //记录一下点击修改的目录,需要用此来修改record目录
        onRequestDirChange(parentPath);

        //创建record目录
        createCopyDir(parentPath);
    }

    /**
     * 选择回报文件目录
     */
    @FXML
    public void onResDirChange(){
        DirectoryChooser dirChooser = new DirectoryChooser();
        String selected = cmbResponseDir.getSelectionModel().getSelectedItem();
        if(selected != null && !selected.isEmpty()) {
            File file = new File(selected);
            if(file.exists()){
                dirChooser.setInitialDirectory(file);
            }
        }

        File file = dirChooser.showDialog(this.stage);
        if(file==null)return;

        final String path = file.getPath();
        logger.error("监听 设置回报目录为["+path+"]");
        // A newly chosen folder is added once, then selected and published directly into eCore.
        if(!cmbResponseDir.getItems().contains(path)){
            cmbResponseDir.getItems().add(path);
        }
        cmbResponseDir.getSelectionModel().select(path);

        this.eCore.remove("dbf.monitor.res.req.folder");
        this.eCore.put("dbf.monitor.res.req.folder", path);
    }

    /**
     * 开始&停止
     */
    @FXML
    public void startOrStop(){
        // Toggles on param.started; any failure is logged and shown in an error alert, and the
        // state stays as the failing method left it.
        boolean isStarted = param.isStarted();
        if(isStarted){
            try {
                logger.info("文件单 主动停止。。。");
                stopOrder();
            } catch (Exception e) {
                logger.error("停止失败：",e);
                this.alert.alert(Alert.AlertType.ERROR, "停止失败："+e.getMessage());
            }
        }else{
            try {
                startOrder();
            }catch (Exception e){
                logger.error("启动失败：",e);
                this.alert.alert(Alert.AlertType.ERROR, "启动失败："+e.getMessage());
            }
        }
    }

    private void startOrder() throws Exception{
        logger.info("界面 启动文件单");

        // In fixed-time mode an invalid time shows the error label by opacity and aborts before
        // anything changes.
        if(param.isTimeModel()){
            if(!timeLoseFocus(false)){
                lbTimeErr.setOpacity(1.0);
                return;
            }
        }
        lbTimeErr.setOpacity(0.0);

        //检查文件是否存在,不存在会自动创建
        if(!theFileExists()){
            return;
        }


        // The shared flag and the control lock are set before starting, and both are reset if
        // starting or sending the event throws, so the UI is not left locked.
        FileHander.getHasSub().set(true);
        lockInDoc(true);
        try {
        setModel.start(param);
        setSubscribe(true);

        //发送 dbf.begin 事件，1为定时导出，2为自动间隔导出
        MEvent event = new MEvent();
        event.put("export_type", param.isTimeModel()?1:2);
        event.put("set_time",param.getTime());
        event.put("auto_interval", param.getSecond());
        es.sendEvent(MxTopic.DBF_BEGIN, event);
        } catch (Exception e) {
            FileHander.getHasSub().set(false);
            lockInDoc(false);
            throw e;
        }

        // Marked started and relabelled only after setModel.start and the event both succeed.
        param.setStarted(true);
        btnStartOrStop.setText("停止");
        logger.info("文件单已开始");
    }

    private void setSubscribe(boolean status){
        logger.info("监听， 启动用户订阅, status:"+status);
    }

    /**
     * Disables the folder and timing controls while running, so the folders cannot change under an
     * active monitor.
     */
    private void lockInDoc(boolean isLock){
        btnEntrustDir.setDisable(isLock);
        btnResDir.setDisable(isLock);
        rdoResSingleFile.setDisable(isLock);
        rdoResMultiFile.setDisable(isLock);
        cmbRequestDir.setDisable(isLock);
        cmbResponseDir.setDisable(isLock);
        rdoSetTime.setDisable(isLock);
        rdoAutoTime.setDisable(isLock);
        spnSecond.setDisable(isLock);
        txtTime.setDisable(isLock);
    }

    private void stopOrder() throws Exception{
        logger.info("界面 关闭文件单");
        // The started flag and label change first, so the UI shows stopped even if setModel.stop
        // later throws.
        param.setStarted(false);
        btnStartOrStop.setText("开始");

        MEvent event = new MEvent();
        // An export_type of 0 in DBF_BEGIN is the stop signal, unlike 1 or 2 on start.
        event.put("export_type", 0);
        es.sendEvent(MxTopic.DBF_BEGIN, event);

        // Controls are unlocked before setModel.stop, so they are usable even if that call fails.
        lockInDoc(false);
        setSubscribe(false);
        setModel.stop();
        logger.info("文件单已停止");
    }

    /**
     * 检查请求路径和回报路径下的文件是否存在
     * 如果没有，就创建dbf文件
     * Returns false when the first-start backup of order.dbf failed, true otherwise.
     */
    private boolean theFileExists(){
        // Request and response folders come from param, which the combo boxes are bound to; the
        // record folder comes from eCore.
        String entrustDir = param.getEntrustDir();
        String resDir = param.getResponseDir();

        //record目录
        String recReqFolder = eCore.getStr("dbf.monitor.rec.req.folder");

        File entrustFile = new File(entrustDir);
        File resFile = new File(resDir);
        final boolean isExistsEntru = entrustFile.exists();
        final boolean isExistsRes = resFile.exists();
        if(!isExistsEntru){
            logger.error("请求文件目录不存在！");
            entrustFile.mkdirs();
        }
        if(!isExistsRes){
            logger.error("回报文件目录不存在！");
            resFile.mkdirs();
        }

        // The backup keeps a timestamped name, for example record\order<stamp>.dbf, so earlier
        // backups are not overwritten.
        File dstFile = new File(recReqFolder+File.separator+"order"+DateTimeUtils.getTimeStampFileName()+".dbf");
        File reqFile = new File(entrustFile.getAbsolutePath(), "order.dbf");


        //第一次启动时，把上次的order.dbf备份到record目录
        if(fileHander.isFirstStart() && reqFile.exists()){
            try {
                Files.move(reqFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING).toString();
            } catch (Exception e) {
                String msg = "备份"+ reqFile +"失败，请检查文件是否被占用";
                logger.error(msg, e);
                this.alert.alert(Alert.AlertType.ERROR, msg+e);
                return false;
            }
        }

        fileHander.setFirstStart(false);

        // Each DBF file is created only when absent; existing files are kept.
        createFile(entrustFile.getAbsolutePath(),"order.dbf");

        createFile(resFile.getAbsolutePath(),"orderstatus.dbf");

        createFile(resFile.getAbsolutePath(),"deal.dbf");
        return true;
    }



    /**
     * Writes an empty DBF with the field names, types and lengths that FileInfo lists for this
     * file name, using GB2312 text; a name with no field list, or an existing file, is left as is.
     */
    private void createFile(String resFolder,String fileName){

        File file = new File(resFolder,fileName);
        List<FileInfo.FiledInfo> filedInfos = FileInfo.getFileds(fileName);
        if(!file.exists() && filedInfos != null) {
            DBFField[] fields = new DBFField[filedInfos.size()];
            for (int i = 0; i < filedInfos.size(); i++) {
                fields[i] = new DBFField();
                fields[i].setName(filedInfos.get(i).getFiledName());
                fields[i].setType(filedInfos.get(i).getFiledType());
                fields[i].setLength(filedInfos.get(i).getFiledLength());
            }

            DBFWriter writer = new DBFWriter(file);
            writer.setCharactersetName("GB2312");
            writer.setFields(fields);
            writer.close();
        }
    }



    private void createDocTable(){
        TableUtils.initValueFactory(tableDoc);
        tableDoc.setPlaceholder(new Label());
        tableDoc.setItems(docScanAndOrderRecordModel.getList());
        // The record table is sorted by start time, newest first.
        startTime.setSortType(TableColumn.SortType.DESCENDING);

        tableDoc.getSortOrder().add(startTime);
    }

}
