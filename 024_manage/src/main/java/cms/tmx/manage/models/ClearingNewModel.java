/*
 * Plays the same clearing-model role as the JSON-based model, but with typed HTTP requests and
 * push events. Steps arrive in two ways. queryStepList replaces the whole list and rebuilds the
 * full log text. Each "uap.push.SettlementReport" push merges one step, refreshes system status
 * and replaces the log with that step's single line. Listeners use the flipped properties: changed
 * for the step list, logChanged for a one-line log from a push, and logOverrided for a full log
 * rebuilt by a query. queryLog does nothing here, since the step methods produce the log text.
 * Every request carries the operator user from HttpBaseApi.
 */
package cms.tmx.manage.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.entity.ClearingNewInfo;
import cms.tmx.entity.ClearingNewStep;
import cms.tmx.entity.factory.ClearingNewInfoFactory;
import cms.tmx.entity.factory.ClearingNewStepFactory;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.settlement.api.ClearingNewServiceApi;
import cms.tmx.http.settlement.dto.ExecuteSettleReq;
import cms.tmx.http.settlement.dto.GetSettleStepReq;
import cms.tmx.http.settlement.dto.GetSettleStepResp;
import cms.tmx.http.settlement.dto.GetSettleSystemStatusReq;
import cms.tmx.http.settlement.dto.GetSettleSystemStatusResp;
import cms.tmx.http.settlement.dto.SettleReport;
import cms.tmx.http.settlement.dto.SettleStep;
import cms.tmx.javafx.MxList;
import cms.tmx.manage.IClearingNewModel;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ClearingNewModel implements IClearingNewModel{

	@Inject
	private ClearingNewServiceApi clearApi;
	@Inject
	private HttpBaseApi httpApi;
	@Inject
	private ClearingNewStepFactory factoryStep;
	@Inject
	private ClearingNewInfoFactory factoryInfo;
	@Inject
	private MEventService es;
	
	/**
	 * A single pushed step is merged in with updatePart; a full query replaces the contents with
	 * setAll.
	 */
	private MxList<ClearingNewStep> stepList = new MxList<>();
	private ClearingNewInfo clearingInfo;
	private StringBuilder curLog = new StringBuilder();
	private AtomicInteger logNum = new AtomicInteger(0);
	private Gson gson = new Gson();
	private static final Logger logger = LogManager.getLogger(ClearingNewModel.class);
	/**
	 * Set to true by runClearing and otherwise changed only through setFirstPush; this class
	 * itself never reads it.
	 */
	boolean firstPush = true;
	private DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");
	private LocalDateTime preBeginTime;
	private LocalDateTime preEndTime;
	
	@PostConstruct
	public void init(){
		clearingInfo = factoryInfo.create();
		es.subscribe("uap.push.SettlementReport", event -> onPush(event));
	}
	private void onPush(MEvent event) {
		// The push payload is expected to be a JSON string primitive holding a SettleReport; any
		// other payload type is ignored.
		if (!(event.getObj() instanceof JsonPrimitive)) {
			return;
		}
		JsonPrimitive obj = (JsonPrimitive)event.getObj();
		SettleReport settleEvent = gson.fromJson(obj.getAsString(), SettleReport.class);
		SettleStep settleStep = settleEvent.getStep();
		ClearingNewStep step = factoryStep.create();
		step.update(settleStep);
		stepList.updatePart(step);
		try {
			// A status failure is logged but not rethrown, so the step update and its log line are
			// still published.
			queryStatus();
		} catch (MException e) {
			logger.error("新框架清算推送查询系统状态"+e.getMessage(), e);
		}
		changed();
		// The log is cleared so getLog returns only this step's line. logChanged, not
		// logOverrided, then marks it as an increment.
		curLog.setLength(0);
		curLog.append("开始时间：").append(step.getBeginTime()).append("，结束时间：").append(step.getEndTime()).append("，编号：")
		.append(step.getStepNo()).append("，名称：").append(step.getStepName()).append("，状态：").append(step.getCurrStatus())
		.append("，").append(StringUtils.isEmpty(step.getAttachment()) ? "":step.getAttachment()).append("\n");
		logChanged();
	}
	@Override
	public List<ClearingNewStep> getStepList() {
		return stepList.getList();
	}
	@Override
	public void queryStepList() throws MException{
		List<ClearingNewStep> newList = new LinkedList<>();
		GetSettleStepReq request = new GetSettleStepReq();
		request.setOpUser(httpApi.getHttpOpUser());
		GetSettleStepResp resp = clearApi.clearQueryStepInfo(request);
		// The log is rebuilt from scratch, one line per step in response order.
		curLog.setLength(0);
		for (SettleStep settleStep:resp.getStep()) {
			ClearingNewStep step = factoryStep.create();
			step.update(settleStep);
			newList.add(step);
			curLog.append("开始时间：").append(step.getBeginTime()).append("，结束时间：").append(step.getEndTime()).append("，编号：")
			.append(step.getStepNo()).append("，名称：").append(step.getStepName()).append("，状态：").append(step.getCurrStatus())
			.append("，").append(StringUtils.isEmpty(step.getAttachment()) ? "":step.getAttachment()).append("\n");
		}
		// update also fires logOverrided, so listeners replace their log with the full text built
		// above.
		update(newList);
	}
	
	private synchronized void update(List<ClearingNewStep> listQuery){
			// Locks the underlying list during setAll, so code that synchronizes on the same list
			// never sees a partly replaced list.
			synchronized (stepList.getList()) {
		stepList.setAll(listQuery);
		}
		changed();
		logOverrided();
	}
	
	private BooleanProperty changed = new SimpleBooleanProperty(false);
	private BooleanProperty logChanged = new SimpleBooleanProperty(false);
	private BooleanProperty logOverrided = new SimpleBooleanProperty(false);
	private void changed(){
		changed.set(!changed.get());
	}
	@Override
	public BooleanProperty changedProperty(){
		return changed;
	}
	private void logChanged(){
		logChanged.set(!logChanged.get());
	}
	@Override
	public BooleanProperty logChangedProperty(){
		return logChanged;
	}
	
	@Override
	public synchronized void queryLog() throws MException{
	}
    @Override
    public String getLog(){
    	return curLog.toString();
    }
	@Override
	public void startRun(ClearingNewStep step) throws MException {
		if (step == null) {
			return;
		}
		// the preceding step must have run today and finished with status "2"
		for (ClearingNewStep preStep : getStepList()) {
			if (preStep.getStepNo().equals(step.getFrontStepNo())) {
				// Times must match "yyyyMMdd HH:mm:ss"; any other text throws
				// DateTimeParseException, which is not an MException. A prerequisite that finished
				// with status "2" but began before today's midnight still blocks the run.
				preBeginTime = LocalDateTime.parse(preStep.getBeginTime(), df);
				preEndTime = LocalDateTime.parse(preStep.getEndTime(), df);
				if (!preBeginTime.isBefore(LocalDate.now().atStartOfDay()) && !preEndTime.isBefore(LocalDate.now().atStartOfDay())
						&& preStep.getCurrStatus().getRaw().equals("2")) {
					continue;
				}
				throw new MException(-1, "前置步骤未执行");
			}
		}
		// This point is also reached when no step in the list matches the front step number.
		ExecuteSettleReq request = new ExecuteSettleReq();
		request.setOpUser(httpApi.getHttpOpUser());
		request.setStepNo(step.getStepNo());
		clearApi.clearRunStep(request);
	}
	@Override
	public void runClearing()throws MException{
		firstPush = true;
		ExecuteSettleReq request = new ExecuteSettleReq();
		request.setOpUser(httpApi.getHttpOpUser());
		// Uses the same run request as startRun with a fixed step number, after firstPush has been
		// reset to true.
		request.setStepNo("000");
		clearApi.clearRunStep(request);
	}
	@Override
	public void queryStatus() throws MException{
			GetSettleSystemStatusReq request = new GetSettleSystemStatusReq();
			request.setOpUser(httpApi.getHttpOpUser());
			GetSettleSystemStatusResp resp = clearApi.clearQuerySysStatus(request);
			// Fields of the same clearingInfo object are overwritten, so anyone holding the result
			// of getStatus sees the update.
			clearingInfo.update(resp.getSystemStatus());
	}
	@Override
	public ClearingNewInfo getStatus() {
		return clearingInfo;
	}
	@Override
	public BooleanProperty logOverridedProperty() {
		return logOverrided;
	}
	private void logOverrided() {
		logOverrided.set(!logOverrided.get());
	}
	@Override
	public void clearLogNum() {
		logNum.set(0);
	}
	@Override
	public boolean isFirstPush() {
		return firstPush;
	}
	@Override
	public void setFirstPush(boolean firstPush) {
		this.firstPush = firstPush;
	}
}
