/*
 * Plain holder of an algorithm's executed buy and sell quantities and amounts as doubles.
 * AlgoCtpOrder reads either the buy or the sell quantity, chosen by the order's side code, and
 * cuts it to an int fill count.
 */
package cms.tmx.entity.trade;

public class AlgoStat {
	double buy_executed_qty;
	double buy_executed_amt;
	double sale_executed_qty;
	double sale_executed_amt;

	public double getBuy_executed_qty() {
		return buy_executed_qty;
	}

	public void setBuy_executed_qty(double buy_executed_qty) {
		this.buy_executed_qty = buy_executed_qty;
	}

	public double getSale_executed_qty() {
		return sale_executed_qty;
	}

	public void setSale_executed_qty(double sale_executed_qty) {
		this.sale_executed_qty = sale_executed_qty;
	}

	public double getBuy_executed_amt() {
		return buy_executed_amt;
	}

	public void setBuy_executed_amt(double buy_executed_amt) {
		this.buy_executed_amt = buy_executed_amt;
	}

	public double getSale_executed_amt() {
		return sale_executed_amt;
	}

	public void setSale_executed_amt(double sale_executed_amt) {
		this.sale_executed_amt = sale_executed_amt;
	}

}
