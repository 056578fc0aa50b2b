/*
 * Dialog that creates a broker. Name, full name and code are bound to a Broker made in initialize.
 * Business types come from the node tree built for "business_type" and are chosen in a
 * CheckComboBox. Each text field and the type choice has an error label tied to a non-empty
 * condition. isOK collects the raw values of the checked types into the broker, calls addBroker,
 * and keeps the returned id for getBrokerId. If the call fails, isOK logs the error, shows the
 * message and returns false.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Broker;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.BrokerMngServiceImpl;

import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class AddBrokerDialog extends DialogObj {

	@FXML
	private TextField txtName;
	@FXML
	private TextField txtFullName;
	@FXML
	private TextField txtCode;
	@FXML
	private CheckComboBox<MxNode> ckCmbType;
	@FXML
	private Label lbNameErr;
	@FXML
	private Label lbFullErr;
	@FXML
	private Label lbCodeErr;
	@FXML
	private Label lbTypeErr;
	
	@Inject
	private MObjFactory of;
	private Broker broker;
	
	@FXML
	private Label lbAlert;
	@Inject
	private BrokerMngServiceImpl brokerMng;
	
	private String brokerId;

	private final static Logger logger = LogManager.getLogger(AddBrokerDialog.class);
	
	@FXML
	public void initialize() {
		broker = of.create(Broker.class);
		initialValues();
		bind();
		addCheck();
	}

	private void initialValues() {
		// The checkable items are the child nodes of the node the factory builds for
		// "business_type".
		MxNode node = MxNodeFactory.create("business_type", "Futures");
		ObservableList<MxNode> list = node.getNodes();
		ckCmbType.getItems().setAll(list);
	}
	
	private void addCheck() {
		// Name and full name admit only ASCII letters, digits and CJK ideographs, with no spaces
		// or punctuation. Code admits digits only.
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 20));
		txtFullName.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 20));
		txtCode.setTextFormatter(new MxFormatter("[0-9]*", 20));
		registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
		registerCheck(lbFullErr, txtFullName.textProperty().isNotEmpty());
		registerCheck(lbCodeErr, txtCode.textProperty().isNotEmpty());
		// The binding depends on the checked-items list, so it is recomputed whenever an item is
		// checked or unchecked. It is false while nothing is checked.
		registerCheck(lbTypeErr, Bindings.createBooleanBinding(() -> !ckCmbType.getCheckModel().getCheckedItems().isEmpty(), ckCmbType.getCheckModel().getCheckedItems()));
	}
	
	private void bind() {
		txtName.textProperty().bindBidirectional(broker.nameProperty());
		txtFullName.textProperty().bindBidirectional(broker.fullNameProperty());
		txtCode.textProperty().bindBidirectional(broker.codeProperty());
	}
	
	@Override
	public boolean isOK(ButtonType bt) {
		try {
			// A new list is built on each call, so a retry after a failure does not carry over
			// earlier types. For example, checking two items gives a list of their two raw values
			// in checked order.
			List<String> listType = new LinkedList<>();
			ckCmbType.getCheckModel().getCheckedItems().forEach(node -> listType.add(node.getRaw()));
			broker.setTypes(listType);
			// brokerId stays null until addBroker returns an id.
			brokerId = brokerMng.addBroker(broker);
			return true;
		} catch (MException e) {
			logger.error(e, e);
			// The message and focus are set through runLater, after the current event handling has
			// finished.
			Platform.runLater(() -> {
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});
			return false;
		}
		
	}
	
	public TextField getTxtName() {
		return txtName;
	}
	public void setTxtName(TextField txtName) {
		this.txtName = txtName;
	}
	public TextField getTxtCode() {
		return txtCode;
	}
	public void setTxtCode(TextField txtCode) {
		this.txtCode = txtCode;
	}
	public String getBrokerId() {
		return brokerId;
	}
	public void setBrokerId(String brokerId) {
		this.brokerId = brokerId;
	}
	
}
