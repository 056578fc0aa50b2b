/*
 * Drives the collateral transfer screens inside a started workbench: it opens the parts by id,
 * finds their controls by CSS id and works them on the FX thread as a user would. One
 * WorkbenchFixture is shared by the class; the test selects a normal account's holdings, ticks two
 * of them and fires the confirm button. It then checks the alert, the pledge-in order sent over
 * REST, the credit holdings file query and the transfer order list.
 */
package cms.tmx.margin;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.strategy.dto.ObPositionMargin;
import cms.tmx.http.api.strategy.dto.ObSingleOrderMargin;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.javafx.MxPart;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The collateral transfer screens in the started program, signed in against the shipped seed (needs a
 * display, e.g. xvfb-run): 担保品批量划转 offers the credit accounts on the counter 99999-02-02.
 */
class MarginTransferJobsTest {
	/**
	 * Built once in start and closed in stop; the test reads its context, REST book and alerts.
	 */
	private static WorkbenchFixture wb;

	@BeforeAll
	static void start() throws Throwable {
		wb = new WorkbenchFixture(true);
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	/**
	 * 担保品批量划转 as the user works it: the seeded credit account 886106 is offered, 880005's 600000 and
	 * 000001 ticked in the 普通账户持仓划入 list it opens beside it, and 确定划入 sends a pledge-in of each to the
	 * credit account's cash account and its credit securities account of the market, which then holds them
	 * (文件信用持仓); 担保品划转委托 lists the two orders of the batch.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void aPositionTickedInTheNormalListIsPledgedIntoTheCreditAccount() throws Throwable {
		// A thread-safe list, since noteAlerts fills it while the test reads it.
		List<String> shown = new CopyOnWriteArrayList<>();
		wb.noteAlerts(shown);
		MxPart batch = wb.open("cms.tmx.margin.view.part.MarginBatchTransferPart", "担保品批量划转");
		Parent view = fx(batch::getContent);
		ComboBox<FundAccount> credit = (ComboBox<FundAccount>) view.lookup("#cmbFund");
		// Exactly one credit account, 886106, is offered; the items are read on the FX thread.
		assertEquals(List.of("886106"), fx(() -> credit.getItems().stream().map(FundAccount::getInvestId).collect(Collectors.toList())));

		// A one-element array, so the lambda below can hand the part out.
		MxPart[] normal = new MxPart[1]; // the list the screen opens beside it, its tab clicked
		// The part opens asynchronously; each try finds it, activates its tab and only stops once
		// its content exists.
		waitFor(() -> fx(() -> {
			MPart beside = wb.ctx.get(EPartService.class).findPart("cms.tmx.margin.part.pledge.normal.positionQueryPart");
			wb.ctx.get(EPartService.class).activate(beside);
			normal[0] = (MxPart) beside.getObject();
			return normal[0] != null && normal[0].getContent() != null;
		}));
		Parent list = fx(normal[0]::getContent);
		ComboBox<FundAccount> holder = (ComboBox<FundAccount>) list.lookup("#combobox");
		TableView<ObPositionMargin> rows = (TableView<ObPositionMargin>) list.lookup("#tableView");
		fx(() -> {
			// Picking 880005 makes the list load that account's holdings; get(0) fails if 880005
			// is not offered.
			holder.getSelectionModel().select(holder.getItems().filtered(a -> a.getInvestId().equals("880005")).get(0));
			return null;
		});
		waitFor(() -> fx(() -> rows.getItems().stream().anyMatch(p -> p.getInstrument().getSecId().equals("600000"))));
		fx(() -> {
			// Two holdings are ticked with their quantities, 1,000 of 600000 and 500 of 000001,
			// and the confirm button is fired in the same FX-thread task.
			rows.getItems().filtered(p -> List.of("600000", "000001").contains(p.getInstrument().getSecId())).forEach(p -> {
				p.setSelected(true);
				p.setSecTransfer(p.getInstrument().getSecId().equals("600000") ? 1000 : 500);
			});
			((Button) view.lookup("#btnConfirm")).fire();
			return null;
		});
		// Exactly one alert, reporting two orders sent and none failed.
		assertEquals(List.of("提交成功2笔 失败0笔"), shown);

		// Among the orders in the REST book for cash account C6106 and 600000, reduce keeps the
		// last one; orElseThrow fails if none was sent.
		JsonObject sent = wb.rest.getBook().all("order").stream().filter(o -> o.has("extCashAccntId") && "C6106".equals(o.get("extCashAccntId").getAsString())
				&& "600000".equals(o.getAsJsonObject("instrument").get("securityId").getAsString())).reduce((a, b) -> b).orElseThrow();
		assertEquals("S6106SH", sent.get("extSecAccntId").getAsString());
		assertEquals("PLEDGE_IN", sent.getAsJsonObject("instrument").get("marketIndicator").getAsString());
		assertEquals(1000, sent.get("orderQty").getAsLong());

		// the transfer moved the holdings: 文件信用持仓 lists 600000 and 000001 on the credit account 886106
		MxPart held = wb.open("cms.tmx.margin.view.part.MarginTransferPositionFileQueryPart", "文件信用持仓");
		TableView<ObPositionMargin> creditRows = (TableView<ObPositionMargin>) fx(held::getContent).lookup("#tableView");
		// Polls until the file query has rows, then compares them sorted, so their display order
		// does not matter.
		waitFor(() -> fx(() -> !creditRows.getItems().isEmpty()));
		assertEquals(List.of("886106 000001 500", "886106 600000 1000"), fx(() -> creditRows.getItems().stream()
				.map(p -> p.getInvestorId() + " " + p.getInstrument().getSecId() + " " + (long) p.getSecBalance()).sorted().collect(Collectors.toList())));

		// 担保品划转委托 lists the batch's two orders (those with a parent: their list)
		MxPart orders = wb.open("cms.tmx.query.part.MarginBatchTransferOrderPart", "担保品划转委托");
		TableView<ObSingleOrderMargin> orderRows = (TableView<ObSingleOrderMargin>) fx(orders::getContent).lookup("#tableView");
		// Polls until exactly the batch's two orders are listed.
		waitFor(() -> fx(() -> orderRows.getItems().size() == 2));
		assertEquals(List.of("000001 500", "600000 1000"), fx(() -> orderRows.getItems().stream()
				.map(o -> o.getSecurityId() + " " + o.getOrderQty()).sorted().collect(Collectors.toList())));
	}
}
