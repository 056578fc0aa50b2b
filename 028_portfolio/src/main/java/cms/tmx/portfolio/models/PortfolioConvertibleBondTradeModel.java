/*
 * Adapts the portfolio trade model to the convertible-bond panels, where a buy becomes a
 * subscription of side 200 and every path starts from getEntrustList. submitOrder sends those
 * entrusts and stamps them with a loaded instruction's id and resource. submitInstruction groups
 * the same entrusts by portfolio into OrderAdvices through getOrderAdvices and submits each one.
 * submitApprove and execute pass an instruction to InstructionModel's workflow. The limit-type
 * property starts at specified ("2"), and setInstruction replaces it from the loaded advice; the
 * isUpLimit and isSpecify family reads it. create must run first, since it sets the instruct type
 * that the tree and the advices carry.
 */
package cms.tmx.portfolio.models;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.entity.trade.instruction.Resource;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.ResourceModel;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.message.MessagePromptMng;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 可转债投资组合交易的模型: the portfolio trade model with the instruction workflow of the
 * convertible-bond panels. create(type) names the panel: "0" trade, "1" instruct, "2" advise,
 * "3" approve, "4" execute. Instructions go out through OrderAdvice (the instruction API), approval
 * and execution through the workflow of InstructionModel, and orders through the entrusts of the
 * parent model, tied to the loaded instruction's resource.
 */
@Creatable
public class PortfolioConvertibleBondTradeModel extends PortfolioTradeModel {

	private static final Logger logger = LogManager.getLogger(PortfolioConvertibleBondTradeModel.class);

	/** the workflow step that a new instruction starts at */
	public static final int FIRST_STEP_ID = 1;
	/** 申购 */
	public static final int SIDE_SUBSCRIBE = 200;

	/**
	 * getAccDisModel returns this injected model, so the parent's tree and entrust building use it
	 * too.
	 */
	@Inject
	private InstrPortfoDistributionModel instrDistModel;
	@Inject
	private InstructionModel instructionModel;
	@Inject
	private InstructionAccountModel instrAccModel;
	@Inject
	private ResourceModel resModel;
	@Inject
	private MessagePromptMng mpMng;

	/** 限价类型: 1 上限价, 2 指定价, 3 不限价, 4 下限价 */
	private ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<>();
	/**
	 * Starts as a new Instruction rather than null. submitOrder treats an instruction without an
	 * id like none, so this default sends plain orders.
	 */
	private ObjectProperty<Instruction> instruction = new SimpleObjectProperty<>(new Instruction());
	/**
	 * Zero until set; setMktPrice takes it as the price for STAR securities, and createAdvice
	 * copies it for market prices.
	 */
	private double priceProtected;
	/**
	 * Stays null until setPreModel is called, and while it is null setBidAskPrice does nothing.
	 */
	private UserPrePortfolioCtrl preModel;

	/** A subscription is made at the bond's fixed price, so an instruction specifies it. */
	@PostConstruct
	public void initLimited() {
		// Runs after injection, so every new model, on any panel, starts with the specified limit
		// type.
		setPriceTypeLimitedStg(MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED, "2"));
	}

	/** The panel's instruct type selects the portfolios the tree offers ("0": all). */
	public void create(String instructType) {
		// The type is set before rebuild so the rebuilt tree uses it. A failed rebuild is only
		// logged, which leaves the tree as it was.
		getAccDisModel().setInstructType(instructType);
		try {
			getAccDisModel().rebuild();
		} catch (MException e) {
			logger.error(e.getMessage());
		}
	}

	@Override
	public InstrPortfoDistributionModel getAccDisModel() {
		return instrDistModel;
	}

	public void setPreModel(UserPrePortfolioCtrl preModel) {
		this.preModel = preModel;
	}

	/** 可转债申购: a buy subscribes (side 200, as the instruction list expects of these panels). */
	@Override
	public List<CcsSingleEntrust> getEntrustList() throws MException {
		List<CcsSingleEntrust> list = super.getEntrustList();
		if (isBuy()) {
			// The entrusts are changed in place, and only for buys; a sell keeps the parent's
			// side.
			list.forEach(en -> en.setSide(SIDE_SUBSCRIBE));
		}
		return list;
	}

	/** The confirm dialog's list: the same entrusts that submitOrder sends. */
	public List<CcsSingleEntrust> getEntrustList(boolean confirm) throws MException {
		return getEntrustList();
	}

	/**
	 * 下委托单. While an instruction is loaded each order carries its id and resource; without a
	 * resource the order counts as failed and is not sent.
	 */
	public synchronized String submitOrder() throws MException {
		Instruction ins = getInstruction();
		// Without an instruction id the parent's plain submit sends the orders, with no
		// instruction or resource attached.
		if (ins == null || StringUtils.isEmpty(ins.getId())) {
			return submit();
		}
		Result result = new Result();
		// The resource is looked up once for all entrusts. If it is null, each entrust fails
		// without being sent: two entrusts give success 0 and failed 2.
		Resource resource = resModel.getResource(ins);
		for (CcsSingleEntrust en : getEntrustList()) {
			try {
				if (resource == null) {
					throw new MException(1, "指令资源不存在");
				}
				en.setInstructionId(ins.getId());
				en.setResourceId(resource.getId());
				// Each order's capacity is the advice's total quantity, not its own share of it.
				en.setOrdQuantityCapacity(ins.getOrderAdvice().getOrderQty());
				en.submit();
				result.success++;
			} catch (MException e) {
				// A failure is counted and the loop goes on, so the other entrusts are still sent.
				result.failed++;
			}
		}
		return result.getDesc();
	}

	/** 提交指令: one instruction per portfolio; each result is prompted, a failure does not stop the rest. */
	public synchronized String submitInstruction() throws MException {
		Result result = new Result();
		// Each advice is submitted on its own: three portfolios mean three submissions and three
		// prompts.
		for (OrderAdvice ad : getOrderAdvices()) {
			try {
				InstructionSubmitResult submitted = ad.submit();
				result.success++;
				mpMng.regularInst(ad, getAccDisModel().getInstructType(), submitted.getInstructionId(),
						submitted.getReason());
			} catch (MException e) {
				result.failed++;
				// The failure is prompted with its exception and an empty reason, and the next
				// advice is still tried.
				mpMng.regularInst(ad, getAccDisModel().getInstructType(), e, "");
			}
		}
		return result.getDesc("指令");
	}

	/** 审批通过 of the loaded instruction, with its postil. */
	public String submitApprove(Instruction instruction) throws MException {
		Result result = new Result();
		try {
			// A failed approval is logged and counted rather than thrown, so the caller reads it
			// from the returned text.
			instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE, instruction.getPostil());
			result.success++;
		} catch (MException e) {
			logger.error("指令审批失败 " + e.getMessage());
			result.failed++;
		}
		return result.getDesc("审批");
	}

	/** Moves the instruction to its execute step, unless its workflow is done already. */
	public void execute(Instruction instruction) throws MException {
		instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
	}

	/**
	 * The advices of the selected accounts: the entrusts that an order would send, grouped by
	 * portfolio, each at the first step of its portfolio's workflow.
	 */
	public List<OrderAdvice> getOrderAdvices() throws MException {
		// LinkedHashMap keeps each portfolio in the order of its first entrust, so the advices
		// come out in the entrusts' order.
		Map<String, OrderAdvice> advices = new LinkedHashMap<>();
		for (CcsSingleEntrust en : getEntrustList()) {
			OrderAdvice ad = advices.get(en.getPortfolioId());
			if (ad == null) {
				// The first entrust of a portfolio sets the shared fields (side, price, security,
				// workflow step). Later entrusts of the same portfolio only add their account and
				// quantity.
				ad = createAdvice(en);
				advices.put(en.getPortfolioId(), ad);
			}
			// The cast requires every entrust's fund account to be a CcsSubFundAccount.
			CcsSubFundAccount fundAcc = (CcsSubFundAccount) en.getFundAccount();
			AccntSecInfo info = new AccntSecInfo();
			info.setAccntId(fundAcc.getSubAccntId());
			info.setInvestorId(fundAcc.getInvestId());
			info.setParentId(fundAcc.getParentId());
			info.setSubParentId(fundAcc.getParentSubAccntId());
			info.setSecAccntId(en.getSubSecAccntId());
			info.setMarket(en.getMarket());
			info.setOrderQty(en.getQuantity());
			ad.getAccSecInfoList().add(info);
			ad.setOrderQty(ad.getOrderQty() + en.getQuantity());
			// 委托金额: on XSHG the quantity is in 手 of ten bonds
			ad.setAmount(ad.getOrderQty() * ad.getPrice() * ("XSHG".equals(ad.getMarket()) ? 10 : 1));
		}
		return new ArrayList<>(advices.values());
	}

	private OrderAdvice createAdvice(CcsSingleEntrust en) {
		OrderAdvice ad = of.create(OrderAdvice.class);
		ad.setInstructionType(3);
		ad.setInstructionPanelType(getAccDisModel().getInstructType());
		ad.setStar(isStar());
		ad.setSide(en.getSide());
		ad.setOrdType(en.getOrderType());
		ad.setPrice(en.getPrice());
		ad.setTif(en.getTif());
		ad.setMaxLevels(en.getMaxLevels());
		// In limit mode the advice carries the limit type parsed from its raw value ("2" becomes
		// 2). Otherwise it carries the price strategy's raw value and the protected price.
		if (isLimitPrice()) {
			ad.setPriceLimit(Integer.parseInt(getPriceTypeLimitedStg().getRaw()));
		} else {
			ad.setMarketPriceLimit(getPriceStg().getRaw());
			ad.setProtectedLimitPrice(getPriceProtected());
		}
		ad.setSec(en.getSec());
		ad.setSecName(en.getSecName());
		ad.setMarket(en.getMarket());
		ad.setSecType(en.getSecType());
		ad.setAppID(en.getAppID());
		ad.setPortfolioId(en.getPortfolioId());
		ad.setPortfolioName(en.getPortfolioName());
		ad.setAccntLevel(1);
		// Without a workflow or its steps the flow and step ids stay unset. Otherwise the first
		// step whose id is 1 supplies them.
		WorkFlowDescriptor workFlow = instrAccModel.getWorkflow(en.getPortfolioId());
		if (workFlow != null && workFlow.getSteps() != null) {
			for (AccntStepAttribute step : workFlow.getSteps()) {
				if (FIRST_STEP_ID == step.getStepId()) {
					ad.setFlowAttriId(step.getFlowAttriId());
					ad.setStepAttrId(step.getStepAttriId());
					break;
				}
			}
		}
		return ad;
	}

	public boolean isMktPrice() {
		// A market price is whatever is not a limit, after-hours or bid/ask price.
		return !isLimitPrice() && !isAfterHoursPrice() && !isBidAskPrice();
	}

	/** 盘后定价 ("99"): not among this panel's price types. */
	public boolean isAfterHoursPrice() {
		return getPriceStg() != null && getPriceStg().is("99");
	}

	public boolean isAfterHours() {
		return isAfterHoursPrice();
	}

	/** 对手价 ("0"): not among this panel's price types. */
	public boolean isBidAskPrice() {
		return getPriceStg() != null && getPriceStg().is("0");
	}

	public boolean isUnlimited() {
		return isLimited("3");
	}

	public boolean isSpecify() {
		return isLimited("2");
	}

	public boolean isUpLimit() {
		return isLimited("1");
	}

	public boolean isDownLimit() {
		return isLimited("4");
	}

	private boolean isLimited(String raw) {
		// In market mode all four limit checks are false, whatever the stored limit type is.
		return isLimitPrice() && getPriceTypeLimitedStg() != null && getPriceTypeLimitedStg().is(raw);
	}

	/** The user's preset quote for the side. */
	public void setBidAskPrice() {
		if (isBidAskPrice() && preModel != null) {
			setPrice(preModel.getDefPrice(isBuy()));
		}
	}

	/** A market order carries the side's price limit, or the protected price on the STAR market. */
	public void setMktPrice() {
		if (isMktPrice() && isValidRef()) {
			// On STAR the order takes the protected price. Otherwise a buy takes the up limit and
			// a sell the down limit.
			setPrice(isStar() ? getPriceProtected() : isBuy() ? getMI().getUpLimitPrice() : getMI().getDownLimitPrice());
		}
	}

	/** 科创板: Shanghai securities whose code starts with 688. */
	public boolean isStar() {
		// Needs a valid reference as well as the 688 prefix, so a code typed without a valid
		// reference never counts as STAR.
		return getValidRef() != null && getSecurity() != null && getSecurity().startsWith("688");
	}

	public double getPriceProtected() {
		return priceProtected;
	}

	public void setPriceProtected(double priceProtected) {
		this.priceProtected = priceProtected;
	}

	public ObjectProperty<MxNode> priceTypeLimitedStgProperty() {
		return priceTypeLimitedStg;
	}

	public MxNode getPriceTypeLimitedStg() {
		return priceTypeLimitedStg.get();
	}

	public void setPriceTypeLimitedStg(MxNode node) {
		priceTypeLimitedStg.set(node);
	}

	public ObjectProperty<Instruction> instructionProperty() {
		return instruction;
	}

	public Instruction getInstruction() {
		return instruction.get();
	}

	/** Loads an instruction; its advice's price limit becomes the panel's limit type. */
	public void setInstruction(Instruction instruction) {
		this.instruction.set(instruction);
		OrderAdvice advice = instruction == null ? null : instruction.getOrderAdvice();
		// A price limit of 0 means the advice names none, so the current type is kept. An advice
		// with limit 1 makes the type "1", and isUpLimit turns true.
		if (advice != null && advice.getPriceLimit() != 0) {
			setPriceTypeLimitedStg(MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED, Integer.toString(advice.getPriceLimit())));
		}
	}

	public InstructionModel getInstructionModel() {
		return instructionModel;
	}
}
