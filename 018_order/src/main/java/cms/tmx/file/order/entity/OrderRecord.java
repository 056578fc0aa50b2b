/*
 * Tracks timing for one order identified by a client order id: the begin time is given at
 * construction, and setting the end time also computes the elapsed time.
 */
package cms.tmx.file.order.entity;

/**
 * 报单记录实体 
 */
public class OrderRecord {
	
	private String clOrderId = "";
	private long beginTime = 0;
	/*
	 * 结束时间
	 */
	private long endTime = 0;
	/*
	 * 时间差
	 */
	private long timeCost = 0;
	
	public OrderRecord(String clOrderId, long beginTime){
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
	 * timeCost is updated only here, so a later setBeginTime does not change it. For example,
	 * begin 1000 and end 1250 give 250.
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
		this.timeCost = this.endTime - this.beginTime;
	}
	public long getTimeCost() {
		return timeCost;
	}
	
}
