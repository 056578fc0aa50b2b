/*
 * Edits a third-level function module through controls bound both ways to the injected FuncModule,
 * so edits change the module directly. initialize fills the identifier and function lists, records
 * the id stored on opening, binds the fields and adds formatters and checks. setInteface replaces
 * interfaceList through a picker, and saveBasic validates, writes that list into the module, then
 * updates the module or re-creates it under an edited id.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.search.Search;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.FuncModule;
import cms.tmx.entity.Party;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.FuncMngServiceImpl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * 类名称: UpdateFuncThreeDialog
 * </p>
 * <p>
 * 类描述: 树形结构第三层节点 维护功能特殊对话框
 * </p>
 */
public class UpdateFuncThreeDialog extends DialogObj {
    @FXML
    private ComboBox<MxNode> cmbIdentify;
    @FXML
    private ComboBox<MxNode> cmbFunc;
    @FXML
    private TextField txtParent;
    @FXML
    private TextField txtName;
    @FXML
    private TextField txtSort;
    @FXML
    private TextField txtPri;
    @FXML
    private TextField txtId;
    @FXML
    private Label lbNameErr;
    @FXML
    private Label lbSortErr;
    @FXML
    private Label lbIdentiErr;
    @FXML
    private Label lbFuncErr;
    @FXML
    private Label lbAlert;
    @FXML
    private Label lbPrIErr;
    @FXML
    private Button btnSet;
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
    @Inject
    private MObjFactory of;
    @Inject
    private DialogFactory df;
    @Inject
    private MxAlert mAlert;

    private Party party;
    /**
     * Id the module is stored under; saveBasic compares it with the edited id on each save.
     */
    private String newFuncId = "";

    private static final Logger logger = LogManager.getLogger(UpdateFuncThreeDialog.class);
    // 记录用户可访问的Interface列表
    private List<String> interfaceList = new LinkedList<String>();

    private static final String UNDEFINED = "unDefined";

    @FXML
    public void initialize() {
        // 设置保存成功和失败标签初始时不可见
        labSuccess.setVisible(false);

        initValues();

        // Read before bind() so that later edits in txtId, which reach func through the binding,
        // leave it unchanged.
        newFuncId = func.getId();

        bind();

        addCheck();
    }

    private void initValues() {
        // 默认加载维护功能标识节点
        MxNode node = MxNodeFactory.create("identifier", "100001");
        cmbIdentify.setItems(node.getNodes());
        // 加载当前模块标识对应的功能节点，失败时置为空列表
        try {
            // Choices depend on the module's identifier; a missing identifier or any failure lands
            // in the catch, which sets an empty list so the dialog still opens.
            MxNode node2 = MxNodeFactory.create(func.getIdentifier().getRaw(), UNDEFINED);
            cmbFunc.setItems(node2.getNodes());

            // Node values key the converter's lookup, and the last node wins on a duplicate value;
            // the same converter serves the editor's auto-completion, so both use one mapping.
            Map<String, MxNode> map = new HashMap<String, MxNode>();
            for (MxNode n : node2.getNodes()) {
                map.put(n.getValue(), n);
            }
            MxConverter<MxNode> conver = new MxConverter<MxNode>(map);
            cmbFunc.setConverter(conver);

            MxNodeSuggest suggest = MxNodeSuggest.getMxNodeSuggest();
            suggest.addPossibleSuggestions(node2.getNodes());
            Search.bindAutoCompletion(cmbFunc.getEditor(), suggest, conver);
        } catch (Exception e) {
            MxNode node2 = MxNodeFactory.create("", "");
            cmbFunc.setItems(node2.getNodes());
            logger.error(e, e);
        }

        // 设置按钮样式
        btnSet.getStyleClass().add("btnOperation");

        // The identifier is shown but locked, and interfaces change only through the picker, never
        // by typing.
        cmbIdentify.setDisable(true);
        txtPri.setEditable(false);
        interfaceList = func.getInterfaceList();
        txtPri.setText(interfaceList.toString());
    }

    /**
     * 绑定控件
     */
    private void bind() {
        txtName.textProperty().bindBidirectional(this.func.nameProperty());
        MxBindings.bindSI(txtSort.textProperty(), func.sortProperty());
        txtParent.textProperty().bindBidirectional(this.func.parentNameProperty());
        cmbIdentify.valueProperty().bindBidirectional(this.func.identifierProperty());
        txtId.textProperty().bindBidirectional(func.idProperty());
        cmbFunc.valueProperty().bindBidirectional(this.func.controlIdProperty());
        cmbIdentify.setDisable(true);

        // saveBasic puts errors here and focuses the label; losing focus clears the message.
        lbAlert.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (!newValue)
                lbAlert.setText("");
        });
    }

    /**
     * 检查属性
     */
    private void addCheck() {

        txtId.setTextFormatter(new MxFormatter("[0-9]*", 6));
        txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\\u4e00-\\u9fa5\\-]*", 20));
        txtSort.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 3));

        // Passes only at exactly six characters: "123456" passes, "12345" does not.
        registerCheck(lbIdErr, Bindings.createBooleanBinding(() -> {
            if (txtId.getText().length() == 6)
                return true;
            return false;
        }, txtId.textProperty()));
        registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
        registerCheck(lbSortErr, txtSort.textProperty().isNotEmpty());
        // setInteface writes an empty string when the picker returns no interfaces, which makes
        // this check fail.
        registerCheck(lbPrIErr, txtPri.textProperty().isNotEmpty());
        registerCheck(lbIdentiErr, cmbIdentify.getSelectionModel().selectedItemProperty().isNotNull());
        registerCheck(lbFuncErr, cmbFunc.getSelectionModel().selectedItemProperty().isNotNull());
    }

    @FXML
    private void setInteface() {
        // The picker starts from the current list; only an OK result replaces it.
        SetInterfaceDialog obj = of.create(SetInterfaceDialog.class);
        obj.setInitList(interfaceList);

        try {
            MxDialog dialog = df.create(obj, "选择接口权限");
            // A picker closed without OK keeps the module's interfaces as they were.
            if (dialog.launch() != ButtonType.OK) {
                return;
            }
            interfaceList.clear();
            interfaceList = obj.getInterfaceNumberList();
            if (interfaceList.size() > 0) {
                // 显示时以“,”隔开
                txtPri.setText(interfaceList.toString());
            } else {
                txtPri.setText("");
            }
        } catch (Exception e) {
            mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e, e);
        }
    }

    @Override
    public ButtonType[] getTypes() {
        // Only Cancel is in the button bar; saveBasic saves without closing the dialog.
        return new ButtonType[] { ButtonType.CANCEL };
    }

    @FXML
    public boolean saveBasic() {
        if (!valid())
            return false;
        // observableList wraps interfaceList rather than copying it, so the module's list is
        // backed by it.
        func.setInterfaceList(FXCollections.observableList(interfaceList));
        try {
            // With an empty starting id no service call is made, and the success label still
            // shows.
            if (!newFuncId.isEmpty())
                if (newFuncId.equals(func.getId())) {
                    funcMng.updateFunc(func);
                } else {
                    // Adding first means a failing add throws before the old record is deleted.
                    // Example: opened as 100200 and edited to 100201, this adds 100201, deletes
                    // 100200, and later saves update 100201.
                    funcMng.addFunc(func);
                    funcMng.delFuc(newFuncId);
                    newFuncId = func.getId();
                }
        } catch (MException e) {
            logger.error(e, e);
            // Queued on the FX thread; the focus listener in bind() clears the message afterwards.
            Platform.runLater(() -> {
                lbAlert.setText(e.getMessage());
                lbAlert.requestFocus();
            });
            return false;
        }

        labSuccess.setVisible(true);
        // One 3000 ms cycle hides the success label again.
        Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000.0), e -> {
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

    public TextField getTxtName() {
        return txtName;
    }

    public void setTxtName(TextField txtName) {
        this.txtName = txtName;
    }

    public ComboBox<MxNode> getCmbIdentify() {
        return cmbIdentify;
    }

    public void setCmbIdentify(ComboBox<MxNode> cmbIdentify) {
        this.cmbIdentify = cmbIdentify;
    }

    public FuncModule getFunc() {
        return func;
    }

    /**
     * Controls stay bound to the module present when initialize ran; a later replacement is used
     * only by saveBasic.
     */
    public void setFunc(FuncModule func) {
        this.func = func;
    }

}
