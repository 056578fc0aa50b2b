/*
 * Time condition naming a date and a time at which to execute. Both are plain strings, so their
 * format isn't checked here.
 */
package cms.tmx.http.condition.dto;

public class TimeCondition {
	private String execDate;
	private String execTime;

	public String getExecDate() {
		return execDate;
	}

	public void setExecDate(String execDate) {
		this.execDate = execDate;
	}

	public String getExecTime() {
		return execTime;
	}

	public void setExecTime(String execTime) {
		this.execTime = execTime;
	}
}
