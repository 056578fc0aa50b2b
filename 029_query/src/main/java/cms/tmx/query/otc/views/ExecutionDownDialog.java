/*
 * Dialog listing the attachments of one OTC execution, with file name, type label and a per-row
 * download button. initialize (called for FXML) wires the columns and binds the table to
 * attachmentList. The caller sets the execution and then calls initialValues to fill the list. A
 * download sends a GET to the workflow download path with the attachment id and saves the returned
 * stream under the attachment's file name.
 */
package cms.tmx.query.otc.views;

import cms.tmx.core.MException;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.api.strategy.dto.ObExecutionOtc;
import cms.tmx.http.workflow.dto.WorkflowAttachment;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.web.api.core.HttpClientService;

import java.io.InputStream;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import okhttp3.Response;

public class ExecutionDownDialog extends DialogObj {

	
    @FXML private TableView<WorkflowAttachment> tableAttachment;
    @FXML private TableColumn<WorkflowAttachment, String> colFileName;
    @FXML private TableColumn<WorkflowAttachment, String> colType;
    @FXML private TableColumn<WorkflowAttachment, Object> colOperat;
    
    private ObExecutionOtc execution;
    @Inject
    private HttpClientService https;
    
    /**
     * The table is bound to the list object held when createTable runs; initialValues refills that
     * object with setAll.
     */
    private ObservableList<WorkflowAttachment> attachmentList = FxUtils.newList();
	@Override
	public ButtonType[] getTypes() {
	    // The only button offered is OK.
	    return new ButtonType[] { ButtonType.OK };
	}
	
	@FXML
	public void initialize(){
		createTable();
	}
	

    private void createTable(){
		colFileName.setCellValueFactory(data-> new SimpleStringProperty(data.getValue().getFileName()));
		colType.setCellValueFactory(data-> new SimpleStringProperty(data.getValue().getType()));
		// Type codes are shown through AttachTypeTableCell, which maps them to labels.
		colType.setCellFactory(cell-> new AttachTypeTableCell<>());
		// Each cell value is a new HBox holding a download button bound to that row's attachment.
		colOperat.setCellValueFactory(data->{
			return setOperation(data.getValue());
		});
		
		tableAttachment.setItems(attachmentList);
		// An empty label replaces the default placeholder text when there are no attachments.
		tableAttachment.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableAttachment);
    }
    
    private ReadOnlyObjectWrapper<Object> setOperation(WorkflowAttachment attachment){
		// A one-element array lets the anonymous HBox's toString read a value assigned after the
		// box is created.
		String[] opStr = {""};//删除操作作为文字显示
		HBox box = new HBox(){
			public String toString(){
				return opStr[0];
			}
		};
		
		Button btnDown = new Button("下载");
		btnDown.getStyleClass().add("btnOperation");
		
		box.setSpacing(10);
		box.setAlignment(Pos.CENTER);
	
		btnDown.setOnAction(event->{
			download(attachment);
		});
		
		opStr[0] = "删除";
		box.getChildren().add(btnDown);
			
		return new ReadOnlyObjectWrapper<Object>(box);		
    }
    
    private void download(WorkflowAttachment attachment){
    	try {
			// The fileName parameter carries the attachment id, not its file name.
			Response response = https.doGet(new StringBuilder("/workflow/file/download?fileName=")
					.append(attachment.getId()).toString());
			InputStream body = response.body().byteStream();
			// The file is saved only when a stream is present; any failure is printed to the stack
			// trace and nothing is shown to the user.
			if(body != null){
				ExcelUtils.saveFile(body, attachment.getFileName());
			}
		} catch (Exception | MException e) {
			e.printStackTrace();
		}
    }
    
	
	public void initialValues() {
		// setExecution must be called first; the rows are replaced by the execution's attachments.
		attachmentList.setAll(execution.getAttachments());
	}

    public ObservableList<WorkflowAttachment> getAttachmentList() {
		return attachmentList;
	}


	public void setAttachmentList(
			ObservableList<WorkflowAttachment> attachmentList) {
		this.attachmentList = attachmentList;
	}


	public ObExecutionOtc getExecution() {
		return execution;
	}


	public void setExecution(ObExecutionOtc execution) {
		this.execution = execution;
	}
	
	class AttachTypeTableCell<S> extends TableCell<S, String>{
		@Override
		public void updateItem(String item, boolean empty){
			// super.updateItem runs first so the cell's empty and item state are set before the
			// text changes.
			super.updateItem(item, empty);
			if(empty || item == null){
				setText(null);
			}else{
				// Known codes map to labels; any other code shows empty text.
				if("confirmation".equals(item)){
					this.setText("份额确认书");
				}else if("oa".equals(item)){
					this.setText("OA");
				}else if("contract".equals(item)){
					this.setText("合同");
				}else{
					this.setText("");
				}
			}
		}
	}
	
}
