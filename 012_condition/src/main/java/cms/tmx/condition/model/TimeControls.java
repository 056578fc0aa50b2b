/*
 * Decides from configuration whether algorithm time limits apply, as a single shared instance.
 */
package cms.tmx.condition.model;

import cms.tmx.core.MConfService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class TimeControls {
	private static final String LIMIT_TIME = "algo.time.limit";
	@Inject
	private MConfService cs;

	/**
	 * True only for the five listed client_env values; any other value gives false.
	 */
	public boolean canOperationVersion() {
		switch (cs.getValue("client_env")) {
		case "exp":
			return true;
		case "dev":
			return true;
		case "test":
			return true;
		case "integ":
			return true;
		case "prod":
			return true;
		}
		return false;
	}

	/**
	 * Outside those environments limiting is on; inside them "algo.time.limit" decides, defaulting
	 * to true.
	 */
	public boolean limitTime() {
		return canOperationVersion() ? this.cs.getValueAsBool(LIMIT_TIME, true)
				: true;
	}
}
