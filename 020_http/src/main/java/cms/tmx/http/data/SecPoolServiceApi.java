/*
 * Fetches the instruments of security pools from the remote SecPoolService. The request goes out
 * as JSON over HTTP POST, one page at a time, and the instruments from every page are merged into
 * one list with duplicates removed.
 */
package cms.tmx.http.data;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The e4 injector creates one shared instance and injects baseApi into it.
 */
@Creatable
@Singleton
public class SecPoolServiceApi extends HttpService {
	@Inject
	private HttpBaseApi baseApi;
	private Gson gson = new Gson();

	/**
	 * Runs once after injection. super.init() must set the base url first, because the service
	 * path is appended to that value; a second call would append the path again.
	 */
	@Override
	@PostConstruct
	protected void init() {
		super.init();
		url = url + "/proto/secpool/SecPoolService";
	}

	/**
	 * Sends req one page at a time and copies the server's startRow back into the same Page
	 * object, so each request carries the position the server returned. The loop stops when the
	 * page reports isLast. A null response body becomes status 10 and goes to checkStatus.
	 */
	public List<Instrument> getSecPools(GetSecPoolsReq req) throws MException {
		List<Instrument> list = new LinkedList<>();

		Page pageReq = baseApi.getHttpDefPage();
		req.setPage(pageReq);

		GetSecPoolsResp resp = null;
		do {
			req.setPage(pageReq);
			String json = gson.toJson(req);
			String respBody = doPost("GetSecPools", json);
			if (respBody == null) {
				OpStatus status = new OpStatus();
				status.setStatus(10);
				checkStatus(status);
			}
			resp = gson.fromJson(respBody, GetSecPoolsResp.class);
			checkStatus(resp.getStatus());
			pageReq.setStartRow(resp.getPage().getStartRow());

			List<SecPool> pools = resp.getPool();
			if (pools != null) {
				for (SecPool secPool : pools) {
					if (secPool.getSecList() != null && secPool.getSecList().getInstrument() != null) {
						list.addAll(secPool.getSecList().getInstrument());
					}
				}
			}
		} while (resp != null && !resp.getPage().isLast());
		checkStatus(resp.getStatus());
		// distinct relies on Instrument.equals and keeps the first copy in page order. This
		// removes instruments listed in more than one pool or page.
		list = list.stream().distinct().collect(Collectors.toList());
		return list;
	}
}
