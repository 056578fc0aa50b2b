/*
 * Injectable singleton HTTP client for the maintenance service. init appends the service path to
 * the base url set by super.init. updateSecurity stamps the current operator, posts the request as
 * JSON to UpdateSecurity and checks the returned status.
 */
package cms.tmx.http.data;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.data.dto.UpdateSecurityReq;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MaintenanceServiceApi extends HttpService {
	private Gson gson = new Gson();

	@Override
	@PostConstruct
	protected void init() {
		super.init();
		url += "/proto/security/MaintenanceService";
	}
	public void updateSecurity(UpdateSecurityReq newReq) throws MException {
		// This replaces any opUser the caller set with the service's current one.
		newReq.setOpUser(httpBaseApi.getHttpOpUser());
		String json = gson.toJson(newReq);
		String respBody = doPost("UpdateSecurity", json);
		// With no response body, status code 10 is built and passed to checkStatus.
		if (respBody == null) {
			OpStatus status = new OpStatus();
			status.setStatus(10);
			checkStatus(status);
		}
		OpStatus status = gson.fromJson(respBody, OpStatus.class);
		checkStatus(status);
	}
}
