/*
 * Exposes the CCS positions that have pledge reference data and computes how many units can be
 * pledged in or out for a security account. Pledge items from reference data are cached in
 * mapPledge and reloaded whenever the reference data signals a change. Changes in CcsPositionModel
 * are passed on as this model's own change notifications, and queries are delegated to it.
 */
package cms.tmx.query.current.models;

import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.PledgeInfo;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 质押持仓
 */
@Creatable
@Singleton
public class PledgePositionModel extends MxModel {
    @Inject
    private IRefDataMng refMng;
    @Inject
    private CcsPositionModel mPosition;
    /**
     * Keyed by market followed directly by the security code, with no separator.
     */
    private Map<String, PledgeInfo> mapPledge = new ConcurrentHashMap<String, PledgeInfo>();

    /**
     * Returns 0.0 when no pledge item exists; getCcsCanOut treats that as nothing available to
     * pledge out.
     */
    public Double getMultiMap(String market, String code) {
        if (null != mapPledge.get(new StringBuilder().append(market).append(code).toString())) {
            return mapPledge.get(new StringBuilder().append(market).append(code).toString())
                    .getMultiplier();
        }
        return 0.0;
    }

    /**
     * The listeners are kept in fields so the weak wrappers registered in init remain reachable
     * for as long as this model exists.
     */
    private InvalidationListener lstnRefMng = ob -> {
        loadRefItems();
    }, lstnChanged = ob -> {
        changed();
    };

    /**
     * Entries are only added or replaced, never cleared, and items that are not PledgeInfo are
     * skipped.
     */
    private synchronized void loadRefItems() {
        Collection<RefItem> list = refMng.getItems(new String[] { "PLEDGE" });
        for (RefItem item : list) {
            if (!(item instanceof PledgeInfo)) {
                continue;
            }
            PledgeInfo info = PledgeInfo.class.cast(item);
            mapPledge.put(new StringBuilder().append(info.getMarket()).append(info.getSecCode()).toString(), info);
        }
    }

    @PostConstruct
    public void init() {
        loadRefItems();
        refMng.changedProperty().addListener(new WeakInvalidationListener(lstnRefMng));
        mPosition.changedProperty().addListener(new WeakInvalidationListener(lstnChanged));
    }

    public void query() {
        mPosition.query();
    }

    /**
     * Builds a new list on every call. Keeps only positions with a pledge item and attaches that
     * item to each position object.
     */
    public ObservableList<CcsPosition> getList() {
        ObservableList<CcsPosition> list = FxUtils.newList();
        for (Iterator<CcsPosition> it = mPosition.getList().iterator(); it.hasNext();) {
            CcsPosition item = it.next();
            PledgeInfo info = mapPledge.get(new StringBuilder().append(item.getMarket().getRaw()).append(item.getSecId()).toString());
            if (info != null) {
                item.setRefItem(info);
                list.add(item);
            }
        }
        return list;
    }

    /**
     * The position's available volume, or 0.0 when the account holds no such position.
     */
    public double getCcsCanIn(SecAccount secAcc, String code) {
        CcsPosition pos = getCcsPosition(secAcc, code);
        if (pos != null) {
            return pos.getCanVol();
        }
        return 0.0;
    }

    public double getCcsTotal(SecAccount secAcc, String code) {
        CcsPosition pos = getCcsPosition(secAcc, code);
        if (pos != null) {
            return pos.getTotalVol();

        }
        return 0.0;
    }

    /**
     * 剩余可出 = min(可用最大质押出, 对应的底层证券可用数量 / 标的乘数)，深市再按面值折算
     */
    public double getCcsCanOut(SecAccount secAcc, String code, String security) {
        // The pledged position is looked up by security, while the pledge item is looked up by
        // code. Example outside XSHE: canVol 1000, multiplier 2, availImpawnOut 800 gives min(500,
        // 800) = 500.
        CcsPosition pos = getCcsPosition(secAcc, security);

        if (pos != null) {
            double multiplier = getMultiMap(pos.getMarket().getRaw(), pos.getSecId());
            // Returning early on a zero multiplier also prevents division by zero below.
            if (multiplier == 0) {
                return 0.0;
            }
            String market = pos.getMarket().getRaw();
            PledgeInfo pleInfo = (PledgeInfo) refMng.getItem("PLEDGE", market, code);
            if (pleInfo == null) {
                logger.error(new StringBuilder().append(market).append(code).append("未取到静态行情").toString());
                return 0.0;
            }
            // The underlying security is found through the pledge item's standard code, in the
            // same external security account.
            CcsPosition position = mPosition.getPosition(pos.getExtSecAccId(), pleInfo.getStdCode());
            if (position == null) {
                return 0.0;
            }
            double canVol = position.getCanVolDouble();
            double availImpawnOut = pos.getAvailImpawnOut();
            if ("XSHE".equals(position.getMarket().getRaw())) {
                if (pleInfo.getParValue() == 0) {
                    logger.error(new StringBuilder().append(pleInfo.getCode()).append("|").append(pleInfo.getMarket())
                            .append("面值为0").toString());
                    return 0.0;
                }
                // Example: canVol 1000, multiplier 1, parValue 100 gives 1000 × 100 / 100 = 1000;
                // with availImpawnOut 800 the result is 800.
                double calCount = canVol * 100.0 / (multiplier * pleInfo.getParValue());
                // intValue truncates the fractional part, so 499.7 becomes 499.
                return new BigDecimal(calCount < availImpawnOut ? calCount : availImpawnOut).intValue();
            } else {
                if (canVol / multiplier < availImpawnOut) {
                    return new BigDecimal(canVol / multiplier).intValue();

                } else {
                    return new BigDecimal(availImpawnOut).intValue();
                }
            }
        }
        return 0.0;
    }

    public CcsPosition getCcsPosition(SecAccount secAcc, String code) {
        return mPosition.getPositionInMap(secAcc, code);
    }

    public CcsPosition getCcsPosition(String secAcc, String code) {
        return mPosition.getPosition(secAcc, code);
    }
}
