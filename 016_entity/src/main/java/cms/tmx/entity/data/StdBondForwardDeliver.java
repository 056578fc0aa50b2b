/*
 * One delivery entry of a standard-bond forward, adding a security id, a security class and an
 * active flag to RefItem. It is filled from a protobuf SecListItem or copied from another entry.
 * StdBondForward also builds these entries from forward legs.
 */
package cms.tmx.entity.data;

import cms.tmx.datatype.message.PCfetsRefdata;
import cms.tmx.datatype.message.PRefData;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

public class StdBondForwardDeliver extends RefItem {
	private String securityId = "";
	private String securityClass = "";
	private int active;
	
	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);
		if(obj instanceof PRefData.SecListItem) {
			try {
				update(PRefData.SecListItem.class.cast(obj));
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}else if(obj instanceof StdBondForwardDeliver) {
			StdBondForwardDeliver repo = StdBondForwardDeliver.class.cast(obj);
			update(repo);
		}
	}

	private void update(PRefData.SecListItem item) throws InvalidProtocolBufferException {
		final Any any = item.getObject();
		if(any.is(PCfetsRefdata.StdBondForwardDeliver.class)) {
			final PCfetsRefdata.StdBondForwardDeliver sec = any.unpack(PCfetsRefdata.StdBondForwardDeliver.class);
			setSecurityId(sec.getSecurityId());
			setSecurityClass(sec.getSecurityClass());
			setActive(sec.getActiveFlag());
			setMarket(sec.getMarket());
			// Puts the class in front of the code set so far, joined by a dot: class "A" and code
			// "B" give "A.B".
			setCode(getSecurityClass()+"."+getCode());
		}
	}

	/**
	 * Copies only the class and the active flag; the security id and code are not copied.
	 */
	private void update(StdBondForwardDeliver deliver) {
		setSecurityClass(deliver.getSecurityClass());
		setActive(deliver.getActive());
	}

	public String getSecurityClass() {
		return securityClass;
	}

	public void setSecurityClass(String securityClass) {
		this.securityClass = securityClass;
	}

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}
	
	@Override
	public String toString() {
		return getCode()+"_"+getActive();
	}
}
