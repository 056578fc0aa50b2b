/*
 * Shows bond positions in a filterable table, exports or copies the table, and imports
 * start-of-day positions from a spreadsheet. The model owns the full position list; whenever its
 * changed property fires, the listener refilters it into mlist with the search predicate, sorts it
 * by security id and refreshes the table, while typing in the search box only refilters.
 * initialize wires both listeners, builds the columns and triggers the first query. Import
 * validates every row of the chosen file, builds one reset request holding one delta per non-blank
 * row, and sends it to the model only when all rows pass.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XBondPositionModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.control.utils.ImportExcel;
import cms.tmx.core.MException;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.PosAccnt;
import cms.tmx.http.api.strategy.dto.PosDelta;
import cms.tmx.http.api.strategy.dto.PosType;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.api.strategy.dto.ResetPosReq;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.utils.StringUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XBondPositionPart extends MxPart {

    private final Logger logger = LogManager.getLogger(XBondPositionPart.class);

    /**
     * mlist is the filtered view that the table displays; model.getList() remains the unfiltered
     * source that each listener filters from.
     */
    private MxList<Position> mlist = new MxList<>();
    @FXML
    private TableView<Position> tablePosition;
    @FXML
    private TableColumn<Position, String> code;
    @FXML
    private TableColumn<Position, String> name;
    @FXML
    private TableColumn<Position, MxNode> market;
    @FXML
    private TableColumn<Position, Number> position;
    @FXML
    private TableColumn<Position, Number> available;// 可卖库存
    @FXML
    private TableColumn<Position, Number> receivable;// 应收库存
    @FXML
    private TableColumn<Position, Number> payable;// 应付库存
    @FXML
    private TableColumn<Position, Number> frozen;// 冻结库存

    @FXML
    private TableColumn<Position, String> date;

    @FXML
    private TableColumn<Position, String> secAccntId;

    @FXML
    private TextField searchText;

    @Inject
    private XBondPositionModel model;

    @Inject
    private MxAlert alert;

    /**
     * The search text is trimmed and upper-cased. Security ids are upper-cased before matching,
     * but symbols are compared as they are. Rows with no instrument or no security id always pass,
     * and an empty search text matches every row.
     */
    private Predicate<Position> pd = (Position t) -> {
        String text = searchText.getText().trim().toUpperCase();
        if (t.getInstrument() == null || t.getInstrument().getSecurityId() == null) {
            return true;
        }
        String code = t.getInstrument().getSecurityId().toUpperCase();
        String name = t.getInstrument().getSymbol();
        if (code.contains(text) || (name != null && name.contains(text))) {
            return true;
        }

        return false;
    };

    /**
     * Runs on every model change: it rebuilds the visible list with the predicate, sorts it by
     * security id and forces a table refresh so that cells reread values from updated Position
     * objects.
     */
    private InvalidationListener lstnModel = observable -> {
        mlist.update(model.getList(), pd);
        mlist.getList().sort((o1, o2) -> o1.getInstrument().getSecurityId().compareTo(o2.getInstrument().getSecurityId()));
        tablePosition.refresh();
    };

    /**
     * Refilters only: unlike the model listener, it neither sorts nor refreshes the table.
     */
    private InvalidationListener lstnSearch = observable -> {
        mlist.filter(model.getList(), pd);
    };

    @Inject
    protected CcsAccountMap accntMap;
    private final String XLSX = ".xlsx";
    private final String XLS = ".xls";

    @FXML
    private void initialize() {
        // The lambdas are held in fields, so the weak wrappers stay effective as long as this part
        // is reachable, and the search box and the model do not keep the part alive by themselves.
        searchText.textProperty().addListener(new WeakInvalidationListener(lstnSearch));
        model.changedProperty().addListener(new WeakInvalidationListener(lstnModel));
        createTable();
        refresh();
    }

    private void createTable() {
        code.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getInstrument().getSecurityId()));
        name.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getInstrument().getSymbol()));
        market.setCellValueFactory(data ->
                new SimpleObjectProperty<MxNode>(new MxNode().load("market_code", data.getValue().getInstrument().getMarket())));

        // Quantities are shown divided by 10000, matching the ×10000 applied on import; sodQty
        // 1,200,000 plus intraDayQty 300,000 displays as 150.0.
        position.setCellValueFactory(data ->
        new SimpleDoubleProperty((data.getValue().getSodQty() + data.getValue().getIntraDayQty()) / 10000.0));
        
        receivable.setCellValueFactory(data ->
        new SimpleDoubleProperty((data.getValue().getReceivable()) / 10000.0));
        
        payable.setCellValueFactory(data ->
        new SimpleDoubleProperty((data.getValue().getPayable()) / 10000.0));
        
        // Available is the total position minus frozen quantity, on the same 10000 scale; for
        // example, (1,500,000 − 500,000) / 10000 = 100.0.
        available.setCellValueFactory(data ->
                new SimpleDoubleProperty((data.getValue().getSodQty() + data.getValue().getIntraDayQty() - data.getValue().getFrozenQty()) / 10000.0));

        frozen.setCellValueFactory(data ->
                new SimpleDoubleProperty(data.getValue().getFrozenQty() / 10000.0));

        date.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getTrdDate()));

        // The stored securities account id is translated through accntMap before display, so the
        // column shows the mapped id instead of the raw one.
        secAccntId.setCellValueFactory(data -> {
            String secAccntId = accntMap.getCfetsInverstorSecId(data.getValue().getPosAccnt().getSecAccntId());
            return new SimpleStringProperty(secAccntId);
        });

        tablePosition.setPlaceholder(new Label());
        // Sorting here only orders whatever mlist holds before it is bound to the table; later
        // orderings come from lstnModel.
        mlist.getList().sort((o1, o2) -> o1.getInstrument().getSecurityId().compareTo(o2.getInstrument().getSecurityId()));
        tablePosition.setItems(mlist.getList());
    }

    @FXML
    public void refresh() {
        model.query();
    }

    @FXML
    public void exportExcel() {
        try {
            ExcelUtils.writeExcel(tablePosition, "持仓查询");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    @FXML
    protected void copy() {
        TableUtils.copyContentWithHead(tablePosition);
    }

    @FXML
    public void importExcel() {
        try {
            FileChooser chooser = new FileChooser();
            // With a null owner the chooser has no parent window; cancelling returns null and the
            // import is silently skipped.
            File file = chooser.showOpenDialog(null);
            if (file == null) {
                return;
            }
            checkAndImport(file);
            alert.alert(Alert.AlertType.INFORMATION, "导入成功");
        } catch (Exception | MException e) {
            logger.error(e.getMessage(), e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    private void checkAndImport(File file) throws Exception, MException {
        // The extension check is case-sensitive, so a name ending in ".XLSX" is rejected.
        if (!(file.getPath().endsWith(XLSX) || file.getPath().endsWith(XLS)))
        {
            throw new Exception("持仓导入失败，文件格式不正确");
        }

        List<List<String>> positionItemList = ImportExcel.read(file.getPath());
        if (positionItemList == null) {
            throw new Exception("持仓导入失败，文件内容错误");
        }
        // The first row is treated as a header and dropped, so a file that has only a header
        // counts as empty.
        if (!positionItemList.isEmpty()) {
            positionItemList.remove(0);
        }

        if (positionItemList.size() == 0) {
            throw new Exception("持仓导入失败，文件内容为空");
        }

        Set<String> stkCodeSet = new HashSet<>();

        ResetPosReq resetReq = new ResetPosReq();

        // Rows where every cell is null or blank are skipped and counted in nullRows, so the
        // duplicate check below compares keys only against the rows that were actually processed.
        int nullRows = 0;
        for (int j = 0; j < positionItemList.size(); j++) {
            int nullRow = 0;
            // 遍历每一个cell
            for (String cell : positionItemList.get(j)) {
                if (cell == null || "".equals(cell.trim())) {
                    nullRow++;
                }
            }
            if (nullRow == positionItemList.get(j).size()) {
                nullRows++;
                continue;
            }
            // Each non-blank row becomes a start-of-day position delta for a bond on the fixed
            // market XCFE, held in an external-level securities account. The columns are read by
            // position: 0 code, 1 name, 2 quantity, 3 account; any cells after that are ignored.
            PosDelta item = new PosDelta();
            Instrument instrument = new Instrument();
            item.setInstrument(instrument);
            instrument.setMarket("XCFE");
            instrument.setSecurityType("BOND");
            item.setPosType(PosType.kPosTypeSod);
            PosAccnt accnt = new PosAccnt();
            item.setPosAccnt(accnt);
            accnt.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
            accnt.setAccntType(AccntType.ACCNT_TYPE_SEC);

            for (int i = 0; i < positionItemList.get(j).size(); i++) {
                String value = positionItemList.get(j).get(i);
                switch (i) {
                    case 0:
                        if ("".equals(value.trim())) {
                            // The row is reported as j + 2 because the header was removed and
                            // spreadsheet rows count from 1: j = 0 is sheet row 2.
                            throw new Exception(new StringBuilder()
                            .append("导入失败，第").append(j + 2).append("行证券代码为空").toString());
                        }
                        // The security code must be numeric according to StringUtils.isNumeric;
                        // otherwise the import stops with the offending value.
                        if (!StringUtils.isNumeric(value)) {
                            throw new Exception(new StringBuilder()
                            .append("导入失败 ，第").append(j + 2).append("行证券代码 ").append(value).append("错误")
                                    .toString());
                        }
                        instrument.setSecurityId(value);

                        break;
                    case 1:
                        boolean flag = "".equals(value);
                        if (flag) {
                            throw new Exception(new StringBuilder()
                            .append("导入失败 ，第").append(j + 2).append("行证券名称为空").toString());
                        }
                        instrument.setSymbol(value);
                        break;
                    case 2:
                        if ("".equals(value)) {
                            value = "0";
                        }
                        BigDecimal b1;
                        try {
                            // setScale(0) throws unless the value is whole: "12" and "12.0" pass,
                            // while "12.5" fails. A precision above 9 rejects values such as
                            // 1234567890. Both cases are reported as the same integer/9-digit
                            // error.
                            b1 = new BigDecimal(value).setScale(0);
                            if (b1.precision() > 9) {
                                throw new ArithmeticException(value);
                            }
                        } catch (Exception e) {
                            logger.error("import failed", e);
                            throw new Exception(new StringBuilder()
                                    .append("导入失败 ，第").append(j + 2).append("行")
                                    .append(instrument.getSecurityId()).append(" ")
                                    .append("持仓数量必须为整数，且不大于9位！").toString());
                        }
                        // The whole quantity is scaled by 10000. For example, "12" becomes
                        // 120000.
                        item.setQty(b1.longValue() * 10000L);
                        break;
                    case 3:
                        flag = "".equals(value);
                        if (flag) {
                            throw new Exception(new StringBuilder()
                            .append("导入失败 ，第").append(j + 2).append("行证券账号为空").toString());
                        }
                        accnt.setSecAccntId(value);
                        // The uniqueness key is security id concatenated with account id, so the
                        // same bond held in two different accounts is allowed.
                        stkCodeSet.add(instrument.getSecurityId() + value);
                        break;
                }
            }
            resetReq.getDelta().add(item);
        }

        // Each processed row should add one distinct key. With 5 rows, 1 of them blank, 4 keys are
        // expected; if two rows share code and account, only 3 are stored and the import fails. A
        // non-blank row with fewer than four cells adds no key, so it also trips this check.
        if (stkCodeSet.size() < positionItemList.size() - nullRows) {
            throw new Exception("持仓导入失败 成份股重复");
        }
        // Nothing is sent until every row has passed validation; the model receives the full reset
        // request in a single call.
        model.resetPosition(resetReq);
    }
}
