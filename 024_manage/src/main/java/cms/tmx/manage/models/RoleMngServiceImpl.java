/*
 * Maps roles between the Role entity and PRbac protobuf messages exchanged through the injected
 * IRoleApi. Reads turn each returned protobuf into a new Role from RoleFactory and fill it with
 * Role.update. Writes copy Role fields into a PRbac.Role builder and send the built message. The
 * class holds only its two injected collaborators, so its methods need no call order.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IRoleApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.entity.Role;
import cms.tmx.entity.factory.RoleFactory;
import cms.tmx.manage.IRoleService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class RoleMngServiceImpl implements IRoleService {

	@Inject
	private IRoleApi ira;

	@Inject
	private RoleFactory rf;

	@Override
	public List<Role> getRoleListByParty(String partyId) throws MException {
		// partyId must be non-null; an empty id returns an empty list without calling the API.
		List<Role> rolies = new LinkedList<>();
		if (partyId.isEmpty()) {
			return rolies;
		}
		List<PRbac.RoleWithPost> rList = ira.getRoleListByParty(partyId);
		// One buffer is shared by every role and cleared at the start of each pass, so post names
		// from one role do not leak into the next. For posts "A" and "B" the role gets "A,B"; a
		// role with no posts gets "".
		List<String> postList = new ArrayList<>();
		rList.forEach(item -> {
			postList.clear();
			Role role = rf.create();
			role.update(item.getRole());
			item.getPostList().forEach(post -> {
				postList.add(post.getPostName());
			});
			role.setPostName(String.join(",", postList));
			rolies.add(role);
		});
		return rolies;
	}

	@Override
	public List<String> getRoleIdListByPost(String postId) throws MException {
		// Same guard as above: an empty postId returns an empty list without a remote call.
		List<String> ids = new LinkedList<>();
		if (postId.isEmpty()) {
			return ids;
		}
		List<String> rList = ira.getRoleIdListByPost(postId);
		rList.forEach(item -> {
			ids.add(item);
		});
		return ids;
	}

	/**
	 * No role id or status is set, because the new id comes back as the returned string. A role
	 * type raw value that is not numeric makes parseInt throw NumberFormatException.
	 */
	public String addRole(Role role) throws MException {
		PRbac.Role.Builder rBuilder = PRbac.Role.newBuilder();
		rBuilder.setRoleName(role.getName());
		rBuilder.setPartyId(role.getPartyId());
		rBuilder.setDescription(role.getDes());
		rBuilder.setRoleType(Integer.parseInt(role.getRoleType().getRaw()));
		return ira.addRole(rBuilder.build());
	}

	public void updateRole(Role role) throws MException {
		PRbac.Role.Builder rBuilder = PRbac.Role.newBuilder();
		rBuilder.setRoleName(role.getName());
		rBuilder.setPartyId(role.getPartyId());
		rBuilder.setDescription(role.getDes());
		rBuilder.setRoleId(role.getId());
		rBuilder.setRoleType(Integer.parseInt(role.getRoleType().getRaw()));
		// An empty raw status is sent as 1, the same value enableRole sends when enable is true.
		if (!role.getStatus().getRaw().isEmpty()) {
			rBuilder.setStatus(Integer.parseInt(role.getStatus().getRaw()));
		} else {
			rBuilder.setStatus(1);
		}
		ira.updateRole(rBuilder.build());
	}

	@Override
	public Role getRoleDetail(String roleId) throws MException {
		PRbac.Role pRole = ira.getRoleDetail(roleId);
		Role role = rf.create();
		role.update(pRole);
		return role;
	}

	/**
	 * Rebuilds the full role message with status 1 or 3 and sends it through the same updateRole
	 * call that updateRole uses.
	 */
	public void enableRole(Role role, boolean enable) throws MException {
		PRbac.Role.Builder rBuilder = PRbac.Role.newBuilder();
		rBuilder.setRoleName(role.getName());
		rBuilder.setPartyId(role.getPartyId());
		rBuilder.setDescription(role.getDes());
		rBuilder.setRoleId(role.getId());
		rBuilder.setRoleType(Integer.valueOf(role.getRoleType().getRaw()));
		if (enable) {
			rBuilder.setStatus(1);
		} else {
			rBuilder.setStatus(3);
		}
		ira.updateRole(rBuilder.build());
	}

	public void assignFuncToRole(String roleId, List<String> funcIds) throws MException {
		ira.assignFuncToRole(roleId, funcIds);
	}

}
