/*
 * Manages blacklist entries through the user service. Every method sends an OperateBlackListReq
 * stamped with the current operator under the single code 180, with the caller's type as the
 * request's options value and, except for the fetch, the entry itself. The reply is read as an
 * OperateBlackListResp and its status checked, so a failure surfaces as MException. Fetched
 * entries are kept in one shared list that each fetch clears and refills.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.IBlacklistApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.user.PUser;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BlacklistApiImpl extends CallApi implements IBlacklistApi {

	@Inject
	private BaseApiImpl baseApi;
	
	@Inject
	private MngServiceDefines.UserServiceDefine usd;
	
	/**
	 * getBlacklist returns this same instance every time, so a list a caller holds is emptied and
	 * refilled by the next fetch, and changes a caller makes land in this field.
	 */
	private List<PUser.BlackList> blacklist;
	
	public BlacklistApiImpl() {
		blacklist = new LinkedList<>();
	}

	@Override
	public List<PUser.BlackList> getBlacklist(int type) throws MException {
		// Cleared first so entries from an earlier fetch or type don't linger; if the call or
		// status check then fails, the list is left empty.
		blacklist.clear();
		MEvent event = new MEvent();
		PBase.OpUser opUser = baseApi.getOpUser();
		PUser.OperateBlackListReq.Builder pBuilder = PUser.OperateBlackListReq.newBuilder();
		pBuilder.setOpUser(opUser);
		// The fetch differs from the write methods only by sending no entry.
		pBuilder.setOptionsValue(type);
		event.setObj(pBuilder.build());
		action(usd, "180", event);
		PUser.OperateBlackListResp resp = event.getObj(PUser.OperateBlackListResp.class);
		checkStatus(resp.getOpStatus());
		blacklist.addAll(resp.getListList());
		return blacklist;
	}

	/**
	 * The four write methods build identical requests from bl and type, so the type passed in is
	 * the only thing the service receives that tells add, update, delete and enable apart.
	 */
	@Override
	public void addBlacklist(PUser.BlackList bl, int type) throws MException {
		MEvent event = new MEvent();
		PBase.OpUser opUser = baseApi.getOpUser();
		PUser.OperateBlackListReq.Builder pBuilder = PUser.OperateBlackListReq.newBuilder();
		pBuilder.setOpUser(opUser);
		pBuilder.setList(bl);
		pBuilder.setOptionsValue(type);
		event.setObj(pBuilder.build());
		action(usd, "180", event);
		PUser.OperateBlackListResp resp = event.getObj(PUser.OperateBlackListResp.class);
		checkStatus(resp.getOpStatus());
	}

	@Override
	public void updateBlacklist(PUser.BlackList bl, int type) throws MException {
		MEvent event = new MEvent();
		PBase.OpUser opUser = baseApi.getOpUser();
		PUser.OperateBlackListReq.Builder pBuilder = PUser.OperateBlackListReq.newBuilder();
		pBuilder.setOpUser(opUser);
		pBuilder.setList(bl);
		pBuilder.setOptionsValue(type);
		event.setObj(pBuilder.build());
		action(usd, "180", event);
		PUser.OperateBlackListResp resp = event.getObj(PUser.OperateBlackListResp.class);
		checkStatus(resp.getOpStatus());
	}

	@Override
	public void delBlacklist(PUser.BlackList bl, int type) throws MException {
		MEvent event = new MEvent();
		PBase.OpUser opUser = baseApi.getOpUser();
		PUser.OperateBlackListReq.Builder pBuilder = PUser.OperateBlackListReq.newBuilder();
		pBuilder.setOpUser(opUser);
		pBuilder.setList(bl);
		pBuilder.setOptionsValue(type);
		event.setObj(pBuilder.build());
		action(usd, "180", event);
		PUser.OperateBlackListResp resp = event.getObj(PUser.OperateBlackListResp.class);
		checkStatus(resp.getOpStatus());
	}

	@Override
	public void enableBlacklist(PUser.BlackList bl, int type) throws MException {
		MEvent event = new MEvent();
		PBase.OpUser opUser = baseApi.getOpUser();
		PUser.OperateBlackListReq.Builder pBuilder = PUser.OperateBlackListReq.newBuilder();
		pBuilder.setOpUser(opUser);
		pBuilder.setList(bl);
		pBuilder.setOptionsValue(type);
		event.setObj(pBuilder.build());
		action(usd, "180", event);
		PUser.OperateBlackListResp resp = event.getObj(PUser.OperateBlackListResp.class);
		checkStatus(resp.getOpStatus());
	}
}
