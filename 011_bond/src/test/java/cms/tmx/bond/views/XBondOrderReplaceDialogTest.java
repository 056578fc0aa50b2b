/*
 * Exercises XBondOrderReplaceDialog against the order and trade services made in the test context.
 * An order is placed directly through TradeServiceApi, read back through OrderServiceApi and
 * handed to the dialog, which DialogFactory then builds on the FX thread. Each price typed into
 * #spnPrice is judged by calling isOK with OK, as the OK button would. A refused price adds an
 * alert and returns false; an accepted one sends a replace and returns true. Alerts go to a static
 * list, so its size counts the refusals shown so far.
 */
package cms.tmx.bond.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.bond.BondTest;
import cms.tmx.control.FxTest;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MObjFactory;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersReq;
import cms.tmx.http.api.strategy.dto.MatchType;
import cms.tmx.http.api.strategy.dto.NewOrderSingle;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.http.api.strategy.dto.SettlType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsAccountMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.Scene;
import javafx.scene.control.Spinner;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The X-Bond order replace dialog: a new price is checked, then sent as a replace of the order. */
class XBondOrderReplaceDialogTest extends BondTest {

	/**
	 * Alert texts in the order they were raised; the list is static and never cleared, so its
	 * counts run across the whole class.
	 */
	static final List<String> alerts = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		FxTest.start();
		fx.ctxt.set("base.path", dir.toString());
		fx.ctxt.set(MObjFactory.class, fx.make(MObjFactory.class));
		// JavaFX requires a Stage to be built on the FX application thread, hence onFx.
		fx.ctxt.set(Stage.class, FxTest.onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new StackPane()));
			return stage;
		}));
		// the account map and user service are not used on this path; alerts are recorded
		fx.ctxt.set(CcsAccountMap.class, null);
		fx.ctxt.set(IUserService.class, null);
		fx.ctxt.set(MxAlert.class, new MxAlert() {
			@Override
			public boolean alert(AlertType type, String info) {
				alerts.add(info);
				return true;
			}
		});
	}

	/**
	 * Reads the first order of XR0001 from the order service on each call, so checks see the
	 * server's current price rather than the copy held by the dialog.
	 */
	private static SingleOrder order() throws Throwable {
		GetSingleOrdersReq q = new GetSingleOrdersReq();
		q.setExtCashAccntId(Collections.singletonList("XR0001"));
		return fx.make(OrderServiceApi.class).getOrders(q).getOrder().get(0);
	}

	@Test
	void sendsAChangedPriceAndRefusesAMissingZeroOrUnchangedOne() throws Throwable {
		NewOrderSingle o = new NewOrderSingle();
		o.setExtCashAccntId("XR0001");
		Instrument i = new Instrument();
		i.setSecurityId("210215");
		i.setMarket("XCFE");
		o.setInstrument(i);
		o.setSide(Side.SIDE_BUY);
		o.setMatchType(MatchType.CONTINUOUS_MATCHING);
		o.setSettlType(SettlType.NEXT_DAY_OR_TOM_OR_T_PLUS_1);
		o.setOrderQty(5000000);
		o.setPrice(100.25);
		fx.make(TradeServiceApi.class).newOrderSingle(o);

		XBondOrderReplaceDialog dialog = fx.make(XBondOrderReplaceDialog.class);
		dialog.setOrder(order());
		DialogFactory df = fx.make(DialogFactory.class);
		MxDialog dlg = FxTest.onFx(() -> df.create(dialog, "改单"));
		Spinner<?> price = (Spinner<?>) dlg.getDialogPane().lookup("#spnPrice");

		// An empty price, zero and the order's own price 100.25 are each refused, with one alert
		// apiece, which gives the three alerts asserted after the loop.
		for (String text : new String[] { "", "0", "100.25" }) {
			FxTest.onFx(() -> {
				price.getEditor().setText(text);
				return null;
			});
			assertFalse(FxTest.onFx(() -> dialog.isOK(ButtonType.OK)));
		}
		assertEquals(3, alerts.size());

		FxTest.onFx(() -> {
			price.getEditor().setText("100.5");
			return null;
		});
		// 100.5 differs from 100.25, so it is sent as a replace, and the re-read order must carry
		// the new price.
		assertTrue(FxTest.onFx(() -> dialog.isOK(ButtonType.OK)));
		assertEquals(100.5, order().getPrice());

		// the order service's refusal of a done order is shown and keeps the dialog open
		OrderCancelRequest c = new OrderCancelRequest();
		c.setOrderId(order().getOrderId());
		// The order is canceled directly through the trade service, without the dialog, so the
		// next replace reaches the service for an order that is already done.
		fx.make(TradeServiceApi.class).orderCancel(c);
		FxTest.onFx(() -> {
			price.getEditor().setText("101");
			return null;
		});
		// 101 passes the dialog's own checks but is refused by the service, so isOK returns false
		// and the fourth alert is recorded.
		assertFalse(FxTest.onFx(() -> dialog.isOK(ButtonType.OK)));
		assertEquals(4, alerts.size());
	}
}
