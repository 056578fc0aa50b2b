/*
 * Holds one row of the file order record table: a file's uuid, name, start and end time as
 * formatted text, and its success, error, fail and total counts, all as JavaFX properties for
 * table binding. A row is filled either from an MEvent carrying file.manipulate.record.* keys or
 * from raw timestamps and counts. Both paths format times as yyyy-MM-dd HH:mm:ss:SSS and use the
 * current time when the end time is 0. Equality and hash code use only the uuid, so a list or map
 * treats two rows with the same uuid as one record.
 */
package cms.tmx.file.order.entity;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.utils.TimeUtils;
import cms.tmx.javafx.obj.MxChgObj;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

import java.util.Objects;

/**
 * 文件委托回报记录实体
 */
@Creatable
public class DocScanAndOrderRecord extends MxChgObj {

	//文件uuid
	private StringProperty uuid = new SimpleStringProperty("");
	//文件名
	private StringProperty fileName = new SimpleStringProperty("");
	//开始时间
	private StringProperty startTime = new SimpleStringProperty("");
	//结束时间
	private StringProperty endTime = new SimpleStringProperty("");
	//成功笔数
	private IntegerProperty sucCount = new SimpleIntegerProperty(0);
	//错误笔数
	private IntegerProperty errorCount = new SimpleIntegerProperty(0);
	//失败笔数
	private IntegerProperty failCount = new SimpleIntegerProperty(0);
	//总笔数
	private IntegerProperty sum = new SimpleIntegerProperty(0);
	
	public DocScanAndOrderRecord() {
	}
	
	/**
	 * Sets each property directly. The Integer arguments are unboxed, so a null count throws
	 * NullPointerException. Note that failCount comes before errorCount in the parameter list.
	 */
	public DocScanAndOrderRecord(String uuid, String fileName, String startTime, String endTime, Integer sucCount,
			Integer failCount,Integer errorCount, Integer sum) {
		this.setUuid(uuid);
		this.fileName.set(fileName);
		this.startTime.set(startTime);
		this.endTime.set(endTime);
		this.sucCount.set(sucCount);
		this.failCount.set(failCount);
		this.errorCount.set(errorCount);
		this.sum.set(sum);
	}
	
	/**
	 * Accepts any object and forwards only MEvent instances to update(MEvent); any other type,
	 * including null, leaves the row unchanged.
	 */
	public void update(Object t) {
		if(t instanceof MEvent) {
			MEvent event = MEvent.class.cast(t);
			this.update(event);
		}
	}
	
	/**
	 * 根据事件更新文件操作记录
	 * @param event 文件操作记录事件
	 */
	public void update(MEvent event) {
		// Times arrive as millisecond timestamps in the event and are turned into display text by
		// TimeUtils.
		String startTime = TimeUtils.format(event.getLong("file.manipulate.record.start.time"),"yyyy-MM-dd HH:mm:ss:SSS");
		// An end time of 0 is replaced by the current clock time, so a row without an end time
		// shows when it was last refreshed.
		long middle = event.getLong("file.manipulate.record.end.time") == 0 ? System.currentTimeMillis(): event.getLong("file.manipulate.record.end.time");
		String endTime = TimeUtils.format(middle, "yyyy-MM-dd HH:mm:ss:SSS");
		this.setUuid(event.getStr("file.manipulate.record.uuid"));
		this.setFileName(event.getStr("file.name"));
		this.setStartTime(startTime);
		this.setEndTime(endTime);
		this.setSucCount(event.getInt("file.manipulate.record.succ.count"));
		this.setErrorCount(event.getInt("file.manipulate.record.error.count"));
		this.setFailCount(event.getInt("file.manipulate.record.fail.count"));
		// The total is success plus fail; the error count is stored but not added. For example, 8
		// succeeded, 2 failed and 1 error gives a sum of 10.
		this.setSum(this.getSucCount()+this.getFailCount());
	}
	
	/**
	 * 更新文件操作记录数据
	 * @param startTime 	开始时间戳
	 * @param endTime               结束时间戳(为0时取当前时间)
	 * @param sucCount              成功笔数
	 * @param failCount             失败笔数
	 * @param errorCount            误单笔数
	 * @param sum                   总笔数
	 */
	public void update(long startTime, long endTime,Integer sucCount, Integer failCount,Integer errorCount, Integer sum) {
		// Unlike update(MEvent), this keeps the uuid and file name as they are and takes the sum
		// from the caller instead of computing it; DocScanAndOrderRecordModel passes success plus
		// fail.
		String start = TimeUtils.format(startTime,"yyyy-MM-dd HH:mm:ss:SSS");
		// Same rule as update(MEvent): an end time of 0 becomes the current time.
		long middle = endTime == 0 ? System.currentTimeMillis(): endTime;
		String end = TimeUtils.format(middle, "yyyy-MM-dd HH:mm:ss:SSS");
		
		this.startTime.set(start);
		this.endTime.set(end);
		this.sucCount.set(sucCount);
		this.failCount.set(failCount);
		this.errorCount.set(errorCount);
		this.sum.set(sum);
	}
	
	
	/**
	 * Equality is by uuid alone; a null or non-record argument is not equal, and hashCode is
	 * derived from uuid to match.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof DocScanAndOrderRecord)) {
			return false;
		}
		DocScanAndOrderRecord doc = DocScanAndOrderRecord.class.cast(obj);
		return Objects.equals(this.getUuid(), doc.getUuid());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.getUuid());
	}
	
	public final StringProperty uuidProperty() {
		return this.uuid;
	}
	
	public final java.lang.String getUuid() {
		return this.uuidProperty().get();
	}
	
	public final void setUuid(final java.lang.String uuid) {
		this.uuidProperty().set(uuid);
	}
	
	public final StringProperty fileNameProperty() {
		return this.fileName;
	}
	
	public final java.lang.String getFileName() {
		return this.fileNameProperty().get();
	}
	
	public final void setFileName(final java.lang.String fileName) {
		this.fileNameProperty().set(fileName);
	}
	
	public final StringProperty startTimeProperty() {
		return this.startTime;
	}
	
	public final java.lang.String getStartTime() {
		return this.startTimeProperty().get();
	}
	
	public final void setStartTime(final java.lang.String startTime) {
		this.startTimeProperty().set(startTime);
	}
	
	public final StringProperty endTimeProperty() {
		return this.endTime;
	}
	
	public final java.lang.String getEndTime() {
		return this.endTimeProperty().get();
	}
	
	public final void setEndTime(final java.lang.String endTime) {
		this.endTimeProperty().set(endTime);
	}
	
	public final IntegerProperty sucCountProperty() {
		return this.sucCount;
	}
	
	public final int getSucCount() {
		return this.sucCountProperty().get();
	}
	
	public final void setSucCount(final int sucCount) {
		this.sucCountProperty().set(sucCount);
	}
	
	public final IntegerProperty failCountProperty() {
		return this.failCount;
	}
	
	public final int getFailCount() {
		return this.failCountProperty().get();
	}
	
	public final void setFailCount(final int failCount) {
		this.failCountProperty().set(failCount);
	}
	
	public final IntegerProperty sumProperty() {
		return this.sum;
	}
	
	public final int getSum() {
		return this.sumProperty().get();
	}
	
	public final void setSum(final int sum) {
		this.sumProperty().set(sum);
	}

	public final IntegerProperty errorCountProperty() {
		return this.errorCount;
	}

	public final int getErrorCount() {
		return this.errorCountProperty().get();
	}

	public final void setErrorCount(final int errorCount) {
		this.errorCountProperty().set(errorCount);
	}

}
