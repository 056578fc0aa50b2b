/*
 * Keeps the file order record table up to date from events. On file/request/record and
 * file/request/success it finds or creates the row for the event's uuid and updates it on the
 * JavaFX thread. Rows are indexed by uuid in a map and shown in a list with the newest first. Only
 * events whose work.mode equals this model's workMode are handled, so setWorkMode must be called
 * before events arrive.
 */
package cms.tmx.file.order.model;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.file.order.entity.DocScanAndOrderRecord;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 文件委托记录Model
 */
@Creatable
public class DocScanAndOrderRecordModel extends MxModel {

	@Inject
	private MEventService es;
	
	private final Logger logger = LogManager.getLogger(this.getClass());
	
	/** 文件录入界面列表(新记录在前) */
	private ObservableList<DocScanAndOrderRecord> docScanAndOrderRecordList = FxUtils.newList();
	
	/** 文件录入界面map(按uuid索引) */
	private ObservableMap<String, DocScanAndOrderRecord> docScanAndOrderRecordMap = FxUtils.newMap();
	
	//工作模式(扫单或委托)
	private String workMode;
	
	@PostConstruct
	public void init() {
		// Both topics go to the same handler, so a success event refreshes the same row that
		// record events built.
		this.es.subscribe("file/request/record", e -> onFileRecordUpdate(e));
		this.es.subscribe("file/request/success", e -> onFileRecordUpdate(e));
	}
	
	
	/**
	 * 文件操作记录改变
	 * @param e
	 */
	private void onFileRecordUpdate(MEvent e) {
		
		//如果与当前界面模式不一致,则不作处理
		if(!this.workMode.equals(e.getStr("work.mode"))) {
			return;
		}
		String uuid = e.getStr("file.manipulate.record.uuid");
		int succC = e.getInt("file.manipulate.record.succ.count");
		int failC = e.getInt("file.manipulate.record.fail.count");
		int errorC  = e.getInt("file.manipulate.record.error.count");
		this.logger.info(new StringBuilder("[").append(uuid).append("]").append("更新操作记录到界面!").toString());
		// Counts are read on the event's thread, but the map and list are touched only inside
		// runLater, so each uuid's lookup and its insert run together on the FX thread.
		Platform.runLater(() -> {
			// An existing row keeps its uuid and name and gets new times and counts, with the sum
			// passed as success plus fail. A new row is filled fully from the event.
			if(this.docScanAndOrderRecordMap.containsKey(uuid)) {
				DocScanAndOrderRecord docScanRecord = this.docScanAndOrderRecordMap.get(uuid);
				docScanRecord.update( 
						e.getLong("file.manipulate.record.start.time"), 
						e.getLong("file.manipulate.record.end.time"), 
						succC, failC,errorC,succC+failC);
			} else {
				DocScanAndOrderRecord docScanRecord = new DocScanAndOrderRecord();
				docScanRecord.update(e);
				this.docScanAndOrderRecordMap.put(uuid,docScanRecord);
				// Inserting at index 0 puts the newest file first in the table.
				this.docScanAndOrderRecordList.add(0,docScanRecord);
			}
		});
	}
	
	public ObservableList<DocScanAndOrderRecord> getList() {
		return this.docScanAndOrderRecordList;
	}

	public String getWorkMode() {
		return this.workMode;
	}

	public void setWorkMode(String workMode) {
		this.workMode = workMode;
	}
}
