/*
 * User entity with JavaFX properties, filled by update(Object) either from another User, which
 * copies most fields, or from a PRbac.RoleViaUser, which gives only the user id; any other type is
 * ignored. Status and credit type are MxNode objects that update fills by copying raw values into
 * nodes already present, so those nodes must be set beforehand. Users sort by id and print as
 * their name. Role permissions sit in a list property that starts as an empty ArrayList.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;
import java.util.ArrayList;
import java.util.List;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 用户: a user of the terminal.
 */
@Creatable
public class User extends MxChgSelObj implements Comparable<User> {
	private StringProperty address = new SimpleStringProperty("");
	/**
	 * Neither update touches assign, so it keeps whatever was set directly.
	 */
	private StringProperty assign = new SimpleStringProperty("");
	private StringProperty code = new SimpleStringProperty("");
	private StringProperty email = new SimpleStringProperty("");
	private StringProperty creator = new SimpleStringProperty("");
	private StringProperty id = new SimpleStringProperty("");
	/**
	 * Each User gets its own empty list, so adding to one user's list never affects another;
	 * update does not copy it.
	 */
	private ObjectProperty<List<RolePermission>> listRp = new SimpleObjectProperty<>(new ArrayList<>());
	private StringProperty name = new SimpleStringProperty("");
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<>();
	private StringProperty updater = new SimpleStringProperty("");
	private StringProperty useCreditName = new SimpleStringProperty("");
	private StringProperty phone = new SimpleStringProperty("");
	/**
	 * Held as a plain string property and copied between users by update like the other string
	 * fields.
	 */
	private StringProperty pwd = new SimpleStringProperty("");
	/**
	 * Starts null; until setUserCreditType gives it a node, update drops any credit type it is
	 * handed.
	 */
	private ObjectProperty<MxNode> userCreditType = new SimpleObjectProperty<>();

	@Override
	public void update(Object obj) {
		if (obj instanceof User) {
			update((User) obj);
		} else if (obj instanceof PRbac.RoleViaUser) {
			update((PRbac.RoleViaUser) obj);
		}
	}

	/**
	 * Only the id is set; name, status and every other field keep their current values.
	 */
	public void update(PRbac.RoleViaUser rvu) {
		setId(rvu.getUserId());
	}

	/**
	 * Copies ten string fields plus the raw status and credit type; assign and the role permission
	 * list are not copied, and a null node on either side skips that raw copy.
	 */
	public void update(User u) {
		setId(u.getId());
		setName(u.getName());
		setUseCreditName(u.getUseCreditName());
		setCode(u.getCode());
		setAddress(u.getAddress());
		setEmail(u.getEmail());
		setPhone(u.getPhone());
		setPwd(u.getPwd());
		setCreator(u.getCreator());
		setUpdater(u.getUpdater());
		if (getStatus() != null && u.getStatus() != null) getStatus().setRaw(u.getStatus().getRaw());
		if (getUserCreditType() != null && u.getUserCreditType() != null) getUserCreditType().setRaw(u.getUserCreditType().getRaw());
	}

	/**
	 * Ordering is by id text, so "u10" comes before "u9" in a sorted list.
	 */
	@Override
	public int compareTo(User o) {
		return getId().compareTo(o.getId());
	}

	@Override
	public String toString() {
		return getName();
	}


	public StringProperty addressProperty() {
		return address;
	}

	public String getAddress() {
		return addressProperty().get();
	}

	public void setAddress(String address) {
		addressProperty().set(address);
	}

	public StringProperty assignProperty() {
		return assign;
	}

	public String getAssign() {
		return assignProperty().get();
	}

	public void setAssign(String assign) {
		assignProperty().set(assign);
	}

	public StringProperty codeProperty() {
		return code;
	}

	public String getCode() {
		return codeProperty().get();
	}

	public void setCode(String code) {
		codeProperty().set(code);
	}

	public StringProperty emailProperty() {
		return email;
	}

	public String getEmail() {
		return emailProperty().get();
	}

	public void setEmail(String email) {
		emailProperty().set(email);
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

	public ObjectProperty<List<RolePermission>> listRpProperty() {
		return listRp;
	}

	public List<RolePermission> getListRp() {
		return listRpProperty().get();
	}

	public void setListRp(List<RolePermission> listRp) {
		listRpProperty().set(listRp);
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

	public StringProperty useCreditNameProperty() {
		return useCreditName;
	}

	public String getUseCreditName() {
		return useCreditNameProperty().get();
	}

	public void setUseCreditName(String useCreditName) {
		useCreditNameProperty().set(useCreditName);
	}

	public StringProperty phoneProperty() {
		return phone;
	}

	public String getPhone() {
		return phoneProperty().get();
	}

	public void setPhone(String phone) {
		phoneProperty().set(phone);
	}

	public StringProperty pwdProperty() {
		return pwd;
	}

	public String getPwd() {
		return pwdProperty().get();
	}

	public void setPwd(String pwd) {
		pwdProperty().set(pwd);
	}

	public ObjectProperty<MxNode> userCreditTypeProperty() {
		return userCreditType;
	}

	public MxNode getUserCreditType() {
		return userCreditTypeProperty().get();
	}

	public void setUserCreditType(MxNode userCreditType) {
		userCreditTypeProperty().set(userCreditType);
	}
}
