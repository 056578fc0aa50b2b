/*
 * Calls the calculation service for a bond's yield from a clean price and for accrued interest.
 * Each call is a single post whose reply status is checked before the reply is returned. A main
 * method runs one yield calculation by setting url directly.
 */
package cms.tmx.http.api.strategy.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.CalcAccruedInterestReq;
import cms.tmx.http.api.strategy.dto.CalcAccruedInterestResp;
import cms.tmx.http.api.strategy.dto.CalcYieldReq;
import cms.tmx.http.api.strategy.dto.CalcYieldResp;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CalculateServiceApi extends HttpService {
	@PostConstruct
	@Override
	protected void init() {
		super.init();
		url += "/proto/calc/CalculateService";
	}

	/**
	 * Sends the instrument and its clean price. The caller reads the yield from the returned
	 * reply.
	 */
	public CalcYieldResp getYield(CalcYieldReq request) throws IOException, MException {
		String body = gson.toJson(request);
		String respBody = doPost("CalcYield", body);
		CalcYieldResp resp = gson.fromJson(respBody, CalcYieldResp.class);
		checkStatus(resp.getStatus());
		return resp;
	}

	public CalcAccruedInterestResp getCalcAccruedInterest(CalcAccruedInterestReq request) throws MException {
		String body = gson.toJson(request);
		String respBody = doPost("CalcAccruedInterest", body);
		CalcAccruedInterestResp resp = gson.fromJson(respBody, CalcAccruedInterestResp.class);
		checkStatus(resp.getStatus());
		return resp;
	}

	/**
	 * Sets the full service URL itself, because an object built with new skips the PostConstruct
	 * init that would add the path. It then prices a clean price of 96.0 and prints the yield to
	 * standard error.
	 */
	public static void main(String args[]) {
		CalculateServiceApi api = new CalculateServiceApi();
		api.url = "http://203.0.113.54:8083/proto/calc/CalculateService";
		CalcYieldReq req = new CalcYieldReq();
		Instrument ins = new Instrument();
		ins.setSecurityId("190205");
		ins.setMarketGroup("IB");
		req.setInstrument(ins);
		req.setCleanPx(96.0);
		try {
			CalcYieldResp resp = api.getYield(req);
			System.err.println(resp.getYield());
		} catch (IOException | MException e) {
			e.printStackTrace();
		}
	}
}
