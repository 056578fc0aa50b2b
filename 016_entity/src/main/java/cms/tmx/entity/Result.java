/*
 * Counts a batch's outcomes with one operate call per item and renders them as a one-line summary
 * through getDesc, with failure text taken from a builder that callers fill directly.
 */
package cms.tmx.entity;

/**
 * Tally of one batch operation: how many items succeeded and failed, and the reasons gathered
 * for the failures.
 */
public class Result {
	public int successd = 0;
	public int failed = 0;
	private StringBuilder reason = new StringBuilder();

	/**
	 * Synchronized so that calls from several threads counting into one Result do not lose
	 * increments.
	 */
	public synchronized void operate(boolean success) {
		if (success) {
			successd++;
		} else {
			failed++;
		}
	}

	/**
	 * Returns the live builder rather than a copy, so text appended to it appears in later getDesc
	 * output.
	 */
	public StringBuilder getReason() {
		return reason;
	}

	/**
	 * For example operation "撤单" with 2 successes and 1 failure gives "撤单成功2笔 失败1笔" and,
	 * when there are failures, the reasons after "原因:".
	 */
	public String getDesc(String operation) {
		StringBuilder sb = new StringBuilder(operation).append("成功").append(successd).append("笔 失败")
				.append(failed).append("笔");
		// Reasons are shown only when something failed; with 0 failures any appended text is left
		// out.
		if (failed > 0 && reason.length() > 0) {
			sb.append(" 原因:").append(reason);
		}
		return sb.toString();
	}

	/**
	 * With no operation name, 2 successes and 1 failure give "成功2笔 失败1笔".
	 */
	public String getDesc() {
		return getDesc("");
	}
}
