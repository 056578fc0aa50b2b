/*
 * Wraps a notice carrying a quote message, which is unpacked from the Any payload each time update
 * receives a notice.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PQuote;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuoteAutoReport extends MxNotice {

	private Logger logger = LogManager.getLogger(QuoteAutoReport.class);
	private PQuote.Quote report;

	public PQuote.Quote getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// If the payload is not a quote, unpack throws; the error is logged and any
				// earlier quote stays in report.
				report = notice.getObject().unpack(PQuote.Quote.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
