/*
 * Holds one trading account's login state as JavaFX properties, filled by three update overloads,
 * one for each source: an AccntSession, an XtAccLoginStatus and a maintenance AccntStatus message.
 * Each overload copies the investor id and, where its source has them, the broker id and error
 * text. Each also writes a status code into the MxNode held in status. That node must be supplied
 * first through setStatus, because while it is null the updates skip the code and change only the
 * text fields.
 */
package cms.tmx.entity;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.http.accnt.dto.AccntSession;
import cms.tmx.http.query.marginxt.XtAccLoginStatus;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 登录状态: the login state of one trading account, as a flag code in status.
 */
@Creatable
public class AccountStatus extends MxObject {
	private StringProperty brokerId = new SimpleStringProperty("");
	private StringProperty investorId = new SimpleStringProperty("");
	/**
	 * Written by both the session update and the maintenance update.
	 */
	private StringProperty loginErrorInfo = new SimpleStringProperty("");
	/**
	 * Written only by the session update, so it keeps the last session reason even after a
	 * maintenance update changes loginErrorInfo.
	 */
	private StringProperty newLoginErrorInfo = new SimpleStringProperty("");
	/**
	 * Holds the node whose raw value is the status code. It starts null and nothing in this class
	 * creates it.
	 */
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<>();

	/**
	 * The session state becomes the flag code of AccntSession.LOGIN_STATE_MAP, e.g. "kLoggedIn"
	 * gives "X003"; the session's reason is the login error text.
	 */
	public void update(AccntSession session) {
		setInvestorId(session.getInvestorId());
		setNewLoginErrorInfo(session.getReason());
		setLoginErrorInfo(session.getReason());
		if (getStatus() != null) getStatus().setRaw(AccntSession.LOGIN_STATE_MAP.get(session.getState()));
	}

	public void update(XtAccLoginStatus status) {
		setInvestorId(status.getInvestorId());
		// A null status becomes an empty string instead of the text "null" that String.valueOf
		// would produce.
		if (getStatus() != null) getStatus().setRaw(status.getStatus() == null ? "" : String.valueOf(status.getStatus()));
	}

	public void update(PMainTenance.AccntStatus status) {
		setInvestorId(status.getInvestorId());
		// Only this source carries a broker id; the other updates leave brokerId as it was.
		setBrokerId(status.getBrokerId());
		setLoginErrorInfo(status.getLoginErrorInfo());
		// Writes String.valueOf of the message's status directly, with none of the map lookup that
		// the session update uses.
		if (getStatus() != null) getStatus().setRaw(String.valueOf(status.getStatus()));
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

	public StringProperty investorIdProperty() {
		return investorId;
	}

	public String getInvestorId() {
		return investorIdProperty().get();
	}

	public void setInvestorId(String investorId) {
		investorIdProperty().set(investorId);
	}

	public StringProperty loginErrorInfoProperty() {
		return loginErrorInfo;
	}

	public String getLoginErrorInfo() {
		return loginErrorInfoProperty().get();
	}

	public void setLoginErrorInfo(String loginErrorInfo) {
		loginErrorInfoProperty().set(loginErrorInfo);
	}

	public StringProperty newLoginErrorInfoProperty() {
		return newLoginErrorInfo;
	}

	public String getNewLoginErrorInfo() {
		return newLoginErrorInfoProperty().get();
	}

	public void setNewLoginErrorInfo(String newLoginErrorInfo) {
		newLoginErrorInfoProperty().set(newLoginErrorInfo);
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
}
