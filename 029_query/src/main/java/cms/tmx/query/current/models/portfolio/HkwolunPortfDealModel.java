/*
 * Keeps the displayed list of portfolio deals on SHSC and SZSC, typed as CcsDeal, for the fund
 * sub-accounts from portfAccntModel, under market group "CCS". fullQuery creates or reuses one
 * DealMng per account and replaces the list through updateList. runSynQuery and querySpec merge
 * re-queried deals through updateDirty. updateDeal accepts only SHSC and SZSC CcsDeal instances
 * that have a non-empty portfolio id. careReport accepts execution reports from those markets only
 * when their market group matches this model's.
 */
package cms.tmx.query.current.models.portfolio;

import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.entity.CcsSubFundAccount;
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
 * 沪深港通成交管理实现
 * 
 */
@Creatable
@Singleton
public class HkwolunPortfDealModel extends DealQueryModel<CcsDeal> {
	
	@Inject
	private IPortfolioApi   portfolioApi;
    /**
     * The logger is named after CcsPortfDealModel, so this class's messages appear under that
     * logger name.
     */
    protected static final Logger logger = LogManager.getLogger(CcsPortfDealModel.class);
    /**
     * Portfolio cache by id; entries are added by getPortfolioNameById and never removed.
     */
    private Map<String, PPortfolio.Portfolio> portFolioMap = new HashMap<String, PPortfolio.Portfolio>();
	@Inject
	protected PortfolioAccountModel portfAccntModel; /** 基金模型 (自注入) */

	/**
	 * 初始化
	 */
	@Override
	@PostConstruct
	public void init() {
		setMarketGrp("CCS");
		super.init();
	}
	/**
	 * 全量查询
	 */
	@Override
	protected void fullQuery() throws MException {

		List<Deal> listDeal = new LinkedList<Deal>();
		ObservableList<CcsSubFundAccount> accList = FxUtils.newList();
		// The loop runs over a copy of the fund accounts; an account whose query fails is logged
		// and its deals are missing from the replaced list.
		accList.addAll(portfAccntModel.getFundAccounts());
		for (CcsSubFundAccount acc : accList) {

			DealMng query = getQuery(acc);
			try {

				Set<Deal> setAccDeal = query.queryPortf();
				if (setAccDeal != null)
    				listDeal.addAll(setAccDeal);
			} catch (MException e) {

				logger.error("query fund account deals failed", e);
			}
		}
		updateList(listDeal);
	}
	
	@Override
	public ObservableList<CcsDeal> getList() {
		synchronized (this.list.getList()) {
			// Returns a live JavaFX filtered view that hides deals whose portfolio id equals "".
			ObservableList<CcsDeal> filtered = this.list.getList().filtered(each->!"".equals(each.getPortfolioId()));
			return filtered;
		}
	}
	
	/**
	 * Refreshes only managers whose CcsSubFundAccount has both the given parent account id and the
	 * given parent sub-account id; a manager that throws is logged and skipped.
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
	

	/**
	 * Synchronized lookup that creates and stores a DealMng the first time an account is seen, so
	 * each account keeps one manager.
	 */
	private synchronized DealMng getQuery(CcsSubFundAccount acc) {

		// 存在则返回
		if (mapQuery.containsKey(acc))
			return mapQuery.get(acc);

		// 不存在则创建
		DealMng query = of.create(DealMng.class);
		query.setAccount(acc);
		query.setSubAccId(acc.getSubAccntId());
		mapQuery.put(acc, query); // 加入管理列表
		return query;
	}
	

	/**
	 * 执行定制化查询
	 * @throws MException 定制化查询失败时触发
	 */
	private void querySpec() throws MException {
		// Gathers non-null queryToBeQuery results from every manager and merges them without
		// clearing the list.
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

		// Converts the deals outside the lock, then replaces the list contents under the lock.
		List<CcsDeal> listCcsDeal = updateDeal(listDeal);
		synchronized (list.getList()) {
			list.setAll(listCcsDeal);
		}
		changed();
	}
	protected List<CcsDeal> updateDeal(List<Deal> listDeal) {

		List<CcsDeal> listCcsDeal = new LinkedList<CcsDeal>();
		for (Deal deal : listDeal) {
			// Only raw markets SHSC and SZSC pass, so the XSHG and XSHE deals accepted by
			// CcsPortfDealModel are dropped here.
			if (!"SHSC".equals(deal.getInstrument().getMarket().getRaw()) && 
					!"SZSC".equals(deal.getInstrument().getMarket().getRaw())) 
				continue;

			if (!(deal instanceof CcsDeal))
				continue;

			CcsDeal ccs = CcsDeal.class.cast(deal);

			// getDealPrice is called before afterUpdate, and any deal with an empty portfolio id
			// is then left out.
			queryModel.getDealPrice(ccs);
			queryModel.afterUpdate(ccs);
			if (!ccs.getPortfolioId().isEmpty())
				listCcsDeal.add(ccs);
		}
		return listCcsDeal;
	}
	@Override
	protected void updateDirty(List<Deal> listDeal) {

		synchronized (list.getList()) {
			// updatePart merges these deals into the existing list while holding its lock.
			list.updatePart(updateDeal(listDeal));
		}
		changed();
	}
	
	protected String getPortfolioNameById(String portfolioId) throws MException {
		if(!portFolioMap.containsKey(portfolioId)) {
			// Each portfolio the API returns is cached under its own id; if the id is not found,
			// the method returns "".
			portfolioApi.getPortfoliosByIds(Arrays.asList(portfolioId)).forEach(item->portFolioMap.put(item.getPortfolio().getPortfolioId(), item.getPortfolio()));
		}
			
		return portFolioMap.containsKey(portfolioId) ? portFolioMap.get(portfolioId).getPortfolioName() : "";
	}
	
	@Override
	protected boolean careReport(PMessage.ExecutionReport report) {

		if (StringUtils.isEmpty(report.getSubAccntId()))
			return false;

		if (!report.hasExecution())
			return false;

		String market = report.getInstrument().getMarket();
		// Reports outside SHSC and SZSC are rejected. Those that remain must also map, through
		// MarketUtils, to this.marketGroup, which init sets with setMarketGrp("CCS").
		if (!"SHSC".equals(market) && !"SZSC".equals(market))
			return false;
		
		String marketGroup = MarketUtils.getMarketGroup(market);
		if (!marketGroup.equals(this.marketGroup)) {

			return false;
		}
		return true;
	}

}
