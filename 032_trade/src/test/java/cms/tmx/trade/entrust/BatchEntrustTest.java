/*
 * Uses ManageFixture to make BatchEntrust with its services, passes it basket items built by the
 * item helper, and reads the sent order legs back from the fixture's book by protobuf message
 * name. The tests check that legs are grouped by fund account, that a basket is rejected whole
 * when one item lacks its basket entry, and that an item whose basket entry has a security id and
 * market but no ref item is still sent.
 */
package cms.tmx.trade.entrust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.manage.ManageFixture;

import com.google.protobuf.Message;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A basket closed out from the positions (the trade addon's close-basket handler), sent through the
 * gateway stand-in as one order list per fund account.
 */
class BatchEntrustTest {
	/**
	 * A fresh directory for each test, handed to the fixture.
	 */
	@TempDir
	Path dir;

	private ManageFixture fx;

	@AfterEach
	void stop() {
		// Null when a test failed before creating the fixture, in which case there is nothing to
		// stop.
		if (fx != null) {
			fx.stop();
		}
	}

	private static CcsFundAccount account(String id) {
		CcsFundAccount acc = new CcsFundAccount();
		acc.setExtAccntId(id);
		return acc;
	}

	/**
	 * A null code leaves the item without a basket entry, which the second test uses to make the
	 * basket fail. Every other field is the same for all items.
	 */
	private static BasketTradeItem item(CcsFundAccount acc, String code) {
		BasketTradeItem item = new BasketTradeItem();
		if (code != null) {
			RefItem ref = new RefItem();
			ref.setCode(code);
			ref.setMarket("XSHG");
			ref.setType("STOCK");
			BasketItem bsk = new BasketItem();
			bsk.setRefItem(ref);
			item.setItem(bsk);
		}
		item.setAcc(acc);
		SecAccount sec = new SecAccount();
		// The security account id is the fund id with "S" in front, so "F2" gives "SF2".
		sec.setExtSecAccntId("S" + acc.getExtAccntId());
		item.setSecAcc(sec);
		MxNode buy = new MxNode();
		buy.setRaw("49");
		item.setBsTrade(buy);
		item.setBuyCount(100);
		item.setBuyPrice(10.2);
		return item;
	}

	@Test
	void eachAccountsLegsGoAsOneList() throws Throwable {
		fx = new ManageFixture(dir);
		CcsFundAccount a = account("F1");
		CcsFundAccount b = account("F2");
		BasketSubmitResult result = fx.make(BatchEntrust.class)
				.entrust(Arrays.asList(item(a, "600000"), item(a, "600001"), item(b, "600002")), false);

		// Three items over two accounts: F1 has two and F2 has one. That gives two succeeded ids,
		// one per account list, while the success count covers all three legs.
		assertEquals(2, result.getSuccessedIds().size());
		assertEquals(3, result.getSuccessedTimes().get());
		List<Message> legs = fx.book.list(PMessage.ListOrdGrpLeg.getDescriptor().getFullName());
		assertEquals(3, legs.size());
		// Picks the F2 leg by security id rather than relying on the order of legs in the book.
		PMessage.ListOrdGrpLeg leg = (PMessage.ListOrdGrpLeg) legs.stream()
				.filter(m -> ((PMessage.ListOrdGrpLeg) m).getInstrument().getSecurityId().equals("600002")).findFirst().get();
		assertEquals("F2", leg.getExtAccntId());
		assertEquals("SF2", leg.getExtSecAccntId());
		assertEquals(100, leg.getOrderQty());
		assertEquals(10.2, leg.getPrice());
	}

	@Test
	void anItemWithoutItsSecurityStopsTheWholeBasket() throws Throwable {
		fx = new ManageFixture(dir);
		CcsFundAccount a = account("F1");
		assertThrows(MException.class,
				() -> fx.make(BatchEntrust.class).entrust(Arrays.asList(item(a, "600000"), item(a, null)), false));
		assertTrue(fx.book.list(PMessage.ListOrdGrpLeg.getDescriptor().getFullName()).isEmpty());
	}

	@Test
	void anItemWhoseSecurityIsNotInTheReferenceDataStillGoes() throws Throwable {
		fx = new ManageFixture(dir);
		CcsFundAccount a = account("F1");
		BasketTradeItem unknown = item(a, "600000");
		// Unlike the helper's entries, this replacement entry has a security id and market but no
		// ref item.
		BasketItem bsk = new BasketItem();
		bsk.setSecurityId("600009");
		bsk.getMarket().setRaw("XSHG");
		unknown.setItem(bsk);
		BasketSubmitResult result = fx.make(BatchEntrust.class)
				.entrust(Arrays.asList(item(a, "600000"), unknown), false);

		// Both items count as successes, and both legs are sent.
		assertEquals(2, result.getSuccessedTimes().get());
		assertEquals(2, fx.book.list(PMessage.ListOrdGrpLeg.getDescriptor().getFullName()).size());
	}
}
