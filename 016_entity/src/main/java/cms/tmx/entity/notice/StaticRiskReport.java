/*
 * Wraps a notice whose payload is a unified-risk static risk push, decoding it into report after
 * the parent class has stored the notice.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.unify_risk.PUnifyRiskService;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StaticRiskReport extends MxNotice {

	private Logger logger = LogManager.getLogger(StaticRiskReport.class);
	private PUnifyRiskService.GetStaticRiskPush report;

	public PUnifyRiskService.GetStaticRiskPush getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// A decode error is caught and logged; no exception reaches the caller, so report
				// may remain null after update.
				report = notice.getObject().unpack(PUnifyRiskService.GetStaticRiskPush.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
