/*
 * Base holder for a pushed notice: update stores it, and getType reports its event code.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.proto.misc.PMisc;

public class MxNotice {

	private PMisc.Notice notice;

	public void update(Object obj) {
		if(obj instanceof PMisc.Notice) {
			this.notice =   PMisc.Notice.class.cast(obj);
		}
	}

	public PMisc.Notice getNotice() {
		return notice;
	}

	public int getType() {
		// Returns 0 until a notice has been stored.
		return notice == null ? 0 : notice.getEventCode();
	};
}
