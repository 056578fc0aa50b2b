package cms.tmx.http.api;

/**
 * Connection state of a web socket client.
 */
public enum WsStatus {
	// 成功
	CONNECT_SUCCESS,
	// 失败
	CONNECT_FAIL,
	// 连接中
	CONNECTING;
}
