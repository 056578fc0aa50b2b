/*
 * Builds a bare Eclipse context with real event and crontab services, then creates
 * CrontabMngService in it so it registers its jobs with the default Quartz scheduler. The tests
 * check which jobs exist before and after the login event, and how the DBF export job follows the
 * DBF_BEGIN event. Both tests share the static scheduler. tearDown removes every job id and
 * restarts the scheduler only if it was running before.
 */
package cms.tmx.trade.crontab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.core.MConfService;
import cms.tmx.core.MCrontabService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.imps.MCrontabServiceImpl;
import cms.tmx.core.imps.MEventServiceImp;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.web.service.IUserSettingsService;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The scheduled jobs as the trade addon gets them: the service is made in the context, which
 * registers its jobs with the Quartz scheduler; the scheduler is held in standby so none runs.
 */
class CrontabMngServiceTest {

	/**
	 * Group under which the tests look up jobs and triggers by key.
	 */
	private static final String GROUP = "job_group";

	private static MEventService es;

	private static MCrontabService cron;

	private static Scheduler scheduler;

	/**
	 * Records whether the scheduler was running, so tearDown can leave it as it found it.
	 */
	private static boolean wasStarted;

	@BeforeAll
	static void setUp() throws Exception {
		IEclipseContext ctxt = EclipseContextFactory.create();
		ctxt.set(MxDict.CORE_EVENT, new MEvent());
		// Each service is put into the context before the next one is made, so the later
		// injections can find it.
		es = ContextInjectionFactory.make(MEventServiceImp.class, ctxt);
		ctxt.set(MEventService.class, es);
		cron = ContextInjectionFactory.make(MCrontabServiceImpl.class, ctxt);
		ctxt.set(MCrontabService.class, cron);
		scheduler = StdSchedulerFactory.getDefaultScheduler();
		wasStarted = !scheduler.isInStandbyMode();
		// Standby keeps the registered jobs from firing during the tests.
		scheduler.standby();
		// Read only when the export settings change, which these tests do not publish.
		ctxt.set(IUserSettingsService.class, null);
		ctxt.set(MConfService.class, null);
		ContextInjectionFactory.make(CrontabMngService.class, ctxt);
	}

	@AfterAll
	static void tearDown() throws Exception {
		// Removes every id the service may have scheduled, so the shared default scheduler keeps
		// none of them afterward.
		for (String id : new String[] { "requery_data_job", "regist_deepsupervise_job", "re_sub_market_job",
				"stop_monitor_job", "web_heart_job", "pos_md_query_job", "manage_heart_job", "ins_md_query_job",
				"ord_md_query_job", "accnt_asset_job", "ccsmd_heart_job", "ctpmd_heart_job", "credit_login_job",
				"ref_data_refresh_job", "algo_refresh_job", "apama_algo_refresh_job", "query_refresh_job",
				"margin_algo_query_job", "dbf_export_job" }) {
			cron.removeJob(id);
		}
		if (wasStarted) {
			scheduler.start();
		}
	}

	private static boolean scheduled(String jobId) throws Exception {
		return scheduler.checkExists(new JobKey(jobId, GROUP));
	}

	@Test
	void theSessionJobsAreScheduledOnceSignedIn() throws Exception {
		// Before login only the standing jobs exist; manage_heart_job is among those that appear
		// only after the login event.
		assertTrue(scheduled("requery_data_job"));
		assertFalse(scheduled("manage_heart_job"));
		es.sendEvent(MxTopic.STAGE_AFTER_LOGIN, new MEvent());
		for (String id : new String[] { "web_heart_job", "pos_md_query_job", "manage_heart_job", "accnt_asset_job",
				"ccsmd_heart_job", "query_refresh_job", "margin_algo_query_job" }) {
			assertTrue(scheduled(id), id);
		}
	}

	@Test
	void theDbfExportRunsAtTheSetTimeAndStopsWhenSwitchedToManual() throws Exception {
		MEvent event = new MEvent();
		event.put("export_type", 1);
		// The set time becomes a daily cron expression with seconds, minutes and hours in that
		// order, so 15:30:00 becomes "00 30 15 * * ?".
		event.put("set_time", "15:30:00");
		es.sendEvent(MxTopic.DBF_BEGIN, event);
		CronTrigger trigger = (CronTrigger) scheduler.getTrigger(new TriggerKey("dbf_export_trigger", GROUP));
		assertEquals("00 30 15 * * ?", trigger.getCronExpression());

		// Resending the same event with export_type 0 removes the job instead of leaving it
		// scheduled.
		event.put("export_type", 0);
		es.sendEvent(MxTopic.DBF_BEGIN, event);
		assertFalse(scheduled("dbf_export_job"));
	}
}
