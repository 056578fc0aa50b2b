/*
 * Login session record for one account, holding its account and investor ids, a status object, a
 * reason text and a state string. update copies the ids and status from another session and takes
 * the reason from that status; it leaves state unchanged.
 */
package cms.tmx.http.accnt.dto;

import cms.tmx.http.api.OpStatus;

import java.util.HashMap;
import java.util.Map;

public class AccntSession {

	private String accntId;
	private String investorId;
	private String reason;
	private OpStatus opStatus;
	private String state; //会话状态
	
	  /**
	   * Maps session state names to codes. The null key, which HashMap allows, maps to X000 just
	   * like kUnknow, so a missing state needs no special case.
	   */
	  public static final Map<String, String> LOGIN_STATE_MAP =  new HashMap<String, String>() {
	        {
	          this.put((String)null, "X000");
	          this.put("kUnknow", "X000");
	          this.put("kInit", "X001");
	          this.put("kLogining", "X002");
	          this.put("kLoggedIn", "X003");
	          this.put("kLogouting", "X004");
	          this.put("kLoggedOut", "X005");
	          this.put("kLoginFail", "X006");
	        }
	      };
	
	public void update(AccntSession item) {
		setAccntId(item.getAccntId());
		setInvestorId(item.getInvestorId());
		setOpStatus(item.getOpStatus());
		// Reason becomes an empty string, not null, when the source session has no OpStatus.
		setReason(item.getOpStatus()==null?"":item.getOpStatus().getReason());
	}

	public String getAccntId() {
		return accntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public OpStatus getOpStatus() {
		return opStatus;
	}

	public void setOpStatus(OpStatus opStatus) {
		this.opStatus = opStatus;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}

}
