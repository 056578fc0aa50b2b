/*
 * Shows the historical deals of the history model's current deal page, reusing the portfolio deal
 * table and adding portfolio id and name columns. A change of the page id calls refresh, which
 * either empties the view or runs the deal query on the query pool. When the model signals changed
 * deals, the list is rebuilt on the FX thread, newest execution time first. Typing in the search
 * box re-filters the model's deal list.
 */
package cms.tmx.query.history.views;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.query.current.views.portfolio.CcsPortfDealPart;
import cms.tmx.query.history.models.AlgoHisQueryModel;

import java.util.Collections;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlgoHisDealPart extends CcsPortfDealPart {
    private static final Logger logger = LogManager.getLogger(AlgoHisDealPart.class);

    @Inject
    private AlgoHisQueryModel hisModel;

    @Inject
    @Named(MxDict.FIXED_QUERY_POOL)
    private ExecutorService exe;

    @Override
    @FXML
    public void initialize() {
        // Listeners are attached before the first refresh, so a deal change published by that
        // query is not missed.
        listener();
        createTable();
        onFocus();

        refresh();
    }

    @Override
    protected void afterCreateTable() {
        // Each deal row reads its portfolio id and name into read-only string values.
        colPortfolioId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioId()));
        colPortfolioName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));
    }

    @Override
    protected void listener() {
        hisModel.getHisDeal().idProperty().addListener(lstnRefresh);

        hisModel.changedDealProperty().addListener(lstnModel);

        searchText.textProperty().addListener(lstnSearch);
    }

    @Override
    @PreDestroy
    protected void close() {
        // Detaches both model listeners, so changes in the model no longer reach this part once it
        // is destroyed.
        hisModel.getHisDeal().idProperty().removeListener(lstnRefresh);

        hisModel.changedDealProperty().removeListener(lstnModel);
    }

    protected InvalidationListener lstnRefresh = ob ->
            refresh();

    protected InvalidationListener lstnModel = ob ->
        Platform.runLater(() -> {
            mxList.update(hisModel.getListDeal(), pd);
            // The operands are reversed, so the order is descending: a deal at 10:05 sorts above
            // one at 09:30.
            Collections.sort(mxList.getList(), (o1,o2) -> o2.getExecTime().compareTo(o1.getExecTime()));
            tableDeal.sort();
        });


    /**
     * Each edit of the search text filters the model's deal list again with pd.
     */
    protected InvalidationListener lstnSearch = ob ->
            mxList.filter(hisModel.getListDeal(), pd);


    @Override
    public void refresh() {
        HisQueryPage<CcsDeal> page = hisModel.getHisDeal();
        // An empty page id empties both the table and the list, and no query is sent.
        if (page.getId().isEmpty()) {
            tableDeal.getItems().clear();
            mxList.clear();
            return;
        }

        // The query runs on the pool, and its result reaches the view only through lstnModel; an
        // MException is only logged.
        exe.execute(() -> {
            try {
                this.hisModel.queryHisDeal();
            } catch (MException e) {
                logger.error(e, e);
            }
        });
    }
}
