/*
 * Gives access to an ITradeModel through either getModel or createModel.
 */
package cms.tmx.trade.api;

public interface ITradePart {

    ITradeModel getModel();

    ITradeModel createModel();

}
