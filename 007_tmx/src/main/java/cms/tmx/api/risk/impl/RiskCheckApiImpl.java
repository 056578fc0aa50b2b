/*
 * One call carries the request out and the reply back in the same MEvent.
 */
package cms.tmx.api.risk.impl;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.risk.IRiskCheckApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.unify_risk.PUnifyRiskService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Sends the risk check to the compliance service (RiskCheckServiceDefine, method RISK_CHECK).
 */
@Creatable
@Singleton
public class RiskCheckApiImpl extends CallApi implements IRiskCheckApi {
	@Inject
	private TradeServiceDefines.RiskCheckServiceDefine define;

	@Override
	public PUnifyRiskService.InstructionRiskCheckResp riskRangeCheck(PUnifyRiskService.InstructionRiskCheckReq req) throws MException {
		// The request goes in as the event's object; after action, that same object is read back
		// as the reply.
		MEvent event = new MEvent();
		event.setObj(req);
		action(define, TradeServiceDefines.RiskCheckServiceDefine.RISK_CHECK, event);
		// When the reply is not the risk-check answer, it is handed to checkStatus before the
		// typed read below.
		if (!(event.getObj() instanceof PUnifyRiskService.InstructionRiskCheckResp)) {
			checkStatus(event.getObj());
		}
		return event.getObj(PUnifyRiskService.InstructionRiskCheckResp.class);
	}
}
