/*
 * Builds the editable basic-information tab for an existing account. initialize takes the account
 * from the shared AccountMngModel, fills the option lists, binds the fields to the account and
 * registers required-field checks, in that order. Chained listeners keep selections consistent:
 * choosing a broker reloads the trading platforms and reselects one, choosing a platform resets
 * the exchange checks, and the NEEQ/OTC, multi-center and external-asset controls change
 * exchanges, the account id suffix and field visibility. saveBasic copies the checked exchanges
 * and the platform into the account, submits it through AccountMngServiceImpl and shows a success
 * label for three seconds.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.core.MException;
import cms.tmx.define.BsDict;
import cms.tmx.entity.Account;
import cms.tmx.entity.Party;
import cms.tmx.entity.TradeCounter;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxNodePwf;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AccountMngModel;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.ClearingModel;
import cms.tmx.manage.models.CurCmbModel;
import cms.tmx.manage.models.ExcCmbModelSp;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.TradeCounterServiceImpl;
import cms.tmx.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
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
 * 修改用户的界面
 *
 */
public class ChangeAccountBasic extends MxTabContent {
	// 交易帅号输入框txtAccount
	@FXML
	private TextField txtAccount;
	// 用户姓名输入框txtAcctName
	@FXML
	private TextField txtAcctName;
	// 用户密码输入框txtAcctPwd
	@FXML
	private TextField txtAcctPwd;
	// 用户密码确认输入框txtCfmPwd
	@FXML
	private TextField txtCfmPwd;

	// 账户有效年数
	@FXML
	private TextField txtYears;
	@FXML
	private DatePicker txtCarryDay;
	// 输入的币种
	@FXML
	private Label lbCur;
	// 输入的交易所
	@FXML
	private Label lbExc;
	@FXML
	private Label lbEchangeErr;
	// 币种选择
	@FXML
	private Label lbCurrencyErr;
	@FXML
    private Label lbAccountErr;
	@FXML
	private Label lbAcctNameErr;
	@FXML
	private Label lbCmfPwdErr;
	@FXML
	private Label lbPwd;
	@FXML
	private Label lbCfmPwd;
	@FXML
	private Label lbAlert;
	@FXML
	private Label lbYears;
	@FXML
	private Label lbCarryDay;

	// 券商名称选择
	@FXML
	private ComboBox<TradeCounter> cmbBrokerName;
	// 交易平台名称选择
	@FXML
	private ComboBox<TradeCounter> cmbTradeName;
	// 交易所选择
	@FXML
	private ComboBox<MxNodePwf> cmbExchange;
	// 合作方名称选择
	@FXML
	private ComboBox<Party> cmbPartyName;
	// 币种选择
	@FXML
	private ComboBox<MxNodePwf> cmbCurrency;
	// 手续费方式
	@FXML
	private ComboBox<MxNodePwf> cmbCarryType;
	@FXML
	private Label labSuccess;
	/** The btn save basic. */
	@FXML
	public Button btnSaveBasic;
	@FXML
	public CheckBox cbAuthNeeq;
	@FXML
	public CheckBox cbAuthOtc;
	@FXML
	private CheckBox cbAuthFileOrder;
	@FXML
	private CheckBox cbMultiCenter;

	@FXML
	private Label lbNonTradableAsset;
	@FXML
	private ComboBox<MxNode> cmbNonTradableAsset;
	@FXML
	private CheckBox cbExternalAsset;
	@FXML
	private Label lbDataSource;
	@FXML
	private ComboBox<MxNode> cmbDataSource;
	@FXML
	private Label lbAutoSyncConf;
	@FXML
	private ComboBox<String> cmbAutoSyncConf;
	@FXML
	private Label lbExternalAcc;
	@FXML
	private ComboBox<String> cmbExternalAcc;

	@Inject
	private AccountMngModel accntModel;

	@Inject
	private AccountMngServiceImpl acctMng;
	@Inject
	private PartyMngServiceImpl partyMng;
	@Inject
	private TradeCounterServiceImpl counterMng;
	@Inject
	private ClearingModel clearingModel;

	/**
	 * Account being edited. initialize reads it from the model, so any value passed to setAccount
	 * before then is replaced.
	 */
	private Account account;

	/**
	 * Hold the checked currencies and exchanges; their check lists drive the required-field checks
	 * and the exchange string written on save.
	 */
	private CurCmbModel curModel = new CurCmbModel();
	private ExcCmbModelSp excModel = new ExcCmbModelSp();

	private final static Logger logger = LogManager
			.getLogger(AddAccountDialog.class);
	private final static String FORMAT = "yyyy-MM-dd";

	/**
	 * carryDate holds the current year's last day as yyyy-MM-dd; lastTradingDay holds the clearing
	 * model's value, which is parsed as yyyyMMdd.
	 */
	private String carryDate = "";
	private String lastTradingDay = "";

	/**
	 * Shared yyyy-MM-dd formatter, used by getYearLast and to feed dates to the date picker.
	 */
	public static SimpleDateFormat f = new SimpleDateFormat(FORMAT);

	/**
	 * Last day of the current year; the picker is reset to it when the carry type changes to any
	 * code other than 1.
	 */
	private LocalDate defultDate;
	/**
	 * Exchange entries found by raw code NEEQ and XOTC while the exchanges load; the authorization
	 * checkboxes check or clear them. Each stays null if the list has no such entry.
	 */
	private MxNodePwf neeqMarket;
	private MxNodePwf otcMarket;

	/**
	 * account 更新是否成功标志
	 */
	BooleanProperty result = new SimpleBooleanProperty(false);

	/**
	 * 初化始界面控件
	 */
	@FXML
	public void initialize() {
		labSuccess.setVisible(false);
		cbMultiCenter.setVisible(false);
		cbMultiCenter.setDisable(true);
		// ChangeAccountDialog puts this account into the model before creating this tab; the
		// password is blanked because the password fields are hidden and disabled.
		account = accntModel.getCommonAccount();
		account.setPwd("");
		// 只有普通交易帅与对手交易
		cmbBrokerName.setDisable(true);
		cmbPartyName.setDisable(true);
		// 不能修改交易帅账号
		txtAccount.setDisable(true);
		cmbCurrency.setDisable(true);

		lbPwd.setVisible(false);
		lbCfmPwd.setVisible(false);
		txtAcctPwd.setVisible(false);
		txtCfmPwd.setVisible(false);
		// 判断不是3，不能输入年
		if (account.getCarryCode() != 3) {
			txtYears.setEditable(false);
			lbYears.setOpacity(0);
			txtYears.setOpacity(0);
		}
		// 判断为1，不显示日期选择框
		if (account.getCarryCode() == 1) {
			txtCarryDay.setEditable(false);
			lbCarryDay.setOpacity(0);
			txtCarryDay.setOpacity(0);
		}

		// 初化交易字段可选值
		intiValues();
		// UI绑定账号数据
		bindUIs();

		// Order matters: bindUIs selects the account's broker and platform in lists that
		// intiValues must fill first, and the checks come last, once the exchange and currency
		// check lists are filled.
		addCheck();
	}

	/**
	 * 初始化界面时，获取交易平台、手续费类型、币种、交互所列表
	 */
	private void intiValues() {

		// A service failure puts its message in lbAlert and skips the rest of this block, but the
		// non-tradable asset, data source and sync options below are still set.
		try {
			// 获取交易平台列表
			counterMng.getTradeCounterList();
			// 交易帅服务商
			cmbBrokerName.setItems(counterMng.getBroker());

			// Shows only the broker name; fromString returns null because the combo is never
			// parsed from text.
			cmbBrokerName.setConverter(new StringConverter<cms.tmx.entity.TradeCounter>() {

				@Override
				public String toString(TradeCounter object) {
					return object.getBrokerName();
				}

				@Override
				public TradeCounter fromString(String string) {
					return null;
				}
			});

			ObservableList<Party> listParty = FxUtils.newList();
			// The list holds only the account's own party, so the disabled combo just displays it.
			Party party = partyMng.getParty(account.getPartyId());
			listParty.add(party);
			cmbPartyName.setItems(listParty);
			// 合作方
			cmbPartyName.setValue(party);
			cmbPartyName.setDisable(true);
			curModel.initCellFactory(cmbCurrency, lbCur);
			MxNodePwf nodePwf = MxNodeFactory.createPwf("currency_type", "CNY");

			ObservableList<MxNodePwf> listCur = nodePwf.getPwfNodes();
			cmbCurrency.setItems(listCur);
			// 币种
			for (MxNodePwf item : listCur) {
				// A substring test on the account's currency string, so every entry whose value
				// appears anywhere in it is checked.
				if (account.getCurStr().contains(item.getValue())) {
					curModel.check(item, false);
				}
			}

			excModel.initCellFactory(cmbExchange, lbExc, null);
			nodePwf = MxNodeFactory.createPwf("market_code", "XSHG");

			ObservableList<MxNodePwf> listExc = nodePwf.getPwfNodes();
			cmbExchange.setItems(listExc);
			// 交易所
			for (MxNodePwf item : listExc) {
				// Raw codes, not display values, identify the NEEQ and XOTC entries; they are
				// checked like any other entry if the account's exchange string contains their
				// value.
				if ("NEEQ".equals(item.getRaw())) {
					this.neeqMarket = item;
				} else if ("XOTC".equals(item.getRaw())) {
					this.otcMarket = item;
				}
				if (account.getSecExchange().contains(item.getValue())) {
					excModel.check(item, true);
				}
			}

			// 如果只选择了XCFE的时候，设置币种不能选择
			ObservableList<MxNodePwf> list = excModel.getCheckItems();
			if (list.size() == 1 && list.get(0).getRaw().equals("XCFE")) {
				cmbCurrency.setDisable(true);
			}
			// 获取手续费类型
			nodePwf = MxNodeFactory.createPwf("carry_type", "1");
			ObservableList<MxNodePwf> listCarry = nodePwf.getPwfNodes();
			cmbCarryType.setItems(listCarry);
			// The index is the carry code minus one, so this relies on the carry_type list being
			// in code order starting at 1; for example, code 3 selects the third entry.
			cmbCarryType.getSelectionModel().select(account.getCarryCode() - 1);

			// 获取该年的最后一天日期
			carryDate = getCurrYearLast();
			// 获取最后交易日
			lastTradingDay = clearingModel.getLastTradingDay();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			// carryDate parsed back into a date, so year Y gives Y-12-31.
			defultDate = LocalDate.parse(carryDate,
					DateTimeFormatter.ofPattern(FORMAT));
			// Stored carry days use yyyyMMdd; an unparsable value is logged and the picker stays
			// empty.
			if (!account.getCarryDay().isEmpty()) {
				try {
					Date carryDay = formatter.parse(account.getCarryDay());
					LocalDate oldDate = carryDay.toInstant()
							.atZone(ZoneId.systemDefault()).toLocalDate();
					txtCarryDay.setValue(oldDate);
				} catch (Exception e) {
					logger.error("转化清算日期格式异常： " + lastTradingDay, e);
				}
			}
			// 转化月日格式为yyyy-mm-dd格式
			try {
				// The last trading day is converted from yyyyMMdd to yyyy-MM-dd before
				// DatePickerUtils uses it for the picker.
				Date newDate = formatter.parse(lastTradingDay);
				DatePickerUtils.setDaysLaterTrading(txtCarryDay,
						f.format(newDate));
			} catch (Exception e) {
				logger.error("转化清算日期格式异常： " + lastTradingDay, e);
			}

			DatePickerUtils.setFormat(txtCarryDay, FORMAT);

			// 年，月，日：隐藏/显示，yyyy-mm-dd,默认显示最后一天yyyy-12-31
			cmbCarryType.getSelectionModel().selectedItemProperty()
					.addListener((ob, old, now) -> {
						// Writes the chosen raw code back to the account as an integer. The years
						// field is shown only for code 3, defaulting to 1. The carry-day picker is
						// shown and reset to defultDate for any code but 1; code 1 clears it.
						if (now != null) {
							// 设置值
							account.setCarryCode(Integer.parseInt(now.getRaw()));
							// 不是3，隐藏输入框
							if (!"3".equals(now.getRaw())) {
								txtYears.clear();
								txtYears.setEditable(false);
								lbYears.setOpacity(0);
								txtYears.setOpacity(0);
							} else {
								txtYears.setEditable(true);
								lbYears.setOpacity(1);
								txtYears.setOpacity(1);
								txtYears.textProperty().setValue("1");
							}
							// 不是自然年度，显示日期选项框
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

			txtAcctPwd.setDisable(true);
			txtCfmPwd.setDisable(true);
			lbPwd.setDisable(true);
			lbCfmPwd.setDisable(true);
			txtAccount.setDisable(true);

			// These boxes are restored before bindUIs adds their listeners, so restoring them here
			// does not check or clear any exchange.
			this.cbAuthNeeq.setSelected(this.account.isNeeqEnable());
			this.cbAuthOtc.setSelected(this.account.isOtcEnable());
			this.cbMultiCenter.setSelected(this.account.isMultiCenter());
			this.cbAuthFileOrder
					.setSelected(this.account.isFileOrderManualConfirmation());
		} catch (MException e) {
			Platform.runLater(() -> {
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});
			logger.error(e, e);
		}
		
		// Runs even if loading above failed. Each combo first gets a root node and its children;
		// bindUIs then binds or selects the account's own value.
		MxNode node = MxNodeFactory.create("non_tradable_assets", "0");
		this.cmbNonTradableAsset.setItems(node.getNodes());
		this.cmbNonTradableAsset.setValue(node);
		node = MxNodeFactory.create("accnt_data_source", "1");
		this.cmbDataSource.setItems(node.getNodes());
		this.cmbDataSource.setValue(node);
		this.cmbAutoSyncConf.setValue("数据中台");
		this.cmbAutoSyncConf.setDisable(true);
	}

	/**
	 * 当前年度的最后一天
	 */
	public static String getCurrYearLast() {
		Calendar currCal = Calendar.getInstance();
		int currentYear = currCal.get(Calendar.YEAR);
		return getYearLast(currentYear);
	}

	/**
	 * Calendar.clear sets the date to Jan 1 of the year, and rolling DAY_OF_YEAR back by one wraps
	 * to the year's last day without changing the year, so year Y formats as Y-12-31.
	 */
	public static String getYearLast(int year) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.roll(Calendar.DAY_OF_YEAR, -1);
		Date currYearLast = calendar.getTime();
		return f.format(currYearLast);
	}

	private void bindUIs() {
		// 账户通过 bind自动更新
		txtAccount.setTextFormatter(new MxFormatter("[A-Za-z0-9@]*", 32));
		txtAcctName.setTextFormatter(new MxFormatter(
				"[A-Za-z0-9_\u4E00-\u9FA5\\-]*", 32));
		txtCfmPwd.setTextFormatter(new MxFormatter(
				"^[A-Za-z0-9~!@#$%^&*:<>?,.=_]+$", 32));
		txtAcctPwd.setTextFormatter(new MxFormatter(
				"^[A-Za-z0-9~!@#$%^&*:<>?,.=_]+$", 32));

		// Bidirectional bindings write edits straight into the account, so saveBasic copies only
		// the values that are not bound.
		txtAccount.textProperty().bindBidirectional(account.investorIdProperty());
		txtAcctName.textProperty().bindBidirectional(account.nameProperty());
		txtYears.textProperty().bindBidirectional(account.carryYearsProperty());
		txtYears.setTextFormatter(new MxFormatter("[1-9]", 1));
		// lbAlert takes focus when an error is shown; losing focus clears the message.
		lbAlert.focusedProperty().addListener(
				(observable, oldValue, newValue) -> {
					if (!newValue) {
						lbAlert.setText("");
					}
				});

		// 券商
		cmbBrokerName.getSelectionModel().selectedItemProperty()
				.addListener((ob, old, now) -> {
					// Stores the broker id, reloads that broker's platforms, and shows the
					// multi-center box only for broker 99999, unchecking it for any other broker.
					if (now != null) {
						account.setBrokerId(now.getBrokerId());
						cmbTradeName.getSelectionModel().clearSelection();
						cmbTradeName.setItems(counterMng.getTradeCounterList(now.getBrokerId()));
						if ("99999".equals(now.getBrokerId())) {
							cbMultiCenter.setVisible(true);
						} else {
							cbMultiCenter.setVisible(false);
							cbMultiCenter.setSelected(false);
						}

						// 交易平台id-broker_id-platform_id
						boolean matched = false;
						// Reselects the account's current platform by id if the new broker offers
						// it. Otherwise the platform stays empty and the NEEQ/OTC and file-order
						// boxes keep their previous visibility.
						for (TradeCounter item : counterMng.getTradeCounterList(now.getBrokerId())) {
							String id = item.getId();
							if (account.getTradePlatformId().equals(id)) {
								cmbTradeName.getSelectionModel()
										.select(item);
								matched = true;
								break;
							}
						}
						// 未匹配到交易平台时不更新授权选项
						if (!matched) {
							return;
						}
						// 交易平台为99999-01-01时显示NEEQ/OTC授权选项
						if ("99999-01-01".equals(account.getTradePlatformId())) {
							cbAuthNeeq.setVisible(true);
							cbAuthOtc.setVisible(true);
						} else {
							cbAuthNeeq.setVisible(false);
							cbAuthOtc.setVisible(false);
						}
						// 以下交易平台显示文件下单确认选项
						if ("99999-01-01".equals(account.getTradePlatformId())
								|| "77777-01-01".equals(account.getTradePlatformId())
								|| "77777-01-02".equals(account.getTradePlatformId())
								|| "99999-02-02".equals(account.getTradePlatformId())
								|| "88888-01-01".equals(account.getTradePlatformId())
								|| "88888-01-02".equals(account.getTradePlatformId())
								|| "99999-02-01".equals(account.getTradePlatformId())
								|| "99999-02-02".equals(account.getTradePlatformId())
								|| "99999-02-03".equals(account.getTradePlatformId())) {
							cbAuthFileOrder.setVisible(true);
						} else {
							cbAuthFileOrder.setVisible(false);
						}
					}
				});
		// 券商选择项
		for (TradeCounter item : counterMng.getBroker()) {
			String brokerId = item.getBrokerId();
			if (account.getBrokerId().equals(brokerId)) {
				cmbBrokerName.getSelectionModel().select(item);
				break;
			}
		}
		// 交易平台
		cmbTradeName.getSelectionModel().selectedItemProperty()
		// 选择为new
				.addListener((ob, old, now) -> {
					if (now != null) {
						account.setTradePlatformId(now.getId());
						// 选过的交易所,不能更改选项
						for (MxNodePwf item : cmbExchange.getItems()) {
							if (account.getSecExchange().contains(
									item.getValue())) {
								excModel.check(item, false);
							} else {
								excModel.clearCheck(item, false);
							}
						}
					} else {
						// 交易所，取消选择
						for (MxNodePwf item : cmbExchange.getItems()) {
							excModel.clearCheck(item, false);
						}
					}
				});

		// 交易平台为99999-01-01时，勾选NEEQ/OTC授权则自动选中对应交易所
		this.cbAuthNeeq.selectedProperty().addListener((ob, oldV, newV) -> {
			// NEEQ is checked only when the box is ticked and the selected platform's counter id
			// is 99999-01-01; unticking, or any other platform, clears it.
			if ("99999-01-01".equals(this.cmbTradeName.getValue()
					.getCounterId()) && newV) {
				this.excModel.check(this.neeqMarket, false);
			} else {
				this.excModel.clearCheck(this.neeqMarket, false);
			}
		});
		// Same rule for the OTC box and the XOTC entry.
		this.cbAuthOtc.selectedProperty().addListener((ob, oldV, newV) -> {
			if ("99999-01-01".equals(this.cmbTradeName.getValue()
					.getCounterId()) && newV) {
				this.excModel.check(this.otcMarket, false);
			} else {
				this.excModel.clearCheck(this.otcMarket, false);
			}
		});

		// 勾选多中心时，交易帅账号自动加上平台后缀；取消时去掉@之后的部分
		this.cbMultiCenter.selectedProperty().addListener((ob, oldV, newV) -> {
			// Example: account abc becomes abc plus the suffix mapped from the platform's counter
			// id, while an id that already contains @ is left as is; unchecking turns abc@xyz back
			// into abc by keeping the part before the first @.
			if (newV) {
				if (!StringUtils.isEmpty(this.txtAccount.getText())
						&& !this.txtAccount.getText().contains("@")) {
					String suffix = BsDict.PLATFORM_ID_SUFFIX_MAP.get(cmbTradeName
							.getSelectionModel().getSelectedItem()
							.getCounterId());
					this.txtAccount.setText(this.txtAccount.getText() + suffix);
				}
			} else {
				if (this.txtAccount.getText().contains("@")) {
					this.txtAccount.setText(this.txtAccount.getText().split(
							"@")[0]);
				}
			}
		});

		this.cmbNonTradableAsset.valueProperty().bindBidirectional(
				this.account.nonTradableAssetProperty());
		// The listener is added before the account's data source is selected, so dataSourceChanged
		// runs for that selection; the combo and the external-asset box are then locked.
		this.cmbDataSource.getSelectionModel().selectedItemProperty()
				.addListener((ob, old, now) -> {
					dataSourceChanged(now);
				});
		this.cmbDataSource.getSelectionModel().select(
				this.account.getDataSource());
		this.cmbDataSource.setDisable(true);
		this.cbExternalAsset.selectedProperty().addListener((ob, old, now) -> {
			externalAccntCheck(now);
		});
		this.cbExternalAsset.setSelected(this.account.isExternalAsset());
		this.cbExternalAsset.setDisable(true);
		// The stored external account, with a tooltip of the same text, is shown only for
		// external-asset accounts whose data source raw code is 1.
		if (this.account.isExternalAsset()&&"1".equals(this.account.getDataSource().getRaw())) {
			this.cmbExternalAcc.setValue(this.account.getExternalAccnt());
			Tooltip tooltip = new Tooltip();
			tooltip.setText(this.account.getExternalAccnt());
			this.cmbExternalAcc.setTooltip(tooltip);
		}
		// setSelected fires the listener only when the value changes, so this explicit call covers
		// an unchanged value.
		externalAccntCheck(this.cbExternalAsset.isSelected());
	}

	private void externalAccntCheck(Boolean now) {
		// Hides all eight controls first, then shows the data source pair and its dependents for
		// external assets, or only the non-tradable asset pair otherwise.
		this.lbNonTradableAsset.setVisible(false);
		this.cmbNonTradableAsset.setVisible(false);
		this.lbDataSource.setVisible(false);
		this.cmbDataSource.setVisible(false);
		this.lbAutoSyncConf.setVisible(false);
		this.cmbAutoSyncConf.setVisible(false);
		this.lbExternalAcc.setVisible(false);
		this.cmbExternalAcc.setVisible(false);
		if (now) {
			this.lbDataSource.setVisible(now);
			this.cmbDataSource.setVisible(now);
			dataSourceChanged(this.cmbDataSource.getSelectionModel()
					.getSelectedItem());
		} else {
			this.lbNonTradableAsset.setVisible(!now);
			this.cmbNonTradableAsset.setVisible(!now);
		}
	}

	private void dataSourceChanged(MxNode node) {
		// The auto-sync and external-account fields show only for data source raw code 1.
		boolean isAuto = "1".equals(node.getRaw());
		this.lbAutoSyncConf.setVisible(isAuto);
		this.cmbAutoSyncConf.setVisible(isAuto);
		this.lbExternalAcc.setVisible(isAuto);
		this.cmbExternalAcc.setVisible(isAuto);
	}

	/**
	 * 验证界面必输输入框不能为null数据. 为空时显示*图标
	 */
	private void addCheck() {
		// Each check pairs an error label with a condition; the exchange and currency bindings
		// depend on the check lists, so they recompute whenever an item is checked or cleared.
		registerCheck(this.lbAccountErr,
				this.txtAccount.textProperty().isNotEmpty());
		registerCheck(this.lbAcctNameErr,
				this.txtAcctName.textProperty().isNotEmpty());
		registerCheck(this.lbEchangeErr, Bindings.createBooleanBinding(
				() -> !this.excModel.getCheckItems().isEmpty(),
				this.excModel.getCheckItems()));
		registerCheck(this.lbCurrencyErr, Bindings.createBooleanBinding(
				() -> !this.curModel.getCheckItems().isEmpty(),
				this.curModel.getCheckItems()));
	}

	/**
	 * 保存基本信息
	 *
	 * @return true, if successful
	 */
	@FXML
	public boolean saveBasic() {
		// A failed validation or a missing platform returns false without saving.
		if (!valid()) {
			return false;
		}
		if (cmbTradeName.getSelectionModel().getSelectedItem() == null) {
			Platform.runLater(() -> {
				lbAlert.setText("请选择交易平台");
				lbAlert.requestFocus();
			});
			return false;
		}
		try {
			// 交易所英文名，存入Account
			List<String> listExc = new LinkedList<String>();
			excModel.getCheckItems().forEach(node -> {
				listExc.add(node.getRaw());
			});
			account.setSecExc(listExc);
			String excStr = listExc.toString();
			excStr = excStr.substring(1, excStr.length() - 1);
			account.setSecExchange(excStr);
			// 更新交易平台id
			account.setTradePlatformId(cmbTradeName.getSelectionModel()
					.getSelectedItem().getId());
			// The platform selection is checked at the start of this method.
			acctMng.alertAccountTradeElement(account);
			labSuccess.setVisible(true);
			// 3秒后隐藏成功提示
			Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), event -> {
				labSuccess.setVisible(false);
				result.setValue(!result.get());
			}, new KeyValue[] {}));
			animation.setCycleCount(1);
			animation.setAutoReverse(false);
			animation.play();

			return true;
		} catch (MException e) {
			logger.error(e, e);
			Platform.runLater(() -> {
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});
		}
		return false;
	}

	/**
	 * Sets the account.
	 *
	 * @param account
	 *            the new account
	 */
	public void setAccount(Account account) {
		// Only replaces the field; the controls stay bound to the account that initialize loaded.
		this.account = account;
	}
}
