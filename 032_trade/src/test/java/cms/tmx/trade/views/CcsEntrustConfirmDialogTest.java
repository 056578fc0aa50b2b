/*
 * Opens CcsEntrustConfirmDialog on the JavaFX thread through a DialogFactory built once over the
 * shared FX context, then reads the dialog's labels by id and the orders' tips. The orders are
 * built directly, all on 600000 at a price of 6.0, so every amount follows from its quantity
 * alone.
 */
package cms.tmx.trade.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.control.FxTest;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.define.IDictMap;
import cms.tmx.define.imp.DefineAddon;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.javafx.MxNode;
import cms.tmx.trade.entrust.CcsSingleEntrust;

import java.util.Arrays;

import javafx.scene.control.Label;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The order confirmation that the trade panel pops before it submits: the totals of the orders, a
 * shortfall of the account's cash over all its buys, and a row that sells more than it can.
 */
class CcsEntrustConfirmDialogTest {
	static DialogFactory df;

	@BeforeAll
	static void start() throws Exception {
		IEclipseContext ctxt = FxTest.context();
		// DefineAddon is made first so that the context holds an IDictMap for MxNode before the
		// factory creates any nodes.
		ContextInjectionFactory.make(DefineAddon.class, ctxt);
		MxNode.setDictMap(ctxt.get(IDictMap.class));
		df = ContextInjectionFactory.make(DialogFactory.class, ctxt);
	}

	/**
	 * With the price fixed at 6.0, an order's amount is its quantity times 6; for example, 100
	 * shares give 600.
	 */
	private static CcsSingleEntrust order(FundAccount acc, int side, long qty) {
		CcsSingleEntrust en = new CcsSingleEntrust();
		en.setFundAccount(acc);
		en.setSec("600000");
		en.setMarket("XSHG");
		en.setSecType("STOCK");
		en.setSide(side);
		en.setQuantity(qty);
		en.setPrice(6.0);
		return en;
	}

	private static MxDialog open(CcsSingleEntrust... orders) throws Exception {
		CcsEntrustConfirmDialog obj = new CcsEntrustConfirmDialog();
		obj.setList(Arrays.asList(orders));
		// The dialog is created through FxTest.onFx because JavaFX nodes have to be built on the
		// FX thread.
		return FxTest.onFx(() -> df.create(obj, "下单确认"));
	}

	private static CcsFundAccount account() {
		CcsFundAccount acc = new CcsFundAccount();
		acc.setInvestId("I1");
		acc.setAvailable(1000);
		return acc;
	}

	@Test
	void buysThatTogetherExceedTheAccountsCashAreNamedBelowTheTotals() throws Exception {
		// Both buys share one account object with 1,000 available. Together, 200 × 6.0 = 1,200.00
		// exceeds it, although each 600 alone does not. So the shortfall shows only in the total
		// tip, and row a's tip stays empty.
		CcsSingleEntrust a = order(account(), 49, 100);
		CcsSingleEntrust b = order(a.getFundAccount(), 49, 100);
		MxDialog dlg = open(a, b);

		assertEquals("200", ((Label) dlg.getDialogPane().lookup("#lbTotalCount")).getText());
		assertEquals("1,200.00", ((Label) dlg.getDialogPane().lookup("#lbTotalAmt")).getText());
		assertEquals("I1账号可用资金不足\t", ((Label) dlg.getDialogPane().lookup("#totalTip")).getText());
		assertEquals("", a.getTip());
	}

	@Test
	void aSellOverItsSellableQuantityIsMarkedOnItsRow() throws Exception {
		CcsSingleEntrust buy = order(account(), 49, 100);
		CcsSingleEntrust sell = order(buy.getFundAccount(), 50, 500);
		// A sell of 500 against 300 sellable marks only the sell's row, while the total tip just
		// points the user to the rows' notes.
		sell.setCanSell(300);
		MxDialog dlg = open(buy, sell);

		assertEquals("可卖数不足", sell.getTip());
		assertEquals("", buy.getTip());
		assertEquals("请注意备注信息提示\n", ((Label) dlg.getDialogPane().lookup("#totalTip")).getText());
	}
}
