/*
 * Fetches OTC fund executions from the order service by posting GetExecutions page by page and
 * concatenating the results. init appends the service path to the URL set up by the base init.
 * Each call fills in the operator and date range on the caller's request object, so the request is
 * modified in place.
 */
package cms.tmx.query.otc.api;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.query.GetExecutionsReq;
import cms.tmx.http.query.GetExecutionsResp;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class OtcFundExecutionApi extends HttpService {
	// logger
	private static final Logger logger = LogManager.getLogger(OtcFundExecutionApi.class);
	@Inject
	protected MObjFactory of;
	@Inject
	private HttpBaseApi httpBase;

	private Gson gson = new Gson();

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		this.url = this.url + "/proto/orderhub/OrderService";
	}

	public List<Execution> getExecution(GetExecutionsReq req) throws MException {
		List<Execution> list = new LinkedList<>();
		Page httpDefPage = httpBase.getHttpDefPage();
		req.setOpUser(this.httpBase.getHttpOpUser());

		LocalDate today = LocalDate.now();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
		// An empty begin date defaults to today, written as eight digits in yyyyMMdd form.
		if (StringUtils.isEmpty(req.getBeginDate()))
			req.setBeginDate(today.format(formatter));
		// Any end date other than "0" is replaced with today, and "0" sends an empty end date, so
		// a caller cannot choose any other end date.
		if (!"0".equals(req.getEndDate()))
			req.setEndDate(today.format(formatter));
		else
			req.setEndDate("");

		boolean flag = false;
		do {
			req.setPage(httpDefPage);
			String json = gson.toJson(req);
			String respBody = doPost("GetExecutions", json);
			GetExecutionsResp resp = new GetExecutionsResp();
			// json为空就返回空列表
			if (respBody == null)
				return list;
			resp = gson.fromJson(respBody, GetExecutionsResp.class);
			// 检查状态码
			checkStatus(resp.getStatus());
			// 解析到的成交单为空时跳出循环
			if (resp.getExecution() == null)
				return list;

			list.addAll(resp.getExecution());
			// 判断是否还有下一页数据用于判断是否继续下一页的查询
			flag = resp.getPage().getTotalRow() > (resp.getPage().getStartRow() + resp.getPage().getPageSize() - 1);
			if (flag)
				httpDefPage.setStartRow(httpDefPage.getPageSize() + httpDefPage.getStartRow());
		} while (flag);
		return list;
	}
}
