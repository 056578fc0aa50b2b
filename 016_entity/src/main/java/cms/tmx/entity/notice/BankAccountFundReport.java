/*
 * Extracts a bank account fund report from a notice. The base MxNotice update runs first, then the
 * notice payload is unpacked as PMainTenance.BankAccountFundReport and stored for getReport.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 返回银行账户可划金额信息
 */
public class BankAccountFundReport extends MxNotice {

    private Logger logger = LogManager.getLogger(OpStatusReport.class);
    private PMainTenance.BankAccountFundReport report;

    public BankAccountFundReport(){
    	super();
    }

    public PMainTenance.BankAccountFundReport getReport() {
        return report;
    }

    @Override
    public void update(Object obj) {
        super.update(obj);

        PMisc.Notice notice = getNotice();
        if (notice != null) {
            // unpack throws InvalidProtocolBufferException when the payload holds another message
            // type; that case is only logged, and report keeps what it had.
            try {
                report = notice.getObject().unpack(PMainTenance.BankAccountFundReport.class);
            } catch (InvalidProtocolBufferException e) {
                logger.error(e);
            }
        }
    }

}
