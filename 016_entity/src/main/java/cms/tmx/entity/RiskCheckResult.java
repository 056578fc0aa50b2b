/*
 * Collects risk check outcomes for one account, held as a tree item, by counting each result
 * string into warn, forbid or passed; remarks go into a builder that callers append to through
 * getReason.
 */
package cms.tmx.entity;

import cms.tmx.entity.trade.CcsAccountDistribution;

import javafx.scene.control.TreeItem;

/**
 * Outcome of the risk check for one account: counts of warnings and forbidden results, and the
 * remarks gathered.
 */
public class RiskCheckResult {
	public int warn = 0;
	public int forbid = 0;
	public int passed = 0;
	private TreeItem<CcsAccountDistribution> acc;
	private StringBuilder reason = new StringBuilder();

	/**
	 * "warn" and "forbid" count as such; any other result counts as passed.
	 */
	public void operate(String result) {
		// The comparison is exact and case sensitive, so "WARN" or null both count as passed.
		if ("warn".equals(result)) {
			warn++;
		} else if ("forbid".equals(result)) {
			forbid++;
		} else {
			passed++;
		}
	}

	public StringBuilder getReason() {
		return reason;
	}

	public TreeItem<CcsAccountDistribution> getAcc() {
		return acc;
	}

	public void setAcc(TreeItem<CcsAccountDistribution> acc) {
		this.acc = acc;
	}
}
