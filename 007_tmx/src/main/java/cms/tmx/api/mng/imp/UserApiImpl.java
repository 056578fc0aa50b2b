/*
 * Client-side user management calls. Each public method fills a protobuf request, puts it into a
 * new MEvent and hands it to action or login together with one of the injected service defines and
 * a request code. It then reads the reply back from the same event and passes its status to
 * checkStatus before returning any data. Most requests carry the operator from bmi, while the two
 * login paths resolve an 11-character account id first and, on success, write that id and the
 * entered password into the shared eCore event. Every password is encrypted with DesEncrypt before
 * it is sent.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines.HierachyServiceDefine;
import cms.tmx.api.MngServiceDefines.LoggerMessageServiceDefine;
import cms.tmx.api.MngServiceDefines.OpinionServiceDefine;
import cms.tmx.api.MngServiceDefines.PersonalUserServiceDefine;
import cms.tmx.api.MngServiceDefines.UserServiceDefine;
import cms.tmx.api.mng.IUserApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.utils.DesEncrypt;
import cms.tmx.datatype.proto.PBase.OpStatus;
import cms.tmx.datatype.proto.PBase.OpUser;
import cms.tmx.datatype.proto.PBase.Pager;
import cms.tmx.datatype.proto.account.PPersonalAccnt.PersonalLoginReq;
import cms.tmx.datatype.proto.account.PPersonalAccnt.PersonalLogoutReq;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.AssignUserToPartyReq;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetUserIdsViaPartyReq;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetUserIdsViaPartyReq.GetOption;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetUserIdsViaPartyResp;
import cms.tmx.datatype.proto.hierarchy.PPost.AssignUserToPostReq;
import cms.tmx.datatype.proto.misc.PMisc.GetOpinionsReq;
import cms.tmx.datatype.proto.misc.PMisc.GetOpinionsResp;
import cms.tmx.datatype.proto.misc.PMisc.GetUserLogReq;
import cms.tmx.datatype.proto.misc.PMisc.GetUserLogResp;
import cms.tmx.datatype.proto.misc.PMisc.SetOpinionsReq;
import cms.tmx.datatype.proto.user.PUser;
import cms.tmx.datatype.proto.user.PUser.GetUserIdReq;
import cms.tmx.datatype.proto.user.PUser.GetUserLockInfoReq;
import cms.tmx.datatype.proto.user.PUser.GetUserLockInfoResp;
import cms.tmx.datatype.proto.user.PUser.GetUsersResp;
import cms.tmx.datatype.proto.user.PUser.LoginReq;
import cms.tmx.datatype.proto.user.PUser.LoginResp;
import cms.tmx.datatype.proto.user.PUser.LogoutReq;
import cms.tmx.datatype.proto.user.PUser.NewUserReq;
import cms.tmx.datatype.proto.user.PUser.ResetPasswordReq;
import cms.tmx.datatype.proto.user.PUser.SetUserLockInfoReq;
import cms.tmx.datatype.proto.user.PUser.UpdateUserReq;
import cms.tmx.datatype.proto.user.PUser.User;
import cms.tmx.datatype.proto.user.PUser.UserRegisterReq;
import cms.tmx.datatype.proto.user.PUser.VerifyUserPasswordReq;
import cms.tmx.datatype.proto.user.PUserControl.GetUserControlReq;
import cms.tmx.datatype.proto.user.PUserControl.GetUserControlResp;
import cms.tmx.datatype.proto.user.PUserControl.UpdateUserControlReq;
import cms.tmx.define.MxDict;
import cms.tmx.utils.CommUtils;
import cms.tmx.utils.DateTimeUtils;
import cms.tmx.utils.StringUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class UserApiImpl extends CallApi implements IUserApi {

	/**
	 * Overwritten from bmi on every getActiveUser call, even when the cached user is returned.
	 */
	private String userId;

	/**
	 * Cache for getActiveUser; it is set only while still null and is never cleared in this class,
	 * so later calls return the first user loaded.
	 */
	private User user;

	@Inject
	private BaseApiImpl bmi;

	@Inject
	private UserServiceDefine usd;

	@Inject
	private PersonalUserServiceDefine pUsd;

	@Inject
	private LoggerMessageServiceDefine lsd;

	@Inject
	private HierachyServiceDefine hsd;

	@Inject
	private MConfService cs;

	// complain
	@Inject
	private OpinionServiceDefine opi;

	private Logger logger = LogManager.getLogger(UserApiImpl.class);

	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	/**
	 * Rows requested per page in getUserIds, so the start rows run 1, 201, 401 and so on.
	 */
	private final static int PAGE_SIZE = 200;
	/**
	 * Required length of the account id used to log in; a name whose lookup returns an empty id is
	 * rejected unless the name itself has this length.
	 */
	private final static int USER_ID_LEN = 11;

	@Override
	public User getActiveUser() throws MException {
		userId = bmi.getUserId();
		// A null id from bmi skips the lookup and returns whatever is cached, which may be null.
		if (user == null && (userId != null)) {
			user = getUserDetail(userId);
		}
		return user;
	}

	@Override
	public User getUserDetail(String userId) throws MException {
		List<String> list = new LinkedList<>();
		// Wraps the single id so the batch lookup can be reused; an empty reply list makes this
		// method return null instead of throwing.
		list.add(userId);
		List<User> users = getUserList(list);
		if (users.size() > 0) {
			return users.get(0);
		}
		return null;
	}

	@Override
	public List<User> getUserList(List<String> userIds) throws MException {
		// 构造消息
		MEvent event = new MEvent();
		PUser.GetUsersReq.Builder uBuilder = PUser.GetUsersReq.newBuilder();
		// Uses bmi's operator variant, not the private getOpUserWithOutCpu defined further down in
		// this class.
		uBuilder.setOpUser(bmi.getOpUserWithOutCpu());
		userIds.forEach(item -> {
			uBuilder.addUserId(item);
		});
		event.setObj(uBuilder.build());
		// 发送请求
		action(usd, "146", event);
		// 处理返回结果
		GetUsersResp resp = event.getObj(GetUsersResp.class);
		checkStatus(resp.getStatus());
		return resp.getUserList();
	}

	@Override
	public boolean VerifyUserPassword(String userId, String oldPwd) throws MException {
		MEvent event = new MEvent();
		VerifyUserPasswordReq.Builder newBuilder = VerifyUserPasswordReq.newBuilder();
		newBuilder.setUserId(userId);
		try {
			// Encrypted with a fixed key; any failure is logged and rethrown as MException -1, so
			// no request is sent with an unencrypted password.
			String decrypt = DesEncrypt.encrypt(oldPwd, "CHANGEME");
			newBuilder.setPassword(decrypt);

		} catch (Exception e) {
			logger.error("密码加密失败", e);
			throw new MException(-1, "密码加密失败");
		}

		event.setObj(newBuilder.build());

		action(usd, "141", event);
		checkStatus(event.getObj());

		// checkStatus runs first, so only statuses it lets through reach this test; of those, only
		// codes 1 and 11 count as a matching password.
		OpStatus status = OpStatus.class.cast(event.getObj());
		int code = status.getStatus();
		if (code != 1 && code != 11)
			return false;

		return true;
	}

	@Override
	public String addUser(User user) throws MException {
		MEvent event = new MEvent();
		NewUserReq.Builder newBuilder = NewUserReq.newBuilder();
		newBuilder.setOpUser(bmi.getOpUser());
		newBuilder.setUser(user);
		event.setObj(newBuilder.build());
		action(usd, "140", event);

		checkStatus(event.getObj());
		// The reply is a bare OpStatus, and its data string is returned to the caller.
		return OpStatus.class.cast(event.getObj()).getData();
	}

	@Override
	public void updateUser(User user) throws MException {
		MEvent event = new MEvent();
		UpdateUserReq.Builder newBuilder = UpdateUserReq.newBuilder();
		newBuilder.setOpUser(bmi.getOpUser());
		newBuilder.setUser(user);
		event.setObj(newBuilder.build());
		action(usd, "143", event);

		checkStatus(event.getObj());
	}

	@Override
	public void assignUserToParty(String partyId, String userId) throws MException {
		MEvent event = new MEvent();
		AssignUserToPartyReq.Builder aBuilder = AssignUserToPartyReq.newBuilder();
		aBuilder.setOpUser(bmi.getOpUser());
		aBuilder.setPartyId(partyId);
		aBuilder.setUserId(userId);
		event.setObj(aBuilder.build());
		action(hsd, "740", event);

		checkStatus(event.getObj());
	}

	@Override
	public List<String> getUserIds(String partyId) throws MException {
		// Defaults to GET_OFFSPRING.
		return getUserIds(partyId, GetUserIdsViaPartyReq.GetOption.GET_OFFSPRING);
	}

	@Override
	public List<String> getUserIds(String partyId, GetOption option) throws MException {
		List<String> list = new LinkedList<>();
		boolean hasMore = false;
		int i = 0;
		// Pages are fetched until the reply's pagination reports no more rows, so one call may
		// send several requests.
		do {
			MEvent event = new MEvent();
			GetUserIdsViaPartyReq.Builder uBuilder = GetUserIdsViaPartyReq.newBuilder();
			uBuilder.setOpUser(bmi.getOpUser());
			uBuilder.setOption(option);
			uBuilder.setPartyId(partyId);
			Pager.Builder pBuilder = Pager.newBuilder();
			pBuilder.setPageSize(PAGE_SIZE);
			// i starts at 0 and is post-incremented, giving start rows 1, 201, 401 for the first
			// three pages.
			pBuilder.setStartRow(PAGE_SIZE * i++ + 1);
			uBuilder.setPager(pBuilder.build());

			event.setObj(uBuilder.build());
			action(hsd, "741", event);
			GetUserIdsViaPartyResp resp = event.getObj(GetUserIdsViaPartyResp.class);
			// Ids are appended before the status check, so on a thrown status the partial list is
			// not returned.
			list.addAll(resp.getUserIdList());

			checkStatus(resp.getStatus());
			hasMore = resp.getPagination().getHasMore();
		} while (hasMore);
		return list;
	}

	@Override
	public void resetPwd(String userId, String pwd) throws MException {
		MEvent event = new MEvent();
		ResetPasswordReq.Builder uBuilder = ResetPasswordReq.newBuilder();
		OpUser.Builder builder = OpUser.newBuilder();
		try {

			// The operator takes bmi's local IP and MAC. If bmi has no user id (empty string) or
			// getOpUser throws, the target userId stands in as the operator.
			OpUser opUser = bmi.getOpUser();
			builder.setIp(opUser.getLocalIp());
			builder.setMac(opUser.getMac());
			if (!"".equals(opUser.getUserId())) {
				builder.setUserId(opUser.getUserId());
			} else {
				builder.setUserId(userId);
			}
		} catch (Exception e) {
			builder.setUserId(userId);
		}
		uBuilder.setOpUser(builder.build());
		uBuilder.setUserId(userId);
		try {
			// Same fixed-key encryption and -1 error as VerifyUserPassword.
			String decrypt = DesEncrypt.encrypt(pwd, "CHANGEME");
			uBuilder.setPassword(decrypt);

		} catch (Exception e) {
			logger.error("密码加密失败", e);
			throw new MException(-1, "密码加密失败");
		}

		event.setObj(uBuilder.build());
		action(usd, "155", event);
		checkStatus(event.getObj());
	}

	@Override
	public void assignUserToPost(String userId, Collection<String> postIds) throws MException {
		MEvent event = new MEvent();
		AssignUserToPostReq.Builder uBuilder = AssignUserToPostReq.newBuilder();
		uBuilder.setOpUser(bmi.getOpUser());
		uBuilder.setUserId(userId);
		uBuilder.addAllPostId(postIds);

		event.setObj(uBuilder.build());
		action(hsd, "698", event);
		checkStatus(event.getObj());
	}

	@Override
	public MEvent userLogin(String user, String passwd) throws MException {
		MEvent event = new MEvent();

		String id = "";
		// 如果不为空格就是缓存，就用缓存的账号
		// userid refers to accout id
		if (StringUtils.isEmpty(bmi.getUserId())) {
			id = getIdByName(user);
		} else {
			id = bmi.getOpUser().getUserId();
		}

		// An empty lookup result keeps the typed name. For example "alice" stays "alice", fails
		// the 11-character check and throws 999997.
		if (!id.isEmpty()) {
			user = id;
		}
		if (user.length() != USER_ID_LEN) {
			throw new MException(999997, "用户名不存在");
		}
		// 登录请求
		LoginReq.Builder builder = LoginReq.newBuilder();
		// The operator comes from local machine details, with its user id replaced by the resolved
		// id.
		OpUser.Builder opUserB = getOpUserWithOutCpu();
		opUserB.setUserId(user);
		builder.setOpUser(opUserB.build());
		builder.setUserId(user);
		builder.setUuid(eCore.getStr("uuid"));
		try {
			String decrypt = DesEncrypt.encrypt(passwd, "CHANGEME");
			builder.setPassword(decrypt);

		} catch (Exception e) {
			logger.error("密码加密失败", e);
			throw new MException(-1, "密码加密失败");
		}

		// An "ip" entry in eCore takes precedence over the locally detected IP.
		builder.setIp(eCore.get("ip") == null ? CommUtils.getIP() : (String) eCore.get("ip"));
		builder.setMac(CommUtils.getMAC());
		builder.setHddSerial(CommUtils.getSerialNumber());
		event.setObj(builder.build());
		// The resolved id is attached to the event before login is called, alongside the request
		// object.
		event.put(MxDict.USER_ID, user);
		// 发送请求
		login(usd, "147", event);

		try {
			// The catch covers every Exception, so a failed status from checkStatus also surfaces
			// as this -1 conversion error instead of its own.
			LoginResp resp = event.getObj(LoginResp.class);
			OpStatus opStatus = resp.getOpStatus();
			checkStatus(opStatus);
		} catch (Exception e) {
			logger.error("登录回报类型转换异常", e);
			throw new MException(-1, "登录回报类型转换失败");
		}
		// Success only: the resolved id goes into the returned event and eCore, and the password
		// as entered is kept in eCore under ORG_PASSWORD.
		event.put("userId", user);
		eCore.put(MxDict.USER_ID, user);
		eCore.put("ORG_PASSWORD", passwd);
		return event;

	}

	@Override
	public void userLogout() throws MException {

		MEvent event = new MEvent();
		LogoutReq.Builder builder = LogoutReq.newBuilder();
		// The id to log out is taken from bmi's operator, not from the cached fields.
		String userId = bmi.getOpUser().getUserId();
		builder.setUserId(userId);
		builder.setOpUser(bmi.getOpUser());
		builder.setIp(eCore.get("ip") == null ? CommUtils.getIP() : (String) eCore.get("ip"));
		builder.setMac(CommUtils.getMAC());
		builder.setUuid(eCore.getStr("uuid"));
		event.setObj(builder.build());
		// 发送请求
		action(usd, "152", event);
		checkStatus(event.getObj());

	}

	@Override
	public void personalUserLogout() throws MException {

		MEvent event = new MEvent();
		PersonalLogoutReq.Builder builder = PersonalLogoutReq.newBuilder();
		String userId = bmi.getOpUser().getUserId();
		builder.setUserId(userId);
		builder.setOpUser(bmi.getOpUser());
		builder.setIp(eCore.get("ip") == null ? CommUtils.getIP() : (String) eCore.get("ip"));
		builder.setMac(CommUtils.getMAC());
		builder.setUuid(eCore.getStr("uuid"));
		// The market group is read from eCore under MarketGrp, with CCS passed as the second
		// argument.
		builder.setMarketGroup(eCore.getStr("MarketGrp", "CCS"));
		event.setObj(builder.build());
		// 发送请求
		action(pUsd, "175", event);
		checkStatus(event.getObj());

	}

	/**
	 * Builds an operator from the local host: IP (eCore's "ip" first), MAC, serial number, PC name
	 * and OS version, plus the eCore uuid, a timestamp and a terminal version read from
	 * client.properties. It returns the builder so callers can still set the user id.
	 */
	private OpUser.Builder getOpUserWithOutCpu() {
		OpUser.Builder opUserB = OpUser.newBuilder();
		String ip = eCore.get("ip") == null ? CommUtils.getIP() : (String) eCore.get("ip");
		String mac = CommUtils.getMAC();
		opUserB.setIp(ip);
		opUserB.setMac(mac);
		opUserB.setLocalIp(CommUtils.getIP());
		opUserB.setSno(CommUtils.getSerialNumber());
		opUserB.setPcn(CommUtils.getPCName());
		opUserB.setOsv(CommUtils.getOSV());
		opUserB.setSn(CommUtils.getSerialNumber());
		opUserB.setUuid(eCore.getStr("uuid"));
		opUserB.setDatetime(DateTimeUtils.getTimeStamp());
		opUserB.setTerminalVersion(
				"V" + cs.getProps("client.properties").getDesValue("client_version"));
		opUserB.setTerminalName("T-master");
		JsonObject jsonObj = new JsonObject();
		jsonObj.add("broker_id", new JsonPrimitive("99999"));
		// 判断是否是虚拟机
		jsonObj.add("v_mac_flag", new JsonPrimitive(CommUtils.isVirtual() ? "1" : "0"));
		// Commas in the JSON become "$", giving for example {"broker_id":"99999"$"v_mac_flag":"0"}
		// as the text field.
		String json = jsonObj.toString().replace(",", "$");
		opUserB.setText(json);
		return opUserB;
	}

	@Override
	public MEvent personalUserLogin(String user, String passwd, String marketGrp)
			throws MException {
		MEvent event = new MEvent();
		// userid refers to account id
		String id = "";
		// Unlike userLogin, this tests the user id in bmi's operator rather than bmi.getUserId().
		if (StringUtils.isEmpty(bmi.getOpUser().getUserId())) {
			id = getIdByName(user);
		} else {
			id = bmi.getOpUser().getUserId();
		}

		if (!id.isEmpty()) {
			user = id;
		}
		if (user.length() != USER_ID_LEN) {
			throw new MException(999997, "资金账号不存在");
		}

		// 登录请求
		PersonalLoginReq.Builder builder = PersonalLoginReq.newBuilder();
		// Here the operator comes from bmi rather than from the local getOpUserWithOutCpu builder.
		builder.setOpUser(bmi.getOpUser());
		builder.setUuid(eCore.getStr("uuid"));
		builder.setUserId(user);
		builder.setUserName(user);
		try {
			String decrypt = DesEncrypt.encrypt(passwd, "CHANGEME");
			builder.setPassword(decrypt);

		} catch (Exception e) {
			logger.error("密码加密失败", e);
			throw new MException(-1, "密码加密失败");
		}

		builder.setIp(eCore.get("ip") == null ? CommUtils.getIP() : (String) eCore.get("ip"));
		builder.setMac(CommUtils.getMAC());
		builder.setHddSerial(CommUtils.getSerialNumber());
		// The market group is passed in by the caller, whereas personalUserLogout reads it from
		// eCore.
		builder.setMarketGroup(marketGrp);
		event.setObj(builder.build());
		event.put(MxDict.USER_ID, user);
		// 发送请求
		login(pUsd, "174", event);
		// 根据返回状态决定功能是否继续

		checkStatusForReason(event.getObj());
		// Reached only when checkStatusForReason returns normally; it then stores the same values
		// in the event and eCore as userLogin.
		event.put("userId", user);
		eCore.put(MxDict.USER_ID, user);
		eCore.put("ORG_PASSWORD", passwd);
		return event;

	}

	@Override
	public String getIdByName(String userName) throws MException {
		MEvent event = new MEvent();
		GetUserIdReq.Builder builder = null;
		String id = "";

		builder = GetUserIdReq.newBuilder();
		builder.setUsername(userName);

		event.setObj(builder.build());
		event.put(MxDict.USER_ID, userName);
		// 发送请求
		action(usd, "156", event);
		// 根据返回状态决定功能是否继续
		checkStatus(event.getObj());
		OpStatus status = event.getObj(OpStatus.class);
		id = status.getData();
		return id;
	}

	@Override
	public void updateUserControl(UpdateUserControlReq req) throws MException {
		MEvent event = new MEvent();
		// The caller builds the full request, including its operator.
		event.setObj(req);
		action(usd, "157", event);
		// 根据返回状态决定功能是否继续
		checkStatus(event.getObj());
	}

	@Override
	public HashMap<String, Object> getUserControl(String userId) throws MException {

		MEvent event = new MEvent();
		GetUserControlReq.Builder build = GetUserControlReq.newBuilder();
		build.setOpUser(bmi.getOpUser());
		build.setUserId(userId);
		event.setObj(build.build());
		action(usd, "158", event);
		GetUserControlResp resp = event.getObj(GetUserControlResp.class);
		checkStatus(resp.getStatus());
		// The reply is split into "list" (the user control entries) and "user" (the password
		// control), so callers must know these keys and cast the values.
		HashMap<String, Object> hashMap = new HashMap<>();
		hashMap.put("list", resp.getUserControlList());
		hashMap.put("user", resp.getPwdControl());
		return hashMap;
	}

	@Override
	public GetUserLockInfoResp getUserLockInfo(Pager page) throws MException {
		MEvent event = new MEvent();
		GetUserLockInfoReq.Builder build = GetUserLockInfoReq.newBuilder();
		build.setOpUser(bmi.getOpUser());
		build.setPager(page);
		event.setObj(build.build());
		action(usd, "145", event);
		GetUserLockInfoResp resp = event.getObj(GetUserLockInfoResp.class);
		checkStatus(resp.getStatus());
		return resp;
	}

	@Override
	public void setUserLockInfo(SetUserLockInfoReq.Option op, long lockDuration, int maxCount,
			List<String> userIds) throws MException {
		MEvent event = new MEvent();
		SetUserLockInfoReq.Builder build = SetUserLockInfoReq.newBuilder();
		build.setOpUser(bmi.getOpUser());
		build.setOption(op);
		// Option number 1 sends the lock duration and retry limit, and 2 sends the user ids; any
		// other option sends neither.
		if (op.getNumber() == 1) {
			build.setLockDuration(lockDuration);
			build.setMaxRetryCount(maxCount);
		} else if (op.getNumber() == 2) {
			build.addAllUserId(userIds);
		}
		event.setObj(build.build());
		action(usd, "151", event);
		// The reply is a bare OpStatus, with nothing to return beyond the status check.
		OpStatus status = event.getObj(OpStatus.class);
		checkStatus(status);
	}

	@Override
	public GetUserLogResp getUserLogReq(GetUserLogReq req) throws MException {
		MEvent event = new MEvent();
		// The caller's request is sent unchanged to the logger service.
		event.setObj(req);
		action(lsd, "193", event);
		GetUserLogResp resp = event.getObj(GetUserLogResp.class);
		checkStatus(resp.getStatus());
		return resp;
	}

	@Override
	public void setOpinionsReq(SetOpinionsReq req) throws MException {
		MEvent event = new MEvent();
		event.setObj(req);
		// The caller's request is sent unchanged to the opinion service; the reply is only
		// status-checked.
		action(opi, "194", event);
		checkStatus(event.getObj());
	}

	@Override
	public GetOpinionsResp GetOpinionsReq(GetOpinionsReq build) throws MException {
		MEvent event = new MEvent();
		event.setObj(build);
		// The caller's request is sent unchanged to the opinion service, and the typed reply is
		// returned after the status check.
		action(opi, "199", event);
		GetOpinionsResp resp = event.getObj(GetOpinionsResp.class);
		checkStatus(resp.getStatus());

		return resp;
	}

	@Override
	public String userRegister(UserRegisterReq req) throws MException {
		MEvent event = new MEvent();
		event.setObj(req);
		// Sent without adding an operator; the data string of the reply status is returned after
		// checkStatus accepts it.
		action(usd, "179", event);
		OpStatus status = event.getObj(OpStatus.class);
		checkStatus(status);
		return status.getData();
	}
}
