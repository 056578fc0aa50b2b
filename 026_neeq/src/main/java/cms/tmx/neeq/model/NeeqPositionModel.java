/*
 * Position model for the NEEQ market in the CCS market group, built on NewPositionModel. Pushed
 * PositionNew lists are turned into ObPosition rows carrying investor ids, unit and fund name. For
 * full updates the rows are priced asynchronously, and only the newest full update may replace the
 * list, guarded by fullUpdateSeq. Single Position updates are merged by key into map and obMap,
 * and their row is edited in place. Every change notification rebuilds ccsPstMap and flips
 * mapChange; getPosition and getCanSell read that map and fall back to a scan of the list.
 */
package cms.tmx.neeq.model;

import cms.tmx.core.MScheduler;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.strategy.dto.ObPosition;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.api.strategy.dto.PositionNew;
import cms.tmx.http.query.Condition;
import cms.tmx.http.query.QueryFilter;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.models.NewPositionModel;
import cms.tmx.query.utils.FundAccName;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.INewRefMng;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * 
 * 此类描述的是：新三板持仓model
 * Filename: NeeqPositionModel.java
 *
 */
@Creatable
public class NeeqPositionModel extends NewPositionModel<ObPosition> {

    @Inject private FundAccountMngServiceImpl accntMngService;
    @Inject protected MarketDataModel marketMng;
    @Inject protected INewRefMng refMng;
    @Inject protected MScheduler sdFullQuery;
    @Inject private EPartService eps;
    @Inject protected ScheduledExecutorService ses;
    @Inject private FundAccName fundAccName;//资金账号名称

    private Map<String, Position> map = new HashMap<>();
    private Map<String, ObPosition> obMap = new HashMap<>();

    // 全量更新序号，较旧的异步写回不再覆盖列表
    private final AtomicLong fullUpdateSeq = new AtomicLong();
    
    //新三板有它自己的持仓Part
    private static final List<String> parts = Arrays.asList("cms.tmx.neeq.part.regular.position.query");

    private Map<String, ObPosition> ccsPstMap;
    
    protected BooleanProperty mapChange = new SimpleBooleanProperty(true);
    
    @Override
    @PostConstruct
    public void init(){
        // The market group, indicator and markets are set before super.init() is called, and the
        // listener is attached after it.
        setMarketGrp("CCS");
        setMarketIndicator("");
        setMarkets(new String[]{"NEEQ"});
        super.init();
        changed.addListener(lst);
    }

    /**
     * 持仓part
     */
    @Override
    protected List<String> getParts() {
        // The same part id is used by queryNewPrice to decide whether polling for prices is worth
        // doing.
        return parts;
    }

    /**
     * 某个账户的新三板账户
     */
    @Override
    public Set<String> getNewSecAccntIds() {
        return accntMap.getNewSecAccntIds(new String[]{"NEEQ"});
    }

    /**
     * 查询条件
     */
    @Override
    public QueryFilter getQueryFilter() {
        // The filter has one condition: market equal to NEEQ.
        QueryFilter filter = new QueryFilter();
        Map<String, Condition> arg = new HashMap<>();
        Condition market = new Condition();
        market.setStringVal("NEEQ");
        market.setOp(Condition.OP.EQ);
        arg.put("market", market);
        filter.setArg(arg);
        return filter;
    }

    /**
     * 接收websocket最新消息
     * 这里要转换数据至持仓列表
     */
    protected void update(List<PositionNew> listSrc){
	    // The unpriced rows are shown at once; the priced rows replace them later on exe.
	    List<ObPosition> listPosition = updatePosition(listSrc, true);
        list.update(listPosition);
        changed();
    }
    
    /**
     * Converts pushed positions to rows, dropping other markets. When isAll is true, prices are
     * refreshed and the list is replaced on the exe executor, after this method has returned, by
     * the latest full update only.
     */
    private List<ObPosition> updatePosition(List<PositionNew> listSrc, boolean isAll) {
    	List<ObPosition> listOb = new ArrayList<ObPosition>();
        for(PositionNew posNew: listSrc){
            //只保留本model所属市场的数据
            if (!this.getMarkets().contains(posNew.getInstrument().getMarket())) {
                // getMarkets holds only NEEQ, as set in init.
                continue;
            }
            afterUpdate(posNew);
            ObPosition obPos = new ObPosition();
            obPos.update(posNew);
            obPos.setUnit(QueryUtils.getUnit(obPos.getSecType(), obPos.getMarket().getRaw()));
            //处理资金账号名称
            obPos.setInvestorName(fundAccName.getFundName(obPos.getInvestorId()));
            
            listOb.add(obPos);
        }
        // Each full update takes the next number, and only the task still holding the newest
        // number writes the list. Example: updates with seq 1 and 2 are queued; when the first
        // finishes pricing, the counter is 2, so it only calls changed(). A partial update uses 0
        // and never writes the list.
        final long seq = isAll ? fullUpdateSeq.incrementAndGet() : 0;
        exe.execute(() ->{
        	if (isAll) {
        		// queryAndGetNewPrice is synchronized on the model, so pricing tasks run one at a
        		// time.
        		queryAndGetNewPrice(listOb);
        		// The compare and the list write happen under one lock, so two finished tasks
        		// cannot interleave them.
        		synchronized (fullUpdateSeq) {
        			if (seq == fullUpdateSeq.get()) {
        				this.list.update(listOb);
        			}
        		}
        	}
        	this.changed();
        });
        return listOb;
	}

	protected void updatePosition(Position position) {
        afterUpdate(position);
        position.setUnit(QueryUtils.getUnit(position.getInstrument().getSecurityType(), position.getInstrument().getMarket()));
        // A row is identified by securities account, security id and status concatenated. A later
        // position with the same key updates the existing object and its row in place, and no row
        // is added.
        String key = new StringBuilder().append(position.getPosAccnt().getSecAccntId()).append(position.getInstrument().getSecurityId()).append(position.getPosStatistic().getStatus()).toString();
        Position old = map.get(key);
        if (old == null) {
            map.put(key, position);
            ObPosition ob = new ObPosition();
            ob.update(position);
            ob.setInvestorName(fundAccName.getFundName(ob.getInvestorId()));
            obMap.put(key, ob);
            this.list.add(ob);
        } else {
            old.update(position);
            // If obMap has no entry for the key, only the stored Position is updated.
            ObPosition ob = obMap.get(key);
            if (ob != null) {
                ob.update(position);
            }
        }
        changed();
    }

    private void afterUpdate(PositionNew position){
        // Both afterUpdate overloads map the account id to the CCS investor id and the securities
        // account to the investor securities id. A null id leaves its field unchanged.
        if (position.getAccntId() != null){
            position.setInvestorId(accntMngService.getCcsInvesId(position.getAccntId()));
        }
        if (position.getSecAccntId() != null){
            position.setInvestorSecId(accntMap.getAllCcsInverstorSecId(position.getSecAccntId()));
        }
    }

    private void afterUpdate(Position position){
        if (position.getPosAccnt().getAccntId() != null){
            position.setInvestorId(accntMngService.getCcsInvesId(position.getPosAccnt().getAccntId()));
        }
        if (position.getPosAccnt().getSecAccntId() != null){
        	position.setInverstorSecId(accntMap.getAllCcsInverstorSecId(position.getPosAccnt().getSecAccntId()));
        }
    }

    public void queryNewPrice() {
    	try {
			boolean isVisible = false;
			for (String partId : parts) {
				// Prices are polled only while the NEEQ position part is visible; any exception is
				// logged, not thrown.
				MPart findPart = eps.findPart(partId);
				if (findPart!=null && eps.isPartVisible(findPart)) {
					isVisible = true;
					logger.info(partId + "可见");
					break;
				}
			}
			if (isVisible) {
				queryAndGetNewPrice(this.getList());
			} else {
				logger.info("无资金账号持仓页面可见");
			}
		} catch (Exception e) {
			logger.error("持仓轮询最新价失败", e);
		}
    }

	private InvalidationListener lst = (ob) -> {
        // On a duplicate unique key the first row is kept. The map is replaced whole rather than
        // edited, so readers see either the old map or the new one.
        ccsPstMap = this.getList().stream().collect(Collectors.toMap(ObPosition::unique, p-> p , (old, now) -> old));
        mapChange();
    };

    /**
     * 查询最新价
     * @param posList
     */
    public synchronized void queryAndGetNewPrice(List<ObPosition> posList) {
        // All reference items are sent in one market-data query before any result is read.
        // Positions without a reference item are skipped in both loops.
        List<RefItem> listItem = new LinkedList<>();
        for (ObPosition t : posList) {
        	RefItem item = refMng.getItem(t.getInstrument().getSecurityType(), t.getInstrument().getMarket(), t.getInstrument().getSecurityId());
			if (item != null) {
				listItem.add(item);
			}
		}
        if(!listItem.isEmpty()){
            marketMng.query(listItem);
        }

        for (ObPosition posi : posList) {
			RefItem refItem = refMng.getItem(posi.getInstrument().getSecurityType(),
					posi.getInstrument().getMarket(), posi.getInstrument().getSecurityId());
			if (refItem == null)
				continue;
			Map<String, MarketItem> mapItem = marketMng.getMapInfo().get(refItem);
			// The outer map is keyed by the reference item; the inner key is market followed by
			// code.
			MarketItem marketItem = mapItem.get(refItem.getMarket() + refItem.getCode());
			if (marketItem != null) {
				posi.setClosePrice(marketItem.getClosePrice());
				// A now price of 0 falls back to the close price.
				if (marketItem.getNowPrice() == 0) {
					posi.setNowPrice(marketItem.getClosePrice());
				} else {
					posi.setNowPrice(marketItem.getNowPrice());
				}
			}

			BigDecimal b = new BigDecimal(posi.getCost());
			// Cost is rounded half-up to 4 decimals. Percent is (now - cost) * 100 / cost,
			// formatted to 2 decimals, with commas stripped before parsing. Example: cost 10 and
			// now 11 give 10.0. A cost that rounds to 0 gives 0, avoiding division by zero.
			double cost = b.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();

			if (cost == 0) {
				posi.setPercent(0);
			} else {
				double percent = ((posi.getNowPrice() - cost) * 100) / cost;
				posi.setPercent(Double.parseDouble(StringUtils.toStr(percent, 2).replaceAll(",", "")));// 浮盈比例

			}

			// When the now price is 0, the earlier market value and float PnL are kept. The
			// balance is truncated to a long before the amount is computed.
			if (posi.getNowPrice() != 0) {
				posi.setMarketValue(QueryUtils.calAmountByMarketAndSecType(posi.getInstrument().getMarket(),
						posi.getInstrument().getSecurityType(), new Double(posi.getSecBalance()).longValue(),
						posi.getNowPrice()));
				posi.setFloatPnl(posi.getMarketValue() - posi.getHoldCostAmt());
			}

		}
        changed();
    }

    protected void mapChange() {
        // Toggling the value makes each call a change, so listeners always fire.
        mapChangeProperty().set(!mapChangeProperty().get());
    }

    public BooleanProperty mapChangeProperty() {
        return mapChange;
    }

    public boolean isMapChange() {
        return mapChangeProperty().get();
    }

    public void setMapChange(boolean mapChange) {
        mapChangeProperty().set(mapChange);
    }

	/**
	 *
	 * @param secAcc
	 * @param security
	 * @return 返回持仓可用数量; 用来进行可卖数量的校验封装
	 */
	public double getCanSell(SecAccount secAcc, String security) {
		// Returns 0 when no position matches.
		ObPosition pos = getPosition(secAcc, security);
		if (pos != null) {
			return pos.getSecAvail();
		}
		return 0;
	}

    public ObPosition getPosition(SecAccount account, String code) {
        return getPosition(account.getExtSecAccntId(), code);
    }

    /**
     * 返回指定账号和证券代码的持仓信息(账号是外码); 用来判断持仓个股的仓位
     * @param account
     * @param code
     * @return
     */
    public ObPosition getPosition(String account, String code) {
        ObPosition item = null;
        // Until the lookup map is built, the list is scanned under its lock and the first row
        // matching both the securities account and the security id is returned.
        if (ccsPstMap == null || ccsPstMap.isEmpty()) {
            synchronized(list) {
                for (ObPosition pos : this.getList()) {
                    if (account.equals(pos.getSecAccntId()) && code.equals(pos.getSecurityId())){
						item = pos;
						break;
                    }
                }
                return item;
            }
        } else {
			// The lookup key is account + code + "0", so only entries whose unique() value equals
			// that concatenation are found; there is no scan fallback once the map has entries.
			item = ccsPstMap.get(new StringBuilder().append(account).append(code).append("0").toString());
        }
        return item;
    }

}
