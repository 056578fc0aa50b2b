/*
 * Holds a shared Role and parent Party through plain getters and setters; as an injected
 * @Singleton, every class in the context that injects it sees the same two values.
 */
package cms.tmx.manage.models;

import cms.tmx.entity.Party;
import cms.tmx.entity.Role;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class RoleMngModel {
	private Role commonRole;
	private Party parentParty;

	public Role getCommonRole() {
		return commonRole;
	}

	public void setCommonRole(Role commonRole) {
		this.commonRole = commonRole;
	}

	public Party getParentParty() {
		return parentParty;
	}

	public void setParentParty(Party parentParty) {
		this.parentParty = parentParty;
	}
}
