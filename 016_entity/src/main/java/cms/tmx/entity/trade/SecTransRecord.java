/*
 * Holds one position transfer record between two portfolios as observable strings for display.
 * update copies the batch id, external account, source and destination portfolios, operation date
 * and time, and user from a PCashService.PosTransRecord. It overwrites every field each time, so
 * one instance can be reused for successive records, and the message is not kept after the copy.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class SecTransRecord extends MxObject {
	/**
	 * All fields start as empty strings, so a row shown before update has blank cells.
	 */
	private StringProperty transBatchId = new SimpleStringProperty("");
	private StringProperty extAccntId = new SimpleStringProperty("");
	private StringProperty srcPortfolioId = new SimpleStringProperty("");
	private StringProperty dstPortfolioId = new SimpleStringProperty("");
	/**
	 * Date and time are kept as two separate strings exactly as the message sends them; nothing
	 * here parses or combines them.
	 */
	private StringProperty operDate = new SimpleStringProperty("");
	private StringProperty operTime = new SimpleStringProperty("");
	private StringProperty userId = new SimpleStringProperty("");

	/**
	 * Each JavaFX set throws if that property has been bound, and fires listeners only when the
	 * new string differs from the old one, so reapplying an identical record raises no change
	 * events.
	 */
	public void update(PCashService.PosTransRecord record) {
		setTransBatchId(record.getTransBatchId());
		setExtAccntId(record.getExtAccntId());
		setSrcPortfolioId(record.getSrcPortfolioId());
		setDstPortfolioId(record.getDstPortfolioId());
		setOperDate(record.getOperDate());
		setOperTime(record.getOperTime());
		setUserId(record.getUserId());
	}

	public StringProperty transBatchIdProperty() {
		return transBatchId;
	}

	public String getTransBatchId() {
		return transBatchIdProperty().get();
	}

	public void setTransBatchId(String transBatchId) {
		transBatchIdProperty().set(transBatchId);
	}

	public StringProperty extAccntIdProperty() {
		return extAccntId;
	}

	public String getExtAccntId() {
		return extAccntIdProperty().get();
	}

	public void setExtAccntId(String extAccntId) {
		extAccntIdProperty().set(extAccntId);
	}

	public StringProperty srcPortfolioIdProperty() {
		return srcPortfolioId;
	}

	public String getSrcPortfolioId() {
		return srcPortfolioIdProperty().get();
	}

	public void setSrcPortfolioId(String srcPortfolioId) {
		srcPortfolioIdProperty().set(srcPortfolioId);
	}

	public StringProperty dstPortfolioIdProperty() {
		return dstPortfolioId;
	}

	public String getDstPortfolioId() {
		return dstPortfolioIdProperty().get();
	}

	public void setDstPortfolioId(String dstPortfolioId) {
		dstPortfolioIdProperty().set(dstPortfolioId);
	}

	public StringProperty operDateProperty() {
		return operDate;
	}

	public String getOperDate() {
		return operDateProperty().get();
	}

	public void setOperDate(String operDate) {
		operDateProperty().set(operDate);
	}

	public StringProperty operTimeProperty() {
		return operTime;
	}

	public String getOperTime() {
		return operTimeProperty().get();
	}

	public void setOperTime(String operTime) {
		operTimeProperty().set(operTime);
	}

	public StringProperty userIdProperty() {
		return userId;
	}

	public String getUserId() {
		return userIdProperty().get();
	}

	public void setUserId(String userId) {
		userIdProperty().set(userId);
	}
}
