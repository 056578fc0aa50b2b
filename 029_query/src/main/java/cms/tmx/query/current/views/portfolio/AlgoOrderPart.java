/*
 * Lists the current orders that belong to the algo base order selected elsewhere, drawn from one
 * of two order models. initialize attaches the listeners, queries each model only if its list is
 * empty, forces a first filter pass and subscribes to the base-id topic; close undoes all of this.
 * Rows pass premise only when exec mode type is 3 and the base id equals the static
 * CcsOrderModel.baseId, and the static isNormal flag chooses which model feeds the table.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.core.MEventHandler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.query.current.models.CcsOrderModel;
import cms.tmx.query.current.models.OrderQueryModel;
import cms.tmx.query.current.models.portfolio.CcsPortfOrderModel;
import cms.tmx.query.current.views.CcsOrderPart;

import java.net.URL;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 委托查询部件
 *
 */
@Creatable
public class AlgoOrderPart extends CcsOrderPart {

	@FXML
	private TableColumn<CcsOrder, String> colPortfolioId;

	@FXML
	private TableColumn<CcsOrder, String> colPortfolioName;

	@Inject
	protected CcsOrderModel model;

	@Inject
	protected CcsPortfOrderModel pmodel;

    /**
     * Ignores the event body and only re-runs the search filter, which reads the current static
     * base id.
     */
    private MEventHandler lstnBase = event -> lstnSearch.invalidated(null);
	
	public AlgoOrderPart() {
		this.path = "CcsPortfOrderPart.fxml";
	}

	@Inject
	private LoadPartModel load;

	@Override
	public void initialize() {
		// Listeners go on before the queries so that change notifications from those queries reach
		// lstnModel.
		this.listener();
		this.createTable();
		if (model.getList().size() == 0) {
			model.query();
		}
		if (pmodel.getList().size() == 0) {
			pmodel.query();
		}
		this.onFocus();
		lstnSearch.invalidated(null);
		es.subscribe(MxTopic.ALGO_BASE_ID, lstnBase);
	}

	@PreDestroy
	@Override
	public void close() {
		model.changedProperty().removeListener(lstnModel);
		pmodel.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
		es.unSubscribe(MxTopic.ALGO_BASE_ID, lstnBase);
	}

	 @Override
	protected void listener() {
	 	model.changedProperty().addListener(lstnModel);
		pmodel.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}

	@FXML
	@Override
	public void refresh() {
		model.query();
		pmodel.query();
	}

	/**
	 * 创建表格
	 */
	@Override
	protected void createTable() {
		colPortfolioId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioId()));
		colPortfolioName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));
		super.createTable();
	}

	@Override
	public boolean premise(CcsOrder en) {
		// The order's base id must not be null, or the equals call throws NullPointerException.
		if((en.getExecModeType()==3 && (en.getBaseId().equals(CcsOrderModel.baseId)))){
			return true;
		}
		return false;
	}

	@Override
	protected OrderQueryModel<CcsOrder> getModel() {
		if (CcsOrderModel.isNormal) {
			return model;
		} else {
			return pmodel;
		}
	}

	

	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
        // Falls back to the file resolved relative to the package of LoadPartModel.
        if (url == null) {
            url = load.getClass().getResource("CcsPortfOrderPart.fxml");
        }
        return url;
    }

}
