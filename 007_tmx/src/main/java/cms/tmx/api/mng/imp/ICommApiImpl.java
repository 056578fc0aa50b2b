/*
 * Sends heartbeat messages that identify this client by operator, IP and MAC address. One goes to
 * the management heartbeat service and one to the futures strategy service. Both methods build the
 * same request and turn any MException from sending or from the status check into false, so
 * callers get a plain success flag. The IP comes from the injected core event when it holds one,
 * otherwise from CommUtils.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.ICommApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.define.MxDict;
import cms.tmx.utils.CommUtils;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ICommApiImpl extends CallApi implements ICommApi {
    @Inject
    private MngServiceDefines.HeartbeatServiceDefine define;

    @Inject
    private TradeServiceDefines.FutureStrategyServiceDefine strategy;

    @Inject
    private BaseApiImpl iba;

    /**
     * Shared core event injected by name; getIP reads its "ip" entry.
     */
    @Inject
    @Named(value = MxDict.CORE_EVENT)
    private MEvent eCore;

    @Override
    public boolean heartbeatReq() {
        MEvent event = new MEvent();
        PMisc.MiscHeartbeatReq.Builder builder = PMisc.MiscHeartbeatReq.newBuilder();
        builder.setOpUser(iba.getOpUser());
        builder.setIp(getIP());
        builder.setMac(CommUtils.getMAC());

        PMisc.MiscHeartbeatReq heartbeat = builder.build();
        event.setObj(heartbeat);

        try {
            action(define, "100", event);
            checkStatus(event.getObj());
        } catch (MException e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean strategyHeartbeatReq() {

        MEvent event = new MEvent();
        PMisc.MiscHeartbeatReq.Builder builder = PMisc.MiscHeartbeatReq.newBuilder();
        builder.setOpUser(iba.getOpUser());
        builder.setIp(getIP());
        builder.setMac(CommUtils.getMAC());

        PMisc.MiscHeartbeatReq heartbeat = builder.build();
        event.setObj(heartbeat);

        try {
            action(strategy, "500", event);
            checkStatus(event.getObj());
        } catch (MException e) {
            return false;
        }
        return true;
    }

    // Prefers the IP stored in the core event, falls back to the local one
    private String getIP() {
        // An unset ip in the core event falls back to the locally detected address.
        String ip = eCore.getStr("ip");
        if (ip.isEmpty())
            ip = CommUtils.getIP();

        return ip;

    }

}
