/*
 * Turns a notice into hedge task information, unpacking the payload as PHedge.HedgeTaskInfo after
 * the MxNotice base update. Only the implicit default constructor exists.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.strategy.PHedge;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 对冲任务通知
 * 
 */
public class HedgeTaskReport extends MxNotice {

	private Logger logger = LogManager.getLogger(HedgeTaskReport.class);

	private PHedge.HedgeTaskInfo report;

	public PHedge.HedgeTaskInfo getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		// A missing notice or a failed unpack leaves report at its prior value, and unpack errors
		// go only to the log.
		if (notice != null) {
			try {
				report = notice.getObject().unpack(PHedge.HedgeTaskInfo.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}
}
