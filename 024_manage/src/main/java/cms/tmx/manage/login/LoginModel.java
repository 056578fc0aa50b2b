/*
 * Signs a user in and out and drives the start of a session. login checks the input, signs in
 * through IUserApi, records the user, password, post and party on IBaseApi, picks the post, fills
 * the core event with the user's and post's details, then sends the session events in a fixed
 * order, failing if the menus query fails, and swaps the sign-in windows for the main window. The
 * last chosen post and the signed-in user names are kept through LoginConfMng. logout signs out
 * only when a user id is set and clears the ids even if the gateway call fails.
 */
package cms.tmx.manage.login;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IPartyApi;
import cms.tmx.api.mng.IPostApi;
import cms.tmx.api.mng.IUserApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.hierarchy.PPost;
import cms.tmx.datatype.proto.user.PUser;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.Post;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

/**
 * Signs the user in through the gateway and starts the session: the post (chosen in a dialog when
 * the user has several), the user's and post's names in the core event, "stage.pre.login" (the
 * addons load the user's data), the user's function modules ("query.menus"), the user's layout ("ui.switch", "check.rights"), then the main window in
 * place of the sign-in window and "stage.after.login". Signs out on exit.
 */
@Creatable
@Singleton
public class LoginModel {

	private static final Logger logger = LogManager.getLogger(LoginModel.class);
	private static final String MAIN_WINDOW = "cms.tmx.twin.main";
	private static final String[] LOGIN_WINDOWS = { "cms.tmx.twin.login", "cms.tmx.twin.login.pro" };
	private static final String LAST_POST = "login.last.post.";

	@Inject
	private IUserApi userApi;
	@Inject
	private IPostApi postApi;
	@Inject
	private IPartyApi partyApi;
	@Inject
	private IBaseApi bmi;
	@Inject
	private MEventService es;
	@Inject
	private EModelService ms;
	@Inject
	private MApplication app;
	@Inject
	private MObjFactory of;
	@Inject
	private DialogFactory df;
	@Inject
	private LoginConfMng lcm;
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	/**
	 * Signs in; a refusal (a wrong password, an unknown user, no post) comes back as an
	 * MException whose description is the program's message for it.
	 */
	public void login(String user, String password) throws MException {
		if (user == null || user.trim().isEmpty()) {
			throw new MException(-1, "请输入用户名");
		}
		if (password == null || password.isEmpty()) {
			throw new MException(-1, "请输入密码");
		}
		// Blank names are refused above, but a name with spaces around it is trimmed here; the
		// password is never trimmed.
		user = user.trim();
		MEvent result = userApi.userLogin(user, password);
		String userId = result.getStr("userId");
		// The user id and password are set on IBaseApi before the post queries that follow.
		bmi.setUserId(userId);
		bmi.setPwd(password);
		PPost.Post post = choosePost(userId);
		bmi.setPostId(post.getPostId());
		bmi.setPartyId(post.getPartyId());
		// Remembered under the user id, so the post dialog can preselect it at the next sign-in.
		lcm.getUserProps().setValue(LAST_POST + userId, post.getPostId());

		PUser.User detail = userApi.getUserDetail(userId);
		PHierarchy.Party party = partyApi.getParty(post.getPartyId());
		eCore.put("user_login", user);
		eCore.put("password", password);
		eCore.put(MxDict.USER_ID, userId);
		// Falls back to the login name when the user has no detail or an empty user name.
		eCore.put("user_name", detail == null || detail.getUserName().isEmpty() ? user : detail.getUserName());
		eCore.put("post_id", post.getPostId());
		eCore.put("post_name", post.getPostName());
		eCore.put("party_id", post.getPartyId());
		eCore.put("party_name", party == null ? "" : party.getName());
		// Done before the session events, so the name is remembered even if a later step fails.
		rememberUser(user);
		es.sendEvent(MxTopic.STAGE_PRE_LOGIN, null);

		MEvent menus = new MEvent();
		// The handlers fill the menus event; a result that is not OK aborts the sign-in with its
		// code and description, after the user and post data have already been set.
		es.sendEvent(MxTopic.QUERY_MENUS, menus);
		if (!menus.isOK()) {
			throw new MException(menus.getCode(), menus.getDesc());
		}
		es.sendEvent(MxTopic.STAGE_ON_LOGIN, null);
		MEvent sw = new MEvent();
		sw.put(MxDict.USER_ID, userId);
		es.sendEvent(MxTopic.UI_SWITCH, sw);
		es.sendEvent(MxTopic.CHECK_RIGHTS, null);
		// The main window is shown before STAGE_AFTER_LOGIN is sent.
		showMainWindow();
		es.sendEvent(MxTopic.STAGE_AFTER_LOGIN, null);
		es.postEvent("shrink", null);
	}

	/** The user's post: the only one, or the one chosen in the post dialog. */
	private PPost.Post choosePost(String userId) throws MException {
		// No posts, or a null list, ends the sign-in with an MException.
		List<PPost.Post> posts = postApi.getPosts(postApi.getPostIdList(userId));
		if (posts == null || posts.isEmpty()) {
			throw new MException(-1, "该用户未分配岗位");
		}
		if (posts.size() == 1) {
			return posts.get(0);
		}
		// With several posts, each is converted to a Post entity for the dialog.
		List<Post> list = new ArrayList<>();
		for (PPost.Post p : posts) {
			Post item = new Post();
			item.update(p);
			list.add(item);
		}
		SelectPostDialog dlg = of.create(SelectPostDialog.class);
		dlg.setInfo(userId, list);
		dlg.setLastSelectPostId(lcm.getUserProps().get(LAST_POST + userId));
		MxDialog dialog = df.create(dlg, "选择岗位");
		// The dialog's OK button is handed to the post dialog along with the user's posts.
		dlg.setBtnSure(dialog.getButton(ButtonType.OK));
		// Cancelling, or confirming without a choice, ends the sign-in.
		if (dialog.launch() != ButtonType.OK || dlg.getPost() == null) {
			throw new MException(-1, "请选择岗位");
		}
		for (PPost.Post p : posts) {
			if (p.getPostId().equals(dlg.getPost().getId())) {
				return p;
			}
		}
		// Reached only when the chosen id matches no post; the first post is used.
		return posts.get(0);
	}

	/**
	 * Moves the name to the front without duplicating it: ["b", "a"] signed in as "a" becomes
	 * ["a", "b"].
	 */
	private void rememberUser(String user) {
		List<String> users = lcm.getUserList();
		users.remove(user);
		users.add(0, user);
		lcm.setUserList(users);
	}

	/** The main window is shown; the sign-in windows are closed once this event is handled. */
	private void showMainWindow() {
		MWindow main = (MWindow) ms.find(MAIN_WINDOW, app);
		main.setToBeRendered(true);
		main.setVisible(true);
		// The sign-in windows are hidden on a later pass of the JavaFX thread, and only those
		// still rendered; an id not found in the application model is skipped.
		Platform.runLater(() -> {
			for (String id : LOGIN_WINDOWS) {
				MWindow w = (MWindow) ms.find(id, app);
				if (w != null && w.isToBeRendered()) {
					w.setVisible(false);
					w.setToBeRendered(false);
				}
			}
		});
	}

	/** Signs the user out at the gateway, if one is signed in. */
	public void logout() {
		if (bmi.getUserId() == null || bmi.getUserId().isEmpty()) {
			return;
		}
		try {
			userApi.userLogout();
		} catch (MException e) {
			// A failed sign-out is only logged, and the ids below are cleared anyway.
			logger.error("用户登出失败: " + e.getDesc());
		}
		bmi.setUserId("");
		bmi.setPostId("");
		bmi.setPartyId("");
	}
}
