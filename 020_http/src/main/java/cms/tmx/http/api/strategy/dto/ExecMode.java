package cms.tmx.http.api.strategy.dto;

/**
 * 执行模式
 */
public enum ExecMode {
    /**
     * 无效的
     */
    kNone,
    /**
     * 手动
     */
    kManualExecMode,

    /**
     * 自动
     */
    kAutoMaticExecMode;
}
