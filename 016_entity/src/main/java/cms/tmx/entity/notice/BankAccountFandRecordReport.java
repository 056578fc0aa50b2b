/*
 * Turns a notice into a bank account fund transfer record report. update calls the base MxNotice
 * update first, then unpacks the payload from getNotice() as a
 * PMainTenance.GetTransferBankAccountFundRecordReport.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 返回银行账户划拨记录信息
 */
public class BankAccountFandRecordReport extends MxNotice {

    private Logger logger = LogManager.getLogger(BankAccountFandRecordReport.class);
    private PMainTenance.GetTransferBankAccountFundRecordReport report;

    public BankAccountFandRecordReport() {
        super();
    }

    public PMainTenance.GetTransferBankAccountFundRecordReport getReport() {
        return report;
    }

    @Override
    public void update(Object obj) {
        super.update(obj);

        PMisc.Notice notice = getNotice();
        // A missing notice leaves report untouched. An unpack failure is logged and also keeps the
        // earlier value, which stays null until one unpack succeeds.
        if (notice != null) {
            try {
                report = notice.getObject().unpack(PMainTenance.GetTransferBankAccountFundRecordReport.class);
            } catch (InvalidProtocolBufferException e) {
                logger.error(e);
            }
        }
    }

}
