/*
 * Shows live algo deals in a detail table and a count table, keeping only deals whose exec mode
 * type is 3 and whose base id equals the static CcsDealModel.baseId. Rows come from two injected
 * models, a plain deal model and a portfolio deal model. getModel picks between them by the static
 * isNormal flag, which AlgoDetailDialog.setBase sets true when the selected order has an empty
 * portfolio name. initialize attaches listeners, builds the columns, queries any empty model and
 * subscribes to ALGO_BASE_ID events; close detaches each of those again.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.core.MEventHandler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.query.current.models.CcsDealModel;
import cms.tmx.query.current.models.DealQueryModel;
import cms.tmx.query.current.models.portfolio.CcsPortfDealModel;
import cms.tmx.query.current.views.CcsDealPart;

import java.net.URL;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AlgoDealPart extends CcsDealPart
{

    @FXML
    private TableColumn<CcsDeal, String> colPortfolioId;

    @FXML
    private TableColumn<CcsDeal, String> colPortfolioName;

    @FXML
    private TableColumn<CcsDeal, String> colCountPortfolioId;

    @FXML
    private TableColumn<CcsDeal, String> colCountPortfolioName;

    @Inject
    protected CcsDealModel model;
    @Inject
    protected CcsPortfDealModel pmodel;

    /**
     * On an ALGO_BASE_ID event the inherited search listener runs again, so the rows are filtered
     * through premise once more.
     */
    private MEventHandler lstnBase = event -> lstnSearch.invalidated(null);

    public AlgoDealPart()
    {
        this.path = "CcsPortfDealPart.fxml";
    }

    @Override
    protected void createTable()
    {
        // The portfolio id and name columns are bound in both the detail table and the count table
        // before the parent builds the rest of the columns.
        colPortfolioId.setCellValueFactory(
                cellData -> new SimpleStringProperty(cellData.getValue().getPortfolioId()));
        colPortfolioName.setCellValueFactory(
                cellData -> new SimpleStringProperty(cellData.getValue().getPortfolioName()));
        colCountPortfolioId.setCellValueFactory(
                cellData -> new SimpleStringProperty(cellData.getValue().getPortfolioId()));
        colCountPortfolioName.setCellValueFactory(
                cellData -> new SimpleStringProperty(cellData.getValue().getPortfolioName()));

        super.createTable();
        super.createCountTable();
    }

    /**
     * init table
     */
    @Override
    public void initialize()
    {
        // Listeners are attached before any query so that the change notification raised by that
        // query reaches lstnModel.
        listener();
        createTable();

        // A model that already holds rows is not queried again; its rows are shown through the
        // search listener call below.
        if (model.getList().size() == 0) {
            model.query();
        }
        if (pmodel.getList().size() == 0) {
            pmodel.query();
        }

        onFocus();

        lstnSearch.invalidated(null);
        es.subscribe(MxTopic.ALGO_BASE_ID, lstnBase);
    }

    @PreDestroy
    @Override
    public void close()
    {
        model.changedProperty().removeListener(lstnModel);
        pmodel.changedProperty().removeListener(lstnModel);
        searchText.textProperty().removeListener(lstnSearch);
        es.unSubscribe(MxTopic.ALGO_BASE_ID, lstnBase);
    }

    @Override
    protected void listener()
    {
        model.changedProperty().addListener(lstnModel);
        pmodel.changedProperty().addListener(lstnModel);
        searchText.textProperty().addListener(lstnSearch);
    }

    @FXML
    @Override
    public void refresh()
    {
        model.query();
        pmodel.query();
    }

    @Override
    public boolean premise(CcsDeal en)
    {
        // exec mode type 3: algo order
        if (en.getExecModeType() == 3 &&
                en.getBaseId().equals(CcsDealModel.baseId)) {
            return true;
        }
        return false;
    }

    @Override
    protected String getKey(CcsDeal deal)
    {
        // The fields are joined with no separator, so account "A1", security "600000" and base
        // "B7" give "A1600000B7".
        return deal.getExtAccntId() + deal.getInstrument().getSecId() + deal.getBaseId();
    }

    @Override
    protected DealQueryModel<CcsDeal> getModel()
    {
        if (model.isNormal) {
            return model;
        } else {
            return pmodel;
        }
    }

    @Inject
    private LoadPartModel load;

    @Override
    protected URL getFXMLLocation()
    {
        URL url = super.getFXMLLocation();
        // When the inherited lookup yields null, the file is resolved as a resource relative to
        // LoadPartModel's class.
        if (null == url)
            url = load.getClass().getResource("CcsPortfDealPart.fxml");

        return url;
    }
}
