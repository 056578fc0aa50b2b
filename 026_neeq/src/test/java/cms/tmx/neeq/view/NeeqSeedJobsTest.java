/*
 * Drives one NEEQ job end to end through a started workbench and checks each step from the
 * screen's side. The context's DialogFactory is swapped for a wrapper that still builds the real
 * dialog but answers OK at once, and it records the cancel confirmation's row tips. The
 * unfinished-order screen is opened before any order exists, so a row that shows up later can only
 * come from a push. A buy is then placed through NeeqTradeBaseModel once the seeded quote has
 * bids, and the pushed row is selected and cancelled. JavaFX state is touched only through fx, and
 * waitFor polls for the asynchronous pushes.
 */
package cms.tmx.neeq.view;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.entity.Result;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.neeq.model.NeeqTradeBaseModel;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.views.CcsCancelConfirmDialog;

import cmx.tmx.data.INewRefMng;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.Test;

/**
 * 股转交易 and 股转未完成委托 on the seed as run.sh starts it (needs a display, e.g. xvfb-run): the seeded
 * NEEQ stock 430001 is quoted by the market service, and an order of it on the post's NEEQ account is
 * shown by the open screen without 刷新, cancelled after a confirmation that names its order number, and leaves it.
 */
class NeeqSeedJobsTest {
	@Test
	@SuppressWarnings("unchecked")
	void aSeededStockIsQuotedAndItsOrderCancelledByItsNumber() throws Throwable {
		WorkbenchFixture wb = new WorkbenchFixture(true);
		// Everything runs inside try so that the finally block stops the workbench even when an
		// assertion fails.
		try {
			// The alerts are written on the FX thread and read on the test thread, so a
			// copy-on-write list lets the test read them without locking.
			List<String> shown = new CopyOnWriteArrayList<>();
			wb.noteAlerts(shown);
			List<String> tips = new CopyOnWriteArrayList<>();
			// The real factory is made before the override is put in the context, so the wrapper
			// can delegate to it.
			DialogFactory dialogs = ContextInjectionFactory.make(DialogFactory.class, wb.ctx);
			wb.ctx.set(DialogFactory.class, new DialogFactory() { // the cancel confirmation, with its view, accepted
				@Override
				public MxDialog create(DialogObj obj, String title) {
					// The real dialog is still built so that the confirmation's table holds the
					// entrusts it would show; only their tips are read from it.
					MxDialog real = dialogs.create(obj, title);
					if (obj instanceof CcsCancelConfirmDialog) {
						((TableView<CcsCancelEntrust>) real.getDialogPane().lookup(".table-view")).getItems().forEach(e -> tips.add(e.getTip()));
					}
					// This dialog is returned in place of the real one: launch answers OK without
					// showing anything, so the cancel goes ahead without a user.
					return new MxDialog(obj) {
						@Override
						public ButtonType launch() {
							return ButtonType.OK;
						}
					};
				}
			});

			// 股转未完成委托, opened first (its query lists no order)
			NeeqUnfinishedOrderPart part = wb.open("cms.tmx.neeq.part.regular.unfinished.query", "股转未完成委托");
			// The view is read once, and the same TableView is polled later for pushed rows.
			Node view = fx(part::getContent);
			TableView<SingleOrder> rows = (TableView<SingleOrder>) view.lookup("#tableNeeqUnfinished");

			// 股转交易 on the seeded stock: its quote, then a buy of 1000 below it
			INewRefMng refs = wb.ctx.get(INewRefMng.class);
			// Reference data arrives asynchronously; without this wait getItem could return null
			// and the panel would get no security.
			waitFor(() -> refs.getItem("STOCK", "NEEQ", "430001") != null);
			RefItem stock = refs.getItem("STOCK", "NEEQ", "430001");
			NeeqTradeBaseModel model = fx(() -> ContextInjectionFactory.make(NeeqTradeBaseModel.class, wb.ctx));
			// The panel is set up in the screen's order: create first, then the security, then
			// onSecChange so the model reacts to it. The account tree's root is read afterwards
			// for submit.
			TreeItem<CcsAccountDistribution> root = fx(() -> {
				model.create("4");
				model.getMI().setRefItem(stock);
				model.onSecChange();
				return model.getAccDisModel().getRoot();
			});
			// The list reference is taken once and its contents fill in later, so the wait below
			// re-reads it on the FX thread.
			List<HandicapInfo> bids = model.getMI().getListBuyHandicap();
			waitFor(() -> fx(() -> !bids.isEmpty() && bids.get(0).getPrice() > 0));
			// The delta of 0.35 accepts a best bid from 3.15 to 3.85, that is 3.5 plus or minus
			// 10%.
			assertEquals(3.5, fx(() -> bids.get(0).getPrice()), 0.35); // within its seeded close's limits
			// the price, the count and the submit on the FX thread, as the panel takes them, where a position update's recount also runs
			Result placed = fx(() -> {
				model.setPrice(3.2);
				model.setCount(1000);
				return model.submit(root);
			});
			// successd counts the accepted entrusts; the reason is printed as the assertion
			// message if the count is not 1.
			assertEquals(1, placed.successd, placed.getReason().toString());

			// 股转未完成委托, open since before the order, shows it with no 刷新 (its push); it is chosen and cancelled
			waitFor(() -> fx(() -> rows.getItems().size() == 1));
			fx(() -> {
				// The order's own selected flag is set, and the button is fired in the same FX
				// pass.
				rows.getItems().get(0).setSelected(true);
				((Button) view.lookup("#btnOrderCancel")).fire(); // its cancel button
				return null;
			});
			// The confirmation yields one tip per row, so one tip means the confirmation held
			// exactly the one order.
			assertEquals(1, tips.size());
			// The pattern needs at least one non-blank character after the label, so an empty
			// order number fails.
			assertTrue(tips.get(0).matches("委托编号：\\S+"), tips.get(0));
			assertTrue(shown.get(0).startsWith("撤单提交成功：1笔"), shown.toString());
			// the open screen drops it once its cancel is pushed, with no 刷新
			waitFor(() -> fx(() -> rows.getItems().isEmpty()));
			assertEquals(0, fx(() -> rows.getItems().size()));
		} finally {
			wb.stop();
		}
	}
}
