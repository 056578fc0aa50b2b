/*
 * Starts the program through WorkbenchFixture, seeded with one fund account, one security account
 * and a one-step workflow, and records every alert text instead of showing a dialog. The first
 * test takes one instruction through the block trade model: it submits it, reads it back through
 * InstructionMng, approves it, then executes it and places a trade report. Each step is checked
 * against the requests recorded by the fixture. The second test opens the instruction screen and
 * fills its form one field at a time. After each field it presses the order button and expects
 * exactly one message, naming the next rule still unmet.
 */
package cms.tmx.block.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.block.models.BlockTradeModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.IUIService;
import cms.tmx.core.MEvent;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.datatype.proto.workflow.PInstructionManagement.NewInstructionReq;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.define.MxDict;
import cms.tmx.entity.BlockTradeParam;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.TradeCaptureReportAdvice;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.instructions.WorkbenchFixture.Step;
import cms.tmx.query.current.mng.InstructionMng;

import cmx.tmx.data.IRefDataMng;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The block trade screens in the started program, signed in against the gateway stand-in (needs a
 * display, e.g. xvfb-run): an instruction made by the instruction screen's model, shown by the
 * instruction query, approved and executed as a trade report of it; then the order button's checks
 * of the instruction screen, each with the screen's own message.
 */
class BlockTradeJobsTest {
	/** The messages the screens showed. */
	private static final List<String> shown = new CopyOnWriteArrayList<>();
	/**
	 * One running program serves both tests, so anything one test leaves behind is still there for
	 * the other.
	 */
	private static WorkbenchFixture wb;

	/**
	 * The step id SA1 given here is the step the first test expects on the new instruction
	 * request. The account A0001 is where the product PD0001 checked there comes from.
	 */
	@BeforeAll
	static void start() throws Throwable {
		// the seed's account A0001 (product PD0001) with a fund and Shanghai security account, signed for block
		// trades; the signed-in user owns the first step of its workflow
		wb = new WorkbenchFixture(
				record(PAccount.ExtFundAccnt.newBuilder(), "ext_accnt_id: 'F0001' parent_accnt_id: 'A0001'"
						+ " market_grp: 'CCS' investor_id: 'I0001' broker_id: '99999' status: 1 risk_agreement: 1"),
				record(PAccount.ExtSecAccnt.newBuilder(), "ext_sec_accnt_id: 'S0001' investor_sec_id: 'S0001'"
						+ " ext_accnt_id: 'F0001' market: 'XSHG' market_grp: 'CCS' sub_market: 'A' investor_id: 'I0001'"),
				PWorkflow.WorkflowAttr.newBuilder().setAccntId("A0001").setWorkflowAttrId("WA1")
						.addStep(PWorkflow.StepAttr.newBuilder().setStepDescId(1).setStepAttrId("SA1")
								.setWorkflowAttrId("WA1").setDistributeFlag(true).setInstructionType(1)
								.setOwnerTypeValue(3).addOwner("10000000001"))
						.build());
		// the screens' messages are noted instead of waiting for the user
		wb.ctx.set(MxAlert.class, new MxAlert() {
			// Every caller gets true without any dialog, and each text is added to shown in call
			// order.
			@Override
			public boolean alert(AlertType type, String info) {
				shown.add(info);
				return true;
			}
		});
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	/** A buy of 100 lots of a Shanghai bond at 101.5 on the account's security account, as the screen builds it. */
	private static BlockTradeParam param(CcsFundAccount acc, String panel) {
		// Fixes the bond 019547 and the price 101.5 that the first test's assertions check, and
		// also turns on the RTGS flag, which the general overload leaves unset.
		BlockTradeParam param = param(acc, "S0001", "019547", "国债一号", 101.5, panel);
		param.setRtgs(true);
		return param;
	}

	/** A buy of 100 lots of the Shanghai bond at the price on the security account, as the screen builds it. */
	static BlockTradeParam param(CcsFundAccount acc, String secAccount, String code, String symbol, double price, String panel) {
		SecAccount sec = new SecAccount();
		sec.setExtSecAccntId(secAccount);
		BlockTradeParam param = new BlockTradeParam();
		param.setFundAccount(acc);
		param.setExtAccntId(acc.getExtAccntId());
		param.setSecAccount(sec);
		param.setExtSecAccntId(secAccount);
		Instrument ins = new Instrument();
		ins.setSecId(code);
		ins.setSymbol(symbol);
		ins.setSecType("BOND");
		ins.getMarket().setRaw("XSHG");
		ins.setApplId("054");
		param.setInstrument(ins);
		param.setApplType(3);
		param.setSide(49);
		param.setTradeReportType(1);
		param.setPrice(price);
		param.setOrderQty(100);
		param.setConfirmId("8001");
		param.setOtherTrader("T01");
		param.setInstructionPanelType(panel);
		return param;
	}

	@Test
	void anInstructionIsShownByTheQueryApprovedAndExecutedAsATradeReportOfIt() throws Throwable {
		// The model is made with the running program's context, so its injected services are the
		// program's own.
		BlockTradeModel model = fx(() -> ContextInjectionFactory.make(BlockTradeModel.class, wb.ctx));
		// the instruction screen offers the accounts whose workflow lets the user instruct
		CcsFundAccount acc = model.getActiveAccMap("1").iterator().next();
		BlockTradeParam param = param(acc, "1");
		param.setAction("大宗交易下达指令");
		// submitAdvice returns nothing, so the lambda returns null.
		fx(() -> {
			model.submitAdvice(param);
			return null;
		});

		// Nothing has been cleared yet, so the first recorded NewInstructionReq is the one the
		// submit above sent.
		NewInstructionReq req = wb.asked(NewInstructionReq.class).get(0);
		assertEquals("SA1", req.getInstruction().getStepAttrId());
		assertEquals("PD0001", req.getInstruction().getProductId());
		// a Shanghai bond is counted in lots of ten
		assertEquals(100 * 101.5 * 10, req.getInstruction().getEstimatedOrderAmount());

		// The query reads back what the submit produced, and exactly one instruction is expected.
		List<Instruction> list = ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query();
		assertEquals(1, list.size());
		Instruction ins = list.get(0);
		// the query shows a trade report advice of application type 3 (a query) as type 34 (InstructionMng.getResource)
		assertEquals("34", ins.getType().getRaw());
		// The advice must keep the bond, side 49, price 101.5 and confirm id 8001 that were set in
		// param.
		TradeCaptureReportAdvice advice = ins.getTrdCtrRptAdvice();
		assertEquals("019547", advice.getSecId());
		assertEquals(49, advice.getSide());
		assertEquals(101.5, advice.getPrice());
		assertEquals("8001", advice.getConfirmId());

		// Clearing the recorded requests before each step lets get(0) pick the request that this
		// step sent.
		wb.asked.clear();
		// Approval must send a DoActionReq carrying the approve action and the instruction's own
		// entry id.
		model.approve(ins);
		PWorkflow.DoActionReq approve = wb.asked(PWorkflow.DoActionReq.class).get(0);
		assertEquals(MxDict.WORKFLOW_APPROVE, approve.getActionId());
		assertEquals(ins.getEntryId(), approve.getEntryId());

		wb.asked.clear();
		// Execute and submit together must produce two requests: the workflow execute action, and
		// a trade report whose reference is the instruction id and which carries 100 at 101.5,
		// side 49, on S0001.
		model.execute(ins);
		// Panel "4" together with the reference id ties the placed report to the approved
		// instruction.
		BlockTradeParam order = param(acc, "4");
		order.setReferenceId(ins.getId());
		model.submit(order);
		assertEquals(MxDict.WORKFLOW_EXECUTE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());
		PPostTrade.TradeCaptureReport report = wb.asked(PPostTrade.TradeCaptureReport.class).get(0);
		assertEquals(ins.getId(), report.getReference());
		assertEquals("S0001", report.getExtSecAccntId());
		assertEquals(100, report.getLastQty());
		assertEquals(101.5, report.getLastPx());
		assertEquals(49, report.getSides().getSide(0).getSideValue());
	}

	@Test
	void theOrderButtonNamesWhatIsMissingOrWrong() throws Throwable {
		// The same id both opens the function through navigate and finds the part in the part
		// service.
		String id = "cms.tmx.block.part.BlockTradeInstructionPart";
		BlockTradeInstructionPart part = fx(() -> {
			MEvent open = new MEvent(); // the menu's function opened
			open.put("id", id);
			open.put(MxDict.PART_NAME, "大宗交易指令");
			wb.ctx.get(IUIService.class).navigate(open);
			return (BlockTradeInstructionPart) wb.ctx.get(EPartService.class).findPart(id).getObject();
		});
		// The part's content may not exist yet when navigation returns. This polls every 100 ms
		// for up to 300 tries, about 30 seconds.
		for (int i = 0; i < 300 && fx(part::getContent) == null; i++) {
			Thread.sleep(100);
		}
		Node root = fx(part::getContent);
		// This reference item for XSHG 600000 is handed to doChange, just as a pick from the code
		// suggestions would be.
		RefItem stock = wb.ctx.get(IRefDataMng.class).getItem("XSHG", "600000");
		// each time the form is completed up to the next rule, the order button names it
		String[] expected = { "委托前，请阅读并确认《风险揭示书及协议书》", "无效合约代码", "无效价格", "无效数量", "约定号不可为空",
				"交易单元不可为空" };
		// Each step fills one more field, and the press that follows must name expected[i], the
		// rule the next step then satisfies. The last step still leaves one rule unmet, so every
		// press ends in a message.
		Step<?>[] fills = { () -> {
			((ComboBox<?>) root.lookup("#cmbAccnt")).getSelectionModel().select(0); // its order button is enabled
			return null;
		}, () -> {
			((CheckBox) root.lookup("#checkBoxAgreement")).setSelected(true);
			return null;
		}, () -> {
			part.doChange(stock, "600000"); // the code chosen from the suggestions
			return null;
		}, () -> editor(root, "#priceSpn", "7.50"), () -> editor(root, "#quantitySpn", "1000"), () -> {
			((TextField) root.lookup("#appointNum")).setText("8001");
			return null;
		} };
		// Each round fills, clears shown, fires the button and expects exactly one message, so a
		// stray or a missing alert fails that round.
		for (int i = 0; i < fills.length; i++) {
			fx(fills[i]);
			fx(() -> null); // what the change left for later on the same thread
			// Clearing after the fill drops any message the fill itself caused, so only the
			// message from the press is compared.
			shown.clear();
			fx(() -> {
				((Button) root.lookup("#btnOrder")).fire();
				return null;
			});
			assertEquals(List.of(expected[i]), shown);
		}
	}

	/**
	 * Sets only the spinner's editor text, without committing it. It returns null so it can serve
	 * as a Step.
	 */
	private static Object editor(Node root, String id, String text) {
		((Spinner<?>) root.lookup(id)).getEditor().setText(text);
		return null;
	}
}
