package cms.tmx.api;

/**
 * 共有请求类型
 * 
 * 
 */
public class Request {

}
