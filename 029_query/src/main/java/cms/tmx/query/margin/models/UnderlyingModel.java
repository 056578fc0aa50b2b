/*
 * Holds the underlying securities fetched from the statement API, plus a map from each entry's
 * unique key to the entry for code-plus-market lookups. query is synchronous and must run before
 * lookups find anything; until then isUnderlying returns false and getUnderlying returns null.
 */
package cms.tmx.query.margin.models;

import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.http.query.margin.UnderlyingSecurityQuery;
import cms.tmx.http.statement.api.UnderlyingSecurityApi;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class UnderlyingModel extends MxModel {
    @Inject
    private UnderlyingSecurityApi underlyingApi;
    @Inject
    private ExecutorService exe;
    @Inject
    private MEventService es;

    private MxList<UnderlyingSecurityQuery> underlyingList = new MxList<>();

    private Map<String/* unique */, UnderlyingSecurityQuery> mapUnderlying = new ConcurrentHashMap<>();

    @PostConstruct
    private void init() {

    }

    /**
     * Runs on the caller's thread. An API failure propagates before the list is cleared, so the
     * old data stays.
     */
    public synchronized void query() throws MException {
        List<UnderlyingSecurityQuery> underlyingSecurityList = underlyingApi.getUnderlyingSecurityList("");
        underlyingList.clear();
        mapUnderlying.clear();
        underlyingList.addAll(underlyingSecurityList);
        // The map is rebuilt from the new list; Collectors.toMap throws IllegalStateException if
        // two entries share the same unique key.
        mapUnderlying = underlyingList.getList().stream()
                .collect(Collectors.toMap(UnderlyingSecurityQuery::unique, u -> u));
        changed();
    }

    public List<UnderlyingSecurityQuery> getList() {
        return underlyingList.getList();
    }

    /**
     * @param codeMarket 证券代码 + 交易所
     */
    public Boolean isUnderlying(String codeMarket) {
        // An empty map, whether before the first query or after an empty result, answers false
        // without a lookup.
        if (mapUnderlying.isEmpty()) {
            return false;
        }
        return mapUnderlying.containsKey(codeMarket);
    }

    /**
     * @param codeMarket 证券代码 + 交易所
     */
    public UnderlyingSecurityQuery getUnderlying(String codeMarket) {
        if (mapUnderlying.isEmpty()) {
            return null;
        }
        return mapUnderlying.get(codeMarket);
    }
}
