package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.broker.PBroker;

import java.util.List;

/**
 * Broker records. addBroker returns the new broker's id, and updateBroker sends the whole Broker
 * message.
 */
public interface IBrokerApi {
    /**
     * 获取券商
     *接口描述：
     * 获取券商列表。
     *
     * @return
     * @throws MException
     */
    List<PBroker.Broker> getBrokerList() throws MException;

    /**
     * 添加券商
     *接口描述：
     * 添加券商。
     *
     * @param broker
     * @throws MException
     */
    String addBroker(PBroker.Broker broker) throws MException;

    /**
     * 修改券商
     *接口描述：
     * 修改券商信息。
     *
     * @param broker
     * @throws MException
     */
    void updateBroker(PBroker.Broker broker) throws MException;
}
