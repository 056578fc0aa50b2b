/*
 * Wraps the instruction workflow service for client code. Each method builds a protobuf request,
 * stamps it with the operator from the injected BaseApiImpl and places it in a fresh MEvent. It
 * then sends it with action(insSD, code, event), reads the typed reply back out of the same event
 * and passes its status to checkStatus. The listing methods page through results, either
 * recursively or in a loop, and gather the rows into a list they create and return. Several
 * methods take a caller's request builder and set its operator in place, so the call changes the
 * caller's builder.
 */
package cms.tmx.api.instruction.impl;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.trade.PInstructionService;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class InstructionApiImpl<T>  extends CallApi implements IInstructionApi<T> {
	/**
	 * Supplies the operator set on each request sent here (getOpUser) and the default page that
	 * queryInsBasketItems starts from.
	 */
	@Inject
	private BaseApiImpl bmi ;
	
	/**
	 * Service definition passed to every action call; each request type pairs it with its own
	 * string code.
	 */
	@Inject
	private MngServiceDefines.InstructionServiceDefine insSD;
	
	@Override
	public List<PInstruction.Instruction> getInstructions(int type) throws MException {
		List<PInstruction.Instruction> instructionList = new LinkedList<PInstruction.Instruction>();
		PBase.Page.Builder builder = PBase.Page.newBuilder();
		builder.setPageSize(100);
		builder.setStartRow(1);
		PBase.Page defPage = builder.build();
		int i = 0;
		// getInstructionsByPage ignores empty id lists, so this fetches every instruction of the
		// type, asking for 100 rows per request from row 1.
		getInstructionsByPage(instructionList, defPage, i, type,new LinkedList<String>(),new LinkedList<String>());
		return instructionList;
	}
	
	@Override
	public List<PInstruction.Instruction> queryHisInstructions(IHisQueryPageInfo<T> page, int type,
			Integer i) throws MException {
		MEvent event = new MEvent();
		PBase.OpUser opUser = bmi.getOpUser() ;
		PInstructionManagement.GetInstructionsReq.Builder builder = PInstructionManagement.GetInstructionsReq.newBuilder() ;
		builder.setOpUser(opUser) ;
		builder.setStartTime(page.getBeginDate());
		builder.setFinishTime(page.getEndDate()) ;
		builder.setTypeValue(type) ;
		builder.setKey(page.getReferenceId()) ;
		builder.setSecurityId(page.getSecurityId()) ;
		String dimension = page.getDimension() ;
		// "1": filter by account, "2": filter by portfolio
		if (dimension.equals("1")){
			builder.addAllAccntId(page.getAccountIdList()) ;
		}else if (dimension.equals("2")){
			builder.addAllPortfolioId(page.getPortfolioIdList()) ;
		}
		PBase.Page.Builder pageBuilder = PBase.Page.newBuilder() ;
		List<PInstruction.Instruction> instructionList = new LinkedList<PInstruction.Instruction>() ;
		PInstructionManagement.GetInstructionsResp resp = null ;
		// page.initParam() runs once before the loop; each round page.updatePage fills
		// pageBuilder, and the same request builder is rebuilt with only its page changed.
		page.initParam();
		do{
			page.updatePage(pageBuilder) ;
			builder.setPage(pageBuilder.build()) ;
			event.setObj(builder.build()) ;
			action(insSD, "782", event) ;
			resp = event.getObj(PInstructionManagement.GetInstructionsResp.class) ;
			checkStatus(resp.getStatus()) ;
			instructionList.addAll(resp.getInstructionList()) ;
			// shift the paging window by the rows missing from a short page
			page.setMod( page.getMod()+ pageBuilder.getPageSize() - resp.getInstructionList().size());
			// Example: a page size of 100 with 37 rows returned adds 63 to mod and moves start
			// back by 63, while a full page of 100 rows leaves both unchanged.
			page.setStart( page.getStart()- pageBuilder.getPageSize() + resp.getInstructionList().size());
		}while(page.hasNext(resp.getPage().getTotalRow()));
		return instructionList;
	}

	@Override
	public List<PInstruction.Instruction> getInstructions(int type, List<String> listBeQuery, List<String> clIds)
			throws MException {
		List<PInstruction.Instruction> instructionList = new LinkedList<PInstruction.Instruction>();
		PBase.Page.Builder builder = PBase.Page.newBuilder();
		builder.setPageSize(100);
		builder.setStartRow(1);
		PBase.Page defPage = builder.build();
		int i = 0;
		// The id list is copied because getInstructionsByPage removes fetched ids from it, and
		// null stays null; clIds is passed through unchanged.
		getInstructionsByPage(instructionList, defPage, i, type,listBeQuery==null?null:new LinkedList<String>(listBeQuery),clIds);
		return instructionList;
	}

	/**
	 * Fetches one page, appends it to instructionList, then calls itself for the next page, so
	 * each further page adds a stack frame.
	 */
	private void getInstructionsByPage(List<PInstruction.Instruction> instructionList,
			PBase.Page defPage, int i, int type,List<String> listBeQuery, List<String> clIds) throws MException {
		MEvent event = new MEvent();
		PInstructionManagement.GetInstructionsReq.Builder iBuilder = PInstructionManagement.GetInstructionsReq.newBuilder();
		iBuilder.setOpUser(bmi.getOpUser());
		iBuilder.setPage(defPage);
		iBuilder.setTypeValue(type);
		// Id filters are added only when non-empty, so null or empty lists query by type alone.
		if(listBeQuery!=null&&!listBeQuery.isEmpty()){
			iBuilder.addAllInstructionId(listBeQuery);
		}
		if(clIds!=null&&!clIds.isEmpty()){
			iBuilder.addAllClInstructionId(clIds);
		}		
		event.setObj(iBuilder.build());
		action(insSD,
				"782",
				event);
		PInstructionManagement.GetInstructionsResp resp = event
				.getObj(PInstructionManagement.GetInstructionsResp.class);
		checkStatus(resp.getStatus());
		instructionList.addAll(resp.getInstructionList());
		// Stops on an empty page or when a single page holds all totalRow rows. Example: with 250
		// in total, pages of 100, 100 and 50 rows are appended, then a request at start 251 ends
		// the recursion once it comes back empty.
		if (resp.getInstructionList().size() == 0 || resp.getInstructionList().size() == resp.getPage().getTotalRow()) {
			return;
		}
		// Ids already fetched are removed from the list (a copy of the caller's), so the next
		// request only asks for the ones still missing.
		if(listBeQuery!=null){
			// Walks the whole accumulated list, not just this page; List.remove returns false for
			// an id already removed, so repeats do no harm.
			for(PInstruction.Instruction ins : instructionList){
				listBeQuery.remove(ins.getInstructionId());
			}
		}
		
		PBase.Page.Builder pageBuilder = defPage.toBuilder();
		// The next page starts right after the rows actually returned, not after the page size.
		// For example, start 1 with 100 rows returned gives start 101, and 37 rows returned gives
		// start 38. A query by ids keeps its start row, as the fetched ids are gone from it.
		pageBuilder.setStartRow(defPage.getStartRow() + (listBeQuery!=null&&!listBeQuery.isEmpty() ? 0 : resp.getInstructionList().size()));
		getInstructionsByPage(instructionList, pageBuilder.build(), i, type,listBeQuery, clIds);
	}

	@Override
	public String newInstruction(PInstruction.Instruction ins, int actionId)
			throws MException {
		// Delegates with no fragment and no batch id.
		return newInstruction(ins, null, null, actionId);
	}
	
	@Override
	public void updateInstruction(PInstruction.Instruction ins, int action)
			throws MException {
	}
	
	@Override
	public String submitInstruction(String instructionId, String postil)
			throws MException {
		MEvent event = new MEvent();
		PInstructionManagement.SubmitInstructionReq.Builder subBuilder = PInstructionManagement.SubmitInstructionReq.newBuilder();
		subBuilder.setOpUser(bmi.getOpUser());
		subBuilder.setInstructionId(instructionId);
		// The postil text is sent as the request's remark.
		subBuilder.setRemark(postil);
		event.setObj(subBuilder.build());
		action(insSD, "785", event);
		PInstructionManagement.SubmitInstructionResp resp = event.getObj(PInstructionManagement.SubmitInstructionResp.class);
		checkStatus(resp.getStatus());
		// Returns the data string carried in the reply's status.
		return resp.getStatus().getData();
	}

	@Override
	public String newInstruction(PInstruction.Instruction ins, PBase.Fragment fragment,
			String uuid,int actionId) throws MException {
		MEvent event = new MEvent();

		PInstructionManagement.NewInstructionReq.Builder iBuilder = PInstructionManagement.NewInstructionReq.newBuilder();

		iBuilder.setOpUser(bmi.getOpUser());
		iBuilder.setInstruction(ins);

		PInstructionManagement.InstructionContext.Builder contextB = PInstructionManagement.InstructionContext.newBuilder();
		contextB.setActionId(actionId);
		iBuilder.setContext(contextB.build());
		// The fragment is set only when non-null and the batch id only when uuid is non-empty, so
		// both are optional.
		if (fragment != null)
			iBuilder.setFragment(fragment);
		if (!StringUtils.isEmpty(uuid))
			iBuilder.setBatchId(uuid);
		event.setObj(iBuilder.build());
		action(insSD, "780", event);

		// The reply to this request is itself the OpStatus rather than a wrapping response, so the
		// event object is checked and then cast directly, and its data string is returned.
		checkStatus(event.getObj());
		PBase.OpStatus status = PBase.OpStatus.class.cast(event.getObj());
		return status.getData();

	}

	@Override
	public List<PInstructionManagement.GetInsBasketAdviceResp> queryInsBasketItems(String instructionId,
			int type) throws MException {
		List<PInstructionManagement.GetInsBasketAdviceResp> listResp = new LinkedList<PInstructionManagement.GetInsBasketAdviceResp>();
		// Start row and page size come from bmi.getDefPage().
		PBase.Page defPage = bmi.getDefPage() ;
		int i = 0 ;
		queryInsBasketItemsByPage(instructionId,type, listResp, defPage, i);
		return listResp ;
	}

	/**
	 * Keeps each page's whole response, so the result holds one GetInsBasketAdviceResp per page
	 * rather than a flat list of items.
	 */
	private void queryInsBasketItemsByPage(String instructionId, int type,
			List<PInstructionManagement.GetInsBasketAdviceResp> listResp, PBase.Page defPage, int i)
			throws MException {
		MEvent event = new MEvent();
		PInstructionManagement.GetInsBasketAdviceReq.Builder builder = PInstructionManagement.GetInsBasketAdviceReq.newBuilder();
		builder.setOpUser(bmi.getOpUser()) ;
		builder.setInstructionId(instructionId) ;
		builder.setPage(defPage) ;
		builder.setTypeValue(type) ;
		event.setObj(builder.build()) ;
		action(insSD, "787", event) ;
		PInstructionManagement.GetInsBasketAdviceResp resp = event.getObj(PInstructionManagement.GetInsBasketAdviceResp.class) ;
		checkStatus(resp.getStatus());
		listResp.add(resp) ;
		// i counts the pages fetched so far, and another page is requested while the total exceeds
		// the rows they cover. Example: with page size 100 and 250 in total, the default page is
		// followed by starts 101 and 201, then it stops because 250 is not above 300.
		if (resp.getPage().getTotalRow() > defPage.getPageSize()*(++i)){
			PBase.Page.Builder pageBuilder = defPage.toBuilder();
			pageBuilder.setStartRow(defPage.getPageSize()*i+1);
			queryInsBasketItemsByPage(instructionId,type, listResp, pageBuilder.build(), i);
		}
		
	}

	@Override
	public void updateInstructionReq(PInstructionService.UpdateInstructionReq.Builder reqTrade)
			throws MException {
		MEvent event = new MEvent();
		// Sets the operator on the caller's builder, which this call therefore changes, and wraps
		// the trade request in the workflow UpdateInstructionReq.
		reqTrade.setOpUser(bmi.getOpUser());
		cms.tmx.datatype.proto.workflow.PInstructionManagement.UpdateInstructionReq.Builder req = cms.tmx.datatype.proto.workflow.PInstructionManagement.UpdateInstructionReq.newBuilder();
		req.setReq(reqTrade);
		event.setObj(req.build());
		action(insSD, "781", event);
		// The reply is a status object checked directly; nothing is returned.
		checkStatus(event.getObj());
	}

	@Override
	public List<PInstructionManagement.NewFastInstructionResult> fastInstructions(
			cms.tmx.datatype.proto.workflow.PInstructionManagement.NewFastInstructionReq.Builder req)
			throws MException {
		// Sets the operator on the caller's builder before building the request.
		req.setOpUser(bmi.getOpUser());
		MEvent e = new MEvent();
		e.setObj(req.build());
		action(insSD, "788", e);
		PInstructionManagement.NewFastInstructionResp resp =e.getObj(PInstructionManagement.NewFastInstructionResp.class);
		checkStatus(resp.getOpStauts());
		return resp.getResultList();
	}
	
	@Override
	public List<PInstruction.Instruction> getFastInstructions(PInstructionManagement.GetFastInstructionReq.Builder req) throws MException{
		// Starts at row 1, asking for 100 rows per request.
		List<PInstruction.Instruction> instructions = new ArrayList<PInstruction.Instruction>();
		PBase.Page defPage = getPage(1,100);
		getFastInstructionsByPage(req,instructions,defPage);
		return instructions;
	}

	/**
	 * Reuses the caller's builder for every page and replaces only its page field, so after the
	 * call the builder holds the last page requested.
	 */
	private void getFastInstructionsByPage(PInstructionManagement.GetFastInstructionReq.Builder req,
			List<PInstruction.Instruction> instructions, PBase.Page defPage) throws MException {
		MEvent e = new MEvent();
		req.setOpUser(bmi.getOpUser());
		req.setPage(defPage);
		e.setObj(req.build());
		action(insSD, "791", e);
		PInstructionManagement.GetFastInstructionResp resp =e.getObj(PInstructionManagement.GetFastInstructionResp.class);
		checkStatus(resp.getStatus());
		instructions.addAll(resp.getInstructionList());
		// Continues while fewer rows are held than the total, starting right after the rows
		// already held. Example: 250 in total gives starts 1, 101 and 201, and stops once 250 rows
		// are held.
		if (resp.getPage().getTotalRow() > instructions.size()) {
			getFastInstructionsByPage(req, instructions, getPage(instructions.size()+1, 100));
		}
	}

	@Override
	public void executeAction(cms.tmx.datatype.proto.workflow.PInstructionManagement.ExecuteActionReq.Builder exeReq) 
			throws MException {
		// Sets the operator on the caller's builder; the reply is a status object checked
		// directly.
		exeReq.setOpUser(bmi.getOpUser());
		MEvent e = new MEvent();
		e.setObj(exeReq.build());
		action(insSD, "790", e);
		checkStatus(e.getObj());
	}

	@Override
	public List<PInstructionManagement.CancelResult> cancelFastInstruction(
			cms.tmx.datatype.proto.workflow.PInstructionManagement.CancelFastInstructionReq.Builder req)
			throws MException {
		// Sets the operator on the caller's builder and returns one result per cancel entry in the
		// reply.
		req.setOpUser(bmi.getOpUser());
		MEvent e = new MEvent();
		e.setObj(req.build());
		action(insSD, "789", e);
		PInstructionManagement.CancelFastInstructionResp resp =e.getObj(PInstructionManagement.CancelFastInstructionResp.class);
		checkStatus(resp.getOpStatus());
		return resp.getResultList();
	}
	
	/**
	 * Builds a Page from a start row and a page size; the fast-instruction paging uses it.
	 */
	public PBase.Page getPage(int startRaw,int pageSize){
		PBase.Page.Builder builder = PBase.Page.newBuilder() ;
		builder.setPageSize(pageSize) ;
		builder.setStartRow(startRaw) ;
		return builder.build() ;
	}

	@Override
	public List<PInstructionManagement.CheckResult> checkAvalidPosition(
			cms.tmx.datatype.proto.workflow.PInstructionManagement.CheckAvalidPositionReq.Builder req)
			throws MException {
		// Sets the operator on the caller's builder; the reply lists the check results.
		req.setOpUser(bmi.getOpUser());
		MEvent event = new MEvent() ;
		event.setObj(req.build()) ;
		action(insSD, "793", event);
		PInstructionManagement.CheckAvalidPositionResp resp = event.getObj(PInstructionManagement.CheckAvalidPositionResp.class);
		checkStatus(resp.getStatus());
		return resp.getCheckResultList();
	}

	@Override
	public List<PInstructionManagement.GetPositionResult> getSecurityAvalidPosition(
			cms.tmx.datatype.proto.workflow.PInstructionManagement.GetSecurityAvalidPositionReq.Builder req)
			throws MException {
		req.setOpUser(bmi.getOpUser());
		MEvent event = new MEvent() ;
		event.setObj(req.build()) ;
		action(insSD, "794", event);
		PInstructionManagement.GetAvalidPositionResp resp = event.getObj(PInstructionManagement.GetAvalidPositionResp.class);
		checkStatus(resp.getOpStatus());
		return resp.getResultsList();
	}

	@Override
	public List<PInstructionManagement.GetPositionResult> getSubSecAccntAvalidPosition(
			cms.tmx.datatype.proto.workflow.PInstructionManagement.GetSubSecAccntAvalidPositionReq.Builder req)
			throws MException {
		req.setOpUser(bmi.getOpUser());
		MEvent event = new MEvent() ;
		event.setObj(req.build()) ;
		// The security and sub-account position queries share the GetAvalidPositionResp reply type
		// and differ only in request type and code.
		action(insSD, "795", event);
		PInstructionManagement.GetAvalidPositionResp resp = event.getObj(PInstructionManagement.GetAvalidPositionResp.class);
		checkStatus(resp.getOpStatus());
		return resp.getResultsList();
	}
	


}
