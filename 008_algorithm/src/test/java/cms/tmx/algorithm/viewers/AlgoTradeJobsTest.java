/*
 * Runs the algorithm trading part inside a workbench fixture seeded with one account family, for
 * investor 880001 with fund account F0001 and security account S0001. start fires sign-in so
 * CcsAccountMap fills itself, opens the part through UI_NAVIGATE, and waits until its view is in
 * the part's BorderPane. The tests then work the screen's controls on the JavaFX thread through
 * WorkbenchFixture.fx. They cover the algorithm list, a TWAP order placed, viewed and cancelled, a
 * basket-limit TWAP order placed through the trade model and read back through AlgoMiseMng, the
 * dialog's validation, and CanQtyModel's buying limit. All tests share the one opened part and the
 * order state on the server side.
 */
package cms.tmx.algorithm.viewers;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.algorithm.models.AlgoTradeModel;
import cms.tmx.algorithm.models.CanQtyModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.basket.AlgoStrategyDetails;
import cms.tmx.entity.trade.basket.BasketAlgoStrategy;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.current.models.CcsAccountMap;

import cmx.tmx.data.IRefDataMng;

import com.google.protobuf.Any;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The algorithm screen opened from the menu of the started program, against the gateway
 * stand-in: it lists the algorithms the algorithm service offers; a TWAP order placed through
 * its dialog shows in its order list, its view shows its parameters, and it is cancelled there;
 * a Mise order of its trade model shows in the Mise order query and is cancelled; then the rules
 * those jobs rest on (required fields, the most to buy). The account F0001 (investor 880001,
 * 1,000,000 available) has its Shanghai security account S0001.
 */
public class AlgoTradeJobsTest {
	/**
	 * The element id of the part, used both to open it and to find it through EPartService.
	 */
	private static final String PART = "cms.tmx.algorithm.part.AlgoTradePart";
	private static WorkbenchFixture wb;
	private static BorderPane pane;
	/**
	 * BASIC_ISO_DATE gives eight digits, year, month and day, the format of the order date the
	 * screen shows and of the date range the query takes.
	 */
	private static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

	@BeforeAll
	static void start() throws Throwable {
		// Seeds three records: account A0001 of investor 880001 on XSHG, fund account F0001 under
		// it with 1,000,000 available packed as an Any extra, and Shanghai security account S0001
		// bound to F0001.
		wb = new WorkbenchFixture(
				record(PExtAccnt.ExtAccntDetails.newBuilder(), "party_id: 'D0001' ext_accnt { accnt_id: 'A0001'"
						+ " investor_id: '880001' broker_id: '99999' sec_exchange: 'XSHG' status: 1 }"),
				PAccount.ExtFundAccnt.newBuilder().setExtAccntId("F0001").setParentAccntId("A0001").setMarketGrp("CCS")
						.setInvestorId("880001").setBrokerId("99999").setStatus(1)
						.setObject(Any.pack(PCcsExtra.CcsFundAccnt.newBuilder().setAvailable(1000000).build())).build(),
				record(PAccount.ExtSecAccnt.newBuilder(), "ext_sec_accnt_id: 'S0001' investor_sec_id: 'S0001'"
						+ " ext_accnt_id: 'F0001' market: 'XSHG' market_grp: 'CCS' sub_market: 'A' investor_id: '880001'"));
		// the account map fills itself after sign-in, as the screens' models find it
		make(CcsAccountMap.class);
		// Sign-in is signalled only after the account map exists, so the map's reaction to this
		// event fills it.
		wb.ctx.get(MEventService.class).sendEvent(MxTopic.STAGE_AFTER_LOGIN, new MEvent());
		MEvent open = new MEvent();
		open.put("id", PART);
		open.put(MxDict.PART_NAME, "算法交易");
		// Opens the part the way a menu entry does, with its id and display name.
		wb.ctx.get(MEventService.class).sendEvent(MxTopic.UI_NAVIGATE, open);
		// A call that returns null on the JavaFX thread returns only after the work queued before
		// it has run, so the part is created before it is looked up.
		fx(() -> null);
		// The part's view is loaded in the background and is put into this pane's centre later.
		pane = wb.ctx.get(EPartService.class).findPart(PART).getContext()
				.get(BorderPane.class);
		// Waits up to 200 × 50 ms = 10 s for the view to arrive; after that the tests run against
		// whatever the pane holds.
		for (int i = 0; i < 200 && fx(pane::getCenter) == null; i++) {
			Thread.sleep(50);
		}
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	/** Made as the screens' objects are: in the window's context. */
	private static <T> T make(Class<T> type) {
		// Objects made this way get their injection from the window context, as the screen's own
		// objects do.
		return ContextInjectionFactory.make(MObjFactory.class, wb.ctx).create(type);
	}

	@SuppressWarnings("unchecked")
	private static <T> TableView<T> table(String id) throws Throwable {
		// The lookup by CSS id runs on the JavaFX thread; the cast is unchecked, so the caller's
		// element type is not checked against the table.
		return (TableView<T>) fx(() -> pane.lookup(id));
	}

	/** The TWAP dialog as the screen's order button opens it. */
	private static MxDialog twap(AlgoTwapDialog obj) throws Throwable {
		// Type 5 is TWAP, the same pair the algorithm list shows first.
		obj.setAlgorithm(new Algorithm(5, "TWAP"));
		return fx(() -> make(DialogFactory.class).create(obj, "TWAP"));
	}

	@Test
	void theScreenListsTheAlgorithmsOfTheAlgorithmServiceWithTheirNotes() throws Throwable {
		// The list is copied on the JavaFX thread so it can be read on the test thread.
		TableView<Algorithm> table = table("#tableAlgo");
		List<Algorithm> algos = fx(() -> List.copyOf(table.getItems()));
		assertEquals(List.of("TWAP", "VWAP", "价格区间交易", "TWAP限价", "VWAP限价"),
				algos.stream().map(Algorithm::getName).collect(Collectors.toList()));
		assertEquals(5, algos.get(0).getType());
		assertEquals("时间加权：在起止时间内按时间片均匀下单", algos.get(0).getRemark());
	}

	@Test
	void aTwapOrderOfTheDialogShowsInTheOrderListAndIsCancelledThere() throws Throwable {
		// The dialog object is kept so that onSecurityChange and isOK can be called on it
		// directly.
		AlgoTwapDialog obj = make(AlgoTwapDialog.class);
		MxDialog dlg = twap(obj);
		// The reference item comes from the reference data the fixture loaded, not from one built
		// by hand.
		RefItem ref = wb.ctx.get(IRefDataMng.class).getItem("XSHG", "600000");
		// Fills the dialog as a user would, all inside one call on the JavaFX thread: fund
		// account, security account, code, quantity 1000, and a window from 09:30 to 14:59.
		assertTrue(fx(() -> {
			((ComboBox<?>) dlg.getDialogPane().lookup("#cmbFundAcc")).getEditor().setText("880001");
			((ComboBox<?>) dlg.getDialogPane().lookup("#cmbSecAcc")).getEditor().setText("S0001");
			TextField code = (TextField) dlg.getDialogPane().lookup("#txtCode");
			// The reference item is attached as the code field's user data before its text is set,
			// and the security change is then fired by hand.
			code.setUserData(ref);
			code.setText("600000");
			obj.onSecurityChange();
			((Spinner<?>) dlg.getDialogPane().lookup("#spnQuantity")).getEditor().setText("1000");
			((TextField) dlg.getDialogPane().lookup("#txtStartHour")).setText("09");
			((TextField) dlg.getDialogPane().lookup("#txtStartMinute")).setText("30");
			((TextField) dlg.getDialogPane().lookup("#txtEndHour")).setText("14");
			((TextField) dlg.getDialogPane().lookup("#txtEndMinute")).setText("59");
			// isOK runs with the OK button; true means the dialog accepted the order and placed
			// it.
			return obj.isOK(ButtonType.OK);
		}));

		// Read after the order is placed, from the label the security change filled.
		String canBuy = fx(() -> ((Label) dlg.getDialogPane().lookup("#lbCanQty")).getText());
		// The pattern "0?" matches both an empty label and "0", so the account's cash must have
		// produced a positive quantity.
		assertFalse(canBuy.matches("0?"), "the account's cash buys " + canBuy);
		Button refresh = (Button) fx(() -> pane.lookup("#btnRefresh"));
		fx(() -> {
			// A refresh of the order list is needed to show the new order.
			refresh.fire();
			return null;
		});
		// One more round on the JavaFX thread lets the refresh's work finish before the table is
		// read.
		fx(() -> null);
		TableView<AlgoBaseOrder> orders = table("#tableBase");
		// Row 0 is the order placed above; the next line asserts it is the only one.
		AlgoBaseOrder order = fx(() -> orders.getItems().get(0));
		assertEquals(1, fx(() -> orders.getItems().size()));
		assertEquals("600000", order.getCode());
		assertEquals("TWAP", order.getAlgorithm().getName());
		assertEquals(1000, order.getCount());
		assertEquals("买入", order.getSide().getValue());
		// A new order shows as running, and its date is today in the eight-digit form.
		assertEquals("运行中", order.getStatus().getValue());
		assertEquals(TODAY, order.getOrderDate());

		// the screen's view shows the order with its parameters
		fx(() -> {
			orders.getSelectionModel().select(0);
			return null;
		});
		AlgoTradePart part = (AlgoTradePart) wb.ctx.get(EPartService.class).findPart(PART).getObject();
		// lookOver is queued without waiting for it to finish; the loop below looks for the window
		// it opens.
		Platform.runLater(part::lookOver);
		DialogPane view = null;
		for (int i = 0; i < 200 && view == null; i++) {
			Thread.sleep(50);
			// Takes the first window whose root is a DialogPane with a #txtStartHour field,
			// checking up to 200 times at 50 ms.
			view = fx(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
					.filter(r -> r instanceof DialogPane && r.lookup("#txtStartHour") != null).map(DialogPane.class::cast)
					.findFirst().orElse(null));
		}
		// A final copy of the pane, for use in the lambdas that follow.
		DialogPane shown = view;
		assertEquals("600000", fx(() -> ((TextField) shown.lookup("#txtCode")).getText()));
		assertEquals("09:30-14:59", fx(() -> ((TextField) shown.lookup("#txtStartHour")).getText() + ":"
				+ ((TextField) shown.lookup("#txtStartMinute")).getText() + "-" + ((TextField) shown.lookup("#txtEndHour")).getText()
				+ ":" + ((TextField) shown.lookup("#txtEndMinute")).getText()));
		fx(() -> {
			((Button) shown.lookupButton(shown.getButtonTypes().get(0))).fire();
			return null;
		});

		// the screen's cancel (after its confirmation) goes through the trade model
		fx(() -> {
			orders.getSelectionModel().select(0);
			// The cancel goes straight to the trade model with the selected order; the screen's
			// own confirmation prompt is skipped.
			make(AlgoTradeModel.class).cancelOrder(orders.getSelectionModel().getSelectedItem());
			refresh.fire();
			return null;
		});
		fx(() -> null);
		// After the refresh the same row shows as cancelled.
		assertEquals("已撤销", fx(() -> orders.getItems().get(0).getStatus().getValue()));
		// Selecting again after clearing fires a fresh selection change, so the cancel button's
		// state is recomputed for the cancelled row.
		fx(() -> {
			orders.getSelectionModel().clearSelection();
			orders.getSelectionModel().select(0);
			return null;
		});
		assertTrue(fx(() -> pane.lookup("#btnCancel").isDisabled()), "a cancelled order is not cancelled again");
		// A second cancel of the same order is refused by the server side with an invalid order id
		// message, even through the model.
		MException twice = assertThrows(MException.class, () -> make(AlgoTradeModel.class).cancelOrder(order));
		assertEquals("传入的订单编号无效", twice.getDesc());
	}

	/** A Mise buy (篮子限价TWAP) of 2,000 600000 up to 10.5 from 09:30 to 14:59 on the fund and securities accounts. */
	public static AlgoParam miseBuy(String fundAccount, String secAccount) {
		// Algorithm type 19 with an upper price of 10.5; no slice count is set.
		AlgoParam algo = new AlgoParam();
		algo.setAlgorithm(new Algorithm(19, "篮子限价TWAP"));
		algo.setFundAccId(fundAccount);
		algo.setSecAccId(secAccount);
		algo.setMarket("XSHG");
		algo.setType("STOCK");
		algo.setCode("600000");
		algo.setName("浦发银行");
		algo.setBuy(true);
		algo.setCount(2000);
		algo.setPriceUp(10.5);
		algo.setStartHour(9);
		algo.setStartMinute(30);
		algo.setEndHour(14);
		algo.setEndMinute(59);
		return algo;
	}

	@Test
	void aMiseOrderOfTheTradeModelShowsInTheMiseQueryAndIsCancelled() throws Throwable {
		AlgoParam algo = miseBuy("F0001", "S0001");
		// The reference given here comes back as the order's instruction id.
		algo.setReference("INS9");
		make(AlgoTradeModel.class).submitMise(algo);

		AlgoMiseMng mise = make(AlgoMiseMng.class);
		// Reads the Mise orders of investor 880001 placed today; exactly the one order just placed
		// is expected.
		List<MEvent> rows = mise.queryAlgoMevent("880001", TODAY, TODAY);
		assertEquals(1, rows.size());
		AlgoBaseOrder order = new AlgoBaseOrder();
		order.update(rows.get(0));
		// The row's algorithm name is the one the query gives back, which differs from the name
		// submitted.
		assertEquals("限价TWAP", order.getAlgorithm().getName());
		assertEquals("600000", order.getCode());
		assertEquals(2000, order.getCount());
		assertEquals("运行中", order.getStatus().getValue());
		assertTrue(order.isMiseSingleSecuirty());
		assertEquals("INS9", order.getInstructionId());
		// The same row read as a basket strategy shows zero deal and executed amounts on both
		// sides.
		BasketAlgoStrategy adjust = new BasketAlgoStrategy(); // as 调仓算法查询 (AlgoStrategyQueryModel) reads the row: nothing executed yet
		adjust.update(rows.get(0));
		assertEquals("0 0 0.00 0.00", adjust.getDealBuy() + " " + adjust.getDealSell() + " " + adjust.getExeBuy() + " " + adjust.getExeSell());
		// 算法详情 (its progress tab) lists its basket's row with what the row's orders executed: none yet
		List<AlgoStrategyDetails> details = mise.queryAlgoDetail("880001", TODAY, TODAY, order.getBaseId());
		assertEquals(List.of("600000 2000.0 0.0 0.00 0.0"), details.stream().map(d -> d.getSecId() + " " + d.getOrderVol() + " " + d.getDeal()
				+ " " + d.getExeDeal() + " " + d.getAvgPrice()).collect(Collectors.toList()));

		// The cancel takes the order's id, which is not the base id the detail query used.
		mise.miseCancelOrder("880001", order.getId());
		order.update(mise.queryAlgoMevent("880001", TODAY, TODAY).get(0));
		assertEquals("已撤销", order.getStatus().getValue());
		// A second cancel is refused with the same message as in the screen's cancel.
		MException twice = assertThrows(MException.class, () -> mise.miseCancelOrder("880001", order.getId()));
		assertEquals("传入的订单编号无效", twice.getDesc());
	}

	@Test
	void theDialogHoldsBackAnEmptyAccountOrCodeWithItsOwnMessage() throws Throwable {
		AlgoTwapDialog obj = make(AlgoTwapDialog.class);
		MxDialog dlg = twap(obj);
		// Each error label shows by opacity: 1 when its message applies and 0 when it does not.
		Label fundErr = (Label) dlg.getDialogPane().lookup("#lbFundErr");
		fx(() -> {
			((ComboBox<?>) dlg.getDialogPane().lookup("#cmbFundAcc")).getEditor().setText("");
			return null;
		});
		// valid runs on the JavaFX thread; an empty fund account fails and its label shows the
		// request to enter a fund account.
		assertFalse(fx(obj::valid));
		assertEquals("请输入资金账号", fundErr.getText());
		assertEquals(1, fundErr.getOpacity());

		Label codeErr = (Label) dlg.getDialogPane().lookup("#lbCodeErr");
		fx(() -> {
			((ComboBox<?>) dlg.getDialogPane().lookup("#cmbFundAcc")).getEditor().setText("880001");
			((ComboBox<?>) dlg.getDialogPane().lookup("#cmbSecAcc")).getEditor().setText("S0001");
			return null;
		});
		// With both accounts filled but no code, the fund error clears and the code error appears
		// instead.
		assertFalse(fx(obj::valid));
		assertEquals(0, fundErr.getOpacity());
		assertEquals("输入的代码无效", codeErr.getText());
		assertEquals(1, codeErr.getOpacity());
	}

	@Test
	void theMostToBuyIsTheCashAtTheLastOrClosePriceInWholeLotsAndNoneWithoutASecurity() throws Throwable {
		// Works on a market item and a fund account built by hand, without any server data.
		CanQtyModel can = make(CanQtyModel.class);
		MarketItem item = new MarketItem(5);
		RefItem ref = new RefItem();
		ref.setType("STOCK");
		ref.setMarket("XSHG");
		ref.setBuyUnit(100);
		item.setRefItem(ref);
		item.setClear(false);
		// A lot size of 100 and a close price of 10.2, with no last price yet.
		item.setClosePrice(10.2);
		StringProperty buy = new SimpleStringProperty();
		// The model writes the buy quantity into the first property given here.
		can.init(item, buy, new SimpleStringProperty());
		CcsFundAccount fund = new CcsFundAccount();
		fund.setAvailable(10500);

		// 10500 / 10.2 ≈ 1029.4 shares, rounded down to whole lots of 100, gives 1000.
		can.updateCanQty(fund);
		assertEquals("1000", fx(buy::get));
		// Once a last price is set it is used instead of the close: 10500 / 5 = 2100, already a
		// whole number of lots.
		item.setNowPrice(5);
		can.updateCanQty(fund);
		assertEquals("2100", fx(buy::get));
		// A market item marked clear gives 0, whatever the cash.
		item.setClear(true);
		can.updateCanQty(fund);
		assertEquals("0", fx(buy::get));
	}
}
