/*
 * Drives a tab that edits a party's MAC and IP access controls, with two tables that each have an
 * input field, an add action, a per-row delete action and an enable checkbox. initialize takes the
 * party from the shared party model, loads its control entries on the injected executor and binds
 * the tables to listMac and listIp. Adding and deleting go straight to the party service along
 * with the current checkbox states, and a successful add reloads both lists from the service.
 * savePartyControl sends the merged lists and both checkbox states in one update, then shows a
 * success label for three seconds.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.entity.PartyControl;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.PartyMngModel;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 机构控制
 */
public class PartyControlTabContent extends MxTabContent {

    // mac列表
    @FXML
    public CheckBox cboxMac;

    @FXML
    public TextField txtMac;

    @FXML
    public Label lbMacError;

    @FXML
    public Button btnAddMac;

    @FXML
    public TableView<PartyControl> tableMac;

    @FXML
    public TableColumn<PartyControl, String> index;

    @FXML
    public TableColumn<PartyControl, String> colMac;

    @FXML
    public TableColumn<PartyControl, String> colPostMac;

    @FXML
    public TableColumn<PartyControl, HBox> colOperaMac;

    // ip列表
    @FXML
    public CheckBox cboxIp;

    @FXML
    public TextField txtIp;

    @FXML
    public Label lbIpError;

    @FXML
    public Button btnAddIp;

    @FXML
    public TableView<PartyControl> tableIp;

    @FXML
    public TableColumn<PartyControl, String> indexIp;

    @FXML
    public TableColumn<PartyControl, String> colIp;

    @FXML
    public TableColumn<PartyControl, String> colPostIp;

    @FXML
    public TableColumn<PartyControl, HBox> colOperaIp;

    @FXML
    public Label lbMessage;
    
    @FXML
    public Label lbMessageSpec;

    @FXML
    public Button btnSavePartyControl;

    /** 操作提示 */
    @FXML
    private Label labSuccess;

    /**
     * Party service used for loading, adding, deleting and the final save; each call is keyed by
     * selectParty's id.
     */
    @Inject
    public PartyMngServiceImpl partyMng;

    @Inject
    public ExecutorService exe;

    /**
     * Only read in initialize, to pick the party whose controls this tab edits.
     */
    @Inject
    private PartyMngModel partyModel;// 共享数据--机构信息Model

    /**
     * Backs tableMac and holds only MAC-type entries; initValues changes it inside
     * Platform.runLater so updates happen on the FX thread.
     */
    private ObservableList<PartyControl> listMac = FxUtils.newList();

    private ObservableList<PartyControl> listIp = FxUtils.newList();

    private Party selectParty;

    /**
     * Creates the PartyControl that is sent to the service on delete.
     */
    @Inject
    private MObjFactory of;

    @Inject
    private MxAlert alert;

    public final static Logger logger = LogManager.getLogger(PartyControlTabContent.class);

    /**
     * Operation codes passed to the party service to say whether an entry is added, updated or
     * deleted.
     */
    private final static int ADD_PARTYCONTROL = 1;

    private final static int UPDATE_PARTYCONTROL = 2;

    private final static int DELETE_PARTYCONTROL = 3;
    
    /**
     * Compared with MException.getCode() on delete, to show a message about unbinding positions
     * instead of the service's own message.
     */
    private final static int ERROR_PARTY_IP_MAC_ASSIGNED = 3128;

    @FXML
    public void initialize() {

        // Set before the executor task below is queued, because initValues reads selectParty's id.
        selectParty = partyModel.getCommonParty();

        labSuccess.setVisible(false);

        // Loading runs on the injected executor, so the tables can be bound below before any data
        // arrives. initValues pushes the list and checkbox updates back to the FX thread.
        exe.execute(() -> initValues());
        // 添加监听器
        addListener();
        // 设置表格，创建单元格工厂等。
        createTableView();
        // 初始化按钮
        initBtn();
        // 初始化文本框
        initTextField();
    }

    /**
     * 初始化文本框
     */
    public void initTextField() {
        // The pattern allows 1–2 hex digits followed by up to five groups of 0–2, so at most 12
        // hex digits with no separators, e.g. "aabbccddeeff"; 12 is the longest text the pattern
        // can match.
        txtMac.setTextFormatter(new MxFormatter("^([0-9a-fA-F]{1,2})(([0-9a-fA-F]{0,2}){0,5})$", 12));
        txtIp.setTextFormatter(new MxFormatter("^([0-9]{1,3})((\\.[0-9]{0,3}){0,3})$", 15));

    }

    /**
     * 初始化按钮
     */
    public void initBtn() {
        // 只有IP输入框得非空才能激活IP新增按钮
        btnAddIp.disableProperty().bind(txtIp.textProperty().isEmpty());
        // 只有Mac输入框得非空才能激活Mac新增按钮
        btnAddMac.disableProperty().bind(txtMac.textProperty().isEmpty());
    }

    /**
     * 添加监听器
     */
    public void addListener() {
        // 只有Mac/Ip开启时，表格才能使用，否则不可用。
        tableMac.disableProperty().bind(cboxMac.selectedProperty().not());
        // When a checkbox is cleared its table is disabled, so its delete labels can't be clicked
        // until control is enabled again.
        tableIp.disableProperty().bind(cboxIp.selectedProperty().not());
        // 当失去焦点时，隐藏提示信息。
        lbMessageSpec.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // savePartyControl gives this label focus when it shows it, so it fades out as soon as
            // focus moves elsewhere.
            if (!newValue) {
                lbMessageSpec.setOpacity(0);
            }
        });
        // 文本框获得焦点时，使得报错信息不可见。
        txtMac.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Clears any error that checkMac left, once the user returns to the field to correct
            // it.
            if (newValue) {
                lbMacError.setOpacity(0);
                lbMacError.setText("");
            }
        });
        // 文本框获得焦点时，使得报错信息不可见。
        txtIp.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                lbIpError.setOpacity(0);
                lbIpError.setText("");
            }
        });
    }

    /**
     * 初始化表格数据
     */
    public void initValues() {
        // 表格数据加载
        try {
            // FX runs runLater tasks in the order they are posted, so this clear always happens
            // before the addAll below, and the checkbox update at the end reads the freshly loaded
            // lists.
            Platform.runLater(() -> {
                listMac.clear();
                listIp.clear();
            });
            // 获取机构控制资源列表
            List<PartyControl> list = partyMng.getPartyControl(selectParty.getId());
            // An empty result returns here, so the lists stay cleared and the checkbox update at
            // the end is not queued; both checkboxes keep their current state.
            if (list.isEmpty()) {
                return;
            }
            // 获取机构管控信息
            Map<Integer, List<PartyControl>> map = list.stream().collect(Collectors.groupingBy(PartyControl::getType));
            Platform.runLater(() -> {
                // Mac信息加载到表格
                listMac.addAll(map.get(PartyControlType.MAC.getCode()) == null ? listMac : FXCollections.observableList(map
                        .get(PartyControlType.MAC.getCode())));
                // Ip信息加载到表格
                listIp.addAll(map.get(PartyControlType.IP.getCode()) == null ? listIp : FXCollections.observableList(map
                        .get(PartyControlType.IP.getCode())));
            });
        } catch (MException e) {
            logger.error("查询机构控制异常", e);
            // Falls back to a fixed text when the exception message is empty.
            Platform.runLater(() -> lbMessage.setText(e.getMessage().isEmpty() ? "查询机构控制异常" : e.getMessage()));
        }
        // Each checkbox takes the flag of the first entry in its list, e.g. a first MAC entry with
        // flag true checks cboxMac; an empty list unchecks it. This is also reached after a query
        // exception.
        Platform.runLater(() -> {
            cboxMac.setSelected(listMac.isEmpty() ? false:listMac.get(0).isFlag());
            cboxIp.setSelected(listIp.isEmpty()?false:listIp.get(0).isFlag());
        });
    }

    /**
     * 设置表格
     */
    public void createTableView() {
        // 创建单元格工厂
        TableUtils.isAuto(index);
        // Index columns are excluded from sorting.
        index.setSortable(false);
        TableUtils.isAuto(indexIp);
        indexIp.setSortable(false);
        colMac.setCellValueFactory(data -> data.getValue().valueProperty());
        colIp.setCellValueFactory(data -> data.getValue().valueProperty());
        colPostMac.setCellValueFactory(data -> data.getValue().postIdListProperty());
        // The tooltip shows the row's full post id list text; empty cells have no value and get no
        // tooltip.
        colPostMac.setCellFactory(column -> {
            TooltipTableCell<PartyControl, String> tableCell = new TooltipTableCell<PartyControl, String>() {

                @Override
                public String tooltip() {
                    return getValue() == null ? null : getValue().getPostIdList();
                }
            };
            return tableCell;
        });
        colPostIp.setCellValueFactory(data -> data.getValue().postIdListProperty());
        colPostIp.setCellFactory(column -> {
            TooltipTableCell<PartyControl, String> tableCell = new TooltipTableCell<PartyControl, String>() {

                @Override
                public String tooltip() {
                    return getValue() == null ? null : getValue().getPostIdList();
                }
            };
            return tableCell;
        });
        // The operation cell's value is a new HBox holding a delete label tied to that row's
        // object.
        colOperaMac.setCellValueFactory(data -> {
            return setOperateMac(data.getValue());
        });
        colOperaIp.setCellValueFactory(data -> {
            return setOperateIp(data.getValue());
        });

        // An empty Label as placeholder leaves an empty table blank.
        tableMac.setPlaceholder(new Label());
        tableIp.setPlaceholder(new Label());
        tableMac.setItems(listMac);
        tableIp.setItems(listIp);

    }

    /**
     * 设置Mac表格中的操作列
     */
    public ReadOnlyObjectWrapper<HBox> setOperateMac(PartyControl ap) {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);

        Label lbIn = new Label("删除");
        lbIn.setTextFill(Color.ORANGERED);
        lbIn.setStyle("-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
        lbIn.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // The row is selected first because delMac reads the table selection, not ap.
                tableMac.getSelectionModel().select(ap);
                if (alert.alert(Alert.AlertType.CONFIRMATION, "确认删除?")) {
                    delMac();
                }
            }
        });
        hBox.getChildren().add(0, lbIn);
        return new ReadOnlyObjectWrapper(hBox);
    }

    /**
     * 删除Mac
     */
    @FXML
    private void delMac() {
        PartyControl item = tableMac.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        // The object sent to the service is created by the factory and filled from the selected
        // row through update.
        PartyControl control = of.create(PartyControl.class);
        control.update(item);
        try {
            // The current states of both checkboxes go to the service together with the delete.
            partyMng.operatePartyControl(control, DELETE_PARTYCONTROL, selectParty.getId(),
                    cboxMac.isSelected(), cboxIp.isSelected());
            alert.alert(Alert.AlertType.INFORMATION, "删除成功", "提示");
            // The table changes locally only after the service call succeeds; there is no reload.
            listMac.remove(control);
        } catch (MException e) {
            // When a row is still bound to positions, the user is asked to unbind them and the
            // method returns without logging.
            if(e.getCode() == ERROR_PARTY_IP_MAC_ASSIGNED){
                alert.alert(Alert.AlertType.ERROR, "请解除相应职位的绑定关系，再进行删除。");
                return;
            }
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error("删除机构控制MAC失败", e);
        }
    }

    /**
     * 设置Ip表格中的操作列
     */
    public ReadOnlyObjectWrapper<HBox> setOperateIp(PartyControl ap) {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);

        Label lbIn = new Label("删除");
        lbIn.setStyle("-fx-cursor:hand;");
        lbIn.setTextFill(Color.ORANGERED);
        lbIn.setStyle("-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
        lbIn.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                tableIp.getSelectionModel().select(ap);
                if (alert.alert(Alert.AlertType.CONFIRMATION, "确认删除?")) {
                    delIp();
                }
            }
        });
        hBox.getChildren().add(0, lbIn);
        return new ReadOnlyObjectWrapper(hBox);
    }

    /**
     * 删除Ip
     */
    private void delIp() {
        // Same flow as delMac, applied to the IP table and listIp.
        PartyControl item = tableIp.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        PartyControl control = of.create(PartyControl.class);
        control.update(item);
        try {
            partyMng.operatePartyControl(control, DELETE_PARTYCONTROL, selectParty.getId(),
                    cboxMac.isSelected(), cboxIp.isSelected());
            alert.alert(Alert.AlertType.INFORMATION, "删除成功", "提示");
            listIp.remove(control);
        } catch (MException e) {
            if(e.getCode() == ERROR_PARTY_IP_MAC_ASSIGNED){
                alert.alert(Alert.AlertType.ERROR, "请解除相应职位的绑定关系，再进行删除。");
                return;
            }
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error("删除机构控制IP失败", e);
        }
    }

    /**
     * mac新增
     */
    @FXML
    public void addMac() {
        // On failure the error label stays visible until the field gets focus again.
        if (!checkMac()) {
            return;
        }
        PartyControl mac = new PartyControl();
        mac.setType(PartyControlType.MAC.getCode());
        // The MAC is stored in upper case; checkMac compares without case, so "aabbccddeeff" and
        // "AABBCCDDEEFF" count as duplicates.
        mac.setValue(txtMac.getText().toUpperCase());

        try {
            partyMng.operatePartyControl(mac, ADD_PARTYCONTROL, selectParty.getId(), cboxMac.isSelected(),
                    cboxIp.isSelected());
            // Rather than adding the entry locally, both lists are reloaded from the service on
            // the FX thread; the field is cleared only on success, so after a failure the text
            // stays for correction.
            initValues();
            txtMac.clear();
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error("新增机构控制MAC失败", e);
        }
    }

    /**
     * mac输入框校验
     */
    public boolean checkMac() {
        // Empty text passes this check, but the add button stays disabled while the field is empty
        // because of the binding in initBtn.
        if (!txtMac.getText().isEmpty() && !StringUtils.isMac(txtMac.getText())) {
            lbMacError.setText("请输入正确Mac");
            lbMacError.setOpacity(1.0);
            return false;
        }
        // Rejects a value already in the loaded list, compared without case.
        if (!listMac.isEmpty()
                && listMac.stream().filter(item -> item.getValue().equalsIgnoreCase(txtMac.getText())).findFirst()
                        .isPresent()) {
            lbMacError.setText("Mac已存在");
            lbMacError.setOpacity(1.0);
            return false;
        }

        return true;
    }

    /**
     * Ip新增
     */
    @FXML
    public void addIp() {
        if (!checkIp()) {
            return;
        }
        PartyControl ip = new PartyControl();
        ip.setType(PartyControlType.IP.getCode());
        // The IP is stored exactly as typed, unlike the MAC, which is upper-cased.
        ip.setValue(txtIp.getText());
        try {
            partyMng.operatePartyControl(ip, ADD_PARTYCONTROL, selectParty.getId(), cboxMac.isSelected(),
                    cboxIp.isSelected());
            initValues();
            txtIp.clear();
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error("新增机构控制IP失败", e);
        }
    }

    /**
     * Ip输入框校验
     */
    public boolean checkIp() {
        // Same two checks as checkMac: format through StringUtils.isIp, then a duplicate check
        // without case.
        if (!txtIp.getText().isEmpty() && !StringUtils.isIp(txtIp.getText())) {
            lbIpError.setText("请输入正确Ip");
            lbIpError.setOpacity(1.0);
            return false;
        }
        if (!listIp.isEmpty()
                && listIp.stream().filter(item -> item.getValue().equalsIgnoreCase(txtIp.getText())).findFirst()
                        .isPresent()) {
            lbIpError.setText("Ip已存在");
            lbIpError.setOpacity(1.0);
            return false;
        }
        return true;
    }

    /**
     * 页面总体保存
     */
    @FXML
    public boolean savePartyControl() {
        valid();
        // An enabled control with no entries is refused, e.g. cboxIp checked and listIp empty
        // shows the spec message and returns false without calling the service.
        if ((listMac.isEmpty() && cboxMac.isSelected()) || (listIp.isEmpty() && cboxIp.isSelected())) {
            lbMessageSpec.setOpacity(1.0);
            // Focus is requested through runLater so that the listener set in addListener hides
            // the message once focus leaves it.
            Platform.runLater(() -> lbMessageSpec.requestFocus());
            return false;
        }
        // 合并Mac list、Ip list。
        List<PartyControl> PartyControls = new LinkedList<>();
        PartyControls.addAll(listMac);
        PartyControls.addAll(listIp);
        // 执行更新，携带机构控制数据，机构Id，Mac/Ip控制是否生效状态
        try {
            partyMng.updatePartyControl(PartyControls, UPDATE_PARTYCONTROL, selectParty.getId(), cboxMac.isSelected(),
                    cboxIp.isSelected());
        } catch (MException e) {
            logger.error("机构控制信息保存失败", e);
            // Shows the error text on the FX thread and moves focus to it.
            Platform.runLater(() -> {

                lbMessage.setText(e.getMessage().isEmpty() ? "机构控制信息保存失败" : e.getMessage());
                lbMessage.requestFocus();
            });
            return false;
        }
        // 提示成功，定时3秒隐藏。
        labSuccess.setVisible(true);
        // A single keyframe at 3000 ms hides the success label; the cycle count of 1 means it runs
        // once.
        Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), event -> {
            labSuccess.setVisible(false);
        }));
        animation.setCycleCount(1);
        animation.setAutoReverse(false);
        animation.play();

        return true;
    }

    public Party getSelectParty() {
        return selectParty;
    }

    /**
     * Changing the party does not reload the tables; only later service calls use the new id.
     */
    public void setSelectParty(Party selectParty) {
        this.selectParty = selectParty;
    }

    /**
     * 机构控制枚举
     *
     */
    enum PartyControlType {

        /**
         * These codes match the values grouped by PartyControl.getType in initValues and set on
         * new entries in addMac and addIp.
         */
        MAC("mac", 1), IP("ip", 2);

        private String desc;
        private int code;

        PartyControlType(String desc, int code) {
            this.desc = desc;
            this.code = code;
        }

        public String getDesc() {
            return desc;
        }

        public int getCode() {
            return code;
        }

    }

}
