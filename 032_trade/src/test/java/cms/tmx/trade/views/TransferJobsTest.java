package cms.tmx.trade.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.control.FxTest;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PMainTenance.BankAccount;
import cms.tmx.datatype.message.PMainTenance.BankAccountFundReport;
import cms.tmx.datatype.message.PMainTenance.BankAccountReport;
import cms.tmx.datatype.message.PMainTenance.GetBankAccountFundRequest;
import cms.tmx.datatype.message.PMainTenance.GetBankAccountsRequest;
import cms.tmx.datatype.proto.trade.PCashService.GetCashTransRecordsReq;
import cms.tmx.datatype.proto.trade.PCashService.GetPosTransRecordsReq;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.TradeCounter;
import cms.tmx.entity.TransferFundAccount;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.entity.trade.TransRecord;
import cms.tmx.http.api.core.ObPosDetailItem;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.history.views.TransferQueryPart;

import com.google.protobuf.Message;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.ToDoubleFunction;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableView;
import javafx.stage.Window;

import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The fund transfer screens (资金调拨, 批量划转, 双中心资金调拨) in the started program, signed in
 * against the gateway and REST stand-ins (needs a display, e.g. xvfb-run): a transfer is confirmed, the
 * counter's result push shows it done, and the amounts on the account and on the central counter
 * change by it.
 */
class TransferJobsTest {
	/** The result dialogs' texts (资金转出成功。 ...), as the screens show them. */
	private static final List<StringProperty> results = new CopyOnWriteArrayList<>();
	private static WorkbenchFixture wb;

	@BeforeAll
	static void start() throws Throwable {
		wb = new WorkbenchFixture(true);
		// the user confirms, and the result dialogs are noted instead of waiting for the user
		wb.ctx.set(MxAlert.class, new MxAlert() {
			@Override
			public boolean alert(AlertType type, String info, String ok, String cancel) {
				return true;
			}

			@Override
			public boolean alert(AlertType type, String info) {
				results.add(new SimpleStringProperty(info));
				return true;
			}

			@Override
			public boolean alert(AlertType type, StringProperty info, String title, BooleanProperty disable) {
				results.add(info);
				return true;
			}
		});
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	@SuppressWarnings("unchecked")
	private static <T> T node(MxPart part, String id) throws Throwable {
		return fx(() -> (T) part.getContent().lookup("#" + id));
	}

	/** The field's amount (read on the FX thread). */
	private static double amount(TextField field) {
		return Double.parseDouble(field.getText().replace(",", ""));
	}

	/** The last result dialog shows the text. */
	private static boolean shows(String text) throws Exception {
		return FxTest.await(() -> !results.isEmpty() && text.equals(results.get(results.size() - 1).get()), 10000);
	}

	@Test
	void aTransferOf5000OutOf880005IsDoneAndMovesTheAmountToTheCentralCounter() throws Throwable {
		TransferFundPart part = wb.open("cms.tmx.trade.part.TransferFundPart", "资金调拨");
		ComboBox<FundAccount> accounts = node(part, "cmbFund");
		TextField out = node(part, "txtFundOutAll");
		FundAccount account = fx(() -> accounts.getItems().filtered(a -> a.getInvestId().equals("880005")).get(0));
		fx(() -> {
			account.setSelected(true);
			part.requery();
			return null;
		});
		assertTrue(FxTest.await(() -> part.getJzAvailable() > 0 && !out.getText().isEmpty() && amount(out) > 0, 10000));
		double available = fx(() -> amount(out));
		double central = fx(part::getJzAvailable);
		double withdrawable = fx(account::getWithdrawQuota);

		TextField fundOut = node(part, "txtFundOut");
		fx(() -> {
			fundOut.setText("5000");
			return part.fundOut();
		});
		assertTrue(shows("资金转出成功。"));
		// the screen queries the central counter as it sends the transfer, and either may come first:
		// the account's query again, as choosing the account does, shows the moved amount
		fx(() -> {
			part.requery();
			return null;
		});
		assertTrue(FxTest.await(() -> part.getJzAvailable() == central + 5000, 10000));
		assertTrue(FxTest.await(() -> out.getText().equals(String.format("%.2f", available - 5000)), 10000), out.getText());
		// 资金查询's 可取 (the account's withdrawable amount, as the counter's push sets it) moves too
		assertTrue(FxTest.await(() -> account.getWithdrawQuota() == withdrawable - 5000, 10000), () -> String.valueOf(account.getWithdrawQuota()));
	}

	/**
	 * 转入 of 1,200 right after a 转出 of 1,000 on 880005 (the run that froze the program): both are done, the central
	 * counter's amount moves by them, and its pushes and the screen's timers change the 可转入 and 可转出 fields on
	 * the JavaFX thread only (the push thread setting the bound field broke the scene's layout).
	 */
	@Test
	void aTransferInRightAfterATransferOutChangesTheFieldsOnTheJavaFxThread() throws Throwable {
		TransferFundPart part = wb.open("cms.tmx.trade.part.TransferFundPart", "资金调拨");
		ComboBox<FundAccount> accounts = node(part, "cmbFund");
		TextField out = node(part, "txtFundOutAll");
		fx(() -> {
			accounts.getItems().filtered(a -> a.getInvestId().equals("880005")).get(0).setSelected(true);
			part.requery();
			return null;
		});
		assertTrue(FxTest.await(() -> part.getJzAvailable() > 0 && !out.getText().isEmpty() && amount(out) > 0, 10000));
		double central = fx(part::getJzAvailable);
		List<String> offFx = new CopyOnWriteArrayList<>();
		for (String id : List.of("txtFundInAll", "txtFundOutAll")) {
			TextField field = node(part, id);
			fx(() -> {
				field.textProperty().addListener((o, a, b) -> {
					if (!Platform.isFxApplicationThread()) {
						offFx.add(id + " " + b + " on " + Thread.currentThread().getName());
					}
				});
				return null;
			});
		}
		TextField fundOut = node(part, "txtFundOut");
		TextField fundIn = node(part, "txtFundIn");
		fx(() -> {
			fundOut.setText("1000");
			return part.fundOut();
		});
		assertTrue(shows("资金转出成功。"));
		fx(() -> {
			fundIn.setText("1200");
			return part.fundIn();
		});
		assertTrue(shows("资金转入成功。"));
		fx(() -> { // the counter's query again, as above
			part.requery();
			return null;
		});
		assertTrue(FxTest.await(() -> part.getJzAvailable() == central - 200, 10000), () -> String.valueOf(part.getJzAvailable()));
		Thread.sleep(3500); // the screen's second look at the account (its timer, 3 s after the query)
		assertEquals(List.of(), offFx);
	}

	@Test
	@SuppressWarnings("unchecked")
	void aBatchTransferOutAndInOfItsRowIsDoneAndChangesTheAmounts() throws Throwable {
		BatchTransferPart part = wb.open("cms.tmx.trade.part.BatchTransferPart", "批量划转");
		TransferFundAccount row = fx(() -> part.mxList.getList().filtered(a -> a.getInvestId().equals("880071")).get(0));
		assertTrue(FxTest.await(() -> row.getJzAvailable() > 0, 10000));
		// its counter combo (转出柜台) offers the fund account's counter 77777-01-01, chosen
		ComboBox<TradeCounter> counter = fx(() -> (ComboBox<TradeCounter>) part.tableAccount.getColumns()
				.filtered(c -> "colOutCounterOut".equals(c.getId())).get(0).getCellData(row));
		assertEquals("77777-01-01 [双中心柜台一]", fx(() -> counter.getValue().getCounterId() + " " + counter.getItems()));
		double central = fx(row::getJzAvailable);
		double available = fx(row::getFundOutAll);

		fx(() -> {
			row.setSelected(true);
			row.setFundOut(5000);
			return part.fundOut();
		});
		assertTrue(FxTest.await(() -> "资金转出成功。".equals(row.getReason()), 10000), row::getReason);
		assertTrue(FxTest.await(() -> row.getFundOutAll() == available - 5000 && row.getJzAvailable() == central + 5000, 10000));

		fx(() -> {
			part.inRadio.setSelected(true);
			row.setFundIn(2000);
			return part.fundIn();
		});
		assertTrue(FxTest.await(() -> "资金转入成功。".equals(row.getReason()), 10000), row::getReason);
		assertTrue(FxTest.await(() -> row.getFundOutAll() == available - 3000 && row.getJzAvailable() == central + 3000, 10000));
	}

	@Test
	void theDoubleCenterTransferMovesOutOfOneCounterAndIntoTheOther() throws Throwable {
		DoubleCenterTransferPart part = wb.open("cms.tmx.trade.part.DoubleCenterTransferPart", "双中心资金调拨");
		ComboBox<FundAccount> from = node(part, "cmbFund");
		ComboBox<FundAccount> to = node(part, "cmbFundIn");
		assertEquals(List.of("77777-01-01", "77777-01-02"), fx(() -> from.getItems().stream().map(FundAccount::getCounterId).distinct().sorted().toList()));
		fx(() -> {
			from.getSelectionModel().select(from.getItems().filtered(a -> a.getInvestId().equals("880072")).get(0));
			to.getSelectionModel().select(to.getItems().filtered(a -> a.getInvestId().equals("880071")).get(0));
			return null;
		});
		TextField outCentral = node(part, "txtAvaFund");
		TextField inCentral = node(part, "txtFundInAll");
		TextField outAvailable = node(part, "txtFundOutAll");
		assertTrue(FxTest.await(() -> !outCentral.getText().isEmpty() && !inCentral.getText().isEmpty() && !outAvailable.getText().isEmpty(), 10000));
		double fromCentral = fx(() -> amount(outCentral));
		double toCentral = fx(() -> amount(inCentral));
		double fromAvailable = fx(() -> amount(outAvailable));

		TextField fundOut = node(part, "txtFundOut");
		TextField fundIn = node(part, "txtFundIn");
		fx(() -> {
			fundOut.setText("5000");
			return part.fundOut();
		});
		assertTrue(shows("资金转出成功。"));
		fx(() -> {
			fundIn.setText("3000");
			return part.fundIn();
		});
		assertTrue(shows("资金转入成功。"));
		fx(() -> { // the counters' query again, as above
			part.requery();
			part.requeryIn();
			return null;
		});
		assertTrue(FxTest.await(() -> amount(outCentral) == fromCentral + 5000 && amount(inCentral) == toCentral - 3000
				&& amount(outAvailable) == fromAvailable - 5000, 10000), () -> outCentral.getText() + " " + inCentral.getText());
	}

	/**
	 * 银证转账's 转入 tab, 查询余额 for a bank whose password flag (0) needs no password for its balance: the
	 * balance is asked of the counter without a password, and its answer (the bank report, pushed) is shown.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void theBalanceOfABankThatNeedsNoPasswordIsAskedAndShown() throws Throwable {
		BankStockTransferInBasic in = fx(() -> ContextInjectionFactory.make(MObjFactory.class, wb.ctx).create(BankStockTransferInBasic.class));
		ComboBox<FundAccount> funds = fx(() -> (ComboBox<FundAccount>) in.content.lookup("#cmbFund"));
		Label balance = fx(() -> (Label) in.content.lookup("#lbBalance"));
		fx(() -> { // the account chosen asks for its banks
			FundAccount account = ContextInjectionFactory.make(FundAccountMngServiceImpl.class, wb.ctx).getFundAccountList().filtered(a -> a.getInvestId().equals("880005")).get(0);
			funds.getItems().add(account);
			funds.getSelectionModel().select(account);
			return null;
		});
		assertTrue(FxTest.await(() -> !wb.asked(GetBankAccountsRequest.class).isEmpty(), 10000));
		GetBankAccountsRequest banks = wb.asked(GetBankAccountsRequest.class).get(0);
		pushed(BankAccountReport.newBuilder().setSeq(banks.getSeq()).addBankAccount(BankAccount.newBuilder().setBankName("工商银行")
				.setBankNo("0102").setBankAccountNo("6222020200001234").setCurrencyId("CNY").setPasswordFlag("0")), banks);
		assertTrue(FxTest.await(() -> in.content.lookup("#cmbBank") instanceof ComboBox<?> c && c.getValue() != null, 10000));

		fx(() -> {
			((Button) in.content.lookup("#btnQuery")).fire();
			return null;
		});
		assertTrue(FxTest.await(() -> !wb.asked(GetBankAccountFundRequest.class).isEmpty(), 10000), () -> balance.getText());
		GetBankAccountFundRequest query = wb.asked(GetBankAccountFundRequest.class).get(0);
		assertEquals("0102 6222020200001234", query.getBankNo() + " " + query.getBankAccountNo());
		pushed(BankAccountFundReport.newBuilder().setStatus(1).setAmount(8888.5).setSeq(query.getSeq()), query);
		assertTrue(FxTest.await(() -> "8,888.50".equals(balance.getText()), 10000), () -> balance.getText());
	}

	/**
	 * 持仓划转's 证券转出 of a 10,000 holding and 证券转入 (no code typed), each with eleven digits typed as its quantity and
	 * OK pressed: each field keeps nine, an int's, and OK answers (the holding is short; no code) instead of failing.
	 */
	@Test
	void aQuantityTypedWithElevenDigitsIsAnsweredOnOk() throws Throwable {
		CcsPosition held = (CcsPosition) fx(() -> ContextInjectionFactory.make(PositionFactory.class, wb.ctx).createCcs());
		held.setSecId("600000");
		held.setSecType("STOCK");
		held.getMarket().setRaw("XSHG");
		held.setCanVol(10000);
		results.clear();
		fx(() -> {
			MObjFactory of = ContextInjectionFactory.make(MObjFactory.class, wb.ctx);
			DialogFactory df = ContextInjectionFactory.make(DialogFactory.class, wb.ctx);
			TransferPosiDialog out = of.create(TransferPosiDialog.class);
			out.setPosiInfo(held);
			MxDialog outDialog = df.create(out, "证券转出");
			out.getLb().setText("转出数量");
			typeAndOk(outDialog, "#txtCanVol");
			typeAndOk(df.create(of.create(DoTransferPosiDialog.class), "证券转入"), "#txtQty");
			return null;
		});
		assertEquals(List.of("持仓数量不足", "证券代码不能为空"), results.stream().map(StringProperty::get).toList());
	}

	/**
	 * 证券转出 of 100 of a 10,000 holding, confirmed: its progress alert stays open, OK disabled, until the dialog's timer
	 * (5 s) gives the result, and the timer enables OK on the JavaFX thread (it set the bound property on its own thread).
	 */
	@Test
	void aPositionTransfersResultEnablesItsAlertOnTheJavaFxThread() throws Throwable {
		CcsPosition held = (CcsPosition) fx(() -> ContextInjectionFactory.make(PositionFactory.class, wb.ctx).createCcs());
		held.setSecId("600000");
		held.setSecType("STOCK");
		held.getMarket().setRaw("XSHG");
		held.setCanVol(10000);
		List<String> threads = new CopyOnWriteArrayList<>();
		IEclipseContext ctx = wb.ctx.createChild();
		ctx.set(MxAlert.class, new MxAlert() {
			@Override
			public boolean alert(AlertType type, StringProperty info, String title, BooleanProperty disable) {
				// open until OK is enabled, as the user waits to press it
				disable.addListener((o, was, now) -> {
					threads.add(Thread.currentThread().getName());
					Platform.runLater(() -> Platform.exitNestedEventLoop(disable, null));
				});
				Platform.enterNestedEventLoop(disable);
				return true;
			}
		});
		fx(() -> {
			TransferPosiDialog out = ContextInjectionFactory.make(TransferPosiDialog.class, ctx);
			out.setPosiInfo(held);
			out.setAccntInfo(new FundAccount());
			ContextInjectionFactory.make(DialogFactory.class, wb.ctx).create(out, "证券转出");
			out.getLb().setText("转出数量");
			out.getTxtCanVol().setText("100");
			return out.isOK(ButtonType.OK);
		});
		assertEquals(List.of("JavaFX Application Thread"), threads);
	}

	/** 12345678901 typed key by key into the dialog's field, OK pressed, then Cancel. */
	private static void typeAndOk(MxDialog dialog, String field) {
		TextField qty = (TextField) dialog.getDialogPane().lookup(field);
		for (char key : "12345678901".toCharArray()) {
			qty.appendText(String.valueOf(key));
		}
		dialog.setResult(ButtonType.OK);
		dialog.setResult(ButtonType.CANCEL);
	}

	/** The counter's report pushed to the program, as the gateway sends it. */
	private static void pushed(Message.Builder report, Message req) {
		wb.book.notice(report, "0", req);
		wb.book.takePushes().forEach(p -> wb.gateway.push(p.getKey(), p.getValue()));
	}

	/**
	 * 持仓划转 (组合管理's position transfer) of 3,000 of the seeded 10,000 600000 on P0001's sub securities
	 * account of 880700 to P0002 (建议组合): the names typed into the source and destination portfolios' and the
	 * fund account's fields, the row ticked in the source table, 划转; the source table then holds 7,000 and the
	 * destination 3,000, 投组交易's asset column (open before; the tick's asset reports) counts them in 建议组合's asset (its
	 * cash only before, as it held no securities), and 转账查询's 证券划转 tab lists the transfer (its 资金划转 tab queries too).
	 */
	@Test
	void aPositionTransferOutOfOnePortfolioIntoAnotherMovesItsCountAndIsListed() throws Throwable {
		TreeTableView<PortfolioAccountDistribution> trade = node(wb.open("cms.tmx.portfolio.viewers.part.PortfolioTradePart", "投组交易"),
				"portfolioTreeTable");
		Callable<Portfolio> dst = () -> trade.getRoot().getChildren().stream().map(p -> p.getValue().getPortfolio())
				.filter(p -> "P0002".equals(p.getId())).findFirst().get();
		transfer3000("btnPosiTransfer", "880700", CcsPortfPosition::getTotalVol);
		ScheduledExecutorService tick = wb.book.pushEvery(wb.gateway, 500);
		try {
			assertTrue(FxTest.await(() -> dst.call().getAvailable() > 0 && dst.call().getAssetAmt() > dst.call().getAvailable(), 10000));
		} finally {
			tick.shutdownNow();
		}
		TransferQueryPart query = wb.open("cms.tmx.query.part.TransferQueryPart", "转账查询");
		TabPane tabs = node(query, "tabPane");
		TableView<?> positions = node(query, "tablePosi");
		assertEquals(List.of("资金划转", "证券划转"), fx(() -> tabs.getTabs().stream().map(Tab::getText).toList()));
		// each tab's 查询 asks its own kind of records
		for (Class<? extends Message> kind : List.of(GetCashTransRecordsReq.class, GetPosTransRecordsReq.class)) {
			int asked = wb.asked(kind).size();
			fx(() -> {
				tabs.getSelectionModel().select(kind == GetCashTransRecordsReq.class ? 0 : 1);
				for (Node b : query.getContent().lookupAll(".button")) {
					if ("query".equals(((Button) b).getText())) {
						((Button) b).fire();
					}
				}
				return null;
			});
			assertTrue(FxTest.await(() -> wb.asked(kind).size() > asked, 10000), kind::getSimpleName);
		}
		assertTrue(FxTest.await(() -> positions.getItems().size() == 1, 10000));
	}

	/**
	 * 场外持仓划转 (组合管理's OTC position transfer) of 3,000 of the seeded 10,000 of the fund 000001 on P0001's XOTC
	 * sub securities account of 880074 to P0002 (建议组合), as the position transfer above: 场外基金持仓 lists the holdings it
	 * moves (组合一's 10,000 on SF0074, then 7,000, and 建议组合's 3,000 on its sub fund account SF0075), and 场外转账查询 lists
	 * the transfer.
	 */
	@Test
	void anOtcPositionTransferOutOfOnePortfolioIntoAnotherMovesItsFundHolding() throws Throwable {
		MxPart holdings = wb.open("cms.tmx.query.part.OtcFundPositionPart", "场外基金持仓");
		TableView<ObPosDetailItem> held = node(holdings, "tablePositionDetail");
		Callable<List<String>> listed = () -> held.getItems().stream()
				.map(h -> String.join(" ", h.getPortfolioId(), h.getInstrument().getSecId(), String.valueOf(h.getBalance()), h.getSubAccntId())).sorted().toList();
		assertTrue(FxTest.await(() -> listed.call().equals(List.of("P0001 000001 10000.0 SF0074")), 10000));
		transfer3000("btnPosiOtcTransfer", "880074", CcsPortfPosition::getTotalDoubleOTC);
		press(wb.open("cms.tmx.query.part.OtcFundPositionPart", "场外基金持仓"), "refresh");
		assertTrue(FxTest.await(() -> listed.call().equals(List.of("P0001 000001 7000.0 SF0074", "P0002 000001 3000.0 SF0075")), 10000));

		MxPart query = wb.open("cms.tmx.query.part.OtcTransferQueryPart", "场外转账查询");
		TableView<TransRecord> transfers = node(query, "tablePosi");
		press(query, "query");
		assertTrue(FxTest.await(() -> transfers.getItems().size() == 1, 10000));
		// the row as its columns show it
		List<Object> shown = fx(() -> transfers.getColumns().stream().map(c -> (Object) c.getCellData(0)).toList());
		assertTrue(shown.containsAll(List.of("组合一", "建议组合", "000001", 3000.0, "880074", "10000000001")), shown::toString);
	}

	/** Fires the part's button of the text. */
	private static void press(MxPart part, String text) throws Throwable {
		fx(() -> {
			for (Node b : part.getContent().lookupAll(".button")) {
				if (text.equals(((Button) b).getText())) {
					((Button) b).fire();
				}
			}
			return null;
		});
	}

	/**
	 * 3,000 moved from 组合一 to 建议组合 in 组合管理's transfer dialog (button) as the user does it: the names typed into the
	 * source and destination portfolios' and the fund account's fields, its securities account checked, the row ticked in
	 * the source table, 划转; the source table then holds 7,000 and the destination 3,000 (total: a row's quantity).
	 */
	@SuppressWarnings("unchecked")
	private void transfer3000(String button, String fundAccount, ToDoubleFunction<CcsPortfPosition> total) throws Throwable {
		MxPart mng = wb.open("cms.tmx.manage.part.PortfolioMngPart", "组合管理");
		int before = fx(() -> Window.getWindows().size());
		Button transfer = node(mng, button);
		Platform.runLater(transfer::fire);
		WorkbenchFixture.waitFor(() -> fx(() -> Window.getWindows().size()) > before);
		Parent root = fx(() -> Window.getWindows().get(before).getScene().getRoot());
		ComboBox<String> fund = fx(() -> (ComboBox<String>) root.lookup("#cmbFund"));
		CheckComboBox<?> secs = fx(() -> (CheckComboBox<?>) root.lookup("#checkSecAccnt"));
		TableView<CcsPortfPosition> from = fx(() -> (TableView<CcsPortfPosition>) root.lookup("#tableSrc"));
		TableView<CcsPortfPosition> to = fx(() -> (TableView<CcsPortfPosition>) root.lookup("#tableDst"));
		fx(() -> {
			((ComboBox<String>) root.lookup("#cmbSrc")).getEditor().setText("组合一");
			((ComboBox<String>) root.lookup("#cmbDest")).getEditor().setText("建议组合");
			return null;
		});
		assertTrue(FxTest.await(() -> fund.getItems().contains(fundAccount), 10000), () -> fund.getItems().toString());
		fx(() -> {
			fund.getEditor().setText(fundAccount);
			return null;
		});
		assertTrue(FxTest.await(() -> secs.getItems().size() == 2, 10000)); // 全选 and the fund account's securities account
		fx(() -> {
			secs.getCheckModel().check(1);
			return null;
		});
		assertTrue(FxTest.await(() -> from.getItems().size() == 1, 10000));
		CcsPortfPosition row = fx(() -> from.getItems().get(0));
		fx(() -> {
			row.setSelected(true);
			row.setTransferCount(3000);
			for (Node b : root.lookupAll(".button")) {
				if ("划转".equals(((Button) b).getText())) {
					((Button) b).fire();
				}
			}
			return null;
		});
		assertTrue(shows("划转成功1笔 失败0笔"));
		assertTrue(FxTest.await(() -> from.getItems().size() == 1 && total.applyAsDouble(from.getItems().get(0)) == 7000
				&& to.getItems().size() == 1 && total.applyAsDouble(to.getItems().get(0)) == 3000, 10000));
	}

	/**
	 * 投组资金划转 (组合管理's cash transfer) of 1,000 out of P0002's (建议组合) sub fund account of 880006 into
	 * P0003's (分发组合): the names typed into the fields, the base 1000 at 100%, 划转; the source's available
	 * amount is then 1,000 less, 投组交易 (open before) shows both portfolios' new available cash and 转账查询's 资金划转 tab
	 * lists the transfer.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void aCashTransferOutOfOnePortfolioIntoAnotherMovesItsAmountAndIsListed() throws Throwable {
		TreeTableView<PortfolioAccountDistribution> trade = node(wb.open("cms.tmx.portfolio.viewers.part.PortfolioTradePart", "投组交易"),
				"portfolioTreeTable");
		Callable<List<Double>> shown = () -> Stream.of("P0002", "P0003").map(id -> trade.getRoot().getChildren().stream()
				.filter(p -> id.equals(p.getValue().getPortfolio().getId())).findFirst().get().getValue().getPortfolio().getAvailable()).toList();
		assertTrue(FxTest.await(() -> shown.call().equals(List.of(1_000_000.0, 1_000_000.0)), 10000));
		MxPart mng = wb.open("cms.tmx.manage.part.PortfolioMngPart", "组合管理");
		int before = fx(() -> Window.getWindows().size());
		Button transfer = node(mng, "btnFundTransfer");
		Platform.runLater(transfer::fire);
		WorkbenchFixture.waitFor(() -> fx(() -> Window.getWindows().size()) > before);
		Parent root = fx(() -> Window.getWindows().get(before).getScene().getRoot());
		ComboBox<String> src = fx(() -> (ComboBox<String>) root.lookup("#cmbSrc"));
		ComboBox<String> fund = fx(() -> (ComboBox<String>) root.lookup("#cmbFund"));
		ComboBox<String> dst = fx(() -> (ComboBox<String>) root.lookup("#cmbDest"));
		Label can = fx(() -> (Label) root.lookup("#lbCan"));
		fx(() -> {
			src.getEditor().setText("建议组合");
			return null;
		});
		assertTrue(FxTest.await(() -> fund.getItems().contains("880006"), 10000), () -> fund.getItems().toString());
		fx(() -> {
			fund.getEditor().setText("880006");
			return null;
		});
		assertTrue(FxTest.await(() -> dst.getItems().contains("分发组合") && !"0".equals(can.getText()), 10000), () -> dst.getItems() + " " + can.getText());
		double available = fx(() -> Double.parseDouble(can.getText()));
		fx(() -> {
			dst.getEditor().setText("分发组合");
			((TextField) root.lookup("#txtBase")).setText("1000");
			for (Node b : root.lookupAll(".button")) {
				if ("划转".equals(((Button) b).getText())) {
					((Button) b).fire();
				}
			}
			return null;
		});
		assertTrue(shows("资金划转成功"));
		assertTrue(FxTest.await(() -> Double.parseDouble(can.getText()) == available - 1000, 10000), can::getText);
		// 投组交易, open, shows both portfolios' new available cash
		assertTrue(FxTest.await(() -> shown.call().equals(List.of(999_000.0, 1_001_000.0)), 10000));

		TransferQueryPart query = wb.open("cms.tmx.query.part.TransferQueryPart", "转账查询");
		TabPane tabs = node(query, "tabPane");
		TableView<TransRecord> cash = node(query, "tableCash");
		fx(() -> {
			tabs.getSelectionModel().select(0);
			for (Node b : query.getContent().lookupAll(".button")) {
				if ("query".equals(((Button) b).getText())) {
					((Button) b).fire();
				}
			}
			return null;
		});
		assertTrue(FxTest.await(() -> cash.getItems().size() == 1 && "1000.00".equals(cash.getItems().get(0).getTransAmt())
				&& "建议组合".equals(cash.getItems().get(0).getMasterPortName()) && "分发组合".equals(cash.getItems().get(0).getSlavePortName()), 10000));
		// the table's columns show the transfer's portfolios, currency (its sub fund account's, by the dictionary's name), amounts and date
		TransRecord row = fx(() -> cash.getItems().get(0));
		assertEquals(List.of("建议组合", "分发组合", "人民币", "1000.00", available, available - 1000, row.getOperDate()), fx(() -> Stream
				.of("masterPortName", "slavePortName", "currency", "transAmt", "srcPreAmt", "srcPostAmt", "operDate")
				.map(id -> cash.getColumns().stream().filter(c -> id.equals(c.getId())).findFirst().get().getCellData(0)).toList()));
		assertTrue(row.getOperDate().length() == 8);
	}
}
