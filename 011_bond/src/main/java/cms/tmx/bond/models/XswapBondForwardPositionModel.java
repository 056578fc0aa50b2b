/*
 * Keeps one display row per security account, forward security and direction in obList, indexed by
 * the same objects in obmap. query rebuilds both from paged GetPositions calls for the first CFETS
 * security account, keeping only "FORWARD" instruments. onPush then adds or updates rows from
 * "uap.push.PosEvent" for security accounts on "XCFE". Each PosStatistic of a pushed position
 * becomes its own row. Both paths run transformQty before copying into an ObPosition, and both
 * notify through changed, which defers super.changed() to sdPushChange.
 */
package cms.tmx.bond.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.SecAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.PositionServiceApi;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.GetExtPositionsResp;
import cms.tmx.http.api.strategy.dto.GetPositionsReq;
import cms.tmx.http.api.strategy.dto.ObPosition;
import cms.tmx.http.api.strategy.dto.PosEvent;
import cms.tmx.http.api.strategy.dto.PosStatistic;
import cms.tmx.http.api.strategy.dto.PosType;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.api.strategy.dto.PositionQty;
import cms.tmx.http.api.strategy.dto.Positions;
import cms.tmx.http.base.AccntLevel;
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

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class XswapBondForwardPositionModel extends MxModel {

    @Inject
    private PositionServiceApi api;

    @Inject
    private HttpBaseApi baseApi;

    /**
     * A plain ArrayList whose elements are the same objects held in obmap, so pushes that update
     * obmap entries change these rows in place.
     */
    private List<ObPosition> obList = new ArrayList<>();

    @Inject
    private MEventService es;

    public List<ObPosition> getObList() {
        return obList;
    }

    /**
     * Stored in a field so the same instance handed to subscribe can be identified later.
     */
    private MEventHandler handler = event -> {
        onPush(event);
    };
    private List<String> extCashAccntIdList = new ArrayList<>();

    @Inject
    protected MScheduler sdPushChange;

    private static final int FULL_PUSH_CHANGE_INTERVAL = 1000;

    private Gson gson = new Gson();

    private Map<String, Position> map = new HashMap<>();

    /**
     * The key is secAccntId + securityId + direction concatenated, for example "A1" + "S1" +
     * "PDT_Long" gives "A1S1PDT_Long".
     */
    private Map<String, ObPosition> obmap = new HashMap<>();

    @Inject
    private CcsAccountMap accountMap;

    // 通过定时器合并变更通知
    @Override
    public void changed() {
        sdPushChange.schedule(e -> super.changed());

    }

    @PostConstruct
    private void init() {
        // 定时刷新，每1000ms刷新一次
        sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);
        // 用于接受推送
        es.subscribe("uap.push.PosEvent", handler);
    }

    /**
     * Positions that fail any filter, or that have no PosStatistic list, are skipped without
     * touching the existing rows.
     */
    private void onPush(MEvent event) {
        JsonObject obj = (JsonObject) event.getObj();
        PosEvent posEvent = gson.fromJson(obj, PosEvent.class);

        // 遍历推送下来的持仓
        for (Positions position : posEvent.getPosition()) {
            if (AccntType.ACCNT_TYPE_SEC != position.getAccntType()) {
                continue;
            }
            if (!"XCFE".equals(position.getInstrument().getMarket())
                    || !"FORWARD".equals(position.getInstrument().getSecurityType())) {
                continue;
            }

            List<PosStatistic> posStatistic = position.getPosStatistic();
            if (posStatistic == null) {
                continue;
            }
            // A pushed position with both a long and a short statistic yields two rows under two
            // different keys.
            for (PosStatistic stastic : posStatistic) {
                Position realPosition = new Position();
                ObPosition ObrealPosition = new ObPosition();

                realPosition.setPosStatistic(stastic);
                realPosition.update(position);
                // Quantities are filled in before the copy, so the display row receives the
                // converted per-type values.
                transformQty(realPosition);
                ObrealPosition.update(realPosition);
                ObrealPosition.setSecAccntId(realPosition.getPosAccnt().getSecAccntId());
                ObrealPosition.setSecurityId(realPosition.getInstrument().getSecurityId());
                ObrealPosition.setDirection(realPosition.getPosStatistic().getDirection());


                // 获取当前持仓
                if (obmap.get(key(realPosition)) == null) {
                    obmap.put(key(realPosition), ObrealPosition);
                    //side信息
                    if (realPosition.getPosQty() != null) {
                        if ("PDT_Long".equals(realPosition.getPosStatistic().getDirection())) {
                            ObrealPosition.setSide("买入");
                        } else {
                            ObrealPosition.setSide("卖出");
                        }
                    }
                    obList.add(ObrealPosition);
                    continue;
                } else {
                    ObPosition obOld = obmap.get(key(realPosition));
                    obOld.update(realPosition);
                    obOld.setSecAccntId(realPosition.getPosAccnt().getSecAccntId());
                    obOld.setSecurityId(realPosition.getInstrument().getSecurityId());
                    obOld.setDirection(realPosition.getPosStatistic().getDirection());

                    if ("PDT_Long".equals(realPosition.getPosStatistic().getDirection())) {
                        obOld.setSide("买入");
                    } else {
                        obOld.setSide("卖出");
                    }
                }

            }

        }

        changed();
    }

    /**
     * Gives the same string as key(Position) for rows whose secAccntId, securityId and direction
     * were copied from that Position.
     */
    public String key(ObPosition ob) {
        return (ob.getSecAccntId() + ob.getSecurityId() + ob.getDirection());
    }

    public String key(Position realPosition) {
        return (realPosition.getPosAccnt().getSecAccntId() + realPosition.getInstrument().getSecurityId() + realPosition.getPosStatistic().getDirection());
    }

    /**
     * 查询第一个证券账户的远期持仓并重建列表
     *
     * @throws MException
     * @throws IOException
     */
    public void query() throws IOException, MException {
        GetPositionsReq req = new GetPositionsReq();
        List<Position> list = new ArrayList<>();
        Collection<SecAccount> values = accountMap.getCfetsSecAccountMap().values();
        List<String> extSecAccntIds = new LinkedList<String>();

        // The loop stops after one account, so only the first security account in iteration order
        // is queried; an empty map sends an empty id list.
        for (SecAccount secAccount : values) {
            extSecAccntIds.add(secAccount.getExtSecAccntId());
            break;
        }
        req.setAccntId(extSecAccntIds);

        req.setOpUser(baseApi.getHttpOpUser());

        // 指定市场组
        req.setMarketGroup("IB");
        req.setAccntType(AccntType.ACCNT_TYPE_SEC);
        req.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);

        // Paging starts from the page object returned by baseApi.getHttpDefPage(), and its
        // startRow is advanced in place for each following page.
        Page pageReq = baseApi.getHttpDefPage();
        req.setPage(pageReq);

        // The lists are cleared only after the first response, so if that call throws, the
        // previous rows stay.
        GetExtPositionsResp resp = api.getPositions(req);
        list.clear();
        obList.clear();
        map.clear();
        obmap.clear();
        Page pageResp = resp.getPage();
        list.addAll(resp.getRealPosition());
        // Example: totalRow 250 with pageSize 100 gives 3 pages, so the loop makes two more calls
        // with startRow moved forward by 100 each time.
        int queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / pageReq.getPageSize());

        while (--queryTimes > 0) {
            pageReq.setStartRow(pageReq.getPageSize() + pageReq.getStartRow());
            req.setPage(pageReq);
            GetExtPositionsResp res = api.getPositions(req);
            list.addAll(res.getRealPosition());
        }

        // Unlike onPush, this path filters only on security type, not on market or account type.
        for (Position position : list) {
            if (!"FORWARD".equals(position.getInstrument().getSecurityType())) {
                continue;
            }
            if ("CDB5_2112".equals(position.getSecurityId())) {
                System.out.println();
            }
            transformQty(position);
            ObPosition obPosition = new ObPosition();
            obPosition.update(position);

            if ("PDT_Long".equals(position.getPosStatistic().getDirection())) {
                obPosition.setSide("买入");
            } else {
                obPosition.setSide("卖出");
            }
            if (position.getPosQty() == null) {
                System.out.println();
            }
            // If two positions share a key, obmap keeps the later one while obList holds both.
            obmap.put(key(position), obPosition);
            obList.add(obPosition);
        }
        changed();
    }

    /**
     * Fills the display quantities from posQty entries that match the statistic's status. Each
     * setter takes longQty for a long statistic and shortQty otherwise.
     * Without posQty, nothing changes.
     */
    public void transformQty(Position pos) {

        if (pos.getPosQty() == null) {
            return;
        }
        if ("PDT_Short".equals(pos.getPosStatistic().getDirection())) {
            System.out.println();
        }
        boolean isLong = "PDT_Long".equals(pos.getPosStatistic().getDirection());
        // Entries are matched by type; if two entries have the same type and status, the later one
        // overwrites the earlier. Example: for a long statistic, a Sod entry with longQty 100 and
        // shortQty 0 gives sodQty 100.
        for (PositionQty position : pos.getPosQty()) {
            // When the statistic is null, the status check is skipped and every entry is applied.
            if (pos.getPosStatistic() != null && position.getStatus() != pos.getPosStatistic().getStatus()) {
                continue;
            }

            if (position.getType() == PosType.kPosTypeSod) {
                pos.setSodQty(isLong ? position.getLongQty() : position.getShortQty());

            } else if (position.getType() == PosType.kPosTypeIntraday) {
                pos.setIntraDayQty(isLong ? position.getLongQty() : position.getShortQty());

            } else if (position.getType() == PosType.kPosTypeFrozen) {
                pos.setFrozenQty(isLong ? position.getLongQty() : position.getShortQty());

            } else if (position.getType() == PosType.kPosTypeMargin) {
                pos.setMarginQty(isLong ? position.getLongQty() : position.getShortQty());

            } else if (position.getType() == PosType.kPosTypeReceivable) {
                pos.setReceivable(isLong ? position.getLongQty() : position.getShortQty());

            } else if (position.getType() == PosType.kPosTypePayable) {
                pos.setPayable(isLong ? position.getLongQty() : position.getShortQty());

            } else if (position.getType() == PosType.kPosTypeBalance) {
                // Balance, Avail and SyncWithDraw go to the security or cash field according to
                // the account type; any other account type sets neither field.
                if (pos.getAccntType() == AccntType.ACCNT_TYPE_SEC) {
                    pos.setSecBalance(isLong ? position.getLongQty() : position.getShortQty());
                } else if (pos.getAccntType() == AccntType.ACCNT_TYPE_CASH) {
                    pos.setCashBalance(isLong ? position.getLongQty() : position.getShortQty());
                }

            } else if (position.getType() == PosType.kPosTypeAvail) {
                if (pos.getAccntType() == AccntType.ACCNT_TYPE_SEC) {
                    pos.setSecAvail(isLong ? position.getLongQty() : position.getShortQty());
                } else if (pos.getAccntType() == AccntType.ACCNT_TYPE_CASH) {
                    pos.setCashAvail(isLong ? position.getLongQty() : position.getShortQty());
                }

            } else if (position.getType() == PosType.kPosTypeSyncWithDraw) {
                if (pos.getAccntType() == AccntType.ACCNT_TYPE_SEC) {
                    pos.setSecWithDraw(isLong ? position.getLongQty() : position.getShortQty());
                } else if (pos.getAccntType() == AccntType.ACCNT_TYPE_CASH) {
                    pos.setCashWithDraw(isLong ? position.getLongQty() : position.getShortQty());
                }

            }
        }

    }


}
