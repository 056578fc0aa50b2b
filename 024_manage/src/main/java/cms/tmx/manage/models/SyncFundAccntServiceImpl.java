/*
 * Sends fund-account synchronization requests to the trade query service and turns a failed reply
 * status into an exception. Each method builds a protobuf request stamped with the current
 * operator from the injected base API and wraps it in an MEvent. It dispatches the event through
 * the inherited action call with a fixed service code, then reads the typed response back from the
 * same event. The response status goes to checkStatus before anything is returned.
 */
package cms.tmx.manage.models;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PFundAccntService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.manage.ISyncFundAccntService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 处理扩展资金账户服务的实现类
 */
@Creatable
@Singleton
public class SyncFundAccntServiceImpl extends CallApi implements ISyncFundAccntService {
    @Inject
    private IBaseApi baseApi;
    @Inject
    private TradeServiceDefines.QueryServiceDefine queryServiceDefine; //查询服务定义

    @Override
    public void syncExtFundAccnt(String marketGrp, String id, int flag) throws MException {
        MEvent event = new MEvent();
        PBase.OpUser opUser = baseApi.getOpUser();
        PFundAccntService.SyncExtFundAccntReq.Builder builder = PFundAccntService.SyncExtFundAccntReq.newBuilder();
        builder.setMarketGrp(marketGrp);
        builder.setExtAccntId(id);
        builder.setOpUser(opUser);
        // The caller's flag is carried in the request's seq field unchanged.
        builder.setSeq(flag);
        event.setObj(builder.build());
        // The event carries the request in and the reply out, so getObj must come after this call
        // to see the response.
        action(queryServiceDefine, "240", event);
        PFundAccntService.SyncExtFundAccntResp resp = event.getObj(PFundAccntService.SyncExtFundAccntResp.class);
        checkStatus(resp.getStatus());
    }

    @Override
    public Double syncAccount(String brokerId, String account, String market, String marketGrp) throws MException {
        MEvent event = new MEvent();
        PBase.OpUser opUser = baseApi.getOpUser();
        PFundAccntService.SyncAccountReportReq.Builder builder = PFundAccntService.SyncAccountReportReq.newBuilder();
        builder.setOpUser(opUser);
        builder.setBrokerId(brokerId);
        builder.setAccount(account);
        builder.setMarket(market);
        builder.setMarketGrp(marketGrp);
        event.setObj(builder.build());
        action(queryServiceDefine, "250", event);
        PFundAccntService.SyncAccountReportResp resp = event.getObj(PFundAccntService.SyncAccountReportResp.class);
        checkStatus(resp.getStatus());
        // The available amount is returned only when checkStatus did not throw for the reply
        // status.
        return resp.getAvailable();
    }

}
