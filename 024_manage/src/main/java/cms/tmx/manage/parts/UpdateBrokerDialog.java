/*
 * Edits an existing broker in the AddBrokerDialog.fxml layout. setBroker must be called before
 * initialize, which fills the trade-type choices from the "business_type" node, pre-checks the
 * broker's current types, binds name, full name and code to the broker and registers the four
 * checks. isOK replaces the broker's type list with the checked items and calls
 * BrokerMngServiceImpl.updateBroker; on MException it shows the message and returns false. Because
 * the text fields are bound bidirectionally, the broker already holds typed edits before isOK
 * runs.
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

public class UpdateBrokerDialog extends DialogObj {

    @FXML
    private TextField txtName; // 经纪商简称

    @FXML
    private TextField txtFullName; // 经纪商全称

    @FXML
    private TextField txtCode; // 代码

    @FXML
    private CheckComboBox<MxNode> ckCmbType; // 交易品种

    @FXML
    private Label lbNameErr; // 不能为空

    @FXML
    private Label lbFullErr; // 不能为空

    @FXML
    private Label lbCodeErr; // 不能为空

    @FXML
    private Label lbTypeErr; // 至少选择一个

    @Inject
    private MObjFactory of;

    private Broker broker;

    @FXML
    private Label lbAlert;

    @Inject
    private BrokerMngServiceImpl brokerMng;

    // 选中的经纪商 对应 id
    private String brokerId;

    @Inject
    public UpdateBrokerDialog() {
        super("AddBrokerDialog.fxml");
    }

    private static final Logger logger = LogManager.getLogger(AddBrokerDialog.class);

    @FXML
    public void initialize() {
        initialValues();
        bind();
        addCheck();
    }

    private void initialValues() {
        MxNode node = MxNodeFactory.create("business_type", "Futures");
        ObservableList<MxNode> list = node.getNodes();
        // setAll replaces any items from the layout, so the choices are exactly the node's
        // children.
        ckCmbType.getItems().setAll(list);

        for (MxNode item : list) {
            // An item is checked only when its raw value is one of the broker's types.
            if (broker.getTypes().contains(item.getRaw())) {
                ckCmbType.getCheckModel().check(item);
            }
        }
    }

    private void addCheck() {
        txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9一-龥]*", 20));
        txtFullName.setTextFormatter(new MxFormatter("[A-Za-z0-9一-龥]*", 20));
        txtCode.setTextFormatter(new MxFormatter("[0-9]*", 20));
        registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
        registerCheck(lbFullErr, txtFullName.textProperty().isNotEmpty());
        registerCheck(lbCodeErr, txtCode.textProperty().isNotEmpty());
        // Recomputed whenever the checked list changes: true while at least one type is checked,
        // so unchecking the last one marks lbTypeErr.
        registerCheck(lbTypeErr, Bindings.createBooleanBinding(() -> {
            return !ckCmbType.getCheckModel().getCheckedItems().isEmpty();
        }, ckCmbType.getCheckModel().getCheckedItems()));
    }

    private void bind() {
        txtName.textProperty().bindBidirectional(broker.nameProperty());
        txtFullName.textProperty().bindBidirectional(broker.fullNameProperty());
        txtCode.textProperty().bindBidirectional(broker.codeProperty());
    }

    @Override
    public boolean isOK(ButtonType bt) {

        try {
            // Each save rebuilds the broker's types from the raw values of the checked items; for
            // example a broker with types [B] where the user also checks C is saved with B and C.
            List<String> listType = new LinkedList<>();
            ckCmbType.getCheckModel().getCheckedItems().forEach(node -> listType.add(node.getRaw()));
            broker.setTypes(listType);
            brokerMng.updateBroker(broker);
            return true;
        } catch (MException e) {
            logger.error(e, e);
            // Runs later on the FX thread so the alert text and focus are set after the handler
            // returns.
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

    public Broker getBroker() {
        return broker;
    }

    /**
     * Must be called before initialize; a broker set afterwards is neither bound nor pre-checked.
     */
    public void setBroker(Broker broker) {
        this.broker = broker;
    }

}
