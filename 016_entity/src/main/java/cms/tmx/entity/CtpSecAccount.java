/*
 * Holds a futures trading code's identifiers and hedge purpose as JavaFX properties, refreshed
 * from a protobuf ExtSecAccnt message. The update method ignores every other object. It copies the
 * member, client and broker codes, stores the purpose integer as hedgeFlag, and then has
 * currencyParse turn that integer into a text label and four boolean flags. The integer is read as
 * a bit set of 1, 2, 4 and 8, one bit per label.
 */
package cms.tmx.entity;

import cms.tmx.datatype.message.PAccount;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CtpSecAccount extends SecAccount {	
	private StringProperty memberId = new SimpleStringProperty("");//会员编号
	private StringProperty clientId = new SimpleStringProperty("");//客户编号
	private StringProperty brokerId = new SimpleStringProperty("");//经纪公司代码
	private IntegerProperty hedgeFlag = new SimpleIntegerProperty(0);//投机套保标志
	private StringProperty strFlag = new SimpleStringProperty("");//投机套保标志线上用
	private static final Logger logger = LogManager.getLogger(CtpSecAccount.class);
	/**
	 * currencyParse sets these to true for each bit present in hedgeFlag and never sets them
	 * false, so a flag set by an earlier update stays true unless it is cleared through its
	 * setter.
	 */
	private boolean hedgeOne = false;
	private boolean hedgeTwo = false;
	private boolean hedgeFour = false;
	private boolean hedgeEight = false;

	@Override
	public void update(Object obj) {
		// Input that is not an ExtSecAccnt leaves the object untouched, including the parent's
		// part.
		if(obj instanceof PAccount.ExtSecAccnt){
			super.update(obj);
			PAccount.ExtSecAccnt acc = PAccount.ExtSecAccnt.class.cast(obj);
			update(acc);
		}
	}
	
	/**
	 * hedgeFlag must be stored before currencyParse runs, because currencyParse reads the flag
	 * back from this object.
	 */
	private void update(PAccount.ExtSecAccnt ctp){
		//会员代码（上期所、能源、中金所为交易所会员代码）
		this.setMemberId(ctp.getMemberId());
		//客户代码（这个使用者就是上期所、能源、中金所交易编码）
		this.setClientId(ctp.getClientId());
		// The client code is also stored as the inherited investor sec id.
		this.setInverstorSecId(ctp.getClientId());
		//经纪公司代码
		this.setBrokerId(ctp.getBrokerId());
		//投机套保标志
		this.setHedgeFlag(ctp.getPurpose());
		//转为中文
		this.setStrFlag(currencyParse());
	}

	/**
	 * Cases 1 to 15 each add one list element that names every set bit (1 speculation, 2 hedging,
	 * 4 arbitrage, 8 market maker), joined by a full-width comma. Any other value, including 0 and
	 * negatives, falls to default, adds nothing and sets no flag.
	 */
	private String currencyParse(){
		int flag = this.getHedgeFlag();
		String strName = "";
		List<String> listName = new LinkedList<String>();
		switch (flag){
			case 1 :
				listName.add("投机");
				hedgeOne = true;
				break;
			case 2 :
				listName.add("套保");
				hedgeTwo = true;
				break;
			case 3 :
				listName.add("投机，套保");
				hedgeOne = true;
				hedgeTwo = true;
				break;
			case 4 :
				listName.add("套利");
				hedgeFour = true;
				break;
			case 5 :
				listName.add("投机，套利");
				hedgeOne = true;
				hedgeFour = true;
				break;
			case 6 :
				listName.add("套保，套利");
				hedgeTwo = true;
				hedgeFour = true;
				break;
			case 7 :
				listName.add("投机，套保，套利");
				hedgeOne = true;
				hedgeTwo = true;
				hedgeFour = true;
				break;
			case 8 :
				listName.add("做市商");
				hedgeEight = true;
				break;
			case 9 :
				listName.add("投机，做市商");
				hedgeOne = true;
				hedgeEight = true;
				break;
			case 10 :
				listName.add("套保，做市商");
				hedgeTwo = true;
				hedgeEight = true;
				break;
			case 11 :
				listName.add("投机，套保，做市商");
				hedgeOne = true;
				hedgeTwo = true;
				hedgeEight = true;
				break;
			case 12 :
				listName.add("套利，做市商");
				hedgeFour = true;
				hedgeEight = true;
				break;
			case 13 :
				listName.add("投机，套利，做市商");
				hedgeOne = true;
				hedgeFour = true;
				hedgeEight = true;
				break;
			case 14 :
				listName.add("套保，套利，做市商");
				hedgeTwo = true;
				hedgeFour = true;
				hedgeEight = true;
				break;
			case 15 :
				listName.add("投机，套保，套利，做市商");
				hedgeOne = true;
				hedgeTwo = true;
				hedgeFour = true;
				hedgeEight = true;
				break;
			default:
				break;
		}
		// List.toString wraps the single element in brackets, and the substring strips them. Flag
		// 5 gives [投机，套利] and then 投机，套利, while an empty list gives [] and then the empty string.
		strName = listName.toString();
		return strName.substring(1, strName.length()-1);
	}

	public StringProperty memberIdProperty() {
		return memberId;
	}
	public String getMemberId() {
		return memberIdProperty().get();
	}
	public void setMemberId(String memberId) {
		memberIdProperty().set(memberId);
	}
	public StringProperty clientIdProperty() {
		return clientId;
	}
	public String getClientId() {
		return clientIdProperty().get();
	}
	public void setClientId(String clientId) {
		clientIdProperty().set(clientId);
	}
	public StringProperty brokerIdProperty() {
		return brokerId;
	}
	public String getBrokerId() {
		return brokerIdProperty().get();
	}
	public void setBrokerId(String brokerId) {
		brokerIdProperty().set(brokerId);
	}
	public IntegerProperty hedgeFlagProperty() {
		return hedgeFlag;
	}
	public int getHedgeFlag() {
		return hedgeFlagProperty().get();
	}
	public void setHedgeFlag(int hedgeFlag) {
		hedgeFlagProperty().set(hedgeFlag);
	}
	public StringProperty strFlagProperty() {
		return strFlag;
	}
	public String getStrFlag() {
		return strFlagProperty().get();
	}
	public void setStrFlag(String strFlag) {
		strFlagProperty().set(strFlag);
	}

	/**
	 * The string form is the inherited ExtSecAccntId, not the client or member code.
	 */
	@Override
	public String toString() {
		return this.getExtSecAccntId();
	}

	public boolean isHedgeOne() {
		return hedgeOne;
	}

	public void setHedgeOne(boolean hedgeOne) {
		this.hedgeOne = hedgeOne;
	}

	public boolean isHedgeTwo() {
		return hedgeTwo;
	}

	public void setHedgeTwo(boolean hedgeTwo) {
		this.hedgeTwo = hedgeTwo;
	}

	public boolean isHedgeFour() {
		return hedgeFour;
	}

	public void setHedgeFour(boolean hedgeFour) {
		this.hedgeFour = hedgeFour;
	}

	public boolean isHedgeEight() {
		return hedgeEight;
	}

	public void setHedgeEight(boolean hedgeEight) {
		this.hedgeEight = hedgeEight;
	}
}
