package cms.tmx.api.mng;

/**
 * Heartbeats report success as a boolean and never throw.
 */
public interface ICommApi {
    /**
     * 统一心跳发送
     *
     * @return true 成功 false失败
     */
    boolean heartbeatReq();

    /**
     * 心跳请求。子策略启动过程中发一次，策略启动成功后定时发一次，指定的时间没收到回应，子策略停止运行
     * @return true 成功 false失败
     */
    boolean strategyHeartbeatReq();
}
