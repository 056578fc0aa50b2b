/*
 * Extracts a batch job response from a notice. The MxNotice base update runs first, then the
 * payload is unpacked as BatchjobService.GetBatchJobResp and kept for getReport.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import proto.trade.BatchjobService;

public class GetBatchJobResp extends MxNotice {

	private Logger logger = LogManager.getLogger(ExecutionReport.class);

	private BatchjobService.GetBatchJobResp report;

	public GetBatchJobResp() {
		super();
	}

	public BatchjobService.GetBatchJobResp getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		// If there is no notice or the unpack throws, the existing report, or null, is kept, and
		// the exception is only logged.
		if (notice != null) {
			try {
				report = notice.getObject().unpack(BatchjobService.GetBatchJobResp.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}
}
