/*
 * Takes basket trade items and works out trial order sizes for one side at a time. create copies
 * the items in and builds, for each selected item, one asset entry and one quantity entry.
 * trialAsset keeps the asset entries on the current side with positive weight and picks the one
 * with the smallest weight-to-price ratio. It derives a total amount that gives that asset one
 * lot, then sizes every kept asset from that total. The side is read from the isBuy property.
 * trialQty only forwards a query to the injected average-quantity service.
 */
package cms.tmx.trade.models.basket;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.AvgQtyQueryParam;
import cms.tmx.entity.trade.DailyAvgQty;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.entity.trade.basket.BasketTrialCalAsset;
import cms.tmx.entity.trade.basket.BasketTrialCalQty;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.history.IDailyAvgQtyService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class TrialCalculateModel extends MxModel {

    /**
     * Injected service, used only by trialQty.
     */
    @Inject
    private IDailyAvgQtyService avgQtyService;

    /**
     * 要计算的篮子列表
     */
    private MxList<BasketTradeItem> basketList = new MxList<>();

    /**
     * 篮子里最小资产的列表
     */
    private MxList<BasketTrialCalAsset> minAssetList = new MxList<>();

    /**
     * getCalAssetBySide returns this one list object on every call, so its contents always reflect
     * the latest call.
     */
    private MxList<BasketTrialCalAsset> filteredMinAssetList = new MxList<>();

    /**
     * 篮子里最小数量的列表
     */
    private MxList<BasketTrialCalQty> minQtyList = new MxList<>();

    /**
     * 总买入金额
     */
    private double totalBuyAmount = 0;

    /**
     * 总卖出金额
     */
    private double totalSellAmount = 0;

    /**
     * Starts as false, so the sell side is used until setIsBuy(true) is called.
     */
    private BooleanProperty isBuy = new SimpleBooleanProperty(false);

    @PostConstruct
    public void init() {
    }

    /**
     * 从外部传入集合
     *
     * @param basketTradeItems
     */
    public void create(List<BasketTradeItem> basketTradeItems) {
        // initResource walks the whole basketList, so a second create call would add entries again
        // for items added earlier.
        basketList.getList().addAll(basketTradeItems);
        initResource();
        changed();
    }

    private void initResource() {
        // 用选中的篮子项填入 minAssetList 和 minQtyList
        basketList.getList().stream().forEach(each -> {
            // Unselected items get no entries and so never appear in trial results.
            if (!each.isSelected()) {
                return;
            }
            // The asset and quantity lists grow together, one entry each per selected item, in the
            // same order.
            BasketTrialCalAsset calAsset = new BasketTrialCalAsset();
            calAsset.update(each);
            minAssetList.getList().add(calAsset);

            BasketTrialCalQty calQty = new BasketTrialCalQty();
            calQty.update(each);
            minQtyList.getList().add(calQty);
        });
    }

    public ObservableList<BasketTrialCalAsset> getCalAssetBySide() {
        filteredMinAssetList.clear();
        minAssetList.getList().stream().forEach(each -> {
            // Keeps an asset only if its side matches the model side and its weight is above zero.
            if (isBuy() == each.isBuy() && each.getWeight() > 0) {
                filteredMinAssetList.getList().add(each);
            }
        });
        return filteredMinAssetList.getList();
    }

    /**
     * Holds true when the asset's side equals the model's current side, the same test as the first
     * half of the condition in getCalAssetBySide.
     */
    private Predicate<BasketTrialCalAsset> pd = en -> {
        if (isBuy() && en.isBuy()) {
            return true;
        } else if (!isBuy() && !en.isBuy()) {
            return true;
        } else {
            return false;
        }
    };

    /**
     * 计算当前方向的资产 <br>
     * 1、只计算buy side的买入,  sell side的卖出<br>
     * 2、只计算比例>0的<br>
     */
    public void trialAsset() {
        // 找出 比例/现价 最小的那个资产

        BasketTrialCalAsset minCalAsset = null;
        // A minScale of 0 means nothing has been picked yet, so the first asset is always taken. A
        // later asset replaces it only when its ratio is strictly smaller, so ties keep the
        // earlier one.
        double minScale = 0;
        ObservableList<BasketTrialCalAsset> filteredList = getCalAssetBySide();

        for (BasketTrialCalAsset each : filteredList) {
            double itemScale = 0;
            // Example: a bond with weight 20 and price 100 gives 20*10/100 = 2, and a stock with
            // weight 20 and price 10 also gives 2.
            if (each.isXshgBond() || each.isXsheBond()) {
                // 沪债 深债， weight需要乘以10。 报价不乘
                itemScale = each.getWeight() * 10 / each.getNowPrice();
            } else {
                itemScale = each.getWeight() / each.getNowPrice();
            }
            if (minScale == 0 || minScale > itemScale) {
                minScale = itemScale;
                minCalAsset = each;
            }
        }
        //1)如果存在非债券类的资产，则楼板大小默认为100；
        //2）如果存在上海债券类的资产，则楼板大小默认为1；
        //3）如果存在深圳债券类的资产，则楼板大小默认为10。
        if (minCalAsset == null) {
            // An empty filtered list leaves the totals and quantities unchanged and sends no
            // change notice.
            return;
        }

        // Example: a stock with price 10 and weight 20 gives 10*100 / 0.2 = 5000. The buy total
        // keeps 5 decimals and the sell total keeps 2, and both round up. Doubles pass through
        // String.valueOf so BigDecimal gets the short decimal form.
        if (isBuy()) {
            // 计算总买入金额
            totalBuyAmount = new BigDecimal(String.valueOf(minCalAsset.getNowPrice() * 100))
                .divide(
                    new BigDecimal(String.valueOf(minCalAsset.getWeight() / 100)),
                    5,
                    BigDecimal.ROUND_CEILING).doubleValue();

            // Example: a bond with price 100 and weight 20 gives 10000 / 0.2 = 50000, and dividing
            // by 10 gives 5000.
            if (minCalAsset.isXshgBond() || minCalAsset.isXsheBond()) {
                // 沪债 深债， weight需要乘以10。 报价不乘
                totalBuyAmount = totalBuyAmount / 10;
            }
            reCalQtyAndAmount(filteredList, totalBuyAmount);
        } else {
            // 计算总卖出金额
            totalSellAmount = new BigDecimal(String.valueOf(minCalAsset.getNowPrice() * 100))
                .divide(
                    new BigDecimal(String.valueOf(minCalAsset.getWeight() / 100)),
                    2,
                    BigDecimal.ROUND_CEILING).doubleValue();

            if (minCalAsset.isXshgBond() || minCalAsset.isXsheBond()) {
                // 沪债 深债， weight需要乘以10。 报价不乘
                totalSellAmount = totalSellAmount / 10;
            }
            reCalQtyAndAmount(filteredList, totalSellAmount);
        }
        // Called once, after every filtered asset has been resized.
        changed();
    }

    /**
     * 新的总金额计算完成后 计算篮子所有资产的qty、amount等
     *
     * @param filteredList
     * @param amount
     */
    private void reCalQtyAndAmount(ObservableList<BasketTrialCalAsset> filteredList, double amount) {
        filteredList.stream().forEach(each -> {
            // Assets priced at zero are skipped and keep their previous minQty and amount.
            if (each.getNowPrice() == 0) {
                return;
            }
            // Rounding mode 1 is ROUND_DOWN. The quotient keeps the dividend's scale and longValue
            // drops any fraction. Example: 5000*0.2 / (100*10) = 1, so minQty is 1 and the amount
            // is 100*1*10 = 1000.
            if (each.isXshgBond()) {
                // 上海债券：
                // minQty = 总额 * 重量% / (现价 * 10)，截断取整；金额按 minQty * 10 计算
                each.setMinQty(new BigDecimal(String.valueOf(amount))
                    .multiply(new BigDecimal(String.valueOf(each.getWeight() / 100)))
                    .divide(new BigDecimal(String.valueOf(each.getNowPrice() * 10)), 1)
                    .longValue());

                each.setOrdAmount(new BigDecimal(String.valueOf(each.getNowPrice()))
                    .multiply(new BigDecimal(String.valueOf(each.getMinQty() * 10))).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());

            } else if (each.isXsheBond()) {
                // 深圳债券：
                // minQty = 总额 * 重量% / (现价 * 10)，截断取整后乘以10
                each.setMinQty(new BigDecimal(String.valueOf(amount))
                    .multiply(new BigDecimal(String.valueOf(each.getWeight() / 100)))
                    .divide(new BigDecimal(String.valueOf(each.getNowPrice() * 10)), 1)
                    .longValue() * 10);

                each.setOrdAmount(new BigDecimal(String.valueOf(each.getNowPrice()))
                    .multiply(new BigDecimal(String.valueOf(each.getMinQty()))).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
            } else {
                // 普通资产按100取整
                each.setMinQty(new BigDecimal(String.valueOf(amount))
                    .multiply(new BigDecimal(String.valueOf(each.getWeight() / 100)))
                    .divide(new BigDecimal(String.valueOf(each.getNowPrice() * 100)), 1)
                    .longValue() * 100);

                each.setOrdAmount(new BigDecimal(String.valueOf(each.getNowPrice()))
                    .multiply(new BigDecimal(String.valueOf(each.getMinQty()))).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
            }

        });
    }

    /**
     * Any MException from the service passes straight to the caller.
     */
    public Map<String, DailyAvgQty> trialQty(AvgQtyQueryParam avgParam) throws MException {
        return avgQtyService.query(avgParam);
    }

    public MxList<BasketTradeItem> getBasketList() {
        return basketList;
    }

    public void setBasketList(MxList<BasketTradeItem> basketList) {
        this.basketList = basketList;
    }

    /**
     * The getters return the inner list of the current MxList. The setters replace the whole
     * MxList, so lists fetched earlier stop following the model.
     */
    public ObservableList<BasketTrialCalAsset> getMinAssetList() {
        return minAssetList.getList();
    }

    public void setMinAssetList(MxList<BasketTrialCalAsset> minAssetList) {
        this.minAssetList = minAssetList;
    }

    public ObservableList<BasketTrialCalQty> getMinQtyList() {
        return minQtyList.getList();
    }

    public void setMinQtyList(MxList<BasketTrialCalQty> minQtyList) {
        this.minQtyList = minQtyList;
    }

    public BooleanProperty buyProperty() {
        return isBuy;
    }

    public boolean isBuy() {
        return buyProperty().get();
    }

    /**
     * Changing the side does not recompute anything until getCalAssetBySide or trialAsset is
     * called again.
     */
    public void setIsBuy(boolean isBuy) {
        buyProperty().set(isBuy);
    }

    public double getTotalBuyAmount() {
        return totalBuyAmount;
    }

    /**
     * These totals are overwritten by the next trialAsset run for the same side.
     */
    public void setTotalBuyAmount(double totalBuyAmount) {
        this.totalBuyAmount = totalBuyAmount;
    }

    public double getTotalSellAmount() {
        return totalSellAmount;
    }

    public void setTotalSellAmount(double totalSellAmount) {
        this.totalSellAmount = totalSellAmount;
    }
}
