/*
 * Shows and edits the approval workflow assigned to the current portfolio, in a JavaFX tab.
 * initialize builds the controls and columns and installs the flow-selection listener. It then
 * loads, on an executor thread, the portfolio's posts, its security classifications and the
 * available flow descriptors, and hands list changes and the flow selection back to the FX thread.
 * Choosing a flow fills the step table from cached saved step settings, keyed by portfolio, flow
 * and step, or from per-flow defaults. The cell factories edit each row's AccntStepAttribute
 * directly, and the posts checked in step 1 become the sponsor choices of step 2. save validates
 * the rows, then either updates the stored assignment in place or replaces it with a new one, and
 * reloads.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.search.BaseAutoCompletion;
import cms.tmx.control.search.BaseSuggestion;
import cms.tmx.control.search.Search;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.Post;
import cms.tmx.entity.Role;
import cms.tmx.entity.SecClassify;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.factory.AccountStepAttributeFactory;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxNodePwf;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AccountGrpMngServiceImpl;
import cms.tmx.manage.models.CurCmbModel;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PortfolioMngModel;
import cms.tmx.manage.models.PostMngServiceImpl;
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
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.Node;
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
import javafx.scene.layout.GridPane;
import javafx.util.Duration;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class PortfolioWorkFlowTabContent extends MxTabContent {

    /**
     * Target choices. When a flow with steps is chosen, bind selects the first step's target here.
     */
    @FXML
    private ComboBox<MxNode> cmbArr;

    /**
     * Visible only for flow 8. Its checked state is the inverse of the descriptor's permitOrder,
     * both when loaded and when saved.
     */
    @FXML
    private CheckBox cbCheckPosi;

    /**
     * Shared message line for load errors, validation failures and the per-flow hints built by
     * setMstText.
     */
    @FXML
    private Label lbMsg;

    /**
     * Items come from flows. The selection listener installed in bind drives the whole step table.
     */
    @FXML
    private ComboBox<WorkFlowDescriptor> cmbFlow;

    /**
     * Rows are the step objects of the selected descriptor, and the cell factories edit them in
     * place.
     */
    @FXML
    private TableView<AccntStepAttribute> tableStep;

    @FXML
    private TableColumn<AccntStepAttribute, String> indexS;

    /**
     * Uses MxCheckBoxTableCell, which carries a check on one step down to the later steps.
     */
    @FXML
    private TableColumn<AccntStepAttribute, Boolean> frozenCapital;

    /**
     * Uses DxCheckBoxTableCell; a click on the box only marks the form as changed.
     */
    @FXML
    private TableColumn<AccntStepAttribute, Boolean> distributeFlag;

    /**
     * Visible only for flow 5; within it, only step 3 shows a text field.
     */
    @FXML
    private TableColumn<AccntStepAttribute, GridPane> orderAmount;
    /**
     * Each cell holds a CheckComboBox of posts built by setOperateRole.
     */
    @FXML
    private TableColumn<AccntStepAttribute, GridPane> objIds;
    /**
     * Read-only CheckComboBox view of the step's enableAction bit mask, built by setOperateAction.
     */
    @FXML
    private TableColumn<AccntStepAttribute, CheckComboBox<MxNode>> enableAction;

    /**
     * Shown for three seconds after a save that reaches the service or finds nothing to send.
     */
    @FXML
    private Label labSuccess;

    @FXML
    public Button btnSave;

    /**
     * Supplies the portfolio this tab works on; initialize reads it once.
     */
    @Inject
    private PortfolioMngModel portfolioMngModel;
    @Inject
    private ExecutorService exe;
    @Inject
    private WorkFlowMngServiceImpl workFlowMng;
    @Inject
    private AccountStepAttributeFactory af;
    @Inject
    private PostMngServiceImpl postMng;

    /**
     * Rights service; initialize uses its result once to set canUpdate.
     */
    @Inject
    private IUiRightService model;

    /**
     * Portfolio whose workflow is shown. Its id is the prefix of every mapStep key and the key of
     * relationMap.
     */
    private Portfolio selectPortfolio;

    /**
     * 指令类型选择器
     */
    @FXML
    private ComboBox<MxNodePwf> comInstType;

    /**
     * 指令类型标签
     */
    @FXML
    private Label lbInstType;

    /**
     * Filled from the freeze_price node, with the first entry preselected.
     */
    @FXML
    private ComboBox<MxNode> cmbFreeze;

    @FXML
    private GridPane gridSetting;

    @FXML
    private TextField txtFreeze;

    @Inject
    private AccountGrpMngServiceImpl accountGrpMng;

    @Inject
    private MxAlert mAlert;

    @Inject
    private PartyMngServiceImpl partyMng;

    /**
     * Change flag exposed through saveProperty. Cell clicks and valid post choices set it to true.
     * A newly selected flow with steps and the start of save set it to false. A failed validation
     * in save sets it back to true.
     */
    private BooleanProperty save = new SimpleBooleanProperty(false);

    /**
     * Result of the rights check. When false it disables cmbFlow and the combo boxes and text
     * fields built by the cell factories.
     */
    private BooleanProperty canUpdate = new SimpleBooleanProperty(true);

    /**
     * Backs cmbFlow. Items are added only through Platform.runLater because the list is bound to a
     * control.
     */
    private ObservableList<WorkFlowDescriptor> flows = FxUtils.newList();

    /**
     * Flow descriptors by id, filled on the executor thread in initDefaultValue. queryDefaultStep
     * uses it to map a stored flow id back to the same instance held in flows, so that selecting
     * it matches an item in cmbFlow.
     */
    private Map<Integer, WorkFlowDescriptor> mapFlow = new HashMap<>();

    /**
     * Saved step settings keyed by portfolio id, flow id and step id joined as strings. For
     * example, portfolio "P1", flow 4 and step 2 give "P142". bind reads it to prefill the rows.
     */
    private Map<String, AccntStepAttribute> mapStep = new HashMap<String, AccntStepAttribute>();

    /**
     * Stored assignment per portfolio id. save checks whether an entry exists to choose between
     * updating and replacing.
     */
    private Map<String, WorkFlowDescriptor> relationMap = new HashMap<>();

    /**
     * Posts linked to the portfolio. The executor thread replaces the whole list, so a cell reads
     * whichever list the field holds at the moment the cell is built.
     */
    private ObservableList<Post> listPost = FxUtils.newList();

    /**
     * Flow chosen after loading. It is kept in a field because it is assigned twice and is then
     * read inside a runLater lambda, which can capture only effectively final locals.
     */
    private WorkFlowDescriptor flow;

    private static final Logger logger = LogManager.getLogger(PortfolioWorkFlowTabContent.class);

    /**
     * enable_action nodes; setOperateAction looks them up by raw values that are powers of two.
     */
    private MxNode actionNode;

    private ObservableList<SecClassify> listSecClassify = FxUtils.newList();

    /**
     * Classifications keyed by "name(id)", the same text SecClassifyConverter produces, so editor
     * text can be mapped back to an item.
     */
    private Map<String, SecClassify> mapSecClassify = new HashMap<>();

    /**
     * Classification names by id, as strings. Used to rebuild the editor text from stored ids.
     */
    private Map<String, String> mapStrClassify = new HashMap<>();

    /**
     * Raw value of the instruction type that initCombox preselects and locks.
     */
    private static final String DEFAULT_NODE = "4";

    /**
     * Initial txtFreeze text; it matches the percent pattern set in initCombox.
     */
    private static final String DEFAULT_FREEZE = "10.00";

    /**
     * Provides the cell factory and the check handling for comInstType.
     */
    private CurCmbModel instModel = new CurCmbModel();

    /**
     * 第一步已选中的职位，作为审批条件发起人的候选
     */
    private ObservableList<MxObject> sponsors = FxUtils.newList();

    /**
     * Ids currently checked in the sponsor column. setOperateRole refuses to uncheck a step-1 post
     * whose id is in this list.
     */
    private ObservableList<String> sponsorIds = FxUtils.newList();

    @FXML
    private TableColumn<AccntStepAttribute, GridPane> approvalClassify;

    @FXML
    private TableColumn<AccntStepAttribute, GridPane> approvalSide;

    @FXML
    private TableColumn<AccntStepAttribute, GridPane> approvalSpon;

    @FXML
    private TableColumn<AccntStepAttribute, Boolean> fastApr;

    /**
     * Placeholder until initialize replaces it with the ins_template_side node. Side cells copy
     * its nodes when they are built.
     */
    private MxNode side = new MxNode();

    /**
     * Autocomplete source for the classification editor. Suggestions are sorted by name and match
     * when the name contains the typed text, which is case-sensitive because it uses
     * String.contains.
     */
    private BaseSuggestion<SecClassify> suggestSec = new BaseSuggestion<SecClassify>() {
        private Comparator<SecClassify> cp = new Comparator<SecClassify>() {
            @Override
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
     * Pseudo-class toggled on a table row when that row's frozen-capital box is checked, so CSS
     * can style the row.
     */
    private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");

    /**
     * Hint shown when a step has no post chosen; setMstText may extend it.
     */
    private static final String MST_DEF_TEXT = "请务必选择职位或用户";

    public PortfolioWorkFlowTabContent() {
    }

    /**
     * Called after FXML injection. The controls, the columns and bind's listener must exist before
     * the background task starts: initDefaultValue ends by selecting a flow, and that selection
     * fills the table only if the listener is already in place.
     */
    @FXML
    public void initialize() {
        this.gridSetting.setVisible(false);
        // 当前账户组合
        this.selectPortfolio = this.portfolioMngModel.getCommonPortfolio();
        // 标签
        this.labSuccess.setVisible(false);
        // 是否可以修改
        canUpdate.setValue(model.registerCheck(new String[] { "updatePortfolioWorkFlowControl" }));

        // Replaces the empty placeholder before any side cell is built, because side cells read it
        // at build time.
        side = MxNodeFactory.create("ins_template_side");

        initCombox();
        createTableView();
        bind();

        // The service calls run off the FX thread; only label text and list updates go back
        // through Platform.runLater.
        exe.execute(() -> {
            try {
                List<String> postIds = postMng.getPostIdViaPortfolio(selectPortfolio.getId());
                listPost = FXCollections.observableList(postMng.getPosts(postIds));

                // Party ids for the classification query: every offspring of the portfolio's
                // party, plus the party id itself. The party's own id is appended unconditionally,
                // even when the offspring lookup is skipped.
                List<String> partyIds = new LinkedList<>();
                if (!StringUtils.isEmpty(selectPortfolio.getPartyId())) {
                    partyMng.getPartyList(selectPortfolio.getPartyId(), PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING)
                            .forEach(item -> partyIds.add(item.getId()));
                }
                partyIds.add(selectPortfolio.getPartyId());
                listSecClassify = FXCollections.observableList(accountGrpMng.getSecClassifyList(partyIds));
                // Builds both lookup maps. A classification named "Bonds" with id 12 is stored
                // under "Bonds(12)" in mapSecClassify, and as "12" → "Bonds" in mapStrClassify.
                listSecClassify.forEach(item -> {
                    mapSecClassify
                            .put(String.valueOf(item.getSecClassifyName()) + "(" + item.getSecClassifyId() + ")", item);
                    mapStrClassify.put(String.valueOf(item.getSecClassifyId()), item.getSecClassifyName());
                });
            } catch (MException e) {
                Platform.runLater(() -> {
                    lbMsg.setText(e.getMessage());
                });
            }
            // Runs on the executor thread even when loading failed. initDefaultValue hands its
            // changes to the flows list bound to cmbFlow over to the FX thread.
            initDefaultValue();
        });
    }

    /**
     * Called once from initialize, before the table exists. It sets up the freeze-percent field
     * and fills the fixed combo boxes from node-factory entries.
     */
    private void initCombox() {
        txtFreeze.setText(DEFAULT_FREEZE);
        // The pattern has three alternatives: an optional minus followed by 0 to 99 with up to two
        // decimals, an optional minus followed by 100 with up to two decimals, or a lone minus.
        // Examples that fit are "-12.5", "100.00" and "-".
        String precent = "^(-?(([0-9]|([1-9][0-9])))(\\.(\\d){0,2})?)|((-)?100(\\.(\\d){0,2})?)|-$";
        txtFreeze.setTextFormatter(new MxFormatter(precent,9));
        
        // Runs on both focus gain and focus loss. A lone "-" becomes "0.00"; any other text is
        // reformatted by StringUtils.toThousands with two decimals.
        txtFreeze.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if(txtFreeze.getText().equals("-")) {
                txtFreeze.setText("0.00");
            } else {
                String txt = StringUtils.toThousands(txtFreeze.getText(), 2);
                txtFreeze.setText(txt);
            }
        });

        MxNode targetNode = MxNodeFactory.create("target", "2");
        ObservableList<MxNode> targetNodes = targetNode.getNodes();
        cmbArr.setItems(targetNodes);
        cmbFlow.setItems(flows);
        // Flow choice stays locked when the rights check returned false.
        cmbFlow.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            if (!canUpdate.get()) {
                return true;
            }
            return false;
        }, canUpdate));

        actionNode = MxNodeFactory.create("enable_action", "1");

        MxNodePwf typeNode = MxNodeFactory.createPwf("instruction_type", "1");

        // Sets up how comInstType and lbInstType render the nodes; it must run before types are
        // checked through instModel below.
        instModel.initCellFactory(comInstType, lbInstType);
        
        ObservableList<MxNodePwf> types = typeNode.getPwfNodes();
        // Removes the entry at index 1, so the combo offers every instruction type except the
        // second. The list must hold at least two entries, otherwise remove throws.
        types.remove(1);
        // The type whose raw value equals DEFAULT_NODE is checked, selected and disabled, so the
        // user cannot uncheck it.
        for (MxNodePwf node : types) {
            if (node.getRaw().equals(DEFAULT_NODE)) {
                instModel.check(node, false);
                node.setDisable(true);
                node.setSelected(true);
            }
        }
        comInstType.setItems(types);
        
        MxNode freezeNode = MxNodeFactory.create("freeze_price", "1");
        
        ObservableList<MxNode> freezes = freezeNode.getNodes();
        cmbFreeze.setItems(freezes);
        cmbFreeze.getSelectionModel().select(0);
    }

    /**
     * 初始化特定下拉框的数据
     */
    public void initDefaultValue() {
        // Runs on the executor thread. Flow 6 is never offered, and flow 8 is offered only for
        // external-asset portfolios. mapFlow is filled at once, while flows receives each item
        // later on the FX thread.
        try {
            workFlowMng.getDescriptors(new LinkedList<>()).forEach(item -> {
                if (6 != item.getId() && (8 != item.getId() || this.selectPortfolio.isExternalAsset())) {
                    Platform.runLater(() -> flows.add(item));
                    mapFlow.put(item.getId(), item);
                }
            });
            // Runs after every runLater add has been queued. Platform.runLater executes in posting
            // order, so the selection that queryDefaultStep posts runs after the items are in
            // cmbFlow.
            queryDefaultStep();
        } catch (MException e) {
            Platform.runLater(() -> {
                lbMsg.setText(e.getMessage());
            });
            logger.error(e, e);
        }
    }

    /**
     * 查询当前组合默认的流程设置
     */
    private void queryDefaultStep() {
        // With no portfolio set, nothing is loaded and the table keeps its state.
        Portfolio now = selectPortfolio;
        if (now == null) {
            return;
        }
        try {
            // Fetches the stored assignment for this portfolio: its flow id, its steps and its
            // permitOrder. The second argument, 2, is the same value save passes to
            // checkInsStatus.
            WorkFlowDescriptor flowdesc = workFlowMng.getFlowAssignInfoViaAccntId(now.getId(), 2);
            List<AccntStepAttribute> steps = flowdesc.getSteps();

            relationMap.put(flowdesc.getPortfolioId(), flowdesc);//将组合与流程进行配置

            steps.forEach(item -> {//遍历流程设置的所有步骤
                // Caches each stored step under the portfolio + flow + step key that bind looks
                // up.
                mapStep.put(String.valueOf(flowdesc.getPortfolioId()) + flowdesc.getId() + item.getStepId(), item);
            });
            // The empty-string lookup matches no Integer key, so flow starts as null, which means
            // nothing is selected.
            flow = mapFlow.get("");//默认为不审批

            // A stored assignment without steps leaves cmbFlow with no selection.
            if (steps.size() > 0) {
                flow = mapFlow.get(flowdesc.getId());//去流程实体配置记录中取出审批的流程类型
            }

            // Clearing first guarantees a change event even when the same flow is already
            // selected. That way bind's listener rebuilds the rows from the refreshed mapStep.
            Platform.runLater(() -> {
                cmbFlow.getSelectionModel().clearSelection();
                tableStep.refresh();
                cmbFlow.getSelectionModel().select(flow);//选中当前配置的流程
                // The loaded state counts as unchanged. This runs after the listener, so it
                // overrides the true that the listener sets for a flow without steps.
                save.set(false);
                cbCheckPosi.setSelected(!flowdesc.isPermitOrder());//风控指令限仓为反
            });
        } catch (MException e) {
            Platform.runLater(() -> {
                lbMsg.setText(e.getMessage());
            });
        }

    }

    /**
     * Installs the only listener on cmbFlow's selection. sponsors is cleared first because the
     * step-1 post cells fill it again as they are built for the new rows.
     */
    private void bind() {

        cmbFlow.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {//判断流程处理类型
            sponsors.clear();
            sponsorIds.clear();
            if (newValue != null) {//当指令流程处理类型不为空
                // Items wrap the descriptor's own steps, so edits made in cells change the
                // descriptor held in flows.
                tableStep.setItems(FXCollections.observableList(newValue.getSteps()));
                newValue.getSteps().forEach(item -> {//遍历指令处理的步骤
                    AccntStepAttribute step = mapStep.get(
                            String.valueOf(selectPortfolio.getId()) + newValue.getId() + item.getStepId());// 先取配置的指令流程

                    // Column visibility depends only on the flow id and is reapplied for each
                    // step, with the same outcome every time. The classify, side and sponsor
                    // columns show for flows 4, 7 and 8. For a flow without steps none of this
                    // runs, and the columns keep their previous visibility.
                    if (4 == newValue.getId() || 7 == newValue.getId() || 8 == newValue.getId()) {

                        approvalClassify.setVisible(true);
                        approvalSide.setVisible(true);
                        approvalSpon.setVisible(true);

                    } else {
                        approvalClassify.setVisible(false);
                        approvalSide.setVisible(false);
                        approvalSpon.setVisible(false);
                    }

                    // 账户人员快速审批
                    if (4 == newValue.getId() || 2 == newValue.getId() || 8 == newValue.getId()) {
                        fastApr.setVisible(true);
                    } else {
                        fastApr.setVisible(false);
                    }

                    if (5 == newValue.getId()) {
                        orderAmount.setVisible(true);
                    } else {
                        orderAmount.setVisible(false);
                    }

                    // Flow 8 swaps the frozen-capital column for the position checkbox.
                    if (8 == newValue.getId()) {
                        frozenCapital.setVisible(false);
                        cbCheckPosi.setVisible(true);
                    } else {
                        frozenCapital.setVisible(true);
                        cbCheckPosi.setVisible(false);
                    }

                    // No saved setting exists for this step, so defaults are built from the
                    // factory. Presets exist only for the listed pairs of flow id and step count;
                    // any other pair keeps the factory values. In every preset only step 1 sets
                    // distributeFlag. enableAction holds a sum of action bits that
                    // setOperateAction unpacks, for example 12 = 8 + 4.
                    if (step == null) {
                        step = af.create();
                        step.setStepId(item.getStepId());

                        if (newValue.getSteps().size() == 3 && 2 == newValue.getId()) {

                            if (item.getStepId() == 1) {

                                step.setDistributeFlag(true);
                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("2");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(32);

                            } else if (item.getStepId() == 2) {

                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(76);

                            } else if (item.getStepId() == 3) {

                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(24);

                            }

                        } else if (newValue.getSteps().size() == 2 && 1 == newValue.getId()) {

                            if (item.getStepId() == 1) {

                                step.setDistributeFlag(true);
                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("2");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(32);

                            } else if (item.getStepId() == 2) {

                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(88);

                            }

                        } else if (newValue.getSteps().size() == 2 && 3 == newValue.getId()) {

                            if (item.getStepId() == 1) {

                                step.setDistributeFlag(true);
                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(1);

                            } else if (item.getStepId() == 2) {

                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(24);

                            }

                        } else if (newValue.getSteps().size() == 3 && 4 == newValue.getId()) {

                            if (item.getStepId() == 1) {

                                step.setDistributeFlag(true);
                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(1);

                            } else if (item.getStepId() == 2) {

                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(12);

                            } else if (item.getStepId() == 3) {

                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(24);

                            }

                        } else if (newValue.getSteps().size() == 4 && 5 == newValue.getId()) {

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

                        } else if (newValue.getSteps().size() == 4 && 7 == newValue.getId()) {

                            if (item.getStepId() == 1) {

                                step.setDistributeFlag(true);
                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(1);

                            } else if (item.getStepId() == 2) {

                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(12);

                            } else if (item.getStepId() == 3) {

                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(266);

                            } else if (item.getStepId() == 4) {

                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(24);

                            }

                        } else if (newValue.getSteps().size() == 3 && 8 == newValue.getId()) {

                            if (item.getStepId() == 1) {

                                step.setDistributeFlag(true);
                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(1);

                            } else if (item.getStepId() == 2) {

                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(12);

                            } else if (item.getStepId() == 3) {

                                step.getOffFlag().setRaw("2");
                                step.getTarget().setRaw("2");
                                step.getInstructType().setRaw("1");
                                step.getSameLevelAction().setRaw("1");
                                step.setEnableAction(1);

                            }

                        }

                    }
                    // Runs for saved and default settings alike, so each row shows one of the two.
                    item.update(step);//将步骤更新为配置的步骤
                });

                // cmbArr shows the first step's target. A flow with no steps has no rows to fill
                // in, so save is set to true straight away.
                if (newValue.getSteps().size() > 0) {
                    cmbArr.getSelectionModel().select((newValue.getSteps().get(0).getTarget()));//显示第一步的流转目标
                    save.set(false);
                } else {
                    lbMsg.setText("");
                    save.set(true);
                }

            } else {//未选择流程时清空表格
                // Reached through clearSelection in queryDefaultStep, as well as when the user
                // clears the choice.
                tableStep.setItems(null);
                lbMsg.setText("");
            }

        });

    }

    /**
     * Columns 1, 2, 3 and 7 are fetched by position and must stay in those positions in the FXML;
     * the other columns are injected fields. The GridPane factories build new controls for each
     * row value, and those controls hold listeners that write into their own step.
     */
    private void createTableView() {
        indexS.setCellValueFactory(data -> {
            // Shows the 1-based position in the current items; for example, the third row shows
            // "3".
            return new ReadOnlyStringWrapper(String.valueOf(tableStep.getItems().indexOf(data.getValue()) + 1));
        });
        ((TableColumn<AccntStepAttribute, String>) tableStep.getColumns().get(1))
                .setCellValueFactory(new PropertyValueFactory<>("stepName"));
        ((TableColumn<AccntStepAttribute, String>) tableStep.getColumns().get(2))
                .setCellValueFactory(new PropertyValueFactory<>("instructType"));
        ((TableColumn<AccntStepAttribute, String>) tableStep.getColumns().get(3))
                .setCellValueFactory(new PropertyValueFactory<>("offFlag"));

        frozenCapital.setCellValueFactory(new PropertyValueFactory<>("frozenCapital"));
        frozenCapital.setCellFactory(cellDate -> new MxCheckBoxTableCell());
        frozenCapital.setEditable(true);
        // CheckBoxTableCell toggles the bound property only when both the table and the column are
        // editable.
        tableStep.setEditable(true);

        objIds.setCellValueFactory((data -> {
            return setOperateRole(data.getValue());
        }));

        enableAction.setCellValueFactory((data -> {
            return setOperateAction(data.getValue());
        }));

        ((TableColumn<AccntStepAttribute, String>) tableStep.getColumns().get(7))
                .setCellValueFactory(new PropertyValueFactory<>("sameLevelAction"));

        distributeFlag.setCellValueFactory(new PropertyValueFactory<>("distributeFlag"));
        distributeFlag.setCellFactory(cellDate -> new DxCheckBoxTableCell());
        distributeFlag.setEditable(false);

        approvalClassify.setCellValueFactory((data -> {
            return setOperateApprovalClassify(data.getValue());
        }));

        approvalSide.setCellValueFactory(data -> {
            return setOperateApprovalSide(data.getValue());
        });

        approvalSpon.setCellValueFactory(data -> {
            return setOperateApprovalSpon(data.getValue());
        });

        orderAmount.setCellValueFactory((data -> {
            return setOrderAmount(data.getValue());
        }));

        fastApr.setCellValueFactory(new PropertyValueFactory<>("fastApr"));
        fastApr.setCellFactory(cellDate -> new DxxCheckBoxTableCell());

    }

    /**
     * Builds the sponsor cell for one row. Only step 2 of flows 4, 7 and 8 gets a visible combo.
     * Its items are the portfolio posts whose ids are among sponsors, which holds the posts
     * checked in step 1. The step's stored sponsorIds are pre-checked.
     */
    private ReadOnlyObjectWrapper<GridPane> setOperateApprovalSpon(AccntStepAttribute step) {

        GridPane pane = new GridPane();
        CheckComboBox<MxObject> cmbSponsor = new CheckComboBox<>();
        cmbSponsor.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            if (!canUpdate.get()) {
                return true;
            }
            return false;
        }, canUpdate));

        // Precondition: cmbFlow has a selection. Rows exist only after a flow has been chosen.
        if (cmbFlow.getSelectionModel().getSelectedItem().getId() == 4 && step.getStepId() == 2
                || cmbFlow.getSelectionModel().getSelectedItem().getId() == 7 && step.getStepId() == 2
                || cmbFlow.getSelectionModel().getSelectedItem().getId() == 8 && step.getStepId() == 2) {

            cmbSponsor.getItems().setAll(listPost);

            // Ids of the current sponsor candidates; Role ids and Post ids are collected alike.
            ArrayList<Object> obIds = new ArrayList<>();

            for (MxObject ob : sponsors) {
                if (ob instanceof Role) {
                    String roleId = Role.class.cast(ob).getId();
                    obIds.add(roleId);

                } else if (ob instanceof Post) {
                    String postId = Post.class.cast(ob).getId();
                    obIds.add(postId);
                }
            }

            List<MxObject> toCheck = new ArrayList<>();

            // Posts that are not candidates are removed from the items. Stored sponsors are
            // collected in toCheck and checked after the loop.
            for (Post post : listPost) {
                if (!obIds.contains(post.getId())) {
                    cmbSponsor.getItems().remove(post);
                }
                if (step.getSponsorIds().contains(post.getId())) {
                    toCheck.add(post);
                }

            }
            for (MxObject mxObject : toCheck) {
                cmbSponsor.getCheckModel().check(mxObject);
            }
            cmbSponsor.setVisible(true);

        } else {
            cmbSponsor.setVisible(false);
        }

        cmbSponsor.setMinWidth(100d);

        // Rebuilds the items whenever sponsors changes. It saves the current checks, replaces the
        // items with sponsors and re-checks each saved item that is still present. For example,
        // with A and B checked, removing B leaves only A checked. clearChecks also fires
        // sponsorLis, which empties the step's sponsorIds until the re-checks add them back. This
        // listener is added for every row's cell, hidden ones included.
        ListChangeListener<? super MxObject> sponlis = (change) -> {
            List<MxObject> checkedItems = new ArrayList<>(cmbSponsor.getCheckModel().getCheckedItems());
            cmbSponsor.getCheckModel().clearChecks();
            cmbSponsor.getItems().clear();
            cmbSponsor.getItems().addAll(sponsors);
            for (MxObject mxObject : cmbSponsor.getItems()) {
                if (checkedItems.contains(mxObject)) {
                    cmbSponsor.getCheckModel().check(mxObject);
                }
            }
        };

        sponsors.addListener(sponlis);

        // Copies the checked items into the step's sponsorIds and into the shared sponsorIds,
        // which setOperateRole checks before it lets a step-1 post be unchecked.
        ListChangeListener<? super MxObject> sponsorLis = (change) -> {
            step.getSponsorIds().clear();
            sponsorIds.clear();
            ObservableList<MxObject> checkedItems = cmbSponsor.getCheckModel().getCheckedItems();
            for (MxObject obj : checkedItems) {
                if (obj instanceof Role) {
                    String roleId = Role.class.cast(obj).getId();
                    step.getSponsorIds().add(roleId);
                    sponsorIds.add(roleId);
                } else if (obj instanceof Post) {
                    String postId = Post.class.cast(obj).getId();
                    step.getSponsorIds().add(postId);
                    sponsorIds.add(postId);
                }
            }
        };

        cmbSponsor.getCheckModel().getCheckedItems().addListener(sponsorLis);

        pane.addColumn(0, new Node[] { cmbSponsor });

        return new ReadOnlyObjectWrapper<GridPane>(pane);
    }

    /**
     * Side cell. It offers every side node and is visible only for step 2 of flows 4, 7 and 8.
     * Stored side numbers are compared with node raw values as strings; for example, side 1 checks
     * the node whose raw value is "1".
     */
    private ReadOnlyObjectWrapper<GridPane> setOperateApprovalSide(AccntStepAttribute step) {

        GridPane pane = new GridPane();
        CheckComboBox<MxNode> cmbSide = new CheckComboBox<>();
        cmbSide.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            if (!canUpdate.get()) {
                return true;
            }
            return false;
        }, canUpdate));

        cmbSide.setMinWidth(100d);
        cmbSide.getItems().addAll(side.getNodes());
        if (cmbFlow.getSelectionModel().getSelectedItem().getId() == 4 && step.getStepId() == 2
                || cmbFlow.getSelectionModel().getSelectedItem().getId() == 7 && step.getStepId() == 2
                || cmbFlow.getSelectionModel().getSelectedItem().getId() == 8 && step.getStepId() == 2) {

            if (!step.getSides().isEmpty()) {

                for (MxNode node : cmbSide.getItems()) {
                    for (Integer side : step.getSides()) {
                        if (String.valueOf(side).equals(node.getRaw())) {
                            cmbSide.getCheckModel().check(node);
                        }
                    }
                }
            }

            cmbSide.setVisible(true);
        } else {
            cmbSide.setVisible(false);
        }

        // Rewrites the step's sides from the checked items on every change. Integer.valueOf throws
        // if a node's raw value is not numeric.
        ListChangeListener<? super MxNode> sideLis = (change) -> {
            step.getSides().clear();
            ObservableList<MxNode> checkedItems = cmbSide.getCheckModel().getCheckedItems();
            for (MxNode sideNode : checkedItems) {
                step.getSides().add(Integer.valueOf(sideNode.getRaw()));
            }
        };

        cmbSide.getCheckModel().getCheckedItems().addListener(sideLis);

        pane.addColumn(0, new Node[] { cmbSide });

        return new ReadOnlyObjectWrapper<GridPane>(pane);
    }

    /**
     * Editable combo with autocomplete for picking one security classification. The step stores
     * ids while the editor shows "name(id)". Only text that exactly matches a key in
     * mapSecClassify sets an id.
     */
    private ReadOnlyObjectWrapper<GridPane> setOperateApprovalClassify(AccntStepAttribute step) {

        GridPane pane = new GridPane();
        ComboBox<SecClassify> cmbSec = new ComboBox<SecClassify>();
        cmbSec.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            if (!canUpdate.get()) {
                return true;
            }
            return false;
        }, canUpdate));

        cmbSec.setEditable(true);

        cmbSec.setMinWidth(100d);
        if (cmbFlow.getSelectionModel().getSelectedItem().getId() == 4 && step.getStepId() == 2
                || cmbFlow.getSelectionModel().getSelectedItem().getId() == 7 && step.getStepId() == 2
                || cmbFlow.getSelectionModel().getSelectedItem().getId() == 8 && step.getStepId() == 2) {

            if (!step.getClassifyIds().isEmpty()) {

                // Strips the brackets from the list's toString. For example, ["12"] yields "12",
                // and the editor shows "Bonds(12)" when id 12 maps to "Bonds".
                String id = step.getClassifyIds().toString().substring(1,
                        step.getClassifyIds().toString().length() - 1);
                cmbSec.getEditor().setText(String.valueOf(mapStrClassify.get(id)) + "(" + id + ")");
            }

            cmbSec.setVisible(true);

        } else {
            cmbSec.setVisible(false);
        }

        cmbSec.setItems(listSecClassify);
        cmbSec.setConverter(new SecClassifyConverter());
        Search.bindAutoCompletion(cmbSec.getEditor(), suggestSec, new SecClassifyConverter())
        .setPrefWidth(cmbSec.getPrefWidth());

        suggestSec.setAllSuggestions(listSecClassify);
        // A click selects the whole text, so the next typed search replaces it.
        cmbSec.getEditor().setOnMouseClicked(event -> {
            cmbSec.getEditor().selectAll();
        });

        cmbSec.getEditor().setTextFormatter(new MxFormatter(60));
        // Any edit that is not an exact "name(id)" key leaves the step with an empty id list; this
        // includes partial text while typing.
        cmbSec.getEditor().textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            List<String> ids = new LinkedList<>();

            if (mapSecClassify.get(newValue) != null) {
                ids.add(String.valueOf(mapSecClassify.get(cmbSec.getEditor().getText()).getSecClassifyId()));
                step.setClassifyIds(ids);
            } else {
                step.setClassifyIds(ids);
            }

        });

        pane.addColumn(0, new Node[] { cmbSec });

        return new ReadOnlyObjectWrapper<GridPane>(pane);
    }

    /**
     * Post picker for one row. Items are filled only when the step's target raw value is "2"; for
     * any other target the combo stays empty. Stored objIds are pre-checked, and for step 1 those
     * posts seed sponsors. A label in the same grid cell carries a tooltip that lists the checked
     * names.
     */
    private ReadOnlyObjectWrapper<GridPane> setOperateRole(AccntStepAttribute step) {

        GridPane pane = new GridPane();
        Label lab = new Label("");
        CheckComboBox<MxObject> ccmb = new CheckComboBox<MxObject>();
        ccmb.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            if (!canUpdate.get()) {
                return true;
            }
            return false;
        }, canUpdate));

        if ("2".equals(step.getTarget().getRaw())) {
            ccmb.getItems().setAll(listPost);
            List<MxObject> posts = new ArrayList<>();
            for (Post post : listPost) {
                for (String item : step.getObjIds()) {
                    if (post.getId().equals(item)) {
                        ccmb.getCheckModel().check(post);
                        posts.add(post);
                    }
                }
            }

            // Step 1's pre-checked posts become the sponsor candidates, replacing the list that
            // bind cleared. This fires the sponsor cells' rebuild listeners.
            if (step.getStepId() == 1) {
                sponsors.setAll(posts);
            }

            ObservableList<MxObject> checkedItems = ccmb.getCheckModel().getCheckedItems();

            String s = "";

            for (MxObject mxObj : checkedItems) {
                if (mxObj instanceof Role) {
                    Role role = Role.class.cast(mxObj);
                    s += role.getName() + " ";
                } else if (mxObj instanceof Post) {
                    Post post = Post.class.cast(mxObj);
                    s += post.getName() + " ";
                }

            }

            lab.setTooltip(new Tooltip(s));

            // With no stored posts, the row is flagged with the hint and save goes to false.
            String txt = "";
            if (checkedItems.size() == 0) {
                save.set(false);
                txt = MST_DEF_TEXT;
            }

            setMstText(txt);

        }

        // Only step 1's items get listeners for each item, because only step 1's choices feed
        // sponsors.
        if (step.getStepId() == 1) {
            for (MxObject obj : ccmb.getItems()) {

                ccmb.getItemBooleanProperty(obj).addListener((ChangeListener<Boolean>) (observable, oldValue,
                                                                                        newValue) -> {

                    // Unchecking a post whose id is already a sponsor id shows an error and
                    // re-checks the post through Platform.runLater, after this event has finished;
                    // otherwise the post leaves sponsors. Checking a post adds it to sponsors
                    // unless its id is already a sponsor id.
                    if (!newValue) {
                        if (obj instanceof Role) {
                            Role role = Role.class.cast(obj);
                            if (sponsorIds.contains(role.getId())) {
                                mAlert.alert(Alert.AlertType.ERROR, "该职位已设置为审批条件-发起人，请先取消");
                                Platform.runLater(() -> ccmb.getCheckModel().check(role));
                                return;
                            } else {
                                sponsors.remove(obj);
                            }
                        } else if (obj instanceof Post) {
                            Post post = Post.class.cast(obj);
                            if (sponsorIds.contains(post.getId())) {
                                mAlert.alert(Alert.AlertType.ERROR, "该职位已设置为审批条件-发起人，请先取消");
                                Platform.runLater(() -> ccmb.getCheckModel().check(post));
                                return;
                            } else {
                                sponsors.remove(obj);
                            }
                        }
                    } else {
                        if (obj instanceof Role) {
                            Role role = Role.class.cast(obj);
                            if (!sponsorIds.contains(role.getId())) {
                                sponsors.add(obj);
                            }

                        } else if (obj instanceof Post) {
                            Post post = Post.class.cast(obj);
                            if (!sponsorIds.contains(post.getId())) {
                                sponsors.add(obj);
                            }

                        }
                    }
                });

            }
        }

        // On any change to the checks, objIds, the tooltip and the hint are rebuilt. If nothing is
        // checked, save goes to false and the hint is shown. Otherwise save goes to true, and
        // flows 4, 7 and 8 show the note that instruments outside the approval condition need no
        // risk approval.
        ccmb.getCheckModel().getCheckedItems().addListener((InvalidationListener) observable -> {
            ObservableList<MxObject> checkedItems = ccmb.getCheckModel().getCheckedItems();

            String s = "";

            List<String> ids = new LinkedList<>();
            for (MxObject mxObj : checkedItems) {
                if (mxObj instanceof Role) {
                    Role role = Role.class.cast(mxObj);
                    s += role.getName() + " ";
                    ids.add(role.getId());
                } else if (mxObj instanceof Post) {
                    Post post = Post.class.cast(mxObj);
                    s += post.getName() + " ";
                    ids.add(post.getId());
                }
            }

            step.setObjIds(ids);

            lab.setTooltip(new Tooltip(s));

            if (checkedItems.size() == 0) {

                save.set(false);
                setMstText(MST_DEF_TEXT);
            } else {
                if (cmbFlow.getSelectionModel().getSelectedItem().getId() == 4
                        || cmbFlow.getSelectionModel().getSelectedItem().getId() == 7
                        || cmbFlow.getSelectionModel().getSelectedItem().getId() == 8) {
                    String txt = "审批条件之外的品种无需风控审批";
                    lbMsg.setText(txt);
                } else {
                    setMstText("");
                }
                save.set(true);
            }

        });

        // Combo and label share grid cell 0,0, and the label is added last so it is drawn above
        // the combo.
        pane.add(ccmb, 0, 0);
        pane.add(lab, 0, 0);

        return new ReadOnlyObjectWrapper<GridPane>(pane);
    }

    /**
     * Amount field for one row. It is shown only on step 3, and its column is visible only for
     * flow 5. The pattern accepts a positive number without a leading zero and with up to two
     * decimals, such as "1500" or "1500.25"; "0.5" does not fit. A stored amount of zero or less
     * leaves the field blank. Any exception while building the field is logged, and the pane is
     * returned without it.
     */
    private ReadOnlyObjectWrapper<GridPane> setOrderAmount(AccntStepAttribute step) {
        GridPane pane = new GridPane();

        try {

            TextField amount = new TextField();
            amount.setTextFormatter(new MxFormatter(
                    "^(([1-9]{1}\\d*)|([1-9]{1}))(\\.\\d{0,2})?$", 12));
            amount.disableProperty().bind(Bindings.createBooleanBinding(() -> {
                if (!canUpdate.get()) {
                    return true;
                }
                return false;
            }, canUpdate));

            amount.setEditable(true);

            amount.setMinWidth(100d);

            if (step.getStepId() == 3) {
                if (step.getOrderAmount() > 0) {
                    amount.setText(StringUtils.toStr(step.getOrderAmount(), 2));
                }
                amount.setVisible(true);
            } else {
                amount.setVisible(false);
            }

            // Every text change is parsed back into the step's orderAmount.
            amount.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                step.setOrderAmount(StringUtils.parseDouble(newValue));
            });

            pane.addColumn(0, new Node[] { amount });

        } catch (Exception e) {
            logger.error(e);
        }

        return new ReadOnlyObjectWrapper<GridPane>(pane);
    }

    /**
     * Read-only view of enableAction as a bit mask. The loop treats actions[i] == 1 as bit i being
     * set and checks the node whose raw value is 2^i. For example, flags at positions 2 and 3
     * check nodes "4" and "8".
     */
    private ReadOnlyObjectWrapper<CheckComboBox<MxNode>> setOperateAction(AccntStepAttribute step) {

        CheckComboBox<MxNode> ccmb = new CheckComboBox<MxNode>();
        ccmb.setDisable(true);
        ccmb.getItems().addAll(actionNode.getNodes());

        int[] actions = MathUtils.binaryToDecimal(step.getEnableAction());

        for (int i = 0; i < actions.length; i++) {
            if (actions[i] == 1) {
                ccmb.getCheckModel().check(actionNode.getNode(String.valueOf((int) Math.pow(2, i))));
            }
        }

        // Reset and rebuilt so the stored value equals the sum of the checked nodes' raw values;
        // in the example above, 4 + 8 = 12.
        step.setEnableAction(0);
        for (MxNode mxObj : ccmb.getCheckModel().getCheckedItems()) {
            if (!mxObj.getRaw().isEmpty()) {
                int total = step.getEnableAction();
                int a = Integer.parseInt(mxObj.getRaw());
                step.setEnableAction(total + a);
            }
        }

        // Keeps the sum in step with the checks, using the same rule as the initial rebuild.
        ccmb.getCheckModel().getCheckedItems().addListener((InvalidationListener) observable -> {
            ObservableList<MxNode> checkedItems = ccmb.getCheckModel().getCheckedItems();
            step.setEnableAction(0);
            for (MxNode mxObj : checkedItems) {
                if (!mxObj.getRaw().isEmpty()) {
                    int total = step.getEnableAction();
                    int a = Integer.parseInt(mxObj.getRaw());
                    step.setEnableAction(total + a);
                }
            }
        });
        return new ReadOnlyObjectWrapper<CheckComboBox<MxNode>>(ccmb);
    }

    /**
     * After any step with frozen capital, marks the later steps as selected, which disables their
     * frozen-capital boxes through the binding in MxCheckBoxTableCell. Step 1 frozen marks steps
     * 2–4, step 2 marks 3–4, and step 3 marks 4. It never clears a selection and handles step ids
     * only up to 4.
     */
    private void initFrozenCapital(List<AccntStepAttribute> steps) {
        steps.forEach(asa -> {

            if (asa.getStepId() == 1 && asa.isFrozenCapital()) {
                steps.forEach(step -> {
                    if (step.getStepId() == 2 || step.getStepId() == 3 || step.getStepId() == 4) {
                        step.setSelected(true);
                    }
                });
            } else if (asa.getStepId() == 2 && asa.isFrozenCapital()) {
                steps.forEach(step -> {
                    if (step.getStepId() == 3 || step.getStepId() == 4) {
                        step.setSelected(true);
                    }
                });
            } else if (asa.getStepId() == 3 && asa.isFrozenCapital()) {
                steps.forEach(step -> {
                    if (step.getStepId() == 4) {
                        step.setSelected(true);
                    }
                });
            }

        });
    }

    /**
     * 保存交易指令处理流程设置
     */
    @FXML
    public boolean save() {

        // Every path returns false. checkInsStatus's result gates changes to an existing
        // assignment. If the call throws, the flag stays false, so an existing assignment is then
        // treated as locked.
        boolean flag = false;

        try {
            flag = workFlowMng.checkInsStatus(selectPortfolio.getId(), 2);
        } catch (MException e) {
            logger.error(e, e);
        }

        try {
            // Cleared at the start; each validation failure below sets it back to true.
            save.set(false);

            // Stored assignment for this portfolio. It is null when none was loaded or when the
            // previous one was just replaced.
            WorkFlowDescriptor f = relationMap.get(selectPortfolio.getId());

            int flowDescId = cmbFlow.getSelectionModel().getSelectedItem().getId();
            String flowAttriId = "";

            if (f != null) {
                // An existing assignment with checkInsStatus false: the message shows for two
                // seconds and nothing is changed.
                if (!flag) {
                    lbMsg.setText("存在正在执行的指令，不可对指令流进行修改，保存失败");
                    Timeline animation = new Timeline(
                            new KeyFrame(Duration.millis(2000d), event -> lbMsg.setText(""), new KeyValue[0]));
                    animation.setCycleCount(1);
                    animation.setAutoReverse(false);
                    animation.play();
                    save.set(true);
                    return false;
                }

                flowAttriId = f.getWorkflowAttrId();
                if (f.getId() == flowDescId) {// 修改流程对应的消息类型都不改变,更新。
                    // Same flow: each stored step is matched to a table row by both stepAttriId
                    // and flowAttriId, updated from that row, and must have between 1 and 10
                    // posts. For example, a row with 11 posts stops the save with the 10-post
                    // message.
                    for (AccntStepAttribute item : f.getSteps()) {
                        for (AccntStepAttribute a : tableStep.getItems()) {
                            if (item.getStepAttriId().equals(a.getStepAttriId())
                                    && item.getFlowAttriId().equals(a.getFlowAttriId())) {
                                item.update(a);
                                if (a.getObjIds().size() <= 0) {
                                    save.set(true);
                                    setMstText(MST_DEF_TEXT);
                                    return false;
                                }
                                // 验证 职位个数
                                if (a.getObjIds().size() > 10) {
                                    save.set(true);
                                    lbMsg.setText("保存失败，最多选择10个职位！");
                                    return false;
                                }
                            }
                        }
                    }
                    if (cmbFlow.getSelectionModel().getSelectedItem().getId() == 8) {
                        f.setPermitOrder(!cbCheckPosi.isSelected());
                    }
                    // Updates the stored assignment in place, then refreshes the caches so a later
                    // flow reselection prefills from these rows.
                    workFlowMng.updateAssignAccntToFlow(f);
                    tableStep.getItems().forEach(item -> {// 缓存各步骤配置
                        mapStep.put(String.valueOf(selectPortfolio.getId()) + flowDescId + item.getStepId(), null);
                        mapStep.put(String.valueOf(selectPortfolio.getId()) + flowDescId + item.getStepId(), item);
                    });
                    relationMap.put(selectPortfolio.getId(), f);
                    labSuccess.setVisible(true);
                    Timeline animation = new Timeline(
                            new KeyFrame(Duration.millis(3000d), event -> labSuccess.setVisible(false), new KeyValue[0]));
                    animation.setCycleCount(1);
                    animation.setAutoReverse(false);
                    animation.play();
                    // This branch returns before the final queryDefaultStep, so the rows are not
                    // reloaded.
                    return false;
                } else {
                    // Different flow: the rows pass the same 1-to-10 check before the old workflow
                    // attribute is deleted and the caches are cleared. Execution then falls
                    // through to create the new assignment.
                    if (tableStep.getItems().size() > 0) {
                        for (AccntStepAttribute a : tableStep.getItems()) {
                            if (a.getObjIds().size() <= 0) {
                                save.set(true);
                                setMstText(MST_DEF_TEXT);
                                return false;
                            }
                            // 验证 职位个数
                            if (a.getObjIds().size() > 10) {
                                save.set(true);
                                lbMsg.setText("保存失败，最多选择10个职位！");
                                return false;
                            }
                        }
                    }
                    workFlowMng.deleteWorkflowAttr(flowAttriId);//删除流程处理方式
                    relationMap.put(selectPortfolio.getId(), null);
                    mapStep.clear();
                }
            }

            // Builds the new assignment from the current rows. Rows that come here from the
            // replace branch have already passed the same checks.
            if (tableStep.getItems().size() > 0) {
                WorkFlowDescriptor w = new WorkFlowDescriptor();
                w.setPortfolioId(selectPortfolio.getId());//组合id
                for (AccntStepAttribute a : tableStep.getItems()) {//操作步骤
                    w.getSteps().add(a);
                    if (a.getObjIds().size() <= 0) {
                        save.set(true);
                        setMstText(MST_DEF_TEXT);
                        return false;
                    }
                    // 验证 职位个数
                    if (a.getObjIds().size() > 10) {
                        save.set(true);
                        lbMsg.setText("保存失败，最多选择10个职位！");
                        return false;
                    }
                }
                w.setId(flowDescId);
                // 选中限仓时不允许下单
                if (cmbFlow.getSelectionModel().getSelectedItem().getId() == 8) {
                    w.setPermitOrder(!cbCheckPosi.isSelected());
                }
                // The service returns the new workflow attribute id. It is kept on w, which
                // becomes the relationMap entry.
                String newFlowAttriId = workFlowMng.assignAccntToFlow(w);
                w.setWorkflowAttrId(newFlowAttriId);

                tableStep.getItems().forEach(item -> {// 缓存各步骤配置
                    mapStep.put(String.valueOf(selectPortfolio.getId()) + flowDescId + item.getStepId(), null);
                    mapStep.put(String.valueOf(selectPortfolio.getId()) + flowDescId + item.getStepId(), item);
                });
                relationMap.put(selectPortfolio.getId(), w);
            }
            // Also reached when no assignment existed and the table is empty. In that case nothing
            // is sent to the service, but success is still shown.
            labSuccess.setVisible(true);
            Timeline animation = new Timeline(
                    new KeyFrame(Duration.millis(3000d), event -> labSuccess.setVisible(false), new KeyValue[0]));
            animation.setCycleCount(1);
            animation.setAutoReverse(false);
            animation.play();
            // Reloads from the service on the FX thread, which reselects the flow and rebuilds the
            // rows.
            queryDefaultStep();
        } catch (MException e) {
            // Any service failure sets save back to true and shows the message.
            logger.error(e, e);
            save.set(true);
            Platform.runLater(() -> {
                lbMsg.setText(e.getMessage());
            });
        }

        return false;
    }

    /**
     * For flows 1 and 2, appends the note that revocation suggestions must be approved. Empty text
     * becomes just the note; the post hint becomes the hint, a comma, then the note.
     */
    private void setMstText(String txt) {
        WorkFlowDescriptor work = cmbFlow.getSelectionModel().getSelectedItem();
        if (work != null && (work.getId() == 1 || work.getId() == 2)) {
            txt = txt + (txt.isEmpty() ? "撤销建议必须经过审批" : "，撤销建议必须经过审批");
        }
        lbMsg.setText(txt);
    }

    public Portfolio getSelectPortfolio() {
        return selectPortfolio;
    }

    /**
     * Only replaces the field; nothing is reloaded.
     */
    public void setSelectPortfolio(Portfolio selectPortfolio) {
        this.selectPortfolio = selectPortfolio;
    }

    public final BooleanProperty saveProperty() {
        return this.save;
    }

    public final boolean isSave() {
        return this.saveProperty().get();
    }

    public final void setSave(boolean save) {
        this.saveProperty().set(save);
    }

    /**
     * Frozen-capital cell. Checking a step sets frozenCapital on it and on every later row, and
     * marks the later rows selected, which disables their boxes. Unchecking any row clears both
     * flags on every row. Rows are assumed to be ordered by step id starting at 1.
     */
    private class MxCheckBoxTableCell extends CheckBoxTableCell<AccntStepAttribute, Boolean> {

        private CheckBox checkBox;

        private ChangeListener<Boolean> selectedListener;

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                try {
                    // Reads CheckBoxTableCell's private checkBox field by reflection, so bindings
                    // and handlers can go on the box the base cell shows. getSuperclass is needed
                    // because getClass() returns this inner class.
                    Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
                    field.setAccessible(true);
                    checkBox = (CheckBox) field.get(this);
                } catch (Exception e) {
                    logger.error(e, e);
                }
                AccntStepAttribute obj = this.getTableRow().getItem();
                if (obj != null) {
                    // A row marked as selected has its box disabled.
                    checkBox.disableProperty().bind(obj.selectedProperty());
                }

                List<AccntStepAttribute> initList = this.getTableView().getItems();
                // Reapplies the cascade from the current frozen flags on every update.
                initFrozenCapital(initList);
                // Only a user click marks the form as changed; changes made from code do not.
                checkBox.setOnMouseClicked(event -> checkBoxSelected());
                // The listener from the previous updateItem call is replaced, so only the current
                // row's listener stays on the reused checkbox.
                if (selectedListener != null) {
                    checkBox.selectedProperty().removeListener(selectedListener);
                }
                selectedListener = (ChangeListener<Boolean>) (observable, oldValue,
                                                                                   newValue) -> {
                    List<AccntStepAttribute> asaList = this.getTableView().getItems();
                    this.getTableRow().pseudoClassStateChanged(MXSELECTED, newValue);
                    if (!newValue) {
                        for (AccntStepAttribute asa : this.getTableView().getItems()) {
                            asa.setSelected(false);
                            asa.setFrozenCapital(false);
                        }
                    } else {

                        if (obj != null) {
                            // For step 2 in a four-row table, subList(1, 4) covers steps 2–4. Step
                            // 2 stays unselected and clickable, steps 3 and 4 become selected, and
                            // all three get frozenCapital true.
                            List<AccntStepAttribute> subList = asaList.subList(obj.getStepId() - 1, asaList.size());
                            for (AccntStepAttribute asa : subList) {
                                if (asa.getStepId() != obj.getStepId()) {
                                    asa.setSelected(true);
                                } else {
                                    asa.setSelected(false);
                                }
                                asa.setFrozenCapital(true);
                            }
                        }

                    }

                };
                checkBox.selectedProperty().addListener(selectedListener);
                setGraphic(checkBox);
                // The row style follows the box on every update, not only when the box changes.
                this.getTableRow().pseudoClassStateChanged(MXSELECTED, checkBox.isSelected());
            }
        }

        private void checkBoxSelected() {
            save.set(true);
        }

    }

    /**
     * Distribute-flag cell: the same reflective access to the base checkbox; a click only sets
     * save.
     */
    private class DxCheckBoxTableCell extends CheckBoxTableCell<AccntStepAttribute, Boolean> {

        CheckBox checkbox;

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                try {
                    Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
                    field.setAccessible(true);
                    checkbox = (CheckBox) field.get(this);
                } catch (Exception e) {
                    logger.error(e, e);
                }

                checkbox.setOnMouseClicked(event -> checkBoxSelected());
                setGraphic(checkbox);
            }
        }

        private void checkBoxSelected() {
            save.set(true);
        }

    }

    /**
     * Quick-approval cell: the box is visible only on step 2 of flows 2, 4 and 8, and a click sets
     * save.
     */
    private class DxxCheckBoxTableCell extends CheckBoxTableCell<AccntStepAttribute, Boolean> {

        CheckBox checkbox;

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                try {
                    Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
                    field.setAccessible(true);
                    checkbox = (CheckBox) field.get(this);
                } catch (Exception e) {
                    logger.error(e, e);
                }

                AccntStepAttribute obj = this.getTableRow().getItem();
                if (obj != null) {
                    // Needs a flow to be selected; rows exist only after one has been chosen.
                    int id = cmbFlow.getSelectionModel().getSelectedItem().getId();
                    if (obj.getStepId() == 2 && (4 == id || 2 == id || 8 == id)) {
                        checkbox.setVisible(true);
                    } else {
                        checkbox.setVisible(false);
                    }
                }

                checkbox.setOnMouseClicked(event -> checkBoxSelected());
                setGraphic(checkbox);
            }
        }

        private void checkBoxSelected() {
            save.set(true);
        }

    }

    /**
     * Converts between a classification and its "name(id)" text. fromString returns null for any
     * text that is not an exact key of mapSecClassify.
     */
    class SecClassifyConverter extends StringConverter<SecClassify> {

        @Override
        public String toString(SecClassify info) {
            if (info == null) {
                return "";
            } else {
                return String.valueOf(info.getSecClassifyName()) + "(" + info.getSecClassifyId() + ")";
            }
        }

        @Override
        public SecClassify fromString(String string) {

            SecClassify e = mapSecClassify.get(string);

            if (e != null) {
                return e;
            } else {
                return null;
            }
        }
    }

}
