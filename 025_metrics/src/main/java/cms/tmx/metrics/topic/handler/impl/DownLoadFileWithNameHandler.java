/*
 * Downloads a file for a web topic request and lets the user act on the saved copy. handle parses
 * the JSON into a WebDownloadUrl, sends the request with the credit session cookie from
 * GetCreditTokenHandler, and reads the whole body on the calling thread. Naming, saving and the
 * follow-up dialog then run as a FutureTask on the JavaFX thread while the caller blocks on get(),
 * so handle must not be called on that thread. Every outcome is returned as the JSON of an
 * OpResult.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.web.download.WebDownloadUrl;
import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.topic.handler.WebTopicHandler;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.core.HttpClientService;

import com.google.gson.Gson;

import java.io.File;
import java.net.URLDecoder;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class DownLoadFileWithNameHandler implements WebTopicHandler{
	@Inject
	private HttpClientService http;
	@Inject
	private GetCreditTokenHandler getToken;
	@Inject
	protected DialogFactory df;
	@Inject
	protected MObjFactory of;
	private static final Logger logger = LogManager.getLogger(DownLoadFileWithNameHandler.class);
	private Gson gson = new Gson();
	private OpResult<Object> op;
	@Inject
	private MxAlert alert;
	@Override
	public String handle(String topic, String json) {
		try {
			op = new OpResult<Object>();
			op.setSuccess(true);
			logger.info(String.format("received topic: %s and param is: %s", topic, json));
			WebDownloadUrl webUrl = gson.fromJson(json, WebDownloadUrl.class);
			String sessionId;
			sessionId = getToken.getSessionId();
			
			// The session id is sent as a cookie value, so an id abc becomes
			// "ASP.NET_SessionId=abc".
			sessionId = new StringBuilder().append("ASP.NET_SessionId=").append(sessionId).toString();
			Response response;
			// isReal chooses between http.download and a plain GET on the same URL, and both send
			// the same cookie.
			if (webUrl.isReal() ) {
				response = http.download(webUrl.getUrl(), sessionId);
			} else {
				response = http.doGet(webUrl.getUrl(), sessionId);
			}
			// The body is read fully here, off the JavaFX thread, so the task below only works on
			// bytes already in memory.
			byte[] bytes = response.body().bytes();
			// saving and the dialog run on the FX thread; this thread waits for the result
			FutureTask<String> downLoad = new FutureTask<>(() -> {
				try {
					String name = webUrl.getFileName();
					// The name comes from the request first, then from Content-Disposition, then
					// from the URL. For attachment; filename="report.xlsx" the segment is cut
					// after '=', trimmed and unquoted to report.xlsx. The first segment containing
					// filename or fileName wins.
					if (StringUtils.isEmpty(name)) {
						String header = response.header("Content-Disposition");
						if(header != null && header.contains(";")) {
							for (String string : header.split(";")) {
								if (string.contains("filename") || string.contains("fileName")) {
									name = URLDecoder.decode(string.substring(string.indexOf("=") + 1).trim().replace("\"", ""),"UTF-8");
									break;
								}
							}
						}
					}
					String url1 = webUrl.getUrl();
					// As a last resort the final path segment is used, so .../files/a.xlsx gives
					// a.xlsx and a URL ending in '/' gives nothing.
					if (StringUtils.isEmpty(name) && url1.lastIndexOf("/") >= 0 && url1.lastIndexOf("/") != url1.length() - 1) {
						name = url1.substring(url1.lastIndexOf("/") + 1);
					}
					if(bytes != null) {
						// The name is URL-decoded again and passed through baseName, so any
						// directory part is dropped before saving.
						File saveFile = ExcelUtils.saveFile(bytes, baseName(URLDecoder.decode(name)));
						if(saveFile != null) {
							DownloadHandlerDialog obj = of.create(DownloadHandlerDialog.class);
							MxDialog dialog = df.create(obj, "文件处理");
							// The dialog's own OK and Cancel buttons are hidden but handed to
							// DownloadHandlerDialog, whose buttons fire them to close the dialog.
							dialog.getButton(ButtonType.OK).setVisible(false);
							dialog.getButton(ButtonType.CANCEL).setVisible(false);
							obj.setOk(dialog.getButton(ButtonType.OK));
							obj.setCancel(dialog.getButton(ButtonType.CANCEL));
							obj.setFile(saveFile); 
							ButtonType bt = dialog.launch();
							if(bt.equals(ButtonType.OK)) {
							}
						} 
					} else {
						op.setSuccess(false);
					}
				} catch (Exception e) {
					op.setSuccess(false);
					op.setMessage(new StringBuilder().append("下载异常：").append(e.getMessage()).toString());
					logger.error("下载异常：", e);
				} catch (MException e) {
					// Only MException code 999994 is reported as a failure. Any other code makes
					// the task return an empty string instead of JSON.
					if(e.getCode() != 999994) {
						return "";
					}
					op.setSuccess(false);
					op.setMessage(new StringBuilder().append("下载异常：").append(e.getMessage()).toString());
					logger.error("下载异常：", e);
				}
				return gson.toJson(op);
			});
			Platform.runLater(downLoad);
			// Blocks until the FX task finishes, and its JSON or empty string becomes the
			// handler's result.
			return downLoad.get();
		} catch (Exception | MException e) {
			op.setSuccess(false);
			op.setMessage(new StringBuilder().append("下载异常：").append(e.getMessage()).toString());
			logger.error(e, e);
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			return gson.toJson(op);
		}
	}

	/**
	 * Keeps the text after the last '/' or '\', so "../x/y.csv" gives "y.csv". "." and ".." become
	 * "" and null stays null.
	 */
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		return ".".equals(base) || "..".equals(base) ? "" : base;
	}

}
