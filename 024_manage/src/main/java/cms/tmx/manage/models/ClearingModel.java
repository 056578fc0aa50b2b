/*
 * Drives a clearing process through a clearing API whose replies are JSON strings carrying a
 * "DATA" array or a "PARA" object. Step rows, system status and log chunks are parsed into objects
 * held by this singleton. The three boolean properties act as change signals for listeners.
 * queryLog fetches log text incrementally, with logNum as the count of lines already received;
 * clearLogNum resets it so the next query starts from the beginning. startRun checks prerequisites
 * against the list from the last queryStepList call.
 */
package cms.tmx.manage.models;

import cms.tmx.api.clearing.IClearingApi;
import cms.tmx.core.MException;
import cms.tmx.entity.ClearingInfo;
import cms.tmx.entity.ClearingStep;
import cms.tmx.entity.factory.ClearingInfoFactory;
import cms.tmx.entity.factory.ClearingStepFactory;
import cms.tmx.manage.IClearingModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ClearingModel implements IClearingModel{
	@Inject
	private IClearingApi clearApi;
	@Inject
	private ClearingStepFactory factoryStep;
	@Inject
	private ClearingInfoFactory factoryInfo;
	/**
	 * Replaced as a whole by queryStepList and never changed in place, so a list a caller already
	 * holds stays as it was.
	 */
	private List<ClearingStep> stepList = new LinkedList<>();
	private ClearingInfo clearingInfo;
	private String curLog = "";
	/**
	 * Offset sent with each log query: the number of log lines received so far.
	 */
	private AtomicInteger logNum = new AtomicInteger(0);
	@PostConstruct
	public void init(){
		clearingInfo = factoryInfo.create();
	}
	@Override
	public List<ClearingStep> getStepList() {
		return stepList;
	}
	@Override
	public void queryStepList() throws MException{
		List<ClearingStep> newList = new LinkedList<>();
			String resp = clearApi.clearQueryStepInfo();
			JsonObject jsonObject = new JsonParser().parse(resp).getAsJsonObject();
			JsonArray jsonArray = jsonObject.getAsJsonArray("DATA");
			// Row 0 is never a step, so fewer than two rows means no steps. The old list is kept
			// and no change is signalled.
			if (jsonArray == null || jsonArray.size() < 2 ) {
				return;
			}
			// row 0 is skipped, steps start at row 1
			for (int i = 1; i < jsonArray.size(); i++) {
				ClearingStep step = factoryStep.create();
				step.update(jsonArray.get(i).getAsJsonArray());
				newList.add(step);
			}
			// The new list is swapped in only after every row has parsed, so a row that fails to
			// parse leaves the previous list in place.
			stepList = newList;
			changed();
	}
	private BooleanProperty changed = new SimpleBooleanProperty(false);
	private BooleanProperty logChanged = new SimpleBooleanProperty(false);
	private BooleanProperty logOverrided = new SimpleBooleanProperty(false);
	/**
	 * The value is flipped rather than set, because a BooleanProperty notifies only on an actual
	 * change; flipping makes every call notify listeners.
	 */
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
			String resp = clearApi.clearQueryLog(logNum.intValue());
			JsonObject jsonObject = new JsonParser().parse(resp).getAsJsonObject();
			// When "DATA" is missing, the log text is cleared but no property fires, so listeners
			// are not told.
			if(jsonObject.get("DATA")==null)
			{
				curLog = "";
				return;	
			}
			JsonArray arrLog = jsonObject.get("DATA").getAsJsonArray();
			String strLog = "";
			String type = "";
			// Element 1 holds a type tag and elements 2 onward are text. For example, DATA
			// ["x","append","a","b"] gives curLog "ab" and advances logNum by 2.
			if(arrLog != null&&arrLog.size()>1){
				
				type = arrLog.get(1).getAsString();
				for(int i = 2; i<arrLog.size(); i++){
					strLog += arrLog.get(i).getAsString();
				}
				logNum.set(logNum.intValue() + arrLog.size()-2);
			}
			curLog = strLog;
			// For a "delete" reply, the offset restarts at this reply's line count, and
			// logOverrided fires instead of logChanged so listeners replace their log rather than
			// append to it.
			if (type.equals("delete")){
				logNum.set(arrLog.size()-2);
				logOverrided();
			}
			else 
				logChanged();
		
	}
    @Override
    public String getLog(){
    	return curLog;
    }
	@Override
	public void startRun(ClearingStep step) throws MException {
		if (step == null) {
			return;
		}
		// Only the step whose number equals the front step number is checked, and its raw status
		// must be "2". If no step matches, the run goes ahead.
		for (ClearingStep preStep : getStepList()) {
			if (preStep.getStepNo().equals(step.getFrontStepNo())) {
				if (preStep.getCurrStatus().getRaw().equals("2")) {
					continue;
				}
				throw new MException(-1, "前置步骤未执行");
			}
		}
			String resp = clearApi.clearRunStep(step.getStepNo());
			JsonObject jsonObject = new JsonParser().parse(resp).getAsJsonObject();
			JsonObject jsonPara = jsonObject.getAsJsonObject("PARA");
			if(jsonPara!=null)
			{
				// Only ret_code -1 counts as failure; other codes, or a missing "PARA", return
				// normally.
				int code = jsonPara.get("ret_code").getAsInt();
				if(code == -1)
					throw new MException(code,jsonPara.get("ret_msg").getAsString()); 
				
			}
	}
	@Override
	public void runClearing()throws MException{
			// Same request and error handling as startRun, with a fixed step number and no
			// prerequisite check.
			String resp = clearApi.clearRunStep("999");
			JsonObject jsonObject = new JsonParser().parse(resp).getAsJsonObject();
			JsonObject jsonPara = jsonObject.getAsJsonObject("PARA");
			if(jsonPara!=null)
			{
				int code = jsonPara.get("ret_code").getAsInt();
				if(code == -1)
					throw new MException(code,jsonPara.get("ret_msg").getAsString()); 
				
			}
	}
	@Override
	public void queryStatus() throws MException{
			String resp = clearApi.clearQuerySysStatus();
			JsonObject jsonObject = new JsonParser().parse(resp).getAsJsonObject();
			JsonArray jsonArray = jsonObject.getAsJsonArray("DATA");
			// Row 1 holds the status and row 0 is skipped. With fewer rows, clearingInfo keeps its
			// previous values.
			if(jsonArray != null&&jsonArray.size()>1){
				
				clearingInfo.update(jsonArray.get(1).getAsJsonArray());
			}
	}
	@Override
	public String getLastTradingDay() throws MException {
		// Queries the server before reading, so the result is current as of this call.
		queryStatus();
		return clearingInfo.getLastTradingDay();
	}
	@Override
	public ClearingInfo getStatus() {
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
}
