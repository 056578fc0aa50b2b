/*
 * Keeps two observable lists of margin orders for the "CCS" market group: raw orders and
 * ObSingleOrderMargin rows built from them. Pushed OrdEvent messages upsert matching orders, and
 * in unfinished-order mode they drop orders that can no longer be cancelled. A scheduled full
 * query clears both lists, asks each fund account's cached manager for its orders, normalizes ids,
 * cancel flag, user name and algo id, and merges one account's results at a time. getQuery filters
 * accounts by market group and caches one manager per account.
 */
package cms.tmx.query.margin.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.strategy.dto.ObSingleOrderMargin;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.query.margin.mng.MarginOrderMng;
import cms.tmx.query.utils.QueryUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MarginOrderModel extends MxModel{

	private static final Logger logger = LogManager.getLogger(MarginOrderModel.class);
	
	@Inject
	private IFundAccountService faccService;
	@Inject
	private MObjFactory of;
	/**
	 * Raw orders; obList holds the matching display rows, and the two lists are updated together.
	 */
	private MxList<SingleOrder> list = new MxList<>();
	protected MxList<ObSingleOrderMargin> obList = new MxList<>();
	@Inject
	private MEventService es;
	@Inject
	private MScheduler sdFullQuery;
	@Inject
	private MScheduler sdSpecQuery;
	@Inject
	private IUserService userService;
	@Inject
	private FundAccountMngServiceImpl fundMng;
	@Inject
	private MarginAccountMap accountMap;
	private String marketGroup;
	protected Gson gson = new Gson();

	private static final int FULL_QUERY_INTERVAL = 3*1000;
	private static final int SPEC_QUERY_INTERVAL = 1*1000;
	
	/**
	 * Holds one order manager per fund account, created on first use by getQuery.
	 */
	private Map<FundAccount, MarginOrderMng> mapQuery = new ConcurrentHashMap<>();
	//未完成订单
	protected boolean isUnfinishedOrder=false;

	//推送实时回报事件
	@PostConstruct
	public void init()
	{
		marketGroup = "CCS";
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
		es.subscribe("uap.push.OrdEvent", e->onPush(e));
	}
	
	private void onPush(MEvent event)
	{
		// The payload is expected to be a JsonObject, which Gson maps onto OrdEvent.
		JsonObject obj = (JsonObject) event.getObj();
		OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);
		for(SingleOrder or:ordEvent.getOrder())
		{
			if("750".equals(or.getInstrument().getApplId()))
			{
				if("CCS".equals(or.getInstrument().getMarketGroup()))
				{
					// Ids keep only the part after the last '|', so "x|y|123" becomes "123"; an id
					// without '|' stays whole because lastIndexOf returns -1.
					or.setClOrdId(or.getClOrdId().substring(or.getClOrdId().lastIndexOf("|") + 1));
					or.setParentId(or.getParentId().substring(or.getParentId().lastIndexOf("|") + 1));
					or.setErrInfo(or.transferErrInfo());
					or.setExtraFields();
					or.setUnit(QueryUtils.getUnit(or.getInstrument().getSecurityType(), or.getInstrument().getMarket()));
					//添加用户名
					or.setUserName(userService.getUserName(or.getUserId()).get());
					// The algo id is the exec mode name up to its first ':', so "abc:1" gives
					// "abc"; it is empty when there is no name or no ':'.
					if(or.getExecMode()!=null&&or.getExecMode().getEmName()!=null&&or.getExecMode().getEmName().contains(":")) {
						or.setAlgoId(or.getExecMode().getEmName().substring(0,or.getExecMode().getEmName().indexOf(":")));
					}else {
						or.setAlgoId("");
					}
					ObSingleOrderMargin single=new ObSingleOrderMargin();
					single.update(or);
					// In unfinished-order mode a cancellable push is upserted, and a
					// non-cancellable one removes the order if the raw list already holds it.
					if(this.isUnfinishedOrder) {
						//判断是否可以撤单，若可以则更新
						if(or.isCanCancel()) 
						{
							list.updatePart(or);
							obList.updatePart(single);
						}else {//已包含且不可撤单则删除
							// Membership is checked only on the raw list's map, and obList is
							// changed alongside it.
							if(list.getListMap().get(or)!=null) {
								list.remove(or);
								obList.remove(single);
							}
						}
						
					}else {
						// Outside that mode every matching push is upserted, whatever its status.
						list.updatePart(or);
						obList.updatePart(single);
					}
				}
			}
		}
		changed();
	}
	
	public void query()
	{
		sdFullQuery.schedule((event) -> {
			try {
				fullQuery();
			} catch (MException | Exception e) {
				logger.error("order query failed", e);
			}
		});
	}
	
	private void fullQuery() throws MException
	{
		// Both lists are emptied first, so after a full query they hold only the accounts'
		// results.
		synchronized(getList())
		{
			list.clear();
			obList.clear();
		}
		List<FundAccount> fundList = faccService.getMarginFundAccountList();
		for(FundAccount fund : fundList)
		{
			MarginOrderMng mng = getQuery(fund);
			if (mng == null) {
				continue;
			}
			List<SingleOrder> listQuery = new ArrayList<SingleOrder>();
			List<ObSingleOrderMargin> obListQuery = new ArrayList<ObSingleOrderMargin>();
			List<SingleOrder> setQuery = null;
			try {
				// The manager receives the current unfinished-order flag with each query.
				setQuery = mng.query(this.isUnfinishedOrder);
			} catch (MException e) {
				logger.error("query fund account order failed: ", e);
			}
			if(setQuery == null || setQuery.size() == 0)
			{
				continue;
			}
			listQuery.addAll(setQuery);
			for(SingleOrder o:listQuery)
			{
				o.setClOrdId(o.getClOrdId().substring(o.getClOrdId().lastIndexOf("|") + 1));
				o.setParentId(o.getParentId().substring(o.getParentId().lastIndexOf("|") + 1));
				o.setErrInfo(o.transferErrInfo());
				
				// Here canCancel is set from the order status, whereas onPush uses the flag as it
				// arrived in the message.
				if(SingleOrder.CAN_CANCEL_STATUS.contains(o.getOrdStatus().getValue())){
					o.setCanCancel(true);
				}
				o.setExtraFields();
				o.setUnit(QueryUtils.getUnit(o.getInstrument().getSecurityType(), o.getInstrument().getMarket()));
				//添加用户名
				o.setUserName(userService.getUserName(o.getUserId()).get());
				if(o.getExecMode()!=null&&o.getExecMode().getEmName()!=null&&o.getExecMode().getEmName().contains(":")) {
				o.setAlgoId(o.getExecMode().getEmName().substring(0,o.getExecMode().getEmName().indexOf(":")));
				}else {
					o.setAlgoId("");
				}
				ObSingleOrderMargin ob=new ObSingleOrderMargin();
				ob.update(o);
				obListQuery.add(ob);
			}
			// Each account's results are merged as soon as they are ready, so listeners see the
			// lists fill account by account.
			update(listQuery,obListQuery);
		}
	}
	
	/**
	 * Returns null for a null fund or a fund of another market group; otherwise it returns the
	 * cached manager, creating and caching it on the first request, and the lock ensures one
	 * manager per fund.
	 */
	public synchronized MarginOrderMng getQuery(FundAccount fund)
	{
		if (fund == null)
		{
			return null;
		}
		//按市场组过滤
		if(!fund.getMarketGrp().equals(getMarketGrp()))
		{
			return null;
		}
		if(mapQuery.containsKey(fund))
		{
			return mapQuery.get(fund);
		}
		MarginOrderMng query = of.create(MarginOrderMng.class);
		query.setFund(fund);
		mapQuery.put(fund, query);
		return query;
	}
	
	private synchronized void update(List<SingleOrder> listQuery,List<ObSingleOrderMargin> newList) 
	{
		synchronized(list.getList()) 
		{
			// New results come ahead of the existing contents in the combined list passed to
			// update, and the display rows are combined the same way.
			listQuery.addAll(list.getList());
			
		}
		list.update(listQuery);
		synchronized(obList.getList()) 
		{
			newList.addAll(obList.getList());
		}
		obList.update(newList);
		changed();
	}
	
	/**
	 * Returns the backing list, the same object that fullQuery and update lock on.
	 */
	public List<SingleOrder> getList() {
		return list.getList();
	}
	
	public List<ObSingleOrderMargin> getObList() {
		return obList.getList();
	}

	public String getMarketGrp() 
	{
		return marketGroup;
	}
	
	public void setMarketGrp(String marketGrp)
	{
		this.marketGroup = marketGrp;
	}
}
