/*
 * Turns a notice into an order cancel reject. update runs the MxNotice base update, then unpacks
 * the notice payload as PMessage.OrderCancelReject for getReport.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CancelRejectReport extends MxNotice {

	private Logger logger = LogManager.getLogger(CancelRejectReport.class);

	private PMessage.OrderCancelReject report;

	public CancelRejectReport() {
		super();
	}

	public PMessage.OrderCancelReject getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		// With no notice, report is left alone; a type mismatch is logged, and the earlier value,
		// null at first, stays.
		if (notice != null) {
			try {
				report = notice.getObject().unpack(PMessage.OrderCancelReject.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
