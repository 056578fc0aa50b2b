/*
 * Fills the order tab of AlgoDetailDialog from the static AlgoDetailDialog.base order, mirroring
 * the deal tab but with orders and a single table. The today and isPortf flags computed in
 * initialize, together with whether the market is one of the two listed codes, choose one of four
 * live order models. For a past order date they choose the history model modelA instead. listener,
 * initialize, refresh and getList each repeat that choice and must stay in step. lstnModelA copies
 * the chosen rows and repaints the table on the JavaFX thread, with the newest order time first.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.query.current.models.AlgoDetailModel;
import cms.tmx.query.current.models.HkwolunOrderModel;
import cms.tmx.query.current.models.portfolio.HkwolunPortfOrderModel;
import cms.tmx.utils.StringUtils;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * sub order part .
 * 
 *
 */
@Creatable
public class AlgoDetailOrderPart extends CcsPortfOrderPart
{
    private static final Logger logger = LogManager.getLogger(AlgoDetailOrderPart.class);

    @Inject
    private AlgoDetailModel modelA;

    @Inject
    private HkwolunOrderModel modelHk;

    @Inject
    private HkwolunPortfOrderModel modelHkP;

    /**
     * Both flags stay false until initialize sets them from the base order; every later method
     * branches on them.
     */
    private boolean today = false;
    private boolean isPortf = false;

    @PostConstruct
    public void init()
    {
        try {
            // The layout is loaded right after injection, before the dialog adds this part's
            // content to its pane.
            loadFXML();
        } catch (IOException e) {
            // load failure is ignored
        }
    }

    /**
     * init table
     */
    @Override
    public void initialize()
    {
        // Removing the dashes from the ISO date gives an eight-digit year-month-day string, which
        // is compared as text with the order date.
        String now = LocalDate.now().toString().replace("-", "");
        today = now.equals(AlgoDetailDialog.base.getOrderDate());
        isPortf = !AlgoDetailDialog.base.getPortfolioName().isEmpty();

        // The flags must be set before listener runs, since it reads them to choose which model to
        // watch.
        listener();
        createTable();

        try {
            if (today) {
                boolean hk = StringUtils.belongto(AlgoDetailDialog.base.getMarket(), new String[]{"SHSC", "SZSC"});
                if (isPortf) {
                    // The list checked for emptiness is the one of the model that would be
                    // queried.
                    if (hk ? modelHkP.getList().isEmpty() : modelP.getList().isEmpty()) {
                        if (hk) {
                            modelHkP.query();
                        } else {
                            modelP.query();
                        }
                    } else {
                        // When the chosen model already has rows, no query is sent and the
                        // listener is called directly to display them.
                        lstnModelA.invalidated(null);
                    }
                } else {
                    if (hk ? modelHk.getList().isEmpty() : model.getList().isEmpty()) {
                        if (hk) {
                            modelHk.query();
                        } else {
                            model.query();
                        }
                    } else {
                        lstnModelA.invalidated(null);
                    }
                }
            } else {
                // Past orders come from the history model, which is first given the base order;
                // its order change property then triggers lstnModelA.
                modelA.setHisBase(AlgoDetailDialog.base);
                modelA.queryHisOrder();
            }
        } catch (MException e) {
            logger.error("query algo order faild", e);
        }
        onFocus();
    }

    @Override
    public boolean premise(CcsOrder en)
    {
        // Live orders pass only with exec mode type 3 and a base id equal to
        // AlgoDetailDialog.baseId, which is the order id for type "18" orders.
        if (!today) {
            // 历史数据直接展示
            return true;
        }
        // exec mode type 3: algo order
        if (en.getExecModeType() == 3 &&
                en.getBaseId().equals(AlgoDetailDialog.baseId)) {
            return true;
        }
        return false;
    }

    protected InvalidationListener lstnModelA = ob -> {
        // The rows are copied on the calling thread, and only the table update is posted to the
        // JavaFX thread.
        List<CcsOrder> newList = getList();
        Platform.runLater(() -> {
            mxList.update(newList, pd);
            // Comparing o2 with o1 sorts in descending order, so the latest order time is on top
            // before the table reapplies its own sort.
            Collections.sort(mxList.getList(),
                            (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
            tableOrder.sort();
        });
    };

    /**
     * Each change of the search text copies the chosen source again and filters that copy.
     */
    protected InvalidationListener lstnSearchA = ob -> mxList.filter(getList(), pd);

    @PreDestroy
    @Override
    public void close()
    {
        // All five sources are detached instead of repeating the branch choice made in listener.
        model.changedProperty().removeListener(lstnModelA);
        modelP.changedProperty().removeListener(lstnModelA);
        modelA.changedOrderProperty().removeListener(lstnModelA);
        modelHk.changedProperty().removeListener(lstnModelA);
        modelHkP.changedProperty().removeListener(lstnModelA);
        searchText.textProperty().removeListener(lstnSearchA);
    }

    @Override
    protected void listener()
    {
        if (today) {
            if (isPortf) {
                if (StringUtils.belongto(AlgoDetailDialog.base.getMarket(), new String[]{"SHSC", "SZSC"})) {
                    modelHkP.changedProperty().addListener(lstnModelA);
                } else {
                    modelP.changedProperty().addListener(lstnModelA);
                }
            } else {
                if (StringUtils.belongto(AlgoDetailDialog.base.getMarket(), new String[]{"SHSC", "SZSC"})) {
                    modelHk.changedProperty().addListener(lstnModelA);
                } else {
                    model.changedProperty().addListener(lstnModelA);
                }
            }
        } else {
            modelA.changedOrderProperty().addListener(lstnModelA);
        }
        searchText.textProperty().addListener(lstnSearchA);
    }

    @FXML
    @Override
    public void refresh()
    {
        try {
            if (today) {
                if (isPortf) {
                    if (StringUtils.belongto(AlgoDetailDialog.base.getMarket(), new String[]{"SHSC", "SZSC"})) {
                        modelHkP.query();
                    } else {
                        modelP.query();
                    }
                } else {
                    if (StringUtils.belongto(AlgoDetailDialog.base.getMarket(), new String[]{"SHSC", "SZSC"})) {
                        modelHk.query();
                    } else {
                        model.query();
                    }
                }
            } else {
                modelA.setHisBase(AlgoDetailDialog.base);
                modelA.queryHisOrder();
            }
        } catch (MException e) {
            logger.error("query algo order faild", e);
        }
    }

    @Override
    protected void tableDoubleClick()
    {
        // Double-clicks do nothing here, overriding the inherited handling.
        return;
    }

    private List<CcsOrder> getList()
    {
        // Copies are taken while holding the source list's lock, so a writer that locks the same
        // list cannot modify it during addAll.
        List<CcsOrder> newList = Collections.synchronizedList(new ArrayList<>());
        if (today) {
            if (isPortf) {
                if (StringUtils.belongto(AlgoDetailDialog.base.getMarket(), new String[]{"SHSC", "SZSC"})) {
                    synchronized (modelHkP.getList()) {
                        newList.addAll(modelHkP.getList());
                    }
                } else {
                    synchronized (modelP.getList()) {
                        newList.addAll(modelP.getList());
                    }
                }
            } else {
                if (StringUtils.belongto(AlgoDetailDialog.base.getMarket(), new String[]{"SHSC", "SZSC"})) {
                    synchronized (modelHk.getList()) {
                        newList.addAll(modelHk.getList());
                    }
                } else {
                    synchronized (model.getList()) {
                        newList.addAll(model.getList());
                    }
                }
            }
        } else {
            newList.addAll(modelA.getListOrder());
        }
        return newList;
    }

    @Inject
    private LoadPartModel load;

    @Override
    protected URL getFXMLLocation()
    {
        URL url = super.getFXMLLocation();
        // With no inherited location, the file is resolved relative to LoadPartModel's class.
        if (null == url)
            url = load.getClass().getResource("CcsPortfOrderPart.fxml");

        return url;
    }

}
