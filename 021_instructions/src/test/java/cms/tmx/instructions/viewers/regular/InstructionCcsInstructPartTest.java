/*
 * Checks the two tabs of the CCS instruct part and that the algorithm tab's buy takes its own
 * quantity. The part is opened through the fixture, the tab pane is looked up inside its scroll
 * pane, and the lookups show which quantity spinner each tab holds. Then 100 is typed on the
 * normal tab, the algorithm tab is selected, 600000 is retyped until the model resolves it, 300 is
 * typed in the algorithm spinner and the A0005 accounts are chosen. submitParam is retried until
 * the entrust list is filled, and its quantities must be exactly 300. The fixture is stopped in
 * finally.
 */
package cms.tmx.instructions.viewers.regular;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.trade.entrust.CcsSingleEntrust;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

/**
 * 指令下达 (menu 指令 → 指令下达) as the user works it, in the started program with the REST stand-in and
 * the seed as run.sh ships it: each of its two tabs shows its own entry, and an algorithm instruction takes the quantity
 * typed on the algorithm tab, whatever the normal tab holds.
 */
class InstructionCcsInstructPartTest {
	/**
	 * Fires one KEY_TYPED event per character; "300".split("") gives "3", "0", "0", so the field
	 * receives three keystrokes.
	 */
	private static void type(Node field, String text) {
		for (String c : text.split("")) {
			field.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, c, c, KeyCode.UNDEFINED, false, false, false, false));
		}
	}

	@Test
	void theAlgorithmTabShowsItsEntryAloneAndItsBuyTakesItsQuantity() throws Throwable {
		WorkbenchFixture wb = new WorkbenchFixture(true);
		try {
			InstructionCcsInstructPart p = wb.open("cms.tmx.instructions.viewers.regular.part.InstructionCcsInstructPart", "指令下达");
			// The content of the ScrollPane is searched for the node with id tabPane; the cast
			// fails if the part's content is laid out differently.
			TabPane tabs = fx(() -> (TabPane) ((ScrollPane) p.getContent()).getContent().lookup("#tabPane"));
			Tab normal = fx(() -> tabs.getTabs().get(0));
			Tab algo = fx(() -> tabs.getTabs().get(1));
			// the normal tab holds the normal quantity and not the algorithm's, the algorithm tab the reverse
			assertNotNull(fx(() -> normal.getContent().lookup("#quantitySpn")));
			assertNull(fx(() -> normal.getContent().lookup("#spnQty")));
			assertNull(fx(() -> algo.getContent().lookup("#quantitySpn")));
			// 100 on the normal tab, then the algorithm tab: its first algorithm (TWAP) on 600000
			fx(() -> {
				type(p.quantitySpn.getEditor(), "100");
				tabs.getSelectionModel().select(algo);
				return null;
			});
			// Retries at most 60 times, one second apart, until the model's name matches; clearing
			// first makes each setText a change.
			for (int i = 0; i < 60 && !"浦发银行".equals(fx(p.ccsModel::getName)); i++) { // the codes load after sign-in
				fx(() -> {
					p.algoNode.getTxtCode().requestFocus(); // the suggestions follow the focused code field
					p.algoNode.getTxtCode().setText("");
					p.algoNode.getTxtCode().setText("600000");
					return null;
				});
				Thread.sleep(1000);
			}
			// 300 in the quantity the tab shows, on the seeded account A0005
			fx(() -> {
				// The spinner is found by id on the algorithm tab's own content, the one that tab
				// shows.
				type(((Spinner<?>) algo.getContent().lookup("#spnQty")).getEditor(), "300");
				// Every account node whose account has parent A0005 is chosen by its ext account
				// id.
				p.ccsModel.getAccDisModel().getRoot().getChildren().filtered(a -> a.getValue().getAcc().getParentId().equals("A0005"))
						.forEach(a -> WorkbenchFixture.choose(p.ccsModel.getAccDisModel().getRoot(), a.getValue().getAcc().getExtAccntId()));
				return null;
			});
			// what its 指令买入 puts in the 下单确认 and sends, once the count is spread over the account
			List<List<Long>> sent = new ArrayList<>(List.of(List.of()));
			// waitFor repeats the block until it returns true; each round submits again and reads
			// the quantities of the entrust list, stopping once the list is not empty.
			WorkbenchFixture.waitFor(() -> fx(() -> {
				p.algoNode.submitParam();
				sent.set(0, p.algoNode.model.getEntrustList().stream().map(CcsSingleEntrust::getQuantity).collect(Collectors.toList()));
				return !sent.get(0).isEmpty();
			}));
			// A single entrust of 300 shows that the 100 on the normal tab was not used.
			assertEquals(List.of(300L), sent.get(0));
		} finally {
			wb.stop();
		}
	}
}
