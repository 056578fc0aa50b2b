/*
 * Version entry for the terminal, kept as JavaFX string properties so a version list can bind to
 * it; update copies all five fields from a VersionInfo transfer object, and the getters and
 * setters go through the same properties. Each field starts as "" until it is filled.
 */
package cms.tmx.entity;

import cms.tmx.http.update.dto.VersionInfo;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 版本信息: one released version of the terminal.
 */
@Creatable
public class UpdateInfo extends MxObject {
	private StringProperty curVersion = new SimpleStringProperty("");
	private StringProperty description = new SimpleStringProperty("");
	/**
	 * Release date and release time are kept as two separate strings, stored as given without
	 * parsing.
	 */
	private StringProperty releaseDate = new SimpleStringProperty("");
	private StringProperty releaseTime = new SimpleStringProperty("");
	private StringProperty versionId = new SimpleStringProperty("");

	/**
	 * Overwrites every field from info, so nothing from an earlier update survives; a null info
	 * fails at the first getter call.
	 */
	public void update(VersionInfo info) {
		setVersionId(info.getVersionId());
		setCurVersion(info.getCurVersion());
		setDescription(info.getDescription());
		setReleaseDate(info.getReleaseDate());
		setReleaseTime(info.getReleaseTime());
	}

	public StringProperty curVersionProperty() {
		return curVersion;
	}

	public String getCurVersion() {
		return curVersionProperty().get();
	}

	public void setCurVersion(String curVersion) {
		curVersionProperty().set(curVersion);
	}

	public StringProperty descriptionProperty() {
		return description;
	}

	public String getDescription() {
		return descriptionProperty().get();
	}

	public void setDescription(String description) {
		descriptionProperty().set(description);
	}

	public StringProperty releaseDateProperty() {
		return releaseDate;
	}

	public String getReleaseDate() {
		return releaseDateProperty().get();
	}

	public void setReleaseDate(String releaseDate) {
		releaseDateProperty().set(releaseDate);
	}

	public StringProperty releaseTimeProperty() {
		return releaseTime;
	}

	public String getReleaseTime() {
		return releaseTimeProperty().get();
	}

	public void setReleaseTime(String releaseTime) {
		releaseTimeProperty().set(releaseTime);
	}

	public StringProperty versionIdProperty() {
		return versionId;
	}

	public String getVersionId() {
		return versionIdProperty().get();
	}

	public void setVersionId(String versionId) {
		versionIdProperty().set(versionId);
	}
}
