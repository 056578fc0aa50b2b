/*
 * Sample-quantity template dialog: confirming copies templete/qty.xls from the classpath through
 * ExcelUtils.saveFile, and isOK returns true only when saving succeeds.
 */
package cms.tmx.trade.views.basket;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;

import java.io.InputStream;

import javafx.scene.control.ButtonType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasketQtyDownloadDialog extends DialogObj {
	private static final Logger logger = LogManager.getLogger(BasketQtyDownloadDialog.class);

	@Override
	protected boolean isOK(ButtonType bt) {
		InputStream fis=this.getClass().getClassLoader().getResourceAsStream("templete/qty.xls");
		try {
			ExcelUtils.saveFile(fis, "样本数量模板.xls");
			return true;
		} catch (Exception e) {
			logger.error(e, e);
			return false;
		}  catch (MException e) {
			logger.error("取消下载");
			return false;
		}
	}

}
