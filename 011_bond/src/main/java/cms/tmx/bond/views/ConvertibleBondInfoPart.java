/*
 * Panel listing convertible bond subscription items in a searchable table. refresh rebuilds
 * listInfo from the "OIS" reference items whose sub-type matches the subscription string, and the
 * shared predicate then filters it into the table's list. Both the search text listener and
 * reference-data changes lead to that same filter call. close removes only the reference-data
 * listener.
 */
package cms.tmx.bond.views;

import cms.tmx.control.table.TableUtils;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;

import cmx.tmx.data.IRefDataMng;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

@SuppressWarnings("unused")
public class ConvertibleBondInfoPart extends MxPart {

    private MxList<RefItem> mxList = new MxList<>();

    @FXML
    private TableView<RefItem> tableBond;
    @FXML
    private TableColumn<ConvertibleBond, String> code;
    @FXML
    private TableColumn<ConvertibleBond, String> market;

    @FXML
    protected TextField searchText;

    @Inject
    private IRefDataMng refMng;

    private List<RefItem> listInfo = new LinkedList<>();

    /**
     * Matches when the trimmed search text occurs in the item's code or name; empty text matches
     * every item, since contains("") is true.
     */
    private Predicate<RefItem> pd = (en) -> {
        String text = searchText.getText().trim();
        if(en.getCode().contains(text)) return true;
        if(en.getName().contains(text)) return true;
        return false;
    };

    private InvalidationListener lstnSearch = ob -> {
        Platform.runLater(() -> {
            mxList.filter(listInfo,pd);
        });

    };

    /**
     * Reloads the list whenever the reference data reports a change.
     */
    private InvalidationListener lstnRefMng = ob -> refresh();

    @FXML
    public void initialize() {
        // 监听刷新
        refMng.changedProperty().addListener(lstnRefMng);
        searchText.textProperty().addListener(lstnSearch);
        createTableView();
        refresh();
    }

    @PreDestroy
    public void close() {
        // 取消监听
        refMng.changedProperty().removeListener(lstnRefMng);
    }

    @FXML
    public void refresh(){
        listInfo.clear();
        // Each "OIS" item is cast to ConvertibleBond before its sub-type is compared, and listInfo
        // is cleared first so repeated refreshes do not duplicate rows.
        for (RefItem item : refMng.getItems(new String[]{"OIS"})) {
            ConvertibleBond bond = (ConvertibleBond) item;

            if(bond.getSubType().equals("可转债申购")){
                listInfo.add(bond);
            }
        }

        // The nested runLater runs the filter one more FX pulse later than a single runLater
        // would.
        Platform.runLater(() -> {
            Platform.runLater(() -> {
                mxList.filter(listInfo,pd);
            });
        });
    }

    private void createTableView() {
        TableUtils.initValueFactory(tableBond);
        market.setCellValueFactory(data -> {
            String market = data.getValue().getMarket();
            SimpleStringProperty ssp = new SimpleStringProperty("");
            // Shows the exchange name for XSHG and XSHE; any other market gives an empty cell.
            if (market.equals("XSHG")) {
                ssp.set("上交所");
            } else if (market.equals("XSHE")) {
                ssp.set("深交所");
            }
            return ssp;
        });

        tableBond.setPlaceholder(new Label());
        tableBond.setItems(mxList.getList());
    }

    @FXML
    public void copy() {
        TableUtils.copyContentWithHead(tableBond);
    }

}
