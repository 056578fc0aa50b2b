/*
 * One time segment bounded by a start and an end time, both strings. Their format and order aren't
 * checked here.
 */
package cms.tmx.http.futures.dto;

public class Segments {
	private String startTime;
	private String endTime;

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
