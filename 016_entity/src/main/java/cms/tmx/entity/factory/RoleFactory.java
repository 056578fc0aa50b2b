/*
 * Creates Role objects with clones of a status template and a role type template built in init.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Role;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class RoleFactory {

	private MxNode nodeStatus;
	private MxNode nodeRoleType;
	@Inject
	private MObjFactory of;

	@PostConstruct
	public void init() {
		// The templates get the second arguments "1" and "0". FuncFactory, PartyFactory,
		// PostFactory and ProductFactory build the same post_status key with an empty string
		// instead.
		nodeStatus = MxNodeFactory.create("post_status", "1");
		nodeRoleType = MxNodeFactory.create("role_type", "0");
	}

	public Role create() {
		Role role = new Role();
		role.setStatus(nodeStatus.clone());
		role.setRoleType(nodeRoleType.clone());
		return role;
	}

}
