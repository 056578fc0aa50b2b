/*
 * Drives the Stock Connect account panels end to end against one started workbench. The fixture
 * and the 00700 reference item are set up once for all tests. Each test builds a panel model of a
 * given type through panel, chooses an account and a count, and submits. It then checks the
 * requests recorded in the fixture's asked list and the instructions that the instruction query
 * returns. The instruct test chains panel types 1, 3 and 4 on one queried instruction, so approve
 * must follow instruct and execute must follow approve.
 */
package cms.tmx.instructions.models.hkwolun;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService.SingleOrder;
import cms.tmx.datatype.proto.workflow.PInstructionManagement.NewInstructionReq;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.instructions.models.regular.InstructionHkwolunBaseModel;
import cms.tmx.query.current.mng.InstructionMng;

import cmx.tmx.data.IRefDataMng;

import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Stock Connect (港股通) through the model of the hkwolun place, instruct, approve and execute panels,
 * in the started program on the seed as shipped: the account A0005 (fund account 880005_CNY) holds
 * the Shanghai Stock Connect securities account H000000005_CNY, and the user's post instructs on it
 * (the first step of its workflow WF0005), approves and executes.
 */
class InstructionHkwolunWorkflowTest {
	/**
	 * Shared by every test and stopped once after them all. Its asked list keeps every request
	 * sent, so a test that reads asked(...).get(0) clears the list first; otherwise it would read
	 * an earlier test's request.
	 */
	private static WorkbenchFixture wb;
	/**
	 * The 00700 item in the SHSC market, looked up once after start. panel sets it on every model,
	 * and the tick test reads its price unit and scale once a quote has arrived.
	 */
	private static RefItem ref;

	@BeforeAll
	static void start() throws Throwable {
		wb = new WorkbenchFixture();
		ref = wb.ctx.get(IRefDataMng.class).getItem("STOCKSHSC", "SHSC", "00700");
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	/** The panel's model of the given panel type on the security, holding the instruction if any. */
	private static InstructionHkwolunBaseModel panel(String type, Instruction ins) throws Throwable {
		InstructionHkwolunBaseModel panel = fx(() -> {
			// The model is made through the injection context, so its services come from the
			// started workbench. The steps then run in a fixed order: panel type, then security,
			// then the security-change handler, then the price 380.2.
			InstructionHkwolunBaseModel m = ContextInjectionFactory.make(InstructionHkwolunBaseModel.class, wb.ctx);
			m.create(type);
			m.getMI().setRefItem(ref);
			m.onSecChange();
			m.setPrice(380.2);
			// Only approve and execute panels pass an instruction. For those, the count is taken
			// from the instruction's advised quantity and the account tree is filled from the
			// instruction.
			if (ins != null) {
				m.setInstruction(ins);
				m.setCount(ins.getOrderAdvice().getOrderQty());
				m.getAccDisModel().fillAccount(ins);
			}
			return m;
		});
		fx(() -> null); // what the panel's changes started on the JavaFX thread is done
		return panel;
	}

	/** Whether the instruction is on the given securities account. */
	private static boolean onAccount(Instruction ins, String secAccount) {
		// True when any securities-account entry of the advice carries this id. An advice with no
		// entries gives false.
		return ins.getOrderAdvice().getAccSecInfoList().stream().anyMatch(a -> secAccount.equals(a.getSecAccntId()));
	}

	/**
	 * 港股通投资建议 (panel "2") lists the advice account A0006 by its Shanghai Stock Connect securities account
	 * H000000006_CNY (without one it listed nothing), which takes the advice, sent into its workflow WF0006.
	 */
	@Test
	void aStockConnectAdviceIsSentOnTheSeededAdviceAccount() throws Throwable {
		wb.asked.clear();
		InstructionHkwolunBaseModel advise = panel("2", null);
		fx(() -> {
			// The account is chosen by its fund account 880006_CNY, but the stored instruction is
			// checked below by its securities account H000000006_CNY.
			WorkbenchFixture.choose(advise.getAccDisModel().getRoot(), "880006_CNY");
			advise.setCount(100);
			return null;
		});
		// The whole result list is compared, so an extra entry or a false entry also fails the
		// test.
		assertEquals(List.of(true), fx(advise::submitAdvice));
		// WF0006-1 is the first step of the advice account's workflow WF0006, which is the step id
		// the request must carry.
		assertEquals("WF0006-1", wb.asked(NewInstructionReq.class).get(0).getInstruction().getStepAttrId());
		// All stored instructions are counted rather than only the first one, so exactly one
		// advice may sit on H000000006_CNY in the shared workbench.
		assertEquals(1, ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query().stream()
				.filter(i -> onAccount(i, "H000000006_CNY")).count());
	}

	/**
	 * 港股通指令下达 on 00700 (about 380): once its quote has come, its tick is the Hong Kong price unit of that
	 * band, 0.2, and its prices keep one decimal (the price spinners' scale; with no price units they lost it).
	 */
	@Test
	void aStockConnectQuoteKeepsTheTickOfItsPriceBand() throws Throwable {
		InstructionHkwolunBaseModel instruct = panel("1", null);
		// The test polls until the quote has set a positive now price; the price unit and scale
		// are only meaningful after that.
		WorkbenchFixture.waitFor(() -> fx(() -> instruct.getMI().getNowPrice() > 0));
		assertEquals(List.of(0.2, 1), fx(() -> List.of(ref.getPriceUnit(), ref.getScale())));
	}

	@Test
	void aStockConnectOrderIsSentOnTheSeededAccountAndFilled() throws Throwable {
		wb.asked.clear();
		InstructionHkwolunBaseModel place = panel("0", null);
		fx(() -> {
			WorkbenchFixture.choose(place.getAccDisModel().getRoot(), "880005_CNY");
			place.setPrice(418); // the up limit: it crosses the ask
			place.setCount(100);
			return null;
		});
		fx(() -> null); // the count is spread over the accounts on the JavaFX thread
		// submit is given the root of the account tree, so the order covers whatever account is
		// chosen beneath it.
		assertEquals(List.of(true), fx(() -> place.submit(place.getAccDisModel().getRoot())));
		// Only the first NewOrderSingle is read, which is why asked was cleared at the start of
		// this test.
		PMessage.NewOrderSingle order = wb.asked(PMessage.NewOrderSingle.class).get(0);
		assertEquals("H000000005_CNY", order.getExtSecAccntId());
		assertEquals("SHSC", order.getInstrument().getMarket());
		// kept and filled at once, as any exchange order that crosses the quote (港股通委托 lists it so)
		SingleOrder kept = wb.book.list(SingleOrder.getDescriptor().getFullName()).stream().map(SingleOrder.class::cast)
				.filter(o -> o.getPrice() == 418).findFirst().get();
		// The kept order is found by its price 418, which in this file only this test uses. A
		// status of filled and a cumulative quantity of 100 together show the whole count was
		// filled.
		assertEquals(List.of("00700", "H000000005_CNY", BsDict.ORD_STATUS_FILLED, "100"), List.of(kept.getInstrument().getSecurityId(),
				kept.getExtSecAccntId(), String.valueOf(kept.getOrdStatusValue()), String.valueOf((long) kept.getCumQty())));
		// the account's row shows its Stock Connect available (可用, which 可买 divides): the seeded 1,000,000 less what its Stock Connect buys paid
		double paid = wb.book.list(SingleOrder.getDescriptor().getFullName()).stream().map(SingleOrder.class::cast)
				.filter(o -> o.getExtSecAccntId().matches("[HK]000000005_CNY")).mapToDouble(SingleOrder::getTradeAmount).sum();
		// paid adds up the trade amounts of all kept orders on the H or K securities account of
		// account 5, so Stock Connect buys from other tests on those accounts count too. shown
		// reads the Stock Connect available from the 880005_CNY row of the panel's tree.
		WorkbenchFixture.Step<Double> shown = () -> fx(() -> place.getAccDisModel().getRoot().getChildren().filtered(a -> "880005_CNY"
				.equals(a.getValue().getAcc().getExtAccntId())).get(0).getValue().getAcc().getHkAvailable());
		// The row updates later, so the test waits for the same expected value it asserts next.
		// For example, a paid total of 38,000 would have to show 962,000.
		WorkbenchFixture.waitFor(() -> shown.run() == 1_000_000 - paid);
		// Also requires that the fill paid something, so the available cannot match merely because
		// nothing was paid.
		assertEquals(List.of(true, 1_000_000 - paid), List.of(kept.getTradeAmount() > 0, shown.run()));
	}

	@Test
	void aStockConnectInstructionIsInstructedApprovedAndExecuted() throws Throwable {
		wb.asked.clear();
		InstructionHkwolunBaseModel instruct = panel("1", null);
		fx(() -> {
			WorkbenchFixture.choose(instruct.getAccDisModel().getRoot(), "880005_CNY");
			instruct.setCount(500);
			return null;
		});
		// submitted on the JavaFX thread, as the panel's OK does, after the count is spread there
		assertEquals(List.of(true), fx(instruct::submitAdvice));
		NewInstructionReq sent = wb.asked(NewInstructionReq.class).get(0);
		assertEquals("WF0005-1", sent.getInstruction().getStepAttrId());

		List<Instruction> list = ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query();
		// Narrowed to instructions on H000000005_CNY; exactly one must be left.
		list.removeIf(i -> !onAccount(i, "H000000005_CNY"));
		assertEquals(1, list.size());
		Instruction ins = list.get(0);
		assertEquals("00700", ins.getOrderAdvice().getSec());
		assertEquals("SHSC", ins.getOrderAdvice().getMarket());
		assertEquals(500, ins.getOrderAdvice().getOrderQty());

		// Cleared before each step, so get(0) reads only the request of that step.
		wb.asked.clear();
		// Built on the queried instruction, which fills the panel's count (500) and its accounts.
		InstructionHkwolunBaseModel approve = panel("3", ins);
		assertEquals(List.of(true), fx(() -> approve.submitApprove(ins)));
		assertEquals(MxDict.WORKFLOW_APPROVE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());

		wb.asked.clear();
		InstructionHkwolunBaseModel execute = panel("4", ins);
		// execute runs first and submit second, in one call. The order sent must carry the
		// instruction's id, which ties it to the workflow's execute action.
		assertEquals(List.of(true), fx(() -> {
			execute.execute(ins);
			return execute.submit(execute.getAccDisModel().getRoot());
		}));
		assertEquals(MxDict.WORKFLOW_EXECUTE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());
		PMessage.NewOrderSingle order = wb.asked(PMessage.NewOrderSingle.class).get(0);
		assertEquals(ins.getId(), order.getInstructionId());
		assertEquals("H000000005_CNY", order.getExtSecAccntId());
		assertEquals("SHSC", order.getInstrument().getMarket());
		assertEquals(500, order.getOrderQty());
	}
}
