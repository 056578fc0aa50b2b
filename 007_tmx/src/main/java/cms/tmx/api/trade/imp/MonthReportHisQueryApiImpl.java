package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IMonthReportHisQueryApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.trade.PCashService;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 
 * @tags 月末大额平仓
 */

@SuppressWarnings("deprecation")
@Creatable
public class MonthReportHisQueryApiImpl<T> extends CallApi implements IMonthReportHisQueryApi<T> {
	@Inject
	private IBaseApi baseApi;
	@Inject
	private TradeServiceDefines.TransPosiServiceDefine transPosiServiceDefine;
	
	@Override
	/** 
	 * 查询月末大额报表
	 * @param beginDate 开始日
	 * @param endDate   	结束日
	 * @param marketGrp 市场组
	 * @param productIdList 品种集合
	 * @param reportType 报告类别
	 * @return 返回查询的数据列表
	 */

	public List<PCashService.ExtMonthReport> queryHisMonthReport(String beginDate, String endDate, String marketGrp, List<String> productIdList,int reportType) throws MException {
		// Both the begin and end dates are passed as given; this method does not check their
		// format or order.
		MEvent event = new MEvent();
		PBase.OpUser opUser = baseApi.getOpUser();
		PCashService.GetExtMonthReportReq.Builder builder = PCashService.GetExtMonthReportReq.newBuilder();
		builder.setOpUser(opUser);
		builder.setMarketGrp(marketGrp);			// 市场组
		builder.setBeginDate(beginDate);				// 开始日
		builder.setEndDate(endDate);				// 结束日
		// An empty product list adds no product id, so the request is not narrowed by product; a
		// null list throws here.
		if(productIdList.size()>0)
		builder.addAllProductId(productIdList);  // 品种
		builder.setReportTypeValue(reportType);		//报告类型，枚举值
		
		
		List<PCashService.ExtMonthReport> list = new LinkedList<PCashService.ExtMonthReport>();	//用来装结果数据的list
		PCashService.GetExtMonthReportResp extMonthReportResp = null;		//用来接收服务端结果的变量
		
		// The default page sets the first start row and page size; later rounds only move the
		// start row forward.
		PBase.Page.Builder page = baseApi.getDefPage().toBuilder();	//以默认Page为起点
		
		boolean isMore=false;
		// Each round rebuilds the request from the current page, so the page must be updated
		// before the next pass.
		do{
			builder.setPage(page.build());	//将page装入查询条件中
			event.setObj(builder.build());	//打包查询条件
			
			this.action(transPosiServiceDefine, "285", event);	//传递进行查询
			
			extMonthReportResp = event.getObj(PCashService.GetExtMonthReportResp.class); //接收返回的结果
			
			// A failed status throws, and rows already gathered from earlier pages are dropped.
			this.checkStatus(extMonthReportResp.getStatus());		//查看是否查询失败，如果查询失败，则抛出异常
			list.addAll(extMonthReportResp.getExtMonthReportList()); 	//将数据部分装入list
			
			//假设Page的总查询条数有105条，而每一页是100条数据，则该查询一共需要分两页进行查询，与之相对应，
			//假如总查询条数是100条，则正好查询完毕，仅需要一页即可
			//以下逻辑是用来判断
				if(extMonthReportResp.getPage().getPageSize()>0 && extMonthReportResp.getPage().getTotalRow()>(page.getStartRow()+extMonthReportResp.getPage().getPageSize()-1)) 
				{	
					isMore=true; //如果存在后续数据，则将isMore置为true
					// The step comes from the page size in the response, not the request. If the
					// server returns size 0, the loop stops with the rows gathered so far.
					page.setStartRow(page.getStartRow()+extMonthReportResp.getPage().getPageSize()); //重置page的StartRow
				}
				else 
					isMore=false;	//如果不存在后续数据，则将isMore置为false
		}while(isMore);	//直到没有后续数据的时候，停止查询
		
		
		return list;
	}

	/**
	 *查询月末大额对应的Date
	 * @param marketGrp 市场组
	 * @param productIdList  品种集合
	 * @param reportType   报告类型
	 */
	@Override
	public List<PCashService.ExtMonthReportDate> queryHisMonthReportDate(String marketGrp,
			List<String> productIdList, int reportType) throws MException {
		// This uses the same paging scheme as the report query, but it moves the page at the top
		// of the loop.
		MEvent event = new MEvent();
		PBase.OpUser opUser = baseApi.getOpUser();
		PCashService.GetExtMonthReportDateReq.Builder builder = PCashService.GetExtMonthReportDateReq.newBuilder();
		builder.setOpUser(opUser);
		builder.setMarketGrp(marketGrp);			// 市场组
		// As in the report query, an empty list sends no product ids and a null list throws.
		if(productIdList.size()>0)
			builder.addAllProductId(productIdList);  // 品种
		builder.setReportTypeValue(reportType);		//报告类型，枚举值
		
		List<PCashService.ExtMonthReportDate> list = new LinkedList<PCashService.ExtMonthReportDate>();	//用来装结果数据的list
		PCashService.GetExtMonthReportDateResp extMonthReportDateResp = null;		//用来接收服务端结果的变量
		
		PBase.Page page = baseApi.getDefPage(); 
		PBase.Page.Builder pageBuilder = page.toBuilder() ;
		builder.setPage(pageBuilder.build()) ;
		
		do{
			// The response is null only on the first pass. Later passes advance the start by the
			// size of the previous page.
			if(extMonthReportDateResp!=null){ //如果结果不为空，则要重置page参数，否则查询的是同一页数据
				pageBuilder.setStartRow(pageBuilder.getStartRow()+extMonthReportDateResp.getPage().getPageSize());
				builder.setPage(pageBuilder.build());
			}
			
			event.setObj(builder.build());	//打包查询条件
			
			this.action(transPosiServiceDefine, "287", event);	//传递进行查询
			extMonthReportDateResp = event.getObj(PCashService.GetExtMonthReportDateResp.class); //接收返回的结果
			this.checkStatus(extMonthReportDateResp.getStatus());
			list.addAll(extMonthReportDateResp.getExtMonthReportDateList()); 	
			
			//如果PageSize==0；则发生了错误。
			if(extMonthReportDateResp.getPage().getPageSize()==0) break;  //如果发生了查询错误，则直接停止本次查询，返回当前的list
			// The check uses the start row that was just queried, so it must run before the next
			// pass advances it.
			if(extMonthReportDateResp.getPage().getTotalRow()<=(pageBuilder.getStartRow()+extMonthReportDateResp.getPage().getPageSize()-1))
				break;		
		}while(true);	//直到没有后续数据的时候，停止查询
		
		return list;
	}

	
}
