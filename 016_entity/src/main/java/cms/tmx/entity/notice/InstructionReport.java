/*
 * Turns a notice into an instruction report. update delegates to the MxNotice base, then unpacks
 * the payload of getNotice() as PInstructionManagement.InstructionReport and stores it.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstructionReport extends MxNotice {

	private Logger logger = LogManager.getLogger(InstructionReport.class);

	private PInstructionManagement.InstructionReport report;

	public InstructionReport() {
		super();
	}

	public PInstructionManagement.InstructionReport getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		// A null notice leaves report untouched. An InvalidProtocolBufferException from a
		// mismatched payload is logged, and the previous report, null before the first success,
		// remains.
		if (notice != null) {
			try {
				report = notice.getObject().unpack(PInstructionManagement.InstructionReport.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
