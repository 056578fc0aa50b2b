/*
 * Collects the outcome of a basket submission: success and failure tallies held as AtomicInteger
 * counters, the ids that succeeded, and a description that starts empty.
 */
package cms.tmx.entity.trade.basket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BasketSubmitResult {

	private AtomicInteger successedTimes = new AtomicInteger(0);
	private AtomicInteger failedTimes = new AtomicInteger(0);
	private List<String> successedIds = new ArrayList<>();
	private String desc = "";

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public AtomicInteger getSuccessedTimes() {
		return successedTimes;
	}

	/**
	 * Replacing a counter means references obtained earlier from getSuccessedTimes no longer
	 * reflect this result.
	 */
	public void setSuccessedTimes(AtomicInteger successedTimes) {
		this.successedTimes = successedTimes;
	}

	public AtomicInteger getFailedTimes() {
		return failedTimes;
	}

	public void setFailedTimes(AtomicInteger failedTimes) {
		this.failedTimes = failedTimes;
	}

	public List<String> getSuccessedIds() {
		return successedIds;
	}

	public void setSuccessedIds(List<String> successedIds) {
		this.successedIds = successedIds;
	}

	
}
