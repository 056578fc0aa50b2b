/*
 * Keeps the current security-account positions on XCFE for the interbank market. query runs
 * fullQuery on sdQuery, which pages through the position service and rebuilds list and map. onPush
 * merges pushed position statistics into the same objects, and both paths end with changed, which
 * defers the UI notification to sdPush. map indexes list by security account id plus security id,
 * so a push updates the object the list already holds instead of adding a second row.
 * resetPosition only forwards a reset request and leaves the cached data alone.
 */
package cms.tmx.bond.models;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.SecAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.PositionServiceApi;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.GetExtPositionsResp;
import cms.tmx.http.api.strategy.dto.GetPositionsReq;
import cms.tmx.http.api.strategy.dto.PosEvent;
import cms.tmx.http.api.strategy.dto.PosStatistic;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.api.strategy.dto.Positions;
import cms.tmx.http.api.strategy.dto.ResetPosReq;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.models.CcsAccountMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class XBondPositionModel extends MxModel {

	@Inject
	private PositionServiceApi api;

	@Inject
	protected MScheduler sdQuery;

	@Inject
	protected MScheduler sdPush;

	@Inject
	private HttpBaseApi baseApi;
	
	@Inject
	private MEventService es;
	
	@Inject
	private CcsAccountMap accountMap;
	
	@Inject
	private MxAlert alert;
	
	/** 查询间隔 ms */
	private static final int QUERY_INTERVAL = 1000;
	
	/** 推送数据处理间隔 ms */
	private static final int PUSH_INTERVAL = 1000;
	
	private List<Position> list = new ArrayList<>();
	/**
	 * The key is secAccntId followed directly by securityId, so "S01" and "019" give "S01019". The
	 * values are the same objects held in list.
	 */
	private Map<String, Position> map=new HashMap<>();
	private Gson gson=GsonFactory.getInstance();
	
	private MEventHandler handler=(event)->{
		onPush(event);
	};
	
	@PostConstruct
	private void init() {
		sdQuery.setInterval(QUERY_INTERVAL);
		sdPush.setInterval(PUSH_INTERVAL);
		es.subscribe("uap.push.PosEvent", handler);
		es.subscribe(MxTopic.REQUERY_DATA, (e) -> query());
	}
	
	public void query() {
		// Runs on sdQuery. Failures are logged and shown in an error alert raised on the FX
		// thread.
		sdQuery.schedule((event) -> {
			try {
				fullQuery();
			} catch (IOException | MException e) {
				logger.error("xbond position query faild", e);
				Platform.runLater(()->{
					alert.alert(Alert.AlertType.ERROR, e.getMessage());
				});
			}
		});
	}
	
	/**
	 * 全量查询
	 * 
	 * @throws IOException
	 * @throws MException
	 */
	private void fullQuery() throws IOException, MException {
		GetPositionsReq req = new GetPositionsReq();
		
		Collection<SecAccount> values = accountMap.getCfetsSecAccountMap().values();
		List<String> extSecAccntIds = new LinkedList<>();
		for (SecAccount secAccount : values) {
			extSecAccntIds.add(secAccount.getExtSecAccntId());
		}
		// With no CFETS security accounts nothing is requested, and the cached positions stay as
		// they are.
		if (extSecAccntIds.isEmpty()) {
			return;
		}
		req.setAccntId(extSecAccntIds);
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGroup("IB");
		req.setAccntType(AccntType.ACCNT_TYPE_SEC);
		req.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
		
		Page pageReq = baseApi.getHttpDefPage();
		req.setPage(pageReq);
		GetExtPositionsResp resp = api.getPositions(req);
		// The list and the map are both cleared and rebuilt from this query.
		list.clear();
		map.clear();
		Page pageResp = resp.getPage();
		list.addAll(resp.getRealPosition());

		// 250 rows at page size 100 gives 3 pages. The first is already fetched, and two more
		// follow, with startRow advanced by 100 each time.
		int queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / pageReq.getPageSize());
		while (--queryTimes > 0) {
			pageReq.setStartRow(pageReq.getPageSize() + pageReq.getStartRow());
			req.setPage(pageReq);
			GetExtPositionsResp res = api.getPositions(req);
			list.addAll(res.getRealPosition());
		}
		
		for (Position position : list) {
			// Quantities are transformed before the position is cached. Pushed positions get the
			// same transform, so both paths hold values in one form.
			position.transformQty();
			// 以证券账户+证券代码为键缓存持仓
			map.put(position.getPosAccnt().getSecAccntId() + position.getInstrument().getSecurityId(), position);
		}
		
		changed();
	}
	/**
	 * Fills in the op user and the IB market group, then sends the caller's request. Failures are
	 * thrown to the caller.
	 */
	public void resetPosition(ResetPosReq req)throws IOException, MException {
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGroup("IB");
		
		api.resetPositions(req);
	}
	private void onPush(MEvent event) {
		JsonObject obj = (JsonObject) event.getObj();
		PosEvent posEvent = gson.fromJson(obj, PosEvent.class);
		for (Positions position : posEvent.getPosition()) {
			// 只关心证券账户
			if (AccntType.ACCNT_TYPE_SEC != position.getAccntType()) {
				continue;
			}
			
			if (!"XCFE".equals(position.getInstrument().getMarket())) {
				continue;
			}
			List<PosStatistic> posStatistic = position.getPosStatistic();
			if (posStatistic==null) {
				continue;
			}
			// Each statistic becomes its own Position built from the pushed record. A new key adds
			// it to both map and list. An existing key updates the cached object in place, so list
			// rows keep their identity.
			for (PosStatistic stastic : posStatistic) {
				Position realPosition = new Position();
				realPosition.setPosStatistic(stastic);
				realPosition.update(position);
				realPosition.transformQty();
				
				if (map.get(realPosition.getPosAccnt().getSecAccntId() + realPosition.getInstrument().getSecurityId()) == null) {
					map.put(realPosition.getPosAccnt().getSecAccntId() + realPosition.getInstrument().getSecurityId(), realPosition);
					list.add(realPosition);
                    continue;
				}
				Position old=map.get(realPosition.getPosAccnt().getSecAccntId() + realPosition.getInstrument().getSecurityId());
				old.update(realPosition);
			}
		}
		
		// Called once per event, even if every position was skipped.
		changed();
	}
	
	@Override
	public void changed() {
		sdPush.schedule((e) -> {
			super.changed();
		});
	}

	public List<Position> getList() {
		return list;
	}
}
