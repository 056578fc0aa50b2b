/*
 * A variant of the account detail part that gives the account-name column a tooltip and exports
 * under a different sheet name. Its createTableView override sets up the name column before
 * handing over to the parent's column and menu setup. finalize passes on anything thrown by the
 * parent's finalize without declaring a checked exception.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.query.current.models.InstructionShortcutModel;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CcsAcctDetailShortcutPart extends CcsAcctDetailPart {
	
	@Inject private InstructionShortcutModel shortModel;
	@FXML private TableColumn<CcsFundAccount, String> colAccName;
	private	static final Logger logger = LogManager.getLogger(CcsAcctDetailPart.class);
	
	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable thrown) {
			// Lets any Throwable from super.finalize propagate even though this override declares
			// no throws clause.
			throw rethrow(thrown);
		}
	}
	
	@Override
	@FXML
	public void initialize() {
		super.initialize();
		
		this.createTableView();
	}
	
	@Override
	protected void createTableView() {
		colAccName.setCellValueFactory(data -> data.getValue().accountNameProperty());
		// The tooltip shows the account name of the row, or an empty string when the cell has no
		// row value.
		colAccName.setCellFactory(column -> new TooltipTableCell<CcsFundAccount, String>() {
			@Override
			public String tooltip() {
				return getValue() == null ? "" : getValue().accountNameProperty().get();
			}
		});
		
		super.createTableView();
	}

	@Override
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(this.tableAcc, "资金查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
	
	// Rethrows a checked throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable leaves unchanged and
		// unchecked. The return type exists only so callers can write throw rethrow(...).
		throw (T) thrown;
	}
	
}
