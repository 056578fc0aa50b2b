/*
 * Collects the outcome of a batch operation: atomic success and failure counters plus a list of
 * detail lines, which the two getters render into one message. Detail lines come from addDesc or
 * from incrementFailed when a non-empty text is given.
 */
package cms.tmx.http.utils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RespResult {
	private AtomicInteger successedTimes = new AtomicInteger(0);
	private AtomicInteger failedTimes = new AtomicInteger(0);
	private List<String> listDesc = new LinkedList<String>();

	/**
	 * For example, operation "导入" with 3 successes and one failure described as "x" gives
	 * "导入成功3笔，失败1笔 " followed by "\nx".
	 */
	public String getDesc(String operation) {
		StringBuilder result = new StringBuilder();
		result.append(operation);
		result.append("成功").append(successedTimes.get()).append("笔");
		result.append("，失败").append(failedTimes.get()).append("笔 ");
		listDesc.forEach((desc) -> {
			result.append("\n").append(desc);
		});
		return result.toString();
	}

	/**
	 * Leaves out the success count but still appends every detail line, including any added
	 * through addDesc.
	 */
	public String getFailedDesc(String operation) {
		StringBuilder result = new StringBuilder();
		result.append(operation);
		result.append("失败").append(failedTimes.get()).append("笔 ");
		listDesc.forEach((desc) -> {
			result.append("\n").append(desc);
		});
		return result.toString();
	}

	public void addDesc(String desc) {
		listDesc.add(desc);
	}

	public void incrementSuccessed() {
		successedTimes.incrementAndGet();
	}

	/**
	 * The failure is counted even when desc is null or empty; only the detail line is skipped in
	 * that case.
	 */
	public void incrementFailed(String desc) {
		failedTimes.incrementAndGet();
		if (desc != null && !desc.isEmpty()) {
			addDesc(desc);
		}
	}
	
	/**
	 * Returns true as soon as at least one failure has been counted, whatever the number of
	 * successes.
	 */
	public boolean hasFailed(){
		if(failedTimes.get()>0){
			return true;
		}
		return false;
	}
}
