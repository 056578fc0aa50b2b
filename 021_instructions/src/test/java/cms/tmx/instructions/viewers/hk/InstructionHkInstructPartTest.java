/*
 * Drives the Hong Kong instruct part the way a user does and checks that the entered instruction
 * reaches the HK instruction query. The part is opened through EPartService, the code is retyped
 * until the model has resolved the security, an account is chosen, 800 is typed into the quantity
 * spinner and the order button is fired. The query's result count before and after is compared by
 * polling, and the newly listed entry is checked. The fixture is stopped in finally, whatever the
 * outcome.
 */
package cms.tmx.instructions.viewers.hk;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.mng.HKInstructionMng;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.Test;

/**
 * The Hong Kong instruct screen (menu 指令 → 港股指令下达) as the user works it, in the started program
 * with the REST stand-in: the code typed finds the security, the quantity is typed into the
 * quantity spinner, the seeded Hong Kong account A0007 is ticked and the buy button submits; the
 * instruction is then listed by the HK instruction query. The confirmation before ordering is the
 * user's setting (the page's ordMessage), here off.
 */
class InstructionHkInstructPartTest {
	@Test
	void anInstructionEnteredOnTheScreenIsListedByTheHkQuery() throws Throwable {
		WorkbenchFixture wb = new WorkbenchFixture(true);
		try {
			// The part is shown and activated on the JavaFX thread, and its object is cast to
			// reach its fields.
			InstructionHkInstructPart p = fx(() -> {
				EPartService parts = wb.ctx.get(EPartService.class);
				MPart part = parts.showPart(parts.findPart("cms.tmx.instructions.viewers.hk.part.InstructionHkInstructPart"),
						EPartService.PartState.ACTIVATE);
				return (InstructionHkInstructPart) part.getObject();
			});
			// Retries at most 60 times with a one-second pause, stopping as soon as the model's
			// name matches; the text is cleared before 00005 is set so the field sees a change
			// each time.
			for (int i = 0; i < 60 && !"汇丰控股".equals(fx(p.model::getName)); i++) { // the XHKG stocks load after sign-in
				fx(() -> {
					p.txtCode.requestFocus(); // the suggestions follow the focused code field
					p.txtCode.setText("");
					p.txtCode.setText("00005");
					return null;
				});
				Thread.sleep(1000);
			}
			HKInstructionMng query = ContextInjectionFactory.make(HKInstructionMng.class, wb.ctx);
			IFundAccountService accounts = wb.ctx.get(IFundAccountService.class);
			// The count before ordering, so the new instruction is told apart from any already
			// listed.
			int before = query.query(accounts.getExtAssetFundAccs(), "OTC").size();
			fx(() -> {
				WorkbenchFixture.choose(p.model.getAccDisModel().getRoot(), "F0007"); // the seeded HK account A0007
				// Each character is fired as its own KEY_TYPED event on the spinner's editor, as
				// typing would do.
				for (String c : new String[] { "8", "0", "0" }) {
					p.quantitySpn.getEditor().fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, c, c, KeyCode.UNDEFINED, false, false, false, false));
				}
				p.orderMessage = false;
				return null;
			});
			// Fired later on the JavaFX thread without waiting, so the polling below does the
			// waiting.
			Platform.runLater(p.btnOrder::fire);
			List<ObSimpleInstruction> listed = query.query(accounts.getExtAssetFundAccs(), "OTC");
			// Polls every 100 ms for at most 300 rounds, about 30 s, until the count changes.
			for (int i = 0; i < 300 && listed.size() == before; i++) {
				Thread.sleep(100);
				listed = query.query(accounts.getExtAssetFundAccs(), "OTC");
			}
			assertEquals(before + 1, listed.size());
			// The new entry is expected at index before, that is appended after those listed
			// earlier.
			ObSimpleInstruction ins = listed.get(before);
			assertEquals("00005", ins.getSecurityCode());
			assertEquals(800, ins.getTotalExpectationQty());
		} finally {
			wb.stop();
		}
	}
}
