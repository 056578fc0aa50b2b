/*
 * Keeps the CCS-group deal list limited to CcsDeal rows on the SHSC and SZSC markets, each with
 * its price and post-update step applied. A full refresh replaces the list, a dirty refresh
 * updates part of it, and both then call changed(). careReport decides which execution reports are
 * relevant.
 */
package cms.tmx.query.current.models;

import cms.tmx.datatype.message.PMessage;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.Deal;
import cms.tmx.utils.MarketUtils;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class HkwolunDealModel extends DealQueryModel<CcsDeal> {

    public static String baseId = "";
    public static boolean isNormal = false;

    /**
     * The market group is set before the base initialisation runs.
     */
    @Override
    @PostConstruct
    public void init() {
        setMarketGrp("CCS");
        super.init();
    }

    @Override
    protected void updateList(List<Deal> listDeal) {
        List<CcsDeal> list = updateDeal(listDeal);
        // The replacement is made while holding the lock on the underlying list.
        synchronized (this.list.getList()) {
            this.list.setAll(list);
        }
        changed();
    }

    /**
     * Deals outside SHSC and SZSC, or not of type CcsDeal, are dropped; the deal price is filled
     * before afterUpdate runs.
     */
    public List<CcsDeal> updateDeal(List<Deal> listDeal) {
        List<CcsDeal> list = new LinkedList<CcsDeal>();
        for (Deal deal : listDeal) {
            if (("SHSC").equals(deal.getInstrument().getMarket().getRaw()) || ("SZSC").equals(deal.getInstrument().getMarket().getRaw())) {
                if (deal instanceof CcsDeal) {
                    CcsDeal ccs = CcsDeal.class.cast(deal);
                    this.queryModel.getDealPrice(deal);
                    this.queryModel.afterUpdate(ccs);
                    list.add(ccs);
                }
            }
        }
        return list;
    }

    /**
     * Unlike updateDeal, this applies no market filter and fills no price; only the CcsDeal type
     * check remains.
     */
    public List<CcsDeal> updateDealWithoutPrice(List<Deal> listDeal) {
        List<CcsDeal> list = new LinkedList<CcsDeal>();
        for (Deal deal : listDeal) {
            if (deal instanceof CcsDeal) {
                CcsDeal ccs = CcsDeal.class.cast(deal);
                this.queryModel.afterUpdate(ccs);
                list.add(ccs);
            }
        }
        return list;
    }

    @Override
    protected void updateDirty(List<Deal> listDeal) {
        List<CcsDeal> list = updateDeal(listDeal);
        this.list.updatePart(list);
        changed();
    }

    /**
     * Accepts a report only if it carries an execution, its market is SHSC or SZSC, and that
     * market's group equals this model's group.
     */
    @Override
    protected boolean careReport(PMessage.ExecutionReport report) {
        if (!report.hasExecution()) {
            return false;
        }
        String market = report.getInstrument().getMarket();
        if (!("SHSC").equals(market) && !("SZSC").equals(market)) {
            return false;
        }
        String marketGroup = MarketUtils.getMarketGroup(market);
        if (!marketGroup.equals(this.marketGroup)) {
            return false;
        }
        return true;
    }
}
