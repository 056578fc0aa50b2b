/*
 * Holds repo parameters: a long expireDay, a String tradeStatus and an int repoType, each
 * defaulting to zero or null and stored without validation.
 */
package cms.tmx.http.security.dto;

public class RepoParams {
	long expireDay;
	String tradeStatus;
	int repoType;

	public long getExpireDay() {
		return expireDay;
	}

	public void setExpireDay(long expireDay) {
		this.expireDay = expireDay;
	}

	public String getTradeStatus() {
		return tradeStatus;
	}

	public void setTradeStatus(String tradeStatus) {
		this.tradeStatus = tradeStatus;
	}

	public int getRepoType() {
		return repoType;
	}

	public void setRepoType(int repoType) {
		this.repoType = repoType;
	}
}
