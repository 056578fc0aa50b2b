/*
 * Shows issue rows in a table, lets the user tick rows and choose a fund account and a NEEQ
 * securities account for each, and on confirm sends one purchase-application entrust per ticked
 * row. initialize must run initMap before createTable, because the account cell factories read the
 * two maps that initMap fills. The account and security-account combo boxes are bound both ways to
 * each row's properties. Each editable row's security-account box is kept in box under its issue
 * id, so that when the account changes, the account listener can refill the row's list and select
 * the first entry. isOK collects per-row failures in result.
 */
package cms.tmx.neeq.view.distribution.business;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.IssueInfoItem;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.neeq.factory.NeeqSingleEntrustFactory;
import cms.tmx.neeq.model.NeeqAccntAggreementQueryModel;
import cms.tmx.query.current.models.CcsAccountMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NeeqOneKeyInquiryDialog extends DialogObj {

	@FXML
	private TableView<IssueInfoItem> tableItems;

	@FXML
	private TableColumn<IssueInfoItem, Boolean> select;

	@FXML
	private TableColumn<IssueInfoItem, String> issueId;

	@FXML
	private TableColumn<IssueInfoItem, String> securityId;

	@FXML
	private TableColumn<IssueInfoItem, String> securityName;

	@FXML
	private TableColumn<IssueInfoItem, String> effectivePrice;

	@FXML
	private TableColumn<IssueInfoItem, String> qtyRange;

	@FXML
	private TableColumn<IssueInfoItem, String> tradeStatus;

	@FXML
	private TableColumn<IssueInfoItem, String> startEndDate;

	@FXML
	private TableColumn<IssueInfoItem, Number> price;

	@FXML
	private TableColumn<IssueInfoItem, Number> qty;

	@FXML
	private TableColumn<IssueInfoItem, Number> outstandingShare;

	@FXML
	private TableColumn<IssueInfoItem, ComboBox<FundAccount>> accnt;

	@FXML
	private TableColumn<IssueInfoItem, ComboBox<String>> secAccnt;

	@Inject
	protected IFundAccountService fundApi;

	@Inject
	protected CcsAccountMap accMng;

	@Inject
	protected NeeqSingleEntrustFactory ef;

	@Inject
	protected NeeqAccntAggreementQueryModel agreementModel;

	/** 初始化log4j日志 */
	private static final Logger logger = LogManager.getLogger(NeeqOneKeyInquiryDialog.class);

	/**
	 * The table keeps the list object it was given in createTable, so replacing this field later
	 * through setList does not change the rows shown.
	 */
	private ObservableList<IssueInfoItem> list = FxUtils.newList();

	/**
	 * Filled by initMap with only NEEQ-enabled fund accounts; setCombobox looks up each fund
	 * account here, and a null result drops that account from the choices.
	 */
	private Map<CcsFundAccount, List<SecAccount>> neeqOriginAccountMap = new HashMap<CcsFundAccount, List<SecAccount>>();

	/**
	 * The same security-account lists keyed by investor id; if two fund accounts share an investor
	 * id, whichever HashMap iteration puts last wins.
	 */
	private Map<String, List<SecAccount>> map = new HashMap<String, List<SecAccount>>();;

	/**
	 * Holds only rows whose account is editable; a repeated issue id overwrites the earlier box.
	 */
	private Map<String, ComboBox<String>> box = new HashMap<String, ComboBox<String>>();
	/**
	 * Null until isOK first runs; each isOK call replaces it.
	 */
	private Result result;

	@FXML
	public void initialize() {
		// If initMap throws, createTable is skipped, and the table is left with no cell factories
		// or items.
		try {
			initMap();
			createTable();
		} catch (MException e) {
			logger.error(e, e);
		}

	}

	protected boolean isOK(ButtonType bt) {
		// 提交
		// 已选择列表
		result = new Result();
		// Only ticked rows are submitted; with none ticked, result stays an empty new Result.
		List<IssueInfoItem> list = tableItems.getItems().stream().filter(i -> i.isSelected())
				.collect(Collectors.toList());
		for (IssueInfoItem issueInfoItem : list) {
			// 封装订单
			try {
				// A row with no account, or an investor security id that getSecAcc cannot resolve,
				// throws here; the catch records it and the loop goes on with the next row.
				NewCcsSingleEntrust en = ef.createNewCcsSingle(issueInfoItem.getAccnt().getNewCashAccntId(),
						accMng.getSecAcc(issueInfoItem.getInvestorsecId(), "NEEQ").getExtSecAccntId());
				en.setFundAccount(issueInfoItem.getAccnt());
				en.setSecAccount(accMng.getSecAcc(issueInfoItem.getInvestorsecId(), "NEEQ"));
				en.setInvestorId(issueInfoItem.getAccnt().getInvestId());
				en.setInvestorSecId(issueInfoItem.getInvestorsecId());
				en.setSide("80");
				// The fraction is dropped, not rounded: a quantity of 1500.9 is sent as 1500.
				en.setQuantity(new Double(issueInfoItem.getQty()).longValue());
				en.setMarket("NEEQ");
				en.setSecType(issueInfoItem.getSecurityType());
				en.setLevelInfo("精选层");
				en.setPrice(issueInfoItem.getPrice());
				en.setMarketIndicate("COMMON_ISSUE");
				en.setApplId("800");
				en.setMarketGroup("CCS");
				en.setOrderType(50);
				en.setSecInstrument(issueInfoItem.getIssueId());
				en.setSec(issueInfoItem.getSecurityId());
				en.setSecName(issueInfoItem.getSecurityName());
				// operate(true) runs only after this call returns without an exception.
				en.newApplyForThePurchase();
				result.operate(true);
			} catch (Exception | MException e) {
          result.operate(false);
          result.getReason().append("\n提交错误：" + e.getMessage());
				logger.error("新三板一键询价提交出错" + e.getMessage(), e);
			}

		}
		// Returns true whether or not any row failed; callers must read getResult to learn the
		// outcome.
		return true;

	}

	private void initMap() throws MException {
		// The source is already a map, so its keys are unique and toMap cannot hit a duplicate
		// key.
		neeqOriginAccountMap = accMng.getAccountMap().entrySet().stream()
				.filter(map -> map.getKey().isNeeqEnable())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		for (Map.Entry<CcsFundAccount, List<SecAccount>> item : neeqOriginAccountMap.entrySet()) {
			map.put(item.getKey().getInvestId(), item.getValue());
		}

	}

	protected void createTable() {
		TableUtils.isCheckBox(select);
		issueId.setCellValueFactory(data -> data.getValue().issueIdProperty());
		securityId.setCellValueFactory(data -> data.getValue().securityIdProperty());
		securityName.setCellValueFactory(data -> data.getValue().securityNameProperty());
		effectivePrice.setCellValueFactory(data -> data.getValue().effectivePriceProperty());
		qtyRange.setCellValueFactory(data -> data.getValue().qtyRangeProperty());
		price.setCellValueFactory(data -> data.getValue().priceProperty());
		qty.setCellValueFactory(data -> data.getValue().qtyProperty());
		outstandingShare.setCellValueFactory(data -> data.getValue().outstandingShareProperty());
		tradeStatus.setCellValueFactory(data -> data.getValue().tradeStatusProperty());
		startEndDate.setCellValueFactory(data -> data.getValue().startEndDateProperty());
		// PropertyValueFactory finds the row's selected property by name through reflection, so
		// the check-box column depends on IssueInfoItem keeping that property name.
		select.setCellValueFactory(new PropertyValueFactory<>("selected"));
		// Each call builds a fresh combo box and binds it to the row, so the row's properties, not
		// the box, hold the chosen values.
		accnt.setCellValueFactory(data -> setCombobox(data));
		secAccnt.setCellValueFactory(data -> setSecAccntCombobox(data));
		price.setCellFactory(data -> new EditTableCell<>(2));
		qty.setCellFactory(data -> new EditTableCell<>(1));
		outstandingShare.setCellFactory(data -> new DoubleTableCell<>(2));
		tableItems.setItems(list);
		tableItems.setEditable(true);
		tableItems.setPlaceholder(new Label());

	}

	private ReadOnlyObjectWrapper<ComboBox<FundAccount>> setCombobox(
			TableColumn.CellDataFeatures<IssueInfoItem, ComboBox<FundAccount>> data) {
		final ComboBox<FundAccount> cmbAccnt = new ComboBox<>();
		final IssueInfoItem item = data.getValue();
		// The full account list is fetched again for every cell that is built.
		List<FundAccount> fundAccountList = fundApi.getNeeqFundAccountList();
		// A row with no account yet takes the first fund account whose investor id matches; an
		// account already set or chosen is kept.
		for (FundAccount fundAccount : fundAccountList) {
			if (item.getAccnt() == null && fundAccount.getInvestId().equals(item.getInvestorId())) {
				item.setAccnt(fundAccount);
				break;
			}
		}
		// 只保留至少有一个已授权的新三板证券账户的资金账户
		List<FundAccount> datas = new LinkedList<>();
		for (FundAccount fundAccount : fundAccountList) {
			List<SecAccount> datasSec = neeqOriginAccountMap.get(fundAccount);
			if (datasSec == null) {
				continue;
			}
			for (SecAccount secAccount : datasSec) {
				// break keeps each fund account in the choices at most once, even if it has
				// several authorised NEEQ accounts.
				if ("NEEQ".equals(secAccount.getExchange().getRaw())&&checkAuth(fundAccount, secAccount)) {
					datas.add(fundAccount);
					break;
				}
			}
		}
		cmbAccnt.setItems(FXCollections.observableList(datas));
		// The box starts on the row's account, and a choice made by the user is written back to
		// the row, which isOK later reads.
		cmbAccnt.valueProperty().bindBidirectional(item.accntProperty());
		if (item.isAccntUpdate()) {
			// 右键点击时关闭下拉框
			cmbAccnt.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
				if (MouseButton.SECONDARY.equals(event.getButton())) {
					cmbAccnt.hide();
				}
			});
			// When the account changes, the row's security-account list is rebuilt from the new
			// investor's accounts. Because the security-account box shows that same list, its
			// choices update in place, and selecting index 0 writes the first id back to the row.
			cmbAccnt.getSelectionModel().selectedItemProperty().addListener((change, old, now) -> {
				List<SecAccount> items = map.get(now.getInvestId());
				if (items != null) {
					// Clearing first, plus the contains check, stops ids from a previous account
					// staying in the list and stops duplicate ids.
					item.getListSecAccnt().clear();
					for (SecAccount secAccount : items) {
						if ("NEEQ".equals(secAccount.getExchange().getRaw())
								&& !item.getListSecAccnt().contains(secAccount.getInverstorSecId())
								&& item.getAccnt() != null&&checkAuth(item.getAccnt(), secAccount)) {
							item.getListSecAccnt().add(secAccount.getInverstorSecId());
						}
					}
					// The box is registered only for editable rows; this listener is attached only
					// to those rows, so the lookup finds it.
					if (box.get(item.getIssueId()).getItems().size() > 0) {
						box.get(item.getIssueId()).getSelectionModel().select(0);
					}

				}
			});
		} else {
			// A row that cannot change its account shows the preset account in a disabled box.
			cmbAccnt.setDisable(true);
		}

		return new ReadOnlyObjectWrapper<>(cmbAccnt);
	}

	private ReadOnlyObjectWrapper<ComboBox<String>> setSecAccntCombobox(
			TableColumn.CellDataFeatures<IssueInfoItem, ComboBox<String>> data) {
		final ComboBox<String> ccmSecAccnt = new ComboBox<>();
		final IssueInfoItem item = data.getValue();

		if (item.isAccntUpdate()) {
			box.put(item.getIssueId(), ccmSecAccnt);
			// An investor with no NEEQ-enabled account gets an empty list here.
			List<SecAccount> list = map.getOrDefault(item.getInvestorId(), new LinkedList<>());
			for (SecAccount secAccount : list) {
				if ("NEEQ".equals(secAccount.getExchange().getRaw())
						&& !item.getListSecAccnt().contains(secAccount.getInverstorSecId())
						&& item.getAccnt() != null&&checkAuth(item.getAccnt(), secAccount)) {
					item.getListSecAccnt().add(secAccount.getInverstorSecId());
				}
			}
			// The box shows the row's own list, so later refills by the account listener appear
			// here without a new setItems.
			ccmSecAccnt.setItems(item.getListSecAccnt());
			ccmSecAccnt.valueProperty().bindBidirectional(item.investorsecIdProperty());
			// 右键点击时关闭下拉框
			ccmSecAccnt.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
				if (MouseButton.SECONDARY.equals(event.getButton())) {
					ccmSecAccnt.hide();
				}
			});
		} else {
			// A fixed row shows its single preset security id in a disabled box.
			ccmSecAccnt.setDisable(true);
			ObservableList<String> list = FxUtils.newList();
			list.add(item.getInvestorsecId());
			ccmSecAccnt.setItems(list);
			ccmSecAccnt.valueProperty().bindBidirectional(item.investorsecIdProperty());
		}
		return new ReadOnlyObjectWrapper<>(ccmSecAccnt);
	}
	
/**
 * Both account filters in this class call this check, so the fund-account choices and the
 * security-account choices use the same rule.
 */
private boolean checkAuth(FundAccount fundAccount, SecAccount secAccount) {
		
		List<Integer> authList=Arrays.asList(1,4,5);
	return	agreementModel.checkAuth(fundAccount, secAccount,authList);

	}

	public ObservableList<IssueInfoItem> getList() {
		return list;
	}

	public void setList(ObservableList<IssueInfoItem> list) {
		this.list = list;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	
}
