/*
 * Decodes a maintenance session-status report out of a notice payload once super.update has
 * recorded the notice.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionStatusReport extends MxNotice {

	private Logger logger = LogManager.getLogger(SessionStatusReport.class);
	private PMainTenance.SessionStatusReport report;

	public PMainTenance.SessionStatusReport getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// An InvalidProtocolBufferException from a mismatched or corrupt payload is
				// logged, and report is left as it was.
				report = notice.getObject().unpack(PMainTenance.SessionStatusReport.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
