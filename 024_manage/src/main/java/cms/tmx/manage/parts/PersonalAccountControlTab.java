/*
 * Edits the MAC and IP access-control lists of one personal account. initValues loads the
 * account's entries from userMng and splits them by type into listMac and listIp. Those lists back
 * the two tables, which the add and delete actions edit. The two checkboxes turn each list's
 * controls on or off, and saveUserControl sends both lists with the checkbox states in one update
 * call. The shared save property acts as a dirty flag: every edit sets it, and only a successful
 * save clears it.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.PersonalAccount;
import cms.tmx.entity.PwdExpiredCtrl;
import cms.tmx.entity.UserControl;
import cms.tmx.entity.UserControlResp;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PersonalAccountControlTab extends MxTabContent {

	@FXML
	private CheckBox cboxMac;
	@FXML
	private TextField txtMac;
	@FXML
	private Label lbMacError;
	@FXML
	private Button btnAddMac;
	@FXML
	private TableView<UserControl> tableMac;
	@FXML
	private TableColumn<UserControl, String> index;
	@FXML
	private TableColumn<UserControl, String> colMac;
	@FXML
	private TableColumn<UserControl, HBox> colOperaMac;

	@FXML
	private CheckBox cboxIp;
	@FXML
	private TextField txtIp;
	@FXML
	private Label lbIpError;
	@FXML
	private Button btnAddIp;
	@FXML
	private TableView<UserControl> tableIp;
	@FXML
	private TableColumn<UserControl, String> indexIp;
	@FXML
	private TableColumn<UserControl, String> colIp;
	@FXML
	private TableColumn<UserControl, HBox> colOperaIp;

	@FXML
	private Label lbDaysErr;
	@FXML
	private Label lbMessage;
	@FXML
	private Label lbMessageSpec;
	@FXML
	private Label labSuccess;
	@FXML
	public Button btnSaveUserControl;

	@Inject
	private UserMngServiceImpl userMng;

	private final static Logger logger = LogManager
			.getLogger(PersonalAccountControlTab.class);
	/**
	 * Dirty flag published through saveProperty; checkbox changes, adds and deletes set it to
	 * true, and a successful saveUserControl sets it back to false.
	 */
	private BooleanProperty save = new SimpleBooleanProperty(false);
	private ObservableList<UserControl> listMac = FxUtils.<UserControl> newList();
	private ObservableList<UserControl> listIp = FxUtils.<UserControl> newList();
	private PersonalAccount accnt;
	/**
	 * Type codes stored in UserControl.type; initValues groups loaded entries by them and
	 * addMac/addIp stamp them on new entries.
	 */
	private final static int MAC = 1;
	private final static int IP = 2;

	/**
	 * The order matters only in that every control must be injected first; each step just binds or
	 * configures fields.
	 */
	@FXML
	public void initialize() {
		labSuccess.setVisible(false);
		addListener();
		createTableView();
		initBtn();
		initTextField();
	}

	private void initTextField() {
		// The MAC pattern takes hex digits with no separators: one or two, then up to five groups
		// of zero to two, so partial text such as "A1B" still matches while typing.
		MxFormatter macTxt = new MxFormatter(
				"^([0-9a-fA-F]{1,2})(([0-9a-fA-F]{0,2}){0,5})$", 12);
		txtMac.setTextFormatter(macTxt);
		// The IP pattern takes one to three digits, then up to three groups of a dot and zero to
		// three digits, so partial text such as "192.168." matches while typing.
		MxFormatter ipTxt = new MxFormatter(
				"^([0-9]{1,3})((\\.[0-9]{0,3}){0,3})$", 15);
		txtIp.setTextFormatter(ipTxt);
	}

	private void initBtn() {
		// The add buttons stay disabled while their field is empty, so addMac and addIp never see
		// empty text.
		btnAddIp.disableProperty().bind(txtIp.textProperty().isEmpty());
		btnAddMac.disableProperty().bind(txtMac.textProperty().isEmpty());
	}

	private void addListener() {
		// Clearing a checkbox disables its text field and table but leaves the list contents as
		// they are; the checkbox state is sent separately on save.
		txtMac.disableProperty().bind(cboxMac.selectedProperty().not());
		tableMac.disableProperty().bind(cboxMac.selectedProperty().not());
		txtIp.disableProperty().bind(cboxIp.selectedProperty().not());
		tableIp.disableProperty().bind(cboxIp.selectedProperty().not());

		// A BooleanProperty change always carries a non-null value, so any toggle, including the
		// one made by initValues, marks the tab dirty.
		cboxMac.selectedProperty().addListener((observable, oldValue,
				newValue) -> {
			if (newValue != null)
				save.set(true);
		});

		cboxIp.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null)
				save.set(true);
		});

		// lbMessageSpec is shown by saveUserControl, which also requests focus for it; when it
		// loses focus, it is hidden again.
		lbMessageSpec.focusedProperty().addListener((observable, oldValue,
				newValue) -> {
			if (!newValue) {
				lbMessageSpec.setOpacity(0.0);
			}
		});
		// Gaining focus clears the error. Losing focus checks the format first and then looks for
		// duplicates. The duplicate check ignores case, and addMac stores uppercase, so typing
		// "a1b2c3d4e5f6" after "A1B2C3D4E5F6" was added shows the exists message. addMac reads
		// lbMacError's text to decide whether to add.
		txtMac.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				// 00 is an int literal equal to zero.
				lbMacError.setOpacity(00);
				lbMacError.setText("");
			} else if (!txtMac.getText().isEmpty()
					&& !StringUtils.isMac(txtMac.getText())) {
				lbMacError.setText("请输入正确Mac");
				lbMacError.setOpacity(1.0);
			} else if (!listMac.isEmpty()
					&& listMac.stream()
							.filter(item -> item.getValue().equalsIgnoreCase(
									txtMac.getText())).findFirst().isPresent()) {
				lbMacError.setText("Mac已存在");
				lbMacError.setOpacity(1.0);
			} else {
				lbMacError.setText("");
				lbMacError.setOpacity(0.0);
			}
		});

		// Same flow as the MAC field, but the last branch has no else, so on losing focus the
		// label keeps whatever text the earlier branches left.
		txtIp.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				lbIpError.setOpacity(00);
				lbIpError.setText("");
			} else if (!txtIp.getText().isEmpty()
					&& !StringUtils.isIp(txtIp.getText())) {
				lbIpError.setText("请输入正确Ip");
				lbIpError.setOpacity(1.0);
			} else if (!listIp.isEmpty()
					&& listIp.stream()
							.filter(item -> item.getValue().equalsIgnoreCase(
									txtIp.getText())).findFirst().isPresent()) {
				lbIpError.setText("Ip已存在");
				lbIpError.setOpacity(1.0);
			}
		});
	}
	

	/**
	 * Must run after initialize, because it fills the lists already bound to the tables. If the
	 * query throws, the lists keep their previous contents and the checkboxes are set from those.
	 */
	public void initValues(PersonalAccount accnt) {
		this.accnt = accnt;

		txtMac.setTooltip(new Tooltip("格式例如：A1B2C3D4E5F6"));
		txtIp.setTooltip(new Tooltip("格式例如：127.0.0.1"));
		lbMessageSpec.setText("勾选控制的IP或MAC地址不允许为空");
		try {
			UserControlResp userControl = userMng.getUserControl(accnt
					.getUserId());
			List<UserControl> list = userControl.getList();
			// Grouping by type gives a map with no key for a type that has no entries. For
			// example, a user with only IP entries gets map.get(MAC) == null, which becomes an
			// empty list.
			Map<Integer, List<UserControl>> map = list.stream()
					.collect(Collectors.groupingBy(UserControl::getType));
			List<UserControl> macs = map.get(MAC) == null ? new LinkedList<>()
					: map.get(MAC);
			List<UserControl> ips = map.get(IP) == null ? new LinkedList<>()
					: map.get(IP);
			listMac.setAll(macs);
			listIp.setAll(ips);
		} catch (MException e) {
			logger.error("查询用户控制异常", e);
			lbMessage.setText(e.getMessage().isEmpty() ? "查询用户控制异常" : e
					.getMessage());
		}

		// A checkbox is selected from the first entry's flag, and cleared when its list is empty.
		cboxMac.setSelected(listMac.isEmpty() ? false : listMac.get(0).isFlag());
		cboxIp.setSelected(listIp.isEmpty() ? false : listIp.get(0).isFlag());
	}

	private void createTableView() {

		// 设置列号
		TableUtils.isAuto(index);
		index.setSortable(false);
		TableUtils.isAuto(indexIp);
		indexIp.setSortable(false);

		// The cells show the entry's valueProperty, so changes to an entry's value appear in the
		// table.
		colMac.setCellValueFactory(data -> data.getValue().valueProperty());

		colIp.setCellValueFactory(data -> data.getValue().valueProperty());

		// 设置操作
		colOperaMac.setCellValueFactory(data -> setOperateMac(data.getValue()));
		colOperaIp.setCellValueFactory(data -> setOperateIp(data.getValue()));

		tableMac.setPlaceholder(new Label());
		tableIp.setPlaceholder(new Label());
		tableMac.setItems(listMac);
		tableIp.setItems(listIp);
	}
	/**
	 * Each row gets its own delete label bound to that row's entry. Clicking it removes the entry
	 * from listMac, which backs tableMac, and marks the tab dirty.
	 */
	private ReadOnlyObjectWrapper<HBox> setOperateMac(UserControl ap) {
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		Label lbIn = new Label("删除");
		lbIn.setTextFill(Color.ORANGERED);
		lbIn.setStyle("-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;"
				+ "-fx-pref-width: 45px; -fx-min-width:45px;");
		lbIn.setOnMouseClicked(event -> {
			save.set(true);
			listMac.remove(ap);
		});
		hBox.getChildren().add(0, lbIn);
		return new ReadOnlyObjectWrapper<>(hBox);
	}

	/**
	 * IP counterpart of setOperateMac, removing from listIp.
	 */
	private ReadOnlyObjectWrapper<HBox> setOperateIp(UserControl ap) {
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		Label lbIn = new Label("删除");
		lbIn.setTextFill(Color.ORANGERED);
		lbIn.setStyle("-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;"
				+ "-fx-pref-width: 45px; -fx-min-width:45px;");
		lbIn.setOnMouseClicked(event -> {
			save.set(true);
			listIp.remove(ap);
		});
		hBox.getChildren().add(0, lbIn);
		return new ReadOnlyObjectWrapper<>(hBox);
	}

	@FXML
	private void addMac() throws MException {

		// This guard relies on the focus-lost check in addListener having already put any format
		// or duplicate message into lbMacError.
		if (!lbMacError.getText().isEmpty()) {
			return;
		}
		UserControl mac = new UserControl();
		mac.setType(MAC);
		// Stored in uppercase, which keeps saved MACs in one case and matches the case-insensitive
		// duplicate check.
		mac.setValue(txtMac.getText().toUpperCase());
		listMac.add(mac);
		txtMac.setText("");
		save.set(true);
	}

	@FXML
	private void addIp() throws MException {

		if (!lbIpError.getText().isEmpty()) {
			return;
		}
		UserControl ip = new UserControl();
		ip.setType(IP);
		ip.setValue(txtIp.getText());
		listIp.add(ip);
		txtIp.setText("");
		save.set(true);
	}

	@FXML
	public boolean saveUserControl() {

		// A checked control must have at least one entry. The warning label is shown and focused
		// on a later pulse through runLater.
		if (!valid()) {
			return false;
		}

		if ((listMac.size() == 0 && cboxMac.isSelected()) ||
				(listIp.size() == 0 && cboxIp.isSelected())) {
			lbMessageSpec.setOpacity(1.0);
			Platform.runLater(() -> {
				lbMessageSpec.requestFocus();
			});
			return false;
		}

		// Both lists go into one list, and each entry carries its own type code for the service to
		// tell them apart.
		List<UserControl> usercontrols = new LinkedList<UserControl>();
		
		usercontrols.addAll(listMac);
		usercontrols.addAll(listIp);
		PwdExpiredCtrl expired = new PwdExpiredCtrl();
		expired.setPwd_expired_duration(100);
		try {
			// The dirty flag is cleared once the service call has passed, so a failed update
			// leaves the edits flagged as unsaved.
			userMng.updateUserControl(usercontrols, accnt.getUserId(),
					cboxMac.isSelected(), cboxIp.isSelected(), expired);
			save.set(false);
		} catch (MException e) {
			logger.error(e, e);
			Platform.runLater(() -> {
				lbMessage
						.setText(e.getMessage() + "，保存失败");
				lbMessage.requestFocus();
			});

			return false;
		}
		// The success label is hidden by a single Timeline cycle after 3000 ms.
		labSuccess.setVisible(true);
		Timeline animation = new Timeline(new KeyFrame(
				Duration.millis(3000),
				e -> labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return false;
	}

	public PersonalAccount getPersonalAccount() {
		return this.accnt;
	}

	public void setPersonalAccount(PersonalAccount accnt) {
		this.accnt = accnt;
	}

	/**
	 * Outside code can read or observe the dirty flag here, for example to check for unsaved
	 * edits.
	 */
	public final BooleanProperty saveProperty() {
		return this.save;
	}

	public final boolean isSave() {
		return this.saveProperty().get();
	}

	public final void setSave(final boolean save) {
		this.saveProperty().set(save);
	}

}
