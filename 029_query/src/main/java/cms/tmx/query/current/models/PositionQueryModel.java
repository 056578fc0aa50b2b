/*
 * Keeps a display list of positions for one market group up to date from periodic full queries,
 * dirty queries and server pushes. init wires three topics: execution reports go to onPush,
 * pre-frozen updates go to updatePreFrzPosition, and a requery event calls query. fullQuery asks
 * one PositionMng per fund account, cached in mapQuery by getQuery, for its positions and hands
 * them to update. Pushed positions are queued on the matching PositionMng, after which specQuery
 * collects dirty rows for updateDirty. The base update, updateDirty, updateOne and lookup methods
 * only call changed() or return null or 0.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.RepoRefItem;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.PledgeInfo;
import cms.tmx.entity.trade.Position;
import cms.tmx.entity.trade.PreFrozenPositions;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.mng.PositionMng;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 持仓查询Model
 */
@Creatable
@Singleton
public abstract class PositionQueryModel<T extends Position> extends MxModel {
	private static final Logger logger = LogManager.getLogger(PositionQueryModel.class);
	
	//----------------------------------------------------------
	// 查询相关变量
	//----------------------------------------------------------
	
	private String marketGroup;
	/**
	 * setType and positionType are copied into each PositionMng when getQuery first creates it, so
	 * changing them later does not reach PositionMng objects already cached.
	 */
	private int setType;
	private String positionType;
	
	// 地图变化显示
	protected BooleanProperty mapChangePro = new SimpleBooleanProperty(true);

	// 质押券代码集合
	private Set<String> pledgeSet;

	//----------------------------------------------------------
	// 数据
	//----------------------------------------------------------

	protected MxList<T> list = new MxList<T>();
	
	//----------------------------------------------------------
	// Query
	//----------------------------------------------------------
	
	private Map<FundAccount, PositionMng> mapQuery = new ConcurrentHashMap<>();
	
	//----------------------------------------------------------
	// Injections
	//----------------------------------------------------------
	@Inject protected MEventService es;
	@Inject protected IFundAccountService fundMng;
	@Inject protected QueryModel queryModel;
	@Inject protected IRefDataMng refMng;
	@Inject protected IMarketDataMng marketMng;
	@Inject protected MObjFactory of;
	/**
	 * sdFullQuery runs full queries; sdSpecQuery runs dirty queries and the deferred changed()
	 * call after a push.
	 */
	@Inject protected MScheduler sdFullQuery;
	@Inject protected MScheduler sdSpecQuery;
	
	/**
	 * Passed to sdFullQuery.setInterval in init.
	 */
	protected static final int FULL_QUERY_INTERVAL = 3000; // ms
	protected static final int SPEC_QUERY_INTERVAL = 1000; // ms
	
	//----------------------------------------------------------
	// 其它
	//----------------------------------------------------------
	private volatile boolean querying = false;

	@Inject protected PositionFactory fPos;

	//----------------------------------------------------------
	// 方法实现
	//----------------------------------------------------------
	
	/**
	 * 查询列表
	 */
	public ObservableList<T> getList() {
		return list.getList();
	}
	
	
	/**
	 * 初始化
	 */
	@PostConstruct
	public void init() {
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
		es.subscribe(MxTopic.PRE_FROZEN_POSITION, event -> updatePreFrzPosition(event));
		// A requery event goes through the scheduler via query rather than calling fullQuery
		// directly.
		es.subscribe(MxTopic.REQUERY_DATA, event -> query()); // .refresh后重新查询
	}
	
	/*
	 * update pre frozen positions
	 */
	protected void updatePreFrzPosition(MEvent event) {
		Object obj = event.getObj();
		// Any other payload on this topic is ignored.
		if (!(obj instanceof PreFrozenPositions)) return;
		
		PreFrozenPositions positions = PreFrozenPositions.class.cast(obj);
		// Each position is queued on its fund account's PositionMng by updatePosition, which also
		// schedules a dirty query.
		for (Position pos : positions.getPositionsToUpdate()) {
			updatePosition(pos);
		}
	}
	
	/**
	 * 查询
	 */
	public void query() {
		// Both exception types are logged and swallowed, so a failed query does not propagate out
		// of the scheduled task.
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (MException e) {
				logger.error("full query position failed", e);
			} catch (Exception ee) {
				logger.error("full query position failed", ee);
			}
		});
	}

	/*
	 * 定时 dirty 查询
	 */
	private void scheduleSpecQuery() {

		sdSpecQuery.schedule(event -> {
			try {
				specQuery();
			} catch (MException e) {
				logger.error("spec query position failed", e);
			} catch (Exception ee) {
				logger.error("spec query position failed", ee);
			}
		});
	}

	/**
	 * 定时dirty查询
	 */
	private void specQuery() throws MException {
		// Same account walk as fullQuery, but each PositionMng returns only dirty positions and
		// flags matching rows already in the list through markDirty; an MException from any
		// account ends the whole pass, unlike fullQuery.
		List<Position> listSrc = new LinkedList<>();
		
		List<FundAccount> fundList = fundMng.getFundAccountList(marketGroup);
		for (FundAccount fund : fundList) {
			PositionMng query = getQuery(fund);
			listSrc.addAll(query.queryDirty(this::markDirty));
		}

		updateDirty(listSrc);
	}

	/**
	 * 实际查询
	 */
	private void fullQuery() throws MException {
		// querying stays true for the whole pass and is reset in finally, so isQuerying reports
		// false again even when an exception escapes.
		querying = true;
		try {		
			List<Position> listSrc = new LinkedList<>();
			
			List<FundAccount> fundList = fundMng.getFundAccountList(marketGroup);
			for (FundAccount fund : fundList) {
				PositionMng query = getQuery(fund);
				try {
					listSrc.addAll(query.query());
				} catch (MException e) {
					// 继续其它账户查询
					logger.error("query fund account position failed", e);
				}
			}
			
			update(listSrc);
		} finally {
			querying = false;
		}
	}
	
	public boolean isQuerying() {
		return querying;
	}
	
	/**
	 * 更新源列表
	 * 用于更新界面
	 */
	protected void update(List<Position> listSrc) {
		// The base version only notifies listeners; the positions in listSrc are not applied to
		// list here.
		changed();
	}

	/**
	 * 更新源列表
	 * 用于更新界面
	 */
	protected void updateDirty(List<Position> listSrc) {
		changed();
	}
	
	@Override
	public void changed() {
		super.changed();
	}

	/**
	 * 将持仓设置为dirty
	 * @param pos
	 */
	protected void markDirty(Position pos) {
		// Looks up the row in the displayed list whose map key matches pos; positions not yet
		// shown are skipped.
		Position dirty = list.getListMap().get(pos);
		if (dirty != null) {
			dirty.setDirty(true);
		}
	}
	
	/**
	 * 持仓推送
	 */
	protected void onPush(MEvent event) {
		if (event.getObj() instanceof ExecutionReport) {
			
			ExecutionReport report = ExecutionReport.class.cast(event.getObj());
			// Reports without instrument data are dropped before the market lookup.
			if (report == null || report.getReport() == null || report.getReport().getInstrument() == null) return;
			
			String market = report.getReport().getInstrument().getMarket();
			String marketGroup = MarketUtils.getMarketGroup(market);
			if(!report.getReport().hasPosition()) return;//无持仓回报
			// Only reports whose market maps to this model's market group are applied; with
			// marketGroup unset, no report passes.
			if(!marketGroup.equals(getMarketGrp())) return;//非本子系统的持仓回报，不响应
			
			//更新持仓
			PPositionService.ExtPosition extPosition = report.getReport().getPosition();
			Position position = fPos.create(extPosition);
			// updateOne turns the raw position into the display type, the result is written into
			// list by updatePart, and changed() is deferred to sdSpecQuery.
			T t = updateOne(position);
			list.updatePart(t);
			sdSpecQuery.schedule((e)->this.changed());
		}
	}
	
	/**
	 * 更新单条
	 */
	protected T updateOne(Position position) {
		return null;
	}
	
	/**
	 * 持仓推送
	 */
	protected void updatePosition(Position position) {

		// The account is found by the position's external account id and market group.
		FundAccount fundAcc = fundMng.getFundAccount(position.getExtAccId(), position.getMarketGrp());
		PositionMng query = null;
		if(fundAcc != null) {
			// A missing trading day is filled from the CCS fund account.
			if(StringUtils.isEmpty(position.getTradingDay()) && fundAcc instanceof CcsFundAccount) {
				position.setTradingDay(CcsFundAccount.class.cast(fundAcc).getTradingDay());
			}
			// mapQuery is read directly, so a position whose account has never been through
			// getQuery is not queued and no dirty query is scheduled.
			query = mapQuery.get(fundAcc);
		}
		
		if (query != null) {
			query.addQuery(position);
			
			// 处理标准证券推送事宜
			Position newPos = standardBondOnPush(position);
			// When a standard-code position is derived, it is queued on the same PositionMng right
			// after the original.
			if(newPos != null) {
				query.addQuery(newPos);
			}
			scheduleSpecQuery();
		}
	}

	/**
	 * 处理标准证券回推
	 * 
	 * @param pos 原始券持仓
	 * @return 标准券持仓
	 */
	private Position standardBondOnPush(Position pos) {
		// Only positions in the CCS market group get a standard-code counterpart; all others
		// return null.
		if (!pos.getMarketGrp().equals("CCS")) {
			return null;
		}
		
		Position position = null;
		RefItem item = refMng.getItem(pos.getMarket().getRaw(), pos.getSecId());
		// Repo reference data: the copy carries the repo's standard security id.
		if (item instanceof RepoRefItem) {
			position = fPos.create("CCS");
			position.update(pos);
			String newSecId = RepoRefItem.class.cast(item).getStdSecId();
			position.setSecId(newSecId);
		} else if ((Object) item instanceof PledgeInfo) {
			position = fPos.create("CCS");
			position.update(pos);
			PledgeInfo pledge = (PledgeInfo) (Object) item;
			String newSecId = pledge.getStdCode();
			position.setSecId(newSecId);
            
            pos.setSecId(pledge.getSecCode());
		}
		return position;
	}
	
	/**
	 * 可卖数量
	 */
	public double getCanSell(SecAccount account, String code) {
		return 0;
	}

	/**
	 * 可卖数量
	 */
	public double getCanSell(String account, String code) {
		return 0;
	}

	/**
	 * 获得持仓
	 */
	public T getPosition(SecAccount account, String code) {
		return null;
	}

	/**
	 * 获得持仓
	 */
	public T getPosition(String account, String code) {
		return null;
	}
	
	/**
	 * 获得单位
	 */
	protected String getUnit(String secType, String market) {
		return QueryUtils.getUnit(secType, market);
	}
	
	/**
	 * 获得一个持仓查询对象
	 */
	public PositionMng getQuery(FundAccount fund) {
		// Returns the cached PositionMng for the fund, or else creates one from the object
		// factory, configures it with the current position type and settlement type, and caches
		// it.
		if (mapQuery.containsKey(fund)) return mapQuery.get(fund);
		
		PositionMng posiMng = of.create(PositionMng.class);
		posiMng.setFund(fund);
		posiMng.setPositionType(positionType);
		posiMng.setSetType(setType);
		mapQuery.put(fund, posiMng);

		return posiMng;
	}
	
	/**
	 * 市场
	 */
	public String getMarketGrp() {
		return marketGroup;
	}
	
	public void setMarketGrp(String marketGrp) {
		this.marketGroup = marketGrp;
	}

	/**
	 * 结算方式
	 */
	public int getSetType() {
		return setType;
	}

	public void setSetType(int setType) {
		this.setType = setType;
	}
	
	/**
	 * 持仓类别：资金账户/证券账户
	 */
	public String getPositionType() {
		return this.positionType;
	}
	
	public void setPositionType(String positionType) {
		this.positionType = positionType;
	}

	/**
	 * 价格
	 */
	public double getNewPrice(String secType, String market, String secId) throws MException {
		// The reference lookup uses security type, market and code; a missing reference item or
		// missing market data both throw MException.
		RefItem refItem = refMng.getItem(secType, market, secId);
		if (refItem == null) throw new MException(999997, "no ref item " + secId);
		
		MarketItem marketItem = marketMng.getInfo(refItem);
		if (marketItem == null) throw new MException(999997, "no market item " + secId);
		
		// Price falls back from best bid, to last price, to close whenever the earlier one is not
		// positive. Example: bid 0, last 0, close 10.5 gives 10.5. An exception is thrown when
		// the final price is not positive, so 0 is never returned.
		double price = marketItem.getBuyPrice(0);
		if (price <= 0) {
			if (marketItem.getNowPrice() > 0) {
				price = marketItem.getNowPrice();
			} else {
				price = marketItem.getClosePrice();
			}
		}
		if (price <= 0) {
			throw new MException(999997, "该代码无行情 ");
		}
		return price;
	}
	
	
	
	/**
	 * 获得质押券代码
	 */
	public Set<String> getPledgeCode() {
		// Built on the first call from all PLEDGE reference items and then cached, so later
		// reference data changes are not seen; each item is cast to PledgeInfo and its standard
		// code is added.
		if (pledgeSet == null) {
			pledgeSet = new HashSet<>();
			List<RefItem> list = (List) refMng.getItems("PLEDGE");
			for (RefItem item : list) {
				PledgeInfo info = (PledgeInfo) (Object) item;
				pledgeSet.add(info.getStdCode());
			}
		}
		return pledgeSet;
	}
		
	/**
	 * 查询地图信息
	 */
	public T getPositionInMap(SecAccount account, String code) {
		return null;		
	}

	/**
	 * 地图变化
	 */
	public BooleanProperty mapChangeProProperty() {
		return mapChangePro;
	}
	
	/**
	 * 地图变化
	 */
	protected void mapChange() {
		// Flipping the value signals a change to property listeners; whether it is true or false
		// carries no meaning.
		mapChangeProProperty().set(! mapChangeProProperty().get());
	}
	
	/**
	 * 地图变化
	 */
	public boolean isMapChangePro() {
		return mapChangeProProperty().get();
	}

	/**
	 * 地图变化
	 */
	public void setMapChangePro(boolean mapChangePro) {
		mapChangeProProperty().set(mapChangePro);
	}

}
