/*
 * Caches contracts fetched through IContractApi and answers single lookups from that cache, asking
 * the server only on a miss. The five-argument query turns each server record into a CtpContract
 * through ContractFactory and stores it in a two-level concurrent map. getContract reads that map,
 * calls the same query when nothing matches, and then reads the map again. The three-argument
 * query builds a fresh list for the caller and leaves the cache untouched.
 */
package cms.tmx.data.impl;

import cms.tmx.api.data.IContractApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PContractService;
import cms.tmx.entity.data.CtpContract;

import cmx.tmx.data.IContractService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ContractServiceImpl implements IContractService {
	
	@Inject
	private IContractApi contractApi;
	@Inject
	private ContractFactory contractFactory;
	
	private static final String DELIMITER = ",";
	/**
	 * Outer and inner keys are both the comma-joined market, contractId, brokerId and investorId,
	 * so each outer entry holds one inner map; marketGrp is part of neither key.
	 */
	private Map<String, Map<String, CtpContract>> mapItem = new ConcurrentHashMap<>();
	
	private static final Logger logger = LogManager.getLogger(ContractServiceImpl.class);

	@Override
	public void query(String marketGrp, String market, String contractId, String brokerId, String investorId) throws MException {
		List<PContractService.Contract> listQuery = contractApi.query(marketGrp, market, contractId, brokerId, investorId);
		for (PContractService.Contract info : listQuery) {
			CtpContract contract = contractFactory.createCtpContract();
			contract.update(info);
			addContract(contract);
		}
	}
	
	private void addContract(CtpContract item) {
		String type = String.join(DELIMITER, item.getMarket(), item.getContractId(), item.getBrokerId(), item.getInvestorId());
		Map<String, CtpContract> map = mapItem.get(type);
		if (map == null) {
			map = new ConcurrentHashMap<>();
			mapItem.put(type, map);
		}
		String key = String.join(DELIMITER, item.getMarket(), item.getContractId(), item.getBrokerId(), item.getInvestorId());
		map.put(key, item);
	}

	@Override
	public CtpContract getContract(String marketGrp, String market, String code, String brokerId, String investorId) {
		// keySet of a ConcurrentHashMap is a live view, so the second scan below also sees entries
		// that query adds in between.
		Set<String> keys = mapItem.keySet();
		CtpContract item = null;
		String keyName = String.join(DELIMITER, market, code, brokerId, investorId);
		for (String key : keys) {
			item = mapItem.get(key).get(keyName);
			if(item != null) {
				break;
			}
		}
		try {
			if (item == null) {
				// A server failure is only logged, and the method then returns null, as it also
				// does when the server sends no matching contract.
				query(marketGrp, market, code, brokerId, investorId);
				for (String key : keys) {
					item = mapItem.get(key).get(keyName);
					if (item != null) {
						break;
					}
				}
			}
		} catch (MException e) {
			logger.error("获取单个合约来计算预冻结金额", e);
		}
		
		return item;
	}

	@Override
	public List<CtpContract> query(String marketGrp, String brokerId, String investorId) throws MException {
		LinkedList<CtpContract> linkedList = new LinkedList<>();
		// Empty strings are passed for market and contract id, so only group, broker and investor
		// are given to the server.
		List<PContractService.Contract> listQuery = contractApi.query(marketGrp, "", "", brokerId, investorId);
		for (PContractService.Contract info : listQuery) {
			CtpContract contract = contractFactory.createCtpContract();
			contract.update(info);
			linkedList.add(contract);
		}
		return linkedList;
	}
}
