/*
 * Keeps the pledge securities of all margin fund accounts in a list for display and in a map for
 * lookups by unique key. query runs one full refresh: it takes the parent ids of the margin fund
 * accounts and fetches their pledge securities with one PledgeSecurityMng call. It then turns each
 * market id into a market name, replaces the list and map, and calls changed. getQuery separately
 * hands out one PledgeSecurityMng per CCS fund account.
 */
package cms.tmx.query.margin.models.xt;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.query.marginxt.XtPledgeSecurity;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.margin.mng.xt.PledgeSecurityMng;
import cms.tmx.utils.MarketUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PledgeModel extends MxModel {

    @Inject
    private MScheduler sdFullQuery;

    @Inject
    private MObjFactory of;

    @Inject
    private IFundAccountService faccService;

    private Map<FundAccount, PledgeSecurityMng> mapQuery = new ConcurrentHashMap<>();
    
    private Map<String, XtPledgeSecurity> mapPledge = new ConcurrentHashMap<>();

    private MxList<XtPledgeSecurity> mxList = new MxList<>();

    private static final int FULL_QUERY_INTERVAL = 3 * 1000;

    private volatile boolean working = false;
    
    @Inject
    private PledgeSecurityMng api;

    @PostConstruct
    public void init() {
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
    }

    /**
     * Returns null for a null account or one outside the CCS group. Otherwise a PledgeSecurityMng
     * is created on first use and the same one is returned afterwards; synchronized so two callers
     * cannot both create one for an account.
     */
    public synchronized PledgeSecurityMng getQuery(FundAccount fund) {
        if (fund == null) {
            return null;
        }
        if (!fund.getMarketGrp().equals("CCS")) {
            return null;
        }
        if (mapQuery.containsKey(fund)) {
            return mapQuery.get(fund);
        }
        PledgeSecurityMng query = of.create(PledgeSecurityMng.class);
        query.setFund(fund);
        mapQuery.put(fund, query);
        return query;
    }

    public void query() {
        // The working flag drops a call made while a refresh is still running instead of queueing
        // it; finally clears it even when the refresh fails.
        if (working) {
            return;
        }
        try {
            working = true;
            fullQuery();
        }
        catch (Exception | MException e) {
            logger.error("讯投融资融券担保品 pledge query failed", e);
        }
        finally {
            working = false;
        }
    }
    
    private void fullQuery() throws MException {
        List<String> fundList = faccService.getMarginFundAccountList().stream().map(item -> item.getParentId()).collect(Collectors.toList());
        List<XtPledgeSecurity> list = api.query(fundList);
        update(list);
    }

    private void update(List<XtPledgeSecurity> listQuery) {
        for (XtPledgeSecurity pledgeSecurityQuery : listQuery) {
            pledgeSecurityQuery.setMarket(MarketUtils.getMarketNameById(pledgeSecurityQuery.getMarket()));
        }
        mxList.setAll(listQuery);
        // Two entries with the same unique key make toMap throw. query logs that; the list keeps
        // the new entries, while the map keeps its previous contents and changed is not called.
        mapPledge = mxList.getList().stream().collect(Collectors.toMap(XtPledgeSecurity::unique, u -> u));
        changed();
    }
    
    public List<XtPledgeSecurity> getList() {
        return mxList.getList();
    }
    
    public Boolean isPledgeSecurity(String codeMarket) {
        // Both lookups expect the key form produced by XtPledgeSecurity.unique and find nothing
        // before the first successful refresh.
        if (mapPledge.isEmpty()) {
            return false;
        }
        return mapPledge.containsKey(codeMarket);
    }
    
    public XtPledgeSecurity getPledgeSecurity(String codeMarket) {
        if (mapPledge.isEmpty()) {
            return null;
        }
        return mapPledge.get(codeMarket);
    }
}
