/*
 * Holds a notice whose payload is a user logout request, which is unpacked after the parent has
 * stored the notice.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.user.PUser;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogoutReport extends MxNotice {

	private Logger logger = LogManager.getLogger(OpStatusReport.class);
	private PUser.LogoutReq report;

	public PUser.LogoutReq getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// A payload of another type makes unpack throw; the error is logged and getReport
				// keeps returning its prior value.
				report = notice.getObject().unpack(PUser.LogoutReq.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
