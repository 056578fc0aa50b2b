/*
 * Menu dialog for picking which basket template to download. Each FXML handler builds the matching
 * explanation dialog with the injected object and dialog factories, relabels its OK and Cancel
 * buttons as download and close, and launches it. The menu itself always accepts, and the normal
 * handler does nothing.
 */
package cms.tmx.trade.views.basket;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MObjFactory;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;

import javax.inject.Inject;

public class BasketTempleteDownloadDialog extends DialogObj {
	@Inject
	private DialogFactory df;

	@Inject
	private MObjFactory of;

	@Override
	protected boolean isOK(ButtonType bt) {
		return true;
	}

	@FXML
	private void normal() {
	}

	@FXML
	private void weight() {
		// The child dialog performs the download in its own isOK, so this handler only builds and
		// shows it.
		BasketWeightDownloadDialog obj = of.create(BasketWeightDownloadDialog.class);
		MxDialog dialog = df.create(obj, "样本权重说明");
		dialog.getButton(ButtonType.OK).setText("模板下载");
		dialog.getButton(ButtonType.CANCEL).setText("关闭");
		dialog.launch();
	}

	@FXML
	private void qty() {
		BasketQtyDownloadDialog obj = of.create(BasketQtyDownloadDialog.class);
		MxDialog dialog = df.create(obj, "样本数量说明");
		dialog.getButton(ButtonType.OK).setText("模板下载");
		dialog.getButton(ButtonType.CANCEL).setText("关闭");
		dialog.launch();
	}

	@FXML
	private void adj() {
		BasketAdjDownloadDialog obj = of.create(BasketAdjDownloadDialog.class);
		MxDialog dialog = df.create(obj, "调仓篮子说明");
		dialog.getButton(ButtonType.OK).setText("模板下载");
		dialog.getButton(ButtonType.CANCEL).setText("关闭");
		dialog.launch();
	}
}
