/*
 * Read-only position-preparation query fields: market group, security, market, sub-account,
 * sub-securities-account and portfolio ids.
 */
package cms.tmx.api.trade.info;

/**
 * @describe 持仓准备消息实体
 */
public interface ICcsPortfPostQueryInfo {

public String getMktGroupInfo();
	
	public String getSecIdInfo();
	
	public String getMktInfo();
	
	public String getSubAccntId();
	
	public String getSubSecAccntId();
	
	public String getPortfolioId();
}
