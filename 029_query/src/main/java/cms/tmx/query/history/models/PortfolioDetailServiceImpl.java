/*
 * Fetches portfolio asset detail rows from the backend and maps each element of the JSON res.list
 * array to an entity. query and queryNetsInTurn send a GET to the same detail endpoint with
 * paging, an optional date range, the party id and the session token from IBaseApi;
 * queryNetsInTurn also fills an IPageInTurn page, requesting again after a short page.
 * queryNewNetsInTurn instead POSTs a JSON body to a report endpoint under the configured web
 * domain and appends every returned row to the page.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.PortfolioDetail;
import cms.tmx.entity.trade.PortfolioDetailNew;
import cms.tmx.http.api.strategy.dto.GetNewAccountNetReq;
import cms.tmx.query.history.IPortfolioDetailService;
import cms.tmx.web.api.core.HttpClientService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PortfolioDetailServiceImpl implements IPortfolioDetailService{
	/**
	 * Static, so one injected client is shared by every instance of this class; all three queries
	 * send their requests through it.
	 */
	@Inject
	private static HttpClientService httpClient;

	@Inject
	private IBaseApi bmi;

	private Gson gson=new Gson();

	@Inject
	private MConfService ms;

	/**
	 * Returns the rows of one page; a null response or a non-200 code raises MException, which the
	 * catch below prints, so callers get an empty or filled list rather than an exception.
	 */
	@Override
	public List<PortfolioDetail> query(String partyId,String currentDate,String endDate,String pageNum,String pageSize) throws MException {
		List<PortfolioDetail> detailList=new LinkedList<PortfolioDetail>();
		HashMap<String,String>param=new HashMap<String, String>();
		param.put("pageNum",pageNum);
		param.put("pageSize",pageSize);
		// The date range is sent only when currentDate is non-empty, and then endDate goes with it
		// whatever its value.
		if (!"".equals(currentDate)){
			param.put("dateFrom",currentDate);
			param.put("dateTo",endDate);
		}
		param.put("partyId",partyId);
		param.put("cms_s_token",bmi.getToken());
		String url = "/portfolio/getDetailContainZero";
		try {
			String respUrl= httpClient.doGet(url, param, true);
			JsonArray  dataList= null;
			if (respUrl == null){
				throw new MException(-1,"查询投组资产数据异常");
			}
			JsonObject jsonObject=new JsonParser().parse(respUrl).getAsJsonObject();
			JsonObject jsonData = jsonObject.getAsJsonObject("res");
			dataList=jsonData.getAsJsonArray("list");
			for(JsonElement item: dataList){
				PortfolioDetail detail=gson.fromJson(item.toString(),PortfolioDetail.class);
				detailList.add(detail);
			}
			// The code is checked after res.list has been parsed, so a non-200 answer that still
			// carries a list returns its rows through the catch below.
			if (!"200".equals(jsonObject.getAsJsonPrimitive("code").getAsString())){
				throw new MException(-1,"查询投组资产数据异常");
			}
			return detailList;
		} catch (MException e) {
			e.printStackTrace();
		}
		return detailList;
	}

	/**
	 * Appends one server page's rows to page.getResList() and sets its total row count; unlike
	 * query, failures reach the caller as MException. Recursive calls share the same page object.
	 */
	@SuppressWarnings("unchecked")
	public void queryNetsInTurn(IPageInTurn<String, String, PortfolioDetail> page,String partyId,String beginDate,String endDate)throws MException {
		// Created only once, so rows from recursive calls accumulate in the same list.
		if(page.getResList()==null) {
			page.setResList(new LinkedList<PortfolioDetail>());
		}
		List<PortfolioDetail> detailList=new LinkedList<PortfolioDetail>();
		HashMap<String,String> param = new HashMap<String, String>();
		// Converts the one-based start row (QueryByPage starts at 1) to a one-based page number;
		// startRow 41 with pageSize 20 gives page 3. A pageSize of 0 throws ArithmeticException.
		param.put("pageNum",String.valueOf((page.getStartRow()-1)/page.getPageSize()+1));
		param.put("pageSize",String.valueOf(page.getPageSize()));
		if (!"".equals(beginDate)){
			param.put("dateFrom",beginDate);
			param.put("dateTo",endDate);
		}
		param.put("partyId",partyId);
		param.put("cms_s_token",bmi.getToken());
		String url = "/portfolio/getDetailContainZero";
		String respUrl= httpClient.doGet(url, param, true);
		JsonArray  dataList= null;
		if (respUrl == null){
			throw new MException(-1,"查询投组资产数据异常");
		}
		JsonObject jsonObject=new JsonParser().parse(respUrl).getAsJsonObject();
		// Here the code is checked before any row is parsed, so a failed answer adds nothing to
		// the page.
		if (!"200".equals(jsonObject.getAsJsonPrimitive("code").getAsString())){
			throw new MException(-1,"查询投组资产数据异常");
		}
		JsonObject jsonData = jsonObject.getAsJsonObject("res");
		dataList=jsonData.getAsJsonArray("list");
		JsonElement total = jsonData.get("totalRow");
		int sum=gson.fromJson(total,Integer.class);
		// Leading rows of the returned page that lie before startRow; zero whenever startRow falls
		// on a page boundary, e.g. startRow 41 with pageSize 20.
		int skip=(page.getStartRow()-1)%page.getPageSize();
		for(JsonElement item: dataList){
			if(skip>0) {
				skip--;
				continue;
			}
			PortfolioDetail detail=gson.fromJson(item.toString(),PortfolioDetail.class);
			detailList.add(detail);
		}
		page.getResList().addAll(detailList);
		page.setTotalRow(sum);
		int size=detailList.size();
		// Stops when the last page came back empty, or when the collected rows reach the server's
		// totalRow, or when this answer's last row (it starts at startRow) is the total's;
		// otherwise a short page triggers another request.
		if(size==0||page.getResList().size()==sum||(page.getStartRow()+size-1)==sum) {
			return;
		}
		// A short page moves startRow past the rows received and shrinks pageSize by the same
		// count, then requests again on the reduced size; the rows of that page before startRow
		// were fetched already and are skipped. Example: startRow 1, pageSize 20, 7 rows back gives
		// startRow 8, pageSize 13, page 1, whose first 7 rows are skipped.
		if(size<page.getPageSize()) {
			page.setStartRow(page.getStartRow()+size);
			page.setPageSize(page.getPageSize()-size);
			queryNetsInTurn(page,partyId,beginDate,endDate);
		}
	}

	/**
	 * Posts one request for all given portfolio ids and appends every returned row to the page's
	 * result list; it does not page, recurse or set the total row count.
	 */
	@SuppressWarnings("unchecked")
	public void queryNewNetsInTurn(IPageInTurn<String, String, PortfolioDetailNew> page,String beginDate,String endDate,Set<String> portfolioIds)throws MException {
		if(page.getResList()==null) {
			page.setResList(new LinkedList<PortfolioDetailNew>());
		}
		List<PortfolioDetailNew> detailList=new LinkedList<PortfolioDetailNew>();
		GetNewAccountNetReq request = new GetNewAccountNetReq();
		request.setBeginDate(beginDate);
		request.setEndDate(endDate);
		request.setType("1");
		request.setPostId(bmi.getPostId());
		List<String> arrayList = new ArrayList<>(portfolioIds);
		request.setPortfolioId(arrayList);
		String body = gson.toJson(request);
		String url = "/reportapi/assets/query";
		// The configured web.domain value is followed directly by "api" with no separator added,
		// and the token travels as a query parameter, not in the body.
		StringBuffer stringBuffer = new StringBuffer(ms.getValue("web.domain"));
		stringBuffer.append("api").append(url).append("?cms_s_token="+bmi.getToken());
		String respUrl= httpClient.doPostJsonWithUrl(stringBuffer.toString(),body);
		JsonArray  dataList= null;
		if(null == respUrl) {
			throw new MException(-1,"查询投组资产数据异常");
		}
		JsonObject jsonObject=new JsonParser().parse(respUrl).getAsJsonObject();
		JsonElement jsonData = jsonObject.get("res");
		// Rows are read only when res is a JSON object; otherwise detailList stays empty, though
		// the code check below still runs.
		if(null != jsonData && jsonData.isJsonObject()) {
			dataList=jsonData.getAsJsonObject().getAsJsonArray("list");
			for(JsonElement item: dataList){
				PortfolioDetailNew detail=gson.fromJson(item.toString(),PortfolioDetailNew.class);
				detailList.add(detail);
			}
		}
		// Checked after parsing, but the throw comes before the page is touched, so a non-200
		// answer adds no rows.
		if (!"200".equals(jsonObject.getAsJsonPrimitive("code").getAsString())){
			throw new MException(-1,"查询投组资产数据异常");
		}
		page.getResList().addAll(detailList);
		int size=detailList.size();
		if(size==0) {
			return;
		}
	}
}
