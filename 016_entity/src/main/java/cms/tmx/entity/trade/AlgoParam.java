/*
 * Holds every parameter of one algorithmic trading order as JavaFX properties that screens can
 * bind to, fills them from inbound messages, and turns them back into an instruction for
 * submission. update(Object) picks a private overload by runtime type: a copy from another
 * AlgoParam, two kinds of protobuf base order info, a packed algorithm-parameter Any, an
 * AlgorithmOrderAdvice that unpacks its nested parameters before overlaying its own fields, or an
 * MEvent whose JSON extra fields are parsed. submit() goes the other way: it builds an
 * AlgorithmOrderAdvice from the current state, wraps it in an Instruction, then creates and
 * submits that instruction. The sub-order list accSecInfoList is shared mutable state that several
 * update paths clear and refill, and submission writes it out in its current order. The injected
 * algorithm, base and instruction APIs are used only during submission, so submit needs an
 * instance created by the injection container rather than with new.
 */
package cms.tmx.entity.trade;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IAlgoParam;
import cms.tmx.api.trade.IAlgorithmTradeApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.datatype.proto.strategy.PFollowUp;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.define.BsDict;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.DateTimeUtils;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Lets the e4 injection container create instances on demand. Bindable values are JavaFX
 * properties. side, amount, postil, sysId, dealCount, insExpiredDate, algoNewType and algoTypeNode
 * are plain fields, so listeners are not told when they change.
 */
@Creatable
public class AlgoParam extends MxObject implements IAlgoParam {
	/**
	 * Used only to log protobuf parse failures caught in update(Object).
	 */
	private static final Logger logger = LogManager.getLogger(AlgoParam.class);

	/**
	 * 策略类型
	 */
	private ObjectProperty<Algorithm> algorithm = new SimpleObjectProperty<Algorithm>();

	/**
	 * 证券类型
	 */
	private final StringProperty type = new SimpleStringProperty("");

	/**
	 * 证券市场
	 */
	private final StringProperty market = new SimpleStringProperty("");

	/**
	 * 证券代码
	 */
	private final StringProperty code = new SimpleStringProperty("");

	/**
	 * 证券名称
	 */
	private final StringProperty name = new SimpleStringProperty("");

	/**
	 * 买卖方向
	 */
	private BooleanProperty buy = new SimpleBooleanProperty(true);

	/**
	 * 买卖方向（数字值）
	 */
	private int side;

	/**
	 * 价格
	 */
	private DoubleProperty price = new SimpleDoubleProperty();

	/**
	 * 数量
	 */
	private IntegerProperty count = new SimpleIntegerProperty();
	/**
	 * 金额
	 */
	private double amount;

	/**
	 * 可用额度
	 */
	private IntegerProperty orderAvailableQuantity = new SimpleIntegerProperty();

	/**
	 * 起始时间小时
	 */
	private IntegerProperty startHour = new SimpleIntegerProperty();

	/**
	 * 结束时间小时
	 */
	private IntegerProperty endHour = new SimpleIntegerProperty();

	/**
	 * 起始时间分钟
	 */
	private IntegerProperty startMinute = new SimpleIntegerProperty();

	/**
	 * 结束时间分钟
	 */
	private IntegerProperty endMinute = new SimpleIntegerProperty();

	/**
	 * 积极程度
	 */
	private IntegerProperty aggress = new SimpleIntegerProperty();

	/**
	 * 时间切片
	 */
	private IntegerProperty slice = new SimpleIntegerProperty();

	/**
	 * 是针对昨收还是开盘
	 */
	private BooleanProperty isRise = new SimpleBooleanProperty(false);

	/**
	 * 昨收或开盘的比例
	 */
	private DoubleProperty percentRise = new SimpleDoubleProperty();

	/**
	 * 参考价格
	 */
	private IntegerProperty basePrice = new SimpleIntegerProperty();

	/**
	 * 深度
	 */
	private IntegerProperty depth = new SimpleIntegerProperty();

	/**
	 * 深度百分比
	 */
	private DoubleProperty percentDepth = new SimpleDoubleProperty();

	/**
	 * 等待时间
	 */
	private IntegerProperty delay = new SimpleIntegerProperty();

	/**
	 * 最高报价
	 */
	private DoubleProperty priceMost = new SimpleDoubleProperty();

	/**
	 * 价格上限
	 */
	private DoubleProperty priceUp = new SimpleDoubleProperty();

	/**
	 * 价格下限
	 */
	private DoubleProperty priceLow = new SimpleDoubleProperty();

	/**
	 * 基准股票价格KEY
	 */
	private ObjectProperty<MxNode> priceterms = new SimpleObjectProperty<MxNode>();
	/**
	 * 超过此比例下单
	 */
	private DoubleProperty exceedPrice = new SimpleDoubleProperty();

	/**
	 * 基准数量KEY
	 */
	private ObjectProperty<MxNode> datumQty = new SimpleObjectProperty<MxNode>();
	/**
	 * 基准比例值
	 */
	private IntegerProperty datumPercent = new SimpleIntegerProperty();
	/**
	 * 下单间隔时间
	 */
	private IntegerProperty orderIntevel = new SimpleIntegerProperty();
	/**
	 * 撤单间隔时间
	 */
	private IntegerProperty cancelIntevel = new SimpleIntegerProperty();
	/**
	 * 起始价最小跳数
	 */
	private IntegerProperty minitabQty = new SimpleIntegerProperty();
	/**
	 * 波动范围
	 */
	private IntegerProperty waveRang = new SimpleIntegerProperty();
	/**
	 * 最小下单数量
	 */
	private IntegerProperty minQty = new SimpleIntegerProperty();
	/**
	 * 最大下单数量
	 */
	private IntegerProperty maxQty = new SimpleIntegerProperty();
	/**
	 * 最大下单次数
	 */
	private IntegerProperty orderTime = new SimpleIntegerProperty();
	/**
	 * 策略时长
	 */
	private IntegerProperty sumMinute = new SimpleIntegerProperty();
	/**
	 * 市场比例<br>
	 * =0则手动输入上下限价
	 */
	private DoubleProperty marketPercent = new SimpleDoubleProperty();

	/**
	 * 限价类型
	 */
	private IntegerProperty priceType = new SimpleIntegerProperty();

	/**
	 * 暴露量
	 */
	private IntegerProperty qtyExposed = new SimpleIntegerProperty();

	/**
	 * 限价
	 */
	private DoubleProperty limitPrice = new SimpleDoubleProperty();

	/**
	 * 滑点方式
	 */
	private IntegerProperty floatWay = new SimpleIntegerProperty();

	/**
	 * 滑点方式数字
	 */
	private DoubleProperty floatNum = new SimpleDoubleProperty();

	/**
	 * 滑点方式百分比
	 */
	private DoubleProperty floatPercent = new SimpleDoubleProperty();

	/**
	 * 盘口偏离方式
	 */
	private IntegerProperty diskWay = new SimpleIntegerProperty();

	/**
	 * 盘偏数字
	 */
	private DoubleProperty diskNum = new SimpleDoubleProperty();

	/**
	 * 盘偏百分比
	 */
	private DoubleProperty diskPercent = new SimpleDoubleProperty();

	/**
	 * 资金账户
	 */
	private final StringProperty fundAccId = new SimpleStringProperty("");

	/**
	 * 证券账户
	 */
	private final StringProperty secAccId = new SimpleStringProperty("");

	/**
	 * 子资金账号
	 */
	private final StringProperty subFundId = new SimpleStringProperty("");

	/**
	 * 子证券账号
	 */
	private final StringProperty subSecId = new SimpleStringProperty("");

	/**
	 * 投资组合
	 */
	private final StringProperty portfolio = new SimpleStringProperty("");

	/**
	 * 投资组合名称
	 */
	private final StringProperty portfolioName = new SimpleStringProperty("");

	/**
	 * 投资产品id
	 */
	private final StringProperty productId = new SimpleStringProperty("");

	/**
	 * 资源号
	 */
	private final StringProperty resourceId = new SimpleStringProperty("");

	/**
	 * 参考号
	 */
	private final StringProperty reference = new SimpleStringProperty("");

	/**
	 * 流程属性Id
	 */
	private final StringProperty flowAttriId = new SimpleStringProperty("");

	/**
	 * 步骤属性Id
	 */
	private final StringProperty stepAttrId = new SimpleStringProperty("");

	/**
	 * 指令申报类型
	 */
	private IntegerProperty instructionType = new SimpleIntegerProperty();

	/**
	 * 指令面板类型
	 */
	private final StringProperty instructionPanelType = new SimpleStringProperty("");

	/**
	 * 标注信息
	 */
	private String postil = "";

	/**
	 * 算法母单/子单标志
	 */
	private IntegerProperty accntLevel = new SimpleIntegerProperty();

	/**
	 * 算法子单列表
	 */
	private List<AccntSecInfo> accSecInfoList = new ArrayList<AccntSecInfo>();

	/**
	 * 算法父母单输入ID
	 */
	private String sysId;
	/**
	 * 监控页面生成的算法子单数量
	 */
	private int dealCount;

	/**
	 * 过期日期
	 */
	private String insExpiredDate = "";

	/**
	 * Plain int with no property wrapper. It is not filled or copied by any update overload in
	 * this class.
	 */
	private int algoNewType;

	/**
	 * buyType and sellType are not filled or copied by any update overload here; they change only
	 * through their setters.
	 */
	private final StringProperty buyType = new SimpleStringProperty("");
	private final StringProperty sellType = new SimpleStringProperty("");

	/**
	 * Held as a String rather than a number, so any parsing is left to whoever reads it; not
	 * copied by update(AlgoParam).
	 */
	private final StringProperty maxPriceDiff = new SimpleStringProperty("");

	/**
	 * Not filled or copied by any update overload here.
	 */
	private final DoubleProperty priceSlip = new SimpleDoubleProperty();

	/**
	 * 滚动间隔
	 */
	private final StringProperty rollInterval = new SimpleStringProperty("");

	/**
	 * 开始时间
	 */
	private final StringProperty startTime = new SimpleStringProperty("");

	/**
	 * update(AlgoParam) copies this by reference, so the source and the copy end up holding the
	 * same node object.
	 */
	private MxNode algoTypeNode;
	/**
	 * pack(this) turns this object's algorithm-specific properties into an Any for the advice; a
	 * null result leaves the advice's object field unset.
	 */
	@Inject
	private IAlgorithmTradeApi algoApi;

	/**
	 * Supplies the operating user written into every advice that buildAlgorithmOrderAdvice builds.
	 */
	@Inject
	private IBaseApi iba;

	/**
	 * Creates the instruction and then submits it in submit(); the id returned by the first call
	 * is what the second call needs.
	 */
	@Inject
	private IInstructionApi insApi;

	@Inject
	private MObjFactory of;

	/**
	 * Plain field, null until set; update(AlgoParam) copies it from the source.
	 */
	public String getSysId() {
		return sysId;
	}

	public void setSysId(String pSysId) {
		sysId = pSysId;
	}

	/**
	 * Plain counter, zero until set; it is copied by update(AlgoParam) and not used anywhere else
	 * in this class.
	 */
	public int getDealCount() {
		return dealCount;
	}

	public void setDealCount(int pDealCount) {
		dealCount = pDealCount;
	}

	/**
	 * Runs after field injection and calls initNode a second time, replacing the nodes the
	 * constructor made with fresh ones whose raw value is "0".
	 */
	@PostConstruct
	private void init() {
		initNode();
	}

	/**
	 * Also builds the nodes so that instances made with new have non-null priceterms and datumQty;
	 * update(MEvent) calls setRaw on both without null checks.
	 */
	public AlgoParam() {
		initNode();
	}

	/**
	 * Each node is made from a key and the raw value "0". update(MEvent) later changes that raw
	 * value in place instead of replacing the node.
	 */
	private void initNode() {
		MxNode node = MxNodeFactory.create("price_terms", "0");
		setPriceterms(node);
		node = MxNodeFactory.create("datum_qty", "0");
		setDatumQty(node);
	}

	/**
	 * Each branch is a distinct type, so at most one overload runs; null and any other type are
	 * silently ignored. A protobuf parse failure is logged and swallowed. The Any and advice paths
	 * unpack before setting any field, so a failure there leaves this object unchanged. Other
	 * runtime exceptions from the overloads reach the caller.
	 */
	@Override
	public void update(Object obj) {
		if (obj instanceof AlgoParam) {
			update(AlgoParam.class.cast(obj));
		} else if (obj instanceof PAlgorithmTrade.BaseOrderInfomation) {
			update(PAlgorithmTrade.BaseOrderInfomation.class.cast(obj));
		} else if (obj instanceof PStrategy.BaseOrderInfo) {
			update(PStrategy.BaseOrderInfo.class.cast(obj));
		} else if (obj instanceof Any) {
			try {
				update(Any.class.cast(obj));
			} catch (InvalidProtocolBufferException e) {
				logger.error(e, e);
			}
		} else if (obj instanceof PInstruction.AlgorithmOrderAdvice) {
			try {
				update(PInstruction.AlgorithmOrderAdvice.class.cast(obj));
			} catch (InvalidProtocolBufferException e) {
				logger.error(e, e);
			}
		} else if (obj instanceof MEvent) {
			update(MEvent.class.cast(obj));
		}
	}

	/**
	 * 父母单参数回填
	 * 
	 * @param evt
	 */
	private void update(MEvent evt) {
		// Preconditions: extra_fields must be a JSON object string holding start_time, end_time,
		// remark and, when code, type and market end up non-empty, basket. Every other key is
		// optional.
		String extra = evt.getStr("extra_fields");
		Gson gson = new Gson();
		JsonObject json = gson.fromJson(extra, JsonObject.class);

		// Times are read as HHMM from the first four characters, e.g. "0930" gives startHour 9 and
		// startMinute 30, and "145700" gives 14 and 57 because characters after the fourth are
		// ignored. A string shorter than four characters throws StringIndexOutOfBoundsException.
		String startTime = json.get("start_time").getAsString();
		String endTime = json.get("end_time").getAsString();
		setStartHour(Integer.parseInt(startTime.substring(0, 2)));
		setStartMinute(Integer.parseInt(startTime.substring(2, 4)));
		setEndHour(Integer.parseInt(endTime.substring(0, 2)));
		setEndMinute(Integer.parseInt(endTime.substring(2, 4)));
		// A missing key leaves the current value untouched. A key present with JSON null passes
		// this check, because Gson returns JsonNull rather than Java null, and the getAs call on
		// it then throws.
		if (json.get("base_price_type") != null) {
			// Writes into the existing node. If update(AlgoParam) made another AlgoParam share
			// this node, that object sees the new value too.
			getPriceterms().setRaw(json.get("base_price_type").getAsString());
		}
		if (json.get("above_price_rate") != null) {
			setExceedPrice(json.get("above_price_rate").getAsDouble());
		}
		if (json.get("base_vol_type") != null) {
			getDatumQty().setRaw(json.get("base_vol_type").getAsString());
		}
		if (json.get("base_vol_rate") != null) {
			setDatumPercent(json.get("base_vol_rate").getAsInt());
		}
		if (json.get("entrust_interval") != null) {
			setOrderIntevel(json.get("entrust_interval").getAsInt());
		}
		if (json.get("withdraw_interval") != null) {
			setCancelIntevel(json.get("withdraw_interval").getAsInt());
		}
		if (json.get("above_price_index") != null) {
			setMinitabQty(json.get("above_price_index").getAsInt());
		}
		if (json.get("price_limit_range") != null) {
			setWaveRang(json.get("price_limit_range").getAsInt());
		}
		if (json.get("min_order_vol") != null) {
			setMinQty(json.get("min_order_vol").getAsInt());
		}
		if (json.get("max_order_vol") != null) {
			setMaxQty(json.get("max_order_vol").getAsInt());
		}
		if (json.get("max_entrust_num") != null) {
			setOrderTime(json.get("max_entrust_num").getAsInt());
		}
		if (json.get("aggressiveLevel") != null) {
			setAggress(json.get("aggressiveLevel").getAsInt());
		}
		if (json.get("numSlice") != null) {
			setSlice(json.get("numSlice").getAsInt());
		}
		if (json.get("base_vol_rate") != null) {
			setDatumPercent(json.get("base_vol_rate").getAsInt());
		}
		if (json.get("price_type") != null) {
			setPriceType(json.get("price_type").getAsInt());
		}
		if (json.get("qty_exposed") != null) {
			setQtyExposed(json.get("qty_exposed").getAsInt());
		}
		if (json.get("limit_price") != null) {
			setLimitPrice(json.get("limit_price").getAsDouble());
		}
		// 以下取自remark中的额外项
		String remark = json.get("remark").getAsString();
		// remark is JSON text nested inside the extra-field JSON, so it is parsed a second time;
		// its keys are all optional and keep earlier values when absent.
		JsonObject jsonRemark = gson.fromJson(remark, JsonObject.class);
		if (jsonRemark.get("side") != null) {
			setSide(jsonRemark.get("side").getAsInt());
		}
		if (jsonRemark.get("type") != null) {
			setType(jsonRemark.get("type").getAsString());
		}
		if (jsonRemark.get("code") != null) {
			setCode(jsonRemark.get("code").getAsString());
		}
		if (jsonRemark.get("market") != null) {
			setMarket(jsonRemark.get("market").getAsString());
		}
		if (jsonRemark.get("sumMinute") != null) {
			setSumMinute(jsonRemark.get("sumMinute").getAsInt());
		}
		if (jsonRemark.get("marketPercent") != null) {
			setMarketPercent(jsonRemark.get("marketPercent").getAsDouble());
		}

		// The three fields may come from remark or from earlier state. basket is read only once
		// all three are non-empty, and only a basket with exactly one row is used. In that row,
		// index 3 holds the quantity and index 7 holds the price bounds.
		if (!getCode().isEmpty() && !getType().isEmpty() && !getMarket().isEmpty()) {
			JsonArray basketArr = json.get("basket").getAsJsonArray();
			if (basketArr.size() == 1) {
				JsonArray bskArr = basketArr.get(0).getAsJsonArray();
				setCount(bskArr.get(3).getAsInt());
				// Manual mode: index 7 is plain "up#low". split with limit 2 gives "10.5#9.8" as
				// up 10.5 and low 9.8, "10.5#" as up only, and "#9.8" as low only. "a#b#c" passes
				// "b#c" to parseDouble, which throws NumberFormatException.
				if (getMarketPercent() == 0) { // 0是手动

					String[] reserved1 = bskArr.get(7).getAsString().split("#", 2);
					if (reserved1.length >= 1 && !reserved1[0].isEmpty()) {
						setPriceUp(Double.parseDouble(reserved1[0]));
					}
					if (reserved1.length >= 2 && !reserved1[1].isEmpty()) {
						setPriceLow(Double.parseDouble(reserved1[1]));
					}
				} else {
					// Market-percent mode: index 7 is a JSON object whose optional lp key uses the
					// same "up#low" text. This split has no limit, so "10.5#9.8#x" ignores the
					// third part and trailing empty parts are dropped.
					String reserved1 = bskArr.get(7).getAsString();
					JsonObject jsonReserved1 = gson.fromJson(reserved1, JsonObject.class);
					if (jsonReserved1.get("lp") != null) {
						String lp = jsonReserved1.get("lp").getAsString();
						String[] splitLp = lp.split("#");
						if (splitLp.length >= 1 && !splitLp[0].isEmpty()) {
							setPriceUp(Double.parseDouble(splitLp[0]));
						}
						if (splitLp.length >= 2 && !splitLp[1].isEmpty()) {
							setPriceLow(Double.parseDouble(splitLp[1]));
						}
					}
				}
				// 有限价时以限价覆盖对应的上限或下限
				if (this.getLimitPrice() > 0) {
					if (this.getSide() == BsDict.SELL) {
						this.setPriceLow(this.getLimitPrice());
					} else {
						this.setPriceUp(this.getLimitPrice());
					}
				}
			}
		}

	}

	/**
	 * Copies scalar properties by value. algorithm, priceterms, datumQty and algoTypeNode are
	 * copied by reference and so become shared. It does not copy productId, flowAttriId,
	 * stepAttrId, instructionType, instructionPanelType, insExpiredDate, orderAvailableQuantity,
	 * algoNewType or the buyType, sellType, maxPriceDiff, priceSlip, rollInterval and startTime
	 * strings and values.
	 */
	private void update(AlgoParam param) {
		setSysId(param.getSysId());
		setDealCount(param.getDealCount());
		setAlgorithm(param.getAlgorithm());
		setBuy(param.isBuy());
		setSide(param.getSide());
		setMarket(param.getMarket());
		setType(param.getType());
		setCode(param.getCode());
		setName(param.getName());
		setPrice(param.getPrice());
		setCount(param.getCount());
		setStartHour(param.getStartHour());
		setStartMinute(param.getStartMinute());
		setEndHour(param.getEndHour());
		setEndMinute(param.getEndMinute());
		setAggress(param.getAggress());
		setSlice(param.getSlice());
		setRise(param.isRise());
		setPercentRise(param.getPercentRise());
		setBasePrice(param.getBasePrice());
		setDepth(param.getDepth());
		setPercentDepth(param.getPercentDepth());
		setDelay(param.getDelay());
		setPriceMost(param.getPriceMost());
		setPriceUp(param.getPriceUp());
		setPriceLow(param.getPriceLow());
		setFundAccId(param.getFundAccId());
		setSecAccId(param.getSecAccId());
		setSubFundId(param.getSubFundId());
		setSubSecId(param.getSubSecId());
		setPortfolio(param.getPortfolio());
		setPortfolioName(param.getPortfolioName());
		setResourceId(param.getResourceId());
		setReference(param.getReference());

		setAccntLevel(param.getAccntLevel());

		setPriceterms(param.getPriceterms());

		setExceedPrice(param.getExceedPrice());

		setDatumQty(param.getDatumQty());

		setDatumPercent(param.getDatumPercent());

		setOrderIntevel(param.getOrderIntevel());

		setCancelIntevel(param.getCancelIntevel());

		setMinitabQty(param.getMinitabQty());

		setWaveRang(param.getWaveRang());

		setMinQty(param.getMinQty());

		setMaxQty(param.getMaxQty());

		setOrderTime(param.getOrderTime());

		setSumMinute(param.getSumMinute());

		setMarketPercent(param.getMarketPercent());

		setPriceType(param.getPriceType());

		setQtyExposed(param.getQtyExposed());

		setLimitPrice(param.getLimitPrice());

		setPostil(param.getPostil());

		setFloatWay(param.getFloatWay());

		setFloatNum(param.getFloatNum());

		setFloatPercent(param.getFloatPercent());

		setDiskWay(param.getDiskWay());

		setDiskNum(param.getDiskNum());

		setDiskPercent(param.getDiskPercent());
		setAmount(param.getAmount());

		// The list is cleared first so copies do not pile up across calls. If param is this
		// object, or both hold the same list through setAccSecInfoList, the clear empties the
		// source before the loop and the list ends up empty.
		this.getAccSecInfoList().clear();
		for (AccntSecInfo oldInfo : param.getAccSecInfoList()) {
			// A new AccntSecInfo is filled from each source entry, so later edits to one object's
			// sub-orders do not reach the other through the entries.
			AccntSecInfo accSecInfo = new AccntSecInfo();
			accSecInfo.update(oldInfo);
			this.getAccSecInfoList().add(accSecInfo);
		}
		// Order comes from AccntSecInfo's own compareTo; buildAlgorithmOrderAdvice later sends the
		// entries in this order.
		Collections.sort(this.getAccSecInfoList());
		setAlgoTypeNode(param.getAlgoTypeNode());
	}

	/**
	 * Unpacks the nested parameter Any first. If that throws, none of the header fields below have
	 * changed. For a follow-up advice, update(Any) fills accSecInfoList, and the clear below then
	 * replaces it with the advice's own entries.
	 */
	private void update(PInstruction.AlgorithmOrderAdvice soa) throws InvalidProtocolBufferException {
		update(soa.getObject());
		// A new Algorithm carrying only the type value replaces any previous one, so other state
		// on the old Algorithm is dropped.
		Algorithm algo = new Algorithm();
		algo.setType(soa.getAlgorithmTypeValue());
		setAlgorithm(algo);
		// buy is true only for side values 49 and 71, while side keeps the raw value; the same
		// test is used in both base-info overloads.
		setBuy(soa.getSideValue() == 49 || soa.getSideValue() == 71);
		setSide(soa.getSideValue());
		setMarket(soa.getInstrument().getMarket());
		setType(soa.getInstrument().getSecurityType());
		setCode(soa.getInstrument().getSecurityId());
		setName(soa.getInstrument().getSymbol());
		setAccntLevel(soa.getAccntLevelValue());
		// count becomes the sum of the sub-order quantities: entries of 100, 200 and 300 give 600,
		// and an advice with no entries sets count to 0. The int sum can overflow on very large
		// totals.
		int orderQty = 0;
		this.getAccSecInfoList().clear();
		for (PInstruction.AccntSecInfo accntSecInfo : soa.getAccntSecInfoList()) {
			AccntSecInfo accSecInfo = new AccntSecInfo();
			accSecInfo.update(accntSecInfo);
			orderQty += accSecInfo.getOrderQty();
			// The list is cleared before this loop, so only the advice's sub-orders are held
			// before sorting.
			this.getAccSecInfoList().add(accSecInfo);
		}
		Collections.sort(this.getAccSecInfoList());
		setCount(orderQty);
	}

	/**
	 * Fills direction, quantity, instrument, accounts, portfolio, resource and reference. The
	 * algorithm, the time window and price bounds are not touched.
	 */
	private void update(PAlgorithmTrade.BaseOrderInfomation info) {
		setBuy(info.getSideValue() == 49 || info.getSideValue() == 71);
		setSide(info.getSideValue());
		setCount(info.getOrderQty());
		setMarket(info.getInstrument().getMarket());
		setType(info.getInstrument().getSecurityType());
		setCode(info.getInstrument().getSecurityId());
		setName(info.getInstrument().getSymbol());
		// The regex strips a trailing run of underscores and capital letters: "123456_SH" becomes
		// "123456" and "12A3B" becomes "12A3". An id made only of such characters, e.g. "ABC",
		// becomes empty.
		setFundAccId(info.getExtAccntId().replaceAll("[_A-Z]*$", ""));
		setSecAccId(info.getExtSecAccntId().replaceAll("[_A-Z]*$", ""));
		setSubFundId(info.getSubAccntId().replaceAll("[_A-Z]*$", ""));
		setSubSecId(info.getSubSecAccntId().replaceAll("[_A-Z]*$", ""));

		setPortfolio(info.getPortfolioId());
		setResourceId(info.getResourceId());
		setReference(info.getReference());

	}

	/**
	 * Covers only direction, quantity and instrument; accounts, portfolio and references keep
	 * their earlier values.
	 */
	private void update(PStrategy.BaseOrderInfo info) {
		setBuy(info.getSideValue() == 49 || info.getSideValue() == 71);
		setSide(info.getSideValue());
		setCount(info.getOrderQty());
		setMarket(info.getInstrument().getMarket());
		setType(info.getInstrument().getSecurityType());
		setCode(info.getInstrument().getSecurityId());
		setName(info.getInstrument().getSymbol());
	}

	/**
	 * Only the branch that matches the packed type runs, and an unknown type changes nothing.
	 * Several properties mean different things depending on the algorithm: slice, priceMost,
	 * basePrice, delay and depth are each filled from different source fields in different
	 * branches.
	 */
	private void update(Any any) throws InvalidProtocolBufferException {
		if (any.is(PAlgorithmTrade.BlockTradingParam.class)) {
			PAlgorithmTrade.BlockTradingParam block = any.unpack(PAlgorithmTrade.BlockTradingParam.class);
			// Prices go through Double.toString and BigDecimal before being stored as double. A
			// NaN or infinite limit makes the BigDecimal constructor throw NumberFormatException,
			// which update(Object) does not catch.
			setPriceUp(new BigDecimal(Double.toString(block.getPriceUpperLimit())).doubleValue());
			setPriceLow(new BigDecimal(Double.toString(block.getPriceLowerLimit())).doubleValue());
			setDepth(block.getOrderDepthValue());
			setSlice(block.getTimeSlice());
		} else if (any.is(PAlgorithmTrade.WapAlgoParam.class)) {
			PAlgorithmTrade.WapAlgoParam wap = any.unpack(PAlgorithmTrade.WapAlgoParam.class);
			setStartHour(wap.getStartHour());
			setStartMinute(wap.getStartMinute());
			setEndHour(wap.getEndHour());
			setEndMinute(wap.getEndMinute());
			// The enum's numeric value is stored, so aggress holds the wire value of the behaviour
			// level.
			setAggress(wap.getAlgoBehaviorLevelValue());
			setSlice(wap.getTimeSliceCount());
		} else if (any.is(PAlgorithmTrade.EnhancedLiquidityParam.class)) {
			PAlgorithmTrade.EnhancedLiquidityParam liquidity = any.unpack(PAlgorithmTrade.EnhancedLiquidityParam.class);
			setPriceMost(new BigDecimal(Double.toString(liquidity.getMostPrice())).doubleValue());
			setPercentRise(liquidity.getCalcBasePricePercent());
			setDepth(liquidity.getOrderDepthValue());
			setPercentDepth(liquidity.getOrderQtyPercent());
			setDelay(liquidity.getWithdrawInterval());
			// basePrice holds the enum number of the reference price type, the same property the
			// follow-up branch fills from its own enum.
			setBasePrice(liquidity.getBasePriceTypeValue());
		} else if (any.is(PAlgorithmTrade.HighLowLimitWapParam.class)) {
			PAlgorithmTrade.HighLowLimitWapParam limit = any.unpack(PAlgorithmTrade.HighLowLimitWapParam.class);
			setPriceUp(new BigDecimal(Double.toString(limit.getPriceUpperLimit())).doubleValue());
			setPriceLow(new BigDecimal(Double.toString(limit.getPriceLowerLimit())).doubleValue());
			setStartHour(limit.getStartHour());
			setStartMinute(limit.getStartMinute());
			setEndHour(limit.getEndHour());
			setEndMinute(limit.getEndMinute());
			setAggress(limit.getAlgoBehaviorLevelValue());
			setSlice(limit.getTimeSliceCount());
		} else if (any.is(PFollowUp.FollowUpParam.class)) {
			PFollowUp.FollowUpParam followUp = any.unpack(PFollowUp.FollowUpParam.class);
			setPriceMost(new BigDecimal(Double.toString(followUp.getPriceLimit())).doubleValue());
			setBasePrice(followUp.getRefPriceTypeValue());
			// The float fields take the price-adjust settings and the disk fields take the
			// quantity-adjust settings of the follow-up parameters.
			setFloatWay(followUp.getPriceAdjustTypeValue());
			setFloatNum(followUp.getPriceAdjustValue());
			setFloatPercent(followUp.getPriceAdjustRate());
			setDiskWay(followUp.getQtyAdjustTypeValue());
			setDiskNum(followUp.getQtyAdjustValue());
			setDiskPercent(followUp.getQtyAdjustRate());
			setDelay(followUp.getCancelTimeout());
			// One entry is made per security-account setting under each fund-account setting: two
			// funds holding three and one settings give four entries, and a fund with none adds
			// nothing. Each entry gets the fund data, then the security data. Unlike the other
			// paths, this list is not sorted.
			this.getAccSecInfoList().clear();
			for (PFollowUp.FundAccountSetting fundInfo : followUp.getFundAccountSettingsList()) {
				for (PFollowUp.SecAccountSetting secInfo : fundInfo.getSecAccountSettingsList()) {
					AccntSecInfo accSecInfo = new AccntSecInfo();
					accSecInfo.update(fundInfo);
					accSecInfo.update(secInfo);
					this.getAccSecInfoList().add(accSecInfo);
				}
			}
		}
	}

	/**
	 * Precondition: algorithm must be set, because the advice reads its type. Protobuf builder
	 * setters reject null, so name, portfolio, productId and the attr ids must not be null; their
	 * defaults are empty strings.
	 */
	@Override
	public InstructionSubmitResult submit() throws MException {
		InstructionSubmitResult result = new InstructionSubmitResult();
		Any any = buildAlgorithmOrderAdvice();

		PInstruction.Instruction.Builder insb = PInstruction.Instruction.newBuilder();
		insb.setName(getName());
		insb.setPortfolioId(portfolio.get());
		insb.setProductId(productId.get());
		insb.setStepAttrId(getStepAttrId());
		insb.setFlowAttrId(getFlowAttriId());
		insb.setDetails(any);
		insb.setType(getInstructionType());

		// The same amount is also written into the advice by buildAlgorithmOrderAdvice, so both
		// messages carry one estimated total.
		insb.setEstimatedOrderAmount(getAmount());// 母单总交易金额
		// An empty expiry date falls back to the value of DateTimeUtils.getDate() at submit time.
		if (StringUtils.isEmpty(getInsExpiredDate())) {
			insb.setExpireDate(DateTimeUtils.getDate());
		} else {
			insb.setExpireDate(getInsExpiredDate());
		}
		// Creation must come before submission because submission needs the returned id. The
		// postil travels only with the submit call. An MException from either call propagates, and
		// if creation succeeded but submission threw, no result is returned.
		String instructionId = insApi.newInstruction(insb.build(), getActionId());
		String reason = insApi.submitInstruction(instructionId, getPostil());
		result.setInstructionId(instructionId);
		result.setReason(reason);
		return result;
	}

	/**
	 * "2" maps to 20 and "1" maps to 21. Any other panel type, including the default empty string,
	 * gives 0.
	 */
	private int getActionId() {
		int actionId = 0;
		if ("2".equals(instructionPanelType.get()))
			actionId = 20; // 智能交易投资指令详情面板
		else if ("1".equals(instructionPanelType.get()))
			actionId = 21; //智能交易执行指令详情面板
		return actionId;
	}

	/**
	 * Builds the advice from current state: instrument, side, algorithm type, account level, the
	 * packed algorithm parameters, every sub-order in list order, and the estimated amount. The
	 * result is wrapped in an Any for the instruction details.
	 */
	private Any buildAlgorithmOrderAdvice() {
		PInstruction.AlgorithmOrderAdvice.Builder builder = PInstruction.AlgorithmOrderAdvice.newBuilder();
		builder.setOpUser(iba.getOpUser());//应用用户
		PComponent.Instrument.Builder instrument = PComponent.Instrument.newBuilder();
		instrument.setSecurityId(getCode());
		instrument.setSymbol(getName());
		instrument.setMarket(getMarket());
		instrument.setSecurityType(getType());
		// Security type "REPO" selects application id "110"; any other type gets "010". The type
		// string is compared case-sensitively.
		instrument.setApplId(getType().equals("REPO") ? "110" : "010");
		builder.setInstrument(instrument.build());
		// Direction comes only from the buy flag, not the numeric side, so the two must agree.
		// REPO with buy true sends SIDE_BORROW; a non-REPO type with buy false sends SIDE_SELL.
		if (getType().equals("REPO")) {
			builder.setSide(isBuy() ? PField.Side.SIDE_BORROW : PField.Side.SIDE_LEND);
		} else {
			builder.setSide(isBuy() ? PField.Side.SIDE_BUY : PField.Side.SIDE_SELL);
		}
		builder.setAlgorithmTypeValue(algorithm.get().getType());
		builder.setAccntLevelValue(getAccntLevel());
		Any a = algoApi.pack(this);
		if (a != null) {
			builder.setObject(a);
		}
		for (AccntSecInfo accSecInfo : accSecInfoList) {
			// Each sub-order provides its own builder, so what gets sent for it depends on
			// AccntSecInfo.
			PInstruction.AccntSecInfo.Builder accSecB = accSecInfo.getBuilder();
			builder.addAccntSecInfo(accSecB.build());
		}
		builder.setEstimatedOrderAmount(getAmount());// 母单总交易金额
		return Any.pack(builder.build());
	}

	/**
	 * @return 策略类型
	 */
	public ObjectProperty<Algorithm> algorithmProperty() {
		return algorithm;
	}

	public Algorithm getAlgorithm() {
		return algorithmProperty().get();
	}

	public void setAlgorithm(Algorithm algorithm) {
		algorithmProperty().set(algorithm);
	}

	/**
	 * @return 买卖方向
	 */
	public BooleanProperty buyProperty() {
		return buy;
	}

	/**
	 * buildAlgorithmOrderAdvice reads this flag, not side, to choose the outgoing direction.
	 */
	public boolean isBuy() {
		return buyProperty().get();
	}

	public void setBuy(boolean buy) {
		buyProperty().set(buy);
	}

	/**
	 * @return 价格
	 */
	public DoubleProperty priceProperty() {
		return price;
	}

	public double getPrice() {
		return priceProperty().get();
	}

	public void setPrice(double price) {
		priceProperty().set(price);
	}

	/**
	 * @return 数量
	 */
	public IntegerProperty countProperty() {
		return count;
	}

	/**
	 * In the advice path this is replaced by the sum of the sub-order quantities, and in the event
	 * path by the basket row's quantity.
	 */
	public int getCount() {
		return countProperty().get();
	}

	public void setCount(int count) {
		countProperty().set(count);
	}

	/**
	 * @return 起始时间小时
	 */
	public IntegerProperty startHourProperty() {
		return startHour;
	}

	/**
	 * From the event path this is the first two digits of start_time; from Wap and high-low Wap
	 * parameters it is the hour field itself.
	 */
	public int getStartHour() {
		return startHourProperty().get();
	}

	public void setStartHour(int startHour) {
		startHourProperty().set(startHour);
	}

	/**
	 * @return 结束时间小时
	 */
	public IntegerProperty endHourProperty() {
		return endHour;
	}

	public int getEndHour() {
		return endHourProperty().get();
	}

	public void setEndHour(int endHour) {
		endHourProperty().set(endHour);
	}

	/**
	 * @return 起始时间分钟
	 */
	public IntegerProperty startMinuteProperty() {
		return startMinute;
	}

	public int getStartMinute() {
		return startMinuteProperty().get();
	}

	public void setStartMinute(int startMinute) {
		startMinuteProperty().set(startMinute);
	}

	/**
	 * @return 结束时间分钟
	 */
	public IntegerProperty endMinuteProperty() {
		return endMinute;
	}

	public int getEndMinute() {
		return endMinuteProperty().get();
	}

	public void setEndMinute(int endMinute) {
		endMinuteProperty().set(endMinute);
	}

	/**
	 * @return 积极程度
	 */
	public IntegerProperty aggressProperty() {
		return aggress;
	}

	public int getAggress() {
		return aggressProperty().get();
	}

	public void setAggress(int aggress) {
		aggressProperty().set(aggress);
	}

	/**
	 * @return 时间切片
	 */
	public IntegerProperty sliceProperty() {
		return slice;
	}

	/**
	 * Holds the block-trading time slice or the Wap slice count, depending on which parameter
	 * message was unpacked, and numSlice from event JSON.
	 */
	public int getSlice() {
		return sliceProperty().get();
	}

	public void setSlice(int slice) {
		sliceProperty().set(slice);
	}

	/**
	 * @return 参考价格
	 */
	public IntegerProperty basePriceProperty() {
		return basePrice;
	}

	/**
	 * Filled with the enum number of the liquidity base price type or of the follow-up reference
	 * price type.
	 */
	public int getBasePrice() {
		return basePriceProperty().get();
	}

	public void setBasePrice(int basePrice) {
		basePriceProperty().set(basePrice);
	}

	/**
	 * @return 等待时间
	 */
	public IntegerProperty delayProperty() {
		return delay;
	}

	/**
	 * Holds the liquidity withdraw interval or the follow-up cancel timeout, depending on the
	 * source message.
	 */
	public int getDelay() {
		return delayProperty().get();
	}

	public void setDelay(int delay) {
		delayProperty().set(delay);
	}

	/**
	 * 策略类型
	 */
	public int getAlgoType() {
		// Reads algorithm without a null check, so it throws NullPointerException until an
		// algorithm has been set.
		return algorithm.get().getType();
	}

	/**
	 * 价格上限
	 */
	public DoubleProperty priceUpProperty() {
		return priceUp;
	}

	/**
	 * Filled by the block and high-low Wap parameters, or parsed from the event basket row and
	 * possibly replaced by the limit price for non-SELL sides.
	 */
	public double getPriceUp() {
		return priceUpProperty().get();
	}

	public void setPriceUp(double priceUp) {
		priceUpProperty().set(priceUp);
	}

	/**
	 * 深度
	 */
	public IntegerProperty depthProperty() {
		return depth;
	}

	/**
	 * Stores the enum number of the order depth from block or liquidity parameters.
	 */
	public int getDepth() {
		return depthProperty().get();
	}

	public void setDepth(int depth) {
		depthProperty().set(depth);
	}

	/**
	 * 最高报价
	 */
	public DoubleProperty priceMostProperty() {
		return priceMost;
	}

	/**
	 * Holds the liquidity most price or the follow-up price limit.
	 */
	public double getPriceMost() {
		return priceMostProperty().get();
	}

	public void setPriceMost(double priceMost) {
		priceMostProperty().set(priceMost);
	}

	/**
	 * 是针对昨收还是开盘
	 */
	public BooleanProperty isRiseProperty() {
		return isRise;
	}

	public boolean isRise() {
		return isRiseProperty().get();
	}

	public void setRise(boolean isRise) {
		isRiseProperty().set(isRise);
	}

	/**
	 * 昨收或开盘的比例
	 */
	public DoubleProperty percentRiseProperty() {
		return percentRise;
	}

	public double getPercentRise() {
		return percentRiseProperty().get();
	}

	public void setPercentRise(double percentRise) {
		percentRiseProperty().set(percentRise);
	}

	/**
	 * 深度百分比
	 */
	public DoubleProperty percentDepthProperty() {
		return percentDepth;
	}

	/**
	 * Filled from the liquidity order quantity percent.
	 */
	public double getPercentDepth() {
		return percentDepthProperty().get();
	}

	public void setPercentDepth(double percentDepth) {
		percentDepthProperty().set(percentDepth);
	}

	/**
	 * 价格下限
	 */
	public final DoubleProperty priceLowProperty() {
		return priceLow;
	}

	/**
	 * Replaced by the limit price in the event path when side is SELL and the limit is positive.
	 */
	public final double getPriceLow() {
		return priceLowProperty().get();
	}

	public final void setPriceLow(double priceLow) {
		priceLowProperty().set(priceLow);
	}

	/**
	 * 证券市场
	 */
	public final StringProperty marketProperty() {
		return market;
	}

	public String getMarket() {
		return marketProperty().get();
	}

	public final void setMarket(String pMarket) {
		marketProperty().set(pMarket);
	}

	/**
	 * 证券代码
	 */
	public final StringProperty codeProperty() {
		return code;
	}

	/**
	 * code, type and market must all be non-empty before update(MEvent) will read the basket.
	 */
	public String getCode() {
		return codeProperty().get();
	}

	public final void setCode(String code) {
		codeProperty().set(code);
	}

	/**
	 * 证券名称
	 */
	public final StringProperty nameProperty() {
		return name;
	}

	/**
	 * Sent both as the instruction name and as the instrument symbol.
	 */
	public String getName() {
		return nameProperty().get();
	}

	public final void setName(String name) {
		nameProperty().set(name);
	}

	/**
	 * 证券类型
	 */
	public final StringProperty typeProperty() {
		return type;
	}

	/**
	 * "REPO" switches both the application id and the side enums used in
	 * buildAlgorithmOrderAdvice.
	 */
	public String getType() {
		return typeProperty().get();
	}

	public final void setType(String type) {
		typeProperty().set(type);
	}

	/**
	 * @return 资金账户
	 */
	public final StringProperty fundAccIdProperty() {
		return fundAccId;
	}

	/**
	 * From base order info this holds the external account id with its trailing underscore and
	 * capital-letter suffix removed, as do the other three account ids.
	 */
	public final String getFundAccId() {
		return fundAccIdProperty().get();
	}

	public final void setFundAccId(String fundAccId) {
		fundAccIdProperty().set(fundAccId);
	}

	/**
	 * @return 证券账户
	 */
	public final StringProperty secAccIdProperty() {
		return secAccId;
	}

	public final String getSecAccId() {
		return secAccIdProperty().get();
	}

	public final void setSecAccId(String secAccId) {
		secAccIdProperty().set(secAccId);
	}

	/**
	 * @return 子资金账户
	 */
	public final StringProperty subFundIdProperty() {
		return subFundId;
	}

	public final String getSubFundId() {
		return subFundIdProperty().get();
	}

	public final void setSubFundId(String subfundId) {
		subFundIdProperty().set(subfundId);
	}

	/**
	 * @return 组合
	 */
	public final StringProperty portfolioProperty() {
		return portfolio;
	}

	/**
	 * submit reads the backing property directly, which returns the same value as this getter.
	 */
	public final String getPortfolio() {
		return portfolioProperty().get();
	}

	public final void setPortfolio(String portfolio) {
		portfolioProperty().set(portfolio);
	}

	/**
	 * @return 子证券账户
	 */
	public final StringProperty subSecIdProperty() {
		return subSecId;
	}

	public final String getSubSecId() {
		return subSecIdProperty().get();
	}

	public final void setSubSecId(String subSecId) {
		subSecIdProperty().set(subSecId);
	}

	/**
	 * @return 流程属性Id
	 */
	public final StringProperty flowAttriIdProperty() {
		return flowAttriId;
	}

	/**
	 * Sent as the instruction's flow attribute id; no update overload fills it.
	 */
	public final String getFlowAttriId() {
		return flowAttriIdProperty().get();
	}

	public final void setFlowAttriId(String flowAttriId) {
		flowAttriIdProperty().set(flowAttriId);
	}

	/**
	 * @return 步骤属性Id
	 */
	public final StringProperty stepAttrIdProperty() {
		return stepAttrId;
	}

	public final String getStepAttrId() {
		return stepAttrIdProperty().get();
	}

	public final void setStepAttrId(String stepAttrId) {
		stepAttrIdProperty().set(stepAttrId);
	}

	/**
	 * @return 指令申报类型
	 */
	public final IntegerProperty instructionTypeProperty() {
		return instructionType;
	}

	/**
	 * Sent as the instruction type; it is never filled from messages and must be set by the
	 * caller.
	 */
	public final int getInstructionType() {
		return instructionTypeProperty().get();
	}

	public final void setInstructionType(int instructionType) {
		instructionTypeProperty().set(instructionType);
	}

	/**
	 * @return 母单子单
	 */
	public final IntegerProperty accntLevelProperty() {
		return accntLevel;
	}

	/**
	 * Sent with the advice; a value of 1 makes isSub return true.
	 */
	public final int getAccntLevel() {
		return accntLevelProperty().get();
	}

	public final void setAccntLevel(int accntLevel) {
		accntLevelProperty().set(accntLevel);
	}

	/**
	 * Returns the live list, not a copy; changes made through it affect what
	 * buildAlgorithmOrderAdvice sends.
	 */
	public List<AccntSecInfo> getAccSecInfoList() {
		return accSecInfoList;
	}

	/**
	 * Stores the caller's list itself, so later update calls clear and refill that same list
	 * object.
	 */
	public void setAccSecInfoList(List<AccntSecInfo> accSecInfoList) {
		this.accSecInfoList = accSecInfoList;
	}

	/**
	 * @return 投资产品Id
	 */
	public final StringProperty productIdProperty() {
		return productId;
	}

	/**
	 * Read by submit but not filled or copied by any update overload.
	 */
	public final String getProductId() {
		return productIdProperty().get();
	}

	public final void setProductId(String productId) {
		productIdProperty().set(productId);
	}

	public StringProperty portfolioNameProperty() {
		return portfolioName;
	}

	/**
	 * Copied by update(AlgoParam) but not sent by submit.
	 */
	public String getPortfolioName() {
		return portfolioNameProperty().get();
	}

	public void setPortfolioName(String portfolioName) {
		portfolioNameProperty().set(portfolioName);
	}

	public StringProperty instructionPanelTypeProperty() {
		return instructionPanelType;
	}

	/**
	 * Selects the action id passed to newInstruction: "1" or "2", anything else gives 0.
	 */
	public String getInstructionPanelType() {
		return instructionPanelTypeProperty().get();
	}

	public void setInstructionPanelType(String instructionPanelType) {
		instructionPanelTypeProperty().set(instructionPanelType);
	}

	/**
	 * @return 资源号
	 */
	public final StringProperty resourceIdProperty() {
		return resourceId;
	}

	/**
	 * Filled from algorithm-trade base order info; copied by update(AlgoParam).
	 */
	public final String getResourceId() {
		return resourceIdProperty().get();
	}

	public final void setResourceId(String resourceId) {
		resourceIdProperty().set(resourceId);
	}

	/**
	 * @return 参考号
	 */
	public final StringProperty referenceProperty() {
		return reference;
	}

	public final String getReference() {
		return referenceProperty().get();
	}

	public final void setReference(String reference) {
		referenceProperty().set(reference);
	}

	/**
	 * True only when accntLevel is exactly 1; the default 0 and any other level give false.
	 */
	public boolean isSub() {
		if (getAccntLevel() == 1)
			return true;
		else
			return false;
	}

	public final IntegerProperty orderAvailableQuantityProperty() {
		return orderAvailableQuantity;
	}

	/**
	 * Changes only through this setter; no update overload fills or copies it.
	 */
	public final int getOrderAvailableQuantity() {
		return orderAvailableQuantityProperty().get();
	}

	public final void setOrderAvailableQuantity(int orderAvailableQuantity) {
		orderAvailableQuantityProperty().set(orderAvailableQuantity);
	}

	public final DoubleProperty exceedPriceProperty() {
		return exceedPrice;
	}

	public final double getExceedPrice() {
		return exceedPriceProperty().get();
	}

	/**
	 * Filled from the event key above_price_rate.
	 */
	public final void setExceedPrice(double exceedPrice) {
		exceedPriceProperty().set(exceedPrice);
	}

	public final IntegerProperty datumPercentProperty() {
		return datumPercent;
	}

	/**
	 * Filled from the event key base_vol_rate.
	 */
	public final int getDatumPercent() {
		return datumPercentProperty().get();
	}

	public final void setDatumPercent(int datumPercent) {
		datumPercentProperty().set(datumPercent);
	}

	public final IntegerProperty orderIntevelProperty() {
		return orderIntevel;
	}

	/**
	 * Filled from the event key entrust_interval; cancelIntevel comes from withdraw_interval.
	 */
	public final int getOrderIntevel() {
		return orderIntevelProperty().get();
	}

	public final void setOrderIntevel(int orderIntevel) {
		orderIntevelProperty().set(orderIntevel);
	}

	public final IntegerProperty cancelIntevelProperty() {
		return cancelIntevel;
	}

	public final int getCancelIntevel() {
		return cancelIntevelProperty().get();
	}

	public final void setCancelIntevel(int cancelIntevel) {
		cancelIntevelProperty().set(cancelIntevel);
	}

	public final IntegerProperty minitabQtyProperty() {
		return minitabQty;
	}

	/**
	 * Filled from the event key above_price_index.
	 */
	public final int getMinitabQty() {
		return minitabQtyProperty().get();
	}

	public final void setMinitabQty(int minitabQty) {
		minitabQtyProperty().set(minitabQty);
	}

	public final IntegerProperty waveRangProperty() {
		return waveRang;
	}

	/**
	 * Filled from the event key price_limit_range.
	 */
	public final int getWaveRang() {
		return waveRangProperty().get();
	}

	public final void setWaveRang(int waveRang) {
		waveRangProperty().set(waveRang);
	}

	public final IntegerProperty minQtyProperty() {
		return minQty;
	}

	/**
	 * minQty and maxQty come from the event keys min_order_vol and max_order_vol.
	 */
	public final int getMinQty() {
		return minQtyProperty().get();
	}

	public final void setMinQty(int minQty) {
		minQtyProperty().set(minQty);
	}

	public final IntegerProperty maxQtyProperty() {
		return maxQty;
	}

	public final int getMaxQty() {
		return maxQtyProperty().get();
	}

	public final void setMaxQty(int maxQty) {
		maxQtyProperty().set(maxQty);
	}

	public final IntegerProperty orderTimeProperty() {
		return orderTime;
	}

	/**
	 * Filled from the event key max_entrust_num.
	 */
	public final int getOrderTime() {
		return orderTimeProperty().get();
	}

	public final void setOrderTime(int orderTime) {
		orderTimeProperty().set(orderTime);
	}

	public final ObjectProperty<MxNode> pricetermsProperty() {
		return priceterms;
	}

	public final MxNode getPriceterms() {
		return pricetermsProperty().get();
	}

	/**
	 * Replacing the node with null would make update(MEvent) fail whenever base_price_type is
	 * present, because that path writes through the node.
	 */
	public final void setPriceterms(MxNode priceterms) {
		pricetermsProperty().set(priceterms);
	}

	public final ObjectProperty<MxNode> datumQtyProperty() {
		return datumQty;
	}

	public final MxNode getDatumQty() {
		return datumQtyProperty().get();
	}

	/**
	 * The same applies here for base_vol_type: update(MEvent) writes through this node rather than
	 * replacing it.
	 */
	public final void setDatumQty(MxNode datumQty) {
		datumQtyProperty().set(datumQty);
	}

	public final IntegerProperty floatWayProperty() {
		return floatWay;
	}

	/**
	 * Holds the follow-up price-adjust type's enum number; floatNum and floatPercent hold its
	 * value and rate.
	 */
	public final int getFloatWay() {
		return floatWayProperty().get();
	}

	public final void setFloatWay(int floatWay) {
		floatWayProperty().set(floatWay);
	}

	public final DoubleProperty floatNumProperty() {
		return floatNum;
	}

	public final double getFloatNum() {
		return floatNumProperty().get();
	}

	public final void setFloatNum(double floatNum) {
		floatNumProperty().set(floatNum);
	}

	public final DoubleProperty floatPercentProperty() {
		return floatPercent;
	}

	public final double getFloatPercent() {
		return floatPercentProperty().get();
	}

	public final void setFloatPercent(double floatPercent) {
		floatPercentProperty().set(floatPercent);
	}

	public final IntegerProperty diskWayProperty() {
		return diskWay;
	}

	/**
	 * Holds the follow-up quantity-adjust type's enum number; diskNum and diskPercent hold its
	 * value and rate.
	 */
	public final int getDiskWay() {
		return diskWayProperty().get();
	}

	public final void setDiskWay(int diskWay) {
		diskWayProperty().set(diskWay);
	}

	public final DoubleProperty diskNumProperty() {
		return diskNum;
	}

	public final double getDiskNum() {
		return diskNumProperty().get();
	}

	public final void setDiskNum(double diskNum) {
		diskNumProperty().set(diskNum);
	}

	public final DoubleProperty diskPercentProperty() {
		return diskPercent;
	}

	public final double getDiskPercent() {
		return diskPercentProperty().get();
	}

	public final void setDiskPercent(double diskPercent) {
		diskPercentProperty().set(diskPercent);
	}

	/**
	 * Plain int defaulting to 0. It is set together with buy in the message paths but only from
	 * remark in the event path, and the event path reads it to decide which bound the limit price
	 * replaces.
	 */
	public int getSide() {
		return side;
	}

	public void setSide(int side) {
		this.side = side;
	}

	/**
	 * Passed to submitInstruction along with the new instruction id.
	 */
	public String getPostil() {
		return postil;
	}

	public void setPostil(String postil) {
		this.postil = postil;
	}

	/**
	 * Sent as the estimated order amount in both the advice and the instruction.
	 */
	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	/**
	 * When empty, submit uses DateTimeUtils.getDate() instead.
	 */
	public String getInsExpiredDate() {
		return insExpiredDate;
	}

	public void setInsExpiredDate(String insExpiredDate) {
		this.insExpiredDate = insExpiredDate;
	}

	public final IntegerProperty sumMinuteProperty() {
		return sumMinute;
	}

	/**
	 * Filled from remark's sumMinute in the event path.
	 */
	public final int getSumMinute() {
		return sumMinuteProperty().get();
	}

	public final void setSumMinute(int sumMinute) {
		sumMinuteProperty().set(sumMinute);
	}

	public final DoubleProperty marketPercentProperty() {
		return marketPercent;
	}

	/**
	 * Zero selects manual "up#low" parsing of the basket row in update(MEvent); any other value
	 * selects the JSON form with the lp key.
	 */
	public final double getMarketPercent() {
		return marketPercentProperty().get();
	}

	public final void setMarketPercent(double marketPercent) {
		marketPercentProperty().set(marketPercent);
	}

	public final IntegerProperty priceTypeProperty() {
		return priceType;
	}

	/**
	 * Filled from the event key price_type; qtyExposed comes from qty_exposed.
	 */
	public final int getPriceType() {
		return priceTypeProperty().get();
	}

	public final void setPriceType(int priceType) {
		priceTypeProperty().set(priceType);
	}

	public final IntegerProperty qtyExposedProperty() {
		return qtyExposed;
	}

	public final int getQtyExposed() {
		return qtyExposedProperty().get();
	}

	public final void setQtyExposed(int qtyExposed) {
		qtyExposedProperty().set(qtyExposed);
	}

	public int getAlgoNewType() {
		return algoNewType;
	}

	public void setAlgoNewType(int algoNewType) {
		this.algoNewType = algoNewType;
	}

	public final DoubleProperty limitPriceProperty() {
		return limitPrice;
	}

	/**
	 * A positive limit replaces priceLow for SELL and priceUp otherwise, but only inside the
	 * single-row basket branch of update(MEvent).
	 */
	public final double getLimitPrice() {
		return limitPriceProperty().get();
	}

	public final void setLimitPrice(double limitPrice) {
		limitPriceProperty().set(limitPrice);
	}

	public final StringProperty buyTypeProperty() {
		return buyType;
	}

	public final String getBuyType() {
		return buyTypeProperty().get();
	}

	public final void setBuyType(String buyType) {
		buyTypeProperty().set(buyType);
	}

	public final StringProperty sellTypeProperty() {
		return sellType;
	}

	public final String getSellType() {
		return sellTypeProperty().get();
	}

	public final void setSellType(String sellType) {
		sellTypeProperty().set(sellType);
	}

	public final DoubleProperty priceSlipProperty() {
		return priceSlip;
	}

	public final double getPriceSlip() {
		return priceSlipProperty().get();
	}

	public final void setPriceSlip(double priceSlip) {
		priceSlipProperty().set(priceSlip);
	}

	public final StringProperty rollIntervalProperty() {
		return rollInterval;
	}

	/**
	 * Kept as text and not filled or copied by any update overload here.
	 */
	public final String getRollInterval() {
		return rollIntervalProperty().get();
	}

	public final void setRollInterval(String rollInterval) {
		rollIntervalProperty().set(rollInterval);
	}

	public final StringProperty startTimeProperty() {
		return startTime;
	}

	/**
	 * Separate from startHour and startMinute; the event path fills those from start_time and
	 * never touches this property.
	 */
	public final String getStartTime() {
		return startTimeProperty().get();
	}

	public final void setStartTime(String startTime) {
		startTimeProperty().set(startTime);
	}

	public final StringProperty maxPriceDiffProperty() {
		return maxPriceDiff;
	}

	public final String getMaxPriceDiff() {
		return maxPriceDiffProperty().get();
	}

	public final void setMaxPriceDiff(String maxPriceDiff) {
		maxPriceDiffProperty().set(maxPriceDiff);
	}

	/**
	 * May be shared with another AlgoParam after update(AlgoParam), because that copy stores the
	 * same node reference.
	 */
	public MxNode getAlgoTypeNode() {
		return algoTypeNode;
	}

	public void setAlgoTypeNode(MxNode algoTypeNode) {
		this.algoTypeNode = algoTypeNode;
	}
}
