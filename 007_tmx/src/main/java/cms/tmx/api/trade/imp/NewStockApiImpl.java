/*
 * Queries subscription data for a fund and securities account pair through the position service.
 * Each method builds a request with the current op user and the two account ids, adds an
 * instrument holding a market and a market group, sends it with action and checks the reply status
 * before reading the result. getResult and getNumber build the same request stamped with today's
 * date, and the only thing that differs between them is the query flag.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.INewStockApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.utils.MarketUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class NewStockApiImpl extends CallApi implements INewStockApi {
	@Inject
	private IBaseApi baseApi;
	@Inject
	private TradeServiceDefines.TransPosiServiceDefine transPosiServiceDefine;
	/**
	 * Four-digit year, two-digit month and two-digit day with no separators; it stamps the current
	 * day into the index day of both apply-number queries.
	 */
	private DateFormat format = new SimpleDateFormat("yyyyMMdd");
	/**
	 * 交易-查询资金账号的投资额度
	 * @param code 代码（未使用）
	 * @param market 为空时返回null
	 * @param fundAcct  为空时返回null
	 * @param secAcct 为空时返回null
	 */
	@Override
	public PCashService.ApplyLimit getSubLine(String code, String market, String fundAcct, String secAcct) throws MException {
		// An empty market or account returns null without a server call; a null argument throws
		// NullPointerException here instead.
		if (market.equals("") || fundAcct.equals("") || secAcct.equals(""))
			return null;
		PCashService.GetApplyLimitReq.Builder builder = PCashService.GetApplyLimitReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setExtAccntId(fundAcct);
		builder.setExtSecAccntId(secAcct);

		PCashService.Instrument.Builder ibuilder = PCashService.Instrument.newBuilder();
		ibuilder.setMarket(market);
		// The group is derived from the market by MarketUtils, whereas the apply-number queries
		// set a fixed group.
		ibuilder.setMarketGroup(MarketUtils.getMarketGroup(market));
		builder.setInstrument(ibuilder.build());
		 
		MEvent event = new MEvent();
		event.setObj(builder.build());
		this.action(transPosiServiceDefine, "031", event);
		
		PCashService.GetApplyLimitResp resp = event.getObj(PCashService.GetApplyLimitResp.class);
		this.checkStatus(resp.getStatus());
	
		
		// Only the first limit in the reply is returned, and an empty reply yields null, so
		// callers get null both here and for empty input.
		if (resp.getApplyLimitCount() > 0) {
			return resp.getApplyLimit(0);
		}
		else
			return null;
	}

	/**
	 * 交易-查询资金账号的中签结果
	 * @param fundAcct 资金账号
	 * @param secAcct 证券账号
	 * @param market 市场
	 */
	@Override
	public List<PCashService.ApplyNumber> getResult(String fundAcct, String secAcct,String market) throws MException {
		PCashService.GetApplyNumberReq.Builder builder = PCashService.GetApplyNumberReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setExtAccntId(fundAcct);
		builder.setExtSecAccntId(secAcct);
		// The day comes from the local clock at the moment the request is built.
		builder.setIndexDay(format.format(new Date()));
		// Flag 1 here against 0 in getNumber is the only difference between the two requests.
		builder.setQueryFlag(1);
		PCashService.Instrument.Builder ibuilder = PCashService.Instrument.newBuilder();
		ibuilder.setMarketGroup("CCS");
		ibuilder.setMarket(market);
		builder.setInstrument(ibuilder.build());
		MEvent event = new MEvent();
		event.setObj(builder.build());
		this.action(transPosiServiceDefine, "032", event);
		
		PCashService.GetApplyNumberResp resp = event.getObj(PCashService.GetApplyNumberResp.class);
		this.checkStatus(resp.getStatus());
		// The reply's list is returned directly and may be empty.
		return resp.getApplyNumerList();
	}

	/**
	 * 交易-查询资金账号的申购号码
	 * @param fundAcct 资金账号
	 * @param secAcct 证券账号
	 * @param market 市场
	 */
	@Override
	public List<PCashService.ApplyNumber> getNumber(String fundAcct, String secAcct,String market) throws MException {
		PCashService.GetApplyNumberReq.Builder builder = PCashService.GetApplyNumberReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setExtAccntId(fundAcct);
		builder.setExtSecAccntId(secAcct);
		builder.setIndexDay(format.format(new Date()));
		builder.setQueryFlag(0);
		PCashService.Instrument.Builder ibuilder = PCashService.Instrument.newBuilder();
		ibuilder.setMarketGroup("CCS");
		ibuilder.setMarket(market);
		builder.setInstrument(ibuilder.build());
		MEvent event = new MEvent();
		event.setObj(builder.build());
		this.action(transPosiServiceDefine, "032", event);
		PCashService.GetApplyNumberResp resp = event.getObj(PCashService.GetApplyNumberResp.class);
		this.checkStatus(resp.getStatus());
		return resp.getApplyNumerList();
	}

}
