/*
 * Holds observable state for a query view: account, currency and date strings, three toggle flags,
 * a CrossOrder list and a confirm-before-cancel setting. An ETF_QUERY_REFRESH event copies the
 * fund account, securities account and currency from the event and then calls changed. A
 * SETTINGS_REFRESH event runs doSet, which does nothing until setType has supplied the panel type
 * and menu id. The three boolean properties carry no meaning in their values; their toggle methods
 * flip them so that every call shows up as a change to listeners.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CrossOrder;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.EtfTradeSettings;
import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.web.service.IUserSettingsService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Local event Model
 * 
 *
 */
@Creatable
@Singleton
public class EtfRefreshModel extends MxChgObj {

    /** 资金账号. */
    private StringProperty fundAcc = new SimpleStringProperty("");
    /** 证券账号 */
    private StringProperty secAcc = new SimpleStringProperty("");
    /** 币种. */
    private StringProperty currency = new SimpleStringProperty("");
    /** 父ID. */
    private StringProperty parentId = new SimpleStringProperty("");

    /**
     * startDate and endDate start empty, and only their setters change them.
     */
    private StringProperty startDate = new SimpleStringProperty("");

    private StringProperty endDate = new SimpleStringProperty("");

    /**
     * selectChange, queryChange and tableChange are used as signals: their toggle methods invert
     * the value, so even two calls in a row each fire a change.
     */
    private BooleanProperty selectChange = new SimpleBooleanProperty();

    private BooleanProperty queryChange = new SimpleBooleanProperty();

    private BooleanProperty tableChange = new SimpleBooleanProperty();

    /**
     * setOrderList swaps this reference; listeners attached to the old list are not moved to the
     * new one.
     */
    private ObservableList<CrossOrder> orderList = FxUtils.newList();

    /**
     * Stays true until doSet reads an EtfTradeSettings whose flag is not "1".
     */
    private boolean popBeforeCancel = true;

    private static final Logger logger = LogManager.getLogger(EtfRefreshModel.class);

    /** 功能面板类型 **/
    private String funcPanelType;

    /** 菜单ID **/
    private String menuId;

    public EtfRefreshModel() {
    }

    @Inject
    private IUserSettingsService usMng;

    @Inject
    private MEventService es;

    @PostConstruct
    public void init() {
        // reload is a field initialised when the object is constructed, so it is already non-null
        // when this PostConstruct method subscribes it.
        es.subscribe(MxDict.SETTINGS_REFRESH, reload);
        es.subscribe(MxDict.ETF_QUERY_REFRESH, event -> refresh(event));
    }

    // 重新刷新用户设置事件
    private MEventHandler reload = (event) -> {
        try {
            // Only MException is caught, and it is logged without the exception object; an early
            // return from doSet is not an error.
            doSet();
        } catch (MException e) {
            logger.error("\u52a0\u8f7d\u7528\u6237\u8bbe\u7f6e\u6570\u636e\u5931\u8d25");
        }
    };

    /**
     * Has to be called before doSet can do anything, because doSet returns early while either
     * value is null.
     */
    public void setType(String funcPanelType, String menuId) {
        this.funcPanelType = funcPanelType;
        this.menuId = menuId;
    }

    /**
     * 刷新功能组件设置
     * 
     * @throws MException
     */
    public void doSet() throws MException {
        if (funcPanelType == null || menuId == null)
            return;
        // Settings are fetched by panel type and menu id; a result that is not EtfTradeSettings
        // leaves popBeforeCancel as it was.
        BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
        if (settings instanceof EtfTradeSettings) {
            // Exactly "1" gives true; any other value, for example "0", gives false.
            setPopBeforeCancel(EtfTradeSettings.class.cast(settings).getPopBeforeCancel().equals("1"));
        }
    }

    /**
     * 刷新表格数据
     */
    public void refresh(MEvent event) {
        // Each property set fires its own listeners; the changed call after all three then signals
        // the combined update. The currency key is a literal, while the two account keys are
        // MxDict constants.
        setFundAcc(event.getStr(MxDict.FUND_ACCOUNT));
        setSecAcc(event.getStr(MxDict.SEC_ACCOUNT));
        setCurrency(event.getStr("currency"));
        changed();
    }

    /**
     * Fund acc property.
     * 
     * @return the property
     */
    public StringProperty fundAccProperty() {
        return fundAcc;
    }

    /**
     * Get the fund acc.
     * 
     * @return the fund acc
     */
    public String getFundAcc() {
        return fundAccProperty().get();
    }

    /**
     * Sets the fund acc.
     * 
     * @param fundAcc
     *            the new fund acc
     */
    public void setFundAcc(String fundAcc) {
        fundAccProperty().set(fundAcc);
    }

    /**
     * Sec acc property.
     * 
     * @return the property
     */
    public StringProperty secAccProperty() {
        return secAcc;
    }

    /**
     * Get the sec acc.
     * 
     * @return the String
     */
    public String getSecAcc() {
        return secAccProperty().get();
    }

    /**
     * Sets the sec acc.
     * 
     * @param secAcc
     *            the new sec acc
     */
    public void setSecAcc(String secAcc) {
        secAccProperty().set(secAcc);
    }

    /**
     * Parent id property.
     * 
     * @return the property
     */
    public final StringProperty parentIdProperty() {
        return parentId;
    }

    /**
     * Get the parent id.
     * 
     * @return the parent id
     */
    public final String getParentId() {
        return parentIdProperty().get();
    }

    /**
     * Sets the parent id.
     * 
     * @param parentId
     *            the new parent id
     */
    public final void setParentId(String parentId) {
        parentIdProperty().set(parentId);
    }

    public final BooleanProperty selectChangeProperty() {
        return selectChange;
    }

    public void selectChange() {
        // Inverts the current value, so false becomes true and the next call brings it back to
        // false.
        setSelectChange(!selectChange.get());
    }

    public final void setSelectChange(boolean selectChange) {
        this.selectChangeProperty().set(selectChange);
    }

    public final BooleanProperty queryChangeProperty() {
        return queryChange;
    }

    public void queryChange() {
        setQueryChange(!queryChange.get());
    }

    public final void setTableChange(boolean tableChange) {
        this.tableChangeProperty().set(tableChange);
    }

    public final BooleanProperty tableChangeProperty() {
        return tableChange;
    }

    public void tableChange() {
        setTableChange(!tableChange.get());
    }

    public final void setQueryChange(boolean queryChange) {
        this.queryChangeProperty().set(queryChange);
    }

    public ObservableList<CrossOrder> getOrderList() {
        return orderList;
    }

    public void setOrderList(ObservableList<CrossOrder> orderList) {
        this.orderList = orderList;
    }

    /**
     * Currency property.
     * 
     * @return the property
     */
    public final StringProperty currencyProperty() {
        return currency;
    }

    /**
     * Get the currency.
     * 
     * @return the currency
     */
    public final String getCurrency() {
        return currencyProperty().get();
    }

    /**
     * Sets the currency.
     * 
     * @param currency
     *            the new currency
     */
    public final void setCurrency(String currency) {
        currencyProperty().set(currency);
    }

    public final StringProperty startDateProperty() {
        return startDate;
    }

    public final String getStartDate() {
        return startDateProperty().get();
    }

    public final void setStartDate(String startDate) {
        startDateProperty().set(startDate);
    }

    public final StringProperty endDateProperty() {
        return endDate;
    }

    public final String getEndDate() {
        return endDateProperty().get();
    }

    public final void setEndDate(String endDate) {
        endDateProperty().set(endDate);
    }

    public boolean isPopBeforeCancel() {
        return popBeforeCancel;
    }

    public void setPopBeforeCancel(boolean popBeforeCancel) {
        this.popBeforeCancel = popBeforeCancel;
    }

}
