/*
 * Holds one apply-number result as JavaFX properties and fills them from a
 * PCashService.ApplyNumber message. After injection, init creates the market node. update(Object)
 * then passes matching messages to the private update, which copies date, security, price,
 * quantity, amount, security account and start number, and derives count from the market code. The
 * market node must exist before any update, because update writes its raw value and then reads it
 * back to choose the count multiplier. Account, investor and portfolio fields change only through
 * their setters.
 */
package cms.tmx.entity.trade;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import java.util.Locale;

/**
 * Every value is a JavaFX property with the usual property, get and set trio, so other code can
 * bind to or listen on any field.
 */
public class SubResult extends MxObject{

	/**
	 * 日期
	 */
	private StringProperty date = new SimpleStringProperty("");
	/**
	 * 证券代码
	 */
	private StringProperty code = new SimpleStringProperty("");
	/**
	 * 证券名称
	 */
	private StringProperty name = new SimpleStringProperty("");
	
	/**
	 * 所属市场
	 */
	private ObjectProperty<MxNode> market = new SimpleObjectProperty<>();

	/**
	 * 价格
	 */
	private DoubleProperty price = new SimpleDoubleProperty();
	
	/**
	 * 开始编号
	 */
	private StringProperty start = new SimpleStringProperty();

	
	/**
	 * 申报数量
	 */
	private IntegerProperty quantity = new SimpleIntegerProperty();
	/**
	 * 整合数量
	 */
	private IntegerProperty count = new SimpleIntegerProperty();
	/**
	 * 申报金额
	 */
	private DoubleProperty amount = new SimpleDoubleProperty();
	
	/**
	 * 资金账号
	 */
	private StringProperty fundAcct = new SimpleStringProperty("");
	/**
	 * 证券账号ID
	 */
	private StringProperty secAcct = new SimpleStringProperty("");
	

	/**
	 * 机构编号
	 */
	private StringProperty investorId = new SimpleStringProperty("");
	/**
	 * 股东账号
	 */
	private StringProperty inverstorSecId = new SimpleStringProperty("");
	/**
	 * 组合代码
	 */
	private StringProperty portfolioId = new SimpleStringProperty("");
	/**
	 * 组合名称
	 */
	private StringProperty portfolioName = new SimpleStringProperty("");
	

	@Inject
	private MObjFactory of;
	
	/**
	 * Runs once after injection and gives market a node keyed "market_code" with an empty raw
	 * value. An instance not built by the container has a null market until setMarket is called,
	 * and update would fail at getMarket().
	 */
	@PostConstruct
	private void init(){
		MxNode market = MxNodeFactory.create("market_code", "");
		setMarket(market);
	}
	
	/**
	 * Acts only on PCashService.ApplyNumber messages. Any other object leaves the record
	 * unchanged, and so does null, because instanceof is false for null.
	 */
	@Override
	public void update(Object obj) {
		if(obj instanceof PCashService.ApplyNumber){
			PCashService.ApplyNumber p = PCashService.ApplyNumber.class.cast(obj);
			update(p);
		}		
	}
	
	
	/**
	 * Overwrites only the fields the message carries and leaves fundAcct, investorId,
	 * inverstorSecId and both portfolio fields as they were.
	 */
	private void update(PCashService.ApplyNumber p) {
		
		setDate(p.getApplyDay());
		setCode(p.getSecurityId());
		setName(p.getSecurityName());
		
		// The raw market code is written into the existing node instead of replacing the node. It
		// must be set here, before the count checks below read it back.
		getMarket().setRaw(p.getMarket());
		
		// Rounds the price to three decimals through text, so 12.34567 becomes 12.346.
		// String.format uses the root locale, so the text always has a dot decimal separator
		// that Double.valueOf can parse.
		setPrice(Double.valueOf(String.format(Locale.ROOT, "%.3f", p.getPrice())));
		
		setQuantity(p.getNumberSize());
		// Count is numberSize times 1000 for raw market "XSHG" and times 500 for "XSHE", so 4
		// becomes 4000 or 2000. For any other market, count keeps its previous value, which is 0
		// on a fresh object.
		if(getMarket().getRaw().equals("XSHG"))
			setCount(p.getNumberSize()*1000);
		
		if(getMarket().getRaw().equals("XSHE"))
			setCount(p.getNumberSize()*500);
		
		setAmount(p.getHitMoney());
		
		setSecAcct(p.getExtSecAccntId());
		
		setStart(p.getStartNumber());
	}
	
	
	
	
	public final StringProperty dateProperty() {
		return this.date;
	}

	public final String getDate() {
		return this.dateProperty().get();
	}

	public final void setDate(final String date) {
		this.dateProperty().set(date);
	}

	public final StringProperty codeProperty() {
		return this.code;
	}

	public final String getCode() {
		return this.codeProperty().get();
	}

	public final void setCode(final String code) {
		this.codeProperty().set(code);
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

	public final IntegerProperty quantityProperty() {
		return this.quantity;
	}

	public final int getQuantity() {
		return this.quantityProperty().get();
	}

	public final void setQuantity(final int quantity) {
		this.quantityProperty().set(quantity);
	}

	public final DoubleProperty amountProperty() {
		return this.amount;
	}

	public final double getAmount() {
		return this.amountProperty().get();
	}
	
	public final void setAmount(final double amount) {
		this.amountProperty().set(amount);
	}
	
	public final StringProperty fundAcctProperty() {
		return this.fundAcct;
	}

	public final String getFundAcct() {
		return this.fundAcctProperty().get();
	}

	public final void setFundAcct(final String fundAcct) {
		this.fundAcctProperty().set(fundAcct);
	}

	public final StringProperty secAcctProperty() {
		return this.secAcct;
	}

	public final String getSecAcct() {
		return this.secAcctProperty().get();
	}

	public final void setSecAcct(final String secAcct) {
		this.secAcctProperty().set(secAcct);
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
	

	public final IntegerProperty countProperty() {
		return this.count;
	}
	

	public final int getCount() {
		return this.countProperty().get();
	}
	

	public final void setCount(final int count) {
		this.countProperty().set(count);
	}
	

	public final StringProperty startProperty() {
		return this.start;
	}
	

	public final String getStart() {
		return this.startProperty().get();
	}
	

	public final void setStart(final String start) {
		this.startProperty().set(start);
	}
	

	/**
	 * Because update changes the node's raw value in place, the property keeps the same reference
	 * and listeners on marketProperty are not notified. Only setMarket with a different node fires
	 * them.
	 */
	public final ObjectProperty<MxNode> marketProperty() {
		return this.market;
	}

	public final MxNode getMarket() {
		return this.marketProperty().get();
	}

	public final void setMarket(final MxNode market) {
		this.marketProperty().set(market);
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

	public final StringProperty inverstorSecIdProperty() {
		return this.inverstorSecId;
	}

	public final String getInverstorSecId() {
		return this.inverstorSecIdProperty().get();
	}

	public final void setInverstorSecId(final String inverstorSecId) {
		this.inverstorSecIdProperty().set(inverstorSecId);
	}

	public final StringProperty portfolioIdProperty() {
		return this.portfolioId;
	}

	public final String getPortfolioId() {
		return this.portfolioIdProperty().get();
	}

	public final void setPortfolioId(final String portfolioId) {
		this.portfolioIdProperty().set(portfolioId);
	}

	public final StringProperty portfolioNameProperty() {
		return this.portfolioName;
	}

	public final String getPortfolioName() {
		return this.portfolioNameProperty().get();
	}

	public final void setPortfolioName(final String portfolioName) {
		this.portfolioNameProperty().set(portfolioName);
	}
	

}
