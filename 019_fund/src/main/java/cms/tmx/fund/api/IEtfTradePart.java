/*
 * Gives a part access to its current ETF trade model or a new one.
 */
package cms.tmx.fund.api;

public interface IEtfTradePart {
	public IEtfTradeModel getModel();
	public IEtfTradeModel createModel();
}
