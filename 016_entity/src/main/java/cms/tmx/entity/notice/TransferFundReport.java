/*
 * Wraps a notice carrying a maintenance transfer-fund report, unpacked into report after the
 * parent has stored the notice.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransferFundReport extends MxNotice {

	private Logger logger = LogManager.getLogger(TransferFundReport.class);
	private PMainTenance.GetTransferFundReport report;

	public PMainTenance.GetTransferFundReport getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// If the payload is not this message type, unpack throws; the error is logged and
				// report keeps its earlier value, which is null at first.
				report = notice.getObject().unpack(PMainTenance.GetTransferFundReport.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
