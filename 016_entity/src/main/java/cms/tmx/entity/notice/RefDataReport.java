/*
 * Decodes a reference-data version response from a notice's payload after MxNotice has stored the
 * notice, and exposes it through getReport.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.refdata.PRefDataService;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RefDataReport extends MxNotice {

	private Logger logger = LogManager.getLogger(TradeCaptureReport.class);
	private PRefDataService.RefDataVersionResp report;

	public PRefDataService.RefDataVersionResp getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// A wrong payload type or bad bytes raise InvalidProtocolBufferException, which is
				// logged here, leaving report unchanged.
				report = notice.getObject().unpack(PRefDataService.RefDataVersionResp.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
