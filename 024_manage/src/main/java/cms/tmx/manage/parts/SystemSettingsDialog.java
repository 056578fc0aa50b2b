/*
 * Edits the password expiry duration in days. initialize installs the input format and non-empty
 * check, loads the PwdExpiredCtrl through IUserService on the executor and binds the text field to
 * its duration property, and hides the message label once it loses focus. saveBasic validates,
 * writes the bound object back and shows the outcome in labSuccess for three seconds.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.entity.PwdExpiredCtrl;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.manage.IUserService;

import java.util.concurrent.ExecutorService;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemSettingsDialog extends DialogObj {
	@FXML
	private TextField txtDays;
	@FXML
	private Label lbDaysErr;
	@FXML
	private Label labSuccess;
	@FXML
	private Button btnSaveBasic;
	@Inject
	private IUserService service;
	/**
	 * Loaded on the executor and edited through the field binding; saveBasic writes this same
	 * object.
	 */
	private PwdExpiredCtrl pwd;
	@Inject
	private ExecutorService es;
	private static final Logger logger = LogManager.getLogger(SystemSettingsDialog.class);

	@FXML
	public void initialize() {
		addCheck();
		initValue();
		bind();
	}

	private void bind() {
		// Failure paths request focus on the label, so the message stays until focus moves
		// elsewhere.
		labSuccess.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (!newValue) {
				labSuccess.setVisible(false);
			}
		});
	}

	private void initValue() {
		es.execute(() -> {
			try {
				pwd = service.getPwdCtrl();
				// After binding, typing in txtDays updates the loaded object directly, so saving
				// needs no copy step.
				MxBindings.bindSI(txtDays.textProperty(), pwd.pwd_expired_durationProperty());
			} catch (MException e) {
				Platform.runLater(() -> {
					this.labSuccess.setText(e.getMessage());
					this.labSuccess.requestFocus();
				});
				logger.error("get pwdCtrl error", e);
			}
		});
	}

	private void addCheck() {
		// Accepts a single 0 or digits not starting with 0, e.g. 90 passes and 090 is rejected.
		txtDays.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 3));
		// lbDaysErr is tied to the field being non-empty, the condition saveBasic relies on
		// through valid().
		registerCheck(lbDaysErr, txtDays.textProperty().isNotEmpty());
	}

	@FXML
	public boolean saveBasic() {
		if (!valid()) {
			return false;
		}
		try {
			// The update runs on the calling thread; only the failure message is deferred with
			// runLater.
			this.service.updatePwdCtrl(this.pwd);
			this.labSuccess.setText("保存成功");
			this.labSuccess.setTextFill(Color.WHITE);
		} catch (MException ex) {
			Platform.runLater(() -> {
				this.labSuccess.setText(ex.getMessage() + "，保存失败");
				this.labSuccess.setTextFill(Color.RED);
				this.labSuccess.requestFocus();
			});
			logger.error("update pwdCtrl error", ex);
		}
		// The label is shown and hidden after 3000 ms on success and failure alike, and true is
		// returned in both cases.
		labSuccess.setVisible(true);
		Timeline animation = new Timeline(new KeyFrame[] { new KeyFrame(Duration.millis(3000), event -> {
			labSuccess.setVisible(false);
		}, new KeyValue[0]) });
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return true;
	}

	public TextField getTxtDays() {
		return txtDays;
	}

	public void setTxtDays(TextField txtDays) {
		this.txtDays = txtDays;
	}

	public Label getLbDaysErr() {
		return lbDaysErr;
	}

	public void setLbDaysErr(Label lbDaysErr) {
		this.lbDaysErr = lbDaysErr;
	}

	public Label getLabSuccess() {
		return labSuccess;
	}

	public void setLabSuccess(Label labSuccess) {
		this.labSuccess = labSuccess;
	}

	public Button getBtnSaveBasic() {
		return btnSaveBasic;
	}

	public void setBtnSaveBasic(Button btnSaveBasic) {
		this.btnSaveBasic = btnSaveBasic;
	}
}
