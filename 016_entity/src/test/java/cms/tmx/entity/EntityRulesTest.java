/*
 * Checks entity classes against hand-built protobuf messages, JSON and other entities. Each test
 * fills an entity through update, or feeds a tally type, and then asserts its fields and derived
 * values. MxNode values get their display text from the dictionary that dictionary() installs once
 * with MxNode.setDictMap, so any test comparing getValue() depends on the keys loaded there.
 * Several tests copy an entity, refresh the source, and assert that the copy keeps its old raw
 * codes, so a copy must not share MxNode objects with its source.
 */
package cms.tmx.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.PResource;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.datatype.proto.product.PProduct;
import cms.tmx.datatype.proto.strategy.PMarketMaking;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.datatype.proto.strategy.PStrategyMonitor;
import cms.tmx.define.IDictMap;
import cms.tmx.entity.factory.FuncFactory;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.entity.factory.ProductFactory;
import cms.tmx.entity.trade.CcsRepoPosition;
import cms.tmx.entity.trade.FutureStrategySerialize;
import cms.tmx.entity.trade.Gear;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.entity.trade.ObSingleOrderStdBond;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.XswapHedgeTask;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.entity.trade.instruction.InstructionFlowRecord;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.entity.trade.instruction.Resource;
import cms.tmx.entity.web.resp.ResponseData;
import cms.tmx.http.accnt.dto.AccntSession;
import cms.tmx.http.api.pricingit.ExecMode;
import cms.tmx.http.api.strategy.dto.HedgeStatus;
import cms.tmx.http.api.strategy.dto.HedgeTaskInfo;
import cms.tmx.http.api.strategy.dto.HedgeTaskInfoDetails;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxNode;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the entities hold: how they are filled from the server's messages, the values they
 * derive, and the tallies the batch screens report.
 */
class EntityRulesTest {

	/** A dictionary with the keys the factories below load. */
	@BeforeAll
	static void dictionary() {
		// Map.of takes at most ten pairs, so the first ten dictionaries go into the constructor
		// and the rest are added with putAll. The HashMap wrapper is needed because a Map.of
		// result cannot be changed.
		Map<String, Map<String, String>> dict = new HashMap<>(Map.of(
				"post_status", Map.of("0", "停用", "1", "启用"),
				"credit_type", Map.of("1", "身份证"),
				"party_type", Map.of("1", "机构"),
				"identifier", Map.of("cms.tmx.trade.part.ccs", "普通交易"),
				"module_type", Map.of("1", "菜单"),
				"productType", Map.of("1", "公募"),
				"instruction_status", Map.of("2", "已提交"),
				"market_code", Map.of("XSHG", "上交所", "XSHE", "深交所"),
				"currency_type", Map.of("CNY", "人民币", "HKD", "港币"),
				"submarket_code", Map.of("A", "A股", "B", "B股")));
		dict.putAll(Map.of("status_strategy", Map.of("2", "停止"), "future_strategy_type", Map.of("9", "单边"),
				"status_hedge", Map.of("1", "运行中"), "side", Map.of("49", "买入", "50", "卖出"),
				"instruction_type", Map.of("2", "普通指令")));
		// get(name) returns null for an unknown dictionary, and get(name, key) then throws a
		// NullPointerException. Every dictionary a test reads must therefore be listed above.
		MxNode.setDictMap(new IDictMap() {
			public Map<String, String> get(String name) {
				return dict.get(name);
			}

			public String get(String name, String key) {
				return dict.get(name).get(key);
			}

			// Int keys are turned into strings, so key 1 finds entry "1".
			public String get(String name, int key) {
				return get(name, String.valueOf(key));
			}

			// Does nothing, because all entries are loaded above.
			public void loadDictMap(Class<?> c, String name) {
			}
		});
	}

	@Test
	void partyFromMessageSwapsNamesAndReadsCodes() {
		PartyFactory factory = new PartyFactory();
		factory.init();
		Party party = factory.create();
		// The message's name becomes the full name and its English name the short name. Status 1
		// and certificate type 1 read 启用 and 身份证 from the post_status and credit_type
		// dictionaries.
		party.update(PHierarchy.Party.newBuilder().setPartyId("P001").setName("某某证券股份有限公司").setEnName("某某证券")
				.setStatus(1).setCertificateTypeValue(1).setCertificateCode("91310000").setParentId("P000").build());
		assertEquals("P001", party.getId());
		assertEquals("某某证券股份有限公司", party.getFullName());
		assertEquals("某某证券", party.getName());
		assertEquals("启用", party.getStatus().getValue());
		assertEquals("身份证", party.getCreditType().getValue());
		assertEquals("91310000", party.getCode());

		// Here update takes another Party rather than a message. The source's status is changed
		// after the copy is made.
		Party copy = factory.create();
		copy.update(party);
		assertEquals("1", copy.getStatus().getRaw());
		party.getStatus().setRaw("0");
		assertEquals("1", copy.getStatus().getRaw(), "a copy keeps its own status node");
	}

	@Test
	void funcModulesFromMessagesSortBySortThenId() {
		FuncFactory factory = new FuncFactory();
		factory.init();
		List<FuncModule> menu = new ArrayList<>();
		// Modules F3, F2 and F1 with sort 2, 1 and 2. Sorting by sort and then by id gives F2
		// (sort 1) first, then F1 before F3 (both sort 2).
		for (String[] m : new String[][] { { "F3", "2" }, { "F2", "1" }, { "F1", "2" } }) {
			FuncModule func = factory.create();
			func.update(PRbac.FuncModule.newBuilder().setModuleId(m[0]).setModuleName("模块" + m[0]).setParentId("F0")
					.setSort(Integer.parseInt(m[1])).setIdentifier("cms.tmx.trade.part.ccs").setStatus(1).build());
			menu.add(func);
		}
		Collections.sort(menu);
		assertEquals(Arrays.asList("F2", "F1", "F3"), menu.stream().map(FuncModule::getId).toList());
		// The identifier keeps the raw part id and reads 普通交易 from the identifier dictionary.
		assertEquals("cms.tmx.trade.part.ccs", menu.get(0).getIdentifier().getRaw());
		assertEquals("普通交易", menu.get(0).getIdentifier().getValue());
		assertEquals("启用", menu.get(0).getStatus().getValue());
	}

	@Test
	void productFromDetailsKeepsSharesWithFourDecimals() {
		ProductFactory factory = new ProductFactory();
		factory.init();
		Product product = factory.create();
		product.update(PProduct.ProductDetails.newBuilder().setPartyId("P001").setPartyName("某某证券")
				.setProduct(PProduct.Product.newBuilder().setProductId("PR01").setName("稳健一号").setShares(1000000.5)
						.addBenchmarkId("000300").setBenchmarkType(1).setStatus(1).setType(1))
				.build());
		// Shares of 1000000.5 are formatted with four decimals, as 1000000.5000.
		assertEquals("1000000.5000", product.getShares());
		assertEquals("某某证券", product.getPartyName());
		assertEquals(List.of("000300"), product.getBenchmarkList());

		Product edited = factory.create();
		edited.setBenchmarkList(List.of("000905"));
		edited.setBenchmarkType(2);
		// With true, the benchmark list is replaced by 000905, while the id PR01 read from the
		// message stays.
		product.update(edited, true);
		assertEquals(List.of("000905"), product.getBenchmarkList());
		assertEquals("PR01", product.getId(), "the partial copy leaves the rest");
	}

	@Test
	void batchResultCountsAndDescribes() {
		Result result = new Result();
		result.operate(true);
		result.operate(true);
		result.operate(false);
		result.getReason().append("E001 资金不足");
		assertEquals(2, result.successd);
		assertEquals(1, result.failed);
		// Two successes and one failure. getDesc puts the action word before each count and adds
		// 原因: followed by the reason text.
		assertEquals("撤单成功2笔 失败1笔 原因:E001 资金不足", result.getDesc("撤单"));

		Result allDone = new Result();
		allDone.operate(true);
		// With no failure and no reason, the text ends after the failure count.
		assertEquals("撤单成功1笔 失败0笔", allDone.getDesc("撤单"));
	}

	@Test
	void riskCheckCountsWarningsAndForbids() {
		RiskCheckResult res = new RiskCheckResult();
		res.operate("warn");
		res.operate("forbid");
		res.operate("forbid");
		// PASSED adds to neither tally. Each warn adds one warning and each forbid one forbid.
		res.operate("PASSED");
		assertEquals(1, res.warn);
		assertEquals(2, res.forbid);
	}

	@Test
	void blacklistStatusTextFollowsStatus() {
		Blacklist black = new Blacklist();
		// A new Blacklist reads 停用 until its status is set to true.
		assertEquals("停用", black.getStatusText());
		black.setStatus(true);
		assertEquals("启用", black.getStatusText());
		// Updating from a BlackList message takes both its ip and its status.
		black.update(cms.tmx.datatype.proto.user.PUser.BlackList.newBuilder().setIp("127.0.0.2").setStatus(false).build());
		assertEquals("停用", black.getStatusText());
		assertEquals("127.0.0.2", black.getIp());
	}

	@Test
	void loginSessionStateBecomesFlagCode() {
		AccountStatus status = new AccountStatus();
		// The status node must exist before update, because update writes the raw code into it.
		status.setStatus(new MxNode());
		AccntSession session = new AccntSession();
		session.setInvestorId("880001");
		session.setState("kLoggedIn");
		session.setReason("");
		status.update(session);
		// State kLoggedIn is stored as the raw code X003, and the investor id is copied as is.
		assertEquals("X003", status.getStatus().getRaw());
		assertEquals("880001", status.getInvestorId());
	}

	@Test
	void clearingStepReadsTheRowInColumnOrder() {
		ClearingStep step = new ClearingStep();
		step.setStepType(new MxNode());
		step.setCurrStatus(new MxNode());
		// The row is read by position: column 0 is the name, column 1 the step number and column 2
		// the previous step number.
		step.update(JsonParser.parseString("[\"日终清算\",\"3\",\"2\",\"1\",\"09:00:00\",\"09:05:00\",\"2\"]")
				.getAsJsonArray());
		assertEquals("日终清算", step.getStepName());
		assertEquals("3", step.getStepNo());
		assertEquals("2", step.getFrontStepNo());
		assertEquals("2", step.getCurrStatus().getRaw());
		// update(null) leaves the values already read in place.
		step.update(null);
		assertEquals("3", step.getStepNo());
	}

	@Test
	void webResponseSucceedsOnlyOnCodeZero() {
		Gson gson = new Gson();
		ResponseData<List<String>> ok = gson.fromJson("{\"code\":0,\"message\":\"成功\",\"res\":[\"a\"]}",
				new TypeToken<ResponseData<List<String>>>() {
				}.getType());
		assertTrue(ok.reqSuccess());
		assertEquals(List.of("a"), ok.getRes());
		ResponseData<?> failed = gson.fromJson("{\"code\":500,\"message\":\"出错\"}", ResponseData.class);
		assertFalse(failed.reqSuccess());
		assertNull(failed.getRes());
		// An empty object, like code 500, does not count as success.
		assertFalse(gson.fromJson("{}", ResponseData.class).reqSuccess());
	}

	@Test
	void blockTradeActionIdByPanel() {
		BlockTradeParam param = new BlockTradeParam();
		param.setInstructionPanelType("2");
		// Panel type 2 maps to action 20, 1 to 21, and an empty type to 0.
		assertEquals(20, param.getActionId());
		param.setInstructionPanelType("1");
		assertEquals(21, param.getActionId());
		param.setInstructionPanelType("");
		assertEquals(0, param.getActionId());
	}

	@Test
	void instructionPushIsRecordedOncePerStatus() {
		InstructionFlowRecord first = new InstructionFlowRecord();
		first.setInstructionId("I1");
		first.setInstructionStatusCode("2");
		InstructionFlowRecord again = new InstructionFlowRecord();
		again.setInstructionId("I1");
		again.setInstructionStatusCode("2");
		InstructionFlowRecord next = new InstructionFlowRecord();
		next.setInstructionId("I1");
		next.setInstructionStatusCode("5");
		// Records with the same instruction id and status code compare equal, so a repeated push
		// with status 2 matches the first one. The record with status 5 does not.
		assertEquals(first, again);
		assertFalse(first.equals(next));
	}

	@Test
	void instructionRefreshedFromOneWithoutAResourceKeepsItsOwn() {
		PInstruction.Instruction message = PInstruction.Instruction.newBuilder().setInstructionId("I1").build();
		Instruction shown = new Instruction();
		shown.update(message);
		Resource resource = new Resource();
		shown.setResource(resource);
		Instruction fresh = new Instruction();
		fresh.update(message);
		// fresh has no resource, and refreshing shown from it keeps the very same Resource object,
		// as assertSame checks.
		shown.update(fresh);
		assertSame(resource, shown.getResource());
	}

	@Test
	void historyPageAsksOnlyForTheRowsOfItsPage() {
		HisQueryPage<String> page = new HisQueryPage<>();
		page.setPageSize(300);
		page.initParam();
		PBase.Page.Builder first = PBase.Page.newBuilder();
		// With a page size of 300, each request asks for 150 rows: the first from row 1, the
		// second from row 151. After that, getMod is 0.
		page.updatePage(first);
		assertEquals(1, first.getStartRow());
		assertEquals(150, first.getPageSize());
		PBase.Page.Builder second = PBase.Page.newBuilder();
		page.updatePage(second);
		assertEquals(151, second.getStartRow());
		assertEquals(150, second.getPageSize(), "the rest of the page, not a whole page");
		assertEquals(0, page.getMod());
	}

	@Test
	void orderFilledAfterNewIsNoLongerCancellable() {
		Order order = new Order();
		Instrument instrument = new Instrument();
		instrument.setMarket(new MxNode());
		order.setInstrument(instrument);
		order.setSide(new MxNode());
		order.setOrdStatus(new MxNode());
		POrderService.SingleOrder.Builder msg = POrderService.SingleOrder.newBuilder().setOrderId("O1").setOrderQty(1000);
		order.update(msg.setOrdStatusValue(48).build()); // new
		assertTrue(order.isCanCancel());
		order.update(msg.setOrdStatusValue(50).setCumQty(1000).build()); // filled
		assertFalse(order.isCanCancel());
		// Once the order is filled it can be neither canceled nor selected.
		assertFalse(order.isCanSelect());
	}

	@Test
	void logPagesAreFetchedInSlicesOfAtMost150Rows() {
		LoggerMsgPage<String> page = new LoggerMsgPage<>();
		page.setPageSize(300);
		page.initParam();
		List<Integer> sizes = new ArrayList<>();
		// Each updatePager call takes one slice and lowers getMod. The page of 300 is used up
		// after two slices of 150.
		while (page.getMod() > 0) {
			PBase.Pager.Builder pager = PBase.Pager.newBuilder();
			page.updatePager(pager);
			sizes.add(pager.getPageSize());
		}
		assertEquals(List.of(150, 150), sizes);
		assertEquals(301, page.getStart(), "the next window starts where the page ends");

		// initParam rewinds the page. Slicing with updatePage then gives the same two slices and
		// the same next start, 301.
		page.initParam();
		sizes.clear();
		while (page.getMod() > 0) {
			PBase.Page.Builder slice = PBase.Page.newBuilder();
			page.updatePage(slice);
			sizes.add(slice.getPageSize());
		}
		assertEquals(List.of(150, 150), sizes);
		assertEquals(301, page.getStart());
	}

	@Test
	void accountCopyKeepsItsMarketWhenTheSourceIsRefreshed() {
		SecAccount source = new SecAccount();
		source.setExchange(node("XSHG"));
		source.setCurrency(node("CNY"));
		source.setCategory(node("A"));
		source.setCustodianInstitutionName(node("1"));
		SecAccount copy = new SecAccount();
		copy.update(source);

		// The refresh sets the source to XSHE, HKD and B. The copy made earlier keeps XSHG, CNY
		// and A.
		source.update(PAccount.ExtSecAccnt.newBuilder().setExtSecAccntId("A123").setMarketGrp("CCS").setMarket("XSHE")
				.setCurrencyId("HKD").setSubMarket("B").build());
		assertEquals("XSHE", source.getExchange().getRaw());
		assertEquals("XSHG", copy.getExchange().getRaw());
		assertEquals("CNY", copy.getCurrency().getRaw());
		assertEquals("A", copy.getCategory().getRaw());
	}

	/**
	 * Builds an MxNode holding only the given raw code.
	 */
	private static MxNode node(String raw) {
		MxNode node = new MxNode();
		node.setRaw(raw);
		return node;
	}

	@Test
	void marketOrderAdviceBuildsWithTheDefaultPriceLimit() throws Exception {
		OrderAdvice advice = new OrderAdvice();
		advice.setInstructionType(2);
		advice.setOrdType(49);
		advice.setSec("600000");
		advice.setMarket("XSHG");
		advice.setSide(1);
		// buildAny packs the advice into an Any, which is unpacked here as a SingleOrderAdvice. No
		// price limit was set, and the packed market price limit reads 0.
		PInstruction.SingleOrderAdvice built = advice.buildAny().unpack(PInstruction.SingleOrderAdvice.class);
		assertEquals(49, built.getOrdType());
		assertEquals("600000", built.getSecurityId());
		assertEquals(0, built.getMarketPriceLimitValue());
	}

	@Test
	void futuresLegCumulativeAmountIsPriceTimesFilledQuantity() {
		InstructionExec exec = new InstructionExec();
		exec.setInstrument(new Instrument());
		exec.setSide(node(""));
		exec.update(PResource.LegDetails.newBuilder().setAvgPx(2.5).setCumQty(4)
				.setInstrument(PComponent.Instrument.newBuilder().setSecurityId("IF2412").setSecurityType("FUT")).build());
		// The cumulative amount is the average price times the cumulative quantity: 2.5 × 4 =
		// 10.0.
		assertEquals(10.0, exec.getCumAmount());
	}

	@Test
	void bondOrderRowCopyKeepsItsCodesWhenTheSourceGetsAServerOrder() {
		ObSingleOrderStdBond source = new ObSingleOrderStdBond();
		source.setSide(node("49"));
		source.setStatus(node("48"));
		source.setType(node("50"));
		ObSingleOrderStdBond copy = new ObSingleOrderStdBond();
		copy.setSide(node(""));
		copy.setStatus(node(""));
		copy.setType(node(""));
		copy.update(source);

		SingleOrder order = new SingleOrder();
		order.setExecMode(new ExecMode());
		order.setInstrument(new cms.tmx.http.api.Instrument());
		order.setSide(Side.SIDE_SELL);
		order.setOrdStatus(OrdStatus.ORD_STATUS_FILLED);
		order.setOrdType(OrdType.ORD_TYPE_MARKET);
		// The server order sells, is filled and is a market order. The source's side becomes 50,
		// while the copy keeps its side, status and type codes 49, 48 and 50.
		source.update(order);
		assertEquals("50", source.getSide().getRaw());
		assertEquals("49", copy.getSide().getRaw());
		assertEquals("48", copy.getStatus().getRaw());
		assertEquals("50", copy.getType().getRaw());
	}

	@Test
	void gearCopyKeepsItsStatusWhenTheSourceIsRefreshed() {
		Gear source = new Gear();
		source.setOpStatus(node("1"));
		source.setSoundAlert(node("1"));
		Gear copy = new Gear();
		copy.setOpStatus(node(""));
		copy.setSoundAlert(node(""));
		copy.update(source);

		// Values of 2 replace the source's 1s, and the copy stays at 1.
		source.update(PStrategyMonitor.Gear.newBuilder().setOpStatusValue(2).setSoundAlertValue(2).build());
		assertEquals("2", source.getOpStatus().getRaw());
		assertEquals("1", copy.getOpStatus().getRaw());
		assertEquals("1", copy.getSoundAlert().getRaw());
	}

	@Test
	void repoPositionCopyKeepsItsSideWhenTheSourceIsRefreshed() {
		CcsRepoPosition source = new CcsRepoPosition();
		source.setMarket(node("XSHG"));
		source.setSide(node("1"));
		CcsRepoPosition copy = new CcsRepoPosition();
		copy.setMarket(node(""));
		copy.setSide(node(""));
		copy.update(source);

		// The side arrives packed in an Any, inside the position's extra object. Side 2 is read
		// from the repo position there.
		source.update(PPositionService.ExtPosition.newBuilder().setMarket("XSHG").setObject(Any.pack(PCcsExtra.CcsExtPositionExtra
				.newBuilder().setRepoPosition(PCcsExtra.CcsRepoPosition.newBuilder().setSideValue(2)).build())).build());
		assertEquals("2", source.getSide().getRaw());
		assertEquals("1", copy.getSide().getRaw());
	}

	/** The serializable strategy copy that the library screens export and import. */
	@Test
	void futureCopyIsFilledFromContextSettings() {
		PStrategy.ContextSettings settings = PStrategy.ContextSettings.newBuilder().setContextId("c1")
				.setName(ByteString.copyFromUtf8("卖出")).setCtxStateValue(2).setStrategyTypeValue(10)
				.setDetails(Any.pack(PMarketMaking.MarketMakingContextSettings.newBuilder()
						.setSecurity(PMarketMaking.SecuritySettings.newBuilder().setBidQty(3)).build()))
				.build();
		FutureStrategySerialize copy = new FutureStrategySerialize();
		// The cast to Object makes Java pick the update overload that takes an Object.
		copy.update((Object) settings);
		assertEquals("c1", copy.getContextId());
		assertEquals("卖出", copy.getName());
		assertEquals("2", copy.getStatus());
		// Strategy type 10 is read back as tactics type 9, and the bid quantity 3 is taken from
		// the packed market-making security settings.
		assertEquals("9", copy.getTacticsType());
		assertFalse(copy.isBuy());
		assertEquals(3, copy.getBidQty());
	}

	/** The SBF hedge task rows, filled from the tasks the server sends. */
	@Test
	void sbfTaskWithoutExecPriceFillsBothHedgeLegs() {
		// SBF details with no exec price set. The task reads exec price 0.0, takes leg 1's code
		// and price and leg 2's code and side, and shows that side as 卖出 through the side
		// dictionary.
		HedgeTaskInfoDetails details = new HedgeTaskInfoDetails(HedgeTaskInfoDetails.SBF);
		details.setExecQty(2);
		details.setBond1(instrument("B1"));
		details.setBond1HedgeOrdSide(Side.SIDE_BUY);
		details.setBond1HedgePrice(101.5);
		details.setBond2(instrument("B2"));
		details.setBond2HedgeOrdSide(Side.SIDE_SELL);
		HedgeTaskInfo info = new HedgeTaskInfo();
		info.setTaskId("H1");
		info.setHedgeStatus(HedgeStatus.HEDGE_STATUS_RUNNING);
		info.setInstrument(instrument("F1"));
		info.setDetails(details);
		XswapHedgeTask task = new XswapHedgeTask();
		task.update(info);
		assertEquals(0.0, task.getExecPrice());
		assertEquals("B1", task.getHedgeCode1());
		assertEquals(101.5, task.getHedgePrice1());
		assertEquals("B2", task.getHedgeCode2());
		assertEquals("卖出", task.getHedgeOrdSide2().getValue());
	}

	/**
	 * Builds an API instrument with only its security id set.
	 */
	private static cms.tmx.http.api.Instrument instrument(String id) {
		cms.tmx.http.api.Instrument i = new cms.tmx.http.api.Instrument();
		i.setSecurityId(id);
		return i;
	}
}
