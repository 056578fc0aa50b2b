/*
 * Observable record of one sign-in log entry: the action, date, IP, MAC, reason, serial and the
 * user's id and name, each kept as text. Every field is a JavaFX StringProperty, so a table can
 * bind its columns to the xxxProperty accessors while the get and set pairs read and write through
 * the same objects. There is no update method, so callers fill an entry field by field with the
 * setters.
 */
package cms.tmx.entity;

import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 登录日志: one sign-in record.
 */
@Creatable
public class LoggerMessage extends MxObject {
	/**
	 * All eight properties start as "" rather than null, so a getter returns empty text until the
	 * field is set.
	 */
	private StringProperty action = new SimpleStringProperty("");
	/**
	 * The date is plain text; nothing here parses it or checks its format, so it sorts and shows
	 * exactly as it was set.
	 */
	private StringProperty date = new SimpleStringProperty("");
	private StringProperty ip = new SimpleStringProperty("");
	private StringProperty mac = new SimpleStringProperty("");
	private StringProperty reason = new SimpleStringProperty("");
	private StringProperty sn = new SimpleStringProperty("");
	private StringProperty userId = new SimpleStringProperty("");
	private StringProperty userName = new SimpleStringProperty("");

	/**
	 * Each xxxProperty accessor returns the live property object rather than a copy, so a binding
	 * made on it follows every later setAction and friends.
	 */
	public StringProperty actionProperty() {
		return action;
	}

	public String getAction() {
		return actionProperty().get();
	}

	public void setAction(String action) {
		actionProperty().set(action);
	}

	public StringProperty dateProperty() {
		return date;
	}

	public String getDate() {
		return dateProperty().get();
	}

	public void setDate(String date) {
		dateProperty().set(date);
	}

	public StringProperty ipProperty() {
		return ip;
	}

	public String getIp() {
		return ipProperty().get();
	}

	public void setIp(String ip) {
		ipProperty().set(ip);
	}

	public StringProperty macProperty() {
		return mac;
	}

	public String getMac() {
		return macProperty().get();
	}

	public void setMac(String mac) {
		macProperty().set(mac);
	}

	public StringProperty reasonProperty() {
		return reason;
	}

	public String getReason() {
		return reasonProperty().get();
	}

	public void setReason(String reason) {
		reasonProperty().set(reason);
	}

	public StringProperty snProperty() {
		return sn;
	}

	public String getSn() {
		return snProperty().get();
	}

	public void setSn(String sn) {
		snProperty().set(sn);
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

	public StringProperty userNameProperty() {
		return userName;
	}

	public String getUserName() {
		return userNameProperty().get();
	}

	public void setUserName(String userName) {
		userNameProperty().set(userName);
	}
}
