/*
 * Builds the top bar of the main window. It loads its FXML content into the injected HBox, routes
 * close, maximise and minimise through the scene wrapper, and mirrors the wrapper's maximised
 * state onto the maximise button. Most menu handlers only build an MEvent and hand it to the event
 * service, either with a "MethodName" for dialogs or with a part id for navigation. Theme changes
 * restyle the main window root and the other windows of the user's initial perspective, and store
 * the choice in the user props. The search field is filled from the "user_func_list" JSON in the
 * core event, and picking an entry navigates to that function's part.
 */
package cms.tmx.app.parts;

import cms.tmx.app.func.SearchConverter;
import cms.tmx.app.func.SearchSuggest;
import cms.tmx.app.func.SearchSuggestion;
import cms.tmx.app.models.MSceneWrapper;
import cms.tmx.app.models.MWindowImp;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxWebDialog;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MProps;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.awt.AWTException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class TopPart extends MxPart {
	

	private static final Logger logger = LogManager.getLogger(TopPart.class);

	@FXML
	private Button btnMax;
	
	@FXML
	private MenuButton menuSet;

	@FXML
	private MenuItem itemUpdatePwd;


	@Inject
	private ECommandService ecs;
	
	@Inject
	private EModelService modelService;

	@Inject
	private MApplication app;
	
	@Inject
	private EHandlerService ehs;
	
	@Inject
	private MObjFactory of;
	
	@Inject
	private DialogFactory df;

	@Inject
	protected MEventService es;

	@Inject
	private MSceneWrapper sw;
	
	@Inject
	private MConfService cs;

	@FXML
	private HBox  trimTop;
	
	/**
	 * Toggled on btnMax so stylesheets can style the maximise button differently while the window
	 * is maximised.
	 */
	private final static PseudoClass pcMax = PseudoClass.getPseudoClass("max"); //$NON-NLS-1$
	
	@Inject
	private HBox box;
	
	@FXML
	private Button btnCustomPane;
	
	@Inject
	private static MWindow window;
	
	@FXML
	private TextField txtSearch;
	private Gson gson = new Gson();
	private SearchConverter secCvt = new SearchConverter();
	protected SearchSuggestion spCode = new SearchSuggestion();
	
	/**
	 * Keys are the function name, or the parent name plus a space plus the name for child
	 * functions; filled in initSearch.
	 */
	private Map<String,SearchSuggest> map = new HashMap<String,SearchSuggest>();
	
	/**
	 * User props loaded in init. updatSkin writes "app_theme" here and updateOthersWindow reads it
	 * back, so this must be set before any skin change.
	 */
	private MProps props;
	
	@Inject
	private Stage stage;
	
	@Inject
    @Named(MxDict.CORE_EVENT)
    private MEvent eCore;
	
	@Inject
	private EPartService ps;

	@PostConstruct
	public void init() {

		// An IOException is only logged, and the remaining setup still runs.
		try {
			loadFXML();
			resoreTable();
			HBox.setHgrow(content, Priority.ALWAYS);
			box.getChildren().add(content);
		} catch (IOException e) {
			logger.error(e,e);
		}
		
		sw.setMoveControl(content);
		
		// An InvalidationListener fires again only after the value is read. Calling get() inside
		// the listener keeps later max changes reaching the button.
		sw.controller.max.addListener( (InvalidationListener) ob -> {
			if (sw.controller.max.get()) {
				btnMax.pseudoClassStateChanged(pcMax, true);
			} else {
				btnMax.pseudoClassStateChanged(pcMax, false);
			}
		});
		// Loaded before updatSkin, which writes the resolved theme back into these props.
		props = cs.getUserProps();
		updatSkin(props.get("app_theme"));
		initClientType();
		// The custom pane button is visible and enabled only while the latest CHECK event reports
		// OK.
		es.subscribe(MxTopic.CHECK,event->{
			if(event.isOK()){
				btnCustomPane.setVisible(true);
				btnCustomPane.setDisable(false);
			}else{
				btnCustomPane.setVisible(false);
				btnCustomPane.setDisable(true);
			}
			
		});
		initSearch();
	}
	
	private void initClientType(){
		// Type 0 passes false, types 1 and 2 pass true, and any other value leaves trimTop
		// untouched.
		int type = eCore.getInt("client.type");
		if(type==0){
			FxUtils.makePC(trimTop,"pro" , false);
		}else if(1 == type || 2 == type){
			FxUtils.makePC(trimTop,"pro", true);
		}
	}

	@FXML
	public void initialize() {
		// 根据公共信息设置菜单状态
		initMenu();

	}
	
	/**
	 * 根据客户端类型确定菜单栏的状态
	 */
	private void initMenu(){
		
		int type = eCore.getInt("client.type");
		// 客户端类型为1时不显示修改密码菜单
		if(1 == type){
			menuSet.getItems().remove(itemUpdatePwd);
		}
	}

	@FXML
	private void updatePwd() {

		// The three dialog handlers differ only in the MethodName value put on the DIALOG_EVENT.
		MEvent event = new MEvent();
		String methodName = "updatePwd"; //$NON-NLS-1$
		event.put("MethodName", methodName); //$NON-NLS-1$
		es.sendEvent(MxDict.DIALOG_EVENT, event); //$NON-NLS-1$

	}
	
	@FXML
	private void version() {

		MEvent event = new MEvent();
		String methodName = "version"; //$NON-NLS-1$
		event.put("MethodName", methodName); //$NON-NLS-1$
		es.sendEvent(MxDict.DIALOG_EVENT, event); //$NON-NLS-1$

	}
	
	@FXML
	private void feedBack() {

		MEvent event = new MEvent();
		String methodName = "feedBack"; //$NON-NLS-1$
		event.put("MethodName", methodName); //$NON-NLS-1$
		es.sendEvent(MxDict.DIALOG_EVENT, event); //$NON-NLS-1$

	}
	
	@FXML
	private void useManual(){
		
		// getResourceAsStream returns null when the resource is missing. An MException from
		// saveFile is logged without a stack trace, while other failures are logged in full.
		InputStream fis = this.getClass().getClassLoader().getResourceAsStream("help/help.pdf"); //$NON-NLS-1$
		try {
			ExcelUtils.saveFile(fis, "交易大师全资产管理平台操作手册.pdf"); //$NON-NLS-1$
		} catch (MException e) {
			logger.error("取消下载"); //$NON-NLS-1$
		} catch (Exception e) {
			logger.error(e,e);
		}
	}


	@FXML
	private void onClose() {
		// Firing a close request instead of closing the stage directly lets the stage's
		// close-request handlers run and consume it.
		stage.fireEvent(new WindowEvent(this.stage, WindowEvent.WINDOW_CLOSE_REQUEST));
	}
	

	@FXML
	private void onMax() {
		sw.maximise();
	}

	@FXML
	private void onMin() {
		sw.minimise();
	}

	@FXML
	private void onSettings() {
		
		// The browser is disposed and SETTINGS_DIALOG_CLOSE is sent only after launch returns.
		SettingDialog sd = of.create(SettingDialog.class);
		sd.setUrl("/setting-global");
		MxWebDialog dialog = df.createWeb(sd, "用户设置", 680, 550);
		dialog.launch();
		dialog.disposeBrowser();
		es.sendEvent(MxDict.SETTINGS_DIALOG_CLOSE, null);
	}

	@FXML
	private void lockSystem() {

		es.postEvent(MxTopic.MANUAL_LOCK_SYSTEM, null);

	}

	@FXML
	private void defaultTemp() throws AWTException {

		// An undefined restore command makes this a silent no-op.
		Command command = ecs.getCommand("cms.tmx.app.cmd.restoreper");
		if (!command.isDefined()) {
			return;
		}
		ParameterizedCommand pc = new ParameterizedCommand(command, null);
		ehs.executeHandler(pc);
	}
	
	@FXML
	private void addCustomPane(){
		
		String id = "cms.tmx.metrics.part.CustomPane";
		MPart findPart = ps.findPart(id);
		
		MEvent event = new MEvent();
		event.putStr(MxDict.PART_NAME, "自定义面板");
		event.putStr("id", id);
		
		// The event is built first but sent only when the part exists. A part not yet rendered is
		// opened with UI_NAVIGATE, and a rendered one with the multi-open topic.
		if(findPart == null){
			return;
		}
		
		if(!findPart.isToBeRendered()){
			es.sendEvent(MxTopic.UI_NAVIGATE, event);
		}else{
			es.sendEvent(MxTopic.UI_NAVIGATE_MULTI_OPEN_CUSTOM, event);
		}
		
	}
	
	// 切换皮肤
	@FXML
	private void updateWhiteSkin(){
		
		// Applies the CSS class locally, stores the short name "white" as "web-theme" in the core
		// event, and posts the same name on CHANGE_STYLE.
		updatSkin("white-theme");
		MEvent mEvent = new MEvent();
		mEvent.setObj("white");
		eCore.put("web-theme", "white");
		es.postEvent(MxTopic.CHANGE_STYLE, mEvent);
	}

	@FXML
	private void updateBlueSkin() {
		
		updatSkin("blue-theme");
		MEvent mEvent = new MEvent();
		mEvent.setObj("blue");
		eCore.put("web-theme", "blue");
		es.postEvent(MxTopic.CHANGE_STYLE, mEvent);
	}
	
	private void updatSkin(String theme){
		MWindowImp cast = MWindowImp.class.cast(window.getWidget());
		AnchorPane root = cast.getWrapper().getRoot();
		// Clearing drops the previous theme class, and any other class, before "root" and the new
		// theme are re-added. A null or empty theme resolves to "blue-theme" for both the CSS and
		// the saved prop.
		root.getStyleClass().clear();
		root.getStyleClass().add("root");
		root.getStyleClass().add(theme==null||theme.isEmpty()?"blue-theme":theme);
		props.setValue("app_theme", theme==null||theme.isEmpty()?"blue-theme":theme);
		// 遍历其它窗口
		updateOthersWindow();
	}
	
	private void updateOthersWindow(){
		// For example, user id "u1" and post id "p2" give "cms.tmx.per.init.u1.p2", and the first
		// matching perspective is used.
		String perId = "cms.tmx.per.init."+eCore.getStr(MxDict.USER_ID)+"."+eCore.getStr("post_id");
		MPerspective initPerUser = modelService.findElements(app, perId, MPerspective.class, null).get(0);
		List<MWindow> list = initPerUser.getWindows();
		for(MWindow mWindow:list){
			// The main window is skipped because updatSkin has already styled its wrapper root.
			// The other windows are styled through getWidgetNode instead.
			if("cms.tmx.twin.main".equals(mWindow.getElementId())){
				continue;
			}
			if(mWindow.getWidget() instanceof MWindowImp){
				MWindowImp cast = MWindowImp.class.cast(mWindow.getWidget());
				Pane root = cast.getWidgetNode();
				root.getStyleClass().clear();
				root.getStyleClass().add("root");
				// Reads the theme that updatSkin has just stored, so the blue fallback also
				// applies here.
				root.getStyleClass().add(props.get("app_theme"));
			}

		}
	}
	
	private void initSearch(){
		txtSearch.setVisible(true);
		txtSearch.setDisable(false);
		String json = eCore.getStr("user_func_list");
		// TypeToken keeps the generic element type so Gson builds SearchSuggest objects rather
		// than maps.
		List<SearchSuggest> list = gson.fromJson(json, new TypeToken<List<SearchSuggest>>() {}.getType());
		for (SearchSuggest func:list) {
			// For example, parent "Trade" and name "Orders" give the key "Trade Orders", while an
			// entry with an empty parent is keyed by its name alone.
			if(func.getParentName().isEmpty()){
				map.put(func.getName(), func);
			}else{
				map.put(func.getParentName()+" "+func.getName(), func);
			}
		}
		spCode.clearSuggestions();
		spCode.addPossibleSuggestions(list);
		AutoCompletion<SearchSuggest> bindAutoCompletion = Search
				.bindAutoCompletion(txtSearch, spCode,secCvt);
		bindAutoCompletion.setBottom(true);
		// Acts only when txtSearch's user data holds a SearchSuggest, and otherwise returns
		// without navigating.
		bindAutoCompletion.changedProperty().addListener((ob, oldV, newV) -> {
			SearchSuggest suggest = null;
			Object obj = txtSearch.getUserData();
			if(obj instanceof SearchSuggest){
				suggest = SearchSuggest.class.cast(obj);
			}
			
			if(suggest == null){
				return;
			}
			MEvent event = new MEvent();
			event.put("id", suggest.getPartId());
			event.put("type", suggest.getType());
			// The part name is the parent name when there is one, otherwise the function's own
			// name.
			event.put(MxDict.PART_NAME, suggest.getParentName().isEmpty()? suggest.getName():suggest.getParentName());
			es.sendEvent(MxTopic.UI_NAVIGATE, event);
			if(!suggest.getControlId().isEmpty()){
				MPart findPart = ps.findPart(suggest.getControlId());
				if(findPart!=null){
					// Activation of the control part is queued with runLater, so it runs after the
					// current navigation handling finishes.
					Platform.runLater(()->{
						ps.activate(findPart);
					});
				}
			}
			

		});
		
	}

}
