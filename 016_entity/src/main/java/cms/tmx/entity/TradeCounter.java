package cms.tmx.entity;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.trade.PMiscService;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Observable row model for one trade counter. secExchange is derived from exchange through a
 * shared MxNode lookup.
 */
@Creatable
public class TradeCounter extends MxChgObj implements Comparable<Object> {


	/** 交易柜台ID */
	private StringProperty id = new SimpleStringProperty("");

	private StringProperty name = new SimpleStringProperty("");

	/** 经纪商编号 */
	private StringProperty brokerId = new SimpleStringProperty("");

	/**
	 * 经纪商名称
	 */
	private StringProperty brokerName = new SimpleStringProperty("");

	/** 支持的业务范围 */
	private StringProperty supportBusiness = new SimpleStringProperty("");

	/**
	 * 备注
	 */
	private StringProperty remark = new SimpleStringProperty("");

	/**
	 * 柜台地址
	 */
	private StringProperty address = new SimpleStringProperty("");

	/**
	 * 柜台地址名称
	 */
	private StringProperty addressName = new SimpleStringProperty("");

	/** 交易柜台支持的市场 */
	private StringProperty exchange = new SimpleStringProperty("");
	
	/** 交易柜台支持的市场 */
	private StringProperty secExchange = new SimpleStringProperty("");
	

	/** 是否需要清算 */
	private StringProperty needClear = new SimpleStringProperty("");

	/** 交易柜台ID */
	private StringProperty counterId = new SimpleStringProperty("");

	/** 交易柜台名称 */
	private StringProperty counterName = new SimpleStringProperty("");

	/**
	 * Injected by the e4 context, which only happens when the instance is created through that
	 * context.
	 */
	@Inject
	private MObjFactory of;

	public static final String MARKET_CODE = "market_code";

	/**
	 * Static, so every instance shares one node, and each init() replaces it. marketParse() reads
	 * it without locking, so calls from several threads can mix up their lookups.
	 */
	private static MxNode nodeMar;
	
	/**
	 * Must run before any update, because marketParse() dereferences nodeMar.
	 */
	@PostConstruct
	public void init() {
		nodeMar = MxNodeFactory.create(MARKET_CODE, "");
	}

	/**
	 * Splits exchange on commas, maps each code through nodeMar, and strips the list brackets. For
	 * example, "A,B" becomes "[a, b]" and then "a, b", where a and b are the looked-up values. An
	 * empty exchange still yields one empty element.
	 */
	private String marketParse() {
		String[] list = this.getExchange().split(",");
		List<String> listName = new LinkedList<String>();
		for (String english : list) {
			nodeMar.setRaw(english);
			listName.add(nodeMar.getValue());
		}
		String strName = listName.toString();
		return  strName.substring(1,strName.length()-1);
	}
	
	/**
	 * Only the message path fires changed(). A copy from another TradeCounter stays silent, and
	 * other argument types are ignored.
	 */
	public void update(Object obj) {
		if (obj instanceof PMiscService.TradeCounter) {
			PMiscService.TradeCounter plateForm = PMiscService.TradeCounter.class.cast(obj);
			update(plateForm);
			changed();
		} else if (obj instanceof TradeCounter) {
			TradeCounter b = TradeCounter.class.cast(obj);
			update(b);
		}
	}

	/**
	 * Both id and counterId take the message's counterId, and name and counterName both take
	 * counterName. The boolean needClear is stored as display text, "是" or "否".
	 */
	private void update(final PMiscService.TradeCounter counter) {
		setId(counter.getCounterId());
		setName(counter.getCounterName());
		setBrokerId(counter.getBrokerId());
		setBrokerName(counter.getBrokerName());
		setSupportBusiness(counter.getSupportBusiness());
		setRemark(counter.getRemark());
		setAddress(counter.getAddress());
		setAddressName(counter.getAddressName());
		// exchange has to be set before marketParse() runs, since the parse reads this object's
		// exchange and not the argument's.
		setExchange(counter.getExchange());
		setSecExchange(marketParse());
		setCounterId(counter.getCounterId());
		setCounterName(counter.getCounterName());
		setNeedClear(counter.getNeedClear() ? "是" : "否");
	}

	/**
	 * needClear is copied as the text already stored. secExchange is recomputed from the exchange
	 * just copied rather than copied over.
	 */
	private void update(final TradeCounter counter) {
		setId(counter.getId());
		setName(counter.getName());
		setBrokerId(counter.getBrokerId());
		setBrokerName(counter.getBrokerName());
		setSupportBusiness(counter.getSupportBusiness());
		setRemark(counter.getRemark());
		setAddress(counter.getAddress());
		setAddressName(counter.getAddressName());
		setExchange(counter.getExchange());
		setSecExchange(marketParse());
		setCounterId(counter.getCounterId());
		setCounterName(counter.getCounterName());
		setNeedClear(counter.getNeedClear());
	}

	/**
	 * Hashes only id, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id.get() == null) ? 0 : id.get().hashCode());
		return result;
	}

	/**
	 * Equality is by id alone.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TradeCounter other = (TradeCounter) obj;
		if (id.get() == null) {
			if (other.id.get() != null) {
				return false;
			}
		} else if (!id.get().equals(other.id.get())) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the value of the {@link #nameProperty() name} property.
	 *
	 * @param name
	 *            the new value
	 */
	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	/**
	 * Gets the value of the {@link #nameProperty() name} property.
	 *
	 * @return the value
	 */
	public final String getName() {
		return this.nameProperty().get();
	}

	/** 名称 */
	public final StringProperty nameProperty() {
		return this.name;
	}

	/**
	 * Sets the value of the {@link #brokerIdProperty() brokerId} property.
	 *
	 * @param brokerId
	 *            the new value
	 */
	public final void setBrokerId(final String brokerId) {
		this.brokerIdProperty().set(brokerId);
	}

	/**
	 * Gets the value of the {@link #brokerIdProperty() brokerId} property.
	 *
	 * @return the value
	 */
	public final String getBrokerId() {
		return this.brokerIdProperty().get();
	}

	/** 经纪商编号 */
	public final StringProperty brokerIdProperty() {
		return this.brokerId;
	}

	/**
	 * Sets the value of the {@link #remarkProperty() remark} property.
	 *
	 * @param remark
	 *            the new value
	 */
	public final void setRemark(final String remark) {
		this.remarkProperty().set(remark);
	}

	/**
	 * Gets the value of the {@link #remarkProperty() remark} property.
	 *
	 * @return the value
	 */
	public final String getRemark() {
		return this.remarkProperty().get();
	}

	/** 备注 */
	public final StringProperty remarkProperty() {
		return this.remark;
	}


	/**
	 * Sets the value of the {@link #addressProperty() address} property.
	 *
	 * @param address
	 *            the new value
	 */
	public final void setAddress(final String address) {
		this.addressProperty().set(address);
	}

	/**
	 * Gets the value of the {@link #addressProperty() address} property.
	 *
	 * @return the value
	 */
	public final String getAddress() {
		return this.addressProperty().get();
	}

	/** 柜台地址 */
	public final StringProperty addressProperty() {
		return this.address;
	}

	/**
	 * Sets the value of the {@link #idProperty() id} property.
	 *
	 * @param id
	 *            the new value
	 */
	public final void setId(final String id) {
		this.idProperty().set(id);
	}

	/**
	 * Gets the value of the {@link #idProperty() id} property.
	 *
	 * @return the value
	 */
	public final String getId() {
		return this.idProperty().get();
	}

	/** 交易柜台ID */
	public final StringProperty idProperty() {
		return this.id;
	}

	/**
	 * Sets the value of the {@link #addressNameProperty() addressName}
	 * property.
	 *
	 * @param addressName
	 *            the new value
	 */
	public final void setAddressName(final String addressName) {
		this.addressNameProperty().set(addressName);
	}

	/**
	 * Gets the value of the {@link #addressNameProperty() addressName} property.
	 *
	 * @return the value
	 */
	public final String getAddressName() {
		return this.addressNameProperty().get();
	}

	/** 柜台地址名称 */
	public final StringProperty addressNameProperty() {
		return this.addressName;
	}

	/**
	 * Orders by id read as an integer after all '-' are removed, so "10-02" is read as 1002. It
	 * returns 0 for the same object or for equal numbers, and any non-TradeCounter argument,
	 * including null, sorts after this one. An id that is not numeric, or too large for int after
	 * removing the dashes, throws NumberFormatException.
	 */
	@Override
	public int compareTo(Object o) {
		if (this == o) {
			return 0;
		}
		if (o != null && o instanceof TradeCounter) {
			TradeCounter u = (TradeCounter) o;
			return Integer.compare(Integer.parseInt(this.getId().replaceAll("-", "")), Integer.parseInt(u.getId().replaceAll("-", "")));

		} else {
			return -1;
		}

	}

	/**
	 * Sets the value of the {@link #brokerNameProperty() brokerName} property.
	 *
	 * @param brokerName
	 *            the new value
	 */
	public final void setBrokerName(final String brokerName) {
		this.brokerNameProperty().set(brokerName);
	}

	/**
	 * Gets the value of the {@link #brokerNameProperty() brokerName} property.
	 *
	 * @return the value
	 */
	public final String getBrokerName() {
		return this.brokerNameProperty().get();
	}

	/** 经纪商名称 */
	public final StringProperty brokerNameProperty() {
		return this.brokerName;
	}

	/**
	 * Sets the value of the
	 * {@link #supportBusinessProperty() supportBusiness} property.
	 *
	 * @param supportBusiness
	 *            the new value
	 */
	public final void setSupportBusiness(final String supportBusiness) {
		this.supportBusinessProperty().set(supportBusiness);
	}

	/**
	 * Gets the value of the
	 * {@link #supportBusinessProperty() supportBusiness} property.
	 *
	 * @return the value
	 */
	public final String getSupportBusiness() {
		return this.supportBusinessProperty().get();
	}

	/** 支持的业务范围 */
	public final StringProperty supportBusinessProperty() {
		return this.supportBusiness;
	}

	/**
	 * Returns name, which may be null if a null name was set.
	 */
	@Override
	public String toString() {
		return name.get();
	}

	/**
	 * Sets the value of the {@link #exchangeProperty() exchange} property.
	 *
	 * @param exchange
	 *            the new value
	 */
	public final void setExchange(final String exchange) {
		this.exchangeProperty().set(exchange);
	}

	/**
	 * Gets the value of the {@link #exchangeProperty() exchange} property.
	 *
	 * @return the value
	 */
	public final String getExchange() {
		return this.exchangeProperty().get();
	}

	/** 交易柜台支持的市场 */
	public final StringProperty exchangeProperty() {
		return this.exchange;
	}

	/**
	 * Sets the value of the
	 * {@link #secExchangeProperty() secExchange} property.
	 *
	 * @param secExchange
	 *            the new value
	 */
	public final void setSecExchange(final String secExchange) {
		this.secExchangeProperty().set(secExchange);
	}

	/**
	 * Gets the value of the {@link #secExchangeProperty() secExchange} property.
	 *
	 * @return the value
	 */
	public final String getSecExchange() {
		return this.secExchangeProperty().get();
	}

	/** 交易柜台支持的市场 */
	public final StringProperty secExchangeProperty() {
		return this.secExchange;
	}
	
	/**
	 * Sets the value of the
	 * {@link #needClearProperty() needClear} property.
	 *
	 * @param needClear
	 *            the new value
	 */
	public final void setNeedClear(final String needClear) {
		this.needClearProperty().set(needClear);
	}

	/**
	 * Gets the value of the {@link #needClearProperty() needClear} property.
	 *
	 * @return the value
	 */
	public final String getNeedClear() {
		return this.needClearProperty().get();
	}

	/** 是否需要清算 */
	public final StringProperty needClearProperty() {
		return this.needClear;
	}

	/**
	 * Sets the value of the
	 * {@link #counterIdProperty() counterId} property.
	 *
	 * @param counterId
	 *            the new value
	 */
	public final void setCounterId(final String counterId) {
		this.counterIdProperty().set(counterId);
	}

	/**
	 * Gets the value of the {@link #counterIdProperty() counterId} property.
	 *
	 * @return the value
	 */
	public final String getCounterId() {
		return this.counterIdProperty().get();
	}

	/** 交易柜台ID */
	public final StringProperty counterIdProperty() {
		return this.counterId;
	}

	/**
	 * Sets the value of the
	 * {@link #counterNameProperty() counterName} property.
	 *
	 * @param counterName
	 *            the new value
	 */
	public final void setCounterName(final String counterName) {
		this.counterNameProperty().set(counterName);
	}

	/**
	 * Gets the value of the {@link #counterNameProperty() counterName} property.
	 *
	 * @return the value
	 */
	public final String getCounterName() {
		return this.counterNameProperty().get();
	}

	/** 交易柜台名称 */
	public final StringProperty counterNameProperty() {
		return this.counterName;
	}

}
