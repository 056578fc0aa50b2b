/*
 * Loads the functions that the signed-in user's post grants, caches them, and answers permission,
 * part-lookup and favourite-menu queries from those caches. On the QUERY_MENUS event, initRight
 * takes the roles of the post and keeps those whose party passes checkParty. It merges and
 * de-duplicates their function ids, fetches the modules and keeps those with status "1". It then
 * indexes the modules by id and by identifier, parses menu_id.properties into mapParse, idList and
 * mapIdentify, and publishes a JSON search list on the core event. Favourite calls turn a part id
 * into an identifier through mapIdentify, then into a module id through identifyToMoudelIdMap.
 */
package cms.tmx.rights.imp;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IFuncApi;
import cms.tmx.api.mng.IPartyApi;
import cms.tmx.api.mng.IPostApi;
import cms.tmx.api.mng.IRoleApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FuncModule;
import cms.tmx.entity.SearchSuggest;
import cms.tmx.entity.factory.FuncFactory;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.javafx.utils.SceneService;
import cms.tmx.rights.IRightService;
import cms.tmx.utils.FileUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.model.application.ui.basic.impl.PartStackImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * @ClassName: RightServiceImpl
 * @Description: 权限service
 */

@Creatable
@Singleton
@SuppressWarnings("restriction")
public class RightServiceImpl implements IRightService {

	@Inject
	private IFuncApi funcApi;
	@Inject
	private IRoleApi roleApi;
	@Inject
	private IPostApi postApi;
	@Inject
	private IPartyApi partyApi;
	@Inject
	private IBaseApi baseApi;
	@Inject
	private FuncFactory ff;
	@Inject
	private MObjFactory of;
	@Inject
	private MEventService es;

	/**
	 * Every part id read from an "id:" pair in the menu file, in file order; duplicates are kept
	 * and the list is only appended to, never cleared here.
	 */
	private List<String> idList = new LinkedList<String>();
	/**
	 * Part id to the menu identifier, which is the first field of its line; a later line with the
	 * same id overwrites the earlier one.
	 */
	private Map<String, String> mapIdentify = new HashMap<String, String>();
	/**
	 * Enabled modules of the current post, replaced on each load; getters hand out this live list.
	 */
	private List<FuncModule> userFuncList = new LinkedList<FuncModule>();
	/**
	 * Menu identifier to the key/value pairs parsed from its line, such as "id" and "type".
	 */
	private Map<String, Map<String, String>> mapParse = new HashMap<String, Map<String, String>>();

	private static final Logger logger = LogManager.getLogger(RightServiceImpl.class);

	/**
	 * Minimum field count: a line needs an identifier plus one pair, and a pair needs a key and a
	 * value.
	 */
	private static final int SIZE = 2;

	private BooleanProperty down = new SimpleBooleanProperty(false);
	
	/**
	 * Module id to module for the current user, used to find the parent of a control entry.
	 */
	private Map<String,FuncModule> map = new HashMap<String,FuncModule>();
	
	/**
	 * Only modules with neither a module type value nor a control id are indexed here, so control
	 * entries never resolve to a module id.
	 */
	private Map<String,String> identifyToMoudelIdMap = new HashMap<String,String>();

	/**
	 * Module ids favourited in this session; this class fills it only through userCollectMenus and
	 * does not load it from the server.
	 */
	private List<String> collectIds = new LinkedList<String>();

	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	Gson gson = new Gson();

	public static final String ROOT_ID = "F00000";

	private static final String NOT_FOUND_PART_ID = "cms.tmx.manage.part.NotFound";

	/**
	 * Runs once after injection; the menu load and the full-screen diskless view both start from
	 * bus events rather than direct calls.
	 */
	@PostConstruct
	private void init() {
		es.subscribe(MxTopic.QUERY_MENUS, event -> initRight(event));
		es.subscribe(MxTopic.SHOW_DISKLESS, event -> showDiskLess(event));
	}

	private void initRight(MEvent event) {
		// A later load (another sign-in in the same session) starts empty; down turns false first so
		// that setting it true below fires the listener in UiRightServiceImpl again.
		down.set(false);
		map.clear();
		identifyToMoudelIdMap.clear();
		// 1.缓存权限菜单
		try {
			logger.info("start query all menus");
			userFuncList = getEnableFuncListByUserPost(baseApi.getPostId());
			logger.info("end query all menus");
			userFuncList.forEach(item -> {
				map.put(item.getId(), item);
				// Only module-level entries get an identifier mapping; control rows stay reachable
				// only through map.
				if (item.getModuleType().getValue() == null && item.getControlId() == null) {
					identifyToMoudelIdMap.put(item.getIdentifier().getRaw(), item.getId());
				}
			});
			// Each line has the form "identifier,key:value,...". For example, "X,id:a.Part,type:t"
			// maps X to {id=a.Part, type=t}, appends a.Part to idList and maps a.Part back to X.
			List<String> list = FileUtils.loadFile(this, "menu_id.properties");
			parseMsg(list);
			String buildUserFuncListStr = buildUserFuncListString();
			// The search list is stored on the shared core event under "user_func_list" for other
			// modules to read.
			eCore.put("user_func_list", buildUserFuncListStr);
			down.setValue(true);
			// These favourite topics are subscribed only when the load reaches this point without
			// an exception.
			es.subscribe(MxTopic.USER_COLLECT_MENUS, e1 -> userCollectMenus(e1));
			es.subscribe(MxTopic.USER_UNCOLLECT_MENUS, e1 -> userUnCollectMenus(e1));
			es.subscribe(MxTopic.CHECK_MENUS_IS_COLLCET,e1->checkMenusIsCollect(e1));
		} catch (MException e) {
			event.setDesc("查询功能权限菜单失败");
			event.setCode(999993);
			logger.error(e, e);
		} catch (Exception e) {
			event.setDesc("初始化失败");
			event.setCode(999993);
			logger.error(e, e);
		}
	}
	
	/**
	 * Replies OK when the part's module is a favourite, otherwise code -1; an unmapped part
	 * resolves to "" and is answered by the same list test.
	 */
	private synchronized void checkMenusIsCollect(MEvent event) {
		String partId = event.getStr("menuId");
		String moduleId = getModuleIdByPartId(partId);
		if(collectIds.contains(moduleId)) {
			event.setOK();
		}else {
			event.setCode(-1);
		}
	}

	private synchronized void userCollectMenus(MEvent event) {
		try {
			String partId = event.getStr("menuId");
			String moduleId = getModuleIdByPartId(partId);
			// An empty id means the part is not in the menu file or its identifier is not a
			// module-level entry.
			if (moduleId.isEmpty()) {
				event.setCode(-1);
				return;
			}
			// The server call comes first, so a thrown MException leaves collectIds and the
			// collect pane unchanged.
			postApi.userCollectMenus(moduleId);
			collectIds.add(moduleId);
			// The identifier is put on the same event before it is forwarded, so ADD_COLLECT_PANE
			// listeners can read it.
			event.put("identify", getPartIdentify(partId));
			es.sendEvent(MxTopic.ADD_COLLECT_PANE,event);
			event.setOK();
		} catch (MException e) {
			event.setCode(-1);
			logger.error(e, e);
		}
	}

	private synchronized void userUnCollectMenus(MEvent event) {
		try {
			String partId = event.getStr("menuId");
			String moduleId = getModuleIdByPartId(partId);
			if (moduleId.isEmpty()) {
				event.setCode(-1);
				return;
			}
			postApi.userUnCollectMenus(moduleId);
			// Removes the first matching module id only.
			collectIds.remove(moduleId);
			es.sendEvent(MxTopic.DEL_COLLECT_PANE,event);
			event.setOK();
		} catch (MException e) {
			event.setCode(-1);
			logger.error(e, e);
		}
	}

	/***
	 * 构建userFuncList的jsonArray String
	 */
	private String buildUserFuncListString() {
		LinkedList<SearchSuggest> finallyLinkedList = new LinkedList<SearchSuggest>();
		for (FuncModule func : userFuncList) {
			// Skips the root module and its direct children.
			if (ROOT_ID.equals(func.getParentId()) || ROOT_ID.equals(func.getId())) {
				continue;
			}
			SearchSuggest suggest = new SearchSuggest();
			suggest.setFunc(true);
			suggest.setName(func.getName());

			if (func.getControlId() == null) {
				suggest.setParentName("");
				suggest.setControlId("");
			} else {
				// A control whose parent module is not enabled for the user is left out of the
				// search, so the search cannot open a screen the user lacks.
				FuncModule parent = map.get(func.getParentId());
				if (parent == null) {
					continue;
				}
				suggest.setParentName(parent.getName());
				String cId = func.getControlId().getRaw();
				// Only control ids beginning with "cms" are kept, cut at the first underscore:
				// "cms.a_b" becomes "cms.a", and any other value becomes "".
				if(cId.startsWith("cms")) {
					if (cId.contains("_")) {
						suggest.setControlId(cId.substring(0, cId.indexOf("_")));
					} else {
						suggest.setControlId(cId);
					}
				}else {
					suggest.setControlId("");
				}
				
			}

			// When the identifier has no menu-file line, the error is logged and the suggestion is
			// still added without a part id or type.
			if (mapParse.get(func.getIdentifier().getRaw()) != null) {
				suggest.setPartId(mapParse.get(func.getIdentifier().getRaw()).get("id"));
				suggest.setType(mapParse.get(func.getIdentifier().getRaw()).get("type"));
				
			} else {
				logger.error(new StringBuilder("奇特的func").append(func).toString());
			}
			finallyLinkedList.add(suggest);
		}
		return gson.toJson(finallyLinkedList);
	}

	/*
	 * 根据funcIds查询不分页获取funclist
	 * 
	 */
	private List<FuncModule> getFuncListByFuncIdList(List<String> funcllist) throws MException {
		//2.根据权限岗->查询功能module列表
		List<FuncModule> userFuncs = new LinkedList<FuncModule>();
		// Nodes are cached per identifier in the factory; each module gets its own clone, so
		// setting its raw control id does not change the shared node.
		funcApi.getFuncs(PRbac.GetFuncModulesReq.Option.LIST, funcllist).forEach(item -> {
			FuncModule func = ff.create();
			// Items without both an identifier and a control id get no control id set here.
			if(!item.getIdentifier().isEmpty()&&!item.getControlId().isEmpty()) {
				MxNode node = ff.getNode(item.getIdentifier());
				if (node == null) {
					node = MxNodeFactory.create(item.getIdentifier(), "");
					ff.addNode(item.getIdentifier(), node);
				}
				if (node != null) {
					func.setControlId(node.clone());
					func.getControlId().setRaw(item.getControlId());
				}
			}
			func.update(item);
			userFuncs.add(func);
		});
		return userFuncs;
	}
	
	/**
	 *  根据当前登录用户岗位,查询用户岗位的所有功能privileges.
	 *
	 * @param postId
	 * @return List<FuncModule>
	 * @throws MException
	 */
	@Override
	public List<FuncModule> getFuncListByUserPost(String postId) throws MException {
		//1.根据岗位id->角色列表
		List<String> allfuncId = new LinkedList<String>();
		List<PRbac.Role> roleListByPostId = roleApi.getRoleListByPostId(postId);
		// Roles whose party fails checkParty contribute no function ids.
		for (PRbac.Role role : roleListByPostId) {
			if (partyApi.checkParty(role.getPartyId())) {
				allfuncId.addAll(funcApi.getFuncByRole(role.getRoleId()));
			}
		}
		// distinct keeps the first occurrence of each id, so the order of the roles decides the
		// result order.
		allfuncId = allfuncId.stream().distinct().collect(Collectors.toList());
		return getFuncListByFuncIdList(allfuncId);
	}

	/* 根据当前登录用户岗位,查询用户可用功能privileges.
	 *
	 * @param postId
	 * @return List<FuncModule>
	 * @throws MException
	 */
	@Override
	public List<FuncModule> getEnableFuncListByUserPost(String postId) throws MException {
		List<FuncModule> allfuncs = getFuncListByUserPost(postId);
		List<FuncModule> userFuncs = new LinkedList<FuncModule>();
		// Status "1" marks an enabled module; any other value is dropped.
		allfuncs.stream().filter(item -> "1".equals(item.getStatus().getRaw()))
				.forEach(item -> userFuncs.add(item));
		return userFuncs;
	}

	/*
	 * 根据identify，获得partId
	 */
	@Override
	public MEvent getPartConf(String identify) {
		if (identify == null || identify.isEmpty()) {
			return null;
		}
		MEvent event = new MEvent();
		// Returns id and type only when the identifier belongs to one of the user's modules and
		// has a menu-file line. Otherwise the fallback event below is returned, so a non-empty
		// input never yields null.
		for (FuncModule fm : userFuncList) {
			if (identify.equals(fm.getIdentifier().getRaw())) {
				if (mapParse.get(identify) != null) {
					event.put("id", mapParse.get(identify).get("id"));
					event.put("type", mapParse.get(identify).get("type"));
					return event;
				}
			}
		}
		// 设置默认值，防止空指针
		event.put("id", "cms.tmx.manage.part.NotFound");
		event.put("per", "cms.tmx.per.init." + baseApi.getUserId());
		return event;
	}

	@Override
	public List<String> getPartIdList() {
		return idList;
	}

	@Override
	public String getPartIdentify(String partId) {
		return mapIdentify.get(partId);
	}

	@Override
	public List<FuncModule> getUserFuncList() {
		return userFuncList;
	}

	private void parseMsg(List<String> list) {
		try {
			for (String msg : list) {
				// 去掉首尾的空格
				msg = msg.trim();

				// 将拆分的数据放入字符串数组中
				String[] string = msg.split(",");
				// Blank lines and lines with no comma-separated pair are skipped.
				if (string.length < SIZE) {
					continue;
				}
				// This local map shadows the field of the same name and holds the pairs of one
				// line.
				Map<String, String> map = new HashMap<String, String>(500);
				// 得到菜单名
				String fucntion = string[0];
				// 步长为1
				for (int i = 1; i < string.length; i++) {
					String param = string[i];
					// 去掉首尾的空格
					param = param.trim();
					// 将拆分的数据放入字符串数组中
					String[] result = param.split(":");
					// Pairs without a colon are skipped; for a value with further colons, only the
					// text up to the next colon is kept.
					if (result.length >= SIZE) {
						if ("id".equals(result[0])) {
							idList.add(result[1]);
							mapIdentify.put(result[1], fucntion);
						}
						map.put(result[0], result[1]);
					}
				}
				// A repeated identifier replaces the pairs stored for its earlier line.
				mapParse.put(fucntion, map);
			}
		} catch (Exception e) {
			// Any exception ends parsing, but the lines already read stay in the maps.
			logger.error(e, e);
		}
	}

	public final BooleanProperty downProperty() {
		return this.down;
	}

	public final boolean isDown() {
		return this.downProperty().get();
	}

	public final void setDown(final boolean down) {
		this.downProperty().set(down);
	}

	@Inject
	private EPartService ps;
	@Inject
	private EModelService ms;
	@Inject
	private MApplication app;
	@Inject
	private SceneService service;
	/**
	 * 需要权限验证的Part,此处是悬浮组件
	 *
	 */
	private void showDiskLess(MEvent e) {
		// The floating diskless part is shown only when it is missing from the menu file or the
		// user has a menu configuration for it.
		final String appPart = "cms.tmx.diskless.part.disklessModelPart";
		MPart part = ps.findPart(appPart);
		if(part == null) {
			return;
		}
		// An unmapped part gives a null identifier, and getPartConf then returns null.
		String identify = getPartIdentify(appPart);
		// 有权限配置或者该part不在菜单配置中时才显示
		if((getPartConf(identify) == null || "cms.tmx.manage.part.NotFound".equals(getPartConf(identify).getStr("id")))
				&& idList.contains(appPart)) {
			return;
		}
		Stage stage = of.getMainStage();
		
		MEvent event = new MEvent();
		event.put(MxDict.CLOSE_PART, false);
		if (!stage.isFullScreen()) {
			event.put(MxDict.CLOSE_PART, true);
			//同一part只要第一次显示需要刷新,
			if (!part.isToBeRendered()) {
				refreshStackChildren(ms,app);
				swap(children, children.indexOf(part));
			}
			if (part != null) {
				part.setVisible(true);
				part.setToBeRendered(true);
				ps.showPart(part, EPartService.PartState.ACTIVATE);
			}
		}

		// Full screen is entered with the exit key combination disabled; the close-menu event is
		// then sent with CLOSE_PART set to true, and the cursor and top and bottom bars are
		// hidden.
		if (!stage.isFullScreen()) {
			stage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
			stage.setFullScreenExitHint("按Esc可退出全屏模式");
			stage.setFullScreen(!stage.isFullScreen());
			es.sendEvent(MxTopic.CLOSE_MENU, event);
			service.disableCursor(stage);
			service.hideTopBottom(stage);
		}
	}

	private List<MStackElement> children;

	private void refreshStackChildren(EModelService ms, MApplication app) {
		// Of the stacks found under the main stack id, the second one in the list is used as the
		// target.
		List<MPartStack> findElements = ms.findElements(app, MxConf.MAIN_PART_STACK, MPartStack.class,
				null);
		if (!findElements.isEmpty()) {
			if (findElements.get(1) instanceof PartStackImpl) {
				children = PartStackImpl.class.cast(findElements.get(1)).getChildren();
			}
		}
	}

	/**
	 * Moves one element to the end: for [a, b, c] and position 0 the result is [b, c, a].
	 */
	public <T> void swap(List<T> list, int oldPosition) {
		T tempElement = list.get(oldPosition);
		list.remove(oldPosition);
		list.add(tempElement);
	}

	@Override
	public boolean hasRight(String partId) {
		String id = getPartIdentify("cms.tmx.diskless.part.disklessModelPart");
		// Uses the same test as showDiskLess, on the diskless part's entry.
		if((getPartConf(id) == null || "cms.tmx.manage.part.NotFound".equals(getPartConf(id).getStr("id")))
				&& idList.contains("cms.tmx.diskless.part.disklessModelPart")) {
			return false;
		}
		return true;
	}

	/**
	 * 获取当前登录用户收藏夹的岗位信息
	 *
	 * @return funcList
	 * @throws MException
	 */
	@Override
	public List<FuncModule> getEnableUserCollectFuncListByUserPost() throws MException {
		// Favourite ids come from the server, are fetched as modules and are then filtered by
		// enabled status.
		List<String> funCollectIds = postApi.getUserCollectionMenus();
		List<FuncModule> funcListByFuncIdList = getFuncListByFuncIdList(funCollectIds);//根据id循环查询
		List<FuncModule> userFuncs = new LinkedList<FuncModule>();
		funcListByFuncIdList.stream().filter(item -> "1".equals(item.getStatus().getRaw()))
				.forEach(item -> userFuncs.add(item));//根据启用状态筛选
		return userFuncs;
	}

	@Override
	public List<String> getUserCollectMenus() {
		return collectIds;
	}

	@Override
	public String getModuleIdByIdentify(String identify) {
		// Unknown identifiers give "" instead of null, so callers can use isEmpty().
		String moduleId = identifyToMoudelIdMap.get(identify);
		if(moduleId == null) {
			return "";
		}
		return moduleId;
	}
	
	@Override
	public String getModuleIdByPartId(String partId) {
		// Chains two lookups, part id to identifier to module id, and returns "" if either lookup
		// fails.
		String partIdentify = getPartIdentify(partId);
		if(partIdentify==null) {
			return "";
		}
		String moduleId = getModuleIdByIdentify(partIdentify);
		if(moduleId==null) {
			return "";
		}
		return moduleId;
	}
	
}
