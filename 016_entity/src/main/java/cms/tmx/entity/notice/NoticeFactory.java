/*
 * Maps a pushed notice to the MxNotice subclass that matches the Protobuf type packed in its Any
 * payload, then has that object decode the payload through update. Types are tested in a fixed
 * order with Any.is, which compares the packed type name without parsing, and the first match
 * wins. Instruction reports also branch on the event code. A payload type that is not listed
 * yields null. Each call builds a new wrapper, while the factory is created by the Eclipse e4
 * injector and marked as a singleton.
 */
package cms.tmx.entity.notice;

import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.datatype.message.PFundAccntService;
import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.datatype.message.PQuote;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.datatype.message.PSecAccntService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.PResource;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.datatype.proto.refdata.PRefDataService;
import cms.tmx.datatype.proto.strategy.PHedge;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.datatype.proto.unify_risk.PUnifyRiskService;
import cms.tmx.datatype.proto.user.PUser;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;

import com.google.protobuf.Any;

import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class NoticeFactory {
	private static final Logger logger = LogManager.getLogger(NoticeFactory.class);

	/**
	 * Fixed log text used for execution reports in place of the report's string form.
	 */
	private static final String EXECUTION_REPORT = "on push type: execution_report";

	/**
	 * The notice must not be null, because getObject is called on it at once. The result is null
	 * when no branch matches, so callers must check it before use.
	 */
	public MxNotice createNotice(PMisc.Notice notice) {
		MxNotice report = null;
		// Only the payload's type decides the subclass here; the chosen subclass parses the
		// payload itself later in update.
		Any any = notice.getObject();

		if(any.is(PMessage.ExecutionReport.class)) {
			report = new ExecutionReport();
		}
		else if(any.is(PMessage.OrderCancelReject.class)) {
			report = new CancelRejectReport();
		}
		else if(any.is(PAssetService.AssetDistribution.class)) {
			report = new AssetReport();
		}
		else if(any.is(PQuote.Quote.class)) {
			report = new QuoteAutoReport();
		}
		else if(any.is(PMainTenance.LogReportPush.class)) {
			report = new LogReport();
		}
		else if(any.is(PMessage.BusinessReject.class)) {
			report = new BusinessRejectReport();
		}
		else if(any.is(POrderService.ListStatusReport.class)) {
			report = new ListStatusReport();
		}
		else if(any.is(POrderService.ListExecuteReport.class)) {
			report = new ListExecuteReport();
		}
		else if(any.is(PMainTenance.SessionStatusReport.class)) {
			report = new SessionStatusReport();
		}
		else if(any.is(PInstructionManagement.InstructionReport.class)) {
			// Event code 603 on an instruction report selects the TopSpeed variant, and any other
			// code gives the plain InstructionReport; both decode the same message type.
			if(notice.getEventCode() == 603) {
				report = new TopSpeedInstructionReport();
			}else {
				report = new InstructionReport();
			}
		}
		else if(any.is(PPostTrade.TradeCaptureReport.class)) {
			report = new TradeCaptureReport();
		}
		else if(any.is(PRefDataService.RefDataVersionResp.class)) {
			report = new RefDataReport();
		}
		else if(any.is(PUnifyRiskService.RiskMonitorResp.class)) {
			report = new RiskMonitorReport();
		}
		else if(any.is(PUnifyRiskService.GetStaticRiskPush.class)) {
			report = new StaticRiskReport();
		}
		else if(any.is(PStrategy.StrategyNotice.class)) {
			report = new StrategyNoticeReport();
		}
		else if(any.is(PHedge.HedgeTaskInfo.class)) {
			report = new HedgeTaskReport();
		}
		else if(any.is(PMainTenance.CashPush.class)) {
			report = new CashPushReport();
		}
		else if(any.is(PBase.OpStatus.class)) {
			report = new OpStatusReport();
		}
		else if(any.is(PMainTenance.GetTransferFundReport.class)) {
			report = new TransferFundReport();
		}
		else if(any.is(PMainTenance.GetTransferPositionReport.class)) {
			report = new TransferPositionReport();
		}
		else if(any.is(PMainTenance.BankAccountReport.class)) {
			report = new BankAccountReport();
		}
		else if(any.is(PMainTenance.BankAccountFundReport.class)) {
			report = new BankAccountFundReport();
		}
		else if(any.is(PMainTenance.GetTransferBankAccountFundRecordReport.class)) {
			report = new BankAccountFandRecordReport();
		}
		else if(any.is(PUser.LogoutReq.class)) {
			report = new LogoutReport();
		}
		else if(any.is(PMainTenance.UserAuthenticateReport.class)) {
			report = new UserAuthenticateReport();
		}
		else if(any.is(PStrategy.ContextSettings.class)) {
			report = new FutureStrategyReport();
		}
		else if(any.is(PSecAccntService.SyncExtSecAccntsResp.class)) {
			report = new SyncExtSecAccntsResp();
		}
		else if(any.is(PMainTenance.ModifyPasswdReport.class)) {
			report = new ModifyPasswdReport();
		}
		else if(any.is(PRefData.MarketStatusReport.class)) {
			report = new MarketStatusReport();
		}
		else if(any.is(PResource.Resource.class)) {
			report = new ResourceReport();
		}
		else if(any.is(PFundAccntService.SyncExtFundAccntResp.class)) {
			report = new SynExtFundAccntResp();
		}
		else if(any.is(PAlgorithmTrade.AlgorithmStatusNotice.class)) {
			report = new AlgorithmStatusNoticeReport();
		}
		else if (any.is(PCcsRefdata.HKStockRefRate.class)) {
			report = new HkwolunRateReport();
		}

		// Skipped when nothing matched, so null is returned without any decode attempt.
		if(report != null) {
			// update stores the notice in the base class and unpacks the typed payload. A decode
			// error is logged inside the subclass, and the object is still returned with report
			// left null.
			report.update(notice);
		}

		// Execution reports log the fixed message. Every other case appends report, so the line
		// shows its toString, or the text null when no subclass matched.
		if(any.is(PMessage.ExecutionReport.class)) {
			logger.info(EXECUTION_REPORT);
		}else {
			logger.info(new StringBuilder("on push type :").append(report).toString());
		}
		return report;
	}

}
