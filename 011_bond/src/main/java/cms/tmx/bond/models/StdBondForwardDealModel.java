/*
 * Loads every forward deal for the "IB" market group and the current operator, page by page, into
 * list, then calls changed() to notify listeners.
 */
package cms.tmx.bond.models;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.GetExecutionsReq;
import cms.tmx.http.api.strategy.dto.GetExecutionsResp;
import cms.tmx.javafx.MxModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class StdBondForwardDealModel extends MxModel {
	@Inject
	private OrderServiceApi api;
	@Inject
	private HttpBaseApi		baseApi;

	/**
	 * Emptied and refilled by each query; getList hands out this same list.
	 */
	private List<Execution>	list = new ArrayList<>();

	public List<Execution> getList() {
		return list;
	}

	public void query() throws IOException, MException {
		GetExecutionsReq  req = new GetExecutionsReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGrp("IB");

		Instrument instrument = new Instrument();
		instrument.setSecurityType("FORWARD"); // the forwards' deals, as the order query asks
		req.setInstrument(instrument);

		Page pageReq = baseApi.getHttpDefPage();
		req.setPage(pageReq);

		GetExecutionsResp resp = api.getDeals(req);

		// Cleared only after the first request succeeds, so a failing call leaves the previous
		// deals in place.
		list.clear();
		Page pageResp = resp.getPage();
		list.addAll(resp.getExecution());
		// 按总行数分页查询剩余成交
		int queryTimes =(int)Math.ceil(pageResp.getTotalRow() * 1.0 / pageReq.getPageSize());
		while (--queryTimes > 0) {
			pageReq.setStartRow(pageReq.getPageSize() + pageReq.getStartRow());
			req.setPage(pageReq);

			GetExecutionsResp res = api.getDeals(req);
			list.addAll(res.getExecution());
		}

		changed();
	}

}
