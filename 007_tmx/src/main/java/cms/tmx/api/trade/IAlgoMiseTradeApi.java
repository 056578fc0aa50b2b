/*
 * These calls query mise records, and their details for one misecode, over a start and end date
 * for an account, continuing from nextIndex. They also place a mise order, given either as raw
 * JSON or as a MiseRequset, and cancel one from JSON. Every call answers with the raw MEvent
 * rather than a typed result.
 */
package cms.tmx.api.trade;

import cms.tmx.api.trade.info.MiseRequset;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;

import com.google.gson.JsonObject;

/**
 * Remote calls implemented by AlgoMiseTradeApiImpl.
 */
public interface IAlgoMiseTradeApi {
	MEvent queryMise(String accId, String start_date, String end_date, String nextIndex) throws MException;

	MEvent queryMiseDetails(String accId, String start_date, String end_date, String nextIndex, String misecode) throws MException;

	MEvent miseOrder(JsonObject jsObj) throws MException;

	MEvent miseOrder(MiseRequset miseRequset) throws MException;

	MEvent miseCancelOrder(JsonObject jsObj) throws MException;
}
