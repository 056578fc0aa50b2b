/*
 * Provides a JavaFX tab for listing, adding and deleting the securities accounts of one investor
 * account. initialize takes the account from the injected account model, fills the currency,
 * exchange and custodian combo boxes from it, binds the table columns and loads rows through
 * refresh. refresh looks up the fund accounts for the account and its exchanges, then gathers each
 * fund account's securities accounts into the shared list that backs the table. Adding and
 * deleting call the securities account service, write the status text into the message label, set
 * the warning flag that styles the label, and reload the table.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.entity.Account;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AccountMngModel;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.SecAccountMngServiceImpl;
import cms.tmx.utils.MarketUtils;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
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

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CfetsSecAccountTabContent extends MxTabContent {
	/**
	 * Status code a service reply must carry to count as success; any other value sets the warning
	 * flag.
	 */
	private static final int CODE_OK = 1;
	
    @FXML
    private TextField txtAcctId;
    @FXML
    private TextField txtSecAcctId;
    @FXML
    private ComboBox<MxNode> cmbCurrency;
    @FXML
    private ComboBox<MxNode> cmbExchange;
    @FXML
    private ComboBox<MxNode> cmbCustodianInstitutionName;
    @FXML
    private TextField txtSecuritiesAccountName;
    @FXML
    private TableView<SecAccount> tableSecAcct;
    @FXML
    private Label lbMessage;
    @FXML
    private TableColumn<SecAccount, String> colAcctId;
    @FXML
    private TableColumn<SecAccount, MxNode> colCurrency;
    @FXML
    private TableColumn<SecAccount, MxNode> colExchange;
    @FXML
    private TableColumn<SecAccount, String> colSecAcct;
    @FXML
    private TableColumn<SecAccount, String> colSecuritiesAccountName;
    @FXML
    private TableColumn<SecAccount, MxNode> colCustodianInstitutionName;
    @FXML
    private TableColumn<SecAccount, HBox> colOperate;
    @FXML
    private Button btnAdd;

    @Inject
    private FundAccountMngServiceImpl fundService;
    @Inject
    private MxAlert mAlert;
    @Inject
    private MObjFactory of;
    @Inject
    private SecAccountMngServiceImpl secAccountMng;
    @Inject
    private AccountMngModel accntModel;

    private Account account;

    // 执行返回状态
    private MxNode returnStatus;
    private final static Logger logger = LogManager.getLogger(CfetsSecAccountTabContent.class);
    /**
     * Backing list of the table; refresh clears and refills it, and FXCollections.observableList
     * wraps it rather than copying, so the table items and this list share the same data.
     */
    private List<SecAccount> secList = FxUtils.newList();
    /**
     * Warning flag; the listener added in initialize restyles the message label when it changes,
     * so setting it to true or false is how failure and success are shown.
     */
    private BooleanProperty warning = new SimpleBooleanProperty(false);
    
    @FXML
    public void initialize() throws MException {
    	// The account comes from the model here, so the combo boxes and investor id field are
    	// built from it before any call to setAccount.
    	account = accntModel.getCommonAccount();
    	initValues();
    	
    	txtAcctId.setText(account.getInvestorId());
    	// The securities account id field only accepts input that passes the formatter built from
    	// the alphanumeric pattern.
    	txtSecAcctId.setTextFormatter(new MxFormatter("[A-Za-z0-9]+",16));

    	createTableView();
    	
    	// 加载记录
    	refresh();
    	
    	CssUtils.priceTag(lbMessage);
    	// An invalidation listener on a simple property only fires when the value actually
    	// changes, so setting the same value twice does not restyle again.
    	warning.addListener((obs)->{
    		CssUtils.checkSecMessage(lbMessage, warning.getValue());
    	});
    }
    
	/**
     * 初始化值
     */
    private void initValues() {
    	// 币种
    	MxNode node = MxNodeFactory.create("currency_type","CNY");
    	// The default selection is a separate CNY node, not one of the items built below.
    	cmbCurrency.setValue(node);
    	ObservableList<MxNode> curObList = FXCollections.observableArrayList();
    	for(String currency:account.getCurrency()) {
    		// Each item starts as a CNY node and then has its raw code replaced by one of the
    		// account's currencies, giving one entry per currency.
    		MxNode item = MxNodeFactory.create("currency_type","CNY");
    		item.setRaw(currency);
    		curObList.add(item);
    	}
    	cmbCurrency.setItems(curObList);
    	
    	// 市场
    	node = MxNodeFactory.create("market_code", account.getSecExc().get(0));
    	// The default exchange is the account's first exchange, so getSecExc must hold at least
    	// one entry.
    	cmbExchange.setValue(node);
    	ObservableList<MxNode> marObList = FXCollections.observableArrayList();
    	for(String exchange:account.getSecExc()) {
    		// As with currencies, each node is created with a fixed code and then pointed at the
    		// account's exchange through setRaw.
    		MxNode item = MxNodeFactory.create("market_code", "XSHG");
    		item.setRaw(exchange);
    		marObList.add(item);
    	}
    	cmbExchange.setItems(marObList);
    	
    	// 托管机构
    	node = MxNodeFactory.create("CUSTODIAN_INSTITUTIONS", "1");
    	// The custodian choices are the child nodes of this node, and the node itself is the
    	// initial selection.
    	cmbCustodianInstitutionName.setItems(node.getNodes());
    	cmbCustodianInstitutionName.setValue(node);

    	// 默认状态
		this.returnStatus = MxNodeFactory.create("error_code", "");
    }
    
	/**
     * 主表
     */
    private void createTableView() {
    	colAcctId.setCellValueFactory(data -> data.getValue().inverstorIdProperty());
    	colCurrency.setCellValueFactory(data -> data.getValue().currencyProperty());
    	colExchange.setCellValueFactory(data -> data.getValue().exchangeProperty());
    	colCustodianInstitutionName.setCellValueFactory(data -> data.getValue().custodianInstitutionNameProperty());
    	colSecAcct.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
    	colSecuritiesAccountName.setCellValueFactory(data -> data.getValue().securitiesAccountNameProperty());
    	// The operate cell is rebuilt by setOperate each time the column asks for a value, which
    	// also stores the market group on that row's SecAccount.
    	colOperate.setCellValueFactory(data -> this.setOperate(data.getValue()));
		// An empty label as placeholder keeps an empty table blank.
		tableSecAcct.setPlaceholder(new Label());
    }
    
    /**
     * 刷新记录
     * @throws MException 
     */
    public void refresh() throws MException {
    	// After the first refresh these items are the wrapped secList, so this call and the next
    	// empty the same list.
    	tableSecAcct.getItems().clear();
    	secList.clear();
    	
    	// 查询关联的资金账号信息
    	List<FundAccount> fundList = fundService.queryFundAccountList(account.getId(), account.getSecExc());
    	// Rows are gathered per fund account; with no fund accounts the table stays empty.
    	for(FundAccount fund:fundList) {
        	secList.addAll(secAccountMng.querySecAccountList(fund));
    	}
		ObservableList<SecAccount> obList = FXCollections.observableList(secList);
        tableSecAcct.setItems(obList);
    }
    
	/**
     * 添加证券账号
     * @throws MException 
     */
    public void addSecAcct() throws MException {
    	// Both text checks return before any service call, leaving the table unchanged and the
    	// warning on.
    	if(txtSecAcctId.getText().isEmpty()) {
			lbMessage.setText("证券账号不可为空");
			warning.setValue(true);
			return;
    	}

    	if(txtSecuritiesAccountName.getText().isEmpty()) {
			lbMessage.setText("托管账户名称不可为空");
			warning.setValue(true);
			return;
    	}
    	
    	SecAccount secAcc = of.create(SecAccount.class);
    	secAcc.setAccntId(account.getId());
    	secAcc.setInverstorId(account.getInvestorId());
    	secAcc.setCurrency(cmbCurrency.getValue());
    	secAcc.setExchange(cmbExchange.getValue());
    	secAcc.setCustodianInstitutionName(cmbCustodianInstitutionName.getValue());
    	secAcc.setInverstorSecId(txtSecAcctId.getText());
    	secAcc.setSecuritiesAccountName(txtSecuritiesAccountName.getText());
    	// External ids append the selected raw currency code: investor id A1 with currency CNY
    	// gives A1_CNY, and the securities id is built the same way.
    	secAcc.setExtAccntId(this.account.getInvestorId()+ "_" + cmbCurrency.getValue().getRaw());
       	secAcc.setExtSecAccntId(txtSecAcctId.getText() + "_" + cmbCurrency.getValue().getRaw());
    	
		try {
			// 添加证券账户
			PBase.OpStatus status = secAccountMng.addSecAccount(secAcc,account);
			// The numeric status becomes the raw code of the error_code node, and that node's
			// value is the text shown in the message.
			this.returnStatus.setRaw(String.valueOf(status.getStatus()));
			lbMessage.setText("增加"+ txtSecAcctId.getText() + ": " + returnStatus.getValue());
			if(status.getStatus()==CODE_OK) {
				warning.setValue(false);
			}else {
				warning.setValue(true);
			}
			
		} catch (MException e) {
			lbMessage.setText(e.getMessage());
			warning.setValue(true);
			logger.error(e,e);
		}

		// 刷新记录
		refresh();
		
		// 选中新增记录
		ObservableList<SecAccount> added = tableSecAcct.getItems()
			.filtered(item -> item.getInverstorSecId().equals(txtSecAcctId.getText()));
		// The entry field is not cleared, so the filter finds rows by the id just entered; the
		// first match is selected, and with no match the selection is left as is.
		if (!added.isEmpty()) {
			tableSecAcct.getSelectionModel().select(added.get(0));
		}
	}
	
    /**
     * 操作列：删除按钮
     * @param ap
     * @return
     */
	private ReadOnlyObjectWrapper<HBox> setOperate(SecAccount ap){
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		// The market group is derived from the raw exchange code and stored on the row.
		String type = MarketUtils.findMarketGrp(ap.getExchange().getRaw());
		ap.setMarketGrp(type);
		Label lbIn = new Label("删除");
		lbIn.setStyle("-fx-cursor:hand;" + "-fx-font-size: 12px;" + "-fx-alignment: center;"
				+ "-fx-pref-width: 45px; -fx-min-width:45px;");
		
		// Deletion only runs when the confirmation dialog returns true; service errors go to the
		// message label instead of escaping the click handler.
		lbIn.setOnMouseClicked(e -> {
			try {
				if (mAlert.alert(Alert.AlertType.CONFIRMATION, "确认删除" + ap.getInverstorSecId() + "?")) {
					this.delete(ap);
				}
			} catch (MException ex) {
				lbMessage.setText(ex.getMessage());
				warning.setValue(true);
				logger.error(ex,ex);
			}
		});
				
		hBox.getChildren().add(0, lbIn);
		return new ReadOnlyObjectWrapper<>(hBox);
	}

	/**
	 * 删除证券账号
	 * @param secAcc
	 * @throws MException
	 */
	private void delete(SecAccount secAcc) throws MException {
		// 删除证券账号
		PBase.OpStatus status = secAccountMng.delSecAccount(secAcc,account);
		// Same status handling as addSecAcct; the table is reloaded whatever the status, but a
		// thrown MException skips the reload and reaches the caller.
		this.returnStatus.setRaw(String.valueOf(status.getStatus()));
		lbMessage.setText("删除"+ secAcc.getInverstorSecId() + ": " + returnStatus.getValue());
		if(status.getStatus()==CODE_OK) {
			warning.setValue(false);
		}else {
			warning.setValue(true);
		}
		
		// 刷新记录
		refresh();
    }
    
    /**
	 * 传入账号对象
	 * 
	 * @param account
	 */
	public void setAccount(Account account) {
		// Replaces the account used by later refresh, add and delete calls; the combo boxes and
		// investor id field built in initialize are not rebuilt.
		this.account = account;
	}

}
