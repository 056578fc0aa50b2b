/*
 * Turns a notice into strategy context settings. update runs the base MxNotice update and then
 * unpacks the notice payload as PStrategy.ContextSettings, which getReport returns.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.strategy.PStrategy;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FutureStrategyReport extends MxNotice {

	private Logger logger = LogManager.getLogger(ExecutionReport.class);

	private PStrategy.ContextSettings report;

	public FutureStrategyReport() {
		super();
	}

	public PStrategy.ContextSettings getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		// No notice means no change. A payload of another type is logged, and report keeps its
		// earlier value, null before any success.
		if (notice != null) {
			try {
				report = notice.getObject().unpack(PStrategy.ContextSettings.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
