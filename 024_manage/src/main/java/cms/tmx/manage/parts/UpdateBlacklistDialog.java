/*
 * Edits an IP blacklist entry in the AddBlacklistDialog.fxml layout. setBlacklist must be called
 * before initialize, which binds the IP, source and description fields to that object's
 * properties, so edits land in the caller's Blacklist as they are typed. isOK sends the entry to
 * IBlacklistService with the update type code. If the service throws MException, it shows the
 * message and returns false.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.entity.Blacklist;
import cms.tmx.manage.IBlacklistService;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateBlacklistDialog extends DialogObj {

    private static final Logger logger = LogManager.getLogger(UpdateBlacklistDialog.class);

    @FXML
    private TextField txtIP;

    @FXML
    private TextField txtSource;

    @FXML
    private TextField txtDesc;

    @FXML
    private Label lbAlert;

    private Blacklist blacklist;

    @Inject
    private IBlacklistService iBlacklist;

    private int type;

    /**
     * Type code passed to updateBlacklist to select the IP blacklist update.
     */
    private static final int UPDATE_IP_BLACKLIST = 2;

    @Inject
    public UpdateBlacklistDialog() {
        super("AddBlacklistDialog.fxml");
    }

    @FXML
    public void initialize() {

        bind();
        addCheck();
    }

    private void bind() {
        txtIP.textProperty().bindBidirectional(blacklist.ipProperty());
        txtSource.textProperty().bindBidirectional(blacklist.sourceProperty());
        txtDesc.textProperty().bindBidirectional(blacklist.descProperty());
    }

    private void addCheck() {
        // The IP is shown read-only; only source and description can change, each limited to
        // letters, digits and CJK ideographs.
        txtIP.setEditable(false);
        txtSource.setTextFormatter(new MxFormatter("[A-Za-z0-9一-龥]*", 50));
        txtDesc.setTextFormatter(new MxFormatter("[A-Za-z0-9一-龥]*", 50));
    }

    @Override
    public boolean isOK(ButtonType bt) {

        try {

            type = UPDATE_IP_BLACKLIST;

            // 修改 IP 黑名单

            iBlacklist.updateBlacklist(blacklist, type);
            return true;

        } catch (MException e) {
            logger.error(e, e);
            // The alert text and focus are set on a later pulse of the FX thread, after isOK has
            // returned false.
            Platform.runLater(() -> {
                lbAlert.setText(e.getMessage());
                lbAlert.requestFocus();
            });
            return false;
        }

    }

    public Blacklist getBlacklist() {
        return blacklist;
    }

    public void setBlacklist(Blacklist blacklist) {
        this.blacklist = blacklist;
    }
}
