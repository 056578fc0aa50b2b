package cms.tmx.trade.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.control.FxTest;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.impl.RefDataMngImpl;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.strategy.dto.EntrustAction;
import cms.tmx.http.api.strategy.dto.RiskResult;
import cms.tmx.http.api.strategy.dto.RiskRetCode;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.ManageFixture;
import cms.tmx.notification.INotifyService;
import cms.tmx.notification.impl.INotifiyServiceImpl;
import cms.tmx.notification.message.MessageMng;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.models.SubMng;
import cms.tmx.web.api.addon.WebApiAddon;
import cms.tmx.web.service.IUserSettingsService;
import cms.tmx.web.service.impl.UserSettingsServiceImpl;

import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cmx.tmx.data.IRefDataMng;

import stubs.http.RestServer;

/**
 * The notification list (027_notification's MessagePart shows MessageMng's list) after sign-in:
 * an order's report, pushed by the gateway stand-in to the trade subscription (SubMng), is listed
 * by MessagePromptMng as 委托下达.
 */
class OrderNoticeTest {
	@TempDir
	Path dir;
	private ManageFixture fx;
	private RestServer rest;

	@AfterEach
	void stop() {
		fx.stop();
		// Only the first test starts a REST server, so rest is still null after the second and
		// must be skipped here.
		if (rest != null) {
			rest.stop();
		}
	}

	@Test
	void anOrdersReportIsListedInTheNotifications() throws Throwable {
		fx = new ManageFixture(dir);
		FxTest.start();
		MEvent core = (MEvent) fx.ctxt.get(MxDict.CORE_EVENT);
		core.putStr(MxDict.USER_ID, "10000000001");
		core.putStr("post_id", "POST0001");
		fx.ctxt.set("base.path", dir.toString());
		fx.ctxt.set(ScheduledExecutorService.class, Executors.newScheduledThreadPool(1));
		// Port 0 takes any free port, so the web domain below is built from the port the server
		// got.
		rest = RestServer.start(0);
		fx.ctxt.get(MConfService.class).setValue("web.domain", "http://127.0.0.1:" + rest.getPort() + "/");
		fx.make(WebApiAddon.class);
		fx.ctxt.set(IUserSettingsService.class, fx.make(UserSettingsServiceImpl.class));
		fx.ctxt.set(MObjFactory.class, fx.make(MObjFactory.class));
		fx.ctxt.set(IRefDataMng.class, fx.make(RefDataMngImpl.class));
		// the prompt of an order report reads neither the portfolios, the instructions nor the fund accounts
		fx.ctxt.set(PortfolioAccountModel.class, null);
		fx.ctxt.set(IFundAccountService.class, null);
		fx.ctxt.set(InstructionModel.class, null);
		MessageMng messages = fx.make(MessageMng.class);
		// Kept both locally and in the context: objects made after it resolve this instance from
		// the context, and its list is the one the assertion reads.
		fx.ctxt.set(MessageMng.class, messages);
		fx.ctxt.set(INotifyService.class, fx.make(INotifiyServiceImpl.class));
		fx.make(SubMng.class);
		fx.make(MessagePromptMng.class);
		MEventService es = fx.ctxt.get(MEventService.class);
		// Sent only after SubMng and MessagePromptMng are made, so both are in place when the
		// sign-in stages are announced.
		es.sendEvent(MxTopic.STAGE_PRE_LOGIN, new MEvent());
		es.sendEvent(MxTopic.STAGE_AFTER_LOGIN, new MEvent());

		CcsSingleEntrust en = fx.make(CcsEntrustFactory.class).createCcsSingle("F0001", "A0001");
		en.setSec("600000");
		en.setMarket("XSHG");
		en.setSecType("STOCK");
		en.setSide(49);
		en.setOrderType(50);
		en.setPrice(7.0);
		en.setQuantity(100);
		en.submit();

		// The expected type has a trailing space, and the assertion prints the whole list if the
		// wait runs past 10,000 ms.
		assertTrue(FxTest.await(() -> messages.getList().stream()
				.anyMatch(m -> m.getType().equals("委托下达 ") && m.getCont().contains("600000")), 10000),
				() -> messages.getList().toString());
	}

	/** 风险监控's prompt of a risk result pushed for a cancel (entrustAction EN_ACTION_CANCEL_ORDER) names it 撤单. */
	@Test
	void aCancelsRiskResultIsNamedACancel() throws Exception {
		fx = new ManageFixture(dir); // as sign-in loads the dictionaries
		RiskResult risk = new RiskResult();
		risk.setEntrustAction(EntrustAction.EN_ACTION_CANCEL_ORDER);
		risk.setRiskCode(RiskRetCode.RISK_RET_CODE_FORBID);
		risk.setOrderId("O1");
		risk.setRiskInfo("超限");
		MessagePrompt mp = new MessagePrompt();
		mp.update(risk);
		// The text is the action, the risk code, the order id and the info, each followed by two
		// spaces.
		assertEquals("撤单  风控禁止  O1  超限  ", mp.getCont());
	}
}
