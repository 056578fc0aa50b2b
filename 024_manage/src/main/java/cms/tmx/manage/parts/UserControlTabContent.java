/*
 * Edits one user's access restrictions: allowed MAC addresses, allowed IP addresses (each list
 * switched on by its own checkbox) and the password expiry in days. initialize takes the user from
 * userMngModel and fetches that user's current entries from userMng. It splits them by type into
 * two observable lists that back the two tables. Adding, deleting or toggling works only on those
 * in-memory lists and raises the save flag. saveUserControl sends both lists, both checkbox states
 * and the expiry to the service in one call, then clears the flag.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.PwdExpiredCtrl;
import cms.tmx.entity.User;
import cms.tmx.entity.UserControl;
import cms.tmx.entity.UserControlResp;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.manage.models.UserMngModel;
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
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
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

public class UserControlTabContent extends MxTabContent {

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
	private TextField txtDays;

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
	private UserMngModel userMngModel;

	@Inject
	private UserMngServiceImpl userMng;

	/**
	 * Start as empty lists so the tables have items even if loading fails; initValues replaces
	 * them with lists wrapping the loaded entries, so createTableView must run after it.
	 */
	private ObservableList<UserControl> listMac;
	private ObservableList<UserControl> listIp;

	/**
	 * The user whose controls are loaded and saved; its id is read in initValues and again in
	 * saveUserControl.
	 */
	private User selectUser;

	private static final Logger logger = LogManager.getLogger(UserControlTabContent.class);
	
	/**
	 * Set by any toggle, add or delete and cleared just before a save request, so callers can tell
	 * whether there are unsaved edits.
	 */
	private BooleanProperty save = new SimpleBooleanProperty(false);

	/**
	 * Type codes stored on each UserControl; initValues groups the fetched entries by these
	 * values, and addMac and addIp stamp them on new entries.
	 */
	private static final int MAC = 1;
	private static final int IP = 2;

	public UserControlTabContent() {
		super();
		listMac = FxUtils.newList();
		listIp = FxUtils.newList();
	}

	@FXML
	public void initialize() {	
		selectUser = userMngModel.getCommonUser();
		labSuccess.setVisible(false);
		// addListener must run before initValues because the tables and text fields bind their
		// disable state to the checkboxes that initValues then sets.
		addListener();
		initValues();
		createTableView();
		initBtn();
		initTextField();
	}

	private void initTextField(){
		// Allows only hex digits with no separators: one or two, then up to five more groups of up
		// to two. Partial input such as "A1B" passes; the full MAC check happens when the field
		// loses focus.
		txtMac.setTextFormatter(new MxFormatter("^([0-9a-fA-F]{1,2})(([0-9a-fA-F]{0,2}){0,5})$",12));
		// Accepts partly typed addresses such as "192.168." (one to three digits, then up to three
		// dot groups of zero to three digits); StringUtils.isIp does the full check on focus loss.
		txtIp.setTextFormatter(new MxFormatter("^([0-9]{1,3})((\\.[0-9]{0,3}){0,3})$",15));
	}

	private void initBtn(){
		btnAddIp.disableProperty().bind(txtIp.textProperty().isEmpty());
		btnAddMac.disableProperty().bind(txtMac.textProperty().isEmpty());
	}

	private void addListener(){
		txtMac.disableProperty().bind(cboxMac.selectedProperty().not());
		tableMac.disableProperty().bind(cboxMac.selectedProperty().not());
		txtIp.disableProperty().bind(cboxIp.selectedProperty().not());
		tableIp.disableProperty().bind(cboxIp.selectedProperty().not());
		
		// A checkbox's new value is never null, so every toggle marks the tab unsaved. This
		// includes the setSelected calls at the end of initValues, because these listeners are
		// registered first.
		cboxMac.selectedProperty().addListener((ChangeListener<Boolean>)(ob, old, now) -> {
    		if(now != null){
    			save.set(true);
    		}
    	});
		
		cboxIp.selectedProperty().addListener((ChangeListener<Boolean>)(ob, old, now) -> {
    		if(now != null){
    			save.set(true);
    		}
    	});
		
		// The message shown by saveUserControl receives focus there and hides again as soon as
		// focus moves away.
		lbMessageSpec.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (!now){
				lbMessageSpec.setOpacity(0.0);
			}
		});
		
		// Validation runs on focus loss and writes its verdict into lbMacError's text, which
		// addMac then checks. The duplicate test ignores case, so "a1b2c3d4e5f6" matches a stored
		// "A1B2C3D4E5F6".
		txtMac.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now){
				lbMacError.setOpacity(0.0);
				lbMacError.setText("");
			}else{
				if (!txtMac.getText().isEmpty() && !StringUtils.isMac(txtMac.getText())){
					lbMacError.setText("请输入正确Mac");
					lbMacError.setOpacity(1.0);
				}else if(!listMac.isEmpty() && listMac.stream().filter(item->item.getValue().equalsIgnoreCase(txtMac.getText())).findFirst().isPresent()){
					lbMacError.setText("Mac已存在");
					lbMacError.setOpacity(1.0);
				}else{
					lbMacError.setText("");
					lbMacError.setOpacity(0.0);
				}
			}
		});

		txtIp.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now){
				lbIpError.setOpacity(0.0);
				lbIpError.setText("");
			}else{
				if (!txtIp.getText().isEmpty() && !StringUtils.isIp(txtIp.getText())){
					lbIpError.setText("请输入正确Ip");
					lbIpError.setOpacity(1.0);
				}else if(!listIp.isEmpty() && listIp.stream().filter(item->item.getValue().equalsIgnoreCase(txtIp.getText())).findFirst().isPresent()){
					lbIpError.setText("Ip已存在");
					lbIpError.setOpacity(1.0);
				}
			}
		});
	}

	private void initValues() {
		txtMac.setTooltip(new Tooltip("格式例如：A1B2C3D4E5F6"));
		txtIp.setTooltip(new Tooltip("格式例如：127.0.0.1"));
		lbMessageSpec.setText("勾选控制的IP或MAC地址不允许为空");
		try {
			// Failure here leaves both lists as the empty ones from the constructor, so both
			// checkboxes below end up unchecked.
			final UserControlResp userControl = userMng.getUserControl(selectUser.getId());
			final List<UserControl> list = userControl.getList();
			final PwdExpiredCtrl pwd = userControl.getPwd();
			Map<Integer, List<UserControl>> map = list.stream().collect(Collectors.groupingBy(UserControl::getType));
			// Types with no entries have no key in the groupingBy result, so they fall back to a
			// fresh empty list that the observable wrapper can still add to.
			List<UserControl> lm = (map.get(MAC)==null?(new LinkedList<UserControl>()):map.get(MAC));
			List<UserControl> li = (map.get(IP)==null?(new LinkedList<UserControl>()):map.get(IP));
			listMac = FXCollections.observableList(lm);
			listIp = FXCollections.observableList(li);
			if (pwd == null) {
				// No stored expiry setting gives a default of 60 days; otherwise the field is
				// bound to the loaded value.
				txtDays.setText("60");
			} else {
				MxBindings.bindSI(txtDays.textProperty(), pwd.pwd_expired_durationProperty());
			}
			// Allows only positive whole numbers without a leading zero, so "0" and "07" are
			// rejected.
			txtDays.setTextFormatter(new MxFormatter("^([1-9]{1}\\d*)$",3));
			registerCheck(lbDaysErr, txtDays.textProperty().isNotEmpty());

		} catch (MException e) {
			logger.error("查询用户控制异常", e);
			lbMessage.setText(e.getMessage().isEmpty() ? "查询用户控制异常" : e.getMessage());
		}
		// Each list's enabled state comes from its first entry's flag; an empty list means
		// unchecked.
		cboxMac.setSelected(listMac.isEmpty() ? false : listMac.get(0).isFlag());
		cboxIp.setSelected(listIp.isEmpty() ? false : listIp.get(0).isFlag());
	}

	private void createTableView() {
		TableUtils.isAuto(index);
		index.setSortable(false);
		TableUtils.isAuto(indexIp);
		indexIp.setSortable(false);

		colMac.setCellValueFactory(data -> data.getValue().valueProperty());
		colIp.setCellValueFactory(data -> data.getValue().valueProperty());
		colOperaMac.setCellValueFactory(data -> setOperateMac(data.getValue()));
		colOperaIp.setCellValueFactory(data -> setOperateIp(data.getValue()));
		
		tableMac.setPlaceholder(new Label());
		tableIp.setPlaceholder(new Label());
		tableMac.setItems(listMac);
		tableIp.setItems(listIp);
	}

	/**
	 * Builds the delete link for one row. The click handler captures that row's entry and removes
	 * it from listMac, and the table updates because it shows this same list.
	 */
	private ReadOnlyObjectWrapper<HBox> setOperateMac(UserControl control) {
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		Label lbIn = new Label("删除");
		lbIn.setTextFill(Color.ORANGERED);
		lbIn.setStyle("-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
		lbIn.setOnMouseClicked(event -> {
			save.set(true);
			listMac.remove(control);
		});
		hBox.getChildren().add(0, lbIn);
		return new ReadOnlyObjectWrapper<>(hBox);
	}

	private ReadOnlyObjectWrapper<HBox> setOperateIp(UserControl control) {
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		Label lbIn = new Label("删除");
		lbIn.setTextFill(Color.ORANGERED);
		lbIn.setStyle("-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
		lbIn.setOnMouseClicked(event -> {
			save.set(true);
			listIp.remove(control);
		});
		hBox.getChildren().add(0, lbIn);
		return new ReadOnlyObjectWrapper<>(hBox);
	}

	@FXML
	private void addMac() throws MException {
		// lbMacError holds text only while the focus-loss check has found a bad or duplicate MAC,
		// so a non-empty label blocks the add.
		if (!lbMacError.getText().isEmpty()){
			return;
		}
		UserControl mac = new UserControl();
		mac.setType(MAC);
		// Stored in upper case so later case-insensitive duplicate checks and displayed values
		// agree.
		mac.setValue(txtMac.getText().toUpperCase());
		listMac.add(mac);
		txtMac.setText("");
		save.set(true);
	}

	@FXML
	private void addIp() throws MException {
		if (!lbIpError.getText().isEmpty()){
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

		if (!valid())
			return false;

		// An enabled restriction with no entries is refused. The hint label gets focus later on
		// the FX thread, and the focus listener hides it again when focus leaves.
		if ((listMac.size() == 0 && cboxMac.isSelected()) || (listIp.size() == 0 && cboxIp.isSelected())) {
			lbMessageSpec.setOpacity(1.0);
			Platform.runLater(()->lbMessageSpec.requestFocus());
			return false;
		}
		final List<UserControl> usercontrols = new LinkedList<>();
		final PwdExpiredCtrl pwd = new PwdExpiredCtrl();
		// An empty days field leaves the PwdExpiredCtrl duration unset rather than parsing "",
		// which would throw.
		if (!txtDays.getText().isEmpty()) {
			pwd.setPwd_expired_duration(Integer.parseInt(txtDays.getText()));
		}

		// MAC entries come first, then IP entries; the two checkbox states travel as separate
		// arguments.
		usercontrols.addAll(listMac);
		usercontrols.addAll(listIp);
		try {
			// Cleared before the request, so a failed save also leaves the flag false.
			save.set(false);
			userMng.updateUserControl(usercontrols, selectUser.getId(), cboxMac.isSelected(), cboxIp.isSelected(), pwd);
		} catch (MException e) {
			logger.error(e,e);
			Platform.runLater(()->{
				lbMessage.setText(e.getMessage()+"，保存失败");
				lbMessage.requestFocus();
			});
			return false;
		}
		labSuccess.setVisible(true);

		// Shows the success label for three seconds: one key frame at 3000 ms, played once, hides
		// it.
		Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), event -> labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();

		return false;
	}

	public User getSelectUser() {
		return selectUser;
	}

	public void setSelectUser(User selectUser) {
		this.selectUser = selectUser;
	}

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
