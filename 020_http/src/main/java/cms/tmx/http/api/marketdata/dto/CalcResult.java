/*
 * Holder of three strings, text, expr and id, that travel together. No field is computed or
 * checked here, and all three start null.
 */
package cms.tmx.http.api.marketdata.dto;

public class CalcResult {
	private String text;
	private String expr;
	private String id;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
