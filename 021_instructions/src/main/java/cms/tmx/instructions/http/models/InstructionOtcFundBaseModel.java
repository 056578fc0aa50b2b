/*
 * Serves the OTC fund instruction panels by tying together a market data item, account models and
 * instruction and trade services. init creates the market item and subscribes a handler for
 * cancel-by-instruction events. That handler calls cancel, which resolves the instruction's fund
 * and security accounts into external account ids and sends an order cancel request. The results
 * go back into the event. Approve, execute and new-instruction calls are passed through to the
 * instruction model or service.
 */
package cms.tmx.instructions.http.models;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.BlockTradeParam;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.http.instruction.api.InstructionServiceApi;
import cms.tmx.http.instruction.dto.NewInstructionReq;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.SecAccountMngServiceImpl;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class InstructionOtcFundBaseModel {

	@Inject
	private IMarketDataMng mktMng;
	private static final Logger logger = LogManager.getLogger(InstructionOtcFundBaseModel.class);
	@Inject
	private HttpBaseApi httpBaseApi;
	/**
	 * Created in init and replaceable through setMktItem; isValidRef, getValidRef and doChange all
	 * act on whichever item is current.
	 */
	protected MarketItem mktItem;
	@Inject
	private InstructionModel instructionModel;
	@Inject
	protected InstructionAccountModel instrAccModel;
	@Inject
	protected IAccountService accountService;
	@Inject
	private IBaseApi baseApi;
	@Inject
	private TradeServiceApi tradeApi;
	@Inject
	private IInstructionApi<?> insApi;
	@Inject
	private InstructionServiceApi newInsApi;
	@Inject
	private MEventService es;

	@PostConstruct
	private void init() {
		mktItem = mktMng.createItem(10);
		// The handler field is set when the object is constructed, before PostConstruct runs, so
		// it is not null when subscribed here.
		es.subscribe(MxTopic.CANCEL_ORDER_BY_INSTRUCTION, cancelOrderByInstruction);
	}

	/**
	 * 品种变化
	 */
	public void onSecChange() {
	}

	/**
	 * A reference counts as valid only when it exists and its type is not empty, which is the same
	 * test getValidRef uses.
	 */
	public boolean isValidRef() {
		if (mktItem.getRefItem() == null) {
			return false;
		}
		if (mktItem.getRefItem().getType().isEmpty()) {
			return false;
		}
		return true;
	}

	public void submitAdvice(BlockTradeParam blockTradeParam) throws MException {
	}

	/**
	 * Returns an empty set when the model has no map for this panel type; otherwise it returns
	 * that map's key set.
	 */
	public Set<CcsFundAccount> getActiveAccMap(String instructionPanelType) {
		if (instrAccModel.getActiveAccMap(instructionPanelType) != null) {
			return instrAccModel.getActiveAccMap(instructionPanelType).keySet();
		} else {
			return new HashSet<>();
		}
	}

	/**
	 * Returns null both when there is no reference item and when its type is empty.
	 */
	public RefItem getValidRef() {
		RefItem item = mktItem.getRefItem();
		if (item != null && !item.getType().isEmpty()) {
			return item;
		}
		return null;
	}

	public void newInstruction(NewInstructionReq req) throws MException {
		newInsApi.newInstruction(req);
	}
	
	public void doChange(){
		mktMng.dye(mktItem);
	}

	public MarketItem getMktItem() {
		return mktItem;
	}

	/**
	 * Ignores events whose object is not an ObInstruction and cancels exactly one instruction per
	 * event. The outcome is written back into the event: success gives counts 1 and 0 with an
	 * empty message, and an MException gives counts 0 and 1 with the instruction id followed by
	 * the error text.
	 */
	private MEventHandler cancelOrderByInstruction = new MEventHandler() {

		@Override
		public void onEvent(MEvent event) {
			Object object = event.getObj();
			if (!(object instanceof ObInstruction)) {
				return;
			}
			ObInstruction ins = (ObInstruction) event.getObj();
			int countSuc = 0;
			int countFailed = 0;
			StringBuilder str = new StringBuilder();
			try {
				cancel(ins);
				countSuc += 1;
			} catch (MException e) {
				countFailed += 1;
				logger.error("指令撤单失败", e);
				str.append(ins.getId() + e.getMessage() + "\n");
			}

			event.put(MxDict.SUC_COUNT, countSuc);
			event.put(MxDict.FAIL_COUNT, countFailed);
			event.put(MxDict.FAIL_MESSAGE, str);
		}
	};

	@Inject
	private FundAccountMngServiceImpl fundService;
	@Inject
	private SecAccountMngServiceImpl secService;
	@Inject
	private OtcPortfolioAccountModel otcAccModel;

	/**
	 * The request carries the HTTP operator user and uses the instruction id as its reference.
	 * Without OTC order detail nothing is sent and no exception is raised.
	 */
	public void cancel(ObInstruction ins) throws MException {
		OrderCancelRequest order = new OrderCancelRequest();
		order.setOpUser(httpBaseApi.getHttpOpUser());
		order.setReference(ins.getId());
		if (ins.getOtcOrderDetail() != null) {

			Instrument instrument = ins.getOtcOrderDetail().getInstrument();
			String marketGroup = "";
			// The market group comes from the first job, or is empty when there are no jobs, and
			// it is set on the instrument before the request is built.
			if (!ins.getJobs().isEmpty()) {
				marketGroup = ins.getJobs().get(0).getMarketGroup();
			}
			instrument.setMarketGroup(marketGroup);
			order.setInstrument(instrument);
			// Only the first account entry is used: the fund account is looked up by cash account
			// id and market group, and the security account by security account id under the fixed
			// market "XOTC".
			CcsSubFundAccount fundAcc = otcAccModel.getFundAccount(ins
					.getOtcOrderDetail().getAccntSecInfo().get(0)
					.getAccountId().getCashAccntId(), marketGroup);
			CcsSubSecAccount secAcc = otcAccModel
					.getSubSecAccountByIdAndMarket(ins.getOtcOrderDetail()
							.getAccntSecInfo().get(0).getAccountId()
							.getSecAccntId(), "XOTC");
			// A failed lookup throws MException code 1 before any request is sent.
			if (fundAcc == null) {
				throw new MException(1,
						"未获取到对应资金账号 marketGroup:" + marketGroup);
			}
			if (secAcc == null) {
				throw new MException(1,
						"未获取到对应证券账号" + "marketGroup:" + marketGroup);
			}

			// External ids are derived from the fund account's parent id and market group, with
			// the investor security id added for the security side; an empty result also throws.
			String cashAccId = fundService.getNewFrameExtAccntId(
					fundAcc.getParentId(), marketGroup);
			String secAccId = secService.getNewFrameSecAccntId(
					fundAcc.getParentId(), marketGroup,
					secAcc.getInverstorSecId());
			if (StringUtils.isEmpty(cashAccId)) {
				throw new MException(1,
						"未获取到对应资金账号" + "marketGroup:" + marketGroup);
			}
			if (StringUtils.isEmpty(secAccId)) {
				throw new MException(1,
						"未获取到对应证券账号" + "marketGroup:" + marketGroup);
			}

			order.setExtCashAccntId(cashAccId);
			order.setExtSecAccntId(secAccId);

			// Reached only when both accounts and both external ids were found.
			tradeApi.orderCancel(order);
		}
	}

	/**
	 * Approve and execute differ only in the workflow constant passed; both forward the
	 * instruction's own postil.
	 */
	public void approve(Instruction instruction) throws MException {
		instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE,
				instruction.getPostil());
	}

	public void execute(Instruction instruction) throws MException {
		instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE,
				instruction.getPostil());
	}
	
    public void refreshResource(Instruction instruction) throws MException {
        instructionModel.refreshResource(instruction);
    }

	public void setMktItem(MarketItem mktItem) {
		this.mktItem = mktItem;
	}

}
