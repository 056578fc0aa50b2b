/*
 * Drives the running workbench through a new-stock subscription. It opens the new-stock info part
 * and waits until its table shows exactly the seeded issue. It then builds a trade model in the
 * workbench context, gives it the issue, price, quantity and account, and submits. The order query
 * must then return that order with the expected symbol, side, quantity and price.
 */
package cms.tmx.stock.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.control.FxTest;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.stock.models.NewStockTradeModel;

import cmx.tmx.data.IRefDataMng;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 可申购新股 and 新股申购 in the started program, signed in against the shipped seed (needs a display,
 * e.g. xvfb-run).
 */
class NewStockJobsTest {
	/**
	 * Shared by the whole class: created once before all tests and stopped once after them.
	 */
	private static WorkbenchFixture wb;

	@BeforeAll
	static void start() throws Throwable {
		wb = new WorkbenchFixture();
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	/**
	 * 可申购新股 lists the seeded new-stock issue 732001; 新股申购's panel subscribes 1000 of it at its
	 * issue price from 880005_CNY, the order that the order query lists.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void theSeededIssueIsListedAndSubscribed() throws Throwable {
		NewStockInfoPart info = wb.open("cms.tmx.bond.part.newstock.info", "可申购新股");
		// The lookup and cast run on the FX thread through fx, because the node tree belongs to
		// that thread.
		TableView<ConvertibleBond> table = fx(() -> (TableView<ConvertibleBond>) info.getContent().lookup("#tableNewStock"));
		// Polls for up to 30000 ms until the rows, each shown as code and name, equal the single
		// expected entry. On failure the message lists the table's items.
		assertTrue(FxTest.await(() -> table.getItems().stream().map(b -> b.getCode() + " " + b.getName()).collect(Collectors.toList())
				.equals(List.of("732001 沪市新股")), 30000), () -> table.getItems().toString());

		// The model gets its injections from the workbench context and is built on the FX thread.
		NewStockTradeModel model = fx(() -> ContextInjectionFactory.make(NewStockTradeModel.class, wb.ctx));
		RefItem issue = wb.ctx.get(IRefDataMng.class).getItem("OIS", "XSHG", "732001");
		// Starts empty so the loop runs at least once. The loop ends at the first non-empty result
		// or after 50 tries.
		List<Boolean> sent = List.of();
		for (int i = 0; i < 50 && sent.isEmpty(); i++) { // the positions the model loads refilter its tree
			sent = fx(() -> {
				model.getMI().setRefItem(issue);
				model.onSecChange();
				model.setPrice(12.3);
				model.setCount(1000);
				WorkbenchFixture.choose(model.getAccDisModel().getRoot(), "880005_CNY");
				return model.submit(model.getAccDisModel().getRoot()); // as the order button does
			});
		}
		// Exactly one submission result is expected, and it must be true.
		assertEquals(List.of(true), sent);
		POrderService.SingleOrder order = wb.ctx.get(IQueryOrderApi.class).queryOrders("CCS", "880005_CNY", "", "", "").stream()
				.filter(o -> o.getInstrument().getSecurityId().equals("732001")).findFirst().orElseThrow();
		// The four fields are joined with spaces and compared as one string, so a mismatch shows
		// all of them at once.
		assertEquals("沪市新股 49 1000 12.3", order.getInstrument().getSymbol() + " " + order.getSideValue() + " " + order.getOrderQty()
				+ " " + order.getPrice());
	}
}
