/*
 * Loads every trade counter from the API once and caches it several ways: as a full list, as one
 * entry per distinct broker, and as one entry per distinct counter id. It also keeps per-broker
 * and per-counter-id lists in maps. Only getTradeCounterList() triggers the load, so the broker
 * list and both keyed lookups stay empty until it has been called.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.ITradeCounterApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.trade.PMiscService;
import cms.tmx.entity.TradeCounter;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.ITradeCounterService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 交易柜台服务实现
 */
@Creatable
@Singleton
public class TradeCounterServiceImpl implements ITradeCounterService {
    @Inject
    private ITradeCounterApi api;
    @Inject
    private MObjFactory of;
    /**
     * Full cache; its emptiness is the signal that the API has not been queried yet.
     */
    private ObservableList<TradeCounter> listCounter = FxUtils.newList();
    /**
     * First counter seen for each broker id, in API order.
     */
    private ObservableList<TradeCounter> brokerList = FxUtils.newList();
    /**
     * First counter seen for each counter id, in API order.
     */
    private ObservableList<TradeCounter> counterList = FxUtils.newList();
    /**
     * Broker id to all counters of that broker.
     */
    private Map<String, List<TradeCounter>> counterListMap = new HashMap<>();
    /**
     * Counter id to all counters sharing that id.
     */
    private Map<String, List<TradeCounter>> counterIdListMap = new HashMap<>();

    /**
     * 查询所有交易柜台，并按经纪商和柜台编号分组缓存
     */
    private void queryTradeCounter() throws MException {
        listCounter.clear();
        List<PMiscService.TradeCounter> list = api.queryTradeCounter();
        Set<String> brokerIds = new HashSet<>();
        Set<String> counterIds = new HashSet<>();
        brokerList.clear();
        counterList.clear();
        list.forEach(item -> {
            final TradeCounter counter = of.create(TradeCounter.class);
            counter.update(item);
            listCounter.add(counter);
            // Example: for (B1,C1), (B1,C2), (B2,C1), the broker list gets entries 1 and 3, and
            // the counter list gets entries 1 and 2.
            if (!brokerIds.contains(counter.getBrokerId())) {
                brokerList.add(counter);
                brokerIds.add(counter.getBrokerId());
            }
            if (!counterIds.contains(counter.getCounterId())) {
                counterList.add(counter);
                counterIds.add(counter.getCounterId());
            }
            List<TradeCounter> l = counterListMap.get(counter.getBrokerId());
            String counterId = counter.getCounterId();
            List<TradeCounter> c = counterIdListMap.get(counterId);
            // Buckets are created lazily on the first counter with a new key, so every stored list
            // holds at least one counter.
            if (l == null) {
                l = new LinkedList<>();
                counterListMap.put(counter.getBrokerId(), l);
            }
            if (c == null) {
                c = new LinkedList<>();
                counterIdListMap.put(counterId, c);
            }
            l.add(counter);
            c.add(counter);
        });
    }

    @Override
    public ObservableList<TradeCounter> getTradeCounterList() throws MException {
        // If the API returns no counters, the cache stays empty and every later call queries
        // again.
        if (listCounter.isEmpty()) {
            queryTradeCounter();
        }
        return listCounter;
    }

    @Override
    public ObservableList<TradeCounter> getBroker() {
        return brokerList;
    }

    @Override
    public ObservableList<TradeCounter> getTradeCounterList(String brokerId) {
        // An unknown broker id yields a fresh empty list that is not stored. A known id yields an
        // observable view backed by the cached bucket.
        List<TradeCounter> l = counterListMap.get(brokerId);
        if (l == null) {
            l = new LinkedList<>();
        }
        return FXCollections.observableList(l);
    }

    @Override
    public ObservableList<TradeCounter> getTradeCounterIdList(String counterId) {
        List<TradeCounter> c = counterIdListMap.get(counterId);
        if (c == null) {
            c = new LinkedList<>();
        }
        return FXCollections.observableList(c);
    }
}
