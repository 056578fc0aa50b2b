/*
 * Drives algorithmic orders for an instruction panel on top of a shared base model, whose tree
 * holds rows for portfolios, fund accounts and securities accounts. initAlgo must run after
 * baseModel is assigned. It ties the algorithm total, the market price and the normal/algorithm
 * switch to the distribution tree. From the selected tree rows the class builds per-portfolio
 * algorithm instructions (getOrderAdvice, sent by submitInstruction), direct per-account algorithm
 * orders (submitOrder) or limit entrusts (getEntrustList). The price recorded by getEntrustList is
 * what getOrderAdvice later uses as the instruction price.
 */
package cms.tmx.instructions.models.portfolio;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.algorithm.models.AlgoTradeModel;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.RespResult;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.views.portfolio.AlgoQueryPart;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.message.MessagePromptMng;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionPortfHkAlgoModel {
	private static final Logger logger = LogManager.getLogger(InstructionPortfHkAlgoModel.class);
	/**
	 * Public and not injected, so it must be assigned before initAlgo or any other method is used.
	 */
	public InstructionPortfHkBaseModel baseModel;
	@Inject
	private AlgoModel param;
	private LongProperty countAlgo = new SimpleLongProperty();
	/**
	 * Written only by getEntrustList and zero until then. getOrderAdvice uses it for price and
	 * amount.
	 */
	private double price;

	@Inject
	private MObjFactory of;
	@Inject
	private InstructionModel instructionModel;
	@Inject
	private MessagePromptMng mpMng;

	@Inject
	private AlgoTradeModel tradeModel;
	@Inject
	private MEventService es;
	/**
	 * Face value per unit for reverse-repo amounts, multiplied by 10 on XSHG.
	 */
	private static int PAR_VALUE = 100;

	public void initAlgo() {
		// Any change to the algorithm total is pushed into the root row and redistributed.
		countAlgo.addListener(ob -> onCountAlgoChange());
		// 跟随行情
		baseModel.getMI().nowPriceProperty().addListener((ChangeListener<? super Number>) (ob, old, now) -> Platform.runLater(() -> {
			if (!baseModel.isNormal()) {
				baseModel.getAccDisModel().setPrice(baseModel.getMI().getNowPrice());
				// With a zero price, capacities are cleared instead of being recomputed.
				if (baseModel.getMI().getNowPrice() == 0) {
					baseModel.getAccDisModel().clearCanBuy(baseModel.getAccDisModel().getRoot());
				} else {
					baseModel.filterAcc();

				}
			}
		}));
		// 切换到算法单，设置数量
		baseModel.normal.addListener(ob -> onNormalChange());

	}

	private void onNormalChange() {
		// Normal mode restores the base model's own price and count. Algorithm mode uses the
		// market price and the algorithm total. Either way the counts are redistributed
		// afterwards.
		if (baseModel.isNormal()) {
			baseModel.getAccDisModel().setPrice(baseModel.getPrice());
			baseModel.getAccDisModel().getRoot().getValue().setCount(baseModel.getCount());
		} else {
			baseModel.getAccDisModel().setPrice(baseModel.getMI().getNowPrice());
			baseModel.getAccDisModel().getRoot().getValue().setCount(getCountAlgo());
		}
		baseModel.calCountDistribution();
	}

	private void onCountAlgoChange() {
		if (!baseModel.isNormal()) {
			baseModel.getAccDisModel().getRoot().getValue().setCount(getCountAlgo());
			// 如果数量为0，清除所有的数量。
			if (getCountAlgo() == 0) {
				baseModel.getAccDisModel().clearCount(baseModel.getAccDisModel().getRoot());
				return;
			} else {
				baseModel.calCountDistribution();
				// 如果不是按委托步骤且为比例分仓
				if (!baseModel.getAccDisModel().isActive() && baseModel.getAccDisModel().getInstructType().equals("4")) {
					baseModel.getAccDisModel().getAllocateModel().allocateCount();// 分仓
				}
			}
		}
	}

	/**
	 * Sends one instruction per selected portfolio. A failure is counted and reported to the
	 * prompt manager but does not stop the remaining instructions.
	 */
	public synchronized RespResult submitInstruction() throws MException {
		RespResult result = new RespResult();
		for (AlgoParam ad : getOrderAdvice()) {
			try {
				InstructionSubmitResult submitResult = ad.submit();
				result.incrementSuccessed();
				mpMng.algoInst(ad, baseModel.getAccDisModel().getInstructType(), submitResult.getInstructionId(), submitResult.getReason());
			} catch (MException e) {
				result.incrementFailed(e.getMessage());
				mpMng.algoInst(ad, baseModel.getAccDisModel().getInstructType(), e, "");
			}
		}
		return result;
	}

	/**
	 * Approval failures are caught and counted, whereas in execute an MException propagates to the
	 * caller.
	 */
	public RespResult submitApprove(Instruction instruction) throws MException {
		RespResult result = new RespResult();
		try {
			instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE, instruction.getPostil());
			result.incrementSuccessed();
		} catch (MException e) {
			result.incrementFailed(e.getMessage());
		}
		return result;
	}

	public RespResult execute(Instruction instruction) throws MException {
		RespResult result = new RespResult();
		instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
		result.incrementSuccessed();
		return result;
	}

	/**
	 * Works in two passes: it first builds one AlgoParam per non-zero securities row under the
	 * selected accounts, then submits them. A non-sub account throws before anything is sent.
	 */
	public synchronized RespResult submitOrder(String instructionId, String resourceId) throws MException {
		ObservableList<AlgoParam> list = FxUtils.newList();
		for (TreeItem<PortfolioAccountDistribution> portItem : baseModel.getSelectedItems(baseModel.getAccDisModel().getRoot())) {
			for (TreeItem<PortfolioAccountDistribution> fundItem : baseModel.getSelectedItems(portItem)) {
				for (TreeItem<PortfolioAccountDistribution> secItem : baseModel.getNoZeroItems(fundItem)) {
					AlgoParam param = of.create(AlgoParam.class);
					param.update(this.param);

					// 构建拆单
					Portfolio protfolio = portItem.getValue().getPortfolio();
					CcsFundAccount fundAcc = fundItem.getValue().getAcc();
					SecAccount secAcc = secItem.getValue().getSecAcc();
					if (fundAcc instanceof CcsSubFundAccount && secAcc instanceof CcsSubSecAccount) {
						CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(fundAcc);
						CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast(secAcc);
						param.setPortfolio(protfolio.getId());
						param.setPortfolioName(protfolio.getName());
						param.setFundAccId(fundAcc.getExtAccntId());
						param.setSecAccId(secAcc.getExtSecAccntId());
						param.setSubFundId(subFundAcc.getSubAccntId());
						param.setSubSecId(subSecAcc.getSubSecAccntId());
						param.setCount((int) secItem.getValue().getCount());
						param.setReference(instructionId);
						param.setResourceId(resourceId);
						list.add(param);
					} else {
						throw new MException(1, "账号错误");
					}
				}
			}
		}
		RespResult result = new RespResult();
		// Each failed order is logged and counted, and the loop continues.
		for (AlgoParam param : list) {
			try {
				int type = param.getAlgorithm().getType();
				// MISE 类算法走单独的提交接口
				switch (type) {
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
		// The query part is notified once after the loop, whether or not any order failed.
		es.sendEvent(AlgoQueryPart.class.getName(), null);
		return result;
	}

	/**
	 * Builds one limit entrust per non-zero securities row under each selected fund account,
	 * priced at the current market price.
	 */
	public List<CcsSingleEntrust> getEntrustList() throws MException {
		List<CcsSingleEntrust> enList = new LinkedList<>();
		for (TreeItem<PortfolioAccountDistribution> portItem : baseModel.getSelectedItems(baseModel.getAccDisModel().getRoot())) {
			for (TreeItem<PortfolioAccountDistribution> fundItem : baseModel.getSelectedItems(portItem)) {
				for (TreeItem<PortfolioAccountDistribution> secItem : baseModel.getNoZeroItems(fundItem)) {
					Portfolio protfolio = portItem.getValue().getPortfolio();
					CcsFundAccount fundAcc = fundItem.getValue().getAcc();
					SecAccount secAcc = secItem.getValue().getSecAcc();
					String fundAccId = fundAcc.getExtAccntId();
					String secAccId = secAcc.getExtSecAccntId();
					CcsSingleEntrust en = baseModel.createEntrust(fundAccId, secAccId);
					if (baseModel.isReverseRepo()) {
						// The direction comes from the template parameters, not from the row.
						en.setSide(param.isBuy() ? 71 : 70); // 逆回购方向特殊
					} else {
						en.setSide(param.isBuy() ? 49 : 50);
					}
					en.setFundAccount(fundAcc);
					en.setSecAccount(secAcc);
					en.setInvestorId(fundAcc.getInvestId());
					en.setInvestorSecId(secAcc.getInverstorSecId());
					en.setQuantity(secItem.getValue().getCount());
					en.setSec(param.getCode());
					en.setSecName(param.getName());
					en.setMarket(param.getMarket());
					en.setSecType(param.getType());
					en.setPrice(baseModel.getMI().getNowPrice());
					// 记录当前价，供算法单计算金额
					price = en.getPrice();
					en.setCanSell(secItem.getValue().getCanSell());
					en.setOrderType(50); // 限价
					en.setAppID(baseModel.isReverseRepo() ? "110" : "010"); // 逆回购使用110标记
					// The check happens after the entrust is filled, so a wrong account type
					// aborts the whole list with an exception.
					if (fundAcc instanceof CcsSubFundAccount && secAcc instanceof CcsSubSecAccount) {
						CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(fundAcc);
						CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast(secAcc);
						en.setPortfolioId(protfolio.getId());
						en.setPortfolioName(protfolio.getName());
						en.setSubAccntId(subFundAcc.getSubAccntId());
						en.setSubSecAccntId(subSecAcc.getSubSecAccntId());
						enList.add(en);
					} else {
						throw new MException(1, "账号错误");
					}
				}
			}
		}
		return enList;
	}

	/*** 算法单创建 */
	public List<AlgoParam> getOrderAdvice() throws MException {
		// 获取投资组合数据
		List<AlgoParam> adviceList = new LinkedList<>();
		// Builds one algorithm instruction per selected portfolio, taking its flow and step
		// attribute ids from the workflow step whose id is 1.
		for (TreeItem<PortfolioAccountDistribution> portfo : baseModel.getSelectedItems(baseModel.getAccDisModel().getRoot())) {
			AlgoParam orderAdvice = of.create(AlgoParam.class);
			orderAdvice.update(param);
			orderAdvice.setPortfolio(portfo.getValue().getPortfolio().getId());
			orderAdvice.setPortfolioName(portfo.getValue().getPortfolio().getName());
			orderAdvice.setInstructionPanelType(baseModel.getAccDisModel().getInstructType());
			orderAdvice.setAccntLevel(1);
			List<AccntStepAttribute> stepList = baseModel.instrAccModel.getWorkflow(portfo.getValue().getPortfolio().getId()).getSteps();
			if (stepList != null && !stepList.isEmpty()) {
				for (AccntStepAttribute step : stepList) {
					// 初始状态
					if (1 == step.getStepId()) {
						orderAdvice.setFlowAttriId(step.getFlowAttriId());
						orderAdvice.setStepAttrId(step.getStepAttriId());
						break;
					}
				}
			}
			// 算法单
			orderAdvice.setInstructionType(9);
			// 获取资金和证券的账户
			List<AccntSecInfo> accntSecList = new ArrayList<>();
			// Sum of the securities-row counts for this portfolio, cast to int as the instruction
			// count.
			long orderQty = 0;
			for (TreeItem<PortfolioAccountDistribution> acc : baseModel.getSelectedItems(portfo)) {
				if (!(acc.getValue().getAcc() instanceof CcsSubFundAccount)) {
					throw new MException(1, "资金账号错误");
				}
				CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(acc.getValue().getAcc());
				// The first account that yields a non-empty mapped date fills it, and later
				// accounts leave it unchanged.
				if (StringUtils.isEmpty(orderAdvice.getInsExpiredDate())) {
					// 未设置过期日期时取账户对应的日期
					orderAdvice.setInsExpiredDate(baseModel.getInsExpiredMap().get(subFundAcc));
				}
				for (TreeItem<PortfolioAccountDistribution> secAcc : baseModel.getNoZeroItems(acc)) {
					if (!(secAcc.getValue().getSecAcc() instanceof CcsSubSecAccount)) {
						throw new MException(1, "证券账号错误");
					}
					AccntSecInfo accntSec = new AccntSecInfo();
					accntSec.setAccntId(subFundAcc.getSubAccntId());
					accntSec.setInvestorId(subFundAcc.getInvestId());

					accntSec.setParentId(subFundAcc.getParentId());
					accntSec.setSubParentId(subFundAcc.getParentSubAccntId());

					CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast(secAcc.getValue().getSecAcc());
					accntSec.setSecAccntId(subSecAcc.getSubSecAccntId());
					accntSec.setOrderQty(secAcc.getValue().getCount());
					orderQty += secAcc.getValue().getCount();
					accntSec.setMarket(subSecAcc.getExchange().getRaw());
					accntSecList.add(accntSec);
				}
			}
			// A portfolio with no non-zero rows produces no instruction.
			if (!accntSecList.isEmpty()) {
				orderAdvice.setAccSecInfoList(accntSecList);
				orderAdvice.setCount((int) orderQty);
				orderAdvice.setPrice(price);
				orderAdvice.setAmount(getMoney(orderAdvice));
				adviceList.add(orderAdvice);
			}
		}
		return adviceList;
	}

	private int getParValue(AlgoParam item) {
		// XSHG gives 1000 per unit and other markets give 100. For example, count 5 on XSHG is
		// worth 5000.
		return item.getMarket().equals("XSHG") ? 10 * PAR_VALUE : PAR_VALUE;
	}

	private double getMoney(AlgoParam item) {
		// Sides 70 and 71 use face value. Otherwise the amount is count times price, multiplied by
		// 10 for XSHG bonds: 100 units at 101.5 give 101500.
		switch (item.getSide()) {
		case 70:
		case 71:
			return (double) (item.getCount() * getParValue(item));
		default:
			if ("XSHG".equals(item.getMarket()) && "BOND".equals(item.getType())) {
				return item.getCount() * item.getPrice() * 10;
			} else {
				return item.getCount() * item.getPrice();
			}
		}
	}

	public void setParam(AlgoParam param) {
		// The reference item is copied from the base model's market info before the other values
		// are updated.
		this.param.getMI().setRefItem(baseModel.getMI().getRefItem());
		this.param.update(param);
	}

	public AlgoParam getParam() {
		return param;
	}

	public IntegerProperty minuteProperty() {
		return param.minuteProperty();
	}

	/** 总成交量 */
	public final LongProperty countAlgoProperty() {
		return countAlgo;
	}

	/** 总成交量 */
	public final long getCountAlgo() {
		return countAlgoProperty().get();
	}

	/** 总成交量 */
	public final void setCountAlgo(final long countAlgo) {
		countAlgoProperty().set(countAlgo);
	}
}
