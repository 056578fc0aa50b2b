/*
 * Turns a notice into bank account details. update defers to the MxNotice base, then unpacks the
 * payload of getNotice() as a PMainTenance.BankAccountReport and keeps it in report.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 返回银行账户信息
 */
public class BankAccountReport extends MxNotice {

    private Logger logger = LogManager.getLogger(OpStatusReport.class);
    private PMainTenance.BankAccountReport report;

    public BankAccountReport(){
    	super();
    }

    public PMainTenance.BankAccountReport getReport() {
        return report;
    }

    @Override
    public void update(Object obj) {
        super.update(obj);

        PMisc.Notice notice = getNotice();
        // Nothing changes when there is no notice; a payload that cannot be unpacked is logged,
        // and the previous report, or null, remains.
        if (notice != null) {
            try {
                report = notice.getObject().unpack(PMainTenance.BankAccountReport.class);
            } catch (InvalidProtocolBufferException e) {
                logger.error(e);
            }
        }
    }

}
