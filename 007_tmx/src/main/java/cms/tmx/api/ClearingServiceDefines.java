/*
 * Describes the clearing remote service for CallApi: a fixed server code and one server type for
 * every method, with method codes kept as constants for callers to pass.
 */
package cms.tmx.api;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 清算服务
 *
 */
@Creatable @Singleton
public class ClearingServiceDefines  implements IServiceDefine {
	public static final String SERVER_TYPE="clearing";
	/**
	 * CallApi prefixes this to the method code, e.g. "700" + "610" gives "700610".
	 */
	public static final String SERVER_CODE = "700";
	public static final String QTS_CLEAR_RUN_STEP = "610";
	public static final String QTS_CLEAR_QUERY_LOG = "611";
	public static final String QTS_CLEAR_QUERY_STEP_INFO = "612";
	public static final String QTS_CLEAR_QUERY_SYS_STATUS = "613";
	@Override
	public String getServerType(String method) {
		return SERVER_TYPE;
	}
	@Override
	public String getServerCode() {
		return SERVER_CODE;
	}
}
