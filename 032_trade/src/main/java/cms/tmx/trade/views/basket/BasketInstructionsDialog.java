/*
 * Basket-management help dialog that shows a single OK button and lets the user save the blank
 * basket-import spreadsheet bundled on the classpath. The FXML-bound downTemplate handler copies
 * that resource through ExcelUtils.saveFile under a fixed file name, then reports the outcome
 * through the injected MxAlert.
 */
package cms.tmx.trade.views.basket;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;

import java.io.InputStream;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasketInstructionsDialog extends DialogObj {
	private final String TIP = "篮子管理：支持用户通过“逐个手工添加”或者“导入篮子”的方式添加篮子成分股。\n"
			+ "1. 加入功能：用户选中篮子，输入证券代码后，点击“加入”按钮，添加该证券代码到对应的篮子\n"
			+ "2. 拷贝篮子功能：创建与原篮子相同，具有原篮子所有成分股的新篮子\n"
			+ "3. 模板下载功能：下载填写成分股的excel模板，用来导入篮子\n"
			+ "4. 导入篮子功能：新建一个篮子，使用篮子导入功能上传填写好的模板，即可将想要的成分股创建到对应的篮子中\n"
			+ "5. 导出篮子功能：选中想要导出的篮子，该篮子成分股将按照excel格式保存到本地\n"
			+ "6. 篮子名称右键复制功能：复制客户端所有篮子名称到剪切板\n"
			+ "7. 篮子成分股右键复制功能：复制该篮子的所有成分股到剪切板";

	private static final Logger logger = LogManager.getLogger(BasketInstructionsDialog.class);
	/**
	 * Classpath resource copied by downTemplate; fileName is the name offered for the saved copy
	 * and is also repeated in the success message.
	 */
	private String fileUrl = "/res/normal.xls";
	private String fileName = "篮子模板.xls";

	@Inject
	private MxAlert alert;

	@FXML
	public void initialize() {

	}

	@FXML
	public void downTemplate() {
		try {
			// fileUrl is absolute ("/res/..."), which Class resolves but ClassLoader does not
			InputStream ins = this.getClass().getResourceAsStream(fileUrl);
			ExcelUtils.saveFile(ins, fileName);
			alert.alert(Alert.AlertType.INFORMATION, fileName + "下载成功！");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// An error alert appears only when the exception carries a message; a message-less
			// failure is only logged.
			if (e.getMessage() != null) {
				alert.alert(Alert.AlertType.ERROR, "下载失败：" + e.getMessage());
			}
		} catch (MException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Only OK is offered, since the dialog just shows help and the download button.
	 */
	public ButtonType[] getTypes() {
		return new ButtonType[] { ButtonType.OK };
	}
}
