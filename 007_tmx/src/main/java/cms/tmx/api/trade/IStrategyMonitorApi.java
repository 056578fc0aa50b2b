package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.strategy.PStrategyMonitor;

import java.util.List;

/**
 * @description 策略监控查询接口封装
 */
public interface IStrategyMonitorApi {

    /**
     *
     * @param strategyId 策略id
     * @param accountId 子交易账户id
     * @param monitorType 请求监控类型
     */
    List<PStrategyMonitor.Indicator> GetRealTimeMonitior(String strategyId, String accountId, String monitorType)throws MException;

}
