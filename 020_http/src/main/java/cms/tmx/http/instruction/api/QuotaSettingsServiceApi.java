/*
 * Reads quota settings through doGet under the risk quota path: a threshold list for several quota
 * ids, and the detail of one quota. A null reply is turned into a synthetic status 10 for
 * checkStatus before the body is parsed. The parsed response's own status is then checked before
 * its payload is returned.
 */
package cms.tmx.http.instruction.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.instruction.dto.GetQuotaDetailReq;
import cms.tmx.http.instruction.dto.GetQuotaDetailResp;
import cms.tmx.http.instruction.dto.GetThresholdListReq;
import cms.tmx.http.instruction.dto.GetThresholdListResp;
import cms.tmx.http.instruction.dto.Quota;
import cms.tmx.http.instruction.dto.QuotaThreshold;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class QuotaSettingsServiceApi extends HttpService {
	
	@PostConstruct
	@Override
	protected void init() {
		super.init();
		url += "/risk/quota";
	}
	
	/**
	 * 查阈值分布
	 * 
	 * @param req
	 * @return
	 * @throws MException
	 */
	public List<QuotaThreshold> getThresholdList(GetThresholdListReq req) throws MException {
		req.setOpUser(httpBaseApi.getHttpOpUser());
		// 列表转为逗号分隔且无空格的 id 串
		String ids = req.getQuotaIds().toString();
		// For ids 3, 7 and 12, toString gives [3, 7, 12]. The bracket strip leaves 3, 7, 12 and
		// the space removal leaves 3,7,12.
		ids = ids.substring(1, ids.length() - 1);
		ids = ids.replace(" ", "");
		req.getQuotaIds();
		String s = doGet(url + "/thresholds" + "?quota_ids=" + ids);
		
		if (s == null) {
			OpStatus status = new OpStatus();
			status.setStatus(10);
			checkStatus(status);
		}
		GetThresholdListResp resp = gson.fromJson(s, GetThresholdListResp.class);
		checkStatus(resp.getStatus());
		return resp.getThreshold();
	}
	
	/**
	 * 查单个额度
	 * 
	 * @param req
	 * @return
	 * @throws MException
	 */
	public Quota getQuotaDetail(GetQuotaDetailReq req) throws MException {
		req.setOpUser(httpBaseApi.getHttpOpUser());
		// The quota id forms the last path segment, so the lookup sends no request body.
		String s = doGet(url + "/" + String.valueOf(req.getQuotaId()));
		
		if (s == null) {
			OpStatus status = new OpStatus();
			status.setStatus(10);
			checkStatus(status);
		}
		System.err.println(s);
		GetQuotaDetailResp resp = gson.fromJson(s, GetQuotaDetailResp.class);
		checkStatus(resp.getStatus());
		return resp.getQuotaUnit().getQuota();
	}
}
