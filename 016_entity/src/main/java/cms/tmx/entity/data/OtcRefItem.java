/*
 * Adds fund details to a RefItem: issuer, issue size, next open date, invested target, operation
 * type and issue type. update first runs the parent's update on the same object and then, for a
 * FundInfo, copies the fields from its params. needQuery is a flag that starts as true and is
 * changed only through its setter.
 */
package cms.tmx.entity.data;

import cms.tmx.http.data.FundInfo;

public class OtcRefItem extends RefItem {

	private String issuer = "";
	private double issueSize;
	private String nextOpenDate = "";
	private String investedTarget = "";
	private int operationType;
	private String issueType = "";
	private boolean needQuery = true;

	@Override
	public void update(Object obj) {
		super.update(obj);
		// Runs after super.update, so for a FundInfo these values overwrite any the parent wrote
		// to the same fields.
		if (obj instanceof FundInfo) {
			update(FundInfo.class.cast(obj));
		}
	}

	private void update(FundInfo info) {

		// getParams() must return non-null, since every line below dereferences it.
		setIssuer(info.getParams().getIssuer());

		String string = info.getParams().getIssueSize();
		// A null issue size becomes 0; a non-numeric string throws NumberFormatException from
		// parseDouble.
		setIssueSize(string == null ? 0 : Double.parseDouble(string));

		setNextOpenDate(info.getParams().getNextOpenDate());

		setInvestedTarget(info.getParams().getInvestedTarget());

		setOperationType(info.getParams().getOperationType());

		setIssueType(info.getParams().getIssueType());

	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public double getIssueSize() {
		return issueSize;
	}

	public void setIssueSize(double issueSize) {
		this.issueSize = issueSize;
	}

	public String getNextOpenDate() {
		return nextOpenDate;
	}

	public void setNextOpenDate(String nextOpenDate) {
		this.nextOpenDate = nextOpenDate;
	}

	/**
	 * Overrides the parent's accessor and reads this class's own field, which update fills from
	 * FundInfo.
	 */
	@Override
	public String getInvestedTarget() {
		return investedTarget;
	}

	@Override
	public void setInvestedTarget(String investedTarget) {
		this.investedTarget = investedTarget;
	}

	public int getOperationType() {
		return operationType;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	public boolean isNeedQuery() {
		return needQuery;
	}

	public void setNeedQuery(boolean needQuery) {
		this.needQuery = needQuery;
	}

	public String getIssueType() {
		return issueType;
	}

	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

}
