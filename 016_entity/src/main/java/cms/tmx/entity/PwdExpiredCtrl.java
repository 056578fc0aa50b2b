/*
 * Holds one integer setting, pwd_expired_duration, as a JavaFX property so views can bind to it;
 * the getter and setter read and write through that property, which starts at 0.
 */
package cms.tmx.entity;

import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PwdExpiredCtrl extends MxObject {
	private IntegerProperty pwd_expired_duration = new SimpleIntegerProperty();

	public IntegerProperty pwd_expired_durationProperty() {
		return pwd_expired_duration;
	}

	public int getPwd_expired_duration() {
		return pwd_expired_durationProperty().get();
	}

	public void setPwd_expired_duration(int pwd_expired_duration) {
		pwd_expired_durationProperty().set(pwd_expired_duration);
	}
}
