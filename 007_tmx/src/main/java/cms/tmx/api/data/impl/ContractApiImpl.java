/*
 * Queries contracts under service code "229" one page at a time, starting at row 1 with pages of
 * 500, and gathers the contracts from every page into one list. Request fields come straight from
 * the arguments plus the operator user from baseApi.
 */
package cms.tmx.api.data.impl;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.data.IContractApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PContractService;
import cms.tmx.datatype.proto.PBase;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class ContractApiImpl extends CallApi implements IContractApi {
	
	@Inject
	private IBaseApi baseApi;
	
	@Inject
	private TradeServiceDefines.QueryServiceDefine qs;

	@Override
	public List<PContractService.Contract> query(String marketGrp, String market, String contractId, String brokerId, String investorId)
			throws MException {
		MEvent event = new MEvent();
		PBase.OpUser opUser = baseApi.getOpUser();
		PContractService.GetContractsReq.Builder builder = PContractService.GetContractsReq.newBuilder();
		builder.setOpUser(opUser);
		// Protobuf builder setters reject null, so every argument must be non-null.
		builder.setMarketGrp(marketGrp);
		builder.setMarket(market);
		builder.setContractId(contractId);
		builder.setBrokerId(brokerId);
		builder.setInvestorId(investorId);
		List<PContractService.Contract> list = new LinkedList<PContractService.Contract>();
		PContractService.GetContractsResp rsp = null;
		PBase.Page.Builder pageBuilder = PBase.Page.newBuilder();
		pageBuilder.setPageSize(500);
		pageBuilder.setStartRow(1);
		builder.setPage(pageBuilder.build());
		// Each later pass advances the start row by the page size the response reported, not by
		// the 500 requested. Paging continues while totalRow exceeds the last row covered,
		// startRow + pageSize - 1. For a total of 1200 in pages of 500, rows 1, 501 and 1001 are
		// requested, and the loop stops at 1200 > 1500.
		do {
			if(rsp != null) {
				pageBuilder.setStartRow(pageBuilder.getStartRow()+rsp.getPage().getPageSize());
				builder.setPage(pageBuilder.build());
			}
			event.setObj(builder.build());
			action(qs, "229", event);
			rsp = event.getObj(PContractService.GetContractsResp.class);
			checkStatus(rsp.getStatus());
			list.addAll(rsp.getContractList());
			// A reported page size of 0 ends paging at once, since the start row could no longer
			// advance.
			if(rsp.getPage().getPageSize() == 0) {
				return list;
			}
		} while (rsp.getPage().getTotalRow() > pageBuilder.getStartRow()+rsp.getPage().getPageSize()-1);
		return list;
	}

}
