/*
 * Shows the commission settings of one account, lets a user add a new setting, and lets a user
 * delete a row behind a confirmation. initialize takes the common account and makes a form-backing
 * CcsCommission. It then starts a task on the injected executor that loads security
 * classifications and then the account's rows, and meanwhile builds the table and binds the form
 * on the calling thread. The text fields write into the shared commission object, which add()
 * checks and copies into a new record before sending. Query results refill mlist, whose list backs
 * the table, and status messages go to lbMessage for three seconds.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.search.BaseAutoCompletion;
import cms.tmx.control.search.BaseSuggestion;
import cms.tmx.control.search.Search;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.unify_risk.PRiskConstants;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsCommission;
import cms.tmx.entity.SecClassify;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.models.AccountGrpMngServiceImpl;
import cms.tmx.manage.models.AccountMngModel;
import cms.tmx.rights.IUiRightService;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddCcsCommissionTabContent extends MxTabContent {
	@FXML
	private TextField txtAcctId; // 用户资金帐号
	@FXML
	private TextField txtBuyCommissionRate; // 买入佣金率
	@FXML
	private TextField txtSellCommissionRate; // 卖出佣金率
	@FXML
	private TextField txtMinCommission; // 最低佣金
	@FXML
	private TextField txtTransferFeeRate; // 买入过户费率
	@FXML
	private TextField txtMinTransferFee; // 最小过户费
	@FXML
	private TextField txtBuyStampTaxRate; // 买入印花税率
	@FXML
	private TextField txtSellStampTaxRate; // 卖出印花税率
	@FXML
	private ComboBox<SecClassify> cmbType; // 类型
	@FXML
	private TableView<CcsCommission> tableCommission;
	@FXML
	private Label lbMessage;

	@FXML
	private TableColumn<CcsCommission, String> colAcctId; // 用户资金帐号
	@FXML
	private TableColumn<CcsCommission, String> colCurrency; // 币种
	@FXML
	private TableColumn<CcsCommission, String> colType; // 类型
	@FXML
	private TableColumn<CcsCommission, String> colTime; // 时间
	@FXML
	private TableColumn<CcsCommission, Number> colCommissionRate; // 买入佣金率
	@FXML
	private TableColumn<CcsCommission, Number> colCommissionRateSell; // 卖出佣金率
	@FXML
	private TableColumn<CcsCommission, Number> colMinCommission; // 最小佣金额
	@FXML
	private TableColumn<CcsCommission, Number> colTransferFeeRate; // 买入过户费率
	@FXML
	private TableColumn<CcsCommission, Number> colMinTransferFee; // 最小过户费
	@FXML
	private TableColumn<CcsCommission, Number> colBuyStampTaxRate; // 买入印花税
	@FXML
	private TableColumn<CcsCommission, Number> colSellStampTaxRate; // 卖出印花税
	@FXML
	private TableColumn<CcsCommission, HBox> colOperate; // 操作

	@FXML
	private Button btnAdd;
	@FXML
	private Button btnQuery;

	@Inject
	private AccountMngModel accntModel;
	@Inject
	private IUiRightService model;
	@Inject
	private AccountGrpMngServiceImpl ags;
	@Inject
	private ExecutorService exe;
	@Inject
	private IAccountService ias;
	@Inject
	private MObjFactory of;
	@Inject
	private MxAlert mAlert;

	/**
	 * Account whose investor id, party id and first currency feed the query, the classification
	 * load and new records.
	 */
	private Account account;
	/**
	 * Form-backing record bound to the text fields in bind(); add() sets currency and type on it,
	 * then copies it into a fresh object, so the bound instance itself is not put in the request
	 * list.
	 */
	private CcsCommission commission;

	/**
	 * Starts true and is replaced by the delete right check in initialize; setOperate reads it to
	 * decide whether a row gets its delete label.
	 */
	private boolean deleteFlag = true;

	private static final Logger logger = LogManager.getLogger(AddCcsCommissionTabContent.class);

	/**
	 * Source of the table rows; createTableView hands its list to the table, and query clears and
	 * refills it on the FX thread.
	 */
	private MxList<CcsCommission> mlist = new MxList<>();

	/**
	 * Both maps are filled in initValues from the full classification list, including entries the
	 * combo leaves out; map serves the type column by id, nameMap serves the converter by name.
	 */
	private Map<Integer, SecClassify> map = new HashMap<>();
	private Map<String, SecClassify> nameMap = new HashMap<>();

	/**
	 * Suggestions for the editable type box; initValues supplies the sorted entries.
	 */
	private BaseSuggestion<SecClassify> suggestSecClassify = new BaseSuggestion<SecClassify>() {
		// Orders by classification id ascending, for example ids 3 and 7 give -1.
		private Comparator<SecClassify> cp = new Comparator<SecClassify>() {
			@Override
			public int compare(SecClassify o1, SecClassify o2) {
				if (o1.getSecClassifyId() < o2.getSecClassifyId()) {
					return -1;
				} else if (o1.getSecClassifyId() == o2.getSecClassifyId()) {
					return 0;
				} else if (o1.getSecClassifyId() > o2.getSecClassifyId()) {
					return 1;
				}
				return 0;
			}
		};

		protected Comparator<SecClassify> getComparator() {
			return cp;
		}

		@Override
		protected boolean isMatch(SecClassify si, BaseAutoCompletion.ISuggestionRequest req) {
			// Case-sensitive substring match on the name; since indexOf of an empty string is 0,
			// empty input matches every entry.
			if (si.getSecClassifyName().indexOf(req.getUserText()) != -1) {
				return true;
			}
			return false;
		}
	};

	@FXML
	public void initialize() {
		// Both must exist before the background task and bind() use them.
		account = accntModel.getCommonAccount();
		commission = of.create(CcsCommission.class);
		txtAcctId.setText(this.account.getInvestorId());
		// initValues runs before query inside the same task, so map already holds the names when
		// rows reach the table.
		exe.execute(() -> {
			initValues();
			this.query();
		});
		createTableView();
		bind();
		// 新增
		model.registerCheck(btnAdd, new String[] { "addAccountCommissionControl" });
		// 删除
		deleteFlag = model.registerCheck(new String[] { "delAccountCommissionControl" });
	}

	/**
	 * 绑定
	 */
	private void bind() {
		// Amounts accept a whole number without leading zeros, or 0, plus an optional point and up
		// to two decimals: "12.34" and "12." pass, "012" and "1.234" do not.
		txtMinCommission.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$",
				10));
		txtMinTransferFee
				.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$",
						10));
		// Rates use the same pattern but allow up to four decimals, for example "0.0003".
		txtBuyCommissionRate.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,4})?$",
				10));
		txtSellCommissionRate.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,4})?$",
				10));
		txtTransferFeeRate
				.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,4})?$",
						10));
		txtBuyStampTaxRate.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,4})?$",
				10));
		txtSellStampTaxRate.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,4})?$",
				10));

		// One-way binding, so the record always carries the id shown in the field.
		commission.ext_accnt_idProperty().bind(txtAcctId.textProperty());
		MxBindings.bindSD(txtBuyCommissionRate.textProperty(), commission.buy_commission_rateProperty());
		MxBindings.bindSD(txtSellCommissionRate.textProperty(), commission.sell_commission_rateProperty());
		MxBindings.bindSD(txtMinCommission.textProperty(), commission.min_buy_commissionProperty());
		MxBindings.bindSD(txtTransferFeeRate.textProperty(), commission.buy_transfer_fee_rateProperty());
		MxBindings.bindSD(txtMinTransferFee.textProperty(), commission.min_buy_transfer_feeProperty());
		MxBindings.bindSD(txtBuyStampTaxRate.textProperty(), commission.buy_stamp_tax_rateProperty());
		MxBindings.bindSD(txtSellStampTaxRate.textProperty(), commission.sell_stamp_tax_rateProperty());

		// One converter serves both the completion editor and the combo, and the popup is sized to
		// the combo's preferred width.
		Search.bindAutoCompletion(cmbType.getEditor(), suggestSecClassify, new SecClassifyConverter())
				.setPrefWidth(cmbType.getPrefWidth());
		cmbType.setConverter(new SecClassifyConverter());
		cmbType.setEditable(true);
	}

	/**
	 * 新增
	 */
	@FXML
	private void add() {
		// Checks stop at the first empty field in this order, each showing its own red message;
		// whitespace is not treated as empty here.
		if (txtBuyCommissionRate.getText().isEmpty()) {
			lbMessage.setStyle("-fx-text-fill:red");
			lbMessage.setText("\u4e70\u5165\u4f63\u91d1\u7387\u4e0d\u80fd\u4e3a\u7a7a");
			showLable(lbMessage);
			return;
		}
		if (txtSellCommissionRate.getText().isEmpty()) {
			lbMessage.setStyle("-fx-text-fill:red");
			lbMessage.setText("\u5356\u51fa\u4f63\u91d1\u7387\u4e0d\u80fd\u4e3a\u7a7a");
			showLable(lbMessage);
			return;
		}
		if (txtMinCommission.getText().isEmpty()) {
			lbMessage.setStyle("-fx-text-fill:red");
			lbMessage.setText("\u6700\u5c0f\u4f63\u91d1\u989d\u4e0d\u80fd\u4e3a\u7a7a");
			showLable(lbMessage);
			return;
		}
		if (txtTransferFeeRate.getText().isEmpty()) {
			lbMessage.setStyle("-fx-text-fill:red");
			lbMessage.setText("\u8fc7\u6237\u8d39\u7387\u4e0d\u80fd\u4e3a\u7a7a");
			showLable(lbMessage);
			return;
		}
		if (txtMinTransferFee.getText().isEmpty()) {
			lbMessage.setStyle("-fx-text-fill:red");
			lbMessage.setText("\u6700\u4f4e\u8fc7\u6237\u8d39\u4e0d\u80fd\u4e3a\u7a7a");
			showLable(lbMessage);
			return;
		}
		if (txtBuyStampTaxRate.getText().isEmpty()) {
			lbMessage.setStyle("-fx-text-fill:red");
			lbMessage.setText("\u4e70\u5165\u5370\u82b1\u7a0e\u7387\u4e0d\u80fd\u4e3a\u7a7a");
			showLable(lbMessage);
			return;
		}
		if (txtSellStampTaxRate.getText().isEmpty()) {
			lbMessage.setStyle("-fx-text-fill:red");
			lbMessage.setText("\u5356\u51fa\u5370\u82b1\u7a0e\u7387\u4e0d\u80fd\u4e3a\u7a7a");
			showLable(lbMessage);
			return;
		}
		// The type must be a selected item, and it cannot come from typed text alone.
		if (cmbType.getSelectionModel().getSelectedItem() == null) {
			lbMessage.setStyle("-fx-text-fill:red");
			lbMessage.setText("\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a");
			showLable(lbMessage);
			return;
		}
		CcsCommission ccsCommission = of.create(CcsCommission.class);
		// The account must have at least one currency, as the first entry of its list is used.
		commission.setCurrency(this.account.getCurrency().get(0));
		// Stored as the id's decimal string, for example id 5 gives "5", which the type column
		// parses back.
		commission.setType(Integer.toString(cmbType.getSelectionModel().getSelectedItem().getSecClassifyId()));
		ccsCommission.update(commission);

		LinkedList<CcsCommission> linkedList = new LinkedList<>();
		linkedList.add(ccsCommission);
		try {
			// Sent as a one-element list under "CCS"; on success the table is queried again before
			// the success message, and on MException the service message is appended to the
			// failure text.
			this.ias.addCommissions(linkedList, "CCS");
			this.query();
			lbMessage.setText("\u65b0\u589e \u6210\u529f");
			showLable(lbMessage);
		} catch (MException e) {
			lbMessage.setText("\u65b0\u589e\u5931\u8d25" + e.getMessage());
			showLable(lbMessage);
		}
	}

	/**
	 * 查询
	 */
	@FXML
	private void query() {
		try {
			// Template with only the account id set, used as the filter.
			CcsCommission ccsCommission = new CcsCommission();
			ccsCommission.setExt_accnt_id(account.getInvestorId());

			LinkedList<CcsCommission> linkedList = new LinkedList<>();
			linkedList.add(ccsCommission);
			// Cleared first so the table shows only the latest result. On failure the list stays
			// empty and the error is only logged.
			// List changes go to the FX thread, in order, when called from the executor.
			runOnFx(this.mlist::clear);
			// The result is copied into a local list before being handed to the FX thread.
			List<CcsCommission> result = new LinkedList<>(this.ias.getCommissions(linkedList, "CCS"));
			runOnFx(() -> this.mlist.addAll(result));
		} catch (MException e) {
			logger.error(e, e);
		}
	}

	/**
	 * 初始化下拉框的值
	 */
	private void initValues() {
		try {
			LinkedList<String> linkedList = new LinkedList<>();
			// Classifications are asked for by the account's party id and system classify type.
			linkedList.add(this.account.getPartyId());

			List<SecClassify> secClassifyList = this.ags
					.getSecClassifyList(linkedList, PRiskConstants.ClassifyType.CLASSIFY_TYPE_SYSTEM);
			ObservableList<SecClassify> newList = FxUtils.newList();
			for (SecClassify secClassify : secClassifyList) {
				// Only entries with range type 1 go to the combo and suggestions; others still
				// reach the maps.
				if (secClassify.getRangeType() == 1) {
					newList.add(secClassify);
				}
			}
			// Ascending id order, so select(0) below picks the lowest-id entry.
			Collections.sort(newList, (o1, o2) -> {
				if (o1.getSecClassifyId() < o2.getSecClassifyId()) {
					return -1;
				} else if (o1.getSecClassifyId() == o2.getSecClassifyId()) {
					return 0;
				} else if (o1.getSecClassifyId() > o2.getSecClassifyId()) {
					return 1;
				}
				return 0;
			});
			this.suggestSecClassify.setAllSuggestions(newList);

			for (SecClassify cla : secClassifyList) {
				this.map.put(cla.getSecClassifyId(), cla);
				this.nameMap.put(cla.getSecClassifyName(), cla);
			}
			// Items and selection change the control, so they are posted to the FX thread. An empty
			// list selects nothing and add() reports the missing type.
			Platform.runLater(() -> {
				cmbType.setItems(newList);
				cmbType.getSelectionModel().select(0);
			});
		} catch (MException e) {
			logger.error(e, e);
		}
	}

	private void createTableView() {
		this.colAcctId.setCellValueFactory(data -> data.getValue().ext_accnt_idProperty());
		this.colCurrency.setCellValueFactory(data -> data.getValue().curStrProperty());
		this.colTime.setCellValueFactory(data -> data.getValue().timeProperty());
		this.colType.setCellValueFactory(cellData -> {
			String typeId = cellData.getValue().getType();
			// The stored type string is parsed to an id; an id missing from map shows an empty
			// cell.
			if (this.map.get(Integer.parseInt(typeId)) == null) {
				return new SimpleStringProperty();
			} else {
				SimpleStringProperty flage = new SimpleStringProperty(this.map
						.get(Integer.parseInt(typeId))
						.getSecClassifyName());
				return flage;
			}
		});
		this.colCommissionRate.setCellValueFactory(data -> data.getValue().buy_commission_rateProperty());
		this.colCommissionRateSell.setCellValueFactory(data -> data.getValue().sell_commission_rateProperty());
		this.colMinCommission.setCellValueFactory(data -> data.getValue().min_buy_commissionProperty());
		this.colTransferFeeRate.setCellValueFactory(data -> data.getValue().buy_transfer_fee_rateProperty());
		this.colMinTransferFee.setCellValueFactory(data -> data.getValue().min_buy_transfer_feeProperty());
		this.colBuyStampTaxRate.setCellValueFactory(data -> data.getValue().buy_stamp_tax_rateProperty());
		this.colSellStampTaxRate.setCellValueFactory(data -> data.getValue().sell_stamp_tax_rateProperty());
		// A new operate box is built each time the table asks for this cell's value.
		this.colOperate.setCellValueFactory(data -> setOperate(data.getValue()));
		// An empty label replaces the default placeholder, so an empty table shows no text.
		this.tableCommission.setPlaceholder(new Label());
		this.tableCommission.setItems(this.mlist.getList());
	}

	/**
	 * The label's click asks for confirmation through mAlert; on yes it deletes the row and
	 * queries again, and any MException on that path is shown in red and logged.
	 */
	private ReadOnlyObjectWrapper<HBox> setOperate(CcsCommission ap) {
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		Label lbIn = new Label("\u5220\u9664");
		lbIn.setStyle("-fx-cursor:hand;" + "-fx-font-size: 12px;" + "-fx-alignment: center;"
				+ "-fx-pref-width: 45px; -fx-min-width:45px;");

		lbIn.setOnMouseClicked((event) -> {
			try {
				if (this.mAlert.alert(Alert.AlertType.CONFIRMATION, "\u786e\u8ba4\u5220\u9664?")) {
					this.delete(ap);
					this.query();
				}
			} catch (MException e) {
				this.lbMessage.setText(e.getMessage());
				this.lbMessage.setStyle("-fx-text-fill:red");
				showLable(lbMessage);
				logger.error(e, e);
			}
		});
		// Without the delete right the box stays empty but is still returned.
		if (this.deleteFlag) {
			hBox.getChildren().add(0, lbIn);
		}
		return new ReadOnlyObjectWrapper<>(hBox);
	}

	/**
	 * 删除
	 */
	private void delete(CcsCommission secAcc) throws MException {
		CcsCommission ccsCommission = secAcc;

		LinkedList<CcsCommission> linkedList = new LinkedList<>();
		linkedList.add(ccsCommission);
		try {
			this.ias.delCommissions(linkedList, "CCS");
			lbMessage.setText("\u5220\u9664 \u6210\u529f");
			showLable(lbMessage);

		} catch (MException e) {
			lbMessage.setText("\u5220\u9664 \u5931\u8d25" + e.getMessage());
			showLable(lbMessage);
		}
	}

	/**
	 * Replaces the account read by later query, add and initValues calls.
	 */
	public void setAccount(Account acc) {
		this.account = acc;
	}

	/**
	 * Runs at once on the FX thread, otherwise posts; posted runnables run in posting order.
	 */
	private static void runOnFx(Runnable r) {
		if (Platform.isFxApplicationThread()) {
			r.run();
		} else {
			Platform.runLater(r);
		}
	}

	/**
	 * Shows the label, then a one-shot 3000 ms timeline hides it; each call starts its own
	 * timeline.
	 */
	private void showLable(Label lable) {
		lable.setVisible(true);
		Timeline animation = new Timeline(
				new KeyFrame(Duration.millis(3000),
						evnet -> lable.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
	}

	/**
	 * Turns entries into text with SecClassify.toString and text back into entries by name.
	 */
	class SecClassifyConverter extends StringConverter<SecClassify> {
		@Override
		public String toString(SecClassify info) {
			if (info == null) {
				return "";
			}
			return info.toString();
		}

		@Override
		public SecClassify fromString(String string) {
			// Exact name lookup in nameMap; unknown text, or a name the load has not yet filled,
			// gives null.
			SecClassify e = AddCcsCommissionTabContent.this.nameMap.get(string);
			if (e != null) {
				return e;
			}
			return null;
		}
	}
}
