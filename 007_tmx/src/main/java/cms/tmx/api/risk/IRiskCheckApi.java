package cms.tmx.api.risk;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.unify_risk.PUnifyRiskService;

/**
 * The compliance check of instructions before they are sent.
 */
public interface IRiskCheckApi {
	/**
	 * Checks the instructions of the request against the risk ranges; the answer carries the
	 * action (pass, warn, forbid) and the reasons.
	 */
	PUnifyRiskService.InstructionRiskCheckResp riskRangeCheck(PUnifyRiskService.InstructionRiskCheckReq req) throws MException;
}
