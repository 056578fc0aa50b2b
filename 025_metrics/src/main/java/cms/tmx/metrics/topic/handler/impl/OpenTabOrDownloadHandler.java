/*
 * Fetches the URL given in the request JSON and uses the response's Content-Type to pick a branch.
 * The download branch saves the body to a file and shows a dialog on the JavaFX thread, waiting
 * for it through a FutureTask. The tab branch opens or reuses a browser part through EPartService
 * and MEventService and points it at the URL. Both branches report through the shared op field,
 * serialized with Gson.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.topic.handler.WebTopicHandler;
import cms.tmx.metrics.views.CreditWebBrowserPart;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.core.HttpClientService;

import com.google.gson.Gson;

import java.io.File;
import java.net.URLDecoder;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

@Creatable
@Singleton
public class OpenTabOrDownloadHandler implements WebTopicHandler {
  private static final Logger logger = LogManager.getLogger(OpenTabHandler.class);
  private Gson gson = new Gson();
  /**
   * Recreated at the start of each handle call; the download task, the tab branch and the outer
   * catch all fill this one instance.
   */
  private OpResult<Object> op;
  @Inject
  private EPartService ps;
  @Inject
  protected MEventService es;
  @Inject
  protected DialogFactory df;
  @Inject
  protected MObjFactory of;
  @Inject
  private HttpClientService httpClient;

  @Override
  public String handle(String topic, String json) {
    // Parsed before the try block, so malformed JSON is thrown to the caller instead of becoming a
    // failed OpResult.
    WebUrl webUrl = gson.fromJson(json, WebUrl.class);
    try {

      // 1.根据返回的Content-Type判断是下载还是打开PART
      // 2.下载
      // 3.打开part
      op = new OpResult<Object>();
      String id = "cms.tmx.metrics.part.CreditNewServerTabPane";
      Response response = this.httpClient.download(webUrl.getUrl());
      String contentType = response.headers().get("Content-Type");
      // Any type that does not mention text/html counts as a file; the body is read into memory
      // here, before the work moves to the JavaFX thread.
      if (!contentType.contains("text/html")) {
        byte[] bytes = response.body().bytes();
        FutureTask<String> downLoad = new FutureTask<>(() -> {
          try {
            String name = webUrl.getFileName();
            // The name comes from the request's fileName first, then from the Content-Disposition
            // filename, then from the last URL path segment.
            if (StringUtils.isEmpty(name)) {
              String header = response.header("Content-Disposition");
              if (header != null && header.contains(";")) {
                String[] split = header.split(";");
                for (String piece : split) {
                  // Takes the first part that mentions filename, e.g. "attachment;
                  // filename=a%20b.xlsx" yields "a b.xlsx"; surrounding quotes are removed.
                  if (piece.contains("filename") || piece.contains("fileName")) {
                    String decode =
                        URLDecoder.decode(piece.substring(piece.indexOf("=") + 1).trim().replace("\"", ""), "UTF-8");
                    name = decode;
                    break;
                  }
                }
              }
            }
            // 实在没法找到,尝试从url截取
            String url1 = webUrl.getUrl();
            // For example ".../files/report.xlsx" gives "report.xlsx"; a URL ending in "/" or
            // containing no "/" leaves name as it is.
            if (StringUtils.isEmpty(name) && url1.lastIndexOf("/") >= 0
                && url1.lastIndexOf("/") != url1.length() - 1) {
              name = url1.substring(url1.lastIndexOf("/") + 1);
            }
            // Keeps only the text after the last slash or backslash, whichever source the name
            // came from.
            name = baseName(name);
            // 此处保存下载内容
            if (bytes != null) {

              File saveFile = ExcelUtils.saveFile(bytes, name);
              if (saveFile != null) {
                DownloadHandlerDialog obj = of.create(DownloadHandlerDialog.class);
                MxDialog dialog = df.create(obj, "文件");
                // The dialog's own OK and Cancel buttons are hidden and passed to the
                // DownloadHandlerDialog content, which also receives the saved file.
                dialog.getButton(ButtonType.OK).setVisible(false);
                dialog.getButton(ButtonType.CANCEL).setVisible(false);
                obj.setOk(dialog.getButton(ButtonType.OK));
                obj.setCancel(dialog.getButton(ButtonType.CANCEL));
                obj.setFile(saveFile);
                ButtonType bt = dialog.launch();
                bt.equals(ButtonType.OK);
              }
            } else {
              op.setSuccess(false);
            }
            return gson.toJson(op);
          } catch (MException e1) {
            // Only code 999994 is recorded as a failure; an MException with any other code makes
            // the task return an empty string instead of JSON.
            if (e1.getCode() != 999994) {
              return "";
            }
            op.setSuccess(false);
            op.setMessage("下载异常：" + e1.getMessage());
            logger.error("下载异常：", e1);
          } catch (Exception e1) {
            op.setSuccess(false);
            op.setMessage("下载异常：" + e1.getMessage());
            logger.error("下载异常：", e1);
          }
          return gson.toJson(op);
        });
        // runLater queues the task on the JavaFX application thread and get() waits for it, so
        // handle returns only after the dialog has closed.
        Platform.runLater(downLoad);
        return downLoad.get();
      } else {
        MPart findPart = this.ps.findPart(id);
        if (findPart == null) {
          op.setResult("未找到对应面板", false);
          String resp = this.gson.toJson(op);
          logger.info(resp);
          return resp;
        }
        MEvent event = new MEvent();
        // Concatenating with "" turns a null tab name into the text "null".
        event.putStr(MxDict.PART_NAME, webUrl.getTabName() + "");
        event.putStr("id", id);
        // A part not yet rendered is shown by plain navigation; an already rendered one gets a
        // multi-open request, and a part the event returns under NEW_PART replaces findPart.
        if (!findPart.isToBeRendered()) {
          this.es.sendEvent(MxTopic.UI_NAVIGATE, event);
        } else {
          this.es.sendEvent(MxTopic.UI_NAVIGATE_MULTI_OPEN, event);
          if (event.get(MPart.class, MxDict.NEW_PART) != null) {
            findPart = event.get(MPart.class, MxDict.NEW_PART);
          }
        }
        // Waits once for 500 ms while the part has no object; if it is still missing, the browser
        // is not set up but success is still reported.
        if (findPart.getObject() == null) {
          Thread.sleep(500);
        }
        Object object = findPart.getObject();
        if (object instanceof CreditWebBrowserPart) {
          CreditWebBrowserPart part = CreditWebBrowserPart.class.cast(object);
          part.setPath(webUrl.getUrl());
          part.initWebBrowser();
        }
        op.setSuccess(true);
        String resp = this.gson.toJson(op);
        logger.info(resp);
        return resp;
      }
    } catch (Exception e) {
      op.setSuccess(false);
      op.setMessage("请求异常：" + e.getMessage());
      String resp = this.gson.toJson(op);
      logger.info(resp + " req:" + json);
      return resp;
    }
  }

  /**
   * Returns null for null; otherwise "a\b/c.csv" gives "c.csv", and a name with no separator comes
   * back whole because the index is -1 and substring starts at 0.
   */
  private static String baseName(String name) {
    if (name == null) {
      return null;
    }
    int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    return name.substring(sep + 1);
  }
}
