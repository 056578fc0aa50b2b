/*
 * Polls the entrusts and executions that belong to one algorithm base order. Two schedulers with
 * the same interval are given fullQuery and fullQueryDeal. Each run clears its list, queries the
 * algo order API with ids from baseOrder, refills the list and calls changed() so views can
 * re-read getList or getDealList. Entrust rows are completed with fields from the matching parent
 * order held by MarginOrderModel.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.http.api.strategy.api.AlgoOrderServiceApi;
import cms.tmx.http.api.strategy.dto.AlgoBaseOrder;
import cms.tmx.http.api.strategy.dto.EntrustInfo;
import cms.tmx.http.api.strategy.dto.ExecutionInfo;
import cms.tmx.http.api.strategy.dto.ExecutionReqInfo;
import cms.tmx.http.api.strategy.dto.QueryEntrustReq;
import cms.tmx.http.api.strategy.dto.QueryEntrustReqInfo;
import cms.tmx.http.api.strategy.dto.QueryEntrustRspInfo;
import cms.tmx.http.api.strategy.dto.QueryExecutionRep;
import cms.tmx.http.api.strategy.dto.QueryExecutionReq;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.margin.models.MarginOrderModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MarginAlgoDetailModel extends MxModel {
	
	@Inject
	AlgoOrderServiceApi api;
	@Inject
	private MarginOrderModel ordModel;
	@Inject
	protected MScheduler sdFullQuery;
	@Inject
	protected MScheduler sdDealQuery;
	
	/**
	 * Shared by both schedulers.
	 */
	private static final int FULL_QUERY_INTERVAL = 3000;
	
	//列表，存放下游委托数据
	List<EntrustInfo> orderList = new ArrayList<EntrustInfo>();
	//列表，存放下游成交数据
	List<ExecutionInfo> dealList = new ArrayList<ExecutionInfo>();
	
	@PostConstruct
	private void init() {
		// Intervals are set before query() and queryDeal() hand the tasks to the schedulers.
		// ordModel.query() starts the parent-order query whose list beforeAdd reads.
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdDealQuery.setInterval(FULL_QUERY_INTERVAL);
		query();
		queryDeal();
		ordModel.query();
	}
	
    public void query() {
    	sdFullQuery.schedule(event->fullQuery());
	}

    private void fullQuery() {    	
        QueryEntrustRspInfo order = new QueryEntrustRspInfo();
        // Cleared before each request, so a run replaces the previous rows instead of adding to
        // them.
        orderList.clear();
        try {
            QueryEntrustReq req = new QueryEntrustReq();
            req.setAlgoOrderId(baseOrder.getAlgoOrderId());
            req.setReqInfo(new QueryEntrustReqInfo());
            req.getReqInfo().setAccount(baseOrder.getBizAcct());
            req.getReqInfo().setAlgoName(baseOrder.getAlgoName());
            order = api.algoEntrustQuery(req);
        } catch (IOException | MException e) {
            e.printStackTrace();
        }
        for(EntrustInfo info : order.getData()) {
        	beforeAdd(info);
        	orderList.add(info);
        }
		changed();
	}
    //取母单中对应资讯，以填入算法列表
    private void beforeAdd(EntrustInfo info) {
    	// An entrust is matched to a parent order by comparing its entrust number with the order's
    	// external order id. The first match copies type, unit, amounts, progress, average price
    	// and user, and an entrust with no match keeps its own values.
    	List<SingleOrder> list = ordModel.getList();
    	for(SingleOrder ord : list) {
    		if(!info.getEntrustNo().equals(ord.getExtOrderId())) continue;
    		info.setType(ord.getOrdTypeDesc());
    		info.setUnit(ord.getUnit());
    		info.setOrdAmt(ord.getOrderAmount());
    		info.setFrozenAmt(ord.getFrozenMargin());
    		info.setPercent(ord.getDonePercent());
    		info.setAvgPrice(ord.getAvgPx());
    		info.setUser(ord.getUserId());
    		info.setUserName(ord.getUserName());
    		break;
    	}
    }
    
   
    public void queryDeal() {
        sdDealQuery.schedule(event->fullQueryDeal());
	}
     
    private void fullQueryDeal() {
        QueryExecutionRep deal = new QueryExecutionRep();
        dealList.clear();
        try {
            QueryExecutionReq req = new QueryExecutionReq();
            req.setAlgoOrderId(baseOrder.getAlgoOrderId());
            req.setReqInfo(new ExecutionReqInfo());
            req.getReqInfo().setAlgoName(baseOrder.getAlgoName());
            // The business account goes as a separate argument here, while the entrust query sends
            // it inside reqInfo.
            deal = api.algoExecutionQuery(req, baseOrder.getBizAcct());
        } catch(IOException e) {
        	e.printStackTrace();
        } catch (MException e1) {
            e1.printStackTrace();
        }
        for(ExecutionInfo info : deal.getRspInfo().getData()) {
        	// The engine name from the response envelope is copied onto each row so the row
        	// carries it without the envelope.
        	info.setEngineName(deal.getEngineName());
        	dealList.add(info);
        }
        changed();
    } 
    
    /**
     * Both queries read this on every run, so it has to be set through SetBaseOrder before a
     * scheduled query runs.
     */
    private AlgoBaseOrder baseOrder;
	
	public AlgoBaseOrder getBaseOrder() {
		return baseOrder;
	}

	public void SetBaseOrder(AlgoBaseOrder baseOrder) {
		this.baseOrder = baseOrder;
	}

	
	/**
	 * Returns the live list that fullQuery clears and refills, not a copy; getDealList behaves the
	 * same for fullQueryDeal.
	 */
	public List<EntrustInfo> getList() {
		return orderList;
	}
	public List<ExecutionInfo> getDealList() {
		return dealList;
	}
									     
}
