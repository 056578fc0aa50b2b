/*
 * Saves report attachments requested by a web page and shows alerts on the JavaFX thread. download
 * parses the JSON into an Annex, then on the FX thread opens a save dialog through the file
 * chooser, starting in the remembered download directory. After a save, the chosen file's folder
 * is stored back under the download key, so the next dialog opens there. Any failure inside the
 * dialog step is logged and shown as an error alert.
 */
package cms.tmx.metrics.models;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxFileChooser;
import cms.tmx.core.MConfService;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.finance.Annex;
import cms.tmx.javafx.MxModel;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Paths;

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
public class ReportMng extends MxModel {

	private Gson gson = new Gson(); 
	
	private static final Logger logger = LogManager.getLogger(ReportMng.class);
	
	@Inject private MxAlert alert;
	@Inject private MObjFactory of;
	@Inject private MxFileChooser mfc;
	@Inject private MConfService cs;
	@Inject @Named("base.path") private String baseDir;
	
	public void alert(Alert.AlertType type, String msg) {
		Platform.runLater(() -> {
			this.alert.alert(type, msg);
		});
	}
	
	public void download(String json) {
		// Parsing runs on the calling thread before runLater, so malformed JSON throws here and
		// never reaches the error alert below.
		Annex annex = this.gson.fromJson(json, Annex.class);
		Platform.runLater(() -> {
			try {
				File file = this.mfc.saveFile(annex.getUrl(), annex.getFormat(), annex.getName(), this.getDirectory());
				// A null file is treated as nothing saved: the directory setting is not updated
				// and no message is shown.
				if (file != null) {
					cs.setValue("download", file.getParentFile());
					this.alert.alert(Alert.AlertType.INFORMATION, "保存成功");
				}
			} catch(Exception e) {
				this.logger.error("save file error " + json, e);
				this.alert.alert(Alert.AlertType.ERROR, "保存文件失败，请稍后重试");
			}
		});
	}
	
	private File getDirectory() {
		String saveDir = cs.getValue("download");
		// An empty stored value falls back to base.path/download, which is saved as the new
		// setting. mkdirs creates the folder when missing and leaves an existing one as it is.
		if (saveDir.isEmpty()) {
			saveDir = Paths.get(this.baseDir, "download").toString();
			cs.setValue("download", saveDir);
		}

		File folder = new File(saveDir);
		folder.mkdirs();
		return folder;
	}
}
