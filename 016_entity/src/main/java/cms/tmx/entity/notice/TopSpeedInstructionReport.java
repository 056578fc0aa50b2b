/*
 * Decodes an instruction report from a notice; NoticeFactory picks this class over
 * InstructionReport when the notice's event code is 603, even though both decode the same message
 * type.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopSpeedInstructionReport extends MxNotice {

	private Logger logger = LogManager.getLogger(TopSpeedInstructionReport.class);
	private PInstructionManagement.InstructionReport report;

	public PInstructionManagement.InstructionReport getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// Decode failures are logged and swallowed, leaving report null or holding the
				// last report that decoded successfully.
				report = notice.getObject().unpack(PInstructionManagement.InstructionReport.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
