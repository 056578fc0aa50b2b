/*
 * Wraps a notice that carries an asset distribution. update runs the base MxNotice handling, then
 * unpacks the notice payload into a PAssetService.AssetDistribution that getReport returns.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.proto.misc.PMisc;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AssetReport extends MxNotice {
    private Logger logger = LogManager.getLogger(AssetReport.class);

    private PAssetService.AssetDistribution report;

    public AssetReport() {
        super();
    }

    public PAssetService.AssetDistribution getReport() {
        return report;
    }

    @Override
    public void update(Object obj) {
        super.update(obj);

        PMisc.Notice notice = getNotice();
        // With no notice, or when unpacking fails, the earlier report stays in place and the
        // exception only goes to the log.
        if (notice != null) {
            try {
                report = notice.getObject().unpack(PAssetService.AssetDistribution.class);
            } catch (InvalidProtocolBufferException e) {
                logger.error(e);
            }
        }
    }

}
