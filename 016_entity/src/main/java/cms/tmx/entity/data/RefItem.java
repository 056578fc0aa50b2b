/*
 * Holds the reference data for one instrument: identity, price and quantity units, limits, listing
 * flags and futures parameters. The public update(Object) picks a private overload by the runtime
 * type of its argument. Composite sources (StockInfo, FundInfo, BondInfo, RepoInfo, FutureInfo)
 * first apply the Security and SecStatus overloads and then add their own fields, so later steps
 * overwrite earlier ones. The SecStatus, IssueInfo and protobuf paths finish by recomputing scale
 * from priceUnit and calling checkUnit. Equality uses market plus code, and reference exchange
 * rates are static, shared by every instance and set through updateRate.
 */
package cms.tmx.entity.data;

import cms.tmx.api.data.IRefItem;
import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.datatype.message.PCtpRefdata;
import cms.tmx.datatype.message.PMarketData;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.define.BsDict;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.MatchType;
import cms.tmx.http.data.FundInfo;
import cms.tmx.http.data.IssueInfo;
import cms.tmx.http.data.SecItem;
import cms.tmx.http.security.dto.BondInfo;
import cms.tmx.http.security.dto.ForwardInfo;
import cms.tmx.http.security.dto.FutureInfo;
import cms.tmx.http.security.dto.FutureParams;
import cms.tmx.http.security.dto.RepoInfo;
import cms.tmx.http.security.dto.SecStatus;
import cms.tmx.http.security.dto.Security;
import cms.tmx.http.security.dto.StockInfo;
import cms.tmx.http.security.dto.XBondInfo;
import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.utils.DecimalUtils;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import java.math.BigDecimal;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RefItem extends MxChgObj implements IRefItem {

	/**
	 * Only used to log a protobuf unpack failure caught in update(Object).
	 */
	protected static final Logger logger = LogManager.getLogger(RefItem.class);

	/**
	 * code, name, priceUnit and scale are JavaFX properties, so listeners or bindings see each
	 * change; their getters and setters go through the property, while the other fields are plain.
	 */
	private StringProperty code;
	private StringProperty name;
	/**
	 * Together with code this forms the identity used by equals and hashCode; isHkWolun, isGem and
	 * update(Security) compare it against literal market strings.
	 */
	private String market;
	private String type;
	private String subSecurityType;
	private String spellCode;
	private double issPrice;
	private String transferMethod;
	private String transferMethodCode;
	private String levelInfo;
	private String listSector; // 上市板块
	/**
	 * Set from pxDefs unit, a futures priceTick or a fixed 0.01 depending on the source; scale is
	 * recomputed from it with DecimalUtils.getScale on most paths.
	 */
	private DoubleProperty priceUnit;
	private IntegerProperty scale;
	/**
	 * Both start at 1; checkUnit raises any value of 0 or below back to 1, but only on the paths
	 * that call it.
	 */
	private int buyUnit;
	private int sellUnit;
	private long totalCapitalStock;
	private double limitUpPrice;
	private double limitDownPrice;
	private int marketMakerCount; //做市商数量
	private String otherBusiness;
	/**
	 * These four ints act as 0/1 flags: the DTO paths map booleans to 1 or 0, while the protobuf
	 * path copies the int unchanged.
	 */
	private int noProfit;
	private int weightedVotingRights;
	private int isRegistration;
	private int isVIE;
	private String status;
	private String listFlag; //上市标记
	private String investedTarget; //投资目标


	// 上市初期状态
	public static final String START_STATUS = "上市初期";
	public static final String START_STATUS_TWO = "上市首日";

	// 新三板股票未上市
	public static final String UN_LISTED = "unlisted";

	/**
	 * These initial values remain until a SecStatus or a fund or stock extra message overwrites
	 * them.
	 */
	private double limitUpRate = 47;
	private double limitDownRate = 48;
	/**
	 * Set only by update(RefItem), which copies the other item's code into it.
	 */
	private String conId = "";

	// 参考汇率
	private static String bidRate = "";	// 买入参考汇率
	/**
	 * Static, so every RefItem reports the same rates; they stay empty or zero until the first
	 * updateRate call.
	 */
	private static String askRate = "";	// 卖出参考汇率
	private static double mediumRate = 0d;	// 中间价格

	private boolean stopFlag = false;
	/**
	 * Defaults to true and changes only through setNeeqQuery; stopFlag is set only from a
	 * StockInfo stock stat.
	 */
	private boolean neeqQuery = true;

	//是否递延交割
	private boolean isDelayedDelivery;
	//计价货币单位
	private String currency;
	//交割方式
	private String deliveryMethod;
	//交割品种
	private String deliveryVarity;
	//报价单位
	private String quoteUnit;
	//交易单位
	private double tradeUnit;
	//最大下单量
	private double maxOrderAmt;
	//最小下单量
	private double minOrderAmt;
	//交易变动价位
	private double priceTick;

	/**
	 * Gives code, name and market non-null starting values, which equals and hashCode depend on;
	 * status, otherBusiness, currency and the other futures strings start as null.
	 */
	public RefItem() {
		this.code = new SimpleStringProperty("");
		this.name = new SimpleStringProperty("");
		this.market = "";
		this.type = "";
		this.subSecurityType ="";
		this.spellCode ="";
		this.transferMethod = "";
		this.transferMethodCode = "";
		this.levelInfo = "";
		this.listSector = "";
		this.priceUnit = new SimpleDoubleProperty();
		this.scale = new SimpleIntegerProperty();
		this.buyUnit = 1;
		this.sellUnit = 1;
		this.totalCapitalStock =0;
		this.listFlag ="";
		this.investedTarget = "";
	}

	@Override
	public void update(Object obj) {
		if(obj instanceof PRefData.SecListItem){
			try {
				update(PRefData.SecListItem.class.cast(obj));
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}else if(obj instanceof RefItem){
			update(RefItem.class.cast(obj));
		}else if(obj instanceof StoreRefItem){
			update(StoreRefItem.class.cast(obj));
		}else if(obj instanceof FundInfo){
			update(FundInfo.class.cast(obj));
		}else if(obj instanceof StockInfo){
			update(StockInfo.class.cast(obj));
		}else if(obj instanceof SecItem){
			update(SecItem.class.cast(obj));
		}else if(obj instanceof Security){
			update(Security.class.cast(obj));
		}else if(obj instanceof Instrument){
			update(Instrument.class.cast(obj));
		}else if(obj instanceof BondInfo){
			update(BondInfo.class.cast(obj));
		}else if(obj instanceof IssueInfo){
			update(IssueInfo.class.cast(obj));
		}else if(obj instanceof RepoInfo){
			update(RepoInfo.class.cast(obj));
		}else if(obj instanceof FutureInfo){
			update(FutureInfo.class.cast(obj));
		}else if(obj instanceof XBondInfo){
			update(XBondInfo.class.cast(obj));
		}else if(obj instanceof ForwardInfo){
			update(ForwardInfo.class.cast(obj));
		}
	}
	/**
	 * Copies identity fields only; units, limits and scale keep their previous values. The
	 * XBondInfo and ForwardInfo overloads rely on it.
	 */
	private void update(Instrument inst) {
		this.setType(inst.getSecurityType());
		this.setSubSecurityType(inst.getSecuritySubType());
		this.setMarket(inst.getMarket());
		this.setCode(inst.getSecurityId());
		this.setName(inst.getSymbol());
	}
	private void update(Security security) {
		// A null Security is ignored. The name falls back to the instrument symbol when the short
		// name is empty, and spellCode is overwritten only when the source value is non-null.
		if(security!=null){
			this.setMarket(security.getInstrument().getMarket());
			this.setCode(security.getInstrument().getSecurityId());
			this.setName(StringUtils.isEmpty(security.getShortName())?security.getInstrument().getSymbol():security.getShortName());
			this.setType(security.getInstrument().getSecurityType());
			// 新三板股票的子类型按映射表转换
			if("NEEQ".equals(security.getInstrument().getMarket())&&SecItem.STOCK_SEC_SUB_TYPE_MAP.containsKey(security.getInstrument().getSecuritySubType())){
				this.setSubSecurityType(SecItem.STOCK_SEC_SUB_TYPE_MAP.get(security.getInstrument().getSecuritySubType()));
			}else{
				this.setSubSecurityType(security.getInstrument().getSecuritySubType());
			}
			this.setListSector(security.getListingSector());
			if(security.getSpellShortName()!=null){
				this.setSpellCode(security.getSpellShortName());
			}
		}
	}
	private void update(FutureParams para) {
		// isDeferred becomes true only when it equals 1.
		if(para != null){
			this.setDelayedDelivery(para.getIsDeferred() == 1);
			this.setDeliveryMethod(para.getDeliveryMonth());
			this.setDeliveryVarity(para.getDeliveryVarity());
			this.setCurrency(para.getCurrency());
			this.setMaxOrderAmt(para.getMaxOrderAmt());
			this.setMinOrderAmt(para.getMinOrderAmt());
			this.setPriceTick(para.getPriceTick());
			this.setQuoteUnit(para.getQuoteUnit());
			// A null or empty trade unit parses as 0, and "2.5" becomes 2.5. A non-numeric string
			// makes Double.valueOf throw NumberFormatException, which nothing here catches.
			this.setTradeUnit(Double.valueOf(!"".equals(para.getTradeUnit()) && para.getTradeUnit() != null ? para.getTradeUnit() : "0"));
		}
	}
	private void update(SecStatus secStatus) {
		// A null secStatus skips the copying, but scale and checkUnit below still run on the
		// current values.
		if(secStatus!=null){
			this.setLimitUpRate(secStatus.getIncreaseRate());
			this.setLimitDownRate(secStatus.getDecreaseRate());
			if(secStatus.getPxDefs()!=null){
				this.setPriceUnit(secStatus.getPxDefs().getUnit());
			}
			if(secStatus.getQtyDefs()!=null){
				// The quantity unit is truncated toward zero, so 100.0 gives 100 and 0.5 gives 0,
				// which checkUnit then raises to 1.
				this.setBuyUnit(Double.valueOf(secStatus.getQtyDefs().getUnit()).intValue()); 
			}
			// The sell unit is always reset to 1 here. update(RepoInfo) replaces it afterwards
			// from the same quantity definitions.
			this.setSellUnit(1);
			if(secStatus.getPxLimits()!=null){
				this.setLimitUpPrice(secStatus.getPxLimits().getHighLimitPx());
				this.setLimitDownPrice(secStatus.getPxLimits().getLowLimitPx());
			}
		}
		this.setScale(DecimalUtils.getScale(this.getPriceUnit()));
		checkUnit();
	}
	private void update(StockInfo info) {
		// Security and SecStatus run first, so the params and stock stat below override any field
		// they share.
		update(info.getSecurity());
		update(info.getSecStat());
		if(info.getParams()!=null){
			this.setMarketMakerCount(info.getParams().getMarketMakerCount());
			String otherBusiness = info.getParams().getOtherBusiness();
			// Sets "W" only when the text after the first character starts with "T", so "XT1"
			// gives "W". A one-character value yields an empty substring and no match, and in any
			// non-matching case the previous value is kept, not cleared.
			if(!StringUtils.isEmpty(otherBusiness)&&otherBusiness.substring(1).startsWith("T"))this.setOtherBusiness("W");
			this.setIssPrice(info.getParams().getIssuePrice());
			this.setListFlag(info.getParams().getListFlag());
			this.setNoProfit(info.getParams().isNoProfit()?1:0);
			this.setIsRegistration(info.getParams().isRegistration()?1:0);
			this.setIsVIE(info.getParams().isVie()?1:0);
			this.setWeightedVotingRights(info.getParams().isWeightedVotingRights()?1:0);
		}
		if(info.getStockStat()!=null){
			// The total share count is truncated to a long.
			this.setTotalCapitalStock((long)info.getStockStat().getTotalStock());
			this.setStatus(info.getStockStat().getTradeStatus());
			this.setTransferMethodCode(info.getStockStat().getTransferMethod());
			// The raw code and its description from MatchType.getDes are kept side by side.
			this.setTransferMethod(MatchType.getDes(info.getStockStat().getTransferMethod()));
			String li = info.getStockStat().getLevelInfo();
			// A level code found in NEEQ_LEVEL_INFO is replaced by its mapped text; otherwise the
			// raw code is stored.
			this.setLevelInfo(BsDict.NEEQ_LEVEL_INFO.containsKey(li)?BsDict.NEEQ_LEVEL_INFO.get(li):li);
			this.setStopFlag(info.getStockStat().getStopFlag());
		}
	}
	private void update(FundInfo info) {
		// Funds and bonds (next overload) take only the Security and SecStatus steps.
		update(info.getSecurity());
		update(info.getSecStat());
	}
	private void update(BondInfo bondInfo) {
		update(bondInfo.getSecurity());
		update(bondInfo.getSecStat());
	}
	private void update(XBondInfo bondInfo) {
		// XBondInfo and ForwardInfo carry only an Instrument, so units, limits and scale are not
		// touched.
		update(bondInfo.getInstrument());
	}
	private void update(ForwardInfo info) {
		update(info.getInstrument());
	}
	private void update(IssueInfo info) {
		// There is no SecStatus step here. The price unit is forced to 0.01 whatever the source
		// says, and one trade unit, truncated to int, is used for both buying and selling.
		update(info.getSecurity());
		if(info.getParams()!=null){
			this.setNoProfit(info.getParams().isNoProfit()?1:0);
			this.setIsRegistration(info.getParams().isRegistration()?1:0);
			this.setIsVIE(info.getParams().isVie()?1:0);
			this.setWeightedVotingRights(info.getParams().isWeightedVotingRights()?1:0);
			this.setBuyUnit(new Double(info.getParams().getTradeUnit()).intValue());
			this.setSellUnit(new Double(info.getParams().getTradeUnit()).intValue());
		}
		//默认价格单位0.01
		this.setPriceUnit(0.01);
		this.setScale(DecimalUtils.getScale(this.getPriceUnit()));
		checkUnit();
	}
	private void update(RepoInfo info) {
		update(info.getSecurity());

		update(info.getSecStat());

		// This override comes after checkUnit has already run inside update(SecStatus).
		if(info.getSecStat() != null && info.getSecStat().getQtyDefs() != null){
			this.setSellUnit( Double.valueOf(info.getSecStat().getQtyDefs().getUnit()).intValue());
		}
	}
	private void update(FutureInfo info) {
		// The price tick is written before SecStatus runs, so a SecStatus carrying pxDefs replaces
		// it, and scale is computed from whichever value is in place at that point.
		this.setPriceUnit(info.getParams().getPriceTick());
		update(info.getSecurity());
		update(info.getSecStat());
		// FutureParams is reached only through this call; it is not a branch of update(Object).
		update(info.getParams());
		// 拼音代码使用合约代码
		setSpellCode(getCode());
	}
	/**
	 * 处理SecItem
	 */
	private void update(SecItem info) {
		// Numeric mic, type and sub type codes are looked up as strings in the SecItem maps, so a
		// missing key stores null. Scale is recomputed only when pxDefs is present, and checkUnit
		// is never called on this path.
		this.setCode(info.getSecurityId());
		this.setName(info.getSecurityName());
		this.setMarket(SecItem.MARKET_MAP.get(String.valueOf(info.getMic())));
		this.setType(SecItem.SEC_TYPE_MAP.get(String.valueOf(info.getSecType())));
		this.setSubSecurityType(SecItem.SEC_SUB_TYPE_MAP.get(String.valueOf(info.getSecSubType())));

		if(info.getPxDefs() != null){
			this.setPriceUnit(info.getPxDefs().getUnit());
			this.setScale(DecimalUtils.getScale(this.getPriceUnit()));
		}
		if(info.getQtyDefs() != null){
			// The cast truncates, so a unit of 0.5 stores 0 on both sides.
			this.setBuyUnit((int) info.getQtyDefs().getUnit());
			this.setSellUnit((int) info.getQtyDefs().getUnit());
		}
		// A flags value of 0 or below leaves the level and transfer-method fields unchanged.
		if(info.getFlags() > 0) {
			// The long packs two ints. For example, (2L<<32)|5 gives transferMethod 5 and level 2;
			// because flags is positive here, the shift never carries a sign bit into level.
			int transferMethod = (int)info.getFlags(); // 取低32位值
			int level = (int)(info.getFlags()>>32); // 取高32位值
			// An unmapped level stores an empty string instead of null.
			this.setLevelInfo(SecItem.LEVEL_INFO_MAP.get(String.valueOf(level))==null?"":SecItem.LEVEL_INFO_MAP.get(String.valueOf(level)));
			this.setTransferMethodCode(SecItem.TRANSFER_METHOD_MAP.get(String.valueOf(transferMethod)));
			this.setTransferMethod( MatchType.getDes(getTransferMethodCode()));
		}
		if(info.getPxLimits() != null){
			this.setLimitUpPrice(info.getPxLimits().getHighLimitPx());
			this.setLimitDownPrice(info.getPxLimits().getLowLimitPx());
		}
	}
	private void update(StoreRefItem storeItem) {
		// Only code, market and type are copied; every other field keeps its previous value.
		this.setCode(storeItem.getCode());
		this.setMarket(storeItem.getMarket());
		this.setType(storeItem.getSecType());
	}
	private void update(PRefData.SecListItem item) throws InvalidProtocolBufferException {
		// The instrument fields are written before the payload is unpacked, so they stay set even
		// if unpack throws. In that case scale and checkUnit at the end are skipped, and the
		// exception propagates to update(Object).
		this.setMarket(item.getInstrument().getMarket());
		this.setCode(item.getInstrument().getSecurityId());
		this.setName(item.getInstrument().getSymbol());
		this.setType(item.getInstrument().getSecurityType());
		this.setSubSecurityType(item.getInstrument().getSecuritySubType());
		Any any = item.getObject();
		// Payload types are tested in order and only the first match is unpacked. An unrecognised
		// payload leaves units unchanged but still reaches the scale and checkUnit steps.
		if (any.is(PCcsRefdata.RefDataExtraBond.class)) {
			PCcsRefdata.RefDataExtraBond sec = any.unpack(PCcsRefdata.RefDataExtraBond.class);
			this.setPriceUnit(sec.getPriceUnit());
			this.setBuyUnit(new Double(sec.getBuyUnit()).intValue());
			this.setSellUnit(new Double(sec.getSellUnit()).intValue());
			this.setSpellCode(sec.getSpellCode());
		}else if(any.is(PCcsRefdata.RefDataExtraFund.class)){
			PCcsRefdata.RefDataExtraFund sec = any.unpack(PCcsRefdata.RefDataExtraFund.class);
			this.setPriceUnit(sec.getPriceUnit());
			this.setBuyUnit(new Double(sec.getBuyUnit()).intValue());
			this.setSellUnit(new Double(sec.getSellUnit()).intValue());
			this.setSpellCode(sec.getSpellCode());
			this.setLimitUpRate(sec.getLimitUpRate());
			this.setLimitDownRate(sec.getLimitDownRate());
			this.setInvestedTarget(sec.getInvestedTarget());

		}else if(any.is(PCcsRefdata.RefDataExtraStock.class)){
			PCcsRefdata.RefDataExtraStock sec = any.unpack(PCcsRefdata.RefDataExtraStock.class);
			this.setPriceUnit(sec.getPriceUnit());
			this.setBuyUnit(new Double(sec.getBuyUnit()).intValue());
			this.setSellUnit(new Double(sec.getSellUnit()).intValue());
			this.setSpellCode(sec.getSpellCode());
			this.setIssPrice(sec.getIssPrc());
			// Truncated to a long, as on the StockInfo path.
			this.setTotalCapitalStock((long)sec.getTotalCapitalStock());
			this.setListSector(sec.getListSector());
			this.setNoProfit(sec.getNoProfit());
			this.setWeightedVotingRights(sec.getWeightedVotingRights());
			this.setIsVIE(sec.getIsVIE());
			this.setIsRegistration(sec.getIsRegistration());
			this.setStatus(sec.getStatus());
			this.setLimitUpRate(sec.getLimitUpRate());
			this.setLimitDownRate(sec.getLimitDownRate());
			this.setListFlag(sec.getListFlag());
		}else if(any.is(PCtpRefdata.RefDataExtraCTP.class)){
			PCtpRefdata.RefDataExtraCTP ctp = any.unpack(PCtpRefdata.RefDataExtraCTP.class);
			// Only the price tick is applied; buy and sell units keep their earlier values.
			this.setPriceUnit(ctp.getPriceTick());
			// 拼音代码使用合约代码
			setSpellCode(getCode());
		}else if(any.is(PCcsRefdata.IssueInfo.class)){
			// Mirrors update(IssueInfo): a fixed 0.01 price unit and one trade unit for both
			// sides.
			PCcsRefdata.IssueInfo sec = any.unpack(PCcsRefdata.IssueInfo.class);
			//默认价格单位0.01
			this.setPriceUnit(0.01);
			this.setBuyUnit(new Double(sec.getTradeUnit()).intValue());
			this.setSellUnit(new Double(sec.getTradeUnit()).intValue());
			this.setNoProfit(sec.getNoProfit());
			this.setWeightedVotingRights(sec.getWeightedVotingRights());
			this.setIsVIE(sec.getIsVIE());
			this.setIsRegistration(sec.getIsRegistration());
		}else if(any.is(PCcsRefdata.RefDataExtraRepo.class)){
			PCcsRefdata.RefDataExtraRepo sec = any.unpack(PCcsRefdata.RefDataExtraRepo.class);
			this.setPriceUnit(sec.getPriceUnit());
			this.setBuyUnit(new Double(sec.getBuyUnit()).intValue());
			this.setSellUnit(new Double(sec.getSellUnit()).intValue());
		}
		// Scale is derived from the final price unit, whichever branch set it.
		this.setScale(DecimalUtils.getScale(this.getPriceUnit()));
		checkUnit();
	}

	// 处理参考汇率
	public static void updateRate(PRefData.SecurityList list) throws InvalidProtocolBufferException {
		// Only an HKStockRefRate payload updates the static rates; any other payload leaves them
		// as they are, and unpack errors propagate to the caller.
		Any any = list.getObject();
		if (any.is(PCcsRefdata.HKStockRefRate.class)) {
			PCcsRefdata.HKStockRefRate rate = any.unpack(PCcsRefdata.HKStockRefRate.class);
			updateRate(rate);
		}
	}
	// 处理参考汇率
	public static void updateRate(PCcsRefdata.HKStockRefRate rate) {
		// 买入参考汇率
		setBidRate(StringUtils.toThousands(String.valueOf(rate.getBidRefRate()), 4));
		// 卖出参考汇率
		setAskRate(StringUtils.toThousands(String.valueOf(rate.getAskRefRate()), 4));
		// 中间价
		setMediumRate(formatScale((rate.getBidRefRate() + rate.getAskRefRate()) / 2d, 4));
	}

	// 读取额度
	public static void updateQuota(PMarketData.MarketDataSnapshot snap) throws InvalidProtocolBufferException {
		snap.getMrkStatusData().getThresholdAmt();
	}

	/**
	 * 处理精度
	 */
	private static double formatScale(double d, int scaleId) {
		// new BigDecimal(double) takes the exact binary value of d, which is then rounded half-up
		// to scaleId places and converted back to double; for example, 7.81238 at 4 places gives
		// 7.8124.
		return new BigDecimal(d).setScale(scaleId, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
	}

	/**
	 * 处理买卖单位
	 */
	private void checkUnit(){
		/**
		 * 买卖单位小于等于0时默认为1
		 */
		if(this.getBuyUnit() <= 0) this.setBuyUnit(1);
		// With the line above, this floors both sides at 1. Only the SecStatus, IssueInfo and
		// SecListItem paths call this method.
		if(this.getSellUnit() <= 0) this.setSellUnit(1);
	}

	/**
	 * Scale is copied, not recomputed, and conId takes the other item's code. Limits, flags and
	 * futures fields are left untouched.
	 */
	private void update(RefItem item) {
		this.setMarket(item.getMarket());
		this.setCode(item.getCode());
		this.setConId(item.getCode());
		this.setName(item.getName());
		this.setType(item.getType());
		this.setPriceUnit(item.getPriceUnit());
		this.setBuyUnit(item.getBuyUnit());
		this.setSellUnit(item.getSellUnit());
		this.setScale(item.getScale());
		this.setIssPrice(item.getIssPrice());
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal items hash alike. Changing code or market
		// after the item is stored in a hash-based collection moves it to a different bucket.
		final int prime = 31;
		int result = 1;
		// A null code or market, for example from a SecItem map miss, makes this line throw
		// NullPointerException.
		result = prime * result + (this.getCode().hashCode());
		result = prime * result + (this.getMarket().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never equals a plain
		// RefItem.
		if (getClass() != obj.getClass())
			return false;
		RefItem other = RefItem.class.cast(obj);
		// Only market and code are compared; name, units and all other fields are ignored.
		if (other.getMarket().equals(this.getMarket())
				&& other.getCode().equals(this.getCode())) {
			return true;
		} else
			return false;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public StringProperty codeProperty() {
		return this.code;
	}

	public String getCode() {
		return this.codeProperty().get();
	}

	public void setCode(String code) {
		this.codeProperty().set(code);
	}

	public StringProperty nameProperty() {
		return this.name;
	}

	public String getName() {
		return this.nameProperty().get();
	}

	public void setName(String name) {
		this.nameProperty().set(name);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public DoubleProperty priceUnitProperty() {
		return this.priceUnit;
	}

	public double getPriceUnit() {
		return this.priceUnitProperty().get();
	}

	public void setPriceUnit(double priceUnit) {
		this.priceUnitProperty().set(priceUnit);
	}

	public final int getBuyUnit() {
		return buyUnit;
	}

	public final void setBuyUnit(int buyUnit) {
		this.buyUnit = buyUnit;
	}

	public final int getSellUnit() {
		return sellUnit;
	}

	public final void setSellUnit(int sellUnit) {
		this.sellUnit = sellUnit;
	}

	@Override
	public String toString() {
		// Returns the code alone, so two items on different markets that share a code print the
		// same.
		return this.code.get();
	}

	public IntegerProperty scaleProperty() {
		return this.scale;
	}

	public int getScale() {
		return this.scaleProperty().get();
	}

	public void setScale(int scale) {
		this.scaleProperty().set(scale);
	}
	public final String getSpellCode() {
		return spellCode;
	}

	public final void setSpellCode(String spellCode) {
		this.spellCode = spellCode;
	}

	public double getIssPrice() {
		return issPrice;
	}

	public void setIssPrice(double issPrice) {
		this.issPrice = issPrice;
	}

	public String getTransferMethod() {
		return transferMethod;
	}
	public void setTransferMethod(String transferMethod) {
		this.transferMethod = transferMethod;
	}
	public String getLevelInfo() {
		return levelInfo;
	}
	public void setLevelInfo(String levelInfo) {
		this.levelInfo = levelInfo;
	}
	public String getSubSecurityType() {
		return subSecurityType;
	}
	public void setSubSecurityType(String subSecurityType) {
		this.subSecurityType = subSecurityType;
	}
	public long getTotalCapitalStock() {
		return totalCapitalStock;
	}
	public void setTotalCapitalStock(long totalCapitalStock) {
		this.totalCapitalStock = totalCapitalStock;
	}
	public String getTransferMethodCode() {
		return transferMethodCode;
	}
	public void setTransferMethodCode(String transferMethodCode) {
		this.transferMethodCode = transferMethodCode;
	}
	public double getLimitUpPrice() {
		return limitUpPrice;
	}
	public void setLimitUpPrice(double limitUpPrice) {
		this.limitUpPrice = limitUpPrice;
	}
	public double getLimitDownPrice() {
		return limitDownPrice;
	}
	public void setLimitDownPrice(double limitDownPrice) {
		this.limitDownPrice = limitDownPrice;
	}

	public boolean isStopFlag() {
		return stopFlag;
	}

	public boolean isNeeqQuery() {
		return neeqQuery;
	}

	public void setStopFlag(boolean stopFlag) {
		this.stopFlag = stopFlag;
	}

	public void setNeeqQuery(boolean neeqQuery) {
		this.neeqQuery = neeqQuery;
	}

	/**
	 * These three static getters return the values from the most recent updateRate call.
	 */
	public static String getBidRate() {
		return bidRate;
	}

	private static void setBidRate(String bidRate) {
		RefItem.bidRate = bidRate;
	}

	public static String getAskRate() {
		return askRate;
	}

	private static void setAskRate(String askRate) {
		RefItem.askRate = askRate;
	}

	public static double getMediumRate() {
		return mediumRate;
	}

	private static void setMediumRate(double mediumRate) {
		RefItem.mediumRate = mediumRate;
	}

	public boolean isHkWolun() {
		// True only for the exact market strings SHSC and SZSC.
		if ("SHSC".equals(this.market) || "SZSC".equals(this.market)) {
			return true;
		}
		return false;
	}

	public String getListSector() {
		return listSector;
	}

	public void setListSector(String listSector) {
		this.listSector = listSector;
	}

	public boolean isGem() {
		// True only when the market is XSHE and the code begins with "30".
		if("XSHE".equals(this.market) && this.code.get().startsWith("30")) {
			return true;
		} else {
			return false;
		}
	}

	public int getNoProfit() {
		return noProfit;
	}

	public void setNoProfit(int noProfit) {
		this.noProfit = noProfit;
	}

	public int getWeightedVotingRights() {
		return weightedVotingRights;
	}

	public void setWeightedVotingRights(int weightedVotingRights) {
		this.weightedVotingRights = weightedVotingRights;
	}

	public int getIsRegistration() {
		return isRegistration;
	}

	public void setIsRegistration(int isRegistration) {
		this.isRegistration = isRegistration;
	}

	public int getIsVIE() {
		return isVIE;
	}

	public void setIsVIE(int isVIE) {
		this.isVIE = isVIE;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Set from SecStatus increaseRate or from the fund or stock extra message; otherwise the
	 * initial value remains.
	 */
	public double getLimitUpRate() {
		return limitUpRate;
	}

	public void setLimitUpRate(double limitUpRate) {
		this.limitUpRate = limitUpRate;
	}

	public double getLimitDownRate() {
		return limitDownRate;
	}

	public void setLimitDownRate(double limitDownRate) {
		this.limitDownRate = limitDownRate;
	}

	public String getConId() {
		return conId;
	}

	public void setConId(String conId) {
		this.conId = conId;
	}

	public int getMarketMakerCount() {
		return marketMakerCount;
	}

	public void setMarketMakerCount(int marketMakerCount) {
		this.marketMakerCount = marketMakerCount;
	}

	public String getOtherBusiness() {
		return otherBusiness;
	}

	public void setOtherBusiness(String otherBusiness) {
		this.otherBusiness = otherBusiness;
	}

	public String getListFlag() {
		return listFlag;
	}

	public void setListFlag(String listFlag) {
		this.listFlag = listFlag;
	}

	/**
	 * Set only from FutureParams, and true only when isDeferred equals 1.
	 */
	public boolean isDelayedDelivery() {
		return isDelayedDelivery;
	}

	public void setDelayedDelivery(boolean isDelayedDelivery) {
		this.isDelayedDelivery = isDelayedDelivery;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getDeliveryMethod() {
		return deliveryMethod;
	}

	public void setDeliveryMethod(String deliveryMethod) {
		this.deliveryMethod = deliveryMethod;
	}

	public String getDeliveryVarity() {
		return deliveryVarity;
	}

	public void setDeliveryVarity(String deliveryVarity) {
		this.deliveryVarity = deliveryVarity;
	}

	public String getQuoteUnit() {
		return quoteUnit;
	}

	public void setQuoteUnit(String quoteUnit) {
		this.quoteUnit = quoteUnit;
	}

	/**
	 * Parsed from the FutureParams string, so a null or empty source value gives 0.
	 */
	public double getTradeUnit() {
		return tradeUnit;
	}

	public void setTradeUnit(double tradeUnit) {
		this.tradeUnit = tradeUnit;
	}

	public double getMaxOrderAmt() {
		return maxOrderAmt;
	}

	public void setMaxOrderAmt(double maxOrderAmt) {
		this.maxOrderAmt = maxOrderAmt;
	}

	public double getMinOrderAmt() {
		return minOrderAmt;
	}

	public void setMinOrderAmt(double minOrderAmt) {
		this.minOrderAmt = minOrderAmt;
	}

	/**
	 * Kept separate from priceUnit: update(FutureInfo) writes the params tick into priceUnit first
	 * and then into this field through FutureParams.
	 */
	public double getPriceTick() {
		return priceTick;
	}

	public void setPriceTick(double priceTick) {
		this.priceTick = priceTick;
	}

	/**
	 * Set only from a RefDataExtraFund payload; all other paths leave the initial empty string.
	 */
	public String getInvestedTarget() {
		return investedTarget;
	}

	public void setInvestedTarget(String investedTarget) {
		this.investedTarget = investedTarget;
	}

}
