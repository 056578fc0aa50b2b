/*
 * Observable summary of one processed file: an identifier, the file name, formatted start and end
 * times, and success, error, failure and total counts, each held in a JavaFX property. Values
 * arrive three ways: a full snapshot from an MEvent, a full snapshot from raw numbers, or a
 * RecordUpdateEvent that bumps one counter or replaces the end time. Both snapshot paths format
 * times with the pattern yyyy-MM-dd HH:mm:ss:SSS and substitute the current clock when the end
 * time is 0. Equality and hashing depend on uuid alone.
 */
package cms.tmx.file.dbf.entity;

import cms.tmx.core.MEvent;
import cms.tmx.file.order.utils.TimeUtils;
import cms.tmx.javafx.obj.MxChgObj;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

import java.util.Objects;

@Creatable
public class DocScanAndOrderRecord extends MxChgObj {
	private StringProperty uuid = new SimpleStringProperty("");
	private StringProperty fileName=new SimpleStringProperty("");
	private StringProperty startTime=new SimpleStringProperty("");
	private StringProperty endTime=new SimpleStringProperty("");
	private IntegerProperty sucCount=new SimpleIntegerProperty(0);
	private IntegerProperty errorCount=new SimpleIntegerProperty(0);
	private IntegerProperty failCount=new SimpleIntegerProperty(0);
	private IntegerProperty sum = new SimpleIntegerProperty(0);
	
	
	/**
	 * Accepts any object but acts only on an MEvent, which it hands to update(MEvent); every other
	 * argument, including null, is ignored.
	 */
	public void update(Object t) {
		if(t instanceof MEvent) {
			MEvent me = MEvent.class.cast(t);
			update(me);
		}
	}
	
	/**
	 * Adds the event's count to the matching counter; RecordUpdateEvent counts start at 1, so an
	 * event with only its type set adds one, e.g. an error count of 4 becomes 5. END_TIME copies
	 * the event's text unformatted. A null update type makes the switch throw
	 * NullPointerException.
	 */
	public void update(RecordUpdateEvent re) {
		switch(re.getUpdateType()) {
		case CHECK_ERROR:
			setErrorCount(getErrorCount()+re.getCheckErrorCount());
			break;
		case SUCCESS:
			setSucCount(getSucCount()+re.getSuccessCount());
			break;
		case FAILED:
			setFailCount(getFailCount()+re.getFailedCount());
			break;
		case END_TIME:
			setEndTime(re.getEndTime());
			break;
		}
	}
	public void update(MEvent me) {
		// Each value is looked up under a fixed key, so these key names must match the ones the
		// producer of the event fills in.
		String start = TimeUtils.format(me.getLong("file.manipulate.record.start.time"), "yyyy-MM-dd HH:mm:ss:SSS");
		// An end time of 0 is replaced by the current clock time at the moment of this call; the
		// key is read twice, once for the test and once for the value.
		long m = me.getLong("file.manipulate.record.end.time")==0?System.currentTimeMillis():me.getLong("file.manipulate.record.end.time");
		String end = TimeUtils.format(m, "yyyy-MM-dd HH:mm:ss:SSS");
		setUuid(me.getStr("file.manipulate.record.uuid"));
		setFileName(me.getStr("file.name"));
		setStartTime(start);
		setEndTime(end);
		setSucCount(me.getInt("file.manipulate.record.succ.count"));
		setErrorCount(me.getInt("file.manipulate.record.error.count"));
		setFailCount(me.getInt("file.manipulate.record.fail.count"));
		// The total counts successes and failures but not check errors, e.g. 8 successes, 2
		// failures and 3 errors give a sum of 10; this must run after the two setters above so it
		// reads the new values.
		setSum(getSucCount()+getFailCount());
	}
	
	/**
	 * Refreshes times and counts but leaves uuid and file name untouched, and stores sum as given
	 * rather than computing it; the Integer arguments are unboxed, so passing null throws
	 * NullPointerException.
	 */
	public void update(final long startTime,final long endTime,final Integer sucCount,final Integer failCount,final Integer errorCount,final Integer sum) {
		String start = TimeUtils.format(startTime, "yyyy-MM-dd HH:mm:ss:SSS");
		long m = endTime==0?System.currentTimeMillis():endTime;
		String end = TimeUtils.format(m, "yyyy-MM-dd HH:mm:ss:SSS");
		this.startTime.set(start);
		this.endTime.set(end);
		this.sucCount.set(sucCount);
		this.failCount.set(failCount);
		this.errorCount.set(errorCount);
		this.sum.set(sum);
	}
	/**
	 * Leaves every property at its initializer: empty strings and zero counts.
	 */
	public DocScanAndOrderRecord() {
		
	}
	/**
	 * Stores all eight values directly with no formatting, so start and end must already be
	 * display text; a null Integer count throws NullPointerException on unboxing.
	 */
	public DocScanAndOrderRecord(final String uuid,final String fileName,final String startTime,final String endTime,final Integer sucCount,final Integer failCount,final Integer errorCount,final Integer sum) {
		super();
		setUuid(uuid);
		this.fileName.set(fileName);
		this.startTime.set(startTime);
		this.endTime.set(endTime);
		this.sucCount.set(sucCount);
		this.failCount.set(failCount);
		this.errorCount.set(errorCount);
		this.sum.set(sum);
	}
	

	public final StringProperty fileNameProperty() {
		return this.fileName;
	}
	

	public final String getFileName() {
		return this.fileNameProperty().get();
	}
	

	public final void setFileName(final String fileName) {
		this.fileNameProperty().set(fileName);
	}
	

	public final StringProperty startTimeProperty() {
		return this.startTime;
	}
	

	public final String getStartTime() {
		return this.startTimeProperty().get();
	}
	

	public final void setStartTime(final String startTime) {
		this.startTimeProperty().set(startTime);
	}
	

	public final StringProperty endTimeProperty() {
		return this.endTime;
	}
	

	public final String getEndTime() {
		return this.endTimeProperty().get();
	}
	

	public final void setEndTime(final String endTime) {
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


	/**
	 * Equality uses uuid alone; a null or non-record argument is not equal, and hashCode
	 * is derived from uuid to match.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof DocScanAndOrderRecord)) {
			return false;
		}
		DocScanAndOrderRecord doc = DocScanAndOrderRecord.class.cast(obj);
		return Objects.equals(getUuid(), doc.getUuid());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getUuid());
	}
	
	public final StringProperty uuidProperty() {
		return this.uuid;
	}
	

	public final String getUuid() {
		return this.uuidProperty().get();
	}
	

	/**
	 * Because equals and hashCode use uuid, changing it while the record sits in a hash-based set
	 * or map makes it unfindable there; records made with the no-argument constructor all compare
	 * equal until given distinct ids.
	 */
	public final void setUuid(final String uuid) {
		this.uuidProperty().set(uuid);
	}

}
