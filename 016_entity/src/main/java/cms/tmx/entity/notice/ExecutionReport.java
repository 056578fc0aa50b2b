/*
 * Turns a notice into an order execution report. update runs the MxNotice base handling, then
 * unpacks the payload as PMessage.ExecutionReport. getType is overridden so the notice type comes
 * from that report's exec type.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExecutionReport extends MxNotice {

    private Logger logger = LogManager.getLogger(ExecutionReport.class);

    private PMessage.ExecutionReport report;

    public ExecutionReport() {
        super();
    }

    public PMessage.ExecutionReport getReport() {
        return report;
    }

    @Override
    public int getType() {
        // Returns 0 until a report has been unpacked, and after that the numeric value of the
        // report's exec type enum; an exec type whose number is 2, for example, gives 2.
        return report == null ? 0 : report.getExecType().getNumber();
    }

    @Override
    public void update(Object obj) {
        super.update(obj);

        PMisc.Notice notice = getNotice();
        if (notice != null) {
            try {
                report = notice.getObject().unpack(PMessage.ExecutionReport.class);
            } catch (InvalidProtocolBufferException e) {
                logger.error(e);
            }
        }
    }

}
