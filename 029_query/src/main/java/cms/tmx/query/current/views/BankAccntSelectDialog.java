/*
 * Dialog that lists a counterparty's bank account numbers as check-box rows and lets the user pick
 * one of them. setPartyAccount must be called before FXML runs initialize, because initialValues
 * reads partyAccount at once. On OK, the checked row's number is written back into the same
 * CounterPartyAccount object.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.TableUtils;
import cms.tmx.http.workflow.dto.CounterPartyAccount;
import cms.tmx.javafx.MxList;

import java.lang.reflect.Field;

import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;

public class BankAccntSelectDialog extends DialogObj {

	private CounterPartyAccount partyAccount;
	@FXML
	private TableView<BankAcc> tableBankAcc;
	@FXML
	protected TableColumn<BankAcc, Boolean> colSelected;
	@FXML
	protected TableColumn<BankAcc, String> colBankAccNo;
	
	protected MxList<BankAcc> mxList = new MxList<BankAcc>();
	
	@FXML
	public void initialize() {
		createTable();
		initialValues();
	}
	
	private void createTable() {
		
		colSelected.setCellValueFactory(data -> {
			return data.getValue().selectedProperty();
		});
		colSelected.setCellFactory(column -> new MxCheckBoxTableCellBank());
		colSelected.setSortable(false);
		colSelected.getTableView().setEditable(true);
		colBankAccNo.setCellValueFactory(param -> param.getValue().idProperty());
		
		tableBankAcc.setItems(mxList.getList());
		tableBankAcc.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableBankAcc);
	}
	
	/**
	 * Every checked row writes its number in turn, so the last checked row wins. With no row
	 * checked, the earlier selection stays. The method always returns true, so the dialog is
	 * always accepted.
	 */
	protected boolean isOK(ButtonType bt) {
		for (BankAcc bankAcc : tableBankAcc.getItems()) {
			if(bankAcc.isSelected() == true) {
				partyAccount.setSelectedAccNO(bankAcc.getId());
			}
		}
		return true;
	}
	
	private void initialValues() {
		mxList.clear();
		for(String accntNo : partyAccount.getAccountNo()) {
			BankAcc acc = new BankAcc();
			// The row matching the current selection starts out checked. getSelectedAccNO() is
			// dereferenced here, so it must not be null.
			if(partyAccount.getSelectedAccNO().equals(accntNo)) {
				acc.setSelected(true);
			}else {
				acc.setSelected(false);
			}
			acc.setId(accntNo);
			mxList.add(acc);
		}
	}
	
 	/**
 	 * A check-box cell that highlights its row with the "mselected" pseudo class and keeps at most
 	 * one row checked.
 	 */
 	private class MxCheckBoxTableCellBank extends CheckBoxTableCell<BankAcc, Boolean> {
		private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");
		private CheckBox checkbox;
		
		public MxCheckBoxTableCellBank() {
			super();
		}
		
		@Override
		public void updateItem(Boolean item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				try {
					// the check box is private in CheckBoxTableCell, so it is read by reflection
					Field field = getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox =(CheckBox) field.get(this);
					
					// The listener is added once per check box, not on every update of a reused cell.
					if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
						checkbox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
							getTableRow().pseudoClassStateChanged(MXSELECTED, now);
						});
					}
					if (getTableRow() == null || getTableRow().getItem() == null) {
						return;
					}
					BankAcc acc = BankAcc.class.cast(getTableRow().getItem());
					// Binding disable to the row's own selected flag stops a checked box from
					// being unchecked directly. The choice moves only when the user checks another
					// row.
					disableProperty().bind(acc.selectedProperty());
					getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
					// When this row becomes checked, every other row is cleared. For example, if A
					// is checked and the user checks B, B's update unchecks A.
					if(item== true){
						for(BankAcc bankAcc : getTableView().getItems()) {
							if(!acc.equals(bankAcc)) {
								bankAcc.setSelected(false);
							}
						}
					}
				} catch (Exception e) {
					// A reflection failure is only printed, and the cell keeps the default
					// check-box behaviour.
					e.printStackTrace();
				}
				
			} else {
				setText(null);
				setGraphic(null);
			}
		}
	}
	public CounterPartyAccount getPartyAccount() {
		return partyAccount;
	}

	public void setPartyAccount(CounterPartyAccount partyAccount) {
		this.partyAccount = partyAccount;
	}
}
