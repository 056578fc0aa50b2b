/*
 * Turns a notice into a business reject message. update runs the MxNotice base logic and then
 * unpacks the payload as PMessage.BusinessReject, and toString renders that reject for display or
 * logging.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BusinessRejectReport extends MxNotice {

	private Logger logger = LogManager.getLogger(BusinessRejectReport.class);
	private PMessage.BusinessReject report;

	public BusinessRejectReport() {
		super();
	}

	public PMessage.BusinessReject getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		// If the notice is absent or unpacking fails, report keeps its previous value and the
		// error is only logged.
		if (notice != null) {
			try {
				report = notice.getObject().unpack(PMessage.BusinessReject.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Produces text such as DATA_TYPE:BusinessReject, DATA:[<protobuf text of the reject>]. A
		// report must already have been unpacked, since getReport() is dereferenced directly.
		sb.append("DATA_TYPE:BusinessReject, ").append("DATA:[").append(getReport().toString()).append("]");
		return sb.toString();
	}
}
