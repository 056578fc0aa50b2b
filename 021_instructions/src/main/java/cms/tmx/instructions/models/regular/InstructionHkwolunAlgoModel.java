/*
 * Builds and submits algorithmic orders from an account-distribution tree held by baseModel, where
 * each selected fund-account node has selected securities-account children that carry counts.
 * initAlgo wires listeners so that, outside normal market mode, live price changes refresh buyable
 * counts and changes to countAlgo redistribute the total across accounts. getEntrustList turns
 * each selected nonzero securities account into an entrust and records the live price.
 * getOrderAdvice reuses that price when it groups securities accounts into one AlgoParam per fund
 * account for submitAdvice. submitOrder instead sends one AlgoParam per securities account
 * straight to the trade model, while approval and execution go to InstructionModel.
 */
package cms.tmx.instructions.models.regular;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.algorithm.models.AlgoTradeModel;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.RespResult;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.views.portfolio.AlgoQueryPart;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.message.MessagePromptMng;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

// 具体算法下委托页面
// 单个算法, 单只证券
@Creatable
public class InstructionHkwolunAlgoModel {
	/**
	 * Not injected: it must be assigned before initAlgo, because the listeners and every other
	 * method dereference it.
	 */
	public InstructionHkwolunBaseModel baseModel;
	
	@Inject
	private AlgoModel param;
	@Inject
	private MObjFactory of;
	@Inject
	private InstructionModel instructionModel;
	@Inject
	private AlgoTradeModel tradeModel;
	@Inject
	private MEventService es;
	
	
	/**
	 * 算法下单 数量分配页面上面 一共有多少数量
	 */
	private LongProperty countAlgo = new SimpleLongProperty();

	private final static Logger logger = LogManager.getLogger(InstructionHkwolunAlgoModel.class);

	@Inject
	private MessagePromptMng mpMng;
	
	/**
	 * 生成委托时记录的价格, 提交 OrderAdvice 时使用
	 */
	private double price;
	/** 私有 全局 变量 PAR_VALUE 并赋值 100 */
	private static int PAR_VALUE = 100;

	/**
	 * Call once, after baseModel is set; each call adds another set of listeners. The price
	 * listener defers its work to the FX thread with Platform.runLater and does nothing in normal
	 * mode, where onNormalChange fixes the price instead.
	 */
	public void initAlgo(){
		countAlgo.addListener(ob -> onCountAlgoChange());
		
		
		/**
		 * 现价 有变化的时候
		 */
		baseModel.getMI().nowPriceProperty().addListener(
				(observable, oldValue, newValue) -> Platform.runLater(() -> {
					/**
					 * 算法单 跟 仓位指令页面 要分开来处理
					 */
					if( !baseModel.isNormal() ) {
						// 非常规行情
						baseModel.getAccDisModel().setPrice(baseModel.getMI().getNowPrice());
						// A zero live price cannot give buyable counts, so they are cleared and
						// filterAcc is skipped.
						if (baseModel.getMI().getNowPrice() == 0) {
							baseModel.getAccDisModel().clearCanBuy(baseModel.getAccDisModel().getRoot());
							/**
							 * 可买数量 需要清空
							 */
							return;
						}
						/**
						 * 现价 很重要 可买数量 需要根据里面的 现价 来 重新计算 可买数量
						 */
						baseModel.filterAcc();
					}
				}));

		baseModel.normal.addListener( ob -> onNormalChange());
	}
	
	/**
	 * Normal mode takes price and total count from baseModel, and the other mode takes the live
	 * price and countAlgo. Either way the root total changes, so buyable counts are refiltered
	 * first and the distribution is recalculated after.
	 */
	private void onNormalChange() {
		if (baseModel.isNormal()) { // 常规行情
			baseModel.getAccDisModel().setPrice(baseModel.getPrice());
			baseModel.getAccDisModel().getRoot().getValue().setCount(baseModel.getCount());
		} else { // 非常规行情
			baseModel.getAccDisModel().setPrice(baseModel.getMI().getNowPrice());
			baseModel.getAccDisModel().getRoot().getValue().setCount(getCountAlgo());
		}
		/**
		 * 更新可买数量 + 计算可分配数量
		 */
		baseModel.filterAcc();
		baseModel.calCountDistribution();
	}
	
	/**
	 * 算法单 数量页面上面的 总的数量
	 */
	private void onCountAlgoChange(){
		// In normal mode the total follows baseModel's count, so changes to countAlgo are ignored.
		if (!baseModel.isNormal()) { // 非常规行情
			baseModel.getAccDisModel().getRoot().getValue().setCount(getCountAlgo());
			if(getCountAlgo() == 0){ // 总数量为 0 时清空分配数量
				baseModel.getAccDisModel().clearCount(baseModel.getAccDisModel().getRoot());
				return;
			}
			baseModel.calCountDistribution();

			// Automatic allocation runs only when the distribution model is inactive and its
			// instruction type is "4".
			if (!baseModel.getAccDisModel().isActive() && baseModel.getAccDisModel().getInstructType().equals("4")) {
				baseModel.getAccDisModel().allocateCount();
			}
		}
	}
	
	/**
	 * 提交算法 orderadvie 到服务器
	 * @return
	 * @throws MException
	 */
	public synchronized RespResult submitAdvice() throws MException {
		// Each advice is submitted on its own: a failure is counted and reported through mpMng but
		// does not stop the loop, so the result can mix successes and failures.
		RespResult respResult = new RespResult();
		
		// The advices carry the price recorded by getEntrustList, so that method should run first.
		for (AlgoParam oa : getOrderAdvice() ) {
			try {
				InstructionSubmitResult submitResult = oa.submit();
				respResult.incrementSuccessed();
				mpMng.algoInst(oa, baseModel.getAccDisModel().getInstructType(), submitResult.getInstructionId(), submitResult.getReason());
			} catch (MException e) {
				respResult.incrementFailed(e.getMessage());
				mpMng.algoInst(oa, baseModel.getAccDisModel().getInstructType(), e, "");
			}
		}
			
		return respResult;
	}
	
	
	/**
	 * 审批 指定的 指令
	 * @param instruction
	 * @return
	 * @throws MException 
	 */
	public RespResult submitApprove(Instruction instruction) throws MException {
		RespResult respResult = new RespResult();
		try {
			// An approval failure is turned into a failed count with the exception message instead
			// of being thrown.
			instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE, instruction.getPostil());
			respResult.incrementSuccessed();
		} catch (MException e) {
			respResult.incrementFailed(e.getMessage());
		}
		return respResult;
	}
	
	/**
	 * 执行
	 * @param instruction
	 * @throws MException 
	 */
	public void execute(Instruction instruction) throws MException {
		
		instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
	}
	
	/**
	 * 算法的 提交委托
	 * <br/>给算法下委托
	 * <br/>1, 最主要是 将 AlgoParam 发送到服务器
	 * <br/>2, 更新 AlgoQueryPart 的 表格数据
	 *     
	 * @param instructionId 指令号
	 * @param resourceId 订单来源 
	 * @return
	 */
	public synchronized RespResult submitOrder(String instructionId, String resourceId) {
		// Builds one AlgoParam for each selected securities account with a nonzero count under a
		// selected fund account; an unselected fund account skips all its children.
		ObservableList<AlgoParam> list = FxUtils.newList();
		
		for(TreeItem<CcsAccountDistribution> acc : baseModel.getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
			for(TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount()!=0)) {
				AlgoParam param = of.create(AlgoParam.class);
				// 参数 设置
				param.update(this.param);
				// 账户 
				param.setFundAccId(acc.getValue().getAcc().getExtAccntId());
				param.setSecAccId(secAcc.getValue().getSecAcc().getExtSecAccntId());
				// The long count is cast to int.
				param.setCount((int)secAcc.getValue().getCount());
				param.setReference(instructionId);
				param.setResourceId(resourceId);

				list.add(param);
			}
		}
		
		RespResult result = new RespResult();
		// For algorithm type 18 the list is built but nothing is submitted, so an empty result is
		// returned; the event below is still sent.
		if (this.param.getAlgorithm().getType() != 18) {
			for (AlgoParam param : list) {
				try {
					// Types 15, 16, 19 and 20 go through submitMise and every other type through
					// submit; a failure is logged and counted, and the loop moves on.
					switch (param.getAlgorithm().getType()) {
						case 15:
						case 16:
						case 19:
						case 20:
							tradeModel.submitMise(param);
							break;
						default:
							tradeModel.submit(param);
							break;
					}
					result.incrementSuccessed();
				} catch (MException e) {
					logger.error(e, e);
					result.incrementFailed(e.getMessage());
				}
			}
		}
		// Published on the AlgoQueryPart topic after every call, whatever the outcome.
		es.sendEvent(AlgoQueryPart.class.getName(), null);
		return result;
	}
	
	/**
	 * 获得算法下单的 Entrust列表
	 * <br/> 很多数据 是从 baseModel 里面来填写
	 * @return
	 * @throws MException
	 */
	public List<CcsSingleEntrust> getEntrustList() throws MException {
		// Walks the same selected nonzero-count nodes as submitOrder and builds one entrust for
		// each.
		List<CcsSingleEntrust> enList = new LinkedList<>();
		
		for(TreeItem<CcsAccountDistribution> acc : baseModel.getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
			for(TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount()!=0)) {
				CcsSingleEntrust en = baseModel.createEntrust(acc.getValue().getAcc().getExtAccntId(), secAcc.getValue().getSecAcc().getExtSecAccntId());
				en.setFundAccount(acc.getValue().getAcc());
				en.setSecAccount(secAcc.getValue().getSecAcc());
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());
				
				// The side code depends on reverse repo and param.isBuy(): a buy gives 71 or 49, a
				// sell gives 70 or 50.
				if(baseModel.isReverseRepo()) {
					en.setSide(param.isBuy() ? 71 : 70);
				} else {
					en.setSide(param.isBuy() ? 49 : 50);
				}
				
				en.setQuantity(secAcc.getValue().getCount());
				en.setSec(param.getCode());
				en.setSecName(param.getName());
				en.setMarket(param.getMarket());
				en.setSecType(param.getType());
				en.setPrice(baseModel.getMI().getNowPrice());
				// Overwritten for each entrust, so the field ends up holding the live price taken
				// for the last one built; getOrderAdvice reads it.
				price = en.getPrice();

				en.setCanSell(secAcc.getValue().getCanSell());

				// 限价单类型
				en.setOrderType(50); 
				
				en.setAppID(baseModel.isReverseRepo() ? "110" : "010");
				
				enList.add(en);
			}
		}
		
		return enList;
	}
	
	/**
	 * 获得 OrderAdvice 以便 提交委托
	 * <br/>这个 是变种的委托方式
	 * <br/>模拟成 原有的  委托的 样式 发送给服务器
	 * @return
	 * @throws MException
	 */
	public List<AlgoParam> getOrderAdvice() throws MException {
		List<AlgoParam> adviceList = new LinkedList<>();
		
		long orderQty; // orderAdvice 的 orderqty 数目
		AlgoParam orderAdvice;
		List<AccntSecInfo> accntSecList;
		AccntSecInfo accntSec;
		
		// Builds one advice per selected fund account; a fund account whose securities accounts
		// are all unselected or zero is built but dropped at the end.
		for(TreeItem<CcsAccountDistribution> acc : baseModel.getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
			orderAdvice = of.create(AlgoParam.class);
			orderAdvice.update(param);
			orderAdvice.setInstructionPanelType(baseModel.getAccDisModel().getInstructType());
			orderAdvice.setAccntLevel(0);
			orderAdvice.setInsExpiredDate(baseModel.getInsExpiredMap().get(acc.getValue().getAcc()));
			orderAdvice.setProductId(baseModel.accountService.getAccountFromCache(acc.getValue().getAcc().getParentId()).getProductId());
			List<AccntStepAttribute> stepList = baseModel.instrAccModel.getWorkflow(acc.getValue().getAcc().getParentId()).getSteps();

			// 取第一个步骤号为 1 的流程步骤
			outerLoop: if (stepList != null && !stepList.isEmpty()) {
				// Only the first step with id 1 is used; with no steps or no such step, the flow
				// and step ids stay as update(param) left them.
				for (AccntStepAttribute step : stepList) {
					if (1 == step.getStepId()) {
						orderAdvice.setFlowAttriId(step.getFlowAttriId());
						orderAdvice.setStepAttrId(step.getStepAttriId());
						break outerLoop;
					}
				}
			}

			orderAdvice.setInstructionType(8);
			
			accntSecList = new ArrayList<>();
			orderQty = 0;
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
				 // 每个 证券账户 对应 1 个 accntSec 
				accntSec = new AccntSecInfo();
				accntSec.setAccntId(acc.getValue().getAcc().getExtAccntId());
				accntSec.setInvestorId(acc.getValue().getAcc().getInvestId());
				accntSec.setSecAccntId(secAcc.getValue().getSecAcc().getExtSecAccntId());
				accntSec.setOrderQty(secAcc.getValue().getCount());
				accntSec.setMarket(baseModel.mktItem.getRefItem().getMarket());

				accntSec.setOrderQty(secAcc.getValue().getCount());
				// Sums the securities accounts' counts, e.g. 300 and 500 give an advice count of
				// 800, which is cast to int below.
				orderQty += secAcc.getValue().getCount();
				accntSec.setParentId(acc.getValue().getAcc().getParentId());
				accntSecList.add(accntSec);

			}
			
			orderAdvice.setAccSecInfoList(accntSecList);
			orderAdvice.setCount((int)orderQty);
			// This is whatever price getEntrustList last recorded; if it never ran, it is 0.
			orderAdvice.setPrice(price);
			// Computed only after count and price are set, because getMoney reads them.
			orderAdvice.setAmount(getMoney(orderAdvice));

			if(!accntSecList.isEmpty()) adviceList.add(orderAdvice);
		}
		
		return adviceList;
	}
	
	private int getParValue(AlgoParam item) {
		// XSHG uses 10 * PAR_VALUE = 1000, and any other market uses 100.
		return item.getMarket().equals("XSHG") ? 10*PAR_VALUE : PAR_VALUE;
	}
	
	 
	 /**
	  * Sides 70 and 71 are valued at par, not by price: 1000 units give 1000 * 1000 = 1,000,000 in
	  * XSHG and 100,000 elsewhere. Otherwise an XSHG BOND is count * price * 10 (50 at 101.5 gives
	  * 50,750), and anything else is count * price.
	  */
	 private double getMoney(AlgoParam item) {
		 SWITCH: switch(item.getSide()){
			case 70:
			case 71: return item.getCount()*getParValue(item);
			default: break SWITCH;
		}
		 if("XSHG".equals(item.getMarket()) && "BOND".equals(item.getType())) {
			 return item.getCount()*item.getPrice() * 10;
		 }
		 return item.getCount()*item.getPrice();
	 }
	


	public void setParam(AlgoParam param) {
		// The reference item is copied from baseModel before the incoming values are applied to
		// the injected model.
		this.param.getMI().setRefItem(baseModel.getMI().getRefItem());
		this.param.update(param);
	}

	public AlgoParam getParam() {
		return param;
	}

	public IntegerProperty minuteProperty() {
		return param.minuteProperty();
	}

	public final LongProperty countAlgoProperty() {
		return countAlgo;
	}

	public final long getCountAlgo() {
		return countAlgoProperty().get();
	}

	public final void setCountAlgo(long countAlgo) {
		countAlgoProperty().set(countAlgo);
	}
}
