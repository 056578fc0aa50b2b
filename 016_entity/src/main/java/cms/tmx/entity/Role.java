/*
 * Role entity whose fields are JavaFX properties for binding, filled either from another Role or
 * from a PRbac.Role message through update(Object), which picks by type and ignores anything else.
 * Status and role type are MxNode objects that update never replaces: it copies a raw value into
 * the node already set, so setStatus and setRoleType must be called first for those values to be
 * kept. Roles sort by id and print as their name.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 角色: a role of an organisation, holding function permissions.
 */
@Creatable
public class Role extends MxChgSelObj implements Comparable<Role> {
	/**
	 * String properties start as "" rather than null, so getters return an empty string until they
	 * are set.
	 */
	private StringProperty des = new SimpleStringProperty("");
	private StringProperty creator = new SimpleStringProperty("");
	private StringProperty id = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	private StringProperty partyId = new SimpleStringProperty("");
	private StringProperty partyName = new SimpleStringProperty("");
	private StringProperty postName = new SimpleStringProperty("");
	/**
	 * Starts null; until setRoleType gives it a node, update drops any role type it is handed.
	 */
	private ObjectProperty<MxNode> roleType = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<>();
	private StringProperty updater = new SimpleStringProperty("");

	@Override
	public void update(Object obj) {
		if (obj instanceof Role) {
			update((Role) obj);
		} else if (obj instanceof PRbac.Role) {
			update((PRbac.Role) obj);
		}
	}

	/**
	 * Only id, name, party id, description, status and role type come from the message; party
	 * name, post name, creator and updater keep their current values.
	 */
	public void update(PRbac.Role r) {
		setId(r.getRoleId());
		setName(r.getRoleName());
		setPartyId(r.getPartyId());
		setDes(r.getDescription());
		// The message's status passes through String.valueOf and is stored as the existing node's
		// raw value; with no node set, the value is dropped.
		if (getStatus() != null) getStatus().setRaw(String.valueOf(r.getStatus()));
		if (getRoleType() != null) getRoleType().setRaw(String.valueOf(r.getRoleType()));
	}

	/**
	 * Copies every field, but status and role type only as raw values, so each Role keeps its own
	 * MxNode objects; a null node on either side skips that copy.
	 */
	public void update(Role r) {
		setId(r.getId());
		setName(r.getName());
		setPartyId(r.getPartyId());
		setPartyName(r.getPartyName());
		setPostName(r.getPostName());
		setDes(r.getDes());
		setCreator(r.getCreator());
		setUpdater(r.getUpdater());
		if (getStatus() != null && r.getStatus() != null) getStatus().setRaw(r.getStatus().getRaw());
		if (getRoleType() != null && r.getRoleType() != null) getRoleType().setRaw(r.getRoleType().getRaw());
	}

	/**
	 * Orders by id text character by character, so "R10" sorts before "R2".
	 */
	@Override
	public int compareTo(Role o) {
		return getId().compareTo(o.getId());
	}

	/**
	 * Wherever the role is turned into a string, the text is its name, which is "" for a fresh
	 * role.
	 */
	@Override
	public String toString() {
		return getName();
	}


	public StringProperty desProperty() {
		return des;
	}

	public String getDes() {
		return desProperty().get();
	}

	public void setDes(String des) {
		desProperty().set(des);
	}

	public StringProperty creatorProperty() {
		return creator;
	}

	public String getCreator() {
		return creatorProperty().get();
	}

	public void setCreator(String creator) {
		creatorProperty().set(creator);
	}

	public StringProperty idProperty() {
		return id;
	}

	public String getId() {
		return idProperty().get();
	}

	public void setId(String id) {
		idProperty().set(id);
	}

	public StringProperty nameProperty() {
		return name;
	}

	public String getName() {
		return nameProperty().get();
	}

	public void setName(String name) {
		nameProperty().set(name);
	}

	public StringProperty partyIdProperty() {
		return partyId;
	}

	public String getPartyId() {
		return partyIdProperty().get();
	}

	public void setPartyId(String partyId) {
		partyIdProperty().set(partyId);
	}

	public StringProperty partyNameProperty() {
		return partyName;
	}

	public String getPartyName() {
		return partyNameProperty().get();
	}

	public void setPartyName(String partyName) {
		partyNameProperty().set(partyName);
	}

	public StringProperty postNameProperty() {
		return postName;
	}

	public String getPostName() {
		return postNameProperty().get();
	}

	public void setPostName(String postName) {
		postNameProperty().set(postName);
	}

	public ObjectProperty<MxNode> roleTypeProperty() {
		return roleType;
	}

	public MxNode getRoleType() {
		return roleTypeProperty().get();
	}

	public void setRoleType(MxNode roleType) {
		roleTypeProperty().set(roleType);
	}

	public ObjectProperty<MxNode> statusProperty() {
		return status;
	}

	public MxNode getStatus() {
		return statusProperty().get();
	}

	public void setStatus(MxNode status) {
		statusProperty().set(status);
	}

	public StringProperty updaterProperty() {
		return updater;
	}

	public String getUpdater() {
		return updaterProperty().get();
	}

	public void setUpdater(String updater) {
		updaterProperty().set(updater);
	}
}
