/*
 * Keeps the underlying securities of all margin fund accounts in a list for display and in a map
 * keyed by each entry's unique value. query runs one full refresh, guarded by the working flag. It
 * collects the fund accounts' parent ids, fetches the securities with one UnderlyingSecurityMng
 * call, and replaces list and map before calling changed.
 */
package cms.tmx.query.margin.models.xt;

import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.http.query.marginxt.XtUnderlyingSecurity;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.margin.mng.xt.UnderlyingSecurityMng;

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
public class UnderlyingModel extends MxModel {

    @Inject
    private IFundAccountService faccService;

    @Inject
    private MScheduler sdFullQuery;

    @Inject
    private MScheduler sdSpecQuery;

    @Inject
    private UnderlyingSecurityMng api;
    
    private static final int FULL_QUERY_INTERVAL = 5 * 1000;

    private static final int SPEC_QUERY_INTERVAL = 1 * 1000;

    private MxList<XtUnderlyingSecurity> list = new MxList<XtUnderlyingSecurity>();

    private Map<String, XtUnderlyingSecurity> mapUnderlying = new ConcurrentHashMap<>();

    private volatile boolean working = false;

    @PostConstruct
    public void init() {
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
    }

    public void query() {
        // A call made while a refresh is running returns at once; finally resets the flag even on
        // failure.
        if (working) {
            return;
        }
        try {
            working = true;
            fullQuery();
        }
        catch (Exception | MException e) {
            logger.error("讯投融资融券标的券 underlying query failed: ", e);
        }
        finally {
            working = false;
        }
    }

    private void fullQuery() throws MException {
        List<String> fundList = faccService.getMarginFundAccountList().stream().map(item -> item.getParentId()).collect(Collectors.toList());
        List<XtUnderlyingSecurity> list = api.queryList(fundList);
        update(list);
    }

    private void update(List<XtUnderlyingSecurity> listQuery) {
        list.setAll(listQuery);
        // Two entries with the same unique key make toMap throw. query logs it; the list already
        // holds the new entries, while the old map stays and changed is not called.
        mapUnderlying = list.getList().stream().collect(Collectors.toMap(XtUnderlyingSecurity::unique, u -> u));
        changed();
    }

    public List<XtUnderlyingSecurity> getList() {
        return list.getList();
    }

    public Boolean isUnderlying(String codeMarket) {
        // Lookups take the key form of XtUnderlyingSecurity.unique; before the first successful
        // refresh every code gives false or null.
        if (mapUnderlying.isEmpty()) {
            return false;
        }
        return mapUnderlying.containsKey(codeMarket);
    }

    public XtUnderlyingSecurity getUnderlying(String codeMarket) {
        if (mapUnderlying.isEmpty()) {
            return null;
        }
        return mapUnderlying.get(codeMarket);
    }
}
