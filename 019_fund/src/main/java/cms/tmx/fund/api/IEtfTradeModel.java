package cms.tmx.fund.api;

import cms.tmx.trade.api.ITradeModel;

/**
 * Marker type that adds no members to ITradeModel; it only lets ETF trade models be typed apart.
 */
public interface IEtfTradeModel extends ITradeModel {

}
