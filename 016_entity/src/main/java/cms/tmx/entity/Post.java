/*
 * Observable post of an organisation, filled from a protobuf PPost.Post or copied from another
 * Post, with update(Object) choosing by runtime type. Status and type are MxNode dictionary values
 * that start null and are only rewritten in place through setRaw, so a caller must set them before
 * a code can land. The message path leaves partyName, authUser, creator and updater alone; only
 * the copy path moves them. Posts sort by id and print as their name.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.hierarchy.PPost;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 岗位: a post of an organisation, its users and its controls.
 */
@Creatable
public class Post extends MxChgSelObj implements Comparable<Post> {
	/**
	 * Set only by the copy path and by callers; the message carries no authorised user.
	 */
	private StringProperty authUser = new SimpleStringProperty("");
	private StringProperty desc = new SimpleStringProperty("");
	private StringProperty creator = new SimpleStringProperty("");
	private StringProperty id = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	private StringProperty partyId = new SimpleStringProperty("");
	/**
	 * Status and type start null; while null, both update paths skip them silently.
	 */
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> type = new SimpleObjectProperty<>();
	private StringProperty updater = new SimpleStringProperty("");
	private BooleanProperty autoAssocaite = new SimpleBooleanProperty();
	/**
	 * The message path does not set the party name; it comes from a copy or from a caller.
	 */
	private StringProperty partyName = new SimpleStringProperty("");

	@Override
	public void update(Object obj) {
		if (obj instanceof Post) {
			update((Post) obj);
		} else if (obj instanceof PPost.Post) {
			update((PPost.Post) obj);
		}
	}

	/**
	 * Maps postId to id, postName to name and description to desc; status and post type are stored
	 * as their numbers in text, e.g. 2 becomes raw "2".
	 */
	public void update(PPost.Post p) {
		setId(p.getPostId());
		setName(p.getPostName());
		setPartyId(p.getPartyId());
		setDesc(p.getDescription());
		// The message sends the auto-associate setting as a number; only 1 gives true, so 0 or any
		// other value reads as false.
		setAutoAssocaite(p.getIsAutoAssocaite() == 1);
		if (getStatus() != null) getStatus().setRaw(String.valueOf(p.getStatus()));
		if (getType() != null) getType().setRaw(String.valueOf(p.getPostTypeValue()));
	}

	/**
	 * Copies every field, including partyName, authUser, creator and updater, and moves only the
	 * raw codes of status and type, keeping this post's own nodes.
	 */
	public void update(Post p) {
		setId(p.getId());
		setName(p.getName());
		setPartyId(p.getPartyId());
		setPartyName(p.getPartyName());
		setDesc(p.getDesc());
		setAutoAssocaite(p.isAutoAssocaite());
		setAuthUser(p.getAuthUser());
		setCreator(p.getCreator());
		setUpdater(p.getUpdater());
		if (getStatus() != null && p.getStatus() != null) getStatus().setRaw(p.getStatus().getRaw());
		if (getType() != null && p.getType() != null) getType().setRaw(p.getType().getRaw());
	}

	@Override
	public int compareTo(Post o) {
		return getId().compareTo(o.getId());
	}

	@Override
	public String toString() {
		return getName();
	}


	public StringProperty authUserProperty() {
		return authUser;
	}

	public String getAuthUser() {
		return authUserProperty().get();
	}

	public void setAuthUser(String authUser) {
		authUserProperty().set(authUser);
	}

	public StringProperty descProperty() {
		return desc;
	}

	public String getDesc() {
		return descProperty().get();
	}

	public void setDesc(String desc) {
		descProperty().set(desc);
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

	public ObjectProperty<MxNode> statusProperty() {
		return status;
	}

	public MxNode getStatus() {
		return statusProperty().get();
	}

	public void setStatus(MxNode status) {
		statusProperty().set(status);
	}

	public ObjectProperty<MxNode> typeProperty() {
		return type;
	}

	public MxNode getType() {
		return typeProperty().get();
	}

	public void setType(MxNode type) {
		typeProperty().set(type);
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

	public BooleanProperty autoAssocaiteProperty() {
		return autoAssocaite;
	}

	public boolean isAutoAssocaite() {
		return autoAssocaiteProperty().get();
	}

	public void setAutoAssocaite(boolean autoAssocaite) {
		autoAssocaiteProperty().set(autoAssocaite);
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
}
