/*
 * Backs the "add account, basic info" tab. initialize creates a new Account and publishes it
 * through accntModel.setCommonAccount. It then runs initialValues to fill the option lists,
 * bindUIs to tie fields to the account and chain the dependent controls, and addCheck to register
 * input checks. bindUIs must come after initialValues, because it selects the first broker and
 * carry type from those lists to fire its listeners. saveBasic creates the account when its id is
 * empty: per-currency fund accounts, a zero sub-account, sub-fund accounts and an optional login
 * follow. Otherwise it updates exchanges and currencies. toDisable then locks the form.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.define.BsDict;
import cms.tmx.entity.Account;
import cms.tmx.entity.ExternalAsset;
import cms.tmx.entity.Party;
import cms.tmx.entity.SubAccount;
import cms.tmx.entity.SubFundAccount;
import cms.tmx.entity.TradeCounter;
import cms.tmx.entity.factory.AccountFactory;
import cms.tmx.http.accnt.AccountServiceApi;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxNodePwf;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AccountMngModel;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.ClearingModel;
import cms.tmx.manage.models.CurCmbModel;
import cms.tmx.manage.models.ExcCmbModelSp;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.SubAccountMngServiceImpl;
import cms.tmx.manage.models.SubFundAccountMngSerivceImpl;
import cms.tmx.manage.models.TradeCounterServiceImpl;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 新增账号-基本信息
 */
public class AddAccountBasic extends MxTabContent {

	/**
	 * Investor account number, bound both ways to the account's investorId. When multi-center is
	 * on, the text after the first '@' holds the platform suffix that checkSuffix and the
	 * multi-center listener add or strip.
	 */
	@FXML
	private TextField txtAccount; // 添加账户账号

	@FXML
	private TextField txtAcctName; // 添加账户账户

	@FXML
	private TextField txtAcctPwd;// 帐户交易密码

	@FXML
	private TextField txtCfmPwd;// 密码确认

	@FXML
	private TextField txtYears; // 年输入框

	@FXML
	private DatePicker txtCarryDay; // 结转日期输入框

	@FXML
	private Label lbTradeNameErr; // 投资型号无效提示

	@FXML
	private Label lbEchangeErr; // 交易所无效提示

	@FXML
	private Label lbCurrencyErr; // 币种无效提示

	@FXML
	private Label lbAccountErr; // 添加账户账号无效提示

	@FXML
	private Label lbAcctNameErr; // 添加账户账户无效提示

	@FXML
	private Label lbCmfPwdErr;// 密码确认错误提示

	@FXML
	private Label lbPwdErr;// 密码输入框提示

	@FXML
	private Label lbCur; // 币种

	@FXML
	private Label lbExc; // 交易所

	@FXML
	private Label lbYears; // 年

	@FXML
	private Label lbCarryDay; // 请选择结转日期

	/**
	 * Broker list from counterMng.getBroker(). Selecting a broker records its id on the account
	 * and reloads cmbTradeName with that broker's trade counters.
	 */
	@FXML
	private ComboBox<TradeCounter> cmbBrokerName;// 证券商名称
	/**
	 * Trade platforms of the selected broker. A selection sets the account's tradePlatformId,
	 * decides which NEEQ, OTC and manual-confirm checkboxes show, and pre-checks matching
	 * exchanges.
	 */
	@FXML
	private ComboBox<TradeCounter> cmbTradeName; // 投资类型
	/**
	 * Multi-check exchange list driven by excModel. The raw codes of the checked items become the
	 * account's secExc on save.
	 */
	@FXML
	private ComboBox<MxNodePwf> cmbExchange; // 交易所
	@FXML
	private ComboBox<Party> cmbPartyName;// 所属机构

	/**
	 * Multi-check currency list driven by curModel. On creation, each checked currency gets its
	 * own fund account and zero sub-fund account.
	 */
	@FXML
	private ComboBox<MxNodePwf> cmbCurrency;// 币种

	/**
	 * Carry types keyed by raw code. "1" hides the carry date, "3" enables the years field, and
	 * any other code shows the default carry date.
	 */
	@FXML
	private ComboBox<MxNodePwf> cmbCarryType;// 结转类型
	@FXML
	private CheckBox cbAuthNeeq;// 是否开通新三板

	/**
	 * Shown only for broker id "99999"; hiding it also unselects it, which strips any '@' suffix
	 * from the account text.
	 */
	@FXML
	private CheckBox cbMultiCenter; // 是否开通资金流转
	@FXML
	private CheckBox cbAuthOtc;// 是否开通OTC
	@FXML
	private CheckBox cbAuthFileOrder; // 手工确认指令交易

	@FXML
	private Label lbNonTradableAsset;

	/**
	 * Value is bound both ways to the account's nonTradableAsset. Shown only while cbExternalAsset
	 * is unchecked.
	 */
	@FXML
	private ComboBox<MxNode> cmbNonTradableAsset;

	@FXML
	private CheckBox cbExternalAsset;	// 是否为外持账户

	@FXML
	private Label lbDataSource;	// 持仓资产数据来源

	@FXML
	private ComboBox<MxNode> cmbDataSource;

	@FXML
	private Label lbAutoSyncConf; // 启停配置

	@FXML
	private ComboBox<String> cmbAutoSyncConf;

	@FXML
	private Label lbExternalAcc; // 外部账户

	/**
	 * External asset accounts loaded from accountMng. Shown only while the data source raw code is
	 * "1", and then required by the check in addCheck.
	 */
	@FXML
	private ComboBox<ExternalAsset> cmbExternalAcc;

	@FXML
	private Label lbExternalAccErr; // 外部账户未选择

	/**
	 * Shown (opacity 1) when the account text is non-empty and differs from the selected external
	 * asset's investorId.
	 */
	@FXML
	private Label lbExternalAccWarn; // 外部账户输入框警告

	@FXML
	private Label labSuccess;

	@FXML
	public Button btnSaveBasic;

	@Inject
	private AccountMngModel accntModel;

	@Inject
	private MObjFactory of;

	@Inject
	private AccountFactory af;

	@Inject
	private AccountMngServiceImpl accountMng;

	@Inject
	private PartyMngServiceImpl partyMng;

	@Inject
	private FundAccountMngServiceImpl fundMng;

	@Inject
	private SubAccountMngServiceImpl subMng;// 子账户

	@Inject
	private SubFundAccountMngSerivceImpl subFundMng;// 子账户

	@Inject
	private TradeCounterServiceImpl counterMng;

	@Inject
	private AccountServiceApi accntApi;

	@FXML
	private Label lbAlert; // 操作提示

	@Inject
	private MConfService cs;

	@Inject
	private ClearingModel clearingModel;

	/**
	 * The entity this tab edits. Many fields are bound to its properties, so typing updates it
	 * directly. It is also shared through accntModel.
	 */
	private Account account;

	/**
	 * Taken from accntModel.getParentParty() and pre-selected in cmbPartyName, which copies its id
	 * into the account.
	 */
	private Party party;

	/**
	 * Id returned by addAccount, or empty until then. addSubAccount and addSubFundAccount read
	 * this field as the parent account id.
	 */
	private String accountId = "";

	private static final Logger logger = LogManager.getLogger(AddAccountBasic.class);

	/**
	 * Passed to SubAccount.setIsZero to mark the sub-account created with a new account.
	 */
	private static final int ISZERO = 1;

	private ObservableList<Party> listParty = FxUtils.newList();

	private CurCmbModel curModel = new CurCmbModel();

	private ExcCmbModelSp excModel = new ExcCmbModelSp();

	/**
	 * Last day of the current year in yyyy-MM-dd, parsed into defultDate.
	 */
	private String carryDate = "";// 默认截止当年年底的日期

	/**
	 * Last trading day from clearingModel in yyyyMMdd form; reformatted before it is handed to the
	 * date picker.
	 */
	private String lastTradingDay = "";

	public static SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");

	private static final String FORMAT = "yyyy-MM-dd";

	/**
	 * Default carry date, restored whenever the carry type changes to any code other than "1".
	 */
	private LocalDate defultDate;

	/**
	 * Exchange nodes with raw codes NEEQ and XOTC, found in initialValues. They stay null if the
	 * market list has no such entry.
	 */
	private MxNodePwf neeqMarket;

	private MxNodePwf otcMarket;

	/**
	 * True while the currency list is locked to CNY because XCFE is the only checked exchange. It
	 * lets the exchange listener undo the lock once no exchange is checked.
	 */
	boolean flag = false;

	/**
	 * Set true when an update save starts and false when the success timeline of toDisable ends.
	 */
	BooleanProperty result = new SimpleBooleanProperty(true);

	/**
	 * Order matters: the account must exist and be shared before bindUIs binds fields to it, and
	 * party must be read before bindUIs selects it.
	 */
	@FXML
	public void initialize() {

		labSuccess.setVisible(false);

		cbMultiCenter.setVisible(false);

		party = accntModel.getParentParty();

		account = af.create();

		accntModel.setCommonAccount(account);

		initialValues();

		bindUIs();

		addCheck();
	}

	@SuppressWarnings("unchecked")
	private void initialValues() {
		try {
			counterMng.getTradeCounterList();
			cmbBrokerName.setItems(counterMng.getBroker());
			cmbBrokerName.setConverter(new StringConverter<TradeCounter>() {
				@Override
				public String toString(TradeCounter object) {
					return object == null ? "" : object.getBrokerName();
				}

				@Override
				public TradeCounter fromString(String string) {
					return null;
				}
			});

			// 设置所属机构选项内容
			listParty.addAll(partyMng.getPartyList(partyMng.getUserParty().getId(),
					PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING));

			// The user's own party is appended after its offspring, so it sits last in the list.
			listParty.addAll(partyMng.getParty(partyMng.getUserParty().getId()));

			cmbPartyName.setItems(listParty);

			// 设置币种
			curModel.initCellFactory(cmbCurrency, lbCur);

			MxNodePwf nodePwf = MxNodeFactory.createPwf("currency_type", "CNY");

			ObservableList<MxNodePwf> listCur = nodePwf.getPwfNodes();

			cmbCurrency.setItems(listCur);

			// Locks the currencies while XCFE is the only checked exchange. Example: checking only
			// XCFE clears the currency checks, then selects and enables CNY and disables and
			// deselects the rest. Unchecking XCFE leaves no exchange checked, so every currency is
			// re-enabled and the still-selected CNY is re-checked. If a second exchange is checked
			// instead, neither branch runs and the lock stays.
			excModel.getCheckItems().addListener((InvalidationListener) ob -> {
				ObservableList<MxNodePwf> checkExc = excModel.getCheckItems();
				ObservableList<MxNodePwf> checkCur = curModel.getCheckItems();

				if (checkExc.size() == 1 && checkExc.get(0).getRaw().equals("XCFE")) {
					checkCur.clear();

					// The cell factory is set up again after the check list is cleared, so the
					// combo shows the reset selection.
					curModel.initCellFactory(cmbCurrency, lbCur);

					flag = true;
					for (MxNodePwf mn : listCur) {
						if (mn.getRaw().equals("CNY")) {
							mn.setSelected(true);
							curModel.getCheckItems().add(mn);
							mn.setDisable(false);
						} else {
							mn.setDisable(true);
							mn.setSelected(false);
						}

					}
					return;
				}

				// Runs only after a lock, so clearing exchanges without XCFE having locked the
				// list leaves the currencies alone.
				if (flag && checkExc.size() == 0) {
					checkCur.clear();

					curModel.initCellFactory(cmbCurrency, lbCur);
					flag = false;
					for (MxNodePwf mn : listCur) {
						mn.setDisable(false);
						if (mn.isSelected()) {
							curModel.getCheckItems().add(mn);
						}
					}
					return;
				}
			});

			// 设置交易所

			excModel.initCellFactory(cmbExchange, lbExc, null);

			nodePwf = MxNodeFactory.createPwf("market_code", "XSHG");

			ObservableList<MxNodePwf> listExc = nodePwf.getPwfNodes();

			// Keeps the NEEQ and XOTC nodes so the NEEQ and OTC checkboxes can check or clear them
			// directly.
			for (MxNodePwf mxNodePwf : listExc) {
				if ("NEEQ".equals(mxNodePwf.getRaw())) {
					neeqMarket = mxNodePwf;
				} else if ("XOTC".equals(mxNodePwf.getRaw())) {
					otcMarket = mxNodePwf;
				}
			}

			cmbExchange.setItems(listExc);

			// 设置结转类型
			nodePwf = MxNodeFactory.createPwf("carry_type", "1");

			ObservableList<MxNodePwf> listCarry = nodePwf.getPwfNodes();

			cmbCarryType.setItems(listCarry);

			carryDate = getCurrYearLast();

			defultDate = LocalDate.parse(carryDate, DateTimeFormatter.ofPattern(FORMAT));

			txtCarryDay.setValue(defultDate);

			lastTradingDay = clearingModel.getLastTradingDay();
			// 将最近交易日由“yyyyMMdd”转为“yyyy-MM-dd”格式
			try {
				// Converts yyyyMMdd to the yyyy-MM-dd text expected here. A parse failure,
				// including a null value, is only logged and the rest of the setup continues.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				Date newDate = formatter.parse(lastTradingDay);

				DatePickerUtils.setDaysLaterTrading(txtCarryDay, f.format(newDate));
			} catch (Exception e) {
				logger.error("转化清算日期格式异常： " + lastTradingDay, e);
			}

			DatePickerUtils.setFormat(txtCarryDay, FORMAT);
		} catch (MException e) {
			Platform.runLater(() -> {
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});
			logger.error(e, e);
		}

		// The node built by the factory is used both as the source of the option list and as the
		// initial value.
		MxNode node = MxNodeFactory.create("non_tradable_assets", "0");
		cmbNonTradableAsset.setItems(node.getNodes());
		cmbNonTradableAsset.setValue(node);

		// 持仓资产来源默认为“1”（数据中台）
		node = MxNodeFactory.create("accnt_data_source", "1");
		cmbDataSource.setItems(node.getNodes());
		cmbDataSource.setValue(node);

		// 启停配置暂时也固定已是读
		cmbAutoSyncConf.setValue("数据中台");
		cmbAutoSyncConf.setDisable(true);

		cmbExternalAcc.setConverter(new StringConverter<ExternalAsset>() {

			@Override
			public String toString(ExternalAsset object) {
				if (object != null) {
					return object.getId() + " " + object.getName() + " " + object.getInvestorId();
				} else {
					return "";
				}
			}

			@Override
			public ExternalAsset fromString(String string) {
				return null;
			}
		});

		// On failure only the message is shown; the combo gets no items.
		try {
			cmbExternalAcc.setItems(accountMng.getExternalAccounts());
		} catch (MException e) {
			Platform.runLater(() -> {
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});
		}

		Tooltip tooltip = new Tooltip();
		cmbExternalAcc.setTooltip(tooltip);
		// Refreshes the tooltip with the full id, name and investorId text, which may not fit in
		// the combo, and re-evaluates the mismatch warning against the account text.
		cmbExternalAcc.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> {
					ExternalAsset now = (ExternalAsset) newValue;
					String txt = now.getId() + " " + now.getName() + " " + now.getInvestorId();
					tooltip.setText(txt);

					// 账户与外部资产账户不一致时，提示警告
					if (!txtAccount.getText().isEmpty() && !txtAccount.getText().equals(now.getInvestorId())) {
						lbExternalAccWarn.setOpacity(1);
					} else {
						lbExternalAccWarn.setOpacity(0);
					}
				});

		// 输入框内容时才会判断是否与外部账户号一致
		txtAccount.textProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
			String now = (String) newValue;
			if (now.isEmpty()) {
				lbExternalAccWarn.setOpacity(0);
			} else {
				ExternalAsset exter = cmbExternalAcc.getSelectionModel().getSelectedItem();
				if (exter != null && !txtAccount.getText().equals(exter.getInvestorId())) {
					lbExternalAccWarn.setOpacity(1);
				}
			}
		});

		// 账号输入框失焦时处理账号后缀
		txtAccount.focusedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
			if ((Boolean) newValue) {
				return;
			}
			checkSuffix();
		});
	}

	/**
	 * Takes the text before the first '@' as the base. With multi-center on and the text
	 * non-empty, it re-appends the suffix mapped from the selected counter id. Example: "12345"
	 * becomes "12345"+suffix. With multi-center off, "12345@X" becomes "12345".
	 */
	private void checkSuffix() {
		String oriInvestorId = "";
		if (txtAccount.getText().contains("@")) {
			oriInvestorId = txtAccount.getText().split("@")[0];
		} else {
			oriInvestorId = txtAccount.getText();
		}
		if (cbMultiCenter.isSelected()) {
			String suffix = BsDict.PLATFORM_ID_SUFFIX_MAP
					.get(cmbTradeName.getSelectionModel().getSelectedItem().getCounterId());
			if (!StringUtils.isEmpty(txtAccount.getText())) {
				txtAccount.setText(oriInvestorId + suffix);
			}
		} else {
			if (txtAccount.getText().contains("@")) {
				txtAccount.setText(oriInvestorId);
			}
		}
	}

	/**
	 * 获取本年年末的日期
	 */
	public static String getCurrYearLast() {
		Calendar currCal = Calendar.getInstance();
		int currentYear = currCal.get(Calendar.YEAR);

		return getYearLast(currentYear);
	}

	/**
	 * 获取某年最后一天日期
	 *
	 * @param year
	 *            年份
	 */
	public static String getYearLast(int year) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.roll(Calendar.DAY_OF_YEAR, -1);
		Date currYearLast = calendar.getTime();

		return f.format(currYearLast);
	}

	/**
	 * Each registerCheck pairs an error label with a condition that is true when the input is
	 * acceptable.
	 */
	private void addCheck() {
		registerCheck(lbTradeNameErr, cmbTradeName.getSelectionModel().selectedItemProperty().isNotNull());

		registerCheck(lbAccountErr, txtAccount.textProperty().isNotEmpty());

		registerCheck(lbAcctNameErr, txtAcctName.textProperty().isNotEmpty());

		registerCheck(lbCurrencyErr, Bindings.createBooleanBinding(() -> {

			return !curModel.getCheckItems().isEmpty();
		}, curModel.getCheckItems()));

		// Depends only on the confirm field's focus, so it is re-checked on focus changes, not on
		// typing. While the field has focus it counts as valid.
		registerCheck(lbCmfPwdErr, Bindings.createBooleanBinding(() -> {
			if (txtCfmPwd.focusedProperty().get() || txtCfmPwd.getText().equals(txtAcctPwd.getText())) {
				return true;
			} else {
				return false;
			}
		}, txtCfmPwd.focusedProperty()));

		// An external account is required only while its combo is visible.
		registerCheck(lbExternalAccErr, Bindings.createBooleanBinding(() -> {

			if (cmbExternalAcc.isVisible() && cmbExternalAcc.getSelectionModel().getSelectedItem() == null) {
				return false;
			} else {
				return true;
			}
		}, cmbExternalAcc.getSelectionModel().selectedItemProperty(), cmbExternalAcc.visibleProperty()));

		// Hides the error label whenever the combo's visibility flips, so a stale error is not
		// left over.
		cmbExternalAcc.visibleProperty().addListener((InvalidationListener) ob -> {
			lbExternalAccErr.setOpacity(0.0);
		});
	}

	/**
	 * 校验两次输入的密码是否一致
	 */
	private boolean check() {
		if (txtCfmPwd.getText().equals(txtAcctPwd.getText())) {

		} else {
			lbCmfPwdErr.setOpacity(1);
			return false;
		}

		return true;
	}

	/**
	 * Listeners are added before the initial select calls so that those selections reach the
	 * account, for example setPartyId from the party selection and setBrokerId plus the trade list
	 * from select(0).
	 */
	private void bindUIs() {
		// Account number allows letters, digits and '@', the last needed for the platform suffix.
		txtAccount.setTextFormatter(new MxFormatter("[A-Za-z0-9@]*", 32));

		txtAcctName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 32));

		txtCfmPwd.setTextFormatter(new MxFormatter("^[A-Za-z0-9~!@#$%^&*:<>?,.=_]+$", 32));

		txtAcctPwd.setTextFormatter(new MxFormatter("^[A-Za-z0-9~!@#$%^&*:<>?,.=_]+$", 32));

		cmbPartyName.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> {
					Party now = (Party) newValue;
					if (now != null) {
						account.setPartyId(now.getId());
					}
				});

		cmbPartyName.getSelectionModel().select(party);

		cmbBrokerName.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> {
					TradeCounter now = (TradeCounter) newValue;

					if (now != null) {
						account.setBrokerId(now.getBrokerId());

						// Clearing first fires the trade listener with null, which unchecks every
						// exchange before the new list appears.
						cmbTradeName.getSelectionModel().clearSelection();

						cmbTradeName.setItems(counterMng.getTradeCounterList(now.getBrokerId()));

						if ("99999".equals(now.getBrokerId())) {
							cbMultiCenter.setVisible(true);
						} else {
							cbMultiCenter.setVisible(false);

							cbMultiCenter.setSelected(false);
						}
					}
				});

		// Checked by default, but saveBasic records it only while the trade platform makes it
		// visible.
		cbAuthFileOrder.setSelected(true);

		cmbTradeName.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> {
					TradeCounter now = (TradeCounter) newValue;

					if (now != null) {
						// 设置交易平台ID
						account.setTradePlatformId(now.getId());
						// 仅指定交易平台可开通新三板和otc
						if ("99999-01-01".equals(now.getId())) {
							// Hidden checkboxes keep their checked state, but saveBasic counts
							// them only when visible.
							cbAuthNeeq.setVisible(true);
							cbAuthOtc.setVisible(true);
						} else {
							cbAuthNeeq.setVisible(false);
							cbAuthOtc.setVisible(false);
						}

						if ("99999-01-01".equals(now.getId())
								|| "77777-01-01".equals(now.getId())
								|| "77777-01-02".equals(now.getId())
								|| "99999-02-02".equals(now.getId())
								|| "88888-01-01".equals(now.getId())
								|| "88888-01-02".equals(now.getId())
								|| "99999-02-01".equals(now.getId())
								|| "99999-02-02".equals(now.getId())
								|| "99999-02-03".equals(now.getId())) {
							// 手工确认指令交易
							cbAuthFileOrder.setVisible(true);
						} else {
							cbAuthFileOrder.setVisible(false);
						}

						// Uses a substring test of each exchange value against the counter's
						// secExchange string. Matches are checked and all others cleared,
						// replacing any earlier choice.
						for (MxNodePwf item : cmbExchange.getItems()) {
							if (now.getSecExchange().contains(item.getValue())) {
								excModel.check(item, false);
							} else {
								excModel.clearCheck(item, false);
							}
						}
						// Re-applies the suffix, since the mapped suffix depends on the newly
						// selected counter id.
						checkSuffix();
					} else {
						for (MxNodePwf item : cmbExchange.getItems()) {
							excModel.clearCheck(item, false);
						}
					}
				});

		// Checks or clears the NEEQ exchange. Unlike the trade listener, it tests the counter id,
		// not the platform id, against "99999-01-01".
		cbAuthNeeq.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
			if ("99999-01-01".equals(cmbTradeName.getValue().getCounterId()) && (Boolean) newValue) {
				excModel.check(neeqMarket, false);
			} else {
				excModel.clearCheck(neeqMarket, false);
			}
		});
		cbAuthOtc.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {

			if ("99999-01-01".equals(cmbTradeName.getValue().getCounterId()) && (Boolean) newValue) {
				excModel.check(otcMarket, false);
			} else {
				excModel.clearCheck(otcMarket, false);
			}
		});

		// Adds the suffix only to non-empty text without '@', so toggling on twice does not append
		// it twice. Toggling off keeps the text before the first '@'.
		cbMultiCenter.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
			if ((Boolean) newValue) {
				if (!StringUtils.isEmpty(txtAccount.getText()) && !txtAccount.getText().contains("@")) {
					String suffix = BsDict.PLATFORM_ID_SUFFIX_MAP
							.get(cmbTradeName.getSelectionModel().getSelectedItem().getCounterId());
					txtAccount.setText(txtAccount.getText() + suffix);
				}
			} else {
				if (txtAccount.getText().contains("@")) {
					txtAccount.setText(txtAccount.getText().split("@")[0]);
				}
			}
		});

		cmbNonTradableAsset.valueProperty().bindBidirectional(account.nonTradableAssetProperty());

		// 是否是外部账户的勾选处理
		cbExternalAsset.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
			externalAccntCheck((Boolean) newValue);
		});

		cmbDataSource.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> {
					dataSourceChanged((MxNode) newValue);
				});

		// The confirm field is editable only once a password has been typed.
		txtCfmPwd.editableProperty().bind(txtAcctPwd.textProperty().isNotEmpty());

		txtAccount.textProperty().bindBidirectional(account.investorIdProperty());

		txtAcctName.textProperty().bindBidirectional(account.nameProperty());

		txtAcctPwd.textProperty().bindBidirectional(account.pwdProperty());

		// Carry years are limited by the formatter to a single digit from 1 to 9.
		txtYears.textProperty().bindBidirectional(account.carryYearsProperty());

		txtYears.setTextFormatter(new MxFormatter("[1-9]", 1));

		// 失焦置空操作提示
		lbAlert.focusedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
			if (!(Boolean) newValue) {
				lbAlert.setText("");
			}
		});

		cmbBrokerName.getSelectionModel().select(0);

		// Registered before the default select(0), so the first carry type sets carryCode and the
		// date and years visibility at once. A null carry day for code "1" makes saveBasic skip
		// setCarryDay.
		cmbCarryType.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> {
					MxNodePwf now = (MxNodePwf) newValue;

					if (now != null) {
						// The raw code must be numeric, or parseInt throws.
						account.setCarryCode(Integer.parseInt(now.getRaw()));

						// 只有结转类型为分年结转的时候，年输入框才可输入
						if (!"3".equals(now.getRaw())) {
							txtYears.clear();

							txtYears.setEditable(false);

							lbYears.setOpacity(0);
							txtYears.setOpacity(0);

						} else {
							txtYears.setEditable(true);

							lbYears.setOpacity(1);
							txtYears.setOpacity(1);

							// 默认为一年
							txtYears.textProperty().setValue("1");
						}

						if (!"1".equals(now.getRaw())) {
							txtCarryDay.setValue(defultDate);

							lbCarryDay.setOpacity(1);
							txtCarryDay.setOpacity(1);

						} else {
							txtCarryDay.setValue(null);

							lbCarryDay.setOpacity(0);
							txtCarryDay.setOpacity(0);
						}
					}

				});

		// 默认选中第一种结转类型
		cmbCarryType.getSelectionModel().select(0);
	}

	/**
	 * Hides all four optional groups first, then shows either the data source, with its dependents
	 * from dataSourceChanged, or the non-tradable asset choice.
	 */
	private void externalAccntCheck(Boolean now) {
		lbNonTradableAsset.setVisible(false);
		cmbNonTradableAsset.setVisible(false);

		lbDataSource.setVisible(false);
		cmbDataSource.setVisible(false);

		lbAutoSyncConf.setVisible(false);
		cmbAutoSyncConf.setVisible(false);

		lbExternalAcc.setVisible(false);
		cmbExternalAcc.setVisible(false);

		if (now) {
			// 开通外部账户时，显示持仓资产来源
			lbDataSource.setVisible(now);
			cmbDataSource.setVisible(now);
			dataSourceChanged(cmbDataSource.getSelectionModel().getSelectedItem());
		} else {
			// 开通外部账户时，没有不可交易资产选项；
			lbNonTradableAsset.setVisible(!now);
			cmbNonTradableAsset.setVisible(!now);
		}
	}

	/**
	 * Stores the chosen node on the account. Raw code "1" shows the sync setting and the external
	 * account picker; any other code hides them.
	 */
	private void dataSourceChanged(MxNode node) {
		account.setDataSource(node);
		boolean isAuto = "1".equals(node.getRaw());
		// 当持仓资产来源为数据中台时，需要选择启停配置和选择外部账户
		lbAutoSyncConf.setVisible(isAuto);
		cmbAutoSyncConf.setVisible(isAuto);

		lbExternalAcc.setVisible(isAuto);
		cmbExternalAcc.setVisible(isAuto);
	}

	/**
	 * 保存账户基本信息
	 */
	@FXML
	public boolean saveBasic() {

		if (!valid()) {
			return false;
		}

		if (account.getId().isEmpty()) {
			try {
				if (!check()) {
					return false;
				}

				// LocalDate.toString gives yyyy-MM-dd; removing the hyphens stores yyyyMMdd.
				if (txtCarryDay.getValue() != null) {
					account.setCarryDay(txtCarryDay.getValue().toString().replaceAll("-", ""));
				}

				// Years are required only when the field is editable, which is carry type "3".
				if (txtYears.isEditable() && txtYears.getText().isEmpty()) {
					Platform.runLater(() -> {
						lbAlert.setText("年输入框不能为空");

						lbAlert.requestFocus();
					});

					return false;
				}

				List<String> listExc = new LinkedList<>();

				// 记录已添加子资金账户的添加状态
				List<Integer> listStatus = new LinkedList<>();

				// 记录已添加的币种资金账户
				List<Integer> listFund = new LinkedList<>();

				excModel.getCheckItems().forEach(node -> {
					listExc.add(node.getRaw());
				});

				account.setSecExc(listExc);

				List<String> listCur = new LinkedList<>();
				curModel.getCheckItems().forEach(node -> {
					listCur.add(node.getRaw());
				});

				account.setCurrency(listCur);

				// Each flag is true only when its checkbox is both visible and selected.
				if (cbAuthNeeq.isVisible() && cbAuthNeeq.isSelected()) {
					account.setNeeqEnable(true);
				} else {
					account.setNeeqEnable(false);
				}

				if (cbAuthOtc.isVisible() && cbAuthOtc.isSelected()) {
					account.setOtcEnable(true);
				} else {
					account.setOtcEnable(false);
				}

				if (cbMultiCenter.isVisible() && cbMultiCenter.isSelected()) {
					account.setMultiCenter(true);
				} else {
					account.setMultiCenter(false);
				}

				if (cbAuthFileOrder.isVisible() && cbAuthFileOrder.isSelected()) {
					account.setFileOrderManualConfirmation(true);
				} else {
					account.setFileOrderManualConfirmation(false);
				}

				// The external account id is stored only when the data source raw code is "1" and
				// an item is selected.
				if (cbExternalAsset.isSelected()) {
					account.setExternalAsset(true);

					MxNode node = cmbDataSource.getSelectionModel().getSelectedItem();
					account.setDataSource(node);

					if ("1".equals(node.getRaw())) {
						ExternalAsset acc = cmbExternalAcc.getSelectionModel().getSelectedItem();
						if (acc != null) {
							account.setExternalAccnt(acc.getId());
						}
					}
				}

				// The returned id goes onto the account and into the accountId field, which the
				// helper methods read.
				accountId = accountMng.addAccount(account);

				account.setId(accountId);

				if (accountId.length() > 0) {
					// setCurCode changes the shared account on each pass, so after the loop it
					// holds the last currency.
					for (String currency : listCur) {
						account.setCurCode(currency);

						fundMng.addFundAccount(account);

						// Counts fund accounts added; the count is compared with the number of
						// currencies before sub-accounts are created.
						listFund.add(0);
					}

					String subAccntId = "";
					if (listFund.size() == listCur.size()) {
						// 新增新的子账户
						subAccntId = addSubAccount(account);
					}

					// Sub-fund accounts are added only when the zero sub-account returned a
					// non-empty id.
					if (listFund.size() == listCur.size() && !subAccntId.isEmpty()) {
						// 新增子账户和0号子账号对应的零号基金账号
						for (String currency : listCur) {
							addSubFundAccount(account, subAccntId, currency);
							listStatus.add(0);
						}
					}

					// Logs in only when every currency was processed and a password was entered.
					// It reloads the stored account first and derives the market group from its
					// exchanges. A login failure is only logged and the save still counts as
					// successful.
					if (listStatus.size() == listCur.size() && !txtAcctPwd.getText().isEmpty()) {
						// 新建账号后自动登录
						Account accountNew = accountMng.getAccountById(account.getId());
						if (null != accountNew) {
							try {
								accountMng.loginAccntReq(accountNew,
										MarketUtils.findMarketGrp(accountNew.getSecExc()));
							} catch (Exception e) {
								logger.error("新建账号后自动登录失败", e);
							}
						}
					}
				}

				toDisable();

			} catch (MException e) {
				logger.error(e, e);

				Platform.runLater(() -> {
					lbAlert.setText(e.getMessage());
					lbAlert.requestFocus();
				});

				return false;
			}
		} else {
			try {
				result.setValue(true);

				List<String> listExc = new LinkedList<>();

				excModel.getCheckItems().forEach(node -> {
					listExc.add(node.getRaw());
				});

				account.setSecExc(listExc);

				if (cbAuthNeeq.isVisible() && cbAuthNeeq.isSelected()) {
					account.setNeeqEnable(true);
				} else {
					account.setNeeqEnable(false);
				}

				if (cbAuthOtc.isVisible() && cbAuthOtc.isSelected()) {
					account.setOtcEnable(true);
				} else {
					account.setOtcEnable(false);
				}

				// 交易所列表去掉首尾括号后拼接为字符串
				String excStr = listExc.toString();

				// Removes the list brackets: [XSHG, XSHE] becomes "XSHG, XSHE", and an empty list
				// becomes "".
				excStr = excStr.substring(1, excStr.length() - 1);

				account.setSecExchange(excStr);

				List<String> listCur = new LinkedList<>();
				curModel.getCheckItems().forEach(node -> {
					listCur.add(node.getRaw());
				});

				account.setCurrency(listCur);

				// 更新账户
				accountMng.updateAccount(account);

				toDisable();
			} catch (MException e) {
				logger.error(e, e);

				Platform.runLater(() -> {
					lbAlert.setText(e.getMessage());
					lbAlert.requestFocus();
				});

				return false;
			}
		}

		return true;
	}

	private void addZeroSubFundAccount(Account accnt, String subAccntId) throws MException {
	}

	/**
	 * Locks the identity fields and shows the success label. After 4000 ms the timeline hides the
	 * label, sets result false and re-enables only the save button; the other fields stay
	 * disabled.
	 */
	private void toDisable() {
		cmbBrokerName.setDisable(true);
		cmbTradeName.setDisable(true);
		cmbPartyName.setDisable(true);
		txtAccount.setDisable(true);
		cmbCurrency.setDisable(true);
		txtAcctPwd.setDisable(true);
		txtCfmPwd.setDisable(true);
		cmbBrokerName.setDisable(true);
		cmbTradeName.setDisable(true);
		labSuccess.setVisible(true);
		btnSaveBasic.setDisable(true);
		cbExternalAsset.setDisable(true);
		cmbDataSource.setDisable(true);
		cmbExternalAcc.setDisable(true);

		Timeline animation = new Timeline(new KeyFrame(Duration.millis(4000), e -> {
			labSuccess.setVisible(false);

			result.setValue(false);

			btnSaveBasic.setDisable(false);

		}));

		animation.setCycleCount(1);

		animation.setAutoReverse(false);

		animation.play();
	}

	/**
	 * 新增账户时附带新增一个零号子账户
	 *
	 * @param accnt
	 *            账户
	 * @return 新子账户的ID
	 * @throws MException
	 */
	private String addSubAccount(Account accnt) throws MException {
		SubAccount subAccount = new SubAccount();
		// 设置子账户的账户外键
		subAccount.setExtAccntId(accountId);
		subAccount.setIsZero(ISZERO);
		return subMng.newSubAccount(subAccount);
	}
	/**
	 * 为新子账户新增指定币种的子资金账户
	 * @param accnt 账户
	 * @param subId 新子账号
	 * @param cur 币种
	 * @throws MException 
	 */
	private void addSubFundAccount(Account accnt, String subId, String cur) throws MException {
		// 新增的资金子账户属性为1
		SubFundAccount subFund = new SubFundAccount();

		subFund.setExtAccntId(accnt.getInvestorId() + "_" + cur);
		subFund.setSubAccntName(accnt.getName());
		subFund.setCurrencyId(cur);
		subFund.setParentAccntId(accountId);
		subFund.setParentSubAccntId(subId);
		subFund.setIsZeroAccnt(1);
		subFund.setInvestorId(accnt.getInvestorId());
		// 期货市场不新增子资金账户
		if ("FUTURES".equals(MarketUtils.findMarketGrp(accnt.getSecExc()))) {
			return;
		}
		this.subFundMng.newSubFundAccnt(subFund, MarketUtils.findMarketGrp(accnt.getSecExc()));
	}

	/**
	 * @return the party
	 */
	public Party getParty() {
		return party;
	}

	/**
	 * @param party
	 *            the party to set
	 */
	public void setParty(Party party) {
		this.party = party;
	}

	/**
	 * @return the txtCfmPwd
	 */
	public TextField getTxtCfmPwd() {
		return txtCfmPwd;
	}

	/**
	 * @param txtCfmPwd
	 *            the txtCfmPwd to set
	 */
	public void setTxtCfmPwd(TextField txtCfmPwd) {
		this.txtCfmPwd = txtCfmPwd;
	}

	/**
	 * @return the cmbBrokerName
	 */
	public ComboBox<TradeCounter> getCmbBrokerName() {
		return cmbBrokerName;
	}

	/**
	 * @param cmbBrokerName
	 *            the cmbBrokerName to set
	 */
	public void setCmbBrokerName(ComboBox<TradeCounter> cmbBrokerName) {
		this.cmbBrokerName = cmbBrokerName;
	}

	/**
	 * @return the accountId
	 */
	public String getAccountId() {
		return accountId;
	}

	/**
	 * @param accountId
	 *            the accountId to set
	 */
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * Returns the same instance the form fields are bound to, so changes made through it show in
	 * the form.
	 */
	public Account getAccount() {
		return account;
	}
}
