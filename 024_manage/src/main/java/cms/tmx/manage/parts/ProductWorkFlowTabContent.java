/*
 * Builds a JavaFX tab that assigns an approval workflow template to each account of the common
 * product and edits that template's per-step settings in a table. initialize wires the combos and
 * table cells, then loads accounts and templates on the injected executor and hands the results to
 * the FX thread, where the first account is selected. Selecting an account (selectOne) loads its
 * posts, classifications and stored assignment, then reselects the template in cmbFlow, whose
 * listener fills tableStep with stored or default step settings. Cell editors write straight back
 * into each AccntStepAttribute, and save() validates those objects and updates, replaces or
 * creates the account's assignment through WorkFlowMngServiceImpl.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.search.BaseAutoCompletion;
import cms.tmx.control.search.BaseSuggestion;
import cms.tmx.control.search.Search;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.Account;
import cms.tmx.entity.Post;
import cms.tmx.entity.Product;
import cms.tmx.entity.Role;
import cms.tmx.entity.SecClassify;
import cms.tmx.entity.TradeCounter;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.factory.AccountStepAttributeFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxNodePwf;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AccountGrpMngServiceImpl;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.CurCmbModel;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.manage.models.ProductMngModel;
import cms.tmx.manage.models.TradeCounterServiceImpl;
import cms.tmx.manage.models.WorkFlowMngServiceImpl;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.MathUtils;
import cms.tmx.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.util.Duration;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

/**
 * 指令审批流模板Content
 */
@SuppressWarnings("unchecked")
public class ProductWorkFlowTabContent extends MxTabContent {

    /**
     * Accounts of the selected product; its items are mlist's list, and a mouse click on it runs
     * selectOne to load that account's settings.
     */
    @FXML
    private TableView<Account> tableAccnt;

    @FXML
    private TableColumn<Account, String> index;

    @FXML
    private TableColumn<Account, String> brokerId;

    @FXML
    private TableColumn<Account, String> tradePlatformId;

    /**
     * Options come from the "target" node built in initCombox; after a template loads, the
     * listener in bind selects the first step's target here.
     */
    @FXML
    private ComboBox<MxNode> cmbArr; //审批对象

    @FXML
    private Label lbMsg; //提示消息

    /**
     * Picking a template here is what fills tableStep, because the selection listener in bind does
     * all the loading; code that must reload the same template clears the selection first so the
     * listener fires again.
     */
    @FXML
    private ComboBox<WorkFlowDescriptor> cmbFlow; //指令流列表

    /**
     * Rows are the selected template's own step objects, so editors built by the cell factories
     * write into those objects and save() reads them back from the table items.
     */
    @FXML
    private TableView<AccntStepAttribute> tableStep; //审批详情列表

    @FXML
    private TableColumn<AccntStepAttribute,String> indexS;

    @FXML
    private TableColumn<AccntStepAttribute,Boolean> frozenCapital; //是否冻结资金

    @FXML
    private TableColumn<AccntStepAttribute,Boolean> distributeFlag; //是否分发

    @FXML
    private TableColumn<AccntStepAttribute, GridPane> objIds; //审批角色

    /**
     * Shows the step's enableAction mask as checked options; the combo is always disabled, so it
     * only displays the value.
     */
    @FXML
    private TableColumn<AccntStepAttribute, CheckComboBox<MxNode>> enableAction; //所允许操作（审批权限）

    /**
     * This column and the side and sponsor columns are shown only when the THREE_RISK template is
     * selected; the cmbFlow listener toggles their visibility on each template change.
     */
    @FXML
    private TableColumn<AccntStepAttribute,GridPane> approvalClassify;

    /**
     * Shown only for the FOUR template, and its text field only in step 3.
     */
    @FXML
    private TableColumn<AccntStepAttribute,GridPane> orderAmount;

    @FXML
    private TableColumn<AccntStepAttribute,GridPane> approvalSide;

    @FXML
    private TableColumn<AccntStepAttribute,GridPane> approvalSpon;

    /**
     * Column shown for THREE_RISK and THREE; DxxxCheckBoxTableCell further hides the box on every
     * row except step 2.
     */
    @FXML
    private TableColumn<AccntStepAttribute,Boolean> fastApr;

	/**
	 * Approvers currently checked in step 1, as Post or Role objects; the step 2 sponsor combo
	 * offers exactly these, and a listener rebuilds its items whenever this list changes.
	 */
	private ObservableList<MxObject> sponsors = FxUtils.newList();
	
	/**
	 * Ids checked as sponsors in step 2; a step 1 approver whose id is listed here cannot be
	 * unchecked. Cleared together with sponsors whenever the selected template changes.
	 */
	private ObservableList<String> sponsorIds = FxUtils.newList();

    @FXML
    private Label labSuccess;

    @FXML
    public Button btnSave;

    @Inject
    private ProductMngModel productMngModel;

    @Inject
    private ExecutorService exe;

    @Inject
    private TradeCounterServiceImpl counterMng;

    @Inject
    private WorkFlowMngServiceImpl workFlowMng;

    @Inject
    private AccountStepAttributeFactory af;

    @Inject
    private MxAlert mAlert;

    @Inject
    private PostMngServiceImpl postMng;

    @Inject
    private AccountMngServiceImpl accountMng;

    @Inject
    private AccountGrpMngServiceImpl accountGrpMng;

    /**
     * Rights service; its registerCheck result decides canUpdate during initialize.
     */
    @Inject
    private IUiRightService model;

    private Product selectProduct;

    /**
     * Last account loaded by selectOne; restored as the table selection when the user declines to
     * discard unsaved edits.
     */
    private Account oldAccount;

    /**
     * True while edits are pending: cell editors and failed saves set it, loads and successful
     * saves clear it, and selectOne asks for confirmation before discarding when it is true.
     */
    private BooleanProperty save = new SimpleBooleanProperty(false);

    /**
     * Set to true each time an account's settings are loaded; exposed through changeProperty and
     * its accessors.
     */
    private BooleanProperty change = new SimpleBooleanProperty(false);

    /**
     * Edit right: the template combo and the per-step combos and text fields bind their disable
     * state to its negation, so without the right they stay read-only.
     */
    private BooleanProperty canUpdate = new SimpleBooleanProperty(true);

    /**
     * Holds the loaded accounts; its list backs tableAccnt and is replaced by update() on the FX
     * thread after loading.
     */
    private MxList<Account> mlist = new MxList<>();

    /**
     * Items of cmbFlow, appended once loading finishes.
     */
    private ObservableList<WorkFlowDescriptor> flows = FxUtils.newList();

    /**
     * Templates by id; an id is added only once, so running initDefaultValue again adds no
     * duplicates to flows. Also used to find the template object to select for an account.
     */
    private Map<Integer,WorkFlowDescriptor> mapFlow = new HashMap<>();

    /**
     * Stored step settings keyed by account id, template id and step id joined without separators;
     * account A1, template 3, step 2 gives the key A132.
     */
    private Map<String,AccntStepAttribute> mapStep = new HashMap<>();

    /**
     * Assignment descriptor per account id, as loaded by selectOne or written by save; a null
     * value means the account's assignment was just removed.
     */
    private Map<String,WorkFlowDescriptor> relationMap = new HashMap<>();

    /**
     * Posts linked to the selected account; items of the approver and sponsor combos.
     */
    private ObservableList<Post> listPost = FxUtils.newList();

    /**
     * Classifications of the account's party and its offspring parties; items and suggestions of
     * the classification editor.
     */
    private ObservableList<SecClassify> listSecClassify = FxUtils.newList();

	
	private static final Logger logger = LogManager.getLogger(ProductWorkFlowTabContent.class);

    /**
     * Source of the action options; setOperateAction looks up nodes whose raw value is a power of
     * two.
     */
    private MxNode actionNode;

    @FXML
    private GridPane gridSetting;

    @Inject
    private PartyMngServiceImpl partyMng;

    @FXML
    private ComboBox<MxNodePwf> comInstType;

    @FXML
    private Label lbInstType;

    @FXML
    private ComboBox<MxNode> cmbFreeze;

    @FXML
    private TextField txtFreeze;

    /**
     * Supplies the cell factory and check state for comInstType.
     */
    private CurCmbModel instModel= new CurCmbModel();

    /**
     * Raw value of the instruction-type option that starts checked and cannot be unchecked.
     */
    private static final String DEFAULT_NODE = "4"; //默认执行指令类型
    /**
     * Start value of txtFreeze.
     */
    private static final String DEFAULT_FREEZE = "10.00"; //默认冻结比例 10%

    /**
     * Template ids compared with WorkFlowDescriptor.getId(); they choose default step settings in
     * bind, the optional columns shown, and the extra note in setMstText.
     */
    private final static int TWO_INST = 3; //双指令流-个人啊交易指令审批流
    private final static int THREE = 2; // 三级指令审批流
    private final static int TWO_ADVICE = 1; //二级审批流-交易建议撤单审批流
    private final static int THREE_RISK = 4; //三级审批流-个人下单指令审批流(风控)
    private final static int FOUR = 5; //四级审批流-个人风险警示审批流(风控)
    private final static int TWO_INST_RISK_WARN = 6; //双级审批流-个人指令审批流(风控)
    private final static int DISTRIBUTE = 7; //无审批分发流
    private final static int MAIL= 8; //无审批邮件流

    /**
     * Display text "name(id)" mapped to its classification; the converter produces the same
     * format, so editor text maps back to an object.
     */
    private Map<String,SecClassify> mapSecClassify = new HashMap<>();

    /**
     * Classification id as text mapped to its name, used to rebuild the editor text from a stored
     * id.
     */
    private Map<String,String> mapStrClassify = new HashMap<>();

    /**
     * Options for the approval side column, replaced with the "ins_template_side" node in
     * initialize.
     */
    private MxNode side = new MxNode();

    private static final String SURE_NOT_SAVE = "已发生修改，是否确认不保存";

    /**
     * Autocompletion source for the classification editor: suggestions sorted by name and matched
     * by a case-sensitive substring of the name.
     */
    private BaseSuggestion<SecClassify> suggestSec = new BaseSuggestion<SecClassify>() {
        private Comparator<SecClassify> cp = new Comparator<SecClassify>() {
            public int compare(SecClassify o1, SecClassify o2) {
              return o1.getSecClassifyName().compareTo(o2.getSecClassifyName());
            }
          };

          protected Comparator<SecClassify> getComparator() {
            return cp;
          }
    
          @Override
          protected boolean isMatch(SecClassify si, BaseAutoCompletion.ISuggestionRequest req) {
            return si.getSecClassifyName().contains(req.getUserText());
          }
    };

    /**
     * Applied to a step row while its frozen-capital box is checked.
     */
    private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");

    /**
     * Prompt shown when a step has no approver chosen.
     */
    private static final String MST_DEF_TEXT = "请务必选择职位或用户"; //审批流中消息prompt

    /**
     * Order matters: canUpdate is read by the bindings created in initCombox, side must exist
     * before side cells are built, and the data load runs last on the executor so the FX thread is
     * not blocked.
     */
    @FXML
    public void initialize(){
        gridSetting.setVisible(false);
        selectProduct = productMngModel.getCommonProduct();

        labSuccess.setVisible(false);

        canUpdate.setValue(model.registerCheck("updateProductWorkFlowControl"));

        side = MxNodeFactory.create("ins_template_side");

        initCombox();

        createTableView();

        bind();

        /** 初始化数据*/
        exe.execute(this::initDefaultValue);
    }

    /**
     * 初始化组合框
     */
    private void initCombox() {

        // Freeze percentage pattern: optional minus, up to two integer digits or 100, at most two
        // decimals, or a lone minus while typing, such as 12.5 or -100.00.
        String precent ="^(-?(([0-9]|([1-9][0-9])))(\\.(\\d){0,2})?)|((-)?100(\\.(\\d){0,2})?)|-$";
        txtFreeze.setText(DEFAULT_FREEZE);
        txtFreeze.setTextFormatter(new MxFormatter(precent, 9));
        // Runs on both focus gain and loss: a lone "-" becomes "0.00", any other text is
        // reformatted by StringUtils.toThousands with a scale argument of 2.
        txtFreeze.focusedProperty().addListener((ob, old, now) -> {
            if(txtFreeze.getText().equals("-")){
                txtFreeze.setText("0.00");
            }else{
                String txt = StringUtils.toThousands(txtFreeze.getText(),2);
                txtFreeze.setText(txt);
            }
        });


        MxNode targetNode = MxNodeFactory.create("target","2");

        ObservableList<MxNode> targetNodes = targetNode.getNodes();

        cmbArr.setItems(targetNodes);

        cmbFlow.setItems(flows); //审批模板

        cmbFlow.setDisable(true); //审批模板表单设置为disable,不能由用户操作

        // The binding takes over the disable state, so the template combo is disabled exactly when
        // canUpdate is false.
        cmbFlow.disableProperty().bind(Bindings.createBooleanBinding(() -> {
                    if (!canUpdate.get()) {
                        return true;
                    }
                    return false;
                }, canUpdate));

        actionNode = MxNodeFactory.create("enable_action","1");


        MxNodePwf typeNode = MxNodeFactory.createPwf("instruction_type","1");

        instModel.initCellFactory(comInstType,lbInstType);

        ObservableList<MxNodePwf> types = typeNode.getPwfNodes();

        // Drops the second entry of the instruction-type list before it is shown.
        types.remove(1);

     /** 执行指令类型*/
        for(MxNodePwf node : types){

            // The default type is checked, selected and disabled so it stays chosen whatever the
            // user does.
            if(node.getRaw().equals(DEFAULT_NODE)){

                instModel.check(node,false);

                node.setDisable(true);

               node.setSelected(true);
            }
        }

        comInstType.setItems(types);
        
        MxNode freezeNode = MxNodeFactory.create("freeze_price","1");

        ObservableList<MxNode> freezes = freezeNode.getNodes();

        cmbFreeze.setItems(freezes);

        // The first freeze option is the starting choice.
        cmbFreeze.getSelectionModel().select(0);

    }

    /**
     * Runs on the executor: service calls happen here, while every change to controls and
     * observable lists is posted with Platform.runLater. An MException only puts its message in
     * lbMsg.
     */
    public void initDefaultValue() {
        try {

            List<String> ids = new LinkedList<>();

            ids.add(selectProduct.getId());

            List<Account> accntList = accountMng.getAccountListByProduct(ids);

            List<WorkFlowDescriptor> newFlows = new LinkedList<>();

            // Templates DISTRIBUTE and MAIL are left out of the choice; other ids enter mapFlow
            // and newFlows once.
            workFlowMng.getDescriptors(new LinkedList<>()).forEach(item -> {

                //过滤掉无审批分发流和无审批邮件流
                if(item.getId() != DISTRIBUTE && item.getId() != MAIL){
                    if (mapFlow.get(item.getId()) == null) {
                        mapFlow.put(item.getId(), item);
                        newFlows.add(item);
                    }
                }
            });

            counterMng.getTradeCounterList();

            // With no accounts the template selection and message are cleared; otherwise the first
            // account is selected and loaded as if clicked.
            Platform.runLater(() -> {
                mlist.update(accntList);
                flows.addAll(newFlows);
                if (mlist.getList().size() <= 0) {
                    cmbFlow.getSelectionModel().clearSelection();
                    lbMsg.setText("");
                } else {
                    tableAccnt.getSelectionModel().selectFirst();
                    selectOne();
                }
            });

        } catch (MException e) {
            Platform.runLater(()-> lbMsg.setText(e.getMessage()));
            logger.error(e,e);
        }
    }


    private void onItemClicked(MouseEvent event){
        selectOne();
    }


    /**
     * Loads one account's settings into the tab. If edits are pending and the user declines to
     * discard them, the previous account is reselected and nothing loads.
     */
    private void selectOne() {

        if(save.get()){
            if(!mAlert.alert(Alert.AlertType.CONFIRMATION,SURE_NOT_SAVE)){
                tableAccnt.getSelectionModel().select(oldAccount);
                return;
            }
            //重置界面状态
            save.set(false);
        }

        // Selection can be empty, for example a click on the table's blank area; then nothing
        // changes.
        Account now = tableAccnt.getSelectionModel().getSelectedItem();

        if(now == null){
            return;
        }

        lbMsg.setText("");

        oldAccount = now;

        try{

            List<String> partyIds = new LinkedList<>();
            // Collects the account's party and all offspring parties so classifications of the
            // whole subtree are offered.
            partyMng.getPartyList(now.getPartyId(), PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING)
                    .forEach(item->partyIds.add(item.getId()));

            partyIds.add(now.getPartyId());

            // The maps are filled from this list so the converter and editor can go between
            // "name(id)" text, ids and objects.
            listSecClassify = FXCollections.observableList(accountGrpMng.getSecClassifyList(partyIds));

            listSecClassify.forEach(item->{
                mapSecClassify.put(new StringBuilder(String.valueOf(item.getSecClassifyName())).append("(")
                        .append(item.getSecClassifyId()).append(")").toString(),item);
                mapStrClassify.put(String.valueOf(item.getSecClassifyId()),item.getSecClassifyName());
            });

            //获取当前账号对应的角色
            List<String> postIds = postMng.getPostIdViaExtAccnt(now.getId());

            listPost = FXCollections.observableList(postMng.getPosts(postIds));

            //描述符
            WorkFlowDescriptor flowdesc = workFlowMng.getFlowAssignInfoViaAccntId(now.getId(), TWO_ADVICE);

            // The stored steps are keyed into mapStep so the cmbFlow listener can find them per
            // account, template and step.
            List<AccntStepAttribute> steps = flowdesc.getSteps();

            relationMap.put(flowdesc.getAccntId(), flowdesc);

            steps.forEach(item->{

                // Same key format as the lookup in bind and the refresh in save; changing one
                // place breaks the others.
                mapStep.put(new StringBuilder(String.valueOf(flowdesc.getAccntId())).append(flowdesc.getId()).append(item
                        .getStepId())
                        .toString(), item);
            });

            //其他指令流的描述符为空即没有指定指令流
            WorkFlowDescriptor flow = mapFlow.get("");
            // Clearing first makes the next select a real change, so the cmbFlow listener rebuilds
            // tableStep even when the template stays the same; refresh redraws the rows.
            cmbFlow.getSelectionModel().clearSelection();
            tableStep.refresh();
            change.set(true);
            //分配指令流到账户上，刷新当前指令流
            if(steps.size() > 0){
                flow = mapFlow.get(flowdesc.getId());
            }
            // Only when the stored descriptor has steps is flow replaced with the matching
            // template from mapFlow, which then fires the listener that loads the steps.
            cmbFlow.getSelectionModel().select(flow);
            // Cleared after the listener and cells may have set it, so a fresh load counts as
            // unedited.
            save.set(false);
        }catch (MException e){
            // Any MException leaves the tab partly loaded and only shows its message.
            Platform.runLater(() -> lbMsg.setText(e.getMessage()));
        }
    }

    private void bind(){

        tableAccnt.setOnMouseClicked(event -> {
            onItemClicked(event);
        });

        // Rebuilds tableStep for the chosen template: resets the sponsor state, shows the
        // template's steps, then fills each step from mapStep or, when none is stored, from
        // defaults for known templates.
        cmbFlow.getSelectionModel().selectedItemProperty().addListener((ob, old, now)->{

            try{

                // Sponsor state belongs to the previous template's cells, so it is reset before
                // new cells add to it.
                sponsors.clear();

                sponsorIds.clear();

                if(now != null){

                    tableStep.getItems().clear();

                    // A new list holding the same step objects, so update() on a template step
                    // changes the row shown.
                    tableStep.setItems(FXCollections.observableList(new LinkedList<>(now.getSteps())));

                    now.getSteps().forEach(item->{

                        String id = "";

                        if(tableAccnt.getSelectionModel().getSelectedItem() != null){
                            id = tableAccnt.getSelectionModel().getSelectedItem().getId();
                        }

                        // Looks up this account's stored step; with no account selected the key
                        // starts with an empty id and normally finds nothing.
                        AccntStepAttribute step = mapStep.get(new StringBuilder(String.valueOf(id)).append(now.getId()).append(item
                                .getStepId()).toString());

                        if(THREE_RISK == now.getId()){
                            approvalClassify.setVisible(true);
                            approvalSide.setVisible(true);
                            approvalSpon.setVisible(true);
                        }else{
                            approvalClassify.setVisible(false);
                            approvalSide.setVisible(false);
                            approvalSpon.setVisible(false);
                        }

                        if(FOUR == now.getId()){
                            orderAmount.setVisible(true);
                        }else{
                            orderAmount.setVisible(false);
                        }

                        if(THREE_RISK == now.getId()
                        		|| THREE == now.getId()) {
                            fastApr.setVisible(true);
                        }else{
                            fastApr.setVisible(false);
                        }

                        /**
                         * 如果没有，创建默认指令流
                         */
                        if(step == null){

                            // Defaults apply only when the step count matches the template: 2 for
                            // TWO_ADVICE, TWO_INST and TWO_INST_RISK_WARN, 3 for THREE and
                            // THREE_RISK, 4 for FOUR. Otherwise the factory values stay as
                            // created.
                            step = af.create();

                            step.setStepId(item.getStepId());

                            // Each enableAction value is a sum of powers of two read by
                            // setOperateAction; 88 is 8+16+64, so step 2 shows the options whose
                            // raw values are 8, 16 and 64 as checked.
                            if(now.getSteps().size() == 2 && TWO_ADVICE == now.getId()){

                                if(item.getStepId() == 1){

                                    step.setDistributeFlag(true);

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("2");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(32);

                                }else if(item.getStepId() == 2){

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("1");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(88);

                                }

                            }else if(now.getSteps().size() == 2 && TWO_INST == now.getId()){

                                // Step 1 gets mask 1 and step 2 gets 152, which is 8+16+128.
                                if(item.getStepId() == 1){

                                    step.setDistributeFlag(true);

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("1");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(1);

                                }else if(item.getStepId() == 2){

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("1");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(152);

                                }

                            }else if(now.getSteps().size()== 2 && TWO_INST_RISK_WARN == now.getId()) {

                                // Same defaults as TWO_INST: mask 1 for step 1 and 152 for step 2.
                                if(item.getStepId() == 1){

                                    step.setDistributeFlag(true);

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("1");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(1);

                                }else if(item.getStepId() == 2){

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("1");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(152);

                                }

                            }else if(now.getSteps().size() == 3 && THREE == now.getId()){

                                // Step 2 mask 76 is 4+8+64, step 3 mask 24 is 8+16.
                                if(item.getStepId() == 1){

                                    step.setDistributeFlag(true);

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("2");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(32);

                                }else if(item.getStepId() == 2){

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("1");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(76);

                                }else if(item.getStepId() == 3){

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("1");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(24);

                                }
                            }else if(now.getSteps().size() == 3 && THREE_RISK == now.getId()){

                                // Step 2 mask 12 is 4+8; steps 1 and 3 match the other risk
                                // templates.
                                if(item.getStepId() == 1){

                                    step.setDistributeFlag(true);

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("1");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(1);

                                }else if(item.getStepId() == 2){

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("1");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(12);

                                }else if(item.getStepId() == 3){

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("1");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(24);

                                }

                            }else if(now.getSteps().size() == 4 && FOUR == now.getId()) {

                                // Steps 2 and 3 share mask 12; step 4 gets 24.
                                if (item.getStepId() == 1) {

                                    step.setDistributeFlag(true);

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("1");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(1);

                                } else if (item.getStepId() == 2 || item.getStepId() == 3) {

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("1");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(12);

                                } else if (item.getStepId() == 4) {

                                    step.getOffFlag().setRaw("2");

                                    step.getTarget().setRaw("2");

                                    step.getInstructType().setRaw("1");

                                    step.getSameLevelAction().setRaw("1");

                                    step.setEnableAction(24);

                                }

                            }

                        }

                        // Copies the stored or default settings onto the template step that the
                        // table row shows.
                        item.update(step);

                    });

                    // A template with steps counts as unedited; one without steps leaves save set
                    // to true.
                    if(now.getSteps().size() > 0){
                        cmbArr.getSelectionModel().select(now.getSteps().get(0).getTarget());
                        save.set(false);
                    }else{
                        lbMsg.setText("");
                        save.set(true);
                    }

                }else{

                    tableStep.setItems(FXCollections.observableList(new LinkedList<>()));

                }
            } catch (Exception e){
                logger.error("指令流模板设置加载出错",e);
            }

        });
    }

    /**
     * Configures both tables. Several step columns are reached by position in tableStep's column
     * list, so their order in the FXML must stay as it is.
     */
    private void createTableView() {

        tableAccnt.setPlaceholder(new Label());
        TableUtils.initValueFactory(tableAccnt);

        // Shows the broker name whose id matches the account's brokerId, or an empty string when
        // none matches.
        brokerId.setCellValueFactory(data -> {
            StringProperty name = new SimpleStringProperty("");
            Account account = data.getValue();
            for (TradeCounter item : counterMng.getBroker()) {
                if(item.getBrokerId().equals(account.getBrokerId())){
                    name.setValue(item.getBrokerName());
                    break;
                }
            }
            return name;
        });

        // Looks up the trading platform among the counters of the account's broker and shows its
        // name, or an empty string.
        tradePlatformId.setCellValueFactory(data -> {
            StringProperty name = new SimpleStringProperty("");
            Account account = data.getValue();
            for (TradeCounter item : counterMng.getTradeCounterList(account.getBrokerId())) {
                if(item.getId().equals(account.getTradePlatformId())){
                    name.setValue(item.getName());
                    break;
                }
            }
            return name;
        });

        tableAccnt.setItems(mlist.getList());

        // One-based row position found with indexOf, so step 1 shows 1.
        indexS.setCellValueFactory(data -> new ReadOnlyStringWrapper(String.valueOf(tableStep.getItems().indexOf
                (data.getValue()) + 1)));

        //指令流名称
        ((TableColumn<AccntStepAttribute,String>)tableStep.getColumns().get(1)).setCellValueFactory(new
                PropertyValueFactory<>("stepName"));

        ((TableColumn<AccntStepAttribute,String>)tableStep.getColumns().get(2)).setCellValueFactory(new
                PropertyValueFactory<>("instructType"));

        ((TableColumn<AccntStepAttribute, String>) tableStep.getColumns().get(3)).setCellValueFactory(new
                PropertyValueFactory<>("offFlag"));

        frozenCapital.setCellValueFactory(new PropertyValueFactory<>("frozenCapital"));

        // Frozen-capital cells chain their state over later steps; see MxCheckBoxTableCell.
        frozenCapital.setCellFactory(cellDate -> new MxCheckBoxTableCell());


        ((TableColumn<AccntStepAttribute,String>)tableStep.getColumns().get(7)).setCellValueFactory(new
                PropertyValueFactory<>("sameLevelAction"));

        // Cell values are whole controls built per step; the builder methods below wire them to
        // the step object.
        objIds.setCellValueFactory(data -> setOperateRole(data.getValue()));

        enableAction.setCellValueFactory(data -> setOperateAction(data.getValue()));

        distributeFlag.setCellValueFactory(new PropertyValueFactory("distributeFlag"));

        distributeFlag.setCellFactory(cellDate -> new DxCheckBoxTableCell());

        // The column itself is not editable, but the cell's checkbox click still marks the tab as
        // edited.
        distributeFlag.setEditable(false);


        approvalClassify.setCellValueFactory(data -> setOperateApprovalClassify(data.getValue()));

        approvalSide.setCellValueFactory(data -> setOperateApprovalSide(data.getValue()));

        approvalSpon.setCellValueFactory(data -> setOperateApprovalSpon(data.getValue()));

        orderAmount.setCellValueFactory(data -> setOrderAmount(data.getValue()));

        fastApr.setCellValueFactory(new PropertyValueFactory("fastApr"));

        fastApr.setCellFactory(cellDate -> new DxxxCheckBoxTableCell());

    }



    /**
     * Builds the sponsor chooser for a step; only step 2 shows it. Its items start as the
     * account's posts whose ids are among the current sponsors, and checked items are those in the
     * step's sponsorIds.
     */
    private ReadOnlyObjectWrapper<GridPane> setOperateApprovalSpon(AccntStepAttribute step) {

        GridPane pane = new GridPane();

        /** 审批发起人*/
        try {

            CheckComboBox<MxObject> cmbSponsor = new CheckComboBox<>();

            cmbSponsor.disableProperty().bind(Bindings.createBooleanBinding(() -> {
                if (!canUpdate.get()) {
                    return true;
                }
                return false;
            }, canUpdate));

            if (step.getStepId() == 2) {

                cmbSponsor.getItems().setAll(listPost);

                ArrayList<Object> obIds = new ArrayList<>();

                //选择审批发起人后对应的角色或岗位列表过滤
				for (MxObject ob : sponsors) {
					// Ids of the step 1 approvers; posts outside this set are removed from the
					// sponsor items.
					if (ob instanceof Role) {
						String roleId = (Role.class.cast(ob)).getId();
						obIds.add(roleId);
					} else if (ob instanceof Post) {
						String postId = (Post.class.cast(ob)).getId();
						obIds.add(postId);
					}
				}

				List<MxObject> toCheck = new ArrayList<>();

                for (Post post : listPost) {

                    if(!obIds.contains(post.getId())) {
                        cmbSponsor.getItems().remove(post);
                    }

                    // Checks are applied after the loop so items and checks are settled from the
                    // same post list.
                    if(step.getSponsorIds().contains(post.getId())) {
                        toCheck.add(post);
                    }
                }

                for (MxObject mxObject : toCheck) {
                    cmbSponsor.getCheckModel().check(mxObject);
                }

                cmbSponsor.setVisible(true);
            }else{
                cmbSponsor.setVisible(false);
            }

            cmbSponsor.setMinWidth(100d);

            //审批发起人变动监听
            ListChangeListener<? super MxObject> sponlis = ob -> {

                // When step 1 approvers change, the items are replaced by the new sponsors list
                // and earlier checks are kept only for objects still present.
                List<MxObject> checkedItems = new ArrayList<>(cmbSponsor.getCheckModel().getCheckedItems());

                cmbSponsor.getCheckModel().clearChecks();

                cmbSponsor.getItems().clear();

                cmbSponsor.getItems().addAll(sponsors);

                for (MxObject mxObject1 : cmbSponsor.getItems()) {
                    if (checkedItems.contains(mxObject1)) {
                        cmbSponsor.getCheckModel().check(mxObject1);
                    }
                }

            };

            // A listener is added each time this cell value is built, and it stays on the shared
            // sponsors list.
            sponsors.addListener(sponlis);

            ListChangeListener<? super MxObject> sponsorLis = ob -> {

                // Rebuilds both the step's sponsorIds and the shared sponsorIds from the checked
                // items, so step 1 can refuse to uncheck a sponsor.
                step.getSponsorIds().clear();

                sponsorIds.clear();

                ObservableList<MxObject> checkedItems = cmbSponsor.getCheckModel().getCheckedItems();

                for (MxObject obj : checkedItems) {

                    if(obj instanceof Role){

                        String roleId = (Role.class.cast(obj)).getId();

                        step.getSponsorIds().add(roleId);

                        sponsorIds.add(roleId);

					} else if (obj instanceof Post) {

						String postId = (Post.class.cast(obj)).getId();
						step.getSponsorIds().add(postId);

						sponsorIds.add(postId);
					}
				}
			};

            cmbSponsor.getCheckModel().getCheckedItems().addListener(sponsorLis);

            pane.addColumn(0,cmbSponsor);

        }catch (Exception e){
            logger.error(e);
        }

        return new ReadOnlyObjectWrapper<GridPane>(pane);
    }

    /**
     * Builds the approval side chooser; only step 2 shows it. Options are the side nodes, checked
     * where a stored side equals the node's raw value as text.
     */
    private ReadOnlyObjectWrapper<GridPane> setOperateApprovalSide(AccntStepAttribute step) {

        GridPane pane = new GridPane();

        try{

            CheckComboBox<MxNode> cmbSide = new CheckComboBox<>();

            cmbSide.disableProperty().bind(Bindings.createBooleanBinding(() -> {
                if (!canUpdate.get()) {
                    return true;
                }
                return false;
            }, canUpdate));

            cmbSide.setMinWidth(100d);

            cmbSide.getItems().addAll(side.getNodes());

            if (step.getStepId() == 2) {

                if(!step.getSides().isEmpty()){

                    for (MxNode node : cmbSide.getItems()) {

                        for(Integer side : step.getSides()){

                            if(String.valueOf(side).equals(node.getRaw())){

                                cmbSide.getCheckModel().check(node);
                            }
                        }
                    }
                }

                cmbSide.setVisible(true);
            }else{
                cmbSide.setVisible(false);
            }

            // Each check change replaces the step's sides with the checked raw values parsed as
            // integers; checking raw values 1 and 2 stores [1, 2].
            ListChangeListener<? super MxNode> sideLis = ob -> {

                step.getSides().clear();

                ObservableList<MxNode> checkedItems = cmbSide.getCheckModel().getCheckedItems();

                for (MxNode sideNode : checkedItems) {
                    step.getSides().add(Integer.valueOf(sideNode.getRaw()));
                }
            };

            cmbSide.getCheckModel().getCheckedItems().addListener(sideLis);

            pane.addColumn(0,cmbSide);

        }catch (Exception e){
            logger.error(e);
        }

        return new ReadOnlyObjectWrapper<GridPane>(pane);
    }

    /**
     * 指令审批流中-审批品种分类
     * @param step
     * @return
     */
    private ReadOnlyObjectWrapper<GridPane> setOperateApprovalClassify(AccntStepAttribute step) {

        // Editable classification combo with autocompletion, shown only for step 2; the step
        // stores at most one classification id, taken from the editor text.
        GridPane pane = new GridPane();

        try {

            ComboBox<SecClassify> cmbSec = new ComboBox<>();

            cmbSec.disableProperty().bind(Bindings.createBooleanBinding(() -> {
                if (!canUpdate.get()) {
                    return true;
                }
                return false;
            }, canUpdate));

            cmbSec.setEditable(true);

            cmbSec.setMinWidth(100d);

            if(step.getStepId() == 2) {

                if(!step.getClassifyIds().isEmpty()){

                    // Strips the list brackets from the stored ids: a single id list [15] becomes
                    // 15, whose name is looked up and shown as name(15).
                    String id = step.getClassifyIds().toString().substring(1,step.getClassifyIds().toString().length
                            ()-1);

                    cmbSec.getEditor().setText(new StringBuilder(String.valueOf(mapStrClassify.get(id))).append("(")
                            .append(id)
                            .append(")").toString());
                }

                cmbSec.setVisible(true);

            }else{
                cmbSec.setVisible(false);
            }

            cmbSec.setItems(listSecClassify);

            cmbSec.setConverter(new SecClassifyConverter());

            // Suggestions use the same converter, so a chosen suggestion writes "name(id)" into
            // the editor.
            Search.bindAutoCompletion(cmbSec.getEditor(), suggestSec,new SecClassifyConverter()).setPrefWidth(cmbSec.getPrefWidth());

            suggestSec.setAllSuggestions(listSecClassify);

            cmbSec.getEditor().setOnMouseClicked(event -> cmbSec.getEditor().selectAll());

            cmbSec.getEditor().setTextFormatter(new MxFormatter(60));

            // Exact "name(id)" text sets the step's ids to that one id; any other text, including
            // a partial entry, stores an empty list.
            cmbSec.getEditor().textProperty().addListener((ob, old, now)-> {

                List<String> ids = new LinkedList<>();

                if(mapSecClassify.get(now) != null){

                    ids.add(String.valueOf(mapSecClassify.get(cmbSec.getEditor().getText()).getSecClassifyId()));

                    step.setClassifyIds(ids);

                }else{

                    step.setClassifyIds(ids);
                }
            });

            pane.addColumn(0,cmbSec);

        }catch (Exception e){
            logger.error(e);
        }
        return new ReadOnlyObjectWrapper<GridPane>(pane);
    }

    /**
     * 指令审批流中-批次数量
     * @param step
     * @return
     */
    private ReadOnlyObjectWrapper<GridPane> setOrderAmount(AccntStepAttribute step) {

        // Builds the order amount field, shown only for step 3; a stored amount above zero appears
        // with two decimals.
        GridPane pane = new GridPane();

        try{

            TextField amount = new TextField();

            // Accepts positive numbers without a leading zero and up to two decimals, such as
            // 1500.25.
            amount.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([1-9]{1}))(\\.\\d{0,2})?$",12));

            amount.disableProperty().bind(Bindings.createBooleanBinding(() -> {
                if (!canUpdate.get()) {
                    return true;
                }
                return false;
            }, canUpdate));

            amount.setEditable(true);

            amount.setMinWidth(100d);

            if(step.getStepId() == 3) {

                if (step.getOrderAmount() > 0){
                    amount.setText(StringUtils.toStr(step.getOrderAmount(),2));
                }

                amount.setVisible(true);
            }else{
                amount.setVisible(false);
            }

            // Every edit writes the parsed value straight into the step, so the field needs no
            // separate commit.
            amount.textProperty().addListener((ob,old,now) -> step.setOrderAmount(StringUtils.parseDouble( now)));

            pane.addColumn(0,amount);

        }catch (Exception e){
            logger.error(e);
        }

        return new ReadOnlyObjectWrapper<GridPane>(pane);
    }

    /**
     * Builds the approver chooser. For target raw value "2" the items are the account's posts,
     * checked from the step's objIds; step 1's checked posts also become the sponsors list. A
     * label carries a tooltip naming the checked objects.
     */
    private ReadOnlyObjectWrapper<GridPane> setOperateRole(AccntStepAttribute step){

        GridPane pane = new GridPane();

        try{

            //审批岗位/用户
            Label lab = new Label("");

            CheckComboBox<MxObject> ccmb =  new CheckComboBox<>();

            ccmb.disableProperty().bind(Bindings.createBooleanBinding(() -> {
                if (!canUpdate.get()) {
                    return true;
                }
                return false;
            }, canUpdate));

            //加载审批岗位/用户值
            if("2".equals(step.getTarget().getRaw())) {
                ccmb.getItems().setAll(listPost);

                List<MxObject> posts = new ArrayList<>();

                for (Post post : listPost) {
                    for(String item : step.getObjIds()){

                        if(post.getId().equals(item)){
                            ccmb.getCheckModel().check(post);
                            posts.add(post);

                        }
                    }
                }

                if(step.getStepId() == 1){

                    sponsors.setAll(posts);
                }

                //悬停显示角色
                ObservableList<MxObject> checkedItems = ccmb.getCheckModel().getCheckedItems();

                String s = "";

                for (MxObject mxObj : checkedItems) {

                    if(mxObj instanceof Role){

                        Role role = (Role.class.cast(mxObj));

                        s = s + role.getName() + " ";

                    }else if(mxObj instanceof Post){

                        Post post = (Post.class.cast(mxObj));

                        s = s + post.getName() + " ";
                    }

                }

                lab.setTooltip(new Tooltip(s));

                String txt = "";

                // No approver yet: edits are not marked pending and the prompt is shown.
                if(checkedItems.size() == 0){
                    save.set(false);

                    txt = MST_DEF_TEXT;
                }

                setMstText(txt);
            }

            //监听审批岗位/用户变动
            if(step.getStepId() == 1){

                // Only step 1 approvers feed the sponsors list, through a listener on each item's
                // checked state.
                for (MxObject obj : ccmb.getItems()) {

                    ccmb.getItemBooleanProperty(obj).addListener((observable, oldValue, newValue) -> {

                        // Unchecking an approver that step 2 uses as a sponsor is refused with an
                        // alert; otherwise it leaves the sponsors list.
                        if(!newValue){

                            if(obj instanceof Role){

                                Role role = (Role.class.cast(obj));

                                if(sponsorIds.contains(role.getId())){

                                    mAlert.alert(Alert.AlertType.ERROR,"该职位已设置为审批条件-发起人，请先取消");

                                    // Re-checking is deferred with runLater because the check
                                    // model is still processing the uncheck.
                                    Platform.runLater(() -> ccmb.getCheckModel().check(role));

                                    return;
                                }

                                sponsors.remove(obj);

                            }else if(obj instanceof Post){

                                Post post = (Post.class.cast(obj));

                                if(sponsorIds.contains(post.getId())){

                                    mAlert.alert(Alert.AlertType.ERROR,"该职位已设置为审批条件-发起人，请先取消");

                                    Platform.runLater(() -> ccmb.getCheckModel().check(post));

                                    return;
                                }

                                sponsors.remove(obj);

                            }

                        }else{

                            // A newly checked approver joins the sponsors list unless its id is
                            // already among the sponsor ids.
                            if(obj instanceof Role){

                                Role role = (Role.class.cast(obj));

                                 if(!sponsorIds.contains(role.getId())){

                                    sponsors.add(obj);

                                 }

                            }else if (obj instanceof Post){

                                Post post = (Post.class.cast(obj));

                                if(!sponsorIds.contains(post.getId())){

                                     sponsors.add(obj);

                                }
                            }
                        }

                    });
                }

            }

            // Every check change rebuilds the step's objIds and the tooltip from the checked Role
            // or Post objects and marks edits pending when at least one is checked.
            ccmb.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {

                lbMsg.setText("");


                ObservableList<MxObject> checkedItems1 = ccmb.getCheckModel().getCheckedItems();

                String s1 = "";

                List<String> ids = new LinkedList<>();

                for (MxObject mxObj1 : checkedItems1) {

                    if(mxObj1 instanceof Role){

                         Role role = (Role.class.cast(mxObj1));

                        s1 = s1 + role.getName() + " ";

                        ids.add(role.getId());

                    }else if(mxObj1 instanceof Post){

                        Post post = (Post.class.cast(mxObj1));

                        s1 = s1 + post.getName() + " ";

                        ids.add(post.getId());
                    }

                }

                step.setObjIds(ids); //设置指令流审批岗位/用户

                lab.setTooltip(new Tooltip(s1));

                if(checkedItems1.size() == 0){

                    save.set(false);

                    setMstText(MST_DEF_TEXT);

                }else{

                    // Template id 4 is THREE_RISK, which gets its own notice instead of
                    // setMstText.
                    if(cmbFlow.getSelectionModel().getSelectedItem().getId() == 4) {

                        lbMsg.setText("审批条件之外的品种无需风控审批");

                    }else{
                        setMstText("");
                    }

                    save.set(true);
                }

            });

            // The label sits in the same grid cell as the combo, carrying the tooltip for it.
            pane.add(ccmb,0,0);

            pane.add(lab,0,0);

        }catch (Exception e){
            logger.error(e);
        }

        return new ReadOnlyObjectWrapper<>(pane);
    }

    /**
     * 设置可用操作（审批权限）
     * @param step
     * @return
     */
    private ReadOnlyObjectWrapper<CheckComboBox<MxNode>> setOperateAction(AccntStepAttribute step) {

        // Displays the step's enableAction mask as checked options; the listener rebuilds the mask
        // as the sum of the checked raw values.
        CheckComboBox<MxNode> ccmb = new CheckComboBox<>();

        ccmb.setDisable(true);

        ccmb.getItems().addAll(actionNode.getNodes());

        //初始各个权限值
        int[] actions = MathUtils.binaryToDecimal(step.getEnableAction());

        // Where actions[i] is 1 the node whose raw value is 2^i is checked; for a mask of 12 that
        // gives the nodes 4 and 8.
        for (int i = 0; i < actions.length; i++) {

            if(actions[i] == 1){

                ccmb.getCheckModel().check(actionNode.getNode(String.valueOf((int) Math.pow(2,i)))); //二进制转十进制
            }
        }

        // Checking nodes with raw values 4 and 8 resets the mask to 0 and adds them, giving 12;
        // nodes with an empty raw value add nothing.
        ccmb.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
            ObservableList<MxNode> checkedItems1 = ccmb.getCheckModel().getCheckedItems();
            step.setEnableAction(0);
            for (MxNode mxObj : checkedItems1) {
                if (!mxObj.getRaw().isEmpty()) {
                    int total = step.getEnableAction();
                    int a = Integer.parseInt(mxObj.getRaw());
                    step.setEnableAction(total + a);
                }
            }
        });

        return new ReadOnlyObjectWrapper<>(ccmb);
    }

    /**
     * Rebuilds the selected flags from saved frozen-capital state: a frozen step marks every later
     * step, up to step 4, as selected. If step 2 is frozen, steps 3 and 4 become selected.
     */
    private void initFrozenCapital(List<AccntStepAttribute> steps){

            steps.forEach(asa->{

                if(asa.getStepId() == 1 && asa.isFrozenCapital()){

                    steps.forEach((step)->{

                        if(step.getStepId() == 2 || step.getStepId() == 3 || step.getStepId() == 4 ){

                            step.setSelected(true);

                        }
                    });

                }else if(asa.getStepId() == 2 && asa.isFrozenCapital()){

                    steps.forEach(step->{

                        if(step.getStepId() == 3 || step.getStepId() == 4){

                            step.setSelected(true);
                        }
                    });
                }else if(asa.getStepId() == 3 && asa.isFrozenCapital()){

                    steps.forEach(step->{

                        if(step.getStepId() == 4){
                            step.setSelected(true);
                        }
                    });
                }

            });
    }

    /**
     * Writes the selected account's template assignment. With an existing assignment it either
     * updates it in place (same template) or deletes it before assigning the new one; without one
     * it only assigns. Each return path yields false; results show through save, lbMsg and
     * labSuccess.
     */
    @FXML
    public boolean save(){

        String accountId = tableAccnt.getSelectionModel().getSelectedItem() != null?
                tableAccnt.getSelectionModel().getSelectedItem().getId():"";

        boolean flag = false;

        try{

            // If the status check throws, flag stays false, so an existing assignment is treated
            // as not changeable.
            flag = workFlowMng.checkInsStatus(accountId,TWO_ADVICE);

        }catch (MException e){
            logger.error(e,e);
        }

        try {

            save.set(false);

            // Assignment loaded or saved earlier for this account; null when none exists or it was
            // removed.
            WorkFlowDescriptor f = relationMap.get(accountId);

            int flowDescId = cmbFlow.getSelectionModel().getSelectedItem().getId();

            String flowAttriId = "";

            /**如果该帐号与指令模板关系存在，更新或删除*/
            if (f != null) {

                // The refusal message clears itself after two seconds and edits stay pending.
                if(!flag){
                    lbMsg.setText("存在正在执行的指令，不可对指令流进行修改，保存失败");

                    Timeline animation = new Timeline(
                            new KeyFrame(Duration.millis(2000), event -> lbMsg.setText(""), new KeyValue[0]));
                    animation.setCycleCount(1);
                    animation.setAutoReverse(false);
                    animation.play();

                    save.set(true);

                    return false;
                }

                // Kept so the old assignment can be deleted when the template changes.
                flowAttriId = f.getWorkflowAttrId();

                //如果账号和指令流没变，直接按新的设置进行覆盖更新
                if (f.getId() == flowDescId) {

                    //先遍历更新指令流模板结构
                    for (AccntStepAttribute item : f.getSteps()) {
                        // Step objects are matched on both step and flow attribute ids; each
                        // matched step must name between 1 and 10 approvers, so 11 checked posts
                        // fail the save.
                        for (AccntStepAttribute a : tableStep.getItems()) {
                            if (item.getStepAttriId().equals(a.getStepAttriId()) && item.getFlowAttriId().equals(a
                                    .getFlowAttriId())) {
                                item.update(a); //设置指令流模板


                                if(a.getObjIds().size() <= 0){

                                    save.set(true);

                                    setMstText(MST_DEF_TEXT);

                                    return false;
                                }else if(a.getObjIds().size()>10){

                                    save.set(true);

                                    lbMsg.setText("保存失败，最多选择10个职位！");

                                    return  false;
                                }

                            }
                        }
                    }

                    //更新账户审批指令流关联
                    workFlowMng.updateAssignAccntToFlow(f);

                    //重新刷新map中的指令流设置结构
                    tableStep.getItems().forEach(item -> {
                        mapStep.put(new StringBuilder(String.valueOf(accountId)).append(flowDescId).append(item.getStepId()).toString(),
                                null);
                        mapStep.put(new StringBuilder(String.valueOf(accountId)).append(flowDescId).append(item.getStepId()).toString(),
                                item);
                    });

                    relationMap.put(accountId,f);

                    /*更新指令流成功提示*/
                    labSuccess.setVisible(true);

                    Timeline animation = new Timeline(
                            new KeyFrame(Duration.millis(3000), event -> labSuccess.setVisible(false), new KeyValue[0]));
                    animation.setCycleCount(1);
                    animation.setAutoReverse(false);
                    animation.play();


                    // The in-place update ends here without reloading the account.
                    return false;
                } else {
                    // Changing template validates the new steps before the old assignment is
                    // deleted; with an empty table the old assignment is only removed.
                    if(tableStep.getItems().size() > 0) {

                        if(accountId.isEmpty()){

                            lbMsg.setText("未指定账号，保存失败");

                            return false;
                        }

                        for (AccntStepAttribute a : tableStep.getItems()) {

                            if (a.getObjIds().size() <= 0) {

                                save.set(true);

                                setMstText(MST_DEF_TEXT);

                                return false;
                            }else if(a.getObjIds().size()>10){

                                save.set(true);

                                lbMsg.setText("保存失败，最多选择10个职位！");

                                return  false;
                            }

                        }

                    }
                }

                // Deleting the attribute removes the account's old assignment; the relation and
                // step maps are then cleared so stale settings are not reused.
                workFlowMng.deleteWorkflowAttr(flowAttriId);
                relationMap.put(accountId, null);
                //重新刷新map中的指令流设置结构：移除，后面再添加回来
                mapStep.clear();
            }


            /*指令流长度不为零时，指定新的指令流*/
            if (tableStep.getItems().size() > 0) {
                /*指令流中没有指定帐号，界面中提示*/

                WorkFlowDescriptor w = new WorkFlowDescriptor();

                // A new assignment needs an account; each step must also name between 1 and 10
                // approvers, checked while the steps are copied.
                if(accountId.isEmpty()){

                    lbMsg.setText("未指定账号，保存失败");

                    return false;
                }

                w.setAccntId(accountId);

                for (AccntStepAttribute a : tableStep.getItems()) {

                    w.getSteps().add(a);

                    if (a.getObjIds().size() <= 0) {

                        save.set(true);

                        setMstText(MST_DEF_TEXT);

                        return false;
                    }else if(a.getObjIds().size() > 10){

                        save.set(true);

                        lbMsg.setText("保存失败，最多选择10个职位！");

                        return  false;
                    }

                }

                w.setId(flowDescId);

                //添加指令流和账户的关联关系
                String newFlowAttriId = workFlowMng.assignAccntToFlow(w);

                // The id returned by the service is kept so a later change of template can delete
                // this assignment.
                w.setWorkflowAttrId(newFlowAttriId);

                /*更新关联map*/
                tableStep.getItems().forEach(item -> {
                    mapStep.put(new StringBuilder(String.valueOf(accountId)).append(flowDescId).append(item.getStepId()).toString(),
                            null);
                    mapStep.put(new StringBuilder(String.valueOf(accountId)).append(flowDescId).append(item.getStepId()).toString(),
                            item);
                });
                // Caches the new assignment, then the success label shows for three seconds and
                // selectOne reloads the account's settings.
                relationMap.put(accountId,w);
            }

            /*更新指令流成功提示*/
            labSuccess.setVisible(true);

            Timeline animation = new Timeline(
                    new KeyFrame(Duration.millis(3000), event -> labSuccess.setVisible(false), new KeyValue[0]));
            animation.setCycleCount(1);
            animation.setAutoReverse(false);
            animation.play();

            //保存后刷新之前设置
            selectOne();

        } catch (MException e) {
            // On a service error edits stay pending and the message is posted to lbMsg.
            save.set(true);
            Platform.runLater(()->lbMsg.setText(e.getMessage()));
        }

        return false;
    }

    /**
     * Shows txt in lbMsg, adding a note for TWO_ADVICE and THREE: an empty txt becomes the note
     * alone, otherwise the note follows a comma.
     */
    private void setMstText(String txt){

        WorkFlowDescriptor work = cmbFlow.getSelectionModel().getSelectedItem();

        if(work != null && (work.getId() == TWO_ADVICE || work.getId() == THREE)){

            txt = txt + (txt.isEmpty()?"撤销建议必须经过审批":"，撤销建议必须经过审批");
        }
        lbMsg.setText(txt);

    }

    public Product getSelectProduct() {
        return selectProduct;
    }

    public void setSelectProduct(Product selectProduct) {
        this.selectProduct = selectProduct;
    }


    /**
     * Pending-edit flag, readable and settable through these accessors.
     */
    public final BooleanProperty saveProperty(){
        return save;
    }

    public final boolean isSave(){
        return saveProperty().get();
    }

    public final void setSave(boolean save){
        saveProperty().set(save);
    }

    public final BooleanProperty changeProperty(){
        return change;
    }

    public final boolean isChange(){
        return changeProperty().get();
    }

    public final void setChange(boolean change){
        changeProperty().set(change);
    }

    /**
     * Checkbox cell for the distribute column whose only added behavior is marking edits pending
     * on click.
     */
    private class DxCheckBoxTableCell extends CheckBoxTableCell<AccntStepAttribute,Boolean> {

        private CheckBox checkbox;

        public DxCheckBoxTableCell(){
            super();
        }

        @Override
        public void updateItem(Boolean item,boolean empty){
            super.updateItem(item, empty);

            if(empty){
                setText(null);
                setGraphic(null);
            }else{

                try {
                    // Reaches the private checkBox field of CheckBoxTableCell by reflection to
                    // attach a click handler to the box the cell draws.
                    Field field = getClass().getSuperclass().getDeclaredField("checkBox");

                    field.setAccessible(true);

                    checkbox = (CheckBox) field.get(this);

                }catch (Exception e){
                    logger.error(e,e);
                }

                checkbox.setOnMouseClicked(event -> {
                    checkBoxSelected();
                });
                setGraphic(checkbox);
            }
        }

        private void checkBoxSelected(){

            save.set(true);

        }
    }

    /**
     * Checkbox cell for the fast approval column; the box is visible only on step 2 of THREE or
     * THREE_RISK, and a click marks edits pending.
     */
    private class DxxxCheckBoxTableCell extends CheckBoxTableCell<AccntStepAttribute,Boolean> {

        private CheckBox checkbox;

        public DxxxCheckBoxTableCell(){
            super();
        }

        @Override
        public void updateItem(Boolean item,boolean empty){
            super.updateItem(item, empty);

            if(empty){
                setText(null);
                setGraphic(null);
            }else{

                try {
                    Field field = getClass().getSuperclass().getDeclaredField("checkBox");

                    field.setAccessible(true);

                    checkbox = (CheckBox) field.get(this);

                }catch (Exception e){
                    logger.error(e,e);
                }

                AccntStepAttribute obj = getTableRow().getItem();

                if(obj != null) {

                    // Reads the selected template; the cell is built only after the cmbFlow
                    // listener has filled the table.
                    int id =  cmbFlow.getSelectionModel().getSelectedItem().getId();

                    if(obj.getStepId() == 2 && (THREE_RISK == id || THREE == id)) {

                        checkbox.setVisible(true);
                    }else{
                        checkbox.setVisible(false);
                    }
                }
                checkbox.setOnMouseClicked(event -> {
                    checkBoxSelected();
                });

            }
        }

        private void checkBoxSelected(){

            save.set(true);

        }
    }

    /**
     * Frozen-capital cell: checking a step freezes it and every later step and disables the later
     * boxes; unchecking any box clears frozen and selected on every row.
     */
    private class MxCheckBoxTableCell extends CheckBoxTableCell<AccntStepAttribute, Boolean> {

        private CheckBox checkBox;

        private Property<Boolean> boundFrozen;

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);

            if (empty) {
                setText(null);
                setGraphic(null);
            } else {

                try {

                    Field field = getClass().getSuperclass().getDeclaredField("checkBox");

                    field.setAccessible(true);

                    checkBox = (CheckBox) field.get(this);
                    // Writes the identity hash of the reused checkbox to standard error.
                    System.err.println(System.identityHashCode(checkBox));
                }catch (Exception e){
                    logger.error(e,e);
                }

                AccntStepAttribute obj = getTableRow().getItem();

                if ( obj != null) {
                    // A step marked selected by an earlier frozen step cannot be toggled on its
                    // own.
                    checkBox.disableProperty().bind(obj.selectedProperty());
                }

                List<AccntStepAttribute> initList = getTableView().getItems();

                // Re-derives selected flags from saved frozen state each time a cell updates.
                initFrozenCapital(initList);

                checkBox.setOnMouseClicked(event -> {

                    save.set(true);

                    List<AccntStepAttribute> asaList = getTableView().getItems();

                    getTableRow().pseudoClassStateChanged(MXSELECTED, checkBox.isSelected());

                    // Unchecking resets every row, not only later ones.
                    if(!checkBox.isSelected()){

                        for (AccntStepAttribute asa : getTableView().getItems()) {

                            asa.setSelected(false);

                            asa.setFrozenCapital(false);

                        }
                        return;
                    }

                    if (obj != null) {

                        // Steps are assumed ordered with ids from 1: clicking step 2 of four
                        // covers steps 2 to 4, leaves step 2 unselected, selects steps 3 and 4,
                        // and freezes all three.
                        for (AccntStepAttribute accntStepAttribute : asaList.subList(obj.getStepId() - 1, asaList
                                .size())) {

                            if(accntStepAttribute.getStepId() != obj.getStepId()) {

                                accntStepAttribute.setSelected(true);
                            }else{

                                accntStepAttribute.setSelected(false);
                            }

                            accntStepAttribute.setFrozenCapital(true);
                        }

                        return;

                    }

                });

                // Cells are reused for other rows, so the binding to the previous row's property
                // is removed before binding the new one.
                if (boundFrozen != null) {
                    checkBox.selectedProperty().unbindBidirectional(boundFrozen);
                    boundFrozen = null;
                }

                if (obj != null) {
                    System.err.println(obj.frozenCapitalProperty());
                    boundFrozen = obj.frozenCapitalProperty();
                    checkBox.selectedProperty().bindBidirectional(boundFrozen);
                }

                // Row styling follows the box state after the binding has set it.
                getTableRow().pseudoClassStateChanged(MXSELECTED, checkBox.isSelected());

            }

        }

    }

    /**
     * Converts classifications to "name(id)" text and back through mapSecClassify; text not in the
     * map gives null.
     */
    class SecClassifyConverter extends StringConverter<SecClassify> {

        @Override
        public String toString(SecClassify info) {

            if (info == null)
                return "";
            return new StringBuilder(String.valueOf(info.getSecClassifyName())).append("(").append(info.getSecClassifyId()).append(")")
                    .toString();

        }

        @Override
        public SecClassify fromString(String string) {

            SecClassify e = mapSecClassify.get(string);

            if(e != null){
                return e;
            }

            return null;

        }

    }


    /**
     * String suggestions matched by a case-insensitive substring of the user's text.
     */
    public static class StrSuggest extends BaseSuggestion<String> {

        private Comparator<String> cp = new ProductWorkFlowTabContentStrSuggestComparator(this);

          protected Comparator<String> getComparator() {
            return cp;
          }
    
          @Override
          protected boolean isMatch(String suggestion, BaseAutoCompletion.ISuggestionRequest req) {
            String userTextLower = req.getUserText().toLowerCase();
            String suggestionStr = suggestion.toString().toLowerCase();
            return suggestionStr.contains(userTextLower);
          }
    };

}
