/*
 * Fetches average trade quantities for a list of reference items through the daily average
 * quantity define with code "100". Items are sent in batches of COUNT, and each batch's results
 * are appended in order. Market group, day count and weight settings are set once on the builder
 * and reused by every batch.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.data.IRefItem;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IDailyAvgQtyApi;
import cms.tmx.api.trade.info.IAvgQtyParam;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.proto.calc.PCalculator;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class DailyAvgQtyApiImpl extends CallApi implements IDailyAvgQtyApi {
	@Inject
	private IBaseApi baseApi;
	@Inject
	private TradeServiceDefines.DailyAvgQtyServiceDefine dtsd;
	/**
	 * The maximum number of instruments sent in one request.
	 */
	private static final int  COUNT = 100;

	@Override
	public List<PCalculator.AvgTradeQty> query(IAvgQtyParam param) throws MException {
		PCalculator.GetAvgTradeQtyReq.Builder builder = PCalculator.GetAvgTradeQtyReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp(param.getMarketGrp());
		builder.setTradingDayNum(param.getDayNum());
		builder.setWeightTypeValue(param.getWeightType());
		builder.setWeight(param.getWeight());
		// One instrument builder is reused. Every field is set for each item, so no values carry
		// over, and addInstrument builds a separate message from it each time.
		PComponent.Instrument.Builder instrucment = PComponent.Instrument.newBuilder();
		List<PCalculator.AvgTradeQty> list = new LinkedList<PCalculator.AvgTradeQty>();
		List<IRefItem> items = param.getItems();
		int size = items.size();
		int startIndex = 0;
		int endIndex = 0;
		// request the instruments in batches of COUNT
		do {
			// Clearing removes the previous batch, so each request carries only its own
			// instruments.
			builder.clearInstrument();
			endIndex += COUNT;
			// The end index is capped at the list size. With 250 items the batches are [0,100),
			// [100,200) and [200,250), and the loop stops once endIndex equals 250.
			endIndex = endIndex < size ? endIndex: size;
			for(IRefItem item : items.subList(startIndex, endIndex)) {
				instrucment.setSecurityId(item.getCode());
				instrucment.setSymbol(item.getName());
				instrucment.setMarket(item.getMarket());
				instrucment.setSecurityType(item.getType());
				builder.addInstrument(instrucment);
			}
			MEvent event = new MEvent();
			event.setObj(builder.build());
			action(dtsd, "100", event);
			PCalculator.GetAvgTradeQtyResp resp = event.getObj(PCalculator.GetAvgTradeQtyResp.class);
			checkStatus(resp.getStatus());
			list.addAll(resp.getAvgTradeQtyList());
			startIndex = endIndex;
		} while (endIndex != size);
		return list;
	}

}
