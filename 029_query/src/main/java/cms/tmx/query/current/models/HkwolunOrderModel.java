/*
 * Keeps the CCS-group order list for SHSC and SZSC orders, merging incoming CcsOrder rows into the
 * current list and then calling changed(). careReport accepts single-order reports for those two
 * markets.
 */
package cms.tmx.query.current.models;

import cms.tmx.datatype.message.PMessage;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.Order;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class HkwolunOrderModel extends OrderQueryModel<CcsOrder> {

    public static String baseId = "";
    public static boolean isNormal = false;


    @Override
    @PostConstruct
    public void init() {
        setMarketGrp("CCS");
        super.init();
    }

    /**
     * The merged list holds the new orders first, then a copy of the current rows taken under the
     * list's lock; list.update receives the combined list.
     */
    @Override
    protected void update(List<Order> listOrder) {
        List<CcsOrder> listCcsOrder = updateOrder(listOrder);
        synchronized (list.getList()) {
            listCcsOrder.addAll(list.getList());
        }
        this.list.update(listCcsOrder);
        changed();
    }

    /**
     * Drops orders outside SHSC and SZSC or not of type CcsOrder; here afterUpdate runs before
     * getOrderPrice, the reverse of the deal model.
     */
    public List<CcsOrder> updateOrder(List<Order> listOrder) {
        List<CcsOrder> list = new LinkedList<CcsOrder>();
        for (Order order : listOrder) {
            if (("SHSC").equals(order.getInstrument().getMarket().getRaw()) || ("SZSC").equals(order.getInstrument().getMarket().getRaw())) {
                if (order instanceof CcsOrder) {
                    CcsOrder ccs = CcsOrder.class.cast(order);
                    this.queryModel.afterUpdate(ccs);
                    this.queryModel.getOrderPrice(ccs);
                    list.add(ccs);
                }
            }
        }
        return list;
    }

    /**
     * Unlike the deal model, no market-group check is made.
     */
    @Override
    protected boolean careReport(PMessage.ExecutionReport report) {
        if (report.hasSingleOrder()) {
            if (("SHSC").equals(report.getInstrument().getMarket()) || ("SZSC").equals(report.getInstrument().getMarket())) {
                return true;
            }
        }
        return false;
    }
}
