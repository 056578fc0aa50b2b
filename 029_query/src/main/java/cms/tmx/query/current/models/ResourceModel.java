/*
 * Fetches and caches the quota resource tied to each instruction, and releases it on request. A
 * lookup tries the resource the instruction already holds, then mapResource keyed by instruction
 * id or reference, then the remote IResourceApi. Fetched results are stored back on the
 * instruction and in the map. The two query methods update cached Resource objects in place, so
 * holders of one see the new values, and lockToBeQuery guards the map writes.
 */
package cms.tmx.query.current.models;

import cms.tmx.api.instruction.IResourceApi;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PResource;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.ObTopSpeedInstruction;
import cms.tmx.entity.trade.instruction.Resource;
import cms.tmx.javafx.MxModel;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 资源查询类
 */
@Creatable
@Singleton
public class ResourceModel extends MxModel {

	@Inject
	protected MEventService es;
	@Inject
	private IResourceApi resourceApi;

	private Map<String, Resource> mapResource = new HashMap<>();

	//lock mapResource when query
	private ReentrantLock lockToBeQuery = new ReentrantLock();
	
	/**
	 * 获取指令关联资源信息
	 */
	public Resource getResource(Instruction instruction) throws MException {
		Resource resource = null;
		
		if (instruction.getResource() != null) {
			resource = instruction.getResource();
		} else {
			// Empty begin and end dates request the current resource; the result is attached to
			// the instruction, so the next call returns it without a lookup.
			resource = getResource(instruction, "", "");
			instruction.setResource(resource);
		}
		return resource;
	}
	
	/*
	 * 历史查询
	 */
	public Resource getHisResource(Instruction instruction, String beginDate, String endDate) throws MException {
		Resource resource = null;
		
		if (instruction.getResource() != null) {
			resource = instruction.getResource();
		} else {
			resource = getResource(instruction, beginDate, endDate);
			instruction.setResource(resource);
		}
		return resource;
	}
	
	/**
	 * 指令id查询
	 */
	public Resource getResource(Instruction instruction,String beginDate,String endDate) throws MException{
		// A Resource is cached even when the API returns nothing, so an empty result is not
		// requested again for the same id.
		Resource resource =  new Resource();
		if(mapResource.get(instruction.getId()) != null)
			return mapResource.get(instruction.getId());
		
		List<PResource.Resource> resourceList = null;

		// The instruction type's raw value must parse as an int, otherwise NumberFormatException
		// is thrown; only the first returned record is used.
		resourceList = resourceApi.getResource(instruction.getId(), Integer.parseInt(instruction.getType().getRaw()), instruction.getMarketGrp(), beginDate, endDate);
		if(resourceList!=null && !resourceList.isEmpty())
			resource.update(resourceList.get(0));
		
		try {
			lockToBeQuery.lock();
			mapResource.put(instruction.getId(),resource);
		} finally {
			lockToBeQuery.unlock();
		}
		
		return resource;
	}
	
	/**
	 * 刷新资源
	 */
	public void refreshResource(Instruction ins) throws MException{
		// The resource is fetched or created first; query then refreshes the cached object with
		// the same reference, and the first result is also copied into the fetched one.
		Resource resource = getResource(ins);
		Map<String,Integer> mapPara = new HashMap<>();
		mapPara.put(ins.getId(), Integer.valueOf(ins.getType().getRaw()));
		List<Resource> resourceList = query(mapPara, "", "");
		if(resourceList!=null && !resourceList.isEmpty())
			resource.update(resourceList.get(0));
	}
	
	/**
	 * 释放额度
	 */
	public void cancelResource(Instruction instruction) throws MException {
		// There is nothing to release when the instruction or its resource is absent.
		if(instruction == null || instruction.getResource() == null)
			return;
		resourceApi.cancelResource(instruction.getResource().getId(),instruction.getMarketGrp());
	}
	
	/*
	 * 最优加速资源释放
	 */
	public void cancelResource(ObTopSpeedInstruction instruction) throws MException {
		// Top-speed instructions carry only a resource id; an empty id means nothing to release.
		if(StringUtils.isEmpty(instruction.getResourceId())) return;
		resourceApi.cancelResource(instruction.getResourceId(),instruction.getMarketGrp());
	}
	
	/**
	 * 资源id查询
	 */
	public List<Resource> query(List<String> ids) throws MException {
		List<Resource> resourceList = new ArrayList<Resource>();

		List<PResource.Resource> resources = resourceApi.getResource(ids);
		try {
			lockToBeQuery.lock();
			for (PResource.Resource pRes : resources) {
				Resource res;
				// An existing cached Resource with the same reference is updated rather than
				// replaced, which keeps copies held elsewhere current.
				if (mapResource.containsKey(pRes.getReference())) {
					res = mapResource.get(pRes.getReference());
				} else
					res = new Resource();
				res.update(pRes);

				resourceList.add(res);
				mapResource.put(res.getReference(), res);
			}
			return resourceList;
		} finally {
			lockToBeQuery.unlock();
		}
	}

	/**
	 * 指令id查询
	 */
	public List<Resource> query(Map<String,Integer> refMap, String beginTime,String endTime) throws MException {
		List<Resource> resourceList = new ArrayList<Resource>();
		
		List<PResource.Resource> resources = resourceApi.getResource(refMap, beginTime,endTime);

		try {
			lockToBeQuery.lock();
			for (PResource.Resource pRes : resources) {
				Resource res;
				if (mapResource.containsKey(pRes.getReference())) {
					res = mapResource.get(pRes.getReference());
				} else {
					res = new Resource();
				}
				res.update(pRes);

				resourceList.add(res);
				mapResource.put(pRes.getReference(), res);
			}
			return resourceList;
		} finally {
			lockToBeQuery.unlock();
		}
	}

}
