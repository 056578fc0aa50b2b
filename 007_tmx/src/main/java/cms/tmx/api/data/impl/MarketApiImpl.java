/*
 * Handles market data query, subscribe, unsubscribe and heartbeat calls. shunt splits items by
 * type: those typed "FUT" go to the futures service fmsd and all others to msd. For each non-empty
 * group, subMarketReq builds one MarketDataRequest and returns the completed event. query and sub
 * merge the snapshots from all returned events into one response. unSub returns the status from
 * the first event only.
 */
package cms.tmx.api.data.impl;

import cms.tmx.api.CallApi;
import cms.tmx.api.DataServiceDefines;
import cms.tmx.api.IServiceDefine;
import cms.tmx.api.data.IGears;
import cms.tmx.api.data.IMarketApi;
import cms.tmx.api.data.IRefItem;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMarketData;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.MxTopic;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class MarketApiImpl extends CallApi implements IMarketApi {

	private static Logger logger = LogManager.getLogger(MarketApiImpl.class);

	@Inject
	private IBaseApi baseApi;

	@Inject
	private DataServiceDefines.MarketServiceDefine msd;

	@Inject
	private DataServiceDefines.FuturesMarketServiceDefine fmsd;

	/**
	 * FUT走期货通道，其他走现货
	 * 
	 * @param listQuery
	 * @param gears
	 * @return
	 * @throws MException
	 */
	@Override
	public PMarketData.MarketDataResponse query(List<IRefItem> listQuery, IGears gears) throws MException {
		PMarketData.MarketDataResponse.Builder res = PMarketData.MarketDataResponse.newBuilder();
		List<MEvent> listEvent = shunt(listQuery, "202", gears);
		listEvent.forEach(event -> {
			PMarketData.MarketDataResponse mdr = event.getObj(PMarketData.MarketDataResponse.class);
			// A status other than 1 is only logged; that group's snapshots are still merged and no
			// exception is raised.
			if (mdr.getStatus().getStatus() != 1) {
				logger.error(new StringBuilder()//
						.append("market query faild:")//
						.append(mdr).toString());
			}
			res.addAllMdSnapshot(mdr.getMdSnapshotList());
		});
		return res.build();
	}

	@Override
	public PMarketData.MarketDataResponse sub(List<IRefItem> listSub) throws MException {
		logger.info(new StringBuilder()//
				.append("sub market , size:")//
				.append(listSub.size())//
				.toString());
		logger.debug(new StringBuilder()//
				.append("sub market , size:")//
				.append(listSub)//
				.toString());
		PMarketData.MarketDataResponse.Builder res = PMarketData.MarketDataResponse.newBuilder();
		List<MEvent> listEvent = shunt(listSub, "200", null);
		listEvent.forEach(event -> {
			PMarketData.MarketDataResponse mdr = event.getObj(PMarketData.MarketDataResponse.class);
			if (mdr.getStatus().getStatus() != 1) {
				logger.error(new StringBuilder()//
						.append("market sub faild:")//
						.append(mdr).toString());
			}
			res.addAllMdSnapshot(mdr.getMdSnapshotList());
		});
		return res.build();
	}

	@Override
	public PBase.OpStatus unSub(List<IRefItem> listUnSub) throws MException {
		List<MEvent> listEvent = shunt(listUnSub, "201", null);
		// An empty input list produces no events, so null is returned. When both groups are
		// present, only the spot group's status is returned, because shunt adds that group first.
		if (listEvent.isEmpty()) {
			return null;
		}
		return listEvent.get(0).getObj(PBase.OpStatus.class);
	}

	/**
	 * 根据证券类型分流给不同的市场数据操作
	 * 
	 * @param list
	 * @param method
	 * @param gears
	 * @return
	 * @throws MException
	 */
	private List<MEvent> shunt(List<IRefItem> list, String method, IGears gears) throws MException {
		List<IRefItem> listCcs = new LinkedList<IRefItem>();
		List<IRefItem> listFut = new LinkedList<IRefItem>();
		list.forEach(item -> {
			// getType() must not return null here, because equals is called on it.
			if (item.getType().equals("FUT")) {
				listFut.add(item);
			} else {
				listCcs.add(item);
			}
		});

		List<MEvent> listEvent = new LinkedList<MEvent>();
		if (!listCcs.isEmpty()) {
			listEvent.add(subMarketReq(msd, method, listCcs, gears));
		}

		if (!listFut.isEmpty()) {
			listEvent.add(subMarketReq(fmsd, method, listFut, gears));
		}
		return listEvent;
	}

	/**
	 * 向不同市场数据发起不同订阅
	 * 
	 * @param isd
	 * @param method
	 * @param items
	 * @param gears
	 * @return
	 * @throws MException
	 */
	private MEvent subMarketReq(IServiceDefine isd, String method, List<IRefItem> items, IGears gears)
			throws MException {
		// 组合InstrmtMDReqGrp
		PMarketData.InstrmtMDReqGrp.Builder grpBuilder = PMarketData.InstrmtMDReqGrp.newBuilder();
		// Each item becomes one InstrmtMDReq that carries only its code, as the security id, and
		// its market.
		for (IRefItem item : items) {
			PComponent.Instrument.Builder instBuilder = PComponent.Instrument.newBuilder();
			instBuilder.setSecurityId(item.getCode());
			instBuilder.setMarket(item.getMarket());
			PMarketData.InstrmtMDReq.Builder imdrBuilder = PMarketData.InstrmtMDReq.newBuilder();
			imdrBuilder.setInstrument(instBuilder.build());
			grpBuilder.addReq(imdrBuilder.build());
		}

		PMarketData.MarketDataRequest.Builder builder = PMarketData.MarketDataRequest.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setInstrmtMdReqGrp(grpBuilder.build());
		// Level lists are added only when gears is given, which in this class happens only in
		// query.
		if (gears != null) {
			builder.addAllMdBidLevel(gears.getBuys());
			builder.addAllMdOfferLevel(gears.getSells());
		}

		MEvent eCall = new MEvent();
		eCall.setObj(builder.build());
		// Method "200" is sent through subscribe and every other method through action. Either way
		// the event is returned for the caller to read the response.
		if ("200".equals(method)) {
			subscribe(isd, method, eCall);
			if (logger.isDebugEnabled())
				logger.debug(new StringBuilder()//
						.append("PMarketData.MarketDataRequest:")//
						.append(eCall.getId())//
						.append(" ")//
						.append(builder)//
						.toString());
		} else {
			action(isd, method, eCall);
		}
		return eCall;
	}

	@Override
	public PBase.OpStatus heartbeatReq() throws MException {
		PMarketData.MdHeartbeatReq.Builder builder = PMarketData.MdHeartbeatReq.newBuilder();
		builder.setUser(baseApi.getOpUser());
		MEvent event = new MEvent();
		event.setObj(builder.build());
		action(msd, "206", event);

		Object obj = event.getObj();
		// null is returned when the response object is not an OpStatus.
		if (obj instanceof PBase.OpStatus) {
			return PBase.OpStatus.class.cast(obj);
		}
		return null;
	}

	@Override
	public PBase.OpStatus heartbeatFutureReq() throws MException {
		PMarketData.MdHeartbeatReq.Builder builder = PMarketData.MdHeartbeatReq.newBuilder();
		builder.setUser(baseApi.getOpUser());
		MEvent event = new MEvent();
		event.setObj(builder.build());
		// Sends the same heartbeat request, this time to the futures service.
		action(fmsd, "206", event);

		Object obj = event.getObj();
		if (obj instanceof PBase.OpStatus) {
			return PBase.OpStatus.class.cast(obj);
		}
		return null;
	}

	@Override
	public String getItemPushTopic() {
		// The topic joins the UAP_PUSH prefix, the spot service's server code and "203". The
		// futures service plays no part in it.
		return new StringBuilder()//
				.append(MxTopic.UAP_PUSH)//
				.append(msd.getServerCode())//
				.append("203")//
				.toString();
	}

}
