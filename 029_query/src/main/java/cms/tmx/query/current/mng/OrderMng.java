/*
 * Loads orders for one fund account in two ways: paged full queries filtered by market group and
 * account, and optionally sub-account, resource and reference, or a re-query of just the order IDs
 * collected from execution and cancel-reject reports. Report handlers add IDs to a pending set
 * that is read and written only under a lock. queryToBeQuery drains that set, and a full query
 * clears it first, so IDs reported before it are not fetched again afterwards. Both paths convert
 * protobuf orders through the order factory; for raw status "52" or "70" they also fill in the
 * user display name and the error text. setFund must be called before any query, and the narrower
 * queries also need the sub-account, resource and reference set.
 */
package cms.tmx.query.current.mng;

import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.factory.OrderFactory;
import cms.tmx.entity.notice.CancelRejectReport;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.query.utils.QueryByPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class OrderMng extends MxModel{

    @Inject
    private OrderFactory ftOrder;
    @Inject
    private IQueryOrderApi apiOrderQuery;
    @Inject
    private IUserService userService;

    /**
     * Supplies the market group and external account ID for every query. The query methods
     * dereference it without a null check, so setFund must run first; only getMarketGrp tolerates
     * null.
     */
    private FundAccount fund;
    private String subAccId;
    private String resourceId;
    private String reference;
    @Inject
    private MObjFactory of;
    /**
     * Order IDs waiting for an incremental query. The set keeps a repeated ID only once, and it is
     * touched only while lockTobeQuery is held.
     */
    private Set<String> setToBeQuery = new HashSet<>();
    private ReentrantLock lockTobeQuery = new ReentrantLock();
    @Inject
    private CtpAccountMap accountMap;

    /**
     * Records the order ID of an execution report so that the next queryToBeQuery fetches it. The
     * cancel-reject overload below feeds the same set.
     */
    public void addToBeQuery(ExecutionReport report) {
        final String id = report.getReport().getOrderId();
        lockTobeQuery.lock();
        setToBeQuery.add(id);
        lockTobeQuery.unlock();
    }

    public void addToBeQuery(CancelRejectReport report) {
        final String id = report.getReport().getOrderId();
        lockTobeQuery.lock();
        setToBeQuery.add(id);
        lockTobeQuery.unlock();
    }

    /**
     * Copies the pending IDs under the lock, then queries them after releasing it. With
     * fullQueryting true the IDs stay pending and are queried again on the next call; with false
     * they are removed. Returns null rather than an empty list when nothing is pending, for
     * example right after a full query has cleared the set.
     */
    public List<Order> queryToBeQuery(boolean fullQueryting) throws MException {
        lockTobeQuery.lock();
        List<String> listIDs = new LinkedList<>(setToBeQuery);
        if(!fullQueryting) 
            setToBeQuery.clear();
        lockTobeQuery.unlock();
        if(listIDs.isEmpty())return null;
        logger.info(new StringBuilder(String.valueOf(subAccId))
        		.append("查询id")
        		.append(listIDs).toString());
        return query(listIDs);
    }

    /**
     * Sends one request for the given IDs, scoped to the fund's market group and external account,
     * and converts the results through createOrders.
     */
    private List<Order> query(List<String> ids) throws MException {
        return createOrders(apiOrderQuery.queryOrders(getMarketGrp(),fund.getExtAccntId(),ids));
    }
    
    
    /**
     * Queries the whole fund account. It passes empty strings for sub-account, resource and
     * reference, where queryPortf and queryInstrustion pass their fields instead.
     */
    public Set<Order> query(boolean isUnfinishedOrder) throws MException{
        lockTobeQuery.lock();
        setToBeQuery.clear();
        lockTobeQuery.unlock();
        return queryByPage(getMarketGrp(),fund.getExtAccntId(),"","","",isUnfinishedOrder);
    }
    
    
    /**
     * Runs the paged query helper. For each page its callback fills the page through
     * queryOrdersInTurn and converts the page's rows into the shared result set. The set is
     * synchronized so that adds from the callback are serialized whatever thread runs it, and
     * equal orders collapse into one entry.
     */
    private Set<Order> queryByPage(String marketGrp,String extAccntId,
            String subAccId,String resourceId,String reference,boolean isUnfinishedOrder) throws MException{
        Set<Order> setOrder = Collections.synchronizedSet(new HashSet<>());
        QueryByPage<String, String, POrderService.SingleOrder> query = of.create(QueryByPage.class);
        query.queryByPage(e->{
            apiOrderQuery.queryOrdersInTurn(e,marketGrp,extAccntId,subAccId,resourceId,reference, isUnfinishedOrder);
            transferOrder(setOrder,e);
        });
        return setOrder;
    }
    
    /**
     * Converts one page and adds every order. Only raw status "52" or "70" also gets the user name
     * and the converted error text.
     */
    private void transferOrder(Set<Order> setOrder,IPageInTurn<String, String, POrderService.SingleOrder> page) throws MException{

        for(POrderService.SingleOrder pOrder :page.getResList()) {
            Order order = ftOrder.create(pOrder);
            if (!"52".equals(order.getOrdStatus().getRaw()) && !"70".equals(order.getOrdStatus().getRaw())) {
                pOrder = null;
                setOrder.add(order);
            }else {
                order.setWthUserName(getWthUserName(pOrder));
                order.setErrInfo(order.transferErrInfo());
                setOrder.add(order);
            }
        }
        
    }

    /**
     * Pages through hedge orders for the given security accounts and flag. Each strategy order
     * becomes a CtpOrder whose investor, broker and security-side investor IDs are looked up in
     * the account map by its own account IDs. The result is a synchronized list, so unlike the
     * order sets it keeps duplicates and page order.
     */
    public List<CtpOrder> queryHedgeByPage(List<String> extSecAcct, int selectFlag) throws MException{
        List<CtpOrder> setOrder = Collections.synchronizedList(new ArrayList<>());
        QueryByPage<String, String, PStrategy.SingleOrder> query = of.create(QueryByPage.class);
        query.queryByPage(e->{
            apiOrderQuery.queryHedgeOrdersInTurn(e,extSecAcct,selectFlag);
            for(PStrategy.SingleOrder pOrder :e.getResList()) {
                CtpOrder order = ftOrder.createCtpOrder();
                order.update(pOrder);
                order.setInvestorId(accountMap.getCtpInvestId(order.getExtAccntId()));
                order.setBrokerId(accountMap.getCtpBrokerId(order.getExtAccntId()));
                order.setInverstorSecId(accountMap.getCtpInverstorSecId(order.getExtSecAccntId()));
                setOrder.add(order);
            }
        });
        return setOrder;        
    }
    /**
     * Same as query but narrowed to the current sub-account.
     */
    public Set<Order> queryPortf(boolean isUnfinishedOrder) throws MException {
        lockTobeQuery.lock();
        setToBeQuery.clear();
        lockTobeQuery.unlock();
        return queryByPage(getMarketGrp(),fund.getExtAccntId(),getSubAccId(),"","",isUnfinishedOrder);
    }

    /**
     * Narrowed further by resource and reference.
     */
    public Set<Order> queryInstrustion(boolean isUnfinishedOrder) throws MException {
        lockTobeQuery.lock();
        setToBeQuery.clear();
        lockTobeQuery.unlock();
        return queryByPage(getMarketGrp(),fund.getExtAccntId(),getSubAccId(),getResourceId(),getReference(),isUnfinishedOrder);
    }

    /**
     * Same status-dependent conversion as transferOrder, used by the ID-based path, keeping the
     * server's order in a list.
     */
    private List<Order> createOrders(List<POrderService.SingleOrder> orderList) throws MException {
        List<Order> listOrder = new LinkedList<>();
        for(POrderService.SingleOrder pOrder :orderList) {
            Order order = ftOrder.create(pOrder);
            if ("52".equals(order.getOrdStatus().getRaw()) || "70".equals(order.getOrdStatus().getRaw())) {                
                order.setWthUserName(getWthUserName(pOrder));
                order.setErrInfo(order.transferErrInfo());
            }
            listOrder.add(order);
        }
        return listOrder;
    }

    /**
     * Falls back to the raw user ID when the cached user's name is empty; for example, ID u1 with
     * name "" gives u1. The cache is read twice, once for the test and once for the value.
     */
    private String getWthUserName(POrderService.SingleOrder pOrder) throws MException {
        return userService.getCachedUser(pOrder.getWthUserId()).getName().equals("") ? pOrder.getWthUserId():userService.getCachedUser(pOrder.getWthUserId()).getName();
    }

    public FundAccount getFund() {
        return fund;
    }

    public void setFund(FundAccount fund) {
        this.fund = fund;
    }

    public String getSubAccId() {
        return subAccId;
    }

    public void setSubAccId(String subAccId) {
        this.subAccId = subAccId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * Returns an empty string when no fund is set, so it can be read before setFund.
     */
    public String getMarketGrp() {
        return fund == null ? "" : fund.getMarketGrp();
    }
}
