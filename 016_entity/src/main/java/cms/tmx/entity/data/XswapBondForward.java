/*
 * Reference data for one bond, filled from a protobuf list item whose packed payload is an
 * exchange bond record; update first runs the inherited update, then copies the bond's descriptive
 * fields and sets a four-decimal price scale.
 */
package cms.tmx.entity.data;

import cms.tmx.datatype.message.PCfetsRefdata;
import cms.tmx.datatype.message.PRefData;

import com.google.protobuf.Any;

public class XswapBondForward extends RefItem {
	private String  centraQuoteBondIndic;		//券种根据限价公布券种标记 Y-标记 N-不标记
	private String  securityDesc;				//简称 债券简称
	private String  securityTypeId;				//券种 n 债券类型编号，取值参照《分级代码表》
	private String  termToMaturityString;		//剩余期限
	private String  partyId;					//交易托管机构主代码
	private String  updateTime;				//更新时间
	private String  ratLvl;					//主体评级
	private String  issrRat;					//债项评级
	private double  netVal;					//债券净值
	private double  yldRat;					//当日收益率

	/**
	 * Any failure while checking or unpacking the payload, such as a payload that does not parse,
	 * is caught and only its message logged through the inherited logger, so the call returns
	 * normally and nothing after the failing step runs.
	 */
	@Override
	public void update(Object obj) {
		super.update(obj);

		try {
			if (obj instanceof PRefData.SecListItem) {
				PRefData.SecListItem refData = PRefData.SecListItem.class.cast(obj);
				Any any = refData.getObject();
				// Any.is compares the packed type against the expected message type, so items
				// carrying another payload are ignored rather than failing in unpack.
				if(any.is(PCfetsRefdata.XBONDExchangeBond.class)) {
					PCfetsRefdata.XBONDExchangeBond sec = any.unpack(PCfetsRefdata.XBONDExchangeBond.class);
					update(sec);
				}
			}
		}catch(Exception e) {
			logger.error(e.getMessage());
		}
	}

	private void update(PCfetsRefdata.XBONDExchangeBond sec) {
		// The symbol becomes the name only when no name is set yet, so a name from the inherited
		// update or an earlier call is kept.
		if(getName().isEmpty())
			setName(sec.getSymbol());
		setCentraQuoteBondIndic(sec.getCentraQuoteBondIndic());
		setSecurityDesc(sec.getSecurityDesc());
		setSecurityTypeId(sec.getSecurityTypeId());
		setTermToMaturityString(sec.getTermToMaturityString());
		setPartyId(sec.getPartyId());
		setUpdateTime(sec.getUpdateTime());
		setRatLvl(sec.getRatLvl());
		setIssrRat(sec.getIssrRat());
		setNetVal(sec.getNetVal());
		setYldRat(sec.getYldRat());

		// Scale and price unit are set together on every unpacked bond; 0.0001 is one step at four
		// decimal places.
		setScale(4);
		setPriceUnit(0.0001);
	}


	public String getCentraQuoteBondIndic() {
		return centraQuoteBondIndic;
	}

	public void setCentraQuoteBondIndic(String centraQuoteBondIndic) {
		this.centraQuoteBondIndic = centraQuoteBondIndic;
	}

	public String getSecurityDesc() {
		return securityDesc;
	}

	public void setSecurityDesc(String securityDesc) {
		this.securityDesc = securityDesc;
	}

	public String getSecurityTypeId() {
		return securityTypeId;
	}

	public void setSecurityTypeId(String securityTypeId) {
		this.securityTypeId = securityTypeId;
	}

	public String getTermToMaturityString() {
		return termToMaturityString;
	}

	public void setTermToMaturityString(String termToMaturityString) {
		this.termToMaturityString = termToMaturityString;
	}

	public String getPartyId() {
		return partyId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}


	public String getRatLvl() {
		return ratLvl;
	}

	public void setRatLvl(String ratLvl) {
		this.ratLvl = ratLvl;
	}

	public String getIssrRat() {
		return issrRat;
	}

	public void setIssrRat(String issrRat) {
		this.issrRat = issrRat;
	}

	public double getNetVal() {
		return netVal;
	}

	public void setNetVal(double netVal) {
		this.netVal = netVal;
	}

	public double getYldRat() {
		return yldRat;
	}

	public void setYldRat(double yldRat) {
		this.yldRat = yldRat;
	}
}
