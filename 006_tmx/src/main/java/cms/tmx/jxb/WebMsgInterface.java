/*
 * Messaging bridge exposed to pages as window.MSG_SERVICE, keyed by api name.
 */
package cms.tmx.jxb;

/**
 * 信息发送接口
 * 
 */
public interface WebMsgInterface {
    public String sendMsgToClient(String api, String data);
    public String sendMsgToClient(String api);
    public String getMsgFromClient(String api, String data);
    public String getMsgFromClient(String api);
}
