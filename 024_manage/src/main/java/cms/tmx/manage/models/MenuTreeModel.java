/*
 * Builds and maintains a JavaFX navigation menu: for a module type, the functions whose parent is
 * "F00000" become collapsible panes, each holding a list of that function's children, and the
 * panes are cached per type in menuMap and shown in vBox. Clicking a child fetches its part
 * configuration and navigates to it, while the select property holds the current part identifier,
 * set both by clicks and by part-activation events, so that ColorCell listeners can mark the
 * matching row. The custom and collect panes are remembered in map when they are built, then
 * filled and updated on the FX thread from event-bus topics. checkModuleType loads allFunctions on
 * its first call, and getMenuByType only reads it, so checkModuleType must run first.
 */
package cms.tmx.manage.models;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.IUIService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FuncModule;
import cms.tmx.entity.factory.FuncFactory;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.SceneService;
import cms.tmx.rights.IRightService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.osgi.service.event.Event;

@Creatable
@Singleton
public class MenuTreeModel {
	
	/**
	 * Pairs each module group with an integer code; type 1, the HOME_PAGE code, is the type for
	 * which getMenuByType also fills the custom and collect panes.
	 */
	public enum ModuleType{
		HOME_PAGE(1), TRADE(2), NEWS(3), MARKET(4), MANAGEMENT(5),ANALYSIS(6);
		private int code;
		private ModuleType(int code) {
			this.code = code;
		}
		public int getCode() {
			return this.code;
		}
	}
	private static final Logger logger = LogManager.getLogger(MenuTreeModel.class);
	@Inject
	private MxAlert mAlert;

	@Inject
	private MEventService es;
	@Inject
	private IRightService irs;

	@Inject
	private IUIService ius;

	@Inject
	private SceneService service;
	@Inject
	private MObjFactory of;

	@Inject
	private FuncFactory factory;
	private int firstType = 0;
	private VBox chooiceBox;
	/**
	 * 地址树高度
	 */
	private double rowHeight = 30;
	/**
	 * 地址树二级列表
	 */
	private List<TitledPane> paneList = new LinkedList<>();
	/**
	 * 所有功能列表 包含自定义功能菜单
	 */
	private List<FuncModule> allFunctions = new LinkedList<>();

	/**
	 * 地址树列表容器
	 */
	private VBox vBox = new VBox();
	
	/**
	 * 收缩子菜单
	 */
	private final String SHRINK = "shrink";

	/**
	 * 部件标识
	 */
	private StringProperty select = new SimpleStringProperty("");
	/**
	 * 部件ID列表
	 */
	private List<String> partIdList;

	/**
	 * 每个paneId和对应的pane
	 */
	private  Map<String, TitledPane> map = new HashMap<>();
	
	/**
	 * 自定义菜单保存
	 */
	private Map<String,FuncModule> customMap = new HashMap<>();

	/**
	 * 每个类型对应菜单
	 */
	private Map<Integer, List<TitledPane>> menuMap = new HashMap<>();
	/**
	 * 自定义菜单id标志
	 */
	private static final String CUSTOM_PANE_ID = "310000";
	
	/**
	 * 我的收藏
	 */
	private static final String MY_COLLECT_MENU = "420000";
	/**
	 *  当前初始化类型
	 */
	private List<Integer> hisList = new LinkedList<>();
	@Inject
	private CustomPaneModel customModel;
	/**
	 * Runs after injection: the SHRINK handler collapses every level-one pane built so far and
	 * clears select, so no cell keeps its mark. partIdList is loaded here and is read later by
	 * activate.
	 */
	@PostConstruct
	public void init() {
		initVboxId();
		es.subscribe(SHRINK, event -> {
			paneList.forEach(item->{
				item.setExpanded(false);
				select.set("");
			});
		});
		// Custom-menu changes arrive as bus events whose "id" and PART_NAME entries name the
		// entry; the handlers expect the custom pane to have been built by getMenuByType.
		es.subscribe(MxTopic.ADD_CUSTOM_PANE, event -> addCustomPane(event));
		es.subscribe(MxTopic.DEL_CUSTOM_PANE, event -> delCustomPane(event));
		//我的收藏添加
		es.subscribe(MxTopic.ADD_COLLECT_PANE, event -> addCollectPane(event));
		//我的收藏删除
		es.subscribe(MxTopic.DEL_COLLECT_PANE, event -> delCollectPane(event));
		partIdList = irs.getPartIdList();
	}
	
	/**
	 * Reacts to E4 part activation: when the activated element is a part whose id is in
	 * partIdList, its identifier goes into select, which moves the mark in the menu to the
	 * matching row even when the part was opened some other way.
	 */
	@Inject
	@Optional
	private void activate(@UIEventTopic("org/eclipse/e4/ui/LifeCycle/activate") Event event) {
		Object element = event.getProperty("ChangedElement");
		if (element != null && (element instanceof MPart)) {
			MPart part = (MPart) element;
			if (partIdList.contains(part.getElementId())) {			
				select.set(irs.getPartIdentify(part.getElementId()));
			}
		}
	}


	private void initVboxId() {
		vBox.setId("functionVBox");
	}
	
	/**
	 * 判断类型树是否存在
	 * @param type
	 * @return
	 */
	public boolean checkModuleType(int type) {
		// Loads the user's function list only while the cached list is empty; later calls, and
		// getMenuByType, reuse it.
		if (allFunctions.isEmpty()) {
			allFunctions = irs.getUserFuncList();
		}
		// Level-one functions are those with parent "F00000" whose raw module type equals the type
		// as a decimal string, so type 2 matches raw "2". They are ordered by sort, and ties are
		// broken by the number after the id's first character: with equal sort, "F10" minus "F9"
		// gives 1, so F9 comes first. An id without digits after its first character throws
		// NumberFormatException.
		List<FuncModule> firstFlowFunctions = allFunctions.stream()
				.filter(func -> "F00000".equals(func.getParentId())).filter(func ->  Integer.toString(type).equals(func.getModuleType().getRaw()) )
				.sorted((o1, o2) -> o1.getSort() > o2.getSort() ? 1
						: o1.getSort() == o2.getSort() ? Integer.parseInt(o1.getId().substring(1))
								- Integer.parseInt(o2.getId().substring(1)) : -1)
				.collect(Collectors.toList());
		// The type counts as present when at least one level-one function matches.
		if (firstFlowFunctions.isEmpty()) {
			return false;
		}
		return true;
	}
	/**
	 * 获取某一类型菜单树
	 * @param type
	 */
	public void getMenuByType(int type) {		
		// Cached types only put their stored panes back into vBox; uncached types are built from
		// allFunctions. Any exception, including a failed id parse, is logged and shown as an
		// error alert.
		try {
			// Reusing the cached panes keeps their expanded state and the list bindings built
			// earlier.
			if(menuMap.get(type) !=null) {
				vBox.getChildren().clear();
				vBox.getChildren().addAll(menuMap.get(type));
				return;
			}else {
				// hisList gains the type once a pane has been built for it, and it decides whether
				// the box is cleared first.
				if(!hisList.contains(type)) {
					vBox.getChildren().clear();				
				}
				// Same filter and ordering as in checkModuleType.
				List<FuncModule> firstFlowFunctions = allFunctions.stream()
						.filter(func -> "F00000".equals(func.getParentId())).filter(func ->  Integer.toString(type).equals(func.getModuleType().getRaw()) )
						.sorted((o1, o2) -> o1.getSort() > o2.getSort() ? 1
								: o1.getSort() == o2.getSort() ? Integer.parseInt(o1.getId().substring(1))
										- Integer.parseInt(o2.getId().substring(1)) : -1)
						.collect(Collectors.toList());
				for (int i = 0;  i < firstFlowFunctions.size();  ++i) {
					// Added once per pane built, so a type with three level-one panes appears
					// three times.
					hisList.add(type);
					/*
					 * 一级菜单
					 */
					TitledPane levelOnePane = new TitledPane();
					levelOnePane.setText(firstFlowFunctions.get(i).toString());
					/*
					 * 二级菜单列表
					 */
					ListView<FuncModule> secondListView = new ListView<>();
					// ColorCell shows the function name and follows select to mark the current
					// part.
					secondListView.setCellFactory(view -> new ColorCell());

					// 二级菜单列表数据填充
					ObservableList<FuncModule> levelTwoList = FxUtils.newList();
					// A child is any function whose parent id equals this level-one id, whatever
					// its module type.
					for (FuncModule function : allFunctions) {
						if (firstFlowFunctions.get(i).getId().equals(function.getParentId())) {
							levelTwoList.add(function);
						}
					}
					// 根据二级菜单sort list 排序
					Collections.sort(levelTwoList, (o1, o2) -> {
						return o1.getSort() - o2.getSort();
					});
					secondListView.setItems(levelTwoList);
					// 二级菜单列表覆盖一级菜单
					secondListView.prefHeightProperty().bind(Bindings.size(levelTwoList).multiply(rowHeight));
					levelOnePane.setContent(secondListView);
					// 默认非展开
					levelOnePane.setExpanded(false);
					//设置点击监听器
					secondListView.setOnMousePressed(mouseEvent-> menuOnSelected(mouseEvent, levelOnePane, secondListView));
					vBox.getChildren().add(levelOnePane);
					
					// Appends to this type's cache, creating the list on the first pane.
					List<TitledPane> list = menuMap.get(type);		
					if(list == null) {
						list = new LinkedList<TitledPane>();
						list.add(levelOnePane);
						menuMap.put(type, list);
					}else {
						list.add(levelOnePane);
					}		
					// Only the final pane of the type gets this id, so it can be looked up
					// separately.
					if (i == firstFlowFunctions.size() - 1) {
						levelOnePane.setId("fct_last_pane");
					}
					paneList.add(levelOnePane);
					// The custom pane is remembered for the custom handlers, and a CHECK event
					// with OK status is published once it exists.
					if (CUSTOM_PANE_ID.equals(firstFlowFunctions.get(i).getId())) {
						map.put(CUSTOM_PANE_ID, levelOnePane);
						MEvent event = new MEvent();
						event.setOK();
						es.sendEvent(MxTopic.CHECK, event);
					}			
					if (MY_COLLECT_MENU.equals(firstFlowFunctions.get(i).getId())) {
						map.put(MY_COLLECT_MENU, levelOnePane);
					}
				}
				//初始化自定义菜单
				if(type==1) {
					initCustomPane(customModel);
					//初始化我的收藏
					initMyMenuPane();
				}
			}
		}catch(Exception e) {
			// The alert is posted to the FX thread, so this method can report failures from any
			// thread.
			Platform.runLater(()-> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()) );
			logger.error(e, e);
		}
	}

	/**<strong>Description:</strong>菜单监听 <br><br>
	 * @param event
	 * @param selectedPane
	 * @param listView
	 */
	private void menuOnSelected(MouseEvent event,TitledPane selectedPane, ListView<FuncModule> listView) {
		// Acts only on the primary button and reads the list selection at press time; it returns
		// quietly if nothing is selected.
		MouseButton button = event.getButton();
		if (null == button)
			return;
		if (button.equals(MouseButton.PRIMARY)) {
			long start = System.currentTimeMillis();
			logger.info("start click menutree");
			// 选中菜单
			FuncModule funcNew = listView.getSelectionModel().getSelectedItem();
			if (funcNew == null)
				return;
			// getPartConf turns the item's identifier into the navigation event, and the display
			// name is added before navigating.
			MEvent mEvent = irs.getPartConf(funcNew.getIdentifier().getRaw());
			mEvent.put(MxDict.PART_NAME, funcNew.getName());
			// select is set before navigating, so the cells mark this item and a later activate
			// event for the same part sets the same value.
			select.set(funcNew.getIdentifier().getRaw());
			ius.navigate(mEvent);
			//当进入无盘绩效界面时单独隐藏菜单
			if("cms.tmx.diskless.part.disklessModelPart".equals(mEvent.getStr("id"))) {
				closeMenu();	
			}	
			logger.info("init "+ funcNew.getName() +"页面  complete cost: " + (System.currentTimeMillis() - start)+":ms");
		}
	}


	public VBox getvBox() {
		return vBox;
	}

	public void setvBox(VBox vBox) {
		this.vBox = vBox;
	}

	public int getFirstType() {
		return firstType;
	}

	public void setFirstType(int firstType) {
		this.firstType = firstType;
	}

	public VBox getChooiceBox() {
		return chooiceBox;
	}

	public void setChooiceBox(VBox chooiceBox) {
		this.chooiceBox = chooiceBox;
	}

	private void closeMenu() {
		// Disables the full-screen exit key, shows the F10 hint, enters full screen, and
		// broadcasts CLOSE_MENU with CLOSE_PART true. The cursor and the top and bottom bars are
		// then hidden only if full screen took effect; otherwise they are restored.
		Stage stage = of.getMainStage();
		MEvent event = new MEvent();
		event.put(MxDict.CLOSE_PART, true);
		stage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
		stage.setFullScreenExitHint("按F10退出全屏模式");
		stage.setFullScreen(true);
		es.sendEvent(MxTopic.CLOSE_MENU, event);
		if (stage.isFullScreen()) {
			service.disableCursor(stage);
			service.hideTopBottom(stage);
		} else {
			service.enableCursor(stage);
			service.showTopBottom(stage);
		}
	}

	/**自定义菜单添加
	 * @param event
	 */
	private void addCustomPane(MEvent event) {
		// The pane content is read on the calling thread and changed inside runLater. An empty
		// list is replaced by a fresh one, which initCustomListView then installs.
		TitledPane titledPane = map.get(CUSTOM_PANE_ID);
		Node content = titledPane.getContent();
		Platform.runLater(() -> {
			ListView<FuncModule> secondListView = ListView.class.cast(content);
			// 二级菜单列表数据填充
			ObservableList<FuncModule> levelTwoList;
			if (secondListView.getItems().isEmpty()) {
				levelTwoList = FxUtils.newList();
			} else {
				levelTwoList = secondListView.getItems();
			}
			// 判断某菜单是否已存在
			if (customMap.get(event.getStr("id")) != null) {
				for (FuncModule f : levelTwoList) {
					if (event.getStr("id").equals(f.getId())) {
						f.setName(event.getStr(MxDict.PART_NAME));
						break;
					}
				}
			} else {
				FuncModule func = factory.create();
				func.setId(event.getStr("id"));
				func.setName(event.getStr(MxDict.PART_NAME));
				levelTwoList.add(func);
				customMap.put(event.getStr("id"), func);
			}
			// Re-sorts, rebinds the height and reinstalls the context menu and click handler every
			// time an entry changes.
			initCustomListView(titledPane, secondListView, levelTwoList);
		});
	}
	
	/**自定义菜单删除
	 * @param event
	 */
	private void delCustomPane(MEvent event) {
		// Removes the id from customMap and removes every list entry with that id, so duplicates
		// go too.
		TitledPane titledPane = map.get(CUSTOM_PANE_ID);
		Node content = titledPane.getContent();
		Platform.runLater(() -> {
			ListView<FuncModule> secondListView = ListView.class.cast(content);
			customMap.remove(event.getStr("id"));
			// 二级菜单列表数据填充
			ObservableList<FuncModule> levelTwoList;
			//获取当前自定义菜单列表
			levelTwoList = secondListView.getItems();
			//移除指定菜单
			Iterator<FuncModule> it = levelTwoList.iterator();
			while(it.hasNext()) {
				FuncModule old  =  it.next();
				if(event.getStr("id").equals(old.getId())) {
					it.remove();
				}
			}
			secondListView.setItems(levelTwoList);
			titledPane.setContent(secondListView);
		});
	}
	
	/**<strong>Description:</strong>初始化自定义菜单列表 <br><br>
	 * @param titledPane
	 * @param secondListView
	 * @param levelTwoList
	 */
	private void initCustomListView(TitledPane titledPane,ListView<FuncModule> secondListView,ObservableList<FuncModule> levelTwoList) {
		// 根据二级菜单sort list 排序
		Collections.sort(levelTwoList, (o1, o2) -> o1.getSort() - o2.getSort());
		secondListView.setItems(levelTwoList);
		// 二级菜单列表覆盖一级菜单
		secondListView.prefHeightProperty().bind(Bindings.size(levelTwoList).multiply(rowHeight));
		titledPane.setContent(secondListView);
		// The context menu is rebuilt on each call and replaces the previous one.
		initContextMenu(secondListView);
		// Custom entries do not navigate directly: a click publishes UI_NAVIGATE_CUSTOM_PANE with
		// the entry's id and name.
		secondListView.setOnMousePressed(mouseEvent -> {
			MouseButton button = mouseEvent.getButton();
			if (null == button)
				return;
			if (button.equals(MouseButton.PRIMARY)) {
				// 选中菜单
				FuncModule funcNew = secondListView.getSelectionModel().getSelectedItem();
				if (funcNew == null)
					return;
				MEvent et = new MEvent();
				et.put("id", funcNew.getId());
				et.put(MxDict.PART_NAME, funcNew.getName());
				es.sendEvent(MxTopic.UI_NAVIGATE_CUSTOM_PANE, et);
			}
		});
	}
	/**<strong>Description:</strong>自定义菜单初始化 <br><br>
	 * @param model
	 */
	private void initCustomPane(CustomPaneModel model) {
		// Returns without change if the custom pane was not among the level-one functions of type
		// 1.
		TitledPane titledPane = map.get(CUSTOM_PANE_ID);
		if(titledPane==null) {
			return;
		}
		Node content = titledPane.getContent();
		Platform.runLater(() -> {
			ListView<FuncModule> secondListView = ListView.class.cast(content);
			// Each stored value is a JSON string with "id" and "name"; {"id":"a","name":"B"}
			// becomes an entry with id a and name B, or renames an existing entry a to B.
			Collection<Object> all = model.queryAll();		
			for(Object object:all) {
				String json = String.class.cast(object);
				JsonObject obj = new JsonParser().parse(json).getAsJsonObject();
				String id =obj.get("id").getAsString();
				String name =obj.get("name").getAsString();
				// 二级菜单列表数据填充
				ObservableList<FuncModule> levelTwoList;
				if (secondListView.getItems().isEmpty()) {
					levelTwoList = FxUtils.newList();
				} else {
					levelTwoList = secondListView.getItems();
				}
				// 判断某菜单是否已存在
				if (customMap.get(id) != null) {
					for (FuncModule f : levelTwoList) {
						if (id.equals(f.getId())) {
							f.setName(name);
							break;
						}
					}
				} else {
					FuncModule func = factory.create();
					func.setId(id);
					func.setName(name);
					levelTwoList.add(func);
					customMap.put(id, func);
				}
				// The list is re-sorted and its handlers are reinstalled after each stored entry,
				// not once at the end.
				initCustomListView(titledPane, secondListView, levelTwoList);
			}
		});
	}
	
	/**<strong>Description:</strong>我的收藏菜单初始化 <br><br>
	 */
	private void initMyMenuPane() {
		// Fills the collect pane from the user's enabled collected functions, and also adds each
		// id to the service's collected-menu list. A failed lookup is only logged, which leaves
		// the pane as it was.
		TitledPane titledPane = map.get(MY_COLLECT_MENU);
		if(titledPane == null) {
			return;
		}
		Node content = titledPane.getContent();
		Platform.runLater(()->{
			// 二级菜单列表数据填充
			ListView<FuncModule> secondListView = ListView.class.cast(content);
			try {
				List<FuncModule> all = irs.getEnableUserCollectFuncListByUserPost();
				for(FuncModule func:all) {
					irs.getUserCollectMenus().add(func.getId()); 
					ObservableList<FuncModule> levelTwoList;
					if (secondListView.getItems().isEmpty()) {
						levelTwoList = FxUtils.newList();
					} else {
						levelTwoList = secondListView.getItems();
					}	
					levelTwoList.add(func);
					// 根据二级菜单sort list 排序
					Collections.sort(levelTwoList, (o1, o2) -> o1.getSort() - o2.getSort());
					secondListView.setItems(levelTwoList);
					// 二级菜单列表覆盖一级菜单
					secondListView.prefHeightProperty().bind(Bindings.size(levelTwoList).multiply(rowHeight));					
					titledPane.setContent(secondListView);
					// Collected entries use the normal menuOnSelected navigation, with no pane,
					// unlike custom entries.
					secondListView.setOnMousePressed(mouseEvent-> menuOnSelected(mouseEvent, null, secondListView));
				}
			} catch (MException e) {
				logger.error(e,e);
			}		
		});
	}
	/**<strong>Description:</strong>添加我的收藏 <br><br>
	 * @param event
	 */
	private void addCollectPane(MEvent event) {
		// The event's "menuId" is a part id, which is mapped to the module id used as the entry
		// id; "identify" becomes the identifier that menuOnSelected later navigates with.
		TitledPane  titledPane = map.get(MY_COLLECT_MENU);
		if(titledPane == null) {
			return;
		}
		Node content = titledPane.getContent();
		Platform.runLater(()->{
			// 二级菜单列表数据填充
			ListView<FuncModule> secondListView = ListView.class.cast(content);
			FuncModule func = factory.create();
			ObservableList<FuncModule> levelTwoList;
			if (secondListView.getItems().isEmpty()) {
				levelTwoList = FxUtils.newList();
			} else {
				levelTwoList = secondListView.getItems();
			}	
			func.setId(irs.getModuleIdByPartId(event.getStr("menuId")));
			func.setName(event.getStr(MxDict.PART_NAME));
			func.getIdentifier().setRaw(event.getStr("identify"));
			levelTwoList.add(func);
			// 根据二级菜单sort list 排序
			Collections.sort(levelTwoList, (o1, o2) -> o1.getSort() - o2.getSort());
			secondListView.setItems(levelTwoList);
			// 二级菜单列表覆盖一级菜单
			secondListView.prefHeightProperty().bind(
					Bindings.size(levelTwoList).multiply(rowHeight));					
			titledPane.setContent(secondListView);
			secondListView.setOnMousePressed(mouseEvent-> menuOnSelected(mouseEvent, null, secondListView));
		});
	}
	
	/**<strong>Description:</strong>删除我的收藏 <br><br>
	 * @param event
	 */
	private void delCollectPane(MEvent event) {
		// Removes every entry whose id equals the module id mapped from the event's "menuId"; the
		// mapping is looked up again for each item.
		TitledPane titledPane = map.get(MY_COLLECT_MENU);
		if(titledPane == null) {
			return;
		}
		Node content = titledPane.getContent();
		Platform.runLater(() -> {
			ListView<FuncModule> secondListView = ListView.class.cast(content);
			// 二级菜单列表数据填充
			ObservableList<FuncModule> levelTwoList;
			//获取当前收藏菜单列表
			levelTwoList = secondListView.getItems();
			//移除指定菜单
			Iterator<FuncModule> it = levelTwoList.iterator();
			while(it.hasNext()) {
				FuncModule old  =  it.next();
				if(irs.getModuleIdByPartId(event.getStr("menuId")).equals(old.getId())) {
					it.remove();
				}
			}
			secondListView.setItems(levelTwoList);
			titledPane.setContent(secondListView);
		});
	}
	
	/**
	 * Both actions work on the list's current selection. Open publishes the same navigate event as
	 * a click, and Delete removes the entry from the list through delCustomPane, on the FX thread,
	 * then deletes it from customModel's store.
	 */
	private void initContextMenu(ListView<FuncModule> secondListView) {
		ContextMenu tabMenu = new ContextMenu();
		MenuItem itemOpen = new MenuItem("打开");
		MenuItem itemClose = new MenuItem("删除");
		tabMenu.getItems().add(itemOpen);
		tabMenu.getItems().add(itemClose);
		secondListView.setContextMenu(tabMenu);
		itemOpen.setOnAction(actionEvent -> {
			FuncModule funcNew = secondListView.getSelectionModel().getSelectedItem();
			if (funcNew == null)
				return;
			MEvent et = new MEvent();
			et.put("id", funcNew.getId());
			et.put(MxDict.PART_NAME, funcNew.getName());
			es.sendEvent(MxTopic.UI_NAVIGATE_CUSTOM_PANE, et);
		});
		itemClose.setOnAction(actionEvent -> {
			FuncModule funcNew = secondListView.getSelectionModel().getSelectedItem();
			if (funcNew == null)
				return;
			MEvent et = new MEvent();
			et.put("id", funcNew.getId());
			delCustomPane(et);
			customModel.delete(funcNew.getId());		
		});
	}
	
	/**
	 * Cells are reused for different items, so each update first detaches the listener left by the
	 * previous item; select thus carries at most one listener per cell. Empty cells clear their
	 * text and graphic.
	 */
	private class ColorCell extends ListCell<FuncModule> {
		private ChangeListener<String> selectListener;
		@Override
		protected void updateItem(FuncModule item, boolean empty) {
			super.updateItem(item, empty);
			if (selectListener != null) {
				select.removeListener(selectListener);
				selectListener = null;
			}
			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				FuncModule funcModule = this.getItem();
				if (funcModule == null) {
					return;
				}
				// The identifier is captured for this item, so the listener compares against the
				// item that was current when it was attached.
				final String identify = funcModule.getIdentifier().getRaw();
				setText(funcModule.getName());
				// 选中部件变化时同步单元格焦点
				selectListener = (observable, oldValue, newValue) -> {
					// A null or empty select removes the mark from every cell, as the SHRINK
					// handler relies on.
					if (newValue != null && !"".equals(newValue)) {
						// A cell takes focus only when the selected identifier matches its own
						// item; an empty identifier never matches. The list's focus moves to that item
						// too, so that a later layout of the cells keeps the mark there.
						if (!identify.isEmpty() && identify.equals(newValue)) {
							setFocused(true);
							getListView().getFocusModel().focus(getListView().getItems().indexOf(funcModule));
						} else {
							setFocused(false);
						}
					} else {
						setFocused(false);
					}
				};
				select.addListener(selectListener);
			}
		}
	}

}
