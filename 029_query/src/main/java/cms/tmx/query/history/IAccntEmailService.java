/*
 * Declares three operations on AccntEmail send lists: a paged query through an IPageInTurn, an
 * update from a list, and an upload of raw file bytes for a FundAccount; each may throw
 * MException.
 */
package cms.tmx.query.history;

import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.query.mail.AccntEmail;

import java.util.List;

public interface IAccntEmailService {
	
	void querySendListInTurn(IPageInTurn<String,String,AccntEmail> page) throws MException;
	
	void updateSendListInTurn(List<AccntEmail> list) throws MException;
	
	void uploadSendListInTurn(byte[] fileBytes, FundAccount account) throws MException;
}
