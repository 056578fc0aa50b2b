/*
 * Wraps the asset group service calls. Each public method builds a protobuf request stamped with
 * the current operator from BaseApiImpl and puts it on a fresh MEvent. It then hands that event to
 * action with the asset group service define and a numeric code, reads the reply back from the
 * same event and passes its status to checkStatus, which raises MException on failure. Listing
 * goes through getAssetGrpsByPartyId, which pages through results 150 rows at a time. Beyond its
 * injected collaborators the singleton keeps no state between calls.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.IAssetGrpApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.assetgroup.PAssetgroupService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class AssetGrpApiImpl extends CallApi implements IAssetGrpApi {

	/**
	 * Supplies the operator identity (getOpUser) attached to every request built here.
	 */
	@Inject
	private BaseApiImpl bai;

	@Inject
	private MngServiceDefines.AssetGrpServiceDefine ags;

	@Override
	public String addAssetGrp(PAssetgroupService.AssetGroup assetGroup) throws MException {
		MEvent event = new MEvent();
		PAssetgroupService.NewAssetGroupReq.Builder obj = PAssetgroupService.NewAssetGroupReq.newBuilder();
		obj.setOpUser(bai.getOpUser());
		obj.setAssetGroup(assetGroup);
		event.setObj(obj.build());
		// The reply replaces the request on the same event, so it is read from event right after
		// action returns.
		action(ags, "100", event);
		PAssetgroupService.NewAssetGroupResp resp = event.getObj(PAssetgroupService.NewAssetGroupResp.class);
		// The status is checked before the new id is read, so a failed create throws instead of
		// returning an empty id.
		checkStatus(resp.getOpStatus());
		return resp.getAssetGroupId();
	}

	/**
	 * 取资产组信息
	 * 
	 * @param partyId ：组织机构标识
	 * @param all ：true,取本级及所有下级；false,只取本级
	 */
	@Override
	public List<PAssetgroupService.AssetGroup> getAssetGrps(String partyId, Boolean all) throws MException {
		// Own-level groups are fetched first and offspring appended after, so they sit at the
		// front of the result; all is unboxed, so passing null throws NullPointerException.
		List<PAssetgroupService.AssetGroup> list = new LinkedList<>();
		list.addAll(getAssetGrpsByPartyId(partyId, PAssetgroupService.GetAssetGroupViaPartyIdReq.Option.GET_ONE));//取partyId下的资产组信息
		// With all false only one paged query is made.
		if(all)
			list.addAll(getAssetGrpsByPartyId(partyId, PAssetgroupService.GetAssetGroupViaPartyIdReq.Option.GET_OFFSPRING));//取所有下级的资产组信息
		return list;
	}
	
	/**
	 * 分页获取给定组织机构下的资产组信息
	 * 
	 * @param partyId ：组织机构id
	 * @param option ：查询范围
	 * @throws MException
	 */
	private List<PAssetgroupService.AssetGroup> getAssetGrpsByPartyId(String partyId, PAssetgroupService.GetAssetGroupViaPartyIdReq.Option option) throws MException {
		// Collects every page into one list; startRow is 1-based and advances by the page size, so
		// requests go out with startRow 1, 151, 301 and so on until the reply's pagination reports
		// no more.
		List<PAssetgroupService.AssetGroup> list = new ArrayList<PAssetgroupService.AssetGroup>();
		boolean hasMore = false;
		int startRow = 1;
		do {
			MEvent event = new MEvent();
			PAssetgroupService.GetAssetGroupViaPartyIdReq.Builder builder = PAssetgroupService.GetAssetGroupViaPartyIdReq.newBuilder();
			builder.setOpUser(bai.getOpUser());
			builder.setPartyId(partyId);
			builder.setOption(option);
			PBase.Pager.Builder pBuilder = PBase.Pager.newBuilder();
			// This page size must stay equal to the 150 added to startRow below, or rows would be
			// skipped or fetched twice.
			pBuilder.setPageSize(150);
			pBuilder.setStartRow(startRow);
			startRow += 150;
			builder.setPager(pBuilder.build());
			event.setObj(builder.build());
			action(ags, "104", event);
			PAssetgroupService.GetAssetGroupResp resp = event.getObj(PAssetgroupService.GetAssetGroupResp.class);
			// A failed status with code 3066 is swallowed, and the loop still appends whatever
			// groups that reply holds and follows its hasMore flag; any other failed status is
			// rethrown, and nothing gathered so far is returned.
			try {
				checkStatus(resp.getStatus());
			} catch (MException e) {
				if(e.getCode() != 3066)
					throw e;
			}
			list.addAll(resp.getAssetGroupList());
			hasMore = resp.getPagination().getHasMore();
		}
		while (hasMore);
		return list;
	}

	@Override
	public void updateAssetGrp(PAssetgroupService.AssetGroup build) throws MException {
		MEvent event = new MEvent();
		PAssetgroupService.UpdateAssetGroupReq.Builder builder = PAssetgroupService.UpdateAssetGroupReq.newBuilder();
		builder.setOpUser(bai.getOpUser());
		builder.setAssetGroup(build);
		event.setObj(builder.build());
		action(ags, "102", event);
		// The raw reply object goes to checkStatus as is, with no typed response read; success
		// returns nothing.
		checkStatus(event.getObj());
	}

	@Override
	public void addAssets(PAssetgroupService.AssetGroup build) throws MException {
		MEvent event = new MEvent();
		PAssetgroupService.AddAssetsReq.Builder builder = PAssetgroupService.AddAssetsReq.newBuilder();
		builder.setOpUser(bai.getOpUser());
		builder.setAssetGroup(build);
		event.setObj(builder.build());
		action(ags, "101", event);
		checkStatus(event.getObj());
	}

	@Override
	public void delAssetGrp(String assetGrpId) throws MException {
		MEvent event = new MEvent();
		PAssetgroupService.DeleteAssetGroupReq.Builder builder = PAssetgroupService.DeleteAssetGroupReq.newBuilder();
		builder.setOpUser(bai.getOpUser());
		builder.setAssetGroupId(assetGrpId);
		event.setObj(builder.build());
		action(ags, "103", event);
		// Deletion is by id alone; no group body is sent.
		checkStatus(event.getObj());
	}

	@Override
	public void enableAssetGrp(String assetGrpId, boolean enabled) throws MException {
		MEvent event = new MEvent();
		PAssetgroupService.EnableAssetGroupReq.Builder builder = PAssetgroupService.EnableAssetGroupReq.newBuilder();
		builder.setOpUser(bai.getOpUser());
		builder.setAssetGroupId(assetGrpId);
		// One code, 107, serves both enabling and disabling; only this flag differs.
		builder.setEnabled(enabled);
		event.setObj(builder.build());
		action(ags, "107", event);
		checkStatus(event.getObj());
	}

	@Override
	public PAssetgroupService.AssetGroup getAssetGrpDetail(String assetGrpId) throws MException {
		MEvent event = new MEvent();
		PAssetgroupService.GetAssetGroupDetailReq.Builder builder = PAssetgroupService.GetAssetGroupDetailReq.newBuilder();
		builder.setOpUser(bai.getOpUser());
		builder.setAssetGroupId(assetGrpId);
		event.setObj(builder.build());
		action(ags, "106", event);
		PAssetgroupService.GetAssetGroupDetailResp resp = event.getObj(PAssetgroupService.GetAssetGroupDetailResp.class);
		// Checked before the group is read, so a failed lookup throws rather than returning an
		// empty group.
		checkStatus(resp.getStatus());
		return resp.getAssetGroup();
	}

	@Override
	public List<String> getAssetGrpIdsByPost(String postId) throws MException {
		MEvent event = new MEvent();
		PAssetgroupService.GetAssetGroupIdsViaPostIdReq.Builder builder = PAssetgroupService.GetAssetGroupIdsViaPostIdReq.newBuilder();
		builder.setOpUser(bai.getOpUser());
		builder.setPostId(postId);
		event.setObj(builder.build());
		action(ags, "105", event);
		PAssetgroupService.GetAssetGroupIdsViaPostIdResp resp = event.getObj(PAssetgroupService.GetAssetGroupIdsViaPostIdResp.class);
		checkStatus(resp.getStatus());
		return resp.getAssetGroupIdList();
	}

	@Override
	public void assignAssetGrpToPost(List<String> setAssetGrpIds, String postId) throws MException {
		MEvent event = new MEvent();
		PAssetgroupService.AssignAssetGroup2PostReq.Builder builder = PAssetgroupService.AssignAssetGroup2PostReq.newBuilder();
		builder.setOpUser(bai.getOpUser());
		builder.setPostId(postId);
		// All ids go out in one request; an empty list still sends a request that carries no ids.
		builder.addAllAssetGroupId(setAssetGrpIds);
		event.setObj(builder.build());
		action(ags, "108", event);
		checkStatus(event.getObj());
	}

}
