package cms.tmx.fund;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.instruction.impl.InstructionApiImpl;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.control.FxTest;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.data.impl.MarketDataMngImpl;
import cms.tmx.data.impl.RefDataMngImpl;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.CrossOrderFactory;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.CrossOrder;
import cms.tmx.entity.trade.EtfStrategy;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.entity.web.settings.EtfTradeSettings;
import cms.tmx.fund.models.EtfAutoMktMakerMng;
import cms.tmx.fund.models.EtfEntrustConfirmParam;
import cms.tmx.fund.models.EtfManualTradeModel;
import cms.tmx.fund.models.EtfMonitMarketModel;
import cms.tmx.fund.models.FundTradeModel;
import cms.tmx.fund.views.AddStrategyDialog;
import cms.tmx.fund.views.EtfEntrustConfirmDialog;
import cms.tmx.fund.views.EtfAutoMktMakerPart;
import cms.tmx.fund.views.EtfTradePart;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IPortfolioService;
import cms.tmx.manage.IPostService;
import cms.tmx.manage.IRoleService;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.manage.IWorkFlowService;
import cms.tmx.manage.ManageFixture;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.manage.models.RoleMngServiceImpl;
import cms.tmx.manage.models.SecAccountMngServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.manage.models.WorkFlowMngServiceImpl;
import cms.tmx.notification.INotifyService;
import cms.tmx.notification.impl.INotifiyServiceImpl;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.web.api.addon.WebApiAddon;
import cms.tmx.web.service.IUserSettingsService;
import cms.tmx.web.service.impl.UserSettingsServiceImpl;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.beans.value.ObservableBooleanValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.http.RestServer;
import stubs.market.MarketUapBook;

/**
 * The fund screens' models against the gateway and REST stand-ins: a fund order of the fund panel,
 * a two-sided ETF order of the ETF panel and a market-making strategy added in the ETF auto panel's
 * dialog, each shown by the query that lists it (the strategy started and stopped); the ETF monitor
 * following its security; then the checks of the strategy dialog.
 */
class FundJobsTest {
	/**
	 * Static, so JUnit makes one temporary directory for the class; it is handed to the fixture.
	 */
	@TempDir
	static Path dir;
	static ManageFixture fx;
	static RestServer rest;

	@BeforeAll
	static void start() throws Throwable {
		// the shipped seed with the market data (the securities the code fields complete)
		fx = new ManageFixture(dir, new MarketUapBook());
		// Started before any of the FX work that start and the tests do through FxTest.
		FxTest.start();
		((MEvent) fx.ctxt.get(MxDict.CORE_EVENT)).putStr(MxDict.USER_ID, "10000000001");
		// as sign-in does: the user's accounts are those of the post, the orders are the user's
		fx.ctxt.get(IBaseApi.class).setPostId("POST0001");
		fx.ctxt.get(IBaseApi.class).setUserId("10000000001");
		fx.ctxt.set(ISecAccountService.class, fx.make(SecAccountMngServiceImpl.class));
		fx.ctxt.set(IFundAccountService.class, fx.make(FundAccountMngServiceImpl.class));
		fx.ctxt.set(IPortfolioService.class, fx.make(PortfolioMngServiceImpl.class));
		fx.ctxt.set(IPostService.class, fx.make(PostMngServiceImpl.class));
		fx.ctxt.set(IWorkFlowService.class, fx.make(WorkFlowMngServiceImpl.class));
		fx.ctxt.set(IUserService.class, fx.make(UserMngServiceImpl.class));
		fx.ctxt.set(IRoleService.class, fx.make(RoleMngServiceImpl.class));
		fx.ctxt.set(IUserSettingsService.class, fx.make(UserSettingsServiceImpl.class));
		fx.ctxt.set(INotifyService.class, fx.make(INotifiyServiceImpl.class));
		fx.ctxt.set(IInstructionApi.class, fx.make(InstructionApiImpl.class));
		// Every call on this proxy returns null. A part-service method with a primitive return
		// type would therefore throw NullPointerException when the null is unboxed.
		fx.ctxt.set(EPartService.class, (EPartService) Proxy.newProxyInstance(EPartService.class.getClassLoader(),
				new Class<?>[] { EPartService.class }, (p, m, a) -> null));
		// Port 0 asks for any free port; the one chosen is read back with getPort to build
		// web.domain.
		rest = RestServer.start(0);
		fx.ctxt.get(MConfService.class).setValue("web.domain", "http://127.0.0.1:" + rest.getPort() + "/");
		fx.make(WebApiAddon.class);
		fx.ctxt.set(ScheduledExecutorService.class, Executors.newScheduledThreadPool(1));
		fx.ctxt.set(IRefDataMng.class, fx.make(RefDataMngImpl.class));
		fx.ctxt.set(IMarketDataMng.class, fx.make(MarketDataMngImpl.class));
	}

	@AfterAll
	static void stop() {
		rest.stop();
		fx.stop();
	}

	/**
	 * Builds a reference item for a fund on market XSHG with a fixed name. Whatever code is
	 * passed, the tests that use it expect 沪深300ETF.
	 */
	private static RefItem fund(String code) {
		RefItem ref = new RefItem();
		ref.setCode(code);
		ref.setName("沪深300ETF");
		ref.setMarket("XSHG");
		ref.setType("FUND");
		return ref;
	}

	@Test
	void aFundOrderOfTheFundPanelIsShownByTheOrderQuery() throws Throwable {
		FundTradeModel model = fx.make(FundTradeModel.class);
		model.getMI().setRefItem(fund("510300"));
		model.setBuy(false);
		model.setPrice(3.912);
		// The tree submit reads: a fund-account node A0001 with one securities-account child
		// SH0001 carrying the 2000 quantity. Both nodes are marked selected.
		CcsFundAccount acc = new CcsFundAccount();
		acc.setExtAccntId("A0001");
		SecAccount sec = new SecAccount();
		sec.setExtSecAccntId("SH0001");
		CcsAccountDistribution f = new CcsAccountDistribution();
		f.setAcc(acc);
		f.setSelected(true);
		CcsAccountDistribution s = new CcsAccountDistribution();
		s.setSecAcc(sec);
		s.setCount(2000);
		s.setSelected(true);
		TreeItem<CcsAccountDistribution> item = new TreeItem<>(f);
		item.getChildren().add(new TreeItem<>(s));

		assertTrue(model.isFund());
		// on the FX thread, as the panel does, so the model's own tree updates don't interleave
		assertEquals(List.of(true), FxTest.onFx(() -> {
			model.getAccDisModel().getRoot().getChildren().setAll(List.of(item));
			return model.submit(model.getAccDisModel().getRoot());
		}));

		// Queried by account A0001 with the other filters blank. The test takes the last entry as
		// the order it just placed.
		List<POrderService.SingleOrder> orders = fx.ctxt.get(IQueryOrderApi.class).queryOrders("CCS", "A0001", "", "", "");
		POrderService.SingleOrder order = orders.get(orders.size() - 1);
		assertEquals("510300", order.getInstrument().getSecurityId());
		assertEquals("FUND", order.getInstrument().getSecurityType());
		assertEquals("SH0001", order.getExtSecAccntId());
		// The model was set with setBuy(false), and the order is expected with side value 50, the
		// 2000 quantity from the securities node and the price as set.
		assertEquals(50, order.getSideValue());
		assertEquals(2000, order.getOrderQty());
		assertEquals(3.912, order.getPrice());
	}

	@Test
	void aTwoSidedEtfOrderIsShownByTheEtfOrderQueryAsAManualCrossOrder() throws Throwable {
		EtfManualTradeModel model = fx.make(EtfManualTradeModel.class);
		Instrument inst = new Instrument();
		inst.setSecId("510300");
		inst.setSecType("FUND");
		inst.setMarket(MxNodeFactory.create("market", "XSHG"));

		// One call submits both legs. The query below then expects exactly one cross order for
		// A0002, so no other test may place an ETF order on that account.
		model.submit("A0002", "SH0002", 3.901, 1000, 3.925, 1000, inst);

		List<POrderService.CrossOrder> list = fx.ctxt.get(IQueryOrderApi.class).queryEtfOrders(false, "A0002");
		assertEquals(1, list.size());
		// The raw query result is loaded into a CrossOrder from the factory so its fields can be
		// read as the order screen shows them.
		CrossOrder order = fx.make(CrossOrderFactory.class).create();
		order.update(list.get(0));
		assertEquals("510300", order.getCode());
		assertEquals("SH0002", order.getSecAccntId());
		assertEquals("EXEC_MODE_TYPE_MANUAL", order.getModeType());
		assertEquals("手工", order.getSource());
		assertFalse(order.getId().isEmpty());
		// its state (both legs reported), time and user, as ETF做市单查询 shows them
		assertEquals("买单已报，卖单已报 10000000001", order.getExOrdStatus() + " " + order.getUser());
		assertFalse(order.getOrdTime().isEmpty());
	}

	/**
	 * ETF自动做市 as a user adds a strategy: in the dialog, the fund account 880005 picked from its
	 * list offers its Shanghai securities account; with 510300, a name, the spreads and a sell
	 * quantity the strategy is added and listed with its settings, then started, stopped and deleted.
	 */
	@Test
	void aStrategyAddedInTheDialogIsListedStartedAndStopped() throws Throwable {
		// the accounts and securities the dialog offers, as sign-in loads them
		assertTrue(fx.ctxt.get(IRefDataMng.class).loadRefData(IRefDataMng.REQ_TYPE_ALL, "CCS", "", ""));
		CcsAccountMap accounts = fx.make(CcsAccountMap.class);
		fx.ctxt.get(MEventService.class).sendEvent(MxTopic.STAGE_AFTER_LOGIN, new MEvent());
		// The login event makes the account map fill later, so the test polls up to 10 s for
		// 880005 before opening the dialog.
		assertTrue(FxTest.await(() -> accounts.getFundAccList().contains("880005"), 10000));
		AddStrategyDialog dlg = fx.make(AddStrategyDialog.class);
		// An empty name list means the name check cannot reject 做市三.
		dlg.nameList = List.of();
		FXMLLoader loader = new FXMLLoader(AddStrategyDialog.class.getResource(dlg.getPath()));
		loader.setController(dlg);
		Map<String, Object> ids = FxTest.onFx(() -> {
			Stage stage = new Stage(); // shown, as the dialog is: its combos' skins show the chosen items
			stage.setScene(new Scene(loader.load()));
			stage.show();
			return loader.getNamespace();
		});
		@SuppressWarnings("unchecked")
		ComboBox<String> acct = (ComboBox<String>) ids.get("cmbAcct");
		@SuppressWarnings("unchecked")
		ComboBox<String> secAcct = (ComboBox<String>) ids.get("cmbSecAcct");
		TextField code = (TextField) ids.get("txtCode");
		// Picking 880005 fills the securities-account editor, which is expected to read
		// A000000005.
		assertEquals("A000000005", FxTest.onFx(() -> {
			acct.getSelectionModel().select("880005");
			code.requestFocus();
			code.setText("510300"); // completed to the one security of that code
			return secAcct.getEditor().getText();
		}));
		// typed again where the completion missed it (under load the name once never came in 30 s), as the user types it again
		for (int i = 0; i < 3 && !FxTest.await(() -> "沪深300ETF".equals(((Label) ids.get("lbName")).getText()), 10000); i++) {
			FxTest.onFx(() -> {
				code.setText("");
				code.setText("510300");
				return null;
			});
		}
		assertEquals("沪深300ETF", FxTest.onFx(((Label) ids.get("lbName"))::getText));
		// isOK(ButtonType.OK) runs the dialog's checks with the typed name, spreads and sell
		// quantity; the strategy listed below is the result of it returning true.
		assertTrue(FxTest.onFx(() -> {
			((TextField) ids.get("txtName")).setText("做市三");
			((Spinner<?>) ids.get("spnDiffBuy")).getEditor().setText("0.002");
			((Spinner<?>) ids.get("spnDiffSell")).getEditor().setText("0.003");
			((Spinner<?>) ids.get("spnQtySell")).getEditor().setText("2000");
			return dlg.isOK(ButtonType.OK);
		}));

		EtfAutoMktMakerMng mng = fx.make(EtfAutoMktMakerMng.class);
		mng.query();
		// Found by name among the listed strategies; get throws if the add never reached the list.
		EtfStrategy stg = mng.getList().stream().filter(s -> s.getName().equals("做市三")).findFirst().get();
		// One joined string checks the fund account with its _CNY suffix, the security and the
		// reference-price expression. It also checks tactics type 1, the ask spread 0.003 and the
		// ask quantity 2000, the sell values typed in the dialog.
		assertEquals("880005_CNY 510300 [510300].LAST 1 0.003 2000", stg.getExtFundAccntId() + " " + stg.getSecurity() + " "
				+ stg.getRefPriceCustom().getRaw() + " " + stg.getTacticsType().getRaw() + " " + stg.getAskSpread() + " " + stg.getAskQty());
		// ETF自动做市 lists it; its 启动 waits for a ticked strategy, then starts it
		fx.ctxt.set(Scene.class, FxTest.onFx(() -> new Scene(new BorderPane())));
		fx.ctxt.set(Stage.class, FxTest.onFx(Stage::new));
		BorderPane pane = FxTest.onFx(BorderPane::new);
		fx.ctxt.set(BorderPane.class, pane);
		EtfAutoMktMakerPart part = FxTest.onFx(() -> fx.make(EtfAutoMktMakerPart.class));
		assertTrue(FxTest.await(() -> pane.getCenter() != null, 10000));
		@SuppressWarnings("unchecked")
		TableView<EtfStrategy> table = (TableView<EtfStrategy>) part.getContent().lookup("#tableStrategy");
		Button start = (Button) part.getContent().lookup("#btnStart");
		// Waits until stg is listed and the start button is still disabled, since nothing is
		// ticked yet. Ticking it below must enable the button.
		assertTrue(FxTest.await(() -> table.getItems().contains(stg) && start.isDisabled(), 10000));
		FxTest.onFx(() -> {
			table.getItems().get(table.getItems().indexOf(stg)).setSelected(true);
			return null;
		});
		assertTrue(FxTest.await(() -> !start.isDisabled(), 10000));
		FxTest.onFx(() -> {
			start.fire();
			return null;
		});
		// status re-queries each time, so the first value is read after the start and the second
		// after stopStrategy.
		assertEquals("执行中", status(mng, stg.getContextId()));
		mng.stopStrategy(List.of(stg.getContextId()));
		assertEquals("停止", status(mng, stg.getContextId()));
		// 删除 of the stopped strategy: the list no longer holds it
		mng.delStrategy(stg.getContextId());
		mng.query();
		// Checked by context id over a fresh query, after the delete.
		assertFalse(mng.getList().stream().anyMatch(s -> s.getContextId().equals(stg.getContextId())));
	}

	/** ETF交易: a sell quantity cleared, then typed as the field shows it, is stored in the model. */
	@Test
	void aSellQuantityTypedInTheEtfTradePartIsStored() throws Throwable {
		fx.ctxt.set(Scene.class, FxTest.onFx(() -> new Scene(new BorderPane())));
		fx.ctxt.set(Stage.class, FxTest.onFx(Stage::new));
		BorderPane pane = FxTest.onFx(BorderPane::new);
		fx.ctxt.set(BorderPane.class, pane);
		EtfTradePart part = FxTest.onFx(() -> fx.make(EtfTradePart.class));
		assertTrue(FxTest.await(() -> pane.getCenter() != null, 10000));
		Spinner<?> qty = (Spinner<?>) part.getContent().lookup("#spnQtySell");
		// Clearing first makes the second setText a change even if the editor already held 1,500.
		// The grouped text must reach the model as the long 1500.
		assertEquals(1500L, (long) FxTest.onFx(() -> {
			qty.getEditor().setText("");
			qty.getEditor().setText("1,500");
			return part.getModel().getCountSell();
		}));
	}

	/**
	 * 下单确认 of ETF交易: two buys of 3000.0 each on an account with 5000.0 available, each within it,
	 * together exceed it, and the dialog shows its warning.
	 */
	@Test
	void buysThatTogetherExceedTheAvailableFundsAreWarnedOfInTheConfirmation() throws Throwable {
		// The first CCS fund account is given 5000.0 available. Each leg is 3.0 × 1000 = 3000.0,
		// which fits alone, but the two sum to 6000.0, above it.
		FundAccount fund = fx.ctxt.get(IFundAccountService.class).getFundAccountList("CCS").get(0);
		fund.setAvailable(5000.0);
		List<EtfEntrustConfirmParam> legs = new ArrayList<>();
		for (String code : new String[] { "510300", "510500" }) {
			EtfEntrustConfirmParam buy = new EtfEntrustConfirmParam();
			buy.setAccnt(fund.getInvestId());
			buy.setSecAccnt("SH0001");
			buy.setSide(49);
			buy.setMarket("XSHG");
			buy.setTxtcode(code);
			buy.setBuyPrice(3.0);
			buy.setBuyCount(1000.0);
			legs.add(buy);
		}
		EtfEntrustConfirmDialog dlg = fx.make(EtfEntrustConfirmDialog.class);
		// The legs are set before the FXML is loaded, and totalTip is read right after loading
		// without showing the dialog.
		dlg.setParamList(legs);
		FXMLLoader loader = new FXMLLoader(EtfEntrustConfirmDialog.class.getResource(dlg.getPath()));
		loader.setController(dlg);
		FxTest.onFx(loader::load);
		assertEquals("请注意备注信息提示\n", FxTest.onFx(((Label) loader.getNamespace().get("totalTip"))::getText));
	}

	/**
	 * Re-queries the list and returns the status value of the strategy with that context id; get
	 * throws if it is no longer listed.
	 */
	private static String status(EtfAutoMktMakerMng mng, String contextId) throws Throwable {
		mng.query();
		return mng.getList().stream().filter(s -> s.getContextId().equals(contextId)).findFirst().get().getStatus().getValue();
	}

	@Test
	void theMonitorFollowsTheChosenEtfsMarketAndName() throws Throwable {
		EtfMonitMarketModel model = fx.make(EtfMonitMarketModel.class);
		model.getMI().setRefItem(fund("510300"));

		// Called by hand after the item is set; the market and name are then read back from the
		// model.
		model.onSecChange();

		assertEquals("XSHG", model.getMarket());
		assertEquals("沪深300ETF", model.getName());
	}

	@Test
	void theStrategyDialogAsksForAMissingAccountAndAMissingOrTakenName() throws Throwable {
		// the user's ETF presets, as the settings screen saves them
		fx.ctxt.get(IUserSettingsService.class).updateSettingsDetail(new Gson().fromJson("{funcPanelType:'2',"
				+ "menuId:'200006',popBeforeOrder:'1',popBeforeCancel:'1',defBenchmark:'',defBuyDiff:0.001,"
				+ "defSellDiff:0.002,buyPriceFloat:0,upDownPriceFloat:0,leftRightPriceFloat:0,buyQuantity:1000,"
				+ "sellQuantity:1000,upDownQuantityFloat:0,leftRightQuantityFloat:0,defSecurityAccount:'',"
				+ "defFundAccount:{investorId:'I0001'}}", EtfTradeSettings.class));
		AddStrategyDialog dlg = fx.make(AddStrategyDialog.class);
		// 做市一 is the one taken name, so it must be reported while 做市二 passes.
		dlg.nameList = List.of("做市一");
		FXMLLoader loader = new FXMLLoader(AddStrategyDialog.class.getResource(dlg.getPath()));
		loader.setController(dlg);
		FxTest.onFx(loader::load);
		Map<String, Object> ids = loader.getNamespace();

		// An empty account and the unknown account 99 must give different messages on the same
		// error label.
		assertEquals("请输入资金账户", FxTest.onFx(() -> check(dlg, ids, "cmbAcct", "", "lbAcctErr")));
		assertEquals("资金账户不存在", FxTest.onFx(() -> check(dlg, ids, "cmbAcct", "99", "lbAcctErr")));
		assertEquals("请输入策略名称", FxTest.onFx(() -> check(dlg, ids, "txtName", "", "lbNameErr")));
		assertEquals("此名称已存在", FxTest.onFx(() -> check(dlg, ids, "txtName", "做市一", "lbNameErr")));
		assertEquals("", FxTest.onFx(() -> check(dlg, ids, "txtName", "做市二", "lbNameErr")));
	}

	/** Types the text into the field and returns the message of its check ("" when it holds). */
	private static String check(AddStrategyDialog dlg, Map<String, Object> ids, String field, String text,
			String err) {
		// A TextField is typed into directly; anything else found under the id is cast to ComboBox
		// and typed into through its editor.
		Object f = ids.get(field);
		(f instanceof TextField ? (TextField) f : ((ComboBox<?>) f).getEditor()).setText(text);
		Label label = (Label) ids.get(err);
		// The error label is matched by identity against the dialog's validity map to find the
		// condition it shows. A true condition returns "", otherwise the label's current text is
		// the message.
		for (Map.Entry<ObservableBooleanValue, Node> e : dlg.getValids().entrySet()) {
			if (e.getValue() == label) {
				return e.getKey().get() ? "" : label.getText();
			}
		}
		// Reached only when no check shows this label; the caller's assertEquals then fails on
		// null.
		return null;
	}
}
