/*
 * Shows a directory chooser on the JavaFX application thread and blocks the caller until it
 * closes, returning the chosen path or an empty string on failure.
 */
package cms.tmx.control.utils;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DirChooserUtil {
	private static final Logger logger = LogManager.getLogger(DirChooserUtil.class);
	
	public static String getDir() {
		FutureTask<String> getDir = new FutureTask<>(()->{
			DirectoryChooser dirChooser = new DirectoryChooser();
			File dir = dirChooser.showDialog(null);
			return dir.getPath();
		});
		Platform.runLater(getDir);
		try {
			// If the dialog is cancelled, dir is null, the task fails, and get throws
			// ExecutionException, so "" is returned.
			return getDir.get();
		} catch (InterruptedException | ExecutionException e) {
			logger.error("获取导出路径失败",e);
		}
		return "";
		
	}
}
