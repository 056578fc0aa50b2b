package cms.tmx.instructions.models.regular;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.datatype.proto.workflow.PInstructionManagement.NewInstructionReq;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.query.current.mng.InstructionMng;

import cmx.tmx.data.IRefDataMng;

import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A regular instruction through the trade panel's model as the instruct, approve and execute
 * panels drive it, in the started program. The account A0001 has its fund and Shanghai security
 * account; the signed-in user owns the first step of its workflow, which goes on to an approval
 * step (approve and reject, enable_action 12) and an execute step (reject and execute, 24).
 */
class InstructionCcsWorkflowTest {
	private static WorkbenchFixture wb;
	private static RefItem ref;

	@BeforeAll
	static void start() throws Throwable {
		wb = new WorkbenchFixture(
				record(PExtAccnt.ExtAccntDetails.newBuilder(), "party_id: 'P0001' ext_accnt { accnt_id: 'A0001'"
						+ " investor_id: 'I0001' broker_id: '99999' sec_exchange: 'XSHG' status: 1 }"),
				record(PAccount.ExtFundAccnt.newBuilder(), "ext_accnt_id: 'F0001' parent_accnt_id: 'A0001'"
						+ " market_grp: 'CCS' investor_id: 'I0001' broker_id: '99999' status: 1"),
				record(PAccount.ExtSecAccnt.newBuilder(), "ext_sec_accnt_id: 'S0001' investor_sec_id: 'S0001'"
						+ " ext_accnt_id: 'F0001' market: 'XSHG' market_grp: 'CCS' sub_market: 'A' investor_id: 'I0001'"),
				PWorkflow.WorkflowAttr.newBuilder().setAccntId("A0001").setWorkflowAttrId("WA1")
						.addStep(PWorkflow.StepAttr.newBuilder().setStepDescId(1).setStepAttrId("SA1")
								.setWorkflowAttrId("WA1").setDistributeFlag(true).setInstructionType(1)
								.setOwnerTypeValue(3).addOwner("10000000001"))
						.addStep(PWorkflow.StepAttr.newBuilder().setStepDescId(2).setStepAttrId("SA2").setEnableAction(12))
						.addStep(PWorkflow.StepAttr.newBuilder().setStepDescId(3).setStepAttrId("SA3").setEnableAction(24))
						.build());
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

	/** The panel's model of the given panel type, on the security, holding the instruction if any. */
	private static InstructionCcsBaseModel panel(String type, Instruction ins) throws Throwable {
		return fx(() -> {
			InstructionCcsBaseModel m = ContextInjectionFactory.make(InstructionCcsBaseModel.class, wb.ctx);
			m.create(type);
			m.getMI().setRefItem(ref);
			m.onSecChange();
			m.setPrice(10.5);
			if (ins != null) {
				m.setInstruction(ins);
				m.getAccDisModel().fillAccount(ins);
			}
			return m;
		});
	}

	@Test
	void anInstructionIsInstructedApprovedAndExecutedAsAnOrderOfIt() throws Throwable {
		InstructionCcsBaseModel instruct = panel("1", null);
		fx(() -> {
			instruct.setCount(1000);
			WorkbenchFixture.choose(instruct.getAccDisModel().getRoot(), "F0001"); // the test's account and its security account
			return null;
		});
		assertEquals(List.of(true), instruct.submitAdvice());
		// the instruction enters the account's workflow at its first step
		assertEquals("SA1", wb.asked(NewInstructionReq.class).get(0).getInstruction().getStepAttrId());

		InstructionMng query = ContextInjectionFactory.make(InstructionMng.class, wb.ctx);
		List<Instruction> list = query.query();
		assertEquals(1, list.size());
		Instruction ins = list.get(0);
		// the query lists it at its approval step, where its double-click opens the approve panel
		assertTrue(ins.isIsApproveStep() && !ins.getIsOrderStep());
		assertEquals("2", ins.getType().getRaw());
		assertEquals("600000", ins.getOrderAdvice().getSec());
		assertEquals(1000, ins.getOrderAdvice().getOrderQty());

		wb.asked.clear();
		assertEquals(List.of(true), panel("3", ins).submitApprove(ins));
		PWorkflow.DoActionReq approve = wb.asked(PWorkflow.DoActionReq.class).get(0);
		assertEquals(MxDict.WORKFLOW_APPROVE, approve.getActionId());
		assertEquals(ins.getEntryId(), approve.getEntryId());
		Instruction approved = query.query().get(0); // now at its execute step
		assertTrue(!approved.isIsApproveStep() && approved.getIsOrderStep());

		wb.asked.clear();
		InstructionCcsBaseModel execute = panel("4", ins);
		execute.execute(ins);
		assertEquals(List.of(true), execute.submit(execute.getAccDisModel().getRoot()));
		assertEquals(MxDict.WORKFLOW_EXECUTE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());
		PMessage.NewOrderSingle order = wb.asked(PMessage.NewOrderSingle.class).get(0);
		assertEquals(ins.getId(), order.getInstructionId());
		assertEquals("S0001", order.getExtSecAccntId());
		assertEquals(1000, order.getOrderQty());
		assertEquals(10.5, order.getPrice());
	}

	@Test
	void noQuantityOnTheAccountsInstructsNothing() throws Throwable {
		InstructionCcsBaseModel instruct = panel("1", null);
		fx(() -> {
			instruct.getAccDisModel().getRoot().getChildren().get(0).getValue().setSelected(true);
			return null;
		});
		assertTrue(instruct.submitAdvice().isEmpty());
		assertTrue(wb.asked(NewInstructionReq.class).isEmpty());
	}
}
