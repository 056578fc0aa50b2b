/*
 * Holds the CCS position rows for the XSHG and XSHE markets and answers per-account lookups from
 * them. Full batches of PositionNew are filtered by market and given investor ids and a lot unit.
 * After prices are queried on the executor, they are written to the list. Single Position updates
 * are merged by an account, security and status key instead. Each list change fires the inherited
 * changed property; its listener rebuilds a keyed lookup map and flips mapChange so dependents can
 * react. getPosition reads that map when it is filled and otherwise scans the list.
 */
package cms.tmx.instructions.models.fix;

import cms.tmx.core.MScheduler;
import cms.tmx.entity.SecAccount;
import cms.tmx.http.api.strategy.dto.ObPosition;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.api.strategy.dto.PositionNew;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.models.NewPositionModel;
import cms.tmx.query.utils.QueryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class FixPositionModel extends NewPositionModel<ObPosition>
{
    @Inject
    protected FundAccountMngServiceImpl accntMngService;
    
    @Inject
    protected MScheduler sdFullQuery;
    
    /**
     * Shares with obMap the key of secAccntId + securityId + status built in
     * updatePosition(Position); a key enters obMap in the same step it enters map.
     */
    protected Map<String, Position> map = new HashMap<String, Position>();
    
    private Map<String, ObPosition> obMap = new HashMap<String, ObPosition>();
    
    /**
     * Only toggled by mapChange(), so every flip changes the value and invalidation listeners
     * always fire.
     */
    protected BooleanProperty mapChange = new SimpleBooleanProperty(true);
    
    /**
     * Snapshot keyed by ObPosition.unique(), rebuilt by lst on every list change; it stays null
     * until the first change.
     */
    private Map<String, ObPosition> ccsPstMap;
    
    // 全量更新序号，较旧的异步写回不再覆盖列表
    private final AtomicLong fullUpdateSeq = new AtomicLong();
    
    protected final static List<String> parts = Arrays.asList("cms.tmx.instructions.part.fix.position.query");
    
    @Override
    @PostConstruct
    public void init()
    {
        // The markets set here are the filter applied to each incoming row in updatePosition(List,
        // boolean).
        setMarketGrp("CCS");
        setMarketIndicator("");
        setMarkets(new String[]{"XSHG", "XSHE"});
        super.init();
        // lst is a field initialised at construction, so it already exists when this
        // post-construct hook registers it.
        changed.addListener(lst);
    }
    
    protected List<String> getParts()
    {
        return parts;
    }
    
    public Set<String> getNewSecAccntIds()
    {
        return accntMap.getNewSecAccntIds(new String[]{"XSHG", "XSHE"});
    }
    
    public Set<SecAccount> getSecAccounts()
    {
        Set<SecAccount> hashSet = new HashSet<>();
        hashSet.addAll(accntMap.getCcsSecAccountMap().values());
        return hashSet;
    }
    
    /**
     * On duplicate unique keys the first row in list order wins. The copy runs under the list's
     * monitor, and mapChange() fires after the lock is released.
     */
    private InvalidationListener lst = ob -> {
        synchronized (getList())
        {
            ccsPstMap = getList().stream().collect(Collectors.toMap(ObPosition::unique, p -> p, (old, now) -> old));
        }
        mapChange();
    };
    
    /**
     * 更新持仓
     * 
     * @param listSrc
     */
    protected void update(List<PositionNew> listSrc)
    {
        // Writes the enriched rows at once, before prices exist; the executor task started by
        // updatePosition writes them again after the price query, unless a newer full update has
        // begun.
        List<ObPosition> listPosition = updatePosition(listSrc, true);
        list.update(listPosition);
        changed();
    }
    
    /**
     * Keeps only rows whose instrument market is one of this model's markets, and fills in the
     * investor ids and lot unit for each. The rows are returned at once. Price loading and the
     * list update run later on the executor; only the latest full update writes its list back.
     */
    public List<ObPosition> updatePosition(List<PositionNew> listSrc, boolean isAll)
    {
        List<ObPosition> listOb = new ArrayList<>();
        for (PositionNew posNew : listSrc)
        {
            if (!this.getMarkets().contains(posNew.getInstrument().getMarket()))
            {
                continue;
            }
            afterUpdate(posNew);
            ObPosition obPos = new ObPosition();
            obPos.update(posNew);
            obPos.setUnit(QueryUtils.getUnit(obPos.getSecType(), obPos.getMarket().getRaw()));
            listOb.add(obPos);
        }
        
        // Only full updates take a sequence number. Example: calls A (seq 1) and B (seq 2) start,
        // and A's price query ends last; A sees 1 ≠ 2 and leaves B's rows in place. Partial calls
        // get 0 and never write the list, they only fire changed().
        final long seq = isAll ? fullUpdateSeq.incrementAndGet() : 0;
        exe.execute(() -> {
            if (isAll)
            {
                queryAndGetNewPrice(listOb);// ⚠️⚠️这行必须要等，不然后面肯定取不到价格
                // The lock keeps two executor tasks from checking and writing at the same time; a
                // task that increments meanwhile still writes its own rows once its query ends.
                synchronized (fullUpdateSeq)
                {
                    if (seq == fullUpdateSeq.get())
                    {
                        list.update(listOb);
                    }
                }
            }
            changed();
            
        });
        
        return listOb;
    }
    
    protected void updatePosition(Position position)
    {
        afterUpdate(position);
        position.setUnit(QueryUtils.getUnit(position.getInstrument().getSecurityType(), position.getInstrument().getMarket()));
        
        // Example: security account A1, security 600000, status 0 give the key "A16000000". Status
        // is part of the key, so one holding in two statuses gives two rows.
        String key = new StringBuilder().append(position.getPosAccnt().getSecAccntId())
                .append(position.getInstrument().getSecurityId()).append(position.getPosStatistic().getStatus())
                .toString();
        Position old = map.get(key);
        if (old == null)
        {
            map.put(key, position);
            ObPosition ob = new ObPosition();
            ob.update(position);
            
            // Only the first arrival for a key adds a row to the list. Later arrivals update the
            // stored Position and the ObPosition already in the list.
            obMap.put(key, ob);
            list.add(ob);
        }
        else
        {
            // The stored Position and its existing row are updated in place, so the list keeps one
            // row per key and its order.
            old.update(position);
            ObPosition ob = obMap.get(key);
            if (ob != null)
            {
                ob.update(position);
            }
        }
        changed();
    }
    
    private void afterUpdate(PositionNew position)
    {
        // Ids are looked up only when present; a null account id leaves the investor id as the
        // incoming row had it.
        if (position.getAccntId() != null)
        {
            position.setInvestorId(accntMngService.getCcsInvesId(position.getAccntId()));
        }
        if (position.getSecAccntId() != null)
        {
            position.setInvestorSecId(accntMap.getAllCcsInverstorSecId(position.getSecAccntId()));
        }
    }
    
    private void afterUpdate(Position position)
    {
        if (position.getPosAccnt().getAccntId() != null)
        {
            position.setInvestorId(accntMngService.getCcsInvesId(position.getPosAccnt().getAccntId()));
        }
        if (position.getPosAccnt().getSecAccntId() != null)
        {
            position.setInverstorSecId(accntMap.getAllCcsInverstorSecId(position.getPosAccnt().getSecAccntId()));
        }
    }
    
    protected void mapChange()
    {
        mapChangeProperty().set(!mapChangeProperty().get());
    }
    
    public BooleanProperty mapChangeProperty()
    {
        return mapChange;
    }
    
    public boolean isMapChange()
    {
        return mapChangeProperty().get();
    }
    
    public void setMapChange(boolean mapChange)
    {
        mapChangeProperty().set(mapChange);
    }
    
    public double getCanSell(SecAccount secAcc, String security)
    {
        ObPosition pos = getPosition(secAcc, security);
        if (pos != null)
        {
            return pos.getSecAvail();
        }
        // No matching row counts as nothing available to sell.
        return 0d;
    }
    
    /**
     * @param account
     * @param code
     * @return 持仓，未找到时为 null
     */
    public ObPosition getPosition(SecAccount account, String code)
    {
        return getPosition(account.getNewSecAccntId(), code);
    }
    
    /**
     * @param account
     * @param code
     * @return 持仓，未找到时为 null
     */
    public ObPosition getPosition(String account, String code)
    {
        ObPosition item = null;
        // The scan runs before the first list change and whenever the map is empty. It returns the
        // first row matching the security account and security id, whatever its status.
        if (ccsPstMap == null || ccsPstMap.isEmpty())
        {
            synchronized (list)
            {
                for (ObPosition pos : getList())
                {
                    if (account.equals(pos.getSecAccntId()) && code.equals(pos.getSecurityId()))
                    {
                        item = pos;
                        break;
                    }
                }
            }
        }
        else
        {
            // Looks up account + code + "0", e.g. "A1" and "600000" give "A16000000". A row is
            // found only if its unique() value is exactly that string.
            item = ccsPstMap.get(account + code + "0");
        }
        
        return item;
    }
    
}
