/*
 * Turns the adjust items of a basket rebalancing into workflow instructions and moves those
 * instructions through approval and execution. submit first resolves the product, the first
 * workflow step and each item's securities accounts. It then splits the items into packs of 150
 * that run on the executor, and each pack builds a protobuf advice and creates an instruction
 * under one uuid shared by the whole submit. Workers report back through the shared pack counter,
 * the stored exception and instructionId, while submit waits up to ten seconds and then submits
 * the last id written. execute also sends the algorithm order through the parent model's submit.
 */
package cms.tmx.instructions.models.adjust;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.manage.IAccountService;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.utils.DateTimeUtils;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.Any;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 多标的网下调仓Model
 */
@Creatable
@SuppressWarnings("restriction")
public class CcsAdjPosAlgoInstructModel extends CcsAdjPosAlgoModel {
	/**
	 * Caches product ids by external account id, so the account service is asked again only when
	 * the cached value is missing or empty.
	 */
	private Map<String, String> extAccProductMap = new HashMap<>();
	/**
	 * Number of packs whose instruction was created; worker threads increment it and submit polls
	 * it to know when all packs are done.
	 */
	private AtomicInteger cfmPacks = new AtomicInteger(0);
	/**
	 * Next pack number, starting at 1; submit stops dispatching once it passes the fragment's
	 * total pack count.
	 */
	private AtomicInteger packIndex = new AtomicInteger(1);
	/**
	 * Failure from a worker thread, rethrown by submit's wait loop on the calling thread; a later
	 * failing pack overwrites an earlier one.
	 */
	private MException exception = null;
	/**
	 * Per-submit id sent with every pack so all packs of one submit share it; initAtomic generates
	 * a new one each time.
	 */
	private String uuid = "";
	/**
	 * Each pack writes the id it created here, so after all packs finish it holds the id from
	 * whichever pack wrote last, which submit then submits and returns.
	 */
	private String instructionId ="";
	/**
	 * Milliseconds submit waits for all packs before throwing a timeout.
	 */
	private static final int maxWaitTime = 10000;
	
	/**
	 * Step id whose flow and step attribute ids setWorkflow copies.
	 */
	public static final int FIRST_SETP_ID = 1;
	
	/**
	 * Sum of item amounts for the pack being built; workers share it, so fragmentSubmit reads it
	 * only inside its synchronized block.
	 */
	private double amount;//估计金额

	@Inject
	protected IAccountService accountService;
	@Inject
	public InstructionAccountModel instrAccModel;
	@Inject
	protected InstructionModel insModel;

	/**
	 * Runs the instruction query only when the list is still empty, so an already loaded list is
	 * reused.
	 */
	@Override
	@PostConstruct
	public void init() {
        super.init();
		if (insModel.getList().getList().isEmpty()) {
			insModel.query();
		}
	}

	/**
	 * Must run before packs are dispatched, because workers increment cfmPacks and the wait loop
	 * compares it with the pack total.
	 */
	private void initAtomic() {
		uuid = UUID.randomUUID().toString();
		packIndex = new AtomicInteger(1);
		cfmPacks = new AtomicInteger(0);
		exception = null;
	}

	@Override
	public String submit() throws MException {
		List<BasketAlgoItem> list = this.getAdjustItems();
		// With no items nothing is sent and an empty id is returned.
		if (list.isEmpty())
			return "";
		
		// These must come before the packs start, since fragmentSubmit reads the product, flow and
		// step ids and the items' accounts while building each instruction.
		setProduct();//设置产品
		setWorkflow();//设置流程-一步工作流
		setItemAccount();//设置组合证券账户
		initAtomic();//设置包标示
		
		long startTime = System.currentTimeMillis();
		PBase.Fragment fragment = baseApi.getFragment(list.size());
		int index = 0;
		// 每包最多150条
		while (packIndex.intValue() <= fragment.getTotalFragNum()) {
			// endIndex is inclusive, hence the +1 in subList; e.g. if the fragment reports 320
			// items in 3 packs, the packs cover 0..149 and 150..299, and the third covers 300..319
			// because 450 exceeds 320.
			int endIndex = index + 150 > fragment.getTotalDataNum() ? fragment
					.getTotalDataNum() - 1
					: index + 150 - 1;
			List<BasketAlgoItem> fragOrderList = 
					list.subList(index, endIndex + 1);
			// The exception is stored instead of thrown, so submit can rethrow it on its own
			// thread.
			exe.execute(() -> {
				try {
					fragmentSubmit(fragOrderList, fragment);
				} catch (MException e) {
					exception = e;
				}
			});
			index += 150;
			packIndex.getAndIncrement();
		}
		// Spins until every pack has reported; a failing pack never increments cfmPacks, so then
		// the loop ends by rethrowing the stored exception or by the timeout.
		while (true) {
			if (cfmPacks.intValue() >= fragment.getTotalFragNum()) {
				break;
			} else {
				if (exception != null)
					throw exception;
				if (System.currentTimeMillis() - startTime > maxWaitTime)
					throw new MException(-1, "超时");
			}
		}
		// The final submit happens only if a pack left a non-empty instruction id.
		if(!StringUtils.isEmpty(instructionId)){
			insApi.submitInstruction(instructionId, "");
		}
		// Clears the algorithm parameters so the next order has to set them again.
		setAlgoParam(null);
		return this.instructionId;
		}
	
	private void setProduct() throws MException{
		CcsFundAccount acc=capitalModel.getSelectedFund();
		// The parent account is fetched only on a cache miss or an empty cached value.
		if(StringUtils.isEmpty(extAccProductMap.get(acc.getExtAccntId()))){
			Account accnt = accountService.getAccountFromCache(acc.getParentId());
			String productId = accnt.getProductId();
			extAccProductMap.put(acc.getExtAccntId(), productId);
		}
		setProductId(extAccProductMap.get(acc.getExtAccntId()));
	}
	
	//设置流程
	private void setWorkflow(){
		CcsFundAccount acc = capitalModel.getSelectedFund();
		List<AccntStepAttribute> stepList=instrAccModel.getWorkflow(acc.getParentId()).getSteps();
		// A missing or empty step list, or one without step 1, leaves the previously set flow and
		// step ids in place.
		if(stepList==null||stepList.isEmpty())return;
    	for(AccntStepAttribute step:stepList){
			if(FIRST_SETP_ID==step.getStepId()){
				setFlowAttriId(step.getFlowAttriId());
				setStepAttrId(step.getStepAttriId());
				break;
			}
		}
	}

	/**
	 * Builds and creates the instruction for one pack on an executor thread, so the shared fields
	 * it writes are written at the same time by other packs.
	 */
	private void fragmentSubmit(List<BasketAlgoItem> list,
			PBase.Fragment fragment) throws MException {
		PInstruction.Instruction.Builder insb = PInstruction.Instruction.newBuilder();
		insb.setName(getBasketName());//basketName
		insb.setPortfolioId(getPortfolioId());//投资组合编号
		insb.setProductId(getProductId());//产品编号
		insb.setStepAttrId(getStepAttrId());//流程属性编号
  		insb.setFlowAttrId(getFlowAttriId());//工作流编号
		insb.setType(cms.tmx.datatype.proto.PInstruction.InstructionType.INST_TYPE_ADJ_POS_ALGO.getNumber());//指令类型
		
		Any any;
		double packAmount;
		// buildAny resets and adds to the shared amount field, so building and reading it are
		// locked together to keep one pack's total from mixing with another's.
		synchronized (this) {
			any = buildAny(list);
			packAmount = amount;
		}
		insb.setDetails(any);//指令详情
		insb.setEstimatedOrderAmount(packAmount);//估计委托金额
		   
		int actionId = this.getActionId();
		//指令生成结束日期
		if (StringUtils.isEmpty("")) {
			insb.setExpireDate(DateTimeUtils.getDate());
		}
		this.instructionId=insApi.newInstruction(insb.build(), fragment, uuid, actionId);
		// Incremented only after the instruction was created, so a failing pack never counts as
		// confirmed.
		cfmPacks.getAndIncrement();
	}
	
	public Any buildAny(List<BasketAlgoItem> fragOrderList){
		return buildBasketOrderAdvice(fragOrderList);
	}
	
	/**
	 * Builds one pack's advice: a header from the rebalancing settings and the selected accounts,
	 * the algorithm timing packed as a nested Any, then one entry per item while summing item
	 * amounts into amount.
	 */
	private Any buildBasketOrderAdvice(List<BasketAlgoItem> fragOrderList){
		PInstruction.AdjustPosAlgoOrderAdvice.Builder advice = PInstruction.AdjustPosAlgoOrderAdvice.newBuilder();
		// The raw dictionary values are parsed as integers, so they must be numeric strings.
		advice.setAdjMethodValue(Integer.parseInt(getAdjType().getRaw()));//调仓方法
		advice.setStrategyTypeValue(Integer.parseInt(getAdjWay().getRaw()));//下单方式 
		// Only adjust ways 1, 2 and 7 set a strategy value; any other way leaves it unset.
		if("1".equals(getAdjWay().getRaw())){
			advice.setStrategyValue(this.getCountBsk());//篮子策略
		}
		else if("2".equals(getAdjWay().getRaw())){
			advice.setStrategyValue(this.getMoneyStg());//金额策略
		}
		else if("7".equals(getAdjWay().getRaw())){
			advice.setStrategyValue(this.getPctStg());//百分比策略
		}
		
		advice.setAdjScaleValue(1); //使用权重?
		CcsFundAccount fund = capitalModel.getSelectedFund();//账户列表
		advice.setInvestorId(fund.getInvestId()); //../ccs/ba={@fund.invemtID}
		// A market with no selected securities account is sent as an empty id.
		advice.setShgSecAccntId(capitalModel.getSelectedSec("XSHG") == null ? "" : capitalModel.getSelectedSec("XSHG").getInverstorSecId()); //../ccs/ba/su={XSHG_inverstorSecId}
		advice.setSheSecAccntId(capitalModel.getSelectedSec("XSHE") == null ? "" : capitalModel.getSelectedSec("XSHE").getInverstorSecId()); //../ccs/ba/su={XSHE_inverstorSecId}
		advice.setBasketId(this.basket == null ? "":this.basket.getId());
		advice.setBasketName(this.basket == null ? "":this.basket.getName());
		
		PAlgorithmTrade.AdjustPosParam.Builder param=PAlgorithmTrade.AdjustPosParam.newBuilder();
		param.setStartHour(this.algoParam.getStartHour());
		param.setStartMinute(this.algoParam.getStartMinute());
		param.setEndHour(this.algoParam.getEndHour());
		param.setEndMinute(this.algoParam.getEndMinute());
		param.setTimeSliceCount(this.algoParam.getSlice());
		param.setOrderDepth(this.algoParam.getDepth());
		param.setSweepRatio(this.algoParam.getPercentDepth());
		param.setWithdrawInterval(this.algoParam.getDelay());
		advice.setAlgorithmParam(Any.pack(param.build()));
		// The money and impact values are sent only when their control flag is on.
		advice.setMoneyControl(controlMoney);
		if(controlMoney){
			advice.setMoneyControlValue(money);
		}
		
		advice.setImpactControl(controlImpact);
		if(controlImpact){
			advice.setImpactControlValue(percent);
		}
		// Reset for each pack so amount ends as the sum of getAmt over this pack only; e.g. items
		// of 100.0 and 250.5 give 350.5.
		amount=0;//估计金额
		for (BasketAlgoItem item : fragOrderList) {
			PInstruction.AdjustPosSecInst.Builder inst=PInstruction.AdjustPosSecInst.newBuilder();
			inst.setExtAccntId(item.getExtAccntId()); //投资账户编号
			inst.setExtSecAccntId(item.getExtSecAccntId()); //证券账户编号
			inst.setSubAccntId(item.getSubAccntId());//对应管理人账户
			inst.setSubSecAccntId(item.getSubSecAccntId());//对应证券账户
			
			inst.setParentId(fund.getParentId());
			inst.setSecurityType(item.getType());
			inst.setSecurityId(item.getCode());//证券代码
			inst.setSymbol(item.getName());
			inst.setMarket(item.getMarket().getRaw());
			inst.setDestPos(item.getDestPos());//目标仓位
			inst.setRelativeWeight(item.getDestWeight());//相对权重
			inst.setAjustRatio(item.getStgPct());//调整比例
			inst.setBuyOrderQty(item.getOrderQtyBuy());//买入委托数量
			inst.setSellOrderQty(item.getOrderQtySell());//卖出委托数量
			inst.setBuyAmount(item.getBuyMoney());
			inst.setSellAmount(item.getSellMoney());
			inst.setAvgQtyPerDay(item.getDailyAvgQty());//每日平均成交量
			inst.setRemark(item.getRemark());
			inst.setEstimatedOrderAmount(item.getAmt());
			inst.setTargetMktValue(item.getTargetMktValue());
			
			amount=amount+item.getAmt();
			
			advice.addAdjustPosSecInst(inst);
		}
		return Any.pack(advice.build());
	}
	
	
	/**
	 * Approves through the workflow with the instruction's own postil, then clears the algorithm
	 * parameters.
	 */
	public void approve(Instruction instruction) throws MException{
		insModel.approve(instruction, MxDict.WORKFLOW_APPROVE, instruction.getPostil());
		
		this.setAlgoParam(null);
	}
	/**
	 * Rewrites the instruction only when checkAlgoParam passes, marks it executed, then sends the
	 * algorithm order through the parent submit and returns that order id.
	 */
	public String execute(Instruction instruction) throws MException{
		if (checkAlgoParam()) {
			updateInst(instruction);
		}
		insModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, "");
		String id = super.submit();
		
		this.setAlgoParam(null);
		return id;
	}
	
	/**
	 * Checks for a running instruction by the sub account id when the selected fund is a sub fund
	 * account, otherwise by its investor id.
	 */
	public boolean isRunningStatusInst(){
		CcsFundAccount fund = this.getCapitalModel().getSelectedFund();
		String capitalId = fund.getInvestId();
		if(fund instanceof CcsSubFundAccount){
			capitalId = CcsSubFundAccount.class.cast(fund).getSubAccntId();
		}
		return insModel.isRunningStatus(capitalId);
	}
}
