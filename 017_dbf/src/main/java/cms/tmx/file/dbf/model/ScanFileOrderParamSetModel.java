/*
 * Scans once. It lists the request folder's .dbf files, matching the suffix in any case, and hands
 * each file's rows to FileHander.entrust in scan mode. It then moves each file into the record
 * folder under its base name plus a timestamp. Files are handled one after another, and the first
 * failure ends the scan, leaving the remaining files where they are.
 */
package cms.tmx.file.dbf.model;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.file.dbf.entity.DocOrderParamSet;
import cms.tmx.file.dbf.utils.FileHander;
import cms.tmx.javafx.MxModel;
import cms.tmx.utils.DateTimeUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * DBF文件单(扫单模式): one scan entrusts the rows of every .dbf file in the request folder and
 * moves each file to the record folder.
 */
@Singleton
@Creatable
public class ScanFileOrderParamSetModel extends MxModel {
	public static final String WORK_MODE = "scan.work.mode";

	@Inject
	private FileHander fileHander;

	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	/**
	 * @return true once every file is handled; a file that can't be read or moved throws
	 */
	public boolean scan(DocOrderParamSet param) throws Exception {
		logger.info("dbf 启动扫单");
		File[] files = new File(param.getEntrustDir()).listFiles((dir, name) -> name.toLowerCase().endsWith(".dbf"));
		// listFiles returns null when the folder is missing or can't be read, and that counts as
		// nothing to do.
		if (files == null) {
			return true;
		}
		File recFolder = new File(eCore.getStr("dbf.scan.rec.req.folder"));
		// Creates the record folder and any missing parents before the first move.
		recFolder.mkdirs();
		for (File file : files) {
			try {
				fileHander.entrust(file.getName(), FileHander.readOrders(file), WORK_MODE);
			} catch (MException e) {
				// MException is not caught as an Exception in this code, so it is wrapped to fit
				// the declared throws clause.
				throw new Exception(e.getMessage(), e);
			}
			// Drops the four-character suffix: ORDER.DBF becomes ORDER, and the file is moved as
			// ORDER plus the timestamp plus .dbf.
			String name = file.getName().substring(0, file.getName().length() - 4);
			// REPLACE_EXISTING overwrites a record file that already has the same name.
			Files.move(file.toPath(), new File(recFolder, name + DateTimeUtils.getTimeStampFileName() + ".dbf").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		return true;
	}
}
