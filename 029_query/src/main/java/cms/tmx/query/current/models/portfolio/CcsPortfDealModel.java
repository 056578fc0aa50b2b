/*
 * Keeps the displayed list of CCS deals for portfolio fund sub-accounts, limited to XSHG and XSHE
 * instruments. fullQuery takes the fund accounts from portfAccntModel, gets or creates one DealMng
 * per account in mapQuery, and replaces the whole list through updateList. runSynQuery and
 * querySpec re-query managers that already exist and merge the results through updateDirty. Both
 * paths pass through updateDeal, which filters by market and type, fills in price and post-update
 * data through queryModel, and drops deals whose portfolio id is empty. Every write to the
 * displayed list is synchronized on list.getList().
 */
package cms.tmx.query.current.models.portfolio;

import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.notice.ListStatusReport;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.Deal;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.mng.DealMng;
import cms.tmx.query.current.models.DealQueryModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 中证登成交管理实现
 * 
 */
@Creatable
@Singleton
public class CcsPortfDealModel extends DealQueryModel<CcsDeal> {
	
	/**
	 * Used only by getPortfolioNameById, to fetch portfolios that are not yet cached.
	 */
	@Inject
	private IPortfolioApi   portfolioApi;
    protected static final Logger logger = LogManager.getLogger(CcsPortfDealModel.class);
    /**
     * Portfolio cache keyed by portfolio id, filled lazily by getPortfolioNameById; entries are
     * never removed.
     */
    private Map<String, PPortfolio.Portfolio> portFolioMap = new HashMap<String, PPortfolio.Portfolio>();
	@Inject
	protected PortfolioAccountModel portfAccntModel; /** 基金模型 (自注入) */
	@Inject
	protected MScheduler sdSpecQuery;         /** 定时外部触发查询任务 (自注入)  */

	/**
	 * Interval handed to sdSpecQuery in init.
	 */
	private final static int SPEC_QUERY_INTERVAL = 1000;

	/**
	 * 初始化
	 */
	@Override
	@PostConstruct
	public void init() {
		// Sets up the scheduler for triggered queries and the market group, then calls the base
		// init last, after both settings are in place.
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
		setMarketGrp("CCS");
		super.init();
	}
	/**
	 * 全量查询
	 */
	@Override
	protected void fullQuery() throws MException {

		// Deals from all accounts are gathered first and passed to one updateList call, so the
		// displayed list is replaced once rather than once per account.
		List<Deal> listDeal = new LinkedList<Deal>();
		// The loop runs over a copy of the fund accounts, not over the model's own collection.
		ObservableList<CcsSubFundAccount> accList = FxUtils.newList();
		accList.addAll(portfAccntModel.getFundAccounts());
		for (CcsSubFundAccount acc : accList) {

			DealMng query = getQuery(acc);
			// A failing account is logged and skipped, so the final list lacks only that account's
			// deals.
			try {

				Set<Deal> setAccDeal = query.queryPortf();
				if (setAccDeal != null)
    				listDeal.addAll(setAccDeal);
			} catch (MException e) {

				logger.error("query fund account deals failed", e);
			}
		}
		// updateList replaces the list through setAll, so a deal that is no longer returned
		// disappears.
		updateList(listDeal);
	}
	
	@Override
	public ObservableList<CcsDeal> getList() {
		synchronized (this.list.getList()) {
			// Returns a JavaFX filtered view that hides deals whose portfolio id equals ""; the
			// view follows later changes to the underlying list.
			ObservableList<CcsDeal> filtered = this.list.getList().filtered(each->!"".equals(each.getPortfolioId()));
			return filtered;
		}
	}
	
	/**
	 * Re-queries only managers whose account is a CcsSubFundAccount matching both the parent
	 * account id and the parent sub-account id. For example, a report for parent "A" and
	 * sub-account "S1" refreshes sub-funds with parent A and S1, but not those with parent A and
	 * S2.
	 */
	private void runSynQuery(String parentAccountID, String parentSubAccountID) {
		List<Deal> listDeal = new LinkedList<Deal>();
		for(DealMng dealMng : mapQuery.values()) {
			if(!(dealMng.getAccount() instanceof CcsSubFundAccount)) {
				continue;
			}
			CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(dealMng.getAccount());
			if(!subFundAccnt.getParentId().equals(parentAccountID) || !subFundAccnt.getParentSubAccntId().equals(parentSubAccountID))
				continue;
		    // An exception from one manager is logged and the loop moves on to the next manager.
		    try {
		        List<Deal> listQuery = new LinkedList<Deal>(dealMng.query());
		        listDeal.addAll(listQuery);
		    } catch (Exception | MException e) {
		    	logger.error("query fund account deal failed: ", e);
		    }
		}
		// 处理展示
		updateDirty(listDeal);
	}
	
	/** 数据处理模块消息，采用同步查询 */
	private void onListReport(MEvent event) {
		// Only events whose push type is the string "123" and whose payload is a ListStatusReport
		// go further.
		String type = event.getStr(MxDict.PUSH_TYPE);
		if(!type.equals("123"))
			return;
		
		if(!(event.getObj() instanceof ListStatusReport))
			return;
		
		ListStatusReport report = ListStatusReport.class.cast(event.getObj());
		
		// The status enum's numeric value is compared as a string, and only values 2, 3 or 4 lead
		// to a re-query.
		if(!"2".equals(String.valueOf(report.getReport().getStatusValue())) && !"3".equals(String.valueOf(report.getReport().getStatusValue()))
				&& !"4".equals(String.valueOf(report.getReport().getStatusValue())))
			return;
		// The re-query runs as a task on the sdFullQuery scheduler, not in the event handler, and
		// is limited to the report's parent account and parent sub-account.
		sdFullQuery.schedule(e->runSynQuery(report.getReport().getParentExtAccntId(), report.getReport().getParentSubAccntId()));
	}
	
	@Override
	protected boolean careReport(PMessage.ExecutionReport report) {

		// A report is accepted only if it has a non-empty sub-account, carries an execution, is on
		// XSHE or XSHG, and maps to this model's market group.
		if (StringUtils.isEmpty(report.getSubAccntId()))
			return false;

		if (!report.hasExecution())
			return false;

		String market = report.getInstrument().getMarket();
		if (!"XSHE".equals(market) && !"XSHG".equals(market))
			return false;
		
		// Even an XSHE or XSHG report is rejected when MarketUtils maps its market to a group
		// other than this.marketGroup.
		String marketGroup = MarketUtils.getMarketGroup(market);
		if (!marketGroup.equals(this.marketGroup)) {

			return false;
		}
		return true;
	}
	/**
	 * 得到查询管理器
	 * @param acc 基金账户
	 * @return 指定账户的查询管理器
	 */
	private synchronized DealMng getQuery(CcsSubFundAccount acc) {

		// 存在则返回
		if (mapQuery.containsKey(acc))
			return mapQuery.get(acc);

		// 不存在则创建
		DealMng query = of.create(DealMng.class);
		// The method is synchronized, so concurrent callers for the same account share one DealMng
		// instead of each creating and storing their own.
		query.setAccount(acc);
		query.setSubAccId(acc.getSubAccntId());
		mapQuery.put(acc, query); // 加入管理列表
		return query;
	}
	
	/**
	 * 运行定制化查询
	 */
	private void runSpecQuery() {

		// querySpec runs as a task on sdSpecQuery, and its MException is logged instead of
		// reaching the scheduler.
		sdSpecQuery.schedule(event -> {

			try {
				querySpec();
			} catch (MException e) {
				logger.error("deal spec query failed", e);
			}
		});
	}
	/**
	 * 执行定制化查询
	 * @throws MException 定制化查询失败时触发
	 */
	private void querySpec() throws MException {
		// Collects queryToBeQuery results from every known manager, skipping null results, and
		// merges them with updateDirty.
		logger.info("推送触发了投组成交查询");
		List<Deal> list = new LinkedList<Deal>();
		for (DealMng query : mapQuery.values()) {

			List<Deal> listQuery = query.queryToBeQuery();
			if (listQuery != null)
				list.addAll(listQuery);
		}
		// 处理展示
		updateDirty(list);
	}
	@Override
	protected void updateList(List<Deal> listDeal) {

		// The conversion runs outside the lock; only the setAll call is done while holding
		// list.getList().
		List<CcsDeal> listCcsDeal = updateDeal(listDeal);
		synchronized (list.getList()) {
			list.setAll(listCcsDeal);
		}
		changed();
	}
	protected List<CcsDeal> updateDeal(List<Deal> listDeal) {

		List<CcsDeal> listCcsDeal = new LinkedList<CcsDeal>();
		for (Deal deal : listDeal) {
			// Deals whose raw market is neither XSHG nor XSHE, and deals that are not CcsDeal
			// instances, are dropped before queryModel touches them.
			if (!"XSHG".equals(deal.getInstrument().getMarket().getRaw()) && 
					!"XSHE".equals(deal.getInstrument().getMarket().getRaw())) 
				continue;

			if (!(deal instanceof CcsDeal))
				continue;

			CcsDeal ccs = CcsDeal.class.cast(deal);

			queryModel.getDealPrice(ccs);
			queryModel.afterUpdate(ccs);
			// A deal stays out of the result when its portfolio id is empty, even after its prices
			// have been filled in.
			if (!ccs.getPortfolioId().isEmpty())
				listCcsDeal.add(ccs);
		}
		return listCcsDeal;
	}
	@Override
	protected void updateDirty(List<Deal> listDeal) {

		synchronized (list.getList()) {
			// updatePart merges the converted deals into the existing list instead of replacing
			// it.
			list.updatePart(updateDeal(listDeal));
		}
		changed();
	}
	
	/**
	 * On a cache miss, fetches the portfolio and stores each returned portfolio under its own id.
	 * For example, a lookup of "P1" that the API does not find returns "", and the next call asks
	 * the API again.
	 */
	protected String getPortfolioNameById(String portfolioId) throws MException {
		if(!portFolioMap.containsKey(portfolioId)) {
			portfolioApi.getPortfoliosByIds(Arrays.asList(portfolioId)).forEach(item->portFolioMap.put(item.getPortfolio().getPortfolioId(), item.getPortfolio()));
		}
			
		return portFolioMap.containsKey(portfolioId) ? portFolioMap.get(portfolioId).getPortfolioName() : "";
	}
	
}
