/*
 * Builds and drives the JavaFX entry form for over-the-counter fund instructions: creation,
 * subscription, redemption, transfer, cash or reinvested dividends, and provision. A portfolio
 * choice fills the trade-platform list and the sub fund and securities account fields. The
 * platform choice decides which sides and input rows are shown. The side choice, via
 * reloadComponent and panelMap, decides which rows the form shows. Code entry sets refItem (and
 * refItemTarget for transfers), which feeds the net-value price, fund-info and valuation editors,
 * the quota trial table and the can-buy/can-sell table. submitOrder validates the form, fetches a
 * workflow template, builds an Instruction of OtcOrderDetail, asks for confirmation, optionally
 * signs the product and sends it through the instruction model. fillInstruction loads an existing
 * instruction back into the same controls.
 */
package cms.tmx.instructions.http.viewers;

import cms.tmx.api.mng.IAssetGrpApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.dialog.MxFastWebDialog;
import cms.tmx.control.dialog.MxFileChooser;
import cms.tmx.control.formatters.DateStrConverter;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.DoubleStrConverter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.datatype.proto.assetgroup.PAssetgroupService;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.OtcRefItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.entity.trade.instruction.RiskMonitor;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateReq;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateResp;
import cms.tmx.entity.web.workflow.WorkflowAttachment;
import cms.tmx.entity.web.workflow.WorkflowBusinessType;
import cms.tmx.entity.web.workflow.WorkflowTemplate;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.Party;
import cms.tmx.http.api.strategy.dto.PartySub;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.base.AccountId;
import cms.tmx.http.calendar.api.CalendarServiceApi;
import cms.tmx.http.calendar.dto.GetBusinessDateReq;
import cms.tmx.http.calendar.dto.GetBusinessDateResp;
import cms.tmx.http.data.FundInfo;
import cms.tmx.http.data.MaintenanceServiceApi;
import cms.tmx.http.data.Valuation;
import cms.tmx.http.data.dto.UpdateSecurityReq;
import cms.tmx.http.instruction.api.QuotaServiceApi;
import cms.tmx.http.instruction.api.QuotaSettingsServiceApi;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.http.instruction.dto.GetQuotaDetailReq;
import cms.tmx.http.instruction.dto.GetQuotaValueReq;
import cms.tmx.http.instruction.dto.GetThresholdListReq;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.http.instruction.dto.NewInstructionReq;
import cms.tmx.http.instruction.dto.OtcOrderDetail;
import cms.tmx.http.instruction.dto.Quota;
import cms.tmx.http.instruction.dto.QuotaThreshold;
import cms.tmx.http.instruction.dto.QuotaValue;
import cms.tmx.http.security.dto.FundParams;
import cms.tmx.http.security.dto.Security;
import cms.tmx.http.statement.api.OtcQueryProductReq;
import cms.tmx.http.statement.api.OtcSignProductReq;
import cms.tmx.http.statement.api.RouterServiceApi;
import cms.tmx.http.valuation.api.EvaluationServiceApi;
import cms.tmx.http.valuation.dto.GetValuationReq;
import cms.tmx.http.valuation.dto.PutValuationReq;
import cms.tmx.http.workflow.dto.CounterPartyAccount;
import cms.tmx.instructions.http.models.InstructionOtcFundAccSetModel;
import cms.tmx.instructions.http.models.InstructionOtcFundBaseModel;
import cms.tmx.instructions.models.regular.InstructionCcsBaseModel;
import cms.tmx.instructions.utils.CounterPartyConverter;
import cms.tmx.instructions.utils.CounterPartySuggest;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.manage.models.CounterPartyMngService;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.ProductMngServiceImpl;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.views.BankAccntSelectDialog;
import cms.tmx.query.current.views.InstructionOtcFundDialog;
import cms.tmx.query.otc.models.OtcMarketPositionModel;
import cms.tmx.rights.IUiRightService;
import cms.tmx.trade.api.ITradeModel;
import cms.tmx.trade.api.ITradePart;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.core.HttpClientService;
import cms.tmx.web.api.settings.UserPreOrderTips;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import cmx.tmx.data.INewRefMng;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.Response;

/**
 * <ul>
 * <li>场外基金指令发送和确认及回填</li>
 * <li>The type Instruction otc fund base part.</li>
 * </ul>
 *
 */
public class InstructionOtcFundBasePart extends MxPart implements ITradePart {

    /** The Cmb portfolio. */
    @FXML
    protected ComboBox<Portfolio> cmbPortfolio;
    /** The Txt code. */
    @FXML
    protected TextField txtCode;
    /** The Lb name. */
    @FXML
    protected Label lbName;
    /** The Btn order. */
    @FXML
    protected Button btnOrder;

    /** The Confirmed buy amt. */
    @FXML
    protected TextField confirmedBuyAmt;
    /** The Applied buy amt. */
    @FXML
    protected TextField appliedBuyAmt;
    /** The Redeem qty. */
    @FXML
    protected TextField redeemQty;
    /** The Redeem amt. */
    @FXML
    protected TextField redeemAmt;
    /** The Bonus amt. */
    @FXML
    protected TextField bonusAmt;
    /** The Bonus qty. */
    @FXML
    protected TextField bonusQty;
    /** The Trade date. */
    @FXML
    protected DatePicker tradeDate;
    /** The Redeem date. */
    @FXML
    protected DatePicker redeemDate;
    /** The Bonus date. */
    @FXML
    protected DatePicker bonusDate;
    /** The Cmb side. */
    @FXML
    protected ComboBox<MxNode> cmbSide;
    /** The Cmb bonus type. */
    @FXML
    protected ComboBox<MxNode> cmbBonusType;
    /** The Cmb trade platform. */
    @FXML
    protected ComboBox<String> cmbTradePlatform;
    /** The Cmb counter party. */
    @FXML
    protected ComboBox<CounterPartyAccount> cmbCounterParty;
    /** The Lb bank acc. */
    @FXML
    protected Label lbBankAcc;
    /** The Lb oa. */
    @FXML
    protected Label lbOA;
    /** The Lb contract. */
    @FXML
    protected Label lbContract;
    /** The Lb confirmation. */
    @FXML
    protected Label lbConfirmation;
    /** The Hb oa. */
    @FXML
    protected HBox hbOA;
    /** The Hb contract. */
    @FXML
    protected HBox hbContract;
    /** The Hb confirmation. */
    @FXML
    protected HBox hbConfirmation;
    /** The Lb file oa. */
    @FXML
    protected Label lbFileOA;
    /** The Lb file contract. */
    @FXML
    protected Label lbFileContract;
    /** The Lb file confirmation. */
    @FXML
    protected Label lbFileConfirmation;
    /** The Lb file scale attachment. */
    @FXML
    protected Label lbFileScaleAttachment;
    /** The Lb upload oa. */
    @FXML
    protected Label lbUploadOA;
    /** The Lb upload contract. */
    @FXML
    protected Label lbUploadContract;
    /** The Lb upload scale attachment. */
    @FXML
    protected Label lbUploadScaleAttachment;
    /** The Lb upload confirmation. */
    @FXML
    protected Label lbUploadConfirmation;
    /** The H box otc trade part. */
    @FXML
    protected HBox hBoxOtcTradePart;
    /** The V box ins part. */
    @FXML
    protected VBox vBoxInsPart;
    /** The V box confirm part. */
    @FXML
    protected VBox vBoxConfirmPart;
    /** The V box upload part. */
    @FXML
    protected VBox vBoxUploadPart;
    /** The Component box. */
    @FXML
    protected VBox componentBox;
    /** The Hb accnt tree. */
    @FXML
    protected VBox hbAccntTree;
    /** The Hb upload. */
    @FXML
    protected VBox hbUpload;
    /** The Hb monitoring. */
    @FXML
    protected VBox hbMonitoring;
    /** The H box confirmed buy amt. */
    @FXML
    protected HBox hBoxConfirmedBuyAmt;
    /** The H box applied buy amt. */
    @FXML
    protected HBox hBoxAppliedBuyAmt;
    /** The H box trade date. */
    @FXML
    protected HBox hBoxTradeDate;
    /** The H box redeem date. */
    @FXML
    protected HBox hBoxRedeemDate;
    /** The H box redeem qty. */
    @FXML
    protected HBox hBoxRedeemQty;
    /** The H box bonus date. */
    @FXML
    protected HBox hBoxBonusDate;
    /** The H box bonus type. */
    @FXML
    protected HBox hBoxBonusType;
    /** The H box bonus amt. */
    @FXML
    protected HBox hBoxBonusAmt;
    /** The H box bonus qty. */
    @FXML
    protected HBox hBoxBonusQty;
    /** The H box counter party. */
    @FXML
    protected HBox hBoxCounterParty;
    /** The H box order btn. */
    @FXML
    protected HBox hBoxOrderBtn;
    /** The H box redeem amt. */
    @FXML
    protected HBox hBoxRedeemAmt;

    /** The Lb set acc. */
    @FXML
    protected Label lbSetAcc;
    /** The Lb qty. */
    @FXML
    protected Label lbQty;
    /** The Bonus qty mag. */
    @FXML
    protected Label bonusQtyMag;
    /** The Bonus amt mag. */
    @FXML
    protected Label bonusAmtMag;
    /** The Redeem qty mag. */
    @FXML
    protected Label redeemQtyMag;
    /** The Redeem amt mag. */
    @FXML
    protected Label redeemAmtMag;
    /** The Applied buy amt mag. */
    @FXML
    protected Label appliedBuyAmtMag;
    /** The Confirmed buy amt mag. */
    @FXML
    protected Label confirmedBuyAmtMag;
    /** The Lb trial refresh. */
    @FXML
    protected Label lbTrialRefresh;
    /** The Table trial. */
    @FXML
    protected TableView<RiskMonitor> tableTrial;
    /** The Col obj name. */
    @FXML
    protected TableColumn<RiskMonitor, String> colObjName;
    /** The Col obj type. */
    @FXML
    protected TableColumn<RiskMonitor, String> colObjType;
    /** The Col now value. */
    @FXML
    protected TableColumn<RiskMonitor, String> colNowValue;
    /** The Col index name. */
    @FXML
    protected TableColumn<RiskMonitor, String> colIndexName;
    /** The Col dept author. */
    @FXML
    protected TableColumn<RiskMonitor, String> colDeptAuthor;
    /** The Col comp author. */
    @FXML
    protected TableColumn<RiskMonitor, String> colCompAuthor;

    /** The Lbssuer. */
    @FXML protected Label lbssuer;
    /** The Lb scale. */
    @FXML protected Label lbScale;
    /** The Lb open day. */
    @FXML protected Label lbOpenDay;
    /** The Cmb invested. */
    @FXML protected ComboBox<String> cmbInvested;
    /** The Cmb method. */
    @FXML protected ComboBox<MxNode> cmbMethod;
    /** The Txt new unit cost. */
    @FXML protected TextField txtNewUnitCost;
    /** The Txt new scale. */
    @FXML protected TextField txtNewScale;
    /** The Txt parent fund size. */
    @FXML protected TextField txtParentFundSize;
    /** The Lb update found way. */
    @FXML protected Label lbUpdateFoundWay;
    /** The Lb update valuation. */
    @FXML protected Label lbUpdateValuation;
    /** The Lb cancel valuation. */
    @FXML protected Label lbCancelValuation;
    /** The Lb cancel found way. */
    @FXML protected Label lbCancelFoundWay;

    /** The Portfolio col. */
    @FXML
    protected TableColumn<PortfolioAccountDistribution, Portfolio> portfolioCol;
    /** The Account col. */
    @FXML
    protected TableColumn<PortfolioAccountDistribution, CcsFundAccount> accountCol;
    /** The Sec acct col. */
    @FXML
    protected TableColumn<PortfolioAccountDistribution, String> secAcctCol;
    /** The Available col. */
    @FXML
    protected TableColumn<PortfolioAccountDistribution, Number> availableCol;
    /** The Amount col. */
    @FXML
    protected TableColumn<PortfolioAccountDistribution, Number> amountCol;
    /** The Can buy col. */
    @FXML
    protected TableColumn<PortfolioAccountDistribution, Number> canBuyCol;
    /** The Can sell col. */
    @FXML
    protected TableColumn<PortfolioAccountDistribution, Number> canSellCol;
    /** The Portfolio tree table. */
    @FXML
    protected TableView<PortfolioAccountDistribution> portfolioTreeTable;

    /** The V box tip. */
    @FXML
    protected VBox vBoxTip;
    /** The Lb tip one. */
    @FXML
    protected Label lbTipOne;
    /** The Lb tip two. */
    @FXML
    protected Label lbTipTwo;
    /** The Lb tip three. */
    @FXML
    protected Label lbTipThree;
    /** The Lb tip four. */
    @FXML
    protected Label lbTipFour;
    /** The Lb tip five. */
    @FXML
    protected Label lbTipFive;
    /** The Check box agreement. */
    @FXML
    protected CheckBox checkBoxAgreement;
    /** The H box agreement. */
    @FXML
    protected HBox hBoxAgreement;
    /** The Hb scale attachment. */
    @FXML
    protected HBox hbScaleAttachment;
    /** The Hb operate. */
    @FXML
    protected HBox hbOperate;
    /** The Hb one. */
    @FXML
    protected HBox hbOne;

    /** The H box person code. */
    @FXML
    protected HBox hBoxPersonCode;
    /** The Person code. */
    @FXML
    protected TextField personCode;

    /** The Target code hbox. */
    @FXML
    protected HBox targetCodeHbox;
    /** The Target name hbox. */
    @FXML
    protected HBox targetNameHbox;
    /** The Lb target name. */
    @FXML
    protected Label lbTargetName;
    /** The Txt target code. */
    @FXML
    protected TextField txtTargetCode;

    /** The H box interest. */
    @FXML
    protected HBox hBoxInterest;
    /** The Txt interest. */
    @FXML
    protected TextField txtInterest;

    /** The H box provision date. */
    @FXML
    protected HBox hBoxProvistonDate;

    /** The H box provision type. */
    @FXML
    protected HBox hBoxProvistonType;

    /** The H box provision qty. */
    @FXML
    protected HBox hBoxProvistonQty;

    /** The Provision date. */
    @FXML
    protected DatePicker provistonDate;

    /** The Cmb provision type. */
    @FXML
    protected ComboBox<String> cmbProvistonType;

    /** The Provision qty. */
    @FXML
    protected TextField provistonQty;

    /** The Txt confirm provision qty. */
    @FXML
    protected TextField txtConfirmProvistonQty;

    /** The Calendar api. */
    @Inject protected CalendarServiceApi calendarApi;
    /** The Core event. */
    @Inject @Named(MxDict.CORE_EVENT) protected MEvent eCore;
    /** The Ref mng. */
    @Inject protected INewRefMng refMng;
    /** The Es. */
    @Inject protected MEventService es;
    /** The Alert. */
    @Inject protected MxAlert alert;
    /** The Of. */
    @Inject protected MObjFactory of;
    /** The Portfolio model. */
    @Inject protected OtcPortfolioAccountModel portfolioModel;
    /** The Df. */
    @Inject protected DialogFactory df;
    /** The Set tips. */
    @Inject protected UserPreOrderTips setTips;

    /** The Workflow template api. */
    @Inject protected WorkflowTemplateApi workflowTemplateApi;

    /** The Cp service. */
    @Inject protected CounterPartyMngService cpService;
    /** The Otc model. */
    @Inject protected InstructionOtcFundBaseModel otcModel;
    /** The Base api. */
    @Inject
    protected IBaseApi baseApi;
    /** The file chooser. */
    @Inject protected MxFileChooser fileChooser;

    /** The Valuation api. */
    @Inject protected EvaluationServiceApi valuationApi;

    /** The Rights model. */
    @Inject protected IUiRightService rightsModel;

    /** The Acc set model. */
    @Inject protected InstructionOtcFundAccSetModel accSetModel;

    /** The Pos model. */
    @Inject protected OtcMarketPositionModel posModel;

    /** The Router api. */
    @Inject protected RouterServiceApi routerApi;

    /**
     * The constant PART_TYPE_INSTRUCTION.
     */
    protected static final String PART_TYPE_INSTRUCTION = "PART_TYPE_INSTRUCTION";

    /**
     * The constant PART_TYPE_APPROVE.
     */
    protected static final String PART_TYPE_APPROVE = "PART_TYPE_APPROVE";

    /**
     * The constant PART_TYPE_CONFIRM.
     */
    protected static final String PART_TYPE_CONFIRM = "PART_TYPE_CONFIRM";

    /**
     * The constant SUBSCRIBE_BUY.
     */
    protected static final String SUBSCRIBE_BUY = "SUBSCRIBE_BUY";

    /**
     * The constant CREATION_BUY.
     */
    protected static final String CREATION_BUY = "CREATION_BUY";

    /**
     * The constant REDEEM.
     */
    protected static final String REDEEM = "REDEEM";

    /**
     * The constant BONUS_CASH.
     */
    protected static final String BONUS_CASH = "BONUS_CASH";

    /**
     * The constant BONUS_INVEST.
     */
    protected static final String BONUS_INVEST = "BONUS_INVEST";

    /**
     * The constant TRANSFER.
     */
    protected static final String TRANSFER = "TRANSFER";

    /**
     * The constant PROVISTON.
     */
    protected static final String PROVISTON = "PROVISTON";

    /**
     * The constant SELL.
     */
    protected static final String SELL= "直销";

    /**
     * The constant HCJK.
     */
    protected static final String HCJK= "汇成金科";

    /**
     * The constant FOCUS.
     */
    protected static final String FOCUS= "一户通";

    /**
     * The constant INVALID_CODE.
     */
    protected static final String INVALID_CODE= "无效代码";

    /**
     * The constant PANEL_SIDE_MAP.
     */
    protected static final HashMap<String, String> PANEL_SIDE_MAP = new HashMap<String, String>(5) {
        // The anonymous HashMap subclass is itself Serializable, so it declares its own serial
        // version id.
        protected static final long serialVersionUID = 1L;

        {
            // submitOrder looks up the side string sent in the order detail here by panelType; all
            // seven panel types set by reloadComponent have an entry, so the lookup yields a side
            // for any panel the form can show.
            put(CREATION_BUY, Side.SIDE_CREATION.getValue());
            put(REDEEM, Side.SIDE_REDEEM.getValue());
            put(SUBSCRIBE_BUY, Side.SIDE_SUBSCRIBE.getValue());
            put(BONUS_CASH, Side.SIDE_CASH_DIVIDEND.getValue());
            put(BONUS_INVEST, Side.SIDE_DIVIDEND_REINVEST.getValue());
            put(TRANSFER, Side.SIDE_TRANSFER.getValue());
            put(PROVISTON, Side.SIDE_PROVISTON.getValue());
        }
    };

    /** The constant listInvested. */
    protected static final List<String> listInvested
    = Arrays.asList(new String[] {"股票型", "债券型", "货币型", "混合型", "FOF", "其他型" });

    /** The Part type. */
    protected String partType = PART_TYPE_INSTRUCTION;

    /** The Confirm symbol. */
    protected String confirmSymbol = "";

    /** The Panel type. */
    protected String panelType = "";

    /**
     * <ul>
     * <li>The Sec conver.</li>
     * </ul>
     */
    protected SecConverter secCvt;

    /**
     * <ul>
     * <li>The Price settle.</li>
     * </ul>
     */
    protected boolean priceSettle = false;

    /**
     * <ul>
     * <li>The Panel map.</li>
     * <li>指令种类面板选择</li>
     * </ul>
     */
    protected Map<String, List<Node>> panelMap = new HashMap<>();

    /** The Map. */
    protected Map<String, List<CcsOrder>> map;

    /** The Sub fund. */
    protected CcsSubFundAccount subFund;

    /** The Sub fund acc. */
    protected String subFundAcc = "";

    /** The Sub sec acc. */
    protected String subSecAcc = "";

    /** The Gson. */
    protected Gson gson = new Gson();

    /** The Sp code. */
    protected SecSuggest spCode = new SecSuggest(true);

    /** The Cp suggest. */
    protected CounterPartySuggest cpSuggest = CounterPartySuggest.getCounterPartySuggest();

    /**
     * <ul>
     * <li>The Instruction.</li>
     * <li>修改和回填, 必须从外部传入指令</li>
     * </ul>
     */
    protected ObInstruction instruction = null;

    /** The Init finished. */
    protected AtomicBoolean initFinished = new AtomicBoolean(false);

    /**
     * <ul>
     * <li>The Auto completion normal.</li>
     * <li>自动补全</li>
     * </ul>
     */
    protected AutoCompletion<RefItem> autoCompletionNormal;

    /**
     * <ul>
     * <li>The Auto completion normal target.</li>
     * <li>自动补全转换</li>
     * </ul>
     */
    protected AutoCompletion<RefItem> autoCompletionNormalTarget;

    /**
     * <ul>
     * <li>The Side node.</li>
     * <li>MxNode</li>
     * </ul>
     */
    protected MxNode sideNode = MxNodeFactory.createNew("otc_side");

    /**
     * <ul>
     * <li>The Attachment list.</li>
     * <li>oa合同等上传</li>
     * </ul>
     */
    protected ObservableList<WorkflowAttachment> attachmentList = FxUtils.newList();

    /**
     * <ul>
     * <li>The Fund size attachment list.</li>
     * <li>更新基金份额上传</li>
     * </ul>
     */
    protected ObservableList<WorkflowAttachment> fundSizeAttachmentList = FxUtils.newList();

    /**
     * <ul>
     * <li>The Trial list.</li>
     * <li>限额列表</li>
     * </ul>
     */
    protected ObservableList<RiskMonitor> trialList = FxUtils.newList();

    /**
     * <ul>
     * <li>The Mlist.</li>
     * <li>投组树形表</li>
     * </ul>
     */
    protected MxList<PortfolioAccountDistribution> mlist = new MxList<>();

    /** The Ref item. */
    protected RefItem refItem = null;
    /** The Ref item target. */
    protected RefItem refItemTarget = null;
    /** The Valuation. */
    protected Valuation valuation;

    /**
     * The constant FUND_SIZE_TYPE.
     */
    protected final String FUND_SIZE_TYPE = "fundScaleAttachment";

    /**
     * The Price.
     */
    protected double price = 0.0;

    /**
     * The Price target.
     */
    protected double priceTarget = 0.0;

    /**
     * The Gs.
     */
    protected boolean gs = false;

    /**
     * The Jg.
     */
    protected boolean jg = false;

    /**
     * The Can update.
     */
    protected BooleanProperty canUpdate = new SimpleBooleanProperty(false);

    /**
     * <ul>
     * <li>The H set pst.</li>
     * <li>持仓订阅, 点击跳到指令</li>
     * </ul>
     */
    protected MEventHandler hSetPst = event -> {
        // Position clicks are only taken in instruction-entry mode; approve and confirm views keep
        // the instruction they were filled with.
        if (!PART_TYPE_INSTRUCTION.equals(partType)) {
            return;
        }
        txtCode.setText(event.getStr("posCode"));

        // initCounterParty loads the counterparty list on a background task, so it may still be
        // empty when a position click arrives; loading it here lets the match loop below find the
        // position's counterparty.
        if (cmbCounterParty.getItems().size() == 0) {
            getCounterBanks();
        }
        // Every party whose id matches is selected in turn, so if several accounts share the
        // counterparty id the last one in the list ends up selected.
        for (CounterPartyAccount party : cmbCounterParty.getItems()) {
            if (party.getCounterParty().getId().equals(event.getStr("posCounterpartyId"))) {
                cmbCounterParty.getSelectionModel().select(party);
            }
        }

        // The local refItem shadows the field; it is copied into the field before doChange so that
        // changeTable, trial and the price lookups triggered from doChange see the new fund.
        RefItem refItem = refMng.getItem(event.getStr("posSecType"), event.getStr("posSecMarket"), event.getStr("posCode"));
        this.refItem = refItem;
        doChange(refItem, event.getStr("posCode"));
    };

    /**
     * The Listener.
     */
    protected InvalidationListener listener = ob -> {
        // Runs whenever the reference manager reports a change, rebuilding the whole code
        // suggestion set from the current FUND items; close() removes this listener again.
        Collection<RefItem> list = getRefItems();
        spCode.setAllSuggestions(list);
    };

    /** The Book four. */
    protected String BOOK_FOUR="http://www.broker.example/pagecontroller/page?id=43220&blank=1";
    /** The Book five. */
    protected String BOOK_FIVE="https://www.broker.example/public/contract/risk_notice.html";

    /**
     * Configuration service used to choose document URLs by client environment and to read the
     * sample and base document addresses.
     */
    @Inject
    protected MConfService cs;

    /** The Buy symbol. */
    protected String buySymbol = "买入";
    /** The Sell symbol. */
    protected String sellSymbol = "卖出";


    /**
     * The Sign map.
     */
    protected Map<String, Boolean> signMap = new HashMap<>();

    /**
     * HTTP client used by download() to fetch stored workflow attachments.
     */
    @Inject protected HttpClientService https;

    /**
     * The constant DELETE.
     */
    protected static final String DELETE = "  删除";
    /**
     * The constant ADD.
     */
    protected static final String ADD = "+附件";

    /**
     * The Quota api.
     */
    @Inject protected QuotaServiceApi quotaApi;

    /**
     * The Quota set api.
     */
    @Inject protected QuotaSettingsServiceApi quotaSetApi;

    /**
     * The Map trial.
     */
    protected Map<String, CcsSubFundAccount> mapTrial = new HashMap<>();
    /**
     * <ul>
     * <li>The Account mng.</li>
     * <li>取产品ID</li>
     * </ul>
     *
     */
    @Inject protected AccountMngServiceImpl accountMng;

    /**
     * <ul>
     * <li>The Fund acc mng.</li>
     * <li>取基金账户信息</li>
     * </ul>
     *
     */
    @Inject protected FundAccountMngServiceImpl fundAccMng;

    /**
     * <ul>
     * <li>The Grp aai.</li>
     * <li>取到资产组信息和投组信息</li>
     * </ul>
     *
     */
    @Inject protected IAssetGrpApi grpAai;

    /**
     * <ul>
     * <li>The Grp service.</li>
     * <li>资产组取缓存</li>
     * </ul>
     *
     */
    @Inject protected AssetGrpMngServiceImpl grpService;

    /**
     * <ul>
     * <li>The Port acc model.</li>
     * <li>投组取缓存</li>
     * </ul>
     *
     */
    @Inject protected PortfolioAccountModel portAccModel;

    /**
     * <ul>
     * <li>The Pmng.</li>
     * <li>产品取缓存</li>
     * </ul>
     *
     */
    @Inject protected ProductMngServiceImpl pmng;

    /**
     * <ul>
     * <li>The Maintenance api.</li>
     * <li>标的静态行情修改</li>
     * </ul>
     *
     */
    @Inject protected MaintenanceServiceApi maintenanceApi;

    /**
     * Instantiates a new Instruction otc fund base part.
     */
    @Inject
    public InstructionOtcFundBasePart() {
    }

    /**
     * Nothing needs to happen when the part is shown; all state is set up in initialize and by
     * events.
     */
    public void onShowEvent(MEvent event) {
    }

    @PreDestroy
    protected void close() {
        // Detaches the reference-change listener and the position-click handler so a closed part
        // no longer reacts to them; the other subscriptions made in subscribe() are not removed
        // here.
        refMng.changedProperty().removeListener(listener);
        es.unSubscribe(MxDict.OTC_PANEL_SET_CODE, hSetPst);
    }

    @FXML
    public void initialize() {
        // Portfolio/account setup and counterparty loading run on the background executor, in
        // parallel with the FX-thread setup below; code that needs the counterparty list (hSetPst,
        // fillInstruction) reloads it when it is still empty.
        exe.execute(() -> {
            initAcc();
        });

        exe.execute(() -> {
            initCounterParty();
        });

        // initType must run first because initValue and initByRights branch on gs and jg. initLis
        // must precede initControls: initControls selects the first side, and that selection must
        // reach the side listener so reloadComponent builds the first panel from the panelMap
        // filled by initValue.
        initType();
        initValue();
        initLis();
        initControls();
        subscribe();
        createTable();
        initByRights();
    }

    private void initType() {
        // gs enables the quota trial (trial runs only when gs is granted and jg is not); jg
        // enables the portfolio/account table and changeTable, and also adds the person-code row
        // to the buy panels.
        gs = rightsModel.registerCheck("cms.tmx.instructions.part.otc.gs");

        jg = rightsModel.registerCheck("cms.tmx.instructions.part.otc.jg");
    }
    /**
     * Init by rights.
     */
    protected void initByRights() {
        // The jg-only and jg-plus-gs cases behave the same: jg keeps the account tree and drops
        // the upload and monitoring boxes; gs alone keeps upload and monitoring and drops the
        // tree; neither right hides the whole area.
        if (jg && gs) {
            vBoxUploadPart.getChildren().remove(hbUpload);
            vBoxUploadPart.getChildren().remove(hbMonitoring);
        } else if (jg && !gs) {
            vBoxUploadPart.getChildren().remove(hbUpload);
            vBoxUploadPart.getChildren().remove(hbMonitoring);
        } else if (!jg && gs) {
            vBoxUploadPart.getChildren().remove(hbAccntTree);
        } else if (!jg && !gs) {
            vBoxUploadPart.setVisible(false);
        }

        if (jg) {
            // The account table is only built when jg is granted, and any portfolio model change
            // then recomputes its single row.
            createAcctTree();
            portfolioModel.changedProperty().addListener((ChangeListener<Boolean>) (ob, oldV, newV) -> changeTable());
        }
    }

    /**
     * Subscribe.
     */
    protected void subscribe() {
        //订阅持仓点击事件
        es.subscribe(MxDict.OTC_PANEL_SET_CODE, hSetPst);

        //订阅场外ref更新事件
        es.subscribe(MxTopic.OTC_REF_NEW, event -> {
            // A new OTC reference is added to the code suggestions, then doChange re-applies the
            // current refItem (or null) so labels, price and tables reflect the refreshed
            // reference data.
            if (event.getObj() instanceof RefItem) {
                spCode.addPossibleSuggestions(RefItem.class.cast(event.getObj()));
            }
            doChange(refItem, (refItem == null ? "" : refItem.getCode()));
        });

        //订阅场外ref删除事件
        es.subscribe(MxTopic.OTC_REF_DELETE, event -> {
            if (event.getObj() instanceof RefItem) {
                RefItem delRef = RefItem.class.cast(event.getObj());
                // If the deleted reference is the fund now selected, its user data is cleared and
                // onSecurityChange runs with empty text on the FX thread, which sets refItem to
                // null and resets the dependent displays.
                if (refItem != null && delRef.getCode().equals(refItem.getCode())) {
                    Platform.runLater(() -> {
                        txtCode.setUserData(null);
                        onSecurityChange(txtCode, "");
                    });

                }
                // Same reset for the transfer target fund when it is the one deleted.
                if (refItemTarget != null && delRef.getCode().equals(refItemTarget.getCode())) {
                    Platform.runLater(() -> {
                        txtTargetCode.setUserData(null);
                        onSecurityChangeTarget(txtTargetCode, "");
                    });
                }
                // The deleted reference is also dropped from suggestions so it can no longer be
                // picked.
                spCode.removePossibleSuggestions(delRef);
            }
        });

        // Newly created counterparties become available to the counterparty autocompletion without
        // reloading the list.
        es.subscribe(MxTopic.COUNTERPARTY_CREATE, event -> {
            if (event.getObj() instanceof CounterPartyAccount) {
                cpSuggest.addPossibleSuggestions(CounterPartyAccount.class.cast(event.getObj()));
            }
        });

        es.subscribe(MxTopic.COUNTERPARTY_DELETE, event -> {
            if (event.getObj() instanceof CounterPartyAccount) {
                CounterPartyAccount cp = CounterPartyAccount.class.cast(event.getObj());
                // The comparison is by object identity, so the selection is cleared only when the
                // event carries the very instance now selected.
                if (cmbCounterParty.getValue() == cp) {
                    cmbCounterParty.getSelectionModel().clearSelection();
                }
                cpSuggest.removePossibleSuggestions(cp);
            }
        });

        // 更新可买可卖
        posModel.changedProperty().addListener((ChangeListener<Boolean>) (ob, oldV, newV) -> changeTable());
    }

    /**
     * 生成可买可卖
     */
    protected synchronized void changeTable() {
        // The can-buy/can-sell table exists only with the jg right. The method is synchronized
        // because it is called from many listeners and event handlers; the actual row update is
        // posted to the FX thread at the end.
        if (!jg) {
            return;
        }

        Portfolio portfolio = (cmbPortfolio.getSelectionModel().getSelectedItem());

        // Without a portfolio, a fund and a side there is nothing to compute, so the table is
        // emptied.
        if (portfolio == null || (refItem == null || cmbSide.getValue() == null)) {
            mlist.clear();
            return;
        }
        // The portfolio is re-read from the OTC portfolio model so the available amount is the
        // model's current value rather than the combo item's copy.
        Portfolio realPortfolio = portfolioModel.getPortfolio(portfolio.getId(), "OTC");

        PortfolioAccountDistribution p = new PortfolioAccountDistribution();
        p.setPortfolio(realPortfolio);
        p.setAcc(subFund);
        // The investor securities id comes from the selected sub securities account in the XOTC
        // market; it is blank when that account is not found.
        p.setInvestorSecId(portfolioModel.getSubSecAccountByIdAndMarket(subSecAcc, "XOTC") == null
                ? ""
                : portfolioModel.getSubSecAccountByIdAndMarket(subSecAcc, "XOTC").getInverstorSecId());

        double available = realPortfolio.getAvailable();
        // The unit cost comes from the valuation editor field, so an edited but unsaved unit cost
        // is already used here; a zero cost yields zero quantities instead of a division.
        double newUnitCost = StringUtils.parseDouble(txtNewUnitCost.getText());

        switch (cmbSide.getValue().getRaw()) {
            // Creation ("0"): can-buy is available divided by unit cost, truncated by
            // BigDecimal.longValue; for example 10000 available at 1.2345 gives 8100.44, shown as
            // 8100. The count is the applied amount divided by unit cost, e.g. 5000 at 1.25 gives
            // 4000.
            case "0":
                if (newUnitCost != 0) {
                    p.setCanBuy(new BigDecimal(available / newUnitCost).longValue());
                } else {
                    p.setCanBuy(0);
                }
                //申购单位 = 申购价格 / 基金最新单位净值
                if (newUnitCost != 0) {
                    double creationPrice = StringUtils.parseDouble(appliedBuyAmt.getText());
                    p.setCountDouble(creationPrice / newUnitCost);
                } else {
                    p.setCountDouble(0.00);
                }
                break;
            // Subscription ("1") sets no can-buy, only the count: confirmed amount divided by unit
            // cost, e.g. 1000 at 1.0 gives 1000.
            case "1":
                //认购不填入可买可卖
                //认购份额 = 认购金额 / 基金最新单位净值
                if (newUnitCost != 0) {
                    double subscribePrice = StringUtils.parseDouble(confirmedBuyAmt.getText());
                    p.setCountDouble(subscribePrice / newUnitCost);
                } else {
                    p.setCountDouble(0.00);
                }
                break;
            // Transfer ("4") and redemption ("2") take can-sell from the position balance keyed as
            // "portfolioId,code", e.g. "1001,000001", with 0 when no position exists; the count is
            // the entered quantity.
            case "4":
            case "2":
                if (refItem != null) {
                    String key = new StringBuilder(String.valueOf(realPortfolio.getId())).append(",")
                            .append(refItem.getCode()).toString();
                    Double balance = posModel.getBalance(key);
                    p.setCanSellDouble(balance == null ? 0.0 : balance.doubleValue());
                }
                p.setCountDouble(StringUtils.parseDouble(redeemQty.getText()));
                break;
            // Dividend ("3") and provision ("5") sides only fill portfolio, account and securities
            // id.
            default:
                break;
        }

        // The table keeps a single row: an existing row is updated in place, otherwise the new row
        // is added.
        Platform.runLater(() -> {
            if (mlist.getList().size() == 1) {
                mlist.getList().get(0).updateThis(p);
            } else {
                mlist.add(p);
            }
            portfolioTreeTable.refresh();
        });

    }

    @Override
    protected void afterTableRestore() {
        // After the saved column layout is restored, can-buy is shown and can-sell hidden,
        // matching the default creation side.
        canBuyCol.setVisible(true);
        canSellCol.setVisible(false);
    }

    /**
     * Create acct tree.
     */
    protected void createAcctTree() {
        // Each column binds directly to a property of the row, so updateThis in changeTable
        // refreshes cells without rebuilding rows.
        portfolioCol.setCellValueFactory(data -> data.getValue().portfolioProperty());

        accountCol.setCellValueFactory(data -> data.getValue().accProperty());

        secAcctCol.setCellValueFactory(data -> data.getValue().investorSecIdProperty());

        // Available binds to the portfolio's own property, so it follows updates made to that
        // portfolio object.
        availableCol.setCellValueFactory(data -> data.getValue().getPortfolio().availableProperty());

        amountCol.setCellValueFactory(data -> data.getValue().countDoubleProperty());

        canBuyCol.setCellValueFactory(data -> data.getValue().canBuyProperty());

        canSellCol.setCellValueFactory(data -> data.getValue().canSellDoubleProperty());

        // Available uses a double cell and can-buy an integer-style number cell, matching the
        // truncated share count computed in changeTable.
        availableCol.setCellFactory(data -> new DoubleTableCell());
        // can buy table cell
        canBuyCol.setCellFactory(data ->  new NumberTableCell());

        // can sell table cell
        canSellCol.setCellFactory(data -> new EditTableCell(2));
        // The edit cells are used only for display; editing is switched off for can-sell and
        // amount.
        canSellCol.setEditable(false);

        amountCol.setCellFactory(data -> new EditTableCell(2));
        amountCol.setEditable(false);

        portfolioTreeTable.setItems(mlist.getList());

        portfolioTreeTable.setPlaceholder(new Label());
        availableCol.setEditable(false);

        // 创建右键菜单
        ContextMenu menu = new ContextMenu();
        // A context-menu "refresh" item lets the user recompute the row on demand.
        MenuItem itemRefresh = new MenuItem("刷新");
        menu.getItems().add(itemRefresh);
        portfolioTreeTable.setContextMenu(menu);
        itemRefresh.setOnAction(event -> changeTable());


        TableUtils.orgnizeClmWidth(portfolioTreeTable);
    }

    /**
     * Show or hide h box.
     *
     * @param show the show
     */
    protected void showOrHideHBox(boolean show) {
        // These rows hold the scale attachment and its operations; they are hidden for the FOCUS
        // platform and shown for the others.
        hbScaleAttachment.setVisible(show);
        hbOperate.setVisible(show);
        hbOne.setVisible(show);
    }

    /**
     * 交易对手方
     */
    protected void initCounterParty() {
        // The tooltip is created before any listener can fire, because the value listener below
        // writes the bank account number into it.
        lbBankAcc.setTooltip(new Tooltip());

        // getCounterBanks in this class always returns true, so setup continues; an override
        // returning false stops it here.
        if (!getCounterBanks()) {
            return;
        }

        ArrayList<CounterPartyAccount> counterparties = new ArrayList<>(cmbCounterParty.getItems());

        // The converter maps displayed text back to the account, so accounts are keyed by
        // toString; entries without a counterparty are skipped and a later account with the same
        // text replaces an earlier one.
        HashMap<String, CounterPartyAccount> cpMap = new HashMap<>();

        for (CounterPartyAccount apAcc : counterparties) {
            if (apAcc.getCounterParty() != null) {
                cpMap.put(apAcc.toString(), apAcc);
            }
        }

        // This method runs on the background executor, so making the combo editable is posted to
        // the FX thread.
        Platform.runLater(() -> {
            cmbCounterParty.setEditable(true);
        });


        CounterPartyConverter<CounterPartyAccount> conver = new CounterPartyConverter<>(cpMap);

        cmbCounterParty.setConverter(conver);
        cpSuggest.addPossibleSuggestions(counterparties);

        // When autocompletion picks an entry it stores the account in the combo's user data, which
        // is then applied as the combo value.
        Search.bindAutoCompletion(cmbCounterParty.getEditor(), cpSuggest, conver).changedProperty()
                .addListener((ChangeListener<String>) (ob, oldV, newV) -> {
                    if (cmbCounterParty.getUserData() != null) {
                        cmbCounterParty.setValue((CounterPartyAccount)cmbCounterParty.getUserData());
                    }
                });

        //银行卡号
        cmbCounterParty.valueProperty().addListener((ChangeListener<CounterPartyAccount>) (ob, oldV, newV) -> {
            // A counterparty with at least one bank account shows the bank label, puts the first
            // account number in its tooltip and records it as the selected account; otherwise the
            // label is hidden.
            if (newV != null && !newV.getAccountNo().isEmpty()) {
                lbBankAcc.setVisible(true);
                lbBankAcc.getTooltip().setText(newV.getAccountNo().get(0));
                newV.setSelectedAccNO(newV.getAccountNo().get(0));
            } else {
                lbBankAcc.setVisible(false);
            }
        });

        // Clicking the bank label opens the account picker for the current counterparty; on OK the
        // tooltip is refreshed from the account's selected number, so the chosen number is the one
        // submitOrder sends.
        lbBankAcc.setOnMouseClicked(event -> {
            if (cmbCounterParty.getValue() == null) {
                return;
            }
            BankAccntSelectDialog obj = of.create(BankAccntSelectDialog.class);
            obj.setPartyAccount(cmbCounterParty.getValue());
            MxDialog dialog = df.create(obj, "银行卡号选择");

            ButtonType bt = dialog.launch();
            if (bt.equals(ButtonType.OK)) {
                lbBankAcc.getTooltip().setText(cmbCounterParty.getValue().getSelectedAccNO());
            }
        });

        // When an instruction was passed in, its counterparty is preselected and, if it carries
        // sub ids, the first one becomes the selected bank account.
        if (instruction != null) {
            for (CounterPartyAccount party : cmbCounterParty.getItems()) {
                if (party.getCounterParty().getId().equals(instruction.getOtcOrderDetail().getParty().getPartyId())) {
                    // 如果非空, 默认选第一个
                    if (instruction.getOtcOrderDetail().getParty().getPartySub().size() > 0) {
                        party.setSelectedAccNO(
                                instruction.getOtcOrderDetail().getParty().getPartySub().get(0).getPartySubId());
                    }
                    cmbCounterParty.getSelectionModel().select(party);
                }
            }
        }
    }

    protected boolean getCounterBanks() {
        // Replaces the combo items with the counterparty banks from the service each time it is
        // called.
        cmbCounterParty.getItems().setAll(cpService.getCounterBanks());
        return true;
    }



    /**
     * 初始化投组和账户
     *
     */
    protected void initAcc() {
        // A copy is filtered so the model's own list is untouched; portfolios without any
        // fund/securities account mapping are dropped because no order could be placed for them.
        List<Portfolio> portfolioList =
                new ArrayList<>(portfolioModel.getPortfolios());
        //过滤掉没有账户的投组
        portfolioList.removeIf(portfolio -> portfolioModel.getMap(portfolio) == null
                || portfolioModel.getMap(portfolio).isEmpty());

        Tooltip tooltip = new Tooltip();
        cmbPortfolio.setTooltip(tooltip);

        cmbPortfolio.getItems().setAll(portfolioList);
        cmbPortfolio.valueProperty().addListener((ChangeListener<Portfolio>) (ob, oldV, newV) -> {
            // Clearing the portfolio clears all account state and the platform list, so check()
            // will reject an order until a portfolio is chosen again.
            if (newV == null) {
                subFundAcc = "";
                subSecAcc = "";
                subFund = null;
                tooltip.setText("");

                cmbTradePlatform.getItems().clear();
                return;
            }
            tooltip.setText(newV.getName());

            // Acc
            Map<CcsFundAccount, List<SecAccount>> accSecMap = portfolioModel.getMap(newV);

            // Entries with no securities accounts are skipped. A CcsSubFundAccount key sets
            // subFund, and the first securities account of the entry, if it is a sub account,
            // supplies subFundAcc and subSecAcc; the scan stops at the first entry that yields
            // both ids.
            for (Map.Entry<CcsFundAccount, List<SecAccount>> entry : accSecMap.entrySet()) {
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    continue;
                }
                if (entry.getKey() instanceof CcsSubFundAccount) {
                    subFund = CcsSubFundAccount.class.cast(entry.getKey());
                }
                if (entry.getValue().get(0) instanceof CcsSubSecAccount) {
                    CcsSubSecAccount subSec = CcsSubSecAccount.class
                            .cast(entry.getValue().get(0));
                    subFundAcc = subSec.getSubAccntId();
                    subSecAcc = subSec.getSubSecAccntId();
                }
                if(!StringUtils.isEmpty(subFundAcc) && !StringUtils.isEmpty(subSecAcc)) {
                    break;
                }
            }

            // The account-set model gets the full map and the chosen ids and builds its tree; the
            // platform listener and setSecAcc later read their choice back from it.
            accSetModel.setAccSecMap(accSecMap);
            accSetModel.setSubFundAcc(subFundAcc);
            accSetModel.setSubSecAcc(subSecAcc);
            accSetModel.fillTree();

            // Platforms come from the fund accounts' counter ids: 99999-04-01 adds SELL,
            // 55555-04-01 adds HCJK, 99999-01-01 adds FOCUS; the contains checks keep each
            // platform once even with several matching accounts.
            cmbTradePlatform.getItems().clear();
            // 初始化列表 第一个则默认选中
            //按账户
            for (CcsFundAccount fundAccount : accSecMap.keySet()) {
                if ("99999-04-01".equals(fundAccount.getCounterId())
                        && !cmbTradePlatform.getItems().contains(SELL)) {
                    cmbTradePlatform.getItems().add(SELL);
                }

                if ("55555-04-01".equals(fundAccount.getCounterId())
                        && !cmbTradePlatform.getItems().contains(HCJK)) {
                    cmbTradePlatform.getItems().add(HCJK);
                }

                if ("99999-01-01".equals(fundAccount.getCounterId())
                        && !cmbTradePlatform.getItems().contains(FOCUS)) {
                    //只有含场外证券账户时才加入一户通
                    List<SecAccount> list = accSecMap.get(fundAccount);
                    // For FOCUS an account without securities accounts is skipped, and the
                    // platform is only offered when one of its securities accounts is in the XOTC
                    // market.
                    if (list == null || list.isEmpty()) {
                        continue;
                    }
                    if (list.stream().anyMatch(item -> "XOTC".equals(item.getExchange().getRaw()))) {
                        cmbTradePlatform.getItems().add(FOCUS);
                    }
                }
            }

            // Selecting the first platform fires the platform listener, which lays out the form
            // for that platform and picks the matching fund account.
            if (!cmbTradePlatform.getItems().isEmpty()) {
                cmbTradePlatform.getSelectionModel().select(0);
            }
            // 限额
            trial();
            //available 和amount
            changeTable();
        });

        //交易平台  直销 汇成 一户通
        cmbTradePlatform.valueProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> {
            // A cleared platform list fires this listener with null, which is ignored.
            if (newV == null || newV.isEmpty()) {
                return;
            }

            // reloadByTradeCouter has accSetModel select the fund account for the platform's
            // counter id, so the account fields must be read back only after it returns.
            reloadByTradeCouter(newV);

            subFund = accSetModel.getSubFund();
            subFundAcc = accSetModel.getSubFundAcc();
            subSecAcc = accSetModel.getSubSecAcc();
            //available 和amount
            changeTable();
        });
    }

    /**
     * Hide.
     */
    protected void hide() {
        // Hides the agreement tips and unticks the agreement, so returning to FOCUS requires
        // ticking it again; both boxes are also taken out of the form.
        vBoxTip.setVisible(false);
        hBoxAgreement.setVisible(false);
        checkBoxAgreement.setSelected(false);

        if (componentBox.getChildren().contains(vBoxTip)) {
            componentBox.getChildren().remove(vBoxTip);
        }
        if (componentBox.getChildren().contains(hBoxAgreement)) {
            componentBox.getChildren().remove(hBoxAgreement);
        }
    }

    /**
     * <ul>
     * <li>Add or remove the bonus side.</li>
     * </ul>
     *
     * @param add the add
     */
    protected void addOrRemoveSide(boolean add) {
        // Side "3" is the dividend option; sideNode backs the side combo's items, so adding or
        // removing it changes the choices offered.
        if (sideNode == null) {
            return;
        }
        if (add) {
            sideNode.addNode("3");
        } else {
            // If dividend was the current raw value it falls back to "0" after removal, e.g. raw
            // "3" becomes "0" while raw "2" stays "2".
            String oldNodeRaw = sideNode.getRaw();
            sideNode.removeNode("3");
            sideNode.setRaw(oldNodeRaw.equals("3") ? "0" : oldNodeRaw);
        }

        setSideNode(sideNode);
    }


    /**
     * Add or remove trans fer.
     *
     * @param add the add
     */
    protected void addOrRemoveTransFer(boolean add) {
        if (sideNode == null) {
            return;
        }
        if (add) {
            sideNode.addNode("4");
        } else {
            // Removing the transfer side ("4") follows the same fallback and also drops the
            // transfer target fund, which only a transfer uses.
            String oldNodeRaw = sideNode.getRaw();
            sideNode.removeNode("4");
            sideNode.setRaw(oldNodeRaw.equals("4") ? "0" : oldNodeRaw);
            refItemTarget = null;
        }

        setSideNode(sideNode);
    }

    /**
     * Add or remove proviston.
     *
     * @param add the add
     */
    protected void addOrRemoveProviston(boolean add) {
        if (sideNode == null) {
            return;
        }
        if (add) {
            sideNode.addNode("5");
        } else {
            // Removing provision ("5") uses the same fallback; the target fund is cleared only
            // outside instruction-entry mode.
            String oldNodeRaw = sideNode.getRaw();
            sideNode.removeNode("5");
            sideNode.setRaw(oldNodeRaw.equals("5") ? "0" : oldNodeRaw);
            if (!PART_TYPE_INSTRUCTION.equals(partType)) {
                refItemTarget = null;
            }
        }

        setSideNode(sideNode);
    }

    /**
     * <ul>
     * <li>Inits the lis.</li>
     * <li>指令种类变化后改动其他区域</li>
     * </ul>
     */
    protected void initLis() {
        // Keeps the code suggestions in step with the reference manager.
        refMng.changedProperty().addListener(listener);

        cmbSide.valueProperty().addListener((ChangeListener<MxNode>) (ob, oldV, newV) -> {
            // Leaving transfer: the target code is cleared and the primary fund is re-applied,
            // then quotas, fund info and valuation are reloaded for it because those displays
            // followed the target while transferring.
            if (oldV != null && "4".equals(oldV.getRaw())) {
                txtTargetCode.setText("");

                doChange(refItem, txtCode.getText());
                onSecurityChange(txtCode, txtCode.getText());
                trial();
                setRefItemInfo();
                queryValuationInfo(true);
            } else if (newV != null && "4".equals(newV.getRaw())) {
                // Entering transfer: target fields, fund info and valuation are cleared and the
                // quota list emptied, since in transfer mode all of them follow the target fund,
                // which has not been chosen yet.
                txtTargetCode.setText("");
                lbTargetName.setText("");

                showRefItemInfo(false);
                showValuationInfo(false);

                priceTarget = 0;
                trialList.clear();
            }
            // In every case the panel rows, button text and table columns are rebuilt for the new
            // side.
            reloadComponent();
        });

        // Switching dividend type swaps the cash and reinvest panels, which need different input
        // rows.
        cmbBonusType.valueProperty().addListener(ob -> reloadComponent());
    }

    /**
     * <ul>
     * <li>Inits the panel map.</li>
     * </ul>
     */
    protected void initValue() {
        List<Node> confirmedBuyHBoxs = new LinkedList<>();
        List<Node> creationBuyhboxs = new LinkedList<>();

        // With the jg right the two buy panels also show the person-code row. In every list the
        // order button row is last, which the platform code relies on when it inserts rows at
        // size()-1.
        if (jg) {
            confirmedBuyHBoxs = Arrays.asList(hBoxConfirmedBuyAmt, hBoxPersonCode,
                    hBoxTradeDate, hBoxRedeemDate, hBoxCounterParty,
                    hBoxOrderBtn);

            creationBuyhboxs = Arrays.asList(hBoxAppliedBuyAmt, hBoxPersonCode,
                    hBoxTradeDate, hBoxRedeemDate, hBoxCounterParty,
                    hBoxOrderBtn);
        }  else {
            confirmedBuyHBoxs = Arrays.asList(hBoxConfirmedBuyAmt,
                    hBoxTradeDate, hBoxRedeemDate, hBoxCounterParty,
                    hBoxOrderBtn);

            creationBuyhboxs = Arrays.asList(hBoxAppliedBuyAmt,
                    hBoxTradeDate, hBoxRedeemDate, hBoxCounterParty,
                    hBoxOrderBtn);

        }

        List<Node> redeemHBoxs = Arrays.asList(hBoxRedeemQty, hBoxRedeemAmt,
                hBoxTradeDate, hBoxCounterParty,
                hBoxOrderBtn);
        List<Node> transferHBoxs = Arrays.asList(hBoxRedeemQty, hBoxRedeemAmt,
                hBoxTradeDate, hBoxCounterParty,
                hBoxOrderBtn);
        List<Node> bonusCashHBoxs = Arrays.asList(hBoxBonusDate, hBoxBonusType,
                hBoxBonusAmt, hBoxCounterParty,
                hBoxOrderBtn);
        List<Node> bonusInvestHBoxs = Arrays.asList(hBoxBonusDate, hBoxBonusType,
                hBoxBonusQty, hBoxCounterParty,
                hBoxOrderBtn);
        // Provision has no counterparty row; check() also waives the counterparty for it.
        List<Node> provistonHBoxs = Arrays.asList(hBoxProvistonDate, hBoxProvistonType,
                hBoxProvistonQty, hBoxOrderBtn);


        panelMap.put(SUBSCRIBE_BUY, confirmedBuyHBoxs);
        panelMap.put(CREATION_BUY, creationBuyhboxs);
        panelMap.put(REDEEM, redeemHBoxs);
        panelMap.put(BONUS_CASH, bonusCashHBoxs);
        panelMap.put(BONUS_INVEST, bonusInvestHBoxs);
        panelMap.put(TRANSFER, transferHBoxs);
        panelMap.put(PROVISTON, provistonHBoxs);

        // Creation is the starting panel, matching the columns set in afterTableRestore.
        panelType = CREATION_BUY;
        componentBox.getChildren().setAll(creationBuyhboxs);
    }

    /**
     * Gets ref items.
     *
     * @return the ref items
     */
    protected Collection<RefItem> getRefItems() {
        // Only FUND references are offered as codes.
        return refMng.getItems("FUND");
    }

    /**
     * <ul>
     * <li>Inits the controls.</li>
     * </ul>
     */
    protected void initControls() {

        // Binding tooltips to the label text lets a long fund name be read in full.
        lbName.setTooltip(new Tooltip());
        lbName.getTooltip().textProperty().bind(lbName.textProperty());

        lbTargetName.setTooltip(new Tooltip());
        lbTargetName.getTooltip().textProperty().bind(lbTargetName.textProperty());

        // 默认隐藏
        lbConfirmation.setVisible(false);
        hbConfirmation.setVisible(false);

        CssUtils.addStyleClass(btnOrder, "btnRed");
        lbBankAcc.setVisible(false);
        // Both code fields share one suggestion set and converter, so the target can be any fund
        // the primary field can offer.
        secCvt = of.create(SecConverter.class);
        spCode.setAllSuggestions(getRefItems());

        //自动补全
        autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode, secCvt);
        autoCompletionNormalTarget = Search.bindAutoCompletion(txtTargetCode, spCode, secCvt);
        // A picked suggestion is handled on the FX thread: onSecurityChange sets refItem first,
        // because trial, fund info and valuation all read it.
        autoCompletionNormal.changedProperty().addListener((ChangeListener<String>)
                (ob, oldV, newV) -> Platform.runLater(() -> {
                    onSecurityChange(txtCode, newV);
                    trial();
                    setRefItemInfo();
                    queryValuationInfo(true);
                    layout();
                })
        );

        //标的物
        autoCompletionNormalTarget.changedProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> {
            Platform.runLater(() -> {
                onSecurityChangeTarget(txtTargetCode, newV);
                trial();
                setRefItemInfo();
                queryValuationInfo(true);
                layout();
            });
        });

        // Codes are limited to letters and digits, at most 20 characters.
        txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 20)));
        txtCode.focusedProperty().addListener((ChangeListener<Boolean>)
                (ob, oldV, newV) -> loseFocus(newV));

        txtTargetCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 20)));
        txtTargetCode.focusedProperty().addListener((ChangeListener<Boolean>)
                (ob, oldV, newV) -> loseFocusTarget(newV));

        // 推荐人代码, 仅一户通可填
        personCode.setTextFormatter(new TextFormatter<>(new SecFilter("[0-9]*", 6)));
        // The person code is editable only on the FOCUS platform; whenever the binding computes to
        // disabled it also clears the field, so a code entered for FOCUS is discarded on switching
        // platform.
        personCode.disableProperty().bind(Bindings.createBooleanBinding(() ->
        {
            if (cmbTradePlatform.getSelectionModel().getSelectedItem() == null ||
                    cmbTradePlatform.getSelectionModel().getSelectedItem().isEmpty()) {
                personCode.clear();
                return true;
            } else {
                if (!FOCUS.equals(cmbTradePlatform.getSelectionModel().getSelectedItem())) {
                    personCode.clear();
                    return true;
                }
                return false;
            }
        }, cmbTradePlatform.getSelectionModel().selectedItemProperty()));

        // 操作类型权限控制
        checkRights(sideNode);

        //cmb绑定,并且默认选择有权限的第一个选项
        //side
        cmbSide.setItems(sideNode.getNodes());
        // Selects the first side still allowed after checkRights; this fires the side listener and
        // builds the first panel.
        cmbSide.getSelectionModel().select(0);
        //bonus
        MxNode node = MxNodeFactory.createNew("bonus_type");

        // The bonus type combo defaults to its first option; reloadComponent treats raw "0" as
        // cash and anything else as reinvest.
        cmbBonusType.setItems(node.getNodes());

        cmbBonusType.getSelectionModel().select(0);

        // The platform list starts empty and is filled by the portfolio listener.
        cmbTradePlatform.setItems(FxUtils.newList());

        // Quantity fields and amount fields use separate numeric filters and converters; the
        // amounts are shown with two decimals.
        redeemQty.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(),
                null, new DoubleFilter(true, 11, 2)));
        // Redeem quantity drives the read-only redeem amount, computed from the current price.
        redeemQty.textProperty().addListener(ob -> calRedeemAmount());
        bonusQty.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(),
                null, new DoubleFilter(true, 11, 2)));
        confirmedBuyAmt.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(2),
                null, new DoubleFilter(true, 12, 2)));
        appliedBuyAmt.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(2),
                null, new DoubleFilter(true, 12, 2)));
        bonusAmt.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(2),
                null, new DoubleFilter(true, 12, 2)));
        redeemAmt.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(2),
                null, new DoubleFilter(true, 12, 2)));

        provistonQty.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(),
                null, new DoubleFilter(true, 11, 2)));

        // Every amount or quantity edit recomputes the account table row because the counts depend
        // on them.
        confirmedBuyAmt.textProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> changeTable());

        bonusAmt.textProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> changeTable());

        appliedBuyAmt.textProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> changeTable());

        redeemAmt.textProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> changeTable());

        bonusQty.textProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> changeTable());

        redeemQty.textProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> changeTable());

        cmbBonusType.getSelectionModel().selectedItemProperty().addListener((ChangeListener<MxNode>)
                (ob, oldV, newV) -> changeTable());


        // Provision offers a single type, preselected.
        ObservableList<String> provistons = FxUtils.newList();
        provistons.add("提取份额");
        cmbProvistonType.setItems(provistons);
        cmbProvistonType.getSelectionModel().select(0);

        // All date pickers read and show dates as yyyyMMdd.
        tradeDate.setConverter(new DateStrConverter("yyyyMMdd"));

        redeemDate.setConverter(new DateStrConverter("yyyyMMdd"));
        bonusDate.setConverter(new DateStrConverter("yyyyMMdd"));

        provistonDate.setConverter(new DateStrConverter("yyyyMMdd"));


        // Dates default to today and are not editable as text, so only the picker can change them.
        tradeDate.setValue(LocalDate.now());
        bonusDate.setValue(LocalDate.now());
        provistonDate.setValue(LocalDate.now());

        tradeDate.setEditable(false);
        provistonDate.setEditable(false);
        redeemDate.setEditable(false);
        bonusDate.setEditable(false);

        redeemAmt.setEditable(false);

        TextFieldUtils.showMagnitude(bonusQtyMag, bonusQty);
        TextFieldUtils.showMagnitude(bonusAmtMag, bonusAmt);
        TextFieldUtils.showMagnitude(redeemQtyMag, redeemQty);
        TextFieldUtils.showMagnitude(redeemAmtMag, redeemAmt);
        TextFieldUtils.showMagnitude(appliedBuyAmtMag, appliedBuyAmt);
        TextFieldUtils.showMagnitude(confirmedBuyAmtMag, confirmedBuyAmt);

        // 交易日校验
        tradeDate.valueProperty().addListener((ChangeListener<LocalDate>) (ob, oldV, newV) -> {
            if (newV == null) {
                return;
            }
            GetBusinessDateReq bizDateReq = new GetBusinessDateReq();
            String newDate = newV.toString().replaceAll("-", "");
            bizDateReq.setDate(newV.toString().replaceAll("-", ""));
            bizDateReq.setMarket("XSHG");
            bizDateReq.setMarketGrp("CCS");
            try {
                GetBusinessDateResp bizDateResp = calendarApi.GetBusinessDate(bizDateReq);
                if (!newDate.equals(bizDateResp.getLatestBusinessDate())) {
                    Platform.runLater(() -> {
                        alert.alert(Alert.AlertType.ERROR, "选择的日期不是交易日");
                        tradeDate.setValue(null);
                    });
                }

            } catch (MException e) {
                logger.error("场外基金校验交易日出错", e);
            }
        });

        // 初始化上传区域
        lbUploadOA.setOnMouseClicked(event -> {
            uploadFile(lbUploadOA, "oa");
        });
        lbUploadContract.setOnMouseClicked(event -> {
            uploadFile(lbUploadContract, "contract");
        });
        lbUploadConfirmation.setOnMouseClicked(event -> {
            uploadFile(lbUploadConfirmation, "confirmation");
        });

        //估值
        lbUploadScaleAttachment.setOnMouseClicked(event -> {
            // The scale attachment can only be uploaded while canUpdate is true, i.e. after the
            // scale or parent size was edited in save mode.
            if (lbUploadScaleAttachment.isDisable()) {
                return;
            }
            uploadFile(lbUploadScaleAttachment, FUND_SIZE_TYPE);
        });
        // Cancel actions start disabled and are enabled only while an edit is open.
        lbCancelValuation.setDisable(true);
        lbCancelFoundWay.setDisable(true);
        cmbInvested.setItems(FXCollections.observableList(listInvested));
        //基金发行方式
        node = MxNodeFactory.create("fund_issuance_way");
        cmbMethod.setItems(node.getNodes());
        //显示tip
        Tooltip tooltip = new Tooltip();
        cmbMethod.setTooltip(tooltip);
        // The tooltip shows the selected issuance way's value, or nothing when cleared.
        cmbMethod.getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener<MxNode>) (ob, oldV, newV) -> tooltip.setText(newV == null ? "" : newV.getValue()));

        // Unit cost keeps four decimals; scale and parent size keep two.
        txtNewUnitCost.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(4),
                null, new DoubleFilter(true, 12, 4)));
        txtNewScale.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(2),
                null, new DoubleFilter(true, 12, 2)));
        txtParentFundSize.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(2),
                null, new DoubleFilter(true, 12, 2)));

        // Editing scale or parent fund size while the valuation is in save mode enables the
        // attachment upload, because updateValuationInfo demands an attachment when either value
        // changes; unit cost edits do not require one.
        txtNewScale.textProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> {
            if (lbUpdateValuation.isVisible() && ("保存").equals(lbUpdateValuation.getText())) {
                canUpdate.setValue(true);
            }
        });

        txtParentFundSize.textProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> {
            if (lbUpdateValuation.isVisible() && ("保存").equals(lbUpdateValuation.getText())) {
                canUpdate.setValue(true);
            }
        });

        // The upload label is disabled whenever canUpdate is false.
        lbUploadScaleAttachment.disableProperty().bind(canUpdate.not());

        //修改标的信息
        lbUpdateFoundWay.setOnMouseClicked(event -> {
            // The label toggles between edit ("修改") and save ("保存"); saving returns the controls
            // to read-only only when updateFundInfo reports success, so a failed save keeps the
            // edit open.
            String txt = lbUpdateFoundWay.getText();
            if (("修改").equals(txt)) {
                lbUpdateFoundWay.setText("保存");
                cmbInvested.setDisable(false);
                cmbMethod.setDisable(false);
                lbCancelFoundWay.setDisable(false);
            } else {
                boolean success = updateFundInfo();
                if (success) {
                    lbUpdateFoundWay.setText("修改");
                    cmbInvested.setDisable(true);
                    cmbMethod.setDisable(true);
                    lbCancelFoundWay.setDisable(true);
                }
            }
        });
        //修改估值
        lbUpdateValuation.setOnMouseClicked(event -> {
            // Same edit/save toggle for the valuation fields, driven by updateValuationInfo.
            String txt = lbUpdateValuation.getText();

            if (("修改").equals(txt)) {
                lbUpdateValuation.setText("保存");
                txtNewUnitCost.setDisable(false);
                txtNewScale.setDisable(false);
                txtParentFundSize.setDisable(false);
                lbCancelValuation.setDisable(false);
            } else {
                boolean success = updateValuationInfo();
                if (success) {
                    lbUpdateValuation.setText("修改");
                    txtNewUnitCost.setDisable(true);
                    txtNewScale.setDisable(true);
                    txtParentFundSize.setDisable(true);
                    lbCancelValuation.setDisable(true);
                }
            }
        });

        lbCancelValuation.setOnMouseClicked(event -> {
            String txt = lbUpdateValuation.getText();
            // Cancel acts only in save mode. With a fund selected the price is re-fetched and the
            // redeem amount recomputed; without one the fields are cleared and price reset to 0.
            if (("保存").equals(txt)) {
                if (refItem != null) {
                    lbUpdateValuation.setVisible(true);
                    lbCancelValuation.setVisible(true);
                    lbCancelValuation.setDisable(true);
                    updateNewPrice();
                    calRedeemAmount();
                } else {
                    lbName.setText("");
                    showValuationInfo(false);
                    price = 0;
                    calRedeemAmount();
                }
                // Pending uploads and the upload permission are dropped, the edit is closed, and
                // the last stored valuation is reloaded over the edited fields.
                fundSizeAttachmentList.clear();
                canUpdate.setValue(false);
                lbUpdateValuation.setText("修改");
                txtCode.selectEnd();
                txtCode.deselect();

                txtTargetCode.selectEnd();
                txtTargetCode.deselect();
                queryValuationInfo(true);
                layout();
            }
        });
        //取消修改标的信息
        lbCancelFoundWay.setOnMouseClicked(event -> {
            // Cancelling a fund-info edit restores the read-only view for the current fund and
            // reloads issuer, scale, open day and combo choices from the cached reference.
            if (refItem != null) {
                checkLength(refItem, txtCode.getText().length());
                showRefItemInfo(true);
                lbUpdateFoundWay.setVisible(true);
                lbCancelFoundWay.setDisable(true);
                lbCancelFoundWay.setVisible(true);

                cmbInvested.setDisable(true);
                cmbMethod.setDisable(true);
                lbUpdateFoundWay.setText("修改");
            } else {
                lbUpdateFoundWay.setText("");
                showRefItemInfo(false);
                lbCancelFoundWay.setDisable(true);
            }
            setRefItemInfo();
            layout();

        });

        // The first two document links pass type "1" and "0" to showAgreementFund; the third uses
        // showAgreement and the last two open fixed addresses.
        lbTipOne.setOnMouseClicked(event -> {
            showAgreementFund(refItem == null ? "" : refItem.getCode(), "1", "基金合同");
        });

        lbTipTwo.setOnMouseClicked(event -> {
            showAgreementFund(refItem == null ? "" : refItem.getCode(), "0", "基金招募说明书");
        });

        lbTipThree.setOnMouseClicked(event -> {
            showAgreement(refItem == null ? "" : refItem.getCode(), "基金产品资料概要");
        });

        lbTipFour.setOnMouseClicked(event -> {
            showAgreementFixUrl(BOOK_FOUR, "证券投资基金投资人权益须知");
        });

        lbTipFive.setOnMouseClicked(event -> {
            showAgreementFixUrl(BOOK_FIVE, "金融产品投资人风险告知书");
        });

        //默认隐藏转换标的
        vBoxInsPart.getChildren().remove(targetCodeHbox);
        vBoxInsPart.getChildren().remove(targetNameHbox);


    }

    protected void showAgreementFixUrl(String url, String name) {
        // When client_env is unset, empty, "test" or "integ", a configured sample address is shown
        // instead of the given URL.
        OtcFundDetailDialog sd = of.create(OtcFundDetailDialog.class);

        // 测试环境使用替代文档
        String env = cs.getValue("client_env");
        if (env == null || env.isEmpty() ||
                "test".equals(env) ||
                "integ".equals(env))  {
            sd.setPath(cs.getValue("pif.sample.url"));
        } else {
            sd.setPath(url);
        }

        MxFastWebDialog dialog = df.createWeb(sd, name, 800, 600);
        // The browser is disposed after launch returns, releasing the embedded web view.
        dialog.launch();
        dialog.disposeBrowser();
    }

    protected void showAgreement(String code, String name) {
        OtcFundDetailDialog sd = of.create(OtcFundDetailDialog.class);
        // The configured prefix must already end where query parameters start, since "cpdm=" is
        // appended directly; with no prefix configured the sample address is used.
        String realUrl = cs.getValue("pdf.url");

        if (realUrl == null || realUrl.isEmpty()) {
            sd.setPath(cs.getValue("pif.sample.url"));
        } else {
            sd.setPath(new StringBuilder(String.valueOf(realUrl)).append("cpdm=").append(code)
                    .append("&wdfl=46").toString());
        }

        MxFastWebDialog dialog = df.createWeb(sd, name, 800, 600);
        dialog.launch();
        dialog.disposeBrowser();
    }

    protected void showAgreementFund(String code, String type, String name) {
        OtcFundDetailDialog sd = of.create(OtcFundDetailDialog.class);
        // Same pattern with a different prefix, adding the fund code and the document type chosen
        // by the caller.
        String realUrl = cs.getValue("fundsm.url");
        if (realUrl == null || realUrl.isEmpty()) {
            sd.setPath(cs.getValue("pif.sample.url"));
        } else {
            sd.setPath(new StringBuilder(String.valueOf(realUrl)).append("code=").append(code)
                    .append("&type=").append(type).toString());
        }

        MxFastWebDialog dialog = df.createWeb(sd, name, 800, 600);
        dialog.launch();
        dialog.disposeBrowser();
    }

    /**
     * Calculate redeem amount
     */
    protected void calRedeemAmount() {
        // No fund clears the redeem amount. A zero price triggers a fetch but writes no amount;
        // the next call does. Otherwise amount is quantity times price with two decimals, e.g.
        // 1000 shares at 1.2345 gives 1234.5.
        if (refItem == null) {
            redeemAmt.setText("");
        } else if (price == 0) {
            updateNewPrice();
        } else {
            redeemAmt.setText(StringUtils.toStr(StringUtils.parseDouble(redeemQty.getText(), 2) * price, 2));

        }
    }

    /**
     * <ul>
     * <li>On mkt item change.</li>
     * </ul>
     */
    protected void onMktItemChange() {
        // Refreshes the fund name label from the reference stored in the code field's user data.
        checkLength((RefItem)txtCode.getUserData(), txtCode.getText().length());
    }

    /**
     * <ul>
     * <li>Sets the buy symbol.</li>
     * </ul>
     *
     * @param buySymbol the new buy symbol
     */
    public void setBuySymbol(String buySymbol) {
        this.buySymbol = buySymbol;
    }

    /**
     * <ul>
     * <li>Sets the sell symbol.</li>
     * </ul>
     *
     * @param sellSymbol the new sell symbol
     */
    public void setSellSymbol(String sellSymbol) {
        this.sellSymbol = sellSymbol;
    }

    /**
     * <ul>
     * <li>Gets the buy symbol.</li>
     * </ul>
     *
     * @return the buy symbol
     */
    public String getBuySymbol() {
        return buySymbol;
    }

    /**
     * <ul>
     * <li>Gets the sell symbol.</li>
     * </ul>
     *
     * @return the sell symbol
     */
    public String getSellSymbol() {
        return sellSymbol;
    }

    /**
     * <ul>
     * <li>Lose focus.</li>
     * </ul>
     *
     * @param val the val
     */
    protected void loseFocus(Boolean val) {
        // On blur with text, the name label is refreshed and shows the invalid-code text when no
        // reference was picked; on focus the whole code is selected on the next pulse so it can be
        // overtyped.
        if (!val && txtCode.getText().length() > 0) {
            checkLength((RefItem)txtCode.getUserData(), txtCode.getText().length());
        } else if (val) {
            Platform.runLater(() -> {
                txtCode.selectAll();
            });
        }
    }

    /**
     * <ul>
     * <li>Lose focus target.</li>
     * </ul>
     *
     * @param val the val
     */
    protected void loseFocusTarget(Boolean val) {
        // Same focus handling for the transfer target field.
        if (!val && txtTargetCode.getText().length() > 0) {
            checkLengthTarget((RefItem)txtTargetCode.getUserData(), txtTargetCode.getText().length());
        } else if (val) {
            Platform.runLater(() -> {
                txtTargetCode.selectAll();
            });
        }
    }

    /**
     * <ul>
     * <li>On security change.</li>
     * <li>ref选择后</li>
     * </ul>
     *
     * @param txtCode the txt code
     * @param newText the new text
     */
    protected void onSecurityChange(TextField txtCode, String newText) {
        System.out.println("on security change");
        // refItem is reset first and taken only from the user data autocompletion stored, so free
        // text without a picked suggestion leaves refItem null.
        refItem = null;
        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItem = RefItem.class.cast(obj);
        }

        long beginChange = System.currentTimeMillis();
        // The time spent in doChange is logged in milliseconds.
        doChange(refItem, newText);
        logger.info(new StringBuilder("dochange:").append((System.currentTimeMillis() - beginChange)).toString());
    }

    /**
     * <ul>
     * <li>On security change target.</li>
     * </ul>
     *
     * @param txtCode the txt code
     * @param newText the new text
     */
    protected void onSecurityChangeTarget(TextField txtCode, String newText) {

        // Mirrors onSecurityChange for the transfer target, but updates the display itself instead
        // of going through doChange.
        refItemTarget = null;
        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItemTarget = RefItem.class.cast(obj);
        }
        if (refItemTarget != null) {

            // With a target, fund info and valuation controls are shown read-only, the target
            // price fetched and the redeem amount recomputed.
            checkLengthTarget(refItemTarget, txtCode.getText().length());

            showRefItemInfo(true);
            lbUpdateValuation.setVisible(true);
            lbUpdateFoundWay.setVisible(true);
            lbCancelFoundWay.setDisable(true);
            lbCancelFoundWay.setVisible(true);
            lbCancelValuation.setVisible(true);

            lbCancelValuation.setDisable(true);

            updateTargetNewPrice();
            calRedeemAmount();

            cmbInvested.setDisable(true);
            cmbMethod.setDisable(true);
        } else {
            // Without a target the displays are cleared and priceTarget reset to 0.
            lbTargetName.setText("");

            showRefItemInfo(false);
            lbCancelFoundWay.setDisable(true);

            showValuationInfo(false);

            priceTarget = 0;
            calRedeemAmount();
        }
    }

    /**
     * <ul>
     * <li>Do change.</li>
     * <li>设置ref</li>
     * </ul>
     *
     * @param refItem the ref item
     * @param newText the new text
     */
    protected void doChange(RefItem refItem, String newText) {
        // The market item in the instruction model always tracks the current primary fund,
        // including null.
        otcModel.getMktItem().setRefItem(refItem);

        // The side combo must have a value here; the transfer side ("4") is handled differently
        // because fund info then follows the target.
        String side = cmbSide.getValue().getRaw();

        if (refItem != null) {
            // The field text is normalised to the reference's code.
            txtCode.textProperty().set(refItem.getCode());
            checkLength(refItem, txtCode.getText().length());

            // Outside transfer, fund info and valuation controls are shown read-only, the price is
            // fetched and the redeem amount recomputed.
            if (!"4".equals(side)) {
                showRefItemInfo(true);
                lbUpdateValuation.setVisible(true);
                lbUpdateFoundWay.setVisible(true);
                lbCancelFoundWay.setDisable(true);
                lbCancelFoundWay.setVisible(true);
                lbCancelValuation.setVisible(true);
                lbCancelValuation.setDisable(true);

                updateNewPrice();
                calRedeemAmount();

                cmbInvested.setDisable(true);
                cmbMethod.setDisable(true);
            }

            // 检测是否需要签约
            checkAggrementNeedToBeSigned();

            // Attachment rows are shown for any chosen platform other than FOCUS.
            if (cmbTradePlatform.getSelectionModel().getSelectedItem() != null
                    && !FOCUS.equals(cmbTradePlatform.getSelectionModel().getSelectedItem())) {
                showOrHideHBox(true);
            }
        } else {
            // A cleared fund empties the name, fund info and valuation, resets price to 0 and
            // hides the agreement tips.
            lbName.setText("");
            if (!"4".equals(side)) {
                showRefItemInfo(false);
                lbCancelFoundWay.setDisable(true);

                showValuationInfo(false);

                price = 0;
                calRedeemAmount();
            }

            hide();
        }
        //更换合约后,重置估值附件等
        fundSizeAttachmentList.clear();
        // A changed fund invalidates any open valuation or fund-info edit, so pending uploads are
        // dropped and both editors return to their edit state.
        canUpdate.setValue(false);
        lbUpdateValuation.setText("修改");
        lbUpdateFoundWay.setText("修改");

        txtCode.selectEnd();
        txtCode.deselect();

        // The account table and layout are refreshed for the new fund.
        changeTable();

        layout();
    }

    /**
     * <ul>
     * <li>Check aggrement need to be signed.</li>
     * <li>一户通</li>
     * </ul>
     */
    protected void checkAggrementNeedToBeSigned() {

        // Agreement handling applies only to subscription ("1") and creation ("0") on the FOCUS
        // platform with a sub fund account; every other case returns without changes.
        if (cmbSide == null) {
            return;
        }
        if (!"1".equals(cmbSide.getValue().getRaw())
                && !"0".equals(cmbSide.getValue().getRaw())) {
            return;
        }

        if (cmbTradePlatform.getSelectionModel().getSelectedItem() == null
                || !FOCUS.equals(cmbTradePlatform.getSelectionModel().getSelectedItem())) {
            return;
        }

        if (subFund == null) {
            return;
        }

        try {
            // Tips and the agreement box are inserted just before the last child, the order button
            // row.
            if (!componentBox.getChildren().contains(vBoxTip)) {
                componentBox.getChildren().add(componentBox.getChildren().size() - 1, vBoxTip);
            }
            if (!componentBox.getChildren().contains(hBoxAgreement)) {
                componentBox.getChildren().add(componentBox.getChildren().size() - 1, hBoxAgreement);
            }

            // The third tip is removed and added back only when the product needs signing, so it
            // reflects the current fund.
            if (vBoxTip.getChildren().contains(lbTipThree)) {
                vBoxTip.getChildren().remove(lbTipThree);
            }
            vBoxTip.setVisible(true);
            hBoxAgreement.setVisible(true);
            checkBoxAgreement.setVisible(true);

            // Only positive answers are cached per code, so a fund reported as not needing signing
            // is queried again next time.
            Boolean sign = signMap.get(refItem.getCode());
            if (sign != null && sign) {
                if (!vBoxTip.getChildren().contains(lbTipThree)) {
                    vBoxTip.getChildren().add(lbTipThree);
                }
                return;
            }

            OtcQueryProductReq req = new OtcQueryProductReq();
            req.setSecuCode(refItem.getCode());
            req.setInvestorId(subFund.getInvestId());

            // The query uses the fund code and the sub fund account's investor id.
            if (routerApi.queryProduct(req)) {
                signMap.put(refItem.getCode(), true);
                if (!vBoxTip.getChildren().contains(lbTipThree)) {
                    vBoxTip.getChildren().add(lbTipThree);
                }
            }
        } catch (Exception | MException e) {
            // Any failure is logged and shown; the tips stay as already laid out.
            logger.error(e, e);
            alert.alert(Alert.AlertType.ERROR, "查询基金签约信息失败:" + e.getMessage());
        }
    }

    /**
     * <ul>
     * <li>Check length.</li>
     * </ul>
     *
     * @param length the length
     */
    protected void checkLength(RefItem refItem, int length) {
        // The label update is posted to the FX thread; a missing reference or empty name shows the
        // invalid-code text.
        Platform.runLater(() -> {
            if (refItem == null || "".equals(refItem.getName())) {
                lbName.setText(INVALID_CODE);
            } else {
                lbName.setText(refItem.getName());
            }
        });
    }

    /**
     * <ul>
     * <li>Check length target.</li>
     * </ul>
     *
     * @param refItem the ref item
     * @param length  the length
     */
    protected void checkLengthTarget(RefItem refItem, int length) {

        // Same as checkLength, for the transfer target name.
        Platform.runLater(() -> {
            if (refItem == null || "".equals(refItem.getName())) {
                lbTargetName.setText(INVALID_CODE);
            } else {
                lbTargetName.setText(refItem.getName());
            }
        });
    }

    /**
     * <ul>
     * <li>Order.</li>
     * </ul>
     */
    @FXML
    public void order() {
        // layout is refreshed after submission because submitting may clear the form.
        submitOrder();
        layout();
    }

    /**
     * <ul>
     * <li>Confirm.</li>
     * <li>确认</li>
     * </ul>
     */
    @FXML
    protected void confirm() {
    }

    /**
     * <ul>
     * <li>Submit order.</li>
     * <li>指令验证</li>
     * <li>从工作流获取指令流模板</li>
     * </ul>
     */
    protected void submitOrder() {
        try {
            // Any validation failure is shown and nothing is sent.
            check();
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            return;
        }

        // The template query identifies organisation, object type "3" with the portfolio id, asset
        // class "1", the fund's market, code and type, and the user's id and post.
        GetWorkflowTemplateReq getWorkflowReq = new GetWorkflowTemplateReq();
        //1、org
        getWorkflowReq.setOrg(baseApi.getPartyId());
        //2、objType
        getWorkflowReq.setObjType("3");
        //3、objId 投组id
        getWorkflowReq.setObjId(cmbPortfolio.getValue().getId());
        //4、assetClass
        getWorkflowReq.setAssetClass("1");
        //5、market
        getWorkflowReq.setMarket(refItem.getMarket());
        //6、security_id
        getWorkflowReq.setSecurityId(refItem.getCode());
        //7、security_type
        getWorkflowReq.setSecurityType(refItem.getType());
        //8、userId postId
        getWorkflowReq.setUserId(baseApi.getUserId());
        getWorkflowReq.setPostId(baseApi.getPostId());
        //最后 业务类型
        switch (panelType) {
            // The workflow business type follows the panel; cash and reinvested dividends share
            // one type.
            case InstructionOtcFundBasePart.CREATION_BUY: //申购
                getWorkflowReq.setBusinessType(WorkflowBusinessType.TYPE_ISSUE.getCode());
                break;
            case InstructionOtcFundBasePart.SUBSCRIBE_BUY: //认购
                getWorkflowReq.setBusinessType(WorkflowBusinessType.TYPE_REN_GOU.getCode());
                break;
            case InstructionOtcFundBasePart.BONUS_CASH://分红不再分类型
            case InstructionOtcFundBasePart.BONUS_INVEST:
                getWorkflowReq.setBusinessType(WorkflowBusinessType.TYPE_FEN_HONG.getCode());
                break;
            case InstructionOtcFundBasePart.REDEEM: //赎回
                getWorkflowReq.setBusinessType(WorkflowBusinessType.TYPE_SHU_HUI.getCode());
                break;
            case InstructionOtcFundBasePart.TRANSFER: //转换
                getWorkflowReq.setBusinessType(WorkflowBusinessType.TYPE_TRANSFER.getCode());
                break;
            case InstructionOtcFundBasePart.PROVISTON: //业绩计提
                getWorkflowReq.setBusinessType(WorkflowBusinessType.TYPE_PROVISTON.getCode());
                break;
            default:
                break;
        }

        WorkflowTemplate template;
        try {
            //getWorkflow
            GetWorkflowTemplateResp getWorkflowResp = workflowTemplateApi.getWorkflowTemplate(getWorkflowReq);
            // Without a matching template the order cannot be routed, so submission stops;
            // otherwise the first template is used.
            if (getWorkflowResp.getList() == null || getWorkflowResp.getList().size() == 0) {
                alert.alert(Alert.AlertType.ERROR, "没有查询到有效的指令流设置");
                return;
            }
            template = getWorkflowResp.getList().get(0);
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, "查询指令流模板出错");
            return;
        }

        // The price is refreshed just before building the detail so the submitted price is
        // current.
        updateNewPrice();

        NewInstructionReq newInsReq = new NewInstructionReq();

        Instruction<OtcOrderDetail> ins = new Instruction<>();

        // A template node flag of "1" turns on cash freezing, securities freezing or fast approval
        // on the instruction.
        if ("1".equals(template.getNode().getFrozenCapital())) {
            ins.setDoFreezeCash();
        }
        if ("1".equals(template.getNode().getFrozenVouchers())) {
            ins.setDoFreezeSec();
        }
        if ("1".equals(template.getNode().getFastApprove())) {
            ins.setDoFastApprove();
        }

        Instrument instrument = new Instrument();
        OtcOrderDetail detail = new OtcOrderDetail();

        // The instruction carries the template's instance id and name and the selected portfolio.
        ins.setType("FundDetail");
        ins.setFlowAttrId(template.getInstanceId());
        ins.setPortfolioId(cmbPortfolio.getValue().getId());
        ins.setName(template.getInstanceName());

        detail.setType("type.googleapis.com/proto.instruction.FundDetail");

        // Accounts are given at sub-account level, matching the sub fund and securities ids set
        // below.
        detail.setAccntLevel(AccntLevel.ACCNT_LEVEL_SUB);

        instrument.setSecurityId(refItem.getCode());
        instrument.setSymbol(refItem.getName());
        instrument.setSecurityType(refItem.getType());
        // The instrument is marked as a public fund with the fund's own market.
        instrument.setSecuritySubType("PUBLIC");
        instrument.setMarket(refItem.getMarket());
        //转换需要设置标的
        if (panelType.equals(TRANSFER)) {
            // A transfer also sends the target fund as underlying; its net value goes into
            // productComplex truncated to four decimals, e.g. 1.23456 becomes "1.2345".
            Instrument underlying = new Instrument();
            underlying.setSecurityId(refItemTarget.getCode());
            underlying.setSymbol(refItemTarget.getName());
            underlying.setSecurityType(refItemTarget.getType());
            underlying.setSecuritySubType("PUBLIC");
            underlying.setMarket(refItemTarget.getMarket());
            underlying.setCurrencyId("CNY");
            underlying.setMarketGroup("OTC");

            //标的物净值放在product complex
            updateTargetNewPrice();
            underlying.setProductComplex(Double.toString(BigDecimal.valueOf(priceTarget).setScale(4, RoundingMode.DOWN).doubleValue()));
            detail.setUnderlying(underlying);
        }
        //市场组和ApplId
        if ("99999-04-01".equals(subFund.getCounterId()) || "55555-04-01".equals(subFund.getCounterId())) {
            // The SELL and HCJK counter ids use the OTC market group.
            instrument.setMarketGroup("OTC");
        } else if ("99999-01-01".equals(subFund.getCounterId())) {
            // The FOCUS counter id uses group CCS with application id "810"; counterparty and
            // redeem date are cleared first so the switch below adds no contract expiry date and
            // no counterparty is attached.
            instrument.setMarketGroup("CCS");
            instrument.setApplId("810");
            // 交易对手方
            cmbCounterParty.getSelectionModel().clearSelection();
            redeemDate.setValue(null);
        }

        instrument.setCurrencyId("CNY");

        detail.setInstrument(instrument);
        // All uploaded OA, contract and confirmation attachments travel as one JSON string.
        detail.setAttachment(gson.toJson(attachmentList));
        //面板选择 设置detail.getSide
        detail.setSide(InstructionOtcFundBasePart.PANEL_SIDE_MAP.get(panelType));
        // The price is truncated to four decimals, e.g. 1.23459 is sent as 1.2345.
        detail.setPrice(BigDecimal.valueOf(price).setScale(4, RoundingMode.DOWN).doubleValue());

        AccntSecInfo accntSecInfo = new AccntSecInfo();
        AccountId accountId = new AccountId();
        // The sub fund and securities account ids chosen by the portfolio or platform listener
        // identify where the order is booked.
        accountId.setCashAccntId(subFundAcc);
        accountId.setSecAccntId(subSecAcc);
        accntSecInfo.setAccountId(accountId);
        //交易日期
        switch (panelType) {
            // Buy and dividend-cash panels send an amount; redeem, transfer, reinvest and
            // provision send a quantity. Dates are turned from yyyy-MM-dd into yyyyMMdd by
            // dropping the dashes, and buy sides add the redeem date as contract expiry when set.
            case CREATION_BUY:
                accntSecInfo.setOrderAmount(StringUtils.parseDouble(appliedBuyAmt.getText()));
                detail.setTradeDate(tradeDate.getValue().toString().replaceAll("-", ""));
                if (redeemDate.getValue() != null) {
                    detail.setContractExpireDate(redeemDate.getValue().toString().replaceAll("-", ""));
                }
                break;
            case SUBSCRIBE_BUY:
                accntSecInfo.setOrderAmount(StringUtils.parseDouble(confirmedBuyAmt.getText()));
                detail.setTradeDate(tradeDate.getValue().toString().replaceAll("-", ""));
                if (redeemDate.getValue() != null) {
                    detail.setContractExpireDate(redeemDate.getValue().toString().replaceAll("-", ""));
                }
                break;
            case BONUS_CASH:
                accntSecInfo.setOrderAmount(StringUtils.parseDouble(bonusAmt.getText()));
                detail.setTradeDate(bonusDate.getValue().toString().replaceAll("-", ""));
                break;
            case TRANSFER:
                accntSecInfo.setOrderQty(StringUtils.parseDouble(redeemQty.getText()));
                detail.setTradeDate(tradeDate.getValue().toString().replaceAll("-", ""));
                break;
            case BONUS_INVEST:
                accntSecInfo.setOrderQty(StringUtils.parseDouble(bonusQty.getText()));
                detail.setTradeDate(bonusDate.getValue().toString().replaceAll("-", ""));
                break;
            case REDEEM:
                accntSecInfo.setOrderQty(StringUtils.parseDouble(redeemQty.getText()));
                detail.setTradeDate(tradeDate.getValue().toString().replaceAll("-", ""));
                break;
            case PROVISTON:
                accntSecInfo.setOrderQty(StringUtils.parseDouble(provistonQty.getText()));
                detail.setTradeDate(provistonDate.getValue().toString().replaceAll("-", ""));
                break;
            default:
                break;
        }

        // Exactly one account entry is sent per instruction.
        detail.getAccntSecInfo().add(accntSecInfo);
        //交易对手方
        if (cmbCounterParty.getValue() != null
                && SELL.equals(cmbTradePlatform.getSelectionModel().getSelectedItem())) {
            // A counterparty is attached only on the SELL platform, with the chosen bank account
            // as its sub id.
            Party party = new Party();
            party.setPartyId(cmbCounterParty.getValue().getCounterParty().getId());

            PartySub partySub = new PartySub();
            partySub.setPartySubId(cmbCounterParty.getValue().getSelectedAccNO());
            party.getPartySub().add(partySub);

            detail.setParty(party);
        }
        if (FOCUS.equals(cmbTradePlatform.getSelectionModel().getSelectedItem())
                && (InstructionOtcFundBasePart.SUBSCRIBE_BUY.equals(panelType)
                || InstructionOtcFundBasePart.CREATION_BUY.equals(panelType))) {
            // For FOCUS buy orders the optional person code is sent as the party id; it must be
            // empty or exactly 6 digits, and a non-empty code replaces any party set above.
            String text = personCode.getText();
            if (!text.isEmpty()) {
                if (text.length() != 6) {
                    alert.alert(Alert.AlertType.ERROR, "推荐人代码只能为空或者6位有效数字");
                    return;
                }
                Party party = new Party();
                party.setPartyId(text);
                detail.setParty(party);
            }
        }

        ins.setDetail(detail);
        newInsReq.setInstruction(ins);
        //发送请求前 弹框确认
        try {
            // The user sees and confirms the full request first; cancelling sends nothing.
            if (!isconfirm(newInsReq)) {
                return;
            }

            // 一户通签约提交签约申请
            if ("99999-01-01".equals(subFund.getCounterId())
                    && FOCUS.equals(cmbTradePlatform.getSelectionModel().getSelectedItem())
                    && ("1".equals(cmbSide.getValue().getRaw())
                            || "0".equals(cmbSide.getValue().getRaw()))) {
                // For FOCUS buy orders of a fund known to need signing, the product is signed
                // first and the returned sign id replaces the attachment field; a failed signing
                // aborts the order.
                Boolean needSign = signMap.get(refItem.getCode());
                if (needSign != null && needSign) {
                    OtcSignProductReq req = new OtcSignProductReq();
                    req.setSecCode(refItem.getCode());
                    req.setInvestorId(subFund.getInvestId());

                    try {
                        String signId = routerApi.signProduct(req);

                        OtcOrderDetail.class.cast(newInsReq.getInstruction().getDetail()).setAttachment(signId);
                    } catch (Exception |MException e1) {
                        alert.alert(Alert.AlertType.ERROR, "基金" + refItem.getCode() + "签约失败" + " 原因:" + e1.getMessage());
                        return;
                    }
                }
            }
            // The instruction model sends the request; any failure is logged and shown and the
            // form is kept.
            otcModel.newInstruction(newInsReq);
        } catch (MException | Exception e) {
            logger.error("指令提交出错", e);
            alert.alert(Alert.AlertType.ERROR, new StringBuilder("指令提交出错:").append(e.getMessage()).toString());
            return;
        }

        alert.alert(Alert.AlertType.INFORMATION, "指令提交成功");

        // After success the form is reset for the next order.
        clearCountCheck();
    }

    /**
     * Update new price.
     */
    protected void updateNewPrice() {
        // price is reset, then set from the first net value the valuation service returns for the
        // fund; failures are logged. A value of 0 or less becomes 1, so a fund with no valuation
        // gives a redeem amount equal to the quantity.
        price = 0;
        try {
            GetValuationReq getValuationReq = new GetValuationReq();
            getValuationReq.setMarket(refItem.getMarket());
            getValuationReq.getSecurityId().add(refItem.getCode());
            List<Valuation> valuations = valuationApi.getValuation(getValuationReq);
            if (valuations != null && valuations.size() > 0) {
                price = valuations.get(0).getNetValue();
            }
        } catch (MException|Exception e) {
            logger.error("获取基金净值出错 ", e);
        }

        this.price = (price > 0) ? price : 1;
    }

    /**
     * Update target new price.
     */
    protected void updateTargetNewPrice() {
        // Unlike updateNewPrice this does not reset priceTarget first, so when no valuation comes
        // back the previous value is kept; the floor of 1 still applies.
        try {
            GetValuationReq getValuationReq = new GetValuationReq();
            getValuationReq.setMarket(refItemTarget.getMarket());
            getValuationReq.getSecurityId().add(refItemTarget.getCode());
            List<Valuation> valuations = valuationApi.getValuation(getValuationReq);
            if (valuations != null && valuations.size() > 0) {
                priceTarget = valuations.get(0).getNetValue();
            }
        } catch (MException|Exception e) {
            logger.error("获取基金净值出错 ", e);
        }

        this.priceTarget = (priceTarget > 0) ? priceTarget : 1;
    }

    /**
     * <ul>
     * <li>Check.</li>
     * <li>指令验证 无效合约/投组/账户/数量等</li>
     * </ul>
     *
     * @throws MException the m exception
     */
    protected void check() throws MException {
        // Checks run in a fixed order and the first failure is thrown with its message: fund,
        // agreement, portfolio, accounts, panel inputs, platform, counterparty.
        if (refItem == null) {
            throw new MException(1, "无效合约代码");
        }

        //勾选协议才能点击按钮
        if (subFund != null && cmbSide.getValue() != null && "99999-01-01".equals(subFund.getCounterId())
                && ("1".equals(cmbSide.getValue().getRaw())
                || "0".equals(cmbSide.getValue().getRaw()))) {
            // For the FOCUS counter id on buy sides, the agreement must be ticked whenever its
            // checkbox is shown.
            if (checkBoxAgreement.isVisible() && !checkBoxAgreement.isSelected()) {
                throw new MException(1, "请阅读并签署协议");
            }
        }

        if (this.cmbPortfolio.getValue() == null) {
            throw new MException(1, "请选择投组");
        }

        // Account ids are empty when the portfolio has no usable sub accounts.
        if (StringUtils.isEmpty(subFundAcc)) {
            throw new MException(1, "没有有效的资金账号");
        }

        if (StringUtils.isEmpty(subSecAcc)) {
            throw new MException(1, "没有有效的证券账号");
        }

        switch (panelType) {
            case CREATION_BUY:
                // Amounts and quantities must parse to more than zero, and the panel's date must
                // be set; transfer also needs a target fund.
                if (StringUtils.parseDouble(appliedBuyAmt.getText()) <= 0) {
                    throw new MException(1, "请输入申购金额");
                }
                if (tradeDate.getValue() == null) {
                    throw new MException(1, "请选择交易日期");
                }
                break;
            case SUBSCRIBE_BUY:
                if (StringUtils.parseDouble(confirmedBuyAmt.getText()) <= 0) {
                    throw new MException(1, "请输入认购金额");
                }
                if (tradeDate.getValue() == null) {
                    throw new MException(1, "请选择交易日期");
                }
                break;
            case BONUS_CASH:
                if (StringUtils.parseDouble(bonusAmt.getText()) <= 0) {
                    throw new MException(1, "请输入分红金额");
                }
                if (bonusDate.getValue() == null) {
                    throw new MException(1, "请选择分红日期");
                }
                if (cmbBonusType.getValue() == null) {
                    throw new MException(1, "请选择分红方式");
                }
                break;
            case REDEEM:
                if (StringUtils.parseDouble(redeemQty.getText()) <= 0) {
                    throw new MException(1, "请输入赎回份额");
                }
                if (tradeDate.getValue() == null) {
                    throw new MException(1, "请选择交易日期");
                }
                break;
            case TRANSFER:
                if (refItemTarget == null) {
                    throw new MException(1, "无效转换合约代码");
                }
                if (StringUtils.parseDouble(redeemQty.getText()) <= 0) {
                    throw new MException(1, "请输入转换份额");
                }
                if (tradeDate.getValue() == null) {
                    throw new MException(1, "请选择交易日期");
                }
                break;
            case BONUS_INVEST:
                if (StringUtils.parseDouble(bonusQty.getText()) <= 0) {
                    throw new MException(1, "请输入分红份额");
                }
                if (bonusDate.getValue() == null) {
                    throw new MException(1, "请选择分红日期");
                }
                if (cmbBonusType.getValue() == null) {
                    throw new MException(1, "请选择分红方式");
                }
                break;
            case PROVISTON:
                if (StringUtils.parseDouble(provistonQty.getText()) <= 0) {
                    throw new MException(1, "请输入提取份额");
                }
                if (provistonDate.getValue() == null) {
                    throw new MException(1, "请选择提取日期");
                }
                break;
            default:
                break;
        }

        // A platform must be chosen, which requires a portfolio with matching accounts.
        if (cmbTradePlatform.getValue() == null) {
            throw new MException(1, "请选择交易平台");
        }

        if (cmbCounterParty.getValue() == null) {
            // A counterparty is required only on SELL and not for provision; on HCJK or FOCUS any
            // half-typed counterparty selection is cleared, so check() can change the form.
            String selectedItem = cmbTradePlatform.getSelectionModel().getSelectedItem();
            if (SELL.equals(selectedItem) && !PROVISTON.equals(panelType)) {
                throw new MException(1, "请选择交易对手方");
            } else if (HCJK.equals(selectedItem) || FOCUS.equals(selectedItem)) {
                //清除对手方
                cmbCounterParty.getSelectionModel().clearSelection();
            }
        }
    }

    /**
     * Clear count check.
     */
    protected void clearCountCheck() {
        // Resetting after a successful order is done by clearInfo.
        clearInfo();
    }

    /**
     * <ul>
     * <li>Clear count check force.</li>
     * </ul>
     */
    protected void clearCountCheckForce() {
    }

    /**
     * Quantity key press.
     *
     * @param key the key
     */
    protected void quantityKeyPress(KeyEvent key) {
    }

    @Override
    public InstructionCcsBaseModel createModel() {
        // The model is created through the object factory so its dependencies are injected.
        return of.create(InstructionCcsBaseModel.class);
    }

    @Override
    protected URL getFXMLLocation() {
        // When the base lookup finds no FXML, the file named after the superclass is loaded
        // relative to this class; a subclass of this part therefore reuses
        // InstructionOtcFundBasePart.fxml.
        URL url = super.getFXMLLocation();
        if (url == null) {
            url = this.getClass()
                    .getResource(new StringBuilder(String.valueOf(this.getClass().getSuperclass().getSimpleName())).append(".fxml").toString());
        }
        return url;
    }


    /**
     * <ul>
     * <li>Reload component.</li>
     * <li>指令种类切换面板</li>
     * </ul>
     */
    protected void reloadComponent() {


        // With no side selected there is no panel to show.
        if (cmbSide.getValue() == null) {
            return;
        }

        switch (cmbSide.getValue().getRaw()) {
            // Subscription hides both table columns and the transfer target rows.
            case "1":
                panelType = SUBSCRIBE_BUY;
                btnOrder.setText("认购");
                canBuyCol.setVisible(false);
                canSellCol.setVisible(false);

                if (vBoxInsPart.getChildren().contains(targetCodeHbox)) {
                    vBoxInsPart.getChildren().remove(targetCodeHbox);
                }

                if (vBoxInsPart.getChildren().contains(targetNameHbox)) {
                    vBoxInsPart.getChildren().remove(targetNameHbox);
                }
                break;
            case "0":
                // Creation shows can-buy only.
                panelType = CREATION_BUY;
                btnOrder.setText("申购");
                canBuyCol.setVisible(true);
                canSellCol.setVisible(false);
                if (vBoxInsPart.getChildren().contains(targetCodeHbox)) {
                    vBoxInsPart.getChildren().remove(targetCodeHbox);
                }

                if (vBoxInsPart.getChildren().contains(targetNameHbox)) {
                    vBoxInsPart.getChildren().remove(targetNameHbox);
                }
                break;
            case "4":
                // Transfer shows can-sell and inserts the target code and name rows at positions 4
                // and 5, which assumes vBoxInsPart already holds at least four children in the
                // FXML order.
                panelType = TRANSFER;
                btnOrder.setText("转换");
                lbQty.setText("转换份额");
                canBuyCol.setVisible(false);
                canSellCol.setVisible(true);
                //恢复targetCode
                if (!vBoxInsPart.getChildren().contains(targetCodeHbox)) {
                    vBoxInsPart.getChildren().add(4, targetCodeHbox);
                }

                if (!vBoxInsPart.getChildren().contains(targetNameHbox)) {
                    vBoxInsPart.getChildren().add(5, targetNameHbox);
                }

                break;
            case "3":
                // A dividend with no type picks the first option; raw "0" gives the cash panel and
                // any other the reinvest panel.
                if (cmbBonusType.getValue() == null) {
                    cmbBonusType.getSelectionModel().select(0);
                }
                if ("0".equals(cmbBonusType.getValue().getRaw())) {
                    panelType = BONUS_CASH;
                } else {
                    panelType = BONUS_INVEST;
                }
                btnOrder.setText("分红");
                canBuyCol.setVisible(false);
                canSellCol.setVisible(false);

                if (vBoxInsPart.getChildren().contains(targetCodeHbox)) {
                    vBoxInsPart.getChildren().remove(targetCodeHbox);
                }

                if (vBoxInsPart.getChildren().contains(targetNameHbox)) {
                    vBoxInsPart.getChildren().remove(targetNameHbox);
                }

                break;
            case "2":
                // Redemption relabels the quantity field and shows can-sell.
                panelType = REDEEM;
                btnOrder.setText("赎回");
                lbQty.setText("赎回份额");

                if (vBoxInsPart.getChildren().contains(targetCodeHbox)) {
                    vBoxInsPart.getChildren().remove(targetCodeHbox);
                }

                if (vBoxInsPart.getChildren().contains(targetNameHbox)) {
                    vBoxInsPart.getChildren().remove(targetNameHbox);
                }

                canBuyCol.setVisible(false);
                canSellCol.setVisible(true);

                break;
            case "5":
                // Provision hides both columns and the target rows.
                panelType = PROVISTON;
                btnOrder.setText("业绩计提");
                canBuyCol.setVisible(false);
                canSellCol.setVisible(false);

                if (vBoxInsPart.getChildren().contains(targetCodeHbox)) {
                    vBoxInsPart.getChildren().remove(targetCodeHbox);
                }

                if (vBoxInsPart.getChildren().contains(targetNameHbox)) {
                    vBoxInsPart.getChildren().remove(targetNameHbox);
                }
                // 业绩计提不用输入交易对手方
                if (componentBox.getChildren().contains(hBoxCounterParty)) {
                    componentBox.getChildren().remove(hBoxCounterParty);
                }
                break;
            default:
                break;
        }

        // The rows are replaced with the panel's list, which already leaves out rows a panel does
        // not need; the platform-specific rows are added or removed afterwards by
        // reloadByTradeCouter.
        componentBox.getChildren().setAll(panelMap.get(panelType));
        layout();
        changeTable();
        // The platform layout runs on a later pulse, after the panel rows are in place, so its
        // insertions before the order button land in the new panel.
        Platform.runLater(() -> {
            componentBox.requestFocus();
            if (cmbTradePlatform.getSelectionModel().getSelectedItem() != null) {
                reloadByTradeCouter(cmbTradePlatform.getSelectionModel().getSelectedItem().toString());
            }
        });
    }

    /**
     * 根据交易平台切换面板.
     *
     * @param couter the couter
     */
    protected void reloadByTradeCouter(String couter) {
        // An empty side string is used when no side is selected.
        String side = cmbSide.getValue() == null ? "" : cmbSide.getValue().getRaw();

        // SELL allows dividend and provision but not transfer, enables the trade date and selects
        // the 99999-04-01 fund account.
        if (SELL.equals(couter)) {
            hide();

            addOrRemoveSide(true);
            addOrRemoveTransFer(false);
            addOrRemoveProviston(true);

            showOrHideHBox(true);
            hBoxTradeDate.setDisable(false);

            accSetModel.selectFundAccount("99999-04-01");

            // Buy sides on SELL get the redeem date row, and every side except provision gets the
            // counterparty row; both go just before the order button.
            if (("0".equals(side) || "1".equals(side))
                    && !componentBox.getChildren().contains(hBoxRedeemDate)) {
                componentBox.getChildren().add(componentBox.getChildren().size() - 1, hBoxRedeemDate);
                hBoxRedeemDate.setVisible(true);
            }

            if (!PROVISTON.equals(panelType)
                    && !componentBox.getChildren().contains(hBoxCounterParty)) {
                componentBox.getChildren().add(componentBox.getChildren().size() - 1, hBoxCounterParty);
                hBoxCounterParty.setVisible(true);
            }
        } else if (HCJK.equals(couter)) {
            // HCJK allows dividend and transfer but not provision, selects the 55555-04-01 fund
            // account and has no counterparty row.
            hide();

            addOrRemoveSide(true);
            addOrRemoveTransFer(true);
            addOrRemoveProviston(false);

            showOrHideHBox(true);
            hBoxTradeDate.setDisable(false);

            accSetModel.selectFundAccount("55555-04-01");


            if (("0".equals(side) || "1".equals(side))
                    && !componentBox.getChildren().contains(hBoxRedeemDate)) {
                componentBox.getChildren().add(componentBox.getChildren().size() - 1, hBoxRedeemDate);
                hBoxRedeemDate.setVisible(true);
            }

            if (componentBox.getChildren().contains(hBoxCounterParty)) {
                componentBox.getChildren().remove(hBoxCounterParty);
                hBoxCounterParty.setVisible(false);
            }
        } else if (FOCUS.equals(couter)) {
            // FOCUS allows none of dividend, provision or transfer, hides the attachment rows,
            // fixes the trade date to today, selects the 99999-01-01 fund account and drops the
            // counterparty and redeem date rows.
            addOrRemoveSide(false);
            showOrHideHBox(false);
            addOrRemoveProviston(false);
            addOrRemoveTransFer(false);

            hBoxTradeDate.setDisable(true);
            tradeDate.setValue(LocalDate.now());

            accSetModel.selectFundAccount("99999-01-01");

            // With a fund already chosen, the agreement tips are laid out for FOCUS right away.
            if (refItem != null) {
                checkAggrementNeedToBeSigned();
            }

            if (componentBox.getChildren().contains(hBoxCounterParty)) {
                componentBox.getChildren().remove(hBoxCounterParty);
                hBoxCounterParty.setVisible(false);
            }

            if (componentBox.getChildren().contains(hBoxRedeemDate)) {
                componentBox.getChildren().remove(hBoxRedeemDate);
                hBoxRedeemDate.setVisible(false);
            }
        } else {
            // Any other platform allows dividend only and shows the counterparty row; buy sides
            // also get the redeem date row.
            hide();

            addOrRemoveSide(true);
            showOrHideHBox(true);
            addOrRemoveProviston(false);
            addOrRemoveTransFer(false);

            hBoxTradeDate.setDisable(false);


            if (("0".equals(side) || "1".equals(side))
                    && !componentBox.getChildren().contains(hBoxRedeemDate)) {
                componentBox.getChildren().add(componentBox.getChildren().size() - 1, hBoxRedeemDate);
                hBoxRedeemDate.setVisible(true);
            }

            if (!componentBox.getChildren().contains(hBoxCounterParty)) {
                componentBox.getChildren().add(componentBox.getChildren().size() - 1, hBoxCounterParty);
                hBoxCounterParty.setVisible(true);
            }
        }
    }

    /**
     * <ul>
     * <li>Fill instruction.</li>
     * <li>指令回填</li>
     * </ul>
     *
     * @throws MException the m exception
     */
    protected void fillInstruction() throws MException {
        // Requires instruction to be set. The portfolio list is rebuilt with the same filter as
        // initAcc.
        cmbPortfolio.getSelectionModel().clearSelection();

        Portfolio portf = new Portfolio();
        portf.setName("暂无投组名称");

        portf.setId(instruction.getPortfolioId());
        List<Portfolio> portfolioList = new ArrayList<>(portfolioModel.getPortfolios());
        //过滤掉没有账户的投组
        portfolioList.removeIf(portfolio -> portfolioModel.getMap(portfolio) == null
                || portfolioModel.getMap(portfolio).isEmpty());

        cmbPortfolio.getItems().setAll(portfolioList);
        // The placeholder carries only the instruction's portfolio id, so finding it depends on
        // Portfolio equality matching on that id; a portfolio the user cannot see aborts the fill.
        if (!cmbPortfolio.getItems().contains(portf)) {
            throw new MException(1, "回填投组信息失败,请确定是否有该投组的权限");
        }

        cmbPortfolio.getSelectionModel().select(portf);

        // The sub fund account is found from the cash account id of the instruction's first
        // account entry.
        subFund = portfolioModel
                .getSubFundAccountById(instruction.getOtcOrderDetail().getAccntSecInfo().get(0).getAccountId().getCashAccntId());

        if (subFund == null) {
            throw new MException(1, "回填失败,根据指令详情从投组模型获取二级账号失败");
        }

        // In instruction-entry mode the account ids come straight from the instruction and any
        // previous target fund is dropped.
        if (PART_TYPE_INSTRUCTION.equals(partType)) {
            refItemTarget = null;
            subFundAcc = instruction.getOtcOrderDetail().getAccntSecInfo().get(0).getAccountId().getCashAccntId();
            subSecAcc = instruction.getOtcOrderDetail().getAccntSecInfo().get(0).getAccountId().getSecAccntId();
        }
        // The fund reference is looked up by type, market and code; a missing one is reported at
        // the end of the fill.
        refItem = refMng.getItem(instruction.getSecType(), instruction.getSecMarket(), instruction.getSecurityCode());
        if (refItem != null) {
            updateNewPrice();
        }

        //通过资金账号判断交易平台
        if ("99999-04-01".equals(subFund.getCounterId())) {
            // Selecting the platform fires its listener; the rows are then restored so the redeem
            // date row reappears only when the panel's list contains it.
            cmbTradePlatform.getSelectionModel().select(SELL);
            hide();

            if (panelMap.get(panelType).contains(hBoxRedeemDate)
                    && !componentBox.getChildren().contains(hBoxRedeemDate)) {
                 componentBox.getChildren().add(componentBox.getChildren().size() - 1, hBoxRedeemDate);
            }

            if (!componentBox.getChildren().contains(hBoxCounterParty)) {
                componentBox.getChildren().add(componentBox.getChildren().size() - 1, hBoxCounterParty);
            }
        } else if ("55555-04-01".equals(subFund.getCounterId())) {
            // HCJK is restored the same way as SELL.
            cmbTradePlatform.getSelectionModel().select(HCJK);
            hide();
            if (panelMap.get(panelType).contains(hBoxRedeemDate)
                    && !componentBox.getChildren().contains(hBoxRedeemDate)) {
                componentBox.getChildren().add(componentBox.getChildren().size() - 1, hBoxRedeemDate);
            }
            if (!componentBox.getChildren().contains(hBoxCounterParty)) {
                componentBox.getChildren().add(componentBox.getChildren().size() - 1, hBoxCounterParty);
            }
        } else if ("99999-01-01".equals(subFund.getCounterId())) {
            // For FOCUS the agreement is shown ticked and locked, since the instruction already
            // exists.
            cmbTradePlatform.getSelectionModel().select(FOCUS);
            checkBoxAgreement.setSelected(true);
            checkBoxAgreement.setDisable(true);
        }

        // A fresh node whose raw value is set per side is used to select the side and later the
        // bonus type.
        MxNode node = new MxNode();
        txtCode.setText(instruction.getSecurityCode());
        lbName.setText(instruction.getSecurityName());

        trial();
        setRefItemInfo();
        queryValuationInfo(true);
        changeTable();
        lbUpdateFoundWay.setVisible(true);
        lbUpdateValuation.setVisible(true);
        lbCancelValuation.setVisible(true);
        lbCancelFoundWay.setVisible(true);

        //日期回填
        LocalDate trade = null;
        // Dates are stored as yyyyMMdd and must have at least eight characters; they are rebuilt
        // as yyyy-MM-dd for LocalDate.parse.
        if (!StringUtils.isEmpty(instruction.getTradeDate())) {
            StringBuilder tradeDa = new StringBuilder();
            tradeDa.append(instruction.getTradeDate().substring(0, 4)).append("-").append(instruction.getTradeDate().substring(4, 6))
                    .append("-").append(instruction.getTradeDate().substring(6, 8));
            trade = LocalDate.parse(tradeDa.toString());
        }

        LocalDate redeem = null;
        if (!StringUtils.isEmpty(instruction.getRedeemDate())) {
                StringBuilder redeemDa = new StringBuilder();
            redeemDa.append(instruction.getRedeemDate().substring(0, 4)).append("-").append(instruction.getRedeemDate().substring(4, 6))
                    .append("-").append(instruction.getRedeemDate().substring(6, 8));
            redeem = LocalDate.parse(redeemDa.toString());
        }

        // Each stored side fills its own amount or quantity with thousands separators and two
        // decimals, restores its dates, sets the side raw value and column visibility, and adjusts
        // the transfer and provision options.
        switch (instruction.getSide()) {
            case "SIDE_SUBSCRIBE":
                confirmedBuyAmt.setText(StringUtils.toThousands(Double.valueOf(instruction.getSubscribeAmt()), 2));
                tradeDate.getEditor().setText(instruction.getTradeDate());
                redeemDate.getEditor().setText(instruction.getRedeemDate());
                tradeDate.setValue(trade);
                redeemDate.setValue(redeem);
                node.setRaw("1");
                canBuyCol.setVisible(false);
                canSellCol.setVisible(false);
                addOrRemoveTransFer(false);
                addOrRemoveProviston(false);

                txtInterest.clear();

                refItemTarget = null;
                break;
            case "SIDE_CREATION":
                appliedBuyAmt.setText(StringUtils.toThousands(Double.valueOf(instruction.getSubscribeAmt()), 2));
                //交易日期
                tradeDate.getEditor().setText(instruction.getTradeDate());
                redeemDate.getEditor().setText(instruction.getRedeemDate());
                tradeDate.setValue(trade);
                redeemDate.setValue(redeem);
                node.setRaw("0");
                canBuyCol.setVisible(true);
                canSellCol.setVisible(false);
                addOrRemoveTransFer(false);
                addOrRemoveProviston(false);
                refItemTarget = null;
                break;
            case "SIDE_REDEEM":
                redeemQty.setText(StringUtils.toThousands(Double.valueOf(instruction.getRedeemQty()), 2));
                //交易日期
                tradeDate.getEditor().setText(instruction.getTradeDate());
                tradeDate.setValue(trade);
                node.setRaw("2");
                canBuyCol.setVisible(false);
                canSellCol.setVisible(true);
                addOrRemoveTransFer(false);
                addOrRemoveProviston(false);
                refItemTarget = null;
                break;
            case "SIDE_TRANSFER":
                redeemQty.setText(StringUtils.toThousands(Double.valueOf(instruction.getTransFerQty()), 2));
                //交易日期
                tradeDate.getEditor().setText(instruction.getTradeDate());
                tradeDate.setValue(trade);
                node.setRaw("4");
                canBuyCol.setVisible(false);
                canSellCol.setVisible(true);
                addOrRemoveTransFer(true);
                addOrRemoveProviston(false);
                // A transfer also restores the target fund from the instruction's underlying type,
                // market and code.
                refItemTarget = refMng.getItem(instruction.getUnderlyingSecType(), instruction.getUnderlyingSecMarket(), instruction.getUnderlyingSecurityCode());
                break;
            case "SIDE_CASH_DIVIDEND":
                bonusAmt.setText(StringUtils.toThousands(Double.valueOf(instruction.getBonusAmt()), 2));
                node.setRaw("3");
                bonusDate.getEditor().setText(instruction.getTradeDate());
                bonusDate.setValue(trade);
                canBuyCol.setVisible(false);
                canSellCol.setVisible(false);
                addOrRemoveTransFer(false);
                addOrRemoveProviston(false);
                refItemTarget = null;
                break;
            case "SIDE_DIVIDEND_REINVEST":
                bonusQty.setText(StringUtils.toThousands(Double.valueOf(instruction.getBonusQty()), 2));
                node.setRaw("3");
                bonusDate.getEditor().setText(instruction.getTradeDate());
                bonusDate.setValue(trade);
                canBuyCol.setVisible(false);
                canSellCol.setVisible(false);
                addOrRemoveTransFer(false);
                addOrRemoveProviston(false);
                refItemTarget = null;
                break;
            case "SIDE_PROVISTON":
                provistonQty.setText(StringUtils.toThousands(Double.valueOf(instruction.getProvistonQty()), 2));
                node.setRaw("5");
                // Provision quantity and date are locked except in instruction-entry mode.
                provistonQty.setDisable(true);

                provistonDate.getEditor().setText(instruction.getTradeDate());
                provistonDate.setValue(trade);
                provistonDate.setDisable(true);
                if (PART_TYPE_INSTRUCTION.equals(partType)) {
                    provistonQty.setDisable(false);
                    provistonDate.setDisable(false);
                }
                canBuyCol.setVisible(false);
                canSellCol.setVisible(false);
                addOrRemoveTransFer(false);
                addOrRemoveProviston(true);
                refItemTarget = null;

                // 业绩计提不用输入交易对手方
                if (componentBox.getChildren().contains(hBoxCounterParty)) {
                    componentBox.getChildren().remove(hBoxCounterParty);
                }
                break;
            default:
                break;
        }

        // The side is selected while the node still holds raw "3" for dividends; the node is then
        // reused with "0" for cash and "1" for reinvest to select the bonus type below.
        cmbSide.getSelectionModel().select(node);
        if ("SIDE_CASH_DIVIDEND".equals(instruction.getSide())) {
            node.setRaw("0");
        } else if ("SIDE_DIVIDEND_REINVEST".equals(instruction.getSide())) {
            node.setRaw("1");
        }

        // A transfer target shows its code, name, fund info and valuation read-only and reloads
        // quotas for it.
        if (refItemTarget != null) {
            txtTargetCode.setText(refItemTarget.getCode());
            lbTargetName.setText(refItemTarget.getName());

            checkLengthTarget(refItemTarget, txtTargetCode.getText().length());

            showRefItemInfo(true);
            lbUpdateValuation.setVisible(true);
            lbUpdateFoundWay.setVisible(true);
            lbCancelFoundWay.setDisable(true);
            lbCancelFoundWay.setVisible(true);
            lbCancelValuation.setVisible(true);

            lbCancelValuation.setDisable(true);

            updateTargetNewPrice();
            calRedeemAmount();

            cmbInvested.setDisable(true);
            cmbMethod.setDisable(true);

            trial();
            setRefItemInfo();
            queryValuationInfo(true);
        }

        cmbBonusType.getSelectionModel().select(node);

        // The counterparty list may not be loaded yet because initCounterParty runs in the
        // background.
        if (cmbCounterParty.getItems().size() == 0) {
            getCounterBanks();
        }
        // The stored counterparty and its first sub id are reselected.
        if (instruction.getOtcOrderDetail().getParty() != null) {
            for (CounterPartyAccount party : cmbCounterParty.getItems()) {
                if (party.getCounterParty().getId()
                        .equals(instruction.getOtcOrderDetail().getParty().getPartyId())) {
                    // 如果非空, 默认选第一个
                    if (instruction.getOtcOrderDetail().getParty().getPartySub().size() > 0) {
                        party.setSelectedAccNO(
                                instruction.getOtcOrderDetail().getParty().getPartySub().get(0).getPartySubId());
                    }
                    cmbCounterParty.getSelectionModel().select(party);
                }
            }
        }
        //推荐人代码
        if (FOCUS.equals(cmbTradePlatform.getSelectionModel().getSelectedItem())
                && (InstructionOtcFundBasePart.SUBSCRIBE_BUY.equals(panelType)
                || InstructionOtcFundBasePart.CREATION_BUY.equals(panelType))
                && instruction.getOtcOrderDetail().getParty() != null) {
            // For FOCUS buy orders the stored party id is the person code.
            personCode.setText(instruction.getOtcOrderDetail().getParty().getPartyId());
        }

        // 上传OA 合同等
        if (!"PART_TYPE_INSTRUCTION".equals(partType)) {
            // Outside instruction-entry mode the attachments come from the instruction; in that
            // mode the current attachment list is kept.
            attachmentList.setAll(instruction.getAttachments());
        }

        // Upload labels are reset, then each attachment's file name is shown by type; in
        // instruction-entry mode OA and contract keep their upload label visible, showing the
        // delete action for the ones that have a file.
        clearUpload();
        attachmentList.forEach(att -> {
            switch (att.getType()) {
                case "oa":
                    lbFileOA.setText(att.getFileName());
                    lbUploadOA.setVisible(false);
                    if ("PART_TYPE_INSTRUCTION".equals(partType)) {
                        lbUploadOA.setVisible(true);
                        lbUploadOA.setText(DELETE);
                    }
                    break;
                case "contract":
                    lbFileContract.setText(att.getFileName());
                    lbUploadContract.setVisible(false);
                    if ("PART_TYPE_INSTRUCTION".equals(partType)) {
                        lbUploadContract.setVisible(true);
                        lbUploadContract.setText(DELETE);
                    }
                    break;
                case "confirmation":
                    lbFileConfirmation.setText(att.getFileName());
                    lbUploadConfirmation.setVisible(false);
                    break;
                default:
                    break;
            }
            if ("PART_TYPE_INSTRUCTION".equals(partType)) {
                lbUploadOA.setVisible(true);
                lbUploadContract.setVisible(true);
            }
        });

        // The platform layout is reapplied now that side and rows are set.
        reloadByTradeCouter(cmbTradePlatform.getSelectionModel().getSelectedItem());

        checkAggrementNeedToBeSigned();

        if (refItem == null) {
            // A missing fund reference is reported after the fill, on the FX thread.
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "指令回填出错：未获取到静态行情"));
        }
    }

    /**
     * <ul>
     * <li>Sets the sec acc.</li>
     * <li>选择证券账号</li>
     * </ul>
     */
    @FXML
    public void setSecAcc() {
        // The account dialog needs the portfolio's accounts, so a portfolio must be chosen first.
        if (cmbPortfolio.getValue() == null) {
            alert.alert(Alert.AlertType.ERROR, "请先选择投组");
            return;
        }

        InstructionOtcAccSetDialog obj = of.create(InstructionOtcAccSetDialog.class);
        MxDialog dialog = df.create(obj, "选择证券账号");
        // The dialog is primed with the current account ids; on OK the ids are read back from
        // accSetModel and quotas and the account table are recomputed.
        obj.initCheck(subFundAcc, subSecAcc);

        if (dialog.launch().equals(ButtonType.OK)) {
            subFund = accSetModel.getSubFund();
            subFundAcc = accSetModel.getSubFundAcc();
            subSecAcc = accSetModel.getSubSecAcc();

            trial();
            changeTable();
        }
    }

    /**
     * <ul>
     * <li>Creates the table.</li>
     * <li>限额表</li>
     * </ul>
     */
    protected void createTable() {

        // Object name, index name and authority columns use custom cells that receive this part;
        // the current value column colours itself by threshold.
        colObjType.setCellValueFactory(data -> data.getValue().objTypeProperty());

        colObjName.setCellValueFactory(data -> data.getValue().objNameProperty());
        colObjName.setCellFactory(data -> new InstructionOtcFundBasePartObjNameCell(this));
        // 指标
        colIndexName.setCellValueFactory(data -> data.getValue().indexNameProperty());
        colIndexName.setCellFactory(data -> new InstructionOtcFundBasePartIndexNameCell(this));
        //设置颜色渲染
        colNowValue.setCellValueFactory(data -> data.getValue().nowValueProperty());
        colNowValue.setCellFactory(data -> new NowValueCell());

        //部门级警告
        colDeptAuthor.setCellValueFactory(data -> data.getValue().deptAuthorProperty());
        colDeptAuthor.setCellFactory(data -> new InstructionOtcFundBasePartDeptAuthorCell(this));
        colCompAuthor.setCellValueFactory(data -> data.getValue().compAuthorProperty());
        colCompAuthor.setCellFactory(data -> new InstructionOtcFundBasePartCompAuthorCell(this));
        tableTrial.setItems(trialList);

        tableTrial.setPlaceholder(new Label());

        TableUtils.orgnizeClmWidth(tableTrial);
    }

    /**
     * <ul>
     * <li>Sets the operation.</li>
     * </ul>
     *
     * @param attachment the attachment
     * @return the read only object wrapper
     */
    protected ReadOnlyObjectWrapper<Object> setOperation(WorkflowAttachment attachment) {
        // The one-element array lets the anonymous HBox's toString return text set after it is
        // created. Attachments marked new get a delete button, and every attachment gets a
        // download button in the three known part types; any other part type gets an empty box.
        final String[] opStr = { "" };
        HBox box = new HBox() {
            @Override
            public String toString() {
                return opStr[0];
            }
        };

        switch (partType) {
            case PART_TYPE_INSTRUCTION:
            case PART_TYPE_APPROVE:
            case PART_TYPE_CONFIRM:
                if (attachment.isNew()) {
                    Button btnDelete = new Button("删除");
                    btnDelete.getStyleClass().add("btnOperation");
                    box.setSpacing(10);
                    box.setAlignment(Pos.CENTER);
                    btnDelete.setOnAction(event -> delete(attachment));

                    opStr[0] = "删除";
                    box.getChildren().add(btnDelete);
                }
                Button btnDown = new Button("下载");
                btnDown.getStyleClass().add("btnOperation");
                box.setSpacing(10);
                box.setAlignment(Pos.CENTER);
                btnDown.setOnAction(event -> download(attachment));

                opStr[0] = "删除";
                box.getChildren().add(btnDown);
                break;
            default:
                break;
        }

        return new ReadOnlyObjectWrapper<>(box);
    }

    /**
     * Download.
     *
     * @param attachment the attachment
     */
    protected void download(WorkflowAttachment attachment) {
        try {
            // The attachment is fetched by its id and saved under its file name; failures are only
            // printed.
            Response response = https.doGet("/workflow/file/download?fileName="+attachment.getId());

            InputStream body = response.body().byteStream();

            if (body  != null) {
                ExcelUtils.saveFile(body, attachment.getFileName());
            }
        } catch (MException |Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Delete.
     *
     * @param attachment the attachment
     */
    protected void delete(WorkflowAttachment attachment) {
        // The attachment is removed only after the user confirms.
        if (alert.alert(Alert.AlertType.CONFIRMATION, "是否确认删除")) {
            attachmentList.remove(attachment);
        }
    }

    /**
     * Chooser file.
     *
     * @param type the type
     * @return the workflow attachment
     */
    protected WorkflowAttachment chooserFile(String type) {
        WorkflowAttachment attachment = null;

        // A cancelled chooser returns null. File names over 150 characters and files over 65535000
        // bytes are refused, e.g. a 70000000-byte file is rejected before upload.
        File file = fileChooser.get();
        if (file == null) {
            return null;
        }
        if (file.getName().length() > 150) {
            alert.alert(Alert.AlertType.ERROR, "文件上传失败,文件名超过长度限制限制：150");
            return null;
        }
        if (file.length() > 65535000) {
            alert.alert(Alert.AlertType.ERROR, "文件上传失败,超过大小限制：64M");
            return null;
        }
        try {
            // The uploaded attachment is tagged with its type and marked new so setOperation
            // offers delete for it.
            attachment = workflowTemplateApi.uploadAttachment(file);
            attachment.setType(type);
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            return null;
        }
        attachment.setNew(true);

        // Fund-size attachments go to their own list, used only by updateValuationInfo; all others
        // go into the instruction's attachment list.
        if (FUND_SIZE_TYPE.equals(type)) {
            fundSizeAttachmentList.add(attachment);
        } else {
            attachmentList.add(attachment);
        }
        return attachment;
    }

    /**
     * Upload file.
     *
     * @param lbOpera the lb opera
     * @param type    the type
     */
    protected void uploadFile(Label lbOpera, String type) {
        String txt = lbOpera.getText();
        // The file-name label is taken as the first child of the action label's parent HBox, so
        // that layout must hold.
        Label lbName = (Label)((HBox)lbOpera.getParent()).getChildren().get(0);
        //删除
        if (txt.equals(DELETE)) {
            String name= lbName.getText();
            boolean succeed = delete(name, type);
            if (succeed) {
                lbOpera.setText(ADD);
                lbName.setText("");
            }

        } else if (txt.equals(ADD)) { //附件
            WorkflowAttachment att = chooserFile(type);

            if (att != null) {
                lbOpera.setText(DELETE);
                lbName.setText(att.getFileName());
            }
        }

    }

    /**
     * Delete.
     *
     * @param name the name
     * @param type the type
     * @return the boolean
     */
    protected boolean delete(String name, String type) {
        if (alert.alert(Alert.AlertType.CONFIRMATION, "是否确认删除")) {
            // Fund-size deletion clears the whole fund-size list; other types remove the first
            // attachment whose file name matches. Returning right after the removal ends the loop
            // before the iterator is used again.
            if (FUND_SIZE_TYPE.equals(type)) {
                if (!fundSizeAttachmentList.isEmpty()) {
                    fundSizeAttachmentList.clear();
                }
                lbFileScaleAttachment.setText("");
                return true;
            } else {
                Iterator<WorkflowAttachment> iterator = attachmentList.iterator();

                while (iterator.hasNext()) {
                    WorkflowAttachment att = iterator.next();
                    if (att.getFileName().equals(name)) {
                        attachmentList.remove(att);
                        return true;


                    }
                }
            }
        }
        return false;
    }

    /**
     * <ul>
     * <li>Gets the confirm symbol.</li>
     * </ul>
     *
     * @return the confirm symbol
     */
    public String getConfirmSymbol() {
        return confirmSymbol;
    }

    /**
     * <ul>
     * <li>Sets the confirm symbol.</li>
     * </ul>
     *
     * @param confirmSymbol the new confirm symbol
     */
    public void setConfirmSymbol(String confirmSymbol) {
        this.confirmSymbol = confirmSymbol;
    }

    public ITradeModel getModel() {
        return null;
    }

    /**
     * Clear info.
     */
    protected void clearInfo() {
        // Clearing the portfolio selection fires the portfolio listener, which empties account
        // state and platforms; selecting the first side rebuilds the panel.
        refItem = null;
        refItemTarget = null;
        cmbPortfolio.getSelectionModel().clearSelection();
        bonusAmt.setText("");
        bonusQty.setText("");
        confirmedBuyAmt.setText("");
        redeemDate.getEditor().setText("");
        redeemDate.setValue(null);
        appliedBuyAmt.setText("");
        redeemDate.getEditor().setText("");
        redeemQty.setText("");
        redeemAmt.setText("");

        cmbSide.getSelectionModel().select(0);
        cmbBonusType.getSelectionModel().select(0);

        cmbCounterParty.getSelectionModel().clearSelection();

        attachmentList.clear();
        fundSizeAttachmentList.clear();
        trialList.clear();
        TableUtils.autoResizeColumns(tableTrial);
        lbssuer.setText("");
        lbScale.setText("");
        lbOpenDay.setText("");

        hide();

        clearUpload();
        showRefItemInfo(false);
        showValuationInfo(false);

        personCode.setText("");

        txtCode.clear();
        txtTargetCode.clear();

        lbName.setText("");
        lbTargetName.setText("");
        provistonQty.setText("");
        txtConfirmProvistonQty.setText("");
    }

    /**
     * Show ref item info.
     *
     * @param show the show
     */
    protected void showRefItemInfo(boolean show) {
        // Hiding clears issuer, scale, open day and both combos; the combos are enabled only when
        // showing.
        if (!show) {
            lbssuer.setText("");
            lbScale.setText("");
            lbOpenDay.setText("");

            cmbInvested.getSelectionModel().clearSelection();
            cmbMethod.getSelectionModel().clearSelection();
        }
        cmbInvested.setDisable(!show);
        cmbMethod.setDisable(!show);
        lbUpdateFoundWay.setVisible(show);

        lbCancelFoundWay.setVisible(show);
    }

    /**
     * Show valuation info.
     *
     * @param show the show
     */
    protected void showValuationInfo(boolean show) {
        // Hiding clears the valuation fields and the scale attachment; showing enables the fields
        // and the cancel action.
        if (!show) {
            txtNewUnitCost.clear();
            txtNewScale.clear();
            txtParentFundSize.clear();
            lbFileScaleAttachment.setText("");
            lbUploadScaleAttachment.setText(ADD);
        }
        txtNewUnitCost.setDisable(!show);
        txtNewScale.setDisable(!show);
        txtParentFundSize.setDisable(!show);
        lbCancelValuation.setDisable(!show);

        lbUpdateValuation.setVisible(show);

        lbCancelValuation.setVisible(show);
    }



    /**
     * Clear upload.
     */
    protected void clearUpload() {
        // Every upload slot returns to empty with its add action visible.
        lbFileOA.setText("");
        lbFileContract.setText("");
        lbFileConfirmation.setText("");
        lbUploadOA.setText(ADD);
        lbUploadOA.setVisible(true);
        lbUploadContract.setText(ADD);
        lbUploadContract.setVisible(true);
        lbUploadConfirmation.setText(ADD);
        lbUploadConfirmation.setVisible(true);
    }

    /**
     * <ul>
     * <li>Isconfirm.</li>
     * <li>下达指令确认弹框</li>
     * </ul>
     *
     * @param newInsReq the new ins req
     * @return the boolean
     */
    protected Boolean isconfirm(NewInstructionReq newInsReq) {
        InstructionOtcFundDialog obj = of.create(InstructionOtcFundDialog.class);
        // The portfolio and counterparty names are written into the request so the dialog can
        // display them; they stay in the request that is sent.
        newInsReq.getInstruction().setPortfolioName(this.cmbPortfolio.getValue().getName());
        OtcOrderDetail detail = (OtcOrderDetail)newInsReq.getInstruction().getDetail();
        if (cmbCounterParty.getValue() != null) {
            detail.setCounterPartyName(cmbCounterParty.getValue().getCounterParty().getName());
        }
        obj.setDialog(newInsReq);
        // The title uses confirmSymbol followed by the confirm word when set, otherwise a default
        // title.
        MxDialog dialog =
                df.create(obj, StringUtils.isEmpty(confirmSymbol) ? "下达指令确认" : confirmSymbol + "确认");

        // Only OK counts as confirmation; closing the dialog any other way cancels.
        if (dialog.launch() != ButtonType.OK) {
            return false;
        }
        return true;
    }

    /**
     * 限额查询
     */
    @FXML
    protected void trial() {
        // Quota trial runs only with gs and without jg.
        if (jg || !gs) {
            return;
        }

        Portfolio portfolio = cmbPortfolio.getSelectionModel().getSelectedItem();

        String side = cmbSide.getValue().getRaw();

        // Without a portfolio, or without a fund on a non-transfer side, the trial list is
        // emptied.
        if (portfolio == null || (refItem == null && !"4".equals(side))) {
            trialList.clear();
            TableUtils.autoResizeColumns(tableTrial);
            return;
        }
        GetQuotaValueReq req = new GetQuotaValueReq();
        //投组id
        req.setPortfolioId(portfolio.getId());

        //产品id, 二级账号查缓存
        try {
            // The product id is added only when the sub fund's parent account belongs to a product
            // listed among the fund account products; failures leave it out.
            Account account = accountMng.getAccountFromCache(subFund.getParentExtAccntId());

            List<String> productIds = fundAccMng.getProductIds();
            if (account != null) {
                if (productIds.contains(account.getProductId())) {
                    req.setProductId(account.getProductId());
                }
            }
        } catch (MException e) {
            logger.error("获取场外基金账号产品出错", e);
        }


        try {
            // Every asset group of the user's post that contains this portfolio is added to the
            // query; failures are logged and the query goes on without them.
            List<String> assetGrpIdsByPost = grpAai.getAssetGrpIdsByPost(baseApi.getPostId());
            for (String assetId : assetGrpIdsByPost) {
                PAssetgroupService.AssetGroup assetGrpDetail = grpAai.getAssetGrpDetail(assetId);
                if (assetGrpDetail.getPortfolioIdList().contains(portfolio.getId())) {
                    req.getAssetGroupId().add(assetId);
                }
            }
        } catch (MException | Exception e1) {
            logger.error("查询资产组出错", e1);
        }

        // The sub fund is remembered by parent account id so queryTreshold can name account-level
        // quotas by investor id.
        mapTrial.put(subFund.getParentExtAccntId(), subFund);
        req.setAccountId(subFund.getParentExtAccntId());

        Instrument inst = new Instrument();
        // Outside transfer the primary fund is checked; a transfer checks the target fund and
        // clears the list when none is chosen.
        if (!"4".equals(side)) {
            inst.setSecurityId(refItem.getCode());
            inst.setSymbol(refItem.getName());
            inst.setSecurityType(refItem.getType());
            inst.setMarket(refItem.getMarket());
        } else {
            if (refItemTarget == null) {
                trialList.clear();
                TableUtils.autoResizeColumns(tableTrial);

                return;
            }

            inst.setSecurityId(refItemTarget.getCode());
            inst.setSymbol(refItemTarget.getName());
            inst.setSecurityType(refItemTarget.getType());
            inst.setMarket(refItemTarget.getMarket());
        }

        req.setInstrument(inst);

        try {
            // An empty answer clears the table; otherwise each quota value is enriched with its
            // settings and thresholds.
            List<QuotaValue> listQuota = quotaApi.getQuotaValue(req);
            if (listQuota == null || listQuota.isEmpty()) {
                trialList.clear();
                TableUtils.autoResizeColumns(tableTrial);

                logger.info(new StringBuilder("trial is Empty , getQuotaValue resp : ")
                        .append(listQuota).toString());
                return;
            }
            trialList.setAll(queryTreshold(listQuota, portfolio.getName()));
            TableUtils.autoResizeColumns(tableTrial);
        } catch (MException | Exception e) {
            logger.error(e, e);
            alert.alert(Alert.AlertType.ERROR, "限额查询出错" + e.getMessage());
        }
    }

    /**
     * Query treshold.
     *
     * @param list       the list
     * @param portfolios the portfolios
     * @return the collection
     * @throws MException the m exception
     */
    protected Collection<RiskMonitor> queryTreshold(List<QuotaValue> list, String portfolios)
            throws MException {

        // One quota-detail call is made per quota value; results are keyed by quota id, so a
        // repeated id keeps only its last monitor.
        Map<Integer, RiskMonitor> map = new HashMap<>();
        GetThresholdListReq req = new GetThresholdListReq();
        for (QuotaValue quotaV : list) {
            GetQuotaDetailReq quotaDetailReq = new GetQuotaDetailReq();
            quotaDetailReq.setQuotaId(quotaV.getQuotaId());
            Quota quota = quotaSetApi.getQuotaDetail(quotaDetailReq);
            RiskMonitor rm = new RiskMonitor();
            rm.update(quotaV);
            rm.update(quota);

            // The object name is resolved by type: portfolio name, product name, group name from
            // cache, otherwise the investor id of the account recorded by trial, or blank.
            if ("投资组合".equals(rm.getObjType())) {
                rm.setObjName(portAccModel.getPortfolioNameById(rm.getObjName()));
            } else if ("产品".equals(rm.getObjType())) {
                rm.setObjName(pmng.getProductDetailFromCache(rm.getObjName()).getName());
            } else if ("产品组".equals(rm.getObjType()) || "账户组".equals(rm.getObjType()) || "投资组合组".equals(rm.getObjType())
                    || "混合组".equals(rm.getObjType())) {
                rm.setObjName(grpService.getCacheAsset(rm.getObjName()));
            } else {
                rm.setObjName(mapTrial.get(rm.getObjName()) == null ? "" : mapTrial.get(rm.getObjName()).getInvestId());
            }

            map.put(quotaV.getQuotaId(), rm);
        }

        // All collected quota ids are sent in one threshold request.
        req.setQuotaIds(Arrays.asList(map.keySet().stream().toArray(Integer[]::new)));

        List<QuotaThreshold> listThreshold = quotaSetApi.getThresholdList(req);
        // A null threshold answer returns an empty list instead of monitors without thresholds;
        // thresholds for unknown quota ids are ignored.
        if (listThreshold == null) {
            return new ArrayList<>();
        }
        listThreshold.forEach(threshold -> {
            RiskMonitor rm = map.get(threshold.getQuotaId());
            if (rm != null) {
                rm.update(threshold);
            }
        });
        return map.values();
    }

    /**
     * 更新refItem详细信息.
     */
    protected void setRefItemInfo() {
        // Fund info follows the target on the transfer side and the primary fund otherwise;
        // without the needed reference the info is cleared.
        String side = cmbSide.getValue().getRaw();
        if (refItem == null && !"4".equals(side)) {
            showRefItemInfo(false);
            return;
        }
        if (refItemTarget == null && "4".equals(side)) {
            showRefItemInfo(false);
            return;
        }
        //通过ref获取基金投资标的和发行方式
        OtcRefItem otc;
        if ("4".equals(side)) {
            // The reference must be an OtcRefItem; its fund info is queried only when it is not
            // yet loaded.
            otc = OtcRefItem.class.cast(refItemTarget);
            //如果已经查询了 则不会重复查询
            if (otc.isNeedQuery()) {
                refMng.queryFundInfo(refItemTarget);
            }
        } else {
            otc = OtcRefItem.class.cast(refItem);
            //如果已经查询了 则不会重复查询
            if (otc.isNeedQuery()) {
                refMng.queryFundInfo(refItem);
            }
        }

        //联动对手方
        for (CounterPartyAccount cpa : cmbCounterParty.getItems()) {
            if (cpa.getCounterParty().getName().equals(otc.getIssuer())) {
                cmbCounterParty.getSelectionModel().select(cpa);
            }
        }

        lbssuer.setText(otc.getIssuer());
        lbScale.setText(StringUtils.toStr(otc.getIssueSize(), 2));
        lbOpenDay.setText(otc.getNextOpenDate());

        cmbInvested.getSelectionModel().select(otc.getInvestedTarget());
        // Returning inside forEach only ends the current iteration, so if several issuance ways
        // match, the last one stays selected.
        cmbMethod.getItems().forEach(node -> {
            if (node.getValue().equals(String.valueOf(otc.getIssueType()))) {
                cmbMethod.getSelectionModel().select(node);
                return;
            }
        });
    }

    /**
     * 修改标的静态行情
     * @return 是否修改成功
     */
    protected boolean updateFundInfo() {
        //更新
        UpdateSecurityReq req = new UpdateSecurityReq();
        // Sends issuer, invested target and issuance way for the primary fund; on success the
        // cached OtcRefItem is updated too, so the view shows the new values without another
        // query.
        req.setMarket(refItem.getMarket());
        req.setSecurityId(refItem.getCode());
        req.setSecurityType(refItem.getType());

        FundInfo fund = new FundInfo();
        Security security = new Security();
        Instrument inst = new Instrument();

        inst.setSecurityId(refItem.getCode());
        inst.setSymbol(refItem.getName());
        inst.setMarket(refItem.getMarket());

        security.setInstrument(inst);
        fund.setSecurity(security);

        FundParams param = new FundParams();
        OtcRefItem otc = OtcRefItem.class.cast(refItem);
        param.setIssuer(otc.getIssuer());
        param.setInvestedTarget(cmbInvested.getValue());
        param.setIssueType(cmbMethod.getValue().getValue());

        fund.setParams(param);
        req.setFund(fund);

        try {
            maintenanceApi.updateSecurity(req);

            alert.alert(Alert.AlertType.INFORMATION, "标的信息修改成功！");

            //同步refItem
            otc.setInvestedTarget(param.getInvestedTarget());
            otc.setIssueType(param.getIssueType());
            return true;
        } catch (MException e) {
            logger.error("标的信息修改失败！", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }

        return false;
    }

    /**
     * 查询估值
     *
     * @param overWrite 是否覆盖输入框
     */
    protected void queryValuationInfo(boolean overWrite) {
        try {
            // Valuation follows the target on the transfer side and the primary fund otherwise;
            // without the needed reference the fields are cleared and locked.
            String side = cmbSide.getValue().getRaw();
            if (refItem == null && !"4".equals(side)) {
                txtNewUnitCost.clear();
                txtNewScale.clear();
                txtParentFundSize.clear();
                lbFileScaleAttachment.setText("");
                lbUploadScaleAttachment.setText(ADD);
                lbCancelValuation.setDisable(true);

                fundSizeAttachmentList.clear();
                txtNewUnitCost.setDisable(true);
                txtNewScale.setDisable(true);
                txtParentFundSize.setDisable(true);

                return;
            }
            if (refItemTarget == null && "4".equals(side)) {
                txtNewUnitCost.clear();
                txtNewScale.clear();
                txtParentFundSize.clear();
                lbFileScaleAttachment.setText("");
                lbUploadScaleAttachment.setText(ADD);
                lbCancelValuation.setDisable(true);

                fundSizeAttachmentList.clear();
                txtNewUnitCost.setDisable(true);
                txtNewScale.setDisable(true);
                txtParentFundSize.setDisable(true);

                return;
            }
            GetValuationReq req = new GetValuationReq();
            if ("4".equals(side)) {
                req.setMarket(refItemTarget.getMarket());
                req.getSecurityId().add(refItemTarget.getCode());
            } else {
                req.setMarket(refItem.getMarket());
                req.getSecurityId().add(refItem.getCode());
            }
            //默认使用最后一次估值
            String endDate = LocalDate.now().toString().replace("-", "");
            req.setEndDate(endDate);

            List<Valuation> listVal = valuationApi.getValuation(req);
            String newUnitCost = "0";
            String newScale = "0";
            String newParentFundSize = "0";

            // The first result fills unit cost (4 decimals), scale and parent size (2 decimals); a
            // mark holding attachment JSON shows its file name with the delete action.
            if (listVal != null && listVal.size() > 0) {
                valuation = listVal.get(0);
                newUnitCost = StringUtils.toStr(valuation.getNetValue(), 4);
                newScale = StringUtils.toStr(valuation.getFundSize(), 2);
                newParentFundSize = StringUtils.toStr(valuation.getParentFundSize(), 2);
                //如果有附件
                if (valuation.getMark() != null && gson.fromJson(valuation.getMark(), WorkflowAttachment.class) != null) {
                    WorkflowAttachment attachment = gson.fromJson(valuation.getMark(), WorkflowAttachment.class);
                    lbFileScaleAttachment.setText(attachment.getFileName());
                    lbUploadScaleAttachment.setText(DELETE);
                } else {
                    lbFileScaleAttachment.setText("");
                    lbUploadScaleAttachment.setText(ADD);
                }
            } else {
                // With no valuation a fresh empty one is kept so updateValuationInfo always has an
                // object to fill, and the fields are written as "0".
                valuation = new Valuation();
                lbFileScaleAttachment.setText("");
                lbUploadScaleAttachment.setText(ADD);
            }
            // Loading a stored valuation closes upload permission until the user edits scale or
            // parent size again.
            canUpdate.setValue(false);

            // The fields are overwritten only when asked; the account table is then recomputed
            // from the new unit cost.
            if (overWrite) {
                txtNewUnitCost.setText(newUnitCost);
                txtNewScale.setText(newScale);
                txtParentFundSize.setText(newParentFundSize);
            }
            changeTable();
        } catch (MException | Exception e) {
            logger.error("获取基金净值出错 ", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }
    /**
     * 因权限校验过滤后的NodeMap
     */
    protected void checkRights(MxNode node) {

        // A copy is iterated because sides without the matching right are removed from the node's
        // own list.
        List<MxNode> list = new ArrayList<> (node.getNodes());

        for (MxNode no : list) {
            if (!rightsModel.registerCheck(BsDict.NEW_INSTRUCTION_SIDE_FUNC.get(no.getRaw()))) {
                node.removeNode(no.getRaw());
            }
        }
    }

    /**
     * 更新估值
     */
    protected boolean updateValuationInfo() {
        // Scale may not exceed parent fund size, e.g. 120 against 100 is refused.
        double newUnitCost = StringUtils.parseDouble(txtNewUnitCost.getText());
        double newScale = StringUtils.parseDouble(txtNewScale.getText());
        double parentFundSize = StringUtils.parseDouble(txtParentFundSize.getText());

        if (newScale > parentFundSize) {
            alert.alert(Alert.AlertType.ERROR, "修改基金估值信息，最新规模不得大于母基金规模");
            return false;
        }

        // Changing scale or parent size against the stored valuation needs a newly uploaded
        // attachment; changing only the unit cost does not.
        if (fundSizeAttachmentList.isEmpty() && (newScale != valuation.getFundSize() || parentFundSize != valuation.getParentFundSize())) {
            alert.alert(Alert.AlertType.ERROR, lbFileScaleAttachment.getText().isEmpty() ? "修改基金估值信息，请先上传附件" : "修改基金估值信息，请重新上传附件");
            return false;
        }

        // A new attachment is stored as JSON in the mark; if the file label is empty the mark is
        // cleared.
        if (!fundSizeAttachmentList.isEmpty()) {
            valuation.setMark(gson.toJson(fundSizeAttachmentList.get(0)));
        }

        if (lbFileScaleAttachment.getText().isEmpty()) {
            valuation.setMark("");
        }

        valuation.setNetValue(newUnitCost);
        valuation.setFundSize(newScale);
        valuation.setParentFundSize(parentFundSize);

        try {
            PutValuationReq req = new PutValuationReq();
            // The valuation is saved for the target on the transfer side and the primary fund
            // otherwise, dated today; on success the stored values are reloaded and pending
            // uploads dropped.
            RefItem valItem = "4".equals(cmbSide.getValue().getRaw()) ? refItemTarget : refItem;
            valuation.setMarket(valItem.getMarket());
            valuation.setSecurityId(valItem.getCode());
            String endDate = LocalDate.now().toString().replace("-", "");
            valuation.setTradingDate(endDate);
            req.setValuation(valuation);

            valuationApi.updateValuation(req);

            alert.alert(Alert.AlertType.INFORMATION, "估值信息修改成功！");
            queryValuationInfo(true);
            fundSizeAttachmentList.clear();
            return true;
        } catch (MException |Exception e) {
            logger.error("估值信息修改失败！", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
        return false;
    }

    /**
     * Gets side node.
     *
     * @return the side node
     */
    public MxNode getSideNode() {
        return sideNode;
    }

    /**
     * Sets side node.
     *
     * @param sideNode the side node
     */
    public void setSideNode(MxNode sideNode) {
        this.sideNode = sideNode;
    }

    /**
     * <ul>
     * <li>The type Attach type table cell.</li>
     * </ul>
     *
     * @param <S> the type parameter
     */
    class AttachTypeTableCell<S> extends TableCell<S, String> {

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);

            // Known attachment types get display names; other types show blank and empty cells
            // show nothing.
            if (!empty && item != null) {
                if ("oa".equals(item)) {
                    setText("OA");
                } else if ("contract".equals(item)) {
                    setText("合同");
                } else if ("confirmation".equals(item)) {
                    setText("份额确认书");
                } else {
                    setText("");
                }
            } else {
                setText(null);
            }
        }
    }

    /**
     * <p>
     * <ul>
     * <li>The type Now value cell.</li>
     * </ul>
     * </p>
     */
    public class NowValueCell extends TableCell<RiskMonitor, String> {
        /** The Label. */
        protected Label label = new Label();

        @Override
        public void updateItem(String value, boolean empty) {
            try {
                // Colour depends on the row's thresholds: above a non-zero company value shows
                // red, else above a non-zero department value shows orange, else normal text. E.g.
                // now 85 with company 80 is red; now 75 with company 80 and department 70 is
                // orange; a zero threshold never triggers.
                if (value == null || empty) {
                    setGraphic(null);
                    return;
                }
                label.setText(value);
                RiskMonitor riskM = getTableRow().getItem();
                if (riskM.getNowVal() > riskM.getCompVal() && riskM.getCompVal() != 0) {
                    //公司级别
                    label.setStyle("-fx-text-fill:-fx-global-red");
                } else if (riskM.getNowVal() > riskM.getDeptVal() && riskM.getDeptVal() != 0) {
                    //部门级别
                    label.setStyle("-fx-text-fill:#EEBB55");
                } else {
                    label.setStyle("-fx-text-fill:-fx-global-text-color");
                }
                setGraphic(label);
                // The full value is also shown in a wrapping tooltip; errors while rendering are
                // logged and leave the cell as it was.
                Tooltip tooltip = new Tooltip(value);
                tooltip.setMaxWidth(400);
                tooltip.setWrapText(true);
                setTooltip(tooltip);
            } catch (Exception e) {
                logger.error(new StringBuilder("SideCell update error : ").append(e.getMessage()).toString());
            }

        }

    }
}
