/*
 * Keeps one RateMng per margin fund account of the model's market group ("CCS" by default) and
 * publishes their latest rate results as an observable list. query hands fullQuery to a scheduler
 * that init sets to a 3-second interval. Each run asks the RateMng of each margin fund account for
 * a result and wraps every non-null result in an ObSofp. It then replaces the list contents in one
 * update, followed by a change notification.
 */
package cms.tmx.query.margin.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.query.ObSofp;
import cms.tmx.http.query.Sofp;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.margin.mng.RateMng;

import java.util.ArrayList;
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
public class RateModel extends MxModel {
    private static final Logger logger = LogManager.getLogger(RateModel.class);

    private String marketGroup;
    /**
     * Filled by getQuery; nothing here removes entries, so a cached RateMng lives as long as the
     * model.
     */
    private Map<FundAccount, RateMng> mapQuery = new ConcurrentHashMap<>();
    @Inject
    private IFundAccountService faccService;
    @Inject
    private MObjFactory of;

    private MxList<ObSofp> list = new MxList<>();

    @Inject
    private MScheduler sdFullQuery;
    @Inject
    private MScheduler sdSpecQuery;

    private static final int FULL_QUERY_INTERVAL = 3000;// 3s
    private static final int SPEC_QUERY_INTERVAL = 1000;// 1s

    @PostConstruct
    public void init() {
        this.marketGroup = "CCS";
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
    }

    /**
     * Synchronized along with the map check, so concurrent callers get the same RateMng for a fund
     * instead of each creating one. Returns null for a null fund or for one whose market group
     * differs from getMarketGrp(). The fund's group must be non-null, since equals is called on
     * it.
     */
    public synchronized RateMng getQuery(FundAccount fund) {
        if (fund == null) {
            return null;
        }
        if (!fund.getMarketGrp().equals(getMarketGrp())) {
            return null;
        }
        if (mapQuery.containsKey(fund)) {
            return mapQuery.get(fund);
        } else {
            // New managers come from the object factory and are bound to the fund before being
            // cached.
            RateMng query = of.create(RateMng.class);
            query.setFund(fund);
            mapQuery.put(fund, query);
            return query;
        }
    }

    public void query() {
        sdFullQuery.schedule(e -> {
            try {
                fullQuery();
            } catch (Exception | MException ex) {
                logger.error("rate query failed", ex);
            }
        });
    }

    private void fullQuery() throws MException {
        List<FundAccount> fundList = faccService.getMarginFundAccountList();
        List<Sofp> listQuery = new ArrayList<>();
        List<ObSofp> listOb = new ArrayList<>();

        for (FundAccount fund : fundList) {
            // getQuery returns null for a fund from another market group; such a fund is skipped.
            RateMng rateMng = this.getQuery(fund);
            if (rateMng == null) {
                continue;
            }
            Sofp setQuery = null;
            try {
                setQuery = rateMng.query();
            } catch (MException e) {
                logger.error("query fund account rate failed: ", e);
            }

            if (setQuery == null) {
                continue;
            }
            listQuery.add(setQuery);
        }
        for (Sofp each : listQuery) {
            ObSofp o = new ObSofp();
            o.update(each);
            listOb.add(o);
        }
        // Applied after all funds are queried, so the list changes once per run rather than once
        // per fund.
        update(listOb);
    }

    private synchronized void update(List<ObSofp> listSofp) {
        list.update(listSofp);
        changed();
    }

    public ObservableList<ObSofp> getList() {
        return list.getList();
    }

    public String getMarketGrp() {
        return this.marketGroup;
    }

    /**
     * After a change, funds of the old group get null from getQuery, though their cached managers
     * stay in the map.
     */
    public void setMarketGrp(String marketGrp) {
        this.marketGroup = marketGrp;
    }

}
