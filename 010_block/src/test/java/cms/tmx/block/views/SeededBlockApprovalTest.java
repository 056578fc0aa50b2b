/*
 * Starts a fresh fixture over the shipped seed, records alerts, and wraps the dialog factory so
 * that every dialog answers OK without waiting. It creates a block instruction of 1000 at 100 on
 * account 880005_CNY through SeededBlockTradeTest.instruct. It then puts that instruction on the
 * approval panel with an INSTRUCTION_SET_ON_PANEL event and waits for the quantity field to fill.
 * After committing the field and checking 1000, it presses the order button and expects one
 * success message and status 2 from InstructionMng.
 */
package cms.tmx.block.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.block.models.BlockTradeModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxDict;
import cms.tmx.entity.BlockTradeParam;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.query.current.mng.InstructionMng;
import cms.tmx.utils.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Spinner;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.Test;

/**
 * 大宗交易审批 in the started program against the shipped seed (needs a display, e.g. xvfb-run): a
 * block instruction of a thousand lots (what the seeded account A0005's 1,000,000 buys at 100),
 * shown on the approval panel by the approval's 详情, is approved with the panel's 审批通过 at its
 * quantity.
 */
class SeededBlockApprovalTest {
	@Test
	void aBlockInstructionIsApprovedFromItsPanelWithItsQuantity() throws Throwable {
		WorkbenchFixture wb = new WorkbenchFixture();
		try {
			List<String> shown = new CopyOnWriteArrayList<>();
			wb.noteAlerts(shown);
			// The wrapper still calls the factory made here, so each dialog's content is built,
			// but it returns its own MxDialog whose launch answers OK at once. The dialog the real
			// factory returns goes unused.
			DialogFactory dialogs = ContextInjectionFactory.make(DialogFactory.class, wb.ctx);
			wb.ctx.set(DialogFactory.class, new DialogFactory() { // the order confirmation, with its view, accepted
				@Override
				public MxDialog create(DialogObj obj, String title) {
					dialogs.create(obj, title);
					return new MxDialog(obj) {
						@Override
						public ButtonType launch() {
							return ButtonType.OK;
						}
					};
				}
			});
			BlockTradeModel model = fx(() -> ContextInjectionFactory.make(BlockTradeModel.class, wb.ctx));
			// Only accounts the model offers for "1" are searched. orElseThrow fails the test if
			// 880005_CNY is not among them.
			CcsFundAccount acc = model.getActiveAccMap("1").stream().filter(a -> a.getExtAccntId().equals("880005_CNY"))
					.findFirst().orElseThrow();
			// Reuses BlockTradeJobsTest's builder with this account's security account, another
			// bond and price 100, then overrides the application type, the quantity and the
			// counterparty.
			BlockTradeParam param = BlockTradeJobsTest.param(acc, "A000000005_CNY", "019666", "21国债18", 100, "1");
			param.setApplType(1); // 交易类型 买 (applType 3 is a fixed-income one, approved on its own panel)
			param.setOrderQty(1000);
			param.setPartyId("20001");
			InstructionMng query = ContextInjectionFactory.make(InstructionMng.class, wb.ctx);
			// The instruction returned here is the one the panel event below carries.
			Instruction waiting = SeededBlockTradeTest.instruct(model, param, query);

			// The panel is opened before the event is sent.
			BlockTradeApprovePart part = wb.open("cms.tmx.block.cp.up.left.part.approve", "大宗交易审批");
			fx(() -> { // 详情 of the approval dialog
				MEvent detail = new MEvent();
				detail.put("instruction", waiting);
				wb.ctx.get(MEventService.class).sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, detail);
				return null;
			});
			Node root = fx(part::getContent);
			Spinner<?> qty = (Spinner<?>) root.lookup("#quantitySpn");
			// The spinner is filled only after the event is handled, so the test polls until its
			// editor text is non-empty.
			waitFor(() -> fx(() -> !qty.getEditor().getText().isEmpty()));
			String filled = fx(() -> {
				qty.getEditor().commitValue(); // as the field does when the focus leaves it
				return qty.getEditor().getText();
			});
			// The text is parsed as a long, so the quantity is compared as the number 1000 rather
			// than as the editor's string.
			assertEquals(1000, StringUtils.parseLong(filled));
			fx(() -> {
				((Button) root.lookup("#btnOrder")).fire();
				return null;
			});
			// Exactly one alert is expected after the press, and a fresh query must then show the
			// instruction in status 2.
			assertEquals(List.of("提交成功!"), shown);
			assertEquals("2", query.query().get(0).getStatus().getRaw()); // approved: awaiting its order
		} finally {
			wb.stop();
		}
	}
}
