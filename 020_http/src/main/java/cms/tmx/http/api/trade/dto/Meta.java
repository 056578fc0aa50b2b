/*
 * Plain key object with one event-name field and four owner ids. A caller fills in the owner it
 * subscribes by.
 */
package cms.tmx.http.api.trade.dto;

/**
 * Subscription key of a push topic: the event name and whose events (account, post, user or
 * party).
 */
public class Meta {
	private String key;
	private String accntId;
	private String postId;
	private String userId;
	private String partyId;

	/**
	 * The no-argument constructor leaves every field null, so the object is built up through its
	 * setters.
	 */
	public Meta() {
	}

	/**
	 * Builds a key for one account's events: it sets key and accntId and leaves postId, userId and
	 * partyId null.
	 */
	public Meta(String key, String accntId) {
		this.key = key;
		this.accntId = accntId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getAccntId() {
		return accntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPartyId() {
		return partyId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}
}
