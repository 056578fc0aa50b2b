/*
 * Lets the user edit the server address, the port and the proxy settings held by the injected
 * LoginConfMng. initialize fills the controls from lcMng, ties the port list to the chosen
 * address, enables the proxy fields only for the HTTP proxy choice and registers input checks.
 * onFinished writes the values back and saves them only when OK closed the dialog. The address and
 * port drop-downs have a delete button on each entry that removes it from the list and from lcMng.
 * proxyConvert translates between the stored proxy type and the label shown in cmbProxy.
 */
package cms.tmx.manage.login;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.javafx.MxGroup;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.utils.StringUtils;

import javafx.scene.control.skin.ComboBoxListViewSkin;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 设置弹窗
 */
@Creatable
public class SetDialog extends DialogObj {

    private static final int SHOW_COUNT = 5;// 设置下拉框显示行数

    @FXML
    private ComboBox<String> cmbSerIp;
    @FXML
    private ComboBox<String> cmbSerPort;
    @FXML
    private ComboBox<String> cmbProxy;
    @FXML
    private TextField txtIp;
    @FXML
    private TextField txtPort;
    @FXML
    private TextField txtUser;
    @FXML
    private TextField txtPwd;
    @FXML
    private Label lbSerIp;
    @FXML
    private Label lbSerPort;
    @FXML
    private Label lbIp;
    @FXML
    private Label lbPort;

    @Inject
    private LoginConfMng lcMng;
    private static final String HTTP = "http";
    private static final String PROXY_TYPE_EMPTY = "不使用代理";// 显示不使用代理字符
    private static final String PROXY_TYPE_HTTP = "HTTP代理";// 显示HTTP代理字符
    /**
     * group holds the four proxy inputs, which are enabled together; gpErr holds the proxy error
     * labels, which are shown together.
     */
    private MxGroup group = new MxGroup();
    private MxGroup gpErr = new MxGroup();
    /**
     * These must match the fx:id values in the layout, because the delete button picks which lcMng
     * list to update by the combo box id.
     */
    private static final String CMB_SER_IP = "cmbSerIp";
    private static final String CMB_SER_PORT = "cmbSerPort";

    @Override
    public void onFinished(ButtonType bt) {
        if (bt == ButtonType.OK) {
            lcMng.setIp(cmbSerIp.getValue());
            lcMng.setPort(cmbSerPort.getValue());
            // The shown label is converted back to the stored form; for example, PROXY_TYPE_HTTP
            // becomes http.
            lcMng.setProxyType(proxyConvert(cmbProxy.getValue()));
            lcMng.setProxyIPAddress(txtIp.getText());
            lcMng.setProxyPort(txtPort.getText());
            lcMng.setProxyUserName(txtUser.getText());
            lcMng.setProxyPassword(txtPwd.getText());
            lcMng.saveServerInfo();
        }
    }

    @FXML
    public void initialize() {
        // 初始化IP地址下拉框
        setComboBox(cmbSerIp);
        cmbSerIp.setItems(lcMng.getIpList());
        cmbSerIp.setValue(lcMng.getIp());
        // 设置IP地址TextFormatter
        cmbSerIp.getEditor().setTextFormatter(new MxFormatter("[0-9.]*", 15));
        // 监听输入动作
        cmbSerIp.getEditor().textProperty().addListener((ob, old, now) -> {
            // Selecting the typed text makes the address listener below refresh the port list on
            // every keystroke, even for text that is not in the list.
            cmbSerIp.getSelectionModel().select(now);
        });

        // 初始化端口下拉框
        setComboBox(cmbSerPort);
        cmbSerPort.setValue(lcMng.getPort());
        cmbSerPort.setItems(lcMng.getPortList(lcMng.getIp()));
        cmbSerPort.getEditor().setTextFormatter(new MxFormatter("[0-9]*", 5));
        cmbSerPort.getEditor().textProperty().addListener((ob, old, now) -> {
            cmbSerPort.getSelectionModel().select(now);
        });

        cmbSerIp.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
            // A null list empties the drop-down. A non-empty list makes its first port the value,
            // while an empty list keeps the port already entered.
            if (lcMng.getPortList(now) != null) {
                cmbSerPort.setItems(lcMng.getPortList(now));
                if (!lcMng.getPortList(now).isEmpty()) {
                    cmbSerPort.setValue(lcMng.getPortList(now).get(0));
                }
            } else {
                cmbSerPort.setItems(null);
            }
        });

        // 设置代理地址等属性
        txtIp.setTextFormatter(new MxFormatter("[0-9.]*", 15));
        txtPort.setTextFormatter(new MxFormatter("[0-9]*", 5));
        txtIp.setText(lcMng.getPproxyIPAddress());
        txtPort.setText(lcMng.getProxyPort());
        txtUser.setText(lcMng.getProxyUserName());
        txtPwd.setText(lcMng.getProxyPassword());
        group.add(txtIp, txtPort, txtUser, txtPwd);
        gpErr.add(lbIp, lbPort);

        // Registered before cmbProxy gets its first value, so that first value already enables or
        // disables the proxy fields and error labels.
        cmbProxy.valueProperty().addListener((ob, old, now) -> {
            group.setEnabled(PROXY_TYPE_HTTP.equals(now));
            gpErr.setVisible(PROXY_TYPE_HTTP.equals(now));
        });

        ObservableList<String> proxyList = FxUtils.newList();
        proxyList.add(PROXY_TYPE_EMPTY);
        proxyList.add(PROXY_TYPE_HTTP);
        cmbProxy.setItems(proxyList);
        cmbProxy.setValue(proxyConvert(lcMng.getProxyType()));

        check();
    }

    private void check() {
        // Clears earlier registrations, then pairs each error label with a binding that
        // re-evaluates when its listed properties change. Before returning false, a binding sets
        // its label text to the specific failure.
        mapValid.clear();
        registerCheck(lbSerIp, Bindings.createBooleanBinding(() -> {
            if (cmbSerIp.getEditor().getText().trim().isEmpty()) {
                lbSerIp.setText("地址不能为空");
                return false;
            } else if (!StringUtils.isIp(cmbSerIp.getEditor().getText())) {
                lbSerIp.setText("地址格式不正确");
                return false;
            } else {
                return true;
            }
        }, cmbSerIp.getEditor().textProperty()));

        // Only emptiness is checked here, because the formatter on the editor already limits the
        // port to digits.
        registerCheck(lbSerPort, Bindings.createBooleanBinding(() -> {
            return !cmbSerPort.getEditor().getText().trim().isEmpty();
        }, cmbSerPort.getEditor().textProperty()));

        registerCheck(lbIp, Bindings.createBooleanBinding(() -> {
            // The proxy address is checked only while the HTTP proxy is chosen; otherwise it
            // always passes.
            if (PROXY_TYPE_HTTP.equals(cmbProxy.getValue())) {
                if (txtIp.getText().trim().isEmpty()) {
                    lbIp.setText("地址不能为空");
                    return false;
                } else if (!StringUtils.isIp(txtIp.getText())) {
                    lbIp.setText("地址格式不正确");
                    return false;
                }
            }
            return true;
        }, cmbProxy.valueProperty(), txtIp.textProperty()));

        registerCheck(lbPort, Bindings.createBooleanBinding(() -> {
            return PROXY_TYPE_EMPTY.equals(cmbProxy.getValue()) || !txtPort.getText().trim().isEmpty();
        }, cmbProxy.valueProperty(), txtPort.textProperty()));

    }

    /**
     * 设置下拉框样式 
     * @param cmb
     */
    public void setComboBox(ComboBox<String> cmb) {
        // Each list cell shows its item in a label beside a delete button. GRAPHIC_ONLY suppresses
        // the cell's own text so the item is not drawn twice.
        cmb.setCellFactory(listView -> new ListCell<String>() {
            private HBox graphic;
            {
                // 显示选项值
                Label label = new Label();
                label.textProperty().bind(itemProperty());
                label.setMaxWidth(Double.POSITIVE_INFINITY);
                label.setOnMouseClicked(evt -> {
                    // The skin set below does not hide on click, so clicking the label closes the
                    // popup explicitly.
                    cmb.hide();
                });
                cmb.setVisibleRowCount(SHOW_COUNT);
                // 删除图标
                Button btnDel = new Button("");
                btnDel.setOnAction(evt -> {
                    String item = getItem();
                    // 若当前选中的Cell被删除，清空输入
                    if (this.isSelected()) {
                        cmb.getSelectionModel().select(null);
                    }
                    // 移除输入的数据
                    cmb.getItems().remove(item);
                    if (CMB_SER_IP.equals(cmb.getId())) {
                        lcMng.removeIp(item);
                    }
                    if (CMB_SER_PORT.equals(cmb.getId())) {
                        // Port entries are removed from the list that belongs to the address
                        // currently in the address box.
                        lcMng.removePort(cmbSerIp.getValue(), item);
                    }
                    // Hiding and reshowing the popup redraws it for the shortened list while
                    // keeping it open.
                    cmb.hide();
                    cmb.show();
                });
                graphic = new HBox(label, btnDel);
                HBox.setHgrow(label, Priority.ALWAYS);
                this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    // Empty cells get no graphic, so blank rows show no delete button.
                    setGraphic(null);
                } else {
                    setGraphic(graphic);
                }
            }
        });
        ComboBoxListViewSkin<String> skin = new ComboBoxListViewSkin<String>(cmb);
        // Keeps the popup open when a cell is clicked, so the delete button can be pressed without
        // closing it.
        skin.setHideOnClick(false);
        cmb.setSkin(skin);
    }

    /**
     * 配置的代理类型和界面显示转化
     * @param str
     * @return
     */
    private String proxyConvert(String str) {
        // Converts both ways: http and PROXY_TYPE_HTTP swap, as do the empty string and
        // PROXY_TYPE_EMPTY. Anything else, including null, is returned as it is.
        if (HTTP.equals(str)) {
            return PROXY_TYPE_HTTP;
        }
        if (PROXY_TYPE_HTTP.equals(str)) {
            return HTTP;
        }
        if ("".equals(str)) {
            return PROXY_TYPE_EMPTY;
        }
        if (PROXY_TYPE_EMPTY.equals(str)) {
            return "";
        }
        return str;
    }

}
