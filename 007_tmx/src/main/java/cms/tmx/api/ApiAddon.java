/*
 * Each interface is registered by name as a ContextFunction, so nothing is built while init runs.
 * The first lookup of an interface calls instance, which builds the implementation with
 * ContextInjectionFactory and keeps it in the made map. Every later lookup, from any consumer,
 * gets that same object. Building one implementation can pull in others through its own injected
 * fields, and all of them are built against ctxt. init binds every pair first and calls loadDone
 * only at the end.
 */
package cms.tmx.api;

import cms.tmx.api.basket.IBasketCancelOrderApi;
import cms.tmx.api.basket.IBasketCancelReplaceApi;
import cms.tmx.api.basket.IBasketMngApi;
import cms.tmx.api.basket.IBasketStockApi;
import cms.tmx.api.basket.INewOrderListApi;
import cms.tmx.api.basket.IQueryBasketOrderApi;
import cms.tmx.api.basket.imp.BasketCancelOrderApiImpl;
import cms.tmx.api.basket.imp.BasketCancelReplaceApiImpl;
import cms.tmx.api.basket.imp.BasketMngImpl;
import cms.tmx.api.basket.imp.BasketStockApiImpl;
import cms.tmx.api.basket.imp.NewOrderListApiImpl;
import cms.tmx.api.basket.imp.QueryBasketOrderImpl;
import cms.tmx.api.clearing.IClearingApi;
import cms.tmx.api.clearing.impl.ClearingApiImpl;
import cms.tmx.api.data.IContractApi;
import cms.tmx.api.data.IMarketApi;
import cms.tmx.api.data.IRefApi;
import cms.tmx.api.data.impl.ContractApiImpl;
import cms.tmx.api.data.impl.MarketApiImpl;
import cms.tmx.api.data.impl.RefApiImpl;
import cms.tmx.api.instruction.IInstructExecApi;
import cms.tmx.api.instruction.IInstructLogApi;
import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.instruction.IResourceApi;
import cms.tmx.api.instruction.impl.InstructExecApiImpl;
import cms.tmx.api.instruction.impl.InstructLogApiImpl;
import cms.tmx.api.instruction.impl.InstructionApiImpl;
import cms.tmx.api.instruction.impl.ResourceImpl;
import cms.tmx.api.mng.*;
import cms.tmx.api.mng.imp.*;
import cms.tmx.api.mng.proxy.PartyApiProxy;
import cms.tmx.api.mng.proxy.PostApiProxy;
import cms.tmx.api.news.IHomeQueryApi;
import cms.tmx.api.news.INewsApi;
import cms.tmx.api.news.IReportApi;
import cms.tmx.api.news.imp.HomeQueryImpl;
import cms.tmx.api.news.imp.NewsImpl;
import cms.tmx.api.news.imp.ReportImpl;
import cms.tmx.api.risk.IRiskCheckApi;
import cms.tmx.api.risk.impl.RiskCheckApiImpl;
import cms.tmx.api.trade.*;
import cms.tmx.api.trade.imp.*;
import cms.tmx.core.MAddon;
import cms.tmx.deepsupervise.IDeepSuperviseApi;
import cms.tmx.deepsupervise.impl.DeepSuperviseApiImpl;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Binds each remote-call interface to its implementation in the application context, once for
 * all the classes that inject the interface. An implementation is made on its first lookup, in
 * this context, and then shared.
 */
public class ApiAddon extends MAddon {
	/**
	 * The context where every binding is set and every implementation is built. It is filled by
	 * injection before init runs, which bind relies on.
	 */
	@Inject
	private IEclipseContext ctxt;

	/**
	 * Keyed by implementation class, not by interface. It is only read and written inside the
	 * synchronized instance method. Entries are never removed, so each built object lives as long
	 * as the addon.
	 */
	private final Map<Class<?>, Object> made = new HashMap<>();

	@PostConstruct
	public void init() {
		// The order of these calls does not matter: each one only stores a function, and no
		// implementation is built until something looks its interface up.
		bind(IBasketCancelOrderApi.class, BasketCancelOrderApiImpl.class);
		bind(IBasketCancelReplaceApi.class, BasketCancelReplaceApiImpl.class);
		bind(IBasketMngApi.class, BasketMngImpl.class);
		bind(IBasketStockApi.class, BasketStockApiImpl.class);
		bind(INewOrderListApi.class, NewOrderListApiImpl.class);
		bind(IQueryBasketOrderApi.class, QueryBasketOrderImpl.class);
		bind(IClearingApi.class, ClearingApiImpl.class);
		bind(IContractApi.class, ContractApiImpl.class);
		bind(IMarketApi.class, MarketApiImpl.class);
		bind(IRefApi.class, RefApiImpl.class);
		bind(IInstructExecApi.class, InstructExecApiImpl.class);
		bind(IInstructionApi.class, InstructionApiImpl.class);
		bind(IInstructLogApi.class, InstructLogApiImpl.class);
		bind(IResourceApi.class, ResourceImpl.class);
		bind(IAccountApi.class, AccountApiImpl.class);
		bind(IAccountGrpApi.class, AccountGrpApiImpl.class);
		bind(IAssetGrpApi.class, AssetGrpApiImpl.class);
		bind(IBankStockTransferApi.class, BankStockTransferApiImpl.class);
		bind(IBaseApi.class, BaseApiImpl.class);
		bind(IBlacklistApi.class, BlacklistApiImpl.class);
		bind(IBrokerApi.class, BrokerApiImpl.class);
		bind(ICommApi.class, ICommApiImpl.class);
		bind(IExtraAssetApi.class, ExtraAssetApiImpl.class);
		bind(IFuncApi.class, FuncApiImpl.class);
		bind(IFundAccountApi.class, FundAccountApiImpl.class);
		bind(IInterfaceApi.class, IntefaceApiImpl.class);
		bind(IMsgApi.class, MsgSettingApiImpl.class);
		// IPartyApi and IPostApi resolve to the classes in mng.proxy rather than mng.imp, so
		// consumers of these two interfaces receive the proxy objects.
		bind(IPartyApi.class, PartyApiProxy.class);
		bind(IPersonalAccountApi.class, PersonalAccountApiImpl.class);
		bind(IPersonalFuncApi.class, PersonalFuncApiImpl.class);
		bind(IPortfolioApi.class, PortfolioApiImpl.class);
		bind(IPostApi.class, PostApiProxy.class);
		bind(IProductApi.class, ProductApiImpl.class);
		bind(IRoleApi.class, RoleApiImpl.class);
		bind(ISecAccountApi.class, SecAccountApiImpl.class);
		bind(ISubAccntApi.class, SubAccntApiImpl.class);
		bind(ISystemApi.class, SystemApiImpl.class);
		bind(ITradeCounterApi.class, TradeCounterApiImpl.class);
		bind(IUserApi.class, UserApiImpl.class);
		bind(IWorkFlowApi.class, WorkFlowApiImpl.class);
		bind(IHomeQueryApi.class, HomeQueryImpl.class);
		bind(INewsApi.class, NewsImpl.class);
		bind(IReportApi.class, ReportImpl.class);
		bind(IRiskCheckApi.class, RiskCheckApiImpl.class);
		bind(IAlgoMiseTradeApi.class, AlgoMiseTradeApiImpl.class);
		bind(IAlgorithmTradeApi.class, AlgorithmTradeApiImpl.class);
		bind(IBasketHisQueryApi.class, BasketHisQueryApiImpl.class);
		bind(IBlockQueryApi.class, BlockQueryApiImpl.class);
		bind(IBlockTradeApi.class, BlockTradeApiImpl.class);
		bind(IBusinessRefApi.class, BusinessRefApiImpl.class);
		bind(ICancelOrderApi.class, CancelOrderApiImpl.class);
		bind(IClearRecordHisQueryApi.class, ClearRecordHisQueryApiImpl.class);
		bind(IDailyAvgQtyApi.class, DailyAvgQtyApiImpl.class);
		bind(IDealHisQueryApi.class, DealHisQueryApiImpl.class);
		bind(IEtfMarketMakerApi.class, EtfMarketMakerApiImpl.class);
		bind(IFutureMarketMakingApi.class, FutureMarketMakingApiImpl.class);
		bind(IMonthReportHisQueryApi.class, MonthReportHisQueryApiImpl.class);
		bind(INewOrderSingleApi.class, NewOrderSingleApiImpl.class);
		bind(INewStockApi.class, NewStockApiImpl.class);
		bind(IOrderCancelReplaceApi.class, OrderCancelReplaceApiImpl.class);
		bind(IOrderHisQueryApi.class, OrderHisQueryApiImpl.class);
		bind(IPositionHisQueryApi.class, PositionHisQueryApiImpl.class);
		bind(IQueryCfetsBondMarketDealApi.class, QueryCfetsBondMarketDealApiImpl.class);
		bind(IQueryDealApi.class, QueryDealApiImpl.class);
		bind(IQueryOrderApi.class, QueryOrderApiImpl.class);
		bind(IQueryPositionsApi.class, QueryPositionsApiImpl.class);
		bind(IQueryQuoteApi.class, QueryQuoteApiImpl.class);
		bind(IRiskApi.class, RiskApiImpl.class);
		bind(ISecuritySummaryHisQueryApi.class, SecuritySummaryHisQueryApiImpl.class);
		bind(IStrategyMonitorApi.class, StrategyMonitorApiImpl.class);
		bind(ITradePushApi.class, TradePushApiImpl.class);
		bind(ITradeRecordHisQueryApi.class, TradeRecordHisQueryApiImpl.class);
		bind(ITransferFundApi.class, TransferFundApiImpl.class);
		bind(IDeepSuperviseApi.class, DeepSuperviseApiImpl.class);
		// Runs only after every binding above has been set.
		loadDone();
	}

	/**
	 * The key is the interface's fully qualified name, the same key e4 uses when injecting a field
	 * of that type. impl must be a class that ContextInjectionFactory can build from the values in
	 * ctxt.
	 */
	private void bind(Class<?> api, Class<?> impl) {
		// A ContextFunction value is computed when the key is looked up, not when it is set. This
		// is what delays building until first use.
		ctxt.set(api.getName(), new ContextFunction() {
			@Override
			public Object compute(IEclipseContext context, String contextKey) {
				// The context and key passed in are ignored. The object is always built with ctxt
				// and shared, so a lookup from any child context gets the same instance.
				return instance(impl);
			}
		});
	}

	/** Made once; making one may look up (and make) the others it injects. */
	private synchronized Object instance(Class<?> impl) {
		// The lock is reentrant. When building one implementation looks up another, that nested
		// call re-enters on the same thread, while other threads wait until the whole chain has
		// finished.
		Object o = made.get(impl);
		if (o == null) {
			o = ContextInjectionFactory.make(impl, ctxt);
			// The entry is stored only after make returns. If make throws, nothing is cached and
			// the next lookup tries again.
			made.put(impl, o);
		}
		return o;
	}
}
