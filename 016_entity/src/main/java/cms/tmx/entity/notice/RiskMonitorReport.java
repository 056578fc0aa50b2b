/*
 * Unpacks a unified-risk monitor response from a pushed notice; the raw notice stays in the
 * parent, and the decoded response stays here for getReport.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.unify_risk.PUnifyRiskService;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RiskMonitorReport extends MxNotice {

	private Logger logger = LogManager.getLogger(RiskMonitorReport.class);
	private PUnifyRiskService.RiskMonitorResp report;

	public PUnifyRiskService.RiskMonitorResp getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// When unpacking fails, the exception is only logged, and report keeps whatever it
				// held before, which is null initially.
				report = notice.getObject().unpack(PUnifyRiskService.RiskMonitorResp.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
