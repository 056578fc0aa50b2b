/*
 * Loads the rights-issue quotas for all known accounts and indexes them for the UI. query fetches
 * one page for every external account id. Each record is enriched with a unit, investor ids and
 * symbol fields. Each record is then indexed by security, market, account and security account,
 * and grouped into one RationedStock per security. The model is a singleton, so the lists and maps
 * are shared by every injecting class.
 */
package cms.tmx.stock.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.RationedStock;
import cms.tmx.http.accnt.RightsIssuesApi;
import cms.tmx.http.accnt.RightsIssuesReq;
import cms.tmx.http.accnt.RightsIssuesResp;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.data.RightsIssues;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.utils.FundAccName;
import cms.tmx.query.utils.QueryModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class RightsIssueModel extends MxModel {
    @Inject
    private IFundAccountService fundService;
    @Inject
    private RightsIssuesApi api;
    @Inject
    private FundAccName fundName;
    @Inject
    protected MEventService es;
    @Inject
    protected CcsAccountMap ccsAccountMap;
    @Inject
    protected QueryModel queryModel;

    /**
     * list holds the raw records from the latest query; mxlist holds the account ids sent with it.
     */
    List<RightsIssues> list = new ArrayList<>();
    List<String> mxlist = new ArrayList<>();
    MxList<RightsIssues> mxOnelist = new MxList<>();
    /**
     * Keyed as securityId + market + accntId + secAccntId; query never clears it, so entries from
     * earlier queries stay until a new record with the same key replaces them.
     */
    private Map<String, RightsIssues> mapIssues = new HashMap<>();

    /**
     * Keyed as securityType + market + securityId; like mapIssues it is not cleared between
     * queries.
     */
    public Map<String, RationedStock> mapRef = new HashMap<>();
    private List<RationedStock> listRStock = new LinkedList<>();

    @PostConstruct
    public void init() {
        es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> {
            onPush(event);
        });
    }

    private void onPush(MEvent event) {
    }

    public void query() throws MException {
        // These three are emptied so that each query replaces, rather than appends to, the earlier
        // results.
        mxlist.clear();
        list.clear();
        listRStock.clear();

        mxlist.addAll(ccsAccountMap.getExtAccList());
        RightsIssuesReq req = new RightsIssuesReq();
        req.setAccntId(mxlist);
        req.setOffset(0);
        // One request covers offset 0 with a limit of 500; no further pages are requested.
        req.setLimit(500);
        RightsIssuesResp rIssueResp = api.getRightsIssues(req);
        Map<String, RationedStock> map = new HashMap<>();

        list.addAll(rIssueResp.getData());
        list.forEach(rIssues -> {
            beforeChange(rIssues);
            Instrument inst = rIssues.getInstrument();
            mapIssues.put(inst.getSecurityId() + inst.getMarket() + rIssues.getAccntId() + rIssues.getSecAccntId(),
                rIssues);

            // Within one query, records are grouped by security id alone, so each security id
            // yields one RationedStock listing every account that holds a quota for it.
            RationedStock rStock = map.get(inst.getSecurityId());
            if (rStock == null) {
                rStock = new RationedStock();
                rStock.update(rIssues);
                listRStock.add(rStock);
                mapRef.put(inst.getSecurityType() + inst.getMarket() + inst.getSecurityId(), rStock);
                map.put(inst.getSecurityId(), rStock);
            }
            rStock.addAccntId(rIssues.getAccntId());
            rIssues.update(rIssues);
            rIssues.update();
        });

        // The displayed list is refreshed only after every record has been enriched and indexed.
        mxOnelist.update(list);

        changed();
        System.out.println();
    }

    /**
     * 额度查询处理
     */
    public void beforeChange(RightsIssues data) {
        // The unit depends on security type and market, as chosen by getUnit.
        data.setUnit(getUnit(data.getInstrument().getSecurityType(), data.getInstrument().getMarket()));

        // Both the account id and the security account id are mapped through the same query-model
        // lookup before display.
        String investId = queryModel.getInverstorSecId(data.getAccntId());
        data.setAccnt(investId);
        data.setSecAccnt(queryModel.getInverstorSecId(data.getSecAccntId()));
        data.setSymbol(data.getInstrument().getSymbol());
        data.setSecurityId(data.getInstrument().getSecurityId());
        data.setPriceUpperLimit(data.getPriceUpperLimit());
        data.setSubscriptionPrice(data.getSubscriptionPrice());
    }

    /**
     * The key must be built in the same order as in query; for example code 600000, market XSHG,
     * account A and security account S give 600000XSHGAS.
     */
    public RightsIssues getRIssues(String code, String market, String accntId, String secAccntId) {
        return mapIssues.get(code + market + accntId + secAccntId);
    }

    /**
     * STOCK and OIS give 股 in any market. BOND, STD_BOND, REPO and PLEDGE give 手 on XSHG and 张 on
     * XSHE. FUND gives 份, and anything else gives an empty string, so BOND on an unlisted market
     * also ends up empty.
     */
    public static String getUnit(String secType, String market) {
        if ("STOCK".equals(secType) || "OIS".equals(secType))
            return "股";
        if ("BOND".equals(secType) && "XSHG".equals(market))
            return "手";
        if ("STD_BOND".equals(secType) && "XSHG".equals(market))
            return "手";
        if ("REPO".equals(secType) && "XSHG".equals(market))
            return "手";
        if ("PLEDGE".equals(secType) && "XSHG".equals(market))
            return "手";
        if ("BOND".equals(secType) && "XSHE".equals(market))
            return "张";
        if ("STD_BOND".equals(secType) && "XSHE".equals(market))
            return "张";
        if ("REPO".equals(secType) && "XSHE".equals(market))
            return "张";
        if ("PLEDGE".equals(secType) && "XSHE".equals(market))
            return "张";
        if ("FUND".equals(secType))
            return "份";
        return "";
    }

    public List<RightsIssues> getList() {
        return list;
    }

    public void setList(List<RightsIssues> list) {
        this.list = list;
    }

    public List<String> getMxlist() {
        return mxlist;
    }

    public void setMxlist(List<String> mxlist) {
        this.mxlist = mxlist;
    }

    public List<RationedStock> getListRStock() {
        return listRStock;
    }

    public MxList<RightsIssues> getMxOnelist() {
        return mxOnelist;
    }

    public void setMxOnelist(MxList<RightsIssues> mxOnelist) {
        this.mxOnelist = mxOnelist;
    }
}
