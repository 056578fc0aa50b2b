/*
 * Loads today's carried-forward repo positions for every fund account in the market group and
 * prepares them for display. fullQuery builds one history request for today with position type
 * REPO and closed positions filtered out, and pages through it once per external account. Each
 * result becomes a Position that gets its price, industry instrument, asset group name and
 * share-capital percentage, and the CcsPosition ones are passed to update. updatePosition keeps
 * only XSHG and XSHE positions, nets pledged-in volume out of the total volume, and refreshes the
 * shown list on the executor. The class also reads, saves and uploads the per-investor email send
 * list for fund accounts.
 */
package cms.tmx.query.current.models;

import cms.tmx.api.ExtPositionsHisReq;
import cms.tmx.api.ExtPositionsHisResp;
import cms.tmx.api.trade.IPositionHisQueryApi;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.http.query.mail.AccntEmail;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.query.history.IAccntEmailService;
import cms.tmx.query.history.models.IndustryNameMap;
import cms.tmx.query.utils.QueryByPage;
import cms.tmx.utils.StringUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 回购质押初始化信息
 *
 */
@Creatable
@Singleton
public class PositionCarriedForwardModel extends CcsPositionModel {
    private static final Logger logger = Logger.getLogger(PositionCarriedForwardModel.class);

    @Inject
    private IPositionHisQueryApi hisQuery;

    /**
     * Holds the collect record of the page received most recently; each page overwrites it.
     */
    private PPositionService.PositionCollect collect;

    @Inject
    private AssetGrpMngServiceImpl assetGrpMng;

    @Inject
    private IndustryNameMap industryNames;

    Map<String, String> industryNameMap = new HashMap<>();

    /**
     * Instruments seen by the current full query, cleared at its start and sent to industryNames
     * in one batch at its end; the set keeps each instrument once.
     */
    Set<PComponent.Instrument> insts = new HashSet<>();


    @Inject
    private IAccntEmailService accntEmailService;


    @PostConstruct
    @Override
    public void init() {
        super.init();
    }

    @Override
    public void query() {
        // Runs on the full-query scheduler; both exception kinds are only logged, so a failed run
        // ends the task without propagating.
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

    private void fullQuery() throws MException {
        long begin = new Date().getTime();
        querying = true;
        insts.clear();
        List<Position> listSrc = new LinkedList<>();
        List<FundAccount> fundList = fundMng.getFundAccountList(marketGroup);
        ExtPositionsHisReq req = new ExtPositionsHisReq();
        LocalDate.now();
        // ISO date text with the dashes removed gives an eight-digit value; it is used as both
        // begin and end date, so only today's records are requested.
        String date1 = LocalDate.now().toString().replace("-", "");
        req.setMarketGrp(marketGroup);
        req.setBeginDate(date1);
        req.setEndDate(date1);
        req.setSettingType(1);
        req.setPositionType("REPO");
        req.setFilterClose(true);
        Set<String> dateSet = new HashSet<>();
        List<PPositionService.ExtPosition> queryByPage = new LinkedList<>();
        // One request object serves all accounts; queryByPage overwrites its external account
        // list, so each pass asks for exactly one account.
        for (FundAccount item : fundList) {
            ArrayList<String> extAccList = new ArrayList<String>();
            // getQuery stores a PositionMng for the account in mapQuery if it has none, and
            // updatePosition queues pushes only for accounts found there; the returned object is
            // not used here.
            this.getQuery(item);
            extAccList.add(item.getExtAccntId());
            queryByPage.addAll(queryByPage(extAccList, req));
        }
        for (PPositionService.ExtPosition info : queryByPage) {
            Position posi = fPos.create(info);
            this.queryModel.afterUpdate(posi);
            PComponent.Instrument instrument = industryNames.getInstrument(posi.getSecType(), posi.getSecId(),
                    posi.getMarket().getRaw());
            if (instrument != null)
                insts.add(instrument);

            // Only CcsPosition results reach listSrc; any other Position type is dropped after
            // afterUpdate and its instrument lookup.
            if (posi instanceof CcsPosition) {
                CcsPosition ccs = CcsPosition.class.cast(posi);
                calculateStockPercent(ccs);
                this.queryModel.getPositionPrice(ccs);
                // A non-empty group name is replaced by the value cached under that name in
                // assetGrpMng; an empty one is left as is.
                if (!StringUtils.isEmpty(ccs.getAccntGrpName())) {
                    ccs.setAccntGrpName(assetGrpMng.getCacheAsset(ccs.getAccntGrpName()));
                }
                dateSet.add(ccs.getTradingDay());
                listSrc.add(CcsPosition.class.cast(posi));
            }
        }
        // Reference data for all collected instruments is requested after the loop in a single
        // call.
        industryNames.queryRefData(new ArrayList<>(insts));
        // Logs the elapsed milliseconds of the whole query.
        logger.info("股份查询按年结转结束     " + (new Date().getTime() - begin));
        update(listSrc);
    }

    /**
     * 分页查询指定外部账户的结转持仓
     *
     * @param extAccList
     * @param req
     * @return
     * @throws MException
     */
    private List<PPositionService.ExtPosition> queryByPage(ArrayList<String> extAccList, ExtPositionsHisReq req)
            throws MException {
        // Each page delivered to the lambda has its list appended, in the order the pages arrive.
        List<PPositionService.ExtPosition> listPosition = Collections.synchronizedList(new ArrayList<>());
        req.setExtAccntId(extAccList);
        QueryByPage<String, String, PPositionService.ExtPosition> query = of.create(QueryByPage.class);
        query.queryByPage(
                page -> {
                    ExtPositionsHisResp hisResp = hisQuery.queryPositionForward(page, req);
                    this.transferPosition(listPosition, hisResp);
                    collect = hisResp.getCollect();
                });
        return listPosition;
    }

    private void transferPosition(List<PPositionService.ExtPosition> listPosition, ExtPositionsHisResp hisResp) {
        listPosition.addAll(hisResp.getList());
    }

    /**
     * 计算持仓占总股本的百分比
     *
     * @param posi
     */
    private void calculateStockPercent(CcsPosition posi) {
        RefItem item = null;
        // For the SHSC and SZSC markets the ref lookup type is the security type with the market
        // appended; other markets use the security type alone.
        if ("SHSC".equals(posi.getMarket().getRaw()) || "SZSC".equals(posi.getMarket().getRaw())) {
            item = refMng.getItem(posi.getSecType() + posi.getMarket().getRaw(), posi.getMarket().getRaw(),
                    posi.getSecId());
        } else {
            item = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecId());
        }
        // Defaults to "0.00" when no ref item is found or total capital stock is not positive,
        // which also avoids dividing by zero. Volume 5000 over capital 1000000 gives 0.5, written
        // as "0.50"; commas from the formatting are removed.
        posi.setTotalStockPercent("0.00");
        if (item != null && item.getTotalCapitalStock() > 0) {
            double precent = posi.getTotalVol() * 100d / item.getTotalCapitalStock();
            posi.setTotalStockPercent(StringUtils.toStr(precent, 2).replaceAll(",", ""));
        }
    }

    @Override
    public List<CcsPosition> updatePosition(List<Position> listSrc, boolean isAll) {
        List<CcsPosition> listPosition = new LinkedList<>();
        for (Position position : listSrc) {
            // Industry is looked up by the "secId,market" key before the market filter, so it is
            // also set on positions that are then skipped.
            position.setIndustry(industryNames.getIndustryNameMap().get(this.getKey(position)));
            if (!"XSHG".equals(position.getMarket().getRaw()) && !"XSHE".equals(position.getMarket().getRaw()))
                continue;

            if (position instanceof CcsPosition) {
                CcsPosition posi = CcsPosition.class.cast(position);
                // Subtracts pledged-in volume from the total, e.g. total 1000 and impawnIn 300
                // leave 700; the position object itself is changed.
                posi.setTotalVol(posi.getTotalVol() - (long) posi.getImpawnIn());
                this.queryModel.getPositionPrice(posi);
                this.queryModel.afterUpdate(posi);
                listPosition.add(posi);
                // The entry already in the list that equals posi supplies the earlier values that
                // updateCalValue uses.
                CcsPosition ccsPosition = this.list.get(posi);
                posi.updateCalValue(ccsPosition);
            }
        }
        // Runs on exe, so the returned list may come back before the price refresh and list update
        // finish. The displayed list is only replaced when isAll is true and no later full update
        // came meanwhile, but a change is signalled either way.
        final long seq = isAll ? fullUpdateSeq.incrementAndGet() : 0;
        exe.execute(() -> {
            if (isAll) {
                this.queryAndGetNewPrice(listPosition);
                synchronized (fullUpdateSeq) {
                    if (seq == fullUpdateSeq.get()) {
                        this.list.update(listPosition);
                    }
                }
            }
            this.changed();
        });
        return listPosition;
    }

    private String getKey(Position info) {
        // Joins security id and raw market with a comma, e.g. 600000 on XSHG gives "600000,XSHG",
        // the key format of the industry name map.
        StringBuilder key = new StringBuilder(String.join(",", info.getSecId(), info.getMarket().getRaw()));
        return key.toString();
    }

    /**
     * Send-list entries keyed by investor id, rebuilt on each queryAccntEmail call.
     */
    private Map<String, AccntEmail> emailMap = new HashMap<>();

    public void queryAccntEmail(List<FundAccount> list) throws MException {
        // Clearing first means entries removed from the send list do not linger from an earlier
        // call.
        emailMap.clear();
        QueryByPage<String, String, AccntEmail> query = of.create(QueryByPage.class);
        query.queryByPage(page -> {
            accntEmailService.querySendListInTurn(page);
            transferEmail(emailMap, page);
        });
        list.forEach(each -> {
            // Every account is first reset to an empty address, so an account with no entry shows
            // none; its email id is only overwritten when an entry exists.
            each.setEmail("");
            if (emailMap.get(each.getInvestId()) != null) {
                each.setEmail(emailMap.get(each.getInvestId()).getMailAddress());
                each.setEmailId(emailMap.get(each.getInvestId()).getId());
            }
        });
    }

    public void updateAccntEmail(List<FundAccount> fundList) throws MException {
        List<AccntEmail> list = new LinkedList<>();
        fundList.forEach(fund -> {
            AccntEmail email = new AccntEmail();
            email.setInvestorId(fund.getInvestId());
            email.setMailAddress(fund.getEmail());
            // An id is copied only when the account already has one from queryAccntEmail, so new
            // entries go out without an id.
            if (fund.getEmailId() != null) {
                email.setId(fund.getEmailId());
            }
            list.add(email);
        });
        accntEmailService.updateSendListInTurn(list);
    }

    public void uploadAccntEmail(byte[] data, FundAccount fund) throws MException {
        // Passes the raw uploaded bytes and the account straight to the service.
        accntEmailService.uploadSendListInTurn(data, fund);
    }

    private void transferEmail(Map<String, AccntEmail> map, IPageInTurn<String, String, AccntEmail> page)
            throws MException {

        // Entries with an empty investor id are skipped; for a repeated id the later entry
        // replaces the earlier one.
        for (AccntEmail detail : page.getResList()) {
            if (!StringUtils.isEmpty(detail.getInvestorId()))
                map.put(detail.getInvestorId(), detail);
        }
    }
}
