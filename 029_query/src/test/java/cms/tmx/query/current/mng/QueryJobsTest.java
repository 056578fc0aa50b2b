package cms.tmx.query.current.mng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cms.tmx.api.instruction.impl.InstructionApiImpl;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IBlockQueryApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.data.impl.DataAddon;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.message.PMarketService;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.hierarchy.PPost;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.datatype.message.POrderService.SingleOrder;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.PageInTurn;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.ExtAccntDetail;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.PortfolioDetail;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.http.api.strategy.dto.ObExecutionOtc;
import cms.tmx.http.query.mail.AccntEmail;
import cms.tmx.manage.ManageAddon;
import cms.tmx.manage.ManageFixture;
import cms.tmx.notification.INotifyService;
import cms.tmx.notification.impl.INotifiyServiceImpl;
import cms.tmx.query.current.models.CcsUnfinishedOrderModel;
import cms.tmx.query.current.models.CtpUnfinishedOrderModel;
import cms.tmx.query.current.models.HkwolunUnfinishedOrderModel;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionUnfinishedOrderModel;
import cms.tmx.query.history.QueryAddon;
import cms.tmx.query.history.models.AccntEmailServiceImpl;
import cms.tmx.query.history.models.AccountDetailServiceImpl;
import cms.tmx.query.history.models.CcsOrderHisServiceImpl;
import cms.tmx.query.history.models.PortfolioDetailServiceImpl;
import cms.tmx.query.margin.models.MarginUnfinishedOrderModel;
import cms.tmx.query.otc.models.OtcFundExecutionModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.web.api.addon.WebApiAddon;
import cms.tmx.web.api.core.HttpClientService;
import cms.tmx.web.service.IUserSettingsService;

import com.google.protobuf.Any;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.EventBroker;
import stubs.uap.UapBook;

/**
 * The query screens' managers against the gateway stand-in: orders that the trade panel's entrust
 * submitted are what the intraday and the history order queries list, and a new instruction is
 * what the instruction query lists.
 */
public class QueryJobsTest {
	@TempDir
	static Path dir;

	private static ManageFixture fx;

	@BeforeAll
	static void start() throws Throwable {
		// the stand-in numbers the kept orders in sys_order_id, the id (with the date) orders are told apart by
		fx = wired(new ManageFixture(dir, "id.cms.tmx.datatype.message.POrderService$SingleOrder=sys_order_id"));
		for (String sec : new String[] { "600000", "600036" }) {
			place(fx.make(CcsEntrustFactory.class), "F0001", "A0001", sec, 49, 10.5, 1000);
		}
	}

	/** The addons whose services the query managers inject, headless (no workbench). */
	static ManageFixture wired(ManageFixture fx) throws Throwable {
		fx.make(DataAddon.class);
		fx.make(WebApiAddon.class);
		fx.ctxt.set(EPartService.class, null);
		fx.ctxt.set(EModelService.class, null);
		fx.ctxt.set(MApplication.class, null);
		fx.ctxt.set(IEventBroker.class, new EventBroker());
		fx.ctxt.set(INotifyService.class, fx.make(INotifiyServiceImpl.class));
		fx.make(ManageAddon.class);
		fx.make(QueryAddon.class);
		return fx;
	}

	/** The seeded Shanghai securities account of a fund account (the one the trade panel's account tree offers). */
	public static String shanghaiAccount(UapBook book, String fundAccount) {
		return book.list(PAccount.ExtSecAccnt.getDescriptor().getFullName()).stream().map(PAccount.ExtSecAccnt.class::cast)
				.filter(a -> fundAccount.equals(a.getExtAccntId()) && "XSHG".equals(a.getMarket())).findFirst().get().getExtSecAccntId();
	}

	/** A limit order of a Shanghai stock as the trade panel's entrust submits it. */
	public static void place(CcsEntrustFactory entrusts, String acc, String secAcc, String sec, int side, double price, long qty) throws Throwable {
		CcsSingleEntrust en = entrusts.createCcsSingle(acc, secAcc);
		en.setSec(sec);
		en.setMarket("XSHG");
		en.setSecType("STOCK");
		en.setSide(side);
		en.setOrderType(50);
		en.setPrice(price);
		en.setQuantity(qty);
		en.submit();
	}

	@AfterAll
	static void stop() {
		fx.stop();
	}

	@Test
	void theOrderQueryListsTheSubmittedOrders() throws Throwable {
		OrderMng mng = fx.make(OrderMng.class);
		FundAccount fund = new FundAccount();
		fund.setExtAccntId("F0001");
		fund.setMarketGrp("CCS");
		mng.setFund(fund);
		Set<Order> orders = mng.query(false);
		assertEquals(Set.of("600000", "600036"), orders.stream().map(Order::getSecId).collect(Collectors.toSet()));
	}

	@Test
	void theMailPositionsOfASubSecurityAccountAreItsPositions() throws Throwable {
		// as 邮件指令持仓 (InstructionMailPositionModel.fullQuery) asks for its portfolios' sub security accounts
		List<PInstructionManagement.GetPositionResult> list = fx.make(InstructionApiImpl.class)
				.getSubSecAccntAvalidPosition(PInstructionManagement.GetSubSecAccntAvalidPositionReq.newBuilder().addSubSecAccnts("SS0001"));
		assertEquals(List.of("XSHG 600000 CS SS0001"), list.stream()
				.map(p -> p.getMarket() + " " + p.getSecurityId() + " " + p.getSecurityType() + " " + p.getSubSecAccntId()).collect(Collectors.toList()));
	}

	@Test
	void theInstructionQueryListsTheNewInstruction() throws Throwable {
		// an adjust instruction (调仓指令下达's): its advice's item, a buy of 300 600000
		PInstruction.AdjustPosSecInst item = PInstruction.AdjustPosSecInst.newBuilder().setSecurityId("600000").setSymbol("浦发银行")
				.setMarket("XSHG").setSecurityType("STOCK").setBuyOrderQty(300).build();
		PInstruction.Instruction ins = PInstruction.Instruction.newBuilder().setInstructionId("I9").setName("建仓").setType(16)
				.setDetails(Any.pack(PInstruction.AdjustPosAlgoOrderAdvice.newBuilder().addAdjustPosSecInst(item).build())).build();
		fx.make(InstructionApiImpl.class).newInstruction(ins, 1);
		List<Instruction> list = fx.make(InstructionMng.class).query();
		assertEquals(List.of("I9"), list.stream().map(Instruction::getId).collect(Collectors.toList()));
		// 调仓指令审批 and 调仓指令执行 take its items and their legs (InstructionModel.queryAdjItems): that item, all of it to execute
		assertEquals(List.of("600000 300"), fx.make(InstructionMng.class).getInsAdjuctItems("I9", 1).stream()
				.map(i -> i.getCode() + " " + i.getOrderQtyBuy()).collect(Collectors.toList()));
		assertEquals(List.of("600000 300"), fx.make(InstructionExecMng.class).query(list.get(0), 2, "").stream()
				.map(e -> e.getSecId() + " " + e.getAvailableQty()).collect(Collectors.toList()));
	}

	/**
	 * 场外基金指令详情's executions (its OtcFundExecutionModel set to the instruction I1, whose query asks for I1's only):
	 * of two pushed OTC fills, of I1 and of I2, only I1's is listed.
	 */
	@Test
	void anInstructionsOtcExecutionsTakeNoPushedFillOfAnotherInstruction() throws Throwable {
		OtcFundExecutionModel model = fx.make(OtcFundExecutionModel.class);
		ObInstruction ins = new ObInstruction();
		ins.setId("I1");
		model.setObInstruction(ins);
		MEvent push = new MEvent();
		push.setObj(JsonParser.parseString("{execution: [{execId: 'E1', instructionId: 'I1', side: 'SIDE_SUBSCRIBE', instrument: {marketGroup: 'OTC'}},"
				+ " {execId: 'E2', instructionId: 'I2', side: 'SIDE_SUBSCRIBE', instrument: {marketGroup: 'OTC'}}]}"));
		fx.ctxt.get(MEventService.class).sendEvent("uap.push.ExecEvent", push);
		assertEquals(List.of("I1"), model.getList().stream().map(ObExecutionOtc::getInstructionId).collect(Collectors.toList()));
	}

	/**
	 * The instruction panels' portfolios (InstructionAccountModel, as 组合指令下达 takes them) include one whose
	 * workflow has a distributing step owned by a role that the user's post holds: P0001's workflow WF0028 with a
	 * step of instruction type 3 owned by the role R0001, related to the post POST0001 as 岗位关联角色 relates them.
	 */
	@Test
	void aWorkflowStepOfTheUsersRoleGrantsItsPortfolio() throws Throwable {
		fx.ctxt.get(IBaseApi.class).setPostId("POST0001"); // as sign-in does
		fx.book.keep(PPost.AssignRoleToPostReq.newBuilder().setPostId("POST0001").setRoleId("R0001").build());
		fx.book.list(PWorkflow.WorkflowAttr.getDescriptor().getFullName()).replaceAll(m -> "WF0028".equals(((PWorkflow.WorkflowAttr) m)
				.getWorkflowAttrId()) ? ((PWorkflow.WorkflowAttr) m).toBuilder().addStep(PWorkflow.StepAttr.newBuilder().setStepDescId(4)
						.setStepAttrId("WF0028-4").setWorkflowAttrId("WF0028").setDistributeFlag(true).setInstructionType(3)
						.setOwnerTypeValue(1).addOwner("R0001")).build() : m);
		List<Portfolio> granted = fx.make(InstructionAccountModel.class).getActivePortfolios("3");
		assertNotNull(granted, "no portfolio for the role's step");
		assertEquals(List.of("P0001"), granted.stream().map(Portfolio::getId).collect(Collectors.toList()));
	}

	/**
	 * 历史委托查询: today's range lists the orders placed today (with no withdrawing user, as the
	 * server keeps them then: its id, empty, in the user's place), last year's range lists none.
	 */
	@Test
	void theHistoryOrderQueryListsTodaysOrdersForTodaysRangeOnly() throws Throwable {
		fx.book.list(SingleOrder.getDescriptor().getFullName()).replaceAll(m -> ((SingleOrder) m).toBuilder().setWthUserId("").build());
		LocalDate today = LocalDate.now();
		List<CcsOrder> todays = fx.make(CcsOrderHisServiceImpl.class).getAllCcsData(range("F0001", today, today)).getDataList();
		assertEquals(Arrays.asList("600000 ", "600036 "), todays.stream().map(o -> o.getSecId() + " " + o.getWthUserName())
				.sorted().collect(Collectors.toList()));

		LocalDate lastYear = today.minusYears(1);
		assertEquals(List.of(), fx.make(CcsOrderHisServiceImpl.class)
				.getAllCcsData(range("F0001", lastYear.withDayOfYear(1), lastYear.withMonth(12).withDayOfMonth(31))).getDataList());
	}

	/** The history screens' query by account (dimension 1) of a CCS fund account over a range of days. */
	static <T> HisQueryPage<T> range(String fundAccount, LocalDate begin, LocalDate end) {
		HisQueryPage<T> page = new HisQueryPage<>();
		page.setDimension("1");
		page.setMarketGrp("CCS");
		page.setExtAccntIdList(Arrays.asList(fundAccount));
		page.setBeginDate(begin.format(DateTimeFormatter.BASIC_ISO_DATE));
		page.setEndDate(end.format(DateTimeFormatter.BASIC_ISO_DATE));
		return page;
	}

	@Test
	void theHistoryOrderQueryReadsAllPagesWithTheWithdrawingUser() throws Throwable {
		// the orders as the server keeps them once the signed-in user has withdrawn them
		fx.book.list(SingleOrder.getDescriptor().getFullName())
				.replaceAll(m -> ((SingleOrder) m).toBuilder().setWthUserId(fx.book.get("user")).build());
		HisQueryPage<CcsOrder> page = new HisQueryPage<>();
		page.setDimension("1");
		page.setMarketGrp("CCS");
		page.setExtAccntIdList(Arrays.asList("F0001"));
		page.setBeginDate("20260101");
		page.setEndDate("20991231");
		HisQueryPage<CcsOrder> all = fx.make(CcsOrderHisServiceImpl.class).getAllCcsData(page);
		assertEquals(Arrays.asList("600000 admin", "600036 admin"), all.getDataList().stream()
				.map(o -> o.getSecId() + " " + o.getWthUserName()).sorted().collect(Collectors.toList()));
	}
	/** 大宗交易成交查询: a result of two pages, the second marked the last, is read page after page. */
	@Test
	void theBlockDealQueryReadsEachPageUpToTheLast() throws Throwable {
		BlockQueryMng mng = fx.make(BlockQueryMng.class);
		List<Integer> startRows = new ArrayList<>();
		IBlockQueryApi twoPages = req -> {
			startRows.add(req.getPage().getStartRow());
			if (startRows.size() > 2) {
				throw new cms.tmx.core.MException(1, "asked past the last page");
			}
			return PMarketService.GetTradeCaptureReportsResp.newBuilder()
					.addTrdCptRpt(PPostTrade.TradeCaptureReport.newBuilder().setTradeReportId("T" + startRows.size())
							.setSides(PPostTrade.TrdCapRptSides.newBuilder().addSide(PPostTrade.TrdCapRptSide.getDefaultInstance())))
					.setPage(PBase.Page.newBuilder().setTotalRow(2).setIsLast(startRows.size() == 2)).build();
		};
		Field api = BlockQueryMng.class.getDeclaredField("queryApi");
		api.setAccessible(true);
		api.set(mng, twoPages);
		FundAccount fund = new FundAccount();
		fund.setExtAccntId("F0001");
		assertEquals(2, mng.queryDeal(List.of(fund), null).size());
		assertEquals(List.of(1, 2), startRows);
	}

	/**
	 * 信用未完成委托 (and the other unfinished-order screens) closed, then the settings saved: the closed screen's
	 * model no longer reads its settings, where its settings refresh handler stayed subscribed and kept it alive.
	 */
	@Test
	void aClosedUnfinishedOrderScreensModelNoLongerReadsTheSettings() throws Throwable {
		List<String> reads = new ArrayList<>();
		for (Class<?> type : List.of(MarginUnfinishedOrderModel.class, cms.tmx.query.margin.models.xt.MarginUnfinishedOrderModel.class,
				InstructionUnfinishedOrderModel.class, HkwolunUnfinishedOrderModel.class, UnsharedCcs.class, UnsharedCtp.class)) {
			IEclipseContext screen = fx.ctxt.createChild();
			screen.set(IUserSettingsService.class, (IUserSettingsService) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IUserSettingsService.class }, (o, m, a) -> {
						reads.add(type.getName() + " " + m.getName());
						return null;
					}));
			Object model = ContextInjectionFactory.make(type, screen);
			type.getMethod("setType", String.class, String.class).invoke(model, "1", "menu");
			screen.dispose();
		}
		fx.ctxt.get(MEventService.class).sendEvent(MxDict.SETTINGS_REFRESH, new MEvent());
		assertEquals(List.of(), reads);
	}

	/**
	 * 历史持仓查询's account and portfolio assets, read page by page: a server that answers at most 13 rows (of 27)
	 * to a page of 20 is asked on until the page's 20 rows are in, where the second answer's row 14 was taken for
	 * the total's last row and rows 15 to 20 were lost.
	 */
	@Test
	void aShortAnswerOfTheAssetQueriesIsFollowedToThePagesEnd() throws Throwable {
		HttpClientService capped = new HttpClientService() {
			@Override
			public String doGet(String path, Map<String, String> params, boolean token) {
				int size = Integer.parseInt(params.get("pageSize"));
				int from = (Integer.parseInt(params.get("pageNum")) - 1) * size + 1;
				JsonArray list = new JsonArray();
				for (int row = from; row < from + Math.min(size, 13) && row <= 27; row++) {
					JsonObject item = new JsonObject();
					item.addProperty("investorId", "R" + row);
					item.addProperty("portfolioId", "R" + row);
					list.add(item);
				}
				JsonObject res = new JsonObject();
				res.add("list", list);
				res.addProperty("totalRow", 27);
				JsonObject answer = new JsonObject();
				answer.addProperty("code", "200");
				answer.add("res", res);
				return answer.toString();
			}
		};
		PageInTurn<String, String, ExtAccntDetail> accounts = new PageInTurn<>();
		PageInTurn<String, String, PortfolioDetail> portfolios = new PageInTurn<>();
		for (PageInTurn<?, ?, ?> page : List.of(accounts, portfolios)) {
			page.setStartRow(1);
			page.setPageSize(20);
		}
		AccountDetailServiceImpl accountService = fx.make(AccountDetailServiceImpl.class);
		PortfolioDetailServiceImpl portfolioService = fx.make(PortfolioDetailServiceImpl.class);
		Field accountHttp = AccountDetailServiceImpl.class.getDeclaredField("httpClient");
		Field portfolioHttp = PortfolioDetailServiceImpl.class.getDeclaredField("httpClient");
		accountHttp.setAccessible(true);
		portfolioHttp.setAccessible(true);
		Object accountWas = accountHttp.get(null), portfolioWas = portfolioHttp.get(null);
		try {
			accountHttp.set(null, capped);
			portfolioHttp.set(null, capped);
			accountService.queryNetsInTurn(accounts, "PARTY", "", "");
			portfolioService.queryNetsInTurn(portfolios, "PARTY", "", "");
		} finally {
			accountHttp.set(null, accountWas);
			portfolioHttp.set(null, portfolioWas);
		}
		List<String> rows = IntStream.rangeClosed(1, 20).mapToObj(row -> "R" + row).collect(Collectors.toList());
		assertEquals(rows, accounts.getResList().stream().map(ExtAccntDetail::getInvestorId).collect(Collectors.toList()));
		assertEquals(rows, portfolios.getResList().stream().map(PortfolioDetail::getPortfolioId).collect(Collectors.toList()));
	}

	/** The accounts' mail senders, as 行业持仓汇总 reads them: a server's error answer, which has no list, fails as the mail query. */
	@Test
	void anErrorAnswerOfTheMailSenderQueryFailsAsTheMailQuery() throws Throwable {
		HttpClientService refusing = new HttpClientService() {
			@Override
			public String doGetWithUrl(String url, Map<String, String> params) {
				return "{\"code\":\"500\",\"message\":\"refused\"}";
			}
		};
		AccntEmailServiceImpl service = fx.make(AccntEmailServiceImpl.class);
		Field http = AccntEmailServiceImpl.class.getDeclaredField("httpClient");
		http.setAccessible(true);
		Object was = http.get(null);
		MException failed;
		try {
			http.set(null, refusing);
			failed = assertThrows(MException.class, () -> service.querySendListInTurn(new PageInTurn<String, String, AccntEmail>()));
		} finally {
			http.set(null, was);
		}
		assertEquals("查询邮箱失败", failed.getDesc());
	}

	/** The shared unfinished-order models made afresh, so that their screen's context disposes them. */
	static class UnsharedCcs extends CcsUnfinishedOrderModel {
	}

	static class UnsharedCtp extends CtpUnfinishedOrderModel {
	}
}
