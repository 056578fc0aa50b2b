/*
 * Keeps an observable list of conditional orders that it fetches from the condition order service
 * and patches from pushed events. The first full query runs once reference data has loaded, so
 * each order can be matched to its RefItem. Later refreshes go through the scheduler in query().
 * Each query builds its results off the FX thread and swaps them into the list on the FX thread.
 * Pushed "uap.push.ComplexEvent" messages update entries with the same id, while the cancel
 * methods only send requests and notify observers.
 */
package cms.tmx.condition.model;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.Condition;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.condition.api.CondOrderServiceApi;
import cms.tmx.http.condition.dto.CondOrderWithAccnt;
import cms.tmx.http.condition.dto.ConditionalCancelRequest;
import cms.tmx.http.condition.dto.ConditionalOrderEvent;
import cms.tmx.http.condition.dto.GetCondtionalOrderRequest;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.utils.QueryModel;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class ConditionQueryModel extends MxModel {
    /**
     * Shared by the FX thread, scheduler tasks and push handlers: fullQuery replaces it wholesale,
     * httpCondReport updates its items and query(acc, id) inserts at the front.
     */
    ObservableList<Condition> list = FxUtils.newList();

    private Gson gson=new Gson();

    @Inject private CondOrderServiceApi csApi;

    @Inject private CcsAccountMap accountMap;

    @Inject private MEventService es;

    @Inject private QueryModel queryMod;

    @Inject protected MScheduler sdFullQuery;

    @Inject protected MxAlert alert;


@Inject
private IRefDataMng refMng;

    /**
     * Handed to the scheduler in init, which controls how often query() refreshes.
     */
    private static final int FULL_QUERY_INTERVAL = 3000;


    @PostConstruct
    public void init(){
        // subscribe to push tag
        es.subscribe("uap.push.ComplexEvent", event->{
            httpCondReport(event);
        });

        // Waits for reference data so that the first fullQuery can resolve RefItems through
        // refMng.getItem.
        refMng.doneProperty().addListener(lstnRefMng);

        // set query interval
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);

    }

    /**
     * Fires once on the first invalidation and removes itself even when the query throws, so later
     * refreshes come only from query().
     */
    private InvalidationListener lstnRefMng
        = observable -> {
            try{
                fullQuery();
            }catch(MException e){
                logger.error("condition query failed", e);
            }

            removeListener();
    };

    private void removeListener(){
        refMng.doneProperty().removeListener(lstnRefMng);
    }

    public void query(){
        sdFullQuery.schedule(event->{
             try {
                 fullQuery();
             } catch (MException | Exception e) {
                 logger.error("condition query failed", e);
                 // The alert is UI work, so it is moved onto the FX thread from the scheduler
                 // thread.
                 Platform.runLater(()->
                 alert.alert(Alert.AlertType.ERROR, "条件单查询失败："+e.getMessage()));
             } 
        });         
    }


    private void fullQuery() throws MException{
        List<String> listAcc = accountMap.getExtAccList();
        // With no accounts it returns without touching the list, so the previous rows stay
        // visible.
        if (listAcc.isEmpty()) {
            logger.error("condition query faild: account is empty");
            return;
        }

        GetCondtionalOrderRequest request = new GetCondtionalOrderRequest();
        request.setExtCashAccntId(listAcc);
        List<CondOrderWithAccnt> listOrder =csApi.getCondtionalOrder(request);
        List<Condition> listCond = new LinkedList<>();
        // A null response leaves the list as it is, while an empty response clears it through
        // setAll.
        if (listOrder == null) {
            return;
        }
        listOrder.forEach(order->{
            Condition cond = new Condition();
            Instrument inst = order.getOrder().getInstrument();
            RefItem refItem = refMng.getItem(inst.getSecurityType(), inst.getMarket(), inst.getSecurityId());
            cond.setRefItem(refItem);

            cond.update(order);
            queryMod.afterUpdate(cond);
            listCond.add(cond); 
        });
        // The results are built off-thread and applied with one setAll on the FX thread, then
        // changed() notifies observers after the full swap.
        Platform.runLater(() -> {
            synchronized (list) {
                list.setAll(listCond);
            }
            changed();
        });
    }

    public void query(String acc, String id) throws MException{
        GetCondtionalOrderRequest request = new GetCondtionalOrderRequest();
        List<String> listAcc = new LinkedList<>();
        listAcc.add(acc);
        request.setExtCashAccntId(listAcc);

        List<String> listId = new LinkedList<>();
        listId.add(id);
        request.setCondOrderId(listId);
        List<CondOrderWithAccnt> listOrder =csApi.getCondtionalOrder(request);
        List<Condition> listCond = new LinkedList<>();
        if (listOrder == null) {
            return;
        }

        // Only an exact single match is inserted, at index 0. Unlike fullQuery, this path sets no
        // RefItem and calls no afterUpdate.
        if (listOrder.size() == 1) {
            Condition cond = new Condition();
            cond.update(listOrder.get(0));
            listCond.add(cond);         
            list.add(0, cond); 
        }
    }

    // send cancel request and no callback
    public void cancel(Condition cond)throws MException{
        ConditionalCancelRequest request = new ConditionalCancelRequest();
        List<String> listId = new LinkedList<>();
        
        listId.add(cond.getCondOrdId());
        request.setCondOrdId(listId);
        // The local list is not changed here, so an entry changes only when a push or a later
        // query updates it.
        csApi.cancelCondtion(request);
        changed();
    }

    public void cancelList(List<Condition> list)throws MException{
        ConditionalCancelRequest request = new ConditionalCancelRequest();
        List<String> listId = new LinkedList<>();
        // All ids go into one request, so the batch needs a single service call.
        list.forEach(cond->{
            listId.add(cond.getCondOrdId());
        });        
        request.setCondOrdId(listId);
        csApi.cancelCondtion(request);
        changed();
    }

    private void httpCondReport(MEvent event){
        JsonObject obj = (JsonObject)event.getObj();
        // The push payload is cast to JsonObject and mapped by Gson into a ConditionalOrderEvent.
        ConditionalOrderEvent orderEvent = gson.fromJson(obj, ConditionalOrderEvent.class);

        synchronized(list){
            for(Condition cond:list){
                // Matching is by conditional order id, and events for orders not in the list are
                // ignored apart from logging.
                if (orderEvent.getCondOrderId().equals(cond.getCondOrdId())) {
                       // The update itself runs later on the FX thread, so the lock covers only
                       // the iteration.
                       Platform.runLater(()->cond.update(orderEvent));
                }                
            }
        }
        logger(orderEvent);
        changed();
    }

    private void logger(ConditionalOrderEvent event){
        // The throwaway Condition only formats the event's id and status for the log line.
        Condition cond = new Condition();
        cond.update(event);
        String info = new StringBuilder()
            .append(cond.getCondOrdId()).append(",")
            .append(cond.getStatus()).toString();

        logger.info("condition push ："+info);        

    }

    /**
     * Returns the live list, not a copy.
     */
    public ObservableList<Condition> getList(){return list;}
}
