package cms.tmx.instructions.models.regular;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.workflow.PInstructionManagement.NewInstructionReq;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.User;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.entity.trade.WorkflowTemplete;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.entity.trade.instruction.InstructionLog;
import cms.tmx.entity.trade.instruction.ObLightingInstruction;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.trade.dto.Trade;
import cms.tmx.http.instruction.dto.LightingInsExecLeg;
import cms.tmx.http.instruction.dto.ObLightingInsExecLeg;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.javafx.MxNode;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.instructions.models.lighting.LightingInstructionDialogModel;
import cms.tmx.instructions.viewers.light.InstructionLightingDialog;
import cms.tmx.instructions.viewers.regular.InstructionCcsBasePart;
import cms.tmx.javafx.MxPart;
import cms.tmx.portfolio.models.PortfolioTradeModel;
import cms.tmx.query.current.mng.InstructionMng;
import cms.tmx.query.current.models.InstructionModel;

import cmx.tmx.data.IRefDataMng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.Pane;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.jnativehook.GlobalScreen;
import org.jnativehook.keyboard.NativeKeyListener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A regular instruction through the trade panel's model as the instruct, approve and execute
 * panels drive it, in the started program with the seed as run.sh ships it: the account A0005 has its
 * fund and Shanghai security account A000000005_CNY; the user's post owns the first step of its workflow
 * WF0005, which goes on to an approval step (approve and reject, enable_action 12) and an execute
 * step (reject and execute, 24).
 */
class InstructionCcsWorkflowTest {
	private static WorkbenchFixture wb;
	private static RefItem ref;

	@BeforeAll
	static void start() throws Throwable {
		wb = new WorkbenchFixture();
		ref = wb.ctx.get(IRefDataMng.class).getItem("XSHG", "600000");
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	@BeforeEach
	void clear() {
		wb.asked.clear();
	}

	/** Ticks the fund account of A0005 in the panel's tree and its security accounts, as its check box does. */
	private static void chooseA0005(InstructionCcsBaseModel m) {
		m.getAccDisModel().getRoot().getChildren().filtered(a -> a.getValue().getAcc().getParentId().equals("A0005"))
				.forEach(a -> WorkbenchFixture.choose(m.getAccDisModel().getRoot(), a.getValue().getAcc().getExtAccntId()));
	}

	/** A new instruction of 1000 on A0005 as the instruct panel submits it, as the instruction query lists it. */
	private static Instruction instruct() throws Throwable {
		Set<String> before = query().query().stream().map(Instruction::getId).collect(Collectors.toSet());
		InstructionCcsBaseModel instruct = panel("1", null, 10.5);
		fx(() -> {
			instruct.setCount(1000);
			chooseA0005(instruct);
			return null;
		});
		assertEquals(List.of(true), instruct.submitAdvice());
		// the instruction enters the account's workflow at its first step
		assertEquals("WF0005-1", wb.asked(NewInstructionReq.class).get(0).getInstruction().getStepAttrId());
		return query().query().stream().filter(i -> !before.contains(i.getId())).findFirst().get();
	}

	private static InstructionMng query() {
		return ContextInjectionFactory.make(InstructionMng.class, wb.ctx);
	}

	/** The panel's model of the given panel type, on the security at the price, holding the instruction if any. */
	private static InstructionCcsBaseModel panel(String type, Instruction ins, double price) throws Throwable {
		return fx(() -> {
			InstructionCcsBaseModel m = ContextInjectionFactory.make(InstructionCcsBaseModel.class, wb.ctx);
			m.create(type);
			m.getMI().setRefItem(ref);
			m.onSecChange();
			m.setPrice(price);
			if (ins != null) {
				m.setInstruction(ins);
				m.getAccDisModel().fillAccount(ins);
			}
			return m;
		});
	}

	/** 审批 in the approve panel of the instruction at the price, on the JavaFX thread as its button does: after the rows' recount that the price queued there. */
	private static List<Boolean> approve(Instruction ins, double price) throws Throwable {
		InstructionCcsBaseModel approve = panel("3", ins, price);
		return fx(() -> approve.submitApprove(ins));
	}

	/**
	 * The instruction approved in the approve panel, then executed at the price in the execute panel
	 * (the panels that its double-clicks in the query open), as the query lists it after.
	 */
	private static Instruction executed(Instruction ins, double price) throws Throwable {
		wb.asked.clear();
		assertEquals(List.of(true), approve(ins, price));
		Instruction approved = query().query(List.of(ins.getId())).get(0); // now at its execute step
		assertTrue(!approved.isIsApproveStep() && approved.getIsOrderStep());
		return ordered(approved, price, 0);
	}

	/** The instruction executed in the execute panel at the price, the count of it (0: all that is left), as the query lists it after. */
	private static Instruction ordered(Instruction ins, double price, long count) throws Throwable {
		// its double-click takes what is left to order of it on each account (its resource's legs)
		ContextInjectionFactory.make(InstructionModel.class, wb.ctx).udpateAvailableOrderQty(ins);
		InstructionCcsBaseModel execute = panel("4", ins, price);
		if (count > 0) {
			fx(() -> {
				execute.setCount(count);
				return null;
			});
			fx(() -> null); // the count is spread over the accounts on the JavaFX thread
		}
		execute.execute(ins);
		assertEquals(List.of(true), fx(() -> execute.submit(execute.getAccDisModel().getRoot()))); // as its button does
		return query().query(List.of(ins.getId())).get(0);
	}

	@Test
	void anInstructionIsInstructedApprovedAndExecutedAsAnOrderOfIt() throws Throwable {
		Instruction ins = instruct();
		// the query lists it at its approval step, where its double-click opens the approve panel
		assertTrue(ins.isIsApproveStep() && !ins.getIsOrderStep());
		assertEquals("2", ins.getType().getRaw());
		assertEquals("600000", ins.getOrderAdvice().getSec());
		assertEquals(1000, ins.getOrderAdvice().getOrderQty());

		Instruction executed = executed(ins, 10.5);
		List<PWorkflow.DoActionReq> actions = wb.asked(PWorkflow.DoActionReq.class);
		assertEquals(MxDict.WORKFLOW_APPROVE, actions.get(0).getActionId());
		assertEquals(ins.getEntryId(), actions.get(0).getEntryId());
		assertEquals(MxDict.WORKFLOW_EXECUTE, actions.get(1).getActionId());
		PMessage.NewOrderSingle order = wb.asked(PMessage.NewOrderSingle.class).get(0);
		assertEquals(ins.getId(), order.getInstructionId());
		assertEquals("A000000005_CNY", order.getExtSecAccntId());
		assertEquals(1000, order.getOrderQty());
		assertEquals(10.5, order.getPrice());
		// above the ask, the order filled at once: the instruction's state is its resource's, done,
		// with nothing of it left to execute or to cancel
		assertEquals("执行成功", executed.getOprAndStatus());
		assertTrue(executed.getTransferInfo().getActionInfoList().isEmpty());
		// its row's 进度, 成交金额 and 均价 (its resource's): all 1000 filled at its order's fill price
		double px = wb.book.list(POrderService.SingleOrder.getDescriptor().getFullName()).stream().map(POrderService.SingleOrder.class::cast)
				.filter(o -> o.getResourceId().equals(order.getResourceId())).findFirst().get().getAvgPx();
		assertEquals(100.0, executed.getRatio(), 1e-6);
		assertEquals(px, executed.getAvgPx(), 1e-6);
		assertEquals(px * 1000, executed.getTradeAmount(), 1e-6);
	}

	@Test
	void theQuerysCancelAllCancelsTheInstructionsOrderOnlyAndOffersItsQuantityAgain() throws Throwable {
		// an open order of the portfolio P0001 (组合交易, ticked in its tree among the post's portfolios), not of the instruction
		PortfolioTradeModel pf = fx(() -> ContextInjectionFactory.make(PortfolioTradeModel.class, wb.ctx));
		fx(() -> {
			pf.getAccDisModel().getRoot().getChildren().filtered(p -> "P0001".equals(p.getValue().getPortfolio().getId()))
					.forEach(p -> {
						p.getValue().setSelected(true);
						p.getChildren().forEach(a -> {
							a.getValue().setSelected(true);
							a.getChildren().forEach(s -> s.getValue().setSelected(true));
						});
					});
			pf.getMI().setRefItem(ref);
			pf.onSecChange();
			pf.setPrice(7.5);
			pf.setCount(100);
			return null;
		});
		TreeItem<PortfolioAccountDistribution> sec = pf.getAccDisModel().getRoot().getChildren().get(0).getChildren().get(0)
				.getChildren().get(0);
		WorkbenchFixture.waitFor(() -> fx(() -> sec.getValue().getCount()) == 100); // spread over its security account
		assertEquals("下单提交成功1笔 失败0笔", fx(pf::submit));
		// 400 of the instruction ordered below the ask: the order stays open, 600 left to order
		Instruction ins = instruct();
		assertEquals(List.of(true), approve(ins, 7.0));
		wb.asked.clear();
		Instruction executing = ordered(query().query(List.of(ins.getId())).get(0), 7.0, 400);
		assertEquals(600, executing.getAvailOrderQty());
		String own = wb.asked(PMessage.NewOrderSingle.class).get(0).getExtAccntId(); // A0005's fund account

		// 指令查询: its 全部撤单 (InstructionQueryPart.orderCancel) cancels its own open order only
		wb.asked.clear();
		ContextInjectionFactory.make(InstructionModel.class, wb.ctx).orderCancel(executing, false);
		assertEquals(List.of(own), wb.asked(PMessage.OrderCancelRequest.class).stream().map(PMessage.OrderCancelRequest::getExtAccntId)
				.collect(Collectors.toList()));
		// executable again (its 执行), all 1000 to order, then executed to the end
		Instruction again = query().query(List.of(ins.getId())).get(0);
		assertTrue(again.getIsOrderStep());
		assertEquals(1000, again.getAvailOrderQty());
		assertEquals("执行成功", ordered(again, 10.5, 0).getOprAndStatus());
	}

	@Test
	void theHistoryQueryListsTodaysRejectedAndExecutedInstructions() throws Throwable {
		Instruction rejected = instruct();
		ContextInjectionFactory.make(InstructionModel.class, wb.ctx).batchReject(List.of(rejected));
		Instruction executing = executed(instruct(), 7.0); // below the ask: its order stays unfilled
		// 历史指令查询 (menu 查询 → 历史指令查询) lists the accounts' instructions of the last week as it opens
		MxPart part = wb.open("cms.tmx.query.part.InstructionHisQueryPart", "历史指令查询");
		@SuppressWarnings("unchecked")
		TableView<Instruction> table = fx(() -> (TableView<Instruction>) part.getContent().lookup("#tableInstruction"));
		Map<String, String> states = new HashMap<>();
		for (int i = 0; i < 100 && states.size() < 2; i++) {
			Thread.sleep(100);
			fx(() -> {
				table.getItems().stream().filter(x -> Set.of(rejected.getId(), executing.getId()).contains(x.getId()))
						.forEach(x -> states.put(x.getId(), x.getOprAndStatus()));
				return null;
			});
		}
		assertEquals("驳回", states.get(rejected.getId()));
		assertEquals("执行中", states.get(executing.getId()));
	}

	@Test
	void anInstructionsDetailOpensFromTheQuery() throws Throwable {
		Instruction ins = instruct();
		assertEquals(List.of(true), approve(ins, 10.5));
		// 指令查询 (menu 指令 → 指令查询): its row's 详情
		MxPart part = wb.open("cms.tmx.instructions.part.regular.instruct.query", "指令查询");
		Parent dialog = WorkbenchFixture.detail(part, "tableInstruction", r -> ((Instruction) r).getId().equals(ins.getId()));
		try {
			// 审批日志: its submit and its approval, each by the user at the post
			@SuppressWarnings("unchecked")
			TableView<InstructionLog> log = fx(() -> (TableView<InstructionLog>) dialog.lookup("#tableLog"));
			WorkbenchFixture.waitFor(() -> fx(() -> log.getItems().size() == 2));
			assertEquals(List.of("交易员-下达指令 admin", "交易员-审批 admin"), fx(() -> log.getItems().stream()
					.map(l -> l.getStepDesc() + " " + l.getUserName()).collect(Collectors.toList())));
			// the execution progress: the instruction's leg on its security account (its resource's), and the algorithm orders' view
			@SuppressWarnings("unchecked")
			TableView<InstructionExec> exec = fx(() -> (TableView<InstructionExec>) dialog.lookup("#tableExecution"));
			WorkbenchFixture.waitFor(() -> fx(() -> !exec.getItems().isEmpty()));
			InstructionExec leg = fx(() -> exec.getItems().get(0));
			assertEquals("600000", leg.getInstrument().getSecId());
			assertEquals(1000, leg.getExpectQty());
			assertFalse(fx(() -> ((Pane) dialog.lookup("#paneAlgo")).getChildren().isEmpty()));
		} finally {
			WorkbenchFixture.close(dialog);
		}
	}

	@Test
	void theTradersToChooseOnA0005AreTheUsersOfItsExecuteStepsPost() throws Throwable {
		// as 指令下达's algorithm part (and 篮子指令下达) asks before its confirm, where a three-node risk workflow needs one
		InstructionCcsBaseModel instruct = panel("1", null, 10.5);
		FundAccount acc = fx(() -> instruct.getAccDisModel().getRoot().getChildren()
				.filtered(a -> a.getValue().getAcc().getParentId().equals("A0005")).get(0).getValue().getAcc());
		WorkFlowDescriptor flow = instruct.getWorkFlowByFundAccount(acc);
		assertEquals(WorkflowTemplete.THREE_STEP_RISK.getId(), flow.getId());
		assertEquals(List.of("admin"), instruct.buildTraderSetting(flow).getUsers().stream().map(User::getName)
				.collect(Collectors.toList()));
	}

	@Test
	void anAdviceOnTheAdviceAccountIsListedByTheFastExecuteAndExecuted() throws Throwable {
		Set<String> before = query().query().stream().map(Instruction::getId).collect(Collectors.toSet());
		// 投资建议 (the advice panel, type 2) lists A0006, whose workflow's advising step is the user's post's
		InstructionCcsBaseModel advise = panel("2", null, 10.5);
		fx(() -> {
			advise.setPriceTypeLimitedStg(ContextInjectionFactory.make(MxNode.class, wb.ctx).load("cstr_price_type_limited", "2")); // 限价方式 指定价
			advise.setCount(1000);
			advise.getAccDisModel().getRoot().getChildren().filtered(a -> a.getValue().getAcc().getParentId().equals("A0006"))
					.forEach(a -> WorkbenchFixture.choose(advise.getAccDisModel().getRoot(), a.getValue().getAcc().getExtAccntId()));
			return null;
		});
		// on the JavaFX thread, as the panel's OK does: after the spreading of the count that the count queued there
		assertEquals(List.of(true), fx(advise::submitAdvice));
		assertEquals("WF0006-1", wb.asked(NewInstructionReq.class).get(0).getInstruction().getStepAttrId());
		Instruction ins = query().query().stream().filter(i -> !before.contains(i.getId())).findFirst().get();
		// the advice's workflow (desc 1) goes on to its execute step: 指令快速执行 lists it
		assertEquals(1, ins.getDescId());
		assertTrue(ins.getIsOrderStep() && !ins.isIsApproveStep());
		MxPart part = wb.open("cms.tmx.instructions.viewers.fast.part.InstructionFastExecutePart", "指令快速执行");
		@SuppressWarnings("unchecked")
		TableView<Instruction> table = fx(() -> (TableView<Instruction>) part.getContent().lookup("#tableInstruction"));
		WorkbenchFixture.waitFor(() -> fx(() -> table.getItems().stream().anyMatch(i -> i.getId().equals(ins.getId()))));
		assertTrue(fx(() -> table.getItems().stream().anyMatch(i -> i.getId().equals(ins.getId()))));
		Instruction executed = ordered(ins, 10.5, 0);
		assertEquals("A000000006_CNY", wb.asked(PMessage.NewOrderSingle.class).get(0).getExtSecAccntId());
		assertEquals("执行成功", executed.getOprAndStatus());
	}

	/** The key listeners of the global key hook, which its thread calls on each key. */
	private static class Hook extends GlobalScreen {
		static List<NativeKeyListener> keys() {
			return List.of(eventListeners.getListeners(NativeKeyListener.class));
		}
	}

	/** 指令快速执行, 指令极速执行 and 指令闪电执行 hook their hotkey into the global key hook while open; their tab closed, none answers it. */
	@Test
	void aClosedExecuteScreenNoLongerAnswersTheGlobalHotkey() throws Throwable {
		EPartService parts = wb.ctx.get(EPartService.class);
		for (String[] f : new String[][] { { "cms.tmx.instructions.viewers.fast.part.InstructionFastExecutePart", "指令快速执行" },
				{ "cms.tmx.instructions.viewers.fast.part.InstructionTopSpeedExecutePart", "指令极速执行" },
				{ "cms.tmx.instructions.viewers.light.part.InstructionLightingExecutePart", "指令闪电执行" } }) {
			MxPart part = wb.open(f[0], f[1]);
			WorkbenchFixture.waitFor(() -> Hook.keys().stream().anyMatch(l -> l.getClass().getEnclosingClass() == part.getClass()));
			fx(() -> {
				parts.hidePart(parts.findPart(f[0])); // as its tab's close does
				return null;
			});
			assertFalse(Hook.keys().stream().anyMatch(l -> l.getClass().getEnclosingClass() == part.getClass()), f[1]);
		}
	}

	/** FIX指令审批 fills from a FIX instruction at its approval step, which has no execution job yet: the instruction's quantity. */
	@Test
	void theFixApprovePanelFillsAnInstructionWithoutAJob() throws Throwable {
		MxPart part = wb.open("cms.tmx.instructions.part.fix.approve", "FIX指令审批");
		ObSimpleInstruction ins = new ObSimpleInstruction(); // as FIX指令查询 lists it, its quantity updated
		ins.setType("SimpleDetail");
		ins.setIsApproveStep(true);
		ins.setSecType(ref.getType());
		ins.setSecMarket("XSHG");
		ins.setSecurityCode("600000");
		ins.setAvailOrderQty(1000);
		SimpleDetail detail = new SimpleDetail();
		detail.setSide(Side.SIDE_BUY);
		detail.setOrdType(OrdType.ORD_TYPE_LIMIT);
		detail.setPrice(10.5);
		ins.setOrderDetail(detail);
		MEvent e = new MEvent();
		e.put("instruction", ins);
		fx(() -> {
			wb.ctx.get(MEventService.class).sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, e);
			return null;
		});
		TextField qty = fx(() -> ((Spinner<?>) part.getContent().lookup("#quantitySpn")).getEditor());
		WorkbenchFixture.waitFor(() -> fx(() -> !qty.getText().isEmpty()));
		assertEquals("1,000", fx(qty::getText));
	}

	/** 指令闪电执行's 详情 lists the instruction's legs, each with its security's code and name. */
	@Test
	void theLightingDetailShowsALegsSecurityName() throws Throwable {
		Trade trade = new Trade();
		trade.setMarket("XSHG");
		trade.setSecurityId("600000");
		LightingInsExecLeg leg = new LightingInsExecLeg();
		leg.setTrade(trade);
		ObLightingInsExecLeg row = new ObLightingInsExecLeg();
		row.update(leg);
		MObjFactory of = ContextInjectionFactory.make(MObjFactory.class, wb.ctx);
		TableView<?> table = fx(() -> { // as its row's 详情 opens it (InstructionLightingExecutePart.showDetails)
			InstructionLightingDialog obj = of.create(InstructionLightingDialog.class);
			obj.setObLightingInstruction(new ObLightingInstruction());
			return (TableView<?>) of.create(DialogFactory.class).create(obj, "指令详情").getDialogPane().lookup("#tableDetails");
		});
		LightingInstructionDialogModel model = of.create(LightingInstructionDialogModel.class); // the dialog's
		fx(() -> { // the legs that its query brings
			model.getList().add(row);
			model.changed();
			return null;
		});
		WorkbenchFixture.waitFor(() -> fx(() -> !table.getItems().isEmpty()));
		assertEquals(List.of("600000", "浦发银行"), fx(() -> table.getColumns().stream().filter(c -> Set.of("colSecId", "colSecName").contains(c.getId()))
				.map(c -> c.getCellData(0)).collect(Collectors.toList())));
	}

	@Test
	void anInstructionIsRejectedByTheQuerysQuickApproval() throws Throwable {
		Instruction ins = instruct();
		wb.asked.clear();
		// 指令查询's 快捷审批, its reject button (InstructionQueryPart.batchReject)
		ContextInjectionFactory.make(InstructionModel.class, wb.ctx).batchReject(List.of(ins));
		assertEquals(MxDict.WORKFLOW_REJECT, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());
		Instruction rejected = query().query(List.of(ins.getId())).get(0); // its workflow ended: nothing to approve or execute
		assertFalse(rejected.isIsApproveStep() || rejected.getIsOrderStep());
	}

	/**
	 * 多中心下单 (its part's model: the multi-center account tree, panel type 10) lists the seed's multi-center
	 * account A0073 (investor id 880073@1, counter 77777-01-01) and sends the order on it.
	 */
	@Test
	void aMultiCenterOrderIsSentOnTheSeededMultiCenterAccount() throws Throwable {
		InstructionCcsBaseModel place = fx(() -> {
			InstructionCcsBaseModel m = ContextInjectionFactory.make(InstructionCcsBaseModel.class, wb.ctx);
			m.setAccDistModel(ContextInjectionFactory.make(InstrCcsAccountMcDistributionModel.class, wb.ctx));
			m.create("10");
			m.getMI().setRefItem(ref);
			m.onSecChange();
			m.setPrice(7.5);
			return m;
		});
		fx(() -> {
			place.getAccDisModel().filterAcc();
			WorkbenchFixture.choose(place.getAccDisModel().getRoot(), "880073@1_CNY");
			place.setCount(100);
			return null;
		});
		fx(() -> null); // the count is spread over the accounts on the JavaFX thread
		assertEquals(List.of("880073@1_CNY"), fx(() -> place.getAccDisModel().getRoot().getChildren().stream()
				.map(a -> a.getValue().getAcc().getExtAccntId()).collect(Collectors.toList())));
		assertEquals(List.of(true), fx(() -> place.submit(place.getAccDisModel().getRoot())));
		PMessage.NewOrderSingle order = wb.asked(PMessage.NewOrderSingle.class).get(0);
		assertEquals(List.of("A000000073", "600000", "100"), List.of(order.getExtSecAccntId(), order.getInstrument().getSecurityId(),
				String.valueOf(order.getOrderQty())));
	}

	/**
	 * 按金额 (count strategy 5) of 10,000 under the limit mode 涨跌停价 (3), whose entered price may be 0: the price 10.5 gives 900,
	 * and clearing the price to 0 gives no quantity, not the largest count.
	 */
	@Test
	void aMoneyCountAtAZeroPriceUnderTheLimitModeThreeGivesNoQuantity() throws Throwable {
		InstructionCcsBaseModel instruct = panel("1", null, 10.5);
		fx(() -> {
			chooseA0005(instruct);
			instruct.setPriceTypeLimitedStg(ContextInjectionFactory.make(MxNode.class, wb.ctx).load("cstr_price_type_limited", "3"));
			instruct.setCountStg(ContextInjectionFactory.make(MxNode.class, wb.ctx).load("trade_count_stg", "5"));
			instruct.setMoney(10000);
			return null;
		});
		fx(() -> null); // the recount that the settings queued on the JavaFX thread
		assertEquals(900L, (long) fx(instruct::getCount));
		fx(() -> {
			instruct.setPrice(0);
			return null;
		});
		fx(() -> null); // the recount that the price queued there
		assertEquals(0L, (long) fx(instruct::getCount));
	}

	/**
	 * An instruction on both security accounts of A0005's fund account (weights 2 and 4) fills the approve panel's tree
	 * again (as the execute panel refills it after an order, with no recount then) with the fund account weighing the
	 * sum of its rows, as its quantity is their sum.
	 */
	@Test
	void aFundAccountOfTwoSecurityAccountsWeighsTheSumOfTheirWeights() throws Throwable {
		Instruction ins = instruct();
		AccntSecInfo shanghai = ins.getOrderAdvice().getAccSecInfoList().get(0);
		AccntSecInfo shenzhen = new AccntSecInfo();
		shenzhen.setAccntId(shanghai.getAccntId());
		shenzhen.setSecAccntId("0000000005_CNY");
		shanghai.setOrderWeight(2);
		shenzhen.setOrderWeight(4);
		ins.getOrderAdvice().getAccSecInfoList().add(shenzhen);
		InstructionCcsBaseModel approve = panel("3", ins, 10.5);
		assertEquals(6, (int) fx(() -> {
			approve.getAccDisModel().fillAccount(ins);
			return approve.getAccDisModel().getRoot().getChildren().filtered(a -> a.getValue().getAcc().getParentId().equals("A0005"))
					.get(0).getValue().getWeight();
		}));
	}

	/**
	 * 公平交易's 执行指令 of an approved instruction of 1000 on A0005, whose advice also lists its Shenzhen account with 500
	 * left to order: the 1000 (the dialog's quantity, as the query fills it) is ordered once over the accounts, not on each.
	 */
	@Test
	void aFairTradeOrderOfAnInstructionOnTwoAccountsOrdersItsQuantityOnce() throws Throwable {
		Instruction ins = instruct();
		assertEquals(List.of(true), approve(ins, 10.5));
		Instruction approved = query().query(List.of(ins.getId())).get(0);
		AccntSecInfo shenzhen = new AccntSecInfo();
		shenzhen.setAccntId(approved.getOrderAdvice().getAccSecInfoList().get(0).getAccntId());
		shenzhen.setSecAccntId("0000000005_CNY");
		shenzhen.setOrderAvailableQuantity(500);
		approved.getOrderAdvice().getAccSecInfoList().add(shenzhen);
		approved.setOrderQty(approved.getTotalExpectationQty());
		approved.setOrderPrice(10.5);
		wb.asked.clear();
		ContextInjectionFactory.make(InstructionModel.class, wb.ctx).fairTradeOrderSingle(approved);
		assertEquals(1000, wb.asked(PMessage.NewOrderSingle.class).stream().mapToLong(PMessage.NewOrderSingle::getOrderQty).sum());
	}

	@Test
	void noQuantityOnTheAccountsInstructsNothing() throws Throwable {
		InstructionCcsBaseModel instruct = panel("1", null, 10.5);
		fx(() -> {
			instruct.getAccDisModel().getRoot().getChildren().get(0).getValue().setSelected(true);
			return null;
		});
		assertTrue(instruct.submitAdvice().isEmpty());
		assertTrue(wb.asked(NewInstructionReq.class).isEmpty());
	}

	/**
	 * 指令下达 showing 000001: the code hotkey of a position of 600000 (trade.panel.set.code, sent on the JavaFX thread as the
	 * position query's double-click sends it) presets the price from 600000's buy level one once its quotes are in.
	 */
	@Test
	void theCodeHotkeyOfAnotherSecurityPresetsItsBidPrice() throws Throwable {
		InstructionCcsBasePart part = wb.open("cms.tmx.instructions.viewers.regular.part.InstructionCcsInstructPart", "指令下达");
		InstructionCcsBaseModel m = fx(() -> (InstructionCcsBaseModel) part.getModel());
		hotkey("000001", "XSHE", "0000000005_CNY");
		WorkbenchFixture.waitFor(() -> fx(() -> "000001".equals(m.getMI().getRefItem().getCode())));
		hotkey("600000", "XSHG", "A000000005_CNY");
		WorkbenchFixture.waitFor(() -> fx(() -> "600000".equals(m.getMI().getRefItem().getCode()) && !m.getMI().isClear()
				&& m.getMI().getListBuyHandicap().get(0).getPrice() > 0 && m.getPrice() == m.getMI().getListBuyHandicap().get(0).getPrice()));
		double bid = fx(() -> m.getMI().getListBuyHandicap().get(0).getPrice());
		assertEquals("600000", fx(() -> m.getMI().getRefItem().getCode()));
		assertTrue(bid > 0);
		assertEquals(bid, fx(m::getPrice));
	}

	/** A position's code hotkey: a buy of 100 of the security on the security account. */
	private static void hotkey(String code, String market, String secAccount) throws Throwable {
		fx(() -> {
			MEvent e = new MEvent();
			e.put("sec_code", code);
			e.put("sec_type", "STOCK");
			e.put("count", 100L);
			e.put("side_sell", false);
			e.put(MxDict.SEC_ACCOUNT, secAccount);
			e.put(MxDict.T_MARKET, market);
			wb.ctx.get(MEventService.class).sendEvent(MxDict.TRADE_PANEL_SET_CODE, e);
			return null;
		});
	}
}
