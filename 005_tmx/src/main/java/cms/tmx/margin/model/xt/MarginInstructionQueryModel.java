/*
 * Drives the margin instruction query view on top of the shared instruction model. A full query
 * asks marginMng for instructions on all margin fund accounts under market group "CCS" and
 * replaces the list. A pushed instruction message updates the matching row and queues that
 * instruction for a targeted re-query. cancel and complateTask send workflow requests, and an
 * approved completion also queues a re-query so the row shows the new state.
 */
package cms.tmx.margin.model.xt;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.ComplateTaskResp;
import cms.tmx.entity.web.workflow.WorkflowAttachment;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.workflow.api.WorkflowServiceApi;
import cms.tmx.http.workflow.dto.CompleteTaskNewReq;
import cms.tmx.http.workflow.dto.HttpInsPushMessage;
import cms.tmx.query.current.models.NeeqInstructionModel;

import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 融资融券-查询-委托查询
 */
@Creatable
@Singleton
public class MarginInstructionQueryModel extends NeeqInstructionModel {
	/**
	 * Returned by getInsMng, so inherited code that goes through getInsMng uses this
	 * margin-specific manager.
	 */
	@Inject
	protected MarginInstructionMng marginMng;
	@Inject
	private WorkflowServiceApi api;
	@Inject
	private HttpBaseApi httpBaseApi;

	/*
	 * (non-Javadoc)
	 * @see cms.tmx.query.current.models.NeeqInstructionModel#fullQuery()
	 */
	@Override
	protected void fullQuery() throws MException {
		// changed is called after the list is replaced so that listeners see the new content.
		getList().update(getInsMng().query(fundAccService.getMarginFundAccountList(), "CCS"));
		changed();
	}

	@Override
	public MarginInstructionMng getInsMng() {
		return marginMng;
	}

	/*
	 * (non-Javadoc)
	 * @see cms.tmx.query.current.models.NeeqInstructionModel#onInstructionPush(cms.tmx.core.MEvent)
	 */
	@Override
	protected void onInstructionPush(final MEvent event) {
		final JsonObject pushMsg = event.getObj(JsonObject.class);
		logger.info("instruction push :" + pushMsg.toString());
		// The push JSON is parsed again, through its string form, into the typed message. Messages
		// without an instruction, or with a type other than SimpleDetail, are ignored.
		final HttpInsPushMessage insPushMsg = gson.fromJson(pushMsg.toString(), HttpInsPushMessage.class);
		if ((insPushMsg == null) || (insPushMsg.getInstruction() == null)
				|| !"SimpleDetail".equals(insPushMsg.getInstruction().getType())) {
			return;
		}
		// Gson leaves an untyped detail as a LinkedTreeMap, so it is turned back into JSON and
		// read as SimpleDetail to reach the instrument's application ID.
		if (insPushMsg.getInstruction().getDetail() instanceof LinkedTreeMap) {
			@SuppressWarnings("rawtypes")
			final LinkedTreeMap map = LinkedTreeMap.class.cast(insPushMsg.getInstruction().getDetail());
			if ("SimpleDetail".equals(insPushMsg.getInstruction().getType())) {
				final SimpleDetail ordDetail = gson.fromJson(gson.toJson(
						insPushMsg.getInstruction().getDetail()), SimpleDetail.class);
				// 忽略应用编号为800的委托
				if ("800".equals(ordDetail.getInstrument().getApplId()))
					return;
			}
		}
		final ObSimpleInstruction obIns = new ObSimpleInstruction();
		obIns.setId(insPushMsg.getInstruction().getId());
		// The lookup uses a probe object that carries only the pushed instruction's ID.
		final ObSimpleInstruction obNeeqInstruction = list.get(obIns);

		if ("OTC".equals(insPushMsg.getMarketGroup())) {
			// 不处理 场外委托
			return;
		}
		// A known row is updated in place. The ID probe is queued either way, and runSpecQuery
		// fetches that instruction again.
		if (obNeeqInstruction != null) {
			obNeeqInstruction.update(insPushMsg);
		}
		getInsMng().addToBeQuery(obIns);
		runSpecQuery();
	}

	/**
	 * 撤销记录
	 * @param instruction
	 * @throws MException
	 */
	public void cancel(final ObSimpleInstruction instruction) throws MException {
		final CompleteTaskNewReq req = new CompleteTaskNewReq();
		req.setWorkflowId(instruction.getEntryId());
		req.setOpUser(httpBaseApi.getHttpOpUser());
		// Only the workflow ID, the operator and a fixed operate code are sent. The service call
		// takes a list, so a one-element list is built.
		req.setOperate("100");
		api.cancelWorkflowNew(Arrays.asList(req));
	}
	
	/**
	 * 审批动作
	 *
	 * @param task 工作流节点
	 * @param attachments 附件
	 * @throws MException
	 */
	public void complateTask(final ObSimpleInstruction instruction, final String action,
			final WorkflowTask task, final List<WorkflowAttachment> attachments)
					throws MException {
		final CompleteTaskNewReq req = new CompleteTaskNewReq();
		req.setTaskId(task.getTaskId());
		req.setOpUser(httpBaseApi.getHttpOpUser());
		req.setOperate(action);
		req.setWorkflowId(instruction.getEntryId());
		// 附件处理
		if (attachments != null) {
			// Attachments travel as a single JSON string; when attachments is null the field is
			// left unset.
			req.setAttachment(gson.toJson(attachments));
		}
		final String resp = api.complateTaskNew(Arrays.asList(req));
		final ComplateTaskResp auditRes = gson.fromJson(resp, ComplateTaskResp.class);
		// If the service reports the completion as not approved, nothing is refreshed. Otherwise
		// the instruction is queued by ID on insMng and queried again.
		if (!auditRes.isApproved()) {
			return;
		}
		final ObSimpleInstruction obIns = new ObSimpleInstruction();	
		obIns.setId(instruction.getId());
		insMng.addToBeQuery(obIns);
		runSpecQuery();
	}
}
