/*
 * Decodes the maintenance log-report push carried in a notice and returns it through getReport, on
 * top of the notice storage in MxNotice.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogReport extends MxNotice {
	private Logger logger = LogManager.getLogger(LogReport.class);
	private PMainTenance.LogReportPush report;

	public PMainTenance.LogReportPush getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// A failed decode is logged but not rethrown, so report stays as it was, which is
				// null if it was never set.
				report = notice.getObject().unpack(PMainTenance.LogReportPush.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}
}
