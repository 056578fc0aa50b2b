/*
 * Sub fund account entity backed by JavaFX properties so tables and forms can bind to each field.
 * update copies a PAccount.SubFundAccnt message into every property in one pass, and the plain
 * getters and setters read and write through the same properties, so a change made either way
 * reaches bound views. String fields start as "" and integer fields as 0 before the first update.
 */
package cms.tmx.entity;

import cms.tmx.datatype.message.PAccount;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 子资金账户: a sub account of a fund account.
 */
@Creatable
public class SubFundAccount extends MxObject {
	private StringProperty currencyId = new SimpleStringProperty("");
	private StringProperty extAccntId = new SimpleStringProperty("");
	private StringProperty investorId = new SimpleStringProperty("");
	/**
	 * Holds the message's isZeroAccnt int unchanged; no value is checked or mapped here.
	 */
	private IntegerProperty isZeroAccnt = new SimpleIntegerProperty();
	private StringProperty parentAccntId = new SimpleStringProperty("");
	private StringProperty parentSubAccntId = new SimpleStringProperty("");
	private StringProperty subAccntId = new SimpleStringProperty("");
	/**
	 * Named subStatus here but filled from the message's status field in update.
	 */
	private IntegerProperty subStatus = new SimpleIntegerProperty();
	private StringProperty subAccntName = new SimpleStringProperty("");

	/**
	 * All nine properties are overwritten and none keeps its earlier value; each set fires the
	 * property's listeners when the value actually changes.
	 */
	public void update(PAccount.SubFundAccnt sub) {
		setSubAccntId(sub.getSubAccntId());
		setSubAccntName(sub.getSubAccntName());
		// The message's parentExtAccntId lands in parentAccntId, a name that differs from the
		// source field.
		setParentAccntId(sub.getParentExtAccntId());
		setParentSubAccntId(sub.getParentSubAccntId());
		setExtAccntId(sub.getExtAccntId());
		setCurrencyId(sub.getCurrencyId());
		setInvestorId(sub.getInvestorId());
		setSubStatus(sub.getStatus());
		setIsZeroAccnt(sub.getIsZeroAccnt());
	}

	public StringProperty currencyIdProperty() {
		return currencyId;
	}

	public String getCurrencyId() {
		return currencyIdProperty().get();
	}

	public void setCurrencyId(String currencyId) {
		currencyIdProperty().set(currencyId);
	}

	public StringProperty extAccntIdProperty() {
		return extAccntId;
	}

	public String getExtAccntId() {
		return extAccntIdProperty().get();
	}

	public void setExtAccntId(String extAccntId) {
		extAccntIdProperty().set(extAccntId);
	}

	public StringProperty investorIdProperty() {
		return investorId;
	}

	public String getInvestorId() {
		return investorIdProperty().get();
	}

	public void setInvestorId(String investorId) {
		investorIdProperty().set(investorId);
	}

	public IntegerProperty isZeroAccntProperty() {
		return isZeroAccnt;
	}

	public int getIsZeroAccnt() {
		return isZeroAccntProperty().get();
	}

	public void setIsZeroAccnt(int isZeroAccnt) {
		isZeroAccntProperty().set(isZeroAccnt);
	}

	public StringProperty parentAccntIdProperty() {
		return parentAccntId;
	}

	public String getParentAccntId() {
		return parentAccntIdProperty().get();
	}

	public void setParentAccntId(String parentAccntId) {
		parentAccntIdProperty().set(parentAccntId);
	}

	public StringProperty parentSubAccntIdProperty() {
		return parentSubAccntId;
	}

	public String getParentSubAccntId() {
		return parentSubAccntIdProperty().get();
	}

	public void setParentSubAccntId(String parentSubAccntId) {
		parentSubAccntIdProperty().set(parentSubAccntId);
	}

	public StringProperty subAccntIdProperty() {
		return subAccntId;
	}

	public String getSubAccntId() {
		return subAccntIdProperty().get();
	}

	public void setSubAccntId(String subAccntId) {
		subAccntIdProperty().set(subAccntId);
	}

	public IntegerProperty subStatusProperty() {
		return subStatus;
	}

	public int getSubStatus() {
		return subStatusProperty().get();
	}

	public void setSubStatus(int subStatus) {
		subStatusProperty().set(subStatus);
	}

	public StringProperty subAccntNameProperty() {
		return subAccntName;
	}

	public String getSubAccntName() {
		return subAccntNameProperty().get();
	}

	public void setSubAccntName(String subAccntName) {
		subAccntNameProperty().set(subAccntName);
	}
}
