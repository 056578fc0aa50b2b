/*
 * Sends a workflow-log request to the injected WorkflowLogApi and returns the entries in its
 * response. The request is kept in a field, so a caller must store it with setGetWorkflowLogReq
 * before calling query, which only reads it.
 */
package cms.tmx.query.otc.mng;

import cms.tmx.core.MException;
import cms.tmx.entity.web.workflow.GetWorkflowLogReq;
import cms.tmx.entity.web.workflow.GetWorkflowLogResp;
import cms.tmx.entity.web.workflow.WorkflowLog;
import cms.tmx.javafx.MxModel;
import cms.tmx.web.api.workflow.WorkflowLogApi;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class OtcFundWorkflowLogMng extends MxModel {
	@Inject
	private WorkflowLogApi logApi;

	private GetWorkflowLogReq getWorkflowLogReq;

	private Set<WorkflowLog> setToBeQuery = new HashSet<>();

	private ReentrantLock lockSet = new ReentrantLock();

	private static final Logger logger = LogManager.getLogger(OtcFundWorkflowLogMng.class);

	public List<WorkflowLog> query() throws MException {
		// setToBeQuery is emptied while holding lockSet, the lock that guards it, before the
		// remote call is made.
		lockSet.lock();
		setToBeQuery.clear();
		lockSet.unlock();

		// Any MException from the API goes straight to the caller, and the response's list is
		// returned as the response gives it.
		GetWorkflowLogResp resp = logApi.getWorkflowLog(getWorkflowLogReq);
		return resp.getList();
	}

	public GetWorkflowLogReq getGetWorkflowLogReq() {
		return getWorkflowLogReq;
	}

	public void setGetWorkflowLogReq(GetWorkflowLogReq getWorkflowLogReq) {
		this.getWorkflowLogReq = getWorkflowLogReq;
	}

}
