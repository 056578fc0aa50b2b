/*
 * Holds one basket algorithm order as a JavaFX-bindable model, filled either by copying another
 * instance or from an MEvent message. update(Object) picks one of two private update overloads by
 * the argument's runtime type. Both write into the same properties. The MEvent path also parses a
 * JSON string of extra fields to get executed counts, percentages, an instruction id and a flag.
 * Status and type are MxNode objects built in the constructor, and both update paths call setRaw
 * on them, so they must exist first. Equality and hashing depend on the id alone.
 */
package cms.tmx.entity.trade.basket;

import cms.tmx.core.MEvent;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 篮子算法策略
 */
public class BasketAlgoStrategy extends MxObject {

	/**
	 * Creates the status and type nodes up front so every update can call setRaw on them;
	 * replacing either with null through the setters would make a later update throw.
	 */
	public BasketAlgoStrategy() {
		MxNode data = MxNodeFactory.create(STRATEGY_STATUS, STRATEGY_STATUS_Q);
		setStatus(data);

		data = MxNodeFactory.create(STRATEGY_TYPE, STRATEGY_TYPE_Q);
		setType(data);
	}

	/**
	 * Copies raw codes into this object's own status and type nodes rather than swapping the
	 * nodes, so anything bound to those nodes keeps seeing the same instances.
	 */
	private void update(BasketAlgoStrategy update) {
		getStatus().setRaw(update.getStatus().getRaw());
		getType().setRaw(update.getType().getRaw());
		id.set(update.getId());
		exeBuy.set(update.getExeBuy());
		dealBuy.set(update.getDealBuy());
		exeSell.set(update.getExeSell());
		dealSell.set(update.getDealSell());
		orderStartTime.set(update.getOrderStartTime());
		orderEndTime.set(update.getOrderEndTime());

		errorMsg.set(update.getErrorMsg());
		bizAcct.set(update.getBizAcct());
		// exType and exStatus are copied as the source stored them, not recomputed from the nodes.
		this.setExType(update.getExType());
		this.setExStatus(update.getExStatus());
		this.setInvestorId(update.getInvestorId());
		this.setInstructionId(update.getInstructionId());
	}

	/** 执行类型 **/
	public static final String STRATEGY_TYPE = "strategy_type";
	public static final String STRATEGY_TYPE_Q = "1";
	private ObjectProperty<MxNode> type = new SimpleObjectProperty<>();

	public final ObjectProperty<MxNode> typeProperty() {
		return type;
	}

	public final MxNode getType() {
		return typeProperty().get();
	}

	public final void setType(MxNode type) {
		typeProperty().set(type);
	}

	/** 策略状态 **/
	public static final String STRATEGY_STATUS = "strategy_status";
	public static final String STRATEGY_STATUS_Q = "1";
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<>();

	public final ObjectProperty<MxNode> statusProperty() {
		return status;
	}

	public final MxNode getStatus() {
		return statusProperty().get();
	}

	public final void setStatus(MxNode status) {
		statusProperty().set(status);
	}

	/** 算法ID **/
	private StringProperty id = new SimpleStringProperty("");

	public final StringProperty idProperty() {
		return id;
	}

	public final String getId() {
		return idProperty().get();
	}

	public final void setId(String id) {
		idProperty().set(id);
	}

	/** 算法开始时间 **/
	private StringProperty orderStartTime = new SimpleStringProperty("");

	public final StringProperty orderStartTimeProperty() {
		return orderStartTime;
	}

	public final String getOrderStartTime() {
		return orderStartTimeProperty().get();
	}

	public final void setOrderStartTime(String orderStartTime) {
		orderStartTimeProperty().set(orderStartTime);
	}

	/** 算法结束时间 **/
	private StringProperty orderEndTime = new SimpleStringProperty("");

	public final StringProperty orderEndTimeProperty() {
		return orderEndTime;
	}

	public final String getOrderEndTime() {
		return orderEndTimeProperty().get();
	}

	public final void setOrderEndTime(String orderEndTime) {
		orderEndTimeProperty().set(orderEndTime);
	}

	/** 异常信息 **/
	private StringProperty errorMsg = new SimpleStringProperty("");

	public final StringProperty errorMsgProperty() {
		return errorMsg;
	}

	public final String getErrorMsg() {
		return errorMsgProperty().get();
	}

	public final void setErrorMsg(String errorMsg) {
		errorMsgProperty().set(errorMsg);
	}

	/** 投资账户 **/
	private StringProperty bizAcct = new SimpleStringProperty("");

	public final StringProperty bizAcctProperty() {
		return bizAcct;
	}

	public final String getBizAcct() {
		return bizAcctProperty().get();
	}

	public final void setBizAcct(String bizAcct) {
		bizAcctProperty().set(bizAcct);
	}

	/**
	 * Uses only the id, matching equals; a null id gives 31 * 1 + 0 = 31. Since id is a mutable
	 * property, an instance's id must not change while it sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id.get() == null) ? 0 : id.get().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BasketAlgoStrategy other = (BasketAlgoStrategy) obj;
		if (id.get() == null) {
			if (other.id.get() != null)
				return false;
		} else if (!id.get().equals(other.id.get()))
			return false;
		return true;
	}

	/**
	 * Arguments of any other type, and null, fall through both instanceof checks and leave the
	 * object unchanged.
	 */
	public void update(Object obj) {
		if (obj instanceof BasketAlgoStrategy) {
			BasketAlgoStrategy basket = BasketAlgoStrategy.class.cast(obj);
			update(basket);
		} else if (obj instanceof MEvent) {
			MEvent basket = MEvent.class.cast(obj);
			update(basket);
		}
	}

	/**
	 * Maps the message's named string fields onto the properties; status and type receive raw
	 * codes, and their display values are read back further down.
	 */
	private void update(MEvent update) {
		getStatus().setRaw(update.getStr("algo_status"));
		getType().setRaw(update.getStr("algo_type"));
		id.set(update.getStr("algo_order_id"));
		orderDate.set(update.getStr("entrust_date"));
		orderStartTime.set(update.getStr("entrust_time"));
		// The end time is taken from update_time only for raw status codes 2, 3 and 5; for any
		// other status the previous end time is kept.
		if ((this.getStatus().getRaw().equals("2")) || (this.getStatus().getRaw().equals("3")) || (this.getStatus().getRaw().equals("5"))) {
			orderEndTime.set(update.getStr("update_time"));
		}
		errorMsg.set(update.getStr("remark"));
		bizAcct.set(update.getStr("biz_acct"));

		String extraObj = update.getStr("extra_fields");

		// Gson returns null for a null or empty extra_fields string, so the fields read from json
		// are only updated when it is present.
		JsonObject json = new Gson().fromJson(extraObj, JsonObject.class);
		if (json != null) {
			// Executed quantities are read as integers from the extra-fields JSON.
			dealBuy.set(json.get("buy_executed_qty").getAsInt());
			dealSell.set(json.get("sale_executed_qty").getAsInt());

			// The JSON holds fractions; multiplying by 100 and rounding to two places turns, for
			// example, 0.25 into 25.0, which is then formatted with two digits.
			double buyPercent = json.get("buy_executed_percent").getAsDouble() * 100;
			exeBuy.set(convert(buyPercent, 2));
			double sellPercent = json.get("sale_executed_percent").getAsDouble() * 100;
			exeSell.set(convert(sellPercent, 2));
		}
		// Runs after the setRaw calls above, so exType and exStatus take the values the nodes give
		// for the codes just set, whether or not extra fields were present.
		this.setExType(this.getType().getValue());
		this.setExStatus(this.getStatus().getValue());
		this.setInvestorId(update.getStr("investorId"));
		// gateway_data is split on '#', and the seventh part (index 6) becomes the instruction id;
		// with fewer than seven parts the old instruction id is kept.
		if (json != null && json.get("gateway_data") != null) {
			String[] temp = json.get("gateway_data").getAsString().split("#");
			if (temp.length >= 7) {
				this.setInstructionId(temp[6]);
			}
		}
		// remark inside the extra fields is itself a JSON string and is parsed a second time.
		// derict is set true only when adj_type is "1" and is never set back to false here, so
		// once true it stays true across later updates.
		if (json != null && json.get("remark") != null) {
			JsonObject remarkJson = new Gson().fromJson(json.get("remark").getAsString(), JsonObject.class);
			if (remarkJson.get("adj_type") != null && "1".equals(remarkJson.get("adj_type").getAsString())) {
				this.setDerict(true);
			}
		}
	}

	/**
	 * 浮点转字符串,四舍五入
	 */
	private String convert(double f, int point) {
		// new BigDecimal(double) keeps the exact binary value of f, so HALF_UP rounding works on
		// that value rather than on its shortest decimal form.
		BigDecimal db = new BigDecimal(f);
		double ret = db.setScale(point, BigDecimal.ROUND_HALF_UP).doubleValue();
		return StringUtils.toStr(ret, point);
	}

	/** 委托日期 **/
	private StringProperty orderDate = new SimpleStringProperty("");

	public final StringProperty orderDateProperty() {
		return orderDate;
	}

	public final String getOrderDate() {
		return orderDateProperty().get();
	}

	public final void setOrderDate(String orderDate) {
		orderDateProperty().set(orderDate);
	}

	/** 买入执行进度 **/
	private StringProperty exeBuy = new SimpleStringProperty("");

	public final StringProperty exeBuyProperty() {
		return exeBuy;
	}

	public final String getExeBuy() {
		return exeBuyProperty().get();
	}

	public final void setExeBuy(String exeBuy) {
		exeBuyProperty().set(exeBuy);
	}

	private StringProperty exeSell = new SimpleStringProperty("");

	public final StringProperty exeSellProperty() {
		return exeSell;
	}

	public final String getExeSell() {
		return exeSellProperty().get();
	}

	public final void setExeSell(String exeSell) {
		exeSellProperty().set(exeSell);
	}

	/** 买入完成笔数 **/
	private IntegerProperty dealBuy = new SimpleIntegerProperty();

	public final IntegerProperty dealBuyProperty() {
		return dealBuy;
	}

	public final int getDealBuy() {
		return dealBuyProperty().get();
	}

	public final void setDealBuy(int dealBuy) {
		dealBuyProperty().set(dealBuy);
	}

	private IntegerProperty dealSell = new SimpleIntegerProperty();

	public final IntegerProperty dealSellProperty() {
		return dealSell;
	}

	public final int getDealSell() {
		return dealSellProperty().get();
	}

	public final void setDealSell(int dealSell) {
		dealSellProperty().set(dealSell);
	}

	/**
	 * beLong is only ever set through its setter; neither update path touches it.
	 */
	private String beLong;

	public String getBeLong() {
		return beLong;
	}

	public void setBeLong(String beLong) {
		this.beLong = beLong;
	}

	/**
	 * exType and exStatus are plain strings, not properties, so changes to them do not notify
	 * bindings.
	 */
	private String exType;
	private String exStatus;

	public String getExType() {
		return exType;
	}

	public void setExType(String exType) {
		this.exType = exType;
	}

	public String getExStatus() {
		return exStatus;
	}

	public void setExStatus(String exStatus) {
		this.exStatus = exStatus;
	}

	/**
	 * investorId is overwritten from the message's investorId field on every MEvent update.
	 */
	private String investorId = "";

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	/**
	 * instructionId starts empty and is replaced only when gateway_data has at least seven parts
	 * or a copy update sets it.
	 */
	private String instructionId = "";

	public String getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
	}

	/**
	 * derict starts false; the MEvent path can only set it true, while a copy update leaves it as
	 * is.
	 */
	private boolean derict = false;

	public boolean isDerict() {
		return derict;
	}

	public void setDerict(boolean derict) {
		this.derict = derict;
	}

}
