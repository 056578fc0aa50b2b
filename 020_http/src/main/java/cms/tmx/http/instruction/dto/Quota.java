/*
 * The same Integer quotaId field appears in QuotaThreshold and QuotaValue. Because it is an
 * Integer, a missing id stays null instead of turning into 0.
 */
package cms.tmx.http.instruction.dto;

/**
 * A risk quota (额度): its id, name and the object it watches (type and id).
 */
public class Quota {
	private Integer quotaId;
	private String name;
	private String objType;
	private String objId;

	public Integer getQuotaId() {
		return quotaId;
	}

	public void setQuotaId(Integer quotaId) {
		this.quotaId = quotaId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}
}
