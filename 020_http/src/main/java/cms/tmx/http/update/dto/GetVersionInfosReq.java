/*
 * Date range for listing version records; the test passes both ends as yyyyMMdd strings.
 */
package cms.tmx.http.update.dto;

public class GetVersionInfosReq {
	private String beginDate;
	private String endDate;

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
