/*
 * Builds and maintains a two-level JavaFX tree of fund accounts and their securities accounts,
 * used to split an order quantity among them and to show buy or sell capacity. create() registers
 * listeners on the position model, the fund service and the count and search properties, then
 * createTree fills root, accMxList and mapSecDisMxList, which is keyed by external fund-account
 * id. The filtering methods set each entry's show flag and re-filter the tree lists, and selection
 * changes recompute weights and can-buy figures. allocateCount clears old counts, picks a strategy
 * from countStg and pushes totals down the tree through doQuantityAllocate or doAllocateByMin.
 * Most filtering and allocation methods read the structures createTree builds, so create must run
 * first.
 */
package cms.tmx.trade.models;

import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.RepoRefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IPostService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.current.models.HkwolunPositionModel;
import cms.tmx.query.current.models.PositionModel;
import cms.tmx.trade.utils.CcsAccountDistTreeList;
import cms.tmx.utils.MathUtils;
import cms.tmx.utils.StringUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Injectable model holding the distribution tree and the order parameters (price, unit, percent,
 * money, strategies) that every quantity and can-buy calculation reads.
 */
@Creatable
public class CcsAccountDistributionModel extends MxModel {
    /**
     * Source of the fund-account to securities-account map that createTree copies.
     */
    @Inject protected CcsAccountMap accMng;
    @Inject protected IFundAccountService fundAccMng;
    @Inject protected IPostService postMng;
    /**
     * Position models supply can-sell figures; getPosModel picks between these two based on the
     * hkwolun flag.
     */
    @Inject protected CcsPositionModel posModel;
    @Inject protected HkwolunPositionModel hkPosModel;

    
    /**
     * Fund-account level list, bound to the children of root.
     */
    public MxTreeList<CcsAccountDistribution> accMxList;
    /**
     * One securities-account list per fund account, keyed by the fund account's external id; each
     * list is bound to that account's tree node.
     */
    public Map<String, MxTreeList<CcsAccountDistribution>> mapSecDisMxList;
    
    /**
     * Orders tree items by ascending can-sell, so doAllocateByMin fills the accounts with the
     * least to sell first.
     */
    protected class CanSellComparator implements Comparator<TreeItem<CcsAccountDistribution>> {

        @Override
        public int compare(TreeItem<CcsAccountDistribution> o1, TreeItem<CcsAccountDistribution> o2) {
            if (o1.getValue().getCanSell() == o2.getValue().getCanSell())
                return 0;
            else return o1.getValue().getCanSell() > o2.getValue().getCanSell() ? 1 : -1;
        }
        
    }
    /**
     * Tree root with a blank value. Its count is the total that calByCount splits across fund
     * accounts, and its selected flag starts from isSelected().
     */
    protected TreeItem<CcsAccountDistribution> root = new TreeItem<>(new CcsAccountDistribution());
    
    /**
     * Default lot size. Quantities are rounded down to a multiple of unit before being divided by
     * unitConvert.
     */
    private final int INIT_UNIT = 100;
    private BooleanProperty showCanBuy = new SimpleBooleanProperty(true);
    private LongProperty canBuy = new SimpleLongProperty();
    /**
     * Buy or sell side; toggling it reruns calCanBuy through the listener added in create.
     */
    protected BooleanProperty buy = new SimpleBooleanProperty(true);
    // 数量模式 1.数量 2.资产 3.可买 4.可卖 5.资金
    private StringProperty countStg = new SimpleStringProperty("");
    // 分配选择 1.均分 2.权重
    private StringProperty distStg = new SimpleStringProperty("");
    // 证券账号展示控制 1.有效证券账户 2.可交易证券账户
    private StringProperty accFilterStg = new SimpleStringProperty("");
    /**
     * Security code whose positions give can-sell figures. A leading "688" triggers the 200
     * minimum in doQuantityAllocate.
     */
    private StringProperty security = new SimpleStringProperty("");
    // 记录 资金
    private DoubleProperty money = new SimpleDoubleProperty();
    // 记录 价格
    private DoubleProperty price = new SimpleDoubleProperty();
    // 记录 资金%
    private DoubleProperty percent = new SimpleDoubleProperty();
    // 单位股
    private IntegerProperty unit = new SimpleIntegerProperty(INIT_UNIT);
    // 回购专用单位
    private IntegerProperty unitConvert = new SimpleIntegerProperty(1);
    
    /**
     * Result of the last getValidSecAcc call: false when the selected securities accounts sum to a
     * zero count.
     */
    private boolean countValid = true;
    
    /**
     * Copy of the account map taken in createTree; its keys decide which fund-account nodes exist.
     */
    protected Map<CcsFundAccount, List<SecAccount>> mapAccount;
    
    protected final int MAP_CAP = 100;
    
    /**
     * Number of securities-account nodes currently in the tree, as counted by
     * calEffectiveSecAccCount; its listener can clamp customSecAccCount.
     */
    protected IntegerProperty effectiveSecAccCount = new SimpleIntegerProperty();
    /**
     * User limit on how many securities accounts stay shown. filterCtmSec spends it across fund
     * accounts in map order.
     */
    protected IntegerProperty customSecAccCount = new SimpleIntegerProperty();
    
    /**
     * Substring that a securities account's investor id must contain to stay shown. An empty value
     * disables this filter.
     */
    protected StringProperty searchSec = new SimpleStringProperty("");
    
    private BooleanProperty selected = new SimpleBooleanProperty(false);
    private BooleanProperty repo = new SimpleBooleanProperty(false);
    
    private boolean hkwolun = false;
    private boolean hk = false;
    
    /**
     * Contract item whose market restricts the securities accounts shown. When it is null, every
     * account is shown.
     */
    protected RefItem refItem;
    
    /**
     * True when exactly one fund account is listed and every account list has at most one XSHG and
     * one XSHE entry; checkSingle then selects everything.
     */
    private BooleanProperty single = new SimpleBooleanProperty(false);
    /**
     * When false, allocateCount ignores countStg and always allocates by plain count.
     */
    private BooleanProperty normal = new SimpleBooleanProperty(true);
    
    /**
     * Preset counts read by createTree. Fund-level keys are external account ids; securities-level
     * keys are external securities-account id followed by the raw exchange code. A missing key
     * gives a count of 0.
     */
    protected Map<String, Long> mapQuantiy = new HashMap<>();
    /**
     * Preset weights with the same key scheme as mapQuantiy. A missing key gives weight 0 for a
     * fund account and 1 for a securities account.
     */
    protected Map<String, Integer> mapWeight = new HashMap<>();
    
    public void setRefItem(RefItem item) {
        this.refItem = item;
    }
    public RefItem getRefItem() {
        return refItem;
    }
    
    public TreeItem<CcsAccountDistribution> getRoot() {
        return root;
    }
    
    /**
     * Wires all listeners, starts the background position query and builds the tree. Calling it
     * twice would register the listeners again, so it is meant to run once per model.
     */
    public synchronized TreeItem<CcsAccountDistribution> create() throws MException {
        // 绑定
        getPosModel().changedProperty().addListener(new WeakInvalidationListener(lstPosition));
        // Wrapped in weak listeners; the strong references are the lstFund and lstPosition fields,
        // which keep the handlers alive only as long as this model is.
        fundAccMng.changedProperty().addListener(new WeakInvalidationListener(lstFund));
        // Runs asynchronously on the injected executor, so the first position data can arrive
        // after the tree is built; lstPosition then recomputes can-sell.
        queryPostition();
        // buy sell
        buy.addListener((InvalidationListener) ob -> {calCanBuy();});
        // 自定义证券账号数量绑定
        customSecAccCount.addListener(ob -> {onCtmSecAccCountChange();});
        // Keeps customSecAccCount no larger than the effective count, or equal to it under filter
        // strategy "1".
        effectiveSecAccCount.addListener(ob -> {onEfSecAccCountChange();});
        // 搜索证券账号改变
        searchSec.addListener((InvalidationListener) ob -> {onCtmSecAccCountChange();});
        
        // Builds the tree last, after the listeners exist, so the effectiveSecAccCount set during
        // the build already triggers onEfSecAccCountChange.
        createTree();
        return root;
    }
    
    /**
     * Fund changes refresh balances and can-buy through onFundChange.
     */
    protected InvalidationListener lstFund = ob -> {onFundChange();};
    /**
     * Position updates can come from a non-UI thread, so can-sell, filtering and can-buy are
     * recomputed on the FX application thread in this order: can-sell is recomputed first because
     * showSec hides zero-can-sell accounts when selling.
     */
    protected InvalidationListener lstPosition = ob -> {
        Platform.runLater(()->{
            calAccountCanSell();
            filterAcc();
            calCanBuy();
        });
    };
    
    /**
     * Rebuilds root's children from the account map. Each fund account becomes a node whose
     * children are its securities accounts, with weights and counts taken from mapWeight and
     * mapQuantiy.
     */
    protected void createTree() throws MException {
        root.getValue().setSelected(isSelected());
        List<CcsAccountDistribution> accList = new LinkedList<>();
        // Replaced on each build, so any earlier per-account lists are discarded.
        mapSecDisMxList = new ConcurrentHashMap<>(MAP_CAP);
        // accList is shared with the tree list; later update calls reread it and add the matching
        // tree children.
        accMxList = new CcsAccountDistTreeList(root, root.getChildren(), accList);
        
        // With no account map the tree stays empty, and the filter, count and single-account steps
        // below are skipped.
        if (getAccountMap() == null)
            return;
        // A HashMap copy, so the order of fund accounts follows hashing, not the source map.
        mapAccount = new HashMap<>(getAccountMap());
        Set<CcsFundAccount> accSet = new HashSet<>(mapAccount.keySet());
        for (FundAccount acc: accSet) {
            CcsFundAccount fundAcc = CcsFundAccount.class.cast(acc);
            CcsAccountDistribution accDst = new CcsAccountDistribution();
            accDst.setAcc(fundAcc);
            accDst.setSelected(isSelected());
            accDst.selectedProperty().addListener((InvalidationListener) ob -> {
                onAccSelectChange();
            });
            // Fund-level weight defaults to 0; calCount later overwrites it with the sum of its
            // selected securities-account weights.
            accDst.setWeight(mapWeight.get(fundAcc.getExtAccntId())==null ? 0 :
                mapWeight.get(fundAcc.getExtAccntId()));
            accDst.setCount(mapQuantiy.get(fundAcc.getExtAccntId()) == null ? 0 :
                mapQuantiy.get(fundAcc.getExtAccntId()));
            accDst.setAccntName(fundAcc.getAccountName());
            accList.add(accDst);
            // Adds this account's tree node now, so the securities-account list below can be
            // attached to the last child of root.
            accMxList.update(accList);
            
            List<CcsAccountDistribution> secAccList = new LinkedList<>();
            // Accounts on NEEQ or XOTC are skipped entirely. SHSC/SZSC accounts are kept only in
            // hkwolun mode and all others only outside it.
            for (SecAccount secAcc: mapAccount.get(acc)) {
                // 过滤 "NEEQ", "XOTC"
                if ("NEEQ".equals(secAcc.getExchange().getRaw()) || "XOTC".equals(secAcc.getExchange().getRaw()))
                    continue;
                CcsAccountDistribution secDst = new CcsAccountDistribution();
                // The node is set up below even when it was not added to secAccList. Such a node
                // never enters the tree, but its listeners are still registered.
                boolean isHkAccnt = "SHSC".equals(secAcc.getExchange().getRaw()) || "SZSC".equals(secAcc.getExchange().getRaw());
                // hk
                if (isHkwolun() && isHkAccnt) {
                    secAccList.add(secDst);
                } else  if (!isHkwolun() && !isHkAccnt){
                    secAccList.add(secDst);
                }
                secDst.setIsSecAcc(true);
                secDst.setSecAcc(secAcc);
                secDst.setAccParentId(fundAcc.getParentId());
                
                // Securities-account key is the external id followed by the raw exchange code, for
                // example id 123 on XSHG gives "123XSHG".
                secDst.setWeight(mapWeight.get(String.valueOf(secAcc.getExtSecAccntId()) + secAcc.getExchange().getRaw()) == null ?
                    1 : mapWeight.get(String.valueOf(secAcc.getExtSecAccntId()) + secAcc.getExchange().getRaw()));
                // Any weight or selection change on a securities account re-sums the fund-level
                // weights via calCount.
                secDst.weightProperty().addListener(ob -> calCount());
                secDst.setSelected(isSelected());
                secDst.selectedProperty().addListener((InvalidationListener) ob -> {
                    calCount();
                });
                secDst.setCount(mapQuantiy.get(String.valueOf(secAcc.getExtSecAccntId()) + secAcc.getExchange().getRaw()) == null ?
                    0 : mapQuantiy.get(String.valueOf(secAcc.getExtSecAccntId()) + secAcc.getExchange().getRaw()));
            }
            // Assumes the update call above appended exactly one child per account, so the newest
            // fund node sits at index accList.size() - 1.
            MxTreeList<CcsAccountDistribution> secMxList = new CcsAccountDistTreeList(root.getChildren().get(accList.size() - 1), 
                root.getChildren().get(accList.size() - 1).getChildren(), secAccList);
            mapSecDisMxList.put(fundAcc.getExtAccntId(), secMxList);
        }
        // Hides fund accounts whose securities list came out empty, then counts what remains and
        // checks for the single-account case.
        filterFundAcc();
        calEffectiveSecAccCount();
        checkSingle();
    }
    
    /**
     * Selects every fund and securities account when the tree is small enough to be unambiguous.
     * Example: one fund account with one XSHG and one XSHE account makes it single; two XSHG
     * accounts clear the flag and nothing is auto-selected.
     */
    protected void checkSingle() {
        setSingle(accMxList.getObList().size() == 1);
        if (!isSingle())
            return ;
        // 判断每个资产账号
        for (MxTreeList<CcsAccountDistribution> secMxList: mapSecDisMxList.values()) {
            // 每个资产账号证券账号的数量
            int sh = secMxList.getOrList().filtered(pd -> pd.getSecAcc().getExchange().getRaw().equals("XSHG")).size();
            // Counts use getOrList, so hidden accounts also count toward the limit of one per
            // exchange.
            int sz = secMxList.getOrList().filtered(pd -> pd.getSecAcc().getExchange().getRaw().equals("XSHE")).size();
            setSingle(sh < 2);
            if (!isSingle())
                return ;
            setSingle(sz < 2);
            if (!isSingle())
                return ;
        }
        // Reached only while single is still true; selection covers every list entry, including
        // hidden ones.
        mapSecDisMxList.values().forEach(each -> {
            each.getOrList().forEach(sec -> {sec.setSelected(true);});
        });
        accMxList.getObList().forEach(each -> {each.getValue().setSelected(true);});
    }
    
    /**
     * Reapplies the whole filter chain and recomputes fund weights. It is synchronized because it
     * runs from UI listeners as well as from lstPosition.
     */
    public synchronized void filterAcc() {
        if (mapSecDisMxList == null)
            return;
        // Market filtering resets every show flag first, so the later steps only narrow an already
        // market-filtered set.
        if (refItem == null)
            mapSecDisMxList.keySet().forEach(each -> {showAll(mapSecDisMxList.get(each));});
        else
            filterSecAcc();
        // Fund accounts left with no shown securities accounts are hidden before counting, so the
        // effective count excludes them.
        filterFundAcc();
        // Counted before the custom-count and search trimming, so effectiveSecAccCount reflects
        // market-valid accounts only.
        calEffectiveSecAccCount();
        // Custom count and search only hide entries further; the second filterFundAcc below drops
        // fund accounts they emptied.
        filterCtmSec();
        filterSearchSec();
        // 数量变更时调用 fundAcc重绘
        filterFundAcc();
        
        // Runs after all filters, so auto-selection sees the final shown set.
        selectSingle();
        calCount();
    }
    /**
     * When exactly one fund account and exactly one of its securities accounts are shown, both are
     * selected. Any exception is logged and the selection is left unchanged.
     */
    private void selectSingle() {
        try {
            // 剩一个账号时 默认勾选
            int accShow = 0;
            CcsAccountDistribution acc = null;
            for (CcsAccountDistribution dist: accMxList.getOrList()) {
                if (dist.isShow()) {
                    accShow++;
                    acc = dist;
                }
            }
            // Zero or several shown fund accounts mean there is nothing to auto-select.
            if (accShow != 1)
                return;
            // 只剩一个证券账号时 默认勾选
            CcsAccountDistribution lastShowSecDist = null;
            int secShow = 0;
            // Returns as soon as a second shown securities account is found, so lastShowSecDist
            // holds the only shown one when the loop completes.
            for (CcsAccountDistribution secDist: mapSecDisMxList.get(acc.getAcc().getExtAccntId()).getOrList()) {
                if (secDist.isShow()) {
                    secShow++;
                    if (secShow > 1)
                        return;
                    lastShowSecDist = secDist;
                }
            }
            if (secShow == 1) {
                acc.setSelected(true);
                lastShowSecDist.setSelected(true);
            }
        } catch (Exception e) {
            logger.error("单账号时默认勾选出错:", e);
        }
    }
    
    /**
     * 根据合同过滤证券账户
     */
    protected void filterSecAcc() {
        // An empty market shows every securities account; otherwise showSec keeps only accounts on
        // that exchange.
        String exchange = refItem.getMarket();
        if ("".equals(exchange))
            mapSecDisMxList.keySet().forEach(each -> {showAll(mapSecDisMxList.get(each));});
        else
            mapSecDisMxList.keySet().forEach(each -> {showSec(mapSecDisMxList.get(each), exchange);});
    }
    
    /**
     * Resets all fund accounts to shown, hides each one whose securities list has no entries left
     * after filtering, then applies the show predicate to the fund list.
     */
    protected void filterFundAcc() {
        showAll(accMxList);
        mapSecDisMxList.keySet().forEach(each -> {
            // getObList is read here as the securities entries left after the last filter(pdShow),
            // so an account with all entries hidden counts as empty.
            if (mapSecDisMxList.get(each).getObList().size() == 0) {
                accMxList.getOrList().forEach(accEach -> {
                   if (accEach.getAcc().getExtAccntId().equals(each))
                       accEach.setShow(false);
                });
            }
        });
        accMxList.filter(pdShow);
    }
    
    /**
     * Sums children of every fund node currently in the tree, so only entries that passed the
     * filters are counted; setting the result fires onEfSecAccCountChange.
     */
    protected void calEffectiveSecAccCount() {
        int count = 0;
        for (TreeItem<CcsAccountDistribution> item: root.getChildren()) {
            count += item.getChildren().size();
        }
        setEffectiveSecAccCount(count);
    }
    
    /**
     * Triggered by custom-count and search changes. filterAcc already runs the full chain, and the
     * steps after it repeat the trimming on the result.
     */
    protected void onCtmSecAccCountChange() {
        filterAcc();
        filterCtmSec();
        filterSearchSec();
        // 数量变更时调用 fundAcc重绘
        filterFundAcc();
        calCount();
    }
    
    /**
     * Lets only the first customSecAccCount shown securities accounts stay visible, across fund
     * accounts in key-set order. Example: limit 5, account A shows 3 and B shows 4: A keeps all 3,
     * leaving 2, so B keeps its first 2, and later accounts show none.
     */
    protected void filterCtmSec() {
        // A limit of 0 or less hides every shown securities account of every shown fund account.
        int count = getCustomSecAccCount();
        for (String strEach: mapSecDisMxList.keySet()) {
            boolean accShow = false;
            for (CcsAccountDistribution dist: accMxList.getOrList()) {
                if (dist.isShow() && dist.getAcc().getExtAccntId().equals(strEach)) {
                    accShow = true;
                    break;
                }
            }
            if (accShow) {
                int size = mapSecDisMxList.get(strEach).getOrList().filtered(pd -> pd.isShow()).size();
                List<CcsAccountDistribution> showList = mapSecDisMxList.get(strEach).getOrList().filtered(pd -> pd.isShow());
                // The filtered list is a live view, but it is indexed by position against the size
                // taken before any change; hiding from index count onward keeps exactly count
                // entries.
                if (count <= 0)
                    showList.forEach(each -> {each.setShow(false);});
                else if (count - size < 0) {
                    for (int i = count; i < size; i ++) {
                        showList.get(i).setShow(false);
                    }
                }
                // The remaining budget can go negative, which hides everything in the following
                // accounts.
                count -= size;
            }
            // Every account list is re-filtered, including those of hidden fund accounts, which
            // stay as they were.
            mapSecDisMxList.get(strEach).filter(pdShow);
        }
    }
    
    /**
     * Hides shown securities accounts whose investor id does not contain the search text. Matching
     * is a plain case-sensitive substring test, and only accounts under a shown fund account are
     * checked.
     */
    protected void filterSearchSec() {
        String search = getSearchSec();
        if (StringUtils.isEmpty(search))
            return;
        
        for (String strEach: mapSecDisMxList.keySet()) {
            boolean accShow = false;
            for (CcsAccountDistribution dist: accMxList.getOrList()) {
                if (dist.isShow() && dist.getAcc().getExtAccntId().equals(strEach)) {
                    accShow = true;
                    break;
                }
            }
            if (accShow) {
                List<CcsAccountDistribution> showList = mapSecDisMxList.get(strEach).getOrList().filtered(pd -> pd.isShow());
                showList.forEach(each -> {
                    if (each.getSecAcc().getInverstorSecId().contains(search) == false)
                        each.setShow(false);
                });
            }
            mapSecDisMxList.get(strEach).filter(pdShow);
        }
    }
    
    /**
     * Filter strategy "1" makes the custom count follow the effective count exactly. Otherwise the
     * custom count is only lowered, for example from 10 to 6 when only 6 accounts are effective,
     * and never raised.
     */
    protected void onEfSecAccCountChange() {
        if (getAccFilterStg().equals("1")) {
            setCustomSecAccCount(getEffectiveSecAccCount());
            return;
        }
        if (getEffectiveSecAccCount() < getCustomSecAccCount()) {
            setCustomSecAccCount(getEffectiveSecAccCount());
        }
    }
    
    /**
     * Keeps the entries whose show flag is set; every filter step sets flags first and then passes
     * this to filter.
     */
    protected Predicate<CcsAccountDistribution> pdShow = dist -> {
       if (!dist.isShow())
           return false;
       return true;
    };
    
    /**
     * filter securtiy account
     * @param distList
     * @param market
     */
    protected void showSec(MxTreeList<CcsAccountDistribution> distList, String market) {
        // Hides accounts on other exchanges. When selling outside repo, it also hides accounts
        // with zero can-sell, so can-sell must be current before this runs.
        for (CcsAccountDistribution dist: distList.getOrList()) {
            if (!dist.getSecAcc().getExchange().getRaw().equals(market)) {
                dist.setShow(false);
            } else if (!isBuy() && dist.getCanSell() == 0 && !isRepo()) {
                dist.setShow(false);
            } else
                dist.setShow(true);
        }
        distList.filter(pdShow);
    }
    
    /**
     * Marks every entry shown and refilters. A list without an original list is left untouched.
     */
    protected void showAll(MxTreeList<CcsAccountDistribution> distList) {
        if (distList.getOrList() == null)
            return;
        distList.getOrList().forEach(each -> {each.setShow(true);});
        distList.filter(pdShow);
    }
    
    // accountFund update
    protected void updateFund() {
        // Refreshes each fund node from the fund service and recomputes its can-buy. It totals
        // capitalisation, cost and P/L over selected fund accounts only, and num counts those
        // accounts.
        int num = 0;
        double buyCostAmt = 0d;
        double capital = 0d;
        double floatPL = 0d;
        double realPl = 0d;
        double totalPl = 0d;
        for (CcsAccountDistribution each: accMxList.getOrList()) {
            // Accounts the service cannot find under "CCS" keep their old values and add nothing
            // to the totals.
            FundAccount acc = fundAccMng.getFundAccount(each.getAcc().getExtAccntId(), "CCS");
            if (acc == null)
                continue;
            each.getAcc().update(CcsFundAccount.class.cast(acc));
            // cal canBuy
            if (getPrice() > 0 && getUnit() != 0) {
                // Example: available 10,050, price 10, unit 100, unitConvert 1 gives 1,005 shares,
                // rounded down to 1,000. Truncation happens at each step, so the result never
                // exceeds what the balance covers.
                long canBuy = (long) (getAvailable(each) / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                each.setCanBuy(canBuy);
            } else
                each.setCanBuy(0);
            // cal fund
            each.setBuyCostAmt(acc.getBuyCostAmt());
            each.setCapitalization(acc.getCapitalization());
            each.setFloatPl(acc.getFloatPl());
            each.setRealPl(acc.getRealPl());
            each.setTotalPl(acc.getTotalPl());
            if (each.isSelected()) {
                capital += acc.getCapitalization();
                buyCostAmt += acc.getBuyCostAmt();
                floatPL += acc.getFloatPl();
                realPl += acc.getRealPl();
                totalPl += acc.getTotalPl();
                ++num;
            }
        }
        // Copied into effectively final locals so the lambda can capture them. The summary
        // properties are set on the FX application thread.
        int numP = num;
        double buyCostAmtP = buyCostAmt;
        double capitalP = capital;
        double floatPLP = floatPL;
        double realPlP = realPl;
        double totalPlP = totalPl;
        Platform.runLater(()->{
            setNum(numP);
            setBuyCostAmt(buyCostAmtP);
            setCapital(capitalP);
            setFloatPL(floatPLP);
            setRealPl(realPlP);
            setTotalPl(totalPlP);
        });
    }
    
    /**
     * Asks both services to query again; the tree picks up the new data only through the listeners
     * registered in create.
     */
    public void refresh() {
        fundAccMng.queryFundAccountList();
        getPosModel().query();
    }
    
    /**
     * Runs the initial position query on the injected executor so create does not block on it.
     */
    protected void queryPostition(){
        exe.execute(()->{
            getPosModel().initQuery();
        });
    }    

    /**
     * Does nothing before createTree has built accMxList. Failures are logged rather than passed
     * to the listener that called it.
     */
    public void onFundChange() {
        if (accMxList== null || accMxList.getOrList() == null)
            return;
        try {
            updateFund();
            Platform.runLater(()->{
                // cal canBuy
                calCanBuy();
                });
        } catch (Exception e) {
            logger.error("刷新现货资金账号及计算可买出错", e);
        }
        
    }

    
    /**
     * Counts selected securities accounts, but only under selected fund accounts; a selected
     * securities account under an unselected fund account is ignored.
     */
    public int getSelectedNum() {
        int i = 0;
        for (TreeItem<CcsAccountDistribution> item: root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
            for (TreeItem<CcsAccountDistribution> subItem: item.getChildren()) {
                if (subItem.getValue().isSelected())
                    i++;
            }
        }
        return i;
    }
    
    /**
     * Collects selected securities accounts with a nonzero count under selected fund accounts, and
     * sets countValid as a side effect, so isCountValid is only meaningful after this call.
     */
    public List<CcsAccountDistribution> getValidSecAcc()
    {
        List<CcsAccountDistribution> list = new LinkedList<CcsAccountDistribution>();
        int totalcount = 0;
        countValid = true;
        for (TreeItem<CcsAccountDistribution> item: root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
            for (TreeItem<CcsAccountDistribution> each : item.getChildren()) {
                if (each.getValue().isSelected()&&each.getValue().getCount() != 0) {
                    list.add(each.getValue());
                    totalcount += each.getValue().getCount();
                }
            }
        }
        if (totalcount==0)
            countValid = false;
        return list;
    }
    
    /**
     * Fund-account selection changes refresh the can-buy visibility flag, the fund-level weights
     * and the can-buy figure, in that order.
     */
    protected void onAccSelectChange() {
        calSelectedFundAcc();
        calCount();
        calCanBuy();
    }
    
    /**
     * Returns the number of selected fund accounts and sets showCanBuy. With exactly one selected,
     * buy-without-repo and sell-with-repo always show it, while buy-with-repo and plain sell show
     * it only when exactly one of that account's securities accounts is selected.
     */
    protected int calSelectedFundAcc() {
        int num = root.getChildren().filtered(ad -> ad.getValue().isSelected()).size();
        if (num != 1)
            setShowCanBuy(false);
        else if (isRepo() && !isBuy() || !isRepo() && isBuy())
            setShowCanBuy(true);
        else if (isRepo() && isBuy() || !isRepo() && !isBuy()){
            // 只有一个选中的fundAcc时才展示
            int secNum = root.getChildren().filtered(ad -> ad.getValue().isSelected()).get(0)
                .getChildren().filtered(ad -> ad.getValue().isSelected()).size();
            // Example: selling outside repo with two securities accounts selected hides can-buy,
            // because calCanBuyByPosition would report 0 anyway.
            setShowCanBuy(secNum == 1);
        } else
            setShowCanBuy(false);
        
        return num;
    }
    
    /**
     * Sets the can-buy figure for the first selected fund account. Buying uses standard holdings
     * (repo with a contract) or available funds; selling uses repo funds (repo with a contract) or
     * the position's can-sell.
     */
    public void calCanBuy() {
        // Distribution strategy "6" is exempt from the single-account rule, so several selected
        // accounts are allowed and the first is used.
        if (calSelectedFundAcc() != 1 && !"6".equals(getDistStg())) {
            setCanBuy(0);
            return;
        }
        // Also catches strategy "6" with nothing selected, where get(0) below would fail.
        if (calSelectedFundAcc() == 0) {
            setCanBuy(0);
            return;
        }
        TreeItem<CcsAccountDistribution> item = root.getChildren().filtered(ad -> ad.getValue().isSelected()).get(0);
        if (item == null)
            return;
        if (isBuy()) {
            if (getRefItem() != null && isRepo())
                calCanBuyByCanStandard(item);
            else
                calCanBuyByAvailable(item);
        } else if (getRefItem() != null && isRepo())
            calCanBuyRepoByAvailable(item);
        else 
            calCanBuyByPosition(item);
    }

    
    /**
     * A zero or negative price, unit or unitConvert gives 0 rather than dividing by zero.
     */
    private void calCanBuyByAvailable(TreeItem<CcsAccountDistribution> item) {
        if (getPrice() <= 0 || getUnitConvert() <= 0 || getUnit() <= 0) {
            setCanBuy(0);
            return;
        }
        double availble = getAvailable(item.getValue());
        
        // The amount is truncated to whole shares, rounded down to a multiple of unit, then
        // divided by unitConvert.
        long canBuy = (long) (availble / getPrice()) / getUnit() * getUnit() / getUnitConvert();
        setCanBuy(canBuy);
    }
    
    /**
     * Uses refItem's market for a divisor and a rounding step. Example: available 1,234,567 on
     * XSHG gives 1,234 and then 1,200; on another market it gives 12,345 and then 12,340.
     */
    protected void calCanBuyRepoByAvailable(TreeItem<CcsAccountDistribution> item) {
        double availble = getAvailable(item.getValue());

        int base = refItem.getMarket().equals("XSHG")? 1000 : 100;
        long canBuy = (long) (availble / base);
        if (refItem.getMarket().equals("XSHG"))
            canBuy = canBuy / 100 * 100;
        else 
            canBuy = canBuy / 10 * 10;
        
        setCanBuy(canBuy);
    }
    
    /*
     * acc position
     */
    protected void calCanBuyByPosition(TreeItem<CcsAccountDistribution> item) {
        // Can-sell is shown only when exactly one securities account is selected; the value is the
        // position model's figure for the current security, truncated toward zero.
        List<TreeItem<CcsAccountDistribution>> subItemList = item.getChildren().filtered(ad -> ad.getValue().isSelected());
        if (subItemList.size() == 1) {
            long cansell = new Double(getPosModel().getCanSell(subItemList.get(0).getValue().getSecAcc(), getSecurity())).longValue();
            setCanBuy(cansell);
        } else
            setCanBuy(0);
    }
    
    /**
     * Sets each securities account's canBuy to its standard can-sell and reports the sum for the
     * fund account. The sum covers all of the account's entries, hidden or not.
     */
    private void calCanBuyByCanStandard(TreeItem<CcsAccountDistribution> item) {
        String extAccntId = item.getValue().getAcc().getExtAccntId();
        long standerSum = 0;
        for (CcsAccountDistribution accItem: mapSecDisMxList.get(extAccntId).getOrList()) {
            int standerNum = getStandard(accItem.getSecAcc());
            accItem.setCanBuy(standerNum);
            standerSum += standerNum;
        }
        setCanBuy(standerSum);
    }

    /**
     * 已选中合同的可出
     * @param secAccount
     * @return
     */
    private int getStandard(SecAccount secAccount) {
        // Expects refItem to be a RepoRefItem; the cast fails for other item types. Returns 0
        // without a contract.
        int count = 0;
        if (refItem == null)
            return count;
        getPosModel().getList();
        RepoRefItem item = RepoRefItem.class.cast(refItem);
        double canSell = getPosModel().getCanSell(secAccount, item.getStdSecId());
        return new Double(canSell).intValue();
    }

    /**
     * Sets each securities account's can-sell for the current security, and sets each fund
     * account's can-sell to the total over its shown securities accounts only.
     */
    public void calAccountCanSell() {
        if (mapSecDisMxList == null)
            return;
        for (String strEach: mapSecDisMxList.keySet()) {
            long canSellTotal = 0;
            for (CcsAccountDistribution subItem:  mapSecDisMxList.get(strEach).getOrList()) {
                long canSell = new Double(getPosModel().getCanSell(subItem.getSecAcc(), getSecurity())).longValue();
                
                subItem.setCanSell(canSell);
                if (subItem.isShow())
                    canSellTotal += canSell;
            }
            for (CcsAccountDistribution accItem: accMxList.getOrList()) {
                if (accItem.getAcc().getExtAccntId().equals(strEach))
                    accItem.setCanSell(canSellTotal);
            }
        }
    }

    /**
     * Same rounding as calCanBuyByAvailable, applied to every fund account; a non-positive price
     * or unit gives 0.
     */
    public void calAccountCanBuy() {
        for (CcsAccountDistribution accItem: accMxList.getOrList()) {
            if (getPrice() > 0 && getUnit() > 0) {
                long canBuy = (long) (getAvailable(accItem) / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                accItem.setCanBuy(canBuy);
            } else
                accItem.setCanBuy(0);
        }
    }
    
    /**
     * Sets each fund node's weight to the sum of its selected securities-account weights, then
     * calls changed. An account with nothing selected gets weight 0.
     */
    protected void calCount() {
        for (TreeItem<CcsAccountDistribution> accItem: root.getChildren()) {
            int weight = 0;
            for (TreeItem<CcsAccountDistribution> secAccItem: accItem.getChildren().filtered(ad -> ad.getValue().isSelected())) {
                weight += secAccItem.getValue().getWeight();
            }
            accItem.getValue().setWeight(weight);
        }
        changed();
    }
    
    /**
     * Clears all counts and refreshes can-buy, then fills counts according to countStg and returns
     * the total assigned. A null strategy returns 0 with counts cleared.
     */
    public long allocateCount() {
        clearCount(root);
        calCanBuy();
        
        long totalCount = 0;
        if (getCountStg() == null)
            return 0;
        // Outside normal mode, countStg is ignored and the plain count split is used.
        if (!isNormal()) {
            totalCount = calByCount(totalCount);
            return totalCount;
        }
        switch (getCountStg()) {
        case "1":
            totalCount = calByCount(totalCount);
            break;
        case "2":
            totalCount = calByAsset(totalCount);
            break;
        case "3":
            totalCount = calByCanBuy(totalCount);
            break;
        case "4":
            totalCount = calByCanSell(totalCount);
            break;
        case "5":
            totalCount = calByMoney(totalCount);
            break;
        default:
            clearCount(root);
            break;
        }
        if (getDistStg().equals("6"))
            totalCount = calByCanSellMax(totalCount);
        return totalCount;
    }
    
    private long calByCount(long totalCount) {
        // 仅多证券账户选中  需对证券账号设置
        totalCount = doQuantityAllocate(root);
        // With distribution "3", the root pass already fills securities-account counts through
        // doAllocateByMin, so the per-account pass is skipped.
        if (getDistStg().equals("3"))
            return totalCount;
        // 添加选中子节点
        root.getChildren().filtered(ad -> ad.getValue().isSelected()).forEach(each -> {
            // Splits each selected fund account's count, set by the root pass, among its selected
            // securities accounts.
            doQuantityAllocate(each);
        });
        return totalCount;
    }

    /**
     * Turns a money amount into a rounded share total and splits it like calByCount. The
     * per-account pass skips fund accounts with no selected securities account.
     */
    private long calByMoney(long totalCount) {
        if (getPrice() <= 0) {
            clearCount(root);
            return 0;
        }
        long count = (long)(getMoney() / getPrice());
        // Example: money 10,500 at price 10 gives 1,050 shares, rounded to 1,000 with unit 100 and
        // divided by unitConvert.
        totalCount = (count / getUnit()) * getUnit() / getUnitConvert();
        totalCount = doQuantityAllocate(root, totalCount);
        if (getDistStg().equals("3"))
            return totalCount;
        // 添加选中子节点
        root.getChildren().filtered(ad -> (ad.getValue()).isSelected() && hasSelectedChd(ad)).forEach(each -> {
            doQuantityAllocate(each);
        });
        return totalCount;
    }

    /**
     * Gives each selected fund account percent of its asset amount, converted to rounded shares,
     * then splits that among its securities accounts. Example: asset 1,000,000, percent 0.5, price
     * 20 gives 25,000.
     */
    private long calByAsset(long totalCount) {
        if (getPrice() <= 0)
            return 0;
        for (TreeItem<CcsAccountDistribution> each: root.getChildren().filtered(ad -> (ad.getValue()).isSelected() && hasSelectedChd(ad))) {
            CcsAccountDistribution item = each.getValue();
            long count = (long)(item.getAcc().getAssetAmt() * getPercent() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
            each.getValue().setCount(count);
            totalCount += item.getCount();
            doQuantityAllocate(each);
        }
        return totalCount;
    }

    /**
     * Like calByAsset but based on each account's available funds, for example available 50,000,
     * percent 0.2 and price 10 give 1,000.
     */
    protected long calByCanBuy(long totalCount) {
        if (getPrice() <= 0)
            return 0;
        for (TreeItem<CcsAccountDistribution> each: root.getChildren().filtered(ad -> (ad.getValue()).isSelected() && hasSelectedChd(ad))) {
            CcsAccountDistribution item = each.getValue();
            long count = (long)(item.getAcc().getAvailable() * getPercent() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
            each.getValue().setCount(count);
            totalCount += item.getCount();
            doQuantityAllocate(each);
        }
        return totalCount;
    }

    protected long calByCanSellMax(long totalCount) {
        return 0;
    }

    /**
     * Sets each selected securities account's count to percent of its can-sell. At exactly 100%
     * the full can-sell is kept unrounded; otherwise it is rounded down to unit, for example 1,250
     * at 0.5 gives 625, which becomes 600.
     */
    protected long calByCanSell(long totalCount) {
        for (TreeItem<CcsAccountDistribution> each: root.getChildren().filtered(ad -> (ad.getValue()).isSelected() && hasSelectedChd(ad))) {
            long count = 0;
            for (TreeItem<CcsAccountDistribution> eachSub: each.getChildren().filtered(ad -> (ad.getValue().isSelected()))) {
                CcsAccountDistribution secAccItem = eachSub.getValue();
                long cansell = new Double(getPosModel().getCanSell(secAccItem.getSecAcc(), getSecurity())).longValue();
                if (getPercent() == 1d)
                    secAccItem.setCount((long)(cansell * getPercent()));
                else
                    secAccItem.setCount((long)(cansell * getPercent()) / getUnit() * getUnit());
                count += secAccItem.getCount();
                totalCount += secAccItem.getCount();
            }
            // The fund node's count is the sum of its securities-account counts.
            each.getValue().setCount(count);
        }
        return totalCount;
    }
    
    /**
     * Splits pTotal across the selected children of parent that have something selected below
     * them. All but the last child get a target rounded by MathUtils.calCount with unit; the last
     * gets the remainder rounded with step 1, so rounding losses end up on it. Returns the amount
     * assigned.
     */
    private long doQuantityAllocate(TreeItem<CcsAccountDistribution> parent, long pTotal) {//fundAccount
        int totalWeight = 0;
        long totalCount = pTotal;
        clearCount(parent);
        int countAcc = getCalChildren(parent).size();
        for (TreeItem<CcsAccountDistribution> ad: getCalChildren(parent)) {
            // Weights are scaled by 100, matching the factor of 100 applied to each weight in the
            // target formula.
            totalWeight += 100 * ad.getValue().getWeight();
        }
        long assigned = 0;
        int i = 1;
        // Distribution "3" ignores weights and fills the accounts with the smallest can-sell
        // first.
        if (getDistStg().equals("3"))
            return doAllocateByMin(parent, totalCount);
        
        for (TreeItem<CcsAccountDistribution> ad: getCalChildren(parent)) {
            // The last child is detected by position because the filtered view is rebuilt on each
            // call; the 200 minimum below does not apply to it.
            if (i == getCalChildren(parent).size()) {
                long count = MathUtils.calCount(totalCount - assigned, 1);
                ad.getValue().setCount(count);
                assigned += count;
                break;
            }
            i++;
            long target = 0;
            // Strategy "1" splits equally, for example 1,000 over 3 gives a target of 333.
            // Strategy "2" splits by weight, for example weights 1 and 3 give totalWeight 400 and
            // a first target of 250. Other strategies leave the target at 0.
            if (getDistStg().equals("1"))
                target = totalCount / countAcc;
            else if (getDistStg().equals("2") && totalWeight != 0) {
                target = totalCount * ad.getValue().getWeight() * 100 / totalWeight;
            }
            long count = MathUtils.calCount(target, getUnit());
            // 科创板
            if (security.get().startsWith("688") && count < 200)
                count = 0;
            // A count zeroed by the 688 rule is not added to assigned, so that amount passes to
            // the last child.
            assigned += count;
            ad.getValue().setCount(count);
        }
        return assigned;
    }
    
    /**
     * Splits the parent's own count, so the parent's count must be set before this call.
     */
    protected long doQuantityAllocate(TreeItem<CcsAccountDistribution> parent) {//fundAccount
        return doQuantityAllocate(parent, parent.getValue().getCount());
    }
    
    /**
     * Collects the selected securities accounts under selected fund accounts, fills each in
     * ascending can-sell order up to its can-sell, and gives the last one the remainder whatever
     * its can-sell. Fund counts accumulate each child's count. Example: total 500 with can-sell
     * 100, 300 and 1,000 assigns 100, 300 and then 100.
     */
    protected long doAllocateByMin(TreeItem<CcsAccountDistribution> parent, long totalCount) {
        long assigned = 0;
        List<TreeItem<CcsAccountDistribution>> list = new LinkedList<>();
        parent.getChildren().filtered(ad -> (ad.getValue()).isSelected() && hasSelectedChd(ad)).forEach(each -> {
            each.getChildren().filtered(ad -> ad.getValue().isSelected()).forEach(subEach -> {
               list.add(subEach);
            });
        });
        list.sort(new CanSellComparator());
        int i = 1;
        for (TreeItem<CcsAccountDistribution> ad: list) {
            if (i == list.size()) {
                long count = MathUtils.calCount(totalCount - assigned, 1);
                ad.getValue().setCount(count);
                assigned += count;
                long prCount = ad.getParent().getValue().getCount() + ad.getValue().getCount();
                ad.getParent().getValue().setCount(prCount);
                break;
            }
            i++;
            if (totalCount - assigned >= ad.getValue().getCanSell()) {
                ad.getValue().setCount(ad.getValue().getCanSell());
            } else
                ad.getValue().setCount(totalCount - assigned);
            assigned += ad.getValue().getCount();
            long prCount = ad.getParent().getValue().getCount() + ad.getValue().getCount();
            ad.getParent().getValue().setCount(prCount);
            // Stops early once the total is fully placed, leaving the remaining accounts at 0.
            if (assigned == totalCount)
                break;
        }
        return assigned;
    }
    
    /**
     * Zeroes counts on the two levels below parent only; parent's own count is left unchanged.
     */
    public void clearCount(TreeItem<CcsAccountDistribution> parent) {
        parent.getChildren().forEach(each -> {
            each.getValue().setCount(0);
            for (TreeItem<CcsAccountDistribution> sub: each.getChildren()) {
                if (sub != null)
                    sub.getValue().setCount(0);
            }
        });
    }
    
    public void clearCanBuySell(TreeItem<CcsAccountDistribution> parent) {
        parent.getChildren().forEach(each -> {
            each.getValue().setCanBuy(0);
            each.getValue().setCanSell(0);
            for (TreeItem<CcsAccountDistribution> sub: each.getChildren()) {
                if (sub != null) {
                    sub.getValue().setCanBuy(0);
                    sub.getValue().setCanSell(0);
                }
            }
        });
    }
    
    public void clearCanBuy(TreeItem<CcsAccountDistribution> parent) {
        parent.getChildren().forEach(each -> {
            each.getValue().setCanBuy(0);
            for (TreeItem<CcsAccountDistribution> sub: each.getChildren()) {
                if (sub != null) {
                    sub.getValue().setCanBuy(0);
                }
            }
        });
    }
    
    /**
     * Deselects every fund and securities entry, including hidden ones; it is safe to call before
     * the tree is built.
     */
    public void clearSelect() {
        if (accMxList != null)
            accMxList.getOrList().forEach(each -> {each.setSelected(false);});
        if (mapSecDisMxList != null)
            mapSecDisMxList.keySet().forEach(each -> {mapSecDisMxList.get(each).getOrList().forEach(subEach -> {subEach.setSelected(false);});});
    }
    
    /**
     * Selects securities accounts matching both the external id and the raw exchange code,
     * together with their fund account, only when that fund account is shown. Within each fund
     * account, the search stops at the first match.
     */
    public void selectSecAcc(String secAcc, String mkt) {
        mapSecDisMxList.keySet().forEach(each -> {
            for (CcsAccountDistribution sub: mapSecDisMxList.get(each).getOrList()) {
                if (sub.getSecAcc().getExtSecAccntId().equals(secAcc) && sub.getSecAcc().getExchange().getRaw().equals(mkt)) {
                    accMxList.getOrList().filtered(pd -> pd.isShow()).forEach(accEach -> {
                        if (accEach.getAcc().getExtAccntId().equals(each)) {
                            sub.setSelected(true);
                            accEach.setSelected(true);
                        }
                    });
                    break;
                }
            }
        });
    }
    
    /**
     * Selects every securities entry, hidden or not, whose fund account is shown, together with
     * that fund account.
     */
    public void selectAllSecAcc() {
        mapSecDisMxList.keySet().forEach(each -> {
            for (CcsAccountDistribution sub: mapSecDisMxList.get(each).getOrList()) {
                accMxList.getOrList().filtered(pd -> pd.isShow()).forEach(accEach -> {
                    if (accEach.getAcc().getExtAccntId().equals(each)) {
                        sub.setSelected(true);
                        accEach.setSelected(true);
                    }
                });
            }
        });
    }
    
    /**
     * A fund node with no children, or whose children are all unselected, has nothing to allocate
     * to. Securities-account leaves always pass.
     */
    protected Boolean hasSelectedChd(TreeItem<CcsAccountDistribution> parent) {
        if (!parent.getValue().isIsSecAcc() && parent.isLeaf())
            return false;
        
        if (!parent.isLeaf() && parent.getChildren().filtered(each -> each.getValue().isSelected()).size() == 0)
            return false;
        return true;
    }
    
    /**
     * Weight strategy "2" also drops children with weight 0, so they neither count toward
     * totalWeight nor receive the remainder.
     */
    private ObservableList<TreeItem<CcsAccountDistribution>> getCalChildren(TreeItem<CcsAccountDistribution> parent) {
        if (getDistStg().equals("2"))
            return parent.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad) && ad.getValue().getWeight()!=0);
        else
            return parent.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad));
    }

    public final StringProperty distStgProperty() {
        return this.distStg;
    }
    
    public final String getDistStg() {
        return this.distStgProperty().get();
    }
    
    public final void setDistStg(final String distStg) {
        this.distStgProperty().set(distStg);
    }
    
    
    public final StringProperty countStgProperty() {
        return this.countStg;
    }
    
    public final String getCountStg() {
        return this.countStgProperty().get();
    }
    
    public final void setCountStg(final String countStg) {
        this.countStgProperty().set(countStg);
    }
    
    
    public final DoubleProperty moneyProperty() {
        return this.money;
    }
    
    public final double getMoney() {
        return this.moneyProperty().get();
    }

    public final void setMoney(final double money) {
        this.moneyProperty().set(money);
    }
    
    
    public final DoubleProperty priceProperty() {
        return this.price;
    }
    
    public final double getPrice() {
        return this.priceProperty().get();
    }
    
    public final void setPrice(final double price) {
        this.priceProperty().set(price);
    }
    
    
    public final IntegerProperty unitProperty() {
        return this.unit;
    }
    
    
    public final int getUnit() {
        return this.unitProperty().get();
    }
    
    
    public final void setUnit(final int unit) {
        this.unitProperty().set(unit);
    }
    
    
    public final DoubleProperty percentProperty() {
        return this.percent;
    }
    
    
    public final double getPercent() {
        return this.percentProperty().get();
    }
    
    
    public final void setPercent(final double percent) {
        this.percentProperty().set(percent);
    }
    
    public final StringProperty securityProperty() {
        return this.security;
    }
    
    public final String getSecurity() {
        return this.securityProperty().get();
    }
    
    public final void setSecurity(final String security) {
        this.securityProperty().set(security);
    }

    public final LongProperty canBuyProperty() {
        return this.canBuy;
    }
    
    
    public final long getCanBuy() {
        return this.canBuyProperty().get();
    }
    
    
    public final void setCanBuy(final long canBuy) {
        this.canBuyProperty().set(canBuy);
    }
    
    public final BooleanProperty buyProperty() {
        return this.buy;
    }
    
    
    public final boolean isBuy() {
        return this.buyProperty().get();
    }
    
    
    public final void setBuy(final boolean buy) {
        this.buyProperty().set(buy);
    }
    
    /**
     * Reflects the last getValidSecAcc call, not the current selection.
     */
    public Boolean isCountValid()
    {
        return countValid;
    }
    
    
    public final BooleanProperty showCanBuyProperty() {
        return this.showCanBuy;
    }
    
    
    public final boolean isShowCanBuy() {
        return this.showCanBuyProperty().get();
    }
    
    
    public final void setShowCanBuy(final boolean showCanBuy) {
        this.showCanBuyProperty().set(showCanBuy);
    }
    
    public final IntegerProperty unitConvertProperty() {
        return this.unitConvert;
    }
    
    
    public final int getUnitConvert() {
        return this.unitConvertProperty().get();
    }
    
    
    public final void setUnitConvert(final int unitConvert) {
        this.unitConvertProperty().set(unitConvert);
    }

    
    public final IntegerProperty effectiveSecAccCountProperty() {
        return this.effectiveSecAccCount;
    }
    
    public final int getEffectiveSecAccCount() {
        return this.effectiveSecAccCountProperty().get();
    }
    
    public final void setEffectiveSecAccCount(final int effectiveSecAccCount) {
        this.effectiveSecAccCountProperty().set(effectiveSecAccCount);
    }
    
    
    public final IntegerProperty customSecAccCountProperty() {
        return this.customSecAccCount;
    }
    
    public final int getCustomSecAccCount() {
        return this.customSecAccCountProperty().get();
    }
    
    
    public final void setCustomSecAccCount(final int customSecAccCount) {
        this.customSecAccCountProperty().set(customSecAccCount);
    }

    
    public final StringProperty accFilterStgProperty() {
        return this.accFilterStg;
    }
    
    
    public final String getAccFilterStg() {
        return this.accFilterStgProperty().get();
    }
    
    
    public final void setAccFilterStg(final String accFilterStg) {
        this.accFilterStgProperty().set(accFilterStg);
    }

    /**
     * Source map for createTree; it may return null, in which case the tree stays empty.
     */
    protected Map<CcsFundAccount, List<SecAccount>> getAccountMap() throws MException {
        return accMng.getAccountMap();
    }
    
    public BooleanProperty selectedProperty() {
        return this.selected;
    }
    
    
    public boolean isSelected() {
        return this.selectedProperty().get();
    }
    
    
    public void setSelected(final boolean selected) {
        this.selectedProperty().set(selected);
    }

    public BooleanProperty repoProperty() {
        return this.repo;
    }
    
    
    public boolean isRepo() {
        return this.repoProperty().get();
    }
    
    
    public void setRepo(final boolean repo) {
        this.repoProperty().set(repo);
    }

    
    public final BooleanProperty singleProperty() {
        return this.single;
    }
    
    
    public final boolean isSingle() {
        return this.singleProperty().get();
    }
    
    
    public final void setSingle(final boolean single) {
        this.singleProperty().set(single);
    }

    
    public final BooleanProperty normalProperty() {
        return this.normal;
    }
    
    public final boolean isNormal() {
        return this.normalProperty().get();
    }
    
    public final void setNormal(final boolean normal) {
        this.normalProperty().set(normal);
    }
    
    public final StringProperty searchSecProperty() {
        return this.searchSec;
    }
    
    public final String getSearchSec() {
        return this.searchSecProperty().get();
    }
    public final void setSearchSec(final String searchSec) {
        this.searchSecProperty().set(searchSec);
    }
    

    /**
     * Number of selected fund accounts found by the last updateFund.
     */
    private IntegerProperty num = new SimpleIntegerProperty(0);    
    public final IntegerProperty numProperty() {
        return this.num;
    }
    
    public final int getNum() {
        return this.numProperty().get();
    }

    public final void setNum(final int num) {
        this.numProperty().set(num);
    }
    
    /**
     * Totals over selected fund accounts, written by updateFund on the FX application thread.
     */
    private DoubleProperty buyCostAmt = new SimpleDoubleProperty(0.0);
    private DoubleProperty capital = new SimpleDoubleProperty(0.0);
    private DoubleProperty floatPl = new SimpleDoubleProperty(0.0);
    private DoubleProperty realPl = new SimpleDoubleProperty(0.0);
    private DoubleProperty totalPl = new SimpleDoubleProperty(0.0);
    
    public final DoubleProperty capitalProperty() {
        return this.capital;
    }
    
    
    public final double getCapital() {
        return this.capitalProperty().get();
    }
    
    
    public final void setCapital(final double capital) {
        this.capitalProperty().set(capital);
    }
    
    
    public final DoubleProperty floatPlProperty() {
        return this.floatPl;
    }
    
    
    public final double getFloatPl() {
        return this.floatPlProperty().get();
    }
    
    
    public final void setFloatPL(final double floatPl) {
        this.floatPlProperty().set(floatPl);
    }
    
    
    public final DoubleProperty realPlProperty() {
        return this.realPl;
    }
    
    
    public final double getRealPl() {
        return this.realPlProperty().get();
    }
    
    
    public final void setRealPl(final double realPl) {
        this.realPlProperty().set(realPl);
    }
    
    
    public final DoubleProperty totalPlProperty() {
        return this.totalPl;
    }
    
    
    public final double getTotalPl() {
        return this.totalPlProperty().get();
    }
    
    
    public final void setTotalPl(final double totalPl) {
        this.totalPlProperty().set(totalPl);
    }
    
    public final DoubleProperty buyCostAmtProperty() {
        return this.buyCostAmt;
    }
    
    public final double getBuyCostAmt() {
        return this.buyCostAmtProperty().get();
    }
    
    
    public final void setBuyCostAmt(final double buyCostAmt) {
        this.buyCostAmtProperty().set(buyCostAmt);
    }
    
    /**
     * Chosen on each call, but create attaches its listener to whichever model is returned at that
     * moment, so hkwolun must be set before create.
     */
    public PositionModel<?> getPosModel() {
        if (hkwolun)
            return hkPosModel;
        return posModel;
    }
    public boolean isHkwolun() {
        return hkwolun;
    }
    public void setHkwolun(boolean hkwolun) {
        this.hkwolun = hkwolun;
    }
    
    @Inject 
    protected ExecutorService exe;
    
    
    /**
     * Returns the Hong Kong available balance in hkwolun mode and the regular available balance
     * otherwise; every can-buy and allocation by funds reads it.
     */
    public double getAvailable(CcsAccountDistribution item) {
        double hkAvailble = item.getAcc().getHkAvailable();
        double availble = item.getAcc().getAvailable();
        return isHkwolun() ? hkAvailble : availble;
    }
    public boolean isHk() {
        return hk;
    }
    public void setHk(boolean hk) {
        this.hk = hk;
    }
    public MxTreeList<CcsAccountDistribution> getAccMxList() {
        return accMxList;
    }
    public Map<String, MxTreeList<CcsAccountDistribution>> getMapSecDisMxList() {
        return mapSecDisMxList;
    }
    
}
