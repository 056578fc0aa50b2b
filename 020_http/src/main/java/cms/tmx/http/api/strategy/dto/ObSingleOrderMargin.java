/*
 * Holds one order's state, mostly as JavaFX properties that views can observe, and refreshes it
 * through update(Object) from another instance or from a SingleOrder or XtSingleOrder record. The
 * public update dispatches on runtime type to a private overload, which writes each field through
 * its setter, so property listeners see the new values. The record overloads round prices and
 * amounts on the way in and build the order-type label with translateOrdType from the record's
 * order type value, instrument market, time-in-force and price levels. equals and hashCode rest
 * only on orderId and ordDate.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.query.marginxt.XtSingleOrder;
import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObSingleOrderMargin extends MxSelObj {

	/**
	 * Plain String rather than a property, so changes to it are not observable; it is one of the
	 * two keys used by equals and hashCode.
	 */
	private String orderId = ""; //委托编号	
	private StringProperty extOrderId = new SimpleStringProperty(""); 	//原始证券委托编号
	
	private Instrument instrument;    
	private ObjectProperty<Side> side = new SimpleObjectProperty<Side>();   	//委托方向
	
	private IntegerProperty orderQty = new SimpleIntegerProperty(0);  	//委托数量
	private DoubleProperty price = new SimpleDoubleProperty(0d);    	//委托价格
	/**
	 * Plain double, not observable; every update overload copies it from its source.
	 */
	private double newPrice; 									//新委托价格
	
	private StringProperty status = new SimpleStringProperty("");	//委托状态描述
	private IntegerProperty cumQty = new SimpleIntegerProperty(0);    			//成交数量
	private DoubleProperty avgPx = new SimpleDoubleProperty(0d);     		//成交均价
	
	private StringProperty ordDate = new SimpleStringProperty("");	//委托日期
	private StringProperty ordTime = new SimpleStringProperty("");	//委托时间
	private StringProperty  errInfo= new SimpleStringProperty("");  	//拒绝信息
	
	private StringProperty investorId = new SimpleStringProperty("");      	//客户编号
	private IntegerProperty wthQty = new SimpleIntegerProperty(0);    			//未成交委托数量
	private StringProperty parentId = new SimpleStringProperty("");     	//母委托编号
	/**
	 * canCancel starts false and every update overload overwrites it. canCancelReplace starts true
	 * and only the update from another ObSingleOrderMargin changes it, so an object refreshed only
	 * from records keeps true.
	 */
	private boolean canCancel = false;    			//是否可取消
	private boolean canCancelReplace = true;    			//是否可改单
	
	private StringProperty investorSecId = new SimpleStringProperty("");   //股东代码
	
	/**
	 * These two account ids have no initial value and stay null until an update copies them.
	 */
	private String extCashAccntId;  						//手工委托
	private String extSecAccntId;     					//手工委托
	
	/**
	 * Plain field. ordTypeDesc below holds the display label, which is derived from it only inside
	 * the record update overloads.
	 */
	private OrdType ordType;        					//订单类型
	private StringProperty ordTypeDesc = new SimpleStringProperty("");
	private StringProperty unit = new SimpleStringProperty("");   /**交易单元**/
	private StringProperty userId = new SimpleStringProperty("");        /**管理用户**/
	private StringProperty userName = new SimpleStringProperty("");        /**管理用户名称**/
	private StringProperty reference = new SimpleStringProperty("");        /**派发引用**/
	private DoubleProperty orderAmount = new SimpleDoubleProperty(0d);        /**委托金额**/
	private DoubleProperty frozenMargin = new SimpleDoubleProperty(0d);        /**委托占用保证金**/
	private DoubleProperty donePercent = new SimpleDoubleProperty(0d);        /**成交进度**/	
	private StringProperty securityId = new SimpleStringProperty("");   //证券代码
	private StringProperty securityName = new SimpleStringProperty("");   //证券名称
	private StringProperty marketIndicator = new SimpleStringProperty("");   //市场
	private StringProperty market = new SimpleStringProperty("");   //市场
	private StringProperty algoId = new SimpleStringProperty(""); 	//算法投资者ID
	

	/**
	 * Starts with an empty Instrument so getInstrument does not return null before the first
	 * update. An update later replaces it with the source's own object, which may be null.
	 */
	public ObSingleOrderMargin(){ instrument = new Instrument();}
	@Override
	public int hashCode() {
		// Standard 31-multiplier combination over the same two fields equals compares. With a null
		// orderId this gives 31 * 31 + ordDate hash, that is 961 + hash of the date string.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((orderId == null) ? 0 : orderId.hashCode());
		result = prime * result
				+ ((ordDate.get() == null) ? 0 : ordDate.get().hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		// getClass comparison means an instance of a subclass never equals an ObSingleOrderMargin,
		// even with the same keys.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObSingleOrderMargin other = (ObSingleOrderMargin) obj;
		if (orderId == null) {
			if (other.orderId != null)
				return false;
		} else if (!orderId.equals(other.orderId))
			return false;
		// ordDate starts as "" rather than null, so the null branch only applies after a null was
		// set.
		if (ordDate.get() == null) {
			if (other.ordDate.get() != null)
				return false;
		} else if (!ordDate.get().equals(other.ordDate.get()))
			return false;
		return true;
	}	

	/**
	 * Inputs of any other type, and null, are ignored and leave every field unchanged.
	 */
	public void update(Object obj){
		if(obj instanceof ObSingleOrderMargin){
			// The cast gives the argument its static type, so the call below resolves to the
			// matching private overload. Without it, the call would resolve to this method again
			// and recurse without end.
			ObSingleOrderMargin s = ObSingleOrderMargin.class.cast(obj);
			update(s);
		}else if(obj instanceof SingleOrder){
			SingleOrder s = SingleOrder.class.cast(obj);
			update(s);
		}else if(obj instanceof XtSingleOrder){
			XtSingleOrder s = XtSingleOrder.class.cast(obj);
			update(s);
		}
	}
	
	/**
	 * Copies every field, including canCancelReplace and ordTypeDesc, with no rounding or
	 * translation, so the two objects then match on equals.
	 */
	private void update(ObSingleOrderMargin o){
        		
		setOrderId(o.getOrderId());
		setExtOrderId(o.getExtOrderId());
		// Stores the source's Instrument reference, so both objects share one Instrument
		// afterwards.
		setInstrument(o.getInstrument());
		setAlgoId(o.getAlgoId());
		setSide(o.getSide());
		setOrderQty(o.getOrderQty());
		setPrice(o.getPrice());
		setCumQty(o.getCumQty());
		setErrInfo(o.getErrInfo());
		setOrdDate(o.getOrdDate());
		setOrdTime(o.getOrdTime());
		setStatus(o.getStatus());
		setAvgPx(o.getAvgPx());
		setParentId(o.getParentId());
		setCanCancel(o.isCanCancel());
		setCanCancelReplace(o.isCanCancelReplace());
		setInvestorId(o.getInvestorId());
		setInvestorSecId(o.getInvestorSecId());
		setWthQty(o.getWthQty());
		setNewPrice(o.getNewPrice());
		setExtCashAccntId(o.getExtCashAccntId());
		setOrdType(o.getOrdType());
		setOrdTypeDesc(o.getOrdTypeDesc());
		
		setExtSecAccntId(o.getExtSecAccntId());
		setUnit(o.getUnit());
		setUserId(o.getUserId());
		setUserName(o.getUserName());
		setReference(o.getReference());
		setDonePercent(o.getDonePercent());
		setOrderAmount(o.getOrderAmount());
		setFrozenMargin(o.getFrozenMargin());

		setSecurityId(o.getSecurityId());
		setSecurityName(o.getSecurityName());
		setMarket(o.getMarket());
		setMarketIndicator(o.getMarketIndicator());
	}	
	
	
	/**
	 * Copies the record's fields but leaves canCancelReplace at its previous value. getOrdStatus
	 * is dereferenced directly here, unlike in the XtSingleOrder overload.
	 */
	private void update(SingleOrder o){		
		setOrderId(o.getOrderId());
		setExtOrderId(o.getExtOrderId());
		setInstrument(o.getInstrument());
		setAlgoId(o.getAlgoId());
		setSide(o.getSide());
		// The quantity is narrowed to int by the cast.
		setOrderQty((int) o.getOrderQty());
		// Rounds to three decimals: 10.12345 becomes 10123.45, rounds to 10123, and then divides
		// back to 10.123.
		setPrice( Math.round(o.getPrice()*1000d)/1000d);
		// The stored status is the description text of the record's status, not the status object.
		setStatus(o.getOrdStatus().getDes());
		setCumQty((int) o.getCumQty());
		setErrInfo(o.getErrInfo());
		setOrdDate(o.getOrdDate());
		setOrdTime(o.getOrdTime());
		// Average price keeps four decimals: 9.87654 becomes 98765.4, rounds to 98765, and then
		// divides back to 9.8765.
		setAvgPx(Math.round(o.getAvgPx()*10000d)/10000d);
		setParentId(o.getParentId());
		setCanCancel(o.isCanCancel());
		setInvestorId(o.getInvestorId());
		setInvestorSecId(o.getInvestorSecId());
		setWthQty(o.getWthQty());
		setNewPrice(o.getNewPrice());
		setExtCashAccntId(o.getExtCashAccntId());
		setOrdType(o.getOrdType());
		// The label is computed from the record, not copied, so it follows translateOrdType's
		// rules below.
		setOrdTypeDesc(translateOrdType(o));
		setExtSecAccntId(o.getExtSecAccntId());
		setDonePercent(o.getDonePercent());
		
		setUnit(o.getUnit());
		setUserId(o.getUserId());
		setReference(o.getReference());
		// Amount and frozen margin use the same three-decimal rounding as price.
		setOrderAmount(Math.round(o.getOrderAmount()*1000d)/1000d);
		setFrozenMargin(Math.round(o.getFrozenMargin()*1000d)/1000d);
		setSecurityId(o.getSecurityId());
		setSecurityName(o.getSecurityName());
		setMarket(o.getMarket());
		setMarketIndicator(o.getMarketIndicator());
		
		setUserName(o.getUserName());	
		
	}
	
	/**
	 * Unlike the SingleOrder overload, this one does not touch algoId, parentId or
	 * canCancelReplace, so those keep whatever an earlier update set.
	 */
	private void update(XtSingleOrder o){		
		setOrderId(o.getOrderId());
		setExtOrderId(o.getExtOrderId());
		setInstrument(o.getInstrument());
		setSide(o.getSide());
		setOrderQty((int) o.getOrderQty());
		setPrice( Math.round(o.getPrice()*1000d)/1000d);
		// A null status leaves the previous status text in place instead of clearing it.
		if( o.getOrdStatus()!=null)
			setStatus(o.getOrdStatus().getDes());
		setCumQty((int) o.getCumQty());
		setErrInfo(o.getErrInfo());		
		setOrdDate(o.getOrdDate());
		setOrdTime(o.getOrdTime());
		setAvgPx( Math.round(o.getAvgPx()*10000d)/10000d);
		setCanCancel(o.isCanCancel());
		setInvestorId(o.getInvestorId());
		setInvestorSecId(o.getInvestorSecId());
		setWthQty(o.getWthQty());
		setNewPrice(o.getNewPrice());
		setExtCashAccntId(o.getExtCashAccntId());
		setOrdType(o.getOrdType());
		setOrdTypeDesc(translateOrdType(o));
		setExtSecAccntId(o.getExtSecAccntId());
		setDonePercent(o.getDonePercent());
		setUnit(o.getUnit());
		setUserId(o.getUserId());
		setReference(o.getReference());
		setOrderAmount(Math.round(o.getOrderAmount()*1000d)/1000d);
		setFrozenMargin(Math.round(o.getFrozenMargin()*1000d)/1000d);		
		setSecurityId(o.getSecurityId());
		setSecurityName(o.getSecurityName());
		setMarket(o.getMarket());
		setMarketIndicator(o.getMarketIndicator());
		setUserName(o.getUserName());
	}
	/**
	 * 翻译委托类型
	 */
	private String translateOrdType(SingleOrder en) {
		// Builds the label in steps. A null order type gives "". The value "50" or "80" gives a
		// fixed label. The value "49" builds a market-order label from the instrument's market,
		// tif and max price levels. Any other value gives "".
		if (en.getOrdType() == null) {
			return "";
		}
		
		if ("50".equals(en.getOrdType().getValue())) {
			return "限价";
		}
		if ("80".equals(en.getOrdType().getValue())) {
			return "盘后固定价";
		}
		if ("49".equals(en.getOrdType().getValue())) {
			// The prefix already ends in a dash, so the labels appended below carry none. When no
			// branch matches, for example a market other than XSHE or XSHG, the result is the bare
			// prefix with its trailing dash.
			StringBuilder sb = new StringBuilder("市价-");
			if ("XSHE".equals(en.getInstrument().getMarket())) {
				//深圳市价类型描述
				switch (en.getTif()) {
					// Under XSHE, tif '0' is labelled only for levels 1 or 0 and tif '3' only for
					// levels 0 or 5. tif '4' is labelled regardless of levels, and any other tif
					// appends nothing.
					case '0':
						if (en.getMaxPriceLevels() == 1) {
							sb.append("对方最优价");
						} else if (en.getMaxPriceLevels() == 0) {
							sb.append("本方最优价");
						}
						break;
					case '4':
						sb.append("全额成交或撤销");
						break;
					case '3':
						if (en.getMaxPriceLevels() == 0) {
							sb.append("即时成交剩余撤销");
						} else if (en.getMaxPriceLevels() == 5) {
							sb.append("五档即成剩撤");
						}
						break;
				}
			} else if ("XSHG".equals(en.getInstrument().getMarket())) {
				if ('0' == en.getTif()) {//有效时间类型
					// For security ids starting with "688", the order price rounded to two
					// decimals is appended even when the level matches no case. For example,
					// levels 2 with price 12.346 gives the prefix followed by "12.35".
					// StringBuilder.append(double) prints 12.0 as "12.0".
					if(en.getInstrument().getSecurityId().startsWith("688")) {
						switch (en.getMaxPriceLevels()) {
						case 0:
							sb.append("本方最优价-保护价格-");
							break;
						case 1:
							sb.append("对手方最优价-保护价格-");
							break;
						case 5:
							sb.append("五档即成转限价-保护价格-");
							break;							
						}
						sb.append(Math.round(en.getPrice()*100d)/100d);
					} else {
					
					switch (en.getMaxPriceLevels()) {
					case 0:
						sb.append("本方最优价");
						break;
					case 1:
						sb.append("对手方最优价");
						break;
					case 5:
						sb.append("五档即成转限价");
						break;
					}
					}
				} else if ('3' == en.getTif()) {
					// Under XSHG, tif '3' is labelled only when levels is 5. The "688" ids again
					// get the two-decimal price appended.
					if (5 == en.getMaxPriceLevels()) {
						if(en.getInstrument().getSecurityId().startsWith("688")) {
							sb.append("五档即成剩撤-保护价格-");
							sb.append(Math.round(en.getPrice()*100d)/100d);
						}else
							sb.append("五档即成剩撤");
					}
				}
			}
			return sb.toString();
		}
		return	"";	
	}
	
	/**
	 * 翻译委托类型
	 */
	private String translateOrdType(XtSingleOrder en) {
		// Same decision tree as the SingleOrder version. Here the prefix has no dash and each
		// appended label starts with one, so an unmatched market-order case returns the prefix
		// alone with no trailing dash.
		if (en.getOrdType() == null) {
			return "";
		}
		
		if ("50".equals(en.getOrdType().getValue())) {
			return "限价";
		}
		if ("80".equals(en.getOrdType().getValue())) {
			return "盘后固定价";
		}
		if ("49".equals(en.getOrdType().getValue())) {
			StringBuilder sb = new StringBuilder("市价");
			if ("XSHE".equals(en.getInstrument().getMarket())) {
				//深圳市价类型描述
				switch (en.getTif()) {
					case '0':
						if (en.getMaxPriceLevels() == 1) {
							sb.append("-对方最优价");
						} else if (en.getMaxPriceLevels() == 0) {
							sb.append("-本方最优价");
						}
						break;
					case '4':
						sb.append("-全额成交或撤销");
						break;
					case '3':
						if (en.getMaxPriceLevels() == 0) {
							sb.append("-即时成交剩余撤销");
						} else if (en.getMaxPriceLevels() == 5) {
							sb.append("-五档即成剩撤");
						}
						break;
				}
			} else if ("XSHG".equals(en.getInstrument().getMarket())) {
				if ('0' == en.getTif()) {//有效时间类型
					if(en.getInstrument().getSecurityId().startsWith("688")) {
						switch (en.getMaxPriceLevels()) {
						case 0:
							sb.append("-本方最优价-保护价格-");
							break;
						case 1:
							sb.append("-对手方最优价-保护价格-");
							break;
						case 5:
							sb.append("-五档即成转限价-保护价格-");
							break;							
						}
						// Same two-decimal rounding of the order price as in the SingleOrder
						// version.
						sb.append(Math.round(en.getPrice()*100d)/100d);
					} else {
					
					switch (en.getMaxPriceLevels()) {
					case 0:
						sb.append("-本方最优价");
						break;
					case 1:
						sb.append("-对手方最优价");
						break;
					case 5:
						sb.append("-五档即成转限价");
						break;
					}
					}
				} else if ('3' == en.getTif()) {
					if (5 == en.getMaxPriceLevels()) {
						if(en.getInstrument().getSecurityId().startsWith("688")) {
							sb.append("-五档即成剩撤-保护价格-");
							sb.append(Math.round(en.getPrice()*100d)/100d);
						}else
							sb.append("-五档即成剩撤");
					}
				}
			}
			return sb.toString();
		}
		return	"";	
	}	

	/**
	 * Each property field has a final trio of accessor, getter and setter that all go through the
	 * same property object, so bindings made on the accessor see values written by update.
	 */
	public final StringProperty extOrderIdProperty() {
		return this.extOrderId;
	}
	

	public final String getExtOrderId() {
		return this.extOrderIdProperty().get();
	}
	

	public final void setExtOrderId(final String extOrderId) {
		this.extOrderIdProperty().set(extOrderId);
	}
	

	public final ObjectProperty<Side> sideProperty() {
		return this.side;
	}
	

	public final Side getSide() {
		return this.sideProperty().get();
	}
	

	public final void setSide(final Side side) {
		this.sideProperty().set(side);
	}
	

	public final IntegerProperty orderQtyProperty() {
		return this.orderQty;
	}
	

	public final int getOrderQty() {
		return this.orderQtyProperty().get();
	}
	

	public final void setOrderQty(final int orderQty) {
		this.orderQtyProperty().set(orderQty);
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
	

	public final IntegerProperty cumQtyProperty() {
		return this.cumQty;
	}
	

	public final int getCumQty() {
		return this.cumQtyProperty().get();
	}
	

	public final void setCumQty(final int cumQty) {
		this.cumQtyProperty().set(cumQty);
	}
	

	public final DoubleProperty avgPxProperty() {
		return this.avgPx;
	}
	

	public final double getAvgPx() {
		return this.avgPxProperty().get();
	}
	

	public final void setAvgPx(final double avgPx) {
		this.avgPxProperty().set(avgPx);
	}
	

	public final StringProperty ordDateProperty() {
		return this.ordDate;
	}
	

	public final String getOrdDate() {
		return this.ordDateProperty().get();
	}
	

	public final void setOrdDate(final String ordDate) {
		this.ordDateProperty().set(ordDate);
	}
	

	public final StringProperty ordTimeProperty() {
		return this.ordTime;
	}
	

	public final String getOrdTime() {
		return this.ordTimeProperty().get();
	}
	

	public final void setOrdTime(final String ordTime) {
		this.ordTimeProperty().set(ordTime);
	}
	

	public final StringProperty errInfoProperty() {
		return this.errInfo;
	}
	

	public final String getErrInfo() {
		return this.errInfoProperty().get();
	}
	

	public final void setErrInfo(final String errInfo) {
		this.errInfoProperty().set(errInfo);
	}
	

	public final StringProperty investorIdProperty() {
		return this.investorId;
	}
	

	public final String getInvestorId() {
		return this.investorIdProperty().get();
	}
	

	public final void setInvestorId(final String investorId) {
		this.investorIdProperty().set(investorId);
	}
	

	public final IntegerProperty wthQtyProperty() {
		return this.wthQty;
	}
	

	public final int getWthQty() {
		return this.wthQtyProperty().get();
	}
	

	public final void setWthQty(final int wthQty) {
		this.wthQtyProperty().set(wthQty);
	}
	

	public final StringProperty parentIdProperty() {
		return this.parentId;
	}
	

	public final String getParentId() {
		return this.parentIdProperty().get();
	}
	

	public final void setParentId(final String parentId) {
		this.parentIdProperty().set(parentId);
	}
	

	public final StringProperty investorSecIdProperty() {
		return this.investorSecId;
	}
	

	public final String getInvestorSecId() {
		return this.investorSecIdProperty().get();
	}
	

	public final void setInvestorSecId(final String investorSecId) {
		this.investorSecIdProperty().set(investorSecId);
	}
	public String getOrderId() {
		return orderId;
	}

	/**
	 * Changing orderId, or ordDate, alters hashCode, so an object changed this way while held in a
	 * hash-based collection can no longer be found there.
	 */
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	/**
	 * Stores the reference as given, null included. translateOrdType reads the source record's
	 * Instrument, not this field.
	 */
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public double getNewPrice() {
		return newPrice;
	}

	public void setNewPrice(double newPrice) {
		this.newPrice = newPrice;
	}
	public boolean isCanCancel() {
		return canCancel;
	}

	public void setCanCancel(boolean canCancel) {
		this.canCancel = canCancel;
	}

	public String getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public OrdType getOrdType() {
		return ordType;
	}

	/**
	 * Does not refresh ordTypeDesc. The label changes only through setOrdTypeDesc or a record
	 * update.
	 */
	public void setOrdType(OrdType ordType) {
		this.ordType = ordType;
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}
	

	public final StringProperty ordTypeDescProperty() {
		return this.ordTypeDesc;
	}
	

	public final String getOrdTypeDesc() {
		return this.ordTypeDescProperty().get();
	}
	

	public final void setOrdTypeDesc(final String ordTypeDesc) {
		this.ordTypeDescProperty().set(ordTypeDesc);
	}
	

	public final StringProperty unitProperty() {
		return this.unit;
	}
	

	public final String getUnit() {
		return this.unitProperty().get();
	}
	

	public final void setUnit(final String unit) {
		this.unitProperty().set(unit);
	}
	

	public final StringProperty userIdProperty() {
		return this.userId;
	}
	

	public final String getUserId() {
		return this.userIdProperty().get();
	}
	

	public final void setUserId(final String userId) {
		this.userIdProperty().set(userId);
	}
	

	public final StringProperty userNameProperty() {
		return this.userName;
	}
	

	public final String getUserName() {
		return this.userNameProperty().get();
	}
	

	public final void setUserName(final String userName) {
		this.userNameProperty().set(userName);
	}
	

	public final StringProperty referenceProperty() {
		return this.reference;
	}
	

	public final String getReference() {
		return this.referenceProperty().get();
	}
	

	public final void setReference(final String reference) {
		this.referenceProperty().set(reference);
	}
	

	public final DoubleProperty orderAmountProperty() {
		return this.orderAmount;
	}
	

	public final double getOrderAmount() {
		return this.orderAmountProperty().get();
	}
	

	public final void setOrderAmount(final double orderAmount) {
		this.orderAmountProperty().set(orderAmount);
	}
	

	public final DoubleProperty donePercentProperty() {
		return this.donePercent;
	}
	

	public final double getDonePercent() {
		return this.donePercentProperty().get();
	}
	

	public final void setDonePercent(final double donePercent) {
		this.donePercentProperty().set(donePercent);
	}
	

	public final DoubleProperty frozenMarginProperty() {
		return this.frozenMargin;
	}
	

	public final double getFrozenMargin() {
		return this.frozenMarginProperty().get();
	}
	

	public final void setFrozenMargin(final double frozenMargin) {
		this.frozenMarginProperty().set(frozenMargin);
	}
	

	public final StringProperty statusProperty() {
		return this.status;
	}
	

	public final String getStatus() {
		return this.statusProperty().get();
	}
	

	public final void setStatus(final String status) {
		this.statusProperty().set(status);
	}
	/**
	 * Only setCanCancelReplace and the update from another ObSingleOrderMargin change this value.
	 */
	public boolean isCanCancelReplace() {
		return canCancelReplace;
	}
	public void setCanCancelReplace(boolean canCancelReplace) {
		this.canCancelReplace = canCancelReplace;
	}
	
	
	public final StringProperty securityIdProperty() {
		return this.securityId;
	}
	

	public final String getSecurityId() {
		return this.securityIdProperty().get();
	}
	

	public final void setSecurityId(final String securityId) {
		this.securityIdProperty().set(securityId);
	}
	

	public final StringProperty securityNameProperty() {
		return this.securityName;
	}
	

	public final String getSecurityName() {
		return this.securityNameProperty().get();
	}
	

	public final void setSecurityName(final String securityName) {
		this.securityNameProperty().set(securityName);
	}
	

	public final StringProperty marketIndicatorProperty() {
		return this.marketIndicator;
	}
	

	public final String getMarketIndicator() {
		return this.marketIndicatorProperty().get();
	}
	

	public final void setMarketIndicator(final String marketIndicator) {
		this.marketIndicatorProperty().set(marketIndicator);
	}
	

	/**
	 * The market and marketIndicator properties are copied as separate values from the source. The
	 * market checks in translateOrdType use the record's Instrument, not these properties.
	 */
	public final StringProperty marketProperty() {
		return this.market;
	}
	

	public final String getMarket() {
		return this.marketProperty().get();
	}
	

	public final void setMarket(final String market) {
		this.marketProperty().set(market);
	}
	

	public final StringProperty algoIdProperty() {
		return this.algoId;
	}
	

	public final String getAlgoId() {
		return this.algoIdProperty().get();
	}
	

	/**
	 * The XtSingleOrder update never sets algoId, so this setter and the other two update
	 * overloads are the only ways it changes.
	 */
	public final void setAlgoId(final String algoId) {
		this.algoIdProperty().set(algoId);
	}


}
