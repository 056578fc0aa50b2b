package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.api.trade.IQueryQuoteApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.message.PQuote;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.MxDict;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Quote submission, cancellation and query; a singleton whose calls share injected service
 * definitions.
 */
@Creatable
@Singleton
public class QueryQuoteApiImpl extends CallApi implements IQueryQuoteApi {

	/**
	 * Both fields inject the same service definition type; only addQuoteOrder uses this one.
	 */
	@Inject
	private TradeServiceDefines.QuoteServiceDefine quoteSeviceService;

	@Inject
	private TradeServiceDefines.QuoteServiceDefine quoteService;

	@Inject
	private BaseApiImpl baseApi;

	@Inject
	private TradeServiceDefines.QueryServiceDefine queryService;

	@Override
	public void submit(PQuote.QuoteCancel quoteCancel) throws MException {

		// Creating a new event
		MEvent event = new MEvent();

		// setting the quote cancel in the obj parameter of the event object
		event.setObj(quoteCancel);

		// Invoking action on the quoteService
		action(quoteService, "231", event);

		// Checking the returned status
		checkStatus(PBase.OpStatus.class.cast(event.getObj()));
	}

	@Override
	public void addQuoteOrder(PQuote.Quote data) throws MException {

		// Creating a new MEvent Object
		MEvent event = new MEvent();

		// putting operation user id into the event object
		event.put(MxDict.USER_ID, baseApi.getOpUser().getUserId());

		// putting quote data into the event object
		event.setObj(data);

		// The user id travels as an event property as well as inside the operator user.
		action(quoteSeviceService, "230", event);

		// Checking the returned status
		checkStatus(event.getObj());

	}

	@Override
	public List<PQuote.Quote> queryQuote(String clOrdID, String quoteStatus, String quoteId) throws MException {

		List<PQuote.Quote> quoteList = new LinkedList<>();

		PBase.Page defPage = baseApi.getDefPage();

		// invoking private queryQuoteByPage method
		queryQuoteByPage(clOrdID, quoteStatus, quoteId, quoteList, defPage, 0);

		return quoteList;

	}

	/**
	 * Recursive offset paging, as the account queries: i counts the pages already fetched, and
	 * the next page is asked while pageSize × pages fetched is below totalRow.
	 */
	private void queryQuoteByPage(String clOrdID, String quoteStatus, String quoteId, List<PQuote.Quote> quoteList, PBase.Page defPage, int i) throws MException {

		// creating new MEvent Object
		MEvent event = new MEvent();

		// defining the request building object for the query quotes request
		POrderService.GetQuotesReq.Builder builder = POrderService.GetQuotesReq.newBuilder();

		builder.setOpUser(baseApi.getOpUser());
		builder.setPage(defPage);
		// The market group is fixed to "IB" for every quote query.
		builder.setMarketGrp("IB");

		// clOrdId is only set when given
		if (clOrdID != null && !"".equals(clOrdID)) {

			builder.setClOrdId(clOrdID);
		}

		// quoteId is only set when given
		if (quoteId != null && !"".equals(quoteId)) {

			builder.setQuoteId(quoteId);
		}

		// quote status is only set when given
		if (quoteStatus != null && !"".equals(quoteStatus)) {

			// Integer.valueOf throws on non-numeric text, and forNumber returns null for an
			// unknown number, which the protobuf setter rejects.
			builder.setQuoteStatus(PField.QuoteStatus.forNumber(Integer.valueOf(quoteStatus)));
		}

		event.setObj(builder.build());

		// invoke action
		action(queryService, "400", event);

		// getting quote response
		POrderService.GetQuotesResp resp = event.getObj(POrderService.GetQuotesResp.class);

		// checking the status
		checkStatus(resp.getStatus());

		// Adding all the quotes to the local quote list
		quoteList.addAll(resp.getQuoteList());
		if (resp.getPage().getTotalRow() > defPage.getPageSize() * ++i) {
			PBase.Page.Builder pageBuilder = defPage.toBuilder();
			pageBuilder.setStartRow(defPage.getPageSize() * i + 1);
			queryQuoteByPage(clOrdID, quoteStatus, quoteId, quoteList, pageBuilder.build(), i);
		}

	}

	@Override
	public List<PQuote.Quote> queryQuote() throws MException {

		List<PQuote.Quote> quoteList = new LinkedList<>();

		PBase.Page defPage = baseApi.getDefPage();

		// Empty filters leave every optional field unset, so all quotes are returned, page by
		// page.
		queryQuoteByPage("", "", "", quoteList, defPage, 0);

		return quoteList;

	}

	@Override
	public void quoteCancelReplace(PQuote.QuoteCancelReplaceRequest quoteCancelReplaceRequest) throws MException {

		// Creating new event object from MEvent class
		MEvent event = new MEvent();

		// Setting the quote cancel replace request object into the obj parameter of the event
		event.setObj(quoteCancelReplaceRequest);

		// invoking api to handle the quote cancel and replace request
		action(quoteService, "236", event);

		// checking status
		checkStatus(PBase.OpStatus.class.cast(event.getObj()));
	}

}
