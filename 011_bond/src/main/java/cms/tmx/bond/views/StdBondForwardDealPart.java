/*
 * Shows a paged, searchable table of standard-bond forward executions. refresh asks the injected
 * model to query, and the page base pulls rows through getList and filters them with predicate
 * against the search box.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.StdBondForwardDealModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ObExecutionStdBond;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.utils.SideCell;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;

import javax.inject.Inject;

public class StdBondForwardDealPart extends MxPagePart<Execution, ObExecutionStdBond> {
	
	@FXML private TableColumn<Execution, String> contextId;
	@FXML private TableColumn<Execution, MxNode> side;
	
	@Inject
	private StdBondForwardDealModel model;
	@Inject
	private MxAlert alert;

	/**
	 * Wires the column value factories and renders the side column with SideCell; an empty
	 * placeholder label hides the default no-content text.
	 */
	protected void createTableView() {
		TableUtils.initValueFactory(tableView);
		
		side.setCellFactory(column -> new SideCell());
		
		tableView.setPlaceholder(new Label());
		tableView.setItems(mxList.getPageList());
	}
	
	@FXML
	protected void refresh(){
		// On failure, the message is shown in an error alert on the FX thread and also logged.
		try { 
			model.query();
		} catch (IOException | MException e) {
			Platform.runLater(()->{
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			});
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Keeps a row when the uppercased security id contains the trimmed, uppercased search text
	 * (e.g. "abc" matches "ABC123"), or when the symbol contains it as-is.
	 */
	@Override
	protected boolean predicate(Execution t) {
		String text = searchText.getText().trim().toUpperCase();
		String code = t.getInstrument().getSecurityId().toUpperCase();
		if (!code.contains(text) && !t.getInstrument().getSymbol().contains(text)) {
			return false;
		}
		return true;
	}

	/**
	 * Supplies the model's current list as the source rows for paging and filtering.
	 */
	protected List<Execution> getList() {
		return model.getList();
	}

	@Override
	protected MxModel getModel() {
		return model;
	}

	public void exportExcel() {
		
	}

	public void defaultSort() {
		
	}
	
}
