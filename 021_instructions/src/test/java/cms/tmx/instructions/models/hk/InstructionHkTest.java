package cms.tmx.instructions.models.hk;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.control.dialog.MxFileChooser;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.ObSingleOrderNeeq;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateReq;
import cms.tmx.entity.web.workflow.ObWorkflowLog;
import cms.tmx.entity.web.workflow.WorkflowTemplate;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.core.ObPosDetailItem;
import cms.tmx.http.api.strategy.api.PositionNewServiceApi;
import cms.tmx.http.api.strategy.dto.GetPositionsReq;
import cms.tmx.http.api.strategy.dto.PositionNew;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.base.AccountId;
import cms.tmx.http.instruction.api.InstructionServiceApi;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.http.instruction.dto.GetInstructionsReq;
import cms.tmx.http.query.GetExecutionsReq;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.http.instruction.dto.NewInstructionReq;
import cms.tmx.http.instruction.dto.ObLegDetail;
import cms.tmx.http.instruction.dto.OtcOrderDetail;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.instructions.http.models.InstructionOtcFundBaseModel;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.instructions.models.regular.InstAbroadFutBaseModel;
import cms.tmx.instructions.models.regular.InstructionHkAlgoModel;
import cms.tmx.instructions.models.regular.InstructionHkBaseModel;
import cms.tmx.instructions.viewers.abroad.InstAbroadFutBasePart;
import cms.tmx.instructions.viewers.hk.InstructionHkBasePart;
import cms.tmx.query.current.mng.HKInstructionMng;
import cms.tmx.query.current.mng.NewInstructionMng;
import cms.tmx.query.current.models.HKInstructionModel;
import cms.tmx.query.current.models.HKOrderModel;
import cms.tmx.query.current.models.InstructionNeeqDealModel;
import cms.tmx.query.current.models.InstructionNeeqOrderModel;
import cms.tmx.query.current.models.NewInstructionModel;
import cms.tmx.query.otc.api.OtcFundExecutionApi;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.ObExecutionOtc;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import cmx.tmx.data.INewRefMng;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hong Kong and overseas instructions through the models of the HK and overseas instruct panels,
 * in the started program with the REST stand-in and the seed as run.sh ships it: the account A0007
 * trades Hong Kong stocks (its trade platform 66668-01-01, its XHKG security account K0007, the
 * seeded new-framework cash account C0007); a Hong Kong instruction takes the template that the web API offers the account for XHKG
 * (approve, then execute), an overseas one the first seeded template. The panels find the
 * security as the user types its code: among the new framework's reference data (INewRefMng),
 * which loads the XHKG stocks after sign-in. The overseas execution panel
 * (InstAbroadExecutionPart, InstAbroadFutBaseModel.submit) executes as the HK one does. The OTC fund
 * instructions (场外基金) go through the same instruction service, on P0001's seeded XOTC account.
 */
class InstructionHkTest {
	private static WorkbenchFixture wb;
	private static RefItem ref;

	@BeforeAll
	static void start() throws Throwable {
		wb = new WorkbenchFixture(true);
		INewRefMng refs = wb.ctx.get(INewRefMng.class);
		for (int i = 0; i < 300 && ref == null; i++) { // the code's suggestions, as the panels list them
			ref = refs.getItems("STOCKXHKG").stream().filter(r -> r.getCode().equals("00005")).findFirst().orElse(null);
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	/** The first seeded workflow template, as the user picks it in the panel's workflow dialog. */
	private static WorkflowTemplate flow() throws Throwable {
		return wb.ctx.get(WorkflowTemplateApi.class).getWorkflowTemplate(new GetWorkflowTemplateReq()).getList().get(0);
	}

	/** The instructions that the REST instruction query lists. */
	private static List<Instruction<?>> listed() throws Throwable {
		return ContextInjectionFactory.make(InstructionServiceApi.class, wb.ctx).getInstructions(new GetInstructionsReq());
	}

	/** The HK panel that the query's double-click shows and sends the instruction to, once it has filled from it. */
	private static InstructionHkBaseModel panel(String partId, ObSimpleInstruction ins) throws Throwable {
		InstructionHkBaseModel model = fx(() -> {
			EPartService parts = wb.ctx.get(EPartService.class);
			MPart part = parts.showPart(parts.findPart(partId), EPartService.PartState.ACTIVATE);
			MEvent e = new MEvent();
			e.put("instruction", ins);
			wb.ctx.get(MEventService.class).sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, e);
			return (InstructionHkBaseModel) ((InstructionHkBasePart) part.getObject()).getModel();
		});
		for (int i = 0; i < 300 && fx(model::getInstruction) != ins; i++) {
			Thread.sleep(100);
		}
		assertEquals(ins, fx(model::getInstruction));
		return model;
	}

	/**
	 * The instruction that 港股指令查询 lists once it is submitted to its approval (a refresh between may have listed it
	 * as created), its 查询 pressed again each second until then.
	 */
	private static ObSimpleInstruction inApproval(HKInstructionModel hkQuery, Predicate<ObSimpleInstruction> which) throws Throwable {
		ObSimpleInstruction ins = null;
		for (int i = 0; i < 100 && (ins == null || !"指令审批中".equals(ins.getStatusName())); i++) {
			if (i % 10 == 0) {
				hkQuery.query();
			}
			Thread.sleep(100);
			ins = fx(() -> hkQuery.getList().getList().stream().filter(which).findFirst().orElse(null));
		}
		return ins;
	}

	@Test
	void aHongKongInstructionIsListedByItsQueryApprovedAndExecuted() throws Throwable {
		InstructionHkBaseModel instruct = fx(() -> {
			InstructionHkBaseModel m = ContextInjectionFactory.make(InstructionHkBaseModel.class, wb.ctx);
			m.setMarketStr("XHKG");
			m.create("0"); // as the HK instruct screen (InstructionHkInstructPart)
			m.getMI().setRefItem(ref);
			m.onSecChange();
			m.setBuy(49); // the buy button
			m.setPrice(60.1);
			return m;
		});
		fx(() -> {
			WorkbenchFixture.choose(instruct.getAccDisModel().getRoot(), "F0007"); // the seeded HK account and its security account
			instruct.setCount(800);
			return null;
		});
		fx(() -> null); // the count is spread over the accounts on the JavaFX thread
		assertTrue(fx(instruct::setWorkFlow)); // the account's template that the screen's query offers
		List<String> earlier = listed().stream().map(Instruction::getId).collect(Collectors.toList()); // the other tests' ones
		assertEquals(1, fx(instruct::submitAdvice).successd); // on the JavaFX thread, as the panel's OK does

		// 港股指令查询 (HKInstructionModel.fullQuery), over the accounts that trade XHKG
		HKInstructionModel hkQuery = ContextInjectionFactory.make(HKInstructionModel.class, wb.ctx);
		// the new plain one, as listed after its submit
		ObSimpleInstruction ins = inApproval(hkQuery, x -> "SimpleDetail".equals(x.getType()) && !earlier.contains(x.getId()));
		HKInstructionMng query = ContextInjectionFactory.make(HKInstructionMng.class, wb.ctx);
		assertEquals("00005", ins.getSecurityCode());
		assertEquals("STOCK", ins.getSecType());
		assertEquals(800, ins.getTotalExpectationQty());
		assertEquals("W0002", ins.getFlowAttriId());
		assertEquals("指令审批中", ins.getStatusName()); // submitted to its workflow's approval

		// its double-click in the HK query (HKInstructionQueryPart.sendEvent) opens 港股被动下单, which fills
		// its account tree from it: the instruction's HK security account with its quantity
		assertTrue(ins.isIsApproveStep());
		hkQuery.udpateAvailableOrderQty(ins);
		InstructionHkBaseModel approve = panel("cms.tmx.instructions.viewers.hk.part.InstructionHkPassivePart", ins);
		CcsAccountDistribution secAcc = fx(() -> approve.getAccDisModel().getRoot().getChildren().get(0).getChildren().get(0).getValue());
		assertEquals("K0007", secAcc.getSecAcc().getExtSecAccntId());
		assertEquals(800, secAcc.getCount());
		// the passive part approves it with the task that permits approval (InstructionHkPassivePart.submitOrder)
		ContextInjectionFactory.make(NewInstructionModel.class, wb.ctx).complateTask(ins.getId(), ins.getEntryId(), "2",
				ins.getWorkflowTasks().stream().filter(t -> t.getPermissibleList().contains("2")).findFirst().get(), null);
		ObSimpleInstruction approved = query.queryByIds(List.of(ins.getId())).get(0);
		assertFalse(approved.isIsApproveStep());
		assertTrue(approved.getIsOrderStep());
		assertEquals("指令待执行", approved.getStatusName());

		// its double-click in the HK query (HKInstructionQueryPart.sendEvent) opens the execution part,
		// which fills from it; the user enters the price and quantity and executes
		InstructionHkBaseModel execute = panel("cms.tmx.stock.cp.hk.execution", approved);
		fx(() -> {
			execute.setPrice(60.1);
			execute.setCount(800);
			return null;
		});
		fx(() -> null); // the count is spread over the instruction's accounts
		assertEquals(1, fx(() -> execute.submit(approved)).successd); // the part's doAction, on the JavaFX thread
		ObSimpleInstruction executed = query.queryByIds(List.of(ins.getId())).get(0);
		assertEquals(1, executed.getJobs().size());
		assertEquals(ins.getId(), executed.getJobs().get(0).getInstructionId());
		// all of it executed: its workflow is done, with nothing left to cancel, reject or execute
		assertEquals("指令已完成", executed.getStatusName());
		assertFalse(executed.isCanCancel());
		assertTrue(executed.getWorkflowTasks().isEmpty());
		// the instruction service places its order, which 港股委托 (HKOrderModel) lists
		HKOrderModel orders = ContextInjectionFactory.make(HKOrderModel.class, wb.ctx);
		orders.query();
		assertTrue(orders.getList().stream().anyMatch(o -> "00005".equals(o.getInstrument().getSecurityId()) && o.getOrderQty() == 800));
		// 港股委托's 撤单 on its row (HKOrderModel.cancelOrder): the row then reads the open 800 cancelled, none available
		ObSingleOrderNeeq row = fx(() -> row(orders, "00005"));
		orders.cancelOrder(row);
		orders.query();
		WorkbenchFixture.waitFor(() -> fx(() -> row(orders, "00005").getWthQty() == 800));
		ObSingleOrderNeeq cancelled = fx(() -> row(orders, "00005"));
		assertEquals(List.of(800.0, 0.0), List.of(cancelled.getWthQty(), cancelled.getAvalQty()));
		// 港股指令查询's 详情, its 委托明细 (InstructionHisNewOrderPart): that order only, and none for another instruction
		InstructionNeeqOrderModel detail = ContextInjectionFactory.make(InstructionNeeqOrderModel.class, wb.ctx);
		fx(() -> {
			detail.queryHis(executed);
			return null;
		});
		assertEquals(List.of(800.0), fx(() -> detail.getList().stream().map(ObSingleOrderNeeq::getOrderQty).collect(Collectors.toList())));
		executed.setId(executed.getId() + "0");
		fx(() -> {
			detail.queryHis(executed);
			return null;
		});
		assertTrue(fx(detail::getList).isEmpty());
	}

	/**
	 * A Hong Kong instruction of 1,200 executed at 66, over the quote, fills: 港股指令查询 shows it done (progress 100), its 详情's
	 * 成交明细 (InstructionNeeqDealModel) the leg's done quantity and its estimated amount (预估委托金额: its quantity at its
	 * price), and 港股委托's row of its order the order's amounts.
	 */
	@Test
	void anExecutedHongKongInstructionShowsWhatItsOrderFilled() throws Throwable {
		InstructionHkBaseModel instruct = fx(() -> {
			InstructionHkBaseModel m = ContextInjectionFactory.make(InstructionHkBaseModel.class, wb.ctx);
			m.setMarketStr("XHKG");
			m.create("0");
			m.getMI().setRefItem(ref);
			m.onSecChange();
			m.setBuy(49);
			m.setPrice(66);
			return m;
		});
		fx(() -> {
			WorkbenchFixture.choose(instruct.getAccDisModel().getRoot(), "F0007");
			instruct.setCount(1200);
			return null;
		});
		fx(() -> null); // the count is spread over the accounts on the JavaFX thread
		assertTrue(fx(instruct::setWorkFlow));
		List<String> earlier = listed().stream().map(Instruction::getId).collect(Collectors.toList());
		assertEquals(1, fx(instruct::submitAdvice).successd);
		String id = listed().stream().map(Instruction::getId).filter(i -> !earlier.contains(i)).findFirst().get();
		HKInstructionMng query = ContextInjectionFactory.make(HKInstructionMng.class, wb.ctx);
		ObSimpleInstruction ins = query.queryByIds(List.of(id)).get(0);
		ContextInjectionFactory.make(NewInstructionModel.class, wb.ctx).complateTask(ins.getId(), ins.getEntryId(), "2",
				ins.getWorkflowTasks().stream().filter(t -> t.getPermissibleList().contains("2")).findFirst().get(), null);
		ObSimpleInstruction approved = query.queryByIds(List.of(id)).get(0);
		InstructionHkBaseModel execute = panel("cms.tmx.stock.cp.hk.execution", approved);
		fx(() -> {
			execute.setPrice(66);
			execute.setCount(1200);
			return null;
		});
		fx(() -> null);
		assertEquals(1, fx(() -> execute.submit(approved)).successd);
		ObSimpleInstruction executed = query.queryByIds(List.of(id)).get(0);
		assertEquals(1200, executed.getCumQty(), 1e-6);
		assertEquals(100.0, executed.getRatio(), 1e-6); // its progress (港股指令查询's colInsProgress): all of it done
		InstructionNeeqDealModel deals = ContextInjectionFactory.make(InstructionNeeqDealModel.class, wb.ctx);
		deals.setInstruction(executed);
		fx(() -> {
			deals.query();
			return null;
		});
		assertEquals(List.of(List.of(1200.0, 1200 * 66.0)),
				fx(() -> deals.getList().stream().map(l -> List.of(l.getCumQty(), l.getOrderAmount())).collect(Collectors.toList())));
		HKOrderModel orders = ContextInjectionFactory.make(HKOrderModel.class, wb.ctx);
		orders.query();
		ObSingleOrderNeeq row = new ObSingleOrderNeeq();
		row.update(orders.getList().stream().filter(o -> "00005".equals(o.getInstrument().getSecurityId()) && o.getOrderQty() == 1200).findFirst().get());
		assertEquals(List.of(1200 * 66.0, 1200 * row.getAvgPx()), List.of(row.getOrderAmount(), row.getCumAmount()));
	}

	@Test
	void aHongKongAlgorithmInstructionIsListedByItsQueryAndRejected() throws Throwable {
		// the instruct screen's algorithm tab (AlgoNodeInstructionHk): the first algorithm its list offers, 400 at 60.8
		InstructionHkAlgoModel algo = fx(() -> {
			InstructionHkBaseModel m = ContextInjectionFactory.make(InstructionHkBaseModel.class, wb.ctx);
			m.setMarketStr("XHKG");
			m.create("0");
			m.getMI().setRefItem(ref);
			m.onSecChange();
			InstructionHkAlgoModel a = ContextInjectionFactory.make(InstructionHkAlgoModel.class, wb.ctx);
			a.baseModel = m;
			a.initAlgo();
			m.setNormal(false);
			WorkbenchFixture.choose(m.getAccDisModel().getRoot(), "F0007");
			a.setCountAlgo(400);
			return a;
		});
		fx(() -> null); // the count is spread over the accounts on the JavaFX thread
		assertTrue(fx(algo.baseModel::setWorkFlow));
		AlgoParam p = fx(() -> ContextInjectionFactory.make(MObjFactory.class, wb.ctx).create(AlgoParam.class));
		p.setAlgoTypeNode(MxNodeFactory.create("hk_algo_name").getNodes().get(0));
		assertEquals("50#TWAP", p.getAlgoTypeNode().getRaw()); // 限价TWAP
		p.setMarket(ref.getMarket());
		p.setType(ref.getType());
		p.setCode(ref.getCode());
		p.setName(ref.getName());
		p.setSide(49);
		p.setPrice(60.8);
		p.setCount(400);
		p.setStartHour(9);
		p.setStartMinute(30);
		p.setEndHour(15);
		p.setEndMinute(59);
		fx(() -> {
			algo.setParam(p);
			return null;
		});
		assertEquals(1, fx(algo::getEntrustList).size()); // the confirmation's rows
		assertFalse(algo.submitAdvice().hasFailed());

		HKInstructionModel hkQuery = ContextInjectionFactory.make(HKInstructionModel.class, wb.ctx);
		hkQuery.query();
		ObSimpleInstruction ins = null;
		for (int i = 0; i < 100 && ins == null; i++) {
			Thread.sleep(100);
			ins = fx(() -> hkQuery.getList().getList().stream().filter(x -> "SimpleAlgoDetail".equals(x.getType())).findFirst().orElse(null));
		}
		assertEquals(400, ins.getTotalExpectationQty());
		assertEquals("指定价-60.8", ins.getInsPriceStr());
		assertTrue(ins.isIsApproveStep());

		// the query's 驳回 button (WorkflowOptEnum 3) of its approval task
		ObSimpleInstruction listed = ins;
		hkQuery.reject(listed, "3", listed.getWorkflowTasks().stream().filter(t -> t.getPermissibleList().contains("3")).findFirst().get(), null);
		ObSimpleInstruction rejected = ContextInjectionFactory.make(HKInstructionMng.class, wb.ctx).queryByIds(List.of(listed.getId())).get(0);
		assertFalse(rejected.isIsApproveStep());
		assertFalse(rejected.getIsOrderStep());
		assertEquals("指令已驳回", rejected.getStatusName());

		// 港股指令查询 (menu 查询 → 港股指令查询): its row's 详情 shows the instruction's orders, deals and workflow log
		MxPart part = wb.open("cms.tmx.query.part.HKInstructionQueryPart", "港股指令查询");
		Parent dialog = WorkbenchFixture.detail(part, "tableNewInstruction", r -> ((ObSimpleInstruction) r).getId().equals(listed.getId()));
		try {
			@SuppressWarnings("unchecked")
			TableView<ObWorkflowLog> log = fx(() -> (TableView<ObWorkflowLog>) dialog.lookup("#paneLog").lookup("#tableLog"));
			WorkbenchFixture.waitFor(() -> fx(() -> !log.getItems().isEmpty()));
			assertEquals("审批", fx(() -> log.getItems().get(0).getNodeName())); // the step it was rejected at
			assertTrue(fx(() -> dialog.lookup("#paneOrder").lookup("#tableOrder") != null && dialog.lookup("#paneDeal").lookup("#tableExecution") != null));
		} finally {
			WorkbenchFixture.close(dialog);
		}
	}

	@Test
	void anOverseasInstructionIsKeptAndListedByTheInstructionQuery() throws Throwable {
		InstAbroadFutBaseModel instruct = fx(() -> {
			InstAbroadFutBaseModel m = ContextInjectionFactory.make(InstAbroadFutBaseModel.class, wb.ctx);
			m.setMarketStr("XHKG");
			m.create("1");
			m.getMI().setRefItem(ref);
			m.onSecChange();
			m.setBuy(49); // the buy button
			m.setPrice(60.1);
			return m;
		});
		fx(() -> {
			WorkbenchFixture.choose(instruct.getAccDisModel().getRoot(), "F0007"); // the seeded HK account and its security account
			instruct.setCount(400);
			return null;
		});
		fx(() -> null); // the count is spread over the accounts on the JavaFX thread
		int before = listed().size();
		instruct.setWorkFlowAccountMap(Map.of("880007", flow()));
		assertEquals(1, fx(instruct::submitAdvice).successd); // on the JavaFX thread, as the panel's OK does

		List<Instruction<?>> list = listed();
		assertEquals(before + 1, list.size());
		assertEquals("汇丰控股", list.get(before).getName());
		assertEquals("kStatusInApproval", list.get(before).getStatus());
		assertEquals("W0001", list.get(before).getFlowAttrId());

		// 港股指令查询 lists it; its 审批 (HKInstructionQueryPart.sendEvent) fills the open 境外期货被动下单, whose
		// account tree takes the instruction's HK security account with its quantity, and 审批通过 approves it
		String id = list.get(before).getId();
		HKInstructionModel hkQuery = ContextInjectionFactory.make(HKInstructionModel.class, wb.ctx);
		ObSimpleInstruction ins = inApproval(hkQuery, x -> id.equals(x.getId()));
		hkQuery.udpateAvailableOrderQty(ins);
		List<String> shown = new CopyOnWriteArrayList<>();
		wb.noteAlerts(shown);
		InstAbroadFutBasePart approve = wb.open("cms.tmx.instructions.viewers.abroad.part.InstAbroadFutPassivePart", "境外期货被动下单");
		MEvent e = new MEvent();
		e.put("instruction", ins);
		fx(() -> {
			wb.ctx.get(MEventService.class).sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, e);
			return null;
		});
		InstAbroadFutBaseModel model = fx(approve::getInstructionCcsBaseModel);
		WorkbenchFixture.waitFor(() -> fx(() -> model.getAccDisModel().getSelectedNum() >= 1));
		assertEquals(List.of(1, 400L), fx(() -> List.of(model.getAccDisModel().getSelectedNum(), model.getCount())));
		WorkbenchFixture.pressAndConfirm(() -> { // the order tab's button (the algorithm tab has one of its own)
			approve.getContent().lookupAll("#btnOrder").stream().map(b -> (Button) b).filter(b -> "审批通过".equals(b.getText())).findFirst().get().fire();
			return null;
		});
		WorkbenchFixture.waitFor(() -> !shown.isEmpty());
		assertEquals(List.of("指令审批成功"), shown);
		assertEquals("指令待执行", ContextInjectionFactory.make(HKInstructionMng.class, wb.ctx).queryByIds(List.of(id)).get(0).getStatusName());
	}

	/**
	 * An overseas instruction on 00005 at the market price (市价) is priced at the quote's up limit for a buy, as any
	 * security's market price is: 00005 is no STAR (688) stock, whose market price alone is its protected price.
	 */
	@Test
	void anOverseasMarketPriceBuyIsPricedAtTheUpLimit() throws Throwable {
		InstAbroadFutBaseModel m = fx(() -> {
			InstAbroadFutBaseModel model = ContextInjectionFactory.make(InstAbroadFutBaseModel.class, wb.ctx);
			model.setMarketStr("XHKG");
			model.create("1");
			model.getMI().setRefItem(ref);
			model.onSecChange();
			model.setBuy(49);
			model.setPriceStg(model.getPriceStg().getNode("49")); // 市价 chosen in the list
			return model;
		});
		double up = fx(() -> m.getMI().getUpLimitPrice());
		assertTrue(up > 0);
		assertEquals(up, fx(m::getPrice));
	}

	/**
	 * 场外基金 instructions go through the same REST instruction service: 场外基金指令下达 组合一 000001 申购 10,000
	 * sends the amount on its account line (P0001's SF0074 / SS0074, template W0001), 场外基金指令审批 approves it,
	 * and 场外基金簿记确认 books its 份额确认书 of 10,000 shares at 1: the confirmation is checked against the
	 * instruction's amount (金额不能大于指令申购/认购金额), and the booked instruction is done.
	 */
	@Test
	void anOtcFundSubscriptionIsApprovedAndBookedInTheConfirmScreen(@TempDir Path dir) throws Throwable {
		String today = LocalDate.now().toString().replaceAll("-", "");
		// the request that 场外基金指令下达 builds for it (InstructionOtcFundBasePart.submitOrder)
		Instrument fund = new Instrument();
		fund.setSecurityId("000001");
		fund.setMarket("XOTC");
		fund.setSecurityType("FUND");
		fund.setMarketGroup("OTC");
		OtcOrderDetail detail = new OtcOrderDetail();
		detail.setType("type.googleapis.com/proto.instruction.FundDetail");
		detail.setInstrument(fund);
		detail.setSide(Side.SIDE_CREATION.getValue()); // 申购, by its code
		detail.setPrice(1);
		detail.setTradeDate(today);
		AccntSecInfo line = new AccntSecInfo();
		line.setAccountId(new AccountId());
		line.getAccountId().setCashAccntId("SF0074");
		line.getAccountId().setSecAccntId("SS0074");
		line.setOrderAmount(10000);
		detail.getAccntSecInfo().add(line);
		Instruction<OtcOrderDetail> sent = new Instruction<>();
		sent.setType("FundDetail");
		sent.setFlowAttrId("W0001");
		sent.setPortfolioId("P0001");
		sent.setDetail(detail);
		NewInstructionReq req = new NewInstructionReq();
		req.setInstruction(sent);
		List<String> earlier = listed().stream().map(Instruction::getId).collect(Collectors.toList());
		ContextInjectionFactory.make(InstructionOtcFundBaseModel.class, wb.ctx).newInstruction(req);
		String id = listed().stream().map(Instruction::getId).filter(i -> !earlier.contains(i)).findFirst().get();

		// 场外基金指令审批 approves it with its approval task (InstructionOtcFundApprovePart)
		NewInstructionMng query = ContextInjectionFactory.make(NewInstructionMng.class, wb.ctx);
		ObInstruction ins = query.queryByIds(List.of(id)).get(0);
		assertEquals(List.of("申购", "10000.0"), List.of(ins.getSideName(), String.valueOf(ins.getSubscribeAmt())));
		// which the approval screen shows, filled from it as the query's double-click does: its amount as the screen writes it
		MxPart approval = wb.open("cms.tmx.instructions.part.otc.approve", "场外基金指令审批");
		fx(() -> {
			MEvent e = new MEvent();
			e.put("instruction", ins);
			wb.ctx.get(MEventService.class).sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, e);
			return null;
		});
		WorkbenchFixture.waitFor(() -> fx(() -> !((Button) approval.getContent().lookup("#btnOrder")).isDisable()));
		assertEquals("10,000.00", fx(() -> ((TextField) approval.getContent().lookup("#appliedBuyAmt")).getText()));
		// 场外指令查询 lists it with its actions (审批, 驳回 ...), each in view within the option column
		MxPart listing = wb.open("cms.tmx.query.part.NewInstructionQueryPart", "场外指令查询");
		@SuppressWarnings("unchecked")
		TableView<ObInstruction> table = fx(() -> (TableView<ObInstruction>) listing.getContent().lookup("#tableNewInstruction"));
		WorkbenchFixture.waitFor(() -> fx(() -> options(table, id) != null));
		assertTrue(fx(() -> options(table, id).prefWidth(-1) <= table.getColumns().stream()
				.filter(c -> "colInsOption".equals(c.getId())).findFirst().get().getWidth()));
		ContextInjectionFactory.make(NewInstructionModel.class, wb.ctx).audit(ins, "2",
				ins.getWorkflowTasks().stream().filter(t -> t.getPermissibleList().contains("2")).findFirst().get(), null);
		ObInstruction approved = query.queryByIds(List.of(id)).get(0);
		assertTrue(approved.getIsOrderStep());

		// 场外基金簿记确认, filled from it as the query's double-click does; the user enters the confirmation,
		// uploads the 份额确认书 file and confirms twice
		List<String> shown = new CopyOnWriteArrayList<>();
		wb.noteAlerts(shown);
		File letter = Files.writeString(dir.resolve("份额确认书.txt"), "10000").toFile();
		wb.ctx.set(MxFileChooser.class, new MxFileChooser() {
			@Override
			public File get() {
				return letter;
			}
		});
		MxPart part = wb.open("cms.tmx.instructions.part.otc.confirm", "场外基金簿记确认");
		fx(() -> {
			MEvent e = new MEvent();
			e.put("instruction", approved);
			wb.ctx.get(MEventService.class).sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, e);
			return null;
		});
		WorkbenchFixture.waitFor(() -> fx(() -> !((Button) part.getContent().lookup("#btnConfirm")).isDisable()));
		fx(() -> {
			((TextField) part.getContent().lookup("#txtUnitCost")).setText("1");
			((TextField) part.getContent().lookup("#txtConfirmQty")).setText("10000");
			((TextField) part.getContent().lookup("#txtConfirmFee")).setText("0");
			((DatePicker) part.getContent().lookup("#qtyConfirmDate")).setValue(LocalDate.now());
			((Label) part.getContent().lookup("#lbUploadConfirmation")).getOnMouseClicked().handle(null);
			return null;
		});
		assertEquals("10,000.00", fx(() -> ((TextField) part.getContent().lookup("#txtConfirmAmt")).getText()));
		WorkbenchFixture.pressAndConfirm(() -> {
			((Button) part.getContent().lookup("#btnConfirm")).fire();
			return null;
		});
		WorkbenchFixture.waitFor(() -> !shown.isEmpty());
		assertEquals(List.of("簿记确认成功"), shown);
		assertEquals("指令已完成", query.queryByIds(List.of(id)).get(0).getStatusName());
		// the booked deal is kept on the instruction's fund and account: listed for its market group (OTC), not for gold's
		GetExecutionsReq deals = new GetExecutionsReq();
		deals.setExtCashAccntId(List.of("SF0074"));
		deals.setMarketGrp("OTC");
		assertEquals(List.of("000001"), ContextInjectionFactory.make(OtcFundExecutionApi.class, wb.ctx).getExecution(deals).stream()
				.filter(d -> id.equals(d.getInstructionId())).map(d -> d.getInstrument().getSecurityId()).collect(Collectors.toList()));
		deals.setMarketGrp("SGE");
		assertTrue(ContextInjectionFactory.make(OtcFundExecutionApi.class, wb.ctx).getExecution(deals).isEmpty());
		// 场外基金持仓 lists the 10,000 booked shares in 组合一's holding of the fund, beside the seeded 10,000 (at 10,500), at their
		// cost: the one holding on SS0074 that 场外持仓划转 lists (its positions query, PositionOtcTransferModel.getPosition) and moves
		MxPart holdings = wb.open("cms.tmx.query.part.OtcFundPositionPart", "场外基金持仓");
		@SuppressWarnings("unchecked")
		TableView<ObPosDetailItem> held = fx(() -> (TableView<ObPosDetailItem>) holdings.getContent().lookup("#tablePositionSum"));
		WorkbenchFixture.waitFor(() -> fx(() -> !held.getItems().isEmpty()));
		ObPosDetailItem fundHeld = fx(() -> held.getItems().get(0));
		assertEquals(List.of("P0001", "000001", 20000.0, 20500.0), List.of(fundHeld.getPortfolioId(), fundHeld.getInstrument().getSecId(),
				fundHeld.getBalance(), fundHeld.getBuyCostAmt()));
		GetPositionsReq transferable = new GetPositionsReq();
		transferable.setAccntId(List.of("SS0074"));
		transferable.setMarketGroup("CCS");
		assertEquals(List.of(20000.0), ContextInjectionFactory.make(PositionNewServiceApi.class, wb.ctx).getPositions(transferable).getPosData()
				.stream().filter(p -> "000001".equals(p.getInstrument().getSecurityId())).map(PositionNew::getBalance).collect(Collectors.toList()));
	}

	/**
	 * 场外基金簿记确认 of a 认购 (subscription) of 10,000 on P0001's SF0074 / SS0074 with a fee of 50: 10,005 shares at 1 give the
	 * amount 10,055 and the interest 5 (amount - subscribed amount - fee), which pass the screen's checks: it asks for the
	 * second confirmation (declined here, so nothing is booked), with no error shown.
	 */
	@Test
	void anOtcFundSubscriptionWithAFeePassesTheConfirmScreensChecks(@TempDir Path dir) throws Throwable {
		Instrument fund = new Instrument();
		fund.setSecurityId("000001");
		fund.setMarket("XOTC");
		fund.setSecurityType("FUND");
		fund.setMarketGroup("OTC");
		OtcOrderDetail detail = new OtcOrderDetail();
		detail.setType("type.googleapis.com/proto.instruction.FundDetail");
		detail.setInstrument(fund);
		detail.setSide(Side.SIDE_SUBSCRIBE.getValue()); // 认购, by its code
		detail.setPrice(1);
		detail.setTradeDate(LocalDate.now().toString().replaceAll("-", ""));
		AccntSecInfo line = new AccntSecInfo();
		line.setAccountId(new AccountId());
		line.getAccountId().setCashAccntId("SF0074");
		line.getAccountId().setSecAccntId("SS0074");
		line.setOrderAmount(10000);
		detail.getAccntSecInfo().add(line);
		Instruction<OtcOrderDetail> sent = new Instruction<>();
		sent.setType("FundDetail");
		sent.setFlowAttrId("W0001");
		sent.setPortfolioId("P0001");
		sent.setDetail(detail);
		NewInstructionReq req = new NewInstructionReq();
		req.setInstruction(sent);
		List<String> earlier = listed().stream().map(Instruction::getId).collect(Collectors.toList());
		ContextInjectionFactory.make(InstructionOtcFundBaseModel.class, wb.ctx).newInstruction(req);
		String id = listed().stream().map(Instruction::getId).filter(i -> !earlier.contains(i)).findFirst().get();
		NewInstructionMng query = ContextInjectionFactory.make(NewInstructionMng.class, wb.ctx);
		ObInstruction ins = query.queryByIds(List.of(id)).get(0);
		ContextInjectionFactory.make(NewInstructionModel.class, wb.ctx).audit(ins, "2",
				ins.getWorkflowTasks().stream().filter(t -> t.getPermissibleList().contains("2")).findFirst().get(), null);
		ObInstruction approved = query.queryByIds(List.of(id)).get(0);
		assertEquals("认购", approved.getSideName());

		List<String> shown = new CopyOnWriteArrayList<>();
		wb.noteAlerts(shown);
		File letter = Files.writeString(dir.resolve("份额确认书.txt"), "10005").toFile();
		wb.ctx.set(MxFileChooser.class, new MxFileChooser() {
			@Override
			public File get() {
				return letter;
			}
		});
		MxPart part = wb.open("cms.tmx.instructions.part.otc.confirm", "场外基金簿记确认");
		fx(() -> {
			MEvent e = new MEvent();
			e.put("instruction", approved);
			wb.ctx.get(MEventService.class).sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, e);
			return null;
		});
		WorkbenchFixture.waitFor(() -> fx(() -> !((Button) part.getContent().lookup("#btnConfirm")).isDisable()
				&& part.getContent().lookup("#confirmedBuyAmt") != null
				&& "10,000.00".equals(((TextField) part.getContent().lookup("#confirmedBuyAmt")).getText())));
		fx(() -> {
			((TextField) part.getContent().lookup("#txtUnitCost")).setText("1");
			((TextField) part.getContent().lookup("#txtConfirmQty")).setText("10005");
			((TextField) part.getContent().lookup("#txtConfirmFee")).setText("50");
			((DatePicker) part.getContent().lookup("#qtyConfirmDate")).setValue(LocalDate.now());
			((Label) part.getContent().lookup("#lbUploadConfirmation")).getOnMouseClicked().handle(null);
			return null;
		});
		assertEquals("10,055.00", fx(() -> ((TextField) part.getContent().lookup("#txtConfirmAmt")).getText()));
		javafx.application.Platform.runLater(() -> ((Button) part.getContent().lookup("#btnConfirm")).fire());
		Parent[] again = new Parent[1];
		WorkbenchFixture.waitFor(() -> !shown.isEmpty() || (again[0] = fx(() -> javafx.stage.Window.getWindows().stream()
				.map(w -> w.getScene().getRoot()).filter(r -> r.lookup(".dialog-pane") != null).findFirst().orElse(null))) != null);
		if (again[0] != null) {
			WorkbenchFixture.close(again[0]);
		}
		assertEquals(List.of(), shown);
		assertTrue(again[0] != null);
	}

	/** 港股主动下单's buy of 00005 at a price over the seeded quote fills; 港股成交 (HKExecutionModel) reads its deal into a row. */
	@Test
	void aHongKongBuyCrossingTheQuoteIsListedByItsDealQuery() throws Throwable {
		// the order is entered once the screen's view is in its window, as the user enters it: the view, made later under load,
		// had reset the count entered before it
		InstructionHkBasePart part = wb.open("cms.tmx.instructions.viewers.hk.part.InstructionHKOrderPart", "港股主动下单");
		InstructionHkBaseModel order = fx(() -> {
			InstructionHkBaseModel m = (InstructionHkBaseModel) part.getModel();
			m.getMI().setRefItem(ref);
			m.onSecChange();
			m.setBuy(49);
			m.setPrice(70);
			WorkbenchFixture.choose(m.getAccDisModel().getRoot(), "F0007");
			m.setCount(400);
			return m;
		});
		fx(() -> null); // the count is spread over the accounts on the JavaFX thread
		assertEquals(1, fx(() -> order.submit(order.getAccDisModel().getRoot())).successd);
		assertTrue(deals().stream().anyMatch(r -> "00005".equals(r.getSecurityId()) && r.getLastQty() == 400));
	}

	/** 境外期货主动下单's limit buy of HSI2612 over the seeded ask is answered and fills: its order carries the price type's code. */
	@Test
	void anOverseasFuturesBuyCrossingTheQuoteIsListedByItsDealQuery() throws Throwable {
		RefItem future = wb.ctx.get(INewRefMng.class).getItems("STOCKXHKG").stream().filter(r -> r.getCode().equals("HSI2612")).findFirst().get();
		InstAbroadFutBasePart part = wb.open("cms.tmx.instructions.viewers.abroad.part.InstAbroadFutOrderPart", "境外期货主动下单");
		InstAbroadFutBaseModel order = fx(() -> {
			InstAbroadFutBaseModel m = part.getInstructionCcsBaseModel();
			m.getMI().setRefItem(future);
			m.onSecChange();
			m.setBuy(49);
			m.setPrice(18000);
			WorkbenchFixture.choose(m.getAccDisModel().getRoot(), "F0007");
			m.setCount(1);
			return m;
		});
		fx(() -> null); // the count is spread over the accounts on the JavaFX thread
		assertEquals(1, fx(() -> order.submit(order.getAccDisModel().getRoot())).successd);
		assertTrue(deals().stream().anyMatch(r -> "HSI2612".equals(r.getSecurityId()) && r.getLastQty() == 1));
	}

	/** 港股指令下达's algorithm order pressed before any code is entered is answered with the check's message. */
	@Test
	void aHongKongAlgorithmOrderWithNoSecurityEnteredIsAnsweredWithAMessage() throws Throwable {
		List<String> shown = new CopyOnWriteArrayList<>();
		wb.noteAlerts(shown);
		InstructionHkBasePart part = wb.open("cms.tmx.instructions.viewers.hk.part.InstructionHkInstructPart", "港股指令下达");
		fx(() -> {
			part.algoNode.order();
			return null;
		});
		assertEquals(List.of("参数设置错误！"), shown);
	}

	/** The HK account's deals, as HKExecutionModel.instructionQuery asks for them and reads each into a row. */
	private static List<ObExecutionOtc> deals() throws Throwable {
		GetExecutionsReq deals = new GetExecutionsReq();
		deals.setExtCashAccntId(List.of("C0007"));
		deals.setMarketGrp("OTC");
		List<ObExecutionOtc> rows = new ArrayList<>();
		for (Execution deal : ContextInjectionFactory.make(OtcFundExecutionApi.class, wb.ctx).getExecution(deals)) {
			ObExecutionOtc row = new ObExecutionOtc();
			row.update(deal);
			rows.add(row);
		}
		return rows;
	}

	/** 港股委托's row (HKOrderPart.refreshList) of the security's order of 800 that the HK order query lists. */
	private static ObSingleOrderNeeq row(HKOrderModel orders, String security) {
		ObSingleOrderNeeq row = new ObSingleOrderNeeq();
		row.update(orders.getList().stream().filter(o -> security.equals(o.getInstrument().getSecurityId()) && o.getOrderQty() == 800).findFirst().get());
		return row;
	}

	/** The buttons of the instruction's row in the table's option column (colInsOption) on the screen; null before they show. */
	private static HBox options(TableView<ObInstruction> table, String id) {
		return table.lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
				.filter(c -> "colInsOption".equals(c.getTableColumn().getId()) && c.getTableRow().getItem() != null
						&& id.equals(((ObInstruction) c.getTableRow().getItem()).getId()) && c.getGraphic() instanceof HBox
						&& !((HBox) c.getGraphic()).getChildren().isEmpty())
				.map(c -> (HBox) c.getGraphic()).findFirst().orElse(null);
	}
}
