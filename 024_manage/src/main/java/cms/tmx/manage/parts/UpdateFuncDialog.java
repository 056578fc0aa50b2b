/*
 * Edits a function module. initialize fills the type combo from the "module_type" node with a
 * value-keyed converter and autocompletion, binds the fields to the FuncModule and registers the
 * checks. saveBasic compares the current id with the id the module had when opened. An unchanged
 * id is saved with updateFunc; a changed id is saved as a new module, the old id is deleted, and
 * the new id becomes the remembered one. Success shows a label for three seconds; errors show in
 * lbAlert, which clears when it loses focus.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.search.Search;
import cms.tmx.core.MException;
import cms.tmx.entity.FuncModule;
import cms.tmx.entity.Party;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.FuncMngServiceImpl;

import java.util.HashMap;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateFuncDialog extends DialogObj {

	@FXML
	private TextField txtParent;

	@FXML
	private TextField txtName;

	@FXML
	private TextField txtSort;

	@FXML
	private TextField txtId;

	@FXML
	private Label lbNameErr;

	@FXML
	private Label lbSortErr;

	@FXML
	private Label lbAlert;

	@FXML
	private Label lbTypeErr;

	@FXML
	private ComboBox<MxNode> cmbType;

	@FXML
	private Label labSuccess;

	@FXML
	private Button btnSaveBasic;

	@FXML
	private Label lbIdErr;

	@Inject
	private FuncMngServiceImpl funcMng;

	@Inject
	private FuncModule func;
	private Party party;

	/**
	 * Id of the module as stored; compared against func.getId() on each save to choose between
	 * update and replace.
	 */
	private String newFuncId = "";// 新功能模块主键
	private static final Logger logger = LogManager.getLogger(UpdateFuncDialog.class);

	@FXML
	public void initialize() {
		labSuccess.setVisible(false);
		MxNode node = MxNodeFactory.create("module_type", "1");
		cmbType.setItems(node.getNodes());
		// Read before bind so it holds the id the module had on opening; setfunc must therefore be
		// called before initialize.
		newFuncId = func.getId();

		Map<String, MxNode> map = new HashMap<>();
		// Keyed by each node's value; if two nodes share a value, the later one replaces the
		// earlier in the map.
		for (MxNode n : node.getNodes()) {
			map.put(n.getValue(), n);
		}

		MxConverter<MxNode> conver = new MxConverter<>(map);
		cmbType.setConverter(conver);

		MxNodeSuggest suggest = MxNodeSuggest.getMxNodeSuggest();
		suggest.addPossibleSuggestions(node.getNodes());

		Search.bindAutoCompletion(cmbType.getEditor(), suggest, conver);

		bind();
		addCheck();
	}

	private void bind() {
		txtName.textProperty().bindBidirectional(func.nameProperty());
		MxBindings.bindSI(txtSort.textProperty(), func.sortProperty());
		txtId.textProperty().bindBidirectional(func.idProperty());
		txtParent.textProperty().bindBidirectional(func.parentNameProperty());
		cmbType.valueProperty().bindBidirectional(func.moduleTypeProperty());

		lbAlert.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				lbAlert.setText("");
			}
		});
	}

	private void addCheck() {
		txtId.setTextFormatter(new MxFormatter("[0-9]*", 6));
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_一-龥\\-]*", 20));
		// The pattern matches a lone 0 or a number without a leading zero, e.g. "0" and "120"
		// match but "05" does not.
		txtSort.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 3));
		registerCheck(lbIdErr, Bindings.createBooleanBinding(() -> {
			// Only a six-character id passes; with the digits-only pattern above, "123456" passes
			// and "12345" marks lbIdErr.
			if (txtId.getText().length() == 6) {
				return true;
			} else {
				return false;
			}
		}, txtId.textProperty()));
		registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
		registerCheck(lbSortErr, txtSort.textProperty().isNotEmpty());

		registerCheck(lbTypeErr, cmbType.getSelectionModel().selectedItemProperty().isNotNull());
	}

	@FXML
	public boolean saveBasic() {

		if (!valid()) {
			return false;
		}

		try {
			// With an empty remembered id no service call is made, yet the success label is still
			// shown.
			if (!newFuncId.isEmpty()) {
				// 修改功能模块
				if (newFuncId.equals(func.getId())) {
					funcMng.updateFunc(func);
				} else {
					// Add runs before delete, so if addFunc throws the old module is kept; if
					// delFuc throws after the add, both ids exist and newFuncId still holds the
					// old one.
					funcMng.addFunc(func);
					funcMng.delFuc(newFuncId);
					newFuncId = func.getId();
				}
			}
		} catch (MException e) {
			logger.error(e, e);
			Platform.runLater(() -> {
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});
			return false;
		}

		labSuccess.setVisible(true);

		Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), e -> labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return true;
	}

	@Override
	public ButtonType[] getTypes() {
		// Only Cancel is offered; saving goes through saveBasic instead of the dialog's OK.
		return new ButtonType[] { ButtonType.CANCEL };
	}

	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}

	public TextField getTxtName() {
		return txtName;
	}

	public void setTxtName(TextField txtName) {
		this.txtName = txtName;
	}

	public TextField getTxtSort() {
		return txtSort;
	}

	public void setTxtSort(TextField txtSort) {
		this.txtSort = txtSort;
	}

	public FuncModule getfunc() {
		return func;
	}

	public void setfunc(FuncModule func) {
		this.func = func;
	}

	public static void main(String[] args) {

	}

}
