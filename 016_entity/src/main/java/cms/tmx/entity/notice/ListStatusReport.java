/*
 * Holds a pushed notice whose Any payload is an order-service list status report, decoding it into
 * report once the parent class has stored the notice.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListStatusReport extends MxNotice {

	private Logger logger = LogManager.getLogger(ListStatusReport.class);
	private POrderService.ListStatusReport report;

	public POrderService.ListStatusReport getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		// The parent runs first so that getNotice returns the new notice; a non-notice argument
		// leaves the earlier notice in place, and that one is unpacked again.
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// On a decode error the exception is logged and report keeps its previous value,
				// which is null on a new object.
				report = notice.getObject().unpack(POrderService.ListStatusReport.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
