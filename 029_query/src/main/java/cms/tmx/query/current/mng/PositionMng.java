/*
 * Fetches positions for one fund account, either all of them page by page or one at a time for
 * positions flagged as changed. Callers push changed positions into a lock-guarded set with
 * addQuery; queryDirty drains the set and re-queries each position. query() empties the set before
 * a full load so those positions are not fetched twice. Protobuf rows become Position objects
 * through the position factory, and rows for which it returns null are dropped. setFund must be
 * called before any paged query.
 */
package cms.tmx.query.current.mng;

import cms.tmx.api.trade.IQueryPositionsApi;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.trade.Position;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.utils.QueryByPage;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PositionMng extends MxModel{
    private static final Logger logger = LogManager.getLogger(PositionMng.class);

    @Inject protected IQueryPositionsApi apiPosition;
    @Inject protected PositionFactory fPosition;
    @Inject protected MObjFactory of;

    private FundAccount fund;
    private int setType = 1;
    private String positionType;

    //query
    private Set<Position> setQuery = new HashSet<Position>();
    /**
     * Guards setQuery for addQuery, clearQuery and the snapshot in queryDirty; each of them
     * releases it in a finally block.
     */
    private ReentrantLock lock =  new ReentrantLock();

    /**
     * Repeated pushes of an equal position collapse into one pending query.
     */
    public void addQuery(final Position pos) {
        lock.lock();
        try{
            setQuery.add(pos);
        }finally {
            lock.unlock();
        }
    }
    public void clearQuery() {
        lock.lock();
        try{
            setQuery.clear();
        }finally {
            lock.unlock();
        }
    }
    /**
     * @param marked takes each position taken for this query (the model marks its row dirty), so that
     *        a position pushed meanwhile waits for the next query
     * @return a list of positions, empty if nothing was queried
     */
    public List<Position> queryDirty(Consumer<Position> marked){
        // The copy and the clear happen under a single lock hold, so a position added after this
        // point lands in the emptied set and waits for the next call.
        lock.lock();
        List<Position> listSrc = new LinkedList<Position>();
        try{
            listSrc.addAll(setQuery);
            setQuery.clear();
        }finally {
            lock.unlock();
        }
        // marked runs outside the lock and before any query, so a slow callback does not block
        // addQuery.
        listSrc.forEach(marked);
        List<Position> listResults = new LinkedList<Position>();
        for(Position pos:listSrc) {
            // Each position is queried on its own. A failure is logged and skipped so the others
            // are still returned, and a null result adds nothing.
            try {
                List<Position> list = query(pos);
                if(list != null)
                    listResults.addAll(list);
            } catch (final MException e) {
                logger.error("query spec position failed",e);
            }
        }
        return listResults;
    }

    /**
     * Single-position request; positions the factory returns as null are left out.
     */
    public List<Position> query(Position position) throws MException {
        return createPositionList(apiPosition.query(position));
    }

    public Set<Position> query() throws MException {
        clearQuery();
        return queryByPage();
    }
    
    /**
     * Unlike query(), this leaves pending dirty positions in place, so a following queryDirty
     * still handles them.
     */
    public Set<Position> exportQuery() throws MException {
        return queryByPage();
    }
    
    /**
     * Pages through all positions of the fund's external account in its market group and collects
     * each page into a synchronized set, where equal positions collapse.
     */
    private Set<Position> queryByPage() throws MException{
        Set<Position> setPosition = Collections.synchronizedSet(new HashSet<>());
        QueryByPage<String, String, PPositionService.ExtPosition> query = of.create(QueryByPage.class);
        query.queryByPage(page->{
            apiPosition.queryPositionsInTurn(page,fund.getExtAccntId(),getMarketGrp());
            transferPosition(setPosition,page);
        });
        return setPosition;
    }
    
    private void transferPosition(Set<Position> setPosition,IPageInTurn<String, String, PPositionService.ExtPosition> page) {
        for(PPositionService.ExtPosition pPosition:page.getResList()) {
            Position position = fPosition.create(pPosition);
            if(position != null) {
                setPosition.add(position);
            }
        }
    }

    private List<Position> createPositionList(List<PPositionService.ExtPosition> listSrc) {
        List<Position> listPosition = new LinkedList<>();
        for(PPositionService.ExtPosition item:listSrc){
           final Position position = fPosition.create(item);
           if(position != null)
               listPosition.add(position);
        }
        return listPosition;
    }

    public String getMarketGrp() {
            return getFund() == null ? "" : getFund().getMarketGrp();
    }

    public int getSetType() {
        return setType;
    }

    public void setSetType(int setType) {
        this.setType = setType;
    }

    public String getPositionType() {
        return positionType;
    }

    public void setPositionType(String positionType) {
        this.positionType = positionType;
    }

    public FundAccount getFund() {
        return fund;
    }

    public void setFund(FundAccount fund) {
        this.fund = fund;
    }
}
