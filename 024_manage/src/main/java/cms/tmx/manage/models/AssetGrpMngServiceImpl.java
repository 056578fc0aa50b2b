/*
 * Maps asset groups between the asset-group API and AssetGrp entities. Listing a party's groups
 * resolves each member account, product and portfolio id to a name through the other management
 * services' caches. Those names and ids are then joined into comma-separated strings on the
 * entity. A lazily filled id-to-name map is loaded once from all of the current party's groups and
 * serves name lookups. Add, update and the three assign methods build an AssetGroup message from
 * entity fields; each assign method sends only one kind of member id through addAssets.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IAssetGrpApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.assetgroup.PAssetgroupService;
import cms.tmx.entity.factory.AssetGrpFactory;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.manage.IAssetGrpService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class AssetGrpMngServiceImpl implements IAssetGrpService {
	private static final Logger logger = LogManager.getLogger(AssetGrpMngServiceImpl.class);
	@Inject
	private IAssetGrpApi assetGrpApi;
	
	@Inject
	private IBaseApi iba;
	
	
	@Inject
	private AssetGrpFactory af;
	
	@Inject
	private ProductMngServiceImpl productServiceImpl;
	
	@Inject
	private AccountMngServiceImpl accountServiceImpl;
	
	@Inject 
	private PortfolioMngServiceImpl portfolioServiceImpl;
	
	public AssetGrpMngServiceImpl() {
	}
	
	@Override
	public List<AssetGrp> getAssetGrpsByPartyId(String partyId,Boolean all) throws MException {
		List<AssetGrp> assetGrps=new LinkedList<>();
		// An empty party id returns an empty list without calling the API.
		if(partyId.isEmpty()){
			return assetGrps;
		}
		List<PAssetgroupService.AssetGroup> plist = assetGrpApi.getAssetGrps(partyId,all);
		
		plist.forEach(item->{
			AssetGrp assetGrp = af.create();
			// Names and ids are collected in parallel, but each id is added before its name
			// lookup. A failed lookup therefore leaves the id in idList without a matching name.
			List<String> nameList = new ArrayList<>();
			List<String> idList = new ArrayList<>();
			item.getExtAccntIdList().forEach(extAccntId->{
				// Empty ids are skipped; returning from the lambda simply moves on to the next id.
				if(extAccntId.isEmpty())
					return;
				try {
					idList.add(extAccntId);
					nameList.add(accountServiceImpl.getAccountFromCache(extAccntId).getName());
				} catch (MException | Exception e) {
					logger.error(new StringBuilder("获取缓存账号名称失败").append(e.getMessage()).toString(),e);
				}
			});
			item.getProductIdList().forEach(productId->{
				if(productId.isEmpty())
					return;
				try {
					idList.add(productId);
					nameList.add(productServiceImpl.getProductDetailFromCache(productId).getName());
				} catch (MException | Exception e) {
					logger.error(new StringBuilder("获取缓存产品名称失败").append(e.getMessage()).toString(),e);
				}
			});
			item.getPortfolioIdList().forEach(portfolioId->{
				if(portfolioId.isEmpty()||portfolioId==null)
					return;
				try {
					idList.add(portfolioId);
					nameList.add(portfolioServiceImpl.getPortfolioFromCache(portfolioId).getName());
				} catch (MException | Exception e) {
					// Unlike the account and product messages, this log message includes the
					// portfolio id that failed.
					logger.error(new StringBuilder("获取缓存投组名称失败").append(portfolioId).append(e.getMessage()).toString(),e);
				}
			});
			assetGrp.update(item);
			// Example: accounts named A and B plus a product P give the asset unit A,B,P. Accounts
			// come first, then products, then portfolios.
			assetGrp.setAssetUnit(String.join(",", nameList));
			assetGrp.setAssetUnitId(String.join(",", idList));
			assetGrps.add(assetGrp);
		});
		
		return assetGrps;
	}
	
	/**
	 * Maps asset group id to name. It is filled by the first successful getCacheAsset call.
	 */
	private Map<String,String> assetMap=new HashMap<>();
	/**
	 * Stays true until the map has loaded once. A failed load leaves it true, so the next call
	 * tries again.
	 */
	private volatile boolean bInit = true;
	public String getCacheAsset(String assetId){
		if(bInit){
			try {
				// Loads all groups (all set to true) for the party id reported by the base API.
				List<AssetGrp> list = getAssetGrpsByPartyId(iba.getPartyId(),true);
				list.forEach(item->{
					assetMap.put(item.getId(),item.getName());
				});
				bInit = false;
			} catch (MException e) {
				logger.error("查资产组出错", e);
				// On a load failure the method returns an empty string rather than null.
				return "";
			}
		}
		// Returns null for ids not among the loaded groups. The map is never reloaded after the
		// first success, so groups created later are not found.
		return assetMap.get(assetId);
	}
	
	
	@Override
	public String addAssetGrp(AssetGrp assetGrp) throws MException {
		PAssetgroupService.AssetGroup.Builder pBuilder = PAssetgroupService.AssetGroup.newBuilder();
		pBuilder.setAssetGroupName(assetGrp.getName());
		pBuilder.setPartyId(assetGrp.getPartyId());
		// New groups are always sent with status true; enabling and disabling go through
		// enableAssetGrp.
		pBuilder.setStatus(true);
		// The type's raw string must parse as an int, or Integer.parseInt throws
		// NumberFormatException.
		pBuilder.setAssetTypeValue(Integer.parseInt(assetGrp.getType().getRaw()));
		pBuilder.setDesc(assetGrp.getDes());
		return assetGrpApi.addAssetGrp(pBuilder.build());
	}

	@Override
	public void updateAssetGrp(AssetGrp assetGrp) throws MException {
		PAssetgroupService.AssetGroup.Builder pBuilder = PAssetgroupService.AssetGroup.newBuilder();
		// Update sends the group id so the API can locate the group, and it also forces status
		// true.
		pBuilder.setAssetGroupId(assetGrp.getId());
		pBuilder.setAssetGroupName(assetGrp.getName());
		pBuilder.setPartyId(assetGrp.getPartyId());
		pBuilder.setStatus(true);
		pBuilder.setAssetTypeValue(Integer.parseInt(assetGrp.getType().getRaw()));
		pBuilder.setDesc(assetGrp.getDes());
		assetGrpApi.updateAssetGrp(pBuilder.build());
	}

	@Override
	public AssetGrp getAssetGrpById(String assetGrpId) throws MException {
		PAssetgroupService.AssetGroup pAssetGrp = assetGrpApi.getAssetGrpDetail(assetGrpId);
		AssetGrp assetGrp = af.create();
		assetGrp.update(pAssetGrp);
		return assetGrp;
	}

	@Override
	public void delAssetGrp(String assetGrpId) throws MException {
		assetGrpApi.delAssetGrp(assetGrpId);
		
	}

	@Override
	public void enableAssetGrp(String assetGrpId, boolean enabled) throws MException {
		assetGrpApi.enableAssetGrp(assetGrpId, enabled);
		
	}

	@Override
	public void assignAccntToAssetGrp(AssetGrp assetGrp, List<String> accountIds) throws MException {
		PAssetgroupService.AssetGroup.Builder pBuilder = PAssetgroupService.AssetGroup.newBuilder();
		pBuilder.setAssetGroupId(assetGrp.getId());
		pBuilder.setAssetGroupName(assetGrp.getName());
		pBuilder.setPartyId(assetGrp.getPartyId());
		// The message repeats the group's own fields, including creator and create time, which the
		// product and portfolio assignments do not send.
		pBuilder.setStatus(assetGrp.isStatus());
		pBuilder.setAssetTypeValue(Integer.parseInt(assetGrp.getType().getRaw()));
		pBuilder.setDesc(assetGrp.getDes());
		pBuilder.setCreator(assetGrp.getCreator());
		pBuilder.setCreateTime(assetGrp.getCreateTime());
		
		// Only account ids are added to the message; addAssets receives the whole group message
		// with those ids.
		pBuilder.addAllExtAccntId(accountIds);
		assetGrpApi.addAssets(pBuilder.build());
		
	}

	@Override
	public void assignProductToAssetGrp(AssetGrp assetGrp, List<String> productIds) throws MException {
		PAssetgroupService.AssetGroup.Builder pBuilder = PAssetgroupService.AssetGroup.newBuilder();
		pBuilder.setAssetGroupId(assetGrp.getId());
		pBuilder.setAssetGroupName(assetGrp.getName());
		pBuilder.setPartyId(assetGrp.getPartyId());
		pBuilder.setStatus(assetGrp.isStatus());
		pBuilder.setAssetTypeValue(Integer.parseInt(assetGrp.getType().getRaw()));
		pBuilder.setDesc(assetGrp.getDes());
		// Only product ids are added here, and the group's current status is kept.
		pBuilder.addAllProductId(productIds);
		assetGrpApi.addAssets(pBuilder.build());
		
	}

	@Override
	public void assignPortfolioToAssetGrp(AssetGrp assetGrp, List<String> portfolioIds) throws MException {
		PAssetgroupService.AssetGroup.Builder pBuilder = PAssetgroupService.AssetGroup.newBuilder();
		pBuilder.setAssetGroupId(assetGrp.getId());
		pBuilder.setAssetGroupName(assetGrp.getName());
		pBuilder.setPartyId(assetGrp.getPartyId());
		pBuilder.setStatus(assetGrp.isStatus());
		pBuilder.setAssetTypeValue(Integer.parseInt(assetGrp.getType().getRaw()));
		pBuilder.setDesc(assetGrp.getDes());
		// Only portfolio ids are added here, and the group's current status is kept.
		pBuilder.addAllPortfolioId(portfolioIds);
		assetGrpApi.addAssets(pBuilder.build());
		
	}

}
