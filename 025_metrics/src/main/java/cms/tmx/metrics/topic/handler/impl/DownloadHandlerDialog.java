/*
 * Dialog content shown after a download, offering to open the saved file's folder, open the file
 * itself, or close. Its buttons do not close the dialog directly: they fire the OK or Cancel
 * button passed in through setOk and setCancel, so those and setFile must be set before the user
 * clicks.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.query.current.models.InstructionModel;

import cn.hutool.core.util.RuntimeUtil;

import java.io.File;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import javax.inject.Inject;

public class DownloadHandlerDialog extends DialogObj {
    @FXML private Button   openDirBtn;
    @FXML private Button   openFileBtn;
    @FXML private Button   cancelBtn;
    private File file;
    
    @Inject protected InstructionModel model;
    private Button ok;
	private Button cancel;

    
    @FXML public void initialize() {
        initialValues();
    }

    /**
     * Every button result is accepted.
     */
    protected boolean isOK(ButtonType bt) { 
        return true;
    }

    private void initialValues() {
    	openDirBtn.setOnAction(e -> openDir());
    	openFileBtn.setOnAction(e -> openFile());
        cancelBtn.setOnAction(e -> cancel());
        // Deferred with runLater so the focus request runs after the current initialisation
        // completes.
        Platform.runLater(() -> openDirBtn.requestFocus());
    }
    
    private void cancel() {
    	this.cancel.fire();
    }
    
    private void openDir() {
    	// Runs explorer with the parent directory as its argument, then fires OK to close the
    	// dialog.
    	RuntimeUtil.execForStr("explorer", file.getParent());
    	ok.fire();
    }
    
    private void openFile(){
    	RuntimeUtil.execForStr("explorer", file.getAbsolutePath());
    	ok.fire();
    }

	public Button getOk() {
		return ok;
	}

	public void setOk(Button ok) {
		this.ok = ok;
	}

	public Button getCancel() {
		return cancel;
	}

	public void setCancel(Button cancel) {
		this.cancel = cancel;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
    
}
