/*
 * Turns a generic notice into a typed user-authentication report. After the superclass update, the
 * Any payload of getNotice() is unpacked into PMainTenance.UserAuthenticateReport and kept for
 * getReport().
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserAuthenticateReport extends MxNotice {
	private Logger logger = LogManager.getLogger(UserAuthenticateReport.class);

	private PMainTenance.UserAuthenticateReport report;
	
	public PMainTenance.UserAuthenticateReport getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);
		PMisc.Notice msg = getNotice();
		// A null notice skips unpacking, so report keeps whatever it held before, which is null at
		// first. An unpack failure is only logged.
		if (msg != null) {
			try {
				report = msg.getObject().unpack(PMainTenance.UserAuthenticateReport.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}


}
