/*
 * Form tab for entering a new product's basic data: name, type, owning party, manager, shares,
 * description and start and end dates. initialize creates a Product entity for the form and a
 * separate one that it places in the product model as the common product. It then binds the
 * controls to the form's product, loads choices and defaults, and installs input formatters and
 * checks. saveBasic validates, adds the product on the first save and updates it on later ones,
 * keeping the model's common product in step with the form's product. A successful save sets
 * result to false and shows a success label for three seconds.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.Party;
import cms.tmx.entity.Product;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.ProductMngModel;
import cms.tmx.manage.models.ProductMngServiceImpl;

import java.time.LocalDate;
import java.util.Calendar;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AddProductBasic extends MxTabContent {
    @FXML
    private TextField txtProdName;

    @FXML
    private TextArea txtProdAttach;

    @FXML
    private Label lbProdNameErr;

    @FXML
    private Label lbTypeErr;

    @FXML
    private Label lbInstErr;

    @FXML
    private Label lbAlert;

    @FXML
    private DatePicker start_date;

    @FXML
    private DatePicker end_date;

    @FXML
    private TextField txtProdShare;

    @FXML
    private TextField txtProdMnger;

    @FXML
    private ComboBox<MxNode> cmbType;

    @FXML
    private ComboBox<Party> cmbOrgId;

    @FXML
    private Label labSuccess;

    @FXML
    public Button btnSaveBasic;

    @Inject
    private ProductMngModel productMngModel;

    /**
     * Entity edited by the form. It is distinct from the model's common product, which saveBasic
     * keeps in step with it.
     */
    private Product product;

    @Inject
    private ProductMngServiceImpl productMng;

    @Inject
    private PartyMngServiceImpl partyMng;

    @Inject
    private MxAlert mAlert;

    @Inject
    private MObjFactory of;

    private static final Logger logger = LogManager.getLogger(AddProductBasic.class);

    private ObservableList<Party> listParty = FxUtils.newList();

    private Party party;

    /**
     * Empty until the first successful add, then the id the service returned.
     */
    private  String productId="";

    /**
     * True until a save succeeds, then false; visible to other classes in this package.
     */
    BooleanProperty result = new SimpleBooleanProperty(true);

    @FXML
    public void initialize() {
        party = productMngModel.getParentParty();
        product = of.create(Product.class);
        labSuccess.setVisible(false);
        // The model gets its own new Product rather than the edited one; saveBasic copies the
        // form's product into it after each save.
        productMngModel.setCommonProduct(of.create(Product.class));
        // bind runs before initialValues so the defaults chosen there (party, first type, today's
        // start date) reach the product through the bindings and the party listener.
        bind();
        initialValues();
        addCheck();
    }

    private void addCheck() {

        // Name and manager match ASCII letters, digits, underscore, hyphen and characters in
        // U+4E00–U+9FA5.
        txtProdName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4E00-\u9FA5\\-]*",20));
        txtProdMnger.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4E00-\u9FA5\\-]*",20));
        // Shares match either a single 0 or a digit string not starting with 0: 250 matches, while
        // 0250 and -5 do not.
        txtProdShare.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$",15));
        txtProdAttach.setTextFormatter(new MxFormatter(1000));
        // Each error label is tied to a required value: a non-empty product name, a selected party
        // and a selected type.
        registerCheck(lbProdNameErr, TextFieldUtils.isNotEmpty(txtProdName));
        registerCheck(lbInstErr, cmbOrgId.valueProperty().isNotNull());
        registerCheck(lbTypeErr, cmbType.valueProperty().isNotNull());
    }

    private void initialValues(){
        try {
            // Party choices are the offspring of the user's party followed by the user's party
            // itself.
            listParty.addAll(partyMng.getPartyList(
                    partyMng.getUserParty().getId(),
                    PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING));
            listParty.addAll(new Party[] { partyMng.getParty(partyMng.getUserParty().getId()) });
            cmbOrgId.setItems(listParty);
            cmbOrgId.getSelectionModel().select(party);
            // Type choices are the children of the productType node, and the first one is selected
            // by default.
            MxNode node = MxNodeFactory.create("productType", "1");
            cmbType.setItems(node.getNodes());
            cmbType.getSelectionModel().select(0);
            DatePickerUtils.setDateLimit(start_date,end_date,false);
            // setFormat is given yyyy-MM-dd for both pickers; the product's date fields are bound
            // to the editors' text rather than to the picker values.
            DatePickerUtils.setFormat(start_date,"yyyy-MM-dd");
            DatePickerUtils.setFormat(end_date,"yyyy-MM-dd");
            setDefTime(start_date);
            // Not editable, so dates come from the calendar popup; the key filters in bind still
            // let Backspace and Delete clear the editor text.
            start_date.setEditable(false);
            end_date.setEditable(false);
        } catch (MException e) {
            // On failure the user sees the message and it is logged; lists loaded before the
            // exception stay in place.
            mAlert.alert(Alert.AlertType.ERROR,e.getMessage());
            logger.error(e,e);
        }
    }

    private void setDefTime(DatePicker picker){
        // Calendar.MONTH counts from 0, so 1 is added: in March it returns 2 and LocalDate.of
        // receives 3.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        picker.setValue(LocalDate.of(year,month,day));
    }

    private void bind() {
        // Bidirectional, so selecting the default type in initialValues also writes it into the
        // product.
        cmbType.valueProperty().bindBidirectional(product.typeProperty());

        txtProdName.textProperty().bindBidirectional(product.nameProperty());
        txtProdMnger.textProperty().bindBidirectional(product.managerProperty());
        txtProdAttach.textProperty().bindBidirectional(product.desProperty());
        txtProdShare.textProperty().bindBidirectional(product.sharesProperty());


        // Dates reach the product as the editor's text, not as the picker's LocalDate value.
        start_date.getEditor().textProperty().bindBidirectional(product.beginDateProperty());
        end_date.getEditor().textProperty().bindBidirectional(product.endDateProperty());
        // The party is copied one way as an id; a null selection leaves the previous id unchanged.
        cmbOrgId.getSelectionModel().selectedItemProperty().addListener((observable, oldvalue, newvlaue) -> {
            if (newvlaue != null) {
                product.setPartyId(newvlaue.getId());
            }
        });

        start_date.getEditor()
                .addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
                    // Backspace or Delete empties the whole date text at once, and the event is
                    // consumed so no single-character edit happens.
                    if (KeyCode.BACK_SPACE == event.getCode() || KeyCode.DELETE == event.getCode()) {
                        start_date.getEditor().setText("");
                        event.consume();
                    }
                });
        end_date.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (KeyCode.BACK_SPACE == event.getCode() || KeyCode.DELETE == event.getCode()) {
                end_date.getEditor().setText("");
                event.consume();
            }
        });

        // Error paths in saveBasic set this text and focus the label; it is cleared once the label
        // loses focus.
        lbAlert.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                lbAlert.setText("");
            }
        });
    }

    @FXML
    public boolean saveBasic() {
        if (!valid()) {
            return false;
        }
        // An empty id marks a product that has not been stored, so the first save adds it and
        // later saves update it.
        if (product.getId().isEmpty()) {
            try {
                productId = productMng.addProduct(product);
                product.setId(productId);
                // The common product is refreshed with the new id and fields, and then type and
                // party are locked in the form.
                productMngModel.getCommonProduct().update(product);
                cmbType.setDisable(true);
                cmbOrgId.setDisable(true);
            } catch (MException e) {
                logger.error(e, e);
                Platform.runLater(() -> {
                    lbAlert.setText(e.getMessage());
                    lbAlert.requestFocus();
                });
                return false;
            }
        } else {
            try {
                // Before the service call the product is updated from the common product with the
                // flag true; after the call the common product is updated from the product again.
                product.update(productMngModel.getCommonProduct(), true);
                productMng.updateProduct(product);
                productMngModel.getCommonProduct().update(product);
            } catch (MException e) {
                logger.error(e, e);
                Platform.runLater(() -> {
                    lbAlert.setText(e.getMessage());
                    lbAlert.requestFocus();
                });
                return false;
            }
        }
        // Marks the product as saved; the success label is hidden again after 3000 ms.
        result.setValue(false);
        labSuccess.setVisible(true);

        Timeline animation = new Timeline(new KeyFrame(
                javafx.util.Duration.millis(3000), event -> {
            labSuccess.setVisible(false);
        }));
        animation.setCycleCount(1);
        animation.setAutoReverse(false);

        animation.play();
        return true;
    }

    public Party getParty() {
        return party;
    }

    public void setParty(Party party) {
        this.party = party;
    }

    public TextArea getTxtProdAttach() {
        return txtProdAttach;
    }

    public void setTxtProdAttach(TextArea txtProdAttach) {
        this.txtProdAttach = txtProdAttach;
    }

    public ComboBox<MxNode> getCmbType() {
        return cmbType;
    }

    public void setCmbType(ComboBox<MxNode> cmbType) {
        this.cmbType = cmbType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public TextField getTxtProdName() {
        return txtProdName;
    }

    public void setTxtProdName(TextField txtProdName) {
        this.txtProdName = txtProdName;
    }

}
