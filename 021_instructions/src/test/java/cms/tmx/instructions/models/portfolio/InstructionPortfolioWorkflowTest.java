package cms.tmx.instructions.models.portfolio;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.datatype.proto.hierarchy.PPost;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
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
 * A portfolio instruction through the model of the portfolio instruct, approve and execute
 * panels, in the started program: the portfolio PF1 of the user's post holds the sub-account SF1
 * of the account A0001 with its Shanghai sub security account SS1 and its Shanghai Stock Connect
 * one SS2, and the signed-in user owns the first step of the portfolio's workflow.
 */
class InstructionPortfolioWorkflowTest {
	private static WorkbenchFixture wb;
	private static RefItem ref;

	@BeforeAll
	static void start() throws Throwable {
		wb = new WorkbenchFixture(
				record(PPost.AssignPortfolioToPostReq.newBuilder(), "portfolio_id: 'PF1' post_id: 'POST0001'"),
				record(PPortfolio.PortfolioDetails.newBuilder(), "party_id: 'P0001' portfolio { portfolio_id: 'PF1'"
						+ " portfolio_name: '组合一' status: 1 }"),
				record(PPortfolio.PortAccntAssignDetails.newBuilder(), "accnt_type: 2 account_id: 'SF1'"
						+ " assign_status: 1 parent_id: 'A0001' portfolio_id: 'PF1'"),
				record(PExtAccnt.ExtAccntDetails.newBuilder(), "party_id: 'P0001' ext_accnt { accnt_id: 'A0001'"
						+ " investor_id: 'I0001' broker_id: '99999' sec_exchange: 'XSHG' status: 1 }"),
				record(PAccount.SubFundAccnt.newBuilder(), "sub_accnt_id: 'SF1' portfolio_id: 'PF1'"
						+ " parent_ext_accnt_id: 'A0001' status: 1 ext_accnt_id: 'F0001' investor_id: 'I0001'"),
				record(PAccount.SubSecAccnt.newBuilder(), "status: 1 sub_sec_accnt_id: 'SS1' sub_accnt_id: 'SF1'"
						+ " ext_sec_accnt_id: 'S0001' ext_accnt_id: 'F0001' portfolio_id: 'PF1' market: 'XSHG'"
						+ " market_grp: 'CCS'"),
				record(PAccount.SubSecAccnt.newBuilder(), "status: 1 sub_sec_accnt_id: 'SS2' sub_accnt_id: 'SF1'"
						+ " ext_sec_accnt_id: 'H0001' ext_accnt_id: 'F0001' portfolio_id: 'PF1' market: 'SHSC'"
						+ " market_grp: 'CCS'"),
				PWorkflow.WorkflowAttr.newBuilder().setPortfolioId("PF1").setWorkflowAttrId("WP1")
						.addStep(PWorkflow.StepAttr.newBuilder().setStepDescId(1).setStepAttrId("SP1")
								.setWorkflowAttrId("WP1").setDistributeFlag(true).setInstructionType(1)
								.setOwnerTypeValue(3).addOwner("10000000001"))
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

	/** The panel's model of the given panel type on the security, holding the instruction if any. */
	private static InstructionPortfolioBaseModel panel(String type, Instruction ins) throws Throwable {
		InstructionPortfolioBaseModel panel = fx(() -> {
			InstructionPortfolioBaseModel m = ContextInjectionFactory.make(InstructionPortfolioBaseModel.class, wb.ctx);
			m.create(type);
			m.getMI().setRefItem(ref);
			m.onSecChange();
			m.setPrice(10.5);
			if (ins != null) {
				m.setInstruction(ins);
				m.setCount(ins.getOrderAdvice().getOrderQty());
				m.getAccDisModel().fillPorfolio(ins);
			}
			return m;
		});
		fx(() -> null); // what the panel's changes started on the JavaFX thread is done
		return panel;
	}

	/** The one instruction on the security that the instruction query lists. */
	private static Instruction query(String sec) throws Throwable {
		List<Instruction> list = ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query();
		list.removeIf(i -> !sec.equals(i.getOrderAdvice().getSec()));
		assertEquals(1, list.size());
		return list.get(0);
	}

	@Test
	void aPortfolioInstructionIsInstructedApprovedAndExecuted() throws Throwable {
		InstructionPortfolioBaseModel instruct = panel("1", null);
		fx(() -> {
			instruct.getAccDisModel().getRoot().getChildren().get(0).getValue().setSelected(true);
			instruct.setCount(1000);
			return null;
		});
		assertEquals("指令提交成功1笔 失败0笔", instruct.submitInstruction());
		NewInstructionReq sent = wb.asked(NewInstructionReq.class).get(0);
		assertEquals("PF1", sent.getInstruction().getPortfolioId());
		assertEquals("SP1", sent.getInstruction().getStepAttrId());

		Instruction ins = query("600000");
		assertEquals("3", ins.getType().getRaw());
		assertEquals("PF1", ins.getPortfolioId());
		assertEquals(1000, ins.getOrderAdvice().getOrderQty());

		wb.asked.clear();
		assertEquals("审批提交成功1笔 失败0笔", panel("3", ins).submitApprove(ins));
		assertEquals(MxDict.WORKFLOW_APPROVE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());

		wb.asked.clear();
		InstructionPortfolioBaseModel execute = panel("4", ins);
		execute.execute(ins);
		assertEquals("下单提交成功1笔 失败0笔", execute.submitOrder());
		assertEquals(MxDict.WORKFLOW_EXECUTE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());
		PMessage.NewOrderSingle order = wb.asked(PMessage.NewOrderSingle.class).get(0);
		assertEquals(ins.getId(), order.getInstructionId());
		assertEquals(1000, order.getOrderQty());
		assertEquals(10.5, order.getPrice());
	}

	@Test
	void aStockConnectPortfolioInstructionTakesTheStockConnectAccount() throws Throwable {
		RefItem hk = wb.ctx.get(IRefDataMng.class).getItem("STOCKSHSC", "SHSC", "00700");
		InstructionPortfHkBaseModel instruct = fx(() -> {
			InstructionPortfHkBaseModel m = ContextInjectionFactory.make(InstructionPortfHkBaseModel.class, wb.ctx);
			m.create("1");
			m.getMI().setRefItem(hk);
			m.onSecChange();
			m.setPrice(380.2);
			return m;
		});
		fx(() -> {
			instruct.getAccDisModel().getRoot().getChildren().get(0).getValue().setSelected(true);
			instruct.setCount(500);
			return null;
		});
		fx(() -> null); // the count is spread over the accounts on the JavaFX thread
		assertEquals("指令提交成功1笔 失败0笔", instruct.submitInstruction());

		Instruction ins = query("00700");
		assertEquals("PF1", ins.getPortfolioId());
		assertEquals("00700", ins.getOrderAdvice().getSec());
		assertEquals("SS2", ins.getOrderAdvice().getAccSecInfoList().get(0).getSecAccntId());
		assertEquals(500, ins.getOrderAdvice().getOrderQty());
	}
}
