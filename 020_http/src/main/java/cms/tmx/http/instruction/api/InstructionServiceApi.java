/*
 * Client for the instruction service: it creates and submits instructions, runs instruction tasks,
 * and pages through instruction and leg-detail queries. Every call serializes a request with gson,
 * sends it with doPost to a named action under the service url set in init, and hands the reply
 * status to checkStatus, substituting status 10 when no reply comes back. The paged lookups reuse
 * one request object, overwriting its Page before each call, and append results into a list the
 * caller starts empty.
 */
package cms.tmx.http.instruction.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;
import cms.tmx.http.instruction.dto.ExecuteTaskReq;
import cms.tmx.http.instruction.dto.GetInstructionsReq;
import cms.tmx.http.instruction.dto.GetInstructionsResp;
import cms.tmx.http.instruction.dto.GetLegDetailsReq;
import cms.tmx.http.instruction.dto.GetLegDetailsResp;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.http.instruction.dto.InstructionItem;
import cms.tmx.http.instruction.dto.LegDetail;
import cms.tmx.http.instruction.dto.NewInstructionReq;
import cms.tmx.http.instruction.dto.SubmitInstructionReq;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class InstructionServiceApi extends HttpService {

	@Inject
	private HttpBaseApi  baseApi;
	/**
	 * Rows asked for per page; the paging loops below compute each page's start row from it.
	 */
	private final int PAGE_COUNT = 200;
	
	@PostConstruct
	@Override
	protected void init() {
		super.init();
		url += "/proto/instruction/InstructionService";
	}
	
	/**
	 * 新建并提交指令
	 * 
	 * @param req
	 * @throws MException
	 */
	public OpStatus newInstruction(NewInstructionReq req) throws MException {
		req.setOpUser(baseApi.getHttpOpUser());
		String body = gson.toJson(req);
		String s = doPost("NewInstruction", body);
		OpStatus status = null;
		if (s == null) {
			status = new OpStatus();
			status.setStatus(10);
		} else {
			status = gson.fromJson(s, OpStatus.class);
		}
		checkStatus(status);
		
		// The create step's status data carries the new instruction id, which feeds a second
		// SubmitInstruction call; the caller gets back the submit status, not the create status.
		SubmitInstructionReq subReq = new SubmitInstructionReq();
		subReq.setOpUser(baseApi.getHttpOpUser());
		subReq.setInstructionId(status.getData());
		String subBody = gson.toJson(subReq);
		
		String subRep = doPost("SubmitInstruction", subBody);
		OpStatus subStatus = null;
		if (subRep == null) {
			subStatus = new OpStatus();
			subStatus.setStatus(10);
		} else {
			subStatus = gson.fromJson(subRep, OpStatus.class);
		}
		checkStatus(subStatus);
		return subStatus;
	}
	
	/**
	 * 指令查询
	 * 
	 * @param req
	 * @return
	 * @throws MException
	 */
	public List<Instruction<?>> getInstructions(GetInstructionsReq req) throws MException {
		List<Instruction<?>> items = new ArrayList<>();
		req.setOpUser(baseApi.getHttpOpUser());
		GetInstructionsResp resp = queryInstructionByPage(req, items, 1);

		// Stops after one call when the first page already holds every row the server counts,
		// including when the total is zero.
		if (resp.getPage().getTotalRow() <= items.size()) {
			return items;
		}

		// Fetches the remaining pages. For a total of 450 rows, (450 - 1) / 200 = 2, so after the
		// first page covers rows 1 to 200, pages start at rows 201 and 401.
		for (int i = 1; i <= (resp.getPage().getTotalRow() - 1) / PAGE_COUNT; i++) {
			queryInstructionByPage(req, items, (i * PAGE_COUNT) + 1);
		}

		return items;
	}

	private GetInstructionsResp queryInstructionByPage(GetInstructionsReq req, List<Instruction<?>> items,
			int startRow) throws MException {
		Page p = new Page();
		p.setStartRow(startRow);
		p.setPageSize(PAGE_COUNT);
		req.setPage(p);
		String body = gson.toJson(req);
		String s = doPost("GetInstructions", body);
		OpStatus status = null;
		if (s == null) {
			status = new OpStatus();
			status.setStatus(10);
		}
		GetInstructionsResp resp = gson.fromJson(s, GetInstructionsResp.class);
		// Gson returns null for a null reply, so the synthetic status is used exactly when the
		// body is missing; otherwise the response's own status is checked.
		checkStatus(resp == null ? status : resp.getStatus());
		if (resp.getItem() == null) {
			return resp;
		}

		// Each instruction is added to the list and then given its item's job; the list holds the
		// same object, so the job shows up there too.
		for (InstructionItem it : resp.getItem()) {
			items.add(it.getInstruction());
			
			/* Add Job */
			it.getInstruction().setJob(it.getJob());
		}

		return resp;
	}
	
	/**
	 * 指令查询
	 * 
	 * @param req
	 * @return
	 * @throws MException
	 */
	public GetInstructionsResp queryInstructionByPage(GetInstructionsReq req, List<Instruction<?>> items) throws MException {
		String body = gson.toJson(req);
		String s = doPost("GetInstructions", body);
		OpStatus status = null;
		if (s == null) {
			status = new OpStatus();
			status.setStatus(10);
		}
		GetInstructionsResp resp = gson.fromJson(s, GetInstructionsResp.class);
		checkStatus(resp == null ? status : resp.getStatus());
		if (resp.getItem() == null) {
			return resp;
		}

		for (InstructionItem it : resp.getItem()) {
			items.add(it.getInstruction());
			
			/* Add Job */
			it.getInstruction().setJob(it.getJob());
		}

		return resp;
	}
	
	/**
	 * 执行指令任务
	 * 
	 * @param req
	 * @throws MException
	 */
	public void execInstructionTask(ExecuteTaskReq req) throws MException {
		req.setOpUser(baseApi.getHttpOpUser());
		String body = gson.toJson(req);
		String s = doPost("ExecuteTask", body);
		OpStatus status = null;
		if (s == null) {
			status = new OpStatus();
			status.setStatus(10);
		} else {
			status = gson.fromJson(s, OpStatus.class);
		}
		checkStatus(status);
	}
	
	/**
	 * 查询腿明细
	 * 
	 * @param req
	 * @return
	 * @throws MException
	 */
	public List<LegDetail> getLegDetails(GetLegDetailsReq req) throws MException {
		// Same paging scheme as getInstructions, with leg details as the rows.
		List<LegDetail> items = new ArrayList<>();
		req.setOpUser(baseApi.getHttpOpUser());
		GetLegDetailsResp resp = queryDetailsByPage(req, items, 1);

		if (resp.getPage().getTotalRow() <= items.size()) {
			return items;
		}

		for (int i = 1; i <= (resp.getPage().getTotalRow() - 1) / PAGE_COUNT; i++) {
			queryDetailsByPage(req, items, (i * PAGE_COUNT) + 1);
		}

		return items;
	}

	private GetLegDetailsResp queryDetailsByPage(GetLegDetailsReq req, List<LegDetail> items,
			int startRow) throws MException {
		Page p = new Page();
		p.setStartRow(startRow);
		p.setPageSize(PAGE_COUNT);
		req.setPage(p);
		String body = gson.toJson(req);
		String s = doPost("GetLegDetails", body);
		OpStatus status = null;
		// The reply is parsed before it is tested for null; a null reply still ends with the
		// synthetic status 10 replacing any parsed status.
		GetLegDetailsResp resp = gson.fromJson(s, GetLegDetailsResp.class);
		status = resp != null ? resp.getStatus() : null;
		if (s == null) {
			status = new OpStatus();
			status.setStatus(10);
		}
		checkStatus(status);
		// A page with no legs adds nothing but still returns its response, so the caller can read
		// the total row count.
		if (resp.getLeg() != null) {
			items.addAll(resp.getLeg());
		}

		return resp;
	}
}
