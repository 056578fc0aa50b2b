/*
 * Identifies a remote service by server code and per-method server type.
 */
package cms.tmx.api;

/**
 * 远程服务定义
 *
 */
public interface IServiceDefine {
	public String getServerType(String method);
	public String getServerCode();
}
