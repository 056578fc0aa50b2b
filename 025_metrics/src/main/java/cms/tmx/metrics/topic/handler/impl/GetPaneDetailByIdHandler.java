/*
 * Looks up one custom pane template and returns it wrapped in a JSON OpResult. Each call creates a
 * new CustomPaneModel and keeps it in dataBase. The raw request body is passed unparsed to
 * queryById as the id, and the string it returns becomes res.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.core.MObjFactory;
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
public class GetPaneDetailByIdHandler implements WebTopicHandler{
  
  @Inject
  private MObjFactory of;
  private CustomPaneModel dataBase;
  
  private static final Logger logger = LogManager.getLogger(GetAllCustomPaneHandler.class);
  private Gson gson = new Gson();
  private OpResult<Object> op;
  
  @Override
  public String handle(String topic, String json) {
    try{
      op = new OpResult<>();
      dataBase = of.create(CustomPaneModel.class);
      logger.info(String.format("received topic: %s and param is: %s", topic, json));
      String data = dataBase.queryById(json);
      // An empty string counts as not found: success is false, but res still holds the empty
      // string and message stays blank, so callers must check success rather than message.
      if(data.isEmpty()){
        op.setSuccess(false);
      } else{
        op.setSuccess(true);
      }
      op.setMessage("");
      op.setRes(data);
      logger.info(gson.toJson(op));
      return gson.toJson(op);
    }catch(Exception e){
      op.setSuccess(false);
      op.setMessage("查询单个模板异常："+e.getMessage());
      logger.info(gson.toJson(op));
      return gson.toJson(op);
    }
  }
  
}
