/*
 * Checks block order placement in two ways. The first test starts a fresh fixture over the shipped
 * seed and records alerts. It opens the placement screen, picks account 880072 and stock 600000,
 * and fills price, quantity, agreement number, counterparty and the risk check box. It then
 * confirms the order, reads it back through BlockOrderModel, cancels it through
 * BlockUnfinishedModel and expects the cancelled status. The second test needs no running program:
 * it loads the dictionary CSV and checks that every non-empty shareholder_type code survives a
 * round trip through a TradeCaptureReportAdvice packed as a protobuf Any.
 */
package cms.tmx.block.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.datatype.message.PInstruction;
import cms.tmx.define.imp.DictMapImp;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.entity.trade.instruction.TradeCaptureReportAdvice;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.query.current.models.block.BlockOrderModel;
import cms.tmx.query.current.models.block.BlockUnfinishedModel;

import cmx.tmx.data.IRefDataMng;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.Test;

/**
 * 大宗交易下单 in the started program against the shipped seed (needs a display, e.g. xvfb-run): a
 * block trade of a Shanghai stock of the default sub-type, on the double-center account 880072, is
 * placed from the screen and listed by 大宗委托; each shareholder type it offers travels with a block
 * instruction too.
 */
class BlockTradePlaceJobsTest {
	@Test
	void aBlockTradeOfTheDefaultSubTypeIsPlacedOnTheSecondDoubleCenterAccount() throws Throwable {
		// This test owns its fixture and stops it in finally, so a failed assertion still shuts
		// the program down.
		WorkbenchFixture wb = new WorkbenchFixture();
		try {
			List<String> shown = new CopyOnWriteArrayList<>();
			wb.noteAlerts(shown);
			BlockTradePlacePart part = wb.open("cms.tmx.block.part.BlockTradePlacePart", "大宗交易下单");
			Node root = fx(part::getContent);
			RefItem stock = wb.ctx.get(IRefDataMng.class).getItem("XSHG", "600000");
			@SuppressWarnings("unchecked")
			ComboBox<CcsFundAccount> accounts = (ComboBox<CcsFundAccount>) root.lookup("#cmbAccnt");
			fx(() -> {
				// The account is picked by its investor id. get(0) throws if the list holds no
				// such account, which fails the test early.
				accounts.getSelectionModel().select(accounts.getItems().filtered(a -> a.getInvestId().equals("880072")).get(0));
				part.doChange(stock, "600000"); // the code chosen from the suggestions
				return null;
			});
			// Choosing the account and the stock alone must raise no alert at all.
			assertEquals(List.of(), shown); // its signed risk agreement: the order controls are enabled
			// the default sub-type 非特殊非受控 asks the counterparty's shareholder type, the first by default
			assertEquals("2 1", fx(() -> part.cmbTrdSubType.getValue().getRaw() + " " + part.cmbShareHolderType.getValue().getRaw()));
			fx(() -> {
				((Spinner<?>) root.lookup("#priceSpn")).getEditor().setText("7.55");
				((Spinner<?>) root.lookup("#quantitySpn")).getEditor().setText("10000");
				((TextField) root.lookup("#appointNum")).setText("8001");
				((TextField) root.lookup("#partyId")).setText("20001");
				((CheckBox) root.lookup("#checkBoxAgreement")).setSelected(true);
				return null;
			});
			// The press is handed to pressAndConfirm rather than fired directly. Its outcome is
			// read from the recorded alerts afterwards.
			WorkbenchFixture.pressAndConfirm(() -> {
				((Button) root.lookup("#btnOrder")).fire();
				return null;
			});
			// The placement's message can arrive later than the press, so the test waits for at
			// least one alert and checks only the first one.
			WorkbenchFixture.waitFor(() -> !shown.isEmpty());
			assertTrue(shown.get(0).startsWith("根据上交所"), shown.toString()); // placed: a Shanghai stock's notice

			BlockOrderModel orders = fx(() -> ContextInjectionFactory.make(BlockOrderModel.class, wb.ctx));
			// get(0) is taken as the order just placed. Its code, account, price and quantity are
			// compared as one space-joined string, with the account shown as 880072_CNY.
			orders.fullQuery();
			BlockOrder listed = orders.getList().get(0);
			assertEquals("600000 880072_CNY 7.55 10000", listed.getSecId() + " " + listed.getExtAccntId() + " " + listed.getPrice()
					+ " " + listed.getOrderQty());
			// 大宗未完成委托's 撤单 cancels it: 大宗委托 shows it cancelled
			fx(() -> ContextInjectionFactory.make(BlockUnfinishedModel.class, wb.ctx)).cancel(List.of(listed));
			// The same model is queried again after the cancel, and its first row must now carry
			// the cancelled status.
			orders.fullQuery();
			assertEquals("已撤销", orders.getList().get(0).getStatus().getValue());
		} finally {
			wb.stop();
		}
	}

	@Test
	void eachShareholderTypeTheScreenOffersTravelsWithABlockInstruction() throws Exception {
		DictMapImp dict = new DictMapImp();
		dict.loadDictMap(DictMapImp.class, "/dictmap.csv");
		// shareholder_type must hold more than one code; otherwise the loop below would prove
		// little.
		Set<String> types = dict.get("shareholder_type").keySet();
		assertTrue(types.size() > 1, types.toString());
		for (String type : types) {
			// An empty key is skipped before parseInt, which would throw a NumberFormatException
			// on it.
			if (type.isEmpty()) {
				continue; // 未定义: not offered (the screen's list skips it)
			}
			TradeCaptureReportAdvice advice = new TradeCaptureReportAdvice();
			// Instruction type 32 marks this as a block instruction. After buildAny packs the
			// advice and unpack reads it back, each code must return unchanged as the hold flag.
			advice.setInstructionType(32);
			advice.setHolderFlag(Integer.parseInt(type));
			assertEquals(Integer.parseInt(type), advice.buildAny().unpack(PInstruction.TradeCaptureReportAdvice.class).getHoldFlagValue());
		}
	}
}
