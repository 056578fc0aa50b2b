/*
 * Adds quotes, cancels them, cancel-replaces them and reads them, either all of them or by order
 * id, status and quote id.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PQuote;

import java.util.List;

/**
 * Remote calls implemented by QueryQuoteApiImpl.
 */
public interface IQueryQuoteApi {
	void submit(PQuote.QuoteCancel quoteCancel) throws MException;

	void addQuoteOrder(PQuote.Quote data) throws MException;

	List<PQuote.Quote> queryQuote(String clOrdID, String quoteStatus, String quoteId) throws MException;

	List<PQuote.Quote> queryQuote() throws MException;

	void quoteCancelReplace(PQuote.QuoteCancelReplaceRequest quoteCancelReplaceRequest) throws MException;
}
