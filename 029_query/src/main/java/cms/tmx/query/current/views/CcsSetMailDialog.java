/*
 * Shows a dialog table of fund accounts with a row number, invest id, account name and an editable
 * email column, and saves the whole list through the injected model. The table is bound to
 * whatever the list field holds when createTable runs from initialize, so setList has to have been
 * called by then. Email edits arrive as commit events from the custom cell and are checked against
 * the EMAIL pattern. Rejected or blank values are restored to the row's previous email by tasks
 * queued with Platform.runLater. save shows the success label, or logs the failure and shows it in
 * an error alert.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.query.current.models.PositionCarriedForwardModel;
import cms.tmx.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.DefaultStringConverter;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class CcsSetMailDialog extends DialogObj{
	
	@FXML
    private TableView<FundAccount> tableItems;
    @FXML
    private TableColumn<FundAccount,String> index,colAcc,colAccName,colMail;
    @FXML
    private Label labSuccess;// 成功label
    @Inject
    private PositionCarriedForwardModel model;
    private ObservableList<FundAccount> list;
    @Inject
    private MxAlert alert;
    
    private static final Logger logger = Logger.getLogger(CcsSetMailDialog.class);
    private static final String EMAIL = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
    
    /**
     * Holds the previous email of the row being committed, reassigned on every commit and read by
     * the revert task queued for a rejected address.
     */
    String oldValue = "";
	@FXML
	public void initialize() {
		labSuccess.setVisible(false);
		createTable();
	}
	
	@FXML
	public void save() {
		try {
			model.updateAccntEmail(list);
			labSuccess.setVisible(true);
		} catch (MException e) {
			logger.error("更新邮箱失败"+e.getMessage(),e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
	
	protected void createTable(){
        // The row number is the item's position plus one, so the first row shows "1". indexOf
        // matches by equals, so equal items would share the first match's number.
        index.setCellValueFactory(data ->new ReadOnlyStringWrapper(String.valueOf(data.getTableView().getItems().indexOf(data.getValue()) + 1)));
        colAcc.setCellValueFactory(m -> m.getValue().investIdProperty());
        colAccName.setCellValueFactory(m -> m.getValue().accountNameProperty()); 
        colMail.setCellValueFactory(m -> m.getValue().emailProperty());
        
        // Uses a cell that also commits when its text field loses focus, not only on Enter.
        colMail.setCellFactory((pw) -> new MxEditTableCell<>());
        colMail.setEditable(true);
        colMail.addEventHandler(TableColumn.editCommitEvent(), (handler)->{
        	String newValue = handler.getNewValue().toString().trim();
        	oldValue = "";
        	if(handler.getOldValue() != null) oldValue = handler.getOldValue().toString();
        	
        	FundAccount acc = (FundAccount) handler.getRowValue();
            
        	if(acc!=null){
        		 // The value has already been trimmed, so a blank entry takes the else branch.
        		 if(newValue.chars().count()>0L){
 	                 boolean flag = StringUtils.patternCheck(EMAIL, newValue);
 	                 if(!flag){
 	                	 // The exception only carries the message. The alert and the revert are
 	                	 // queued so that they run after the column's own handler has stored the
 	                	 // rejected text, and return keeps the new value from being set here.
 	                	 try {
							throw new MException(0, "邮箱地址不符合要求");
						} catch (MException e) {
							
							Platform.runLater(()->{
								alert.alert(Alert.AlertType.ERROR,e.getMessage());
								logger.error(e.getMessage(),e);
								acc.setEmail(oldValue);
							});
							return;
						}
 	                 }
 	                acc.setEmail(newValue);
        		 }else{
        			 // The column's own commit handler runs after this one, so the old email is put
        			 // back later on the FX thread.
        			 final String keep = oldValue;
        			 Platform.runLater(()->acc.setEmail(keep));
        		 }
        	}
        });
        
        // An empty label keeps an empty table blank instead of showing the default placeholder
        // text.
        tableItems.setPlaceholder(new Label());
        tableItems.setItems(list);
        tableItems.setEditable(true);
    } 
	
	public void setList(List<FundAccount> list){
		// The observable list wraps and is backed by the given list, so the list passed in is the
		// one that later reaches updateAccntEmail.
		this.list = FXCollections.observableList(list);
	}
	
	/**
	 * Text-field cell that also commits its current text when the field loses focus.
	 */
	private class MxEditTableCell<S> extends TextFieldTableCell<S, String>{
		
		private TextField textField;

		public MxEditTableCell() {
			super();
			setConverter(new DefaultStringConverter());
		}

		@Override
		public void startEdit() {
			super.startEdit();
			try {
				if(textField == null){
					// TextFieldTableCell keeps its editor in a private field, so reflection is
					// used to reach it. Because the field is cached, the focus listener is
					// attached only once per cell. If the lookup fails, the trace is printed and
					// the cell edits without committing on focus loss.
					Field field = getClass().getSuperclass().getDeclaredField("textField");
					field.setAccessible(true);
					textField = (TextField) field.get(this);
					if(textField != null){
						textField.focusedProperty().addListener(lstnFocus);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void cancelEdit() {
			super.cancelEdit();
			setText(getItem());
			setGraphic(null);
		}
		
		@Override
		public void commitEdit(String newValue) {
			// super.commitEdit does nothing once editing has ended. In that case, and only when
			// the value actually changed, the commit event is fired on the column directly so the
			// column's handlers still see the change.
			if (!isEditing() && !newValue.equals(getItem())) {
	            final TableView<S> table = getTableView();
	            if (table != null) {
	                final TableColumn<S, String> col = getTableColumn();

	                final TableColumn.CellEditEvent<S, String> event =
	                        new TableColumn.CellEditEvent<>(table,
	                                new TablePosition<S, String>(table, getIndex(), col),
	                                TableColumn.editCommitEvent(),
	                                newValue);
	                Event.fireEvent(col, event);
	            }
	        }
	        // inform parent classes of the commit, so that they can switch us
	        // out of the editing state.
	        super.commitEdit(newValue);
		}
		
		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			if(empty){
				setText(null);
				setGraphic(null);
			}else{
				// While editing, the cell shows the text field filled with the current value,
				// sized to the cell width minus the graphic gap on both sides.
				if(isEditing()){
					if(textField != null){
						textField.setText(getString());
						textField.setMinWidth(getWidth()-getGraphicTextGap()*2);
					}
					setText(null);
					setGraphic(textField);
				}else{
					setText(getString());
					setGraphic(null);
				}
			}
		}
		
		private String getString(){
			return getItem() == null? "" : getItem().toString();
		}
		
		/**
		 * Committing on focus loss keeps text that is typed and then clicked away from.
		 */
		private ChangeListener<Boolean> lstnFocus = (ob,old,now) ->{
			if(!now && textField != null){
				commitEdit(textField.getText());
			}
		};
		
	}

	@Override
	public ButtonType[] getTypes() {
		// Declares no button types; saving goes through the FXML save action.
		return new ButtonType[]{};
	}

}
