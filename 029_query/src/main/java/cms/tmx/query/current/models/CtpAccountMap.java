/*
 * Builds lookup tables for futures CTP accounts from the securities-account service. Only fund
 * accounts in the FUTURES group that are CtpFundAccount instances and not external assets are
 * kept. A login event runs initAccount, which fills maps of fund accounts by invest id and
 * securities accounts by a combined id, then notifies listeners. Other getters fill their own
 * caches on first use when empty, keyed by external ids, and the getCtp… helpers fall back to the
 * id passed in or an empty string when nothing matches.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.ISecAccountService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class CtpAccountMap extends MxModel {

    @Inject
    ISecAccountService secAccService;

    @Inject
    private MEventService es;

    /**
     * Holds every kept fund account with its securities accounts. It is filled by getAccountMap on
     * the first call that finds it empty.
     */
    private Map<CtpFundAccount, List<SecAccount>> futureMapAccount = FxUtils.newMap();
    /**
     * Keyed by invest id and filled only by initAccount, so it stays empty until the login event
     * has been handled.
     */
    private Map<String, CtpFundAccount> mapFundAcc = new HashMap<>();
    /**
     * Keyed by the investor securities id followed by the investor id, for example "S1" + "I1"
     * gives "S1I1". getSecAcc must be given that combined string.
     */
    private Map<String, SecAccount> mapSecAcc = new HashMap<>();

    /**
     * Keyed by external fund account id. It is filled lazily by getCtpAccountMap and is separate
     * from futureMapAccount.
     */
    private Map<String, CtpFundAccount> ctpAccountMap = FxUtils.newMap();
    private Map<String, SecAccount> ctpSecAccountMap = FxUtils.newMap();

    /**
     * The same handler instance is kept so that close() can unsubscribe exactly what init()
     * subscribed.
     */
    private MEventHandler handler = event -> initAccount(event);

    @PostConstruct
    public void init() {
        es.subscribe(MxTopic.STAGE_AFTER_LOGIN, handler);
    }

    @PreDestroy
    private void close() {
        es.unSubscribe(MxTopic.STAGE_AFTER_LOGIN, handler);
    }

    private void initAccount(MEvent event) {
        try {
            Map<CtpFundAccount, List<SecAccount>> mapAcc = getAccountMap();
            for (CtpFundAccount fund : mapAcc.keySet()) {
                // A fund account with a null or empty securities list is not indexed.
                if (mapAcc.get(fund) == null || mapAcc.get(fund).size() == 0) {
                    continue;
                }
                // The maps are never cleared, so a second login event adds to or overwrites
                // earlier entries instead of replacing the whole set.
                mapFundAcc.put(fund.getInvestId(), fund);
                for (SecAccount sec : mapAcc.get(fund)) {
                    mapSecAcc.put(sec.getInverstorSecId() + sec.getInverstorId(), sec);
                }
            }
            logger.debug("CtpAccountMap changed!" + mapFundAcc.size());
            // Notifies model listeners only when the whole pass succeeded. On an MException from
            // getAccountMap the maps keep what they had, and the error is logged.
            changed();
        } catch (MException e) {
            logger.error(e, e);
        }
    }

    public synchronized Map<CtpFundAccount, List<SecAccount>> getAccountMap() throws MException {
        // The service is queried only when the cache is empty. If it has no matching accounts,
        // every later call queries again. Synchronized so concurrent callers do not fill the map
        // twice.
        if (futureMapAccount.isEmpty()) {
            //查询所有资金账号
            Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getSecAccountMap();
            mapAccount.keySet().forEach(account -> {
                if (account.getMarketGrp().equals("FUTURES") && account instanceof CtpFundAccount
                        && !account.isExternalAsset()) {
                    CtpFundAccount ctpAccount = CtpFundAccount.class.cast(account);
                    futureMapAccount.put(ctpAccount, mapAccount.get(account));
                }
            });
        }
        return futureMapAccount;
    }

    /**
     * Takes an invest id, not an external id, and returns null before initAccount has run.
     */
    public CtpFundAccount getFundAcc(String fundAccId) {
        return mapFundAcc.get(fundAccId);
    }

    public SecAccount getSecAcc(String secAccId) {
        return mapSecAcc.get(secAccId);
    }

    /**
     * Returns a fresh list of the invest ids indexed by initAccount. It is empty before the login
     * event.
     */
    public List<String> getFundAccList() {
        List<String> list = new ArrayList<>();
        mapFundAcc.keySet().forEach(each -> list.add(each));
        return list;
    }

    public List<String> getExtAccList() throws MException {
        List<String> list = new ArrayList<>();
        getAccountMap().keySet().forEach(each -> list.add(each.getExtAccntId()));
        return list;
    }

    /**
     * The id must be an invest id known to initAccount. The fund found is then used to fetch its
     * securities list from getAccountMap.
     */
    public List<String> getSecAccList(String fundAccId) throws MException {
        List<String> list = new ArrayList<>();
        CtpFundAccount account = getFundAcc(fundAccId);
        for (SecAccount sec : getAccountMap().get(account)) {
            list.add(sec.getInverstorSecId());
        }
        return list;
    }

    /**
     * ctp资金账号map，以一级外部资金账号id为键
     *
     * @return
     */
    public synchronized Map<String, CtpFundAccount> getCtpAccountMap() {
        // Built on the first call that finds the map empty. On an MException the error is logged
        // and an empty map is returned, so the next call tries again.
        if (ctpAccountMap.isEmpty()) {
            try {
                //查询所有资金账号
                Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getSecAccountMap();
                mapAccount.keySet().forEach(account -> {
                    if (account.getMarketGrp().equals("FUTURES") && account instanceof CtpFundAccount
                            && !account.isExternalAsset()) {
                        CtpFundAccount ccsAccount = CtpFundAccount.class.cast(account);
                        ctpAccountMap.put(ccsAccount.getExtAccntId(), ccsAccount);
                    }
                });
            } catch (MException e) {
                logger.error("获取一级资金账号map失败", e);
            }
        }
        return ctpAccountMap;
    }

    public synchronized Map<String, SecAccount> getCtpSecAccountMap() {
        if (ctpSecAccountMap.isEmpty()) {
            try {
                //查询所有资金账号
                Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getSecAccountMap();
                mapAccount.keySet().forEach(account -> {
                    if (account.getMarketGrp().equals("FUTURES") && account instanceof CtpFundAccount
                            && !account.isExternalAsset()) {
                        // The securities accounts of every kept fund go into one map keyed by
                        // external securities account id. When two ids are the same, the later one
                        // wins.
                        List<SecAccount> secList = mapAccount.get(account);
                        secList.forEach(sec -> {
                            ctpSecAccountMap.put(sec.getExtSecAccntId(), sec);
                        });
                    }
                });
            } catch (MException e) {
                logger.error("获取一级证券账号map失败", e);
            }
        }
        return ctpSecAccountMap;
    }

    /**
     * 根据一级资金账号id获取ctp对应的二级investId，取不到时返回原id
     */
    public String getCtpInvestId(String extAccntId) {
        CtpFundAccount account = getCtpAccountMap().get(extAccntId);
        // Falls back to the external id itself when no account matches or its invest id is empty.
        if (account != null && !account.getInvestId().isEmpty()) {
            return account.getInvestId();
        }
        return extAccntId;
    }

    /**
     * 根据一级外部资金账号id获取ctp资金账号
     *
     * @param extAccntId
     * @return
     */
    public CtpFundAccount getCtpAccountByExtAccntId(String extAccntId) {
        return getCtpAccountMap().get(extAccntId);
    }

    public String getCtpBrokerId(String extAccntId) {
        // An empty string is returned when no account matches. It is also returned when the invest
        // id is empty, even if a broker id is set.
        CtpFundAccount account = getCtpAccountMap().get(extAccntId);
        if (account != null && !account.getInvestId().isEmpty()) {
            return account.getBrokerId();
        }
        return "";
    }

    public String getCtpInverstorSecId(String extSecAccntId) {
        // Falls back to the external securities id when no account matches or its investor
        // securities id is empty.
        SecAccount account = getCtpSecAccountMap().get(extSecAccntId);
        if (account != null && !account.getInverstorSecId().isEmpty()) {
            return account.getInverstorSecId();
        }
        return extSecAccntId;
    }
}
