package cms.tmx.api.data;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMarketData;
import cms.tmx.datatype.proto.PBase;

import java.util.List;

/**
 * Market data calls. Items of type FUT go to the futures feed and all others to the spot feed.
 */
public interface IMarketApi {

	/**
	 * 行情查询
	 * 
	 * @param items
	 * @param gears
	 *            档位参数
	 * @return
	 */
	PMarketData.MarketDataResponse query(List<IRefItem> items, IGears gears) throws MException;

	/**
	 * 行情订阅
	 * 
	 * @param items
	 * @return
	 * @throws MException
	 */
	PMarketData.MarketDataResponse sub(List<IRefItem> items) throws MException;

	/**
	 * 行情取消订阅
	 * 
	 * @param items
	 * @return
	 * @throws MException
	 */
	PBase.OpStatus unSub(List<IRefItem> items) throws MException;

	/**
	 * 取得行情推送主题
	 * 
	 * @return
	 */
	String getItemPushTopic();

	/**
	 * 行情心跳
	 * 
	 * @return
	 * @throws MException
	 */
	PBase.OpStatus heartbeatReq()throws MException;
	
	/**
	 * 行情Future心跳
	 * 
	 * @return
	 * @throws MException
	 */
	PBase.OpStatus heartbeatFutureReq()throws MException;

}
