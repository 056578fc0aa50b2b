/*
 * Keeps the list of basket (CCS) parent orders that belong to portfolios, plus the price type,
 * price float and float unit shown with them. The parent orders are fetched for the sub-account
 * ids held by the injected portfolio account model, and any order without a portfolio id is
 * dropped. Each remaining order becomes a BasketCcsOrder. query also loads its leg orders, works
 * out its totals and stores it in the inherited map, while queryBatchOrders only returns the
 * parent orders. init runs after injection and sets the default price type, which starts out null.
 */
package cms.tmx.query.current.models.basket;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.trade.basket.BasketCcsOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.PortfolioAccountModel;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

/** portfolio basket ccs order model */
@Creatable
public class PortfBasketCcsOrderModel extends BasketCcsOrderModel {

    /* 数据字段 */
    /** 价格类型 */
    private ObjectProperty<MxNode> priceType = new SimpleObjectProperty<>();
    /** 价格浮动 */
    private StringProperty priceFloat = new SimpleStringProperty("0");
    /** 浮动单位 */
    private StringProperty floatUnit = new SimpleStringProperty();

    /** 对象生成工厂 */
    @Inject
    protected MObjFactory of;
    /** 投资组合账户模型 */
    @Inject
    private PortfolioAccountModel portfAccntModel;

    /* 方法定义 */
    @Override
    @PostConstruct
    public void init() {
        // The default price type is a "handicap" node with value "0". The same node is passed to
        // initPriceType first and then becomes the current value of priceType.
        MxNode node = MxNodeFactory.create("handicap", "0");
        initPriceType(node);
        setPriceType(node);
    }

    @Override
    public void query() throws MException {
        // The map, the page list and count are reset before rebuilding, so parent orders from an
        // earlier query do not stay in the view.
        map.clear();
        pageList.clear();
        count.set(0);

        // 获取母单列表
        List<POrderService.ListOrder> listOrderList = queryModel.queryOrders(null, getSubAccntIds());
        // As in queryBatchOrders, parent orders without a portfolio id are skipped here.
        for (POrderService.ListOrder listOrder : listOrderList) {
            if (StringUtils.isEmpty(listOrder.getPortfolioId())) {
                continue;
            }
            // 生成篮子委托母单(BatchOrder)
            BasketCcsOrder batchOrder = super.bskOrderFactory.create();
            batchOrder.update(listOrder);
            // This runs after update, so it works on the fields that the list order has just
            // filled in.
            transferBatchField(batchOrder);

            // 获取子单列表
            List<BasketCcsOrder> orderList = queryLegOrders(batchOrder, listOrder.getListId(), null);
            // 处理母单统计信息
            calBatchInfo(batchOrder, orderList);

            // 放入到列表中
            map.put(batchOrder, Collections.synchronizedList(orderList));
        }

        // 默认查詢時，直接更新页面；
        // 增量查詢時，需要與增量查詢的分頁查詢共用
        if (count.intValue() == 0) {
            // When count is still zero after the loop, the view is refreshed by calling changed()
            // on the JavaFX application thread through Platform.runLater. Otherwise the page list
            // is cleared, so the refresh is left to the paged incremental query.
            Platform.runLater(() -> changed());
        }
        else {
            clearPageList();
        }
    }

    /** 查询篮子委托母单历史
     * 
     * @return */
    public List<BasketCcsOrder> queryBatchOrders() throws MException {
        // Unlike query, this loads no leg orders and leaves the inherited map and count alone. The
        // list is empty when no parent order has a portfolio id.
        List<BasketCcsOrder> batchOrderList = new LinkedList<>();

        // 获取母单列表
        List<POrderService.ListOrder> listOrderList = queryModel.queryOrders(null, getSubAccntIds());
        for (POrderService.ListOrder listOrder : listOrderList) {

            // 需要过滤状态不为组合单的母单
            if (StringUtils.isEmpty(listOrder.getPortfolioId())) {
                continue;
            }

            // 生成篮子委托母单
            BasketCcsOrder batchOrder = super.bskOrderFactory.create();
            batchOrder.update(listOrder);
            transferBatchField(batchOrder);

            batchOrderList.add(batchOrder);
        }

        return batchOrderList;
    }


    /** 获取选中的子组合账户列表
     * 
     * @return List */
    private List<String> getSubAccntIds() {
        // Takes the sub-account id of each fund account, in the order the portfolio account model
        // returns them. Duplicates are kept, and the list is empty when no fund accounts are
        // selected.
        List<String> subAccntIds = new LinkedList<>();
        portfAccntModel.getFundAccounts().forEach(subAccnt -> {
            subAccntIds.add(subAccnt.getSubAccntId());
        });
        return subAccntIds;
    }

    /**
     * These overrides hand out this class's own property fields, so bindings and getters read the
     * values that init and the setters write here.
     */
    @Override
    public ObjectProperty<MxNode> priceTypeProperty() {
        return priceType;
    }

    @Override
    public MxNode getPriceType() {
        return priceTypeProperty().get();
    }

    @Override
    public StringProperty priceFloatProperty() {
        return priceFloat;
    }

    @Override
    public String getPriceFloat() {
        return priceFloatProperty().get();
    }

    @Override
    public StringProperty floatUnitProperty() {
        return floatUnit;
    }

    @Override
    public String getFloatUnit() {
        return floatUnitProperty().get();
    }

}
