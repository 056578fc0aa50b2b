/*
 * Codes 1 and 2 have no constant here, so only 0 and the finished states can be expressed: 3
 * completed, 4 expired, 5 canceled.
 */
package cms.tmx.http.condition.dto;

/**
 * Each constant holds the numeric code of the "condition_status" dictionary (BsDict.COND_STATUS_*).
 */
public enum CondtionalOrdStatus {
	kCondStatusUndefined(0),
	kCondStatusCompleted(3),	//已完成
	kCondStatusExpired(4),		//已过期
	kCondStatusCanceled(5);		//已撤销

	private final int value;

	private CondtionalOrdStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
