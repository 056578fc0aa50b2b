/*
 * Keeps an observable list of margin executions for the "CCS" market group. Pushed ExecEvent
 * messages append matching executions, and a scheduled full query replaces the whole list with
 * what each margin fund account's deal manager returns. getQuery caches one manager per fund
 * account and returns null for accounts of another market group, which the full query skips. Both
 * paths set margin extra fields and a unit on each execution before notifying listeners.
 */
package cms.tmx.query.margin.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.strategy.dto.ExecEvent;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.margin.mng.MarginDealMng;
import cms.tmx.query.utils.QueryUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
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
public class MarginDealModel extends MxModel{

	private static final Logger logger = LogManager.getLogger(MarginDealModel.class);
	
	/**
	 * Market group used by getQuery's filter; init sets it to "CCS" and setMarketGrp can change
	 * it.
	 */
	private String marketGroup;
	
	/**
	 * Holds one deal manager per fund account, created on first use by getQuery.
	 */
	private Map<FundAccount, MarginDealMng> mapQuery = new ConcurrentHashMap<>();

	@Inject
	private IFundAccountService faccService;
	@Inject
	private FundAccountMngServiceImpl fundMng;
	@Inject
	private MObjFactory of;
	private MxList<Execution> list = new MxList<>();
	@Inject
	private MEventService es;
	@Inject
	private MScheduler sdFullQuery;
	@Inject
	private MScheduler sdSpecQuery;
	private static final int FULL_QUERY_INTERVAL = 3*1000;
	private static final int SPEC_QUERY_INTERVAL = 1*1000;
	
	private Gson gson = new Gson();

	//推送实时回报事件
	@PostConstruct
	public void init()
	{
		marketGroup = "CCS";
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
		// Every pushed execution event is handled by onPush.
		es.subscribe("uap.push.ExecEvent", e->onPush(e));
	}
	
	private void onPush(MEvent event)
	{
		// The payload is expected to be a JsonObject, which Gson maps onto ExecEvent.
		JsonObject obj = (JsonObject) event.getObj();
		ExecEvent execEvent = gson.fromJson(obj, ExecEvent.class);
		for(Execution exec : execEvent.getExecution())
		{
			// Only executions whose instrument has applId "750" and market group "CCS" are kept,
			// and the rest of the message is ignored.
			if("750".equals(exec.getInstrument().getApplId()))
			{
				if("CCS".equals(exec.getInstrument().getMarketGroup()))
				{
					exec.setExtraFieldsMargin();
					exec.setUnit(QueryUtils.getUnit(exec.getInstrument().getSecurityType(), exec.getInstrument().getMarket()));
					// Pushed executions are appended, so between full queries the list grows with
					// each push.
					list.add(exec);
				}
			}
		}
		changed();
	}
	
	public synchronized MarginDealMng getQuery(FundAccount fund)
	{
		if (fund == null)
		{
			return null;
		}
		if(!fund.getMarketGrp().equals(getMarketGrp()))
		{
			return null;
		}
		// Because the method is synchronized, concurrent callers asking for the same fund share
		// one manager.
		if(mapQuery.containsKey(fund))
		{
			return mapQuery.get(fund);
		}
		MarginDealMng query = of.create(MarginDealMng.class);
		query.setFund(fund);
		mapQuery.put(fund, query);
		return query;
	}
	
	public void query()
	{
		// The full query runs as a scheduler job, and any exception is logged rather than
		// rethrown.
		sdFullQuery.schedule((event) -> {
			try {
				fullQuery();
			} catch (MException | Exception e) {
				logger.error("execution query failed", e);
			}
		});
	}
	
	private void fullQuery() throws MException
	{
		List<FundAccount> fundList = faccService.getMarginFundAccountList();
		List<Execution> listQuery = new ArrayList<>();
		for(FundAccount fund : fundList)
		{
			// getQuery returns null for an account of another market group; it is skipped.
			MarginDealMng mng = getQuery(fund);
			if (mng == null) {
				continue;
			}
			Set<Execution> setQuery = null;
			try {
				// A failed query for one account is logged and that account adds nothing, while
				// the other accounts continue.
				setQuery = mng.query();
			} catch (MException e) {
				logger.error("query fund account deal failed: ", e);
			}
			if(setQuery == null || setQuery.size() == 0)
			{
				continue;
			}
			listQuery.addAll(setQuery);
		}
		for(Execution o : listQuery)
		{
			o.setExtraFieldsMargin();
			o.setUnit(QueryUtils.getUnit(o.getInstrument().getSecurityType(), o.getInstrument().getMarket()));
		}
		update(listQuery);
	}
	
	private synchronized void update(List<Execution> listQuery) {
		// The contents are replaced while holding the backing list's lock, so code that
		// synchronizes on getList() never sees the replacement half done.
		synchronized(list.getList()) 
		{
			list.setAll(listQuery);
		}
		changed();
	}
	
	public ObservableList<Execution> getList() {
		return list.getList();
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
