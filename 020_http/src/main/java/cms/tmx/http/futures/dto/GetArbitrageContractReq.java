/*
 * Empty request class with no fields, so an instance carries no parameters.
 */
package cms.tmx.http.futures.dto;

public class GetArbitrageContractReq {
}
