/*
 * A JavaFX dialog that moves cash between the sub fund accounts of one party's portfolios.
 * initialize loads the party's portfolios and accounts into maps keyed by display name, then wires
 * the combo boxes with auto-completion and registers validation bindings. Three radio modes (in,
 * out, out-in) set `type` to 0, 1 or 2 and rebuild the layout. Picking a source portfolio narrows
 * the fund accounts, and picking an account fills the currencies and target portfolios.
 * setAvailable resolves the source sub account and its balance, the amount is base × percent /
 * 100, and isOK submits through TransferCash.
 */
package cms.tmx.manage.parts;

import cms.tmx.api.mng.IFundAccountApi;
import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.search.Search;
import cms.tmx.control.search.StrSuggest;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.entity.Account;
import cms.tmx.entity.Party;
import cms.tmx.entity.Portfolio;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.utils.MarketUtils;

import com.google.protobuf.InvalidProtocolBufferException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FundTransferDialog extends DialogObj {
	private final static Logger logger = LogManager.getLogger(FundTransferDialog.class);

	@Inject
	private PortfolioMngServiceImpl portfolioMng;
	@Inject
	private IAccountService account;

	@Inject
	private MObjFactory of;

	@Inject
	private MxAlert alert;

	@Inject
	private IPortfolioApi portApi;
	@Inject
	private IFundAccountApi fundAcctApi;

	/**
	 * Portfolio names shown in cmbSrc, backed by mapPort; if two portfolios share a name, the one
	 * put last wins.
	 */
	private ObservableList<String> listPort = FxUtils.newList();
	private Map<String, Portfolio> mapPort = new HashMap<>();
	/**
	 * Investor ids shown in the fund account list, backed by mapAcc, which maps each investor id
	 * to its Account.
	 */
	private ObservableList<String> listAcc = FxUtils.newList();
	private Map<String, Account> mapAcc = new HashMap<>();
	/**
	 * Suggestion sources for the auto-completion of cmbSrc, cmbFund and cmbDest; they are refilled
	 * whenever those lists are rebuilt.
	 */
	protected StrSuggest spSrc = new StrSuggest();
	protected StrSuggest spAcc = new StrSuggest();
	protected StrSuggest spDest = new StrSuggest();
	/**
	 * Three decimal places throughout, e.g. 1234.5 becomes "1234.500".
	 */
	private DecimalFormat df = new DecimalFormat("#0.000");

	private ToggleGroup group = new ToggleGroup();

	@FXML
	private VBox vbox;
	@FXML
	private ComboBox<Party> cmbParty;
	@FXML
	private ComboBox<String> cmbFund;
	@FXML
	private ComboBox<MxNode> cmbCurrency;
	@FXML
	private ComboBox<String> cmbSrc;
	@FXML
	private ComboBox<String> cmbDest;
	@FXML
	private Label lbCan;
	@FXML
	private Label lbBaseErr;
	@FXML
	private Label lbCanTransfer;
	@FXML
	private TextField txtBase;
	@FXML
	private TextField txtPercent;
	@FXML
	private Label lbTransfer;
	@FXML
	private Label lbDestErr;
	@FXML
	private Label lbDestErr1;
	@FXML
	private Label lbSrcErr;
	@FXML
	private Label lbTransferErr;
	@FXML
	private GridPane gridTop;
	@FXML
	private GridPane gridBottom;
	@FXML
	private RadioButton radioOut;
	@FXML
	private RadioButton radioIn;
	@FXML
	private RadioButton radioOutIn;

	/**
	 * Set by setAvailable and used by isOK; an empty string means no source sub account was
	 * resolved.
	 */
	private String srcSubAccntId = "";
	/**
	 * Written by getDstSubAccntId on each submit.
	 */
	private String dstSubAccntId = "";
	private Party party;
	/**
	 * 0 for in, 1 for out, 2 for out-in, set by the toggle listener; the default 2 matches
	 * radioOutIn being selected in initValues.
	 */
	private int type = 2;

	/**
	 * queryPortfolio and queryAccnt read party.getId() and catch only MException, so the party
	 * must be set before initialize runs.
	 */
	public void setParty(Party party) {
		this.party = party;
	}

	@Override
	public ButtonType[] getTypes() {
		// Only one button is offered, and isOK handles it.
		return new ButtonType[] { new ButtonType("划转", ButtonBar.ButtonData.OK_DONE) };
	}

	@FXML
	public void initialize() {

		// The maps and name lists must be filled before initValues binds them to the combo boxes.
		queryPortfolio();
		queryAccnt();
		initValues();
		registerCheck();
	}

	private void registerCheck() {
		// Recomputed on each source change; as a side effect it refills cmbFund for the new source
		// and clears cmbDest. It is false only when a source is chosen but no fund account is
		// linked to it.
		registerCheck(lbSrcErr, Bindings.createBooleanBinding(() -> {
			if (radioIn.isSelected()) {
				return true;
			}
			try {
				setFund(cmbSrc.getSelectionModel().getSelectedItem());

				cmbDest.getItems().clear();

			} catch (MException e) {
				logger.error("根据投组id查一级账户失败：", e);
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			}
			if (cmbSrc.getSelectionModel().getSelectedItem() != null && cmbFund.getItems().size() == 0) {
				return false;
			} else {
				return true;
			}

		}, cmbSrc.getSelectionModel().selectedItemProperty()));

		// Recomputed on each fund account change. setDstPortfolio rebuilds the targets, and an
		// empty target list with an account chosen yields false plus its message.
		registerCheck(lbDestErr, Bindings.createBooleanBinding(() -> {
			if (radioOut.isSelected()) {
				return true;
			}
			setDstPortfolio();

			if (cmbDest.getItems().size() == 0 && cmbFund.getSelectionModel().getSelectedItem() != null) {// 目标组合为空,且选择了账号
				lbDestErr.setText("无目标组合与此资金账户关联");
				lbDestErr1.setText("");
				return false;
			} else {
				lbDestErr1.setText("请选择目标投组");
				return true;
			}
		}, cmbFund.getSelectionModel().selectedItemProperty()));

		// False when an account is chosen but no target portfolio is.
		registerCheck(lbDestErr1, Bindings.createBooleanBinding(() -> {

			if (radioOut.isSelected()) {
				return true;
			}

			lbDestErr1.setText("请选择目标投组");

			if (cmbDest.getSelectionModel().getSelectedItem() == null
					&& cmbFund.getSelectionModel().getSelectedItem() != null) {// 选择了账号，未选择目标投组
				return false;
			} else {
				return true;
			}
		}, cmbDest.getSelectionModel().selectedItemProperty()));

	}

	/**
	 * Keeps the portfolios that the selected account is actively assigned to (status 1). In out-in
	 * mode the source itself is skipped, e.g. with source "A" and an account assigned to A and B,
	 * only B is offered.
	 */
	private void setDstPortfolio() {
		String investorId = cmbFund.getSelectionModel().getSelectedItem();
		Account acc = mapAcc.get(investorId);
		if (acc == null) {
			return;
		}
		try {
			ObservableList<String> listRelate = FxUtils.newList();

			List<PPortfolio.PortAccntAssignDetails> details = portApi.getPortfolioIdsByAccntId(acc.getId());

			for (PPortfolio.PortAccntAssignDetails detail : details) {// 过滤没有与所选账号绑定的目标组合
				if (detail.getAssignStatus() == 1) {// 状态有效
					listRelate.add(detail.getPortfolioId());
				}
			}

			cmbDest.getItems().clear();
			spDest.clearSuggestions();

			for (String src : listPort) {// 过滤出有效目标组合
				String nowSrc = cmbSrc.getSelectionModel().getSelectedItem();
				if (radioOutIn.isSelected() && src.equals(nowSrc)) {
					continue;
				}
				Portfolio po = mapPort.get(src);
				// `po` is non-null because listPort holds exactly the keys of mapPort.
				if (listRelate.contains(po.getId())) {
					cmbDest.getItems().add(src);
				}

			}
			spDest.addPossibleSuggestions(cmbDest.getItems());

		} catch (MException e) {
			logger.error("根据账户查投组失败：", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}

	}

	/**
	 * Collects the parent ids of the portfolio's active type-2 assignments, then keeps the
	 * investor ids whose account id is one of those parents. An unknown name leaves the list
	 * empty.
	 */
	private void setFund(String portName) throws MException {
		logger.debug("setFund 入参： " + portName);
		cmbFund.getItems().clear();
		spAcc.clearSuggestions();

		Portfolio port = mapPort.get(portName);
		if (port == null) {
			logger.debug("port is null " + mapPort);
			return;
		}

		logger.debug("portfolio: " + port.getName());
		List<String> listParent = new ArrayList<>();

		List<PPortfolio.PortAccntAssignDetails> details = portApi.getAccntsByPortfolioIds(port.getId());
		logger.debug("details: " + details);
		for (PPortfolio.PortAccntAssignDetails detail : details) {
			if (detail.getAccntType() == 2 && detail.getAssignStatus() == 1) {
				listParent.add(detail.getParentId());
			}

		}
		logger.debug("listParent : " + listParent);
		for (String investorId : listAcc) {
			Account acc = mapAcc.get(investorId);
			// `acc` is non-null because listAcc holds the keys of mapAcc.
			if (listParent.contains(acc.getId())) {
				logger.debug("investorId: " + investorId);
				cmbFund.getItems().add(investorId);

			}
		}
		spAcc.addPossibleSuggestions(cmbFund.getItems());

	}

	private void initValues() {
		cmbParty.setValue(this.party);

		cmbSrc.setItems(listPort);
		spSrc.addPossibleSuggestions(listPort);
		Search.bindAutoCompletion(cmbSrc.getEditor(), spSrc).setPrefWidth(150);
		// Typed text is pushed into the selection, so the bindings keyed on selection react to
		// typing as well as picking.
		cmbSrc.getEditor().textProperty().addListener((ob, old, now) -> {
			cmbSrc.getSelectionModel().select(now);
			cmbSrc.hide();
		});
		txtBase.requestFocus();
		Search.bindAutoCompletion(cmbFund.getEditor(), spAcc).setPrefWidth(150);
		cmbFund.getEditor().textProperty().addListener((ob, old, now) -> {
			cmbFund.getSelectionModel().select(now);
			cmbFund.hide();

		});

		ObservableList<MxNode> listCur = FxUtils.newList();
		// Rebuilds the currencies from the chosen account: each node is created with a fixed
		// default and then given the account's own raw currency. Selecting index 0 fires the
		// currency listener and so setAvailable.
		cmbFund.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {

			Account acc = mapAcc.get(now);
			if (acc == null) {
				return;
			}
			listCur.clear();
			for (String str : acc.getCurrency()) {
				MxNode node = MxNodeFactory.create("currency_type", "CNY");
				node.setRaw(str);
				listCur.add(node);
			}
			cmbCurrency.setItems(listCur);
			cmbCurrency.getSelectionModel().select(0);
		});
		cmbCurrency.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			setAvailable();
		});

		Search.bindAutoCompletion(cmbDest.getEditor(), spDest).setPrefWidth(150);
		cmbDest.getEditor().textProperty().addListener((ob, old, now) -> {
			cmbDest.getSelectionModel().select(now);
			cmbDest.hide();

		});
		// Accepts 0 to 99 with up to two decimals, or exactly 100, e.g. "12.5" passes and "100.5"
		// does not.
		txtPercent.setTextFormatter(new MxFormatter("^((([0-9]|([1-9][0-9])))(\\.(\\d){0,2})?)|(100)$", 5));
		txtPercent.setText("100");
		txtBase.setTextFormatter(new TextFormatter<>(new DoubleFilter(true, 12, 3)));

		radioIn.setToggleGroup(group);
		radioOut.setToggleGroup(group);
		radioOutIn.setToggleGroup(group);
		radioOutIn.setSelected(true);

		// On a mode switch, both lists are cleared and the vbox is rebuilt with only the rows that
		// mode uses. In-mode has no source, so it offers every account; the other modes refill the
		// accounts from the current source.
		group.selectedToggleProperty().addListener((ob, old, now) -> {
			cmbFund.getItems().clear();
			cmbDest.getItems().clear();

			vbox.getChildren().clear();
			List<Node> list = new LinkedList<>();
			if (radioIn.isSelected()) {
				list.add(gridTop);
				// The row container two levels above each combo box is what gets shown or hidden.
				list.add(cmbFund.getParent().getParent());
				list.add(cmbDest.getParent().getParent());
				list.add(gridBottom);
				cmbFund.getItems().addAll(listAcc);
				spAcc.setAllSuggestions(cmbFund.getItems());
				type = 0;
			} else {
				try {
					setFund(cmbSrc.getSelectionModel().getSelectedItem());
				} catch (MException e) {
					logger.error("重置资金账号失败：", e);
				}

			}

			if (radioOut.isSelected()) {
				list.add(gridTop);
				list.add(cmbSrc.getParent().getParent());
				list.add(cmbFund.getParent().getParent());
				list.add(gridBottom);
				type = 1;
			}
			if (radioOutIn.isSelected()) {
				list.add(gridTop);
				list.add(cmbSrc.getParent().getParent());
				list.add(cmbFund.getParent().getParent());
				list.add(cmbDest.getParent().getParent());
				list.add(gridBottom);
				type = 2;
			}
			// Balances are re-read for the new mode, since the source sub account query depends on
			// it.
			vbox.getChildren().addAll(list);
			setAvailable();
			lbDestErr.setOpacity(0);
			lbDestErr1.setOpacity(0);
		});

		// Amount = base × percent / 100, with empty fields taken as 0, e.g. base 2000 and percent
		// 12.5 give "250.000".
		txtPercent.textProperty().addListener((ob, old, now) -> {
			double percent = 0;
			if (!now.isEmpty()) {
				percent = Double.valueOf(now);
			}
			double base = 0;
			if (!txtBase.getText().isEmpty()) {
				base = Double.valueOf(txtBase.getText());
			}
			lbTransfer.setText(df.format(base * percent / 100));
		});

		txtBase.textProperty().addListener((ob, old, now) -> {
			double base = 0;
			if (!now.isEmpty()) {
				base = Double.valueOf(now);
			}
			double percent = 0;
			if (!txtPercent.getText().isEmpty()) {
				percent = Double.valueOf(txtPercent.getText());
			}
			lbTransfer.setText(df.format(base * percent / 100));
		});

		// Either side changing rechecks whether the amount exceeds the available balance.
		lbTransfer.textProperty().addListener((ob, old, now) -> {
			checkTransferErr();
		});
		lbCanTransfer.textProperty().addListener((ob, old, now) -> {
			checkTransferErr();
		});

	}

	/**
	 * Shows lbTransferErr while the amount is larger than the available balance; empty labels
	 * count as 0.
	 */
	private void checkTransferErr() {
		double trans = 0;
		double can = 0;
		if (!lbTransfer.getText().isEmpty()) {
			trans = Double.valueOf(lbTransfer.getText());
		}
		if (!lbCanTransfer.getText().isEmpty()) {
			can = Double.valueOf(lbCanTransfer.getText());
		}
		if (trans > can) {
			lbTransferErr.setOpacity(1);
		} else {
			lbTransferErr.setOpacity(0);
		}

	}

	/**
	 * Returns false on every path, including after a successful transfer.
	 */
	public boolean isOK(ButtonType bt) {
		if (!checkValid()) {
			return false;
		}
		Portfolio src = mapPort.get(cmbSrc.getSelectionModel().getSelectedItem());
		Portfolio dst = mapPort.get(cmbDest.getSelectionModel().getSelectedItem());

		// In in-mode no source is selected, so a blank Portfolio carries the target's party id; in
		// out-mode the target is filled the same way from the source.
		if (src == null) {
			src = of.create(Portfolio.class);
			src.setPartyId(dst.getPartyId());
		}
		if (dst == null) {
			dst = of.create(Portfolio.class);
			dst.setPartyId(src.getPartyId());
		}

		// The destination is resolved here at submit time, while the source id comes from the last
		// setAvailable.
		String dstSubAccnt = getDstSubAccntId();
		if (dstSubAccnt.equals("")) {
			alert.alert(Alert.AlertType.ERROR, "目标组合子账户为空");
			return false;
		}
		if (srcSubAccntId.equals("")) {
			alert.alert(Alert.AlertType.ERROR, "源组合子账户为空");
			return false;
		}

		try {
			portApi.TransferCash(type, srcSubAccntId, src.getPartyId(), dstSubAccnt, dst.getPartyId(),
					Double.valueOf(lbTransfer.getText()));
			alert.alert(Alert.AlertType.INFORMATION, "资金划转成功");
			// Reloads the balance after the transfer.
			setAvailable();
		} catch (MException e) {
			logger.error("资金划转失败：", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}

		return false;
	}

	/**
	 * Queries the source sub accounts by currency and external account id. In in-mode it asks for
	 * the zero account, otherwise for the source portfolio's id. The first result whose portfolio
	 * id equals the query's is used; in zero-account mode that id is the protobuf default empty
	 * string.
	 */
	private void setAvailable() {

		PCcsExtra.CcsSubFundAccntExtra sub;
		// Cleared first so that a failed lookup cannot leave a stale id for isOK.
		srcSubAccntId = "";
		String investorId = cmbFund.getSelectionModel().getSelectedItem();
		Account acc = mapAcc.get(investorId);
		if (acc == null) {
			reset();
			return;
		}
		if (cmbCurrency.getSelectionModel().getSelectedItem() == null) {
			reset();
			return;
		}
		PAccount.ExtFundAccnt accnt = null;
		try {
			// The market group is taken from the account's first exchange entry only.
			accnt = fundAcctApi.getFundAccount(acc.getId(),
					MarketUtils.getMarketGroup(acc.getSecExc().get(0)),
					cmbCurrency.getSelectionModel().getSelectedItem().getRaw());

		} catch (MException e1) {
			logger.error("根据一级账号查一级资金账号失败：", e1);
			alert.alert(Alert.AlertType.ERROR, e1.getMessage());
		}
		if (accnt == null) {
			alert.alert(Alert.AlertType.ERROR, "根据账号查资金账号失败");
			return;
		}

		PAccount.SubFundAccnt.Builder newBuilder = PAccount.SubFundAccnt.newBuilder();
		newBuilder.setCurrencyId(cmbCurrency.getSelectionModel().getSelectedItem().getRaw());
		newBuilder.setExtAccntId(accnt.getExtAccntId());
		if (radioIn.isSelected()) {
			newBuilder.setIsZeroAccnt(1);
		} else {
			String portName = cmbSrc.getSelectionModel().getSelectedItem();
			Portfolio port = mapPort.get(portName);
			if (port == null) {
				reset();
				return;
			}
			newBuilder.setPortfolioId(port.getId());
		}
		List<PAccount.SubFundAccnt> list = new ArrayList<>();
		try {
			list = fundAcctApi.getSubFundAccountList(
					MarketUtils.getMarketGroup(acc.getSecExc().get(0)),
					newBuilder.build());
		} catch (MException e3) {
			logger.error("查询二级资金账号失败：", e3);

		}

		sub = null;
		// No sub account found shows a zero balance rather than the previous one.
		if (list.size() == 0) {
			reset();
			return;
		}
		for (PAccount.SubFundAccnt s : list) {
			if (!s.getPortfolioId().equals(newBuilder.getPortfolioId())) {
				continue;
			}
			try {
				srcSubAccntId = s.getSubAccntId();
				sub = s.getObject().unpack(PCcsExtra.CcsSubFundAccntExtra.class);
				break;
			} catch (InvalidProtocolBufferException e) {
				logger.error("查询二级资金账号失败：", e);

			}
		}
		if (sub == null) {
			reset();
			return;
		}

		String str = df.format(sub.getFundAccnt().getAvailable());
		// A tiny negative balance formats as "-0.000" and is shown as "0".
		if (str.equals("-0.000")) {
			str = "0";
		}
		lbCan.setText(str);
		lbCanTransfer.setText(str);
		// Filling the base also recomputes the amount through the txtBase listener.
		txtBase.setText(df.format(sub.getFundAccnt().getAvailable()));

	}

	private void reset() {
		lbCan.setText("0");
		lbCanTransfer.setText("0");
		txtBase.setText("0");
	}

	/**
	 * Mirrors setAvailable for the target side: out-mode queries the zero account, other modes
	 * query the chosen target portfolio. It scans the whole list with no break, so the last match
	 * wins.
	 */
	private String getDstSubAccntId() {
		String accId = cmbFund.getSelectionModel().getSelectedItem();
		Account account = mapAcc.get(accId);

		if (cmbCurrency.getSelectionModel().getSelectedItem() == null || null == account) {
			return "";
		}
		PAccount.ExtFundAccnt accnt = null;
		try {
			accnt = fundAcctApi.getFundAccount(account.getId(),
					MarketUtils.getMarketGroup(account.getSecExc().get(0)),
					cmbCurrency.getSelectionModel().getSelectedItem().getRaw());

		} catch (MException e1) {
			logger.error("根据一级账号查一级资金账号失败：", e1);
			alert.alert(Alert.AlertType.ERROR, e1.getMessage());
		}
		if (accnt == null) {
			alert.alert(Alert.AlertType.ERROR, "根据账号查资金账号失败");
			return "";
		}
		PAccount.SubFundAccnt.Builder newBuilder = PAccount.SubFundAccnt.newBuilder();

		newBuilder.setCurrencyId(cmbCurrency.getSelectionModel().getSelectedItem().getRaw());
		newBuilder.setExtAccntId(accnt.getExtAccntId());
		if (radioOut.isSelected()) {
			newBuilder.setIsZeroAccnt(1);
		} else {
			Portfolio dest = mapPort.get(cmbDest.getSelectionModel().getSelectedItem());
			newBuilder.setPortfolioId(dest.getId());
		}

		List<PAccount.SubFundAccnt> list = new ArrayList<>();
		try {
			list = fundAcctApi.getSubFundAccountList(
					MarketUtils.getMarketGroup(account.getSecExc().get(0)),
					newBuilder.build());

		} catch (MException e3) {
			logger.error("查询二级资金账号失败：", e3);

		}

		dstSubAccntId = "";
		for (PAccount.SubFundAccnt sub : list) {
			if (sub.getPortfolioId().equals(newBuilder.getPortfolioId())) {
				dstSubAccntId = sub.getSubAccntId();
			}
		}
		if (list == null || list.size() == 0) {
			dstSubAccntId = "";

		}
		return dstSubAccntId;
	}

	/**
	 * Reads the editor text, not the selection. A valid source is required in out and out-in
	 * modes, a valid account always, and a listed target in in and out-in modes; then base,
	 * percent and a positive amount are checked.
	 */
	private boolean checkValid() {
		if (radioOutIn.isSelected() || radioOut.isSelected()) {
			String srcName = cmbSrc.getEditor().getText();
			Portfolio src = mapPort.get(srcName);
			if (src == null) {
				alert.alert(Alert.AlertType.ERROR, "请选择正确的源投组");
				return false;
			}
		}

		String investorId = cmbFund.getEditor().getText();
		Account acc = mapAcc.get(investorId);
		if (acc == null) {
			alert.alert(Alert.AlertType.ERROR, "请选择正确的资金账号");
			return false;
		}

		if (radioOutIn.isSelected() || radioIn.isSelected()) {

			String destName = cmbDest.getEditor().getText();
			if (!cmbDest.getItems().contains(destName)) {
				alert.alert(Alert.AlertType.ERROR, "请选择正确的目标投组");
				return false;
			}
		}

		if (txtBase.getText().equals("")) {
			alert.alert(Alert.AlertType.ERROR, "请输入划转基数");
			return false;
		}
		if (txtPercent.getText().equals("")) {
			alert.alert(Alert.AlertType.ERROR, "请输入划转比例");
			return false;
		}
		if (Double.valueOf(lbTransfer.getText()) <= 0) {
			alert.alert(Alert.AlertType.ERROR, "划转金额应大于0");
			return false;
		}
		return true;
	}

	private void queryPortfolio() {
		try {
			// Portfolios are keyed by name because the combo boxes show names.
			List<Portfolio> list = portfolioMng.getPortfoliosByParty(party.getId());
			list.forEach(portf -> {
				mapPort.put(portf.getName(), portf);
			});
			listPort.addAll(mapPort.keySet());

		} catch (MException e) {
			logger.error("根据机构查投组失败：", e);
		}
	}

	private void queryAccnt() {
		try {
			List<Account> list = new LinkedList<>();
			// Merges the party's own accounts (GET_ONE) with those of its descendants
			// (GET_OFFSPRING); an investor id present in both keeps the later entry.
			list.addAll(account.getAccountListByParty(party.getId(), PCommon.AssignType.ALL,
					PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE));
			list.addAll(account.getAccountListByParty(party.getId(), PCommon.AssignType.ALL,
					PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_OFFSPRING));
			list.forEach(accnt -> {
				mapAcc.put(accnt.getInvestorId(), accnt);
				logger.debug("一级账号ID：" + accnt.getId());
			});
			listAcc.addAll(mapAcc.keySet());

		} catch (MException e) {
			e.printStackTrace();
			logger.error("获取机构下所有一级账户失败：", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}

	}
}
