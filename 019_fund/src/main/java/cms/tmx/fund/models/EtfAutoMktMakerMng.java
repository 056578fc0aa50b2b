/*
 * Manages market-making strategy contexts held by a remote strategy API: it loads them into an
 * observable list for the UI and sends add, update, delete, start, stop, pause and resume
 * requests. An ETF_AUTO_QUERY event or a direct query() call fetches the contexts, rebuilds list
 * and nameList together, then calls changed() to notify listeners. Add and update build the same
 * nested protobuf message from an EtfStrategy, with account, instrument and pricing settings
 * packed into a ContextSettings, and differ only in the request type sent. Every request carries
 * the operator from the base API and exec mode value 6.
 */
package cms.tmx.fund.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IEtfMarketMakerApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.proto.strategy.PMarketMaking;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CtxStatus;
import cms.tmx.entity.trade.EtfStrategy;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.utils.MarketUtils;

import cmx.tmx.data.IRefDataMng;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class EtfAutoMktMakerMng extends MxModel {
	/**
	 * Strategies from the last query, in reply order; updateData clears and refills this same
	 * instance, so callers holding it see each reload in place.
	 */
	private ObservableList<EtfStrategy> list = FxUtils.newList();
	/**
	 * Context names parallel to list: index i holds the name of list element i, because both are
	 * filled in the same loop.
	 */
	private List<String> nameList = new ArrayList<>();
	@Inject private IBaseApi iba;
	@Inject private IEtfMarketMakerApi api;
	@Inject private IRefDataMng ref;
	@Inject private MObjFactory of;
	@Inject private MEventService es;
	@Inject private QueryModel queryModel;

	private static final Logger logger = LogManager.getLogger(EtfAutoMktMakerMng.class);

	@PostConstruct
	public void init() {
		// Every ETF_AUTO_QUERY event triggers a full reload; the event itself is not read.
		es.subscribe(MxDict.ETF_AUTO_QUERY, event -> queryAuto(event));
	}

	/**
	 * Failures are only logged here, so a failed getStrategy leaves the previous list as it was,
	 * while a failed unpack leaves it partly rebuilt.
	 */
	private void queryAuto(MEvent event) {
		try {
			query();
		} catch (MException e) {
			logger.error(e, e);
		} catch (InvalidProtocolBufferException eBufferException) {
			logger.error(eBufferException, eBufferException);
		}
	}

	public ObservableList<EtfStrategy> getList() {
		return list;
	}

	/**
	 * 获取全部etfStrategy名称列表
	 */
	public List<String> getCodeList() {
		return nameList;
	}

	/**
	 * Synchronized so an event-driven reload and a direct call cannot interleave their
	 * clear-and-refill of list and nameList; changed() runs only after updateData completes.
	 */
	public synchronized void query() throws MException, InvalidProtocolBufferException {
		PStrategy.GetCtxSettingsReq.Builder builder = PStrategy.GetCtxSettingsReq.newBuilder();
		// The request is scoped to market group "CCS", exec mode value 6 and the current operator.
		builder.setMarketGroup("CCS");
		builder.setOpUser(iba.getOpUser());
		builder.setExecModeTypeValue(6);
		List<PStrategy.ContextSettings> list = api.getStrategy(builder.build());
		updateData(list);
		changed();
	}

	/**
	 * Both collections are cleared first, so an empty reply leaves them empty, and each context
	 * adds exactly one entry to each.
	 */
	private void updateData(List<PStrategy.ContextSettings> listInfo) throws InvalidProtocolBufferException {
		list.clear();
		nameList.clear();
		for (PStrategy.ContextSettings info : listInfo) {
			EtfStrategy strategy = of.create(EtfStrategy.class);
			Any any = info.getDetails();
			// Account and security name lookups apply only when the details hold market-making
			// settings; other detail types still get an entry, filled only by strategy.update.
			if (any.is(PMarketMaking.MarketMakingContextSettings.class)) {
				PMarketMaking.MarketMakingContextSettings context = any.unpack(PMarketMaking.MarketMakingContextSettings.class);
				// The settings carry external fund and security account ids, which the query model
				// maps to investor ids.
				strategy.setInvestorId(queryModel.getInvestId(context.getAccount().getExtFundAccntId()));
				strategy.setInvestorSecId(queryModel.getInverstorSecId(context.getAccount().getExtSecAccntId()));
				// The reference-data item is looked up with the same market and security id twice;
				// when it is absent secName is simply left unset.
				if (ref.getItem(context.getSecurity().getInstrument().getMarket(), context.getSecurity().getInstrument().getSecurityId()) != null) {
					strategy.setSecName(ref.getItem(context.getSecurity().getInstrument().getMarket(), context.getSecurity().getInstrument().getSecurityId()).getName());
				}
			}
			strategy.update(info);
			list.add(strategy);
			// The name field is bytes, decoded as UTF-8 to match ByteString.copyFromUtf8 in
			// addStrategy and updateStrategy.
			nameList.add(info.getName().toStringUtf8());
		}
	}

	/**
	 * Builds a NewCtxSettingsReq from the strategy's fields, copying its contextId, create time,
	 * status and error message as held, and the user, party and post ids from the base API.
	 */
	public void addStrategy(EtfStrategy strategy) throws MException {
		PMarketMaking.AccountSettings.Builder builderAcct = PMarketMaking.AccountSettings.newBuilder();
		builderAcct.setExtFundAccntId(strategy.getExtFundAccntId());
		builderAcct.setExtSecAccntId(strategy.getExtSecAccntId());
		PComponent.Instrument.Builder builderInst  = PComponent.Instrument.newBuilder();
		builderInst.setSecurityId(strategy.getSecurity());
		builderInst.setSecurityType(strategy.getSecurityType());
		builderInst.setMarket(strategy.getMarket());
		// The market group is derived from the market rather than read from the strategy.
		builderInst.setMarketGroup(MarketUtils.getMarketGroup(strategy.getMarket()));
		builderInst.setApplId("010");
		PMarketMaking.SecuritySettings.Builder builderSec = PMarketMaking.SecuritySettings.newBuilder();
		builderSec.setInstrument(builderInst);
		// The reference price is prefixed with the security id in brackets: security "S1" with raw
		// value "P" gives "[S1].P".
		String refPrice = new StringBuilder("[")
				.append(strategy.getSecurity())
				.append("].")
				.append(strategy.getRefPriceCustom().getRaw())
				.toString();
		builderSec.setRefPriceCustom(refPrice);
		builderSec.setPriceSlip(strategy.getPriceSlip());
		builderSec.setBidSpread(strategy.getBidSpread());
		builderSec.setAskSpread(strategy.getAskSpread());
		builderSec.setMaxSpread(strategy.getMaxSpread());
		builderSec.setBidQty(strategy.getBidQty());
		builderSec.setAskQty(strategy.getAskQty());
		PMarketMaking.MarketMakingContextSettings.Builder builderCtx = PMarketMaking.MarketMakingContextSettings.newBuilder();
		builderCtx.setAccount(builderAcct);
		builderCtx.setSecurity(builderSec);
		PStrategy.ContextSettings.Builder builderCt = PStrategy.ContextSettings.newBuilder();
		builderCt.setName(ByteString.copyFromUtf8(strategy.getName()));
		builderCt.setContextId(strategy.getContextId());
		builderCt.setUserId(iba.getUserId());
		builderCt.setPartyId(iba.getPartyId());
		builderCt.setPostId(iba.getPostId());
		builderCt.setCreateTime(strategy.getCreateTime());
		// Status and tactics type are raw strings that must parse as integers; a non-numeric value
		// makes Integer.valueOf throw NumberFormatException before anything is sent.
		builderCt.setCtxStateValue(Integer.valueOf(strategy.getStatus().getRaw()));
		builderCt.setErrorMsg(strategy.getErrorMsg());
		// The market-making settings are packed into an Any, which updateData later checks with
		// any.is before unpacking.
		builderCt.setDetails(Any.pack(builderCtx.build()));
		// forNumber returns null for an unknown number, and the protobuf builder rejects null with
		// a NullPointerException.
		builderCt.setStrategyType(PStrategy.StrategyType.forNumber(Integer.valueOf(strategy.getTacticsType().getRaw())));
		PStrategy.NewCtxSettingsReq.Builder builder27 = PStrategy.NewCtxSettingsReq.newBuilder();
		builder27.setOpUser(iba.getOpUser());
		builder27.setSettings(builderCt);
		builder27.setExecModeTypeValue(6);
		// Nothing here refreshes list; a later query() or ETF_AUTO_QUERY event picks up the new
		// context.
		api.addStrategy(builder27.build());
	}

	/**
	 * Builds exactly the same ContextSettings as addStrategy, so a change to any field must be
	 * made in both; only the request type and API call differ.
	 */
	public void updateStrategy(EtfStrategy strategy) throws MException {
		PMarketMaking.AccountSettings.Builder builderAcct = PMarketMaking.AccountSettings.newBuilder();
		builderAcct.setExtFundAccntId(strategy.getExtFundAccntId());
		builderAcct.setExtSecAccntId(strategy.getExtSecAccntId());
		PComponent.Instrument.Builder builderInst  = PComponent.Instrument.newBuilder();
		builderInst.setSecurityId(strategy.getSecurity());
		builderInst.setSecurityType(strategy.getSecurityType());
		builderInst.setMarket(strategy.getMarket());
		builderInst.setMarketGroup(MarketUtils.getMarketGroup(strategy.getMarket()));
		builderInst.setApplId("010");
		PMarketMaking.SecuritySettings.Builder builderSec = PMarketMaking.SecuritySettings.newBuilder();
		builderSec.setInstrument(builderInst);
		String refPrice = new StringBuilder("[")
				.append(strategy.getSecurity())
				.append("].")
				.append(strategy.getRefPriceCustom().getRaw())
				.toString();
		builderSec.setRefPriceCustom(refPrice);
		builderSec.setPriceSlip(strategy.getPriceSlip());
		builderSec.setBidSpread(strategy.getBidSpread());
		builderSec.setAskSpread(strategy.getAskSpread());
		builderSec.setMaxSpread(strategy.getMaxSpread());
		builderSec.setBidQty(strategy.getBidQty());
		builderSec.setAskQty(strategy.getAskQty());
		PMarketMaking.MarketMakingContextSettings.Builder builderCtx = PMarketMaking.MarketMakingContextSettings.newBuilder();
		builderCtx.setAccount(builderAcct);
		builderCtx.setSecurity(builderSec);
		PStrategy.ContextSettings.Builder builderCt = PStrategy.ContextSettings.newBuilder();
		builderCt.setName(ByteString.copyFromUtf8(strategy.getName()));
		builderCt.setContextId(strategy.getContextId());
		builderCt.setUserId(iba.getUserId());
		builderCt.setPartyId(iba.getPartyId());
		builderCt.setPostId(iba.getPostId());
		builderCt.setCreateTime(strategy.getCreateTime());
		builderCt.setCtxStateValue(Integer.valueOf(strategy.getStatus().getRaw()));
		builderCt.setErrorMsg(strategy.getErrorMsg());
		builderCt.setDetails(Any.pack(builderCtx.build()));
		builderCt.setStrategyType(PStrategy.StrategyType.forNumber(Integer.valueOf(strategy.getTacticsType().getRaw())));
		// The settings are wrapped with the operator and exec mode value 6, as in addStrategy.
		PStrategy.UpdateCtxSettingsReq.Builder builder27 = PStrategy.UpdateCtxSettingsReq.newBuilder();
		builder27.setOpUser(iba.getOpUser());
		builder27.setSettings(builderCt);
		builder27.setExecModeTypeValue(6);
		api.updateStrategy(builder27.build());
	}

	/**
	 * Deletes by context id alone; list and nameList keep the entry until the next query.
	 */
	public void delStrategy(String contextId) throws MException {
		PStrategy.DeleteCtxSettingsReq.Builder builder = PStrategy.DeleteCtxSettingsReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setContextId(contextId);
		builder.setExecModeTypeValue(6);
		api.delStrategy(builder.build());
	}

	/**
	 * Sends all ids in one request, even an empty list, and wraps each returned status in a new
	 * CtxStatus; the result is a fresh list not stored on this model.
	 */
	public ObservableList<CtxStatus> startStrategy(List<String> listId) throws MException {
		PStrategy.StartContextReq.Builder builder = PStrategy.StartContextReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.addAllContextId(listId);
		builder.setExecModeTypeValue(6);
		List<PStrategy.CtxStatus> list = api.startStrategy(builder.build());
		// A new list per call, so results of separate lifecycle calls never mix.
		ObservableList<CtxStatus> ctxList = FxUtils.newList();
		list.forEach(item -> {
			CtxStatus ctx = of.create(CtxStatus.class);
			ctx.update(item);
			ctxList.add(ctx);
		});
		return ctxList;
	}

	/**
	 * Same request-and-wrap pattern as startStrategy, using a StopContextReq.
	 */
	public ObservableList<CtxStatus> stopStrategy(List<String> listId) throws MException {
		PStrategy.StopContextReq.Builder builder = PStrategy.StopContextReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.addAllContextId(listId);
		builder.setExecModeTypeValue(6);
		List<PStrategy.CtxStatus> list = api.stopStrategy(builder.build());
		ObservableList<CtxStatus> ctxList = FxUtils.newList();
		list.forEach(item -> {
			CtxStatus ctx = of.create(CtxStatus.class);
			ctx.update(item);
			ctxList.add(ctx);
		});
		return ctxList;
	}

	/**
	 * Same request-and-wrap pattern as startStrategy, using a PauseContextReq.
	 */
	public ObservableList<CtxStatus> pauseStrategy(List<String> listId) throws MException {
		PStrategy.PauseContextReq.Builder builder = PStrategy.PauseContextReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.addAllContextId(listId);
		builder.setExecModeTypeValue(6);
		List<PStrategy.CtxStatus> list = api.pauseStrategy(builder.build());
		ObservableList<CtxStatus> ctxList = FxUtils.newList();
		list.forEach(item -> {
			CtxStatus ctx = of.create(CtxStatus.class);
			ctx.update(item);
			ctxList.add(ctx);
		});
		return ctxList;
	}

	/**
	 * Same request-and-wrap pattern as startStrategy, using a ResumeContextReq.
	 */
	public ObservableList<CtxStatus> resumeStrategy(List<String> listId) throws MException {
		PStrategy.ResumeContextReq.Builder builder = PStrategy.ResumeContextReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.addAllContextId(listId);
		builder.setExecModeTypeValue(6);
		List<PStrategy.CtxStatus> list = api.resumeStrategy(builder.build());
		ObservableList<CtxStatus> ctxList = FxUtils.newList();
		list.forEach(item -> {
			CtxStatus ctx = of.create(CtxStatus.class);
			ctx.update(item);
			ctxList.add(ctx);
		});
		return ctxList;
	}
}
