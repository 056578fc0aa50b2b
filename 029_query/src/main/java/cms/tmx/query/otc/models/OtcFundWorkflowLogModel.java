/*
 * Loads the workflow log for one workflow id on a timer and publishes it as an observable list of
 * ObWorkflowLog rows. init sets the scheduler interval, and query() schedules fullQuery. Each run
 * builds a fresh OtcFundWorkflowLogMng through getQuery, turns each WorkflowLog into an
 * ObWorkflowLog and swaps the whole list in through update, which then calls changed(). Until
 * setEntryId supplies an id, getQuery returns null, so runs do nothing.
 */
package cms.tmx.query.otc.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.web.workflow.GetWorkflowLogReq;
import cms.tmx.entity.web.workflow.ObWorkflowLog;
import cms.tmx.entity.web.workflow.Result;
import cms.tmx.entity.web.workflow.WorkflowLog;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.otc.mng.OtcFundWorkflowLogMng;
import cms.tmx.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class OtcFundWorkflowLogModel extends MxModel {
	private static final Logger logger = LogManager.getLogger(OtcFundWorkflowLogModel.class);
	
	protected MxList<ObWorkflowLog> list = new MxList<>();
	
	/**
	 * Interval value handed to the scheduler in init.
	 */
	private static final int FULL_QUERY_INTERVAL = 3000;
	/**
	 * Workflow id sent in the request; while null no query is made.
	 */
	private String entryId;
	
	@Inject
	protected MScheduler sdFullQuery;

	@Inject
	protected MObjFactory of;
	
	@PostConstruct
	public void init(){
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
	}
	
	
	public void query(){
		// MException from a run is logged here so it does not leave the scheduled task; other
		// exceptions are not caught.
		sdFullQuery.schedule(i->{
			try{
				fullQuery();
			} catch(MException ex){
				logger.error("OtcFundWorkflowLogModel query failed", ex);
			}
		});
	}
	
	private void fullQuery() throws MException{
		List<ObWorkflowLog> listLog = new LinkedList<>();
		// A null result means no entryId yet, so the run ends and the previous list contents stay
		// as they are.
		OtcFundWorkflowLogMng logMng = getQuery();
		if(logMng == null){
			return;
		}
		List<WorkflowLog> listQuery = logMng.query();
		
		// The display result is set only when opResult is non-empty; otherwise the log keeps
		// whatever result it already had.
		listQuery.forEach(each -> {
			//设置操作结果显示
			 if(!StringUtils.isEmpty(each.getOpResult())){
				 each.setResult(Result.getResult(each.getOpResult()));
			 }
			ObWorkflowLog log = new ObWorkflowLog();
			log.update(each);
			listLog.add(log);
		});
		
		// Each run replaces the full list rather than merging with earlier rows.
		update(listLog);
	}

	/**
	 * Creates a new manager from the factory on every call, carrying a request with the current
	 * entryId as workflow id.
	 */
	private synchronized OtcFundWorkflowLogMng getQuery(){
		if(entryId == null){
			return null;
		}
		
		GetWorkflowLogReq req = new GetWorkflowLogReq();
		req.setWorkflowId(entryId);
		
		OtcFundWorkflowLogMng query = of.create(OtcFundWorkflowLogMng.class);
		query.setGetWorkflowLogReq(req);

		return query;
	}
	
	public ObservableList<ObWorkflowLog> getList() {
		return list.getList();
	}
	
	/**
	 * setAll swaps all rows at once, then changed() notifies the model's listeners.
	 */
	private synchronized void update(List<ObWorkflowLog> list){
		this.list.setAll(list);
		changed();
	}


	public String getEntryId() {
		return entryId;
	}


	/**
	 * Takes effect on the next scheduled run.
	 */
	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

}
