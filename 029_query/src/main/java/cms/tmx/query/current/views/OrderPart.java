/*
 * Lists only the orders of the strategy currently held in AlgoStrategyDetailDialog.strategy. It
 * loads its FXML right after injection, and initialize queries each model only when its list is
 * empty, then builds the table and runs the search filter once.
 */
package cms.tmx.query.current.views;

import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.query.current.views.portfolio.AlgoOrderPart;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
class OrderPart extends AlgoOrderPart {

    @PostConstruct
    public void init() {
        try {
            loadFXML();
        } catch (IOException e) {
        }
    }

    @Override
    public void initialize() {
        this.listener();

        if (model.getList().size() == 0) {
            model.query();
        }

        if (pmodel.getList().size() == 0) {
            pmodel.query();
        }

        createTable();
        onFocus();
        // Invoking the search listener directly applies the filter once at startup without waiting
        // for a search change.
        lstnSearch.invalidated(null);
    }

    @Override
    public boolean premise(CcsOrder en) {
        String id = AlgoStrategyDetailDialog.strategy.getId();
        // Accepts only orders with execution mode type 3 whose base id equals the selected
        // strategy's id.
        if (en.getExecModeType() == 3
                && en.getBaseId().equals(id)) {
            return true;
        }

        return false;
    }
}
