/*
 * Cancels basket orders on request from the event service. Once subscribe has registered the
 * handler, each BASKET_CANCEL_ORDER event carrying a List is turned into cancel legs, one per
 * BasketCcsOrder, and the legs go to cancelApi in one call. The handler writes the outcome back
 * into the same event under "basket_return_boolean", and on MException it also writes the
 * exception under "data".
 */
package cms.tmx.trade.models.basket;

import cms.tmx.api.basket.IBasketCancelOrderApi;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.basket.BasketCcsOrder;
import cms.tmx.javafx.MxModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 篮子撤单
 */

@Creatable
public class BasketCancelOrder extends MxModel {

    @Inject
    private IBasketCancelOrderApi cancelApi;
    /**
     * Shared by all events and set again on each one before it is written to the event.
     */
    private boolean returnFlag = true;
    private static final Logger logger = LogManager.getLogger(BasketCancelOrder.class);
    /**
     * One builder is reused for every leg; each leg sets market, id and type again, so earlier
     * values are overwritten.
     */
    private PComponent.Instrument.Builder inst = PComponent.Instrument.newBuilder();

    @Inject
    private MEventService es;

    public void subscribe() {
        es.subscribe(MxDict.BASKET_CANCEL_ORDER, cancelOrder);
    }

    private MEventHandler cancelOrder = event -> {
        Object object = event.getObj();
        // Non-list payloads are ignored, and no result flag is written to the event.
        if (!(object instanceof List)) {
            return;
        }

        List<?> list = (List<?>) event.getObj();

        try {
            submit(list);
            returnFlag = true;
        } catch (MException e) {
            returnFlag = false;
            event.put("data", e);
            logger.error("批量撤单失败", e);
        }
        event.put("basket_return_boolean", returnFlag);
    };

    /*
     * 发送撤单
     */
    public void submit(List<?> list) throws MException {
        // Number of 150-item fragments, rounded up: 300 items gives 2, 301 gives 3, and an empty
        // list gives 0. totalDataNum counts every element, including any that are not
        // BasketCcsOrder.
        int totalNum;
        if (list.size() % 150 == 0) {
            totalNum = list.size() / 150;
        } else {
            totalNum = list.size() / 150 + 1;
        }

        PBase.Fragment.Builder fra = PBase.Fragment.newBuilder();
        fra.setIndex(1);
        fra.setTotalFragNum(totalNum);
        fra.setTotalDataNum(list.size());

        List<PMessage.ListOrdGrpLeg> ordList = new ArrayList<>();
        String clListId = "";
        for (Object obj : list) {
            if (obj instanceof BasketCcsOrder) {
                BasketCcsOrder item = BasketCcsOrder.class.cast(obj);
                // Taken from the first order whose list id is non-empty; if none has one, the
                // empty string is sent.
                if (clListId.isEmpty()) {
                    clListId = item.getClListId();
                }

                PMessage.ListOrdGrpLeg.Builder ordBuilder =
                        PMessage.ListOrdGrpLeg.newBuilder();
                // Legs whose order has no instrument are sent without one.
                if (item.getInstrument() != null) {
                    inst.setMarket(item.getInstrument().getMarket().getRaw());
                    inst.setSecurityId(item.getInstrument().getSecId());
                    inst.setSecurityType(item.getInstrument().getSecType());
                    ordBuilder.setInstrument(inst);
                }
                ordBuilder.setSecondaryClOrdId(item.getListId());//篮子Id
                ordBuilder.setClOrdLinkId(item.getLegId());
                // The original and the new client order id are both set to the order's own id.
                ordBuilder.setOrigClOrdId(item.getClOrderId());
                ordBuilder.setClOrdId(item.getClOrderId());
                ordList.add(ordBuilder.build());
            }
        }


        int i = 1;
        // A fresh UUID is made for each request, and the whole list goes out as one call.
        String uuid = UUID.randomUUID().toString();
        cancelApi.cancel(ordList, fra.build(), i, uuid, "CCS", clListId);
    }
}
