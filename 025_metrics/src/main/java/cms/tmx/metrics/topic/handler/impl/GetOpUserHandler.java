/*
 * Answers a web request for the operator's identity with a JSON OpResult. handle first looks for a
 * WebOpUser cached in the core event under "op_user". Only when none is cached does buildWebOpUser
 * assemble one from the API's user and post ids, session values in the core event, local machine
 * details from CommUtils and the client version, then cache it for later calls. Without a
 * SESSION_ID in the core event nothing is built and the reply reports failure. Every outcome,
 * including an exception, is logged at info level and returned as serialized JSON.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.entity.web.algo.WebOpUser;
import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.topic.handler.WebTopicHandler;
import cms.tmx.utils.CommUtils;

import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * @function 获取操作者信息
 *
 */
@Creatable
@Singleton
public class GetOpUserHandler implements WebTopicHandler {

  @Inject
  @Named(MxDict.CORE_EVENT)
  private MEvent eCore;

  @Inject
  private IBaseApi iBaseApi;
  
  @Inject
  private MConfService cs;
  
  private static final Logger logger = LogManager.getLogger(GetOpUserHandler.class);

  private Gson gson = new Gson();
  private OpResult<Object> op;
  @Override
  public String handle(String topic, String json) {
    String resp = "";
    try {
      op = new OpResult<>();
      WebOpUser opUser = eCore.get(WebOpUser.class, "op_user");
      if (opUser == null) {
        opUser = buildWebOpUser();
      }
      // Reached when neither the cache nor buildWebOpUser yields a user, which happens when the
      // core event has no SESSION_ID; the reply has success false and a message but no res.
      if (opUser == null) {
        op.setSuccess(false);
        op.setMessage("未获取到操作者信息");
        resp = gson.toJson(op);
        logger.info(resp);
        return resp;
      }
      op.setRes(opUser);
      op.setSuccess(true);
      resp = gson.toJson(op);
      logger.info(resp);
      return resp;
    } catch (Exception e) {
      op.setSuccess(false);
      op.setMessage("获取操作者信息异常："+e.getMessage());
      resp = gson.toJson(op);
      logger.info(resp);
      return resp;
    }
  }

  private WebOpUser buildWebOpUser(){
    // SESSION_ID works as the login marker: without it null is returned and nothing is cached, so
    // a call made after it appears will build and cache the user.
    if(eCore.get("SESSION_ID")!=null){
      WebOpUser webOpUser =new WebOpUser();
      webOpUser.setUserId(iBaseApi.getUserId());
      webOpUser.setPostId(iBaseApi.getPostId());
      webOpUser.setUuid(eCore.getStr("uuid"));
      webOpUser.setSessionId((byte[])eCore.get("SESSION_ID"));
      // An ip stored in the core event takes precedence, and the local machine address is used
      // only when none is stored; localIp below always records the local address.
      webOpUser.setIp(eCore.get("ip")==null?CommUtils.getIP():(String)eCore.get("ip"));
      webOpUser.setMac(CommUtils.getMAC());
      webOpUser.setSn(CommUtils.getSerialNumber());
      webOpUser.setLocalIp(CommUtils.getIP());
      webOpUser.setCpu(CommUtils.getCPUSerial());
      webOpUser.setSno("");
      // The int from the core event is turned into text, so port is sent as a string, for example
      // 8080 becomes "8080".
      webOpUser.setPort(String.valueOf(eCore.getInt("port")));
      webOpUser.setPcn(CommUtils.getPCName());
      webOpUser.setPi(CommUtils.getPI());
      webOpUser.setVol(CommUtils.getVolNew());
      webOpUser.setOsv(CommUtils.getOSV());
      webOpUser.setTerminalType("PC");
      webOpUser.setTerminalName("T-master");
      webOpUser.setTerminalVersion("V"+cs.getProps("client.properties").getDesValue("client_version"));
      // The root logger's level name, such as "INFO", is mapped through BsDict.LogMap; a name
      // missing from the map leaves logLevel at WebOpUser's own default.
      Integer level =BsDict.LogMap.get(LogManager.getRootLogger().getLevel().toString());
      if(level!=null) {
        webOpUser.setLogLevel(level);
      }
      // Once cached, handle's lookup of "op_user" succeeds on later calls, so the machine details
      // are gathered only when nothing is cached.
      eCore.put("op_user", webOpUser);
      return webOpUser;
    }
    return null;
  }

}
