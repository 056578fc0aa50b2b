/*
 * Builds and maintains the FIX account-distribution tree, where each fund-account row has child
 * security-account rows carrying quantities and weights. In active mode the accounts come from the
 * instruction type and the inherited filtering applies. In passive mode fillAccount loads one
 * instruction's account rows into quantity and weight maps. It then rebuilds the tree with
 * createFixTree and leaves only the instruction's first account pair shown. Sellable quantities
 * for the buy cap, per-row counts and fund totals are read from the shared FixPositionModel, whose
 * position query starts on the executor when the tree is created.
 */
package cms.tmx.instructions.models.fix;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.query.current.models.InstructionAccountModelNew;
import cms.tmx.trade.models.CcsAccountDistributionModel;
import cms.tmx.trade.utils.CcsAccountDistTreeList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class FixTradeAccountDistributionModel  extends CcsAccountDistributionModel
{
    @Inject
    private MxAlert alert;
    
    @Inject
    private InstructionAccountModelNew instructionAccModel;
    
    private ObSimpleInstruction instruction;
    
    @Inject
    private FixPositionModel posModel;
    
    /**
     * True means the tree follows the instruction type; fillAccount switches it to false for a
     * given instruction.
     */
    private BooleanProperty active = new SimpleBooleanProperty(true);
    
    /**
     * Read by getAccountMap in active mode and set through setInstructPanelType.
     */
    private StringProperty instructType = new SimpleStringProperty("");
    
    /**
     * Returns the active account map for the instruction type, or the instruction's passive account map when inactive.
     */
    public Map<CcsFundAccount, List<SecAccount>> getAccountMap() throws MException
    {
        // Active mode selects by instructType; passive mode by the stored instruction, which
        // fillAccount or setInstruction must have set first.
        if (isActive())
        {
            return instructionAccModel.getActiveAccMap(getInstructType());
        }
        else
        {
            return instructionAccModel.getPassiveAccMap(instruction);
        }
    }
    
    @Override
    public synchronized javafx.scene.control.TreeItem<cms.tmx.entity.trade.CcsAccountDistribution> create()
            throws MException
    {
        // The weak wrappers hold lstPosition and lstFund only weakly, so those listeners stay
        // registered as long as this model keeps its own references to them.
        posModel.changedProperty().addListener(new WeakInvalidationListener(lstPosition));
        fundAccMng.changedProperty().addListener(new WeakInvalidationListener(lstFund));
        // Runs on the executor so tree creation does not wait for the position query; sellable
        // values become available once it finishes.
        queryPostition();
        buy.addListener((InvalidationListener) ob -> calCanBuy());
        customSecAccCount.addListener(ob -> onCtmSecAccCountChange());
        effectiveSecAccCount.addListener(ob -> onEfSecAccCountChange());
        searchSec.addListener((InvalidationListener) ob -> onCtmSecAccCountChange());
        createTree();
        return root;
    }
    
    protected void queryPostition()
    {
        exe.execute(() -> {
            posModel.initQuery();
        });
    }
    
    public void hide()
    {
        // Clears the show flag on every security row of every fund, then on the fund rows,
        // reapplying the pdShow filter to each list.
        mapSecDisMxList.keySet().forEach(each -> {
            hideAll(mapSecDisMxList.get(each));
        });
        hideAll(accMxList);
    }
    
    protected void hideAll(MxTreeList<CcsAccountDistribution> distList)
    {
        // A list with no original rows has nothing to hide.
        if (distList.getOrList() == null)
        {
            return;
        }
        distList.getOrList().forEach(each -> {
            each.setShow(false);
        });
        distList.filter(pdShow);
    }
    
    protected void calCanBuyByPosition(TreeItem<CcsAccountDistribution> item)
    {
        List<TreeItem<CcsAccountDistribution>> subItemList = item.getChildren()
                .filtered(ad -> ad.getValue().isSelected());
        
        // Only a single selected security account gives a buy cap: its sellable quantity truncated
        // to a whole number, e.g. 1500.9 becomes 1500. None or several selected give 0.
        if (subItemList.size() == 1)
        {
            long cansell = new Double(posModel.getCanSell(subItemList.get(0).getValue().getSecAcc(), getSecurity()))
                    .longValue();
            setCanBuy(cansell);
        }
        else
        {
            setCanBuy(0);
        }
        
    }
    
    @Override
    public void calAccountCanSell()
    {
        if (mapSecDisMxList == null)
        {
            return;
        }
        // For each fund's ext id, sums the truncated sellable quantity of all its security rows,
        // shown or not, and writes the total to every fund row with that ext id. Example: sellable
        // 300.7 and 200 store 300 and 200, fund total 500.
        for (String strEach : mapSecDisMxList.keySet())
        {
            Iterator<CcsAccountDistribution> iterator = mapSecDisMxList.get(strEach).getOrList().iterator();

            long canSellTotal = 0;
            long canSell;
            CcsAccountDistribution subItem;
            while (iterator.hasNext())
            {
                subItem = iterator.next();
                canSell = new Double(posModel.getCanSell(subItem.getSecAcc(), getSecurity())).longValue();
                subItem.setCanSell(canSell);
                canSellTotal += canSell;
            }
            
            for (CcsAccountDistribution accItem : accMxList.getOrList())
            {
                if (accItem.getAcc().getExtAccntId().equals(strEach))
                {
                    accItem.setCanSell(canSellTotal);
                }
            }
        }
    }
    
    protected long calByCanSell(long totalCount)
    {
        // Only selected funds that have a selected child are counted. Each fund's count becomes
        // the sum of its selected security rows, and the same amounts are added onto the
        // totalCount passed in.
        for (TreeItem<CcsAccountDistribution> each : root.getChildren()
                .filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad)))
        {
            long count = 0;
            for (TreeItem<CcsAccountDistribution> eachSub : each.getChildren()
                    .filtered(ad -> ad.getValue().isSelected()))
            {
                CcsAccountDistribution secAccItem = eachSub.getValue();
                long cansell = new Double(posModel.getCanSell(secAccItem.getSecAcc(), getSecurity())).longValue();
                // A percent of exactly 1 keeps the whole sellable quantity even if it is not a lot
                // multiple. Otherwise the share is truncated, then rounded down to whole units.
                // Example: sellable 1250, percent 0.5, unit 100 gives 625, then 600.
                if (getPercent() == 1d)
                {
                    secAccItem.setCount((long) (cansell * getPercent()));
                }
                else
                {
                    secAccItem.setCount((long) (cansell * getPercent()) / getUnit() * getUnit());
                }
                count += secAccItem.getCount();
                totalCount += secAccItem.getCount();
            }
            each.getValue().setCount(count);
        }
        return totalCount;
    }
    
    @Override
    public void filterAcc()
    {
        // Passive mode keeps the accounts as fillAccount arranged them and only recomputes counts.
        if (isActive())
        {
            super.filterAcc();
        }
        else
        {
            calCount();
        }
    }
    
    /**
     * Rebuilds the tree from the accounts and quantities of the given instruction.
     */
    public void fillAccount(ObSimpleInstruction instruction)
    {
        // The old rows and both maps are cleared first so a previous instruction's quantities
        // cannot carry into the new tree.
        removeTree();
        mapQuantiy.clear();
        mapWeight.clear();
        
        this.instruction = instruction;
        List<AccntSecInfo> list = instruction.getOrderDetail().getAccntSecInfo();
        
        String secMarket = instruction.getSecMarket();
        
        // Step orders take the available quantity and other orders the order quantity; both
        // branches otherwise fill the maps the same way.
        if (instruction.getIsOrderStep())
        {
            list.forEach(accSec -> {
                
                long oldCount = 0;
                // A cash account's weight adds up its rows, each of weight 1, as its quantity does.
                int oldWeight = 0;
                
                // Cash ids accumulate across rows, while security ids are overwritten. Example:
                // rows (C, S1, 300) and (C, S2, 200) give C → 500 with weight 2, and S1 → 300 and
                // S2 → 200, each with weight 1. A repeated S1 keeps only its last quantity.
                if (mapQuantiy.get(accSec.getAccountId().getCashAccntId()) != null)
                {
                    oldCount = mapQuantiy.get(accSec.getAccountId().getCashAccntId());
                }
                if (mapWeight.get(accSec.getAccountId().getCashAccntId()) != null)
                {
                    oldWeight = mapWeight.get(accSec.getAccountId().getCashAccntId());
                }
                
                mapQuantiy.put(accSec.getAccountId().getSecAccntId(), (long) accSec.getAvailableQty());
                mapQuantiy.put(accSec.getAccountId().getCashAccntId(),
                        (long) (accSec.getAvailableQty() + oldCount));
                
                mapWeight.put(accSec.getAccountId().getSecAccntId(), 1);
                mapWeight.put(accSec.getAccountId().getCashAccntId(), 1 + oldWeight);
            });
        }
        else
        {
            list.forEach(accSec -> {
                
                long oldCount = 0;
                int oldWeight = 0;
                
                if (mapQuantiy.get(accSec.getAccountId().getCashAccntId()) != null)
                {
                    oldCount = mapQuantiy.get(accSec.getAccountId().getCashAccntId());
                }
                if (mapWeight.get(accSec.getAccountId().getCashAccntId()) != null)
                {
                    oldWeight = mapWeight.get(accSec.getAccountId().getCashAccntId());
                }
                
                mapQuantiy.put(accSec.getAccountId().getSecAccntId(), (long) accSec.getOrderQty());
                mapQuantiy.put(accSec.getAccountId().getCashAccntId(),
                        (long) (accSec.getOrderQty() + oldCount));
                
                mapWeight.put(accSec.getAccountId().getSecAccntId(), 1);
                mapWeight.put(accSec.getAccountId().getCashAccntId(), 1 + oldWeight);
            });
        }
        // Must come before createFixTree, which reads isSelected() for every row; it also puts
        // filterAcc into passive mode.
        setActive(false);
        setSelected(true);
        try
        {
            createFixTree(secMarket);
            // 被动同步窗口只保留主单资金账号和交易账号
            accMxList.getOrList().forEach(item -> {
                
                // Compares against the first detail row, so the list needs at least one entry;
                // only the fund with that new cash id stays shown.
                if (!item.getAcc().getNewCashAccntId().equals(list.get(0).getAccountId().getCashAccntId()))
                {
                    item.setShow(false);
                }
                else
                {
                    item.setShow(true);
                    
                    MxTreeList<CcsAccountDistribution> secs = mapSecDisMxList.get(item.getAcc().getExtAccntId());
                    if (secs != null)
                    {
                        secs.getOrList().forEach(sec -> {
                            // Within that fund, only the security account with the first row's
                            // security id stays shown.
                            if (!sec.getSecAcc().getNewSecAccntId().equals(list.get(0).getAccountId().getSecAccntId()))
                            {
                                sec.setShow(false);
                            }
                            else
                            {
                                sec.setShow(true);
                            }
                        });
                    }
                }
            });
            accMxList.filter(pdShow);
        }
        catch (MException e)
        {
            alert.alert(Alert.AlertType.ERROR, "构建FIX协议交易账号树失败" + e.getMessage());
        }
    }
    
    public void createFixTree(String market) throws MException
    {
        root.getValue().setSelected(isSelected());
        List<CcsAccountDistribution> accList = new LinkedList<CcsAccountDistribution>();
        // Fresh structures replace the old ones on each call; when the account map is null the
        // tree is left with no rows.
        mapSecDisMxList = new ConcurrentHashMap<>(100);
        accMxList = new CcsAccountDistTreeList(root, root.getChildren(), accList);
        
        if (accMng.getAccountMap() == null)
        {
            return;
        }
        // Works on copies of the account map and of its key set.
        mapAccount = new HashMap<>(accMng.getAccountMap());
        
        Set<CcsFundAccount> accSet = new HashSet<>(mapAccount.keySet());
        
        for (FundAccount acc : accSet)
        {
            
            CcsFundAccount fundAcc = CcsFundAccount.class.cast(acc);
            CcsAccountDistribution accDst = new CcsAccountDistribution();
            accDst.setAcc(fundAcc);
            
            // Rows start with the model's selection and recompute counts when it changes.
            accDst.setSelected(isSelected());
            accDst.selectedProperty().addListener((InvalidationListener) ob -> onAccSelectChange());
            // The null check and the read both use the new cash id.
            accDst.setWeight(mapWeight.get(fundAcc.getNewCashAccntId()) == null ? 0
                    : mapWeight.get(fundAcc.getNewCashAccntId()));
            // A fund absent from the instruction gets count 0, as it gets weight 0.
            accDst.setCount(mapQuantiy.get(fundAcc.getNewCashAccntId()) == null ? 0
                    : mapQuantiy.get(fundAcc.getNewCashAccntId()));
            accDst.setAccntName(fundAcc.getAccountName());
            
            accList.add(accDst);
            
            // accMxList is refreshed with the growing list on each pass, before the child list
            // below looks up this fund's tree item.
            accMxList.update(accList);
            
            List<CcsAccountDistribution> secAccList = new LinkedList<CcsAccountDistribution>();
            
            for (SecAccount secAcc : mapAccount.get(acc))
            {
                // Only security accounts on the instruction's market get rows.
                if (!market.equals(secAcc.getExchange().getRaw()))
                {
                    continue;
                }
                CcsAccountDistribution secDst = new CcsAccountDistribution();
                
                boolean isHkAccnt = "SHSC".equals(secAcc.getExchange().getRaw())
                        || "SZSC".equals(secAcc.getExchange().getRaw());
                // A row joins the list only when its exchange kind (SHSC/SZSC or not) matches
                // isHkwolun(); a mismatched row is still configured below but never added.
                if ((isHkwolun() && isHkAccnt))
                {
                    secAccList.add(secDst);
                }
                else if (!isHkwolun() && !isHkAccnt)
                {
                    secAccList.add(secDst);
                }
                
                secDst.setIsSecAcc(true);
                secDst.setSecAcc(secAcc);
                secDst.setAccParentId(fundAcc.getParentId());
                // Security keys are the plain security account id. A missing weight
                // defaults to 1 and a missing count defaults to 0.
                secDst.setWeight(mapWeight
                        .get(secAcc.getNewSecAccntId()) == null ? 1
                                : mapWeight.get(secAcc.getNewSecAccntId()));
                secDst.weightProperty().addListener(ob -> calCount());
                secDst.setSelected(isSelected());
                secDst.selectedProperty().addListener((InvalidationListener) ob -> calCount());
                secDst.setCount(
                        mapQuantiy.get(secAcc.getNewSecAccntId()) == null ? 0
                                : mapQuantiy.get(secAcc.getNewSecAccntId()));
            }
            // Takes root's child at index accList.size() - 1, the slot matching the fund row just
            // appended.
            MxTreeList<CcsAccountDistribution> secMxList = new CcsAccountDistTreeList(root.getChildren()
                    .get(accList.size() - 1), ((TreeItem) root.getChildren().get(accList.size() - 1)).getChildren(),
                    secAccList);
            // Keyed by ext account id, which hide, calAccountCanSell and fillAccount use to reach
            // a fund's security rows.
            mapSecDisMxList.put(fundAcc.getExtAccntId(), secMxList);
            
        }
        filterFundAcc();
        calEffectiveSecAccCount();
        checkSingle();
    }
    
    public void removeTree()
    {
        // Removes every top-level row; createFixTree later replaces mapSecDisMxList and accMxList.
        root.getChildren().remove(0, root.getChildren().size());
    }
    
    public BooleanProperty activeProperty()
    {
        return active;
    }
    
    public boolean isActive()
    {
        return activeProperty().get();
    }
    
    public void setActive(boolean active)
    {
        activeProperty().set(active);
    }
    
    public ObSimpleInstruction getInstruction()
    {
        return instruction;
    }
    
    public void setInstruction(ObSimpleInstruction instruction)
    {
        this.instruction = instruction;
    }
    
    public StringProperty instructTypeProperty()
    {
        return instructType;
    }
    
    public String getInstructType()
    {
        return instructTypeProperty().get();
    }
    
    public void setInstructPanelType(String instructType)
    {
        instructTypeProperty().set(instructType);
    }
    
}
