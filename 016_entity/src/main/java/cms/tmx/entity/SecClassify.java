/*
 * Holds one security classification as observable JavaFX properties, filled from a
 * PUnifyRiskService.SecClassify message through update(Object). The system id, classify type and
 * range type arrive as PRiskConstants values and are translated into the matching
 * UnifyRiskConstants values; the other fields are copied as received. The table name and SQL text
 * are only stored, and the classification name serves as the display text.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.unify_risk.PRiskConstants;
import cms.tmx.datatype.proto.unify_risk.PUnifyRiskService;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class SecClassify extends MxObject {

	/**
	 * sysId and rangeType start at 0 and secClassifyType at the empty string; on a fresh object
	 * they keep these values when the message carries a code that no mapping branch recognises.
	 */
	private IntegerProperty sysId = new SimpleIntegerProperty();
	private IntegerProperty secClassifyId = new SimpleIntegerProperty();
	private StringProperty secClassifyType = new SimpleStringProperty("");
	private IntegerProperty rangeType = new SimpleIntegerProperty();
	private StringProperty secClassifyName = new SimpleStringProperty("");
	private StringProperty partyId = new SimpleStringProperty("");
	/**
	 * update never fills partyName, so it stays empty until a caller sets it.
	 */
	private StringProperty partyName = new SimpleStringProperty("");
	private StringProperty creator = new SimpleStringProperty("");
	private StringProperty createTime = new SimpleStringProperty("");
	private StringProperty lastUpdator = new SimpleStringProperty("");
	private StringProperty lastUpdateTime = new SimpleStringProperty("");
	private StringProperty tableName = new SimpleStringProperty("");
	private StringProperty execSql = new SimpleStringProperty("");

	/**
	 * Any object other than the proto message, null included, is ignored without error.
	 */
	public void update(Object data) {
		if (data instanceof PUnifyRiskService.SecClassify) {
			PUnifyRiskService.SecClassify secClassify = PUnifyRiskService.SecClassify.class
					.cast(data);
			update(secClassify);
		}
	}

	private void update(PUnifyRiskService.SecClassify rsc) {
		// A sysId that matches neither constant leaves the previous sysId in place, so a reused
		// object can keep an older value.
		if (rsc.getSysId() == PRiskConstants.System.SYSTEM_UNDEFINED) {
			this.setSysId(UnifyRiskConstants.SysIdEnum.UNDEFINED.type);
		} else if (rsc.getSysId() == PRiskConstants.System.SYSTEM_FICC) {
			this.setSysId(UnifyRiskConstants.SysIdEnum.SYSTEM_FICC.type);
		}

		this.setSecClassifyId(rsc.getSecClassifyId());

		// The proto classify type becomes the string type of the matching SecClassifyEnum
		// constant; for example CLASSIFY_TYPE_POOL maps to
		// SecClassifyEnum.CLASSIFY_TYPE_POOL.type. A value that matches no branch leaves the field
		// as it was.
		if (rsc.getSecClassifyType() == PRiskConstants.ClassifyType.CLASSIFY_TYPE_SYSTEM) {
			this.setSecClassifyType(UnifyRiskConstants.SecClassifyEnum.CLASSIFY_TYPE_SYSTEM.type);
		} else if (rsc.getSecClassifyType() == PRiskConstants.ClassifyType.CLASSIFY_TYPE_DYNAMIC) {
			this.setSecClassifyType(UnifyRiskConstants.SecClassifyEnum.CLASSIFY_TYPE_DYNAMIC.type);
		} else if (rsc.getSecClassifyType() == PRiskConstants.ClassifyType.CLASSIFY_TYPE_POOL) {
			this.setSecClassifyType(UnifyRiskConstants.SecClassifyEnum.CLASSIFY_TYPE_POOL.type);
		} else if (rsc.getSecClassifyType() == PRiskConstants.ClassifyType.CLASSIFY_TYPE_COMBINATION) {
			this.setSecClassifyType(UnifyRiskConstants.SecClassifyEnum.CLASSIFY_TYPE_COMBINATION.type);
		} else if (rsc.getSecClassifyType() == PRiskConstants.ClassifyType.CLASSIFY_TYPE_USER_CUSTOMIZE) {
			this.setSecClassifyType(UnifyRiskConstants.SecClassifyEnum.CLASSIFY_TYPE_USER_CUSTOMIZE.type);
		}

		// Only spot and futures ranges are mapped; any other range value keeps the previous int.
		if (rsc.getRangeType() == PRiskConstants.ClassifyRangeType.RANGE_TYPE_SPOT) {
			this.setRangeType(UnifyRiskConstants.RangeEnum.RANGE_TYPE_SPOT.type);
		} else if (rsc.getRangeType() == PRiskConstants.ClassifyRangeType.RANGE_TYPE_FUTURES) {
			this.setRangeType(UnifyRiskConstants.RangeEnum.RANGE_TYPE_FUTURES.type);
		}

		// The remaining fields are copied verbatim from the message, and the times are kept as
		// strings rather than parsed.
		this.setSecClassifyName(rsc.getSecClassifyName());
		this.setPartyId(rsc.getPartyId());
		this.setCreator(rsc.getCreator());
		this.setCreateTime(rsc.getCreateTime());
		this.setLastUpdator(rsc.getLastUpdator());
		this.setLastUpdateTime(rsc.getLastUpdateTime());
		this.setTableName(rsc.getTableName());
		this.setExecSql(rsc.getExecSql());
	}

	@Override
	public String toString() {
		// Returns the name, which is empty rather than null before any update.
		return getSecClassifyName();
	}

	public final IntegerProperty sysIdProperty() {
		return this.sysId;
	}

	/**
	 * Integer properties return primitive ints, so an unset value reads as 0 rather than null.
	 */
	public final int getSysId() {
		return this.sysIdProperty().get();
	}

	public final void setSysId(final int sysId) {
		this.sysIdProperty().set(sysId);
	}

	public final IntegerProperty secClassifyIdProperty() {
		return this.secClassifyId;
	}

	public final int getSecClassifyId() {
		return this.secClassifyIdProperty().get();
	}

	public final void setSecClassifyId(final int secClassifyId) {
		this.secClassifyIdProperty().set(secClassifyId);
	}

	public final StringProperty secClassifyTypeProperty() {
		return this.secClassifyType;
	}

	public final String getSecClassifyType() {
		return this.secClassifyTypeProperty().get();
	}

	public final void setSecClassifyType(final String secClassifyType) {
		this.secClassifyTypeProperty().set(secClassifyType);
	}

	public final IntegerProperty rangeTypeProperty() {
		return this.rangeType;
	}

	public final int getRangeType() {
		return this.rangeTypeProperty().get();
	}

	public final void setRangeType(final int rangeType) {
		this.rangeTypeProperty().set(rangeType);
	}

	public final StringProperty secClassifyNameProperty() {
		return this.secClassifyName;
	}

	public final String getSecClassifyName() {
		return this.secClassifyNameProperty().get();
	}

	public final void setSecClassifyName(final String secClassifyName) {
		this.secClassifyNameProperty().set(secClassifyName);
	}

	public final StringProperty partyIdProperty() {
		return this.partyId;
	}

	public final String getPartyId() {
		return this.partyIdProperty().get();
	}

	public final void setPartyId(final String partyId) {
		this.partyIdProperty().set(partyId);
	}

	public final StringProperty partyNameProperty() {
		return this.partyName;
	}

	public final String getPartyName() {
		return this.partyNameProperty().get();
	}

	public final void setPartyName(final String partyName) {
		this.partyNameProperty().set(partyName);
	}

	public final StringProperty creatorProperty() {
		return this.creator;
	}

	public final String getCreator() {
		return this.creatorProperty().get();
	}

	public final void setCreator(final String creator) {
		this.creatorProperty().set(creator);
	}

	public final StringProperty createTimeProperty() {
		return this.createTime;
	}

	public final String getCreateTime() {
		return this.createTimeProperty().get();
	}

	public final void setCreateTime(final String createTime) {
		this.createTimeProperty().set(createTime);
	}

	public final StringProperty lastUpdatorProperty() {
		return this.lastUpdator;
	}

	public final String getLastUpdator() {
		return this.lastUpdatorProperty().get();
	}

	public final void setLastUpdator(final String lastUpdator) {
		this.lastUpdatorProperty().set(lastUpdator);
	}

	public final StringProperty lastUpdateTimeProperty() {
		return this.lastUpdateTime;
	}

	public final String getLastUpdateTime() {
		return this.lastUpdateTimeProperty().get();
	}

	public final void setLastUpdateTime(final String lastUpdateTime) {
		this.lastUpdateTimeProperty().set(lastUpdateTime);
	}

	public final StringProperty tableNameProperty() {
		return this.tableName;
	}

	public final String getTableName() {
		return this.tableNameProperty().get();
	}

	public final void setTableName(final String tableName) {
		this.tableNameProperty().set(tableName);
	}

	public final StringProperty execSqlProperty() {
		return this.execSql;
	}

	/**
	 * Only stores and returns the SQL text; nothing in this class executes it.
	 */
	public final String getExecSql() {
		return this.execSqlProperty().get();
	}

	public final void setExecSql(final String execSql) {
		this.execSqlProperty().set(execSql);
	}

}
