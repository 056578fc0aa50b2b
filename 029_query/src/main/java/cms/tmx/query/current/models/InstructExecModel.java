/*
 * Loads the execution rows of one instruction through InstructionExecMng and publishes them in an
 * observable list for a JavaFX view. setInstruction supplies the instruction and a type; query()
 * then hands fullQuery to the injected scheduler, whose interval init sets to three seconds.
 * fullQuery builds a manager for the instruction and derives an optional trading-day filter from
 * the begin time. It passes the rows to update, which overlays limit prices from the basket
 * advice, computes a fill percentage, replaces the list contents and fires changed().
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.trade.instruction.BasketSecurityInst;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.mng.InstructionExecMng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructExecModel extends MxModel {
	
    private static final Logger logger = LogManager.getLogger(InstructExecModel.class);
	
	protected MxList<InstructionExec> list = new MxList<>();
    /**
     * Scheduler interval in milliseconds: 1000 * 3 = 3000, i.e. three seconds.
     */
    private static final int FULL_QUERY_INTERVAL = 1000 * 3;
    private Instruction instruction;
    /**
     * Set together with instruction by setInstruction; when it equals 2, fullQuery restricts the
     * query to the instruction's begin day.
     */
    private int type;

	@Inject
	protected MScheduler sdFullQuery;
	@Inject
	protected MObjFactory of;
	
	@PostConstruct
	public void init() {
		// Runs after injection, so the scheduler has its interval before query() schedules any
		// task.
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
	}

	public void query() {
		// The task catches MException and only logs it, so a failed pass never propagates out of
		// the scheduled task.
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (MException e) {
				logger.error("instruction execution query failed",e);
			}
		});
	}
    
    public void fullQuery() throws MException {
    	
    	List<InstructionExec> listExec = new LinkedList<>();
		// getQuery returns null when the instruction has no resource, and the pass then ends
		// without querying.
		InstructionExecMng execMng = getQuery(instruction);
		if(execMng == null)
			return;
        // The begin time is expected in the "yyyyMMdd HH:mm:ss" pattern; on a ParseException the
        // error is logged and date stays null.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		Date date = null;
		try {
			date = format.parse(instruction.getBeginTime());
		} catch (ParseException e) {
			logger.error(e.getMessage(),e);
		}
		// Reformatting with "yyyyMMdd" keeps only the day part of the parsed begin time, so any
		// hour of a day maps to the same eight-digit day string.
		format = new SimpleDateFormat("yyyyMMdd");
		// Any type other than 2 keeps the empty string, which is passed to execMng.query in place
		// of a day.
		String tradeDay = "";
		if(type == 2){
			tradeDay = format.format(date);
		}
        List<InstructionExec> listQuery = execMng.query(1,tradeDay);
        
        listExec.addAll(listQuery);
        
		update(listExec, instruction, execMng);
    }
	
	/**
	 * Creates a fresh manager through the object factory on each call and binds it to the
	 * instruction; it is synchronized on the model, like both update methods.
	 */
	private synchronized InstructionExecMng getQuery(Instruction instruction) {
		if(instruction == null || instruction.getResource() == null) 
			return null;
		InstructionExecMng query = of.create(InstructionExecMng.class);
		query.setInstruction(instruction);
		return query;
	}
	
    public ObservableList<InstructionExec> getList() {
        return list.getList();
    }

    
    /**
     * Rebuilds the displayed list from listExec. Rows with zero expected quantity are dropped,
     * which also keeps the rate division below from dividing by zero. Codes "1", "2", "4" and "5"
     * take upper, fixed, lower or side-dependent prices; "3" and any other code leave priceMap
     * null, so existing prices stay. execMng is not read in the body.
     */
    private synchronized void update(List<InstructionExec> listExec, Instruction ins, InstructionExecMng execMng) {

   	 List<InstructionExec> listCcsOrder = new LinkedList<>();
		HashMap<String, Double> priceMap = null;
		if(ins.getBasketOrderAdvice() != null && ins.getBasketOrderAdvice().getItemList() != null){
			switch(ins.getBasketOrderAdvice().getFixedPriceLimit()){
			case "1":priceMap = getUpperLmtPriceMap(ins);break;
			case "2":priceMap = getFixedPriceMap(ins);break;
			case "3":;break;
			case "4":priceMap = getLowerLmtPriceMap(ins);break;
			case "5":priceMap = getUpperLowerLmtPriceMap(ins);break;
			}
		}
		 for(InstructionExec exec:listExec){
			 if(!(exec instanceof InstructionExec)||exec.getExpectQty()==0)
				 continue;
			 InstructionExec cast = InstructionExec.class.cast(exec);
			 
			 if(priceMap != null){
				 // The price is looked up by the row's security id, because the maps are keyed by
				 // BasketSecurityInst.getSecurityId.
				 cast.setPriceLmt(priceMap.get(cast.getSecId()));
			 }
			 
			 //计算补单后的订单成交率
			 double ordQty = cast.getExpectQty() - cast.getAvailableQty();
			 // Gives the percentage of expected quantity no longer available: expect 1000 and
			 // available 250 give ordQty 750 and a rate of 750 / 1000.0 * 100 = 75.0.
			 cast.setOrdRate(ordQty / (cast.getExpectQty() * 1.0) * 100);
			
			 listCcsOrder.add(cast);
		 }
        // setAll replaces the whole content at once; changed() then notifies listeners.
        list.setAll(listCcsOrder);
        changed();
    }
    
    /**
     * Applies the same zero-quantity filtering and price overlay as the overload above, but leaves
     * the fill rate untouched.
     */
    @SuppressWarnings("unused")
	private synchronized void update(List<InstructionExec> listExec, Instruction ins) {
	

       	 List<InstructionExec> listCcsOrder = new LinkedList<>();
		HashMap<String, Double> priceMap = null;
		if(ins.getBasketOrderAdvice() != null && ins.getBasketOrderAdvice().getItemList() != null){
			switch(ins.getBasketOrderAdvice().getFixedPriceLimit()){
			case "1":priceMap = getUpperLmtPriceMap(ins);break;
			case "2":priceMap = getFixedPriceMap(ins);break;
			case "3":;break;
			case "4":priceMap = getLowerLmtPriceMap(ins);break;
			case "5":priceMap = getUpperLowerLmtPriceMap(ins);break;
			}
		}
		 for(InstructionExec exec:listExec){
			 if(!(exec instanceof InstructionExec)||exec.getExpectQty()==0)
				 continue;
			 InstructionExec cast = InstructionExec.class.cast(exec);
			 
			 if(priceMap != null){
				 cast.setPriceLmt(priceMap.get(cast.getSecId()));
			 }
			 
			 listCcsOrder.add(cast);
		 }
        list.setAll(listCcsOrder);
        changed();
    }
	/**
	 * 上下限价格匹配
	 */
	private HashMap<String, Double> getUpperLowerLmtPriceMap(Instruction ins) {
		HashMap<String, Double> priceMap = new HashMap<>();
		// A later basket item with the same security id overwrites an earlier one; the other price
		// maps behave the same way.
		for(BasketSecurityInst inst:ins.getBasketOrderAdvice().getItemList()){
			// side '1' uses the upper limit, any other side the lower limit
			priceMap.put(inst.getSecurityId(), inst.getSide() == '1' ?inst.getLimitPriceUp():inst.getLimitPriceLow());
		}
		return priceMap;
	}

	/**
	 * 匹配下限价格
	 */
	private HashMap<String, Double> getLowerLmtPriceMap(Instruction ins) {
		HashMap<String, Double> priceMap = new HashMap<>();
		for(BasketSecurityInst inst:ins.getBasketOrderAdvice().getItemList()){
			priceMap.put(inst.getSecurityId(), inst.getLimitPriceLow());
		}
		return priceMap;
	}

	/**
	 * 匹配上限价格
	 */
	private HashMap<String, Double> getUpperLmtPriceMap(Instruction ins) {
		HashMap<String, Double> priceMap = new HashMap<>();
		for(BasketSecurityInst inst:ins.getBasketOrderAdvice().getItemList()){
			priceMap.put(inst.getSecurityId(), inst.getLimitPriceUp());
		}
		return priceMap;
	}

	/**
	 * 匹配固定价格
	 */
	private HashMap<String, Double> getFixedPriceMap(Instruction ins) {
		HashMap<String, Double> priceMap = new HashMap<>();
		for(BasketSecurityInst inst:ins.getBasketOrderAdvice().getItemList()){
			priceMap.put(inst.getSecurityId(), inst.getOrderPrice());
		}
		return priceMap;
	}

	public Instruction getInstruction() {
        return instruction;
    }
    
    /**
     * Must be called before a scheduled pass can load anything; with no instruction, or one
     * without a resource, fullQuery returns without querying.
     */
    public void setInstruction(Instruction instruction, int type) {
    	this.instruction = instruction;
    	this.type = type;
    }

	public int getType() {
		return type;
	}
    
    
    

}
