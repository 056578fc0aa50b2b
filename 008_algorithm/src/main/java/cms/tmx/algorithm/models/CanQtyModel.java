/*
 * Works out the largest quantity that can be bought from a fund account's available cash and the
 * largest that can be sold from a position. It publishes both as text into two string properties
 * handed to init(item, txtBuy, txtSell), which must run before updateCanQty because every path
 * reads mktItem. updateCanQty picks the buy or sell computation by the account's runtime type.
 * Each result is written on the JavaFX thread and then flips a toggle flag, so the bound text is
 * refreshed even when the number is unchanged. While a position is tracked, a weak listener keeps
 * the sell figure current.
 */
package cms.tmx.algorithm.models;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.query.current.models.CcsPositionModel;

import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 查询最大股数
 */
@Creatable
public class CanQtyModel {
    private LongProperty canBuy = new SimpleLongProperty();
    private LongProperty canSell = new SimpleLongProperty();

    /**
     * Toggle flags. Flipping them forces an invalidation on every update, which setting canBuy or
     * canSell to an equal value would not do.
     */
    private BooleanProperty changedBuy = new SimpleBooleanProperty();
    private BooleanProperty changedSell = new SimpleBooleanProperty();
    private MarketItem mktItem = null;
    private CcsPosition ccsPosition = null;

    @Inject
    protected MObjFactory of;
    @Inject
    protected CcsPositionModel posModel; // 现货持仓
    @Inject
    private ExecutorService exe;

    @PostConstruct
    private void init() {
        // Starts the position query on the injected executor only when no positions are loaded
        // yet, so construction does not wait for it.
        if (posModel.getList().isEmpty()) {
            exe.execute(() -> {
                posModel.initQuery();
            });
        }
    }
    
    /**
     * 绑定可买和可卖
     * 
     * @param item 交易订单交易项
     * @param txtBuy 可买property
     * @param txtSell 可卖property
     */
    public void init(final MarketItem item, Property<String> txtBuy, Property<String> txtSell) {
        this.mktItem = item;

        changedBuy.addListener((InvalidationListener) ob -> txtBuy.setValue(String.valueOf(canBuy.get())));
        changedSell.addListener((InvalidationListener) ob -> txtSell.setValue(String.valueOf(canSell.get())));
    }

    /**
     * 更新当前资金或持仓
     * 
     * @param obj 根据 CcsFundAccount 或 SecAccount 判断更新账户资金或持仓
     */
    public void updateCanQty(Object obj) {
        // Detaches the listener from the previously looked-up position on every call, so an
        // earlier security's position stops writing canSell.
        resetListener();
        // A cleared market item zeroes both quantities and skips the account lookup.
        if (mktItem.isClear()) {
            setCanBuy(0);
            setCanSell(0);
            return;
        }

        if (obj instanceof CcsFundAccount) {
            canQtyFund(CcsFundAccount.class.cast(obj));
        }
        else if (obj instanceof SecAccount) {
            canQtyPosi(SecAccount.class.cast(obj));
        }

    }

    /**
     * 资金账户变化，获取可买数量
     * 
     * @param fundAcc 资金账户
     */
    public void canQtyFund(CcsFundAccount fundAcc) {
        if (fundAcc == null) {
            setCanBuy(0);
            return;
        }

        double available = fundAcc.getAvailable();
        double price = mktItem.getNowPrice();
        // A zero current price falls back to the close price.
        if (price == 0) {
            price = mktItem.getClosePrice();
        }
        int unit = mktItem.getRefItem().getBuyUnit();
        // Rounds down to a whole multiple of the buy unit. For example, available 10050, price 10
        // and unit 100 give 1005, then 1005 / 100 = 10, then 10 * 100 = 1000.
        long canQty = ((long) (available / price) / unit) * unit;
        // When isSHbond is true, the rounded quantity is divided by 10, so 1000 becomes 100.
        setCanBuy(isSHbond() ? (canQty / 10) : canQty);
    }

    /**
     * 证券账户变化，更新当前最大可卖股数
     * 
     * @param secAcc 证券账户
     */
    private void canQtyPosi(SecAccount secAcc) {
        if (secAcc == null) {
            setCanSell(0);
            return;
        }

        ccsPosition = posModel.getPosition(secAcc, mktItem.getRefItem().getCode());
        if (ccsPosition == null) {
            setCanSell(0);
            return;
        }
        // Attaches the weak wrapper so later changes to canVol update canSell until resetListener
        // detaches it.
        ccsPosition.canVolProperty().addListener(weakUpdate);
        setCanSell(ccsPosition.getCanVol());
    }

    // 最大可卖股数更新
    protected InvalidationListener lstnUpdate = ob -> setCanSell(ccsPosition.getCanVol());
    private final InvalidationListener weakUpdate = new WeakInvalidationListener(lstnUpdate);

    private void resetListener() {
        if (ccsPosition != null) {
            ccsPosition.canVolProperty().removeListener(weakUpdate);
        }
    }

    private void setCanBuy(long qty) {
        Platform.runLater(() -> {
            canBuy.set(qty);
            changedBuy.set(!changedBuy.get());
        });
    }

    private void setCanSell(long qty) {
        Platform.runLater(() -> {
            canSell.set(qty);
            changedSell.set(!changedSell.get());
        });
    }

    public boolean isSHbond() {
        RefItem refItem = mktItem.getRefItem();
        String type = refItem.getType();
        String market = refItem.getMarket();
        // True only when the type is "BOND" and the market is "XSHG"; equals on the literal also
        // makes a null type or market false.
        if ("BOND".equals(type) && "XSHG".equals(market)) {
            return true;
        }
        return false;
    }

}
