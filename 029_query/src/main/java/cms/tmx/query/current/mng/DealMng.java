/*
 * Fetches trade deals (executions) for one fund account through the deal query API and turns each
 * returned Execution into a Deal with the DealFactory. Full listings go page by page through
 * QueryByPage: query and exportQuery pass an empty sub-account id, and queryPortf passes the
 * stored one. Separately, callers queue single deals with addToBeQuery, and queryToBeQuery later
 * drains that queue and re-queries each deal by its exec id. setAccount must be called before any
 * query, because the market group and external account id are read from acc.
 */
package cms.tmx.query.current.mng;

import cms.tmx.api.trade.IQueryDealApi;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.factory.DealFactory;
import cms.tmx.entity.trade.Deal;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.utils.QueryByPage;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class DealMng extends MxModel {
    private static final Logger logger = LogManager.getLogger(DealMng.class);

    private FundAccount acc;
    private String subAccId;

    @Inject
    private IQueryDealApi dealApi;

    @Inject
    protected DealFactory fDeal;

    @Inject
    protected MObjFactory of;

    /**
     * Deals waiting to be re-queried one by one, guarded by lockSet; a HashSet, so equal deals
     * queued twice lead to only one query.
     */
    private Set<Deal> setToBeQuery = new HashSet<>();
    private ReentrantLock lockSet = new ReentrantLock();

    public void addToBeQuery(Deal deal) {
        lockSet.lock();
        setToBeQuery.add(deal);
        lockSet.unlock();
    }

    public void clearToBeQuery() {
        lockSet.lock();
        setToBeQuery.clear();
        lockSet.unlock();
    }

    /**
     * Takes a snapshot of the queue and empties it under the lock, then runs the network queries
     * outside it, so deals added meanwhile wait for the next call. A failing lookup is logged and
     * skipped and the rest still return; an empty queue gives an empty list.
     */
    public List<Deal> queryToBeQuery() {
        lockSet.lock();
        List<Deal> ids = new LinkedList<>(setToBeQuery);
        setToBeQuery.clear();
        lockSet.unlock();

        List<Deal> listDeal = new LinkedList<>();
        for (Deal id : ids) {
            try {
                List<Deal> list = query(id);
                if (list != null) {
                    listDeal.addAll(list);
                }
            } catch (MException e) {
                logger.error(new StringBuilder("query deal failed: ").append(id).toString(), e);
            }
        }

        return listDeal;
    }

    /**
     * Looks up executions that match the deal's exec id within the account's market group.
     */
    private List<Deal> query(Deal deal) throws MException {
        List<POrderService.Execution> list = dealApi.queryDeals(getMarketGrp(),
                acc.getExtAccntId(), deal.getExecId());
        return createList(list);
    }

    public Set<Deal> query() throws MException {
        // A full listing covers any queued single deals, so the queue is dropped; exportQuery
        // leaves it untouched.
        clearToBeQuery();
        return queryByPage(getMarketGrp(), acc.getExtAccntId(), "");
    }

    public Set<Deal> exportQuery() throws MException {
        return queryByPage(getMarketGrp(), acc.getExtAccntId(), "");
    }

    private Set<Deal> queryByPage(String marketGrp, String extAccntId, String subAccntId) throws MException {
        // Synchronized so adds from the page callback are serialized; deals that are equal by Deal
        // equality collapse into one entry.
        Set<Deal> setDeal = Collections.synchronizedSet(new HashSet<>());

        QueryByPage<String, String, POrderService.Execution> query = of.create(QueryByPage.class);
        // For each page, queryDealsInTurn fills the page object, then its result list is converted
        // into Deals and added to setDeal.
        query.queryByPage(page -> {
            dealApi.queryDealsInTurn(page, marketGrp, extAccntId, subAccntId);
            transferDeal(setDeal, page);
        });

        return setDeal;
    }

    private void transferDeal(Set<Deal> setDeal, IPageInTurn<String, String, POrderService.Execution> page) {
        for (POrderService.Execution pDeal : page.getResList()) {
            Deal deal = fDeal.create(pDeal);
            setDeal.add(deal);
        }
    }

    /**
     * Same paged listing as query, but scoped to subAccId, which may be null if setSubAccId was
     * never called.
     */
    public Set<Deal> queryPortf() throws MException {
        clearToBeQuery();
        return queryByPage(getMarketGrp(),
                acc.getExtAccntId(), getSubAccId());
    }

    /**
     * Builds one Deal per Execution and keeps the input order; an empty input gives an empty list.
     */
    public List<Deal> createList(List<POrderService.Execution> list) {
        List<Deal> listDeals = new LinkedList<>();
        for (POrderService.Execution pDeal : list) {
            Deal deal = fDeal.create(pDeal);
            listDeals.add(deal);
        }
        return listDeals;
    }

    public FundAccount getAccount() {
        return acc;
    }

    public void setAccount(FundAccount acc) {
        this.acc = acc;
    }

    public String getMarketGrp() {
        return acc.getMarketGrp();
    }


    public String getSubAccId() {
        return subAccId;
    }

    public void setSubAccId(String subAccId) {
        this.subAccId = subAccId;
    }
}
