/*
 * Keeps the record rows for one work mode. A record event for that mode adds a row at the top and
 * indexes it by uuid. An update event finds the row by uuid, applies the counts and sets sum to
 * successes plus failures. Both handlers move their work to the FX thread, so the list and the map
 * change only there. Until setWorkMode is called, every record event is dropped.
 */
package cms.tmx.file.dbf.model;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.file.dbf.define.FileOrderTopic;
import cms.tmx.file.dbf.entity.DocScanAndOrderRecord;
import cms.tmx.file.dbf.entity.RecordUpdateEvent;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The rows of a DBF file order part, newest first: one per handled file of the part's work mode,
 * counted up by TradeApi's updates for its uuid.
 */
@Creatable
public class DocScanAndOrderRecordModel extends MxModel {

	@Inject
	private MEventService es;

	/**
	 * Bound to the view, newest row at index 0, and changed only on the FX thread.
	 */
	private final ObservableList<DocScanAndOrderRecord> list = FxUtils.newList();
	/** touched on the FX thread only */
	private final Map<String, DocScanAndOrderRecord> byUuid = new HashMap<>();

	private String workMode;

	@PostConstruct
	public void init() {
		// Subscribed once after injection and never removed, so the model hears every mode's
		// events and filters them itself.
		es.subscribe(FileOrderTopic.DBF_FILE_REQUEST_RECORD, this::onRecord);
		es.subscribe(FileOrderTopic.DBF_FILE_REQUEST_UPDATE, this::onUpdate);
	}

	private void onRecord(MEvent e) {
		if (workMode == null || !workMode.equals(e.getStr("work.mode"))) {
			return;
		}
		Platform.runLater(() -> {
			DocScanAndOrderRecord record = new DocScanAndOrderRecord();
			record.update(e);
			byUuid.put(record.getUuid(), record);
			list.add(0, record);
		});
	}

	private void onUpdate(MEvent e) {
		// Events not carrying a RecordUpdateEvent are ignored.
		if (!(e.getObj() instanceof RecordUpdateEvent)) {
			return;
		}
		RecordUpdateEvent re = (RecordUpdateEvent) e.getObj();
		Platform.runLater(() -> {
			DocScanAndOrderRecord record = byUuid.get(re.getUuid());
			// An update whose uuid has no row here is dropped; for example, a batch that belongs
			// to the other mode's model.
			if (record != null) {
				record.update(re);
				// Sum is recomputed from both counts after each update; for example, 8 successes
				// and 2 failures give 10.
				record.setSum(record.getSucCount() + record.getFailCount());
			}
		});
	}

	public ObservableList<DocScanAndOrderRecord> getList() {
		return list;
	}

	public String getWorkMode() {
		return workMode;
	}

	public void setWorkMode(String workMode) {
		this.workMode = workMode;
	}
}
