/*
 * Shows futures positions in a table that follows the injected position model. When FXML loading
 * calls initialize, it registers a listener on the model's changed property, binds the columns and
 * the table items to the MxList, and asks the model to query. Each change then copies the
 * positions with a quantity above zero and passes them to the MxList. The listener is removed when
 * the part is destroyed.
 */
package cms.tmx.query.current.views;

import cms.tmx.entity.trade.CtpPosition;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.CtpPositionModel;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class FuturesPositionPart extends MxPart{

    MxList<CtpPosition> mlist = new MxList<>();

    @FXML
    private TableView<CtpPosition> tablePosition;
    @FXML
    private TableColumn<CtpPosition, String> code;
    @FXML
    private TableColumn<CtpPosition, MxNode> side;
    @FXML
    private TableColumn<CtpPosition, Number> position;
    @FXML
    private TableColumn<CtpPosition, Number> today;
    @FXML
    private TableColumn<CtpPosition, Number> yesterday;
    @FXML
    private TableColumn<CtpPosition, Number> value;
    @FXML
    private TableColumn<CtpPosition, Number> pl;
    @FXML
    private TableColumn<CtpPosition, Number> deposit;
    @FXML
    private TableColumn<CtpPosition, String> accnt;
    @FXML
    private TableColumn<CtpPosition, String> secAccnt;

    /** 持仓属性. */
    @Inject
    private CtpPositionModel model;

    /** 持仓更新变化. */
    private InvalidationListener lstnModel = ob -> {
        List<CtpPosition> list = new ArrayList<CtpPosition>();
        // The copy is taken while holding the lock on the model's list, so it is read in the same
        // guarded way as other code that synchronizes on that list.
        synchronized (model.getList()) {
            for (CtpPosition p : model.getList()) {
                // Positions at zero or below are left out, so closed positions drop out of the
                // table.
                if (p.getPosition() > 0) {
                    list.add(p);
                }
            }
        }
        mlist.update(list);
        list.clear();
    };

    @FXML
    private void initialize() {
        // property
        model.changedProperty().addListener(lstnModel);
        // create table
        createTableView();
        refresh();
   
    }

    @PreDestroy
    private void close() {
        // unregister
        model.changedProperty().removeListener(lstnModel);
    }

    @SuppressWarnings("unchecked")
    private void createTableView() {
        code.setCellValueFactory(cd -> cd.getValue().secIdProperty());
        side.setCellValueFactory(cd -> cd.getValue().posiDirectionProperty());
        position.setCellValueFactory(cd -> cd.getValue().positionProperty());
        today.setCellValueFactory(cd -> cd.getValue().tdPositionProperty());
        yesterday.setCellValueFactory(cd -> cd.getValue().ydPositionProperty());
        value.setCellValueFactory(cd -> cd.getValue().secValueProperty());
        pl.setCellValueFactory(cd -> cd.getValue().positionProfitProperty());
        deposit.setCellValueFactory(cd -> cd.getValue().useMarginProperty());
        accnt.setCellValueFactory(cd -> cd.getValue().investorIdProperty());
        secAccnt.setCellValueFactory(cd -> cd.getValue().inverstorSecIdProperty());
        // The table shows the MxList's list, which the listener keeps up to date.
        tablePosition.setItems(mlist.getList());
    }

    private void refresh() {
        model.query();
    }


}
