package cms.tmx.margin;

import static cms.tmx.margin.MarginFixture.item;
import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.FxTest;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateReq;
import cms.tmx.entity.web.workflow.Node;
import cms.tmx.entity.web.workflow.WorkflowTemplate;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.ObSingleOrderMargin;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.http.instruction.dto.NewInstructionReq;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.query.marginxt.XtExecution;
import cms.tmx.http.query.marginxt.XtGetBalanceReq;
import cms.tmx.http.query.marginxt.XtPosition;
import cms.tmx.http.query.marginxt.XtSingleOrder;
import cms.tmx.http.query.marginxt.api.XtRateServiceApi;
import cms.tmx.instructions.WorkbenchFixture.Step;
import cms.tmx.entity.trade.MarginAccountDistribution;
import cms.tmx.entity.trade.MarginSingleEntrust;
import cms.tmx.margin.model.MarginTradeModel;
import cms.tmx.margin.model.xt.MarginInstructionMng;
import cms.tmx.margin.model.xt.InstructionMarginAccountDistributionModel;
import cms.tmx.margin.model.xt.InstructionMarginBaseModel;
import cms.tmx.margin.models.basket.MarginBasketApproveModel;
import cms.tmx.margin.models.basket.MarginBasketExecutionModel;
import cms.tmx.margin.models.basket.MarginBasketInstructionModel;
import cms.tmx.margin.models.basket.MarginBasketPlaceModel;
import cms.tmx.margin.view.xt.InstructionMarginEntrustConfirmDialog;
import cms.tmx.query.current.mng.InstructionMng;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.InstructionAccountModelNew;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.query.OrderRecord;
import cms.tmx.http.query.Sofp;
import cms.tmx.http.query.marginxt.XtSofp;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.margin.mng.ContractMng;
import cms.tmx.query.margin.mng.MarginDealMng;
import cms.tmx.query.margin.mng.MarginPositionMng;
import cms.tmx.query.margin.mng.RateMng;
import cms.tmx.query.margin.mng.MarginOrderMng;
import cms.tmx.query.margin.models.UnderlyingModel;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import cms.tmx.data.impl.RefDataMngImpl;
import cms.tmx.define.MxTopic;
import cmx.tmx.data.IRefDataMng;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.market.MarketUapBook;

/**
 * The margin screens' jobs on the seeded margin account A0372 of the user's post (fund account 880372_CNY
 * on the credit counter 99999-02-01, cash account C0372): the account with its credit securities
 * accounts and credit assets, a margin buy (融资买入) and a short sell (融券卖出), and a basket of two,
 * each shown by the margin order query of the account.
 */
class MarginSeedJobsTest {
	@TempDir
	static Path dir;

	private static MarginFixture fx;
	private static CcsFundAccount acc;
	private static List<SecAccount> secs;

	@BeforeAll
	static void signIn() throws Throwable {
		try {
			Platform.startup(() -> {
			}); // the JavaFX thread, on which the screens' models recount their rows, as in the program
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		fx = new MarginFixture(dir, new MarketUapBook());
		fx.ctxt.get(IBaseApi.class).setPostId("POST0001");
		fx.pushes(); // the trade websocket, which the account loaded next subscribes
		MarginAccountMap map = fx.make(MarginAccountMap.class);
		fx.ctxt.get(MEventService.class).sendEvent(MxTopic.STAGE_AFTER_LOGIN, new MEvent());
		acc = map.getFundAcc("880372");
		secs = map.getAccountMap().get(acc);
	}

	@AfterAll
	static void stop() {
		fx.stop();
	}

	@Test
	void theMarginAccountOfThePostHasItsCreditAccountsAndAssets() throws Throwable {
		assertEquals("880372_CNY", acc.getExtAccntId());
		assertEquals("C0372", acc.getNewCashAccntId());
		assertEquals(Map.of("MS0372", "S0372SH", "MZ0372", "S0372SZ"),
				secs.stream().collect(Collectors.toMap(SecAccount::getInverstorSecId, SecAccount::getNewSecAccntId)));
		XtGetBalanceReq req = new XtGetBalanceReq();
		req.setCashAccntId(List.of("C0372"));
		assertEquals(1000000, fx.make(XtRateServiceApi.class).getBalanceSheetReq(req).getSofps().get(0).getCreditFundTotalQuota());
	}

	@Test
	void theCreditAccountIsOfferedByTheCreditInstructAndAdviceScreens() throws Throwable {
		// 两融指令下达 (order type 0) and 两融投资建议 (1) list the accounts with a workflow template of that type
		InstructionAccountModelNew accounts = fx.make(InstructionAccountModelNew.class);
		assertTrue(accounts.getMarginActiveAccMap("0").containsKey(acc));
		assertTrue(accounts.getMarginActiveAccMap("1").containsKey(acc));
	}

	/** 600000 as the order screens' code box gives it. */
	private static RefItem stock() {
		RefItem ref = new RefItem();
		ref.setCode("600000");
		ref.setMarket("XSHG");
		ref.setType("STOCK");
		return ref;
	}

	/**
	 * The account ticked in the order screen's tree (its root), with its Shanghai credit account, for count shares: on the JavaFX thread,
	 * after the recount of the rows that the price queued there (MarginTradeModel.onPriceChange: it clears their counts), as
	 * the user ticks it once the price is entered.
	 */
	private static void choose(TreeItem<MarginAccountDistribution> root, int count) throws Exception {
		CompletableFuture<Void> ticked = new CompletableFuture<>();
		Platform.runLater(() -> {
			root.getChildren().add(chosen(count));
			ticked.complete(null);
		});
		ticked.get(30, TimeUnit.SECONDS);
	}

	/** The account's row in the tree, with its Shanghai credit account's under it, both ticked for count shares. */
	private static TreeItem<MarginAccountDistribution> chosen(int count) {
		MarginAccountDistribution fund = new MarginAccountDistribution();
		fund.setAcc(acc);
		fund.setCount(count);
		fund.setSelected(true);
		MarginAccountDistribution sec = new MarginAccountDistribution();
		sec.setSecAcc(secs.stream().filter(s -> s.getInverstorSecId().equals("MS0372")).findFirst().get());
		sec.setCount(count);
		sec.setSelected(true);
		TreeItem<MarginAccountDistribution> item = new TreeItem<>(fund);
		item.getChildren().add(new TreeItem<>(sec));
		return item;
	}

	@Test
	void aMarginBuyAndAShortSellAreShownByTheOrderQuery() throws Throwable {
		for (String type : new String[] { "3", "6" }) { // 融资买入, 融券卖出
			InstructionMarginBaseModel model = fx.make(InstructionMarginBaseModel.class);
			model.getMI().setRefItem(stock());
			model.setPrice("3".equals(type) ? 6.75 : 8.25); // under the bid, over the ask: they stay open
			model.getBusinessType().setRaw(type);
			choose(model.getAccDisModel().getRoot(), 200);
			assertEquals(1, model.submit(model.getAccDisModel().getRoot()).successd);
		}

		Set<String> kinds = fx.orders(acc, true).stream().filter(o -> o.getOrderQty() == 200).map(o -> o.getInstrument().getMarketIndicator())
				.collect(Collectors.toSet());
		assertEquals(Set.of("CASH_BUY", "POS_SELL"), kinds);
	}

	/** 信用未完成委托(XT), left open, shows an open 融资买入 without a query (its push) and drops it, without a new query, once its 撤单 cancels it. */
	@Test
	void aCancelledXtOrderLeavesTheUnfinishedXtOrders() throws Throwable {
		cms.tmx.query.margin.models.xt.MarginUnfinishedOrderModel unfinished = fx.make(cms.tmx.query.margin.models.xt.MarginUnfinishedOrderModel.class);
		InstructionMarginBaseModel model = fx.make(InstructionMarginBaseModel.class);
		model.getMI().setRefItem(stock());
		model.setPrice(6.8); // under the bid: it stays open
		model.getBusinessType().setRaw("3"); // 融资买入
		choose(model.getAccDisModel().getRoot(), 700);
		assertEquals(1, model.submit(model.getAccDisModel().getRoot()).successd);
		waitFor(() -> unfinished.getObList().stream().anyMatch(o -> o.getOrderQty() == 700));
		ObSingleOrderMargin row = unfinished.getObList().stream().filter(o -> o.getOrderQty() == 700).findFirst().get();
		assertEquals(1, unfinished.cancel(List.of(row)));
		waitFor(() -> unfinished.getObList().stream().noneMatch(o -> o.getOrderId().equals(row.getOrderId())));
		assertTrue(unfinished.getObList().stream().noneMatch(o -> o.getOrderId().equals(row.getOrderId())));
	}

	/**
	 * 两融指令下达 → 两融指令执行: the instruction that 两融指令查询 lists carries its execution job, whose
	 * available quantity the approve and execute screens fill their quantity from (doOrderFill); once
	 * executed, nothing is left of it.
	 */
	@Test
	void aMarginInstructionCarriesItsQuantityToExecuteOnItsJob() throws Throwable {
		InstructionMarginBaseModel model = fx.make(InstructionMarginBaseModel.class);
		model.getMI().setRefItem(stock());
		model.setPrice(7.7);
		model.getBusinessType().setRaw("3"); // 融资买入
		choose(model.getAccDisModel().getRoot(), 1000);
		// the account's instruct template, as 已匹配指令流选择 gives it
		GetWorkflowTemplateReq req = new GetWorkflowTemplateReq();
		req.setMarket("XSHG");
		WorkflowTemplate w = fx.ctxt.get(WorkflowTemplateApi.class).getWorkflowTemplate(req).getList().stream()
				.filter(t -> "0".equals(t.getNode().getOrderType())).findFirst().get();
		model.setWorkFlowAccountMap(new HashMap<>(Map.of(acc.getInvestId(), w)));
		assertEquals(1, model.submitAdvice().successd);

		MarginInstructionMng query = fx.make(MarginInstructionMng.class);
		ObSimpleInstruction ins = query.query(List.<FundAccount>of(acc), "CCS").stream().filter(i -> i.getStatusName().equals("指令审批中")).findFirst().get();
		assertEquals(1000, ins.getJobs().get(0).getAvailOrderQty());
		model.setInstruction(ins);
		assertEquals(1, model.submit(model.getAccDisModel().getRoot(), ins).successd);
		ObSimpleInstruction executed = query.query(List.<FundAccount>of(acc), "CCS").stream().filter(i -> i.getId().equals(ins.getId())).findFirst().get();
		assertEquals(0, executed.getJobs().get(0).getAvailOrderQty());
		assertEquals(1000, executed.getJobs().get(0).getOrderQty());
	}

	/** The account's row ticked with two of its credit accounts, for 300 and 200 shares. */
	private static TreeItem<MarginAccountDistribution> chooseTwo(TreeItem<MarginAccountDistribution> root) throws Exception {
		TreeItem<MarginAccountDistribution> item = chosen(300);
		item.getChildren().get(0).getValue().setCanSell(100);
		SecAccount other = new SecAccount();
		other.setExtSecAccntId("MS0373");
		MarginAccountDistribution sec = new MarginAccountDistribution();
		sec.setSecAcc(other);
		sec.setCount(200);
		sec.setCanSell(1000);
		sec.setSelected(true);
		item.getChildren().add(new TreeItem<>(sec));
		CompletableFuture<Void> ticked = new CompletableFuture<>();
		Platform.runLater(() -> {
			root.getChildren().add(item);
			ticked.complete(null);
		});
		ticked.get(30, TimeUnit.SECONDS);
		return item;
	}

	/** 两融指令下达 on two credit accounts of one account: each account's line carries its own quantity and amount. */
	@Test
	void anInstructionOnTwoCreditAccountsGivesEachItsOwnQuantity() throws Throwable {
		InstructionMarginBaseModel model = fx.make(InstructionMarginBaseModel.class);
		model.getMI().setRefItem(stock());
		model.setPrice(7.5);
		model.getBusinessType().setRaw("3"); // 融资买入
		chooseTwo(model.getAccDisModel().getRoot());
		WorkflowTemplate w = new WorkflowTemplate();
		w.setInstanceId("W1");
		w.setNode(new Node());
		model.setWorkFlowAccountMap(new HashMap<>(Map.of(acc.getInvestId(), w)));

		List<NewInstructionReq> advices = model.getOrderAdvices();

		assertEquals(1, advices.size());
		List<AccntSecInfo> lines = ((SimpleDetail) advices.get(0).getInstruction().getDetail()).getAccntSecInfo();
		assertEquals(List.of(300.0, 200.0), lines.stream().map(AccntSecInfo::getOrderQty).toList());
		assertEquals(List.of(2250.0, 1500.0), lines.stream().map(AccntSecInfo::getOrderAmount).toList());
	}

	/** 最小库存 spreading 500 shares: the credit account that holds least takes what it holds, the other the rest. */
	@Test
	void aCountSpreadByMinimumInventoryKeepsTheCreditAccountQuantities() throws Throwable {
		InstructionMarginBaseModel model = fx.make(InstructionMarginBaseModel.class);
		model.getMI().setRefItem(stock());
		model.getBusinessType().setRaw("6"); // 融券卖出
		TreeItem<MarginAccountDistribution> item = chooseTwo(model.getAccDisModel().getRoot());
		InstructionMarginAccountDistributionModel dist = model.getAccDisModel();
		dist.setDistStg("3");
		dist.setCountStg("1");
		dist.getRoot().getValue().setCount(500);

		dist.allocateCount();

		assertEquals(List.of(100L, 400L), item.getChildren().stream().map(s -> s.getValue().getCount()).toList());
	}

	/**
	 * 融资融券交易 (MarginTradeModel): the account carries its seeded credit assets (what the account
	 * tree and the order check read), and its margin buy and short sell are listed by 信用委托.
	 */
	@Test
	void theTradeScreensMarginBuyAndShortSellAreListedByTheCreditOrderQuery() throws Throwable {
		assertEquals(1000000, acc.getBalanceNew());
		assertEquals(1000000, acc.getFcreditAvlNew());
		for (String type : new String[] { "3", "6" }) { // 融资买入, 融券卖出
			MarginTradeModel model = fx.make(MarginTradeModel.class);
			model.getMI().setRefItem(stock());
			model.setPrice(7.6);
			model.getBusinessType().setRaw(type);
			choose(model.getAccDisModel().getRoot(), 500);
			assertEquals(1, model.submit(model.getAccDisModel().getRoot()).successd);
		}

		MarginOrderMng query = fx.make(MarginOrderMng.class);
		query.setFund(acc);
		Set<String> kinds = query.query(false).stream().filter(o -> o.getOrderQty() == 500).map(o -> o.getInstrument().getMarketIndicator())
				.collect(Collectors.toSet());
		assertEquals(Set.of("CASH_BUY", "POS_SELL"), kinds);
	}

	/**
	 * 融资融券交易's 担保品买入 (sent without a side) over its security's quote fills there, and 信用成交 and 信用成交(XT) list the deal: its
	 * security and side; so does 两融直接下单's.
	 */
	@Test
	void aCrossingPledgeBuyIsListedByTheCreditDealQuery() throws Throwable {
		MarginTradeModel model = fx.make(MarginTradeModel.class);
		model.getMI().setRefItem(stock());
		model.setPrice(8.2); // over 600000's ask in the market seed
		model.getBusinessType().setRaw("1"); // 担保品买入
		choose(model.getAccDisModel().getRoot(), 300);
		assertEquals(1, model.submit(model.getAccDisModel().getRoot()).successd);

		MarginDealMng deals = fx.make(MarginDealMng.class);
		deals.setFund(acc);
		Execution deal = deals.query().stream().filter(e -> e.getLastQty() == 300).findFirst().get();
		assertEquals("600000", deal.getInstrument().getSecurityId());
		assertEquals(Side.SIDE_BUY, deal.getSide());
		// 信用成交(XT) lists the account's deal too
		cms.tmx.query.margin.mng.xt.MarginDealMng xt = fx.make(cms.tmx.query.margin.mng.xt.MarginDealMng.class);
		xt.setFund(acc);
		XtExecution xtDeal = xt.query().stream().filter(e -> e.getLastQty() == 300).findFirst().get();
		assertEquals("600000", xtDeal.getInstrument().getSecurityId());
		assertEquals(Side.SIDE_BUY, xtDeal.getSide());
		// 两融直接下单's 担保品买入 (the XT counter's pledge trade) over the ask fills as well
		InstructionMarginBaseModel direct = fx.make(InstructionMarginBaseModel.class);
		direct.getMI().setRefItem(stock());
		direct.setPrice(8.2);
		direct.getBusinessType().setRaw("1");
		choose(direct.getAccDisModel().getRoot(), 1200);
		assertEquals(1, direct.submit(direct.getAccDisModel().getRoot()).successd);
		assertEquals(List.of("600000 SIDE_BUY"), xt.query().stream().filter(e -> e.getLastQty() == 1200).map(e -> e.getInstrument().getSecurityId() + " " + e.getSide().name())
				.collect(Collectors.toList()));
	}

	/** 融资融券交易's order of the business type (its code) for count shares of the security at the price. */
	private static void trade(String type, String code, double price, int count) throws Throwable {
		MarginTradeModel model = fx.make(MarginTradeModel.class);
		RefItem ref = stock();
		ref.setCode(code);
		model.getMI().setRefItem(ref);
		model.setPrice(price);
		model.getBusinessType().setRaw(type);
		choose(model.getAccDisModel().getRoot(), count);
		assertEquals(1, model.submit(model.getAccDisModel().getRoot()).successd);
	}

	/** 信用持仓's rows of the account's Shanghai credit account (MarginPositionModel's steps): security to investor, balance, available. */
	private static Map<String, String> creditHoldings() throws Throwable {
		MarginPositionMng held = fx.make(MarginPositionMng.class);
		held.setSecList(List.of("S0372SH"));
		FundAccountMngServiceImpl funds = fx.make(FundAccountMngServiceImpl.class);
		return held.query().stream().peek(Position::transformQty).collect(Collectors.toMap(p -> p.getInstrument().getSecurityId(),
				p -> funds.getCcsAccntIdToInvestorId(p.getPosAccnt().getAccntId()) + " " + (long) p.getSecBalance() + " " + (long) p.getSecAvail()));
	}

	/**
	 * 融资买入 600 and 融券卖出 400 of 600000 over its quote fill: 融资融券合约 and 信用合约(XT) list a financing contract of the
	 * buy's amount and a securities-lending one of the sale's quantity, 信用资金查询 and 信用资金查询(XT) owe those, and 信用持仓's
	 * 600000 row of 880372 holds the 600 bought, the short sale taking none of it; 担保品买入 900 and 担保品卖出 100 of 601398 open
	 * no contract, but the buy's amount leaves the available cash of both sheets and of 融资融券交易's account, and the sale's joins it.
	 */
	@Test
	void aMarginBuyAndAShortSellOpenTheirContractsAndDebtsAndLeaveTheHolding() throws Throwable {
		RateMng sheet = fx.make(RateMng.class);
		sheet.setFund(acc);
		cms.tmx.query.margin.mng.xt.RateMng xtSheet = fx.make(cms.tmx.query.margin.mng.xt.RateMng.class);
		xtSheet.setFund(acc);
		Sofp before = sheet.query();
		XtSofp xtBefore = xtSheet.query().iterator().next();
		String held = creditHoldings().getOrDefault("600000", "880372 0 0");
		trade("3", "600000", 8.25, 600); // 融资买入, at the quote's upper limit
		trade("6", "600000", 6.75, 400); // 融券卖出, at its lower limit
		trade("1", "601398", 5.72, 900); // 担保品买入, at its upper limit
		trade("2", "601398", 5.2, 100); // 担保品卖出, at its lower limit

		ContractMng contracts = fx.make(ContractMng.class);
		contracts.setFund(acc);
		OrderRecord cash = contracts.query().stream().filter(c -> c.getOrderQty() == 600).findFirst().get();
		OrderRecord lent = contracts.query().stream().filter(c -> c.getOrderQty() == 400).findFirst().get();
		assertEquals(List.of("融资", "融券"), List.of(cash.getCreditDirect(), lent.getCreditDirect()));
		assertEquals(600 * cash.getPrice(), cash.getFundRemain(), 1e-6);
		assertEquals(400, lent.getStkRemain());
		cms.tmx.query.margin.mng.xt.ContractMng xt = fx.make(cms.tmx.query.margin.mng.xt.ContractMng.class);
		xt.setFund(acc);
		xt.setSecList(List.of("S0372SH"));
		assertEquals(Set.of("融资 " + Math.round(cash.getFundRemain()) + " 0", "融券 0 400"), xt.query().stream().filter(c -> c.getOrderQty() == 600 || c.getOrderQty() == 400)
				.map(c -> c.getCreditDirect() + " " + Math.round(c.getFundRemainAmount()) + " " + Math.round(c.getStockRemainQty())).collect(Collectors.toSet()));
		assertEquals(cash.getFundRemain(), sheet.query().getFtotalDebts() - before.getFtotalDebts(), 1e-6);
		assertEquals(400 * lent.getPrice(), sheet.query().getDtotalDebts() - before.getDtotalDebts(), 1e-6);
		XtSofp xtAfter = xtSheet.query().iterator().next();
		assertEquals(cash.getFundRemain(), xtAfter.getCreditFundDebt() - xtBefore.getCreditFundDebt(), 1e-6);
		assertEquals(400 * lent.getPrice(), xtAfter.getCreditStockDebt() - xtBefore.getCreditStockDebt(), 1e-6);
		String[] was = held.split(" ");
		assertEquals("880372 " + (Long.parseLong(was[1]) + 600) + " " + (Long.parseLong(was[2]) + 600), creditHoldings().get("600000"));
		MarginDealMng deals = fx.make(MarginDealMng.class);
		deals.setFund(acc);
		List<Execution> pledged = deals.query().stream().filter(e -> e.getInstrument().getSecurityId().equals("601398") && e.getLastQty() == (e.getSide() == Side.SIDE_BUY ? 900 : 100))
				.collect(Collectors.toList());
		assertEquals(2, pledged.size());
		double paid = pledged.stream().mapToDouble(e -> e.getSide() == Side.SIDE_BUY ? e.getLastAmount() : -e.getLastAmount()).sum();
		Sofp after = sheet.query();
		assertEquals(before.getAvailable() - paid, after.getAvailable(), 1e-6);
		assertEquals(xtBefore.getFundAvail() - paid, xtAfter.getFundAvail(), 1e-6);
		waitFor(() -> acc.getAvailableNew() == after.getAvailable() && acc.getAvailableNewXt() == xtAfter.getFundAvail());
	}

	/**
	 * 融资买入 over its quote: the trade websocket's balance sheet pushes bring the account (融资融券交易's row, and the XT
	 * screens' 两融指令下达/两融指令执行) the debt and lowered credit line that GetBalanceSheet and debtInfos answer.
	 */
	@Test
	void aMarginBuysDebtIsPushedToTheAccountRows() throws Throwable {
		trade("3", "600000", 8.25, 300);
		RateMng sheet = fx.make(RateMng.class);
		sheet.setFund(acc);
		Sofp owed = sheet.query();
		cms.tmx.query.margin.mng.xt.RateMng xtSheet = fx.make(cms.tmx.query.margin.mng.xt.RateMng.class);
		xtSheet.setFund(acc);
		XtSofp xtOwed = xtSheet.query().iterator().next();
		waitFor(() -> acc.getFtotalDebtsNew() == owed.getFtotalDebts() && acc.getFtotalDebtsNewXt() == xtOwed.getCreditFundDebt());
		assertTrue(owed.getFtotalDebts() >= 300 * 6.75);
		assertEquals(owed.getFtotalDebts() + " " + owed.getFcreditAvl() + " " + xtOwed.getCreditFundDebt() + " " + xtOwed.getCreditFundAvailQuota(),
				acc.getFtotalDebtsNew() + " " + acc.getFcreditAvlNew() + " " + acc.getFtotalDebtsNewXt() + " " + acc.getFcreditAvlNewXt());
	}

	/**
	 * 融资买入 over its quote: the pushed balance sheet takes the contract's amount × 600000's financing margin rate off the
	 * account's margin available, and 融资融券交易's 可融资买入数量 (the smaller of credit line / price and margin available /
	 * (price × rate)) falls with it.
	 */
	@Test
	void aMarginBuyTakesItsMarginAndLowersTheQuantityLeftToBuy() throws Throwable {
		fx.make(UnderlyingModel.class).query(); // the underlyings, as the screen loads them when it opens (MarginTradePart.initUnderly)
		MarginTradeModel model = fx.make(MarginTradeModel.class);
		model.getMI().setRefItem(stock());
		model.setPrice(8.21);
		model.setBusinessType(model.getBusinessType().getNodes().filtered(n -> n.is("3")).get(0)); // 融资买入, as the screen's type list picks it
		choose(model.getAccDisModel().getRoot(), 1300);
		Step<Long> count = () -> fx(() -> {
			model.getAccDisModel().calCanBuyByMarginTradeType();
			return model.getAccDisModel().getCanMetal();
		});
		long before = count.run();
		double margin = acc.getMarginAvlNew();
		trade("3", "600000", 8.21, 1300);
		ContractMng contracts = fx.make(ContractMng.class);
		contracts.setFund(acc);
		double amount = contracts.query().stream().filter(c -> c.getOrderQty() == 1300).findFirst().get().getFundRemain();
		waitFor(() -> acc.getMarginAvlNew() != margin);
		assertEquals(margin - amount, acc.getMarginAvlNew(), 1e-6);
		assertEquals((long) ((margin - amount) / 8.21) / 100 * 100, count.run(), "before " + before);
	}

	/**
	 * 两融篮子下单's buy of 600000 over its ask fills on the XT counter, and 信用持仓(XT) holds what it bought on the Shanghai
	 * credit account: the line's 持仓 and 可卖 are that holding's after the fill (the counter's push), and so are those of
	 * the line of the screen opened again.
	 */
	@Test
	void aCrossingBasketOrderFillsAndIsHeldByTheXtCreditHoldings() throws Throwable {
		FxTest.start();
		cms.tmx.query.margin.mng.xt.MarginPositionMng held = fx.make(cms.tmx.query.margin.mng.xt.MarginPositionMng.class);
		held.setSecList(List.of("S0372SH"));
		long before = held.query().stream().filter(p -> p.getInstrument().getSecurityId().equals("600000")).mapToLong(p -> (long) p.getBalance()).sum();
		CompletableFuture<Void> opened = new CompletableFuture<>();
		fx.make(cms.tmx.query.margin.models.xt.MarginPositionModel.class).changedProperty().addListener((ob, was, now) -> opened.complete(null));
		MarginBasketPlaceModel model = fx.make(MarginBasketPlaceModel.class);
		opened.get(30, TimeUnit.SECONDS); // the credit holdings it queried as it opened: the fill's come after
		model.getBi().setBasket(new Basket());
		model.getMarketIndicator().setRaw("1"); // 担保品买入
		BasketTradeItem line = item(acc, "600000", "49", 100, 8.25); // at its upper limit
		line.setSecAcc(secs.get(0));
		BasketSubmitResult sent = fx(() -> {
			model.getItems().add(line);
			return model.entrust();
		});
		XtSingleOrder order = fx.orders(acc, false).stream().filter(o -> sent.getSuccessedIds().contains(o.getReference())).findFirst().get();
		assertEquals(100, order.getCumQty());
		XtPosition pos = held.query().stream().filter(p -> p.getInstrument().getSecurityId().equals("600000")).findFirst().get();
		assertEquals("880372 MS0372 " + (before + 100), pos.getInvestorId() + " " + pos.getInvestorSecurityId() + " " + (long) pos.getBalance());
		String heldHere = (long) pos.getBalance() + " " + (long) pos.getAvailable(); // 信用持仓(XT)'s 600000 row
		waitFor(() -> heldHere.equals(line.getPosition() + " " + line.getCanSell()));
		assertEquals(heldHere, line.getPosition() + " " + line.getCanSell());
		MarginBasketPlaceModel reopened = fx.make(MarginBasketPlaceModel.class);
		BasketTradeItem again = item(acc, "600000", "49", 100, 8.25);
		again.setSecAcc(secs.get(0));
		reopened.getItems().add(again);
		waitFor(() -> heldHere.equals(again.getPosition() + " " + again.getCanSell()));
		assertEquals(heldHere, again.getPosition() + " " + again.getCanSell());
	}

	/** A pledged holding (担保品划入 1,000 601398) that 担保品买入 100 fills on keeps its quantity: 信用持仓 holds 1,100. */
	@Test
	void aPledgedHoldingThatTradesKeepsItsQuantity() throws Throwable {
		trade("10", "601398", 5.2, 1000); // 担保品划入
		trade("1", "601398", 5.72, 100); // 担保品买入, at the quote's upper limit
		assertEquals("880372 1100 1100", creditHoldings().get("601398"));
	}

	@Test
	void aBasketOfTwoIsShownByTheOrderQuery() throws Throwable {
		FxTest.start();
		MarginBasketPlaceModel model = fx.make(MarginBasketPlaceModel.class);
		model.getBi().setBasket(new Basket());
		model.getMarketIndicator().setRaw("3");
		BasketTradeItem one = item(acc, "510300", "49", 1000, 3.9);
		BasketTradeItem two = item(acc, "601398", "49", 300, 4.68); // under its bid: the pledged 601398 holding stays as it is
		one.setSecAcc(secs.get(0));
		two.setSecAcc(secs.get(0));
		// on the FX thread, as the screen's 下单 does: the recalculation the new lines schedule there
		// comes after the order, and does not reset the counts set above first
		BasketSubmitResult sent = fx(() -> {
			model.getItems().addAll(one, two);
			return model.entrust();
		});
		assertEquals(1, sent.getSuccessedTimes().get());
		Map<String, XtSingleOrder> orders = fx.orders(acc, false).stream().filter(o -> sent.getSuccessedIds().contains(o.getReference()))
				.collect(Collectors.toMap(o -> o.getInstrument().getSecurityId(), Function.identity()));
		assertEquals(Set.of("510300", "601398"), orders.keySet());
	}

	/**
	 * 两融篮子指令下达 (panel "0") on A0372: the basket instruction enters the credit account's own
	 * workflow WF0372 (the CCS accounts' workflows, which the instruction account model loads, leave
	 * the credit counters out), and the instruction query lists it under the account's product.
	 */
	@Test
	void aBasketInstructionEntersTheCreditAccountsWorkflow() throws Throwable {
		FxTest.start();
		MarginBasketInstructionModel model = fx(() -> {
			MarginBasketInstructionModel m = fx.make(MarginBasketInstructionModel.class);
			m.create("0");
			return m;
		});
		model.getBi().setBasket(new Basket());
		BasketTradeItem line = item(acc, "600000", "49", 100, 7.7);
		line.setSecAcc(secs.get(0));
		line.getItem().setSecurityType("STOCK"); // as 篮子管理 keeps it
		assertEquals(1, fx(() -> {
			model.getItems().add(line);
			return model.submitInstruction();
		}).getSuccessedTimes().get());
		assertTrue(fx.book.list(PInstruction.Instruction.getDescriptor().getFullName()).stream()
				.anyMatch(i -> "WF0372".equals(((PInstruction.Instruction) i).getFlowAttrId())));
		// 篮子指令查询 lists it under the account's product
		Instruction ins = fx.make(InstructionMng.class).query().stream().filter(i -> i.getBelongTo().startsWith("产品一(880372")).findFirst().get();

		// 审批通过, then 两融篮子指令执行 rebuilds its line on the credit account from the instruction and sends it
		assertEquals(1, fx.make(MarginBasketApproveModel.class).submitApprove(ins).getSuccessedTimes().get());
		Instruction approved = fx.make(InstructionMng.class).query().stream().filter(i -> i.getId().equals(ins.getId())).findFirst().get();
		fx.make(InstructionModel.class).queryBasketItems(approved);
		// the reference data that the program loads at sign-in, which the execute panel takes each line's security from
		((RefDataMngImpl) fx.ctxt.get(IRefDataMng.class)).onLogin();
		waitFor(() -> fx.ctxt.get(IRefDataMng.class).getItem("STOCK", "XSHG", "600000") != null);
		MarginBasketExecutionModel execute = fx(() -> {
			MarginBasketExecutionModel m = fx.make(MarginBasketExecutionModel.class);
			m.create("3");
			m.fillBasketTradeItems(approved, false);
			return m;
		});
		assertEquals(List.of("MS0372"), execute.getItems().stream().map(i -> i.getSecAcc().getInverstorSecId()).collect(Collectors.toList()));
		// the count to order, what the instruction leaves, as the panel shows it once its recalculation has run
		waitFor(() -> fx(() -> execute.getItems().get(0).getCount(true) == 100 && execute.getItems().get(0).getAmt(true) != 0));
		execute.execute(approved);
		assertEquals(1, fx(() -> execute.entrust()).getSuccessedTimes().get());
		assertTrue(fx.orders(acc, false).stream().anyMatch(o -> o.getInstrument().getSecurityId().equals("600000") && o.getOrderQty() == 100));
	}

	/**
	 * 两融篮子下单 (panel "4", no instruction, the fixed price type it opens with): each line's buy
	 * price is taken from its quote, as the screen's gear (卖一, or the last or close price) gives it.
	 */
	@Test
	void aBasketToPlaceIsPricedFromItsQuotes() throws Throwable {
		FxTest.start();
		MarginBasketPlaceModel model = fx.make(MarginBasketPlaceModel.class);
		model.create("4");
		model.getBi().setBasket(new Basket());
		BasketTradeItem line = item(acc, "600000", "49", 0, 0);
		line.getItem().getRefItem().setPriceUnit(0.01);
		MarketItem mkt = new MarketItem(5);
		mkt.setRefItem(line.getItem().getRefItem());
		mkt.setClosePrice(7.5);
		line.getItem().setMktItem(mkt);
		model.getItems().add(line);

		model.calSecs();
		waitFor(() -> line.getBuyPrice() == 7.5);
		assertEquals(7.5, line.getBuyPrice());
	}

	/**
	 * 两融指令下达's order confirmation (instruction mode) of a limit order at 10.56 with no reference item set: its
	 * price shows 10.56, in cents as without instruction mode (the unit fell back to 2, no decimals: 11).
	 */
	@Test
	void aLimitInstructionWithoutAReferenceItemShowsItsPriceInCents() throws Throwable {
		FxTest.start();
		MarginSingleEntrust order = new MarginSingleEntrust();
		order.setFundAccount(acc);
		order.setSec("600000");
		order.setMarket("XSHG");
		order.setMarketIndicate("PLEDGE_BUY");
		order.setOrderType(50);
		order.setQuantity(100);
		order.setPrice(10.56);
		InstructionMarginEntrustConfirmDialog obj = new InstructionMarginEntrustConfirmDialog();
		obj.setInstruction(true);
		obj.setList(List.of(order));
		String shown = fx(() -> {
			Stage window = new Stage(); // the window the dialog belongs to
			window.setScene(new Scene(new StackPane()));
			fx.ctxt.set(Stage.class, window);
			DialogPane pane = fx.make(DialogFactory.class).create(obj, "下单确认").getDialogPane();
			fx.ctxt.remove(Stage.class);
			pane.resize(1200, 600);
			pane.applyCss();
			pane.layout();
			return pane.lookupAll(".table-cell").stream().map(c -> (TableCell<?, ?>) c)
					.filter(c -> c.getTableColumn().getId().equals("colPrice") && c.getText() != null).findFirst().get().getText();
		});
		assertEquals("10.56", shown);
	}
}
