/*
 * Feeds pricing data for swap strategies into MarketItem objects in two ways: a one-time HTTP
 * query and a websocket subscription. dyeDepth records which strategy belongs to an item.
 * subMarketItem then queries once and posts a SUB_MARKET_DATA event asking for the strategy's
 * "Hedge" and "Active" instruments. Snapshots from the query, or pushed on
 * "uap.push.ficc.marketdata", are matched back to strategies by context id and applied to the
 * items. Each WEB_SOCKET_CONNECTED event makes reSub send one request covering every recorded
 * strategy.
 */
package cms.tmx.data.websocket;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.trade.XSwapStrategy;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.marketdata.api.MarketDataApi;
import cms.tmx.http.api.marketdata.dto.InstrmtMDReq;
import cms.tmx.http.api.marketdata.dto.MarketDataRequest;
import cms.tmx.http.api.marketdata.dto.MarketDataResponse;
import cms.tmx.http.api.marketdata.dto.MarketDataSnapshot;
import cms.tmx.http.api.marketdata.dto.Message;
import cms.tmx.javafx.MxModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class StdMarketDataModel extends MxModel {
	@Inject
	private MEventService es;
	
	/**
	 * Maps the item to update to the strategy whose context id selects its snapshots; this class
	 * only adds entries, so reSub resends every strategy ever dyed.
	 */
	private Map<MarketItem,XSwapStrategy> mapInfo = new ConcurrentHashMap<>();
	
	@Inject
	private MarketDataApi api;
	
	@PostConstruct
	public void init(){
		es.subscribe("uap.push.ficc.marketdata", (e)->{
			this.onMarketItemPush(e);
		});
		es.subscribe(MxTopic.WEB_SOCKET_CONNECTED, (e)->{
			reSub();
		});
	}
	
	/**
	 * Dyeing the same item again replaces its strategy; two items may share one strategy and then
	 * both receive its updates.
	 */
	public void dyeDepth(MarketItem item,XSwapStrategy strategy){
		mapInfo.put(item, strategy);
		subMarketItem(strategy);
	}
	
	public void subMarketItem(XSwapStrategy strategy){
		// The synchronous query runs first, so current prices are queued to the item before the
		// subscription event is posted.
		query(strategy);
		MarketDataRequest req = new MarketDataRequest();
		req.setInstrmtMdReq(packMdReq(strategy));
		Message message = new Message();
		message.setTopic("ficc.marketdata");
		message.setData(req);
		MEvent event = new MEvent();
		event.setObj(message);
		es.postEvent(MxTopic.SUB_MARKET_DATA, event);
	}
	/**
	 * Each strategy yields two requests, Hedge then Active, both "pricing" on the strategy's
	 * market; contextId "42" gives securityIds "Hedge42" and "Active42", and no strategies gives
	 * an empty list.
	 */
	private List<InstrmtMDReq> packMdReq(XSwapStrategy... listStrategy){
		List<InstrmtMDReq> list = new ArrayList<>();
		for (XSwapStrategy strategy : listStrategy) {
			Instrument instHedge = new Instrument();
			instHedge.setMarket(strategy.getMarket());
			instHedge.setSecurityId("Hedge"+strategy.getContextId());
			InstrmtMDReq mdReqHedge = new InstrmtMDReq();
			mdReqHedge.setInstrument(instHedge);
			mdReqHedge.setMdType("pricing");
			
			Instrument instActive = new Instrument();
			instActive.setMarket(strategy.getMarket());
			instActive.setSecurityId("Active"+strategy.getContextId());
			InstrmtMDReq mdReqActive = new InstrmtMDReq();
			mdReqActive.setInstrument(instActive);
			mdReqActive.setMdType("pricing");
			list.add(mdReqHedge);
			list.add(mdReqActive);
		}
			
		return list;
	}
	public void reSub() {
		// With nothing dyed yet, no subscription event is posted.
		if ( mapInfo.values().isEmpty()) {
			return;
		}
		Message message = new Message();
		message.setTopic("ficc.marketdata");
		// The list of requests is wrapped in a MarketDataRequest as in subMarketItem.
		MarketDataRequest req = new MarketDataRequest();
		req.setInstrmtMdReq(packMdReq(mapInfo.values().toArray(new XSwapStrategy[mapInfo.values().size()])));
		message.setData(req);
		MEvent event = new MEvent();
		event.setObj(message);
		es.postEvent(MxTopic.SUB_MARKET_DATA, event);
	}
	
	//query one time
	public void query(XSwapStrategy strategy){
		MarketDataRequest req = new MarketDataRequest();
		req.setInstrmtMdReq(packMdReq(strategy));
		try {
			MarketDataResponse resp = api.queryMarketData(req);
			if(resp.getSnapshot()==null){
				return;
			}
			for(MarketDataSnapshot snap:resp.getSnapshot()){
				updateMarketItems(snap);
			}
		} catch (MException e) {
			e.printStackTrace();
			logger.error(e,e);
		}
	}
	
	/**
	 * Pushes whose object is not a MarketDataSnapshot, or whose mdType is not "pricing", are
	 * ignored.
	 */
	private void onMarketItemPush(MEvent event){
		Object obj = event.getObj();
		if(!(obj instanceof MarketDataSnapshot))
			return;
		MarketDataSnapshot snap = (MarketDataSnapshot)obj;
		if(!"pricing".equals(snap.getMdType()))
			return;
		updateMarketItems(snap);
	}
	
	private void updateMarketItems(MarketDataSnapshot snap){
			String securityId = snap.getInstrument().getSecurityId();
			// The id after the prefix is the context id: "Hedge42" contains "Hedge", lastIndexOf
			// gives 0, and substring from 5 yields "42"; "Active42" takes the "Active" branch and
			// also yields "42".
			String index = securityId.contains("Hedge")?"Hedge":"Active";
			String strategyId = securityId.substring(securityId.lastIndexOf(index) + index.length());
			for(Map.Entry<MarketItem,XSwapStrategy> entry:mapInfo.entrySet()){
				String contextId = entry.getValue().getContextId();
				// Hedge and Active snapshots for the same context id both go to the same item, and
				// each update runs later on the JavaFX application thread.
				if(contextId.equals(strategyId)){
					Platform.runLater(()->{
						entry.getKey().update(snap);
					});
				}
			}
	}
}
