/*
 * Stores a custom pane template sent as JSON through CustomPaneModel, then sends ADD_CUSTOM_PANE
 * so the UI adds the pane. The reply is an OpResult that reports success or the exception message.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.jxb.OpResult;
import cms.tmx.manage.models.CustomPaneModel;
import cms.tmx.metrics.topic.handler.WebTopicHandler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SaveCustomPaneHandler implements WebTopicHandler {
	@Inject
	private MEventService es;
	@Inject
	private MObjFactory of;
	private CustomPaneModel dataBase;
	
	private static final Logger logger = LogManager.getLogger(SaveCustomPaneHandler.class);
	private Gson gson = new Gson();
	private OpResult<Object> op ;
	@Override
	public String handle(String topic, String json) {
		try {
			// Created first, so the catch block always has a fresh result to fill.
			op = new OpResult<Object>();
			this.dataBase = this.of.create(CustomPaneModel.class);
			logger.info(String.format("received topic: %s and param is: %s", topic,json));
			// Expects an object whose "menu" member is an object with string "id" and "name"; a
			// missing member leads to a NullPointerException and the catch reports failure.
			JsonObject obj = new JsonParser().parse(json).getAsJsonObject();
			// toString keeps the menu as JSON text, so the menu and the whole request are stored
			// as JSON strings.
			String menu = obj.get("menu").toString();
			String id = obj.get("menu").getAsJsonObject().get("id").getAsString();
			String name = obj.get("menu").getAsJsonObject().get("name").getAsString();
			this.dataBase.add(id, menu, obj.toString());
			MEvent event = new MEvent();
			event.put("id",id);
			event.put(MxDict.PART_NAME, name);
			// Sent only after add returns, so the UI hears of the pane once it is stored.
			this.es.sendEvent(MxTopic.ADD_CUSTOM_PANE, event);
			op.setSuccess(true);
			op.setMessage("");
			return this.gson.toJson(op);
		} catch (Exception e) {
			op.setSuccess(false);
			op.setMessage("保存模板异常："+e.getMessage());
			logger.error(e, e);
			return this.gson.toJson(op);
		}
	}

}
