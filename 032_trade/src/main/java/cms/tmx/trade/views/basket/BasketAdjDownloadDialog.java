/*
 * Reads a bundled Excel template from the classpath when the dialog's button is handled, saves it
 * through ExcelUtils, and returns whether saving worked.
 */
package cms.tmx.trade.views.basket;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;

import java.io.InputStream;

import javafx.scene.control.ButtonType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasketAdjDownloadDialog extends DialogObj {



	private static final Logger logger = LogManager.getLogger(BasketAdjDownloadDialog.class);

	@Override
	protected boolean isOK(ButtonType bt) {
		// The path is resolved through the ClassLoader, so it is relative to the classpath root
		// and takes no leading slash.
		InputStream templateStream = this.getClass().getClassLoader().getResourceAsStream("templete/adj.xls");
		try {
			ExcelUtils.saveFile(templateStream, "篮子调仓模板.xls");
			return true;
		} catch (MException e) {
			logger.error("取消下载");
		} catch (Exception e){
			logger.error(e,e);
		}
		return false;
	}
}
