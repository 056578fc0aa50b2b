/*
 * Timing record for one client order id: the begin time is set at construction, and setting the
 * end time also stores the elapsed difference.
 */
package cms.tmx.file.dbf.entity;

public class OrderRecord {
	private String clOrderId = "";
	private long beginTime = 0;
	private long endTime = 0;
	private long timeCost = 0;

	public OrderRecord(String clOrderId, long beginTime) {
		super();
		this.clOrderId = clOrderId;
		this.beginTime = beginTime;
		
	}

	public String getClOrderId() {
		return clOrderId;
	}

	public long getBeginTime() {
		return beginTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setClOrderId(String clOrderId) {
		this.clOrderId = clOrderId;
	}

	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}

	/**
	 * timeCost is computed only here, e.g. begin 1000 and end 1250 give 250; a later setBeginTime
	 * does not refresh it.
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
		timeCost = this.endTime - beginTime;
	}

	/**
	 * @return the timeCost
	 */
	public long getTimeCost() {
		return timeCost;
	}

}
