/*
 * Maintains a list of cancelable CCS orders in one of two views. Dimension "1" uses the account
 * order model and extList, and any other value uses the portfolio order model and subList. Change
 * listeners rebuild the list from the chosen order model, keeping orders that report isCanCancel.
 * A scheduled full query asks each account's cached OrderMng for portfolio orders. cancel
 * publishes the chosen orders as a forced cancel event.
 */
package cms.tmx.query.current.models.portfolio;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.mng.OrderMng;
import cms.tmx.query.current.models.CcsOrderModel;
import cms.tmx.query.current.models.PortfolioAccountModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class UnusualOrderModel extends MxModel{
	@Inject private MObjFactory of;
	@Inject private ExecutorService exe;
	@Inject protected PortfolioAccountModel portfAccntModel;
	@Inject private CcsOrderModel ccsOrderModel;
	@Inject private CcsPortfOrderModel portOrderModel;
	@Inject private MEventService es;
	@Inject protected MScheduler sdFullQuery;
	private final static Logger logger = LogManager.getLogger(UnusualOrderModel.class);
	/**
	 * One OrderMng per account, created lazily by getQuery and reused on every later full query.
	 */
	protected Map<FundAccount, OrderMng> mapQuery = new ConcurrentHashMap<FundAccount, OrderMng>();
	/**
	 * fullQuery locks this list while clearing and appending, and the listener's single adds rely
	 * on the synchronized wrapper.
	 */
	private List<CcsOrder> list = Collections.synchronizedList(new ArrayList<CcsOrder>());
	private List<CcsSubFundAccount> subList = new ArrayList<CcsSubFundAccount>();
	private List<FundAccount> extList = new ArrayList<FundAccount>();
	private String dimension;
	/**
	 * Kept in a field because it is registered only through WeakInvalidationListener. Without this
	 * strong reference the listener could be collected and stop firing.
	 */
	private InvalidationListener lstnModel = ob -> {
		list.clear();
		// "1" selects the account order model. Any other value, including null, selects the
		// portfolio model.
		if("1".equals(dimension)){
			// The source list's monitor is held for the whole iteration so that entries are read
			// under its lock.
			synchronized(ccsOrderModel.getList()){
				for (final CcsOrder order : ccsOrderModel.getList()) {
					if (order.isCanCancel()) {
						list.add(order);
					}
				}
			}
		}else{
			synchronized(portOrderModel.getList()){
				for (final CcsOrder order : portOrderModel.getList()) {
					if (order.isCanCancel()) {
						list.add(order);
					}
				}
			}
		}
		changed();
	};

	protected void fullQuery() throws MException, Exception {
		synchronized(getList()){
			list.clear();
		}
		// Mirrors the listener's choice: extList for "1", subList otherwise. Accounts without a
		// manager are skipped.
		if(dimension.equals("1")){
			for(FundAccount fund : extList){
				OrderMng orderMng = getQuery(fund);
				if (orderMng == null){
					continue;
				}
				List<Order> listOrder = new LinkedList<Order>();	
				Set<Order> setQuery = null;
				// A failed query for one account is logged and that account skipped. The remaining
				// accounts are still queried.
				try{
					setQuery = orderMng.queryPortf(true);
				}catch(MException e){
					logger.error("query fund account order failed: ", e);
				}
				
				if (setQuery == null){
					continue;
				}
				
				listOrder.addAll(setQuery);
				synchronized(getList()){
					list.addAll(ccsOrderModel.updateOrder(listOrder));
				}
			}
		}else{
			for(CcsSubFundAccount fund : subList){
				OrderMng orderMng = getQuery(fund);
				if (orderMng == null){
					continue;
				}
				List<Order> listOrder = new LinkedList<Order>();	
				Set<Order> setQuery = null;
				try{
					setQuery = orderMng.queryPortf(true);
				}catch(MException e){
					logger.error("query fund account order failed: ", e);
				}
				
				if (setQuery == null){
					continue;
				}
				
				listOrder.addAll(setQuery);
				synchronized(getList()){
					list.addAll(portOrderModel.updateOrder(listOrder));
				}
			}
		}
		// Listeners are notified once, after all accounts have been processed.
		changed();
	}

	/**
	 * Synchronized so that concurrent callers cannot both miss the cache and create two managers
	 * for the same account. Sub-accounts carry their sub-account id into the manager, and every
	 * other account gets an empty id.
	 */
	public synchronized OrderMng getQuery(final FundAccount fund) {
		if (fund == null) {
			return null;
		}
		// Only accounts of market group "CCS" get a query manager; others yield null.
		if (!fund.getMarketGrp().equals("CCS")) {
			return null;
		}
			if (mapQuery.containsKey(fund)) {
				return mapQuery.get(fund);
			}
			final OrderMng query = of.create(OrderMng.class);
			query.setFund(fund);

			if (fund instanceof CcsSubFundAccount) {
				final CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(fund);
				query.setSubAccId(subFundAccnt.getSubAccntId());
			} else {
				query.setSubAccId("");
			}
			mapQuery.put(fund, query);
			return query;
	}
	
	public void query() {
		// Hands fullQuery to the scheduler whose interval init sets to 3000. Any failure is logged
		// and not rethrown.
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (final Exception | MException e) {
				logger.error("未完成委托刷新失败", e);
			}
		});
	}

	@PostConstruct
	public void init() {
		// The same listener watches both order models. Its dimension check decides which model's
		// list it copies.
		ccsOrderModel.changedProperty().addListener(new WeakInvalidationListener(lstnModel));
		portOrderModel.changedProperty().addListener(new WeakInvalidationListener(lstnModel));
		sdFullQuery.setInterval(3000);
	}
	
	/**
	 * The order list is the event payload, with the force flag set to true. The event is returned
	 * so the caller can inspect it after sending.
	 */
	public synchronized MEvent cancel(List<CcsOrder> list) {
		final MEvent event = new MEvent();
		event.setObj(list);
		event.put("ccs.cancel.force", true);
		es.sendEvent(MxDict.CCS_CANCEL_ORDER, event);
		return event;
	}
	
	public List<CcsOrder> getList() {
		return list;
	}

	public Set<String> getInvestorSecIds(){
		return portfAccntModel.getInvestorSecIds();
	}

	public List<CcsSubFundAccount> getSubList() {
		return subList;
	}

	/**
	 * Both setters replace the reference, so the next full query iterates whatever list was set
	 * last.
	 */
	public void setSubList(List<CcsSubFundAccount> subList) {
		this.subList = subList;
	}

	public List<FundAccount> getExtList() {
		return extList;
	}

	public void setExtList(List<FundAccount> extList) {
		this.extList = extList;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}
}
