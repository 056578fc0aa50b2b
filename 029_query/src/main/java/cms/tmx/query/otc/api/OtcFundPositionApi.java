/*
 * Collects OTC position details for the requested portfolios from the datahub position service. It
 * limits the query to securities sub-accounts and follows pages until the reported total is
 * reached. The request object is changed in place: operator, market group, account type, level and
 * page are set on it.
 */
package cms.tmx.query.otc.api;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.core.PosDetailItem;
import cms.tmx.http.api.datahub.GetPosDetailReq;
import cms.tmx.http.api.datahub.GetPosDetailResp;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.base.AccntLevel;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class OtcFundPositionApi extends HttpService {

	@Inject
	protected MObjFactory of;
	@Inject
	private HttpBaseApi httpBase;
	private Gson gson = new Gson();

	@Override
	@PostConstruct
	protected void init() {
		super.init();
		// 追加路径
		this.url = this.url + "/proto/datahub/PositionService";
	}

	/**
	 * 取得场外仓位详情
	 * @param req 查询条件
	 * @return 仓位详情列表
	 * @throws MException
	 */
	public List<PosDetailItem> getPositionDetail(GetPosDetailReq req) throws MException {
		List<PosDetailItem> list = new LinkedList<>();

		// No portfolios means no request at all and an empty list.
		if (req.getPortfolioIds() == null || req.getPortfolioIds().isEmpty())
			return list;

		Page httpDefPage = this.httpBase.getHttpDefPage();
		req.setOpUser(this.httpBase.getHttpOpUser());

		// 只查证券账户
		req.setMarketGroup("OTC");
		// These settings override whatever the caller put in the request.
		req.setAccntType(AccntType.ACCNT_TYPE_SEC);
		req.setAccntLevel(AccntLevel.ACCNT_LEVEL_SUB);

		boolean flag = false;
		do {
			// 设置分页信息
			req.setPage(httpDefPage);
			String json = gson.toJson(req);
			String respBody = doPost("GetPositionDetails", json);
			GetPosDetailResp resp = new GetPosDetailResp();
			// json为空就返回空列表
			if (respBody == null)
				return list;
			resp = gson.fromJson(respBody, GetPosDetailResp.class);
			// 判断状态
			this.checkStatus(resp.getStatus());
			// 解析到的持仓详情列表为空时跳出循环
			if (resp.getDetails() == null)
				return list;

			list.addAll(resp.getDetails());

			// 判断是否还有下一页数据用于判断是否继续下一页的查询
			flag = resp.getPage().getTotalRow() > (resp.getPage().getStartRow() + resp.getPage().getPageSize() - 1);
			if (flag)
				httpDefPage.setStartRow(httpDefPage.getPageSize() + httpDefPage.getStartRow());
		} while (flag);
		return list;
	}

}
