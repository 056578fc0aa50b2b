/*
 * Turns a notice into a PCcsRefdata.HKStockRefRate. update runs the base MxNotice update first,
 * then unpacks the notice payload into report for getReport.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HkwolunRateReport extends MxNotice {

	private Logger logger = LogManager.getLogger(TradeCaptureReport.class);

	private PCcsRefdata.HKStockRefRate report;

	public HkwolunRateReport() {
		super();
	}

	public PCcsRefdata.HKStockRefRate getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		// Without a notice nothing changes; when the payload is of another type the error is
		// logged, and the old report, or null, remains.
		if (notice != null) {
			try {
				report = notice.getObject().unpack(PCcsRefdata.HKStockRefRate.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
