/*
 * Deal list that loads its FXML after injection and keeps only deals with exec mode type 3 whose
 * base id equals AlgoStrategyDetailDialog.strategy's id.
 */
package cms.tmx.query.current.views;

import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.query.current.views.portfolio.AlgoDealPart;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 成交情况
 */
@Creatable
class DealPart extends AlgoDealPart
{
    @PostConstruct
    public void init()
    {
        try
        {
            this.loadFXML();
        }
        catch (IOException e)
        {

        }
    }

    @Override
    public void initialize()
    {
        setRadio();
        listener();

        if (model.getList().size() == 0)
        {
            model.query();
        }

        if (pmodel.getList().size() == 0)
        {
            pmodel.query();
        }

        createTable();

        onFocus();

        // onVisit
        this.lstnModel.invalidated(null);
    }

    @Override
    public boolean premise(CcsDeal en)
    {
        String id = AlgoStrategyDetailDialog.strategy.getId();

        if (en.getExecModeType() == 3 && en.getBaseId().equals(id))
        {
            return true;
        }
        return false;
    }
}
