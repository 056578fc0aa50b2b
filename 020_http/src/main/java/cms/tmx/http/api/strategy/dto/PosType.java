package cms.tmx.http.api.strategy.dto;

/**
 * Position quantity kinds, identified by numeric code. The codes have gaps, so match on
 * getValue(), never on ordinal().
 */
public enum PosType {
	kPosTypeUndefined(0),//未定义
	kPosTypeSod(1),//日初
	kPosTypeEod(2),//日终
	kPosTypePrevFrozen(4),//昨冻
	kPosTypeIntraday(5),//日间
	kPosTypeFrozen(6),//冻结
	kPosTypeDelivery(8),//待交收
	kPosTypeExercise(9),//待行权
	kPosTypeBuyInNodeal(10),//待买入未成交
	kPosTypeReceivable(18),//待收
	kPosTypePayable(19),//待付
	kPosTypeFee(20),//费用
	kPosTypeTax(21),//税费
	kPosTypeMargin(22),//保证金
	kPosTypeDividend(23),//持有分红
	kPosTypeInterest(24),//单位融券利息
	kPosTypeCommission(25),//手续费
	kPosTypeBalance(28),//资产余额
	kPosTypeAvail(29),//可用余额
	kPosTypeSyncWithDraw(30),//可取余额
	;
	
	private PosType(int value, String des) {
		this.value = value;
		this.des = des;
	}
	/**
	 * Every constant uses this constructor, so des starts empty for all of them.
	 */
	private PosType(int value) {
		this.value = value;
		this.des = "";
	}
	
	public String getDes() {
		return des;
	}

	/**
	 * Enum constants are shared, so this setter affects every holder of the constant.
	 */
	public void setDes(String des) {
		this.des = des;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	private int value;
	private String des;
}
