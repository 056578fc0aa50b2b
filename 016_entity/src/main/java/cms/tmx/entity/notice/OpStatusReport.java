/*
 * Decodes a base operation-status message from a pushed notice into report, which callers read
 * back through getReport.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OpStatusReport extends MxNotice {

	private Logger logger = LogManager.getLogger(OpStatusReport.class);
	private PBase.OpStatus report;

	public PBase.OpStatus getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// Errors are logged and swallowed, so report can still be null after update
				// returns.
				report = notice.getObject().unpack(PBase.OpStatus.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
