/*
 * Fetches underlying securities for one market from a collateral HTTP service and returns every
 * page as a single list. After the base init, the service path is appended to the base URL.
 * getUnderlyingSecurityList then sends one JSON request per page, checks its status, and appends
 * the rows. It copies the status code and reason to the event and advances the start row while
 * rows remain. An MException stops the loop and is recorded on the event; rows already collected
 * are returned.
 */
package cms.tmx.file.order.api;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.file.order.utils.ConvertUtils;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.GetUnderlyingSecuritysReq;
import cms.tmx.http.query.GetUnderlyingSecuritysResp;
import cms.tmx.http.query.UnderlyingSecurity;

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
public class UnderlyingSecurityApi extends HttpService{

	@Inject
	private MConfService cs;
	private Gson gson = new Gson();
	
	@Inject
	private HttpBaseApi httpBase;
	
	private static final Logger logger = LogManager.getLogger(UnderlyingSecurityApi.class);

	@PostConstruct
	protected void init(){
		// url comes from the base init, so it must exist before the service path is concatenated
		// onto it.
		super.init();				
		
		url += "/proto/collateral/CollateralService";
	}
	
	/**
	 * 标的证券查询主函数
	 * 
	 * @return UnderlyingSecurity列表
	 */
	public List<UnderlyingSecurity> getUnderlyingSecurityList(MEvent event) {

		List<UnderlyingSecurity> list = new LinkedList<>();
		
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
			// Requested sizes above 150 become 150, and 0 also means 150: a query_count of 300
			// gives 150, and 60 gives 60.
			int querySize = (event.getInt("query_count")>150) ? 150 : event.getInt("query_count");
			querySize = (querySize == 0) ? 150 : querySize;
			GetUnderlyingSecuritysReq req = new GetUnderlyingSecuritysReq();
			Page page = httpBase.getHttpDefPage();
			page.setPageSize(querySize);
			req.setOpUser(httpBase.getHttpOpUser());
			req.setMarket(market);
			do {
				req.setPage(page);
				
				// 请求
				String jsonReq = gson.toJson(req);
				logger.info("融资融券文件单标的券查询请求：", jsonReq);
				String jsonResp = doPost("GetUnderlyingSecurity", jsonReq);
				logger.info("融资融券文件单标的券查询响应：", jsonResp);
				
				GetUnderlyingSecuritysResp resp = new GetUnderlyingSecuritysResp();
				// Without a body, paging ends with a no-data description, and the event code is
				// left unchanged.
				if(jsonResp == null){
					event.setDesc("没有数据");
					break;
				}
				resp = gson.fromJson(jsonResp, GetUnderlyingSecuritysResp.class);
				// A bad status throws MException, which skips to the catch; earlier pages remain
				// in the list.
				this.checkStatus(resp.getStatus());
				
				// 封装标的券
				if(resp.getUnderlyingSecurity() == null){
					event.setCode(resp.getStatus().getStatus());
					event.setDesc("没有数据");
					
					break;
				}
				list.addAll(resp.getUnderlyingSecurity()); // 列表堆入
				
				event.setCode(resp.getStatus().getStatus());
				event.setDesc(resp.getStatus().getReason());
				
				//分页处理
				isNext = (resp.getPage().getTotalRow()>(resp.getPage().getStartRow()+resp.getPage().getPageSize()-1))?true:false;
				if (isNext) {
					// The next start row comes from the local page, while the check above uses the
					// page returned by the server.
					page.setStartRow(page.getPageSize()+page.getStartRow());
				}
				
			} while(isNext);
		} catch (MException e) {
			logger.error("640008标的证券查询失败：", e);
			event.setCode(e.getCode());
			event.setDesc(e.getDesc());
		}
		return list;
	}
}
