/*
 * Backs the block-trade panels by holding one market item and forwarding user actions to the
 * trade, instruction and workflow services. The market item's reference security supplies the code
 * for every position lookup. submit stamps the operator onto the param's trade capture report and
 * sends it. submitAdvice fills workflow step ids, product id and an estimated amount, then creates
 * and submits an instruction with the current postil. init must run before any position query.
 */
package cms.tmx.block.models;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IBlockTradeApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.BlockTradeParam;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.TradeCaptureReportAdvice;
import cms.tmx.manage.IAccountService;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;

import cmx.tmx.data.IMarketDataMng;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class BlockTradeModel {

	@Inject
	private IMarketDataMng mktMng;

	@Inject
	private IBlockTradeApi blockApi;

	/**
	 * Created in init. doChange passes it to the market-data manager's dye, and its reference item
	 * gives the security code for the position getters.
	 */
	protected MarketItem mktItem;
	@Inject
	protected CcsPositionModel posModel;

	@Inject
	private InstructionModel instructionModel;

	@Inject
	protected InstructionAccountModel instrAccModel;

	@Inject
	protected IAccountService accountService;

	@Inject
	private IBaseApi baseApi;

	@Inject
	private IInstructionApi<?> insApi;

	/**
	 * Annotation text sent with each submitted instruction. It starts empty, so submitInstruction
	 * gets a string even if setPostil was never called.
	 */
	private String postil = "";

	/**
	 * Runs after injection, so mktMng and posModel are already set. Calling the position getters
	 * before this fails with a NullPointerException on mktItem.
	 */
	@PostConstruct
	private void init() {
		mktItem = this.mktMng.createItem(10);
		this.posModel.initQuery();
	}

	public void submit(BlockTradeParam param) throws MException {
		PPostTrade.TradeCaptureReport.Builder reqBuilder = param.getTradeCaptureReportBuilder();
		reqBuilder.setOpUser(baseApi.getOpUser());
		blockApi.submitOrder(reqBuilder.build());
	}

	public void submitAdvice(BlockTradeParam param) throws MException {
		// The workflow is looked up by the fund account's parent id. If no step has id 1, the flow
		// and step attribute ids on param keep their earlier values.
		List<AccntStepAttribute> stepList = this.instrAccModel.getWorkflow(param.getFundAccount().getParentId())
				.getSteps();
		if ((null != stepList) && !stepList.isEmpty()) {
			// 取第一阶段的流程属性和阶段属性
			for (AccntStepAttribute step : stepList) {
				if (1 == step.getStepId()) {
					param.setFlowAttriId(step.getFlowAttriId());
					param.setStepAttrId(step.getStepAttriId());
					break;
				}
			}
		}
		TradeCaptureReportAdvice advice = param.getAdvice();
		// 设置productId
		advice.setProductId(accountService.getAccountFromCache(param.getFundAccount().getParentId()).getProductId());
		advice.setAmount(this.getMoney(advice));
		InstructionSubmitResult result = new InstructionSubmitResult();

		PInstruction.Instruction.Builder insb = advice.getInstBuilder();
		// The amount is copied onto the builder before build, so the message passed to
		// newInstruction carries it.
		insb.setEstimatedOrderAmount(advice.getAmount());
		// newInstruction returns the id that submitInstruction needs, so these two calls must stay
		// in this order.
		final String instructionId = insApi.newInstruction(insb.build(), param.getActionId());

		String reason = insApi.submitInstruction(instructionId, getPostil());
		result.setInstructionId(instructionId);
		result.setReason(reason);
	}

	private static int PAR_VALUE = 100;

	private int getParValue(TradeCaptureReportAdvice item) {
		// Par value is 1000 on XSHG and 100 elsewhere.
		return item.getMarket().equals(new String("XSHG")) ? 10 * PAR_VALUE : PAR_VALUE;
	}

	/**
	 * For side codes 70 and 71 the amount is quantity times par value, e.g. 500 on XSHG gives
	 * 500000. Otherwise it is quantity times price, multiplied by 10 for XSHG bonds: 200 at 101.5
	 * gives 203000 there and 20300 elsewhere.
	 */
	private double getMoney(TradeCaptureReportAdvice item) {
		switch (item.getSide()) {
			case 70:
			case 71:
				return item.getOrderQty() * this.getParValue(item);
			default:
				return (new String("XSHG").equals(item.getMarket()) && new String("BOND").equals(item.getSecType()))
						? item.getOrderQty() * item.getPrice() * 10
						: item.getOrderQty() * item.getPrice();

		}
	}

	/**
	 * Returns the accounts active for this panel type, or an empty set when the instruction
	 * account model has no map for it.
	 */
	public Set<CcsFundAccount> getActiveAccMap(String instructionPanelType) {
		if (null != this.instrAccModel.getActiveAccMap(instructionPanelType)) {
			return this.instrAccModel.getActiveAccMap(instructionPanelType).keySet();
		}
		return new HashSet<>();
	}

	public RefItem getValidRef() {
		RefItem item = mktItem.getRefItem();
		// Returns null when there is no reference item or its type is empty, so callers treat both
		// as no security chosen.
		return (null != item && !item.getType().isEmpty()) ? item : null;
	}

	public long getCanSell(SecAccount account) {
		// The double quantity is truncated toward zero, e.g. 1234.9 becomes 1234.
		long canSell = new Double(this.posModel.getCanSell(account, mktItem.getRefItem().getCode())).longValue();
		return canSell;
	}

	public long getReduceQty(SecAccount account) {
		CcsPosition position = this.posModel.getPosition(account, mktItem.getRefItem().getCode());
		if (null == position) {
			return 0L;
		}
		return new Double(position.getReduceQty()).longValue();
	}

	public long getLimitedReduceQty(SecAccount account) {
		CcsPosition position = this.posModel.getPosition(account, mktItem.getRefItem().getCode());
		if (null == position) {
			return 0L;
		}
		return new Double(position.getLimitedReduceQty()).longValue();
	}

	public void doChange() {
		mktMng.dye(mktItem);
	}

	public MarketItem getMktItem() {
		return mktItem;
	}

	public void approve(Instruction instruction) throws MException {
		instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE, instruction.getPostil());
	}

	public void execute(Instruction instruction) throws MException {
		instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
	}

	public void refreshResource(Instruction instruction) throws MException {
		instructionModel.refreshResource(instruction);
	}

	public String getPostil() {
		return postil;
	}

	public void setPostil(String postil) {
		this.postil = postil;
	}

}
