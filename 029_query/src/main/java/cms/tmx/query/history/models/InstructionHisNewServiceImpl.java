/*
 * Fetches historical instructions page by page from the instruction service and turns each into a
 * display object, filling in workflow step flags, owner text and price labels for simple-detail
 * instructions. query builds one request from the filters in a HisQueryPage and loops over server
 * pages until the page object reports no more. It then converts every collected Instruction to an
 * ObInstruction and hands the list back through updateData. transferField runs only for
 * instructions whose type is "SimpleDetail" and draws on reference data, fund accounts, products
 * and dictionary labels. exportIns calls query twice: once with a one-row page to learn the total,
 * then with a page sized to the total count.
 */
package cms.tmx.query.history.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.IDictMap;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.datahub.Type;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.base.AccountId;
import cms.tmx.http.instruction.api.InstructionServiceApi;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.http.instruction.dto.GetInstructionsReq;
import cms.tmx.http.instruction.dto.GetInstructionsResp;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.manage.IProductService;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.query.history.IInstructionHisNewService;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import cmx.tmx.data.INewRefMng;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionHisNewServiceImpl implements IInstructionHisNewService {
	@Inject
	protected MObjFactory of;
	@Inject
	private InstructionServiceApi ins;
	@Inject
	private HttpBaseApi baseApi;	
	
	/**
	 * Holds the dimension of the most recent query call; it is overwritten on every call and
	 * decides which id list filters the request.
	 */
	private String dimension;
	
	@Inject
	private UserMngServiceImpl userService;
	
	@Inject
	private WorkflowTemplateApi workflowApi;
	
	@Inject
	private IProductService productService;
	
	@Inject
	protected INewRefMng refMng;
	
	@Inject
	private IDictMap dictMap;
	
	@Inject
	private FundAccountMngServiceImpl fundService;
	
	public InstructionHisNewServiceImpl() {
		
	}
	
	/**
	 * 从服务器拉取竞价指令
	 * @param queryPage
	 * @throws MException
	 */
	@Override
	public void query(HisQueryPage<ObInstruction> queryPage) throws MException {
		GetInstructionsReq req = new GetInstructionsReq();
		GetInstructionsResp res = null;
		
		req.setOpUser(baseApi.getHttpOpUser());
		req.setType(Type.HISTORY);
		
		req.setBeginDate(queryPage.getBeginDate());
		req.setEndDate(queryPage.getEndDate());
	
		if(!StringUtils.isEmpty(queryPage.getSecurityId()))
			req.setSecurityId(queryPage.getSecurityId());
		
		if(!StringUtils.isEmpty(queryPage.getReferenceId())) {
			req.setKeyword(queryPage.getReferenceId());
		}
		
		dimension = queryPage.getDimension();
		
		// Dimension "1" filters by cash account ids and "2" by portfolio ids; any other value
		// sends neither list, so no account filter applies.
		if(dimension.equals("1")) {
			req.setExtCashAccntId(queryPage.getAccountIdList());
		} else if (dimension.equals("2")) {
			req.setPortfolioId(queryPage.getPortfolioIdList());
		}
		
		List<ObInstruction> instructionList = new ArrayList<>();
		List<Instruction<?>> instructions = new ArrayList<>();
		ObInstruction obIns;
		// The first flag lets the loop run once before any response exists, since res stays null
		// until the first call returns.
		boolean first = true;
		queryPage.initParam();
		Page pageReq = baseApi.getHttpDefPage();
		
		// Each round advances the page held by queryPage and requests that server page; the same
		// instructions list is passed every time, so rows from all pages gather there. hasNext is
		// checked against the total row count of the latest response.
		while (first || queryPage.hasNext(res.getPage().getTotalRow())) {
			first = false;
			queryPage.updatePage(pageReq);
			req.setPage(pageReq);
			res = ins.queryInstructionByPage(req, instructions);
		}
		
		for (Instruction<?> instruction: instructions) {
			obIns = new ObInstruction();
			// The creator id is resolved to a display name before update copies the instruction,
			// so the ObInstruction receives the name.
			instruction.setCreatorName(userService.getCreditUserName(instruction.getCreator()).get());
			obIns.update(instruction);

			if("SimpleDetail".equals(obIns.getType())) {
				transferField(obIns);
			}
			
			instructionList.add(obIns);
		}
		queryPage.updateData(instructionList);
	}
	
	
	/**
	 * 转化字段
	 * 填充每笔委托需要的字段
	 * @param ins
	 * @throws MException 
	 */
	private void transferField(ObInstruction ins) throws MException {
		// Any task whose permissible list contains "4" marks the instruction as an order step;
		// otherwise "2" or "6" marks it as an approve step. Flags are only ever set to true, so
		// one matching task anywhere in the list is enough.
		List<WorkflowTask> workflowTasks = ins.getWorkflowTasks();
		for(WorkflowTask workflowTask : workflowTasks) {
			if(workflowTask.getPermissibleList().contains("4")) {
				ins.setIsOrderStep(true);
			} else if(workflowTask.getPermissibleList().contains("2") || workflowTask.getPermissibleList().contains("6")) {
				ins.setIsApproveStep(true);
			} 
		}	
		
		if("SimpleDetail".equals(ins.getType())) {				
			// Reference data supplies the level and transfer method; for items flagged for NEEQ
			// query the stock info is fetched first so these fields are filled. A missing item
			// leaves both unset.
			RefItem refItem = refMng.getItem(ins.getSecType(), ins.getSecMarket(), ins.getSecurityCode());
			if (refItem != null) {
				if (refItem.isNeeqQuery()) {
					refMng.queryStockInfo(refItem);
				}
				ins.setLevelInfo(refItem.getLevelInfo());
				ins.setTransferMethod(refItem.getTransferMethod());
			}
			
			String marketGrp = MarketUtils.getMarketGroup(ins.getSecMarket());
			// The account comes from the first entry of the order detail's security account info.
			// The fund account is looked up by its cash account id within the market group, and
			// getFundAccountNew is tried when that returns null.
			AccountId accountId = ins.getOrderDetail().getAccntSecInfo().get(0).getAccountId();
			FundAccount fundAcc = fundService.getFundAccountByCashAccntId(accountId.getCashAccntId(), marketGrp);
			if (fundAcc == null) {
				fundAcc = fundService.getFundAccountNew(accountId.getCashAccntId(), marketGrp);
			}
				
			// investorId stays empty when neither lookup finds an account, so the owner text then
			// ends in "()".
			String investorId = "";
			if( fundAcc != null) {
				investorId = fundAcc.getInvestId();
			}				
			if(!StringUtils.isEmpty(ins.getMarketIndicate())) {
				ins.setSideName(ins.getMarketIndicate());
			}
				
			if(ins.getProductId() != null && !ins.getProductId().isEmpty()) {
				// Owner text is the cached product name followed by the investor id in
				// parentheses, e.g. product P with investor 123 gives "P(123)".
				ins.setBelongTo(productService.getProductDetailFromCache(ins.getProductId()).getName() + "(" + investorId + ")");
			}
				
			// A non-zero plate level is shifted down by 11 and written back before the dictionary
			// lookup, e.g. 13 becomes 2 and is looked up under instr_handicap; the order type is
			// then set to undefined.
			if(ins.getOrderDetail().getPlateLevels() != 0) {			
				ins.getOrderDetail().setPlateLevels(ins.getOrderDetail().getPlateLevels() - 11);
				ins.setInsPriceStr(("盘口-") + dictMap.get("instr_handicap", ins.getOrderDetail().getPlateLevels()));
				ins.getOrderDetail().setOrdType(OrdType.ORD_TYPE_UNDEFINED);
			} else if ("49".equals(ins.getOrderDetail().getOrdType().getValue())) {				
				if(ins.getOrderDetail().getTif() != null) {
					// For order type "49" the label depends on the time in force and the maximum
					// price levels; with no time in force the price string is left unset.
					String neeqMarketPriceType = MarketUtils.getNeeqMarketPriceType(ins.getOrderDetail().getTif().getValue(), ins.getOrderDetail().getMaxPriceLevels());
					ins.setInsPriceStr("市价-" + dictMap.get(MxDict.CSTR_PRICE_TYPE_MKT, neeqMarketPriceType));
				}				
			} else if ("50".equals(ins.getOrderDetail().getOrdType().getValue())) {				
				// For order type "50" the price is appended only when it is positive and the price
				// restriction is not 3. Building the BigDecimal from the double's string prints
				// without an exponent, e.g. 1.0E7 becomes 10000000.
				if (ins.getOrderDetail().getPrice() > 0 && !"3".equals(Integer.toString(ins.getOrderDetail().getPriceRestriction()))) {
					ins.setInsPriceStr(dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED, ins.getOrderDetail().getPriceRestriction()) + "-" + new BigDecimal(String.valueOf(ins.getOrderDetail().getPrice())).toPlainString());				
				} else {
					ins.setInsPriceStr(dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED, ins.getOrderDetail().getPriceRestriction()));
				}
			}	else if ("99".equals(ins.getOrderDetail().getOrdType().getValue())) {
				// Order type "99" appends the price as Java prints a double, e.g. 5.0.
				ins.setInsPriceStr(("盘后固定价-") + ins.getOrderDetail().getPrice());
			} 
		}
	}
	
	/**
	 * 导出所有数据
	 */
	@Override
	public List<ObInstruction> exportIns(HisQueryPage<ObInstruction> pageCcs)
			throws MException, IOException {

		// A fresh page object leaves the caller's paging state untouched; only the dates, id
		// lists, dimension and security id are copied into it.
		HisQueryPage<ObInstruction> page = new HisQueryPage<>();
		
		// A one-row first page is enough to learn the total count and page count.
		page.setCurrentPage(1);
		page.setPageSize(1);
		
		page.setBeginDate(pageCcs.getBeginDate());
		page.setEndDate(pageCcs.getEndDate());
		page.setAccountIdList(pageCcs.getAccountIdList());
		page.setPortfolioIdList(pageCcs.getPortfolioIdList());
		page.setDimension(pageCcs.getDimension());
		page.setSecurityId(pageCcs.getSecurityId());
		
		query(page);
		
		int pageCount = page.getPageCount();
		// More than one page means the first pass held only part of the rows. The page size is
		// then set to the total count so a single page spans every row, e.g. 450 rows give a page
		// size of 450.
		if (pageCount > 1) {
			page.setPageSize(page.getTotalCount());
			page.setDefaultQuerySize(200);
			page.setCurrentPage(1);
			query(page); 
		}
		// When the page count is one or less, the first pass's data is returned as it is.
		return page.getDataList();
	}	
}
