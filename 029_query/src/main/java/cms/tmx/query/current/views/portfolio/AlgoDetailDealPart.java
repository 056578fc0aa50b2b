/*
 * Fills the deal tab of AlgoDetailDialog from the static AlgoDetailDialog.base order. initialize
 * derives two flags: today, meaning the order date equals the current date, and isPortf, meaning
 * the portfolio name is non-empty. These flags, together with whether the market is one of the two
 * listed codes, pick one of four live deal models, or the history model modelA for any other date.
 * listener, initialize, refresh and getList repeat that same choice, so a change to it must be
 * made in all four. Each change of the chosen source runs lstnModelA, which copies the rows,
 * rebuilds the count list and repaints both tables.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.query.current.models.AlgoDetailModel;
import cms.tmx.query.current.models.HkwolunDealModel;
import cms.tmx.query.current.models.portfolio.HkwolunPortfDealModel;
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
 * root entds deal part controller.
 * 
 *
 */
@Creatable
public class AlgoDetailDealPart extends CcsPortfDealPart
{

    private static final Logger logger = LogManager.getLogger(AlgoOrderPart.class);

    /**
     * Both flags are set at the start of initialize and read by every later call; until then they
     * stay false.
     */
    private boolean today = false;
    private boolean isPortf = false;

    @Inject
    private AlgoDetailModel modelA;

    @Inject
    private HkwolunDealModel modelHk;

    @Inject
    private HkwolunPortfDealModel modelHkP;

    @PostConstruct
    public void init()
    {
        try {
            // The layout is loaded right after injection, before the dialog asks for this part's
            // content.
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
        // The ISO date with its dashes removed is eight digits, year then month then day, and is
        // compared as text with the order date.
        String now = LocalDate.now().toString().replace("-", "");
        today = now.equals(AlgoDetailDialog.base.getOrderDate());
        isPortf = !AlgoDetailDialog.base.getPortfolioName().isEmpty();

        // listener must run after the flags are set, because it reads them to decide which model
        // to watch.
        listener();
        setRadio();
        createTable();
        createCountTable();

        try {
            if (today) {
                boolean hk = StringUtils.belongto(AlgoDetailDialog.base.getMarket(), new String[]{"SHSC", "SZSC"});
                if (isPortf) {
                    // The emptiness check is on the same model that would be queried.
                    if (hk ? modelHkP.getList().isEmpty() : modelP.getList().isEmpty()) {
                        if (hk) {
                            modelHkP.query();
                        } else {
                            modelP.query();
                        }
                    } else {
                        // With rows already present no query is sent, so the listener is called
                        // directly to show them.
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
                // For a past order the history model is first pointed at the base order; its deal
                // change property then drives lstnModelA.
                modelA.setHisBase(AlgoDetailDialog.base);
                modelA.queryHisDeal();
            }
        } catch (MException e) {
            logger.error("query algo order faild", e);
        }

        onFocus();
    }

    @Override
    protected void tableDoubleClick()
    {
        // Double-clicks on this table do nothing, in place of the inherited handling.
        return;
    }

    @Override
    public boolean premise(CcsDeal en)
    {
        // Live deals must have exec mode type 3 and match AlgoDetailDialog.baseId, which setBase
        // takes from the order id for type "18" orders and from the base id otherwise.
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
        // The copy and the count list are built on the calling thread; only the table updates are
        // posted to the JavaFX thread.
        List<CcsDeal> newList = getList();
        countList = createCountList(newList);

        Platform.runLater(() -> {
            mxList.update(newList, pd);
            // The comparator places o2 before o1, so the newest exec time comes first.
            Collections.sort(mxList.getList(),
                            (o1, o2) -> o2.getExecTime().compareTo(o1.getExecTime()));
            // sort reapplies the table's own sort order over the freshly sorted list, and refresh
            // redraws the visible cells.
            tableDeal.sort();
            tableDeal.refresh();

            mxCountList.update(countList, pd);
            Collections.sort(mxCountList.getList(),
                            (o1, o2) -> o2.getExecTime().compareTo(o1.getExecTime()));
            tableDealCount.sort();
            tableDealCount.refresh();
        });
    };

    protected InvalidationListener lstnSearchA = ob -> {
        // The count list stored by the latest lstnModelA run is reused rather than rebuilt from
        // the new copy.
        mxList.filter(getList(), pd);
        mxCountList.filter(countList, pd);
    };

    @PreDestroy
    @Override
    public void close()
    {
        // All five sources are detached rather than repeating the branch choice made in listener.
        model.changedProperty().removeListener(lstnModelA);
        modelP.changedProperty().removeListener(lstnModelA);
        modelHk.changedProperty().removeListener(lstnModelA);
        modelHkP.changedProperty().removeListener(lstnModelA);
        modelA.changedDealProperty().removeListener(lstnModelA);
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
            modelA.changedDealProperty().addListener(lstnModelA);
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
                modelA.queryHisDeal();
            }
        } catch (MException e) {
            logger.error("query algo deal faild", e);
        }
    }

    @Override
    protected String getKey(CcsDeal deal)
    {
        return deal.getExtAccntId() + deal.getInstrument().getSecId() + deal.getBaseId();
    }

    private List<CcsDeal> getList()
    {
        // Each copy is taken while holding the source list's own lock, so a writer that locks the
        // same list cannot change it during addAll.
        List<CcsDeal> newList = Collections.synchronizedList(new ArrayList<>());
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
            // The history list is copied without taking its lock.
            newList.addAll(modelA.getListDeal());
        }
        return newList;
    }

    @Inject
    private LoadPartModel load;

    @Override
    protected URL getFXMLLocation()
    {
        // With no inherited location, the file is resolved relative to LoadPartModel's class.
        URL url = super.getFXMLLocation();
        if (null == url)
            url = load.getClass().getResource("CcsPortfDealPart.fxml");

        return url;
    }
}
