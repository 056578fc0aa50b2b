/*
 * Queries and cancels algorithmic orders through IAlgoMiseTradeApi, turning paged MEvent replies
 * into strategy, detail and parameter objects. Each query method calls the API with a cursor
 * string and loops until a page sets no cursor. It reads rows only from replies whose ret_code is
 * "0"; any other reply just ends the loop with the rows gathered so far. queryAlgoDetail parses
 * each row's extra_fields JSON and looks up security names in reference data, and afterUpdate
 * reuses it to fill the deal figures of a single-security order. Cancels send a JSON body under
 * "PARA" with the operator's IP and MAC from IBaseApi, and the account-and-order overload also
 * posts a MISE_CANCEL event.
 */
package cms.tmx.query.current.mng;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IAlgoMiseTradeApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.basket.AdjPositonParam;
import cms.tmx.entity.trade.basket.AlgoStrategyDetails;
import cms.tmx.entity.trade.basket.BasketAlgoStrategy;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class AlgoMiseMng extends MxModel {
	private static final Logger logger = LogManager.getLogger(AlgoMiseMng.class);
	
	/**
	 * Every query and cancel request in this class goes through this API.
	 */
	@Inject
	private IAlgoMiseTradeApi api;
	@Inject
	private IBaseApi baseApi;
	@Inject
	private IRefDataMng refMng;
	@Inject
	private MObjFactory of;
	@Inject
	protected PortfolioAccountModel portfolioModel;
	/**
	 * Posts MISE_CANCEL events after a cancel by account and order id.
	 */
	@Inject
	private MEventService es;

	/**
	 * Keeps only rows whose algo_type is "BasketPosAdj", each filled through
	 * BasketAlgoStrategy.update. A failing ret_code returns the list built so far rather than
	 * throwing.
	 */
	public List<BasketAlgoStrategy> queryAlgo(String accntId, String startTime, String endTime) throws MException {
		List<BasketAlgoStrategy> list = new LinkedList<>();
		String index = "";
		do {
			MEvent e = api.queryMise(accntId, startTime, endTime, index);
			index = "";
			String retCode = e.getStr("ret_code");
			if ("0".equals(retCode)) {
				String remain = e.getStr("has_remain");
				if (e.get("DATA") != null) {
					@SuppressWarnings("unchecked")
					List<MEvent> events = (List<MEvent>) e.get("DATA");
					for (MEvent item : events) {
						if ("BasketPosAdj".equals(item.getStr("algo_type"))) {
							BasketAlgoStrategy b = new BasketAlgoStrategy();
							b.update(item);
							list.add(b);
						}
						// The cursor for the next call is the algo_order_id of the last record on
						// this page, and only while has_remain is "1". An empty page leaves index
						// empty, so the loop ends once a page brings no further rows.
						if ("1".equals(remain)) {
							index = item.getStr("algo_order_id");
						}
					}
				}
			}
		} while (!index.isEmpty());
		return list;
	}
	/**
	 * Same paging as queryAlgo, but every row of every page is returned as the raw MEvent, with no
	 * algo_type filter.
	 */
	public List<MEvent> queryAlgoMevent(String accntId, String startTime, String endTime) throws MException {
		List<MEvent> list = new LinkedList<>();
		String index = "";
		do {
			MEvent e = api.queryMise(accntId, startTime, endTime, index);
			index = "";
			String retCode = e.getStr("ret_code");
			if ("0".equals(retCode)) {
				String remain = e.getStr("has_remain");
				if (e.get("DATA") != null) {
					@SuppressWarnings("unchecked")
					List<MEvent> events = (List<MEvent>) e.get("DATA");
					for (MEvent item : events) {
						list.add(item);
						if ("1".equals(remain)) {
							index = item.getStr("algo_order_id");
						}
					}
				}
			}
		} while (!index.isEmpty());
		return list;
	}

	/**
	 * Each element of a row's "basket" array becomes one AlgoStrategyDetails, updated first from
	 * the row and then from the element. The element must be a JSON array holding the market code
	 * at index 0 and the security code at index 1. The name is set only when reference data has
	 * the item.
	 */
	public List<AlgoStrategyDetails> queryAlgoDetail(String accntId, String startTime, String endTime, String algoOrderId) throws MException {
		List<AlgoStrategyDetails> list = new LinkedList<>();
		String index = "";
		do {
			MEvent e = api.queryMiseDetails(accntId, startTime, endTime, index, algoOrderId);
			index = "";
			String retCode = e.getStr("ret_code");
			if ("0".equals(retCode)) {
				String remain = e.getStr("has_remain");
				if (e.get("DATA") != null) {
					@SuppressWarnings("unchecked")
					List<MEvent> events = (List<MEvent>) e.get("DATA");
					for (MEvent item : events) {
						if ("1".equals(remain)) {
							index = item.getStr("algo_order_id");
						}
						String extra = item.getStr("extra_fields");
						// A new Gson parser is made for each row; extra_fields must hold a JSON
						// object.
						JsonObject json = new Gson().fromJson(extra, JsonObject.class);
						// A record without a basket array adds no rows but has already moved the
						// cursor; later records on the page are still read.
						if (json.get("basket") == null) {
							continue;
						}
						JsonArray basketArr = json.get("basket").getAsJsonArray();
						for (JsonElement ele : basketArr) {
							AlgoStrategyDetails b = of.create(AlgoStrategyDetails.class);
							b.update(item);
							b.update(ele);
							b.setInvestorId(accntId);
							JsonArray arr = ele.getAsJsonArray();
							RefItem ref = getRefItem(arr);
							if (ref != null) {
								b.setSecName(ref.getName());
							}
							list.add(b);
						}
					}
				}
			}
		} while (!index.isEmpty());
		return list;
	}

	/**
	 * Maps the numeric or letter market code to an exchange code and looks up the item; for
	 * example ["1","600000"] is looked up as XSHG / 600000. Any code not in the switch passes an
	 * empty market to refMng.getItem.
	 */
	private RefItem getRefItem(JsonArray arr) {
		String marketCode = arr.get(0).getAsString();
		String market = "";
		switch (marketCode) {
		case "1":
			market = "XSHG";
			break;
		case "2":
			market = "XSHE";
			break;
		case "A":
			market = "SZSC";
			break;
		case "5":
			market = "SHSC";
			break;
		}
		return refMng.getItem(market, arr.get(1).getAsString());
	}

	/**
	 * Cancel by strategy object: branch_code is always empty and gateway_id always "0". Unlike the
	 * overload below, no event is posted.
	 */
	public void miseCancelOrder(BasketAlgoStrategy bsk) throws MException {
		JsonObject para = new JsonObject();
		para.add("biz_acct", new JsonPrimitive(bsk.getBizAcct()));
		para.add("branch_code", new JsonPrimitive(""));
		para.add("client_ip", new JsonPrimitive(baseApi.getOpUser().getIp()));
		para.add("mac_addr", new JsonPrimitive(baseApi.getOpUser().getMac()));
		para.add("algo_order_id", new JsonPrimitive(bsk.getId()));
		para.add("gateway_id", new JsonPrimitive("0"));
		
		JsonObject obj = new JsonObject();
		obj.add("PARA", para);
		api.miseCancelOrder(obj);
	}
	
	public void miseCancelOrder(String accnt, String orderId) throws MException {
		JsonObject para = new JsonObject();
		para.add("biz_acct", new JsonPrimitive(accnt));
		para.add("branch_code", new JsonPrimitive(""));
		para.add("client_ip", new JsonPrimitive(baseApi.getOpUser().getIp()));
		para.add("mac_addr", new JsonPrimitive(baseApi.getOpUser().getMac()));
		para.add("algo_order_id", new JsonPrimitive(orderId));
		para.add("gateway_id", new JsonPrimitive("0"));

		JsonObject obj = new JsonObject();
		obj.add("PARA", para);
		api.miseCancelOrder(obj);
		
		// The account is replaced only after the cancel request has been sent, so the request uses
		// the given account and the event uses the invest id.
		if (accnt.contains("SF"))
			accnt = portfolioModel.getFundAccount(accnt, "CCS").getInvestId();
		
		// If posting the event throws, a second MISE_CANCEL event carrying the exception is posted
		// and the exception is rethrown. An MException from the cancel call itself comes before
		// this block, so no event is posted in that case.
		try {
			String orderid = orderId;
			MEvent event = new MEvent();
			event.put("inst_id", accnt);
			event.put("order_id", orderid);
			es.postEvent(MxTopic.MISE_CANCEL, event);
			
		} catch (Exception e) {
			MEvent event = new MEvent();
			event.setObj(e);
			es.postEvent(MxTopic.MISE_CANCEL, event);
			throw e;
		}
	}


	/**
	 * Every row of every page is merged into one AdjPositonParam through update, in reply order.
	 * If no rows come back, the new, unfilled object is returned.
	 */
	public AdjPositonParam queryMiseParam(String accntId, String startTime, String endTime, String algoOrderId) throws MException {
		AdjPositonParam param = new AdjPositonParam();
		String index = "";
		do {
			MEvent e = api.queryMiseDetails(accntId, startTime, endTime, index, algoOrderId);
			index = "";
			String retCode = e.getStr("ret_code");
			if ("0".equals(retCode)) {
				String remain = e.getStr("has_remain");
				if (e.get("DATA") != null) {
					@SuppressWarnings("unchecked")
					List<MEvent> events = (List<MEvent>) e.get("DATA");
					for (MEvent item : events) {
						param.update(item);
						if ("1".equals(remain)) {
							index = item.getStr("algo_order_id");
						}
					}
				}
			}
		} while (!index.isEmpty());
		return param;
	}
	
	/**
	 * Same merge as queryMiseParam, but the AlgoParam is built by the object factory.
	 */
	public AlgoParam queryMiseParamBasket(String accntId, String startTime, String endTime, String algoOrderId) throws MException {
		AlgoParam param = of.create(AlgoParam.class);
		String index = "";
		do {
			MEvent e = api.queryMiseDetails(accntId, startTime, endTime, index, algoOrderId);
			index = "";
			String retCode = e.getStr("ret_code");
			if ("0".equals(retCode)) {
				String remain = e.getStr("has_remain");
				if (e.get("DATA") != null) {
					@SuppressWarnings("unchecked")
					List<MEvent> events = (List<MEvent>) e.get("DATA");
					for (MEvent item : events) {
						param.update(item);
						if ("1".equals(remain)) {
							index = item.getStr("algo_order_id");
						}
					}
				}
			}
		} while (!index.isEmpty());
		return param;
	}
	

	/**
	 * True only when type matches one of the sixteen listed codes.
	 */
	public static boolean isMise(String type){
		if(StringUtils.belongto(type,  
				new String[] { "14", "15", "16", "17", "150", "160",
						"19", "20", "190", "200",
						"21", "22", "210", "220",
						"23", "230"})) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only single-security orders are filled. The detail query uses the order date as both start
	 * and end and the base id as the algo order id. Fields change only when exactly one detail row
	 * comes back, and an MException is logged and swallowed.
	 */
	public void afterUpdate(AlgoBaseOrder baseOrder) {
		if (baseOrder.isMiseSingleSecuirty()) {
			try {
				List<AlgoStrategyDetails> listTemp = this.queryAlgoDetail(baseOrder.getSubAcct(), 
						baseOrder.getOrderDate(), baseOrder.getOrderDate(), baseOrder.getBaseId());
				if (listTemp.size() == 1) {
					AlgoStrategyDetails details = listTemp.get(0);
					baseOrder.setDealCount((int) details.getDeal());
					baseOrder.setAvgPrice(StringUtils.toThousands(details.getAvgPrice(), 4));
					baseOrder.setDealAmount(details.getDeal() * details.getAvgPrice());
					double exe = details.getDeal() / baseOrder.getCount() * 100;
					// The execution ratio is rounded half-up to two places, so 33.3333 becomes
					// 33.33.
					baseOrder.setExe(new BigDecimal(exe).setScale(2, RoundingMode.HALF_UP).doubleValue());
				}
			} catch (MException e) {
				logger.error(e);
			}
		}
	}
}
