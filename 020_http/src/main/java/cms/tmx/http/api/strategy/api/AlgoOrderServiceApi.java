/*
 * Client for an account-scoped algorithmic order service: it creates, modifies, cancels and
 * queries parent orders, and queries entrusts and executions. Every endpoint URL is the base path,
 * then the account id, then an action path. The two paged queries move an inclusive row range
 * forward by PAGESIZE each time and send back the cursor index from the previous reply. They stop
 * when that cursor comes back empty. Return codes go through checkCode, which throws MException on
 * any non-zero code.
 */
package cms.tmx.http.api.strategy.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.strategy.dto.AlgoDetail;
import cms.tmx.http.api.strategy.dto.BaseAlgoOrderReq;
import cms.tmx.http.api.strategy.dto.CancelBaseAlgoRep;
import cms.tmx.http.api.strategy.dto.CancelBaseAlgoReq;
import cms.tmx.http.api.strategy.dto.EntrustInfo;
import cms.tmx.http.api.strategy.dto.ModifyBaseAlgoRep;
import cms.tmx.http.api.strategy.dto.ModifyBaseAlgoReq;
import cms.tmx.http.api.strategy.dto.QueryBaseAlgoReq;
import cms.tmx.http.api.strategy.dto.QueryEntrustReq;
import cms.tmx.http.api.strategy.dto.QueryEntrustRspInfo;
import cms.tmx.http.api.strategy.dto.QueryExecutionRep;
import cms.tmx.http.api.strategy.dto.QueryExecutionReq;
import cms.tmx.http.api.strategy.dto.QueryRspInfo;
import cms.tmx.http.api.strategy.dto.Response;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 算法业务服务接口
 *
 */
@Creatable
public class AlgoOrderServiceApi extends HttpService {

	private static final Logger logger = LogManager.getLogger(AlgoOrderServiceApi.class);

	/**
	 * Rows per page in the paged queries. The row range is inclusive, so the first page covers
	 * rows 0 to PAGESIZE - 1.
	 */
	private static final int PAGESIZE = 10;

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// Ends with a slash so that an account id can be appended directly.
		url += "/v1/algo/account/";
	}

	/**
	 * 查询算法订单
	 *
	 * @param request
	 * @return 算法订单列表
	 * @throws IOException
	 * @throws MException
	 */
	public List<AlgoDetail> algoQuery(QueryBaseAlgoReq request) throws IOException, MException {
		QueryRspInfo rep = new QueryRspInfo();
		List<AlgoDetail> data = new ArrayList<>();
		List<Integer> rowRange = request.getReqInfo().getRowRange();
		// The row range is cleared and rebuilt as [0, 9] whatever the caller set, so every query
		// starts from the first row.
		rowRange.clear();
		rowRange.add(0, 0);
		rowRange.add(1, PAGESIZE - 1);
		do {
			String body = gson.toJson(request);
			String respBody = doPostWithUrl("query", body,
					url + request.getReqInfo().getAccount() + "/algo_order/query");
			rep = gson.fromJson(respBody, QueryRspInfo.class);
			if (rep.getData() != null) {
				data.addAll(rep.getData());
			}
			// A null cursor is sent back as an empty string, and the loop condition treats both
			// null and empty as the last page.
			request.getReqInfo().setAlgoOrderIdIndex(
					rep.getAlgoOrderIdIndex() == null ? "" : rep.getAlgoOrderIdIndex());
			// Shifts the window by one page, so [0, 9] becomes [10, 19] and then [20, 29].
			rowRange.set(0, rowRange.get(0) + PAGESIZE);
			rowRange.set(1, rowRange.get(1) + PAGESIZE);
			// The code check runs after the page's rows were added. A non-zero code throws, and
			// none of the collected rows are returned.
			checkCode(rep.getRetCode(), rep.getRetMsg());
		} while (!"".equals(rep.getAlgoOrderIdIndex()) && rep.getAlgoOrderIdIndex() != null);
		return data;

	}
	
	/**
	 * 客户端撤销算法母单
	 * @param request
	 * @return
	 * @throws IOException
	 * @throws MException
	 */
	public CancelBaseAlgoRep algoModify(CancelBaseAlgoReq request) throws IOException, MException {
		String body = gson.toJson(request);
		String respBody = doPostWithUrl("cancel", body,
				url + request.getReqInfo().getAccount() + "/algo_order/cancel");
		logger.info("撤销母单:"+respBody);
		// The reply is returned without a return-code check, so the caller has to read its code.
		return gson.fromJson(respBody, CancelBaseAlgoRep.class);
	}

	/**
	 * 查询委托单
	 *
	 * @param request
	 * @return 委托单信息
	 * @throws IOException
	 * @throws MException
	 */
	public QueryEntrustRspInfo algoEntrustQuery(QueryEntrustReq request) throws IOException, MException {
		QueryEntrustRspInfo resp = new QueryEntrustRspInfo();
		List<EntrustInfo> data = new ArrayList<>();
		// Resets the cursor so the first request asks from the beginning.
		request.getReqInfo().setEntrustIdIndex("");
		List<Integer> rowRange = request.getReqInfo().getRowRange();
		// Inserts the first and last row of the first page at the front of the caller's row range.
		// On an empty list this gives [0, 9].
		rowRange.add(0, 0);
		rowRange.add(1, PAGESIZE - 1);
		do {
			String body = gson.toJson(request);
			String respBody = doPostWithUrl("entrustQuery", body,
					url + request.getReqInfo().getAccount() + "/entrust/query");
			resp = gson.fromJson(respBody, QueryEntrustRspInfo.class);
			if (resp.getData() != null) {
				data.addAll(resp.getData());
			}
			// The reply's cursor is sent back unchanged, and a null or empty cursor ends the loop.
			request.getReqInfo().setEntrustIdIndex(resp.getEntrustIdIndex());
			rowRange.set(0, rowRange.get(0) + PAGESIZE);
			rowRange.set(1, rowRange.get(1) + PAGESIZE);
			checkCode(resp.getRetCode(), resp.getRetMsg());
		} while (!StringUtils.isEmpty(resp.getEntrustIdIndex()));
		// Every page's entrusts, not only the last page's.
		resp.setData(data);
		return resp;
	}

	/**
	 * 查询成交单
	 *
	 * @param request
	 * @param accntId 算法账户
	 * @return 成交单信息
	 * @throws IOException
	 * @throws MException
	 */
	public QueryExecutionRep algoExecutionQuery(QueryExecutionReq request, String accntId) throws IOException, MException {
		String body = gson.toJson(request);
		// accntId selects the account in the URL rather than through a field on the request.
		String respBody = doPostWithUrl("tradeQuery", body, url + accntId + "/trade/query");
		QueryExecutionRep resp = gson.fromJson(respBody, QueryExecutionRep.class);
		// For this reply the code sits in a nested rspInfo block and not on the reply itself.
		checkCode(resp.getRspInfo().getRetCode(), resp.getRspInfo().getRetMsg());
		return resp;
	}

	/**
	 * 算法母单修改请求
	 *
	 * @param request
	 * @param accntId 算法账户
	 * @return
	 * @throws IOException
	 * @throws MException
	 */
	public ModifyBaseAlgoRep algoModify(ModifyBaseAlgoReq request, String accntId) throws IOException, MException {
		String body = gson.toJson(request);
		// Uses the same account-scoped URL scheme as algoExecutionQuery, and the raw reply is
		// logged before parsing.
		String respBody = doPostWithUrl("tradeQuery", body, url + accntId + "/algo_order/modify");
		logger.info("修改母单:"+respBody);
		ModifyBaseAlgoRep resp = gson.fromJson(respBody, ModifyBaseAlgoRep.class);
		checkCode(resp.getRetCode(), resp.getRetMsg());
		return resp;
	}


	/**
	 * 返回检查
	 *
	 * @param code
	 * @param msg
	 * @throws MException
	 */
	private void checkCode(int code, String msg) throws MException {
		// Zero means success. Any other code is logged with its message and thrown as an
		// MException carrying that code.
		if (code != 0) {
			logger.error("融券算法操作失败,错误码:" + code + ", 原因:" + msg);
			MException e = new MException(code, msg);
			throw e;
		}
		logger.info("融券算法操作成功");
	}

	public Response algoNew(BaseAlgoOrderReq request, String accntId) throws IOException, MException {
		String body = this.gson.toJson(request);
		String respBody = this.doPostWithUrl("new", body, url + accntId + "/algo_order/new");
		 logger.info("两融下单回报信息："+respBody);
		Response resp = new Response();
		// The reply is parsed with a new default Gson, not the inherited instance.
		Gson gson = new Gson();
		resp = gson.fromJson(respBody, Response.class);
		// The return code is checked only when no parent order id came back, so a reply that
		// carries an id is returned even with a non-zero code.
		if (StringUtils.isEmpty(resp.getAlgoOrderId())) {
			checkCode(resp.getRetCode(), resp.getRetMsg());
		}
		 logger.info("两融下单算法母单号："+resp.getAlgoOrderId());
		return resp;
	}
}
