package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.entity.Broker;

import javafx.collections.ObservableList;

/**
 * 券商
 */
public interface IBrokerService {

    /**
     * 查询券商列表
     */
    ObservableList<Broker> queryBrokerList()throws MException;

    /**
     * 获取券商
     */
    Broker getBroker(String brokerId);

    /**
     * 新建券商
     */
    String addBroker(Broker broker) throws MException;

    /**
     * 修改券商
     */
    void updateBroker(Broker broker)throws MException;
}
