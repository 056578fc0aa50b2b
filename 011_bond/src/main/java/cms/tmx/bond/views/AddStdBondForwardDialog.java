/*
 * Sends the parameters gathered by the parent dialog to the model as a new standard forward
 * strategy, posts the returned id as "last.id" and reports success with true; any exception raises
 * an error alert and returns false.
 */
package cms.tmx.bond.views;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.entity.strategy.StdBondForward;
import cms.tmx.http.api.OpStatus;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * 新增标准远期
 */
@SuppressWarnings("restriction")
public class AddStdBondForwardDialog extends StdBondForwardDialog {

	public AddStdBondForwardDialog() {
		super();
		fxml = "StdBondForwardDialog.fxml";
	}

	@Override
	public boolean isOK(ButtonType type) {
		StdBondForward params = getParams();
		try {
			OpStatus status = model.add(params);
			// 发送新增策略的id消息
			MEvent event = new MEvent();
			event.put("id", status.getData());
			es.postEvent("last.id", event);
			alert.alert(Alert.AlertType.INFORMATION, "新增成功");
			return true;
		} catch (Exception |MException e) {
			alert.alert(Alert.AlertType.ERROR, "新增失败：" + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

}
