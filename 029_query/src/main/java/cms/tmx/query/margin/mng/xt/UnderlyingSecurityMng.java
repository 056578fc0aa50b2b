/*
 * Fetches every margin-trading underlying security for the given accounts by paging through the
 * underlying service API. The first request reads the total row count, and the remaining pages are
 * then fetched in order. Each item then gets its extra fields filled, and duplicates are removed
 * before the list is returned.
 */
package cms.tmx.query.margin.mng.xt;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.marginxt.XtGetUnderlyingSecuritysReq;
import cms.tmx.http.query.marginxt.XtGetUnderlyingSecuritysResp;
import cms.tmx.http.query.marginxt.XtUnderlyingSecurity;
import cms.tmx.http.query.marginxt.api.XtUnderlyingServiceApi;
import cms.tmx.javafx.MxModel;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 融资融券标的
 */
@Creatable
public class UnderlyingSecurityMng extends MxModel {

	@Inject
	private XtUnderlyingServiceApi underlyingApi;
	@Inject
	private HttpBaseApi baseApi;

	/**
	 * 融资融券标的证券查询
	 * 
	 * @param accntId
	 * @return
	 * @throws MException
	 */
	public List<XtUnderlyingSecurity> queryList(List<String> accntId) throws MException {
		List<XtUnderlyingSecurity> list = new LinkedList<>();
		XtGetUnderlyingSecuritysReq req = new XtGetUnderlyingSecuritysReq();
		Page httpDefPage = baseApi.getHttpDefPage();
		// The page size is forced to 10000 so that most result sets come back in a single request;
		// the same size is used for every later page.
		httpDefPage.setPageSize(10000);
		req.setAccntId(accntId);
		req.setPageSize(httpDefPage.getPageSize());
		req.setPageNum(1);
		XtGetUnderlyingSecuritysResp resp = underlyingApi.getXtUnderlyingList(req);
		list.clear();
		Page pageResp = resp.getPage();
		list.addAll(resp.getUnderlyings());
		int queryTimes = 0;
		int total = 0;
		if (pageResp != null) {
			// Page count is ceil(totalRow / pageSize), e.g. 25000 rows gives 3 pages; with no page
			// info both stay 0 and only the first response is used.
			queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
			total = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
		}
		// The pre-decrement skips page 1, which is already fetched: with 3 pages the loop requests
		// pageNum 3-2+1=2, then 3, and stops when queryTimes reaches 0.
		while (--queryTimes > 0) {
			req.setPageSize(httpDefPage.getPageSize());
			req.setPageNum((total - queryTimes + 1));
			XtGetUnderlyingSecuritysResp res = underlyingApi.getXtUnderlyingList(req);
			list.addAll(res.getUnderlyings());
		}
		if (!list.isEmpty()) {
			list.forEach(item -> item.setExtraFields());
		}
		// distinct relies on XtUnderlyingSecurity's equals/hashCode to drop records returned more
		// than once across pages.
		list = list.stream().distinct().collect(Collectors.toList());
		return list;
	}
}
