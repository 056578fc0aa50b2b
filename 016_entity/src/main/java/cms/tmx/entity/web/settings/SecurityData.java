/*
 * Holds the lists of ExportField entries for several categories, plus a list of ExportFundAccount
 * entries, each entry carrying an int selected value. Every list starts as an empty ArrayList, so
 * a getter returns a non-null list until a setter replaces it. Setters store the caller's list
 * reference as-is, so later changes the caller makes to that list show through the getter.
 * ExportFundAccount and ExportField are inner (non-static) classes, so making one needs an
 * enclosing SecurityData instance.
 */
package cms.tmx.entity.web.settings;

import java.util.ArrayList;
import java.util.List;

public class SecurityData {

	/**
	 * Starts empty rather than null so callers can iterate or add without a null check;
	 * setAccounts swaps in the whole list rather than merging.
	 */
	private List<ExportFundAccount> accounts = new ArrayList<ExportFundAccount>();
	/**
	 * The nine ExportField lists from here down share one shape and are independent of each other;
	 * nothing in this class removes duplicate fields or checks one list against another.
	 */
	private List<ExportField> deal = new ArrayList<ExportField>();
	private List<ExportField> act = new ArrayList<ExportField>();
	private List<ExportField> position = new ArrayList<ExportField>();
	private List<ExportField> entrust = new ArrayList<ExportField>();
	private List<ExportField> unfinished = new ArrayList<ExportField>();
	private List<ExportField> tradeRecord = new ArrayList<ExportField>();
	private List<ExportField> dealCount = new ArrayList<ExportField>();
	private List<ExportField> statements = new ArrayList<ExportField>();
	private List<ExportField> extAccntDetail = new ArrayList<ExportField>();
	
	public List<ExportField> getUnfinished() {
		return unfinished;
	}

	public void setUnfinished(List<ExportField> unfinished) {
		this.unfinished = unfinished;
	}

	public List<ExportField> getTradeRecord() {
		return tradeRecord;
	}

	public void setTradeRecord(List<ExportField> tradeRecord) {
		this.tradeRecord = tradeRecord;
	}

	public List<ExportField> getDeal() {
		return deal;
	}

	public void setDeal(List<ExportField> deal) {
		this.deal = deal;
	}

	public List<ExportField> getAct() {
		return act;
	}

	public void setAct(List<ExportField> act) {
		this.act = act;
	}

	public List<ExportFundAccount> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<ExportFundAccount> accounts) {
		this.accounts = accounts;
	}

	public List<ExportField> getPosition() {
		return position;
	}

	public void setPosition(List<ExportField> position) {
		this.position = position;
	}

	public List<ExportField> getEntrust() {
		return entrust;
	}

	public void setEntrust(List<ExportField> entrust) {
		this.entrust = entrust;
	}

	public List<ExportField> getDealCount() {
		return dealCount;
	}

	public void setDealCount(List<ExportField> dealCount) {
		this.dealCount = dealCount;
	}

	public List<ExportField> getStatements() {
		return statements;
	}

	public void setStatements(List<ExportField> statements) {
		this.statements = statements;
	}

	public List<ExportField> getExtAccntDetail() {
		return extAccntDetail;
	}

	public void setExtAccntDetail(List<ExportField> extAccntDetail) {
		this.extAccntDetail = extAccntDetail;
	}

	/**
	 * Declared without static, so it is an inner class: code outside SecurityData has to create it
	 * as someSecurityData.new ExportFundAccount().
	 */
	public class ExportFundAccount{
		private String investorId;
		private String extAccntId;
		private String id;
		/**
		 * A plain int with no range check; a new instance holds 0 until setSelected is called, and
		 * the three String fields hold null.
		 */
		private int selected;

		public String getInvestorId() {
			return investorId;
		}
		public void setInvestorId(String investorId) {
			this.investorId = investorId;
		}
		public String getExtAccntId() {
			return extAccntId;
		}
		public void setExtAccntId(String extAccntId) {
			this.extAccntId = extAccntId;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public int getSelected() {
			return selected;
		}
		public void setSelected(int selected) {
			this.selected = selected;
		}
	}

	/**
	 * Also an inner class, built the same way as ExportFundAccount; it pairs a field key with a
	 * description and an int selected value, which are null, null and 0 until set.
	 */
	public class ExportField {
		private String field;
		private String description;
		private int selected;
		
		public String getField() {
			return field;
		}
		public void setField(String field) {
			this.field = field;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public int getSelected() {
			return selected;
		}
		public void setSelected(int selected) {
			this.selected = selected;
		}
	}
}
