/*
 * Holds a notice whose Any payload is a resource message, unpacked into report when update is
 * called with a notice.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.proto.PResource;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceReport extends MxNotice {

	private Logger logger = LogManager.getLogger(InstructionReport.class);
	private PResource.Resource report;

	public PResource.Resource getReport() {
		return report;
	}

	@Override
	public void update(Object obj) {
		super.update(obj);

		PMisc.Notice notice = getNotice();
		if(notice != null) {
			try {
				// Decode failures are logged rather than propagated, so getReport may return null
				// or an older resource.
				report = notice.getObject().unpack(PResource.Resource.class);
			} catch (InvalidProtocolBufferException e) {
				logger.error(e);
			}
		}
	}

}
