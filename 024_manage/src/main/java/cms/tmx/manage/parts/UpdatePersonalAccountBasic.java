/*
 * Edits an existing personal account inside a dialog tab. initValues binds the text fields both
 * ways to the account's properties, wires listeners and validation checks, loads the combo items
 * from the injected services, then selects the account's current values and locks the fields that
 * cannot change. Checking exchanges drives the currency choices, and a broker choice reloads the
 * trade counters, whose selection auto-checks exchanges. saveBasic validates, copies the checked
 * exchanges, currencies and roles into the account, calls model.updateAccount, and on success
 * starts a 4-second timer that flips result, which the owning dialog listens to.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.Party;
import cms.tmx.entity.PersonalAccount;
import cms.tmx.entity.Role;
import cms.tmx.entity.TradeCounter;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxNodePwf;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.CurCmbModel;
import cms.tmx.manage.models.ExcCmbModelSp;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PersonalAccounMngModel;
import cms.tmx.manage.models.RoleMngServiceImpl;
import cms.tmx.manage.models.TradeCounterServiceImpl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class UpdatePersonalAccountBasic extends MxTabContent {

	@FXML
	private TextField txtAccount;
	@FXML
	private TextField txtName;
	@FXML
	private TextField txtCode;
	@FXML
	private TextField txtPhone;
	@FXML
	private TextField txtAddr;
	@FXML
	private TextField txtEmail;
	@FXML
	private Label lbEchangeErr;
	@FXML
	private Label lbCurrencyErr;
	@FXML
	private Label lbAccountErr;
	@FXML
	private Label lbCur;
	@FXML
	private Label lbExc;
	@FXML
	private ComboBox<TradeCounter> cmbBrokerName;
	@FXML
	private ComboBox<TradeCounter> cmbTradeName;
	@FXML
	private ComboBox<MxNodePwf> cmbExchange;
	@FXML
	private ComboBox<Party> cmbPartyName;
	@FXML
	private ComboBox<MxNodePwf> cmbCurrency;
	@FXML
	private ComboBox<MxNode> cmbType;
	@FXML
	private CheckComboBox<Role> ccmbRole;
	@FXML
	private Label lbFuncErr;

	@FXML
	private Label labSuccess;
	@FXML
	public Button btnSaveBasic;
	@FXML
	private Label lbAlert;
	@FXML
	private Label lbNameErr;
	@FXML
	private Label lbPhoneErr;
	@FXML
	private Label lbTypeErr;
	@FXML
	private Label lbCodeErr;
	@FXML
	private Label lbEmailErr;

	@Inject
	private PartyMngServiceImpl partyMng;
	@Inject
	private TradeCounterServiceImpl counterMng;
	@Inject
	private RoleMngServiceImpl roleMng;
	@Inject
	private MxAlert alert;
	@Inject
	private PersonalAccounMngModel model;

	private static final Logger logger = LogManager.getLogger(UpdatePersonalAccountBasic.class);
	/**
	 * Holds the parties offered in cmbPartyName: the offspring of the user's party followed by
	 * that party itself, filled once in initValues.
	 */
	private ObservableList<Party> listParty = FxUtils.newList();
	private CurCmbModel curModel = new CurCmbModel();
	private ExcCmbModelSp excModel = new ExcCmbModelSp();
	private Party party;
	private String accountId = "";
	private PersonalAccount accnt;
	private MxNode codeType;
	/**
	 * Becomes true while the currency list is forced to CNY because XCFE is the only checked
	 * exchange, so the exchange listener knows to restore the currencies once no exchange is
	 * checked.
	 */
	boolean flag = false;//判断是否仅选中XCFE
	/**
	 * Starts true and is set to false when a successful save's 4-second timer ends; the dialog
	 * enables or rebuilds the control tab on that change.
	 */
	BooleanProperty result = new SimpleBooleanProperty(true);
	

	@FXML
	public void initialize() {
	}

	/**
	 * Needs FXML injection done and non-null party and account, since every step reads them. The
	 * order matters: bind records the code type before it is overwritten, and initData runs last,
	 * after the items it selects from are loaded. A service MException skips the remaining loading
	 * and shows its message in lbAlert on a later FX pulse.
	 */
	public void initValues(Party party, PersonalAccount accnt) {
		this.party = party;
		this.accnt = accnt;
		labSuccess.setVisible(false);
		bind();
		bindUIs();
		addCheck();
		try {
			// 经纪商
			cmbBrokerName.setConverter(new StringConverter<TradeCounter>() {
				@Override
				public String toString(TradeCounter object) {
					return object.getBrokerName();
				}

				@Override
				public TradeCounter fromString(String string) {
					return null;
				}
			});
			cmbBrokerName.setItems(counterMng.getBroker());
			// 所属机构
			listParty.addAll(partyMng.getPartyList(partyMng.getUserParty().getId(),
					PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING));
			listParty.addAll(partyMng.getParty(partyMng.getUserParty().getId()));
			cmbPartyName.setItems(listParty);
			// 币种
			curModel.initCellFactory(cmbCurrency, lbCur);
			MxNodePwf nodePwf = MxNodeFactory.createPwf("currency_type", "CNY");
			ObservableList<MxNodePwf> listCur = nodePwf.getPwfNodes();
			cmbCurrency.setItems(listCur);
			//初始化选中币种
			for (MxNodePwf item : listCur) {
				if(accnt.getCurrency().contains(item.getRaw())){
					curModel.check(item, false);
				}
			}
			
			//仅选中XCFE时币种只能为CNY，取消后恢复
			excModel.getCheckItems().addListener((InvalidationListener) ob->{
				ObservableList<MxNodePwf> checkExc = excModel.getCheckItems();
				ObservableList<MxNodePwf> checkCur = curModel.getCheckItems();
				if(checkExc.size()==1 && checkExc.get(0).getRaw().equals("XCFE")){
					checkCur.clear();
					curModel.initCellFactory(cmbCurrency, lbCur);
					flag = true;
					for (MxNodePwf nodep : listCur) {
						if(nodep.getRaw().equals("CNY")){
							nodep.setSelected(true);
							curModel.getCheckItems().add(nodep);
							nodep.setDisable(false);
							continue;
						}
						nodep.setDisable(true);
						nodep.setSelected(false);
					}
					return ;
				}
				// Runs only after the CNY lock and once no exchange is checked: all currencies are
				// re-enabled and those still marked selected (CNY from the lock) are checked
				// again. Any other exchange change leaves the currencies untouched.
				if(flag == true && checkExc.size()==0 ){
					checkCur.clear();
					curModel.initCellFactory(cmbCurrency, lbCur);
					flag = false;
					for (MxNodePwf nodep : listCur) {
						nodep.setDisable(false);
						if(nodep.isSelected())
						curModel.getCheckItems().add(nodep);
					}
					return ;
				}
				
			});
			// 交易所
			excModel.initCellFactory(cmbExchange, lbExc,null);
			nodePwf = MxNodeFactory.createPwf("market_code", "XSHG");
			ObservableList<MxNodePwf> listExc = nodePwf.getPwfNodes();
			cmbExchange.setItems(listExc);
			// 证件类型
			MxNode node = MxNodeFactory.create("user_credit_type", "1");
			cmbType.setItems(node.getNodes());
			initRoles();
			initData();
		} catch (MException e) {
			Platform.runLater(() -> {
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});
			logger.error(e, e);
		}
	}

	/**
	 * Offers the roles of the account's party and checks those whose ids appear in the account;
	 * ids not in that party's list are skipped, because the map lookup returns null for them.
	 */
	private void initRoles() throws MException {
		List<Role> list = roleMng.getRoleListByParty(party.getId());
		Map<String, Role> map = new HashMap<>();
		list.forEach(role -> {
			map.put(role.getId(), role);
		});

		ccmbRole.getItems().setAll(FXCollections.observableList(list));
		accnt.getRoles().forEach(roleId -> {
			Role role = map.get(roleId);
			if (role != null) {
				ccmbRole.getCheckModel().check(role);
			}
		});
	}

	/**
	 * Selects the combo entries whose ids match the account, copies its text values into the
	 * fields, then locks everything except name, phone, address, email and roles.
	 */
	private void initData() {

//		设置下拉列表初始值
		txtAccount.setText(accnt.getInvestorId());
		cmbBrokerName.getItems().forEach(broket -> {
			if (broket.getBrokerId().equals(accnt.getBrokerId())) {
				cmbBrokerName.getSelectionModel().select(broket);
				return;
			}
		});
		// Matches only if cmbTradeName already holds items, which the broker listener from bindUIs
		// loads when the broker is selected just above.
		cmbTradeName.getItems().forEach(platform -> {
			if (platform.getId().equals(accnt.getTraPlatform())) {
				cmbTradeName.getSelectionModel().select(platform);
				return;
			}
		});
		cmbPartyName.getItems().forEach(party -> {
			if (party.getId().equals(accnt.getPartyId())) {
				cmbPartyName.getSelectionModel().select(party);
				return;
			}
		});
		txtName.setText(accnt.getName());
		// 证件类型
		String typeRaw = codeType != null ? codeType.getRaw() : "1";
		cmbType.getItems().forEach(node -> {
			if (node.getRaw().equals(typeRaw)) {
				cmbType.getSelectionModel().select(node);
			}
		});
		txtCode.setText(accnt.getCode());
		txtPhone.setText(accnt.getPhone());
		txtAddr.setText(accnt.getAddress());
		txtEmail.setText(accnt.getEmail());
		// 禁用不可修改的选项
		txtAccount.setDisable(true);
		// Fields locked here stay disabled for the whole edit; only the unlocked ones feed the
		// update.
		cmbBrokerName.setDisable(true);
		cmbTradeName.setDisable(true);
		cmbExchange.setDisable(true);
		cmbCurrency.setDisable(true);
		cmbPartyName.setDisable(true);
		cmbType.setDisable(true);		
		txtCode.setDisable(true);

	}

	/**
	 * Text fields write straight into the account, so edits reach accnt before saveBasic runs. The
	 * code type is one-way: the account follows the combo.
	 */
	private void bind() {
		txtAccount.textProperty().bindBidirectional(accnt.investorIdProperty());
		txtName.textProperty().bindBidirectional(accnt.nameProperty());
		txtPhone.textProperty().bindBidirectional(accnt.phoneProperty());
		// Captured before the bind, because binding makes the account take the combo's value,
		// which is still empty at this point.
		codeType = accnt.userCodeTypeProperty().getValue();
		accnt.userCodeTypeProperty().bind(cmbType.valueProperty());
		txtCode.textProperty().bindBidirectional(accnt.codeProperty());
		txtAddr.textProperty().bindBidirectional(accnt.addressProperty());
		txtEmail.textProperty().bindBidirectional(accnt.emailProperty());
	}
	/**
	 * Each registerCheck pairs an error label with a condition that is true when the input is
	 * acceptable, e.g. a non-empty account id or at least one checked exchange and currency.
	 */
	private void addCheck(){
		registerCheck(lbAccountErr, txtAccount.textProperty().isNotEmpty());
		registerCheck(lbEchangeErr, Bindings.createBooleanBinding(() -> {
			return !excModel.getCheckItems().isEmpty();
		} , excModel.getCheckItems()));
		registerCheck(lbCurrencyErr, Bindings.createBooleanBinding(() -> {
			return !curModel.getCheckItems().isEmpty();
		} , curModel.getCheckItems()));
		

		// 输入格式限制及右侧错误提示
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));
		txtPhone.setTextFormatter(new MxFormatter("[0-9]*", 20));
		txtCode.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 50));
		txtEmail.setTextFormatter(new MxFormatter("[A-Za-z0-9_\\-.@]{0,50}", 1000));
		txtAddr.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 100));
		registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
		registerCheck(lbTypeErr, cmbType.getSelectionModel().selectedItemProperty().isNotNull());
		registerCheck(lbCodeErr, txtCode.textProperty().isNotEmpty());
		registerCheck(lbPhoneErr, txtPhone.textProperty().isNotEmpty());
		// Recomputed only when txtEmail gains or loses focus. It fails only for non-empty text,
		// while unfocused, that TextFieldUtils.isEmail rejects, so typing never shows the error.
		registerCheck(lbEmailErr, Bindings.createBooleanBinding(() -> {
			// 邮箱非空且失去焦点时校验格式
			if (!txtEmail.getText().isEmpty() && !txtEmail.focusedProperty().get()
					&& !TextFieldUtils.isEmail(txtEmail.getText())) {
				return false;
			}
			return true;
		} , txtEmail.focusedProperty()));
		//		提示框监听
		lbAlert.focusedProperty().addListener((ob, old, now) -> {
			if (!now) {
				lbAlert.setText("");
			}
		});
		//		输入框监听
		txtAddr.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			// TAB from the address field moves focus back to the name field; consuming the event
			// stops the default focus traversal.
			if (KeyCode.TAB == event.getCode()) {
				txtName.requestFocus();
				event.consume();
			}
		});
	}
	/**
	 * Sets the account-id formatter and the cascading listeners; it runs before initData so later
	 * selections there trigger these listeners.
	 */
	private void bindUIs() {

		txtAccount.setTextFormatter(new MxFormatter("[0-9]*", 32));
		// A new party is written to the account, its role checks are cleared and the roles of that
		// party are loaded; a failure shows an error alert instead.
		cmbPartyName.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			if (now != null) {
				accnt.setPartyId(now.getId());
				try {
					ccmbRole.getCheckModel().clearChecks();
					ccmbRole.getItems().setAll(FXCollections.observableList(roleMng.getRoleListByParty(now.getId())));
				} catch (MException e) {
					Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
				}

			}
		});
		cmbPartyName.getSelectionModel().select(party);
		// A new broker clears the trade selection first, then loads that broker's trade counters.
		cmbBrokerName.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			if (now != null) {
				cmbTradeName.getSelectionModel().clearSelection();
				cmbTradeName.setItems(counterMng.getTradeCounterList(now.getBrokerId()));
			}
		});
		/*自动勾选交易所*/
		cmbTradeName.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			// Each exchange whose value the chosen counter lists is checked and the rest are
			// cleared; clearing the selection unchecks all, which also fires the currency
			// listener.
			if (now != null) {
				for (MxNodePwf item : cmbExchange.getItems()) {
					if (now.getSecExchange().contains(item.getValue())) {
						excModel.check(item, false);
					} else {
						excModel.clearCheck(item, false);
					}
				}
			}else {
				for (MxNodePwf item : cmbExchange.getItems()) {
					excModel.clearCheck(item, false);
				}
			}
		});

		lbAlert.focusedProperty().addListener((ob, old, now) -> {
			if (!now) {
				lbAlert.setText("");
			}
		});
	}
	/**
	 * Returns false without saving when valid() reports a failing check. On success the account is
	 * updated through the model and the form locks; an MException is logged, shown in lbAlert and
	 * makes it return false.
	 */
	@FXML
	public boolean saveBasic() {
		// 校验失败返回
		if(!valid())
			return false;
		// The stored trade platform comes from the current counter selection, not from a bound
		// property.
		TradeCounter counter = cmbTradeName.getSelectionModel().getSelectedItem();
		accnt.setTraPlatform(counter.getId());

		List<String> listExc = new LinkedList<String>();
		excModel.getCheckItems().forEach(node -> {
			listExc.add(node.getRaw());
		});
		accnt.setSecExc(listExc);
		List<String> listCur = new LinkedList<String>();
		curModel.getCheckItems().forEach(node -> {
			listCur.add(node.getRaw());
		});
		accnt.setCurrency(listCur);
		// Only role ids are stored, in checked order.
		List<Role> listRole = ccmbRole.getCheckModel().getCheckedItems();
		List<String> listStr = new LinkedList<String>();
		listRole.forEach(r -> {
			listStr.add(r.getId());
		});
		accnt.setRoles(listStr);
		try {
			model.updateAccount(accnt);
			toDisable();
			return true;
		} catch (MException e) {
			logger.error(e, e);
			Platform.runLater(() -> {
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});

			return false;
		}
	}


	/**
	 * Locks the fields, shows the success label and disables saving. After 4000 ms a single-cycle
	 * timeline hides the label, sets result to false and enables the save button again.
	 */
	private void toDisable() {
		txtAccount.setDisable(true);
		cmbTradeName.setDisable(true);
		cmbPartyName.setDisable(true);
		cmbCurrency.setDisable(true);
		cmbType.setDisable(true);
		txtCode.setDisable(true);
		labSuccess.setVisible(true);
		btnSaveBasic.setDisable(true);
		Timeline animation = new Timeline(new KeyFrame(Duration.millis(4000), (e) -> {
			labSuccess.setVisible(false);
			// result only goes from true to false, so only the first save's timer notifies the
			// dialog.
			result.setValue(false);
			btnSaveBasic.setDisable(false);
		} , new KeyValue[0]));

		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
	}

	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public PersonalAccount getPersonalAccount() {
		return accnt;
	}

}
