/*
 * Groups UserLockInfo entries with two int settings, lockDuration and maxCount; the list starts
 * empty and is replaced as a whole by setList, and the ints start at 0 and are stored without
 * checks.
 */
package cms.tmx.entity;

import java.util.ArrayList;
import java.util.List;

public class UserLock {
	private List<UserLockInfo> list = new ArrayList<>();
	private int lockDuration;
	private int maxCount;

	public List<UserLockInfo> getList() {
		return list;
	}

	public void setList(List<UserLockInfo> list) {
		this.list = list;
	}

	public int getLockDuration() {
		return lockDuration;
	}

	public void setLockDuration(int lockDuration) {
		this.lockDuration = lockDuration;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
}
