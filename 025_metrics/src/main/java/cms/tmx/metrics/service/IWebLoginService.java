/*
 * Declares the two login-session operations: a login that reports success, and a logout.
 */
package cms.tmx.metrics.service;

/**
 * 登录token对外类
 *
 */
public interface IWebLoginService {

	boolean login();

	void logout();
}
