/*
 * Cancels basket orders and re-submits them at a new price, on request from the event service.
 * After subscribe, each BASKET_REPLACE_ORDER event carrying a List is read along with the base
 * order stored under "basket.base.order". submit turns every BasketCcsOrder into a replacement leg
 * and sends all legs in one cancelReplace call, together with the base order's reference and
 * resource id. The outcome goes back into the event as "basket_return_boolean"; unlike the cancel
 * handler, no exception is written.
 */
package cms.tmx.trade.models.basket;

import cms.tmx.api.basket.IBasketCancelReplaceApi;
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
 * 篮子撤单后重报
 */
@Creatable
public class BasketCancelReplace extends MxModel {

    @Inject
    private IBasketCancelReplaceApi replaceApi;

    @Inject
    private MEventService es;

    /**
     * Shared by all events and set again on each one before it is written to the event.
     */
    private boolean returnFlag = true;

    /**
     * Reused for each leg; every leg overwrites all four instrument fields, including the fixed
     * ApplId.
     */
    private PComponent.Instrument.Builder inst = PComponent.Instrument.newBuilder();

    private static final Logger logger = LogManager.getLogger(BasketCancelReplace.class);


    public void subscribe() {
        es.subscribe(MxDict.BASKET_REPLACE_ORDER, replaceOrder);
    }

    private MEventHandler replaceOrder = event -> {
        Object object = event.getObj();
        // Non-list payloads are ignored, and no result flag is written to the event.
        if (!(object instanceof List)) {
            return;
        }

        List<?> list = (List<?>) event.getObj();

        BasketCcsOrder baseOrder = event.get("basket.base.order", BasketCcsOrder.class);

        try {
            submit(list, baseOrder);
            returnFlag = true;
        } catch (MException e) {
            returnFlag = false;
            logger.error("批量撤单重下失败", e);
        }
        event.put("basket_return_boolean", returnFlag);
    };

    public void submit(List<?> list, BasketCcsOrder baseOrder) throws MException {

        // Fragment count rounded up in 150s: 150 items gives 1 and 151 gives 2.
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

        for (Object obj : list) {
            if (obj instanceof BasketCcsOrder) {
                BasketCcsOrder item = BasketCcsOrder.class.cast(obj);
                // One order without a positive new price aborts the whole batch before anything is
                // sent, and the handler then reports false.
                if (item.getNewPrice() <= 0) {
                    throw new MException(999997, "动态行情为空");
                }

                PMessage.ListOrdGrpLeg.Builder ordBuilder =
                        PMessage.ListOrdGrpLeg.newBuilder();

                // Unlike the cancel path, the instrument is read without a null check.
                inst.setMarket(item.getInstrument().getMarket().getRaw());
                inst.setSecurityId(item.getInstrument().getSecId());
                inst.setSecurityType(item.getInstrument().getSecType());
                inst.setApplId("010");
                ordBuilder.setInstrument(inst);
                ordBuilder.setSecondaryClOrdId(item.getListId());//篮子Id
                ordBuilder.setClOrdLinkId(item.getLegId());
                // The side code is parsed as an int; a non-numeric code throws
                // NumberFormatException, which the handler's MException catch does not cover.
                ordBuilder.setSideValue(Integer.parseInt(item.getSide().getRaw()));
                ordBuilder.setOrdTypeValue(50);
                ordBuilder.setExtAccntId(item.getExtAccntId());
                ordBuilder.setExtSecAccntId(item.getExtSecAccntId());
                ordBuilder.setPrice(item.getNewPrice());

                // Only the unfilled remainder is re-submitted: orderQty 1000 with cumQty 300 sends
                // 700.
                ordBuilder.setOrderQty(item.getOrderQty() - item.getCumQty());

                ordList.add(ordBuilder.build());
            }
        }

        int i = 1;
        String uuid = UUID.randomUUID().toString();
        replaceApi.cancelReplace(ordList, fra.build(), i, uuid, "CCS", baseOrder.getReference(), baseOrder.getResourceId());
    }

}
