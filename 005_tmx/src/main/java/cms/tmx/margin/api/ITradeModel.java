/*
 * Contract for a trade model that holds the current security code, name, price, price strategy
 * node and count. Each value is a JavaFX property, paired with a plain getter and setter, so views
 * can bind to it. createEntrust packs these values into a MarginSingleEntrust, using the cash
 * account id and security account id passed in.
 */
package cms.tmx.margin.api;

import cms.tmx.entity.trade.MarginSingleEntrust;
import cms.tmx.javafx.MxNode;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

/**
 * Trade model to keep the latest market information and packet it to a instance
 * of <code>MarginSingleEntrust</code> as needed.
 * 
 * 
 */
public interface ITradeModel {

    public MarginSingleEntrust createEntrust(String accId, String secAcc);

    public StringProperty securityProperty();

    public String getSecurity();

    public void setSecurity(String code);

    public StringProperty nameProperty();

    public String getName();

    public void setName(String name);

    public DoubleProperty priceProperty();

    public double getPrice();

    public void setPrice(double price);

    public ObjectProperty<MxNode> priceStgProperty();

    public MxNode getPriceStg();

    public void setPriceStg(MxNode node);

    public LongProperty countProperty();

    public long getCount();

    public void setCount(long count);
}
