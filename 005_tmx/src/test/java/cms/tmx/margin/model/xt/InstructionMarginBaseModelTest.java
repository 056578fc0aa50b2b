/*
 * Checks that one margin order submitted through InstructionMarginBaseModel reaches the counter
 * and is listed by its account's order query. The helper model() fills the model the way the
 * screen would: instrument reference, price, business type, and a one-branch distribution tree.
 * That tree is a fund account with one security account beneath it, both selected with the same
 * count. The test then submits the tree's root and compares the order the query returns with those
 * inputs.
 */
package cms.tmx.margin.model.xt;

import static cms.tmx.margin.MarginFixture.account;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.MarginAccountDistribution;
import cms.tmx.http.query.marginxt.XtSingleOrder;
import cms.tmx.margin.MarginJobTest;

import java.util.List;

import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;

/**
 * A margin order of the margin placing screen's model: one order per chosen security account, sent
 * to the credit counter (the REST stand-in at margin.url) under the chosen business type and shown
 * by the margin order query of its account.
 */
class InstructionMarginBaseModelTest extends MarginJobTest {

	/**
	 * The security account id is "S" plus the fund account's cash id, so account "C1" gets "SC1";
	 * the count is set on both nodes.
	 */
	private InstructionMarginBaseModel model(CcsFundAccount acc, String type, long count) {
		InstructionMarginBaseModel model = fx.make(InstructionMarginBaseModel.class);
		RefItem ref = new RefItem();
		ref.setCode("600000");
		ref.setMarket("XSHG");
		ref.setType("STOCK");
		model.getMI().setRefItem(ref);
		model.setPrice(10.5);
		model.getBusinessType().setRaw(type);
		MarginAccountDistribution fund = new MarginAccountDistribution();
		fund.setAcc(acc);
		fund.setCount(count);
		fund.setSelected(true);
		SecAccount sec = new SecAccount();
		sec.setExtSecAccntId("S" + acc.getNewCashAccntId());
		MarginAccountDistribution secDist = new MarginAccountDistribution();
		secDist.setSecAcc(sec);
		secDist.setCount(count);
		secDist.setSelected(true);
		// The security node hangs under the fund node, and the fund node under the model's root,
		// which is the node handed to submit.
		TreeItem<MarginAccountDistribution> item = new TreeItem<>(fund);
		item.getChildren().add(new TreeItem<>(secDist));
		model.getAccDisModel().getRoot().getChildren().add(item);
		return model;
	}

	@Test
	void aMarginOrderIsShownByTheOrderQueryOfItsAccount() throws Throwable {
		CcsFundAccount a = account("C1");
		InstructionMarginBaseModel model = model(a, "6", 300);

		Result result = model.submit(model.getAccDisModel().getRoot());

		// One selected account in the tree gives one counted success.
		assertEquals(1, result.successd);
		List<XtSingleOrder> orders = List.copyOf(fx.orders(a, true));
		assertEquals(1, orders.size());
		assertEquals("600000", orders.get(0).getInstrument().getSecurityId());
		// The test expects business type "6" to reach the counter as market indicator POS_SELL.
		assertEquals("POS_SELL", orders.get(0).getInstrument().getMarketIndicator());
		assertEquals(300, orders.get(0).getOrderQty());
		assertEquals(10.5, orders.get(0).getPrice());
	}
}
