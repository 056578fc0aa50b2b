package cms.tmx.block.views;
import cms.tmx.block.models.BlockTradeModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.core.IUIService;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.CcsAccountMap;

import cmx.tmx.data.IRefDataMng;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javax.inject.Inject;

public class BlockTradeBasePart extends MxPart
{
	@FXML
	private TableView<HandicapInfo> tableMarketSell;
	@FXML
	private TableColumn<HandicapInfo, String> indexSell;
	@FXML
	private TableColumn<HandicapInfo, String> mktSellPrice;
	@FXML
	private TableColumn<HandicapInfo, Number> colSellCount;
	@FXML
	private TableView<HandicapInfo> tableMarketBuy;
	@FXML
	private TableColumn<HandicapInfo, String> indexBuy;
	@FXML
	private TableColumn<HandicapInfo, String> mktBuyPrice;
	@FXML
	private TableColumn<HandicapInfo, Number> colBuyCount;
	@FXML
	private Label lbDownLimit;
	@FXML
	private Label lbUpLimit;
	@FXML
	private Label lbClosePrice;
	@FXML
	private Label lbAvgPrice;


	//////////////债券代码及名称//////////////
	@FXML
	protected TextField txtCode;
	@FXML
	private Label lbName;

	@Inject
	protected IRefDataMng refMng;
	private SecConverter secCvt;
	protected SecSuggest spCode = new SecSuggest();//补齐码页面
	protected MarketItem mktItem;
	/**
	 * Text shown when the entered security code does not resolve to an item.
	 */
	private final static String INVALID_CODE = "无效代码";
	//////////////////////////////////////////////////
	@FXML
	protected VBox blockTradePanel;

	@FXML
	private ComboBox<FundAccount> cmbAccnt;
	//////////////买卖////////////////////////////////

	private ToggleGroup group = new ToggleGroup();

	@FXML
	protected RadioButton buyRadio;

	@FXML
	protected RadioButton sellRadio;

	@FXML
	private Label lbSec;      //债券代码
	//////////////////////////////////////////////////
	////////////交收方式////////////////////////////////

	private ToggleGroup rtgsGroup = new ToggleGroup();

	@FXML
	protected RadioButton rtgsRadio; //RTGS

	@FXML
	protected RadioButton notRtgsRadio;//非RTGS
	////////////////////////////////////////////////////
	/////////数量及价格/////////////////
	@FXML
	protected Spinner<Double> priceSpn;  //价格
	@FXML
	protected Label lbUnit;         //价格单位

	@FXML
	protected Label lbMaxUnit;        //数量上限及单位

	@FXML
	protected Spinner<Integer> quantitySpn;  //数量

	@FXML
	private Label qtyMag;

	@FXML
	private Label priceMag;

	@FXML
	private Label lbAllQty;

	@FXML
	private Label lbAgreement;
	/**
	 * Price spinner control: the first argument is true, the second is 6 and the third is 3. For
	 * how these values shape the price input, see the DoubleSpinnerCtrl code.
	 */
	protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);
	/**
	 * Quantity spinner control: 9 matches the nine digits of MAX_QTY, 999999999, and 100 is passed
	 * as the third argument.
	 */
	protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);

	/////////////////////////////////////
	///////////////交易类型///////////////
	@FXML
	protected ComboBox<MxNode> cmbTrdType; //交易类型
	@FXML
	protected ComboBox<MxNode> cmbTrdSubType; //交易子类型

	@FXML
	protected ComboBox<MxNode> cmbShareHolderType;//股东属性
	////////////////////////////////////////////////
	/////////////预约信息及备注////////////////////
	@FXML
	private Label maxCanBuy; //最大可买券量
	@FXML
	private Label lbAvailable; //可用金额
	@FXML
	private Label lbCalculationAmt; //计算金额
	@FXML
	private TextField appointNum; //预约转发编号

	@FXML
	private TextField partyId; //交易对手代码


	@FXML
	private TextField otherTrader; //对方交易员
	@FXML
	private CheckBox checkBoxAgreement; //补充协议

	@FXML
	private Button btnOrder;

	@FXML
	private Label lbPrice;

	@FXML
	private Label lbShareHolder;

	@FXML
	private Label lbMaxQty;

	@FXML
	private Label lbQty;

	@FXML
	private HBox hBoxAcc;

	@FXML
	private HBox hBoxCode;

	@FXML
	private HBox hBoxSide;

	@FXML
	private HBox hBoxTrdType;

	@FXML
	private HBox hBoxTrdSubType;

	@FXML
	private HBox hBoxShareHolderType;

	@FXML
	private HBox hBoxRtgs;

	@FXML
	private HBox hBoxPrice;

	@FXML
	private HBox hBoxMaxCanBuy;

	@FXML
	private HBox hBoxQty;

	@FXML
	private HBox hBoxAppointNum;

	@FXML
	private HBox hBoxPartyId;

	@FXML
	private HBox hBoxOtherTrader;

	@FXML
	private HBox hBoxAvailable;

	@FXML
	private HBox hBoxCalculationAmt;

	@FXML
	private HBox hBoxOrder;

	@FXML
	private HBox hBoxAgreement;


	/**
	 * Side labels for buy and sell, kept as fields rather than literals so display text comes from
	 * one place.
	 */
	private String buySymbol = "买入";
	private String sellSymbol = "卖出";
	/**
	 * Starts empty until a confirm panel type is chosen.
	 */
	private String confirmSymbol = "";
	private String instructionPanelType = "";

	protected Instruction instruction;

	//数量上限
	private int MAX_QTY = 999999999;
	///////////////////////////////////////////////
	@Inject
	private MObjFactory of;

	@Inject
	protected MxAlert alert;


	@Inject
	private DialogFactory df;

	@Inject
	protected IUIService uiService;

	@Inject
	protected BlockTradeModel model;


	@Inject
	private CcsAccountMap accountMap;

	/**
	 * 刷新代码补齐的候选列表
	 */
	private InvalidationListener listener = ob -> {
		// Rebuilds the whole suggestion list on every invalidation, so code completion always
		// shows the current reference data rather than adding to an old list.
		Collection<RefItem> list = getRefItems();
		spCode.setAllSuggestions(list);
	};

	/**
	 * 在界面线程中刷新可用资金
	 */
	private InvalidationListener availableLis = ob -> {
		Platform.runLater(this::updateAvailable);
	};

	/**
	 * Runs on focus changes of the price spinner. The same listener instance is kept in a field so
	 * that the exact object can be removed later.
	 */
	private ChangeListener<? super Boolean> priceFocusLis = (ob, oldV, newV) -> _lambda$2(ob, oldV, newV);

	/**
	 * Runs on focus changes of the quantity spinner. It is kept in a field for the same reason as
	 * the price listener.
	 */
	private ChangeListener<? super Boolean> qtyFocusLis = (ob, oldV, newV) -> _lambda$3(ob, oldV, newV);

	/**
	 * Keyed by a String, so adding a second entry under the same key replaces the first one
	 * instead of keeping both.
	 */
	private Map<String, CcsAccountDistribution> selectedSecsMap = new HashMap<>();


	private String panelType = "";

	/**
	 * These values are used as keys into panelMap, so they must stay distinct. The APPOINT_ names
	 * say STOCK but their values say BOND, so look up by the constant and never by a literal
	 * string.
	 */
	private static final String CONFIRM_NOSTOCK = "CONFIRM_NOSTOCKHBOXS";
	private static final String CONFIRM_STOCK = "CONFIRM_STOCKHBOXS";
	private static final String CONFIRM_SHSTOCKUNCONTROL = "CONFIRM_SHSTOCKUNCONTROLHBOXS";
	protected static final String APPOINT_SHSTOCKBUY = "APPOINT_SHBONDBUY";
	protected static final String APPOINT_SHSTOCKSELL = "APPOINT_SHBONDSELL";

	//债券可用资金提示
	private final static String AVAILABLE_TOOLTIP = "根据固定收益债券业务规则，对于RTGS交收方式的债券买入需使用可取资金。";

	/**
	 * Maps a panel type key, such as the CONFIRM_ and APPOINT_ constants, to the list of nodes for
	 * that layout.
	 */
	protected Map<String, List<Node>> panelMap = new HashMap<>();

}
