/*
 * Turns a generic notice into an algorithm status notice. update lets the MxNotice base handle the
 * incoming object first, then reads getNotice() and unpacks its payload as a
 * PAlgorithmTrade.AlgorithmStatusNotice, which getReport hands out.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 算法状态报告
 */
public class AlgorithmStatusNoticeReport extends MxNotice {

    private Logger logger = LogManager.getLogger(AlgorithmStatusNoticeReport.class);

    private PAlgorithmTrade.AlgorithmStatusNotice report;

    public AlgorithmStatusNoticeReport() {
        super();
    }

    public PAlgorithmTrade.AlgorithmStatusNotice getReport() {
        return report;
    }

    @Override
    public void update(Object obj) {
        super.update(obj);

        PMisc.Notice notice = getNotice();
        // With no notice, or a payload of another type, report keeps its previous value, null
        // before the first successful unpack; decode errors are only logged.
        if (notice != null) {
            try {
                report = notice.getObject().unpack(PAlgorithmTrade.AlgorithmStatusNotice.class);
            } catch (InvalidProtocolBufferException e) {
                logger.error(e);
            }
        }
    }

}
