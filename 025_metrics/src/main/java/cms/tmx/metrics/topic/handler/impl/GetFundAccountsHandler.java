/*
 * Lists fund accounts together with their securities accounts as JSON. getAccnt turns each entry
 * of CcsAccountMap.getAccountMap into a WebFundtAccnt holding the fund account and its list, and
 * handle places that list in a successful OpResult. Only MException becomes a failed result, and
 * other exceptions propagate out of handle.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.topic.handler.WebTopicHandler;
import cms.tmx.query.current.models.CcsAccountMap;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class GetFundAccountsHandler implements WebTopicHandler{
	@Inject private CcsAccountMap accountMap;
	
	private static final Logger logger = LogManager.getLogger(GetFundAccountsHandler.class);
	private Gson gson = new Gson();
	private OpResult<Object> op;
	
	@Override
	public String handle(String topic, String json) {
		try {
			op = new OpResult<Object>();
			List<WebFundtAccnt> list = getAccnt();
			op.setRes(list);
			op.setSuccess(true);
			op.setMessage("");
			String resp = gson.toJson(op);
			logger.info(resp);
			return resp;
		} catch (MException e) {
			op.setSuccess(false);
			op.setMessage(new StringBuilder().append("查询账号异常：").append(e.getMessage()).toString());
			String resp = gson.toJson(op);
			logger.info(resp);
			return resp;
		}
	}

	/**
	 * Builds one element per map entry, in the map's iteration order. An empty map gives an empty
	 * list, which is still reported as success.
	 */
	private List<WebFundtAccnt> getAccnt() throws MException{
		List<WebFundtAccnt> list = new LinkedList<>();
		Map<CcsFundAccount, List<SecAccount>> map = accountMap.getAccountMap();
		for (Map.Entry<CcsFundAccount, List<SecAccount>> entry : map.entrySet()) {
			CcsFundAccount fund = entry.getKey();
			List<SecAccount> listSec = entry.getValue();
			WebFundtAccnt webAccnt = new WebFundtAccnt(fund, listSec);
			list.add(webAccnt);
		}
		return list;
	}
	
}
