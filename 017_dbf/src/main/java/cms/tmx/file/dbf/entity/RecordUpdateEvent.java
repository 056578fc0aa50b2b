package cms.tmx.file.dbf.entity;

import cms.tmx.javafx.obj.MxChgObj;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Describes one change to a summary row; the counts start at 1, so an event applies one unit
 * unless told otherwise.
 */
@Creatable
public class RecordUpdateEvent extends MxChgObj{
	
	/**
	 * END_TIME carries a formatted time string, not a count.
	 */
	public static enum UpdateType{
		CHECK_ERROR,SUCCESS,FAILED,END_TIME
	}
	
	private String uuid;
	private UpdateType updateType;
	/**
	 * Only the count that matches updateType is read by DocScanAndOrderRecord.update; the other
	 * two are not used.
	 */
	private int successCount=1;
	private int checkErrorCount=1;
	private int failedCount=1;
	private String endTime="";
	/**
	 * Routes the count to the field that matches the update type, so setUpdateType must be called
	 * first; a null type throws, and END_TIME ignores the count.
	 */
	public void setCount(int count) {
		switch(updateType) {
		case CHECK_ERROR:
			setCheckErrorCount(count);
			break;
		case SUCCESS:
			setSuccessCount(count);
			break;
		case FAILED:
			setFailedCount(count);
			break;
		}
	}
	
	
	/**
	 * @return the updateType
	 */
	public UpdateType getUpdateType() {
		return updateType;
	}
	/**
	 * @return the successCount
	 */
	public int getSuccessCount() {
		return successCount;
	}
	/**
	 * @return the checkErrorCount
	 */
	public int getCheckErrorCount() {
		return checkErrorCount;
	}
	/**
	 * @return the failedCount
	 */
	public int getFailedCount() {
		return failedCount;
	}
	
	/**
	 * @return the endTime
	 */
	public String getEndTime() {
		return endTime;
	}


	/**
	 * @param updateType the updateType to set
	 */
	public void setUpdateType(UpdateType updateType) {
		this.updateType = updateType;
	}
	/**
	 * @param successCount the successCount to set
	 */
	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}
	/**
	 * @param checkErrorCount the checkErrorCount to set
	 */
	public void setCheckErrorCount(int checkErrorCount) {
		this.checkErrorCount = checkErrorCount;
	}
	/**
	 * @param failedCount the failedCount to set
	 */
	public void setFailedCount(int failedCount) {
		this.failedCount = failedCount;
	}
	
	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}


	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}
	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
}
