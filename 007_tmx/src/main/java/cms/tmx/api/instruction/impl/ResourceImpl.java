/*
 * Wraps the resource service for client code. Each method builds a protobuf request carrying the
 * operator from BaseApiImpl, sends it with action(resourceSD, code, event) and reads the typed
 * reply back from the event for checkStatus. Lookups describe resources with ResourceMeta entries,
 * and the request's meta type value says which field those entries fill: resource id (1) or
 * reference plus type (2). The map-based lookup pages through results recursively into one list,
 * while the other calls make a single request.
 */
package cms.tmx.api.instruction.impl;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.instruction.IResourceApi;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.PResource;
import cms.tmx.datatype.proto.trade.PResourceService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ResourceImpl extends CallApi implements IResourceApi {
	@Inject
	private BaseApiImpl bmi;
	@Inject
	private TradeServiceDefines.ResourceServiceDefine resourceSD;
	
	/**
	 * Meta type value for metas that carry resource ids.
	 */
	private static int RMT_RESOURCE_ID = 1 ;
	/**
	 * Meta type value for metas that carry a reference and a type.
	 */
	private static int RMT_REFERENCE = 2 ;
	
	@Override
	public List<cms.tmx.datatype.proto.PResource.Resource> getResource(
			String refId, int type, String marketGrp, String beginTime,
			String endTime) throws MException {
		MEvent event = new MEvent() ;
		PResourceService.GetResourcesReq.Builder builder = PResourceService.GetResourcesReq.newBuilder() ;
		PResourceService.ResourceMeta.Builder meta = PResourceService.ResourceMeta.newBuilder() ;
		meta.setReference(refId) ;
		meta.setTypeValue(type) ;
		builder.addMeta(meta) ;
		// A single meta selects by reference and type, and this request sets no page.
		builder.setMetaTypeValue(RMT_REFERENCE) ;
		builder.setMarketGrp(marketGrp) ;
		builder.setOpUser(bmi.getOpUser()) ;
		builder.setBeginTime(beginTime) ;
		builder.setEndTime(endTime) ;
		event.setObj(builder.build()) ;
		action(resourceSD, "374", event) ;
		PResourceService.GetResourcesResp resp = event.getObj(PResourceService.GetResourcesResp.class) ;
		checkStatus(resp.getStatus());
		return resp.getResourceList() ;
	}
	
	
	@Override
	public PResource.Resource createResource(String refId, int type, String marketGrp,
			long expectationQty) throws MException {
		MEvent event = new MEvent() ;
		PResourceService.AllocateResourceReq.Builder builder = PResourceService.AllocateResourceReq.newBuilder() ;
		builder.setReference(refId) ;
		builder.setTypeValue(type) ;
		builder.setMarketGrp(marketGrp) ;
		// Allocation is by reference and type with an expected total quantity, and the created
		// resource is taken from the reply.
		builder.setTotalExpectationQty(expectationQty) ;
		builder.setOpUser(bmi.getOpUser()) ;
		event.setObj(builder.build()) ;
		action(resourceSD, "371", event) ;
		
		PResourceService.AllocateResourceResp resp = event.getObj(PResourceService.AllocateResourceResp.class) ;
		checkStatus(resp.getStatus());
		return resp.getResource() ;
	}


	@Override
	public List<PResource.Resource> getResource(List<String> list) throws MException {
		MEvent event = new MEvent() ;
		PResourceService.GetResourcesReq.Builder builder = PResourceService.GetResourcesReq.newBuilder() ;
		// A null or empty list sends a request with no metas.
		if(list!=null && !list.isEmpty()){
		for (String resId : list){
			PResourceService.ResourceMeta.Builder meta = PResourceService.ResourceMeta.newBuilder() ;
			meta.setResourceId(resId) ;
			builder.addMeta(meta) ;
		}
		}
		builder.setMetaTypeValue(RMT_RESOURCE_ID) ;
		// Market group is fixed to "CCS" here, as in the map-based lookup, instead of coming from
		// the caller.
		builder.setMarketGrp("CCS") ;
		builder.setOpUser(bmi.getOpUser()) ;
		event.setObj(builder.build()) ;
		action(resourceSD, "374", event) ;
		PResourceService.GetResourcesResp resp = event.getObj(PResourceService.GetResourcesResp.class) ;
		checkStatus(resp.getStatus());
		return resp.getResourceList() ;
	}


	@Override
	public void cancelResource(String resourceId, String marketGrp)
			throws MException {
		MEvent event = new MEvent() ;
		PResourceService.CancelResourceReq.Builder builder = PResourceService.CancelResourceReq.newBuilder() ;
		builder.setResourceId(resourceId) ;
		builder.setMarketGrp(marketGrp) ;
		builder.setOpUser(bmi.getOpUser()) ;
		event.setObj(builder.build()) ;
		action(resourceSD, "376", event) ;
		// The reply is a status object checked directly.
		checkStatus(event.getObj());
	}


	@Override
	public List<PResource.Resource> getResource(Map<String, Integer> refMap,
			String beginTime, String endTime) throws MException {
		List<PResource.Resource> resourceList = new LinkedList<PResource.Resource>();
		PBase.Page defPage = bmi.getDefPage() ;
		int i = 0 ;
		getResourceByPage(resourceList,refMap,beginTime,endTime,defPage,i);
		return resourceList ;
	}


	/**
	 * Each map key becomes a reference meta whose type is the key's mapped value, in the map's key
	 * iteration order, and every page repeats the same metas and time window.
	 */
	public void getResourceByPage(List<PResource.Resource> resourceList,
			Map<String, Integer> refMap, String beginTime, String endTime,
			PBase.Page defPage,int i) throws MException {
		MEvent event = new MEvent() ;
		PResourceService.GetResourcesReq.Builder builder = PResourceService.GetResourcesReq.newBuilder() ;
		if(refMap!=null && !refMap.isEmpty()){
		for (String refId : refMap.keySet()){
			PResourceService.ResourceMeta.Builder meta = PResourceService.ResourceMeta.newBuilder() ;
			meta.setReference(refId) ;
			meta.setTypeValue(refMap.get(refId)) ;
			builder.addMeta(meta) ;
		}
		}
		builder.setMetaTypeValue(RMT_REFERENCE);
		builder.setMarketGrp("CCS") ;
		builder.setOpUser(bmi.getOpUser()) ;
		builder.setPage(defPage) ;
		builder.setBeginTime(beginTime) ;
		builder.setEndTime(endTime) ;
		event.setObj(builder.build()) ;
		action(resourceSD, "374", event) ;
		PResourceService.GetResourcesResp resp = event.getObj(PResourceService.GetResourcesResp.class) ;
		checkStatus(resp.getStatus());
		resourceList.addAll(resp.getResourceList()) ;
		// Uses the same page-count scheme as the basket query: i counts the pages fetched, and the
		// next start is pageSize*i+1. Example: with page size 50 and 120 in total, the first page
		// is followed by starts 51 and 101, then it stops because 120 is not above 150.
		if (resp.getPage().getTotalRow() > defPage.getPageSize()*(++i)){
			PBase.Page.Builder pageBuilder = defPage.toBuilder();
			pageBuilder.setStartRow(defPage.getPageSize()*i+1);
			getResourceByPage(resourceList,refMap,
					beginTime,endTime,pageBuilder.build(),
					i);
		}
	}
	
}
