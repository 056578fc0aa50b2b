/*
 * Keeps an observable list of SGE gold storage rows, which arrive as position items pushed without
 * a direction. query() schedules a paged fetch over every account in SgeAccountMap and replaces
 * the list with the result. Pushed "uap.push.PositionEvent" items with a null direction register
 * their account with an SgeStorageMng from getQuery and schedule a specQuery that merges the
 * managers' dirty results. Unlike SgePositionModel, no market data is read; rows are converted to
 * ObSgeStorage as they are.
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
import cms.tmx.http.query.sge.GetSgeStorageReq;
import cms.tmx.http.query.sge.GetSgeStorageResp;
import cms.tmx.http.query.sge.ObSgeStorage;
import cms.tmx.http.query.sge.SgeStorage;
import cms.tmx.http.query.sge.api.SgeStorageServiceApi;
import cms.tmx.javafx.MxListDirty;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.mng.sge.SgeStorageMng;
import cms.tmx.query.current.models.SgeAccountMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
public class SgeStorageModel extends MxModel {
	private static final Logger logger 		= LogManager.getLogger(SgeStorageModel.class);

	/**
	 * Supplies the account map that fullQuery turns into the set of account ids.
	 */
	@Inject private SgeAccountMap fundMng;

	@Inject private MObjFactory of;	
	
	@Inject private MEventService es;
	
	@Inject private SgeStorageServiceApi sgeApi;
	@Inject private HttpBaseApi httpBase;
	
	@Inject private MScheduler sdFullQuery;
	@Inject private MScheduler sdSpecQuery;
	private static final int FULL_QUERY_INTERVAL = 3000;	// 全查询间隔
	private static final int SPEC_QUERY_INTERVAL = 1000;	// 特别查询间隔	
	
	/**
	 * One manager per securities account id, created by getQuery on the first push for that
	 * account.
	 */
	private Map<String, SgeStorageMng> mapQuery = new ConcurrentHashMap<>();
	
	private MxListDirty<ObSgeStorage> list = new MxListDirty<>();
	
	private Gson gson = new Gson();

    @PostConstruct
	public void init()
	{
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);	
		
		// Same topic as SgePositionModel; onPush keeps only the items without a direction.
		es.subscribe("uap.push.PositionEvent", (e)->{ this.onPush(e); });		
	}	
	
	// 黄金库存一对一推送（无方向的持仓）
	private void onPush(MEvent event)
	{
		JsonObject obj = (JsonObject)event.getObj();
		
		PositionEvent posEvent = gson.fromJson(obj, PositionEvent.class);
		// Events for other market groups are dropped before any item is read.
		if (!"SGE".equals(posEvent.getMarketGroup()))
			return;
			
		for (XtPosition po : posEvent.getPosItem())
		{
			// A null direction marks storage here; items with any direction belong to
			// SgePositionModel.
			if (null == po.getDirection())
			{
				if("SGEX".equals(po.getInstrument().getMarket()))
				{
					// Only instrument, trade date and account are copied; the figures arrive later
					// through the manager's dirty query.
					ObSgeStorage sge = new ObSgeStorage();
					sge.getInstrument().update(po.getInstrument());
					sge.setTradeDate(po.getTradingDay());
					sge.setSecAccntId(po.getSecAccntId());
					updateObj(sge);
				}
			}
		}
	}
	
	private void updateObj(ObSgeStorage po)
	{
		// A null account id yields no manager, so the push is ignored and nothing is scheduled.
		SgeStorageMng mng = getQuery(po.getSecAccntId());
		if (mng != null)
		{
			mng.addQuery(po);
			// 定时查询
			scheduleSpecQuery();
		}
	}
	
	private void scheduleSpecQuery()
	{
		// Failures are logged and swallowed inside the callback.
		sdSpecQuery.schedule(event -> {
			try {
				specQuery();
			} catch (Exception | MException e) {
				logger.error("贵金属库存推送查询spec query sgestorage failed", e);
			}
		});
	}
	
	private void specQuery() throws MException
	{
		List<SgeStorage> listSrc = new LinkedList<>();
		for (SgeStorageMng query : mapQuery.values())
		{
			// Every manager is asked each time, not only the one just pushed to.
			List<SgeStorage> listQuery = query.queryDirty();
			listSrc.addAll(listQuery);
		}
		updateDirty(listSrc);
	}	

	/**
	 * This dirty update is synchronized, as is the full update, so both writes to list take the
	 * same lock.
	 */
	private synchronized void updateDirty(List<SgeStorage> listSrc)
	{
		List<ObSgeStorage> listOb = updateSgeStorages(listSrc);
		list.updateDirty(listOb);
		this.changed();		
	}	
	
	/**
	 * A one-to-one copy: each source row becomes a new ObSgeStorage with no price or profit work.
	 */
	private List<ObSgeStorage> updateSgeStorages(List<SgeStorage> listQuery)
	{
		List<ObSgeStorage> listOb = new ArrayList<>();
		for (SgeStorage each : listQuery)
		{
			ObSgeStorage o = new ObSgeStorage();
			o.update(each);
			listOb.add(o);
		}
		return listOb;
	}


	// 根据证券账号ID获取mng
	public synchronized SgeStorageMng getQuery(String secAccntId)
	{		
		// synchronized so two pushes for a new account cannot both create a manager; the new
		// manager's request holds just this one id.
		if (secAccntId == null)
			return null;

		if (mapQuery.containsKey(secAccntId))
			return mapQuery.get(secAccntId);
		
		SgeStorageMng query = of.create(SgeStorageMng.class);
		GetSgeStorageReq req = new GetSgeStorageReq();		
		req.setAccntId(Arrays.asList(secAccntId));
		query.setGetSgeStorageReq(req);
		mapQuery.put(secAccntId, query);
		
		return query;
	}
	
	public void query()
	{
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (Exception | MException e) {
				logger.error("贵金属库存sge storage query failed", e);
			}
		});
	}
	
	private void fullQuery() throws MException
	{		
		// A HashSet, so an id that appears more than once in the account map is queried once.
		Set<String> secAccntIds = new HashSet<>();
		fundMng.getAccountMap().forEach((k, v)->{ 
			v.forEach((secAccnt)->{
				secAccntIds.add(secAccnt.getSecAccntId());
			});
		});
		List<SgeStorage> listQuery = queryByPage(new ArrayList<>(secAccntIds));
			
		// convert sgeStorage 2 ObSgeStorage
		List<ObSgeStorage> listOb = updateSgeStorages(listQuery);
		update(listOb);
	}
	
	/*** 使用一个Page对象来接收一个查询结果的分页信息
	* @param secAccntIds
	* @throws MException
	*/
	private List<SgeStorage> queryByPage(List<String> secAccntIds) throws MException
	{
		// All ids go into one request with setIncludeZero(true) and, unlike the position query, no
		// market-group or account filters. Later pages start at the previous offset plus size (0
		// and 50 give 50) until the response reports isLast.
		List<SgeStorage> list = new LinkedList<>();
		GetSgeStorageReq req = new GetSgeStorageReq();
		// The same Page object is mutated and set on the request again for every page.
		Page pageReq = httpBase.getHttpDefPage();
		req.setAccntId(secAccntIds);
		req.setOpUser(httpBase.getHttpOpUser());
		req.setPage(pageReq);
		req.setBeginDate("");
		req.setEndDate("");
		req.setIncludeZero(true);
		
		GetSgeStorageResp resp = sgeApi.getSgeStorageReq(req);
		list.clear();
		list.addAll(resp.getData());
		// 逐页查询，直到最后一页
		while (!resp.isLast())
		{
			pageReq.setStartRow(resp.getOffset() + resp.getSize());
			req.setPage(pageReq);		
			resp = sgeApi.getSgeStorageReq(req);
			list.addAll(resp.getData());
		}

		return list;				
	}	

	private synchronized void update(List<ObSgeStorage> listQuery)
	{
		list.update(listQuery);
		this.changed();
	}
	
	/**
	 * Both the full and the push paths update this observable list.
	 */
	public ObservableList<ObSgeStorage> getList()
	{
		return this.list.getList();
	}	
}
