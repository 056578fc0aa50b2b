/*
 * Reads and maintains function modules for the role-based access hierarchy. getFuncListByUserPost
 * works out which modules a post may use by combining RoleApiImpl, PartyApiImpl and getFuncByRole,
 * then loads the module records through getFuncs. getEnableFuncListByUserPost narrows that result
 * to modules with status 1. The add, delete and update methods each send one request through
 * action with the hierarchy service define and check the returned status. Every request carries
 * the operator from BaseApiImpl.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.IFuncApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.hierarchy.PRbac;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class FuncApiImpl extends CallApi implements IFuncApi {

	@Inject
	private BaseApiImpl bmi;

	@Inject
	private RoleApiImpl roleApi;

	@Inject
	private PartyApiImpl partyApi;

	@Inject
	private MngServiceDefines.HierachyServiceDefine hs;

	/**
	 * Rows per request when getFuncs pages with Option.ALL, so start rows run 1, 201, 401 and so
	 * on.
	 */
	private static final int		PAGE_SIZE	= 200;

	@Override
	public List<PRbac.FuncModule> getFuncListByUserPost(String postId) throws MException {
		List<String> allFuncId = new LinkedList<>();

		List<PRbac.RoleWithPost> roles = roleApi.getRoleListByParty(bmi.getPartyId());
		Map<String, PRbac.Role> map = new HashMap<>(1000);
		roles.stream().filter(item-> item.getRole().getStatus() == 1).forEach(item->{
			map.put(item.getRole().getRoleId(), item.getRole());
		});
		List<String> roleIdList = roleApi.getRoleIdListByPost(postId);
		for (String roleId : roleIdList) {
			if (map.keySet().contains(roleId) && partyApi.checkParty(map.get(roleId).getPartyId())) {
				allFuncId.addAll(getFuncByRole(roleId));
			}
		}
		allFuncId = allFuncId.stream().distinct().collect(Collectors.toList());
		// An empty id list still reaches getFuncs, which then sends a request with no module ids.
		return getFuncs(PRbac.GetFuncModulesReq.Option.LIST, allFuncId);
	}

	@Override
	public List<PRbac.FuncModule> getEnableFuncListByUserPost(String postId) throws MException{
		List<PRbac.FuncModule> allFunc  = getFuncListByUserPost(postId);
		List<PRbac.FuncModule> userFuncs = new LinkedList<>();
		allFunc.stream().filter(item-> item.getStatus() == 1).forEach(item ->{
			userFuncs.add(item);
		});
		return userFuncs;
	}

	@Override
	public String addFunc(PRbac.FuncModule func) throws MException {
		MEvent event = new MEvent();
		PRbac.NewFuncModuleReq.Builder builder = PRbac.NewFuncModuleReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setFuncModule(func);
		event.setObj(builder.build());
		action(hs, "601", event);
		PBase.OpStatus opStatus = event.getObj(PBase.OpStatus.class);
		checkStatus(opStatus);
		return opStatus.getData();
	}

	@Override
	public void delFuc(String id) throws MException {
		MEvent event = new MEvent();
		PRbac.DeleteFuncModuleReq.Builder builder = PRbac.DeleteFuncModuleReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setModuleId(id);
		event.setObj(builder.build());
		action(hs, "602", event);
		checkStatus(event.getObj());
	}

	@Override
	public void updateFunc(PRbac.FuncModule func) throws MException {
		MEvent event = new MEvent();
		PRbac.UpdateFuncModuleReq.Builder builder = PRbac.UpdateFuncModuleReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setFuncModule(func);
		event.setObj(builder.build());
		action(hs, "603", event);
		checkStatus(event.getObj());
	}

	/**
	 * Loops until the reply's pagination reports no more rows, appending each page to the list. On
	 * the first pass for a non-ALL option nextId is empty, so no pager is sent; later passes carry
	 * the id returned by the previous reply. A null funcIds sends no id filter.
	 */
	@Override
	public List<PRbac.FuncModule> getFuncs(PRbac.GetFuncModulesReq.Option option, Collection<String> funcIds) throws MException {
		List<PRbac.FuncModule> list = new LinkedList<>();
		boolean hasMore = false;
		String nextId = "";
		int i = 0;
		do {
			MEvent event = new MEvent();
			PRbac.GetFuncModulesReq.Builder builder = PRbac.GetFuncModulesReq.newBuilder();
			builder.setOption(option);
			PBase.Pager.Builder pBuilder = PBase.Pager.newBuilder();
			// ALL pages by row offset, other options continue from the returned next id
			if (PRbac.GetFuncModulesReq.Option.ALL.equals(option)) {
				pBuilder.setPageSize(PAGE_SIZE);
				// Post-increment: the first pass (i = 0) asks for row 1 and the second for row
				// 201.
				pBuilder.setStartRow(PAGE_SIZE * i++ + 1);
				builder.setPager(pBuilder.build());
			} else if (!nextId.isEmpty()) {
				pBuilder.setNextId(nextId);
				builder.setPager(pBuilder.build());
			}
			builder.setOpUser(bmi.getOpUser());
			if (funcIds != null) {
				builder.addAllModuleId(funcIds);
			}
			event.setObj(builder.build());
			action(hs, "609", event);
			PRbac.GetFuncModulesResp resp = event.getObj(PRbac.GetFuncModulesResp.class);
			checkStatus(resp.getStatus());
			list.addAll(resp.getFuncModuleList());
			hasMore = resp.getPagination().getHasMore();
			nextId = resp.getPagination().getNextId();
		} while (hasMore);
		return list;
	}

	@Override
	public List<String> getFuncByRole(String roleId) throws MException {
		MEvent event = new MEvent();
		PRbac.GetFuncModuleIdsViaRoleReq.Builder builder = PRbac.GetFuncModuleIdsViaRoleReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setRoleId(roleId);
		event.setObj(builder.build());
		action(hs, "673", event);
		PRbac.GetFuncModuleIdsViaRoleResp resp = event.getObj(PRbac.GetFuncModuleIdsViaRoleResp.class);
		checkStatus(resp.getStatus());
		List<String> list = new LinkedList<>();
		resp.getFuncModuleIdList().forEach(item->{
			list.add(item);
		});
		return list;
	}


}
