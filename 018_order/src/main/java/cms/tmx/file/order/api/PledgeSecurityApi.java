/*
 * Fetches pledge securities for one market from a collateral HTTP service, one page per request,
 * and returns them as a single list. init extends the base URL with the service path.
 * getPledgeList posts one JSON request per page and checks each response's status. It appends the
 * rows and copies the status code and reason onto the event. A failure raised as MException is
 * recorded on the event rather than rethrown, so the caller still gets the pages that arrived
 * before it.
 */
package cms.tmx.file.order.api;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.file.order.utils.ConvertUtils;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.GetPledgeSecuritysReq;
import cms.tmx.http.query.GetPledgeSecuritysResp;
import cms.tmx.http.query.PledgeSecurity;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@SuppressWarnings("restriction")
@Creatable
@Singleton
public class PledgeSecurityApi extends HttpService{

	@Inject
	private MConfService cs;
	private Gson gson = new Gson();
	
	@Inject
	private HttpBaseApi httpBase;
	
	private static final Logger logger = LogManager.getLogger(PledgeSecurityApi.class);

	@PostConstruct
	protected void init(){
		// The base init sets url, so it must run before the service path is appended to it.
		super.init();			
		
		url += "/proto/collateral/CollateralService";
	}
	
	/**
	 * 担保品查询主函数
	 * 
	 * @return PledgeSecurity列表
	 */
	public List<PledgeSecurity> getPledgeList(MEvent event) {

		List<PledgeSecurity> list = new LinkedList<>();
		
		try {
			
			/**
			 * 业务逻辑:
			 * 1.市场路由获取
			 * 2.查询
			 * 3.数据下发
			 */
			
			// 1.所属市场代码
			String market = ConvertUtils.getMarket(event.getStr("market_code"));
			
			// 2.请求
			boolean isNext = false;
			// The page size is capped at 150, and a count of 0 becomes 150: a query_count of 500
			// sends 150, 40 sends 40, and 0 sends 150.
			int querySize = event.getInt("query_count") > 150 ? 150 : event.getInt("query_count");
			querySize = (querySize == 0) ? 150 : querySize;
			GetPledgeSecuritysReq req = new GetPledgeSecuritysReq();
			Page page = httpBase.getHttpDefPage();
			page.setPageSize(querySize);
			req.setOpUser(httpBase.getHttpOpUser());
			req.setMarket(market);
			do {
				req.setPage(page);
				
				// 请求
				String jsonReq = gson.toJson(req);
				logger.info("融资融券文件单担保品查询请求：", jsonReq);
				String jsonResp = doPost("GetPledgeSecurity", jsonReq);
				logger.info("融资融券文件单担保品查询响应：", jsonResp);
				
				GetPledgeSecuritysResp resp = new GetPledgeSecuritysResp();
				// A null body stops paging with a no-data description, and the event code keeps
				// whatever value it held before.
				if(jsonResp == null){
					event.setDesc("没有数据");
					break;
				}
				resp = gson.fromJson(jsonResp, GetPledgeSecuritysResp.class);
				// A failing status throws MException, which jumps to the catch below; rows from
				// earlier pages stay in the list.
				this.checkStatus(resp.getStatus());
				
				// 封装担保品状态包
				if(resp.getPledgeSecurity() == null){
					event.setCode(resp.getStatus().getStatus());
					event.setDesc("没有数据");
					
					break;
				}
				list.addAll(resp.getPledgeSecurity()); // 列表堆入
				
				event.setCode(resp.getStatus().getStatus());
				event.setDesc(resp.getStatus().getReason());
				
				//分页处理
				isNext = resp.getPage().getTotalRow() > (resp.getPage().getStartRow() + resp.getPage().getPageSize() - 1) ? true : false;
				if (isNext) {
					page.setStartRow(page.getPageSize() + page.getStartRow());
				}
				
			} while(isNext);
		} catch (MException e) {
			logger.error("640007担保证券查询失败：", e);
			event.setCode(e.getCode());
			event.setDesc(e.getDesc());
		}
		return list;
	}
}
