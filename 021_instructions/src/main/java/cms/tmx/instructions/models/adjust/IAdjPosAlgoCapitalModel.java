/*
 * Contract for the account model that holds the selected fund and one securities account for each
 * market.
 */
package cms.tmx.instructions.models.adjust;

import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;

/**
 * 多标的调仓-资金账号账号模型
 */
public interface IAdjPosAlgoCapitalModel {
	
	void init(String type);
	
	SecAccount getSelectedSec(String market);
	
	CcsFundAccount getSelectedFund();
	
	void reset();
}
