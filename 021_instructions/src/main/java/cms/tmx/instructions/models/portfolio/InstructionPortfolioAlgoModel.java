/*
 * Builds and submits algorithmic trading requests for a portfolio tree held by baseModel, whose
 * levels are portfolio, fund account and security account items. initAlgo wires listeners so that
 * changes to the market price, the algo count or the normal/algo switch redistribute counts in the
 * account distribution model. submitInstruction submits one aggregated AlgoParam per portfolio,
 * built by getOrderAdvice, while submitOrder submits one AlgoParam per non-zero security account
 * leaf on the executor and waits for all of them. The injected param is the shared template copied
 * into every request, and priceAmount is written by getEntrustList and read by getOrderAdvice, so
 * getEntrustList must run first for the advice price to be current.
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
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

/**
 * 组合算法交易Model
 */
@Creatable
public class InstructionPortfolioAlgoModel {

	private static final Logger logger = LogManager.getLogger(InstructionPortfolioAlgoModel.class);
	/**
	 * Set from outside before initAlgo is called; every method here reads its tree, selection and
	 * market info through it.
	 */
	public InstructionPortfolioBaseModel baseModel;

	/**
	 * Template parameters: update(param) copies them into each new AlgoParam, and getEntrustList
	 * reads side, code, name, market and type directly from it.
	 */
	@Inject
	private AlgoModel param;
	@Inject
	protected ExecutorService exe;

	// 算法交易总数
	private LongProperty countAlgo = new SimpleLongProperty();
	/**
	 * Last price set by getEntrustList (the current price, or the close price when that is 0);
	 * getOrderAdvice stamps it on every advice, so it stays 0 until getEntrustList has processed
	 * at least one leaf.
	 */
	private double priceAmount;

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
	 * Base face value; getParValue returns 10 times this for XSHG (1000) and this value otherwise
	 * (100).
	 */
	private static int PAR_VALUE = 100; // 票面值

	/**
	 * Adds three listeners and removes none, so each further call registers them again and each
	 * change is then handled more than once.
	 */
	public void initAlgo() {
		countAlgo.addListener(ob -> onCountAlgoChange());

		// The price handler runs later on the FX thread and acts only in algo mode; a zero price
		// clears buy capacity across the tree and skips the balance or sellable filtering.
		baseModel.getMI().nowPriceProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> Platform.runLater(() -> {
			if (!baseModel.isNormal()) {
				baseModel.getAccDisModel().setPrice(baseModel.getMI().getNowPrice());
				if (baseModel.getMI().getNowPrice() == 0) {
					baseModel.getAccDisModel().clearCanBuy(baseModel.getAccDisModel().getRoot());
					return;
				}

				// 余额或可卖过滤
				baseModel.filterAcc();
			}
		}));

		// 是否正常委托改变
		baseModel.normal.addListener((InvalidationListener) ob -> onNormalChange());
	}

	/**
	 * 切换正常和算法交易
	 */
	private void onNormalChange() {
		// Normal mode takes the entered price and count, algo mode takes the live price and
		// countAlgo; either way the root count is reset before calCountDistribution spreads it
		// over the tree.
		if (baseModel.isNormal()) {
			// 切换正常委托的时候
			baseModel.getAccDisModel().setPrice(baseModel.getPrice());
			baseModel.getAccDisModel().getRoot().getValue().setCount(baseModel.getCount());
		} else {
			// 切换算法交易的时候
			baseModel.getAccDisModel().setPrice(baseModel.getMI().getNowPrice());
			baseModel.getAccDisModel().getRoot().getValue().setCount(getCountAlgo());
		}

		baseModel.calCountDistribution();
	}

	/**
	 * 算法交易变化的时候
	 */
	private void onCountAlgoChange() {
		/* 正常交易不参与 */
		if (baseModel.isNormal()) {
			return;
		}

		/* 重新设置根节点数量 */
		baseModel.getAccDisModel().getRoot().getValue().setCount(getCountAlgo());
		/* 算法数量为0，先清空 */
		if (getCountAlgo() == 0) {
			baseModel.getAccDisModel().clearCount(baseModel.getAccDisModel().getRoot());
			return;
		}

		/* 重新数量分配 */
		baseModel.calCountDistribution();

		/* 不是主动式、并且是算法，需要重新设置账户的最大或者最小值 */
		if (baseModel.getAccDisModel().isActive() == false && baseModel.getAccDisModel().getInstructType().equals("4")) {
			// Runs after calCountDistribution so the allocation model limits are applied on top of
			// the fresh distribution.
			baseModel.getAccDisModel().getAllocateModel().allocateCount();
		}

	}

	/**
	 * 提交算法交易指令
	 */
	public synchronized RespResult submitInstruction() throws MException {
		// Each advice is submitted in turn; a failed submission is counted and reported, and the
		// loop continues with the next one. An MException from getOrderAdvice propagates before
		// anything is submitted.
		RespResult result = new RespResult();
		for (AlgoParam ad : getOrderAdvice()) {
			try {
				InstructionSubmitResult submitResult = ad.submit();
				/* 调用消息弹框 */
				result.incrementSuccessed();
				mpMng.algoInst(ad, baseModel.getAccDisModel().getInstructType(), submitResult.getInstructionId(),submitResult.getReason());
			} catch (MException e) {
				/* 调用消息弹框 */
				result.incrementFailed(e.getMessage());
				mpMng.algoInst(ad, baseModel.getAccDisModel().getInstructType(), e, "");
			}
		}
		return result;
	}

	/**
	 * 提交审批
	 */
	public RespResult submitApprove(Instruction instruction) throws MException {
		RespResult result = new RespResult();
		try {
			// A failed approval is recorded in the result instead of being thrown.
			instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE, instruction.getPostil());
			result.incrementSuccessed();
		} catch (MException e) {
			result.incrementFailed(e.getMessage());
		}
		return result;
	}

	/**
	 * 提交执行
	 */
	public RespResult execute(Instruction instruction) throws MException {
		RespResult result = new RespResult();
		// Any exception from execute propagates, so a returned result always holds exactly one
		// success.
		instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
		result.incrementSuccessed();
		return result;
	}

	/**
	 * 提交委托
	 */
	public synchronized RespResult submitOrder(String instructionId, String resourceId) throws MException {
		// The full request list is built before any submission, so a leaf whose fund or security
		// account is not a sub account aborts the whole call with nothing sent.
		ObservableList<AlgoParam> list = FxUtils.newList();
		for (TreeItem<PortfolioAccountDistribution> portItem : baseModel.getSelectedItems(baseModel.getAccDisModel().getRoot())) {
			for (TreeItem<PortfolioAccountDistribution> fundItem : baseModel.getSelectedItems(portItem)) {
				for (TreeItem<PortfolioAccountDistribution> secItem : baseModel.getNoZeroItems(fundItem)) {
					AlgoParam param = of.create(AlgoParam.class);
					param.update(this.param);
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
						// The long count is narrowed to int, so a value above Integer.MAX_VALUE
						// would wrap.
						param.setCount((int) secItem.getValue().getCount());
						param.setReference(instructionId);
						param.setResourceId(resourceId);
						list.add(param);
					} else {
						throw new MException(1, "\u8d26\u53f7\u9519\u8bef");
					}
				}
			}
		}
		// The latch counts one per request and the semaphore lets at most 5 tasks submit at once;
		// with 12 leaves, 12 tasks start, 5 run submissions concurrently and await returns after
		// 12 countDowns.
		CountDownLatch latch = new CountDownLatch(list.size());
		Semaphore sema = new Semaphore(5);
		RespResult result = new RespResult();
		for (AlgoParam param : list) {
			exe.execute(() -> {
				try {
					sema.acquire();
					// Algorithm types 15, 16 and 19 to 23 go to submitMise; every other type goes
					// to submit.
					switch (param.getAlgorithm().getType()) {
					/* MISE 类算法 */
					case 15:
					case 16:
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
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
				} catch (Exception e) {
					logger.error(e, e);
					result.incrementFailed(e.getMessage());
				} finally {
					// Released and counted down in finally so that a failing task still frees its
					// permit and cannot leave latch.await blocked.
					sema.release();
					latch.countDown();
				}
			});
		}
		try {
			// Blocks the caller until every task has finished; if interrupted, the error is logged
			// and the method goes on to return whatever the result holds so far.
			latch.await();
		} catch (InterruptedException e) {
			logger.error(e, e);
		}
		// Sends an event addressed by AlgoQueryPart's class name, with no payload, once all tasks
		// are done.
		es.sendEvent(AlgoQueryPart.class.getName(), null);
		return result;
	}

	/**
	 * Builds one CcsSingleEntrust per non-zero leaf under the selected portfolios and fund
	 * accounts; the side code depends on the reverse repo flag and param.isBuy, and a leaf without
	 * sub accounts throws after the earlier entrusts were built.
	 */
	public List<CcsSingleEntrust> getEntrustList() throws MException {
		List<CcsSingleEntrust> enList = new LinkedList<>();
		for (TreeItem<PortfolioAccountDistribution> portItem : baseModel.getSelectedItems(baseModel.getAccDisModel().getRoot())) {
			/* 获取组合items下的节点 */
			for (TreeItem<PortfolioAccountDistribution> fundItem : baseModel.getSelectedItems(portItem)) {
				for (TreeItem<PortfolioAccountDistribution> secItem : baseModel.getNoZeroItems(fundItem)) {
					Portfolio protfolio = portItem.getValue().getPortfolio();
					CcsFundAccount fundAcc = fundItem.getValue().getAcc();
					SecAccount secAcc = secItem.getValue().getSecAcc();

					String fundAccId = fundAcc.getExtAccntId();
					String secAccId = secAcc.getExtSecAccntId();

					CcsSingleEntrust en = baseModel.createEntrust(fundAccId, secAccId);
					/* 买卖方向 */
					if (baseModel.isReverseRepo())
						en.setSide(//
								param.isBuy() /* 买 */ ? 71
										: 70
								);
					else
						en.setSide(//
								param.isBuy() /* 买 */ ? 49
										: 50
								);

					en.setFundAccount(fundAcc);
					en.setSecAccount(secAcc);

					en.setInvestorId(fundAcc.getInvestId());
					en.setInvestorSecId(secAcc.getInverstorSecId());
					en.setQuantity(secItem.getValue().getCount());
					en.setSec(param.getCode());
					en.setSecName(param.getName());
					en.setMarket(param.getMarket());
					en.setSecType(param.getType());

					double price = baseModel.getMI().getNowPrice();
					// Falls back to the close price when no current price exists, e.g. current 0
					// and close 10.5 give 10.5.
					price = price == 0 ? /* 价格为 0 时使用 收盘价 */ baseModel.getMI().getClosePrice() : price;
					en.setPrice(price);
					// Overwritten for every leaf, but all leaves read the same market price, so
					// the kept value is that price.
					priceAmount = en.getPrice();
					en.setCanSell(secItem.getValue().getCanSell());
					en.setOrderType(50);

					en.setAppID(baseModel.isReverseRepo() ? "110" : "010");// 应用编号

					if (fundAcc instanceof CcsSubFundAccount && secAcc instanceof CcsSubSecAccount) {
						CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(fundAcc);
						CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast(secAcc);

						en.setPortfolioId(protfolio.getId());
						en.setPortfolioName(protfolio.getName());
						en.setSubAccntId(subFundAcc.getSubAccntId());
						en.setSubSecAccntId(subSecAcc.getSubSecAccntId());

						enList.add(en);
					} else {
						throw new MException(1, "\u8d26\u53f7\u9519\u8bef");
					}
				}
			}

		}
		return enList;
	}

	/**
	 * Produces one AlgoParam per selected portfolio, carrying a list of its non-zero leaves; a
	 * portfolio with no such leaves is left out of the result.
	 */
	public List<AlgoParam> getOrderAdvice() throws MException {
		List<AlgoParam> adviceList = new LinkedList<>();
		for (TreeItem<PortfolioAccountDistribution> portfo : baseModel.getSelectedItems(baseModel.getAccDisModel().getRoot())) {
			AlgoParam orderAdvice = of.create(AlgoParam.class);
			orderAdvice.update(param);
			if (baseModel.isReverseRepo())
				orderAdvice.setSide(//
						param.isBuy() /* 买 */ ? 71
								: 70
						);
			else
				orderAdvice.setSide(//
						param.isBuy() /* 买 */ ? 49
								: 50
						);
			orderAdvice.setPortfolio(portfo.getValue().getPortfolio().getId());
			orderAdvice.setPortfolioName(portfo.getValue().getPortfolio().getName());
			orderAdvice.setInstructionPanelType(baseModel.getAccDisModel().getInstructType());

			// 设置指令级别
			orderAdvice.setAccntLevel(1);
			// 设置流程id
			List<AccntStepAttribute> stepList = baseModel.instrAccModel.getWorkflow(portfo.getValue().getPortfolio().getId()).getSteps();
			if (stepList != null && !stepList.isEmpty()) {
				for (AccntStepAttribute step : stepList) {
					// Takes the flow and step ids from the first workflow step whose id is 1; with
					// no such step the ids copied from param remain.
					if (1 == step.getStepId()) {
						orderAdvice.setFlowAttriId(step.getFlowAttriId());
						orderAdvice.setStepAttrId(step.getStepAttriId());
						break;
					}
				}
			}
			// 交易指令
			orderAdvice.setInstructionType(9);

			List<AccntSecInfo> accntSecList = new ArrayList<AccntSecInfo>();
			long orderQty = 0;

			for (TreeItem<PortfolioAccountDistribution> acc : baseModel.getSelectedItems(portfo)) {
				if (!(acc.getValue().getAcc() instanceof CcsSubFundAccount)) {
					throw new MException(1, "\u8d44\u91d1\u8d26\u53f7\u9519\u8bef");
				}
				CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(acc.getValue().getAcc());
				// The expiry date comes from the first fund account whose map entry is non-empty;
				// later accounts are looked up only while it is still empty.
				if (StringUtils.isEmpty(orderAdvice.getInsExpiredDate())) {
					orderAdvice.setInsExpiredDate(baseModel.getInsExpiredMap().get(subFundAcc));
				}
				for (TreeItem<PortfolioAccountDistribution> secAcc : baseModel.getNoZeroItems(acc)) {
					if (!(secAcc.getValue().getSecAcc() instanceof CcsSubSecAccount)) {
						throw new MException(1, "\u8bc1\u5238\u8d26\u53f7\u9519\u8bef");
					}
					AccntSecInfo accntSec = new AccntSecInfo();
					accntSec.setAccntId(subFundAcc.getSubAccntId());
					accntSec.setInvestorId(subFundAcc.getInvestId());
					accntSec.setParentId(subFundAcc.getParentId());
					accntSec.setSubParentId(subFundAcc.getParentSubAccntId());
					CcsSubSecAccount subSecAcc = CcsSubSecAccount.class.cast(secAcc.getValue().getSecAcc());
					accntSec.setSecAccntId(subSecAcc.getSubSecAccntId());
					accntSec.setOrderQty(secAcc.getValue().getCount());
					// Sums the leaf counts of the portfolio, e.g. leaves of 300 and 200 give 500,
					// later narrowed to int for setCount.
					orderQty += secAcc.getValue().getCount();

					accntSec.setMarket(subSecAcc.getExchange().getRaw());

					accntSecList.add(accntSec);

				}
			}

			if (!accntSecList.isEmpty()) {
				orderAdvice.setAccSecInfoList(accntSecList);
				orderAdvice.setCount((int) orderQty);
				// Relies on priceAmount from a prior getEntrustList call, then getMoney derives
				// the amount from this price and the summed count.
				orderAdvice.setPrice(priceAmount);
				orderAdvice.setAmount(getMoney(orderAdvice));
				adviceList.add(orderAdvice);
			}
		}

		return adviceList;
	}

	/**
	 * 取票面值
	 */
	private int getParValue(AlgoParam item) {
		// equals is called on getMarket, so a null market throws here.
		return item.getMarket().equals("XSHG") ? 10 * PAR_VALUE : PAR_VALUE;
	}

	/**
	 * Sides 70 and 71 use count times face value, e.g. 500 on XSHG gives 500 × 1000 = 500000; XSHG
	 * BOND uses count × price × 10, e.g. 500 × 100.2 × 10 = 501000; any other case uses count ×
	 * price.
	 */
	private double getMoney(AlgoParam item) {
		switch (item.getSide()) {
		case 70:
		case 71:

			return item.getCount() * getParValue(item);
		default:
			if ("XSHG".equals(item.getMarket()) && "BOND".equals(item.getType())) {
				return item.getCount() * item.getPrice() * 10;
			}
		}
		return item.getCount() * item.getPrice();
	}

	public void setParam(AlgoParam param) {
		// The reference item is copied from baseModel's market info first, then the remaining
		// fields are copied from the given param.
		this.param.getMI().setRefItem(baseModel.getMI().getRefItem());
		this.param.update(param);
	}

	/***************************************************************************
	 * 获取参数Model
	 */
	public AlgoParam getParam() {
		return param;
	}

	public IntegerProperty minuteProperty() {
		return param.minuteProperty();
	}

	public final LongProperty countAlgoProperty() {
		return this.countAlgo;
	}

	public final long getCountAlgo() {
		return this.countAlgoProperty().get();
	}

	public final void setCountAlgo(final long countAlgo) {
		this.countAlgoProperty().set(countAlgo);
	}

}
