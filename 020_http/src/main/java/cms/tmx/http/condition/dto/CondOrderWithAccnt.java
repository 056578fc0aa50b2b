/*
 * Pairs one conditional order with the five account and portfolio identifiers it belongs to, as
 * returned in the accntOrder list of a conditional-order query.
 */
package cms.tmx.http.condition.dto;

/**
 * 条件单的结果
 *
 */
public class CondOrderWithAccnt {
	private String extCashAccntId;
	private String extSecAccntId;
	private String portfolioId;
	private String subCashAccntId;
	private String subSecAccntId;
	/**
	 * Nested order, decoded from the reply along with the identifier strings; it stays null when
	 * the reply has no order key.
	 */
	private ConditionalOrder order;
	
	/**
	 * Copies all six fields from item; order is shared, so later changes to it through either
	 * holder show in both. item must be non-null.
	 */
	public void update(CondOrderWithAccnt item) {
		setExtCashAccntId(item.getExtCashAccntId());
		setExtSecAccntId(item.getExtSecAccntId());
		setPortfolioId(item.getPortfolioId());
		setSubCashAccntId(item.getSubCashAccntId());
		setSubSecAccntId(item.getSubSecAccntId());
		setOrder(item.getOrder());
	}
	
	public String getExtCashAccntId ()	{
		return extCashAccntId ;
	}

	public void setExtCashAccntId (String extCashAccntId ) {
		this.extCashAccntId = extCashAccntId;
	}
	public String getExtSecAccntId ()	{
		return extSecAccntId ;
	}

	public void setExtSecAccntId (String extSecAccntId ) {
		this.extSecAccntId = extSecAccntId;
	}
	public String getPortfolioId ()	{
		return portfolioId ;
	}

	public void setPortfolioId (String portfolioId ) {
		this.portfolioId = portfolioId;
	}
	public String getSubCashAccntId ()	{
		return subCashAccntId ;
	}

	public void setSubCashAccntId (String subCashAccntId ) {
		this.subCashAccntId = subCashAccntId;
	}
	public String getSubSecAccntId ()	{
		return subSecAccntId ;
	}

	public void setSubSecAccntId (String subSecAccntId ) {
		this.subSecAccntId = subSecAccntId;
	}
	public ConditionalOrder getOrder ()	{
		return order ;
	}

	public void setOrder (ConditionalOrder order ) {
		this.order = order;
	}

}
