/*
 * Client for lighting instructions, served from a separate base url read from the lighting.url
 * configuration key rather than the inherited service url. It creates instructions, lists them,
 * executes one, and fetches one instruction's legs, each time adding the current user id as a
 * userId query parameter. Only creation checks the reply's op code; the query methods return an
 * empty list when the reply parses to null.
 */
package cms.tmx.http.instruction.api;

import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.instruction.dto.GetLightingInsResp;
import cms.tmx.http.instruction.dto.LightingInsExecLeg;
import cms.tmx.http.instruction.dto.LightingInstruction;
import cms.tmx.http.instruction.dto.NewLightingInstructionResp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LightingInstructionApi extends HttpService {

	@Inject
	private MConfService  ms;
	
	private String baseUrl;
	
	@PostConstruct
	private void initialize() {
		// Runs after injection, so ms is already set; every request URL below starts with baseUrl.
		baseUrl = ms.getValue("lighting.url");
	}
	
	private final String NEW_LIGHTING_INSTRUCTION = "/instructions/actions/new";
	private final String GET_INSTRUCTION = "/instructions";
	private final String EXECUTE_LIGHTING_INSTRUCTION = "/instructions/actions/execute";
	
	/**
	 * 新建闪电指令
	 * 
	 * @param req
	 * @throws MException
	 */
	public NewLightingInstructionResp newLightingInstruction(LightingInstruction req) throws MException {
		// The current user is set as both creator and approver before the request is serialized.
		req.setCreator(baseApi.getUserId());
		req.setApprover(baseApi.getUserId());
		
		String body = gson.toJson(req);
		String rep = doPostWithUrl("NewLightingInstruction", body, baseUrl + NEW_LIGHTING_INSTRUCTION
				+"?userId=" + baseApi.getUserId());
		NewLightingInstructionResp resp = gson.fromJson(rep, NewLightingInstructionResp.class);
		checkOpCode(resp.getOpCode());
		return resp;
	}
	
	/**
	 * 查闪电指令
	 * 
	 * @throws MException
	 */
	public List<LightingInstruction> getInstructions() throws MException {
		
		String rep = doGet(baseUrl + GET_INSTRUCTION +"?userId=" + baseApi.getUserId());
		
		GetLightingInsResp resp = gson.fromJson(rep, GetLightingInsResp.class);
		if (resp != null)
			return resp.getItems();
		else 
			return new ArrayList<>();
	}
	
	public void executeLightingInstruction(LightingInstruction ins) throws MException {
		// The execute body is built from a map holding only the instruction id and the operator,
		// not the full instruction; the reply is only printed.
		HashMap<String, Object> map = new HashMap<>();
		map.put("instructionId", ins.getId());
		map.put("opUser",httpBaseApi.getHttpOpUser());
		
		String body = gson.toJson(map);
		
		String rep = doPostWithUrl("ExecuteLightingInstruction", body, baseUrl + EXECUTE_LIGHTING_INSTRUCTION 
				+"?userId=" + baseApi.getUserId());
		System.out.println(rep);
	}
	
	public List<LightingInsExecLeg> getInstructionDetails(String instructionId) throws MException {
		String rep = doGet(baseUrl + GET_INSTRUCTION +"/" + instructionId
				+ "/legs"+"?userId=" + baseApi.getUserId());
		// The legs endpoint replies in the shape of a LightingInstruction, whose items hold the
		// legs.
		LightingInstruction lightingIns = gson.fromJson(rep, LightingInstruction.class);
		if (lightingIns != null) {
			return lightingIns.getItems();
		} else {
			return new ArrayList<>();
		}
	}
}
