/*
 * Observable personal trading account together with its holder, filled from a protobuf
 * PersonalAccntDetail, which splits into account and user parts, or copied from another
 * PersonalAccount. The instance initializer creates the three dictionary nodes up front, so both
 * update paths can write codes into them; the message path fills only the credit-type node, while
 * status and login status are copied only from another account. Multi-valued fields are lists of
 * strings held in ObjectProperty wrappers and copied into fresh lists on update, so two accounts
 * never share one.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.account.PPersonalAccnt;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;
import java.util.ArrayList;
import java.util.List;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 个人账户: a personal trading account with its holder.
 */
@Creatable
public class PersonalAccount extends MxObject {
	private StringProperty address = new SimpleStringProperty("");
	private StringProperty code = new SimpleStringProperty("");
	private StringProperty email = new SimpleStringProperty("");
	private StringProperty brokerId = new SimpleStringProperty("");
	/**
	 * Currency, roles and secExc each start as their own empty ArrayList, so their getters return
	 * non-null lists before any update.
	 */
	private ObjectProperty<List<String>> currency = new SimpleObjectProperty<>(new ArrayList<>());
	private StringProperty id = new SimpleStringProperty("");
	private StringProperty investorId = new SimpleStringProperty("");
	/**
	 * Created by the initializer and changed only by the copy path; the message path leaves the
	 * login status at its empty code.
	 */
	private ObjectProperty<MxNode> loginStatus = new SimpleObjectProperty<>();
	private StringProperty name = new SimpleStringProperty("");
	private StringProperty partyId = new SimpleStringProperty("");
	private StringProperty phone = new SimpleStringProperty("");
	private ObjectProperty<List<String>> roles = new SimpleObjectProperty<>(new ArrayList<>());
	private ObjectProperty<List<String>> secExc = new SimpleObjectProperty<>(new ArrayList<>());
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<>();
	private StringProperty traPlatform = new SimpleStringProperty("");
	private StringProperty userId = new SimpleStringProperty("");
	private ObjectProperty<MxNode> userCodeType = new SimpleObjectProperty<>();

	{
		// Runs before any constructor body, so every instance owns status, login-status and
		// credit-type nodes with an empty code; this is why update can call setRaw on them without
		// the caller setting nodes first, unlike Party.
		setStatus(MxNodeFactory.createNew("post_status", ""));
		setLoginStatus(MxNodeFactory.createNew("accnt_flag", ""));
		setUserCodeType(MxNodeFactory.createNew("user_credit_type", ""));
	}

	@Override
	public void update(Object obj) {
		if (obj instanceof PersonalAccount) {
			update((PersonalAccount) obj);
		} else if (obj instanceof PPersonalAccnt.PersonalAccntDetail) {
			update((PPersonalAccnt.PersonalAccntDetail) obj);
		}
	}

	/**
	 * The investor id travels as the account name, as addAccount sends it.
	 */
	public void update(PPersonalAccnt.PersonalAccntDetail detail) {
		// Account-side fields come from the account part and holder fields from the user part;
		// partyId, roles, status and loginStatus are not in the message and keep their values.
		PPersonalAccnt.PersonalAccnt accnt = detail.getAccnt();
		PPersonalAccnt.PersonalUser user = detail.getUser();
		setId(accnt.getAccntId());
		setInvestorId(accnt.getAccntName());
		setBrokerId(accnt.getBrokerId());
		setTraPlatform(accnt.getTradePlatformId());
		// Each repeated field is copied into a fresh ArrayList, so the stored list is separate
		// from the message's and can be edited.
		setSecExc(new ArrayList<>(accnt.getSecExchangeList()));
		setCurrency(new ArrayList<>(accnt.getCurrencyList()));
		// The user part's names differ: creditName becomes name, creditCode becomes code and
		// mobile becomes phone.
		setUserId(user.getUserId());
		setName(user.getCreditName());
		setCode(user.getCreditCode());
		setPhone(user.getMobile());
		setEmail(user.getEmail());
		setAddress(user.getAddress());
		// Stores the credit type's number as text, so a value of 2 becomes raw "2" on the node
		// made by the initializer.
		if (getUserCodeType() != null) getUserCodeType().setRaw(String.valueOf(user.getCreditTypeValue()));
	}

	/**
	 * Copies every field, including partyId and roles, which the message path lacks, and rebuilds
	 * each list so later edits to one account's list do not show in the other.
	 */
	public void update(PersonalAccount a) {
		setId(a.getId());
		setInvestorId(a.getInvestorId());
		setBrokerId(a.getBrokerId());
		setTraPlatform(a.getTraPlatform());
		setPartyId(a.getPartyId());
		setSecExc(new ArrayList<>(a.getSecExc()));
		setCurrency(new ArrayList<>(a.getCurrency()));
		setRoles(new ArrayList<>(a.getRoles()));
		setUserId(a.getUserId());
		setName(a.getName());
		setCode(a.getCode());
		setPhone(a.getPhone());
		setEmail(a.getEmail());
		setAddress(a.getAddress());
		// Only raw codes move across, each guarded against a missing node on either side, so this
		// account keeps its own node objects and their bindings.
		if (getStatus() != null && a.getStatus() != null) getStatus().setRaw(a.getStatus().getRaw());
		if (getLoginStatus() != null && a.getLoginStatus() != null) getLoginStatus().setRaw(a.getLoginStatus().getRaw());
		if (getUserCodeType() != null && a.getUserCodeType() != null) getUserCodeType().setRaw(a.getUserCodeType().getRaw());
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

	public StringProperty emailProperty() {
		return email;
	}

	public String getEmail() {
		return emailProperty().get();
	}

	public void setEmail(String email) {
		emailProperty().set(email);
	}

	public StringProperty brokerIdProperty() {
		return brokerId;
	}

	public String getBrokerId() {
		return brokerIdProperty().get();
	}

	public void setBrokerId(String brokerId) {
		brokerIdProperty().set(brokerId);
	}

	public ObjectProperty<List<String>> currencyProperty() {
		return currency;
	}

	public List<String> getCurrency() {
		return currencyProperty().get();
	}

	public void setCurrency(List<String> currency) {
		currencyProperty().set(currency);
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

	public StringProperty investorIdProperty() {
		return investorId;
	}

	public String getInvestorId() {
		return investorIdProperty().get();
	}

	public void setInvestorId(String investorId) {
		investorIdProperty().set(investorId);
	}

	public ObjectProperty<MxNode> loginStatusProperty() {
		return loginStatus;
	}

	public MxNode getLoginStatus() {
		return loginStatusProperty().get();
	}

	public void setLoginStatus(MxNode loginStatus) {
		loginStatusProperty().set(loginStatus);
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

	public StringProperty phoneProperty() {
		return phone;
	}

	public String getPhone() {
		return phoneProperty().get();
	}

	public void setPhone(String phone) {
		phoneProperty().set(phone);
	}

	public ObjectProperty<List<String>> rolesProperty() {
		return roles;
	}

	public List<String> getRoles() {
		return rolesProperty().get();
	}

	public void setRoles(List<String> roles) {
		rolesProperty().set(roles);
	}

	public ObjectProperty<List<String>> secExcProperty() {
		return secExc;
	}

	public List<String> getSecExc() {
		return secExcProperty().get();
	}

	public void setSecExc(List<String> secExc) {
		secExcProperty().set(secExc);
	}

	/**
	 * Changed only by the copy path and by callers; it holds the node made by the initializer
	 * unless replaced.
	 */
	public ObjectProperty<MxNode> statusProperty() {
		return status;
	}

	public MxNode getStatus() {
		return statusProperty().get();
	}

	public void setStatus(MxNode status) {
		statusProperty().set(status);
	}

	public StringProperty traPlatformProperty() {
		return traPlatform;
	}

	public String getTraPlatform() {
		return traPlatformProperty().get();
	}

	public void setTraPlatform(String traPlatform) {
		traPlatformProperty().set(traPlatform);
	}

	public StringProperty userIdProperty() {
		return userId;
	}

	public String getUserId() {
		return userIdProperty().get();
	}

	public void setUserId(String userId) {
		userIdProperty().set(userId);
	}

	/**
	 * The node whose raw code the message path sets from the holder's credit type.
	 */
	public ObjectProperty<MxNode> userCodeTypeProperty() {
		return userCodeType;
	}

	public MxNode getUserCodeType() {
		return userCodeTypeProperty().get();
	}

	public void setUserCodeType(MxNode userCodeType) {
		userCodeTypeProperty().set(userCodeType);
	}
}
