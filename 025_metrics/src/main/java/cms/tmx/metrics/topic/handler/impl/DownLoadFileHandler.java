/*
 * Downloads a file from a URL given in the JSON request and saves it locally. The request is
 * parsed into a WebDownloadUrl, whose real flag chooses between the client's download call and a
 * plain GET, and the body is read on the calling thread. Naming and saving then run as a
 * FutureTask on the JavaFX thread while handle waits on it. The reply is an OpResult in JSON, or
 * an empty string for an MException whose code is not 999994.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.web.download.WebDownloadUrl;
import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.topic.handler.WebTopicHandler;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.core.HttpClientService;

import com.google.gson.Gson;

import java.net.URLDecoder;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class DownLoadFileHandler implements WebTopicHandler {

    @Inject
    private HttpClientService http;

    private static final Logger logger = LogManager.getLogger(DownLoadFileHandler.class);

    private Gson gson = new Gson();

    private OpResult<Object> op;
    @Inject
    private MxAlert alert;

    @Override
    public String handle(String topic, String json) {
        try {
            this.op = new OpResult();
            this.op.setSuccess(true);
            logger.info(String.format("received topic: %s and param is: %s", topic, json));
            WebDownloadUrl webUrl = gson.fromJson(json, WebDownloadUrl.class);
            Response response;
            // A real URL goes through http.download; any other URL goes through doGet.
            if (webUrl.isReal()) {
                response = this.http.download(webUrl.getUrl());
            } else {
                response = this.http.doGet(webUrl.getUrl());
            }
            // The whole body is read into memory here, before the task is queued, so the JavaFX
            // thread only handles naming and saving.
            byte[] bytes = response.body().bytes();
            FutureTask<String> downLoad = new FutureTask<String>(() -> {
                try {
                    String name = webUrl.getFileName();
                    // A file name given in the request wins; the Content-Disposition header is
                    // used only when that name is empty.
                    if (StringUtils.isEmpty(name)) {
                        String header = response.header("Content-Disposition");
                        if (header != null) {
                            // Takes the first ;-separated part mentioning filename or fileName and
                            // URL-decodes its text after the first =. Example: attachment;
                            // filename="a%20b.xlsx" gives "a b.xlsx" with its quotes, which the
                            // next two steps strip to a b.xlsx.
                            String[] split = header.split(";");
                            for (String string : split) {
                                if (string.contains("filename") || string.contains("fileName")) {
                                    name = URLDecoder.decode(string.substring(string.indexOf("=") + 1), "UTF-8");
                                    break;
                                }
                            }
                            // Quotes are removed one end at a time, so a name with a single quote
                            // loses just that one.
                            if (!StringUtils.isEmpty(name) && name.indexOf("\"") == 0) {
                                name = name.substring(1, name.length());
                            }
                            if (!StringUtils.isEmpty(name) && name.lastIndexOf("\"") == name.length() - 1) {
                                name = name.substring(0, name.length() - 1);
                            }
                        }
                    }
                    if (null != bytes) {
                        // Without any name the chooser opens with an empty one.
                        ExcelUtils.saveFile(bytes, name == null ? "" : name);
                    } else {
                        op.setSuccess(false);
                    }
                    return gson.toJson(op);
                } catch (MException e) {
                    // Other MException codes return an empty string instead of a JSON result.
                    if (e.getCode() != 999994) {
                        return "";
                    }
                    op.setSuccess(false);
                    op.setMessage("下载异常：" + e.getMessage());
                    logger.error("下载异常：", e);
                } catch (Exception e) {
                    op.setSuccess(false);
                    op.setMessage("下载异常：" + e.getMessage());
                    logger.error("下载异常：", e);
                }
                return gson.toJson(op);
            });
            Platform.runLater(downLoad);
            // handle blocks until the JavaFX thread has run the task, so it must be called from
            // another thread.
            return downLoad.get();
        } catch (Exception | MException e) {
            this.op.setSuccess(false);
            this.op.setMessage("下载异常：" + e.getMessage());
            logger.error(e, e);
            //报错生成的弹出框
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
        }
        return gson.toJson(op);
    }
}
