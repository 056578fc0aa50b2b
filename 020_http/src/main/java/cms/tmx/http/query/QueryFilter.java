/*
 * Holds a query's conditions keyed by name, with a plain getter and setter.
 */
package cms.tmx.http.query;

import java.util.Map;

public class QueryFilter {
	Map<String, Condition> arg;

	public Map<String, Condition> getArg() {
		return arg;
	}

	public void setArg(Map<String, Condition> arg) {
		this.arg = arg;
	}

}
