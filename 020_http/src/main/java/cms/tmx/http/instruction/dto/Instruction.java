/*
 * Carries one instruction: who created and last updated it, its ids, type, name, status, portfolio
 * and product, its time fields, free text, an order detail of type T, a list of execution jobs and
 * an int of option bits. Callers choose T to match the detail object they store. getFlags and
 * setFlags read or replace the flags field as a whole. Each setDo* method ORs one FLAG_ constant
 * into it, so those methods only add bits and never clear one.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.workflow.dto.ExecJob;
import java.util.List;

/**
 * An instruction; detail is its order detail, whose class the type names (e.g. "SimpleDetail").
 */
public class Instruction<T> {
	/** flags bit: run the risk check. */
	public static final int FLAG_RISK_CHECK = 1;
	/** flags bit: freeze the cash the instruction needs. */
	public static final int FLAG_FREEZE_CASH = 2;
	/** flags bit: freeze the securities the instruction needs. */
	public static final int FLAG_FREEZE_SEC = 4;
	/** flags bit: approve automatically. */
	public static final int FLAG_AUTO_APPROVE = 8;
	/** flags bit: fast approval. */
	public static final int FLAG_FAST_APPROVE = 16;

	private String creator;
	private String sourceId;
	/**
	 * Each FLAG_ constant is a distinct power of two, so bits combine without overlap. For
	 * example, risk check plus freeze cash plus auto approve gives 1 | 2 | 8 = 11, and testing a
	 * bit as flags & FLAG_FREEZE_SEC on that value gives 0.
	 */
	private int flags;
	/**
	 * Stays null until setJob is called; no empty list is created here.
	 */
	private List<ExecJob> job;
	private T detail;
	private String text;
	private String id;
	private String entryId;
	private String creatorName;
	private String type;
	private String name;
	private String status;
	private String flowAttrId;
	private String portfolioId;
	private String portfolioName;
	private String productId;
	/**
	 * Dates and times are kept as plain strings; this class neither parses them nor checks their
	 * format.
	 */
	private String expireDate;
	private String beginTime;
	private String endTime;
	private String lastUpdater;

	public List<ExecJob> getJob() {
		return job;
	}

	public void setJob(List<ExecJob> job) {
		this.job = job;
	}

	public T getDetail() {
		return detail;
	}

	public void setDetail(T detail) {
		this.detail = detail;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEntryId() {
		return entryId;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFlowAttrId() {
		return flowAttrId;
	}

	public void setFlowAttrId(String flowAttrId) {
		this.flowAttrId = flowAttrId;
	}

	public String getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(String portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getPortfolioName() {
		return portfolioName;
	}

	public void setPortfolioName(String portfolioName) {
		this.portfolioName = portfolioName;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getLastUpdater() {
		return lastUpdater;
	}

	public void setLastUpdater(String lastUpdater) {
		this.lastUpdater = lastUpdater;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Replaces every bit at once, so calling it after any setDo* method discards the bits those
	 * calls added.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Calling this twice leaves flags as one call does, because OR with a bit that is already set
	 * changes nothing.
	 */
	public void setDoRiskCheck() {
		flags |= FLAG_RISK_CHECK;
	}

	public void setDoFreezeCash() {
		flags |= FLAG_FREEZE_CASH;
	}

	public void setDoFreezeSec() {
		flags |= FLAG_FREEZE_SEC;
	}

	public void setDoAutoApprove() {
		flags |= FLAG_AUTO_APPROVE;
	}

	public void setDoFastApprove() {
		flags |= FLAG_FAST_APPROVE;
	}
}
