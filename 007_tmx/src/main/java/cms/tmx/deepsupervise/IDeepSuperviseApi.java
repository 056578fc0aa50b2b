/*
 * Declares one authentication call, which reports failure by throwing MException.
 */
package cms.tmx.deepsupervise;

import cms.tmx.core.MException;

public interface IDeepSuperviseApi {
	//用户身份验证
	public void userAuthenticateRequest(String brokerId,String extAccntId,String investorId,int type,byte[] info,String appId,String token) throws MException;
}
