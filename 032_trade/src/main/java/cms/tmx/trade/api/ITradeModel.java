/*
 * Defines a trade-entry model whose security, name, price, price strategy node and count are each
 * exposed as a JavaFX property with a matching getter and setter, so views can bind to them, plus
 * a factory that builds a SingleEntrust from a strategy and ptfName.
 */
package cms.tmx.trade.api;

import cms.tmx.javafx.MxNode;
import cms.tmx.trade.entrust.SingleEntrust;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface ITradeModel {

	SingleEntrust createEntrust(String strategy, String ptfName);

	StringProperty securityProperty();

	String getSecurity();

	void setSecurity(String string);

	StringProperty nameProperty();

	String getName();

	void setName(String name);

	public DoubleProperty priceProperty();

	public double getPrice();

	public void setPrice(double price);

	public ObjectProperty<MxNode> priceStgProperty();

	public MxNode getPriceStg();

	public void setPriceStg(MxNode priceStg);

	public LongProperty countProperty();

	public long getCount();

	public void setCount(long count);
}
