/*
 * Provides the basic-info tab for creating or editing a role: its name, a remark and an owning
 * party chosen from the user's party and its offspring. A new Role is created in initialize,
 * shared through RoleMngModel.setCommonRole, and bound two-way to the name and remark fields,
 * while picking a party copies its id into the role. saveBasic adds the role when its id is empty
 * and updates it otherwise. On success it sets result to false, which the owning dialog uses to
 * enable its function tabs.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.factory.RoleFactory;
import cms.tmx.entity.Party;
import cms.tmx.entity.Role;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.RoleMngModel;
import cms.tmx.manage.models.RoleMngServiceImpl;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddRoleBasic extends MxTabContent {

	@FXML private ComboBox<Party> cmbParty;
	@FXML private TextField txtName;
	@FXML private TextArea txtMark;
	@FXML private Label lbNameErr;
	@FXML private Label lbAlert;
	@FXML private Label labSuccess;
	@FXML public Button btnSaveBasic;

	@Inject private PartyMngServiceImpl partyMng;
	@Inject private RoleMngServiceImpl roleMng;
	@Inject private RoleMngModel roleModel;
	@Inject private RoleFactory rf;
	@Inject private MxAlert mAlert;

	private Party party;
	private Role role;
	private String newRoleId = "";// 如果保存是新增记录，用于返回新角色id
	private ObservableList<Party> listParty = FxUtils.newList();

	/**
	 * Starts true so that tabs bound to it stay disabled; only a successful saveBasic sets it to
	 * false, and nothing here sets it back.
	 */
	BooleanProperty result = new SimpleBooleanProperty(true);// 默认未保存，其他选项卡不可用
	
	private static final Logger logger = LogManager.getLogger(AddRoleBasic.class);


    @FXML
	public void initialize() {
		role = rf.create();
		labSuccess.setVisible(false);
		party = roleModel.getParentParty();
		
		//定义公共模板
		roleModel.setCommonRole(role);
		// bind runs before initValues so the combo listener already exists when initValues selects
		// the parent party, and that selection copies the party id into the role.
		bind();
		initValues();// 初始化值
		addCheck();// 非空和输入限制
	}

	private void bind() {
		this.txtName.textProperty().bindBidirectional(role.nameProperty());
		this.txtMark.textProperty().bindBidirectional(role.desProperty());		
		
		cmbParty.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue)->{
			Party selected = newValue;
			if(selected !=null)
			{
			    role.setPartyId(selected.getId());
			}
		});

		// Errors are shown by focusing this label; once focus moves elsewhere the message is
		// cleared.
		lbAlert.focusedProperty().addListener((observable, oldValue, newValue) -> {
			Boolean focused = newValue;
			if (!focused) {
				lbAlert.setText("");
			}
		});
		//按Tab键时焦点回到名称输入框
		txtMark.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			// Consuming the event stops the TextArea from inserting a tab character and sends
			// focus back to the name field instead.
			if (KeyCode.TAB == event.getCode()) {
				txtName.requestFocus();
				event.consume();
			}
		});
		
	}

	private void addCheck() {
		// The name may hold only ASCII letters, digits, underscore, hyphen and characters in the
		// range U+4E00 to U+9FA5.
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));// 角色名称
		txtMark.setTextFormatter(new MxFormatter(100));// 备注

		registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
	}

	private void initValues() {
		try {
			// The list joins the parties below the user's own party with that party itself; if
			// either call throws, setItems is skipped and the error is alerted, so the combo keeps
			// no items.
			listParty.addAll(partyMng.getPartyList(partyMng.getUserParty().getId(),
					PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING));
			listParty.addAll(partyMng.getParty(partyMng.getUserParty().getId()));
			cmbParty.setItems(listParty);
			
			cmbParty.getSelectionModel().select(party);
			
			// The focus request is deferred to a later FX event cycle so it runs after
			// initialization finishes.
			Platform.runLater(() -> txtName.requestFocus());
		} catch (MException e) {
		    mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}

	}

	@FXML
	public boolean saveBasic() {
		if (!valid()) {
			return false;
		}

		if (role.getId().isEmpty() ) {
			// 新增角色
			try {
				role.getRoleType().setRaw("0");
				// Storing the returned id in the role makes a later save take the update branch
				// instead of adding another role.
				newRoleId = roleMng.addRole(role);
				
				//更新角色id
				role.setId(newRoleId);
			} catch (MException e) {
				logger.error(e, e);
				Platform.runLater(() -> {
					this.lbAlert.setText(e.getMessage());
					this.lbAlert.requestFocus();
				});
				return false;
			}
			// After the role is added, its owning party can no longer be changed from this tab.
			cmbParty.setDisable(true);// 禁用角色所属机构
		} else {
			// 更新角色信息
			try {
				role.getRoleType().setRaw("0");
				roleMng.updateRole(role);
			} catch (MException e) {
				logger.error(e, e);
				Platform.runLater(() -> {
					this.lbAlert.setText(e.getMessage());
					this.lbAlert.requestFocus();
				});
				return false;
			}
		}
		Platform.runLater(() -> {
			labSuccess.setVisible(true);
			lbAlert.requestFocus();
		});
		result.setValue(false);// 保存成功后标志设为false，才能设置其他选项卡可用

		// 显示成功效果
		labSuccess.setVisible(true);
		// A single, non-reversing cycle hides the success label 3000 ms after the save.
		Timeline animation = new Timeline(
				new KeyFrame(Duration.millis(3000.0), event -> labSuccess.setVisible(false), new KeyValue[0]));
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

	public ComboBox<Party> getCmbParty() {
		return cmbParty;
	}

	public void setCmbParty(ComboBox<Party> cmbParty) {
		this.cmbParty = cmbParty;
	}

	public TextArea getTxtMark() {
		return txtMark;
	}

	public void setTxtMark(TextArea txtMark) {
		this.txtMark = txtMark;
	}

	/**
	 * This stays an empty string until a save adds a role; updates leave it unchanged.
	 */
	public String getNewRoleId() {
		return newRoleId;
	}

	public void setNewRoleId(String newRoleId) {
		this.newRoleId = newRoleId;
	}



}
