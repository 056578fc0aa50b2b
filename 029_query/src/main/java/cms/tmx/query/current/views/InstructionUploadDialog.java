/*
 * Collects workflow attachments for an instruction in a dialog. Each upload button opens a file
 * chooser and checks the file's name length and size. It then uploads the file through
 * WorkflowTemplateApi and appends the returned attachment, tagged with a type and marked new, to
 * the observable list the table shows. initialValues seeds that list from the instruction's
 * existing attachments, so setInstruction must come first. Every row offers a download, new rows
 * also offer a confirmed delete, and isOK accepts only when at least one new attachment is
 * present.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxFileChooser;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.entity.web.workflow.WorkflowAttachment;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.web.api.core.HttpClientService;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import java.io.File;
import java.io.InputStream;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import okhttp3.Response;

public class InstructionUploadDialog extends DialogObj {

    @FXML
    private TableView<WorkflowAttachment> tableAttachment;
    @FXML
    protected TableColumn<WorkflowAttachment, String> colFileName;
    @FXML
    protected TableColumn<WorkflowAttachment, String> colType;
    @FXML
    protected TableColumn<WorkflowAttachment, Object> colOperat;
    @FXML
    protected Button btnUploadOA;
    @FXML
    protected Button btnUploadContract;
    @FXML
    protected Button btnUploadConfirmation;

    private ObInstruction instruction;
    @Inject
    private WorkflowTemplateApi workflowTemplateApi;
    @Inject
    protected InstructionModel model;
    @Inject
    private MxFileChooser fileChooser;
    @Inject
    protected MxAlert alert;
    @Inject
    private HttpClientService https;

    /**
     * Read once in initialize, so setUploadType only affects the buttons if called before the FXML
     * is loaded; the empty default leaves both the OA and contract buttons enabled.
     */
    private String uploadType = "";
    /**
     * The table is bound to the list held here when createTable runs, and uploads, deletes and
     * isOK all work on this same list.
     */
    private ObservableList<WorkflowAttachment> attachmentList = FxUtils.newList();

    @FXML
    public void initialize() {
        createTable();

        // The confirmation button is hidden whatever the upload type, so only OA and contract
        // uploads are reachable from the dialog.
        btnUploadConfirmation.setVisible(false);
        if ("oa".equals(uploadType)) {
            btnUploadContract.setDisable(true);
        } else if ("contract".equals(uploadType)) {
            btnUploadOA.setDisable(true);
        }
    }

    @FXML
    protected void fileUpladOA() {
        chooserFile("oa");
    }

    @FXML
    protected void fileUploadContract() {
        chooserFile("contract");
    }

    @FXML
    protected void fileUploadConfirmation() {
        chooserFile("confirmation");
    }

    /**
     * A cancelled chooser, an over-long name, an oversized file or a failed upload each end the
     * method without adding a row.
     */
    private void chooserFile(String type) {
        WorkflowAttachment attachment = null;
        File file = fileChooser.get();
        if (file == null) {
            return;
        }
        // Names longer than 150 characters are rejected before anything is sent to the server.
        if (file.getName().length() > 150) {
            alert.alert(Alert.AlertType.ERROR, "文件上传失败,文件名超过长度限制限制：" + 150);
            return;
        }
        // Files over 65,535,000 bytes are rejected locally, which spares an upload the server
        // would refuse anyway.
        if (file.length() > 65535000L) {
            alert.alert(Alert.AlertType.ERROR, "文件上传失败,超过大小限制：64M");
            return;
        }
        try {
            attachment = workflowTemplateApi.uploadAttachment(file);
            // The type code is set only after a successful upload; on MException the error is
            // shown and the list is left unchanged.
            attachment.setType(type);
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, "文件上传失败," + e.getMessage());
            return;
        }
        // Marking it new gives the row a delete button and lets it count toward isOK.
        attachment.setNew(true);
        attachmentList.add(attachment);
    }

    private void createTable() {
        colFileName
                .setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getFileName()));

        colType.setCellValueFactory(
                data -> new SimpleStringProperty(data.getValue().getType()));
        // Shows the stored type code through AttachTypeTableCell, which turns it into a display
        // label.
        colType.setCellFactory(p -> {
            return new AttachTypeTableCell<>();
        });

        colOperat.setCellValueFactory(data -> {
            return setOperation(data.getValue());
        });
        tableAttachment.setItems(attachmentList);
        tableAttachment.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tableAttachment);
    }

    /**
     * Builds the per-row operation buttons. The one-element array lets the anonymous HBox's
     * toString return text assigned after the box is created.
     */
    protected ReadOnlyObjectWrapper<Object> setOperation(WorkflowAttachment attachment) {
        String[] opStr = new String[] {""};
        HBox box = new HBox() {
            @Override
            public String toString() {
                return opStr[0];
            }
        };
        // Only attachments uploaded in this dialog can be deleted; ones loaded from the
        // instruction get just the download button.
        if (attachment.isNew()) {
            Button btnDelete = new Button("删除");
            btnDelete.getStyleClass().add("btnOperation");
            box.setSpacing(10);
            box.setAlignment(Pos.CENTER);
            btnDelete.setOnAction(event -> {
                delete(attachment);
            });
            opStr[0] = "删除";
            box.getChildren().add(btnDelete);
        }

        Button btnDown = new Button("下载");
        btnDown.getStyleClass().add("btnOperation");
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER);
        btnDown.setOnAction(event -> {
            download(attachment);
        });
        opStr[0] = "删除";
        box.getChildren().add(btnDown);

        return new ReadOnlyObjectWrapper<Object>(box);
    }


    private void download(WorkflowAttachment attachment) {
        try {
            // The attachment's id is sent as the fileName query parameter.
            Response response = https.doGet("/workflow/file/download?fileName=" + attachment.getId());
            InputStream body = response.body().byteStream();
            if (body != null) {
                ExcelUtils.saveFile(body, attachment.getFileName());
            }
        } catch (Exception | MException e) {
            e.printStackTrace();
        }
    }

    private void delete(WorkflowAttachment attachment) {
        // The row is removed only when the user confirms; nothing is deleted on the server.
        if (alert.alert(Alert.AlertType.CONFIRMATION, "是否确认删除")) {
            attachmentList.remove(attachment);
        }
    }

    /**
     * Returns true at the first new attachment; attachments loaded through initialValues do not
     * count, so without a fresh upload the dialog shows an error and stays open.
     */
    protected boolean isOK(ButtonType bt) {
        for (WorkflowAttachment workflowAttachment : attachmentList) {
            if (workflowAttachment.isNew()) {
                return true;
            }
        }
        alert.alert(Alert.AlertType.ERROR, "请至少上传一个文件");
        return false;
    }

    public void initialValues() {
        // Appends without clearing, so a second call adds the same attachments again.
        attachmentList.addAll(instruction.getAttachments());
    }

    public ObInstruction getInstruction() {
        return this.instruction;
    }

    public void setInstruction(ObInstruction instruction) {
        this.instruction = instruction;
    }

    public ObservableList<WorkflowAttachment> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(ObservableList<WorkflowAttachment> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public String getUploadType() {
        return uploadType;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }

    /**
     * Maps "oa", "contract" and "confirmation" to their labels; any other non-null code shows
     * blank text and an empty cell shows none.
     */
    class AttachTypeTableCell<S> extends TableCell<S, String> {
        @Override
        public void updateItem(String item, boolean empty) {

            super.updateItem(item, empty);
            if (!empty && item != null) {
                if ("oa".equals(item)) {
                    setText("OA");
                } else if ("contract".equals(item)) {
                    setText("合同");
                } else if ("confirmation".equals(item)) {
                    setText("份额确认书");
                } else {
                    setText("");
                }
            } else {
                setText(null);
            }
        }
    }
}
