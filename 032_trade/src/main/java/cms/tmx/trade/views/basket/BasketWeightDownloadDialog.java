/*
 * Weight-basket template dialog: on confirmation it copies templete/weight.xls from the classpath
 * through ExcelUtils.saveFile and returns true, or logs the failure and returns false.
 */
package cms.tmx.trade.views.basket;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;

import java.io.InputStream;

import javafx.scene.control.ButtonType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasketWeightDownloadDialog extends DialogObj {
	private static final Logger logger = LogManager.getLogger(BasketWeightDownloadDialog.class);

	@Override
	protected boolean isOK(ButtonType bt) {
		InputStream fis=this.getClass().getClassLoader().getResourceAsStream("templete/weight.xls");
		try {
			ExcelUtils.saveFile(fis, "权重篮子模板.xls");
			return true;
		} catch (Exception e) {
			logger.error(e, e);
			return false;
		} catch (MException e) {
			logger.error("取消下载");
			return false;
		}
	}

}
