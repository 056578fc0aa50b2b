/*
 * Returns the user's personal algorithms as JSON. Each MxNode from AlgoFuncControl.getPersonalAlgo
 * is wrapped in a WebAlgo, in the same order, and the list is placed in a successful OpResult. Any
 * exception yields a failed result carrying its message.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.javafx.MxNode;
import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.topic.handler.WebTopicHandler;
import cms.tmx.query.current.models.portfolio.AlgoFuncControl;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class GetAlgoStrategiesHandler implements WebTopicHandler{
	@Inject
	private AlgoFuncControl algoFunc;
	private static final Logger logger = LogManager.getLogger(GetFundAccountsHandler.class);
	private Gson gson = new Gson();
	private OpResult<Object> op;
	
	@Override
	public String handle(String topic, String json) {
		try {
			op = new OpResult<Object>();
			List<WebAlgo> list = new LinkedList<>();
			List<MxNode> listAlgo = algoFunc.getPersonalAlgo();
			// An empty node list still gives success, with an empty list.
			listAlgo.forEach(algo -> {
				WebAlgo webAlgo = new WebAlgo(algo);
				list.add(webAlgo);
			});
			op.setRes(list);
			op.setSuccess(true);
			op.setMessage("");
			String resp = gson.toJson(op);
			logger.info(resp);
			return resp;
		} catch (Exception e) {
			op.setSuccess(false);
			op.setMessage(new StringBuilder().append("查询个性算法权限异常：").append(e.getMessage()).toString());
			String resp = gson.toJson(op);
			logger.info(resp);
			return resp;
		}
	}

}
