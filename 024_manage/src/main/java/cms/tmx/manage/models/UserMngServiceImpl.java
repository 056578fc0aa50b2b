/*
 * Converts between the entity User and the PUser.User message, and forwards requests for users,
 * locks, controls, logs and opinions to IUserApi; the password policy goes to ISystemApi. Every
 * user converted from a reply, or saved by addUser or updateUser, passes through cache. cache
 * keeps the users map and sets, in place, one name property and one credit-name property per id.
 * Because those properties are made once and only set afterwards, a view bound to getUserName
 * keeps showing the latest name. getCachedUser and getUserName read the cache first and fall back
 * to getUserDetail, and both log queries page through the server until its total is reached.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.ISystemApi;
import cms.tmx.api.mng.IUserApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.user.PUser;
import cms.tmx.datatype.proto.user.PUserControl;
import cms.tmx.entity.LoggerMessage;
import cms.tmx.entity.LoggerMsgPage;
import cms.tmx.entity.Opinions;
import cms.tmx.entity.PwdExpiredCtrl;
import cms.tmx.entity.User;
import cms.tmx.entity.UserControl;
import cms.tmx.entity.UserControlResp;
import cms.tmx.entity.UserLock;
import cms.tmx.entity.UserLockInfo;
import cms.tmx.entity.factory.UserFactory;
import cms.tmx.manage.IUserService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The user management service on the management server: users, their posts, party and sign-in
 * controls, the lock policy, the operation log and the opinions. Users fetched are cached, and
 * each user's name is a property that fills in when the user is fetched.
 */
@Creatable
@Singleton
public class UserMngServiceImpl implements IUserService {

	/** User control types: 1 a MAC address, 2 an IP address. */
	private static final int CONTROL_MAC = 1;
	private static final int CONTROL_IP = 2;

	@Inject
	private IUserApi userApi;
	@Inject
	private IBaseApi bmi;
	@Inject
	private ISystemApi systemApi;
	@Inject
	private UserFactory uf;

	/**
	 * Keyed by user id; ConcurrentHashMap lets computeIfAbsent and put from different callers run
	 * without extra locking.
	 */
	private final Map<String, User> users = new ConcurrentHashMap<>();
	/**
	 * One property per id that is never replaced once made, so bindings to it stay live; it starts
	 * empty and cache sets it.
	 */
	private final Map<String, StringProperty> names = new ConcurrentHashMap<>();
	/**
	 * Filled only through cache, so an id that has not been cached reads as empty here.
	 */
	private final Map<String, StringProperty> creditNames = new ConcurrentHashMap<>();

	/**
	 * Copies every field of the reply into a fresh entity from the factory and caches it, so every
	 * fetch also refreshes the name properties.
	 */
	private User toUser(PUser.User u) {
		User user = uf.create();
		user.setId(u.getUserId());
		user.setName(u.getUserName());
		user.setPhone(u.getCellphone());
		user.setEmail(u.getEmail());
		user.setAddress(u.getAddress());
		user.setCode(u.getCode());
		user.setCreator(u.getCreator());
		user.setUpdater(u.getUpdater());
		user.setUseCreditName(u.getCreditName());
		// Status and credit type are numbers in the message and are kept as their decimal text;
		// for example status 3 becomes "3".
		user.getStatus().setRaw(String.valueOf(u.getStatus()));
		user.getUserCreditType().setRaw(String.valueOf(u.getUserCreditType()));
		cache(user);
		return user;
	}

	/**
	 * Builds the message for add and update. Password, status and credit type are set only when
	 * present, so an empty password leaves the message's password unset. Integer.parseInt throws
	 * NumberFormatException on non-numeric raw text, and protobuf string setters throw
	 * NullPointerException when given null.
	 */
	private PUser.User toProto(User user) {
		PUser.User.Builder b = PUser.User.newBuilder();
		b.setUserId(user.getId());
		b.setUserName(user.getName());
		b.setCellphone(user.getPhone());
		b.setEmail(user.getEmail());
		b.setAddress(user.getAddress());
		b.setCode(user.getCode());
		b.setCreditName(user.getUseCreditName());
		if (user.getPwd() != null && !user.getPwd().isEmpty()) {
			b.setPassword(user.getPwd());
		}
		if (user.getStatus() != null && !user.getStatus().getRaw().isEmpty()) {
			b.setStatus(Integer.parseInt(user.getStatus().getRaw()));
		}
		if (user.getUserCreditType() != null && !user.getUserCreditType().getRaw().isEmpty()) {
			b.setUserCreditType(Integer.parseInt(user.getUserCreditType().getRaw()));
		}
		return b.build();
	}

	/**
	 * Replaces the cached user but only sets the name properties, so computeIfAbsent makes each
	 * property once per id.
	 */
	private void cache(User user) {
		users.put(user.getId(), user);
		String name = user.getName();
		String credit = user.getUseCreditName();
		names.computeIfAbsent(user.getId(), k -> new SimpleStringProperty("")).set(name);
		creditNames.computeIfAbsent(user.getId(), k -> new SimpleStringProperty("")).set(credit);
	}

	@Override
	public User getActiveUser() throws MException {
		// Like every fetch through toUser, this also caches the active user.
		return toUser(userApi.getActiveUser());
	}

	@Override
	public User getUserDetail(String userId) throws MException {
		// When there is no reply, the fallback user is cached as well, so a later getCachedUser
		// for that id returns the empty-named user without asking the server again. A null id
		// becomes "".
		PUser.User u = userApi.getUserDetail(userId);
		// no such user (e.g. an order's empty wth_user_id): a user of that id with an empty name,
		// so that callers show the id instead
		return u != null ? toUser(u) : toUser(PUser.User.newBuilder().setUserId(userId == null ? "" : userId).build());
	}

	@Override
	public List<User> getUserList(List<String> userIds) throws MException {
		List<User> list = new LinkedList<>();
		// Null or empty ids return an empty list with no server call, so queryUserNameMap may pass
		// an empty list when nothing is missing.
		if (userIds == null || userIds.isEmpty()) {
			return list;
		}
		// Keeps the order of the api's reply; each user is cached as it is converted.
		for (PUser.User u : userApi.getUserList(userIds)) {
			list.add(toUser(u));
		}
		return list;
	}

	@Override
	public List<String> getUserIds(String partyId, PHierarchy.GetUserIdsViaPartyReq.GetOption option)
			throws MException {
		return userApi.getUserIds(partyId, option);
	}

	@Override
	public List<String> getUserIds(String partyId) throws MException {
		return userApi.getUserIds(partyId);
	}

	/** The user's name; a user not fetched yet (by getUserList, queryUserNameMap ...) is fetched first. */
	@Override
	public StringProperty getUserName(String userId) {
		if (userId != null && !userId.isEmpty()) {
			try {
				// Called only for its side effect: on a miss, getUserDetail and toUser set the
				// very property returned below.
				getCachedUser(userId);
			} catch (MException e) {
				// the name stays empty
			}
		}
		// Null and empty ids share the one property under "", which this method never fetches for.
		return names.computeIfAbsent(userId == null ? "" : userId, k -> new SimpleStringProperty(""));
	}

	@Override
	public StringProperty getCreditUserName(String userId) {
		// Never fetches, so the credit name appears only after some other call has cached the
		// user.
		return creditNames.computeIfAbsent(userId == null ? "" : userId, k -> new SimpleStringProperty(""));
	}

	/** Fetches the users not cached yet, so that their names fill in. */
	@Override
	public void queryUserNameMap(List<String> userIds) throws MException {
		// Keeps each id at most once and skips null, empty and cached ids; for example, [u1, u1,
		// "", u2] with u2 cached gives [u1]. userIds itself must not be null.
		List<String> missing = new ArrayList<>();
		for (String id : userIds) {
			if (id != null && !id.isEmpty() && !users.containsKey(id) && !missing.contains(id)) {
				missing.add(id);
			}
		}
		// The returned list is dropped; the call is made for cache's effect on the name
		// properties.
		getUserList(missing);
	}

	@Override
	public User getCachedUser(String userId) throws MException {
		User user = users.get(userId);
		// Cached users are returned without asking the server, so changes made elsewhere show only
		// after a fresh fetch.
		return user != null ? user : getUserDetail(userId);
	}

	public String addUser(User user) throws MException {
		// The server assigns the id, and it is written onto the caller's entity before caching, so
		// that object carries it afterwards.
		String id = userApi.addUser(toProto(user));
		user.setId(id);
		cache(user);
		return id;
	}

	public void updateUser(User user) throws MException {
		// Caches the caller's entity as it was sent; nothing is read back from the server.
		userApi.updateUser(toProto(user));
		cache(user);
	}

	/** Enables (status 1, 正常) or disables (status 3, 停用: the user's post_status node) the user. */
	public void enableUser(boolean enable, User user) throws MException {
		if (user == null) {
			throw new MException(-1, "请选择用户");
		}
		// Starts from the full current message and overrides only the status, so every other field
		// is sent unchanged.
		PUser.User p = toProto(user).toBuilder().setStatus(enable ? 1 : 3).build();
		userApi.updateUser(p);
		// Set only after the update call returns, so an exception leaves the entity's status as it
		// was.
		user.getStatus().setRaw(enable ? "1" : "3");
	}

	/** UserApiImpl takes the party first (IUserApi's parameter names read the other way). */
	public void assignUserToParty(String partyId, String userId) throws MException {
		userApi.assignUserToParty(partyId, userId);
	}

	/** Puts the user in exactly the given posts. */
	public void assignUserToPostReq(String userId, Collection<String> postIds) throws MException {
		userApi.assignUserToPost(userId, postIds);
	}

	public void resetPwd(String userId, String pwd) throws MException {
		userApi.resetPwd(userId, pwd);
	}

	/** The lock policy and the users locked now. */
	public UserLock getUserLock() throws MException {
		// One request of up to 150 rows, starting at row 1 with nextId "0"; no further pages are
		// asked for.
		PBase.Pager.Builder pager = PBase.Pager.newBuilder();
		pager.setStartRow(1);
		pager.setPageSize(150);
		pager.setNextId("0");
		PUser.GetUserLockInfoResp resp = userApi.getUserLockInfo(pager.build());
		UserLock lock = new UserLock();
		// The reply's duration is narrowed to int for UserLock.
		lock.setLockDuration((int) resp.getLockDuration());
		lock.setMaxCount(resp.getMaxRetryCount());
		for (PUser.UserLockInfo i : resp.getUserLockInfoList()) {
			UserLockInfo info = new UserLockInfo();
			info.update(i);
			lock.getList().add(info);
		}
		return lock;
	}

	/** Sets the lock policy: seconds locked after maxCount failed sign-ins. */
	public void setUserLock(long lockDuration, int maxCount) throws MException {
		// Option number 1 carries the two numbers and no ids; unLockUser uses number 2 with one id
		// and zeros.
		userApi.setUserLockInfo(PUser.SetUserLockInfoReq.Option.forNumber(1), lockDuration, maxCount, null);
	}

	public void unLockUser(String userId) throws MException {
		List<String> ids = new ArrayList<>();
		ids.add(userId);
		// A one-element id list; the duration and count are sent as 0.
		userApi.setUserLockInfo(PUser.SetUserLockInfoReq.Option.forNumber(2), 0, 0, ids);
	}

	/** The MAC and IP addresses the user may sign in from, and the password expiry. */
	@SuppressWarnings("unchecked")
	public UserControlResp getUserControl(String userId) throws MException {
		// The map must hold "list" with PUserControl.UserControl items, and the loop throws
		// NullPointerException without it; "user" is optional.
		Map<String, Object> map = userApi.getUserControl(userId);
		UserControlResp resp = new UserControlResp();
		for (PUserControl.UserControl c : (List<PUserControl.UserControl>) map.get("list")) {
			UserControl uc = new UserControl();
			uc.setType(c.getType());
			uc.setValue(c.getValue());
			uc.setFlag(c.getFlag());
			resp.getList().add(uc);
		}
		PwdExpiredCtrl pwd = new PwdExpiredCtrl();
		Object p = map.get("user");
		// instanceof is false for null too, so without a "user" entry the expiry keeps
		// PwdExpiredCtrl's default.
		if (p instanceof PUserControl.PwdExpiredCtrl) {
			pwd.setPwd_expired_duration(((PUserControl.PwdExpiredCtrl) p).getPwdExpiredDuration());
		}
		resp.setPwd(pwd);
		return resp;
	}

	/** Stores the user's addresses; the MAC and IP controls are on when their flags are set. */
	public void updateUserControl(List<UserControl> controls, String userId, boolean mac, boolean ip,
			PwdExpiredCtrl pwd) throws MException {
		PUserControl.UpdateUserControlReq.Builder b = PUserControl.UpdateUserControlReq.newBuilder();
		b.setOpUser(bmi.getOpUser());
		b.setUserId(userId);
		b.setMacFlag(mac);
		b.setIpFlag(ip);
		// Each address's flag follows its type: MAC entries take mac, IP entries take ip, and
		// other types keep their own flag. For example, a type-2 entry with mac=true and ip=false
		// is sent with flag false.
		for (UserControl c : controls) {
			b.addUserControl(PUserControl.UserControl.newBuilder().setType(c.getType()).setValue(c.getValue())
					.setFlag(c.getType() == CONTROL_MAC ? mac : c.getType() == CONTROL_IP ? ip : c.isFlag()));
		}
		// A null pwd leaves the password control unset in the request.
		if (pwd != null) {
			b.setPwdControl(PUserControl.PwdExpiredCtrl.newBuilder().setPwdExpiredDuration(pwd.getPwd_expired_duration()));
		}
		userApi.updateUserControl(b.build());
	}

	/**
	 * Builds one request from the page's user, dates and paging state and returns the raw reply;
	 * both log queries share it.
	 */
	private PMisc.GetUserLogResp queryLog(LoggerMsgPage<LoggerMessage> page) throws MException {
		PMisc.GetUserLogReq.Builder b = PMisc.GetUserLogReq.newBuilder();
		b.setOpUser(bmi.getOpUser());
		b.setUserId(page.getUserId());
		b.setBeginDate(page.getBeginDate());
		b.setEndDate(page.getEndDate());
		PBase.Pager.Builder pager = PBase.Pager.newBuilder();
		// The page writes its own paging state into the pager, so the page object decides which
		// slice each call asks for.
		page.updatePager(pager);
		b.setPager(pager);
		return userApi.getUserLogReq(b.build());
	}

	private static LoggerMessage toMessage(PMisc.UserLog l) {
		LoggerMessage m = new LoggerMessage();
		m.setUserId(l.getUserId());
		m.setUserName(l.getUserName());
		m.setAction(l.getAction());
		m.setDate(l.getDate());
		m.setIp(l.getIp());
		m.setMac(l.getMac());
		m.setSn(l.getSn());
		m.setReason(l.getReason());
		return m;
	}

	/** Fills the page with its rows of the operation log. */
	@Override
	public void query(LoggerMsgPage<LoggerMessage> page) throws MException {
		// initParam runs before the first request, so paging starts from the page's initial state
		// each time query is called.
		page.initParam();
		List<LoggerMessage> rows = new ArrayList<>();
		PMisc.GetUserLogResp resp;
		// Repeats while hasNext, given the reply's total, reports more rows and the last reply had
		// rows. The row check stops the loop if the server returns an empty page before the total
		// is reached.
		do {
			resp = queryLog(page);
			resp.getUserLogList().forEach(l -> rows.add(toMessage(l)));
		} while (page.hasNext(resp.getTotal()) && resp.getUserLogCount() > 0);
		// All fetched rows reach the page at once, after the loop.
		page.updateData(rows);
	}

	/** All rows of the operation log that the page's criteria select, for the export. */
	public List<LoggerMessage> queryAllLogger(LoggerMsgPage<LoggerMessage> page) throws MException {
		// A separate page with the same user and dates, so the caller's page and its paging state
		// stay untouched.
		LoggerMsgPage<LoggerMessage> all = new LoggerMsgPage<>();
		all.setUserId(page.getUserId());
		all.setBeginDate(page.getBeginDate());
		all.setEndDate(page.getEndDate());
		// The page size is at least the caller's known total; for example, total 730 with page
		// size 50 gives 730, so one request usually returns everything, and the loop still asks
		// again if the server's total is larger.
		all.setPageSize(Math.max(page.getTotalCount(), page.getPageSize()));
		all.initParam();
		List<LoggerMessage> rows = new ArrayList<>();
		PMisc.GetUserLogResp resp;
		do {
			resp = queryLog(all);
			resp.getUserLogList().forEach(l -> rows.add(toMessage(l)));
		} while (all.hasNext(resp.getTotal()) && resp.getUserLogCount() > 0);
		return rows;
	}

	/** Sends an opinion, with the file (if any) attached. */
	@Override
	public void setOpinion(String operatorId, File file) throws MException {
		PMisc.SetOpinionsReq.Builder b = PMisc.SetOpinionsReq.newBuilder();
		b.setOpUser(bmi.getOpUser());
		b.setOperatorId(operatorId);
		// With a null file the opinion is sent without a file name or content.
		if (file != null) {
			try {
				b.setFileName(file.getName());
				// The whole file is read into memory and sent as Base64 text.
				b.setContent(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
			} catch (java.io.IOException e) {
				// The IOException becomes an MException that names only the file.
				throw new MException(-1, "读取文件失败：" + file.getName());
			}
		}
		userApi.setOpinionsReq(b.build());
	}

	@Override
	public List<Opinions> queryOpinion(String partyId, String userId) throws MException {
		PMisc.GetOpinionsReq.Builder b = PMisc.GetOpinionsReq.newBuilder();
		b.setOpUser(bmi.getOpUser());
		b.setPartyId(partyId);
		b.setUserId(userId);
		List<Opinions> list = new ArrayList<>();
		// Only the content, create date and response of each opinion are copied.
		for (PMisc.Opinion o : userApi.GetOpinionsReq(b.build()).getOpinionList()) {
			Opinions op = new Opinions();
			op.setContent(o.getContent());
			op.setCreateDate(o.getCreateDate());
			op.setResponse(o.getResponse());
			list.add(op);
		}
		return list;
	}

	@Override
	public PwdExpiredCtrl getPwdCtrl() throws MException {
		PwdExpiredCtrl ctrl = new PwdExpiredCtrl();
		// A new entity on every call, with only the expiry duration filled.
		ctrl.setPwd_expired_duration(systemApi.GetPwdCtrlReq().getPwdExpiredDuration());
		return ctrl;
	}

	@Override
	public void updatePwdCtrl(PwdExpiredCtrl ctrl) throws MException {
		// ctrl must not be null.
		systemApi.UpdatePwdCtrlReq(PUserControl.PwdExpiredCtrl.newBuilder()
				.setPwdExpiredDuration(ctrl.getPwd_expired_duration()).build());
	}
}
