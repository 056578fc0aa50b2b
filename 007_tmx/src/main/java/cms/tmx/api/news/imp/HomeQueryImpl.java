/*
 * Sends asset queries to a remote service and unwraps the replies. Each method builds a protobuf
 * request carrying the operator user from IBaseApi and puts it in an MEvent. It then calls the
 * inherited action with the home service define and a request code, and reads the typed reply back
 * from the same event. The reply status goes through checkStatus before any data is returned, and
 * an MException from either step reaches the caller.
 */
package cms.tmx.api.news.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.NewsServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.news.ExecutionsQueryParam;
import cms.tmx.api.news.IHomeQueryApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.proto.PBase;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class HomeQueryImpl extends CallApi implements IHomeQueryApi{

	/**
	 * Every method passes this same define to action and differs only in the code string and the
	 * request type.
	 */
	@Inject
	private NewsServiceDefines.HomeServiceDefine define;
	@Inject
	private IBaseApi iba;
	
	@Override
	public List<PAssetService.AssetDistribution> getAssetDistList(List<PAssetService.AssetDistributionReq> listReq) throws MException {
		
		MEvent event = new MEvent();
		PBase.OpUser opUser = iba.getOpUser();

		PAssetService.GetAssetDistributionsReq.Builder adBuilder = PAssetService.GetAssetDistributionsReq.newBuilder();
		adBuilder.setOpUser(opUser);
		adBuilder.addAllAssetReq(listReq);
		event.setObj(adBuilder.build());
		
		//action
		action(define, "281", event);
		//getting response
		PAssetService.GetAssetDistributionsResp resp = event.getObj(PAssetService.GetAssetDistributionsResp.class);
		// The status is checked before the list is read, so an MException from checkStatus stops
		// the method before any data is returned.
		checkStatus(resp.getStatus());
		return resp.getAssetList();
	}

	@Override
	public List<PAssetService.AssetIntervalDistribution> getAssetIntervalDistList(
			String stratDate, String endDate,
			List<PAssetService.AssetDistributionReq> listReq) throws MException {
		
		MEvent event = new MEvent();
		PBase.OpUser opUser = iba.getOpUser();
		PAssetService.GetAssetIntervalDistributionsReq.Builder builder = PAssetService.GetAssetIntervalDistributionsReq.newBuilder();
		builder.setOpUser(opUser);
		// Both dates are forwarded as given; nothing here parses them or checks that the start
		// comes before the end.
		builder.setStartDate(stratDate);
		builder.setEndDate(endDate);
		builder.addAllAssetReq(listReq);
		event.setObj(builder.build());
		
		//action
		action(define, "282", event);
		//getting response
		PAssetService.GetAssetIntervalDistributionsResp resp = event.getObj(PAssetService.GetAssetIntervalDistributionsResp.class);
		checkStatus(resp.getStatus());
		return resp.getAssetList();
	}

    @Override
    public PAssetService.AssetConfiguration getAssetConfigurations(String extAccntId, String marketGrp) throws MException {
        MEvent event = new MEvent();
        PBase.OpUser opUser = iba.getOpUser();
        
        PAssetService.GetAssetConfigurationsReq.Builder builder = PAssetService.GetAssetConfigurationsReq.newBuilder();
        builder.setOpUser(opUser);
        builder.setExtAccntId(extAccntId);
        builder.setMarketGrp(marketGrp);
        event.setObj(builder.build());

        //action
        action(define, "283", event);
        //getting response
        PAssetService.GetAssetConfigurationsResp resp = event.getObj(PAssetService.GetAssetConfigurationsResp.class);
        checkStatus(resp.getStatus());
        // Unlike the list calls, this returns a single configuration for the given account and
        // market group.
        return resp.getAsset();
    }

    @Override
    public PAssetService.GetExecutionsCollectResp getExecutions(ExecutionsQueryParam execQueryParam, List<String> extAccntIdListStr) throws MException{
        MEvent event = new MEvent();
        PAssetService.GetExecutionsCollectReq.Builder builder = PAssetService.GetExecutionsCollectReq.newBuilder();
        builder.setOpUser(iba.getOpUser());
        
        //page relative
        PBase.Page.Builder page = PBase.Page.newBuilder();
        // The start row is 1-based: pageNum 3 with pageSize 20 gives (3-1)*20+1 = 41, and pageNum
        // 1 gives row 1.
        page.setStartRow((execQueryParam.getPageNum()-1) * execQueryParam.getPageSize() + 1);
        page.setPageSize(execQueryParam.getPageSize());

        builder.setPage(page.build());
        builder.setBeginDate(execQueryParam.getStartTime());
        builder.setEndDate(execQueryParam.getEndTime());
        // The market group is always the constant CCS here; callers cannot choose another.
        builder.setMarketGrp("CCS");
        builder.addAllExtAccntId(extAccntIdListStr);
        builder.setSecurityId(execQueryParam.getCode());
        event.setObj(builder.build());

        //action
        action(define, "353", event);
        //getting response
        PAssetService.GetExecutionsCollectResp resp = event.getObj(PAssetService.GetExecutionsCollectResp.class);
        checkStatus(resp.getStatus());
        // The whole reply is returned rather than one field, so callers read the executions and
        // the other reply fields themselves.
        return resp;
    }
}
