/*
 * Returns an account's position in one security as JSON. The request body is parsed into a
 * WebPosition, whose extSecAccntId and code are passed to CcsPositionModel.getPosition. A found
 * CcsPosition is wrapped in a new WebPosition for res, while a null result gives success false
 * with a message. Replies and errors are logged at info level.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.topic.handler.WebTopicHandler;
import cms.tmx.query.current.models.CcsPositionModel;

import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * @function 获取账户持仓
 *
 */
@Creatable
@Singleton
public class GetPositionHandler implements WebTopicHandler {

  @Inject
  private CcsPositionModel ccsPosModel;
 
  private static final Logger logger = LogManager.getLogger(GetPositionHandler.class);

  private Gson gson = new Gson();
  private OpResult<Object> op;
  @Override
  public String handle(String topic, String json) {
    String resp = "";
    // Parsing runs before the try, so a Gson parse exception propagates to the caller instead of
    // becoming an error reply; a null body yields a null queryParam, whose use below lands in the
    // catch.
    WebPosition queryParam = gson.fromJson(json, WebPosition.class);
    try {
      op = new OpResult<>();
      CcsPosition pos = ccsPosModel.getPosition(queryParam.getExtSecAccntId(), queryParam.getCode());
      if (pos == null) {
        op.setSuccess(false);
        op.setMessage("未获取到持仓信息");
        resp = gson.toJson(op);
        logger.info(resp);
        return resp;
      }
      op.setRes(new WebPosition(pos));
      op.setSuccess(true);
      resp = gson.toJson(op);
      logger.info(resp);
      return resp;
    } catch (Exception e) {
      op.setSuccess(false);
      op.setMessage("获取持仓异常："+e.getMessage());
      resp = gson.toJson(op);
      logger.info(resp);
      return resp;
    }
  }

}
