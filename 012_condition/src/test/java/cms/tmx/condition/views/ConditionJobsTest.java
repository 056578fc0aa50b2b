/*
 * Runs the condition screens end to end in one workbench started once for the class. start seeds
 * the account records, starts a RestServer and opens the trade and query parts. The tests type
 * into the trade part's spinners, press its order button through order(), and read back the query
 * table and the alert texts gathered in shown. All tests share these parts, so field contents left
 * by one test are still there in the next.
 */
package cms.tmx.condition.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.condition.model.ConditionTradeModel;
import cms.tmx.core.IUIService;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.Condition;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.instructions.WorkbenchFixture.Step;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;

import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.http.RestServer;

/**
 * The condition-order screens in the started program, signed in against the gateway stand-in and
 * pointing at the REST stand-in (needs a display, e.g. xvfb-run): a price-triggered order made on
 * the trade screen is listed by the query screen, its trigger is reported on it, and a waiting one
 * is cancelled; then the order button's checks, each with the screen's own message.
 */
class ConditionJobsTest {
	/** The messages the screens showed. */
	private static final List<String> shown = new CopyOnWriteArrayList<>();
	private static WorkbenchFixture wb;
	private static RestServer rest;
	private static ConditionTradePart trade;
	private static ConditionQueryPart query;

	/**
	 * Runs once before all tests. The three records form one chain, fund account F0001 under A0001
	 * and security account S0001 under F0001, which the order test selects later.
	 */
	@BeforeAll
	static void start() throws Throwable {
		// the account A0001 with its fund account and its Shanghai security account
		wb = new WorkbenchFixture(
				record(PExtAccnt.ExtAccntDetails.newBuilder(), "party_id: 'D0001' product_id: 'PD1' ext_accnt {"
						+ " accnt_id: 'A0001' investor_id: 'I0001' broker_id: '99999' sec_exchange: 'XSHG' status: 1 }"),
				record(PAccount.ExtFundAccnt.newBuilder(), "ext_accnt_id: 'F0001' parent_accnt_id: 'A0001'"
						+ " market_grp: 'CCS' investor_id: 'I0001' broker_id: '99999' status: 1 risk_agreement: 1"),
				record(PAccount.ExtSecAccnt.newBuilder(), "ext_sec_accnt_id: 'S0001' investor_sec_id: 'S0001'"
						+ " ext_accnt_id: 'F0001' market: 'XSHG' market_grp: 'CCS' sub_market: 'A' investor_id: 'I0001'"));
		rest = RestServer.start(0);
		// The port RestServer.start(0) reports is written into bond.forward.url, so the screens'
		// REST calls reach this server.
		wb.ctx.get(MConfService.class).setValue("bond.forward.url", "http://127.0.0.1:" + rest.getPort());
		// From here on, the alerts the screens raise are added to shown, which order() and the
		// cancel step read.
		wb.noteAlerts(shown);
		trade = open("cms.tmx.condition.part.ConditionTradePart", "条件单交易");
		query = open("cms.tmx.condition.part.query", "条件单查询");
	}

	@AfterAll
	static void stop() {
		rest.stop();
		wb.stop();
	}

	/** The menu's function opened, once its view is loaded. */
	@SuppressWarnings("unchecked")
	private static <T extends MxPart> T open(String id, String name) throws Throwable {
		// navigate gets the part id and name. The part found under the same id is cast to whatever
		// T the caller assigns, so a wrong target type ends in ClassCastException there.
		T part = fx(() -> {
			MEvent open = new MEvent();
			open.put("id", id);
			open.put(MxDict.PART_NAME, name);
			wb.ctx.get(IUIService.class).navigate(open);
			return (T) wb.ctx.get(EPartService.class).findPart(id).getObject();
		});
		// Waits until the part's content is built, since the tests look up controls in it.
		waitFor(() -> fx(part::getContent) != null);
		return part;
	}

	/**
	 * Polls up to 100 times, 100 ms apart, about 10 seconds in all. It returns quietly if the step
	 * never holds, leaving the assertions after it to fail.
	 */
	private static void waitFor(Step<Boolean> done) throws Throwable {
		for (int i = 0; i < 100 && !done.run(); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Sets only the text of the spinner's editor, found by id in the trade part; every caller does
	 * this inside fx.
	 */
	private static void editor(String id, String text) {
		((Spinner<?>) trade.getContent().lookup(id)).getEditor().setText(text);
	}

	/** The order button pressed; the messages it showed. */
	private static List<String> order() throws Throwable {
		// Cleared first, so the returned list holds only this press's messages; the copy stays
		// fixed when shown is cleared later.
		shown.clear();
		fx(() -> {
			trade.order();
			return null;
		});
		return List.copyOf(shown);
	}

	@SuppressWarnings("unchecked")
	private static List<Condition> listed() throws Throwable {
		// A copy of the rows at the time of the call; later reloads of the table do not change it.
		return fx(() -> List.copyOf(((TableView<Condition>) query.getContent().lookup("#tableCond")).getItems()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void aPriceConditionIsListedTriggeredAndAWaitingOneCancelled() throws Throwable {
		// 600000 at 500 shares, sent when the last price rises above 7.60, on the account chosen
		fx(() -> {
			trade.doChange(wb.ctx.get(IRefDataMng.class).getItem("XSHG", "600000"), "600000");
			editor("#spnCondPrice", "7.60");
			// Marks fund account F0001 and every security account under it as selected in the
			// account tree.
			for (TreeItem<CcsAccountDistribution> fund : trade.acctTreeTable.getRoot().getChildren()
					.filtered(f -> f.getValue().getAcc().getExtAccntId().equals("F0001"))) {
				fund.getValue().setSelected(true);
				fund.getChildren().forEach(sec -> sec.getValue().setSelected(true));
			}
			editor("#spnCount", "500");
			((ComboBox<MxNode>) trade.getContent().lookup("#cmbJudge")).getValue().setRaw("1"); // greater than
			return null;
		});
		assertEquals(List.of("是否确认下单？", "提交成功1笔，失败0笔 "), order());
		// Pressed twice, so two conditions exist; the server's ids include "C1", which the push
		// below names.
		assertEquals(List.of("是否确认下单？", "提交成功1笔，失败0笔 "), order());

		// both are listed, waiting, with their rule
		waitFor(() -> listed().size() == 2);
		List<Condition> listed = listed();
		assertEquals(2, listed.size());
		Condition first = listed.stream().filter(c -> c.getCondOrdId().equals("C1")).findFirst().orElseThrow();
		assertEquals("600000", first.getSecId());
		assertTrue(first.getTriggerCond().startsWith("最新价大于7.60，"), first.getTriggerCond());
		assertTrue(first.canOperation());

		// the trigger reported by the server: the order it sent and the condition done
		MEvent push = new MEvent();
		push.setObj(JsonParser.parseString("{condOrderId: 'C1', status: 'kCondStatusCompleted', leg: {legId: 'E9',"
				+ " price: 7.61, qty: 1000, triggerDate: '20261212', triggerTime: '10:00:01'}}"));
		// sendEvent runs the subscribed handlers before it returns; the push's leg.legId is then
		// read back as first's entrust id.
		wb.ctx.get(MEventService.class).sendEvent("uap.push.ComplexEvent", push);
		fx(() -> null);
		assertEquals("E9", first.getEntrustId());
		assertEquals("3", first.getStatus().getRaw());
		assertFalse(first.canOperation());

		// the waiting one is cancelled from the query screen
		Condition second = listed.stream().filter(c -> c != first).findFirst().orElseThrow();
		shown.clear();
		fx(() -> {
			second.setSelected(true);
			((Button) query.getContent().lookup("#btnCancel")).fire();
			return null;
		});
		assertEquals(List.of("是否撤销选中的1笔条件单？", "撤销成功" + second.getCondOrdId()), shown);
		waitFor(() -> listed().stream().anyMatch(c -> "5".equals(c.getStatus().getRaw())));
		// Read again from the table rather than from the earlier snapshot, so the status reflects
		// the cancel.
		Condition cancelled = listed().stream().filter(c -> c.getCondOrdId().equals(second.getCondOrdId())).findFirst()
				.orElseThrow();
		assertEquals("5", cancelled.getStatus().getRaw());
		// and shown so in the query's status column
		TableColumn<Condition, ?> status = fx(() -> ((TableView<Condition>) query.getContent().lookup("#tableCond"))
				.getColumns().filtered(c -> "status".equals(c.getId())).get(0));
		assertEquals("已撤销", fx(() -> String.valueOf(status.getCellData(cancelled))));
	}

	@Test
	void theOrderButtonNamesWhatIsMissing() throws Throwable {
		fx(() -> {
			// Each press below returns exactly one message, that of the first failing check;
			// doChange with null and "" empties the code, so the code check fails first.
			trade.doChange(null, "");
			return null;
		});
		assertEquals(List.of("请输入有效代码"), order());
		fx(() -> {
			trade.doChange(wb.ctx.get(IRefDataMng.class).getItem("XSHG", "600000"), "600000");
			editor("#spnCondPrice", "");
			return null;
		});
		assertEquals(List.of("未输入触发条件价格"), order());
		fx(() -> {
			editor("#spnCondPrice", "7.60");
			return null;
		});
		// With the price filled again, the press stops at the quantity check.
		assertEquals(List.of("交易数量不合法"), order());
	}

	@Test
	void anEmptiedFloatPriceSendsNoFloat() throws Throwable {
		// The model is private, so it is read by reflection to compare the ratio it holds with the
		// emptied field.
		Field model = ConditionTradePart.class.getDeclaredField("model");
		model.setAccessible(true);
		ConditionTradeModel tradeModel = (ConditionTradeModel) model.get(trade);
		fx(() -> {
			editor("#spnPriceFloat", "0.05");
			editor("#spnPriceFloat", "");
			return null;
		});
		double ratio = fx(tradeModel::getFloatRatio);
		assertEquals(0.0, ratio); // not the 0.05 typed before the field was emptied
	}
}
