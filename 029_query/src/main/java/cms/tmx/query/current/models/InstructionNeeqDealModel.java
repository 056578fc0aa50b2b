/*
 * Loads the leg details of one instruction and shows them as an observable list. query() fetches
 * today's current data and queryHis() fetches history over the instruction's own date range. Each
 * LegDetail is converted to an ObLegDetail, appended to the list, and listeners are notified once
 * per call. setInstruction must be called before either query.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.datahub.QueryType;
import cms.tmx.http.api.datahub.Type;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.instruction.api.InstructionServiceApi;
import cms.tmx.http.instruction.dto.GetLegDetailsReq;
import cms.tmx.http.instruction.dto.LegDetail;
import cms.tmx.http.instruction.dto.ObLegDetail;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionNeeqDealModel extends MxModel {
	@Inject
	private OrderServiceApi api;
	@Inject
	private HttpBaseApi baseApi;
	@Inject
	private MEventService es;
	@Inject
	private IFundAccountService fundApi;
	@Inject
	protected ScheduledExecutorService ses;


	private Gson gson = new Gson();

	protected MxList<ObLegDetail> list = new MxList<>();
	@Inject
	private IUserService userService;

	private ObSimpleInstruction instruction;
	@Inject
	private InstructionServiceApi instrApi;

	@PostConstruct
	private void init() {
	}

	@PreDestroy
	private void destory() {
	}

	/**
	 * Requests summary-level current legs for only this instruction, dated today. The market group
	 * is "CCS" unless the instruction's raw market is "XHKG", which selects "OTC".
	 */
	public void query() throws IOException, MException {

		GetLegDetailsReq req = new GetLegDetailsReq();
		req.setMarketGroup("CCS");
		if(instruction.getMarket().getRaw().equals("XHKG")){
			req.setMarketGroup("OTC");
		}
		req.setQueryType(QueryType.QUERY_TYPE_SUMMARY);
		req.setType(Type.CURRENT);
		List<String> ids = new ArrayList<String>();
		ids.add(this.instruction.getId());
		req.setInstructionId(ids);


		// 默认为当天的数据
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
		String date = LocalDate.now().format(formatter);

		req.setBeginDate(date);
		req.setEndDate(date);
		
		// Uses the default page from HttpBaseApi for the request.
		Page pageReq = baseApi.getHttpDefPage();
		req.setPage(pageReq);

        List<LegDetail> legDetails = instrApi.getLegDetails(req);

        // Appends the converted legs to the list.
        for(LegDetail leg : legDetails){
        	ObLegDetail exec = new ObLegDetail();
			exec.update(leg);
			list.add(exec);
		}
		changed();
	}

	/**
	 * Takes the market group from the instruction itself. The begin date falls back to today when
	 * empty, and the end date falls back to today when empty or "0", so an instruction that has a
	 * begin date and expire date "0" is queried from its begin date up to today.
	 */
	public void queryHis() throws IOException, MException {

		GetLegDetailsReq req = new GetLegDetailsReq();
		req.setQueryType(QueryType.QUERY_TYPE_SUMMARY);
		req.setType(Type.HISTORY);
		List<String> ids = new ArrayList<String>();
		ids.add(this.instruction.getId());
		req.setInstructionId(ids);
		req.setMarketGroup(this.instruction.getMarketGrp());

		// 历史数据
		DateFormat format = new SimpleDateFormat("yyyyMMdd");
		String today = format.format(new Date());

		req.setBeginDate(instruction.getBeginDate());
		req.setEndDate(instruction.getExpireDate());
		if(StringUtils.isEmpty(instruction.getBeginDate())){
			req.setBeginDate(today);
		}
		if(StringUtils.isEmpty(instruction.getExpireDate())||"0".equals(instruction.getExpireDate())){
			req.setEndDate(today);
		}

		Page pageReq = baseApi.getHttpDefPage();
		req.setPage(pageReq);

        List<LegDetail> legDetails = instrApi.getLegDetails(req);

        for(LegDetail leg : legDetails){
        	ObLegDetail exec = new ObLegDetail();
			exec.update(leg);
			list.add(exec);
		}
		changed();
	}

	public List<ObLegDetail> getList() {
		return list.getList();
	}

	public ObSimpleInstruction getInstruction() {
		return instruction;
	}

	public void setInstruction(ObSimpleInstruction instruction) {
		this.instruction = instruction;
	}
}
