/*
 * Edits a party's MAC and IP access entries in two tables, each switched on by its own checkbox.
 * initValues runs on the executor: it reads the party's entries through partyMng, groups them by
 * type code, and hands them to the FX thread together with the checkbox states taken from them.
 * Adding or removing entries only changes listMac and listIp. Nothing is saved until isOK sends
 * both lists and both checkbox states in one updatePartyControl call. selectParty has to be set
 * before initValues reads its id.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.Party;
import cms.tmx.entity.PartyControl;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PartyControlDialog extends DialogObj {
	@FXML
	private CheckBox cboxMac;
	@FXML
	private TextField txtMac;
	@FXML
	private Label lbMacError;
	@FXML
	private Button btnAddMac;
	@FXML
	private TableView<PartyControl> tableMac;
	@FXML
	private TableColumn<PartyControl, String> index;
	@FXML
	private TableColumn<PartyControl, String> colMac;
	@FXML
	private TableColumn<PartyControl, HBox> colOperaMac;
	@FXML
	private CheckBox cboxIp;
	@FXML
	private TextField txtIp;
	@FXML
	private Label lbIpError;
	@FXML
	private Button btnAddIp;
	@FXML
	private TableView<PartyControl> tableIp;
	@FXML
	private TableColumn<PartyControl, String> indexIp;
	@FXML
	private TableColumn<PartyControl, String> colIp;
	@FXML
	private TableColumn<PartyControl, HBox> colOperaIp;
	@FXML
	private Label lbMessage;
	@FXML
	private Label lbMessageSpec;	
	@Inject
	private PartyMngServiceImpl partyMng;
	@Inject
	private ExecutorService exe;

	private ObservableList<PartyControl> listMac = FxUtils.newList();
	private ObservableList<PartyControl> listIp = FxUtils.newList();
	private Party selectParty;
	
	private static final Logger logger = LogManager.getLogger(PartyControlDialog.class);
	private static final int UPDATE_PARTYCONTROL = 2;
	/**
	 * The codes are the PartyControl type values. initValues groups loaded entries by them, and
	 * addMac and addIp stamp them onto new entries.
	 */
	enum PartyControlType{
		MAC("mac",1), IP("ip",2);

		private String desc;
		private int code;
		
		PartyControlType(String desc,int code) {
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
	
	@FXML
	public void initialize() {
		// Only the load goes to the executor; the bindings, tables and formatters below are set up
		// on the calling thread.
		exe.execute(() -> initValues());
		addListener();
		createTableView();
		initBtn();
		initTextField();
	}

	private void initTextField() {
		// The MAC pattern accepts only hex digits with no separators: one or two, then up to five
		// more groups of up to two. Partial input passes while typing, and StringUtils.isMac
		// checks the full value on add.
		txtMac.setTextFormatter(new MxFormatter("^([0-9a-fA-F]{1,2})(([0-9a-fA-F]{0,2}){0,5})$", 12));//MAC保留：十六进制字符
		// The IP pattern allows digits and up to three dot-led groups, so partial input such as
		// "192.16" is accepted while typing; StringUtils.isIp checks the full value on add.
		txtIp.setTextFormatter(new MxFormatter("^([0-9]{1,3})((\\.[0-9]{0,3}){0,3})$", 15));//IP保留：数字和点

	}

	private void initBtn() {
		// With these bindings an add button is only enabled when its field has text.
		btnAddIp.disableProperty().bind(txtIp.textProperty().isEmpty());
		btnAddMac.disableProperty().bind(txtMac.textProperty().isEmpty());
	}

	private void addListener() {
		// Unchecking a type disables its table, but its entries stay in the list and are still
		// sent by isOK.
		tableMac.disableProperty().bind(cboxMac.selectedProperty().not());
		tableIp.disableProperty().bind(cboxIp.selectedProperty().not());
		// isOK shows this message and focuses it; losing focus hides it again.
		lbMessageSpec.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (!now) {
				lbMessageSpec.setOpacity(0);
			}
		});
		// Focusing a field clears its last error, so a stale message never stays beside new input.
		txtMac.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now) {
				lbMacError.setOpacity(0);
				lbMacError.setText("");
			}
		});
		txtIp.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now) {
				lbIpError.setOpacity(0);
				lbIpError.setText("");
			}
		});
	}
	private void initValues() {
		try {
			List<PartyControl> list = partyMng.getPartyControl(selectParty.getId());
			// An empty result returns before the checkbox step at the end, so both boxes keep
			// their initial state.
			if (list.isEmpty()) {
				return;
			}

			// A type with no rows has no map key, so map.get returns null for it.
			Map<Integer, List<PartyControl>> map = list.stream()
					.collect(Collectors.groupingBy(PartyControl::getType));

			Platform.runLater(() -> {
				listMac.addAll(map.get(PartyControlType.MAC.code) == null ? listMac
						: FXCollections.observableList(map.get(PartyControlType.MAC.code)));

				listIp.addAll(map.get(PartyControlType.IP.code) == null ? listIp
						: FXCollections.observableList(map.get(PartyControlType.IP.code)));
			});
		} catch (MException e) {
			logger.error("查询机构控制异常", e);
			Platform.runLater(() -> lbMessage.setText(e.getMessage().isEmpty() ? "查询机构控制异常" : e.getMessage()));
		}
		// Also runs after a load error. Each checkbox takes the flag of its list's first entry,
		// and an empty list leaves it unchecked.
		Platform.runLater(() -> {
			cboxMac.setSelected(listMac.isEmpty() ? false : listMac.get(0).isFlag());
			cboxIp.setSelected(listIp.isEmpty() ? false : listIp.get(0).isFlag());
		});
	}
	private void createTableView() {
		TableUtils.isAuto(index);
		index.setSortable(false);
		TableUtils.isAuto(indexIp);
		indexIp.setSortable(false);

		colMac.setCellValueFactory(data -> data.getValue().valueProperty());

		colIp.setCellValueFactory(data -> data.getValue().valueProperty());
		// Each call builds a new delete label bound to this entry. Clicking it removes the entry
		// from the local list only; the removal is saved later through isOK.
		colOperaMac.setCellValueFactory(data -> setOperateMac(data.getValue()));
		colOperaIp.setCellValueFactory(data -> setOperateIp(data.getValue()));
		tableMac.setPlaceholder(new Label());
		tableIp.setPlaceholder(new Label());
		tableMac.setItems(listMac);
		tableIp.setItems(listIp);
	}
	
	private ReadOnlyObjectWrapper<HBox> setOperateMac(PartyControl ap) {
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		Label lbIn = new Label("删除");
		lbIn.setTextFill(Color.ORANGERED);
		lbIn.setStyle(
				"-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
		lbIn.setOnMouseClicked(event -> listMac.remove(ap));
		hBox.getChildren().add(0, lbIn);
		return new ReadOnlyObjectWrapper<>(hBox);
	}

	private ReadOnlyObjectWrapper<HBox> setOperateIp(PartyControl ap) {
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		Label lbIn = new Label("删除");
		lbIn.setTextFill(Color.ORANGERED);
		lbIn.setStyle(
				"-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
		lbIn.setOnMouseClicked(event -> listIp.remove(ap));
		hBox.getChildren().add(0, lbIn);
		return new ReadOnlyObjectWrapper<>(hBox);
	}
	
	@FXML
	private void addMac() throws MException {
		if (!checkMac()) {
			return;
		}
		PartyControl mac = new PartyControl();
		mac.setType(PartyControlType.MAC.code);
		// Stored in upper case. The duplicate check ignores case, so "a1b2c3d4e5f6" and
		// "A1B2C3D4E5F6" collide.
		mac.setValue(txtMac.getText().toUpperCase());
		listMac.add(mac);
		txtMac.clear();
	}

	private boolean checkMac() {
		// An empty field skips the format check; with the button binding the field normally has
		// text here.
		if (!txtMac.getText().isEmpty() 
				&& !StringUtils.isMac(txtMac.getText())) {
			lbMacError.setText("请输入正确Mac");
			lbMacError.setOpacity(1);
			return false;
		}

		// Rejects a MAC already in the table, compared without regard to case.
		if (!listMac.isEmpty() && listMac.stream()
				.filter(item -> item.getValue().equalsIgnoreCase(txtMac.getText())).findFirst().isPresent()) {
			lbMacError.setText("Mac已存在");
			lbMacError.setOpacity(1);
			return false;
		}
		return true;
	}

	
	@FXML
	private void addIp() throws MException {
		if (!checkIp()) {
			return;
		}
		PartyControl ip = new PartyControl();
		ip.setType(PartyControlType.IP.code);
		// IP values are stored exactly as typed.
		ip.setValue(txtIp.getText());
		listIp.add(ip);
		txtIp.clear();
	}
	
	private boolean checkIp() {
		if (!txtIp.getText().isEmpty() 
				&& !StringUtils.isIp(txtIp.getText())) {
			lbIpError.setText("请输入正确Ip");
			lbIpError.setOpacity(1);
			return false;
		}

		if (!listIp.isEmpty() && listIp.stream()
				.filter(item -> item.getValue().equalsIgnoreCase(txtIp.getText())).findFirst().isPresent()) {
			lbIpError.setText("Ip已存在");
			lbIpError.setOpacity(1);
			return false;
		}
		return true;
	}

	/**
	 * Rejects the save when a checked type has no entries, showing the focused hint. Otherwise it
	 * sends both lists together and returns true only when the service call succeeds; a failure
	 * logs, shows the message, and returns false.
	 */
	public boolean isOK(ButtonType bt) {
		if ((listMac.isEmpty() && cboxMac.isSelected())
				|| (listIp.isEmpty() && cboxIp.isSelected())) {
			
			lbMessageSpec.setOpacity(1);
			Platform.runLater(() -> lbMessageSpec.requestFocus());
			return false;
		}
		List<PartyControl> PartyControls = new LinkedList<>();
		PartyControls.addAll(listMac);
		PartyControls.addAll(listIp);

		try {
			// Both checkbox states go with the combined list, so entries of an unchecked type are
			// saved with it too.
			partyMng.updatePartyControl(PartyControls, UPDATE_PARTYCONTROL, selectParty.getId(), cboxMac.isSelected(),
					cboxIp.isSelected());
			return true;
		} catch (MException e) {
			logger.error("机构控制信息保存失败", e);
			Platform.runLater(()->{
				lbMessage.setText(e.getMessage().isEmpty() ? "机构控制信息保存失败" : e.getMessage());
				lbMessage.requestFocus();	
			});
		}
		return false;
	}

	public Party getSelectParty() {
		return selectParty;
	}

	public void setSelectParty(Party selectParty) {
		this.selectParty = selectParty;
	}
	
}
