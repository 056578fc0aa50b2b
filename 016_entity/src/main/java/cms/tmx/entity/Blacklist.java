/*
 * Represents one blacklist entry as JavaFX properties, filled either from a PUser.BlackList
 * message or from another Blacklist, with update(Object) choosing the overload by runtime type. A
 * listener added in the instance initializer keeps statusText in step with the boolean status, so
 * every setStatus that changes the value also rewrites the text.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.user.PUser;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 黑名单: an address refused at sign-in, and whether the entry is in force.
 */
@Creatable
public class Blacklist extends MxObject {
	private StringProperty createTime = new SimpleStringProperty("");
	private StringProperty creator = new SimpleStringProperty("");
	private StringProperty desc = new SimpleStringProperty("");
	private StringProperty ip = new SimpleStringProperty("");
	private StringProperty source = new SimpleStringProperty("");
	/**
	 * status starts false, which matches the initial text set in the initializer.
	 */
	private BooleanProperty status = new SimpleBooleanProperty();
	private StringProperty statusText = new SimpleStringProperty("");
	private StringProperty updateTime = new SimpleStringProperty("");
	private StringProperty updator = new SimpleStringProperty("");

	{
		// The status column shows the current state: 启用 when enabled, 停用 when not.
		setStatusText("停用");
		// The listener fires only when the value changes, and status starts false, so the text has
		// to be set by hand first to match that starting state.
		status.addListener((ob, oldV, newV) -> setStatusText(newV ? "启用" : "停用"));
	}

	@Override
	public void update(Object obj) {
		// Any other type, including null, fails both instanceof checks and leaves the entry
		// unchanged.
		if (obj instanceof Blacklist) {
			update((Blacklist) obj);
		} else if (obj instanceof PUser.BlackList) {
			update((PUser.BlackList) obj);
		}
	}

	/**
	 * The message update leaves creator, createTime and updateTime untouched, so values copied
	 * earlier from another Blacklist survive it.
	 */
	public void update(PUser.BlackList black) {
		setIp(black.getIp());
		setSource(black.getSource());
		setDesc(black.getDesc());
		// Going through setStatus triggers the listener, so statusText follows the message's
		// status.
		setStatus(black.getStatus());
		setUpdator(black.getUpdator());
	}

	/**
	 * Copies every stored field except statusText, which the listener derives again from status
	 * when the copied status differs from the current one.
	 */
	public void update(Blacklist black) {
		setIp(black.getIp());
		setSource(black.getSource());
		setDesc(black.getDesc());
		setStatus(black.isStatus());
		setCreator(black.getCreator());
		setCreateTime(black.getCreateTime());
		setUpdator(black.getUpdator());
		setUpdateTime(black.getUpdateTime());
	}

	public StringProperty createTimeProperty() {
		return createTime;
	}

	public String getCreateTime() {
		return createTimeProperty().get();
	}

	public void setCreateTime(String createTime) {
		createTimeProperty().set(createTime);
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

	public StringProperty descProperty() {
		return desc;
	}

	public String getDesc() {
		return descProperty().get();
	}

	public void setDesc(String desc) {
		descProperty().set(desc);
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

	public StringProperty sourceProperty() {
		return source;
	}

	public String getSource() {
		return sourceProperty().get();
	}

	public void setSource(String source) {
		sourceProperty().set(source);
	}

	public BooleanProperty statusProperty() {
		return status;
	}

	public boolean isStatus() {
		return statusProperty().get();
	}

	public void setStatus(boolean status) {
		statusProperty().set(status);
	}

	public StringProperty statusTextProperty() {
		return statusText;
	}

	public String getStatusText() {
		return statusTextProperty().get();
	}

	public void setStatusText(String statusText) {
		statusTextProperty().set(statusText);
	}

	public StringProperty updateTimeProperty() {
		return updateTime;
	}

	public String getUpdateTime() {
		return updateTimeProperty().get();
	}

	public void setUpdateTime(String updateTime) {
		updateTimeProperty().set(updateTime);
	}

	public StringProperty updatorProperty() {
		return updator;
	}

	public String getUpdator() {
		return updatorProperty().get();
	}

	public void setUpdator(String updator) {
		updatorProperty().set(updator);
	}
}
