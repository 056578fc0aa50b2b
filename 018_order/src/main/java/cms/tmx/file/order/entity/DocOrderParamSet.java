/*
 * Holds the settings for file-based order entry as JavaFX properties, so a settings form can bind
 * to them: the directory to watch for request files, the directory for response files, two flags
 * choosing single-file or multi-file mode for each side, and a started flag. Each field has a
 * property accessor plus a getter and setter that go through that property, so bound controls see
 * every change. DocOrderParamSetModel reads the entrust directory and both mode flags when it
 * starts the monitor.
 */
package cms.tmx.file.order.entity;

import cms.tmx.javafx.obj.MxChgObj;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 文件委托参数设置实体
 */
@Creatable
public class DocOrderParamSet extends MxChgObj {
	
	//委托文件目录
	private StringProperty entrustDir = new SimpleStringProperty("");
	//回报文件目录
	private StringProperty responseDir = new SimpleStringProperty("");
	//是否单文件委托模式
	private BooleanProperty entrustModel = new SimpleBooleanProperty(false);
	//是否单文件回报模式
	private BooleanProperty responseModel = new SimpleBooleanProperty(true);
	//是否开启
	private BooleanProperty started = new SimpleBooleanProperty(false);
	
	public final StringProperty entrustDirProperty() {
		return this.entrustDir;
	}
	public final java.lang.String getEntrustDir() {
		return this.entrustDirProperty().get();
	}
	public final void setEntrustDir(final java.lang.String entrustDir) {
		this.entrustDirProperty().set(entrustDir);
	}
	public final StringProperty responseDirProperty() {
		return this.responseDir;
	}
	public final java.lang.String getResponseDir() {
		return this.responseDirProperty().get();
	}
	public final void setResponseDir(final java.lang.String responseDir) {
		this.responseDirProperty().set(responseDir);
	}
	/**
	 * Defaults to false. DocOrderParamSetModel.start turns true into req.monofile.model and false
	 * into req.multifile.model.
	 */
	public final BooleanProperty entrustModelProperty() {
		return this.entrustModel;
	}
	public final boolean isEntrustModel() {
		return this.entrustModelProperty().get();
	}
	public final void setEntrustModel(final boolean entrustModel) {
		this.entrustModelProperty().set(entrustModel);
	}
	/**
	 * Defaults to true. DocOrderParamSetModel.start stores it in the core event as monofile or
	 * multifile.
	 */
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
}
