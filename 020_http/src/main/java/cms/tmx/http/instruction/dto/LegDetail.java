/*
 * One leg of an instruction as shown in leg lists: ids tying it to a task and an instruction,
 * external and internal accounts, the instrument, side and order type, and quantity, amount, fill
 * and freeze figures. update copies every field from another LegDetail, so a stored row can be
 * refreshed in place from a newer one without swapping the object. Quantities and amounts are
 * doubles, while status, progress and flags are plain ints stored as given with no range check.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;

public class LegDetail {
	private  String 	legId;				// 指令分腿ID
	
	private  String 	taskId;				// 执行任务ID
	
	private  String 	instructionId;		// 指令ID   
	
	private  String 	instructionType;	// 指令类型 
	
	private  String 	instructionName;	// 指令名称(instruction_id对应的指令名字)
	
	/**
	 * The three external ids and the three internal sub-account ids are independent strings;
	 * nothing here keeps them consistent with each other.
	 */
	private  String 	extAccntId;			// 外部账户号
	
	private  String 	extCashAccntId;		// 外部现金账户号
	
	private  String 	extSecAccntId;		// 外部证券账户号
	
	private  String 	subAccntId;			// 子账户号
	
	private  String 	subCashAccntId;		// 内部现金账户号
	
	private  String 	subSecAccntId;		// 内部证券账户号
	
	private  String 	marketGroup;		// 市场组
	
	/**
	 * Held by reference; after update two legs share this same Instrument object.
	 */
	private  Instrument		instrument;		// 证券代码
	
	/**
	 * Side and OrdType values are likewise shared by reference when update copies them.
	 */
	private  Side 			side;				// B 买入  S 卖出
	
	private  OrdType 			ordType;			// 2 限价
	
	/**
	 * Target quantity and target amount are stored separately; neither is computed from the other
	 * or from price.
	 */
	private  double 				targetQty; 			// 目的数量
	
	private  double 				targetAmount;		// 目的金额
	
	/**
	 * Held alongside orderQty, but nothing here checks that orderQty stays within it.
	 */
	private  double 				availOrderQty;		// 可申报数量
	
	private  double 				orderQty;			// 申报数量 
	
	private  double 				orderAmount;		// 申报金额 
	
	/**
	 * Starts at 0, which is also Java's default for a double, so an unset price reads 0.0.
	 */
	private  double 				price = 0;			// 期望交易价格
	
	/**
	 * cumQty, cxlQty and leavesQty are set independently and never recomputed from each other:
	 * setting cumQty to 300 leaves leavesQty at its old value until setLeavesQty is called too.
	 */
	private  double 				cumQty;				// 成交数量
	
	private  double 				cxlQty;				// 撤销数量
	
	private  double 				leavesQty;			// 在途数量
	
	private  double 				filledAmount;		// 已成交金额
	
	/**
	 * Stored, not derived: with filledAmount 3000 and cumQty 300 it still reads whatever was last
	 * set, not 10.
	 */
	private  double 				avgPx;				// 平均成交价格
	
	/**
	 * Plain int; any value, including ones outside the listed codes, is accepted and copied by
	 * update.
	 */
	private  int 					status;				// 0 正常 1 撤销
	
	/**
	 * Same for progress: setProgress(9) stores 9 without complaint.
	 */
	private  int 					progress;			// 0 初始 1 提交 2 部分成交 3 完全成交 4 取消 5 停止
	
	/**
	 * freezeQty and freezePrice are independent, and freezeAmount is stored on its own rather than
	 * as their product.
	 */
	private  double 				freezeQty;			// 冻结数量 
	
	private  double 				freezePrice;		// 冻结价格
	
	/**
	 * Only a stored int; no ordering logic lives in this class.
	 */
	private  int 					flags;				// (排序的时候使用的)0 1 2 .. 队列中的位置
	
	/**
	 * Trade date and time are kept as strings with no parsing or format check.
	 */
	private  String 	trdDate;			// 交易日期
	
	private  String 	trdTime;			// 交易时间
	
	private  String 	currencyId;			// 货币种类
	
	private  String 	userId;				// userid
	/**
	 * freezeAmount and tradeAmount are declared after userId but are copied by update like the
	 * rest.
	 */
	private  double 				freezeAmount;		// 冻结金额
	
	private  double 				tradeAmount;		// 成交金额
	
	/**
	 * Copies all 37 fields one setter at a time. Primitives are copied by value, while the String,
	 * Instrument, Side and OrdType fields end up pointing at the same objects as item. The order
	 * of the calls does not matter, since each setter only assigns its own field. A null item
	 * throws NullPointerException on the first getter, before any field changes.
	 */
	public void update(LegDetail item) {
		setLegId(item.getLegId());	
		setTaskId(item.getTaskId());		
		setInstructionId(item.getInstructionId());
		setInstructionType(item.getInstructionType());
		setInstructionName(item.getInstructionName());
		
		setExtAccntId(item.getExtAccntId());
		setExtCashAccntId(item.getExtCashAccntId());
		setExtSecAccntId(item.getExtSecAccntId());
		
		setSubAccntId(item.getSubAccntId());
		setSubCashAccntId(item.getSubCashAccntId());
		setSubSecAccntId(item.getSubSecAccntId());		
		setMarketGroup(item.getMarketGroup());
		setInstrument(item.getInstrument());
		setSide(item.getSide());
			
		setOrdType(item.getOrdType());
		setTargetQty(item.getTargetQty());
		setAvailOrderQty(item.getAvailOrderQty());
		setOrderQty(item.getOrderQty());		
		setOrderAmount(item.getOrderAmount());
		setPrice(item.getPrice());
		setCumQty(item.getCumQty());
		setCxlQty(item.getCxlQty());
		setLeavesQty(item.getLeavesQty());
		
		setFilledAmount(item.getFilledAmount());
		setAvgPx(item.getAvgPx());	
		setStatus(item.getStatus());
		setProgress(item.getProgress());
		setFreezeQty(item.getFreezeQty());
		setFreezePrice(item.getFreezePrice());
		
		setFlags(item.getFlags());
		setTrdDate(item.getTrdDate());
		setTrdTime(item.getTrdTime());
		setCurrencyId(item.getCurrencyId());
		setUserId(item.getUserId());
		setFreezeAmount(item.getFreezeAmount());
		setTargetAmount(item.getTargetAmount());
		setTradeAmount(item.getTradeAmount());
	}

	public String getLegId() {
		return legId;
	}

	public void setLegId(String legId) {
		this.legId = legId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
	}
	
	public String getInstructionType() {
		return instructionType;
	}

	public void setInstructionType(String instructionType) {
		this.instructionType = instructionType;
	}
	
	public String getInstructionName() {
		return instructionName;
	}

	public void setInstructionName(String instructionName) {
		this.instructionName = instructionName;
	}
	public String getExtAccntId() {
		return extAccntId;
	}

	public void setExtAccntId(String extAccntId) {
		this.extAccntId = extAccntId;
	}

	public String getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}

	public String getSubAccntId() {
		return subAccntId;
	}

	public void setSubAccntId(String subAccntId) {
		this.subAccntId = subAccntId;
	}

	public String getSubCashAccntId() {
		return subCashAccntId;
	}

	public void setSubCashAccntId(String subCashAccntId) {
		this.subCashAccntId = subCashAccntId;
	}

	public String getSubSecAccntId() {
		return subSecAccntId;
	}

	public void setSubSecAccntId(String subSecAccntId) {
		this.subSecAccntId = subSecAccntId;
	}
	
	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side side) {
		this.side = side;
	}

	public OrdType getOrdType() {
		return ordType;
	}

	public void setOrdType(OrdType ordType) {
		this.ordType = ordType;
	}

	public double getTargetQty() {
		return targetQty;
	}

	public void setTargetQty(double targetQty) {
		this.targetQty = targetQty;
	}

	public double getAvailOrderQty() {
		return availOrderQty;
	}

	public void setAvailOrderQty(double availOrderQty) {
		this.availOrderQty = availOrderQty;
	}

	public double getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(double orderQty) {
		this.orderQty = orderQty;
	}

	public double getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(double orderAmount) {
		this.orderAmount = orderAmount;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getCumQty() {
		return cumQty;
	}

	public void setCumQty(double cumQty) {
		this.cumQty = cumQty;
	}

	public double getCxlQty() {
		return cxlQty;
	}

	public void setCxlQty(double cxlQty) {
		this.cxlQty = cxlQty;
	}

	public double getLeavesQty() {
		return leavesQty;
	}

	public void setLeavesQty(double leavesQty) {
		this.leavesQty = leavesQty;
	}

	public double getFilledAmount() {
		return filledAmount;
	}

	public void setFilledAmount(double filledAmount) {
		this.filledAmount = filledAmount;
	}

	public double getAvgPx() {
		return avgPx;
	}

	public void setAvgPx(double avgPx) {
		this.avgPx = avgPx;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public double getFreezeQty() {
		return freezeQty;
	}

	public void setFreezeQty(double freezeQty) {
		this.freezeQty = freezeQty;
	}

	public double getFreezePrice() {
		return freezePrice;
	}

	public void setFreezePrice(double freezePrice) {
		this.freezePrice = freezePrice;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getTrdDate() {
		return trdDate;
	}

	public void setTrdDate(String trdDate) {
		this.trdDate = trdDate;
	}

	public String getTrdTime() {
		return trdTime;
	}

	public void setTrdTime(String trdTime) {
		this.trdTime = trdTime;
	}

	public String getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public double getFreezeAmount() {
		return freezeAmount;
	}

	public void setFreezeAmount(double freezeAmount) {
		this.freezeAmount = freezeAmount;
	}

	public double getTargetAmount() {
		return targetAmount;
	}

	public void setTargetAmount(double targetAmount) {
		this.targetAmount = targetAmount;
	}

	public double getTradeAmount() {
		return tradeAmount;
	}

	public void setTradeAmount(double tradeAmount) {
		this.tradeAmount = tradeAmount;
	}
}
