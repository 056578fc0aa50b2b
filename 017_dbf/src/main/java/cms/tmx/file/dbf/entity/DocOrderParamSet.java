/*
 * Holds a group of settings as JavaFX properties: two directory paths, four on/off flags, a time
 * string and a seconds count. Each value has a property accessor plus a getter and setter that
 * both go through that property object, so any UI control bound to or listening on the property
 * sees every change made through the setters. The accessors are final, so a subclass cannot route
 * reads or writes around the property.
 */
package cms.tmx.file.dbf.entity;

import cms.tmx.javafx.obj.MxChgObj;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class DocOrderParamSet extends MxChgObj {
	/**
	 * Initial state: entrustModel and started are off, responseModel and timeModel are on, and the
	 * two directories and the time start as empty text.
	 */
	private StringProperty entrustDir = new SimpleStringProperty("");
	private StringProperty responseDir =new SimpleStringProperty("");
	private BooleanProperty entrustModel = new SimpleBooleanProperty(false);
	private BooleanProperty responseModel = new SimpleBooleanProperty(true);
	private BooleanProperty started = new SimpleBooleanProperty(false);
	private StringProperty time =  new SimpleStringProperty("");
	/**
	 * Created without an initial value, so second starts at 0.
	 */
	private IntegerProperty second = new SimpleIntegerProperty();
	private BooleanProperty timeModel = new SimpleBooleanProperty(true);
	
	/**
	 * Returns the same property object on every call, so a binding made to it stays attached for
	 * the life of this bean.
	 */
	public final StringProperty entrustDirProperty() {
		return this.entrustDir;
	}
	

	public final String getEntrustDir() {
		return this.entrustDirProperty().get();
	}
	

	public final void setEntrustDir(final String entrustDir) {
		this.entrustDirProperty().set(entrustDir);
	}
	

	public final StringProperty responseDirProperty() {
		return this.responseDir;
	}
	

	public final String getResponseDir() {
		return this.responseDirProperty().get();
	}
	

	public final void setResponseDir(final String responseDir) {
		this.responseDirProperty().set(responseDir);
	}
	

	public final BooleanProperty entrustModelProperty() {
		return this.entrustModel;
	}
	

	public final boolean isEntrustModel() {
		return this.entrustModelProperty().get();
	}
	

	public final void setEntrustModel(final boolean entrustModel) {
		this.entrustModelProperty().set(entrustModel);
	}
	

	public final BooleanProperty responseModelProperty() {
		return this.responseModel;
	}
	

	public final boolean isResponseModel() {
		return this.responseModelProperty().get();
	}
	

	public final void setResponseModel(final boolean responseModel) {
		this.responseModelProperty().set(responseModel);
	}

	public final BooleanProperty startedProperty() {
		return this.started;
	}
	

	public final boolean isStarted() {
		return this.startedProperty().get();
	}

	public final void setStarted(final boolean started) {
		this.startedProperty().set(started);
	}
	
	public final BooleanProperty timeModelProperty() {
		return this.timeModel;
	}
	

	public final boolean isTimeModel() {
		return this.timeModelProperty().get();
	}
	

	public final void setTimeModel(final boolean timeModel) {
		this.timeModelProperty().set(timeModel);
	}
	

	public final StringProperty timeProperty() {
		return this.time;
	}
	

	public final String getTime() {
		return this.timeProperty().get();
	}
	

	public final void setTime(final String time) {
		this.timeProperty().set(time);
	}
	

	public final IntegerProperty secondProperty() {
		return this.second;
	}
	

	public final int getSecond() {
		return this.secondProperty().get();
	}
	

	public final void setSecond(final int second) {
		this.secondProperty().set(second);
	}
}
