/*
 * Splits the portfolio's adjustment items into packs of at most 150 and builds one protobuf
 * instruction per pack on the executor `exe`. Each pack is created through the instruction API
 * under one shared uuid. The calling thread polls until every pack is confirmed, a pack fails, or
 * 10 seconds pass, and then submits the returned instruction id. The per-submit state (`uuid`,
 * `packIndex`, `cfmPacks`, `exception`, `instructionId`, `amount`) is shared between the caller
 * and the pack threads. `approve` and `execute` drive the later workflow steps, and `execute`
 * sends the algorithmic order through the parent `submit`.
 */
package cms.tmx.instructions.models.adjust;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.manage.IAccountService;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.utils.DateTimeUtils;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.Any;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/*
 * 组合调仓
 */
@Creatable
public class PortfAdjPosAlgoInstructModel extends PortfAdjPosAlgoModel {
	/** 外部账号对应的产品id */
	private Map<String, String> extAccProductMap = new HashMap<String, String>();
	/** 已经确认的包数 */
	private AtomicInteger cfmPacks = new AtomicInteger(0);
	/** 当前发送的包序号 */
	private AtomicInteger packIndex = new AtomicInteger(1);
	/** 异常 */
	private MException exception = null;
	/** 拆包标识 */
	private String uuid = "";
	/** 指令id **/
	private String instructionId = "";
	/** 等待确认的超时时间(毫秒) **/
	private static final int maxWaitTime = 10000;

	public final static int FIRST_SETP_ID = 1;

	/** 预估金额 */
	private double amount;

	/**
	 * Resolves the product id of the selected fund's parent account in `setProduct`.
	 */
	@Inject
	protected IAccountService accountService;

	// 指令api
	@Inject
	private IInstructionApi<?> insApi;
	/**
	 * Supplies the workflow steps of the selected portfolio for `setWorkflow`.
	 */
	@Inject
	public InstructionAccountModel instrAccModel;

	@Inject
	protected InstructionModel insModel;

	/**
	 * Queries the instruction list only when it is still empty, so an already-filled list is not
	 * reloaded.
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
	 * Resets the per-submit state; the fresh uuid is passed with every pack of this submit to
	 * `newInstruction`.
	 */
	private void initAtomic() {
		uuid = UUID.randomUUID().toString();
		packIndex = new AtomicInteger(1);
		cfmPacks = new AtomicInteger(0);
		exception = null;
	}

	@Override
	public String submit() throws MException {
		List<BasketAlgoItem> list = getAdjustItems();
		if (list.isEmpty()) {
			return "";
		}
		setProduct();
		setWorkflow();
		setItemAccount();
		initAtomic();
		// The 10-second timeout is counted from before any pack is dispatched, so it includes the
		// time spent in the queue.
		long startTime = System.currentTimeMillis();
		PBase.Fragment fragment = baseApi.getFragment(list.size());
		// 每包最多150条
		for (int index = 0; packIndex.intValue() <= fragment.getTotalFragNum(); packIndex.getAndIncrement()) {
			// With `totalDataNum` 320 and `totalFragNum` 3, the loop produces packs over the index
			// ranges 0..149, 150..299 and 300..319; the last pack is clipped because 300+150 >
			// 320.
			int end = index + 150 > fragment.getTotalDataNum() ? fragment.getTotalDataNum() - 1 : index + 150 - 1;
			List<BasketAlgoItem> fragOrderList = list.subList(index, end + 1);
			// Each pack runs on the executor; a failure is only stored in `exception` and rethrown
			// by the polling loop below.
			exe.execute(() -> {
				try {
					fragmentSubmit(fragOrderList, fragment);
				} catch (MException e) {
					exception = e;
				}
			});
			index += 150;
		}
		// Polls without sleeping; the all-confirmed check comes before the error check, and an
		// instruction is only submitted when some pack returned a non-empty id.
		while (true) {
			if (cfmPacks.intValue() >= fragment.getTotalFragNum()) {
				if (!StringUtils.isEmpty(instructionId)) {
					insApi.submitInstruction(instructionId, "");
				}
				setAlgoParam(null);
				return instructionId;
			} else if (exception != null)
				throw exception;
			if ((System.currentTimeMillis() - startTime) > maxWaitTime) {
				throw new MException(-1, "超时");
			}
		}
	}

	/**
	 * Caches the product id per external account id; the account cache is consulted only when no
	 * non-empty id is stored yet.
	 */
	private void setProduct() throws MException {
		CcsFundAccount acc = capitalModel.getSelectedFund();
		if (StringUtils.isEmpty(extAccProductMap.get(acc.getExtAccntId()))) {
			Account accnt = accountService.getAccountFromCache(acc.getParentId());
			String productId = accnt.getProductId();
			extAccProductMap.put(acc.getExtAccntId(), productId);
		}
		setProductId(extAccProductMap.get(acc.getExtAccntId()));
	}

	/**
	 * Takes the flow and step attribute ids from the first step whose id is 1; with no steps or no
	 * such step, the previously set ids stay in place.
	 */
	private void setWorkflow() {
		Portfolio portf = capitalModel.getSelectedPortf();
		List<AccntStepAttribute> stepList = instrAccModel.getWorkflow(portf.getId()).getSteps();
		if (stepList != null && !stepList.isEmpty()) {
			for (AccntStepAttribute step : stepList) {
				if (1 == step.getStepId()) {
					setFlowAttriId(step.getFlowAttriId());
					setStepAttrId(step.getStepAttriId());
					return;
				}
			}
		}
	}

	/**
	 * Runs on an executor thread and builds one instruction from this pack; `cfmPacks` is
	 * incremented only after `newInstruction` returns without throwing.
	 */
	private void fragmentSubmit(List<BasketAlgoItem> list, PBase.Fragment fragment) throws MException {
		PInstruction.Instruction.Builder insb = PInstruction.Instruction.newBuilder();
		insb.setName(getBasketName());
		insb.setPortfolioId(capitalModel.getSelectedPortf().getId());
		insb.setProductId(getProductId());
		insb.setStepAttrId(getStepAttrId());
		insb.setFlowAttrId(getFlowAttriId());
		insb.setType(17);

		// 设置详情(特定指令实现)
		Any any;
		double packAmount;
		// `buildAny` rewrites the shared `amount`, so building and reading it under the same lock
		// keeps each pack's total from mixing with another pack's.
		synchronized (this) {
			any = buildAny(list);
			packAmount = this.amount;
		}
		insb.setDetails(any);
		insb.setEstimatedOrderAmount(packAmount);
		if (StringUtils.isEmpty("")) {
			insb.setExpireDate(DateTimeUtils.getDate());
		}
		// 1 建立指令
		int actionId = getActionId();
		// Every pack overwrites instructionId, so the value left behind comes from whichever
		// thread finished last.
		this.instructionId = insApi.newInstruction(insb.build(), fragment, uuid, actionId);
		// 已确认包数加一
		cfmPacks.getAndIncrement();
	}

	/**
	 * Callers must hold the lock on this object, as `fragmentSubmit` does, because building
	 * overwrites `amount`.
	 */
	public Any buildAny(List<BasketAlgoItem> fragOrderList) {
		return buildBasketOrderAdvice(fragOrderList);
	}

	/** 建立Any */
	private Any buildBasketOrderAdvice(List<BasketAlgoItem> fragOrderList) {
		PInstruction.AdjustPosAlgoOrderAdvice.Builder advice = PInstruction.AdjustPosAlgoOrderAdvice.newBuilder();
		// The raw adjustment type must be a numeric string, otherwise `Integer.parseInt` throws
		// `NumberFormatException`.
		advice.setAdjMethodValue(Integer.parseInt(getAdjType().getRaw()));
		advice.setStrategyTypeValue(Integer.parseInt(getAdjWay().getRaw()));
		// The strategy value comes from the count, money or percentage getter for raw adjustment
		// way "1", "2" or "7"; any other way leaves it unset.
		if ("1".equals(getAdjWay().getRaw())) {
			advice.setStrategyValue(getCountBsk());
		} else if ("2".equals(getAdjWay().getRaw())) {
			advice.setStrategyValue(getMoneyStg());
		} else if ("7".equals(getAdjWay().getRaw())) {
			advice.setStrategyValue(getPctStg());
		}
		advice.setAdjScaleValue(1);

		// 账户
		CcsSubFundAccount subFund = (CcsSubFundAccount) capitalModel.getSelectedFund();
		advice.setInvestorId(subFund.getSubAccntId());
		// 证券账户
		CcsSubSecAccount subSecXshg = (CcsSubSecAccount) capitalModel.getSelectedSec("XSHG");
		CcsSubSecAccount subSecXshe = (CcsSubSecAccount) capitalModel.getSelectedSec("XSHE");
		// A market without a selected security account is sent as an empty id.
		advice.setShgSecAccntId(subSecXshg == null ? "" : subSecXshg.getSubSecAccntId());
		advice.setSheSecAccntId(subSecXshe == null ? "" : subSecXshe.getSubSecAccntId());
		advice.setBasketId(basket == null ? "" : basket.getId());
		advice.setBasketName(basket == null ? "" : basket.getName());
		// 参数
		PAlgorithmTrade.AdjustPosParam.Builder param = PAlgorithmTrade.AdjustPosParam.newBuilder();
		// `algoParam` must be set; `submit` clears it after success, so it has to be set again
		// before the next submit.
		param.setStartHour(algoParam.getStartHour());
		param.setStartMinute(algoParam.getStartMinute());
		param.setEndHour(algoParam.getEndHour());
		param.setEndMinute(algoParam.getEndMinute());
		param.setTimeSliceCount(algoParam.getSlice());
		param.setOrderDepth(algoParam.getDepth());
		param.setSweepRatio(algoParam.getPercentDepth());
		param.setWithdrawInterval(algoParam.getDelay());
		advice.setAlgorithmParam(Any.pack(param.build()));

		advice.setMoneyControl(controlMoney); // 是否控制资金
		if (controlMoney) {
			advice.setMoneyControlValue(money);// 控制资金额度
		}
		advice.setImpactControl(controlImpact);// 是否市场冲击控制
		if (controlImpact) {
			advice.setImpactControlValue(percent);// 市场冲击百分比
		}
		// 组合调仓传回估计金额
		this.amount = 0;
		for (BasketAlgoItem item : fragOrderList) {
			PInstruction.AdjustPosSecInst.Builder inst = PInstruction.AdjustPosSecInst.newBuilder();
			inst.setExtAccntId(item.getExtAccntId());
			inst.setExtSecAccntId(item.getExtSecAccntId());
			inst.setSubAccntId(item.getSubAccntId());
			inst.setSubSecAccntId(item.getSubSecAccntId());
			// Parent ids come from the selected fund, not from the item.
			inst.setParentId(subFund.getParentId());
			inst.setSubParentId(subFund.getParentSubAccntId());
			inst.setSecurityType(item.getType());
			inst.setSecurityId(item.getCode());
			inst.setSymbol(item.getName());
			inst.setMarket(item.getMarket().getRaw());
			inst.setDestPos(item.getDestPos());
			inst.setRelativeWeight(item.getDestWeight());
			inst.setAjustRatio(item.getStgPct());
			inst.setBuyOrderQty(item.getOrderQtyBuy());
			inst.setSellOrderQty(item.getOrderQtySell());
			inst.setBuyAmount(item.getBuyMoney());
			inst.setSellAmount(item.getSellMoney());
			inst.setAvgQtyPerDay(item.getDailyAvgQty());
			inst.setRemark(item.getRemark());
			inst.setEstimatedOrderAmount(item.getAmt());
			inst.setTargetMktValue(item.getTargetMktValue());
			this.amount += item.getAmt();
			advice.addAdjustPosSecInst(inst);
		}
		return Any.pack(advice.build());
	}

	/**
	 * Passes the instruction through the workflow approve step and then clears the algorithm
	 * parameters.
	 */
	public void approve(Instruction instruction) throws MException {
		insModel.approve(instruction, MxDict.WORKFLOW_APPROVE, "");
		setAlgoParam(null);
	}

	/**
	 * Updates the instruction when `checkAlgoParam` passes, runs the workflow execute step, then
	 * sends the order through the parent `submit` and returns its algo order id.
	 */
	public String execute(Instruction instruction) throws MException {
		if (checkAlgoParam()) {
			this.updateInst(instruction);
		}
		// 执行指令流程
		insModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, "");
		String id = super.submit();
		setAlgoParam(null);
		return id;
	}

	/**
	 * Checks running status by the sub account id when the fund is a `CcsSubFundAccount`,
	 * otherwise by the invest id.
	 */
	public boolean isRunningStatusInst() {
		CcsFundAccount fund = getCapitalModel().getSelectedFund();
		String capitalId = fund.getInvestId();
		if (fund instanceof CcsSubFundAccount) {
			capitalId = CcsSubFundAccount.class.cast(fund).getSubAccntId();
		}
		return insModel.isRunningStatus(capitalId);
	}

}
