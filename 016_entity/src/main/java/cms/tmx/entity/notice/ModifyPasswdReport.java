/*
 * Carries the maintenance modify-password report decoded from a notice payload; getReport returns
 * null until update has been given a notice.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModifyPasswdReport extends MxNotice {

	private Logger logger = LogManager.getLogger(ModifyPasswdReport.class);
	private PMainTenance.ModifyPasswdReport report;

	public PMainTenance.ModifyPasswdReport getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// A failed unpack is logged, not rethrown, so callers see either null or the
				// report decoded earlier.
				report = notice.getObject().unpack(PMainTenance.ModifyPasswdReport.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
