/*
 * Lets the web page write into this application's log. The body is parsed as a WebLog, and its
 * message is logged through this class's logger at the level its number selects: 1 debug, 2 info,
 * 3 warn, 4 error. Any other number writes nothing yet still returns success.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.models.WebLog;
import cms.tmx.metrics.topic.handler.WebTopicHandler;

import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * @function 算法网页记录日志
 *
 */
@Creatable
@Singleton
public class LogHandler implements WebTopicHandler {

  @Inject
  @Named(MxDict.CORE_EVENT)
  private MEvent eCore;

  private static final Logger logger = LogManager.getLogger(LogHandler.class);

  private Gson gson = new Gson();
  private OpResult<Object> op;
  @Override
  public String handle(String topic, String json) {
    String resp = "";
    try {
      op = new OpResult<>();   
      WebLog log =gson.fromJson(json, WebLog.class);
      switch(log.getLevel()) {
      case 1: logger.debug(log.getMessage());break;
      case 2: logger.info(log.getMessage());break;
      case 3: logger.warn(log.getMessage());break;
      case 4: logger.error(log.getMessage());break;
      default : break;
      }
      op.setSuccess(true);
      resp = gson.toJson(op);
      // The reply is logged at info on every call, whatever level the page's message used,
      // including when that message was suppressed at debug.
      logger.info(resp);
      return resp;
    } catch (Exception e) {
      // A parse failure, or a null WebLog from an empty body, ends here with success false and the
      // exception text.
      op.setSuccess(false);
      op.setMessage("记录日志信息失败："+e.getMessage());
      resp = gson.toJson(op);
      logger.info(resp);
      return resp;
    }
  }

}
