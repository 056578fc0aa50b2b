/*
 * Turns a generic notice into a typed transfer-position report. After the superclass update has
 * run, the protobuf Any payload of getNotice() is unpacked into
 * PMainTenance.GetTransferPositionReport and held for getReport().
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransferPositionReport extends MxNotice {
	private Logger logger = LogManager.getLogger(TransferPositionReport.class);
	private PMainTenance.GetTransferPositionReport report;
	
	
	public PMainTenance.GetTransferPositionReport getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);
		PMisc.Notice msg = getNotice();
		if (msg != null) {
			try {
				// If unpacking fails, the exception is only logged. report then keeps its previous
				// value, which is null before the first successful update.
				report = msg.getObject().unpack(PMainTenance.GetTransferPositionReport.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}
}
