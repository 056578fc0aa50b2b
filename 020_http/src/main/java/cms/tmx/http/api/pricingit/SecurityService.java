/*
 * Contract for fetching a security list in one request-reply call.
 */
package cms.tmx.http.api.pricingit;

public interface SecurityService {
    GetSecurityListResp GetSecurityList(GetSecurityListReq getSecurityListReq);
}
