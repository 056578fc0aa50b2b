/*
 * Extracts a cash push message from a notice. After the base MxNotice update, the payload of
 * getNotice() is unpacked as PMainTenance.CashPush and held in report.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CashPushReport extends MxNotice {

	private Logger logger = LogManager.getLogger(CashPushReport.class);

	private PMainTenance.CashPush report;

	public CashPushReport() {
		super();
	}

	public PMainTenance.CashPush getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		// A null notice or a failed unpack leaves report as it was, and failures appear only in
		// the log.
		if (notice != null) {
			try {
				report = notice.getObject().unpack(PMainTenance.CashPush.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
