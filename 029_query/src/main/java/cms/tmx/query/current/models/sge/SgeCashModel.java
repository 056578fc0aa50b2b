/*
 * Keeps cash rows for SGE accounts current from two sources: pushed PositionEvent messages and a
 * paged HTTP query over every cash account id in the account map. Both sources convert records to
 * ObSgeCash and index them by cash account id in mapList, where a later row overwrites an earlier
 * one. The rows are then merged into the observable list through update. The query only runs when
 * query schedules it, on a 3000 ms interval.
 */
package cms.tmx.query.current.models.sge;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.marginxt.PositionEvent;
import cms.tmx.http.query.marginxt.XtPosition;
import cms.tmx.http.query.sge.GetSgeCashReq;
import cms.tmx.http.query.sge.GetSgeCashResp;
import cms.tmx.http.query.sge.ObSgeCash;
import cms.tmx.http.query.sge.SgeCash;
import cms.tmx.http.query.sge.api.SgeCashServiceApi;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.models.SgeAccountMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SgeCashModel extends MxModel {
	private final static Logger logger = LogManager.getLogger(SgeCashModel.class);
	@Inject private SgeAccountMap fundMng;
    @Inject private MObjFactory of;
    private MxList<ObSgeCash> list = new MxList<ObSgeCash>();
    @Inject private MEventService es;
    @Inject private MScheduler sdFullQuery;
    @Inject private SgeCashServiceApi cashApi;
    @Inject private HttpBaseApi httpBase;
    private final static int FULL_QUERY_INTERVAL = 3000;
	private Gson gson = new Gson();
	private Map<String, ObSgeCash> mapList = new ConcurrentHashMap<String, ObSgeCash>();
    
	@PostConstruct
	public void init() {
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
	   	// Subscribes at construction, so pushes are merged even before any scheduled query runs.
	   	es.subscribe("uap.push.PositionEvent", e -> onPush(e));
	}
        
    private void onPush(MEvent event) {
        // The payload must be a Gson JsonObject, which is converted to a PositionEvent.
        JsonObject obj = JsonObject.class.cast(event.getObj());
        PositionEvent posEvent = gson.fromJson(obj, PositionEvent.class);
        // Events without cash items, or with a market group other than "SGE", are ignored. The
        // constant-first equals also ignores a null group.
        if(posEvent.getCashItem()==null || !"SGE".equals(posEvent.getMarketGroup())) return;
		List<ObSgeCash> listO = new LinkedList<ObSgeCash>();
        for (final XtPosition po : posEvent.getCashItem()) {
        	ObSgeCash o = new ObSgeCash();
        	o.update(po);
        	mapList.put(o.getCashAccntId(), o);
        	listO.add(o);
        }
        update(listO);
    }
    
	public void query() {
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (final Exception | MException e) {
				logger.error("贵金属资金sge account query failed", e);
			}
		});
	}
    
    private void fullQuery() throws MException{
		List<ObSgeCash> listOb = new ArrayList<ObSgeCash>();
		List<String> cashAccntIds = new ArrayList<String>();
		// Only the keys of the account map are used, one cash account id per key.
		fundMng.getAccountMap().forEach((k, v)->{
			cashAccntIds.add(k.getCashAccntId());
		});
		List<SgeCash> listQuery = queryByPage(cashAccntIds);
		for(final SgeCash each : listQuery){
			final ObSgeCash o = new ObSgeCash();
			o.update(each);
			mapList.put(o.getCashAccntId(), o);
			listOb.add(o);
		}
		update(listOb);
     }
    
	private List<SgeCash> queryByPage(List<String> cashAccntIds) throws MException{
		List<SgeCash> list = new LinkedList<SgeCash>();
		GetSgeCashReq req = new GetSgeCashReq();
		// One page object is reused and mutated for every request in the paging loop.
		Page pageReq = httpBase.getHttpDefPage();
		req.setAccntId(cashAccntIds);
		req.setOpUser(httpBase.getHttpOpUser());
		req.setPage(pageReq);
		// Empty begin and end dates are sent, and rows with zero balances are included.
		req.setBeginDate("");
		req.setEndDate("");
		req.setIncludeZero(true);
		GetSgeCashResp resp = cashApi.getSgeCashReq(req);
		list.clear();
		list.addAll(resp.getData());
		// The next page starts at the last response's offset plus its size. For example, offset
		// 200 and size 100 give start row 300. The loop repeats until the response is marked last.
		while(!resp.isLast()){
			pageReq.setStartRow(resp.getOffset()+resp.getSize());
			req.setPage(pageReq);
			resp = cashApi.getSgeCashReq(req);
			list.addAll(resp.getData());
		}
		return list;
	}
    
	/**
	 * Synchronized so that a push and a scheduled query cannot interleave their merges and change
	 * notifications.
	 */
	private synchronized void update(List<ObSgeCash> listQuery) {
		list.updatePart(listQuery);
		changed();
	}
	
	public ObservableList<ObSgeCash> getList() {
		return list.getList();
	}
	
	/**
	 * This class only puts into the map, so rows for accounts that disappear remain until
	 * overwritten.
	 */
	public Map<String, ObSgeCash> getMapList(){
		return mapList;
	}
}
