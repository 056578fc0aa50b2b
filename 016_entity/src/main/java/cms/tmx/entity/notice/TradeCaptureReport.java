/*
 * Decodes a post-trade capture report from a notice. getType is overridden to return the report's
 * trade status code instead of the notice event code.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TradeCaptureReport extends MxNotice {

	private Logger logger = LogManager.getLogger(TradeCaptureReport.class);
	private PPostTrade.TradeCaptureReport report;

	public PPostTrade.TradeCaptureReport getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// A failed unpack is logged only, so report may remain null.
				report = notice.getObject().unpack(PPostTrade.TradeCaptureReport.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

	@Override
	public int getType() {
		// Uses the enum number of the decoded report's trade status; this returns 0 while report
		// is null, for example before update or after a decode error.
		return report == null ? 0 : report.getTradeRptStatus().getNumber();
	}

}
