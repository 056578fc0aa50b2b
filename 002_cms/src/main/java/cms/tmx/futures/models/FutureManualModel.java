/*
 * Backs a manual futures order form: JavaFX properties hold the prices, quantities, account and
 * flags, and the methods turn them into order messages or entrust objects. The container injects
 * the services, then init() creates the shared market item and sets default open/close and hedge
 * nodes. Three builders read the instrument from mktItem's reference item and the legs from the
 * price and count properties: submit() for a two-leg cross order, cancelReplace() for changing a
 * cross, and submitSingle() for a one-sided order. The overloads that take FutureEntrust objects
 * fix the market to "CCFX" instead. Every path resolves the fund account and then the security
 * account through getExtSecAcc.
 */
package cms.tmx.futures.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.INewOrderSingleApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PComponent.ExecMode;
import cms.tmx.datatype.message.PComponent.Instrument;
import cms.tmx.datatype.message.PComponent.SideCrossOrdMod;
import cms.tmx.datatype.message.PField.ExecModeType;
import cms.tmx.datatype.message.PField.OrdType;
import cms.tmx.datatype.message.PField.Side;
import cms.tmx.datatype.message.PMessage.CrossOrderCancelReplaceRequest;
import cms.tmx.datatype.message.PMessage.NewOrderCross;
import cms.tmx.datatype.message.PMessage.NewOrderSingle;
import cms.tmx.datatype.message.POrderService.CrossOrder;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.CtpSecAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.FutureCrossOrder;
import cms.tmx.entity.trade.FutureEntrust;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.FutureSingleEntrust;
import cms.tmx.utils.MarketUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class FutureManualModel extends MxModel {

	/**
	 * Key passed to accMng.getFundAcc and getExtSecAcc by every order and entrust method, so it
	 * must name a known fund account before any of them is called.
	 */
	private StringProperty fundAcct = new SimpleStringProperty("");
	
	private StringProperty security = new SimpleStringProperty("");

	private StringProperty name = new SimpleStringProperty("");;

	private DoubleProperty basePrice = new SimpleDoubleProperty();

	private DoubleProperty diffMax = new SimpleDoubleProperty();

	private DoubleProperty diffBuy = new SimpleDoubleProperty();

	private DoubleProperty diffSell = new SimpleDoubleProperty();

	private DoubleProperty priceBuy = new SimpleDoubleProperty();

	private DoubleProperty priceSell = new SimpleDoubleProperty();

	private LongProperty countBuy = new SimpleLongProperty();

	private LongProperty countSell = new SimpleLongProperty();

	/**
	 * When true, getEntrustList builds both a buy and a sell entrust; it starts true.
	 */
	private BooleanProperty bs = new SimpleBooleanProperty(true);

	/**
	 * Chooses the side when only one leg is wanted: in getEntrustList when bs is false, and in
	 * submitSingle every time, since that method ignores bs.
	 */
	private BooleanProperty buy = new SimpleBooleanProperty(false);

	
	/**
	 * Its raw string is used two ways: parsed with Integer.valueOf for the purpose field, and
	 * compared as text with String.valueOf of a security account's hedge flag. So it must be a
	 * numeric string written the same way as that flag.
	 */
	private ObjectProperty<MxNode> hedgeType = new SimpleObjectProperty<>();

	/**
	 * Its raw string is parsed with Integer.valueOf into the position effect of each order
	 * message, so a non-numeric raw value makes the submit methods throw NumberFormatException.
	 */
	private ObjectProperty<MxNode> ocFlag = new SimpleObjectProperty<>();

	/**
	 * Created once in init; submit, cancelReplace, submitSingle and the no-argument getEntrustList
	 * read code, market, type and name from its reference item.
	 */
	private MarketItem mktItem;

	@Inject
	private IMarketDataMng mktMng;

	@Inject
	protected CcsEntrustFactory ef;

	@Inject
	protected IBaseApi iba;

	@Inject
	protected MObjFactory of;

	@Inject
	private INewOrderSingleApi  manualApi;
	
	@Inject
	public CtpAccountMap accMng;

	@Inject
	private IRefDataMng refMng;
	public final MarketItem getMI() {
		return mktItem;
	}

	@PostConstruct
	public void init() {
		// Must run before any order method, because they dereference mktItem and the two node
		// properties set here.
		mktItem = mktMng.createItem(5);
		// Sets the default open/close node by loading the "79" entry of the position_effect
		// dictionary; the hedge node below is set from sh_flag the same way.
		MxNode nd = of.create(MxNode.class).load("position_effect", "79");
		ocFlag.setValue(nd);

		nd = of.create(MxNode.class).load("sh_flag", "1");
		hedgeType.setValue(nd);
	}

	public void onSecChange() {
		// Passes the shared item back to the market data manager after the security changes.
		// Whatever this does to its reference item is what the order builders will send.
		mktMng.dye(mktItem);
	}

	/**
	 * Builds one limit cross order with a buy leg and a sell leg. Both legs take their prices and
	 * quantities from the properties, and both share one instrument, account pair, position effect
	 * and purpose.
	 */
	public void submit() throws MException, Exception {
		Instrument.Builder iBuilder=Instrument.newBuilder();
		iBuilder.setSecurityId(mktItem.getRefItem().getCode());
		iBuilder.setMarket(mktItem.getRefItem().getMarket());
		iBuilder.setMarketGroup(MarketUtils.getMarketGroup(mktItem.getRefItem().getMarket()));
		iBuilder.setSecurityType(mktItem.getRefItem().getType());
		// Same application id as the entrust lists build, so orders and previews agree.
		iBuilder.setApplId("010");
		ExecMode.Builder execBuilder=ExecMode.newBuilder();
		execBuilder.setEmName("手工");
		execBuilder.setEmType(ExecModeType.EXEC_MODE_TYPE_MANUAL);
		NewOrderCross.Builder newOScBuilder=NewOrderCross.newBuilder();
		newOScBuilder.setOpUser(iba.getOpUser());
		newOScBuilder.setInstrument(iBuilder);
		newOScBuilder.setOrdType(OrdType.ORD_TYPE_LIMIT);
		// Cross type is fixed at 1 here and in submit(FutureEntrust) and submitSingle;
		// cancelReplace copies it from the existing order instead.
		newOScBuilder.setCrossType(1);
		newOScBuilder.setExtAccntId(accMng.getFundAcc(getFundAcct()).getExtAccntId());
		// Throws before anything is sent if no security account matches the fund account, hedge
		// flag and the item's market.
		newOScBuilder.setExtSecAccntId(getExtSecAcc(getFundAcct(),getHedgeType().getRaw(),
				getMI().getRefItem().getMarket()).getExtSecAccntId());
		newOScBuilder.setExecMode(execBuilder);
		newOScBuilder.setPositionEffectValue(Integer.valueOf(getOcFlag().getRaw()));
		newOScBuilder.setPurpose(Integer.valueOf(getHedgeType().getRaw()));
		// The buy leg is added before the sell leg, so a reader of the message finds the buy side
		// at index 0 and the sell side at index 1.
		SideCrossOrdMod.Builder buySideBuilder=SideCrossOrdMod.newBuilder();
		buySideBuilder.setSide(Side.SIDE_BUY);
		buySideBuilder.setPrice(getPriceBuy());
		buySideBuilder.setOrderQty(getCountBuy());
		SideCrossOrdMod buySide=buySideBuilder.build();
		newOScBuilder.addModSide(buySide);
		SideCrossOrdMod.Builder sellSideBuilder=SideCrossOrdMod.newBuilder();
		sellSideBuilder.setSide(Side.SIDE_SELL);
		sellSideBuilder.setPrice(getPriceSell());
		sellSideBuilder.setOrderQty(getCountSell());
		SideCrossOrdMod sellSide=sellSideBuilder.build();
		newOScBuilder.addModSide(sellSide);
		// The message is only sent here, so any failure while building it above stops before the
		// API is reached.
		manualApi.newFutureOrder(newOScBuilder.build());
	}
	/**
	 * Same cross order as submit(), but the security id and the leg prices and counts come from
	 * fe, with market "CCFX" and type "FUT" fixed. Fund account, hedge flag and open/close flag
	 * still come from this model's properties.
	 */
	public void submit(FutureEntrust fe) throws MException, Exception {
		Instrument.Builder iBuilder=Instrument.newBuilder();
		iBuilder.setSecurityId(fe.getSecurityId());
		iBuilder.setMarket("CCFX");
		iBuilder.setMarketGroup(MarketUtils.getMarketGroup("CCFX"));
		iBuilder.setSecurityType("FUT");
		iBuilder.setApplId("010");
		ExecMode.Builder execBuilder=ExecMode.newBuilder();
		execBuilder.setEmName("手工");
		execBuilder.setEmType(ExecModeType.EXEC_MODE_TYPE_MANUAL);
		NewOrderCross.Builder newOScBuilder=NewOrderCross.newBuilder();
		newOScBuilder.setOpUser(iba.getOpUser());
		newOScBuilder.setInstrument(iBuilder);
		newOScBuilder.setOrdType(OrdType.ORD_TYPE_LIMIT);
		newOScBuilder.setCrossType(1);
		newOScBuilder.setExtAccntId(accMng.getFundAcc(getFundAcct()).getExtAccntId());
		// The security account is matched against "CCFX" rather than the market item, so it has to
		// exist for that exchange even if the form shows another market.
		newOScBuilder.setExtSecAccntId(getExtSecAcc(getFundAcct(),getHedgeType().getRaw(),"CCFX").getExtSecAccntId());
		newOScBuilder.setExecMode(execBuilder);
		newOScBuilder.setPositionEffectValue(Integer.valueOf(getOcFlag().getRaw()));
		newOScBuilder.setPurpose(Integer.valueOf(getHedgeType().getRaw()));
		SideCrossOrdMod.Builder buySideBuilder=SideCrossOrdMod.newBuilder();
		buySideBuilder.setSide(Side.SIDE_BUY);
		buySideBuilder.setPrice(fe.getPriceBuy());
		buySideBuilder.setOrderQty(fe.getCountBuy());
		SideCrossOrdMod buySide=buySideBuilder.build();
		newOScBuilder.addModSide(buySide);
		SideCrossOrdMod.Builder sellSideBuilder=SideCrossOrdMod.newBuilder();
		sellSideBuilder.setSide(Side.SIDE_SELL);
		sellSideBuilder.setPrice(fe.getPriceSell());
		sellSideBuilder.setOrderQty(fe.getCountSell());
		SideCrossOrdMod sellSide=sellSideBuilder.build();
		newOScBuilder.addModSide(sellSide);
		manualApi.newFutureOrder(newOScBuilder.build());
	}
	/**
	 * Only the id and cross type are taken from futureCrossOrder; the instrument, the new prices
	 * and quantities, and the accounts are all rebuilt from the current form state and mktItem.
	 */
	public void cancelReplace(FutureCrossOrder futureCrossOrder) throws MException, Exception {
		CrossOrder.Builder co=CrossOrder.newBuilder();
		co.setCrossId(futureCrossOrder.getId());
		co.setCrossType(futureCrossOrder.getCrossType());
		
		Instrument.Builder iBuilder=Instrument.newBuilder();
		iBuilder.setSecurityId(mktItem.getRefItem().getCode());
		iBuilder.setMarket(mktItem.getRefItem().getMarket());
		iBuilder.setMarketGroup(MarketUtils.getMarketGroup(mktItem.getRefItem().getMarket()));
		iBuilder.setSecurityType(mktItem.getRefItem().getType());
		iBuilder.setApplId("010");
		ExecMode.Builder execBuilder=ExecMode.newBuilder();
		execBuilder.setEmName("手工");
		execBuilder.setEmType(ExecModeType.EXEC_MODE_TYPE_MANUAL);
		SideCrossOrdMod.Builder buySideBuilder=SideCrossOrdMod.newBuilder();
		buySideBuilder.setSide(Side.SIDE_BUY);
		buySideBuilder.setPrice(getPriceBuy());
		buySideBuilder.setOrderQty(getCountBuy());
		SideCrossOrdMod buySide=buySideBuilder.build();
		SideCrossOrdMod.Builder sellSideBuilder=SideCrossOrdMod.newBuilder();
		sellSideBuilder.setSide(Side.SIDE_SELL);
		sellSideBuilder.setPrice(getPriceSell());
		sellSideBuilder.setOrderQty(getCountSell());
		SideCrossOrdMod sellSide=sellSideBuilder.build();
		
		// Keeps buy before sell, the same leg order that submit() uses.
		List<SideCrossOrdMod> modSitList=new LinkedList<SideCrossOrdMod>();
		modSitList.add(buySide);
		modSitList.add(sellSide);
		
		CrossOrderCancelReplaceRequest.Builder modifyReqBuilder=CrossOrderCancelReplaceRequest.newBuilder();
		modifyReqBuilder.setOpUser(iba.getOpUser());
		modifyReqBuilder.setCrossId(co.getCrossId());
		// The cross id and the host cross id are both set to the existing order's id.
		modifyReqBuilder.setHostCrossId(co.getCrossId());
		modifyReqBuilder.setCrossType(co.getCrossType());
		modifyReqBuilder.addAllModSide(modSitList);
		modifyReqBuilder.setOrdType(OrdType.ORD_TYPE_LIMIT);
		modifyReqBuilder.setInstrument(iBuilder);
		modifyReqBuilder.setExtAccntId(accMng.getFundAcc(getFundAcct()).getExtAccntId());
		modifyReqBuilder.setExtSecAccntId(getExtSecAcc(getFundAcct(),getHedgeType().getRaw(),
				getMI().getRefItem().getMarket()).getExtSecAccntId());
		modifyReqBuilder.setExecMode(execBuilder);
		modifyReqBuilder.setPositionEffectValue(Integer.valueOf(getOcFlag().getRaw()));
		modifyReqBuilder.setPurpose(Integer.valueOf(getHedgeType().getRaw()));
		// Sends through the cancel-replace call rather than newFutureOrder, so the existing cross
		// keeps its id.
		manualApi.CancelReplaceFutureOrder(modifyReqBuilder.build());
	}
	/**
	 * Sends one limit order. Unlike the cross builders it sets no application id and no exec mode.
	 * For example, with buy false it sends SIDE_SELL with getPriceSell() and getCountSell().
	 */
	public void submitSingle() throws MException, Exception {
		Instrument.Builder iBuilder=Instrument.newBuilder();
		iBuilder.setSecurityId(mktItem.getRefItem().getCode());
		iBuilder.setMarket(mktItem.getRefItem().getMarket());
		iBuilder.setMarketGroup(MarketUtils.getMarketGroup(mktItem.getRefItem().getMarket()));
		iBuilder.setSecurityType(mktItem.getRefItem().getType());
		NewOrderSingle.Builder newSecBuilder=NewOrderSingle.newBuilder();
		newSecBuilder.setOpUser(iba.getOpUser());
		newSecBuilder.setInstrument(iBuilder);
		newSecBuilder.setOrdType(OrdType.ORD_TYPE_LIMIT);
		newSecBuilder.setCrossType(1);
		newSecBuilder.setExtAccntId(accMng.getFundAcc(getFundAcct()).getExtAccntId());
		newSecBuilder.setExtSecAccntId(getExtSecAcc(getFundAcct(),getHedgeType().getRaw(),
				getMI().getRefItem().getMarket()).getExtSecAccntId());
		newSecBuilder.setPositionEffectValue(Integer.valueOf(getOcFlag().getRaw()));
		newSecBuilder.setPurpose(Integer.valueOf(getHedgeType().getRaw()));
		newSecBuilder.setSide(isBuy() ? Side.SIDE_BUY : Side.SIDE_SELL);
		newSecBuilder.setPrice(isBuy() ? getPriceBuy() : getPriceSell());
		newSecBuilder.setOrderQty(isBuy() ? getCountBuy() : getCountSell());
		
		manualApi.newFutureOrder(newSecBuilder.build());
		
	}

	/**
	 * Scans the fund account's security accounts in list order and returns the first whose hedge
	 * flag text and exchange raw value both match; later matches are ignored.
	 */
	public SecAccount getExtSecAcc(String userAccount, String hedgeFlag, String market) throws Exception, MException {
		SecAccount secAcct = null;
		CtpFundAccount fundacc = accMng.getFundAcc(userAccount);
		// A null list from the map fails in the loop below with a NullPointerException rather than
		// with the message thrown further down.
		List<SecAccount> listSec = accMng.getAccountMap().get(fundacc);
		for (SecAccount sacc : listSec) {
			// Every entry is cast to CtpSecAccount, so a different SecAccount subtype in the list
			// raises ClassCastException.
			CtpSecAccount cs = (CtpSecAccount) sacc;
			if (hedgeFlag.equals(String.valueOf(cs.getHedgeFlag())) && cs.getExchange().getRaw().equals(market)) {
				secAcct = cs;
				break;
			}
		}
		// Reached when the list is empty or nothing matched; callers get a checked Exception
		// instead of a null account.
		if (secAcct == null) {
			throw new Exception("根据资金账号和投保标识未能找到证券账号");
		}
		return secAcct;
	}
	/**
	 * Builds the entrust objects for the current form without sending anything, using the same
	 * fund and security account lookup as the submit methods.
	 */
	public List<FutureSingleEntrust> getEntrustList()
			throws MException, Exception {
		
		List<FutureSingleEntrust> enList=new LinkedList<FutureSingleEntrust>();
		CtpFundAccount fund = accMng.getFundAcc(getFundAcct());
		CtpSecAccount secAcct = (CtpSecAccount) getExtSecAcc(getFundAcct(), getHedgeType().getRaw(),
				getMI().getRefItem().getMarket());
		// With bs true both blocks run. With bs false, buy true gives only this buy entry and buy
		// false gives only the sell entry, so the list never holds zero entries.
		if(isBs() || isBuy()) {
			getHedgeType().getRaw();
			getOcFlag().getRaw();
			
			// 买方委托
			FutureSingleEntrust en = of.create(FutureSingleEntrust.class);
			en.setAcc(fund.getExtAccntId());
			en.setSecAcc(secAcct.getExtSecAccntId());
			en.setFundAccount(fund);
			en.setSecAccount(secAcct);
			en.setInvestorId(fund.getInvestId());
			en.setInvestorSecId(secAcct.getInverstorSecId());
			// Buy entries use side '1' with the buy count and price; sell entries use '2' with the
			// sell values.
			en.setSide('1');
			en.setQuantity(getCountBuy());
			en.setMarket(mktItem.getRefItem().getMarket());
			en.setSecType(mktItem.getRefItem().getType());
			en.setPrice(getPriceBuy());
			en.setSec(mktItem.getRefItem().getCode());
			en.setSecName(mktItem.getRefItem().getName());
			en.setAppID("010");
			enList.add(en);
		}
		// The condition reduces to isBs() || !isBuy(), the complement of the buy-only case above.
		if(isBs() || (!isBs() && !isBuy())) {
			// 卖方委托
			FutureSingleEntrust en1 = of.create(FutureSingleEntrust.class);
			en1.setAcc(fund.getExtAccntId());
			en1.setSecAcc(secAcct.getExtSecAccntId());
			en1.setFundAccount(fund);
			en1.setSecAccount(secAcct);
			en1.setInvestorId(fund.getInvestId());
			en1.setInvestorSecId(secAcct.getInverstorSecId());
			en1.setSide('2');
			en1.setQuantity(getCountSell());
			en1.setMarket(mktItem.getRefItem().getMarket());
			en1.setSecType(mktItem.getRefItem().getType());
			en1.setPrice(getPriceSell());
			en1.setSec(mktItem.getRefItem().getCode());
			en1.setSecName(mktItem.getRefItem().getName());
			en1.setAppID("010");
			// The sell entry alone gets this fixed canSell amount; the buy entry never sets it.
			en1.setCanSell(100000000);
			enList.add(en1);
		}

		return enList;
	}
	/**
	 * Two entries per input, buy then sell, so three FutureEntrust objects give six entries. The
	 * fund and security accounts are resolved once for "CCFX" and shared by every entry.
	 */
	public List<FutureSingleEntrust> getEntrustList(List<FutureEntrust> flist) throws MException, Exception {
		List<FutureSingleEntrust> enList=new LinkedList<FutureSingleEntrust>();
		CtpFundAccount fund = accMng.getFundAcc(getFundAcct());
		CtpSecAccount secAcct = (CtpSecAccount) getExtSecAcc(getFundAcct(), getHedgeType().getRaw(),"CCFX");
		for (FutureEntrust fu : flist) {
			RefItem item=refMng.getItem("CCFX", fu.getSecurityId());
			// One unknown security id throws and discards the whole list, so callers never see a
			// partial result.
			if(item==null) {
				throw new Exception(fu.getSecurityId()+"找不到静态数据");
			}
			
			// 买方委托
			FutureSingleEntrust en = of.create(FutureSingleEntrust.class);
			en.setAcc(fund.getExtAccntId());
			en.setSecAcc(secAcct.getExtSecAccntId());
			en.setFundAccount(fund);
			en.setSecAccount(secAcct);
			en.setInvestorId(fund.getInvestId());
			en.setInvestorSecId(secAcct.getInverstorSecId());
			en.setSide('1');
			en.setQuantity(fu.getCountBuy());
			en.setMarket(item.getMarket());
			en.setSecType(item.getType());
			en.setPrice(fu.getPriceBuy());
			en.setSec(item.getCode());
			en.setSecName(item.getName());
			en.setAppID("010");
			enList.add(en);
		
			// 卖方委托
			FutureSingleEntrust en1 = of.create(FutureSingleEntrust.class);
			en1.setAcc(fund.getExtAccntId());
			en1.setSecAcc(secAcct.getExtSecAccntId());
			en1.setFundAccount(fund);
			en1.setSecAccount(secAcct);
			en1.setInvestorId(fund.getInvestId());
			en1.setInvestorSecId(secAcct.getInverstorSecId());
			en1.setSide('2');
			en1.setQuantity(fu.getCountSell());
			en1.setMarket(item.getMarket());
			en1.setSecType(item.getType());
			en1.setPrice(fu.getPriceSell());
			en1.setSec(item.getCode());
			en1.setSecName(item.getName());
			en1.setAppID("010");
			en1.setCanSell(100000000);
			enList.add(en1);
		}	
		return enList;
	}

	/**
	 * The accessors below follow the JavaFX property pattern; binding to the returned property
	 * objects lets the view and these methods share one value.
	 */
	public final StringProperty securityProperty() {
		return this.security;
	}

	public final String getSecurity() {
		return this.securityProperty().get();
	}

	public final void setSecurity(final String security) {
		this.securityProperty().set(security);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	public final DoubleProperty diffBuyProperty() {
		return this.diffBuy;
	}

	public final double getDiffBuy() {
		return this.diffBuyProperty().get();
	}

	public final void setDiffBuy(final double diffBuy) {
		this.diffBuyProperty().set(diffBuy);
	}

	public final DoubleProperty diffSellProperty() {
		return this.diffSell;
	}

	public final double getDiffSell() {
		return this.diffSellProperty().get();
	}

	public final void setDiffSell(final double diffSell) {
		this.diffSellProperty().set(diffSell);
	}

	public final DoubleProperty priceBuyProperty() {
		return this.priceBuy;
	}

	public final double getPriceBuy() {
		return this.priceBuyProperty().get();
	}

	public final void setPriceBuy(final double priceBuy) {
		this.priceBuyProperty().set(priceBuy);
	}

	public final DoubleProperty priceSellProperty() {
		return this.priceSell;
	}

	public final double getPriceSell() {
		return this.priceSellProperty().get();
	}

	public final void setPriceSell(final double priceSell) {
		this.priceSellProperty().set(priceSell);
	}

	public final LongProperty countBuyProperty() {
		return this.countBuy;
	}

	public final long getCountBuy() {
		return this.countBuyProperty().get();
	}

	public final void setCountBuy(final long countBuy) {
		this.countBuyProperty().set(countBuy);
	}

	public final LongProperty countSellProperty() {
		return this.countSell;
	}

	public final long getCountSell() {
		return this.countSellProperty().get();
	}

	public final void setCountSell(final long countSell) {
		this.countSellProperty().set(countSell);
	}

	public final DoubleProperty basePriceProperty() {
		return this.basePrice;
	}

	public final double getBasePrice() {
		return this.basePriceProperty().get();
	}

	public final void setBasePrice(final double basePrice) {
		this.basePriceProperty().set(basePrice);
	}

	public final BooleanProperty bsProperty() {
		return this.bs;
	}

	/**
	 * Read by getEntrustList only; the submit methods do not look at it.
	 */
	public final boolean isBs() {
		return this.bsProperty().get();
	}

	public final void setBs(final boolean bs) {
		this.bsProperty().set(bs);
	}

	public final BooleanProperty buyProperty() {
		return this.buy;
	}

	/**
	 * Read by submitSingle and getEntrustList to pick a side.
	 */
	public final boolean isBuy() {
		return this.buyProperty().get();
	}

	public final void setBuy(final boolean buy) {
		this.buyProperty().set(buy);
	}

	public final ObjectProperty<MxNode> ocFlagProperty() {
		return this.ocFlag;
	}

	/**
	 * Returns null only if a caller has set it so; every order method calls getRaw() on the result
	 * without a check.
	 */
	public final MxNode getOcFlag() {
		return this.ocFlagProperty().get();
	}

	public final void setOcFlag(final MxNode ocFlag) {
		this.ocFlagProperty().set(ocFlag);
	}

	public final ObjectProperty<MxNode> hedgeTypeProperty() {
		return this.hedgeType;
	}
	/**
	 * Its result feeds both getExtSecAcc and the purpose field, so replacing the node changes
	 * which security account every later order uses.
	 */
	public final MxNode getHedgeType() {
		
		return this.hedgeTypeProperty().get();
	}

	public final void setHedgeType(final MxNode hedgeType) {
		this.hedgeTypeProperty().set(hedgeType);
	}

	public final DoubleProperty diffMaxProperty() {
		return this.diffMax;
	}

	public final double getDiffMax() {
		return this.diffMaxProperty().get();
	}

	public final void setDiffMax(final double diffMax) {
		this.diffMaxProperty().set(diffMax);
	}
	public final StringProperty fundAcctProperty() {
		return this.fundAcct;
	}
	/**
	 * Read afresh on each call, so changing the fund account between building entrusts and
	 * submitting can give the two different accounts.
	 */
	public final String getFundAcct() {
		return this.fundAcctProperty().get();
	}
	public final void setFundAcct(final String fundAcct) {
		this.fundAcctProperty().set(fundAcct);
	}
}
