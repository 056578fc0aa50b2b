/*
 * Lets UserPreCtrl reach a trade panel's spinners and quick-entry labels and push values back into
 * it. The controller binds the labels, and on clicks or direction changes it calls the setters.
 */
package cms.tmx.trade.api;

import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;

import javafx.scene.control.Label;
import javafx.scene.control.Spinner;

/**
 * A trade panel whose inputs UserPreCtrl sets up from the user's settings: the spinners, the four
 * quick-entry labels of each group, and the values they fill in.
 */
public interface IUserPrePart {

	Spinner<Double> getPriceSpn();

	Spinner<Integer> getQuantitySpn();

	Spinner<Double> getMoneySpn();

	Label getLbCountOne();

	Label getLbCountTwo();

	Label getLbCountThree();

	Label getLbCountFour();

	Label getLbAmountOne();

	Label getLbAmountTwo();

	Label getLbAmountThree();

	Label getLbAmountFour();

	Label getLbTotalOne();

	Label getLbTotalTwo();

	Label getLbTotalThree();

	Label getLbTotalFour();

	Label getLbCanbuyOne();

	Label getLbCanbuyTwo();

	Label getLbCanbuyThree();

	Label getLbCanbuyFour();

	Label getLbCansellOne();

	Label getLbCansellTwo();

	Label getLbCansellThree();

	Label getLbCansellFour();

	/**
	 * UserPreCtrl reads the raw value: "1" selects the preset quantity and "5" the preset money. A
	 * null node makes it skip the quantity step entirely.
	 */
	MxNode getCountStg();

	void setCount(Long count);

	void setMoney(double money);

	void setCountPer(Double rate);

	void setAutoSlice(boolean slice, long size);

	void setPrice(double price);

	/**
	 * A null result makes UserPreCtrl set the count to 0 and leave the price unchanged.
	 */
	RefItem getValidRef();

	MarketItem getMarketItem();
}
