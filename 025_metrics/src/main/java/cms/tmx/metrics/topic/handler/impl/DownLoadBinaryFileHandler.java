/*
 * Saves a file whose bytes arrive inside the JSON request. The request is parsed into a FileResp
 * with a name and a byte value. The save runs as a FutureTask on the JavaFX thread, while the
 * calling thread blocks on its result. The reply is an OpResult in JSON, or an empty string when
 * the save ends with an MException of any code other than 999994.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.models.FileResp;
import cms.tmx.metrics.topic.handler.WebTopicHandler;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class DownLoadBinaryFileHandler implements WebTopicHandler {

    @Inject
    @Named("base.path")
    private String basePath;

    private static final Logger logger = LogManager.getLogger(DownLoadBinaryFileHandler.class);

    private Gson gson = new Gson();

    private OpResult<Object> op;
    @Inject
    private MxAlert alert;

    @Override
    public String handle(String topic, String json) {
        try {
            // op starts as success, so a save without errors returns success true; it is created
            // before parsing so the catch block can fill it.
            this.op = new OpResult();
            this.op.setSuccess(true);
            FileResp resp = gson.fromJson(json, FileResp.class);
            String name = resp.getName();
            if (null != resp.getValue()) {
                InputStream inputStream = new ByteArrayInputStream(resp.getValue());
                // The task writes failures into the same op object, so its JSON reflects what
                // happened inside the save.
                FutureTask<String> downLoad = new FutureTask<String>(() -> {
                    try {
                        ExcelUtils.saveFile(inputStream, name);
                    } catch (MException e) {
                        // Any MException code other than 999994 makes the reply an empty string
                        // instead of JSON.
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
                // Blocks until the JavaFX thread has run the task, so handle must not be called on
                // that thread, or get would never return.
                return downLoad.get();
            } else {
                this.op.setSuccess(false);
                this.op.setMessage("下载异常");
                return gson.toJson(op);
            }
        } catch (Exception e) {
            // Parse errors and failures while waiting end here: the result is marked failed and an
            // error alert is shown on the JavaFX thread.
            this.op.setSuccess(false);
            this.op.setMessage("下载异常：" + e.getMessage());
            logger.error(e, e);
            //报错生成的弹出框
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
        }
        return gson.toJson(op);
    }
}
