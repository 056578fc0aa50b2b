/*
 * Builds and edits a per-user, per-post menu of function modules shown as JavaFX trees. After
 * injection, init runs query, which fetches the current post's functions and adds a synthetic root
 * "F00000". It wraps each function in a TreeItem cached by id in mapCache and links each item to
 * its parent. queryStatisticMenu loads the user's saved menu ids into listAssign and mapAssign;
 * getRoot and getStatisticRoot use them to mark or filter nodes before buildTree links and sorts a
 * tree. addStatisticMenuReq sends the selected ids back, and the role methods use mapCache to
 * expand one function to its whole branch.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IPersonalFuncApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.entity.FuncModule;
import cms.tmx.entity.User;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.rights.IRightService;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PersonalFuncModel extends MxModel {

	@Inject
	private IRightService irs;

	@Inject
	private IBaseApi base;
	
	@Inject
	private IPersonalFuncApi pfa;

	@Inject
	private UserMngServiceImpl userMng;

	/**
	 * Saved menu ids in server order, refilled by queryStatisticMenu.
	 */
	private List<String> listAssign = new LinkedList<>();
	/**
	 * The same ids as keys, used only for membership tests.
	 */
	private Map<String, String> mapAssign = new HashMap<>();

	/**
	 * Filled once by query; getAllParent and getAllChildren walk these linked items.
	 */
	private Map<String, TreeItem<FuncModule>> mapCache = new HashMap<>();
	private MxTreeList<FuncModule> mTreeList = new MxTreeList<FuncModule>(FxUtils.newList());

	@PostConstruct
	public void init() {
		// A failing query is only logged, so the model is still created; mapCache then stays empty
		// and the role methods send empty function lists.
		try {

			query();

		} catch (MException e) {
			logger.error(e, e);
		}
	}

	private void query() throws MException {
		// (1)获取当前主岗的权限
		List<FuncModule> listFunc = irs.getFuncListByUserPost(base.getPostId());

		// (2)向权限列表中加入根节点
		FuncModule root = new FuncModule();
		// Parent id is left unset, so this item stays top-level and collects every function whose
		// parent id is "F00000".
		root.setId("F00000");
		root.setName("功能树");
		listFunc.add(root);

		// (3)转换为 Javafx 的树节点 mapCache --> [id:TreeItem]
		listFunc.forEach(func -> {
			TreeItem<FuncModule> item = new TreeItem<>(func);
			mapCache.put(func.getId(), item);
		});

		// (4)挂载树
		Map<String, TreeItem<FuncModule>> map = new HashMap<>();

		// (4.1)向 map 中添加一个得到 [id:TreeItem] 的 map
		Collection<TreeItem<FuncModule>> listTree = mapCache.values();
		// If two functions share an id, the later put in mapCache replaced the earlier, so only
		// one TreeItem exists per id.
		listTree.forEach(treeItem -> map.put(treeItem.getValue().getId(), treeItem));

		// (4.2)对节点建立父子节点挂载
		for (TreeItem<FuncModule> item : listTree) {

			FuncModule func = item.getValue();
			// Items whose parent is not among the post's functions stay detached: they are cached
			// but unreachable from the root.
			TreeItem<FuncModule> parent = map.get(func.getParentId());
			if (parent != null) { // 有父节点就挂载
				parent.getChildren().add(item);
			}
		}
	}

	/**
	 * Adds funcId itself, then each ancestor, stopping at the first id not cached; for C under B
	 * under F00000 this yields [C, B, F00000].
	 */
	private void getAllParent(String funcId, List<String> list) {

		TreeItem<FuncModule> item = mapCache.get(funcId);
		if (item != null) {

			list.add(item.getValue().getId());

			getAllParent(item.getValue().getParentId(), list);
		}
	}

	/**
	 * Depth-first, pre-order, adding only descendants and not funcId, so together with
	 * getAllParent each id appears once.
	 */
	private void getAllChildren(String funcId, List<String> list) {

		TreeItem<FuncModule> item = mapCache.get(funcId);
		if (item != null) {

			List<TreeItem<FuncModule>> listItem = item.getChildren();
			if (!listItem.isEmpty()) {

				listItem.forEach(ch -> {

					list.add(ch.getValue().getId());

					getAllChildren(ch.getValue().getId(), list);
				});
			}
		}
	}

	/**
	 * Reloads saved ids and rebuilds the caller's root so that only saved functions remain.
	 */
	public TreeItem<FuncModule> getStatisticRoot(TreeItem<FuncModule> root) throws MException {

		// (1)加载已有权限
		queryStatisticMenu();

		// (2)只加载已有的权限
		initStatisticValue(root);

		return root;
	}

	/**
	 * Builds a fresh root on each call holding all post functions, with saved ones marked
	 * selected.
	 */
	public TreeItem<FuncModule> getRoot() throws MException {

		TreeItem<FuncModule> root = initRoot();

		// (1)加载已有权限
		queryStatisticMenu();

		// (2)加载选中
		initValue(root);

		return root;
	}

	/**
	 * Uses the same id as query's synthetic root so functions parented to "F00000" attach here.
	 */
	private TreeItem<FuncModule> initRoot() {

		FuncModule fModule = new FuncModule();
		fModule.setId("F00000");
		fModule.setName("功能树");

		return new TreeItem<FuncModule>(fModule);
	}

	public void initStatisticValue(TreeItem<FuncModule> root) throws MException {

		// 主岗权限
		List<FuncModule> listFunc = irs.getFuncListByUserPost(base.getPostId());
		// On an empty list the given root is returned unchanged.
		if (listFunc.isEmpty()) {
			return;
		}

		mTreeList.update(listFunc, item -> {

			// Keeps saved functions, always excluding the synthetic root id.
			if (!"F00000".equals(item.getId()) && mapAssign.containsKey(item.getId())) {
				return true;
			}
			return false;
		});

		// 清空子节点后,再重新构建树
		List<TreeItem<FuncModule>> list = mTreeList.getObList();
		// Children are cleared before relinking so repeated calls do not attach the same child
		// twice.
		list.forEach(item -> item.getChildren().clear());

		buildTree(root, mTreeList.getObList());
	}

	public void initValue(TreeItem<FuncModule> root) throws MException {

		List<TreeItem<FuncModule>> allFunc = new LinkedList<>();

		// Cleared first, so an empty function list yields a root with no children.
		root.getChildren().clear();

		// 主岗权限
		List<FuncModule> listFunc = irs.getFuncListByUserPost(base.getPostId());
		if (listFunc.isEmpty()) {
			return;
		}

		if (mapAssign.containsKey(root.getValue().getId())) {
			root.getValue().setSelected(true);
		}

		listFunc.forEach(item -> {

			if (!"F00000".equals(item.getId())) {

				allFunc.add(new TreeItem<FuncModule>(item));

				// 已有权限
				if (mapAssign.containsKey(item.getId())) {
					// Marks the function object itself, which the comparator and checkAssign read
					// later.
					item.setSelected(true);
				}
			}
		});

		buildTree(root, allFunc);
	}

	/**
	 * Links each item under its parent from root or listFunc; items whose parent is absent are
	 * left out of the tree.
	 */
	private void buildTree(TreeItem<FuncModule> root, List<TreeItem<FuncModule>> listFunc) {

		Map<String, TreeItem<FuncModule>> map = new HashMap<>();
		map.put(root.getValue().getId(), root);

		listFunc.forEach(child -> map.put(child.getValue().getId(), child));

		for (TreeItem<FuncModule> item : listFunc) {

			FuncModule func = item.getValue();
			TreeItem<FuncModule> parent = map.get(func.getParentId());
			if (parent != null) { // 有父节点就挂载
				parent.getChildren().add(item);
			}
		}

		sort(root);
	}

	/**
	 * Sorts only four levels: the root's children and three levels below; deeper children keep
	 * their insertion order.
	 */
	private void sort(TreeItem<FuncModule> root) {

		Collections.sort(root.getChildren(), compare);

		for (TreeItem<FuncModule> one : root.getChildren()) {
			Collections.sort(one.getChildren(), compare);
			for (TreeItem<FuncModule> two : one.getChildren()) {
				Collections.sort(two.getChildren(), compare);
				for (TreeItem<FuncModule> three : two.getChildren()) {
					Collections.sort(three.getChildren(), compare);
				}
			}
		}
	}

	// 已勾选的排在前面,之后按 sort 正序
	Comparator<TreeItem<FuncModule>> compare = new Comparator<TreeItem<FuncModule>>() {
		@Override
		public int compare(TreeItem<FuncModule> o1, TreeItem<FuncModule> o2) {

			if (o1.getValue().isSelected()) {

				if (o2.getValue().isSelected()) {

					return compareSort(o1, o2);

				} else {
					return -1;
				}

			} else {

				if (o2.getValue().isSelected()) {

					return 1;

				} else {

					return compareSort(o1, o2);
				}
			}
		}

		// Ascending by sort value; equal values return 0, and because Collections.sort is stable
		// their order is kept. Sort 3 and sort 7, both selected, give 3 first, and a selected sort
		// 5 comes before an unselected sort 1.
		private int compareSort(TreeItem<FuncModule> o1, TreeItem<FuncModule> o2) {
			if (o1.getValue().getSort() > o2.getValue().getSort()) {
				return 1;
			}
			return o1.getValue().getSort() < o2.getValue().getSort() ? -1 : 0;
		}
	};

	/**
	 * Records only this item; callers do the descent.
	 */
	private void checkAssign(TreeItem<FuncModule> item, List<String> list) {

		FuncModule func = item.getValue();
		if (item.getValue().isSelected()) {
			list.add(func.getId());
		}
	}

	/**
	 * Collects selected ids from the root and three levels below it, so deeper selections are not
	 * sent, then notifies listeners through changed.
	 */
	public void addStatisticMenuReq(TreeItem<FuncModule> root) throws MException {

		List<String> listFunc = new LinkedList<>();

		checkAssign(root, listFunc);

		for (TreeItem<FuncModule> one : root.getChildren()) {

			checkAssign(one, listFunc);

			for (TreeItem<FuncModule> two : one.getChildren()) {

				checkAssign(two, listFunc);

				for (TreeItem<FuncModule> three : two.getChildren()) {

					checkAssign(three, listFunc);
				}
			}
		}
		
		pfa.addStatisticMenuReq(base.getUserId(), base.getPostId(), listFunc);

		changed();
	}

	/**
	 * Replaces the saved ids rather than merging them.
	 */
	public void queryStatisticMenu() throws MException {

		PRbac.GetStatisticMenuResp resp = pfa.getStatisticMenuReq(base.getUserId(), base.getPostId());

		listAssign.clear();
		mapAssign.clear();

		listAssign.addAll(resp.getMenuIdList());
		listAssign.forEach(funcId -> mapAssign.put(funcId, funcId));
	}

	/**
	 * Updates the given User objects in place with role data for funcId; users with a duplicate id
	 * share one map entry.
	 */
	public void queryMenuPermision(String funcId, List<User> listUser) throws MException {

		// (1)用户ID集合,用于请求数据
		List<String> listId = new LinkedList<>();

		// (2)准备用户的映射用于设置 roleViaUser
		Map<String, User> map = new HashMap<>();
		listUser.forEach(user -> {

			listId.add(user.getId());

			map.put(user.getId(), user);
		});

		// (3)请求数据
		PRbac.GetMenuPermisionResp resp = pfa.getMenuPermisionReq(funcId, listId);

		// (4)用返回结果更新用户
		List<PRbac.RoleViaUser> list = resp.getRoleViaUserList();
		list.forEach(rvu -> {

			User user = map.get(rvu.getUserId());
			user.update(rvu);

		});
	}

	/**
	 * Resolves role ids to affected user ids on the server, then loads those users.
	 */
	public List<User> queryAffectedUsers(List<String> listRole) throws MException {

		List<String> listUserId = pfa.getAffectedUsersReq(listRole);

		List<User> listUser = userMng.getUserList(listUserId);

		return listUser;
	}

	/**
	 * Sends funcId with its ancestors and descendants, as found in the tree built at init, so the
	 * whole branch is granted together.
	 */
	public void assignMenuViaRoles(String userId, String funcId, List<String> listRole) throws MException {

		List<String> listFunc = new LinkedList<>();
		getAllParent(funcId, listFunc);
		getAllChildren(funcId, listFunc);
		
		pfa.assignMenuViaRolesReq(userId, listFunc, listRole);
	}

	/**
	 * Uses the same branch expansion as assignMenuViaRoles, so removal covers ancestors and
	 * descendants too.
	 */
	public void unassignMenuViaRoles(String userId, String funcId, List<String> listRole) throws MException {

		List<String> listFunc = new LinkedList<>();
		getAllParent(funcId, listFunc);
		getAllChildren(funcId, listFunc);
		
		pfa.unassignMenuViaRolesReq(userId, listFunc, listRole);
	}
}
