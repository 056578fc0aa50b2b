/*
 * Holds one user's lock record as JavaFX properties, filled from a PUser.UserLockInfo message
 * through update(Object), which copies the fields, derives the end time and then calls changed().
 * Identity rests on the user id alone, so equals and hashCode treat two records with the same id
 * as one entry whatever their names or times.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.user.PUser;
import cms.tmx.javafx.obj.MxChgObj;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * <b>锁定信息 </b>
 *
 */
@Creatable
public class UserLockInfo extends MxChgObj {
	private StringProperty userId = new SimpleStringProperty("");
	private StringProperty userName = new SimpleStringProperty("");
	private LongProperty lockStartTime = new SimpleLongProperty();
	private LongProperty lockDuration = new SimpleLongProperty();
	/**
	 * Not read from the message; update derives it as start plus duration, so a caller that sets
	 * start or duration directly must also set this to keep the three consistent.
	 */
	private LongProperty lockEndTime = new SimpleLongProperty();

	/**
	 * Any argument that is not a PUser.UserLockInfo, null included, is ignored and changed() is
	 * not called.
	 */
	public void update(Object obj) {
		if (obj instanceof PUser.UserLockInfo) {
			PUser.UserLockInfo info = PUser.UserLockInfo.class.cast(obj);
			update(info);
			changed();
		}
	}

	private void update(PUser.UserLockInfo info) {
		setUserId(info.getUserId());
		setUserName(info.getUserName());
		setLockStartTime(info.getLockStartTime());
		setLockDuration(info.getLockDuration());
		// Reads start and duration back from the properties just set, so the two setters above
		// must run first; for example start 1000 and duration 300 give 1300, and long addition
		// wraps silently on overflow.
		setLockEndTime(getLockStartTime()+getLockDuration());
	}

	/**
	 * Hashes only the user id to stay consistent with equals; an empty id and a null id both hash
	 * to 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (((userId.get() == null) ? 0 : userId.get().hashCode()));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserLockInfo other = (UserLockInfo) obj;
		if (userId.get() == null) {
			if (other.userId.get() != null)
				return false;
		} else if (!userId.get().equals(other.userId.get()))
			return false;
		return true;
	}

	public final StringProperty userIdProperty() {
		return userId;
	}

	public final java.lang.String getUserId() {
		return userIdProperty().get();
	}

	public final void setUserId(final java.lang.String userId) {
		userIdProperty().set(userId);
	}

	public final StringProperty userNameProperty() {
		return this.userName;
	}

	public final java.lang.String getUserName() {
		return this.userNameProperty().get();
	}

	public final void setUserName(final java.lang.String userName) {
		this.userNameProperty().set(userName);
	}

	public final LongProperty lockStartTimeProperty() {
		return this.lockStartTime;
	}

	public final long getLockStartTime() {
		return this.lockStartTimeProperty().get();
	}

	public final void setLockStartTime(final long lockStartTime) {
		this.lockStartTimeProperty().set(lockStartTime);
	}

	public final LongProperty lockEndTimeProperty() {
		return this.lockEndTime;
	}

	public final long getLockEndTime() {
		return this.lockEndTimeProperty().get();
	}

	public final void setLockEndTime(final long lockEndTime) {
		this.lockEndTimeProperty().set(lockEndTime);
	}

	public final LongProperty lockDurationProperty() {
		return this.lockDuration;
	}

	public final long getLockDuration() {
		return this.lockDurationProperty().get();
	}

	public final void setLockDuration(final long lockDuration) {
		this.lockDurationProperty().set(lockDuration);
	}

}
