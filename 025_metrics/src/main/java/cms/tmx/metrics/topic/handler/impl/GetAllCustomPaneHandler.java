/*
 * Returns every stored custom pane template as JSON. Each call creates a CustomPaneModel through
 * MObjFactory, copies the result of queryAll into a list and sets it as the result. The success
 * flag reflects whether anything was found.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.core.MObjFactory;
import cms.tmx.jxb.OpResult;
import cms.tmx.manage.models.CustomPaneModel;
import cms.tmx.metrics.topic.handler.WebTopicHandler;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class GetAllCustomPaneHandler implements WebTopicHandler {
	
	
	@Inject private MObjFactory of;
	private CustomPaneModel dataBase;
	private static final Logger logger = LogManager.getLogger(GetAllCustomPaneHandler.class);
	private Gson gson = new Gson();
	private OpResult<Object> op;
	
	@Override
	public String handle(String topic, String json) {
		try {
			op = new OpResult<Object>();
			// The model is created through the factory on every call rather than injected once.
			dataBase = of.create(CustomPaneModel.class);
			logger.info(String.format("received topic: %s and param is: %s", topic, json));
			Collection<Object> all = dataBase.queryAll();
			// An empty collection is reported as success false but still returns an empty list, so
			// a false flag here does not always mean an error.
			if(all.isEmpty()) {
				op.setSuccess(false);
			} else {
				op.setSuccess(true);
			}
			op.setMessage("");
			List<Object> listResult = new LinkedList<>();
			listResult.addAll(all);
			op.setRes(listResult);
			logger.info(gson.toJson(op));
			return gson.toJson(op);
		} catch (Exception e) {
			op.setSuccess(false);
			op.setMessage(new StringBuilder().append("查询全部模板异常：").append(e.getMessage()).toString());
			logger.info(gson.toJson(op));
			return gson.toJson(op);
		}
	}
}
