/*
 * Turns a notice into a list execution report. update runs the base MxNotice update, then unpacks
 * the notice payload as POrderService.ListExecuteReport, which getReport returns.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListExecuteReport extends MxNotice {

    private Logger logger = LogManager.getLogger(ListExecuteReport.class);

    private POrderService.ListExecuteReport report;

    public ListExecuteReport() {
        super();
    }

    public POrderService.ListExecuteReport getReport() {
        return report;
    }

    @Override
    public void update(Object obj) {
        super.update(obj);

        PMisc.Notice notice = getNotice();
        // When no notice is present, or unpacking fails because the payload is another message
        // type, report keeps its earlier value and the failure is only logged.
        if (notice != null) {
            try {
                report = notice.getObject().unpack(POrderService.ListExecuteReport.class);
            } catch (InvalidProtocolBufferException e) {
                logger.error(e);
            }
        }
    }

}
