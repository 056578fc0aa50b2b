/*
 * Sends clearing commands to the service defined by cs under codes "610" to "613" and returns the
 * response object's string form. Every event has "parse.type" set to "json". Commands with a
 * parameter send a small JSON object built by hand, and the others send an empty string.
 */
package cms.tmx.api.clearing.impl;

import cms.tmx.api.CallApi;
import cms.tmx.api.ClearingServiceDefines;
import cms.tmx.api.clearing.IClearingApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ClearingApiImpl extends CallApi implements IClearingApi{
	
	@Inject
	private ClearingServiceDefines cs;

	@Override
	public String clearRunStep(String id) throws MException {
		MEvent event = new MEvent();
		event.put("parse.type", "json");
		// Backslashes are escaped before quotes, so the backslashes added for quotes are not
		// doubled again. For example, a"b is sent as {"step_no":"a\"b"}. String.valueOf turns a
		// null id into "null".
		String jsonString = new StringBuilder()//
		.append("{")//
		.append("\"step_no\":")//
		.append("\"")//
		// 转义JSON字符串中的反斜杠和引号
		.append(String.valueOf(id).replace("\\", "\\\\").replace("\"", "\\\""))//
		.append("\"")//
		.append("}")//
		.toString();
		event.setObj(jsonString);
		action(cs, "610", event);
		return event.getObj().toString();
	}

	@Override
	public String clearQueryLog(int num) throws MException {
		MEvent event = new MEvent();
		event.put("parse.type", "json");
		// The number is sent as a JSON string value, so 5 becomes {"log_num":"5"}.
		String jsonString = new StringBuilder()//
		.append("{")//
		.append("\"log_num\":")//
		.append("\"")//
		.append(num)//
		.append("\"")//
		.append("}")//
		.toString();

		event.setObj(jsonString);
		action(cs, "611", event);

		return event.getObj().toString();
	}

	@Override
	public String clearQueryStepInfo() throws MException {
		MEvent event = new MEvent();
		event.put("parse.type", "json");
		event.setObj("");
		action(cs, "612", event);

		return event.getObj().toString();
	}

	@Override
	public String clearQuerySysStatus() throws MException {
		MEvent event = new MEvent();
		event.setObj("");
		event.put("parse.type", "json");
		action(cs, "613", event);

		return event.getObj().toString();
	}

}
