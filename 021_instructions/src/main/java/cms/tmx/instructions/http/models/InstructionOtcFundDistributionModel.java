/*
 * Builds a three-level JavaFX tree of portfolio, CCS fund account and securities account
 * distribution nodes from the OTC portfolio model, then works out how much can be bought at each
 * level from available funds, price and lot size. create() sets the scheduler interval, starts an
 * asynchronous position query and hooks a weak listener on the position model, so every position
 * change reruns filterAcc and showCanBuy on the FX thread. It then builds the tree. The maps
 * mapPortFolioAcc and mapAccSec link each portfolio node to its account list and each account node
 * to its securities list. The calculation and selection methods walk these maps rather than the
 * tree itself. Change notification goes through the sdReCalculate scheduler instead of firing
 * inline.
 */
package cms.tmx.instructions.http.models;

import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.portfolio.models.FilterAccountModel;
import cms.tmx.portfolio.uitls.PortfolioAccountDistTreeList;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.query.otc.models.OtcFundPositionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionOtcFundDistributionModel extends MxModel {

    /**
     * Supplies the portfolios and, for each one, the map from fund account to securities accounts
     * that createPortfolioTree and createFundAccTree turn into nodes.
     */
    @Inject
    private OtcPortfolioAccountModel otcModel;
    @Inject
    private FilterAccountModel filterModel;
    @Inject
    private OtcFundPositionModel posModel;
    @Inject
    private IFundAccountService ifa;
    /**
     * Runs the position query off the calling thread, both from create via queryPostition and from
     * refresh.
     */
    @Inject
    private ExecutorService exe;
    /**
     * Initial capacity of the two node maps below.
     */
    private final int MAP_CAP = 100;
    /**
     * Starting lot size held by unit, to which fundCanBuy rounds buy quantities down.
     */
    private final int INIT_UNIT = 100;

    private BooleanProperty showCanBuy = new SimpleBooleanProperty(true);
    /**
     * Single figure shown by showCanBuy: an account's can-buy when buying, or a securities
     * account's can-sell when selling.
     */
    private LongProperty canBuy = new SimpleLongProperty();
    private BooleanProperty buy = new SimpleBooleanProperty(true);
    private StringProperty countStg = new SimpleStringProperty("");
    private StringProperty distStg = new SimpleStringProperty("");
    private DoubleProperty money = new SimpleDoubleProperty();
    private DoubleProperty price = new SimpleDoubleProperty();
    private DoubleProperty percent = new SimpleDoubleProperty();
    private IntegerProperty unit = new SimpleIntegerProperty(INIT_UNIT);
    /**
     * Divisor applied after lot rounding in fundCanBuy; the default of 1 leaves the quantity
     * unchanged.
     */
    private IntegerProperty unitConvert = new SimpleIntegerProperty(1);
    private ObjectProperty<RefItem> refItem = new SimpleObjectProperty<>();
    private BooleanProperty repo = new SimpleBooleanProperty(false);
    private boolean hkwolun = false;
    /**
     * Held for the whole tree rebuild in createPortfolioTree.
     */
    private ReentrantLock lock = new ReentrantLock();
    private BooleanProperty single = new SimpleBooleanProperty(false);
    private BooleanProperty selected = new SimpleBooleanProperty(false);
    private StringProperty searchSec = new SimpleStringProperty("");
    protected boolean hasChecked = false;

    /**
     * Interval handed to sdReCalculate in create before any scheduled recalculation can run.
     */
    private static final int RECAL_INTERVAL = 500;
    @Inject
    protected MScheduler sdReCalculate;

    /**
     * The root's value is an empty distribution; only its children, the portfolio nodes, carry
     * data.
     */
    protected TreeItem<PortfolioAccountDistribution> root = new TreeItem<PortfolioAccountDistribution>(new PortfolioAccountDistribution());

    protected MxTreeList<PortfolioAccountDistribution> portfolioMxList;

    /**
     * Keys are portfolio-level nodes; each value manages that portfolio's fund account children
     * and is what calDistCanBuy and calDistCanSell sum over.
     */
    protected Map<PortfolioAccountDistribution, MxTreeList<PortfolioAccountDistribution>> mapPortFolioAcc = new HashMap<>(MAP_CAP);
    /**
     * Keys are fund-account nodes; each value holds that account's securities account nodes.
     */
    protected Map<PortfolioAccountDistribution, MxTreeList<PortfolioAccountDistribution>> mapAccSec = new HashMap<>(MAP_CAP);

    /**
     * Portfolio id to quantity, copied onto each portfolio node's count when the tree is built;
     * ids with no entry get 0.
     */
    protected Map<String, Long> mapQuantiy = new HashMap<>();

    public TreeItem<PortfolioAccountDistribution> getRoot() {
        return root;
    }

    /**
     * The interval is set first so that later changed calls use it. The query runs on the executor
     * and may finish before or after the tree exists. The weak wrapper does not keep lstPosition
     * alive; that is done by the field holding it.
     */
    public synchronized TreeItem<PortfolioAccountDistribution> create() throws MException {
        sdReCalculate.setInterval(RECAL_INTERVAL);
        queryPostition();
        getPosModel().changedProperty().addListener(new WeakInvalidationListener(getLstPosition()));
        createPortfolioTree();
        return root;
    }

    /**
     * Hops to the FX thread because the position query runs on the executor, so its change events
     * may come from another thread.
     */
    protected InvalidationListener lstPosition = ob -> Platform.runLater(() -> {
        filterAcc();
        showCanBuy();
    });
    protected InvalidationListener lstPotfolio = ob -> onFundChange();

    /**
     * Rebuilds the portfolio level from scratch and clears both maps, so nodes from an earlier
     * build are no longer reachable for calculation. Each portfolio is appended and pushed into
     * the tree list one at a time, which keeps the list index equal to the root child index.
     */
    public TreeItem<PortfolioAccountDistribution> createPortfolioTree() throws MException {
        List<PortfolioAccountDistribution> portfolioDistList = new LinkedList<>();
        portfolioMxList = new PortfolioAccountDistTreeList(this.root, this.root.getChildren(), portfolioDistList);
        mapPortFolioAcc.clear();
        mapAccSec.clear();
        lock.lock();

        try {

            for (Portfolio pf : getPortfolios()) {
                PortfolioAccountDistribution dist = new PortfolioAccountDistribution();
                dist.setPortfolio(pf);
                dist.setPortDist(true);
                // A missing quantity becomes 0 rather than a null unboxing.
                dist.setCount(mapQuantiy.get(pf.getId()) == null ? 0 : mapQuantiy.get(pf.getId()));
                // New nodes start with the model-level selected flag.
                dist.setSelected(isSelected());
                portfolioDistList.add(dist);
                portfolioMxList.update(portfolioDistList);

                // If the update did not add a child under root, the entry is dropped so list size
                // and child count stay equal, and no account subtree is built for it.
                if (this.root.getChildren().size() < portfolioDistList.size()) {
                    portfolioDistList.remove(portfolioDistList.size() - 1);
                    continue;
                }

                // The newest child is at index size minus one; for example, the third accepted
                // portfolio gives a list size of 3 and uses child 2 as the root of its account
                // subtree.
                MxTreeList<PortfolioAccountDistribution> fundMxList = createFundAccTree(this.root.getChildren().get(portfolioDistList.size() - 1), getAccSecsMap(pf));
                mapPortFolioAcc.put(dist, fundMxList);
            }
        } finally {
            lock.unlock();
        }

        return root;
    }

    /**
     * Adds one node per fund account that has at least one securities account on exchange XOTC.
     * Its securities list then holds all of that account's securities accounts, including those on
     * other exchanges. The list it returns is bound to fundRoot.
     */
    public MxTreeList<PortfolioAccountDistribution> createFundAccTree(TreeItem<PortfolioAccountDistribution> fundRoot, Map<CcsFundAccount, List<SecAccount>> map) {
        Portfolio port = fundRoot.getValue().getPortfolio();
        List<PortfolioAccountDistribution> accList = new LinkedList<>();
        MxTreeList<PortfolioAccountDistribution> accMxList = new PortfolioAccountDistTreeList(fundRoot, fundRoot.getChildren(), accList);

        // A null or empty map still returns a list bound to fundRoot, so the caller can register
        // it in mapPortFolioAcc.
        if (map == null || map.isEmpty())
            return accMxList;
        for (FundAccount acc : map.keySet()) {
            List<SecAccount> list = map.get(acc);

            // Accounts with no securities accounts get no node.
            if (map.get(acc).isEmpty())
                continue;

            boolean haveOtcSec = list.stream().anyMatch(item -> "XOTC".equals(item.getExchange().getRaw()));

            if (!haveOtcSec)
                continue;

            // The map keys are declared as CcsFundAccount, so this cast matches the key type.
            CcsFundAccount fundAcc = CcsFundAccount.class.cast(acc);
            PortfolioAccountDistribution accDst = new PortfolioAccountDistribution();
            accDst.setAcc(fundAcc);
            accDst.setPortfolio(port);
            accList.add(accDst);
            accMxList.update(accList);

            // Same alignment rule as the portfolio level: an entry that produced no child is
            // removed, and its securities are skipped.
            if (fundRoot.getChildren().size() < accList.size()) {
                accList.remove(accList.size() - 1);
                continue;
            }
            List<PortfolioAccountDistribution> secAccList = new LinkedList<>();

            for (SecAccount secAcc : map.get(acc)) {
                PortfolioAccountDistribution secDst = new PortfolioAccountDistribution();
                secAccList.add(secDst);
                secDst.setIsSecAcc(true);
                secDst.setSecAcc(secAcc);
                secDst.setPortfolio(port);
            }

            // Binds the securities list to the tree item just added for this account, found at
            // index accList size minus one.
            MxTreeList<PortfolioAccountDistribution> secMxList = new PortfolioAccountDistTreeList(fundRoot.getChildren().get(accList.size() - 1), fundRoot.getChildren().get(accList.size() - 1).getChildren(), secAccList);
            mapAccSec.put(accDst, secMxList);

        }

        return accMxList;
    }

    /**
     * Returns a new list holding only portfolios whose account map is non-null and non-empty, so
     * every portfolio node built has at least one fund account entry to examine.
     */
    protected List<Portfolio> getPortfolios() {
        List<Portfolio> portfolios = new ArrayList<>();
        List<Portfolio> portfolioList = otcModel.getPortfolios();
        portfolioList.removeIf(portfolio -> otcModel.getMap(portfolio) == null || otcModel.getMap(portfolio).isEmpty());
        portfolios.addAll(portfolioList);
        return portfolios;
    }

    protected Map<CcsFundAccount, List<SecAccount>> getAccSecsMap(Portfolio pf) {
        return otcModel.getMap(pf);
    }

    private void queryPostition() {
        exe.execute(() -> getPosModel().query());
    }

    /**
     * Order matters: fundCanBuy sets each account's can-buy first, calCanBuySell clears and rolls
     * the totals up to portfolios, secCanSell resets the securities level, and only then is change
     * announced. Synchronized with create so both do not run at once on this model.
     */
    public synchronized void filterAcc() {
        fundCanBuy();
        calCanBuySell();
        secCanSell();
        changed();
    }

    private void onFundChange() {
        changed();
    }

    private void onWeightChange() {
        changed();
    }

    private void onSelectChange() {
        changed();
    }

    /**
     * The MxModel change notification runs as a task on sdReCalculate rather than in the caller's
     * frame.
     */
    @Override
    public void changed() {
        sdReCalculate.schedule(event -> super.changed());
    }

    @Override
    public BooleanProperty changedProperty() {
        return changed;
    }

    /**
     * Shows one figure only when exactly one node is both selected and shown. For example, two
     * selected buy accounts give accNum 2, so the figure is hidden even though canBuy holds the
     * last account's value. In repo mode it is always hidden.
     */
    public void showCanBuy() {
        int accNum = 0;
        if (!isRepo()) {
            if (isBuy()) {

                for (PortfolioAccountDistribution dist : mapAccSec.keySet()) {
                    if (dist.isSelected() && dist.isShow()) {
                        setCanBuy(dist.getCanBuy());
                        accNum++;
                    }
                }
                setShowCanBuy(accNum == 1);

            } else {
                int secNum = 0;
                // Selling counts at the securities account level, so the figure shown is that
                // securities account's can-sell.
                for (MxTreeList<PortfolioAccountDistribution> secList : mapAccSec.values()) {
                    for (PortfolioAccountDistribution secDist : secList.getOrList()) {
                        if (secDist.isSelected() && secDist.isShow()) {
                            secNum++;
                            setCanBuy(secDist.getCanSell());
                        }
                    }
                }
                setShowCanBuy(secNum == 1);
            }
        } else {
            setShowCanBuy(false);
        }
    }

    /**
     * Can-buy per account, computed as available divided by price, truncated, rounded down to a
     * whole lot, then divided by unitConvert. For example, with 10000 available, price 3.0, unit
     * 100 and unitConvert 1: 3333 becomes 33 lots, then 3300, then 3300. Each account is reset to
     * 0 first, so it stays 0 without a refItem, a positive price or a non-zero unit.
     */
    public void fundCanBuy() {
        // Copies the map values so the walk does not iterate the map's live view.
        List<MxTreeList<PortfolioAccountDistribution>> portFolioAccList = new LinkedList(mapPortFolioAcc.values());

        for (MxTreeList<PortfolioAccountDistribution> accList : portFolioAccList) {
            accList.getOrList().forEach(acc -> {
                long canBuy = 0;
                acc.setCanBuy(0);

                if (getRefItem() == null) {
                    getRefItem();
                }

                if (getRefItem() != null && getPrice() > 0 && getUnit() != 0) {
                    canBuy = (long) (getAvailable(acc) / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                    acc.setCanBuy(canBuy);
                }

            });
        }

    }

    /**
     * Sets every securities node's can-sell to 0.
     */
    protected void secCanSell() {
        for (MxTreeList<PortfolioAccountDistribution> secList : mapAccSec.values()) {
            secList.getOrList().forEach(sec -> sec.setCanSell(0L));
        }
    }

    /**
     * Clears portfolio totals and account can-sell first, so with no refItem every total stays 0
     * instead of keeping stale values.
     */
    public void calCanBuySell() {
        clearCanBuySell(getRoot());

        if (getRefItem() == null)
            return;

        calDistCanBuy();

        calDistCanSell();
    }

    /**
     * Each shown portfolio's can-buy is the sum over its shown accounts; for example, accounts at
     * 3300 and 1200 give 4500. A portfolio with no entry in the map keeps the 0 set by
     * clearCanBuySell.
     */
    private void calDistCanBuy() {
        portfolioMxList.getOrList().filtered(pd -> pd.isShow()).forEach(portfo -> {
            long canBuy = 0L;

            if (mapPortFolioAcc.get(portfo) == null) {
                return;
            }

            for (PortfolioAccountDistribution accDist : mapPortFolioAcc.get(portfo).getOrList().filtered(pd -> pd.isShow())) {
                canBuy += accDist.getCanBuy();
            }

            portfo.setCanBuy(canBuy);
        });
    }

    /**
     * Begins by resetting securities can-sell through secCanSell. It then sums shown securities
     * into each shown account and those account totals into the portfolio, so both levels are
     * written on every pass.
     */
    private void calDistCanSell() {

        secCanSell();

        portfolioMxList.getOrList().filtered(pd -> pd.isShow()).forEach(portfo -> {
            long portfoCanSell = 0L;

            if (mapPortFolioAcc.get(portfo) == null) {
                return;
            }

            for (PortfolioAccountDistribution accDist : mapPortFolioAcc.get(portfo).getOrList().filtered(pd -> pd.isShow())) {

                long accCanSell = 0L;

                for (PortfolioAccountDistribution secDist : mapAccSec.get(accDist).getOrList().filtered(pd -> pd.isShow())) {
                    accCanSell += secDist.getCanSell();

                }

                accDist.setCanSell(accCanSell);
                portfoCanSell += accCanSell;
            }

            portfo.setCanSell(portfoCanSell);
        });

    }

    /**
     * Resets buy and sell on every portfolio node and sell on every account node, whether shown or
     * not; account can-buy is left for fundCanBuy to overwrite.
     */
    public void clearCanBuySell(TreeItem<PortfolioAccountDistribution> parent) {
        portfolioMxList.getOrList().forEach(portfo -> {
            portfo.setCanBuy(0);
            portfo.setCanSell(0);
        });

        mapAccSec.keySet().forEach(acc -> acc.setCanSell(0));

    }

    public void clearAll() {
        clearCanBuy(getRoot());
    }

    public void clearCount(TreeItem<PortfolioAccountDistribution> parent) {

    }

    public void clearCanBuy(TreeItem<PortfolioAccountDistribution> parent) {

    }

    /**
     * Walks the actual tree items three levels deep, so only nodes currently present under root
     * are deselected.
     */
    public void clearSelect() {
        getRoot().getChildren().forEach(portfolio -> {
            portfolio.getValue().setSelected(false);
            portfolio.getChildren().forEach(subFundAcc -> {
                subFundAcc.getValue().setSelected(false);
                subFundAcc.getChildren().forEach(subSecAcc -> {
                    subSecAcc.getValue().setSelected(false);
                });
            });
        });
    }

    /**
     * For the portfolio whose id matches and that is shown, selects the portfolio and the shown
     * account with a matching external id. It also selects securities accounts matching both the
     * external id and the raw exchange in every shown account's list. The return only ends the
     * lambda for that key; the loop goes on over the rest.
     */
    public void selectSecAcc(String portfId, String AccId, String secAcc, String mkt) {

        mapPortFolioAcc.keySet().forEach(port -> {
            if (port.getPortfolio().getId().equals(portfId)) {

                if (!port.isShow())
                    return;
                port.setSelected(true);

                mapPortFolioAcc.get(port).getOrList().filtered(pd -> pd.isShow()).forEach(acc -> {
                    if (acc.getAcc().getExtAccntId().equals(AccId))
                        acc.setSelected(true);

                    mapAccSec.get(acc).getOrList().filtered(pd -> pd.getSecAcc().getExtSecAccntId().equals(secAcc) && pd.getSecAcc().getExchange().getRaw().equals(mkt)).forEach(sec -> {
                        sec.setSelected(true);
                    });

                });
                return;
            }
        });
    }

    /**
     * refresh view
     */
    public void refresh() {
        // Results reach the tree through the lstPosition listener registered in create, not
        // through this call.
        exe.execute(() -> getPosModel().query());
    }

    public BooleanProperty showCanBuyProperty() {
        return showCanBuy;
    }

    public boolean isShowCanBuy() {
        return showCanBuyProperty().get();
    }

    public void setShowCanBuy(boolean showCanBuy) {
        showCanBuyProperty().set(showCanBuy);
    }

    public LongProperty canBuyProperty() {
        return canBuy;
    }

    public long getCanBuy() {
        return canBuyProperty().get();
    }

    public void setCanBuy(long canBuy) {
        canBuyProperty().set(canBuy);
    }

    public BooleanProperty buyProperty() {
        return buy;
    }

    public boolean isBuy() {
        return buyProperty().get();
    }

    public void setBuy(boolean buy) {
        buyProperty().set(buy);
    }

    public StringProperty countStgProperty() {
        return countStg;
    }

    public String getCountStg() {
        return countStgProperty().get();
    }

    public void setCountStg(String countStg) {
        countStgProperty().set(countStg);
    }

    public StringProperty distStgProperty() {
        return distStg;
    }

    public String getDistStg() {
        return distStgProperty().get();
    }

    public void setDistStg(String distStg) {
        distStgProperty().set(distStg);
    }

    public DoubleProperty moneyProperty() {
        return money;
    }

    public double getMoney() {
        return moneyProperty().get();
    }

    public void setMoney(double money) {
        moneyProperty().set(money);
    }

    public DoubleProperty priceProperty() {
        return price;
    }

    public double getPrice() {
        return priceProperty().get();
    }

    public void setPrice(double price) {
        priceProperty().set(price);
    }

    public DoubleProperty percentProperty() {
        return percent;
    }

    public double getPercent() {
        return percentProperty().get();
    }

    public void setPercent(double percent) {
        percentProperty().set(percent);
    }

    public IntegerProperty unitProperty() {
        return unit;
    }

    public int getUnit() {
        return unitProperty().get();
    }

    public void setUnit(int unit) {
        unitProperty().set(unit);
    }

    public IntegerProperty unitConvertProperty() {
        return unitConvert;
    }

    public int getUnitConvert() {
        return unitConvertProperty().get();
    }

    public void setUnitConvert(int unitConvert) {
        unitConvertProperty().set(unitConvert);
    }

    protected MxTreeList<PortfolioAccountDistribution> getPortfolioMxList() {
        return portfolioMxList;
    }

    protected Map<PortfolioAccountDistribution, MxTreeList<PortfolioAccountDistribution>> getMapPortFolioAcc() {
        return mapPortFolioAcc;
    }

    protected Map<PortfolioAccountDistribution, MxTreeList<PortfolioAccountDistribution>> getMapAccSec() {
        return mapAccSec;
    }

    public ObjectProperty<RefItem> refItemProperty() {
        return refItem;
    }

    public RefItem getRefItem() {
        return refItemProperty().get();
    }

    public void setRefItem(RefItem refItem) {
        refItemProperty().set(refItem);
    }

    public BooleanProperty repoProperty() {
        return repo;
    }

    public boolean isRepo() {
        return repoProperty().get();
    }

    public void setRepo(boolean repo) {
        repoProperty().set(repo);
    }

    public BooleanProperty singleProperty() {
        return single;
    }

    public boolean isSingle() {
        return singleProperty().get();
    }

    public void setSingle(boolean single) {
        singleProperty().set(single);
    }

    public InvalidationListener getLstPosition() {
        return lstPosition;
    }

    /**
     * Only a listener set before create is registered, because create wraps whatever
     * getLstPosition returns at that moment.
     */
    public void setLstPosition(InvalidationListener lstPosition) {
        this.lstPosition = lstPosition;
    }

    public InvalidationListener getLstPotfolio() {
        return lstPotfolio;
    }

    public void setLstPotfolio(InvalidationListener lstPotfolio) {
        this.lstPotfolio = lstPotfolio;
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public boolean isSelected() {
        return selectedProperty().get();
    }

    public void setSelected(boolean selected) {
        selectedProperty().set(selected);
    }

    public final StringProperty searchSecProperty() {
        return searchSec;
    }

    public final String getSearchSec() {
        return searchSecProperty().get();
    }

    public final void setSearchSec(String searchSec) {
        searchSecProperty().set(searchSec);
    }

    public boolean isHkwolun() {
        return hkwolun;
    }

    public void setHkwolun(boolean hkwolun) {
        this.hkwolun = hkwolun;
    }

    public OtcFundPositionModel getPosModel() {
        return posModel;
    }

    /**
     * Source of funds for fundCanBuy; subclasses can override it to compute can-buy from a
     * different figure.
     */
    public double getAvailable(CcsAccountDistribution item) {
        return item.getAcc().getAvailable();
    }

}
