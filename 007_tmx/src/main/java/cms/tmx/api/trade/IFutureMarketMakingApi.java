/*
 * Works like IEtfMarketMakerApi, with three differences. getStrategy takes the request builder
 * instead of a built request. start, stop and resume report only failures, as a map, instead of
 * status lists. There is no pause. getCrossOrder and getSingleOrder read the orders placed for the
 * strategies.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.strategy.PStrategy;

import java.util.List;
import java.util.Map;

/**
 * The futures and options strategies (market making, algorithms) on the market-making server:
 * their settings, their run state and the orders they made.
 */
public interface IFutureMarketMakingApi {
	/**
	 * Takes a Builder, unlike every other call here, which takes a built request.
	 */
	List<PStrategy.ContextSettings> getStrategy(PStrategy.GetCtxSettingsReq.Builder req) throws MException;

	void addStrategy(PStrategy.NewCtxSettingsReq req) throws MException;

	void updateStrategy(PStrategy.UpdateCtxSettingsReq req) throws MException;

	void delStrategy(PStrategy.DeleteCtxSettingsReq req) throws MException;

	/** @return the strategies that failed, by context id, with the reason */
	Map<String, String> startStrategy(PStrategy.StartContextReq req) throws MException;

	/** @return the strategies that failed, by context id, with the reason */
	Map<String, String> stopStrategy(PStrategy.StopContextReq req) throws MException;

	/** @return the strategies that failed, by context id, with the reason */
	Map<String, String> resumeStrategy(PStrategy.ResumeContextReq req) throws MException;

	/**
	 * Cross orders and single orders are read by separate requests with their own reply types.
	 */
	List<PStrategy.CrossOrder> getCrossOrder(PStrategy.GetCrossOrdersReq req) throws MException;

	List<PStrategy.SingleOrder> getSingleOrder(PStrategy.GetSingleOrdersReq req) throws MException;

	/** Marks a strategy's order as hedged. */
	void hedge(PStrategy.UpdateSingleOrdersReq req) throws MException;
}
