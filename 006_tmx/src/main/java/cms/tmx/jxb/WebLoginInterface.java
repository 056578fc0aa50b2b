/*
 * Login callback that browser pages reach through window.LOGIN.
 */
package cms.tmx.jxb;

/**
 * 登陆接口
 * 
 */
public interface WebLoginInterface {
    public String loginWithUserInfoReturn();
}
