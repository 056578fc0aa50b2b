/*
 * Holds one bank account as JavaFX properties so views can bind to it, filled from a
 * PMainTenance.BankAccount message. The constructor creates three MxNode values from MxNodeFactory
 * keys. update later writes raw codes into those same nodes instead of replacing them, so anything
 * bound to bankType, currency or passwordFlag keeps the same node. The card tail is derived from
 * the trimmed account number during update, and toString joins name, tail and currency for
 * display. The fund link and bankPwd are set only through their setters.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.entity.FundAccount;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Bank extends MxObject {
	private StringProperty			bankName		= new SimpleStringProperty("");
	private StringProperty			bankId			= new SimpleStringProperty("");
	private StringProperty			bankAccountId	= new SimpleStringProperty("");
	/**
	 * Last four characters of bankAccountId, recomputed only inside update; calling
	 * setBankAccountId directly does not change it.
	 */
	private StringProperty			cardTail		= new SimpleStringProperty("");
	private ObjectProperty<MxNode>	bankType		= new SimpleObjectProperty<MxNode>();
	private ObjectProperty<MxNode>	currency		= new SimpleObjectProperty<MxNode>();
	private ObjectProperty<MxNode>	passwordFlag	= new SimpleObjectProperty<MxNode>();
	private StringProperty			bankPwd			= new SimpleStringProperty("");
	
	/**
	 * Keys passed to MxNodeFactory.create; the currency node uses the literal key currency_type
	 * instead of a constant.
	 */
	private static final String		BANK_TYPE		= "bank_type";
	private static final String		PASSWORD_FLAG	= "password_flag";
	
	/**
	 * Neither the constructor nor update sets this, so it stays null until setFund is called.
	 */
	private ObjectProperty<FundAccount> fund		= new SimpleObjectProperty<>();

	/**
	 * update calls setRaw on these nodes, so they must exist before it runs; if a setter later
	 * replaces one with null, update throws NullPointerException.
	 */
	public Bank() {
		MxNode node = MxNodeFactory.create(BANK_TYPE);
		setBankType(node);
		node = MxNodeFactory.create("currency_type");
		setCurrency(node);
		node = MxNodeFactory.create(PASSWORD_FLAG);
		setPasswordFlag(node);
	}

	@Override
	public void update(Object obj) {
		// Only BankAccount messages are handled; null or any other object fails instanceof and
		// leaves the account unchanged.
		if (obj instanceof PMainTenance.BankAccount) {
			this.update(PMainTenance.BankAccount.class.cast(obj));
		}
	}

	public void update(PMainTenance.BankAccount bank) {
		setBankName(bank.getBankName());
		setBankId(bank.getBankNo());
		// Trimmed before the tail is cut below, so trailing padding cannot end up in the tail:
		// "6222000011112222  " becomes "6222000011112222", giving tail "2222".
		setBankAccountId(bank.getBankAccountNo().trim());
		getBankType().setRaw(bank.getBankType());
		getCurrency().setRaw(bank.getCurrencyId());
		// Reads back the trimmed number stored above, so this must stay after setBankAccountId;
		// the number needs at least four characters or substring throws
		// StringIndexOutOfBoundsException.
		setCardTail(getBankAccountId().substring(getBankAccountId().length() - 4));
		getPasswordFlag().setRaw(bank.getPasswordFlag());
	}
	
	@Override
	public String toString() {
		// 格式：银行名称 + 卡号后四位 + [币种]
		StringBuilder builder = new StringBuilder();
		// No separator is added: name "ABC" with tail "1234" gives "ABC1234[", then the currency
		// node's toString, then "]".
		builder.append(getBankName());
		builder.append(getCardTail());
		builder.append("[");
		builder.append(getCurrency());
		builder.append("]");
		return builder.toString();
	}

	public final StringProperty bankNameProperty() {
		return this.bankName;
	}
	

	public final String getBankName() {
		return this.bankNameProperty().get();
	}
	

	public final void setBankName(final String bankName) {
		this.bankNameProperty().set(bankName);
	}
	

	public final StringProperty bankIdProperty() {
		return this.bankId;
	}
	

	public final String getBankId() {
		return this.bankIdProperty().get();
	}
	

	public final void setBankId(final String bankId) {
		this.bankIdProperty().set(bankId);
	}
	

	public final StringProperty bankAccountIdProperty() {
		return this.bankAccountId;
	}
	

	public final String getBankAccountId() {
		return this.bankAccountIdProperty().get();
	}
	

	public final void setBankAccountId(final String bankAccountId) {
		this.bankAccountIdProperty().set(bankAccountId);
	}
	

	public final ObjectProperty<MxNode> bankTypeProperty() {
		return this.bankType;
	}
	

	public final MxNode getBankType() {
		return this.bankTypeProperty().get();
	}
	

	public final void setBankType(final MxNode bankType) {
		this.bankTypeProperty().set(bankType);
	}
	

	public final ObjectProperty<MxNode> currencyProperty() {
		return this.currency;
	}
	

	public final MxNode getCurrency() {
		return this.currencyProperty().get();
	}
	

	public final void setCurrency(final MxNode currencyId) {
		this.currencyProperty().set(currencyId);
	}

	public final StringProperty cardTailProperty() {
		return this.cardTail;
	}	

	public final String getCardTail() {
		return this.cardTailProperty().get();
	}

	public final void setCardTail(final String cardTail) {
		this.cardTailProperty().set(cardTail);
	}

	public final ObjectProperty<FundAccount> fundProperty() {
		return this.fund;
	}
	

	public final FundAccount getFund() {
		return this.fundProperty().get();
	}
	

	public final void setFund(final FundAccount fund) {
		this.fundProperty().set(fund);
	}

	public final ObjectProperty<MxNode> passwordFlagProperty() {
		return this.passwordFlag;
	}
	

	public final MxNode getPasswordFlag() {
		return this.passwordFlagProperty().get();
	}
	

	public final void setPasswordFlag(final MxNode passwordFlag) {
		this.passwordFlagProperty().set(passwordFlag);
	}

	public final StringProperty bankPwdProperty() {
		return this.bankPwd;
	}
	

	public final String getBankPwd() {
		return this.bankPwdProperty().get();
	}
	

	public final void setBankPwd(final String bankPwd) {
		this.bankPwdProperty().set(bankPwd);
	}
}
