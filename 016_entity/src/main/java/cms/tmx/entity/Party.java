/*
 * Observable organisation record, filled either from a protobuf PHierarchy.Party or by copying
 * another Party, with update(Object) choosing between the two by runtime type. Text fields are
 * JavaFX StringProperty objects starting as "", while status, type and creditType are MxNode
 * dictionary values that the updates only rewrite in place through setRaw, and only when the node
 * already exists. Neither update touches chName, traderId, traderName, partyId, partyRole or
 * partySub; those are set by callers alone. Parties sort by id and print as their name.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.trade.PartySub;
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
 * 机构: an organisation of the hierarchy; in CFETS trades also the executing or contra firm with its trader.
 */
@Creatable
public class Party extends MxChgSelObj implements Comparable<Party> {
	private StringProperty address = new SimpleStringProperty("");
	private StringProperty code = new SimpleStringProperty("");
	private StringProperty contactor = new SimpleStringProperty("");
	/**
	 * creditType, status and type start null and nothing in this class creates them, so a caller
	 * must set a node before update can store a code into it.
	 */
	private ObjectProperty<MxNode> creditType = new SimpleObjectProperty<>();
	private StringProperty desc = new SimpleStringProperty("");
	private StringProperty email = new SimpleStringProperty("");
	private StringProperty fullName = new SimpleStringProperty("");
	private StringProperty chName = new SimpleStringProperty("");
	private StringProperty creator = new SimpleStringProperty("");
	private StringProperty id = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	private StringProperty parentId = new SimpleStringProperty("");
	/**
	 * Each instance gets its own empty ArrayList, so getPartySub is non-null until someone sets
	 * null; adding to the list does not fire the property's listeners, only replacing it with
	 * setPartySub does.
	 */
	private ObjectProperty<List<PartySub>> partySub = new SimpleObjectProperty<>(new ArrayList<>());
	private StringProperty phone = new SimpleStringProperty("");
	private StringProperty rootId = new SimpleStringProperty("");
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<>();
	private StringProperty traderId = new SimpleStringProperty("");
	private StringProperty traderName = new SimpleStringProperty("");
	private StringProperty updater = new SimpleStringProperty("");
	private StringProperty partyId = new SimpleStringProperty("");
	private StringProperty partyRole = new SimpleStringProperty("");
	private ObjectProperty<MxNode> type = new SimpleObjectProperty<>();

	@Override
	public void update(Object obj) {
		if (obj instanceof Party) {
			update((Party) obj);
		} else if (obj instanceof PHierarchy.Party) {
			update((PHierarchy.Party) obj);
		}
	}

	/**
	 * Maps the message onto differently named fields: partyId becomes id, name becomes fullName,
	 * enName becomes name, contact becomes contactor, contactNumber becomes phone and
	 * certificateCode becomes code. Creator and updater are not in this path.
	 */
	public void update(PHierarchy.Party p) {
		setId(p.getPartyId());
		setFullName(p.getName());
		setName(p.getEnName());
		setDesc(p.getDescription());
		setAddress(p.getAddress());
		setEmail(p.getEmail());
		setContactor(p.getContact());
		setPhone(p.getContactNumber());
		setCode(p.getCertificateCode());
		setParentId(p.getParentId());
		setRootId(p.getRootId());
		// Enum numbers are stored as text on the existing node, so a status of 1 becomes raw "1";
		// with no node set, the value is dropped.
		if (getStatus() != null) getStatus().setRaw(String.valueOf(p.getStatus()));
		if (getType() != null) getType().setRaw(String.valueOf(p.getPartyTypeValue()));
		// no certificate type (0) is the dictionary's empty one, as the party screens send it
		if (getCreditType() != null) getCreditType().setRaw(p.getCertificateTypeValue() == 0 ? "" : String.valueOf(p.getCertificateTypeValue()));
	}

	/**
	 * Copies the same fields as the message path plus creator and updater; the trader fields,
	 * partyId, partyRole, chName and partySub stay as they were on this party.
	 */
	public void update(Party p) {
		setId(p.getId());
		setFullName(p.getFullName());
		setName(p.getName());
		setDesc(p.getDesc());
		setAddress(p.getAddress());
		setEmail(p.getEmail());
		setContactor(p.getContactor());
		setPhone(p.getPhone());
		setCode(p.getCode());
		setParentId(p.getParentId());
		setRootId(p.getRootId());
		setCreator(p.getCreator());
		setUpdater(p.getUpdater());
		// Only the raw code moves across, so this party keeps its own node objects and any binding
		// made to them stays attached.
		copyRaw(getStatus(), p.getStatus());
		copyRaw(getType(), p.getType());
		copyRaw(getCreditType(), p.getCreditType());
	}

	/**
	 * Does nothing when either node is null, so a missing node on either side leaves the target
	 * unchanged.
	 */
	private static void copyRaw(MxNode to, MxNode from) {
		if (to != null && from != null) to.setRaw(from.getRaw());
	}

	@Override
	public int compareTo(Party o) {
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

	public StringProperty codeProperty() {
		return code;
	}

	public String getCode() {
		return codeProperty().get();
	}

	public void setCode(String code) {
		codeProperty().set(code);
	}

	public StringProperty contactorProperty() {
		return contactor;
	}

	public String getContactor() {
		return contactorProperty().get();
	}

	public void setContactor(String contactor) {
		contactorProperty().set(contactor);
	}

	public ObjectProperty<MxNode> creditTypeProperty() {
		return creditType;
	}

	public MxNode getCreditType() {
		return creditTypeProperty().get();
	}

	public void setCreditType(MxNode creditType) {
		creditTypeProperty().set(creditType);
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

	public StringProperty emailProperty() {
		return email;
	}

	public String getEmail() {
		return emailProperty().get();
	}

	public void setEmail(String email) {
		emailProperty().set(email);
	}

	public StringProperty fullNameProperty() {
		return fullName;
	}

	public String getFullName() {
		return fullNameProperty().get();
	}

	public void setFullName(String fullName) {
		fullNameProperty().set(fullName);
	}

	public StringProperty chNameProperty() {
		return chName;
	}

	public String getChName() {
		return chNameProperty().get();
	}

	public void setChName(String chName) {
		chNameProperty().set(chName);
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

	public StringProperty parentIdProperty() {
		return parentId;
	}

	public String getParentId() {
		return parentIdProperty().get();
	}

	public void setParentId(String parentId) {
		parentIdProperty().set(parentId);
	}

	/**
	 * Returns the property holding the list; a listener on it hears only whole-list replacement,
	 * not edits made to the list itself.
	 */
	public ObjectProperty<List<PartySub>> partySubProperty() {
		return partySub;
	}

	public List<PartySub> getPartySub() {
		return partySubProperty().get();
	}

	public void setPartySub(List<PartySub> partySub) {
		partySubProperty().set(partySub);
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

	public StringProperty rootIdProperty() {
		return rootId;
	}

	public String getRootId() {
		return rootIdProperty().get();
	}

	public void setRootId(String rootId) {
		rootIdProperty().set(rootId);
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

	/**
	 * Neither update sets the trader id or name; they are filled directly when the party stands in
	 * a trade.
	 */
	public StringProperty traderIdProperty() {
		return traderId;
	}

	public String getTraderId() {
		return traderIdProperty().get();
	}

	public void setTraderId(String traderId) {
		traderIdProperty().set(traderId);
	}

	public StringProperty traderNameProperty() {
		return traderName;
	}

	public String getTraderName() {
		return traderNameProperty().get();
	}

	public void setTraderName(String traderName) {
		traderNameProperty().set(traderName);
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

	/**
	 * Separate from id: the message path writes the protobuf party id into id, while this field is
	 * set only by callers.
	 */
	public StringProperty partyIdProperty() {
		return partyId;
	}

	public String getPartyId() {
		return partyIdProperty().get();
	}

	public void setPartyId(String partyId) {
		partyIdProperty().set(partyId);
	}

	public StringProperty partyRoleProperty() {
		return partyRole;
	}

	public String getPartyRole() {
		return partyRoleProperty().get();
	}

	public void setPartyRole(String partyRole) {
		partyRoleProperty().set(partyRole);
	}

	/**
	 * Holds the party-type dictionary node whose raw code the message path writes as the enum's
	 * number in text.
	 */
	public ObjectProperty<MxNode> typeProperty() {
		return type;
	}

	public MxNode getType() {
		return typeProperty().get();
	}

	public void setType(MxNode type) {
		typeProperty().set(type);
	}
}
