/*
 * Holds the security-account external-sync response decoded from a pushed notice; the parent keeps
 * the notice and this class keeps the decoded message.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PSecAccntService;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncExtSecAccntsResp extends MxNotice {

	private Logger logger = LogManager.getLogger(ExecutionReport.class);
	private PSecAccntService.SyncExtSecAccntsResp report;

	public PSecAccntService.SyncExtSecAccntsResp getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// A mismatched payload type or malformed bytes make unpack throw; the exception is
				// logged and report is not replaced.
				report = notice.getObject().unpack(PSecAccntService.SyncExtSecAccntsResp.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}
}
