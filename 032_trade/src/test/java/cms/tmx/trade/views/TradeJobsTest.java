/*
 * Runs the basket trade, batch transfer and basket management models against one MarginFixture
 * that all tests share. It is started in BeforeAll after the FX toolkit and stopped in AfterAll.
 * Basket orders are checked through the messages the fixture's book records, the batch transfer
 * through an MEvent sent by hand on the server-subscription topic, and basket management through
 * create, update, query and delete round trips. Because the context is shared, entries that one
 * test sets stay there for the tests after it.
 */
package cms.tmx.trade.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.control.FxTest;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.TransferFundAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.notice.OpStatusReport;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.margin.MarginFixture;
import cms.tmx.query.current.mng.OrderMng;
import cms.tmx.trade.models.basket.BasketItemModel;
import cms.tmx.trade.models.basket.BasketMngModel;
import cms.tmx.trade.models.basket.BasketTradeModel;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The basket trade and batch transfer screens against the gateway stand-in (the margin fixture
 * wires the services their models inject).
 */
class TradeJobsTest {
	@TempDir
	static Path dir;

	/**
	 * Static because BeforeAll and AfterAll are static and the fixture lives for the whole class.
	 */
	static MarginFixture fx;

	@BeforeAll
	static void start() throws Exception {
		FxTest.start();
		fx = new MarginFixture(dir);
	}

	@AfterAll
	static void stop() {
		fx.stop();
	}

	/**
	 * Builds a line of the account with a buy unit of 100, a price unit of 0.01, its sample count
	 * and its price. It also gets a fresh five-level MarketItem that shares the line's RefItem, so
	 * the rounding and the quote read the same reference data.
	 */
	private static BasketTradeItem line(CcsFundAccount acc, String code, long sample, double price) {
		BasketTradeItem item = MarginFixture.item(acc, code, "49", 0, 0);
		item.getItem().getRefItem().setBuyUnit(100);
		item.getItem().getRefItem().setPriceUnit(0.01);
		item.getItem().setCount(sample);
		item.getItem().setPrice(price);
		MarketItem mkt = new MarketItem(5);
		mkt.setRefItem(item.getItem().getRefItem());
		item.getItem().setMktItem(mkt);
		return item;
	}

	/**
	 * By basket count, a line's quantity is its sample quantity times the count in whole lots, at
	 * the line's own price; the lines with an amount go as one order list of the account.
	 */
	@Test
	void aBasketIsCountedInWholeLotsAndSubmittedAsOneListOfTheAccount() throws Throwable {
		BasketTradeModel model = fx.make(BasketTradeModel.class);
		CcsFundAccount acc = MarginFixture.account("C1");
		// The second line has a sample of 0, so its quantity is 0 at any basket count and it is
		// left out of the order list.
		List<BasketTradeItem> lines = List.of(line(acc, "600000", 300, 10.5), line(acc, "600001", 0, 8.2));
		// All model changes go in one FX block, so the basket count is set only after the basket,
		// the items and the account map are in place.
		FxTest.onFx(() -> {
			model.getBi().setBasket(new Basket());
			model.getItems().addAll(lines);
			model.getMapItem().put(acc, FXCollections.observableArrayList(lines));
			model.getGear().setRaw("11");
			model.setCountBsk(1.5);
			return null;
		});
		// Worked numbers: the first line's 300 × 1.5 = 450, cut down to whole lots of 100, gives
		// 400. The model recomputes this asynchronously, hence the 5 s poll.
		assertTrue(FxTest.await(() -> lines.get(0).getBuyCount() == 400, 5000));
		assertEquals(10.5, lines.get(0).getBuyPrice());

		// entrust reports success by throwing an MException whose message is the success text, so
		// assertThrows catches the normal outcome.
		assertEquals("篮子提交成功", assertThrows(MException.class, model::entrust).getMessage());
		List<Message> legs = fx.book.list(PMessage.ListOrdGrpLeg.getDescriptor().getFullName());
		// A single leg, for 600000, confirms that the zero-quantity line was dropped.
		assertEquals(1, legs.size());
		PMessage.ListOrdGrpLeg leg = (PMessage.ListOrdGrpLeg) legs.get(0);
		assertEquals("600000", leg.getInstrument().getSecurityId());
		assertEquals(400, leg.getOrderQty());
		assertEquals(10.5, leg.getPrice());

		// 当日委托's query lists the basket's order, new, on the basket's account
		OrderMng orders = fx.make(OrderMng.class);
		// The market group is set before the account is handed to OrderMng. query(false) results
		// are filtered to 600000 and formatted as external account, quantity and raw status; EC1
		// is the external id the fixture gives account C1.
		acc.setMarketGrp("CCS");
		orders.setFund(acc);
		List<String> listed = orders.query(false).stream().filter(o -> "600000".equals(o.getSecId()))
				.map(o -> ((CcsOrder) o).getExtAccntId() + " " + o.getOrderQty() + " " + o.getOrdStatus().getRaw())
				.collect(Collectors.toList());
		assertEquals(List.of("EC1 400 " + BsDict.ORD_STATUS_NEW), listed);
	}

	/**
	 * A confirmed transfer-in of the selected row goes to the counter; the counter's result push
	 * (403, its data the row's fund id) marks the row done and clears its amount after the wait.
	 */
	@Test
	void theResultPushOfItsRowMarksABatchTransferInDone() throws Throwable {
		// The alert always confirms, so transfer() goes ahead without a user.
		fx.ctxt.set(MxAlert.class, new MxAlert() {
			@Override
			public boolean alert(AlertType type, String info, String ok, String cancel) {
				return true;
			}
		});
		// EPartService is a dynamic proxy whose every call returns null, so the part can be made
		// without a workbench.
		fx.ctxt.set(EPartService.class, (EPartService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EPartService.class }, (p, m, a) -> null));
		fx.ctxt.set(ScheduledExecutorService.class, Executors.newScheduledThreadPool(1));
		fx.ctxt.set(Stage.class, FxTest.onFx(Stage::new));
		fx.ctxt.set(Scene.class, FxTest.onFx(() -> new Scene(new StackPane())));
		MEventService es = fx.ctxt.get(MEventService.class);
		// The subscription is made before the part, and the test waits up to 10 s for a
		// module.begin event before driving the part.
		CountDownLatch shown = new CountDownLatch(1);
		es.subscribe("module.begin", e -> shown.countDown());
		BatchTransferPart part = fx.make(BatchTransferPart.class);
		assertTrue(shown.await(10, TimeUnit.SECONDS));

		// The row's fund id of 77 matches the data "77" of the push below; that data is how the
		// push is tied to this row.
		TransferFundAccount row = new TransferFundAccount();
		row.setInvestId("I1");
		row.setFundId(77);
		row.setAvailId(77);
		row.setSelected(true);
		row.setFundIn(500);
		FxTest.onFx(() -> {
			part.mxList.updatePart(List.of(row));
			part.inRadio.setSelected(true);
			part.transfer();
			return null;
		});
		// The reason text is set asynchronously after transfer(), so it is polled rather than read
		// once.
		assertTrue(FxTest.await(() -> "资金正在转入...".equals(row.getReason()), 5000));

		// The push is built by hand: a Notice packing an OpStatus with status 1 and data "77",
		// wrapped in an OpStatusReport and sent with push type 403.
		OpStatusReport report = new OpStatusReport();
		report.update(PMisc.Notice.newBuilder()
				.setObject(Any.pack(PBase.OpStatus.newBuilder().setStatus(1).setData("77").build())).build());
		MEvent push = new MEvent();
		push.putStr(MxDict.PUSH_TYPE, "403");
		push.setObj(report);
		es.sendEvent(MxTopic.TOPIC_SERVER_SUB, push);

		assertTrue(FxTest.await(() -> "资金转入成功。".equals(row.getReason()), 5000));
		// the row's amount is cleared on the FX thread after its reason
		assertTrue(FxTest.await(() -> row.getFundIn() == 0d, 5000));
	}

	/**
	 * Builds a basket security with weight 1, security type CS and the given market and count.
	 */
	private static BasketItem security(String code, String market, long count) {
		BasketItem item = new BasketItem();
		item.setSecurityId(code);
		item.getMarket().setRaw(market);
		item.getBs().setRaw("49");
		item.setSecurityType("CS");
		item.setCount(count);
		item.setWeight(1);
		return item;
	}

	/**
	 * 篮子管理 as a user goes through it: a new basket, its two securities saved, renamed; the
	 * basket list loaded again shows it so, and once deleted no more.
	 */
	@Test
	void aBasketKeepsItsSecuritiesAndNewNameUntilDeleted() throws Throwable {
		// The basket is created, its items are saved through BasketItemModel, and it is renamed.
		// query() then reloads the list, so the checks read what was stored, not the local object.
		BasketMngModel mng = fx.make(BasketMngModel.class);
		Basket bsk = new Basket();
		bsk.setName("两只股票");
		mng.createBasket(bsk);
		fx.make(BasketItemModel.class).updateItems(bsk, List.of(security("600000", "XSHG", 1000), security("000001", "XSHE", 500)));
		bsk.setName("银行股");
		mng.update(bsk);

		mng.query();
		// orElseThrow fails the test if the basket's id is missing after the reload.
		Basket shown = mng.getList().stream().filter(b -> b.getId().equals(bsk.getId())).findFirst().orElseThrow();
		assertEquals("银行股", shown.getName());
		// The securities are compared in the order they were saved.
		assertEquals(List.of("600000 1000", "000001 500"), shown.getList().stream()
				.map(i -> i.getSecurityId() + " " + i.getCount()).collect(Collectors.toList()));

		mng.delete(bsk.getId());
		mng.query();
		// A second query after the delete proves that the stored basket is gone, not just that it
		// was removed locally.
		assertTrue(mng.getList().stream().noneMatch(b -> b.getId().equals(bsk.getId())));
	}
}
