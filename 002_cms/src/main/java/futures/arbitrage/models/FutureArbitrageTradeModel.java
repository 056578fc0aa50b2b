/*
 * Holds the JavaFX-bound state of a futures arbitrage order ticket and turns it into orders in two
 * ways. submit(boolean) builds an algorithmic request from the selected ArbitrageContract and its
 * leg settings, serializes it with Gson and hands it to ObteNoService. getMarketPreOrderList
 * instead splits the count into FutureSingleEntrust objects stored in orderList, which submit()
 * later sends in parallel on the injected executor. init wires two market items and the dictionary
 * nodes behind the price, gear and offset choices, and onSecChange picks which market source feeds
 * the quote. The contract looked up per pre-order, the pending order list and the leg account
 * strings are kept in fields shared across these calls.
 */
package futures.arbitrage.models;

import ObteNo.ObteNoService;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.CtpSecAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.CtpContract;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.futures.arbitrage.AlgoParams;
import cms.tmx.entity.futures.arbitrage.FutureArbitrageTradeReq;
import cms.tmx.futures.entrust.EntrustFactory;
import cms.tmx.http.futures.dto.ArbitrageContract;
import cms.tmx.http.futures.dto.Segments;
import cms.tmx.http.futures.dto.TbfContractSetting;
import cms.tmx.http.futures.dto.TbfLegSetting;
import cms.tmx.http.futures.dto.TradeTimeSetting;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.trade.entrust.FutureSingleEntrust;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IContractService;
import cmx.tmx.data.IMarketDataMng;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Created through e4 dependency injection, so the injected services are available only once init
 * runs after construction.
 */
@Creatable
public class FutureArbitrageTradeModel extends MxModel {
	
	/**
	 * Edited by the user and overwritten by onPriceStgChange whenever the price or gear strategy
	 * changes.
	 */
	private DoubleProperty price = new SimpleDoubleProperty();
	/**
	 * Total lots; submit(boolean) rejects values of zero or less, multiplies each leg's quantity
	 * by it and casts it to int for the algo quantity.
	 */
	private LongProperty count = new SimpleLongProperty();
	/**
	 * Raw "50" maps to algo pattern "1"; any other raw maps to "2".
	 */
	private ObjectProperty<MxNode> priceType = new SimpleObjectProperty<>();
	/**
	 * Must be set before submit(boolean), which warns and returns when it is null.
	 */
	private ArbitrageContract contract;

	@Inject
	private EntrustFactory ef;
	@Inject
	protected IBaseApi baseApi;
	@Inject
	private MObjFactory of;
	@Inject
	private MxAlert alert;
	
	private List<String> acctList = new LinkedList<>();
	private StringProperty fundAcct = new SimpleStringProperty("");
	private StringProperty security = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	@Inject
	public CtpAccountMap accMng;
	//行情
	private MarketItem mktItem;
	/**
	 * Secondary item subscribed through mktMd; its changes reach mktItem only through the listener
	 * set up in init.
	 */
	private MarketItem mktItemNew;
	@Inject
	private MarketDataModel mktMd;
	@Inject
	private IMarketDataMng mktMng;
	/**
	 * Raw "50" means limit price and "0" means bid/ask gear pricing, as tested by isLimitPrice and
	 * isBidAskPrice.
	 */
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();// 发单策略
	/**
	 * Compared as a string with each secondary account's hedge flag and parsed to int for the
	 * entrust, so it must hold digits.
	 */
	private String hedgeType = "1";
	private ObjectProperty<MxNode> ocFlag = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> priceTypeBidAskStg = new SimpleObjectProperty<>();
	/**
	 * Maximum lots per pre-order when splitting is enabled.
	 */
	private int splitCount = 39;
	private boolean enableSplit = true;
	// 平仓
	private boolean closeToday;

	@PostConstruct
	public void init() {

		// Both items are created with five depth levels, matching the five levels getHandicapPrice
		// reads.
		mktItem = mktMng.createItem(5);
		mktItemNew = mktMd.createItem(5);
		mktItemNew.changedProperty().addListener((InvalidationListener) ob -> {
			RefItem item = mktItem.getRefItem();
			// Only a reference with an empty market (the arbitrage case set up in onSecChange)
			// takes quotes from mktItemNew; all others return here.
			if (item == null || !item.getMarket().equals("")) {
				return;
			}
			mktItem.update(mktItemNew);
		});

		// Price strategy offers "50" and "0" and starts on "50"; the listener is added after the
		// initial set so init does not reprice.
		MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE, "50");
		initPriceType(node);
		setPriceStg(node);
		priceStg.addListener((InvalidationListener) ob -> {
			onPriceStgChange();
		});

		// 价格类型受限 priceTypeLimitedStg
		node = MxNodeFactory.createNew(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
		initPriceTypeLimit(node);
		setPriceTypeLimitedStg(node);

		// 盘口 priceTypeBidAskStg
		node = MxNodeFactory.create("instr_handicap", "-1");
		initPriceTypeGear(node);
		setPriceTypeBidAskStg(node);
		// Changing the gear also reprices, so the price follows the chosen depth level.
		priceTypeBidAskStg.addListener((InvalidationListener) ob -> {
			onPriceStgChange();
		});

		// Offset choices are "70", "79" and "67", starting on "70".
		node = MxNodeFactory.createNew("position_effect", "70");
		ocFlag(node);
		setOcFlag(node);

		node = MxNodeFactory.create("futures_count_stg", "1");
		setCountStg(node);
		
		
		node = of.create(MxNode.class).load("arbitrage_price_type", "50");
		setPriceType(node);
	}

	/**
	 * Reads the whole ticket, so contract, count, price type and the contract's leg settings must
	 * already be set.
	 */
	public void submit(boolean buy) {
		if(contract == null) {
			this.alert.alert(Alert.AlertType.WARNING, "请输入合约代码");
			return;
		}
		if (getCount() <= 0) {
			this.alert.alert(Alert.AlertType.WARNING, "下达委托数量须大于0，请重新输入");
			return;
		}
		
		AlgoParams algoParams = new AlgoParams();
		algoParams.setCode(contract.getConId());
		// "01" for buy, "02" for sell.
		algoParams.setBs(buy ? "01" : "02");
		algoParams.setName(contract.getContractName());
		algoParams.setPattern(getPriceType().getRaw().equals("50") ? "1" : "2");
		algoParams.setPrice(getPrice());
		algoParams.setQuantity((int)getCount());
		algoParams.setPrice_formula(contract.getPriceFormula());
		algoParams.setMin_quotation_unit(contract.getContractTickSize());
		
		TbfContractSetting setting = contract.getTbfContractSettingObject();
		// Without a contract setting or its legs the method returns silently, with no warning and
		// no request.
		if(setting == null || setting.getLeg() == null)	return;
		algoParams.setMin_order_amount(setting.getMinOrderQty());
		algoParams.setMax_order_amount(setting.getMaxOrderQty());
		
		TradeTimeSetting timeSetting = contract.getTradeTimeSetting();
		// Contract type 1 always gets "01"; other types choose between "11" and "12" from the
		// candle-passive setting.
		if(contract.getContractType() == 1)	algoParams.setLeg_cxl_flag("01");
		else algoParams.setLeg_cxl_flag(timeSetting.isCandlePassive()?"11":"12");
		
		int tradeBeginTime = timeSetting.getTradeBeginTime();
		int tradeEndTime = timeSetting.getTradeEndTime();
		
		LocalTime time = LocalTime.now();  //获取当前时间
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
		// The current time as HHmmss digits, e.g. 14:05:30 becomes "140530" and then the integer
		// 140530.
		String nowTime = time.format(formatter).replace(":","");
		// Each segment is narrowed by the trade begin and end seconds and dropped when its
		// adjusted end has already passed. Example: segment 09:30 to 11:30 with begin 60 and end
		// 30 gives [93100, 112930]; at 11:30:00 (113000) it is skipped.
		for(Segments seg: timeSetting.getSegments()) {
			int startTime = getIntTime(seg.getStartTime(), tradeBeginTime, true);
			int endTime = getIntTime(seg.getEndTime(), tradeEndTime, false);
			if(Integer.parseInt(nowTime) > endTime) continue;
			List<Integer> list = new ArrayList<Integer>();
			list.add(startTime);
			list.add(endTime);
			algoParams.getTrade_period().add(list);
		}
		
		// A '#'-separated string whose first field is empty, the second is the post id, the third
		// is "CNY" and the remaining fields are empty.
		String gatewayData = new StringBuilder().append("#").append(baseApi.getPostId()).append("#")
				.append("CNY###")
				.append("###############").toString();
		FutureArbitrageTradeReq req = new FutureArbitrageTradeReq();
		
		
		req.getFutures().setGateway_id("0");
		req.getFutures().setGateway_data(gatewayData);
		req.getAlgo_info().setAlgo_params(algoParams);
		req.getAlgo_info().setOperator(baseApi.getUserId());
		req.getAlgo_info().setUser_id(baseApi.getUserId());
		// On an encoding failure user_data stays unset and the error is only logged; the request
		// is still sent.
		try {
			byte[] bytes = "自定义的数据".getBytes("GBK");
			JsonObject dataObject = new JsonObject();
			dataObject.addProperty("userInfo", bytes.toString());
			dataObject.addProperty("investorId", baseApi.getUserId());
			
			req.setUser_data(dataObject.toString());
		} catch (UnsupportedEncodingException e) {
			logger.error("to GBK error " ,e);
		}
		
		// Each leg becomes one positional array in the basket: market code, security id, cash
		// account, securities account, quantity, side, position effect, purpose, reserved1,
		// reserved2. Consumers read it by position, so the add order below must not change.
		for(TbfLegSetting leg :setting.getLeg()) {
			List<Object> arr = new ArrayList<>();
			String mkCode = MarketUtils.getMarketCodeById(leg.getInstrument().getMarket());
			// "a" stands in for the market code when the market id maps to nothing.
			arr.add(StringUtils.isEmpty(mkCode)?"a":mkCode);
			arr.add(leg.getInstrument().getSecurityId());
			
			if(StringUtils.isEmpty(leg.getExtSecAccntId())) {
				this.alert.alert(Alert.AlertType.WARNING, "下达委托证券账号不能为空，请重新选择");
				// Returning inside the loop abandons the whole request, because the basket is only
				// sent after the loop.
				return;
			}
			
			// Example: "A_B_CNY" becomes "A_B" and then "A_CNY". When no underscore remains,
			// cashAccntBak is used; it is set only while handling the first leg, so a leading leg
			// without one reuses the value from an earlier call, which may be null.
			String cashAccnt = leg.getExtCashAccntId() == null ? "" : leg.getExtCashAccntId().replace("_CNY", "");
			if(cashAccnt.contains("_")) {
				cashAccntSet = cashAccnt.substring(0,cashAccnt.indexOf("_"))+"_CNY";
				arr.add(cashAccntSet);
				if(setting.getLeg().get(0) == leg) cashAccntBak = cashAccntSet;
			}
			else arr.add(cashAccntBak);
			
			// Example: "A_B_C_CNY" becomes "A_B_C", then "B_C", then "B_CNY"; "A_B" yields just
			// "B". Without an underscore, secAccntBak is reused in the same way as the cash
			// account.
			String secAccnt = leg.getExtSecAccntId() == null ? "" : leg.getExtSecAccntId().replace("_CNY", "");
			if(secAccnt.contains("_")) {
				secAccntSet = secAccnt.substring(secAccnt.indexOf("_")+1);
				if(secAccntSet.contains("_"))
					secAccntSet = secAccntSet.substring(0,secAccntSet.indexOf("_"))+"_CNY";
				arr.add(secAccntSet);
				if(setting.getLeg().get(0) == leg) secAccntBak = secAccntSet;
			}
			else arr.add(secAccntBak);

			// Widened to long before multiplying, e.g. leg qty 2 with count 3 gives 6.
			arr.add((long)leg.getQty()*getCount());
			// A "+" leg follows the button direction and any other leg takes the opposite: buying
			// gives "01" for "+" and "02" for "-".
			arr.add(leg.getLegSide().equals("+")==buy?"01":"02");

			// An empty position effect defaults to "F".
			arr.add(StringUtils.isEmpty(leg.getPositionEffect()) ? "F" : leg.getPositionEffect());

			arr.add(leg.getPurpose()+"");
			// "0" marks an active leg and "1" a passive one.
			String id = String.valueOf(leg.getIndex()), active = leg.isActive()?"0":"1"; 
			// Fields that don't apply to the leg's role stay empty, so reserved1 always has nine
			// '#'-separated fields; an active leg with index 1 yields "1#0#<move>#<level>#####".
			String minPriceMove = "",priceLevel = "",acceptedExecPriceSlip="",supportMultQty="",timeoutFill="",stoplossFill="",priceLevelMove="";
			if(leg.isActive()) {
				if(leg.getActiveLeg() != null) {
					minPriceMove = String.valueOf(leg.getActiveLeg().getMinPriceMove());
					priceLevel = String.valueOf(leg.getActiveLeg().getPriceLevel());
				}
			}
			else {
				if(leg.getPassiveLeg() != null) {
					supportMultQty = String.valueOf(leg.getPassiveLeg().getSupportMultQty());
					priceLevelMove = String.valueOf(leg.getPassiveLeg().getPriceLevelMove());
					acceptedExecPriceSlip = String.valueOf(leg.getPassiveLeg().getAcceptedExecPriceSlip());
					timeoutFill = String.valueOf(leg.getPassiveLeg().getTimeoutFill());
					stoplossFill = String.valueOf(leg.getPassiveLeg().getStoplossFill());
				}
			}
			String reserved1 = new StringBuilder().append(id).append("#")
					.append(active).append("#")
					.append(minPriceMove).append("#")
					.append(priceLevel).append("#")
					.append(supportMultQty).append("#")
					.append(priceLevelMove).append("#")  
					.append(acceptedExecPriceSlip).append("#")
					.append(timeoutFill).append("#")
					.append(stoplossFill).toString();
			
			String securityType = "",appID = "010",subSecAcctID = "", extCashAccntId = leg.getExtCashAccntId() == null ? "" : leg.getExtCashAccntId();
			
			String extSecAccntId = leg.getExtSecAccntId() == null ? "" : leg.getExtSecAccntId();
			if(extSecAccntId.isEmpty()) {
				this.alert.alert(Alert.AlertType.WARNING, "下达委托证券账号不能为空，请重新选择");
				return;
			}
			if(leg.getInstrument() != null && leg.getInstrument().getSecurityType()!=null)
				securityType = leg.getInstrument().getSecurityType();
			// A leg without a security type is sent as "FUT".
			if(securityType.isEmpty())  securityType = "FUT";
			// Five fields: security type, app id "010", an empty sub-account, then the raw,
			// unstripped cash and securities account ids.
			String reserved2 = new StringBuilder().append(securityType).append("#")
					.append(appID).append("#")
					.append(subSecAcctID).append("#")
					.append(extCashAccntId).append("#")
					.append(extSecAccntId).toString();
			arr.add(reserved1);
			arr.add(reserved2);
					
			req.getFutures().getBasket().add(arr);
		}
		Gson gson = new Gson();
		
		// The finished request, basket included, is sent as one JSON string.
		String reqJson = gson.toJson(req);
		
		int reqId = 0;
		int ret = 0;
		logger.info("组合套利下单开始");
		ObteNoService instance = ObteNoService.getInstance();
		logger.info("组合套利获取instance");
		// reqId is local, so every call passes 1.
		reqId++;
		ret = instance.InsertAlgoOrder("b", "TFArbitrage", reqId, reqJson);

		// The return code is only logged; the user gets no feedback here.
		logger.info("InsertAlgoOrder. ret = " + ret + " --Json:" + reqJson);
		
	}
	/**
	 * 格式:转换成intTime格式
	 * @param time 字符串时间点
	 * @param seconds 转换为秒数
	 * @param isStart 加减标识
	 * @return HHmmss格式的整数时间
	 */
	public int getIntTime(String time, int seconds, boolean isStart) {
		// Parses HH:mm, shifts it forward for a start or backward for an end, then reads the
		// HH:mm:ss digits back as an integer. The seconds argument is a count of seconds, scaled
		// to milliseconds below. Wrapping follows the clock: 00:00 minus 60 gives 235900.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm"); 
		SimpleDateFormat sdfm = new SimpleDateFormat("HH:mm:ss"); 
		Date runTime = null;
		try {
			Date setTime = sdf.parse(time);
			seconds = seconds * 1000;
			if(isStart)
				runTime = new Date(setTime.getTime() + seconds);
			else
				runTime = new Date(setTime.getTime() - seconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Integer.parseInt(sdfm.format(runTime).replace(":", ""));
	}
	
	/**
	 * True only for an existing reference whose type is "FUT" or empty; an item retyped to
	 * "secTypeArbitrage" counts as invalid here.
	 */
	public boolean isValidRef() {
		if (mktItem.getRefItem() == null) {
			return false;
		}
		if (!mktItem.getRefItem().getType().equals("FUT")
				&& !mktItem.getRefItem().getType().equals("")) {
			return false;
		}
		return true;
	}
	
	
	// 获取预埋单
	public List<FutureSingleEntrust> getMarketPreOrderList(boolean buy, String type, String investorId)
			throws Exception, MException {

		// Replaces orderList, so a later submit() sends exactly this list.
		List<FutureSingleEntrust> enList = new LinkedList<>();
		orderList = enList;

		long count = getCount();

		// The do-while always yields at least one order, even one with quantity 0 when the count
		// is 0. Example: count 100 with split 39 gives 39, 39 and 22.
		do {
			long quantity = 0L;

			// 如果开启拆单，那quantity就是拆单后的每张单的张数,加入enList 作为预委托
			// 如果不开启拆单，那就直接由该委担
			if (isEnableSplit() && count > splitCount) {
				quantity = splitCount;
				count -= splitCount;
			} else {
				quantity = count;
				count = 0;
			}

			CtpFundAccount fund = accMng.getFundAcc(getFundAcct());

			// Throws when no secondary account matches the fund account, hedge type and the
			// quote's market.
			CtpSecAccount secAcct = (CtpSecAccount) getExtSecAcc(getFundAcct(), getHedgeType(), getMI().getRefItem().getMarket());

			FutureSingleEntrust en = ef.createSingle(fund.getExtAccntId(), secAcct.getExtSecAccntId());
			en.setQuantity(quantity);

			en.setMarket(mktItem.getRefItem().getMarket());
			en.setMarketGrp(MarketUtils.getMarketGroup(en.getMarket()));
			en.setSecType("FUT");
			// Any strategy other than "50" or "0" leaves the entrust's default order type.
			if ("50".equals(getPriceStg().getRaw())) {
				en.setOrderType(50);
			} else if ("0".equals(getPriceStg().getRaw())) {
				en.setOrderType(0);
			}

			en.setPrice(getPrice());
			en.setSec(mktItem.getRefItem().getCode());
			en.setSecName(mktItem.getRefItem().getName());

			en.setHedgeFlag(Integer.parseInt(getHedgeType()));
			en.setBrokerId(fund.getBrokerId());
			en.setInvestorId(fund.getInvestId());
			en.setInvestorSecId(secAcct.getInverstorSecId());

			en.setSecAccount(secAcct);
			en.setFundAccount(fund);

			// 49 for buy and 50 for sell.
			en.setSide(buy ? 49 : 50);
			en.setOffsetFlag(getOcFlag());
			// Sets the shared con field, which getAmt reads on the next line, so this lookup must
			// come first.
			con = contractService.getContract("FUTURES", en.getMarket(), en.getSec(), en.getBrokerId(),
					en.getInvestorId());
			
			
			en.setAmt(getAmt(getOcFlag(), getPrice(), quantity, buy));
			en.setShowCloseTip(false);

			enList.add(en);

		} while (count > 0);

		return enList;
	}

	private CtpContract con;

	/**
	 * Margin = price × quantity × underlying multiple × margin ratio × volume multiple, rounded
	 * half-up to the reference scale. Offset flag "79" uses the long ratio for a buy and the short
	 * ratio for a sell, "67" and "84" use the short ratio, and every other flag returns 0. It also
	 * returns 0 when there is no contract.
	 */
	private double getAmt(MxNode ocFlag, double price, long quantity, boolean buy) {
		if (con == null) {
			return 0;
		}
		String offsetFlag = ocFlag.getRaw();
		/**
		 * 所需保证金及冻结保证金 价格*数量*合约乘数*保证金比例
		 */
		if ("79".equals(offsetFlag)) {
			
			// Example: price 100, quantity 2, underlying multiple 1, ratio 0.1 and volume multiple
			// 10 give 200, at the reference scale.
			BigDecimal	amt = new BigDecimal(price)
					.multiply(new BigDecimal(quantity))
					.multiply(new BigDecimal(con.getUnderlyingMultiple().doubleValue()))
					.multiply(new BigDecimal(buy ? con.getLongMarginRatio() : con.getShortMarginRatio()))
					.multiply(new BigDecimal(con.getVolumeMultiple().doubleValue()))
					.setScale(getValidRef().getScale(), RoundingMode.HALF_UP);
			
			return amt.doubleValue()  ;
		}
		else if("67".equals(offsetFlag) || "84".equals(offsetFlag)) {
			
	        BigDecimal amt = new BigDecimal(price)
	                .multiply(new BigDecimal(quantity))
	                .multiply(new BigDecimal(con.getUnderlyingMultiple().doubleValue()))
	                .multiply(new BigDecimal(con.getShortMarginRatio()))
	                .multiply(new BigDecimal(con.getVolumeMultiple().doubleValue()))
	                .setScale(getValidRef().getScale(), RoundingMode.HALF_UP);
			
			return amt.doubleValue() ;
		}
		
		/**
		 *  其他
		 */
		else {
			return 0 ;
		}
	}
	

	private List<FutureSingleEntrust> orderList;

	// 最后统一下单
	public synchronized ObservableList<Boolean> submit() throws Exception {
		
		// The orders are sent in parallel, so each adds its result under the list's lock.
		ObservableList<Boolean> returnList = FXCollections.synchronizedObservableList(FxUtils.newList());
		// One count per pending order; waiting on it makes the returned list complete.
		CountDownLatch latch = new CountDownLatch(orderList.size());
		for (FutureSingleEntrust en : orderList) {
			exe.execute(() -> {
				try {
					// An unchecked exception adds nothing to the list, though finally still counts
					// down, so the list can be shorter than orderList.
					en.submit();
					
					
					
					returnList.add(true);
				} catch (MException e) {
					returnList.add(false);
				} finally {
					latch.countDown();
				}

			});
		}
		// The list then holds one entry per order that returned or threw MException, in completion
		// order rather than in orderList order.
		latch.await();
		return returnList;
	}

	@Inject
	private ExecutorService exe;

	private String rspInfo;

	/**
	 * Returns the first secondary account of the fund account whose hedge flag text and exchange
	 * raw both match, and throws a checked Exception when none does.
	 */
	public SecAccount getExtSecAcc(String fundAcct, String hedgeFlag, String market) throws Exception, MException {
		SecAccount secAcct = null;

		CtpFundAccount fund = accMng.getFundAcc(fundAcct);
		List<SecAccount> listSec = accMng.getAccountMap().get(fund);
		for (SecAccount sec : listSec) {
			CtpSecAccount acc = (CtpSecAccount) sec;
			if (hedgeFlag.equals(String.valueOf(acc.getHedgeFlag()))
					&& acc.getExchange().getRaw().equals(market)) {
				secAcct = acc;
				break;
			}
		}
		if (secAcct == null) {
			throw new Exception("根据资金账号和投保标识未能找到证券账号");
		}
		return secAcct;
	}

	// -------------------------------------------------
	/**
	 * 盘口系列业务
	 */
	@Inject
	private IContractService contractService;

	private void onPriceStgChange() {
		// Outside bid/ask mode getHandicapPrice returns 0, so switching to a limit strategy resets
		// the price to 0.
		setPrice(getHandicapPrice());
	}

	/**
	 * 按所选盘口档位取价，无有效档位价格时取最新价或收盘价
	 */
	public double getHandicapPrice() {

		// Only the bid/ask strategy ("0") prices from the book.
		if (!isBidAskPrice()) {
			return 0;
		}

		// Positive gears read buy levels and negative gears read sell levels; 0 or a gear beyond
		// five falls straight through to the last price.
		int raw = Integer.parseInt(getPriceTypeBidAskStg().getRaw());
		double price = 0;

		if (raw > 0) {
			// Walks from the chosen level toward level 1 until a positive price appears; gear 3
			// tries buy index 2, then 1, then 0.
			while (price <= 0 && raw > 0 && raw <= 5) {
				price = mktItem.getBuyPrice(raw - 1);
				raw--;
			}
		}

		// The buy loop leaves raw at zero or above, so this branch only runs for a negative gear.
		if (raw < 0) {
			raw = Math.abs(raw);
			while (price <= 0 && raw > 0 && raw <= 5) {
				price = mktItem.getSellPrice(raw - 1);
				raw--;
			}
		}

		if (price <= 0) {
			// With no depth price, the last price is used, or the close price when the last price
			// is 0.
			price = mktItem.getNowPrice() == 0 ? mktItem.getClosePrice() : mktItem.getNowPrice();
		}

		// Rounded to three decimals by formatting and re-parsing.
		return new BigDecimal(StringUtils.toPriceStr(price, 3)).doubleValue();
	}

	public boolean isLimitPrice() {
		return getPriceStg().is(Integer.toString(50));
	}

	/**
	 * Keeps "70" and adds "79" and "67"; getAmt charges margin for "79" and "67" and returns 0 for
	 * "70".
	 */
	private void ocFlag(MxNode node) {
		node.removeOthersAndAddThis("70");
		node.addNode("79");
		node.addNode("67");
	}

	public boolean isBidAskPrice() {
		return getPriceStg().is("0");
	}

	/**
	 * Leaves the limit ("50") and bid/ask ("0") choices that isLimitPrice and isBidAskPrice test.
	 */
	private void initPriceType(MxNode node) {
		removeOthers(node, "50");
		node.addNode("0");
	}

	private void initPriceTypeLimit(MxNode node) {
		removeOthers(node, "2");
		node.addNode("3");
		node.addNode("5");
	}

	/**
	 * Offers gears -5 to 5, the range getHandicapPrice reads.
	 */
	private void initPriceTypeGear(MxNode node) {
		node.removeOthers("-5");
		node.addNode("-4");
		node.addNode("-3");
		node.addNode("-2");
		node.addNode("-1");
		node.addNode("0");
		node.addNode("1");
		node.addNode("2");
		node.addNode("3");
		node.addNode("4");
		node.addNode("5");
	}

	public void removeOthers(MxNode rowNode, String raw) {
		// Removes through the iterator so the child list can be changed during the walk.
		Iterator<MxNode> it = rowNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw)) {
				it.remove();
			}
		}
	}

	/**
	 * Gives a CTP reference of type "FUT" or any reference typed "secTypeArbitrage"; otherwise
	 * null, which getAmt's scale lookup depends on.
	 */
	public RefItem getValidRef() {
		RefItem item = mktItem.getRefItem();
		if (item != null && item instanceof CtpRefItem && item.getType().equals("FUT")) {
			return (CtpRefItem) item;
		} else if (item != null && item.getType().equals("secTypeArbitrage")) {
			return item;
		}
		return null;
	}

	public void onSecChange() {
		RefItem item = mktItem.getRefItem();
		// A reference with an empty market is treated as arbitrage: it is retyped with scale 3 and
		// subscribed through mktMd, so the init listener copies its quotes into mktItem.
		if (item != null && item.getMarket().equals("")) {
			item.setType("secTypeArbitrage");
			item.setScale(3);
			mktItemNew.setRefItem(getValidRef());
			mktMd.dye(mktItemNew);
			setName(item.getName());
		} else {
			// Other references subscribe mktItem directly, and the name stays empty unless
			// isValidRef accepts the item.
			mktItemNew.setRefItem(getValidRef());
			mktMng.dye(mktItem);
			setName(isValidRef() ? getValidRef().getName() : "");
		}
	}

	public final MarketItem getMI() {
		return mktItem;
	}

	public final ObjectProperty<MxNode> ocFlagProperty() {
		return this.ocFlag;
	}

	public final MxNode getOcFlag() {
		return this.ocFlagProperty().get();
	}

	public final void setOcFlag(final MxNode ocFlag) {
		this.ocFlagProperty().set(ocFlag);
	}

	public final StringProperty fundAcctProperty() {
		return this.fundAcct;
	}

	public final java.lang.String getFundAcct() {
		return this.fundAcctProperty().get();
	}

	public final void setFundAcct(final java.lang.String fundAcct) {
		this.fundAcctProperty().set(fundAcct);
	}

	public ObjectProperty<MxNode> countStgProperty() {
		return this.countStg;
	}

	public MxNode getCountStg() {
		return this.countStgProperty().get();
	}

	public void setCountStg(final MxNode countStg) {
		this.countStgProperty().set(countStg);
	}

	public StringProperty securityProperty() {
		return this.security;
	}

	public java.lang.String getSecurity() {
		return this.securityProperty().get();
	}

	public void setSecurity(final java.lang.String security) {
		this.securityProperty().set(security);
	}

	public StringProperty nameProperty() {
		return this.name;
	}

	public java.lang.String getName() {
		return this.nameProperty().get();
	}

	public void setName(final java.lang.String name) {
		this.nameProperty().set(name);
	}

	public final ObjectProperty<MxNode> priceTypeLimitedStgProperty() {
		return this.priceTypeLimitedStg;
	}

	public final MxNode getPriceTypeLimitedStg() {
		return this.priceTypeLimitedStgProperty().get();
	}

	public final void setPriceTypeLimitedStg(final MxNode priceTypeLimitedStg) {
		this.priceTypeLimitedStgProperty().set(priceTypeLimitedStg);
	}

	public final ObjectProperty<MxNode> priceTypeBidAskStgProperty() {
		return this.priceTypeBidAskStg;
	}

	public final MxNode getPriceTypeBidAskStg() {
		return this.priceTypeBidAskStgProperty().get();
	}

	public final void setPriceTypeBidAskStg(final MxNode priceTypeBidAskStg) {
		this.priceTypeBidAskStgProperty().set(priceTypeBidAskStg);
	}

	public ObjectProperty<MxNode> priceStgProperty() {
		return this.priceStg;
	}

	public MxNode getPriceStg() {
		return this.priceStgProperty().get();
	}

	public void setPriceStg(final MxNode priceStg) {
		this.priceStgProperty().set(priceStg);
	}

	public java.lang.String getHedgeType() {
		return hedgeType;
	}

	public void setHedgeType(java.lang.String hedgeType) {
		this.hedgeType = hedgeType;
	}

	public int getSplitCount() {
		return splitCount;
	}

	public void setSplitCount(int splitCount) {
		this.splitCount = splitCount;
	}

	public boolean isEnableSplit() {
		return enableSplit;
	}

	public void setEnableSplit(boolean enableSplit) {
		this.enableSplit = enableSplit;
	}

	public String getRspInfo() {
		return rspInfo;
	}

	public void setRspInfo(String rspInfo) {
		this.rspInfo = rspInfo;
	}

	public final DoubleProperty priceProperty() {
		return this.price;
	}

	public final double getPrice() {
		return this.priceProperty().get();
	}

	public final void setPrice(final double price) {
		this.priceProperty().set(price);
	}

	public final LongProperty countProperty() {
		return this.count;
	}

	public final long getCount() {
		return this.countProperty().get();
	}

	public final void setCount(final long count) {
		this.countProperty().set(count);
	}

	public final ObjectProperty<MxNode> priceTypeProperty() {
		return this.priceType;
	}

	public final MxNode getPriceType() {
		return this.priceTypeProperty().get();
	}

	public final void setPriceType(final MxNode priceType) {
		this.priceTypeProperty().set(priceType);
	}

	public ArbitrageContract getContract() {
		return contract;
	}

	public void setContract(ArbitrageContract contract) {
		this.contract = contract;
	}

	public boolean isCloseToday() {
		return closeToday;
	}

	public void setCloseToday(boolean closeToday) {
		this.closeToday = closeToday;
	}

	/**
	 * Working and carried-over account strings for submit(boolean); the carried-over pair keeps
	 * the first leg's values between legs and across calls.
	 */
	private String cashAccntBak,secAccntBak, cashAccntSet, secAccntSet;
	
}
