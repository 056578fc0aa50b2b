/*
 * Relays a preference change from the web page as an event on MxTopic.XBOND_PREFER_CHANGE. The raw
 * json string is placed unchanged into a new MEvent and posted. The reply reports only success and
 * carries no result.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;
import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.topic.handler.WebTopicHandler;

import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * @function 将算法网页的偏好变更转发为 xbond.prefer.change 事件
 *
 */
@Creatable
@Singleton
public class GetPreferRefdataHandler implements WebTopicHandler {
  
  private static final Logger logger = LogManager.getLogger(GetPreferRefdataHandler.class);

  private Gson gson = new Gson();
  private OpResult<Object> op;
  
  @Inject
  private MEventService es;

  @Override
  public String handle(String topic, String json) {
    String resp = "";
    try {
      MEvent event = new MEvent();
      event.setObj(json);
      // Success is reported as soon as posting returns; nothing from any receiver of the event is
      // read back.
      es.postEvent(MxTopic.XBOND_PREFER_CHANGE, event);
      op = new OpResult<>();
      op.setSuccess(true);
      resp = gson.toJson(op);
      // Only the topic and body are logged, joined without a separator, not the reply.
      logger.info(topic + json);
      return resp;
    } catch (Exception e) {
      // The message names the class only and leaves out the exception text.
      op.setSuccess(false);
      op.setMessage("GetPreferRefdataHandler异常：");
      resp = gson.toJson(op);
      logger.info(topic + json);
      return resp;
    }
  }


}
