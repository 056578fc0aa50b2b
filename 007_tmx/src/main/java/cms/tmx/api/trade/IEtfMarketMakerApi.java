/*
 * Each call takes a ready-built protobuf request. getStrategy returns the stored settings, add,
 * update and delete return nothing, and start, stop, pause and resume return lists of CtxStatus.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.strategy.PStrategy;

import java.util.List;

/**
 * The ETF market-making strategies on the market-making server: their settings and run state.
 */
public interface IEtfMarketMakerApi {
	List<PStrategy.ContextSettings> getStrategy(PStrategy.GetCtxSettingsReq req) throws MException;

	void addStrategy(PStrategy.NewCtxSettingsReq req) throws MException;

	void updateStrategy(PStrategy.UpdateCtxSettingsReq req) throws MException;

	void delStrategy(PStrategy.DeleteCtxSettingsReq req) throws MException;

	List<PStrategy.CtxStatus> startStrategy(PStrategy.StartContextReq req) throws MException;

	List<PStrategy.CtxStatus> stopStrategy(PStrategy.StopContextReq req) throws MException;

	/**
	 * Pause exists here but not in IFutureMarketMakingApi.
	 */
	List<PStrategy.CtxStatus> pauseStrategy(PStrategy.PauseContextReq req) throws MException;

	List<PStrategy.CtxStatus> resumeStrategy(PStrategy.ResumeContextReq req) throws MException;
}
