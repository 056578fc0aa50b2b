/*
 * Opens a workbench tab for a URL sent by the web page. The body is parsed into a WebUrl whose
 * type picks one of three part ids: "credit", "creditServer", or, for any other type, the custom
 * pane. If that part exists, a navigation event carrying the tab name and id is sent. An
 * unrendered part is navigated to directly, while a rendered one is opened again through the
 * multi-open topic with the url attached, and any new MPart handed back in the event replaces the
 * found one. For the two credit types the handler then passes the url to the part's browser
 * object.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.jxb.OpResult;
import cms.tmx.jxb.WebBrowserPart;
import cms.tmx.metrics.topic.handler.WebTopicHandler;
import cms.tmx.metrics.views.CreditWebBrowserPart;

import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * @function 打开tab
 *
 */
@Creatable
@Singleton
public class OpenTabHandler implements WebTopicHandler {

  private static final Logger logger = LogManager.getLogger(OpenTabHandler.class);

  private Gson gson = new Gson();
  private OpResult<Object> op;

  @Inject
  private EPartService ps;

  @Inject
  protected MEventService es;

  @Override
  public String handle(String topic, String json) {
    String resp = "";
    // Parsed before the try, so a Gson parse error leaves handle as an exception rather than an
    // error reply.
    WebUrl webUrl = gson.fromJson(json, WebUrl.class);
    try {
      op = new OpResult<>();
      String id = "";
      if ("credit".equals(webUrl.getType())) {
        id = "cms.tmx.metrics.part.CreditNewTabPane";
      } else if ("creditServer".equals(webUrl.getType())) {
        id = "cms.tmx.metrics.part.CreditNewServerTabPane";
      } else {
        id = "cms.tmx.metrics.part.CustomPane";
      }
      MPart findPart = ps.findPart(id);
      if (findPart == null) {
        // setResult sets message and success in one call; no event is sent when the part id is
        // unknown.
        op.setResult("未找到对应面板", false);
        resp = gson.toJson(op);
        logger.info(resp);
        return resp;
      }
      MEvent event = new MEvent();
      // Concatenating with "" turns a null tab name into the text "null" instead of passing null.
      event.putStr(MxDict.PART_NAME, webUrl.getTabName() + "");
      event.putStr("id", id);
      // The topic depends on rendering state: only the multi-open path puts the url into the event
      // and can return a different part.
      if (!findPart.isToBeRendered()) {
        es.sendEvent(MxTopic.UI_NAVIGATE, event);
      } else {
        event.put("url", webUrl.getUrl());
        es.sendEvent(MxTopic.UI_NAVIGATE_MULTI_OPEN, event);
        // NEW_PART is read from the same MEvent after sendEvent returns, so the swap happens only
        // if the receiver stored it there before returning.
        if (event.get(MPart.class, MxDict.NEW_PART) != null) {
          // 重新赋值，多tab返回的是新值
          findPart = event.get(MPart.class, MxDict.NEW_PART);
        }
      }
      if ("credit".equals(webUrl.getType())) {
        // The fixed 500 ms pause is taken on every credit request before the part's object is
        // read; if the object is still not a WebBrowserPart, the url is not applied and success is
        // still reported.
        Thread.sleep(500);
        Object object = findPart.getObject();
        if (object instanceof WebBrowserPart) {
          WebBrowserPart part = WebBrowserPart.class.cast(object);
          part.setUrl(webUrl.getUrl());
          part.setType(WebBrowserPart.BrowserType.CREDIT);
          part.setCenter();
          part.changeHash();
        }
      } else if ("creditServer".equals(webUrl.getType())) {
        // creditServer pauses only while the object is still null, so a part whose object already
        // exists is updated at once.
        if (findPart.getObject() == null) {
          Thread.sleep(500);
        }
        Object object = findPart.getObject();
        if (object instanceof CreditWebBrowserPart) {
          CreditWebBrowserPart part = CreditWebBrowserPart.class.cast(object);
          part.setPath(webUrl.getUrl());
          part.initWebBrowser();
        }
      }
      op.setSuccess(true);
      resp = gson.toJson(op);
      logger.info(resp);
      return resp;
    } catch (Exception e) {
      op.setSuccess(false);
      op.setMessage("获取持仓异常：" + e.getMessage());
      resp = gson.toJson(op);
      logger.info(resp);
      return resp;
    }
  }

}
