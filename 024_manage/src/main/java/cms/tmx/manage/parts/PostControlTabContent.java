/*
 * Backs a tab that edits the MAC and IP network-access entries of one post, the post taken from
 * PostMngModel at startup. Entries are loaded in the background, split by type code into two
 * observable lists shown in two tables. Each kind has a checkbox whose state comes from the first
 * loaded entry's flag; unchecking it disables that kind's table. Adding needs the post's party to
 * have an enabled control of that kind and a value that passes format and duplicate checks. Add
 * and delete call the service at once and then reload, while save sends both lists together with
 * both checkbox states.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.PartyControl;
import cms.tmx.entity.Post;
import cms.tmx.entity.PostControl;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PostMngModel;
import cms.tmx.manage.models.PostMngServiceImpl;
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
import javafx.beans.value.ChangeListener;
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

public class PostControlTabContent extends MxTabContent {

    @FXML
    public CheckBox cboxMac; // 是否启用Mac进出网络控制
    @FXML
    public TextField txtMac;
    @FXML
    public Label lbMacError;
    @FXML
    public Button btnAddMac;
    @FXML
    public TableView<PostControl> tableMac;
    @FXML
    public TableColumn<PostControl, String> index;
    @FXML
    public TableColumn<PostControl, String> colMac;
    @FXML
    public TableColumn<PostControl, HBox> colOperaMac;
    @FXML
    public CheckBox cboxIp; // 是否启用Ip进出网络控制
    @FXML
    public TextField txtIp;
    @FXML
    public Label lbIpError;
    @FXML
    public Button btnAddIp;
    @FXML
    public TableView<PostControl> tableIp;
    @FXML
    public TableColumn<PostControl, String> indexIp;
    @FXML
    public TableColumn<PostControl, String> colIp;
    @FXML
    public TableColumn<PostControl, HBox> colOperaIp;
    @FXML
    public Label lbMessage;
    @FXML
    public Label lbMessageSpec;
    @FXML
    public Button btnSave;
    @FXML
    private Label labSuccess;

    @Inject
    public PostMngServiceImpl postMng;
    @Inject
    public PartyMngServiceImpl partyMng;
    @Inject
    private MObjFactory of;
    @Inject
    public ExecutorService exe;
    @Inject
    private PostMngModel postModel;

    /**
     * Current post entries per type. These are the same list objects bound to the tables in
     * createTableView, so they are cleared and refilled in place rather than replaced.
     */
    private ObservableList<PostControl> listMac = FxUtils.newList();
    private ObservableList<PostControl> listIp = FxUtils.newList();
    /**
     * Enabled controls of the post's party, split by type; while one of these is empty, adding
     * that kind of entry is refused with an error alert.
     */
    private ObservableList<PartyControl> listPartyMac = FxUtils.newList();
    private ObservableList<PartyControl> listPartyIp = FxUtils.newList();
    private Post selectPost; // 接收选中的职位数据

    @Inject
    private MxAlert alert;

    public static final Logger logger = LogManager.getLogger(PostControlTabContent.class);

    /**
     * Operation codes passed as the second argument of the service calls for add, save and delete.
     */
    private static final int ADD_POSTCONTROL = 1;
    private static final int UPDATE_POSTCONTROL = 2;
    private static final int DELETE_POSTCONTROL = 3;
    private static final String ERROR_PARTY_NOT_MAC_CONTROL = "无法添加，请先在\"基础管理->机构管理\"面板启用所在机构的MAC控制功能，再回到本页面重新添加";
    private static final String ERROR_PARTY_NOT_IP_CONTROL = "无法添加，请先在\"基础管理->机构管理\"面板启用所在机构的IP控制功能，再回到本页面重新添加";
    /**
     * Working list of the party's controls whose flag is set, filled before they are grouped into
     * listPartyMac and listPartyIp.
     */
    private List<PartyControl> pCList = FxUtils.newList();


    @FXML
    public void initialize() {
        // Read before the background task starts, because initValues and initPartyControl both
        // take the post id and party id from it.
        this.selectPost = this.postModel.getCommonPost();
        this.labSuccess.setVisible(false);
        // The two service queries run on the injected executor so initialize returns without
        // waiting for them. The table lists, labels and checkboxes they change are posted back to
        // the FX thread through Platform.runLater.
        this.exe.execute(() -> {
            this.initValues();
            this.initPartyControl();
        });
        this.addListener();
        this.createTableView();
        this.initBtn();
        this.initTextField();
    }

    public void initTextField() {
        // The MAC pattern accepts only hex digits with no separators, at most 2 + 5×2 = 12 of
        // them. The IP pattern accepts up to four dot-separated groups of at most three digits,
        // which is at most 15 characters. Unfinished values such as "192.168." also match, so the
        // full format check is left to checkMac and checkIp.
        this.txtMac.setTextFormatter(new MxFormatter("^([0-9a-fA-F]{1,2})(([0-9a-fA-F]{0,2}){0,5})$", 12));
        this.txtIp.setTextFormatter(new MxFormatter("^([0-9]{1,3})((\\.[0-9]{0,3}){0,3})$", 15));
    }

    public void initBtn() {
        // Add buttons stay disabled while their text field is empty.
        this.btnAddIp.disableProperty().bind(this.txtIp.textProperty().isEmpty());
        this.btnAddMac.disableProperty().bind(this.txtMac.textProperty().isEmpty());
    }

    // 添加事件
    public void addListener() {
        // Clearing a checkbox disables its table, including the delete labels in its rows.
        this.tableMac.disableProperty().bind(this.cboxMac.selectedProperty().not());
        this.tableIp.disableProperty().bind(this.cboxIp.selectedProperty().not());
        // savePostControl shows lbMessageSpec and gives it focus; the label is hidden again once
        // focus moves away.
        this.lbMessageSpec.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (!newValue) {
                this.lbMessageSpec.setOpacity(0D);
                return;
            }
        });

        // Focusing a field again hides and clears any earlier validation error for it.
        this.txtMac.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                this.lbMacError.setOpacity(0D);
                this.lbMacError.setText("");
            }
        });

        this.txtIp.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                this.lbIpError.setOpacity(0D);
                this.lbIpError.setText("");
            }
        });
    }

    // 初始化值,将List中的数据放到表格
    // The query runs on the calling thread; the table lists, the label and the checkboxes are
    // changed on the FX thread.
    public void initValues() {
        List<PostControl> result = null;
        String error = null;
        try {
            result = this.postMng.getPostControl(this.selectPost.getId());
        } catch (MException e) {
            logger.error("查询职位控制异常", e);
            // Falls back to a fixed message when the exception carries an empty one.
            error = e.getMessage().isEmpty() ? "查询职位控制异常" : e.getMessage();
        }
        // Copied into final locals so the runLater lambda can capture them.
        final List<PostControl> list = result;
        final String message = error;
        Platform.runLater(() -> {
            // Lists are cleared inside runLater so the bound tables only change on the FX thread.
            // After a query error both lists stay empty and both checkboxes end up unchecked.
            this.listMac.clear();
            this.listIp.clear();
            if (message != null) {
                this.lbMessage.setText(message);
            } else {
                if (null == list || list.isEmpty()) {
                    // With no entries at all, this returns before the checkbox lines, so both
                    // checkboxes keep whatever state they already had.
                    return;
                }
                // 按类型分组
                Map<Integer, List<PostControl>> map = list.stream().collect(Collectors.groupingBy(PostControl::getType));
                this.listMac.addAll(map.get(PostControlType.MAC.getCode()) == null ? this.listMac : FXCollections.observableList(map.get(PostControlType.MAC.getCode())));
                this.listIp.addAll(map.get(PostControlType.IP.getCode()) == null ? this.listIp : FXCollections.observableList(map.get(PostControlType.IP.getCode())));
            }
            // The checkbox follows the flag of the first entry of that type; no entries means
            // unchecked.
            this.cboxMac.setSelected(this.listMac.isEmpty() ? false : this.listMac.get(0).isFlag());
            this.cboxIp.setSelected(this.listIp.isEmpty() ? false : this.listIp.get(0).isFlag());
        });
    }

    private void initPartyControl() {
        try {
            this.listPartyMac.clear();
            this.listPartyIp.clear();
            this.pCList.clear();
            // Looked up by the post's party, not by the post itself.
            List<PartyControl> list = this.partyMng.getPartyControl(this.selectPost.getPartyId()); // 获得机构启用的控制
            if (!list.isEmpty()) {
                list.forEach(item -> {
                    // Only controls whose flag is set count as enabled for the party.
                    if (item.isFlag()) { // 启用新增
                        this.pCList.add(item);
                    }
                });
            }
            if (this.pCList.isEmpty()) {
                return;
            }
            // Same grouping by type code as in initValues, giving the MAC and IP party lists that
            // addMac and addIp check.
            Map<Integer, List<PartyControl>> map = this.pCList.stream().collect(Collectors.groupingBy(PartyControl::getType));
            this.listPartyMac.addAll(map.get(PostControlType.MAC.getCode()) == null ? this.listPartyMac : FXCollections.observableList(map.get(PostControlType.MAC.getCode())));
            this.listPartyIp.addAll(map.get(PostControlType.IP.getCode()) == null ? this.listPartyIp : FXCollections.observableList(map.get(PostControlType.IP.getCode())));
        } catch (MException e) {
            logger.error("查询机构控制异常", e);
            Platform.runLater(() -> this.lbMessage.setText(e.getMessage().isEmpty() ? "查询机构控制异常" : e.getMessage()));
        }
        // Also runs after a failed party query, and sets the checkboxes again from the post lists,
        // not from the party controls.
        Platform.runLater(() -> {
            this.cboxMac.setSelected(this.listMac.isEmpty() ? false : this.listMac.get(0).isFlag());
            this.cboxIp.setSelected(this.listIp.isEmpty() ? false : this.listIp.get(0).isFlag());
        });
    }

    // 视图创建
    public void createTableView() {
        TableUtils.isAuto(this.index);
        // The row-number columns are not sortable.
        this.index.setSortable(false);
        TableUtils.isAuto(this.indexIp);
        this.indexIp.setSortable(false);
        this.colMac.setCellValueFactory(data -> data.getValue().valueProperty());
        this.colIp.setCellValueFactory(data -> data.getValue().valueProperty());
        // Each row gets its own operation cell: an HBox holding one delete label bound to that
        // row's entry.
        this.colOperaMac.setCellValueFactory(data -> setOperateMac(data.getValue()));
        this.colOperaIp.setCellValueFactory(data -> setOperateIp(data.getValue()));
        // An empty Label as placeholder makes an empty table show nothing instead of the default
        // text.
        this.tableMac.setPlaceholder(new Label());
        this.tableIp.setPlaceholder(new Label());
        this.tableMac.setItems(this.listMac);
        this.tableIp.setItems(this.listIp);
    }

    // 操作标签
    public ReadOnlyObjectWrapper<HBox> setOperateMac(final PostControl postControl) {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        Label lbIn = new Label("删除");
        lbIn.setTextFill(Color.ORANGERED);
        lbIn.setStyle("-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
        lbIn.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // The row is selected first because delMac works on the table selection, not on
                // postControl directly.
                tableMac.getSelectionModel().select(postControl);
                if (alert.alert(Alert.AlertType.CONFIRMATION, "确认删除?")) {
                    delMac();
                }
            }
        });
        hBox.getChildren().add(0, lbIn);
        return new ReadOnlyObjectWrapper<>(hBox);
    }

    // 操作标签
    public ReadOnlyObjectWrapper<HBox> setOperateIp(final PostControl postControl) {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        Label lbIn = new Label("删除");
        lbIn.setTextFill(Color.ORANGERED);
        lbIn.setStyle("-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
        lbIn.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Same pattern as the MAC table: the selection is what delIp reads after the user
                // confirms.
                tableIp.getSelectionModel().select(postControl);
                if (alert.alert(Alert.AlertType.CONFIRMATION, "确认删除?")) {
                    delIp();
                }
            }
        });
        hBox.getChildren().add(0, lbIn);
        return new ReadOnlyObjectWrapper<>(hBox);
    }

    // 添加mac
    @FXML
    public void addMac() {
        // The party check comes first, so a party without MAC control gets the alert even when the
        // entered value is invalid.
        if (this.listPartyMac.isEmpty()) {
            this.alert.alert(Alert.AlertType.ERROR, ERROR_PARTY_NOT_MAC_CONTROL);
            return;
        }
        if(!checkMac()) {
            return;
        }

        // The new entry carries only type and value; the post id, party id and both checkbox
        // states go to the service as separate arguments.
        PostControl mac = new PostControl();
        mac.setType(PostControlType.MAC.code);
        mac.setValue(this.txtMac.getText());
        try {
            this.postMng.operatePostControl(mac, ADD_POSTCONTROL, this.selectPost.getId(), this.selectPost.getPartyId(), this.cboxMac.isSelected(), this.cboxIp.isSelected());
            // The reload and the field clearing happen only on success, so after a failure the
            // typed value stays in the field for correction.
            this.initValues();
            this.txtMac.clear();
        } catch (MException e) {
            this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error("新增职位控制Mac失败", e);
        }
    }

    public boolean checkMac() {
        // Empty text passes this test; the add button is disabled while the field is empty, so in
        // practice StringUtils.isMac decides.
        if(!(this.txtMac.getText().isEmpty() || StringUtils.isMac(this.txtMac.getText()))) {
            this.lbMacError.setText("请输入正确Mac");
            this.lbMacError.setOpacity(1D);
            return false;
        }
        // Duplicates are matched case-insensitively: with "aabbccddeeff" already listed, entering
        // "AABBCCDDEEFF" is rejected as existing.
        if (!this.listMac.isEmpty() && this.listMac.stream().filter(item -> item.getValue().equalsIgnoreCase(this.txtMac.getText())).findFirst().isPresent()) {
            this.lbMacError.setText("Mac已存在");
            this.lbMacError.setOpacity(1D);
            return false;
        }
        return true;
    }


    // 添加ip
    @FXML
    public void addIp() {
        // Mirrors addMac: the party's IP control must be enabled before any format check.
        if (this.listPartyIp.isEmpty()) {
            this.alert.alert(Alert.AlertType.ERROR, ERROR_PARTY_NOT_IP_CONTROL);
            return;
        }
        if(!checkIp()) {
            return;
        }

        PostControl ip = new PostControl();
        ip.setType(PostControlType.IP.code);
        ip.setValue(this.txtIp.getText());
        try {
            this.postMng.operatePostControl(ip, ADD_POSTCONTROL, this.selectPost.getId(), this.selectPost.getPartyId(), this.cboxMac.isSelected(), this.cboxIp.isSelected());
            this.initValues();
            this.txtIp.clear();
        } catch (MException e) {
            this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error("新增职位控制Ip失败", e);
        }
    }

    public boolean checkIp() {
        // Empty text passes this check, just as in checkMac; StringUtils.isIp decides the format
        // otherwise.
        if(!(this.txtIp.getText().isEmpty() || StringUtils.isIp(this.txtIp.getText()))) {
            this.lbIpError.setText("请输入正确Ip");
            this.lbIpError.setOpacity(1D);
            return false;
        }
        // For digit-and-dot values, equalsIgnoreCase matches the same values that equals would.
        if (!this.listIp.isEmpty() && this.listIp.stream().filter(item -> item.getValue().equalsIgnoreCase(this.txtIp.getText())).findFirst().isPresent()) {
            this.lbIpError.setText("Ip已存在");
            this.lbIpError.setOpacity(1D);
            return false;
        }
        return true;
    }

    /* 删除mac */
    @FXML
    private void delMac() {
        // Does nothing when no row is selected.
        PostControl item = this.tableMac.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        // A copy built by the object factory from the selected row is what is sent to the service
        // and removed from listMac.
        PostControl control = this.of.create(PostControl.class);
        control.update(item);
        try {
            this.postMng.operatePostControl(control, DELETE_POSTCONTROL, this.selectPost.getId(), this.selectPost.getPartyId(), this.cboxMac.isSelected(), this.cboxIp.isSelected());
            this.alert.alert(Alert.AlertType.INFORMATION, "删除成功", "提示");
            this.listMac.remove(control);
        } catch (MException e) {
            this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error("删除职位控制Mac失败", e);
        }
        // Reloads whether or not the delete succeeded, so the table ends up matching the service's
        // data.
        this.initValues();
    }

    /* 删除ip */
    private void delIp() {
        PostControl item = this.tableIp.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        PostControl control = this.of.create(PostControl.class);
        control.update(item);
        try {
            // Unlike delMac, no reload follows, so the IP table changes here only through the
            // remove call.
            this.postMng.operatePostControl(control, DELETE_POSTCONTROL, this.selectPost.getId(), this.selectPost.getPartyId(), this.cboxMac.isSelected(), this.cboxIp.isSelected());
            this.alert.alert(Alert.AlertType.INFORMATION, "删除成功", "提示");
            this.listIp.remove(control);
        } catch (MException e) {
            this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error("删除职位控制Ip失败", e);
        }
    }

    // 保存事件
    @FXML
    public boolean savePostControl() {
        this.valid();

        // && binds tighter than ||, so saving is refused when either checked kind has no entries.
        // For example, MAC checked with an empty MAC list fails even if the IP side is valid.
        if (this.listMac.isEmpty() && this.cboxMac.isSelected() || this.listIp.isEmpty() && this.cboxIp.isSelected()) {
            this.lbMessageSpec.setOpacity(1D);
            Platform.runLater(() -> this.lbMessageSpec.requestFocus());
            return false;
        }

        // 调用更新方法
        List<PostControl> PostControls = new LinkedList<>();
        PostControls.addAll(this.listMac);
        PostControls.addAll(this.listIp);
        try {
            this.postMng.updatePostControl(PostControls, UPDATE_POSTCONTROL, this.selectPost.getId(), this.selectPost.getPartyId(), this.cboxMac.isSelected(), this.cboxIp.isSelected());
        } catch (MException e) {
            logger.error("职位控制信息保存失败", e);
            Platform.runLater(() -> {
                this.lbMessage.setText(e.getMessage().isEmpty() ? "职位控制信息保存失败" : e.getMessage());
                this.lbMessage.requestFocus();
            });
            return false;
        }

        // The success label is shown and hidden again by a single-cycle timeline 3000 ms later.
        this.labSuccess.setVisible(true);
        Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), event -> this.labSuccess.setVisible(false)));
        animation.setCycleCount(1);
        animation.setAutoReverse(false);
        animation.play();
        return true;
    }

    public Post getSelectPost() {
        return selectPost;
    }

    public void setSelectPost(Post selectPost) {
        this.selectPost = selectPost;
    }

    /**
     * Codes 1 and 2 are the type values used to group both post and party controls; desc is not
     * read anywhere in this class.
     */
    enum PostControlType {
        MAC("mac", 1), IP("ip", 2);

        private String desc;
        private int code;

        private PostControlType(String desc, int code) {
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
