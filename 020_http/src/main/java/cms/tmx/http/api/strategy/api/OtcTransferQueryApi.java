/*
 * Queries over-the-counter transfer-custody records. It posts the gson request to url plus query
 * and parses the reply into GetOtcTransRecordsResp, with no status check here.
 */
package cms.tmx.http.api.strategy.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.trans.record.GetOtcTransRecordsReq;
import cms.tmx.http.trans.record.GetOtcTransRecordsResp;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 场外转托管记录查询接口
 */
@Creatable
@Singleton
public class OtcTransferQueryApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// Ends with a slash because getTransRecords appends the bare action name to it.
		url += "/v1/trade/transrecords/actions/";
	}

	public GetOtcTransRecordsResp getTransRecords(GetOtcTransRecordsReq req) throws MException {
		return gson.fromJson(doPostWithUrl("query", gson.toJson(req), url + "query"), GetOtcTransRecordsResp.class);
	}
}
