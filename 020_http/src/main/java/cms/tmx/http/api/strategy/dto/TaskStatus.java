/*
 * Plain holder for a task id, an int status and a reason text.
 */
package cms.tmx.http.api.strategy.dto;

/**
 * Result of starting or stopping one hedge task: status 1 is success, reason tells why not.
 */
public class TaskStatus {
	private String taskId;
	/**
	 * status is a primitive int, so an object built without setStatus reads 0, which is not the
	 * success value 1.
	 */
	private int status;
	private String reason;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
