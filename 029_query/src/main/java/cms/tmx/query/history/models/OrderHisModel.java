/*
 * Base model for history order queries, offering shared helpers that resolve an order's operator
 * name and build the cancel text appended to an order's error info. query has an empty body in
 * this class. Both getWthUserName overloads follow the same rule, one for the HTTP order type and
 * one for the protobuf message.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.trade.IOrderHisQueryApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IUserService;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.utils.StringUtils;

import java.io.IOException;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class OrderHisModel<T> extends MxModel {
	@Inject
	protected IOrderHisQueryApi<T> orderHisQuery;
	
	@Inject
	protected MObjFactory of;
	
	@Inject
	protected QueryModel model;
	
	@Inject
	protected IUserService userService;
	
	public void query(HisQueryPage<T> orderPage) throws MException, IOException {
	}
	
	/**
	 * 转化历史交易委托操作员
	 * 
	 * @param pOrder
	 * @return
	 * @throws MException
	 */
	protected String getWthUserName(SingleOrder pOrder) throws MException {
		// The cached user's name is used unless it is the empty string, in which case the raw
		// operator id is shown instead.
		String wthName = userService.getCachedUser(pOrder.getWthUserId()).getName().equals("")
				? pOrder.getWthUserId()
				: userService.getCachedUser(pOrder.getWthUserId()).getName();
		return wthName;
	}
	
	protected String getWthUserName(POrderService.SingleOrder pOrder) throws MException {
		String wthName = userService.getCachedUser(pOrder.getWthUserId()).getName().equals("")
				? pOrder.getWthUserId()
				: userService.getCachedUser(pOrder.getWthUserId()).getName();
		return wthName;
	}
	
	protected String transfersErrInfo(Order en) {
		String errorInfo = en.getErrInfo(); 
		// Only status values "52" and "70" get cancel text; any other status returns the error
		// info unchanged.
		if ("52".equals(en.getOrdStatus().getValue()) 
				|| "70".equals(en.getOrdStatus().getValue())) {
			// An empty error info gets a fixed cancel label first, so the time and user follow it.
			if (StringUtils.isEmpty(errorInfo)) {
				errorInfo = errorInfo + "已撤单 ";
			}
			String s = "";
			if(!"".equals(en.getCxlUserId())) {
				s = userService.getUserName(en.getCxlUserId()).get();
			}
			// The cancel time and user name follow with a trailing semicolon, e.g. info "X", time
			// "T" and user "U" give "XT U;"; with an empty cancel user id the name part stays
			// empty.
			errorInfo = errorInfo + en.getCxlTime() + " " + s + ";";
		}
		return errorInfo;
	}
	
}
