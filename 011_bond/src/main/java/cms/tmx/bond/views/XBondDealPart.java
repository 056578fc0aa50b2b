/*
 * Shows X-Bond executions from the model in a paged detail table and, when a summary radio button
 * is chosen, in a second table of merged rows. Queries go through the model. After each refresh,
 * and on each radio change away from detail, calcSumList copies every execution and folds together
 * rows that share a key built by getKey, whose prefix depends on which radio is selected. The
 * detail list is filtered by predicate using three search boxes. Both tables can be copied or
 * exported to Excel, and export errors are shown on the JavaFX thread.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XBondDealModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.control.utils.TooltipUtil;
import cms.tmx.entity.trade.ObExecutionXBond;
import cms.tmx.entity.trade.ObSingleOrderXBond;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.utils.SideCell;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class XBondDealPart extends MxPagePart<Execution, ObExecutionXBond> {

    @FXML
    protected TextField searchTextStrategy;

    @FXML
    protected TextField searchTextTrader;

    @FXML
    private TableColumn<ObSingleOrderXBond, String> ordCategory;

    @FXML
    private TableColumn<ObExecutionXBond, MxNode> side;

    @FXML
    private TableColumn<ObExecutionXBond, String> chName;

    @FXML
    private TableColumn<ObExecutionXBond, String> counterTraderId;

    @Inject
    private XBondDealModel model;

    @Inject
    private MxAlert alert;

    /** 用于详情之外的展示的列表，即"策略汇总"、"代码汇总"、"交易汇总" */
    protected MxList<Execution> mlistSum = new MxList<>();

    @FXML
    private RadioButton radioDetail;

    @FXML
    private RadioButton radioStrategy;

    @FXML
    private RadioButton radioCode;

    @FXML
    private RadioButton radioTrader;

    // 用于合并展示的表格控件
    @FXML
    private TableView<Execution> tableViewStrategy;

    @FXML
    private TableColumn<Execution, String> sourceStrategy;

    @FXML
    private TableColumn<Execution, String> securityIdStrategy;

    @FXML
    private TableColumn<Execution, String> securityNameStrategy;

    @FXML
    private TableColumn<Execution, MxNode> sideStrategy;

    @FXML
    private TableColumn<Execution, MxNode> settlTypeStrategy;

    @FXML
    private TableColumn<Execution, Number> ytmStrategy;

    @FXML
    private TableColumn<Execution, Number> lastQtyStrategy;

    @FXML
    private TableColumn<Execution, Number> lastPxStrategy;

    @FXML
    private TableColumn<Execution, String> traderIdStrategy;

    /**
     * Holds the four radio buttons so only one is selected at a time; its selected toggle drives
     * both the column visibility and the summary rebuild set up in initRadio.
     */
    protected ToggleGroup group = new ToggleGroup();

    /** 创建并初始化汇总表 */
    private void createSumTable(){
        sourceStrategy.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getSource()));
        securityIdStrategy.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInstrument().getSecurityId()));
        securityNameStrategy.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInstrument().getSymbol()));
        sideStrategy.setCellValueFactory(cell -> new SimpleObjectProperty<>(new MxNode().load("xbond_side", cell.getValue().getSide().getValue())));
        sideStrategy.setCellFactory(column -> (TableCell) new SideCell());
        // The settlement type's enum ordinal, e.g. 0 for its first constant, becomes the string
        // lookup key into the settl_type dictionary that supplies the display text.
        settlTypeStrategy.setCellValueFactory(cell -> new SimpleObjectProperty<>(new MxNode()
                                                             .load("settl_type", String.valueOf(cell.getValue().getSettlType().ordinal())))); // 先得到序号，再load成中文
        // This factory is replaced by the rounding one set just below, because only the last
        // setCellValueFactory call on a column takes effect.
        ytmStrategy.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue().getYtm()));
        // 这里需要保留4位小数
        ytmStrategy.setCellValueFactory(cell -> {
            // Rounds to at most four decimals by formatting and parsing back, e.g. 3.14159 becomes
            // "3.1416" and then 3.1416; trailing zeros are dropped, so 2.5 stays 2.5.
            DecimalFormat df = new DecimalFormat("#.####");
            String ytm = df.format(cell.getValue().getYtm());
            return new SimpleDoubleProperty(Double.valueOf(ytm));
        });
        // 保留4位小数
        lastPxStrategy.setCellValueFactory(cell -> {
            DecimalFormat df = new DecimalFormat("#.####");
            String price = df.format(cell.getValue().getLastPx());
            return new SimpleDoubleProperty(Double.valueOf(price));
        });
        // 成交量不需要保留小数位
        lastQtyStrategy.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getLastQty()));
        traderIdStrategy.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getSelfParty().getTraderId()));
        tableViewStrategy.setPlaceholder(new Label());
        // Sorts descending by security id once, at table creation, before mlistSum's list is bound
        // as the table's items.
        mlistSum.getList().sort((o1, o2) -> o2.getSecurityId().compareTo(o1.getSecurityId()));
        tableViewStrategy.setItems(mlistSum.getList());
    }

    @Override
    protected MxModel getModel() {
        return model;
    }

    @Override
    @FXML
    public void initialize() {
        // Both extra search boxes share the superclass's listenerSearch, and preDestroy removes
        // that same instance, so the two boxes must keep using it.
        searchTextStrategy.textProperty().addListener(listenerSearch);
        searchTextTrader.textProperty().addListener(listenerSearch);
        super.initialize();
        initRadio();
        createSumTable();
    }

    @Override
    @PreDestroy
    protected void preDestroy(){
        super.preDestroy();
        searchTextStrategy.textProperty().removeListener(listenerSearch);
        searchTextTrader.textProperty().removeListener(listenerSearch);
    }

    /** 初始化radio按钮组 */
    protected void initRadio(){
        // 绑定鼠标悬浮提示
        TooltipUtil.bind(radioDetail);
        TooltipUtil.bind(radioStrategy);
        TooltipUtil.bind(radioCode);
        TooltipUtil.bind(radioTrader);
        // 分组
        radioDetail.setToggleGroup(group);
        radioStrategy.setToggleGroup(group);
        radioCode.setToggleGroup(group);
        radioTrader.setToggleGroup(group);
        // 切换展示分页
        radioDetail.setSelected(true); // 默认选中详情
        // The summary table is visible whenever detail is not selected, including when no toggle
        // is selected at all.
        tableViewStrategy.visibleProperty().bind(radioDetail.selectedProperty().not());
        // 监听radio的切换
        group.selectedToggleProperty().addListener((ChangeListener<Toggle>)(ob, old, now) -> {
            // 需要显示的列在radio切换时再显示
            sourceStrategy.setVisible(false);
            traderIdStrategy.setVisible(false);

            // Only the strategy radio shows the source column and only the trader radio shows the
            // trader column; for the code radio, or a null toggle, both stay hidden.
            if (radioStrategy.equals(now)) {
                sourceStrategy.setVisible(true);
            } else if (radioTrader.equals(now)) {
                traderIdStrategy.setVisible(true);
            }
        });
        // A second listener on the same property rebuilds the summary; getKey reads the radio
        // state, which already reflects the new selection when this fires. Switching back to
        // detail skips the rebuild and leaves the last summary in mlistSum.
        group.selectedToggleProperty().addListener((ChangeListener<Toggle>)(ob, old, now) -> {
            if (!radioDetail.isSelected()) {
                List<Execution> createSumList = calcSumList(model.getList());
                mlistSum.update(createSumList, pd);
            }
        });
    }

    @Override
    protected void refreshList() {
        // The summary is rebuilt on every refresh, even in detail mode, where getKey adds no
        // prefix; choosing a summary radio rebuilds it again with the right prefix.
        super.refreshList();
        // 查询后，更新汇总表
        List<Execution> sumList = calcSumList(model.getList());
        mlistSum.update(sumList, pd);
    }

    /** 计算要汇总的列表 */
    protected List<Execution> calcSumList(List<Execution> newList){
        // 先使用Map定位
        Map<String, Execution> map = new HashMap<>();
        List<Execution> list = new LinkedList<>();
        // Each input is copied into a new Execution first, so the merging below changes only the
        // copies and never the model's list. The first row seen for a key keeps its place, so the
        // output is in first-appearance order.
        for (int i = 0; i < newList.size(); i++) {
            Execution deal = new Execution();
            deal.update(newList.get(i));
            String key = getKey(deal);
            if (map.get(key) == null) {
                list.add(deal);
                map.put(key, deal);
            } else {
                // 汇总维度、证券代码、交易方向、清算速度 一致，需要 将 成交数量累加，成交价格与收益率 加权平均
                Execution oldDeal = map.get(key);
                double qty = deal.getLastQty();
                double px = deal.getLastPx();
                double ytm = deal.getYtm();
                double oldQty = oldDeal.getLastQty();
                // 累加
                oldDeal.setLastQty(oldQty + qty);
                oldDeal.setLastPx((oldDeal.getLastPx() * oldQty + px * qty) / oldDeal.getLastQty());
                oldDeal.setYtm((oldDeal.getYtm() * oldQty + ytm * qty) / oldDeal.getLastQty());
            }
        }
        return list;
    }

    /** 生成key */
    protected String getKey(Execution deal){
        String extend = ""; // 扩展信息，交易汇总/策略汇总
        if (radioStrategy.isSelected()) {
            extend = deal.getSource();
        } else if (radioTrader.isSelected()) {
            // getSelfParty() may be null, as in predicate; such rows get an empty trader prefix.
            if (deal.getSelfParty() != null) extend = deal.getSelfParty().getTraderId();
        }
        // The key is prefix, security id, side and settlement type appended in their string forms;
        // the prefix is the source under the strategy radio, the trader id under the trader radio,
        // and empty under code or detail.
        String key = new StringBuilder()
                .append(extend)
                .append(deal.getInstrument().getSecurityId())
                .append(deal.getSide())
                .append(deal.getSettlType())
                .toString();
        return key;
    }

    protected void createTableView() {
        // Value factories are set from the column definitions first, then two columns get custom
        // cells, and chName and counterTraderId are removed from the detail table altogether.
        TableUtils.initValueFactory(tableView);
        ordCategory.setCellFactory(column -> new XBondTypeCell<>());
        side.setCellFactory(column -> (TableCell) new SideCell());
        tableView.setPlaceholder(new Label());
        // Sorts the full list by exec id, highest first, while the table itself is bound to the
        // current page list.
        mxList.getList().sort((o1, o2) -> o2.getExecId().compareTo(o1.getExecId()));
        tableView.setItems(mxList.getPageList());
        tableView.getColumns().remove(chName);
        tableView.getColumns().remove(counterTraderId);
    }

    @FXML
    protected void refresh(){
        // Resets paging to the first page before asking the model to query again.
        mxList.setBeginIndex(0);
        model.query();
    }

    @Override
    protected boolean predicate(Execution exec) {
        // The free text must occur in the upper-cased security id or name, or in the exec id as
        // stored; an empty box matches every row because contains("") is true.
        String text = searchText.getText().trim().toUpperCase();
        String code = exec.getInstrument().getSecurityId().toUpperCase();
        String name = exec.getInstrument().getSymbol().toUpperCase();
        String execId = exec.getExecId();
        boolean bTxt = code.contains(text) || execId.contains(text) || name.contains(text);

        String txtStrategy = searchTextStrategy.getText().trim().toUpperCase();
        // An empty strategy box passes every row; otherwise a row passes only with a non-null exec
        // mode whose id or source contains the text, e.g. "7" matches exec mode id 17.
        boolean bStrategy = txtStrategy.isEmpty();
        if(!bStrategy && exec.getExecMode() != null){
            String sourceId = String.valueOf(exec.getExecMode().getEmId());
            String source = exec.getSource().trim().toUpperCase();
            if(sourceId.contains(txtStrategy) || source.contains(txtStrategy)) bStrategy = true;
        }

        String txtTrader = searchTextTrader.getText().trim().toUpperCase();
        // The trader box works the same way and requires a non-null self party.
        boolean bTrader = txtTrader.isEmpty();
        if(!bTrader && exec.getSelfParty() != null){
            String traderId = exec.getSelfParty().getTraderId().toUpperCase();
            if(traderId.contains(txtTrader)) bTrader = true;
        }

        if(bTxt && bStrategy && bTrader)  return true;
        return false;
    }

    protected List<Execution> getList() {
        return model.getList();
    }

    public void exportExcel() {
        List<Execution> listExec = new ArrayList<>();
        // The list is copied while holding its monitor, so the export works on a snapshot and
        // later changes do not affect it; a failure dialog is posted back with Platform.runLater.
        synchronized (mxList.getList()) {
            listExec.addAll(mxList.getList());
        }
        exe.execute(() -> {
            try {
                ExcelUtils.writeExcel(tableView, listExec, "成交查询");
            } catch (Exception e) {
                logger.error("导出EXCEL异常", e);
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            }
        });
    }

    @FXML
    protected void copy() {
        TableUtils.copyContentWithHead(tableView, mxList.getList());
    }

    public void defaultSort() {
        // Sorts newest execution time first, whereas createTableView sorts by exec id.
        mxList.getList().sort((o1, o2) -> o2.getExecTime().compareTo(o1.getExecTime()));
    }

    @FXML
    protected void copyStrategy() {
        TableUtils.copyContentWithHead(tableViewStrategy);
    }

    @FXML
    protected void refreshStrategy() {
        // Rebuilds the summary from the model's current list without querying again.
        List<Execution> createSumList = calcSumList(model.getList());
        mlistSum.update(createSumList, pd);
    }

    @FXML
    public void exportExcelStrategy() {
        List<Execution> listExec = new ArrayList<>();
        synchronized (mlistSum.getList()) {
            listExec.addAll(mlistSum.getList());
        }
        exe.execute(() -> {
            try {
                // Writes the summary table itself, with no list argument, under its own title.
                ExcelUtils.writeExcel(tableViewStrategy, "成交查询汇总");
            } catch (Exception e) {
                logger.error("导出EXCEL异常", e);
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            }
        });
    }


}
