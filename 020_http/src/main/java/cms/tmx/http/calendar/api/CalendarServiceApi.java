/*
 * Client for the calendar service, created once through dependency injection. After injection, it
 * adds the service path to the url it inherits. GetBusinessDate sets the current operator on the
 * request, posts it as JSON, and parses the reply.
 */
package cms.tmx.http.calendar.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.calendar.dto.GetBusinessDateReq;
import cms.tmx.http.calendar.dto.GetBusinessDateResp;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class CalendarServiceApi extends HttpService {

	@Inject
	private HttpBaseApi baseApi;

	@Override
	@PostConstruct
	protected void init() {
		super.init();
		this.url += "/proto/calendar/CalendarService";
	}

	public GetBusinessDateResp GetBusinessDate(GetBusinessDateReq req) throws MException {
		// Replaces any operator the caller set with the one from HttpBaseApi, which changes the
		// caller's request object.
		req.setOpUser(baseApi.getHttpOpUser());

		String body = gson.toJson(req);
		String result = doPost("GetBusinessDate", body);
		OpStatus opStatus = null;
		if (result == null) {
			opStatus = new OpStatus();
			opStatus.setStatus(10);
		}

		// Gson returns null for null input, so when there was no reply, res is null and the status
		// built above is kept.
		GetBusinessDateResp res = gson.fromJson(result, GetBusinessDateResp.class);
		// keep the failure status when there is no response body
		if (res != null) {
			opStatus = res.getStatus();
		}
		// If a reply parsed but had no status field, null is passed here.
		checkStatus(opStatus);

		return res;
	}
}
