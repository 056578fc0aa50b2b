package cms.tmx.portfolio.models;

import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.models.CcsPortfPositionModel;
import cms.tmx.utils.MathUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 
 * The Class AllocateQuantityModel.
 */
@Creatable
public class AllocateQuantityModel extends MxModel {

    /** pos model. */
    @Inject
    private CcsPortfPositionModel posModel;
    
    /** model. */
    private PortfolioDistributionModel model;
    
    /** root. */
    private TreeItem<PortfolioAccountDistribution> root;
    
    /**
     * 
     * The Class CanSellComparator.
     *
     * <p>可卖数升序排序</p>
     */
    protected class CanSellComparator implements Comparator<TreeItem<PortfolioAccountDistribution>> {

        @Override
        public int compare(TreeItem<PortfolioAccountDistribution> o1,
                TreeItem<PortfolioAccountDistribution> o2) {
            // Sellable amounts are compared as primitives, giving an ascending order.
            if (o1.getValue().getCanSell() == o2.getValue().getCanSell()) {
                return 0;
            }
            return o1.getValue().getCanSell() >= o2.getValue().getCanSell() ? 1 : -1;
        }
    }
    
    private BooleanProperty normal = new SimpleBooleanProperty(true);
    
    private static final int CAL_BY_ASSET = 1;
    
    private static final int CAL_BY_AVAILABEL = 2;
    
    /**
     * Sets the dist model.
     *
     * @param model the new dist model
     */
    public void setDistModel(PortfolioDistributionModel model) {
        this.model = model;
        root = this.model.getRoot();
    }
    
    /**
     * Allocate count.
     *
     * @return the long
     */
    public long allocateCount() {
        clearCount(root);
        long totalCount = 0;
        if (this.model.getCountStg().isEmpty()) {
            return 0;
        }
        
        // When normal is off, every strategy is treated as a plain count split.
        if (!isNormal()) {
            totalCount = calByCount(totalCount);
            return totalCount;
        }
        
        switch (this.model.getCountStg()) {
        case "1": //散股
            totalCount = calByCount(totalCount);
            return totalCount;
        case "5": //整金额
            totalCount = calByMoney(totalCount);
            return totalCount;
        case "2": //按资产百分比
            totalCount = calByAsset(totalCount);
            return totalCount;
        case "3": //按可买百分比
            totalCount = calByCanBuy(totalCount);
            return totalCount;
        case "4": //可卖股票仓位
            totalCount = calByCanSell(totalCount);
            return totalCount;
        default:
            break;
        }
        
        // This is reached only for an unknown strategy code, so all counts stay at zero and 0 is
        // returned.
        clearCount(root);
        
        return totalCount;
    }
    
    /**
     * Cal by count.
     *
     * @param totalCount the total count
     * @return the long
     */
    private long calByCount(long totalCount) {
        
        clearCount(root);
        
        // The total from the root's own count is split over the selected portfolios first. Each
        // portfolio is then split over its accounts, and each account over its sub-accounts, so
        // the top-down order matters.
        totalCount = doQuantityAllocate(root, false);

        root.getChildren()
        .filtered(ad -> ad.getValue().isSelected())
        .forEach(portfoEach -> {
            
                doQuantityAllocate(portfoEach, true);

                // With strategy "3", the portfolio-level call already fills the sub-accounts
                // through doAllocateByMin, so a second pass per account would clear those counts.
                if (this.model.getDistStg().equals("3")) {
                    return;
                }
                
                portfoEach.getChildren()
                .filtered(ad -> ad.getValue().isSelected())
                .forEach(accEach -> {
                    doQuantityAllocate(accEach, true);
                });
        });
        
        return totalCount;
    }
    
    /**
     * Cal by money.
     *
     * @param totalCount the total count
     * @return the long
     */
    private long calByMoney(long totalCount) {
        // A zero or negative price would make the division meaningless, so all counts are cleared
        // and nothing is allocated.
        if (this.model.getPrice() <= 0) {
            clearCount(root);
            return 0;
        }
        long count = (long) (this.model.getMoney() / this.model.getPrice());
        // Shares are rounded down to a whole lot before dividing by the unit conversion. With
        // money 10500, price 10, unit 100 and convert 1, the raw count 1050 becomes 1000.
        totalCount = count / this.model.getUnit() * this.model.getUnit() / this.model.getUnitConvert();
        // calByCount splits the root's count, so the root takes this total first, unless the
        // root count is bound to the trade model's count, which already follows the money.
        if (!root.getValue().countProperty().isBound()) {
            root.getValue().setCount(totalCount);
        }
        calByCount(totalCount);
        
        return totalCount;
    }
    
    /**
     * Cal by asset.
     *
     * @param totalCount the total count
     * @return the long
     */
    private long calByAsset(long totalCount) {
        return doCalByPct(totalCount, CAL_BY_ASSET);
    }
    
    /**
     * Cal by can buy.
     *
     * @param totalCount the total count
     * @return the long
     */
    private long calByCanBuy(long totalCount) {
        return doCalByPct(totalCount, CAL_BY_AVAILABEL);
    }
    
    /**
     * Cal by can sell.
     *
     * @param totalCount the total count
     * @return the long
     */
    private long calByCanSell(long totalCount) {
        for (TreeItem<PortfolioAccountDistribution> portfoItem 
                : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
            long porfoCount = 0;
            for (TreeItem<PortfolioAccountDistribution> accItem 
                    : portfoItem.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
                long count = 0;
                for (TreeItem<PortfolioAccountDistribution> secItem 
                        : accItem.getChildren().filtered(ad -> ad.getValue().isSelected())) {
                    CcsAccountDistribution secAccItem = (CcsAccountDistribution) secItem.getValue();
                    // The sellable amount comes from the position model for this sub-account and
                    // the reference code. It is truncated to a long.
                    long cansell = new Double(posModel.getCanSell(secAccItem.getSecAcc(), this.model.getRefItem().getCode())).longValue();
                    // A percent of exactly 1 keeps the whole sellable amount, odd lot included.
                    // Any other percent is rounded down to whole units.
                    if (this.model.getPercent() == 1) {
                        secAccItem.setCount((long)(cansell * this.model.getPercent()));
                    } else {
                        secAccItem.setCount((long)(cansell * this.model.getPercent())
                                / this.model.getUnit() * this.model.getUnit());
                    }
                    
                    count += secAccItem.getCount();
                }
                accItem.getValue().setCount(count);
                porfoCount += accItem.getValue().getCount();
            }
            portfoItem.getValue().setCount(porfoCount);
            totalCount += porfoCount;
        }

        return totalCount;
    }
    
    /**
     * Do cal by pct.
     *
     * @param totalCount the total count
     * @param type the type
     * @return the long
     */
    private long doCalByPct(long totalCount, int type) {
        // Without a positive price no share count can be derived. Unlike calByMoney, earlier
        // counts are not cleared here.
        if (this.model.getPrice() <= 0 ) {
            return 0;
        }
        for (TreeItem<PortfolioAccountDistribution> portfoItem 
                : root.getChildren().filtered(pd -> pd.getValue().isSelected() && hasSelectedChd(pd))) {
            long portCount = 0;
            
            for (TreeItem<PortfolioAccountDistribution> accItem 
                    : portfoItem.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))) {
                PortfolioAccountDistribution accDist = accItem.getValue();
                
                double underlyling = (type == CAL_BY_ASSET 
                        ? accDist.getAcc().getAssetAmt() 
                                : accDist.getAcc().getAvailable());

                // Cash times percent over price gives shares, which are floored to whole units and
                // then converted. With 50000 × 0.2 / 10 = 1000 shares and unit 100, the result
                // stays 1000.
                long count = (long) (underlyling * this.model.getPercent() / this.model.getPrice())
                        / this.model.getUnit() * this.model.getUnit()
                        / this.model.getUnitConvert();
                
                accItem.getValue().setCount(count);
                
                // The count set just above is read back from the same object, so the portfolio sum
                // matches the account counts.
                portCount += accDist.getCount();
                
                // Each account's count is then spread evenly over its selected sub-accounts.
                doQuantityAllocate(accItem, true);
            }
            portfoItem.getValue().setCount(portCount);
            
            totalCount += portCount;
        }
        
        return totalCount;
    }
    
    /**
     * Do quantity allocate.
     *
     * @param parent the parent
     * @param isAverage the is average
     * @param pTotal the pre total
     * @return the long
     */
    private long doQuantityAllocate(final TreeItem<PortfolioAccountDistribution> parent, final boolean isAverage, long pTotal) {
        int totalWeight = 0;
        long totalCount = pTotal;
        
        // Clearing runs before the split, but pTotal was read earlier, so the parent's own count
        // is kept. Only its descendants are reset.
        clearCount(parent);
        
        int countAcc = getCalChildren(parent, isAverage).size();
        
        for (TreeItem<PortfolioAccountDistribution> ad : getCalChildren(parent, isAverage)) {
            // Weights are scaled by 100 here and again in the target below, so the factors cancel
            // in the ratio.
            totalWeight += 100 * ad.getValue().getWeight();
        }
        long assigned = 0;

        // Above account level, strategy "3" skips the weight and average split and fills
        // sub-accounts up to their sellable amount instead.
        if (this.model.getDistStg().equals("3")
                && !parent.getChildren().filtered(ad -> !ad.isLeaf()).isEmpty()) {//按可卖数分配
            return doAllocateByMin(parent, totalCount);
        }
        
        for (Iterator<TreeItem<PortfolioAccountDistribution>> it = getCalChildren(parent, isAverage).iterator();
                it.hasNext();) {
            TreeItem<PortfolioAccountDistribution> ad = it.next();
            /*
             * Give all remainders to last account
             */
            if (!it.hasNext()) {
                // The last child takes whatever remains after the others, with no unit rounding,
                // so the parts always add up to the total.
                long count = MathUtils.calCount(totalCount - assigned, 1);
                ad.getValue().setCount(count);
                assigned += count;
                break;
            }
            
            long target = 0;
            if (isAverage) {//均分
                // With 1050 over 4 children, each of the first three gets 262, rounded by unit.
                // The last child gets what is left.
                target = totalCount / countAcc;
            } else { //按权重比例分配
                if (this.model.getDistStg().equals("2")) {
                    // Under any non-average strategy other than "2", target stays 0. All shares
                    // then fall to the last child.
                    target = (totalCount * ad.getValue().getWeight() * 100 / totalWeight);
                }
            }
            
            long count = MathUtils.calCount(target, this.model.getUnit());
            // For codes starting with "688", a share below 200 is set to zero. It then ends up in
            // the remainder for the last child.
            if (this.model.getRefItem() != null 
                    && this.model.getRefItem().getCode().startsWith("688")
                    && count < 200L) {
                count = 0;
            }
            assigned += count;
            ad.getValue().setCount(count);
            
        }
        
        return assigned;
    }
    
    /**
     * Do quantity allocate.
     *
     * @param parent the parent
     * @param isAverage the is average
     * @return the long
     */
    private long doQuantityAllocate(final TreeItem<PortfolioAccountDistribution> parent, final boolean isAverage) {
        return doQuantityAllocate(parent, isAverage, parent.getValue().getCount());
    }
    
    /**
     * Do allocate by min.
     *
     * @param parent the parent
     * @param totalCount the total count
     * @return the long
     */
    protected long doAllocateByMin(final TreeItem<PortfolioAccountDistribution> parent, final long totalCount) {
        long assigned = 0;
        
        List<TreeItem<PortfolioAccountDistribution>> list = new LinkedList<>();
        parent.getChildren()
        .filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))
        .forEach(each -> {
            each.getChildren()
            .filtered(ad -> ad.getValue().isSelected())
            .forEach(subEach -> {
                list.add(subEach);
            });
        });
        // Sub-accounts with the smallest sellable amount are filled first, and the last one takes
        // the rest.
        list.sort(new CanSellComparator());
        for (Iterator<TreeItem<PortfolioAccountDistribution>> it = list.iterator(); it.hasNext();) {
            TreeItem<PortfolioAccountDistribution> ad = it.next();
            if (!it.hasNext()) {
                /* left count */
                long count = MathUtils.calCount(totalCount - assigned, 1);
                ad.getValue().setCount(count);
                assigned += count;
                
                // Each sub-account's count is added to its account, which clearCount reset
                // beforehand.
                long prCount = ad.getParent().getValue().getCount() + ad.getValue().getCount();
                ad.getParent().getValue().setCount(prCount);
                break;
            }
            
            // Each sub-account takes its full sellable amount while the remaining total covers it,
            // and otherwise takes only what remains.
            if ((totalCount - assigned) >= ad.getValue().getCanSell()) {
                ad.getValue().setCount(ad.getValue().getCanSell());
            } else {
                ad.getValue().setCount(totalCount - assigned);
            }
            assigned += ad.getValue().getCount();
            
            long prCount = ad.getParent().getValue().getCount() + ad.getValue().getCount();
            ad.getParent().getValue().setCount(prCount);
            
            // Once the total is used up, the remaining sub-accounts keep the zero set by
            // clearCount.
            if (assigned == totalCount) {
                break;
            }
        }
        return assigned;
    }
    
    /**
     * 
     * The method clear count.
     *
     * @param parent the parent
     */
    public void clearCount(final TreeItem<PortfolioAccountDistribution> parent) {
        // This resets three levels below parent. The parent's own count is left untouched.
        parent.getChildren()
        .forEach(portfoEach -> {
            portfoEach.getValue().setCount(0L);
            portfoEach.getChildren()
            .forEach(accEach -> {
                accEach.getValue().setCount(0L);
                accEach.getChildren()
                .forEach(secEach -> {
                    secEach.getValue().setCount(0L);
                });
            });
        });
    }
    
    /**
     * 
     * The method clear can buy.
     *
     * @param parent the parent
     */
    public void clearCanBuy(final TreeItem<PortfolioAccountDistribution> parent) {
        parent.getChildren().forEach(each -> {
            each.getValue().setCanBuy(0l);
            for (TreeItem<PortfolioAccountDistribution> sub : each.getChildren()) {
                if (sub != null) {
                    sub.getValue().setCanBuy(0l);
                }
            }
        });
    }
    
    /**
     * Clear can buy sell.
     *
     * @param parent the parent
     */
    public void clearCanBuySell(final TreeItem<PortfolioAccountDistribution> parent) {
        parent.getChildren().forEach(each -> {
            each.getValue().setCanBuy(0l);
            each.getValue().setCanSell(0L);
            for (TreeItem<PortfolioAccountDistribution> sub : each.getChildren()) {
                if (sub != null) {
                    sub.getValue().setCanBuy(0l);
                    sub.getValue().setCanSell(0L);
                }
            }
        });
    }
    
    /**
     * Returns false for a leaf that is not a security account, or when no
     * direct child is selected.
     * 
     * @param parent of direct children
     * @return boolean
     */
    private Boolean hasSelectedChd(TreeItem<PortfolioAccountDistribution> parent) {
        // A leaf counts only when it is a security account. An inner node needs at least one
        // selected child.
        if (!parent.getValue().isIsSecAcc() && parent.isLeaf()) {
            return false;
        }
        if (!parent.isLeaf()
                && parent.getChildren().filtered(each -> each.getValue().isSelected())
                .size() == 0) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns the selected children that take part in the allocation.
     * 
     * @param parent the parent
     * @param isAverage the is average
     * @return the children to allocate to
     */
    private ObservableList<TreeItem<PortfolioAccountDistribution>> getCalChildren(
            final TreeItem<PortfolioAccountDistribution> parent, boolean isAverage) {
        // Under weighted strategy "2", children with zero weight are left out. This keeps them out
        // of the divisor and out of the last-child remainder.
        if (!isAverage && this.model.getDistStg().equals("2")) {
            return parent.getChildren()
                    .filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad) && ad.getValue().getWeight() != 0);
        }
        return parent.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad));
    }
    
    /**
     * 
     * The method normal property.
     *
     * @return the booleanproperty
     */
    public final BooleanProperty normalProperty() {
        return normal;
    }

    /**
     * 
     * The method normal.
     *
     * @return true, if successful
     */
    public final boolean isNormal() {
        return normalProperty().get();
    }
    
    /**
     * 
     * The method set normal.
     *
     * @param normal the new normal
     */
    public final void setNormal(boolean normal) {
        normalProperty().set(normal);
    }
}
