/*
 * Starts a scan of the entrust directory for order files through the injected FileScanner, using
 * one shared instance.
 */
package cms.tmx.file.order.model;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.file.order.entity.DocOrderParamSet;
import cms.tmx.file.order.utils.FileScanner;
import cms.tmx.javafx.MxModel;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 扫描文件委托设置Model
 */
@Singleton
@Creatable
public class ScanFileOrderParamSetModel extends MxModel {
	
	@Inject
	FileScanner fileScanner;
	
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	/**
	 * 扫描文件委托
	 * @param param
	 */
	public boolean scan(DocOrderParamSet param) throws Exception{
		logger.info("启动扫单");
		String dir = param.getEntrustDir();
		File file = new File(dir);
		// Scanning always uses multi-file mode; the settings' entrust mode flag is not read here.
		String model = "req.multifile.model";
		fileScanner.scan(file, model);
		// Returns true whenever the scan call returns; failures from the scanner propagate as
		// exceptions.
		return true;
	}
}
