/*
 * Loads the orders and execution requirements of one selected basket instruction and merges its
 * CCS orders into one summary order per investor and security, with summed quantities and a done
 * percentage against the expected quantity. query stores the instruction, loads basket items,
 * execution requirements and orders through the injected models, then aggregates. updateOrder
 * repeats the aggregation whenever the order model reports a change, using the stored instruction
 * and execution list. orderMap holds the summaries, orderListMap the orders behind each summary,
 * and mxOrderList the paged summaries for display.
 */
package cms.tmx.query.current.models;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.factory.OrderFactory;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.ObCcsOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxPageList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BasketQueryModel extends MxModel {
	private static final Logger logger = LogManager.getLogger(BasketQueryModel.class);
	
	@Inject
	protected InstructionModel                     model;
	@Inject
	protected InstructionOrderModel                instructionOrderModel;
	@Inject
	private InstructExecModel                      executionModel;
	@Inject
	protected MxAlert                              alert;
	@Inject
	private OrderFactory orderFactory;
	@Inject
	private MScheduler               msd;
	//分页相关
	private static final Integer                   PAGE_SIZE    = 500;
	//委托
	protected MxPageList<CcsOrder, ObCcsOrder>     mxOrderList    = new MxPageList<>(PAGE_SIZE,ObCcsOrder.class);
	protected MxPageList<CcsOrder, ObCcsOrder> mxCcsOrderList = new MxPageList<>(PAGE_SIZE,ObCcsOrder.class);
	//执行要求
	private MxList<InstructionExec> execuMxList = new MxList<>();
	
	/**
	 * Summary order per key from getKey; rebuilt from scratch on each aggregation.
	 */
	protected Map<String, CcsOrder> orderMap=new HashMap<>();
	/**
	 * Orders behind each summary, with the same keys as orderMap; the first entry is a factory
	 * copy, and later entries are the orders themselves.
	 */
	protected Map<String, List<CcsOrder>> orderListMap=new HashMap<>();
	/**
	 * Instruction last passed to query; updateOrder reads its type and advice to label orders.
	 */
	private Instruction inst = new Instruction();
	
	@PostConstruct
	private void init() {
		instructionOrderModel.changedProperty().addListener(lstnOrderModel);
		msd.setInterval(2000);
	}
	
	@PreDestroy
	protected void close() {
        // Detaching the listener stops a destroyed model from reacting to later order changes.
        instructionOrderModel.changedProperty().removeListener(lstnOrderModel);
        setInst(null);
    }
	
	private InvalidationListener lstnOrderModel = (ob) -> {
        updateOrder();
    };
	
    /**
     * Re-aggregates the order model's current list against the execution list loaded by the last
     * query. It does not query again, so it depends on query having set inst and execuMxList.
     */
    private void updateOrder() {
		List<Order> newList = Collections.synchronizedList(new ArrayList<>());
		// Copies under the list's own monitor so writers that lock the same list cannot change it
		// mid-copy.
		synchronized (instructionOrderModel.getList()) {
			newList.addAll(instructionOrderModel.getList());
		}
				
		Instruction selectedItem = getInst();
		
		orderMap.clear();
		orderListMap.clear();
		mxOrderList.clear();
		for (Order od : newList) {
			if(od instanceof CcsOrder){
				// Instruction types 16 and 17 take the basket name and id from the adjust-position
				// advice; any other type takes the id from the basket order advice and the name
				// from the instruction itself.
				if("17".equals(selectedItem.getType().getRaw())||"16".equals(selectedItem.getType().getRaw())){
					((CcsOrder) od).setBasketName(selectedItem.getAdjustPosAdvice().getBasketName());
					((CcsOrder) od).setBasketId(selectedItem.getAdjustPosAdvice().getBasketId());
				}else{
					((CcsOrder) od).setBasketId(selectedItem.getBasketOrderAdvice().getBasketId());	
					((CcsOrder) od).setBasketName(selectedItem.getName());
				}
				// Only CCS orders are aggregated; other order types do not reach the display.
				createCcsMap((CcsOrder) od);
			}
		}
		
		List<CcsOrder> newCcsList = new ArrayList<>();
		for (String key : orderMap.keySet()) {
			//获取执行要求
			List<InstructionExec> list = execuMxList.getList();
			// The first execution requirement with the same security id supplies the expected
			// amount and quantity; a summary with no match gets no expectation here.
			for (InstructionExec instructionExec : execuMxList.getList()) {
				if(orderMap.get(key).getSecId().equals(instructionExec.getSecId())){
					orderMap.get(key).setExecExpectAmt(instructionExec.getOrderAmount());
					orderMap.get(key).setExecExpectQty(instructionExec.getExpectQty());
					// Done percent is cumulative quantity over expected quantity, times 100,
					// rounded to two decimals: 150 filled of 400 expected gives 37.5, and 1 of 3
					// gives 33.33.
					orderMap.get(key).setDonePercent(Math.round((orderMap.get(key).getCumQty()*1.0)/(instructionExec.getExpectQty())*100*100)/100.0);
					break;
				}
			}
			
			synchronized (instructionOrderModel.getList()) {
				newCcsList.add(orderMap.get(key));
			}
		}
		
		// Publishes the summaries to the paged list and refreshes the visible page, then signals
		// listeners of this model.
		mxOrderList.update(newCcsList);
		mxOrderList.updatePageList();
		changed();
	}
    
    /**
     * Order matters: the instruction is stored and set on the order and execution models before
     * their full queries, and execution requirements are loaded before orders so the done
     * percentage can use them. A failed basket-item or execution query does not stop the method; a
     * failed order query alerts on the FX thread, empties the order views and returns.
     */
    public void query(Instruction selectedItem) {
    	
    	mxCcsOrderList.clear();
    	mxCcsOrderList.getPageList().clear();
    	execuMxList.clear();
    	setInst(selectedItem);
    	long startTime = System.currentTimeMillis();
    	queryBasketItems(selectedItem);
    	// Both models are pointed at page 1 of the selected instruction before querying.
    	instructionOrderModel.setInstruction(selectedItem,1,selectedItem.getMarketGrp());
        executionModel.setInstruction(selectedItem,1);
        
		try {
			executionModel.fullQuery();
		} catch (MException e1) {
			e1.printStackTrace();
		}
    	long endTime = System.currentTimeMillis();  
    	System.err.println("查成分股程序运行时间： "+(endTime-startTime)+"ms");
    	 //获取执行要求
		List<InstructionExec> execList = Collections.synchronizedList(new ArrayList<>());
		synchronized (executionModel.getList()) {
			execList.addAll(executionModel.getList());
		}
		
		execuMxList.update(execList);
		                    
    	long startTime1 = System.currentTimeMillis();
    	
        try {
			instructionOrderModel.fullQuery();
		} catch (MException e) {
			String msg = new StringBuilder("查询委托失败：").append(e.getMessage()).toString();
			logger.error(msg, e);
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, msg));
			orderMap.clear();
			orderListMap.clear();
			mxOrderList.clear();
			mxOrderList.updatePageList();
			return;
		}
        long endTime1 = System.currentTimeMillis();
    	System.err.println("查委托程序运行时间： "+(endTime1-startTime1)+"ms");
        
		List<Order> newList = Collections.synchronizedList(new ArrayList<>());
		List<CcsOrder> newCcsList = Collections.synchronizedList(new ArrayList<>());
		synchronized (instructionOrderModel.getList()) {
			newList.addAll(instructionOrderModel.getList());			
		}
		
		orderMap.clear();
		orderListMap.clear();
		long startTime2 = System.currentTimeMillis();
		// Same aggregation as updateOrder, run on the freshly queried orders.
		for (Order od : newList) {
			if(od instanceof CcsOrder){
				if("17".equals(selectedItem.getType().getRaw())||"16".equals(selectedItem.getType().getRaw())){
					((CcsOrder) od).setBasketName(selectedItem.getAdjustPosAdvice().getBasketName());
					((CcsOrder) od).setBasketId(selectedItem.getAdjustPosAdvice().getBasketId());
				}else{
					((CcsOrder) od).setBasketId(selectedItem.getBasketOrderAdvice().getBasketId());	
					((CcsOrder) od).setBasketName(selectedItem.getName());
				}
				createCcsMap((CcsOrder) od);
			}
		}
		
		for (String key : orderMap.keySet()) {
			//获取执行要求
			List<InstructionExec> list = execuMxList.getList();
			for (InstructionExec instructionExec : execuMxList.getList()) {
				if(orderMap.get(key).getSecId().equals(instructionExec.getSecId())){
					orderMap.get(key).setExecExpectAmt(instructionExec.getOrderAmount());
					orderMap.get(key).setExecExpectQty(instructionExec.getExpectQty());
					orderMap.get(key).setDonePercent(Math.round((orderMap.get(key).getCumQty()*1.0)/(instructionExec.getExpectQty())*100*100)/100.0);
					break;
				}
			}
			
			synchronized (instructionOrderModel.getList()) {
				newCcsList.add(orderMap.get(key));
			}
		}
		long endTime2 = System.currentTimeMillis();
    	System.err.println("剩余程序运行时间： "+(endTime2-startTime2)+"ms");
    	
		// Unlike updateOrder, this path does not call changed().
		mxOrderList.update(newCcsList);
		mxOrderList.updatePageList();
		
	}
	
    /**
     * Merges one order into the maps by investor and security key. The first order for a key is
     * copied twice through the factory, one copy as the summary and one as the list's first entry,
     * so later sums never alter the source order. Each later order is appended as is, and its
     * quantity, amount, frozen margin, filled quantity, total value and wthQty are added to the
     * summary: quantities 100 then 200 give 300.
     */
    private void createCcsMap(CcsOrder ccsOrder) {
    	String key = getKey(ccsOrder);
    	List<CcsOrder> newCcsList = Collections.synchronizedList(new ArrayList<>());
		
    	//新map
    	if(orderMap.get(key)==null){
    		
    		CcsOrder newOrder = CcsOrder.class.cast(orderFactory.create("CCS"));
    		CcsOrder newCcsOrder = CcsOrder.class.cast(orderFactory.create("CCS"));
    		
    		newOrder.update(ccsOrder);
    		newCcsOrder.update(ccsOrder);
			orderMap.put(key,newOrder);
			newCcsList.add(newCcsOrder);
			orderListMap.put(key, newCcsList);
		}else{
			//在旧map中叠加
			orderListMap.get(key).add(ccsOrder);
    		CcsOrder oldOrder = orderMap.get(key);
    		int qty = ccsOrder.getOrderQty();
    		double amount = ccsOrder.getOrderAmt();
    		double frozenMargin = ccsOrder.getFrozenMargin();
    		int cumQty = ccsOrder.getCumQty();
    		double totalValue = ccsOrder.getTotalValue();
    		double filledAvgPrice = ccsOrder.getFilledAvgPrice();
    		long wthQtyNum = ccsOrder.getWthQty();
    		//盘中价
    		double nowPrice = ccsOrder.getNowPrice();
    		
    		int oldQty = oldOrder.getOrderQty();
    		double oldAmount = oldOrder.getOrderAmt();
    		double oldFrozenMargin = oldOrder.getFrozenMargin();
    		int oldCumQty = oldOrder.getCumQty();
    		double oldTotalValue = oldOrder.getTotalValue();
    		double oldProductOfAvgAndQty = oldOrder.getProductOfAvgAndQty();//已累计的均价与成交数量乘积
    		long oldWthQtyNum = oldOrder.getWthQty();
    		oldOrder.setOrderQty(oldQty+qty);
    		oldOrder.setOrderAmt(oldAmount+amount);
    		oldOrder.setFrozenMargin(frozenMargin+oldFrozenMargin);
    		oldOrder.setCumQty(oldCumQty+cumQty);
    		oldOrder.setTotalValue(oldTotalValue+totalValue);
    		// Keeps a running sum of average price times filled quantity: 10 filled at 5.0 plus 30
    		// at 6.0 adds 230.
    		oldOrder.setProductOfAvgAndQty(oldProductOfAvgAndQty + filledAvgPrice*cumQty);
    		oldOrder.setWthQty(wthQtyNum+oldWthQtyNum);
    	}
	}
	
	/**
	 * Key is the investor id followed directly by the security id with no separator, so investor
	 * "INV1" and security "SEC2" give "INV1SEC2".
	 */
	private String getKey(CcsOrder order){
    	String key = String.valueOf(order.getInvestorId()) + order.getSecId();
    	
    	return key;
    	
    }    
    private String getKey(CtpOrder order){
    	String key = String.valueOf(order.getInvestorId()) + order.getSecId();
    	
    	return key;
    	
    }
    	
	/**
	 * 查询篮子指令的明细数据
	 */
	protected void queryBasketItems(Instruction instruction) {
		
		try {
			model.queryBasketItems(instruction);
		} catch (MException e) {
			// Failures are reported on the FX thread and not rethrown, so query continues with the
			// other loads.
			Platform.runLater(() -> {
				alert.alert(Alert.AlertType.ERROR, new StringBuilder("查询篮子指令资源详细信息失败：").append(e.getMessage()).toString());
				logger.error(new StringBuilder("查询篮子指令资源详细信息失败：").append(e.getMessage()).toString(), e);
			});
		}
	}
    	
	public List<CcsOrder> getMxOrderList() {
		return mxOrderList.getList();
	}

	public void setMxOrderList(MxPageList<CcsOrder, ObCcsOrder> mxOrderList) {
		this.mxOrderList = mxOrderList;
	}
	
	public Map<String, CcsOrder> getOrderMap() {
		return orderMap;
	}

	public void setOrderMap(Map<String, CcsOrder> orderMap) {
		this.orderMap = orderMap;
	}
	
	public Map<String, List<CcsOrder>> getOrderListMap() {
		return orderListMap;
	}

	public void setOrderListMap(Map<String, List<CcsOrder>> orderListMap) {
		this.orderListMap = orderListMap;
	}
	
	public Instruction getInst() {
		return inst;
	}

	public void setInst(Instruction inst) {
		this.inst = inst;
	}


}
