/*
 * Checks the strategy, trade, portfolio, quant, risk, workflow, asset-group, reference-data and
 * batch-job protobuf schemas. The follow-up descriptor must link to the strategy file and reuse
 * its enum type, and sample messages from each family must come back equal after toByteArray and
 * parseFrom. Each test builds its own messages, so the tests do not depend on one another or on
 * order; Any fields are checked by unpacking or with is, which compares the type URL.
 */
package cms.tmx.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;

import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.assetgroup.PAssetgroupService;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.datatype.proto.refdata.PRefDataService;
import cms.tmx.datatype.proto.strategy.PFollowUp;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.datatype.proto.unify_risk.PRiskConstants;
import cms.tmx.datatype.proto.unify_risk.PUnifyRiskService;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import proto.trade.BatchjobService;

/** The schema of proto-B's files: the kept class that imports it loads, and each family's messages survive the wire. */
class ProtoBTest {

	@Test
	void keptFollowUpLoadsAgainstStrategySchema() {
		// getDependencies keeps the import order of the .proto source, so index 1 is
		// strategy.proto only while that import stays second; reordering the imports breaks this
		// check, not the schema.
		assertEquals("proto/strategy/strategy.proto", PFollowUp.getDescriptor().getDependencies().get(1).getName());
		// Equal enum descriptors show that the field resolved to the strategy file's RefPriceType
		// rather than to a separate type of the same name.
		assertEquals(PStrategy.RefPriceType.getDescriptor(),
				PFollowUp.FollowUpParam.getDescriptor().findFieldByName("ref_price_type").getEnumType());
	}

	@Test
	void strategyContextSettingsRoundTrip() throws Exception {
		// The name is a bytes field, so the Chinese text goes in as UTF-8 through copyFromUtf8;
		// the strategy type is set by its number, 9, through setStrategyTypeValue instead of by a
		// constant.
		PStrategy.ContextSettings s = PStrategy.ContextSettings.newBuilder().setContextId("c1")
				.setName(ByteString.copyFromUtf8("网格")).setCtxState(PStrategy.CtxState.CTX_STATE_STOPPED)
				.setCtxSettingStatus(PStrategy.CtxSettingStatus.CTX_SETTING_STATUS_RUNNING).setStrategyTypeValue(9)
				.setDetails(Any.pack(PBase.OpStatus.newBuilder().setStatus(1).build())).build();
		// The settings are nested inside a request before encoding, so the check also covers the
		// embedded sub-message; the exec mode of 21 is set by number and is not asserted.
		PStrategy.NewCtxSettingsReq req = PStrategy.NewCtxSettingsReq.parseFrom(
				PStrategy.NewCtxSettingsReq.newBuilder().setSettings(s).setExecModeTypeValue(21).build().toByteArray());
		assertEquals(s, req.getSettings());
		// A bytes field has to be read back with toStringUtf8 to compare as text; comparing it
		// with the String directly would never be equal.
		assertEquals("网格", req.getSettings().getName().toStringUtf8());
		// Unpacking the Any as OpStatus and reading status 1 shows that the type URL and the
		// payload both survived the nesting.
		assertEquals(1, req.getSettings().getDetails().unpack(PBase.OpStatus.class).getStatus());
	}

	@Test
	void tradeAndPortfolioRoundTrip() throws Exception {
		// The request is compared whole after one encode and decode; 12.5 is exactly representable
		// as a double, so equality does not rest on rounding.
		PCashService.TransferCashReq cash = PCashService.TransferCashReq.newBuilder().setSrcSubAccntId("s1")
				.setDstSubAccntId("s2").setTransAmount(12.5).setTransTypeValue(2).build();
		assertEquals(cash, PCashService.TransferCashReq.parseFrom(cash.toByteArray()));
		// The benchmark is a string, so the leading zeros of 000300 are kept.
		PPortfolio.Portfolio p = PPortfolio.Portfolio.newBuilder().setPortfolioId("p1").addBenchmark("000300").build();
		PPortfolio.GetPortfoliosResp resp = PPortfolio.GetPortfoliosResp.parseFrom(PPortfolio.GetPortfoliosResp.newBuilder()
				.addDetails(PPortfolio.PortfolioDetails.newBuilder().setPortfolio(p)).build().toByteArray());
		// The read goes through two levels: the first repeated details entry, its nested
		// portfolio, then that portfolio's first repeated benchmark.
		assertEquals("000300", resp.getDetails(0).getPortfolio().getBenchmark(0));
	}

	@Test
	void algoRiskWorkflowAssetGroupRoundTrip() throws Exception {
		PAlgorithmTrade.AlgoBaseOrderEntrust e = PAlgorithmTrade.AlgoBaseOrderEntrust.newBuilder()
				.setSide(PAlgorithmTrade.Side.SIDE_SELL).setOrderQty(300).build();
		// Only the side is read back; the order quantity of 300 is encoded but not checked.
		assertEquals(PAlgorithmTrade.Side.SIDE_SELL, PAlgorithmTrade.AlgoBaseOrderEntrust.parseFrom(e.toByteArray()).getSide());
		// The classify type and the system id are enums of the shared risk constants file, so a
		// correct read-back shows that the service file's fields resolve to them across files.
		PUnifyRiskService.SecClassify c = PUnifyRiskService.SecClassify.newBuilder()
				.setSecClassifyType(PRiskConstants.ClassifyType.CLASSIFY_TYPE_POOL).setSysId(PRiskConstants.System.SYSTEM_FICC).build();
		PUnifyRiskService.SecClassify c2 = PUnifyRiskService.SecClassify.parseFrom(c.toByteArray());
		assertEquals(PRiskConstants.ClassifyType.CLASSIFY_TYPE_POOL, c2.getSecClassifyType());
		assertEquals(PRiskConstants.System.SYSTEM_FICC, c2.getSysId());
		PWorkflow.WorkflowAttr w = PWorkflow.WorkflowAttr.newBuilder().setPortfolioId("p1").setWorkflowDescId(3).build();
		assertEquals(w, PWorkflow.WorkflowAttr.parseFrom(w.toByteArray()));
		PAssetgroupService.AssetGroup g = PAssetgroupService.AssetGroup.newBuilder().setAssetGroupId("g1").build();
		assertEquals(g, PAssetgroupService.AssetGroup.parseFrom(g.toByteArray()));
	}

	@Test
	void refDataAndBatchJobRoundTrip() throws Exception {
		// The news type is a string field even though it holds a digit; the request is compared
		// whole.
		PRefDataService.NewsRequest n = PRefDataService.NewsRequest.newBuilder().setNewsType("1").build();
		assertEquals(n, PRefDataService.NewsRequest.parseFrom(n.toByteArray()));
		// The job Any holds an empty ImportAccountData; an empty message encodes to no bytes, so
		// the is check after the round trip rests on the type URL alone.
		BatchjobService.BatchJob job = BatchjobService.BatchJob.newBuilder().setBatchBegDatetime("20260101")
				.setJob(Any.pack(BatchjobService.ImportAccountData.getDefaultInstance())).build();
		BatchjobService.BatchJob back = BatchjobService.BatchJob.parseFrom(job.toByteArray());
		// is compares the Any's type URL with the given class's descriptor and does not parse the
		// value.
		assertTrue(back.getJob().is(BatchjobService.ImportAccountData.class));
		assertEquals("20260101", back.getBatchBegDatetime());
	}
}
