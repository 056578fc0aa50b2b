/*
 * Builds and maintains a two-level JavaFX tree of fund accounts and their securities accounts, and
 * splits an order quantity or money amount across the selected rows for the margin trading type
 * coded in marginType. create attaches listeners to the position, fund and contract models and
 * builds the tree from the account map. Those listeners recompute per-row and summary figures on
 * the FX thread, such as can buy, can sell, collateral-buy and repayable quantities or money. The
 * filter methods set each row's show flag from the exchange of refItem, a securities-account limit
 * and a search text, then call filter(pdShow) so the tree lists follow the flags. allocateCount
 * clears old counts, picks a formula by countStg and passes each total to doQuantityAllocate,
 * which splits it by distStg into equal shares, weights or smallest-available-first. The caller
 * must set price, unit, unitConvert, percent, money and refItem before asking for figures or an
 * allocation.
 */
package cms.tmx.margin.model;

import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.MarginAccountDistribution;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.query.margin.UnderlyingSecurityQuery;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IPostService;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.query.margin.models.ContractModel;
import cms.tmx.query.margin.models.MarginPositionModel;
import cms.tmx.query.margin.models.UnderlyingModel;
import cms.tmx.trade.utils.MarginAccountDistTreeList;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.MathUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

@Creatable
public class MarginAccountDistributionModel extends MxModel {

    /**组件声明*/
    @Inject
    protected IMarketDataMng marketMng;
    @Inject
    protected MarginAccountMap accMng;
    @Inject
    protected IFundAccountService fundAccMng;
    @Inject
    protected IPostService postMng;
    @Inject
    private ContractModel contractModel;
    @Inject
    private UnderlyingModel underlyModel;
    @Inject
    protected MarginPositionModel posModel;

    /**
     * Fund-account level of the tree, with one MarginAccountDistribution per fund account.
     * createTree binds it to root's children.
     */
    protected MxTreeList<MarginAccountDistribution> accMxList; 
    /**
     * Securities-account lists keyed by the fund's NewCashAccntId, one per fund item, each bound
     * to that fund item's children. Iteration follows HashMap key order, and the account limit in
     * filterCtmSec is spent in that order.
     */
    protected Map<String, MxTreeList<MarginAccountDistribution>> mapSecDisMxList; 

    /**字段声明*/

    /**
     * 计算可卖比较器
     * */
    protected class CanSellComparator implements Comparator<TreeItem<MarginAccountDistribution>> {

        /**
         * Orders rows by canSell ascending, so doAllocateByMin fills the securities accounts with
         * the least available stock first. Equal values compare as 0 and keep their relative
         * order, because List.sort is stable.
         */
        @Override
        public int compare(TreeItem<MarginAccountDistribution> o1, TreeItem<MarginAccountDistribution> o2) {

            if (o1.getValue().getCanSell() == o2.getValue().getCanSell()) return 0;
            return  o1.getValue().getCanSell() > o2.getValue().getCanSell() ? 1 : -1;
        }
    }

    /**
     * Preset quantities, looked up by NewCashAccntId for fund rows and by ExtSecAccntId for
     * securities rows when createTree builds them. A missing key gives a count of 0.
     */
    protected Map<String, Long> mapQuantiy = new HashMap<>();
    /**
     * Preset weights with the same keys as mapQuantiy. A missing key gives a fund weight of 0 and
     * a securities-account weight of 1.
     */
    protected Map<String, Integer> mapWeight = new HashMap<>();
    /**
     * Hidden root of the tree, whose children are the fund rows. Its own value's count is the
     * total that calByCount splits, and no method of this class writes it.
     */
    protected TreeItem<MarginAccountDistribution> root = new TreeItem<MarginAccountDistribution>(new MarginAccountDistribution());

    /**
     * Initial capacity for mapSecDisMxList.
     */
    private final int MAP_CAP = 100;
    /**
     * Default lot size for unit. Quantities are rounded down to a multiple of unit, so unit must
     * not be 0 wherever it is used as a divisor.
     */
    private final int INIT_UNIT = 100;

    /**
     * Allocation formula chosen in allocateCount's switch, "1" to "9". A null value makes
     * allocateCount return 0, and any other value only clears counts.
     */
    private StringProperty countStg = new SimpleStringProperty("");
    /**
     * Split rule used by doQuantityAllocate: "1" gives equal shares, "2" splits by weight and "3"
     * fills the smallest canSell first. Under any other value every row but the last gets a target
     * of 0.
     */
    private StringProperty distStg = new SimpleStringProperty("");
    /**
     * When this is "1", onEfSecAccCountChange forces the custom securities-account limit to equal
     * the effective count.
     */
    private StringProperty accFilterStg = new SimpleStringProperty("");
    private StringProperty security = new SimpleStringProperty("");
    /**
     * Code that decides which figures are computed and which formula branch runs. It is compared
     * as a string, for example "1", "5", "8", "13" or "14".
     */
    private StringProperty marginType = new SimpleStringProperty("");
    /**
     * Amount used by the specified-money formulas.
     */
    private DoubleProperty money = new SimpleDoubleProperty();
    /**
     * Price divisor for the quantity formulas. Most formulas give 0 when it is not positive.
     */
    private DoubleProperty price = new SimpleDoubleProperty();
    /**
     * Fraction of a base figure used by the ratio formulas. In calByCanSell the value 1 takes the
     * full available amount.
     */
    private DoubleProperty percent = new SimpleDoubleProperty();
    /**
     * Lot size. Quantities are rounded down to a multiple of it before unitConvert divides them.
     */
    private IntegerProperty unit = new SimpleIntegerProperty(INIT_UNIT);
    /**
     * Final divisor applied after lot rounding. The default of 1 leaves quantities unchanged.
     */
    private IntegerProperty unitConvert = new SimpleIntegerProperty(1);
    /**
     * Summary figures for the single selected fund account. calCanBuyByMarginTradeType writes them
     * and clearAll resets them, while per-row figures live in each MarginAccountDistribution.
     */
    private LongProperty canBuy = new SimpleLongProperty();
    private LongProperty canSell = new SimpleLongProperty();
    private LongProperty canReturnQuant = new SimpleLongProperty();
    private LongProperty notReturnQuant = new SimpleLongProperty();
    private DoubleProperty canReturnMoney = new SimpleDoubleProperty();
    private DoubleProperty notReturnMoney = new SimpleDoubleProperty();
    private LongProperty canMetal = new SimpleLongProperty();
    /**
     * getValidSecAcc sets this to false when the selected rows carry no quantity. isCountValid
     * reports the result of the last such call.
     */
    private boolean countValid = true;

    /**
     * Copy of the account map taken in createTree, mapping each fund account to its securities
     * accounts.
     */
    private Map<CcsFundAccount, List<SecAccount>> mapAccount;
    /**
     * Number of securities rows currently under the fund items in the tree, recalculated after
     * filtering. Its listener keeps customSecAccCount within this number.
     */
    private IntegerProperty effectiveSecAccCount = new SimpleIntegerProperty();
    /**
     * Upper limit on shown securities rows, applied by filterCtmSec. A value of 0 or less hides
     * them all.
     */
    private IntegerProperty customSecAccCount = new SimpleIntegerProperty();
    /**
     * Text that a securities account's InverstorSecId must contain for the row to stay shown. An
     * empty value disables the search.
     */
    private StringProperty searchSec = new SimpleStringProperty("");
    /**
     * Initial selected state given to every row that createTree builds.
     */
    private BooleanProperty selected = new SimpleBooleanProperty(false);
    /**
     * Set by checkSingle when there is one shown fund row and each securities list holds at most
     * one XSHG and one XSHE account.
     */
    private BooleanProperty single = new SimpleBooleanProperty(false);
    private BooleanProperty normal = new SimpleBooleanProperty(true);//是否普通账号

    /**
     * Referenced security. Its market drives the exchange filter, and its code forms the position,
     * contract and underlying lookup keys. Many figures become 0 while it is null.
     */
    protected RefItem refItem;

    /**池声明*/
    @Inject
    private ExecutorService exe;

    /**定时声明*/
    @Inject
    private MScheduler sdChange;

    /** 创建Tree*/
    public synchronized TreeItem<MarginAccountDistribution> create() throws MException {

        // The scheduler interval is set before anything is scheduled. onFundChange later sends its
        // changed() notice through sdChange.
        sdChange.setInterval(1000);

        // Listeners are wrapped weakly so the source models do not keep this model alive. The only
        // strong references are the lstPosition, lstFund and lstContract fields, which is why they
        // must stay fields rather than local lambdas.
        posModel.changedProperty().addListener(new WeakInvalidationListener(lstPosition));
        fundAccMng.changedProperty().addListener(new WeakInvalidationListener(lstFund));
        contractModel.changedProperty().addListener(new WeakInvalidationListener(lstContract));
        // Positions are queried on the executor only after the listeners are attached, so no
        // change that the query raises on posModel can arrive before lstPosition is in place.
        queryPostition();

        // These listeners are added before createTree. The effective count that createTree sets
        // therefore already reaches onEfSecAccCountChange and, through it, the count filter.
        customSecAccCount.addListener(ob -> {
            onCtmSecAccCountChange();
        });
        effectiveSecAccCount.addListener(ob -> {
            onEfSecAccCountChange();
        });
        // A new search text reruns the whole filter chain, the same way a new account limit does.
        searchSec.addListener((InvalidationListener)(ob) -> {
            onCtmSecAccCountChange();
        });        

        // root is returned even when the account map is null, in which case createTree leaves it
        // without children.
        createTree();

        return root;
    }

    /**
     * Field that keeps a strong reference for the weak wrapper registered in create. Fund changes
     * go to onFundChange.
     */
    private InvalidationListener lstFund = ob -> onFundChange();

    /**
     * Position changes are handled on the FX thread because they touch tree rows. Can-sell and
     * can-return counts are computed first, so the filters and summary figures read the new
     * numbers.
     */
    protected InvalidationListener lstPosition = ob -> Platform.runLater(() -> {
    	calAccountCanSell();
    	calAccountCanRetrunQuant();
    	filterAcc();
    	calCanBuyByMarginTradeType();
    });

    /**
     * Contract changes refresh the per-row outstanding money or quantity only for types 5, 14, 13
     * and 8. Other types only refilter and recompute the summary.
     */
    protected InvalidationListener lstContract = ob -> Platform.runLater(() -> {
        if("5".equals(marginType.getValue())) {
            calAccountnotRetrunMoney();
        }else if("14".equals(marginType.getValue())) {
            calAccountnotRetrunCashMoney();
        }else if("13".equals(marginType.getValue())) {
            calAccountnotRetrunQuant();
        }else if("8".equals(marginType.getValue())) {
            calAccountnotRetrunQuant();
        }
        
        filterAcc();
        calCanBuyByMarginTradeType();
    });

    /**
     * 创建Tree
     */
    protected void createTree() throws MException {
        // Each call assigns new lists to accMxList and mapSecDisMxList. The root row's selection
        // follows the selected property.
        root.getValue().setSelected(isSelected());
        List<MarginAccountDistribution> accList = new LinkedList<>();
        mapSecDisMxList = new HashMap<>(MAP_CAP);
        accMxList = new MarginAccountDistTreeList(root, root.getChildren(), accList);
        // A null account map leaves the new, empty lists in place, and none of the later filters
        // run.
        if(getAccountMap() == null) return;
        mapAccount = new HashMap<>(getAccountMap());
        // The keys are copied into their own set, so the loop does not iterate the map's key view
        // directly.
        Set<CcsFundAccount> accSet = new HashSet<>(mapAccount.keySet());
        for (FundAccount acc : accSet) {
            CcsFundAccount fundAcc = CcsFundAccount.class.cast(acc);
            MarginAccountDistribution accDst = new MarginAccountDistribution();
            accDst.setAcc(fundAcc);
            accDst.setSelected(isSelected());
            accDst.selectedProperty().addListener((InvalidationListener)(ob) -> onAccSelectChange());
            // Fund rows default to weight 0. calCount later overwrites this with the sum of the
            // weights of the selected securities rows.
            accDst.setWeight(mapWeight.get(fundAcc.getNewCashAccntId()) == null ? 0 : mapWeight.get(fundAcc.getNewCashAccntId()));
            accDst.setCount(mapQuantiy.get(fundAcc.getNewCashAccntId()) == null ? 0 : mapQuantiy.get(fundAcc.getNewCashAccntId()));
            accList.add(accDst);
            // update runs after every add, so root's children already contain this fund's item
            // when its securities list is bound below.
            accMxList.update(accList);

            List<MarginAccountDistribution> secAccList = new LinkedList<>();
            for (SecAccount secAcc : mapAccount.get(acc)) {
                MarginAccountDistribution secDst = new MarginAccountDistribution();
                secAccList.add(secDst);
                secDst.setIsSecAcc(true);
                secDst.setSecAcc(secAcc);
                // Securities rows default to weight 1, so a weight split over rows without presets
                // gives equal shares. A change to a row's weight or selection recomputes the fund
                // weights through calCount.
                secDst.setWeight(mapWeight.get(secAcc.getExtSecAccntId()) == null ? 1 : mapWeight.get(secAcc.getExtSecAccntId()));
                secDst.weightProperty().addListener((ob) -> {
                    calCount();
                });
                secDst.setSelected(isSelected());
                secDst.selectedProperty().addListener((InvalidationListener)(ob) -> {
                    calCount();
                });
                secDst.setCount(mapQuantiy.get(secAcc.getExtSecAccntId()) == null ? 0 : mapQuantiy.get(secAcc.getExtSecAccntId()));
            }
            // The fund item is taken at index accList.size() - 1, the position of the row just
            // appended. Its children become this fund's securities rows.
            MxTreeList<MarginAccountDistribution> secMxList = new MarginAccountDistTreeList(root.getChildren().get(accList.size() - 1), root.getChildren().get(accList.size() - 1).getChildren(), secAccList);
            mapSecDisMxList.put(fundAcc.getNewCashAccntId(), secMxList);
        }

        // Visibility and counts are settled once the whole tree exists. checkSingle runs last so
        // it sees the filtered fund list.
        filterFundAcc();
        calEffectiveSecAccCount();
        checkSingle();
    }

    /**
     * 判断单沪深
     * 沪A一个与深A一个时，则判定为单沪深
     * */
    private void checkSingle() {
        // Only a tree with exactly one shown fund row can qualify.
        setSingle(accMxList.getObList().size() == 1);//单个现货账号
        if (!isSingle()) {
            return;
        }
        // Each securities list may hold at most one XSHG and one XSHE account, and two of either
        // ends the check with single false. Example: one XSHG account plus one XSHE account gives
        // sh 1 and sz 1, both under 2, so single stays true.
        for (MxTreeList<MarginAccountDistribution> secMxList : mapSecDisMxList.values()) {//遍历现货账号
            int sh = secMxList.getOrList().filtered(pd -> pd.getSecAcc().getExchange().getRaw().equals("XSHG")).size();
            int sz = secMxList.getOrList().filtered(pd -> pd.getSecAcc().getExchange().getRaw().equals("XSHE")).size();
            setSingle(sh < 2);
            if (!isSingle()) {
                return;
            }
            setSingle(sz < 2);
            if (!isSingle()) {
                return;
            }
        }
        // Reaching this point means single is still true, so every securities row and every fund
        // row is selected.
        mapSecDisMxList.values().forEach(each -> each.getOrList().forEach(sec -> sec.setSelected(true)));
        accMxList.getObList().forEach(each -> each.getValue().setSelected(true));
    }

    /**
     * 过滤现货a账户
     * */
    public void filterAcc(){
        // With no referenced security every row is shown again. Otherwise the securities rows are
        // reduced to the security's exchange.
        if(refItem == null){
            mapSecDisMxList.keySet().forEach(each -> showAll(mapSecDisMxList.get(each)));
            showAll(accMxList);
        }else {
            filterSecAcc();
        }

        // filterFundAcc runs first, so the effective count and the account limit see only funds
        // that still show securities. It runs again at the end because the limit and the search
        // can empty a fund's list.
        filterFundAcc();
        calEffectiveSecAccCount();
        filterCtmSec();
        filterSearchSec();
        filterFundAcc();
        // calCount runs last so the fund weights and the change notice follow the final tree.
        calCount();
    }

    /**
     * 过滤现货a账户
     * */
    protected void filterSecAcc(){
        // Markets other than XSHE and XSHG show every securities row.
        String exchange = refItem.getMarket();
        if(exchange.equals("XSHE")){
            mapSecDisMxList.keySet().forEach(each -> showSZ(mapSecDisMxList.get(each)));
        }else if(exchange.equals("XSHG")){
            mapSecDisMxList.keySet().forEach(each -> showSH(mapSecDisMxList.get(each)));
        }else {
            mapSecDisMxList.keySet().forEach(each -> showAll(mapSecDisMxList.get(each)));
        }
    }

    /**
     * 过滤资金账号
     * */
    private void filterFundAcc(){
        // Every fund row is first marked shown. A fund whose securities list shows nothing is then
        // hidden, and in that same case any fund whose ExtAccntId contains HKD is hidden as well.
        showAll(accMxList);
        mapSecDisMxList.keySet().forEach(each -> {
            if (mapSecDisMxList.get(each).getObList().size() == 0) {
                accMxList.getOrList().forEach(accEach -> {
                    if (accEach.getAcc().getNewCashAccntId().equals(each) || accEach.getAcc().getExtAccntId().contains("HKD")) {
                        accEach.setShow(false);
                    }
                });
            }
        });
        // Applying pdShow makes the fund list follow the show flags just set.
        accMxList.filter(pdShow);
    }

    /**
     * Counts the children of root's current children, that is, the securities items under the fund
     * items the tree holds after filtering. Setting the property triggers onEfSecAccCountChange
     * when the value changes.
     */
    private void calEffectiveSecAccCount() {
        int count = 0;
        for (TreeItem<MarginAccountDistribution> item : root.getChildren()) {
            count += item.getChildren().size();
        }
        setEffectiveSecAccCount(count);
    }

    /**
     * 客户现货a账户数量变化
     * */
    private void onCtmSecAccCountChange() {
        // filterAcc already applies the limit and the search once. The calls after it apply them
        // again to the rows filterAcc left shown, then settle fund visibility and weights.
        filterAcc();
        filterCtmSec();
        filterSearchSec();
        filterFundAcc();
        calCount();
    }

    /**
     * The limit is spent fund by fund, in the key order of mapSecDisMxList. Example with a limit
     * of 5: a fund showing 3 rows keeps all of them and leaves 2. The next fund showing 4 rows
     * keeps indices 0 and 1, hides 2 and 3, and leaves -2. Every later shown fund then hides all
     * its rows.
     */
    private void filterCtmSec() {
        int count = getCustomSecAccCount();
        for (String strEach : mapSecDisMxList.keySet()) {
            boolean accShow = false;
            for (MarginAccountDistribution dist: accMxList.getOrList()) {
                // Hidden funds do not use up the limit, but their lists are still refiltered
                // below.
                if (dist.isShow() && dist.getAcc().getNewCashAccntId().equals(strEach)) {//如果资金账户是显示的
                    accShow = true;
                    break;
                }
            }
            if (accShow) {//资金账号显示，则判定现货账号
                int size = mapSecDisMxList.get(strEach).getOrList().filtered(pd -> pd.isShow()).size();//当前资金账号下一共有多少显示的现货账号
                List<MarginAccountDistribution> showList = mapSecDisMxList.get(strEach).getOrList().filtered(pd -> pd.isShow());
                if (count <= 0) {
                    showList.forEach(each -> each.setShow(false));
                } else {
                    if (count - size < 0) {
                        for (int i = count; i < size; i++) {
                            showList.get(i).setShow(false);
                        }
                    }
                }
                count -= size;
            }
            // Refiltering after the flags change makes the tree drop the rows hidden above.
            mapSecDisMxList.get(strEach).filter(pdShow);
        }
    }

    /**
     * Runs after filterCtmSec, so it can only narrow the rows that the limit left shown. The match
     * is a plain, case-sensitive substring test.
     */
    private void filterSearchSec() {
        String search = getSearchSec();
        if (StringUtils.isEmpty(search)) {
            return;
        }

        for (String strEach : mapSecDisMxList.keySet()) {
            boolean accShow = false;
            for (MarginAccountDistribution dist: accMxList.getOrList()) {
                if (dist.isShow() && dist.getAcc().getNewCashAccntId().equals(strEach)) {//如果资金账户是显示的
                    accShow = true;
                    break;
                }
            }
            if (accShow) {//资金账号显示，则判定现货账号
                List<MarginAccountDistribution> showList = mapSecDisMxList.get(strEach).getOrList().filtered(pd -> pd.isShow());
                showList.forEach(each -> {
                    if (!each.getSecAcc().getInverstorSecId().contains(search)) {
                        each.setShow(false);
                    }
                });
            }
            mapSecDisMxList.get(strEach).filter(pdShow);
        }
    }

    /**
     * 可用现货账号数变化
     * */
    private void onEfSecAccCountChange() {
        // Example of the clamp: effective 4 and custom 6 set custom to 4, while effective 4 and
        // custom 3 leave 3. Any change to custom fires onCtmSecAccCountChange, which refilters and
        // may change the effective count again. The cycle ends once a set keeps the same value,
        // because a JavaFX property does not notify on an equal value.
        if (getAccFilterStg().equals("1")) {//按资金账号查询
            setCustomSecAccCount(getEffectiveSecAccCount());
            return;
        }

        if (getEffectiveSecAccCount() < getCustomSecAccCount()) {
            setCustomSecAccCount(getEffectiveSecAccCount());
        }
    }

    /**
     * Keeps only rows whose show flag is true. Each filter pass hands it to MxTreeList.filter.
     */
    private Predicate<MarginAccountDistribution> pdShow = dist -> {
        if (!dist.isShow()) return false;
        return true;
    };

    /**
     * Shows only XSHE securities rows, hides the rest, then applies the flags.
     */
    private void showSZ(MxTreeList<MarginAccountDistribution> distList) {
        for (MarginAccountDistribution dist : distList.getOrList()) {
            if (!dist.getSecAcc().getExchange().getRaw().equals("XSHE")) {
                dist.setShow(false);
            } else {
                dist.setShow(true);
            }
        }
        distList.filter(pdShow);
    }

    /**
     * Shows only XSHG securities rows, hides the rest, then applies the flags.
     */
    private void showSH(MxTreeList<MarginAccountDistribution> distList) {
        for (MarginAccountDistribution dist : distList.getOrList()) {
            if (!dist.getSecAcc().getExchange().getRaw().equals("XSHG")) {
                dist.setShow(false);
            } else {
                dist.setShow(true);
            }
        }
        distList.filter(pdShow);
    }

    /**
     * A list whose original list is null is left untouched.
     */
    private void showAll(MxTreeList<MarginAccountDistribution> distList) {
        if (distList.getOrList() == null) {
            return;
        }
        distList.getOrList().forEach(each -> each.setShow(true));
        distList.filter(pdShow);
    }

    /**
     * 更新资产
     * */
    public void updateFund(CcsFundAccount praAcc) {
        // Only the row whose NewCashAccntId matches praAcc is refreshed, using a fresh copy
        // fetched under "CCS". If the service returns null, the return leaves that row's figures
        // as they were.
        accMxList.getOrList().forEach(each -> {
            if (each.getAcc().getNewCashAccntId().equals(praAcc.getNewCashAccntId())) {
                FundAccount acc = fundAccMng.getFundAccountNew(praAcc.getNewCashAccntId(), "CCS");
                if(acc == null) return;
                each.getAcc().update(acc);

                // A price that is 0, negative or NaN, or a unit of 0, gives canBuy 0. Example with
                // price 10, unit 100, unitConvert 1 and 10,050 available: 10,050 / 10 = 1,005, and
                // 1,005 / 100 * 100 = 1,000.
                if(!(getPrice() > 0) || getUnit() == 0){
                    each.setCanBuy(0);
                }else {
                	// For type 8 with a referenced security, DsaleAmtBal is added to the available
                	// money before dividing by price.
                	if("8".equals(marginType.getValue()) && refItem != null){
                        long canBuy = (long) ((each.getAcc().getAvailableNew() + each.getAcc().getDsaleAmtBal()) / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                        each.setCanBuy(canBuy);
                    }else {
                        long canBuy = (long) (each.getAcc().getAvailableNew() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                        each.setCanBuy(canBuy);
                    }
                }
            }
        });
    }

    /**刷新资金*/
    public void refresh() {
        // Both queries run on the calling thread, unlike queryPostition.
        fundAccMng.queryFundAccountList();
        posModel.query();
    }
    
    /**
     * 查询持仓
     * */
    private void queryPostition() {
       // The position query runs on the injected executor, so create does not wait for it.
       exe.execute(() -> posModel.query());
    }

    /**
     * All work is queued onto the FX thread. Each fund row is refreshed through updateFund, the
     * per-row figure for the current type is computed, and then the summary. For type 8 no extra
     * per-row step runs, since updateFund has already computed canBuy with DsaleAmtBal included.
     */
    public void onFundChange() {
        try {
            Platform.runLater(() -> {

                accMxList.getOrList().forEach(acc -> updateFund(acc.getAcc()));
                if("5".equals(marginType.getValue())) {
                    calAccountnotRetrunMoney();
                }else if("14".equals(marginType.getValue())) {
                    calAccountnotRetrunCashMoney();
                }else if("3".equals(marginType.getValue()) || "6".equals(marginType.getValue())) {
                    calAccountCanMetal();
                }else if("8".equals(marginType.getValue())) {

                }else if("1".equals(marginType.getValue())) {
                    calAccountCanBuy();
                }else if("2".equals(marginType.getValue())) {
                    calAccountCanSell();
                }
                calCanBuyByMarginTradeType();
                sdChange.schedule((event)-> changed());
            });
        }catch(Exception e) {
            logger.error("刷新现货资金账号及计算可买出错", e);
        }
    }

    /**
     * 获取已选账号
     * */
    public int getSelectedNum() {
        // Counts selected securities rows, looking only under the selected fund items among root's
        // children.
        int i = 0;
        for (TreeItem<MarginAccountDistribution> item : root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                if (subItem.getValue().isSelected()) {
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * 获取选中的现货账号
     * */
    public MarginAccountDistribution getSelectSecAccount(){
        // Returns a row only when exactly one is selected. With none or several selected it
        // returns null.
        if(getSelectedNum() == 1){
            for (TreeItem<MarginAccountDistribution> item : root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
                for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                    if(subItem.getValue().isSelected()){
                        return subItem.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取有效股东账号
     * */
    public List<MarginAccountDistribution> getValidSecAcc() {
        // Collects selected securities rows with a nonzero count under the selected fund items.
        // countValid becomes false when their counts add up to 0, for instance when nothing is
        // selected, and callers read it through isCountValid after this call.
        List<MarginAccountDistribution> list = new LinkedList<>();
        int totalcount = 0;
        countValid = true;
        for (TreeItem<MarginAccountDistribution> item : root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
            for (TreeItem<MarginAccountDistribution> each : item.getChildren()) {
                if (each.getValue().isSelected() && each.getValue().getCount() != 0) {
                    list.add(each.getValue());
                    totalcount += each.getValue().getCount();
                }
            }
        }
        if (totalcount == 0) {
            countValid = false;
        }
        return list;
    }

    /**
     * 资金账号选择改变
     * */
    private void onAccSelectChange() {
        // A change in fund selection recomputes the fund weights and the summary figures, which
        // need exactly one selected fund.
        calSelectedFundAcc();
        calCount();
        calCanBuyByMarginTradeType();
    }

    /**
     * Counts the selected fund items among root's current children.
     */
    private int calSelectedFundAcc() {
        int num = root.getChildren().filtered(ad -> ad.getValue().isSelected()).size();
        return num;
    }
    
    /**
     * 计算可买出
     * 主要是选中股东后，计算可买出
     */
    public void calCanBuyByMarginTradeType() {
        // The summary is shown only when exactly one fund is selected. With none or several
        // selected, every summary figure is reset to 0.
        if (calSelectedFundAcc() != 1) {
            setCanBuy(0);
            setCanSell(0);
            setCanMetal(0);
            setCanReturnMoney(0);
            setCanReturnQuant(0);
            setNotReturnMoney(0);
            setNotReturnQuant(0);
            return;
        }

        TreeItem<MarginAccountDistribution> item = root.getChildren().filtered(ad -> ad.getValue().isSelected()).get(0);

        if(item == null) return;

        // Type 1 computes the buyable quantity from AvailableNew, or from PosBuyAvl when the
        // security's invested target is 货币型. Rounding matches updateFund, and the result is 0 when
        // price, unit or unitConvert is not positive.
        if("1".equals(marginType.getValue())) {//可买资金账号的可用资金

            if(getPrice() <= 0 || getUnitConvert() <= 0 || getUnit() <= 0){
                setCanBuy(0);
            }else {
                long canBuy = (long) (item.getValue().getAcc().getAvailableNew() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                if(refItem != null && "货币型".equals(refItem.getInvestedTarget())){//现货金额
                    canBuy = (long) (item.getValue().getAcc().getPosBuyAvl() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                }
                setCanBuy(canBuy);
            }

        }else if("2".equals(marginType.getValue())) {//原标的对应现货账号的可用数量直接卖出
            // Types 2, 5 and 13 each read one securities row. Exactly one must be selected under
            // the fund, its position is looked up by "ExtSecAccntId,code", and the available
            // quantity is truncated to a long.
            List<TreeItem<MarginAccountDistribution>> subItemList = item.getChildren().filtered(ad -> ad.getValue().isSelected());
            if(subItemList.size() == 1){
                TreeItem<MarginAccountDistribution> treeItem = subItemList.get(0);
                if (treeItem.getValue().getSecAcc() != null && refItem != null) {
                    Position position = posModel.getMapList().get(treeItem.getValue().getSecAcc().getExtSecAccntId() + "," + refItem.getCode());
                    if(position == null){
                        setCanSell(0);
                    }else
                        setCanSell(new Double(position.getSecAvail()).longValue());
                }else {
                    setCanSell(0);
                }
            }else {
                setCanSell(0);
            }

        }else if("3".equals(marginType.getValue())) {//可买资金/(最新价x标的担保品登记证券折算率)
            // Type 3 takes the smaller of two quantities. Example with price 10, unit 100 and
            // unitConvert 1: FcreditAvlNew of 50,000 gives 5,000, and MarginAvlNew of 20,000 with
            // MarginRateFund 0.5 gives 20,000 / 5 = 4,000, so canMetal becomes 4,000.
            if(refItem == null){
                setCanMetal(0);
                return;
            }

            // The underlying is looked up by the code plus the market name that MarketUtils maps
            // from the market id. Without an underlying, canMetal is 0.
            UnderlyingSecurityQuery underlying = underlyModel.getUnderlying(refItem.getCode() + MarketUtils.getMarketNameById(refItem.getMarket()));
            if(underlying == null){
                setCanMetal(0);
                return;
            }

            if(getPrice() <= 0 || getUnitConvert() <= 0 || getUnit() <= 0){
                setCanMetal(0);
            }else {
                long canMetalOne = (long) (item.getValue().getAcc().getFcreditAvlNew() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                long canMetalTwo = canMetalOne;
                if(refItem != null && underlyModel.getUnderlying(refItem.getCode() + MarketUtils.getMarketNameById(refItem.getMarket())) != null){
                    canMetalTwo = (long) (item.getValue().getAcc().getMarginAvlNew() / (getPrice() * underlyModel.getUnderlying(refItem.getCode() + MarketUtils.getMarketNameById(refItem.getMarket())).getMarginRateFund())) / getUnit() * getUnit() / getUnitConvert();
                }
                setCanMetal(Math.min(canMetalOne, canMetalTwo));
            }

        }else if("6".equals(marginType.getValue())) {//可用数量/(最新价x标的担保品登记可买标的折算率)
            // Type 6 follows the same steps as type 3, but uses DcreditAvlNew and MarginRateSec.
            if(refItem == null){
                setCanMetal(0);
                return;
            }

            UnderlyingSecurityQuery underlying = underlyModel.getUnderlying(refItem.getCode() + MarketUtils.getMarketNameById(refItem.getMarket()));
            if(underlying == null){
                setCanMetal(0);
                return;
            }

            if(getPrice() <= 0 || getUnitConvert() <= 0 || getUnit() <= 0){
                setCanMetal(0);
            }else {
                long canMetalOne = (long) (item.getValue().getAcc().getDcreditAvlNew() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                long canMetalTwo = canMetalOne;
                if(refItem != null && underlyModel.getUnderlying(refItem.getCode() + MarketUtils.getMarketNameById(refItem.getMarket())) != null){
                    canMetalTwo = (long) (item.getValue().getAcc().getMarginAvlNew() / (getPrice() * underlyModel.getUnderlying(refItem.getCode() + MarketUtils.getMarketNameById(refItem.getMarket())).getMarginRateSec())) / getUnit() * getUnit() / getUnitConvert();
                }
                setCanMetal(Math.min(canMetalOne, canMetalTwo));
            }

        }else if("5".equals(marginType.getValue())) {//原标的对应可用快速还款资金

            // Type 5 shows RepayCashAvl as the money still owed, and the selected securities row's
            // available quantity as the returnable quantity.
            setNotReturnMoney(item.getValue().getAcc().getRepayCashAvl());

            List<TreeItem<MarginAccountDistribution>> subItemList = item.getChildren().filtered(ad -> ad.getValue().isSelected());
            if(subItemList.size() == 1){
                TreeItem<MarginAccountDistribution> treeItem = subItemList.get(0);
                if (treeItem.getValue().getSecAcc() != null && refItem != null) {
                    Position position = posModel.getMapList().get(treeItem.getValue().getSecAcc().getExtSecAccntId() + "," + refItem.getCode());
                    if(position == null){
                        setCanReturnQuant(0);
                    }else
                        setCanReturnQuant(new Double(position.getSecAvail()).longValue());
                }else {
                    setCanReturnQuant(0);
                }
            }else {
                setCanReturnQuant(0);
            }

        }else if("8".equals(marginType.getValue())) {//负债费率受券
        	
        	// For type 8, a null refItem returns and keeps the previous summary values. A missing
        	// underlying sets the outstanding quantity and canBuy to 0.
        	if(refItem == null)return;
            UnderlyingSecurityQuery underlying = underlyModel.getUnderlying(refItem.getCode() + MarketUtils.getMarketNameById(refItem.getMarket()));
            if(underlying == null){
                setNotReturnQuant(0);
                setCanBuy(0);
                return;
            }
            
            // The outstanding quantity is read from the contract map by "NewCashAccntId,code" and
            // is overwritten only when an entry exists.
            if(contractModel.getMapQty().get(item.getValue().getAcc().getNewCashAccntId() + "," + refItem.getCode()) != null ){
                setNotReturnQuant(contractModel.getMapQty().get(item.getValue().getAcc().getNewCashAccntId() + "," + refItem.getCode()));
            }
            
            if(getPrice() <= 0 || getUnitConvert() <= 0 || getUnit() <= 0){
                setCanBuy(0);
            }else {
                // Rounds the same way as type 1, but with DsaleAmtBal added to AvailableNew.
                long canBuy = (long) ((item.getValue().getAcc().getAvailableNew() + item.getValue().getAcc().getDsaleAmtBal()) / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                setCanBuy(canBuy);
            }
        }else if("13".equals(marginType.getValue())) {//融券偿还
            // Type 13 combines the outstanding quantity from the contract map with the returnable
            // quantity of the one selected securities row.
            if(refItem == null)return;
            UnderlyingSecurityQuery underlying = underlyModel.getUnderlying(refItem.getCode() + MarketUtils.getMarketNameById(refItem.getMarket()));
            if(underlying == null){
                setNotReturnQuant(0);
                setCanReturnQuant(0);
                return;
            }
            
            if(contractModel.getMapQty().get(item.getValue().getAcc().getNewCashAccntId() + "," + refItem.getCode()) != null ){
                setNotReturnQuant(contractModel.getMapQty().get(item.getValue().getAcc().getNewCashAccntId() + "," + refItem.getCode()));
            }

            List<TreeItem<MarginAccountDistribution>> subItemList = item.getChildren().filtered(ad -> ad.getValue().isSelected());
            if(subItemList.size() == 1){
                TreeItem<MarginAccountDistribution> treeItem = subItemList.get(0);
                if (treeItem.getValue().getSecAcc() != null && refItem != null) {
                    Position position = posModel.getMapList().get(treeItem.getValue().getSecAcc().getExtSecAccntId() + "," + refItem.getCode());
                    if(position == null){
                        setCanReturnQuant(0);
                    }else
                        setCanReturnQuant(new Double(position.getSecAvail()).longValue());
                }else {
                    setCanReturnQuant(0);
                }
            }else {
                setCanReturnQuant(0);
            }
        }else if("14".equals(marginType.getValue())) {//融资偿还（资金）
            // Type 14 shows AvailableNew as the repayable money and RepayCashAvl as the money
            // still owed.
            setCanReturnMoney(item.getValue().getAcc().getAvailableNew());
            setNotReturnMoney(item.getValue().getAcc().getRepayCashAvl());
        }
    }

    /**
     * 计算资金账号的可卖数量
     * */
    public void calAccountCanSell() {
        // Does nothing until createTree has built the lists.
        if (mapSecDisMxList == null) {
            return;
        }

        // Each fund's canSell is the sum of its securities rows' available quantities for refItem;
        // for example, rows with 300 and 500 available give the fund 800. Rows without a position
        // are skipped and keep their earlier canSell. While refItem is null no row is touched, but
        // the fund is still set to 0.
        for (String strEach : mapSecDisMxList.keySet()) {
            long canSellTotal = 0;
            for (MarginAccountDistribution subItem : mapSecDisMxList.get(strEach).getOrList()) {
                if (subItem.getSecAcc() != null && refItem != null) {
                    Position position = posModel.getMapList().get(subItem.getSecAcc().getExtSecAccntId() + "," + refItem.getCode());
                    if(position == null)continue;
                    long canSell = new Double(position.getSecAvail()).longValue();
                    subItem.setCanSell(canSell);
                    canSellTotal += canSell;
                }
            }

            for (MarginAccountDistribution accItem : accMxList.getOrList()) {
                if (accItem.getAcc().getNewCashAccntId().equals(strEach)) {
                    accItem.setCanSell(canSellTotal);
                }
            }
        }
    }

    /**
     * 计算资金账号的可买数量
     * */
    public void calAccountCanBuy() {
        // Fills canBuy on every fund row with the same formulas the summary uses for types 8 and
        // 1. A price or unit that is not positive gives 0.
        for (MarginAccountDistribution accItem : accMxList.getOrList()) {
            if(getPrice() > 0 && getUnit() > 0){
            	if("8".equals(marginType.getValue()) && refItem != null){//负债费率受券增加卖出资金
                    long canBuy = (long) ((accItem.getAcc().getAvailableNew() + accItem.getAcc().getDsaleAmtBal()) / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                    accItem.setCanBuy(canBuy);
                }else {
                    long canBuy = (long) (accItem.getAcc().getAvailableNew() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                    if(refItem != null && "货币型".equals(refItem.getInvestedTarget())){
                        canBuy = (long) (accItem.getAcc().getPosBuyAvl() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                    }
                    accItem.setCanBuy(canBuy);
                }
            }else {
                accItem.setCanBuy(0);
            }
        }
    }

    /**
     * 计算所以现货a账号融资买入的数量
     * */
    public void calAccountCanMetal() {
        // Computes the collateral-buy quantity for each fund row. Type 3 uses FcreditAvlNew with
        // MarginRateFund and type 6 uses DcreditAvlNew with MarginRateSec, keeping the smaller of
        // the credit-based and margin-based quantities. A null refItem returns without touching
        // the rows, and a missing underlying sets every row to 0.
        double rate = 0;
        boolean isFund = true;

        if(refItem == null) return;
        UnderlyingSecurityQuery underlying = underlyModel.getUnderlying(refItem.getCode() + MarketUtils.getMarketNameById(refItem.getMarket()));
        
        if(underlying == null){
        	for (MarginAccountDistribution accItem : accMxList.getOrList()) {
                accItem.setCanMeltableCount(0);
            }
        	return;
        }
        
        if("3".equals(marginType.getValue()) && refItem != null){
            rate = underlying.getMarginRateFund();
        }else if("6".equals(marginType.getValue()) && refItem != null){
            rate = underlying.getMarginRateSec();
            isFund = false;
        }
        for (MarginAccountDistribution accItem : accMxList.getOrList()) {
            if(getPrice() > 0 && getUnit() > 0 && refItem != null){
                long canBuy = 0;
                if(isFund){
                    long canMetalOne = (long) (accItem.getAcc().getFcreditAvlNew() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                    long canMetalTwo = canMetalOne;
                    
                    canMetalTwo = (long) (accItem.getAcc().getMarginAvlNew() / (getPrice() * rate)) / getUnit() * getUnit() / getUnitConvert();
                    
                    canBuy = Math.min(canMetalOne, canMetalTwo);
                }else{
                    long canMetalOne = (long) (accItem.getAcc().getDcreditAvlNew() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                    long canMetalTwo = canMetalOne;
                                        
                    canMetalTwo = (long) (accItem.getAcc().getMarginAvlNew() / (getPrice() * rate)) / getUnit() * getUnit() / getUnitConvert();
                    canBuy = Math.min(canMetalOne, canMetalTwo);
                }
                accItem.setCanMeltableCount(canBuy);
            }else {
                accItem.setCanMeltableCount(0);
            }
        }
    }

    /**
     * 资金账号的负债总额
     * */
    public void calAccountnotRetrunMoney() {
        // Every fund row's outstanding money is cleared first, then set from RepayCashAvl.
        for (MarginAccountDistribution accItem : accMxList.getOrList()) {
        	accItem.setNotReturnPrice(0);
        }

        for (MarginAccountDistribution accItem : accMxList.getOrList()) {
        	accItem.setNotReturnPrice(accItem.getAcc().getRepayCashAvl());
        }
    }
    
    /**
     * 现货a账号可用资金+清算资金
     * */
    public void calAccountnotPosBuyPayoffMoney() {
        // Overwrites each fund's PosBuyAvl with AvailableNew plus DsaleAmtBal. Type 1 reads
        // PosBuyAvl for 货币型 securities.
        for (MarginAccountDistribution accItem : accMxList.getOrList()) {
            accItem.getAcc().setPosBuyAvl(accItem.getAcc().getAvailableNew() + accItem.getAcc().getDsaleAmtBal());
        }
    }

    /**
     * 资金账号的负债总额
     * */
    public void calAccountnotRetrunCashMoney() {
        // Clears each fund row's outstanding money, then sets it from RepayCashAvl, the same steps
        // as calAccountnotRetrunMoney.
        for (MarginAccountDistribution accItem : accMxList.getOrList()) {
        	accItem.setNotReturnPrice(0);
        }

        for (MarginAccountDistribution accItem : accMxList.getOrList()) {
            accItem.setNotReturnPrice(accItem.getAcc().getRepayCashAvl());
        }
    }

    /**
     * Uses the same traversal as calAccountCanSell, but writes the totals to canReturnCount on the
     * securities and fund rows.
     */
    public void calAccountCanRetrunQuant() {
        if (mapSecDisMxList == null) {
            return;
        }

        for (String strEach : mapSecDisMxList.keySet()) {
            long canSellTotal = 0;
            for (MarginAccountDistribution subItem : mapSecDisMxList.get(strEach).getOrList()) {
                if (subItem.getSecAcc() != null && refItem != null) {
                    Position position = posModel.getMapList().get(subItem.getSecAcc().getExtSecAccntId() + "," + refItem.getCode());
                    if(position == null)continue;
                    long canSell = new Double(position.getSecAvail()).longValue();
                    subItem.setCanReturnCount(canSell);
                    canSellTotal += canSell;
                }
            }

            for (MarginAccountDistribution accItem : accMxList.getOrList()) {
                if (accItem.getAcc().getNewCashAccntId().equals(strEach)) {
                    accItem.setCanReturnCount(canSellTotal);
                }
            }
        }
    }

    /**
     * A fund row without a contract entry, or any row while refItem is null, keeps its previous
     * notReturnCount.
     */
    public void calAccountnotRetrunQuant() {
        for (MarginAccountDistribution accItem : accMxList.getOrList()) {
            if(refItem != null && contractModel.getMapQty().get(accItem.getAcc().getNewCashAccntId() + "," + refItem.getCode()) != null ){
                accItem.setNotReturnCount(contractModel.getMapQty().get(accItem.getAcc().getNewCashAccntId() + "," + refItem.getCode()));
            }
        }
    }

    /**
     * 计算权重
     * */
    protected void calCount() {
        // Example: selected securities rows with weights 1 and 2, plus an unselected row of weight
        // 3, give the fund weight 3. changed() fires after every recount.
        for (TreeItem<MarginAccountDistribution> accItem : root.getChildren()) {
            int weight = 0;
            for (TreeItem<MarginAccountDistribution> secAccItem : accItem.getChildren().filtered(ad -> ad.getValue().isSelected())) {
                weight += secAccItem.getValue().getWeight();
            }
            accItem.getValue().setWeight(weight);
        }
        changed();
    }

    /**
     * 分配
     * */
    public Number allocateCount() {
        // Old counts are cleared and the summary is recomputed first, so each run starts from zero
        // and the formulas read current figures.
        clearCount(root);
        calCanBuyByMarginTradeType();
        long totalCount = 0;
        double totalPrice = 0;
        if (getCountStg() == null)return 0;
        // Each case fills either a quantity in totalCount or a money total in totalPrice. The type
        // 14 branches produce money.
        switch (getCountStg()) {
            case "1"://按数量分配
                totalCount = calByCount(totalCount);
                break;
            case "2"://按市场市值
                if("14".equals(marginType.getValue())){
                    totalPrice = calByAssetDouble(totalPrice);
                }else if("13".equals(marginType.getValue())){
                    totalCount = calByAssetVoucher(totalCount);
                }else {
                    totalCount = calByAsset(totalCount);
                }
                break;
            case "3"://按可买数量
                totalCount = calByCanBuy(totalCount);
                break;
            case "4"://按可卖数量
                totalCount = calByCanSell(totalCount);
                break;
            case "5"://指定金额
                if("14".equals(marginType.getValue())){
                    totalPrice = calByMoneyDouble(totalPrice);
                }else if("13".equals(marginType.getValue())){
                    totalCount = calByMoneyVoucher(totalCount);
                }else {
                    totalCount = calByMoney(totalCount);
                }
                break;
            case "6"://负债比例
                if("14".equals(marginType.getValue())){
                    totalPrice = calByLiabilitiesRatePrice(totalPrice);
                }else if("5".equals(marginType.getValue())){
                    totalCount = calByLiabilitiesRateCount(totalCount);
                }else if("13".equals(marginType.getValue())){
                    totalCount = calByLiabilitiesRateNoReturnCount(totalCount);
                }else if("8".equals(marginType.getValue())){
                    totalCount = calByLiabilitiesRateNoReturnCount(totalCount);
                }
                break;
            case "7"://资金账号可用资金比例
                totalPrice = calByCashAvl(totalPrice);
                break;
            case "8"://可融买额度
                totalCount = calByCanMeltable(totalCount);
                break;
            case "9"://可融资卖出额度
                totalCount = calByCanMeltableSell(totalCount);
                break;
            default:
                clearCount(root);
                break;
        }
        // A quantity of 0 falls back to the money total. Both branches are promoted to double, so
        // a quantity of 1,000 comes back as 1000.0.
        return totalCount == 0 ? totalPrice : totalCount;
    }

    /**
     * Money total: the sum of AvailableNew times percent over selected funds that have a selected
     * securities row. Example: 20,000 and 30,000 with percent 0.1 give 5,000. Fund counts are not
     * set here, so doQuantityAllocate spreads the count each fund already holds.
     */
    private double calByCashAvl(double totalPrice) {
        for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
            MarginAccountDistribution item = each.getValue();
            double price = item.getAcc().getAvailableNew() * getPercent();
            totalPrice += price;
            doQuantityAllocate(each);
        }
        return totalPrice;
    }

    /**
     * Quantity: RepayCashAvl times percent, divided by price, rounded to the lot and divided by
     * unitConvert. Example: 100,000 × 0.5 / 20 = 2,500, already a multiple of 100. Each fund's
     * count is then split over its securities rows.
     */
    private long calByLiabilitiesRateCount(long total) {
        if(getPrice() <= 0){
            return 0;
        }
        for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
            MarginAccountDistribution item = each.getValue();
            long count = (long) (item.getAcc().getRepayCashAvl() * getPercent() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
            each.getValue().setCount(count);
            total += item.getCount();
            doQuantityAllocate(each);
        }
        return total;
    }

    /**
     * Money total from RepayCashAvl times percent, summed over the selected funds.
     */
    private double calByLiabilitiesRatePrice(double totalPrice) {
        for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
            MarginAccountDistribution item = each.getValue();
            double price = item.getAcc().getRepayCashAvl() * getPercent();
            totalPrice += price;
            doQuantityAllocate(each);
        }
        return totalPrice;
    }

    /**
     * Quantity: the fund's notReturnCount times percent, truncated with no lot rounding. Example:
     * 1,234 × 0.5 = 617.
     */
    private long calByLiabilitiesRateNoReturnCount(long totalCount) {

    	for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
            MarginAccountDistribution item = each.getValue();
            long count = new Double(item.getNotReturnCount() * getPercent()).longValue();
            each.getValue().setCount(count);
            totalCount += count;
            doQuantityAllocate(each);
        }

        return totalCount;
    }

    /**
     * Computes two limits and keeps the smaller. The first is DcreditAvlNew × percent / price,
     * rounded to the lot and divided by unitConvert. The second is MarginAvlNew × percent / (price
     * × MarginRateSec), truncated without lot rounding. Example with price 10, unit 100 and
     * percent 1: 12,340 gives 1,200, and 9,000 at rate 0.5 gives 1,800, so the count is 1,200.
     */
    private long calByCanMeltableSell(long totalCount) {
        if(getPrice() <= 0){
            return 0;
        }
        for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
            MarginAccountDistribution item = each.getValue();
            long count1 = (long) (item.getAcc().getDcreditAvlNew() * getPercent() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
            long count2 = count1;
            if(refItem != null && underlyModel.getUnderlying(refItem.getCode() + MarketUtils.getMarketNameById(refItem.getMarket())) != null){
                count2 = (long) (item.getAcc().getMarginAvlNew() * getPercent() / (getPrice() * underlyModel.getUnderlying(refItem.getCode() + MarketUtils.getMarketNameById(refItem.getMarket())).getMarginRateSec()));
            }
            each.getValue().setCount(Math.min(count1, count2));
            totalCount += item.getCount();
            doQuantityAllocate(each);
        }
        return totalCount;
    }

    /**
     * Same steps as calByCanMeltableSell, but with FcreditAvlNew and MarginRateFund.
     */
    private long calByCanMeltable(long totalCount) {
        if(getPrice() <= 0){
            return 0;
        }
        for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
            MarginAccountDistribution item = each.getValue();
            long count1 = (long) (item.getAcc().getFcreditAvlNew() * getPercent() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
            long count2 = count1;
            if(refItem != null && underlyModel.getUnderlying(refItem.getCode() + MarketUtils.getMarketNameById(refItem.getMarket())) != null){
                count2 = (long) (item.getAcc().getMarginAvlNew() * getPercent() / (getPrice() * underlyModel.getUnderlying(refItem.getCode() + MarketUtils.getMarketNameById(refItem.getMarket())).getMarginRateFund()));
            }
            each.getValue().setCount(Math.min(count1, count2));
            totalCount += item.getCount();
            doQuantityAllocate(each);
        }
        return totalCount;
    }

    /**
     * The total is root's own count. It is split over the selected fund rows, then each fund's
     * share is split over its securities rows.
     */
    private long calByCount(long totalCount) {
        totalCount = doQuantityAllocate(root);
        root.getChildren().filtered(ad -> ad.getValue().isSelected()).forEach(each -> {
            doQuantityAllocate(each);
        });
        return totalCount;
    }

    /**
     * Example: money of 10,500 at price 10 is 1,050 shares, rounded to 1,000 with unit 100. The
     * root split returns the amount actually assigned, which can be less than 1,000 when the 688
     * rule zeroes rows.
     */
    private long calByMoney(long totalCount) {
        if(!"14".equals(marginType.getValue())){
            if(getPrice() <= 0){
                clearCount(root);
                return 0;
            }
            long count = (long) (getMoney() / getPrice());
            totalCount = count / getUnit() * getUnit() / getUnitConvert();
            totalCount = doQuantityAllocate(root, totalCount);
            root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad)).forEach(each -> doQuantityAllocate(each));
        }
        return totalCount;
    }

    /**
     * Returns 0 when refItem is null. Rounding and the two-level split match calByMoney.
     */
    private long calByMoneyVoucher(long totalCount) {
        if(refItem == null) return 0;

        MarketItem marketItem = marketMng.getInfo(refItem);
        if(marketItem == null || marketItem.getNowPrice() <= 0) return 0;

        // Voucher mode prices by the live market price, not the entered price, and allocates
        // nothing when that price is not positive.
        long count = (long) (getMoney() / marketItem.getNowPrice());
        totalCount = count / getUnit() * getUnit() / getUnitConvert();
        totalCount = doQuantityAllocate(root, totalCount);
        root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad)).forEach(each -> doQuantityAllocate(each));
        return totalCount;
    }

    /**
     * Adds getPrice() to the running total.
     */
    private double calByMoneyDouble(double totalPrice) {
        double price = getPrice();
        totalPrice += new Double(price);
        return totalPrice;
    }

    /**
     * Per fund: TotalAssetNew × percent divided by the market price, rounded to the lot and
     * divided by unitConvert. Returns 0 without refItem or without a positive market price.
     */
    private long calByAssetVoucher(long totalCount) {
        if(refItem == null) return 0;
        MarketItem marketItem = marketMng.getInfo(refItem);
        if(marketItem == null || marketItem.getNowPrice() <= 0) return 0;

        for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
            MarginAccountDistribution item = each.getValue();
            long count = (long) (item.getAcc().getTotalAssetNew() * getPercent() / marketItem.getNowPrice()) / getUnit() * getUnit() / getUnitConvert();
            each.getValue().setCount(count);
            totalCount += item.getCount();
            doQuantityAllocate(each);
        }
        return totalCount;
    }

    /**
     * Per fund: TotalAssetNew × percent / price, rounded to the lot. Example: 200,000 × 0.25 / 10
     * = 5,000. For type 14 the guard makes this return 0.
     */
    private long calByAsset(long totalCount) {
        if(!"14".equals(marginType.getValue())){
            if(getPrice() <= 0){
                return 0;
            }
            for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
                MarginAccountDistribution item = each.getValue();
                long count = (long) (item.getAcc().getTotalAssetNew() * getPercent() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                each.getValue().setCount(count);
                totalCount += item.getCount();
                doQuantityAllocate(each);
            }
        }
        return totalCount;
    }

    /**
     * Money total from TotalAssetNew times percent, summed over the selected funds.
     */
    private double calByAssetDouble(double totalPrice) {
        for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
            MarginAccountDistribution item = each.getValue();
            double price= item.getAcc().getTotalAssetNew() * getPercent();
            totalPrice += new Double(price);
            doQuantityAllocate(each);
        }
        return totalPrice;
    }

    /**
     * Per fund: AvailableNew × percent / price, rounded to the lot. Example: 50,000 × 0.3 / 12 =
     * 1,250, which becomes 1,200 with unit 100.
     */
    protected long calByCanBuy(long totalCount) {
        if(getPrice() <= 0){
            return 0;
        }
        for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
            MarginAccountDistribution item = each.getValue();
            long count = (long) (item.getAcc().getAvailableNew() * getPercent() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
            each.getValue().setCount(count);
            totalCount += item.getCount();
            doQuantityAllocate(each);
        }
        return totalCount;
    }

    /**
     * Sets securities counts directly from available positions, without doQuantityAllocate. A
     * percent of 1 takes the full amount; otherwise the share is rounded to the lot, except for
     * type 13. Example: 1,550 available at percent 0.5 is 775, which becomes 700, or stays 775 for
     * type 13. Rows without a position keep the 0 from clearCount, and each fund gets the sum of
     * its rows.
     */
    protected long calByCanSell(long totalCount) {
        for (TreeItem<MarginAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
            long count = 0;
            for (TreeItem<MarginAccountDistribution> eachSub : each.getChildren().filtered(ad -> ad.getValue().isSelected())) {
            	MarginAccountDistribution secAccItem = eachSub.getValue();
                if (secAccItem.getSecAcc() != null && refItem != null) {
                    Position position = posModel.getMapList().get(secAccItem.getSecAcc().getExtSecAccntId() + "," + refItem.getCode());
                    if(position == null)continue;
                    long canSell = new Double(position.getSecAvail()).longValue();
                    if (getPercent() == 1) {
                        secAccItem.setCount((long) (canSell * getPercent()));
                    } else {
                    	if("13".equals(marginType.getValue()) && refItem != null){
                    		secAccItem.setCount((long) (canSell * getPercent()));
                        }else{
                        	secAccItem.setCount((long) (canSell * getPercent()) / getUnit() * getUnit());
                        }
                    }
                    count += secAccItem.getCount();
                    totalCount += secAccItem.getCount();
                }
            }
            each.getValue().setCount(count);
        }
        return totalCount;
    }

    /**
     * 按股东数量分配
     * */
    private long doQuantityAllocate(TreeItem<MarginAccountDistribution> parent, long pTotal) {
        // Splits pTotal over the rows from getCalChildren. Weights are scaled by 100 in both
        // totalWeight and the numerator, so the ratio is unchanged. Example for "2" with 1,000 and
        // weights 1 and 3: totalWeight is 400, and the first target is 1,000 × 1 × 100 / 400 = 250
        // before MathUtils.calCount applies the unit; the last row takes what is left.
        int totalWeight = 0;
        long totalCount = pTotal;

        // Counts of the parent's children and grandchildren are reset before allocating, so
        // results never accumulate across repeated calls; under min-inventory only the root
        // pass resets them, keeping the leaves it assigned.
        if (!getDistStg().equals("3") || parent == root) clearCount(parent);
        // countAcc is the divisor for equal shares. It is only read once a row exists, so an empty
        // list never divides by it.
        int countAcc = getCalChildren(parent).size();

        for (TreeItem<MarginAccountDistribution> ad : getCalChildren(parent)) {
            totalWeight += 100 * ad.getValue().getWeight();
        }

        long assigned = 0L;
        // Min-inventory mode ignores the weight total computed above.
        if (getDistStg().equals("3")) {
            return doAllocateByMin(parent, totalCount);
        }

        for (Iterator<TreeItem<MarginAccountDistribution>> it = getCalChildren(parent).iterator(); 
                it.hasNext(); ) {
            TreeItem<MarginAccountDistribution> ad = it.next();
            // The last row takes the remainder, so whatever earlier rows left over is not lost.
            // MathUtils.calCount receives unit 1 here, and the 688 rule does not apply to this
            // row.
            if (!it.hasNext()) {//如果已经是最后一个
                long count = MathUtils.calCount((totalCount - assigned), 1);
                ad.getValue().setCount(count);
                assigned += count;
                break;
            }

            long target = 0;
            // Example for "1": 1,000 over 3 rows gives a target of 333 for each of the first two,
            // and the third takes 1,000 minus what they received.
            if (getDistStg().equals("1")) {
                target = totalCount / countAcc;
            } else if (getDistStg().equals("2")) {
                if (totalWeight != 0) {
                    target = (totalCount * ad.getValue().getWeight() * 100L / totalWeight);
                }
            }
            long count = MathUtils.calCount(target, getUnit());
            // When the security code starts with 688, a share under 200 is set to 0 and stays in
            // the remainder for the last row.
            if (security.get().startsWith("688") && count < 200) {
                count = 0;
            }
            assigned += count;
            ad.getValue().setCount(count);
        }

        return assigned;
    }

    /**
     * Splits the count already stored on the parent's own value.
     */
    protected long doQuantityAllocate(TreeItem<MarginAccountDistribution> parent) {
        return doQuantityAllocate(parent, parent.getValue().getCount());
    }

    /**
     * 最小库存数量分配
     * */
    protected long doAllocateByMin(TreeItem<MarginAccountDistribution> parent, long totalCount) {

        // Collects every selected securities row under parent's selected fund children, sorts them
        // by canSell ascending, and fills each row up to its canSell until the total is reached;
        // the last row takes whatever remains. Each amount is also added to the row's fund count.
        // Example: with canSell 300, 500 and 800 and 1,000 to place, the rows get 300, 500 and
        // then 200.
        long assigned = 0L;
        List<TreeItem<MarginAccountDistribution>> list = new LinkedList<>();
        parent.getChildren().filtered(ad1 -> ad1.getValue().isSelected() && hasSelectedChd(ad1))
            .forEach(each -> each.getChildren().filtered(ad1 -> ad1.getValue().isSelected())
        .forEach(subEach -> list.add(subEach)));
        list.sort(new CanSellComparator());

        for (Iterator<TreeItem<MarginAccountDistribution>> it = list.iterator(); it.hasNext();) {
            TreeItem<MarginAccountDistribution> ad = it.next();
            if (!it.hasNext()) {//如果已经是最后一个
                long count = MathUtils.calCount((totalCount - assigned), 1);
                ad.getValue().setCount(count);
                assigned += count;

                long prCount = ad.getParent().getValue().getCount() + ad.getValue().getCount();//分配到主表
                ad.getParent().getValue().setCount(prCount);

                break;
            }
            if (totalCount - assigned >= ad.getValue().getCanSell()) {
                ad.getValue().setCount(ad.getValue().getCanSell());
            } else {
                ad.getValue().setCount(totalCount - assigned);
            }

            assigned += ad.getValue().getCount();
            long prCount = ad.getParent().getValue().getCount() + ad.getValue().getCount();
            ad.getParent().getValue().setCount(prCount);
            // Stops as soon as the total is placed, and rows after that keep their cleared count.
            if (assigned == totalCount) break;
        }

        return assigned;
    }

    /**
     * Resets counts on parent's children and on their children, two levels deep. Parent's own
     * count is untouched.
     */
    public void clearCount(TreeItem<MarginAccountDistribution> parent) {
        parent.getChildren().forEach(each -> {
        	each.getValue().setCount(0);
            for (TreeItem<MarginAccountDistribution> sub : each.getChildren()) {
                if (sub != null) {
                	sub.getValue().setCount(0);
                }
            }
        });
    }

    /**
     * Resets every per-row figure on the same two levels as clearCount, leaving counts and weights
     * as they are.
     */
    public void clearCanBuySell(TreeItem<MarginAccountDistribution> parent) {
        parent.getChildren().forEach(each -> {
            each.getValue().setCanBuy(0);
            each.getValue().setCanSell(0);
            each.getValue().setCanMeltableCount(0);
            each.getValue().setCanReturnCount(0);
            each.getValue().setNotReturnCount(0);
            each.getValue().setNotReturnPrice(0);
            for (TreeItem<MarginAccountDistribution> sub : each.getChildren()) {
                if (sub != null) {
                	sub.getValue().setCanBuy(0);
                	sub.getValue().setCanSell(0);
                	sub.getValue().setCanMeltableCount(0);
                	sub.getValue().setCanReturnCount(0);
                	sub.getValue().setNotReturnCount(0);
                	sub.getValue().setNotReturnPrice(0);
                }
            }
        });
    }


    /**
     * Resets only canBuy on those two levels.
     */
    public void clearCanBuy(TreeItem<MarginAccountDistribution> parent) {
        parent.getChildren().forEach(each -> {
            each.getValue().setCanBuy(0);
            for (TreeItem<MarginAccountDistribution> sub : each.getChildren()) {
                if (sub != null) {
                	sub.getValue().setCanBuy(0);
                }
            }
        });
    }

    /**
     * Deselects every fund and securities row, hidden ones included. The null checks allow calls
     * before createTree.
     */
    public void clearSelect() {
        if (accMxList != null) {
            accMxList.getOrList().forEach(each -> each.setSelected(false));
        }
        if (mapSecDisMxList != null) {
            mapSecDisMxList.keySet().forEach(each ->
                mapSecDisMxList.get(each).getOrList().forEach(subEach -> subEach.setSelected(false))
            );
        }
    }

    /**
     * Matches on ExtSecAccntId and the raw exchange. A match is selected only if its fund row is
     * shown, and the search within each fund stops at the first match.
     */
    public void selectSecAcc(String secAcc, String mkt) {
        mapSecDisMxList.keySet().forEach(each -> {
            for (MarginAccountDistribution sub : mapSecDisMxList.get(each).getOrList()) {
                if (sub.getSecAcc().getExtSecAccntId().equals(secAcc) && sub.getSecAcc().getExchange().getRaw().equals(mkt)) {
                    accMxList.getOrList().filtered(pd -> pd.isShow()).forEach(accEach -> {
                        if (accEach.getAcc().getNewCashAccntId().equals(each)) {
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
     * Under each shown fund row, selects every securities row, hidden ones included, and selects
     * the fund row itself.
     */
    public void selectAllSecAcc() {
        mapSecDisMxList.keySet().forEach(each -> {
            for (MarginAccountDistribution sub : mapSecDisMxList.get(each).getOrList()) {
                accMxList.getOrList().filtered(pd -> pd.isShow()).forEach(accEach -> {
                    if (accEach.getAcc().getNewCashAccntId().equals(each)) {
                    	sub.setSelected(true);
                        accEach.setSelected(true);
                    }
                });
            }
        });
    }

    /**
     * Returns false for a fund item with no children, and for any item that has children but none
     * selected. Securities items are leaves and return true.
     */
    protected Boolean hasSelectedChd(TreeItem<MarginAccountDistribution> parent) {
        if (!parent.getValue().isIsSecAcc() && parent.isLeaf()) {
            return false;
        }
        if (!parent.isLeaf() && parent.getChildren().filtered(each -> each.getValue().isSelected()).size() == 0) {
           return false;
        }

        return true;
    }

    /**
     * 按股东权重计算
     * */
    private ObservableList<TreeItem<MarginAccountDistribution>> getCalChildren(TreeItem<MarginAccountDistribution> parent){
        // In weight mode, rows of weight 0 are dropped, so they get nothing and the last nonzero
        // row takes the remainder.
        if (getDistStg().equals("2")) {
            return parent.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad) && ad.getValue().getWeight() != 0);
        }
        return parent.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad));
    }

    /*属性distStgProperty*/
    public final StringProperty distStgProperty() {
        return this.distStg;
    }
    public final String getDistStg() {
        return this.distStgProperty().get();
    }
    public final void setDistStg(final String distStg) {
        this.distStgProperty().set(distStg);
    }

    /*属性countStgProperty*/
    public final StringProperty countStgProperty() {
        return this.countStg;
    }
    public final String getCountStg() {
        return this.countStgProperty().get();
    }
    public final void setCountStg(final String countStg) {
        this.countStgProperty().set(countStg);
    }

    /*属性moneyProperty*/
    public final DoubleProperty moneyProperty() {
        return this.money;
    }
    public final double getMoney() {
        return this.moneyProperty().get();
    }
    public final void setMoney(final double money) {
        this.moneyProperty().set(money);
    }

    /*属性priceProperty*/
    public final DoubleProperty priceProperty() {
        return this.price;
    }
    public final double getPrice() {
        return this.priceProperty().get();
    }
    public final void setPrice(final double price) {
        this.priceProperty().set(price);
    }

    /*属性unitProperty*/
    public final IntegerProperty unitProperty() {
        return this.unit;
    }
    public final int getUnit() {
        return this.unitProperty().get();
    }
    public final void setUnit(final int unit) {
        this.unitProperty().set(unit);
    }

    /*属性percentProperty*/
    public final DoubleProperty percentProperty() {
        return this.percent;
    }
    public final double getPercent() {
        return this.percentProperty().get();
    }
    public final void setPercent(final double percent) {
        this.percentProperty().set(percent);
    }

    /*属性securityProperty*/
    public final StringProperty securityProperty() {
        return this.security;
    }
    public final String getSecurity() {
        return this.securityProperty().get();
    }
    public final void setSecurity(final String security) {
        this.securityProperty().set(security);
    }
    /**
     * Reflects the last getValidSecAcc call, and is true before any call.
     */
    public Boolean isCountValid() {
        return countValid;
    }

    /*属性unitConvertProperty*/
    public final IntegerProperty unitConvertProperty() {
        return this.unitConvert;
    }
    public final int getUnitConvert() {
        return this.unitConvertProperty().get();
    }
    public final void setUnitConvert(final int unitConvert) {
        this.unitConvertProperty().set(unitConvert);
    }

    /*属性effectiveSecAccCountProperty*/
    public final IntegerProperty effectiveSecAccCountProperty() {
        return this.effectiveSecAccCount;
    }
    public final int getEffectiveSecAccCount() {
        return this.effectiveSecAccCountProperty().get();
    }
    public final void setEffectiveSecAccCount(final int effectiveSecAccCount) {
        this.effectiveSecAccCountProperty().set(effectiveSecAccCount);
    }

    /*属性customSecAccCountProperty*/
    public final IntegerProperty customSecAccCountProperty() {
        return this.customSecAccCount;
    }
    public final int getCustomSecAccCount() {
        return this.customSecAccCountProperty().get();
    }
    public final void setCustomSecAccCount(final int customSecAccCount) {
        this.customSecAccCountProperty().set(customSecAccCount);
    }

    /*属性accFilterStgProperty*/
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
     * Source of the fund-to-securities map that createTree reads. An MException thrown here passes
     * out through create.
     */
    protected Map<CcsFundAccount, List<SecAccount>> getAccountMap() throws MException {
        return accMng.getAccountMap();
    }

    /**
     * Initial selection for the rows createTree builds. Changing it later does not reselect
     * existing rows.
     */
    public BooleanProperty selectedProperty() {
        return selected;
    }
    public boolean isSelected() {
        return selectedProperty().get();
    }
    public void setSelected(boolean selected) {
        this.selectedProperty().set(selected);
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
     * Setting a new item applies nothing by itself. filterAcc and the calc methods read it on
     * their next run.
     */
    public void setRefItem(RefItem item) {
        refItem = item;
    }

    public RefItem getRefItem() {
        return refItem;
    }

    /**
     * Exposes the root whose own count calByCount splits.
     */
    public TreeItem<MarginAccountDistribution> getRoot() {
        return root;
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

    public final LongProperty canSellProperty() {
        return this.canSell;
    }


    public final long getCanSell() {
        return this.canSellProperty().get();
    }


    public final void setCanSell(final long canSell) {
        this.canSellProperty().set(canSell);
    }

    public final LongProperty canReturnQuantProperty() {
        return this.canReturnQuant;
    }


    public final long getCanReturnQuant() {
        return this.canReturnQuantProperty().get();
    }


    public final void setCanReturnQuant(final long canReturnQuant) {
        this.canReturnQuantProperty().set(canReturnQuant);
    }

    public final LongProperty notReturnQuantProperty() {
        return this.notReturnQuant;
    }


    public final long getNotReturnQuant() {
        return this.notReturnQuantProperty().get();
    }


    public final void setNotReturnQuant(final long notReturnQuant) {
        this.notReturnQuantProperty().set(notReturnQuant);
    }

    public final LongProperty canMetalProperty() {
        return this.canMetal;
    }


    public final long getCanMetal() {
        return this.canMetalProperty().get();
    }


    public final void setCanMetal(final long canMetal) {
        this.canMetalProperty().set(canMetal);
    }

    /**
     * The value is compared against string codes on each calculation, so a change takes effect at
     * the next recalculation.
     */
    public final StringProperty marginTypeProperty() {
        return this.marginType;
    }


    public final String getMarginType() {
        return this.marginTypeProperty().get();
    }


    public final void setMarginType(final String marginType) {
        this.marginTypeProperty().set(marginType);
    }

    public final DoubleProperty canReturnMoneyProperty() {
        return this.canReturnMoney;
    }


    public final double getCanReturnMoney() {
        return this.canReturnMoneyProperty().get();
    }


    public final void setCanReturnMoney(final double canReturnMoney) {
        this.canReturnMoneyProperty().set(canReturnMoney);
    }

    public final DoubleProperty notReturnMoneyProperty() {
        return this.notReturnMoney;
    }


    public final double getNotReturnMoney() {
        return this.notReturnMoneyProperty().get();
    }


    public final void setNotReturnMoney(final double notReturnMoney) {
        this.notReturnMoneyProperty().set(notReturnMoney);
    }

    /**
     * Resets only the summary properties. Per-row figures are cleared with clearCanBuySell.
     */
    public void clearAll(){
        setCanBuy(0);
        setCanSell(0);
        setCanMetal(0);
        setCanReturnMoney(0);
        setCanReturnQuant(0);
        setNotReturnMoney(0);
        setNotReturnQuant(0);
    }
}
