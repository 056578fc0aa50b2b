/*
 * A singleton model behind the history view of one algorithmic base order. It keeps two CCS
 * history query pages, one for orders and one for deals. setHisBase copies the selected order's
 * date and a derived id into both pages as their filter. setEndDate can then widen the end of the
 * range. queryHisOrder and queryHisDeal pass their page to the matching service and then flip a
 * boolean property, so views bound to it know to re-read the page's data list.
 */
package cms.tmx.query.history.models;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.history.ICcsDealHisService;
import cms.tmx.query.history.ICcsOrderHisService;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 委托 算法委托数据模型.
 */
@Creatable
@Singleton
@SuppressWarnings("nls")
public class AlgoHisQueryModel extends MxModel {

    /** 历史委托分页查询. */
    protected HisQueryPage<CcsOrder> hisOrder = new HisQueryPage<>();

    /** 历史成交分页查询. */
    protected HisQueryPage<CcsDeal> hisDeal = new HisQueryPage<>();

    /** 委托数据是否修改. */
    public BooleanProperty changedOrder = new SimpleBooleanProperty();

    /** 成交数据是否修改. */
    public BooleanProperty changedDeal = new SimpleBooleanProperty();

    /**
     * The selected base order, or null when none is selected.
     */
    private ObjectProperty<AlgoBaseOrder> hisBase = new SimpleObjectProperty<>();

    /** 服务. */
    @Inject
    private ICcsOrderHisService hisOrderService;

    @Inject
    private ICcsDealHisService hisDealService;

    /** 历史委托查询初始化.*/
    @PostConstruct
    public void init() {
        // Both pages are tagged once, at creation, with market group "CCS" and dimension "1". No
        // method changes these values afterwards.
        hisOrder.setMarketGrp("CCS"); //$NON-NLS-1$
        hisOrder.setDimension("1"); //$NON-NLS-1$

        hisDeal.setMarketGrp("CCS"); //$NON-NLS-1$
        hisDeal.setDimension("1"); //$NON-NLS-1$
    }

    /**
     * 查历史CCS委托.
     * @throws MException 异常
     */
    public synchronized void queryHisOrder() throws MException {
        // Both query methods are synchronized on this model, so an order query and a deal query
        // never run at the same time on it.
        hisOrderService.queryAlgoOrder(hisOrder);
        // The flip happens only after the service returns without an exception. The property's
        // value has no meaning; only the change matters.
        changedOrder();
    }

    /**
     * 查询历史CCS成交.
     * @throws MException 异常
     */
    public synchronized void queryHisDeal() throws MException {
        hisDealService.queryAlgoDeal(hisDeal);
        changedDeal();
    }

    public HisQueryPage<CcsOrder> getHisOrder() {
        return hisOrder;
    }

    public HisQueryPage<CcsDeal> getHisDeal() {
        return hisDeal;
    }

    /**
     * Passing null clears the selection and sets empty date and id in both pages.
     */
    public void setHisBase(AlgoBaseOrder hisBase) {
        String date = "";
        String id = "";
        // Clearing to null first makes the property fire even when the same order is selected
        // again.
        this.hisBase.set(null);

        if (hisBase != null) {
            this.hisBase.set(hisBase);
            date = hisBase.getOrderDate();
            // Mise types filter by the base id alone. Other types join base id and id with "_", so
            // base "B1" with id "7" gives "B1_7".
            if (AlgoMiseMng.isMise(hisBase.getType().getRaw()))
                id = hisBase.getBaseId();
            else
                id = hisBase.getBaseId() + "_" + hisBase.getId();
        }

        // set info
        setBeginDate(hisOrder, date, id);
        setBeginDate(hisDeal, date, id);

    }

    /**
     * Sets begin and end to the same date, so each page is limited to that single day until
     * setEndDate is called.
     */
    public void setBeginDate(HisQueryPage<?> page, String date, String id) {
        page.setBeginDate(date);
        page.setEndDate(date);
        page.setId(id);
    }

    /**
     * 设置历史数据查询的结束日期
     */
    public void setEndDate(String end) {
        // Affects both pages. A later setHisBase resets the end date back to the order date.
        hisOrder.setEndDate(end);
        hisDeal.setEndDate(end);
    }

    public List<CcsOrder> getListOrder() {
        return hisOrder.getDataList();
    }

    public List<CcsDeal> getListDeal() {
        return hisDeal.getDataList();
    }

    public BooleanProperty changedOrderProperty() {
        return changedOrder;
    }

    /**
     * Toggling is used because setting the same value again would not notify listeners.
     */
    public void changedOrder() {
        changedOrder.set(!changedOrder.get());
    }

    public BooleanProperty changedDealProperty() {
        return changedDeal;
    }

    public void changedDeal() {
        changedDeal.set(!changedDeal.get());
    }

    public AlgoBaseOrder getBaseOrder() {
        return hisBase.get();
    }

    public final ObjectProperty<AlgoBaseOrder> hisBaseProperty() {
        return hisBase;
    }

}
