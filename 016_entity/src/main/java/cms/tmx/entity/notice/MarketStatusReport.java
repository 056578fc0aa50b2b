/*
 * Turns a pushed notice into a reference-data market status report, decoded from the notice's Any
 * payload after the parent has stored the notice.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PRefData;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MarketStatusReport extends MxNotice {

	private Logger logger = LogManager.getLogger(TradeCaptureReport.class);
	private PRefData.MarketStatusReport report;

	public PRefData.MarketStatusReport getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// Unpack throws when the Any holds a different message type; the error is logged
				// and report is left unchanged.
				report = notice.getObject().unpack(PRefData.MarketStatusReport.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
