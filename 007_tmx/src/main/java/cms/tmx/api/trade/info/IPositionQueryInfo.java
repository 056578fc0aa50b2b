/*
 * Read-only current-position query fields: market group, external and securities accounts,
 * security, market, direction and hedge flag.
 */
package cms.tmx.api.trade.info;

/**
 * @describe 今持仓请求字段实体
 */
public interface IPositionQueryInfo {
	
	public String getMktGroupInfo();
	
	public String getExtAccntIdInfo();
	
	public String getExtSecAccIdInfo();
	
	public String getSecIdInfo();
	
	public String getMktInfo();
	
	public String getPstDirInfo();
	
	public String getHedgeFlagInfo();
}
