/*
 * Shows the historical orders of the history model's current order page, in the same way as the
 * deal view. A change of the page id calls refresh, which either empties the view or runs the
 * order query on exe. A model change rebuilds the list from empty on the FX thread, newest order
 * time first. The listeners are registered through weak wrappers, so the part's own fields are
 * what keep them alive.
 */
package cms.tmx.query.history.views;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.query.current.views.portfolio.CcsPortfOrderPart;
import cms.tmx.query.history.models.AlgoHisQueryModel;

import java.util.Collections;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.fxml.FXML;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlgoHisOrderPart extends CcsPortfOrderPart {

    @Inject
    private AlgoHisQueryModel hisModel;

    private static final Logger logger = LogManager.getLogger(AlgoHisOrderPart.class);

    @FXML
    @Override
    public void initialize() {
        listener();
        createTable();
        onFocus();

        refresh();
    }


    @Override
    protected void listener() {
        // Each wrapper holds its listener weakly; the fields declared below keep strong references
        // for as long as this part exists.
        hisModel.getHisOrder().idProperty().addListener(new WeakInvalidationListener(lstnRefresh));
        hisModel.changedOrderProperty().addListener(new WeakInvalidationListener(lstnModel));
        searchText.textProperty().addListener(new WeakInvalidationListener(lstnSearch));
    }

    @Override
    @PreDestroy
    protected void close() {
        hisModel.getHisOrder().idProperty().removeListener(lstnRefresh);
        hisModel.changedOrderProperty().removeListener(lstnModel);
    }

    protected InvalidationListener lstnRefresh = ob ->
            refresh();

    protected InvalidationListener lstnModel = ob ->
            Platform.runLater(() -> {
                // Unlike the deal view, the list is cleared first, so the update always starts
                // from an empty list.
                mxList.clear();
                mxList.update(hisModel.getListOrder(), pd);

                // The comparator is reversed, so the newest order time comes first.
                Collections.sort(mxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
                tableOrder.sort();
            });

    protected InvalidationListener lstnSearch = ob ->
            mxList.filter(hisModel.getListOrder(), pd);

    @Override
    public void refresh() {
        HisQueryPage<CcsOrder> page = hisModel.getHisOrder();
        // An empty page id empties the table and the list, and no query is sent.
        if (page.getId().isEmpty()) {
            tableOrder.getItems().clear();
            mxList.clear();
            return;
        }

        // The query runs on exe, and results arrive only through lstnModel; an MException is only
        // logged.
        exe.execute(() -> {
            try {
                this.hisModel.queryHisOrder();
            } catch (MException e) {
                logger.error(e, e);
            }
        });
    }
}
