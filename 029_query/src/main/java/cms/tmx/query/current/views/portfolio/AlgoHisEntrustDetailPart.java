/*
 * Shows entrust detail for the order selected in the history query model rather than a live one. A
 * listener on the history order's id property refreshes the list when AlgoMiseMng.isMise accepts
 * the base order's type, and clears it otherwise. initialize runs that listener once to show the
 * current selection, and close detaches it.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.history.models.AlgoHisQueryModel;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * 历史算法明细entrust part controller.
 * 
 *
 */
public class AlgoHisEntrustDetailPart extends EntrustDetailPart
{

    @Inject
    private AlgoHisQueryModel hisModel;

    @Override
    @FXML
    public void initialize()
    {
        super.initialize();
        hisModel.getHisOrder().idProperty().addListener(lstnHisBase);
        lstnHisBase.invalidated(null);
    }

    @PreDestroy
    @Override
    public void close()
    {
        super.close();
        hisModel.getHisOrder().idProperty().removeListener(lstnHisBase);
    }

    protected InvalidationListener lstnHisBase = ob -> {
        // A null base order also clears the list.
        if (null != getBaseOrder()
                && AlgoMiseMng.isMise(getBaseOrder().getType().getRaw())) {
            refresh();
        } else {
            mxList.clear();
        }
    };

    @Override
    public AlgoBaseOrder getBaseOrder()
    {
        return hisModel.getBaseOrder();
    }
}
