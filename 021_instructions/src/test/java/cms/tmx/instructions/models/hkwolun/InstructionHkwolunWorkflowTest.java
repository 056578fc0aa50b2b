package cms.tmx.instructions.models.hkwolun;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.datatype.proto.workflow.PInstructionManagement.NewInstructionReq;
import cms.tmx.datatype.proto.workflow.PWorkflow;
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
 * A Stock Connect (港股通) instruction through the model of the hkwolun instruct, approve and
 * execute panels, in the started program: the account A0001 holds a Shanghai Stock Connect
 * security account, and the signed-in user owns the first step of its workflow.
 */
class InstructionHkwolunWorkflowTest {
	private static WorkbenchFixture wb;
	private static RefItem ref;

	@BeforeAll
	static void start() throws Throwable {
		wb = new WorkbenchFixture(
				record(PExtAccnt.ExtAccntDetails.newBuilder(), "party_id: 'P0001' ext_accnt { accnt_id: 'A0001'"
						+ " investor_id: 'I0001' broker_id: '99999' sec_exchange: 'SHSC' status: 1 }"),
				record(PAccount.ExtFundAccnt.newBuilder(), "ext_accnt_id: 'F0001' parent_accnt_id: 'A0001'"
						+ " market_grp: 'CCS' investor_id: 'I0001' broker_id: '99999' status: 1"),
				record(PAccount.ExtSecAccnt.newBuilder(), "ext_sec_accnt_id: 'H0001' investor_sec_id: 'H0001'"
						+ " ext_accnt_id: 'F0001' market: 'SHSC' market_grp: 'CCS' sub_market: 'H' investor_id: 'I0001'"),
				PWorkflow.WorkflowAttr.newBuilder().setAccntId("A0001").setWorkflowAttrId("WA1")
						.addStep(PWorkflow.StepAttr.newBuilder().setStepDescId(1).setStepAttrId("SA1")
								.setWorkflowAttrId("WA1").setDistributeFlag(true).setInstructionType(1)
								.setOwnerTypeValue(3).addOwner("10000000001"))
						.build());
		ref = wb.ctx.get(IRefDataMng.class).getItem("STOCKSHSC", "SHSC", "00700");
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	/** The panel's model of the given panel type on the security, holding the instruction if any. */
	private static InstructionHkwolunBaseModel panel(String type, Instruction ins) throws Throwable {
		InstructionHkwolunBaseModel panel = fx(() -> {
			InstructionHkwolunBaseModel m = ContextInjectionFactory.make(InstructionHkwolunBaseModel.class, wb.ctx);
			m.create(type);
			m.getMI().setRefItem(ref);
			m.onSecChange();
			m.setPrice(380.2);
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

	@Test
	void aStockConnectInstructionIsInstructedApprovedAndExecuted() throws Throwable {
		InstructionHkwolunBaseModel instruct = panel("1", null);
		fx(() -> {
			instruct.getAccDisModel().getRoot().getChildren().get(0).getValue().setSelected(true);
			instruct.setCount(500);
			return null;
		});
		// submitted on the JavaFX thread, as the panel's OK does, after the count is spread there
		assertEquals(List.of(true), fx(instruct::submitAdvice));
		NewInstructionReq sent = wb.asked(NewInstructionReq.class).get(0);
		assertEquals("SA1", sent.getInstruction().getStepAttrId());

		List<Instruction> list = ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query();
		assertEquals(1, list.size());
		Instruction ins = list.get(0);
		assertEquals("00700", ins.getOrderAdvice().getSec());
		assertEquals("SHSC", ins.getOrderAdvice().getMarket());
		assertEquals(500, ins.getOrderAdvice().getOrderQty());

		wb.asked.clear();
		InstructionHkwolunBaseModel approve = panel("3", ins);
		assertEquals(List.of(true), fx(() -> approve.submitApprove(ins)));
		assertEquals(MxDict.WORKFLOW_APPROVE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());

		wb.asked.clear();
		InstructionHkwolunBaseModel execute = panel("4", ins);
		assertEquals(List.of(true), fx(() -> {
			execute.execute(ins);
			return execute.submit(execute.getAccDisModel().getRoot());
		}));
		assertEquals(MxDict.WORKFLOW_EXECUTE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());
		PMessage.NewOrderSingle order = wb.asked(PMessage.NewOrderSingle.class).get(0);
		assertEquals(ins.getId(), order.getInstructionId());
		assertEquals("H0001", order.getExtSecAccntId());
		assertEquals("SHSC", order.getInstrument().getMarket());
		assertEquals(500, order.getOrderQty());
	}
}
