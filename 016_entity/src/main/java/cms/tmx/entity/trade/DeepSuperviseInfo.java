/*
 * Parses a pipe-separated record into type, broker id, token, app id and broker name, in that
 * order. If there are fewer than five parts, all of them stay empty.
 */
package cms.tmx.entity.trade;

public class DeepSuperviseInfo {

	public DeepSuperviseInfo(String info) {
		// split drops trailing empty parts, so "a|b|c|d|" gives four parts and nothing is set; in
		// "a|b|c|d|e|f" the sixth part is ignored.
		String[] tmp = info.split("\\|");
		if (tmp.length > 4) {
			setType(tmp[0]);
			setBrokerId(tmp[1]);
			setToken(tmp[2]);
			setAppId(tmp[3]);
			setBrokerName(tmp[4]);
		}
	}

	/**
	 * Field initializers run before the constructor body even though they appear after it, so
	 * these defaults never overwrite parsed values.
	 */
	private String brokerId = "";
	private String appId = "";
	private String token = "";
	private String brokerName = "";
	private String type ="";

	public String getBrokerId() {
		return brokerId;
	}

	public String getAppId() {
		return appId;
	}

	public String getToken() {
		return token;
	}

	public String getBrokerName() {
		return brokerName;
	}
		
	public void setBrokerId(String brokerId) {
		this.brokerId = brokerId;
	}
	
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public void setBrokerName(String brokerName) {
		this.brokerName = brokerName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
