/*
 * Wraps a notice carrying a fund-account external-sync response, unpacked from the Any payload
 * once MxNotice has saved the notice.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PFundAccntService;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SynExtFundAccntResp extends MxNotice {

	private Logger logger = LogManager.getLogger(ExecutionReport.class);
	private PFundAccntService.SyncExtFundAccntResp report;

	public PFundAccntService.SyncExtFundAccntResp getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// Errors from unpack are logged and not rethrown, so report stays null, or keeps
				// its earlier value, when decoding fails.
				report = notice.getObject().unpack(PFundAccntService.SyncExtFundAccntResp.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}
}
