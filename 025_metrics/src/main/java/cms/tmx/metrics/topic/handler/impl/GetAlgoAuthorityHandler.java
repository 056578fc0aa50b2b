/*
 * Answers an algorithm authority query with a fixed table, ignoring both topic and JSON. init
 * fills the map once after injection with two strategy keys, each listing the action names that
 * may be offered. handle wraps that map in a successful OpResult and returns its JSON.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.topic.handler.WebTopicHandler;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class GetAlgoAuthorityHandler implements WebTopicHandler {
	private static final Logger logger = LogManager.getLogger(GetFundAccountsHandler.class);
	private Gson gson = new Gson();
	private OpResult<Object> op;
	private Map<String, List<String>> map = new HashMap<>();
	
	/**
	 * StarMarketTrade allows six actions, while GridTrading allows only showDetail and
	 * cancelOrder.
	 */
	@PostConstruct
	private void init() {
		LinkedList<String> StarMarketTrade = new LinkedList<>();
		StarMarketTrade.add("showDetail");
		StarMarketTrade.add("cancelOrder");
		StarMarketTrade.add("pauseOrder");
		StarMarketTrade.add("activateOrder");
		StarMarketTrade.add("editOrder");
		StarMarketTrade.add("cancelEntrust");
		
		LinkedList<String> GridTrading = new LinkedList<>();
		GridTrading.add("showDetail");
		GridTrading.add("cancelOrder");
		
		map.put("StarMarketTrade", StarMarketTrade);
		map.put("GridTrading", GridTrading);
	}
	
	@Override
	public String handle(String topic, String json) {
		try {
			// A fresh OpResult is built on each call. The map is shared across calls and is not
			// changed here.
			op = new OpResult<Object>();
			op.setRes(map);
			op.setSuccess(true);
			op.setMessage("");
			String resp = gson.toJson(op);
			logger.info(resp);
			return resp;
		} catch (Exception e) {
			op.setSuccess(false);
			op.setMessage(new StringBuilder().append("查询算法权限异常：").append(e.getMessage()).toString());
			String resp = gson.toJson(op);
			logger.info(resp);
			return resp;
		}
	}

}
