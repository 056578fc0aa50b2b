/*
 * Caches the pledge securities fetched from the statement API, with each entry's market id
 * replaced by its market name, and answers lookups keyed by security id plus market. query hands
 * fullQuery to a scheduler that init sets to a 5-second interval. Lookups build the map lazily
 * from the current list on the first call after each refresh.
 */
package cms.tmx.query.margin.models;

import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.http.query.margin.PledgeSecurityQuery;
import cms.tmx.http.statement.api.PledgeSecurityApi;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.utils.MarketUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PledgeModel extends MxModel {

    @Inject
    private static PledgeSecurityApi pledgeApi;
    @Inject
    protected MScheduler sdFullQuery;

    private static final int FULL_QUERY_INTERVAL = 5000;

    private MxList<PledgeSecurityQuery> pledgeList = new MxList<>();
    private Map<String/* unique */, PledgeSecurityQuery> mapPledge = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
    }

    public void query() {
        sdFullQuery.schedule(e -> {
            try {
                // The API call happens before anything is cleared, so a failed fetch leaves the
                // previous list in place.
                fullQuery();
            } catch (Exception | MException ex) {
                System.err.println("Pledge query failed");
                logger.error("Pledge query failed", ex);
            }
        });
    }

    public ObservableList<PledgeSecurityQuery> getList() {
        return pledgeList.getList();
    }

    private void getMapPledge() {
        // query only schedules the fetch, so on a first call the list is still empty here and the
        // map stays empty for this lookup.
        if (pledgeList.getList().isEmpty()) {
            this.query();
        }
        for (PledgeSecurityQuery pledgeSecurityQuery : pledgeList.getList()) {
            // The key is the security id followed by the market name set in fullQuery; for
            // example, id "A1" with market "M" gives "A1M".
            String codeMarket = pledgeSecurityQuery.getSecurityId() + pledgeSecurityQuery.getMarket();
            this.mapPledge.put(codeMarket, pledgeSecurityQuery);
        }
    }

    /**
     * @param codeMarket 证券代码 + 交易所
     */
    public Boolean isPledgeSecurity(String codeMarket) {
        if (mapPledge.isEmpty()) {
            getMapPledge();
        }
        return mapPledge.containsKey(codeMarket);
    }

    /**
     * @param codeMarket 证券代码 + 交易所
     */
    public PledgeSecurityQuery getPledgeSecurity(String codeMarket) {
        if (mapPledge.isEmpty()) {
            getMapPledge();
        }
        return mapPledge.get(codeMarket);
    }

    public void fullQuery() throws MException {
        List<PledgeSecurityQuery> pledges = pledgeApi.getPledgeList("");
        pledgeList.clear();
        // The map is cleared but not refilled here; the next lookup rebuilds it from the new list.
        mapPledge.clear();
        for (PledgeSecurityQuery pledgeSecurityQuery : pledges) {
            pledgeSecurityQuery.setMarket(MarketUtils.getMarketNameById(pledgeSecurityQuery.getMarket()));
        }
        pledgeList.addAll(pledges);
        changed();
    }
}
