/*
 * Keeps an observable list of OTC executions that is filled in two ways. Pushed ExecEvent messages
 * are handled by onPush, and query() schedules fetches of either one instruction's executions or
 * today's executions for every OTC or CCS fund account. Both paths turn raw Execution objects into
 * ObExecutionOtc rows the same way: they parse the attachment JSON, resolve the security sub type
 * and replace the user id with a user name. Both then call changed(). Setting obInstruction
 * narrows both paths to that one instruction.
 */
package cms.tmx.query.otc.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.api.strategy.dto.ExecEvent;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.ObExecutionOtc;
import cms.tmx.http.query.GetExecutionsReq;
import cms.tmx.http.workflow.dto.WorkflowAttachment;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.query.otc.api.OtcFundExecutionApi;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class OtcFundExecutionModel extends MxModel {
	private static final Logger logger = LogManager.getLogger(OtcFundExecutionModel.class);

	@Inject
	protected MObjFactory of;

	@Inject
	protected MScheduler sdFullQuery;

	@Inject
	private OtcPortfolioAccountModel otcAccountModel;

	@Inject
	private MEventService es;

	@Inject
	private IUserService userService;

	protected static final int FULL_QUERY_INTERVAL = 3 * 1000;

	protected MxList<ObExecutionOtc> list = new MxList<>();

	private ObInstruction obInstruction;

	private static final Gson gson = new Gson();

	/**
	 * Must run before query(). It sets the scheduler interval to FULL_QUERY_INTERVAL (3000) and
	 * subscribes onPush to pushed execution events.
	 */
	@PostConstruct
	public void init() {
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		es.subscribe("uap.push.ExecEvent", e -> onPush(e));
	}

	/**
	 * Pushed rows are appended one at a time with list.add, while queries merge whole batches
	 * through updateList. changed() runs once per event, even when every row was skipped.
	 */
	private void onPush(MEvent event) {
		JsonObject obj = (JsonObject) event.getObj();
		ExecEvent execEvent = gson.fromJson(obj, ExecEvent.class);
		for (Execution each : execEvent.getExecution()) {
			if (!"OTC".equals(each.getInstrument().getMarketGroup())) {
				continue;
			}
			// Set to one instruction, the list keeps that instruction's executions only, as its
			// query does.
			if (obInstruction != null && !obInstruction.getId().equals(each.getInstructionId())) {
				continue;
			}
			// The attachment field holds JSON array text, which Gson parses into
			// WorkflowAttachment objects.
			if (!StringUtils.isEmpty(each.getAttachment())) {
				each.setAttachments(Arrays.asList(gson.fromJson(each.getAttachment(), WorkflowAttachment[].class)));
			}
			if (!StringUtils.isEmpty(each.getInstrument().getSecuritySubType())) {
				each.setSecSubType(SecSubType.get(each.getInstrument().getSecuritySubType()));
			}
			ObExecutionOtc exec = new ObExecutionOtc();
			exec.update(each);
			// The stored user id is looked up and replaced by the user name value, so userId holds
			// a name after this line.
			exec.setUserId(userService.getUserName(exec.getUserId()).getValue());
			list.add(exec);
		}
		changed();
	}

	/**
	 * yyyyMMdd is the begin-date form sent to the execution service. One SimpleDateFormat instance
	 * is shared by every query.
	 */
	DateFormat format = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Each scheduled run reads obInstruction when it runs to choose its query. Failures are logged
	 * and do not leave the task.
	 */
	public void query() {
		sdFullQuery.schedule((event) -> {
			try {
				if (obInstruction != null) {
					String begin = "";
					// Only the first eight characters of beginTime, its yyyyMMdd part, are sent. A
					// shorter beginTime leaves begin empty, and instructionQuery then uses today's
					// date.
					if (obInstruction.getBeginTime().length() > 7) {
						begin = obInstruction.getBeginTime().substring(0, 8);
					}
					instructionQuery("", "", obInstruction.getId(), begin);
				} else {
					fullQuery();
				}
			} catch (MException | Exception e) {
				logger.error("full query execution failed", e);
			}
		});
	}

	private void fullQuery() throws MException {
		// The fund accounts are copied into a new list first, so the loop works on a snapshot
		// taken at this moment.
		ObservableList<CcsSubFundAccount> fundList = FxUtils.newList();
		fundList.addAll(otcAccountModel.getFundAccounts());
		for (CcsSubFundAccount fund : fundList) {
			// Accounts whose market group is neither OTC nor CCS are skipped. Every other account
			// gets its own request by cash account and sub account, with no instruction id and
			// today as the begin date.
			if (!"OTC".equals(fund.getMarketGrp()) && !"CCS".equals(fund.getMarketGrp())) {
				continue;
			}
			instructionQuery(fund.getNewCashAccntId(), fund.getSubAccntId(), "", "");
		}
	}

	/**
	 * Builds one GetExecutionsReq, always with market group OTC. It converts each returned
	 * Execution the same way onPush does and passes the batch to updateList.
	 */
	private void instructionQuery(String extAccntId, String subAccntId, String instructionId, String begin)
			throws MException {
		List<Execution> listSrc = new ArrayList<>();
		List<ObExecutionOtc> listOb = new ArrayList<>();

		GetExecutionsReq req = of.create(GetExecutionsReq.class);
		req.setInstructionId(instructionId);
		req.setSubCashAccntId(Arrays.asList(subAccntId));
		// default query records of today
		if (!StringUtils.isEmpty(begin)) {
			req.setBeginDate(begin);
		} else {
			String today = format.format(new Date());
			req.setBeginDate(today);
		}
		OtcFundExecutionApi service = of.create(OtcFundExecutionApi.class);
		req.setMarketGrp("OTC");
		listSrc.addAll(service.getExecution(req));
		listSrc.forEach(each -> {
			// 设置下deser
			if (!StringUtils.isEmpty(each.getAttachment())) {
				each.setAttachments(Arrays.asList(gson.fromJson(each.getAttachment(), WorkflowAttachment[].class)));
			}
			if (!StringUtils.isEmpty(each.getInstrument().getSecuritySubType())) {
				each.setSecSubType(SecSubType.get(each.getInstrument().getSecuritySubType()));
			}
			ObExecutionOtc exec = new ObExecutionOtc();
			exec.update(each);
			exec.setUserId(userService.getUserName(exec.getUserId()).getValue());
			listOb.add(exec);
		});
		updateList(listOb);
	}

	/**
	 * The parameter shadows the field. The new batch is extended with the rows already shown,
	 * copied while holding the observable list's monitor. The combined list then goes to
	 * MxList.update, so existing rows are passed back in together with the new ones.
	 */
	protected void updateList(List<ObExecutionOtc> list) {
		synchronized (this.list.getList()) {
			list.addAll(this.list.getList());
		}
		this.list.update(list);
		changed();
	}

	public ObservableList<ObExecutionOtc> getList() {
		return list.getList();
	}

	public ObInstruction getObInstruction() {
		return obInstruction;
	}

	public void setObInstruction(ObInstruction obInstruction) {
		this.obInstruction = obInstruction;
	}
}
