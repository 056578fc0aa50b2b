/*
 * Keeps the displayed list of CCS orders for portfolio fund sub-accounts on XSHG and XSHE.
 * fullQuery sets the querying flag and walks the fund accounts, skipping accounts of other market
 * groups. It queries each account's portfolio orders, clears the list on the first non-null result
 * and merges each account's orders in turn. It then resets the flag and schedules specQuery, which
 * pulls queryToBeQuery results from every manager and merges them through updateDirty. updateOrder
 * filters by market and type, fills data through queryModel and drops orders whose portfolio id is
 * empty.
 */
package cms.tmx.query.current.models.portfolio;

import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.mng.OrderMng;
import cms.tmx.query.current.models.OrderQueryModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.utils.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 中证登委托管理实现
 * 
 */
@Creatable
@Singleton
public class CcsPortfOrderModel extends OrderQueryModel<CcsOrder> {
	
	@Inject
	private IPortfolioApi   portfolioApi;
    protected static final Logger logger = LogManager.getLogger(CcsPortfOrderModel.class);
    /**
     * Portfolio cache by id, filled lazily by getPortfolioNameById.
     */
    private Map<String, PPortfolio.Portfolio> portFolioMap = new HashMap<String, PPortfolio.Portfolio>();
	@Inject
	protected PortfolioAccountModel portfAccntModel; /** 基金模型 (自注入) */
	@Inject
	protected MScheduler sdSpecQuery;         /** 定时外部触发查询任务 (自注入)  */

	/**
	 * Interval handed to sdSpecQuery in init.
	 */
	protected final static int SPEC_QUERY_INTERVAL = 1000;

	/**
	 * 初始化
	 */
	@Override
	@PostConstruct
	public void init() {
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
		setMarketGrp("CCS");
		super.init();
	}

	/**
	 * 全量查询
	 */
	@Override
	protected void fullQuery() throws MException {
		
		// The list is cleared only when the first account returns a non-null result. If every
		// account fails or returns null, the old list stays as it was.
		AtomicBoolean first = new AtomicBoolean(true);
		// specQuery passes this flag to queryToBeQuery, and the finally block resets it even when
		// the loop throws.
		querying.set(true); // 设置已开始全量查询
		try {
			ObservableList<CcsSubFundAccount> fundList = FxUtils.newList();
			fundList.addAll(portfAccntModel.getFundAccounts());
			for (CcsSubFundAccount fund : fundList) {
				
				OrderMng orderMng = getQuery(fund);
				if (orderMng == null) {
					continue;
				}

				List<Order> listOrder = new LinkedList<Order>();
				Set<Order> setQuery = null;
				try {
					// A failed account query leaves setQuery null, so that account is skipped.
					setQuery = orderMng.queryPortf(isUnfinishedOrder);
				} catch (MException e) {
					logger.error("query fund account order failed: ", e);
				}
				if(setQuery == null) 
					continue;
				// 处理展示
				if (first.get()) { // 初次返回则清空
					
					synchronized (list.getList()) {
						list.clear();
						first.set(false);
					}
				}
				listOrder.addAll(setQuery);
				// Each account's orders are merged as soon as they arrive, so the list fills in
				// one account at a time.
				update(listOrder); 
			}
		} finally {
			querying.set(false); // 结束时设置全量查询标志
		}
		
		// The triggered query is scheduled only after the full pass has returned normally.
		runSpecQuery();
	}
	
	
	/**
	 * 运行定制化查询
	 */
	protected void runSpecQuery() {

		sdSpecQuery.schedule(event -> {

			try {

				specQuery();
			}
			catch (Exception | MException e) {

				logger.error("order query failed", e);
			}
		});
	}
	
	/**
	 * 定制化查询
	 * @throws MException 定制化查询失败时触发
	 */
	protected void specQuery() throws MException {
		
		List<Order> listOrder = new LinkedList<Order>();
		// One manager's failure or null result is skipped, and the other managers still
		// contribute.
		for(OrderMng orderMng : mapQuery.values()) {
			List<Order> listQuery = null;
			try {
				listQuery = orderMng.queryToBeQuery(querying.get());
			} catch (MException e) {
				logger.error("query fund account order failed: ", e);
			}
			if(listQuery == null)
				continue;
			listOrder.addAll(listQuery);
		}
		updateDirty(listOrder);
	}
	
	
	/**
	 * 得到查询管理器
	 * @param fund 基金账户
	 * @return 指定账户的查询管理器
	 */
	public synchronized OrderMng getQuery(CcsSubFundAccount fund) {

		// 检查
		if (fund == null)
			return null;
		
		// A fund from another market group yields null and gets no manager, and fullQuery skips
		// such funds.
		if(!fund.getMarketGrp().equals(getMarketGrp()))
			return null;

		// 存在则返回
		if (mapQuery.containsKey(fund))
			return mapQuery.get(fund);

		// 不存在则创建
		OrderMng query = of.create(OrderMng.class);
		// The method is synchronized, so concurrent callers for one fund share a single OrderMng.
		query.setFund(fund);
		query.setSubAccId(fund.getSubAccntId());
		mapQuery.put(fund, query); // 加入管理列表
		
		return query;
	}
	
	@Override
	protected boolean careReport(PMessage.ExecutionReport report) {
		// Order reports need a non-empty sub-account, a single order and an XSHG or XSHE market;
		// unlike the deal models, the market group is not checked.
		if (StringUtils.isEmpty(report.getSubAccntId()))
		    return false;
		if (!report.hasSingleOrder())
			return false;
		
		String market = report.getInstrument().getMarket();
		if(!"XSHG".equals(market) && !"XSHE".equals(market))
			return false;

		return true;
	}
	
	@Override
	public ObservableList<CcsOrder> getList() {
		// Returns the list unfiltered; orders with an empty portfolio id are already left out by
		// updateOrder.
		return this.list.getList();
	}
	
	@Override
	protected void update(List<Order> listOrder) {

		List<CcsOrder> listCcsOrder = updateOrder(listOrder);
		synchronized (list.getList()) {
		    // The converted orders come first, followed by every order already shown, and the
		    // combined list is passed to list.update.
		    listCcsOrder.addAll(list.getList());
		}
		list.update(listCcsOrder);
		changed();
	}
	protected List<CcsOrder> updateOrder(List<Order> listOrder) {

		List<CcsOrder> listCcsOrder = new LinkedList<CcsOrder>();
		for (Order order : listOrder) {
			
			// The condition is true for any raw market other than XSHG and XSHE.
			if(!("XSHG".equals(order.getInstrument().getMarket().getRaw()) || "XSHE".equals(order.getInstrument().getMarket().getRaw())))
				continue;

			if (!(order instanceof CcsOrder))
				continue;

			CcsOrder ccs = CcsOrder.class.cast(order);
			queryModel.afterUpdate(ccs);
			queryModel.getOrderPrice(ccs);
			if(!"".equals(ccs.getPortfolioId()))
				listCcsOrder.add(ccs);
		}
		return listCcsOrder;
	}
	@Override
	protected void updateDirty(List<Order> listOrder) {
		
		List<CcsOrder> listCcsOrder = updateOrder(listOrder);
		// Merges only the converted orders, without clearing or re-reading the existing list.
		list.updatePart(listCcsOrder);
		changed();
	}
	
	/**
	 * On a miss, fetches the portfolio by id and caches each returned one; an unknown id yields ""
	 * and is fetched again on the next call.
	 */
	protected String getPortfolioNameById(String portfolioId) throws MException {
		if(!portFolioMap.containsKey(portfolioId)) {
			portfolioApi.getPortfoliosByIds(Arrays.asList(portfolioId)).forEach(item->portFolioMap.put(item.getPortfolio().getPortfolioId(), item.getPortfolio()));
		}
		return portFolioMap.containsKey(portfolioId) ? portFolioMap.get(portfolioId).getPortfolioName() : "";
	}
	

}
