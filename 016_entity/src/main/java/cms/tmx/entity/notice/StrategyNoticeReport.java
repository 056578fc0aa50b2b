/*
 * Holds a strategy notice message decoded from a pushed notice's Any payload; update must have
 * been called with a notice before getReport returns a value.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.strategy.PStrategy;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StrategyNoticeReport extends MxNotice {

	private Logger logger = LogManager.getLogger(StrategyNoticeReport.class);
	private PStrategy.StrategyNotice report;

	public PStrategy.StrategyNotice getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// Unpack throws if the payload holds another type; this is logged, and the
				// previously decoded strategy notice, if any, is kept.
				report = notice.getObject().unpack(PStrategy.StrategyNotice.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
