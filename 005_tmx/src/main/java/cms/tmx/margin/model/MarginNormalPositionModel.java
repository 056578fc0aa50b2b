/*
 * Keeps an observable list of margin position rows built from the injected CCS position model.
 * Each row carries the security, the investor ids and the available volume. After injection, the
 * model rebuilds the list on every change of the CCS model. getPositions turns on filtering to one
 * investor and rebuilds at once, while query refreshes the CCS model through a scheduler. Both
 * rebuild paths end in the synchronized update, which replaces the list and then calls changed().
 */
package cms.tmx.margin.model;

import cms.tmx.api.trade.ITransferFundApi;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.strategy.dto.ObPositionMargin;
import cms.tmx.http.statement.api.MarginPositionServiceApi;
import cms.tmx.javafx.MxListDirty;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.models.CcsPositionModel;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Margin Normal position model
 * 
 *
 */
@Creatable
public class MarginNormalPositionModel extends MxModel {
    @Inject
    protected ITransferFundApi transferApi;
    @Inject
    protected MScheduler sdFullQuery;
    @Inject
    protected MarginPositionServiceApi positionServiceApi;
    @Inject
    protected HttpBaseApi api;
    @Inject
    protected IRefDataMng refMng;
    @Inject
    private CcsPositionModel model;

    private String investorId = "";

    /**
     * Starts false, so the listener keeps every investor; getPositions sets it true and no shown
     * code clears it. As a volatile written after investorId, it lets a listener thread that reads
     * it as true also see the new investorId.
     */
    private volatile boolean filterByInvestor;

    private MxListDirty<ObPositionMargin> list;

    private static final Logger logger = LogManager.getLogger(MarginNormalPositionModel.class);

    /**
     * Interval given to the full query scheduler in init.
     */
    private static final int FULL_QUERY_INTERVAL = 8000;

    public MarginNormalPositionModel() {
        list = new MxListDirty<>();
    }

    /**
     * Runs after injection, because model and sdFullQuery are null before it.
     */
    @PostConstruct
    public void init() {
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        // From now on, every change to the CCS position model rebuilds this list, keeping only
        // the investor last passed to getPositions once it has been called.
        model.changedProperty().addListener(lstnModel);
    }

    /**
     * Copies the CCS list while holding its lock, then converts the copy so the lock is not held
     * during conversion. With filtering on for investor I1, positions of I2 are dropped; an empty
     * result still replaces the list.
     */
    protected InvalidationListener lstnModel = ob -> {
        List<CcsPosition> newList = new ArrayList<>();
        
        synchronized (model.getList()) {
            newList.addAll(model.getList());
        }
        List<ObPositionMargin> listOb = new ArrayList<>();
        
        for (Position po : newList) {
            if (filterByInvestor && !Objects.equals(investorId, po.getInvestorId())) {
                continue;
            }
            ObPositionMargin o = new ObPositionMargin();

            o.setInvestorId(po.getInvestorId());
            o.setInverstorSecId(po.getInverstorSecId());

            o.getInstrument().setSecId(po.getSecId());
            o.getInstrument().setSymbol(po.getSecName());
            o.getInstrument().setSecType(po.getSecType());
            o.getInstrument().getMarket().setRaw(po.getMarket().getRaw());

            // 可用
            o.setSecAvail(CcsPosition.class.cast(po).getCanVol());
            // The transferable amount starts equal to the available volume.
            o.setSecTransfer(o.getSecAvail());

            listOb.add(o);
        }
        update(listOb);
    };

    /**
     * Schedule a full query of the CCS positions
     * 
     * @param fundAccount
     *        fund account passed to the full query
     */
    public void query(FundAccount fundAccount) {

        // The task runs on the scheduler; any failure is logged and swallowed, so the caller never
        // sees an error.
        sdFullQuery.schedule(event -> {
            try {
                fullQuery(fundAccount);
            } catch (Exception | MException e) {
                logger.error("margin ccs position query failed", e);
            }
        });
    }

    private void fullQuery(FundAccount fundAccount) throws MException {
        // Refreshes the CCS position model; rows here are rebuilt by lstnModel when that model
        // reports a change.
        model.query();
    }

    public void getPositions(String investorId) {
        // Written before the volatile flag so listener threads see it. The rebuild below is the
        // listener's conversion restricted to this investor, run now instead of at the next CCS
        // change.
        this.investorId = investorId;
        filterByInvestor = true;

        List<CcsPosition> newList = new ArrayList<CcsPosition>();
        
        synchronized (model.getList()) {
            newList.addAll(model.getList());
        }

        List<ObPositionMargin> listOb = new ArrayList<ObPositionMargin>();

        List<CcsPosition> collect = newList.stream().filter(item -> (Objects.equals(investorId, item.getInvestorId()))).collect(Collectors.toList());
        
        for (CcsPosition po : collect) {
            ObPositionMargin o = new ObPositionMargin();

            o.setInvestorId(po.getInvestorId());
            o.setInverstorSecId(po.getInverstorSecId());

            o.getInstrument().setSecId(po.getSecId());
            o.getInstrument().setSymbol(po.getSecName());
            o.getInstrument().getMarket().setRaw(po.getMarket().getRaw());
            o.getInstrument().setSecType(po.getSecType());

            // 可用
            o.setSecAvail(po.getCanVol());
            o.setSecTransfer(o.getSecAvail());

            listOb.add(o);
        }
        update(listOb);
    }

    /**
     * Synchronized so rebuilds from the listener and from getPositions are applied one at a time,
     * each replacing the whole list before changed() is called.
     */
    private synchronized void update(List<ObPositionMargin> listQuery) {
        list.update(listQuery);
        changed();
    }

    public ObservableList<ObPositionMargin> getList() {
        return list.getList();
    }

    public String getInvestorId() {
        return investorId;
    }

    /**
     * Changes the filter id only; it neither turns on filtering nor rebuilds the list until the
     * next CCS change.
     */
    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }
}
