package cms.tmx.instructions.models.portfolio;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static cms.tmx.instructions.WorkbenchFixture.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PBasketService;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.hierarchy.PPost;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.datatype.proto.workflow.PInstructionManagement.NewInstructionReq;
import cms.tmx.datatype.proto.workflow.PWorkflow;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.User;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.MailPosition;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.instructions.models.adjust.AdjPosAlgoModel;
import cms.tmx.instructions.models.adjust.CcsAdjPosAlgoCapitalModel;
import cms.tmx.instructions.models.adjust.CcsAdjPosAlgoInstructModel;
import cms.tmx.instructions.models.adjust.PortfAdjPosAlgoCapitalModel;
import cms.tmx.instructions.models.adjust.PortfAdjPosAlgoInstructModel;
import cms.tmx.javafx.MxPart;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBsktInstructionModel;
import cms.tmx.instructions.viewers.portfolio.basket.mail.InstructionPortfBsktMailInstructionModel;
import cms.tmx.instructions.viewers.portfolio.hkwolun.InstructionPortfHkExecutionPart;
import cms.tmx.query.current.mng.InstructionMng;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.views.InstructionMailPositionPart;
import cms.tmx.trade.models.basket.BasketMngModel;

import cmx.tmx.data.IRefDataMng;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Portfolio instructions (regular, Stock Connect and basket) through the models of the portfolio
 * instruct, approve and execute panels, in the started program: the portfolio PF1 of the user's post (beside the seed's P0001) holds the sub-account SF1
 * of the account A0001 with its Shanghai sub security account SS1 and its Shanghai Stock Connect
 * one SS2, the user's basket BK1 holds 300 of 600000, and the signed-in user owns the first step of
 * the portfolio's workflow; the seed's P0001 (workflow WF0028) is instructed on as shipped.
 */
class InstructionPortfolioWorkflowTest {
	private static WorkbenchFixture wb;
	private static RefItem ref;

	@BeforeAll
	static void start() throws Throwable {
		wb = new WorkbenchFixture(
				record(PPost.AssignPortfolioToPostReq.newBuilder(), "portfolio_id: 'PF1' post_id: 'POST0001'"),
				record(PPortfolio.PortfolioDetails.newBuilder(), "party_id: 'D0001' portfolio { portfolio_id: 'PF1'"
						+ " portfolio_name: '组合一' status: 1 }"),
				record(PPortfolio.PortAccntAssignDetails.newBuilder(), "accnt_type: 2 account_id: 'SF1'"
						+ " assign_status: 1 parent_id: 'A0001' portfolio_id: 'PF1'"),
				record(PAccount.SubFundAccnt.newBuilder(), "sub_accnt_id: 'SF1' portfolio_id: 'PF1'"
						+ " parent_ext_accnt_id: 'A0001' status: 1 ext_accnt_id: 'F0001' investor_id: 'I0001'"),
				record(PAccount.SubSecAccnt.newBuilder(), "status: 1 sub_sec_accnt_id: 'SS1' sub_accnt_id: 'SF1'"
						+ " ext_sec_accnt_id: 'S0001' ext_accnt_id: 'F0001' portfolio_id: 'PF1' market: 'XSHG'"
						+ " market_grp: 'CCS'"),
				record(PAccount.SubSecAccnt.newBuilder(), "status: 1 sub_sec_accnt_id: 'SS2' sub_accnt_id: 'SF1'"
						+ " ext_sec_accnt_id: 'H0001' ext_accnt_id: 'F0001' portfolio_id: 'PF1' market: 'SHSC'"
						+ " market_grp: 'CCS'"),
				record(PBasketService.Basket.newBuilder(), "basket_name: '篮子一' basket_id: 'BK1' user_id: '10000000001'"),
				record(PBasketService.BasketSecurity.newBuilder(), "sequence: 1 security_id: '600000' symbol: '浦发银行'"
						+ " relative_weight: 1 market: 'XSHG' sample_qty: 300 price: 10.5 security_type: 'STOCK'"),
				PWorkflow.WorkflowAttr.newBuilder().setPortfolioId("PF1").setWorkflowAttrId("WP1")
						.addStep(PWorkflow.StepAttr.newBuilder().setStepDescId(1).setStepAttrId("SP1")
								.setWorkflowAttrId("WP1").setDistributeFlag(true).setInstructionType(1)
								.setOwnerTypeValue(3).addOwner("10000000001"))
						.build());
		ref = wb.ctx.get(IRefDataMng.class).getItem("XSHG", "600000");
	}

	@AfterAll
	static void stop() {
		wb.stop();
	}

	@BeforeEach
	void clear() {
		wb.asked.clear();
	}

	/** The panel's model of the given panel type on the security, holding the instruction if any. */
	private static InstructionPortfolioBaseModel panel(String type, Instruction ins) throws Throwable {
		return panel(type, ins, false);
	}

	/** The same, of a mail panel (组合邮件指令下达, 组合邮件指令审批) where mail is set. */
	private static InstructionPortfolioBaseModel panel(String type, Instruction ins, boolean mail) throws Throwable {
		InstructionPortfolioBaseModel panel = fx(() -> {
			InstructionPortfolioBaseModel m = ContextInjectionFactory.make(InstructionPortfolioBaseModel.class, wb.ctx);
			m.getAccDisModel().setMail(mail);
			m.create(type);
			m.getMI().setRefItem(ref);
			m.onSecChange();
			m.setPrice(10.5);
			if (ins != null) {
				m.setInstruction(ins);
				m.setCount(ins.getOrderAdvice().getOrderQty());
				m.getAccDisModel().fillPorfolio(ins);
			}
			return m;
		});
		fx(() -> null); // what the panel's changes started on the JavaFX thread is done
		return panel;
	}

	/**
	 * Ticks the portfolio (PF1, or the seed's own portfolio P0001, whose workflow the user's post also
	 * instructs) in the panel's account tree, and its accounts, as their check boxes do.
	 */
	private static void tick(TreeItem<PortfolioAccountDistribution> root, String portfolio) {
		root.getChildren().filtered(p -> portfolio.equals(p.getValue().getPortfolio().getId())).forEach(p -> {
			p.getValue().setSelected(true);
			p.getChildren().forEach(acc -> {
				acc.getValue().setSelected(true);
				acc.getChildren().forEach(sec -> sec.getValue().setSelected(true));
			});
		});
	}

	/** 1000 of 600000 instructed on the portfolio in the instruct panel. */
	private static void instruct(String portfolio) throws Throwable {
		InstructionPortfolioBaseModel instruct = panel("1", null);
		fx(() -> {
			tick(instruct.getAccDisModel().getRoot(), portfolio);
			instruct.setCount(1000);
			return null;
		});
		fx(() -> null); // the count is spread over the accounts on the JavaFX thread
		assertEquals("指令提交成功1笔 失败0笔", instruct.submitInstruction());
	}

	/** The one instruction of PF1 on the security that the instruction query lists. */
	private static Instruction query(String sec) throws Throwable {
		List<Instruction> list = ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query();
		list.removeIf(i -> i.getOrderAdvice() == null || !sec.equals(i.getOrderAdvice().getSec()) || !"PF1".equals(i.getPortfolioId()));
		assertEquals(1, list.size());
		return list.get(0);
	}

	@Test
	void aPortfolioInstructionIsInstructedApprovedAndExecuted() throws Throwable {
		instruct("PF1");
		NewInstructionReq sent = wb.asked(NewInstructionReq.class).get(0);
		assertEquals("PF1", sent.getInstruction().getPortfolioId());
		assertEquals("SP1", sent.getInstruction().getStepAttrId());

		Instruction ins = query("600000");
		assertEquals("3", ins.getType().getRaw());
		assertEquals("PF1", ins.getPortfolioId());
		assertEquals(1000, ins.getOrderAdvice().getOrderQty());

		wb.asked.clear();
		assertEquals("审批提交成功1笔 失败0笔", panel("3", ins).submitApprove(ins));
		assertEquals(MxDict.WORKFLOW_APPROVE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());

		wb.asked.clear();
		InstructionPortfolioBaseModel execute = panel("4", ins);
		execute.execute(ins);
		assertEquals("下单提交成功1笔 失败0笔", execute.submitOrder());
		assertEquals(MxDict.WORKFLOW_EXECUTE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());
		PMessage.NewOrderSingle order = wb.asked(PMessage.NewOrderSingle.class).get(0);
		assertEquals(ins.getId(), order.getInstructionId());
		assertEquals(1000, order.getOrderQty());
		assertEquals(10.5, order.getPrice());
	}

	@Test
	void aP0001InstructionExecutedInPartIsOfferedItsExecutionAgainAfterTheQuerysCancelAll() throws Throwable {
		instruct("P0001");
		InstructionMng query = ContextInjectionFactory.make(InstructionMng.class, wb.ctx);
		// (the other tests instruct on P0001 too: on 00700, and its adjustment)
		Instruction ins = query.query().stream().filter(i -> "P0001".equals(i.getPortfolioId()) && i.getOrderAdvice() != null
				&& "600000".equals(i.getOrderAdvice().getSec())).findFirst().get();
		assertEquals("审批提交成功1笔 失败0笔", panel("3", ins).submitApprove(ins));

		// 400 of it ordered below the ask, at the execute step of its workflow WF0028 (the last): the order stays open
		Instruction approved = query.query(List.of(ins.getId())).get(0);
		InstructionModel queryModel = ContextInjectionFactory.make(InstructionModel.class, wb.ctx);
		queryModel.udpateAvailableOrderQty(approved); // as its double-click in the query does
		InstructionPortfolioBaseModel execute = panel("4", approved);
		fx(() -> {
			execute.setPrice(7.0);
			execute.setCount(400);
			return null;
		});
		fx(() -> null);
		execute.execute(approved);
		assertEquals("下单提交成功1笔 失败0笔", execute.submitOrder());
		assertEquals(600, query.query(List.of(ins.getId())).get(0).getAvailOrderQty());

		// 指令查询's 全部撤单: its order cancelled, 执行 is offered again on all 1000
		queryModel.orderCancel(query.query(List.of(ins.getId())).get(0), false);
		Instruction again = query.query(List.of(ins.getId())).get(0);
		assertTrue(again.getIsOrderStep());
		assertEquals(1000, again.getAvailOrderQty());
	}

	/** The one instruction of the portfolio on 600000 that the instruction query lists. */
	private static Instruction of(String portfolio) throws Throwable {
		List<Instruction> list = ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query();
		list.removeIf(i -> !portfolio.equals(i.getPortfolioId()) || i.getOrderAdvice() == null || !"600000".equals(i.getOrderAdvice().getSec()));
		assertEquals(1, list.size());
		return list.get(0);
	}

	/** The buttons of the instruction's row in the table's option column (colInsOption) on the screen; null before they show. */
	private static HBox options(TableView<Instruction> table, Instruction ins) {
		return table.lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
				.filter(c -> "colInsOption".equals(c.getTableColumn().getId()) && c.getTableRow().getItem() != null
						&& ins.getId().equals(((Instruction) c.getTableRow().getItem()).getId()) && c.getGraphic() instanceof HBox
						&& !((HBox) c.getGraphic()).getChildren().isEmpty())
				.map(c -> (HBox) c.getGraphic()).findFirst().orElse(null);
	}

	@Test
	void aP0003InstructionApprovedWaitsInTheDistributeQueryAndIsDistributedToItsTrader() throws Throwable {
		instruct("P0003");
		Instruction ins = of("P0003");
		assertEquals(7, ins.getDescId()); // its workflow WF0030 is the distribute template's
		assertEquals("审批提交成功1笔 失败0笔", panel("3", ins).submitApprove(ins));
		// at the distribute step: 分发中, listed by 指令分发查询 (menu 查询 → 指令分发查询)
		Instruction distributing = of("P0003");
		assertEquals("17", distributing.getStatus().getRaw());
		MxPart part = wb.open("cms.tmx.query.part.InstructionDistributeQueryPart", "指令分发查询");
		@SuppressWarnings("unchecked")
		TableView<Instruction> table = fx(() -> (TableView<Instruction>) part.getContent().lookup("#tableInstruction"));
		WorkbenchFixture.waitFor(() -> fx(() -> table.getItems().stream().anyMatch(i -> i.getId().equals(ins.getId()))));
		// its row's actions (驳回, 分发, 转发), each in view within the option column
		WorkbenchFixture.waitFor(() -> fx(() -> options(table, ins) != null));
		assertEquals(List.of("驳回", "分发", "转发"), fx(() -> options(table, ins).getChildren().stream()
				.map(b -> ((Button) b).getText()).collect(Collectors.toList())));
		assertTrue(fx(() -> options(table, ins).prefWidth(-1) <= table.getColumns().stream()
				.filter(c -> "colInsOption".equals(c.getId())).findFirst().get().getWidth()));
		// the traders it offers: the users of the execute step's post POST0001, admin
		@SuppressWarnings("unchecked")
		TableView<User> traders = fx(() -> (TableView<User>) part.getContent().lookup("#tableTrader"));
		assertEquals(List.of("10000000001"), fx(() -> traders.getItems().stream().map(User::getId).collect(Collectors.toList())));
		// its 分发 to the user: the instruction goes on to the trader's execute step
		wb.asked.clear();
		ContextInjectionFactory.make(InstructionModel.class, wb.ctx).doDistribute(distributing, 15, "10000000001", "");
		assertEquals("10000000001", wb.asked(PWorkflow.DoActionReq.class).get(0).getDistributeUserId());
		assertTrue(of("P0003").getIsOrderStep());
	}

	@Test
	void aMailInstructionOnTheExternalPortfolioIsApprovedInTheMailApproval() throws Throwable {
		// 组合邮件指令下达 lists the external-asset portfolio P0004, whose mail workflow the post instructs
		InstructionPortfolioBaseModel mail = panel("1", null, true);
		assertEquals(List.of("P0004"), fx(() -> mail.getAccDisModel().getRoot().getChildren().stream()
				.map(p -> p.getValue().getPortfolio().getId()).collect(Collectors.toList())));
		fx(() -> {
			tick(mail.getAccDisModel().getRoot(), "P0004");
			mail.setCount(1000);
			return null;
		});
		fx(() -> null);
		assertEquals("指令提交成功1笔 失败0笔", mail.submitInstruction());
		Instruction ins = of("P0004");
		assertEquals(8, ins.getDescId());
		assertTrue(ins.isIsApproveStep());
		// 组合邮件指令审批 approves it
		wb.asked.clear();
		assertEquals("审批提交成功1笔 失败0笔", panel("3", ins, true).submitApprove(ins));
		assertEquals(MxDict.WORKFLOW_APPROVE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());
		assertTrue(!of("P0004").isIsApproveStep());
	}

	@Test
	void theMailPositionQueryListsTheExternalPortfoliosPositions() throws Throwable {
		// 邮件指令持仓 (menu 查询), its refresh: the seeded 600000 on P0004's sub security account SS0014
		InstructionMailPositionPart part = wb.open("cms.tmx.query.part.InstructionMailPositionPart", "邮件指令持仓");
		fx(() -> {
			part.refresh();
			return null;
		});
		@SuppressWarnings("unchecked")
		TableView<MailPosition> table = fx(() -> (TableView<MailPosition>) part.getContent().lookup("#tableView"));
		WorkbenchFixture.waitFor(() -> fx(() -> !table.getItems().isEmpty()));
		assertEquals(List.of("P0004 外部资产组合 SS0014 XSHG 600000 浦发银行"), fx(() -> table.getItems().stream()
				.map(p -> String.join(" ", p.getPortfolioId(), p.getPortfolioName(), p.getSubSecAccntId(), p.getMarket(),
						p.getSecurityId(), p.getSecName())).collect(Collectors.toList())));
	}

	@Test
	void aStockConnectPortfolioInstructionTakesTheStockConnectAccount() throws Throwable {
		RefItem hk = wb.ctx.get(IRefDataMng.class).getItem("STOCKSHSC", "SHSC", "00700");
		InstructionPortfHkBaseModel instruct = fx(() -> {
			InstructionPortfHkBaseModel m = ContextInjectionFactory.make(InstructionPortfHkBaseModel.class, wb.ctx);
			m.create("1");
			m.getMI().setRefItem(hk);
			m.onSecChange();
			m.setPrice(380.2);
			return m;
		});
		fx(() -> {
			tick(instruct.getAccDisModel().getRoot(), "PF1");
			instruct.setCount(500);
			return null;
		});
		fx(() -> null); // the count is spread over the accounts on the JavaFX thread
		assertEquals("指令提交成功1笔 失败0笔", instruct.submitInstruction());

		Instruction ins = query("00700");
		assertEquals("PF1", ins.getPortfolioId());
		assertEquals("00700", ins.getOrderAdvice().getSec());
		assertEquals("SS2", ins.getOrderAdvice().getAccSecInfoList().get(0).getSecAccntId());
		assertEquals(500, ins.getOrderAdvice().getOrderQty());
	}

	/** The Stock Connect (组合港股通) panel's model of the given panel type on 00700, holding the instruction if any. */
	private static InstructionPortfHkBaseModel hkPanel(String type, Instruction ins) throws Throwable {
		return hkPanel(type, ins, false);
	}

	/** The same, of a mail panel (组合港股通邮件指令下达, 组合港股通邮件指令审批) where mail is set. */
	private static InstructionPortfHkBaseModel hkPanel(String type, Instruction ins, boolean mail) throws Throwable {
		RefItem hk = wb.ctx.get(IRefDataMng.class).getItem("STOCKSHSC", "SHSC", "00700");
		InstructionPortfHkBaseModel panel = fx(() -> {
			InstructionPortfHkBaseModel m = ContextInjectionFactory.make(InstructionPortfHkBaseModel.class, wb.ctx);
			m.getAccDisModel().setMail(mail);
			m.create(type);
			m.getMI().setRefItem(hk);
			m.onSecChange();
			m.setPrice(380.2);
			if (ins != null) {
				m.setInstruction(ins);
				m.setCount(ins.getOrderAdvice().getOrderQty());
				m.getAccDisModel().fillPorfolio(ins);
			}
			return m;
		});
		fx(() -> null); // what the panel's changes started on the JavaFX thread is done
		return panel;
	}

	/**
	 * 组合港股通 on the seed's P0001 as shipped: its Shanghai Stock Connect sub securities account SS0002
	 * takes the instruction, which its workflow WF0028 approves and executes.
	 */
	@Test
	void aStockConnectInstructionOnTheSeededPortfolioIsApprovedAndExecuted() throws Throwable {
		InstructionPortfHkBaseModel instruct = hkPanel("1", null);
		fx(() -> {
			tick(instruct.getAccDisModel().getRoot(), "P0001");
			instruct.setCount(300);
			return null;
		});
		fx(() -> null); // the count is spread over the accounts on the JavaFX thread
		assertEquals("指令提交成功1笔 失败0笔", instruct.submitInstruction());
		assertEquals("WF0028-1", wb.asked(NewInstructionReq.class).get(0).getInstruction().getStepAttrId());
		Instruction ins = ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query().stream()
				.filter(i -> "P0001".equals(i.getPortfolioId()) && i.getOrderAdvice() != null && "00700".equals(i.getOrderAdvice().getSec()))
				.findFirst().get();
		assertEquals("SS0002", ins.getOrderAdvice().getAccSecInfoList().get(0).getSecAccntId());

		wb.asked.clear();
		assertEquals("审批提交成功1笔 失败0笔", hkPanel("3", ins).submitApprove(ins));
		assertEquals(MxDict.WORKFLOW_APPROVE, wb.asked(PWorkflow.DoActionReq.class).get(0).getActionId());

		wb.asked.clear();
		InstructionPortfHkBaseModel execute = hkPanel("4", ins);
		execute.execute(ins);
		assertEquals("下单提交成功1笔 失败0笔", execute.submitOrder());
		PMessage.NewOrderSingle order = wb.asked(PMessage.NewOrderSingle.class).get(0);
		assertEquals(List.of(ins.getId(), "SHSC", "300"), List.of(order.getInstructionId(), order.getInstrument().getMarket(),
				String.valueOf(order.getOrderQty())));
	}

	/**
	 * 组合港股通主动下单 on the seed's P0001: a buy of 100 00700 at 418 crosses the ask and fills, and the row of its sub fund
	 * account SF0001 shows its Stock Connect available (可用, which 可买 divides): the seeded 1,000,000 less what P0001's
	 * Stock Connect fills (on its sub securities accounts SHK0001, SZK0001) paid.
	 */
	@Test
	void aStockConnectFillOnTheSeededPortfolioLowersItsStockConnectAvailable() throws Throwable {
		InstructionPortfHkBaseModel place = hkPanel("0", null);
		fx(() -> {
			tick(place.getAccDisModel().getRoot(), "P0001");
			place.setPrice(418);
			place.setCount(100);
			return null;
		});
		assertEquals("下单提交成功1笔 失败0笔", fx(place::submitOrder)); // after the count is spread over the accounts, on the JavaFX thread as the panel's button does
		WorkbenchFixture.Step<Double> paid = () -> wb.book.list(POrderService.Execution.getDescriptor().getFullName()).stream()
				.map(POrderService.Execution.class::cast).filter(e -> e.getExtSecAccntId().matches("S[HZ]K0001")).mapToDouble(POrderService.Execution::getLastAmount).sum();
		WorkbenchFixture.Step<Double> shown = () -> fx(() -> place.getAccDisModel().getRoot().getChildren().filtered(p -> "P0001"
				.equals(p.getValue().getPortfolio().getId())).get(0).getChildren().get(0).getValue().getAcc().getHkAvailable());
		WorkbenchFixture.waitFor(() -> paid.run() > 0 && shown.run() == 1_000_000 - paid.run());
		assertEquals(List.of(true, 1_000_000 - paid.run()), List.of(paid.run() > 0, shown.run()));
	}

	/**
	 * 组合港股通邮件指令下达 lists the external-asset portfolio P0004 by its Shanghai Stock Connect sub securities
	 * account SS0015, which takes the instruction; 组合港股通邮件指令审批 approves it.
	 */
	@Test
	void aStockConnectMailInstructionOnTheExternalPortfolioTakesItsStockConnectAccount() throws Throwable {
		InstructionPortfHkBaseModel mail = hkPanel("1", null, true);
		assertEquals(List.of("P0004"), fx(() -> mail.getAccDisModel().getRoot().getChildren().stream()
				.map(p -> p.getValue().getPortfolio().getId()).collect(Collectors.toList())));
		fx(() -> {
			tick(mail.getAccDisModel().getRoot(), "P0004");
			mail.setCount(100);
			return null;
		});
		fx(() -> null);
		assertEquals("指令提交成功1笔 失败0笔", mail.submitInstruction());
		Instruction ins = ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query().stream()
				.filter(i -> "P0004".equals(i.getPortfolioId()) && i.getOrderAdvice() != null && "00700".equals(i.getOrderAdvice().getSec()))
				.findFirst().get();
		assertEquals("SS0015", ins.getOrderAdvice().getAccSecInfoList().get(0).getSecAccntId());
		assertEquals("审批提交成功1笔 失败0笔", hkPanel("3", ins, true).submitApprove(ins));
	}

	/**
	 * 组合港股通投资建议 (panel "2") lists the advice portfolio P0002 by its Shanghai Stock Connect sub securities
	 * account SS0017 (without one it listed nothing), which takes the advice, sent into its workflow WF0029.
	 */
	@Test
	void aStockConnectAdviceOnTheSeededAdvicePortfolioTakesItsStockConnectAccount() throws Throwable {
		InstructionPortfHkBaseModel advise = hkPanel("2", null);
		fx(() -> {
			tick(advise.getAccDisModel().getRoot(), "P0002");
			advise.setCount(100);
			return null;
		});
		fx(() -> null);
		advise.submitInstruction();
		PInstruction.Instruction sent = wb.asked(NewInstructionReq.class).get(0).getInstruction();
		assertEquals(List.of("P0002", "WF0029-1"), List.of(sent.getPortfolioId(), sent.getStepAttrId()));
		Instruction ins = ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query().stream()
				.filter(i -> "P0002".equals(i.getPortfolioId()) && i.getOrderAdvice() != null && "00700".equals(i.getOrderAdvice().getSec()))
				.findFirst().get();
		assertEquals("SS0017", ins.getOrderAdvice().getAccSecInfoList().get(0).getSecAccntId());
	}

	/**
	 * 组合调仓指令下达 on the seed's P0001: the trial of the user's basket BK1 (target adjustment, one basket)
	 * takes the portfolio's Shanghai and Shenzhen sub securities accounts (SS0001, SS0004), and the
	 * instruction enters the portfolio's workflow WF0028 with them.
	 */
	@Test
	void aPortfolioAdjustInstructionOnTheSeededPortfolioIsSent() throws Throwable {
		PortfAdjPosAlgoInstructModel adjust = fx(() -> {
			PortfAdjPosAlgoInstructModel m = ContextInjectionFactory.make(PortfAdjPosAlgoInstructModel.class, wb.ctx);
			m.init("1");
			PortfAdjPosAlgoCapitalModel capital = (PortfAdjPosAlgoCapitalModel) m.getCapitalModel();
			capital.selectedPortf(capital.getListPortf().stream().filter(p -> "P0001".equals(p.getId())).findFirst().get());
			m.setCountBsk(1);
			return m;
		});
		tried(adjust);
		assertEquals(List.of("600000 300"), adjust.getItems().stream().map(i -> i.getCode() + " " + i.getOrderQtyBuy())
				.collect(Collectors.toList()));
		adjust.submit();
		PInstruction.Instruction sent = wb.asked(NewInstructionReq.class).get(0).getInstruction();
		assertEquals(List.of("P0001", "WF0028-1"), List.of(sent.getPortfolioId(), sent.getStepAttrId()));
		PInstruction.AdjustPosAlgoOrderAdvice advice = sent.getDetails().unpack(PInstruction.AdjustPosAlgoOrderAdvice.class);
		assertEquals(List.of("SS0001", "SS0004"), List.of(advice.getShgSecAccntId(), advice.getSheSecAccntId()));
	}

	/**
	 * The adjustment's 试算 of the user's basket BK1 (off the JavaFX thread, as 试算 runs it, once its securities have
	 * loaded in the background), its rows ticked (their check boxes, or the table's 全选) and the algorithm's
	 * parameters set in their dialog, as 下单 then finds them.
	 */
	private static void tried(AdjPosAlgoModel adjust) throws Throwable {
		BasketMngModel baskets = ContextInjectionFactory.make(BasketMngModel.class, wb.ctx);
		baskets.query();
		WorkbenchFixture.waitFor(() -> !baskets.getList().get(0).getList().isEmpty());
		adjust.trial(baskets.getList().get(0));
		fx(() -> {
			adjust.getItems().forEach(i -> i.setSelected(true));
			adjust.setAlgoParam(new AlgoParam());
			return null;
		});
	}

	/**
	 * 调仓投资建议 (panel "2") offers the seed's advice account A0006 (880006, its workflow WF0006 of advice
	 * steps): the trial of the basket BK1, the algorithm's parameters set in their dialog, then 建议调仓
	 * sends the advice into WF0006 at its first step, and 调仓指令查询 lists it.
	 */
	@Test
	void anAdjustAdviceOnTheSeededAdviceAccountIsSent() throws Throwable {
		CcsAdjPosAlgoInstructModel advise = fx(() -> {
			CcsAdjPosAlgoInstructModel m = ContextInjectionFactory.make(CcsAdjPosAlgoInstructModel.class, wb.ctx);
			m.init("2");
			CcsAdjPosAlgoCapitalModel capital = (CcsAdjPosAlgoCapitalModel) m.getCapitalModel();
			assertEquals(List.of("880006"), capital.getListFund().stream().map(CcsFundAccount::getInvestId).collect(Collectors.toList()));
			capital.selectedFund(capital.getListFund().get(0));
			m.setCountBsk(1);
			return m;
		});
		tried(advise);
		String id = advise.submit();
		PInstruction.Instruction sent = wb.asked(NewInstructionReq.class).get(0).getInstruction();
		assertEquals(List.of("WF0006", "WF0006-1"), List.of(sent.getFlowAttrId(), sent.getStepAttrId()));
		assertTrue(ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query().stream().anyMatch(i -> id.equals(i.getId())));
	}

	/**
	 * 组合调仓投资建议 (panel "2") on the seed's advice portfolio P0002: the trial takes its Shanghai and Shenzhen
	 * sub securities accounts (SS0012, SS0016; without the Shenzhen one the trial threw), and 建议调仓 sends the
	 * advice into its workflow WF0029 at its first step.
	 */
	@Test
	void aPortfolioAdjustAdviceOnTheSeededAdvicePortfolioIsSent() throws Throwable {
		PortfAdjPosAlgoInstructModel advise = fx(() -> {
			PortfAdjPosAlgoInstructModel m = ContextInjectionFactory.make(PortfAdjPosAlgoInstructModel.class, wb.ctx);
			m.init("2");
			PortfAdjPosAlgoCapitalModel capital = (PortfAdjPosAlgoCapitalModel) m.getCapitalModel();
			capital.selectedPortf(capital.getListPortf().stream().filter(p -> "P0002".equals(p.getId())).findFirst().get());
			m.setCountBsk(1);
			return m;
		});
		tried(advise);
		advise.submit();
		PInstruction.Instruction sent = wb.asked(NewInstructionReq.class).get(0).getInstruction();
		assertEquals(List.of("P0002", "WF0029-1"), List.of(sent.getPortfolioId(), sent.getStepAttrId()));
		PInstruction.AdjustPosAlgoOrderAdvice advice = sent.getDetails().unpack(PInstruction.AdjustPosAlgoOrderAdvice.class);
		assertEquals(List.of("SS0012", "SS0016"), List.of(advice.getShgSecAccntId(), advice.getSheSecAccntId()));
	}

	/**
	 * 组合港股通指令执行 with no instruction filled in: Enter in its quantity field asks for an instruction from the list,
	 * as its order button does.
	 */
	@Test
	void enterInTheStockConnectExecuteQuantityWithoutAnInstructionAsksForOne() throws Throwable {
		List<String> shown = new CopyOnWriteArrayList<>();
		wb.noteAlerts(shown);
		InstructionPortfHkExecutionPart part = wb.open("cms.tmx.instructions.part.portfolio.hkwolun.execution", "组合港股通指令执行");
		fx(() -> {
			part.getQuantitySpn().getEditor().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		assertTrue(shown.contains("请从指令列表中填入指令"));
	}

	/**
	 * 场外基金指令下达 lists the portfolios with an XOTC sub securities account (OtcPortfolioAccountModel): the seed's
	 * P0001, with its OTC sub fund account SF0074 (of the direct-sales account A0074) and SS0074; the portfolio
	 * trade screens' accounts of P0001 (PortfolioAccountModel, of the CCS group) leave that OTC one out.
	 */
	@Test
	void theSeededPortfoliosOtcFundAccountIsTheOtcFundScreensOnly() throws Throwable {
		OtcPortfolioAccountModel otc = ContextInjectionFactory.make(OtcPortfolioAccountModel.class, wb.ctx);
		Map<CcsFundAccount, List<SecAccount>> map = otc.getMap("P0001");
		assertEquals(List.of("SF0074 SS0074 XOTC"), map.entrySet().stream().flatMap(e -> e.getValue().stream().map(s -> ((CcsSubFundAccount) e.getKey())
				.getSubAccntId() + " " + ((CcsSubSecAccount) s).getSubSecAccntId() + " " + s.getExchange().getRaw())).collect(Collectors.toList()));
		Portfolio pf = ContextInjectionFactory.make(PortfolioAccountModel.class, wb.ctx).getPortfolios().stream()
				.filter(p -> "P0001".equals(p.getId())).findFirst().get();
		assertEquals(List.of("SF0001"), ContextInjectionFactory.make(PortfolioAccountModel.class, wb.ctx).getMap(pf).keySet().stream()
				.map(f -> ((CcsSubFundAccount) f).getSubAccntId()).collect(Collectors.toList()));
	}

	/**
	 * 场外基金簿记确认 (menu 场外基金簿记确认) shows the confirmation's inputs (unit net value, shares, amount, fee, date)
	 * in its confirm pane (申购 its first side): the part puts the rows hBoxUnitCost ... hBoxQtyConfirmDate there, so each holds its input.
	 */
	@Test
	void theOtcFundConfirmPartShowsItsConfirmInputs() throws Throwable {
		MxPart part = wb.open("cms.tmx.instructions.part.otc.confirm", "场外基金簿记确认");
		WorkbenchFixture.waitFor(() -> fx(() -> part.getContent().lookup("#vBoxConfirmPart") != null));
		assertEquals(List.of("txtUnitCost", "txtConfirmQty", "txtConfirmAmt", "txtConfirmFee", "qtyConfirmDate", "btnConfirm"),
				fx(() -> ((javafx.scene.layout.VBox) part.getContent().lookup("#vBoxConfirmPart")).getChildren().stream()
						.map(n -> n instanceof javafx.scene.layout.HBox && !((javafx.scene.layout.HBox) n).getChildren().isEmpty()
								? ((javafx.scene.layout.HBox) n).getChildren().get(0).getId() : n.getId())
						.collect(Collectors.toList())));
	}

	@Test
	void aBasketInstructionWithoutBasketSecuritiesIsRefusedWithTheBasketMessage() throws Throwable {
		InstructionPortfBsktInstructionModel basket = fx(
				() -> ContextInjectionFactory.make(InstructionPortfBsktInstructionModel.class, wb.ctx));
		assertEquals("篮子成份股为空", assertThrows(MException.class, basket::submitInstruction).getMessage());
		// the mail basket panel's model keeps the same rule
		InstructionPortfBsktMailInstructionModel mail = fx(
				() -> ContextInjectionFactory.make(InstructionPortfBsktMailInstructionModel.class, wb.ctx));
		assertEquals("篮子成份股为空", assertThrows(MException.class, mail::submitInstruction).getMessage());
		assertTrue(wb.asked(NewInstructionReq.class).isEmpty());
	}

	@Test
	void aPortfolioBasketInstructionOrdersTheBasketOnThePortfolio() throws Throwable {
		BasketMngModel baskets = ContextInjectionFactory.make(BasketMngModel.class, wb.ctx);
		baskets.query();
		InstructionPortfBsktInstructionModel model = fx(() -> {
			InstructionPortfBsktInstructionModel m = ContextInjectionFactory.make(InstructionPortfBsktInstructionModel.class, wb.ctx);
			m.setInstructionPanelType("1");
			m.getBi().setBasket(baskets.getList().get(0));
			return m;
		});
		// the basket's securities are looked up off the JavaFX thread, then shown on it
		for (int i = 0; i < 300 && fx(() -> model.getBi().getItemShowList() == null
				|| model.getBi().getItemShowList().isEmpty()); i++) {
			Thread.sleep(100);
		}
		Portfolio pf = ContextInjectionFactory.make(PortfolioAccountModel.class, wb.ctx).getPortfolios().stream()
				.filter(p -> "PF1".equals(p.getId())).findFirst().get();
		ObservableList<Portfolio> chosen = FXCollections.observableArrayList();
		fx(() -> {
			chosen.addListener((ListChangeListener<Portfolio>) model::onPortfolioChange);
			model.setBuy(true);
			return null;
		});
		// the portfolio's accounts load off the JavaFX thread: it is chosen again until it brings them
		for (int i = 0; i < 300 && fx(() -> {
			chosen.setAll(pf);
			return model.getAccList().isEmpty();
		}); i++) {
			fx(() -> {
				chosen.clear();
				return null;
			});
			Thread.sleep(100);
		}
		// the basket's count is spread over the account's items on a scheduler
		for (int i = 0; i < 300 && fx(() -> model.getItems().isEmpty() || model.getItems().get(0).getCount(true) == 0); i++) {
			Thread.sleep(100);
		}
		BasketSubmitResult sent = model.submitInstruction();
		assertEquals(1, sent.getSuccessedTimes().get());

		PInstruction.BasketOrderAdvice advice = wb.asked(NewInstructionReq.class).get(0).getInstruction().getDetails()
				.unpack(PInstruction.BasketOrderAdvice.class);
		assertEquals("600000", advice.getBasketSecurityInst(0).getSecurityId());
		assertEquals("SS1", advice.getBasketSecurityInst(0).getSubSecAccntId());
		assertEquals(300, advice.getBasketSecurityInst(0).getOrderQty());

		List<Instruction> list = ContextInjectionFactory.make(InstructionMng.class, wb.ctx).query();
		list.removeIf(i -> !"5".equals(i.getType().getRaw()));
		assertEquals(1, list.size());
		assertEquals("PF1", list.get(0).getPortfolioId());
	}
}
