/*
 * A JavaFX form tab for entering a personal account's basic data and saving it together with a
 * fund account. The FXML-invoked initialize binds the text fields to a fresh PersonalAccount,
 * wires the combo-box listeners and registers validation checks. initValues must then be called to
 * fill the broker, party, currency, exchange, type and role choices. Choosing a broker loads its
 * trade counters, and choosing a counter checks its exchanges. saveBasic copies the combo
 * selections into the account, calls model.addAccount and then fundMng.addFundAccount, and on
 * success locks the form.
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
import cms.tmx.manage.models.AccountMngModel;
import cms.tmx.manage.models.CurCmbModel;
import cms.tmx.manage.models.ExcCmbModelSp;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PersonalAccounMngModel;
import cms.tmx.manage.models.RoleMngServiceImpl;
import cms.tmx.manage.models.TradeCounterServiceImpl;

import java.util.LinkedList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.Observable;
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
import javafx.util.Duration;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class PersonalAccountBasic extends MxTabContent {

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
	private Label lbTradeNameErr;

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
	private AccountMngModel accntModel;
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
	
	/**
	 * Taken from accntModel.getParentParty in initialize; initValues uses it to preselect the
	 * party combo and to load the first role list.
	 */
	private Party party;

	/**
	 * Stays empty until the first successful addAccount, which stores the returned id here and on
	 * accnt.
	 */
	private String accountId = "";

	/**
	 * Once true, later saves skip addAccount, so a retry after a failed fund-account call does not
	 * create the personal account twice.
	 */
	private boolean accountAdded = false;
	
	private final static Logger logger = LogManager
			.getLogger(PersonalAccountBasic.class);

	/**
	 * Filled in initValues with the user party's offspring first and the user party itself last.
	 */
	private ObservableList<Party> listParty = FxUtils.newList();

	private CurCmbModel curModel = new CurCmbModel();

	private ExcCmbModelSp excModel = new ExcCmbModelSp();

	private PersonalAccount accnt;

	/**
	 * True while the exchange listener has locked currencies to CNY, so the unlocking branch runs
	 * only after a lock.
	 */
	boolean flag = false;

	/**
	 * Starts true and is set to false when the success label hides, 4000 ms after a successful
	 * save.
	 */
	BooleanProperty result = new SimpleBooleanProperty(true);
	
	@Inject
	private FundAccountMngServiceImpl fundMng;
	

	/**
	 * accnt must exist before bind(), because bind() ties the fields to its properties.
	 */
	@FXML
	public void initialize() {
		labSuccess.setVisible(false);
		party = accntModel.getParentParty();
		accnt = new PersonalAccount();
		bind();
		bindUIs();
		addCheck();
	}

	/**
	 * Any MException stops the remaining loading, and its message is shown in lbAlert on the FX
	 * thread.
	 */
	public void initValues() {
		try {

			// Shows only the broker name; fromString returns null, so typed text is never turned
			// into a counter.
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
			// Selecting the first broker fires the broker listener from bindUIs, which loads that
			// broker's trade counters.
			cmbBrokerName.getSelectionModel().select(0);
			listParty.addAll(partyMng.getPartyList(partyMng.getUserParty()
					.getId(), PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING));
			listParty.addAll(partyMng.getParty(partyMng.getUserParty().getId()));
			cmbPartyName.setItems(listParty);
			// Fires the party listener, which sets accnt's party id and reloads the roles for this
			// party.
			cmbPartyName.getSelectionModel().select(party);

			curModel.initCellFactory(cmbCurrency, lbCur);
			MxNodePwf nodePwf = MxNodeFactory.createPwf(
					"currency_type", "CNY");
			ObservableList<MxNodePwf> listCur = nodePwf.getPwfNodes();
			cmbCurrency.setItems(listCur);
			// When XCFE is the only checked exchange, only CNY may be chosen;
			// clearing all exchanges afterwards re-enables every currency.
			excModel.getCheckItems().addListener(
					(Observable observable) -> {
						ObservableList<MxNodePwf> checkExc = 
								excModel.getCheckItems();
						ObservableList<MxNodePwf> checkCur = 
								curModel.getCheckItems();
						// Example: when the checked exchanges are exactly [XCFE], the currency
						// checks are cleared, CNY is re-checked and enabled, and every other
						// currency is unchecked and disabled. If XSHG is then checked too, neither
						// branch matches, so the lock stays in place.
						if (checkExc.size() == 1
								&& checkExc.get(0).getRaw()
										.equals("XCFE")) {
							checkCur.clear();
							curModel.initCellFactory(cmbCurrency, lbCur);
							flag = true;
							for (MxNodePwf mn : listCur) {
								if (mn.getRaw().equals("CNY")) {
									mn.setSelected(true);
									curModel.getCheckItems()
											.add(mn);
									mn.setDisable(false);
								} else {
									mn.setDisable(true);
									mn.setSelected(false);
								}
							}
						} else if (flag
								&& checkExc.size() == 0) {
							checkCur.clear();
							curModel.initCellFactory(cmbCurrency, lbCur);
							flag = false;
							// Only items still marked selected are re-added, which after a lock
							// means just CNY.
							for (MxNodePwf mn : listCur) {
								mn.setDisable(false);
								if (mn.isSelected()) {
									curModel.getCheckItems()
											.add(mn);
								}
							}
						}
					});
			// The listener above is attached before the cell factory and items are set, so checks
			// caused by later steps already reach it.
			excModel.initCellFactory(cmbExchange, lbExc, null);
			nodePwf = MxNodeFactory.createPwf("market_code",
					"XSHG");
			ObservableList<MxNodePwf> listExc = nodePwf.getPwfNodes();
			cmbExchange.setItems(listExc);

			MxNode node = MxNodeFactory.create(
					"user_credit_type", "1");
			cmbType.setItems(node.getNodes());

			// Only the initial party's roles; the party listener replaces this list on every
			// selection change.
			List<Role> list = roleMng.getRoleListByParty(this.party.getId());
			ccmbRole.getItems().setAll(FXCollections.observableList(list));
		} catch (MException e) {
			Platform.runLater(() -> {
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});
			logger.error(e,e);
		}
	}

	/**
	 * The text fields are bound both ways. userCodeType is bound one way to the type combo's
	 * value, so it follows the combo and cannot be set on accnt while the binding holds.
	 */
	private void bind() {
		txtAccount.textProperty().bindBidirectional(accnt.investorIdProperty());
		txtName.textProperty().bindBidirectional(accnt.nameProperty());
		txtPhone.textProperty().bindBidirectional(accnt.phoneProperty());
		accnt.userCodeTypeProperty().bind(cmbType.valueProperty());
		txtCode.textProperty().bindBidirectional(accnt.codeProperty());
		txtAddr.textProperty().bindBidirectional(accnt.addressProperty());
		txtEmail.textProperty().bindBidirectional(accnt.emailProperty());

	}

	/**
	 * Each condition passed to registerCheck is true when its input is acceptable, and its label
	 * is the matching error label.
	 */
	private void addCheck() {

		registerCheck(lbAccountErr, txtAccount.textProperty().isNotEmpty());
		registerCheck(lbCurrencyErr, Bindings.createBooleanBinding(
						() -> !curModel.getCheckItems().isEmpty(),
						curModel.getCheckItems()));
		registerCheck(lbTradeNameErr, cmbTradeName.getSelectionModel()
				.selectedItemProperty().isNotNull());

		this.txtName.setTextFormatter(new MxFormatter(
				"[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));
		this.txtPhone.setTextFormatter(new MxFormatter(
				"[0-9]*", 20));
		this.txtCode.setTextFormatter(new MxFormatter(
				"[A-Za-z0-9\u4e00-\u9fa5]*", 50));
		// The pattern itself caps the e-mail at 50 characters.
		this.txtEmail.setTextFormatter(new MxFormatter(
				"[A-Za-z0-9_\\-.@]{0,50}", 1000));
		this.txtAddr.setTextFormatter(new MxFormatter(
				"[A-Za-z0-9\u4e00-\u9fa5]*", 100));

		registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
		registerCheck(lbTypeErr, cmbType.getSelectionModel()
				.selectedItemProperty().isNotNull());
		registerCheck(lbCodeErr, txtCode.textProperty().isNotEmpty());
		registerCheck(lbPhoneErr, txtPhone.textProperty().isNotEmpty());
		// The e-mail is validated once the field loses focus.
		registerCheck(
				lbEmailErr,
				Bindings.createBooleanBinding(() -> {
					// The binding depends only on focus, so it is re-evaluated on focus changes,
					// not while typing. An empty e-mail always passes.
					if (!txtEmail.getText().isEmpty()
							&& !txtEmail.focusedProperty().get())
						return TextFieldUtils.isEmail(txtEmail.getText());
					else
						return true;
				}, txtEmail.focusedProperty()));

		registerCheck(lbFuncErr, Bindings.createBooleanBinding(
						() -> !ccmbRole.getCheckModel().getCheckedItems()
								.isEmpty(), ccmbRole.getCheckModel()
								.getCheckedItems()));
		
		// Messages are shown by focusing lbAlert, and they vanish when it loses focus.
		lbAlert.focusedProperty().addListener(
				(observable, oldValue, newValue) -> {
					if (!newValue) {
						lbAlert.setText("");
					}
				});
	}

	private void bindUIs() {

		this.txtAccount.setTextFormatter(new MxFormatter(
				"[0-9]*", 32));
		cmbPartyName
				.getSelectionModel()
				.selectedItemProperty()
				.addListener(
						(observable, oldValue, newValue) -> {
							// newValue is null when the selection is cleared. Role checks are
							// cleared before the list is replaced, so checks from the previous
							// party are not kept.
							if (newValue != null) {
								accnt.setPartyId(newValue.getId());
								try {
									ccmbRole.getCheckModel().clearChecks();
									ccmbRole.getItems().setAll(
											FXCollections
													.observableList(roleMng
															.getRoleListByParty(newValue
																	.getId())));
								} catch (MException e) {
									Platform.runLater(() -> alert.alert(
											Alert.AlertType.ERROR, e.getMessage()));
								}

							}
						});
		cmbPartyName.getSelectionModel().select(party);

		cmbBrokerName
				.getSelectionModel()
				.selectedItemProperty()
				.addListener(
						(observable, oldValue, newValue) -> {
							if (newValue != null) {
								// Clearing the selection fires the trade listener with null, which
								// unchecks every exchange before the new counters arrive.
								cmbTradeName.getSelectionModel()
										.clearSelection();
								cmbTradeName.setItems(counterMng
										.getTradeCounterList(newValue
												.getBrokerId()));
							}
						});

		// Check the exchanges supported by the selected trade counter.
		cmbTradeName
				.getSelectionModel()
				.selectedItemProperty()
				.addListener(
						(observable, oldValue, newValue) -> {
							if (newValue != null) {
								for (MxNodePwf item : cmbExchange.getItems()) {
									// Example: if the counter's secExchange contains "XSHG", only
									// the exchange item with that value is checked and all others
									// are cleared. This feeds the XCFE currency rule in
									// initValues.
									if (newValue.getSecExchange().contains(
											item.getValue())) {
										this.excModel.check(item, false);
									} else
										excModel.clearCheck(item, false);
								}
							} else {
								for (MxNodePwf item : cmbExchange.getItems()) {
									excModel.clearCheck(item, false);
								}
							}
						});
		lbAlert.focusedProperty().addListener(
				(observable, oldValue, newValue) -> {
					if (!newValue) {
						lbAlert.setText("");
					}
				});

	}

	@FXML
	public boolean saveBasic(){
		if (!this.valid()) {
			return false;
		} else {
			TradeCounter counter = cmbTradeName.getSelectionModel()
					.getSelectedItem();
			accnt.setTraPlatform(counter.getId());
			accnt.setBrokerId(counter.getBrokerId());

			// Exchanges, currencies and roles are stored as raw codes or ids in the order of the
			// checked items.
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

			List<Role> listRole = this.ccmbRole.getCheckModel()
					.getCheckedItems();
			List<String> listStr = new LinkedList<String>();
			listRole.forEach(r -> {
				listStr.add(r.getId());
			});
			accnt.setRoles(listStr);
			try {
				if (!accountAdded) {
					// The returned id is set on accnt before addFundAccount is called, so that
					// call gets the new account's id.
					accountId = model.addAccount(accnt);
					accnt.setId(accountId);
					accountAdded = true;
				}
				// If this call fails, the personal account already exists but the form stays
				// editable and accountId is already set; a retry adds only the fund account.
				fundMng.addFundAccount(accnt);
				// Runs only after both calls succeed, so a failed save leaves the form editable.
				this.toDisable();
				return true;
			} catch (MException e) {
				
				logger.error(e,e);
				Platform.runLater(() -> {
					lbAlert.setText(e.getMessage());
					lbAlert.requestFocus();
				});
				return false;
			}
			

		}
	}

	/**
	 * Disables the inputs and the save button and shows the success label. A single-cycle timeline
	 * then hides the label after 4000 ms and sets result to false.
	 */
	private void toDisable() {
		this.txtAccount.setDisable(true);
		this.cmbBrokerName.setDisable(true);
		this.cmbTradeName.setDisable(true);
		this.cmbPartyName.setDisable(true);
		this.cmbCurrency.setDisable(true);
		this.ccmbRole.setDisable(true);
		this.txtName.setDisable(true);
		this.cmbType.setDisable(true);
		this.txtCode.setDisable(true);
		this.txtPhone.setDisable(true);
		this.txtAddr.setDisable(true);
		this.txtEmail.setDisable(true);
		this.labSuccess.setVisible(true);
		this.btnSaveBasic.setDisable(true);
		// Hide the success label after a few seconds.
		Timeline animation = new Timeline(
				new KeyFrame(
						Duration.millis(4000),
						event -> {
							labSuccess.setVisible(false);
							result.setValue(false);
						}));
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

	/**
	 * Returns an empty string until a save succeeds, unless setAccountId has set another value.
	 */
	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public PersonalAccount getPersonalAccount(){
		return accnt;
	}
}
