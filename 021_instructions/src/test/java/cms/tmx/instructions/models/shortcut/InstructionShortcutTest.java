/*
 * Runs the shortcut execution of an instruction end to end inside a started workbench shared by
 * the whole class. The static setup seeds account A0001 with its fund account F0001, its security
 * account S0001 and a one-step workflow WA1, then submits one instruction for 1000 of XSHG 600000
 * at 10.5 through InstructionCcsBaseModel. The test picks up that instruction from InstructionMng,
 * executes it and submits it through InstructionShortcutTradeModel, and checks the requests the
 * fixture recorded. The fixture is stopped only after all tests have run.
 */
package cms.tmx.instructions.models.shortcut;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.instructions.models.regular.InstructionCcsBaseModel;
import cms.tmx.instructions.models.regular.InstructionShortcutTradeModel;
import cms.tmx.query.current.mng.InstructionMng;

import cmx.tmx.data.IRefDataMng;

import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The shortcut execution (InstructionShortcutDialog's OK) of an instruction that the shortcut
 * query lists, in the started program: the instruction, given on the account A0001 through the
 * instruct panel, is executed and ordered at the price and count the dialog takes.
 */
class InstructionShortcutTest {
	/**
	 * Shared by the setup, the test and the teardown, so the instruction submitted in start() is
	 * still there when the test queries.
	 */
	private static WorkbenchFixture wb;

	@BeforeAll
	static void start() throws Throwable {
		// S0001 is the security account the order is later expected to carry, reached from the
		// chosen fund account F0001.
		wb = new WorkbenchFixture(
				record(PExtAccnt.ExtAccntDetails.newBuilder(), "party_id: 'D0001' ext_accnt { accnt_id: 'A0001'"
						+ " investor_id: 'I0001' broker_id: '99999' sec_exchange: 'XSHG' status: 1 }"),
				record(PAccount.ExtFundAccnt.newBuilder(), "ext_accnt_id: 'F0001' parent_accnt_id: 'A0001'"
						+ " market_grp: 'CCS' investor_id: 'I0001' broker_id: '99999' status: 1"),
				record(PAccount.ExtSecAccnt.newBuilder(), "ext_sec_accnt_id: 'S0001' investor_sec_id: 'S0001'"
						+ " ext_accnt_id: 'F0001' market: 'XSHG' market_grp: 'CCS' sub_market: 'A' investor_id: 'I0001'"),
				PWorkflow.WorkflowAttr.newBuilder().setAccntId("A0001").setWorkflowAttrId("WA1")
						.addStep(PWorkflow.StepAttr.newBuilder().setStepDescId(1).setStepAttrId("SA1")
								.setWorkflowAttrId("WA1").setDistributeFlag(true).setInstructionType(1)
								.setOwnerTypeValue(3).addOwner("10000000001"))
						.build());
		// The model is built and filled inside fx, which runs the block on the JavaFX thread and
		// hands back its result; the security is set before onSecChange so the change sees it.
		InstructionCcsBaseModel instruct = fx(() -> {
			InstructionCcsBaseModel m = ContextInjectionFactory.make(InstructionCcsBaseModel.class, wb.ctx);
			m.create("1");
			m.getMI().setRefItem(wb.ctx.get(IRefDataMng.class).getItem("XSHG", "600000"));
			m.onSecChange();
			// The instruction is priced at 10.5, so the later order at 10.6 shows that the
			// shortcut's own price is the one sent.
			m.setPrice(10.5);
			WorkbenchFixture.choose(m.getAccDisModel().getRoot(), "F0001"); // the test's account and its security account
			return m;
		});
		// Set in a separate fx call, after the account has been chosen in the previous block.
		fx(() -> {
			instruct.setCount(1000);
			return null;
		});
		// submitted on the JavaFX thread, as the panel's OK does, after the count is spread there
		assertEquals(List.of(true), fx(instruct::submitAdvice));
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	@Test
	void aShortcutExecutionOrdersTheInstructionAtTheEnteredPriceAndCount() throws Throwable {
		// Takes the first listed instruction, which is the one from start() as long as it is the
		// only or first one the query returns.
		Instruction ins = ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query().get(0);
		// Dropping the requests recorded so far makes get(0) below the first request sent by
		// execute and submit.
		wb.asked.clear();
		InstructionShortcutTradeModel model = ContextInjectionFactory.make(InstructionShortcutTradeModel.class, wb.ctx);

		// Execution comes before submit; the first recorded workflow action is expected to be
		// WORKFLOW_EXECUTE.
		model.execute(ins);
		model.submit(ins, 10.6, 400);

		assertEquals(MxDict.WORKFLOW_EXECUTE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());
		PMessage.NewOrderSingle order = wb.asked(PMessage.NewOrderSingle.class).get(0);
		assertEquals(ins.getId(), order.getInstructionId());
		assertEquals("S0001", order.getExtSecAccntId());
		assertEquals(400, order.getOrderQty());
		assertEquals(10.6, order.getPrice());
	}
}
