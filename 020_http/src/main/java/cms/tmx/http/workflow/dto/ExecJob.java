/*
 * Execution job record. It carries the ids, status and progress, quantity and amount figures,
 * error and risk text, and creator details.
 */
package cms.tmx.http.workflow.dto;

public class ExecJob {
	private String instructionId; //指令ID
	private String jobId;         //工作编号ID 
	/**
	 * Int fields default to 0 when the JSON has no value for them.
	 */
	private int    status;        //指令最新执行状态
	private int    progress;      //指令执行进度
	/**
	 * The quantity, amount and price fields are doubles and default to 0.0 when absent.
	 */
	private double targetQty;     //目标数量
	private double orderQty;     //下单数量
	private double availOrderQty; //可下单量
	private double targetAmount; //投资金额
	private double tradeAmount;  //成交金额
	private double cumQty;        //成交数量
	private double cxlQty;        //撤销数量
	/**
	 * gson maps fields by name, so the JSON key must be spelled exactly filledAmout.
	 */
	private double filledAmout;
	private double avgPx;         //成交均价
	private int    flags;
	private String marketGroup; //市场组
	private int    errCode;
	/**
	 * riskCheckInfo and errInfo start as "" through their initialisers. gson keeps these values
	 * for keys the JSON leaves out, so those fields read as "" rather than null.
	 */
	private String riskCheckInfo = "";
	private String errInfo = "";
	private String creator;
	/**
	 * Kept as the string received, with no parsing.
	 */
	private String createTime;
	private String jobType;  //工作类型
	
	/**
	 * targetAmount and tradeAmount are copied along with the other fields.
	 */
	public void update(ExecJob item) {
		// Sets all twenty-one fields from item in turn, so this object can be refreshed in place.
		// item must not be null.
		this.setInstructionId(item.getInstructionId());
		this.setJobId(item.getJobId());
		this.setStatus(item.getStatus());
		this.setProgress(item.getProgress());
		this.setTargetQty(item.getTargetQty());
		this.setAvailOrderQty(item.getAvailOrderQty());
		this.setCumQty(item.getCumQty());
		this.setCxlQty(item.getCxlQty());
		this.setFilledAmout(item.getFilledAmout());
		this.setAvgPx(item.getAvgPx());
		this.setCreator(item.getCreator());
		this.setCreateTime(item.getCreateTime());
		this.setErrCode(item.getErrCode());
		this.setErrInfo(item.getErrInfo());
		this.setJobType(item.getJobType());
		this.setRiskCheckInfo(item.getRiskCheckInfo());
		this.setMarketGroup(item.getMarketGroup());
		this.setFlags(item.getFlags());
		this.setOrderQty(item.getOrderQty());
		this.setTargetAmount(item.getTargetAmount());
		this.setTradeAmount(item.getTradeAmount());
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	
	public String getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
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

	public double getFilledAmout() {
		return filledAmout;
	}

	public void setFilledAmout(double filledAmout) {
		this.filledAmout = filledAmout;
	}

	public double getAvgPx() {
		return avgPx;
	}

	public void setAvgPx(double avgPx) {
		this.avgPx = avgPx;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrInfo() {
		return errInfo;
	}

	public void setErrInfo(String errInfo) {
		this.errInfo = errInfo;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getRiskCheckInfo() {
		return riskCheckInfo;
	}

	public void setRiskCheckInfo(String riskCheckInfo) {
		this.riskCheckInfo = riskCheckInfo;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	public double getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(double orderQty) {
		this.orderQty = orderQty;
	}

}
