/*
 * Role management calls to the hierarchy service. Each method builds a request carrying the
 * operator from bmi and places it in a fresh MEvent. It sends the event through the inherited
 * action with hsd and a request code, then reads the reply back from the same event and checks its
 * status before using any payload. No state is kept between calls beyond the injected
 * collaborators, so the methods can run in any order, and listing roles by party follows a cursor
 * until the server reports no more pages.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.IRoleApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.hierarchy.PRbac;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class RoleApiImpl extends CallApi implements IRoleApi {
	/**
	 * Supplies the operator user attached to every request built here.
	 */
	@Inject private BaseApiImpl bmi;
	/**
	 * Service definition handed to action for every call in this class.
	 */
	@Inject private MngServiceDefines.HierachyServiceDefine hsd;
	
	
	
	@Override
	public String addRole(PRbac.Role role) throws MException {
		MEvent event = new MEvent();
		PRbac.NewRoleReq.Builder  obj =  PRbac.NewRoleReq.newBuilder();
		obj.setOpUser(bmi.getOpUser());
		obj.setRole(role);
		event.setObj(obj.build());

		action(hsd,"171",event);
		// The reply replaces the request inside the event, and the returned string is taken from
		// the status's data field.
		PBase.OpStatus opStatus = event.getObj(PBase.OpStatus.class);
		checkStatus(opStatus);
		return opStatus.getData();
	}

	@Override
	public void updateRole(PRbac.Role role) throws MException {
		MEvent event = new MEvent();
		PRbac.UpdateRoleReq.Builder  obj =  PRbac.UpdateRoleReq.newBuilder();
		obj.setRole(role);
		obj.setOpUser(bmi.getOpUser());
		// The owning party is copied from the role itself, so the caller must have set partyId on
		// the role being updated.
		obj.setOwnedPartyId(role.getPartyId());
		
		event.setObj(obj.build());

		action(hsd,"174",event);
		// The reply is checked as a raw object, and nothing is returned.
		checkStatus(event.getObj());
	}

	@Override
	public PRbac.Role getRoleDetail(String id) throws MException {
		MEvent event = new MEvent();
		PRbac.GetRolesReq.Builder  obj =  PRbac.GetRolesReq.newBuilder();
		obj.setOpUser(bmi.getOpUser());
		obj.addRoleId(id);
		event.setObj(obj.build());

		action(hsd,"177",event);
		PRbac.GetRolesResp resp = event.getObj(PRbac.GetRolesResp.class);
		
		checkStatus(resp.getStatus());
		// Null is returned when no role comes back and also when the reply holds more than one,
		// because only an exact single match is accepted.
		if(resp.getRoleCount() == 1){
			return resp.getRoleList().get(0);
		}else{
			return null;
		}
		
	}

	@Override
	public List<PRbac.RoleWithPost> getRoleListByParty(String id) throws MException {
		List<PRbac.RoleWithPost> list = new LinkedList<>();
		boolean hasMore = false;
		// An empty cursor marks the first request, which is sent without a pager.
		String nextId = "";
		
		do{
		MEvent event = new MEvent();
		PRbac.GetRolesViaPartyReq.Builder  rBuilder =  PRbac.GetRolesViaPartyReq.newBuilder();
		rBuilder.setOpUser(bmi.getOpUser());
		rBuilder.setPartyId(id);
		rBuilder.setNeedPublic(true);
		
		if(!nextId.isEmpty()) {//有下一页的情况设置pager
			PBase.Pager.Builder pBuilder = PBase.Pager.newBuilder();
			pBuilder.setNextId(nextId);
			rBuilder.setPager(pBuilder.build());
		}
		event.setObj(rBuilder.build());
		action(hsd,"645",event);
		PRbac.GetRolesViaPartyResp resp = event.getObj(PRbac.GetRolesViaPartyResp.class);
		
		checkStatus(resp.getStatus());
		// The cursor from each reply feeds the next request. If the replies report hasMore as
		// true, true and then false, the loop sends three requests and the list gathers all three
		// pages in order.
		hasMore = resp.getPagination().getHasMore();
		nextId = resp.getPagination().getNextId();
		list.addAll(resp.getRoleList());
		}while(hasMore);
		return list;
	}

	@Override
	public List<PRbac.Role> getRoleListByPost(String id) throws MException {
		return null;
	}

	@Override
	public List<String> getRoleIdListByPost(String id) throws MException {
		MEvent event = new MEvent();
		PRbac.GetRoleIdsViaPostReq.Builder builder = PRbac.GetRoleIdsViaPostReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setPostId(id);
		event.setObj(builder.build());
		action(hsd, "697", event);
		PRbac.GetRoleIdsViaPostResp resp = event.getObj(PRbac.GetRoleIdsViaPostResp.class);
		checkStatus(resp.getStatus());
		// The ids are copied into a new LinkedList, so the caller gets a list separate from the
		// reply message.
		List<String> ids = new LinkedList<>();
		resp.getRoleIdList().forEach(item->{
			ids.add(item);
		});
		return ids;
	}

	@Override
	public void assignFuncToRole(String roleId, List<String> funcIds) throws MException {
		MEvent event = new MEvent();
		PRbac.AssignFuncModulesToRoleReq.Builder builder = PRbac.AssignFuncModulesToRoleReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setRoleId(roleId);
		builder.addAllFuncModuleId(funcIds);
		event.setObj(builder.build());
		action(hsd,"672",event);
		checkStatus(event.getObj());

	}

	@Override
	public List<PRbac.Role> getRoleListByPostId(String postId) throws MException {
		MEvent event = new MEvent();
		PRbac.GetRolesViaPostIdReq.Builder builder = PRbac.GetRolesViaPostIdReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setPostId(postId);
		event.setObj(builder.build());
		action(hsd,"700",event);
		PRbac.GetRolesViaPostIdResp resp = event.getObj(PRbac.GetRolesViaPostIdResp.class);
		checkStatus(resp.getStatus());
		// The list is handed back straight from the reply message without copying.
		return resp.getRolesList();
	}

}
