/*
 * Keeps the account distribution tree for new-share subscription in one of two modes: an active
 * mode that lists accounts by instruction type, and a passive mode filled from an instruction's
 * order advice. At construction it caches the subscription securities found in the OIS reference
 * data. When reference data finishes loading, or a new day begins, an executor task queries each
 * account's subscription limit, stores it in static maps and builds a ready entrust for each
 * account with a positive limit. The static caches and the done flag are shared by every instance
 * and are rebuilt under the class lock. calAccountCanSell waits for done and then copies the
 * cached limits into the tree on the FX thread.
 */
package cms.tmx.stock.models;

import cms.tmx.api.trade.INewStockApi;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.entity.trade.NewStockAuth;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.models.CcsAccountDistributionModel;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class NewStockAcctDistModel extends CcsAccountDistributionModel {
	/**
	 * Instruction used in passive mode; fillAccount sets it and getAccountMap reads it.
	 */
	private Instruction instruction;
	private OrderAdvice advice;
	@Inject protected CcsEntrustFactory ef;
	private StringProperty market = new SimpleStringProperty("");
	/**
	 * Maps an external fund account id to its fund account. init fills it once, and initLimit uses
	 * it to attach the fund account; an id missing here gets a limit entry but no entrust.
	 */
	private Map<String,CcsFundAccount> map = new HashMap<String,CcsFundAccount>();

	/**
	 * Starts true; fillAccount switches it to false, and only setActive sets it back.
	 */
	private BooleanProperty active = new SimpleBooleanProperty(true);
	private StringProperty instructType = new SimpleStringProperty("");

	@Inject private InstructionAccountModel instructionAccModel;
	@Inject private INewStockApi api;
	@Inject private IRefDataMng refMng;	
	@Inject private MEventService es;
	
	/**
	 * In active mode the accounts come from the instruction type; in passive mode they come from
	 * the current instruction.
	 */
	@Override
	public Map<CcsFundAccount, List<SecAccount>> getAccountMap() throws MException{
		if(isActive()){
			return instructionAccModel.getActiveAccMap(getInstructType());
		}else{
			return instructionAccModel.getPassiveAccMap(instruction);					
		}
	}
	
	/**
	 * In passive mode the account list is fixed by the instruction, so only the counts are
	 * recomputed.
	 */
	@Override
	public void filterAcc(){
		if(isActive()){
			super.filterAcc();
		}else{
			calCount();
		}
	}


	/** 
	 * 被动投资组合指令根据OrderAdvice，填充账户信息和买入数量	
	 */
	public void fillAccount(Instruction instruction) {
		// The tree and the inherited quantity and weight maps are emptied first, so nothing left
		// from a previous instruction mixes into the new totals.
		this.removeTree();
		
		mapQuantiy.clear();
		mapWeight.clear();			

		this.setInstruction(instruction);
		this.setAdvice(instruction.getOrderAdvice());
		List<AccntSecInfo> list = advice.getAccSecInfoList();
		
		// Order-step instructions take each row's available quantity; the others take the plain
		// order quantity.
		if(instruction.getIsOrderStep()){
			list.forEach(accSec->{
				long oldCount = 0,newCount = 0;
				int oldWeight = 0,newWeight = 0;
				// The running total is read and written under the bare account id, so each row
				// adds to the account total.
				if(mapQuantiy.get(accSec.getAccntId()) != null)
					oldCount = mapQuantiy.get(accSec.getAccntId());
				
				// Each row is stored under securities account id plus market, and its account's
				// running total is stored under the bare account id. For example, account A with
				// rows of 300 and 200 ends with A = 500.
				mapQuantiy.put(accSec.getSecAccntId() + advice.getMarket(), newCount = accSec.getOrderAvailableQuantity());
				mapQuantiy.put(accSec.getAccntId(), oldCount + newCount);
				
				mapWeight.put(accSec.getSecAccntId() + advice.getMarket(), newWeight = accSec.getOrderWeight());
				// oldWeight is read from the map, so the account weight is the sum of its rows.
				if(mapWeight.get(accSec.getAccntId()) != null)
					oldWeight = mapWeight.get(accSec.getAccntId());
				mapWeight.put(accSec.getAccntId(), oldWeight + newWeight);				
			});
		}else {
			list.forEach(accSec->{
				long oldCount = 0,newCount = 0;
				int oldWeight = 0,newWeight = 0;
				if(mapQuantiy.get(accSec.getAccntId()) != null)
					oldCount = mapQuantiy.get(accSec.getAccntId());
				
				mapQuantiy.put(accSec.getSecAccntId() + advice.getMarket(), newCount = accSec.getOrderQty());
				mapQuantiy.put(accSec.getAccntId(), oldCount + newCount);
				
				if(mapWeight.get(accSec.getAccntId()) != null)
					oldWeight = mapWeight.get(accSec.getAccntId());
				mapWeight.put(accSec.getSecAccntId() + advice.getMarket(), newWeight = accSec.getOrderWeight());
				mapWeight.put(accSec.getAccntId(), oldWeight + newWeight);
				
			});			
		}
				
		// Passive mode is set before createTree, so the tree is built from this instruction's
		// accounts.
		setActive(false);
		setSelected(true);

		// A failed query is only logged, and the tree stays empty after removeTree.
		try {
			createTree();
		} catch (MException e) {
			logger.error("查询投组失败" + e);
		}
	}

	/**
	 * 创建账户树，并监听相关属性的变化
	 */
	public synchronized TreeItem<CcsAccountDistribution> create() throws MException {	
		// The weak wrapper lets the fund manager's property drop lstFund once nothing else holds
		// it.
		fundAccMng.changedProperty().addListener(new WeakInvalidationListener(lstFund));
		buy.addListener((InvalidationListener) ob -> {calCanBuy();});		
		customSecAccCount.addListener(ob -> {this.onCtmSecAccCountChange();	});
		effectiveSecAccCount.addListener(ob -> {this.onEfSecAccCountChange();});		
		searchSec.addListener((InvalidationListener) ob -> {this.onCtmSecAccCountChange();	});		
		
		createTree();
		
		return root;
	}
		
	//清除树
	public void removeTree(){
		// Removes the whole range in one call, which leaves root with no children.
		root.getChildren().remove(0, root.getChildren().size());
	}

	/**
	 * These caches are static, so every instance reads and rebuilds the same subscription
	 * securities and limits.
	 */
	private static Map<String,ConvertibleBond> mapXbondRef = new HashMap<String, ConvertibleBond>();
	private static Map<String,PCashService.ApplyLimit> mapApplyLimit = new HashMap<String, PCashService.ApplyLimit>();
	/**
	 * Key is security code + market + fund account id + securities account id, and the value is
	 * the capped subscription quantity that calAccountCanSell reads.
	 */
	private static Map<String,Long> mapLimit = new HashMap<String, Long>();	
	/**
	 * Entrusts prepared by initLimit, all together and grouped by security code.
	 */
	public static List<CcsSingleEntrust> enList = new LinkedList<>();
	public static Map<String,List<CcsSingleEntrust>> mapSecurityEntrustList = new HashMap<>();
	/**
	 * False while initLimit rebuilds, so calAccountCanSell does nothing until a full pass has
	 * finished.
	 */
	public static boolean done = false;
		
	@Inject private ExecutorService exe;
	
	@PostConstruct
	private void init(){
		try {
			// Uses the parent's account map rather than the overridden one, so the index does not
			// depend on active or passive mode.
			Set<CcsFundAccount> setList = super.getAccountMap().keySet();
			for(CcsFundAccount set: setList) map.put(set.getExtAccntId(), set);
		} catch (MException e) {logger.error("getAccountMap faild:" + e);}
		
		Collection<RefItem> refList = refMng.getItems("OIS");
		
		// An empty list is only logged, and the bond cache stays empty.
		if(refList.size() == 0) logger.error("新股申购, OIS数据为空");
	
		//缓存新股申购的证券参考数据
		for(RefItem item:refList){
			ConvertibleBond bond = (ConvertibleBond)item;
			if(bond.getSubType().equals("新股申购")){
				mapXbondRef.put(bond.getCode(), bond);
			}
		}
		
		refMng.doneProperty().addListener(listenerRefMng);
		// A new day resets the guard and clears the cached limits, so every limit is queried
		// again.
		es.subscribe(MxTopic.NEW_DAY_REQUERY_DATA, event -> {
			refdone = false;
			refLimit(true);
		});
	}
	
	/**
	 * Guard that lets refLimit run once; only the new-day event resets it.
	 */
	private boolean refdone = false;
	/**
	 * Held in a field so close can remove the same listener instance.
	 */
	private InvalidationListener listenerRefMng = ob->{refLimit(false);};
	
	private void refLimit(boolean clear){
		if(refdone) return;
		refdone = true;
		logger.info("ref data changed : new stock trade");
		
		Collection<RefItem> refList = refMng.getItems("OIS");
		
		// Limit queries make one remote call per account and security, so they run on the executor
		// rather than the calling thread; the shared caches are rebuilt there under one lock.
		exe.execute(()->{
			synchronized(NewStockAcctDistModel.class){
				// Only the new-day path clears limits; a reference-data reload reuses cached
				// limits and queries only keys that are not cached.
				if(clear) mapApplyLimit.clear();
				mapXbondRef.clear();
				for(RefItem item:refList){
					ConvertibleBond bond = (ConvertibleBond)item;
					if(bond.getSubType().equals("新股申购")){
						mapXbondRef.put(bond.getCode(), bond);
					}
				}
				initLimit();
			}
		});
	}
	
	/**
	 * Detaches from the reference manager so its done property no longer calls this instance.
	 */
	@PreDestroy
	private void close(){
		refMng.doneProperty().removeListener(listenerRefMng);
	}
	
	/** 初始化额度信息 */
	public void initLimit() {
		// The shared caches are rebuilt under one lock, whichever thread or instance calls this.
		synchronized(NewStockAcctDistModel.class){
		// Entrusts and done are reset before the rebuild, so readers see done false until the new
		// lists are complete.
		enList.clear();
		mapSecurityEntrustList.clear();
		done = false;
		long start = System.currentTimeMillis();
		Map<String,Long> mapCommonLimit = new HashMap<String,Long>();
		Map<String,Long> mapInnovateLimit = new HashMap<String,Long>();		
			
		// Visits each cached bond, then each fund account in the inherited distribution list, then
		// that fund's securities accounts on the bond's market.
		for(ConvertibleBond bond: mapXbondRef.values()){ 
			System.err.println(">>>>>>>>>> code: "+bond.getCode()+"  " + mapSecDisMxList.size()); 
			for (String strEach:mapSecDisMxList.keySet()) {System.err.println(">>>>>>>>>> strEach: "+strEach);
				
				for(CcsAccountDistribution subItem : mapSecDisMxList.get(strEach).getOrList()){					
					if(! subItem.getSecAcc().getExchange().getRaw().equals(bond.getMarket()) ) continue;
					String secAccId = subItem.getSecAcc().getExtSecAccntId();
					System.err.println(">>>>>>>>>> extSecAccntId: "+secAccId);
					
					/** 查询所有账号的申购额度 */
					try {						
						// For example, code C, market M, fund F1 and securities account S1 give
						// the key CMF1S1.
						String acctMapKey = bond.getCode() + bond.getMarket() + strEach + secAccId;						
						PCashService.ApplyLimit limit = mapApplyLimit.get(acctMapKey);
						
						// A limit already cached for this key is reused instead of queried again,
						// so its entrust is still created.
						if(limit == null) {
						
						limit = api.getSubLine(bond.getCode(),bond.getMarket(), strEach, secAccId);
						// A null reply is replaced by a default-built limit with zero amounts and
						// cached, so the key is not queried again and gets no entrust.
						if(limit == null) limit = PCashService.ApplyLimit.newBuilder().build();
												
						mapApplyLimit.put(acctMapKey, limit);
						}
						
						long count = (long) limit.getMaxAmount();
						//如果证券属于科创板 
						if(bond.getCode().startsWith("787")){
							count = (long) limit.getInnovateAmount();
							mapInnovateLimit.put(acctMapKey, count);
						}else{
							mapCommonLimit.put(acctMapKey, count);
						}
						
						//申购上限
						double upLimit = bond.getQtyUpperLimit();						
						// Caps at the bond's upper limit; for example, 12000 against a limit of
						// 10000 is stored as 10000. The double is truncated when cast.
						if(count > upLimit) count = (long)upLimit;
						
						//设置最大能申购的股数
						mapLimit.put(acctMapKey, count);
						
						// Accounts with no quantity, or whose fund account init did not index, get a
						// limit entry but no entrust.
						CcsFundAccount fund = map.get(strEach);
						if(count <= 0 || fund == null) continue;
						// The entrust is built through the trade entrust factory with the fund and
						// securities account ids.
						CcsSingleEntrust en = ef.createCcsSingle(strEach, subItem.getSecAcc().getExtSecAccntId());

						en.setSec(bond.getCode());
						en.setSecName(bond.getName());						
						en.setFundAccount(fund);
						en.setSecAccount(subItem.getSecAcc());
						// The fund account was found by init, as checked above.
						en.setInvestorId(fund.getInvestId());
						en.setInvestorSecId(subItem.getSecAcc().getInverstorSecId());
						// Side, order type and app id are the same fixed values for every entrust
						// built here.
						en.setSide(201);
						en.setQuantity(count);
						en.setCanSell(count);
						en.setMarket(bond.getMarket());
						en.setSecType(bond.getType());
						// Uses the bond's subscription price, while quantity and can-sell both
						// hold the capped count.
						en.setPrice(bond.getSubPrice());
						en.setOrderType(50);
						en.setAppID("130");

						enList.add(en);            
                        // The per-code list is created with the first entrust for that security.
                        if(mapSecurityEntrustList.get(bond.getCode()) == null) {
                             mapSecurityEntrustList.put(bond.getCode(), new ArrayList<>()); 
                        } 
                        mapSecurityEntrustList.get(bond.getCode()).add(en);        
						
					} catch (MException e) {logger.error(e, e);
					}
				}
			}		
		}
		logger.error("查询所有账号的申购额度，耗时：" + (System.currentTimeMillis() - start) + "毫秒");
		logger.error("非科创板额度 mapLimit:" + mapCommonLimit);
		logger.error("科创板额度 mapInnovateLimit" + mapInnovateLimit);		
		// Set only after the full pass; a failing query for one account is logged and the loop
		// goes on.
		done = true;
		}
	}	
	
	/** 清除所有选中的状态 */
	public void clearSelect(TreeItem<CcsAccountDistribution> parent) {
		// Only the top two tree levels are cleared.
		parent.getChildren().forEach(each ->{
			each.getValue().setSelected(false);
			for(TreeItem<CcsAccountDistribution> sub : each.getChildren()){
				if (sub != null) (sub.getValue()).setSelected(false);
			}
		});
	}

	/** 清除所有账户的可买可卖状态 */
	public void clearCanBuySell(TreeItem<CcsAccountDistribution> parent) {
		// Second-level items also have their subscription authorization cleared.
		parent.getChildren().forEach(each ->{
			each.getValue().setCanBuy(0L);
			each.getValue().setCanSell(0L);
			for(TreeItem<CcsAccountDistribution> sub : each.getChildren()){
				if (sub != null){
					sub.getValue().setCanBuy(0L);
					sub.getValue().setCanSell(0L);
					sub.getValue().getNewStockAuth().clear();				
				}
			}
		});
	}
	
	/** 计算账户最多能卖的数量 */
	public void calAccountCanSell(){
		// Before initLimit finishes this does nothing, so a caller must call it again once done is
		// true.
		if(done == false) return;
		// Tree values are changed on the FX thread.
		Platform.runLater(()->{
		for(String funAccId : mapSecDisMxList.keySet())
		{
			long canSellTotal = 0;
			NewStockAuth authTotal = null;
			NewStockAuth noAuthTotal = null;
						
			for(TreeItem<CcsAccountDistribution> subItem : mapSecDisMxList.get(funAccId).getObList()){
				String secAccId = subItem.getValue().getSecAcc().getExtSecAccntId();
		    	// Built in the same order as initLimit's key, using the inherited security and
		    	// this model's market; a key with no limit counts as 0.
		    	String key = getSecurity() + getMarket() + funAccId + secAccId;

				Long count = mapLimit.get(key);
				if(count == null) count = 0l;
				
				subItem.getValue().setCanSell(count);
				canSellTotal += count;

				NewStockAuth auth = subItem.getValue().getNewStockAuth();
				auth.checkAuth(getRefItem(), subItem.getValue().getSecAcc());
				
				// Keeps the last authorized result for the fund row, or the last unauthorized one
				// if none was authorized.
				if(auth.isAuth()) authTotal = auth;
				else noAuthTotal = auth;
				
				subItem.getValue().setDisable(!auth.isAuth());
			}
			
			// The fund row with the matching external id gets the summed limit and the chosen
			// authorization. For example, limits of 1000 and 0 give a total of 1000.
			for (CcsAccountDistribution accItem : accMxList.getOrList()) {
				if (accItem.getAcc().getExtAccntId().equals(funAccId)) {
					accItem.setCanSell(canSellTotal);
					accItem
					.setNewStockAuth(authTotal != null ? authTotal: noAuthTotal);
					if (accItem.getNewStockAuth() != null) {
						accItem.setDisable(!accItem.getNewStockAuth().isAuth());					
					}
				}
			}			
		}
		// Notifies listeners once, after all accounts are updated.
		changed();
		});
	}
	
	/////////////////////////////////市场/////////////////////////////////

	public final StringProperty marketProperty() {
		return market;
	}

	public final String getMarket() {
		return marketProperty().get();
	}

	public final void setMarket(String market) {
		marketProperty().set(market);
	}
	
	public StringProperty instructTypeProperty() {
		return instructType;
	}
	
	public String getInstructType() {
		return instructTypeProperty().get();		
	}

	/**
	 * Sets the instruction type that getAccountMap uses in active mode.
	 */
	public void setInstructPanelType(String instructType) {
		instructTypeProperty().set(instructType);	
	}

	/////////////////////////////////主动/////////////////////////////////
	public final BooleanProperty activeProperty() {
		return active;
	}

	public final boolean isActive() {
		return activeProperty().get();		
	}

	public final void setActive(boolean active) {
		activeProperty().set(active);	
	}

	public Instruction getInstruction() {
		return instruction;
	}

	public void setInstruction(Instruction instruction) {
		this.instruction = instruction;
	}

	public OrderAdvice getAdvice() {
		return advice;
	}

	public void setAdvice(OrderAdvice advice) {
		this.advice = advice;
	}	
}
