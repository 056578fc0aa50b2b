/*
 * Gathers interest rate records for margin fund accounts and exposes them as an observable list.
 * query schedules fullQuery on the full-query scheduler. fullQuery asks a RateMng for each fund
 * account in the model's market group and wraps every returned XtSofp in an ObSofp. It then hands
 * the batch to update, which refreshes the list and calls changed. getQuery creates each RateMng
 * once per account and reuses it on later runs.
 */
package cms.tmx.query.margin.models.xt;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.query.ObSofp;
import cms.tmx.http.query.marginxt.XtSofp;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.margin.mng.xt.RateMng;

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
public class RateModel extends MxModel {

    private static final Logger logger = LogManager.getLogger(RateModel.class);

    private String marketGroup;

    private Map<FundAccount, RateMng> mapQuery = new ConcurrentHashMap<>();

    @Inject
    private IFundAccountService faccService;

    @Inject
    private MObjFactory of;

    private MxList<ObSofp> list = new MxList<ObSofp>();

    @Inject
    private MScheduler sdFullQuery;

    @Inject
    private MScheduler sdSpecQuery;

    private static final int FULL_QUERY_INTERVAL = 3 * 1000;

    private static final int SPEC_QUERY_INTERVAL = 1 * 1000;

    @PostConstruct
    public void init() {
        // The group defaults to CCS; setMarketGrp changes which accounts getQuery serves, while
        // managers already cached for other accounts stay in mapQuery.
        this.marketGroup = "CCS";
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
    }

    /**
     * Null for a null account or one whose market group differs from getMarketGrp; otherwise one
     * cached RateMng per account, created under the lock so it is made only once.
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
        }
        RateMng query = of.create(RateMng.class);
        query.setFund(fund);
        mapQuery.put(fund, query);
        return query;
    }

    public void query() {
        // The refresh is handed to sdFullQuery as a task; any failure inside it is logged and does
        // not leave the task.
        sdFullQuery.schedule(event -> {
            try {
                fullQuery();
            }
            catch (Exception | MException e) {
                logger.error("rate query failed", e);
            }
        });
    }

    private void fullQuery() throws MException {
        List<FundAccount> fundList = faccService.getMarginFundAccountList();
        List<XtSofp> listQuery = new ArrayList<>();
        List<ObSofp> listOb = new ArrayList<ObSofp>();
        for (FundAccount fund : fundList) {
            // getQuery gives null for accounts outside the market group; they are skipped.
            RateMng rateMng = getQuery(fund);
            if (rateMng == null) {
                continue;
            }
            Set<XtSofp> setQuery = null;
            // A failing account is logged with its cash account id and skipped, so one bad account
            // does not stop the rest; a null result is skipped too.
            try {
                setQuery = rateMng.query();
            }
            catch (MException e) {
                logger.error(new StringBuilder().append("讯投年利率查询query fund account rate failed: ").append(fund).append(fund.getNewCashAccntId()).toString(), e);
            }
            if (setQuery == null) {
                continue;
            }
            // Sets from different accounts are concatenated, so equal records from two accounts
            // both appear.
            listQuery.addAll(setQuery);
        }
        for (XtSofp each : listQuery) {
            ObSofp o = new ObSofp();
            o.update(each);
            listOb.add(o);
        }
        update(listOb);
    }

    /**
     * Synchronized so two refreshes cannot update the list at the same time.
     */
    private synchronized void update(List<ObSofp> listSofp) {
        list.update(listSofp);
        changed();
    }

    public ObservableList<ObSofp> getList() {
        return list.getList();
    }


    public String getMarketGrp() {
        return marketGroup;
    }

    public void setMarketGrp(String marketGrp) {
        this.marketGroup = marketGrp;
    }
}
