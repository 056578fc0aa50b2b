/*
 * Handles a request to delete one custom pane, using the whole JSON argument as the pane id. It
 * deletes the id through a CustomPaneModel, sends DEL_CUSTOM_PANE carrying that id, and returns an
 * OpResult as JSON.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxTopic;
import cms.tmx.jxb.OpResult;
import cms.tmx.manage.models.CustomPaneModel;
import cms.tmx.metrics.topic.handler.WebTopicHandler;

import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class DelCustomPaneHandler implements WebTopicHandler {
    @Inject
    private MObjFactory of;

    @Inject
    private MEventService es;

    private CustomPaneModel dataBase;
    private static final Logger logger = LogManager.getLogger(DelCustomPaneHandler.class);

    private Gson gson = new Gson();

    private OpResult<Object> op;

    @Override
    public String handle(String topic, String json) {
        try {
            // op is replaced first, so the catch block always has a result object to fill.
            this.op = new OpResult<>();
            // A new model is created on every call rather than kept between calls.
            this.dataBase = of.create(CustomPaneModel.class);
            logger.info(String.format("received topic: %s and param is: %s", topic, json));
            this.dataBase.delete(json);
            MEvent e = new MEvent();
            e.put("id", json);
            // The event goes out only after the delete has returned without throwing.
            this.es.sendEvent(MxTopic.DEL_CUSTOM_PANE, e);
            this.op.setSuccess(true);
            this.op.setMessage("");
            logger.info(this.gson.toJson(this.op));
            return this.gson.toJson(this.op);
        } catch (Exception e) {
            this.op.setSuccess(false);
            this.op.setMessage("刪除单个模板异常：" + e.getMessage());
            logger.info(this.gson.toJson(this.op));
            return this.gson.toJson(this.op);
        }
    }
}
