/*
 * Keeps the account-and-security-account tree for a rationed-stock subscription and fills each
 * row's sellable quantity from rights-issue data. The model runs in one of two modes, set by the
 * active flag. In active mode, accounts come from the instruction type. In passive mode,
 * fillAccount loads an instruction and preloads per-account quantity and weight maps before the
 * tree is rebuilt. The static done flag is set once the injected RightsIssueModel has data or
 * reports a change. calAccountCanSell does nothing until that flag is set and the tree exists.
 */
package cms.tmx.stock.models;

import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.http.data.RightsIssues;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.models.CcsAccountDistributionModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class RationedStockAcctDistModel extends CcsAccountDistributionModel {
    /**
     * Set by fillAccount; the advice's market is part of every per-security-account key in the
     * quantity and weight maps.
     */
    private Instruction instruction;
    private OrderAdvice advice;

    @Inject
    protected CcsEntrustFactory ef;

    /**
     * Paired with getSecurity() as the security code and market when looking up rights-issue
     * limits in calAccountCanSell.
     */
    private StringProperty market = new SimpleStringProperty("");
    /**
     * External fund account id to fund account, filled once in init from the base class account
     * map.
     */
    private Map<String, CcsFundAccount> map = new HashMap<>();
    /* 是否激活 申购单,即前端是否是主动还是被动调用 */
    private BooleanProperty active = new SimpleBooleanProperty(true);
    private StringProperty instructType = new SimpleStringProperty("");

    @Inject
    private InstructionAccountModel instructionAccModel;
    @Inject
    private RightsIssueModel rIssueModel;
    @Inject
    private MEventService es;

    /**
     * 获取账户序列 主动模式按指令类型查询 被动模式按当前指令查询
     */
    @Override
    public Map<CcsFundAccount, List<SecAccount>> getAccountMap() throws MException {
        // The active flag starts as true, so the instruction-type query is used until fillAccount
        // switches the model to passive.
        if (isActive()) {
            return instructionAccModel.getActiveAccMap(getInstructType());
        }
        return instructionAccModel.getPassiveAccMap(instruction);
    }

    /**
     * 过滤账户
     */
    @Override
    public void filterAcc() {
        // In passive mode the instruction already fixes the accounts, so only the counts are
        // recomputed and the base filtering is skipped.
        if (isActive()) {
            super.filterAcc();
        }
        else {
            calCount();
        }
    }

    /**
     * 打开指令填充账户树序列
     */
    public void fillAccount(Instruction instruction) {
        // Both maps must be emptied first: fund-level entries add to whatever value is already
        // present, so totals from an earlier instruction would otherwise carry over.
        removeTree();
        mapQuantiy.clear();
        mapWeight.clear();

        setInstruction(instruction);
        setAdvice(instruction.getOrderAdvice());
        List<AccntSecInfo> list = advice.getAccSecInfoList();

        // Order-step instructions seed quantities from the available quantity; other instructions
        // use the ordered quantity.
        if (instruction.getIsOrderStep()) {
            list.forEach(accSec -> {
                long oldCount = 0;
                int oldWeight = 0;
                // A fund account's first security account finds no entry, so its running totals
                // start at zero.
                if (mapQuantiy.get(accSec.getAccntId()) != null) {
                    oldCount = mapQuantiy.get(accSec.getAccntId());
                }
                if (mapWeight.get(accSec.getAccntId()) != null) {
                    oldWeight = mapWeight.get(accSec.getAccntId());
                }
                // 拆单时使用
                mapQuantiy.put(accSec.getSecAccntId() + advice.getMarket(), accSec.getOrderAvailableQuantity());
                // Example: fund A with security accounts S1 (100) and S2 (200) in market M gives
                // S1M=100, S2M=200 and A=300.
                mapQuantiy.put(accSec.getAccntId(), accSec.getOrderAvailableQuantity() + oldCount);
                mapWeight.put(accSec.getSecAccntId() + advice.getMarket(), accSec.getOrderWeight());
                // The fund-level weight accumulates in the same way as the quantity.
                mapWeight.put(accSec.getAccntId(), accSec.getOrderWeight() + oldWeight);
            });
        }
        else {
            list.forEach(accSec -> {
                long oldCount = 0;
                int oldWeight = 0;
                if (mapQuantiy.get(accSec.getAccntId()) != null) {
                    oldCount = mapQuantiy.get(accSec.getAccntId());
                }
                if (mapWeight.get(accSec.getAccntId()) != null) {
                    oldWeight = mapWeight.get(accSec.getAccntId());
                }
                mapQuantiy.put(accSec.getSecAccntId() + advice.getMarket(), accSec.getOrderQty());
                mapQuantiy.put(accSec.getAccntId(), accSec.getOrderQty() + oldCount);
                mapWeight.put(accSec.getSecAccntId() + advice.getMarket(), accSec.getOrderWeight());
                mapWeight.put(accSec.getAccntId(), accSec.getOrderWeight() + oldWeight);
            });
        }
        // Switching to passive makes getAccountMap and filterAcc take the instruction-based path
        // before the tree is rebuilt.
        setActive(false);
        setSelected(true);
        try {
            createTree();
        }
        catch (MException e) {
            logger.error("查询投组失败" + e);
        }
    }

    /**
     * Hooks the fund-account, buy, security-account-count and search listeners to their
     * recalculations, then builds the tree and returns its root.
     */
    public synchronized TreeItem<CcsAccountDistribution> create() throws MException {
        fundAccMng.changedProperty().addListener(new WeakInvalidationListener(lstFund));
        buy.addListener((InvalidationListener) ob -> calCanBuy());

        customSecAccCount.addListener(ob -> onCtmSecAccCountChange());
        effectiveSecAccCount.addListener(ob -> onEfSecAccCountChange());

        searchSec.addListener((InvalidationListener) ob -> {
            onCtmSecAccCountChange();
        });
        createTree();
        return root;
    }

    /**
     * Drops every child of the root; the root item itself is kept and reused.
     */
    public void removeTree() {
        root.getChildren().remove(0, root.getChildren().size());
    }

    /**
     * Static, so it is shared by every instance; set once rights-issue data has loaded and never
     * reset here.
     */
    public static boolean done = false;

    @PostConstruct
    private void init() {

        Set<CcsFundAccount> setList = null;
        try {
            // Calls the base method directly, so this lookup holds the base account set whatever
            // mode is active; on failure the map stays empty and the error is only logged.
            setList = super.getAccountMap().keySet();
            for (CcsFundAccount set : setList) {
                map.put(set.getExtAccntId(), set);
            }
        }
        catch (MException e) {
            logger.error("getAccountMap faild:" + e);
        }

        // Data already loaded by another user of the shared rights-issue model counts as ready;
        // otherwise a query is started here.
        if (!rIssueModel.getListRStock().isEmpty()) {
            done = true;
        }
        else {
            try {
                rIssueModel.query();
            }
            catch (MException e) {
                e.printStackTrace();
            }
        }
        rIssueModel.changedProperty().addListener(lstnRIssue);

    }

    /**
     * Marks rights-issue data as ready whenever the rights-issue model reports a change.
     */
    private InvalidationListener lstnRIssue = ob -> {
        done = true;
    };

    @Inject
    private ExecutorService exe;

    /**
     * 清空根节点下两层子节点的选择状态
     */
    public void clearSelect(TreeItem<CcsAccountDistribution> parent) {
        parent.getChildren().forEach(each -> {
            each.getValue().setSelected(false);
            for (TreeItem<CcsAccountDistribution> sub : each.getChildren()) {
                if (sub != null) {
                    sub.getValue().setSelected(false);
                }
            }
        });
    }

    /**
     * 归零子节点中 的 可买可卖
     */
    public void clearCanBuySell(TreeItem<CcsAccountDistribution> parent) {
        parent.getChildren().forEach(each -> {
            each.getValue().setCanBuy(0l);
            each.getValue().setCanSell(0l);
            for (TreeItem<CcsAccountDistribution> sub : each.getChildren()) {
                if (sub != null) {
                    sub.getValue().setCanBuy(0l);
                    sub.getValue().setCanSell(0l);
                    // Only second-level rows have their new-stock authorisations cleared;
                    // first-level rows just get both quantities zeroed.
                    sub.getValue().getNewStockAuth().clear();
                }
            }
        });
    }

    /**
     * 申购 在投组 树构筑好之后调用 需要配股数据已加载
     */
    public void calAccountCanSell() {
        // Without loaded rights-issue limits every row would be set to zero, so the call is
        // skipped instead.
        if (!done) {
            return;
        }
        // The tree values and the change notification are updated on the JavaFX Application
        // Thread.
        Platform.runLater(() -> {
            for (String funAccId : mapSecDisMxList.keySet()) {
                long canSellTotal = 0l;
                for (TreeItem<CcsAccountDistribution> subItem : mapSecDisMxList.get(funAccId).getObList()) {
                    String secAccId = subItem.getValue().getSecAcc().getExtSecAccntId();
                    RightsIssues rIssues = rIssueModel.getRIssues(getSecurity(),getMarket(),funAccId, secAccId);
                    // A security account with no rights-issue entry gets 0; for example, fund F
                    // with S1 limited to 1000 and S2 absent gives S1=1000, S2=0 and F=1000.
                    Long count = rIssues == null ? 0l : rIssues.getQtyUpperLimit().longValue();

                    subItem.getValue().setCanSell(count);
                    canSellTotal += count;
                }
                // The fund total goes to every first-level row whose external account id matches
                // the key.
                for (CcsAccountDistribution accItem : accMxList.getOrList()) {
                    if (accItem.getAcc().getExtAccntId().equals(funAccId)) {
                        accItem.setCanSell(canSellTotal);
                    }
                }
            }
            changed();
        });
    }

    public final StringProperty marketProperty() {
        return this.market;
    }

    public final java.lang.String getMarket() {
        return this.marketProperty().get();
    }

    public final void setMarket(final java.lang.String market) {
        this.marketProperty().set(market);
    }

    public StringProperty instructTypeProperty() {
        return this.instructType;
    }

    public java.lang.String getInstructType() {
        return this.instructTypeProperty().get();
    }

    /**
     * Sets the instruction type used by getAccountMap in active mode.
     */
    public void setInstructPanelType(final java.lang.String instructType) {
        this.instructTypeProperty().set(instructType);
    }

    public final BooleanProperty activeProperty() {
        return this.active;
    }

    public final boolean isActive() {
        return this.activeProperty().get();
    }

    public final void setActive(final boolean active) {
        this.activeProperty().set(active);
    }

    public Instruction getInstruction() {
        return instruction;
    }

    public void setInstruction(Instruction instruction) {
        this.instruction = instruction;
    }

    public OrderAdvice getAdvice() {
        return advice;
    }

    public void setAdvice(OrderAdvice advice) {
        this.advice = advice;
    }

}
