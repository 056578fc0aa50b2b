/*
 * valueOf and Gson's default enum handling use the constant names, while getDes returns the text
 * to show.
 */
package cms.tmx.http.neeq;

/**
 * Status of a NEEQ quote request or creation, with its display text.
 */
public enum RfqStatus {
	kStatusUndefined("未定义"),
	kStatusCreated("已创建"),
	kStatusCanceled("已撤销");

	private final String des;

	private RfqStatus(String des) {
		this.des = des;
	}

	public String getDes() {
		return des;
	}
}
