/*
 * Edits a second-level function module: the name, sort, parent and id controls are bound both ways
 * to the injected FuncModule, and the identifier combo box shows the module's identifier but is
 * locked. initialize fills the identifier list, records the stored id, binds and adds checks.
 * saveBasic validates and then updates the module, or re-creates it under an edited id.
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
import javafx.beans.value.ChangeListener;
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

/**
 * <p>
 * 类名称: UpdateFuncTwoDialog
 * </p>
 * <p>
 * 类描述: 树形结构第二层节点 维护功能基本对话框
 * </p>
 */
public class UpdateFuncTwoDialog extends DialogObj {
    @FXML
    private ComboBox<MxNode> cmbIdentify;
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
    private Label lbIdentiErr;
    @FXML
    private Label lbAlert;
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
     * Stored id as of opening; compared with the edited id on each save.
     */
    private String newFuncId = "";

    private static final Logger logger = LogManager.getLogger(UpdateFuncTwoDialog.class);

    @FXML
    public void initialize() {
        // 设置保存成功和失败标签初始时不可见
        labSuccess.setVisible(false);

        initValues();

        // Read before bind() so that later edits in txtId, which reach func through the binding,
        // do not change it.
        newFuncId = func.getId();

        bind();

        addCheck();
    }

    /**
     * 初始化ComboBox中标识数据
     */
    private void initValues() {
        // 默认加载维护功能标识节点
        MxNode node = MxNodeFactory.create("identifier", "100001");
        cmbIdentify.setItems(node.getNodes());

        // Node values key the converter's lookup, and the last node wins on a duplicate value; the
        // converter is shared with the editor's auto-completion so both use the same mapping.
        Map<String, MxNode> map = new HashMap<String, MxNode>();
        for (MxNode n : node.getNodes()) {
            map.put(n.getValue(), n);
        }
        MxConverter<MxNode> conver = new MxConverter<MxNode>(map);
        cmbIdentify.setConverter(conver);

        MxNodeSuggest suggest = MxNodeSuggest.getMxNodeSuggest();
        suggest.addPossibleSuggestions(node.getNodes());
        Search.bindAutoCompletion(cmbIdentify.getEditor(), suggest, conver);
    }

    /**
     * 绑定控件
     */
    private void bind() {
        txtName.textProperty().bindBidirectional(func.nameProperty());
        MxBindings.bindSI(txtSort.textProperty(), func.sortProperty());
        txtParent.textProperty().bindBidirectional(func.parentNameProperty());

        cmbIdentify.valueProperty().bindBidirectional(func.identifierProperty());
        // Bound for display only; the user cannot change the identifier here.
        cmbIdentify.setDisable(true);

        txtId.textProperty().bindBidirectional(func.idProperty());

        // Clears a save error once focus leaves the alert label.
        lbAlert.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (!newValue)
                lbAlert.setText("");
        });
    }

    /**
     * 检查属性是否合法
     */
    private void addCheck() {

        txtId.setTextFormatter(new MxFormatter("[0-9]*", 6));
        txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\\u4e00-\\u9fa5\\-]*", 20));
        // The sort pattern matches "0" or a number without a leading zero: "7" and "70" match,
        // "07" does not.
        txtSort.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 3));

        // Passes only at exactly six characters, e.g. "123456" but not "12345".
        registerCheck(lbIdErr, Bindings.createBooleanBinding(() -> {
            if (txtId.getText().length() == 6)
                return true;
            return false;
        }, txtId.textProperty()));
        registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
        registerCheck(lbSortErr, txtSort.textProperty().isNotEmpty());
        registerCheck(lbIdentiErr, cmbIdentify.getSelectionModel().selectedItemProperty().isNotNull());
    }

    @Override
    public ButtonType[] getTypes() {
        // Only Cancel is in the button bar; saving happens through saveBasic without closing the
        // dialog.
        return new ButtonType[] { ButtonType.CANCEL };
    }

    @FXML
    public boolean saveBasic() {
        if (!valid())
            return false;
        try {
            // An empty starting id skips the service; otherwise an unchanged id updates, and a
            // changed one adds the new record before deleting the old, so a failed add keeps the
            // old record.
            if (!newFuncId.isEmpty())
                if (newFuncId.equals(func.getId())) {
                    funcMng.updateFunc(func);
                } else {
                    funcMng.addFunc(func);
                    funcMng.delFuc(newFuncId);
                    // Later saves then update under the new id.
                    newFuncId = func.getId();
                }
        } catch (MException e) {
            logger.error(e, e);
            // Shown later on the FX thread and focused, so the listener in bind() can clear it.
            Platform.runLater(() -> {
                lbAlert.setText(e.getMessage());
                lbAlert.requestFocus();
            });
            return false;
        }
        labSuccess.setVisible(true);
        // Hides the success label after one 3000 ms cycle.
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

    public FuncModule getfunc() {
        return func;
    }

    /**
     * Controls stay bound to the module present when initialize ran; a later replacement is used
     * only by saveBasic.
     */
    public void setfunc(FuncModule func) {
        this.func = func;
    }

    public ComboBox<MxNode> getCmbIdentify() {
        return cmbIdentify;
    }

    public void setCmbIdentify(ComboBox<MxNode> cmbIdentify) {
        this.cmbIdentify = cmbIdentify;
    }

}
