/*
 * Refreshes OTC position data for every portfolio that owns a fund account, using two scheduled
 * service calls. A summary query feeds listSum, and a detail query feeds listDetail and
 * balanceMap. Both build their request from the distinct portfolio ids and differ only in query
 * type. Each converts yields to percentages, replaces its list through MxListDirty.update and then
 * calls changed(). getBalance lets other code read a detail balance by portfolio id and security
 * id.
 */
package cms.tmx.query.otc.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.http.api.core.ObPosDetailItem;
import cms.tmx.http.api.core.PosDetailItem;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.api.datahub.GetPosDetailReq;
import cms.tmx.http.api.datahub.QueryType;
import cms.tmx.javafx.MxListDirty;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.query.otc.api.OtcFundPositionApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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

@Creatable
@Singleton
public class OtcFundPositionModel extends MxModel {
	private static final Logger logger = LogManager.getLogger(OtcFundPositionModel.class);

	@Inject
	protected MObjFactory of;

	@Inject
	protected MScheduler sdFullQuery;

	@Inject
	private OtcPortfolioAccountModel otcAccountModel;

	@Inject
	private IPortfolioApi portFolioApi;

	@Inject
	private IBaseApi iba;

	private Map<String, PPortfolio.Portfolio> portFolioMap = new HashMap<>();

	protected static final int FULL_QUERY_INTERVAL = 3 * 1000;

	/**
	 * Summary and detail rows are kept apart, and each query replaces only its own list.
	 */
	protected MxListDirty<ObPosDetailItem> listDetail = new MxListDirty<>();
	protected MxListDirty<ObPosDetailItem> listSum = new MxListDirty<>();

	/**
	 * Maps a "portfolioId,secId" key to its balance, written by each detail query. Keys are
	 * overwritten by later queries but never removed.
	 */
	private Map<String, Double> balanceMap = new HashMap<>();

	@PostConstruct
	public void init() {
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
	}

	/**
	 * Each scheduled run does the summary first and the detail second. An error in the summary
	 * skips the detail for that run and is only logged.
	 */
	public void query() {
		sdFullQuery.schedule((event) -> {
			try {
				fullQuerySum();
				fullQueryDetail();
			} catch (Exception | MException e) {
				logger.error("full query position failed", e);
			}
		});
	}

	private void fullQueryDetail() throws MException {
		ObservableList<CcsSubFundAccount> fundList = FxUtils.newList();
		fundList.addAll(otcAccountModel.getFundAccounts());
		List<ObPosDetailItem> listOb = new ArrayList<>();
		// A HashSet drops duplicate portfolio ids when several fund accounts share one portfolio.
		// The request then lists each id once, in no fixed order.
		Set<String> fundIdSet = new HashSet<>();
		for (CcsSubFundAccount fund : fundList) {
			fundIdSet.add(fund.getPortfolioId());
		}

		List<PosDetailItem> listSrc = new ArrayList<>();
		GetPosDetailReq req = of.create(GetPosDetailReq.class);
		req.setQueryType(QueryType.QUERY_TYPE_DETAIL);
		req.setPortfolioIds(new ArrayList<>(fundIdSet));

		OtcFundPositionApi service = of.create(OtcFundPositionApi.class);
		listSrc.addAll(service.getPositionDetail(req));
		listSrc.forEach(each -> {
			if (each.getInstrument().getSecuritySubType() != null) {
				each.setSecSubType(SecSubType.get(each.getInstrument().getSecuritySubType()));
			}
			// Turns a fraction into a percent with two decimals: 0.012345 × 10000 = 123.45, which
			// rounds to 123, and dividing by 100 gives 1.23.
			each.setYield(Math.round(each.getYield() * 10000.0) / 100.0);
			ObPosDetailItem pos = new ObPosDetailItem();
			pos.update(each);
			// The key joins the portfolio id and the security id with a comma, which is the form
			// getBalance must be given.
			String key = String.join(",", pos.getPortfolioId(), pos.getInstrument().getSecId());
			balanceMap.put(key, pos.getBalance());
			listOb.add(pos);
		});
		updateDetail(listOb);
	}

	/**
	 * Returns null when no detail row with this key has been stored yet.
	 */
	public Double getBalance(String key) {
		return balanceMap.get(key);
	}

	private void fullQuerySum() throws MException {
		ObservableList<CcsSubFundAccount> fundList = FxUtils.newList();
		fundList.addAll(otcAccountModel.getFundAccounts());
		List<ObPosDetailItem> listOb = new ArrayList<>();
		Set<String> fundIdSet = new HashSet<>();
		for (CcsSubFundAccount fund : fundList) {
			fundIdSet.add(fund.getPortfolioId());
		}

		List<PosDetailItem> listSrc = new ArrayList<>();
		GetPosDetailReq req = of.create(GetPosDetailReq.class);
		req.setQueryType(QueryType.QUERY_TYPE_SUMMARY);
		req.setPortfolioIds(new ArrayList<>(fundIdSet));

		OtcFundPositionApi service = of.create(OtcFundPositionApi.class);

		listSrc.addAll(service.getPositionDetail(req));
		listSrc.forEach(each -> {
			if (each.getInstrument().getSecuritySubType() != null) {
				each.setSecSubType(SecSubType.get(each.getInstrument().getSecuritySubType()));
			}
			each.setYield(Math.round(each.getYield() * 10000.0) / 100.0);

			// Concentration is scaled the same way as yield, but only in summary rows.
			each.getObject().setConcentration(Math.round(each.getObject().getConcentration() * 10000.0) / 100.0);

			ObPosDetailItem pos = new ObPosDetailItem();
			pos.update(each);
			listOb.add(pos);
		});
		updateSum(listOb);
	}

	protected void updateDetail(List<ObPosDetailItem> listPos) {
		listDetail.update(listPos);
		changed();
	}

	protected void updateSum(List<ObPosDetailItem> listPos) {
		listSum.update(listPos);
		changed();
	}

	public ObservableList<ObPosDetailItem> getDetailList() {
		return listDetail.getList();
	}

	public ObservableList<ObPosDetailItem> getSumList() {
		return listSum.getList();
	}
}
